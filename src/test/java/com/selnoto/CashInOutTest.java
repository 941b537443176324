/*
 * Checks how a user's cash out is totalled from that user's payments: cash owed, non-cash sales,
 * card tips net of the card fee, refunds, and a time-based tip pool. Each test builds payments
 * with pay(), which registers them in the shared payments table, and then gathers them into a cash
 * in/out with shift(). The totals are computed against that table. A fresh store, two users and an
 * empty table are made before every test, so nothing carries over between tests. The last tests
 * cover petty cash and deposits read back through the mapping factory.
 */
package com.selnoto;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Cash out of a user as the cash management screens and the cash out report total it: cash owed
 * from cash sales less change handed back, card tips paid out net of the card fee, refunds, and a
 * time-based tip pool shared by the hours worked.
 */
public class CashInOutTest {
    /**
     * One hour in milliseconds, used to place shift start and end dates for the tip pool.
     */
    private static final long HOUR = 60L * 60L * 1000L;

    @BeforeClass
    public static void display() throws Exception {
        TestSupport.display();
    }

    private Store store;
    private User ann;
    private User bob;
    private Hashtable<String, Payment> payments;

    /** The store as the server sends it: 2.50% card fee; payments go to the user who took them. */
    @Before
    public void store() throws Exception {
        // A raw map is used so that the store goes through the same read path as server data, with
        // every value given as text.
        Map map = new HashMap();
        map.put("@class", "com.selnoto.Store");
        map.put("id", "1");
        // The fee is given in hundredths of a percent, so 250 reads as 2.50%.
        map.put("creditCardDiscountRate", "250");
        store = new Store();
        // The factory is built with no store or other context; a plain store read does not need
        // one here.
        store.read(new MappingFactoryAdapter(null, null, null), map);
        ann = new User();
        ann.setName("Ann");
        bob = new User();
        bob.setName("Bob");
        payments = new Hashtable<String, Payment>();
    }

    /**
     * Builds a payment of the given type and amounts, created by the given user, on an order whose
     * server is that user. The order's id is the payment's id prefixed with "o".
     */
    private Payment pay(User by, String remoteId, int type, long subTotal, long tip, long change) {
        CustomerOrder order = new CustomerOrder();
        order.setRemoteId("o" + remoteId);
        order.setServer(by);
        Payment payment = new Payment();
        payment.setRemoteId(remoteId);
        payment.setType(type);
        payment.setSubTotal(subTotal);
        payment.setTip(tip);
        payment.setChange(change);
        payment.setCreatedBy(by);
        order.add(payment);
        // calculateTotals looks payments up in this table, so each payment made here is registered
        // under its remote id.
        payments.put(remoteId, payment);
        return payment;
    }

    /**
     * Opens a cash in/out for the user with the given dates and attaches the given payments to it.
     * A null out date leaves the shift still open.
     */
    private CashInOut shift(User user, Date in, Date out, Payment... taken) {
        CashInOut cashInOut = new CashInOut(store, user, 1);
        cashInOut.setCashInDate(in);
        cashInOut.setCashOutDate(out);
        for (Payment payment : taken) {
            cashInOut.add(payment);
        }
        return cashInOut;
    }

    @Test
    public void cashOwedIsCashSalesAndTipsLessChangeGivenOnOtherTenders() {
        CashInOut cashOut = shift(ann, new Date(), null,
                pay(ann, "p1", Payment.PAYMENT_CASH, 2000, 100, 0),
                pay(ann, "p2", Payment.PAYMENT_CHECK, 5000, 0, 1000),
                pay(ann, "p3", Payment.PAYMENT_CREDIT, 3000, 500, 0));
        // Cash sale 2000, check 5000 with 1000 change handed back in cash, and card 3000 with a
        // 500 tip.
        CashInOut.CashInOutTotals totals = cashOut.calculateTotals(payments).cashInOutTotals;
        // The change given on the check comes out of the drawer, so 2000 - 1000 = 1000.
        assertEquals(2000 - 1000, totals.getCashSubTotal());
        // The cash tip of 100 is added to what is owed, but the card tip is not.
        assertEquals(2000 + 100 - 1000, totals.getCalculatedCashOutAmount());
        assertEquals(5000, totals.getCheckSubTotal());
        // Check 5000 plus card 3000.
        assertEquals(8000, totals.getNonCashSubTotal());
        assertEquals(500, totals.getCreditTip());
    }

    @Test
    public void cardTipsArePaidOutOfTheDrawerNetOfTheCardFee() {
        CashInOut cashOut = shift(ann, new Date(), null,
                pay(ann, "p1", Payment.PAYMENT_CASH, 2000, 0, 0),
                pay(ann, "p2", Payment.PAYMENT_CREDIT, 3000, 500, 0));
        // The totals are stored on the cash out because getCashDue reads them from there.
        cashOut.setCashInOutTotals(cashOut.calculateTotals(payments).cashInOutTotals);
        // 2.50% of 500 = 12.5 -> 13 kept by the store
        assertEquals(13, cashOut.getCashInOutTotals().getCreditDiscountAmount());
        assertEquals(2000, cashOut.getCashDue(false, false));
        // With the first flag set, the card tip less the fee kept by the store is paid from the
        // drawer: 2000 - (500 - 13) = 1513.
        assertEquals(2000 - (500 - 13), cashOut.getCashDue(true, false));
    }

