package com.selnoto.net;

import static org.junit.Assert.assertArrayEquals;

import com.codename1.system.NativeLookup;
import com.selnoto.device.DeviceStore;
import com.selnoto.one.device.PrinterHandlerManager;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.Test;

import peers.EscPosPeer;

/**
 * The print relay: a job sent to this station's printer port is copied to the station's printer.
 */
public class PrinterHandlerTest {

    @AfterClass
    public static void removeStore() throws Exception {
        DeviceStore.uninstall();
    }

    @Test
    public void jobSentToTheRelayReachesThePrinter() throws Exception {
        EscPosPeer printer = new EscPosPeer(0);
        int relayPort;
        try (ServerSocket free = new ServerSocket(0)) {
            relayPort = free.getLocalPort();
        }
        DeviceStore.install("PRINTER_HANDLER_PORT", Integer.toString(relayPort), "TS_PRINTER_CONNECTION_TYPE", "TCP/IP", "TS_PRINTER_URL", "127.0.0.1:" + printer.getPort());
        // As Manager.startPrinterHandlerManager starts it, on the port of its setting.
        PrinterHandlerManager relay = NativeLookup.create(PrinterHandlerManager.class);
        relay.start(relayPort);
        try {
            byte[] job = "\u001b@KITCHEN\n2 x Soup\n\u001dV\u0001".getBytes("ISO-8859-1");
            Socket socket = null;
            for (int i = 0; socket == null && i < 50; i++) {
                try {
                    socket = new Socket(InetAddress.getLoopbackAddress(), relayPort);
                } catch (java.net.ConnectException listenerNotUpYet) {
                    Thread.sleep(100);
                }
            }
            try (OutputStream out = socket.getOutputStream()) {
                out.write(job);
                socket.shutdownOutput();
                assertArrayEquals(job, printer.nextJob(10000));
            }
        } finally {
            relay.shutdown();
            printer.stop();
        }
    }
}
