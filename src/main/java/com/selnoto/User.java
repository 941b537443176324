/*
 * Represents an employee account: it extends Contact with pay and tip settings, a compensation
 * limit, hire and fire details, a locale, four Base64-stored byte arrays and a string parameter
 * map held in a ParamsAdapter. read() loads these fields from a MappingFactory map and write()
 * builds the same shape back. When the mapping root is a Store, both methods also carry that
 * store's permission and role ids, and read() makes the store's security match that list exactly.
 * Every access-control call goes through Store, which holds the per-user Security. Setters raise
 * the inherited updated flag so the persistence layer knows the record changed.
 */
package com.selnoto;

import com.codename1.io.Log;
import com.codename1.util.Base64;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.security.Permission;
import com.selnoto.security.Role;
import com.selnoto.security.Security;
import com.selnoto.util.EventObject;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"rawtypes", "unchecked"})
public class User extends Contact implements DeleteVetoListener, Params {
    // Holds both persistent and transient parameters; every Params method below delegates here,
    // and the add/remove wrappers set updated only when the content actually changes.
    protected ParamsAdapter params = new ParamsAdapter();
    protected int tipWeight = 0;
    protected long hourlyWages = 0;
    protected boolean tipCredit = false;
    protected long maxComp = -1;
    protected String employeeNumber = null;
    protected Store store = null;
    protected Date dateHired = null;
    protected Date dateFired = null;
    protected String reasonFired = null;
    protected String locale = null;
    protected byte[] track1 = null;
    protected byte[] track2 = null;
    protected byte[] track3 = null;
    protected byte[] fmd = null;

    public User() {
    }

    // A store set here lets getStore(true) skip its first polling loop.
    public User(Store store) {
        this();
        this.store = store;
    }

    // Absent dates, reason and byte arrays become null, so stale values are cleared rather than
    // kept; the Base64 text is decoded from its UTF-8 bytes.
    public void read(MappingFactory mf, Map map) throws Exception {
        super.read(mf, map);
        setTipWeight(mf.getInteger(map, "tipWeight"));
        setHourlyWages(mf.getLong(map, "hourlyWages"));
        setTipCredit(mf.getBoolean(map, "tipCredit"));
        setMaxComp(mf.getLong(map, "maxComp"));
        setEmployeeNumber((String)map.get("employeeNumber"));
        // The store is resolved by its numeric id through the factory, using the map's @url entry
        // as the source.
        if (map.get("store") != null) setStore(mf.get(Store.class, mf.getLong(map, "store"), mf.getString(map, "@url")));
        setDateHired(map.get("dateHired") == null ? null : mf.getDate(map,"dateHired"));
        setDateFired(map.get("dateFired") == null ? null : mf.getDate(map,"dateFired"));
        setReasonFired(map.get("reasonFired") == null ? null : (String)map.get("reasonFired"));
        setLocale((String)map.get("locale"));
        if (map.get("track1") != null) setTrack1(Base64.decode(((String)map.get("track1")).getBytes("UTF-8")));
        else setTrack1(null); 
        if (map.get("track2") != null) setTrack2(Base64.decode(((String)map.get("track2")).getBytes("UTF-8")));
        else setTrack2(null); 
        if (map.get("track3") != null) setTrack3(Base64.decode(((String)map.get("track3")).getBytes("UTF-8")));
        else setTrack3(null); 
        if (map.get("fmd") != null) setFmd(Base64.decode(((String)map.get("fmd")).getBytes("UTF-8")));
        else setFmd(null); 
        // Parameters end up mirroring the map: incoming keys are added, and then any key not in
        // the map is dropped. For example, current {A,B} and incoming {B,C} gives {B,C}, with
        // updated set only if something changed.
        final Map params = map.get("params") == null ? new HashMap() : (Map)map.get("params");
        ArrayList<String> obsoleteParams = new ArrayList<String>();
        for (Map.Entry e : ((Set<Map.Entry>)params.entrySet())) addParam((String)e.getKey(), (String)e.getValue());
        // Keys are collected first so that entries are not removed while the key set is still
        // being walked.
        for (String param : getParamKeySet()) if (!params.containsKey(param)) obsoleteParams.add(param);
        for (String param : obsoleteParams) removeParam(param);
        Map securityMap = (Map)map.get("security");
        // Ids are compared as decimal strings. A missing security map or list counts as empty,
        // which revokes every permission the user holds.
        List permissions = (securityMap != null && securityMap.get("permissions") != null) ?
                (List)securityMap.get("permissions") : (List)new ArrayList();
        // Security is per store, so it is only synced when the object being mapped is a Store.
        if (mf.getMainMappable() instanceof Store) {
            Store store = (Store)mf.getMainMappable();
            if (getSecurity(store) != null) {
                // Example: held ids 5 and 7 with list ["7","9"] revokes 5, and then the next loop
                // grants 7 and 9.
                for (Permission permission : getSecurity(store).getPermissionsVector()) {
                    if (!permissions.contains(Long.toString(permission.getId()))) revoke(store, permission);
                }
            }
            for (Iterator it = permissions.iterator(); it.hasNext();) grant(store, mf.get(Permission.class, (String)it.next(), mf.getString(map, "@url")));
            List roles = (securityMap != null && securityMap.get("roles") != null) ?
                (List)securityMap.get("roles") : (List)new ArrayList();
            if (getSecurity(store) != null) {
                Enumeration roleEnum = getSecurity(store).getRoles();
                while (roleEnum.hasMoreElements()) {
                    final Role role = (Role)roleEnum.nextElement();
                    // A role missing from the list is both revoked and deleted through the
                    // factory, not just detached.
                    if (!roles.contains(Long.toString(role.getId()))) {
                        revoke(store, role);
                        mf.delete(role);
                    }
                }
            }
            for (Iterator it = roles.iterator(); it.hasNext();) grant(store, mf.get(Role.class, (String)it.next(), mf.getString(map, "@url")));
        }
    }    
    
