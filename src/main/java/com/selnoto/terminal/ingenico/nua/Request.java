/*
 * Wraps a Message under the key request, reading it from and writing it back to that single entry.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class Request extends MappableAdapter {
    
    protected Message message;

    public void read(MappingFactory mf, Map data) throws Exception {
        if(data.get("request") != null) {
            Message m = new Message();
            // The message is attached before it is read, so a read that throws still leaves a
            // partly filled Message on this Request.
            setMessage(m);
            m.read(mf, (Map)data.get("request"));
        }
    }

    public Map write(MappingFactory mf, boolean shallow) {
        Map m = new HashMap();
        // With no message set, the result is an empty map.
        if(message != null) {
            m.put("request", message.write(mf, shallow));
        }
        return m;
    }

    /**
     * @return the message
     */
    public Message getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(Message message) {
        this.message = message;
    }

}
