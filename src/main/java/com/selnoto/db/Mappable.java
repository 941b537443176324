/*
 * Contract for objects that write themselves to a map and read themselves back, with
 * validateMapClass checking whether a map suits the type.
 */
package com.selnoto.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface Mappable {
    public Map write(MappingFactory factory, boolean limitToMain);

    public void read(MappingFactory factory, Map parents) throws Exception;

    public boolean validateMapClass(Map map);

    /**
     * Writes every element with limitToMain false and keeps list order, so an empty list yields an
     * empty list.
     */
    public static List<Map> write(MappingFactory mappingFactory, List<? extends Mappable> list) {
        List<Map> maps = new ArrayList<Map>();
        for (Mappable mappable : list) {
            maps.add(mappable.write(mappingFactory, false));
        }
        return maps;
    }
}
