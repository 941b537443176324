/*
 * Drives the order screen's REST endpoints under /ui/order end to end against a running engine.
 * Orders are opened, filled, sent, merged, moved and paid in cash, with a local ESC/POS peer
 * standing in for the kitchen printer. The class setup starts the engine and the peer, logs in,
 * and opens the store and a drawer. The class teardown undoes only the steps that setup really
 * performed. After each test, any order still checked out is cancelled, so every test starts with
 * no open order. Tests that change store params, permissions or preparation groups put them back
 * in finally blocks.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.TestSupport;
import com.selnoto.OrderActivityLog;
import com.selnoto.PreparationGroup;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.Serializable;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.security.Permission;
import com.selnoto.security.Role;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Factory;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.ChangedIngredient;
import com.selnoto.touchscreen.ui.Deposit;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Status;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import peers.EscPosPeer;

import static com.selnoto.touchscreen.rest.internal.ui.UiRequests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * An order from the order screen to the cash payment on the home screen (/ui/order): new take-out
 * order, items, quantity, a discount, send to the kitchen printer (127.0.0.1:9101, a peer here),
 * pay cash, merging two sent orders, and a delivery charge, a donation and a house-account deposit
 * kept on the order once it is sent. Ann works; the store is open and drawer 701
 * cashed in for the class, then put back as found.
 */
public class OrderTest {
    /**
     * Captures the kitchen tickets sent to port 9101; it is stopped in closeDay even if closing
     * the day fails.
     */
    private static EscPosPeer kitchen;
    /**
     * True only if openStore reported opening the store, so closeDay never closes a store that was
     * already open.
     */
    private static boolean opened;
    /**
     * True only if cashIn succeeded; it gates cashOut the same way.
     */
    private static boolean cashedIn;

    /**
     * The peer must listen before any order is sent, or the kitchen print of the first checkIn
     * would have no receiver.
     */
    @BeforeClass
    public static void openDay() throws Exception {
        TestSupport.engine();
        kitchen = new EscPosPeer(9101);
        login("1111");
        opened = openStore();
        cashedIn = cashIn();
    }

    /**
     * The finally block frees port 9101 even when cashOut, closeStore or logout throws.
     */
    @AfterClass
    public static void closeDay() throws Exception {
        try {
            if (cashedIn) {
                cashOut();
            }
            if (opened) {
                closeStore();
            }
            logout();
        } finally {
            kitchen.stop();
        }
    }

    /**
     * An order left checked out by a failed assertion would otherwise become the current order of
     * the next test.
     */
    @After
    public void cancelLeftOver() throws Exception {
        if (Manager.getOrderManager().getOrder() != null) {
            get("/ui/order/cancel");
        }
    }

    /**
     * Selection remote ids come from the order the server returns, so the quantity change
     * addresses the first selection by that id.
     */
    @Test
    public void orderSentToKitchenThenPaidInCash() throws Exception {
        Order order = addItem(newOrder(-1, "Smith"), CHEESEBURGER, 1);
        String selection = order.getSelections().get(0).getRemoteId();
        order = ((SelectionMenu)get("/ui/order/" + order.getRemoteId() + "/selection/" + selection + "/quantity/2")).getOrder();
        // Two cheeseburgers at 1195 each give 2390, and the total adds 99 tax per item.
        assertEquals(2390, order.getSubTotal());
        assertEquals(2390 + 2 * 99, order.getTotal());

        // nextJob(0) returns null once the queue is empty, so this drains queued tickets without
        // waiting.
        while (kitchen.nextJob(0) != null) {
            // tickets of the other tests
        }
        // A successful checkIn sends the order and releases it, which leaves no current order.
        assertTrue(((Status)get("/ui/order/" + order.getRemoteId() + "/checkIn")).isSuccess());
        assertNull(Manager.getOrderManager().getOrder());
        // The ticket bytes are decoded as ISO-8859-1, mapping each byte to one char, so the
        // printer control codes cannot break the text search. The call waits up to 10 seconds for
        // the ticket.
        String ticket = new String(kitchen.nextJob(10000), StandardCharsets.ISO_8859_1);
        assertTrue(ticket, ticket.contains("Smith") && ticket.contains("2-Cheeseburger"));

        // Cash payment of the whole total leaves no balance and closes the order.
        Order paid = (Order)get("/ui/order/" + order.getRemoteId() + "/payCash");
        assertEquals(0, paid.getBalanceDue());
        assertEquals(order.getTotal(), paid.getPaid());
        assertTrue(Manager.getOrderManager().getOrder(order.getRemoteId()).isClosed());
    }

