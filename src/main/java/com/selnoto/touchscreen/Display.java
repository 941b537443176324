/*
 * Sends what the point-of-sale order shows to up to four places: a serial or network pole display,
 * the line-item screen of a payment terminal, and two WebSocket peers (an order-detail display and
 * a Nosher display). All state is static. The pole display is opened on its own display thread.
 * Socket messages go through a single-thread executor, so they never block the caller and are sent
 * in the order they were queued. The Lock variants hold the order lock while they read the current
 * order. The Nosher socket also receives payment messages and raises them as UI events.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.io.websocket.WebSocket;
import com.codename1.io.websocket.WebSocketState;
import com.codename1.util.EasyThread;
import com.codename1.util.StringUtil;
import com.selnoto.device.EscPos;
import com.selnoto.device.PTC;
import com.selnoto.event.EventClientEndPoint;
import com.selnoto.event.EventMessage;
import com.selnoto.event.UIEventMessage;
import com.selnoto.one.ui.FormManager;
import com.selnoto.ordyximpl.ExecutorService;
import com.selnoto.ordyximpl.Executors;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.ui.DisplayInfo;
import com.selnoto.touchscreen.ui.NosherOrder;
import com.selnoto.touchscreen.ui.NosherPayment;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Drives the customer-facing pole display, the payment terminal line items and
 * the secondary order detail and Nosher display sockets.
 */
public class Display {
    /**
     * Has one worker, so queued socket sends run one at a time in submission order and never on
     * the caller's thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The only thread that runs openDisplay. initDisplay waits on it, so open and re-open steps
     * never overlap.
     */
    private static final EasyThread displayThread = EasyThread.start("display");
    /**
     * Guards eventSocket and nosherEventSocket. The get and reset methods hold it while they test
     * and replace either field.
     */
    private static final Object lock = new Object();
    private static DisplayConnection displayConn = null;
    /**
     * Null when no pole display is configured or it failed to open. Every pole-display method
     * checks it first and does nothing when it is null.
     */
    private static com.selnoto.device.Display display = null;
    private static EventSocket eventSocket = null;
    private static NosherEventSocket nosherEventSocket = null;
    /**
     * Set only after a bitmap upload succeeds. A failed upload leaves it false, so the next
     * openDisplay tries again.
     */
    private static boolean q20LBitmapUploaded = false;

    /**
     * Returns the order-detail socket, kept in line with configuration on each call. When the
     * feature is off, any existing socket is closed and null is returned. When it is on, a socket
     * is created only if a URL is configured. An existing socket that is not OPEN is discarded,
     * and the recursive call builds a new one; Java monitors are reentrant, so that call can take
     * the lock again.
     */
    public static EventSocket getEventSocket() {
        synchronized (lock) {
            if (!Configuration.getBooleanParam("TS_SECONDARY_ORDER_DETAIL_ENABLED")) {
                if (eventSocket != null) {
                    resetEventSocket();
                }
            } else {
                if (eventSocket == null) {
                    String url = Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_URL");
                    if (url != null && !url.isEmpty()) {
                        eventSocket = new EventSocket();
                        // Asks the WebSocket to reconnect on its own after 10000 ms if the link
                        // drops.
                        eventSocket.autoReconnect(10000);
                        eventSocket.connect(Configuration.getSocketConnectTimeout());
                    }
                }  else if(!eventSocket.isOpen()) {
                    resetEventSocket();
                    getEventSocket();
                }
            }
        }
        // Read after the lock is released, so another thread may already have reset the field by
        // the time the caller uses the value.
        return eventSocket;
    }


    /**
     * Closes the current order-detail socket, if there is one, under the shared lock.
     */
    public static void resetEventSocket() {
        synchronized (lock) {
            if (eventSocket != null) {
                try {
                    eventSocket.close();
                } catch (Exception e) {
                    Log.e(e);
                } finally {
                    // Runs in finally so the field is cleared even when close throws, and the next
                    // getEventSocket starts from scratch.
                    eventSocket = null;
                }
            }
        }
    }



