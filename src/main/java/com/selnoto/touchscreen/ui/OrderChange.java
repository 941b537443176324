/*
 * Pairs a remote order id with an optional full Order, which write() nests under "order" and
 * read() rebuilds through the factory.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class OrderChange extends MappableAdapter {

    protected String remoteId;
    protected Order order;

    public OrderChange() {
    }
    
    public OrderChange(final String remoteId) {
        this.remoteId = remoteId;
    }

    public OrderChange(final Order order) {
        // Taking the remote id from the order keeps the two in step at construction; a later
        // setOrder does not update remoteId.
        this.remoteId = order.getRemoteId();
        this.order = order;
    }

    @Override
    public void read(final MappingFactory factory, final Map map) throws Exception {
        super.read(factory, map);
        setRemoteId(factory.getString(map, "remoteId"));
        if (map.get("order") != null) {
            setOrder((Order)factory.create(Order.class, (Map)map.get("order")));
        }        
    }
    
    @Override
    public Map write(final MappingFactory factory, final boolean identifyOwner) {
        final Map map = super.write(factory, identifyOwner);
        // remoteId is always handed to the factory, even when it is null, while the order key is
        // written only when an order is set.
        factory.put(map, "remoteId", getRemoteId());
        if (getOrder() != null) {
            map.put("order", getOrder().write(factory, identifyOwner));
        }
        return map;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

}
