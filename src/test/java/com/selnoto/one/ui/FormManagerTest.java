/*
 * Starts the station's UI on the EDT and waits until FormManager's current screen is the login for
 * the terminal's mode; the TS_HANDHELD terminal param selects the handheld login.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.selnoto.TestSupport;
import com.selnoto.touchscreen.Manager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.selnoto.one.ui.Screen.*;

/**
 * The screen the station starts on once its store is loaded (FormManager.startUI), by the
 * terminal's mode: the desktop login, or the handheld's own login. (The kiosk start is in
 * kiosk.KioskTest.)
 */
public class FormManagerTest {

    @BeforeClass
    public static void engine() throws Exception {
        TestSupport.engine();
    }

    @After
    public void desktopAgain() throws Exception {
        // The param is removed after every test so the next one starts as a desktop, and logOut
        // leaves no user behind.
        Manager.getTerminal().removeParam("TS_HANDHELD");
        logOut();
    }

    private static void startUI() {
        edt(() -> {
            // A blank container is shown first, so a login left current by an earlier test cannot
            // satisfy the wait.
            FormManager.show(new Container());
            FormManager.startUI();
            return true;
        });
    }

    @Test
    public void desktopStartsOnItsLogin() throws Exception {
        startUI();
        await(() -> FormManager.getCurrent() instanceof com.selnoto.one.ui.desktop.Login);
    }

    @Test
    public void handheldStartsOnItsLogin() throws Exception {
        Manager.getTerminal().addParam("TS_HANDHELD", "true");
        startUI();
        await(() -> FormManager.getCurrent() instanceof com.selnoto.one.ui.mobile.Login);
    }
}
