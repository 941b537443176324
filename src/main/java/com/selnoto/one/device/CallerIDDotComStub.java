/*
 * Implements the IP-based interface by passing each call, including the support check, to one
 * implementation object that it owns.
 */
package com.selnoto.one.device;

public class CallerIDDotComStub implements CallerIDDotCom {

    private CallerIDDotComImpl impl = new CallerIDDotComImpl();

    @Override
    public void disconnect() {
        impl.disconnect();
    }

    @Override
    public void connect(String ip) {
        // The ip string is passed on as given, with no checking.
        impl.connect(ip);
    }

    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }

}
