/*
 * Request variant that also records a forcedBy id and a forcedByEmployeeNumber string. Both are
 * read and written after the superclass fields, under keys matching the property names.
 */
package com.selnoto.event;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class UIRequestEventMessage extends RequestEventMessage {
    protected Long forcedBy;
    protected String forcedByEmployeeNumber;

    public UIRequestEventMessage() {
    }

    public UIRequestEventMessage(long id, int timeout, String method, String url, Mappable mappable) {
        super(id, timeout, method, url, mappable);
    }

    @Override
    public void read(MappingFactory factory, Map attributes) throws Exception {
        super.read(factory, attributes);
        // Unlike rootId in the base event, there is no null check before factory.getLong here, so
        // an absent key is left to the factory's handling.
        setForcedBy(factory.getLong(attributes, "forcedBy"));
        setForcedByEmployeeNumber(factory.getString(attributes, "forcedByEmployeeNumber"));
    }

    @Override
    public Map write(MappingFactory factory, boolean upward) {
        Map v = super.write(factory, upward);
        // Both values are passed to the factory even when null.
        factory.put(v, "forcedBy", getForcedBy());
        factory.put(v, "forcedByEmployeeNumber", getForcedByEmployeeNumber());
        return v;
    }

    public Long getForcedBy() {
        return forcedBy;
    }

    public void setForcedBy(Long forcedBy) {
        this.forcedBy = forcedBy;
    }

    public String getForcedByEmployeeNumber() {
        return forcedByEmployeeNumber;
    }

    public void setForcedByEmployeeNumber(String forcedByEmployeeNumber) {
        this.forcedByEmployeeNumber = forcedByEmployeeNumber;
    }
}