    @Test
    public void refundPaymentsComeOffTheCashTotals() {
        Payment refund = pay(ann, "p1", Payment.PAYMENT_CASH, 700, 0, 0);
        // The order's refund type is what turns its cash payment into money going out.
        refund.getOrder().setType(CustomerOrder.TYPE_REFUND);
        CashInOut cashOut = shift(ann, new Date(), null, pay(ann, "p2", Payment.PAYMENT_CASH, 2000, 0, 0), refund);
        assertEquals(1300, cashOut.calculateTotals(payments).cashInOutTotals.getCashSubTotal());
    }

    @Test
    public void paymentsOfAnotherUserStayOutOfTheCashOut() {
        CashInOut cashOut = shift(ann, new Date(), null,
                pay(ann, "p1", Payment.PAYMENT_CASH, 2000, 0, 0),
                pay(bob, "p2", Payment.PAYMENT_CASH, 900, 0, 0));
        // The other user's 900 is attached to this cash out but is not counted, because it was
        // taken by someone else.
        assertEquals(2000, cashOut.calculateTotals(payments).cashInOutTotals.getCashSubTotal());
    }

    @Test
    public void timeBasedTipPoolSharesTipsByHoursWorkedTheLastTakingTheRemainder() {
        Date start = new Date(1700000000000L);
        CashInOut annShift = shift(ann, start, new Date(start.getTime() + 2 * HOUR),
                pay(ann, "p1", Payment.PAYMENT_CREDIT, 4000, 301, 0));
        // The second user is on for one hour and has no payments, so any tip that user gets comes
        // from the pool.
        CashInOut bobShift = shift(bob, new Date(start.getTime() + HOUR), new Date(start.getTime() + 2 * HOUR));
        Vector<CashInOut> pool = new Vector<CashInOut>();
        // Both shifts share one pool id and are time based with equal weight, so hours worked
        // alone decide each share.
        for (CashInOut cashInOut : new CashInOut[] {annShift, bobShift}) {
            cashInOut.setTipPoolRemoteId("pool");
            cashInOut.setTipPoolTimeBased(true);
            cashInOut.setTipPoolWeight(1);
            pool.add(cashInOut);
        }
        // Neither share depends on this time, because both shifts already have an end date before
        // it.
        Date now = new Date(start.getTime() + 3 * HOUR);
        // 301 over 2h + 1h: Ann 200 (200.67 truncated), Bob the remaining 101
        assertEquals(200, annShift.calculateTipPoolTotals(payments, null, pool, now).cashInOutTotals.getCreditTip());
        // The second user's share is whatever is left after the first share is truncated, so the
        // pool's 301 is paid out in full.
        assertEquals(101, bobShift.calculateTipPoolTotals(payments, null, pool, now).cashInOutTotals.getCreditTip());
    }

    @Test
    public void pettyCashEntryCashedOutIsKnownAlsoInItsOtherCopy() {
        Terminal terminal = new Terminal();
        Date date = new Date(1700000000000L);
        // Two separately built entries with identical fields stand in for the same petty cash
        // record seen twice.
        CashInOutPettyCash entry = new CashInOutPettyCash(ann, terminal, 500, "Stamps", date, 1, "Supplies", false, "USD");
        CashInOutPettyCash copy = new CashInOutPettyCash(ann, terminal, 500, "Stamps", date, 1, "Supplies", false, "USD");
        // Only the first entry is recorded as cashed out.
        store.addCashedOutPettyCash(entry, new CashInOut(store, ann, 1));
        // The store recognises the second entry by its content, not by identity.
        assertTrue(store.isCashedOutPettyCash(copy));
    }

    @Test
    public void depositAccountKeptOnReload() throws Exception {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, null, null);
        Deposit deposit = new Deposit(null, null);
        deposit.setAmount(5000);
        deposit.setAccount("House 12");
        // Writes the deposit to a map and builds it back from that map; the account must survive
        // the round trip.
        assertEquals("House 12", factory.create(Deposit.class, deposit.write(factory, false)).getAccount());
    }

    @Test
    public void foreignCashDepositKeptOnReload() throws Exception {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, null, null);
        CashInOutDeposit deposit = new CashInOutDeposit(store, 1);
        // Records a deposit in CAD made of four amounts, one of them negative.
        deposit.setForeignCurrencyDeposit("CAD", 5000, 1000, 200, -50);
        CashInOutDeposit read = factory.create(CashInOutDeposit.class, deposit.write(factory, false));
        // The whole collection of foreign currency deposits must compare equal after being written
        // and read back.
        assertEquals(deposit.getForeignCurrencyDeposits(), read.getForeignCurrencyDeposits());
    }
}
