/*
 * Passes start, shutdown and isSupported unchanged to a PrinterHandlerManagerImpl created once in
 * the constructor.
 */
package com.selnoto.one.device;

public class PrinterHandlerManagerStub implements PrinterHandlerManager {

    private PrinterHandlerManagerImpl impl;

    public PrinterHandlerManagerStub() {
        this.impl = new PrinterHandlerManagerImpl();
    }

    @Override
    public void shutdown() {
        impl.shutdown();
    }

    @Override
    public void start(int serverPort) {
        impl.start(serverPort);
    }

    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }

}
