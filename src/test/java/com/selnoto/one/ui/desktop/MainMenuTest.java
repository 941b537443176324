/*
 * Each test logs in user 1111 through the keypad and ends with Screen.logOut. Setup that the
 * screens do not cover goes through the UI requests (login, logout, cashIn, cashOut, post, get),
 * wrapped in their own login and logout where needed. Tests that cash the drawer in cash it out
 * again in finally. Tests that change store params or start a printer peer restore the params and
 * stop the peer there, so one failure does not leave the next test with an open drawer or a
 * redirected printer.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.ui.Form;
import com.codename1.ui.Label;
import com.selnoto.TestSupport;
import com.selnoto.db.MappableMap;
import com.selnoto.one.ui.AttendanceTable;
import com.selnoto.one.ui.CustomerSetup;
import com.selnoto.one.ui.InterimDeposit;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.PettyCash;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.Report;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.one.ui.StaffCard;
import com.selnoto.one.ui.Table;
import com.selnoto.device.CardData;
import com.selnoto.event.EventMessage;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.User;
import com.codename1.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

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
 * The home screen's main menu as a manager uses it: cash management (a drawer cashed in with its
 * count, an interim deposit and petty cash on it, a tip pool), the reports, the attendance table
 * and its printouts, and the customer setup. The store is opened for the class and closed again if
 * it was closed.
 */
public class MainMenuTest {
    /**
     * True only when openStore reported opening the day, so closeDay closes only a day this class
     * opened.
     */
    private static boolean opened;

    @BeforeClass
    public static void openDay() throws Exception {
        TestSupport.engine();
        // The store is opened through the requests, not the screens, before any test logs in.
        login("1111");
        opened = openStore();
        logout();
    }

    @AfterClass
    public static void closeDay() throws Exception {
        if (opened) {
            login("1111");
            closeStore();
            logout();
        }
    }

    @Before
    public void home() throws Exception {
        logIn("1111");
    }

    @After
    public void loggedOut() throws Exception {
        logOut();
    }

    @Test
    public void drawerCashedInWithItsCount() throws Exception {
        tab("BATCH");
        press("CASH MGMT");
        press("Cash drawers");
        press("CASH IN");
        press("YES");
        // Three 20 bills, one per pass: ADD_2000 opens a keypad for the count, 1 is typed, and the
        // keypad must close before the next press.
        for (int i = 0; i < 3; i++) {
            press(await(() -> find(SelnotoButton.class, b -> "ADD_2000".equals(b.getName()))));
            await(() -> find(Numpad.class) != null);
            keypad("1", "ENTER");
            await(() -> find(Numpad.class) == null);
        }
        // Three times 2000 cents makes 6000, shown as 60.00.
        await(() -> find(Label.class, l -> "60.00".equals(l.getText())) != null);
        press("OK");
        // CASH OUT replacing CASH IN shows the count was taken.
        await(() -> button("CASH OUT") != null);
        try {
            assertTrue(Manager.getStore().isCashedIn(Manager.getTerminal()));
        } finally {
            logOut();
            login("1111");
            // The cash out through the requests gives back the drawer's 6000, the counted 60.00.
            assertEquals(6000, cashOut());
            logout();
        }
    }

    /** BATCH > CASH MGMT > Cash drawers > INTERIM DEPOSIT; the deposit's count field. */
    private static SelnotoInput openInterimDeposit() throws InterruptedException {
        tab("BATCH");
        press("CASH MGMT");
        press("Cash drawers");
        press("INTERIM DEPOSIT");
        return await(() -> within(find(InterimDeposit.class), SelnotoInput.class, i -> true));
    }

    /** A touch on the count field opens the bill count. */
    private static void touchCount(SelnotoInput counted) {
        // The touch lands 5 px inside the field's top left corner and is queued without waiting,
        // since the bill count it opens is a modal.
        touch(() -> {
            Form form = counted.getComponentForm();
            form.pointerPressed(counted.getAbsoluteX() + 5, counted.getAbsoluteY() + 5);
            form.pointerReleased(counted.getAbsoluteX() + 5, counted.getAbsoluteY() + 5);
        });
    }

