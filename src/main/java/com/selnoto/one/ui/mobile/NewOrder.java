/*
 * Shows a modal panel of buttons built from the store's main-menu response and routes each
 * button's action string to the matching flow. The constructor fetches "/ui/store/mainMenu" and
 * wraps the menu's new-order entries in SelnotoButtons inside a VButtonBar. A press runs
 * processButton, which cancels the current order, closes this panel and shows a processing
 * indicator. It then handles the action on the EDT through invokeAndBlock and callSeriallyAndWait.
 * Callers use show(), since the constructor is private.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.CustomerOrder;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.Deposits;
import com.selnoto.one.ui.DriveThru;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Gift;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SearchCustomer;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.MainMenu;

import java.util.ArrayList;
import java.util.List;

public class NewOrder extends Container {
    private final int margin = Utilities.getMargin();

    private NewOrder() {
        super(new BorderLayout());

        final List<Component> list = new ArrayList<>();

        try {
            ResponseEventMessage responseEventMessage = FormManager.WSSERVICE.getRequest("/ui/store/mainMenu");
            // If the response holds no MainMenu, or the request throws and the exception is
            // logged, the list stays empty and an empty button bar is still added.
            if (responseEventMessage.getMappable() instanceof MainMenu) {
                MainMenu mainMenu = (MainMenu) responseEventMessage.getMappable();
                int fontSize = Configuration.getSystemButtonFontSize();
                for (Mappable button : mainMenu.getNewOrder()) {
                    final Button b = (Button) button;
                    final SelnotoButton btn = new SelnotoButton(b, fontSize);
                    // The listener captures the menu Button b, not the UI button, so processButton
                    // reads the action, label and URL from the menu data.
                    btn.addActionListener(evt -> {
                        processButton(b);
                    });
                    btn.setTextPosition(Component.BOTTOM);
                    list.add(btn);
                }
            }

        } catch (Exception e) {
            Log.e(e);
        }

        add(BorderLayout.CENTER, new VButtonBar(list));

    }


    private void processButton(Button button) {
        // The current order is cancelled before any branch runs, so it is gone even if the
        // customer search later returns nothing.
        FormManager.cancelOrder();
        Utilities.close(NewOrder.this);
        AsyncModal.showProcessing();
        try {
            Display.getInstance().invokeAndBlock(() -> {

                Display.getInstance().callSeriallyAndWait(() -> {

                    // "NEW_ORDER_-3" opens the area layout only when MODULE_TABLE_LAYOUT parses as
                    // true and the store has an area layout. Otherwise it fails this test and
                    // reaches newOrder through the next branch.
                    if (button.getAction().equals("NEW_ORDER_-3") &&
                            Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TABLE_LAYOUT")) &&
                            Manager.getStore().hasAreaLayout()) {

                        FormManager.areaLayout((Area) Manager.getTerminal().getAreaDisplayed());

                    } else if (!button.getAction().equals("NEW_ORDER_-2") &&
                            !button.getAction().equals("NEW_ORDER_-11") &&
                            !(button.getAction().equals("NEW_ORDER_-1") && Manager.getStore().getBooleanParam("TAKE_OUT_SEARCH_CUSTOMER")) &&
                            !(button.getAction().equals("NEW_ORDER_-12") && Manager.getStore().getBooleanParam("PICK_UP_SEARCH_CUSTOMER"))) {

                        // Checks run in order, and an action that matches none of them does
                        // nothing.
                        if (button.getAction().startsWith("URL_")) {
                            Utilities.openExternalUrl(button.getLabel(), button.getUrl());
                        } else if (button.getAction().equals("NEW_ORDER_-10")) {
                            DriveThru.show();
                        } else if (button.getAction().startsWith("NEW_ORDER_") || button.getAction().equals("MAIN_MENU_QUICK_SALE")) {
                            newOrder(button);
                        } else if (button.getAction().equals("MAIN_MENU_GIFT")) {
                            Gift.show();
                        } else if (button.getAction().equals("MAIN_MENU_DEPOSITS")) {
                            Deposits.show();
                        }

                    } else {
                        // Only the four NEW_ORDER_ actions excluded above reach this point, so
                        // substring(10) leaves a number, e.g. "NEW_ORDER_-12" gives -12.
                        int orderType = Integer.parseInt(button.getAction().substring(10));
                        SearchCustomer.CustomerInfo customerInfo = SearchCustomer.show();
                        // With no customer chosen, no order is created.
                        if (customerInfo.getCustomer() != null) {
                            // Delivery and catering also pass whether the customer was just
                            // created.
                            if(orderType == CustomerOrder.TYPE_DELIVERY || orderType == CustomerOrder.TYPE_CATERING) {
                                FormManager.newOrderDelivery(orderType, customerInfo.getCustomer(), customerInfo.isNew());
                            } else {
                                FormManager.newOrderCustomer(orderType, customerInfo.getCustomer());
                            }
                        }
                    }
                });
            });
        } finally {
            // The indicator is disposed even if the order flow throws.
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Strips the 10-character "NEW_ORDER_" prefix, so "NEW_ORDER_-3" calls
     * FormManager.newOrder(-3).
     */
    private void newOrder(Button button) {
        if (button.getAction().startsWith("NEW_ORDER_")) {
            int orderType = Integer.parseInt(button.getAction().substring(10));
            FormManager.newOrder(orderType);
        } else if (button.getAction().equals("MAIN_MENU_QUICK_SALE")) {
            FormManager.newOrderQS();
        }
    }

    public static void show() {
        new Modal(Selnoto.getResourceBundle().getString("NEW_ORDER"), new NewOrder()).show();
    }

}
