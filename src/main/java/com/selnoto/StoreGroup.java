/*
 * Keeps two lists of stores and two of users, each split into enabled and disabled, and saves the
 * enabled ones as lists of id strings through read and write. Removing an item moves it to the
 * disabled list rather than dropping it. Adding an item takes it out of the disabled list and
 * registers the group as a delete veto listener on the item's serializer. Permission checks ask
 * every enabled store, either needing all of them to grant or any one of them. A store is blocked
 * from deletion while it sits in either store list.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.security.Permission;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class StoreGroup extends SerializableAdapter implements DeleteVetoListener {
    /**
     * the enabled stores
     */
    protected Vector<Store> stores = new Vector<Store>();
    
    /**
     * the disabled stores
     */
    protected Vector<Store> disabledStores = new Vector<Store>();
    
    /**
     * the enabled users
     */
    protected Vector<User> users = new Vector<User>();
    
    /**
     * the disabled users
     */
    protected Vector<User> disabledUsers = new Vector<User>();
    
    /**
     * Read from and written under the "synchRoles" key; nothing else in this class uses it.
     */
    protected boolean synchRoles = false;

    @Override
    public void read(MappingFactory mapFactory, Map o) throws Exception {
        super.read(mapFactory, o);
        setSynchRoles(mapFactory.getBoolean(o, "synchRoles"));
        // A missing "stores" key counts as an empty list, so every enabled store is then moved to
        // disabled. Ids are matched as decimal strings built with "" + getId().
        List<String> storesList = (o.get("stores") == null) ? new ArrayList<String>() : (List<String>)o.get("stores");
        // Stores to drop are collected first because remove edits the same Vector that getStores
        // returns. Changing it inside the for-each would make the Vector's fail-fast iterator
        // throw ConcurrentModificationException.
        ArrayList<Store> removeStoreList = new ArrayList<Store>();
        for(Store s : getStores()){
            if(!storesList.contains("" + s.getId())){
                removeStoreList.add(s);
            }
        }
        for(Store s : removeStoreList){
            remove(s);
        }
        
        // Example: enabled ids 3 and 7 with list ["7","9"] moves 3 to disabled, leaves 7 alone
        // because add skips duplicates, and enables 9. A null lookup result is ignored by add.
        for (String store : storesList) {
            add(mapFactory.get(Store.class, store, mapFactory.getString(o, "@url")));
        }
        
        // Users are brought in line with the "users" list the same way as stores, with the same
        // missing-key and two-pass handling.
        List<String> usersList = (o.get("users") == null) ? new ArrayList<String>() : (List<String>)o.get("users");
        ArrayList<User> removeUserList = new ArrayList<User>();
        for(User s : getUsers()){
            if(!usersList.contains("" + s.getId())){
                removeUserList.add(s);
            }
        }
        for(User s : removeUserList){
            remove(s);
        }
        for (String user : usersList) {
            add(mapFactory.get(User.class, user, mapFactory.getString(o, "@url")));
        }
    }

    @Override
    public Map write(MappingFactory mapFactory, boolean reference) {
        Map<String, Object> o = super.write(mapFactory, reference);
        mapFactory.put(o, "synchRoles", isSynchRoles());
        // Empty lists are left out of the map. read treats a missing key as empty, so a round trip
        // still clears the group. The disabled lists are never written.
        if(!stores.isEmpty()) {
            List<String> l = new ArrayList<String>();
            o.put("stores", l);
            for (Store store : stores) {
                l.add(store.getId() + "");
            }
        }
        if(!users.isEmpty()) {
            List<String> l = new ArrayList<String>();
            o.put("users", l);
            for (User user : users) {
                l.add(user.getId() + "");
            }
        }
        return o;
    }

    public boolean isSynchRoles() {
        return synchRoles;
    }

    public void setSynchRoles(boolean synchRoles) {
        this.synchRoles = synchRoles;
    }

    /**
     * Null and already-enabled stores are ignored, so updated only changes on a real addition.
     */
    public synchronized void add(Store retail) {
        if((retail != null) && (!stores.contains(retail))) {
            stores.addElement(retail);
            
            // make sure it's not in the disabled collection
            disabledStores.remove(retail);
            retail.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Only a store that was enabled is moved to the disabled list. A store not in the group is
     * left out of both lists.
     */
    public synchronized void remove(Store retail) {
        if(stores.remove(retail)) {
            disabledStores.addElement(retail);
            updated = true;
        }
    }

    /**
     * Marks the group updated even when there were no enabled stores.
     */
    public synchronized void removeAllStores() {
        disabledStores.addAll(stores);
        stores.removeAllElements();
        updated = true;
    }
    
    public boolean contains(Store retail) {
        return stores.contains(retail);
    }
    
    public boolean isDisabled(Store retail) {
        return disabledStores.contains(retail);
    }
    
    /**
     * Returns the live Vector rather than a copy, so callers that change it bypass add and remove
     * and the listener and updated handling they do.
     */
    public Vector<Store> getStores() {
        return stores;
    }
    public Vector<Store> getDisabledStores() {
        return disabledStores;
    }
    
    public synchronized void add(User user) {
        if((user != null) && (!users.contains(user))) {
            users.addElement(user);
            
            // make sure it's not in the disabled collection
            disabledUsers.remove(user);
            user.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    public synchronized void remove(User user) {
        if(users.remove(user)) {
            disabledUsers.addElement(user);
            updated = true;
        }
    }

    public synchronized void removeAllUsers() {
        disabledUsers.addAll(users);
        users.removeAllElements();
        updated = true;
    }
    
    public boolean contains(User user) {
        return users.contains(user);
    }
    
    public boolean isDisabled(User user) {
        return disabledUsers.contains(user);
    }
    
    public Vector<User> getUsers() {
        return users;
    }
    public Vector<User> getDisabledUsers() {
        return disabledUsers;
    }
    
    /**
     * Every enabled store must grant, and the loop stops at the first refusal. An empty group
     * grants, because result starts true.
     */
    public boolean isGranted(User user, String permissionId) {
        boolean result = true;
        Enumeration<Store> e = stores.elements();
        while(e.hasMoreElements() && result) {
            Store r = e.nextElement();
            result = r.isGranted(user, permissionId);
        }
        return result;
    }

    public boolean isGranted(User user, Permission  permission) {
        boolean result = true;
        Enumeration<Store> e = stores.elements();
        while(e.hasMoreElements() && result) {
            Store r = e.nextElement();
            result = r.isGranted(user, permission);
        }
        return result;
    }
    
    /**
     * Returns true if at least one of the stores in group are granted access
     * @param user user to check
     * @param permissionId permission identifier to check
     * @return true if at least one of the stores in group are granted access
     */
    public boolean isGrantedForOneOrMoreStores(User user, String permissionId) {
        // Starts false and stops at the first granting store, so an empty group never grants.
        boolean result = false;
        Enumeration<Store> e = stores.elements();
        while(e.hasMoreElements() && !result) {
            Store r = e.nextElement();
            result = r.isGranted(user, permissionId);
        }
        return result;
    }
    
    /**
     * Returns true if at least one of the stores in group are granted access
     * @param user user to check
     * @param permission permission to check
     * @return true if at least one of the stores in group are granted access
     */
    public boolean isGrantedForOneOrMoreStores(User user, Permission  permission) {
        boolean result = false;
        Enumeration<Store> e = stores.elements();
        while(e.hasMoreElements() && !result) {
            Store r = e.nextElement();
            result = r.isGranted(user, permission);
        }
        return result;
    }
    
    @Override
    public void deleting(EventObject e) throws DeleteVetoException {
        // Only Store sources are checked. Any other source, including a User, returns without a
        // veto.
        Object source = e.getSource();
        if(source instanceof Store) {
            if(stores.contains(source) || disabledStores.contains(source)) {
                // Fills the resource bundle message with the store's name and this group's name.
                String[] params = { ((Store)source).getName(), getName() };
                throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("STORE_GROUP_STORE_X_IS_PART_OF_STORE_GROUP_Y", params));
            }
        } 
    }
}