    @Test
    public void interimDepositAndPettyCashMadeOnTheDrawer() throws Exception {
        // The printer peer listens on the port getPort reports; the params point the terminal's
        // printer at it over TCP/IP and turn on both receipts.
        EscPosPeer printer = new EscPosPeer(0);
        String[] previous = TestSupport.storeParams("TS_PRINTER_CONNECTION_TYPE", "TCP/IP", "TS_PRINTER_URL", "127.0.0.1:" + printer.getPort(),
                "PRINT_INTERIM_DEPOSIT_RECEIPT", "true", "PRINT_PETTY_CASH_RECEIPT", "true");
        cashIn();
        try {
            SelnotoInput counted = openInterimDeposit();
            touchCount(counted);
            press(await(() -> find(SelnotoButton.class, b -> "ADD_2000".equals(b.getName()))));
            keypad("1", "ENTER");
            await(() -> find(Label.class, l -> "20.00".equals(l.getText())) != null);
            press("OK");
            await(() -> find(InterimDeposit.class) != null);
            press("OK");
            // Petty cash of 750 cents as DEBIT and 300 as CREDIT; the slips show them as -7.50 and
            // 3.00, and the drawer keeps them as -750 and 300.
            for (String[] entry : new String[][] {{"750", "DEBIT"}, {"300", "CREDIT"}}) {
                press("PETTY CASH");
                SelnotoInput amount = await(() -> within(find(PettyCash.class), SelnotoInput.class, i -> true));
                edt(() -> {
                    amount.setAmount(Long.parseLong(entry[0]));
                    return true;
                });
                press(entry[1]);
                // The petty cash screen closing marks the entry as sent before the next one
                // starts.
                await(() -> find(PettyCash.class) == null);
            }
            // The slips are printed before the requests answer; the drawer kicks come with them.
            String slips = "";
            // Jobs are read until none comes within 1000 ms; ISO-8859-1 keeps each byte as one
            // character, so the text can be matched.
            for (byte[] job; (job = printer.nextJob(1000)) != null;) {
                slips += new String(job, StandardCharsets.ISO_8859_1);
            }
            // (?s) lets .* cross line breaks; the expected order is the deposit, then the debit,
            // then the credit.
            assertTrue(slips, slips.matches("(?s).*Interim deposit.*Amount: -20\\.00.*Petty cash.*Amount: -7\\.50.*Petty cash.*Amount: 3\\.00.*"));
            // The deposit is kept as -2000 among the drawer's petty cash on the engine's store,
            // which may answer after the slips.
            await(() -> {
                List<Long> served = new ArrayList<>();
                TestSupport.engine().getStore().getCashDrawer(DRAWER).getPettyCash().forEach(p -> served.add(p.getAmount()));
                return served.containsAll(List.of(-2000L, -750L, 300L));
            });
        } finally {
            logOut();
            login("1111");
            cashOut();
            logout();
            TestSupport.storeParams(previous);
            printer.stop();
        }
    }

    @Test
    public void interimDepositCountReopenedAddsToItsTotal() throws Exception {
        cashIn();
        try {
            SelnotoInput counted = openInterimDeposit();
            // counted twice: a 20 bill, then the count reopened with it and a 5 bill added
            for (String[] add : new String[][] {{"ADD_2000", "20.00"}, {"ADD_500", "5.00"}}) {
                touchCount(counted);
                press(await(() -> find(SelnotoButton.class, b -> add[0].equals(b.getName()))));
                keypad("1", "ENTER");
                await(() -> find(Label.class, l -> add[1].equals(l.getText())) != null);
                if (add[1].equals("5.00")) {
                    // Reopened with the earlier 20 bill, the count totals 2000 + 500 = 2500, shown
                    // as 25.00.
                    assertNotNull(edt(() -> find(Label.class, l -> "25.00".equals(l.getText()))));
                }
                press("OK");
                // the count is taken once the deposit's OK is enabled with it
                await(() -> find(InterimDeposit.class) != null && button("OK") != null);
            }
            // The deposit is closed with CANCEL once both counts have been taken.
            press("CANCEL");
        } finally {
            logOut();
            login("1111");
            cashOut();
            logout();
        }
    }

