package com.selnoto.touchscreen.sevenshifts;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The schedule check at clock-in with 7shifts on: Bob (302) clocks in only while 7shifts has him
 * on a shift.
 */
public class SevenShiftsTest {
    private partners.SevenShifts sevenShifts;
    /**
     * The param values storeParams returned; passing the array back to storeParams restores them.
     */
    private String[] previous;

    @Before
    public void start() throws Exception {
        // The server and the store param share "token-7". The second test breaks that match on
        // purpose.
        sevenShifts = new partners.SevenShifts(0, "token-7");
        previous = TestSupport.storeParams("7SHIFTS_ENABLED", "true", "7SHIFTS_URL", sevenShifts.getUrl(), "TOKEN_7SHIFTS", "token-7");
    }

    @After
    public void stop() throws Exception {
        TestSupport.storeParams(previous);
        sevenShifts.stop();
    }

    static Status attendance(String action, Mappable body) throws Exception {
        // The host is localhost and the path fixes user 302. The action is "clockIn" or
        // "clockOut".
        UIRequestEventMessage message = new UIRequestEventMessage("POST", "http://localhost/rest/internal/ui/attendance/302/" + action);
        message.setMappable(body);
        return (Status) Application.handleRequest(message, Manager.getStore(), Manager.getTerminal()).getMappable();
    }

    @Test
    public void onlyAScheduledUserClocksIn() throws Exception {
        Status refused = attendance("clockIn", new ClockIn());
        assertTrue(refused.isError());
        assertEquals(Selnoto.getResourceBundle().getString("STORE_USER_NOT_SCHED_TO_CLOCK_IN"), refused.getMessage());

        // The shift runs from one hour before now to one hour after (3600000 ms each way), so the
        // clock-in falls inside it.
        long now = System.currentTimeMillis();
        sevenShifts.publish(302, now - 3600000, now + 3600000);
        Status in = attendance("clockIn", new ClockIn());
        try {
            assertFalse(in.getMessage(), in.isError());
            assertTrue(in.getStatus() instanceof Attendance);
        } finally {
            // Clocking out in finally keeps 302 from staying clocked in when an assertion fails.
            attendance("clockOut", new ClockOut());
        }
    }

    @Test
    public void aTokenTheRelayRefusesLeavesTheUserOut() throws Exception {
        long now = System.currentTimeMillis();
        sevenShifts.publish(302, now - 3600000, now + 3600000);
        // Only this param is swapped here. Its previous value is kept apart from the ones @After
        // restores.
        String[] token = TestSupport.storeParams("TOKEN_7SHIFTS", "expired");
        try {
            Status refused = attendance("clockIn", new ClockIn());
            assertTrue(refused.isError());
            // Even with a shift published, a token the server refuses gives the same "not
            // scheduled" message as having no shift.
            assertEquals(Selnoto.getResourceBundle().getString("STORE_USER_NOT_SCHED_TO_CLOCK_IN"), refused.getMessage());
        } finally {
            TestSupport.storeParams(token);
        }
    }
}
