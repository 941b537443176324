package com.selnoto.net;

import static org.junit.Assert.assertArrayEquals;

import com.selnoto.TestSupport;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;

import peers.EscPosPeer;

/**
 * The print relay: a job sent to this station's printer port is copied to the station's printer.
 */
public class PrinterHandlerTest {

    @Test
    public void jobSentToTheRelayReachesThePrinter() throws Exception {
        EscPosPeer printer = new EscPosPeer(0);
        String[] previous = TestSupport.storeParams("TS_PRINTER_CONNECTION_TYPE", "TCP/IP", "TS_PRINTER_URL", "127.0.0.1:" + printer.getPort());
        // The relay the station started on its printer port (PRINTER_HANDLER_PORT, 9100 when unset).
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 9100); OutputStream out = socket.getOutputStream()) {
            byte[] job = "\u001b@KITCHEN\n2 x Soup\n\u001dV\u0001".getBytes("ISO-8859-1");
            out.write(job);
            socket.shutdownOutput();
            assertArrayEquals(job, printer.nextJob(10000));
        } finally {
            TestSupport.storeParams(previous);
            printer.stop();
        }
    }
}
