/*
 * Declares locks on users, on the whole system and on cash drawers. Each has a lock call that
 * takes checkLogin and force flags and a Status, a query and an unlock, next to start, shutdown,
 * release and a long threshold.
 */
package com.selnoto.touchscreen;

import com.selnoto.util.Status;

public interface RemoteLockManager {
    public void start(Object event);

    public void shutdown();
    public void release();
    
    public long getThreshold();
    public void setThreshold(long threshold);

    public boolean lockUser(User user, boolean checkLogin, boolean force, Status status);
    public boolean isUserLocked(User user);
    public void unLockUser(User user);

    public boolean lockSystem(boolean checkLogin, boolean force, Status status);
    public boolean isSystemLocked();
    public void unLockSystem();

    public boolean lockCashDrawer(CashDrawer cashDrawer, boolean checkLogin, boolean force, Status status);
    public boolean isCashDrawerLocked(CashDrawer cashDrawer);
    public void unLockCashDrawer(CashDrawer cashDrawer);
}
