// Stand-in for the CN1Sockets cn1lib (ca.weblite.codename1.net.Socket): a TCP client socket handing on to java.net.Socket.
package ca.weblite.codename1.net;

import java.io.IOException;
import java.net.InetSocketAddress;

public class Socket {
    private final java.net.Socket socket = new java.net.Socket();

    /**
     * Connects to host:port, waiting at most timeout milliseconds.
     */
    public Socket(String host, int port, int timeout) throws IOException {
        socket.connect(new InetSocketAddress(host, port), timeout);
    }

    public void close() throws IOException {
        socket.close();
    }
}
