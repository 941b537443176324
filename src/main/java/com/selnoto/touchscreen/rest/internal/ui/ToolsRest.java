/*
 * Answers the touchscreen app's internal UI "tools" REST calls. handleRequest reads the next path
 * token and passes the request to one handler, which builds a UIResponseEventMessage through
 * Application.generateResponseMessage. Two handlers work on the shared order list under the order
 * manager's lock: one clones an existing order into numbered test orders, the other pays and
 * closes every open order. Others report authorization requests, recently ordered items and
 * per-server queue totals, or print lines on the configured receipt printer. getHealth lists
 * status buttons with local status URLs, which the status handlers answer by pinging the store
 * server, terminals, display sockets, printers or payment terminals; a reply without a Status
 * means success.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.URL;
import com.codename1.io.rest.Rest;
import com.selnoto.AuthRequest;
import com.selnoto.MainSelection;
import com.selnoto.PaymentTerminal;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.device.EpsonT88;
import com.selnoto.device.Printer;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.Log;
import com.selnoto.one.SelnotoOne;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.touchscreen.Attendance;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.OrderClient;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.PrinterConnection;
import com.selnoto.touchscreen.Receipt;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.QueueInfo;
import com.selnoto.touchscreen.ui.SelectionInfo;
import com.selnoto.util.ColorUtils;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds only static members, reached through handleRequest and the public print and getConnType
 * helpers.
 */
public class ToolsRest {

    private static ObjectSafe connectionSafe = new ObjectSafe();

