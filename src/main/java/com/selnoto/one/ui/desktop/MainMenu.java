/*
 * Builds the desktop main menu panel from a menu definition fetched from the server, then routes
 * each button press to a screen or a server request based on the button's action string. The
 * constructor sizes and names six button bars and calls getMainMenu. That method copies the six
 * server button groups and hands off to updateMainMenu, which wraps them, adds a tab for each
 * non-empty group and lays the bars out. Every click goes through processButton, which first calls
 * FormManager.cancelOrder and then dispatches. Opening and closing the store call themselves again
 * with the same request object when the server asks for more input, and refresh ties the
 * close-store button's enabled state to whether the store is open.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.util.Resources;
import com.selnoto.CustomerOrder;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.AttendanceTable;
import com.selnoto.one.ui.AuthRequests;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.CashManagement;
import com.selnoto.one.ui.CashManagementCashDrawers;
import com.selnoto.one.ui.Deposits;
import com.selnoto.one.ui.DriveThru;
import com.selnoto.one.ui.Dropdown;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Gift;
import com.selnoto.one.ui.Health;
import com.selnoto.one.ui.HomeAdapter;
import com.selnoto.one.ui.ItemButton;
import com.selnoto.one.ui.ItemsOrdered;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.OrderList;
import com.selnoto.one.ui.OrderWindow;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoTab;
import com.selnoto.one.ui.PaymentTerminal;
import com.selnoto.one.ui.PettyCash;
import com.selnoto.one.ui.PrintReceipt;
import com.selnoto.one.ui.Reports;
import com.selnoto.one.ui.Sacoa;
import com.selnoto.one.ui.SearchCustomer;
import com.selnoto.one.ui.StaffCard;
import com.selnoto.one.ui.Tips;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.mobile.CustomerSetup;
import com.selnoto.rest.internal.Shrink;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.NoSaleManager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CashInCashDrawer;
import com.selnoto.touchscreen.ui.CashOutCashDrawer;
import com.selnoto.touchscreen.ui.CloseStore;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.OpenStore;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Report;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Menu panel with a tab strip on top, five group bars stacked in the center, and the main bar at
 * the bottom.
 */
public class MainMenu extends Container {

    /**
     * Server-defined buttons for each group, filled by getMainMenu. If the request fails or
     * returns no menu, they stay null and updateMainMenu is never called.
     */
    private ArrayList<Button> newOrder;
    private ArrayList<Button> batch;
    private ArrayList<Button> reports;
    private ArrayList<Button> setup;
    private ArrayList<Button> tools;
    private ArrayList<Button> main;
    
    /**
     * Wrappers built by updateMainMenu from the matching server list, in the same order. Each
     * wrapper's listener dispatches on its own server Button.
     */
    private ArrayList<SelnotoButton> newOrderButtons;
    private ArrayList<SelnotoButton> batchButtons;
    private ArrayList<SelnotoButton> reportsButtons;
    private ArrayList<SelnotoButton> setupButtons;
    private ArrayList<SelnotoButton> toolsButtons;
    private ArrayList<SelnotoButton> mainButtons;
    
    /**
     * Margin used above the main bar and above the OK button in the bar-code modal.
     */
    private final int margin = Utilities.getMargin();
    /**
     * One bar per group. The first five share the center cell through a LayeredLayout, and swapBar
     * keeps at most one of them visible.
     */
    private final ButtonBar newOrderBar = new ButtonBar();
    private final ButtonBar batchBar = new ButtonBar();
    private final ButtonBar reportsBar = new ButtonBar();
    private final ButtonBar toolsBar = new ButtonBar();
    private final ButtonBar setupBar = new ButtonBar();
    private final ButtonBar mainBar = new ButtonBar();

    /**
     * Collects the main-bar wrappers whose action is MAIN_MENU_REFRESH. It is replaced with a new
     * list on each updateMainMenu call.
     */
    private ArrayList<SelnotoButton> orders = new ArrayList<>();
    /**
     * Wrapper of the batch button whose action is MAIN_MENU_CLOSE_STORE, enabled by refresh only
     * while the store is open. It stays null if the menu has no such button, and refresh then does
     * nothing.
     */
    private SelnotoButton closeStore;
    private boolean init = false;
    private Resources RES = Resources.getGlobalResources();
    /**
     * Receives showOrders when the MAIN_MENU_REFRESH button is pressed.
     */
    private HomeAdapter home;

    public MainMenu(HomeAdapter home, int width) {
        // The tab strip goes NORTH, the stacked group bars CENTER and the main bar SOUTH.
        super(new BorderLayout());
        this.home = home;
        newOrderBar.setFixedWidth(width);
        batchBar.setFixedWidth(width);
        reportsBar.setFixedWidth(width);
        toolsBar.setFixedWidth(width);
        setupBar.setFixedWidth(width);
        mainBar.setFixedWidth(width);
        
        newOrderBar.setName("NEW_ORDER_BAR");
        batchBar.setName("BATCH_BAR");
        reportsBar.setName("REPORTS_BAR");
        toolsBar.setName("TOOLS_BAR");
        setupBar.setName("SETUP_BAR");
        mainBar.setName("MAIN_BAR");
        
        // Only the five stacked bars are made the same size, so switching tabs does not change the
        // center's size; the main bar sizes on its own.
        setSameSize(newOrderBar, batchBar, reportsBar, toolsBar, setupBar);
        
        // Called last because updateMainMenu adds the bars that were configured above to this
        // container.
        getMainMenu();
    }
    
