/*
 * Sends card operations (activate, add balance, balance inquiry, transfer) to a payment host as
 * POST requests and writes the reply into a Status and the Payment. Each method merges the store's
 * config for the payment type with the caller's params, attaches a signature and card data built
 * with the public key obtained through PaymentClient, and blocks on
 * Manager.populateAndSendMessageAndWait for the reply. A processed card response writes approval
 * and reference number onto the payment. A Status reply naming PublicKeyMismatchException removes
 * the stored key and reruns the same method. Timeouts and thrown exceptions become an error Status
 * instead of propagating.
 */
package com.selnoto.touchscreen;

import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.host.PaymentCardDataResponse;
import com.selnoto.host.PublicKeyMismatchException;
import com.selnoto.rest.internal.PaymentRest;
import com.selnoto.util.Status;

import java.util.Map;

public class GiftClient extends PaymentClient {
    /**
     * Activates the card held in payment. The returned Status has its error flag set on a timeout,
     * a declined response, a host error or any exception; on success the payment itself carries
     * the approval and reference number. A null or empty url skips all work and returns the new
     * Status as created.
     */
    public Status activate(String url, Map<String, String> params, Store store, Payment payment) throws Exception {
        Status status = new Status();
        if (url != null && url.length() > 0) {
            try {
                // The path is url + /payment/ + type + /activate, so with url "host" and type "X"
                // the request goes to host/payment/X/activate.
                RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/activate", null);
                PaymentRest.Data data = new PaymentRest.Data();
                Map<String, String> config = getConfig(store, payment.getType());
                // putAll runs after getConfig, so a key present in both keeps the caller's value;
                // for example config {A=1} with params {A=2} sends A=2.
                config.putAll(params);
                data.setConfig(config);
                data.setSignature(getSignature(url, payment.getType()));
                // Card data is built from the payment with the key getPublicKey returns for this
                // url and type; on a mismatch retry removePublicKey has already run, so this is
                // where the retry takes whatever key getPublicKey then returns.
                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(getPublicKey(url, payment.getType()), payment, true));
                // Must follow setCardData, because the zip code is written onto the card data
                // object just attached; only activate sends AVS data.
                data.getCardData().setAvsData(payment.getZipCode());
                requestEventMessage.setMappable(data);
                // Blocks until the host answers or the send gives up; a null result is reported
                // below as a timeout.
                ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
                // A non-null reply whose mappable is neither a PaymentCardDataResponse nor a
                // Status passes both checks and leaves status and payment unchanged.
                if (responseEventMessage != null) {
                    if (responseEventMessage.getMappable() instanceof PaymentCardDataResponse) {
                        PaymentCardDataResponse response = (PaymentCardDataResponse) responseEventMessage.getMappable();
                        // Not processed means the host answered but did not approve; the status
                        // message is taken from the response.
                        if (response.isProcessed()) {
                            payment.setApproval(response.getApproval());
                            payment.setReferenceNumber(response.getRefNumber());
                        } else {
                            status.setError(true);
                            status.setMessage(response.getMessage());
                        }
                        // Code and message are copied onto the payment in both branches, so a
                        // declined payment still records the host's reason.
                        payment.setResponseCode(response.getCode());
                        payment.setResponseMsg(response.getMessage());
                    } else if (responseEventMessage.getMappable() instanceof Status) {
                        Status stat = (Status)responseEventMessage.getMappable();
                        // The host reports a key mismatch by sending the exception's class name as
                        // the message; only an exact match triggers the retry, anything else
                        // becomes an error.
                        if (stat.getMessage() != null && stat.getMessage().equals(PublicKeyMismatchException.class.getName())) {
                            removePublicKey(payment.getType());
                            // The nested call repeats every step, including signature and card
                            // data, and its Status replaces this one.
                            status = activate(url, params, store, payment);
                        } else {
                            status.setError(true);
                            status.setMessage(((Status)responseEventMessage.getMappable()).getMessage());
                        }
                    }
                } else {
                    status.setError(true);
                    // The url is put into the message so the unreachable host can be identified.
                    status.setMessage("GiftClient.activate timeout: " + url);
                }
            } catch (Exception e) {
                // Any exception thrown inside the try, including from getConfig, getSignature or
                // getPublicKey, becomes an error status carrying its message instead of leaving
                // the method.
                status.setError(true);
                status.setMessage(e.getMessage());
            }
        }
        return status;
    }

    /**
     * Same request, retry and response handling as activate, posted to the addBalance path and
     * without AVS data.
     */
    public Status addBalance(String url, Map<String, String> params, Store store, Payment payment) throws Exception {
        Status status = new Status();
        if (url != null && url.length() > 0) {
            try {
                RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/addBalance", null);
                PaymentRest.Data data = new PaymentRest.Data();
                Map<String, String> config = getConfig(store, payment.getType());
                config.putAll(params);
                data.setConfig(config);
                data.setSignature(getSignature(url, payment.getType()));
                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(getPublicKey(url, payment.getType()), payment, true));
                requestEventMessage.setMappable(data);
                ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
                if (responseEventMessage != null) {
                    if (responseEventMessage.getMappable() instanceof PaymentCardDataResponse) {
                        PaymentCardDataResponse response = (PaymentCardDataResponse) responseEventMessage.getMappable();
                        if (response.isProcessed()) {
                            payment.setApproval(response.getApproval());
                            payment.setReferenceNumber(response.getRefNumber());
                        } else {
                            status.setError(true);
                            status.setMessage(response.getMessage());
                        }
                        payment.setResponseCode(response.getCode());
                        payment.setResponseMsg(response.getMessage());
                    } else if (responseEventMessage.getMappable() instanceof Status) {
                        Status stat = (Status)responseEventMessage.getMappable();
                        if (stat.getMessage() != null && stat.getMessage().equals(PublicKeyMismatchException.class.getName())) {
                            removePublicKey(payment.getType());
                            status = addBalance(url, params, store, payment);
                        } else {
                            status.setError(true);
                            status.setMessage(((Status)responseEventMessage.getMappable()).getMessage());
                        }
                    }
                } else {
                    status.setError(true);
                    status.setMessage("GiftClient.addBalance timeout: " + url);
                }
            } catch (Exception e) {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
        }
        return status;
    }

    /**
     * Same flow as addBalance, posted to the balance path; only approval, reference, code and
     * message are copied onto the payment.
     */
    public Status getBalance(String url, Map<String, String> params, Store store, Payment payment) throws Exception {
        Status status = new Status();
        if (url != null && url.length() > 0) {
            try {
                RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/payment/" + payment.getType() + "/balance", null);
                PaymentRest.Data data = new PaymentRest.Data();
                Map<String, String> config = getConfig(store, payment.getType());
                config.putAll(params);
                data.setConfig(config);
                data.setSignature(getSignature(url, payment.getType()));
                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(getPublicKey(url, payment.getType()), payment, true));
                requestEventMessage.setMappable(data);
                ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
                if (responseEventMessage != null) {
                    if (responseEventMessage.getMappable() instanceof PaymentCardDataResponse) {
                        PaymentCardDataResponse response = (PaymentCardDataResponse) responseEventMessage.getMappable();
                        if (response.isProcessed()) {
                            payment.setApproval(response.getApproval());
                            payment.setReferenceNumber(response.getRefNumber());
                        } else {
                            status.setError(true);
                            status.setMessage(response.getMessage());
                        }
                        payment.setResponseCode(response.getCode());
                        payment.setResponseMsg(response.getMessage());
                    } else if (responseEventMessage.getMappable() instanceof Status) {
                        Status stat = (Status)responseEventMessage.getMappable();
                        if (stat.getMessage() != null && stat.getMessage().equals(PublicKeyMismatchException.class.getName())) {
                            removePublicKey(payment.getType());
                            status = getBalance(url, params, store, payment);
                        } else {
                            status.setError(true);
                            status.setMessage(((Status)responseEventMessage.getMappable()).getMessage());
                        }
                    }
                } else {
                    status.setError(true);
                    status.setMessage("GiftClient.getBalance timeout: " + url);
                }
            } catch (Exception e) {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
        }
        return status;
    }

    /**
     * paymentTo supplies the type, config, signature, key and destination card data, while
     * cardData is sent as the source card; results are written onto paymentTo only.
     */
    public Status transferBalance(String url, Map<String, String> params, Store store, Payment paymentTo, PaymentCardData cardData) throws Exception {
        Status status = new Status();
        if (url != null && url.length() > 0) {
            try {
                RequestEventMessage requestEventMessage = new RequestEventMessage("POST", url + "/payment/" + paymentTo.getType() + "/transfer", null);
                PaymentRest.Data data = new PaymentRest.Data();
                Map<String, String> config = getConfig(store, paymentTo.getType());
                config.putAll(params);
                data.setConfig(config);
                data.setSignature(getSignature(url, paymentTo.getType()));
                data.setCardData(com.selnoto.touchscreen.rest.internal.PaymentRest.getCardData(getPublicKey(url, paymentTo.getType()), paymentTo, true));
                // switchKey gets the destination type's public key and the caller's cardData, and
                // no return value is kept, so cardData as switchKey leaves it is what goes out as
                // the source card.
                com.selnoto.touchscreen.rest.internal.PaymentRest.switchKey(getPublicKey(url, paymentTo.getType()), cardData);
                data.setCardDataFrom(cardData);
                requestEventMessage.setMappable(data);
                ResponseEventMessage responseEventMessage = Manager.populateAndSendMessageAndWait(requestEventMessage);
                if (responseEventMessage != null) {
                    if (responseEventMessage.getMappable() instanceof PaymentCardDataResponse) {
                        PaymentCardDataResponse response = (PaymentCardDataResponse) responseEventMessage.getMappable();
                        if (response.isProcessed()) {
                            paymentTo.setApproval(response.getApproval());
                            paymentTo.setReferenceNumber(response.getRefNumber());
                        } else {
                            status.setError(true);
                            status.setMessage(response.getMessage());
                        }
                        paymentTo.setResponseCode(response.getCode());
                        paymentTo.setResponseMsg(response.getMessage());
                    } else if (responseEventMessage.getMappable() instanceof Status) {
                        Status stat = (Status)responseEventMessage.getMappable();
                        if (stat.getMessage() != null && stat.getMessage().equals(PublicKeyMismatchException.class.getName())) {
                            removePublicKey(paymentTo.getType());
                            // The retry passes the same cardData object, so switchKey runs on it
                            // again with whatever key getPublicKey then returns.
                            status = transferBalance(url, params, store, paymentTo, cardData);
                        } else {
                            status.setError(true);
                            status.setMessage(((Status)responseEventMessage.getMappable()).getMessage());
                        }
                    }
                } else {
                    status.setError(true);
                    status.setMessage("GiftClient.transferBalance timeout: " + url);
                }
            } catch (Exception e) {
                status.setError(true);
                status.setMessage(e.getMessage());
            }
        }
        return status;
    }
}