    @Test
    public void tipPoolAddedEditedAndCashedOutByWeight() throws Exception {
        // The tip pooling module is switched on for this test only, and previous is restored in
        // finally.
        String[] previous = TestSupport.storeParams("MODULE_TIP_POOLING", "true");
        EscPosPeer kitchen = new EscPosPeer(9101);
        cashIn();
        try {
            tab("BATCH");
            press("CASH MGMT");
            press("Tip pooling");
            press("TIP POOLING ADD POOL");
            // A pool named bar gets its first member with weight 1 and its second with weight 2;
            // CANCEL then closes the member pick list.
            keyboard("bar");
            select("Ann Miller");
            keypad("1", "ENTER");
            select("Bob Garcia");
            keypad("2", "ENTER");
            press("CANCEL");
            select("bar");
            // The pool's key is read as the first key of the tip pool map, so the map is expected
            // to hold only this pool.
            String pool = (String)((MappableMap)get("/ui/cashInOut/tipPool")).getMap().keySet().iterator().next();
            press("TIP POOLING EDIT POOL");
            // The edit adds a third member with weight 1.
            select("Online Orders");
            keypad("1", "ENTER");
            // Waited for off the EDT: the engine sends the new members under the cash in/out lock
            // and hears back on the EDT.
            for (long end = System.currentTimeMillis() + 30000; Manager.getStore().getTipPoolCashInOut(pool).size() < 3 && System.currentTimeMillis() < end;) {
                Thread.sleep(100);
            }
            // Cash tips are shared by the pool's sales, here Ann's, then by weight.
            String sale = addItem(newOrder(-1, "Pool"), CHEESEBURGER, 1).getRemoteId();
            get("/ui/order/" + sale + "/checkIn");
            // Cash in/out dates are kept to the second: the cash out comes a second after the sale.
            long sold = System.currentTimeMillis() / 1000;
            await(() -> System.currentTimeMillis() / 1000 > sold);
            press("CASH OUT");
            // 1200 cents of cash tips over weights 1, 2 and 1 (a total of 4) are shared as 300,
            // 600 and 300.
            keypad("1200", "ENTER");
            // The pool's label leaving the screen marks the cash out as done.
            await(() -> find(Label.class, l -> "bar".equals(l.getText())) == null);
            Map<String, Long> tips = new TreeMap<>();
            for (com.selnoto.CashInOut member : Manager.getStore().getTipPoolCashInOut(pool)) {
                tips.put(member.getUser().getName(), member.getCashTip());
            }
            assertEquals(Map.of("Ann Miller", 300L, "Bob Garcia", 600L, "Online Orders", 300L), tips);
            // The engine's store must show no member still cashed in while keeping all three
            // members.
            await(() -> TestSupport.engine().getStore().getCashedInTipPoolCashInOut(pool).isEmpty()
                    && TestSupport.engine().getStore().getTipPoolCashInOut(pool).size() == 3);
            get("/ui/order/" + sale + "/payCash");
        } finally {
            logOut();
            login("1111");
            cashOut();
            logout();
            TestSupport.storeParams(previous);
            kitchen.stop();
        }
    }

    /** Selects the row showing the text in the shown table (a pick list, the tip pools). */
    private static void select(String text) throws InterruptedException {
        // Waits for a table that has the row; the selection is then queued without waiting, as a
        // touch is.
        Table table = await(() -> find(Table.class, t -> row(t, text) != null));
        touch(() -> table.selectRow(row(table, text), true));
    }

    private static Table.RowInfo row(Table table, String text) {
        // A row matches on the label text of its first cell; no match gives null.
        return table.getRows().stream().filter(r -> text.equals(((Label)r.getData()[0]).getText())).findFirst().orElse(null);
    }

    @Test
    public void dailyReportViewed() throws Exception {
        tab("REPORTS");
        press("REPORTS");
        press(Selnoto.getResourceBundle().getString("REPORT_DAILY"));
        press("VIEW");
        await(() -> find(Report.class) != null);
        // The report is checked by its END OF REPORT line.
        assertNotNull(edt(() -> find(Label.class, l -> l.getText() != null && l.getText().contains("END OF REPORT"))));
    }

    @Test
    public void attendanceListsTheServerClockedIn() throws Exception {
        long bob = user("2222").getId();
        ClockIn clockIn = new ClockIn();
        clockIn.setDate(new Date());
        // User 2222 is clocked in through the requests; the finally block clocks the user out
        // whatever the table shows.
        post("/ui/attendance/" + bob + "/clockIn", clockIn);
        try {
            tab("TOOLS");
            press("ATTENDANCE");
            await(() -> find(AttendanceTable.class) != null);
            assertNotNull(await(() -> find(Label.class, l -> "Bob Garcia".equals(l.getText()))));
        } finally {
            ClockOut clockOut = new ClockOut();
            clockOut.setDate(new Date());
            post("/ui/attendance/" + bob + "/clockOut", clockOut);
        }
    }

