/*
 * Exercises the card terminal clients that Manager.getTerminalClient builds from a payment
 * terminal's settings, against a local terminal peer: sale, void, tip adjust, batch report and
 * batch close. It also covers three failure cases: a terminal that answers every request with an
 * error, a terminal of the other client type that never sends a final status, and no terminal
 * answering at all. Before each test a new peer starts on a free port, store parameters are set
 * and their previous values kept, and a client for that peer is built. After each test the
 * parameters are restored and the peer is stopped.
 */
package com.selnoto.terminal.datacap.dcdirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnoto.TestSupport;
import com.selnoto.PaymentTerminal;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Store;
import com.selnoto.util.Status;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import peers.DcDirectPeer;

/**
 * Card payments through a dcDirect payment terminal (and an Ingenico one that never ends a sale), as
 * Manager.getTerminalClient builds the client from the payment terminal's settings.
 */
public class TerminalClientTest {

    /**
     * The terminal peer the default client talks to; a new one is made for each test.
     */
    private DcDirectPeer peer;
    /**
     * Store parameter values from before setUp, which tearDown puts back.
     */
    private String[] previous;
    private Store store;
    private com.selnoto.terminal.TerminalClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the peer take any free port; the client reads it back with getPort.
        peer = new DcDirectPeer(0);
        // Auto close is turned off, so the batch stays open until a test closes it.
        previous = TestSupport.storeParams("DATACAP_MERCHANT_ID", "M100", "DATACAP_AUTO_CLOSE", "false");
        store = Manager.getStore();
        client = client(peer.getPort());
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.storeParams(previous);
        peer.stop();
    }

    /**
     * The TYPE parameter names the client class that getTerminalClient builds, and the timeouts
     * are in milliseconds.
     */
    private com.selnoto.terminal.TerminalClient client(int port) {
        PaymentTerminal paymentTerminal = new PaymentTerminal();
        paymentTerminal.addParam("TYPE", "com.selnoto.terminal.datacap.dcdirect.TerminalClient");
        paymentTerminal.addParam("IP", "127.0.0.1");
        paymentTerminal.addParam("PORT", Integer.toString(port));
        paymentTerminal.addParam("CONNECT_TIMEOUT", "2000");
        paymentTerminal.addParam("READ_TIMEOUT", "5000");
        return Manager.getTerminalClient(store, paymentTerminal);
    }

    private Payment payment(String remoteId, long subTotal, long tip) {
        // Each payment gets its own new order, with the given amounts and id.
        Payment payment = new Payment(new CustomerOrder());
        payment.setType(2);
        payment.setRemoteId(remoteId);
        payment.setSubTotal(subTotal);
        payment.setTip(tip);
        return payment;
    }

    @Test
    public void saleIsApprovedAndVoided() throws Exception {
        // A subtotal of 1250 plus a 200 tip gives the 1450 total.
        Payment payment = payment("P1", 1250, 200);
        assertTrue(client.sale(store, Manager.getTerminal(), payment, null));
        assertEquals("0", payment.getResponseCode());
        // The approval code is any six digits.
        assertTrue(payment.getApproval().matches("\\d{6}"));
        assertEquals("1111", payment.getNumber());
        assertEquals(3, payment.getCardType());
        assertEquals(2, payment.getCardEntryMode());
        assertEquals(1450, payment.getTotal());

        // The first void succeeds because the terminal still holds the sale.
        assertTrue(client.cancel(store, Manager.getTerminal(), payment, null));
        // The terminal no longer holds it: a second void is declined and says why.
        assertFalse(client.cancel(store, Manager.getTerminal(), payment, null));
        // A failed void returns false, and the terminal's code and message are kept on the
        // payment.
        assertEquals("100202", payment.getResponseCode());
        assertTrue(payment.getResponseMsg(), payment.getResponseMsg().startsWith("Declined by Processor: RECORD NOT FOUND"));
    }

    @Test
    public void tipIsAdjusted() throws Exception {
        // The sale starts with no tip.
        Payment payment = payment("P2", 1000, 0);
        assertTrue(client.sale(store, Manager.getTerminal(), payment, null));
        // The last argument is the new tip of 300, so the total goes from 1000 to 1300.
        assertTrue(client.adjust(store, Manager.getTerminal(), payment, null, 1000, 0, 0, 0, 300));
        assertEquals(300, payment.getTip());
        assertEquals(1300, payment.getTotal());
    }

    @Test
    public void batchClosesOnlyWithTheTerminalsTotals() throws Exception {
        // Payments are keyed by remote id; closeBatch is given these as the payments the store
        // knows of.
        TreeMap<String, com.selnoto.Payment> open = new TreeMap<>();
        // The two sales come to 1000 + 100 + 2000 = 3100, which is 31.00.
        for (Payment payment : new Payment[] {payment("P3", 1000, 100), payment("P4", 2000, 0)}) {
            assertTrue(client.sale(store, Manager.getTerminal(), payment, null));
            open.put(payment.getRemoteId(), payment);
        }
        // The batch as the terminal reports it for viewing and reprint.
        assertTrue(String.join("\n", client.logBatch(42, 42)).contains("NET BATCH TOTAL : 31.00"));
        // Leaving the second payment out makes the store's total 1100, which is 11.00.
        com.selnoto.Payment missing = open.remove("P4");
        // The batch is closed only when both totals match, so a mismatch returns an error status
        // naming both totals.
        Status status = client.closeBatch(store, Manager.getTerminal(), open);
        assertTrue(status.isError());
        assertTrue(status.getMessage(), status.getMessage().startsWith("DCDirect net batch total (31.00) does not match Selnoto net batch total (11.00)"));

        // With both payments known again, the totals agree and the close succeeds.
        open.put("P4", missing);
        assertFalse(client.closeBatch(store, Manager.getTerminal(), open).isError());
        // After the close the terminal reports an empty batch.
        assertEquals(Integer.valueOf(0), ((TerminalClient) client).batchSummary().getBatchItemCount());
    }

    @Test
    public void batchIsNotReportedClosedWhenTheTerminalRefusesThePadReset() throws Exception {
        // A terminal that answers every request, its pad reset included, with an error.
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // This server listens on the path the client posts its requests to.
        busy.createContext("/ProcessEMVTransaction", exchange -> {
            // The fixed response has an Error command status for every request.
            byte[] bytes = "<RStream><CmdStatus>Error</CmdStatus><TextResponse>DEVICE BUSY</TextResponse></RStream>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        busy.start();
        try {
            TreeMap<String, com.selnoto.Payment> open = new TreeMap<>();
            open.put("P6", payment("P6", 1000, 0));
            // Even a batch whose totals cannot be checked must come back as an error when the
            // terminal refuses every request.
            assertTrue(client(busy.getAddress().getPort()).closeBatch(store, Manager.getTerminal(), open).isError());
        } finally {
            busy.stop(0);
        }
    }

    @Test(timeout = 20000)
    public void ingenicoSaleWithNoFinalStatusEndsAtTheReadTimeout() throws Exception {
        // An Ingenico terminal that takes the sale and never sends its final status.
        CountDownLatch started = new CountDownLatch(1);
        // The socket server accepts connections and messages but never answers.
        WebSocketServer silent = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {}
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
            public void onMessage(WebSocket conn, String message) {}
            public void onError(WebSocket conn, Exception ex) {}
            public void onStart() { started.countDown(); }
        };
        silent.start();
        // The client connects only after the server is listening.
        started.await();
        try {
            PaymentTerminal paymentTerminal = new PaymentTerminal();
            paymentTerminal.addParam("TYPE", "com.selnoto.terminal.ingenico.nua.TerminalClient");
            paymentTerminal.addParam("IP", "127.0.0.1");
            paymentTerminal.addParam("PORT", Integer.toString(silent.getPort()));
            // The one-second read timeout bounds how long the sale waits for a final status, well
            // within the test's 20 second limit.
            paymentTerminal.addParam("READ_TIMEOUT", "1000");
            Payment payment = payment("P7", 1000, 0);
            payment.setType(com.selnoto.Payment.PAYMENT_CREDIT);
            // Any exception passes; the sale only must not return normally.
            try {
                Manager.getTerminalClient(store, paymentTerminal).sale(store, Manager.getTerminal(), payment, null);
                fail("sale returned without a final status");
            } catch (Exception expected) {
            }
        } finally {
            silent.stop();
        }
    }

    /**
     * With nothing listening on the port, the connection is refused and the exception reaches the
     * caller.
     */
    @Test(expected = ConnectException.class)
    public void saleFailsWhenNoTerminalAnswers() throws Exception {
        // Stopping the peer frees its port; tearDown's second stop of it is then expected to do no
        // harm.
        peer.stop();
        client.sale(store, Manager.getTerminal(), payment("P5", 1000, 0), null);
    }
}
