/*
 * Wraps a Message under the key event. When that key is absent but response is present, reading
 * falls back to the Response parent.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class Event extends Response {
    
    protected Message message;

    public void read(MappingFactory mf, Map data) throws Exception {
        if(data.get("event") != null) {
            Message m = new Message();
            // The message is attached before its fields are read, so if reading throws, this Event
            // still holds a partly filled Message.
            setMessage(m);
            m.read(mf, (Map)data.get("event"));
        } else if(data.get("response") != null) {
            super.read(mf, data);
        }
    }

    public Map write(MappingFactory mf, boolean shallow) {
        Map m = new HashMap();
        if(message != null) {
            m.put("event", message.write(mf, shallow));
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
