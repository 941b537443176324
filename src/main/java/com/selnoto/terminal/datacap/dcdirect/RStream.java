/*
 * Holds the fields of a response element. The constructor hands the element to readElement, which
 * pulls each named child out through XmlUtils, stores it through the matching setter, and leaves
 * the results for callers to read through the getters. Text, counts and batch totals come straight
 * from XmlUtils helpers. Purchase, cash-back and authorize amounts are parsed from text with
 * DecimalFormat, and the date is built from separate Date and Time children. Each instance keeps
 * only what its own readElement calls stored.
 */
package com.selnoto.terminal.datacap.dcdirect;

import com.codename1.io.Log;
import com.codename1.l10n.ParseException;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.xml.Element;
import com.selnoto.ordyximpl.DecimalFormat;
import com.selnoto.util.XmlUtils;

import java.util.Date;

public class RStream {
    private String responseOrigin;
    /**
     * Boxed types throughout let a field stay null when it was never set, for example when the
     * element's tag is not RStream.
     */
    private Integer dsixReturnCode;
    private String cmdStatus;
    private String textResponse;
    private String sequenceNo;
    /**
     * readElement never fills this field; only setUserTrace assigns it.
     */
    private String userTrace;
    private String merchantID;
    private String batchNo;
    private Integer batchItemCount;
    /**
     * Batch totals and per-card amounts are read with getChildAmount, while the matching counts
     * use getChildLong. The two kinds of Long here come from different helpers and should not be
     * mixed.
     */
    private Long netBatchTotal;
    private Long creditPurchaseCount;
    private Long creditPurchaseAmount;
    private Long creditReturnCount;
    private Long creditReturnAmount;
    private Long debitPurchaseCount;
    private Long debitPurchaseAmount;
    private Long debitReturnCount;
    private Long debitReturnAmount;
    private String acctNo;
    private String cardType;
    private String tranCode;
    private String authCode;
    private String refNo;
    private Long operatorID;
    /**
     * Unlike the batch amounts, these three are parsed from child text with DecimalFormat inside
     * readElement, not by an XmlUtils helper.
     */
    private Long purchase;
    private Long cashBack;
    private Long authorize;
    private String cardholderName;
    private String postProcess;
    private String acqRefData;
    private String processData;
    private String recordNo;
    private String entryMethod;
    /**
     * Combined from the Date and Time children. On a fresh object it stays null if either child is
     * missing or the combined text fails to parse.
     */
    private Date date;
    /**
     * readElement never fills this field; only setInvoiceNo assigns it.
     */
    private String invoiceNo;
    private String signature;
    private String CVM;
    private String AID;
    private String applicationLabel;

    /**
     * Parsing happens during construction, so an instance is populated as soon as it is built. An
     * element with any other tag yields an object whose fields are all null.
     */
    public RStream(Element element) {
        readElement(element);
    }

