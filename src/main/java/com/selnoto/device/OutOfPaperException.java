/*
 * IOException with a fixed message for a printer that has run out of paper.
 */
package com.selnoto.device;

import java.io.IOException;

public class OutOfPaperException extends IOException {
    public OutOfPaperException() {
        super("The printer is out of paper");
    }
}