    /**
     * Wraps every server Button in an SelnotoButton with the label under the icon. Clicks are
     * dispatched through processButton by the button's action string.
     */
    private void updateMainMenu() {
        // One font size from Configuration applies to every button in every group.
        int fontSize = Configuration.getMainMenuFontSize();
        SelnotoTab tab = new SelnotoTab();
        
        orders = new ArrayList<>();
        newOrderButtons = new ArrayList<>();
        // Each lambda captures its own server Button b, so a click dispatches on that button's
        // action and not on the loop's last value.
        for(Button b : newOrder) {
            SelnotoButton btn = new SelnotoButton(b, fontSize);
            btn.setTextPosition(Component.BOTTOM);
            btn.addActionListener(evt -> {
                processButton(b);
            });
            newOrderButtons.add(btn);

            // The SACOA button's icon is replaced after construction with a bundled logo scaled to
            // 25 pixels high.
            if (b.getAction().equals("SACOA")) {
                btn.setIcon(Resources.getGlobalResources().getImage("sacoa_logo.png").scaledHeight(25));
            }
        }
        
        batchButtons = new ArrayList<>();
        for(Button b : batch) {
            SelnotoButton btn = new SelnotoButton(b, fontSize);
            btn.setTextPosition(Component.BOTTOM);
            btn.addActionListener(evt -> {
                processButton(b);
            });
            // Kept so refresh can enable or disable closing the store later.
            if (b.getAction().equals("MAIN_MENU_CLOSE_STORE")) {
                closeStore = btn;
            }
            
            batchButtons.add(btn);
        }
        
        reportsButtons = new ArrayList<>();
        for(Button b : reports) {
            SelnotoButton btn = new SelnotoButton(b, fontSize);
            btn.setTextPosition(Component.BOTTOM);
            btn.addActionListener(evt -> {
                processButton(b);
            });
            reportsButtons.add(btn);
        }
        
        toolsButtons = new ArrayList<>();
        for(Button b : tools) {
            SelnotoButton btn = new SelnotoButton(b, fontSize);
            btn.setTextPosition(Component.BOTTOM);
            btn.addActionListener(evt -> {
                processButton(b);
            });
            toolsButtons.add(btn);
        }
        
        setupButtons = new ArrayList<>();
        for(Button b : setup) {
            SelnotoButton btn = new SelnotoButton(b, fontSize);
            btn.setTextPosition(Component.BOTTOM);
            btn.addActionListener(evt -> {
                processButton(b);
            });
            setupButtons.add(btn);
        }
        
        mainButtons = new ArrayList<>();
        for(Button b : main) {
            SelnotoButton btn = new SelnotoButton(b, fontSize);
            btn.setTextPosition(Component.BOTTOM);
            btn.addActionListener(evt -> {
                processButton(b);
            });
            // The refresh button starts selected and is also recorded in orders.
            if (b.getAction().equals("MAIN_MENU_REFRESH")) {
                orders.add(btn);
                btn.setSelected(true);
            }
            mainButtons.add(btn);
        }
        
        // Tab indices stay fixed at 0 to 4 whatever tabs are present. For example, with no
        // new-order buttons, the first tab shown is Batch and it still calls swapBar(1).
        if (!newOrderButtons.isEmpty()) {
            tab.add(Selnoto.getResourceBundle().getString("NEW_ORDER").toUpperCase(), () -> {
                swapBar(0);
            });
        }
        if (!batchButtons.isEmpty()) {
            tab.add("Batch", () -> {
                swapBar(1);
            });
        }
        if (!reportsButtons.isEmpty()) {
            tab.add("Reports", () -> {
                swapBar(2);
            });
        }
        if (!toolsButtons.isEmpty()) {
            tab.add("Tools", () -> {
                swapBar(3);
            });
        }
        if (!setupButtons.isEmpty()) {
            tab.add("Setup", () -> {
                swapBar(4);
            });
        }
        
        // The five group bars are limited to one row; the main bar keeps its default row setting.
        newOrderBar.setButtons(newOrderButtons);
        newOrderBar.setRows(1);
        
        batchBar.setButtons(batchButtons);
        batchBar.setRows(1);
        
        reportsBar.setButtons(reportsButtons);
        reportsBar.setRows(1);
        
        toolsBar.setButtons(toolsButtons);
        toolsBar.setRows(1);
        
        setupBar.setButtons(setupButtons);
        setupBar.setRows(1);
        
        mainBar.setButtons(mainButtons);
        mainBar.getAllStyles().setMarginTop(margin);
        
        tab.getAllStyles().setMarginBottom(8);
        
        add(BorderLayout.NORTH, tab);
        // LayeredLayout places all five bars in the same cell, and visibility decides which one
        // shows.
        add(BorderLayout.CENTER, LayeredLayout.encloseIn(newOrderBar, batchBar, reportsBar, toolsBar, setupBar));
        add(BorderLayout.SOUTH, mainBar);
        
        // Starts on bar 0, the new-order group.
        swapBar(0);
    }
    
