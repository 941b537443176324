/*
 * Adds a message to the base mappable's map form. read and write both call the superclass first
 * and then handle the "message" key, so the base keys survive a round trip next to the message.
 */
package com.selnoto.rest.internal;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * Error body a store server returns in place of the expected data; its message replaces the raw
 * body in the caller's status.
 */
public class ErrorResponse extends MappableAdapter {
    protected String message;

    @Override
    public void read(MappingFactory factory, Map data) throws Exception {
        super.read(factory, data);
        setMessage(factory.getString(data, "message"));
    }

    @Override
    public Map write(MappingFactory factory, boolean deep) {
        // The superclass map is extended rather than replaced, so its entries stay in place next
        // to "message".
        Map data = super.write(factory, deep);
        factory.put(data, "message", getMessage());
        return data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
