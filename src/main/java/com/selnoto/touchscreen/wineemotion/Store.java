/*
 * Maps a store's name and id to and from the map form, after the parent class has handled its own
 * fields.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Store extends MappableAdapter {

    protected String name;
    protected String id;

    public void read(MappingFactory factory, Map m) throws Exception {
        super.read(factory, m);
        // Both values are read as strings through the factory, so the id stays text here.
        setName((String) factory.getString(m, "name"));
        setId((String) factory.getString(m, "id"));
    }
    public Map write(MappingFactory factory, boolean initialize) {
        Map<String, Object> m = super.write(factory, initialize);
        // Keys match those used in read, so a written map reads back into the same name and id.
        factory.put(m, "name", getName());
        factory.put(m, "id", getId());
        return m;
    }

    public String getName() {return name;}

    public void setName(String name) {this.name = name;}

    public String getId() {return id;}

    public void setId(String id) {this.id = id;}
}
