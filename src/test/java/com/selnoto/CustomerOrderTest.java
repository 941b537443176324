/*
 * Builds small orders in memory against a store holding one 8.25% sales tax rounded up, and checks
 * the amounts CustomerOrder derives from them. Each test first calls newOrder or emptyOrder, which
 * replace the shared order field. It then adds selections, discounts, comps, taxes or payments
 * through the helpers, which attach each item to that current order. The last two tests also write
 * the order to a map through a MappingFactoryAdapter, pass it through JSON text and build a new
 * order from it, so the totals must survive that trip.
 */
package com.selnoto;

import com.codename1.io.JSONParser;
import com.codename1.processing.Result;
import com.codename1.util.regex.StringReader;
import com.selnoto.rule.XForY;
import com.selnoto.util.RoundingUtils;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Order totals as the order screen and the receipts compute them: subtotal, comps, order discounts
 * spread over the selections before tax, per-tax rounding, exemptions, an X-for-Y rule, loyalty
 * points, refunds and payments, and the order file read back through the mapping factory.
 */
public class CustomerOrderTest {

    @BeforeClass
    public static void display() throws Exception {
        // Brings up Codename One's Display once per JVM; TestSupport.display returns at once when
        // another test class already did it.
        TestSupport.display();
    }

    /**
     * Replaced by every newOrder or emptyOrder call; the select, discount and pay helpers add to
     * whichever order is current, so a test must build its order before using them.
     */
    private CustomerOrder order;
    private MainSelection burger;
    private MainSelection salad;

    /** 2 x 10.00 and 1 x 5.99. */
    private void newOrder() throws Exception {
        emptyOrder();
        // Prices are in cents: 1000 is 10.00, so the burger line comes to 2000 and the subtotal to
        // 2599.
        burger = select("s1", "Burger", 1000, 2);
        salad = select("s2", "Salad", 599, 1);
    }

    /** A store with one 8.25% tax rounded up, and a new order, which copies the store's taxes. */
    private void emptyOrder() throws Exception {
        Store store = new Store();
        Tax tax = new Tax();
        tax.setName("Sales");
        // Percentages are in hundredths of a percent: 825 is 8.25%, and 5000 on a comp is 50%.
        tax.setPercentage(825);
        tax.setRoundingMethod(RoundingUtils.ROUNDING_METHOD_CEIL);
        // The write must reach the store before the CustomerOrder constructor copies the store's
        // taxes, so these two steps have to come first.
        tax.getSerializer().addWriteListener(store);
        tax.getSerializer().write();
        order = new CustomerOrder(store);
    }

    private MainSelection select(String remoteId, String name, long price, int quantity) {
        MainSelection selection = new MainSelection(order);
        selection.setRemoteId(remoteId);
        selection.setName(name);
        selection.setPrice(price);
        selection.setQuantity(quantity);
        order.add(selection);
        return selection;
    }

    private void discount(long amount) {
        CustomerOrderDiscount discount = new CustomerOrderDiscount(order);
        // The remote id is built from the amount, so two discounts of the same amount on one order
        // get the same id.
        discount.setRemoteId("d" + amount);
        discount.setName("Manager");
        discount.setAmount(amount);
        order.add(discount);
    }

    private Payment pay(String remoteId, int type, long subTotal) {
        Payment payment = new Payment();
        payment.setRemoteId(remoteId);
        // The type decides whether the payment counts toward the balance due, as
        // balanceDueCountsPaymentsButNotAuthOnlyOnes shows.
        payment.setType(type);
        payment.setSubTotal(subTotal);
        order.add(payment);
        return payment;
    }

    @Test
    public void taxIsTakenPerUnitAndRoundedByTheTaxRule() throws Exception {
        newOrder();
        // burger: 2000 * 8.25% / 2 = 82.5 -> 83 per unit, x2; salad: 49.42 -> 50
        assertEquals(2599, order.getSubTotal());
        assertEquals(216, order.getTax());
        assertEquals(2815, order.getTotal());
    }

    @Test
    public void orderDiscountIsSpreadOverSelectionsBeforeTax() throws Exception {
        newOrder();
        discount(500);
        // the burger absorbs the 500: (2000 - 500) * 8.25% / 2 = 61.875 -> 62 per unit
        assertEquals(-500, order.getDiscountTotal());
        assertEquals(124 + 50, order.getTax());
        // The 2099 left after the discount plus 174 tax gives 2273.
        assertEquals(2599 - 500 + 174, order.getTotal());
    }

