/*
 * A map-serialisable container for an order split and its nested records. read fills scalar fields
 * first, then rebuilds each collection from its key: string lists are copied, SplitItemInfo and
 * Order entries are built from nested maps through mf.create, and SplitOrderPropChange values are
 * rebuilt per map entry. write reverses this, but leaves out any collection that is null or empty.
 * So after a round trip, an empty collection comes back as null.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each read and write calls the MappableAdapter version first, so base-class keys are handled
 * before this class adds its own.
 */
public class SplitOrderInfo extends MappableAdapter {
    
    /**
     * A name and seat count pair, used as the value type of the orderPropChanges map.
     */
    public static class SplitOrderPropChange extends MappableAdapter {

        protected String name;
        protected int seats;

        /**
         * Calls super.read first, so base fields are filled before name and seats.
         */
        public void read(MappingFactory mf, Map map) throws Exception {
            super.read(mf, map);
            setName(mf.getString(map, "name"));
            setSeats(mf.getInteger(map, "seats"));
        }

        /**
         * Builds on the map from super.write and passes addClass through unchanged.
         */
        public Map write(MappingFactory mf, boolean addClass) {
            Map m = super.write(mf, addClass);
            mf.put(m, "name", getName());
            mf.put(m, "seats", getSeats());
            return m;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getSeats() {
            return seats;
        }

        public void setSeats(int seats) {
            this.seats = seats;
        }
        
    }    
    
    /**
     * A per-item record with a quantity, several remote id strings and source and destination
     * order names; the outer class keeps these in splitItems.
     */
    public static class SplitItemInfo extends MappableAdapter {
        protected int quantity;
        protected String remoteId;
        protected String generatedRemoteId;
        protected String originalRemoteId;
        protected ArrayList<String> splitRemoteIds;
        protected String sourceOrderName;
        protected String destOrderName;

        /**
         * Scalar fields are set through mf, while the optional id list is read straight from the
         * raw map.
         */
        public void read(MappingFactory mf, Map map) throws Exception {
            super.read(mf, map);
            setQuantity(mf.getInteger(map, "quantity"));
            setRemoteId(mf.getString(map, "remoteId"));
            setGeneratedRemoteId(mf.getString(map, "generatedRemoteId"));
            setOriginalRemoteId(mf.getString(map, "originalRemoteId"));
            // If the key is absent, setSplitRemoteIds is not called, so the field keeps whatever
            // it held before, which is null on a fresh instance.
            if(map.get("splitRemoteIds") != null) {
                // Copying into a new ArrayList means later edits to this field do not change the
                // list held in the input map.
                setSplitRemoteIds(new ArrayList<String>((List)map.get("splitRemoteIds")));
            }
            setSourceOrderName(mf.getString(map, "sourceOrderName"));
            setDestOrderName(mf.getString(map, "destOrderName"));
        }

