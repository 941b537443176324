/*
 * Serves the touchscreen UI's store-level requests: it picks a handler from the next path token
 * and the request's HTTP verb, and returns the handler's response message. Handlers build
 * configuration maps, button menus, report payloads, driver and server lists, currency codes and
 * icon URL lists. They read store parameters, Configuration values and the logged-in user held by
 * Manager. Most failures come back as a Status response rather than as an exception. Report
 * handlers first ask the store manager whether updates are pending, then either compute the report
 * locally through Reports or fetch it through StoreClient.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.util.StringUtil;
import com.selnoto.Attendance;
import com.selnoto.Item;
import com.selnoto.Menu;
import com.selnoto.Payment;
import com.selnoto.RecipeGroup;
import com.selnoto.Section;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.ComboItem;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.Reports;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CloseStore;
import com.selnoto.touchscreen.ui.MainMenu;
import com.selnoto.touchscreen.ui.OpenStore;
import com.selnoto.touchscreen.ui.Report;
import com.selnoto.touchscreen.ui.ReportsInfo;
import com.selnoto.util.ColorUtils;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds no state of its own; every method is static and reads shared state through Manager, the
 * Store and Configuration, so results depend on whoever is logged in when the call runs.
 */
public class StoreRest {
    /**
     * The tokenizer must already be past the segments that led here, so its next token names the
     * action. The method returns null when there is no token, the token is unknown, or the verb
     * does not match the action; the caller has to deal with that null. Example: GET with
     * remaining tokens "isLoggedIn" and "42" yields true only when a user is logged in and that
     * user's id is 42.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage eventMessage, Store store, Terminal terminal, StringTokenizer st) throws Exception {
        UIResponseEventMessage result = null;
        if (st.hasMoreElements()) {
            String path = st.nextToken();
            // A String switch compares with equals, so action names are case-sensitive and must
            // match exactly.
            switch (path) {
                case "params":
                    if (eventMessage.isGet()) {
                        result = getParams(eventMessage, store, terminal);
                    }
                    break;
                case "iconUrls":
                    // An optional second token limits the list to online-ordering menus; any
                    // second token other than "olo" leaves the result null. This action does not
                    // check the HTTP verb.
                    if (st.hasMoreTokens()) {
                        String olo = st.nextToken();
                        if (olo.equals("olo")) {
                            result = getIconUrls(eventMessage, store, true);
                        }
                    } else {
                        result = getIconUrls(eventMessage, store, false);
                    }
                    break;
                case "mainMenu":
                    if (eventMessage.isGet()) {
                        result = getMainMenu(eventMessage, store, terminal);
                    }
                    break;
                case "open":
                    if (eventMessage.isPost()) {
                        result = openStore(eventMessage, store, terminal);
                    }
                    break;
                case "close":
                    if (eventMessage.isPost()) {
                        result = closeStore(eventMessage, store, terminal);
                    }
                    break;
                case "currencyCode":
                    if (eventMessage.isGet()) {
                        result = getCurrencyCodes(eventMessage, store);
                    }
                    break;
                case "isLoggedIn":
                    // The id token is consumed before the verb is checked. Because of the
                    // short-circuit &&, Long.parseLong runs only when a user is logged in. A
                    // non-numeric id then throws NumberFormatException out of this method.
                    if (st.hasMoreElements()) {
                        String id = st.nextToken();
                        if (eventMessage.isGet()) {
                            result = Application.generateResponseMessage(eventMessage, new MappableBoolean((Manager.getUser() != null && Manager.getUser().getId() == Long.parseLong(id))));
                        }
                    } else if (eventMessage.isGet()) {
                        // Without an id, the answer is simply whether any user is logged in.
                        result = Application.generateResponseMessage(eventMessage, new MappableBoolean(Manager.getUser() != null));
                    }
                    break;
                case "isClockedIn":
                    // The id token is read only for GET requests. The looked-up user goes straight
                    // to isClockedIn, and a non-numeric id throws NumberFormatException.
                    if (st.hasMoreElements() && eventMessage.isGet()) {
                        String id = st.nextToken();
                        result = Application.generateResponseMessage(eventMessage, new MappableBoolean(store.isClockedIn(store.getUser(Long.parseLong(id)))));
                    }
                    break;
                case "reportsMenu":
                    if (eventMessage.isGet()) {
                        result = getReportsMenu(eventMessage, store);
                    }
                    break;
                case "report":
                    if (eventMessage.isPost()) {
                        result = getReport(eventMessage, store);
                    }
                    break;
                case "paymentTerminalMenu":
                    if (eventMessage.isGet()) {
                        result = getPaymentTerminalMenu(eventMessage, store, terminal);
                    }
                    break;
                case "adminMenu":
                    if (eventMessage.isGet()) {
                        result = getAdminMenu(eventMessage, store, terminal);
                    }
                    break;
                case "driver":
                    if (eventMessage.isGet()) {
                        // The drivers are copied into an ArrayList of Mappable so the generic list
                        // overload of generateResponseMessage can serialize them.
                        result = Application.generateResponseMessage(eventMessage, new ArrayList<Mappable>(store.getDeliveryDrivers()));
                    }
                    break;
                case "serverForTransfer":
                    if (eventMessage.isGet()) {
                        result = getServersForTransfer(eventMessage, store);
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Flattens display, timeout and layout settings into one key/value map for the UI, which looks
     * values up by these key names. Renaming a key here breaks the client reading it. A HashMap is
     * used, so key order carries no meaning.
     */
    private static UIResponseEventMessage getParams(UIRequestEventMessage eventMessage, Store store, Terminal terminal) {
        Map params = new HashMap();
        params.put("TERMINAL_EMAIL", Configuration.getTerminalEmail());
        params.put("SUPPORT_EMAIL", Configuration.getSupportEmail());
        params.put("EXCEPTION_EMAIL", Configuration.getExceptionEmail());
        params.put("SYSTEM_EMAIL", Configuration.getSystemEmail());
        params.put("TS_FONT_SIZE", Configuration.getFontSize());
        params.put("TS_LARGE_FONT_SIZE", Configuration.getLargeFontSize());
        params.put("TS_PROCESS_DIALOG_FONT_SIZE", Configuration.getProcessDialogFontSize());
        params.put("TS_SYSTEM_BUTTON_FONT_SIZE", Configuration.getSystemButtonFontSize());
        params.put("TS_STATUS_BAR_FONT_SIZE", Configuration.getStatusBarFontSize());
        params.put("TS_KEYBOARD_FONT_SIZE", Configuration.getKeyboardFontSize());
        params.put("TS_KEYBOARD_SMALL_FONT_SIZE", Configuration.getSmallKeyboardFontSize());
        params.put("TS_NUMPAD_FONT_SIZE", Configuration.getNumpadFontSize());
        params.put("TS_ORDER_LIST_FONT_SIZE", Configuration.getOrderListFontSize());
        params.put("TS_ORDER_LIST_FONT_BOLD", Configuration.getOrderListFontBold());
        params.put("TS_ORDER_DETAIL_FONT_SIZE", Configuration.getOrderDetailFontSize());
        params.put("TS_ORDER_DETAIL_FONT_BOLD", Configuration.getOrderDetailFontBold());
        params.put("TS_SECONDARY_ORDER_DETAIL_FONT_SIZE", Configuration.getSecondaryOrderDetailFontSize());
        params.put("TS_SECONDARY_ORDER_DETAIL_FONT_BOLD", Configuration.getSecondaryOrderDetailFontBold());
        params.put("TS_SECONDARY_ORDER_DETAIL_TOTALS_FONT_SIZE", Configuration.getSecondaryOrderDetailTotalsFontSize());
        params.put("TS_SECONDARY_ORDER_DETAIL_AMOUNT_DUE_FONT_SIZE", Configuration.getSecondaryOrderDetailAmountDueFontSize());
        params.put("TS_SECONDARY_ORDER_DETAIL_TOP_LEFT_URL", Configuration.getSecondaryOrderDetailTopLeftURL());
        params.put("TS_SECONDARY_ORDER_DETAIL_TOP_RIGHT_URL", Configuration.getSecondaryOrderDetailTopRightURL());
        params.put("TS_SECONDARY_ORDER_DETAIL_BOTTOM_URL", Configuration.getSecondaryOrderDetailBottomURL());
        params.put("TS_KVD_FONT_SIZE", Configuration.getKVDFontSize());
        params.put("TS_KVD_FONT_BOLD", Configuration.getKVDFontBold());
        params.put("TS_KVD_STATUS_FONT_SIZE", Configuration.getKVDStatusFontSize());
        params.put("TS_KVD_STATUS_FONT_BOLD", Configuration.getKVDStatusFontBold());
        params.put("TS_KVD_ORDER_HEADER_FONT_SIZE", Configuration.getKVDOrderHeaderFontSize());
        params.put("TS_KVD_ORDER_HEADER_FONT_BOLD", Configuration.getKVDOrderHeaderFontBold());
        params.put("TS_KVD_ORDER_FONT_SIZE", Configuration.getKVDOrderFontSize());
        params.put("TS_KVD_ORDER_FONT_BOLD", Configuration.getKVDOrderFontBold());
        params.put("TS_PAYMENT_DETAIL_FONT_SIZE", Configuration.getPaymentDetailFontSize());
        params.put("TS_PAYMENT_DETAIL_FONT_BOLD", Configuration.getPaymentDetailFontBold());
        params.put("TS_TOTALS_FONT_SIZE", Configuration.getTotalsFontSize());
        params.put("TS_CONTROL_INFO_FONT_SIZE", Configuration.getControlInfoFontSize());
        params.put("TS_MESSAGE_FONT_SIZE", Configuration.getMessageFontSize());
        params.put("TS_MENU_BAR_FONT_SIZE", Configuration.getMenuBarFontSize());
        params.put("TS_MENU_BAR_ROWS", Configuration.getMenuBarRows());
        params.put("TS_QS_BAR_ROWS", Configuration.getQSBarRows());
        params.put("TS_ZONE_BUTTONS_COLS", Configuration.getZoneButtonsCols());
        params.put("TS_DATE_FORMAT", Configuration.getDateFormat());
        params.put("TS_SHORT_DATE_FORMAT", Configuration.getShortDateFormat());
        params.put("TS_TIME_FORMAT", Configuration.getTimeFormat());
        params.put("TS_MIN_BUTTON_HEIGHT", Configuration.getMinButtonHeight());
        params.put("TS_ORDER_DETAIL_MIN_BUTTON_HEIGHT", Configuration.getOrderDetailMinButtonHeight());
        params.put("TS_MAIN_SPLIT_PANE_POS", Configuration.getMainSplitPanePos());
        params.put("TS_SPLIT_PANE_POS", Configuration.getSplitPanePos());
        params.put("TS_PAYMENT_DETAIL_SPLIT_PANE_POS", Configuration.getPaymentDetailSplitPanePos());
        params.put("TS_SOCKET_CONNECT_TIMEOUT", Configuration.getSocketConnectTimeout());
        params.put("TS_SOCKET_READ_TIMEOUT", Configuration.getSocketReadTimeout());
        params.put("TS_SOCKET_LONG_READ_TIMEOUT", Configuration.getSocketLongReadTimeout());
        params.put("TS_SOCKET_STORE_HANDLER_READ_TIMEOUT", Configuration.getSocketStoreHandlerReadTimeout());
        params.put("TS_SOCKET_ORDER_HANDLER_READ_TIMEOUT", Configuration.getSocketOrderHandlerReadTimeout());
        params.put("TS_PAYMENT_SOCKET_CONNECT_TIMEOUT", Configuration.getPaymentSocketConnectTimeout());
        params.put("TS_PRINTER_SOCKET_CONNECT_TIMEOUT", Configuration.getPrinterSocketConnectTimeout());
        params.put("TS_PRINTER_SOCKET_READ_TIMEOUT", Configuration.getPrinterSocketReadTimeout());
        params.put("TABLE_LAYOUT_SCALE_X", Configuration.getTableLayoutScaleX());
        params.put("TABLE_LAYOUT_SCALE_Y", Configuration.getTableLayoutScaleY());
        // The one-argument getParam passes through whatever is stored. The two-argument calls
        // below supply a fallback, so the tip percentages default to 15, 18 and 20 and the
        // floating order size defaults to 20 by 20.
        params.put("SEAT_VIEW", Configuration.getParam("SEAT_VIEW"));
        params.put("COURSE_VIEW", Configuration.getParam("COURSE_VIEW"));
        // The fallback colour is converted to the hex string form the UI expects, using the same
        // ColorUtils helper as the menu button colours.
        params.put("GROUP_BACKGROUND_COLOR", Configuration.getParam("GROUP_BACKGROUND_COLOR", ColorUtils.getHexName(0xffff00)));
        params.put("PAYMENT_TIP_PERCENTAGE_1", Configuration.getParam("PAYMENT_TIP_PERCENTAGE_1", "15"));
        params.put("PAYMENT_TIP_PERCENTAGE_2", Configuration.getParam("PAYMENT_TIP_PERCENTAGE_2", "18"));
        params.put("PAYMENT_TIP_PERCENTAGE_3", Configuration.getParam("PAYMENT_TIP_PERCENTAGE_3", "20"));
        params.put("FLOATING_ORDER_WIDTH", Configuration.getParam("FLOATING_ORDER_WIDTH", "20"));
        params.put("FLOATING_ORDER_HEIGHT", Configuration.getParam("FLOATING_ORDER_HEIGHT", "20"));
        params.put("GOOGLE_MAP_URL", Configuration.getParam("GOOGLE_MAP_URL", ""));
        params.put("GOOGLE_MAP_DIRECTIONS_URL", Configuration.getParam("GOOGLE_MAP_DIRECTIONS_URL", ""));
        return Application.generateResponseMessage(eventMessage, new MappableMap(params));
    }

