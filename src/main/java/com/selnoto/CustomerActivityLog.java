/*
 * Records one loyalty-points or deposit event for a customer at a store: the action taken, the
 * record it refers to (by id and name), and the value before and after. Instances are built
 * directly or from an order, and read and write move them to and from maps using the same keys, so
 * a written map reads back into the same fields. Static getActionLabel turns an action code into a
 * localized label from the default bundle or a named one.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.Map;

public class CustomerActivityLog extends RemoteSerializableAdapter {
    /**
     * Action codes stored in the action field and matched by getActionLabel; any value not listed
     * here, such as 5, gets the UNKNOWN label.
     */
    public final static int EARN_POINTS = 1;
    public final static int REDEEM_POINTS = 2;
    public final static int POINTS_EXPIRATION = 3;
    public final static int ACTIVATION_POINTS = 4;
    public final static int DOB_POINTS = 6;
    public final static int ACCOUNT_ANNIVERSARY_POINTS = 7;
    public final static int PROMOTION_POINTS = 8;
    public final static int ALLOWANCE = 9;
    public final static int DEPOSIT_TRANSFER_FROM = 10;
    public final static int DEPOSIT_TRANSFER_TO = 11;
    
    /**
     * Ids and action default to -1 until set by a constructor, read or a setter; the old and new
     * values start at 0.
     */
    private long storeId = -1L;
    private long customerId = -1L;
    private String refName = null;
    private long refId = -1L;
    private int action = -1;
    private long oldValue = 0;
    private long newValue = 0;

    public CustomerActivityLog() {
    }

    /**
     * Assigns remoteId straight to the inherited field, stores the user name as this record's
     * name, and passes the description through StringUtils.getNonNullValue before storing it.
     */
    public CustomerActivityLog(String remoteId, long storeId, long customerId, long refId, String refName,
                               int action, long oldValue, long newValue, String userName, String description) {
        this.remoteId = remoteId;
        this.storeId = storeId;
        this.customerId = customerId;
        this.refName = refName;
        this.refId = refId;
        this.action = action;
        this.oldValue = oldValue;
        this.newValue = newValue;
        setName(userName);
        setDescription(StringUtils.getNonNullValue(description));
    }

    /**
     * Uses the store id, the customer id, and the order's id and name as the reference; store,
     * customer and order are all dereferenced, so none may be null.
     */
    public CustomerActivityLog(String remoteId, Store store, Customer customer, CustomerOrder order,
                               int action, long oldValue, long newValue, String userName, String description) {
        this(remoteId, store.getId(), customer.getId(), order.getId(), order.getName(), action,
                oldValue, newValue, userName, description);
    }

    /**
     * Reads the same keys that write uses; refName is cast directly from the map, so its stored
     * value must be a String or absent.
     */
    @Override
    public void read(MappingFactory mappingFactory, Map m) throws Exception {
        super.read(mappingFactory, m);
        setStoreId(mappingFactory.getLong(m, "store"));
        setCustomerId(mappingFactory.getLong(m, "customer"));
        setRefName((String)m.get("refName"));
        setRefId(mappingFactory.getLong(m, "refId"));
        setAction(mappingFactory.getInteger(m, "action"));
        setOldValue(mappingFactory.getLong(m, "oldValue"));
        setNewValue(mappingFactory.getLong(m, "newValue"));
    }

    /**
     * Stores storeId under "store" and customerId under "customer" rather than under the field
     * names, and read expects those same keys.
     */
    @Override
    public Map write(MappingFactory mappingFactory, boolean callingBusinessObject) {
        Map m = super.write(mappingFactory, callingBusinessObject);
        mappingFactory.put(m, "store", getStoreId());
        mappingFactory.put(m, "customer", getCustomerId());
        mappingFactory.put(m, "refName", getRefName());
        mappingFactory.put(m, "refId", getRefId());
        mappingFactory.put(m, "action", getAction());
        mappingFactory.put(m, "oldValue", getOldValue());
        mappingFactory.put(m, "newValue", getNewValue());
        return m;
    }

    public long getStoreId() {
        return storeId;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getRefName() {
        return refName;
    }

    public void setRefName(String refName) {
        this.refName = refName;
    }

    public long getRefId() {
        return refId;
    }

    public void setRefId(long refId) {
        this.refId = refId;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public long getOldValue() {
        return oldValue;
    }

    public void setOldValue(long oldValue) {
        this.oldValue = oldValue;
    }

    public long getNewValue() {
        return newValue;
    }

    public void setNewValue(long newValue) {
        this.newValue = newValue;
    }

    /**
     * Uses the bundle from ResourceBundle.getInstance(); the overload below selects a bundle by
     * name instead.
     */
    public static String getActionLabel(int action) {
        return getActionLabel(action, ResourceBundle.getInstance());
    }

    public static String getActionLabel(int action, String name) {
        return getActionLabel(action, ResourceBundle.getInstance(name));
    }

    /**
     * Looks up UNKNOWN first and replaces it only for a listed code. For example, action 10 yields
     * the TRANSFER_FROM entry, because both deposit transfer codes use keys that differ from their
     * constant names, while action 5 keeps the UNKNOWN text.
     */
    private static String getActionLabel(int action, ResourceBundle resourceBundle) {
        String label = resourceBundle.getString("UNKNOWN");
        switch(action) {
            case EARN_POINTS: label = resourceBundle.getString("EARN_POINTS"); break;
            case REDEEM_POINTS: label = resourceBundle.getString("REDEEM_POINTS"); break;
            case POINTS_EXPIRATION: label = resourceBundle.getString("POINTS_EXPIRATION"); break;
            case ACTIVATION_POINTS: label = resourceBundle.getString("ACTIVATION_POINTS"); break;
            case DOB_POINTS: label = resourceBundle.getString("DOB_POINTS"); break;
            case ACCOUNT_ANNIVERSARY_POINTS: label = resourceBundle.getString("ACCOUNT_ANNIVERSARY_POINTS"); break;
            case PROMOTION_POINTS: label = resourceBundle.getString("PROMOTION_POINTS"); break;
            case ALLOWANCE: label = resourceBundle.getString("ALLOWANCE"); break;
            case DEPOSIT_TRANSFER_FROM: label = resourceBundle.getString("TRANSFER_FROM"); break;
            case DEPOSIT_TRANSFER_TO: label = resourceBundle.getString("TRANSFER_TO"); break;
        }
        return label;
    }
}
