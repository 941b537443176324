/*
 * Holds a field table bound to a MetaData layout and serializes it by walking the layout's keys in
 * order. write emits each value's bytes and puts a 0x1c byte between fields. It folds every byte
 * written into an XOR checksum and returns that checksum. toString renders the same bytes for
 * logging. The fields table and metaData are inherited from MessageAdapter.
 */
package com.selnoto.host.spaysys;

import com.codename1.io.Log;
import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Message extends MessageAdapter {

    /**
     * Leaves metaData unset; clone uses it and fills the field in straight away.
     */
    protected Message() {
    }

    public Message(MetaData metaData) throws ProtocolException {
        this.metaData = metaData;
    }

    @Override
    public Object clone() {
        Message message = new Message();
        message.metaData = metaData;
        // The table is copied into a new Hashtable, so setting a field on the clone leaves the
        // original unchanged; metaData is shared by reference.
        message.fields = new Hashtable(fields);
        return message;
    }
    
    // Writes the fields in metadata order, separated by 0x1c, and returns the running XOR checksum
    @Override
    public int write(OutputStream os, int sum) throws IOException, ProtocolException, ValidationException {
        // This local shadows the inherited table, which is why the table is reached as this.fields
        // below.
        Enumeration fields = metaData.getFields();
        
        while(fields.hasMoreElements()) {
            String field = fields.nextElement().toString();
            String value = (String)this.fields.get(field);
            if(value != null) {
                // Bytes come from the platform default charset, and the checksum covers those
                // encoded bytes. Starting from 0, writing "AB" then a separator gives 0x41 ^ 0x42
                // = 0x03, then 0x03 ^ 0x1c = 0x1f.
                byte[] bytes = value.getBytes();
                os.write(bytes);
                for(int i=0; i<bytes.length; i++)
                    sum ^= bytes[i];
                
                // No separator follows the last field, so n separated fields produce n - 1
                // separators.
                if(metaData.isSeparated(field) && fields.hasMoreElements()) {
                    os.write(28);
                    sum ^= 28;
                }
            } else {
                if(metaData.isRequired(field))
                    throw new ProtocolException("Missing required field " + field);
                else if(metaData.isSeparated(field) && fields.hasMoreElements()) {
                    // An absent optional field still writes its separator, so later fields keep
                    // their positions on the wire.
                    os.write(28);
                    sum ^= 28;
                }
            }
        }
        os.flush();
        return sum;
    }
    
    @Override
    public String toString() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // On any failure the error is logged and the bytes written so far are still returned,
            // so the text can be a truncated message.
            write(os);
        } catch(Exception err) {
            Log.e(err);
        }
        return os.toString();
    }
}
