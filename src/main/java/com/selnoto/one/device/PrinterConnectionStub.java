/*
 * Passes each PrinterConnection call unchanged to a PrinterConnectionImpl created in the
 * constructor, so connection state lives in that one instance.
 */
package com.selnoto.one.device;

public class PrinterConnectionStub implements PrinterConnection {

    private PrinterConnectionImpl impl;

    public PrinterConnectionStub() {
        this.impl = new PrinterConnectionImpl();
    }

    @Override
    public boolean write(int c) {
        return impl.write(c);
    }

    @Override
    public int read() {
        return impl.read();
    }

    @Override
    public boolean connect(String connectionType, String connectionString) {
        return impl.connect(connectionType, connectionString);
    }

    @Override
    public void close() {
        impl.close();
    }

    @Override
    public int available() {
        return impl.available();
    }

    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }

}
