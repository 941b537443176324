/*
 * Drives the order screen through its controls the way a manager does: each test starts from a new
 * dine-in order with one item, then changes quantity, comps, applies a discount, sends the order
 * to a kitchen printer peer, searches the home list, pays, or uses a queue, date picker or product
 * button. The class setup starts the engine and opens and cashes in the store only when that has
 * not already been done. The class teardown undoes just those steps. Before each test an order is
 * created and its id is kept. After each test that order is paid and any order still checked out
 * is cancelled, so no order stays open for the next test.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.selnoto.TestSupport;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.Dropdown;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Keyboard;
import com.selnoto.one.ui.MonthDayYearManager;
import com.selnoto.one.ui.MonthDropdown;
import com.selnoto.one.ui.Order;
import com.selnoto.one.ui.OrdersTable;
import com.selnoto.one.ui.Queue;
import com.selnoto.one.ui.SacoaButton;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.one.ui.Table;
import com.selnoto.one.ui.mobile.CustomerPaymentOverview;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import peers.EscPosPeer;

import static com.selnoto.one.ui.Screen.*;
import static com.selnoto.touchscreen.rest.internal.ui.UiRequests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The order screen as a manager uses it from home: a new dine-in order (name and seats asked), an
 * item from the menu, its quantity and a comp on the order line, the order's properties with a
 * discount, and sending it to the kitchen printer (127.0.0.1:9101, a peer here). The store is
 * opened for the class and closed again if it was closed.
 */
public class OrderScreenTest {
    /**
     * Receives the print jobs sent to the kitchen printer, so tests can read the ticket that was
     * sent.
     */
    private static EscPosPeer kitchen;
    /**
     * True only when this class opened the store; closeDay closes it only in that case.
     */
    private static boolean opened;
    /**
     * True only when this class cashed in; closeDay cashes out only in that case.
     */
    private static boolean cashedIn;
    /**
     * Remote id of the order created before the current test.
     */
    private String id;

    @BeforeClass
    public static void openDay() throws Exception {
        TestSupport.engine();
        kitchen = new EscPosPeer(9101);
        // 1111 is the employee number of a user the engine's store has on record.
        login("1111");
        // openStore and cashIn report whether they actually did anything, so a store that was
        // already open is left as it was.
        opened = openStore();
        cashedIn = cashIn();
        logout();
    }

    @AfterClass
    public static void closeDay() throws Exception {
        // Cash out comes before closing the store, the reverse of the setup order.
        try {
            login("1111");
            if (cashedIn) {
                cashOut();
            }
            if (opened) {
                closeStore();
            }
            logout();
        } finally {
            // The printer peer is stopped even when cleanup fails, so its port is freed.
            kitchen.stop();
        }
    }

    @Before
    public void newOrder() throws Exception {
        // The two text entries ask for the order's name, then its seat count of 2.
        logIn("1111");
        press("DINE IN");
        keyboard("kim");
        keypad("2", "ENTER");
        // The order screen must be current and show its order list before the menu can be used.
        await(() -> FormManager.getCurrent() instanceof OrderScreen && find(Order.class) != null);
        press("Cheeseburger");
        // 1195 is the item's price, so the item is on the order once the subtotal reaches it.
        await(() -> FormManager.getCheckedOutOrder().getSubTotal() == 1195);
        id = FormManager.getCheckedOutOrder().getRemoteId();
        // the order's buttons are made again once the change reaches the screen
        shown(OrderScreen.class);
    }

    @After
    public void noOrderLeftOpen() throws Exception {
        // Cancels any order still checked out, such as one a test left on the screen.
        if (Manager.getOrderManager().getOrder() != null) {
            get("/ui/order/cancel");
        }
        // If the test's own order is still open, it is paid in cash so that it does not remain
        // open.
        if (Manager.getOrderManager().getOrder(id) != null && !Manager.getOrderManager().getOrder(id).isClosed()) {
            get("/ui/order/" + id + "/payCash");
        }
        logOut();
    }

