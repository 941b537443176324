/*
 * Wraps a List that round-trips through a map under the single key "root".
 */
package com.selnoto.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MappableList extends MappableAdapter {

    protected List list;
    
    public MappableList(List list) {
        this.list = list;
    }
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        this.list = (List)map.get("root");
    }

    @Override
    public Map write(MappingFactory factory, boolean limitToMain) {
        // Builds a fresh map holding only "root" and no @class entry; the held list goes in, not a
        // copy.
        Map map = new HashMap();
        map.put("root", this.list);
        return map;
    }
    
    public List getList(){
        return this.list;
    }
    
    public void setList(List list){
        this.list = list;
    }
}
