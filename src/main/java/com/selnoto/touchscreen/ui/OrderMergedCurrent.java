/*
 * Holds a message paired with an order's remote id, and carries it through MappingFactory maps
 * under the keys "remoteId" and "message".
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class OrderMergedCurrent extends MappableAdapter {

    protected String remoteId;
    protected String message;
    
    public OrderMergedCurrent() {
        
    }
    
    public OrderMergedCurrent(String message) {
        this.message = message;
    }

    /**
     * Chains to the message constructor and then adds the remote id; the one-argument form leaves
     * remoteId null.
     */
    public OrderMergedCurrent(String remoteId, String message) {
        this(message);
        this.remoteId = remoteId;
    }

    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setRemoteId(factory.getString(map, "remoteId"));
        setMessage(factory.getString(map, "message"));
    }
    
    /**
     * Base class entries are written first; full changes nothing for these two keys.
     */
    public Map write(MappingFactory factory, boolean full) {
        Map map = super.write(factory, full);
        factory.put(map, "remoteId", getRemoteId());
        factory.put(map, "message", getMessage());
        return map;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
