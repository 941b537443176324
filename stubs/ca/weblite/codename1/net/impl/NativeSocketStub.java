// Stand-in for the CN1Sockets cn1lib (ca.weblite.codename1.net.impl.NativeSocketStub): the Android registration of its native interface.
package ca.weblite.codename1.net.impl;

public class NativeSocketStub implements NativeSocket {
    public boolean isSupported() {
        // Socket works on every platform through java.net.Socket.
        return true;
    }
}
