/*
 * Defines user lookup by id, or by store and PIN, along with user listings overall, per store and
 * for disabled users in a store group, and a clock-in check at a given date.
 */
package com.selnoto;

import java.util.Collection;
import java.util.Date;

public interface UserManager {

    public User getUser(long userId) throws Exception;

    public User getUser(Store store, String pin) throws Exception;

    public boolean isClockInAllowed(Store store, User user, Date dateClock) throws Exception;    
    
    public Collection<User> getUsers() throws Exception;

    public Collection<User> getUsers(Store store) throws Exception;

    public Collection<User> getStoreGroupDisabledUsers(Store store) throws Exception;

}
