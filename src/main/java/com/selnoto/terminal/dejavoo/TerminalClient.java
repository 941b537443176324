/*
 * Talks to a card terminal over HTTP(S) by sending XML-built requests as a URL query string and
 * reading XML replies. Each payment operation builds a Message with register id and auth key, adds
 * fields for the transaction type, calls send, then copies result code, reference, approval,
 * ExtData card details and any signature image into the Payment. send runs the request
 * synchronously through NetworkManager using the inner ConnectionRequest, which parses the body
 * into an Element. Batch close and force-close use the same send path and report failures through
 * a Status rather than a boolean.
 */
package com.selnoto.terminal.dejavoo;

import com.codename1.io.Log;
import com.codename1.io.NetworkManager;
import com.codename1.io.Properties;
import com.codename1.io.Util;
import com.codename1.util.Base64;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.codename1.xml.XMLWriter;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.CreditCard;
import com.selnoto.host.ProtocolException;
import com.selnoto.net.Security;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;
import com.selnoto.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TreeMap;

/**
 * Terminal client whose operations all share one request pattern: credentials first, then
 * transaction fields, then send, then response parsing into the Payment or a Status.
 */
public class TerminalClient extends TerminalClientAdapter {
    
    /**
     * Stores the trusted host names and the payment terminal settings in the adapter; the
     * terminal's IP, port, timeouts, debug flag and params are read from paymentTerminal on every
     * request.
     */
    public TerminalClient(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
        super(trustedHostNames, paymentTerminal);
    }
    
    /**
     * Builds the full GET URL for one request. A host ending in the suffix checked below gets a
     * "/spin" path prefix and may use plain http, while any other host always gets https on the
     * chosen port.
     */
    private String getURL(String request) {   
        boolean dejavooCommunicationStation = paymentTerminal.getIp().endsWith("spinpos.net");
        Integer port = paymentTerminal.getPort();
        if(port == null) {
            port = 443;
        }
        return (dejavooCommunicationStation && port == 80 ? "http" : "https") + "://" + paymentTerminal.getIp() + ':' + port + (dejavooCommunicationStation ? "/spin" : "") + "/cgi.html?TerminalTransaction=" + request;
    }

    /**
     * Sends one request and blocks until the parsed XML reply is available. Every failure,
     * including a reply that did not parse into a non-empty element, is logged and rethrown as a
     * single "Unable to connect" exception carrying the original message, so callers see one
     * exception type for network and protocol errors alike.
     */
    public Element send(Store store, Terminal terminal, Message request) throws Exception {
        Element response = null;
        String requestXml = request.getRequestXml();
        // The whole request XML travels as one encoded query value, so the XML must be encoded
        // before being placed into the URL built by getURL.
        String urlString = getURL(Util.encodeUrl(requestXml));
        ConnectionRequest connectionRequest = new ConnectionRequest(urlString);
        try {
            // Timeouts are applied only when configured; a null value leaves the ConnectionRequest
            // default in place.
            if(paymentTerminal.getConnectTimeout() != null) {
                connectionRequest.setTimeout(paymentTerminal.getConnectTimeout());
            }
            if(paymentTerminal.getReadTimeout() != null) {
                connectionRequest.setReadTimeout(paymentTerminal.getReadTimeout());
            }
            if (paymentTerminal.isDebug()) {
                Log.p("********** START DEJAVOO REQUEST **********");
                Log.p(requestXml);
                Log.p("********** END DEJAVOO REQUEST **********");
            }
            connectionRequest.addExceptionListener((evt) -> {

            });
            // The request is a GET because the XML is carried in the query string, not in a body.
            connectionRequest.setPost(false);
            if(!paymentTerminal.getIp().endsWith("spinpos.net")) {
                connectionRequest.setInsecure(true);
            }
            // addToQueueAndWait blocks the calling thread until readResponse has run, so the
            // response field is filled before it is checked below.
            NetworkManager.getInstance().addToQueueAndWait(connectionRequest);
            // getResponseCode is overridden in ConnectionRequest to report 200 only when a
            // non-empty element was parsed, so this test checks for a usable XML reply rather than
            // the raw HTTP status.
            if (connectionRequest.getResponseCode() == 200) {
                response = connectionRequest.getResponse();
            } else {
                throw new Exception("Error Code: " + connectionRequest.getResponseCode() + (connectionRequest.getResponseErrorMessage() != null && !connectionRequest.getResponseErrorMessage().isEmpty() ? " (" + connectionRequest.getResponseErrorMessage() + ")" : ""));
            }
        } catch (Exception e) {
            Log.e(e);
            // The exception thrown just above for a bad reply is also caught here, so its "Error
            // Code" text ends up nested inside this message.
            throw new Exception("Unable to connect to DEJAVOO (" +  e.getMessage() + ")");
        }
        return response;
    }

    
    /**
     * Inner, non-static request subclass so it can read paymentTerminal for debug logging. It
     * consumes the reply stream as XML in readResponse and exposes the parsed element; its
     * response code and error message are derived from its own fields rather than from the HTTP
     * layer.
     */
    class ConnectionRequest extends com.codename1.io.ConnectionRequest {
        Element request = null;
        byte[] responseData = null;
        Element response = null;
        String errorMsg = null;
        