        /**
         * Scalar keys go through mf.put, but the id list is put directly.
         */
        public Map write(MappingFactory mf, boolean addClass) {
            Map m = super.write(mf, addClass);
            mf.put(m, "quantity", getQuantity());
            mf.put(m, "remoteId", getRemoteId());
            mf.put(m, "generatedRemoteId", getGeneratedRemoteId());
            mf.put(m, "originalRemoteId", getOriginalRemoteId());
            // An empty list is left out, so writing an empty list and reading it back yields null
            // rather than an empty list.
            if(splitRemoteIds != null && !splitRemoteIds.isEmpty()) {
                // The map stores this same list instance, not a copy, so changes to splitRemoteIds
                // after write also show in the returned map.
                m.put("splitRemoteIds", splitRemoteIds);
            }
            mf.put(m, "sourceOrderName", getSourceOrderName());
            mf.put(m, "destOrderName", getDestOrderName());
            return m;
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
         * @return the generatedRemoteId
         */
        public String getGeneratedRemoteId() {
            return generatedRemoteId;
        }

        /**
         * @param generatedRemoteId the generatedRemoteId to set
         */
        public void setGeneratedRemoteId(String generatedRemoteId) {
            this.generatedRemoteId = generatedRemoteId;
        }

        /**
         * @return the originalRemoteId
         */
        public String getOriginalRemoteId() {
            return originalRemoteId;
        }

        /**
         * @param originalRemoteId the originalRemoteId to set
         */
        public void setOriginalRemoteId(String originalRemoteId) {
            this.originalRemoteId = originalRemoteId;
        }

        /**
         * @return the splitRemoteIds
         */
        public ArrayList<String> getSplitRemoteIds() {
            return splitRemoteIds;
        }

        /**
         * @param splitRemoteIds the splitRemoteIds to set
         */
        public void setSplitRemoteIds(ArrayList<String> splitRemoteIds) {
            this.splitRemoteIds = splitRemoteIds;
        }

        /**
         * @return the sourceOrderName
         */
        public String getSourceOrderName() {
            return sourceOrderName;
        }

        /**
         * @param sourceOrderName the sourceOrderName to set
         */
        public void setSourceOrderName(String sourceOrderName) {
            this.sourceOrderName = sourceOrderName;
        }

        /**
         * @return the destOrderName
         */
        public String getDestOrderName() {
            return destOrderName;
        }

        /**
         * @param destOrderName the destOrderName to set
         */
        public void setDestOrderName(String destOrderName) {
            this.destOrderName = destOrderName;
        }
    }
    /**
     * The serialised state of the split itself; orderDetailView and finalOrderIndex are never read
     * or written by read/write, so they do not survive a round trip.
     */
    protected String remoteId;
    /**
     * Defaults to true for instances not built through read; read always overwrites it with
     * mf.getBoolean.
     */
    protected boolean canSplitBySeats = true;
    protected boolean splitBySeats;
    /**
     * Written only when non-empty, and written as the same list instance.
     */
    protected ArrayList<String> splitBySeatsGeneratedRemoteIds;
    protected ArrayList<SplitItemInfo> splitItems;
    /**
     * Keys are taken unchanged from the keys of the incoming orderPropChanges map.
     */
    protected HashMap<String, SplitOrderPropChange> orderPropChanges;
    protected ArrayList<Order> orders;
    protected int orderDetailView;
    /**
     * Starts at 0 and is changed only through its setter.
     */
    protected int finalOrderIndex = 0;
    protected String printerConnType;
    protected String printerUrl;

    /**
     * Each of the four collections is rebuilt only when its key is present; an absent key leaves
     * the current field value in place.
     */
    public void read(MappingFactory mf, Map map) throws Exception {
        super.read(mf, map);
        setRemoteId(mf.getString(map, "remoteId"));
        setCanSplitBySeats(mf.getBoolean(map, "canSplitBySeats"));
        setSplitBySeats(mf.getBoolean(map, "splitBySeats"));
        setPrinterConnType(mf.getString(map, "printerConnType"));
        setPrinterUrl(mf.getString(map, "printerUrl"));
        if(map.get("splitBySeatsGeneratedRemoteIds") != null) {
            splitBySeatsGeneratedRemoteIds = new ArrayList<String>();
            // The stored value must be an ArrayList, not just any List, or this cast throws a
            // ClassCastException.
            List<String> list = (ArrayList)map.get("splitBySeatsGeneratedRemoteIds");
            for(String s : list) {
                // Copying element by element gives a fresh list that does not share the input
                // map's list.
                splitBySeatsGeneratedRemoteIds.add(s);
            }
        }
        if(map.get("splitItems") != null) {
            splitItems = new ArrayList<SplitItemInfo>();
            // As above, the value must be an ArrayList, and each element must be a Map holding one
            // item.
            List<Map> list = (ArrayList)map.get("splitItems"); 
            for(Map m : list) {
                // mf.create turns each nested map into a SplitItemInfo, and the list keeps the
                // input order.
                SplitItemInfo si = (SplitItemInfo)mf.create(SplitItemInfo.class, m);
                splitItems.add(si);
            }
        }
        if(map.get("orderPropChanges") != null) {
            orderPropChanges = new HashMap<String, SplitOrderPropChange>();
            // The value must be a Map whose values are maps; each value becomes a
            // SplitOrderPropChange under the same key.
            Set<Map.Entry> entrySet = ((Map)map.get("orderPropChanges")).entrySet();
            for(Map.Entry en : entrySet) {
                SplitOrderPropChange op = (SplitOrderPropChange)mf.create(SplitOrderPropChange.class, (Map)en.getValue());
                ((HashMap)orderPropChanges).put(en.getKey(), op);
            }
        }
        if(map.get("orders") != null) {
            orders = new ArrayList<Order>();
            // Each element must be a Map, which mf.create turns into an Order, keeping the input
            // order.
            List<Map> list = (ArrayList)map.get("orders"); 
            for(Map m : list) {
                Order o = (Order)mf.create(Order.class, m);
                orders.add(o);
            }
        }
    }

