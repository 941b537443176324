/*
 * Response carrying a single date value, kept as text exactly as the map held it, on top of the
 * base response fields.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class DateResponse extends WineRestResponse {

    protected String date;

    @Override
    public void read(MappingFactory f, Map m) throws Exception {
        super.read(f, m);
        // No parsing is done, so any format check falls to the caller of getDate.
        setDate(f.getString(m, "date"));
    }

    @Override
    public Map write(MappingFactory f, boolean r) {
        Map m = super.write(f, r);
        f.put(m, "date", getDate());
        return m;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
