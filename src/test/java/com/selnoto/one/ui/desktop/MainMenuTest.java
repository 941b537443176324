package com.selnoto.one.ui.desktop;

import com.codename1.ui.Label;
import com.selnoto.TestSupport;
import com.selnoto.one.ui.AttendanceTable;
import com.selnoto.one.ui.CustomerSetup;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.Report;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.ClockIn;
import com.selnoto.touchscreen.ui.ClockOut;

import java.nio.charset.StandardCharsets;
import java.util.Date;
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
import static org.junit.Assert.assertTrue;

/**
 * The home screen's main menu as a manager uses it: cash management (a drawer cashed in with its
 * count), the reports, the attendance table and its printouts, and the customer setup. The store is
 * opened for the class and closed again if it was closed.
 */
public class MainMenuTest {
    private static boolean opened;

    @BeforeClass
    public static void openDay() throws Exception {
        TestSupport.engine();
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
        for (int i = 0; i < 3; i++) {
            press(await(() -> find(SelnotoButton.class, b -> "ADD_2000".equals(b.getName()))));
            await(() -> find(Numpad.class) != null);
            keypad("1", "ENTER");
            await(() -> find(Numpad.class) == null);
        }
        await(() -> find(Label.class, l -> "60.00".equals(l.getText())) != null);
        press("OK");
        await(() -> button("CASH OUT") != null);
        try {
            assertTrue(Manager.getStore().isCashedIn(Manager.getTerminal()));
        } finally {
            logOut();
            login("1111");
            assertEquals(6000, cashOut());
            logout();
        }
    }

    @Test
    public void dailyReportViewed() throws Exception {
        tab("REPORTS");
        press("REPORTS");
        press(Selnoto.getResourceBundle().getString("REPORT_DAILY"));
        press("VIEW");
        await(() -> find(Report.class) != null);
        assertNotNull(edt(() -> find(Label.class, l -> l.getText() != null && l.getText().contains("END OF REPORT"))));
    }

    @Test
    public void attendanceListsTheServerClockedIn() throws Exception {
        long bob = user("2222").getId();
        ClockIn clockIn = new ClockIn();
        clockIn.setDate(new Date());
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
                await(() -> !tab.isEnabled());
                press("PRINT").get(30, TimeUnit.SECONDS);
                printed[i] = new String(printer.nextJob(10000), StandardCharsets.ISO_8859_1);
            }
            assertTrue(printed[0], printed[0].contains("Ann Miller") && printed[0].contains("Bob Garcia"));
            assertTrue(printed[1], !printed[1].contains("Ann Miller") && printed[1].contains("Bob Garcia") && !printed[1].contains("BREAK"));
            assertTrue(printed[2], printed[2].contains("BREAK") && printed[2].contains("Bob Garcia"));
        } finally {
            post("/ui/attendance/" + bob + "/clockOut", new ClockOut());
            TestSupport.storeParams(previous);
            printer.stop();
        }
    }

    @Test
    public void customerSaved() throws Exception {
        tab("SETUP");
        press("CUSTOMER SETUP");
        CustomerSetup setup = await(() -> find(CustomerSetup.class));
        String cell = Selnoto.getResourceBundle().getString("CELL_NUMBER");
        edt(() -> {
            find(SelnotoInput.class).setText("Dana Cruz");
            find(SelnotoInput.class, i -> cell.equals(i.getName())).setText("5550142");
            return true;
        });
        press("SAVE");
        await(() -> find(CustomerSetup.class) == null);
        Customer saved = (Customer)setup.getCustomer();
        assertTrue(saved.getId() > 0);
        assertEquals("Dana Cruz", saved.getName());
        assertEquals("5550142", saved.getCellNumber());
    }
}
