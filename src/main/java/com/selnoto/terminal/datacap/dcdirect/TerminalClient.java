/*
 * Drives a payment device over HTTP by posting XML request streams to its ProcessEMVTransaction
 * endpoint and mapping the parsed replies onto Payment records and Status results. Every operation
 * goes through fetchResult, which builds the URL from the PaymentTerminal, sends the TStream,
 * parses the reply into an RStream and keeps a sequence number shared by all instances. Card
 * operations follow a fixed pattern: reset the pad, send the transaction, copy the approval data
 * onto the Payment, and reset the pad again in a finally block before bringing the app back to the
 * front. Later calls such as cancel, capture and adjust read back the RecordNo, RefNo, ProcessData
 * and AcqRefData values that sale, authorize and refund stored on the Payment.
 */
package com.selnoto.terminal.datacap.dcdirect;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.rest.RequestBuilder;
import com.codename1.io.rest.Response;
import com.codename1.io.rest.Rest;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.codename1.xml.Element;
import com.codename1.xml.XMLParser;
import com.selnoto.Contact;
import com.selnoto.CustomerOrder;
import com.selnoto.MainSelection;
import com.selnoto.Payment;
import com.selnoto.PaymentTerminal;
import com.selnoto.Store;
import com.selnoto.host.CreditCard;
import com.selnoto.net.Security;
import com.selnoto.one.util.android.AppUtils;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Reports;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

public class TerminalClient extends TerminalClientAdapter {
    /**
     * Platform helper looked up once for the whole class; every use first checks isSupported, so
     * on platforms without it reorderToFront is skipped rather than called.
     */
    private static final AppUtils appUtils = NativeLookup.create(AppUtils.class);

    /**
     * Static, so one value is shared by every TerminalClient in the process; fetchResult sends it
     * with each request and replaces it with the SequenceNo from each parsed reply, so the next
     * request echoes what the device last returned.
     */
    private static String sequenceNo;

    static {
        // Starting value sent until the first reply carries a SequenceNo of its own.
        sequenceNo =  "0010010010";
    }

    public TerminalClient(Security.TrustedHostNames trustedHostNames, PaymentTerminal paymentTerminal) {
        super(trustedHostNames, paymentTerminal);
    }

    /**
     * Shared by closeBatch and forceCloseBatch; force only skips the total and count comparison,
     * and the batch summary, logging and pad reset still run. The whole close is skipped when the
     * store parameter DATACAP_AUTO_CLOSE parses as true, and the Status is then returned without
     * an error set. A failed pad reset or summary sets the error flag without a message.
     */
    private Status closeBatch(TreeMap<String, Payment> queue, boolean force) throws Exception {
        Status status = new Status();
        RStream q = null;
        try {
            // Boolean.parseBoolean treats a missing (null) parameter as false, so an unset
            // parameter means the close is done here.
            if (!Boolean.parseBoolean(Manager.getStore().getParam("DATACAP_AUTO_CLOSE"))) {
                if(!padReset()) {
                    status.setError(true);
                } else {
                    q = batchSummary();
                    // A null summary means fetchResult got no usable reply; any CmdStatus other
                    // than exactly "Success" is also treated as failure.
                    if (q == null || !q.getCmdStatus().equals("Success")) {
                        status.setError(true);
                    } else if (q.getBatchItemCount() > 0) {
                        // Void payments still raise count but add nothing to total, so the device
                        // item count is compared against every queued payment while the net total
                        // only covers non-void ones. Example: three payments, one void, totals
                        // 1000 and 500 with no change give count 3 and total 1500.
                        int total = 0, count = 0;
                        for (Iterator<Payment> it = queue.values().iterator(); it.hasNext();) {                            
                            Payment payment = it.next();
                            count++;
                            if(!payment.isVoid()) {
                                // Change is added to each payment's total, matching the way
                                // authorizeCapture includes change in the purchase amount sent to
                                // the device.
                                total += (payment.getTotal() + payment.getChange());                                
                            }
                        }
                        // Total is checked before count, so when both differ only the total
                        // mismatch message is reported.
                        if(!force) {
                            if(q.getNetBatchTotal() != total) {
                                status.setError(true);
                                status.setMessage("DCDirect net batch total ("+Formatter.formatAmount(q.getNetBatchTotal())+") "+
                                        "does not match Selnoto net batch total ("+Formatter.formatAmount(total)+").");
                            } else if(q.getBatchItemCount() != count) {
                                status.setError(true);
                                status.setMessage("DCDirect batch item count ("+q.getBatchItemCount()+") "+
                                        "does not match Selnoto batch item count ("+count+").");                                
                            }
                        }
                        // These lines are logged whether or not the comparison passed or was
                        // skipped by force.
                        Log.p("DCDirect NetBatchTotal : " + Formatter.formatAmount(q.getNetBatchTotal()));
                        Log.p("DCDirect BatchItemCount: " + q.getBatchItemCount());
                        Log.p("Selnoto    NetBatchTotal : " + Formatter.formatAmount(total));
                        Log.p("Selnoto    BatchItemCount: " + count);
                        
                        if (status.isSuccess()) {
                            // The BatchClose request echoes every figure from the summary just
                            // fetched, so the close describes the same batch that was compared.
                            TStream s = new TStream("Admin");
                            s.setTranType("Administrative");
                            s.setTranCode("BatchClose");
                            s.setBatchNo(q.getBatchNo());
                            s.setBatchItemCount(q.getBatchItemCount());
                            s.setNetBatchTotal(q.getNetBatchTotal());
                            s.setCreditPurchaseCount(q.getCreditPurchaseCount());
                            s.setCreditPurchaseAmount(q.getCreditPurchaseAmount());
                            s.setCreditReturnCount(q.getCreditReturnCount());
                            s.setCreditReturnAmount(q.getCreditReturnAmount());
                            s.setDebitPurchaseCount(q.getDebitPurchaseCount());
                            s.setDebitPurchaseAmount(q.getDebitPurchaseAmount());
                            s.setDebitReturnCount(q.getDebitReturnCount());
                            s.setDebitReturnAmount(q.getDebitReturnAmount());
                            // q is reused for the close reply; only its CmdStatus is checked.
                            q = fetchResult(s);
                            if(q == null || !q.getCmdStatus().equals("Success")) {
                                status.setError(true);
                            }
                        }                        
                    }
                }
            }
        } finally {
            // The pad is reset even when the close failed or threw; an exception from this reset
            // is logged so it cannot hide the original one.
            try { padReset(); } catch(Exception e) { Log.e(e); }
            if (appUtils.isSupported()) {
                appUtils.reorderToFront();
            }
        }
        return status;
    }

