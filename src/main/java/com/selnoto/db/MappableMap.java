/*
 * Wraps an arbitrary map so that it round-trips as a Mappable: reading strips the @class tag and
 * writing adds it back.
 */
package com.selnoto.db;

import java.util.HashMap;
import java.util.Map;

public class MappableMap extends MappableAdapter {
    
    protected Map map;
    
    public MappableMap(Map map) {
        this.map = map;
    }
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // Copies the input before removing @class so the caller's map keeps its tag; for example,
        // {@class, a=1} is held as {a=1} and written back with @class set to this class name.
        this.map = new HashMap(map);
        this.map.remove("@class");
    }

    @Override
    public Map write(MappingFactory factory, boolean limitToMain) {
        Map parent = super.write(factory, limitToMain);
        parent.putAll(this.map);
        return parent;
    }

    public Map getMap() {
        return map;
    }

    public void setMap(Map map) {
        this.map = map;
    }
    
}