    @Test
    public void attendancePrintedForEachTab() throws Exception {
        EscPosPeer printer = new EscPosPeer(0);
        String[] previous = TestSupport.storeParams("TS_PRINTER_CONNECTION_TYPE", "TCP/IP", "TS_PRINTER_URL", "127.0.0.1:" + printer.getPort());
        long ann = user("1111").getId(), bob = user("2222").getId();
        ClockIn clockIn = new ClockIn();
        clockIn.setDate(new Date());
        // User 1111 is clocked in and out, and user 2222 is clocked in and on break, so each tab
        // lists a different set.
        post("/ui/attendance/" + ann + "/clockIn", clockIn);
        post("/ui/attendance/" + ann + "/clockOut", new ClockOut());
        post("/ui/attendance/" + bob + "/clockIn", clockIn);
        get("/ui/attendance/" + bob + "/break");
        try {
            tab("TOOLS");
            press("ATTENDANCE");
            await(() -> find(AttendanceTable.class) != null);
            String[] tabs = {"ALL", "CLOCKED IN", "BREAK"}, printed = new String[3];
            for (int i = 0; i < 3; i++) {
                String name = tabs[i];
                // a tab is selected once it has filled the table; a press is done once its print has returned
                PlainButton tab = await(() -> find(PlainButton.class, b -> b.isEnabled() && name.equals(b.getText())));
                press(tab);
                // A disabled tab is the selected one, so this waits for the selection to take.
                await(() -> !tab.isEnabled());
                // The PRINT press is waited on for 30 s, then its job is read within 10 s.
                press("PRINT").get(30, TimeUnit.SECONDS);
                printed[i] = new String(printer.nextJob(10000), StandardCharsets.ISO_8859_1);
            }
            assertTrue(printed[0], printed[0].contains("Ann Miller") && printed[0].contains("Bob Garcia"));
            // CLOCKED IN lists only user 2222 and shows no break; BREAK lists that user on break.
            assertTrue(printed[1], !printed[1].contains("Ann Miller") && printed[1].contains("Bob Garcia") && !printed[1].contains("BREAK"));
            assertTrue(printed[2], printed[2].contains("BREAK") && printed[2].contains("Bob Garcia"));
        } finally {
            post("/ui/attendance/" + bob + "/clockOut", new ClockOut());
            TestSupport.storeParams(previous);
            printer.stop();
        }
    }

    @Test
    public void staffCardKeptByItsUserWhenTheMoveIsDeclined() throws Exception {
        byte[] card = "%B1111^MILLER/ANN^".getBytes(StandardCharsets.ISO_8859_1);
        User ann = user("1111"), bob = user("2222");
        // The card's track is put on user 1111's object so Manager's store maps the card to that
        // user.
        ann.setTrack1(card);
        try {
            tab("SETUP");
            press(await(() -> action("MAIN_MENU_SETUP")));
            StaffCard staff = await(() -> find(StaffCard.class));
            edt(() -> {
                Table table = within(staff, Table.class, t -> true);
                // User 2222's row is selected, making that user the target of the association.
                table.selectRow(table.getRows().stream().filter(r -> r.getObject() == bob).findFirst().get(), true);
                return true;
            });
            CardData swiped = new CardData();
            // The swipe carries the same track Base64-encoded, as a card reader event would.
            swiped.setTrack1(new String(Base64.encode(card)));
            staff.fireEvent(new EventMessage(swiped));
            press(Selnoto.getResourceBundle().getString("ASSOCIATE_USER"));
            // NO declines moving the card from its current user.
            press("NO");
            // the button asks for a new swipe once the association is done, or a notice tells the card was posted
            await(() -> find(Notification.class) != null
                    || within(staff, SelnotoButton.class, b -> Selnoto.getResourceBundle().getString("SWIPE_CARD").equalsIgnoreCase(b.getText())) != null);
            // Neither the terminal's nor the engine's copy of user 2222 got the track, and the
            // card still maps to user 1111.
            assertNull(bob.getTrack1());
            assertNull(TestSupport.engine().getStore().getUser(bob.getId()).getTrack1());
            assertEquals(ann, Manager.getStore().getUser(card));
        } finally {
            ann.setTrack1(null);
            // If the move happened anyway, the track is cleared locally and deleted through the
            // requests, so later swipes stay with user 1111.
            if (bob.getTrack1() != null) {
                bob.setTrack1(null);
                send("DELETE", "/ui/user/" + bob.getId() + "/track1", null);
            }
        }
    }

    @Test
    public void customerSaved() throws Exception {
        tab("SETUP");
        press("CUSTOMER SETUP");
        CustomerSetup setup = await(() -> find(CustomerSetup.class));
        String cell = Selnoto.getResourceBundle().getString("CELL_NUMBER");
        edt(() -> {
            // The first input on the setup is taken as the name; the cell field is found by its
            // name, the CELL_NUMBER resource string.
            find(SelnotoInput.class).setText("Dana Cruz");
            find(SelnotoInput.class, i -> cell.equals(i.getName())).setText("5550142");
            return true;
        });
        press("SAVE");
        await(() -> find(CustomerSetup.class) == null);
        // The customer the closed setup holds carries the id the save gave it.
        Customer saved = (Customer)setup.getCustomer();
        assertTrue(saved.getId() > 0);
        assertEquals("Dana Cruz", saved.getName());
        assertEquals("5550142", saved.getCellNumber());
    }
}
