/*
 * Holds the host's answer to a payment request: whether it was processed, its code and message,
 * approval and reference data, amounts, and an optional free-form result map. read and write move
 * these to and from a map under keys named after the fields, after the superclass has handled its
 * own part. The result map is copied by both read and write, so neither shares its map with the
 * caller's.
 */
package com.selnoto.host;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class PaymentCardDataResponse extends MappableAdapter {
    protected boolean processed;
    protected String code;
    protected String message;
    protected String approval;
    protected String refNumber;
    protected String cardConf;
    protected String nonCriticalErrorMessage;
    /**
     * Boxed, so unlike the long amounts in PaymentCardData these can be null, for example before
     * read or a setter assigns them.
     */
    protected Long approvedAmount;
    protected Long balance;
    /**
     * Extra key-value pairs from the host; read sets it only when the map has a non-null result
     * entry, and otherwise leaves any earlier value in place.
     */
    protected Map result;

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setProcessed(mappingFactory.getBoolean(map, "processed"));
        setCode(mappingFactory.getString(map, "code"));
        setMessage(mappingFactory.getString(map, "message"));
        setApproval(mappingFactory.getString(map, "approval"));
        setRefNumber(mappingFactory.getString(map, "refNumber"));
        setCardConf(mappingFactory.getString(map, "cardConf"));
        setNonCriticalErrorMessage(mappingFactory.getString(map, "nonCriticalErrorMessage"));
        setApprovedAmount(mappingFactory.getLong(map, "approvedAmount"));
        setBalance(mappingFactory.getLong(map, "balance"));
        // A present result is copied into a new HashMap; a value that is not a Map throws
        // ClassCastException here.
        if(map.get("result") != null) {
            setResult(new HashMap((Map)map.get("result")));
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean nested) {
        Map map = super.write(mappingFactory, nested);
        mappingFactory.put(map, "processed", isProcessed());
        mappingFactory.put(map, "code", getCode());
        mappingFactory.put(map, "message", getMessage());
        mappingFactory.put(map, "approval", getApproval());
        mappingFactory.put(map, "refNumber", getRefNumber());
        mappingFactory.put(map, "cardConf", getCardConf());
        mappingFactory.put(map, "nonCriticalErrorMessage", getNonCriticalErrorMessage());
        mappingFactory.put(map, "approvedAmount", getApprovedAmount());
        mappingFactory.put(map, "balance", getBalance());
        // The result is added only when non-empty, and it goes straight into the map as a copy
        // rather than through mappingFactory; an empty result is therefore left out and reads back
        // as unset.
        if(result != null && !result.isEmpty()) {
            map.put("result", new HashMap(getResult()));
        }
        return map;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getApproval() {
        return approval;
    }

    public void setApproval(String approval) {
        this.approval = approval;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public void setRefNumber(String refNumber) {
        this.refNumber = refNumber;
    }

    public String getCardConf() {
        return cardConf;
    }

    public void setCardConf(String cardConf) {
        this.cardConf = cardConf;
    }

    public String getNonCriticalErrorMessage() {
        return nonCriticalErrorMessage;
    }

    public void setNonCriticalErrorMessage(String nonCriticalErrorMessage) {
        this.nonCriticalErrorMessage = nonCriticalErrorMessage;
    }

    public Long getApprovedAmount() {
        return approvedAmount;
    }

    public void setApprovedAmount(Long approvedAmount) {
        this.approvedAmount = approvedAmount;
    }

    public Long getBalance() {
        return balance;
    }

    public void setBalance(Long balance) {
        this.balance = balance;
    }

    /**
     * Returns the stored map itself, so changes made through it also change what write copies out.
     */
    public Map getResult() {
        return result;
    }

    /**
     * Stores the map as given, without the copy that read makes.
     */
    public void setResult(Map result) {
        this.result = result;
    }

}
