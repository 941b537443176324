/*
 * Flattens one customer order into a display snapshot for the order screens, and maps that
 * snapshot to and from a key/value map through a MappingFactory. The constructor reads the order,
 * the store, the logged-in user from Manager, and the order manager's new/updated tracking. It
 * derives labels, an icon, a fill colour, a signed paid amount and an auth-request status. read
 * and write then round-trip the stored fields under fixed keys, so instances can also be rebuilt
 * from a map alone. The no-argument constructor exists for that map-based path.
 */
package com.selnoto.touchscreen.ui;

import com.codename1.charts.util.ColorUtil;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.User;

import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

/**
 * Every field is a plain copy or derivation taken at construction time, so the snapshot does not
 * follow later changes to the CustomerOrder.
 */
public class OrderInfo extends MappableAdapter {
    
    /**
     * Null for orders not yet saved, because the constructor only copies the id when order.isNew()
     * is false.
     */
    protected Long id;
    protected String remoteId;
    protected String name;
    protected int seats;
    protected boolean payments;
    protected boolean allowClose;
    protected int tipAdjustStatus;
    protected boolean hold;
    protected boolean weighOnly;
    /**
     * Stays null when the order has no matching auth requests; otherwise holds the status chosen
     * by the loop in the order constructor.
     */
    protected Integer authRequestStatus;
    /**
     * Server and driver hold only the ids, with the first name kept alongside as the matching
     * label.
     */
    protected Long server;
    protected String serverLabel;
    protected Long driver;
    protected String driverLabel;
    protected String typeLabel;
    protected int type;
    protected String iconUrl;
    protected Long area;
    protected String areaLabel;
    protected Long areaLocation;
    /**
     * Packed colour from ColorUtil.rgb; the constructor leaves it null when no user is logged in.
     */
    protected Integer RGBFillColor;
    protected Integer RGBBorderColor;
    protected Integer floatingLocationX;
    protected Integer floatingLocationY;
    protected long amount;
    /**
     * Negated for refund orders, so a refund that paid 500 is stored as -500.
     */
    protected long amountPaid;
    /**
     * The constructor never leaves this null: it falls back to an empty string.
     */
    protected String zone;
    protected Date created;
    protected Date driverAssigned;
    protected Date requested;
    protected Date closed;
    protected boolean newOrder;
    protected boolean updated;
    protected boolean accessible;
    /**
     * The order constructor never assigns this, so it is only ever true after read or
     * setUncleared.
     */
    protected boolean uncleared;
    protected boolean unfinalizedPayments;
    
    public OrderInfo() {
        
    }