    /**
     * The tokenizer must already be past the prefix that routed the request here, so its next
     * token is the tool action; for example "status/printer/42" leads to getPrinterStatus with sid
     * "42". Null is returned when there is no token, the action is unknown, a needed token is
     * missing, or the HTTP method does not match. Exceptions not caught inside a handler propagate
     * to the caller.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store, com.selnoto.touchscreen.Terminal terminal, StringTokenizer tokenizer) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        // hasMoreElements is the Enumeration view of hasMoreTokens; with no tokens left the method
        // returns null.
        if(tokenizer.hasMoreElements()) {
            String action = tokenizer.nextToken();
            switch(action) {
                // GET creates test orders and DELETE closes open orders. The next token is parsed
                // with Integer.parseInt, so a non-numeric value throws NumberFormatException out
                // of handleRequest. For GET the number is the count of test orders; for DELETE it
                // is the payment type used to settle each order.
                case "testOrders":
                    if(tokenizer.hasMoreTokens()) {
                        if(requestEventMessage.isGet()) {
                            responseEventMessage = populateTestOrders(requestEventMessage, store, terminal, Integer.parseInt(tokenizer.nextToken()));
                        } else if(requestEventMessage.isDelete()) {
                            responseEventMessage = closeAllTestOrders(requestEventMessage, store, terminal, Integer.parseInt(tokenizer.nextToken()));
                        } 
                    }
                    break;
                case "authRequest":
                    if(requestEventMessage.isGet()) {
                        responseEventMessage = authRequest(requestEventMessage, store);
                    }
                    break;
                case "itemsOrdered":
                    if(requestEventMessage.isGet()) {
                        responseEventMessage = itemsOrdered(requestEventMessage, store);
                    }
                    break;
                case "queue":
                    if(requestEventMessage.isGet()) {
                        responseEventMessage = queue(requestEventMessage, store);
                    }
                    break;
                case "print":
                    if(requestEventMessage.isPost()) {
                        responseEventMessage = print(requestEventMessage, store);
                    }
                    break;
                case "health":
                    if(requestEventMessage.isGet()) {
                        responseEventMessage = getHealth(requestEventMessage, store); 
                    }
                    break;
                // Status sub-actions accept any HTTP method, unlike the actions above. The
                // printer, terminal and paymentTerminal checks need a further id token, and
                // "store" answers only when followed by "ping".
                case "status":
                    if(tokenizer.hasMoreTokens()) {
                        String status = tokenizer.nextToken();
                        switch(status) {
                            case "storeHandler":
                                responseEventMessage = getStoreHandlerStatus(requestEventMessage, store); 
                                break;
                            case "orderHandler":
                                responseEventMessage = getOrderHandlerStatus(requestEventMessage, store); 
                                break;
                            case "store":
                                if(tokenizer.hasMoreTokens()) {
                                    String s = tokenizer.nextToken();
                                    if(s.equals("ping")) {
                                        responseEventMessage = getStorePingStatus(requestEventMessage, store); 
                                    }
                                }
                                break;
                            case "paymentHandler":
                                responseEventMessage = getPaymentHandlerStatus(requestEventMessage, store); 
                                break;
                            case "giftHandler":
                                responseEventMessage = getGiftHandlerStatus(requestEventMessage, store); 
                                break;
                            case "receiptPrinter":
                                responseEventMessage = getReceiptPrinterStatus(requestEventMessage, store, terminal); 
                                break;
                            case "printer":
                                // The id stays a string here; the handlers parse it with
                                // Long.parseLong, so a non-numeric id throws.
                                if(tokenizer.hasMoreTokens()) {
                                    String sid = tokenizer.nextToken();
                                    responseEventMessage = getPrinterStatus(requestEventMessage, store, terminal, sid);
                                }
                                break;
                            case "terminal":
                                if(tokenizer.hasMoreTokens()) {
                                    String sid = tokenizer.nextToken();
                                    responseEventMessage = getTerminalStatus(requestEventMessage, store, sid);
                                }
                                break;
                            case "selnotoDisplay":
                                responseEventMessage = getSelnotoDisplayStatus(requestEventMessage, store);
                                break;
                            case "nosherDisplay":
                                responseEventMessage = getNosherDisplayStatus(requestEventMessage, store);
                                break;
                            case "paymentTerminal":
                                if(tokenizer.hasMoreTokens()) {
                                    String sid = tokenizer.nextToken();
                                    responseEventMessage = getPaymentTerminalStatus(requestEventMessage, store, terminal, sid);
                                }
                                break;
                        }
                    }
                    break;
            }
        }
        return responseEventMessage;
    }    

    /**
     * Uses the first order in the order manager's enumeration as a template. It is cloned and
     * reopened, then cloned again once per requested order; each copy is renamed, tied to this
     * host and terminal, and written through the backup manager. With no orders nothing is
     * created, but success is still returned. Example: numberOfOrders 3 on terminal "Bar" writes
     * "TEST 1 (Bar)", "TEST 2 (Bar)" and "TEST 3 (Bar)".
     */
    private static UIResponseEventMessage populateTestOrders(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store, com.selnoto.touchscreen.Terminal terminal, int numberOfOrders) {
        // The order lock is held across the enumeration and the whole write loop and is released
        // in the finally block, so other holders of this lock cannot change the order list
        // meanwhile.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            Enumeration e = Manager.getOrderManager().getOrders();
            OrderBackupManager orderBackupManager;
            User user;
            try {
                // The local address is looked up before any order is touched. If the lookup throws
                // UnknownHostException, no test order is made and the response is still success.
                InetAddress inetAddress = InetAddress.getLocalHost();
                if(e.hasMoreElements()) {
                    orderBackupManager = Manager.getOrderBackupManager();
                    user = Manager.getUser();
                    CustomerOrder orderCopy = Manager.getOrderManager().cloneOrder((CustomerOrder)e.nextElement(), false, true, false, false, true);
                    // Reopening the template means every later clone starts from an open order,
                    // even when the source order was closed.
                    orderCopy.reOpen();
                    for(int i = 0; i < numberOfOrders; i++) {
                        CustomerOrder order = Manager.getOrderManager().cloneOrder(orderCopy, false, true, false, false, true);
                        order.setName("TEST " + (i + 1) + " (" + terminal.getName() + ")");
                        // setMaster records this host's address, so each copy names the terminal
                        // that created it as its master.
                        order.setMaster(inetAddress.getHostAddress());
                        order.setTerminal(terminal);
                        // The backup manager is pointed at each new order before writeOrder
                        // receives both.
                        orderBackupManager.setOrder(order);
                        CustomerOrder.writeOrder(store, terminal, user, order, orderBackupManager, false, false, false, false); 
                    }
                    // A single synchronize event follows all the writes rather than one per order;
                    // the backup manager and the template copy are released after it.
                    Manager.getOrderManager().fireSynchronizeAllEvent();
                    orderBackupManager.release();
                    orderCopy.release();
                }
            } catch (UnknownHostException ex) {
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return Application.generateResponseMessage(requestEventMessage);
    }

    /**
     * Settles and closes every open, non-future order. Any nonzero balance is paid with one
     * payment of the given type, then the order is closed and written. Example: type
     * PAYMENT_EXT_CREDIT with balance 1234 gives subtotal 1234 and tip round(1234 * 20 / 100.0) =
     * round(246.8) = 247. A failure on one order is logged, and the loop goes on with the next.
     */
    private static UIResponseEventMessage closeAllTestOrders(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store, com.selnoto.touchscreen.Terminal terminal, int type) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            // Two locks nest here. The manager-wide order lock covers the whole pass, and inside
            // it each order takes the order safe's write lock keyed by its remote id.
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            OrderBackupManager orderBackupManager = Manager.getOrderBackupManager();
            User user = Manager.getUser();
            Enumeration e = Manager.getOrderManager().getOrders();
            while(e.hasMoreElements()) {
                // setOrder makes the enumerated order the manager's current one and returns the
                // instance that the rest of the loop works on.
                CustomerOrder order = Manager.getOrderManager().setOrder((CustomerOrder)e.nextElement());
                // Closed orders and future orders are left untouched.
                if(!order.isClosed() && !order.isFutureOrder()) {
                    orderSafe.lockWriteLock(order.getRemoteId());
                    try {
                        orderBackupManager.setOrder(order);
                        // A zero balance skips the payment and goes straight to closing. A
                        // negative balance is nonzero and is paid with that negative subtotal.
                        long balanceDue = order.getBalanceDue();
                        if(balanceDue != 0) {
                            // newPayment ties the payment to this order; below, its name is set
                            // empty and its creator and terminal are this user and terminal.
                            Payment payment = Manager.getOrderManager().newPayment(order);
                            payment.setSubTotal(balanceDue);
                            // Payment type 8 also gets a 20% tip
                            if(type == Payment.PAYMENT_EXT_CREDIT) {
                                // balanceDue * 20 is computed in long before the division by
                                // 100.0, and Math.round rounds halves upward to a whole unit.
                                payment.setTip(Math.round(balanceDue * 20 / 100.0));
                            }
                            payment.setType(type);
                            payment.setName("");
                            payment.setCreatedBy(user);
                            payment.setTerminal(terminal);
                            // writePayment's result is the order as it stands after the payment;
                            // the null case is handled just below.
                            CustomerOrder writtenOrder = Payment.writePayment(payment, false, false);
                            // An order whose payment could not be written is left open as it was,
                            // and the pass goes on with the next order.
                            if(writtenOrder == null) {
                                continue;
                            }
                            // The written order replaces the current one and the backup manager is
                            // pointed at it, so the close below acts on the paid state.
                            order = Manager.getOrderManager().setOrder(writtenOrder, true, false);
                            orderBackupManager.setOrder(order);
                        }
                        order.close();
                        CustomerOrder.writeOrder(store, terminal, user, order, orderBackupManager, false, false, false, false); 
                        Manager.getOrderManager().setOrder(null, true, false);
                    } catch(Exception ex) {
                        Log.e(ex);
                    } finally {
                        // This unlock also runs on the continue path and after a logged exception,
                        // so no order keeps its write lock after the loop moves on.
                        orderSafe.unlockWriteLock(order.getRemoteId());
                    }
                }
            }
            // As in populateTestOrders, one synchronize event covers all closed orders. The
            // success response is built before the finally block releases the order lock.
            Manager.getOrderManager().fireSynchronizeAllEvent();
            orderBackupManager.release();
            return Application.generateResponseMessage(requestEventMessage);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Wraps each AuthRequest from the store's vector in a UI AuthRequest view, in vector order,
     * and returns them as one MappableList; an empty vector gives an empty list. The vector is
     * read from Manager.getStore(), but each view receives the store argument.
     */
    private static UIResponseEventMessage authRequest(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store) throws Exception {
        ArrayList<Mappable> authRequests = new ArrayList();
        Vector vector = Manager.getStore().getAuthRequestsVector();
        Enumeration e = vector.elements();
        while(e.hasMoreElements()) {
            AuthRequest authRequest = (AuthRequest)e.nextElement();
            authRequests.add(new com.selnoto.touchscreen.ui.AuthRequest(store, authRequest));
        }
        return Application.generateResponseMessage(requestEventMessage, new MappableList(authRequests));
    }
    
    /**
     * Lists every selection of every order that was created within the last N minutes, where N is
     * the last URL path segment. Example: ".../itemsOrdered/15" gives a limit of 900000 ms, so a
     * selection made 10 minutes ago (600000 ms) is listed and one made 20 minutes ago is not. A
     * last segment that is not an integer throws NumberFormatException.
     */
    private static UIResponseEventMessage itemsOrdered(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store) throws Exception {
        // The int from parseInt widens to long, so the minutes-to-milliseconds product below is
        // computed in long.
        long mins = Integer.parseInt(requestEventMessage.getUrl().substring(requestEventMessage.getUrl().lastIndexOf("/") + 1));
        ArrayList<Mappable> selectionInfo = new ArrayList();
        Enumeration e = Manager.getOrderManager().getOrders();
        while(e.hasMoreElements()) {
            CustomerOrder customerOrder = (CustomerOrder)e.nextElement();
            for(MainSelection mainSelection : customerOrder.getSelections()) {
                // The comparison is strict, so a selection exactly N minutes old is left out.
                if(mainSelection.getLocalCreatedElapsed() < mins * 60 * 1000) {
                    selectionInfo.add(new SelectionInfo(mainSelection));
                }
            }
        }
        return Application.generateResponseMessage(requestEventMessage, selectionInfo);
    }
    
    /**
     * Builds one QueueInfo per wait-staff user of the store, counting that user's qualifying
     * orders, their seats, and revenue as total minus tax. The last URL segment is either
     * "lastClockIn", to count orders since the user's current clock-in, or a minute count as in
     * itemsOrdered. Users with no qualifying orders still get a row of zeros.
     */
    private static UIResponseEventMessage queue(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store) throws Exception {
        String url = requestEventMessage.getUrl();
        String s = url.substring(url.lastIndexOf("/") + 1);
        boolean lastClockIn = s.equals("lastClockIn");
        // The -1 is never read, because isCustomerOrderQualified ignores mins when lastClockIn is
        // true.
        int mins = lastClockIn ? -1 : Integer.parseInt(s);
        ArrayList<Mappable> queueInfo = new ArrayList();
        for(com.selnoto.User storeUser : store.getUsers()) {
            User user = (User)storeUser;
            if(user.isWaitStaff(store)) {
                Enumeration e = Manager.getOrderManager().getOrders(user);
                int customerOrders = 0;
                int customerCount = 0;
                long revenue = 0;
                while(e.hasMoreElements()) {
                    CustomerOrder customerOrder = (CustomerOrder)e.nextElement();
                    if(isCustomerOrderQualified(store, user, customerOrder, lastClockIn, mins)) {
                        customerOrders++;
                        customerCount += customerOrder.getSeats();
                        // Example: an order with total 1100 and tax 100 adds 1000 to revenue.
                        revenue += customerOrder.getTotal() - customerOrder.getTax();
                    }
                }
                queueInfo.add(new QueueInfo(user.getName(), customerOrders, customerCount, revenue));
            }
        }
        return Application.generateResponseMessage(requestEventMessage, queueInfo);
    }
    
    /**
     * Decides whether an order counts toward the queue. In clock-in mode it counts only if the
     * user has a clocked-in Attendance and the order was created strictly after that attendance's
     * final start, so a user who is not clocked in has no qualifying orders. Otherwise it counts
     * when it was created less than mins minutes ago; for example, mins 30 admits orders under
     * 1800000 ms old.
     */
    private static boolean isCustomerOrderQualified(com.selnoto.touchscreen.Store store, User user, CustomerOrder customerOrder, boolean lastClockIn, int mins) {
        boolean ret = true;
        if(lastClockIn) {
            Attendance a = store.getClockedInAttendance(user);
            if(a != null) {
                // getLocalCreated is compared in the same millisecond units as Date.getTime.
                if(customerOrder.getLocalCreated() > a.getFinalStart().getTime()) {
                    return ret;
                }
            }
        } else if(customerOrder.getLocalCreatedElapsed() < mins * 1000 * 60) {
            return ret;
        }
        return false;
        
    }
    
    /**
     * Accepts only a MappableMap body; a missing body or any other type gets an "Invalid request."
     * error status. A missing "lines" entry gives null, which fails inside print's try block and
     * comes back as an error status.
     */
    private static UIResponseEventMessage print(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store) throws Exception {
        if(requestEventMessage.getMappable() == null || !(requestEventMessage.getMappable() instanceof MappableMap)) {
            return Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        ArrayList<ArrayList<String>> lines = (ArrayList<ArrayList<String>>)((MappableMap)requestEventMessage.getMappable()).getMap().get("lines");
        return print(requestEventMessage, store, lines);
    }    
    
    /**
     * Opens one connection to the configured receipt printer and prints each inner list as a
     * separate receipt through Receipt.print, using the configured width and trailing blank lines.
     * The connection is closed in every case. Any exception, including a failed connect, is logged
     * and returned as an error Status carrying the exception message; close failures are only
     * logged.
     */
    public static UIResponseEventMessage print(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store, ArrayList<ArrayList<String>> lines) throws Exception {
        PrinterConnection connection = new PrinterConnection();
        try {
            connection.connect(com.selnoto.touchscreen.Configuration.getPrinterConnectionType(), com.selnoto.touchscreen.Configuration.getPrinterUrl());
            Printer printer = connection.getPrinter();
            // Monospace is set once on the shared Printer before any receipt, so every receipt
            // uses a fixed-width layout.
            printer.setMonospace(true);
            // Each inner list goes out as its own receipt on the same output stream, in list
            // order. An empty outer list prints nothing and still returns success.
            for(ArrayList<String> response : lines) {
                Receipt.print(printer, connection.getOutputStream(), store, response, com.selnoto.touchscreen.Configuration.getReceiptPrinterCharsPerLine(), com.selnoto.touchscreen.Configuration.getReceiptPrinterTrailingBlankLines());
            }
            return Application.generateResponseMessage(requestEventMessage);
        } catch(Exception e) {
            Log.e(e);
            return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            try {
                connection.close();
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Builds the device list for the health screen. Each Button gets an id, a label, an icon, and
     * the local status URL the UI calls to check it. The order is: store ping, optional displays,
     * kitchen display terminals, enabled printers, receipt printer, StoreHandler, OrderHandler,
     * optional payment and gift handlers, other terminals, then enabled payment terminals. The
     * network hosts of the listed devices are collected and handed to Manager.discovery before the
     * list is returned.
     */
    private static UIResponseEventMessage getHealth(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store) throws Exception {
        // Labels use the signed-in user's locale, falling back to the store's locale when no user
        // is signed in.
        ResourceBundle resourceBundle = ResourceBundle.getInstance(Manager.getUser() == null ? store.getLocale() : Manager.getUser().getLocale());
        ArrayList statusButtons = new ArrayList();
        ArrayList<String> deviceList = new ArrayList<String>();
        
        // Only the host part of the store server URL becomes the ping button's label.
        URL u = new URL(RestClient.getServerUrl(store));
        statusButtons.add(new Button("STORE_PING", u.getHost(), "system-status", "GET", "http://localhost/rest/internal/ui/tools/status/store/ping"));
        
        // Each optional display button needs its feature flag on and a non-empty URL, and that URL
        // becomes the button label.
        if(com.selnoto.touchscreen.Configuration.getBooleanParam("TS_SECONDARY_ORDER_DETAIL_ENABLED")
            && com.selnoto.touchscreen.Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_URL") != null
            && !com.selnoto.touchscreen.Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_URL").isEmpty()) {
            statusButtons.add(new Button("SELNOTO-DISPLAY", com.selnoto.touchscreen.Configuration.getParam("TS_SECONDARY_ORDER_DETAIL_URL"), "resource://logo_selnoto_display.png", "GET", "http://localhost/rest/internal/ui/tools/status/selnotoDisplay"));
        }
        
        if(com.selnoto.touchscreen.Configuration.getBooleanParam("TS_NOSHER_DISPLAY_ENABLED")
            && com.selnoto.touchscreen.Configuration.getParam("TS_NOSHER_DISPLAY_URL") != null
            && !com.selnoto.touchscreen.Configuration.getParam("TS_NOSHER_DISPLAY_URL").isEmpty()) {
            statusButtons.add(new Button("NOSHER-DISPLAY", com.selnoto.touchscreen.Configuration.getParam("TS_NOSHER_DISPLAY_URL"), null, "GET", "http://localhost/rest/internal/ui/tools/status/nosherDisplay"));
        }
        Enumeration e = store.getTerminals();
        while(e.hasMoreElements()) {
            Terminal terminal = (Terminal)e.nextElement();
            // Only enabled kitchen display terminals are listed here; enabled non-KVD terminals
            // come in the second pass near the end.
            if(!terminal.isDisabled() && terminal.isKVD(store)) {
                statusButtons.add(new Button("KVD_" + terminal.getName(), terminal.getName(), "kitchen-display", "GET", "http://localhost/rest/internal/ui/tools/status/terminal/" + terminal.getId()));
                deviceList.add(terminal.getNetworkName());
            }
        }
        
        for(com.selnoto.Printer printer : store.getPrinters()) {
            if(!printer.isDisabled()) {
                Button button = new Button("PRINTER_" + printer.getName(), printer.getName(),"print", "GET", "http://localhost/rest/internal/ui/tools/status/printer/" + printer.getId());
                // Printers flagged DOES_NOT_SUPPORT_IS_REACHABLE still get a button, but with a
                // distinct background colour. Their status check returns an error status with an
                // empty message and does not try a connection.
                if(Boolean.parseBoolean(printer.getParam("DOES_NOT_SUPPORT_IS_REACHABLE"))) {
                    button.setBackgroundColor(ColorUtils.getHexName(0xFFCC00));
                }
                statusButtons.add(button);
                // Only TCP/IP printers add to the discovery list, with any port stripped:
                // "printer-host:9100" becomes "printer-host".
                if(printer.getType() == com.selnoto.Printer.TYPE_TCPIP) {
                    String hostname = printer.getConnURL();
                    int index = hostname.indexOf(":");
                    if(index != -1) {
                        hostname = hostname.substring(0, index);
                    }
                    deviceList.add(hostname);
                }
            }
        }        
        
        if(com.selnoto.touchscreen.Configuration.getPrinterConnectionType() != null) {
            statusButtons.add(new Button("RECEIPT_PRINTER", resourceBundle.getString("RECEIPT_PRINTER"), "print", "GET", "http://localhost/rest/internal/ui/tools/status/receiptPrinter"));
            // getConnType returns 3 only for the exact text "TCP/IP", so only a network receipt
            // printer adds its host, again with the port removed.
            if(getConnType(com.selnoto.touchscreen.Configuration.getPrinterConnectionType()) == 3) {
                String hostname = com.selnoto.touchscreen.Configuration.getPrinterUrl();
                int index = hostname.indexOf(":");
                if(index != -1) {
                    hostname = hostname.substring(0, index);
                }
                deviceList.add(hostname);                            
            }
        }
        // The store's batch id is shown in the StoreHandler label.
        statusButtons.add(new Button("STORE_HANDLER", "StoreHandler (ID: " + store.getBatchId() + ")", "system-status", "GET", "http://localhost/rest/internal/ui/tools/status/storeHandler"));
        
        statusButtons.add(new Button("ORDER_HANDLER", "OrderHandler", "system-status", "GET", "http://localhost/rest/internal/ui/tools/status/orderHandler"));

        // The payment and gift handler buttons appear only when the matching store parameter is
        // set and non-empty.
        if(store.getParam("PAYMENT_CREDIT_TERMINAL_ID") != null && store.getParam("PAYMENT_CREDIT_TERMINAL_ID").length() > 0) {
            statusButtons.add(new Button("PAYMENT_HANDLER_CREDIT", "PaymentHandler", "pay", "GET", "http://localhost/rest/internal/ui/tools/status/paymentHandler"));
        }

        if(store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0) {
            statusButtons.add(new Button("PAYMENT_HANDLER_GIFT", "GiftHandler", "gift", "GET", "http://localhost/rest/internal/ui/tools/status/giftHandler"));
        }
        
        e = store.getTerminals();
        while(e.hasMoreElements()) {
            Terminal terminal = (Terminal)e.nextElement();
            String networkName = terminal.getNetworkName();
            // This pass lists the other terminals: not the current one, with a network name,
            // enabled, and not a kitchen display. Together with the first pass, no terminal is
            // listed twice.
            if(!terminal.equals(Manager.getTerminal()) && networkName != null && networkName.length() > 0 && !terminal.isDisabled() && !terminal.isKVD(store)) {
                statusButtons.add(new Button("TERMINAL_" + terminal.getName(), terminal.getName(), "terminal", "GET", "http://localhost/rest/internal/ui/tools/status/terminal/" + terminal.getId()));
                deviceList.add(terminal.getNetworkName());
            }
        }
        
        // Each enabled payment terminal gets a button keyed by its id and adds its IP to the
        // discovery list.
        for(PaymentTerminal paymentTerminal : store.getPaymentTerminals(true)) {
            if(!paymentTerminal.isDisabled()) {
                statusButtons.add(new Button("PAYMENT_TERMINAL_" + paymentTerminal.getName(), paymentTerminal.getName(), "payment-terminal", "GET", "http://localhost/rest/internal/ui/tools/status/paymentTerminal/" + paymentTerminal.getId()));
                deviceList.add(paymentTerminal.getIp());
            }
        }

        // discovery receives hostnames and IPs in the button order above, possibly with repeats.
        Manager.discovery(deviceList);
        return Application.generateResponseMessage(requestEventMessage, statusButtons);
    }    
    
    /**
     * Sends a GET to "/store/ping" on the store server, authenticating with the store id as user
     * and this device's UDID as password. The configured connect and read timeouts are passed both
     * to the request and to fetchAsString. A successful status gives a plain success reply;
     * otherwise the fetch's own status goes back to the UI.
     */
    private static UIResponseEventMessage getStorePingStatus(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store) throws Exception {
        int connectTimeout = com.selnoto.touchscreen.Configuration.getSocketConnectTimeout();
        int readTimeout = com.selnoto.touchscreen.Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/store/ping").
            timeout(connectTimeout).
            readTimeout(readTimeout).
            basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        return(result.getStatus().isSuccess()) ?  Application.generateResponseMessage(requestEventMessage) : Application.generateResponseMessage(requestEventMessage, result.getStatus());
    }
    
    /**
     * Looks up the payment terminal by numeric id. A non-standalone terminal is checked through
     * the terminal it is attached to, using the same ping as terminal status. A standalone one is
     * pinged through its terminal client. A missing attached terminal, a failed ping, or an
     * unknown id gives an UNREACHABLE status.
     */
    private static UIResponseEventMessage getPaymentTerminalStatus(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store, Terminal terminal, String sid) throws Exception {
        ResourceBundle resourceBundle = Selnoto.getResourceBundle(Manager.getUser());
        com.selnoto.touchscreen.PaymentTerminal paymentTerminal = (com.selnoto.touchscreen.PaymentTerminal)store.getPaymentTerminal(Long.parseLong(sid));
        UIResponseEventMessage responseMessage;
        if(paymentTerminal != null) {
            if(!paymentTerminal.isStandalone()) {
                terminal = store.getTerminal(paymentTerminal);
                if(terminal != null) {
                    responseMessage = getTerminalStatus(terminal, requestEventMessage);
                } else {
                    responseMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resourceBundle.getString("UNREACHABLE", new String[] {paymentTerminal.getName() + " (" + paymentTerminal.getIp() + ")"})));
                }
            } else {
                // The ping is sent on behalf of the requesting terminal passed in from
                // handleRequest.
                if(Manager.getTerminalClient(store, paymentTerminal).ping(store, terminal)) {
                    responseMessage = Application.generateResponseMessage(requestEventMessage);
                } else {
                    responseMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resourceBundle.getString("UNREACHABLE", new String[] {paymentTerminal.getName() + " (" + paymentTerminal.getIp() + ")"})));
                }                    
            }
        } else {        
            // paymentTerminal is null on this branch, so the UNREACHABLE text is filled with an
            // empty name.
            responseMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resourceBundle.getString("UNREACHABLE", new String[] {paymentTerminal == null ? "" : paymentTerminal.getName()})));
        }
        return responseMessage;
    }
    
    /**
     * A URL ending in "/test" prints a test slip on the printer; any other URL only checks that a
     * connection can be made. An unknown printer id returns null, which handleRequest passes on as
     * its own result.
     */
    private static UIResponseEventMessage getPrinterStatus(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store, Terminal terminal, String sid) throws Exception {
        com.selnoto.touchscreen.Printer printer = (com.selnoto.touchscreen.Printer)store.getPrinter(Long.parseLong(sid));
        UIResponseEventMessage responseMessage = null;
        if(printer != null) {
            if(requestEventMessage.getUrl().endsWith("/test")) {
                if(test(printer, false)) {
                    responseMessage = Application.generateResponseMessage(requestEventMessage);
                } else {
                    ResourceBundle resourceBundle = Selnoto.getResourceBundle(Manager.getUser());
                    responseMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resourceBundle.getString("UNREACHABLE", new String[] {printer.getName() + " (" + printer.getConnType() + " " + printer.getURL() + ")"})));
                }
            } else {
                responseMessage = getPrinterStatus(store, terminal, printer, requestEventMessage);
            }
        }
        return responseMessage;
    }
        
    /**
     * Connect-only check shared by store printers and the receipt printer. Printers flagged
     * DOES_NOT_SUPPORT_IS_REACHABLE get an error status with an empty message and no connection
     * attempt. A null printer is reported as success.
     */
    private static UIResponseEventMessage getPrinterStatus(com.selnoto.touchscreen.Store store, Terminal terminal, com.selnoto.touchscreen.Printer printer, UIRequestEventMessage requestEventMessage) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if(printer != null) {
           if(!Boolean.parseBoolean(printer.getParam("DOES_NOT_SUPPORT_IS_REACHABLE"))) {
                if(test(printer, true)) {
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage);
                } else {
                    ResourceBundle resourceBundle = Selnoto.getResourceBundle(Manager.getUser());
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resourceBundle.getString("UNREACHABLE", new String[] {printer.getName() + " (" + printer.getConnType() + " " + printer.getURL() + ")"})));
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(""));
            }            
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage);
        }
        return responseEventMessage;
    }
    
    /**
     * Builds a temporary Printer with id -1 from the receipt printer configuration. Then it either
     * prints a test slip, for a URL ending in "/test", or runs the connect-only check.
     */
    private static UIResponseEventMessage getReceiptPrinterStatus(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage responseEventMessage;
        ResourceBundle resourceBundle = Selnoto.getResourceBundle(Manager.getUser());
        if(requestEventMessage.getUrl().endsWith("/test")) {
            com.selnoto.touchscreen.Printer printer = new com.selnoto.touchscreen.Printer(-1);
            printer.setName(resourceBundle.getString("RECEIPT_PRINTER"));
            // Needs a non-null configured connection type, because getConnType calls String
            // methods on it.
            printer.setType(getConnType(com.selnoto.touchscreen.Configuration.getPrinterConnectionType()));
            printer.setURL(com.selnoto.touchscreen.Configuration.getPrinterUrl());
            printer.setTrailingBlankLines(com.selnoto.touchscreen.Configuration.getReceiptPrinterTrailingBlankLines());
            if(test(printer, false)) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage);
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resourceBundle.getString("UNREACHABLE", new String[] {printer.getName() + " (" + printer.getConnType() + " " + printer.getURL() + ")"})));
            }
        } else {
            com.selnoto.touchscreen.Printer printer = new com.selnoto.touchscreen.Printer(-1);
            printer.setName(resourceBundle.getString("RECEIPT_PRINTER"));
            printer.setType(getConnType(com.selnoto.touchscreen.Configuration.getPrinterConnectionType()));
            printer.setURL(com.selnoto.touchscreen.Configuration.getPrinterUrl());
            printer.setTrailingBlankLines(com.selnoto.touchscreen.Configuration.getReceiptPrinterTrailingBlankLines());
            responseEventMessage = getPrinterStatus(store, terminal, printer, requestEventMessage);
        }        
        return responseEventMessage;
    }
    
    /**
     * Maps a connection-type string to its numeric code. The tests run in this order: a "COM"
     * prefix gives 1, exactly "TCP/IP" gives 3, exactly "LDP" gives 4, an "LPT" prefix gives 2, a
     * "USB" prefix gives 6, a "PAX" prefix gives 7, and anything else gives 5. Example: "COM3"
     * gives 1 and "TCP" gives 5. Matching is case-sensitive, and a null argument throws
     * NullPointerException.
     */
    public static int getConnType(String connType) {
        return (connType.startsWith("COM")) ? 1 : (connType.equals("TCP/IP")) ? 3 : 
               connType.equals("LDP")? 4 : connType.startsWith("LPT") ? 2 : connType.startsWith("USB") ? 6 : connType.startsWith("PAX") ? 7 : 5;
    }
    
    /**
     * On the master terminal, the store server itself is pinged. On a slave, the master terminal
     * is pinged instead, and when no master is known the result is an error status with a null
     * message.
     */
    private static UIResponseEventMessage getStoreHandlerStatus(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store) throws Exception {
        UIResponseEventMessage responseMessage;
        if(Manager.getDynamicMasterSlave().isMaster()) {
            responseMessage = getStorePingStatus(requestEventMessage, store);
        } else {
            Terminal masterTerminal = Manager.getMasterTerminal();
            if(masterTerminal != null) {
                responseMessage = getTerminalStatus(masterTerminal, requestEventMessage);
            } else {
                responseMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus((String)null));
            }
        }
        return responseMessage;
    }

    /**
     * Calls getOrdersByRemoteId with the order server URL only as a connectivity probe and
     * discards the result. If the call returns, the handler counts as up; any exception is logged
     * and its message returned as an error status.
     */
    private static UIResponseEventMessage getOrderHandlerStatus(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store) throws Exception {
        try {
            Manager.getOrderManager().getOrdersByRemoteId(OrderClient.getServerUrl(store));
            return Application.generateResponseMessage(requestEventMessage);
        } catch(Exception e) {
            Log.e(e);
            return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        }                
    }
    
    /**
     * Checks the terminal whose id is stored in PAYMENT_CREDIT_TERMINAL_ID. When the parameter is
     * absent the response is null, and a non-numeric value throws NumberFormatException.
     */
    private static UIResponseEventMessage getPaymentHandlerStatus(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store) throws Exception {
        return (store.getParam("PAYMENT_CREDIT_TERMINAL_ID") != null) ? getTerminalStatus((Terminal)store.getTerminal(Long.parseLong(store.getParam("PAYMENT_CREDIT_TERMINAL_ID"))), requestEventMessage) : null;
    }
    
    /**
     * Works like the credit handler check, keyed by PAYMENT_GIFT_TERMINAL_ID.
     */
    private static UIResponseEventMessage getGiftHandlerStatus(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store) throws Exception {
        return (store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null) ? getTerminalStatus((Terminal)store.getTerminal(Long.parseLong(store.getParam("PAYMENT_GIFT_TERMINAL_ID"))), requestEventMessage) : null;
    }
    
    /**
     * An unknown id gives a null terminal, which getTerminalStatus reports as UNREACHABLE with an
     * empty name.
     */
    private static UIResponseEventMessage getTerminalStatus(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store, String sid) throws Exception {
        return getTerminalStatus((Terminal)store.getTerminal(Long.parseLong(sid)), requestEventMessage);
    }
    
    /**
     * A connected terminal whose app version is at or above "2.14" by String.compareTo gets a GET
     * to its "/store/ping" over the event channel, and the call waits for the reply. Older
     * connected versions count as reachable without a ping. A missing reply or a disconnected
     * terminal resets the event client endpoint so the next call reconnects. Any case that leaves
     * no response falls through to an UNREACHABLE status naming the terminal and its network name.
     */
    private static UIResponseEventMessage getTerminalStatus(Terminal terminal, UIRequestEventMessage requestEventMessage) throws Exception {
        UIResponseEventMessage responseEventMessage = null;
        if(terminal != null && terminal.isConnected()) {
            if(terminal.getAppVersion() != null && terminal.getAppVersion().compareTo("2.14") >= 0) {
                String baseUrl = StoreClient.getUrl(terminal.getNetworkName());
                ResponseEventMessage reply = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", baseUrl + "/store/ping", null));
                if(reply != null) {
                    // A reply carrying an error Status is passed back unchanged; a reply with any
                    // other content counts as success.
                    if(reply.getMappable() instanceof Status) {
                        Status status = (Status)reply.getMappable();
                        if(status.isError()) {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    } 
                    if(responseEventMessage == null) {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage);
                    }
                } else {
                    // A null reply is treated as a lost connection. The response stays null, so
                    // the code below reports UNREACHABLE.
                    terminal.resetEventClientEndPoint();
                    terminal.getEventClientEndPoint(); // Re-creates the socket to reach the terminal again.
                }
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage);
            }
        } else if(terminal != null) {
            terminal.resetEventClientEndPoint();
            terminal.getEventClientEndPoint(); // Re-creates the socket to reach the terminal again.
        }
        if(responseEventMessage == null) {
            ResourceBundle resourceBundle = Selnoto.getResourceBundle(Manager.getUser());
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resourceBundle.getString("UNREACHABLE", new String[] {terminal == null ? "" : terminal.getName() + " (" + terminal.getNetworkName() + ")"})));
        } 
        return responseEventMessage;
    }
    
    /**
     * Reports the secondary order display as reachable only while Display's event socket exists
     * and is open. A missing or closed socket gives an error with no message, and an exception is
     * logged and returned with its message.
     */
    private static UIResponseEventMessage getSelnotoDisplayStatus(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store) throws Exception {
        try {
            Display.EventSocket eventSocket = Display.getEventSocket();
            if(eventSocket != null && eventSocket.isOpen()) {
                return Application.generateResponseMessage(requestEventMessage);
            } else {
                return Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus((String)null));
            }
        } catch(Exception e) {
            Log.e(e);
            return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        }
    }

    /**
     * Only the Nosher display event socket is checked: open means reachable, otherwise an error
     * with no message.
     */
    private static UIResponseEventMessage getNosherDisplayStatus(UIRequestEventMessage requestEventMessage, com.selnoto.touchscreen.Store store) throws Exception {
        // The Nosher socket check works the same way as the secondary display check above.
        try {
            Display.NosherEventSocket nosherEventSocket = Display.getNosherEventSocket();
            if(nosherEventSocket != null && nosherEventSocket.isOpen()) {
                return Application.generateResponseMessage(requestEventMessage);
            } else {
                return Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus((String)null));
            }
        } catch(Exception e) {
            Log.e(e);
            return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));
        }
    }

    /**
     * Opens a connection using the printer's type and getConnURL. With reacheable true, a
     * successful connect alone returns true; with false, it also prints a test slip and feeds the
     * paper. Any exception during connect or printing is logged and yields false. The connection
     * is closed in every case, and close errors are only logged.
     */
    private static boolean test(com.selnoto.touchscreen.Printer printer, boolean reacheable) {
        PrinterConnection connection = new PrinterConnection();
        try {
            try {
                connection.connect(printer.getConnType(), getConnURL(printer));
                if(!reacheable) {
                    OutputStream out = connection.getOutputStream();
                    Printer p = connection.getPrinter();
                    try {
                        // The escape sequences go out before the text lines, so they apply to the
                        // slip that follows them.
                        p.escape(out, (char)'@');
                        p.escape(out, (char)'@');
                        p.escape(out, (char)'a', 1);
                        p.escape(out, (char)'M', 0);                
                        p.writeLine(out, "TONIC");
                        p.writeLine(out, printer.getName());
                        p.writeLine(out);
                        p.writeLine(out, "**************************");
                        p.writeLine(out, "********** TEST **********");
                        p.writeLine(out, "**************************");
                        p.writeLine(out);                        
                    } finally {
                        try {
                            // The feed runs in finally, so the slip is finished even when a write
                            // above fails. A label printer on an EpsonT88 driver with trailing
                            // blank lines set to -1 is advanced to the next label start instead of
                            // being fed blank lines.
                            if(printer.isLabelPrinter() && printer.getTrailingBlankLines() == -1 && p instanceof EpsonT88) {
                                ((EpsonT88)p).paperFeedToNextStartingPosition(out);
                            } else {
                                p.writeLine(out);
                                // Otherwise the slip gets one blank line, then the 'd' escape with
                                // the trailing blank line count, then a paper feed. An IOException
                                // here is only logged.
                                p.escape(out, (char)'d', printer.getTrailingBlankLines());
                                p.paperFeed(out);
                            }
                            out.flush();                               
                        } catch(IOException e) {
                            Log.e(e);
                        }                    
                    }                    
                }
                // Reached once the connect succeeded and, in print mode, the text writes
                // completed; a failed feed alone does not make the result false.
                return true;
            } catch(Exception e) {
                Log.e(e);
            }
        } finally {
            try {
                connection.close();
            } catch (Exception e) {
                Log.e(e);
            }    
        }
        return false;
    }          

    /**
     * Returns the stored URL for types 1 to 6 and an empty string for every other type. For
     * example, a printer of type 7, which getConnType gives for a "PAX" prefix, connects with "".
     */
    private static String getConnURL(com.selnoto.Printer printer) {
        String connURL = "";
        switch(printer.getType()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return printer.getURL();
        }
        return connURL;        
    }    
            
    
}
