package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;

import java.util.Date;
import java.util.Map;

/**
 * <p>Shift class.</p>
 *
 *
 */
public class Shift extends SerializableAdapter {
    
    protected User user;
    protected Date startDate;
    protected Date endDate;
    
    /**
     * <p>Constructor for Shift.</p>
     */
    public Shift() {
        this.user = null;
        this.startDate = null;
        this.endDate = null;
    }

    /** {@inheritDoc} */
    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);

        // The user is looked up by id only when the "user" key is present; otherwise it is set to
        // null.
        setUser(map.get("user") == null ? null : mappingFactory.get(User.class, mappingFactory.getLong(map, "user").longValue(), mappingFactory.getString(map, "@url")));        
        setStart(mappingFactory.getDate(map, "start"));
        setEnd(mappingFactory.getDate(map, "end"));
        
    }

    /** {@inheritDoc} */
    @Override
    public Map write(MappingFactory mappingFactory, boolean fullDepth) {
        Map map = super.write(mappingFactory, fullDepth);

        // A null user is left out of the map, matching the null check in read().
        if (getUser() != null) {
            mappingFactory.put(map, "user", getUser().getId());
        }
        mappingFactory.put(map, "start", getStart());
        mappingFactory.put(map, "end", getEnd());

        return map;
    }
    
    /**
     * <p>setStart.</p>
     *
     * @param date a {@link java.util.Date} object.
     */
    public void setStart(Date date) {
        // Setters mark the shift as changed even when the value is the same; start and end may be
        // null.
        this.startDate = date;
        updated = true;
    }

    /**
     * <p>setEnd.</p>
     *
     * @param date a {@link java.util.Date} object.
     */
    public void setEnd(Date date) {
        this.endDate = date;
        updated = true;
    }

    /**
     * <p>setUser.</p>
     *
     * @param user a {@link com.selnoto.User} object.
     */
    public void setUser(User user) {
        this.user = user;
        updated = true;
    }
    
    /**
     * <p>Getter for the field <code>user</code>.</p>
     *
     * @return a {@link com.selnoto.User} object.
     */
    public User getUser() {
        return user;
    }

    /**
     * <p>getStart.</p>
     *
     * @return a {@link java.util.Date} object.
     */
    public Date getStart() {
        return startDate;
    }

    /**
     * <p>getEnd.</p>
     *
     * @return a {@link java.util.Date} object.
     */
    public Date getEnd() {
        return endDate;
    }
    
}
