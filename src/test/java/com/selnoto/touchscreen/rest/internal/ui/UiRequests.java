/*
 * Sends /ui requests the way the screens do and hands back the Mappable of each answer. It also
 * holds the steps of the day that the REST tests share. openStore and cashIn report whether they
 * did anything, so a caller undoes only what it started. closeStore and cashOut answer the prompts
 * the server returns and post the same form again, until the reply carries no prompt or a fixed
 * number of rounds runs out.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.CashInCashDrawer;
import com.selnoto.touchscreen.ui.CashOutCashDrawer;
import com.selnoto.touchscreen.ui.CloseStore;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.OpenStore;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Status;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertTrue;

/**
 * The /ui/... requests as the screens send them (FormManager.WSSERVICE, in process, without the
 * manager keypad a PermissionDenied answer would show), on the engine of TestSupport, and the
 * steps of the day that several tests need: log in, open the store, cash in drawer 701, a named
 * take-out order; each undone by its pair.
 */
public final class UiRequests {
    /**
     * Ids of the cash drawer, two items and the menu that the helpers and tests pass to the
     * endpoints.
     */
    public static final long DRAWER = 701;
    public static final long CHEESEBURGER = 1101;
    public static final long LEMONADE = 1104;
    public static final long MENU = 1301;

    private UiRequests() {
    }

    /**
     * A null authorizer sends a plain request. A user passed as authorizer has the request sent
     * with that user's approval, as StaffTest does for a manager's override. With no body, null is
     * passed instead of an empty list.
     */
    public static ResponseEventMessage send(String method, String url, User authorizer, Mappable... body) throws Exception {
        return FormManager.WSSERVICE.request(url, 0, false, method, body.length == 0 ? null : Arrays.asList(body), authorizer);
    }

    public static Mappable get(String url) throws Exception {
        return send("GET", url, null).getMappable();
    }

    public static Mappable post(String url, Mappable body) throws Exception {
        return send("POST", url, null, body).getMappable();
    }

    /** The keypad looks the number up, the login screen posts the user found. */
    public static Mappable login(String employeeNumber) throws Exception {
        Mappable user = get("/ui/user/employeeNumber/" + employeeNumber);
        // Anything other than a User, such as null for an unknown number, is returned as it is, so
        // callers see the refusal.
        return user instanceof User ? post("/ui/auth/login", user) : user;
    }

    public static void logout() throws Exception {
        get("/ui/auth/logout/");
    }

    public static User user(String employeeNumber) {
        return Manager.getStore().getUserByEmployeeNumber(employeeNumber);
    }

    /** Opens the store unless it is open; true if it opened it. */
    public static boolean openStore() throws Exception {
        // Nothing is done if the store is already open, and false tells the caller not to close a
        // day it did not open.
        if (Manager.getStore().isOpen()) {
            return false;
        }
        assertTrue(((Status)post("/ui/store/open", new OpenStore())).isSuccess());
        return true;
    }

    /** Waits until this station's order changes are on the server, where the close of the day reads the open orders. */
    public static void awaitOrdersSent() throws Exception {
        // Loops every 100 ms while the order manager still has updates or is not synchronized, and
        // fails after 60 s.
        for (long end = System.currentTimeMillis() + 60000; Manager.getOrderManager().isUpdated() || !Manager.getOrderManager().isOrdersSynchronized(); Thread.sleep(100)) {
            assertTrue("orders not sent to the server", System.currentTimeMillis() < end);
        }
    }

    /** Waits until the open-store worker has opened the day on the server and the payment hosts' batches. */
    public static void awaitStoreOpened() throws Exception {
        for (long end = System.currentTimeMillis() + 60000; Manager.getStoreManager().hasPendingOpenStoreWorker(); Thread.sleep(100)) {
            assertTrue("store not opened on the server", System.currentTimeMillis() < end);
        }
    }

    /** Closes the store as the main menu does, once it is open and the orders are on the server, answering its prompts. */
    public static void closeStore() throws Exception {
        // The close reads the open orders on the server, so it waits for both the day's opening
        // and the orders to arrive first.
        awaitStoreOpened();
        awaitOrdersSent();
        get("/ui/system/lock");
        // The system stays locked during the close; finally unlocks it even when the assertion
        // fails.
        try {
            CloseStore close = new CloseStore();
            Status status = (Status)post("/ui/store/close", close);
            // Up to four more posts while the reply is a success carrying a MappableMap of
            // prompts; each round answers the prompt it finds. checkedSynchronization stays true
            // once any reply has set it.
            for (int i = 0; i < 4 && status.isSuccess() && status.getStatus() instanceof MappableMap; i++) {
                Map prompts = ((MappableMap)status.getStatus()).getMap();
                close.setCheckedSynchronization(close.isCheckedSynchronization() || "true".equals(prompts.get("checkedSynchronization")));
                if (prompts.get("confirmUnadjustedTips") != null) {
                    close.setConfirmedUnadjustedTips(true);
                } else if (prompts.get("promptForClosingMessage") != null) {
                    // An empty closing message answers that prompt.
                    close.setClosingMessage("");
                } else if (prompts.get("promptForClockOutUsers") != null) {
                    close.setConfirmedClockOutUsers(true);
                }
                status = (Status)post("/ui/store/close", close);
            }
            assertTrue(status.getMessage(), status.isSuccess());
        } finally {
            get("/ui/system/unlock");
        }
    }

