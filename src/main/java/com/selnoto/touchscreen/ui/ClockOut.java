/*
 * Carries clock-out values and maps them to and from MappingFactory under keys matching the field
 * names. These values are a date plus cash tips, non-cash tips, tip-out and delivery charges. read
 * and write each handle the superclass entries before this class's own keys.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

public class ClockOut extends MappableAdapter {
    protected Date date;
    /**
     * The amounts are nullable Longs, so each can be absent independently of the others.
     */
    protected Long cashTips;
    protected Long nonCashTips;
    protected Long tipOut;
    protected Long deliveryCharges;
    
    @Override
    public void read(MappingFactory f, Map map) throws Exception {
        // The fields are read in the same order they are written below.
        super.read(f, map);
        setDate(f.getDate(map, "date"));
        setCashTips(f.getLong(map, "cashTips"));
        setNonCashTips(f.getLong(map, "nonCashTips"));
        setTipOut(f.getLong(map, "tipOut"));
        setDeliveryCharges(f.getLong(map, "deliveryCharges"));
    }

    @Override
    public Map write(MappingFactory f, boolean includeCollections) {
        Map map = super.write(f, includeCollections);
        f.put(map, "date", getDate());
        f.put(map, "cashTips", getCashTips());
        f.put(map, "nonCashTips", getNonCashTips());
        f.put(map, "tipOut", getTipOut());
        f.put(map, "deliveryCharges", getDeliveryCharges());
        return map;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getCashTips() {
        return cashTips;
    }

    public void setCashTips(Long cashTips) {
        this.cashTips = cashTips;
    }

    public Long getNonCashTips() {
        return nonCashTips;
    }

    public void setNonCashTips(Long nonCashTips) {
        this.nonCashTips = nonCashTips;
    }

    public Long getTipOut() {
        return tipOut;
    }

    public void setTipOut(Long tipOut) {
        this.tipOut = tipOut;
    }

    public Long getDeliveryCharges() {
        return deliveryCharges;
    }

    public void setDeliveryCharges(Long deliveryCharges) {
        this.deliveryCharges = deliveryCharges;
    }
}
