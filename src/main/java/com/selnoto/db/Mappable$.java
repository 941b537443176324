package com.selnoto.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Mappable$ {
    /**
     * Each element is written in full (limitToMain false), and output order follows the list.
     */
    public static List<Map> write(MappingFactory mappingFactory, List<? extends Mappable> list) {
        List<Map> maps = new ArrayList<Map>();
        for (Mappable mappable : list) {
            maps.add(mappable.write(mappingFactory, false));
        }
        return maps;
    }
}
