package com.selnoto.host.epi;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.util.Formatter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Allows for writing data from an interface message.
 */
public class Message extends MessageAdapter {
    /** Constructor used for cloning */
    protected Message() {
    }
    
    /**
     * Message constructor.
     *
     * @param metaData interface message definition
     * @throws ProtocolException if the message is invalid
     */
    public Message(MetaData metaData) throws ProtocolException {
        super(metaData);
    }
    
    /**
     * The metadata is shared and the field table is a new table holding the same values, so
     * setting a field on the clone leaves the original's table unchanged.
     */
    public Object clone() {
        Message m = new Message();
        m.metaData = metaData;
        m.fields = new Hashtable(fields);
        return m;
    }

    /**
     * The STX byte goes out directly and is not passed to writeBytes, so it never enters the
     * returned check value.
     */
    public int write(OutputStream os, int bcc) throws IOException, ProtocolException {
        // start of text
        os.write(2);
        
        Enumeration enu = metaData.getFields();
        while (enu.hasMoreElements()) {
            String field = (String)enu.nextElement();
            Object value = fields.get(field);
            int precision = metaData.getPrecision(field);
            
            if(value != null) {
                bcc = writeBytes(os, Formatter.rpad(value.toString(), ' ', precision).getBytes(), bcc);
            }else {
                // An absent optional field is skipped entirely, shifting every later field; an
                // absent required field is sent as blanks of its full width.
                if(metaData.isRequired(field)) { 
                    bcc = writeBytes(os, Formatter.rpad("", ' ', precision).getBytes(), bcc);
                }
            }
        }
            
        // end of text
        os.write(3);


        // ETX is also written directly, so it is folded into the check value here with XOR.
        return bcc ^ 3;
    }

}
