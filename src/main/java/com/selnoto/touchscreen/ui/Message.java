package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * A store message as shown to a user: its id, used to mark it read, and its text.
 */
public class Message extends MappableAdapter {
    protected long id;
    protected String description;

    public Message() {
    }

    public Message(com.selnoto.touchscreen.Message message) {
        this.id = message.getId();
        this.description = message.getDescription();
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getLong(map, "id"));
        setDescription(factory.getString(map, "description"));
    }

    @Override
    public Map write(MappingFactory factory, boolean details) {
        Map map = super.write(factory, details);
        factory.put(map, "id", getId());
        factory.put(map, "description", getDescription());
        return map;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
