/*
 * Keeps a selection's extra state as a JSON object string in jsonData, read and updated one key at
 * a time. Each access parses the whole string again, and each update writes the full map back
 * through setJsonData.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.processing.Result;

import java.util.HashMap;
import java.util.Map;

public class SacoaSelection extends com.selnoto.SacoaSelection implements SettableId {
    protected static final com.selnoto.event.ObjectMapper mapper = com.selnoto.event.ObjectMapperProvider.getDefaultMapper();        

    public SacoaSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }

    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }
    
    protected void setOrder(CustomerOrder order) {
        super.setOrder(order);
    }
        
    /**
     * Counts as finalized when there is no JSON at all or when it holds no "command" key.
     */
    public boolean isFinalized() {
        return getJsonData() == null || getJsonValue("command") == null;
    }
    
    /**
     * Returns null for empty data, a missing key or unparsable JSON; a parse error is only logged.
     */
    public String getJsonValue(String key) {
        String res = null;
        try {
            if (jsonData != null && !jsonData.isEmpty()) {
                Map<String, String> m = mapper.readValue(jsonData, Map.class);
                res = m.get(key);
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return res;
    }
    
    /**
     * Read-modify-write: an existing key is overwritten, other keys are kept, and empty data
     * starts a new map. If parsing fails, the error is logged and jsonData is left unchanged.
     */
    public void setJsonValue(String key, String value) {
        try {
            Map<String, String> m;
            if (jsonData != null && !jsonData.isEmpty()) {
                m = mapper.readValue(jsonData, Map.class);
            } else {
                m = new HashMap<String, String>();
            }
            m.put(key, value);
            setJsonData(Result.fromContent(m).toString());
        } catch (Exception e) {
            Log.e(e);
        }
    }

    @Override
    public void release() {
        MainSelection.release(this);
    }

    public boolean cancel(Store store, User user) {
        return true;
    }
    
    /**
     * Identity equality, so selections with equal fields stay distinct in collections.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }
}
