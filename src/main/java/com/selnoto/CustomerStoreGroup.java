/*
 * Keeps a named group of stores and blocks deletion of any store that is still a member. read
 * syncs the vector with the map's list of store id strings, and write emits that list only when
 * the group has stores. Each add registers the group as a delete-veto listener on the store's
 * serializer, and deleting throws a DeleteVetoException naming the store and group when a member
 * is deleted. add, remove and removeAllStores are synchronized and raise updated only on an actual
 * change.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.JsonInclude;
import com.selnoto.ordyximpl.JsonProperty;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CustomerStoreGroup extends SerializableAdapter implements DeleteVetoListener {
    protected Vector<Store> stores = new Vector<Store>();
    
    public CustomerStoreGroup() {
    }

    @Override
    public void read(MappingFactory mappingFactory, Map m) throws Exception {
        super.read(mappingFactory, m);
        // A missing "stores" entry counts as an empty list, which matches write leaving the key
        // out for an empty group, so reading such a map removes every current store.
        List storeIds;
        if (m.get("stores") == null) {
            storeIds = new ArrayList();
        } else {
            storeIds = (List)m.get("stores");
        }
        // Removals are collected first and applied after the loop so the vector is not changed
        // while it is being iterated; the check uses the id's string form, so the list must hold
        // ids as strings, such as "12".
        List<Store> removals = new ArrayList<Store>();
        for (Store store : getStores()) {  // First remove stores no longer listed
            if (!storeIds.contains(Long.toString(store.getId()))) {
                removals.add(store);
            }
        }
        for (Store store : removals) {
            remove(store);
        }
        // Each listed id is resolved through the mapping factory and passed to add, which ignores
        // nulls and stores already present, so only newly listed stores are appended.
        for (Iterator iter = storeIds.iterator(); iter.hasNext();) {
            Store store = mappingFactory.get(Store.class, (String)iter.next(), mappingFactory.getString(m,  "@url"));
            add(store);
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean callingBusinessObject) {
        Map m = super.write(mappingFactory, callingBusinessObject);
        if (!stores.isEmpty()) {
            List a = new ArrayList();
            m.put("stores", a);
            for (Store store : getStores()) {
                a.add(Long.toString(store.getId()));
            }
        }
        return m;
    }

    /**
     * Registers the listener only when the store is newly added, so a duplicate add does not
     * register it twice.
     */
    public synchronized void add(Store store) {
        if (store != null && !stores.contains(store)) {
            stores.addElement(store);
            store.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }
    
    public synchronized void remove(Store store) {
        if (stores.remove(store)) {
            updated = true;
        }
    }
    
    public synchronized void removeAllStores() {
        if (stores.size() > 0) {
            stores.removeAllElements();
            updated = true;
        }
    }
    
    public boolean contains(Store store) {
        return stores.contains(store);
    }

    @JsonProperty
    public Vector<Store> getStores() {
        return stores;
    }

    @JsonIgnore
    public int getStoreCount() {
        return stores.size();
    }

    /**
     * Joins ids with commas, so stores 3 and 7 give "3,7" and an empty group gives an empty
     * string.
     */
    @JsonIgnore
    public String getStoreIds() {
        StringBuilder b = new StringBuilder();
        Enumeration<Store> e = stores.elements();
        while(e.hasMoreElements()) {
            Store t = e.nextElement();
            if (b.length() > 0) {
                b.append(",");
            }
            b.append(t.getId());
        }
        return b.toString();
    }

    /**
     * Vetoes only when the deleted store is currently in stores, so membership at delete time
     * decides; other event sources and non-member stores pass through.
     */
    @Override
    public void deleting(EventObject ev) throws DeleteVetoException {
        Object obj = ev.getSource();
        if (obj instanceof Store) {
            Store store = (Store)obj;
            if (stores.contains(store)) {
                String[] args = new String[] { store.getName(), getName() };
                throw new DeleteVetoException(this, 
                          Selnoto.getResourceBundle().getString("STORE_GROUP_STORE_X_IS_PART_OF_STORE_GROUP_Y", args));
               
            }
        }
    }
}
