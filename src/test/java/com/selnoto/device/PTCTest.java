package com.selnoto.device;

import static org.junit.Assert.assertEquals;

import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Store;

import org.junit.AfterClass;
import org.junit.Test;

import peers.EscPosPeer;

/**
 * The pole display as the station drives it: greeting at start, then the lines of a cash payment.
 */
public class PTCTest {

    @AfterClass
    public static void removeStore() throws Exception {
        DeviceStore.uninstall();
    }

    @Test
    public void poleDisplayShowsGreetingAndCashPayment() throws Exception {
        EscPosPeer pole = new EscPosPeer(0);
        try {
            Store store = DeviceStore.install("TS_DISPLAY_PROTOCOL_TYPE", "com.selnoto.device.PTC", "TS_DISPLAY_CONNECTION_TYPE", "TCP/IP", "TS_DISPLAY_URL", "127.0.0.1:" + pole.getPort());
            Display.initDisplay();
            Display.displayCashPayment(store, 1000, 250, false, false, 20);
            // A display setting without a protocol closes the display connection.
            DeviceStore.install();
            Display.initDisplay();
            assertEquals("\u001b@\f\u0012" + "\f\u0012\u001bQA  Register closed   \r"
                    + "\f\u0012\u001bQACash tendered: 10.00\r\u001bQBChange due:     2.50\r",
                    new String(pole.nextJob(10000), "ISO-8859-1"));
        } finally {
            pole.stop();
        }
    }
}
