/*
 * Frames an outgoing message by writing the meta data's transaction code bytes first, then the
 * fields through the inherited write.
 */
package com.selnoto.terminal.ingenico.iconnect;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;

import java.io.IOException;
import java.io.OutputStream;

public class Message extends MessageAdapter {
    
    public Message(MetaData md) throws ProtocolException {
        super(md);
    }
    
    /**
     * Writes the transaction code ahead of the message fields.
     */
    @Override
    public int write(OutputStream os, int index) throws IOException, ProtocolException, ValidationException {
        // The code must go out before super.write adds the fields, and index is threaded through
        // both calls. For code 30, two bytes are written, and the returned position follows the
        // fields.
        index = writeBytes(os, metaData.getTransactionCode().getBytes(), index);
        return super.write(os, index);
    }
}
