/*
 * Carries one string under the key trackData. Read and write each call the base first and then
 * handle that single key, so the mapped form is the base's keys plus trackData.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class TrackData extends MappableAdapter {
    protected String trackData;

    @Override
    public void read(MappingFactory f, Map m) throws Exception {
        super.read(f, m);
        // Whatever f.getString yields for an absent key is stored as is. No default is applied
        // here.
        setTrackData(f.getString(m, "trackData"));
    }

    @Override
    public Map write(MappingFactory f, boolean r) {
        Map m = super.write(f, r);
        f.put(m, "trackData", getTrackData());
        return m;
    }

    public String getTrackData() {
        return trackData;
    }

    public void setTrackData(String trackData) {
        this.trackData = trackData;
    }
}
