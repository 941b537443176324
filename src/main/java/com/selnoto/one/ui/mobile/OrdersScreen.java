/*
 * Builds the home screen, with the open-order list in the centre and two rows of action buttons
 * below it. The top row holds tips, payment terminal, disable terminal and new order, and the
 * bottom row holds logout, health, customer setup and quick sale. Tips, new order, logout and
 * health are always shown, and the others appear only when store settings or user grants allow.
 * Each row is a one-row grid, and margins are split so neighbouring buttons share one margin-wide
 * gap. disableTerminal switches to the login screen, asks the server to disable the terminal and
 * logs out. It returns to the saved screen when any step fails.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.CustomerOrder;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Health;
import com.selnoto.one.ui.HomeAdapter;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.OrderList;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PaymentTerminal;
import com.selnoto.one.ui.Tips;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Table cell events from the order list go to this instance through the listener set in the
 * constructor.
 */
public class OrdersScreen extends HomeAdapter {
    private final int margin = Utilities.getMargin();
    /**
     * Shared starting builder, so every button puts its text below the icon.
     */
    private final SelnotoButton.Builder base = new SelnotoButton.Builder().setTextPosition(Component.BOTTOM);
    private final SelnotoButton status = new SelnotoButton.Builder(base)
            .setIcon("system-status")
            .setText(Selnoto.getResourceBundle().getString("HEALTH").toUpperCase())
            .addActionListener(e -> Health.show())
            .setMargin(0, 0, 0, 0)
            .build();

    private final SelnotoButton newOrder = new SelnotoButton.Builder(base)
            .setText(Selnoto.getResourceBundle().getString("NEW").toUpperCase())
            .setIcon("add")
            .addActionListener(e -> newOrderPopup())
            .setMargin(0, 0, 0, 0)
            .build();

