/*
 * Sends payment operations from this terminal to a payment host and turns the host's replies into
 * updates on Payment and Status objects. The operations are public-key fetch, batch open and
 * close, sale, authorization, refund, cancel, adjust and folio lookup. Each request packs a
 * PaymentRest.Data built from per-type host configuration (getConfig), a Signature over the cached
 * RSA key and, where needed, card data built with that key, then waits on
 * Manager.populateAndSendMessageAndWait. A null reply is reported as a timeout. A Status reply
 * naming PublicKeyMismatchException makes the method drop the cached key and repeat itself, which
 * fetches a fresh key. getPaymentTypeUrl picks the host per payment type, and
 * getOrderDetailsByParentGroup serializes per-group order totals.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.db.MappableList;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PaymentHandlerAdapter;
import com.selnoto.host.PublicKey;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.host.Signature;
import com.selnoto.ordyximpl.UnknownHostException;
import com.selnoto.rest.internal.PaymentRest;
import com.selnoto.rest.internal.StoreRest;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public class PaymentClient {

    /**
     * Keys are cached per payment type and shared by every PaymentClient instance because the
     * table is static. Hashtable synchronizes each get, put and remove, but not the
     * check-then-fetch sequence in getPublicKey. An entry stays until removePublicKey drops it
     * after a mismatch reply.
     */
    private static final Hashtable<Integer, RSAKeyParameters> publicKeys = new Hashtable<>();

    
    /**
     * Returns the cached key, or fetches it with GET {url}/payment/{type}/publicKey and caches it.
     * For PAYMENT_BILL with nothing cached, no request is made and null is returned, so
     * getSignature then wraps a null key. A null reply, a Status reply or any other reply type
     * ends in a RuntimeException.
     */
    public RSAKeyParameters getPublicKey(String url, int paymentType) throws Exception {
        RSAKeyParameters publicKey = publicKeys.get(paymentType);
        // Payment type 7 is served without a public key
        if (publicKey == null && paymentType != Payment.PAYMENT_BILL) {
            ResponseEventMessage rsp = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", url + "/payment/" + paymentType + "/publicKey", null));
            if (rsp == null) {
                throw new RuntimeException("PaymentClient.getDataRest timeout: " + url);
            } else if (rsp.getMappable() instanceof PublicKey) {
                publicKey = ((PublicKey)rsp.getMappable()).getPublicKey();
                // Only a successful PublicKey reply is stored. Every failure leaves the table
                // untouched, so the next call tries the fetch again.
                publicKeys.put(paymentType, publicKey);                
            } else {
                if(rsp.getMappable() instanceof Status){
                    throw new RuntimeException(((Status)rsp.getMappable()).getMessage());
                } else {
                    // Unexpected reply types are written out as JSON so the exception message
                    // shows exactly what the host returned.
                    ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                    throw new RuntimeException("PaymentClient.getPublicKey: " + url + " (" + mapper.writeValueAsString(rsp.getMappable()) + ")");
                }
            }
        }
        return publicKey;
    }

    /**
     * Returns true only when a key was actually cached for the type. Each retry path calls this
     * before repeating its request so that getPublicKey goes back to the host.
     */
    public boolean removePublicKey(int paymentType){
        return publicKeys.remove(paymentType) != null;
    }
    
    /**
     * The payment type selects a host-name parameter. Every configuration parameter whose key
     * starts with "HOST_<host>_" is then copied under its full key. For example, with
     * PAYMENT_GIFT_HOST set to "ABC", a key such as HOST_ABC_MERCHANT is copied. The store
     * argument is not read.
     */
    protected Map<String, String> getConfig(Store store, int paymentType){
        // The result is a Hashtable, so any null value from getParam for a listed key would throw
        // NullPointerException at put. Callers add folio entries to the map afterwards.
        Map<String, String> config = new Hashtable<>();
        // Types outside the switch leave host empty, giving the prefix "HOST__". A null host
        // parameter is concatenated as the text "null".
        String host = "";
        switch(paymentType){
            case Payment.PAYMENT_CREDIT: 
                host = Configuration.getParam("PAYMENT_CREDIT_HOST");
                break;
            case Payment.PAYMENT_BILL: 
                host = Configuration.getParam("PAYMENT_BILL_HOST");
                break;
            // Auth-only credit uses the same host parameter as plain credit, so both share one set
            // of HOST_ keys.
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                host = Configuration.getParam("PAYMENT_CREDIT_HOST");
                break;
            case Payment.PAYMENT_ROOM_CHARGE: 
                host = Configuration.getParam("PAYMENT_ROOM_CHARGE_HOST");
                break;
            case Payment.PAYMENT_GIFT: 
                host = Configuration.getParam("PAYMENT_GIFT_HOST");
                break;
            case Payment.PAYMENT_COUPON: 
                host = Configuration.getParam("PAYMENT_COUPON_HOST");
                break;
            case Payment.PAYMENT_ONLINE_CREDIT: 
                host = Configuration.getParam("PAYMENT_ONLINE_CREDIT_HOST");
                break;
            case Payment.PAYMENT_PLAY_CARD: 
                host = Configuration.getParam("PAYMENT_PLAY_CARD_HOST");
                break;
        }        
        Enumeration keys = Configuration.getParamKeys("HOST_" + host + "_");
        while(keys.hasMoreElements()){
            String key = (String)keys.nextElement();
            config.put(key, Configuration.getParam(key));
        }
        // Requires a current terminal; its numeric id is sent as a string with every request.
        config.put("TERMINAL_ID", Long.toString(Manager.getTerminal().getId()));
        return config;        
    }
    
    /**
     * Goes through getPublicKey, so building a signature may itself trigger the key fetch and its
     * exceptions.
     */
    protected Signature getSignature(String url, int paymentType) throws Exception {
        return new Signature(getPublicKey(url, paymentType));        
    }
    
    /**
     * Opens the batches for types 2, 4 and 12 in that order. Each one is attempted even when an
     * earlier one failed. Afterwards the first failure in that order is rethrown, so a later
     * exception is lost whenever an earlier one also occurred.
     */
    public void openBatch(Store store) throws Exception {
        Exception     toss = null, tossGift = null, tossRoomCharge = null;
        try {openBatch(store, 2);        } catch (Exception e) {toss = e;}
        try {openBatch(store, 4);        } catch (Exception e) {tossGift = e;}
        try {openBatch(store, 12);       } catch (Exception e) {tossRoomCharge = e;}
        if(toss != null){
            throw toss;
        } else if(tossGift != null){
            throw tossGift;
        } else if(tossRoomCharge != null){
            throw tossRoomCharge;
        }
    }    
    
    /**
     * Does nothing when no URL resolves for the type. Otherwise it posts config and signature to
     * {url}/payment/{type}/openBatch. Any reply that is not a Status counts as success, and a
     * Status is either a key mismatch, which retries, or an error, which throws.
     */
    public void openBatch(Store store, int paymentType) throws Exception {
        String    url = getPaymentTypeUrl(store, paymentType);
        if (url != null && url.length() > 0){
            // Uses the shared transaction timeout parameter with a default of 30000, the same
            // value as sale, refund, cancel, adjust and folio requests.
            int               timeout = Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000);
            RequestEventMessage msg = new RequestEventMessage("POST", url + "/payment/" + paymentType + "/openBatch", null);
            try {
                PaymentRest.Data    data = new PaymentRest.Data();
                data.setConfig(getConfig(store, paymentType));
                data.setSignature(getSignature(url, paymentType));
                msg.setMappable(data);
                msg.setTimeout(timeout);
            } catch (UnknownHostException uhe){
                Log.e(uhe);
            }

            ResponseEventMessage rsp = Manager.populateAndSendMessageAndWait(msg);
            // A null reply means no answer arrived, which this method raises as an exception
            // rather than returning a flag.
            if (rsp == null) {
                throw new RuntimeException("PaymentClient.openBatch timeout: " + url);
            } else if (rsp.getMappable() instanceof Status) {
                Status status = (Status)rsp.getMappable();
                // A stale public key is dropped and the request retried with a fresh one
                if(status.getMessage() != null && status.getMessage().equals(PublicKeyMismatchException.class.getName())){
                    removePublicKey(paymentType);
                    openBatch(store, paymentType);
                } else {
                    throw new RuntimeException(status.getMessage());
                }
            }
        }
    }    
    
    /**
     * Closes type 7 through CustomerClient, then types 2, 4 and 12 here, stopping at the first
     * close that returns false, so later types stay open. Every step appends its outcome to the
     * same status, so the caller sees one combined message.
     */
    public boolean closeBatch(StoreClient storeClient, Store store, Status status) throws Exception {
        boolean closeGroup = new CustomerClient().closeBatch(storeClient, store, 7, status);
        if(closeGroup){
            closeGroup = closeBatch(storeClient, store, 2, status);
            if(closeGroup){
                closeGroup = closeBatch(storeClient, store, 4, status);
                if(closeGroup){
                    closeGroup =  closeBatch(storeClient, store, 12, status); 
                }
            }
                
        }
        return closeGroup;
    }
    
    /**
     * Returns true when no URL resolves, so unconfigured types never block the group close.
     * Otherwise it asks the store server for payment references and refuses with
     * OPEN_ORDERS_CONFIRM while orders are open. Otherwise it posts the references to
     * {url}/payment/{type}/closeBatch. The outcome text is appended to status at the end rather
     * than replacing earlier messages.
     */
    public boolean closeBatch(StoreClient storeClient, Store store, int paymentType, Status status) throws Exception {
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        boolean    success = true;
        String    url = getPaymentTypeUrl(store, paymentType);
        String     msg = null;
        if (url != null && url.length() > 0){
            // The same reply tells whether orders are still open and lists the references the host
            // settles against.
            StoreRest.PaymentRefs paymentRefs = storeClient.getPaymentRefs(StoreClient.getServerUrl(store), store, paymentType);
            ArrayList<String> refs = null;
            if (!paymentRefs.isOpenOrders()) {
                RequestEventMessage    req = new RequestEventMessage("POST", url + "/payment/" + paymentType + "/closeBatch", null);
                refs = new ArrayList<String>();
                PaymentRest.Data    data = new PaymentRest.Data();
                for(StoreRest.PaymentRef ref : paymentRefs.getPaymentRefs()){
                    // Only the reference strings are sent; any other fields of each PaymentRef
                    // stay on the terminal.
                    refs.add(ref.getRef());
                }
                data.setConfig(getConfig(store, paymentType));
                data.setSignature(getSignature(url, paymentType));
                data.setRefs(refs);
                req.setMappable(data);
                // Settlement uses its own timeout parameter with a default of 300000, ten times
                // the transaction default.
                int timeout = Configuration.getIntegerParam("PAYMENT_SETTLEMENT_TIMEOUT", 300000);
                req.setTimeout(timeout);
                ResponseEventMessage rsp = Manager.populateAndSendMessageAndWait(req);
                if (rsp != null) {
                    if(rsp.getMappable() instanceof PaymentCardDataResponse){
                        PaymentCardDataResponse paymentCardDataResponse = (PaymentCardDataResponse)rsp.getMappable();
                        // A non-critical error does not fail the close. It is only emailed to the
                        // exception address when an EmailManager exists, and the terminal name and
                        // id are added when a terminal is set.
                        if(paymentCardDataResponse.getNonCriticalErrorMessage() != null && !paymentCardDataResponse.getNonCriticalErrorMessage().isEmpty()){
                            EmailManager emailManager = Manager.getEmailManager();
                            if (emailManager != null) {
                                StringBuilder terminalName = new StringBuilder();
                                if(Manager.getTerminal() != null){
                                    terminalName.append(Manager.getTerminal().getName()).append(" (ID: ").append(Manager.getTerminal().getId()).append(")");
                                }
                                emailManager.addEmail(Configuration.getExceptionEmail(), "", "", 
                                    store.getExtendedName() + ": PaymentClient.closeBatch (" + Payment.getLabel(store, paymentType, "US") + ") NonCriticalException: " + paymentCardDataResponse.getNonCriticalErrorMessage() + ". " + terminalName.toString(), 
                                        "Store: " + store.getExtendedName() + " (ID: " + store.getId() + ")" + "\n" + paymentCardDataResponse.getNonCriticalErrorMessage()
                                );       
                            }
                        }
                        if(paymentCardDataResponse.isProcessed()){
                            // Only code "0" counts as settled, and getCode() must be non-null
                            // here. On success the sales and refund totals are fetched from the
                            // store server for the message.
                            if(paymentCardDataResponse.getCode().equals("0")){
                                String resourceBundleLocale = Selnoto.getResourceBundleLocale();
                                StoreRest.PaymentTotals paymentTotals = storeClient.getPaymentTotals(StoreClient.getServerUrl(store), store, paymentType);
                                msg = "Transactions settled";                    
                                msg += " (Payment Type: " + Payment.getLabel(store, paymentType, resourceBundleLocale) + ")";                    
                                // The message carries the type label in the resource-bundle
                                // locale, the current date, and the sales and refund totals
                                // formatted by Formatter.formatAmount.
                                msg += " at " + new Date() + " $" + Formatter.formatAmount(paymentTotals.getSalesTotal()) + " sales and $" + Formatter.formatAmount(paymentTotals.getRefundTotal()) + " refunds!";
                                            
                            } else {
                                msg = paymentCardDataResponse.getMessage();
                                status.setError(true);
                                success = false;
                            }
                        } else {
                            // An unprocessed reply fails the close with the host's own message.
                            msg = paymentCardDataResponse.getMessage();
                            status.setError(true);
                            success = false;
                        }            
                    } else if (rsp.getMappable() instanceof Status) {
                        Status _status = (Status)rsp.getMappable();
                        if(_status.getMessage() != null && _status.getMessage().equals(PublicKeyMismatchException.class.getName())){
                            removePublicKey(paymentType);
                            // The retry's result becomes this call's result. The retry appends its
                            // own message, and msg stays null here, so nothing is appended twice.
                            success = closeBatch(storeClient, store, paymentType, status);
                        } else {
                            msg = _status.getMessage();
                            status.setError(true);
                            success = false;
                        }
                    } else {
                        // A reply of any other type fails the close without setting an error flag
                        // or a message.
                        success = false;
                    }                
                } else {
                    msg = "PaymentClient.closeBatch timeout: " + url;
                    status.setError(true);
                    success = false;
                }            
            } else {
                // Settlement is refused while orders are open, so the host is never contacted in
                // this case.
                msg = resourceBundle.getString("OPEN_ORDERS_CONFIRM");
                status.setError(true);
                success = false;
            }
            // msg is still null only after a key-mismatch retry or an unrecognised reply.
            if(msg != null){
                status.appendMessage(msg);
            }
        }
        return success;
    }    
     
    public Status sale(String url, Map<String, String> folioInfo, Store store, Payment payment){
        // Same flow as authorize, differing only in the endpoint name "sale".
        return capture(url, folioInfo, store, payment, "sale");
    }
    
    public Status authorize(String url, Map<String, String> folioInfo, Store store, Payment payment){
        // Same flow as sale, differing only in the endpoint name "auth".
        return capture(url, folioInfo, store, payment, "auth");
    }

    /**
     * Posts to {url}/payment/{paymentType}/{type}. It never throws: any exception becomes an error
     * Status carrying the exception's message. With no URL it returns an empty Status, which has
     * no error and no message.
     */
    public Status capture(String url, Map<String, String> folioInfo, Store store, Payment payment, String type){
        Status status = new Status();
        try {
            if (url != null && url.length() > 0){
                 RequestEventMessage msg = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/" + type, null);
                PaymentRest.Data    data = new PaymentRest.Data();
                Map<String, String> config = getConfig(store, payment.getType());
                // The five amounts are recorded before sending because processAuthAndSaleResult
                // may rewrite them through applyApprovedAmount; the copies reveal a partial
                // approval.
                long subTotal = payment.getSubTotal();
                long surcharge = payment.getSurcharge();
                long change = payment.getChange();
                long gratuity = payment.getGratuity();
                long tip  = payment.getTip();
                // Folio entries overwrite config entries with the same key. folioInfo must not be
                // null, since putAll throws NullPointerException on null.
                config.putAll(folioInfo);
                data.setConfig(config);
                data.setSignature(getSignature(url, payment.getType()));
                // By this point getSignature has cached the key, so this second getPublicKey call
                // is served from the table.
                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(getPublicKey(url, payment.getType()), payment, true));
                msg.setMappable(data);
                int timeout = Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000);
                msg.setTimeout(timeout);
                ResponseEventMessage rsp = Manager.populateAndSendMessageAndWait(msg);
                if (rsp != null) {
                    if(rsp.getMappable() instanceof PaymentCardDataResponse){
                        PaymentCardDataResponse    paymentCardDataResponse = (PaymentCardDataResponse)rsp.getMappable();
                        // A processed reply that leaves the payment unapproved still returns a
                        // Status with no error and no message. Callers must then check the Payment
                        // itself.
                        if(processAuthAndSaleResult(store, payment, paymentCardDataResponse)){
                            if(payment.isApproved()){
                                // Amounts changed by the host mean only part of the payment was approved
                                if(payment.getSubTotal() != subTotal || payment.getSurcharge() != surcharge || payment.getChange() != change || payment.getGratuity() != gratuity || payment.getTip() != tip){
                                    ResourceBundle resourceBundle  = Selnoto.getResourceBundle();
                                    boolean moduleGratuity = Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"));
                                    // The balance is forced to 0 on a partial approval, overriding
                                    // the balance just copied from the host.
                                    payment.setBalance(0L);
                                    // The amount shown is subtotal plus change. Surcharge appears
                                    // only when above 0, gratuity only when MODULE_GRATUITY parses
                                    // as true, and tip always. For example, subtotal 1000, change
                                    // 0, surcharge 0, tip 150 and gratuity off give
                                    // PARTIAL_APPROVAL with 1000, then TIP with 150.
                                    status.setMessage(resourceBundle.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal() + payment.getChange()) + "\n\n" + 
                                        ((payment.getSurcharge() > 0) ? Payment.getSurchargeLabel(store, resourceBundle) + ": " + Formatter.formatAmount(payment.getSurcharge()) + " " : "") +
                                        (moduleGratuity ? resourceBundle.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity()) + " " : "") +
                                        resourceBundle.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip())
                                    );  
                                }
                            }
                        } else {
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        }
                    } else if(rsp.getMappable() instanceof Status) {
                        Status _status = (Status)rsp.getMappable();
                        if(_status.getMessage() != null && _status.getMessage().equals(PublicKeyMismatchException.class.getName())){
                            removePublicKey(payment.getType());
                            // The retry's Status replaces this one. The same Payment is reused,
                            // and it is unchanged because a Status reply is never processed into
                            // it.
                            status = capture(url, folioInfo, store, payment, type);
                        } else {
                            status.setError(true);
                            status.setMessage(_status.getMessage());
                        }                       
                    }
                } else {
                    status.setError(true);
                    // The endpoint name goes into the timeout text, so sale and auth timeouts are
                    // told apart.
                    status.setMessage("PaymentClient." + type + " timeout: " + url);
                }
            }
        } catch(Exception e){
            status.setError(true);
            status.setMessage(e.getMessage());
        }
        return status;
    }
    
    /**
     * Approval, reference, approved amount and balance are copied only for a processed reply. Code
     * and message are copied in every case. The return value is the host's processed flag, not
     * whether the payment was approved.
     */
    protected boolean processAuthAndSaleResult(Store store, Payment payment, PaymentCardDataResponse paymentCardDataResponse) {
        if(paymentCardDataResponse.isProcessed()){
            payment.setApproval(paymentCardDataResponse.getApproval());
            if(payment.getType() == Payment.PAYMENT_BILL){
                // Bill payments take their id from the approval string, so a non-numeric approval
                // throws NumberFormatException, which capture turns into an error Status.
                payment.setId(Long.parseLong(paymentCardDataResponse.getApproval()));
            }
            payment.setReferenceNumber(paymentCardDataResponse.getRefNumber());            
            if(paymentCardDataResponse.getApprovedAmount() != null){
                // Without an approved amount from the host, the payment keeps its requested
                // amounts.
                Payment.applyApprovedAmount(store, payment, paymentCardDataResponse.getApprovedAmount());
            }
            payment.setBalance(paymentCardDataResponse.getBalance());
        } 
        payment.setResponseCode(paymentCardDataResponse.getCode());
        payment.setResponseMsg(paymentCardDataResponse.getMessage());
        return paymentCardDataResponse.isProcessed();
    }
    
    /**
     * Posts to {url}/payment/{type}/refund and follows the same config, signature, card-data and
     * retry pattern as capture. Every exception is returned as an error Status, and an empty URL
     * yields an empty Status.
     */
    public Status refund(String url, Map<String, String> folioInfo, Store store, Payment payment){
        Status status = new Status();
        try {
            if (url != null && url.length() > 0){
                RequestEventMessage msg = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/refund", null);
                PaymentRest.Data    data = new PaymentRest.Data();
                Map<String, String> config = getConfig(store, payment.getType());
                config.putAll(folioInfo);
                data.setConfig(config);
                data.setSignature(getSignature(url, payment.getType()));
                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(getPublicKey(url, payment.getType()), payment, true));
                msg.setMappable(data);
                int timeout = Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000);
                msg.setTimeout(timeout);
                ResponseEventMessage rsp = Manager.populateAndSendMessageAndWait(msg);
                if (rsp != null) {
                    if(rsp.getMappable() instanceof PaymentCardDataResponse){
                        PaymentCardDataResponse    paymentCardDataResponse = (PaymentCardDataResponse)rsp.getMappable();
                        if(!processRefundResult(store, payment, paymentCardDataResponse)){
                            if(payment.isApproved()){
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        }
                    } else if(rsp.getMappable() instanceof Status) {
                        Status _status = (Status)rsp.getMappable();
                        // A key mismatch drops the cached key and repeats the whole refund; the
                        // repeat's Status replaces this one.
                        if(_status.getMessage() != null && _status.getMessage().equals(PublicKeyMismatchException.class.getName())){
                            removePublicKey(payment.getType());
                            status = refund(url, folioInfo, store, payment);
                        } else {
                            status.setError(true);
                            status.setMessage(_status.getMessage());
                        }                       
                    }
                } else {
                    status.setError(true);
                    status.setMessage("PaymentClient.refund timeout: " + url);
                }
            }
        } catch(Exception e){
            status.setError(true);
            status.setMessage(e.getMessage());
        }
        return status;
    }

    /**
     * On success only approval and reference are taken from the host. Amounts and balance on the
     * payment are left as they were.
     */
    protected boolean processRefundResult(Store store, Payment payment, PaymentCardDataResponse paymentCardDataResponse) {
        if(paymentCardDataResponse.isProcessed()){
            payment.setApproval(paymentCardDataResponse.getApproval());
            payment.setReferenceNumber(paymentCardDataResponse.getRefNumber());            
        }
        payment.setResponseCode(paymentCardDataResponse.getCode());
        payment.setResponseMsg(paymentCardDataResponse.getMessage());
        return paymentCardDataResponse.isProcessed();
    }

    /**
     * Posts to {url}/payment/{type}/cancel. Unlike sale and refund, it builds the card data with
     * the flag false.
     */
    public Status cancel(String url, Map<String, String> folioInfo, Store store, Payment payment){
        Status status = new Status();
        try {
            if (url != null && url.length() > 0){
                RequestEventMessage msg = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/cancel", null);
                PaymentRest.Data    data = new PaymentRest.Data();
                Map<String, String> config = getConfig(store, payment.getType());
                config.putAll(folioInfo);
                data.setConfig(config);
                data.setSignature(getSignature(url, payment.getType()));
                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(getPublicKey(url, payment.getType()), payment, false));
                msg.setMappable(data);
                int timeout = Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000);
                msg.setTimeout(timeout);
                ResponseEventMessage rsp = Manager.populateAndSendMessageAndWait(msg);
                if (rsp != null) {
                    if(rsp.getMappable() instanceof PaymentCardDataResponse){
                        PaymentCardDataResponse    paymentCardDataResponse = (PaymentCardDataResponse)rsp.getMappable();
                        // Every unprocessed reply is an error carrying the host message; approval
                        // state is not consulted here.
                        if(!processCancelResult(store, payment, paymentCardDataResponse)){
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        }
                    } else if(rsp.getMappable() instanceof Status) {
                        Status _status = (Status)rsp.getMappable();
                        if(_status.getMessage() != null && _status.getMessage().equals(PublicKeyMismatchException.class.getName())){
                            removePublicKey(payment.getType());
                            status = cancel(url, folioInfo, store, payment);
                        } else {
                            status.setError(true);
                            status.setMessage(_status.getMessage());
                        }                       
                    }  
                } else {
                    status.setError(true);
                    status.setMessage("PaymentClient.cancel timeout: " + url);
                }
            }
        } catch(Exception e){
            status.setError(true);
            status.setMessage(e.getMessage());
        }
        return status;
    }
    
    /**
     * A processed cancel only updates the balance, and only when the host sends one. Code and
     * message are always recorded.
     */
    protected boolean processCancelResult(Store store, Payment payment, PaymentCardDataResponse paymentCardDataResponse) {
        if(paymentCardDataResponse.isProcessed()){
            if(paymentCardDataResponse.getBalance() != null) {
                payment.setBalance(paymentCardDataResponse.getBalance());
            } 
        }
        payment.setResponseCode(paymentCardDataResponse.getCode());
        payment.setResponseMsg(paymentCardDataResponse.getMessage());            
        return paymentCardDataResponse.isProcessed();
    }
    
    /**
     * The host receives only two amounts. The card subtotal is subTotal + surcharge + change, and
     * the tip is gratuity + tip. For example, 2000, 60, 0, 300 and 200 send subtotal 2060 and tip
     * 500. The throws clause is declared, but every exception is caught and returned as an error
     * Status.
     */
    public Status adjust(String url, Map<String, String> folioInfo, Store store, Payment payment, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception { 
        Status status = new Status();
        try {
            if (url != null && url.length() > 0){
                RequestEventMessage msg = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/adjust", null);
                PaymentRest.Data    data = new PaymentRest.Data();
                Map<String, String> config = getConfig(store, payment.getType());
                PaymentCardData cardData = com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(getPublicKey(url, payment.getType()), payment, false);
                cardData.setSubTotal(subTotal + surcharge + change);
                long gratuityAndTip = gratuity + tip;
                cardData.setTip(gratuityAndTip);
                config.putAll(folioInfo);
                data.setConfig(config);
                data.setSignature(getSignature(url, payment.getType()));
                data.setCardData(cardData);
                msg.setMappable(data);
                int timeout = Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000);
                msg.setTimeout(timeout);
                ResponseEventMessage rsp = Manager.populateAndSendMessageAndWait(msg);
                if (rsp != null) {
                    if(rsp.getMappable() instanceof PaymentCardDataResponse){
                        PaymentCardDataResponse    paymentCardDataResponse = (PaymentCardDataResponse)rsp.getMappable();
                        // Failure covers both an unprocessed reply and a processed reply that
                        // leaves the payment unapproved. Success is partial when the stored tip
                        // plus gratuity, after applyApprovedAmount, differs from the requested
                        // sum.
                        if(processAdjustResult(store, payment, paymentCardDataResponse, subTotal, surcharge, change, gratuity, tip) && payment.isApproved()){
                            if(payment.getTip() + payment.getGratuity() != gratuityAndTip){
                                ResourceBundle resourceBundle  = Selnoto.getResourceBundle();
                                boolean moduleGratuity = Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"));
                                // As in capture, a partial approval zeroes the balance and builds
                                // the same breakdown message from the payment's final amounts.
                                payment.setBalance(0L);
                                status.setMessage(resourceBundle.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal() + payment.getChange()) + "\n\n" + 
                                    ((payment.getSurcharge() > 0) ? Payment.getSurchargeLabel(store, resourceBundle) + ": " + Formatter.formatAmount(payment.getSurcharge()) + " " : "") +
                                    (moduleGratuity ? resourceBundle.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity()) + " " : "") +
                                    resourceBundle.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip())
                                );  
                            }
                        } else {
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        }   
                    } else if(rsp.getMappable() instanceof Status) {
                        Status _status = (Status)rsp.getMappable();
                        if(_status.getMessage() != null && _status.getMessage().equals(PublicKeyMismatchException.class.getName())){
                            removePublicKey(payment.getType());
                            // The retry reuses the original requested amounts, not those on the
                            // payment, so the same adjustment is sent again.
                            status = adjust(url, folioInfo, store, payment, subTotal, surcharge, change, gratuity, tip);
                        } else {
                            status.setError(true);
                            status.setMessage(_status.getMessage());
                        }                       
                    }                  
                } else {
                    status.setError(true);
                    status.setMessage("PaymentClient.adjust timeout: " + url);
                }
            }
        } catch(Exception e){
            status.setError(true);
            status.setMessage(e.getMessage());
        }
        return status;
    }    
    
    /**
     * Approval, balance and reference are replaced only when the host sends non-empty values, so
     * earlier values survive an empty field. When approved, the requested amounts are stored and
     * applyApprovedAmount receives the host's approved amount, or the full requested total if none
     * came back.
     */
    protected boolean processAdjustResult(Store store, Payment payment, PaymentCardDataResponse paymentCardDataResponse, long subTotal, long surcharge, long change, long gratuity, long tip) {
        if(paymentCardDataResponse.isProcessed()){
            if(paymentCardDataResponse.getApproval() != null && !paymentCardDataResponse.getApproval().isEmpty()){
                payment.setApproval(paymentCardDataResponse.getApproval());
            }
            if(paymentCardDataResponse.getBalance() != null){
                payment.setBalance(paymentCardDataResponse.getBalance());
            }
            if(payment.isApproved()){
                if(paymentCardDataResponse.getRefNumber() != null && !paymentCardDataResponse.getRefNumber().isEmpty()){
                    payment.setReferenceNumber(paymentCardDataResponse.getRefNumber());            
                }
                // With the earlier example values the requested total is 2000 + 60 + 0 + 300 + 200
                // = 2560, and that total is used when the host reports no approved amount.
                long    amount = subTotal + surcharge + change + gratuity + tip, 
                        approvedAmount = paymentCardDataResponse.getApprovedAmount() != null ? paymentCardDataResponse.getApprovedAmount() : amount;
                payment.setSubTotal(subTotal);
                payment.setSurcharge(surcharge);
                payment.setChange(change);
                payment.setGratuity(gratuity);
                payment.setTip(tip);
                Payment.applyApprovedAmount(store, payment, approvedAmount);
            } 
        }            
        payment.setResponseCode(paymentCardDataResponse.getCode());
        payment.setResponseMsg(paymentCardDataResponse.getMessage());            
        return paymentCardDataResponse.isProcessed();
    }
    
    /**
     * Returns the host's result map, or null on any failure. Errors are written into the caller's
     * status instead of being returned. The retry shares that same status object.
     */
    public Map folioInfo(String url, Map<String, String> folioInfo, Store store, Payment payment, Status status) throws Exception {
        Map result = null;
        try {
            if (url != null && url.length() > 0){
                RequestEventMessage msg = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/folioInfo", null);
                PaymentRest.Data    data = new PaymentRest.Data();
                Map<String, String> config = getConfig(store, payment.getType());
                config.putAll(folioInfo);
                data.setConfig(config);
                data.setSignature(getSignature(url, payment.getType()));
                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(getPublicKey(url, payment.getType()), payment, true));
                msg.setMappable(data);
                int timeout = Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30000);
                msg.setTimeout(timeout);
                ResponseEventMessage rsp = Manager.populateAndSendMessageAndWait(msg);
                if (rsp != null) {
                    if(rsp.getMappable() instanceof PaymentCardDataResponse){
                        PaymentCardDataResponse    paymentCardDataResponse = (PaymentCardDataResponse)rsp.getMappable();
                        // A processed reply with a null or empty result map is still a failure and
                        // reports the host message.
                        if(paymentCardDataResponse.isProcessed() && paymentCardDataResponse.getResult() != null && !paymentCardDataResponse.getResult().isEmpty()){
                            result = paymentCardDataResponse.getResult();
                        } else {
                            status.setError(true);
                            status.setMessage(((PaymentCardDataResponse)rsp.getMappable()).getMessage());
                        }
                    } else if(rsp.getMappable() instanceof Status) {
                        Status _status = (Status)rsp.getMappable();
                        if(_status.getMessage() != null && _status.getMessage().equals(PublicKeyMismatchException.class.getName())){
                            removePublicKey(payment.getType());
                            result = folioInfo(url, folioInfo, store, payment, status);
                        } else {
                            status.setError(true);
                            status.setMessage(_status.getMessage());
                        }                       
                    }                    
                } else {
                    status.setError(true);
                    status.setMessage("PaymentClient.folioInfo timeout: " + url);
                }
            }
        } catch(Exception e){
            status.setError(true);
            status.setMessage(e.getMessage());
        }
        return result;
    }        
    
     /**
      * Bill payments use the REST server URL. Other types read a terminal id from configuration
      * and use that store terminal's network name. With no terminal id, the method throws only for
      * the listed types that the store supports and has a class name for. Coupon, debit and
      * unlisted types just return null.
      */
     public static String getPaymentTypeUrl(Store store, int paymentType) throws Exception {
        String     url = null;
        String     terminalId = null;    
        String     className = null;    
        boolean throwException = true;
        if(paymentType == Payment.PAYMENT_BILL){
            url = RestClient.getServerUrl();
        } else {
            switch(paymentType){
                case Payment.PAYMENT_CREDIT: 
                    terminalId = Configuration.getParam("PAYMENT_CREDIT_TERMINAL_ID");
                    className = store.getParam("PAYMENT_CREDIT_CLASSNAME");
                    break;
                case Payment.PAYMENT_CREDIT_AUTH_ONLY: 
                    terminalId = Configuration.getParam("PAYMENT_CREDIT_TERMINAL_ID");
                    className = store.getParam("PAYMENT_CREDIT_CLASSNAME");
                    break;
                case Payment.PAYMENT_ONLINE_CREDIT: 
                    terminalId = Configuration.getParam("PAYMENT_ONLINE_CREDIT_TERMINAL_ID");
                    className = store.getParam("PAYMENT_ONLINE_CREDIT_CLASSNAME");
                    break;
                // Debit sets no terminal id or class name, so it falls to the null return without
                // throwing.
                case Payment.PAYMENT_DEBIT: break;
                case Payment.PAYMENT_GIFT: 
                    terminalId = Configuration.getParam("PAYMENT_GIFT_TERMINAL_ID");
                    className = store.getParam("PAYMENT_GIFT_CLASSNAME");
                    break;
                case Payment.PAYMENT_COUPON:
                    terminalId = Configuration.getParam("PAYMENT_COUPON_TERMINAL_ID");
                    className = store.getParam("PAYMENT_COUPON_CLASSNAME");
                    throwException = false;
                    break;
                case Payment.PAYMENT_ROOM_CHARGE: 
                    terminalId = Configuration.getParam("PAYMENT_ROOM_CHARGE_TERMINAL_ID");
                    className = store.getParam("PAYMENT_ROOM_CHARGE_CLASSNAME");
                    break;
                case Payment.PAYMENT_PLAY_CARD:
                    terminalId = Configuration.getParam("PAYMENT_PLAY_CARD_TERMINAL_ID");
                    className = store.getParam("PAYMENT_PLAY_CARD_CLASSNAME");
                    break;
                default:
                    throwException = false;
                    break;
            }        
            if(terminalId != null){
                try {
                    // A non-numeric id or failed terminal lookup is logged and null is returned.
                    // The batch and payment methods treat a null URL as nothing to do.
                    url = RestClient.getUrl(store.getTerminal(Long.parseLong(terminalId)).getNetworkName());
                } catch(Exception e){
                    Log.e(e);
                }            
            } else if(throwException && store.isPaymentTypeSupported(paymentType) && className != null && !className.isEmpty()){
                throw new Exception("URL required for payment type: " + Payment.getLabel(store, paymentType));
            }
        }
        return url;
    }            

    /**
     * Groups the order's active selections by recipe group, or by CustomerOrder.getGroupName when
     * there is no recipe group. Each group sums charge minus complimentary amount minus discount,
     * and adds tax. For refund orders the first three are negated before summing. For example,
     * charges 500 and 300 with complimentary 0 and 100 and no discount give a group subtotal of
     * 700.
     */
    public static String getOrderDetailsByParentGroup(Store store, CustomerOrder order) {
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        Map<String, PaymentHandlerAdapter.ParentGroupItem> itemsMap = new HashMap<String, PaymentHandlerAdapter.ParentGroupItem>();
        for (com.selnoto.MainSelection mainSelection : order.getActiveSelections()) {
            // A selection without a recipe skips the group lookup and falls back to the
            // order-level group name.
            RecipeGroup recipeGroup = (mainSelection.getRecipe() == null) ? null : (RecipeGroup)store.getRecipeGroup(mainSelection.getRecipe());
            long charge = mainSelection.getCharge();
            // Order type -9 carries negated amounts
            if(order.getType() == CustomerOrder.TYPE_REFUND){
                charge = -charge;
            }
            long complimentaryAmount = mainSelection.getComplimentaryAmount();
            if(order.getType() == CustomerOrder.TYPE_REFUND){
                complimentaryAmount = -complimentaryAmount;
            }
            long discount = order.getType() == CustomerOrder.TYPE_REFUND ? -order.getSelectionDiscount(mainSelection) : order.getSelectionDiscount(mainSelection);
            String groupName = recipeGroup != null ? recipeGroup.getGroup() : CustomerOrder.getGroupName(store, mainSelection);
            // The first selection in a group creates its entry, and later selections add to the
            // same totals.
            PaymentHandlerAdapter.ParentGroupItem requestedSalesParentGroupItem = itemsMap.get(groupName);
            if (requestedSalesParentGroupItem == null) {
                requestedSalesParentGroupItem = new PaymentHandlerAdapter.ParentGroupItem();
                requestedSalesParentGroupItem.setName(groupName);
                itemsMap.put(groupName, requestedSalesParentGroupItem);
            }
            requestedSalesParentGroupItem.setSubTotal(requestedSalesParentGroupItem.getSubTotal() + charge - complimentaryAmount - discount);
            requestedSalesParentGroupItem.setTax(requestedSalesParentGroupItem.getTax() + mainSelection.getTax());
        }
        // The groups come from HashMap values, so their order in the JSON is not fixed.
        return mapper.writeValueAsString(new MappableList(ObjectMapper.generate(new ArrayList(itemsMap.values()))));            
    } 
 
}
