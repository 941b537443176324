/*
 * Wraps one boolean, stored as the string "true" or "false" under the key "value" in a backing map
 * that write returns without an "@class" tag.
 */
package com.torberix.db;

import java.util.HashMap;
import java.util.Map;

public class MappableBoolean extends MappableAdapter {
	
	protected Map<String, String> map;
	
	public MappableBoolean(boolean defaultValue) {
		map = new HashMap<String, String>();
		map.put("value", Boolean.valueOf(defaultValue).toString());
	}
	
	public void read(MappingFactory factory, Map map) throws Exception {
		// Adopts the given map by reference and skips tag validation, so later setValue calls
		// write into the caller's map.
		this.map = map; 
	}

	@Override
	public Map write(MappingFactory factory, boolean full) {
		return map;
	}

	
	/**
	 * parseBoolean makes a missing value read as false.
	 */
	public boolean getValue() {
		return Boolean.parseBoolean(map.get("value"));
	}

	public void setValue(boolean value) {
		map.put("value", Boolean.valueOf(value).toString());
	}

}