    public OrdersScreen() {
        super(new BorderLayout());

        List<Component> top = new ArrayList<>();
        List<Component> bottom = new ArrayList<>();

        SelnotoButton tip = new SelnotoButton.Builder(base)
                .setText(Selnoto.getResourceBundle().getString("MAIN_MENU_TIPS").toUpperCase())
                .setIcon("tips")
                .addActionListener(e -> Tips.show())
                .setMargin(0, 0, 0, 0)
                .build();

        SelnotoButton logout = new SelnotoButton.Builder(base)
                .setText(Selnoto.getResourceBundle().getString("MAIN_MENU_LOGOUT").toUpperCase())
                .setBgColor(0xd5305a)
                .setIcon("logout")
                .addActionListener(e -> FormManager.logout())
                .setMargin(0, 0, 0, 0)
                .build();

        // The list width is the display width less the screen margin on both sides, matching the
        // margin set on this container further down.
        orderList = new OrderList("open", Display.getInstance().getDisplayWidth() - margin * 2);
        orderList.getTable().setCellListener(this);

        top.add(tip);
        // The payment terminal button appears only when getPaymentTerminalCount(true) is above
        // zero.
        if(Manager.getStore().getPaymentTerminalCount(true) >  0) {
            top.add(new SelnotoButton.Builder(base)
                    .setText(Selnoto.getResourceBundle().getString("PAYMENT_TERMINAL").toUpperCase())
                    .setIcon("payment-terminal")
                    .addActionListener(e -> new Modal(Selnoto.getResourceBundle().getString("PAYMENT_TERMINAL"),
                            new PaymentTerminal()).showSerially())
                    .setMargin(0, 0, 0, 0)
                    .build());
        }

        if (Manager.getUser().isGranted("ENABLE_DISABLE_TERMINAL")) {
            top.add(new SelnotoButton.Builder(base)
                    .setText(Selnoto.getResourceBundle().getString("TERMINAL_DISABLE").toUpperCase())
                    .setIcon("disable")
                    .addActionListener(evt -> disableTerminal())
                    .setMargin(0, 0, 0, 0)
                    .build());
        }
        top.add(newOrder);
        bottom.add(logout);
        bottom.add(status);
        // Customer setup needs both the MODULE_CUSTOMER_ACCOUNTS store parameter parsed as true
        // and the CUSTOMER_SETUP grant.
        if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_CUSTOMER_ACCOUNTS")) && Manager.getUser().isGranted("CUSTOMER_SETUP")) {
            bottom.add(new SelnotoButton.Builder(base)
                    .setText(Selnoto.getResourceBundle().getString("CUSTOMER").toUpperCase())
                    .setIcon("customer")
                    .addActionListener(e -> CustomerSetup.show())
                    .setMargin(0, 0, 0, 0)
                    .build());
        }
        // Quick sale is offered unless QS_DISABLED is set, and only if the store supports at least
        // one of these seven order types.
        if (!Configuration.getBooleanParam("QS_DISABLED") && (Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_TAKE_OUT) || Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_DINE_IN) || Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_DELIVERY) || Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_DRIVE_THRU) || Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_PICK_UP) || Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_RETAIL) || Manager.getStore().isOrderTypeSupported(CustomerOrder.TYPE_CURBSIDE))) {
            bottom.add(new SelnotoButton.Builder(base)
                    .setText(Selnoto.getResourceBundle().getString("MAIN_MENU_QUICK_SALE").toUpperCase())
                    .setIcon("quick-service")
                    .addActionListener(e -> FormManager.newOrderQS())
                    .setMargin(0, 0, 0, 0)
                    .build());
        }


        // One row with a column per button. Each row always holds at least two buttons, so the
        // column count is never zero.
        Container topButtons = new Container(new GridLayout(1, top.size()));
        Container bottomButtons = new Container(new GridLayout(1, bottom.size()));

        for (int i = 0; i < top.size(); i++) {
            // Only SelnotoButton instances are added to these lists, so the cast holds.
            SelnotoButton selnotoButton = (SelnotoButton)top.get(i);
            Style s = selnotoButton.getAllStyles();
            // Top-row buttons get half a margin below and bottom-row buttons half a margin above,
            // giving one full margin between the rows.
            s.setMarginBottom(margin/2);
            // Inner sides get half a margin each and outer edges none. For three buttons, the
            // first gets right only, the middle both sides, and the last left only.
            if (i > 0) {
                s.setMarginLeft(margin/2);
            }
            if (i < top.size()-1) {
                s.setMarginRight(margin/2);
            }
            topButtons.add(selnotoButton);
        }

        for (int i = 0; i < bottom.size(); i++) {
            // The cast holds here too, because the bottom list also receives only SelnotoButtons.
            SelnotoButton selnotoButton = (SelnotoButton)bottom.get(i);
            Style s = selnotoButton.getAllStyles();
            s.setMarginTop(margin/2);
            if (i > 0) {
                s.setMarginLeft(margin/2);
            }
            if (i < bottom.size()-1) {
                s.setMarginRight(margin/2);
            }
            bottomButtons.add(selnotoButton);
        }

        getAllStyles().setMargin(margin, margin, margin, margin);

        // Keeps the order list inside the device's safe area.
        orderList.setSafeArea(true);

        add(BorderLayout.CENTER, orderList);
        // Stacks the top row above the bottom row at the bottom of the screen.
        add(BorderLayout.SOUTH, BoxLayout.encloseY(topButtons, bottomButtons));

    }


    /**
     * Parses the order type after the 10-character "NEW_ORDER_" prefix, e.g. "NEW_ORDER_-1" gives
     * -1.
     */
    private void newOrder(Button button) {
        if (button.getAction().startsWith("NEW_ORDER_")) {
            int orderType = Integer.parseInt(button.getAction().substring(10));
            FormManager.newOrder(orderType);
        } else if (button.getAction().equals("MAIN_MENU_QUICK_SALE")) {
            FormManager.newOrderQS();
        }
    }

    /**
     * Opens the NewOrder modal, which lists the store's configured order types.
     */
    private void newOrderPopup() {
        NewOrder.show();
    }

    /**
     * Runs only after a yes/no confirmation. The current screen is saved before the login screen
     * is shown, so it can be restored.
     */
    private void disableTerminal() {
        if (Options.yesNo(Selnoto.getResourceBundle().getString("TERMINAL_DISABLE"), Selnoto.getResourceBundle().getString("TERMINAL_DISABLE_CONFIRM"))) {
            Container cnt = FormManager.getCurrent();
            FormManager.showLogin();
            // Becomes true only when the server returns a successful Status and logout(false)
            // completes without throwing.
            boolean success = false;
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage responseEventMessage = FormManager.WSSERVICE.getRequest("/ui/terminal/enable/false");
                // A null response or one holding no Status leaves success false.
                if (responseEventMessage != null && responseEventMessage.getMappable() instanceof Status) {
                    if (((Status) responseEventMessage.getMappable()).isSuccess()) {
                        try {
                            FormManager.logout(false);
                            success = true;
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
                if (!success) {
                    // On any failure the user is taken back from the login screen to the saved
                    // screen.
                    FormManager.show(cnt);
                }
            }
        }
    }
}