    /**
     * Takes the first discount button the server offers and posts to its URL with an empty map.
     */
    @Test
    public void discountOffTheOrder() throws Exception {
        Order order = addItem(newOrder(-1, "Lopez"), CHEESEBURGER, 1);
        List buttons = send("GET", "/ui/order/" + order.getRemoteId() + "/discount", null).getMappables();
        Button discount = (Button)buttons.get(0);
        assertEquals("Two off (-2.00)", discount.getLabel());

        order = (Order)send("POST", discount.getRequestEventMessage().getUrl(), null, new MappableMap(new HashMap())).getMappable();
        // With 200 off, 1195 becomes 995, and the expected tax of 83 is worked on the discounted
        // amount.
        assertEquals(-200, order.getDiscount());
        assertEquals(995 + 83, order.getTotal());
        get("/ui/order/" + order.getRemoteId() + "/checkIn");
        assertEquals(995 + 83, ((Order)get("/ui/order/" + order.getRemoteId() + "/payCash")).getPaid());
    }

    /**
     * Both orders are sent first, and only the first is checked out again, so the merge runs on
     * the current order.
     */
    @Test
    public void sentOrdersMergedIntoOne() throws Exception {
        Order first = addItem(newOrder(-1, "Kim"), CHEESEBURGER, 1);
        get("/ui/order/" + first.getRemoteId() + "/checkIn");
        Order second = addItem(newOrder(-1, "Lee"), LEMONADE, 1);
        get("/ui/order/" + second.getRemoteId() + "/checkIn");

        get("/ui/order/" + first.getRemoteId() + "/checkOut");
        Order merged = (Order)get("/ui/order/" + first.getRemoteId() + "/merge/" + second.getRemoteId());
        // The merged order holds both selections: 1195 for the cheeseburger plus 325 for the
        // lemonade.
        assertEquals(2, merged.getSelections().size());
        assertEquals(1195 + 325, merged.getSubTotal());
        assertTrue(Manager.getOrderManager().getOrder(second.getRemoteId()).isClosed());
        // the move-in is logged on the merged order
        CustomerOrder held = (CustomerOrder)Manager.getOrderManager().getOrder(first.getRemoteId());
        // Collects the order ids of the activity log entries with action code 9. Exactly one is
        // expected, and it must carry the merged order's own id.
        List<Long> moveIns = new ArrayList<>();
        for (OrderActivityLog log : Collections.list(held.getActivityLogs())) {
            if (log.getAction() == 9) {
                moveIns.add(log.getOrderId());
            }
        }
        assertEquals(List.of(held.getId()), moveIns);
        get("/ui/order/" + first.getRemoteId() + "/checkIn");
        assertEquals(0, ((Order)get("/ui/order/" + first.getRemoteId() + "/payCash")).getBalanceDue());
    }

    /**
     * storeParams returns the previous values, and the finally block restores them so other tests
     * see the usual pricing.
     */
    @Test
    public void dualPricedGratuityIsSuggestedOnEachPrice() throws Exception {
        String[] previous = TestSupport.storeParams("MODULE_DUAL_PRICE", "true");
        try {
            addItem(newOrder(-1, "Dual"), CHEESEBURGER, 1);
            CustomerOrder held = (CustomerOrder)Manager.getOrderManager().getOrder();
            // The selection is given a credit price of 1295 next to its cash price of 1195. The
            // gratuity percentage 2000 is then expected to suggest 20% of each price: 239 cash and
            // 259 credit.
            held.getActiveSelections().iterator().next().setPriceCredit(1295L);
            held.setGratuityPercentage(2000);
            // The UI order is built directly from the held order, so the gratuity is worked out
            // locally, not through a request.
            Order order = new Order(Manager.getStore(), held, null);
            assertEquals(Long.valueOf(239), order.getGratuityCash());
            assertEquals(Long.valueOf(259), order.getGratuityCredit());
        } finally {
            TestSupport.storeParams(previous);
        }
    }

