/*
 * IOException subtype that carries only a message, so callers can catch this case apart from other
 * I/O failures.
 */
package com.selnoto.util;

import java.io.IOException;

public class ByteLimitExceededException extends IOException {
    public ByteLimitExceededException(String message) {
        super(message);
    }
}
