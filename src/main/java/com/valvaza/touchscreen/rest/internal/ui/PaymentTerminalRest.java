package com.valvaza.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.torberix.db.Mappable;
import com.torberix.db.MappableMap;
import com.torberix.event.RequestEventMessage;
import com.torberix.event.ResponseEventMessage;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.Formatter;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.Payment;
import com.valvaza.PaymentTerminal;
import com.valvaza.rest.internal.StoreRest;
import com.valvaza.terminal.TerminalClient;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreClient;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.ui.Report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds only static handlers. Each returns a response built by
 * Application.generateResponseMessage, and most failures are reported inside a Status rather than
 * thrown.
 */
public class PaymentTerminalRest extends com.valvaza.rest.internal.TerminalRest {
    /**
     * Consumes tokens from st in order, and every action answers only GET; any other method, an
     * unknown token or too few tokens leaves the result null. Example: the tokens "12", "close",
     * "noSync" give id 12, the close action, skipSync true, checkOpenOrders true and forceClose
     * false. A non-numeric id reaching Long.parseLong throws NumberFormatException out of this
     * method.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage message, Store store, Terminal terminal, StringTokenizer st) throws Exception {
        UIResponseEventMessage responseMessage = null;

        if (st.hasMoreElements()) {
            String id = st.nextToken();

            switch (id) {
                case "register":
                    if (message.isGet()) {
                        responseMessage = register(message, store, terminal);
                    }
                    break;
                case "reset":
                    if (message.isGet()) {
                        responseMessage = reset(message, store, terminal);
                    }
                    break;
                case "unregister":
                    if (message.isGet()) {
                        responseMessage = unregister(message, store, terminal);
                    }
                    break;
                case "close":
                    if (message.isGet()) {
                        responseMessage = close(message, store, terminal, false);
                    }
                    break;
                case "forceClose":
                    if (message.isGet()) {
                        responseMessage = close(message, store, terminal, true);
                    }
                    break;
                case "viewBatch":
                    if (message.isGet()) {
                        // The no-argument getTerminalClient is used here, so this form acts on the
                        // current terminal's own client instead of one looked up by id.
                        responseMessage = viewBatch(message, store, terminal, Manager.getTerminalClient());
                    }
                    break;
                default:
                    if (st.hasMoreElements()) {
                        String action = st.nextToken();

                        switch (action) {
                            case "close":
                                if (message.isGet()) {
                                    // skipSync becomes true only when the extra token is exactly
                                    // "noSync"; any other token or no token keeps synchronization
                                    // on.
                                    boolean skipSync = false;
                                    if (st.hasMoreElements()) {
                                        skipSync = st.nextToken().equals("noSync");
                                    }
                                    // The id form of close always passes checkOpenOrders true and
                                    // forceClose false, and looks the client up from the payment
                                    // terminal with this id.
                                    responseMessage = Application.generateResponseMessage(message, close(message, store, Manager.getUser(), terminal, Manager.getTerminalClient(store, store.getPaymentTerminal(Long.parseLong(id))), true, false, skipSync));
                                }
                                break;
                            case "forceClose":
                                if (message.isGet()) {
                                    boolean skipSync = false;
                                    if (st.hasMoreElements()) {
                                        skipSync = st.nextToken().equals("noSync");
                                    }
                                    // Boolean.parseBoolean yields true only for "true" in any
                                    // letter case, so open orders stay checked unless the store
                                    // parameter is set to "true"; a missing parameter also parses
                                    // as false.
                                    responseMessage = Application.generateResponseMessage(message, close(message, store, Manager.getUser(), terminal, Manager.getTerminalClient(store, store.getPaymentTerminal(Long.parseLong(id))), !Boolean.parseBoolean(store.getParam("FORCE_CLOSE_PAYMENT_TERMINAL_IGNORE_OPEN_ORDERS")), true, skipSync));
                                }
                                break;
                            case "viewBatch":
                                if (message.isGet()) {
                                    responseMessage = viewBatch(message, store, terminal, Manager.getTerminalClient(store, store.getPaymentTerminal(Long.parseLong(id))));
                                }
                                break;
                            case "reprintLast":
                                // Needs two more tokens, father and then reprintSignature, each
                                // parsed with Boolean.parseBoolean, so any value but "true" counts
                                // as false; if either token is missing the response stays null.
                                if (st.hasMoreElements()) {
                                    String father = st.nextToken();

                                    if (st.hasMoreElements()) {
                                        if (message.isGet()) {
                                            responseMessage = reprintLast(message, store, terminal, Manager.getTerminalClient(store, store.getPaymentTerminal(Long.parseLong(id))), Boolean.parseBoolean(father), Boolean.parseBoolean(st.nextToken()));
                                        }
                                    }
                                }
                                break;
                            default:
                                // Any other action token returns the payment terminal record with
                                // this id.
                                if (message.isGet()) {
                                    responseMessage = Application.generateResponseMessage(message, store.getPaymentTerminal(Long.parseLong(id)));
                                }
                                break;
                        }
                    }
                    break;
            }
        } else {
            // List the enabled payment terminals of this store
            ArrayList<Mappable> payments = new ArrayList<>();
            // Disabled terminals are skipped, so an empty list is returned when all are disabled
            // or the store has none.
            for (PaymentTerminal paymentTerminal : store.getPaymentTerminals()) {
                if (!paymentTerminal.isDisabled()) {
                    payments.add(paymentTerminal);
                }
            }
            responseMessage = Application.generateResponseMessage(message, payments);
        } // if
        return responseMessage;
    }

    /**
     * Uses getTerminalClient(false); registration errors are logged and returned as an error
     * Status, not thrown.
     */
    private static UIResponseEventMessage register(UIRequestEventMessage message, Store store, Terminal terminal) throws Exception {
        Status status = new Status();
        TerminalClient terminalClient = Manager.getTerminalClient(false);

        try {
            terminalClient.register(store, terminal, null);
        } catch (Exception ex) {
            Log.e(ex);
            status.setError(true);
            status.setMessage(ex.getMessage());
        } // try
        return Application.generateResponseMessage(message, status);
    }

