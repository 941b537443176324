package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * A payment reported by the Nosher display for an order ("RID-" plus the order's remote id).
 */
public class NosherPayment extends MappableAdapter {
    protected String id;
    protected String orderId;
    protected long amount;
    protected String reference;

    public NosherPayment() {
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getString(map, "id"));
        setOrderId(factory.getString(map, "orderId"));
        Long amount = factory.getLong(map, "amount");
        setAmount(amount == null ? 0 : amount);
        setReference(factory.getString(map, "reference"));
    }

    @Override
    public Map write(MappingFactory factory, boolean details) {
        Map map = super.write(factory, details);
        factory.put(map, "id", getId());
        factory.put(map, "orderId", getOrderId());
        factory.put(map, "amount", getAmount());
        factory.put(map, "reference", getReference());
        return map;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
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
