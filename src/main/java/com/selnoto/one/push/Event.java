/*
 * Reads a push notification's details from a map through the MappingFactory into four fields,
 * which the getters only expose, so an Event never changes after read.
 */
package com.selnoto.one.push;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.one.push.id.Instance;

import java.util.Map;

/**
 * The details of a push notification: what happened (action) to which entity (type and id), with
 * an optional parameter such as a link token. The details carry no "@class", so read does not
 * check the map class.
 */
public class Event extends MappableAdapter {
    private Instance.Type type;
    private int id;
    private Action action;
    private String param;

    /**
     * The type is read by its suffix, ignoring case, as Instance.Type.fromString does, and the
     * action by its name, ignoring case. A missing id reads as 0.
     */
    @Override public void read(MappingFactory f, Map m) throws Exception {
        type = Instance.Type.fromString(f.getString(m, "type"));
        Integer i = f.getInteger(m, "id");
        // An absent id and an id of 0 read the same, so callers can't tell them apart.
        id = i == null ? 0 : i;
        String a = f.getString(m, "action");
        // For example "link" reads as LINK, while a name not in Action makes valueOf throw
        // IllegalArgumentException, which read passes up; a missing action stays null.
        action = a == null ? null : Action.valueOf(a.toUpperCase());
        param = f.getString(m, "param");
    }

    public Instance.Type getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public Action getAction() {
        return action;
    }

    public String getParam() {
        return param;
    }

    /**
     * Incoming actions are matched against these names after upper-casing, so renaming a constant
     * changes which values are accepted.
     */
    public enum Action {
        CREATE,
        UPDATE,
        DELETE,
        REQUEST,
        ENABLE,
        DISABLE,
        ONLINE,
        OFFLINE,
        LINK,
        UNLINK
    }
}