    /**
     * The body must be an OpenStore; any other body yields a generic "Invalid request." status.
     * store.openStore reports through the Status passed in. The terminal status is broadcast only
     * when that call returns without throwing. A thrown exception becomes an error status carrying
     * the exception's message.
     */
    private static UIResponseEventMessage openStore(UIRequestEventMessage eventMessage, Store store, Terminal terminal) {
        Status status = new Status();
        if (eventMessage.getMappable() instanceof OpenStore) {
            try {
                store.openStore(eventMessage, Manager.getUser(), terminal, (OpenStore) eventMessage.getMappable(), status);
                // Runs after openStore, so listeners see the terminal state the open produced; if
                // openStore throws, nothing is broadcast.
                Manager.sendTerminalStatus();
            } catch (Exception e) {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
        } else {
            status = Application.generateErrorStatus("Invalid request.");
        }
        return Application.generateResponseMessage(eventMessage, status);
    }

    /**
     * Mirrors openStore for a CloseStore body: a wrong body type gives "Invalid request.", an
     * exception becomes an error status with its message, and the terminal status is broadcast
     * only after a close that did not throw.
     */
    private static UIResponseEventMessage closeStore(UIRequestEventMessage eventMessage, Store store, Terminal terminal) {
        Status status = new Status();
        if (eventMessage.getMappable() instanceof CloseStore) {
            try {
                store.closeStore(eventMessage, Manager.getUser(), terminal, (CloseStore) eventMessage.getMappable(), status);
                Manager.sendTerminalStatus();
            } catch (Exception e) {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
        } else {
            status = Application.generateErrorStatus("Invalid request.");
        }
        return Application.generateResponseMessage(eventMessage, status);
    }

    /**
     * Assembles the main screen in sections: new-order, batch, reports, tools, setup and main.
     * Each button's presence depends on store module parameters, user grants, handheld mode and
     * demo mode. A logged-in user is required, because user.getLocale() is dereferenced at once.
     * Every button's action points back at this local internal UI service, and within a section
     * the order of the add calls is the order the buttons appear.
     */
    private static UIResponseEventMessage getMainMenu(UIRequestEventMessage eventMessage, Store store, Terminal terminal) {
        MainMenu mainMenu = new MainMenu();
        // Keyed by localized label, so the order-type buttons come out sorted alphabetically in
        // the user's language. Two types with the same label keep only the one put last.
        TreeMap<String, Integer> orderTypes = new TreeMap<String, Integer>();
        // Boolean.parseBoolean is false for null or any text other than "true" (ignoring case), so
        // an unset module parameter means disabled. The same holds for every flag read this way
        // below.
        boolean isCashInOutEnabled = Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT"));
        User user = Manager.getUser();
        String language = user.getLocale();
        ResourceBundle rb = ResourceBundle.getInstance(language);
        boolean isHandHeld = terminal.isHandheld();

        mainMenu.setSeatView(Boolean.parseBoolean(store.getParam("SEAT_VIEW")));
        mainMenu.setCourseView(Boolean.parseBoolean(store.getParam("COURSE_VIEW")));

        // The SACOA button is added before the loop, so on non-handheld terminals it is always
        // first in the new-order section.
        if (!terminal.isHandheld()) {
            if (Boolean.parseBoolean(store.getParam("MODULE_SACOA"))) {
                Button btn = new Button("SACOA", null, "sacoa", "GET", "http://localhost/rest/internal/ui/tools/sacoa");
                btn.setBackgroundColor(ColorUtils.getHexName(0x00ffffff));
                btn.setFontColor(ColorUtils.getHexName(0x00000000));
                mainMenu.getNewOrder().add(btn);
            }
        }

        for (Enumeration<Integer> orderTypesIt = store.getOrderTypes(); orderTypesIt.hasMoreElements(); ) {
            int orderType = (Integer) orderTypesIt.nextElement();
            // Only types above -100 get a button. For example -1 passes, while -100 and anything
            // lower are skipped.
            if (orderType > -100) {
                // dine-in (-3) and take-out (-1) can be hidden by a store parameter
                if ((orderType == CustomerOrder.TYPE_DINE_IN || orderType == CustomerOrder.TYPE_TAKE_OUT) &&
                        Boolean.parseBoolean(store.getParam("HIDE_DINE_IN_TAKE_OUT_BUTTONS"))) {
                    continue;
                }
                // Each label is localized in the user's language; the type value travels with it
                // so the button id can be built later.
                orderTypes.put(CustomerOrder.getLabel(orderType, language), orderType);
            }
        }
        for (Map.Entry<String, Integer> entry : orderTypes.entrySet()) {
            // The button id carries the type, e.g. type -1 gives "NEW_ORDER_-1". All of these
            // buttons post to the same checkOut action, so the id is the only thing telling the
            // types apart. getIconUrl returns null for types it does not map.
            mainMenu.getNewOrder().add(new Button("NEW_ORDER_" + entry.getValue(), entry.getKey().toUpperCase(),
                    getIconUrl(entry.getValue()),
                    "POST", "http://localhost/rest/internal/ui/order/checkOut"));
        }

        // The null check comes before length() so an unset parameter does not throw. The gift
        // entry appears when either a gift terminal id is configured or the current terminal
        // supports gift payments.
        if ((store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null
                && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0)
                || Manager.getTerminal().isSupportedByPaymentTerminal(store, Payment.PAYMENT_GIFT)) {
            Button gift = new Button("MAIN_MENU_GIFT",
                    rb.getString("MAIN_MENU_GIFT").toUpperCase(), "gift",
                    "GET", "http://localhost/rest/internal/ui/gift");
            gift.setDisabled(true);
            mainMenu.getNewOrder().add(new Button("MAIN_MENU_GIFT",
                    rb.getString("MAIN_MENU_GIFT").toUpperCase(), "gift",
                    "GET", "http://localhost/rest/internal/ui/gift"));
        }

        // Deposits need the customer accounts module and a non-empty bill URL; both must hold.
        if (Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS")) && store.getParam("PAYMENT_BILL_URL") != null
                && store.getParam("PAYMENT_BILL_URL").length() > 0) {
            mainMenu.getNewOrder().add(new Button("MAIN_MENU_DEPOSITS",
                    rb.getString("MAIN_MENU_DEPOSITS").toUpperCase(), "deposit",
                    "GET", "http://localhost/rest/internal/ui/deposit"));
        }

        // Opening the store is tied to the CLOSE_STORE grant, the same grant as closing, and is
        // never offered on handheld terminals. In demo mode it is shown but disabled.
        if (user.isGranted("CLOSE_STORE") && !isHandHeld) {
            Button openStore = new Button("MAIN_MENU_OPEN_STORE",
                    rb.getString("MAIN_MENU_OPEN_STORE").toUpperCase(), "open",
                    "POST", "http://localhost/rest/internal/ui/store/open");
            openStore.setDisabled(Selnoto.isDemoMode());
            mainMenu.getBatch().add(openStore);
        }
        // Tips are added for every user and device type; only demo mode disables them.
        Button tips = new Button("MAIN_MENU_TIPS",
                rb.getString("MAIN_MENU_TIPS").toUpperCase(), "tips",
                "GET", "http://localhost/rest/internal/ui/tools/tips");
        tips.setDisabled(Selnoto.isDemoMode());
        mainMenu.getBatch().add(tips);
        if (isCashInOutEnabled && !isHandHeld) {
            mainMenu.getBatch().add(new Button("CASH_MANAGEMENT_ABBREVIATION",
                    rb.getString("CASH_MANAGEMENT_ABBREVIATION").toUpperCase(), "cash-mgt",
                    "GET", "http://localhost/rest/internal/ui/cashInOut/menu"));
        }
        // The payment terminal entry depends only on the store's count, not on the user's grants.
        if (store.getPaymentTerminalCount(true) > 0) {
            Button pay = new Button("PAYMENT_TERMINAL",
                    rb.getString("PAYMENT_TERMINAL").toUpperCase(), "payment-terminal",
                    "GET", "http://localhost/rest/internal/ui/tools/paymentTyerminal");
            mainMenu.getBatch().add(pay);
        }
        if (user.isGranted("CLOSE_STORE") && !isHandHeld) {
            Button closeButton = new Button("MAIN_MENU_CLOSE_STORE",
                    rb.getString("MAIN_MENU_CLOSE_STORE").toUpperCase(), "close-door",
                    "POST", "http://localhost/rest/internal/ui/store/close");
            // Close is disabled both in demo mode and while the store is not open, so it cannot be
            // pressed twice in a row.
            closeButton.setDisabled(Selnoto.isDemoMode() || !store.isOpen());
            mainMenu.getBatch().add(closeButton);
        }

        if (!isHandHeld) {
            Button reports = new Button("MAIN_MENU_REPORTS",
                    rb.getString("MAIN_MENU_REPORTS").toUpperCase(), "report",
                    "GET", "http://localhost/rest/internal/ui/tools/reports");
            reports.setDisabled(Selnoto.isDemoMode());
            mainMenu.getReports().add(reports);
        }
        // Items ordered and archived orders share the ALL_ORDERS grant and are added together.
        if (user.isGranted("ALL_ORDERS") && !isHandHeld) {
            mainMenu.getReports().add(new Button("ITEMS_ORDERED",
                    rb.getString("ITEMS_ORDERED").toUpperCase(), "items-ordered",
                    "GET", "http://localhost/rest/internal/ui/tools/itemsOrdered"));
            mainMenu.getReports().add(new Button("ARCHIVED_ORDERS",
                    rb.getString("ARCHIVED_ORDERS").toUpperCase(), "archive",
                    "GET", "http://localhost/rest/internal/ui/tools/archivedOrders"));
        }

        if (!Configuration.disableBrowser()) {
            // each configured link has a TS_URL_n and a TS_URL_NAME_n key
            for (int i = 1; i <= store.getParamKeySet("TS_URL_").size() / 2; i++) {
                String url = store.getParam("TS_URL_" + i);
                String name = store.getParam("TS_URL_NAME_" + i);
                if (url != null && name != null) {
                    // The link name forms both the id and the uppercased label, so two links with
                    // the same name get the same id.
                    mainMenu.getTools().add(new Button("URL_" + name, name.toUpperCase(), "", url));
                }
            }
        }

        // Attendance needs the time attendance module, the VIEW_ATTENDANCE grant and a
        // non-handheld terminal, all at once.
        if (Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE")) && user.isGranted("VIEW_ATTENDANCE") && !isHandHeld) {
            Button attendance = new Button("ATTENDANCE",
                    rb.getString("ATTENDANCE").toUpperCase(), "attendance",
                    "GET", "http://localhost/rest/internal/ui/attendance");
            attendance.setDisabled(Selnoto.isDemoMode());
            mainMenu.getTools().add(attendance);
        }

        // Re-print is always offered, without any grant check.
        mainMenu.getTools().add(new Button("MAIN_MENU_RE_PRINT",
                rb.getString("MAIN_MENU_RE_PRINT").toUpperCase(), "reprint",
                "GET", "http://localhost/rest/internal/ui/tools/reprint"));

        if (Manager.getUser().isGranted("RE_OPEN_ORDER")) {
            mainMenu.getTools().add(new Button("MAIN_MENU_RE_OPEN_ORDER",
                    rb.getString("MAIN_MENU_RE_OPEN_ORDER").toUpperCase(), "re-open",
                    "GET", "http://localhost/rest/internal/ui/tools/reOpenOrder"));
        }

        if (isCashInOutEnabled && !isHandHeld) {
            Button pettyCash = new Button("PETTY_CASH",
                    rb.getString("PETTY_CASH").toUpperCase(), "petty-cash",
                    "GET", "http://localhost/rest/internal/ui/tools/pettyCash");
            mainMenu.getTools().add(pettyCash);
        }

        // The auth-request and phonebook entries depend only on grants, so they also appear on
        // handheld terminals.
        if (user.isGranted("HANDLE_AUTH_REQUEST")) {
            Button authRequest = new Button("AUTH_REQUEST",
                    rb.getString("AUTH_REQUEST").toUpperCase(), "remote",
                    "GET", "http://localhost/rest/internal/ui/tools/authRequest");
            mainMenu.getTools().add(authRequest);
        }

        if (user.isGranted("VIEW_PHONEBOOK")) {
            // Phonebook posts to this class's "report" action. There getReport matches the report
            // name PHONEBOOK and returns the HTML built by getPhonebook.
            Button phonebook = new Button("PHONEBOOK",
                    rb.getString("PHONEBOOK").toUpperCase(), "address-book",
                    "POST", "http://localhost/rest/internal/ui/store/report");
            mainMenu.getTools().add(phonebook);
        }

        if (user.isGranted("ENABLE_DISABLE_TERMINAL")) {
            Button disableTerminal = new Button("TERMINAL_DISABLE",
                    rb.getString("TERMINAL_DISABLE").toUpperCase(), "disable",
                    "GET", "http://localhost/rest/internal/ui/tools/disableTerminal");
            disableTerminal.setDisabled(Selnoto.isDemoMode());
            mainMenu.getTools().add(disableTerminal);
        }

        // The two test-order buttons share one action path and differ only in verb: GET for
        // TEST_ORDERS, DELETE for CLOSE_TEST_ORDERS.
        if (Boolean.parseBoolean(store.getParam("SELNOTO_TESTING"))) {
            mainMenu.getTools().add(new Button("TEST_ORDERS",
                    rb.getString("TEST_ORDERS").toUpperCase(), "orders",
                    "GET", "http://localhost/rest/internal/ui/tools/testOrders"));
            mainMenu.getTools().add(new Button("CLOSE_TEST_ORDERS",
                    rb.getString("CLOSE_TEST_ORDERS").toUpperCase(), "close",
                    "DELETE", "http://localhost/rest/internal/ui/tools/testOrders"));
        }

        if (Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS")) && user.isGranted("CUSTOMER_SETUP")) {
            Button customerSetup = new Button("MAIN_MENU_CUSTOMER_SETUP",
                    rb.getString("MAIN_MENU_CUSTOMER_SETUP").toUpperCase(), "new-customer",
                    "GET", "http://localhost/rest/internal/ui/tools/customer");
            customerSetup.setDisabled(Selnoto.isDemoMode());
            mainMenu.getSetup().add(customerSetup);
        }

        if (user.isGranted("MODIFY_PRICING") && !isHandHeld) {
            Button pricing = new Button("PRICING",
                    rb.getString("PRICING").toUpperCase(), "pricing",
                    "GET", "http://localhost/rest/internal/ui/item/price");
            pricing.setDisabled(Selnoto.isDemoMode());
            mainMenu.getSetup().add(pricing);
        }

        if (user.isGranted("MODIFY_AVAILABILITY") && !isHandHeld) {
            Button availability = new Button("AVAILABILITY",
                    rb.getString("AVAILABILITY").toUpperCase(), "86",
                    "GET", "http://localhost/rest/internal/ui/item/availability");
            availability.setDisabled(Selnoto.isDemoMode());
            mainMenu.getSetup().add(availability);
        }

        // Paper width is offered only inside the bar code block and only when the store has at
        // least one label printer. Its enabled state also follows demo mode.
        if (Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE")) && user.isGranted("MODIFY_BAR_CODE") && !isHandHeld) {
            mainMenu.getSetup().add(new Button("BAR_CODES",
                    rb.getString("BAR_CODES").toUpperCase(), "bar-code",
                    "GET", "http://localhost/rest/internal/ui/item/barCode"));
            if (Manager.getStore().getLabelPrinterCount() > 0) {
                Button paperWidth = new Button("PAPER_WIDTH",
                        rb.getString("PAPER_WIDTH").toUpperCase(), "bar-code",
                        "GET", "http://localhost/rest/internal/ui/tools/paperWidth");
                paperWidth.setDisabled(Selnoto.isDemoMode());
                mainMenu.getSetup().add(paperWidth);
            }
        }

        // An unset INVENTORY_MASTER counts as -1. So shrink shows when the parameter is absent or
        // exactly "-1" and is hidden for any other number. A non-numeric value throws
        // NumberFormatException out of the whole menu build.
        if (Boolean.parseBoolean(store.getParam("MODULE_INVENTORY")) && user.isGranted("RECONCILE_INVENTORY") && !isHandHeld &&
                (store.getParam("INVENTORY_MASTER") == null ? -1 : Long.parseLong(store.getParam("INVENTORY_MASTER"))) == -1) {
            Button shrink = new Button("SHRINK",
                    rb.getString("SHRINK").toUpperCase(), "shrink",
                    "GET", "http://localhost/rest/internal/ui/item/shrink");
            shrink.setDisabled(Selnoto.isDemoMode());
            mainMenu.getSetup().add(shrink);
        }

        if (user.isGranted("SETUP") && !isHandHeld) {
            Button setup = new Button("MAIN_MENU_SETUP",
                    rb.getString("MAIN_MENU_SETUP").toUpperCase(), "staff-card",
                    "GET", "http://localhost/rest/internal/ui/tools/staff");
            setup.setDisabled(Selnoto.isDemoMode());
            mainMenu.getSetup().add(setup);
        }

        // Logout always goes in the main section and uses fixed background and font colours rather
        // than the theme's.
        Button logOutButton = new Button("MAIN_MENU_LOGOUT",
                rb.getString("MAIN_MENU_LOGOUT").toUpperCase(), "logout",
                "GET", "http://localhost/rest/internal/ui/tools/logout");
        logOutButton.setBackgroundColor(ColorUtils.getHexName(0xd5305a));
        logOutButton.setFontColor(ColorUtils.getHexName(0xffffff));
        mainMenu.getMain().add(logOutButton);

        mainMenu.getMain().add(new Button("HEALTH",
                rb.getString("HEALTH").toUpperCase(), "system-status",
                "GET", "http://localhost/rest/internal/ui/tools/health"));

        // Quick sale shows unless QS_DISABLED is set, and then only if at least one of the seven
        // listed order types is supported. It posts to the same checkOut action as the order-type
        // buttons; its id tells them apart.
        if (!Configuration.getBooleanParam("QS_DISABLED")) {
            if (store.isOrderTypeSupported(CustomerOrder.TYPE_TAKE_OUT) ||
                    store.isOrderTypeSupported(CustomerOrder.TYPE_DINE_IN) ||
                    store.isOrderTypeSupported(CustomerOrder.TYPE_DELIVERY) ||
                    store.isOrderTypeSupported(CustomerOrder.TYPE_DRIVE_THRU) ||
                    store.isOrderTypeSupported(CustomerOrder.TYPE_PICK_UP) ||
                    store.isOrderTypeSupported(CustomerOrder.TYPE_RETAIL) ||
                    store.isOrderTypeSupported(CustomerOrder.TYPE_CURBSIDE)) {
                mainMenu.getMain().add(new Button("MAIN_MENU_QUICK_SALE",
                        rb.getString("MAIN_MENU_QUICK_SALE").toUpperCase(), "quick-service",
                        "POST", "http://localhost/rest/internal/ui/order/checkOut"));
            }
        }
        // No-sale shows either when cash management is on and the terminal has cash drawers, or
        // when TS_CASH_DRAWER is set on a non-handheld terminal. Through the first branch, a
        // handheld with drawers still gets it.
        if ((isCashInOutEnabled && terminal.getCashDrawerCount() > 0) ||
                (Configuration.getBooleanParam(terminal, store, "TS_CASH_DRAWER") && !isHandHeld)) {
            Button noSale = new Button("MAIN_MENU_NO_SALE",
                    rb.getString("MAIN_MENU_NO_SALE").toUpperCase(), "no-sale",
                    "GET", "http://localhost/rest/internal/ui/tools/noSale");
            mainMenu.getMain().add(noSale);
        }

        return Application.generateResponseMessage(eventMessage, mainMenu);
    }

    /**
     * Builds a flat button list of administrative actions, using the same grant, module, handheld
     * and demo-mode checks as getMainMenu. There are some differences: open and close come
     * together under one grant, a demo-mode toggle is included, and SACOA is offered even on
     * handhelds with a localized label. Like the main menu, it needs a logged-in user.
     */
    private static UIResponseEventMessage getAdminMenu(UIRequestEventMessage eventMessage, Store store, Terminal terminal) {
        User user = Manager.getUser();
        ResourceBundle rb = ResourceBundle.getInstance(Manager.getUser().getLocale());
        boolean isHandHeld = terminal.isHandheld();
        ArrayList<Mappable> adminMenu = new ArrayList<Mappable>();

        // Both store buttons sit under CLOSE_STORE. Close is also disabled while the store is not
        // open, so an open store shows only Open disabled in demo mode.
        if (user.isGranted("CLOSE_STORE") && !isHandHeld) {
            Button openStore = new Button("MAIN_MENU_OPEN_STORE",
                    rb.getString("MAIN_MENU_OPEN_STORE").toUpperCase(), "open",
                    "POST", "http://localhost/rest/internal/ui/store/open");
            openStore.setDisabled(Selnoto.isDemoMode());
            adminMenu.add(openStore);
            Button closeStore = new Button("MAIN_MENU_CLOSE_STORE",
                    rb.getString("MAIN_MENU_CLOSE_STORE").toUpperCase(), "close-door",
                    "POST", "http://localhost/rest/internal/ui/store/close");
            closeStore.setDisabled(Selnoto.isDemoMode() || !store.isOpen());
            adminMenu.add(closeStore);
        }
        Button tips = new Button("MAIN_MENU_TIPS",
                rb.getString("MAIN_MENU_TIPS").toUpperCase(), "tips",
                "GET", "http://localhost/rest/internal/ui/tools/tips");
        tips.setDisabled(Selnoto.isDemoMode());
        adminMenu.add(tips);

        if (!isHandHeld) {
            Button reports = new Button("MAIN_MENU_REPORTS",
                    rb.getString("MAIN_MENU_REPORTS").toUpperCase(), "report",
                    "GET", "http://localhost/rest/internal/ui/tools/reports");
            reports.setDisabled(Selnoto.isDemoMode());
            adminMenu.add(reports);
        }

        Button broadcastMessage = new Button("BROADCAST_MESSAGES",
                rb.getString("BROADCAST_MESSAGES").toUpperCase(), "broadcast",
                "GET", "http://localhost/rest/internal/ui/tools/broadcast");
        broadcastMessage.setDisabled(true);
        adminMenu.add(broadcastMessage);

        // Here cash management uses the full CASH_MANAGEMENT label key, while the main menu uses
        // the abbreviated key for the same action.
        if (Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && !isHandHeld) {
            adminMenu.add(new Button("CASH_MANAGEMENT",
                    rb.getString("CASH_MANAGEMENT").toUpperCase(), "cash-mgt",
                    "GET", "http://localhost/rest/internal/ui/cashInOut/menu"));
        }

        if (user.isGranted("ALL_ORDERS") && !isHandHeld) {
            adminMenu.add(new Button("ITEMS_ORDERED",
                    rb.getString("ITEMS_ORDERED").toUpperCase(), "items-ordered",
                    "GET", "http://localhost/rest/internal/ui/tools/itemsOrdered"));
            adminMenu.add(new Button("ARCHIVED_ORDERS",
                    rb.getString("ARCHIVED_ORDERS").toUpperCase(), "archive",
                    "GET", "http://localhost/rest/internal/ui/tools/archivedOrders"));
        }

        if (user.isGranted("HANDLE_AUTH_REQUEST")) {
            adminMenu.add(new Button("AUTH_REQUEST",
                    rb.getString("AUTH_REQUEST").toUpperCase(), "remote",
                    "GET", "http://localhost/rest/internal/ui/tools/authRequest"));
        }

        if (user.isGranted("MODIFY_PRICING") && !isHandHeld) {
            Button pricing = new Button("PRICING",
                    rb.getString("PRICING").toUpperCase(), "pricing",
                    "GET", "http://localhost/rest/internal/ui/item/price");
            pricing.setDisabled(Selnoto.isDemoMode());
            adminMenu.add(pricing);
        }

        if (user.isGranted("MODIFY_AVAILABILITY") && !isHandHeld) {
            Button availability = new Button("AVAILABILITY",
                    rb.getString("AVAILABILITY").toUpperCase(), "86",
                    "GET", "http://localhost/rest/internal/ui/item/availability");
            availability.setDisabled(Selnoto.isDemoMode());
            adminMenu.add(availability);
        }

        if (Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE")) && user.isGranted("MODIFY_BAR_CODE") && !isHandHeld) {
            adminMenu.add(new Button("BAR_CODES",
                    rb.getString("BAR_CODES").toUpperCase(), "bar-code",
                    "GET", "http://localhost/rest/internal/ui/item/barCode"));
            if (Manager.getStore().getLabelPrinterCount() > 0) {
                Button paperWidth = new Button("PAPER_WIDTH",
                        rb.getString("PAPER_WIDTH").toUpperCase(), "bar-code",
                        "GET", "http://localhost/rest/internal/ui/tools/paperWidth");
                paperWidth.setDisabled(Selnoto.isDemoMode());
                adminMenu.add(paperWidth);
            }
        }

        if (Boolean.parseBoolean(store.getParam("MODULE_INVENTORY")) && user.isGranted("RECONCILE_INVENTORY") && !isHandHeld &&
                (store.getParam("INVENTORY_MASTER") == null ? -1 : Long.parseLong(store.getParam("INVENTORY_MASTER"))) == -1) {
            Button shrink = new Button("SHRINK",
                    rb.getString("SHRINK").toUpperCase(), "shrink",
                    "GET", "http://localhost/rest/internal/ui/item/shrink");
            shrink.setDisabled(Selnoto.isDemoMode());
            adminMenu.add(shrink);
        }

        if (user.isGranted("SETUP") && !isHandHeld) {
            Button setup = new Button("MAIN_MENU_SETUP",
                    rb.getString("MAIN_MENU_SETUP").toUpperCase(), "staff-card",
                    "GET", "http://localhost/rest/internal/ui/tools/staff");
            setup.setDisabled(Selnoto.isDemoMode());
            adminMenu.add(setup);
        }

        if (Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS")) && user.isGranted("CUSTOMER_SETUP")) {
            Button customerSetup = new Button("MAIN_MENU_CUSTOMER_SETUP",
                    rb.getString("MAIN_MENU_CUSTOMER_SETUP").toUpperCase(), "new-customer",
                    "GET", "http://localhost/rest/internal/ui/tools/customer");
            customerSetup.setDisabled(Selnoto.isDemoMode());
            adminMenu.add(customerSetup);
        }

        if (Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE")) &&
                user.isGranted("VIEW_ATTENDANCE") && !isHandHeld) {
            Button attendance = new Button("ATTENDANCE", rb.getString("ATTENDANCE").toUpperCase(), "attendance",
                    "GET", "http://localhost/rest/internal/ui/attendance");
            attendance.setDisabled(Selnoto.isDemoMode());
            adminMenu.add(attendance);
        }

        if (user.isGranted("VIEW_PHONEBOOK")) {
            adminMenu.add(new Button("PHONEBOOK",
                    rb.getString("PHONEBOOK").toUpperCase(), "address-book",
                    "POST", "http://localhost/rest/internal/ui/store/report"));
        }

        // The demo toggle is marked selected to reflect the current mode, and it stays enabled so
        // the mode can be switched back.
        if (user.isGranted("SWITCH_DEMO_MODE")) {
            Button demoMode = new Button("DEMO_MODE",
                    rb.getString("DEMO_MODE").toUpperCase(), "demo",
                    "GET", "http://localhost/rest/internal/ui/tools/demo");
            demoMode.setSelected(Selnoto.isDemoMode());
            adminMenu.add(demoMode);
        }

        if (user.isGranted("ENABLE_DISABLE_TERMINAL")) {
            Button disableTerminal = new Button("TERMINAL_DISABLE",
                    rb.getString("TERMINAL_DISABLE").toUpperCase(), "disable",
                    "GET", "http://localhost/rest/internal/ui/tools/disableTerminal");
            disableTerminal.setDisabled(Selnoto.isDemoMode());
            adminMenu.add(disableTerminal);
        }

        adminMenu.add(new Button("HEALTH", rb.getString("HEALTH").toUpperCase(), "system-status",
                "GET", "http://localhost/rest/internal/ui/tools/health"));

        // The payment terminal entry appears whenever the store reports at least one terminal,
        // with no grant check.
        if (store.getPaymentTerminalCount(true) > 0) {
            adminMenu.add(new Button("PAYMENT_TERMINAL", rb.getString("PAYMENT_TERMINAL").toUpperCase(), "payment-terminal",
                    "GET", "http://localhost/rest/internal/ui/tools/paymentTyerminal"));
        }

        // Unlike the main menu, SACOA is not limited to non-handheld terminals here.
        if (Boolean.parseBoolean(store.getParam("MODULE_SACOA"))) {
            adminMenu.add(new Button("SACOA", rb.getString("SACOA").toUpperCase(), "sacoa",
                    "GET", "http://localhost/rest/internal/ui/tools/sacoa"));
        }

        return Application.generateResponseMessage(eventMessage, adminMenu);
    }

    /**
     * Returns an empty list when the store has no payment terminals. Otherwise each entry depends
     * on a capability reported by Configuration for this store and terminal. The close actions
     * also need the CLOSE_STORE grant.
     */
    private static UIResponseEventMessage getPaymentTerminalMenu(UIRequestEventMessage eventMessage, Store store, Terminal terminal) {
        User user = Manager.getUser();
        ResourceBundle rb = ResourceBundle.getInstance(Manager.getUser().getLocale());
        ArrayList<Mappable> paymentTerminalMenu = new ArrayList<Mappable>();
        if (store.getPaymentTerminalCount(true) > 0) {
            boolean prePayClose = Configuration.supportsPaymentTerminal(store, terminal);
            boolean canClose = Configuration.supportsCloseBatch(store, terminal);
            boolean canRegister = Configuration.supportsRegister(store, terminal);
            boolean canUnregister = Configuration.supportsUnregister(store, terminal);
            boolean canReset = Configuration.supportsReset(store, terminal);
            boolean canLogBatch = Configuration.supportsLogBatch(store, terminal);

            if (canRegister) {
                paymentTerminalMenu.add(new Button("REGISTER_PAYMENT_TERMINAL",
                        rb.getString("REGISTER_PAYMENT_TERMINAL").toUpperCase(), "register",
                        "GET", "http://localhost/rest/internal/ui/paymentTerminal/register"));
            }
            if (canUnregister) {
                paymentTerminalMenu.add(new Button("UNREGISTER_PAYMENT_TERMINAL",
                        rb.getString("UNREGISTER_PAYMENT_TERMINAL").toUpperCase(), "unregister",
                        "GET", "http://localhost/rest/internal/ui/paymentTerminal/unregister"));
            }
            if (canReset) {
                paymentTerminalMenu.add(new Button("RESET_PAYMENT_TERMINAL",
                        rb.getString("RESET_PAYMENT_TERMINAL").toUpperCase(), "reset",
                        "GET", "http://localhost/rest/internal/ui/paymentTerminal/reset"));
            }
            // Close and force close are always added as a pair. CLOSE_ALL is decided separately
            // below.
            if (user.isGranted("CLOSE_STORE")) {
                if (canClose) {
                    paymentTerminalMenu.add(new Button("CLOSE_PAYMENT_TERMINAL",
                            rb.getString("CLOSE_PAYMENT_TERMINAL").toUpperCase(), "close",
                            "GET", "http://localhost/rest/internal/ui/paymentTerminal/close"));
                    paymentTerminalMenu.add(new Button("FORCE_CLOSE_PAYMENT_TERMINAL",
                            rb.getString("FORCE_CLOSE_PAYMENT_TERMINAL").toUpperCase(), "close",
                            "GET", "http://localhost/rest/internal/ui/paymentTerminal/forceClose"));
                }
                // Example: with one terminal and supportsPaymentTerminal true, CLOSE_ALL is left
                // out. With two terminals, or with supportsPaymentTerminal false, it is added.
                if (store.getPaymentTerminalCount(true) > 1 || !prePayClose) {
                    paymentTerminalMenu.add(new Button("CLOSE_ALL",
                            rb.getString("CLOSE_ALL").toUpperCase(), "close",
                            "GET", "http://localhost/rest/internal/ui/paymentTerminal/closeAll"));
                }
            }
            if (canLogBatch) {
                paymentTerminalMenu.add(new Button("VIEW_BATCH",
                        rb.getString("VIEW_BATCH").toUpperCase(), "view",
                        "GET", "http://localhost/rest/internal/ui/paymentTerminal/viewBatch"));
            }
        }
        return Application.generateResponseMessage(eventMessage, paymentTerminalMenu);
    }

    /**
     * Expects a Report body naming the report. The method resolves the start date, dispatches on
     * the name to a helper that returns text lines or HTML, and fills the Report. On success it
     * sends the Report back; otherwise it sends the Status. Any exception is replaced by a
     * localized communication error, so the original message is not shown to the user.
     */
    private static UIResponseEventMessage getReport(UIRequestEventMessage eventMessage, Store store) throws Exception {
        Status status = new Status();
        UIResponseEventMessage result = null;
        if (eventMessage.getMappable() instanceof Report) {
            Report report = (Report) eventMessage.getMappable();
            ArrayList<ArrayList<String>> lines = null;
            String html = null;
            User user = Manager.getUser();
            try {
                // The start date defaults to when the store opened. A last-clock-in request
                // overrides it, and otherwise an explicit date in the request does.
                Date date = store.getOpenedOn();

                if (report.isLastClockIn()) {
                    date = getLastClockIn(store, user);
                } else if (report.getDate() != null) {
                    date = report.getDate();
                }

                // A date earlier than the opening time is raised to it. Example: opened at 08:00,
                // requested 06:00, and the report starts at 08:00. A null date, such as last
                // clock-in with no attendance, is left as null.
                if (date != null && date.getTime() < store.getOpenedOn().getTime()) {
                    date = store.getOpenedOn();
                }

                // An unrecognized name leaves both lines and html null, so the Report comes back
                // unchanged as long as the status is still a success.
                if (report.getName().equals("REPORT_DAILY")) {
                    lines = getDailyReport(store, user, status, report.getOption());
                } else if (report.getName().equals("RPT_SALES_STATUS")) {
                    lines = new ArrayList<ArrayList<String>>();
                    lines.add(getReportSalesStatus(store, user, status));
                } else if (report.getName().equals("RPT_HOURLY_SALES")) {
                    html = getReportHourlySales(store).toString();
                } else if (report.getName().equals("RPT_HOURLY_LABOR_COST")) {
                    html = getReportHourlyLaborCost(store, user, status, date).toString();
                } else if (report.getName().equals("RPT_LABOR_COST_BY_SHIFT")) {
                    html = getReportLaborCostByShift(store, user, status, date).toString();
                } else if (report.getName().equals("RPT_AREAS")) {
                    lines = new ArrayList<ArrayList<String>>();
                    lines.add(getReportAreas(store, user, status));
                } else if (report.getName().equals("RPT_PAYMENTS")) {
                    lines = new ArrayList<ArrayList<String>>();
                    lines.add(getReportPayments(store, user, status));
                } else if (report.getName().equals("RPT_CASH_OUT")) {
                    // The server id comes from the request, so a user can run this report for
                    // another server's sales.
                    User server = store.getUser(report.getServer());
                    lines = new ArrayList<ArrayList<String>>();
                    lines.add(getReportByServer(store, server, status, date));
                } else if (report.getName().equals("RPT_SALES_BY_SERVER_BY_GROUP")) {
                    // The group is either the request's parent-group value or the RecipeGroup
                    // looked up by id, which is why it is typed Object. The parent group wins when
                    // both are present.
                    Object group = null;
                    if (report.getParentGroup() != null) {
                        group = report.getParentGroup();
                    } else if (report.getGroup() != null) {
                        group = store.getRecipeGroup(report.getGroup());
                    }
                    lines = new ArrayList<ArrayList<String>>();
                    lines.add(getReportSalesByServerByGroup(store, user, status, group));
                } else if (report.getName().equals("RPT_TIMESHEET")) {
                    lines = new ArrayList<ArrayList<String>>();
                    lines.add(getReportServerTimeSheet(store, user, status, date));
                } else if (report.getName().equals("RPT_PPA")) {
                    Object group = null;
                    if (report.getParentGroup() != null) {
                        group = report.getParentGroup();
                    } else if (report.getGroup() != null) {
                        group = store.getRecipeGroup(report.getGroup());
                    }
                    lines = new ArrayList<ArrayList<String>>();
                    lines.add(getReportPPA(store, user, status, group));
                } else if (report.getName().equals("RPT_SERVER_DETAIL")) {
                    User server = store.getUser(report.getServer());
                    lines = new ArrayList<ArrayList<String>>();
                    lines.add(getReportServerDetail(store, server, status, date));
                } else if (report.getName().equals("RPT_SERVER_CREDIT_CARDS")) {
                    User server = store.getUser(report.getServer());
                    lines = new ArrayList<ArrayList<String>>();
                    lines.add(getReportServerCreditCards(store, server, status, date));
                } else if (report.getName().equals("PHONEBOOK")) {
                    html = getPhonebook(store).toString();
                }

                // Helpers flag failures in the shared Status, for example when updates are pending
                // or a remote fetch fails. In that case result stays null and the Status is
                // returned instead of a partial report.
                if (status.isSuccess()) {
                    if (lines != null) {
                        report.setLines(lines);
                    }
                    if (html != null) {
                        report.setHtml(html);
                    }
                    result = Application.generateResponseMessage(eventMessage, report);
                }
            } catch (Exception e) {
                status.setError(true);
                status.setMessage(Selnoto.getResourceBundle().getString("SERVER_COMM_ERROR"));
            }
        } else {
            status = Application.generateErrorStatus("Invalid request.");
        }
        return result == null ? Application.generateResponseMessage(eventMessage, status) : result;
    }

    /**
     * Returns the last close report cached on the store as-is, ignoring the shift and pending
     * updates. Otherwise, when no updates are pending, it builds pages framed by a header covering
     * from the opening time until now and a footer. It returns null when updates are pending.
     */
    private static ArrayList<ArrayList<String>> getDailyReport(Store store, User user, Status status, String shiftName) {
        StoreManager storeManager = Manager.getStoreManager();
        ArrayList<ArrayList<String>> lines;
        if (store.getLastCloseReport() != null) {
            lines = store.getLastCloseReport();
        } else {
            // Both this check and the Status it fills are what getReport reads afterwards to
            // decide between the report and the status.
            if (!storeManager.hasUpdatesPending(user, true, false, status)) {
                ArrayList<String> headerLines = Reports.getCloseReportHeader(store, store.getOpenedOn(), new Date(), false);
                if (shiftName != null) {
                    Vector<Reports.Shift> shifts = Reports.getShifts(store);
                    Reports.Shift shift = null;
                    // Shifts are matched by exact name. If none matches, shift stays null and that
                    // null is passed to getCloseReport.
                    for (Reports.Shift s : shifts) {
                        if (s.name.equals(shiftName)) {
                            shift = s;
                            break;
                        }
                    }
                    // A named shift produces a single page: header, the shift's report lines, then
                    // footer.
                    ArrayList<String> newLines = new ArrayList<String>();
                    lines = new ArrayList<ArrayList<String>>();
                    newLines.addAll(headerLines);
                    newLines.addAll(Reports.getCloseReport(store, Manager.getOrderManager(), shift, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall()));
                    newLines.addAll(Reports.getReportFooter());
                    lines.add(newLines);
                } else {
                    lines = Reports.getCloseReport(store, Manager.getOrderManager(), Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                    // Each page from getCloseReport is framed in place: header copy plus page,
                    // then footer, then written back into the same inner list. That way the outer
                    // list keeps holding the same page objects.
                    for (ArrayList<String> al : lines) {
                        ArrayList<String> newLines = new ArrayList<String>(headerLines);
                        newLines.addAll(al);
                        newLines.addAll(Reports.getReportFooter());
                        al.clear();
                        al.addAll(newLines);
                    }
                }
            } else {
                lines = null;
            }
        }
        return lines;
    }

    /**
     * Fetches the sales-by-server text report remotely through the named template, from the given
     * date until now. The user passed in is the server being reported on, not the caller. It
     * returns null when updates are pending, and also on failure, where it logs the exception and
     * sets a communication-error Status.
     */
    private static ArrayList<String> getReportByServer(Store store, User user, Status status, Date date) {
        ArrayList<String> lines = null;
        if (!Manager.getStoreManager().hasUpdatesPending(user, true, false, status)) {
            try {
                StoreClient storeClient = new StoreClient();
                com.selnoto.rest.internal.StoreRest.Report report = new com.selnoto.rest.internal.StoreRest.Report();
                report.setJsp("ReportTxtSalesByServer.jsp");
                report.setStart(date);
                report.setEnd(new Date());
                report.setServer(user.getId());
                report.setCharsPerLine(Configuration.getReceiptPrinterCharsPerLine());
                lines = storeClient.getReport(store, report);
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(Selnoto.getResourceBundle().getString("SERVER_COMM_ERROR"));
            }
        }
        return lines;
    }

    /**
     * Computes sales status locally from the opening time, at the receipt printer's two line
     * widths. It returns null when updates are pending.
     */
    private static ArrayList<String> getReportSalesStatus(Store store, User user, Status status) {
        return !Manager.getStoreManager().hasUpdatesPending(user, true, false, status) ?
                Reports.getSalesStatusReport(store, Manager.getOrderManager(), store.getOpenedOn(),
                        Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall()) :
                null;
    }

    /**
     * Sales by area always starts at the store's opening time; the date resolved in getReport is
     * not used here.
     */
    private static ArrayList<String> getReportAreas(Store store, User user, Status status) {
        return !Manager.getStoreManager().hasUpdatesPending(user, true, false, status) ?
                Reports.getSalesByAreaReport(store, Manager.getOrderManager(), store.getOpenedOn(),
                        Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall()) :
                null;
    }

    /**
     * The payment list likewise always starts at the opening time and is formatted for the receipt
     * printer widths.
     */
    private static ArrayList<String> getReportPayments(Store store, User user, Status status) {
        return !Manager.getStoreManager().hasUpdatesPending(user, true, false, status) ?
                Reports.getPaymentListReport(store, Manager.getOrderManager(), store.getOpenedOn(),
                        Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall()) :
                null;
    }

    /**
     * Unlike the helpers above, this one uses the resolved date, so last clock-in and explicit
     * dates take effect for server detail.
     */
    private static ArrayList<String> getReportServerDetail(Store store, User user, Status status, Date date) {
        return !Manager.getStoreManager().hasUpdatesPending(user, true, false, status) ?
                Reports.getServerDetailReport(store, Manager.getOrderManager(), user, date,
                        Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall()) :
                null;
    }

    /**
     * Takes the final start of the first attendance record in the store's vector for the user. It
     * returns null when the user has no records.
     */
    private static Date getLastClockIn(Store store, User user) {
        Vector<Attendance> v = store.getAttendanceVector(user);
        return v.size() > 0 ? ((com.selnoto.touchscreen.Attendance) v.elementAt(0)).getFinalStart() : null;
    }

    /**
     * Same remote fetch as getReportByServer, but with the timesheet template; the same null and
     * Status rules apply.
     */
    private static ArrayList<String> getReportServerTimeSheet(Store store, User user, Status status, Date date) {
        ArrayList<String> lines = null;
        if (!Manager.getStoreManager().hasUpdatesPending(user, true, false, status)) {
            try {
                StoreClient storeClient = new StoreClient();
                com.selnoto.rest.internal.StoreRest.Report report = new com.selnoto.rest.internal.StoreRest.Report();
                report.setJsp("ReportTxtTimeSheet.jsp");
                report.setStart(date);
                report.setEnd(new Date());
                report.setServer(user.getId());
                report.setCharsPerLine(Configuration.getReceiptPrinterCharsPerLine());
                lines = storeClient.getReport(store, report);
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(Selnoto.getResourceBundle().getString("SERVER_COMM_ERROR"));
            }
        }
        return lines;
    }

    /**
     * Credit card totals per server use the resolved date and the given server, not the caller.
     */
    private static ArrayList<String> getReportServerCreditCards(Store store, User user, Status status, Date date) {
        return !Manager.getStoreManager().hasUpdatesPending(user, true, false, status) ?
                Reports.getServerCreditCardReport(store, Manager.getOrderManager(), user, date,
                        Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall()) :
                null;
    }

    /**
     * The group is either a parent-group value or a RecipeGroup, or null when neither was chosen;
     * it is passed to Reports as-is, and the report starts at the opening time.
     */
    private static ArrayList<String> getReportSalesByServerByGroup(Store store, User user, Status status, Object group) {
        return !Manager.getStoreManager().hasUpdatesPending(user, true, false, status) ?
                Reports.getSalesByServerByGroupReport(store, Manager.getOrderManager(), store.getOpenedOn(), group,
                        Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall()) :
                null;
    }

    private static ArrayList<String> getReportPPA(Store store, User user, Status status, Object group) {
        return !Manager.getStoreManager().hasUpdatesPending(user, true, false, status) ?
                Reports.getPPAReport(store, Manager.getOrderManager(), store.getOpenedOn(), group,
                        Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall()) :
                null;
    }

    /**
     * Makes no pending-updates check and uses no Status or date. The HTML comes straight from the
     * local order data.
     */
    private static StringBuilder getReportHourlySales(Store store) {
        return Reports.getHourlySalesReport(store, Manager.getOrderManager());
    }

    /**
     * Returns an empty builder when updates are pending or the fetch fails. getReport then returns
     * the Status instead, because the error flag was set or pending updates were reported. Fetched
     * lines are joined without separators, and each stylesheet reference is rewritten to an
     * absolute URL so the page styles resolve outside the server.
     */
    private static StringBuilder getReportHourlyLaborCost(Store store, User user, Status status, Date date) {
        StringBuilder html = new StringBuilder();
        if (!Manager.getStoreManager().hasUpdatesPending(user, true, false, status)) {
            try {
                StoreClient storeClient = new StoreClient();
                com.selnoto.rest.internal.StoreRest.Report report = new com.selnoto.rest.internal.StoreRest.Report();
                report.setJsp("ReportHourlyLaborCost.jsp");
                report.setStart(date);
                report.setEnd(new Date());
                report.setServer(user.getId());
                report.setCharsPerLine(Configuration.getReceiptPrinterCharsPerLine());
                ArrayList<String> lines = storeClient.getReport(store, report);
                for (String line : lines) {
                    html.append(StringUtil.replaceAll(line, "selnoto.css", "http://secure.pos-vendor.example/styles.css"));
                }
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(Selnoto.getResourceBundle().getString("SERVER_COMM_ERROR"));
            }
        }
        return html;
    }

    /**
     * Same flow as the hourly labor cost report, using the labor-cost-by-shift template.
     */
    private static StringBuilder getReportLaborCostByShift(Store store, User user, Status status, Date date) {
        StringBuilder html = new StringBuilder();
        if (!Manager.getStoreManager().hasUpdatesPending(user, true, false, status)) {
            try {
                StoreClient storeClient = new StoreClient();
                com.selnoto.rest.internal.StoreRest.Report report = new com.selnoto.rest.internal.StoreRest.Report();
                report.setJsp("ReportLaborCostByShift.jsp");
                report.setStart(date);
                report.setEnd(new Date());
                report.setServer(user.getId());
                report.setCharsPerLine(Configuration.getReceiptPrinterCharsPerLine());
                ArrayList<String> lines = storeClient.getReport(store, report);
                for (String line : lines) {
                    html.append(StringUtil.replaceAll(line, "selnoto.css", "http://secure.pos-vendor.example/styles.css"));
                }
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(Selnoto.getResourceBundle().getString("SERVER_COMM_ERROR"));
            }
        }
        return html;
    }

    /**
     * Exceptions are not caught here; they propagate to getReport, which turns them into a
     * communication error. Start and end are both now, and the server is the logged-in user.
     */
    private static StringBuilder getPhonebook(Store store) throws Exception {
        StringBuilder html = new StringBuilder();
        StoreClient storeClient = new StoreClient();
        com.selnoto.rest.internal.StoreRest.Report report = new com.selnoto.rest.internal.StoreRest.Report();
        report.setJsp("Phonebook.jsp");
        report.setStart(new Date());
        report.setEnd(new Date());
        report.setServer(Manager.getUser().getId());
        report.setCharsPerLine(Configuration.getReceiptPrinterCharsPerLine());
        ArrayList<String> lines = storeClient.getReport(store, report);
        for (String line : lines) {
            // Any line containing the window.close() script is dropped, so the page cannot close
            // the view it is shown in.
            if (line.indexOf("window.close();") == -1) {
                html.append(StringUtil.replaceAll(line, "selnoto.css", "http://secure.pos-vendor.example/styles.css"));
            }
        }
        return html;
    }

    /**
     * Describes the reports screen: which reports exist, which are disabled for this user, and
     * which pickers each needs (server, group, date, last-open or last-clock-in). It also supplies
     * the selectable servers, parent group names and recipe groups. The order of the entries added
     * below is the order the UI lists them.
     */
    private static UIResponseEventMessage getReportsMenu(UIRequestEventMessage eventMessage, Store store) {
        // The same store serves all three constructor arguments. The adapter is used only to
        // serialize users and groups through write.
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        User user = Manager.getUser();

        boolean timeAttendance = Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE"));
        boolean cashInOut = Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT"));
        boolean allowLoginWithoutClockIn = user.isGranted("ALLOW_LOGIN_WITHOUT_CLOCKIN");
        boolean reportOnAnyStartTime = user.isGranted("REPORT_ON_ANY_START_TIME");
        boolean printDailyReport = user.isGranted("PRINT_DAILY_REPORT");
        boolean printSalesStatusReport = user.isGranted("PRINT_SALES_STATUS_REPORT");
        boolean printAreasReport = user.isGranted("PRINT_DAILY_REPORT");
        boolean printPaymentsReport = user.isGranted("PRINT_PAYMENTS_REPORT");
        boolean printSalesByServerReport = user.isGranted("PRINT_SALES_BY_SERVER_REPORT");
        boolean printServerDetailReport = user.isGranted("PRINT_SERVER_DETAIL_REPORT");

        // TreeSets give sorted, duplicate-free server, parent group and recipe group lists, using
        // each type's natural ordering.
        TreeSet<User> users = new TreeSet<User>();
        TreeSet<String> parentGroupsNames = new TreeSet<String>();
        TreeSet<RecipeGroup> groups = new TreeSet<RecipeGroup>(store.getRecipeGroupsVector());
        Vector<Reports.Shift> shifts = Reports.getShifts(store);
        ReportsInfo reportsInfo = new ReportsInfo();
        boolean browserEnabled = !Configuration.disableBrowser();

        // Disabled users are left out of the server picker.
        for (com.selnoto.User u : store.getUsers()) {
            if (!u.isDisabled()) {
                users.add((User) u);
            }
        }
        reportsInfo.setServers(new ArrayList<>());
        for (User u : users) {
            reportsInfo.getServers().add(u.write(factory, false));
        }

        for (RecipeGroup group : groups) {
            if (group.getGroup() != null && group.getGroup().length() > 0) {
                parentGroupsNames.add(group.getGroup());
            }
        }
        // Parent groups and groups are set only when there is at least one. Otherwise those lists
        // stay unset, while servers and reports are always set to a list.
        if (!parentGroupsNames.isEmpty()) {
            if (reportsInfo.getParentGroups() == null) {
                reportsInfo.setParentGroups(new ArrayList<>());
            }
            for (String pg : parentGroupsNames) {
                reportsInfo.getParentGroups().add(pg);
            }
        }
        for (RecipeGroup group : groups) {
            if (reportsInfo.getGroups() == null) {
                reportsInfo.setGroups(new ArrayList<>());
            }
            reportsInfo.getGroups().add(group.write(factory, false));
        }

        reportsInfo.setReports(new ArrayList<>());
        ReportsInfo.ReportInfo reportInfo = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(reportInfo);
        reportInfo.setName("REPORT_DAILY");
        reportInfo.setDisabled(!printDailyReport);
        // Each shift adds an option. The chosen option comes back as the Report's option and
        // reaches getDailyReport as the shift name.
        if (!shifts.isEmpty()) {
            reportInfo.setOptions(new ArrayList<>());
            for (Reports.Shift shift : shifts) {
                reportInfo.getOptions().add(shift.toString());
            }
        }

        reportInfo = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(reportInfo);
        reportInfo.setName("RPT_SALES_STATUS");
        reportInfo.setDisabled(!printSalesStatusReport);

        reportInfo = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(reportInfo);
        reportInfo.setName("RPT_HOURLY_SALES");
        // The hourly reports return HTML, so they are disabled when the browser is disabled as
        // well as when the daily-report grant is missing.
        reportInfo.setDisabled(!printDailyReport || !browserEnabled);

        if (timeAttendance) {
            reportInfo = new ReportsInfo.ReportInfo();
            reportsInfo.getReports().add(reportInfo);
            reportInfo.setName("RPT_HOURLY_LABOR_COST");
            reportInfo.setLastOpen(true);
            reportInfo.setDate(reportOnAnyStartTime);
            reportInfo.setDisabled(!printDailyReport || !browserEnabled);

            reportInfo = new ReportsInfo.ReportInfo();
            reportsInfo.getReports().add(reportInfo);
            reportInfo.setName("RPT_LABOR_COST_BY_SHIFT");
            reportInfo.setLastOpen(true);
            reportInfo.setDate(reportOnAnyStartTime);
            reportInfo.setDisabled(!printDailyReport || !browserEnabled);
        }

        reportInfo = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(reportInfo);
        reportInfo.setName("RPT_AREAS");
        reportInfo.setDisabled(!printAreasReport);

        reportInfo = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(reportInfo);
        reportInfo.setName("RPT_PAYMENTS");
        reportInfo.setDisabled(!printPaymentsReport);

        if (cashInOut) {
            reportInfo = new ReportsInfo.ReportInfo();
            reportsInfo.getReports().add(reportInfo);
            reportInfo.setName("RPT_CASH_OUT");
            reportInfo.setServer(true);
            // Example: with time attendance on, a user who may not log in without clocking in gets
            // last clock-in even without REPORT_ON_ANY_START_TIME. A user allowed to skip clock-in
            // gets it only with that grant.
            reportInfo.setLastClockIn(timeAttendance && (reportOnAnyStartTime || !allowLoginWithoutClockIn));
            reportInfo.setLastOpen(true);
            reportInfo.setDate(reportOnAnyStartTime);
            reportInfo.setDisabled(!printSalesByServerReport);
        }

        reportInfo = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(reportInfo);
        reportInfo.setName("RPT_SALES_BY_SERVER_BY_GROUP");
        reportInfo.setGroup(true);
        reportInfo.setDisabled(!printSalesByServerReport);

        if (timeAttendance) {
            reportInfo = new ReportsInfo.ReportInfo();
            reportsInfo.getReports().add(reportInfo);
            reportInfo.setName("RPT_TIMESHEET");
            reportInfo.setDisabled(!printSalesByServerReport);
        }

        reportInfo = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(reportInfo);
        reportInfo.setName("RPT_PPA");
        reportInfo.setGroup(true);
        // PPA differs from sales-by-server-by-group only in also allowing all groups at once.
        reportInfo.setAllGroups(true);
        reportInfo.setDisabled(!printSalesByServerReport);

        reportInfo = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(reportInfo);
        reportInfo.setName("RPT_SERVER_DETAIL");
        reportInfo.setServer(true);
        reportInfo.setLastClockIn(timeAttendance && (reportOnAnyStartTime || !allowLoginWithoutClockIn));
        reportInfo.setLastOpen(true);
        reportInfo.setDate(reportOnAnyStartTime);
        reportInfo.setDisabled(!printServerDetailReport);

        reportInfo = new ReportsInfo.ReportInfo();
        reportsInfo.getReports().add(reportInfo);
        reportInfo.setName("RPT_SERVER_CREDIT_CARDS");
        reportInfo.setServer(true);
        reportInfo.setLastClockIn(timeAttendance && (reportOnAnyStartTime || !allowLoginWithoutClockIn));
        reportInfo.setLastOpen(true);
        reportInfo.setDate(reportOnAnyStartTime);
        reportInfo.setDisabled(!printServerDetailReport);

        return Application.generateResponseMessage(eventMessage, reportsInfo);
    }

    private static UIResponseEventMessage getCurrencyCodes(UIRequestEventMessage eventMessage, Store store) {
        // The codes are copied into an ArrayList and wrapped in a MappableList for serialization.
        return Application.generateResponseMessage(eventMessage, new MappableList(new ArrayList<>(store.getCurrencyCodes())));
    }

    /**
     * Checks in two stages. The first stage needs the attendance grant, the own-order grant, or
     * the TRANSFER_ORDER check on the request. The second stage needs either own order with
     * TRANSFER_OWN_ORDER, TRANSFER_ORDER, or a forcing user with TRANSFER_ORDER. It needs an order
     * open in the order manager. Only the attendance grant returns a server list; every other path
     * asks the UI to prompt for a user.
     */
    private static UIResponseEventMessage getServersForTransfer(UIRequestEventMessage eventMessage, Store store) throws Exception {
        Status status = new Status();
        UIResponseEventMessage result = null;
        User user = Manager.getUser();
        boolean grantedByAttendance = user.isGranted("TRANSFER_ORDER_BY_ATTENDANCE");
        if (grantedByAttendance || user.isGranted("TRANSFER_OWN_ORDER") || eventMessage.isGranted(store, "TRANSFER_ORDER", status)) {
            User forcedByUser = eventMessage.getForcedByUser(store);
            // && binds tighter than ||, so only the first clause requires owning the order.
            // Example: a user with TRANSFER_ORDER passes no matter who owns the order.
            if ((Manager.getOrderManager().getOrder()).getServer().equals(user) && user.isGranted("TRANSFER_OWN_ORDER") ||
                    user.isGranted("TRANSFER_ORDER") ||
                    forcedByUser != null && forcedByUser.isGranted("TRANSFER_ORDER")) {
                if (grantedByAttendance) {
                    Vector<User> servers = store.getWaitStaff();
                    // The current user is dropped from the candidates when they already own the
                    // order, so an order is not transferred to its current server.
                    if ((Manager.getOrderManager().getOrder()).getServer().equals(user)) {
                        servers.remove(user);
                    }
                    // With no candidates left, the UI is told to prompt for a user instead of
                    // receiving an empty list.
                    if (servers.isEmpty()) {
                        Application.generatePromptFor("promptForUser", "true", status);
                    } else {
                        result = Application.generateResponseMessage(eventMessage, new ArrayList<Mappable>(servers));
                    }
                } else {
                    Application.generatePromptFor("promptForUser", "true", status);
                }
            } else {
                Application.generatePermissionDenied(status);
            }
        } else {
            Application.generatePermissionDenied(status);
        }
        return result == null ? Application.generateResponseMessage(eventMessage, status) : result;
    }

    /**
     * Collects icon URLs for every menu usable right now on this terminal. Each menu must be
     * enabled and valid at one shared timestamp, and must match the terminal's area unless either
     * side has no area restriction. If an order is open, the menu must support its type; the olo
     * flag also requires online ordering. URLs are appended depth-first and may repeat.
     */
    private static UIResponseEventMessage getIconUrls(UIRequestEventMessage eventMessage, Store store, boolean olo) throws Exception {
        Vector<Menu> menus = store.getMenusVector();
        ArrayList<String> iconUrls = new ArrayList<String>();
        Date d = new Date();
        for (Menu menu : menus) {
            if (!menu.isDisabled() && menu.isValid(d)) {
                // A null terminal area or a menu with no areas matches any area. With no open
                // order, the order-type check is skipped.
                if ((Manager.getTerminal().getArea() == null || menu.getAreaCount() == 0 || menu.contains(Manager.getTerminal().getArea())) &&
                        (Manager.getOrderManager().getOrder() == null || ((com.selnoto.touchscreen.Menu) menu).isOrderTypeSupported(store, Manager.getOrderManager().getOrder().getType()))) {
                    if (!olo || menu.isEnabledForOnlineOrdering()) {
                        getIconUrls(iconUrls, menu);
                    }
                }
            }
        }
        return Application.generateResponseMessage(eventMessage, new MappableList(iconUrls));
    }

    /**
     * For kiosk terminals the online-ordering icon takes precedence when set. Menu icons get a
     * relative icons-folder prefix, while item icons use their full paths as given.
     */
    private static void getIconUrls(ArrayList<String> iconUrls, Menu menu) throws Exception {
        String url = null;
        if (Manager.getTerminal().isKiosk() && menu.getOloIconPath() != null) {
            url = "./icons/" + menu.getOloIconPath();
        } else if (menu.getIconPath() != null) {
            url = "./icons/" + menu.getIconPath();
        }
        if (url != null) {
            iconUrls.add(url);
        }
        for (Section section : menu.getSections()) {
            getIconUrls(iconUrls, section);
        }
    }

    /**
     * Child sections are walked before this section's own items, so nested icons come before the
     * parent's item icons in the list.
     */
    private static void getIconUrls(ArrayList<String> iconUrls, Section section) throws Exception {
        for (Section s : section.getSections()) {
            getIconUrls(iconUrls, s);
        }
        if (section.getItemCount() > 0) {
            ArrayList<Item> items = new ArrayList<Item>();
            for (Item item : section.getItemsVector()) {
                String url = null;
                // Combo items are checked first and use their own icon fields. Other items use
                // their recipe's icon, and an item with no recipe adds nothing. An icon size
                // greater than zero marks an icon as present, and kiosks prefer the
                // online-ordering variant.
                if (item instanceof ComboItem) {
                    ComboItem comboItem = (ComboItem) item;
                    if (Manager.getTerminal().isKiosk() && comboItem.getOloIconSize() > 0) {
                        url = comboItem.getOloIconFullPath();
                    } else if (comboItem.getIconSize() > 0) {
                        url = comboItem.getIconFullPath();
                    }
                } else if (item.getRecipe() != null) {
                    Recipe recipe = (Recipe) item.getRecipe();
                    if (Manager.getTerminal().isKiosk() && recipe.getOloIconSize() > 0) {
                        url = recipe.getOloIconFullPath();
                    } else if (recipe.getIconSize() > 0) {
                        url = ((Recipe) item.getRecipe()).getIconFullPath();
                    }
                }
                if (url != null) {
                    iconUrls.add(url);
                }
            }
        }
    }

    /**
     * Maps an order type to the icon name used on the new-order buttons. Beverage cart and
     * catering share one icon, and curbside uses the driver icon. Any type not listed returns
     * null, so its button gets no icon.
     */
    private static String getIconUrl(int orderType) {
        String icon;
        switch (orderType) {
            case CustomerOrder.TYPE_TAKE_OUT:
                icon = "take-out";
                break;
            case CustomerOrder.TYPE_DELIVERY:
                icon = "delivery";
                break;
            case CustomerOrder.TYPE_DINE_IN:
                icon = "dine-in";
                break;
            case CustomerOrder.TYPE_BANQUET:
                icon = "banquet";
                break;
            case CustomerOrder.TYPE_ROOM_SERVICE:
                icon = "room-service";
                break;
            case CustomerOrder.TYPE_BEVERAGE_CART:
                icon = "catering";
                break;
            case CustomerOrder.TYPE_TOURNAMENT:
                icon = "trophy";
                break;
            case CustomerOrder.TYPE_REFUND:
                icon = "refund";
                break;
            case CustomerOrder.TYPE_DRIVE_THRU:
                icon = "drive-thru";
                break;
            case CustomerOrder.TYPE_CATERING:
                icon = "catering";
                break;
            case CustomerOrder.TYPE_PICK_UP:
                icon = "pick-up";
                break;
            case CustomerOrder.TYPE_RETAIL:
                icon = "retail";
                break;
            case CustomerOrder.TYPE_CURBSIDE:
                icon = "driver";
                break;
            default:
                icon = null;
        }
        return icon;
    }
}
