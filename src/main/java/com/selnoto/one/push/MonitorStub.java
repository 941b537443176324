/*
 * Forwards the three Monitor calls to one MonitorImpl created with the stub, adding nothing;
 * isSupported is therefore always true.
 */
package com.selnoto.one.push;

public class MonitorStub implements Monitor {
    private MonitorImpl impl = new MonitorImpl();

    @Override public boolean isSupported() {
        return impl.isSupported();
    }

    @Override public void disconnect() {
        impl.disconnect();
    }

    @Override public void connect(String url, String subject, String token, String lastEventId) {
        impl.connect(url, subject, token, lastEventId);
    }

}
