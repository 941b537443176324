/*
 * Runs a gift-card day against a Factor4Peer host. The parameters point the FACTOR4 payment
 * handler at the peer, and initPaymentHandlers must run after they are stored so the handler uses
 * them, and again after they are restored. Within the open day, a card is activated and paid for
 * in cash, a load without a card number is refused, and a card sale covers a lemonade order.
 * Closing the store is refused while that order is open. Once the order is closed, the drawer
 * cashed out and the store closed, the host refuses a balance request because its batch is closed.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import static com.selnoto.touchscreen.rest.internal.ui.UiRequests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnoto.TestSupport;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.CloseStore;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.Status;

import org.junit.Test;

import peers.Factor4Peer;

/**
 * Gift cards on the FACTOR4 host stand-in, its handler on this station, as the gift menu and the
 * payment screen send them: the business day opens and closes the host's batch. Ann works.
 */
public class GiftTest {

    /**
     * Builds a gift request of the given cents, with subtotal and tendered equal, for a fixed card
     * number and type 4.
     */
    private static NewPaymentInfo card(long amount) {
        NewPaymentInfo card = new NewPaymentInfo();
        card.setType(4);
        card.setNumber("6000111122223333");
        card.setSubTotal(amount);
        card.setTendered(amount);
        return card;
    }

    @Test
    public void giftSaleWhileTheStoreIsOpenRefusedOnceClosed() throws Exception {
        TestSupport.engine();
        Factor4Peer peer = new Factor4Peer(0);
        // A fresh archive path from nanoTime keeps each run separate, and the peer's port goes
        // into the host URL.
        String[] previous = TestSupport.storeParams("PAYMENT_GIFT_HOST", "FACTOR4",
                "PAYMENT_GIFT_CLASSNAME", "com.selnoto.host.factor4.PaymentHandler",
                "PAYMENT_GIFT_TERMINAL_ID", Long.toString(Manager.getTerminal().getId()),
                "PAYMENT_GIFT_ARCHIVE", "archive/gift" + System.nanoTime(),
                "HOST_FACTOR4_URL", "http://127.0.0.1:" + peer.getPort() + "/", "HOST_FACTOR4_TID", "T1",
                "HOST_FACTOR4_SID", "S1", "HOST_FACTOR4_CID", "C1", "HOST_FACTOR4_LID", "L1",
                "HOST_FACTOR4_INTEGRATION_AUTH", "pos", "HOST_FACTOR4_INTEGRATION_PASSWORD", "secret", "NO_USER_CASH_OUTS", "true");
        try {
            Selnoto.getManager().initPaymentHandlers(Manager.getStore());
            login("1111");
            assertTrue(openStore());
            cashIn();
            // Waits until opening the store has completed before sending any gift request.
            awaitStoreOpened();

            // an activation is a gift order, here paid in cash; then a lemonade paid with the card
            Order gift = (Order)post("/ui/payment/activate", card(2500));
            get("/ui/order/" + gift.getRemoteId() + "/checkIn");
            // The activation order is settled in cash for its 2500.
            assertEquals(2500, ((Order)get("/ui/order/" + gift.getRemoteId() + "/payCash")).getPaid());
            Order order = addItem(newOrder(-1, "Gift"), LEMONADE, 1);
            // a load the host declines (no card) while the order is open answers the error
            NewPaymentInfo noCard = card(1000);
            noCard.setNumber(null);
            assertTrue(((Status)post("/ui/payment/addBalance", noCard)).isError());
            // The sale amount is the order's balance due, so the card covers it in full.
            Status sale = (Status)post("/ui/payment/sale", card(order.getBalanceDue()));
            assertTrue(sale.getMessage(), sale.isSuccess());
            get("/ui/order/" + order.getRemoteId() + "/checkIn");

            // the batches close before the day, and not while an order is open: the day stays open
            CloseStore close = new CloseStore();
            // Sets sync checked, tips confirmed and an empty closing message, so the answer below
            // comes from the open order alone.
            close.setCheckedSynchronization(true);
            close.setClosingMessage("");
            close.setConfirmedUnadjustedTips(true);
            awaitOrdersSent();
            get("/ui/system/lock");
            // The lemonade order is still open after check-in, so closing stops at this question;
            // lock and unlock bracket the attempt.
            assertEquals("There are open orders. Continue?", ((Status)post("/ui/store/close", close)).getMessage());
            get("/ui/system/unlock");
            assertTrue(Manager.getStore().isOpen());
            get("/ui/order/" + order.getRemoteId() + "/checkOut");
            get("/ui/order/" + order.getRemoteId() + "/close");
            // Once checked out and closed, the order no longer holds the day open.
            assertTrue(Manager.getOrderManager().getOrder(order.getRemoteId()).isClosed());

            cashOut();
            closeStore();
            // After the store has closed, the host answers a card request with the batch-closed
            // message.
            Status balance = (Status)post("/ui/payment/balance", card(0));
            assertEquals("Batch has been closed, please re-open to process transactions", balance.getMessage());
        } finally {
            // Restores the parameters and reloads the handlers from them before logging out and
            // stopping the peer.
            TestSupport.storeParams(previous);
            Selnoto.getManager().initPaymentHandlers(Manager.getStore());
            logout();
            peer.stop();
        }
    }
}
