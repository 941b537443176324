/*
 * Each test starts on the login screen, shown on the EDT, and ends through Screen.logOut. The
 * @After also clocks user 2222 out through the requests when a test left that user clocked in, so
 * the not-clocked-in test keeps its precondition. Logins go through the keypad and LOGIN, the time
 * clock through timeClock, and results are read from Manager's user and store.
 */
package com.selnoto.one.ui.desktop;

import com.selnoto.TestSupport;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.ClockOut;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.selnoto.one.ui.Screen.*;
import static com.selnoto.touchscreen.rest.internal.ui.UiRequests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The login screen's keypad: the number is looked up, an unknown one is refused with a notice, a
 * server who has not clocked in is refused and the keypad cleared, and a manager reaches the home
 * screen, whose logout button brings the login screen back. The message box keeps the pixel
 * padding its code sets.
 */
public class LoginTest {

    @BeforeClass
    public static void engine() throws Exception {
        TestSupport.engine();
    }

    @Before
    public void loginScreen() throws Exception {
        edt(() -> {
            FormManager.showLogin();
            return true;
        });
    }

    @After
    public void loggedOut() throws Exception {
        logOut();
        if (Manager.getStore().getClockedInAttendance(user("2222")) != null) {
            ClockOut clockOut = new ClockOut();
            clockOut.setDate(new Date());
            post("/ui/attendance/" + user("2222").getId() + "/clockOut", clockOut);
        }
    }

    /**
     * Opens the time clock from the login screen's button, types 2222 on its keypad and presses
     * the same label there. It then expects the notice text and, after OK, waits for the login
     * screen to settle.
     */
    private static void timeClock(String button, String message) throws Exception {
        press(button);
        await(() -> find(ClockInOut.class) != null);
        keypad("2222", button);
        assertEquals(message, await(() -> find(Notification.class)).getMessage());
        press("OK");
        shown(Login.class);
    }

    private static String input() {
        // Reads the keypad's field. It touches components, so it is only called inside an edt or
        // await step.
        return find(Numpad.class).getField().getText();
    }

    @Test
    public void unknownNumberRefusedWithNotice() throws Exception {
        // 9999 is expected to match no user, so the WRONG_PASSWORD text is expected.
        keypad("9999", "LOGIN");
        Notification notice = await(() -> find(Notification.class));
        assertEquals(Selnoto.getResourceBundle().getString("WRONG_PASSWORD"), notice.getMessage());
        press("OK");
        // the keypad is cleared once the notice's modal show has returned
        await(() -> FormManager.getCurrent() instanceof Login && find(Notification.class) == null && input().isEmpty());
        assertNull(Manager.getUser());
    }

    @Test
    public void serverNotClockedInStaysOnLogin() throws Exception {
        // User 2222 is not clocked in here, so the login is refused and the keypad emptied with no
        // user set.
        keypad("2222", "LOGIN");
        await(() -> input().isEmpty());
        assertTrue(FormManager.getCurrent() instanceof Login);
        assertNull(Manager.getUser());
    }

    @Test
    public void serverClockedInOnTheTimeClockLogsInUntilClockedOut() throws Exception {
        // The clock in goes through the screens so that logIn can reach home; the later clock out
        // is checked against the store's attendance.
        timeClock("CLOCK IN", "Clocked in");
        logIn("2222");
        assertEquals("2222", Manager.getUser().getEmployeeNumber());
        logOut();
        timeClock("CLOCK OUT", "Clock out");
        assertNull(Manager.getStore().getClockedInAttendance(user("2222")));
    }

    @Test
    public void messageBoxPaddedInPixels() throws Exception {
        // the code sets no unit, so a theme padding in mm would turn the margin's pixels into mm
        MessageItemBox box = await(() -> find(MessageItemBox.class));
        assertEquals(Utilities.getMargin(), (int)edt(() -> box.getStyle().getPaddingTop()));
    }

    @Test
    public void loginShownWithTheAgeVerificationLeftBlank() throws Exception {
        // storeParams returns the previous values, which the finally block restores even when the
        // login fails.
        String[] previous = TestSupport.storeParams("AGE_VERIFICATION", "");
        try {
            edt(() -> {
                FormManager.showLogin();
                return true;
            });
            shown(Login.class);
            // The login must still reach home with the param blank.
            logIn("1111");
            assertEquals("1111", Manager.getUser().getEmployeeNumber());
        } finally {
            TestSupport.storeParams(previous);
        }
    }

    @Test
    public void managerReachesHomeAndLogsOut() throws Exception {
        logIn("1111");
        assertTrue(FormManager.getCurrent() instanceof Home);
        assertEquals("1111", Manager.getUser().getEmployeeNumber());
        // The home screen's LOGOUT clears Manager's user and brings the login back.
        press("LOGOUT");
        await(() -> FormManager.getCurrent() instanceof Login);
        assertNull(Manager.getUser());
    }
}
