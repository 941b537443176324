/*
 * Adapts the shared mapping factory for this host. Every create call builds a Status from the
 * given map, whatever class is asked for. Lookups return null and delete does nothing. Date reads
 * normalize 19-character strings before the base parser sees them.
 */
package com.selnoto.host.agora;

import com.selnoto.db.Mappable;

import java.util.Date;
import java.util.Map;

public class MappingFactoryAdapter extends com.selnoto.db.MappingFactoryAdapter {

    @Override
    public <T> T create(Class<T> aClass, Map m) throws Exception {
        Status status = new Status();
        status.read(this, m);
        return (T)status;
    }

    @Override
    public <T> T get(Class<T> aClass, long id, String key) throws Exception {
        return null;
    }

    @Override
    public <T> T get(Class<T> aClass, String value, String term) throws Exception {
        return null;
    }

    @Override
    public void delete(Mappable mappable) throws Exception {
    }

    @Override
    public Mappable getMainMappable() {
        return null;
    }
    
    @Override
    public Date getDate(Map m, String key) throws Exception {
        Object o = m.get(key);
        if(o != null && o instanceof String){
            String date = ((String)o);
            // dates without milliseconds and zone get them appended
            if(!date.isEmpty() && date.length() == 19){
                // The value is rewritten in the caller's own map, so the key keeps the .000Z
                // suffix after this call returns.
                m.put(key, o + ".000Z");
            }
        }
        return super.getDate(m, key);
    }
    
}
