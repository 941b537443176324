/*
 * Coordinates the terminal UI from static state: one lazily created SelnotoForm whose content
 * `show` swaps, the order the terminal currently holds, and the listeners told when that order
 * changes. Order lifecycle (check out, update, write, check in, close, cancel, print), login,
 * logout, reset and exit are requests through the shared WSSERVICE, with the results turned into
 * screen changes. `init` registers the instance so server pushes reach `fireEvent`, which
 * dispatches by payload type and applies order changes on the EDT, queueing them while
 * order-change handling is off. Open orders, areas, order types, messages and availability are
 * cached in collections, each guarded by its own monitor.
 */
package com.selnoto.one.ui;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.JSONParser;
import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.plaf.UIManager;
import com.codename1.ui.util.Resources;
import com.codename1.util.EasyThread;
import com.selnoto.Announcer;
import com.selnoto.Payment;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.event.UIEventMessage;
import com.selnoto.one.WSService;
import com.selnoto.one.ui.desktop.AreaLayout;
import com.selnoto.one.ui.desktop.Home;
import com.selnoto.one.ui.desktop.OrderPayment;
import com.selnoto.one.ui.desktop.OrderPayments;
import com.selnoto.one.ui.desktop.OrderScreen;
import com.selnoto.one.ui.kiosk.MenuScreen;
import com.selnoto.one.ui.kiosk.StartScreen;
import com.selnoto.one.ui.kvd.LineItem;
import com.selnoto.one.ui.kvd.OrderGrid;
import com.selnoto.one.ui.mobile.AreaLayoutPortrait;
import com.selnoto.one.ui.mobile.OrdersScreen;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Message;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Availability;
import com.selnoto.touchscreen.ui.CheckInOrder;
import com.selnoto.touchscreen.ui.MenuChange;
import com.selnoto.touchscreen.ui.NewOnlineOrder;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.NosherPayment;
import com.selnoto.touchscreen.ui.OrderChange;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.OrderMergedCurrent;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.PendingSetupRestart;
import com.selnoto.touchscreen.ui.Scan;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.touchscreen.ui.TerminalStatus;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.touchscreen.ui.digitalpersona.EnrollmentMessage;
import com.selnoto.touchscreen.ui.digitalpersona.Fmd;
import com.selnoto.touchscreen.ui.digitalpersona.FmdPng;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

@SuppressWarnings("all")
public class FormManager implements EventMessageListener {
    
    /**
     * Values of the static `mode` field, which `home` reads to pick between the area layout and
     * the home screen; DESKTOP, MOBILE and KIOSK below are what `getMode` computes from the
     * terminal and are independent of this field.
     */
    public static final int REGULAR_MODE = 0;
    public static final int TABLE_LAYOUT_MODE = 1;
    
    private static final boolean demoMode = false;
    /**
     * Set by `init`; holds the listener registered with WSSERVICE so `deinitialize` can remove it.
     */
    private static FormManager instance;
    /**
     * The single window; `show` creates it under `lock` on first use, and later calls only replace
     * its content.
     */
    private static SelnotoForm form;
    
    /**
     * Guards form creation and `terminalStatus`, and the checks that decide whether a status
     * overlay must be shown.
     */
    protected static final Object lock = new Object();
    public static final WSService WSSERVICE = new WSService();
    public static final EasyThread THREAD = EasyThread.start("FormManager");
    
    public static final int KVD_MODE = 2;
    public static final int DESKTOP = 0;
    public static final int MOBILE = 1;
    public static final int KIOSK = 2;
    
    /**
     * The order the terminal currently holds. Assign it through `setCheckedOutOrder` so the form's
     * order task starts and stops on the null transitions.
     */
    private static com.selnoto.touchscreen.ui.Order checkedOutOrder;
    /**
     * Guarded by itself; `invokeOrderListeners` iterates over a copy so listeners can be added or
     * removed while callbacks run.
     */
    private static final ArrayList<OrderListener> orderListeners = new ArrayList<OrderListener>();
    
    /**
     * Course, seat and quantity all restart at 1 whenever `resetOrder` runs, that is, after every
     * check-in, cancel or reset of the held order.
     */
    private static int course = 1, seat = 1, quantity = 1, mode = REGULAR_MODE;

    /**
     * Filled from the open-orders response and read through getters that refetch first when the
     * cache is dirty; null until the first successful fetch.
     */
    private static String amountPaid, balanceDue;
    /**
     * Set only by `startCountdown`, and nothing in this class clears it, so from then on `reset`
     * and `exit` re-show the countdown instead of calling the server.
     */
    private static Countdown countdown;
    /**
     * These three overlays are created in `startUI`; `terminalDisabled` being non-null is also the
     * signal that the UI has started.
     */
    private static TerminalDisabled terminalDisabled;
    private static TerminalUpgradeRequired terminalUpgradeRequired;
    private static TerminalNotAuthorized terminalNotAuthorized;
    
    private static final ArrayList<Message> messages = new ArrayList<Message>();
    private static final Availability availability = new Availability();
    /**
     * Starts true so the first getter fetches the open orders.
     */
    private static boolean orderCacheDirty = true;
    /**
     * Its monitor also guards `areas`, `orderTypes`, `amountPaid`, `balanceDue` and the dirty
     * flag, and `getOrdersLock` exposes it.
     */
    private static final ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
    /**
     * Insertion order is rebuilt by `refreshOrders` so that iteration runs in ascending order of
     * the values.
     */
    private static final LinkedHashMap<String, String> areas = new LinkedHashMap<>();
    private static final LinkedHashMap<String, String> orderTypes = new LinkedHashMap<>();
    public static final String RESOURCE_ICON_URL_PREFIX = "resource://";

    /**
     * Pending listener notifications while order-change handling is off. Keys are remote ids, so
     * only the latest change per order survives, and the empty-string key carries a single
     * "unspecified order" notification.
     */
    private static final Map<String, com.selnoto.touchscreen.ui.Order> orderChangeQueue = new HashMap<String, com.selnoto.touchscreen.ui.Order>();
    /**
     * When false, `handleFireEventOrderChange` queues changes instead of notifying listeners;
     * `setHandleOrderChange` flips it and flushes the queue.
     */
    private static boolean handleOrderChange = true;
    
    private static TerminalStatus terminalStatus = new TerminalStatus();
    /**
     * Filled once by the constructor from a bundled JSON resource, with every value converted to a
     * string; it stays empty or partly filled if reading fails.
     */
    private static final Map<String, String> selnotoIconMapping = new HashMap<>();
    
