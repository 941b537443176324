/*
 * Holds one push notification's id and details and copies them to and from a map through a
 * MappingFactory. read sets both fields from the map keys id and details; write adds the same two
 * keys on top of whatever the base class writes.
 */
package com.selnoto.one.push;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Notification extends MappableAdapter {
    private String id;
    private String details;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    @Override public void read(MappingFactory f, Map m) throws Exception {
        setId(f.getString(m, "id"));
        setDetails(f.getString(m, "details"));
    }

    @Override public Map write(MappingFactory f, boolean navigable) {
        Map m = super.write(f, navigable);
        f.put(m, "id", getId());
        f.put(m, "details", getDetails());
        return m;
    }
}
