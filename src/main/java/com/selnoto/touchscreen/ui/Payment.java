/*
 * Carries one payment's details and maps them to and from a key/value map. These are identity,
 * type, name and label, number and expiry strings, amounts, a reference number, a response code
 * and message, and the payment terminal used. Amounts are primitive longs except balance and
 * change, which are Long so they can be null. The terminal is written as its id and looked up
 * again through the factory on read, so both sides must refer to the same stored terminal.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.PaymentTerminal;

import java.util.Map;

public class Payment extends MappableAdapter {
    /**
     * Nullable, unlike the other amounts; a null balance passes through read, write and getBalance
     * unchanged.
     */
    protected Long balance;
    /**
     * Nullable. write puts the field itself, so a null change reaches the map as null. getChange
     * unboxes it, so that getter needs a non-null value.
     */
    protected Long change;

    protected String remoteId;
    protected String name;
    protected String label;
    protected String number;
    protected String expDate;
    protected String referenceNumber;
    protected String responseCode;
    protected String responseMsg;
    protected long subTotal;
    protected long surcharge;
    protected long gratuity;
    protected long tip;
    protected int type;
    protected PaymentTerminal paymentTerminal;

    @Override
    public void read(MappingFactory factory, Map in) throws Exception {
        setRemoteId(factory.getString(in, "remoteId"));
        setType(factory.getInteger(in, "type"));
        setName(factory.getString(in, "name"));
        setLabel(factory.getString(in, "label"));
        setNumber(factory.getString(in, "number"));
        setExpDate(factory.getString(in, "expDate"));
        setSubTotal(factory.getLong(in, "subTotal"));
        setSurcharge(factory.getLong(in, "surcharge"));
        setGratuity(factory.getLong(in, "gratuity"));
        setTip(factory.getLong(in, "tip"));
        setChange(factory.getLong(in, "change"));
        setBalance(factory.getLong(in, "balance"));
        setReferenceNumber(factory.getString(in, "referenceNumber"));
        setResponseCode(factory.getString(in, "responseCode"));
        setResponseMsg(factory.getString(in, "responseMsg"));
        // The terminal is resolved only when its key is present. Its id is read as a long and
        // passed, together with the map's @url string, to factory.get, which supplies the
        // PaymentTerminal.
        if (in.get("paymentTerminal") != null) {
            setPaymentTerminal(factory.get(com.selnoto.touchscreen.PaymentTerminal.class, factory.getLong(in, "paymentTerminal"), factory.getString(in, "@url")));
        }
    }
    
    @Override
    public Map write(MappingFactory factory, boolean small) {
        Map out = super.write(factory, small);
        factory.put(out, "remoteId", getRemoteId());
        factory.put(out, "type", getType());                
        factory.put(out, "name", getName());                
        factory.put(out, "label", getLabel());
        factory.put(out, "number", getNumber());
        factory.put(out, "expDate", getExpDate());
        factory.put(out, "subTotal", getSubTotal());
        factory.put(out, "surcharge", getSurcharge());
        factory.put(out, "gratuity", getGratuity());
        factory.put(out, "tip", getTip());
        // The field is written directly rather than through getChange, so no unboxing happens
        // here.
        factory.put(out, "change", change);
        factory.put(out, "balance", getBalance());
        factory.put(out, "referenceNumber", getReferenceNumber());
        factory.put(out, "responseCode", getResponseCode());  
        factory.put(out, "responseMsg", getResponseMsg());
        // Only the terminal's id is written, boxed as Long, or null when no terminal is set. For a
        // terminal with id 7 the map gets paymentTerminal = 7.
        factory.put(out, "paymentTerminal", getPaymentTerminal() == null ? null : Long.valueOf(getPaymentTerminal().getId()));
        return out;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNumber() {
        return number;
    }
    
    public void setNumber(String number) {
        this.number = number;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public long getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(long subTotal) {
        this.subTotal = subTotal;
    }

    public long getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(long surcharge) {
        this.surcharge = surcharge;
    }

    public long getGratuity() {
        return gratuity;
    }

    public void setGratuity(long gratuity) {
        this.gratuity = gratuity;
    }

    public long getTip() {
        return tip;
    }

    public void setTip(long tip) {
        this.tip = tip;
    }

    /**
     * Unboxes the nullable change field, so call it only after change has been given a value.
     */
    public long getChange() {
        return change;
    }

    public void setChange(Long change) {
        this.change = change;
    }

    public Long getBalance() {
        return balance;
    }

    public void setBalance(Long balance) {
        this.balance = balance;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public PaymentTerminal getPaymentTerminal() {
        return paymentTerminal;
    }

    public void setPaymentTerminal(PaymentTerminal paymentTerminal) {
        this.paymentTerminal = paymentTerminal;
    }
    
}
