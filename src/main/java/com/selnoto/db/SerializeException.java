/*
 * A SQLException subtype for serialization errors, with an optional message.
 */
package com.selnoto.db;

import com.selnoto.ordyximpl.SQLException;

public class SerializeException extends SQLException {
    public SerializeException() {
    }

    public SerializeException(String s) {
        super(s);
    }
}
