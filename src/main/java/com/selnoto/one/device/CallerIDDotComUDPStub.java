/*
 * Forwards each call of the port-based interface to a single implementation object that it creates
 * itself.
 */
package com.selnoto.one.device;

public class CallerIDDotComUDPStub implements CallerIDDotComUDP {

    private CallerIDDotComUDPImpl impl = new CallerIDDotComUDPImpl();

    @Override
    public void disconnect() {
        impl.disconnect();
    }

    /**
     * The parameter named udp is the port value, passed through unchanged.
     */
    @Override
    public void connect(int udp) {
        impl.connect(udp);
    }

    @Override
    public boolean isSupported() {
        return impl.isSupported();
    }

}