    // Optional fields whose value is null are left out, and read() turns an absent key back into
    // null. getStore(false) is used so that writing never blocks waiting for the store.
    public Map write(MappingFactory mf, boolean deep) {
        final Map map = super.write(mf, deep);
        mf.put(map, "tipWeight", getTipWeight());
        mf.put(map, "hourlyWages", getHourlyWages());
        mf.put(map, "tipCredit", isTipCredit());
        mf.put(map, "maxComp", getMaxComp());
        mf.put(map, "employeeNumber", getEmployeeNumber());
        if (getStore(false) != null) mf.put(map, "store", getStore(false).getId());
        if (getDateHired() != null) mf.put(map, "dateHired", getDateHired());
        if (getDateFired() != null) mf.put(map, "dateFired", getDateFired());
        if (getReasonFired() != null) mf.put(map, "reasonFired", getReasonFired());
        mf.put(map, "locale", getLocale());
        if (getTrack1() != null) mf.put(map, "track1", new String(Base64.encode(getTrack1())));
        if (getTrack2() != null) mf.put(map, "track2", new String(Base64.encode(getTrack2())));
        if (getTrack3() != null) mf.put(map, "track3", new String(Base64.encode(getTrack3())));
        if (getFmd() != null) mf.put(map, "fmd", new String(Base64.encode(getFmd())));
        // The copy is written only when there is at least one parameter. read() treats a missing
        // params key as empty and removes everything.
        if (getParamCount() > 0) map.put("params", new HashMap(getParams()));
        if (mf.getMainMappable() instanceof Store) {
            Security security = getSecurity((Store)mf.getMainMappable());
            if (security != null) {
                Map securityMap = new HashMap();
                // The security map is added even when both lists end up absent; read() then
                // revokes all permissions and roles.
                map.put("security", securityMap);
                if (security.hasPermissions()) {
                    ArrayList permissions = new ArrayList();
                    securityMap.put("permissions", permissions);
                    for (Permission permission : security.getPermissionsVector()) permissions.add(Long.toString(permission.getId()));
                }
                if (security.getRoles().hasMoreElements()) {
                    ArrayList roles = new ArrayList();
                    securityMap.put("roles", roles);
                    Enumeration e = security.getRoles();
                    while (e.hasMoreElements()) roles.add(Long.toString(((Role)e.nextElement()).getId()));
                }
            }
        }
        return map;
    }

