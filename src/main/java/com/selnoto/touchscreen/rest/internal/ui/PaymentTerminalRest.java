/*
 * Routes payment-terminal REST commands from the touchscreen UI to the terminal client that drives
 * the card device. handleRequest reads the path tokens and picks the target. A known first token
 * acts on this device's own client. Otherwise the first token is read as a payment terminal id and
 * the second as the action. The batch-close path first checks that orders are synchronized. It
 * then compares local payments with the server's payment references, closes the batch on the
 * device or on the networked terminal that hosts it, and finally reports the close to the server.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.selnoto.CustomerOrder;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.StoreRest.PaymentRef;
import com.selnoto.rest.internal.StoreRest.PaymentRefs;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Report;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds only static request handlers. Each one turns the outcome of a device or network operation
 * into a UIResponseEventMessage, usually wrapping a Status.
 */
public class PaymentTerminalRest extends com.selnoto.rest.internal.TerminalRest {

    /**
     * Returns null when no branch matches or when a handled command is not a GET. Examples are an
     * unknown first token with no second token, or a POST to "register". A numeric id that is not
     * a long makes Long.parseLong throw out of this method.
     */
    public static UIResponseEventMessage handleRequest(final UIRequestEventMessage message, final Store store, final Terminal terminal, final StringTokenizer args) throws Exception {
        UIResponseEventMessage result = null;
        // With no tokens left, the request falls through to the else branch and the result is the
        // list of enabled payment terminals.
        if (args.hasMoreElements()) {
            String command = args.nextToken();
            // The named cases act on the client of the device handling the request. Any other
            // first token is taken as a payment terminal id.
            switch (command) {
                case "register":
                    if (message.isGet()) {
                        result = register(message, store, terminal);
                    }
                    break;
                case "unregister":
                    if (message.isGet()) {
                        result = unregister(message, store, terminal);
                    }
                    break;
                case "reset":
                    if (message.isGet()) {
                        result = reset(message, store, terminal);
                    }
                    break;
                case "close":
                    if (message.isGet()) {
                        result = close(message, store, terminal, false);
                    }
                    break;
                case "forceClose":
                    if (message.isGet()) {
                        result = close(message, store, terminal, true);
                    }
                    break;
                case "viewBatch":
                    if (message.isGet()) {
                        // Manager.getTerminalClient() with no arguments is the client tied to this
                        // device. The id-based branches below build a client for a chosen payment
                        // terminal instead.
                        result = viewBatch(message, store, terminal, Manager.getTerminalClient());
                    }
                    break;
                // The id form needs a second token. "5" alone yields null, while "5/close" or
                // "5/anything" reach the inner switch.
                default:
                    if (args.hasMoreElements()) {
                        String action = args.nextToken();
                        switch (action) {
                            case "close":
                                if (message.isGet()) {
                                    // An optional third token equal to "noSync" sets skipSync. Any
                                    // other third token is consumed and ignored.
                                    boolean noSync = args.hasMoreElements() && args.nextToken().equals("noSync");
                                    // Closing by id always checks open orders and never forces.
                                    // The user comes from Manager rather than from the request.
                                    result = Application.generateResponseMessage(message,
                                            close(message, store, Manager.getUser(), terminal, 
                                                    Manager.getTerminalClient(store, store.getPaymentTerminal(Long.parseLong(command))), true, false, noSync));                                    
                                }
                                break;
                            case "forceClose":
                                if (message.isGet()) {
                                    boolean noSync = args.hasMoreElements() && args.nextToken().equals("noSync");
                                    // The open-orders flag comes from a store parameter.
                                    // Boolean.parseBoolean returns false for a missing or
                                    // non-"true" value, so the flag is then true. The 8-argument
                                    // close only reads that flag when forceClose is false, though,
                                    // and here it is true.
                                    result = Application.generateResponseMessage(message,
                                            close(message, store, Manager.getUser(), terminal,
                                                    Manager.getTerminalClient(store, store.getPaymentTerminal(Long.parseLong(command))), 
                                                    !Boolean.parseBoolean(store.getParam("FORCE_CLOSE_PAYMENT_TERMINAL_IGNORE_OPEN_ORDERS")), true, noSync));
                                }
                                break;
                            case "viewBatch":
                                if (message.isGet()) {
                                    result = viewBatch(message, store, terminal, Manager.getTerminalClient(store, store.getPaymentTerminal(Long.parseLong(command))));
                                }
                                break;
                            // Expects two more tokens for the customer-copy and merchant-copy
                            // flags, e.g. "5/reprintLast/true/false". Missing tokens leave result
                            // null. Values other than "true" (ignoring case) parse as false.
                            case "reprintLast":
                                if(args.hasMoreElements()) {
                                    String copyE = args.nextToken();
                                    if(args.hasMoreElements()) {
                                        String merchantCopyE = args.nextToken();
                                        if (message.isGet()) {
                                            result = reprintLast(message, store, terminal, Manager.getTerminalClient(store, store.getPaymentTerminal(Long.parseLong(command))),
                                                Boolean.parseBoolean(copyE),Boolean.parseBoolean(merchantCopyE));
                                        }
                                    }
                                }
                                break;
                            // Any unrecognised action on an id returns that payment terminal
                            // object itself.
                            default:
                                if (message.isGet()) {
                                    result = Application.generateResponseMessage(message, store.getPaymentTerminal(Long.parseLong(command)));
                                }
                        }
                    } 
            }
        } else {
            // Terminals with a shared batch whose type equals either of the two listed client
            // class names collapse into a single list entry. Other enabled terminals are listed as
            // they are.
            PaymentTerminal sharedTerminal = null;
            ArrayList<Mappable> list = new ArrayList<>();
            for (PaymentTerminal paymentTerminal : store.getPaymentTerminals()) {
                if (!paymentTerminal.isDisabled()) {
                    if (paymentTerminal.hasSharedBatch() && (
                        paymentTerminal.getType().equals("com.selnoto.terminal.datacap.dcdirect.TerminalClient") || 
                        paymentTerminal.getType().equals("com.valvaza.terminal.datacap.dcdirect.TerminalClient"))) {
                        // Keeps the first shared terminal found, but a later one replaces it if it
                        // is the same object as this device's payment terminal. With shared A then
                        // B, where B belongs to this device, B is kept.
                        if (sharedTerminal == null || paymentTerminal == terminal.getPaymentTerminal()) {
                            sharedTerminal = (PaymentTerminal) paymentTerminal;
                        }
                    } else {
                        list.add(paymentTerminal);
                    }
                }
            }
            // The chosen shared terminal is appended after all non-shared ones, so it is always
            // last in the list.
            if (sharedTerminal != null) {
                list.add(sharedTerminal);
            }
            result = Application.generateResponseMessage(message, list);
        }
        return result;
    }

