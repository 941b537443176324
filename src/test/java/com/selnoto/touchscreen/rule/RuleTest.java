/*
 * Checks store rules as seen from the order screen. Each rule or store object is fed through
 * StoreClient.processData as sync data, then an order is built over /ui/order and its prices, tax,
 * selections or error messages are asserted. Synced objects are recorded per test and deleted
 * after it, newest first, once any current order has been cancelled. The class opens the store and
 * a drawer in setup, and the teardown undoes only what setup did.
 */
package com.selnoto.touchscreen.rule;

import com.selnoto.TestSupport;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.Serializable;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Factory;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.selnoto.touchscreen.rest.internal.ui.UiRequests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The store rules as the order screen meets them (RuleManager and the rules, through /ui/order):
 * X for Y, default items, tax exemption by order type and group, non-discountable and
 * non-compable groups, and donations. Each rule reaches the station as the store sync brings it (StoreClient.processData)
 * and is deleted after its test. Ann takes take-out orders in an open store with drawer 701 cashed
 * in; orders are cancelled or paid, store and drawer put back as found.
 */
public class RuleTest {
    private static boolean opened;
    private static boolean cashedIn;
    /**
     * One list per test instance; sync inserts at the front, so deleteSynced removes objects
     * newest first. For example, the donation rule is removed before the charity it names.
     */
    private final List<Serializable> synced = new ArrayList<>();

    @BeforeClass
    public static void openDay() throws Exception {
        TestSupport.engine();
        login("1111");
        opened = openStore();
        cashedIn = cashIn();
    }

    @AfterClass
    public static void closeDay() throws Exception {
        if (cashedIn) {
            cashOut();
        }
        if (opened) {
            closeStore();
        }
        logout();
    }

    /**
     * The order is cancelled before the deletions, so no open order still refers to a rule being
     * removed.
     */
    @After
    public void deleteSynced() throws Exception {
        if (Manager.getOrderManager().getOrder() != null) {
            get("/ui/order/cancel");
        }
        for (Serializable serializable : synced) {
            serializable.getSerializer(Factory.getInstance()).delete();
        }
    }

    /** A store object, as the store sync delivers it. */
    private void sync(Map map) throws Exception {
        DataResponse data = new DataResponse();
        data.setDateUpdated(new Date());
        data.setData(new ArrayList<>(List.of(new HashMap(map))));
        List<Mappable> created = new ArrayList<>();
        StoreClient.processData(Manager.getStore(), data, RestClient.getServerUrl(Manager.getStore()), created);
        // Only the first object created from the sync data is kept for deletion.
        synced.add(0, (Serializable)created.get(0));
    }

    /** A rule of the class and params. */
    private void rule(String className, long id, String... params) throws Exception {
        // params are read as name/value pairs: ("X","2","Y","1") gives X=2, Y=1. An odd count runs
        // past the end of the array and throws.
        Map values = new HashMap();
        for (int i = 0; i < params.length; i += 2) {
            values.put(params[i], params[i + 1]);
        }
        sync(Map.of("@class", className, "id", Long.toString(id), "name", className + id, "params", values));
    }

    /**
     * With X=2, Y=1 for item 1104, two lemonades stay as two selections, but the subtotal is that
     * of one, 325.
     */
    @Test
    public void twoLemonadesForThePriceOfOne() throws Exception {
        rule("com.selnoto.rule.XForY", 9001, "X", "2", "Y", "1", "ITEM_ID_1104", "1104");
        Order order = addItem(newOrder(-1, "XForY"), LEMONADE, 2);
        assertEquals(2, order.getSelections().size());
        assertEquals(325, order.getSubTotal());
    }

    @Test
    public void defaultItemOnEveryTakeOutOrder() throws Exception {
        // The default item applies to order type -1. Checking out a new order of that type must
        // already hold one lemonade.
        rule("com.selnoto.rule.CustomerOrderDefaultItem", 9002, "DEFAULT_ITEM_ID", "1104", "ORDER_TYPE_1", "-1");
        NewOrder takeOut = new NewOrder();
        takeOut.setType(-1);
        Order order = (Order)post("/ui/order/checkOut", takeOut);
        assertEquals(1, order.getSelections().size());
        assertEquals("Lemonade", order.getSelections().get(0).getName());
    }

