/*
 * Holds the settings behind an order properties menu and converts them to and from a map: feature
 * flags, an id, created and requested dates, a seat count, gratuity values, a message and a list
 * of Button entries. read fills each field from its own key and rebuilds the buttons through the
 * factory. write emits the same keys after the base fields. The menu list starts empty in the
 * constructor and is only replaced by read or setMenu.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class OrderPropertiesMenu extends MappableAdapter {
    protected boolean customerAccounts;
    protected boolean fireHold;
    protected boolean futureOrders;
    protected boolean gratuityModule;
    protected boolean gratuityPercentage;
    protected boolean newOrder;
    /**
     * Seat count and gratuity values are carried as given; this class does no arithmetic with
     * them. The gratuityPercentage flag is not tied to them by any code here.
     */
    protected int seats;
    protected long id;
    protected long gratuity;
    protected long currentGratuityPercentage;
    protected Date created;
    protected Date requested;
    protected String message;
    /**
     * Kept in the order read from the map. write calls isEmpty on it, so it must stay non-null;
     * setMenu(null) would break a later write.
     */
    protected ArrayList<Button> menu;
    
    /**
     * These explicit false values match Java's defaults. gratuityPercentage and the numeric fields
     * rely on the defaults of false and 0.
     */
    public OrderPropertiesMenu() {
        menu  = new ArrayList<>();
        customerAccounts = false;
        fireHold = false;
        futureOrders = false;
        gratuityModule = false;
        newOrder = false;
    }
    
    @Override
    public void read(MappingFactory factory, Map in) throws Exception {
        // Each scalar key is fetched through the factory's typed getters; the menu list is handled
        // separately below.
        setCustomerAccounts(factory.getBoolean(in, "customerAccounts"));
        setFireHold(factory.getBoolean(in, "fireHold"));
        setFutureOrders(factory.getBoolean(in, "futureOrders"));
        setGratuityModule(factory.getBoolean(in, "gratuityModule"));
        setNewOrder(factory.getBoolean(in, "newOrder"));        

        setId(factory.getLong(in, "id"));
        setCreated(factory.getDate(in, "created"));
        setRequested(factory.getDate(in, "requested"));
        
        setSeats(factory.getInteger(in, "seats"));
        setGratuityPercentage(factory.getBoolean(in, "gratuityPercentage"));
        setGratuity(factory.getLong(in, "gratuity"));
        setCurrentGratuityPercentage(factory.getLong(in, "currentGratuityPercentage"));

        setMessage(factory.getString(in, "message"));
        
        // A missing or null menu key keeps the current list, which after construction is the empty
        // one. Each element must be a Map, and factory.create turns it into a Button, so a list of
        // two maps gives two Buttons in the same order.
        if (in.get("menu") != null) {
            ArrayList<Button> list = new ArrayList<>();
            Iterator i = ((ArrayList)in.get("menu")).iterator();
            while(i.hasNext()) {
                list.add((Button)factory.create(Button.class, (Map)i.next()));
            }
            setMenu(list);
        }
    }
    
    @Override
    public Map write(MappingFactory factory, boolean small) {
        Map out = super.write(factory, small);
        // The menu key is left out when there are no buttons. Reading such a map back keeps the
        // constructor's empty list.
        if (!menu.isEmpty()) {
            out.put("menu", Mappable.write(factory, getMenu()));
        }
        factory.put(out, "customerAccounts", isCustomerAccounts());
        factory.put(out, "fireHold", isFireHold());
        factory.put(out, "futureOrders", isFutureOrders());
        factory.put(out, "gratuityModule", isGratuityModule());
        factory.put(out, "newOrder", isNewOrder());
        
        factory.put(out, "id", getId());
        factory.put(out, "created", getCreated());
        factory.put(out, "requested", getRequested());
        
        factory.put(out, "seats", getSeats());
        factory.put(out, "gratuityPercentage", isGratuityPercentage());
        factory.put(out, "gratuity", getGratuity());
        factory.put(out, "currentGratuityPercentage", getCurrentGratuityPercentage());

        factory.put(out, "message", getMessage());
        return out;
    }

    public ArrayList<Button> getMenu() {
        return menu;
    }

    public void setMenu(ArrayList<Button> menu) {
        this.menu = menu;
    }

    public boolean isCustomerAccounts() {
        return customerAccounts;
    }

    public void setCustomerAccounts(boolean customerAccounts) {
        this.customerAccounts = customerAccounts;
    }

    public boolean isFireHold() {
        return fireHold;
    }

    public void setFireHold(boolean fireHold) {
        this.fireHold = fireHold;
    }

    public boolean isFutureOrders() {
        return futureOrders;
    }

    public void setFutureOrders(boolean futureOrders) {
        this.futureOrders = futureOrders;
    }

    public boolean isGratuityModule() {
        return gratuityModule;
    }

    public void setGratuityModule(boolean gratuityModule) {
        this.gratuityModule = gratuityModule;
    }

    public boolean isNewOrder() {
        return newOrder;
    }

    public void setNewOrder(boolean newOrder) {
        this.newOrder = newOrder;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getRequested() {
        return requested;
    }

    public void setRequested(Date requested) {
        this.requested = requested;
    }

    public int getSeats() {
        return seats;
    }

    public void setSeats(int seats) {
        this.seats = seats;
    }

    public boolean isGratuityPercentage() {
        return gratuityPercentage;
    }

    public void setGratuityPercentage(boolean gratuityPercentage) {
        this.gratuityPercentage = gratuityPercentage;
    }

    public long getGratuity() {
        return gratuity;
    }

    public void setGratuity(long gratuity) {
        this.gratuity = gratuity;
    }

    public long getCurrentGratuityPercentage() {
        return currentGratuityPercentage;
    }

    public void setCurrentGratuityPercentage(long currentGratuityPercentage) {
        this.currentGratuityPercentage = currentGratuityPercentage;
    }
    
}
