/*
 * Discount stores an amount, a loyalty-points value, a set of integer types and a set of roles,
 * and copies them to and from a key/value map in read and write. Every add and remove keeps
 * pending added and removed lists beside the live sets, so callers can see what changed since the
 * last write, and written clears those lists once this object is stored. While a role is linked,
 * the discount listens for that role's deletion and vetoes it. deleted unlinks everything when the
 * discount itself goes away.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.security.Role;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A Discount is a persistent object.
 */
public class Discount extends SerializableAdapter implements DeleteVetoListener {

    protected long amount = 0;
    protected Vector<Integer> types = new Vector<>();
    protected Vector<Role> roles = new Vector<>();
    /**
     * Starts at -1 until read or set; the setter marks the object updated only when the value
     * actually changes.
     */
    protected int loyaltyPointsNeeded = -1;
    
    /**
     * Pending changes since the last write. An item never sits in both the added and removed list
     * of a pair, because add takes it out of removed first and remove takes it out of added.
     */
    protected Vector addedRoles = new Vector();
    protected Vector removedRoles = new Vector();
    protected Vector addedTypes = new Vector();
    protected Vector removedTypes = new Vector();

    public Discount() {
    }

    @Override
    public void read(MappingFactory factory, Map m) throws Exception {
        super.read(factory, m);

        setAmount(factory.getLong(m, "amount"));
        setLoyaltyPointsNeeded(factory.getInteger(m, "loyaltyPointsNeeded"));
        
        List<String> servers;
        // A missing key counts as an empty list, so every current type is removed; this matches
        // write, which leaves the key out when types is empty.
        if(m.get("types") == null) {
            servers = new ArrayList<String>();
        } else {
            servers = (List<String>)m.get("types");
        }
        // Removals are collected first because removing from types while iterating over it would
        // make the fail-fast Vector iterator throw.
        ArrayList<Integer> serversToRemove = new ArrayList<>();
        for (Integer s : types) {
            if (!servers.contains(Integer.toString(s))) {
                serversToRemove.add(s);
            }
        }
        for (Integer s : serversToRemove) {
            remove(s.intValue());
        }
        // add ignores values already present. For example, stored ["1","3"] with current {1,2}
        // removes 2, adds 3 and leaves 1 untouched.
        for (String s : servers) {
            int server = Integer.parseInt(s);
            add(server);
        }
        
        
        List<String> br;
        if(m.get("roles") == null) {
            br = new ArrayList<String>();
        } else {
            br = (List<String>)m.get("roles");
        }
        ArrayList<Role> rolesToRemove = new ArrayList<Role>();
        for (Role r : roles) {
            // Roles are matched against the stored list by their id rendered as a string.
            if (!br.contains(Long.toString(r.getId()))) {
                rolesToRemove.add(r);
            }
        }
        // A role is a store record that users and other discounts share, so it is only unlinked.
        for (Role r : rolesToRemove) {
            remove(r);
        }
        for (String role : br) {
            long id = Long.parseLong(role);
            // Each id is turned into a Role through the factory, which also receives the map's
            // "@url" value.
            Role r = factory.get(Role.class, id, factory.getString(m, "@url"));
            add(r);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean saveChildren) {
        Map m = super.write(factory, saveChildren);

        factory.put(m, "amount", getAmount());
        factory.put(m, "loyaltyPointsNeeded", getLoyaltyPointsNeeded());
        
        
        // Empty sets are left out of the map entirely, and read treats the absent key as an empty
        // list.
        if (!types.isEmpty()) {
            ArrayList<String> servers = new ArrayList<>();
            m.put("types", servers);
            for (Integer s : types) {
                servers.add(s.toString());
            }
        }
        if (!roles.isEmpty()) {
            ArrayList<String> br = new ArrayList<String>();
            m.put("roles", br);
            for (Role b : roles) {
                br.add(Long.toString(b.getId()));
            }
        }

        return m;
    }

    /**
     * Unlike setLoyaltyPointsNeeded, this marks the object updated even when the amount is
     * unchanged.
     */
    public void setAmount(long amount) {
        this.amount = amount;
        updated = true;
    }

    public long getAmount() {
        return amount;
    }
    
    public Enumeration getRemovedRoles() {
        return removedRoles.elements();
    }

    public boolean isNew(Role br) {
        return addedRoles.contains(br);
    }

    public synchronized void add(Role br) {
        if (br != null) {
            if (!roles.contains(br)) {
                roles.addElement(br);
                // Re-adding a role that is pending removal cancels that removal instead of also
                // recording it as added.
                if (!removedRoles.remove(br)) {
                    addedRoles.addElement(br);
                }
                // From here until the role is removed, deleting that role reaches this object's
                // deleting method and can be vetoed.
                br.getSerializer().addDeleteVetoListener(this);
                updated = true;
            }
        }
    }

    public synchronized void remove(Role br) {
        if (roles.remove(br)) {
            br.getSerializer().removeDeleteVetoListener(this);
            removedRoles.addElement(br);
            addedRoles.remove(br);
            updated = true;
        }
    }

    /**
     * Every linked role is recorded as removed and unregistered, and updated is set even when
     * there were no roles.
     */
    public synchronized void removeAllRoles() {
        Enumeration<Role> e = roles.elements();
        while (e.hasMoreElements()) {
            Role b = e.nextElement();
            b.getSerializer().removeDeleteVetoListener(this);
            removedRoles.addElement(b);
            addedRoles.remove(b);
        }
        roles.removeAllElements();
        updated = true;
    }

    public boolean contains(Role br) {
        return roles.contains(br);
    }

    public Enumeration getRoles() {
        return roles.elements();
    }

    /**
     * Returns the live vector, so changes made through it skip the pending lists and the veto
     * listener registration.
     */
    public Vector getRolesVector() {
        return roles;
    }
    
    public Enumeration getRemovedTypes() {
        return removedTypes.elements();
    }

    public boolean isNew(int type) {
        // Vector.contains compares with equals, so a new Integer box still matches a stored one of
        // equal value.
        Integer s = new Integer(type);
        return addedTypes.contains(s);
    }

    public synchronized void add(int type) {
        Integer s = new Integer(type);
        if (!types.contains(s)) {
            types.addElement(s);
            if (!removedTypes.remove(s)) {
                addedTypes.addElement(s);
            }
            updated = true;
        }
    }

    public synchronized void remove(int type) {
        Integer s = new Integer(type);
        if (types.remove(s)) {
            removedTypes.addElement(s);
            addedTypes.remove(s);
            updated = true;
        }
    }

    public synchronized void removeAllTypes() {
        Enumeration<Integer> e = types.elements();
        while (e.hasMoreElements()) {
            Integer b = e.nextElement();
            removedTypes.addElement(b);
            addedTypes.remove(b);
        }
        types.removeAllElements();
        updated = true;
    }

    public boolean contains(int type) {
        Integer s = new Integer(type);
        return types.contains(s);
    }

    public Enumeration getTypes() {
        return types.elements();
    }
    
    public int getLoyaltyPointsNeeded() {
        return loyaltyPointsNeeded;
    }

    public void setLoyaltyPointsNeeded(int loyaltyPointsNeeded) {
        if(this.loyaltyPointsNeeded != loyaltyPointsNeeded) {
            this.loyaltyPointsNeeded = loyaltyPointsNeeded;
            updated = true;
        }
    }

    @Override
    public void written(EventObject e) {
        Object written = e.getSource();
        super.written(e);
        // Other objects' write events pass through unchanged; the pending lists are cleared only
        // when this discount was the one written.
        if(written.equals(this)) {
            addedRoles.removeAllElements();
            removedRoles.removeAllElements();
            addedTypes.removeAllElements();
            removedTypes.removeAllElements();
        }
    }

    @Override
    public void deleted(EventObject e) {
        // When the discount itself is deleted, it stops listening on every role and clears all
        // sets without recording removals; super.deleted runs in every case.
        if (e.getSource() == this) {
            Enumeration<Role> br = roles.elements();
            while (br.hasMoreElements()) {
                br.nextElement().getSerializer().removeDeleteVetoListener(this);
            }
            roles.removeAllElements();

            addedRoles.removeAllElements();
            removedRoles.removeAllElements();

            types.removeAllElements();
            addedTypes.removeAllElements();
            removedTypes.removeAllElements();
        }
        super.deleted(e);
    }

    @Override
    public void deleting(EventObject e) throws DeleteVetoException {
        Object deleting = e.getSource();
        // A linked role cannot be deleted. The veto message is built from the role's name and this
        // discount's name.
        if (deleting instanceof Role) {
            if (roles.contains(deleting)) {
                String params[] = {((Role) deleting).getName(), getName()};
                throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("DISCOUNT_ROLE_X_IS_PART_OF_DISCOUNT_Y", params));
            }
        }
    }

}