    @Override
    public Status closeBatch(Store store, com.selnoto.Terminal terminal, TreeMap<String, Payment> queue) throws Exception {
        return closeBatch(queue, false);
    }

    @Override
    public Status forceCloseBatch(Store store, com.selnoto.Terminal terminal, TreeMap<String, Payment> queue) throws Exception {
        return closeBatch(queue, true);
    }

    /**
     * Upper-cases the device card type before matching, so "visa" and "VISA" both map. DEBIT is
     * recorded as CreditCard.VISA, and any unlisted value, such as an empty string, becomes
     * CreditCard.OTHER. A null value would throw at toUpperCase, which is why callers check for
     * null and empty first.
     */
    private int getCardType(String value) {
        int cardType;
        value = value.toUpperCase();
        switch(value) {
            case "AMEX":
                cardType = CreditCard.AMEX;
                break;
            case "VISA":
            case "DEBIT":
                cardType = CreditCard.VISA;
                break;
            case "M/C":
                cardType = CreditCard.MASTER_CARD;
                break;
            case "DCVR":
                cardType = CreditCard.DISCOVER;
                break;
            case "DCLB":
                cardType = CreditCard.DINERS;
                break;
            case "JCB":
                cardType = CreditCard.JCB;
                break;
            default:
                cardType = CreditCard.OTHER;
                break;
        }
        return cardType;
    }
    
    /**
     * Unlike getCardType this match is case-sensitive, so "chip" falls to the default. KEY and any
     * unknown value both become manual entry.
     */
    private int getCardEntryMode(String value) {
        int cardEntryMode;
        switch(value) {
            case "CHIP":
                cardEntryMode = Payment.PAYMENT_CARD_ENTRY_MODE_CHIP;
                break;
            case "SWIPED":
                cardEntryMode = Payment.PAYMENT_CARD_ENTRY_MODE_SWIPE;
                break;
            case "CONTACTLESS":
                cardEntryMode = Payment.PAYMENT_CARD_ENTRY_MODE_TAP;
                break;
            case "KEY":
            default:
                cardEntryMode = Payment.PAYMENT_CARD_ENTRY_MODE_MANUAL;
                break;
        }
        return cardEntryMode;
    }
    
    /**
     * Posts the request XML and returns the parsed reply, or null when there is no response or the
     * response data is not a String; callers treat null as failure. Parse errors from XMLParser
     * propagate as exceptions. The sequence number is set on the stream before toString so it is
     * part of the serialized XML.
     */
    public RStream fetchResult(final TStream stream) throws Exception {
        stream.setSequenceNo(sequenceNo);
        String xml = stream.toString();
        String endpoint = "http://"+paymentTerminal.getIp() +
                (paymentTerminal.getPort() != null && paymentTerminal.getPort() != 80 ? ":"+paymentTerminal.getPort() : "")+
                "/ProcessEMVTransaction";
        RStream data = null;
        // Request and response bodies are only logged when the terminal is in debug mode.
        if(paymentTerminal.isDebug()) {
            Log.p("DCDIRECT URL: "+endpoint);
            Log.p("DCDIRECT REQUEST ("+stream.getTranCode()+"):\n"+xml);
        }
        RequestBuilder requestBuilder = Rest.post(endpoint)
                .contentType("application/xml")
                .body(xml);

        // Timeouts are applied to the builder only when configured; FetchResult then receives 0
        // for a missing connect timeout and -1 for a missing read timeout.
        Integer connectTimeout = paymentTerminal.getConnectTimeout();
        Integer readTimeout = paymentTerminal.getReadTimeout();
        if (connectTimeout != null) {
            requestBuilder.timeout(connectTimeout);
        }
        if (readTimeout != null) {
            requestBuilder.readTimeout(readTimeout);
        }

        FetchResult result = FetchResult.fetchAsString(requestBuilder, connectTimeout == null ? 0 : connectTimeout, readTimeout == null ? -1 : readTimeout);
        Response<String> response = result.getResponse();
        if (response != null) {
            Object responseData = response.getResponseData();
            if(responseData instanceof String) {
                XMLParser parser = new XMLParser();
                StringReader reader = new StringReader((String)responseData);
                if(paymentTerminal.isDebug()) {
                    Log.p("DCDIRECT RESPONSE ("+stream.getTranCode()+"):\n"+responseData);
                }
                // Element names in the reply are matched case-sensitively, so the RStream getters
                // depend on the exact element names.
                parser.setCaseSensitive(true);
                Element element = parser.parse(reader);
                data = new RStream(element);
                // When the device asks for a parameter download it is run right away through a
                // nested fetchResult; that nested call updates sequenceNo first, and the check
                // below then overwrites it with this outer reply's value when present.
                if(data.getPostProcess() != null && data.getPostProcess().equals("EMVParamDownloadRequired")) {
                    paramDownload();
                }

                // A reply without a SequenceNo leaves the stored value unchanged.
                if(data.getSequenceNo() != null) {
                    if(!sequenceNo.equals(data.getSequenceNo())) {
                        sequenceNo = data.getSequenceNo();
                    }
                }
            } else if(paymentTerminal.isDebug()) {
                if(responseData != null) {
                    Log.p("DCDIRECT ERROR ("+stream.getTranCode()+"): Response data is "+responseData.getClass().getName()+", expected String.");
                } else {
                    Log.p("DCDIRECT ERROR ("+stream.getTranCode()+"): Response data is null.");
                }
            }
        } else if(paymentTerminal.isDebug()) {
            Log.p("DCDIRECT ERROR ("+stream.getTranCode()+"): Response returned null.");
        }

        return data;
    }