    /**
     * The order is sent first, so the rename must check it out again before the permission check
     * refuses.
     */
    @Test
    public void refusedRenameOfASentOrderLeavesNothingCheckedOut() throws Exception {
        Order order = addItem(newOrder(-1, "Park"), CHEESEBURGER, 1);
        get("/ui/order/" + order.getRemoteId() + "/checkIn");
        Role manager = Manager.getStore().getRole(201);
        Permission rename = Manager.getStore().getPermission(199);
        // The permission is granted back in finally; otherwise later tests and classes would run
        // without it.
        manager.revoke(rename);
        try {
            UpdateOrder update = new UpdateOrder();
            update.setName("Park Ji");
            Status denied = (Status)send("PUT", "/ui/order/" + order.getRemoteId(), null, update).getMappable();
            assertTrue(denied.getStatus() instanceof PermissionDenied);
            // After the denial, no order may be left checked out.
            assertNull(Manager.getOrderManager().getOrder());
        } finally {
            manager.grant(rename);
        }
        assertEquals(0, ((Order)get("/ui/order/" + order.getRemoteId() + "/payCash")).getBalanceDue());
    }

    /**
     * The move targets the order itself and carries one selection id; the denial status must come
     * back as the response.
     */
    @Test
    public void refusedItemMoveAnswersWithTheDenial() throws Exception {
        Order order = addItem(newOrder(-1, "Ngo"), CHEESEBURGER, 1);
        Role manager = Manager.getStore().getRole(201);
        Permission move = Manager.getStore().getPermission(153);
        manager.revoke(move);
        try {
            List<String> ids = List.of(order.getSelections().get(0).getRemoteId());
            Status denied = (Status)send("PUT", "/ui/order/" + order.getRemoteId() + "/move/" + order.getRemoteId(), null, new MappableMap(new HashMap(Map.of("selections", new ArrayList<>(ids))))).getMappable();
            assertTrue(denied.getStatus() instanceof PermissionDenied);
        } finally {
            manager.grant(move);
        }
    }

    /**
     * The sent order is moved while a new open order is current; the error response must leave
     * that open order checked out.
     */
    @Test
    public void movingAnOrderKeepsTheCheckedOutOne() throws Exception {
        Order sent = addItem(newOrder(-1, "Ito"), CHEESEBURGER, 1);
        get("/ui/order/" + sent.getRemoteId() + "/checkIn");
        Order open = newOrder(-1, "Ono");
        assertTrue(((Status)get("/ui/order/" + sent.getRemoteId() + "/move/1/1")).isError());
        assertEquals(open.getRemoteId(), Manager.getOrderManager().getOrderRemoteId());
        get("/ui/order/cancel");
        assertEquals(0, ((Order)get("/ui/order/" + sent.getRemoteId() + "/payCash")).getBalanceDue());
    }

    /**
     * The cheeseburger is sent by checkIn, then the order is checked out again and a lemonade is
     * added that has not been sent. The order thus holds one sent and one new selection.
     */
    @Test
    public void removingSentAndNewItemsTogetherAsksForTheReason() throws Exception {
        Order order = addItem(newOrder(-1, "Cho"), CHEESEBURGER, 1);
        String url = "/ui/order/" + order.getRemoteId();
        get(url + "/checkIn");
        get(url + "/checkOut");
        order = addItem(order, LEMONADE, 1);
        String[] previous = TestSupport.storeParams("REMOVE_MAIN_SELECTION_COMMENTS", "true");
        try {
            // walked last to first: the sent cheeseburger asks a reason, the new lemonade last
            List<String> ids = List.of(order.getSelections().get(1).getRemoteId(), order.getSelections().get(0).getRemoteId());
            // The reply is a status whose map has promptForReason set, not the changed order.
            Status prompt = (Status)send("DELETE", url, null, new MappableMap(new HashMap(Map.of("selections", new ArrayList<>(ids))))).getMappable();
            assertEquals(Boolean.TRUE, ((MappableMap)prompt.getStatus()).getMap().get("promptForReason"));
        } finally {
            TestSupport.storeParams(previous);
        }
        get(url + "/checkIn");
        assertEquals(0, ((Order)get(url + "/payCash")).getBalanceDue());
    }