    @Test
    public void quantityAndCompOnTheOrderLine() throws Exception {
        edt(() -> {
            Table table = find(Order.class).getTable();
            table.selectRow(table.getRows().get(0), true);
            return true;
        });
        // Selecting the row shows the line actions, where "+" adds one more of the item: 2 × 1195
        // = 2390.
        press(await(() -> action("+")));
        await(() -> FormManager.getCheckedOutOrder().getSubTotal() == 2390);
        shown(OrderScreen.class);
        // An open comp of 100 takes the whole 2390 off, so the total drops to 0.
        press(await(() -> action("COMPLIMENTARY_BTN")));
        press("OPEN COMP");
        keypad("100", "ENTER");
        await(() -> FormManager.getCheckedOutOrder().getDiscount() == -2390);
        assertEquals(0, FormManager.getCheckedOutOrder().getTotal());
    }

    @Test
    public void discountFromTheOrderProperties() throws Exception {
        // The button showing the order's name "kim" opens the order's properties.
        press(await(() -> find(Button.class, b -> "kim".equals(b.getText()))));
        press("DISCOUNT");
        press("Two off (-2.00)");
        await(() -> FormManager.getCheckedOutOrder().getDiscount() == -200);
        // The 1195 subtotal less the 200 discount is 995, and the total adds 83 to that.
        assertEquals(995 + 83, FormManager.getCheckedOutOrder().getTotal());
    }

    @Test
    public void sentToTheKitchenAndListedAtHome() throws Exception {
        // Reading with a zero wait drains tickets left by earlier tests, so only this order's
        // ticket is read next.
        while (kitchen.nextJob(0) != null) {
            // tickets of other tests
        }
        // DONE sends the order and leaves the screen, and home() waits for the home screen.
        press("DONE");
        home();
        assertNull(Manager.getOrderManager().getOrder());
        // The printer may take up to 10000 ms to deliver the ticket, whose bytes are decoded as
        // ISO-8859-1.
        String ticket = new String(kitchen.nextJob(10000), StandardCharsets.ISO_8859_1);
        assertTrue(ticket, ticket.contains("kim") && ticket.contains("1-Cheeseburger"));
        assertTrue(FormManager.getOrders().stream().anyMatch(o -> id.equals(o.getRemoteId())));
    }

    @Test
    public void homeListSearchedForAPlusKeepsNoOrder() throws Exception {
        press("DONE");
        home();
        // Waits until the home list has rows, so that emptying it later is caused by the search.
        OrdersTable list = await(() -> find(OrdersTable.class, t -> !t.getRows().isEmpty()));
        SelnotoInput search = await(() -> find(SelnotoInput.class, i -> Selnoto.getResourceBundle().getString("SEARCH").equals(i.getHint())));
        // the search keyboard opens beside the list, in the form's layer of async modals
        Container layer = edt(() -> Display.getInstance().getCurrent().getLayeredPane(AsyncModal.class, true));
        // The tap is delivered as a pointer release just inside the field's corner, which is how a
        // touch opens the search keyboard.
        touch(() -> search.pointerReleased(search.getAbsoluteX() + 5, search.getAbsoluteY() + 5));
        Keyboard keyboard = await(() -> within(layer, Keyboard.class, k -> true));
        press(await(() -> within(keyboard, SelnotoButton.class, b -> "+".equals(b.getText()))));
        // no order's name, server or amount has a plus in it
        await(() -> list.getRows().isEmpty());
        // a second tap closes the keyboard and clears the search
        touch(() -> search.pointerReleased(search.getAbsoluteX() + 5, search.getAbsoluteY() + 5));
        await(() -> within(layer, Keyboard.class, k -> true) == null && !list.getRows().isEmpty());
    }

    @Test
    public void paidInCashThenClosed() throws Exception {
        // PAY opens the payment screen, and PROCESS pays the whole balance in cash.
        press("PAY");
        await(() -> FormManager.getCurrent() instanceof OrderPayment);
        press("PROCESS");
        await(() -> FormManager.getCurrent() instanceof OrderPayments);
        assertEquals(0, FormManager.getCheckedOutOrder().getBalanceDue());
        // CLOSE asks for confirmation, which YES gives.
        press("CLOSE");
        press("YES");
        home();
        assertTrue(Manager.getOrderManager().getOrder(id).isClosed());
    }