    /**
     * Any exception from registration is logged and returned as an error Status with its message,
     * so the caller always gets a response rather than an exception.
     */
    private static UIResponseEventMessage register(final UIRequestEventMessage message, final Store store, final Terminal terminal) throws Exception {
        Status status = new Status();
        TerminalClient terminalClient = Manager.getTerminalClient(false);
        try {
            terminalClient.register(store, terminal, null);
        } catch (Exception ex) {
            Log.e(ex);
            status.setError(true);
            status.setMessage(ex.getMessage());
        }
        return Application.generateResponseMessage(message, status);
    }

    /**
     * Falls back to unregisterAll when unregister reports false or throws, but only if the client
     * supports it. If unregister returns false and there is no such support, the Status stays
     * successful.
     */
    private static UIResponseEventMessage unregister(final UIRequestEventMessage message, final Store store, final Terminal terminal) throws Exception {
        Status status = new Status();
        TerminalClient terminalClient = Manager.getTerminalClient(false);
        try {
            if (!terminalClient.unregister(store, terminal, null)) {
                if (terminalClient.supportsUnregisterAll()) {
                    terminalClient.unregisterAll(store, terminal);
                }
            }
        } catch (Exception ex) {
            // When unregister threw and unregisterAll succeeds, the first exception is dropped and
            // the Status reports success. A second failure replaces it with the second exception's
            // message.
            try {
                if (terminalClient.supportsUnregisterAll()) {
                    terminalClient.unregisterAll(store, terminal);
                } else {
                    Log.e(ex);
                    status.setError(true);
                    status.setMessage(ex.getMessage());
                }
            } catch (Exception ex2) {
                Log.e(ex2);
                status.setError(true);
                status.setMessage(ex2.getMessage());
            }
        }
        return Application.generateResponseMessage(message, status);
    }

