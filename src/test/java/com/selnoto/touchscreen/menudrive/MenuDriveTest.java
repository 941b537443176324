/*
 * Tests MenuDrive online-order import end to end against a partners.MenuDrive server. Before each
 * test, the server's URL, login and key are written into the store parameters, and they are
 * restored afterwards. A test places a ticket for location L7 and calls getOnlineOrders once. It
 * then looks up "MD" plus the ticket id in the order manager and asks the server whether that
 * ticket was confirmed. Whether a ticket comes in depends on two things: its requested time
 * against the 30-minute pick-up load-ahead, and the transaction key the server accepts.
 */
package com.selnoto.touchscreen.menudrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selnoto.Payment;
import com.selnoto.TestSupport;
import com.selnoto.db.Mappable;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.ui.CashOutUser;
import com.selnoto.util.Status;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Online order import from MenuDrive, as the online orders terminal polls it
 * (IntegrationManager.getOnlineOrders): a ticket that is due becomes an order "MD" + its id, paid
 * online when MenuDrive says so, and is confirmed back.
 */
public class MenuDriveTest {
    /**
     * Server the import polls and confirms against; a new one is created for each test and stopped
     * in stop().
     */
    private partners.MenuDrive menuDrive;
    /**
     * Values that storeParams replaced; stop() passes them back to storeParams to restore them.
     */
    private String[] previous;

    @Before
    public void start() throws Exception {
        // The login and key match MENU_DRIVE_LOGIN_ID and MENU_DRIVE_TRANSACTION_KEY below. The
        // server has to exist before storeParams because its getUrl builds both endpoint
        // parameters.
        menuDrive = new partners.MenuDrive(0, "bistro", "key-1");
        previous = TestSupport.storeParams("MENU_DRIVE_ENABLED", "true", "MENU_DRIVE_GET_NEW_ORDERS_URL", menuDrive.getUrl() + "/GetNewOrders",
                "MENU_DRIVE_CONFIRM_ORDER_URL", menuDrive.getUrl() + "/ConfirmOrder", "MENU_DRIVE_LOGIN_ID", "bistro", "MENU_DRIVE_TRANSACTION_KEY", "key-1",
                "MENU_DRIVE_VERSION", "2", "MENU_DRIVE_LOCATION_ID", "L7", "MENU_DRIVE_LOAD_AHEAD_MINUTES", "30", "MENU_DRIVE_DELIVERY_LOAD_AHEAD_MINUTES", "45",
                "MENU_DRIVE_READ_TIMEOUT", "2000", "ONLINE_ORDERS_TERMINAL_ID", "901");
    }

    @After
    public void stop() throws Exception {
        TestSupport.storeParams(previous);
        menuDrive.stop();
    }

    /**
     * Sends a UI request straight to Application.handleRequest on this station, with no network in
     * between, and unwraps the response's mappable; path is relative to internal/ui.
     */
    static Mappable ui(String method, String path, Mappable body) throws Exception {
        UIRequestEventMessage message = new UIRequestEventMessage(method, "http://localhost/rest/internal/ui/" + path);
        message.setMappable(body);
        return Application.handleRequest(message, Manager.getStore(), Manager.getTerminal()).getMappable();
    }

    /** A paid pick-up of one cheeseburger (11.95 + 8.25% tax), wanted the given minutes from now. */
    static String ticket(String orderId, int minutes) {
        // The 60000L makes the offset a long, so for example 120 minutes adds 7,200,000 ms to now;
        // the result is formatted in local time as yyyy-MM-dd HH:mm:ss.
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + minutes * 60000L));
        return "<ticket><order_id>" + orderId + "</order_id><type>PICKUP</type><requested_timestamp>" + when + "</requested_timestamp>"
                + "<customer><firstname>Carol</firstname><lastname>King</lastname><email>carol@example.com</email><phone>5550199</phone></customer>"
                + "<items><item pos_id=\"601\"><name>Cheeseburger</name><price>11.95</price><quantity>1</quantity><modifiers></modifiers></item></items>"
                + "<subtotal>11.95</subtotal><tax>0.99</tax><total>12.94</total><PaymentStatus>PAID</PaymentStatus></ticket>";
    }

    @Test
    public void aDueTicketIsImportedPaidAndConfirmed() throws Exception {
        // A time 10 minutes ahead falls inside the 30-minute pick-up load-ahead, so this ticket is
        // due on the first poll.
        menuDrive.place("L7", ticket("5001", 10));
        Manager.getIntegrationManager().getOnlineOrders();

        CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder("MD5001");
        assertNotNull(order);
        // Amounts are in cents: 11.95 plus 0.99 tax gives the ticket total 12.94, held as 1294.
        assertEquals(1294, order.getTotal());
        Payment payment = order.getPayments().iterator().next();
        // Type 14 is the online payment, recorded because the ticket's PaymentStatus is PAID.
        assertEquals(14, payment.getType());
        assertEquals(1294, payment.getSubTotal());
        assertTrue(menuDrive.isConfirmed("5001"));
        // handed over (closed) and the online orders user's takings cashed out by the manager,
        // so that the store closes as before
        CustomerOrder handedOver = Manager.getOrderManager().cloneOrder(order);
        // The clone is closed rather than the fetched order, and writeOrder stores it under the
        // order's own server.
        handedOver.close();
        CustomerOrder.writeOrder(Manager.getStore(), Manager.getTerminal(), (User) order.getServer(), handedOver, new OrderBackupManager(), false, true, true);
        // The cash-out request needs a logged-in user, so 1111 logs in here and out again at the
        // end.
        ui("POST", "auth/login", Manager.getStore().getUserByEmployeeNumber("1111"));
        CashOutUser cashOut = new CashOutUser();
        cashOut.setUser(order.getServer().getId());
        // With unadjusted tips ignored and an empty break-down, the request carries no counted
        // cash and must still succeed.
        cashOut.setIgnoreUnadjustedTips(true);
        cashOut.setCashBreakDown(new TreeMap<>());
        Status cashedOut = (Status) ui("POST", "cashInOut/user/cashOut", cashOut);
        assertTrue(cashedOut.getMessage(), cashedOut.isSuccess());
        ui("GET", "auth/logout/", null);
    }

    @Test
    public void aTicketWantedLaterWaitsForItsLoadAheadTime() throws Exception {
        // A time 120 minutes ahead is past the 30-minute load-ahead, so this poll neither imports
        // nor confirms the ticket.
        menuDrive.place("L7", ticket("5002", 120));
        Manager.getIntegrationManager().getOnlineOrders();

        assertNull(Manager.getOrderManager().getOrder("MD5002"));
        assertFalse(menuDrive.isConfirmed("5002"));
    }

    @Test
    public void aRefusedKeyImportsNothing() throws Exception {
        // The ticket is due now (0 minutes), so only the changed key can keep it out: the server
        // was built with key-1 and refuses old-key.
        menuDrive.place("L7", ticket("5003", 0));
        String[] key = TestSupport.storeParams("MENU_DRIVE_TRANSACTION_KEY", "old-key");
        try {
            Manager.getIntegrationManager().getOnlineOrders();
        } finally {
            // Restored in finally so that even a failing poll leaves key-1 in place for later
            // tests.
            TestSupport.storeParams(key);
        }
        assertNull(Manager.getOrderManager().getOrder("MD5003"));
        assertFalse(menuDrive.isConfirmed("5003"));
    }
}
