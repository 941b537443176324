/*
 * Checks the schedule gate at clock-in when the store is set up for Ctuit. Each test starts a
 * partners.Ctuit server on port 0, points the store params at it, publishes labor entries for user
 * 302 and posts clock-in and clock-out requests straight to Application.handleRequest as the UI
 * would. start() keeps the previous params, and stop() restores them and stops the server, leaving
 * the store as found. Entry times are formatted on the store's time zone, and one test switches
 * that zone through the same read path a sync uses.
 */
package com.selnoto.touchscreen.ctuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnoto.TestSupport;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.util.Status;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The schedule check at clock-in with Ctuit on: Bob (302, job "Server") clocks in only on a Ctuit
 * line labor entry for his job at the store's location; Ctuit times are the store's wall clock.
 */
public class CtuitTest {
    private partners.Ctuit ctuit;
    /**
     * Values returned by storeParams, handed back to it in stop() to restore the params.
     */
    private String[] previous;

    @Before
    public void start() throws Exception {
        ctuit = new partners.Ctuit(0, "pos-user", "token-c");
        // Location 88 must match the location passed to publish() for an entry to count.
        previous = TestSupport.storeParams("CTUIT_ENABLED", "true", "CTUIT_URL", ctuit.getUrl(),
                "CTUIT_USER_ID", "pos-user", "CTUIT_API_TOKEN", "token-c", "CTUIT_LOCATION_ID", "88");
    }

    @After
    public void stop() throws Exception {
        TestSupport.storeParams(previous);
        ctuit.stop();
    }

    static Status attendance(String action, Mappable body) throws Exception {
        // The request a clock-in screen sends for user 302; action is the last path segment,
        // clockIn or clockOut.
        UIRequestEventMessage message = new UIRequestEventMessage("POST", "http://localhost/rest/internal/ui/attendance/302/" + action);
        message.setMappable(body);
        return (Status) Application.handleRequest(message, Manager.getStore(), Manager.getTerminal()).getMappable();
    }

    /** A time the given hours from now on the store's wall clock. */
    static String storeTime(double hours) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(Manager.getStore().getTimeZone());
        // hours may be fractional: -0.5 gives 1,800,000 ms before now, formatted without a zone on
        // the store's clock.
        return format.format(new Date(System.currentTimeMillis() + (long) (hours * 3600000L)));
    }

    /** Sets the store's time zone as a sync sets it; returns the previous one. */
    static String timeZone(String zone) throws Exception {
        Store store = Manager.getStore();
        synchronized (store) {
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            // Writes the store to a map, swaps timeZone and reads the map back under the store's
            // lock. map.put returns the old value, which is handed back for restoring.
            Map map = store.write(factory, false);
            Object previous = map.put("timeZone", zone);
            store.read(factory, map);
            return (String) previous;
        }
    }

    static void assertNotScheduled(Status status) {
        assertTrue(status.isError());
        // The refusal is recognized by its exact localized message, not only by being an error.
        assertEquals(Selnoto.getResourceBundle().getString("STORE_USER_NOT_SCHED_TO_CLOCK_IN"), status.getMessage());
    }

    @Test
    public void onlyAnEntryForTheUsersJobLetsHimClockIn() throws Exception {
        // An entry for job 201 named Manager does not match the user's Server job, so clock-in is
        // refused even though the times cover now.
        ctuit.publish("88", 302, 201, "Manager", storeTime(-2), storeTime(2));
        assertNotScheduled(attendance("clockIn", new ClockIn()));

        ctuit.publish("88", 302, 202, "Server", storeTime(-2), storeTime(2));
        // A matching entry yields an Attendance. Clocking out in finally leaves the user out for
        // the next test.
        Status in = attendance("clockIn", new ClockIn());
        try {
            assertFalse(in.getMessage(), in.isError());
            assertTrue(in.getStatus() instanceof Attendance);
        } finally {
            attendance("clockOut", new ClockOut());
        }
    }

    @Test
    public void anEntryStartedHalfAnHourAgoInSummerTimeLetsHimClockIn() throws Exception {
        // A store zone that keeps daylight-saving time today, north or south.
        String previousZone = timeZone(TimeZone.getTimeZone("America/Chicago").inDaylightTime(new Date()) ? "America/Chicago" : "Australia/Sydney");
        try {
            // Starting only half an hour ago, the entry covers now only if its store-clock time is
            // read with the daylight offset.
            ctuit.publish("88", 302, 202, "Server", storeTime(-0.5), storeTime(2));
            Status in = attendance("clockIn", new ClockIn());
            try {
                assertFalse(in.getMessage(), in.isError());
            } finally {
                attendance("clockOut", new ClockOut());
            }
        } finally {
            timeZone(previousZone);
        }
    }

    @Test
    public void refusedCredentialsLeaveTheUserOut() throws Exception {
        ctuit.publish("88", 302, 202, "Server", storeTime(-2), storeTime(2));
        // An unaccepted token makes the check refuse even with a matching entry. The returned
        // values restore the real token.
        String[] token = TestSupport.storeParams("CTUIT_API_TOKEN", "revoked");
        try {
            assertNotScheduled(attendance("clockIn", new ClockIn()));
        } finally {
            TestSupport.storeParams(token);
        }
    }
}
