// Stand-in for the back-office store server's store: the model store it serves, with its users and permissions.
package storeserver;

import com.selnoto.Attendance;
import com.selnoto.AuthRequest;
import com.selnoto.CashInOut;
import com.selnoto.Store;
import com.selnoto.User;
import com.selnoto.UserManager;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.Serializable;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.db.Serializer;
import com.selnoto.security.Permission;
import com.selnoto.security.PermissionManager;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The store as the server keeps it: the model store (the registry of its objects) acting as the
 * user and permission manager of its mapping factory, the date of its last change (the dateUpdated
 * of the DataResponses it serves) and the ids it hands out.
 */
public class ServerStore extends Store implements UserManager, PermissionManager {

    protected Date storeDateUpdated = new Date(0);
    protected long lastId = 0;

    public ServerStore() {
    }

    /**
     * The stations know the store as the model store.
     */
    @Override
    public Map write(MappingFactory factory, boolean limitToMain) {
        Map map = super.write(factory, limitToMain);
        factory.put(map, "@class", Store.class.getName());
        return map;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public Date getStoreDateUpdated() {
        return storeDateUpdated;
    }

    public void setStoreDateUpdated(Date storeDateUpdated) {
        this.storeDateUpdated = storeDateUpdated;
    }

    /**
     * Marks an object as changed now, so the next sync of every station carries it. What the
     * server holds is saved, so it is not "updated" (pending) as a station's own change is.
     */
    public void changed(SerializableAdapter object) {
        Date now = new Date();
        if (now.getTime() <= storeDateUpdated.getTime()) {
            now = new Date(storeDateUpdated.getTime() + 1);
        }
        object.setDateUpdated(now);
        object.setUpdated(false);
        storeDateUpdated = now;
    }

    /**
     * Gives a new object the next free id, as a database would on its first write.
     */
    public void assignId(SerializableAdapter object) {
        if (object.isNew()) {
            object.written(new EventObject(object, Long.toString(nextId())));
        }
    }

    public synchronized long nextId() {
        return ++lastId;
    }

    public void seenId(long id) {
        if (id > lastId) {
            lastId = id;
        }
    }

    /**
     * Registers an object with the store as the stations' mapping factory does: the store listens
     * to its writes and deletes and the first write files it under its id. Attendance, auth
     * requests and cash in/outs are kept in their lists. Returns the object already held under
     * the same id (or remote id) when there is one.
     */
    public Serializable keep(Serializable object) throws Exception {
        Hashtable table = getTable(object);
        if (table != null) {
            Serializable held = (Serializable)table.get(object.getId());
            if (held != null) {
                return held;
            }
            Serializer serializer = object.getSerializer();
            serializer.addWriteListener(this);
            serializer.addDeleteListener(this);
            serializer.write();
        } else if (object instanceof Attendance) {
            Attendance held = getAttendance(object.getId(), ((Attendance)object).getRemoteId());
            if (held != null) {
                return held;
            }
            add((Attendance)object);
        } else if (object instanceof AuthRequest) {
            AuthRequest held = getAuthRequest(((AuthRequest)object).getRemoteId());
            if (held != null) {
                return held;
            }
            add((AuthRequest)object);
        } else if (object instanceof CashInOut) {
            CashInOut held = object.getId() == -1 ? null : getCashInOut(object.getId(), null, null, null, null);
            if (held != null) {
                return held;
            }
            add((CashInOut)object);
        }
        seenId(object.getId());
        return object;
    }

    public Attendance getAttendance(long id, String remoteId) {
        for (Enumeration<Attendance> e = getAttendance(); e.hasMoreElements();) {
            Attendance attendance = e.nextElement();
            if ((id != -1 && attendance.getId() == id) || (remoteId != null && remoteId.equals(attendance.getRemoteId()))) {
                return attendance;
            }
        }
        return null;
    }

    /**
     * The user's open attendance (clocked in, not out), or null.
     */
    public Attendance getOpenAttendance(User user) {
        for (Enumeration<Attendance> e = getAttendance(); e.hasMoreElements();) {
            Attendance attendance = e.nextElement();
            if (attendance.isClockedIn() && !attendance.isDisabled() && user.equals(attendance.getUser())) {
                return attendance;
            }
        }
        return null;
    }

    public boolean isOpen() {
        return openedById != -1;
    }

    /**
     * Opens the business day.
     */
    public void open(User user, Date date, long creditCardDiscountRate, long onlineCreditCardDiscountRate, long debitCardDiscountRate, Map<String, String> rates) {
        setOpenedBy(user);
        setOpenedOn(date == null ? new Date() : date);
        setCreditCardDiscountRate(creditCardDiscountRate);
        setOnlineCreditCardDiscountRate(onlineCreditCardDiscountRate);
        setDebitCardDiscountRate(debitCardDiscountRate);
        if (rates != null && !rates.isEmpty()) {
            HashMap<String, Long> exchangeRates = new HashMap<String, Long>();
            for (Map.Entry<String, String> entry : rates.entrySet()) {
                exchangeRates.put(entry.getKey(), Long.valueOf(entry.getValue()));
            }
            setExchangeRates(exchangeRates);
        }
        changed(this);
    }

    /**
     * Closes the business day; the next one is a new batch, as on the stations. Returns the
     * closing date.
     */
    public Date close(User user) {
        Date now = new Date();
        setLastClose(now);
        setClosedBy(user);
        setOpenedBy(null);
        setOpenedOn(null);
        setBatchId(getBatchId() + 1);
        changed(this);
        return now;
    }

    // UserManager

    public User getUser(long userId) {
        return users.get(userId);
    }

    public User getUser(Store store, String pin) {
        for (User user : getUsers()) {
            if (pin != null && pin.equals(user.getEmployeeNumber())) {
                return user;
            }
        }
        return null;
    }

    public boolean isClockInAllowed(Store store, User user, Date dateClock) {
        return user != null && !user.isDisabled() && getOpenAttendance(user) == null;
    }

    public Collection<User> getUsers(Store store) {
        return store == this ? getUsers() : new ArrayList<User>();
    }

    public Collection<User> getStoreGroupDisabledUsers(Store store) {
        return store == this ? getStoreGroupDisabledUsers() : new ArrayList<User>();
    }

    // PermissionManager

    public Permission getPermission(long id) {
        return permissions.get(id);
    }

    public Enumeration<Permission> getPermissions() {
        return permissions.elements();
    }
}