    // grant and revoke only forward to the store, which owns this user's Security.
    public void grant(Store store, Permission permission) {
        store.grant(this, permission);
    }

    public void grant(Store store, Role role) {
        store.grant(this, role);
    }

    public void revoke(Store store, Permission permission) {
        store.revoke(this, permission);
    }

    public void revoke(Store store, Role role) {
        store.revoke(this, role);
    }

    public void setEmployeeNumber(String employeeNumber) {
        this.employeeNumber = employeeNumber ;
        updated = true;
    }
    
    public String getEmployeeNumber() {
        return employeeNumber;
    }

    public Store getStore() {
        return getStore(true);
    }
    
    // With delay true, and unless the user is disabled with no store, this polls once a second
    // until the store is set and then until it reports loaded, blocking the calling thread
    // indefinitely. Sleep exceptions are logged and the loop continues. With delay false it
    // returns the field at once.
    public Store getStore(boolean delay) {
        if (!isDisabled() || this.store != null) {
            while (delay && store == null) try { Thread.sleep(1000); } catch (Exception e) { Log.e(e); }
            while (delay && !store.isLoaded()) try { Thread.sleep(1000); } catch (Exception e) { Log.e(e); }
        }
        return store;
    }
    
    public void setStore(Store store) {
        this.store = store;
    }

    public void setTipWeight(int tipWeight) {
        this.tipWeight = tipWeight;
        updated = true;
    }

    // Only a real change is applied. A non-zero hourly rate drops the ANNUAL_WAGES parameter, so
    // switching from 0 to 1500 clears annual pay. Setting 0 leaves annual pay untouched.
    public void setHourlyWages(long hourlyWages) {
        if (this.hourlyWages != hourlyWages) {
            if (hourlyWages != 0) removeParam("ANNUAL_WAGES");
            this.hourlyWages = hourlyWages;
            updated = true;
        }
    }

    public long getHourlyWages() {
        return hourlyWages;
    }

    public boolean isHourlyWages() {
        return hourlyWages != 0;
    }

    public void setTipCredit(boolean tipCredit) {
        if (this.tipCredit != tipCredit) {
            this.tipCredit = tipCredit;
            updated = true;
        }
    }

    public boolean isTipCredit() {
        return tipCredit;
    }

    // Annual pay lives in a parameter as a decimal string; an empty string counts as not set.
    public boolean isAnnualWages() {
        return getParam("ANNUAL_WAGES") != null && getParam("ANNUAL_WAGES").length() > 0;
    }

    public void setAnnualWages(long annualWages) {
        // Zero removes the parameter. Neither branch changes hourlyWages, and updated is set
        // through addParam/removeParam.
        if (annualWages == 0) removeParam("ANNUAL_WAGES");
        else addParam("ANNUAL_WAGES", Long.toString(annualWages));
    }
    
    public long getAnnualWages() {
        // Long.parseLong throws if the stored text is not a number.
        return isAnnualWages() ? Long.parseLong(getParam("ANNUAL_WAGES")) : 0;
    }    
    
    public void setMaxComp(long maxComp) {
        if (this.maxComp != maxComp) {
            this.maxComp = maxComp;
            updated = true;
        }
    }

    public long getMaxComp() {
        return maxComp;
    }

    public int getTipWeight() {
        return tipWeight;
    }

    // Uses this user's own store field rather than a parameter; no store or no Security yields
    // false.
    public boolean isRoot() {
        Security security = store == null ? null : store.getSecurity(this);
        return security == null ? false : security.isGranted("ROOT");
    }

    public boolean isSuperUser() {
        Security security = store == null ? null : store.getSecurity(this);
        // ROOT also counts as super user.
        return security == null ? false : (security.isGranted("SUPER_USER") || security.isGranted("ROOT"));
    }

    public boolean isGranted(Store store, String permission) {
        return store.isGranted(this, permission);
    }

    public boolean isGranted(Store store, Permission permission) {
        return store.isGranted(this, permission);
    }

    public boolean isGranted(Store store, Role role) {
        return store.isGranted(this, role);
    }