    @Test
    public void paidInCashShownPaidInFullWhereCardsPayASurcharge() throws Exception {
        press("PAY");
        await(() -> FormManager.getCurrent() instanceof OrderPayment);
        press("PROCESS");
        await(() -> FormManager.getCurrent() instanceof OrderPayments);
        // The flat card surcharge is turned on only after the cash payment, and the previous value
        // is restored in the finally block.
        String[] previous = TestSupport.storeParams("CC_SURCHARGE_FLAT_FEE", "50");
        try {
            // the customer's overview of the order, as the phone's order screen shows it
            assertNotNull(edt(() -> within(new CustomerPaymentOverview(new ArrayList<>(List.of(FormManager.getCheckedOutOrder()))),
                    Label.class, l -> Selnoto.getResourceBundle().getString("PAID_IN_FULL").equals(l.getText()))));
        } finally {
            TestSupport.storeParams(previous);
        }
    }

    @Test
    public void queueOpenReloadedWhenTheOrderIsSent() throws Exception {
        // The queue is opened on the screen's thread, before the second user clocks in.
        touch(Queue::show);
        Table table = await(() -> within(find(Queue.class), Table.class, t -> true));
        // 2222 is the employee number of a second user who can be clocked in as a server.
        long bob = user("2222").getId();
        ClockIn clockIn = new ClockIn();
        clockIn.setDate(new Date());
        // The clock-in goes through the UI request path, as a station would send it.
        post("/ui/attendance/" + bob + "/clockIn", clockIn);
        try {
            get("/ui/order/" + id + "/checkIn");
            // Bob, a server clocked in after the queue opened, is listed once the order's change reloads it
            await(() -> table.getRows().stream().anyMatch(r -> "Bob Garcia".equals(((Label)r.getData()[0]).getText())));
        } finally {
            // The clock-out always runs, so the second user is not left clocked in for later
            // tests.
            ClockOut clockOut = new ClockOut();
            clockOut.setDate(new Date());
            post("/ui/attendance/" + bob + "/clockOut", clockOut);
        }
    }

    @Test
    public void futureDateMovedToADayOnlyItsNewMonthHas() throws Exception {
        // Next year keeps the date in the future, inside the year range the picker is given.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // The picker is built on the screen's thread, starting on a day in February.
        Dropdown day = edt(() -> {
            Calendar february = Calendar.getInstance();
            february.set(year, Calendar.FEBRUARY, 1, 12, 0);
            Dropdown d = Dropdown.getDay();
            new MonthDayYearManager(new MonthDropdown(), d, Dropdown.getNumber(year, year + 2), Dropdown.getHours(), Dropdown.getMinutes(), february)
                    .set(year, Calendar.MARCH, 31, 12, 0);
            return d;
        });
        // March 31 must be selectable even though the picker started in a month with no 31st day.
        String selected = edt(day::getSelectedString);
        assertEquals("31", selected);
    }

    @Test
    public void sacoaButtonWithOnlyAProductAddsIt() throws Exception {
        // One product with price 5 is added as 500 in the order's units, so the subtotal grows
        // from 1195 to 1695.
        Map product = new HashMap();
        product.put("name", "product");
        product.put("label", "Play Card");
        product.put("price", 5);
        product.put("payTax", "true");
        Map source = new HashMap();
        // The @SELL command with a single product adds that product without asking anything more.
        source.put("command", "@SELL");
        source.put("params", new ArrayList(List.of(product)));
        // a button fires only on a form, so its click is run as the order screen's grid runs it
        touch(() -> new SacoaButton(source).getActionListeners().forEach(l -> l.actionPerformed(null)));
        // Waits for the item's 1195 plus the product's 500.
        await(() -> FormManager.getCheckedOutOrder().getSubTotal() == 1195 + 500);
    }
}