    /**
     * Shows only the bar whose index matches (0 new order, 1 batch, 2 reports, 3 tools, 4 setup);
     * any other id hides all five. The main bar is not affected. Each bar is repainted so the
     * change appears at once.
     */
    public void swapBar(int id) {
        newOrderBar.setVisible(id == 0);
        batchBar.setVisible(id == 1);
        reportsBar.setVisible(id == 2);
        toolsBar.setVisible(id == 3);
        setupBar.setVisible(id == 4);
        
        newOrderBar.repaint();
        batchBar.repaint();
        reportsBar.repaint();
        toolsBar.repaint();
        setupBar.repaint();
    }
    
    /**
     * Fetches the menu definition and builds the UI only when the response holds a touchscreen
     * MainMenu. Any exception, including a failed cast of an entry to Button, is logged, and
     * updateMainMenu is then not reached.
     */
    private void getMainMenu() {
        try {
            ResponseEventMessage responseMessage = FormManager.WSSERVICE.getRequest("/ui/store/mainMenu");
            if (responseMessage != null && responseMessage.getMappable() instanceof com.selnoto.touchscreen.ui.MainMenu) {
                com.selnoto.touchscreen.ui.MainMenu mainMenu = (com.selnoto.touchscreen.ui.MainMenu)responseMessage.getMappable();
                // Each group's Mappable entries are cast to Button into a new list, keeping the
                // server order.
                newOrder = new ArrayList<>();
                for (Mappable b : mainMenu.getNewOrder()) {
                    newOrder.add((Button) b);
                }
                batch = new ArrayList<>();
                for (Mappable b : mainMenu.getBatch()) {
                    batch.add((Button) b);
                }
                reports = new ArrayList<>();
                for (Mappable b : mainMenu.getReports()) {
                    reports.add((Button) b);
                }
                tools = new ArrayList<>();
                for (Mappable b : mainMenu.getTools()) {
                    tools.add((Button) b);
                }
                setup = new ArrayList<>();
                for (Mappable b : mainMenu.getSetup()) {
                    setup.add((Button) b);
                }
                main = new ArrayList<>();
                for (Mappable b : mainMenu.getMain()) {
                    main.add((Button) b);
                }
                updateMainMenu();
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }
    
    /**
     * Posts a no-sale record with the current date, terminal, user and the given drawer, which is
     * null on the first call. The processing modal is disposed in finally even when the request
     * throws.
     */
    private void noSale(Long cashDrawer) {
        AsyncModal.showProcessing();
        try {
            NoSaleManager.NoSale noSaleRequest = new NoSaleManager.NoSale();
            noSaleRequest.setDate(new Date());
            noSaleRequest.setTerminal(Manager.getTerminal().getId());
            noSaleRequest.setUser(Manager.getUser().getId());
            noSaleRequest.setCashDrawer(cashDrawer);
            ResponseEventMessage responseMessage = FormManager.WSSERVICE.postRequest("/ui/cashDrawer/noSale", new Mappable[] {noSaleRequest});
            if (responseMessage != null && responseMessage.getMappable() instanceof Status) {
                Status status = (Status)responseMessage.getMappable();
                // When the server needs a drawer, it returns a map with a promptForCashDrawer
                // list. The user picks one, and noSale is called again with that entry's "id"
                // string parsed to a Long.
                if (status.getStatus() instanceof MappableMap) {
                    ArrayList cashDrawers = (ArrayList)((MappableMap)status.getStatus()).getMap().get("promptForCashDrawer");
                    if (cashDrawers != null) {
                        Dropdown.pickOne(Selnoto.getResourceBundle().getString("CASH_DRAWER"), Selnoto.getResourceBundle().getString("NAME"), item -> {
                            noSale(Long.parseLong((String)((Map)item).get("id")));
                        }, cashDrawers);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * Every press first cancels the current order. Branch order matters: NEW_ORDER_-3 with table
     * layout, the customer-search types, NEW_ORDER_-10 and NEW_ORDER_-9 are checked before the
     * generic NEW_ORDER_ prefix. An action that matches no branch does nothing beyond the cancel.
     */
    private void processButton(Button b) {
        FormManager.cancelOrder();
        if (b.getAction().equals("MAIN_MENU_REFRESH")) {
            home.showOrders();
        } else if (b.getAction().equals("MAIN_MENU_RE_PRINT")) {
            reprint();
        } else if (b.getAction().equals("ATTENDANCE")) {
            AttendanceTable.show();
        } else if (b.getAction().equals("MAIN_MENU_LOGOUT")) {
            FormManager.logout();
        } else if (b.getAction().equals("MAIN_MENU_NO_SALE")) {
            noSale(null);
        } else if (b.getAction().equals("NEW_ORDER_-3") && Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TABLE_LAYOUT")) && Manager.getStore().hasAreaLayout()) {
            FormManager.areaLayout((Area)Manager.getTerminal().getAreaDisplayed());
        } else if (!(!b.getAction().equals("NEW_ORDER_-2") && (!b.getAction().equals("NEW_ORDER_-11") || Manager.getStore().getBooleanParam("CATERING_NO_SEARCH_CUSTOMER")) &&
                (!b.getAction().equals("NEW_ORDER_-1") || !Manager.getStore().getBooleanParam("TAKE_OUT_SEARCH_CUSTOMER")) &&
                (!b.getAction().equals("NEW_ORDER_-12") || !Manager.getStore().getBooleanParam("PICK_UP_SEARCH_CUSTOMER")))) {
            // Order types that start by searching for a customer
            int type = Integer.parseInt(b.getAction().substring(10));
            // Index 10 skips the ten-character prefix "NEW_ORDER_", so "NEW_ORDER_-2" gives -2.
            SearchCustomer.CustomerInfo customerInfo = SearchCustomer.show();
            // If no customer was chosen, no order is started.
            if (customerInfo.getCustomer() != null) {
                // Delivery and catering start delivery orders, which also receive whether the customer
                // was just created.
                if (type == CustomerOrder.TYPE_DELIVERY || type == CustomerOrder.TYPE_CATERING) {
                    FormManager.newOrderDelivery(type, customerInfo.getCustomer(), customerInfo.isNew());
                } else {
                    FormManager.newOrderCustomer(type, customerInfo.getCustomer());
                }
            }
        } else if (b.getAction().startsWith("URL_")) {
            // Any action starting with URL_ opens the button's URL under its label.
            Utilities.openExternalUrl(b.getLabel(), b.getUrl());
        } else if (b.getAction().equals("NEW_ORDER_-10")) {
            DriveThru.show();
        } else if (b.getAction().equals("NEW_ORDER_-9")) {
            // A refund order starts only when FormManager.isGranted("REFUND") returns non-null.
            if(FormManager.isGranted("REFUND") != null) {
                newOrder(b);
            }
        } else if (b.getAction().startsWith("NEW_ORDER_") || b.getAction().equals("MAIN_MENU_QUICK_SALE")) {
            newOrder(b);
        } else if (b.getAction().equals("CASH_MANAGEMENT_ABBREVIATION")) {
            CashManagement.show(b);
        } else if (b.getAction().equals("MAIN_MENU_RE_OPEN_ORDER")) {
            reopen();
        } else if (b.getAction().equals("MAIN_MENU_DEPOSITS")) {
            Deposits.show();
        } else if (b.getAction().equals("MAIN_MENU_GIFT")) {
            Gift.show();
        } else if (b.getAction().equals("PETTY_CASH")) {
            // Petty cash opens only when PettyCash.getCashInDrawers() is non-empty; otherwise a
            // notification says no drawer is cashed in.
            if (!PettyCash.getCashInDrawers().isEmpty()) {
                new Modal(Selnoto.getResourceBundle().getString("PETTY_CASH"), new PettyCash()).show();
            } else {
                new Notification(Selnoto.getResourceBundle().getString("PETTY_CASH"), Selnoto.getResourceBundle().getString("CASH_DRAWER_NOT_CASHED_IN")).show();
            }
        } else if (b.getAction().equals("ARCHIVED_ORDERS")) {
            promptForArchivedOrderId();
        } else if (b.getAction().equals("AUTH_REQUEST")) {
            AuthRequests.showAll();
        } else if (b.getAction().equals("AVAILABILITY")) {
            openAvailabilityModal(b);
        } else if (b.getAction().equals("BAR_CODES")) {
            openBarCodesModal(b);
        } else if (b.getAction().equals("PAPER_WIDTH")) {
            setPrinterWidth(b);
        } else if (b.getAction().equals("MAIN_MENU_SETUP")) {
            StaffCard.show();
        } else if (b.getAction().equals("MAIN_MENU_CUSTOMER_SETUP")) {
            // MOBILE mode uses the mobile customer setup screen.
            if(FormManager.getMode() == FormManager.MOBILE) {
                CustomerSetup.show();
            } else {
                com.selnoto.one.ui.CustomerSetup.show();
            }
        } else if (b.getAction().equals("PHONEBOOK")) {
            // The phonebook is fetched as a report named by the action and sent with the
            // configured socket read timeout. The HTML is shown through callSerially, and the
            // processing modal is disposed in finally.
            AsyncModal.showProcessing();
            try {
                Report report = new Report();
                report.setName(b.getAction());
                ResponseEventMessage responseMessage = FormManager.WSSERVICE.postRequest("/ui/store/report", Configuration.getSocketReadTimeout(), new Mappable[] {report});
                if (responseMessage != null && responseMessage.getMappable() instanceof Report) {
                    Display.getInstance().callSerially(() -> com.selnoto.one.ui.Report.showReport(b.getLabel(), ((Report)responseMessage.getMappable()).getHtml()));
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                AsyncModal.disposeProcessing();
            }
        } else if (b.getAction().equals("HEALTH")) {
            openHealthModal(b);
        } else if (b.getAction().equals("SHRINK")) {
            openShrinkModal(b);
        } else if (b.getAction().equals("MAIN_MENU_TIPS")) {
            Tips.show();
        } else if (b.getAction().equals("MAIN_MENU_REPORTS")) {
            // Shows the reports screen in a modal using show(95, true).
            new Modal(b.getLabel(), new Reports()).show(95, true);
        } else if (b.getAction().equals("PRICING")) {
            openPricingModal(b);
        } else if (b.getAction().equals("CASH_MANAGEMENT")) {
            CashManagement.show(b);
        } else if (b.getAction().equals("ITEMS_ORDERED")) { 
            ItemsOrdered.show();
        } else if (b.getAction().equals("MAIN_MENU_OPEN_STORE")) {
            openStore(b);
        } else if (b.getAction().equals("MAIN_MENU_CLOSE_STORE")) {
            // Closing the store needs a yes/no confirmation first.
            if (Options.yesNo(Selnoto.getResourceBundle().getString("CLOSE"), Selnoto.getResourceBundle().getString("CLOSE_CONFIRM"))) {
                closeStore(b);
            }
        } else if (b.getAction().equals("PAYMENT_TERMINAL")) {
            new Modal(b.getLabel(), new PaymentTerminal()).showSerially();
        } else if (b.getAction().equals("TERMINAL_DISABLE")) {
            FormManager.disableTerminal();
        } else if (b.getAction().equals("TEST_ORDERS")) {
            testOrders();
        } else if (b.getAction().equals("CLOSE_TEST_ORDERS")) {
            closeTestOrders();
        } else if (b.getAction().equals("SACOA")) {
            Sacoa.show();
        }
    }
    
    /**
     * A null from the numpad means the user cancelled, and no request is made. After the server
     * call, the user is logged out.
     */
    private void testOrders() {
        Long numOrders = Numpad.getNumber(Selnoto.getResourceBundle().getString("TEST_ORDERS"));
        if(numOrders != null) {
            AsyncModal.showProcessing();
            try {
                FormManager.WSSERVICE.getRequest("/ui/tools/testOrders/" + numOrders);
                FormManager.logout();
            } catch(Exception ex) {
                Log.e(ex);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }
    
    /**
     * Builds display labels from the store's payment types, whose elements are cast to Integer.
     * The picked label is mapped back to its type number, and that number goes into a DELETE
     * request. Cancelling the pick, or a label that maps to null, stops without any request.
     */
    private void closeTestOrders() {
        ArrayList<String> payments = new ArrayList<>();
        for(Enumeration pe = Manager.getStore().getPaymentTypes() ; pe.hasMoreElements();) {
            int payment = (Integer)pe.nextElement();
            payments.add(Payment.getLabel(Manager.getStore(), payment));
        }
        if(!payments.isEmpty()) {
            String paymentType = Dropdown.pickOneString(Selnoto.getResourceBundle().getString("PAYMENT_TYPE"), payments);
            if(paymentType != null) {
                Integer payment = Payment.getPaymentTypeNumber(paymentType);
                if(payment != null) {
                    AsyncModal.showProcessing();
                    try {
                        FormManager.WSSERVICE.deleteRequest("/ui/tools/testOrders/" + payment);
                        FormManager.logout();
                    } catch(Exception ex) {
                        Log.e(ex);
                    } finally {
                        AsyncModal.disposeProcessing();
                    }
                    
                }
            }
        }
    }
    
    /**
     * Parses the type after the ten-character "NEW_ORDER_" prefix, so "NEW_ORDER_5" gives 5. Quick
     * sale has its own entry point, and any other action does nothing.
     */
    private void newOrder(Button b) {
        if(b.getAction().startsWith("NEW_ORDER_")) {
            int type = Integer.parseInt(b.getAction().substring(10));
            FormManager.newOrder(type);
        } else if (b.getAction().equals("MAIN_MENU_QUICK_SALE")) {
            FormManager.newOrderQS();
        }
    }
    
    /**
     * Asks which copies to reprint. If neither copy is chosen, no request is sent. The flags go
     * into the path in merchant-then-customer order, for example .../reprintLast/true/false. A
     * false MappableBoolean reply is only logged.
     */
    private void reprintLast() {
        PrintReceipt printReceipt = PrintReceipt.show();
        boolean printMerchantCopy = printReceipt.isPrintMerchantCopy();
        boolean printCustomerCopy = printReceipt.isPrintCustomerCopy();
        if(printCustomerCopy || printMerchantCopy) {
            AsyncModal.showProcessing();
            try {
                Mappable response = FormManager.WSSERVICE.getRequest("/ui/paymentTerminal/" + Manager.getTerminal().getPaymentTerminal().getId() + "/reprintLast/" + printMerchantCopy + "/" + printCustomerCopy).getMappable();
                if(response instanceof MappableBoolean && !((MappableBoolean)response).getValue()) {
                    Log.p("Reprint Last Failed");
                }
            } catch(Exception ex) {
                Log.e(ex);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }
    
    private void reprint() {
        String orderId;
        // Only when the terminal's payment terminal supports reprinting the last payment does the
        // order picker get an extra button for it.
        if(Manager.getTerminal().getPaymentTerminal() != null && Manager.getTerminal().getPaymentTerminal().supportsReprintLast()) {
            SelnotoButton reprintPayment = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("ORDER_MENU_RE_PRINT_LAST").toUpperCase() + " PAYMENT").addActionListener(evt -> {
                reprintLast();
            }).setIcon("print").build();
            orderId = OrderList.pickOrder(Selnoto.getResourceBundle().getString("MAIN_MENU_RE_PRINT"), "closed", true, new Component[] {reprintPayment});
            
        } else {
            orderId = OrderList.pickOrder(Selnoto.getResourceBundle().getString("MAIN_MENU_RE_PRINT"), "closed", true);
        }
        // A null order id means the picker was cancelled.
        if (orderId != null) {
            FormManager.printOrder(orderId);
        }
    }
    
    /**
     * Lets the user pick a closed order. The order screen opens only if FormManager.checkOutOrder
     * returns true for it.
     */
    private void reopen() {
        String orderId = OrderList.pickOrder(Selnoto.getResourceBundle().getString("MAIN_MENU_RE_OPEN_ORDER"), "closed", true);
        if(orderId != null) {
            AsyncModal.showProcessing();
            try {
                if(FormManager.checkOutOrder(orderId)) {
                    FormManager.orderScreen();
                }
            } catch(Exception ex) {
                Log.e(ex);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }
    
    /**
     * The numpad reports the id through a callback. The processing modal is shown first, and the
     * request then runs later through callSerially. The modal is disposed in finally. Only an
     * Order reply opens the window, with the id passed as a one-element string list.
     */
    private void promptForArchivedOrderId() {
        Numpad.getNumber(Selnoto.getResourceBundle().getString("SEARCH_BY_ID"), id -> {
            AsyncModal.showProcessing();
            Display.getInstance().callSerially(() -> {
                try {
                    ResponseEventMessage responseMessage = FormManager.WSSERVICE.getRequest("/ui/order/" + id + "/archived");
                    if(responseMessage.getMappable() instanceof Order) {
                        OrderWindow.show(Arrays.asList("" + id));
                    }
                } catch(Exception ex) {
                    Log.e(ex);
                } finally {
                    AsyncModal.disposeProcessing();
                }
            });
        });
    }
    
    private void openAvailabilityModal(Button b) {
        EditAvailability.show();
    }
    
    private void openBarCodesModal(Button b) {
        Container contentPane = new Container(new BorderLayout());
        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(evt -> {
            Utilities.close(contentPane);
        }).setMargin(margin, 0, 0, 0).build();
        
        // The menu height is 95% of the modal's content height minus the OK button's preferred
        // height and vertical margins, so the menu and button fit together.
        int height = Modal.getContentHeightFromPercentage(0.95f) - ok.getPreferredH() - ok.getStyle().getVerticalMargins();
        Menu menu = new Menu((itm, btn) -> {
            processBarCodes(itm);
        }, true, false, false, Modal.getContentWidthFromPercentage(0.95f), height);
        
        contentPane.add(BorderLayout.CENTER, menu);
        contentPane.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
                
        new Modal(b.getLabel(), contentPane).show(95, 95);
    }
    
    /**
     * Only label printers are offered; if there are none, nothing is shown. The chosen width
     * starts at 80, and a null result (cancel) sends no request.
     */
    private void setPrinterWidth(Button b) {
        ArrayList printers = new ArrayList<>();
        for(Printer printer : Manager.getStore().getPrinters()) {
            if(printer.isLabelPrinter()) {
                printers.add(printer);
            }
        }
        if(!printers.isEmpty()) {
            SerializableAdapter selected = Dropdown.pickOne(Selnoto.getResourceBundle().getString("PRINTER"), printers);
            if(selected instanceof Printer) {
                Printer printer = (Printer)selected;
                Long width = Numpad.getNumber(Selnoto.getResourceBundle().getString("PAPER_WIDTH") + " (mm.)", 80l, 1, 2);
                if(width != null) {
                    try {
                        FormManager.WSSERVICE.getRequest("/ui/printer/" + printer.getId() + "/width/" + width);
                    } catch(Exception ex) {
                        Log.e(ex);
                    }
                }
            }
        }
    }
    
    /**
     * Works only for items with a recipe. The prompt is prefilled with the current bar code, and
     * an empty or null answer does nothing. The formatter's product id is sent to the server and
     * stored on the item only after the request returns without an exception.
     */
    private void processBarCodes(Item item) {
        if (item.getRecipe() != null) {
            String text = Utilities.getText(Selnoto.getResourceBundle().getString("BAR_CODE") + " - " + item.getName(), item.getBarCode(), false);
            if (text != null && !text.isEmpty()) {
                try {
                    String barCode = Configuration.getBarCodeFormatter(text).getProductId();
                    FormManager.WSSERVICE.getRequest("/ui/recipe/" + item.getRecipe() + "/barCode/" + barCode);
                    item.setBarCode(barCode);
                } catch (Exception ex) {
                    Log.e(ex);
                }
            }
        }
    }
    
    /**
     * Same modal layout as the bar-code one, with no top margin on the OK button; menu picks go to
     * processShrink.
     */
    private void openShrinkModal(Button b) {
        Container contentPane = new Container(new BorderLayout());
        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(evt -> {
            Utilities.close(contentPane);
        }).build();
        
        int height = Modal.getContentHeightFromPercentage(0.95f) - ok.getPreferredH() - ok.getStyle().getVerticalMargins();
        Menu menu = new Menu((itm, btn) -> {
            processShrink(itm, btn);
        }, true, false, false, Modal.getContentWidthFromPercentage(0.95f), height);
        
        contentPane.add(BorderLayout.CENTER, menu);
        contentPane.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
                
        new Modal(b.getLabel(), contentPane).show(95, 95);
    }
    
    /**
     * Works only for items with a recipe. The prompt uses the pressed button's text when a button
     * is given, otherwise the item name. The quantity is narrowed to int for the request, and a
     * cancelled numpad sends nothing.
     */
    private void processShrink(Item item, ItemButton btn) {
        if (item.getRecipe() != null) {
            String name = btn != null ? btn.getText() : item.getName();
            Long quantity = Numpad.getNumber(Selnoto.getResourceBundle().getString("SHRINK").toUpperCase() + ": " + name);
            if (quantity != null) {
                try {
                    Shrink shrink = new Shrink();
                    shrink.setUser(Manager.getUser().getId());
                    shrink.setRecipe(item.getRecipe());
                    shrink.setQuantity(quantity.intValue());
                    FormManager.WSSERVICE.postRequest("/ui/recipe/shrink", new Mappable[] {shrink});
                } catch (Exception ex) {
                    Log.e(ex);
                }
            }
        }
    }
    
    /**
     * Same modal layout, but the third Menu flag is true here; menu picks go to processPricing.
     */
    private void openPricingModal(Button b) {
        Container contentPane = new Container(new BorderLayout());
        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(evt -> {
            Utilities.close(contentPane);
        }).build();
        
        int height = Modal.getContentHeightFromPercentage(0.95f) - ok.getPreferredH() - ok.getStyle().getVerticalMargins();
        Menu menu = new Menu((itm, btn) -> {
            processPricing(itm, btn);
        }, true, true, false, Modal.getContentWidthFromPercentage(0.95f), height);
        
        contentPane.add(BorderLayout.CENTER, menu);
        contentPane.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
                
        new Modal(b.getLabel(), contentPane).show(95, 95);
    }
    
    /**
     * The amount prompt starts at the item's current price. The local item takes the price from
     * the server's Item reply, not the entered amount, and another reply type leaves it unchanged.
     */
    private void processPricing(Item item, ItemButton btn) {
        String name = btn != null ? btn.getText() : item.getName();
        Long amount = Numpad.getAmount(Selnoto.getResourceBundle().getString("PRICING").toUpperCase() + ": " + name, item.getPrice());
        if (amount != null) {
            try {
                Mappable response = FormManager.WSSERVICE.getRequest("/ui/item/" + item.getId() + "/price/" + amount).getMappable();
                if (response instanceof Item) {
                    item.setPrice(((Item)response).getPrice());
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }
    
    private void openHealthModal(Button b) {
        Health.show();
    }
    
    private void openStore(Button b) {
        openStore(b, new OpenStore());
    }
    
    /**
     * Sends the OpenStore object through the button's request with a 5000 timeout. On failure with
     * a promptForExchangeRates map, the same object is resent with the entered rates. The
     * processing modal is disposed in finally on every path.
     */
    private void openStore(Button b, OpenStore openStore) {
        ArrayList<Mappable> mappables = new ArrayList<>();
        mappables.add(openStore);
        AsyncModal.showProcessing();
        try {
            Mappable mappable = FormManager.WSSERVICE.request(b, 5000, true, mappables).getMappable();
            if (mappable instanceof Status) {
                Status status = (Status)mappable;
                if (status.isSuccess()) {
                    refresh();
                    // After a successful open, cash-in is offered only when MODULE_CASH_IN_OUT and
                    // CASH_OUT_AT_CLOSING are both true, the terminal has exactly one drawer, and
                    // the terminal is not yet cashed in.
                    if(Boolean.parseBoolean(Manager.getStore().getParam("MODULE_CASH_IN_OUT")) && Boolean.parseBoolean(Manager.getStore().getParam("CASH_OUT_AT_CLOSING")) && Manager.getTerminal().getCashDrawerCount() == 1 && !Manager.getStore().isCashedIn(Manager.getTerminal())) {
                        long cashDrawerId = ((CashDrawer)Manager.getTerminal().getCashDrawersVector().firstElement()).getId();
                        CashDrawer cashDrawer = (CashDrawer)Manager.getStore().getCashDrawer(cashDrawerId);
                        if(Options.yesNo(Selnoto.getResourceBundle().getString("CASH_IN") + ": " + cashDrawer.getName(), Selnoto.getResourceBundle().getString("CASH_IN_CONFIRM"))) {
                            CashInCashDrawer cashInCashDrawer = new CashInCashDrawer();
                            cashInCashDrawer.setCashDrawer(cashDrawerId);
                            CashManagementCashDrawers.cashIn(cashInCashDrawer);
                        }
                    }
                } else if (status.getStatus() instanceof MappableMap && ((MappableMap)status.getStatus()).getMap().get("promptForExchangeRates") != null) {
                    Map<String, String> exchangeRatePrompt = (Map<String, String>)((MappableMap)status.getStatus()).getMap().get("promptForExchangeRates");
                    Map<String, String> exchangeRates = new HashMap<>();
                    boolean cancel = false;
                    for(Map.Entry<String, String> e : exchangeRatePrompt.entrySet()) {
                        String label = e.getKey();
                        String rate = e.getValue();
                        // Each rate is edited with 6 decimals, starting from the server's value
                        // parsed as a long, and stored back as a long string. Cancelling any one
                        // rate stops the retry.
                        Long r = Numpad.getDecimal(Selnoto.getResourceBundle().getString("EXCHANGE_RATE") + ": " + label, 6, Long.parseLong(rate));
                        if(r == null) {
                            cancel = true;
                            break;
                        }
                        exchangeRates.put(label, Long.toString(r));
                    }
                    if(!cancel) {
                        openStore.setExchangeRates(exchangeRates);
                        openStore(b, openStore);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    private void closeStore(Button b) {
        closeStore(b, new CloseStore());
    }
    
    /**
     * Optionally cashes out the single drawer, then locks the system, sends the CloseStore request
     * and handles any follow-up prompts. A prompt answer is recorded on the same CloseStore and
     * the method calls itself. The nested call locks and unlocks inside the outer lock, and the
     * outer unlock still runs in finally.
     */
    private void closeStore(Button b, CloseStore closeStore) {
        AsyncModal.showProcessing();
        try {
            Status status = new Status();
            // Cash-out is offered when both cash parameters are true, the terminal has exactly one
            // drawer that is cashed in, and hasCashInOutsPending(status) returns false.
            if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_CASH_IN_OUT")) && Boolean.parseBoolean(Manager.getStore().getParam("CASH_OUT_AT_CLOSING")) && Manager.getTerminal().getCashDrawerCount() == 1 && Manager.getStore().isCashedIn(Manager.getTerminal()) && !Manager.getStoreManager().hasCashInOutsPending(status)) {
                long cashDrawerId = ((CashDrawer)Manager.getTerminal().getCashDrawersVector().firstElement()).getId();
                CashDrawer cashDrawer = (CashDrawer)Manager.getStore().getCashDrawer(cashDrawerId);
                if (Options.yesNo(Selnoto.getResourceBundle().getString("CASH_OUT") + ": " + cashDrawer.getName(), Selnoto.getResourceBundle().getString("CASH_OUT_CONFIRM"))) {
                    CashOutCashDrawer cashOutCashDrawer = new CashOutCashDrawer();
                    cashOutCashDrawer.setCashDrawer(cashDrawer.getId());
                    // A failed cash-out marks status as an error, so the lock and close are
                    // skipped and the error notification is shown instead.
                    status.setError(!CashManagementCashDrawers.cashOut(cashOutCashDrawer, cashDrawer.getName()));
                }
            }
            if (status.isSuccess()) {
                Log.p("lockSystem");
                // The unlock in the inner finally runs even when the lock reply is not a
                // successful Status, and even when the close request throws.
                RequestEventMessage response = FormManager.WSSERVICE.getRequest("/ui/system/lock");
                try {
                    if (response != null && response.getMappable() instanceof Status && ((Status)response.getMappable()).isSuccess()) {
                        Log.p("lockedSystem");
                        ArrayList<Mappable> mappables = new ArrayList<>();
                        mappables.add(closeStore);
                        response = FormManager.WSSERVICE.request(b, 5000, true, mappables);
                        Mappable mappable = response != null ? response.getMappable() : null;
                        if (mappable instanceof Status) {
                            status = (Status)mappable;
                            if (status.isSuccess()) {
                                // A successful reply carrying a map means the server wants more
                                // input. checkedSynchronization is recorded first and goes out
                                // with whichever retry follows. If none of the three prompt keys
                                // is present, no retry or refresh happens.
                                if(status.getStatus() instanceof MappableMap) {
                                    Map<String, String> statusMap = (Map<String, String>)((MappableMap)status.getStatus()).getMap();
                                    if(Boolean.parseBoolean(statusMap.get("checkedSynchronization"))) {
                                        closeStore.setCheckedSynchronization(true);
                                    }
                                    if(statusMap.get("confirmUnadjustedTips") != null) {
                                        // Declining the unadjusted-tips confirmation ends the
                                        // close without a retry.
                                        if (Options.yesNo(b.getLabel(), statusMap.get("confirmUnadjustedTips"))) {
                                            closeStore.setConfirmedUnadjustedTips(true);
                                            closeStore(b, closeStore);
                                        }
                                    } else if(statusMap.get("promptForClosingMessage") != null) {
                                        // The closing message is made non-null before the retry,
                                        // so the same key is not expected to come back for a
                                        // cancelled entry.
                                        closeStore.setClosingMessage(StringUtils.getNonNullValue(Utilities.getText(Selnoto.getResourceBundle().getString("MESSAGE"), true)));
                                        closeStore(b, closeStore);
                                    } else if(statusMap.get("promptForClockOutUsers") != null) {
                                        if (Options.yesNo(Selnoto.getResourceBundle().getString("CLOSE"), Selnoto.getResourceBundle().getString("CLOCK_OUT_AT_CLOSING_CONFIRM"))) {
                                            AttendanceTable.show(true);
                                        }
                                        // The clock-out confirmation is recorded whether or not
                                        // the user chose to open the attendance table.
                                        closeStore.setConfirmedClockOutUsers(true);
                                        closeStore(b, closeStore);
                                    }
                                } else {
                                    // A plain successful reply shows any server message and then
                                    // refreshes the close button's state; a failed reply only
                                    // refreshes.
                                    if (status.getMessage() != null && !status.getMessage().isEmpty()) {
                                        new Notification(b.getLabel(), status.getMessage()).show();
                                    }
                                    refresh();
                                }
                            } else {
                                refresh();
                            }
                        }
                    }
                } finally {
                    Log.p("unlockSystem");
                    FormManager.WSSERVICE.getRequest("/ui/system/unlock");
                    Log.p("unlockedSystem");
                }
            } else {
                new Notification(Selnoto.getResourceBundle().getString("ERROR"), status.getMessage()).show();
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Enables the close-store button only while the store reports it is open; it is called after
     * opening or closing the store.
     */
    protected void refresh() {
        if(closeStore != null) {
            closeStore.setEnabled(Manager.getStore().isOpen());
        }
    }
}
