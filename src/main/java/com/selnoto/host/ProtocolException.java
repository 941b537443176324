/*
 * Checked, so callers must declare or catch it; the no-argument form carries no message.
 */
package com.selnoto.host;

/**
 * Thrown when a host or terminal exchange breaks its protocol or answers with an error.
 */
public class ProtocolException extends Exception {
    public ProtocolException() {
    }

    public ProtocolException(String msg) {
        super(msg);
    }
}
