/*
 * Holds one discount applied to a customer order: its amount, the loyalty points it needs, and the
 * users who gave and authorized it. read and write move it to and from a map, storing the two
 * users by id and resolving them back through the mapping factory. Setters raise the inherited
 * updated flag, and isEquivalent compares two discounts by their terms rather than by object
 * identity.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.util.StringUtils;

import java.util.Map;

public class CustomerOrderDiscount extends RemoteSerializableAdapter {
    /**
     * loyaltyPointsNeeded starts at -1 and amount at 0; order is the owning order and stays null
     * when the no-argument constructor is used.
     */
    protected long amount = 0;
    protected int loyaltyPointsNeeded = -1;
    protected User discBy = null;
    protected User authBy = null;
    
    protected CustomerOrder order;
    
    public CustomerOrderDiscount(){
        order = null;
    }
    
    public CustomerOrderDiscount(CustomerOrder order){
        this.order = order;
    }

    @Override
    public void read(MappingFactory mappingFactory, Map m) throws Exception {
        super.read(mappingFactory, m);
        Long t1 = mappingFactory.getLong(m, "discBy");
        Long t2 = mappingFactory.getLong(m, "authBy");
        // Prefers an explicit lastUpdated. If that is absent but elapsed is present, lastUpdated
        // is rebuilt from elapsed with getLastUpdatedFromElapsed; if both are absent, the current
        // value is kept.
        if (m.get("lastUpdated") == null) {
            if (m.get("elapsed") != null) {
                Long elapsed = mappingFactory.getLong(m, "elapsed");
                setLastUpdated(getLastUpdatedFromElapsed(elapsed.longValue()));
            }
        } else {
            setLastUpdated(mappingFactory.getLong(m, "lastUpdated").longValue());
        }
        setAmount(mappingFactory.getLong(m,  "amount"));
        setLoyaltyPointsNeeded(mappingFactory.getInteger(m,  "loyaltyPointsNeeded"));
        // User ids read at the top are resolved against the map's @url here; a missing id sets the
        // user to null.
        setDiscBy(t1 == null ? null : mappingFactory.get(User.class, t1.longValue(), mappingFactory.getString(m, "@url")));
        setAuthBy(t2 == null ? null : mappingFactory.get(User.class, t2.longValue(), mappingFactory.getString(m, "@url")));
    }
    
    @Override
    public Map write(MappingFactory mappingFactory, boolean complete) {
        Map m = super.write(mappingFactory, complete);
        // lastUpdated is written only when complete is true, while elapsed is always written, so a
        // partial map depends on read's fallback to elapsed.
        if(complete) {
            mappingFactory.put(m, "lastUpdated", getLastUpdated());
        }
        mappingFactory.put(m, "elapsed", getElapsed());
       mappingFactory.put(m, "amount", getAmount());
        mappingFactory.put(m, "loyaltyPointsNeeded", getLoyaltyPointsNeeded());
        mappingFactory.put(m, "discBy", getDiscBy() == null ? null : Long.valueOf(getDiscBy().getId()));
        mappingFactory.put(m, "authBy", getAuthBy() == null ? null : Long.valueOf(getAuthBy().getId()));
        
        return m;
    }
    
    public void setAmount(long amount) {
        this.amount = amount;
        this.updated = true;
    }
    
    public long getAmount() {
        return amount;
    }
    
    public int getLoyaltyPointsNeeded() {
        return loyaltyPointsNeeded;
    }
    
    /**
     * Raises updated only when the value actually changes, unlike the other setters, which raise
     * it on every call.
     */
    public void setLoyaltyPointsNeeded(int loyaltyPointsNeeded) {
        if (this.loyaltyPointsNeeded != loyaltyPointsNeeded) {
            this.loyaltyPointsNeeded = loyaltyPointsNeeded;
            this.updated = true;
        }
    }
    
    public void setDiscBy(User discBy) {
        this.discBy = discBy;
        this.updated = true;
    }
    
    public User getDiscBy() {
        return discBy;
    }
    
    public void setAuthBy(User authBy) {
        this.authBy = authBy;
        this.updated = true;
    }
    
    public User getAuthBy() {
        return authBy;
    }
    
    private Long getDiscById() {
        return discBy == null ? null : Long.valueOf(discBy.getId());
    }
    
    public void setOrder(CustomerOrder order) {
        this.order = order;
        this.updated = true;
    }
    
    public CustomerOrder getOrder() {
        return order;
    }
    
    
    /**
     * Matches when obj is this class or a subclass and the name, amount, description and both
     * users agree. Names and descriptions pass through StringUtils.getNonNullValue first, users
     * are compared by reference, and loyaltyPointsNeeded and order are not compared.
     */
    public boolean isEquivalent(Object obj) {
        boolean isEqual = false;

        if (getClass().isInstance(obj)) {
            CustomerOrderDiscount d = (CustomerOrderDiscount)obj;
            
            if (StringUtils.getNonNullValue(name).equals(StringUtils.getNonNullValue(d.getName())) &&
                    amount == d.getAmount() &&
                    discBy == d.getDiscBy() &&
                    authBy == d.getAuthBy() &&
                    StringUtils.getNonNullValue(description).equals(StringUtils.getNonNullValue(d.getDescription())) ) {
                isEqual = true;
            }
        }
        
        return isEqual;
    }
    
    
    /**
     * Takes name, description and amount from the discount and the two users as given; the fields
     * are assigned directly, bypassing the setters, so the updated flag and loyaltyPointsNeeded
     * keep their current values.
     */
    public void copy(Discount discount, User discBy, User authBy) {
        name = discount.getName();
        description = discount.getDescription();
        amount = discount.getAmount();
        this.discBy = discBy;
        this.authBy = authBy;
    }
}
