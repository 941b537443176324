/*
 * Pairs a Header with a Resource and converts both to and from nested maps under the keys header
 * and resource. Event and Request each wrap one of these.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class Message extends MappableAdapter {
    
    protected Header header;
    protected Resource resource;

    public void read(MappingFactory mf, Map data) throws Exception {
        if(data.get("header") != null) {
            // Each part is read before it is set, so a read that throws leaves that field as it
            // was, and so does a missing key.
            Header h = new Header();
            h.read(mf, (Map)data.get("header"));
            setHeader(h);
        }
        if(data.get("resource") != null) {
            Resource r = new Resource();
            r.read(mf, (Map)data.get("resource"));
            setResource(r);
        }
    }

    public Map write(MappingFactory mf, boolean shallow) {
        Map m = new HashMap();
        // write needs both header and resource to be set, since it calls write on each without a
        // null check.
        m.put("header", header.write(mf, shallow));
        m.put("resource", resource.write(mf, shallow));
        return m;
    }

    /**
     * @return the header
     */
    public Header getHeader() {
        return header;
    }

    /**
     * @param header the header to set
     */
    public void setHeader(Header header) {
        this.header = header;
    }

    /**
     * @return the resource
     */
    public Resource getResource() {
        return resource;
    }

    /**
     * @param resource the resource to set
     */
    public void setResource(Resource resource) {
        this.resource = resource;
    }

}
