/*
 * Static, process-wide registry from arbitrary keys to Factory instances, held in a synchronized
 * Hashtable; registering an existing key replaces its factory.
 */
package com.torberix.db;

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
	
	public static Factory getFactory(Object column) {
		// Hashtable rejects null keys, so a null column returns null here instead of throwing.
		return column != null ? (Factory) factories.get(column) : null;
	}
}
