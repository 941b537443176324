/*
 * Wraps one Date under the "value" key of a map; read adopts the given map, and write returns that
 * same map with no @class entry added.
 */
package com.selnoto.db;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MappableDate extends MappableAdapter {

    protected Map<String, Date> map;
    
    public MappableDate(Date defaultValue) {
        this.map = new HashMap<String, Date>();
        this.map.put("value", defaultValue);
    }
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        this.map = map;
    }

    @Override
    public Map write(MappingFactory factory, boolean limitToMain) {
        return map;
    }
    
    public Date getValue(){
        // Returns null when the map has no "value" entry.
        return map.get("value");
    }
    
    public void setValue(Date value){
       map.put("value", value);
    }
}
