/*
 * The Selnoto constructor takes a snapshot from Manager of store, terminal, user, master/slave and
 * cash state, and gathers as much as it can before any exception. read and write move the same
 * fields to and from a Map; the three name lists are copied both ways and written only when
 * non-empty. equals and hashCode compare the same set of fields, which leaves out the store and
 * terminal ids and the capture date. So two snapshots of an unchanged state taken at different
 * times are equal.
 */
package com.selnoto.touchscreen.ui;

import com.codename1.compat.java.util.Objects;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Snapshot of a terminal's store, user and cash drawer status.
 */
public class TerminalStatus extends MappableAdapter {

    protected Long store;
    protected Long user;
    protected Long terminal;
    protected String storeName;
    protected String userName;
    protected String jobTitle;
    protected String terminalName;
    protected String masterIp;
    protected boolean master;
    protected Date date;
    protected boolean open;
    protected boolean disabled;
    protected boolean disabledByUser;
    protected boolean hasValidIP;
    /**
     * The three name lists start empty, not null, because write calls isEmpty on them without a
     * null check; a null passed to a setter would make write throw.
     */
    protected ArrayList<String> cashedInCashDrawers = new ArrayList<String>();
    protected ArrayList<String> usersNotCashedOut = new ArrayList<String>();
    protected ArrayList<String> terminalsNotReachable = new ArrayList<String>();

    /**
     * Leaves every field at its default, with empty lists and a null date; read then fills it.
     */
    public TerminalStatus() {
    }

    public TerminalStatus(Selnoto app) {
        this();
        // If there is no store, or it is not loaded, nothing is gathered and the object looks like
        // one from the no-arg constructor.
        if(Manager.getStore() != null && Manager.getStore().isLoaded()) {
            Store store = Manager.getStore();
            User user = Manager.getUser();
            Terminal terminal = Manager.getTerminal();
            // A null terminal gives a null id, an empty name, and false for both disabled flags.
            this.store = store == null ? null : store.getId();
            this.terminal = terminal == null ? null : terminal.getId();
            this.storeName = store == null ? "" : store.getName();
            this.terminalName = terminal == null ? "" : terminal.getName();
            // An empty string stands for "no master" rather than null.
            this.masterIp = Manager.getDynamicMasterSlave().getMaster() == null ? "" : Manager.getDynamicMasterSlave().getMaster().getHostAddress();
            this.master = Manager.getDynamicMasterSlave().isMaster();
            this.disabled = terminal == null ? false : terminal.isDisabled();
            this.disabledByUser = terminal == null ? false : terminal.isDisabledByUser();
            // False when Selnoto.getManager() returns null.
            this.hasValidIP = Selnoto.getManager() == null ? false : Selnoto.getManager().isHasValidIP();
            // The capture time is set before the try block, so it is kept even if gathering fails
            // below.
            this.date = new Date();        
            if(store != null) {
                try {
                    // The cash drawer and not-cashed-out user lists are filled only when the store
                    // is open; otherwise they stay empty.
                    open = store.isOpen();
                    if(open) {
                        // Any code that also synchronises on this lock cannot run while both
                        // enumerations happen.
                        synchronized(store.getCashInOutLock()) {
                            Enumeration en = store.getCashDrawers();
                            while(en.hasMoreElements()) {
                                CashDrawer cd = (CashDrawer)en.nextElement();
                                // Only drawers that the store reports as cashed in are listed, by
                                // name.
                                if(store.isCashedIn(cd)) {
                                    cashedInCashDrawers.add(cd.getName());
                                }
                            }
                            en = store.getUsersNotCashedOut().elements();
                            while(en.hasMoreElements()) {
                                User u = (User)en.nextElement();
                                usersNotCashedOut.add(u.getName());
                            }
                        }
                    }
                    if (user != null) {
                        // jobTitle is set only when the user's attendance role exists and
                        // isJobTitle is true; otherwise it stays null.
                        if(user != null && user.getAttendance() != null && user.getAttendance().getRole() != null && user.getAttendance().getRole().isJobTitle()) {
                            jobTitle = user.getAttendance().getRole().getName();
                        }
                        // These fields are set after jobTitle, so an exception in the attendance
                        // chain leaves both userName and user null.
                        this.userName = user == null ? null : user.getName();
                        this.user = user == null ? null : user.getId();
                    }
                    // This loop runs whether or not the store is open.
                    Enumeration<com.selnoto.Terminal> en = store.getTerminals();
                    while(en.hasMoreElements()) {
                        Terminal t = (Terminal)en.nextElement();
                        // A terminal counts as unreachable only if it is not this one, is not
                        // disabled, and is not connected. For example, take this terminal, a
                        // disabled disconnected one, and an enabled disconnected one: only the
                        // last is listed.
                        if(!t.equals(terminal) && !t.isDisabled() && !t.isConnected()) {
                            terminalsNotReachable.add(t.getName());
                        }
                    }
                } catch(Exception e) {
                    // Best effort: whatever was gathered so far is kept.
                }
            }
        }
    }

