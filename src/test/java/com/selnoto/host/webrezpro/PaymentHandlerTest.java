package com.selnoto.host.webrezpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnoto.TestSupport;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.Signature;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.rest.internal.PaymentRest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

import peers.WebRezProPeer;

/**
 * Room charge on the WebRezPro PMS through the room-charge handler as the master station builds
 * it. The handler works only for a station the store server has associated and handed the key
 * store passwords.
 */
public class PaymentHandlerTest {

    @Test
    public void roomIsFoundChargedAndVoidedOnceTheStationIsAssociated() throws Exception {
        TestSupport.engine();
        Store store = Manager.getStore();
        WebRezProPeer pms = new WebRezProPeer(0, "P1", "pos", "secret");
        pms.checkIn("101", "F101", "Guest One");
        try {
            // Built as the master station builds it, without the archive's replication to the others.
            PaymentHandler handler = new PaymentHandler(null, store, store, null);
            handler.setMaster(true);
            Hashtable<String, String> params = new Hashtable<>();
            params.put("archive", "archive/roomCharge");
            handler.init(params);
            Map<String, String> config = new HashMap<>();
            config.put("HOST_WEBREZPRO_URL", "http://127.0.0.1:" + pms.getPort() + "/pos");
            config.put("HOST_WEBREZPRO_PROPERTY_ID", "P1");
            config.put("HOST_WEBREZPRO_USERNAME", "pos");
            config.put("HOST_WEBREZPRO_PASSWORD", "secret");
            Signature signature = new Signature(handler.getPublicKey());

            PaymentCardDataResponse folios = handler.folioInfo(signature, config, room(handler, "101"));
            assertEquals(folios.getMessage(), "0", folios.getCode());
            // folioInfo maps each folio id to its room and guest name, so the single checked-in
            // guest gives a single entry.
            assertEquals(Collections.singletonMap("F101", "101: Guest One"), folios.getResult());

            PaymentCardData charge = room(handler, "101");
            charge.setRefNumber("F101");
            charge.setSubTotal(2500);
            charge.setTax(200);
            charge.setTip(300);
            // The folio then holds 3000: the subtotal of 2500 plus the tip of 300, without the tax
            // of 200.
            PaymentCardDataResponse posted = handler.sale(signature, config, charge);
            assertEquals(posted.getMessage(), "0", posted.getCode());
            assertEquals("WRP1", posted.getApproval());
            assertEquals(3000, pms.getBalance("F101"));

            // Cancel reuses the same charge record with its folio reference and brings the balance
            // back to 0.
            assertTrue(handler.cancel(signature, config, charge).isProcessed());
            assertEquals(0, pms.getBalance("F101"));

            // An unknown folio comes back as a response message, not as an exception, so the same
            // handler call can be asserted on.
            charge.setRefNumber("F999");
            assertEquals("Unable to process payment (Folio not found)", handler.sale(signature, config, charge).getMessage());
        } finally {
            pms.stop();
        }
    }

    /** The room number as the station sends it: encrypted for the handler's key. */
    private static PaymentCardData room(PaymentHandler handler, String room) throws Exception {
        Payment payment = new Payment(new CustomerOrder());
        payment.setType(12);
        payment.setNumber(room);
        return PaymentRest.getCardData(handler.getPublicKey(), payment, true);
    }
}
