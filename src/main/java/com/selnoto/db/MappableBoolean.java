/*
 * Holds one boolean as the text "true" or "false" under the "value" key of a map, which read and
 * write hand over directly instead of copying.
 */
package com.selnoto.db;

import java.util.HashMap;
import java.util.Map;

public class MappableBoolean extends MappableAdapter {

    protected Map<String, String> map;
    
    public MappableBoolean(boolean defaultValue) {
        this.map = new HashMap<String, String>();
        this.map.put("value", Boolean.valueOf(defaultValue).toString());
    }
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // Adopts the incoming map itself, so later setValue calls also change the caller's map.
        this.map = map;
    }

    @Override
    public Map write(MappingFactory factory, boolean limitToMain) {
        return map;
    }
    
    public boolean getValue(){
        return Boolean.parseBoolean(map.get("value"));
    }
    
    public void setValue(boolean value){
       map.put("value", Boolean.valueOf(value).toString());
    }
}
