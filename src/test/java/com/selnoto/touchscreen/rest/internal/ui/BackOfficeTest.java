/*
 * Drives the back office through the UiRequests helpers (get, post, send) against a running
 * engine, with Ann (PIN 1111) logged in for the whole class. Setup opens the store and cashes in
 * the drawer and records whether it did each; teardown undoes only those steps, in reverse order.
 * Tests that change store params or the credit card discount rate keep the previous values and put
 * them back in finally blocks. Tests that start orders pay, cancel or close them before returning.
 * Report figures are found by scanning the first block of report lines for a line prefix.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.TestSupport;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.ui.Availability;
import com.selnoto.touchscreen.ui.AvailabilityItem;
import com.selnoto.touchscreen.ui.CashOutUser;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.Report;
import com.selnoto.touchscreen.ui.ReportsInfo;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.selnoto.touchscreen.rest.internal.ui.UiRequests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The main menu's back office (/ui/store/report*, /ui/customer, /ui/availability, /ui/recipe,
 * /ui/tools): the reports, a customer written and searched for, a customer's loyalty report, an
 * item 86'd and back, and test orders made and closed in cash (then the server cash-out they call
 * for). Ann works; the store is open and drawer 701 cashed in for the class, then put back as
 * found.
 */
public class BackOfficeTest {
    /**
     * True only if openDay itself opened the store, so closeDay never closes a store that was
     * already open.
     */
    private static boolean opened;
    /**
     * Likewise for the drawer cash-in, so closeDay cashes out only a drawer that openDay cashed
     * in.
     */
    private static boolean cashedIn;

    @BeforeClass
    public static void openDay() throws Exception {
        TestSupport.engine();
        login("1111");
        opened = openStore();
        cashedIn = cashIn();
    }

    @AfterClass
    public static void closeDay() throws Exception {
        // Cash-out comes before closing the store, the reverse of the order in openDay.
        if (cashedIn) {
            cashOut();
        }
        if (opened) {
            closeStore();
        }
        logout();
    }

    private static List<String> openOrders() throws Exception {
        List<String> names = new ArrayList<>();
        // The open orders view is a MappableMap whose "orders" entry holds OrderInfo objects; only
        // their names are kept.
        for (Object order : (List)((MappableMap)get("/ui/order/open")).getMap().get("orders")) {
            names.add(((OrderInfo)order).getName());
        }
        return names;
    }

    @Test
    public void dailyReportFromTheReportsMenu() throws Exception {
        ReportsInfo menu = (ReportsInfo)get("/ui/store/reportsMenu");
        // The daily report is expected first in the reports menu.
        assertEquals("REPORT_DAILY", menu.getReports().get(0).getName());
        Report daily = new Report();
        daily.setName("REPORT_DAILY");
        // Only the first block of lines is checked, and it must start and end with the report's
        // banner lines.
        List<String> lines = ((Report)post("/ui/store/report", daily)).getLines().get(0);
        assertEquals("--- CLOSE REPORT ---", lines.get(0));
        assertEquals("------ END OF REPORT ------", lines.get(lines.size() - 1));
    }

