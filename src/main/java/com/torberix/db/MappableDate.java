/*
 * Holds one Date object, not text, under the key "value". read adopts the caller's map by
 * reference, and write returns that same map without an "@class" tag.
 */
package com.torberix.db;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MappableDate extends MappableAdapter {
	
	protected Map<String, Date> map;
	
	public MappableDate(Date small) {
		map = new HashMap<String, Date>();
		map.put("value", small);
	}
	
	public void read(MappingFactory factory, Map map) throws Exception {
		this.map = map; 
	}

	@Override
	public Map write(MappingFactory factory, boolean full) {
		return map;
	}

	
	public Date getValue() {
		return map.get("value");
	}

	public void setValue(Date value) {
		map.put("value", value);
	}

}
