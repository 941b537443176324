/*
 * Holds the fields of one outgoing request and turns them into an XML tree: a TStream root element
 * with a single child named by the data tag, under which the request fields become child elements.
 * Callers create the object with that tag, fill fields through the setters, then call writeElement
 * or toString. The constructor already fills the merchant ID from the store parameter, the package
 * ID and the secure device, so those need setting only to override them. The tree is built fresh
 * on each call, so later setter calls show up in the next serialization.
 */
package com.selnoto.terminal.datacap.dcdirect;

import static com.selnoto.terminal.datacap.dcdirect.Tags.*;

import com.codename1.xml.Element;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.Formatter;
import com.selnoto.util.XmlUtils;

/**
 * Has no synchronization, so sharing an instance across threads while setters run can serialize a
 * half-filled request.
 */
public class TStream {

    /**
     * Name of the element placed directly under TStream; all request fields nest inside it, so
     * changing it moves the whole body under a different wrapper without touching the fields.
     */
    private String dataTag;

    private String merchantID;
    private String operatorID;
    private String posPackageID;
    private String tranType;
    private String tranCode;
    private String secureDevice;
    private String collectData;
    private String acctNo;
    private String invoiceNo;
    private String refNo;
    private String authCode;
    /**
     * Written as a nested element produced by Amount itself, after the string fields and flags,
     * and left out when null.
     */
    private Amount amount;
    private String laneID;
    private String duplicate;
    private String sequenceNo;
    private String batchNo;
    private Integer batchItemCount;
    /**
     * The Long totals here and below are formatted through Formatter.formatAmount and written only
     * when non-null, while the Integer and Long counts are handed to XmlUtils unformatted.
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
    private String recordNo;
    private String frequency;
    private String userTrace;
    private String acqRefData;
    private String processData;
    /**
     * Defaults to false, so the PartialAuth element, with text Allow, appears only after
     * setPartialAuth(true).
     */
    private boolean partialAuth;
    /**
     * Defaults to true, and OKAmount is written only when this is false, with text Disallow, so a
     * fresh instance carries no OKAmount element.
     */
    private boolean okAmount = true;

    /**
     * Reads the merchant ID from the store once, at construction, so a parameter changed later is
     * not seen by existing instances; the package ID is a fixed literal and the secure device
     * starts as CLOUD_EMV_2.
     */
    public TStream(String dataTag) {
        this.dataTag = dataTag;
        merchantID = Manager.getStore().getParam("DATACAP_MERCHANT_ID");
        posPackageID = "SelnotoOne:3.51";
        secureDevice = CLOUD_EMV_2;
    }

