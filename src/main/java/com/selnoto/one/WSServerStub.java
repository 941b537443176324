/*
 * Implements WSServer by forwarding each call to its own WSServerImpl.
 */
package com.selnoto.one;

public class WSServerStub implements WSServer {
    
    /**
     * Each stub owns a separate impl and therefore a separate server task. stop only reaches a
     * task that was started through this same stub.
     */
    private WSServerImpl impl = new WSServerImpl();

    @Override
    public void setDebug(boolean debug) {
        impl.setDebug(debug);
    }

    @Override
    public boolean isDebug() {
        return impl.isDebug();
    }

    @Override
    public void start(int port) {
        impl.start(port);
    }

    @Override
    public void stop(int timeout) {
        impl.stop(timeout);
    }

    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }
}
