package com.selnoto.db;

import java.util.Map;

/**
 * Objects that convert to and from plain maps through a MappingFactory.
 */
public interface Mappable {
    public Map write(MappingFactory factory, boolean limitToMain);

    public void read(MappingFactory factory, Map parents) throws Exception;

    public boolean validateMapClass(Map map);
}