    /**
     * accessible is stored unchanged, so a null Boolean here fails on unboxing. The loop runs
     * before any field copy and only touches authRequestStatus.
     */
    public OrderInfo(Store store, CustomerOrder order, Boolean accessible) {
        DeliveryChargeSelection deliveryChargeSelection = order.getDeliveryChargeSelection();
        User user = Manager.getUser();
        // Auth requests are looked up by the order's remote id on the Manager's store, not on the
        // store argument.
        Enumeration authRequests = Manager.getStore().getAuthRequests("ORDER_REMOTE_ID", order.getRemoteId());
        // Example for the rule below: statuses 0, -2, 5 in that order end as -2, since 5 replaces
        // nothing. Statuses 5, -2 stay 5, and 3, -1 end as -1.
        while (authRequests.hasMoreElements()) {
            AuthRequest authRequest = (AuthRequest) authRequests.nextElement();
            // Status -1 always wins; -2 only replaces a status of 0
            if (this.authRequestStatus == null || authRequest.getStatus() == -1 || (authRequest.getStatus() == -2 && this.authRequestStatus.intValue() == 0)) {
                this.authRequestStatus = authRequest.getStatus();
            } 
        }
        // Unsaved orders get no id, so write emits a null id for them.
        this.id = order.isNew() ? null : order.getId();
        this.remoteId = order.getRemoteId();
        this.name = order.getName();
        this.seats = order.getSeats();
        this.payments = order.hasPayments();
        this.allowClose = order.allowClose(store);
        this.tipAdjustStatus = order.getTipAdjustStatus(store);
        this.hold = order.isHold();
        this.weighOnly = order.isWeighOnly(store);
        this.server = order.getServer() == null ? null : order.getServer().getId();
        this.serverLabel = order.getServer() == null ? null : order.getServer().getFirstName();
        this.driver = order.getDriver() == null ? null : order.getDriver().getId();
        this.driverLabel = order.getDriver() == null ? null : order.getDriver().getFirstName();
        int orderType = order.getType();
        // The label is localized to the user's locale when someone is logged in, and uses the
        // default label otherwise.
        this.typeLabel = user == null ? CustomerOrder.getLabel(orderType) : CustomerOrder.getLabel(orderType, user.getLocale());
        this.type = order.getType();
        // The "olo" description value picks a bundled 32x32 icon by case-insensitive match. A
        // missing or unmatched value leaves iconUrl null.
        String olo = order.getDescriptionValue("olo");
        if(olo != null) {
            if(olo.equalsIgnoreCase("doordash")) {
                iconUrl = "resource://doordash-32x32.png";
            } else if(olo.equalsIgnoreCase("grubhub")) {
                iconUrl = "resource://grubhub-32x32.png";
            } else if(olo.equalsIgnoreCase("ubereats")) {
                iconUrl = "resource://ubereats-32x32.png";
            }
        }
        
        // Area, area label and area location stay null when the order has none.
        if(order.getArea() != null) {
            this.areaLabel = order.getArea().getName();
            this.area = order.getArea().getId();
        } 
        if(order.getAreaLocation() != null) {
            this.areaLocation = order.getAreaLocation().getId();
        } 
        // Colour is set only with a logged-in user, so with no user RGBFillColor stays null.
        if(user != null) {
            if ((order.getDriver() != null && user.equals(order.getDriver())) || user.equals(order.getServer())) {
                // The user's own order: green when empty, red if there are items
                RGBFillColor = order.size() == 0 ? ColorUtil.rgb(50, 255, 50) : ColorUtil.rgb(255, 50, 50);
            } else {
                // An order belonging to someone else gets one of two close yellow shades, again
                // chosen by whether it has items.
                RGBFillColor = order.size() == 0 ? ColorUtil.rgb(255, 250, 0): ColorUtil.rgb(255, 255, 50);
            }
        }
        this.floatingLocationX = order.getFloatingLocationX();
        this.floatingLocationY = order.getFloatingLocationY();
        this.amount = order.getTotal();
        // TYPE_REFUND flips the sign of the paid amount. amount keeps the order total as returned.
        this.amountPaid = order.getType() == CustomerOrder.TYPE_REFUND ? -order.getAmountPaid() : order.getAmountPaid();
        this.zone = deliveryChargeSelection != null && deliveryChargeSelection.getDescription() != null ? deliveryChargeSelection.getDescription() : "";
        // created is built from the order's local creation time in milliseconds.
        this.created = new Date(order.getLocalCreated());
        this.driverAssigned = order.getDriverAssignedDate();
        // For future orders, the close date stands in as the requested time, so requested and
        // closed then hold the same date.
        this.requested = order.isFutureOrder() ? order.getCloseDate(): order.getRequestedDate();
        this.closed = order.getCloseDate();
        // An order counts as new only if it is unsaved and the order manager does not already
        // track its remote id.
        this.newOrder = order.isNew() && !Manager.getOrderManager().containsOrder(order.getRemoteId());
        this.updated = Manager.getOrderManager().isUpdated(order);
        this.accessible = accessible;
        this.unfinalizedPayments = order.hasUnfinalizedPayments();
    }