    /**
     * Scalars are always written; each collection is written only when it is non-null and
     * non-empty.
     */
    public Map write(MappingFactory mf, boolean addClass) {
        Map m = super.write(mf, addClass);
        mf.put(m, "remoteId", getRemoteId());
        mf.put(m, "canSplitBySeats", getCanSplitBySeats());
        mf.put(m, "splitBySeats", isSplitBySeats());
        mf.put(m, "printerConnType", getPrinterConnType());
        mf.put(m, "printerUrl", getPrinterUrl());
        if(splitBySeatsGeneratedRemoteIds != null && !splitBySeatsGeneratedRemoteIds.isEmpty()) {
            m.put("splitBySeatsGeneratedRemoteIds", splitBySeatsGeneratedRemoteIds);
        }
        if(splitItems != null && !splitItems.isEmpty()) {
            // Each nested item is written with the same addClass flag as the outer object.
            ArrayList<Map> sis = new ArrayList<Map>();
            m.put("splitItems", sis);
            for(SplitItemInfo si : splitItems) {
                sis.add(si.write(mf, addClass));
            }
        }
        if(orderPropChanges != null && !orderPropChanges.isEmpty()) {
            // Unlike the lists, this map is converted by ObjectMapper.generate rather than by
            // calling write on each value.
            m.put("orderPropChanges", ObjectMapper.generate(mf, orderPropChanges));
        }
        // Orders are written one by one into a new list, in list order.
        if(orders != null && !orders.isEmpty()) {
            ArrayList<Map> arrayList = new ArrayList<Map>();
            m.put("orders", arrayList);
            for(Order item : orders) {
                arrayList.add(item.write(mf, addClass));
            }
        }
        return m;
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
     * This getter uses the get prefix instead of is, and write calls it by that name.
     */
    public boolean getCanSplitBySeats() {
        return canSplitBySeats;
    }

    public void setCanSplitBySeats(boolean canSplitBySeats) {
        this.canSplitBySeats = canSplitBySeats;
    }
    
    public boolean isSplitBySeats() {
        return splitBySeats;
    }

    public void setSplitBySeats(boolean splitBySeats) {
        this.splitBySeats = splitBySeats;
    }
    
    /**
     * @return the splitBySeatsGeneratedRemoteIds
     */
    public ArrayList<String> getSplitBySeatsGeneratedRemoteIds() {
        return splitBySeatsGeneratedRemoteIds;
    }

    /**
     * @param splitBySeatsGeneratedRemoteIds the splitBySeatsGeneratedRemoteIds to set
     */
    public void setSplitBySeatsGeneratedRemoteIds(ArrayList<String> splitBySeatsGeneratedRemoteIds) {
        // Stores the given list itself, not a copy, and the same holds for every collection setter
        // here.
        this.splitBySeatsGeneratedRemoteIds = splitBySeatsGeneratedRemoteIds;
    }

    /**
     * @return the splitItems
     */
    public ArrayList<SplitItemInfo> getSplitItems() {
        return splitItems;
    }

    /**
     * @param splitItems the splitItems to set
     */
    public void setSplitItems(ArrayList<SplitItemInfo> splitItems) {
        this.splitItems = splitItems;
    }

    /**
     * @return the orders
     */
    public ArrayList<Order> getOrders() {
        return orders;
    }

    /**
     * @param orders the orders to set
     */
    public void setOrders(ArrayList<Order> orders) {
        this.orders = orders;
    }

    /**
     * @return the orderPropChanges
     */
    public HashMap<String, SplitOrderPropChange> getOrderPropChanges() {
        return orderPropChanges;
    }

    /**
     * @param orderPropChanges the orderPropChanges to set
     */
    public void setOrderPropChanges(HashMap<String, SplitOrderPropChange> orderPropChanges) {
        this.orderPropChanges = orderPropChanges;
    }

    /**
     * @return the orderDetailView
     */
    public int getOrderDetailView() {
        return orderDetailView;
    }

    /**
     * @param orderDetailView the orderDetailView to set
     */
    public void setOrderDetailView(int orderDetailView) {
        this.orderDetailView = orderDetailView;
    }

    /**
     * @return the finalOrderIndex
     */
    public int getFinalOrderIndex() {
        return finalOrderIndex;
    }

    /**
     * @param finalOrderIndex the finalOrderIndex to set
     */
    public void setFinalOrderIndex(int finalOrderIndex) {
        this.finalOrderIndex = finalOrderIndex;
    }

    public String getPrinterConnType() {
        return printerConnType;
    }

    public void setPrinterConnType(String printerConnType) {
        this.printerConnType = printerConnType;
    }

    public String getPrinterUrl() {
        return printerUrl;
    }

    public void setPrinterUrl(String printerUrl) {
        this.printerUrl = printerUrl;
    }
}