    /**
     * Returns true only for a reply whose CmdStatus is exactly "Success"; a missing reply gives
     * false. Card operations call it before sending and again in their finally blocks.
     */
    public boolean padReset() throws Exception {
        TStream stream = new TStream("Transaction");
        stream.setTranCode("EMVPadReset");
        RStream r = fetchResult(stream);
        return r != null && r.getCmdStatus().equals("Success");
    }

    /**
     * Called from fetchResult when a reply requests EMVParamDownload; its boolean result is not
     * checked there.
     */
    public boolean paramDownload() throws Exception {
        TStream stream = new TStream("Admin");
        stream.setTranCode("EMVParamDownload");
        RStream r = fetchResult(stream);
        return r != null && r.getCmdStatus().equals("Success");
    }

    /**
     * Returns the raw reply, which may be null, so callers read batch counts and totals from it;
     * closeBatch and logBatch both use it.
     */
    public RStream batchSummary() throws Exception {
        TStream stream = new TStream("Admin");
        stream.setTranType("Administrative");
        stream.setTranCode("BatchSummary");
        return fetchResult(stream);
    }

    /**
     * Errors here are logged and swallowed, so a failed signature request never changes the true
     * result that authorizeCapture and refund return after an approval. The signature is only
     * stored when the reply contains ":#", and it is then converted by the inherited getSignature
     * overload with ":" and "#" as arguments and marked as a PNG. The pad is reset afterwards
     * whatever happens.
     */
    private void getSignature(Payment payment) {
        try {
            if(supportsSignatureCapture()) {
                TStream stream = new TStream("Transaction");
                stream.setTranCode("GetSignature");
                RStream r = fetchResult(stream);
                if(r.getCmdStatus().equals("Success")) {
                    String signature = r.getSignature();
                    if(signature != null && signature.indexOf(":#") != -1) {
                        payment.setCaptured(getSignature(signature, ":", "#"));
                        payment.setMimeType("image/png");
                    }
                }
            }
        } catch(Exception e) {
            Log.e(e);
        } finally {
            try { padReset(); } catch(Exception e) { Log.e(e); }
        }
    }

    @Override
    public boolean sale(Store store, com.selnoto.Terminal terminal, Payment payment, Contact customer) throws Exception {
        return authorizeCapture(store, terminal, payment, customer, false);
    }

    @Override
    public boolean authorize(Store store, com.selnoto.Terminal terminal, Payment payment, Contact customer) throws Exception {
        return authorizeCapture(store, terminal, payment, customer, true);
    }

    /**
     * Computes a suggested tip from a percentage: the base is the payment amount, less its share
     * of comps and discounts when tips come before them, and less its share of tax when tips are
     * not on the after-tax amount; the product is divided by 100 and rounded. Example: amount
     * 5000, prorated tax 400, tip before tax, no comp adjustment, 18 percent gives (5000 - 400) *
     * 18 = 82800, and round(828.0) = 828.
     */
    private long getTipAmount(CustomerOrder order, long amount, int value) {
        long t = (long) ((amount -
                (order.isTipAndGratuityBeforeCompAndDisc() ? getPaymentCompAndDiscountAmount(order, amount) : 0) -
                (!order.isTipAndGratuityAfterTax() ? getPaymentTaxAmount(order, amount) : 0)) * value);
        return (long)(Math.round(t/100.0));
    }

