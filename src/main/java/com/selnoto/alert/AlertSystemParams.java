/*
 * Keeps alert-wide settings and templates in a string table locked on itself, and updates the
 * inherited dateUpdated whenever an entry is added, changed or removed; AlertAdapter falls back to
 * it for templates and compares its date with its own.
 */
package com.selnoto.alert;

import com.selnoto.db.SerializableAdapter;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AlertSystemParams extends SerializableAdapter {
    /**
     * Every method here locks on this table; AlertAdapter.write also reads it directly.
     */
    protected Hashtable params = new Hashtable();

    public String addParam(String key, String value) {
        synchronized(params) {
            String result = (String) params.get(key);
            // Returns the previous value; the date moves to now only when the value is new or
            // different.
            if(result == null || !result.equals(value)) {
                params.put(key, value);
                dateUpdated = new java.util.Date();
            }
            return result;
        }
    }

    public String addParam(String key, String value, java.util.Date lastUpdated) {
        synchronized(params) {
            String result = (String) params.get(key);
            if(result == null || !result.equals(value)) {
                params.put(key, value);
                // The given time replaces dateUpdated only if later, so loading older entries
                // never moves it back.
                if(lastUpdated.getTime() > dateUpdated.getTime()) {
                    dateUpdated = lastUpdated;
                }
            }
            return result;
        }
    }

    public void removeParam(String key) {
        synchronized(params) {
            if(params.remove(key) != null) {
                dateUpdated = new java.util.Date();
            }
        }
    }

    public Enumeration getParamKeys() {
        synchronized(params) {
            // Returns the table's own enumeration; the lock covers only this call, not the later
            // walk.
            return params.keys();
        }
    }

    public Enumeration getParamKeys(String prefix) {
        synchronized(params) {
            Vector result = new Vector();
            for(Enumeration e = params.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                if(key.startsWith(prefix)) {
                    result.addElement(key);
                }
            }
            return result.elements();
        }
    }

    public String getParam(String key) {
        synchronized(params) {
            if(!params.containsKey(key)) {
                return null;
            }
            return params.get(key).toString();
        }
    }
}
