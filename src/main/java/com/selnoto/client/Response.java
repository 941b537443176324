/*
 * Contract for an incoming message that reads itself from a byte stream and returns an int.
 */
package com.selnoto.client;

import java.io.IOException;
import java.io.InputStream;

public interface Response {
    public int read(InputStream is) throws IOException;
}
