/*
 * Reads the maps StoreServer.records(kind) holds, while locked on the server's store. get returns
 * the held map itself, not a copy. all copies only the list, and the maps in it are still the held
 * ones.
 */
package storeserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the store server stand-in holds as it was sent (orders, customers, mail...), for tests that
 * check what reached it. Change a held map only while holding the server's store.
 */
public final class Held {

    private Held() {
    }

    public static Map get(StoreServer server, String kind, String key) {
        synchronized (server.getStore()) {
            return server.records(kind).get(key);
        }
    }

    public static List<Map> all(StoreServer server, String kind) {
        synchronized (server.getStore()) {
            return new ArrayList<Map>(server.records(kind).values());
        }
    }
}
