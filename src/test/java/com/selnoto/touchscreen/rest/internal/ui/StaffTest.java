package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.TestSupport;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.util.Status;

import java.util.Date;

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
 * out, and a manager's override of a permission a server lacks. Ann (1111) is a manager who may log
 * in without clocking in; Bob (2222) is a server who must clock in first.
 */
public class StaffTest {

    @BeforeClass
    public static void engine() throws Exception {
        TestSupport.engine();
    }

    @After
    public void cleanUp() throws Exception {
        logout();
        if (Manager.getStore().getClockedInAttendance(user("2222")) != null) {
            clock("clockOut", new ClockOut());
        }
    }

    private static Status clock(String action, Mappable body) throws Exception {
        return (Status)post("/ui/attendance/" + user("2222").getId() + "/" + action, body);
    }

    @Test
    public void logInAndOut() throws Exception {
        Mappable user = login("1111");
        assertTrue(user instanceof User);
        assertSame(user, Manager.getUser());
        assertSame(user, get("/ui/auth/logout/"));
        assertNull(Manager.getUser());
    }

    @Test
    public void loginRefusedToUnknownNumberAndServerNotClockedIn() throws Exception {
        assertNull(get("/ui/user/employeeNumber/9999"));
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
        assertFalse(login("2222") instanceof User);
    }

    @Test
    public void managerOverridesWhatServerIsNotGranted() throws Exception {
        ClockIn clockIn = new ClockIn();
        clockIn.setDate(new Date());
        clock("clockIn", clockIn);
        login("2222");
        Status denied = (Status)get("/ui/auth/isGranted/NO_SALE");
        assertTrue(denied.getStatus() instanceof PermissionDenied);
        assertSame(user("1111"), send("GET", "/ui/auth/isGranted/NO_SALE", user("1111")).getMappable());
    }
}