    /**
     * Children come in a fixed order: the string fields and batch counts through their getters,
     * then Account, PartialAuth, OKAmount, Amount and the formatted totals. Overriding a getter
     * changes what is written for that field, but acctNo, the flags, amount and the totals are
     * read from the fields directly. Example: with acctNo set to 1234 and partialAuth true, the
     * data element gains an Account child holding AcctNo 1234, followed by PartialAuth with text
     * Allow.
     */
    public Element writeElement() {
        Element tStream = new Element(TSTREAM);
        Element data = new Element(dataTag);
        XmlUtils.addChildElement(data, MERCHANT_ID, getMerchantID());
        XmlUtils.addChildElement(data, OPERATOR_ID, getOperatorID());
        XmlUtils.addChildElement(data, POS_PACKAGE_ID, getPosPackageID());
        XmlUtils.addChildElement(data, TRAN_TYPE, getTranType());
        XmlUtils.addChildElement(data, TRAN_CODE, getTranCode());
        XmlUtils.addChildElement(data, SECURE_DEVICE, getSecureDevice());
        XmlUtils.addChildElement(data, COLLECT_DATA, getCollectData());
        XmlUtils.addChildElement(data, INVOICE_NO, getInvoiceNo());
        XmlUtils.addChildElement(data, REF_NO, getRefNo());
        XmlUtils.addChildElement(data, AUTH_CODE, getAuthCode());
        XmlUtils.addChildElement(data, LANE_ID, getLaneID());
        XmlUtils.addChildElement(data, DUPLICATE, getDuplicate());
        XmlUtils.addChildElement(data, SEQUENCE_NO, getSequenceNo());
        XmlUtils.addChildElement(data, BATCH_NO, getBatchNo());
        XmlUtils.addChildElement(data, BATCH_ITEM_COUNT, getBatchItemCount());
        XmlUtils.addChildElement(data, CREDIT_PURCHASE_COUNT, getCreditPurchaseCount());
        XmlUtils.addChildElement(data, CREDIT_RETURN_COUNT, getCreditReturnCount());
        XmlUtils.addChildElement(data, DEBIT_PURCHASE_COUNT, getDebitPurchaseCount());
        XmlUtils.addChildElement(data, DEBIT_RETURN_COUNT, getDebitReturnCount());
        XmlUtils.addChildElement(data, RECORD_NO, getRecordNo());
        XmlUtils.addChildElement(data, FREQUENCY, getFrequency());
        XmlUtils.addChildElement(data, USER_TRACE, getUserTrace());
        XmlUtils.addChildElement(data, ACQ_REF_DATA, getAcqRefData());
        XmlUtils.addChildElement(data, PROCESS_DATA, getProcessData());
        // AcctNo is wrapped in its own Account element rather than placed straight under the data
        // element, and the wrapper is omitted entirely when no account number is set.
        if (acctNo != null) {
            Element account = new Element(ACCOUNT);
            XmlUtils.addChildElement(account, ACCT_NO, acctNo);
            data.addChild(account);
        }
        if (partialAuth) {
            XmlUtils.addChildElement(data, PARTIAL_AUTH, ALLOW);
        }
        if (!okAmount) {
            XmlUtils.addChildElement(data, OK_AMOUNT, DISALLOW);
        }
        if (amount != null) {
            data.addChild(amount.writeElement());
        }
        // Each total is checked for null before formatting so an unset total produces no element;
        // all five totals pass the same false second argument.
        if (netBatchTotal != null) {
            XmlUtils.addChildElement(data, NET_BATCH_TOTAL, Formatter.formatAmount(netBatchTotal, false));
        }
        if (creditPurchaseAmount != null) {
            XmlUtils.addChildElement(data, CREDIT_PURCHASE_AMOUNT, Formatter.formatAmount(creditPurchaseAmount, false));
        }
        if (creditReturnAmount != null) {
            XmlUtils.addChildElement(data, CREDIT_RETURN_AMOUNT, Formatter.formatAmount(creditReturnAmount, false));
        }
        if (debitPurchaseAmount != null) {
            XmlUtils.addChildElement(data, DEBIT_PURCHASE_AMOUNT, Formatter.formatAmount(debitPurchaseAmount, false));
        }
        if (debitReturnAmount != null) {
            XmlUtils.addChildElement(data, DEBIT_RETURN_AMOUNT, Formatter.formatAmount(debitReturnAmount, false));
        }
        // The data element is attached once all its children are in place, and the root holds this
        // one child only.
        tStream.addChild(data);
        return tStream;
    }

    public String getDataTag() {
        return dataTag;
    }

    public void setDataTag(String dataTag) {
        this.dataTag = dataTag;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    public String getOperatorID() {
        return operatorID;
    }

    public void setOperatorID(String operatorID) {
        this.operatorID = operatorID;
    }

    public String getPosPackageID() {
        return posPackageID;
    }

    public void setPosPackageID(String posPackageID) {
        this.posPackageID = posPackageID;
    }

    public String getTranType() {
        return tranType;
    }

    public void setTranType(String tranType) {
        this.tranType = tranType;
    }

    public String getTranCode() {
        return tranCode;
    }

    public void setTranCode(String tranCode) {
        this.tranCode = tranCode;
    }

    public String getSecureDevice() {
        return secureDevice;
    }

    public void setSecureDevice(String secureDevice) {
        this.secureDevice = secureDevice;
    }

    public String getCollectData() {
        return collectData;
    }

    public void setCollectData(String collectData) {
        this.collectData = collectData;
    }

    public String getAcctNo() {
        return acctNo;
    }

    public void setAcctNo(String acctNo) {
        this.acctNo = acctNo;
    }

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

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public String getLaneID() {
        return laneID;
    }

    public void setLaneID(String laneID) {
        this.laneID = laneID;
    }

    public String getDuplicate() {
        return duplicate;
    }

    public void setDuplicate(String duplicate) {
        this.duplicate = duplicate;
    }

    public String getSequenceNo() {
        return sequenceNo;
    }

    public void setSequenceNo(String sequenceNo) {
        this.sequenceNo = sequenceNo;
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

    public String getRecordNo() {
        return recordNo;
    }

    public void setRecordNo(String recordNo) {
        this.recordNo = recordNo;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getUserTrace() {
        return userTrace;
    }

    public void setUserTrace(String userTrace) {
        this.userTrace = userTrace;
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

    public boolean isPartialAuth() {
        return partialAuth;
    }

    public void setPartialAuth(boolean partialAuth) {
        this.partialAuth = partialAuth;
    }

    public boolean isOkAmount() {
        return okAmount;
    }

    public void setOkAmount(boolean okAmount) {
        this.okAmount = okAmount;
    }

    @Override
    public String toString() {
        // Builds a new tree on every call, so the text reflects the fields at that moment and
        // costs a full serialization each time.
        return XmlUtils.toString(writeElement());
    }


}