    /**
     * Same life cycle as getEventSocket, driven by the TS_NOSHER_DISPLAY_ENABLED and
     * TS_NOSHER_DISPLAY_URL settings.
     */
    public static NosherEventSocket getNosherEventSocket() {
        synchronized (lock) {
            if (!Configuration.getBooleanParam("TS_NOSHER_DISPLAY_ENABLED")) {
                if (nosherEventSocket != null) {
                    resetNosherEventSocket();
                }
            } else {
                if (nosherEventSocket == null) {
                    String url = Configuration.getParam("TS_NOSHER_DISPLAY_URL");
                    if (url != null && !url.isEmpty()) {
                        nosherEventSocket = new NosherEventSocket();
                        nosherEventSocket.autoReconnect(10000);
                        nosherEventSocket.connect(Configuration.getSocketConnectTimeout());
                    }
                }
                else if(!nosherEventSocket.isOpen()) {
                    resetNosherEventSocket();
                    getNosherEventSocket();
                }
            }
        }
        return nosherEventSocket;
    }

    /**
     * Closes and clears the Nosher socket. The field is cleared even when close fails.
     */
    public static void resetNosherEventSocket() {
        synchronized (lock) {
            if (nosherEventSocket != null) {
                try {
                    nosherEventSocket.close();
                } catch (Exception e) {
                    Log.e(e);
                } finally {
                    nosherEventSocket = null;
                }
            }
        }
    }

    private static void sendMessage(CustomerOrder customerOrder) {
        sendMessage(customerOrder, false);
    }

