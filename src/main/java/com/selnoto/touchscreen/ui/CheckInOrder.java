/*
 * Carries a single confirmation flag for checking in an order and maps it to and from
 * MappingFactory under the key "duplicateOrderNameConfirmed", after the superclass's own entries.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class CheckInOrder extends MappableAdapter {
    /**
     * Primitive, so it is false until set and cannot be absent after construction.
     */
    protected boolean duplicateOrderNameConfirmed;

    @Override
    public void read(MappingFactory f, Map map) throws Exception {
        super.read(f, map);
        setDuplicateOrderNameConfirmed(f.getBoolean(map, "duplicateOrderNameConfirmed"));
    }

    @Override
    public Map write(MappingFactory f, boolean includeCollections) {
        Map map = super.write(f, includeCollections);
        f.put(map, "duplicateOrderNameConfirmed", isDuplicateOrderNameConfirmed());
        return map;
    }

    public boolean isDuplicateOrderNameConfirmed() {
        return duplicateOrderNameConfirmed;
    }

    public void setDuplicateOrderNameConfirmed(boolean duplicateOrderNameConfirmed) {
        this.duplicateOrderNameConfirmed = duplicateOrderNameConfirmed;
    }
}
