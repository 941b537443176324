/*
 * Wraps a single Mappable so it can travel as one nested map under the "mappable" key, written by
 * write() and rebuilt by read().
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class MenuChange extends MappableAdapter {
    protected Mappable mappable;

    @Override
    public void read(final MappingFactory factory, final Map map) throws Exception {
        super.read(factory, map);
        if (map.get("mappable") != null) {
            // The concrete object is whatever the factory creates for Mappable.class from the
            // nested map; a missing key leaves the field unchanged.
            setMappable((Mappable) factory.create(Mappable.class, (Map)map.get("mappable")));
        }
    }

    @Override
    public Map write(final MappingFactory factory, final boolean identifyOwner) {
        final Map map = super.write(factory, identifyOwner);
        if (mappable != null) {
            map.put("mappable", mappable.write(factory, identifyOwner));
        }
        return map;
    }

    public Mappable getMappable() {
        return mappable;
    }

    public void setMappable(final Mappable mappable) {
        this.mappable = mappable;
    }
}
