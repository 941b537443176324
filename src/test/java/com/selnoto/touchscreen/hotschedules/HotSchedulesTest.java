/*
 * Checks the schedule gate at clock-in when the store uses HotSchedules. A partners.HotSchedules
 * server is started for each test, and the store params point at it with matching credentials,
 * concept 7, store number 1001 and 2-second timeouts. Shifts for user 302 are published around the
 * current local time, and clock-in and clock-out are posted straight to Application.handleRequest.
 * stop() restores the params kept by start() and stops the server.
 */
package com.selnoto.touchscreen.hotschedules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnoto.TestSupport;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.util.Status;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.LocalDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The schedule check at clock-in with HotSchedules on: Bob (302, job Server 202) clocks in only
 * on a HotSchedules shift for his job that covers the moment.
 */
public class HotSchedulesTest {
    private partners.HotSchedules hotSchedules;
    private String[] previous;

    @Before
    public void start() throws Exception {
        hotSchedules = new partners.HotSchedules(0, "bistro", "s&cret");
        // These credentials must match those the server was built with; one test changes the
        // password to provoke a refused login.
        previous = TestSupport.storeParams("HOT_SCHEDULES_ENABLED", "true", "HOT_SCHEDULES_URL", hotSchedules.getUrl(),
                "HOT_SCHEDULES_USERNAME", "bistro", "HOT_SCHEDULES_PASSWORD", "s&cret", "HOT_SCHEDULES_CONCEPT", "7", "HOT_SCHEDULES_STORE_NUM", "1001",
                "HOT_SCHEDULES_CONNECT_TIMEOUT", "2000", "HOT_SCHEDULES_REQUEST_TIMEOUT", "2000");
    }

    @After
    public void stop() throws Exception {
        TestSupport.storeParams(previous);
        hotSchedules.stop();
    }

    static Status attendance(String action, Mappable body) throws Exception {
        UIRequestEventMessage message = new UIRequestEventMessage("POST", "http://localhost/rest/internal/ui/attendance/302/" + action);
        message.setMappable(body);
        // Handled in-process with the Manager's store and terminal, so no UI is needed.
        return (Status) Application.handleRequest(message, Manager.getStore(), Manager.getTerminal()).getMappable();
    }

    static void assertNotScheduled(Status status) {
        assertTrue(status.isError());
        assertEquals(Selnoto.getResourceBundle().getString("STORE_USER_NOT_SCHED_TO_CLOCK_IN"), status.getMessage());
    }

    @Test
    public void onlyAShiftForTheUsersJobLetsHimClockIn() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        // Job 201 differs from the user's job 202, so a shift from an hour before to an hour after
        // now is still not enough.
        hotSchedules.publish("7", "1001", 302, 201, now.minusHours(1), now.plusHours(1));
        assertNotScheduled(attendance("clockIn", new ClockIn()));

        hotSchedules.publish("7", "1001", 302, 202, now.minusHours(1), now.plusHours(1));
        // A shift for 202 lets the clock-in succeed. The clock-out in finally keeps the user out
        // for later tests.
        Status in = attendance("clockIn", new ClockIn());
        try {
            assertFalse(in.getMessage(), in.isError());
            assertTrue(in.getStatus() instanceof Attendance);
        } finally {
            attendance("clockOut", new ClockOut());
        }
    }

    @Test
    public void aRefusedLoginLeavesTheUserOut() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        hotSchedules.publish("7", "1001", 302, 202, now.minusHours(1), now.plusHours(1));
        // A password the server does not accept leads the check to treat the user as not
        // scheduled.
        String[] password = TestSupport.storeParams("HOT_SCHEDULES_PASSWORD", "old");
        try {
            assertNotScheduled(attendance("clockIn", new ClockIn()));
        } finally {
            TestSupport.storeParams(password);
        }
    }

    @Test
    public void aServiceThatNeverAnswersTimesOutAndLeavesTheUserOut() throws Exception {
        // A listening socket that never answers: the connection is queued, so only the 2000 ms
        // timeout can end the check with the not-scheduled refusal. The socket closes after the
        // url is restored.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String[] url = TestSupport.storeParams("HOT_SCHEDULES_URL", "http://127.0.0.1:" + silent.getLocalPort());
            try {
                assertNotScheduled(attendance("clockIn", new ClockIn()));
            } finally {
                TestSupport.storeParams(url);
            }
        }
    }
}