    /**
     * Builds an item with no recipe by writing the cheeseburger's item and changing its id and
     * name. It then loads the item through processData, as a store sync would.
     */
    @Test
    public void menuOfASelectionWithoutRecipeWhenNoPreparationGroupIsEnabled() throws Exception {
        DataResponse data = new DataResponse();
        data.setDateUpdated(new Date());
        // the cheeseburger's item without its recipe
        Map openFood = Manager.getStore().getItem(CHEESEBURGER).write(new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore()), false);
        openFood.remove("recipe");
        openFood.put("id", "1105");
        openFood.put("name", "Open Food");
        data.setData(new ArrayList<>(List.of(openFood)));
        List<Mappable> item = new ArrayList<>();
        StoreClient.processData(Manager.getStore(), data, RestClient.getServerUrl(Manager.getStore()), item);
        // Modifiers are hidden and preparation group 1701 is disabled, so no enabled preparation
        // group applies. The properties request must still answer with a selection menu.
        String[] previous = TestSupport.storeParams("SHOW_MODIFIERS", "false");
        PreparationGroup allergy = Manager.getStore().getPreparationGroup(1701);
        allergy.setDisabled(new Date());
        try {
            Order order = addItem(newOrder(-1, "Ruiz"), 1105, 1);
            List<String> ids = List.of(order.getSelections().get(0).getRemoteId());
            Mappable menu = post("/ui/order/" + order.getRemoteId() + "/selection/properties", new MappableMap(new HashMap(Map.of("selections", new ArrayList<>(ids)))));
            assertTrue(String.valueOf(menu), menu instanceof SelectionMenu);
        } finally {
            // Re-enables the group, restores the params, and deletes the synced item so other
            // tests see the store unchanged.
            allergy.setDisabled(null);
            TestSupport.storeParams(previous);
            ((Serializable)item.get(0)).getSerializer(Factory.getInstance()).delete();
        }
    }

    /**
     * Loads a charity with id 9101 through processData and deletes it in finally.
     */
    @Test
    public void deliveryChargeDonationAndDepositKeptOnceSent() throws Exception {
        DataResponse data = new DataResponse();
        data.setDateUpdated(new Date());
        data.setData(new ArrayList<>(List.of(new HashMap(Map.of("@class", "com.selnoto.Charity", "id", "9101", "name", "Food Bank")))));
        List<Mappable> charity = new ArrayList<>();
        StoreClient.processData(Manager.getStore(), data, RestClient.getServerUrl(Manager.getStore()), charity);
        try {
            Order order = addItem(newOrder(-1, "Diaz"), CHEESEBURGER, 1);
            String url = "/ui/order/" + order.getRemoteId();
            get(url + "/deliveryCharge/350");
            get(url + "/charity/9101/22");
            Customer customer = new Customer();
            customer.setFirstName("Rosa");
            customer.setLastName("Diaz");
            customer.setName("Rosa Diaz");
            Deposit deposit = new Deposit();
            // The deposit needs a stored customer id, so a customer is created through PUT
            // /ui/customer first.
            deposit.setCustomerId(((com.selnoto.Customer)send("PUT", "/ui/customer", null, customer).getMappable()).getId());
            deposit.setAmount(5000);
            deposit.setReference("");
            // Drains old tickets so the ticket read after checkIn belongs to this order.
            while (kitchen.nextJob(0) != null) {
                // tickets of the other tests
            }
            order = (Order)post(url + "/deposit", deposit);
            // The expected count of four matches the four things added. The expected total sums
            // 1195 and its 99 tax, the 350 charge, 29, the 22 donation and the 5000 deposit.
            assertEquals(4, order.getSelections().size());
            assertEquals(1195 + 99 + 350 + 29 + 22 + 5000, order.getTotal());

            assertTrue(((Status)get(url + "/checkIn")).isSuccess());
            assertTrue(new String(kitchen.nextJob(10000), StandardCharsets.ISO_8859_1).contains("Diaz"));
            Order paid = (Order)get(url + "/payCash");
            // After sending and paying, all four selections remain and the paid amount equals the
            // total from before sending.
            assertEquals(4, paid.getSelections().size());
            assertEquals(order.getTotal(), paid.getPaid());
        } finally {
            ((Serializable)charity.get(0)).getSerializer(Factory.getInstance()).delete();
        }
    }

    /**
     * Round-trips a selection with one changed ingredient: map to object, object to map, and map
     * to object again.
     */
    @Test
    public void changedIngredientsKeptWhenTheSelectionIsWrittenAndRead() throws Exception {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        ChangedIngredient noOnion = new ChangedIngredient();
        noOnion.setName("NO Onion");
        Map map = new Selection().write(factory, false);
        map.put("changedIngredients", new ArrayList<>(List.of(noOnion.write(factory, false))));
        List<ChangedIngredient> changed = factory.create(Selection.class, factory.create(Selection.class, map).write(factory, false)).getChangedIngredients();
        // A null list is turned into a null name, so a lost list fails the assertion instead of
        // throwing NullPointerException.
        assertEquals("NO Onion", changed == null ? null : changed.get(0).getName());
    }
}
