/*
 * Wraps one nested Message under the "response" key when converting to and from a map. read builds
 * a Message only when that key holds a non-null value, and write puts the message's own map back
 * under the same key, passing the request flag through unchanged.
 */
package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;

public class Response extends MappableAdapter {
    
    protected Message message;
    
    @Override
    public void read(MappingFactory mappingFactory, Map source) throws Exception {
        if(source.get("response") != null) {
            Message message = new Message();
            // The message is attached before it is read, so if read throws, this object still
            // holds a partly filled message.
            setMessage(message);
            message.read(mappingFactory, (Map)source.get("response")); 
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean request) {
        Map dest = new HashMap();
        // With no message, write returns an empty map rather than one holding a null "response"
        // entry.
        if(message != null) {
            dest.put("response", message.write(mappingFactory, request));
        }
        return dest;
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
