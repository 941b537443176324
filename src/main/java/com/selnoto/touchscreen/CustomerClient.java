/*
 * Sends bill payments (Payment.PAYMENT_BILL) and deposit payments (Payment.PAYMENT_DEPOSIT_ON_TS)
 * to the current store's payment server, and hands most other payment types back to PaymentClient.
 * Each request method follows the same path. It builds a PaymentRest.Data from getConfig plus the
 * caller's params and card data from the internal PaymentRest helper. It POSTs that as JSON to
 * /payment/{type}/{action} with basic auth, then parses the JSON reply into a
 * PaymentCardDataResponse and applies it to the Payment. openBatch reports failures by throwing,
 * while the other request methods mostly record them in a Status; closeBatch refuses to settle
 * while the store reports open orders.
 */
package com.selnoto.touchscreen;

import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.Signature;
import com.selnoto.one.SelnotoOne;
import com.selnoto.rest.internal.PaymentRest;
import com.selnoto.rest.internal.StoreRest;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Declares no fields of its own, so each call builds fresh request state and nothing is carried
 * between calls on the same instance.
 */
public class CustomerClient extends PaymentClient {

    /**
     * Bill payments get no signature: for PAYMENT_BILL the result stays null, and the superclass
     * is asked only for other types.
     */
    protected Signature getSignature(String serverUrl, int type) throws Exception {
        Signature signature = null;

        if(type != Payment.PAYMENT_BILL) {
            signature = super.getSignature(serverUrl, type);
        }
        return signature;
    }

