// Stand-in for the back-office store server's mapping factory: builds the model objects of its store from maps.
package storeserver;

import com.selnoto.MappingFactoryAdapter;
import com.selnoto.db.Mappable;
import com.selnoto.db.Serializable;

import java.util.Map;

/**
 * The model mapping factory bound to the server's store. A map of the store is read into that
 * store, and every object of the store that is built from a map is registered with it, or, when
 * the store already holds one under that id, read into the one it holds.
 */
public class ServerFactory extends MappingFactoryAdapter {

    public ServerFactory(ServerStore store) {
        super(store, store, store);
    }

    public ServerStore getStore() {
        return (ServerStore)store;
    }

    @Override
    public <T> T create(Class<T> type, Map map) throws Exception {
        String className = (String)map.get("@class");
        if (className != null && (className.equals("com.selnoto.Store") || className.equals("com.selnoto.touchscreen.Store"))) {
            store.read(this, map);
            return (T)store;
        }
        Object object = super.create(type, map);
        if (object instanceof Serializable) {
            Serializable held = getStore().keep((Serializable)object);
            if (held != object) {
                ((Mappable)held).read(this, map);
            }
            object = held;
        }
        return (T)object;
    }
}
