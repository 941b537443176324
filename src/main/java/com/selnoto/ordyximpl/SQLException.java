/*
 * Checked exception offering a no-argument constructor and one that passes its message to
 * Exception.
 */
package com.selnoto.ordyximpl;

public class SQLException extends Exception {

    public SQLException() {
    }

    public SQLException(String message) {
        super(message);
    }
    
}
