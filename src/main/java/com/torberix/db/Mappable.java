/*
 * Contract for objects that write themselves to maps and read themselves back through a
 * MappingFactory.
 */
package com.torberix.db;

import java.util.Map;

public interface Mappable {

	public void read(MappingFactory factory, Map map) throws Exception;
	public Map write(MappingFactory factory, boolean full);
	public boolean validateMapClass(Map map);
}
