/*
 * Client for a card payment device that is reached over a JSON REST API, either directly at a
 * local address or through a hosted service URL. Each payment operation (sale, authorize, refund,
 * void, adjust, card read) builds a map of request fields and posts it through send. It then
 * parses the JSON reply into the Payment through processPayment and processIssues. It finally
 * calls postRequest, which drives the device screen on the shared THREAD. The base URL, the
 * timeout and the auth headers all come from the PaymentTerminal and Store settings on every call,
 * so this class keeps no per-request state of its own.
 */
package com.selnoto.terminal.clover;

import com.codename1.io.Log;
import com.codename1.io.Properties;
import com.codename1.io.Util;
import com.codename1.io.gzip.GZIPInputStream;
import com.codename1.io.rest.Rest;
import com.codename1.util.Base64;
import com.codename1.util.EasyThread;
import com.codename1.util.regex.StringReader;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.Terminal;
import com.selnoto.host.CreditCard;
import com.selnoto.host.PaymentCardData;
import com.selnoto.net.Security;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.util.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Batch, gift-card, display and recall operations are either no-ops that report a fixed result or
 * throw, so callers must check the supports* methods first.
 */
public class TerminalClient extends TerminalClientAdapter {
    /**
     * One background thread, shared by every instance and started when the class loads; the screen
     * updates that postRequest queues run on it rather than on the caller's thread.
     */
    public static final EasyThread THREAD = EasyThread.start("Clover");
    public TerminalClient(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
        super(trustedHostNames, paymentTerminal);
    }

    @Override
    public boolean ping(Store store, Terminal terminal) throws Exception {
        // Succeeds only when the device's status endpoint answers with a success status; a
        // transport failure propagates as an exception instead of returning false.
        return get(store, terminal ,getUrl() + "/connect/v1/device/status").getStatus().isSuccess();
    }

    /**
     * Builds the base URL that every endpoint path is appended to.
     */
    private String getUrl() {
        String url;
        // An address containing "clover" is taken as a complete service URL and is used unchanged,
        // with no port added.
        if (paymentTerminal.getIp().indexOf("clover") != -1) {
            url = paymentTerminal.getIp();
        } else {
            Integer port = paymentTerminal.getPort() != null ? paymentTerminal.getPort() : 12346;
            url = (paymentTerminal.getIp().startsWith("http") ? paymentTerminal.getIp() : "https://" + paymentTerminal.getIp()) + ":" + port;
        }
        return url;
    }

    /**
     * Posts data as JSON with the store's access token and the terminal's device id. It returns
     * the raw FetchResult whether the HTTP status is success or error; only transport exceptions
     * are thrown.
     */
    public FetchResult send(Store store, Terminal terminal, String url, Map data) throws Exception {
        ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();

        int timeout;
        // A per-terminal connect timeout overrides the global socket timeout; the same value is
        // also passed as the fetch timeout.
        if (paymentTerminal.getConnectTimeout() == null) {
            timeout = Configuration.getSocketConnectTimeout();
        } else {
            timeout = paymentTerminal.getConnectTimeout();
        }
        FetchResult result;
        String jsonData;
        if (paymentTerminal.isDebug()) {
            Log.p("********** START CLOVER REQUEST **********");
            Log.p("POST: " + url);
            Log.p(objectMapper.writeValueAsString(data));
            Log.p("********** END CLOVER REQUEST **********");
        }
        try {
            // A null map is sent as an empty JSON object, which the parameterless device calls
            // (welcome, thank-you) rely on.
            jsonData = (data == null ? "{}" : objectMapper.writeValueAsString(data));
            // Only a device on the local network, whose certificate no authority signs, is reached
            // unchecked; the Clover service's certificate is checked.
            result = FetchResult.fetchAsString(Rest.post(url).
                    timeout(timeout).
                    insecure(paymentTerminal.getIp().indexOf("clover") == -1).
                    body(jsonData).
                    header("Authorization", "Bearer " + store.getParam("CLOVER_ACCESS_TOKEN")).
                    header("X-Clover-Device-Id", paymentTerminal.getParam("DEVICE_ID")).
                    header("X-POS-Id", "SelnotoOne").
                    header("Idempotency-Key", terminal.getId() + "-" + System.currentTimeMillis()).
                    jsonContent(), timeout, -1);
        } catch (Exception ex) {
            // Logged and rethrown so callers see the failure and never get a partial result.
            Log.e(ex);
            throw ex;
        }

        if (paymentTerminal.isDebug() && result.getResponseData() != null) {
            Log.p("********** START CLOVER RESPONSE **********");
            Log.p("POST: " + url);
            Log.p("Response Code: " + result.getResponseCode());
            Log.p(result.getResponseData());
            Log.p("********** END CLOVER RESPONSE **********");
        }
        try {
            // On an error status, the body's "message" field replaces the status message, so
            // callers and postRequest show the device's own reason; for example a 400 reply whose
            // body has message "Card declined" yields that text.
            if (result.getStatus().isError() && result.getResponseData() != null) {
                Map<String, Object> errorData = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                String msg = (String)errorData.get("message");
                if (msg != null && !msg.isEmpty()) {
                    result.getStatus().setMessage(msg);
                }
            }
        } catch (Exception ex) {
            // A body that is not JSON or has no usable message is only logged, and the unmodified
            // result is still returned.
            Log.e(ex);
        }
        return result;
    }

