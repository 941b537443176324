/*
 * Holds a shrink record of a user, a reason id, a description, a recipe id and a quantity, and
 * maps it to and from a string-keyed map. In both directions the superclass handles its part
 * first.
 */
package com.selnoto.rest.internal;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Shrink extends MappableAdapter {
    protected long user;
    /**
     * Reason and recipe are ids held as longs, not resolved objects; quantity is an int read
     * through getInteger.
     */
    protected long reason;
    protected String description;
    protected long recipe;
    protected int quantity;

    @Override
    public void read(MappingFactory factory, Map data) throws Exception {
        super.read(factory, data);          
        setUser(factory.getLong(data, "user"));
        setReason(factory.getLong(data, "reason"));
        setDescription(factory.getString(data, "description"));
        setRecipe(factory.getLong(data, "recipe"));
        setQuantity(factory.getInteger(data, "quantity"));
    }

    @Override
    public Map write(MappingFactory factory, boolean deep) {
        // Writes the same five keys that read uses, so renaming one requires changing both
        // methods.
        Map data = super.write(factory, deep);          
        factory.put(data, "user", getUser());
        factory.put(data, "reason", getReason());
        factory.put(data, "description", getDescription());
        factory.put(data, "recipe", getRecipe());
        factory.put(data, "quantity", getQuantity());
        return data;
    }

    public long getUser() {
        return user;
    }

    public void setUser(long user) {
        this.user = user;
    }

    public long getReason() {
        return reason;
    }

    public void setReason(long reason) {
        this.reason = reason;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getRecipe() {
        return recipe;
    }

    public void setRecipe(long recipe) {
        this.recipe = recipe;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