    /** Cashes drawer 701 in with 5 x 20.00 unless it is; true if it cashed it in. */
    public static boolean cashIn() throws Exception {
        // A drawer already cashed in is left alone, and false tells the caller not to cash it out.
        if (Manager.getStore().isCashedIn(Manager.getTerminal())) {
            return false;
        }
        CashInCashDrawer cashIn = new CashInCashDrawer();
        cashIn.setCashDrawer(DRAWER);
        TreeMap<Long, Integer> breakDown = new TreeMap<>();
        // Key 2000 with count 5 is the five 20.00 notes: 5 x 2000 = 10000, i.e. 100.00.
        breakDown.put(2000L, 5);
        cashIn.setCashInBreakDown(breakDown);
        get("/ui/cashDrawer/" + DRAWER + "/lock");
        try {
            assertTrue(((Status)post("/ui/cashInOut/cashDrawer/cashIn", cashIn)).isSuccess());
        } finally {
            get("/ui/cashDrawer/" + DRAWER + "/unlock");
        }
        return true;
    }

    /** Cashes drawer 701 out as the cash management screen does, counting what the engine calculates; returns that amount. */
    public static long cashOut() throws Exception {
        // Stays -1 if the server never answers with a calculated amount.
        long amount = -1;
        CashOutCashDrawer cashOut = new CashOutCashDrawer();
        cashOut.setCashDrawer(DRAWER);
        get("/ui/cashDrawer/" + DRAWER + "/lock");
        try {
            Status status = (Status)post("/ui/cashInOut/cashDrawer/cashOut", cashOut);
            // Up to three more posts while the reply is an error carrying a MappableMap prompt.
            for (int i = 0; i < 3 && status.isError() && status.getStatus() instanceof MappableMap; i++) {
                Map prompts = ((MappableMap)status.getStatus()).getMap();
                // The yes/no prompt about cashing out the last drawer is answered yes.
                if ("ignoreCashOutLastCashDrawer".equals(prompts.get("promptYesNo"))) {
                    cashOut.setIgnoreCashOutLastCashDrawer(true);
                } else {
                    // Otherwise the prompt gives the calculated USD amount as a string, which is
                    // counted as that many pieces of 1. For example, 12345 gives a breakdown of
                    // {1: 12345}, an amount of 12345 and a count of 1.
                    amount = Long.parseLong((String)((Map)prompts.get("calculatedCashOutAmount")).get("USD"));
                    TreeMap<Long, Integer> breakDown = new TreeMap<>();
                    breakDown.put(1L, (int)amount);
                    cashOut.setCashOutBreakDownByCurrencyCode(new TreeMap<>(Map.of("USD", breakDown)));
                    cashOut.setCashOutAmountByCurrencyCode(new TreeMap<>(Map.of("USD", amount)));
                    cashOut.setCashOutCountByCurrencyCode(new TreeMap<>(Map.of("USD", 1)));
                }
                status = (Status)post("/ui/cashInOut/cashDrawer/cashOut", cashOut);
            }
            assertTrue(status.getMessage(), status.isSuccess());
        } finally {
            get("/ui/cashDrawer/" + DRAWER + "/unlock");
        }
        return amount;
    }

    /** A new order of the type, named as the name prompt asks. */
    public static Order newOrder(int type, String name) throws Exception {
        NewOrder newOrder = new NewOrder();
        newOrder.setType(type);
        // Checking out a NewOrder creates the order. The PUT that follows names it, as the name
        // prompt would.
        Order order = (Order)post("/ui/order/checkOut", newOrder);
        UpdateOrder update = new UpdateOrder();
        update.setName(name);
        // Two seats are given only when the order asks for seats.
        if (order.isPromptForSeats()) {
            update.setSeats(2);
        }
        return (Order)send("PUT", "/ui/order/" + order.getRemoteId(), null, update).getMappable();
    }

    /** The item added as a menu button adds it. */
    public static Order addItem(Order order, long item, int quantity) throws Exception {
        Selection selection = new Selection();
        selection.setItem(item);
        // Adds the item under MENU as that menu's button would; the answer is the updated order.
        selection.setMenu(MENU);
        selection.setQuantity(quantity);
        return (Order)post("/ui/order/" + order.getRemoteId() + "/selection", selection);
    }
}