    @Test
    public void compComesOffTheChargeAndItsTax() throws Exception {
        newOrder();
        Comp half = new Comp();
        half.setName("Half");
        half.setPercentage(5000);
        salad.setComplimentary(half, null);
        // 599 * 50% = 299.5 -> 299 off; (599 - 299) * 8.25% = 24.75 -> 25
        assertEquals(-299, order.getCompTotal());
        // The burger's 166 is untouched, so the tax is 191 and the total 2491.
        assertEquals(166 + 25, order.getTax());
        assertEquals(2599 - 299 + 191, order.getTotal());
    }

    @Test
    public void taxRoundedOnTheTotalTakesEachSelectionsOwnDiscount() throws Exception {
        newOrder();
        discount(500);
        TaxAdjustmentSelection adjustment = new TaxAdjustmentSelection(order);
        adjustment.setRemoteId("s3");
        // With ROUND_ON_TOTAL the unrounded per-selection taxes are summed and rounded once, so
        // 173.1675 gives 173, where rounding each selection up gave 174.
        adjustment.setRefId(TaxAdjustmentSelection.ROUND_ON_TOTAL);
        order.add(adjustment);
        // 2 x 61.875 on the discounted burger and 49.4175 on the salad: 173.1675 -> 173
        assertEquals(-500, order.getDiscountTotal());
        assertEquals(173, order.getTax());
    }

    @Test
    public void exemptSelectionPaysNoTaxAndDropsOutOfTheRate() throws Exception {
        newOrder();
        CustomerOrderTax sales = order.getTax("Sales");
        // Adding the order's tax to a selection exempts that selection from it: with the salad
        // out, only the burger's 166 is left.
        salad.add(sales);
        assertEquals(166, order.getTax());
        // The rate stays 825 while any selection still pays the tax, and falls to 0 once none
        // does.
        assertEquals(825, order.getTaxRate());
        burger.add(sales);
        assertEquals(0, order.getTax());
        assertEquals(0, order.getTaxRate());
    }

    @Test
    public void threeForTwoMakesTheCheapestFreeAndUntaxed() throws Exception {
        emptyOrder();
        XForY rule = new XForY();
        rule.setName("3 for 2");
        rule.setX(3);
        rule.setY(2);
        for (MainSelection selection : new MainSelection[] {
                select("s1", "Steak", 1000, 1), select("s2", "Fish", 800, 1), select("s3", "Soup", 600, 1)}) {
            // Each selection is put under the rule; of 10.00, 8.00 and 6.00 the cheapest is free,
            // which leaves a subtotal of 1800.
            order.add(rule, selection);
        }
        assertEquals(1800, order.getSubTotal());
        // 82.5 -> 83 and 66; nothing on the free soup
        assertEquals(149, order.getTax());
    }

    @Test
    public void timedItemIsChargedPerStartedIntervalAlsoAtTheCashPrice() throws Exception {
        emptyOrder();
        TimeBasedSelection pool = new TimeBasedSelection(order);
        pool.setRemoteId("s1");
        pool.setName("Pool table");
        pool.setPrice(500);
        pool.setQuantity(1);
        pool.setInterval(60);
        // Created 150000 ms ago, which is 2.5 minutes; with 60-second intervals that is three
        // started intervals at 500 each, so 1500.
        pool.setLocalCreated(System.currentTimeMillis() - 150000);
        order.add(pool);
        // 2.5 minutes at 5.00 a started minute: 15.00, whether the order is paid by card or cash
        pool.finalize(false);
        assertEquals(1500, order.getSubTotal());
        pool.switchPricing(false);
        assertEquals(1500, order.getSubTotal());
    }

