/*
 * Holds, without setters, one change to an Ingredient's available quantity as handed to each
 * InventoryChangeListener by Ingredient.fireChanging: who made it, why, the quantity before and
 * after, and a connection object passed through unchanged.
 */
package com.selnoto;

import com.selnoto.util.Measurement;

public class InventoryChangeEvent {
    
    /**
     * Reason codes. Ingredient.setAvailable always uses REASON_ADJUSTMENT, while the notifying
     * increment and decrement pass whatever reason the caller gives.
     */
    public static final int REASON_PO = -2;
    public static final int REASON_USAGE = -1;
    public static final int REASON_ADJUSTMENT = -3;
    
    protected transient Ingredient source;
    protected transient String description;
    protected transient User user;
    protected transient long reason;
    /**
     * For the notifying increment and decrement, oldValue is a clone while newValue is the live
     * available Measurement, so later changes to the ingredient also show through newValue.
     */
    protected transient Measurement oldValue;
    protected transient Measurement newValue;
    protected transient Object connection;
    

    public InventoryChangeEvent(final Ingredient source, final User user, final long reason, final String description, final Measurement oldValue, final Measurement newValue, final Object connection) {
        super();
        this.source = source;
        this.description = description;
        this.user = user;
        this.reason = reason;
        this.newValue = newValue;
        this.oldValue = oldValue;
        this.connection = connection;
    }
    
    public Ingredient getIngredient() {
        return source;
    }

    public Object getConnection() {
        return connection;
    }

    public String getDescription() {
        return description;
    }
    
    public long getReason() {
        return reason;
    }

    public User getUser() {
        return user;
    }

    public Measurement getOldValue() {
        return oldValue;
    }

    public Measurement getNewValue() {
        return newValue;
    }

    
    public String toString() {
        return getClass().getName() + "[source=" + source + "]";
    }
}
