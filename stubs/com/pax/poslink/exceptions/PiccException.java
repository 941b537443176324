// Stand-in for the PAX POSLink SDK's PiccException (com.pax.poslink.exceptions.PiccException).
package com.pax.poslink.exceptions;

public class PiccException extends Exception {
    public PiccException(String message) {
        super(message);
    }
}