    @Test
    public void loyaltyPointsFollowTheChargeAndTheVisitButNotADiscountedOrder() throws Exception {
        newOrder();
        Loyalty loyalty = new Loyalty();
        // A multiplier of 100 gives one point per 100 cents, and the floor drops the salad's 99
        // cents.
        loyalty.setPriceMultiplier(100);
        loyalty.setPriceRoundingMethod(Loyalty.LOYALTY_PRICE_ROUNDING_METHOD_FLOOR);
        loyalty.setPointsPerVisit(5);
        // The visit bonus of 5 needs the purchase to reach 1000; this order's 2599 does.
        loyalty.setVisitMinimumPurchase(1000);
        // a point a dollar: burger 2 x 10, salad 5 (5.99 floored), and 5 for the visit
        assertEquals(20 + 5 + 5, loyalty.getPoints(order));
        // Any order discount, even one of 100, brings the points to 0.
        discount(100);
        assertEquals(0, loyalty.getPoints(order));
    }

    @Test
    public void refundNegatesTheTotalAndTheBalanceDueIsWhatIsOwed() throws Exception {
        newOrder();
        order.setType(CustomerOrder.TYPE_REFUND);
        // A refund turns the 2815 total negative.
        assertEquals(-2815, order.getTotal());
        pay("p1", Payment.PAYMENT_CASH, 815);
        // After the 815 cash payment, 2000 is still owed back, and it is reported as a positive
        // balance.
        assertEquals(2000, order.getBalanceDue());
    }

    @Test
    public void balanceDueCountsPaymentsButNotAuthOnlyOnes() throws Exception {
        newOrder();
        // Auth-only leaves the balance untouched even at the full 2815; the 2000 in cash brings it
        // to 815, and the 815 credit payment brings it to 0.
        pay("p1", Payment.PAYMENT_CREDIT_AUTH_ONLY, 2815);
        pay("p2", Payment.PAYMENT_CASH, 2000);
        assertEquals(815, order.getBalanceDue());
        pay("p3", Payment.PAYMENT_CREDIT, 815);
        assertEquals(0, order.getBalanceDue());
    }

    @Test
    public void orderFileReadsBackWithTheSameTotals() throws Exception {
        newOrder();
        discount(500);
        salad.add(order.getTax("Sales"));
        order.setServer(new User());
        order.setTerminal(new Terminal());
        // The 1000 cash payment is written with the order, so the order that is read back owes its
        // total less 1000.
        pay("p1", Payment.PAYMENT_CASH, 1000);
        // the exempt salad sorts first and absorbs the discount, so the burger keeps its full tax
        assertEquals(2599 - 500 + 166, order.getTotal());

        com.selnoto.touchscreen.Store store = new com.selnoto.touchscreen.Store(1);
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        // The order is written to a map, turned into JSON text by Result and parsed back, so only
        // what survives plain JSON reaches the order that is read back.
        String json = Result.fromContent(order.write(factory, true)).toString();
        Map map = new JSONParser().parseJSON(new StringReader(json));
        // create builds the new order from the parsed map by its @class entry.
        CustomerOrder read = factory.create(CustomerOrder.class, map);

        assertEquals(order.getTotal(), read.getTotal());
        // 166 shows that the salad's exemption and the discount's spread came back as written.
        assertEquals(166, read.getTax());
        assertEquals(order.getTotal() - 1000, read.getBalanceDue());
    }

    @Test
    public void ingredientChangeKeepsItsTaxInTheOrderFile() throws Exception {
        newOrder();
        com.selnoto.touchscreen.Store store = new com.selnoto.touchscreen.Store(1);
        Ingredient bacon = new Ingredient();
        bacon.getSerializer().addWriteListener(store);
        // The ingredient is written through its serializer to the store the factory is given,
        // before the order refers to it.
        bacon.getSerializer().write();
        // an additional ingredient's tax sits on its change
        burger.add(new Selection.Change(bacon, Selection.CHANGE_EXTRA, 1, null, 150, null, null, null));
        // Records 13 cents of Sales tax against the bacon change on the burger; the order that is
        // read back must give the same amount for the same ingredient and tax.
        burger.addTaxAmount(bacon, order.getTax("Sales"), 13);
        order.setServer(new User());
        order.setTerminal(new Terminal());

        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        String json = Result.fromContent(order.write(factory, true)).toString();
        CustomerOrder read = factory.create(CustomerOrder.class, new JSONParser().parseJSON(new StringReader(json)));

        assertEquals(Long.valueOf(13), read.getSelection("s1").getTaxAmount(bacon, read.getTax("Sales")));
    }
}