    // Returns true for a role with no permissions, and stops at the first permission the user
    // lacks.
    public boolean isGrantedAll(Store store, Role role) {
        boolean result = true;
        for (Enumeration e = role.getPermissions(); e.hasMoreElements() && result;) {
            Permission permission = (Permission)e.nextElement();
            if (!isGranted(store, permission)) result = false;
        }
        return result;
    }
    
    // A user with no Security in the store has zero job titles.
    public int getJobTitleCount(Store store) {
        int count = 0;
        final Security security = getSecurity(store);
        if (security != null) {
            for (Enumeration e = getSecurity(store).getRoles();e.hasMoreElements();){
                if (((Role)e.nextElement()).isJobTitle()) count++;
            }
        }
        return count;
    }
    
    public Security getSecurity(Store store) {
        return store.getSecurity(this);
    }
    
    public void setSecurity(Store store, Security security) {
        store.setSecurity(this, security);
    }
    
    public void writeSecurity(MappingFactory mf, Store store, Map map) {
    }
    
    public Date getDateHired() {
        return dateHired;
    }

    public void setDateHired(Date dateHired) {
        this.dateHired = dateHired ;
        updated = true;
    }
    
    public Date getDateFired() {
        return dateFired;
    }

    public void setDateFired(Date dateFired) {
        this.dateFired = dateFired ;
        updated = true;
    }
    
    public String getReasonFired() {
        return reasonFired;
    }

    public void setReasonFired(String reasonFired) {
        this.reasonFired = reasonFired ;
        updated = true;
    }

    public void setHomeNumber(String homeNumber) {
        // Null is stored as an empty string so the field is never null after this call.
        this.homeNumber = homeNumber == null ? "" : homeNumber ;
        updated = true;
    }
    
    public void setCellNumber(String cellNumber) {
        this.cellNumber = cellNumber == null ? "" : cellNumber ;
        updated = true;
    }
    
    // Never vetoes: the body is empty and throws nothing.
    public void deleting(EventObject e) throws DeleteVetoException {
    }
    
    public void deleted(EventObject e) {
        // Events for other objects are ignored. A Date payload means a soft delete, which stamps
        // disabled and dateUpdated with that date. Otherwise the id resets to -1 and both
        // timestamps become now. In both cases updated is cleared.
        if (e.getSource() == this) {
            if (e.getData() != null && e.getData() instanceof Date) {             
                disabled = (Date)e.getData();
                dateUpdated = (Date)e.getData();
            } else {
                id = -1L;
                dateCreated = dateUpdated = new Date();
            }
            updated = false;
        }
    }
    
    // Orders by upper-cased name, padding, then id as text, so ties fall back to hashCode, and a
    // non-User throws ClassCastException. The id compares as a string: "BOB          10" sorts
    // before "BOB          9" because '1' < '9'.
    public int compareTo(Object o) {
        int result = 0;
        if (!equals(o)) {
            if (o instanceof User) {
                final String l = (getName() + "          " + getId()).toUpperCase();
                final String r = (((User)o).getName() + "          " + ((User)o).getId()).toUpperCase();
                result = l.compareTo(r);
                if (result == 0) {
                    if (hashCode() < o.hashCode()) {
                        result = -1;
                    } else if (hashCode() != o.hashCode()) {
                        result = 1;
                    }
                }
            } else throw new ClassCastException();
        }
        return result;
    }

    public String getLocale() {
        return locale;
    }
    
    public void setLocale(String locale) {
        // Sets updated only when the value really changes, treating null-to-value and
        // value-to-null as changes.
        if ((this.locale == null && locale != null) || (this.locale != null && locale == null) ||
                (this.locale != null && locale != null && !this.locale.equals(locale))) {
            this.locale = locale;
            updated = true;
        }
    }
    
    public ResourceBundle getResourceBundle() {
        // Passes the locale through as is, including null.
        return ResourceBundle.getInstance(getLocale());
    }
    
    public void setTrack1(byte[] track1) {
        this.track1 = track1;
        updated = true;        
    }

    public byte[] getTrack1() {
        return track1;
    }

    public void setTrack2(byte[] track2) {
        this.track2 = track2;
        updated = true;        
    }
    
    public byte[] getTrack2() {
        return track2;
    }

    public void setTrack3(byte[] track3) {
        this.track3 = track3;
        updated = true;        
    }
    
