/*
 * Serializes an outgoing message as a fixed header followed by numbered fields, which a MetaData
 * descriptor selects and orders. The constructor stamps the descriptor's transaction code as the
 * message type. write then emits the type, the DMM, a literal "00", the padded transaction ID and
 * the padded sequence number. Each set field follows as its id, a three-digit byte length and its
 * bytes, and a running check value is threaded through every writeBytes call and returned.
 */
package com.selnoto.host.comtrol;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Message extends MessageAdapter {
    protected Message() {
    }

    public Message(MetaData metaData) throws ProtocolException {
        super(metaData);
        setString(Fields.HEADER_MESSAGE_TYPE, metaData.getTransactionCode());
    }
    
    /**
     * Copies the field table so that later puts on the clone leave the original untouched. The
     * stored value objects and the descriptor remain shared.
     */
    public Object clone() {
        Message clone = new Message();
        clone.metaData = metaData; 
        clone.fields = new Hashtable(fields);
        return clone;
    }
    public int write(OutputStream out, int crc) throws IOException, ProtocolException {
        // Header checks run before any byte is written, so a missing header leaves the stream
        // untouched. A missing required body field, by contrast, is found mid-write, after earlier
        // bytes were already sent.
        if(!contains(Fields.HEADER_DMM) || !contains(Fields.HEADER_TRANSACTION_ID) || !contains(Fields.HEADER_SEQUENCE_NUMBER)) {
            throw new ProtocolException("Required header fields missing");
        }
        String msgType = getValue(Fields.HEADER_MESSAGE_TYPE).toString(); 
        String dmm = getValue(Fields.HEADER_DMM).toString();
        String transInfo = lPad(getValue(Fields.HEADER_TRANSACTION_ID).toString(), '0', 4);
        String seqNo = lPad(getValue(Fields.HEADER_SEQUENCE_NUMBER).toString(), '0', 4);

        crc = writeBytes(out, msgType.getBytes(), crc);
        crc = writeBytes(out, dmm.getBytes(), crc);
        crc = writeBytes(out, "00".getBytes(), crc);
        crc = writeBytes(out, transInfo.getBytes(), crc);
        crc = writeBytes(out, seqNo.getBytes(), crc);
    
        Enumeration enumeration = metaData.getFields();
        while(enumeration.hasMoreElements()) {
            String fieldNo = lPad(enumeration.nextElement().toString(), '0', 3);
            Object data = fields.get(fieldNo);
            if(data != null) {
                byte[] bytes = data.toString().getBytes();
                // The length counts bytes in the platform default charset, not characters, e.g.
                // "12.50" gives "005".
                String length = lPad(Integer.toString(bytes.length), '0', 3);
                crc = writeBytes(out, fieldNo.getBytes(), crc);
                crc = writeBytes(out, length.getBytes(), crc);
                crc = writeBytes(out, bytes, crc);
            } else if(metaData.isRequired(fieldNo)) {
                throw new ProtocolException("Missing required field " + fieldNo);
            }
        
        }
        out.flush();
        return crc;
    }
    
    /**
     * Prepends c until the value reaches width; longer values come back unchanged, e.g.
     * lPad("12345", '0', 4) stays "12345".
     */
    protected String lPad(String value, char c, int width) {
        StringBuffer buffer = new StringBuffer(value);
        for(int i=value.length(); i < width; i++) {
            buffer.insert(0, c);
        }
        return buffer.toString();
    
    }
    
    
    
}
