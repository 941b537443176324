/*
 * One line of a NosherOrder: a name, a quantity and a per-unit price held as a long, mapped under
 * "name", "quantity" and "price".
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class NosherItem extends MappableAdapter {
    protected String name;
    protected long price;
    protected int quantity;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setName(factory.getString(map, "name"));
        // quantity and price are unboxed here with intValue() and longValue(), so a map lacking
        // either throws NullPointerException.
        setQuantity(factory.getInteger(map, "quantity").intValue());
        setPrice(factory.getLong(map, "price").longValue());
    }

    @Override
    public Map write(MappingFactory factory, boolean identifyOwner) {
        Map map = super.write(factory, identifyOwner);
        factory.put(map, "name", getName());
        factory.put(map, "quantity", getQuantity());
        factory.put(map, "price", getPrice());
        return map;
    }
    
     public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(final int quantity) {
        this.quantity = quantity;
    }

    /**
     * Price is exposed as a Long boxed from the primitive field, and setPrice(null) throws
     * NullPointerException on unboxing.
     */
    public Long getPrice() {
        return price;
    }

    public void setPrice(final Long price) {
        this.price = price;
    }

}
