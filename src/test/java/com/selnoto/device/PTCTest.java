/*
 * Drives the pole display through the station against a local ESC/POS peer, switching it on and
 * off only through store params. Setting the three display params makes the station open the
 * display at the peer's port and show its greeting. Restoring them in the inner finally makes the
 * station close the connection, and after that the test reads what the peer got. The outer finally
 * stops the peer even when the params or the asserts fail.
 */
package com.selnoto.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.selnoto.TestSupport;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;

import org.junit.Test;

import peers.EscPosPeer;

/**
 * The pole display as the station drives it: greeting when its settings arrive, then the lines of
 * a cash payment.
 */
public class PTCTest {

    @Test
    public void poleDisplayShowsGreetingAndCashPayment() throws Exception {
        // Port 0 lets the peer take any free port, which getPort reads back for the URL param.
        EscPosPeer pole = new EscPosPeer(0);
        try {
            String[] previous = TestSupport.storeParams("TS_DISPLAY_PROTOCOL_TYPE", "com.selnoto.device.PTC", "TS_DISPLAY_CONNECTION_TYPE", "TCP/IP", "TS_DISPLAY_URL", "127.0.0.1:" + pole.getPort());
            try {
                // Amounts are in cents: 1000 and 250 appear as 10.00 tendered and 2.50 change.
                Display.displayCashPayment(Manager.getStore(), 1000, 250, false, false, 20);
            } finally {
                // Without a display setting the station closes the display connection.
                TestSupport.storeParams(previous);
            }
            // A single job holds the greeting and both payment lines.
            assertEquals("\u001b@\f\u0012" + "\f\u0012\u001bQA  Register closed   \r"
                    + "\f\u0012\u001bQACash tendered: 10.00\r\u001bQBChange due:     2.50\r",
                    new String(pole.nextJob(10000), "ISO-8859-1"));
        } finally {
            pole.stop();
        }
    }

    /**
     * At start the store manager's first sync and Manager.init each open the display, on their own
     * threads: the second open neither hangs nor leaves the display closed.
     */
    @Test
    public void poleDisplayOpenedAgainByAnotherThread() throws Exception {
        EscPosPeer pole = new EscPosPeer(0);
        try {
            String[] previous = TestSupport.storeParams("TS_DISPLAY_PROTOCOL_TYPE", "com.selnoto.device.PTC", "TS_DISPLAY_CONNECTION_TYPE", "TCP/IP", "TS_DISPLAY_URL", "127.0.0.1:" + pole.getPort());
            try {
                // The second open runs on a daemon thread so a hang cannot keep the JVM alive;
                // join waits at most 10 seconds.
                Thread load = new Thread(Display::initDisplay);
                load.setDaemon(true);
                load.start();
                load.join(10000);
                assertFalse("the second open hangs", load.isAlive());
                Display.displayCashPayment(Manager.getStore(), 1000, 250, false, false, 20);
            } finally {
                TestSupport.storeParams(previous);
            }
            String greeting = "\u001b@\f\u0012" + "\f\u0012\u001bQA  Register closed   \r";
            // The first job holds only the greeting; the second holds it again before the payment
            // lines.
            assertEquals(greeting, new String(pole.nextJob(10000), "ISO-8859-1"));
            assertEquals(greeting + "\f\u0012\u001bQACash tendered: 10.00\r\u001bQBChange due:     2.50\r",
                    new String(pole.nextJob(10000), "ISO-8859-1"));
        } finally {
            pole.stop();
        }
    }
}
