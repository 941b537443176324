/*
 * Runs a ServerSocketManager on the given port, built with a PrinterHandlerFactory. start creates
 * and starts one only when none is running, and later calls are ignored until shutdown stops it
 * and clears the field.
 */
package com.selnoto.one.device;

import com.codename1.io.Log;
import com.selnoto.net.PrinterHandlerFactory;
import com.selnoto.net.ServerSocketManager;

public class PrinterHandlerManagerImpl implements PrinterHandlerManager {

    private ServerSocketManager printerHandlerManager;

    public PrinterHandlerManagerImpl() {
        printerHandlerManager = null;
    }

    @Override
    public void shutdown() {
        if (printerHandlerManager != null) {
            Log.p("******** stop printerHandlerManager **********");
            printerHandlerManager.shutdown();
            // Cleared so a later start can build a new manager.
            printerHandlerManager = null;
        }
    }

    @Override
    public void start(int serverPort) {
        if (printerHandlerManager == null) {
            Log.p("******** start printerHandlerManager **********");
            // The port only takes effect here; calling start again while running keeps the old
            // port.
            printerHandlerManager = new ServerSocketManager(serverPort, 0, new PrinterHandlerFactory());
            printerHandlerManager.start();
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

}
