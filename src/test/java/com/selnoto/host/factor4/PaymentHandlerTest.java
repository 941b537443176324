/*
 * Runs one gift card through activation, load, sale, balance, void, a declined sale and batch
 * close against a local peer that stands in for the gift host. setUp builds the handler as a
 * master station, gives it a fresh archive and points the config at the peer's port. Each test
 * signs its requests with the handler's own public key. card() encrypts card data for that key, so
 * init must run before the first card() call. The second test shows a refusal: a signature for an
 * address that no store terminal has gets a refused response, not an exception.
 */
package com.selnoto.host.factor4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codename1.util.Base64;
import com.selnoto.TestSupport;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.Signature;
import com.selnoto.net.Security;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.rest.internal.PaymentRest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import peers.Factor4Peer;

/**
 * Gift cards on the FACTOR4 host, through the gift handler as the master station builds it and
 * with card data signed and encrypted as a station sends it.
 */
public class PaymentHandlerTest {

    private Factor4Peer peer;
    private Store store;
    private PaymentHandler handler;
    private Map<String, String> config;

    @Before
    public void setUp() throws Exception {
        peer = new Factor4Peer(0);
        TestSupport.engine();
        store = Manager.getStore();
        // Built as the master station builds it, without the archive's replication to the others.
        handler = new PaymentHandler(null, store, store, null);
        handler.setMaster(true);
        Hashtable<String, String> params = new Hashtable<>();
        // The nano-time suffix gives each run its own archive, so balances and batches from an
        // earlier run cannot carry over into this one.
        params.put("archive", "archive/gift" + System.nanoTime());
        params.put("debug", "false");
        handler.init(params);
        config = new HashMap<>();
        config.put("HOST_FACTOR4_URL", "http://127.0.0.1:" + peer.getPort() + "/");
        config.put("HOST_FACTOR4_SID", "S1");
        config.put("HOST_FACTOR4_CID", "C1");
        config.put("HOST_FACTOR4_LID", "L1");
        config.put("HOST_FACTOR4_TID", "T1");
        config.put("HOST_FACTOR4_INTEGRATION_AUTH", "pos");
        config.put("HOST_FACTOR4_INTEGRATION_PASSWORD", "secret");
    }

    @After
    public void tearDown() {
        peer.stop();
    }

    /**
     * Every call builds a new encrypted record for the same card number, so all calls in a test
     * address one gift card and only the amount differs.
     */
    private PaymentCardData card(long amount) throws Exception {
        Payment payment = new Payment(new CustomerOrder());
        payment.setType(4);
        payment.setNumber("6000111122223333");
        payment.setSubTotal(amount);
        return PaymentRest.getCardData(handler.getPublicKey(), payment, true);
    }

    @Test
    public void giftCardIsActivatedLoadedSpentAndVoided() throws Exception {
        Signature signature = new Signature(handler.getPublicKey());
        handler.openBatch(signature, config);

        // Balances chain through the test: 2500 activated plus 1000 loaded gives 3500; a 1200 sale
        // leaves 2300; voiding that sale by its reference number brings the card back to 3500.
        PaymentCardDataResponse response = handler.activate(signature, config, card(2500));
        assertEquals(response.getMessage(), "0", response.getCode());
        assertEquals(Long.valueOf(2500), response.getBalance());
        assertEquals(Long.valueOf(3500), handler.addBalance(signature, config, card(1000)).getBalance());

        PaymentCardDataResponse sale = handler.sale(signature, config, card(1200));
        assertEquals("0", sale.getCode());
        assertEquals(Long.valueOf(1200), sale.getApprovedAmount());
        assertEquals(Long.valueOf(2300), handler.getBalance(signature, config, card(0)).getBalance());

        PaymentCardData voided = card(0);
        // The void needs the sale's reference number copied onto a new card record; the amount is
        // 0 because the reference names the sale to undo.
        voided.setRefNumber(sale.getRefNumber());
        assertEquals(Long.valueOf(3500), handler.cancel(signature, config, voided).getBalance());

        // 5000 is more than the 3500 left, so the host declines, and the handler reports it as
        // unprocessed with the host's message rather than throwing.
        PaymentCardDataResponse declined = handler.sale(signature, config, card(5000));
        assertFalse(declined.isProcessed());
        assertEquals("Insufficient funds", declined.getMessage());

        PaymentCardDataResponse closed = handler.closeBatch(signature, config, new ArrayList<>(Arrays.asList("1", "2", "3", "4")));
        assertEquals(closed.getMessage(), "0", closed.getCode());
        assertTrue(closed.isProcessed());
    }

    @Test
    public void stationOutsideTheStoreIsRefused() throws Exception {
        // Signed by this station's key, but for an address that none of the store's terminals has.
        Signature signature = new Signature(handler.getPublicKey());
        // The address and the signature are both replaced, and the signature is genuine for the
        // new address, so the later refusal comes from the store's terminal list and not from a
        // bad signature.
        signature.setHostAddress("127.0.0.99");
        signature.setEncoded(Base64.encode(Security.getInstance().getSignature("127.0.0.99")));
        handler.openBatch(signature, config);
        // openBatch above goes through without an assertion; the refusal is checked on activate,
        // where it comes back as an unprocessed response carrying the authorization message.
        PaymentCardDataResponse response = handler.activate(signature, config, card(2500));
        assertFalse(response.isProcessed());
        assertEquals("Terminal not authorized to process transactions.", response.getMessage());
    }
}