    /**
     * Same headers, timeout and insecure rule as send, but as a GET with no body and no
     * error-message extraction from the reply.
     */
    public FetchResult get(Store store, Terminal terminal, String url) throws Exception {
        int timeout;
        if (paymentTerminal.getConnectTimeout() == null) {
            timeout = Configuration.getSocketConnectTimeout();
        } else {
            timeout = paymentTerminal.getConnectTimeout();
        }
        FetchResult result;

        if (paymentTerminal.isDebug()) {
            Log.p("********** START CLOVER REQUEST **********");
            Log.p("GET: " + url);
            Log.p("********** END CLOVER REQUEST **********");
        }
        try {
            result = FetchResult.fetchAsString(Rest.get(url).
                    timeout(timeout).
                    insecure(paymentTerminal.getIp().indexOf("clover") == -1).
                    header("Authorization", "Bearer " + store.getParam("CLOVER_ACCESS_TOKEN")).
                    header("X-Clover-Device-Id", paymentTerminal.getParam("DEVICE_ID")).
                    header("X-POS-Id", "SelnotoOne").
                    header("Idempotency-Key", terminal.getId() + "-" + System.currentTimeMillis()).
                    jsonContent(), timeout, -1);

            if (paymentTerminal.isDebug() && result.getResponseData() != null) {
                Log.p("********** START CLOVER RESPONSE **********");
                Log.p("POST: " + url);
                Log.p("Response Code: " + result.getResponseCode());
                Log.p(result.getResponseData());
                Log.p("********** END CLOVER RESPONSE **********");
            }
        } catch (Exception ex) {
            Log.e(ex);
            throw ex;
        }

        return result;
    }