    /**
     * Prorates the order's comp and discount total by the share of the order this payment covers.
     * Example: order total 10000, comps plus discounts 1000, payment 2500 gives round(1000 * 0.25)
     * = 250. A full payment takes the whole amount exactly, and a zero order total gives 0 instead
     * of dividing by zero.
     */
    private long getPaymentCompAndDiscountAmount(CustomerOrder order, long amount) {
        long ret = 0;
        if (amount == order.getTotal()) {
            ret = order.getCompTotal() + order.getDiscountTotal();
        } else {
            if (order.getTotal() != 0) {
                ret = (long) Math.round((double) (order.getCompTotal() + order.getDiscountTotal()) * ((double) amount / (double) order.getTotal()));
            }
        }
        return ret;
    }

    /**
     * Same proration as getPaymentCompAndDiscountAmount but for tax: order tax 800 on a 10000
     * order with a 2500 payment gives 200; a zero order total gives 0.
     */
    private long getPaymentTaxAmount(CustomerOrder order, long amount) {
        long ret = 0;
        if (amount == order.getTotal()) {
            ret = order.getTax();
        } else {
            if (order.getTotal() != 0) {
                ret = (long) Math.round((double) order.getTax() * ((double) amount / (double) order.getTotal()));
            }
        }
        return ret;
    }

    /**
     * Used by sale, force (preAuth false, EMVSale) and authorize (preAuth true, EMVPreAuth).
     * Returns false when the pad reset fails, no reply arrives, or the device declines; only an
     * "Approved" CmdStatus counts as success. On approval the record data needed by later cancel,
     * capture and adjust calls is stored on the Payment before the signature is requested.
     */
    private boolean authorizeCapture(Store store, com.selnoto.Terminal terminal, Payment payment, Contact customer, boolean preAuth) throws Exception {
        RStream r = null;
        try {
            if(padReset()) {
                TStream s = new TStream("Transaction");
                Amount a = new Amount();
                // Change is included in the purchase amount, so the amount charged is subtotal
                // plus surcharge plus change.
                long total = payment.getSubTotal() + payment.getSurcharge() + payment.getChange();
                s.setTranCode(preAuth ? "EMVPreAuth" : "EMVSale");
                s.setCollectData("CardholderName");
                s.setInvoiceNo(payment.getRemoteId());
                s.setRefNo(payment.getRemoteId());
                s.setLaneID(Long.toString(paymentTerminal.getId()));
                // Duplicate is set to "Override" and the invoice and reference numbers both come
                // from the payment's remote id.
                s.setDuplicate("Override");
                s.setAmount(a);
                s.setRecordNo("RecordNumberRequested");
                s.setFrequency("OneTime");
                s.setOkAmount(false);
                s.setPartialAuth(true);
                // Manual payments ask the device to prompt for the account number.
                if(payment.isManual()) {
                    s.setAcctNo("Prompt");
                }
                a.setPurchase(total);
                a.setTax(payment.getTax());
                // Tip suggestions are only sent when the payment carries no tip or gratuity yet
                // and the terminal parameter PROMPT_FOR_TIP is set; a payment that already has a
                // tip sends it as a fixed gratuity instead.
                if(payment.getTip() + payment.getGratuity() == 0) {
                    if(paymentTerminal.getBooleanParam("PROMPT_FOR_TIP")) {
                        CustomerOrder order = payment.getOrder();

                        int tip1 = Configuration.getIntegerParam("PAYMENT_TIP_PERCENTAGE_1", 15);
                        int tip2 = Configuration.getIntegerParam("PAYMENT_TIP_PERCENTAGE_2", 18);
                        int tip3 = Configuration.getIntegerParam("PAYMENT_TIP_PERCENTAGE_3", 20);
                        // The fourth percentage defaults to the third plus the gap between the
                        // second and third; with the defaults 15, 18 and 20 it is 20 + 2 = 22.
                        int tip4 = Configuration.getIntegerParam("PAYMENT_TIP_PERCENTAGE_4", tip3 + Math.abs(tip3 - tip2));

                        long tipAmount1 = getTipAmount(order, total, tip1);
                        long tipAmount2 = getTipAmount(order, total, tip2);
                        long tipAmount3 = getTipAmount(order, total, tip3);
                        long tipAmount4 = getTipAmount(order, total, tip4);

                        // Builds four comma-separated "percent%:amount" pairs, for example
                        // "15%:a,18%:b,20%:c,22%:d" with each amount from formatAmount with false
                        // as its second argument.
                        StringBuilder sb = new StringBuilder();
                        sb.append(tip1).append("%:").append(Formatter.formatAmount(tipAmount1, false)).append(",");
                        sb.append(tip2).append("%:").append(Formatter.formatAmount(tipAmount2, false)).append(",");
                        sb.append(tip3).append("%:").append(Formatter.formatAmount(tipAmount3, false)).append(",");
                        sb.append(tip4).append("%:").append(Formatter.formatAmount(tipAmount4, false));
                        a.setGratuitySuggestions(sb.toString());
                    }
                } else {
                    a.setGratuity(payment.getTip() + payment.getGratuity());
                }
                r = fetchResult(s);
                if(r != null) {
                    if(r.getCmdStatus().equals("Approved")) {
                        String cardType = r.getCardType();
                        String entryMethod = r.getEntryMethod();
                        String acctNo = r.getAcctNo();
                        String cardholderName = r.getCardholderName();
                        Long cashBack = r.getCashBack();
                        String aid = r.getAID();
                        String applicationLabel = r.getApplicationLabel();
                        // Response code "0" marks approval; the reference number is the payment's
                        // remote id rather than the device RefNo, which is kept separately under
                        // "RefNo".
                        payment.setResponseCode("0");
                        payment.setReferenceNumber(payment.getRemoteId());
                        payment.setApproval(r.getAuthCode());
                        payment.setValue("RecordNo", r.getRecordNo());
                        payment.setValue("RefNo", r.getRefNo());
                        payment.setValue("ProcessData", r.getProcessData());
                        payment.setValue("AcqRefData", r.getAcqRefData());
                        if(cardType != null && !cardType.isEmpty()) {
                            payment.setCardType(getCardType(cardType));
                        }
                        if(entryMethod != null && !entryMethod.isEmpty()) {
                            payment.setCardEntryMode(getCardEntryMode(entryMethod));
                        }
                        // Only the last four digits of the account number are kept; shorter values
                        // are not stored.
                        if(acctNo != null && acctNo.length() >= 4) {
                            payment.setNumber(acctNo.substring(acctNo.length()-4));
                        }
                        if(cardholderName != null && !cardholderName.isEmpty()) {
                            payment.setName(cardholderName);
                        }
                        // A cash back value in the reply replaces the payment's change.
                        if(cashBack != null) {
                            payment.setChange(cashBack);
                        }
                        if(aid != null && !aid.isEmpty()) {
                            payment.setValue("emvAid", aid);
                        }
                        if(applicationLabel != null && !applicationLabel.isEmpty()) {
                            payment.setValue("emvApplab", applicationLabel);
                        }
                        // The approved amount comes from the Authorize element when present,
                        // otherwise from Purchase, which matters for partial approvals since
                        // PartialAuth is enabled.
                        Payment.applyApprovedAmount(store, payment, r.getAuthorize() != null ? r.getAuthorize() : r.getPurchase());
                        getSignature(payment);
                        return true;
                    } else {
                        // A missing or zero DSIX return code becomes "1" so a decline never
                        // carries the approval code "0".
                        payment.setResponseCode(r.getDsixReturnCode() != null && r.getDsixReturnCode() != 0 ? r.getDsixReturnCode().toString() : "1");
                        payment.setResponseMsg(r.getCmdStatus()+" by "+r.getResponseOrigin()+": "+r.getTextResponse()+" (Code "+r.getDsixReturnCode()+")");
                    }
                }
            }
            return false;
        } finally {
            // Runs on every exit, including the early return true after approval, so the pad is
            // reset and the app is brought forward after each attempt.
            try { padReset(); } catch(Exception e) { Log.e(e); }
            if (appUtils.isSupported()) {
                appUtils.reorderToFront();
            }
        }
    }