    /**
     * Each list is replaced with a copy only when its key is present; otherwise it keeps its
     * current value, which is an empty list on a fresh instance.
     */
    public void read(MappingFactory mf, Map map) throws Exception {
        super.read(mf, map);
        setStore(mf.getLong(map, "store"));
        setTerminal(mf.getLong(map, "terminal"));
        setStoreName(mf.getString(map, "storeName"));
        setTerminalName(mf.getString(map, "terminalName"));
        setMasterIp(mf.getString(map, "masterIp"));
        setMaster(mf.getBoolean(map, "master"));
        setUserName(mf.getString(map, "userName"));
        setUser(mf.getLong(map, "user"));
        setJobTitle(mf.getString(map, "jobTitle"));
        if(map.get("cashedInCashDrawers") != null) {
            setCashedInCashDrawers(new ArrayList<String>((List)map.get("cashedInCashDrawers")));
        }
        if(map.get("usersNotCashedOut") != null) {
            setUsersNotCashedOut(new ArrayList<String>((List)map.get("usersNotCashedOut")));
        }
        if(map.get("terminalsNotReachable") != null) {
            setTerminalsNotReachable(new ArrayList<String>((List)map.get("terminalsNotReachable")));
        }
        setDisabled(mf.getBoolean(map, "disabled"));
        setDisabledByUser(mf.getBoolean(map, "disabledByUser"));
        setHasValidIP(mf.getBoolean(map, "hasValidIP"));
        setOpen(mf.getBoolean(map, "open"));
        setDate(mf.getDate(map, "date"));
    }

    /**
     * The lists are written as fresh copies, so later changes to this object do not reach the
     * returned map, and the reverse holds too.
     */
    public Map write(MappingFactory mf, boolean addClass) {
        Map m = super.write(mf, addClass);
        mf.put(m, "store", getStore());
        mf.put(m, "terminal", getTerminal());
        mf.put(m, "storeName", getStoreName());
        mf.put(m, "terminalName", getTerminalName());
        mf.put(m, "masterIp", getMasterIp());
        mf.put(m, "master", isMaster());
        mf.put(m, "userName", getUserName());
        mf.put(m, "user", getUser());
        mf.put(m, "jobTitle", getJobTitle());
        // An empty list is left out of the map, which is why read treats an absent key as "keep
        // the empty list".
        if(!getCashedInCashDrawers().isEmpty()) {
            m.put("cashedInCashDrawers", new ArrayList<String>(getCashedInCashDrawers()));
        }
        if(!getUsersNotCashedOut().isEmpty()) {
            m.put("usersNotCashedOut", new ArrayList<String>(getUsersNotCashedOut()));
        }
        if(!getTerminalsNotReachable().isEmpty()) {
            m.put("terminalsNotReachable", new ArrayList<String>(getTerminalsNotReachable()));
        }
        mf.put(m, "disabled", isDisabled());
        mf.put(m, "disabledByUser", isDisabledByUser());
        mf.put(m, "hasValidIP", isHasValidIP());
        mf.put(m, "open", isOpen());
        mf.put(m, "date", getDate());
        return m;
    }

    public Long getStore() {
        return store;
    }

    public void setStore(Long store) {
        this.store = store;
    }