    /**
     * Falls back to unregisterAll when unregister returns false or throws, but only if the client
     * supports it. If the fallback itself throws, that second exception's message is what reaches
     * the caller.
     */
    private static UIResponseEventMessage unregister(UIRequestEventMessage message, Store store, Terminal terminal) throws Exception {
        Status status = new Status();
        TerminalClient terminalClient = Manager.getTerminalClient(false);

        try {
            if (!terminalClient.unregister(store, terminal, null)) {
                if (terminalClient.supportsUnregisterAll()) {
                    terminalClient.unregisterAll(store, terminal);
                }
            }
        } catch (Exception ex) {
            try {
                if (terminalClient.supportsUnregisterAll()) {
                    terminalClient.unregisterAll(store, terminal);
                } else {
                    Log.e(ex);
                    status.setError(true);
                    status.setMessage(ex.getMessage());
                } // if
            } catch (Exception ex2) {
                Log.e(ex2);
                status.setError(true);
                status.setMessage(ex2.getMessage());
            } // try
        } // try
        return Application.generateResponseMessage(message, status);
    }

    /**
     * When no terminal client is available nothing is reset and a Status with no error set is
     * returned.
     */
    private static UIResponseEventMessage reset(UIRequestEventMessage message, Store store, Terminal terminal) throws Exception {
        Status status = new Status();
        TerminalClient terminalClient = Manager.getTerminalClient();

        if (terminalClient != null) {
            try {
                terminalClient.reset(store, terminal);
            } catch (Exception ex) {
                Log.e(ex);
                status.setError(true);
                status.setMessage(ex.getMessage());
            } // try
        } // if
        return Application.generateResponseMessage(message, status);
    }

    private static UIResponseEventMessage close(UIRequestEventMessage message, Store store, Terminal terminal, boolean forceClose) throws Exception {
        boolean checkOpenOrders = !((terminal.isHandheld() && terminal.getPaymentTerminal() != null) && (terminal.getPaymentTerminal().getIp().equals("127.0.0.1") || terminal.getPaymentTerminal().getIp().equals("USB"))) && !Configuration.isClosePaymentTerminalIgnoreOpenOrders();
        return Application.generateResponseMessage(message, close(message, store, Manager.getUser(), terminal, Manager.getTerminalClient(), checkOpenOrders, forceClose, false));
    }