    @Test
    public void dailyReportSummaryTakesTheCashBackOfEveryOrderType() throws Exception {
        // Turns on the payments summary section; the returned previous values are restored in the
        // finally block.
        String[] previous = TestSupport.storeParams("REPORT_SUMMARY_PAYMENTS_SUMMARY_SECTION", "true");
        // Two orders of different types, -3 and -1, each with one lemonade, so the summary covers
        // more than one order type.
        Order dineIn = addItem(newOrder(-3, "Cash Back"), LEMONADE, 1);
        get("/ui/order/" + dineIn.getRemoteId() + "/checkIn");
        Order takeOut = addItem(newOrder(-1, "No Cash Back"), LEMONADE, 1);
        get("/ui/order/" + takeOut.getRemoteId() + "/checkIn");
        try {
            // a check paid 1.00 of the dine-in bill with 5.00 cash back; take-out comes after it
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(dineIn.getRemoteId());
            Payment payment = new Payment(order);
            payment.setType(Payment.PAYMENT_CHECK);
            payment.setCreatedBy(user("1111"));
            payment.setTerminal(Manager.getTerminal());
            // Amounts are in cents: 100 is 1.00 paid and 500 is 5.00 given as change, which the
            // report shows as cash back.
            payment.setSubTotal(100);
            payment.setChange(500);
            order.add(payment);
            // Called before the report so that the payment added directly on the order is part of
            // what the report counts.
            awaitOrdersSent();
            Report daily = new Report();
            daily.setName("REPORT_DAILY");
            String cashBack = null;
            // The loop keeps the last line that starts with the indented CASH BACK label, so if
            // there are several, the last one is tested.
            for (String line : ((Report)post("/ui/store/report", daily)).getLines().get(0)) {
                if (line.startsWith("     CASH BACK")) {
                    cashBack = line;
                }
            }
            // Cash back is shown in parentheses, here (5.00); the failure message is the line
            // found, or "null" if there was none.
            assertTrue(String.valueOf(cashBack), cashBack != null && cashBack.contains("(5.00)"));
        } finally {
            get("/ui/order/" + takeOut.getRemoteId() + "/payCash");
            get("/ui/order/" + dineIn.getRemoteId() + "/payCash");
            // not paid in cash only, so not closed on payment
            get("/ui/order/" + dineIn.getRemoteId() + "/checkOut");
            get("/ui/order/" + dineIn.getRemoteId() + "/close");
            TestSupport.storeParams(previous);
        }
    }