    @Test
    public void takeOutKitchenItemsExemptFromSalesTax() throws Exception {
        rule("com.selnoto.rule.CustomerOrderTaxExempt", 9003, "ORDER_TYPE_1", "-1", "TAX_NAME_1", "Sales Tax", "RECIPE_GROUP_1", "Kitchen");
        // Exemption covers only the Kitchen recipe group: the cheeseburger gets 0 tax, while the
        // lemonade keeps its 27.
        assertEquals(0, addItem(newOrder(-1, "Food"), CHEESEBURGER, 1).getTax());
        get("/ui/order/cancel");
        assertEquals(27, addItem(newOrder(-1, "Drink"), LEMONADE, 1).getTax());
    }

    @Test
    public void kitchenGroupNeitherDiscountedNorCompedByServer() throws Exception {
        rule("com.selnoto.rule.NonDiscountableRecipeGroups", 9004, "RECIPE_GROUP_1", "Kitchen");
        rule("com.selnoto.rule.NonCompableRecipeGroups", 9005, "RECIPE_GROUP_1", "Kitchen");
        // Comp 9007 takes 10000 (the full amount) and needs no permission. Any refusal therefore
        // comes from the non-compable rule, not from access rights.
        sync(Map.of("@class", "com.selnoto.Comp", "id", "9007", "name", "Staff meal", "percentage", "10000", "permission", Boolean.FALSE));
        // The second user is clocked in before logging in, and the finally block reverses this: it
        // cancels the order, logs out, clocks out and logs the first user back in for the later
        // tests and closeDay.
        ClockIn clockIn = new ClockIn();
        clockIn.setDate(new Date());
        post("/ui/attendance/" + user("2222").getId() + "/clockIn", clockIn);
        login("2222");
        try {
            Order order = addItem(newOrder(-1, "Full price"), CHEESEBURGER, 1);
            String url = "/ui/order/" + order.getRemoteId();
            // Both requests target the cheeseburger in the Kitchen group. Discount and comp are
            // each refused with the message asserted.
            Status discount = (Status)post(url + "/discount/1401", new MappableMap(new HashMap()));
            assertEquals("The maximum discount of 0.00 was exceeded.", discount.getMessage());
            Map selections = new HashMap(Map.of("selections", new ArrayList<>(List.of(order.getSelections().get(0).getRemoteId()))));
            Status comp = (Status)send("PUT", url + "/comp/9007", null, new MappableMap(selections)).getMappable();
            assertEquals("This item cannot be comped.", comp.getMessage());
        } finally {
            get("/ui/order/cancel");
            logout();
            post("/ui/attendance/" + user("2222").getId() + "/clockOut", new ClockOut());
            login("1111");
        }
    }

    @Test
    public void tenPercentDonationWorkedOutOnSend() throws Exception {
        sync(Map.of("@class", "com.selnoto.Charity", "id", "9008", "name", "Food Bank"));
        // PERCENTAGE 1000 with ROUNDING_METHOD 3: 10% of the lemonade's 325 is 32.5, and the
        // amount expected once the order is sent is 33.
        rule("com.selnoto.rule.Donation", 9006, "CHARITY", "Food Bank", "PERCENTAGE", "1000", "ROUNDING_METHOD", "3");
        Order order = addItem(newOrder(-1, "Giving"), LEMONADE, 1);
        assertTrue(((Status)get("/ui/order/" + order.getRemoteId() + "/checkIn")).isSuccess());
        // The amount is read from the Donation rule on the sent order, so it is checked after
        // checkIn.
        CustomerOrder sent = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId());
        assertEquals(33, ((Donation)sent.getRules(Donation.class.getName()).get(0)).getAmount());
        get("/ui/order/" + order.getRemoteId() + "/payCash");
    }

    /**
     * Needs no store: it calls setRecipeGroups on a rule that already holds a remote id. The id
     * must survive, and the group must land in RECIPE_GROUP_1.
     */
    @Test
    public void settingTheRecipeGroupsKeepsTheRulesRemoteIds() {
        com.selnoto.RecipeGroup kitchen = new com.selnoto.RecipeGroup();
        kitchen.setName("Kitchen");
        NonCompableRecipeGroups rule = new NonCompableRecipeGroups();
        rule.addRemoteId("c1");
        rule.setRecipeGroups(new Vector<>(List.of(kitchen)));
        assertTrue(rule.containsRemoteId("c1"));
        assertEquals("Kitchen", rule.getParam("RECIPE_GROUP_1"));
    }
}
