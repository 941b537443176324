/*
 * Keeps persistent and transient string parameters in two HashMaps, and stamps a separate Date
 * whenever add or remove actually changes either map. Most accessors are synchronized on the
 * instance, but the getters hand out the live maps and key-set views, so callers iterating them
 * are outside that lock. Prefix queries copy matching keys into sorted TreeSets. The count and
 * boolean helpers are built on those queries and on addParam, removeParam and getParam.
 */
package com.selnoto.util;

import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.JsonIgnoreProperties;
import com.selnoto.ordyximpl.JsonInclude;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ParamsAdapter implements Params {
    /**
     * Both dates start at the epoch, set by initObject, meaning no change has been recorded yet.
     */
    protected Date paramDateUpdated = null;

    protected Date transientParamDateUpdated = null;

    public ParamsAdapter() {
        this.initObject();
    }

    protected HashMap<String, String> params = null;
    
    protected HashMap<String, String> transientParams = null;

    /**
     * Called from the constructor; calling it later discards all params and resets both dates to
     * the epoch. The initial capacity of 20 only sizes the persistent map.
     */
    public final synchronized void initObject() {
        this.paramDateUpdated = new Date(0);
        this.transientParamDateUpdated = new Date(0);
        this.params = new HashMap<String, String>(20);
        this.transientParams = new HashMap<String, String>();
    }

    public HashMap<String, String> getParams() {
        return this.params;
    }

    /**
     * Replaces the contents of the existing map rather than its reference. The date is stamped
     * only when old entries were cleared, so filling an empty map leaves it unchanged. Not
     * synchronized.
     */
    public void setParams(HashMap<String, String> hashMap) {
        if (!this.params.isEmpty()) {
            this.params.clear();
            this.paramDateUpdated = new Date();
        }
        this.params.putAll(hashMap);
    }

    public HashMap<String, String> getTransientParams() {
        return this.transientParams;
    }

    /**
     * Unlike setParams, stores the caller's map itself, so later changes the caller makes show up
     * here.
     */
    public void setTransientParams(HashMap<String, String> transientParams) {
        this.transientParams = transientParams;
    }
    
    /**
     * Empties both maps without stamping either date.
     */
    public synchronized void clear() {
       this.params.clear();
       this.transientParams.clear();
    }

    /**
     * Stamps the date only on a real change. Adding "a"="1" to an empty map stamps it, adding
     * "a"="1" again does not, and then "a"="2" does. Returns the previous value, or null if there
     * was none.
     */
    public synchronized String addParam(String name, String value) {
        String oldValue = this.params.put(name, value);
        if (oldValue == null || !oldValue.equals(value)) {
            this.paramDateUpdated = new Date();
        }
        return oldValue;
    }

    public synchronized String removeParam(String name) {
        String oldValue = this.params.remove(name);
        if (oldValue != null) {
           this.paramDateUpdated = new Date();
        }
        return oldValue;
    }

    /**
     * Returns true only if something was removed; the update date is not stamped.
     */
    public synchronized boolean removeAllParams() {
        boolean hasValues = !this.params.isEmpty();
        this.params.clear();
        return hasValues;
    }

    public synchronized Date getParamDateUpdated() {
        return this.paramDateUpdated;
    }

    public synchronized void setParamDateUpdated(Date paramDateUpdated) {
        this.paramDateUpdated = paramDateUpdated;
    }

    public synchronized String addTransientParam(String name, String value) {
        String oldValue = this.transientParams.put(name, value);
        if (oldValue == null || !oldValue.equals(value)) {
            this.transientParamDateUpdated = new Date();
        }
        return oldValue;
    }

    public synchronized String removeTransientParam(String name) {
        String oldValue = this.transientParams.remove(name);
        if (oldValue != null) {
           this.transientParamDateUpdated = new Date();
        }
        return oldValue;
    }

    public synchronized Date getTransientParamDateUpdated() {
        return this.transientParamDateUpdated;
    }

    public synchronized void setTransientParamDateUpdated(Date transientParamDateUpdated) {
        this.transientParamDateUpdated = transientParamDateUpdated;
    }

    /**
     * Returns HashMap's live key view, not a copy, so removing from it removes params without
     * stamping the date.
     */
    @JsonIgnore
    public synchronized Set<String> getParamKeys() {
        return this.params.keySet();
    }

    /**
     * Builds a sorted copy of the matching keys. For example, keys ui.font, db and ui.color with
     * prefix "ui." give [ui.color, ui.font]; an empty prefix matches every key.
     */
    public synchronized Set<String> getParamKeys(String prefix) {
        TreeSet<String> keys = new TreeSet<String>();
        Set<String> keysets = this.params.keySet();
        for (String key : keysets) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    @JsonIgnore
    public synchronized Set<String> getParamKeySet() {
        return this.params.keySet();
    }

    public synchronized Set<String> getParamKeySet(String prefix) {
        TreeSet<String> keys = new TreeSet<String>();
        Set<String> keysets = this.params.keySet();
        for (String key : keysets) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public synchronized String getParam(String name) {
        return this.params.get(name);
    }

    @JsonIgnore
    public synchronized Set<String> getTransientParamKeys() {
        return this.transientParams.keySet();
    }

    public synchronized Set<String> getTransientParamKeys(String prefix) {
        TreeSet<String> keys = new TreeSet<String>();
        Set<String> keysets = this.transientParams.keySet();
        for (String key : keysets) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * A missing key and a null value both give null.
     */
    public synchronized String getTransientParam(String name) {
        String value = null;
        if (this.transientParams.containsKey(name)) {
            Object valueObject = this.transientParams.get(name);
            if (valueObject != null) {
                value = valueObject.toString();
            }
        }
        return value;
    }

    @JsonIgnore
    public synchronized int getParamCount() {
        return this.params.size();
    }

    @JsonIgnore
    public synchronized boolean isEmpty() {
        return this.params.isEmpty();
    }

    /**
     * Counts by building the filtered set, so the cost grows with the total number of keys.
     */
    public synchronized int getParamCount(String prefix) {
        Set<String> keySet = this.getParamKeySet(prefix);
        return keySet.size();
    }

    @JsonIgnore
    public synchronized int getTransientParamCount() {
        return this.transientParams.size();
    }

    public synchronized int getTransientParamCount(String prefix) {
        Set<String> keySet = this.getTransientParamKeys(prefix);
        return keySet.size();
    }

    public synchronized boolean containsKey(String key) {
        return this.params.containsKey(key);
    }

    public synchronized boolean containsValue(String value) {
        return this.params.containsValue(value);
    }

    public synchronized boolean containsTransientKey(String key) {
        return this.transientParams.containsKey(key);
    }

    public synchronized boolean containsTransientValue(String value) {
        return this.transientParams.containsValue(value);
    }

    /**
     * False removes the key instead of storing "false", so an absent key reads as false. Returns
     * the previous value.
     */
    public String addBooleanParam(String name, boolean value) {
        if (value) {
            return this.addParam(name, "true");
        } else {
            return this.removeParam(name);
        }
    }

    /**
     * parseBoolean accepts "true" in any case. Null from a missing key, and any other text, give
     * false.
     */
    public boolean getBooleanParam(String name) {
        String strValue = this.getParam(name);
        return Boolean.parseBoolean(strValue);
    }

    /**
     * Equal when either object is an instance of the other's class and both maps match. The update
     * dates are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        synchronized(this) {
            boolean equals = true;
            if (this != obj) {
                if (obj == null || !this.getClass().isInstance(obj) && !obj.getClass().isInstance(this)) {
                    equals = false;

                } else if (obj instanceof ParamsAdapter) {
                    ParamsAdapter other = (ParamsAdapter)obj;
                    if (!this.params.equals(other.params) || !this.transientParams.equals(other.transientParams)) {
                        equals = false;
                    }
                } else {
                    equals = false;
                }
            }
            return equals;
        }
    }

    /**
     * Compares only the persistent map, against any map.
     */
    public synchronized boolean equalsParams(HashMap obj) {
        return this.params.equals(obj);
    }

}
