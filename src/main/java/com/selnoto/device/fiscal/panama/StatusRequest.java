/*
 * Status poll written as a single ENQ byte, 0x05, with no frame or LRC; the null text is never
 * read.
 */
package com.selnoto.device.fiscal.panama;

import java.io.IOException;
import java.io.OutputStream;

public class StatusRequest extends Request {
    public StatusRequest() {
        super(null);
    }

    @Override
    public void write(OutputStream out) throws IOException {
        out.write(0x05);
        out.flush();
    }

}
