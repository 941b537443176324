/*
 * Relays one client's raw bytes to the configured printer. The handler reads the accepted socket
 * until end of stream or read timeout and buffers everything in memory. It then opens a
 * PrinterConnection and writes the whole buffer in one call. The client socket is always closed at
 * the end, and any failure is rethrown unchecked.
 */
package com.selnoto.net;

import com.codename1.io.Log;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.PrinterConnection;
import com.selnoto.util.Status;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;

public class PrinterHandler extends ClientSocketHandler {

    public static final int RESPONSE_CODE_SUCCESS = 0;
    public static final int RESPONSE_CODE_ERROR = 1;
    public static final int RESPONSE_CODE_WARNING = 2;

    public PrinterHandler(Socket s) {
        super(s);
    }

    public void run() {
        try {
            // A missing parameter or any value other than "true" parses to false, so logging stays
            // off by default.
            boolean debug = Boolean.parseBoolean(Manager.getStore().getParam("PRINTER_HANDLER_DEBUG"));
            if (debug) {
                Log.p("Start PrinterHandler");
            }
            // Bounds how long the read loop waits on a client that keeps the socket open; expiry
            // throws and skips printing entirely.
            socket.setSoTimeout(Configuration.getSocketReadTimeout());
            byte buffer[] = new byte[2024];
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // read returns -1 at end of stream, which ends the loop; a 0 return would also end it.
            for (int i = in.read(buffer); i > 0; i = in.read(buffer)) {
                out.write(buffer, 0, i);
            }
            out.flush();
            PrinterConnection connection = new PrinterConnection();
            try {
                connection.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl(), new Status());
                connection.getOutputStream().write(out.toByteArray());
            } finally {
                try {
                    connection.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }
            if (debug) {
                Log.p("End PrinterHandler");
            }
        } catch (Exception e) {
            // Wraps checked exceptions so run keeps the Runnable signature; the finally below
            // still closes the client socket.
            throw new RuntimeException(e);
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
}
