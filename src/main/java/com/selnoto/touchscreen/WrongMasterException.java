/*
 * Checked exception type with both a plain and a message constructor.
 */
package com.selnoto.touchscreen;

public class WrongMasterException extends Exception {
    public WrongMasterException() {
    }

    public WrongMasterException(String msg) {
        super(msg);
    }
}
