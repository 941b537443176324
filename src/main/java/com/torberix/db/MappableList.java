/*
 * Wraps a list. write puts it under the key "root" in a fresh map with no "@class" tag, and read
 * takes it back from that key without validating the map.
 */
package com.torberix.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MappableList extends MappableAdapter {
	
	protected List list;
	
	public MappableList(List list) {
		this.list = list;
	}
	
	public void read(MappingFactory factory, Map map) throws Exception {
		list = (List) map.get("root");
	}

	@Override
	public Map write(MappingFactory factory, boolean full) {
		Map map = new HashMap();
		map.put("root", list);
		return map;
	}

	public List getList() {
		return list;
	}

	public void setList(List list) {
		this.list = list;
	}
}