    /**
     * Only bill payments may open a batch here; any other type fails with a RuntimeException
     * instead of reaching the superclass. A null or empty payment-type URL makes the call a silent
     * no-op, and that URL is only checked for presence, because the POST goes to
     * RestClient.getServerUrl of the current store.
     */
    public void openBatch(Store store, int type) throws Exception {
        if(type == Payment.PAYMENT_BILL) {
            String serverUrl = PaymentClient.getPaymentTypeUrl(store, type);
            if (serverUrl != null && serverUrl.length() > 0) {
                ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                int timeout = Configuration.getSocketConnectTimeout();
                int readTimeout = Configuration.getSocketReadTimeout();
                // The body is an empty Data object, so opening a batch sends no config, refs or
                // card data.
                PaymentRest.Data data = new PaymentRest.Data();
                // Basic auth uses the current store's id as the user and the device UDID as the
                // password, the same credentials every request in this class sends.
                FetchResult result =  FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + type + "/openBatch")
                        .timeout(timeout).readTimeout(readTimeout)
                        .body(objectMapper.writeValueAsString(data)).basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid()).jsonContent(), timeout, readTimeout);
                // This fetchAsString call takes no Status, so failure is read from the result's
                // own status and rethrown: the wrapped exception when one is present, otherwise a
                // new Exception carrying the status message.
                if(result.getStatus().isError()) {
                    if (result.getStatus().getException() != null) {
                        throw result.getStatus().getException();
                    } else {
                        throw new Exception(result.getStatus().getMessage());
                    }
                }
            }
        } else {
            throw new RuntimeException("CustomerClient.openBatch");
        }
    }

    /**
     * Returns whether the batch is settled and appends a user-facing message to errorStatus. ret
     * starts true, so a bill type with no configured URL counts as nothing to close. Once a URL
     * exists, ret is false until the server answers processed with code "0". Non-bill types are
     * handled entirely by the superclass.
     */
    public boolean closeBatch(StoreClient client, Store store, int type, Status errorStatus) throws Exception {
        String errorMsg = null;
        boolean ret = true;

        if(type == Payment.PAYMENT_BILL) {
            ResourceBundle resourceBundle = Selnoto.getResourceBundle();
            String serverUrl = PaymentClient.getPaymentTypeUrl(store, type);
            if (serverUrl != null && serverUrl.length() > 0) {
                ret = false;
                // Payment refs come from the store server before anything is settled; their
                // open-orders flag decides whether a close request is sent at all.
                StoreRest.PaymentRefs paymentRefs = client.getPaymentRefs(StoreClient.getServerUrl(store), store, type);
                ArrayList<String> refs = new ArrayList<>();

                ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();

                // Settlement is refused while orders are still open: no request is sent and the
                // localized OPEN_ORDERS_CONFIRM text becomes the error message.
                if (!paymentRefs.isOpenOrders()) {
                    PaymentRest.Data data = new PaymentRest.Data();

                    // Only the ref strings are sent, in the order the store server returned them;
                    // an empty list is still posted.
                    for (StoreRest.PaymentRef paymentRef : paymentRefs.getPaymentRefs()) {
                        refs.add(paymentRef.getRef());
                    }

                    data.setConfig(getConfig(store, type));
                    data.setRefs(refs);

                    int timeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();
                    // This fetchAsString overload takes errorStatus, so a failed request is
                    // recorded there and the parsing block below is skipped.
                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + type + "/closeBatch")
                            .timeout(timeout).readTimeout(readTimeout)
                            .body(objectMapper.writeValueAsString(data)).basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid()).jsonContent(), timeout, readTimeout, errorStatus);
                    if(errorStatus.isSuccess()) {
                        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        // The raw response text is parsed into a map and then mapped onto
                        // PaymentCardDataResponse; a null mapping result is treated as a failed
                        // close.
                        Map<String, Object> cardResponse = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));

                        PaymentCardDataResponse response = mappingFactory.create(PaymentCardDataResponse.class, cardResponse);
                        if (response != null) {
                            // A non-critical error message does not fail the close. It only
                            // triggers an email when an EmailManager exists, and settlement
                            // handling continues below either way.
                            if(response.getNonCriticalErrorMessage() != null && !response.getNonCriticalErrorMessage().isEmpty()) {
                                EmailManager emailManager = Manager.getEmailManager();
                                if(emailManager != null) {
                                    // errorMsg briefly holds the exception-email recipient for
                                    // addEmail; each branch that follows reassigns it before it is
                                    // appended to the status.
                                    errorMsg = Configuration.getExceptionEmail();
                                    // The subject always uses the "US" label for the payment type
                                    // and adds the terminal name and id only when a terminal is
                                    // set.
                                    String subject = store.getExtendedName() + ": CustomerClient.closeBatch (" + Payment.getLabel(store, type, "US") + ") NonCriticalException: " +
                                            response.getNonCriticalErrorMessage() + ". " + (Manager.getTerminal() != null ? (Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")") : "");
                                    String message = "Store: " + store.getExtendedName() + " (ID: " + store.getId() + ")\n" +
                                            response.getNonCriticalErrorMessage();

                                    emailManager.addEmail(errorMsg, "", "",subject, message);
                                }
                            }
                            if (response.isProcessed()) {
                                // Only the exact code "0" counts as settled; any other code
                                // reports the server's message and marks errorStatus as an error.
                                if(response.getCode().equals("0")) {
                                    ret = true;
                                    String language = Selnoto.getResourceBundleLocale();
                                    // Totals are read back from the store server to build the
                                    // success text. That text is appended to errorStatus without
                                    // setting the error flag, so callers see a successful status
                                    // that still carries a message.
                                    StoreRest.PaymentTotals totals = client.getPaymentTotals(StoreClient.getServerUrl(store), store, type);
                                    errorMsg = "Transactions settled (Payment Type: " + Payment.getLabel(store, type, language) + ") at " + new Date() + " $" + Formatter.formatAmount(totals.getSalesTotal()) + " sales and "
                                            + "$" + Formatter.formatAmount(totals.getRefundTotal() )+ " refunds!";
                                } else {
                                    errorMsg = response.getMessage();
                                    errorStatus.setError(true);
                                }
                            } else {
                        errorMsg = response.getMessage();
                            errorStatus.setError(true);
                            }
                        } else {
                        // A response that maps to null is reported with the payment-type URL so
                        // the failing endpoint shows in the message.
                        errorMsg = "CustomerClient.openBatch: " + serverUrl;
                            errorStatus.setError(true);
                        }
                    }
                } else {
                    errorMsg = resourceBundle.getString("OPEN_ORDERS_CONFIRM");
                    errorStatus.setError(true);
                }
                // Every message, success summary or error, is appended rather than set, so text
                // already in errorStatus is kept.
                if (errorMsg != null) {
                    errorStatus.appendMessage(errorMsg);
                }
            }
        } else {
            ret = super.closeBatch(client, store, type, errorStatus);
        }

        return ret;
    }

    /**
     * Sends a bill payment to the server action named by method, then applies the result to
     * payment through processAuthAndSaleResult. Non-bill payments go to the superclass sale
     * method. Any exception is caught and stored, message and exception both, in the returned
     * Status.
     */
    public Status capture(String serverUrl, Map<String, String> params, Store store, Payment payment, String method) {
        Status status = new Status();       
        if (payment.getType() == Payment.PAYMENT_BILL) {
            try {
                // A null or empty serverUrl skips the request and returns a success Status with
                // the payment unchanged. Otherwise serverUrl is only quoted in error messages; the
                // POST goes to RestClient.getServerUrl of the current store.
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    Map<String, String> config = getConfig(store, payment.getType());
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                    // The five amounts are snapshotted before the call, so any change made while
                    // applying the response can be detected afterwards as a partial approval.
                    long subTotal = payment.getSubTotal();
                    long surcharge = payment.getSurcharge();
                    long change = payment.getChange();
                    long gratuity = payment.getGratuity();
                    long tip = payment.getTip();
                    // Caller params are merged after the stored config is loaded, so a param with
                    // the same key replaces the config value.
                    config.putAll(params);
                    data.setConfig(config);
                    // The second getCardData argument is true here, as in refund, addDeposit,
                    // transfer and getBalance; cancel, adjust and voidDeposit pass false.
                    data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, true));
                    int timeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();
                    FetchResult result =  FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/" + method)
                            .timeout(timeout).readTimeout(readTimeout)
                            .body(objectMapper.writeValueAsString(data)).basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid()).jsonContent(), timeout, readTimeout, status);
                    if(status.isSuccess()) {
                        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        Map<String, Object> cardResponse = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                        PaymentCardDataResponse response = mappingFactory.create(PaymentCardDataResponse.class, cardResponse);
                        if (response != null) {
                            if (processAuthAndSaleResult(store, payment, response)) {
                                if(payment.isApproved()){
                                    // Example: if applying the response lowers subTotal from 5000
                                    // to 4000, the comparison fires. The balance is then zeroed
                                    // and the message lists the approved subtotal plus change, any
                                    // surcharge above zero, the gratuity only when MODULE_GRATUITY
                                    // is "true", and always the tip.
                                    if(payment.getSubTotal() != subTotal
                                            || payment.getSurcharge() != surcharge
                                            || payment.getChange() != change
                                            || payment.getGratuity() != gratuity
                                            || payment.getTip() != tip) {
                                        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                                        boolean moduleGratuity = Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"));
                                        // Balance is forced to 0 and the status is not marked as
                                        // an error, so callers see a successful capture that
                                        // carries an explanatory message.
                                        payment.setBalance(0L);
                                        status.setMessage(resourceBundle.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal() + payment.getChange()) + "\n\n" +
                                                (payment.getSurcharge() > 0 ? (Payment.getSurchargeLabel(store, resourceBundle) + ": " + Formatter.formatAmount(payment.getSurcharge()) + " ") : "") +
                                                (moduleGratuity ? (resourceBundle.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity()) + " ") : "") +
                                                (resourceBundle.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip())));
                                    }
                                }
                            } else {
                                // A rejected result is reported with the response message that was
                                // stored on the payment while the result was applied.
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient." + method + " (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception ex) {
                status.setError(true);
                status.setMessage(ex.getMessage());
                status.setException(ex);
            }
        } else {
            status = super.sale(serverUrl, params, store, payment);
        }
        return status;
    }

    /**
     * Follows the same request and parse path as capture against the refund action. Only the pass
     * or fail of processRefundResult matters, with no partial-approval check. Unlike capture, the
     * catch stores only the exception message, not the exception itself.
     */
    public Status refund(String serverUrl, Map<String, String> params, Store store, Payment payment) {
        Status status = new Status();
        if (payment.getType() == Payment.PAYMENT_BILL) {
            try {
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    Map<String, String> config = getConfig(store, payment.getType());
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();

                    config.putAll(params);
                    data.setConfig(config);
                    data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, true));
                    int timeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();
                    FetchResult result =  FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/refund")
                            .timeout(timeout).readTimeout(readTimeout)
                            .body(objectMapper.writeValueAsString(data)).basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid()).jsonContent(), timeout, readTimeout, status);
                    if(status.isSuccess()) {
                        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        Map<String, Object> cardResponse = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                        PaymentCardDataResponse response = mappingFactory.create(PaymentCardDataResponse.class, cardResponse);
                        if (response != null) {
                            if (!processRefundResult(store, payment, response)) {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient.refund (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception ex) {
                status.setError(true);
                status.setMessage(ex.getMessage());
            }
        } else {
            status = super.refund(serverUrl, params, store, payment);
        }
        return status;
    }

    /**
     * Cancels a bill payment by posting card data built with false to the cancel action. A failed
     * processCancelResult surfaces the payment's stored response message, and non-bill types go to
     * the superclass cancel.
     */
    public Status cancel(String serverUrl, Map<String, String> params, Store store, Payment payment) {
        Status status = new Status();       
        if (payment.getType() == Payment.PAYMENT_BILL) {
            try {
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    Map<String, String> config = getConfig(store, payment.getType());
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();

                    config.putAll(params);
                    data.setConfig(config);
                    data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, false));
                    int timeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();
                    FetchResult result =  FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/cancel")
                            .timeout(timeout).readTimeout(readTimeout)
                            .body(objectMapper.writeValueAsString(data)).basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid()).jsonContent(), timeout, readTimeout, status);
                    if(status.isSuccess()) {
                        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        Map<String, Object> cardResponse = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                        PaymentCardDataResponse response = mappingFactory.create(PaymentCardDataResponse.class, cardResponse);
                        if (response != null) {
                            if (!processCancelResult(store, payment, response)) {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient.cancel (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception ex) {
                status.setError(true);
                status.setMessage(ex.getMessage());
            }
        } else {
            status = super.cancel(serverUrl, params, store, payment);
        }
        return status;
    }

    /**
     * Asks the server to change the amounts of an existing bill payment to the values passed in,
     * not to those currently on payment. Non-bill types go to the superclass adjust with the same
     * amounts.
     */
    public Status adjust(String serverUrl, Map<String, String> params, Store store, Payment payment, long subTotal, long surcharge, long change, long gratuity, long tip) throws Exception {
        Status status = new Status();

        if (payment.getType() == Payment.PAYMENT_BILL) {
            try {
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    Map<String, String> config = getConfig(store, payment.getType());
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                    PaymentCardData paymentCardData = com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, false);
                    // The card data collapses the amounts: subTotal carries subTotal + surcharge +
                    // change and tip carries gratuity + tip. Example: 1000, 30, 0, 100 and 150
                    // send a subTotal of 1030 and a tip of 250.
                    paymentCardData.setSubTotal(subTotal + surcharge + change);
                    long tipTotal = gratuity + tip;
                    paymentCardData.setTip(tipTotal);
                    config.putAll(params);
                    data.setConfig(config);
                    data.setCardData(paymentCardData);

                    int timeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();
                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/adjust")
                            .timeout(timeout).readTimeout(readTimeout)
                            .body(objectMapper.writeValueAsString(data)).basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid()).jsonContent(), timeout, readTimeout, status);
                    if(status.isSuccess()) {
                        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        Map<String, Object> cardResponse = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));

                        PaymentCardDataResponse paymentCardDataResponse = mappingFactory.create(PaymentCardDataResponse.class, cardResponse);
                        if (paymentCardDataResponse != null) {
                            // The separate requested amounts go to processAdjustResult, so the
                            // approved result can be applied back onto the payment's individual
                            // fields.
                            if (processAdjustResult(store, payment, paymentCardDataResponse, subTotal, surcharge, change, gratuity, tip)) {
                                if (payment.isApproved()) {
                                    // Partial approval here compares only the combined tip. If the
                                    // payment ends with tip plus gratuity of 200 against the
                                    // requested 250, the balance is zeroed and the breakdown
                                    // message is set.
                                    if(payment.getTip() + payment.getGratuity() != tipTotal) {
                                        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                                        boolean moduleGratuity = Boolean.parseBoolean(store.getParam("MODULE_GRATUITY"));
                                        payment.setBalance(0L);
                                        status.setMessage(resourceBundle.getString("PARTIAL_APPROVAL") + ": " + Formatter.formatAmount(payment.getSubTotal() + payment.getChange()) + "\n\n" +
                                                (payment.getSurcharge() > 0 ? (Payment.getSurchargeLabel(store, resourceBundle) + ": " + Formatter.formatAmount(payment.getSurcharge()) + " ") : "") +
                                                (moduleGratuity ? (resourceBundle.getString("GRATUITY") + ": " + Formatter.formatAmount(payment.getGratuity()) + " ") : "") +
                                                (resourceBundle.getString("TIP") + ": " + Formatter.formatAmount(payment.getTip())));
                                    }
                                }
                            } else {
                                status.setError(true);
                                status.setMessage(payment.getResponseMsg());
                            }
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient.adjust (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception ex) {
                status.setError(true);
                status.setMessage(ex.getMessage());
            }
        } else {
            status = super.adjust(serverUrl, params, store, payment, subTotal,  surcharge, change, gratuity, tip);
        }
        return status;
    }

    /**
     * Deposits accept only PAYMENT_DEPOSIT_ON_TS; any other type returns an error Status without
     * calling the superclass. The config is loaded with the literal type 7, while the URL path
     * uses payment.getType().
     */
    public Status addDeposit(String serverUrl, Map<String, String> params, Store store, Payment payment) throws Exception {
        Status status = new Status();       
        if (payment.getType() == Payment.PAYMENT_DEPOSIT_ON_TS) {
            try {
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    Map<String, String>  config = getConfig(store, 7);
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                    
                    config.putAll(params);
                    data.setConfig(config);
                    data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, true));
                    int timeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();
                    FetchResult result =  FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/deposit")
                            .timeout(timeout).readTimeout(readTimeout)
                            .body(objectMapper.writeValueAsString(data)).basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid()).jsonContent(), timeout, readTimeout, status);
                    if(status.isSuccess()) {
                        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        Map<String, Object> cardResponse = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                        PaymentCardDataResponse response = mappingFactory.create(PaymentCardDataResponse.class, cardResponse);
                        if (response != null) {
                            // processResult's return value is not checked, so an unprocessed
                            // deposit still yields a successful Status; its outcome is only
                            // visible in the payment's response code and message.
                            processResult(store, payment, response);
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient.addDeposit (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception ex) {
                status.setError(true);
                status.setMessage(ex.getMessage());
                status.setException(ex);
            }
        } else {
            status.setError(true);
            status.setMessage("CustomerClient wrong request.");
        }
        return status;
    }

    /**
     * Cancels a deposit through /deposit/cancel with card data built with false; as in addDeposit,
     * the processResult outcome is not folded into the Status.
     */
    public Status voidDeposit(String serverUrl, Map<String, String> params, Store store, Payment payment) throws Exception {
        Status status = new Status();
        if (payment.getType() == Payment.PAYMENT_DEPOSIT_ON_TS) {
            try {
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    Map<String, String> config = getConfig(store, 7);
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();

                    config.putAll(params);
                    data.setConfig(config);
                    data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, false));
                    int timeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();
                    FetchResult result =  FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/deposit/cancel")
                            .timeout(timeout).readTimeout(readTimeout)
                            .body(objectMapper.writeValueAsString(data)).basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid()).jsonContent(), timeout, readTimeout, status);
                    if(status.isSuccess()) {
                        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        Map<String, Object> cardResponse = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                        PaymentCardDataResponse response = mappingFactory.create(PaymentCardDataResponse.class, cardResponse);
                        if (response != null) {
                            processResult(store, payment, response);
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient.voidDeposit (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception ex) {
                status.setError(true);
                status.setMessage(ex.getMessage());
            }
        } else {
            status.setError(true);
            status.setMessage("CustomerClient wrong request.");
        }
        return status;
    }

    /**
     * Uses the same deposit-only path as addDeposit, posted to the transfer action with card data
     * built with true.
     */
    public Status transfer(String serverUrl, Map<String, String> params, Store store, Payment payment) throws Exception {
        Status status = new Status();       
        if (payment.getType() == Payment.PAYMENT_DEPOSIT_ON_TS) {
            try {
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    Map<String, String> config = getConfig(store, 7);
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();

                    config.putAll(params);
                    data.setConfig(config);
                    data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, true));
                    int timeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();
                    FetchResult result =  FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/transfer")
                            .timeout(timeout).readTimeout(readTimeout)
                            .body(objectMapper.writeValueAsString(data)).basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid()).jsonContent(), timeout, readTimeout, status);
                    if(status.isSuccess()) {
                        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        Map<String, Object> cardResponse = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                        PaymentCardDataResponse response = mappingFactory.create(PaymentCardDataResponse.class, cardResponse);
                        if (response != null) {
                            processResult(store, payment, response);
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient.transfer (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception ex) {
                status.setError(true);
                status.setMessage(ex.getMessage());
            }
        } else {
            status.setError(true);
            status.setMessage("CustomerClient wrong request.");
        }
        return status;
    }

    /**
     * Reads the remaining balance of a bill payment. Only a processed response updates the
     * payment's balance; an unprocessed one leaves the balance unchanged and the Status
     * successful.
     */
    public Status getBalance(String serverUrl, Map<String, String> params, Store store, Payment payment) throws Exception {
        Status status = new Status();
        if (payment.getType() == Payment.PAYMENT_BILL) {
            try {
                if (serverUrl != null && serverUrl.length() > 0) {
                    PaymentRest.Data data = new PaymentRest.Data();
                    Map<String, String> config = getConfig(store, payment.getType());
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();

                    config.putAll(params);
                    data.setConfig(config);
                    data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(payment, true));
                    int timeout = Configuration.getSocketConnectTimeout();
                    int readTimeout = Configuration.getSocketReadTimeout();
                    FetchResult result =  FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(Manager.getStore()) + "/payment/" + payment.getType() + "/balance")
                            .timeout(timeout).readTimeout(readTimeout)
                            .body(objectMapper.writeValueAsString(data)).basicAuth(Long.toString(Manager.getStore().getId()), SelnotoOne.getUdid()).jsonContent(), timeout, readTimeout, status);
                    if(status.isSuccess()) {
                        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                        Map<String, Object> cardResponse = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                        PaymentCardDataResponse response = mappingFactory.create(PaymentCardDataResponse.class, cardResponse);
                        if (response != null) {
                            if(response.isProcessed()) {
                                payment.setBalance(response.getBalance());
                            }
                        } else {
                            status.setError(true);
                            status.setMessage("CustomerClient.balance (response == null): " + serverUrl);
                        }
                    }
                }
            } catch (Exception ex) {
                status.setError(true);
                status.setMessage(ex.getMessage());
            }
        } else {
            status.setError(true);
            status.setMessage("CustomerClient wrong request.");
        }
        return status;
    }

    /**
     * Copies the server's outcome onto the payment and returns whether it was processed; approval,
     * id, reference, amounts and balance change only for a processed response.
     */
    protected boolean processResult(Store store, Payment payment, PaymentCardDataResponse response) {
        if (response.isProcessed()) {
            payment.setApproval(response.getApproval());
            if(payment.getType() == Payment.PAYMENT_BILL) {
                // For bill payments the approval string also becomes the payment id, so it must
                // parse as a long. Otherwise Long.parseLong throws NumberFormatException, which
                // this class's callers catch and turn into an error Status.
                payment.setId(Long.parseLong(response.getApproval()));
            }
            payment.setReferenceNumber(response.getRefNumber());
            // The approved amount is applied only when present; a null leaves the payment's
            // amounts as they were sent.
            if(response.getApprovedAmount() != null) {
                Payment.applyApprovedAmount(store, payment, response.getApprovedAmount());
            }
            payment.setBalance(response.getBalance());
        }
        // Code and message are stored even when the response is unprocessed, so callers can read
        // them after a failure.
        payment.setResponseCode(response.getCode());
        payment.setResponseMsg(response.getMessage());
        return response.isProcessed();
    }
}