    /**
     * With no client configured, nothing is reset and a successful Status is returned.
     */
    private static UIResponseEventMessage reset(final UIRequestEventMessage message, final Store store, final Terminal terminal) throws Exception {
        Status status = new Status();
        TerminalClient terminalClient = Manager.getTerminalClient();
        // Manager.getTerminalClient() may return null here, which is why reset and viewBatch check
        // for it before use.
        if (terminalClient != null) {
            try {
                terminalClient.reset(store, terminal);
            } catch (Exception ex) {
                Log.e(ex);
                status.setError(true);
                status.setMessage(ex.getMessage());
            }
        }
        return Application.generateResponseMessage(message, status);
    }

    /**
     * Closes this device's own client batch with sync checks enabled. forceClose selects
     * forceCloseBatch and skips the server reference comparison.
     */
    private static UIResponseEventMessage close(final UIRequestEventMessage message, final Store store, final Terminal terminal, boolean forceClose) throws Exception {
        boolean checkOpenOrders = false;
        // Open orders are checked only for a non-handheld device, a handheld without a payment
        // terminal, or a handheld whose payment terminal is standalone, and then only unless
        // configuration says to ignore them. A handheld with a networked payment terminal never
        // checks.
        if (!terminal.isHandheld() ||
                terminal.getPaymentTerminal() == null ||
                terminal.getPaymentTerminal().isStandalone()) {
            checkOpenOrders = !Configuration.isClosePaymentTerminalIgnoreOpenOrders();            
        }
        // Passes skipSync as false, so this path always runs the synchronization checks unless the
        // configuration exemption below applies.
        return Application.generateResponseMessage(message,close(message, store, Manager.getUser(), terminal, 
                Manager.getTerminalClient(), checkOpenOrders, forceClose, false));
    }
    
