/*
 * Exercises /ui/auth and /ui/attendance through the UiRequests helpers on the engine that engine()
 * sets up once for the class. cleanUp runs after every test and leaves the station logged out and
 * Bob clocked out, so each test starts from that state whatever the order of tests. Clocking
 * always acts on Bob through clock. The tip test also opens the store and cashes in, and it undoes
 * only the steps it did itself.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.TestSupport;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.security.Permission;
import com.selnoto.security.Role;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.util.Status;

import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.selnoto.touchscreen.rest.internal.ui.UiRequests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Staff at the station (/ui/auth, /ui/attendance): log in and out, the refusals, clocking in and
 * out, the tip declaration of a server who reports tips, and a manager's override of a permission
 * a server lacks. Ann (1111) is a manager who may log in without clocking in; Bob (2222) is a
 * server who must clock in first.
 */
public class StaffTest {

    @BeforeClass
    public static void engine() throws Exception {
        TestSupport.engine();
    }

    @After
    public void cleanUp() throws Exception {
        logout();
        // Bob is clocked out only if still clocked in, so a test that stopped midway does not
        // leave him able to log in for the next one.
        if (Manager.getStore().getClockedInAttendance(user("2222")) != null) {
            clock("clockOut", new ClockOut());
        }
    }

    /**
     * Posts to Bob's attendance by his user id; action is clockIn or clockOut and the answer is
     * taken as a Status.
     */
    private static Status clock(String action, Mappable body) throws Exception {
        return (Status)post("/ui/attendance/" + user("2222").getId() + "/" + action, body);
    }

    @Test
    public void logInAndOut() throws Exception {
        Mappable user = login("1111");
        assertTrue(user instanceof User);
        // Logging in makes the posted user the current user of Manager, and the logout answers
        // with that same user.
        assertSame(user, Manager.getUser());
        assertSame(user, get("/ui/auth/logout/"));
        assertNull(Manager.getUser());
    }

    @Test
    public void loginRefusedToUnknownNumberAndServerNotClockedIn() throws Exception {
        // An unknown number finds no user, so login returns the null lookup without posting.
        assertNull(get("/ui/user/employeeNumber/9999"));
        // Bob is found but not clocked in, so the login post answers an error Status.
        Status status = (Status)login("2222");
        assertTrue(status.isError());
        assertEquals("You are not clocked in.", status.getMessage());
        assertNull(Manager.getUser());
    }

    @Test
    public void clockInLetsServerLogInUntilClockOut() throws Exception {
        ClockIn clockIn = new ClockIn();
        clockIn.setDate(new Date());
        assertTrue(clock("clockIn", clockIn).isSuccess());
        assertTrue(login("2222") instanceof User);
        logout();
        ClockOut clockOut = new ClockOut();
        clockOut.setDate(new Date());
        assertTrue(clock("clockOut", clockOut).isSuccess());
        assertNull(Manager.getStore().getClockedInAttendance(user("2222")));
        // Once clocked out, the lookup still finds Bob but the login post refuses him again.
        assertFalse(login("2222") instanceof User);
    }

    @Test
    public void biometricsOnlyClockInWithoutAReaderIsRefused() throws Exception {
        // Turning the biometrics-only parameter on makes a keypad clock-in fail; finally restores
        // the previous value.
        String[] previous = TestSupport.storeParams("CLOCK_IN_OUT_BIOMETRICS_ONLY", "true");
        try {
            ClockIn clockIn = new ClockIn();
            clockIn.setDate(new Date());
            Status status = clock("clockIn", clockIn);
            assertTrue(status.isError());
            assertEquals("Use biometrics", status.getMessage());
        } finally {
            TestSupport.storeParams(previous);
        }
    }

    @Test
    public void managerOverridesWhatServerIsNotGranted() throws Exception {
        ClockIn clockIn = new ClockIn();
        clockIn.setDate(new Date());
        clock("clockIn", clockIn);
        login("2222");
        // Bob lacks NO_SALE, so the answer's status is PermissionDenied. The same request sent
        // with Ann as authorizer answers Ann, which stands for her override.
        Status denied = (Status)get("/ui/auth/isGranted/NO_SALE");
        assertTrue(denied.getStatus() instanceof PermissionDenied);
        assertSame(user("1111"), send("GET", "/ui/auth/isGranted/NO_SALE", user("1111")).getMappable());
    }

    @Test
    public void serverWhoReportsTipsDeclaresThemAtClockOut() throws Exception {
        // Role 202 is granted REPORT_TIPS so that Bob's clock-out asks for tips; finally revokes
        // it.
        Role server = Manager.getStore().getRole(202);
        Permission reportTips = new Permission();
        reportTips.setName("REPORT_TIPS");
        server.grant(reportTips);
        login("1111");
        // openStore reports whether this test opened the store, so finally closes the day only in
        // that case.
        boolean opened = openStore();
        logout();
        Order order = null;
        try {
            ClockIn clockIn = new ClockIn();
            clockIn.setDate(new Date());
            clock("clockIn", clockIn);
            login("2222");
            order = addItem(newOrder(-1, "Tips"), LEMONADE, 1);
            get("/ui/order/" + order.getRemoteId() + "/checkIn");
            // the payments as a card terminal and the cash drawer took them, tips on both
            for (int type : new int[]{Payment.PAYMENT_CREDIT, Payment.PAYMENT_CASH}) {
                // The payments are added directly to the station's order, each with a 300 tip, one
                // by credit and one in cash.
                Payment payment = new Payment((CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId()));
                payment.setType(type);
                payment.setTip(300);
                Manager.getOrderManager().getOrder(order.getRemoteId()).add(payment);
            }
            logout();

            // A clock-out without a declaration answers with the tip prompt instead of clocking
            // out. Only the credit tip counts as non-cash, so nonCashTips is "300", not 600.
            Status prompt = clock("clockOut", new ClockOut());
            Map tips = (Map)((MappableMap)prompt.getStatus()).getMap().get("promptForTips");
            assertEquals("300", tips.get("nonCashTips"));
            assertEquals("0", tips.get("deliveryCharges"));
            // The second clock-out declares 300 non-cash, 0 delivery, 1200 cash and a 150 tip-out,
            // and its status is then the Attendance.
            ClockOut declared = new ClockOut();
            declared.setNonCashTips(300L);
            declared.setDeliveryCharges(0L);
            declared.setCashTips(1200L);
            declared.setTipOut(150L);
            Attendance attendance = (Attendance)clock("clockOut", declared).getStatus();
            // the store server has it once the station has sent it
            com.selnoto.Attendance kept = null;
            // Polls the server's store every 200 ms for up to 60 s until it has this attendance
            // with an end set.
            for (long end = System.currentTimeMillis() + 60000; (kept == null || kept.getEnd() == null) && System.currentTimeMillis() < end; Thread.sleep(200)) {
                kept = TestSupport.engine().getStore().getAttendance(-1, attendance.getRemoteId());
            }
            assertEquals(1200, kept.getCashTips());
            assertEquals(300, kept.getNonCashTips());
            assertEquals(150, kept.getTipOut());
        } finally {
            server.revoke(reportTips);
            // Only when this test opened the store does it log Ann in, settle the order in cash
            // and close the day.
            if (opened) {
                login("1111");
                // the order is paid and closed, so the day's batches can close
                boolean cashedIn = cashIn();
                get("/ui/order/" + order.getRemoteId() + "/payCash");
                // The drawer is cashed out only if this test cashed it in.
                if (cashedIn) {
                    cashOut();
                }
                closeStore();
            }
        }
    }
}
