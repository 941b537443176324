/*
 * Describes a new order: name, type, seat count, quick-sale flag, server, customer, area and
 * area-location references, and a floating X/Y position. These move to and from a map under keys
 * equal to the field names. read() and write() handle the same ten keys, so a map produced by
 * write() reads back into the same values.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class NewOrder extends MappableAdapter {
    protected String name;
    /**
     * Everything except quickSale is boxed, so an absent value can stay null instead of defaulting
     * to zero.
     */
    protected Integer type;
    protected Integer seats;
    protected boolean quickSale;
    protected Long server;
    protected Long customer;
    protected Long area;
    protected Long areaLocation;
    /**
     * The floating position is a pair of boxed coordinates read and written independently, so one
     * can be set while the other is null.
     */
    protected Integer floatingLocationX;
    protected Integer floatingLocationY;

    public NewOrder() {
        // A fresh request starts as not a quick sale; read() replaces this with whatever the map
        // supplies.
        quickSale = false;
    }

    @Override
    public void read(final MappingFactory factory, final Map map) throws Exception {
        super.read(factory, map);
        setName(factory.getString(map, "name"));
        setType(factory.getInteger(map, "type"));
        setSeats(factory.getInteger(map, "seats"));
        // setQuickSale takes a primitive boolean, so a null result from getBoolean would throw
        // NullPointerException on unboxing, unlike the boxed fields beside it.
        setQuickSale(factory.getBoolean(map, "quickSale"));
        setServer(factory.getLong(map, "server"));
        setCustomer(factory.getLong(map, "customer"));
        setArea(factory.getLong(map, "area"));
        setAreaLocation(factory.getLong(map, "areaLocation"));
        setFloatingLocationX(factory.getInteger(map, "floatingLocationX"));
        setFloatingLocationY(factory.getInteger(map, "floatingLocationY"));
    }

    @Override
    public Map write(final MappingFactory factory, final boolean identifyOwner) {
        final Map map = super.write(factory, identifyOwner);
        // Every key is handed to factory.put even when its value is null; what a null becomes in
        // the map is left to the factory.
        factory.put(map, "name", getName());
        factory.put(map, "type", getType());
        factory.put(map, "seats", getSeats());
        factory.put(map, "quickSale", isQuickSale());
        factory.put(map, "server", getServer());
        factory.put(map, "customer", getCustomer());
        factory.put(map, "area", getArea());
        factory.put(map, "areaLocation", getAreaLocation());
        factory.put(map, "floatingLocationX", getFloatingLocationX());
        factory.put(map, "floatingLocationY", getFloatingLocationY());
        return map;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(final Integer type) {
        this.type = type;
    }

    public Integer getSeats() {
        return seats;
    }

    public void setSeats(final Integer seats) {
        this.seats = seats;
    }

    public boolean isQuickSale() {
        return quickSale;
    }

    public void setQuickSale(final boolean quickSale) {
        this.quickSale = quickSale;
    }

    public Long getServer() {
        return server;
    }

    public void setServer(final Long server) {
        this.server = server;
    }

    public Long getCustomer() {
        return customer;
    }

    public void setCustomer(final Long customer) {
        this.customer = customer;
    }

    public Long getArea() {
        return area;
    }

    public void setArea(final Long area) {
        this.area = area;
    }

    public Long getAreaLocation() {
        return areaLocation;
    }

    public void setAreaLocation(final Long areaLocation) {
        this.areaLocation = areaLocation;
    }

    public Integer getFloatingLocationX() {
        return floatingLocationX;
    }

    public void setFloatingLocationX(final Integer floatingLocationX) {
        this.floatingLocationX = floatingLocationX;
    }

    public Integer getFloatingLocationY() {
        return floatingLocationY;
    }

    public void setFloatingLocationY(final Integer floatingLocationY) {
        this.floatingLocationY = floatingLocationY;
    }
}
