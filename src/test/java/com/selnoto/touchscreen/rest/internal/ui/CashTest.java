/*
 * Starts the engine once for the class and logs Ann (PIN 1111) in before each test and out after
 * it. A test that opens the store records this in the opened flag, so the @After step closes the
 * store before logging out. Tests that need a particular open state first close the store if it is
 * open and reopen it at the end. Drawer tests cash in, then cash out and check the returned amount
 * in cents. The permission tests clock in and log in the server with PIN 2222 and expect
 * PermissionDenied; a finally block undoes any grant, clocks that user out and logs Ann back in.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.TestSupport;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.security.Permission;
import com.selnoto.security.Role;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.NoSaleManager;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.CashOutCashDrawer;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.touchscreen.ui.PettyCash;
import com.selnoto.util.Status;

import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import storeserver.Held;
import storeserver.StoreServer;

import static com.selnoto.touchscreen.rest.internal.ui.UiRequests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The day and the cash of the main menu (/ui/store, /ui/cashInOut, /ui/cashDrawer): open and close
 * the store (and the alert mail opening sends), cash drawer 701 in and out, petty cash paid out of it (the DEBIT button), and a no sale
 * a server may only make with a manager's override. Ann (manager) works; each test leaves store and
 * drawer as it found them.
 */
public class CashTest {
    /**
     * JUnit creates a new instance for each test, so this flag covers only the running test: it is
     * true when that test opened the store itself.
     */
    private boolean opened;

    @BeforeClass
    public static void engine() throws Exception {
        TestSupport.engine();
    }

    @Before
    public void logIn() throws Exception {
        login("1111");
    }

    @After
    public void logOut() throws Exception {
        if (opened) {
            closeStore();
        }
        logout();
    }

    private static boolean cashedIn() throws Exception {
        // Asks the server whether drawer DRAWER is currently cashed in.
        return ((MappableBoolean)get("/ui/cashInOut/cashDrawer/" + DRAWER + "/isCashedIn")).getValue();
    }

    @Test
    public void storeOpensForOrdersAndCloses() throws Exception {
        boolean wasOpen = Manager.getStore().isOpen();
        // The store is closed first so the refusal below can be checked, and it is reopened at the
        // end if it was open.
        if (wasOpen) {
            closeStore();
        }
        // With the store closed, checking out a new order is refused with this message.
        Status closed = (Status)post("/ui/order/checkOut", new NewOrder());
        assertEquals("Store is closed", closed.getMessage());
        assertTrue(openStore());
        assertTrue(Manager.getStore().isOpen());
        closeStore();
        assertFalse(Manager.getStore().isOpen());
        if (wasOpen) {
            openStore();
        }
    }

    @Test
    public void openingTheStoreMailsItsAlertThroughTheServer() throws Exception {
        // The engine's StoreServer is kept so the mail it holds can be read.
        StoreServer server = TestSupport.engine();
        boolean wasOpen = Manager.getStore().isOpen();
        if (wasOpen) {
            closeStore();
        }
        assertTrue(openStore());
        // Only a store this test opened is closed in @After.
        opened = !wasOpen;
        // the store's alert (store.json) filled in with this opening
        String body = "Opened by Ann Miller on Front Counter, " + new SimpleDateFormat("MMM dd - HH:mm:ss").format(Manager.getStore().getLocalOpenedOn()) + ".";
        Map mail = null;
        // Polls every 100 ms for up to 10 s; the inner loop keeps a sent mail whose body matches
        // the expected text exactly.
        for (long end = System.currentTimeMillis() + 10000; mail == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (Map sent : Held.all(server, "mail")) {
                mail = body.equals(sent.get("body")) ? sent : mail;
            }
        }
        // If no mail arrived, null is compared and the test fails here, before the recipient is
        // read.
        assertEquals("Corner Bistro opened", mail == null ? null : mail.get("subject"));
        assertEquals("manager@cornerbistro.example", mail.get("to"));
    }

    @Test
    public void drawerCashedInAndOut() throws Exception {
        opened = openStore();
        assertTrue(cashIn());
        assertTrue(cashedIn());
        CashOutCashDrawer view = new CashOutCashDrawer();
        view.setCashDrawer(DRAWER);
        MappableList report = (MappableList)post("/ui/cashInOut/cashDrawer/cashOutView", view);
        // Runs of spaces are collapsed before matching, so the breakdown line is found whatever
        // padding the report uses; 5 x 20.00 is the 100.00 cashed in.
        assertTrue(report.getList().toString(), report.getList().toString().replaceAll(" +", " ").contains("CASH IN BREAK DOWN:, , 5 x 20.00 = 100.00"));
        // cashOut returns cents, so 10000 is the 100.00 cashed in.
        assertEquals(10000, cashOut());
        assertFalse(cashedIn());
    }

    @Test
    public void pettyCashPaidOutOfTheDrawer() throws Exception {
        opened = openStore();
        assertTrue(cashIn());
        PettyCash pettyCash = new PettyCash();
        pettyCash.setCashDrawer(DRAWER);
        // A negative amount is a payout of 500 cents, so the drawer cashes out at 10000 - 500 =
        // 9500.
        pettyCash.setAmount(-500L);
        pettyCash.setNote("stamps");
        pettyCash.setCurrencyCode("USD");
        pettyCash.setType("Other petty cash type");
        assertTrue(((Status)post("/ui/cashInOut/pettyCash", pettyCash)).isSuccess());
        assertEquals(10000 - 500, cashOut());
    }

    @Test
    public void drawerCashOutNeedsTheCashOutRight() throws Exception {
        User bob = user("2222");
        Role server = Manager.getStore().getRole(202);
        Permission cashInRight = Manager.getStore().getPermission(111);
        // The server role gets permission 111 only for this test and the finally block revokes it;
        // even with it granted, the cash-out must be denied.
        server.grant(cashInRight);
        ClockIn clockIn = new ClockIn();
        clockIn.setDate(new Date());
        post("/ui/attendance/" + bob.getId() + "/clockIn", clockIn);
        login("2222");
        try {
            CashOutCashDrawer cashOut = new CashOutCashDrawer();
            cashOut.setCashDrawer(DRAWER);
            assertTrue(((Status)post("/ui/cashInOut/cashDrawer/cashOut", cashOut)).getStatus() instanceof PermissionDenied);
        } finally {
            server.revoke(cashInRight);
            logout();
            post("/ui/attendance/" + bob.getId() + "/clockOut", new ClockOut());
            login("1111");
        }
    }

    @Test
    public void noSaleNeedsManagerForServer() throws Exception {
        User bob = user("2222");
        ClockIn clockIn = new ClockIn();
        clockIn.setDate(new Date());
        post("/ui/attendance/" + bob.getId() + "/clockIn", clockIn);
        login("2222");
        try {
            NoSaleManager.NoSale noSale = new NoSaleManager.NoSale();
            noSale.setDate(new Date());
            noSale.setTerminal(Manager.getTerminal().getId());
            noSale.setUser(bob.getId());
            assertTrue(((Status)post("/ui/cashDrawer/noSale", noSale)).getStatus() instanceof PermissionDenied);
            // The same request succeeds when it is sent with Ann's user as the override.
            assertTrue(((Status)send("POST", "/ui/cashDrawer/noSale", user("1111"), noSale).getMappable()).isSuccess());
        } finally {
            logout();
            post("/ui/attendance/" + bob.getId() + "/clockOut", new ClockOut());
            login("1111");
        }
    }
}
