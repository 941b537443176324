/*
 * Runs card payments on a networked payment terminal by sending each operation as a JSON
 * transaction request over a WebSocket and blocking until the final reply arrives. Each operation
 * builds a Request whose header carries a flow id made from the terminal id and a counter. It then
 * calls sendMessageAndWait, which opens a fresh EventSocket, registers a listener under that flow
 * id in a static map shared by every instance, sends the request and waits on the listener. The
 * socket's message thread parses incoming JSON, skips intermediate statuses and passes final
 * replies to fireEvent, which finds the listener and wakes the caller. A "completed" status copies
 * the reply into the Payment; any other status copies the terminal's error code and text.
 */
package com.selnoto.terminal.ingenico.nua;

import com.codename1.io.Log;
import com.codename1.io.SocketConnection;
import com.codename1.io.websocket.WebSocket;
import com.codename1.io.websocket.WebSocketState;
import com.codename1.util.EasyThread;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.CreditCard;
import com.selnoto.net.Security;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.Status;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class TerminalClient extends TerminalClientAdapter {
    /**
     * Pending requests keyed by flow id. The map is static, so it is shared by every
     * TerminalClient, and each access to it synchronizes on the map itself.
     */
    protected final static HashMap<String, ExclusiveEventMessageListener> exclusiveEventMessageListeners = new HashMap<String, ExclusiveEventMessageListener>();

    public TerminalClient(  Security.TrustedHostNames trustedHostNames, 
                            PaymentTerminal paymentTerminal) {
        super(trustedHostNames, paymentTerminal);
    }    

    /**
     * One listener exists per outstanding request. The sending thread holds this object's monitor
     * from before the send until its wait releases it, and fireEvent is synchronized on the same
     * object, so a reply cannot be signalled before the wait has started.
     */
    public class ExclusiveEventMessageListener {
        protected Request request;
        protected Response response;
        
        public ExclusiveEventMessageListener(Request request) {
            this.request = request;
        }

        /**
         * Unregisters itself first, so a later reply with the same flow id is not routed here. It
         * then stores the reply and wakes the single thread waiting in sendMessageAndWait.
         */
        public synchronized void fireEvent(Response response) {
            TerminalClient.this.removeExclusiveEventMessageListener(request);
            this.response = response;
            this.notify();
        }
        
        /**
         * Stays null when the wait ended by timeout or by removeExclusiveEventMessageListeners,
         * not by a reply.
         */
        public Response getResponse() {
            return response;
        }
    }
    
    /**
     * Synchronized on the client, so one instance handles one request at a time. Each call opens
     * its own socket and closes it in the finally block. If the socket is not open after
     * connecting, no listener is registered, the response stays null and the exception below is
     * thrown.
     */
    private synchronized Response sendMessageAndWait(Store store, Terminal terminal, Request request) throws Exception {
        EventSocket eventSocket = new EventSocket(this, paymentTerminal);
        eventSocket.setDebug(paymentTerminal.isDebug());
        // Turns on reconnecting while the request is outstanding. EventSocket.close sets the
        // interval back to 0 so the closed socket is not reopened.
        eventSocket.autoReconnect(10000);
        eventSocket.connect(Configuration.getSocketConnectTimeout());
        Response response = null;
        try {
            if (eventSocket.isOpen()) {
                ExclusiveEventMessageListener exclusiveEventMessageListener = new ExclusiveEventMessageListener(request);
                addExclusiveEventMessageListener(request, exclusiveEventMessageListener);
                // The send happens inside the listener's monitor. A reply handled on the message
                // thread before wait() starts then blocks in fireEvent until the monitor is
                // released. Sending outside the block could let the notify fire first and leave
                // the caller waiting the full timeout.
                synchronized(exclusiveEventMessageListener) {
                    eventSocket.sendMessage(request);
                    // A null read timeout becomes 0, which makes Object.wait block with no time
                    // limit until notified.
                    exclusiveEventMessageListener.wait(paymentTerminal.getReadTimeout() == null ? 0 : paymentTerminal.getReadTimeout());
                    response = exclusiveEventMessageListener.getResponse();
                }
                // Drops the registration after a timeout or a close wake. After a delivered reply
                // the entry is already gone, and remove just returns null.
                removeExclusiveEventMessageListener(request);
            }
        } finally {
            eventSocket.close();                    
        }
        // A null response covers three cases: the socket never opened, the wait timed out, or the
        // socket closed or failed before a final reply. All three report the same connect message.
        if (response == null) {
            throw new Exception("Unable to connect ws://" + paymentTerminal.getIp() + ":" + paymentTerminal.getPort());
        }
        return response;
    }

    /**
     * Per-instance counter used in flow ids, incremented after use. For terminal id 7 the first
     * flow id is "7-1", the next "7-2".
     */
    protected int transactionId = 1;
    @Override
    public Status closeBatch(Store store, 
                             Terminal terminal, 
                             TreeMap<String, Payment> adjusts) throws Exception {
        // Closing a batch sends the same settlement request as forcing one.
        return forceCloseBatch(store, terminal, adjusts);
    }

    @Override
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> map) throws Exception {
        // The Status is returned as constructed when the terminal reports "completed". Only the
        // failure branch sets its code and message.
        Status status = new Status();
        Request request = new Request();
        Message message = new Message();
        Header header = new Header();
        Resource requestResource = new Resource();
        HashMap<String, Currency> amount = new HashMap<>();
        
        request.setMessage(message);
        message.setHeader(header);
        message.setResource(requestResource);

        header.setFlow_id(terminal.getId() + "-" + (transactionId++));
        header.setEndpoint("/NAR/v1/transaction");
        // A settlement request carries only the endpoint, flow id and transaction type, with no
        // amounts or references.
        requestResource.setTxn_type("settlement");

        Response response = sendMessageAndWait(store, terminal, request);
        if (response.getMessage() != null && 
            response.getMessage().getResource() != null && 
            response.getMessage().getResource().getStatus().equalsIgnoreCase("completed")) {
        } else {
            ErrorInfo errorInfo = response.getMessage().getResource().getErrorInfo();
            if (errorInfo != null) {
                // An errorInfo object is preferred over the flat error_info_code and
                // error_info_text fields. A code of "0" is reported as 1, so a failed settlement
                // never carries 0: "0" gives 1, "12" gives 12. A non-numeric code makes parseInt
                // throw NumberFormatException.
                status.setCode(Integer.parseInt(response.getMessage().getResource().getErrorInfo().getCode().equals("0") ? "1" : response.getMessage().getResource().getErrorInfo().getCode()));
                status.setMessage(response.getMessage().getResource().getErrorInfo().getText());
            } else {
                status.setCode(Integer.parseInt(response.getMessage().getResource().getError_info_code().equals("0") ? "1" : response.getMessage().getResource().getError_info_code()));
                status.setMessage(response.getMessage().getResource().getError_info_text());
            }
        }
        return status;
    }
    
    @Override
    public boolean openBatch(Store store, Terminal terminal) throws Exception {
        // No request is sent; every settlement starts from the terminal's own state.
        return true;
    }

    /**
     * Upper-cases the terminal's card name before matching, so "visa" and "Visa" both map to VISA.
     * Names that match no case become OTHER, and a null name throws NullPointerException at
     * toUpperCase.
     */
    private int getCardType(String custCardType) {
        int cardType;
        switch (custCardType.toUpperCase()) {
            case "AMEX": 
                cardType = CreditCard.AMEX;
                break;
            case "VISA": 
                cardType = CreditCard.VISA;
                break;
            case "MASTERCARD": 
                cardType = CreditCard.MASTER_CARD;
                break;
            case "DISCOVER": 
                cardType = CreditCard.DISCOVER;
                break;
            case "DINERS":
                cardType = CreditCard.DINERS;
                break;
            case "CARD BLANCE": 
                cardType = CreditCard.CARTE_BLANCHE;
                break;
            case "JCB": 
                cardType = CreditCard.JCB;
                break;
            default:
                cardType = CreditCard.OTHER;
        }        
        return cardType;
    }

    /**
     * Matches case-sensitively, unlike getCardType, so "swipe" in lower case falls to MANUAL, as
     * does any unknown mode. A null mode throws NullPointerException in the switch.
     */
    private int getCardEntryMode(String entryMode) {
        int cardEntryMode;
        switch (entryMode) {
            case "SWIPE": 
                cardEntryMode = Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE;
                break;
            case "INSERT": 
                cardEntryMode = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP;
                break;
            case "TAP": 
                cardEntryMode = Payment.PAYMENT_CARD_ENTRY_MODE_TAP;
                break;
            default:
                cardEntryMode = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
        }        
        return cardEntryMode;
    }
    
    @Override
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // A sale is an authorization with capture, sent as txn_type "sale".
        return authorizeCapture(store, terminal, payment, contact, true);
    }

    /**
     * Copies an approved reply into the payment, using response code "0" as the approval marker
     * that the failure paths avoid. The reference number comes from ref_number when non-empty,
     * otherwise from ref_num. emvAid is stored only when present, and final_amt, when given, goes
     * to Payment.applyApprovedAmount. Always returns true.
     */
    private boolean processApproval(Store store, Payment payment, Response response, Contact contact) {
        Resource resource = response.getMessage().getResource();
        payment.setResponseCode("0");
        payment.setReferenceNumber(resource.getRef_number() != null && !resource.getRef_number().isEmpty() ? resource.getRef_number() : resource.getRef_num());
        payment.setApproval(resource.getHost_approval_code());
        payment.setNumber(resource.getPan());
        payment.setCardType(getCardType(resource.getCust_card_type()));
        payment.setCardEntryMode(getCardEntryMode(resource.getEntry_mode()));
        if (resource.getEmv_aid() != null && !resource.getEmv_aid().isEmpty()) {
            payment.setValue("emvAid", resource.getEmv_aid());
        }
        if (resource.getAmount() != null && resource.getAmount().get("final_amt") != null) {
            Payment.applyApprovedAmount(store, payment,  resource.getAmount().get("final_amt").getValue());
        }
        return true;
    }
    
    @Override
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // An authorization without capture is sent as txn_type "preauth".
        return authorizeCapture(store, terminal, payment, contact, false);
    }

    /**
     * Both credit types map to "credit". Any other payment type yields null, which is then set as
     * the request's payment type.
     */
    private String getPaymentType(int paymentType) {
        String paymentTypeString = null;
        switch (paymentType) {
            case Payment.PAYMENT_CREDIT:
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                paymentTypeString = "credit";
                break;
            case Payment.PAYMENT_DEBIT:
                paymentTypeString = "debit";
                break;
            case Payment.PAYMENT_GIFT:
                paymentTypeString = "gift";
                break;
        }
        return paymentTypeString;
    }

    /**
     * Builds a sale or preauth request from the payment, with total, tip and tax in an amount map
     * keyed by name. It sends the request and turns the reply into either an approved payment or a
     * response code and message. Returns true only on a "completed" status.
     */
    private boolean authorizeCapture(Store store, Terminal terminal, Payment payment, Contact contact, boolean capture) throws Exception {
        Request request = new Request();
        Message message = new Message();
        Header header = new Header();
        Resource requestResource = new Resource();
        HashMap<String, Currency> amount = new HashMap<>();
        
        request.setMessage(message);
        message.setHeader(header);
        message.setResource(requestResource);

        header.setFlow_id(terminal.getId() + "-" + (transactionId++));
        header.setEndpoint("/NAR/v1/transaction");
        requestResource.setTxn_type(capture ? "sale" : "preauth");
        
        requestResource.setPayment_type(getPaymentType(payment.getType()));
        // The payment's remote id is sent as the check number.
        requestResource.setCheck_number(payment.getRemoteId());
        requestResource.setAmount(amount);
        
        Currency total = new Currency();
        amount.put("total", total);
        // The total is sent as-is; tip and tax are extra breakdown entries added only when
        // non-zero.
        total.setValue(payment.getTotal());

        // Tip and gratuity are combined into one "tip" entry. For example, tip 200 and gratuity
        // 150 send a tip of 350.
        if (payment.getTip() != 0 || payment.getGratuity() != 0) {
            Currency tip = new Currency();
            amount.put("tip", tip);
            tip.setValue(payment.getTip() + payment.getGratuity());
        }
        
        if (payment.getTax() != 0) {
            Currency tax = new Currency();
            amount.put("tax", tax);
            tax.setValue(payment.getTax());
        }
        
        Response response = sendMessageAndWait(store, terminal, request);
        // A reply counts as success only when message and resource are present and the status
        // equals "completed", ignoring case. Any other status takes the failure branch.
        if (response.getMessage() != null && 
            response.getMessage().getResource() != null && 
            response.getMessage().getResource().getStatus().equalsIgnoreCase("completed")) {
            return processApproval(store, payment, response, contact);
        } else {
            ErrorInfo errorInfo = response.getMessage().getResource().getErrorInfo();
            if (errorInfo != null) {
                // A failure code of "0" is stored as "1", so a declined payment never carries the
                // "0" code that processApproval writes for approval.
                payment.setResponseCode(response.getMessage().getResource().getErrorInfo().getCode().equals("0") ? "1" : response.getMessage().getResource().getErrorInfo().getCode());
                payment.setResponseMsg(response.getMessage().getResource().getErrorInfo().getText());
            } else {
                payment.setResponseCode(response.getMessage().getResource().getError_info_code().equals("0") ? "1" : response.getMessage().getResource().getError_info_code());
                payment.setResponseMsg(response.getMessage().getResource().getError_info_text());
            }
            return false;
        }
    }
    
    @Override
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // Sends a "refund" built like a sale, with total and optional tax but no tip entry.
        // Success and failure are handled the same way as in authorizeCapture.
        Request request = new Request();
        Message message = new Message();
        Header header = new Header();
        Resource requestResource = new Resource();
        HashMap<String, Currency> amount = new HashMap<>();
        
        request.setMessage(message);
        message.setHeader(header);
        message.setResource(requestResource);

        header.setFlow_id(terminal.getId() + "-" + (transactionId++));
        header.setEndpoint("/NAR/v1/transaction");
        requestResource.setTxn_type("refund");
        
        requestResource.setPayment_type(getPaymentType(payment.getType()));
        requestResource.setCheck_number(payment.getRemoteId());
        requestResource.setAmount(amount);
        
        Currency total = new Currency();
        amount.put("total", total);
        total.setValue(payment.getTotal());

        if (payment.getTax() != 0) {
            Currency tax = new Currency();
            amount.put("tax", tax);
            tax.setValue(payment.getTax());
        }
        
        Response response = sendMessageAndWait(store, terminal, request);
        if (response.getMessage() != null && 
            response.getMessage().getResource() != null && 
            response.getMessage().getResource().getStatus().equalsIgnoreCase("completed")) {
            return processApproval(store, payment, response, contact);
        } else {
            ErrorInfo errorInfo = response.getMessage().getResource().getErrorInfo();
            if (errorInfo != null) {
                payment.setResponseCode(response.getMessage().getResource().getErrorInfo().getCode().equals("0") ? "1" : response.getMessage().getResource().getErrorInfo().getCode());
                payment.setResponseMsg(response.getMessage().getResource().getErrorInfo().getText());
            } else {
                payment.setResponseCode(response.getMessage().getResource().getError_info_code().equals("0") ? "1" : response.getMessage().getResource().getError_info_code());
                payment.setResponseMsg(response.getMessage().getResource().getError_info_text());
            }
            return false;
        }
    }
    
    @Override
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // Sends a "force_sale" with the same amounts as a refund. Success and failure are handled
        // the same way as in authorizeCapture.
        Request request = new Request();
        Message message = new Message();
        Header header = new Header();
        Resource requestResource = new Resource();
        HashMap<String, Currency> amount = new HashMap<>();
        
        request.setMessage(message);
        message.setHeader(header);
        message.setResource(requestResource);

        header.setFlow_id(terminal.getId() + "-" + (transactionId++));
        header.setEndpoint("/NAR/v1/transaction");
        requestResource.setTxn_type("force_sale");
        
        requestResource.setPayment_type(getPaymentType(payment.getType()));
        requestResource.setCheck_number(payment.getRemoteId());
        requestResource.setAmount(amount);
        
        Currency total = new Currency();
        amount.put("total", total);
        total.setValue(payment.getTotal());

        if (payment.getTax() != 0) {
            Currency tax = new Currency();
            amount.put("tax", tax);
            tax.setValue(payment.getTax());
        }
        
        Response response = sendMessageAndWait(store, terminal, request);
        if (response.getMessage() != null && 
            response.getMessage().getResource() != null && 
            response.getMessage().getResource().getStatus().equalsIgnoreCase("completed")) {
            return processApproval(store, payment, response, contact);
        } else {
            ErrorInfo errorInfo = response.getMessage().getResource().getErrorInfo();
            if (errorInfo != null) {
                payment.setResponseCode(response.getMessage().getResource().getErrorInfo().getCode().equals("0") ? "1" : response.getMessage().getResource().getErrorInfo().getCode());
                payment.setResponseMsg(response.getMessage().getResource().getErrorInfo().getText());
            } else {
                payment.setResponseCode(response.getMessage().getResource().getError_info_code().equals("0") ? "1" : response.getMessage().getResource().getError_info_code());
                payment.setResponseMsg(response.getMessage().getResource().getError_info_text());
            }
            return false;
        }
    }
    
    @Override
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // Voids a payment by its stored reference number, with no amounts. Auth-only payments use
        // "void_preauth"; every other type uses "void".
        Request request = new Request();
        Message message = new Message();
        Header header = new Header();
        Resource requestResource = new Resource();
        HashMap<String, Currency> amount = new HashMap<>();
        
        request.setMessage(message);
        message.setHeader(header);
        message.setResource(requestResource);

        header.setFlow_id(terminal.getId() + "-" + (transactionId++));
        header.setEndpoint("/NAR/v1/transaction");
        requestResource.setTxn_type((payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) ? "void_preauth" : "void");
        requestResource.setRef_num(payment.getReferenceNumber());
        
        Response response = sendMessageAndWait(store, terminal, request);
        if (response.getMessage() != null && 
            response.getMessage().getResource() != null && 
            response.getMessage().getResource().getStatus().equalsIgnoreCase("completed")) {
            // On success only the reference number, approval code and final amount are updated;
            // card number, card type and entry mode stay as they were.
            Resource resource = response.getMessage().getResource();
            payment.setResponseCode("0");
            payment.setReferenceNumber(resource.getRef_number() != null && !resource.getRef_number().isEmpty() ? resource.getRef_number() : resource.getRef_num());
            payment.setApproval(resource.getHost_approval_code());
            if (resource.getAmount() != null && resource.getAmount().get("final_amt") != null) {
                Payment.applyApprovedAmount(store, payment, resource.getAmount().get("final_amt").getValue());
            }
            return true;
        } else {
            ErrorInfo errorInfo = response.getMessage().getResource().getErrorInfo();
            if (errorInfo != null) {
                payment.setResponseCode(response.getMessage().getResource().getErrorInfo().getCode().equals("0") ? "1" : response.getMessage().getResource().getErrorInfo().getCode());
                payment.setResponseMsg(response.getMessage().getResource().getErrorInfo().getText());
            } else {
                payment.setResponseCode(response.getMessage().getResource().getError_info_code().equals("0") ? "1" : response.getMessage().getResource().getError_info_code());
                payment.setResponseMsg(response.getMessage().getResource().getError_info_text());
            }
            return false;
        }
    }
    
    @Override
    public boolean adjust(  Store store, 
                            Terminal terminal, 
                            Payment payment, 
                            Contact contact, 
                            long subTotal, 
                            long surcharge, 
                            long change, 
                            long gratuity, 
                            long tip) throws Exception {
        // Auth-only payments are completed with "preauth_completion"; every other type gets a
        // "tip_adjustment". Both identify the original payment by its reference number.
        Request request = new Request();
        Message message = new Message();
        Header header = new Header();
        Resource requestResource = new Resource();
        HashMap<String, Currency> amount = new HashMap<>();
        
        request.setMessage(message);
        message.setHeader(header);
        message.setResource(requestResource);

        header.setFlow_id(terminal.getId() + "-" + (transactionId++));
        header.setEndpoint("/NAR/v1/transaction");
        requestResource.setTxn_type(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY ? "preauth_completion" : "tip_adjustment");
        
        requestResource.setPayment_type(getPaymentType(payment.getType()));
        requestResource.setRef_num(payment.getReferenceNumber());
        requestResource.setAmount(amount);
        
        // For types other than auth-only, the total is rebuilt from the arguments. For example,
        // subTotal 1000, surcharge 50, change 0, gratuity 150 and tip 200 send 1400. A preauth
        // completion sends no total or tax, only the tip entry.
        if (payment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY) {
            Currency total = new Currency();
            amount.put("total", total);
            total.setValue(subTotal + surcharge + change + gratuity + tip);

            if (payment.getTax() != 0) {
                Currency tax = new Currency();
                amount.put("tax", tax);
                tax.setValue(payment.getTax());
            }
        }
        
        // Sent for both transaction types whenever tip or gratuity is non-zero, combined as in
        // authorizeCapture.
        if (tip != 0 || gratuity != 0) {
            Currency _tip = new Currency();
            amount.put("tip", _tip);
            _tip.setValue(tip + gratuity);
        }

        Response response = sendMessageAndWait(store, terminal, request);
        if (response.getMessage() != null && 
            response.getMessage().getResource() != null && 
            response.getMessage().getResource().getStatus().equalsIgnoreCase("completed")) {
            Resource resource = response.getMessage().getResource();
            // The new amount breakdown is written into the payment only after a completed reply.
            // On failure the payment keeps its previous amounts and gets only the error code and
            // text.
            payment.setResponseCode("0");
            payment.setResponseMsg("");
            payment.setReferenceNumber(resource.getRef_number() != null && !resource.getRef_number().isEmpty() ? resource.getRef_number() : resource.getRef_num());
            payment.setApproval(resource.getHost_approval_code());
            payment.setSubTotal(subTotal);
            payment.setSurcharge(surcharge);
            payment.setChange(change);
            payment.setGratuity(gratuity);
            payment.setTip(tip);
            if (resource.getAmount() != null && resource.getAmount().get("final_amt") != null) {
                Payment.applyApprovedAmount(store, payment, resource.getAmount().get("final_amt").getValue());
            }
            return true;
        } else {
            ErrorInfo errorInfo = response.getMessage().getResource().getErrorInfo();
            if (errorInfo != null) {
                payment.setResponseCode(response.getMessage().getResource().getErrorInfo().getCode().equals("0") ? "1" : response.getMessage().getResource().getErrorInfo().getCode());
                payment.setResponseMsg(response.getMessage().getResource().getErrorInfo().getText());
            } else {
                payment.setResponseCode(response.getMessage().getResource().getError_info_code().equals("0") ? "1" : response.getMessage().getResource().getError_info_code());
                payment.setResponseMsg(response.getMessage().getResource().getError_info_text());
            }
            return false;
        }
    }
    
    @Override
    public boolean supportsAdjust(Store store, Terminal terminal) {
        // Reports no adjust support to callers, regardless of the adjust method above.
        return false;
    }
    
    @Override
    public boolean recallLast(Store store, Terminal terminal, Payment payment) throws Exception {
        // No request is sent; reports that no previous transaction was recalled.
        return false;
    }
    
    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // Gift activation is not sent to the terminal and reports false, as do addBalance,
        // deactivate and getBalance below.
        return false;
    }

    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return false;
    }

    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return false;
    }

    @Override
    public boolean startSession(Store store, Terminal terminal) throws Exception {
        // Nothing to open or close here, since each request opens and closes its own socket inside
        // sendMessageAndWait.
        return true;
    }

    @Override
    public boolean endSession(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder customerOrder, MainSelection mainSelection) throws Exception {
        // The line-item and display methods all throw. Two of them throw RuntimeException, which a
        // caller catching Exception still receives.
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder customerOrder) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean displayBitmap(Store store, Terminal terminal, String resourceName, byte[] bitmap) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean displayReset(Store store, Terminal terminal) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean removeLineItem(Store store, Terminal terminal, CustomerOrder customerOrder, MainSelection mainSelection) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean removeLineItems(Store store, Terminal terminal) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return false;
    }

    /**
     * Runs on the socket's message thread for each final reply. Replies whose flow id matches
     * nothing, while zero or several requests are pending, are dropped. Locks are taken map first,
     * then listener, the same order as in removeExclusiveEventMessageListeners. If the sender
     * still holds the listener's monitor, this call blocks holding the map lock until the sender
     * enters wait().
     */
    public void fireEvent(Response response) {
        synchronized (exclusiveEventMessageListeners) {
            ExclusiveEventMessageListener exclusiveEventMessageListener = exclusiveEventMessageListeners.get(response.getMessage().getHeader().getFlow_id());
            // With a single pending request, an unmatched flow id is delivered to it
            if (exclusiveEventMessageListener == null && exclusiveEventMessageListeners.size() == 1) {
                exclusiveEventMessageListener = exclusiveEventMessageListeners.values().iterator().next();
            }
            if (exclusiveEventMessageListener != null) {
                exclusiveEventMessageListener.fireEvent(response);
                // The listener has already removed itself in fireEvent, so this second remove
                // finds nothing.
                TerminalClient.this.removeExclusiveEventMessageListener(exclusiveEventMessageListener.request);
            }
        }        
    }
    
    /**
     * Keyed by the request's flow id. A repeated flow id replaces the earlier listener, which can
     * then end only by timeout or by a wake from removeExclusiveEventMessageListeners.
     */
    protected void addExclusiveEventMessageListener(Request request, ExclusiveEventMessageListener exclusiveEventMessageListener) {
        synchronized (exclusiveEventMessageListeners) {
            exclusiveEventMessageListeners.put(request.getMessage().getHeader().getFlow_id(), exclusiveEventMessageListener);
        }
    }

    /**
     * Returns the removed listener, or null when none was registered under that flow id.
     */
    protected ExclusiveEventMessageListener removeExclusiveEventMessageListener(Request request) {
        synchronized (exclusiveEventMessageListeners) {
            return exclusiveEventMessageListeners.remove(request.getMessage().getHeader().getFlow_id());
        }
    }
    
    /**
     * Wakes every pending listener without a response and leaves the entries in place; each waiter
     * removes its own after waking. Because the map is static, this wakes requests of every client
     * instance. Iterating a copy of the values keeps the loop independent of removals made by
     * woken threads.
     */
    protected void removeExclusiveEventMessageListeners() {
        synchronized (exclusiveEventMessageListeners) {
            for (ExclusiveEventMessageListener exclusiveEventMessageListener : new ArrayList<ExclusiveEventMessageListener>(exclusiveEventMessageListeners.values())) {
                synchronized (exclusiveEventMessageListener) {
                    try { Log.p("********** notify() **********"); } catch (Exception ignored) {}
                    try { exclusiveEventMessageListener.notify(); } catch (Exception e) { Log.e(e); }
                }
            }
        }        
    }
    
    /**
     * A WebSocket used for exactly one request. It forwards final replies to its TerminalClient
     * and wakes pending requests when it closes or fails unexpectedly.
     */
    public static class EventSocket extends WebSocket {
        /**
         * One static background thread shared by all sockets. Every incoming text frame is parsed
         * and dispatched there, away from the socket callback.
         */
        public final static EasyThread messageThread = EasyThread.start("MessageThread-Ingenico");
        protected final TerminalClient terminalClient;
        protected final PaymentTerminal paymentTerminal;
        protected boolean debug;
        // Set when sendMessageAndWait closes it after the reply, so its late close wakes no later request.
        protected volatile boolean closed;
        
        public EventSocket(TerminalClient terminalClient, PaymentTerminal paymentTerminal) {
            super("ws://" + paymentTerminal.getIp() + ":" + paymentTerminal.getPort());
            // Socket callbacks are not moved onto the Codename One event dispatch thread.
            setCallbacksOnEdt(false);
            this.terminalClient = terminalClient;
            this.paymentTerminal = paymentTerminal;
        }        

        @Override
        public void close() {
            // The flag is set before closing, so the onClose or onError this close triggers sees
            // it and leaves other waiters alone. Reconnecting is switched off first so the socket
            // stays closed.
            closed = true;
            super.autoReconnect(0);
            super.close();
        }
        
        @Override
        public void onOpen() {
            if (debug) Log.p("onOpenClient Ingenico.");
        }

        @Override
        public void onClose(int statusCode, String reason) {
            if (debug) Log.p("onCloseClient Ingenico.");
            // Only a close that did not come from close() wakes the pending requests, making them
            // fail with a null response.
            if (!closed) {
                terminalClient.removeExclusiveEventMessageListeners();
            }
        }

        @Override
        public void onError(Exception ex) {
            if (debug) Log.p("onErrorClient Ingenico.");
            if (!closed) {
                terminalClient.removeExclusiveEventMessageListeners();
            }
        }

        @Override
        public void onMessage(String messages) {
            // Null or empty frames are ignored. Only text that starts with "{" and ends with "}"
            // is parsed; anything else is dropped without being logged as an error.
            if (messages != null && !messages.isEmpty()) {
                if (debug) {
                    Log.p("onMessage:");
                    Log.p(messages);
                }
                if (messages.startsWith("{") && messages.endsWith("}")) {
                    messageThread.run(() -> {
                        try {
                            // A parse failure is logged and the frame dropped, so the waiting
                            // request then ends only by timeout or by a socket close.
                            Event event = ObjectMapperProvider.getDefaultMapper().readValue(messages, Event.class);
                            if (event.getMessage() != null && event.getMessage().getResource() != null && event.getMessage().getResource().getStatus() != null) {
                                // Intermediate statuses are ignored; only final ones are delivered
                                switch (event.getMessage().getResource().getStatus().toLowerCase()) {
                                    case "ok":
                                    case "started":
                                    case "suspended":
                                    case "processing":
                                        break;
                                    default:
                                        // Any status outside the intermediate list, such as
                                        // "completed" or an error status, is delivered. The Event
                                        // goes to the Response overload below.
                                        onMessage(event);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    });
                }
            }
        }

        @Override
        public void onMessage(byte[] messages) {
            // Binary frames are decoded as UTF-8 and handled like text frames.
            onMessage(new String(messages, StandardCharsets.UTF_8));
        }
        
        public void onMessage(Response response) throws Exception {
            terminalClient.fireEvent(response);
        }                

        public void sendMessage(Request request) throws Exception {
            // Serialized with the shared object mapper and sent as one text frame.
            String message = ObjectMapperProvider.getDefaultMapper().writeValueAsString(request);
            if (debug) {
                Log.p("sendMessage:");
                Log.p(message);
            }
            send(message);
        }
        
        public boolean isOpen() {
            // Only the OPEN state counts. Connecting, closing and closed sockets all report false.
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
     * A SocketConnection whose connect callbacks store or clear the streams and notify any thread
     * waiting on the instance. After waking, that thread can tell success from failure by whether
     * getInputStream returns null.
     */
    class Socket extends SocketConnection {
        private InputStream inputStream;
        private OutputStream outputStream;

        public Socket(int timeOut) {
            super(timeOut);
        }

        @Override
        public synchronized void connectionError(int errorCode, String errorMessage) {
            inputStream = null;
            outputStream = null;
            notify();
        }

        @Override
        public synchronized void connectionEstablished(InputStream is, OutputStream os) {
            this.inputStream = is;
            this.outputStream = os;
            notify();
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public OutputStream getOutputStream() {
            return outputStream;
        }
        
        /**
         * Closes the input stream only while connected, logging any IOException, then drops both
         * stream references. When not connected, nothing is closed or cleared.
         */
        public synchronized void close() {
            if (isConnected()) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(e);
                }
                inputStream = null;
                outputStream = null;
            }
        }
    }

}
