/*
 * Turns a request's field table into a form-style body, name=value pairs joined by '&', laid out
 * in the field order of its MetaData. write walks that order, skips optional fields with no value
 * and throws ProtocolException for a required field with no value. Nothing reaches the stream
 * until every field has been checked. clone gives a copy with its own field table and the same
 * MetaData.
 */
package com.selnoto.host.mysinglelink;

import com.codename1.io.Util;
import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class Message extends MessageAdapter {

    private static final char AND = '&';
    private static final char EQUAL = '=';
    private static final char PLUS = '+';
    
    @Override
    public Object clone() {
        // The copy shares the MetaData object and gets a new Hashtable with the same mappings, so
        // later puts on either message do not show in the other.
        Message copy = new Message();
        copy.metaData = metaData;
        copy.fields = new Hashtable(fields);
        return copy;
    }
    
    public Message() {}
    
    public Message(MetaData metaData) {
        this.metaData = metaData;
    }
    
	@Override
    public int write(OutputStream out, int status) throws IOException, ProtocolException, ValidationException {
        StringBuffer buffer = new StringBuffer();
        Enumeration e = metaData.getFields();
        // Adds '&' before every pair but the first that is written; with fields A, B, C and only A
        // and C set, the body is "A=1&C=3", with no stray separator.
        boolean amp = false;
        while(e.hasMoreElements()) {
            String key = e.nextElement().toString();
            
            String value = (String)fields.get(key);
            if(value != null) {
                if(amp) {
                    buffer.append(AND);
                } else {
                    amp = true;
                }
                // Both the name and the value are URL-encoded, so a '&' or '=' inside a value
                // cannot split or merge pairs.
                buffer.append(Util.encodeUrl(key) + EQUAL + Util.encodeUrl(value));
            } else {
                // Throwing here leaves out untouched, because the buffer is only written after the
                // loop ends.
                if(metaData.isRequired(key)) {
                    throw new ProtocolException("Missing required field " + key);
                }
            }
        }
        // The writer uses the platform default charset and is only flushed, not closed, so the
        // caller's stream stays open; status is returned unchanged.
        OutputStreamWriter writer = new OutputStreamWriter(out);
        writer.write(buffer.toString());
        writer.flush();
        return status;
    }    
}
