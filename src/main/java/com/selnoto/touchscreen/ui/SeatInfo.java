/*
 * Pairs a seat number with a paid flag and copies both to and from a Map through MappingFactory.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class SeatInfo extends MappableAdapter {
    protected int seat;
    protected boolean paid;
    
    /**
     * Leaves seat at 0 and paid at false until read or the setters change them.
     */
    public SeatInfo() {
        // empty
    }

    public SeatInfo(int seat, boolean paid) {
        this.seat = seat;
        this.paid = paid;
    }
    
    @Override
    public void read(MappingFactory factory, Map data) throws Exception {
        super.read(factory, data);
        // Both keys are read on every call, replacing any values set by the constructor.
        setSeat(factory.getInteger(data, "seat"));
        setPaid(factory.getBoolean(data, "paid"));
    }

    @Override
    public Map write(MappingFactory factory, boolean recurse) {     
        Map out = super.write(factory, recurse);
        // Both keys are always written, so a default seat of 0 and paid false appear in the
        // output.
        factory.put(out, "seat", getSeat());
        factory.put(out, "paid", isPaid());
        return out;
    }
    
    /**
     * @return the seat
     */
    public int getSeat() {
        return seat;
    }

    /**
     * @param seat the seat to set
     */
    public void setSeat(int seat) {
        this.seat = seat;
    }

    /**
     * @return the paid
     */
    public boolean isPaid() {
        return paid;
    }

    /**
     * @param paid the paid to set
     */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
