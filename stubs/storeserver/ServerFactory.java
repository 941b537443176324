// Stand-in for the back-office store server's mapping factory: builds the model objects of its store from maps.
package storeserver;

import com.selnoto.MappingFactoryAdapter;
import com.selnoto.alert.AlertSystemParams;
import com.selnoto.db.Mappable;
import com.selnoto.db.Serializable;

import java.util.Map;

/**
 * The model mapping factory bound to the server's store. A map of the store is read into that
 * store, and every object of the store that is built from a map is registered with it, or, when
 * the store already holds one under that id, read into the one it holds. The store's alerts, which
 * the model's mapping table leaves out, are built by their class, each with its own system params
 * as on the stations.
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
        Object object;
        if (className != null && className.startsWith("com.selnoto.alert.")) {
            object = Class.forName(className).getConstructor(AlertSystemParams.class).newInstance(new AlertSystemParams());
            ((Mappable)object).read(this, map);
        } else {
            object = super.create(type, map);
        }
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
