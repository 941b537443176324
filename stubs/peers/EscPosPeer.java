// Stand-in for a network receipt/kitchen printer or pole display (raw ESC/POS bytes over TCP, as on port 9100) on 127.0.0.1.
package peers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the bytes of every connection it accepts: one connection is one job, handed out when the
 * sender closes it.
 */
public class EscPosPeer {
    private final ServerSocket server;
    private final LinkedBlockingQueue<byte[]> jobs = new LinkedBlockingQueue<>();

    public EscPosPeer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::accept, "EscPosPeer " + getPort());
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        EscPosPeer peer = new EscPosPeer(Integer.parseInt(args[0]));
        System.out.println("ESC/POS peer on port " + peer.getPort());
        while (true) {
            System.out.println(new String(peer.nextJob(Long.MAX_VALUE), "ISO-8859-1"));
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /**
     * The bytes of the next job the sender has closed, or null if none arrives in time.
     */
    public byte[] nextJob(long timeoutMillis) throws InterruptedException {
        return jobs.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream job = new ByteArrayOutputStream();
                // Nothing is ever written back, while a real ESC/POS printer answers status
                // requests such as DLE EOT with status bytes, so a sender that waits for them gets
                // nothing here.
                in.transferTo(job);
                jobs.add(job.toByteArray());
            } catch (IOException e) {
                // closed, or the sender went away: wait for the next one
            }
        }
    }
}
