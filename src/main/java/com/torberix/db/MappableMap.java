/*
 * Wraps an arbitrary map, adding the "@class" tag on write and stripping it on read.
 */
package com.torberix.db;

import java.util.HashMap;
import java.util.Map;

public class MappableMap extends MappableAdapter {
	
	protected Map map;
	
	public MappableMap(Map map) {
		this.map = map;
	}
	
	public void read(MappingFactory factory, Map map) throws Exception {
		// Copies the input first, so removing the tag leaves the caller's map unchanged.
		this.map = new HashMap(map);
		this.map.remove("@class");
	}

	@Override
	public Map write(MappingFactory factory, boolean full) {
		Map all = super.write(factory, full);
		all.putAll(map);
		return all;
	}

	public Map getMap() {
		return map;
	}

	public void setMap(Map map) {
		this.map = map;
	}

}