    /**
     * Builds a DisplayInfo on the calling thread and queues its send to the order-detail socket.
     * Nothing is built or queued while the feature is off.
     */
    private static void sendMessage(CustomerOrder customerOrder, boolean showTotal) {
        boolean DisplayEnabled = Configuration.getBooleanParam("TS_SECONDARY_ORDER_DETAIL_ENABLED");
        // The pay URL is read only when showTotal is true. A null order passed with showTotal
        // false therefore never has getNosherPayUrl called on it.
        String nosherPayUrl = DisplayEnabled && showTotal ? customerOrder.getNosherPayUrl() : null;
        final DisplayInfo displayInfo = DisplayEnabled ? new DisplayInfo(customerOrder, nosherPayUrl) : null;
        if (displayInfo != null) {
            // The socket is fetched inside the task, so a socket that was closed or turned off
            // since queuing is rebuilt or skipped at send time.
            executor.execute(() -> {
                if (getEventSocket() != null) {
                    UIEventMessage message = new UIEventMessage();
                    message.setSourceId(Manager.getStore().getId());
                    message.setHostAddress(Manager.getTerminal().getNetworkName());
                    message.setDate(new Date());
                    message.setMappable(displayInfo);
                    try {
                        getEventSocket().sendMessage(message);
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            });
        }
    }

    private static void sendNosherMessage(CustomerOrder customerOrder) {
        sendNosherMessage(customerOrder, false);
    }

    /**
     * Builds a NosherOrder from the order when the Nosher display is enabled and queues it for the
     * Nosher socket.
     */
    private static void sendNosherMessage(CustomerOrder customerOrder, boolean showTotal) {
        NosherOrder nosherOrder = Configuration.getBooleanParam("TS_NOSHER_DISPLAY_ENABLED") ? new NosherOrder(customerOrder) : null;
        if (nosherOrder != null) {
            // Unless the caller asks for the total, it is sent as 0. For example, a line-item
            // update carries 0, while displayLineItems passes showTotal true and carries the real
            // total.
            if (!showTotal) {
                nosherOrder.setTotal(0);
            }
            executor.execute(() -> {
                if (getNosherEventSocket() != null) {
                    try {
                        getNosherEventSocket().sendMessage(nosherOrder);
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            });
        }
    }

    /**
     * Copied from configuration each time openDisplay runs, so they reflect the most recent open
     * attempt.
     */
    public static String displayClassName = null;
    public static String displayConnectionType = null;
    public static String displayUrl = null;

    /**
     * The display is opened and re-opened on one thread, so a re-open releases only the
     * connection lock that thread took; the caller waits for it.
     */
    public static void initDisplay() {
        displayThread.runAndWait(Display::openDisplay);
    }

    /**
     * Runs only on displayThread. It closes any earlier connection, then, when a protocol class
     * name is configured, connects and wraps the output stream in an EscPos or PTC driver. Both
     * package prefixes are accepted for each. Any other name leaves display null while the
     * connection stays open.
     */
    private static void openDisplay() {
        displayClassName = Configuration.getDisplayProtocolType();
        displayUrl = Configuration.getDisplayUrl();
        displayConnectionType = Configuration.getDisplayConnectionType();
        // The old connection is closed before a new one is made, so a re-open never holds two
        // connections at once. A close failure is only logged.
        if (displayConn != null) {
            try {
                displayConn.close();
            } catch (Exception e) {
                Log.e(e);
            }
            displayConn = null;
        }
        // Cleared before the reconnect, so the pole-display methods do nothing until a new driver
        // is assigned.
        display = null;
        if (displayClassName != null && displayClassName.length() > 0) {
            displayConn = new DisplayConnection();
            try {
                Log.p("************ DISPLAY ************");
                Log.p("Initializing...");
                Log.p("Classname: " + displayClassName);
                Log.p("ConnectionType: " + displayConnectionType);
                Log.p("DisplayURL: " + displayUrl);
                displayConn.connect(displayConnectionType, displayUrl);
                Log.p("Connected");
                OutputStream outputStream = displayConn.getOutputStream();
                if (displayClassName.equals("com.selnoto.device.EscPos") || displayClassName.equals("com.torberix.device.EscPos")) {
                    display = new EscPos(outputStream);
                } else if (displayClassName.equals("com.selnoto.device.PTC") || displayClassName.equals("com.torberix.device.PTC")) {
                    display = new PTC(outputStream);
                }
                // The driver is reset and cleared first, and then the greeting is shown.
                // displayGreeting also sends an empty order to both sockets.
                if (display != null) {
                    Log.p("Initialized");
                    displayInit();
                    displayGreeting();
                    Log.p("Displayed Greeting");
                }
            } catch (Exception e) {
                // A failed connect or write releases the connection and leaves display null. The
                // methods that follow then quietly skip the pole display.
                Log.e(e);
                try {
                    displayConn.close();
                } catch (Exception e1) {
                    Log.e(e1);
                }
                displayConn = null;
                display = null;
            }
        }

        // Independent of the pole display: on a Q20L terminal, the bitmap upload runs once per
        // process on a short-lived thread, so openDisplay does not wait for the payment terminal.
        if (Configuration.hasQ20L() && !q20LBitmapUploaded) {
            final EasyThread bitmapThread = EasyThread.start("displayBitmap");
            bitmapThread.run(() -> {
                try {
                    if (Manager.getTerminalClient().displayBitmap(Manager.getStore(), Manager.getTerminal(), "", null)) {
                        // Only a true result marks the upload as done. A false result or an
                        // exception leaves the flag clear for the next attempt.
                        q20LBitmapUploaded = true;
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
                // The thread ends itself after its single task, whether the upload worked or not.
                bitmapThread.kill();
            });
        }

    }

    /**
     * Sends the driver's init sequence and clears the screen. Errors are only logged.
     */
    public static void displayInit() {
        if (display != null) {
            try {
                display.init();
                display.clearDisplay();
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Shows the configured greeting lines when the terminal has a cash drawer and the store
     * reports it as cashed in. Otherwise it shows the localized register-closed text on line one
     * only.
     */
    private static void displayGreeting(Store store, int displayNumColumns) {
        if (display != null) {
            String line1 = "";
            String line2 = "";
            // A terminal with no cash drawers always shows the register-closed text, whatever the
            // cash-in state.
            if (Manager.getTerminal().getCashDrawerCount() > 0 && store.isCashedInNoLock(Manager.getTerminal())) {
                line1 = Configuration.getDisplayGreetingLine1();
                line2 = Configuration.getDisplayGreetingLine2();
            } else {
                ResourceBundle bundle = ResourceBundle.getInstance(store.getDisplayLocale());
                line1 = bundle.getString("DISPLAY_REGISTER_CLOSED");
                line2 = "";
            }
            try {
                display.clearDisplay();
                if (line1.length() <= 0 && line2.length() <= 0) {
                    // No greeting configured: show the store name, wrapping words onto the second line
                    String name = store.getName();
                    String line = line2;
                    // Moves whole words from the end of the name to the start of the second line
                    // until the rest fits. For example, with 20 columns, "Grand Central Coffee
                    // Roasters" (29 chars) moves "Roasters", leaving "Grand Central Coffee" (20)
                    // on the top line. Because line starts as the empty line2, the second line
                    // becomes "Roasters " before it is truncated and centered.
                    while (name.length() > displayNumColumns) {
                        int i = name.lastIndexOf(' ');
                        if (i != -1) {
                            line = name.substring(i + 1) + (line == null ? "" : " " + line);
                            name = name.substring(0, i);
                        } else {
                            break;
                        }
                    }
                    // Reached only when no space is left and one word is still wider than the
                    // screen. It is cut at the column count, and the remainder goes to the second
                    // line.
                    if (name.length() > displayNumColumns) {
                        line = name.substring(displayNumColumns);
                        name = name.substring(0, displayNumColumns);
                    }
                    display.writeUp(Formatter.center(name, ' ', displayNumColumns));
                    if (line != null) {
                        line = Formatter.trunc(line, "", displayNumColumns);
                        display.writeDown(Formatter.center(line, ' ', displayNumColumns));
                    }
                } else {
                    if (line1.length() > 0) {
                        display.writeUp(Formatter.center(line1, ' ', displayNumColumns));
                    }
                    if (line2.length() > 0) {
                        display.writeDown(Formatter.center(line2, ' ', displayNumColumns));
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Shows one selection. In total mode, the top line is the name with the amount right-aligned,
     * and the bottom line is the running balance. Otherwise the top line is the name and the
     * bottom line is the right-aligned amount. The amount is charge minus complimentary amount. A
     * void is shown with a leading minus.
     */
    private static void display(Store store, CustomerOrder customerOrder, com.selnoto.MainSelection selection, boolean voided, boolean updateTotal, int displayNumColumns) {
        if (display != null) {
            ResourceBundle bundle = ResourceBundle.getInstance(store.getDisplayLocale());
            try {
                int count = selection.getQuantity();
                display.clearDisplay();
                String text = "-";
                if (updateTotal) {
                    // The leading space keeps the amount apart from the name. For example, if
                    // formatAmount gives "3.50", a void makes " -3.50" (6 chars), leaving 14 of 20
                    // columns for the name.
                    String total = " " + (voided ? "-" : "") + Formatter.formatAmount(selection.getCharge() - selection.getComplimentaryAmount());
                    // A quantity above one is shown as a prefix. For example, quantity 2 of
                    // "Latte" becomes "2-Latte".
                    String bottomTotal = (count > 1 ? count + "-" : "") + selection.getName();
                    bottomTotal = Formatter.trunc(bottomTotal, "", displayNumColumns - total.length());
                    String line = Formatter.rpad(bottomTotal, ' ', displayNumColumns - total.length()) + total;
                    display.writeUp(line);
                    String balanceDue = bundle.getString("DISPLAY_TOTAL") + ":";
                    // The label is followed by the balance from getBalanceDue, padded to fill the
                    // width. The whole line is then truncated so a long label or amount cannot
                    // spill past the screen.
                    balanceDue += Formatter.lpad(Formatter.formatAmount(getBalanceDue(customerOrder)), ' ', displayNumColumns - balanceDue.length());
                    balanceDue = Formatter.trunc(balanceDue, "", displayNumColumns);
                    display.writeDown(balanceDue);
                } else {
                    String upperLine = (count > 1 ? count + "-" : "") + selection.getName();
                    display.writeUp(Formatter.rpad(upperLine, ' ', displayNumColumns));
                    String lowerLine = (voided ? text : "") + Formatter.formatAmount(selection.getCharge() - selection.getComplimentaryAmount());
                    display.writeDown(Formatter.lpad(lowerLine, ' ', displayNumColumns));
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Top line: the amount labelled as tendered, refunded or voided. Void takes priority over
     * refund. Bottom line: change due, but only for a normal tender.
     */
    public static void displayCashPayment(Store store, long total, long change, boolean refund, boolean voided, int displayNumColumns) {
        if (display != null) {
            ResourceBundle bundle = ResourceBundle.getInstance(store.getDisplayLocale());
            try {
                display.clearDisplay();
                String line = bundle.getString(voided ? "DISPLAY_CASH_VOIDED" : refund ? "DISPLAY_CASH_REFUNDED" : "DISPLAY_CASH_TENDERED") + ":";
                // Pads the amount on the left so it ends at the last column after the label.
                line += Formatter.lpad(Formatter.formatAmount(total), ' ', displayNumColumns - line.length());
                display.writeUp(line);
                if (!(refund || voided)) {
                    line = bundle.getString("DISPLAY_CHANGE_DUE") + ":";
                    line += Formatter.lpad(Formatter.formatAmount(change), ' ', displayNumColumns - line.length());
                    display.writeDown(line);
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Top line: the amount paid, refunded or voided. Bottom line: the tender label, right-aligned.
     */
    public static void displayNonCashPayment(Store store, long total, String tenderType, boolean refund, boolean voided, int displayNumColumns) {
        if (display != null) {
            ResourceBundle bundle = ResourceBundle.getInstance(store.getDisplayLocale());
            try {
                display.clearDisplay();
                String line = bundle.getString(voided ? "DISPLAY_AMOUNT_VOIDED" : refund ? "DISPLAY_AMOUNT_REFUNDED" : "DISPLAY_AMOUNT_PAID") + ":";
                line += Formatter.lpad(Formatter.formatAmount(total), ' ', displayNumColumns - line.length());
                display.writeUp(line);
                line = bundle.getString("DISPLAY_PAYMENT_TYPE") + ":";
                line += Formatter.lpad(tenderType, ' ', displayNumColumns - line.length());
                display.writeDown(line);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Writes only the top line, so the lower line stays blank after the clear.
     */
    public static void displayTotalDue(Store store, long total, int displayNumColumns) {
        if (display != null) {
            ResourceBundle bundle = ResourceBundle.getInstance(store.getDisplayLocale());
            try {
                display.clearDisplay();
                String line = bundle.getString("DISPLAY_TOTAL") + ":";
                line += Formatter.lpad(Formatter.formatAmount(total), ' ', displayNumColumns - line.length());
                display.writeUp(line);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Adds any suggested gratuity not yet added to the order balance. For example, suggested 500
     * with 200 already added, on a 1000 balance, gives 1300. If 600 were already added, the extra
     * would be -100 and would be clamped to 0.
     */
    public static long getBalanceDue(CustomerOrder customerOrder) {
        long gratuitySuggestedExtra = customerOrder.getGratuitySuggested() - customerOrder.getGratuity();
        int orderType = customerOrder.getType();
        boolean isRefundOrder = orderType == CustomerOrder.TYPE_REFUND;
        // For refund orders the difference is negated, so the same 500/200 case gives -300, which
        // is clamped to 0, and the balance stays 1000.
        gratuitySuggestedExtra = isRefundOrder ? -gratuitySuggestedExtra : gratuitySuggestedExtra;
        long gratuitySuggestedDue = gratuitySuggestedExtra <= 0 ? 0 : gratuitySuggestedExtra;
        long balanceDue = customerOrder.getBalanceDue() + gratuitySuggestedDue;
        return balanceDue;
    }

    /**
     * Shows the idle greeting on the pole display and sends a null order to both sockets, which
     * tells them there is no active order.
     */
    public static void displayGreeting() {
        if (display != null) {
            try {
                Store store = Manager.getStore();
                displayGreeting(store, Configuration.getDisplayNumColumns());
            } catch (Exception e) {
                Log.e(e);
            }
        }
        sendMessage(null);
        sendNosherMessage(null);
    }

    /**
     * Does nothing unless one of three outputs exists: a pole display, a payment terminal that
     * accepts line items, or an open-or-opening order-detail socket. When one does, it reads the
     * current order under the order lock and updates every output.
     */
    public static void displaySelectionLock(final com.selnoto.MainSelection selection, final boolean voided) {
        boolean displayEnabled = display != null;
        if (!displayEnabled) {
            if (Manager.getTerminal().getPaymentTerminal() != null) {
                TerminalClient terminalClient = Manager.getTerminalClient();
                displayEnabled = terminalClient != null && terminalClient.supportsDisplayLineItem(Manager.getStore(), Manager.getTerminal());
            }
        }
        // Reads the field without the shared lock and does not call getEventSocket, so a socket
        // that has not yet been created does not count.
        if (eventSocket != null) {
            displayEnabled = true;
        }
        if (displayEnabled) {
            // Held across the reads and sends so the order cannot change while DisplayInfo,
            // NosherOrder and the terminal clone are built from it.
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
                sendMessage(customerOrder);
                sendNosherMessage(customerOrder);
                displaySelection(customerOrder, selection, voided);
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
    }

    public static void displaySelection(CustomerOrder customerOrder, final com.selnoto.MainSelection selection, final boolean voided) {
        if (display != null) {
            // Only child selections reach the pole display. Top-level selections (no parent) and
            // the parts of a combo are skipped.
            if (selection != null && selection.getParent() != null && !(selection.getParent() instanceof ComboSelection)) {
                try {
                    Store store = Manager.getStore();
                    // In a quick sale with the total button enabled, the running total is hidden
                    // and the simple name/amount layout is used.
                    boolean updateTotal = !customerOrder.isQuickSale() || !Configuration.getBooleanParam("QS_SHOW_TOTAL_BUTTON");
                    display(store, customerOrder, selection, voided, updateTotal, Configuration.getDisplayNumColumns());
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        // The terminal gets the result of cloneOrder rather than the live order, because the
        // adapter acts later while the live order may keep changing.
        if (Manager.getTerminal().getPaymentTerminal() != null) {
            TerminalClient terminalClient = Manager.getTerminalClient();
            if (terminalClient != null && terminalClient.supportsDisplayLineItem(Manager.getStore(), Manager.getTerminal())) {
                try {
                    CustomerOrder clonedCustomerOrder = Manager.getOrderManager().cloneOrder(customerOrder);
                    // A void is removed from the terminal using the original selection. An added
                    // item is looked up again in the cloned order by its remote id, so the adapter
                    // gets that order's own selection.
                    if (voided) {
                        TerminalClientAdapter.removeLineItemLater(Manager.getStore(), Manager.getTerminal(), terminalClient, clonedCustomerOrder, selection, true);
                    } else {
                        final com.selnoto.MainSelection clonedSelection = (com.selnoto.MainSelection) clonedCustomerOrder.getSelection(selection.getRemoteId(), true);
                        TerminalClientAdapter.displayLineItemLater(Manager.getStore(), Manager.getTerminal(), terminalClient, clonedCustomerOrder, clonedSelection, true);
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        sendMessage(customerOrder);
        sendNosherMessage(customerOrder);
    }

    /**
     * Same gate and locking as displaySelectionLock, but for the order total instead of a single
     * selection.
     */
    public static void displayTotalDueLock(OrderBackupManager orderBackupManager) {
        boolean displayEnabled = display != null;
        if (!displayEnabled) {
            if (Manager.getTerminal().getPaymentTerminal() != null) {
                TerminalClient terminalClient = Manager.getTerminalClient();
                displayEnabled = terminalClient != null && terminalClient.supportsDisplayLineItem(Manager.getStore(), Manager.getTerminal());
            }
        }
        if (eventSocket != null) {
            displayEnabled = true;
        }
        if (displayEnabled) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                sendMessage(Manager.getOrderManager().getOrder());
                sendNosherMessage(Manager.getOrderManager().getOrder());
                displayTotalDue(Manager.getStore(), Manager.getOrderManager().getOrder(), orderBackupManager);
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        }
    }

    public static void displayTotalDue(Store store, CustomerOrder customerOrder, OrderBackupManager orderBackupManager) {
        if (display != null) {
            // The pole display shows the balance only when the total button is not offered for
            // this order.
            if (!Selnoto.showTotalButton(customerOrder, orderBackupManager)) {
                displayTotalDue(getBalanceDue(customerOrder));
            }
        }
        if (Manager.getTerminal().getPaymentTerminal() != null) {
            TerminalClient terminalClient = Manager.getTerminalClient();
            if (terminalClient != null && terminalClient.supportsDisplayLineItem(Manager.getStore(), Manager.getTerminal())) {
                try {
                    CustomerOrder clonedCustomerOrder = Manager.getOrderManager().cloneOrder(customerOrder);
                    TerminalClientAdapter.displayLineItemLater(Manager.getStore(), Manager.getTerminal(), terminalClient, clonedCustomerOrder, true);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        // The total goes to the sockets only when a backup manager is given and reports no changes
        // to the order. In every other case the sockets get the order with the total withheld.
        sendMessage(customerOrder, orderBackupManager != null && !orderBackupManager.isUpdated(customerOrder, true, true, true, true, true));
        sendNosherMessage(customerOrder, orderBackupManager != null && !orderBackupManager.isUpdated(customerOrder, true, true, true, true, true));
    }

    /**
     * Fetches the store and column count, then delegates. Errors are logged.
     */
    public static void displayTotalDue(long total) {
        if (display != null) {
            try {
                Store store = Manager.getStore();
                displayTotalDue(store, total, Configuration.getDisplayNumColumns());
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Picks the cash or non-cash layout for the pole display. Refund comes from the order type and
     * void from the payment.
     */
    public static void displayPayment(Store store, Payment payment) {
        if (display != null) {
            boolean refund = payment.getOrder().getType() == CustomerOrder.TYPE_REFUND;
            boolean voided = payment.isVoid();
            if (payment.getType() == Payment.PAYMENT_CASH) {
                // The cash screen shows the amount handed over, which is total plus change. For
                // example, total 1500 with change 500 shows 2000 tendered and 500 change due.
                displayCashPayment(payment.getTotal() + payment.getChange(), payment.getChange(), refund, voided);
            } else {
                String locale = store.getDisplayLocale();
                displayNonCashPayment(payment.getTotal(), Payment.getLabel(store, payment.getType(), locale), refund, voided);
            }
        }
    }

    public static void displayNonCashPayment(long total, String tenderType, boolean refund, boolean voided) {
        if (display != null) {
            try {
                Store store = Manager.getStore();
                displayNonCashPayment(store, total, tenderType, refund, voided, Configuration.getDisplayNumColumns());
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    public static void displayCashPayment(long total, long change, boolean refund, boolean voided) {
        if (display != null) {
            try {
                Store store = Manager.getStore();
                displayCashPayment(store, total, change, refund, voided, Configuration.getDisplayNumColumns());
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Clears all line items on the payment terminal, then sends the given order to both sockets
     * with the total withheld.
     */
    public static void removeItems(final Store store, final CustomerOrder customerOrder, final OrderBackupManager orderBackupManager) {
        if (Manager.getTerminal().getPaymentTerminal() != null) {
            TerminalClient terminalClient = Manager.getTerminalClient();
            if (terminalClient != null && terminalClient.supportsDisplayLineItem(Manager.getStore(), Manager.getTerminal())) {
                try {
                    TerminalClientAdapter.removeLineItemsLater(Manager.getStore(), Manager.getTerminal(), terminalClient);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        sendMessage(customerOrder);
        sendNosherMessage(customerOrder);
    }

    /**
     * Works on the given terminal instead of the current one. After clearing it, sends a null
     * order so the sockets show no order.
     */
    public static void removeLineItems(final Store store, final Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient terminalClient = Manager.getTerminalClient();
            if (terminalClient != null && terminalClient.supportsDisplayLineItem(store, terminal)) {
                try {
                    TerminalClientAdapter.removeLineItemsLater(store, terminal, terminalClient);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        sendMessage(null);
        sendNosherMessage(null);
    }

    /**
     * Sends the whole order to the terminal as a clone and to both sockets with showTotal true, so
     * the Nosher total and the pay URL are included.
     */
    public static void displayLineItems(final Store store, final Terminal terminal, final CustomerOrder customerOrder) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient terminalClient = Manager.getTerminalClient();
            if (terminalClient != null && terminalClient.supportsDisplayLineItem(store, terminal)) {
                try {
                    CustomerOrder clonedCustomerOrder = Manager.getOrderManager().cloneOrder(customerOrder);
                    TerminalClientAdapter.displayLineItemLater(store, terminal, terminalClient, clonedCustomerOrder, true);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        sendMessage(customerOrder, true);
        sendNosherMessage(customerOrder, true);
    }

    /**
     * Like the overload above but for the current order. The current order is read without taking
     * the order lock.
     */
    public static void displayLineItems(final Store store, final Terminal terminal) {
        if (terminal.getPaymentTerminal() != null) {
            TerminalClient terminalClient = Manager.getTerminalClient();
            if (terminalClient != null && terminalClient.supportsDisplayLineItem(store, terminal)) {
                try {
                    CustomerOrder customerOrder = Manager.getOrderManager().cloneOrder(Manager.getOrderManager().getOrder());
                    TerminalClientAdapter.displayLineItemLater(store, terminal, terminalClient, customerOrder, true);
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
        sendMessage(Manager.getOrderManager().getOrder(), true);
        sendNosherMessage(Manager.getOrderManager().getOrder(), true);
    }

    /**
     * WebSocket client for the order-detail display. It only sends, and every incoming message is
     * ignored. Its URL is fixed at construction from TS_SECONDARY_ORDER_DETAIL_URL, so a changed
     * setting needs a new socket, which getEventSocket builds on reset.
     */
    public static class EventSocket extends WebSocket implements EventClientEndPoint {
        protected boolean debug;

        public EventSocket() {
            super("ws://" + Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_URL"));
        }

        @Override
        public void onMessage(EventMessage message) throws Exception {// Ignore
        }

        @Override
        public void onMessage(byte[] message) {// Ignore
        }

        @Override
        public void onMessage(String message) {// Ignore
        }

        @Override
        public void close() {
            // Turns off auto-reconnect before closing, so a deliberate close is not followed by
            // the reconnect set up in getEventSocket.
            autoReconnect(0);
            super.close();
        }

        @Override
        public void onOpen() {
            if (debug) {
                Log.p("onOpenDisplay");
            }
        }

        @Override
        public void onClose(int status, String message) {
            onClose();
        }

        public void onClose() {
            if (debug) {
                Log.p("onCloseDisplay");
            }
        }

        @Override
        public void onError(Exception ex) {
            // Wraps the exception so both error callbacks share one handler.
            onError(new Throwable(ex));
        }

        public void onError(Throwable ex) {
            if (debug) {
                Log.p("onErrorDisplay");
            }
        }

        @Override
        public void sendMessage(EventMessage message) throws Exception {
            // A null message is sent as the literal text "ping". Anything else is serialized to
            // JSON with the shared mapper.
            if (message == null) {
                send("ping");
            } else {
                send(ObjectMapperProvider.getDefaultMapper().writeValueAsString(message));
            }
        }

        @Override
        public boolean isOpen() {
            // True only in the OPEN state, so a socket still connecting counts as not open.
            return getReadyState() == WebSocketState.OPEN;
        }

        public boolean isDebug() {
            return debug;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }
    }

    /**
     * WebSocket client for the Nosher display. It sends NosherOrder JSON and turns incoming text
     * or binary frames into NosherPayment UI events.
     */
    public static class NosherEventSocket extends WebSocket {

        protected boolean debug;

        public NosherEventSocket() {
            super("ws://" + Configuration.getParam("TS_NOSHER_DISPLAY_URL"));
        }

        public void close() {
            // Turns off auto-reconnect first, as EventSocket does, so an explicit close stays
            // closed.
            autoReconnect(0);
            super.close();
        }

        public void onOpen() {
            if (debug) {
                Log.p("onOpenNosherDisplay");
            }
        }

        public void onClose(int status, String message) {
            if (debug) {
                Log.p("onCloseNosherDisplay");
            }
        }

        public void onError(Exception ex) {
            if (debug) {
                Log.p("onErrorNosherDisplay");
            }
        }

        @Override
        public void onMessage(String message) {
            fireMessage(message);
        }

        @Override
        public void onMessage(byte[] message) {
            fireMessage(new String(message, StandardCharsets.UTF_8));
        }

        private void fireMessage(String message) {
            // Parsing and event dispatch run on UIManager's change thread rather than the socket's
            // callback thread.
            UIManager.fireChangeThread.run(() -> {
                String clean = message;
                try {
                    // Removes any quotes wrapped around the payload and then every backslash. For
                    // example, a JSON object that arrives as a quoted, escaped string, such as
                    // "{\"id\":\"a1\"}", becomes {"id":"a1"}.
                    while (clean.startsWith("\"")) {
                        clean = clean.substring(1);
                    }
                    while (clean.endsWith("\"")) {
                        clean = clean.substring(0, clean.length() - 1);
                    }
                    clean = StringUtil.replaceAll(clean, "\\", "");
                    Log.p("NosherPayment: " + clean);
                    // Parsed first as a plain map so each value can be rewritten before
                    // NosherPayment is bound.
                    Map map = ObjectMapperProvider.getDefaultMapper().readValue(clean, Map.class);
                    Map nm = new HashMap();
                    // The @class entry names NosherPayment for the shared mapper when the map is
                    // bound again below.
                    nm.put("@class", NosherPayment.class.getName());
                    Iterator it = map.keySet().iterator();
                    String id = null;
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        Object value = map.get(key);
                        // The id is kept apart and set after binding, not copied into the map.
                        if (key.equals("id")) {
                            id = (String) value;
                        } else if (value instanceof Number) {
                            // Numbers become whole-number strings. For example, 1250 becomes
                            // "1250", and 12.7 becomes "12", because longValue drops the fraction.
                            nm.put(key, Long.toString(((Number) value).longValue()));
                        } else {
                            nm.put(key, value.toString());
                        }
                    }
                    // The map is written back to JSON and read as a NosherPayment, so every field
                    // is bound from the string form built above.
                    NosherPayment nosherPayment = ObjectMapperProvider.getDefaultMapper().readValue(ObjectMapperProvider.getDefaultMapper().writeValueAsString(nm), NosherPayment.class);
                    nosherPayment.setId(id);
                    FormManager.WSSERVICE.fireEvent(UIManager.generateUIEventMessage(nosherPayment));
                } catch (Exception e) {
                    Log.e(e);
                }
            });
        }

        /**
         * Serializes the NosherOrder with the shared mapper and sends it as one text message.
         */
        public void sendMessage(NosherOrder event) throws Exception {
            send(ObjectMapperProvider.getDefaultMapper().writeValueAsString(event));
        }


        public boolean isOpen() {
            return getReadyState() == WebSocketState.OPEN;
        }


        public boolean isDebug() {
            return debug;
        }


        public void setDebug(boolean debug) {
            this.debug = debug;
        }


    }
}
