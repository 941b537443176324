/*
 * Maintains locks on users, the system and cash drawers across terminals, using the event service
 * of its superclass. Each lock call broadcasts a lock event through super.start and records the
 * target locally. When checkLogin finds someone logged in, it applies an unlock instead. Incoming
 * messages reach fireEvent, which updates the local vectors and flag before passing the message
 * on. The is*Locked queries keep a lock only while wasReceived still sees a matching lock event
 * within the threshold, and they drop lapsed targets.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.event.EventClientEndPointProvider;
import com.selnoto.event.EventMessage;
import com.selnoto.net.RemoteLockManagerWSEvent;
import com.selnoto.util.Status;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

@SuppressWarnings("serial")
public class RemoteLockManagerWS extends com.selnoto.net.RemoteLockManagerWS implements RemoteLockManager {

    /**
     * These class names serve both as monitored event keys and as the keys given to wasReceived.
     * Only the three lock types are registered, not the unlock types.
     */
    private static String lockUserEventClassName = LockUserEvent.class.getName();
    private static String lockSystemEventClassName = LockSystemEvent.class.getName();
    private static String lockCashDrawerEventClassName = LockCashDrawerEvent.class.getName();

    /**
     * How far back wasReceived may look for a lock event before a held lock counts as lapsed.
     */
    protected long threshold;
    /**
     * Targets locked on this terminal. Unlock events remove them, and so do the is*Locked checks
     * once a lock lapses.
     */
    protected Vector<User> lockedUsers;
    protected boolean lockedSystem;
    protected Vector<CashDrawer> lockedCashDrawers;

    @SuppressWarnings({ "unchecked" })
    public RemoteLockManagerWS(EventClientEndPointProvider eventClientEndPointProvider) {
        super(eventClientEndPointProvider);
        // Read before setSleepInterval(2000) below, so the threshold is three times the interval
        // inherited from the superclass, not three times 2000.
        threshold = getSleepInterval() * 3; // three sleep intervals
        lockedUsers = new Vector<User>();
        lockedSystem = false;
        lockedCashDrawers = new Vector<CashDrawer>();
        addMonitoredEvent(lockUserEventClassName);
        addMonitoredEvent(lockSystemEventClassName);
        addMonitoredEvent(lockCashDrawerEventClassName);  
        setSleepInterval(2000);
    }

    @Override
    public void start(Object event) {
        try {
            super.start("RemoteLockEventManagerWS", (RemoteLockManagerWSEvent)event);
        } catch(Exception ex) {
            Log.e(ex);
        }
    }

    @Override
    public long getThreshold() {
        return threshold;
    }

    @Override
    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    @Override
    public void fireEvent(EventMessage eventMessage) {
        try {
            if(eventMessage instanceof LockUserEvent) {
                LockUserEvent lockUserEvent = (LockUserEvent)eventMessage;
                User user = Manager.getStore().getUser(lockUserEvent.getId());
                if(!lockedUsers.contains(user)) {
                    // A user logged in on this terminal is not added to the list by a lock
                    // message.
                    if(!Selnoto.isLoggedIn(user)) {
                        lockedUsers.addElement(user);
                    }
                }
            } else if(eventMessage instanceof UnLockUserEvent) {
                UnLockUserEvent unLockUserEvent = (UnLockUserEvent)eventMessage;
                User user = Manager.getStore().getUser(unLockUserEvent.getId());
                lockedUsers.remove(user);
            } else if(eventMessage instanceof LockSystemEvent) {
                if(!lockedSystem) {
                    if(!Selnoto.isLoggedIn()) {
                        lockedSystem = true;
                    }
                }
            } else if(eventMessage instanceof UnLockSystemEvent) {
                if(lockedSystem) {
                    lockedSystem = false;
                }
            } else if(eventMessage instanceof LockCashDrawerEvent) {
                LockCashDrawerEvent lockCashDrawerEvent = (LockCashDrawerEvent)eventMessage;
                CashDrawer cashDrawer = (CashDrawer)Manager.getStore().getCashDrawer(lockCashDrawerEvent.getId());
                if(!lockedCashDrawers.contains(cashDrawer)) {
                    // Locks the drawer when it belongs to another terminal, or when it belongs
                    // here but nobody is logged in.
                    if(!Manager.getTerminal().contains(cashDrawer) || !Selnoto.isLoggedIn()) {
                        lockedCashDrawers.addElement(cashDrawer);
                    }
                }
            } else if(eventMessage instanceof UnLockCashDrawerEvent) {
                UnLockCashDrawerEvent unLockCashDrawerEvent = (UnLockCashDrawerEvent)eventMessage;
                CashDrawer cashDrawer = (CashDrawer)Manager.getStore().getCashDrawer(unLockCashDrawerEvent.getId());
                lockedCashDrawers.remove(cashDrawer);
            }
        } catch(Exception ex) {
            Log.e(ex);
        }
        super.fireEvent(eventMessage);
    }

    @Override
    public boolean lockUser(User user, boolean checkLogin, boolean force, Status status) {
        boolean lockUser = false;
        try {
            LockUserEvent lockUserEvent = new LockUserEvent(user.getId());
            lockUserEvent.setSourceId(Manager.getTerminal().getId());
            lockUserEvent.setHostAddress(Manager.getTerminal().getNetworkName());
            lockUserEvent.setDate(new Date());
            super.start("RemoteLockEventManagerWS", lockUserEvent);

            if(!lockedUsers.contains(user)) {
                if(!checkLogin || !Manager.getStoreManager().isLoggedIn(user, force, status)) {
                    lockedUsers.addElement(user);
                } else {
                    unLockUser(user);
                    return lockUser;
                }
            }
            lockUser = true;
        } catch(Exception ex) {
            Log.e(ex);
            status.setError(true);
            status.setMessage(ex.getMessage());
        }
        return lockUser;
    }

    @Override
    public void unLockUser(User user) {
        // Stops the service, then applies the unlock through fireEvent, which removes the user and
        // passes the event on.
        shutdown();
        try {
            UnLockUserEvent unLockUserEvent = new UnLockUserEvent(user.getId());
            unLockUserEvent.setSourceId(Manager.getTerminal().getId());
            unLockUserEvent.setHostAddress(Manager.getTerminal().getNetworkName());
            unLockUserEvent.setDate(new Date());
            fireEvent(unLockUserEvent);
        } catch(Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * A held lock survives only while a LockUserEvent for the same id was received within the
     * threshold. Otherwise the user is dropped, so later calls return false until a new lock
     * arrives.
     */
    @Override
    public boolean isUserLocked(User user) {
        boolean lockUser = true;
        if(lockedUsers.contains(user)) {
            lockUser = wasReceived(lockUserEventClassName, new LockUserEvent(user.getId()), threshold);
        } else {
            lockUser = false;
        }
        if(!lockUser) {
            lockedUsers.remove(user);
        }
        return lockUser;
    }

    /**
     * Unlike lockUser, it checks logins again even when already locked, and it returns the flag
     * itself. After an exception the previous value is returned along with the error status.
     */
    @Override
    public boolean lockSystem(boolean checkLogin, boolean force, Status status) {
        try {
            LockSystemEvent lockSystemEvent = new LockSystemEvent();
            lockSystemEvent.setSourceId(Manager.getTerminal().getId());
            lockSystemEvent.setHostAddress(Manager.getTerminal().getNetworkName());
            lockSystemEvent.setDate(new Date());

            super.start("RemoteLockEventManagerWS", lockSystemEvent);
            if(!checkLogin || !Manager.getStoreManager().isAnybodyLoggedIn(force, status)) {
                lockedSystem = true;
            } else {
                lockedSystem = false;
                unLockSystem();
            }
        } catch(Exception ex) {
            Log.e(ex);
            status.setError(true);
            status.setMessage(ex.getMessage());
        }
        return lockedSystem;
    }

    @Override
    public void unLockSystem() {
        shutdown();
        try {
            UnLockSystemEvent unLockSystemEvent = new UnLockSystemEvent();
            unLockSystemEvent.setSourceId(Manager.getTerminal().getId());
            unLockSystemEvent.setHostAddress(Manager.getTerminal().getNetworkName());
            unLockSystemEvent.setDate(new Date());
            fireEvent(unLockSystemEvent);
        } catch(Exception ex) {
            Log.e(ex);
        }
    }

    @Override
    public boolean isSystemLocked() {
        boolean lockSystem;
        if(lockedSystem) {
            // Uses the same fixed 0L id as every LockSystemEvent, and the result is stored back so
            // a lapsed lock stays cleared.
            lockSystem = wasReceived(lockSystemEventClassName, new LockSystemEvent(), threshold);
        } else {
            lockSystem = false;
        }
        lockedSystem = lockSystem;
        return lockSystem;
    }

    @Override
    public boolean lockCashDrawer(CashDrawer cashDrawer, boolean checkLogin, boolean force, Status status) {
        boolean lockCashDrawer = false;
        try {
            LockCashDrawerEvent lockCashDrawerEvent = new LockCashDrawerEvent(cashDrawer.getId());
            lockCashDrawerEvent.setSourceId(Manager.getTerminal().getId());
            lockCashDrawerEvent.setHostAddress(Manager.getTerminal().getNetworkName());
            lockCashDrawerEvent.setDate(new Date());

            super.start("RemoteLockEventManagerWS", lockCashDrawerEvent);
            if(!lockedCashDrawers.contains(cashDrawer)) {
                // Gathers every terminal that holds this drawer, so checkLogin only asks about
                // logins on those terminals.
                Vector<Terminal> owners = new Vector<Terminal>();
                Enumeration<com.selnoto.Terminal> terminalsEnum = Manager.getStore().getTerminals();
                for(;terminalsEnum.hasMoreElements();) {
                    Terminal terminal = (Terminal)terminalsEnum.nextElement();
                    if(terminal.contains(cashDrawer)) {
                        owners.addElement(terminal);
                    }
                }
                if(!checkLogin || !Manager.getStoreManager().isAnybodyLoggedIn(owners.elements(), force, status)) {
                    lockedCashDrawers.addElement(cashDrawer);
                } else {
                    unLockCashDrawer(cashDrawer);
                    return lockCashDrawer;
                }
            }
            lockCashDrawer = true;
        } catch(Exception ex) {
            Log.e(ex);
            status.setError(true);
            status.setMessage(ex.getMessage());
        }
        return lockCashDrawer;
    }

    @Override
    public void unLockCashDrawer(CashDrawer cashDrawer) {
        shutdown();
        try {
            UnLockCashDrawerEvent unLockCashDrawerEvent = new UnLockCashDrawerEvent(cashDrawer.getId());
            unLockCashDrawerEvent.setSourceId(Manager.getTerminal().getId());
            unLockCashDrawerEvent.setHostAddress(Manager.getTerminal().getNetworkName());
            unLockCashDrawerEvent.setDate(new Date());
            fireEvent(unLockCashDrawerEvent);
        } catch(Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Same lapse rule as isUserLocked, keyed by the drawer's id.
     */
    @Override
    public boolean isCashDrawerLocked(CashDrawer cashDrawer) {
        boolean lockCashDrawer = true;
        if(lockedCashDrawers.contains(cashDrawer)) {
            lockCashDrawer = wasReceived(lockCashDrawerEventClassName, new LockCashDrawerEvent(cashDrawer.getId()), threshold);
        } else {
            lockCashDrawer = false;
        }
        if(!lockCashDrawer) {
            lockedCashDrawers.remove(cashDrawer);
        }
        return lockCashDrawer;
    }

    /**
     * One event class per action; wasReceived is given the class name and a new event carrying the
     * target id.
     */
    public static class LockUserEvent extends RemoteLockManagerWSEvent {

        public LockUserEvent(long id) {
            super(id);
        }

    }

    public static class UnLockUserEvent extends RemoteLockManagerWSEvent {

        public UnLockUserEvent(long id) {
            super(id);
        }

    }

    /**
     * Fixed id 0L because the system lock has no target, and isSystemLocked looks up an event
     * built the same way.
     */
    public static class LockSystemEvent extends RemoteLockManagerWSEvent {

        public LockSystemEvent() {
            super(0L);
        }

    }

    public static class UnLockSystemEvent extends RemoteLockManagerWSEvent {

        public UnLockSystemEvent() {
            super(0L);
        }

    }

    public static class LockCashDrawerEvent extends RemoteLockManagerWSEvent {

        public LockCashDrawerEvent(long id) {
            super(id);
        }

    }

    public static class UnLockCashDrawerEvent extends RemoteLockManagerWSEvent {

        public UnLockCashDrawerEvent(long id) {
            super(id);
        }

    }

}
