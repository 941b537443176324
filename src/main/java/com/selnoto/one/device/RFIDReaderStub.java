/*
 * Passes each RFIDReader call to an RFIDReaderImpl created in the constructor, so it reports
 * unsupported and every connect returns false.
 */
package com.selnoto.one.device;

public class RFIDReaderStub implements RFIDReader {

    private RFIDReaderImpl impl;

    public RFIDReaderStub() {
        this.impl = new RFIDReaderImpl();
    }

    @Override
    public void disconnect() {
        impl.disconnect();
    }

    @Override
    public boolean connect(String connectString) {
        return impl.connect(connectString);
    }

    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }

}