    public Long getTerminal() {
        return terminal;
    }

    public void setTerminal(Long terminal) {
        this.terminal = terminal;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public String getMasterIp() {
        return masterIp;
    }

    public void setMasterIp(String masterIp) {
        this.masterIp = masterIp;
    }

    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getUser() {
        return user;
    }

    public void setUser(Long user) {
        this.user = user;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public ArrayList<String> getCashedInCashDrawers() {
        return cashedInCashDrawers;
    }

    public void setCashedInCashDrawers(ArrayList<String> cashedInCashDrawers) {
        this.cashedInCashDrawers = cashedInCashDrawers;
    }

    public ArrayList<String> getUsersNotCashedOut() {
        return usersNotCashedOut;
    }

    public void setUsersNotCashedOut(ArrayList<String> usersNotCashedOut) {
        this.usersNotCashedOut = usersNotCashedOut;
    }

    public ArrayList<String> getTerminalsNotReachable() {
        return terminalsNotReachable;
    }

    public void setTerminalsNotReachable(ArrayList<String> terminalsNotReachable) {
        this.terminalsNotReachable = terminalsNotReachable;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabledByUser() {
        return disabledByUser;
    }

    public void setDisabledByUser(boolean disabledByUser) {
        this.disabledByUser = disabledByUser;
    }

    public boolean isHasValidIP() {
        return hasValidIP;
    }

    public void setHasValidIP(boolean hasValidIP) {
        this.hasValidIP = hasValidIP;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Uses the same fields as equals, starting at 7 and multiplying by 47 at each step, so equal
     * objects always produce equal hashes. The store and terminal ids and the date are left out.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 47 * hash + Objects.hashCode(this.storeName);
        hash = 47 * hash + Objects.hashCode(this.terminalName);
        hash = 47 * hash + Objects.hashCode(this.masterIp);
        hash = 47 * hash + (this.master ? 1 : 0);
        hash = 47 * hash + Objects.hashCode(this.userName);
        hash = 47 * hash + Objects.hashCode(this.user);
        hash = 47 * hash + Objects.hashCode(this.jobTitle);
        hash = 47 * hash + Objects.hashCode(this.cashedInCashDrawers);
        hash = 47 * hash + Objects.hashCode(this.usersNotCashedOut);
        hash = 47 * hash + Objects.hashCode(this.terminalsNotReachable);
        hash = 47 * hash + (this.disabled ? 1 : 0);
        hash = 47 * hash + (this.disabledByUser ? 1 : 0);
        hash = 47 * hash + (this.hasValidIP ? 1 : 0);
        hash = 47 * hash + (this.open ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the five booleans first, then the strings, user id and lists; it stops at the
        // first difference.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same runtime class, so a subclass instance is never equal to a plain
        // TerminalStatus.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TerminalStatus other = (TerminalStatus) obj;
        if (this.master != other.master) {
            return false;
        }
        if (this.disabled != other.disabled) {
            return false;
        }
        if (this.disabledByUser != other.disabledByUser) {
            return false;
        }
        if (this.hasValidIP != other.hasValidIP) {
            return false;
        }
        if (this.open != other.open) {
            return false;
        }
        if (!Objects.equals(this.storeName, other.storeName)) {
            return false;
        }
        if (!Objects.equals(this.terminalName, other.terminalName)) {
            return false;
        }
        if (!Objects.equals(this.masterIp, other.masterIp)) {
            return false;
        }
        if (!Objects.equals(this.userName, other.userName)) {
            return false;
        }
        if (!Objects.equals(this.jobTitle, other.jobTitle)) {
            return false;
        }
        if (!Objects.equals(this.user, other.user)) {
            return false;
        }
        // List equality depends on order, so ["A","B"] and ["B","A"] make two snapshots unequal.
        if (!Objects.equals(this.cashedInCashDrawers, other.cashedInCashDrawers)) {
            return false;
        }
        if (!Objects.equals(this.usersNotCashedOut, other.usersNotCashedOut)) {
            return false;
        }
        if (!Objects.equals(this.terminalsNotReachable, other.terminalsNotReachable)) {
            return false;
        }
        return true;
    }
    
}
