/*
 * Carries a clock-in date and an optional role id and maps them to and from MappingFactory. read
 * and write each handle the superclass first, then the "date" and "role" keys.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Date;
import java.util.Map;

public class ClockIn extends MappableAdapter {
    protected Date date;
    /**
     * A Long rather than long, so a clock-in can have no role.
     */
    protected Long role;
    
    @Override
    public void read(MappingFactory f, Map map) throws Exception {
        super.read(f, map);
        setDate(f.getDate(map, "date"));
        setRole(f.getLong(map, "role"));
    }

    @Override
    public Map write(MappingFactory f, boolean includeCollections) {
        Map map = super.write(f, includeCollections);
        f.put(map, "date", getDate());
        f.put(map, "role", getRole());
        return map;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Long getRole() {
        return role;
    }

    public void setRole(Long role) {
        this.role = role;
    }
}
