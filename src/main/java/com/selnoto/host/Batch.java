/*
 * A persisted batch record that copies its id, merchant, serial, closed flag and date to and from
 * a map through a MappingFactory, after the superclass has handled its own part of the map.
 */
package com.selnoto.host;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

public class Batch extends MappableAdapter {
    protected String id;
    protected String merchant;
    protected String serial;
    protected boolean closed;
    protected Date date;

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // The superclass reads its own keys first, and the five batch keys are read from the same
        // map afterwards.
        super.read(factory, map);
        setId(factory.getString(map, "id"));
        setMerchant(factory.getString(map, "merchant"));
        setSerial(factory.getString(map, "serial"));
        setClosed(factory.getBoolean(map, "closed"));
        setDate(factory.getDate(map, "date"));
    }

    @Override
    public Map write(MappingFactory factory, boolean useId) {
        // The superclass builds the map, and the same five keys that read uses are added to it, so
        // a written map can be passed back to read.
        Map map = super.write(factory, useId);
        factory.put(map, "id", getId());
        factory.put(map, "merchant", getMerchant());
        factory.put(map, "serial", getSerial());
        factory.put(map, "closed", isClosed());
        factory.put(map, "date", getDate());
        return map;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
