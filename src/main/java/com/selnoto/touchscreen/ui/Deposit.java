package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * A deposit or balance transfer entered on the deposit form: the customer, the amount and a
 * reference.
 */
public class Deposit extends MappableAdapter {
    protected Long customerId;
    protected String customerName;
    protected long amount;
    protected String reference;

    public Deposit() {
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setCustomerId(factory.getLong(map, "customerId"));
        setCustomerName(factory.getString(map, "customerName"));
        setAmount(factory.getLong(map, "amount"));
        setReference(factory.getString(map, "reference"));
    }

    @Override
    public Map write(MappingFactory factory, boolean details) {
        Map map = super.write(factory, details);
        factory.put(map, "customerId", getCustomerId());
        factory.put(map, "customerName", getCustomerName());
        factory.put(map, "amount", getAmount());
        factory.put(map, "reference", getReference());
        return map;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
