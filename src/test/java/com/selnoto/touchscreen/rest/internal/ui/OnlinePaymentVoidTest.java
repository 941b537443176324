/*
 * Checks PaymentRest.cancel on an online payment of type 14 whose reference is the processor's
 * transaction or charge id. ONLINE_ORDERS_PAYMENT_PROCESSOR chooses the processor, and its URL and
 * credentials point at a partners server for each test. cancel returns true on success and writes
 * any processor error into the Status passed in. Authorize.Net refuses a second void of the same
 * transaction, while Stripe still answers true for a second cancel after refunding.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnoto.TestSupport;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.util.Status;

import org.junit.Test;

/**
 * Voiding an online payment (type 14) with the processor the store names in
 * ONLINE_ORDERS_PAYMENT_PROCESSOR: Authorize.Net voids the transaction, Stripe refunds the charge.
 */
public class OnlinePaymentVoidTest {

    /**
     * Builds a payment on a new, empty order with only the type and reference set.
     */
    static Payment online(String reference) {
        Payment payment = new Payment(new CustomerOrder());
        payment.setType(14);
        payment.setReferenceNumber(reference);
        return payment;
    }

    static boolean cancel(String reference, Status status) throws Exception {
        // Passes null and -1 as the last two arguments of cancel.
        return PaymentRest.cancel(Manager.getStore(), Manager.getTerminal(), online(reference), status, null, -1);
    }

    @Test
    public void authorizeNetVoidsATransactionOnce() throws Exception {
        partners.AuthorizeNet authorizeNet = new partners.AuthorizeNet(0, "login-1", "key-1");
        authorizeNet.charge("60001");
        String[] previous = TestSupport.storeParams("ONLINE_ORDERS_PAYMENT_PROCESSOR", "AUTHORIZE.NET", "HOST_AUTH_NET_URL", authorizeNet.getUrl(),
                "HOST_AUTH_NET_API_LOGIN_ID", "login-1", "HOST_AUTH_NET_TRANSACTION_KEY", "key-1");
        try {
            Status voided = new Status();
            assertTrue(voided.getMessage(), cancel("60001", voided));
            assertTrue(authorizeNet.isVoided("60001"));

            Status again = new Status();
            // A second void is refused, and the processor's error code and text are copied into
            // the Status.
            assertFalse(cancel("60001", again));
            assertEquals("E00027: The transaction was unsuccessful.", again.getMessage());
        } finally {
            TestSupport.storeParams(previous);
            authorizeNet.stop();
        }
    }

    @Test
    public void stripeRefundsAChargeAndTakesAnEarlierRefundAsVoided() throws Exception {
        partners.Stripe stripe = new partners.Stripe(0, "sk_test_1");
        stripe.charge("ch_1");
        String[] previous = TestSupport.storeParams("ONLINE_ORDERS_PAYMENT_PROCESSOR", "STRIPE", "HOST_STRIPE_URL", stripe.getUrl(), "HOST_STRIPE_SECRET_KEY", "sk_test_1");
        try {
            Status voided = new Status();
            assertTrue(voided.getMessage(), cancel("ch_1", voided));
            assertTrue(stripe.isRefunded("ch_1"));
            // A second cancel of the already refunded charge still returns true.
            assertTrue(cancel("ch_1", new Status()));

            Status unknown = new Status();
            // An unknown charge fails, carrying Stripe's own message.
            assertFalse(cancel("ch_2", unknown));
            assertEquals("No such charge: 'ch_2'", unknown.getMessage());
        } finally {
            TestSupport.storeParams(previous);
            stripe.stop();
        }
    }
}