        public ConnectionRequest(String urlName) {
            super(urlName);
        }

        /**
         * Parses the whole reply stream into an Element with case-sensitive tag names, because
         * callers look up fields such as "ResultCode" and "RespMSG" by exact case. In debug mode
         * it writes the parsed tree back out as XML for logging; a logging failure is caught so it
         * cannot lose the parsed response.
         */
        @Override
        protected void readResponse(InputStream input) throws IOException {
            InputStreamReader is = new InputStreamReader(input);
            XMLParser parser = new XMLParser();
            XMLWriter writer = new XMLWriter(false);
            parser.setCaseSensitive(true);
            response = parser.parse(is);
            if (paymentTerminal.isDebug()) {
                try {
                    Log.p("********** START DEJAVOO RESPONSE **********");
                    Log.p(writer.toXML(response));
                    Log.p("********** END DEJAVOO RESPONSE **********");
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }

        /**
         * Returns the responseData field instead of the body bytes, because the body is consumed
         * by readResponse as XML.
         */
        @Override
        public byte[] getResponseData() {
            return responseData;
        }
        
        public Element getResponse() {
            return response;
        }

        /**
         * Reports 200 when a non-empty element was parsed and 0 otherwise; send relies on this to
         * decide success.
         */
        @Override
        public int getResponseCode() {
            return response != null && !response.isEmpty() ? 200 : 0;
        }

        @Override
        public String getResponseErrorMessage() {
            return errorMsg;
        }
    }
    
    /**
     * Turns a comma-separated key=value list into Properties by replacing every comma with a
     * newline. Example: "CardType=VISA,AcntLast4=1234" loads as CardType -> VISA and AcntLast4 ->
     * 1234. A comma always ends an entry, even one inside a value.
     */
    private Properties getProperties(String data) throws IOException {
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(data.replace(',', '\n').getBytes("UTF-8")));
        return properties;
    }
    