    public byte[] getTrack3() {
        return track3;
    }
    
    public void setFmd(byte[] fmd) {
        this.fmd = fmd;
        updated = true;        
    }
    
    public byte[] getFmd() {
        return fmd;
    }

    public String addParam(String key, String value) {
        final String oldValue = params.addParam(key, value);
        // Sets updated for a new key or a different value; re-adding the same value leaves it
        // unchanged.
        if (oldValue == null || !oldValue.equals(value)) updated = true;
        return oldValue;
    }

    public String removeParam(String key) {
        final String oldValue = params.removeParam(key);
        if (oldValue != null) updated = true;
        return oldValue;
    }

    public Date getParamDateUpdated() {
        return params.getParamDateUpdated();
    }

    public String addTransientParam(String key, String value) {
        // Unlike addParam, this sets updated even if the value is unchanged.
        updated = true;
        return params.addTransientParam(key, value);
    }

    public String removeTransientParam(String key) {
        final String oldValue = params.removeTransientParam(key);
        if (oldValue != null) updated = true;
        return oldValue;
    }

    public Date getTransientParamDateUpdated() {
        return params.getTransientParamDateUpdated();
    }

    public Set<String> getParamKeys() {
        return params.getParamKeys();
    }

    public Set<String> getParamKeys(String startsWith) {
        return params.getParamKeys(startsWith);
    }

    public Set<String> getParamKeySet() {
        return params.getParamKeySet();
    }

    public Set<String> getParamKeySet(String startsWith) {
        return params.getParamKeySet(startsWith);
    }

    public String getParam(String key) {
        return params.getParam(key);
    }

    public Set<String> getTransientParamKeys() {
        return params.getTransientParamKeys();
    }

    public Set<String> getTransientParamKeys(String startsWith) {
        return params.getTransientParamKeys(startsWith);
    }

    public String getTransientParam(String key) {
        return params.getTransientParam(key);
    }

    public boolean containsKey(String key) {
        return params.containsKey(key);
    }

    public boolean containsTransientKey(String key) {
        return params.containsTransientKey(key);
    }

    public boolean containsTransientValue(String value) {
        return params.containsTransientValue(value);
    }

    public boolean containsValue(String value) {
        return params.containsValue(value);
    }

    public boolean equalsParams(HashMap params) {
        return this.params.equals(params);
    }

    public int getParamCount() {
        return params.getParamCount();
    }

    public int getParamCount(String startsWith) {
        return params.getParamCount(startsWith);
    }

    public HashMap<String, String> getParams() {
        return params.getParams();
    }

    public int getTransientParamCount() {
        return params.getTransientParamCount();
    }

    public int getTransientParamCount(String startsWith) {
        return params.getTransientParamCount(startsWith);
    }

    // Unlike addParam and removeParam, these delegating methods do not touch updated.
    public boolean removeAllParams() {
        return params.removeAllParams();
    }

    public void setParamDateUpdated(Date paramDateUpdated) {
        params.setParamDateUpdated(paramDateUpdated);
    }

    public void setParams(HashMap<String, String> params) {
        this.params.setParams(params);
    }

    public void setTransientParamDateUpdated(Date transientParamDateUpdated) {
        params.setTransientParamDateUpdated(transientParamDateUpdated);
    }

    public String addBooleanParam(String key, boolean b) {
        // true is stored as "true" and false removes the key; getBooleanParam reads a missing key
        // as false, because Boolean.parseBoolean(null) is false.
        return b == true ? addParam(key, Boolean.toString(b)) : removeParam(key);
    }

    public boolean getBooleanParam(String key) {
        return Boolean.parseBoolean(getParam(key));
    }

    public void setMainContact(Store store, Boolean mainContact) {
        // The flag is kept per store under "MAIN_CONTACT_" plus the store id, for example
        // MAIN_CONTACT_42. A null Boolean throws on unboxing.
        if (mainContact){
            addParam("MAIN_CONTACT_"+store.getId(), mainContact.toString());
        }else{
            removeParam("MAIN_CONTACT_"+store.getId());
        }
    }
    
    public boolean isMainContact(Store store){
        return Boolean.parseBoolean(getParam("MAIN_CONTACT_"+store.getId()));
    }
    
}
