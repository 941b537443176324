/*
 * Touchscreen user whose grants, revocations and security settings are all kept by its store. Each
 * isGranted overload picks an attendance in the same way. An attendance set on the user comes
 * first. Otherwise, when the store params MODULE_TIME_ATTENDANCE and FORCE_CHECK_ATTENDANCE are
 * both true, the clocked-in attendance is used. An attendance with a role decides by that role
 * alone; without a role or an attendance, the store's own grants decide, and a user with no store
 * is always denied.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.MappingFactory;
import com.selnoto.security.Security;
import com.selnoto.util.EventObject;

import java.util.Date;
import java.util.Map;

public class User extends com.selnoto.User {

    /**
     * When set, this attendance overrides the clocked-in lookup for every permission check. Being
     * transient, it is left out of Java serialization.
     */
    protected transient Attendance attendance = null;

    public User(Store store, long id) {
        super(store);
        this.id = id;
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        // Whatever store the superclass read sets, the user is rebound to Manager.getStore().
        this.setStore(Manager.getStore());
    }

    @Override
    public String toString() {
        return getName();
    }

    public void grant(Permission permission) {
        store.grant(this, permission);
    }

    public void grant(Role role) {
        store.grant(this, role);
    }

    public void revoke(Permission permission) {
        store.revoke(this, permission);
    }

    public void revoke(Role role) {
        store.revoke(this, role);
    }

    public boolean isGranted(String permission) {
        // The clocked-in lookup below assigns this local copy only, so the field is never filled
        // in by a permission check.
        Attendance attendance = this.attendance;
        if(attendance != null) {
            return isGranted(attendance, permission);
        }
        if (store != null) {
            // Boolean.parseBoolean yields true only for "true" in any letter case. A missing or
            // differently spelled param therefore falls back to the store's grants.
            if (Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE")) && Boolean.parseBoolean(store.getParam("FORCE_CHECK_ATTENDANCE"))
                    && (attendance = store.getClockedInAttendance(this)) != null)
                return isGranted(attendance, permission);
            else
                return isGranted((Attendance)null, permission);
        }
        return false;
    }

    private boolean isGranted(Attendance attendance, String permission) {
        if (attendance != null) {
            // An attendance role replaces the store's grants completely. A role that lacks the
            // permission denies it even if the store grants it to the user directly.
            Role role = (Role) attendance.getRole();
            if (role != null)
                return role.isGranted(permission);
            else
                return store.isGranted(this, permission);
        } else {
            return store.isGranted(this, permission);
        }
    }

    public boolean isGranted(Permission permission) {
        Attendance attendance = this.attendance;
        if(attendance != null) {
            return isGranted(attendance, permission);
        }
        if (store != null) {
            if (Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE")) && Boolean.parseBoolean(store.getParam("FORCE_CHECK_ATTENDANCE"))
                    && (attendance = store.getClockedInAttendance(this)) != null)
                return isGranted(attendance, permission);
            else
                return isGranted((Attendance)null, permission);
        }
        return false;
    }

    private boolean isGranted(Attendance attendance, Permission permission) {
        if (attendance != null) {
            Role role = (Role) attendance.getRole();
            if (role != null)
                return role.isGranted(permission);
            else
                return store.isGranted(this, permission);
        } else {
            return store.isGranted(this, permission);
        }
    }

    public boolean isGranted(Role aRole) {
        Attendance attendance = this.attendance;
        if(attendance != null) {
            return isGranted(attendance, aRole);
        }
        if (store != null) {
            if (Boolean.parseBoolean(store.getParam("MODULE_TIME_ATTENDANCE")) && Boolean.parseBoolean(store.getParam("FORCE_CHECK_ATTENDANCE"))
                    && (attendance = store.getClockedInAttendance(this)) != null)
                return isGranted(attendance, aRole);
            else
                return isGranted((Attendance)null, aRole);
        }
        return false;
    }

    private boolean isGranted(Attendance attendance, Role aRole) {
        if (attendance != null) {
            Role role = (Role) attendance.getRole();
            // With an attendance role, a role check passes only when the queried role is that
            // exact role.
            if (role != null)
                return role.equals(aRole);
            else
                return store.isGranted(this, aRole);
        } else {
            return store.isGranted(this, aRole);
        }
    }

    public Security getSecurity() {
        return store.getSecurity(this);
    }

    public void setSecurity(Security security) {
        store.setSecurity(this, security);
    }

    public Attendance getAttendance() {
        return attendance;
    }

    public void setAttendance(Attendance attendance) {
        this.attendance = attendance;
    }

    /**
     * Looks only at the clocked-in attendance in the given store, ignoring both the attendance
     * field and the store params. Without an attendance or a role, the result is false.
     */
    public boolean isWaitStaff(Store store) {
        Attendance attendance = store.getClockedInAttendance(this);
        if (attendance != null && attendance.getRole() != null)
            return attendance.getRole().isWaitStaff();
        else
            return false;
    }

    @Override
    public void deleted(EventObject eventObject) {
        // Reacts only when this user is the source of the event. A Date in the data becomes both
        // the disabled and the updated time; any other data sets created and updated to now. The
        // updated flag is cleared in every case.
        if (eventObject.getSource() == this) {
            if (eventObject.getData() != null && eventObject.getData() instanceof Date) {
                disabled = (Date) eventObject.getData();
                dateUpdated = (Date) eventObject.getData();
            } else
                dateCreated = dateUpdated = new Date();
            updated = false;
        }
    }

    @Override
    public com.selnoto.Store getStore() {
        return store;
    }

    @Override
    public com.selnoto.Store getStore(boolean refresh) {
        return store;
    }
}