    /**
     * Settles the open batch with TransType Settle and Param Close. A non-zero ResultCode counts
     * as an error unless RespMSG matches one of the known "nothing to settle" replies or the
     * store's DEJAVOO_IGNORE_SETTLE_RESP param; the open payments map is not read.
     */
    @Override
    public Status closeBatch(Store store, Terminal terminal, TreeMap<String,Payment> open) throws Exception {
        Status status = new Status();
        Message request = new Message(new Settlement());
        setRegisterIdandAuthKey(request, terminal);
        request.setString("TransType", "Settle");
        request.setString("Param", "Close");
        Element response = send(store, terminal, request);
        String resultCode = XmlUtils.getValue(response, "ResultCode");
        if(!resultCode.equals("0")) {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            // Both plain and percent-encoded spellings are compared because RespMSG is compared
            // before decoding. A null store param never matches, since equals(null) is false. A
            // null RespMSG with a non-zero code is always an error.
            if(respMsg == null || (!respMsg.equals("Batch Already Settled") && 
                    !respMsg.equals("There is no transaction in the batch") && 
                    !respMsg.equals("There%20is%20no%20transaction%20in%20the%20batch") && 
                    !respMsg.equals("NO%20TXN%20TO%20SETTLE") &&
                    !respMsg.equals(store.getParam("DEJAVOO_IGNORE_SETTLE_RESP")))) {
                status.setError(true);
                // The message is the reply's Message element, plus the decoded RespMSG after a
                // blank line when RespMSG is non-empty; this same format is used by every
                // operation below.
                status.setMessage(XmlUtils.getValue(response, "Message") + (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
            }
        }
        return status;
    }

    /**
     * Same as closeBatch but with Param Force, and with no list of replies to ignore: any non-zero
     * ResultCode becomes an error Status.
     */
    @Override
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String,Payment> open) throws Exception {
        Status status = new Status();
        Message request = new Message(new Settlement());
        setRegisterIdandAuthKey(request, terminal);
        request.setString("TransType", "Settle");
        request.setString("Param", "Force");
        Element response = send(store, terminal, request);
        String resultCode = XmlUtils.getValue(response, "ResultCode");
        if(!resultCode.equals("0")) {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            status.setError(true);
            status.setMessage(XmlUtils.getValue(response, "Message") + (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return status;
    }
    
    // Maps the terminal's card name to the payment's card type code
    private int getCardType(String cardType) {
        // Comparison ignores case, so "Visa" and "VISA" both map to VISA. Any name not listed
        // falls through to OTHER. Callers check for null or empty first, because a null switch
        // value would throw.
        switch(cardType.toUpperCase()) {
            case "VISA": return CreditCard.VISA;
            case "MASTERCARD": return CreditCard.MASTER_CARD;
            case "AMEX": return CreditCard.AMEX;
            case "DISCOVER": return CreditCard.DISCOVER;
            case "DINERSCLUB": return CreditCard.DINERS;
            case "JCB": return CreditCard.JCB;
        }
        return CreditCard.OTHER;
    }

    /**
     * Maps the terminal's entry-method text to a Payment entry mode. Matching is case-sensitive.
     * Both "Contactless" and "CHIP Contactless" mean tap, and any unknown text falls back to
     * manual entry.
     */
    private int getCardEntryMode(String cardEntryMode) {
        switch(cardEntryMode) {
            case "Swipe": return Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE;
            case "Manual": return Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
            case "CHIP": return Payment.PAYMENT_CARD_ENTRY_MODE_CHIP;
            case "Contactless":
            case "CHIP Contactless": return Payment.PAYMENT_CARD_ENTRY_MODE_TAP;
        }
        return Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
    }

    private int getCardEntType(String cardEntryType) {
        switch(cardEntryType) {
            case "Swipe": return 0;
            case "Manual": return 1;
            case "Contactless": return 3;
        }
        return 1;
    }

    /**
     * Runs a sale, or a gift-card Redeem when the payment type is gift. On ResultCode 0 it copies
     * PNRef, AuthCode, ExtData card details and any signature into the payment and returns true.
     * Otherwise it stores response code "1" plus the combined message and returns false.
     */
    @Override
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message request = new Message(new Transaction());
        setRegisterIdandAuthKey(request, terminal);
        request.setString("PaymentType", getPaymentType(payment.getType()));
        request.setString("TransType", payment.getType() == Payment.PAYMENT_GIFT ? "Redeem" : "Sale");
        boolean isApproved = false;
        // Amount sent is total plus change, so cash-back is included in the terminal charge. Tip
        // is sent as a separate field and only when non-zero.
        request.setString("Amount", Formatter.formatAmount(payment.getTotal() + payment.getChange(), false));
        if(payment.getTip() != 0) {
            request.setString("Tip", Formatter.formatAmount(payment.getTip(), false));
        }
        request.setString("RefId", payment.getRemoteId());
        request.setString("Frequency", "OneTime");
        Element response = send(store, terminal, request);
        String resultCode = XmlUtils.getValue(response, "ResultCode");
        if(resultCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            String sign = XmlUtils.getValue(response, "Sign");
            payment.setResponseCode("0");
            payment.setReferenceNumber(XmlUtils.getValue(response, "PNRef"));
            payment.setApproval(XmlUtils.getValue(response, "AuthCode"));
            // ExtData is applied after the reference and approval are set. It may overwrite the
            // amounts through Payment.applyApprovedAmount when the terminal reports TotalAmt, so
            // the approved amount can differ from the requested one.
            processExtData(store, payment, extData);
            processSign(payment, sign);
            isApproved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") + (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return isApproved;    
    }

    /**
     * Same flow as sale with TransType Auth, for an authorization without capture; the same
     * amount, tip and response handling apply.
     */
    @Override
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message request = new Message(new Transaction());
        setRegisterIdandAuthKey(request, terminal);
        request.setString("PaymentType", getPaymentType(payment.getType()));
        request.setString("TransType", "Auth");
        boolean isApproved = false;
        request.setString("Amount", Formatter.formatAmount(payment.getTotal() + payment.getChange(), false));
        if(payment.getTip() != 0) {
            request.setString("Tip", Formatter.formatAmount(payment.getTip(), false));
        }
        request.setString("RefId", payment.getRemoteId());
        request.setString("Frequency", "OneTime");
        Element response = send(store, terminal, request);
        String resultCode = XmlUtils.getValue(response, "ResultCode");
        if(resultCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            String sign = XmlUtils.getValue(response, "Sign");
            payment.setResponseCode("0");
            payment.setReferenceNumber(XmlUtils.getValue(response, "PNRef"));
            payment.setApproval(XmlUtils.getValue(response, "AuthCode"));
            processExtData(store, payment, extData);
            processSign(payment, sign);
            isApproved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") + (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return isApproved;           
    }

    /**
     * Same flow as sale with TransType Return; a refund reply is parsed exactly like a sale reply,
     * including ExtData and signature.
     */
    @Override
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message request = new Message(new Transaction());
        setRegisterIdandAuthKey(request, terminal);
        request.setString("PaymentType", getPaymentType(payment.getType()));
        request.setString("TransType", "Return");
        boolean isApproved = false;
        request.setString("Amount", Formatter.formatAmount(payment.getTotal() + payment.getChange(), false));
        if(payment.getTip() != 0) {
            request.setString("Tip", Formatter.formatAmount(payment.getTip(), false));
        }
        request.setString("RefId", payment.getRemoteId());
        request.setString("Frequency", "OneTime");
        Element response = send(store, terminal, request);
        String resultCode = XmlUtils.getValue(response, "ResultCode");
        if(resultCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            String sign = XmlUtils.getValue(response, "Sign");
            payment.setResponseCode("0");
            payment.setReferenceNumber(XmlUtils.getValue(response, "PNRef"));
            payment.setApproval(XmlUtils.getValue(response, "AuthCode"));
            processExtData(store, payment, extData);
            processSign(payment, sign);
            isApproved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") + (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return isApproved;              
    }

    /**
     * Same flow as sale with TransType Capture. It sends the payment's current amounts rather than
     * the separate adjust figures that adjust uses.
     */
    @Override
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message request = new Message(new Transaction());
        setRegisterIdandAuthKey(request, terminal);
        request.setString("PaymentType", getPaymentType(payment.getType()));
        request.setString("TransType", "Capture");
        boolean isApproved = false;
        request.setString("Amount", Formatter.formatAmount(payment.getTotal() + payment.getChange(), false));
        if(payment.getTip() != 0) {
            request.setString("Tip", Formatter.formatAmount(payment.getTip(), false));
        }
        request.setString("RefId", payment.getRemoteId());
        request.setString("Frequency", "OneTime");
        Element response = send(store, terminal, request);
        String resultCode = XmlUtils.getValue(response, "ResultCode");
        if(resultCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            String sign = XmlUtils.getValue(response, "Sign");
            payment.setResponseCode("0");
            payment.setReferenceNumber(XmlUtils.getValue(response, "PNRef"));
            payment.setApproval(XmlUtils.getValue(response, "AuthCode"));
            processExtData(store, payment, extData);
            processSign(payment, sign);
            isApproved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") + (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return isApproved;   
    }

    /**
     * Voids a payment by RefId. No tip is sent and ExtData and signature are ignored. Unlike the
     * other operations, a failure stores the terminal's own ResultCode as the response code
     * instead of "1".
     */
    @Override
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message request = new Message(new Transaction());
        setRegisterIdandAuthKey(request, terminal);
        request.setString("PaymentType", getPaymentType(payment.getType()));
        request.setString("TransType", "Void");
        boolean isApproved = false;
        request.setString("Amount", Formatter.formatAmount(payment.getTotal() + payment.getChange(), false));
        request.setString("RefId", payment.getRemoteId());
        request.setString("Frequency", "OneTime");
        Element response = send(store, terminal, request);
        String resultCode = XmlUtils.getValue(response, "ResultCode");
        if(resultCode.equals("0")) {
            payment.setResponseCode("0");
            isApproved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode(resultCode);
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") + (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return isApproved;   
    }

    /**
     * Reports no adjust support even though adjust below sends requests, so callers that check
     * this first never reach adjust.
     */
    @Override
    public boolean supportsAdjust(Store store, Terminal terminal) {
        return false;
    }

    /**
     * Applies new amounts to an existing payment. An auth-only payment is captured with the new
     * total and its approval code. Any other payment gets a TipAdjust carrying the stored base
     * amounts and the new tip. On success the passed-in amounts are written back to the payment
     * only when ExtData reports TotalAmt.
     */
    @Override
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        Message request;
        if(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
            request = new Message(new Transaction());
            setRegisterIdandAuthKey(request, terminal);
            request.setString("PaymentType", getPaymentType(payment.getType()));
            request.setString("TransType", "Capture");
            // The capture total adds all passed parts. Example: subTotal 1000, surcharge 50, tip
            // 200, gratuity 0, change 0 sends 1250 as Amount, with 200 also sent as Tip.
            request.setString("Amount", Formatter.formatAmount(subTotal + surcharge + tip + gratuity + change, false));
            if(tip != 0) {
                request.setString("Tip", Formatter.formatAmount(tip, false));
            }            
            request.setString("AuthCode", payment.getApproval());
            request.setString("RefId", payment.getRemoteId());
        } else {
            // Here Amount is built from the payment's stored subtotal, surcharge, gratuity and
            // change, not from the method arguments. Tip is always sent, even when it is zero.
            request = new Message(new TipAdjust());
            setRegisterIdandAuthKey(request, terminal);
            request.setString("TransType", "TipAdjust");
            request.setString("RefId", payment.getRemoteId());
            request.setString("Amount", Formatter.formatAmount(payment.getSubTotal() + payment.getSurcharge() + payment.getGratuity() + payment.getChange(), false));
            request.setString("Tip", Formatter.formatAmount(tip, false));
        }
        // These three fields are added to both request kinds, after the branch-specific fields.
        request.setString("InvNum", "");
        request.setString("Frequency", "OneTime");
        request.setString("AcntLast4", payment.getNumber());
        Element response = send(store, terminal, request);
        boolean isApproved = false;
        String resultCode = XmlUtils.getValue(response, "ResultCode");
        if(resultCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            payment.setResponseCode("0");
            // ExtData is parsed here instead of through processExtData, so name, balance and entry
            // mode are not updated on adjust. AcntLast4 is set even when absent, which stores
            // whatever getProperty returns.
            if(extData != null) {
                Properties properties = getProperties(extData);
                String totalAmt = properties.getProperty("TotalAmt");
                payment.setNumber(properties.getProperty("AcntLast4"));
                String cardType = properties.getProperty("CardType");
                if(cardType != null && !cardType.isEmpty()) {
                    payment.setCardType(getCardType(cardType));
                }
                if(totalAmt != null && !totalAmt.isEmpty()) {
                    // A leading "$" is stripped before parsing, so "$12.50" and "12.50" give the
                    // same amount. The new parts are stored before applyApprovedAmount runs so it
                    // works from the adjusted figures.
                    long total = Formatter.parseAmount(totalAmt.startsWith("$") ? totalAmt.substring(1) : totalAmt);
                    payment.setSubTotal(subTotal);
                    payment.setSurcharge(surcharge);
                    payment.setChange(change);
                    payment.setGratuity(gratuity);
                    payment.setTip(tip);
                    Payment.applyApprovedAmount(store, payment, total);
                }
            }
            isApproved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") + (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return isApproved;
    }

    /**
     * Session and batch-open calls need no terminal traffic here and always report success.
     */
    @Override
    public boolean startSession(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean endSession(Store store, Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean openBatch(Store store, Terminal terminal) throws Exception {
        return true;
    }

    /**
     * Activates a gift or stored-value card with TransType Activate. Amount is the total without
     * change, unlike sale; the reply is handled the same way as in sale.
     */
    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message request = new Message(new Transaction());
        setRegisterIdandAuthKey(request, terminal);
        request.setString("PaymentType", getPaymentType(payment.getType()));
        request.setString("TransType", "Activate");
        boolean isApproved = false;
        request.setString("Amount", Formatter.formatAmount(payment.getTotal(), false));
        if(payment.getTip() != 0) {
            request.setString("Tip", Formatter.formatAmount(payment.getTip(), false));
        }
        request.setString("RefId", payment.getRemoteId());
        request.setString("Frequency", "OneTime");
        Element response = send(store, terminal, request);
        String resultCode = XmlUtils.getValue(response, "ResultCode");
        if(resultCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            String sign = XmlUtils.getValue(response, "Sign");
            payment.setResponseCode("0");
            payment.setReferenceNumber(XmlUtils.getValue(response, "PNRef"));
            payment.setApproval(XmlUtils.getValue(response, "AuthCode"));
            processExtData(store, payment, extData);
            processSign(payment, sign);
            isApproved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") + (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return isApproved;    
    }

    /**
     * Deactivation is not sent to the terminal and always reports failure.
     */
    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return false;
    }

    /**
     * Reloads a card balance with TransType Reload. Amount is the total without change, and the
     * reply handling matches activate.
     */
    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message request = new Message(new Transaction());
        setRegisterIdandAuthKey(request, terminal);
        request.setString("PaymentType", getPaymentType(payment.getType()));
        request.setString("TransType", "Reload");
        boolean isApproved = false;
        request.setString("Amount", Formatter.formatAmount(payment.getTotal(), false));
        if(payment.getTip() != 0) {
            request.setString("Tip", Formatter.formatAmount(payment.getTip(), false));
        }
        request.setString("RefId", payment.getRemoteId());
        request.setString("Frequency", "OneTime");
        Element response = send(store, terminal, request);
        String resultCode = XmlUtils.getValue(response, "ResultCode");
        if(resultCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            String sign = XmlUtils.getValue(response, "Sign");
            payment.setResponseCode("0");
            payment.setReferenceNumber(XmlUtils.getValue(response, "PNRef"));
            payment.setApproval(XmlUtils.getValue(response, "AuthCode"));
            processExtData(store, payment, extData);
            processSign(payment, sign);
            isApproved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") + (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return isApproved;     
    }      

    /**
     * Balance inquiry with TransType Inquire. On success ExtData fills the payment; its Balance
     * field, when present, is what carries the card balance. No signature is read.
     */
    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Message request = new Message(new Transaction());
        setRegisterIdandAuthKey(request, terminal);
        request.setString("PaymentType", getPaymentType(payment.getType()));
        request.setString("TransType", "Inquire");
        boolean isApproved = false;
        request.setString("Amount", Formatter.formatAmount(payment.getTotal(), false));
        request.setString("RefId", payment.getRemoteId());
        request.setString("Frequency", "OneTime");
        Element response = send(store, terminal, request);
        String resultCode = XmlUtils.getValue(response, "ResultCode");
        if(resultCode.equals("0")) {
            String extData = XmlUtils.getValue(response, "ExtData");
            payment.setResponseCode("0");
            payment.setReferenceNumber(XmlUtils.getValue(response, "PNRef"));
            payment.setApproval(XmlUtils.getValue(response, "AuthCode"));
            processExtData(store, payment, extData);
            isApproved = true;
        } else {
            String respMsg = XmlUtils.getValue(response, "RespMSG");
            payment.setResponseCode("1");
            payment.setResponseMsg(XmlUtils.getValue(response, "Message") + (respMsg != null && !respMsg.isEmpty() ? "\n\n" + Util.decode(respMsg, "UTF-8", false) : ""));
        }
        return isApproved;          
    }

    /**
     * Recall of the last transaction is not sent to the terminal and always returns false.
     */
    @Override
    public boolean recallLast(Store store, Terminal terminal, Payment payment) throws Exception {
        return false;
    }

    /**
     * Line-item and display calls all throw RuntimeException, so callers must not use them with
     * this client.
     */
    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder customerOrder, MainSelection mainSelection) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder customerOrder) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean displayBitmap(Store store, Terminal terminal, String name, byte[] data) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean displayReset(Store store, Terminal terminal) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean removeLineItem(Store store, Terminal terminal, CustomerOrder customerOrder, MainSelection mainSelection) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean removeLineItems(Store store, Terminal terminal) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }
    
    private void processCardData(Payment payment, String cardDataString) throws IOException {
        if(cardDataString != null) {
            Properties cardData = getProperties(cardDataString);
        }
    }    

    /**
     * Copies card details from the comma-separated ExtData into the payment; a null string leaves
     * the payment untouched. Each field is applied only when present, except AcntLast4, which is
     * always assigned. Name is percent-decoded, and balance and TotalAmt have a leading "$"
     * removed before parsing.
     */
    private void processExtData(Store store, Payment payment, String extDataString) throws IOException {
        if(extDataString != null) {
            Properties extData = getProperties(extDataString);
            String cardType = extData.getProperty("CardType");
            String name = extData.getProperty("Name");
            String totalAmt = extData.getProperty("TotalAmt");
            String balance = extData.getProperty("Balance");
            String cardEntryType = extData.getProperty("EntryType");
            payment.setNumber(extData.getProperty("AcntLast4"));
            if(cardEntryType != null) {
                payment.setCardEntryMode(getCardEntryMode(cardEntryType));
            }
            if(cardType != null && !cardType.isEmpty()) {
                payment.setCardType(getCardType(cardType));
            }
            if(name != null && !name.isEmpty()) {
                payment.setName(Util.decode(name, "UTF-8", false));
            }
            if(balance != null && !balance.isEmpty()) {
                payment.setBalance(Formatter.parseAmount(balance.startsWith("$") ? balance.substring(1) : balance));
            }
            if(totalAmt != null && !totalAmt.isEmpty()) {
                // TotalAmt goes through applyApprovedAmount, so a partial approval can change the
                // payment's amounts after the request.
                Payment.applyApprovedAmount(store, payment, Formatter.parseAmount(totalAmt.startsWith("$") ? totalAmt.substring(1) : totalAmt));
            }
        }
    }    

    /**
     * The Sign field holds a Base64 image; its decoded bytes are stored as the captured signature
     * and tagged as a BMP. A missing Sign leaves the payment unchanged.
     */
    private void processSign(Payment payment, String signString) throws IOException {
        if(signString != null) {
            payment.setCaptured(Base64.decode(signString.getBytes()));
            payment.setMimeType("image/bmp");
        }
    }
    
    /**
     * Adds the two credential fields every request needs. A non-empty REGISTER_ID terminal param
     * takes priority; otherwise the register id is the local terminal id as decimal text, for
     * example 42 becomes "42". AUTH_KEY is copied as it is.
     */
    private void setRegisterIdandAuthKey(Message request, Terminal terminal) throws ProtocolException {
        if(paymentTerminal.getParam("REGISTER_ID") != null && !paymentTerminal.getParam("REGISTER_ID").isEmpty()) {
            request.setString("RegisterId", paymentTerminal.getParam("REGISTER_ID"));
        } else {
            request.setString("RegisterId", Long.toString(terminal.getId()));
        }
        request.setString("AuthKey", paymentTerminal.getParam("AUTH_KEY"));
    }   
    
    /**
     * Maps a Payment type to the PaymentType field. Credit and auth-only both send "Credit", and
     * any unlisted type returns null.
     */
    private String getPaymentType(int paymentType) {
        String ret = null;
        switch(paymentType) {
            case Payment.PAYMENT_CREDIT:
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                ret = "Credit";
                break;
            case Payment.PAYMENT_DEBIT:
                ret = "Debit";
                break;
            case Payment.PAYMENT_CHECK:
                ret = "Check";
                break;
            case Payment.PAYMENT_GIFT:
                ret = "Gift";
                break;
        }
        return ret;
    }
    
}
