/*
 * Holds a response envelope of update and current timestamps, a raw list of record maps, a
 * message, a minimum version string and a partial flag, and converts it to and from a map. read
 * and write go through MappingFactory for every field except the record list, which is stored and
 * emitted as the same list reference.
 */
package com.selnoto.rest.internal;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DataResponse extends MappableAdapter {
    /**
     * Defaults are the epoch and an empty list, so an object that is never read has non-null dates
     * and data.
     */
    protected Date dateUpdated=new Date(0);
    protected Date currentTime=new Date(0);
    protected List<Map> data=new ArrayList();
    protected String message;
    protected String minimumVersion;
    protected boolean partial = false;

    @Override
    public void read(MappingFactory factory, Map data) throws Exception {
        // Inside read and write the parameter data shadows the field, so the field is reached only
        // through the setters and getters.
        super.read(factory, data);        
        setDateUpdated(factory.getDate(data, "dateUpdated"));
        setCurrentTime(factory.getDate(data, "currentTime"));
        // The list is taken straight from the map, not through the factory; an absent data key
        // replaces the empty default with null.
        setData((List)data.get("data"));
        setMessage(factory.getString(data, "message"));    
        setMinimumVersion(factory.getString(data, "minimumVersion"));
        setPartial(factory.getBoolean(data, "partial"));        
    }

    @Override
    public Map write(MappingFactory factory, boolean deep) {
        Map data = super.write(factory, deep);
        factory.put(data, "dateUpdated", getDateUpdated());
        factory.put(data, "currentTime", getCurrentTime());
        // Put directly, so the map shares this object's list instance.
        data.put("data", getData());
        factory.put(data, "message", getMessage());
        factory.put(data, "minimumVersion", getMinimumVersion());
        factory.put(data, "partial", isPartial());
        return data;
    }

    public Date getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(Date dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public Date getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(Date currentTime) {
        this.currentTime = currentTime;
    }

    public List<Map> getData() {
        return data;
    }

    public void setData(List<Map> data) {
        this.data = data;
    }       

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMinimumVersion() {
        return minimumVersion;
    }

    public void setMinimumVersion(String minimumVersion) {
        this.minimumVersion = minimumVersion;
    }

    public boolean isPartial() {
        return partial;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }       
}
