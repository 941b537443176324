/*
 * Pairs a User with how they were authenticated, one of the three METHOD_ constants, and maps both
 * to and from a map: the user as a nested map under "user" and the method as an integer. The
 * method defaults to manual (0).
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.User;

import java.util.Map;

public class AuthUser extends MappableAdapter {

    public static final int METHOD_MANUAL = 0;
    public static final int METHOD_SWIPE = 1;
    public static final int METHOD_BIOMETRIC = 2;
    protected int method = 0;
    protected User user;

    public AuthUser() {
    }

    public AuthUser(User user) {
        // Constructors chain, so each builds on the previous one and method stays 0 unless the
        // two-argument form is used.
        this();
        this.user = user;
    }

    public AuthUser(User user, int method) {
        this(user);
        this.method = method;
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        if (map.get("user") != null) {
            // The user is read only when present, so a map without one leaves any user already set
            // in place.
            setUser(factory.create(User.class, (Map) map.get("user")));
        }
        setMethod(factory.getInteger(map, "method"));
    }

    @Override
    public Map write(MappingFactory factory, boolean details) {
        Map map = super.write(factory, details);
        if (user != null) {
            // A null user is left out of the map rather than written as an empty entry.
            map.put("user", user.write(factory, details));
        }
        factory.put(map, "method", getMethod());
        return map;
    }

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * @return the method
     */
    public int getMethod() {
        return method;
    }

    /**
     * @param method the method to set
     */
    public void setMethod(int method) {
        this.method = method;
    }

}