    @Override
    public boolean refund(Store store, com.selnoto.Terminal terminal, Payment payment, Contact customer) throws Exception {
        RStream r = null;
        try {
            if(padReset()) {
                TStream s = new TStream("Transaction");
                Amount a = new Amount();
                s.setTranCode("EMVReturn");
                s.setInvoiceNo(payment.getRemoteId());
                s.setRefNo(payment.getRemoteId());
                s.setLaneID(Long.toString(paymentTerminal.getId()));
                s.setDuplicate("Override");
                s.setAmount(a);
                s.setRecordNo("RecordNumberRequested");
                s.setFrequency("OneTime");
                a.setPurchase(payment.getSubTotal() + payment.getSurcharge());
                r = fetchResult(s);
                if(r != null) {
                    if(r.getCmdStatus().equals("Approved")) {
                        String cardType = r.getCardType();
                        String entryMethod = r.getEntryMethod();
                        String acctNo = r.getAcctNo();
                        String aid = r.getAID();
                        String applicationLabel = r.getApplicationLabel();
                        payment.setResponseCode("0");
                        payment.setReferenceNumber(payment.getRemoteId());
                        payment.setApproval(r.getAuthCode());
                        payment.setValue("RecordNo", r.getRecordNo());
                        payment.setValue("RefNo", r.getRefNo());
                        payment.setValue("ProcessData", r.getProcessData());
                        payment.setValue("AcqRefData", r.getAcqRefData());
                        if(cardType != null && !cardType.isEmpty()) {
                            payment.setCardType(getCardType(cardType));
                        }
                        if(entryMethod != null && !entryMethod.isEmpty()) {
                            payment.setCardEntryMode(getCardEntryMode(entryMethod));
                        }
                        if(acctNo != null && acctNo.length() >= 4) {
                            payment.setNumber(acctNo.substring(acctNo.length()-4));
                        }
                        if(aid != null && !aid.isEmpty()) {
                            payment.setValue("emvAid", aid);
                        }
                        if(applicationLabel != null && !applicationLabel.isEmpty()) {
                            payment.setValue("emvApplab", applicationLabel);
                        }
                        Payment.applyApprovedAmount(store, payment, r.getAuthorize()!= null ? r.getAuthorize() : r.getPurchase());
                        getSignature(payment);
                        return true;
                    } else {
                        payment.setResponseCode(r.getDsixReturnCode() != null && r.getDsixReturnCode() != 0 ? r.getDsixReturnCode().toString() : "1");
                        payment.setResponseMsg(r.getCmdStatus()+" by "+r.getResponseOrigin()+": "+r.getTextResponse()+" (Code "+r.getDsixReturnCode()+")");
                        return false;
                    }
                }
            }
            return false;
        } finally {
            try { padReset(); } catch(Exception e) { Log.e(e); }
            if (appUtils.isSupported()) {
                appUtils.reorderToFront();
            }
        }
    }

