/*
 * A role that can also hold other roles, whose permissions count as its own in lookups. read and
 * write extend the role mapping with a list of role ids, synced the same way as permissions: ids
 * not listed are revoked, then each listed id is resolved and granted. Permission queries check
 * the own set first and then the held roles.
 */
package com.selnoto.security;

import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Security extends Role {
    /**
     * Held roles in grant order; grant skips a role that contains already reports.
     */
    protected Vector<Role> roles = new Vector<Role>();

    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);

        List<String> params;
        // A missing roles entry revokes every held role.
        if(map.get("roles") == null) {
            params = new ArrayList<String>();
        } else {
            params = (List)map.get("roles");
        }
        if(true) {
            ArrayList<Role> revoke = new ArrayList<Role>();
            Enumeration<Role> ep = roles.elements();
            while(ep.hasMoreElements()) {
                Role role = ep.nextElement();
                if(!params.contains(Long.toString(role.getId()))) {
                    revoke.add(role);
                }
            }
            Iterator<Role> ir = revoke.iterator();
            while(ir.hasNext()) {
                Role role = ir.next();
                revoke(role);
            }
        }
        Iterator<String> it = params.iterator();
        while(it.hasNext()) {
            // Resolves to grant(Role) because the argument's static type is Role; the map's @url
            // is passed as context.
            Role role = factory.get(Role.class, it.next(), factory.getString(map, "@url"));
            grant(role);
        }
    }

    public Map write(MappingFactory factory, boolean complete) {
        Map map = super.write(factory, complete);
        if(!roles.isEmpty()) {
            ArrayList<String> a = new ArrayList<String>();
            map.put("roles", a);
            Enumeration<Role> e = roles.elements();
            while(e.hasMoreElements()) {
                Role role = e.nextElement();
                a.add(Long.toString(role.getId()));
            }
        }
        return map;
    }

    public void clear() {
        super.clear();
        if(roles.size() > 0) {
            updated = true;
        }
        roles.removeAllElements();
    }

    public Enumeration getRoles() {
        return roles.elements();
    }

    /**
     * Merges own permissions with each held role's own table by name, with later roles winning on
     * a shared name. A held role's own sub-roles are not included, because only its table is read.
     */
    public Enumeration getPermissions() {
        Hashtable<String,Permission> ht = new Hashtable<String,Permission>();
        ht.putAll(permissions);
        if(roles != null) {
            Enumeration<Role> e = roles.elements();
            while(e.hasMoreElements()) {
                Role role = e.nextElement();
                ht.putAll(role.permissions);
            }
        }
        Vector<Permission> a = new Vector<Permission>(ht.values());
        return a.elements();
    }

    public boolean hasPermissions() {
        return hasPermissions(false);
    }

    /**
     * With evaluateRoles false only own permissions count, which is what the no-argument form
     * uses.
     */
    public boolean hasPermissions(boolean evaluateRoles) {
        boolean hasPermissions = !permissions.isEmpty();
        if(evaluateRoles && !hasPermissions) {
            Enumeration<Role> e = roles.elements();
            while(e.hasMoreElements() && !hasPermissions) {
                Role role = e.nextElement();
                hasPermissions = role.hasPermissions();
            }
        }
        return hasPermissions;
    }

    /**
     * Own permissions only, without roles, in a new Vector.
     */
    public Vector<Permission> getPermissionsVector() {
        return new Vector<Permission>(permissions.values());
    }

    /**
     * Checks own permissions, then each held role in order until one grants the name.
     */
    public boolean isGranted(String name) {
        boolean granted = super.isGranted(name);
        if(!granted && roles != null) {
            Enumeration<Role> e = roles.elements();
            while(e.hasMoreElements() && !granted) {
                Role role = e.nextElement();
                granted = role.isGranted(name);
            }
        }
        return granted;
    }

    public synchronized void grant(Role role) {
        if(role != null) {
            if(roles == null) {
                roles = new Vector<Role>();
            }
            if(!roles.contains(role)) {
                roles.addElement(role);
                updated = true;
            }
        }
    }

    public synchronized void revoke(Role role) {
        if(roles != null) {
            if(roles.removeElement(role)) {
                updated = true;
            }
        }
    }

    /**
     * Tests membership of the role itself, not whether all its permissions are granted;
     * isGrantedAll does that.
     */
    public boolean isGranted(Role role) {
        return roles.contains(role);
    }

}
