/*
 * Builds a telium request by writing the layout's transaction code bytes to the stream before the
 * shared adapter writes the fields.
 */
package com.selnoto.terminal.ingenico.telium;

import com.selnoto.host.MessageAdapter;
import com.selnoto.host.MetaData;
import com.selnoto.host.ProtocolException;
import com.selnoto.host.ValidationException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Request message that writes the transaction code ahead of the fields.
 */
public class Message extends MessageAdapter {
    
    @Override
    public int write(OutputStream out, int capturedCurrencyScale) throws IOException, ProtocolException, ValidationException {
        // The code bytes go out first; the value writeBytes returns, not capturedCurrencyScale
        // itself, is what super.write receives as its second argument.
        return super.write(
                out, 
                writeBytes(
                    out, 
                    metaData.getTransactionCode().getBytes(), 
                    capturedCurrencyScale
                )
        );
    }

    /**
     * write later reads the transaction code from the layout's getTransactionCode; if that returns
     * null, write fails with a NullPointerException.
     */
    public Message(MetaData metaData) throws ProtocolException {
        super(metaData);
    }
}