    @Override
    public boolean force(Store store, com.selnoto.Terminal terminal, Payment payment, Contact customer) throws Exception {
        return authorizeCapture(store, terminal, payment, customer, false);
    }

    @Override
    public boolean cancel(Store store, com.selnoto.Terminal terminal, Payment payment, Contact customer) throws Exception {
        RStream r = null;
        try {
            if(padReset()) {
                TStream s = new TStream("Transaction");
                Amount a = new Amount();
                s.setTranType("Credit");
                s.setTranCode(payment.getOrder().getType() == CustomerOrder.TYPE_REFUND ? "VoidReturnByRecordNo" : "VoidSaleByRecordNo");
                s.setInvoiceNo(payment.getRemoteId());
                s.setRefNo(payment.getValue("RefNo"));
                s.setLaneID(Long.toString(paymentTerminal.getId()));
                s.setAuthCode(payment.getApproval());
                s.setAmount(a);
                s.setRecordNo(payment.getValue("RecordNo"));
                s.setFrequency("OneTime");
                s.setProcessData(payment.getValue("ProcessData"));
                s.setAcqRefData(payment.getValue("AcqRefData"));
                a.setPurchase(payment.getSubTotal() + payment.getSurcharge());
                a.setCashBack(payment.getChange());
                a.setGratuity(payment.getTip() + payment.getGratuity());
                r = fetchResult(s);
                if(r != null) {
                    if(r.getCmdStatus().equals("Approved")) {
                        payment.setResponseCode("0");
                        return true;
                    } else {
                        payment.setResponseCode(r.getDsixReturnCode() != null && r.getDsixReturnCode() != 0 ? r.getDsixReturnCode().toString() : "1");
                        payment.setResponseMsg(r.getCmdStatus()+" by "+r.getResponseOrigin()+": "+r.getTextResponse()+" (Code "+r.getDsixReturnCode()+")");
                    }
                }
            }
            return false;
        } finally {
            try { padReset(); } catch(Exception e) { Log.e(e); }
            if (appUtils.isSupported()) {
                appUtils.reorderToFront();
            }
        }
    }

    /**
     * Appends the text and a blank line to dcdirect.txt in the app home folder; an existing file
     * is opened at an offset equal to its current length, so earlier text is kept.
     */
    private void log(String value) throws Exception{
        FileSystemStorage fss = FileSystemStorage.getInstance();
        String path = fss.getAppHomePath() + "dcdirect.txt";
        OutputStream os;
        if(fss.exists(path)) {
            os = fss.openOutputStream(path, (int)fss.getLength(path));
        }
        else{
            os = fss.openOutputStream(path);
        }
        OutputStreamWriter osw = new OutputStreamWriter(os);
        osw.write(value);
        osw.write("\n\n");
        osw.close();
    }

    /**
     * Completes a pre-authorization with PreAuthCaptureByRecordNo using the stored record data. It
     * does no pad reset of its own, relying on adjust, which calls it, for that. The purchase is
     * subtotal plus surcharge plus change and the gratuity is gratuity plus tip; for example 4000,
     * 0, 0, 500 and 300 send purchase 4000 and gratuity 800. On approval the new amounts, the
     * returned AcqRefData and approval code are written back and the approved amount is applied.
     */
    public boolean capture(Store store, com.selnoto.Terminal terminal, Payment payment, Contact customer, long subTotal, long surchargeTotal, long change, long gratuityTotal, long tip) throws Exception {
        TStream s = new TStream("Transaction");
        Amount a = new Amount();
        s.setTranType("Credit");
        s.setTranCode("PreAuthCaptureByRecordNo");
        s.setInvoiceNo(payment.getRemoteId());
        s.setRefNo(payment.getValue("RefNo"));
        s.setLaneID(Long.toString(paymentTerminal.getId()));
        s.setAuthCode(payment.getApproval());
        s.setAmount(a);
        s.setRecordNo(payment.getValue("RecordNo"));
        s.setFrequency("OneTime");
        s.setProcessData(payment.getValue("ProcessData"));
        s.setAcqRefData(payment.getValue("AcqRefData"));
        a.setPurchase(subTotal + surchargeTotal + change);
        a.setGratuity(gratuityTotal + tip);
        RStream r = fetchResult(s);
        if(r != null) {
            if(r.getCmdStatus().equals("Approved")) {
                payment.setValue("AcqRefData", r.getAcqRefData());
                payment.setResponseCode("0");
                payment.setApproval(r.getAuthCode());
                payment.setSubTotal(subTotal);
                payment.setSurcharge(surchargeTotal);
                payment.setChange(change);
                payment.setGratuity(gratuityTotal);
                payment.setTip(tip);
                Payment.applyApprovedAmount(store, payment, r.getAuthorize()!= null ? r.getAuthorize() : r.getPurchase());
                return true;
            } else {
                payment.setResponseCode(r.getDsixReturnCode() != null && r.getDsixReturnCode() != 0 ? r.getDsixReturnCode().toString() : "1");
                payment.setResponseMsg(r.getCmdStatus()+" by "+r.getResponseOrigin()+": "+r.getTextResponse()+" (Code "+r.getDsixReturnCode()+")");
            }
        }
        return false;
    }

