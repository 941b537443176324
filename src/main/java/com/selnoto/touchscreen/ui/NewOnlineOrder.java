/*
 * Carries just the id of an online order, stored under the "id" key by write() and restored by
 * read().
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class NewOnlineOrder extends MappableAdapter {
    protected long id;

    public NewOnlineOrder() {
    }

    public NewOnlineOrder(final long id) {
        this.id = id;
    }

    @Override
    public void read(final MappingFactory factory, final Map map) throws Exception {
        super.read(factory, map);
        // The setter takes a primitive long, so if getLong yields null the unboxing throws
        // NullPointerException.
        setId(factory.getLong(map, "id"));
    }

    @Override
    public Map write(final MappingFactory factory, final boolean identifyOwner) {
        final Map map = super.write(factory, identifyOwner);
        factory.put(map, "id", getId());
        return map;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }
}
