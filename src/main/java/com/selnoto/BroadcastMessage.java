/*
 * Adds a broadcast message type code to the base serializable fields and copies it to and from
 * mapping-factory maps under "type".
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;

import java.util.Map;

public class BroadcastMessage extends SerializableAdapter {
    public static final int TYPE_KVD             = 0;
    public static final int TYPE_KVD_ORDER       = 1;
    public static final int TYPE_TS              = 2;

    protected int           type                 = TYPE_KVD;

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setType(mappingFactory.getInteger(map, "type"));
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean deep) {
        Map map = super.write(mappingFactory, deep);
        mappingFactory.put(map, "type", getType());
        return map;
    }

    /**
     * updated is set only on a real change, so reading back the same type does not mark the
     * message as changed.
     */
    public void setType(int type) {
        if(this.type != type) {
            this.type = type;
            updated = true;
        }
    }

    public int getType() {
        return type;
    }
}
