/*
 * Factory for this package's mapper: create ignores the requested type and always parses the map
 * into an Event, while the id and name lookups and getMainMappable return null and delete does
 * nothing.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.Mappable;

import java.util.Map;

public class MappingFactoryAdapter extends com.selnoto.db.MappingFactoryAdapter {

    @Override
    public <T> T create(Class<T> type, Map data) throws Exception {
        Event m = new Event();
        m.read(this, data);
        return (T)m;
    }

    @Override
    public <T> T get(Class<T> type, long id, String fields) throws Exception {
        return null;
    }

    @Override
    public <T> T get(Class<T> type, String name, String id) throws Exception {
        return null;
    }

    @Override
    public void delete(Mappable mappable) throws Exception {
    }

    @Override
    public Mappable getMainMappable() {
        return null;
    }

}
