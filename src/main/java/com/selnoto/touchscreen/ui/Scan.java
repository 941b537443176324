/*
 * Carries a scanned content string and its format name, and copies both to and from a Map through
 * MappingFactory.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Scan extends MappableAdapter {
    protected String content;
    protected String format;
    
    /**
     * Both fields stay null until read or the setters fill them.
     */
    public Scan() {
        // empty
    }

    public Scan(String content, String format) {
        this.content = content;
        this.format = format;
    }
    
    @Override
    public void read(MappingFactory factory, Map data) throws Exception {
        super.read(factory, data);
        // Both keys are read on every call, so a missing key sets its field to whatever
        // factory.getString returns for it.
        setContent(factory.getString(data, "content"));
        setFormat(factory.getString(data, "format"));
    }

    @Override
    public Map write(MappingFactory factory, boolean recurse) {     
        Map out = super.write(factory, recurse);
        // Both keys are always written, null values included.
        factory.put(out, "content", getContent());
        factory.put(out, "format", getFormat());
        return out;
    }
    
    /**
     * @return the content
     */
    public String getContent() {
        return content;
    }

    /**
     * @param content the content to set
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * @return the format
     */
    public String getFormat() {
        return format;
    }

    /**
     * @param format the format to set
     */
    public void setFormat(String format) {
        this.format = format;
    }
}
