/*
 * Base class for rules whose settings are string key/value params held in a ParamsAdapter, with
 * helpers layered on that map. Persisted changes go through addParam and removeParam, which set
 * the inherited updated flag only when the map really changes. Transient params are passed to the
 * adapter without touching that flag. read and write move the params to and from a map under the
 * "params" key, and remote ids are stored as REMOTE_ID_<id> params whose value is the id.
 */
package com.selnoto.rule;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Rule extends SerializableAdapter implements Params {
    public static String REMOTE_ID_PARAM_PREFIX = "REMOTE_ID_";

    protected final ParamsAdapter params;

    public Rule() {
        params = new ParamsAdapter();
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);

        // A missing "params" entry is treated as an empty map, so reading it clears every param.
        // This matches write, which omits the entry when there are none.
        Map<String, String> tmpParams;
        if (map.get("params") == null) {
            tmpParams = new HashMap<String, String>();
        } else {
            tmpParams = (Map<String, String>) map.get("params");
        }
        ArrayList<String> keysToRemove = new ArrayList<String>();
        // First, add any new entries.
        for (Map.Entry<String, String> entry : tmpParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Going through addParam means updated is set only for keys whose value is new or
            // changed.
            addParam(key, value);
        }
        // Now remove any entries that are not in the new list.
        Set<String> keySet = getParamKeySet();
        // Keys to drop are collected first and removed in a later pass, so the key set is not
        // modified while it is iterated.
        for (String key : keySet) {
            if (!tmpParams.containsKey(key)) {
                keysToRemove.add(key);
            }
        }
        for (String key : keysToRemove) {
            removeParam(key);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean deep) {
        Map map = super.write(factory, deep);
        // With no params the "params" key is left out. Otherwise a new HashMap copy is put in, so
        // later param changes do not alter the written map.
        if (getParamCount() > 0) {
            map.put("params", new HashMap<String, String>(getParams()));
        }

        return map;
    }

    private void setClassName(String className) {
    }

    private String getClassName() {
        return this.getClass().getSimpleName();
    }

    public HashMap<String, String> getParams() {
        return params.getParams();
    }

    public void setParams(HashMap<String, String> params) {
        this.params.setParams(params);
    }

    public String addParam(String key, String value) {
        String obj = this.params.addParam(key, value);
        // Adding "A" -> "1" twice sets updated only on the first call, because the second call
        // returns "1", which equals the value.
        if (obj == null || !obj.equals(value)) {
            this.updated = true;
        }
        return obj;
    }

    public String removeParam(String key) {
        String obj = this.params.removeParam(key);
        // Removing an absent key returns null and leaves updated as it was.
        if (obj != null) {
            this.updated = true;
        }
        return obj;
    }

    public boolean removeAllParams() {
        boolean removed = this.params.removeAllParams();
        if (removed) {
            this.updated = true;
        }
        return removed;
    }

    public Date getParamDateUpdated() {
        return params.getParamDateUpdated();
    }

    public Set<String> getParamKeys() {
        return params.getParamKeys();
    }

    public Set<String> getParamKeys(String prefix) {
        return params.getParamKeys(prefix);
    }

    public Set<String> getParamKeySet() {
        return params.getParamKeySet();
    }

    public Set<String> getParamKeySet(String prefix) {
        return this.params.getParamKeySet(prefix);
    }

    public String getParam(String key) {
        return this.params.getParam(key);
    }

    public Set<String> getRemoteIdKeys() {
        return getParamKeys(REMOTE_ID_PARAM_PREFIX);
    }

    public boolean containsKey(String key) {
        return this.params.containsKey(key);
    }

    public boolean containsValue(String value) {
        return this.params.containsValue(value);
    }

    public boolean contains(RemoteSerializableAdapter obj) {
        return containsRemoteId(obj.getRemoteId());
    }

    public int getParamCount() {
        return params.getParamCount();
    }

    public boolean containsRemoteId(String id) {
        // Only the key's presence counts: containsRemoteId("42") checks REMOTE_ID_42.
        return getParam(REMOTE_ID_PARAM_PREFIX + id) != null;
    }

    public void addRemoteId(RemoteSerializableAdapter obj) {
        addRemoteId(obj.getRemoteId());
    }

    public void addRemoteId(String id) {
        // addRemoteId("42") stores REMOTE_ID_42 = "42". Adding it again changes nothing and leaves
        // updated alone.
        addParam(REMOTE_ID_PARAM_PREFIX + id, id);
    }

    public void removeRemoteId(RemoteSerializableAdapter obj) {
        removeRemoteId(obj.getRemoteId());
    }

    public void removeRemoteId(String id) {
        removeParam(REMOTE_ID_PARAM_PREFIX + id);
    }

    public Rule cloneRule() {
        // Can return null, because clone returns null when the copy fails.
        return (Rule) clone();
    }

    @Override
    protected Object clone() {
        // Holding the params lock keeps other code synchronized on params from changing the params
        // while they are copied.
        synchronized (params) {
            Rule obj;
            try {
                // Creates the runtime subclass through its no-argument constructor, then copies
                // the name and each key from getParamKeys through addParam. Any exception yields
                // null.
                obj = (Rule) this.getClass().newInstance();
                obj.setName(getName());
                for (String key : getParamKeys()) {
                    obj.addParam(key, getParam(key));
                }
                return obj;
            } catch (Exception e) {
                return null;
            }
        }
    }

    public boolean containsTransientKey(String key) {
        return this.params.containsTransientKey(key);
    }

    public boolean containsTransientValue(String value) {
        return this.params.containsTransientValue(value);
    }

    public boolean equalsParams(HashMap map) {
        return this.params.equals(map);
    }

    public int getParamCount(String prefix) {
        return this.params.getParamCount(prefix);
    }

    public int getTransientParamCount() {
        return this.params.getTransientParamCount();
    }

    public int getTransientParamCount(String prefix) {
        return this.params.getTransientParamCount(prefix);
    }

    public void setParamDateUpdated(Date paramDateUpdated) {
        this.params.setParamDateUpdated(paramDateUpdated);
    }

    public String addTransientParam(String key, String value) {
        return this.params.addTransientParam(key, value);
    }

    public String getTransientParam(String key) {
        return this.params.getTransientParam(key);
    }

    public Date getTransientParamDateUpdated() {
        return this.params.getTransientParamDateUpdated();
    }

    public Set<String> getTransientParamKeys() {
        return this.params.getTransientParamKeys();
    }

    public Set<String> getTransientParamKeys(String prefix) {
        return this.params.getTransientParamKeys(prefix);
    }

    public String removeTransientParam(String key) {
        return this.params.removeTransientParam(key);
    }

    public void setTransientParamDateUpdated(Date transientParamDateUpdated) {
        this.params.setTransientParamDateUpdated(transientParamDateUpdated);
    }

    public String addBooleanParam(String key, boolean value) {
        // False is stored as no entry at all, so getBooleanParam returns false both for a false
        // value and for a missing key, because Boolean.parseBoolean(null) is false.
        return value ? addParam(key, "true") : removeParam(key);
    }

    public boolean getBooleanParam(String key) {
        return Boolean.parseBoolean(getParam(key));
    }

}
