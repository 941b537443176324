/*
 * Base Mappable that tags each written map with an "@class" entry holding the runtime class name
 * and rejects maps whose tag does not match on read. Subclasses override read and write;
 * MappableMap builds its output on the tagged map produced here.
 */
package com.torberix.db;

import com.codename1.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MappableAdapter implements Mappable {

	public boolean validateMapClass(Map map) {
		String c = (String) map.get("@class");
		// Accepts an exact name match, a match after treating '$' and '.' as equal (so Outer$Inner
		// matches Outer.Inner), or the generic MappableMap tag; a missing tag fails.
		return c != null && (c.equals(getClass().getName()) || 
				StringUtil.replaceAll(c, "$", ".").equals(StringUtil.replaceAll(getClass().getName(), "$", ".")) ||
					c.equals(MappableMap.class.getName())  
				);
	}
	
	public void read(MappingFactory factory, Map map) throws Exception {
		if(!validateMapClass(map)) {
			throw new Exception("Invalid map. Expected: " + getClass().getName() + ". Provided: " + map.get("@class"));
		} 
	}

	public Map write(MappingFactory factory, boolean full) {
		Map map = new HashMap();
		factory.put(map, "@class", this.getClass().getName());
		return map;
	}

	/**
	 * Removal goes through the iterator, so entries can be dropped during traversal.
	 */
	public void removeNullValues(Map map) {
		for(Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry e = (Map.Entry) i.next();
			if(e.getValue() == null) {
				i.remove();
			}
		}		
	}
}
