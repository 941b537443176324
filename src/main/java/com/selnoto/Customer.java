/*
 * Adds per-store account data to a Contact, held in two Store-keyed maps: one record per store for
 * order totals, comps, directions and subscription flags, and a card-and-loyalty record that
 * validate can share across a group of stores. Store-taking accessors look records up lazily and
 * create empty ones on first use. The records' setters raise the inherited updated flag only on a
 * real change. read and write convert the whole tree to and from Map form through MappingFactory,
 * with an extended flag governing running totals and loyalty balances. Loyalty promotions are
 * credited through LoyaltyPromotionEnrolled, and Params calls delegate to a ParamsAdapter.
 */
package com.selnoto;

import com.codename1.util.Base64;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.ordyximpl.Connection;
import com.selnoto.ordyximpl.SQLException;
import com.selnoto.util.ByteUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class Customer extends Contact implements Params {
    
    /**
     * Static, so one ObjectSafe instance is shared by every Customer; it is only handed out
     * through getCustomerSafe.
     */
    protected final static ObjectSafe customerSafe = new ObjectSafe();
    
    /**
     * Backs every Params method at the end of the class; the mutating wrappers there add
     * updated-flag bookkeeping on top of the adapter.
     */
    protected ParamsAdapter params = new ParamsAdapter();

    /**
     * Per-store account record. As an inner class, each setter that changes a value raises the
     * owning Customer's updated flag, so a change made through any store's record marks the whole
     * customer dirty.
     */
    public class StoreAccountInfo extends MappableAdapter {
        protected String drivingDirections = null;
        protected int compPercentage = 0;
        protected int orders = 0;
        /**
         * The long totals accumulate CustomerOrder amounts in increment and lose them again in
         * decrement; together with orders they are read and written only when the extended flag is
         * true.
         */
        protected long totalGratuity = 0;
        protected long totalTip = 0;
        protected long total = 0;
        protected long totalTax = 0;
        protected long totalComp = 0;
        protected long totalDiscount = 0;
        protected String message = null;
        /**
         * Its setter stores any differing time, earlier or later; only increment restricts it to
         * moving forward.
         */
        protected Date dateLastOrder = null;
        /**
         * Holds each Comp at most once, because add skips null and duplicates; read rebuilds it
         * from the id strings in the map.
         */
        protected Vector<Comp> comps = new Vector<Comp>();
        protected boolean subscribe = false;
        protected boolean unsubscribe = false;
        
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            // Defaults to extended, so the order count and totals are read as well.
            read(factory, map, true);
        }

        /**
         * With extended false, the order count and totals keep their current values, so a partial
         * map can update the record without wiping the counters.
         */
        public void read(MappingFactory factory, Map map, boolean extended) throws Exception {
            super.read(factory, map);
            setDrivingDirections((String)map.get("drivingDirections"));
            setCompPercentage(factory.getInteger(map, "compPercentage"));
            if (extended) {
                setOrders(factory.getInteger(map, "orders"));
                setTotalGratuity(factory.getLong(map, "totalGratuity"));
                setTotalTip(factory.getLong(map, "totalTip"));
                setTotal(factory.getLong(map, "total"));
                setTotalTax(factory.getLong(map, "totalTax"));
                setTotalComp(factory.getLong(map, "totalComp"));
                setTotalDiscount(factory.getLong(map, "totalDiscount"));
            }
            setMessage((String)map.get("message"));
            setDateLastOrder(factory.getDate(map, "dateLastOrder"));
            setSubscribe(factory.getBoolean(map, "subscribe"));
            setUnsubscribe(factory.getBoolean(map, "unsubscribe"));
            // A map without comps is treated as an empty list, so every current comp is removed
            // below. Ids travel as decimal strings: a comp with id 42 is kept only if "42" appears
            // in the list.
            List compIds;
            if (map.get("comps") == null) {
                compIds = new ArrayList();
            } else {
                compIds = (List)map.get("comps");
            }
            // Comps to drop are collected first and removed afterwards, because remove alters the
            // same Vector the for-each walks, and changing it mid-iteration would break the
            // iterator.
            ArrayList removeCompIds = new ArrayList();
            for (Comp comp : getCompsVector()) {
                if (!compIds.contains(Long.toString(comp.getId()))) {
                    removeCompIds.add(comp);
                }
            }
            for (Comp comp : (ArrayList<Comp>)removeCompIds) {
                remove(comp);
            }
            // Each listed id is resolved through the factory against this nested map's @url, which
            // Customer.read injects before calling here. add ignores comps already held and null
            // ones. A non-numeric id makes Long.parseLong throw NumberFormatException.
            Iterator compIter = compIds.iterator();
            while (compIter.hasNext()) {
                String compId = (String)compIter.next();
                Comp comp = factory.get(Comp.class, Long.parseLong(compId), factory.getString(map, "@url"));
                add(comp);
            }
        }

        @Override
        public Map write(MappingFactory factory, boolean detailed) {
            return write(factory, detailed, true);
        }

        /**
         * Mirrors read: extended adds the order count and totals. Comps are emitted only when
         * present, as decimal id strings; leaving out an empty list matches read, which turns a
         * missing key into an empty list.
         */
        public Map write(MappingFactory factory, boolean detailed, boolean extended) {
            Map map = super.write(factory, detailed);
            factory.put(map, "drivingDirections", getDrivingDirections());
            factory.put(map, "compPercentage", getCompPercentage());
            if (extended) {
                factory.put(map, "orders", getOrders());
                factory.put(map, "totalGratuity", getTotalGratuity());
                factory.put(map, "totalTip", getTotalTip());
                factory.put(map, "total", getTotal());
                factory.put(map, "totalTax", getTotalTax());
                factory.put(map, "totalComp", getTotalComp());
                factory.put(map, "totalDiscount", getTotalDiscount());
            }
            factory.put(map, "message", getMessage());
            factory.put(map, "dateLastOrder", getDateLastOrder());
            factory.put(map, "subscribe", isSubscribe());
            factory.put(map, "unsubscribe", isUnsubscribe());
            if (!comps.isEmpty()) {
                ArrayList compIds = new ArrayList();
                map.put("comps", compIds);
                Enumeration e = comps.elements();
                while (e.hasMoreElements()) {
                    Comp comp = (Comp)e.nextElement();
                    compIds.add(Long.toString(comp.getId()));
                }
            }
            return map;
        }

        public void setDrivingDirections(String drivingDirections) {
            // The three-way test treats null as a distinct value. Only a real change (null to
            // text, text to null, or different text) is stored and flags the customer, so setting
            // the same value again leaves the flag alone.
            if ((drivingDirections == null && this.drivingDirections != null) || (this.drivingDirections == null && drivingDirections != null) || (this.drivingDirections != null && drivingDirections != null && !this.drivingDirections.equals(drivingDirections))) {
                this.drivingDirections = drivingDirections;
                Customer.this.updated = true;
            }
        }

        public String getDrivingDirections() {
            return drivingDirections;
        }
        
        public void setCompPercentage(int compPercentage) {
            if (this.compPercentage != compPercentage) {
                this.compPercentage = compPercentage;
                Customer.this.updated = true;
            }
        }

        public int getCompPercentage() {
            return compPercentage;
        }

        /**
         * Folds one order into the running figures. The last order date only moves forward, so an
         * order created before the stored date leaves it alone. Example: a total of 5000 plus an
         * order total of 1250 gives 6250, and orders goes up by one.
         */
        public synchronized void increment(CustomerOrder order, Store store) {
            Date dateOrder = new Date(order.getLocalCreated());
            if (getDateLastOrder() == null || dateOrder.getTime() > getDateLastOrder().getTime()) {
                setDateLastOrder(dateOrder);
            }
            // orders is bumped directly rather than through setOrders, which is why the updated
            // flag is raised explicitly below; it is raised even when every order amount is zero.
            orders++;
            setTotalGratuity(getTotalGratuity() + order.getGratuity());
            setTotalTip(getTotalTip() + order.getTip());
            setTotal(getTotal() + order.getTotal());
            setTotalTax(getTotalTax() + order.getTax());
            setTotalComp(getTotalComp() + order.getCompTotal());
            setTotalDiscount(getTotalDiscount() + order.getDiscountTotal());
            Customer.this.updated = true;
        }

        /**
         * Reverses increment by subtracting the same amounts. The last order date is not touched,
         * so it can still point at the removed order. No floor is applied: decrementing an order
         * that was never counted leaves orders and totals negative.
         */
        public synchronized void decrement(CustomerOrder order, Store store) {
            orders--;
            setTotalGratuity(getTotalGratuity() - order.getGratuity());
            setTotalTip(getTotalTip() - order.getTip());
            setTotal(getTotal() - order.getTotal());
            setTotalTax(getTotalTax() - order.getTax());
            setTotalComp(getTotalComp() - order.getCompTotal());
            setTotalDiscount(getTotalDiscount() - order.getDiscountTotal());
            Customer.this.updated = true;
        }

        /**
         * setOrders, getOrders, increment and decrement synchronize on this record, while the
         * individual total setters do not.
         */
        public synchronized void setOrders(int orders) {
            if (this.orders != orders) {
                this.orders = orders;
                Customer.this.updated = true;
            }
        }

        public synchronized int getOrders() {
            return orders;
        }
        
        public long getTotalGratuity() {
            return totalGratuity;
        }

        public void setTotalGratuity(long totalGratuity) {
            if (this.totalGratuity != totalGratuity) {
                this.totalGratuity = totalGratuity;
                Customer.this.updated = true;
            }
        }

        public long getTotalTip() {
            return totalTip;
        }

        public void setTotalTip(long totalTip) {
            if (this.totalTip != totalTip) {
                this.totalTip = totalTip;
                Customer.this.updated = true;
            }
        }
        
        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            if (this.total != total) {
                this.total = total;
                Customer.this.updated = true;
            }
        }
        
        public long getTotalTax() {
            return totalTax;
        }

        public void setTotalTax(long totalTax) {
            if (this.totalTax != totalTax) {
                this.totalTax = totalTax;
                Customer.this.updated = true;
            }
        }

        public long getTotalComp() {
            return totalComp;
        }

        public void setTotalComp(long totalComp) {
            if (this.totalComp != totalComp) {
                this.totalComp = totalComp;
                Customer.this.updated = true;
            }
        }

        public long getTotalDiscount() {
            return totalDiscount;
        }

        public void setTotalDiscount(long totalDiscount) {
            if (this.totalDiscount != totalDiscount) {
                this.totalDiscount = totalDiscount;
                Customer.this.updated = true;
            }
        }

        public void setMessage(String message) {
            if ((this.message == null && message != null) || (this.message != null && message == null) || (this.message != null && message != null && !this.message.equals(message))) {
                this.message = message;
                Customer.this.updated = true;
            }
        }

        public String getMessage() {
            return message;
        }

        public Date getDateLastOrder() {
            return dateLastOrder;
        }

        public void setDateLastOrder(Date dateLastOrder) {
            if ((dateLastOrder == null && this.dateLastOrder != null) || (this.dateLastOrder == null && dateLastOrder != null) || (this.dateLastOrder != null && dateLastOrder != null && !this.dateLastOrder.equals(dateLastOrder))) {
                this.dateLastOrder = dateLastOrder;
                Customer.this.updated = true;
            }
        }
        
        /**
         * Enumerates the live Vector. getCompsVector hands out the Vector itself, so changes made
         * through it bypass the updated flag.
         */
        public Enumeration getComps() {
            return comps.elements();
        }

        public Vector<Comp> getCompsVector() {
            return comps;
        }

        public boolean contains(Comp comp) {
            return comps.contains(comp);
        }

        /**
         * Matches on id rather than equals, so a different Comp instance with the same id counts
         * as contained, unlike contains above. The loop stops at the first match.
         */
        public boolean containsComp(long compId) {
            boolean contains = false;
            Enumeration compsEnum = comps.elements();
            while (compsEnum.hasMoreElements() && !contains) {
                Comp comp = (Comp)compsEnum.nextElement();
                if (comp.getId() == compId) {
                    contains = true;
                }
            }
            return contains;
        }

        /**
         * Null comps and comps already held are ignored without flagging the customer.
         */
        public synchronized void add(Comp comp) {
            if (comp != null && !comps.contains(comp)) {
                comps.addElement(comp);
                Customer.this.updated = true;
            }
        }

        public synchronized void remove(Comp comp) {
            // Vector.remove(Object) returns false when the comp was not held; the flag then stays
            // as it is.
            if (comps.remove(comp)) {
                Customer.this.updated = true;
            }
        }
        
        /**
         * Always flags the customer, even when there were no comps to remove.
         */
        public synchronized void removeAllComps() {
            comps.removeAllElements();
            Customer.this.updated = true;
        }

        public int getCompCount() {
            return comps.size();
        }

        /**
         * subscribe and unsubscribe are independent flags with separate setters; nothing here
         * keeps them from both being true.
         */
        public void setSubscribe(boolean subscribe) {
            if (this.subscribe != subscribe) {
                this.subscribe = subscribe;
                Customer.this.updated = true;
            }
        }

        public boolean isSubscribe() {
            return subscribe;
        }

        public void setUnsubscribe(boolean unsubscribe) {
            if (this.unsubscribe != unsubscribe) {
                this.unsubscribe = unsubscribe;
                Customer.this.updated = true;
            }
        }

        public boolean isUnsubscribe() {
            return unsubscribe;
        }

        /**
         * Compares only driving directions, passed through StringUtils.getNonNullValue on both
         * sides, plus the comp percentage and the two subscription flags. Totals, order count,
         * message, last order date and comps take no part. isInstance rejects null and accepts
         * subclasses.
         */
        public boolean isEquivalent(Object obj) {
            boolean result = false;
            if (getClass().isInstance(obj)) {
                StoreAccountInfo accountInfo = (StoreAccountInfo)obj;
                if (StringUtils.getNonNullValue(drivingDirections).equals(StringUtils.getNonNullValue(accountInfo.getDrivingDirections())) && 
                        compPercentage == accountInfo.getCompPercentage() &&
                        subscribe == accountInfo.isSubscribe() &&
                        unsubscribe == accountInfo.isUnsubscribe()) {
                    result = true;
                }
            }
            return result;
        }
    }
    
    /**
     * Keyed by Store, so Store's own equals and hashCode decide which entry a lookup finds; each
     * store gets its own record.
     */
    protected HashMap<Store, StoreAccountInfo> storeAccountInfo = new HashMap<Store, StoreAccountInfo>();
    
    /**
     * Creates and stores an empty record on first lookup without flagging the customer. Even
     * read-only facade calls such as getTotal(store) therefore add an entry, which later shows up
     * in write output, in the key sets and in isEquivalent.
     */
    protected StoreAccountInfo getStoreAccountInfo(Store store) {
        StoreAccountInfo info = storeAccountInfo.get(store);
        if (info == null) {
            info = new StoreAccountInfo();
            storeAccountInfo.put(store, info);
        }
        return info;
    }

    /**
     * Returns the HashMap's live key view; removing a store from it also drops that store's
     * record.
     */
    public Set<Store> getStoreAccountStores() {
        return (Set<Store>)storeAccountInfo.keySet();
    }

    /**
     * Gives each listed store that lacks a record its own fresh one and flags the customer. When
     * every store already has a record, nothing changes and the flag is untouched.
     */
    private void validateStoreAccountInfo(Vector<Store> stores) {
        if (!storeAccountInfo.keySet().containsAll(stores)) {
            Enumeration storesEnum = stores.elements();
            while (storesEnum.hasMoreElements()) {
                Store store = (Store)storesEnum.nextElement();
                if (!storeAccountInfo.containsKey(store)) {
                    storeAccountInfo.put(store, new StoreAccountInfo());
                    updated = true;
                }
            }
        }
    }

    /**
     * Card and loyalty record. Unlike StoreAccountInfo, one instance can be shared by several
     * stores after validate, so points earned at one of those stores show up at all of them.
     */
    public class CustomerStoreGroupAccountInfo extends MappableAdapter {
        /**
         * Raw track bytes; they appear as Base64 text only in the map form.
         */
        protected byte[] track1 = null;
        protected byte[] track2 = null;
        protected byte[] track3 = null;
        /**
         * Kept non-negative, because setNetOn ignores negative values.
         */
        protected int netOn = 0;
        protected boolean allowance = false;
        protected String cardNumber = null;
        protected Date dateLastLoyalty = null;
        protected int loyaltyPoints = 0;
        /**
         * Moves together with loyaltyPoints in increment and decrement, but the direct setter can
         * change it on its own.
         */
        protected int lifetimeLoyaltyPoints = 0;

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            read(factory, map, true);
        }

        /**
         * A missing track key clears the stored track, which pairs with write leaving null tracks
         * out. Track text is turned into UTF-8 bytes before Base64 decoding. With extended false,
         * the loyalty date and both point balances keep their current values.
         */
        public void read(MappingFactory factory, Map map, boolean extended) throws Exception {
            super.read(factory, map);
            if (map.get("track1") != null) {
                setTrack1(Base64.decode(((String)map.get("track1")).getBytes("UTF-8")));
            } else {
                setTrack1(null);
            }
            if (map.get("track2") != null) {
                setTrack2(Base64.decode(((String)map.get("track2")).getBytes("UTF-8")));
            } else {
                setTrack2(null);
            }
            if (map.get("track3") != null) {
                setTrack3(Base64.decode(((String)map.get("track3")).getBytes("UTF-8")));
            } else {
                setTrack3(null);
            }
            setNetOn(factory.getInteger(map, "netOn"));
            setAllowance(factory.getBoolean(map, "allowance"));
            setCardNumber((String)map.get("cardNumber"));
            if (extended) {
                setDateLastLoyalty(factory.getDate(map, "dateLastLoyalty"));
                setLoyaltyPoints(factory.getInteger(map, "loyaltyPoints"));
                setLifetimeLoyaltyPoints(factory.getInteger(map, "lifetimeLoyaltyPoints"));
            }
        }

        @Override
        public Map write(MappingFactory factory, boolean detailed) {
            return write(factory, detailed, true);
        }

        /**
         * Each non-null track is Base64-encoded and wrapped in a String built with the platform
         * default charset. Null tracks are left out rather than written as nulls.
         */
        public Map write(MappingFactory factory, boolean detailed, boolean extended) {
            Map map = super.write(factory, detailed);
            if (getTrack1() != null) {
                factory.put(map, "track1", new String(Base64.encode(getTrack1())));
            }
            if (getTrack2() != null) {
                factory.put(map, "track2", new String(Base64.encode(getTrack2())));
            }
            if (getTrack3() != null) {
                factory.put(map, "track3", new String(Base64.encode(getTrack3())));
            }
            factory.put(map, "netOn", getNetOn());
            factory.put(map, "allowance", isAllowance());
            factory.put(map, "cardNumber", getCardNumber());
            if (extended) {
                factory.put(map, "dateLastLoyalty", getDateLastLoyalty());
                factory.put(map, "loyaltyPoints", getLoyaltyPoints());
                factory.put(map, "lifetimeLoyaltyPoints", getLifetimeLoyaltyPoints());
            }
            return map;
        }

        public void setTrack1(byte[] track1) {
            // Stores the caller's array itself, not a copy. It does so when either side is
            // non-null and either one is null or ByteUtils.equals reports a difference; only then
            // is the customer flagged.
            if ((track1 != null || this.track1 != null) && (this.track1 == null || track1 == null || !ByteUtils.equals(this.track1, track1))) {
                this.track1 = track1;
                Customer.this.updated = true;
            }
        }

        /**
         * Returns a fresh copy, so callers cannot change the stored bytes through the result; a
         * null track stays null.
         */
        public byte[] getTrack1() {
            byte[] track = null;
            if (track1 != null) {
                track = new byte[track1.length];
                System.arraycopy(track1, 0, track, 0, track1.length);
            }
            return track;
        }

        public void setTrack2(byte[] track2) {
            if ((track2 != null || this.track2 != null) && (this.track2 == null || track2 == null || !ByteUtils.equals(this.track2, track2))) {
                this.track2 = track2;
                Customer.this.updated = true;
            }
        }

        public byte[] getTrack2() {
            byte[] track = null;
            if (track2 != null) {
                track = new byte[track2.length];
                System.arraycopy(track2, 0, track, 0, track2.length);
            }
            return track;
        }

        public void setTrack3(byte[] track3) {
            if ((track3 != null || this.track3 != null) && (this.track3 == null || track3 == null || !ByteUtils.equals(this.track3, track3))) {
                this.track3 = track3;
                Customer.this.updated = true;
            }
        }

        public byte[] getTrack3() {
            byte[] track = null;
            if (track3 != null) {
                track = new byte[track3.length];
                System.arraycopy(track3, 0, track, 0, track3.length);
            }
            return track;
        }

        public void setNetOn(int netOn) {
            // Negative values are dropped silently: setNetOn(-1) keeps the previous value, and a
            // negative netOn read from a map does the same.
            if (netOn >= 0 && this.netOn != netOn) {
                this.netOn = netOn;
                Customer.this.updated = true;
            }
        }

        public int getNetOn() {
            return netOn;
        }

        public void setAllowance(boolean allowance) {
            if (this.allowance != allowance) {
                this.allowance = allowance;
                Customer.this.updated = true;
            }
        }

        public boolean isAllowance() {
            return allowance;
        }

        public void setCardNumber(String cardNumber) {
            if ((cardNumber == null && this.cardNumber != null) || (this.cardNumber == null && cardNumber != null) || (this.cardNumber != null && cardNumber != null && !this.cardNumber.equals(cardNumber))) {
                this.cardNumber = cardNumber;
                Customer.this.updated = true;
            }
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public void setLoyaltyPoints(int loyaltyPoints) {
            if (this.loyaltyPoints != loyaltyPoints) {
                this.loyaltyPoints = loyaltyPoints;
                Customer.this.updated = true;
            }
        }

        public int getLoyaltyPoints() {
            return loyaltyPoints;
        }

        public void setLifetimeLoyaltyPoints(int lifetimeLoyaltyPoints) {
            if (this.lifetimeLoyaltyPoints != lifetimeLoyaltyPoints) {
                this.lifetimeLoyaltyPoints = lifetimeLoyaltyPoints;
                Customer.this.updated = true;
            }
        }

        public int getLifetimeLoyaltyPoints() {
            return lifetimeLoyaltyPoints;
        }

        /**
         * Points come from the store's loyalty rules only when the store param MODULE_LOYALTY
         * parses as true. Otherwise the increment is 0, the balances stay as they are and 0 is
         * returned. Both balances grow by the same amount: 3 existing points and an order worth 10
         * give 13, and 10 is returned.
         */
        public synchronized int increment(CustomerOrder order, Store store) {
            boolean loyalty = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));
            Date dateOrder = new Date(order.getLocalCreated());
            int incrementLoyalty = 0;
            if (loyalty) {
                incrementLoyalty = store.getLoyalty().getPoints(order);
            }
            // The last loyalty date advances only for orders that earned points and are newer than
            // the stored date.
            if (incrementLoyalty > 0 && (getDateLastLoyalty() == null || dateOrder.getTime() > getDateLastLoyalty().getTime())) {
                setDateLastLoyalty(dateOrder);
            }
            setLoyaltyPoints(getLoyaltyPoints() + incrementLoyalty);
            setLifetimeLoyaltyPoints(getLifetimeLoyaltyPoints() + incrementLoyalty);
            // Raised unconditionally, even when no points were earned.
            Customer.this.updated = true;
            return incrementLoyalty;
        }

        /**
         * Subtracts from both balances the points the order is worth when this runs, recomputed
         * rather than taken from what increment added, and returns the change as a negative
         * number, e.g. -10. The last loyalty date is left untouched.
         */
        public synchronized int decrement(CustomerOrder order, Store store) {
            boolean loyalty = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));
            int decrementLoyalty = 0;
            if (loyalty) {
                decrementLoyalty = store.getLoyalty().getPoints(order);
            }
            setLoyaltyPoints(getLoyaltyPoints() - decrementLoyalty);
            setLifetimeLoyaltyPoints(getLifetimeLoyaltyPoints() - decrementLoyalty);
            Customer.this.updated = true;
            return -decrementLoyalty;
        }

        public Date getDateLastLoyalty() {
            return dateLastLoyalty;
        }

        // Only moves forward in time, except when set to or from null.
        public void setDateLastLoyalty(Date dateLastLoyalty) {
            if ((dateLastLoyalty == null && this.dateLastLoyalty != null) || (this.dateLastLoyalty == null && dateLastLoyalty != null) || (this.dateLastLoyalty != null && dateLastLoyalty != null && this.dateLastLoyalty.getTime() < dateLastLoyalty.getTime()) ) {
                this.dateLastLoyalty = dateLastLoyalty;
                Customer.this.updated = true;
            }
        }
    
        /**
         * Expired means the last loyalty date plus expire days lies before the current time. With
         * expire 30, points last earned 31 days ago give true and 29 days ago give false. A record
         * with no loyalty date is never expired.
         */
        public boolean isLoyaltyPointsExpired(int expire) {
            if (dateLastLoyalty != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(dateLastLoyalty);
                c.add(Calendar.DATE, expire);
                if (c.getTime().getTime() < System.currentTimeMillis()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Checks the three tracks first and returns false at the first mismatch; then it checks
         * card number (normalised with StringUtils.getNonNullValue), netOn and allowance. The
         * other side's tracks arrive as copies from the getters. Loyalty balances and the last
         * loyalty date are not compared.
         */
        public boolean isEquivalent(Object obj) {
            boolean result = false;
            if (getClass().isInstance(obj)) {
                CustomerStoreGroupAccountInfo accountInfo = (CustomerStoreGroupAccountInfo)obj;
                if (((track1 != null || accountInfo.getTrack1() != null) && 
                        (track1 == null || !ByteUtils.equals(track1, accountInfo.getTrack1()))) ||
                        ((track2 != null || accountInfo.getTrack2() != null) && 
                        (track2 == null || !ByteUtils.equals(track2, accountInfo.getTrack2()))) ||
                        ((track3 != null || accountInfo.getTrack3() != null) && 
                        (track3 == null || !ByteUtils.equals(track3, accountInfo.getTrack3())))) {
                    return result;
                }
                if (StringUtils.getNonNullValue(cardNumber).equals(StringUtils.getNonNullValue(accountInfo.getCardNumber())) &&
                        netOn == accountInfo.getNetOn() &&
                        allowance == accountInfo.isAllowance()) {
                    result = true;
                }
            }
            return result;
        }
    }
    
    /**
     * Unlike storeAccountInfo, several keys may map to the same instance once validate has run.
     */
    protected HashMap<Store, CustomerStoreGroupAccountInfo> customerStoreGroupAccountInfo = new HashMap<Store, CustomerStoreGroupAccountInfo>();
    
    /**
     * A record created here for an unknown store stays private to that store, since validate only
     * fills stores that have no entry at all.
     */
    protected CustomerStoreGroupAccountInfo getCustomerStoreGroupAccountInfo(Store store) {
        CustomerStoreGroupAccountInfo info = customerStoreGroupAccountInfo.get(store);
        if (info == null) {
            info = new CustomerStoreGroupAccountInfo();
            customerStoreGroupAccountInfo.put(store, info);
        }
        return info;
    }

    public Set<Store> getCustomerStoreGroupAccountStores() {
        return (Set<Store>)customerStoreGroupAccountInfo.keySet();
    }

    // Stores missing an entry share the first existing group account info of the given stores.
    private void validateCustomerStoreGroupAccountInfo(Vector<Store> stores) {
        // Example: for stores A, B and C where only B has a record, A and C both receive B's
        // object. When none of them has one, a single new record is shared by all three.
        if (!customerStoreGroupAccountInfo.keySet().containsAll(stores)) {
            Enumeration storesEnum = stores.elements();
            CustomerStoreGroupAccountInfo groupInfo = null;
            while (storesEnum.hasMoreElements() && groupInfo == null) {
                Store store = (Store)storesEnum.nextElement();
                groupInfo = customerStoreGroupAccountInfo.get(store);
            }
            if (groupInfo == null) {
                groupInfo = new CustomerStoreGroupAccountInfo();
            }
            storesEnum = stores.elements();
            while (storesEnum.hasMoreElements()) {
                Store store = (Store)storesEnum.nextElement();
                if (!customerStoreGroupAccountInfo.containsKey(store)) {
                    customerStoreGroupAccountInfo.put(store, groupInfo);
                    updated = true;
                }
            }
        }
    }

    /**
     * After this call every listed store has both a per-store record and a group record; stores
     * not in the list are left as they are.
     */
    public void validate(Vector<Store> stores) {
        validateStoreAccountInfo(stores);
        validateCustomerStoreGroupAccountInfo(stores);
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        read(factory, map, true);
    }

    /**
     * A null description becomes empty after the Contact fields are read. Params are then synced
     * to the map. Each account section updates existing records in place and creates records for
     * stores not yet known; records for stores absent from the map are kept.
     */
    public void read(MappingFactory factory, Map map, boolean extended) throws Exception {
        super.read(factory, map);
        if (getDescription() == null) {
            setDescription("");
        }
        Map params;
        if (map.get("params") == null) {
            params = new HashMap();
        } else {
            params = (Map)map.get("params");
        }
        ArrayList removeParams = new ArrayList();
        Iterator paramIter = params.entrySet().iterator();
        while (paramIter.hasNext()) {
            Map.Entry param = (Map.Entry)paramIter.next();
            addParam((String)param.getKey(), (String)param.getValue());
        }
        // Removal runs after the additions, and candidates are collected before any removal, so
        // the key set being iterated is not changed mid-loop. A map without params therefore
        // removes every stored param.
        paramIter = getParamKeySet().iterator();
        while (paramIter.hasNext()) {
            String param = (String)paramIter.next();
            if (!params.containsKey(param)) {
                removeParams.add(param);
            }
        }
        Iterator removeParamIter = removeParams.iterator();
        while (removeParamIter.hasNext()) {
            String param = (String)removeParamIter.next();
            removeParam(param);
        }

        // When the section is missing, every existing per-store record is left as it is.
        if (map.get("storeAccountInfo") != null) {
            Iterator accountInfoIter = ((Map)map.get("storeAccountInfo")).entrySet().iterator();
            while (accountInfoIter.hasNext()) {
                Map.Entry accountInfoEnum = (Map.Entry)accountInfoIter.next();
                // Keys are store id strings, resolved through the factory against the customer
                // map's @url, matching the keys write produces.
                Store store = factory.get(Store.class, (String)accountInfoEnum.getKey(), factory.getString(map, "@url"));
                StoreAccountInfo accountInfo = getStoreAccountInfo(store);
                if (accountInfo == null) {
                    accountInfo = new StoreAccountInfo();
                    storeAccountInfo.put(store, accountInfo);
                }
                // The customer's @url is copied into each nested map because StoreAccountInfo.read
                // resolves comps with factory.getString(map, "@url") on that nested map. This
                // writes into the caller's map.
                factory.put((Map)accountInfoEnum.getValue(), "@url", factory.getString(map, "@url"));
                accountInfo.read(factory, (Map)accountInfoEnum.getValue(), extended);
            }
        }

        if (map.get("customerStoreGroupAccountInfo") != null) {
            Iterator accountInfoIter = ((Map)map.get("customerStoreGroupAccountInfo")).entrySet().iterator();
            while (accountInfoIter.hasNext()) {
                Map.Entry accountInfoEnum = (Map.Entry)accountInfoIter.next();
                // If several keys name stores that share one group record, each is read into that
                // same record, so it is overwritten once per such key and the last entry in map
                // iteration order wins.
                Store store = factory.get(Store.class, (String)accountInfoEnum.getKey(), factory.getString(map, "@url"));
                CustomerStoreGroupAccountInfo customerStoreGroupAccountInfo = getCustomerStoreGroupAccountInfo(store);
                if (customerStoreGroupAccountInfo == null) {
                    customerStoreGroupAccountInfo = new CustomerStoreGroupAccountInfo();
                    this.customerStoreGroupAccountInfo.put(store, customerStoreGroupAccountInfo);
                }
                factory.put((Map)accountInfoEnum.getValue(), "@url", factory.getString(map, "@url"));
                customerStoreGroupAccountInfo.read(factory, (Map)accountInfoEnum.getValue(), extended);
            }
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean detailed) {
        return write(factory, detailed, true);
    }

    /**
     * Params are copied into a new HashMap. Both account sections are keyed by the store id as a
     * decimal string, which read turns back into a Store.
     */
    public Map write(MappingFactory factory, boolean detailed, boolean extended) {
        Map map = super.write(factory, detailed);
        if (getParamCount() > 0) {
            map.put("params", new HashMap(getParams()));
        }
        if (!storeAccountInfo.isEmpty()) {
            HashMap accountInfo = new HashMap();
            map.put("storeAccountInfo", accountInfo);
            Iterator accountInfoIter = storeAccountInfo.entrySet().iterator();
            while (accountInfoIter.hasNext()) {
                Map.Entry accountInfoEnum = (Map.Entry)accountInfoIter.next();
                // When the factory is limited to a main Store, entries for every other store id
                // are skipped, so the output carries only that store's record. The section key is
                // still put in the map even if nothing remains in it.
                if (factory.getMainMappable() instanceof Store && factory.limitToMainMappable() && ((Store)factory.getMainMappable()).getId() != ((Store)accountInfoEnum.getKey()).getId()) {
                    continue;
                }
                StoreAccountInfo customerDiscountValue = (StoreAccountInfo)accountInfoEnum.getValue();
                accountInfo.put(Long.toString(((Store)accountInfoEnum.getKey()).getId()), customerDiscountValue.write(factory, detailed, extended));
            }
        }
        if (!customerStoreGroupAccountInfo.isEmpty()) {
            HashMap accountInfo = new HashMap();
            map.put("customerStoreGroupAccountInfo", accountInfo);
            Iterator accountInfoIter = customerStoreGroupAccountInfo.entrySet().iterator();
            while (accountInfoIter.hasNext()) {
                Map.Entry accountInfoEnum = (Map.Entry)accountInfoIter.next();
                if (factory.getMainMappable() instanceof Store && factory.limitToMainMappable() && ((Store)factory.getMainMappable()).getId() != ((Store)accountInfoEnum.getKey()).getId()) {
                    continue;
                }
                CustomerStoreGroupAccountInfo customerStoreGroupAccountInfo = (CustomerStoreGroupAccountInfo)accountInfoEnum.getValue();
                accountInfo.put(Long.toString(((Store)accountInfoEnum.getKey()).getId()), customerStoreGroupAccountInfo.write(factory, detailed, extended));
            }
        }
        return map;
    }

    /**
     * -1 is ignored here, so the shown way to set id back to -1 is deleted.
     */
    public void setId(long id) {
        if (id != -1L) {
            this.id = id;
        }
    }

    public static ObjectSafe getCustomerSafe() {
        return customerSafe;
    }

    @Override
    public void resetGeoLocationInfo() {
        // After the Contact reset, directions are cleared in every per-store record, and each real
        // change flags the customer.
        super.resetGeoLocationInfo();
        Iterator storeAccountInfoIter = storeAccountInfo.values().iterator();
        while (storeAccountInfoIter.hasNext()) {
            StoreAccountInfo storeAccountInfo = (StoreAccountInfo)storeAccountInfoIter.next();
            storeAccountInfo.setDrivingDirections(null);
        }
    }

    /**
     * The Store-taking accessors route tracks, card number, allowance, netOn and loyalty fields to
     * the group record, and everything else to the per-store record. All of them go through the
     * lazy getters, so even a read can create an entry.
     */
    public void setTrack1(Store store, byte[] track1) {
        getCustomerStoreGroupAccountInfo(store).setTrack1(track1);
    }

    public byte[] getTrack1(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getTrack1();
    }
    
    public void setTrack2(Store store, byte[] track2) {
        getCustomerStoreGroupAccountInfo(store).setTrack2(track2);
    }

    public byte[] getTrack2(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getTrack2();
    }
    
    public void setTrack3(Store store, byte[] track3) {
        getCustomerStoreGroupAccountInfo(store).setTrack3(track3);
    }

    public byte[] getTrack3(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getTrack3();
    }

    public void setNetOn(Store store, int netOn) {
        getCustomerStoreGroupAccountInfo(store).setNetOn(netOn);
    }

    public int getNetOn(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getNetOn();
    }

    public void setAllowance(Store store, boolean allowance) {
        getCustomerStoreGroupAccountInfo(store).setAllowance(allowance);
    }

    public boolean isAllowance(Store store) {
        return getCustomerStoreGroupAccountInfo(store).isAllowance();
    }

    public void setCardNumber(Store store, String cardNumber) {
        getCustomerStoreGroupAccountInfo(store).setCardNumber(cardNumber);
    }

    public String getCardNumber(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getCardNumber();
    }

    public void setDrivingDirections(Store store, String drivingDirections) {
        getStoreAccountInfo(store).setDrivingDirections(drivingDirections);
    }

    public String getDrivingDirections(Store store) {
        return getStoreAccountInfo(store).getDrivingDirections();
    }

    public void setCompPercentage(Store store, int compPercentage) {
        getStoreAccountInfo(store).setCompPercentage(compPercentage);
    }

    public int getCompPercentage(Store store) {
        return getStoreAccountInfo(store).getCompPercentage();
    }

    /**
     * Direct point setters bypass increment: they neither consult MODULE_LOYALTY nor move the last
     * loyalty date.
     */
    public void setLoyaltyPoints(Store store, int loyaltyPoints) {
        getCustomerStoreGroupAccountInfo(store).setLoyaltyPoints(loyaltyPoints);
    }

    public void setLifetimeLoyaltyPoints(Store store, int lifetimeLoyaltyPoints) {
        getCustomerStoreGroupAccountInfo(store).setLifetimeLoyaltyPoints(lifetimeLoyaltyPoints);
    }

    public int getLoyaltyPoints(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getLoyaltyPoints();
    }

    public int getLifetimeLoyaltyPoints(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getLifetimeLoyaltyPoints();
    }

    /**
     * Updates the per-store totals first, then the group loyalty balance, and returns the loyalty
     * points added (0 when the store's MODULE_LOYALTY param is not true). It holds this Customer's
     * lock and then each record's own monitor in turn.
     */
    public synchronized int increment(CustomerOrder order, Store store) {
        getStoreAccountInfo(store).increment(order, store);
        return getCustomerStoreGroupAccountInfo(store).increment(order, store);
    }

    /**
     * Returns the points removed as a negative number, or 0 when loyalty is off for the store.
     */
    public synchronized int decrement(CustomerOrder order, Store store) {
        getStoreAccountInfo(store).decrement(order, store);
        return getCustomerStoreGroupAccountInfo(store).decrement(order, store);
    }
    
    public synchronized void setOrders(Store store, int orders) {
        getStoreAccountInfo(store).setOrders(orders);
    }

    public synchronized int getOrders(Store store) {
        return getStoreAccountInfo(store).getOrders();
    }

    public long getTotalGratuity(Store store) {
        return getStoreAccountInfo(store).getTotalGratuity();
    }

    public void setTotalGratuity(Store store, long totalGratuity) {
        getStoreAccountInfo(store).setTotalGratuity(totalGratuity);
    }
    
    public long getTotalTip(Store store) {
        return getStoreAccountInfo(store).getTotalTip();
    }

    public void setTotalTip(Store store, long totalTip) {
        getStoreAccountInfo(store).setTotalTip(totalTip);
    }
    
    public long getTotal(Store store) {
        return getStoreAccountInfo(store).getTotal();
    }

    public void setTotal(Store store, long total) {
        getStoreAccountInfo(store).setTotal(total);
    }
    
    public long getTotalTax(Store store) {
        return getStoreAccountInfo(store).getTotalTax();
    }

    public void setTotalTax(Store store, long totalTax) {
        getStoreAccountInfo(store).setTotalTax(totalTax);
    }

    public long getTotalComp(Store store) {
        return getStoreAccountInfo(store).getTotalComp();
    }

    public void setTotalComp(Store store, long totalComp) {
        getStoreAccountInfo(store).setTotalComp(totalComp);
    }

    public long getTotalDiscount(Store store) {
        return getStoreAccountInfo(store).getTotalDiscount();
    }

    public void setTotalDiscount(Store store, long totalDiscount) {
        getStoreAccountInfo(store).setTotalDiscount(totalDiscount);
    }

    public void setMessage(Store store, String message) {
        getStoreAccountInfo(store).setMessage(message);
    }

    public String getMessage(Store store) {
        return getStoreAccountInfo(store).getMessage();
    }

    public Date getDateLastOrder(Store store) {
        return getStoreAccountInfo(store).getDateLastOrder();
    }

    public void setDateLastOrder(Store store, Date dateLastOrder) {
        getStoreAccountInfo(store).setDateLastOrder(dateLastOrder);
    }
    
    public Date getDateLastLoyalty(Store store) {
        return getCustomerStoreGroupAccountInfo(store).getDateLastLoyalty();
    }

    public void setDateLastLoyalty(Store store, Date dateLastLoyalty) {
        getCustomerStoreGroupAccountInfo(store).setDateLastLoyalty(dateLastLoyalty);
    }
    
    public boolean isLoyaltyPointsExpired(Store store, int expire) {
        return getCustomerStoreGroupAccountInfo(store).isLoyaltyPointsExpired(expire);
    }
    
    public Enumeration getComps(Store store) {
        return getStoreAccountInfo(store).getComps();
    }

    public Vector<Comp> getCompsVector(Store store) {
        return getStoreAccountInfo(store).getCompsVector();
    }

    public boolean contains(Store store, Comp comp) {
        return getStoreAccountInfo(store).contains(comp);
    }

    public boolean containsComp(Store store, long compId) {
        return getStoreAccountInfo(store).containsComp(compId);
    }
    
    public synchronized void add(Store store, Comp comp) {
        getStoreAccountInfo(store).add(comp);
    }

    public synchronized void remove(Store store, Comp comp) {
        getStoreAccountInfo(store).remove(comp);
    }

    public synchronized void removeAllComps(Store store) {
        getStoreAccountInfo(store).removeAllComps();
    }
    
    public int getCompCount(Store store) {
        return getStoreAccountInfo(store).getCompCount();
    }

    public void setSubscribe(Store store, boolean subscribe) {
        getStoreAccountInfo(store).setSubscribe(subscribe);
    }

    public boolean isSubscribe(Store store) {
        return getStoreAccountInfo(store).isSubscribe();
    }

    public void setUnsubscribe(Store store, boolean unsubscribe) {
        getStoreAccountInfo(store).setUnsubscribe(unsubscribe);
    }

    public boolean isUnsubscribe(Store store) {
        return getStoreAccountInfo(store).isUnsubscribe();
    }

    @Override
    public void deleted(EventObject obj) {
        // Acts only on events whose source is this customer. A Date payload marks a soft delete:
        // disabled and dateUpdated take that date and the id is kept. Any other payload resets
        // created and updated times to now and the id to -1L. Either way updated is cleared, so
        // the deletion itself does not leave the customer dirty.
        if (obj.getSource() == this) {
            if (obj.getData() != null && obj.getData() instanceof Date) {
                disabled = (Date)obj.getData();
                dateUpdated = (Date)obj.getData();
            } else {
                dateUpdated = dateCreated = new Date();
                id = -1L;
            }
            updated = false;
        }
    }

    /**
     * Covers the Contact text fields and password, normalised through getNonNullValue, and
     * dateOfBirth with exact null matching. It then requires both customers to have records for
     * exactly the same stores in both maps, with each pair equivalent. Id, timestamps, params and
     * totals are not compared.
     */
    public boolean isEquivalent(Object obj) {
        boolean result = false;
        if (getClass().isInstance(obj)) {
            Customer customer = (Customer)obj;
            if (StringUtils.getNonNullValue(name).equals(StringUtils.getNonNullValue(customer.getName())) &&
                    StringUtils.getNonNullValue(description).equals(StringUtils.getNonNullValue(customer.getDescription())) &&
                    StringUtils.getNonNullValue(title).equals(StringUtils.getNonNullValue(customer.getTitle())) &&
                    StringUtils.getNonNullValue(firstName).equals(StringUtils.getNonNullValue(customer.getFirstName())) &&
                    StringUtils.getNonNullValue(middleInitial).equals(StringUtils.getNonNullValue(customer.getMiddleInitial())) &&
                    StringUtils.getNonNullValue(lastName).equals(StringUtils.getNonNullValue(customer.getLastName())) &&
                    StringUtils.getNonNullValue(emailAddress).equals(StringUtils.getNonNullValue(customer.getEmailAddress())) &&
                    StringUtils.getNonNullValue(homeNumber).equals(StringUtils.getNonNullValue(customer.getHomeNumber())) &&
                    StringUtils.getNonNullValue(cellNumber).equals(StringUtils.getNonNullValue(customer.getCellNumber())) &&
                    ((dateOfBirth == null && customer.getDateOfBirth() == null) || (dateOfBirth != null && customer.getDateOfBirth() != null && dateOfBirth.equals(customer.getDateOfBirth()))) &&
                    StringUtils.getNonNullValue(address).equals(StringUtils.getNonNullValue(customer.getAddress())) &&
                    StringUtils.getNonNullValue(city).equals(StringUtils.getNonNullValue(customer.getCity())) &&
                    StringUtils.getNonNullValue(state).equals(StringUtils.getNonNullValue(customer.getState())) &&
                    StringUtils.getNonNullValue(postalCode).equals(StringUtils.getNonNullValue(customer.getPostalCode())) &&
                    StringUtils.getNonNullValue(latitude).equals(StringUtils.getNonNullValue(customer.getLatitude())) &&
                    StringUtils.getNonNullValue(longitude).equals(StringUtils.getNonNullValue(customer.getLongitude())) &&
                    StringUtils.getNonNullValue(password).equals(StringUtils.getNonNullValue(customer.getPassword()))) {
                result = true;
            }
            if (result) {
                // containsAll in both directions amounts to set equality under Store's equals.
                if (!storeAccountInfo.keySet().containsAll(customer.storeAccountInfo.keySet()) || !customer.storeAccountInfo.keySet().containsAll(storeAccountInfo.keySet())) {
                    result = false;
                } else {
                    Iterator accountInfoIter = storeAccountInfo.keySet().iterator();
                    while (result && accountInfoIter.hasNext()) {
                        Store store = (Store)accountInfoIter.next();
                        // The key sets were just shown to be equal, so this lookup finds an
                        // existing record and does not create one.
                        StoreAccountInfo accountInfo = customer.getStoreAccountInfo(store);
                        if (!storeAccountInfo.get(store).isEquivalent(accountInfo)) {
                            result = false;
                        }
                    }
                }
            }
            if (result) {
                if (!customerStoreGroupAccountInfo.keySet().containsAll(customer.customerStoreGroupAccountInfo.keySet()) || !customer.customerStoreGroupAccountInfo.keySet().containsAll(customerStoreGroupAccountInfo.keySet())) {
                    result = false;
                } else {
                    Iterator accountInfoIter = customerStoreGroupAccountInfo.keySet().iterator();
                    while (result && accountInfoIter.hasNext()) {
                        Store store = (Store)accountInfoIter.next();
                        CustomerStoreGroupAccountInfo accountInfo = customer.getCustomerStoreGroupAccountInfo(store);
                        if (!customerStoreGroupAccountInfo.get(store).isEquivalent(accountInfo)) {
                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    public void loyaltyPromotionsAddOrder(Connection con, Store store, CustomerOrder order) throws SQLException {
        // Only the order's top-level active selections are passed on; recursion into combos and
        // sides happens per promotion in the private overload.
        Iterator selectionsIter = order.getActiveSelections().iterator();
        while (selectionsIter.hasNext()) {
            MainSelection selection = (MainSelection)selectionsIter.next();
            loyaltyPromotionsAddSelection(con, store, selection);
        }
    }
    
    public void loyaltyPromotionsRemoveOrder(Connection con, Store store, CustomerOrder order) throws SQLException {
        Iterator selectionsIter = order.getActiveSelections().iterator();
        while (selectionsIter.hasNext()) {
            MainSelection selection = (MainSelection)selectionsIter.next();
            loyaltyPromotionsRemoveSelection(con, store, selection);
        }
    }

    /**
     * Applies the selection to every enabled promotion for which
     * LoyaltyPromotionEnrolled.checkEligible passes. Eligibility is checked once per promotion,
     * not again for nested selections.
     */
    public void loyaltyPromotionsAddSelection(Connection con, Store store, Selection selection) throws SQLException {
        Iterator loyaltyPromotionsIter = store.getLoyaltyPromotions().iterator();
        while (loyaltyPromotionsIter.hasNext()) {
            LoyaltyPromotion loyaltyPromotion = (LoyaltyPromotion)loyaltyPromotionsIter.next();
            if (!loyaltyPromotion.isDisabled() && LoyaltyPromotionEnrolled.checkEligible(con, this, loyaltyPromotion)) {
                loyaltyPromotionsAddSelection(con, store, loyaltyPromotion, selection);
            }
        }
    }
    
    /**
     * Records the selection and credits its loyalty points to the promotion, then recurses: combos
     * into their active selections, main selections into each side's selection. Combo is tested
     * first, so a selection that is both is walked only as a combo. Each nested selection is
     * credited with its own points on top of its parent's.
     */
    private void loyaltyPromotionsAddSelection(Connection con, Store store, LoyaltyPromotion loyaltyPromotion, Selection selection) throws SQLException {
        LoyaltyPromotionEnrolled.add(con, store, this, loyaltyPromotion, selection);
        LoyaltyPromotionEnrolled.addPointsEarned(con, store, this, loyaltyPromotion, store.getLoyalty().getPoints(selection), 0);
        if (selection instanceof ComboSelection) {
            Iterator selectionsIter = ((ComboSelection)selection).getActiveSelections().iterator();
            while (selectionsIter.hasNext()) {
                MainSelection subSelection = (MainSelection)selectionsIter.next();
                loyaltyPromotionsAddSelection(con, store, loyaltyPromotion, subSelection);
            }
        } else if (selection instanceof MainSelection) {
            Iterator sidesIter = ((MainSelection)selection).getSides().iterator();
            while (sidesIter.hasNext()) {
                MainSelection.Side side = (MainSelection.Side)sidesIter.next();
                loyaltyPromotionsAddSelection(con, store, loyaltyPromotion, side.getSelection());
            }
        }
    }
    
    public void loyaltyPromotionsRemoveSelection(Connection con, Store store, Selection selection) throws SQLException {
        Iterator loyaltyPromotionsIter = store.getLoyaltyPromotions().iterator();
        while (loyaltyPromotionsIter.hasNext()) {
            LoyaltyPromotion loyaltyPromotion = (LoyaltyPromotion)loyaltyPromotionsIter.next();
            if (!loyaltyPromotion.isDisabled() && LoyaltyPromotionEnrolled.checkEligible(con, this, loyaltyPromotion)) {
                loyaltyPromotionsRemoveSelection(con, store, loyaltyPromotion, selection);
            }
        }
    }

    /**
     * Mirrors the add path with the points negated, so a selection worth 5 points adds -5. The
     * same combo and side recursion undoes the nested entries.
     */
    private void loyaltyPromotionsRemoveSelection(Connection con, Store store, LoyaltyPromotion loyaltyPromotion, Selection selection) throws SQLException {
        LoyaltyPromotionEnrolled.remove(con, store, this, loyaltyPromotion, selection);
        LoyaltyPromotionEnrolled.addPointsEarned(con, store, this, loyaltyPromotion, -store.getLoyalty().getPoints(selection), 0);
        if (selection instanceof ComboSelection) {
            Iterator selectionsIter = ((ComboSelection)selection).getActiveSelections().iterator();
            while (selectionsIter.hasNext()) {
                MainSelection subSelection = (MainSelection)selectionsIter.next();
                loyaltyPromotionsRemoveSelection(con, store, loyaltyPromotion, subSelection);
            }
        } else if (selection instanceof MainSelection) {
            Iterator sidesIter = ((MainSelection)selection).getSides().iterator();
            while (sidesIter.hasNext()) {
                MainSelection.Side side = (MainSelection.Side)sidesIter.next();
                loyaltyPromotionsRemoveSelection(con, store, loyaltyPromotion, side.getSelection());
            }
        }
    }
    
    public void enroll(Connection con, Store store, LoyaltyPromotion loyaltyPromotion) throws SQLException {
        // Enrollment reuses the points-earned call with both amounts at zero; add and remove use
        // the same call with a nonzero first amount.
        LoyaltyPromotionEnrolled.addPointsEarned(con, store, this, loyaltyPromotion, 0, 0);
    }

    /**
     * Marks the customer updated unless the adapter returns a value equal to the new one; a null
     * return always flags. Re-adding "a"="1" when the adapter returns "1" leaves the flag alone.
     */
    public String addParam(String name, String value) {
        String result = params.addParam(name, value);
        if (result == null || !result.equals(value)) {
            updated = true;
        }
        return result;
    }

    /**
     * Flags the customer only when the adapter returns a non-null value.
     */
    public String removeParam(String name) {
        String result = params.removeParam(name);
        if (result != null) {
            updated = true;
        }
        return result;
    }

    public Date getParamDateUpdated() {
        return params.getParamDateUpdated();
    }

    /**
     * Flags the customer on every call, whether or not the value changed.
     */
    public String addTransientParam(String name, String value) {
        updated = true;
        return params.addTransientParam(name, value);
    }

    public String removeTransientParam(String name) {
        String result = params.removeTransientParam(name);
        if (result != null) {
            updated = true;
        }
        return result;
    }

    public Date getTransientParamDateUpdated() {
        return params.getTransientParamDateUpdated();
    }

    public Set<String> getParamKeys() {
        return params.getParamKeys();
    }

    public Set<String> getParamKeys(String compare) {
        return params.getParamKeys(compare);
    }

    public Set<String> getParamKeySet() {
        return params.getParamKeySet();
    }

    public Set<String> getParamKeySet(String compare) {
        return params.getParamKeySet(compare);
    }

    public String getParam(String name) {
        return params.getParam(name);
    }

    public Set<String> getTransientParamKeys() {
        return params.getTransientParamKeys();
    }

    public Set<String> getTransientParamKeys(String compare) {
        return params.getTransientParamKeys(compare);
    }

    public String getTransientParam(String name) {
        return params.getTransientParam(name);
    }

    public boolean containsKey(String name) {
        return params.containsKey(name);
    }

    public boolean containsTransientKey(String name) {
        return params.containsTransientKey(name);
    }

    public boolean containsTransientValue(String value) {
        return params.containsTransientValue(value);
    }

    public boolean containsValue(String value) {
        return params.containsValue(value);
    }

    public boolean equalsParams(HashMap params) {
        return this.params.equals(params);
    }

    public int getParamCount() {
        return params.getParamCount();
    }

    public int getParamCount(String compare) {
        return params.getParamCount(compare);
    }

    public HashMap<String, String> getParams() {
        return params.getParams();
    }

    public int getTransientParamCount() {
        return params.getTransientParamCount();
    }

    public int getTransientParamCount(String compare) {
        return params.getTransientParamCount(compare);
    }

    /**
     * Unlike removeParam, this method and the setters below leave the updated flag unchanged.
     */
    public boolean removeAllParams() {
        return params.removeAllParams();
    }

    public void setParamDateUpdated(Date paramDateUpdated) {
        params.setParamDateUpdated(paramDateUpdated);
    }

    public void setParams(HashMap<String, String> params) {
        this.params.setParams(params);
    }

    public void setTransientParamDateUpdated(Date paramTransientDateUpdated) {
        params.setTransientParamDateUpdated(paramTransientDateUpdated);
    }

    /**
     * True is stored as the text "true", while false removes the key instead of storing "false",
     * so absence and false read the same.
     */
    public String addBooleanParam(String name, boolean value) {
        if (value) {
            return addParam(name, "true");
        } else {
            return removeParam(name);
        }
    }

    /**
     * Boolean.parseBoolean returns false for null, so a missing key reads as false; only "true" in
     * any letter case reads as true.
     */
    public boolean getBooleanParam(String name) {
        return Boolean.parseBoolean(getParam(name));
    }
}
