package com.selnoto;

import com.codename1.ui.Display;
import com.selnoto.one.desktop.DesktopMain;

import java.awt.BorderLayout;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts Codename One's JavaSE port once per test JVM, as the desktop start does (native interfaces
 * registered, a window, AppVersion). The app home is under the user.home that surefire sets.
 */
public final class TestSupport {
    private static boolean started;

    private TestSupport() {
    }

    public static synchronized void display() throws Exception {
        if (started) {
            return;
        }
        DesktopMain.registerNatives();
        final JFrame frame = new JFrame("test");
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().setLayout(new BorderLayout());
            frame.setSize(1280, 800);
        });
        Display.init(frame.getContentPane());
        Display.getInstance().setProperty("AppVersion", "1.0");
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        started = true;
    }
}
