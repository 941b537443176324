package com.selnoto.host.comtrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnoto.TestSupport;
import com.selnoto.host.ProtocolException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The Comtrol frame after STX: header, fields as id + 3-digit length + value, ETX, then the LRC
 * (XOR of everything after STX, ETX included), as the handler sends it and reads the PMS's replies.
 */
public class MessageTest {

    private static byte[] frame(Message message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int lrc = message.write(out, 0);
        out.write(3);
        out.write(lrc ^ 3);
        return out.toByteArray();
    }

    @Test
    public void folioInquiryReadsBackAndAnAlteredLrcIsRefused() throws Exception {
        TestSupport.display();
        byte[] frame = frame(folio());
        // type, DMM, "00", transaction, sequence, then 174 (length 001) and 175 (length 003), ETX
        assertEquals("37" + "D01" + "00" + "0042" + "9999" + "174" + "001" + "1" + "175" + "003" + "101" + "\u0003",
                new String(frame, 0, frame.length - 1, "ISO-8859-1"));

        Response response = new Response();
        response.read(new ByteArrayInputStream(frame));
        assertEquals("37", response.getString("H_MSG_TYPE"));
        assertEquals("0042", response.getString("H_TRANS_ID"));
        assertEquals("101", response.getString("175"));

        frame[frame.length - 1] ^= 1;
        try {
            new Response().read(new ByteArrayInputStream(frame));
            fail("LRC mismatch not seen");
        } catch (ProtocolException e) {
            assertEquals("LRC mismatch", e.getMessage());
        }
    }

    @Test
    public void replyArrivingInPiecesIsRead() throws Exception {
        TestSupport.display();
        // As a socket may hand it over: a few bytes at a time.
        InputStream in = new ByteArrayInputStream(frame(folio())) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        Response response = new Response();
        response.read(in);
        assertEquals("0042", response.getString("H_TRANS_ID"));
        assertEquals("101", response.getString("175"));
    }

    /**
     * A PMS stand-in on loopback: each request frame gets an ACK frame, then the folio inquiry
     * back as the reply; the station's own ACKs get nothing. After stop() it stops listening and
     * answers the next request with a NAK, as a PMS that goes down.
     */
    private static class Pms implements Closeable {
        private final ServerSocket server = new ServerSocket();
        private volatile boolean stopping;

        Pms(int port) throws Exception {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port));
            Thread thread = new Thread(this::serve);
            thread.setDaemon(true);
            thread.start();
        }

        void stop() {
            stopping = true;
        }

        private void serve() {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    if (b != 2) {
                        continue;
                    }
                    ByteArrayOutputStream request = new ByteArrayOutputStream();
                    while ((b = in.read()) != -1 && b != 3) {
                        request.write(b);
                    }
                    in.read();
                    if (request.toString("ISO-8859-1").startsWith("45")) {
                        continue;
                    }
                    if (stopping) {
                        server.close();
                    }
                    Message ack = new Message(stopping ? new NAK() : new ACK());
                    ack.setString("H_DMM", "D01");
                    ack.setString("H_TRANS_ID", "42");
                    ack.setInt("H_SEQ_NUM", 9999);
                    out.write(2);
                    out.write(frame(ack));
                    if (stopping) {
                        out.flush();
                        return;
                    }
                    out.write(2);
                    out.write(frame(folio()));
                    out.flush();
                }
            } catch (Exception e) {
                // closed by the test
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    private static Message folio() throws Exception {
        Message message = new Message(new RequestFolioInformation());
        message.setString("H_DMM", "D01");
        message.setString("H_TRANS_ID", "42");
        message.setInt("H_SEQ_NUM", 9999);
        message.setString("174", "1");
        message.setString("175", "101");
        return message;
    }

    @Test(timeout = 60000)
    public void folioInquiryWorksAgainOnceThePmsIsBack() throws Exception {
        TestSupport.display();
        int port = TestSupport.freePort();
        PaymentHandler.PMS pms;
        try (Pms up = new Pms(port)) {
            pms = new PaymentHandler().getConnection("D01", "127.0.0.1", port);
            assertEquals("101", pms.send(folio(), null).getString("175"));
            // The PMS goes down: the inquiry is refused and no reconnect gets through.
            up.stop();
            try {
                pms.send(folio(), null);
                fail("sent with the PMS down");
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot connect"));
            }
        }
        // Back on the same port, the station's cached connection reaches it again.
        try (Pms up = new Pms(port)) {
            assertEquals("101", pms.send(folio(), null).getString("175"));
        }
    }
}
