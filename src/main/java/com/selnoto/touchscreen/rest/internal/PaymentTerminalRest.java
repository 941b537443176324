/*
 * Routes requests for one payment terminal, picked by id from the path tokens, to operations on a
 * TerminalClient, and turns each outcome into a response message. The balance, add-balance,
 * transfer, adjust and cancel handlers share one pattern. Each checks that the requesting
 * terminal's own payment terminal has the requested id and that the body is a Payment. It then
 * starts a client session, runs one call, ends the session in a finally block and returns the
 * Payment with its response code and message set. Batch close turns the posted map into payments,
 * closes or force-closes the batch, then reconciles the returned payments with stored orders under
 * per-order write locks and rewrites the status message as a summary. Batch viewing and reprinting
 * return a Report or a Status; a failed check falls back to an error status.
 */
package com.selnoto.touchscreen.rest.internal;

import com.codename1.io.Log;
import com.selnoto.Contact;
import com.selnoto.MainSelection;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Report;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Holds no fields; every method is static, so calls share no state here beyond what Manager and
 * Configuration hold.
 */
public class PaymentTerminalRest {

    /**
     * Takes the next token as the payment terminal id and the one after as the action. Returns
     * null when tokens run out, the action is unknown or the HTTP method does not match, so the
     * caller must handle null. Example: tokens "5", "reprintLast", "true", "false" on a GET call
     * reprintLast with id "5", customerCopy true and merchantCopy false.
     */
    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage event, StringTokenizer tokenizer) throws Exception {
        ResponseEventMessage response = null;
        
        if (tokenizer.hasMoreElements()) {
            // The id stays a string here; each handler parses it with Long.parseLong, so a
            // non-numeric id throws NumberFormatException out of the handler before any try block.
            String id = tokenizer.nextToken();
            if (tokenizer.hasMoreTokens()) {
                switch(tokenizer.nextToken()) {
                    case "adjust":
                        if (event.isPost()) {
                            response = adjust(event, store, terminal, id);
                        }
                        break;
                    case "cancel":
                        if (event.isPost()) {
                            response = cancel(event, store, terminal, id);
                        }
                        break;
                    case "close":
                        if (event.isPost()) {
                            response = close(event, store, terminal, id, false);
                        }
                        break;
                    case "forceClose":
                        if (event.isPost()) {
                            response = close(event, store, terminal, id, true);
                        }
                        break;
                    case "viewBatch":
                        if (event.isGet()) {
                            response = viewBatch(event, store, terminal, id);
                        }
                        break;
                    case "reprintLast":
                        // reprintLast needs two more tokens, the customer and the merchant copy
                        // flags; Boolean.parseBoolean yields true only for "true" in any case, so
                        // any other text means false.
                        if (tokenizer.hasMoreElements()) {
                            String customerCopyText = tokenizer.nextToken();
                            if (tokenizer.hasMoreElements() && event.isGet()) {
                                response = reprintLast(event, store, terminal, id, Boolean.parseBoolean(customerCopyText), Boolean.parseBoolean(tokenizer.nextToken()));
                            }
                        }
                        break;
                    case "transfer" :
                        if (event.isPost()) {
                            response = transfer(event, store, terminal, id);
                        }
                        break;
                    case "balance":
                        if (event.isPost()) {
                            response = getBalance(event, store, terminal, id);
                        }
                        break;
                    case "addBalance":
                        if (event.isPost()) {
                            response = addBalance(event, store, terminal, id);
                        }
                        break;
                }
            } else {
                // With only an id and no action, a GET returns the store's payment terminal with
                // that id.
                if (event.isGet()) {
                    response = Application.generateResponseMessage(event, store.getPaymentTerminal(Long.parseLong(id)));
                }
            }
        }
        return response;
        
    }

        
    /**
     * Returns the posted Payment after the client's balance query. If the id does not match, the
     * body is not a Payment or no client exists, it returns an "Invalid Request" status instead. A
     * fresh empty Contact is passed to the client and not returned. If startSession returns false,
     * the payment is returned as posted. An exception from any client call, startSession included,
     * is logged and becomes response code "1" with the exception message.
     */
    private static ResponseEventMessage getBalance(RequestEventMessage event, Store store, Terminal terminal, String id) throws Exception {
        ResponseEventMessage response = null;
        if (terminal.getPaymentTerminal() != null) {
            if (terminal.getPaymentTerminal().getId() == Long.parseLong(id)) {
                if (event.getMappable() instanceof Payment) {
                    Log.p("payment");
                    Payment payment = (Payment)event.getMappable();
                    Contact contact = new Contact();
                    TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
                    if (tc != null) {
                        try {
                            Log.p("start session");
                            if (tc.startSession(store, payment.getTerminal())) {
                                try {
                                    Log.p("tc.adjust");
                                    // A false result must not leave a success code: a code of "0"
                                    // is turned into "1", while any other code the client set is
                                    // kept.
                                    if (!tc.getBalance(store, payment.getTerminal(), payment, contact)) {
                                        if(payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                            payment.setResponseCode("1");
                                        }
                                    }

                                } finally {
                                    Log.p("endsession");
                                    // Ending the session in finally keeps the client's session
                                    // closed even when getBalance throws.
                                    tc.endSession(store, payment.getTerminal());
                                }
                            }
                        } catch (Exception e) {
                            Log.e(e);
                            payment.setResponseCode("1");
                            payment.setResponseMsg(e.getMessage());
                        }
                        response = Application.generateResponseMessage(event, payment);
                        
                    }
                }
            }
        }
        return (response != null) ? response : Application.generateResponseMessage(event, Application.generateErrorStatus("Invalid Request"));
    }
    
    /**
     * Follows the same session and response-code pattern as getBalance, but calls the client's
     * addBalance.
     */
    private static ResponseEventMessage addBalance(RequestEventMessage event, Store store, Terminal terminal, String id) throws Exception {
        ResponseEventMessage response = null;
        if (terminal.getPaymentTerminal() != null) {
            if (terminal.getPaymentTerminal().getId() == Long.parseLong(id)) {
                if (event.getMappable() instanceof Payment) {
                    Log.p("payment");
                    Payment payment = (Payment)event.getMappable();
                    Contact contact = new Contact();
                    TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
                    if (tc != null) {
                        try {
                            Log.p("start session");
                            if (tc.startSession(store, payment.getTerminal())) {
                                try {
                                    Log.p("tc.addBalance");
                                    if (!tc.addBalance(store, payment.getTerminal(), payment, contact)) {
                                        if(payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                            payment.setResponseCode("1");
                                        }
                                    }

                                } finally {
                                    Log.p("endsession");
                                    tc.endSession(store, payment.getTerminal());
                                }
                            }
                        } catch (Exception e) {
                            Log.e(e);
                            payment.setResponseCode("1");
                            payment.setResponseMsg(e.getMessage());
                        }
                        response = Application.generateResponseMessage(event, payment);
                        
                    }
                }
            }
        }
        return (response != null) ? response : Application.generateResponseMessage(event, Application.generateErrorStatus("Invalid Request"));
    }
    
    /**
     * Follows the same pattern as getBalance, calling transferBalance with the posted payment only
     * and no Contact.
     */
    private static ResponseEventMessage transfer(RequestEventMessage event, Store store, Terminal terminal, String id) throws Exception {
        ResponseEventMessage response = null;
        if (terminal.getPaymentTerminal() != null) {
            if (terminal.getPaymentTerminal().getId() == Long.parseLong(id)) {
                if (event.getMappable() instanceof Payment) {
                    Log.p("payment");
                    Payment payment = (Payment)event.getMappable();
                    TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
                    if (tc != null) {
                        try {
                            Log.p("start session");
                            if (tc.startSession(store, payment.getTerminal())) {
                                try {
                                    Log.p("tc.transferBalance");
                                    if (!tc.transferBalance(store, payment.getTerminal(), payment)) {
                                        if(payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                            payment.setResponseCode("1");
                                        }
                                    }

                                } finally {
                                    Log.p("endsession");
                                    tc.endSession(store, payment.getTerminal());
                                }
                            }
                        } catch (Exception e) {
                            Log.e(e);
                            payment.setResponseCode("1");
                            payment.setResponseMsg(e.getMessage());
                        }
                        response = Application.generateResponseMessage(event, payment);
                        
                    }
                }
            }
        }
        return (response != null) ? response : Application.generateResponseMessage(event, Application.generateErrorStatus("Invalid Request"));
    }
    
    /**
     * Follows the same pattern as getBalance; the subtotal, surcharge, change, gratuity and tip
     * handed to the client are all read from the posted payment itself.
     */
    private static ResponseEventMessage adjust(RequestEventMessage event, Store store, Terminal terminal, String id) throws Exception {
        ResponseEventMessage response = null;
        if (terminal.getPaymentTerminal() != null) {
            if (terminal.getPaymentTerminal().getId() == Long.parseLong(id)) {
                if (event.getMappable() instanceof Payment) {
                    Log.p("payment");
                    Payment payment = (Payment)event.getMappable();
                    Contact contact = new Contact();
                    TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
                    if (tc != null) {
                        try {
                            Log.p("start session");
                            if (tc.startSession(store, payment.getTerminal())) {
                                try {
                                    Log.p("tc.adjust");
                                    if (!tc.adjust(store, payment.getTerminal(), payment, contact, 
                                            payment.getSubTotal(), payment.getSurcharge(), payment.getChange(),payment.getGratuity(), payment.getTip())) {
                                        if(payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                            payment.setResponseCode("1");
                                        }
                                    }

                                } finally {
                                    Log.p("endsession");
                                    tc.endSession(store, payment.getTerminal());
                                }
                            }
                        } catch (Exception e) {
                            Log.e(e);
                            payment.setResponseCode("1");
                            payment.setResponseMsg(e.getMessage());
                        }
                        response = Application.generateResponseMessage(event, payment);
                        
                    }
                }
            }
        }
        return (response != null) ? response : Application.generateResponseMessage(event, Application.generateErrorStatus("Invalid Request"));
    }

    /**
     * Follows the same session and response-code pattern as getBalance, calling the client's
     * cancel; nothing is logged except exceptions.
     */
    private static ResponseEventMessage cancel(RequestEventMessage event, Store store, Terminal terminal, String id) throws Exception {
        ResponseEventMessage response = null;
        if (terminal.getPaymentTerminal() != null) {
            if (terminal.getPaymentTerminal().getId() == Long.parseLong(id)) {
                if (event.getMappable() instanceof Payment) {
                    Payment payment = (Payment)event.getMappable();
                    Contact contact = new Contact();
                    TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
                    if (tc != null) {
                        try {
                            if (tc.startSession(store, payment.getTerminal())) {
                                try {
                                    if (!tc.cancel(store, payment.getTerminal(), payment, contact)) {
                                        if(payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                                            payment.setResponseCode("1");
                                        }
                                    }

                                } finally {
                                    tc.endSession(store, payment.getTerminal());
                                }
                            }
                        } catch (Exception e) {
                            Log.e(e);
                            payment.setResponseCode("1");
                            payment.setResponseMsg(e.getMessage());
                        }
                        response = Application.generateResponseMessage(event, payment);
                        
                    }
                }
            }
        }
        return (response != null) ? response : Application.generateResponseMessage(event, Application.generateErrorStatus("Invalid Request"));
    }
    
    /**
     * Closes, or with forceClose force-closes, the batch for the matching payment terminal,
     * answering with a Status. The body must be a MappableMap whose values are field maps. If
     * startSession returns false, the status is flagged as an error. If the id does not match, the
     * body has the wrong type or no client exists, the answer is a "Close failed" error status.
     */
    private static ResponseEventMessage close(RequestEventMessage event, Store store, Terminal terminal, String id, boolean forceClose) throws Exception {
        Status status = new Status();
        ResponseEventMessage response = null;
        if (terminal.getPaymentTerminal() != null) {
            if (terminal.getPaymentTerminal().getId() == Long.parseLong(id)) {
                if (event.getMappable() instanceof MappableMap) {
                    MappingFactoryAdapter mappingFactory = CustomerOrderRest.getMappingFactoryAdapter(store);
                    Map map = ((MappableMap)event.getMappable()).getMap();
                    new Contact();
                    TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
                    // A TreeMap orders payments by string key, so keys "10" and "9" reach the
                    // client in the order "10", "9".
                    TreeMap payments = new TreeMap<>();
                    
                    Iterator<Map.Entry<String, Map<String, Object>>> it = map.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Map<String, Object>> entry = it.next();
                        // Each posted field map is built into a com.selnoto.Payment by the store's
                        // mapping factory, before the client is checked for null.
                        payments.put(entry.getKey(), mappingFactory.create(com.selnoto.Payment.class, entry.getValue()));
                    }
                    
                    if (tc != null) {
                        try {
                            // The session is opened on the requesting terminal itself, not on a
                            // terminal taken from a payment.
                            if (tc.startSession(store, terminal)) {
                                try {
                                    status = forceClose? tc.forceCloseBatch(store, terminal, payments) 
                                            : tc.closeBatch(store, terminal, payments);
                                    // Runs inside the session's try block, so an exception while
                                    // reconciling orders is caught below and replaces the status
                                    // with an error and that exception's message.
                                    processCloseBatchResponse(status, forceClose);
                                } finally {
                                    tc.endSession(store, terminal);
                                }
                            } else {
                                status.setError(true);
                            }
                        } catch (Exception e) {
                            Log.e(e);
                            status.setError(true);
                            status.setMessage(e.getMessage());
                        }               
                        response = Application.generateResponseMessage(event, status);
                    }
                }
            }
        }                    
        return (response != null) ? response : Application.generateResponseMessage(event, Application.generateErrorStatus("Close failed"));
        
    }
    
    /**
     * Reconciles a close-batch result with stored orders. It acts only when the status payload is
     * a MappableMap whose "root" entry is a list of payment maps, and each item is cast to
     * Payment. Each payment whose remote id maps to an order is updated on that order and written.
     * Payments with reference numbers above 9000 are counted and totalled, and on forceClose also
     * voided. When any were counted, the status message becomes a summary. It is public so other
     * close paths can reuse it.
     */
    public static void processCloseBatchResponse(Status status, boolean forceClose) throws Exception {
        if(status.getStatus() != null && status.getStatus() instanceof MappableMap) {
            List<Mappable> paymentList = ObjectMapper.generateMappables((List)((MappableMap)status.getStatus()).getMap().get("root"));
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            StringBuilder orderNumbers = new StringBuilder();
            long totals = 0;
            int numVoided = 0;
            for (Mappable m : paymentList) {
                Payment payment = (Payment) m;
                // A payment with no known order is skipped entirely and is neither written nor
                // counted.
                String orderRemoteId = Manager.getOrderManager().getOrderRemoteIdByPaymentRemoteId(payment.getRemoteId());
                if(orderRemoteId != null) {
                    // The write lock on the order's remote id is held for every change to that
                    // order and its payment; the finally block below always releases it, even when
                    // parsing or writing throws.
                    orderSafe.lockWriteLock(orderRemoteId);
                    try {
                        CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
                        Payment orderPayment = (Payment) order.getPayment(payment.getRemoteId());
                        orderPayment.setReferenceNumber(payment.getReferenceNumber());
                        orderPayment.setApproval(payment.getApproval());
                        // Long.parseLong throws NumberFormatException for a non-numeric reference
                        // number; the lock is still released.
                        if (payment.getReferenceNumber() != null && Long.parseLong(payment.getReferenceNumber()) > 9000) {
                            if (forceClose) {
                                // On an open order the payment is only marked voided; the order
                                // itself is not rewritten here, only the payment below.
                                if (!order.isClosed()) {
                                    orderPayment.setVoidBy(Manager.getUser());
                                } else {
                                    //closed order: update it through a backup manager and rewrite it
                                    OrderBackupManager orderBackupManager = new OrderBackupManager();
                                    try {
                                        // The order is registered with the backup manager before
                                        // it is changed, and the finally block releases the
                                        // manager whether the rewrite succeeds or throws.
                                        orderBackupManager.setOrder(order);
                                        //if it's the only payment on the order, make it complimentary
                                        if (order.getAmountPaid() - orderPayment.getSubTotal() == 0) {
                                            for (MainSelection selection : order.getActiveSelections()) {
                                                selection.setComplimentaryId(-1);
                                                selection.setComplimentaryName("SAF Failure");
                                                selection.setComplimentaryPercentage(10000);
                                                selection.setComplimentaryBy(Manager.getUser());
                                                selection.setComplimentaryDescription("");
                                            }
                                        }

                                        orderPayment.setVoidBy(Manager.getUser());
                                        // The order is reclosed only when voiding the payment
                                        // leaves no balance due.
                                        if (order.getBalanceDue() == 0) {
                                            order.close();
                                        }

                                        Manager.getOrderManager().writeOrder(order, orderBackupManager, (User) order.getServer(), false, false);

                                        // The support email is queued only when an email manager
                                        // exists; its body is the order serialized by the default
                                        // mapper, and the terminal part of the subject is left out
                                        // when there is no current terminal.
                                        if (Manager.getEmailManager() != null) {
                                            Manager.getEmailManager().addEmail(Configuration.getSupportEmail(), "", "", Manager.getStore().getName() + ": SAF Failure"
                                                    + (Manager.getTerminal() == null ? "" : (": " + Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")")),
                                                    ObjectMapperProvider.getDefaultMapper().writeValueAsString(order));
                                        }
                                    } finally {
                                        orderBackupManager.release();
                                    }
                                }
                            }
                                
                            // Counting and totalling happen for a normal close as well; only
                            // voiding depends on forceClose.
                            numVoided++;
                            //-9 is the refund order type
                            if (order.getType() == CustomerOrder.TYPE_REFUND) {
                                // Example: a sale payment of 1500 and a refund payment of 500 give
                                // a total of 1000.
                                totals -= orderPayment.getTotal();
                            } else {
                                totals += orderPayment.getTotal();
                            }
                        }
                        // Every payment matched to an order is written, whether or not it crossed
                        // the threshold, so the copied reference number and approval persist.
                        Payment.writePayment(orderPayment, false);
                    } finally {
                        orderSafe.unlockWriteLock(orderRemoteId);
                    }
                }
            }

            // With nothing counted, the status message from the client is left untouched.
            if (numVoided > 0) {
                orderNumbers.append("SAF Failure:\n\n");
                
                if (forceClose) {
                    orderNumbers.append("Payments Voided:       ");
                    orderNumbers.append(numVoided);
                    orderNumbers.append("\nVoided Total:          ");
                    orderNumbers.append(Formatter.formatAmount(totals));
                    if (status.getMessage() != null && !status.getMessage().isEmpty()) {
                        // Inserting the blank lines first and then the message, both at position
                        // 0, puts the client's message ahead: "Closed" becomes "Closed", a blank
                        // line, then "SAF Failure:" and the counts.
                        orderNumbers.insert(0, "\n\n");
                        orderNumbers.insert(0, status.getMessage());
                    }
                } else {
                    orderNumbers.append("Payments:       ");
                    orderNumbers.append(numVoided);
                    orderNumbers.append("\nTotal:          ");
                    orderNumbers.append(Formatter.formatAmount(totals));
                    if (status.getMessage() != null && !status.getMessage().isEmpty()) {
                        orderNumbers.insert(0, "\n\n");
                        orderNumbers.insert(0, status.getMessage());
                    }
                }
                

                status.setMessage(orderNumbers.toString());
            }
        }
    }

    /**
     * Returns the client's batch log as a Report with one page of lines, formatted to the
     * configured normal and small receipt widths. No session is started around the call. An
     * exception yields a Status flagged as an error with its message. An id mismatch or a missing
     * client returns the Status as constructed, with no error flag set here.
     */
    private static ResponseEventMessage viewBatch(RequestEventMessage event, Store store, Terminal terminal, String id) throws  Exception {
        Status status = new Status();
        ResponseEventMessage response = null;
        if (terminal.getPaymentTerminal() != null) {
            if (terminal.getPaymentTerminal().getId() == Long.parseLong(id)) {
                TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
                if (tc != null) {
                    try {                    
                        ArrayList<String> lines = tc.logBatch(Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterCharsPerLineSmall());
                        
                        ArrayList<ArrayList<String>> list = new ArrayList<>();
                        Report report = new Report();
                        // Report takes a list of line lists, so the single log is wrapped as the
                        // only entry.
                        list.add(lines);
                        report.setLines(list);
                        response = Application.generateResponseMessage(event, report);
                    } catch (Exception e) {
                        Log.e(e);
                        status.setError(true);
                        status.setMessage(e.getMessage());
                    }               
                }
            }
        }
        return (response != null) ? response : Application.generateResponseMessage(event, status);
    }
    
    /**
     * Asks the client to reprint the last receipt with the requested copies. A false result or an
     * exception produces an error Status with a message. An id mismatch or a missing client
     * returns the Status as constructed.
     */
    private static ResponseEventMessage reprintLast(RequestEventMessage event, Store store, Terminal terminal, String id, boolean customerCopy, boolean merchantCopy) throws  Exception {
        Status status = new Status();
        ResponseEventMessage response = null;
        if (terminal.getPaymentTerminal() != null) {
            if (terminal.getPaymentTerminal().getId() == Long.parseLong(id)) {
                TerminalClient tc = Manager.getTerminalClient(store, terminal.getPaymentTerminal());
                if (tc != null) {
                    try {                    
                        if(!tc.reprintLast(store, terminal, customerCopy, merchantCopy)) {
                            status.setError(true);
                            status.setMessage("Unable to reprint last.");
                        }
                        response = Application.generateResponseMessage(event, status);
                    } catch (Exception e) {
                        Log.e(e);
                        status.setError(true);
                        status.setMessage(e.getMessage());
                    }               
                }
            }
        }
        return (response != null) ? response : Application.generateResponseMessage(event, status);
    }
    
}
