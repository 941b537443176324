/*
 * Adds one string, the source host address, to the base event's attribute-map round trip. The
 * superclass fields are read and written first, and this value follows them.
 */
package com.selnoto.event;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class ConnectEvent extends EventMessage {
    protected String sourceHostAddress;

    @Override
    public void read(MappingFactory factory, Map attributes) throws Exception {
        super.read(factory, attributes);
        // A missing key leaves the address null, and a non-string value fails the cast with a
        // ClassCastException.
        setSourceHostAddress((String)attributes.get("sourceHostAddress"));
    }

    @Override
    public Map write(MappingFactory factory, boolean upward) {
        Map v = super.write(factory, upward);
        factory.put(v, "sourceHostAddress", getSourceHostAddress());
        return v;
    }

    public String getSourceHostAddress() {
        return sourceHostAddress;
    }

    public void setSourceHostAddress(String sourceHostAddress) {
        this.sourceHostAddress = sourceHostAddress;
    }
}
