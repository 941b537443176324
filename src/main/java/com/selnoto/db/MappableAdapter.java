package com.selnoto.db;

import com.codename1.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MappableAdapter implements Mappable {

    @Override
    public boolean validateMapClass(Map map) {
        String mapClass = (String)map.get("@class");
        // The other two package names are rewritten to selnoto, so maps tagged under any of them
        // still match this class.
        mapClass = StringUtil.replaceAll(mapClass, "torberix", "selnoto");
        mapClass = StringUtil.replaceAll(mapClass, "valvaza", "selnoto");
        // Names are also compared with "$" replaced by ".", so a nested class matches in either
        // form, e.g. Outer$Inner equals Outer.Inner.
        return mapClass != null && (
                    mapClass.equals(this.getClass().getName())
                ||
                    StringUtil.replaceAll(mapClass, "$", ".").equals(StringUtil.replaceAll(this.getClass().getName(), "$", "."))
                ||
                    // if the map class is map then the caller really needs to know the class
                    mapClass.equals(MappableMap.class.getName())
                );
    }
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // Reads no fields; it only rejects a map whose "@class" does not match this class.
        if (!validateMapClass(map)){
            throw new Exception("Invalid map. Expected: " + getClass().getName() + ". Provided: " + map.get("@class"));
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean limitToMain) {
        Map map = new HashMap();
        // This tag is what validateMapClass and MappingFactoryAdapter.create later key on.
        factory.put(map, "@class", getClass().getName());
        return map;
    }
    
    public void removeNullValues(Map map){
        // Removal goes through the iterator; removing via the map while iterating would throw
        // ConcurrentModificationException.
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if(entry.getValue() == null){
                it.remove();
            }
        }
    }
}
