/*
 * Holds a single content string, set by the only constructor and mapped under the key "content" by
 * read and write.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * RFID wrapper class.
 */
public class RFID extends MappableAdapter {
    protected String content;

    public RFID(String content) {
        this.content = content;
    }
    
    @Override
    public void read(MappingFactory factory, Map o) throws Exception {
        super.read(factory, o);
        setContent(factory.getString(o, "content"));
    }

    @Override
    public Map write(MappingFactory factory, boolean full) {
        Map o = super.write(factory, full);
        factory.put(o, "content", getContent());
        return o;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
