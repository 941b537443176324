/*
 * Forwards connect, disconnect and the support check to a single implementation object created
 * along with the stub.
 */
package com.selnoto.one.device;

public class KeyEventDispatcherStub implements KeyEventDispatcher {

    private KeyEventDispatcherImpl impl = new KeyEventDispatcherImpl();

    @Override
    public void disconnect() {
        impl.disconnect();
    }

    @Override
    public void connect() {
        impl.connect();
    }

    /**
     * The answer comes straight from the implementation instance.
     */
    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }

}
