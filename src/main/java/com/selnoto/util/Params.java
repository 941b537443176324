/*
 * Contract for an object carrying two string maps, persistent params and transient params. Each
 * map has its own last-updated date, with accessors for single values, boolean flags, key sets,
 * counts and prefix-filtered variants.
 */
package com.selnoto.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public interface Params {
    
    HashMap<String, String> getParams();

    void setParams(HashMap<String, String> hashtable);
    
    Date getParamDateUpdated();
    
    void setParamDateUpdated(Date paramDateUpdated);
    
    Date getTransientParamDateUpdated();
    
    void setTransientParamDateUpdated(Date transientParamDateUpdated);
    
    String getParam(String name);
    
    String addParam(String name, String value);
    
    boolean containsKey(String key);

    boolean containsValue(String value);
    
    /**
     * In ParamsAdapter, true is stored as the string "true" and false removes the key.
     */
    String addBooleanParam(String name, boolean value);
    
    boolean getBooleanParam(String name);
    
    String removeParam(String name);
    
    boolean removeAllParams();
    
    Set<String> getParamKeys();

    Set<String> getParamKeySet();
    
    /**
     * The prefix forms return only the keys that start with the given prefix.
     */
    Set<String> getParamKeys(String prefix);
    
    Set<String> getParamKeySet(String prefix);
    
    String getTransientParam(String name);
    
    String addTransientParam(String name, String value);
    
    String removeTransientParam(String name);
    
    Set<String> getTransientParamKeys();
    
    Set<String> getTransientParamKeys(String prefix);
    
    int getParamCount();
    
    int getParamCount(String prefix);

    int getTransientParamCount();

    int getTransientParamCount(String prefix);

    boolean containsTransientKey(String key);

    boolean containsTransientValue(String value);
    
    /**
     * ParamsAdapter compares only the persistent params with the given map.
     */
    boolean equalsParams(HashMap obj);

}
