/*
 * Registry of Factory instances shared by every caller through one static Hashtable, where
 * registering a key again replaces its factory.
 */
package com.selnoto.db;

import java.util.Hashtable;

public class FactoryManager {
    
    private static Hashtable factories = new Hashtable();
    
    public static void register(Object key, Factory factory) {
        factories.put(key, factory);
    }

    public static void deregister(Object key) {
        factories.remove(key);
    }

    public static boolean isRegistered(Object key) {
        return factories.containsKey(key);
    }

    public static Factory getFactory(Object key) {
        // A null key returns null here instead of reaching Hashtable, which rejects null keys.
        return key != null ? (Factory)factories.get(key) : null;
    }

    
}
