package com.selnoto.touchscreen.ui;

import com.selnoto.MainSelection;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

/**
 * Display summary of one order selection, with order-level fields copied in.
 */
public class SelectionInfo extends MappableAdapter {
    protected String remoteId;
    protected String name;
    protected int quantity;
    protected long charge;//charge
    protected String server;
    protected Date localCreated;
    protected Date lastUpdated;
    protected String orderRemoteId;
    protected String orderName;

    /**
     * This is the only constructor, and it needs a MainSelection. selection.getOrder() and
     * getOrderedBy() must be non-null.
     */
    public SelectionInfo(MainSelection selection) {
        // Combined id made of the order id and the selection id. For example, order "A1" and
        // selection "7" give "A1-7". A null part is concatenated as the text "null".
        remoteId = selection.getOrder().getRemoteId()+"-"+selection.getRemoteId();
        name = selection.getNameIncludingMultiplierAndPrefix();
        quantity = selection.getQuantity();
        charge = selection.getCharge();
        server = selection.getOrderedBy().getName();
        // Both timestamps are passed to Date(long), so they must be milliseconds since the epoch.
        localCreated = new Date(selection.getLocalCreated());
        lastUpdated = new Date(selection.getLastUpdated());
        orderRemoteId = selection.getOrder().getRemoteId();
        orderName = selection.getOrder().getName();
    }

    @Override
    public void read(MappingFactory factory, Map data) throws Exception {
        // orderRemoteId and orderName are neither read nor written. After a map round trip they
        // stay null unless set through the setters.
        super.read(factory, data);
        setRemoteId(factory.getString(data, "remoteId"));
        setName(factory.getString(data, "name"));
        setQuantity(factory.getInteger(data, "quantity"));
        setCharge(factory.getLong(data, "charge"));
        setServer(factory.getString(data, "server"));
        // Replaces both dates with whatever factory.getDate returns for the key.
        setLocalCreated(factory.getDate(data, "localCreated"));
        setLastUpdated(factory.getDate(data, "lastUpdated"));

    }

    @Override
    public Map write(MappingFactory factory, boolean recurse) {
        // Writes the same seven keys that read takes, and always writes them, null values
        // included.
        Map out = super.write(factory, recurse);
        factory.put(out, "remoteId", getRemoteId());
        factory.put(out, "name", getName());
        factory.put(out, "quantity", getQuantity());
        factory.put(out, "charge", getCharge());
        factory.put(out, "server", getServer());
        factory.put(out, "localCreated", getLocalCreated());
        factory.put(out, "lastUpdated", getLastUpdated());
        return out;
    }

    /**
     * @return the remoteId
     */
    public String getRemoteId() {
        return remoteId;
    }

    /**
     * @param remoteId the remoteId to set
     */
    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the quantity
     */
    public int getQuantity() {
        return quantity;
    }

    /**
     * @param quantity the quantity to set
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * @return the charge
     */
    public long getCharge() {
        return charge;
    }

    /**
     * @param charge the charge to set
     */
    public void setCharge(long charge) {
        this.charge = charge;
    }

    /**
     * @return the server
     */
    public String getServer() {
        return server;
    }

    /**
     * @param server the server to set
     */
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * @return the localCreated
     */
    public Date getLocalCreated() {
        return localCreated;
    }

    /**
     * @param localCreated the localCreated to set
     */
    public void setLocalCreated(Date localCreated) {
        this.localCreated = localCreated;
    }

    /**
     * @return the lastUpdated
     */
    public Date getLastUpdated() {
        return lastUpdated;
    }

    /**
     * @param lastUpdated the lastUpdated to set
     */
    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * @return the orderRemoteId
     */
    public String getOrderRemoteId() {
        return orderRemoteId;
    }

    /**
     * @param orderRemoteId the orderRemoteId to set
     */
    public void setOrderRemoteId(String orderRemoteId) {
        this.orderRemoteId = orderRemoteId;
    }

    /**
     * @return the orderName
     */
    public String getOrderName() {
        return orderName;
    }

    /**
     * @param orderName the orderName to set
     */
    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

}