    /**
     * Closes the batch of the client's payment terminal after checking synchronization
     * and matching the terminal payments against the server's payment references.
     */
    private static Status close(final UIRequestEventMessage message, final Store store, final User user, 
            final Terminal terminal, final TerminalClient client, final boolean checkOpenOrders, 
            final boolean forceClose, final boolean skipSync) {

        // This Status object is returned on every path. Later steps replace it with the Status
        // from the device or the remote terminal, or mark it as an error.
        Status status = new Status();
        try {
            ResourceBundle resourceBundle = Selnoto.getResourceBundle();
            // If any guard fails, nothing is closed. The client must exist and support batch
            // close, the user must hold CLOSE_STORE, and demo mode must be off. The returned
            // Status is whatever isGranted left in it; a missing client, for example, gives a
            // plain default Status.
            if (client != null && client.supportsCloseBatch() && message.isGranted(store, "CLOSE_STORE", status) && !Selnoto.isDemoMode()) {
                try {
                    StoreClient storeClient = new StoreClient();
                    // Processes pending orders before checking synchronization, so the checks
                    // below see the latest local state.
                    Manager.getOrderManager().process();
                    Log.p("check synchronization");
                    // Sync is skipped when requested, or when the target is this device and
                    // configuration exempts it. Closing another device's terminal is never
                    // exempted by that setting.
                    if (!skipSync && (Manager.getTerminal().getId() != terminal.getId() || !Configuration.skipSynchronizeAllOrdersToCloseTerminal())) {
                        // Each check fills status on failure and returns it at once, so the batch
                        // is never closed while updates or orders are unsynchronized.
                        if (Manager.getStoreManager().hasUpdatesPending(status)) {
                            return status;
                        }
                        if (Manager.getStoreManager().hasUpdatesPending(status)) {
                            return status;
                        }
                        if (!Manager.getOrderManager().confirmIsOrdersSynchronized(status)) {
                            return status;
                        }
                        if (!Manager.getStoreManager().synchronizeAllOrders(status, false)) {
                            return status;
                        }
                    }
                    Log.p("checked synchronization");
                    // Takes the locally recorded payments for this payment terminal, keyed by
                    // payment id, which the reference matching below looks up. The result is cast
                    // to TreeMap, so a different map type would throw ClassCastException, which
                    // the outer catch turns into an error.
                    TreeMap<Long, Payment> payments = (TreeMap<Long, Payment>) Manager.getOrderManager().getPayments((com.selnoto.touchscreen.PaymentTerminal) client.getPaymentTerminal());
                    try {
                        PaymentRefs paymentRefs = null;
                        // Server references are fetched only for a normal close. With forceClose
                        // both reference sets stay null, and the code below guards every use with
                        // forceClose.
                        if (!forceClose) {
                            paymentRefs = storeClient.getPaymentRefs(StoreClient.getServerUrl(store), store, (com.selnoto.touchscreen.PaymentTerminal) client.getPaymentTerminal());
                        }
                        PaymentRefs settledPaymentRefs = null;
                        if (!forceClose) {
                            settledPaymentRefs = storeClient.getSettledPaymentRefs(StoreClient.getServerUrl(store), store, (com.selnoto.touchscreen.PaymentTerminal) client.getPaymentTerminal());
                        }
                        // Open orders on the server stop a normal close with the
                        // OPEN_ORDERS_CONFIRM message. Nothing is sent to the device.
                        if (!forceClose && checkOpenOrders && paymentRefs.isOpenOrders()) {
                            status.setError(true);
                            status.setMessage(resourceBundle.getString("OPEN_ORDERS_CONFIRM"));
                        } else {
                            // The null checks matter only for forceClose. A normal close has both
                            // reference sets loaded from the server.
                            int refs = paymentRefs == null ? 0 : paymentRefs.getPaymentRefs().size();
                            int settledSize = settledPaymentRefs == null ? 0 : settledPaymentRefs.getPaymentRefs().size();
                            TreeSet<Long> refsSet = new TreeSet<>();
                            TreeSet<Long> settledRefsSet = new TreeSet<>();
                            // A normal close proceeds only if the counts agree. For example, 5
                            // local payments against 3 open refs plus 2 settled refs passes (5 ==
                            // 3 + 2), while 6 local payments goes to the mismatch logging branch
                            // below.
                            if (forceClose || (payments.size() == (refs + settledSize))) {
                                boolean perfectMatch = true;
                                if (!forceClose) {
                                    // Each open reference must have a local payment with the same
                                    // id and an equal total. The first failure sets the error
                                    // message and stops the loop.
                                    for (PaymentRef paymentRef : paymentRefs.getPaymentRefs()) {
                                        Payment p = payments.get(paymentRef.getId());
                                        if (p == null) {
                                            Log.p("Ref " + paymentRef.getRef() + " not found");
                                            status.setError(true);
                                            status.setMessage("Ref " + paymentRef.getRef() + " not found");
                                            refsSet.remove(paymentRef.getId());
                                            perfectMatch = false;
                                            break;
                                        } else if (p.getTotal() != paymentRef.getTotal()) {
                                            Log.p("Ref " + paymentRef.getRef() + " total mismatch: " + Formatter.formatAmount(paymentRef.getTotal()) + " - " + Formatter.formatAmount(p.getTotal()));
                                            status.setError(true);
                                            status.setMessage("Ref " + paymentRef.getRef() + " total mismatch: " + Formatter.formatAmount(paymentRef.getTotal()) + " - " + Formatter.formatAmount(p.getTotal()));
                                            refsSet.remove(paymentRef.getId());
                                            perfectMatch = false;
                                            break;
                                        }
                                    }

                                    // The settled loop still runs after an open-reference failure.
                                    // Its own failure message would then replace the earlier one.
                                    for (PaymentRef paymentRef : settledPaymentRefs.getPaymentRefs()) {
                                        Payment p = payments.get(paymentRef.getId());
                                        if (p == null) {
                                            Log.p("Ref " + paymentRef.getRef() + " not found");
                                            status.setError(true);
                                            status.setMessage("Ref " + paymentRef.getRef() + " not found");
                                            settledRefsSet.remove(paymentRef.getId());
                                            perfectMatch = false;
                                            break;
                                        } else if (p.getTotal() != paymentRef.getTotal()) {
                                            Log.p("Ref " + paymentRef.getRef() + " total mismatch: " + Formatter.formatAmount(paymentRef.getTotal()) + " - " + Formatter.formatAmount(p.getTotal()));
                                            status.setError(true);
                                            status.setMessage("Ref " + paymentRef.getRef() + " total mismatch: " + Formatter.formatAmount(paymentRef.getTotal()) + " - " + Formatter.formatAmount(p.getTotal()));
                                            settledRefsSet.remove(paymentRef.getId());
                                            perfectMatch = false;
                                            break;
                                        } else {
                                            // Removing matched settled payments leaves payments
                                            // holding only the open ones. The isSettled filter
                                            // below excludes settled payments a second time.
                                            payments.remove(paymentRef.getId());
                                        }
                                    }
                                }
                                // Any missing or mismatched reference leaves perfectMatch false.
                                // Nothing is then closed, and the error set in the loops is
                                // returned.
                                if (perfectMatch) {
                                    if (refsSet.isEmpty() && settledRefsSet.isEmpty()) {
                                        Log.p("closePaymentTerminal");
                                        // Keyed by reference number string, so two unsettled
                                        // payments sharing a reference number would keep only the
                                        // later one.
                                        TreeMap<String, Payment> paymentsToClose = new TreeMap<>();
                                        for (Payment payment : payments.values()) {
                                            if (!payment.isSettled()) {
                                                paymentsToClose.put(payment.getReferenceNumber(), payment);
                                            }
                                        }

                                        // A networked payment terminal is driven by the terminal
                                        // that hosts it, so the close is sent there over the
                                        // network instead of to a local client.
                                        if (!client.getPaymentTerminal().isStandalone()) {
                                            Terminal networkTerminal = store.getTerminal((com.selnoto.touchscreen.PaymentTerminal) client.getPaymentTerminal());
                                            if (networkTerminal != null) {
                                                // Serializes each payment with the store as every
                                                // mapping source. The map keys are reference
                                                // numbers, matching paymentsToClose.
                                                MappingFactoryAdapter mappingAdapter = new MappingFactoryAdapter(store, store, store);
                                                Map mappedPayments = new HashMap();
                                                for (Map.Entry<String, Payment> entry : paymentsToClose.entrySet()) {
                                                    Payment payment = entry.getValue();
                                                    Map mapped = payment.write(mappingAdapter, false);
                                                    // For refund orders the subtotal, surcharge,
                                                    // gratuity, tip and change are written negated. A
                                                    // refund with subtotal 1000 is sent as -1000.
                                                    if (payment.getOrder() != null && payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
                                                        mappingAdapter.put(mapped, "subTotal", -payment.getSubTotal());
                                                        mappingAdapter.put(mapped, "surcharge", -payment.getSurcharge());
                                                        mappingAdapter.put(mapped, "gratuity", -payment.getGratuity());
                                                        mappingAdapter.put(mapped, "tip", -payment.getTip());
                                                        mappingAdapter.put(mapped, "change", -payment.getChange());
                                                    }
                                                    mappedPayments.put(entry.getKey(), mapped);
                                                }
                                                String url = StoreClient.getUrl(networkTerminal.getNetworkName());
                                                // The path picks close or forceClose on the host,
                                                // e.g. ".../paymentTerminal/7/forceClose". The host
                                                // is expected to reply with a Status.
                                                RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/paymentTerminal/" + client.getPaymentTerminal().getId() + (forceClose ? "/forceClose" : "/close"), new MappableMap(mappedPayments));
                                                requestEventMessage.setSourceId(terminal.getId());
                                                requestEventMessage.setHostAddress(terminal.getNetworkName());
                                                requestEventMessage.setDate(new Date());
                                                // A message with no timeout gets
                                                // PAYMENT_SETTLEMENT_TIMEOUT, defaulting to 300000
                                                // ms, since settlement on the host can take a long
                                                // time.
                                                if(requestEventMessage.getTimeout()==0) {
                                                    requestEventMessage.setTimeout(Configuration.getIntegerParam("PAYMENT_SETTLEMENT_TIMEOUT", 300000)); // 5 mins
                                                }
                                                // Blocks until the host replies or the timeout
                                                // expires. A missing or non-Status reply is reported
                                                // as "Unable to close."
                                                ResponseEventMessage res = networkTerminal.sendMessageAndWait(requestEventMessage);
                                                if (res != null && res.getMappable() instanceof Status) {
                                                    status = (Status) res.getMappable();
                                                } else {
                                                    status.setError(true);
                                                    status.setMessage("Unable to close.");                                    
                                                }
                                            } else {
                                                status.setError(true);
                                                status.setMessage("Payment Terminal on " + terminal.getName() + " not found.");
                                            }
                                        } else {
                                            try {
                                                // If no session can be started, nothing is closed
                                                // and status is marked as an error.
                                                if (client.startSession(store, terminal)) {
                                                    try {
                                                        // The device's own Status replaces the local one.
                                                        // The success check below therefore reflects what
                                                        // the device reported.
                                                        if (forceClose) {
                                                            status = client.forceCloseBatch(store, terminal, paymentsToClose);
                                                        } else {
                                                            status = client.closeBatch(store, terminal, paymentsToClose);
                                                        }
                                                        // Post-processing of the close result runs inside
                                                        // the session, before endSession.
                                                        com.selnoto.touchscreen.rest.internal.PaymentTerminalRest.processCloseBatchResponse(status, forceClose);
                                                    } finally {
                                                        // The finally block ends the session even when
                                                        // closing or post-processing throws. The thrown
                                                        // exception is then logged by the catch below.
                                                        client.endSession(store, terminal);
                                                    }
                                                } else {
                                                    status.setError(true);
                                                }
                                            } catch (Exception ex) {
                                                Log.e(ex);
                                                status.setError(true);
                                                status.setMessage(ex.getMessage());
                                            }
                                        }
                                        // Only a successful device or remote close is reported to
                                        // the server. A failure sends a notification email
                                        // instead.
                                        if (status.isSuccess()) {
                                            Log.p("closedPaymentTerminal");
                                            // Holding the store monitor serializes this server
                                            // call with any other code that synchronizes on the
                                            // same Store instance.
                                            synchronized (store) {
                                                try {                                                
                                                    Log.p("close");
                                                    storeClient.closePaymentTerminal(StoreClient.getServerUrl(store), store, user, (com.selnoto.touchscreen.PaymentTerminal) client.getPaymentTerminal());
                                                    Log.p("closed");
                                                } catch (Exception ex) {
                                                    // The batch is already closed on the device at this
                                                    // point. A failed server report is marked as a
                                                    // communication error with the exception attached,
                                                    // and an email goes out.
                                                    String errorMessage = resourceBundle.getString("SERVER_COMM_ERROR");
                                                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getName() + ": closePaymentTerminal failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", ex);
                                                    Log.e(ex);
                                                    status.setError(true);
                                                    status.setMessage(errorMessage);
                                                    status.setException(ex);
                                                }
                                            }                                        
                                        } else {
                                            // Prefers the message the device or host gave and
                                            // falls back to a fixed text. The Status is then
                                            // forced to an error, whatever it held.
                                            String errorMessage;
                                            if (status != null && (status.getMessage() != null && !status.getMessage().isEmpty())) {
                                                errorMessage = status.getMessage();
                                            } else {
                                                errorMessage = "Call to closeBatch returned false";
                                            }
                                            Log.p(errorMessage);
                                            Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getName() + ": Call to closeBatch returned false: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "");
                                            status.setError(true);
                                            status.setMessage(errorMessage);
                                        }
                                    } else {
                                        // The sets named in this message only ever have elements
                                        // removed in this method.
                                        status.setError(true);
                                        status.setMessage("Not all payments found: " + refsSet + " - " + settledRefsSet);
                                    }
                                }
                            } else {
                                // On a count mismatch, the open server ids, settled server ids and
                                // local ids are logged separately for comparison. This branch is
                                // reached only when forceClose is false, so both reference sets
                                // are loaded.
                                TreeSet<Long> serverSet = new TreeSet<>();
                                for (PaymentRef ref : paymentRefs.getPaymentRefs()) {
                                    serverSet.add(ref.getId());
                                }
                                Log.p("Server Refs:         " + serverSet);

                                serverSet.clear();
                                for (PaymentRef ref : settledPaymentRefs.getPaymentRefs()) {
                                    serverSet.add(ref.getId());
                                }
                                Log.p("Server Settled Refs: " + serverSet);

                                Log.p("Terminal Refs:       " + payments.keySet());
                                status.setError(true);
                                status.setMessage("Not all reference numbers found");
                            }
                        }
                    } catch (Exception ex) {
                        // Catches failures from fetching references, talking to the device or
                        // host, or mapping payments. Each becomes a communication error Status and
                        // sends an exception email.
                        String errorMessage = resourceBundle.getString("SERVER_COMM_ERROR");
                        Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getName() + ": closeStore failed in closeBatch: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", ex);
                        Log.e(ex);
                        status.setError(true);
                        status.setMessage(errorMessage);
                        status.setException(ex);
                    }
                } catch (Exception ex) {
                    // Catches failures from order processing and the synchronization checks. The
                    // email subject names the close-store step, not the batch close.
                    String errorMessage = resourceBundle.getString("SERVER_COMM_ERROR");
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getName() + ": closeStore failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", ex);
                    Log.e(ex);
                    status.setError(true);
                    status.setMessage(errorMessage);
                    status.setException(ex);
                }
            }
        } catch (Exception ex) {
            // Last-resort catch for failures before the guarded block, such as loading the
            // resource bundle or the permission check.
            Log.e(ex);
            status.setError(true);
            status.setMessage(ex.getMessage());
        }
        return status;
    }
    
    /**
     * Returns a Report on success and a Status otherwise. A null client gives a successful, empty
     * Status.
     */
    private static UIResponseEventMessage viewBatch(final UIRequestEventMessage message, final Store store, final Terminal terminal, final TerminalClient client) throws Exception {
        Status status = new Status();
        UIResponseEventMessage result = null;
        if (client != null) {
            // A standalone terminal is queried directly. A networked one is asked through the
            // terminal that hosts it, with the same routing and timeout as a batch close.
            if (client.getPaymentTerminal().isStandalone()) {
                try {
                    // Formats the batch log using the receipt printer's normal and small line
                    // widths. The result is wrapped as the single page of a Report.
                    ArrayList<String> log = client.logBatch(Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                    ArrayList<ArrayList<String>> lines = new ArrayList();
                    Report report = new Report();
                    lines.add(log);
                    report.setLines(lines);
                    result = Application.generateResponseMessage(message, report);
                } catch (Exception ex) {
                    Log.e(ex);
                    status.setError(true);
                    status.setMessage(ex.getMessage());
                }
            } else {
                Terminal networkTerminal = store.getTerminal((com.selnoto.touchscreen.PaymentTerminal) client.getPaymentTerminal());
                if (networkTerminal != null) {
                    String url = StoreClient.getUrl(networkTerminal.getNetworkName());
                    RequestEventMessage requestEventMessage = new RequestEventMessage("GET", url + "/paymentTerminal/" + client.getPaymentTerminal().getId() + "/viewBatch", null);
                    requestEventMessage.setSourceId(terminal.getId());
                    requestEventMessage.setHostAddress(terminal.getNetworkName());
                    requestEventMessage.setDate(new Date());
                    if(requestEventMessage.getTimeout()==0) {
                        requestEventMessage.setTimeout(Configuration.getIntegerParam("PAYMENT_SETTLEMENT_TIMEOUT", 300000)); // 5 mins
                    }
                    ResponseEventMessage res = networkTerminal.sendMessageAndWait(requestEventMessage);
                    // Only a Report reply is passed through. Anything else, or no reply, becomes
                    // "Unable to view batch."
                    if (res != null && res.getMappable() instanceof Report) {
                        result = Application.generateResponseMessage(message, res.getMappable());
                    } else {
                        status.setError(true);
                        status.setMessage("Unable to view batch.");
                    }
                } else {
                    status.setError(true);
                    status.setMessage("Payment Terminal on " + terminal.getName() + " not found.");
                }
            }
        }
        // result stays null after any error or a null client, so the Status is sent instead.
        return result == null ? Application.generateResponseMessage(message, status) : result;
    }
    
    /**
     * Reprints the last receipt, with the copy flags passed straight to the device or forwarded in
     * the host URL, e.g. ".../reprintLast/true/false".
     */
    private static UIResponseEventMessage reprintLast(final UIRequestEventMessage message, final Store store, final Terminal terminal, final TerminalClient client, boolean copy, boolean merchantCopy) throws Exception {
        Status status = new Status();
        UIResponseEventMessage result = null;
        if (client != null) {
            if (client.getPaymentTerminal().isStandalone()) {
                try {
                    // A false return from the device is reported as an error. The Status is still
                    // wrapped as the result on this path.
                    if (!client.reprintLast(store, terminal, copy, merchantCopy)) {
                        status.setError(true);
                        status.setMessage("Unable to reprint last.");
                    }
                    result = Application.generateResponseMessage(message, status);
                } catch (Exception ex) {
                    Log.e(ex);
                    status.setError(true);
                    status.setMessage(ex.getMessage());
                }
            } else {
                Terminal networkTerminal = store.getTerminal((com.selnoto.touchscreen.PaymentTerminal) client.getPaymentTerminal());
                if (networkTerminal != null) {
                    String url = StoreClient.getUrl(networkTerminal.getNetworkName());
                    // The boolean flags are written into the path as "true" or "false", the same
                    // form handleRequest parses for this command.
                    RequestEventMessage requestEventMessage = new RequestEventMessage("GET", url + "/paymentTerminal/" + client.getPaymentTerminal().getId() + "/reprintLast/" + copy + "/" + merchantCopy, null);
                    requestEventMessage.setSourceId(terminal.getId());
                    requestEventMessage.setHostAddress(terminal.getNetworkName());
                    requestEventMessage.setDate(new Date());
                    if(requestEventMessage.getTimeout()==0) {
                        requestEventMessage.setTimeout(Configuration.getIntegerParam("PAYMENT_SETTLEMENT_TIMEOUT", 300000)); // 5 mins
                    }
                    ResponseEventMessage res = networkTerminal.sendMessageAndWait(requestEventMessage);
                    // Only a Status reply is passed through. Anything else, or no reply, becomes
                    // "Unable to reprint last."
                    if (res != null && res.getMappable() instanceof Status) {
                        result = Application.generateResponseMessage(message, res.getMappable());
                    } else {
                        status.setError(true);
                        status.setMessage("Unable to reprint last.");
                    }
                } else {
                    status.setError(true);
                    status.setMessage("Payment Terminal on " + terminal.getName() + " not found.");
                }
            }
        }
        // A thrown exception leaves result null, so the error Status built in the catch is what
        // gets returned.
        return result == null ? Application.generateResponseMessage(message, status) : result;
    }
}