    /**
     * Registers with WSSERVICE first, so pushes can reach `fireEvent` even before the theme is
     * applied.
     */
    private FormManager() {
        FileSystemStorage fs = FileSystemStorage.getInstance();
        JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
        
        WSSERVICE.addEventMessageListener(this);
        
        try {
            // The resource path is the file system separator followed by the JSON file name; any
            // failure to open or parse it is only logged.
            InputStreamReader ir = new InputStreamReader(Display.getInstance().getResourceAsStream(getClass(), fs.getFileSystemSeparator() + "selnotoIconMapping.json"));
            Map<String, Object> m = jsonParser.parseJSON(ir);
            for(Map.Entry<String, Object> en : m.entrySet()) {
                selnotoIconMapping.put(en.getKey(), en.getValue().toString());
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        
        // Theme and default font are set on the EDT; the configured point size is converted to
        // pixels before the native main font is derived at that size.
        Display.getInstance().callSerially(new Runnable() {
            
            @Override
            public void run() {
                Resources r = UIManager.initFirstTheme("/theme");
                Resources.setGlobalResources(r);
                UIManager.getInstance().getLookAndFeel().setFadeScrollBar(false);
                Font font = Font.createTrueTypeFont("native:MainRegular");
                font = font.derive(Utilities.ptToPixel(Configuration.getFontSize()), Font.STYLE_PLAIN);
                Font.setDefaultFont(font);
            }
                    
        });
    }

    /**
     * Builds the instance, whose constructor registers the event listener, loads the icon mapping
     * and queues the theme setup.
     */
    public static void init() {
        instance = new FormManager();
    }

    /**
     * Runs on the EDT and picks the first screen: a KVD terminal gets LineItem or OrderGrid, a
     * kiosk gets StartScreen plus an automatic login of the configured kiosk user, and any other
     * terminal gets the login screen.
     */
    public static void startUI() {
        Display.getInstance().callSerially(new Runnable() {
        
            @Override
            public void run() {
                terminalDisabled = new TerminalDisabled();
                terminalUpgradeRequired = new TerminalUpgradeRequired();
                terminalNotAuthorized = new TerminalNotAuthorized();
                // This must come after the overlays exist, because `setTerminalStatus` acts only
                // once `terminalDisabled` is non-null; it can then immediately cover the screen if
                // the terminal is already disabled.
                setTerminalStatus(new TerminalStatus(Selnoto.getInstance()));
                
                Button.setCapsTextDefault(false);
                
                if(!Configuration.isIconPreloadingDisabled()) {
                    Utilities.preloadIcons();
                }

                // The KVD check runs before the mode check, so a terminal with a KVD manager gets
                // the kitchen screen whatever `getMode` returns.
                if(isKVD()) {
                    if(Configuration.getBooleanParam("TS_KVD_SELECTION_BUMPING")) {
                        FormManager.show(new LineItem());
                    } else {
                        FormManager.show(new OrderGrid());
                    }
                } else if(getMode() == KIOSK) {
                    Utilities.FONT_COLOR = 0xC0D34;
                    show(new StartScreen());
                    try {
                        // The kiosk user is logged in by a direct post rather than through
                        // `login`, so no home or table-layout navigation follows. If the lookup
                        // throws or finds no user, the null-user check below shows the error.
                        User user = Manager.getStore().getUser(Configuration.getKioskUserId());
                        if(user!= null) {
                            WSSERVICE.postRequest("/ui/auth/login", user);
                        }
                    } catch(Exception e) {
                        Log.e(e);
                    }
                    if(Manager.getUser() == null) {
                        new Notification(Selnoto.getResourceBundle().getString("ERROR"), "User is null. Check TS_KIOSK_USER_ID").show();
                    }
                } else {
                    if(getMode() == MOBILE) {
                        // Handheld terminals are held in portrait for the rest of the session.
                        Display.getInstance().lockOrientation(true);
                    }                
                    showLogin();
                }
            }
        });
    }
    
    /**
     * Needs the form to exist already, so `show` must have run at least once.
     */
    public static void waitForOrientationChange(ActionListener listener) {
        form.waitForOrientationChange(listener);
    }
    
    public static boolean isKVD() {
        return Manager.getKVDManager() != null;
    }
    
    public static boolean isUIStarted() {
        return terminalDisabled != null;
    }
    
    /**
     * After confirmation, remembers the current screen, shows login behind a processing modal and
     * asks the server to disable the terminal. `logout(false)` skips re-showing login because it
     * is already on screen. If the request fails or logout throws, the finally block restores the
     * saved screen.
     */
    public static void disableTerminal() {
        if(Options.yesNo(Selnoto.getResourceBundle().getString("TERMINAL_DISABLE"), Selnoto.getResourceBundle().getString("TERMINAL_DISABLE_CONFIRM"))) {
            Container current = FormManager.getCurrent();
            showLogin();
            AsyncModal.showProcessing();
            boolean logout = false;
            try {                
                ResponseEventMessage response = WSSERVICE.getRequest("/ui/terminal/enable/false");
                if(response != null && response.getMappable() instanceof Status && ((Status)response.getMappable()).isSuccess()) {
                    try {
                        logout(false);
                        logout = true;
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
                if(!logout) {
                    show(current);
                }
            }
        }        
    }
    
    public static FormManager getInstance() {
        return instance;
    }

    /**
     * Double-checked creation: the first caller creates and shows the form under `lock`, and every
     * call then swaps the content through `showContent`.
     */
    public static void show(Container screen) {
        if(form == null) {
            synchronized(lock) {
                if(form == null) {
                    form = new SelnotoForm();
                    form.show();
                }
            }                
        }
        showContent(screen);
    }
    
    public static Container getCurrent() {
        return form != null ? form.getContent() : null;
    }
    
    /**
     * Walks up the parent chain and returns true if `c` is the current content or nested inside
     * it; null, or a component detached from the form, gives false.
     */
    public static boolean isOnCurrentForm(Component c) {
        while(c != null) {
            if(c == getCurrent()) {
                return true;
            } else {
                c = c.getParent();
            }
        }
        return false;
    }

    /**
     * Returns true at once when no order is held. An order already marked updated is cancelled
     * without asking; otherwise the user is asked, and declining returns false with the order
     * kept.
     */
    private static boolean confirmCancel() {
        if(checkedOutOrder != null) {
            if(checkedOutOrder.isUpdated() || Options.yesNo(Selnoto.getResourceBundle().getString("CANCEL_ORDER"), Selnoto.getResourceBundle().getString("CANCEL_ORDER_CHANGES_CONFIRM"))) {
                AsyncModal.showProcessing();
                try {
                    return cancelOrder();
                } finally {
                    AsyncModal.disposeProcessing();
                }
            }
        } else {
            return true;
        }
        return false;
    }
    
    /**
     * Moves the OrderListener registration from the outgoing content to the incoming screen, so
     * only the visible screen receives order callbacks.
     */
    private static void showContent(Container screen) {
        if(form.getContent() instanceof OrderListener) {
            removeOrderListener((OrderListener)form.getContent());
        }
                
        if(screen instanceof OrderListener) {
            addOrderListener((OrderListener)screen);
        }
        // Disposes stacked dialogs one by one until the display's current form is no longer a
        // dialog, so the new content is not hidden behind an old modal.
        while(Display.getInstance().getCurrent() instanceof Dialog) {
            ((Dialog)Display.getInstance().getCurrent()).dispose();
        }

        // Detaches the screen from any earlier parent so it can be set as content again, as when
        // `disableTerminal` re-shows the container it saved.
        screen.remove();                
        
        Log.p("********  Changing screen to " + screen.getClass().getName() + " ********");
        
        form.setContent(screen);
        //fire repaint
        form.revalidate();
    }
    
    public static SelnotoForm getForm() {
        return form;
    }
    
    /**
     * Mobile terminals get the mobile login; desktop and kiosk modes share the desktop one.
     */
    public static void showLogin() {
        if(FormManager.getMode() != MOBILE) {
            show(new com.selnoto.one.ui.desktop.Login());
        } else {
            show(new com.selnoto.one.ui.mobile.Login());
        }
    }

    /**
     * On mobile the open-orders list serves as the home screen.
     */
    public static void showHome() {
        if(FormManager.getMode() != MOBILE) {
            show(new Home());
        } else {
            show(new OrdersScreen());
        }
    }

    public void deinitialize() {
        WSSERVICE.removeEventMessageListener(FormManager.this);
    }
    
    /**
     * Computed from the terminal on each call; handheld wins over kiosk, and anything else is
     * DESKTOP.
     */
    public static int getMode() {
        return Manager.getTerminal().isHandheld() ? MOBILE : Manager.getTerminal().isKiosk() ? KIOSK : DESKTOP;
    }
    
    public static boolean useRoundBorders() {
        return FormManager.getMode() == FormManager.KIOSK;
    }

    /**
     * Does nothing before the first `show` creates the form.
     */
    public static void updateFooter() {
        if(form != null) {
            form.updateFooter(terminalStatus);
        }
    }

    /**
     * Without a recipe id the availability cannot be set, and a notification is shown. Otherwise
     * the entered number goes into the request path, and a negative number becomes an empty
     * segment: entering 12 for recipe 7 requests ".../7/availability/12". The entered number is
     * returned only when the server answers with a successful Status; cancelling the numpad, a
     * failure or an exception returns null.
     */
    public static Long editAvailability(String name, Long recipeId, Integer quantityAvailable) {
        Long number = null;
        if(recipeId != null) {
            number = Numpad.getNumber(Selnoto.getResourceBundle().getString("AVAILABILITY") + ": " + name, quantityAvailable == null ? null : quantityAvailable.longValue(), 0, 4);
            if(number != null) {
                String quantity = number > -1 ? Long.toString(number) : "";
                try {
                    EventMessage response = WSSERVICE.getRequest("/ui/recipe/" + recipeId + "/availability/" + quantity);        
                    number = response != null && response.getMappable() instanceof Status && ((Status)response.getMappable()).isSuccess() ? number : null;
                } catch(Exception e) {
                    Log.e(e);
                    number = null;
                }
            }
        } else {
            new Notification(Selnoto.getResourceBundle().getString("AVAILABILITY"), Selnoto.getResourceBundle().getString("COMBO_ITEM_SET_AVAIL_ERROR")).show();
        }
        return number;
    }

    /**
     * `isGranted` returns the granting user or null, so a quick sale starts only when QUICK_SALE
     * is allowed.
     */
    public static boolean newOrderQS() {
        return FormManager.isGranted("QUICK_SALE") != null ? newOrder(true, null) : false;        
    }

    public static boolean newOrder(int type) {
        return newOrder(false, type);        
    }

    /**
     * Checks out a new order of the given type and holds it without notifying listeners, then
     * attaches the customer through `updateOrder`, which also runs the order's prompts and
     * notifies listeners. If that update fails, the fresh order is cancelled. Returns true only
     * once the order screen has been shown.
     */
    public static boolean newOrderCustomer(int type, Customer customer) {
        NewOrder newOrder = new NewOrder();
        newOrder.setType(type);
        boolean result = false;
        try {
            ResponseEventMessage response = WSSERVICE.postRequest("/ui/order/checkOut", newOrder);
            if(response.getMappable() instanceof com.selnoto.touchscreen.ui.Order) {
                UpdateOrder updateOrder = new UpdateOrder();
                updateOrder.setCustomer(customer);
                setCheckedOutOrder((com.selnoto.touchscreen.ui.Order)response.getMappable());
                if(updateOrder(updateOrder)) {
                    FormManager.orderScreen();
                    result = true;
                } else {
                    FormManager.cancelOrder();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return result;
    }

    /**
     * Builds on `newOrderCustomer`, then optionally confirms the address. With a GOOGLE_API_KEY
     * store param, the customer is handed to the map dialog instead of being put on the update.
     * The final update, which may carry no changes, runs only while an order is still held;
     * cancelling the address step clears the order and goes home.
     */
    public static boolean newOrderDelivery(int type, Customer customer, boolean skipAddress) {
        String googleApiKey = Manager.getStore().getParam("GOOGLE_API_KEY");
        boolean supportsMapModal = googleApiKey != null;
        
        boolean result = false;
        if(newOrderCustomer(type, customer)) {
            UpdateOrder updateOrder = new UpdateOrder();
            // Address confirmation applies only when it is not skipped and the matching store
            // param is "true" for the order type: DELIVERY_ADDRESS_CONFIRM for delivery,
            // CATERING_ADDRESS_CONFIRM for catering.
            if(!skipAddress && ((Boolean.parseBoolean(Manager.getStore().getParam("DELIVERY_ADDRESS_CONFIRM")) && type == CustomerOrder.TYPE_DELIVERY) || (Boolean.parseBoolean(Manager.getStore().getParam("CATERING_ADDRESS_CONFIRM")) && type == CustomerOrder.TYPE_CATERING))) {
                Customer c = null;
                if (getMode() != MOBILE) {
                    c = CustomerSetup.show(customer);
                } else {
                    c = com.selnoto.one.ui.mobile.CustomerSetup.show(customer);
                }
                if(c != null) {
                    if (supportsMapModal) {
                        GetMap.show(Utilities.getDeliveryChargeLabel(), c);
                    } else {
                        updateOrder.setCustomer(c);
                    }
                } else {
                    cancelOrder();
                    FormManager.home();
                }            
            } else if (supportsMapModal) {
                GetMap.show(Utilities.getDeliveryChargeLabel(), customer);
            }
            // `cancelOrder` above may already have cleared the order, and then no update is sent
            // and the result stays false.
            if(checkedOutOrder != null) {
                updateOrder(updateOrder);
                FormManager.orderScreen();
                result = true;
            }
        } else if(checkedOutOrder != null) {
            // Covers the case where `newOrderCustomer` checked out an order but failed afterwards.
            FormManager.cancelOrder();
        }
        return result;        
    }

    public static boolean newOrder(boolean qs, Integer qsType) {
        NewOrder newOrder = new NewOrder();
        newOrder.setQuickSale(qs);
        newOrder.setType(qsType);
        return newOrder(newOrder);
    }

    /**
     * Asks the server for the session's working order and, if one comes back, holds it and
     * notifies listeners.
     */
    public static boolean workingOrderExists() {
        boolean result = false;

        try {
            ResponseEventMessage response = WSSERVICE.getRequest("/ui/order/workingOrder");
            if (response.getMappable() instanceof com.selnoto.touchscreen.ui.Order) {
                setOrder((com.selnoto.touchscreen.ui.Order) response.getMappable());
                result = true;
            }
        } catch (Exception ex) {
            Log.e(ex);
        }

        return result;
    }

    /**
     * Requires a held order and returns true when the user cancelled. Name and seat answers are
     * sent together in one UpdateOrder. Because `updateOrder` runs this method again on the
     * returned order, the prompts repeat for as long as the server's order still asks for them.
     */
    public static boolean processOrderPrompts() {
        boolean cancel = false;
        UpdateOrder updateOrder = null;
        
        if(checkedOutOrder.isPromptForName()) {
            String name = checkedOutOrder.getName();
            // The name must be 1 to 100 characters and starts from the current name, or an empty
            // string when none is set.
            name = Utilities.getText(Selnoto.getResourceBundle().getString("ENTER_ORDER_NAME"), StringUtils.getNonNullValue(name), 1, 100, true, false);
            if(name != null) {
                updateOrder = new UpdateOrder();
                updateOrder.setName(name);
            } else {
                cancel = true;
            }
        }
        
        if(checkedOutOrder.isPromptForSeats() && !cancel) {
            Long seats = Numpad.getNumber(Selnoto.getResourceBundle().getString("ENTER_SEATS"), 1, 4);
            boolean valid = false;
            // A zero entry shows a notification and asks again. A count failing the
            // excessive-seats check needs a yes to be accepted, and a no asks again. Cancelling
            // the numpad, which gives null, ends the loop and cancels the order.
            while (seats != null && !valid) {
                if (seats != 0) {
                    Status status = new Status();
                    com.selnoto.touchscreen.CustomerOrder.checkExcessiveSeats(seats.intValue(), status);

                    valid = status.isSuccess() ? true : Options.yesNo(Selnoto.getResourceBundle().getString("ERROR"), status.getMessage());
                } else {
                    new Notification(Selnoto.getResourceBundle().getString("MESSAGE"), Selnoto.getResourceBundle().getString("ENTER_SEATS")).show();
                }
                if (!valid) {
                    seats = Numpad.getNumber(Selnoto.getResourceBundle().getString("ENTER_SEATS"), 1, 4);
                }
            }
            if(seats != null) {
                if(updateOrder == null) {
                    updateOrder = new UpdateOrder();
                }
                updateOrder.setSeats(seats.intValue());
            } else {
                cancel = true;
            }
        }
        
        // An update the server rejects also counts as cancelled.
        cancel = cancel || (updateOrder != null && !updateOrder(updateOrder));
        return cancel;
    }
    
    /**
     * Starts a new order from the held one. It writes the held order, checks it in and then checks
     * out a new order linked to the old remote id. If the write is not confirmed, nothing else
     * happens. A failed check-in or new checkout logs the user out, and an exception cancels and
     * goes home.
     */
    public static void newOrder() {
        if(checkedOutOrder != null) {
            // Captured here because `resetOrder` clears the held order before the second request
            // needs the id.
            String remoteId = checkedOutOrder.getRemoteId();
            try {
                if(FormManager.writeOrder()) {
                    EventMessage response = WSSERVICE.getRequest("/ui/order/" + checkedOutOrder.getRemoteId() + "/checkIn");
                    if(response.getMappable() instanceof Status) {
                        if(((Status)response.getMappable()).isSuccess()) {
                            resetOrder();
                            response = WSSERVICE.getRequest("/ui/order/" + remoteId + "/checkOutNewOrder");
                            if(response.getMappable() instanceof com.selnoto.touchscreen.ui.Order) {
                                setOrder((com.selnoto.touchscreen.ui.Order)response.getMappable());
                                if(processOrderPrompts()) {
                                    cancelOrder();
                                    FormManager.home();
                                } else {
                                    orderScreen();
                                }
                            } else {
                                logout();
                            }
                        } else {
                            logout();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(e);
                try {
                   FormManager.cancelOrder();
                   FormManager.home();
                } catch(Exception ee) {
                    Log.e(ee);
                }
            }
        }
    }
    
    /**
     * Returns the previous value so callers can restore it. Turning handling on flushes the queue
     * while still holding its monitor, so no change can be queued during the flush and then
     * missed.
     */
    public static boolean setHandleOrderChange(boolean flag) {
        synchronized (orderChangeQueue) {
            boolean old = handleOrderChange;
            handleOrderChange = flag;
            if(flag) {
                processOrderChangeQueue();
            }
            return old;
        }
    }

    public static void orderScreen() {
        if(FormManager.getMode() != MOBILE) {
            show(new OrderScreen());
        } else {
            show(new com.selnoto.one.ui.mobile.OrderScreen());
        }
    }

    /**
     * Checks out a new order and holds it with listeners notified, then runs its prompts, and a
     * cancelled prompt cancels the order. On a kiosk the current screen stays; other modes show
     * the order screen and any customer message. An exception also cancels the order, and the
     * processing modal is always disposed.
     */
    public static boolean newOrder(NewOrder newOrder) {
        boolean result = false;
        AsyncModal.showProcessing();
        try {
            ArrayList<Mappable> mappables = new ArrayList<>();
            mappables.add(newOrder);
            ResponseEventMessage response = WSSERVICE.request("/ui/order/checkOut", 5000, true, "POST", mappables);
            if(response != null && response.getMappable() instanceof com.selnoto.touchscreen.ui.Order) {
                setOrder((com.selnoto.touchscreen.ui.Order)response.getMappable());
                boolean canceled = processOrderPrompts();
                if(canceled) {
                    FormManager.cancelOrder();
                } else {
                    result = true;
                    if(getMode() != KIOSK) {
                        FormManager.orderScreen();
                        if(checkedOutOrder.getCustomer() != null) {
                            FormManager.checkMessage(checkedOutOrder.getCustomer());
                        }
                    }
                }
            }
        } catch(Exception e) {
            Log.e(e);
            try {
                FormManager.cancelOrder();
            } catch(Exception ee) {
                Log.e(ee);
            }
        } finally {
            AsyncModal.disposeProcessing();
        }
        
        return result;
    }
    
    public static void setMode(int mode) {
        FormManager.mode = mode;
    }
    
    public static void promptForReset(boolean self) {
        if(FormManager.verifyResetCode()) {
            FormManager.reset(self);
        }
    }
    
    /**
     * Cancelling the numpad gives null and counts as failure with no notification. Otherwise the
     * code is checked against the current hour, then the one before, then the one after, for
     * example 13:00, 12:00 and 14:00 UTC when entered at 13:40 UTC.
     */
    public static boolean verifyResetCode() {
        boolean error = false;
        
        String code = Numpad.getNumberStr(Selnoto.getResourceBundle().getString("RESET"), new Numpad());
        if(code != null) {
            // The calendar is adjusted in place, so after the -1 step the +2 step lands one hour
            // after now.
            Calendar c = Calendar.getInstance();
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
            if(!code.equals(Utilities.generateResetCode(c))) {
                //Also accept the code of the previous hour
                c.add(Calendar.HOUR_OF_DAY, -1);
                if(!code.equals(Utilities.generateResetCode(c))) {
                    //Also accept the code of the next hour
                    c.add(Calendar.HOUR_OF_DAY, 2);
                    if(!code.equals(Utilities.generateResetCode(c))) {
                        new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("RESET_CODE_INCORRECT")).show();
                        error = true;
                    }
                }
            }
        } else {
            error = true;
        }
        return !error;
    }
    
    /**
     * When an install countdown is pending, it is re-shown and false is returned without
     * contacting the server; `self` goes into the path as "true" or "false".
     */
    public static boolean reset(boolean self) {
        boolean result = false;
        if(countdown == null) {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = WSSERVICE.getRequest("/ui/terminal/reset/" + self);
                if(response != null && response.getMappable() instanceof Status) {
                    result = ((Status)response.getMappable()).isSuccess();
                }
            } catch(Exception e) {
                Log.e(e);
            }
            AsyncModal.disposeProcessing();        
        } else {
            countdown.show();
        }
        return result;
    }
    
    /**
     * Like `reset`: true only when the server answers with a successful Status, and a pending
     * countdown is shown instead.
     */
    public static boolean exit() {
        boolean result = false;
        if(countdown == null) {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage response = WSSERVICE.getRequest("/ui/terminal/exit");
                if(response != null && response.getMappable() instanceof Status) {
                    result = ((Status)response.getMappable()).isSuccess();
                }
            } catch(Exception e) {
                Log.e(e);
            }
            AsyncModal.disposeProcessing();        
        } else {
            countdown.show();
        }
        return result;
    }
    
    public static void home() {
        home(null);
    }
    
    /**
     * The `mode` field, not the terminal type, decides the destination, so a user who once opened
     * the area layout keeps returning there until `mode` is reset.
     */
    public static void home(Area selectedArea) {
        if(FormManager.mode == TABLE_LAYOUT_MODE) {
            FormManager.areaLayout(selectedArea);
        } else {
            showHome();
        }
    }
    
    public static void areaLayout() {
        areaLayout(null);
    }

    /**
     * Sets `mode` so later `home` calls return to the area layout; mobile uses the portrait
     * variant.
     */
    public static void areaLayout(Area area) {
        mode = TABLE_LAYOUT_MODE;
        if(FormManager.getMode() != MOBILE) {
            show(new AreaLayout(area));
        } else {
            show(new AreaLayoutPortrait(area));
        }
    }
    
    /**
     * Returns true once the server answers with a User. It marks the order cache dirty, then
     * navigates: home when asked to, an automatic quick sale when the store is open and
     * LOGIN_AUTO_QS is granted (logging out if that fails), else the area layout or home. It then
     * shows pending messages and warns when a payment profile is required.
     */
    public static boolean login(User user, boolean goToInitialWindow) {
        AsyncModal.showProcessing();
        boolean result = false;
        try {
            ResponseEventMessage response = WSSERVICE.postRequest("/ui/auth/login", user);
            if(response != null && response.getMappable() instanceof User) {
                Store store = Manager.getStore();
                User loggedIn = (User)response.getMappable();
                refreshOrders();
                if(goToInitialWindow) {
                    showHome();
                } else {
                    if((store.isOpen() && loggedIn.isGranted("LOGIN_AUTO_QS"))) {
                        mode = REGULAR_MODE;
                        if(!FormManager.newOrderQS()) {
                            FormManager.logout();
                        }
                    } else if((!store.isOpen() && !isDemoMode()) || !loggedIn.isGranted("LOGIN_INIT_TABLE_LAYOUT") || !Boolean.parseBoolean(store.getParam("MODULE_TABLE_LAYOUT")) || !store.hasAreaLayout()) {
                        showHome();
                    } else {
                        areaLayout((Area)Manager.getTerminal().getAreaDisplayed());                            
                        mode = TABLE_LAYOUT_MODE;
                    }
                }
                result = true;
                MessageModal.checkMessages(loggedIn);
                if (Manager.requiresPaymentProfile()) {
                    new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("PAYMENT_PROFILE_REQUIRED")).show();
                }
                result = true;                
            }
        } catch(Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
        return result;
    }
    
    public static void logout() {
        logout(true);
    }
    
    /**
     * Cancels the held order before the logout request so it is released first. If the request
     * throws, the login screen is not shown and `mode` keeps its old value.
     */
    public static void logout(boolean relist) {
        try {
            cancelOrder();
            WSSERVICE.getRequest("/ui/auth/logout/");
            if(relist) {
                showLogin();
            }
            mode = REGULAR_MODE;
        } catch (Exception ex) {
            Log.e(ex);
        }   
    }
    
    public static boolean isLoggedIn() {
        return Manager.getUser() != null;
    }

    public static void addOrderListener(OrderListener listener) {
        synchronized(orderListeners) {
            orderListeners.add(listener);
        }
    }
    
    public static void removeOrderListener(OrderListener listener) {
        synchronized(orderListeners) {
            orderListeners.remove(listener);
        }
    }
    
    public static void removeOrderListeners() {
        synchronized(orderListeners) {
            orderListeners.clear();
        }
    }
    
    /**
     * Always delivers on the EDT, iterating a snapshot so a listener can add or remove listeners
     * (as `showContent` does) during the callback. A null order means a change happened that was
     * not to the held order.
     */
    public static void invokeOrderListeners(final com.selnoto.touchscreen.ui.Order order) {
        Display.getInstance().callSerially(new Runnable() {
            
            @Override
            public void run() {
                ArrayList<OrderListener> listeners;
                synchronized(orderListeners) {
                    listeners = new ArrayList<OrderListener>(orderListeners);
                }
                for(OrderListener l : listeners) {
                    l.orderChanged(order);
                }
            }
            
        });
    }
    
    public static boolean updateOrder(UpdateOrder updateOrder) {
        return updateOrder(updateOrder, null);
    }
    
    /**
     * Requires a held order. `changeCustomer` is worked out before the request because `setOrder`
     * replaces the held order. Returns true only when the server returns the updated order and its
     * prompts were not cancelled; the customer's messages are shown only when the customer
     * actually changed.
     */
    public static boolean updateOrder(UpdateOrder updateOrder, User overrideUser) {
        // True when a customer is supplied and either none was attached, or a different-id
        // customer was attached that is not marked new; replacing a new customer counts as no
        // change.
        boolean changeCustomer = updateOrder.getCustomer() != null && (checkedOutOrder.getCustomer() == null || (checkedOutOrder.getCustomer().getId() != updateOrder.getCustomer().getId() && !checkedOutOrder.getCustomer().isNew()));
        boolean result = false;
        try {
            ResponseEventMessage response = WSSERVICE.putRequest("/ui/order/" +  checkedOutOrder.getRemoteId(), updateOrder, overrideUser);
            if(response != null) {
                Mappable mappable = response.getMappable();
                if(mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                    result = !processOrderPrompts();
                    if(result && changeCustomer) {
                        checkMessage(checkedOutOrder.getCustomer());
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return result;
    }

    /**
     * Skipped on kiosks. Shows the birthday greeting, then the customer's store message, and that
     * message can be cleared, after a confirmation, by saving an empty message. Finally it warns
     * when loyalty is enabled and the points reach a positive threshold, for example 120 points
     * against a threshold of 100.
     */
    public static void checkMessage(final Customer customer) {
        if(customer!= null && !Manager.getTerminal().isKiosk()) {
            Store store = Manager.getStore();
            checkBirthday(customer);
            
            if(customer.getMessage(store) != null && !customer.getMessage(store).isEmpty()) {
                SelnotoButton ok = SelnotoButton.Builder.ok().build();
                SelnotoButton clear = SelnotoButton.Builder.cancel().setText(Selnoto.getResourceBundle().getString("CLEAR").toUpperCase()).build();
                if(Options.show(Selnoto.getResourceBundle().getString("MESSAGE"), customer.getMessage(store), false, clear, ok) == clear) {
                    if(Options.yesNo(Selnoto.getResourceBundle().getString("MESSAGE"), Selnoto.getResourceBundle().getString("CLEAR_CUSTOMER_MESSAGE_CONFIRM"))) {
                        customer.setMessage(store, "");
                        try {
                            WSSERVICE.putRequest("/ui/customer", customer);
                        } catch (Exception ex) {
                            Log.e(ex);
                        }
                    }
                }
            }
            
            //LOYALTY
            if(Boolean.parseBoolean(store.getParam("MODULE_LOYALTY")) && store.getLoyalty().getPointsThreshold() > 0 && customer.getLoyaltyPoints(store) >= store.getLoyalty().getPointsThreshold()) {
                new Notification(Selnoto.getResourceBundle().getString("CUSTOMER"), Selnoto.getResourceBundle().getString("LOYALTY_POINT_THRESHOLD", new String[]{Integer.toString(customer.getLoyaltyPoints(store))})).show();
            }
        }
    }
    
    /**
     * Compares only month and day in the device's default time zone, so a birth date of 14 March
     * in any year matches every 14 March; returns whether the greeting was shown.
     */
    protected static boolean checkBirthday(Customer customer) {
        if(customer.getDateOfBirth()!= null && !Manager.getTerminal().isKiosk()) {
            Calendar now = Calendar.getInstance();
            Calendar dob = Calendar.getInstance();
            dob.setTime(customer.getDateOfBirth());
            if(now.get(Calendar.MONTH) == dob.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == dob.get(Calendar.DAY_OF_MONTH)) {
                new Notification(Selnoto.getResourceBundle().getString("CUSTOMER"), Selnoto.getResourceBundle().getString("BIRTHDAY_MESSAGE", new String[]{customer.getName()})).show();
                return true;
            } 
        }
        return false;        
    }
    
    public static User isGranted(String action) {
        return isGranted(action, null);
    }
    
    /**
     * Returns the user the server says holds the permission, checked with `overrider`'s
     * credentials when given; a failed or non-User response gives null.
     */
    public static User isGranted(String action, User overrider) {
        User result = null;
        try {
            EventMessage response = WSSERVICE.getRequest("/ui/auth/isGranted/" + action, overrider);
            if(response.getMappable() instanceof User) {
                result = (User)response.getMappable();
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return result;
    }
 
    public static int getCourse() {
        return course;
    }

    public static int getSeat() {
        return seat;
    }

    public static int getQuantity() {
        return quantity;
    }

    public static void setCourse(int course) {
        FormManager.course = course;
    }

    public static void setSeat(int seat) {
        FormManager.seat = seat;
    }

    public static void setQuantity(int quantity) {
        FormManager.quantity = quantity;
    }
    
    /**
     * A close message means the order cannot be closed, and it is only displayed. Otherwise, after
     * confirmation, order-change handling is paused so listeners are not told about the closing
     * order mid-transition. `home` false means a plain successful status logs the user out.
     */
    public static void closeOrder() {
        if(FormManager.getCheckedOutOrder().getCloseMessage() != null) {
            new Notification(Selnoto.getResourceBundle().getString("CLOSE_ORDER"), FormManager.getCheckedOutOrder().getCloseMessage()).show();
        } else if(Options.yesNo(Selnoto.getResourceBundle().getString("CLOSE_ORDER"), Selnoto.getResourceBundle().getString("CLOSE_ORDER_CONFIRM"))) {            
            FormManager.setHandleOrderChange(false);
            try {            
                FormManager.handleCheckInResponse(WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/close"), false);
            } catch(Exception e) {
                Log.e(e);
            } finally {
                FormManager.setHandleOrderChange(true);
            }
        }        
    }
    
    /**
     * Acts only on a successful Status. The order type is read before `resetOrder` clears the
     * order. Drive-thru orders return to home and open the drive-thru prompt. Otherwise flags in
     * the status map win in the order logout, home, nextQS, where nextQS holds the order type for
     * the next quick sale as a string. A map with none of these flags leaves the screen unchanged,
     * and with no map, `home` chooses home or logout.
     */
    public static void handleCheckInResponse(ResponseEventMessage response, boolean home) {
        if(response != null && response.getMappable() instanceof Status && ((Status)response.getMappable()).isSuccess()) {
            if(FormManager.getCheckedOutOrder().getType() == CustomerOrder.TYPE_DRIVE_THRU) {
                showHome();
                resetOrder();
                DriveThru.show();
            } else {
                resetOrder();
                if(((Status)response.getMappable()).getStatus() instanceof MappableMap) {
                    Map map = ((MappableMap)((Status)response.getMappable()).getStatus()).getMap();
                    if(map.get("logout") != null && (boolean)map.get("logout")) {
                        logout();
                    } else if(map.get("home") != null && (boolean)map.get("home")) {
                        home();
                    } else if(map.get("nextQS") != null) {
                        if(!newOrder(true, Integer.parseInt((String)map.get("nextQS")))) {
                            home();
                        }
                    }
                } else if(home) {
                    home();
                } else {
                    logout();
                }
            }
        }
    }
    
    /**
     * Only the null-to-order and order-to-null transitions start or cancel the form's order task,
     * and swapping one order for another leaves the task running. Outside kiosk mode the form must
     * already exist.
     */
    private static void setCheckedOutOrder(com.selnoto.touchscreen.ui.Order checkedOutOrder) {
        //The order task is only started and cancelled outside kiosk mode
        if(getMode() != KIOSK) {
            com.selnoto.touchscreen.ui.Order oldOrder = FormManager.checkedOutOrder;
            if(oldOrder == null && checkedOutOrder != null) {
                form.startOrderTask();
            } else if(oldOrder != null && checkedOutOrder == null) {
                form.cancelOrderTask();
            }
        }
        FormManager.checkedOutOrder = checkedOutOrder;
    }
    
    /**
     * Holds the order and then notifies listeners with the order now held.
     */
    public static void setOrder(com.selnoto.touchscreen.ui.Order checkedOutOrder) {
        setCheckedOutOrder(checkedOutOrder);
        invokeOrderListeners(FormManager.checkedOutOrder);
    }
    
    public static com.selnoto.touchscreen.ui.Order getCheckedOutOrder() {
        return checkedOutOrder;
    }
    
    /**
     * Drops any held order first, then checks out by remote id with the given method; the result
     * is held without notifying listeners, and true is returned only when an Order comes back.
     */
    private static boolean checkOut(String orderRemoteId, String method) throws Exception {
        boolean result = false;
        cancelOrder();
                    
        EventMessage response = WSSERVICE.getRequest("/ui/order/" + orderRemoteId  + "/" + method);
        
        if(response != null && response.getMappable() instanceof com.selnoto.touchscreen.ui.Order) {
            setCheckedOutOrder((com.selnoto.touchscreen.ui.Order)response.getMappable());
            result = true;
        }            
        return result;
    }
    
    /**
     * Like `checkOut`, but the server locates the order from a scanned bar code given in the path.
     */
    public static boolean checkOutByBarCode(String barCode) throws Exception {
        boolean result = false;
        cancelOrder();        
        EventMessage response = WSSERVICE.getRequest("/ui/order/checkOutByBarCode/"  + barCode);
        if(response != null && response.getMappable() instanceof com.selnoto.touchscreen.ui.Order) {
            setCheckedOutOrder((com.selnoto.touchscreen.ui.Order)response.getMappable());
            result = true;
        }            
        return result;
    }

    public static boolean checkOutOrder(String orderRemoteId) throws Exception {
        return checkOut(orderRemoteId, "checkOut");
    }
    
    public static boolean checkOutNoReOpen(String orderRemoteId) throws Exception {
        return checkOut(orderRemoteId, "checkOutNoReOpen");
    }
    
   public static void checkInOrder() {
        FormManager.checkInOrder(true);
    }
    
    /**
     * Pauses order-change handling, then checks in. If the server asks to confirm a duplicate
     * order name and the user agrees, the check-in is sent again with the confirmation. Success
     * with `home` goes through `handleCheckInResponse`; otherwise home is shown only when the
     * order manager no longer holds an order. Handling is always switched back on, whatever it was
     * before.
     */
    public static void checkInOrder(boolean home) {
        FormManager.setHandleOrderChange(false);
        try {
            if(checkedOutOrder != null) {
                String orderId = checkedOutOrder.getRemoteId();
                ResponseEventMessage response = WSSERVICE.getRequest("/ui/order/" + orderId + "/checkIn");
                Status status = null;
                if(response != null && response.getMappable() instanceof Status) {
                    status = (Status)response.getMappable();
                    CheckInOrder checkInOrder = handleCheckInErrors(status);
                    if(checkInOrder != null) {
                        response = WSSERVICE.postRequest("/ui/order/" + checkedOutOrder.getRemoteId() + "/checkIn", checkInOrder);
                        if(response != null && response.getMappable() instanceof Status) {
                            status = (Status)response.getMappable();
                        }
                    }
                }
                if(status != null && status.isSuccess() && home) {
                    handleCheckInResponse(response, true);
                } else if(Manager.getOrderManager().getOrder() == null) {
                    showHome();
                }
            }
        } catch(Exception e) {
            Log.e(e);
        } finally {
            FormManager.setHandleOrderChange(true);
        }
    }
    
    /**
     * Returns a CheckInOrder carrying the duplicate-name confirmation only for an error status
     * whose map asks "duplicateOrderNameConfirmed" and that the user confirms; every other status
     * gives null.
     */
    public static CheckInOrder handleCheckInErrors(Status status) throws Exception {
        if(status.getStatus() != null && status.getStatus() instanceof MappableMap) {
            Map map = ((MappableMap)status.getStatus()).getMap();
            if(status.isError() && map.get("promptYesNo") != null && map.get("promptYesNo").equals("duplicateOrderNameConfirmed") && Options.yesNo(Selnoto.getResourceBundle().getString("DUPLICATE"), status.getMessage())) {
                CheckInOrder checkInOrder = new CheckInOrder();
                checkInOrder.setDuplicateOrderNameConfirmed(true);
                return checkInOrder;
            }
        }
        return null;
    }
    
    /**
     * Saves the held order without checking it in. True is returned only when the server sends
     * back the updated Order, which is then held without notifying listeners. A Status instead may
     * lead to a confirmed duplicate-name check-in that goes home, but the result stays false so
     * `newOrder()` stops.
     */
    public static boolean writeOrder() throws Exception {
        boolean result = false;
        if(checkedOutOrder != null) {
            ResponseEventMessage response = WSSERVICE.getRequest("/ui/order/" + checkedOutOrder.getRemoteId() + "/writeOrder");
            if(response!= null) {
                if(response.getMappable() instanceof Status) {
                    CheckInOrder checkInOrder = FormManager.handleCheckInErrors((Status)response.getMappable());
                    if(checkInOrder != null) {
                        response = WSSERVICE.postRequest("/ui/order/" + checkedOutOrder.getRemoteId() + "/checkIn", checkInOrder);
                        if(response.getMappable() instanceof Status && ((Status)response.getMappable()).isSuccess()) {
                            FormManager.home();
                        } else {
                            new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("MERGE_ERROR")).show();
                        }
                    }
                } else if(response.getMappable() instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setCheckedOutOrder((com.selnoto.touchscreen.ui.Order)response.getMappable());
                    result = true;
                }
            }
        }        
        return result;
    }

    public static void resetOrder() {
        course = 1;
        seat = 1;
        quantity = 1;    
        setCheckedOutOrder(null);
    }
    
    /**
     * When the platform can force orientation and the wanted one differs, it locks it and runs the
     * listener once the change has happened; otherwise the listener runs at once with a
     * source-less event.
     */
    public static void doSafelyAfterOrientationChange(boolean portrait, ActionListener orientationChange) {
        if(Display.getInstance().canForceOrientation() && portrait != Display.getInstance().isPortrait()) {
            Display.getInstance().lockOrientation(portrait);
            FormManager.waitForOrientationChange(orientationChange);
        } else {
            orientationChange.actionPerformed(new ActionEvent(null));
        }
    }
    
    /**
     * Asks the order manager, not the held order, whether there is something to cancel. A false
     * answer from the server is only reported by e-mail and the order is still reset. An exception
     * keeps the local order and returns false, and with nothing to cancel the local state is
     * simply reset.
     */
    public static boolean cancelOrder() {
        boolean cancelled = true;
        if(Manager.getOrderManager().getOrder() != null) {
            try {
                boolean result =  false;
                ResponseEventMessage response = WSSERVICE.getRequest("/ui/order/cancel");
                if(response != null && response.getMappable() instanceof MappableBoolean) {
                    result = ((MappableBoolean)response.getMappable()).getValue();
                }
                if(!result) {
                    //A failed cancel is only reported by e-mail, the order is still reset locally
                    try {
                        if(Manager.getEmailManager() != null) {
                            Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", Manager.getStore().getName() + ": FormManager.cancelOrder (/ui/order/cancel) call returned false" + (Manager.getTerminal() == null ? "" : ": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")"), "");
                        }
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
                cancelled = false;
            }
        }
        if(cancelled) {
            resetOrder();
        }        
        return cancelled;
    }
    
    public static void printOrder(String orderRemoteId) {
        printOrder(orderRemoteId, false, false);
    }
    
    public static void printOrder(com.selnoto.touchscreen.ui.Order order) {
        printOrder(order.getRemoteId(), order.isDirections(), false);
    }

    public static void printOrder(com.selnoto.touchscreen.ui.Order order, boolean payments) {
        printOrder(order.getRemoteId(), order.isDirections(), payments);
    }

    /**
     * Builds the print job for the order. When printers are offered, the user must pick one, and
     * closing the picker aborts. The directions question appears only when requested and the
     * PROMPT_FOR_DIRECTIONS_ON_RECEIPT param is "true", and dismissing it also aborts. The outcome
     * shown to the user comes from `Utilities.handleStatus`.
     */
    public static void printOrder(String orderRemoteId, boolean direction, boolean payments) {
        AsyncModal.showProcessing();
        try {
            OrderPrint orderPrint = new OrderPrint(Manager.getStore(), Manager.getTerminal(), orderRemoteId);
            orderPrint.setPayments(payments);
            boolean continuePrint = true;
            if (orderPrint.getPromptForPrinter() != null && !orderPrint.getPromptForPrinter().isEmpty()) {
                Printer printer = (Printer) Dropdown.pickOne(Selnoto.getResourceBundle().getString("PRINTER"), orderPrint.getPromptForPrinter());
                if (printer != null) {
                    orderPrint.setPrinterConnType(printer.getConnType());
                    orderPrint.setPrinterUrl(printer.getConnURL());
                } else {
                    continuePrint = false;
                }
            }
            if (continuePrint && direction && Boolean.parseBoolean(Manager.getStore().getParam("PROMPT_FOR_DIRECTIONS_ON_RECEIPT"))) {
                Boolean b = Options.yesNoNull(Selnoto.getResourceBundle().getString("PRINT"), Selnoto.getResourceBundle().getString("PRINT_DIRECTIONS_CONFIRM"));
                if(b != null) {
                    orderPrint.setDirections(b);
                } else {
                    continuePrint = false;
                }
            }
            if (continuePrint) {
                ResponseEventMessage response = WSSERVICE.postRequest("/ui/order/" + orderRemoteId + "/print", orderPrint);
                Utilities.handleStatus(response);
            }
        } catch (Exception e) {
            Log.e(e);
        }  finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * Toggles between credit and non-credit pricing based on the held order's current flag.
     */
    public static void switchPricing() {
        switchPricing(!checkedOutOrder.isPaidCredit());
    }
    
    /**
     * Does nothing for an order without selections; otherwise the repriced order is held with
     * listeners notified.
     */
    public static void switchPricing(boolean paidCredit) {
        if(!getCheckedOutOrder().getSelections().isEmpty()) {
            try {
                ResponseEventMessage response = WSSERVICE.getRequest("/ui/order/" + checkedOutOrder.getRemoteId() + "/switchPricing/" + (paidCredit ? "true" : "false"));        
                if(response.getMappable() instanceof com.selnoto.touchscreen.ui.Order) {
                    setOrder((com.selnoto.touchscreen.ui.Order)response.getMappable());
                }
            } catch(Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * The message and whether the countdown can be dismissed depend on a user being logged in. The
     * action passed in shows the same countdown again, and the field stays set so `reset` and
     * `exit` keep re-showing it.
     */
    private static void startCountdown() {
        String title = Selnoto.getResourceBundle().getString("EXIT");
        String message = Manager.getUser() != null ? 
                Selnoto.getResourceBundle().getString("NEW_VERSION_WILL_BE_INSTALLED_LOGOUT") :
                Selnoto.getResourceBundle().getString("NEW_VERSION_WILL_BE_INSTALLED");
        
        Runnable action = () -> {
            countdown.show();
        };
        boolean cancelable = Manager.getUser() != null;
        countdown = new Countdown(title, message, 30000, action, cancelable);        
        countdown.show();
    }
    
    /**
     * Receives the order now held, or null when a change concerned some other order.
     */
    public static interface OrderListener {
        
        public void orderChanged(com.selnoto.touchscreen.ui.Order order);
        
    }

    public static TerminalStatus getTerminalStatus() {
        synchronized(lock) {
            return terminalStatus;
        }
    }

    /**
     * Stores the status and acts only when it names this terminal and the UI has started.
     * Disabling covers the screen after, on a kiosk, cancelling the order and returning to
     * StartScreen, or otherwise logging out (KVD terminals stay logged in). Re-enabling hides the
     * overlay, unless future orders must be deleted, which forces an exit that is retried until it
     * succeeds.
     */
    protected static void setTerminalStatus(TerminalStatus terminalStatus) {
        synchronized(lock) {
            FormManager.terminalStatus = terminalStatus;
            if(terminalStatus.getTerminal() != null && terminalStatus.getTerminal() == Manager.getTerminal().getId() && terminalDisabled != null) {
                if(terminalStatus.isDisabled() && !terminalDisabled.isOnScreen()) {
                    Display.getInstance().callSerially(() -> {
                        if(FormManager.getMode() == FormManager.KIOSK) {
                            if(getCheckedOutOrder() != null) {
                                cancelOrder();
                            }
                            show(new StartScreen());
                        } else if(!isKVD()){
                            FormManager.logout();
                        }
                        terminalDisabled.show();
                    });
                } else if(!terminalStatus.isDisabled() && terminalDisabled.isOnScreen()) {
                    if(Terminal.deleteFutureOrders()) {
                        new Notification(Selnoto.getResourceBundle().getString("MESSAGE"), Selnoto.getResourceBundle().getString("NEEDS_RESTART")).show();
                        // Each failed exit attempt shows the restart notice again before the next
                        // try.
                        while(!FormManager.exit()) {
                            new Notification(Selnoto.getResourceBundle().getString("MESSAGE"), Selnoto.getResourceBundle().getString("NEEDS_RESTART")).show();
                        }
                    } else {
                        Display.getInstance().callSerially(() -> {
                            terminalDisabled.hide();
                        });
                    }
                }
            }
        }
    }
    
    /**
     * Acts when an upgrade is required and either the store is closed or the terminal is online.
     * The overlay is shown only if not already on screen, and non-KVD terminals are logged out
     * first.
     */
    public static void checkTerminalUpgradeRequired(Store store, String storeBuild) {
        if(Terminal.isUpgradeRequired(storeBuild) && (!store.isOpen() || Manager.isOnline())) {
            synchronized(lock) {
                if(terminalUpgradeRequired != null && !terminalUpgradeRequired.isOnScreen()) {
                    Display.getInstance().callSerially(() -> {
                        if(!isKVD()) {
                            FormManager.logout();
                        }
                        terminalUpgradeRequired.show();
                    });
                }
            }
        }            
    }
    
    /**
     * Logs the user out and shows the overlay once; a call while it is on screen does nothing.
     */
    public static void showTerminalNotAuthorized() {
        synchronized(lock) {
            if(terminalNotAuthorized != null && !terminalNotAuthorized.isOnScreen()) {
                Display.getInstance().callSerially(() -> {
                    FormManager.logout();
                    terminalNotAuthorized.show();
                });
            }
        }        
    }
    
    /**
     * Dispatches a server push by payload type. `handled` marks a type processed here, and
     * `fireOrderChange` whether listeners should hear about an order change afterwards. Only
     * OrderChange (when loaded and logged in) and OrderMergedCurrent produce an order change
     * directly; unknown types go to `handleFireEventSerially`, where only an applied NosherPayment
     * triggers one.
     */
    @Override
    public void fireEvent(EventMessage response) {
        boolean handled = false;
        boolean fireOrderChange = true;
        com.selnoto.touchscreen.ui.Order order = null;
        String remoteId = null;
        if(response.getMappable() instanceof OrderChange) {
            if(Manager.getStore().isLoaded() && Manager.getUser()!= null) {
                OrderChange message = (OrderChange)response.getMappable();
                // This only marks the open-orders cache dirty, so the next getter refetches it.
                refreshOrders(false);
                order = message.getOrder();
                // A full order in the message is preferred; otherwise only its id is known and the
                // held order is refetched if it matches.
                remoteId = message.getOrder() == null ? message.getRemoteId() : message.getOrder().getRemoteId();
                handled = true;
            } else {
                handled = true;
                fireOrderChange = false;
            }
        } else if(response.getMappable() instanceof OrderMergedCurrent) {
            OrderMergedCurrent message = (OrderMergedCurrent)response.getMappable();
            remoteId = message.getRemoteId();
            handled = true;
            // The notice appears only when the merged order is the one held at the moment the EDT
            // runs this, not when the push arrived.
            if(!Manager.getTerminal().isKiosk()) {
                Display.getInstance().callSerially(() -> {
                    if(checkedOutOrder != null && checkedOutOrder.getRemoteId().equals(message.getRemoteId())) {
                        Notification modal = new Notification(Selnoto.getResourceBundle().getString("ORDER_MODIFIED_TITLE"), message.getMessage());
                        modal.show();                    
                    }
                });
            }
        } else if(response.getMappable() instanceof NewOnlineOrder) {
            if(Manager.getStore().isLoaded()) {
                Display.getInstance().callSerially(() -> {
                    ArrayList<String> activeOrders = new ArrayList<>();
                    activeOrders.add(Long.toString(((NewOnlineOrder)response.getMappable()).getId()));
                    OrderWindow.show(activeOrders);
                });
            }
            handled = true;
            fireOrderChange = false;
        } else if(response.getMappable() instanceof StoreChange) {
            // Messages and availability are refetched on this event thread before icons are
            // preloaded.
            if(Manager.getStore().isLoaded()) {
                Manager.sendTerminalStatus();
                FormManager.refreshMessages();
                FormManager.refreshAvailability();
                
                if(!Configuration.isIconPreloadingDisabled()) {
                    Utilities.preloadIcons();
                }
            }
            handled = true;
            fireOrderChange = false;
        } else if(response.getMappable() instanceof com.selnoto.touchscreen.ui.Notification) {
            if(Manager.getStore().isLoaded()) {
                Display.getInstance().callSerially(() -> {
                    com.selnoto.touchscreen.ui.Notification notification = (com.selnoto.touchscreen.ui.Notification)response.getMappable();
                    Notification modal = new Notification(notification.getTitle(), notification.getMessage());
                    modal.show();
                });
            }
            handled = true;
            fireOrderChange = false;
        } else if(response.getMappable() instanceof TerminalStatus) {
            setTerminalStatus((TerminalStatus)response.getMappable());
            handled = true;
            fireOrderChange = false;
        } else if(response.getMappable() instanceof PendingSetupRestart) {
            Display.getInstance().callSerially(() -> {
                startCountdown();
            });
            handled = true;
            fireOrderChange = false;
        } else if(response.getMappable() instanceof com.selnoto.touchscreen.ui.TerminalNotAuthorized) {
            Display.getInstance().callSerially(() -> {
                showTerminalNotAuthorized();
            });
            handled = true;
            fireOrderChange = false;
        } else if(response.getMappable() instanceof Fmd || response.getMappable() instanceof FmdPng) {
            handled = true;
            fireOrderChange = false;
        } else if(response.getMappable() instanceof EnrollmentMessage) {
            EnrollmentMessage mappable = (EnrollmentMessage)response.getMappable();
            Display.getInstance().callSerially(() -> {
                Manager.getUIManager().fireNotification(mappable.getTitle(), mappable.getMessage());
            });
            handled = true;
            fireOrderChange = false;
        } else if(response.getMappable() instanceof Scan) {
            Scan mappable = (Scan)response.getMappable();
            try {
                // The forwarded message carries the terminal's network name and the time of the
                // scan.
                UIEventMessage uiEventMessage = new UIEventMessage();
                uiEventMessage.setHostAddress(Manager.getTerminal().getNetworkName());
                uiEventMessage.setDate(new Date());

                // Reader mode PLAIN forwards the formatted scan content. CUSTOMER forwards a
                // customer only when the number search returns exactly one match. ITEM forwards the
                // matching items as a list. Scan content is URL-encoded before it goes into the
                // path.
                if(Manager.getBarCodeReaderMode() == Manager.BAR_CODE_READER_MODE_PLAIN) {
                    uiEventMessage.setMappable(Configuration.getBarCodeFormatter(mappable.getContent()));

                    Manager.sendMessage(uiEventMessage);
                } else if(Manager.getBarCodeReaderMode() == Manager.BAR_CODE_READER_MODE_CUSTOMER) {
                    String request = "/ui/customer?limit=100&offset=0&filter=number&search=" + Util.encodeUrl(mappable.getContent());
                    ResponseEventMessage eventResponse = WSSERVICE.getRequest(request, 5000, true);
                    // A customer is forwarded only when the number search found exactly one; zero
                    // or several matches forward nothing.
                    if(eventResponse != null && eventResponse.getMappable() instanceof Customer && eventResponse.getMappables().size() == 1) {
                        uiEventMessage.setMappable(eventResponse.getMappable());
                        Manager.sendMessage(uiEventMessage);
                    }
                } else if (Manager.getBarCodeReaderMode() == Manager.BAR_CODE_READER_MODE_ITEM) {
                    ResponseEventMessage eventResponse = WSSERVICE.getRequest("/ui/item/barCode/" + Util.encodeUrl(mappable.getContent()));
                     List list = eventResponse.getMappables();
                    if(eventResponse.getMappable() instanceof SearchItem) {
                        uiEventMessage.setMappable(new MappableList(ObjectMapper.generate(list)));
                        Manager.sendMessage(uiEventMessage);
                    }
                }                

            } catch(Exception e) {
                Log.e(e);
            }
            handled = true;
            fireOrderChange = false;
        } else if(response.getMappable() instanceof MenuChange) {
            if(getMode() == KIOSK) {
                Display.getInstance().callSerially(() -> {
                    MenuScreen.clearCache();
                });
            }
            handled = true;
            fireOrderChange = false;
        } else {
            fireOrderChange = false;
        }

        if(!handled) {
            handleFireEventSerially(order, remoteId, response.getMappable(), fireOrderChange);
        } else if(fireOrderChange) {
            handleFireEventOrderChange(order, remoteId);
        }  
    }

    /**
     * On the EDT, a NosherPayment for the held order is applied first. The held order's id is read
     * before that, because applying the payment can check the order in and clear it, and that id
     * is then used for the order-change notice.
     */
    private void handleFireEventSerially(com.selnoto.touchscreen.ui.Order order, String remoteId, Mappable mappable, boolean fireOrderChange) {
        Display.getInstance().callSerially(() -> {
            boolean fireLocal = fireOrderChange;
            String localId = remoteId;
            String paidId = checkedOutOrder != null ? checkedOutOrder.getRemoteId() : null;
            if(mappable instanceof NosherPayment && FormManager.process((NosherPayment)mappable)) {
                localId = paidId;
                fireLocal = true;
            }
            if(fireLocal) {
                handleFireEventOrderChange(order, localId);
            }
        });
    }

    /**
     * On the EDT, a pushed order matching the held one is adopted directly. A matching id alone
     * causes the working order to be fetched. Listeners receive the held order only if it changed,
     * else null, and the notice is queued instead while handling is paused.
     */
    private void handleFireEventOrderChange(com.selnoto.touchscreen.ui.Order order, String remoteId) {
        Display.getInstance().callSerially(() -> {
            boolean changed = false;
            if(checkedOutOrder != null) {
                if(order != null && order.getRemoteId().equals(checkedOutOrder.getRemoteId())) {
                    //Order was supplied, no need to request it from the server
                    setCheckedOutOrder(order);
                    changed = true;
                } else if(remoteId != null && remoteId.equals(checkedOutOrder.getRemoteId())) {
                    try {
                        ResponseEventMessage re = WSSERVICE.getRequest("/ui/order/workingOrder", 5000, false);        
                        if(re != null && re.getMappable() instanceof com.selnoto.touchscreen.ui.Order) {
                            changed = true;
                            setCheckedOutOrder((com.selnoto.touchscreen.ui.Order)re.getMappable());
                            changed = true;
                        }
                    } catch(Exception e) {
                        Log.e(e);
                    }
                }
            }
            if(handleOrderChange) {
                invokeOrderListeners(changed ? checkedOutOrder : null);
            } else {
                queueOrderChange(changed ? checkedOutOrder : null);
            }
        });        
    }

    /**
     * Applies the payment only when its order id is "RID-" followed by the held order's remote id.
     * The sale is posted with PAYMENT_TRANSACTION_TIMEOUT (default 30000) and prints are handled.
     * On success an order in the status is held and the screen moves from the single payment view
     * to the payments list; otherwise the status is treated as a check-in result. Returns true
     * only on success.
     */
    private static boolean process(NosherPayment mappable) {
        boolean result = false;
        if(checkedOutOrder != null && ("RID-" + checkedOutOrder.getRemoteId()).equals((mappable).getOrderId())) {
            AsyncModal.showProcessing();
            try {
                NewPaymentInfo info = new NewPaymentInfo();
                info.setApproval(mappable.getReference());
                info.setType(Payment.PAYMENT_NOSHER);
                // Amount still owed excluding tip, for example total 50, gratuity 5, paid 20,
                // gratuity paid 2, giving 50 - 5 - (20 - 2) = 27, with 3 of gratuity left.
                info.setSubTotal(checkedOutOrder.getTotal() - checkedOutOrder.getGratuity() - (checkedOutOrder.getPaid() - checkedOutOrder.getGratuityPaid()));
                info.setGratuity(checkedOutOrder.getGratuity() - checkedOutOrder.getGratuityPaid());
                info.applyApprovedAmount(mappable.getAmount());
                info.setTendered(mappable.getAmount());
                ResponseEventMessage response = WSSERVICE.postRequest("/ui/payment/sale", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000), info);
                Mappable obj = response.getMappable();
                Utilities.handlePrint(response, FormManager.getCheckedOutOrder().getRemoteId(), false);
                if(obj instanceof Status) {
                    Status status = (Status)obj;
                    if(status.isSuccess()) {
                        if(status.getMessage() != null) {
                            new Notification(Selnoto.getResourceBundle().getString("PAYMENT"), status.getMessage(), Configuration.getPaymentModalFontSize()).show();
                        } 
                        if(status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                            setOrder((com.selnoto.touchscreen.ui.Order)status.getStatus());
                            if(FormManager.getCurrent() instanceof OrderPayment) {
                                show(new OrderPayments());
                            }
                        } else {
                            FormManager.handleCheckInResponse(response, true);
                        }
                        result = true;
                    }
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                // Switches order-change handling on and flushes the queue whichever path was
                // taken.
                FormManager.setHandleOrderChange(true);            
                AsyncModal.disposeProcessing();
            }
        }
        return result;
    }
        
    /**
     * A null order is stored under the empty-string key, so several unspecified changes produce
     * one notice; a repeated remote id keeps only its latest order.
     */
    private static void queueOrderChange(com.selnoto.touchscreen.ui.Order order) {
        synchronized(orderChangeQueue) {
            if(order == null) {
                orderChangeQueue.put("", null);
            } else {
                orderChangeQueue.put(order.getRemoteId(), order);
            }
        }
    }
    
    /**
     * Called from `setHandleOrderChange` with the monitor already held. Each entry is posted to
     * listeners in hash-map order, not arrival order, and the queue is then emptied.
     */
    private static void processOrderChangeQueue() {
        synchronized(orderChangeQueue) {
            for(com.selnoto.touchscreen.ui.Order order : orderChangeQueue.values()) {
                invokeOrderListeners(order);
            }
            orderChangeQueue.clear();
        }        
    }
    
    /**
     * A null response keeps the old list; any other response clears it, and it is refilled only
     * when the first mappable is a Message, so another type leaves it empty.
     */
    public static void refreshMessages() {
        synchronized(messages) {
            try {
                ResponseEventMessage response = WSSERVICE.getRequest("/ui/message/");
                if(response!= null) {
                    messages.clear();
                    if(response.getMappable() instanceof Message) {
                        for(Mappable mappable : (List<Mappable>)(List)response.getMappables()) {
                            messages.add((Message)mappable);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }
    
    /**
     * Replaces the contents of the shared instance rather than the instance itself; a response of
     * another type leaves it unchanged, and callers get copies through `getAvailability`.
     */
    public static void refreshAvailability() {
        synchronized(availability) {
            try {
                EventMessage response = WSSERVICE.getRequest("/ui/availability/");
                if(response.getMappable() instanceof Availability) {
                    Availability a = (Availability)response.getMappable();
                    availability.availability.clear();
                    availability.availability.addAll(a.availability);
                    availability.notAvailable.clear();
                    availability.notAvailable.addAll(a.notAvailable);
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }
    
    /**
     * Lets callers hold the cache monitor across several getter calls so they read one consistent
     * fetch.
     */
    public static Object getOrdersLock() {
        return orders;
    }
        
    public static void refreshOrders() {
        refreshOrders(false);
    }

    /**
     * With fetchNow false this only marks the cache dirty; the next getter refetches. With
     * fetchNow true it fetches now, and replaces the cache only when the response is a
     * MappableMap. On failure the old data and the dirty flag stay as they were.
     */
    public static void refreshOrders(boolean fetchNow) {
        // Runs under the same monitor as the getters, which call it while already holding that
        // monitor.
        synchronized(orders) {
            if(fetchNow) {
                try {
                    ResponseEventMessage response = WSSERVICE.getRequest("/ui/order/open");
                    if(response != null && response.getMappable() instanceof MappableMap) {
                        orders.clear();
                        orders.addAll((ArrayList<OrderInfo>)((MappableMap)response.getMappable()).getMap().get("orders"));
                        // Entries are inverted into a TreeMap keyed by value, then inverted back,
                        // so `areas` iterates in ascending value order: {"3":"Bar","1":"Patio"}
                        // becomes TreeMap {"Bar":"3","Patio":"1"}, then areas keeps that order.
                        // Two keys with the same value collapse to the later one.
                        TreeMap tm = new TreeMap();
                        for(Map.Entry en : (Set<Map.Entry>)((Map)((MappableMap)response.getMappable()).getMap().get("areas")).entrySet()) {
                            tm.put(en.getValue(), en.getKey());
                        }
                        areas.clear();
                        for(Map.Entry en : (Set<Map.Entry>)tm.entrySet()) {
                            ((LinkedHashMap)areas).put(en.getValue(), en.getKey());
                        }
                        tm.clear();
                        for(Map.Entry en : (Set<Map.Entry>)((Map)((MappableMap)response.getMappable()).getMap().get("orderTypes")).entrySet()) {
                            tm.put(en.getValue(), en.getKey());
                        }
                        orderTypes.clear();
                        for(Map.Entry en : (Set<Map.Entry>)tm.entrySet()) {
                            ((LinkedHashMap)orderTypes).put(en.getValue(), en.getKey());
                        }
                        // Missing totals throw here after orders, areas and order types were
                        // already replaced, and the cache then stays dirty.
                        amountPaid = ((MappableMap)response.getMappable()).getMap().get("amountPaid").toString();
                        balanceDue = ((MappableMap)response.getMappable()).getMap().get("balanceDue").toString();
                        orderCacheDirty = false;
                    }
                } catch(Exception e) {
                    Log.e(e);
                } 
            } else {
                orderCacheDirty = true;
            }
        }
    }
    
    public static ArrayList<Message> getMessages() {
        synchronized(messages) {
            return new ArrayList<Message>(messages);
        }
    }

    public static Availability getAvailability() {
        synchronized(availability) {
            Availability copy = new Availability();
            copy.availability.addAll(availability.availability);
            copy.notAvailable.addAll(availability.notAvailable);
            return copy;
        }
    }

    /**
     * Each getter fetches lazily when the cache is dirty and returns a copy; a failed fetch leaves
     * the old data, and the cache stays dirty so the next call retries.
     */
    public static ArrayList<OrderInfo> getOrders() {
        synchronized(orders) {
            if(orderCacheDirty) {
                refreshOrders(true);
            }
            return new ArrayList(orders);
        }
    }

    public static LinkedHashMap<String, String> getAreas() {
        synchronized(orders) {
            if(orderCacheDirty) {
                refreshOrders(true);
            }
            return new LinkedHashMap(areas);
        }
    }

    public static LinkedHashMap<String, String> getOrderTypes() {
        synchronized(orders) {
            if(orderCacheDirty) {
                refreshOrders(true);
            }
            return new LinkedHashMap(orderTypes);
        }
    }

    public static String getAmountPaid() {
        synchronized(orders) {
            if(orderCacheDirty) {
                refreshOrders(true);
            }
            return amountPaid;
        }
    }
    public static String getBalanceDue() {
        synchronized(orders) {
            if(orderCacheDirty) {
                refreshOrders(true);
            }
            return balanceDue;
        }
    }

    /**
     * Returns the shared map itself, not a copy.
     */
    public static Map<String, String> getIconMapping() {
        return selnotoIconMapping;
    }
    
    public static void back() {
    }

    public static boolean isDemoMode() {
        return false;
    }
    
    /**
     * On the EDT, the print error is offered with OK and RETRY, and the choice is read right after
     * the modal's `show` returns. Retry runs the printer manager through `invokeAndBlock` behind a
     * processing modal, then releases the order and backup manager; OK does nothing further.
     */
    public static void handleRunPrinterManagerError(final CustomerOrder order, final OrderBackupManager backupManager, final Vector<Announcer> announcers, String error) {
        Display.getInstance().callSerially(() -> {
            SelnotoButton ok = SelnotoButton.Builder.ok().setText(Selnoto.getResourceBundle().getString("OK").toUpperCase()).build();    
            SelnotoButton refresh = new SelnotoButton.Builder().setBgColor(0x890C7).setIcon("refresh").setText(Selnoto.getResourceBundle().getString("RETRY").toUpperCase()).build();
            Options options = new Options(error, false, ok, refresh);
            new Modal(Selnoto.getResourceBundle().getString("PRINT"), options).show();
            if(options.getSelected()!= null && options.getSelected() == refresh) {
                AsyncModal.showProcessing();
                try {
                    Display.getInstance().invokeAndBlock(() -> {
                        Manager.runPrinterManager(order, backupManager, announcers, false);
                        order.release();
                        backupManager.release();
                    });
                } finally {
                    AsyncModal.disposeProcessing();
                }                              
            }            
        });
    }

    public static interface GetNumberListener {
        public void getNumber(int number);
    }

    /**
     * Sends the button's configured request; success comes from a Status or a MappableBoolean, and
     * any other payload or exception gives false.
     */
    public static boolean processButton(com.selnoto.touchscreen.ui.Button btn) {
        boolean result = false;
        try {
            EventMessage response = WSSERVICE.getRequest(btn.getRequestEventMessage().getUrl());
            if(response.getMappable() instanceof Status) {
                result = ((Status)response.getMappable()).isSuccess();
            } else if(response.getMappable() instanceof MappableBoolean) {
                result = ((MappableBoolean)response.getMappable()).getValue();
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        
        return result;
    }
}