    /**
     * Parses comma-separated key=value text by turning each comma into a line break first, so
     * "a=1,b=2" yields keys a and b; a value that itself contains a comma is split at that comma.
     */
    private Properties getProperties(String message) throws IOException {
        Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(message.replace(',', '\n').getBytes("UTF-8")));
        return properties;
    }

    @Override
    public Status closeBatch(Store store, Terminal terminal, TreeMap<String, Payment> entries) throws Exception {
        return new Status();
    }

    @Override
    public Status forceCloseBatch(Store store, Terminal terminal, TreeMap<String, Payment> entries) throws Exception {
        return new Status();
    }

    @Override
    public boolean supportsCloseBatch() {
        return false;
    }

    /**
     * Matching is case-insensitive, so "visa" and "Visa" both map to VISA; any brand not listed,
     * including an empty string, becomes OTHER.
     */
    private int getCardType(String type) {
        int ret;
        switch(type.toUpperCase()) {
            case "AMEX":
                ret = CreditCard.AMEX;
                break;
            case "VISA":
                ret = CreditCard.VISA;
                break;
            case "MC":
                ret = CreditCard.MASTER_CARD;
                break;
            case "DISCOVER":
                ret = CreditCard.DISCOVER;
                break;
            case "DINERS_CLUB":
                ret = CreditCard.DINERS;
                break;
            case "JCB":
                ret = CreditCard.JCB;
                break;
            default:
                ret = CreditCard.OTHER;
        }
        return ret;
    }

    /**
     * Case-sensitive mapping of the device's entry type; both contactless forms map to tap, and
     * any unknown value falls back to manual.
     */
    private int getCardEntryMode(String entryType) {
        int ret;
        switch(entryType) {
            case "MANUAL":
                ret = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
                break;
            case "SWIPED":
                ret = Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE;
                break;
            case "CONTACTLESS":
            case "EMV_CONTACTLESS":
                ret = Payment.PAYMENT_CARD_ENTRY_MODE_TAP;
                break;
            case "EMV_CONTACT":
                ret = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP;
                break;
            default:
                ret = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
        }
        return ret;
    }

    /**
     * Returns 1 for MANUAL and for anything unlisted, 0 for SWIPED and 3 for CONTACTLESS; unlike
     * getCardEntryMode, EMV_CONTACTLESS and EMV_CONTACT fall to the default here.
     */
    private int getCardEntType(String entryType) {
        int ret;
        switch(entryType) {
            case "MANUAL":
                ret = 1;
                break;
            case "SWIPED":
                ret = 0;
                break;
            case "CONTACTLESS":
                ret = 3;
                break;
            default:
                ret = 1;
        }
        return ret;
    }

    @Override
    public boolean sale(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        // The amount charged includes change, e.g. total 1000 and change 200 post amount 1200.
        long amount = payment.getTotal()  + payment.getChange();
        // Starts true and is cleared only on a non-success status; an exception during parsing
        // skips the return entirely.
        boolean ok = true;
        Map<String, Object> data = new HashMap<>();
        data.put("amount", amount);
        data.put("capture", true);
        data.put("externalPaymentId", payment.getRemoteId());
        // The payment is marked final exactly when the terminal does not support tip adjust, so a
        // later tip-adjust call in adjust remains possible when it does.
        data.put("final", !paymentTerminal.supportsTipAdjust());
        data.put("taxAmount", payment.getTax());
        // With tip prompting on, the device is asked for a tip before the payment is posted. The
        // base excludes tax unless the store tips after tax; e.g. total 1000, change 200 and tax
        // 80 give a base of 1120, or 1200 when TIP_AND_GRATUITY_AFTER_TAX is true.
        if (Boolean.parseBoolean(paymentTerminal.getParam("PROMPT_FOR_TIP"))) {
            data.put("tipAmount", getTip(store, terminal,
                    payment.getTotal() + payment.getChange() - (Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_AFTER_TAX")) ? 0 : payment.getTax())));

        }
        FetchResult result = send(store, terminal, getUrl() + "/connect/v1/payments", data);
        Status status = result.getStatus();
        try {
            if (status.isSuccess()) {
                Map<String, Object> json = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                // The reply wraps the transaction under "payment", with signature and other
                // prompts under "issues".
                Map<String, Object> paymentData = (Map)json.get("payment");
                processPayment(store, payment, paymentData);
                processIssues(store, payment, (Map)json.get("issues"));
            } else {
                ok = false;
                // A missing or zero HTTP code is recorded as "1" so a failure never carries the
                // success code "0"; otherwise the code itself is used, e.g. 402 becomes "402".
                payment.setResponseCode(result.getResponseCode() == null || result.getResponseCode() == 0 ? "1" : result.getResponseCode().toString());
                payment.setResponseMsg(status.getMessage() == null || status.getMessage().isEmpty() ? result.getResponseMessage() : status.getMessage());
            }
        } catch (Throwable err) {
            // The device screen is still reset when parsing fails, and the original error is then
            // rethrown.
            postRequest(store, terminal, result, false);
            throw err;
        }
        postRequest(store, terminal, result, ok);
        return ok;
    }

    @Override
    public boolean authorize(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        long amount = payment.getTotal()  + payment.getChange();
        boolean ok = false;
        Map<String, Object> data = new HashMap<>();
        data.put("amount", amount);
        data.put("capture", false);
        data.put("externalPaymentId", payment.getRemoteId());
        data.put("final", false);
        data.put("taxAmount", payment.getTax());
        FetchResult result = send(store, terminal, getUrl() + "/connect/v1/payments", data);
        Status status = result.getStatus();
        try {
            if (status.isSuccess()) {
                Map<String, Object> json = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                Map<String, Object> paymentData = (Map)json.get("payment");
                processPayment(store, payment, paymentData);
                processIssues(store, payment, (Map)json.get("issues"));
                ok = true;
            } else {
                payment.setResponseCode(result.getResponseCode() == null || result.getResponseCode() == 0 ? "1" : result.getResponseCode().toString());
                payment.setResponseMsg(status.getMessage() == null || status.getMessage().isEmpty() ? result.getResponseMessage() : status.getMessage());
            }
        } catch (Throwable err) {
            postRequest(store, terminal, result, false);
            throw err;
        }
        postRequest(store, terminal, result, ok);
        return ok;
    }

    @Override
    public boolean refund(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        long amount = payment.getTotal()  + payment.getChange();
        boolean ok = false;
        Map<String, Object> data = new HashMap<>();
        data.put("amount", amount);
        FetchResult result = send(store, terminal, getUrl() + "/connect/v1/credits", data);
        Status status = result.getStatus();
        try {
            if (status.isSuccess()) {
                Map<String, Object> json = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                Map<String, Object> paymentData = (Map)json.get("credit");
                processPayment(store, payment, paymentData);
                processIssues(store, payment, (Map)json.get("issues"));
                ok = true;
            } else {
                payment.setResponseCode(result.getResponseCode() == null || result.getResponseCode() == 0 ? "1" : result.getResponseCode().toString());
                payment.setResponseMsg(status.getMessage() == null || status.getMessage().isEmpty() ? result.getResponseMessage() : status.getMessage());
            }
        } catch (Throwable err) {
            postRequest(store, terminal, result, false);
            throw err;
        }
        postRequest(store, terminal, result, ok);
        return ok;
    }

    @Override
    public boolean activate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return false;
    }

    @Override
    public boolean deactivate(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return false;
    }

    @Override
    public boolean addBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return false;
    }

    @Override
    public boolean getBalance(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return false;
    }

    @Override
    public boolean force(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        return false;
    }

    @Override
    public boolean cancel(Store store, Terminal terminal, Payment payment, Contact contact) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("voidReason", "USER_CANCEL");
        FetchResult result = send(store, terminal, getUrl() + "/connect/v1/payments/" + payment.getValue("id") + "/void", data);
        Status status = result.getStatus();
        boolean ok = false;
        try {
            if (status.isSuccess()) {
                ok = true;
                payment.setResponseCode("0");
            } else {
                payment.setResponseCode(result.getResponseCode() == null || result.getResponseCode() == 0 ? "1" : result.getResponseCode().toString());
                payment.setResponseMsg(status.getMessage() == null || status.getMessage().isEmpty() ? result.getResponseMessage() : status.getMessage());
            }
        } catch (Throwable err) {
            postRequest(store, terminal, result, false);
            throw err;
        }
        postRequest(store, terminal, result, ok);
        return ok;
    }

    @Override
    public boolean adjust(Store store, Terminal terminal, Payment payment, Contact contact, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        Map<String, Object> data = new HashMap<>();
        String url;
        if (payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
            if (Boolean.parseBoolean(payment.getValue("INCREMENTAL_AUTH"))) {
                url = getUrl() + "/connect/v1/payments/" + payment.getValue("id") + "/increment";
            } else {
                url = getUrl() + "/connect/v1/payments/" + payment.getValue("id") + "/capture";
                data.put("tipAmount", tip);
            }
            // For auth-only payments the amount excludes the tip, e.g. subTotal 1000, surcharge
            // 30, change 0 and gratuity 100 send 1130, with the tip sent separately on capture.
            data.put("amount", subTotal + surcharge + change + gratuity);
        } else {
            url = getUrl() + "/connect/v1/payments/" + payment.getValue("id") + "/tip-adjust";
            data.put("tipAmount", tip);
        }
        boolean ok;

        FetchResult result = send(store, terminal, url, data);
        Status status = result.getStatus();
        try {
            if (status.isSuccess()) {
                Map<String, Object> json = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                long authAmount;
                // For auth-only payments the approved total is taken from the reply's amount plus
                // tipAmount, each counted only if present. The stored id is replaced by the
                // returned paymentId so later voids and adjusts target the new record.
                if (payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    authAmount = 0;
                    if (json.get("amount") != null) {
                        authAmount += ((Number)json.get("amount")).longValue();
                    }
                    if (json.get("tipAmount") != null) {
                        authAmount += ((Number)json.get("tipAmount")).longValue();
                    }
                    payment.setValue("id", (String)json.get("paymentId"));
                } else {
                    // For a tip-adjust the approved total is rebuilt locally from the passed-in
                    // parts plus the tip the device confirmed, because only the tip was sent.
                    authAmount =  subTotal + surcharge + change + gratuity + ((Number)json.get("tipAmount")).longValue();
                }
                // The local breakdown is updated only after the device approves, so a failed
                // adjust leaves the Payment's amounts unchanged.
                payment.setSubTotal(subTotal);
                payment.setSurcharge(surcharge);
                payment.setChange(change);
                payment.setGratuity(gratuity);
                payment.setTip(tip);
                Payment.applyApprovedAmount(store, payment, authAmount);
                ok = true;
            } else {
                payment.setResponseCode(result.getResponseCode() == null || result.getResponseCode() == 0 ? "1" : result.getResponseCode().toString());
                payment.setResponseMsg(status.getMessage() == null || status.getMessage().isEmpty() ? result.getResponseMessage() : status.getMessage());
                ok = false;
            }
        } catch (Throwable err) {
            postRequest(store, terminal, result, false);
            throw err;
        }
        postRequest(store, terminal, result, ok);
        return ok;
    }

    @Override
    public boolean supportsAdjust(Store store, Terminal terminal) {
        return false;
    }

    @Override
    public boolean supportsGetPaymentCardData() {
        return true;
    }

    @Override
    public PaymentCardData getPaymentCardData() throws Exception {
        Map<String, Object> data = new HashMap<>();
        FetchResult result = send(Manager.getStore(), Manager.getTerminal(), getUrl() + "/connect/v1/card/read", data);
        Status status = result.getStatus();
        PaymentCardData paymentCardData;
        try {
            if (status.isSuccess()) {
                Map<String, Object> json = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                paymentCardData = new PaymentCardData();
                // A single cardholderName wins. Otherwise first and last names are joined with one
                // space, e.g. "Ann" and "Lee" give "Ann Lee", and a last name alone gives "Lee".
                if (json.get("cardholderName") != null) {
                    paymentCardData.setName((String)json.get("cardholderName"));
                } else if (json.get("firstName") != null || json.get("lastName") != null) {
                    String firstName = (String) json.get("firstName");
                    String lastName = (String) json.get("lastName");
                    String name = "";
                    if (firstName != null) {
                        name = firstName;
                    }
                    if (lastName != null && !lastName.isEmpty()) {
                        name += (name.isEmpty() ? "" : " ") + lastName;
                    }
                    paymentCardData.setName(name);
                }
                if (json.get("pan") != null) {
                    // Card number and expiry are stored Base64-encoded, matching how the track
                    // fields below are stored.
                    paymentCardData.setNumber(Base64.encode(((String)json.get("pan")).getBytes()));
                }
                if (json.get("exp") != null) {
                    paymentCardData.setExpDate(Base64.encode(((String)json.get("exp")).getBytes()));
                }
                if (json.get("first6") != null && json.get("last4") != null) {
                    paymentCardData.setMaskedNumber(json.get("first6") + "******" + json.get("last4"));
                }

                // Track data is copied only when the reply says it is not encrypted. Tracks 1 and
                // 2 are rewrapped with their standard start sentinels ("%" and ";") and the "?"
                // end sentinel, while track 3 is stored as sent.
                if (!Boolean.parseBoolean(json.get("encrypted").toString())) {
                    if (json.get("track1") != null && !((String) json.get("track1")).isEmpty()) {
                        paymentCardData.setTrack1(Base64.encode(("%" + json.get("track1") + "?").getBytes()));
                    }

                    if (json.get("track2") != null && !((String) json.get("track2")).isEmpty()) {
                        paymentCardData.setTrack2(Base64.encode((";" + json.get("track2") + "?").getBytes()));
                    }

                    if (json.get("track3") != null && !((String) json.get("track3")).isEmpty()) {
                        paymentCardData.setTrack3(Base64.encode(((String) json.get("track3")).getBytes()));
                    }
                }
            } else {
                paymentCardData = null;
            }
        }  finally {
            // Always reported as not ok, so the device shows any status message and then returns
            // to the welcome screen, never the thank-you screen.
            postRequest(Manager.getStore(), Manager.getTerminal(), result, false);
        }

        return paymentCardData;
    }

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

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder customerOrder, MainSelection mainSelection) throws Exception {
        // Line-item and bitmap display are not available for this device; every display method
        // throws.
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean displayLineItem(Store store, Terminal terminal, CustomerOrder customerOrder) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean displayBitmap(Store store, Terminal terminal, String text, byte[] bytes) throws Exception {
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


    @Override
    public boolean recallLast(Store store, Terminal terminal, Payment payment) throws Exception {
        return false;
    }

    /**
     * Copies an approved transaction from the device reply into the Payment and marks it with
     * response code "0"; a null paymentData leaves the Payment untouched.
     */
    private void processPayment(Store store, Payment payment, Map<String, Object> paymentData) throws IOException {
        if (paymentData != null) {
            Map<String, Object> cardTransaction = (Map<String, Object>) paymentData.get("cardTransaction");
            Map<String, Object> extra = (Map<String, Object>) cardTransaction.get("extra");
            payment.setResponseCode("0");
            payment.setReferenceNumber((String) cardTransaction.get("transactionNo"));
            // The device payment id is kept under "id" for later use by cancel and adjust.
            payment.setValue("id", (String) paymentData.get("id"));
            payment.setApproval((String) cardTransaction.get("authCode"));
            String cardType = (String) cardTransaction.get("cardType");
            String cardHolderName = (String) cardTransaction.get("cardholderName");
            Number amount = (Number) paymentData.get("amount");
            Number tipAmount = (Number) paymentData.get("tipAmount");
            Number endBalance = (Number) cardTransaction.get("endBalance");
            String cardEntryType = (String) cardTransaction.get("entryType");
            String first6 = (String) cardTransaction.get("first6");
            String last4 = (String) cardTransaction.get("last4");
            // Builds the masked number, e.g. first6 "411111" and last4 "1111" give
            // "411111******1111"; a missing first6 becomes six asterisks.
            String cardNumber = (first6 == null ? "******" : first6) + "******" + last4;
            payment.setNumber(cardNumber);
            payment.setCardEntryMode(getCardEntryMode(cardEntryType));
            if (cardType != null && !cardType.isEmpty()) {
                payment.setCardType(getCardType(cardType));
            }
            if (cardHolderName != null && !cardHolderName.isEmpty()) {
                payment.setName(cardHolderName);
            }
            if (endBalance != null) {
                payment.setBalance(endBalance.longValue());
            }
            if (tipAmount != null) {
                payment.setTip(tipAmount.longValue());
            }
            // The approved amount is the reply's amount plus its tip, e.g. amount 1200 and
            // tipAmount 150 approve 1350.
            Payment.applyApprovedAmount(store, payment, amount.longValue() + (tipAmount == null ? 0 : tipAmount.longValue()));
            // EMV application label and identifier are stored only when the reply includes them
            // and they are non-empty.
            if (extra != null) {
                String applicationLabel = (String) extra.get("applicationLabel");
                String applicationIdentifier = (String) extra.get("applicationIdentifier");
                if (applicationLabel != null && !applicationLabel.isEmpty()) {
                    payment.setValue("emvApplab", applicationLabel);
                }
                if (applicationIdentifier != null && !applicationIdentifier.isEmpty()) {
                    payment.setValue("emvAid", applicationIdentifier);
                }
            }
        }
    }

    /**
     * Handles a signature the device attached to the reply. Any signature object sets the response
     * message to "SIGNATURE_ISSUE", and its image bytes are stored only when data is present.
     */
    private void processIssues(Store store, Payment payment, Map<String, Object> issues) throws IOException {
        if (issues != null && issues.get("signature") != null) {
            Map<String, Object> signatureIssue = (Map<String, Object>)issues.get("signature");
            Map<String, Object> signature = (Map<String, Object>) signatureIssue.get("signature");
            if (signature != null) {
                String data = (String) signature.get("data");
                payment.setResponseMsg("SIGNATURE_ISSUE");
                if (data != null && !data.isEmpty()) {
                    String format = (String) signature.get("format");
                    // The data arrives Base64-encoded and is optionally gzip-compressed, so it is
                    // decoded first and then inflated into a byte array when the gzip flag is
                    // true.
                    byte[] bytes = Base64.decode(data.getBytes());
                    boolean gzip = Boolean.parseBoolean(signature.get("gzip").toString());
                    if (gzip) {
                        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
                        GZIPInputStream zis = new GZIPInputStream(is);
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        Util.copy(zis, os);
                        bytes = os.toByteArray();
                    }
                    // the signature is stored unless the format is RAW
                    boolean capture = true;
                    switch (format) {
                        case "JPG":
                            payment.setMimeType("image/jpeg");
                            capture = false;
                            break;
                        case "PNG":
                            payment.setMimeType("image/png");
                            capture = false;
                            break;
                        case "SVG":
                            payment.setMimeType("image/svg+xml");
                            capture = false;
                            break;
                        case "BMP":
                            payment.setMimeType("image/bmp");
                            capture = false;
                            break;
                        case "RAW":
                            payment.setMimeType("image/bmp");
                            break;
                        default:
                            capture = false;
                            break;
                    }
                    if (!capture) {
                        payment.setCaptured(bytes);
                    }
                }
            }
        }
    }

    /**
     * Stores a Base64-decoded signature with a MIME type chosen by case-insensitive format; it has
     * no gzip handling, and an unlisted format keeps the bytes with no MIME type set.
     */
    private void processSignature(Payment payment, Map<String, Object> signature) throws IOException {
        if (signature != null && signature.get("data") != null && signature.get("format") != null) {
            String format = (String)signature.get("format");
            payment.setCaptured(Base64.decode(((String) signature.get("data")).getBytes()));
            if (format.equalsIgnoreCase("PNG")){
                payment.setMimeType("image/png");
            } else if (format.equalsIgnoreCase("JPG")) {
                payment.setMimeType("image/jpg");
            } else if (format.equalsIgnoreCase("BMP")) {
                payment.setMimeType("image/bmp");
            } else if (format.equalsIgnoreCase("RAW")) {
                payment.setMimeType("image/bmp");
            }
        }
    }
    /**
     * Returns the device to its idle screen; the request body is the empty object that send
     * substitutes for null.
     */
    private void welcome(Store store, Terminal terminal) throws Exception {
        send(store, terminal, getUrl() + "/connect/v1/device/welcome", null);
    }

    private void thankYou(Store store, Terminal terminal) throws Exception {
        send(store, terminal, getUrl() + "/connect/v1/device/thank-you", null);
    }

    /**
     * Asks the device to prompt for a tip on baseAmount. The tip comes from the reply's "response"
     * number, and 0 is returned when the call fails or that number is missing.
     */
    private long getTip(Store store, Terminal terminal, long baseAmount) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("baseAmount", baseAmount);
        FetchResult result = send(store, terminal, getUrl() + "/connect/v1/device/read-tip", data);
        if (result.getStatus().isSuccess()) {
            Map<String, Object> json = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
            Number number = (Number)json.get("response");
            if (number != null) {
                return number.longValue();
            }
        }
        return 0;
    }

    /**
     * Shows text on the device screen with a beep; postRequest uses it to display failure reasons.
     */
    private void message(Store store, Terminal terminal, String message) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("beep", true);
        data.put("text", message);
        send(store, terminal, getUrl() + "/connect/v1/device/display", data);
    }

    /**
     * Queues the device's after-transaction screens on THREAD so the caller returns at once. The
     * sequence waits 200 ms, shows either thank-you or the failure message, waits 3 s and then
     * shows the welcome screen. Errors are only logged.
     */
    private void postRequest(final Store store, final Terminal terminal, final FetchResult result, final boolean ok) {
        THREAD.run(() -> {
            try {
                Thread.sleep(200);
                Status status = result.getStatus();
                if (ok) {
                    thankYou(store, terminal);
                } else {
                    // The parsed device message is preferred over the HTTP response message; when
                    // neither has text, nothing is shown before the welcome screen.
                    String msg = (status.getMessage() != null && !status.getMessage().isEmpty() ? status.getMessage() : result.getResponseMessage());
                    if (msg != null && !msg.isEmpty()) {
                        message(store, terminal, msg);
                    }
                }
                Thread.sleep(3000);
                welcome(store, terminal);
            } catch (Exception err) {
                Log.e(err);
            }
        });
    }

    /**
     * Maps a local payment type to the device's tender name; auth-only and plain credit both map
     * to "Credit", and any unlisted type returns null.
     */
    private String getPaymentType(int paymentType) {
        String cloverPaymentType = null;
        switch (paymentType) {
            case Payment.PAYMENT_CREDIT_AUTH_ONLY:
            case Payment.PAYMENT_CREDIT:
                cloverPaymentType = "Credit";
                break;
            case Payment.PAYMENT_DEBIT:
                cloverPaymentType = "Debit";
                break;
            case Payment.PAYMENT_GIFT:
                cloverPaymentType = "Gift";
                break;
            case Payment.PAYMENT_CHECK:
                cloverPaymentType = "Check";
                break;
        }
        return cloverPaymentType;
    }
}