    /**
     * Returns a Status in every path; each exception is caught and turned into an error Status. It
     * returns early, without error, when there is no client or in demo mode. A refused CLOSE_STORE
     * permission returns the same status object that was passed to isGranted.
     */
    private static Status close(UIRequestEventMessage message, Store store, User user, Terminal terminal, TerminalClient terminalClient, boolean checkOpenOrders, boolean forceClose, boolean skipSync) {
        Status status = new Status();
        ResourceBundle bundle = null;

        try {
            // The bundle is loaded before any other step because the later catch blocks take their
            // error text from it.
            bundle = ValvaZa.getResourceBundle();

            if (terminalClient == null) {
                return status;
            }

            if (!message.isGranted(store, "CLOSE_STORE", status)) {
                return status;
            }

            if (ValvaZa.isDemoMode()) {
                return status;
            }
        } catch (Exception ex) {
            Log.e(ex);
            status.setError(true);
            status.setMessage(ex.getMessage());
            return status;
        }

        try {
            try {
                StoreClient storeClient = new StoreClient();

                // Process orders to check synchronization
                Manager.getOrderManager().process();

                // Order processing runs just before this log line so the synchronization checks
                // below see the latest local orders.
                Log.p("check synchronization");

                // Synchronize pending updates to restoserver first
                if (!skipSync) {
                    // Synchronization is skipped only when the terminal being closed is this
                    // device's own terminal and configuration allows skipping; closing another
                    // terminal always synchronizes unless skipSync is set.
                    if (Manager.getTerminal().getId() != terminal.getId() || !Configuration.skipSynchronizeAllOrdersToCloseTerminal()) {
                        // Each check fills status itself, so a failure returns that status
                        // unchanged before any payment data is read.
                        if (Manager.getStoreManager().hasUpdatesPending(status)) {
                            return status;
                        }

                        if (Manager.getStoreManager().hasUpdatesPending(status)) {
                            return status;
                        }

                        // Are orders synchronized to the server?
                        if (!Manager.getOrderManager().confirmIsOrdersSynchronized(status)) {
                            return status;
                        }

                        if (!Manager.getStoreManager().synchronizeAllOrders(status, false)) {
                            return status;
                        }
                    } // if
                } // if

                Log.p("checked synchronization");

                // Local payments for this payment terminal, keyed by payment id; these are
                // compared against the server's references below.
                TreeMap<Long, Payment> payments = Manager.getOrderManager().getPayments((com.valvaza.touchscreen.PaymentTerminal) terminalClient.getPaymentTerminal());

                try {
                    StoreRest.PaymentRefs paymentRefs = null;
                    // The server reference lists are fetched only for a normal close. On a force
                    // close both stay null and every reconciliation block below is skipped, so the
                    // batch is closed with whatever payments exist locally.
                    if (!forceClose) {
                        paymentRefs = storeClient.getPaymentRefs(StoreClient.getServerUrl(store), store, (com.valvaza.touchscreen.PaymentTerminal) terminalClient.getPaymentTerminal());
                    }
                    StoreRest.PaymentRefs settledPaymentRefs = null;
                    if (!forceClose) {
                        settledPaymentRefs = storeClient.getSettledPaymentRefs(StoreClient.getServerUrl(store), store, (com.valvaza.touchscreen.PaymentTerminal) terminalClient.getPaymentTerminal());
                    }

                    boolean noPaymentsFound = false;

                    if (!forceClose) {
                        if (checkOpenOrders) {
                            // A server report of open orders stops the close with the localized
                            // OPEN_ORDERS_CONFIRM message.
                            if (paymentRefs.isOpenOrders()) {
                                status.setError(true);
                                status.setMessage(bundle.getString("OPEN_ORDERS_CONFIRM"));
                                return status;
                            } // if
                        } // if
                    } // if

                    // Counts server references, open plus settled, and compares the total with the
                    // number of local payments. Example: 3 open and 2 settled refs give 5; a local
                    // map of 4 payments fails with "Not all reference numbers found" after the
                    // open refs, the settled refs and the local keys are logged.
                    int paymentsCount = (paymentRefs == null ? 0 : paymentRefs.getPaymentRefs().size()) + (settledPaymentRefs == null ? 0 : settledPaymentRefs.getPaymentRefs().size());
                    TreeSet<Long> paymentIds = new TreeSet<>();
                    TreeSet<Long> settledPaymentIds = new TreeSet<>();

                    if (!forceClose) {
                        if (payments.size() != paymentsCount) {
                            TreeSet<String> paymentRefsList = new TreeSet<>();

                            for (StoreRest.PaymentRef paymentRef : paymentRefs.getPaymentRefs()) {
                                paymentRefsList.add(paymentRef.getRef());
                            } // for

                            Log.p("Server Refs:         " + paymentRefsList);
                            // The same set is cleared and reused for the settled refs so each log
                            // line shows one list.
                            paymentRefsList.clear();

                            for (StoreRest.PaymentRef paymentRef : settledPaymentRefs.getPaymentRefs()) {
                                paymentRefsList.add(paymentRef.getRef());
                            }

                            Log.p("Server Settled Refs: " + paymentRefsList);
                            Log.p("Terminal Refs:       " + payments.keySet());

                            status.setError(true);
                            status.setMessage("Not all reference numbers found");
                            return status;
                        } // if
                    } // if

                    // Check totals
                    if (!forceClose) {
                        // Every open server reference must match a local payment with an equal
                        // total. The first missing or mismatched one sets the error and stops the
                        // loop, and the flag then ends the close below.
                        for (StoreRest.PaymentRef paymentRef : paymentRefs.getPaymentRefs()) {
                            Payment payment = payments.get(paymentRef.getId());

                            if (payment == null) {
                                Log.p("Ref " + paymentRef.getRef() + " not found");
                                status.setError(true);
                                status.setMessage("Ref " + paymentRef.getRef() + " not found");
                                paymentIds.remove(paymentRef.getId());
                                noPaymentsFound = true;
                                break;
                            }

                            // Totals are compared exactly, and both values are formatted into the
                            // message so the log shows server then local amount.
                            if (payment.getTotal() != paymentRef.getTotal()) {
                                Log.p("Ref " + paymentRef.getRef() + " total mismatch: " + Formatter.formatAmount(paymentRef.getTotal()) + " - " + Formatter.formatAmount(payment.getTotal()));
                                status.setError(true);
                                status.setMessage("Ref " + paymentRef.getRef() + " total mismatch: " + Formatter.formatAmount(paymentRef.getTotal()) + " - " + Formatter.formatAmount(payment.getTotal()));
                                paymentIds.remove(paymentRef.getId());
                                noPaymentsFound = true;
                                break;
                            }
                        } // for
                    } // if

                    if (!forceClose) {
                        // Same check for settled references. Each matched settled payment is
                        // removed from the local map.
                        for (StoreRest.PaymentRef paymentRef : settledPaymentRefs.getPaymentRefs()) {
                            Payment payment = payments.get(paymentRef.getId());

                            if (payment == null) {
                                Log.p("Ref " + paymentRef.getRef() + " not found");
                                status.setError(true);
                                status.setMessage("Ref " + paymentRef.getRef() + " not found");
                                settledPaymentIds.remove(paymentRef.getId());
                                noPaymentsFound = true;
                                break;
                            }

                            if (payment.getTotal() != paymentRef.getTotal()) {
                                Log.p("Ref " + paymentRef.getRef() + " total mismatch: " + Formatter.formatAmount(paymentRef.getTotal()) + " - " + Formatter.formatAmount(payment.getTotal()));
                                status.setError(true);
                                status.setMessage("Ref " + paymentRef.getRef() + " total mismatch: " + Formatter.formatAmount(paymentRef.getTotal()) + " - " + Formatter.formatAmount(payment.getTotal()));
                                settledPaymentIds.remove(paymentRef.getId());
                                noPaymentsFound = true;
                                break;
                            }

                            payments.remove(paymentRef.getId());
                        } // for
                    } // if

                    if (!paymentIds.isEmpty() || !settledPaymentIds.isEmpty()) {
                        status.setError(true);
                        status.setMessage("Not all payments found: " + paymentIds + " - " + settledPaymentIds);
                        noPaymentsFound = true;
                    }

                    // Any mismatch found above ends the close here, before the payment terminal is
                    // contacted.
                    if (noPaymentsFound) {
                        return status;
                    }

                    Log.p("closePaymentTerminal");
                    TreeMap<String, Payment> closePayments = new TreeMap<>();
                    // Only unsettled payments go into the batch, keyed by reference number; two
                    // payments with the same reference number leave only the later one in the map.
                    for (Payment payment : payments.values()) {
                        if (!payment.isSettled()) {
                            closePayments.put(payment.getReferenceNumber(), payment);
                        } // if
                    } // for

                    // If local host then use remote payment terminal, that's the terminal that actually closes the batch
                    if (terminalClient instanceof com.valvaza.terminal.pax.TerminalClient && (terminalClient.getPaymentTerminal().getIp().equals("127.0.0.1") || terminalClient.getPaymentTerminal().getIp().equals("USB"))) {
                        // The store's terminal record for this payment terminal is the device that
                        // will close the batch; if none is found the close fails with a "not
                        // found" message.
                        Terminal remoteTerminal = store.getTerminal((com.valvaza.touchscreen.PaymentTerminal) terminalClient.getPaymentTerminal());

                        if (remoteTerminal != null) {
                            // Each payment is written to a plain map so it can travel in the
                            // forwarded request body, keyed like closePayments by reference
                            // number.
                            MappingFactoryAdapter mapper = new MappingFactoryAdapter(store, store, store);
                            Map<String, Object> wrappedPayments = new HashMap<>();

                            for (Map.Entry<String, Payment> entry : closePayments.entrySet()) {
                                Payment payment = entry.getValue();
                                Map<String, Object> values = payment.write(mapper, false);

                                // Invert the amounts for orders of type -9
                                if (payment.getOrder() != null && payment.getOrder().getType() == -9) {
                                    // For orders of type -9 the subtotal, surcharge, gratuity, tip
                                    // and change are sent negated. Example: a subTotal of 500 is
                                    // sent as -500.
                                    mapper.put(values, "subTotal", -payment.getSubTotal());
                                    mapper.put(values, "surcharge", -payment.getSurcharge());
                                    mapper.put(values, "gratuity", -payment.getGratuity());
                                    mapper.put(values, "tip", -payment.getTip());
                                    mapper.put(values, "change", -payment.getChange());
                                } // if

                                wrappedPayments.put(entry.getKey(), values);
                            } // for

                            String serverUrl = StoreClient.getUrl(remoteTerminal.getNetworkName());
                            // The request posts to "<serverUrl>/paymentTerminal/<id>/close", or
                            // "/forceClose" on a force close, carrying the wrapped payments.
                            RequestEventMessage closeMessage = new RequestEventMessage("POST", serverUrl + "/paymentTerminal/" + terminalClient.getPaymentTerminal().getId() + (forceClose ? "/forceClose" : "/close"), new MappableMap(wrappedPayments));
                            closeMessage.setSourceId(terminal.getId());
                            closeMessage.setHostAddress(terminal.getNetworkName());
                            closeMessage.setDate(new Date());

                            // A timeout is set only when the message has none, read from
                            // PAYMENT_SETTLEMENT_TIMEOUT with 300000 as the fallback value.
                            if (closeMessage.getTimeout() == 0) {
                                closeMessage.setTimeout(Configuration.getIntegerParam("PAYMENT_SETTLEMENT_TIMEOUT", 300000));
                            }

                            ResponseEventMessage responseMessage = remoteTerminal.sendMessageAndWait(closeMessage);
                            // A Status reply replaces the local status entirely; no reply or any
                            // other reply type becomes "Unable to close.".
                            if (responseMessage != null && responseMessage.getMappable() instanceof Status) {
                                status = (Status) responseMessage.getMappable();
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
                            // closeBatch and forceCloseBatch run only inside a started session,
                            // and endSession is in a finally block so the session ends even when
                            // the batch call throws.
                            boolean sessionStarted = terminalClient.startSession(store, terminal);

                            if (sessionStarted) {
                                try {
                                    if (forceClose) {
                                        status = terminalClient.forceCloseBatch(store, terminal, closePayments);
                                    } else {
                                        status = terminalClient.closeBatch(store, terminal, closePayments);
                                    }

                                    // The batch result is passed to the shared handler in the
                                    // internal PaymentTerminalRest before success is checked.
                                    com.valvaza.touchscreen.rest.internal.PaymentTerminalRest.processCloseBatchResponse(status, forceClose);
                                } finally {
                                    terminalClient.endSession(store, terminal);
                                }
                            } else {
                                status.setError(true);
                                status.setMessage("Unable to start session.");
                            }
                        } catch (Exception ex) {
                            Log.e(ex);
                            status.setError(true);
                            status.setMessage(ex.getMessage());
                        }
                    }

                    // The server is told about the close only after the terminal reports success.
                    // The call holds the store's monitor, so it is serialized with other code
                    // synchronizing on the same store object.
                    if (status.isSuccess()) {
                        Log.p("closedPaymentTerminal");
                        synchronized (store) {
                            try {
                                Log.p("close");
                                storeClient.closePaymentTerminal(StoreClient.getServerUrl(store), store, user, (com.valvaza.touchscreen.PaymentTerminal) terminalClient.getPaymentTerminal());
                                Log.p("closed");
                            } catch (Exception ex) {
                                // A server failure after a successful batch still turns the result
                                // into an error, queues an exception email and attaches the
                                // exception to the status.
                                String errorMessage = bundle.getString("SERVER_COMM_ERROR");
                                Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getName() + ": closePaymentTerminal failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", ex);
                                Log.e(ex);
                                status.setError(true);
                                status.setMessage(errorMessage);
                                status.setException(ex);
                            }
                        } // synchronized
                    } else {
                        // The default text is replaced by the status message when that is
                        // non-empty; an email is queued either way and the status is forced to
                        // error.
                        String errorMessage = "Call to closeBatch returned false";

                        if (status != null) {
                            if (status.getMessage() != null && status.getMessage().isEmpty() == false) {
                                errorMessage = status.getMessage();
                            }
                        }

                        Log.p(errorMessage);
                        Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getName() + ": Call to closeBatch returned false: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "");
                        status.setError(true);
                        status.setMessage(errorMessage);
                    }
                } catch (Exception ex) {
                    // These catch blocks differ only in the email subject, which tells whether the
                    // failure happened during reconciliation and batch close or during the earlier
                    // synchronization steps.
                    String errorMessage = bundle.getString("SERVER_COMM_ERROR");
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getName() + ": closeStore failed in closeBatch: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", ex);
                    Log.e(ex);
                    status.setError(true);
                    status.setMessage(errorMessage);
                    status.setException(ex);
                }
            } catch (Exception ex) {
                String errorMessage = bundle.getString("SERVER_COMM_ERROR");
                Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getName() + ": closeStore failed: " + terminal.getName() + " (ID: " + terminal.getId() + ")", "", ex);
                Log.e(ex);
                status.setError(true);
                status.setMessage(errorMessage);
                status.setException(ex);
            }
        } catch (Exception ex) {
            // Catches exceptions raised by the inner handlers themselves, for example from
            // bundle.getString or addEmail, and reports them with the raw exception message.
            Log.e(ex);
            status.setError(true);
            status.setMessage(ex.getMessage());
        }

        return status;
    }

    /**
     * Returns a Report of the batch on success, otherwise a Status; with no terminal client it
     * returns a Status with no error set.
     */
    private static UIResponseEventMessage viewBatch(UIRequestEventMessage message, Store store, Terminal terminal, TerminalClient terminalClient) throws Exception {
        Status status = new Status();
        UIResponseEventMessage responseMessage = null;

        if (terminalClient != null) {
            boolean runLocal;

            // If local host then use the remote terminal the payment terminal is attached to
            if (terminalClient instanceof com.valvaza.terminal.pax.TerminalClient && (terminalClient.getPaymentTerminal().getIp().equals("127.0.0.1") || terminalClient.getPaymentTerminal().getIp().equals("USB"))) {
                Terminal remoteTerminal = store.getTerminal((com.valvaza.touchscreen.PaymentTerminal) terminalClient.getPaymentTerminal());

                if (remoteTerminal != null) {
                    String serverUrl = StoreClient.getUrl(remoteTerminal.getNetworkName());
                    // The forwarded GET to "<serverUrl>/paymentTerminal/<id>/viewBatch" must
                    // answer with a Report; any other reply becomes "Unable to view batch.".
                    RequestEventMessage viewBatchMessage = new RequestEventMessage("GET", serverUrl + "/paymentTerminal/" + terminalClient.getPaymentTerminal().getId() + "/viewBatch", null);
                    viewBatchMessage.setSourceId(terminal.getId());
                    viewBatchMessage.setHostAddress(terminal.getNetworkName());
                    viewBatchMessage.setDate(new Date());

                    if (viewBatchMessage.getTimeout() == 0) {
                        viewBatchMessage.setTimeout(Configuration.getIntegerParam("PAYMENT_SETTLEMENT_TIMEOUT", 300000));
                    }

                    ResponseEventMessage response = remoteTerminal.sendMessageAndWait(viewBatchMessage);
                    if (response != null && response.getMappable() instanceof Report) {
                        responseMessage = Application.generateResponseMessage(message, response.getMappable());
                    } else {
                        status.setError(true);
                        status.setMessage("Unable to view batch.");
                    }
                } else {
                    status.setError(true);
                    status.setMessage("Payment Terminal on " + terminal.getName() + " not found.");
                }

                // runLocal is false even when forwarding failed, so a local attempt is never made
                // for a forwarded device.
                runLocal = false;
            } else {
                runLocal = true;
            }

            if (runLocal) {
                try {
                    // The client's batch log is formatted for the receipt printer's normal and
                    // small line widths and placed in the report as a single block of lines.
                    ArrayList<String> log = terminalClient.logBatch(Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                    ArrayList<ArrayList<String>> lines = new ArrayList<>();
                    Report report = new Report();
                    lines.add(log);
                    report.setLines(lines);
                    responseMessage = Application.generateResponseMessage(message, report);
                } catch (Exception ex) {
                    Log.e(ex);
                    status.setError(true);
                    status.setMessage(ex.getMessage());
                }
            }
        }

        return responseMessage == null ? Application.generateResponseMessage(message, status) : responseMessage;
    }

    /**
     * Mirrors viewBatch but replies with a Status; father and reprintSignature are passed through
     * unchanged.
     */
    private static UIResponseEventMessage reprintLast(UIRequestEventMessage message, Store store, Terminal terminal, TerminalClient terminalClient, boolean father, boolean reprintSignature) throws Exception {
        Status status = new Status();
        UIResponseEventMessage responseMessage = null;

        if (terminalClient != null) {
            boolean runLocal;

            if (terminalClient instanceof com.valvaza.terminal.pax.TerminalClient && (terminalClient.getPaymentTerminal().getIp().equals("127.0.0.1") || terminalClient.getPaymentTerminal().getIp().equals("USB"))) {
                // If local host then use the remote terminal the payment terminal is attached to
                Terminal remoteTerminal = store.getTerminal((com.valvaza.touchscreen.PaymentTerminal) terminalClient.getPaymentTerminal());

                if (remoteTerminal != null) {
                    String serverUrl = StoreClient.getUrl(remoteTerminal.getNetworkName());
                    // The booleans are appended as "true" or "false", the values that
                    // handleRequest's reprintLast branch parses back with Boolean.parseBoolean.
                    RequestEventMessage reprintLastEvent = new RequestEventMessage("GET", serverUrl + "/paymentTerminal/" + terminalClient.getPaymentTerminal().getId() + "/reprintLast/" + father + "/" + reprintSignature, null);
                    reprintLastEvent.setSourceId(terminal.getId());
                    reprintLastEvent.setHostAddress(terminal.getNetworkName());
                    reprintLastEvent.setDate(new Date());

                    if (reprintLastEvent.getTimeout() == 0) {
                        reprintLastEvent.setTimeout(Configuration.getIntegerParam("PAYMENT_SETTLEMENT_TIMEOUT", 300000));
                    }

                    ResponseEventMessage response = remoteTerminal.sendMessageAndWait(reprintLastEvent);
                    if (response != null && response.getMappable() instanceof Status) {
                        responseMessage = Application.generateResponseMessage(message, response.getMappable());
                    } else {
                        status.setError(true);
                        status.setMessage("Unable to reprint last.");
                    }
                } else {
                    status.setError(true);
                    status.setMessage("Payment Terminal on " + terminal.getName() + " not found.");
                }

                runLocal = false;
            } else {
                runLocal = true;
            }

            if (runLocal) {
                try {
                    // A false result from the client becomes the error "Unable to reprint last.";
                    // a thrown exception reports its own message instead.
                    boolean reprinted = terminalClient.reprintLast(store, terminal, father, reprintSignature);

                    if (!reprinted) {
                        status.setError(true);
                        status.setMessage("Unable to reprint last.");
                    }

                    responseMessage = Application.generateResponseMessage(message, status);
                } catch (Exception ex) {
                    Log.e(ex);
                    status.setError(true);
                    status.setMessage(ex.getMessage());
                }
            }
        }

        // With no terminal client, or after any failure that left responseMessage unset, the local
        // status is returned.
        return responseMessage == null ? Application.generateResponseMessage(message, status) : responseMessage;
    }

}
