/*
 * Used by OkSseMonitor to read notifications; create always returns null for any class or map.
 */
package com.selnoto.one.push;

import java.util.Map;

public class MappingFactoryAdapter extends com.selnoto.touchscreen.MappingFactoryAdapter {

    public MappingFactoryAdapter() {
        super(null, null, null);
    }

    @Override
    public <T> T create(Class<T> clazz, Map map) throws Exception {
        return null;
    }

}