    /**
     * Map keys mirror write exactly, with both colour keys in lower camel case. The base class
     * reads its own entries first. Int and boolean setters take the factory's boxed values.
     */
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getLong(map, "id"));
        setRemoteId(factory.getString(map, "remoteId"));
        setName(factory.getString(map, "name"));
        setSeats(factory.getInteger(map, "seats"));
        setPayments(factory.getBoolean(map, "payments"));
        setAllowClose(factory.getBoolean(map, "allowClose"));
        setTipAdjustStatus(factory.getInteger(map, "tipAdjustStatus"));
        setHold(factory.getBoolean(map, "hold"));
        setWeighOnly(factory.getBoolean(map, "weighOnly"));
        setAuthRequestStatus(factory.getInteger(map, "authRequestStatus"));
        setServer(factory.getLong(map, "server"));
        setServerLabel(factory.getString(map, "serverLabel"));
        setDriver(factory.getLong(map, "driver"));
        setDriverLabel(factory.getString(map, "driverLabel"));
        setType(factory.getInteger(map, "type"));
        setTypeLabel(factory.getString(map, "typeLabel"));
        setArea(factory.getLong(map, "area"));
        setAreaLabel(factory.getString(map, "areaLabel"));
        setAreaLocation(factory.getLong(map, "areaLocation"));
        setRGBFillColor(factory.getInteger(map, "rgbFillColor"));
        setRGBBorderColor(factory.getInteger(map, "rgbBorderColor"));
        setFloatingLocationX(factory.getInteger(map, "floatingLocationX"));
        setFloatingLocationY(factory.getInteger(map, "floatingLocationY"));
        setAmount(factory.getLong(map, "amount"));
        setAmountPaid(factory.getLong(map, "amountPaid"));
        setZone(factory.getString(map, "zone"));
        setCreated(factory.getDate(map, "created"));
        setDriverAssigned(factory.getDate(map, "driverAssigned"));
        setRequested(factory.getDate(map, "requested"));
        setClosed(factory.getDate(map, "closed"));
        setNewOrder(factory.getBoolean(map, "newOrder"));
        setUpdated(factory.getBoolean(map, "updated"));
        setAccessible(factory.getBoolean(map, "accessible"));
        setUncleared(factory.getBoolean(map, "uncleared"));
        setUnfinalizedPayments(factory.getBoolean(map, "unfinalizedPayments"));
    }
    
    /**
     * The base class map comes first and this class adds its entries into it. full is only passed
     * on to the base class, so this class writes the same keys either way.
     */
    public Map write(MappingFactory factory, boolean full) {
        Map map = super.write(factory, full);
        factory.put(map, "id", getId());
        factory.put(map, "remoteId", getRemoteId());
        factory.put(map, "name", getName());
        factory.put(map, "seats", getSeats());
        factory.put(map, "payments", hasPayments());
        factory.put(map, "allowClose", isAllowClose());
        factory.put(map, "tipAdjustStatus", getTipAdjustStatus());
        factory.put(map, "hold", isHold());
        factory.put(map, "weighOnly", isWeighOnly());
        factory.put(map, "authRequestStatus", getAuthRequestStatus());
        factory.put(map, "server", getServer());
        factory.put(map, "serverLabel", getServerLabel());
        factory.put(map, "driver", getDriver());
        factory.put(map, "driverLabel", getDriverLabel());
        factory.put(map, "type", getType());
        factory.put(map, "typeLabel", getTypeLabel());
        factory.put(map, "area", getArea());
        factory.put(map, "areaLabel", getAreaLabel());
        factory.put(map, "areaLocation", getAreaLocation());
        factory.put(map, "rgbFillColor", getRGBFillColor());
        factory.put(map, "rgbBorderColor", getRGBBorderColor());
        factory.put(map, "floatingLocationX", getFloatingLocationX());
        factory.put(map, "floatingLocationY", getFloatingLocationY());
        factory.put(map, "amount", getAmount());
        factory.put(map, "amountPaid", getAmountPaid());
        factory.put(map, "zone", getZone());
        factory.put(map, "created", getCreated());
        factory.put(map, "driverAssigned", getDriverAssigned());
        factory.put(map, "requested", getRequested());
        factory.put(map, "closed", getClosed());
        factory.put(map, "newOrder", isNewOrder());
        factory.put(map, "updated", isUpdated());
        factory.put(map, "accessible", isAccessible());
        factory.put(map, "uncleared", isUncleared());
        factory.put(map, "unfinalizedPayments", isUnfinalizedPayments());
        return map;
    }

    public Long getId() {
        return id;
    }

    /**
     * The setters do no checks and accept null for every boxed field.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getSeats() {
        return seats;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    public boolean hasPayments() {
        return payments;
    }

    public void setPayments(boolean payments) {
        this.payments = payments;
    }

    public boolean isAllowClose() {
        return allowClose;
    }

    public void setAllowClose(boolean allowClose) {
        this.allowClose = allowClose;
    }

    public int getTipAdjustStatus() {
        return tipAdjustStatus;
    }

    public void setTipAdjustStatus(int tipAdjustStatus) {
        this.tipAdjustStatus = tipAdjustStatus;
    }

    public boolean isHold() {
        return hold;
    }

    public void setHold(boolean hold) {
        this.hold = hold;
    }

    public boolean isWeighOnly() {
        return weighOnly;
    }

    public void setWeighOnly(boolean weighOnly) {
        this.weighOnly = weighOnly;
    }

    /**
     * Null means no auth request matched the order's remote id.
     */
    public Integer getAuthRequestStatus() {
        return authRequestStatus;
    }

    public void setAuthRequestStatus(Integer authRequestStatus) {
        this.authRequestStatus = authRequestStatus;
    }

    public Long getServer() {
        return server;
    }

    public void setServer(Long server) {
        this.server = server;
    }

    public String getServerLabel() {
        return serverLabel;
    }

    public void setServerLabel(String serverLabel) {
        this.serverLabel = serverLabel;
    }

    public Long getDriver() {
        return driver;
    }

    public void setDriver(Long driver) {
        this.driver = driver;
    }

    public String getDriverLabel() {
        return driverLabel;
    }

    public void setDriverLabel(String driverLabel) {
        this.driverLabel = driverLabel;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public void setTypeLabel(String typeLabel) {
        this.typeLabel = typeLabel;
    }

    public Long getArea() {
        return area;
    }

    public void setArea(Long area) {
        this.area = area;
    }

    public String getAreaLabel() {
        return areaLabel;
    }

    public void setAreaLabel(String areaLabel) {
        this.areaLabel = areaLabel;
    }

    public Long getAreaLocation() {
        return areaLocation;
    }

    public void setAreaLocation(Long areaLocation) {
        this.areaLocation = areaLocation;
    }

    /**
     * Returns null when the snapshot was built without a logged-in user, unless a value was set or
     * read later.
     */
    public Integer getRGBFillColor() {
        return RGBFillColor;
    }

    public void setRGBFillColor(Integer RGBFillColor) {
        this.RGBFillColor = RGBFillColor;
    }

    public Integer getRGBBorderColor() {
        return RGBBorderColor;
    }

    public void setRGBBorderColor(Integer RGBBorderColor) {
        this.RGBBorderColor = RGBBorderColor;
    }

    public Integer getFloatingLocationX() {
        return floatingLocationX;
    }

    public void setFloatingLocationX(Integer floatingLocationX) {
        this.floatingLocationX = floatingLocationX;
    }

    public Integer getFloatingLocationY() {
        return floatingLocationY;
    }

    public void setFloatingLocationY(Integer floatingLocationY) {
        this.floatingLocationY = floatingLocationY;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     * Already negated for refund orders; callers should not negate it again.
     */
    public long getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(long amountPaid) {
        this.amountPaid = amountPaid;
    }

    /**
     * Empty rather than null when built from an order without a delivery charge description; read
     * can still set null.
     */
    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getDriverAssigned() {
        return driverAssigned;
    }

    public void setDriverAssigned(Date driverAssigned) {
        this.driverAssigned = driverAssigned;
    }

    /**
     * For future orders this holds the close date rather than the requested date.
     */
    public Date getRequested() {
        return requested;
    }

    public void setRequested(Date requested) {
        this.requested = requested;
    }

    public Date getClosed() {
        return closed;
    }

    public void setClosed(Date closed) {
        this.closed = closed;
    }

    /**
     * Set at construction from the order manager's tracking and not recomputed afterwards.
     */
    public boolean isNewOrder() {
        return newOrder;
    }

    public void setNewOrder(boolean newOrder) {
        this.newOrder = newOrder;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /**
     * Holds whatever the caller passed to the order constructor or what read supplied.
     */
    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    public boolean isUncleared() {
        return uncleared;
    }

    public void setUncleared(boolean uncleared) {
        this.uncleared = uncleared;
    }

    /**
     * Copied from the order's hasUnfinalizedPayments at construction.
     */
    public boolean isUnfinalizedPayments() {
        return unfinalizedPayments;
    }

    public void setUnfinalizedPayments(boolean unfinalizedPayments) {
        this.unfinalizedPayments = unfinalizedPayments;
    }

}