    /**
     * Requests a new authorization with PreAuthByRecordNo for the new amounts. On approval it
     * first calls cancel, which voids using the amounts and record values still on the payment,
     * and only then overwrites the amounts, approval, ProcessData and AcqRefData; reversing that
     * order would send the new amounts in the void. cancel runs its own pad reset and reorder.
     * Unlike capture, no approved amount is applied here.
     */
    public boolean incrementalAuth(Store store, com.selnoto.Terminal terminal, Payment payment, Contact customer, long subTotal, long surchargeTotal, long change, long gratuityTotal, long tip) throws Exception {
        TStream s = new TStream("Transaction");
        Amount a = new Amount();
        s.setTranType("Credit");
        s.setTranCode("PreAuthByRecordNo");
        s.setInvoiceNo(payment.getRemoteId());
        s.setRefNo(payment.getValue("RefNo"));
        s.setLaneID(Long.toString(paymentTerminal.getId()));
        s.setAuthCode(payment.getApproval());
        s.setAmount(a);
        s.setRecordNo(payment.getValue("RecordNo"));
        s.setFrequency("OneTime");
        a.setPurchase(subTotal + surchargeTotal + change);
        a.setGratuity(gratuityTotal + tip);
        RStream r = fetchResult(s);
        if(r != null) {
            if(r.getCmdStatus().equals("Approved")) {
                cancel(store, terminal, payment, customer);
                payment.setResponseCode("0");
                payment.setApproval(r.getAuthCode());
                payment.setValue("ProcessData", r.getProcessData());
                payment.setValue("AcqRefData", r.getAcqRefData());
                payment.setSubTotal(subTotal);
                payment.setSurcharge(surchargeTotal);
                payment.setChange(change);
                payment.setGratuity(gratuityTotal);
                payment.setTip(tip);
                return true;
            } else {
                payment.setResponseCode(r.getDsixReturnCode() != null && r.getDsixReturnCode() != 0 ? r.getDsixReturnCode().toString() : "1");
                payment.setResponseMsg(r.getCmdStatus()+" by "+r.getResponseOrigin()+": "+r.getTextResponse()+" (Code "+r.getDsixReturnCode()+")");
            }
        }
        return false;
    }

    @Override
    public boolean adjust(Store store, com.selnoto.Terminal terminal, Payment payment, Contact customer, long subTotal, long surchargeTotal, long change, long gratuityTotal, long tip) throws Exception {
        RStream r = null;
        try {
            if (padReset()) {
                if(payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    return Boolean.parseBoolean(payment.getValue("INCREMENTAL_AUTH")) ?
                            incrementalAuth(store, terminal, payment, customer, subTotal, surchargeTotal, change, gratuityTotal, tip) :
                            capture(store, terminal, payment, customer, subTotal, surchargeTotal, change, gratuityTotal, tip);
                } else {
                    TStream s = new TStream("Transaction");
                    Amount a = new Amount();
                    s.setTranType("Credit");
                    s.setTranCode("AdjustByRecordNo");
                    s.setInvoiceNo(payment.getRemoteId());
                    s.setRefNo(payment.getValue("RefNo"));
                    s.setLaneID(Long.toString(paymentTerminal.getId()));
                    s.setAuthCode(payment.getApproval());
                    s.setAmount(a);
                    s.setRecordNo(payment.getValue("RecordNo"));
                    s.setFrequency("OneTime");
                    s.setProcessData(payment.getValue("ProcessData"));
                    s.setAcqRefData(payment.getValue("AcqRefData"));
                    a.setPurchase(subTotal + surchargeTotal + change);
                    a.setGratuity(gratuityTotal + tip);
                    r = fetchResult(s);
                    if(r != null) {
                        if(r.getCmdStatus().equals("Approved")) {
                            payment.setResponseCode("0");
                            payment.setApproval(r.getAuthCode());
                            payment.setValue("ProcessData", r.getProcessData());
                            payment.setValue("AcqRefData", r.getAcqRefData());
                            payment.setSubTotal(subTotal);
                            payment.setSurcharge(surchargeTotal);
                            payment.setChange(change);
                            payment.setGratuity(gratuityTotal);
                            payment.setTip(tip);
                            Payment.applyApprovedAmount(store, payment, r.getAuthorize()!= null ? r.getAuthorize() : r.getPurchase());
                            return true;
                        } else {
                            payment.setResponseCode(r.getDsixReturnCode() != null && r.getDsixReturnCode() != 0 ? r.getDsixReturnCode().toString() : "1");
                            payment.setResponseMsg(r.getCmdStatus() + " by " + r.getResponseOrigin() + ": " + r.getTextResponse() + " (Code " + r.getDsixReturnCode() + ")");
                        }
                    }
                }
            }
            return false;
        } finally {
            try { padReset(); } catch(Exception e) { Log.e(e); }
            if (appUtils.isSupported()) {
                appUtils.reorderToFront();
            }
        }
    }

    @Override
    public boolean activate(Store store, com.selnoto.Terminal terminal, Payment payment, Contact customer) throws Exception {
        if (appUtils.isSupported()) {
            appUtils.reorderToFront();
        }
        return false;
    }

    @Override
    public boolean deactivate(Store store, com.selnoto.Terminal terminal, Payment payment, Contact customer) throws Exception {
        if (appUtils.isSupported()) {
            appUtils.reorderToFront();
        }
        return false;
    }

