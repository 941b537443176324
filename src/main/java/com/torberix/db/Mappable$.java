/*
 * Converts each Mappable in a list to its map form, in list order, always calling write with full
 * set to false.
 */
package com.torberix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Mappable$ {

	public static List<Map> write(MappingFactory factory, List<? extends Mappable> list) {
		ArrayList<Map> mapList = new ArrayList<Map>();
		for(Mappable m : list) {
			mapList.add(m.write(factory, false));
		}
		return mapList;
	}
}
