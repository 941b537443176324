/*
 * A file record with a path name, a modification value and optional raw bytes, mapped to and from
 * attributes with the bytes carried as Base64 text.
 */
package com.selnoto.event;

import com.codename1.util.Base64;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class File extends MappableAdapter {
    protected String pathname;
    protected long modified;
    protected byte[] data;

    @Override
    public void read(MappingFactory factory, Map attributes) throws Exception {
        super.read(factory, attributes);
        // The map key is "pathName" with a capital N, unlike the field, so read and write must
        // keep the same spelling.
        setPathname((String)attributes.get("pathName"));
        setModified(factory.getLong(attributes, "modified"));
        if(attributes.get("data") != null) {
            // The text is converted to UTF-8 bytes before decoding. Without a data key the current
            // bytes stay as they are.
            setData(Base64.decode(((String)attributes.get("data")).getBytes("UTF-8")));
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean upward) {
        Map v = super.write(factory, upward);
        factory.put(v, "pathName", getPathname());
        factory.put(v, "modified", getModified());
        if(getData() != null) {
            // The bytes are Base64-encoded into a string, and null data writes no key at all.
            factory.put(v, "data", new String(Base64.encode(getData())));
        }
        return v;
    }

    public String getPathname() {
        return pathname;
    }

    public void setPathname(String pathname) {
        this.pathname = pathname;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
