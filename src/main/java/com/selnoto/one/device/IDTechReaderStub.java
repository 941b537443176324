/*
 * Delegates each reader call to a privately held implementation and returns its results unchanged.
 */
package com.selnoto.one.device;

public class IDTechReaderStub implements IDTechReader {

    private IDTechReaderImpl impl = new IDTechReaderImpl();

    @Override
    public void disconnect() {
        impl.disconnect();
    }

    @Override
    public boolean connect(char startSentinel, char endSentinel, String data) {
        return impl.connect(startSentinel, endSentinel, data);
    }

    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }

}
