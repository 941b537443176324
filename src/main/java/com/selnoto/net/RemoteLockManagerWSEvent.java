/*
 * An event message identified only by a numeric id. read and write add the id to the fields that
 * EventMessage maps. The id alone drives equality and hashing, so events can serve as keys in
 * RemoteLockManagerWS's received-event tables.
 */
package com.selnoto.net;

import com.selnoto.db.MappingFactory;
import com.selnoto.event.EventMessage;

import java.util.Map;

public class RemoteLockManagerWSEvent extends EventMessage {
    protected long id;

    public RemoteLockManagerWSEvent(long id) {
        this.id = id;
    }

    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getLong(map, "id"));
    }

    public Map write(MappingFactory factory, boolean forParentObject) {
        Map map = super.write(factory, forParentObject);
        factory.put(map, "id", getId());
        return map;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    public boolean equals(Object object){
        if(this == object)
            return true;
        // Null gives false, and so does an object whose class is unrelated to this one in both
        // directions. Otherwise the two ids are compared.
        return !((object == null) || (!getClass().isInstance(object)) && (!object.getClass().isInstance(this)) || getId() != ((RemoteLockManagerWSEvent)object).getId());
    }

    public int hashCode(){
        // Folds the 64-bit id into an int by XOR-ing its high and low halves, so equal ids hash
        // alike; for example, id 5 gives 427 + 5 = 432.
        return 427 + (int)(getId() ^ getId() >>> 32);
    }
}