    @Test
    public void cardDiscountAmountsLeaveOutTipsPaidInCash() throws Exception {
        String[] previous = TestSupport.storeParams("REPORT_SUMMARY_PAYMENTS_SECTION", "true");
        // The current rate is saved and restored in the finally block; 250 is used for the test.
        long rate = Manager.getStore().getLocalCreditCardDiscountRate();
        Manager.getStore().setLocalCreditCardDiscountRate(250);
        Order order = addItem(newOrder(-1, "Cash Tip"), LEMONADE, 1);
        get("/ui/order/" + order.getRemoteId() + "/checkIn");
        try {
            // Read before the cash payment, so the comparison afterwards shows whether a cash tip
            // moves the credit discount figure.
            String before = creditDiscountLine();
            // 1.00 of the bill paid in cash with a 4.00 tip
            CustomerOrder customerOrder = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId());
            Payment payment = new Payment(customerOrder);
            payment.setType(Payment.PAYMENT_CASH);
            payment.setCreatedBy(user("1111"));
            payment.setTerminal(Manager.getTerminal());
            // 1.00 of the bill and a 4.00 tip, in cents; as a cash payment, none of it should
            // enter the credit card discount amounts.
            payment.setSubTotal(100);
            payment.setTip(400);
            customerOrder.add(payment);
            assertEquals(before, creditDiscountLine());
        } finally {
            get("/ui/order/" + order.getRemoteId() + "/payCash");
            Manager.getStore().setLocalCreditCardDiscountRate(rate);
            TestSupport.storeParams(previous);
        }
    }

    private static String creditDiscountLine() throws Exception {
        // Called before each report, so each call reflects the payments made before it.
        awaitOrdersSent();
        Report daily = new Report();
        daily.setName("REPORT_DAILY");
        // Returns the first line that starts with "Credit Disc", or null if there is none; two
        // nulls still compare equal in the test.
        for (String line : ((Report)post("/ui/store/report", daily)).getLines().get(0)) {
            if (line.startsWith("Credit Disc")) {
                return line;
            }
        }
        return null;
    }

    @Test
    public void customerWrittenThenFoundByPhone() throws Exception {
        Customer carol = new Customer();
        carol.setFirstName("Carol");
        carol.setLastName("King");
        carol.setName("Carol King");
        carol.setCellNumber("555-0199");
        // PUT writes the customer and returns it with its id.
        Customer written = (Customer)send("PUT", "/ui/customer", null, carol).getMappable();
        // The phone search gives only the digits, 5550199, and must still match the cell number
        // stored as 555-0199; limit 101 and offset 0 page the results.
        List found = send("GET", "/ui/customer?limit=101&offset=0&filter=phone&search=5550199", null).getMappables();
        assertEquals(1, found.size());
        assertEquals(written.getId(), ((Customer)found.get(0)).getId());
        assertEquals("Carol King", ((Customer)found.get(0)).getName());
    }

    @Test
    public void loyaltyReportShowsTheCustomersPromotionsAndPointsInReceiptLines() throws Exception {
        Customer dan = new Customer();
        dan.setFirstName("Dan");
        dan.setLastName("Wu");
        dan.setName("Dan Wu");
        dan.setCellNumber("555-0177");
        // The 120 loyalty points are set before the customer is written and appear as the Points
        // line at the end of the report.
        dan.setLoyaltyPoints(Manager.getStore(), 120);
        long id = ((Customer)send("PUT", "/ui/customer", null, dan).getMappable()).getId();
        // the Loyalty screen: a promotion button enrolls, the report button asks for the report
        CustomerRest.Promotions promotions = (CustomerRest.Promotions)get("/ui/customer/" + id + "/promotions");
        // The first available promotion must be Lemonade Club; its id is used in the enroll
        // request.
        assertEquals("Lemonade Club", promotions.available.get(0).getName());
        assertTrue(((Status)get("/ui/customer/" + id + "/enroll/" + promotions.available.get(0).getId())).isSuccess());
        // The report is laid out to the receipt printer's characters per line: the name centered,
        // rules across the full width, labels on the left and values such as 50 pts and 120 on the
        // right.
        List lines = ((MappableList)get("/ui/customer/" + id + "/promoReport/" + Configuration.getReceiptPrinterCharsPerLine())).getList();
        assertEquals(Arrays.asList(
                "                  Dan Wu",
                "------------------------------------------",
                "Lemonade Club                       50 pts",
                "------------------------------------------",
                "Points:                                120"), lines);
    }

    @Test
    public void itemEightySixedIsRefusedUntilAvailableAgain() throws Exception {
        // A count of 0 for recipe 601 puts Cheeseburger first in the not-available list.
        assertTrue(((Status)get("/ui/recipe/601/availability/0")).isSuccess());
        AvailabilityItem cheeseburger = ((Availability)get("/ui/availability/")).notAvailable.first();
        assertEquals("Cheeseburger", cheeseburger.getName());
        Order order = newOrder(-1, "Ng");
        try {
            Selection selection = new Selection();
            selection.setItem(CHEESEBURGER);
            selection.setMenu(MENU);
            selection.setQuantity(1);
            // Ordering the cheeseburger on a new order is refused with the remaining count in the
            // message.
            assertEquals("Only 0 available.", ((Status)post("/ui/order/" + order.getRemoteId() + "/selection", selection)).getMessage());
        } finally {
            get("/ui/order/cancel");
            get("/ui/recipe/601/availability/");
        }
        // After the finally block cancels the order and resets availability with no count, nothing
        // is listed as not available.
        assertTrue(((Availability)get("/ui/availability/")).notAvailable.isEmpty());
    }

    @Test
    public void testOrdersCopiedThenClosedInCash() throws Exception {
        // The template is checked in before the test-orders tool copies it.
        Order template = addItem(newOrder(-1, "Template"), LEMONADE, 1);
        get("/ui/order/" + template.getRemoteId() + "/checkIn");
        get("/ui/tools/testOrders/2");
        // Two copies are made, named TEST 1 and TEST 2, each with Front Counter in parentheses.
        assertTrue(openOrders().containsAll(List.of("TEST 1 (Front Counter)", "TEST 2 (Front Counter)")));
        send("DELETE", "/ui/tools/testOrders/1", null);
        // After the DELETE no order stays open, the template included.
        assertTrue(openOrders().isEmpty());
        // paid with no drawer, the cash is Ann's to cash out before the store closes
        CashOutUser ann = new CashOutUser();
        ann.setUser(user("1111").getId());
        // An empty cash breakdown is sent, and the cash-out must still succeed.
        ann.setCashBreakDown(new TreeMap<>());
        assertTrue(((Status)post("/ui/cashInOut/user/cashOut", ann)).isSuccess());
    }
}
