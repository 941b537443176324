/*
 * A SerializeException subtype, built with or without a message.
 */
package com.selnoto.db;

public class ResucitateException extends SerializeException {
    public ResucitateException() {
    }

    public ResucitateException(String s) {
        super(s);
    }
}
