/*
 * Contract for an outgoing message that writes itself onto a byte stream.
 */
package com.selnoto.client;

import java.io.IOException;
import java.io.OutputStream;

public interface Request {
    public void write(OutputStream os) throws IOException;
}
