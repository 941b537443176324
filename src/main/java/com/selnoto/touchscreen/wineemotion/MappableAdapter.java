/*
 * Base for this package's mapped types. Write hands subclasses a fresh empty map to fill, read
 * ignores its input, and validateMapClass accepts any map.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public abstract class MappableAdapter implements Mappable {

    @Override
    public Map write(MappingFactory f, boolean r) {
        // A new map on each call, so successive writes never share or accumulate keys.
        return new HashMap();
    }

    @Override
    public void read(MappingFactory f, Map m) throws Exception {
    }

    @Override
    public boolean validateMapClass(Map m) {
        // Returns true for every map, null included, so no map is rejected at this level.
        return true;
    }

}
