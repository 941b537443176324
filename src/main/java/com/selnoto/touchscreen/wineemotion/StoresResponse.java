/*
 * Holds a list of stores on top of the common response fields. read builds one Store per map in
 * the "stores" list through the factory. write turns each store back into a map under the same
 * key.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Map;

public class StoresResponse  extends WineRestResponse{

    protected ArrayList<Store> stores;

    public void read(MappingFactory factory, Map m) throws Exception {
        super.read(factory, m);
        // A missing "stores" key leaves the current list untouched. Otherwise the value must be an
        // ArrayList whose elements are Maps.
        if(m.get("stores") != null) {
            ArrayList<Store> stores = new ArrayList<Store>();
            for (Object o : (ArrayList) m.get("stores")) {
                Store store = factory.create(Store.class, (Map)o);
                stores.add(store);
            }
            setStores(stores);
        }
    }
    public Map write(MappingFactory factory, boolean initialize) {
        Map<String, Object> m = super.write(factory, initialize);
        // Nothing is written for a null or empty list, so a round trip of an empty list reads back
        // as unset.
        if(stores != null && !stores.isEmpty()) {
            ArrayList list = new ArrayList();
            m.put("stores", list);
            for (Store store : stores) {
                list.add(store.write(factory, initialize));
            }
        }
        return m;
    }

    public ArrayList<Store> getStores() {
        return stores;
    }

    public void setStores(ArrayList<Store> stores) {
        this.stores = stores;
    }
}
