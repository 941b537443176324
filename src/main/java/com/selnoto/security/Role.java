/*
 * A role that maps to and from a MappingFactory map, carrying job and wage settings and a set of
 * permissions held by name. Each setter marks the object updated only when the value actually
 * changes. read rebuilds the permission set from a list of id strings by revoking entries not
 * listed and then granting each listed one. write emits the same id list, and the isGranted checks
 * compare by permission name.
 */
package com.selnoto.security;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Role extends SerializableAdapter {
    protected String group = null;
    protected boolean jobTitle = false;
    protected boolean waitStaff = false;
    protected boolean tipCredit = false;
    protected int tipWeight = 0;
    protected long hourlyWages = 0L;
    /**
     * Keyed by permission name, so two permissions with the same name share one slot.
     */
    protected Hashtable<String,Permission> permissions = new Hashtable<String,Permission>();

    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);

        setGroup((String)map.get("group"));
        setJobTitle(factory.getBoolean(map, "jobTitle"));
        setWaitStaff(factory.getBoolean(map, "waitStaff"));
        setTipCredit(factory.getBoolean(map, "tipCredit"));
        setTipWeight(factory.getInteger(map, "tipWeight"));
        setHourlyWages(factory.getLong(map, "hourlyWages"));

        List<String> params;
        // An absent permissions entry is read as an empty list, which revokes every permission
        // held.
        if(map.get("permissions") == null) {
            params = new ArrayList<String>();
        } else {
            params = (List)map.get("permissions");
        }
        if(true) {
            // Entries to drop are gathered first and revoked in a second loop, so the table is not
            // changed while it is being enumerated; ids are compared as decimal strings.
            ArrayList<Permission> revoke = new ArrayList<Permission>();
            Enumeration<Permission> ep = permissions.elements();
            while(ep.hasMoreElements()) {
                Permission permission = ep.nextElement();
                if(!params.contains(Long.toString(permission.getId()))) {
                    revoke.add(permission);
                }
            }
            Iterator<Permission> ir = revoke.iterator();
            while(ir.hasNext()) {
                Permission permission = ir.next();
                revoke(permission);
            }
        }
        Iterator<String> it = params.iterator();
        while(it.hasNext()) {
            // Each id is resolved with the map's @url value as context, and grant ignores a null
            // result.
            Permission permission = factory.get(Permission.class, it.next(), factory.getString(map, "@url"));
            grant(permission);
        }
    }

    public Map write(MappingFactory factory, boolean complete) {
        Map map = super.write(factory, complete);

        factory.put(map, "group", getGroup());
        factory.put(map, "jobTitle", isJobTitle());
        factory.put(map, "waitStaff", isWaitStaff());
        factory.put(map, "tipCredit", isTipCredit());
        factory.put(map, "tipWeight", getTipWeight());
        factory.put(map, "hourlyWages", getHourlyWages());

        // The permissions key is written only when at least one permission is held, as decimal id
        // strings in Hashtable order.
        if(!permissions.isEmpty()) {
            ArrayList a = new ArrayList();
            map.put("permissions", a);
            Enumeration<Permission> e = permissions.elements();
            while(e.hasMoreElements()) {
                Permission permission = e.nextElement();
                a.add(Long.toString(permission.getId()));
            }
        }
        return map;
    }

    public void setGroup(String group) {
        // The test reduces to at least one of the two values being non-null, and equal non-null
        // values return early, so only a real change marks the role updated. Example: null to null
        // and "A" to "A" change nothing, while "A" to null does.
        if((group != null || this.group != null) && (this.group != null || group != null)) {
            if(this.group != null && group != null) {
                if(this.group.equals(group)) {
                    return;
                }
            }
            this.group = group;
            updated = true;
        }
    }

    public String getGroup() {
        return group;
    }

    public void setJobTitle(boolean jobTitle) {
        if(this.jobTitle != jobTitle) {
            this.jobTitle = jobTitle;
            updated = true;
        }
    }

    public boolean isJobTitle() {
        return jobTitle;
    }

    public void setWaitStaff(boolean waitStaff) {
        if(this.waitStaff != waitStaff) {
            this.waitStaff = waitStaff;
            updated = true;
        }
    }

    public boolean isWaitStaff() {
        return waitStaff;
    }

    public void setTipCredit(boolean tipCredit) {
        if(this.tipCredit != tipCredit) {
            this.tipCredit = tipCredit;
            updated = true;
        }
    }

    public boolean isTipCredit() {
        return tipCredit;
    }

    public void setTipWeight(int tipWeight) {
        if(this.tipWeight != tipWeight) {
            this.tipWeight = tipWeight;
            updated = true;
        }
    }

    public int getTipWeight() {
        return tipWeight;
    }

    public void setHourlyWages(long hourlyWages) {
        if(this.hourlyWages != hourlyWages) {
            this.hourlyWages = hourlyWages;
            updated = true;
        }
    }

    public long getHourlyWages() {
        return hourlyWages;
    }

    /**
     * updated is set only when something was actually removed.
     */
    public void clear() {
        if(permissions.size() > 0) {
            updated = true;
        }
        permissions.clear();
    }

    public Enumeration getPermissions() {
        // Returns a snapshot, so the caller's enumeration is unaffected by later grants and
        // revokes.
        Vector<Permission> a = new Vector<Permission>(permissions.values());
        return a.elements();
    }

    public boolean hasPermissions() {
        return !permissions.isEmpty();
    }

    /**
     * Merges into the current set, replacing same-name entries and keeping the rest; any non-null
     * vector marks the role updated, even an empty one.
     */
    public void setPermissions(Vector<Permission> permissions) {
        if(permissions != null) {
            Enumeration<Permission> e = permissions.elements();
            while(e.hasMoreElements()) {
                Permission permission = e.nextElement();
                this.permissions.put(permission.getName(), permission);
            }
            updated = true;
        }
    }

    public synchronized void grant(Permission permission) {
        if(permission != null) {
            if(permissions == null) {
                permissions = new Hashtable<String,Permission>();
            }
            // A permission whose name is already present is ignored, so the stored instance stays.
            if(!permissions.containsKey(permission.getName())) {
                permissions.put(permission.getName(), permission);
                updated = true;
            }
        }
    }

    /**
     * Removes by name, so any permission object with that name matches; the argument must not be
     * null.
     */
    public synchronized void revoke(Permission permission) {
        if(permissions != null) {
            if(permissions.remove(permission.getName()) != null) {
                updated = true;
            }
        }
    }

    public boolean isGranted(String name) {
        return permissions.containsKey(name);
    }

    public boolean isGranted(Permission permission) {
        return isGranted(permission.getName());
    }

    /**
     * Stops at the first permission of role that is not granted here, and a role with no
     * permissions yields true. Both calls dispatch dynamically, so a Security on either side
     * includes its roles' permissions.
     */
    public boolean isGrantedAll(Role role) {
        boolean restricted = true;
        Enumeration e = role.getPermissions();
        while(e.hasMoreElements() && restricted) {
            Permission root = (Permission)e.nextElement();
            restricted = isGranted(root);
        }
        return restricted;
    }

}
