/*
 * Describes an order print job on top of Print. It adds flags for directions, payments and a split
 * guide, plus an optional list of seat strings. The constructors copy an order's remote id and
 * decide the directions flag from that order. read and write move the four added fields after the
 * Print base fields are handled.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Map;

public class OrderPrint extends Print {
    protected boolean directions;
    protected boolean payments;
    protected boolean splitGuide;
    protected ArrayList<String> seats;
    
    public OrderPrint() {
    }
    
    public OrderPrint(Store store, Terminal terminal, String template) {
        super(store, terminal);
    }
    
    /**
     * The directions flag is copied only when the order reports it; otherwise it keeps its default
     * of false. The remote id goes into the inherited remoteId field.
     */
    public OrderPrint(Store store, Terminal terminal, Order order) {
        super(store, terminal);
        if (order.isDirections()) {
            directions = true;
        }
        remoteId = order.getRemoteId();
    }

    public OrderPrint(Store store, Terminal terminal, CustomerOrder order) {
        super(store, terminal);
        // order type -2: directions are only printed for this order type
        if (order.getCustomer() != null && order.getType() == CustomerOrder.TYPE_DELIVERY) {
            // Directions need a customer, the delivery type and a non-empty driving-directions
            // text for this store. The text passes through StringUtils.getNonNullValue before the
            // isEmpty check.
            if (!StringUtils.getNonNullValue(order.getCustomer().getDrivingDirections(store)).isEmpty()) {
                directions = true;
            }
        }
        remoteId = order.getRemoteId();
    }
    
    @Override
    public void read(MappingFactory factory, Map in) throws Exception {
        // Base fields are read first, so this override only adds its own keys. The seats value is
        // cast without a check, so a missing key leaves seats null.
        super.read(factory, in);     
        setDirections(factory.getBoolean(in, "directions"));
        setPayments(factory.getBoolean(in, "payments"));
        setSplitGuide(factory.getBoolean(in, "splitGuide"));
        setSeats((ArrayList)in.get("seats"));
    }
    
    @Override
    public Map write(MappingFactory factory, boolean small) {
        Map out = super.write(factory, small);
        factory.put(out, "directions", isDirections());                                        
        factory.put(out, "payments", isPayments());                                        
        factory.put(out, "splitGuide", isSplitGuide());                                        
        // Seats are written only when the list has entries. An empty list is therefore dropped and
        // comes back as null after a read.
        if (seats != null && !seats.isEmpty()) {
            out.put("seats", seats);
        }
        return out;
    }

    public boolean isDirections() {
        return directions;
    }

    public void setDirections(boolean directions) {
        this.directions = directions;
    }
    
    public boolean isPayments() {
        return payments;
    }

    public void setPayments(boolean payments) {
        this.payments = payments;
    }

    public boolean isSplitGuide() {
        return splitGuide;
    }

    public void setSplitGuide(boolean splitGuide) {
        this.splitGuide = splitGuide;
    }

    public ArrayList<String> getSeats() {
        return seats;
    }

    public void setSeats(ArrayList<String> seats) {
        this.seats = seats;
    }
    
}