    /**
     * Public so an existing instance can re-read another element. The tag-name guard makes the
     * call do nothing for any element not named RStream, leaving earlier values in place.
     */
    public void readElement(Element element) {
        if(element.getTagName().equals("RStream")) {

            // These locals shadow the fields of the same name. Within this method, purchase,
            // cashBack, authorize and date refer to raw child text, not to stored values.
            String purchase = XmlUtils.getChildValue(element, "Purchase");
            String cashBack = XmlUtils.getChildValue(element, "CashBack");
            String authorize = XmlUtils.getChildValue(element, "Authorize");
            String date = XmlUtils.getChildValue(element, "Date");
            String time = XmlUtils.getChildValue(element, "Time");

            // These setters run unconditionally, so on a re-read every one of these fields takes
            // whatever XmlUtils returns for the new element.
            setResponseOrigin(XmlUtils.getChildValue(element, "ResponseOrigin"));
            setDsixReturnCode(XmlUtils.getChildInteger(element, "DSIXReturnCode"));
            setCmdStatus(XmlUtils.getChildValue(element, "CmdStatus"));
            setTextResponse(XmlUtils.getChildValue(element, "TextResponse"));
            setSequenceNo(XmlUtils.getChildValue(element, "SequenceNo"));
            setMerchantID(XmlUtils.getChildValue(element, "MerchantID"));
            setBatchNo(XmlUtils.getChildValue(element, "BatchNo"));
            setBatchItemCount(XmlUtils.getChildInteger(element, "BatchItemCount"));
            setNetBatchTotal(XmlUtils.getChildAmount(element, "NetBatchTotal"));
            setCreditPurchaseCount(XmlUtils.getChildLong(element, "CreditPurchaseCount"));
            setCreditPurchaseAmount(XmlUtils.getChildAmount(element, "CreditPurchaseAmount"));
            setCreditReturnCount(XmlUtils.getChildLong(element, "CreditReturnCount"));
            setCreditReturnAmount(XmlUtils.getChildAmount(element, "CreditReturnAmount"));
            setDebitPurchaseCount(XmlUtils.getChildLong(element, "DebitPurchaseCount"));
            setDebitPurchaseAmount(XmlUtils.getChildAmount(element, "DebitPurchaseAmount"));
            setDebitReturnCount(XmlUtils.getChildLong(element, "DebitReturnCount"));
            setDebitReturnAmount(XmlUtils.getChildAmount(element, "DebitReturnAmount"));
            setAcctNo(XmlUtils.getChildValue(element, "AcctNo"));
            setCardType(XmlUtils.getChildValue(element, "CardType"));
            setTranCode(XmlUtils.getChildValue(element, "TranCode"));
            setAuthCode(XmlUtils.getChildValue(element, "AuthCode"));
            setRefNo(XmlUtils.getChildValue(element, "RefNo"));
            setOperatorID(XmlUtils.getChildLong(element, "OperatorID"));
            setCardholderName(XmlUtils.getChildValue(element, "CardholderName"));
            setPostProcess(XmlUtils.getChildValue(element, "PostProcess"));
            setAcqRefData(XmlUtils.getChildValue(element, "AcqRefData"));
            setProcessData(XmlUtils.getChildValue(element, "ProcessData"));
            setRecordNo(XmlUtils.getChildValue(element, "RecordNo"));
            setEntryMethod(XmlUtils.getChildValue(element, "EntryMethod"));
            setSignature(XmlUtils.getChildValue(element, "Signature"));
            setCVM(XmlUtils.getChildValue(element, "CVM"));
            setAID(XmlUtils.getChildValue(element, "AID"));
            setApplicationLabel(XmlUtils.getChildValue(element, "ApplicationLabel"));

            // The parsed amounts are assigned only when their child text was found. On a re-read,
            // an absent Purchase, CashBack or Authorize keeps the earlier value, unlike the fields
            // set above.
            if(purchase != null) {
                setPurchase(new DecimalFormat().parse(purchase));
            }
            if(cashBack != null) {
                setCashBack(new DecimalFormat().parse(cashBack));
            }
            if(authorize != null) {
                setAuthorize(new DecimalFormat().parse(authorize));
            }
            // Both parts are required because the pattern expects the date, one space, then a
            // 24-hour time with seconds: two-digit month, day and year followed by hours, minutes
            // and seconds.
            if(date != null && time != null) {
                try {
                    setDate(new SimpleDateFormat("MM/dd/yy HH:mm:ss").parse(date + " " + time));
                } catch (ParseException ex) {
                    Log.e(ex);
                }
            }
        }
    }

    public String getResponseOrigin() {
        return responseOrigin;
    }

    public void setResponseOrigin(String responseOrigin) {
        this.responseOrigin = responseOrigin;
    }

    /**
     * Null when readElement did not set it, so callers must check for null before comparing it as
     * a number.
     */
    public Integer getDsixReturnCode() {
        return dsixReturnCode;
    }

    public void setDsixReturnCode(Integer dsixReturnCode) {
        this.dsixReturnCode = dsixReturnCode;
    }

    public String getCmdStatus() {
        return cmdStatus;
    }

    public void setCmdStatus(String cmdStatus) {
        this.cmdStatus = cmdStatus;
    }

    public String getTextResponse() {
        return textResponse;
    }

    public void setTextResponse(String textResponse) {
        this.textResponse = textResponse;
    }

    public String getSequenceNo() {
        return sequenceNo;
    }

