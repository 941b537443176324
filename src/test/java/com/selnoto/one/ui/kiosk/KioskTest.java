/*
 * Runs the UI as a self-order kiosk by setting the terminal's kiosk params and restarting the UI
 * before each test. After the restart the kiosk logs in as user 301 and shows its start screen. A
 * shared helper walks a guest from DINE IN through the lunch menu to the review screen. The
 * teardown removes the params, cancels any open order and logs out, so tests that follow see the
 * desktop again.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Label;
import com.selnoto.TestSupport;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.touchscreen.Manager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.selnoto.one.ui.Screen.*;
import static com.selnoto.touchscreen.rest.internal.ui.UiRequests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A self-order kiosk (terminal params TS_KIOSK, TS_KIOSK_USER_ID): it starts on its own start
 * screen, logged in as its user, and a guest orders from the online menu, reviews the order and
 * starts over. The store is opened for the class and closed again if it was closed.
 */
public class KioskTest {
    /**
     * Set only when openDay opened the store, so closeDay leaves an already open store open.
     */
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
    public void kiosk() throws Exception {
        // The params must be in place before startUI, which is what makes the UI come up in kiosk
        // mode.
        Manager.getTerminal().addParam("TS_KIOSK", "true");
        Manager.getTerminal().addParam("TS_KIOSK_USER_ID", "301");
        // startUI builds forms, so it runs on the EDT.
        edt(() -> {
            FormManager.startUI();
            return true;
        });
    }

    @After
    public void desktopAgain() throws Exception {
        // The params are removed before logging out so the terminal is no longer a kiosk for the
        // next test class.
        Manager.getTerminal().removeParam("TS_KIOSK");
        Manager.getTerminal().removeParam("TS_KIOSK_USER_ID");
        if (Manager.getOrderManager().getOrder() != null) {
            get("/ui/order/cancel");
        }
        logOut();
    }

    /** Dine in, one cheeseburger added from the lunch menu, then the review screen. */
    private static void orderACheeseburgerAndCheckOut() throws Exception {
        press("DINE IN");
        await(() -> FormManager.getCurrent() instanceof MenuScreen);
        tap("Lunch Menu");
        tap("Cheeseburger");
        await(() -> FormManager.getCurrent() instanceof SelectionScreen);
        tap("ADD TO ORDER");
        // Back on the menu with a subtotal of 1195 shows that ADD TO ORDER put the cheeseburger on
        // the order.
        await(() -> FormManager.getCurrent() instanceof MenuScreen && FormManager.getCheckedOutOrder().getSubTotal() == 1195);
        press("CHECKOUT");
        await(() -> FormManager.getCurrent() instanceof ReviewScreen);
    }

    @Test
    public void guestOrdersReviewsAndStartsOver() throws Exception {
        // Both the start screen and a logged-in user are awaited, because the kiosk logs in after
        // the UI restarts.
        await(() -> FormManager.getCurrent() instanceof StartScreen && Manager.getUser() != null);
        // The logged-in user is the one named by TS_KIOSK_USER_ID.
        assertEquals(301, Manager.getUser().getId());
        orderACheeseburgerAndCheckOut();
        // The review screen lists the item in a SpanLabel.
        await(() -> find(SpanLabel.class, l -> "Cheeseburger".equals(l.getText())));
        press("START OVER");
        await(() -> FormManager.getCurrent() instanceof StartScreen);
        // START OVER drops the order instead of keeping it.
        assertNull(Manager.getOrderManager().getOrder());
    }

    @Test
    public void editRefusedForStockKeepsTheItem() throws Exception {
        await(() -> FormManager.getCurrent() instanceof StartScreen && Manager.getUser() != null);
        get("/ui/recipe/601/availability/1");
        try {
            orderACheeseburgerAndCheckOut();
            // the row's edit button, then plus: two burgers where one is left
            press(await(() -> find(SelnotoButton.class, b -> b.isEnabled() && b.getBgColor() == 0x275278)));
            await(() -> FormManager.getCurrent() instanceof SelectionScreen);
            press(await(() -> find(SelnotoButton.class, b -> b.isEnabled() && b.getBgColor() == 0x0c0d34)));
            // The awaited "x2" label shows the plus has taken effect on the selection screen
            // before SAVE is tried.
            await(() -> find(Label.class, l -> "x2".equals(l.getText())));
            tap("SAVE");
            // SAVE is refused because only one is available, and CANCEL returns to the review
            // screen.
            press("CANCEL");
            await(() -> FormManager.getCurrent() instanceof ReviewScreen);
            // The order still holds a single burger at 1195.
            assertEquals(1195, Manager.getOrderManager().getOrder().getSubTotal());
        } finally {
            get("/ui/recipe/601/availability");
        }
    }
}
