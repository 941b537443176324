/*
 * Turns PrinterConnectionAdapter's exceptions into plain results: connect and write return false,
 * and read and available return -1, after logging the error. Each connect closes the previous
 * adapter and opens a fresh one, so one instance holds at most one open link.
 */
package com.selnoto.one.device;

import com.selnoto.one.Log;

public class PrinterConnectionImpl implements PrinterConnection {

    private PrinterConnectionAdapter printerConnection;

    @Override
    public boolean connect(String connectionType, String connectionString) {
        // Closing first releases the previous adapter's lock and transport before a new adapter
        // takes its own.
        close();
        printerConnection = new PrinterConnectionAdapter();
        try {
            printerConnection.connect(connectionType, connectionString);
            return true;
        } catch (Exception ex) {
            Log.e(ex);
            return false;
        }
    }

    @Override
    public void close() {
        if (printerConnection != null) {
            try {
                printerConnection.close();
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }

    @Override
    public boolean write(int c) {
        if (printerConnection != null) {
            try {
                // Goes through the adapter's current stream; if connect never set one, the call
                // throws and is logged, and the method returns false.
                printerConnection.getOutputStream().write(c);
                return true;
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
        return false;
    }

    @Override
    public int read() {
        if (printerConnection != null) {
            try {
                return printerConnection.getInputStream().read();
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
        return -1;
    }

    @Override
    public int available() {
        if (printerConnection != null) {
            try {
                // -1 can mean no buffered data as well as an error, because both adapter input
                // streams return -1 when they hold nothing.
                return printerConnection.getInputStream().available();
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
        return -1;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

}