    @Override
    public boolean recallLast(Store store, com.selnoto.Terminal terminal, Payment payment) throws Exception {
        if (appUtils.isSupported()) {
            appUtils.reorderToFront();
        }
        return false;
    }

    @Override
    public boolean addBalance(Store store, com.selnoto.Terminal terminal, Payment payment, Contact customer) throws Exception {
        if (appUtils.isSupported()) {
            appUtils.reorderToFront();
        }
        return false;
    }

    @Override
    public boolean getBalance(Store store, com.selnoto.Terminal terminal, Payment payment, Contact customer) throws Exception {
        if (appUtils.isSupported()) {
            appUtils.reorderToFront();
        }
        return false;
    }

    @Override
    public ArrayList<String> logBatch(int width, int length) throws Exception {
        RStream q = batchSummary();
        SimpleDateFormat s = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> lines = new ArrayList<String>();
        String title = " DCDIRECT BATCH REPORT ("+paymentTerminal.getName()+") ";
        Reports.addTitle(lines, title, '-', title.length() + 2, width, length);
        lines.add("");
        lines.add("DATE: " + s.format(new Date()));
        lines.add("");
        lines.add(Formatter.rpad("", '-', length));
        if (q != null) {
            lines.add(Formatter.rpad("STATUS       : " + q.getCmdStatus(), ' ', length));
            lines.add(Formatter.rpad("TEXT RESPONSE: " + q.getTextResponse(), ' ', length));
            if(q.getCmdStatus().equals("Success")) {
                lines.add(Formatter.rpad("", '-', length));
                lines.add(Formatter.rpad("BATCH NO        : " + q.getBatchNo(), ' ', length));
                lines.add(Formatter.rpad("BATCH ITEM COUNT: " + q.getBatchItemCount(), ' ', length));
                lines.add(Formatter.rpad("NET BATCH TOTAL : " + Formatter.formatAmount(q.getNetBatchTotal()), ' ', length));
                lines.add(Formatter.rpad("", '-', length));
                if(q.getCreditPurchaseCount() != null) {
                    lines.add(Formatter.rpad("CREDIT PURCHASE COUNT : " + q.getCreditPurchaseCount(), ' ', length));
                }
                if(q.getCreditPurchaseAmount() != null) {
                    lines.add(Formatter.rpad("CREDIT PURCHASE AMOUNT: " + Formatter.formatAmount(q.getCreditPurchaseAmount()), ' ', length));
                }
                if(q.getCreditReturnCount() != null) {
                    lines.add(Formatter.rpad("CREDIT RETURN COUNT   : " + q.getCreditReturnCount(), ' ', length));
                }
                if(q.getCreditReturnAmount() != null) {
                    lines.add(Formatter.rpad("CREDIT RETURN AMOUNT  : " + Formatter.formatAmount(q.getCreditReturnAmount()), ' ', length));
                }
                if(q.getDebitPurchaseCount() != null) {
                    lines.add(Formatter.rpad("DEBIT PURCHASE COUNT  : " + q.getDebitPurchaseCount(), ' ', length));
                }
                if(q.getDebitPurchaseAmount() != null) {
                    lines.add(Formatter.rpad("DEBIT PURCHASE AMOUNT : " + Formatter.formatAmount(q.getDebitPurchaseAmount()), ' ', length));
                }
                if(q.getDebitReturnCount() != null) {
                    lines.add(Formatter.rpad("DEBIT RETURN COUNT    : " + q.getDebitReturnCount(), ' ', length));
                }
                if(q.getDebitReturnAmount() != null) {
                    lines.add(Formatter.rpad("DEBIT RETURN AMOUNT   : " + Formatter.formatAmount(q.getDebitReturnAmount()), ' ', length));
                }
            }
        } else {
            lines.add("NO RESPONSE");
        }
        lines.add("");
        lines.add("------ END OF REPORT ------");
        return lines;
    }

    @Override
    public boolean supportsAdjust(Store store, com.selnoto.Terminal terminal) {
        return false;
    }

    @Override
    public boolean supportsReprintLast() {
        return false;
    }

    @Override
    public boolean supportsPrint() {
        return false;
    }

    @Override
    public boolean supportsReprint() {
        return false;
    }

    @Override
    public boolean displayLineItem(Store store, com.selnoto.Terminal terminal, CustomerOrder order, MainSelection mainSelection) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean displayLineItem(Store store, com.selnoto.Terminal terminal, CustomerOrder order) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean displayBitmap(Store store, com.selnoto.Terminal terminal, String name, byte[] bytes) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean displayReset(Store store, com.selnoto.Terminal terminal) throws Exception {
        throw new RuntimeException("Not supported yet.");
    }

    @Override
    public boolean removeLineItem(Store store, com.selnoto.Terminal terminal, CustomerOrder order, MainSelection mainSelection) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean removeLineItems(Store store, com.selnoto.Terminal terminal) throws Exception {
        throw new Exception("Not supported yet.");
    }

    @Override
    public boolean supportsLogBatch() {
        return true;
    }
    
    @Override
    public boolean startSession(Store store, com.selnoto.Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean endSession(Store store, com.selnoto.Terminal terminal) throws Exception {
        return true;
    }

    @Override
    public boolean openBatch(Store store, com.selnoto.Terminal terminal) throws Exception {
        return true;
    }
}
