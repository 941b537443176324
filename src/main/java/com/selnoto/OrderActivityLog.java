/*
 * Holds one logged change to an order: the store, order, terminal and user involved, who forced
 * it, an action code from the constants below, and the quantity and price before and after.
 * Instances are built through the constructors or through `read`, which first lets the base class
 * read its own keys and then fills these fields from a map through the factory. `write` adds the
 * same keys to the base class's map, so the key names in `read` and `write` must stay in step.
 * `storeId` is not among the map keys; it comes only from the `Store` given to a constructor or
 * from `setStoreId`.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.util.StringUtils;

import java.util.Map;

public class OrderActivityLog extends RemoteSerializableAdapter {

    /**
     * Codes for the `action` field, numbered 1 to 24 with no repeats; a new code needs a value not
     * yet used here.
     */
    public static final int REMOVE_MAIN_SELECTION = 1;
    public static final int REMOVE_SIDE_SELECTION = 2;
    public static final int REMOVE_PREPARATION = 3;
    public static final int REMOVE_ADDL_INGRED = 4;
    public static final int REMOVE_COMBO_MAIN_SELECTION = 5;
    public static final int PRICE_CHANGE = 6;
    public static final int RE_OPEN_ORDER = 7;
    public static final int REMOVE_DELIVERY_CHARGE = 8;
    public static final int MERGE_ORDER = 9;
    public static final int MERGE_INTO_ORDER = 10;
    public static final int ONLINE_ORDER_PRICE_CHANGE = 11;
    public static final int KITCHEN_INSTRUCTIONS = 12;
    public static final int KVD_ORDER_BROADCAST_MESSAGE = 13;
    public static final int REMOVE_PERCENTAGE_SELECTION = 14;
    public static final int PRINT_ORDER = 15;
    public static final int TRANSFER_ORDER = 16;
    public static final int SPLIT_ORDER = 17;
    public static final int SPLIT_FROM_ORDER = 18;
    public static final int REMOVE_DONATION = 19;
    public static final int REMOVE_OVERAGE_SELECTION = 20;
    public static final int REMOVE_ROUNDING_SELECTION = 21;
    public static final int REMOVE_SACOA_SELECTION = 22;
    public static final int MOVE_ITEM_FROM = 23;
    public static final int MOVE_ITEM_TO = 24;

    /**
     * Ids start at -1 and `action` at -1 until a constructor, a setter or `read` assigns them;
     * quantities and prices start at 0.
     */
    private long storeId = -1;
    private long orderId = -1;
    private long terminalId = -1;
    private long userId = -1;
    private long forcedById = -1;
    private int action = -1;
    private int oldQuantity = 0;
    private int newQuantity = 0;
    private long oldPrice = 0;
    private long newPrice = 0;

    public OrderActivityLog() {

    }

    /**
     * `store` must not be null, because `getId` is called on it straight away.
     */
    public OrderActivityLog(Store store) {
        storeId = store.getId();
    }

    /**
     * Calls `this(store)` first so that `storeId` is set before the other fields; `remoteId` is an
     * inherited field assigned directly, while name and description go through the inherited
     * setters.
     */
    public OrderActivityLog(String remoteId, Store store, long orderId, long terminalId, long userId, long forcedById, int action, int oldQuantity, int newQuantity, long oldPrice, long newPrice, String name, String description) {
        this(store);
        this.remoteId = remoteId;
        this.orderId = orderId;
        this.terminalId = terminalId;
        this.userId = userId;
        this.action = action;
        this.oldQuantity = oldQuantity;
        this.newQuantity = newQuantity;
        this.oldPrice = oldPrice;
        this.newPrice = newPrice;
        this.forcedById = forcedById;
        setName(name);
        // The description is passed through `StringUtils.getNonNullValue` before it reaches
        // `setDescription`; the name is stored as given.
        setDescription(StringUtils.getNonNullValue(description));
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // The base class reads its keys before this class's keys are read, so any base setup is
        // complete before these setters run.
        super.read(factory, map);
        setOrderId(factory.getLong(map, "order"));
        setTerminalId(factory.getLong(map, "terminal"));
        setUserId(factory.getLong(map, "user"));
        setAction(factory.getInteger(map, "action"));
        setOldQuantity(factory.getInteger(map, "oldQuantity"));
        setNewQuantity(factory.getInteger(map, "newQuantity"));
        setOldPrice(factory.getLong(map, "oldPrice"));
        setNewPrice(factory.getLong(map, "newPrice"));
        // `forcedBy` is read last here but declared next to `userId`; only the key name matters,
        // not the order of reads.
        setForcedById(factory.getLong(map, "forcedBy"));
    }

    @Override
    public Map write(MappingFactory factory, boolean forExport) {
        Map map = super.write(factory, forExport);
        factory.put(map, "order", getOrderId());
        factory.put(map, "terminal", getTerminalId());
        factory.put(map, "user", getUserId());
        factory.put(map, "action", getAction());
        factory.put(map, "oldQuantity", getOldQuantity());
        factory.put(map, "newQuantity", getNewQuantity());
        factory.put(map, "oldPrice", getOldPrice());
        factory.put(map, "newPrice", getNewPrice());
        factory.put(map, "forcedBy", getForcedById());
        return map;
    }

    public long getStoreId() {
        return storeId;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(long terminalId) {
        this.terminalId = terminalId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getForcedById() {
        return forcedById;
    }

    public void setForcedById(long forcedById) {
        this.forcedById = forcedById;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setOldQuantity(int oldQuantity) {
        this.oldQuantity = oldQuantity;
    }

    public int getOldQuantity() {
        return oldQuantity;
    }

    public void setNewQuantity(int newQuantity) {
        this.newQuantity = newQuantity;
    }

    public int getNewQuantity() {
        return newQuantity;
    }

    public void setOldPrice(long oldPrice) {
        this.oldPrice = oldPrice;
    }

    public long getOldPrice() {
        return oldPrice;
    }

    public void setNewPrice(long newPrice) {
        this.newPrice = newPrice;
    }

    public long getNewPrice() {
        return newPrice;
    }
}