    public void setSequenceNo(String sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public String getUserTrace() {
        return userTrace;
    }

    public void setUserTrace(String userTrace) {
        this.userTrace = userTrace;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Integer getBatchItemCount() {
        return batchItemCount;
    }

    public void setBatchItemCount(Integer batchItemCount) {
        this.batchItemCount = batchItemCount;
    }

    /**
     * Holds the value exactly as produced by XmlUtils.getChildAmount; its units follow that
     * helper.
     */
    public Long getNetBatchTotal() {
        return netBatchTotal;
    }

    public void setNetBatchTotal(Long netBatchTotal) {
        this.netBatchTotal = netBatchTotal;
    }

    public Long getCreditPurchaseCount() {
        return creditPurchaseCount;
    }

    public void setCreditPurchaseCount(Long creditPurchaseCount) {
        this.creditPurchaseCount = creditPurchaseCount;
    }

    public Long getCreditPurchaseAmount() {
        return creditPurchaseAmount;
    }

    public void setCreditPurchaseAmount(Long creditPurchaseAmount) {
        this.creditPurchaseAmount = creditPurchaseAmount;
    }

    public Long getCreditReturnCount() {
        return creditReturnCount;
    }

    public void setCreditReturnCount(Long creditReturnCount) {
        this.creditReturnCount = creditReturnCount;
    }

    public Long getCreditReturnAmount() {
        return creditReturnAmount;
    }

    public void setCreditReturnAmount(Long creditReturnAmount) {
        this.creditReturnAmount = creditReturnAmount;
    }

    public Long getDebitPurchaseCount() {
        return debitPurchaseCount;
    }

    public void setDebitPurchaseCount(Long debitPurchaseCount) {
        this.debitPurchaseCount = debitPurchaseCount;
    }

    public Long getDebitPurchaseAmount() {
        return debitPurchaseAmount;
    }

    public void setDebitPurchaseAmount(Long debitPurchaseAmount) {
        this.debitPurchaseAmount = debitPurchaseAmount;
    }

    public Long getDebitReturnCount() {
        return debitReturnCount;
    }

    public void setDebitReturnCount(Long debitReturnCount) {
        this.debitReturnCount = debitReturnCount;
    }

    public Long getDebitReturnAmount() {
        return debitReturnAmount;
    }

    public void setDebitReturnAmount(Long debitReturnAmount) {
        this.debitReturnAmount = debitReturnAmount;
    }

    public String getAcctNo() {
        return acctNo;
    }

    public void setAcctNo(String acctNo) {
        this.acctNo = acctNo;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getTranCode() {
        return tranCode;
    }

    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public Long getOperatorID() {
        return operatorID;
    }

    public void setOperatorID(Long operatorID) {
        this.operatorID = operatorID;
    }

    /**
     * Parsed by DecimalFormat in readElement rather than by XmlUtils, so its scale follows that
     * parser, not getChildAmount.
     */
    public Long getPurchase() {
        return purchase;
    }

    public void setPurchase(Long purchase) {
        this.purchase = purchase;
    }

    public Long getCashBack() {
        return cashBack;
    }

    public void setCashBack(Long cashBack) {
        this.cashBack = cashBack;
    }

    public Long getAuthorize() {
        return authorize;
    }

    public void setAuthorize(Long authorize) {
        this.authorize = authorize;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getPostProcess() {
        return postProcess;
    }

    public void setPostProcess(String postProcess) {
        this.postProcess = postProcess;
    }

    public String getAcqRefData() {
        return acqRefData;
    }

    public void setAcqRefData(String acqRefData) {
        this.acqRefData = acqRefData;
    }

    public String getProcessData() {
        return processData;
    }

    public void setProcessData(String processData) {
        this.processData = processData;
    }

    public String getRecordNo() {
        return recordNo;
    }

    public void setRecordNo(String recordNo) {
        this.recordNo = recordNo;
    }

    public String getEntryMethod() {
        return entryMethod;
    }

    public void setEntryMethod(String entryMethod) {
        this.entryMethod = entryMethod;
    }

    /**
     * Null unless both Date and Time were present and parsed with the MM/dd/yy HH:mm:ss pattern,
     * or setDate was called.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * readElement leaves this value untouched, so it is whatever setInvoiceNo last stored.
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getRefNo() {
        return refNo;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Named in upper case to match the CVM child element read in readElement; AID follows the same
     * pattern.
     */
    public String getCVM() {
        return CVM;
    }

    public void setCVM(String CVM) {
        this.CVM = CVM;
    }

    public String getAID() {
        return AID;
    }

    public void setAID(String AID) {
        this.AID = AID;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }
}
