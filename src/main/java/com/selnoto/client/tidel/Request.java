/*
 * Base class for outgoing commands. Subclasses supply an XML tree through getRoot, transform
 * renders that tree into the body buffer, and write logs the text and then sends it framed on the
 * stream. The body exists only after transform has run, so toString returns null until then.
 */
package com.selnoto.client.tidel;

import com.codename1.io.Log;
import com.codename1.xml.Element;
import com.codename1.xml.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Request {
    protected ByteArrayOutputStream body = null;
    
    public void write(OutputStream os) throws IOException {
        transform();
        Log.p("********** START TIDEL REQUEST **********");
        Log.p(body.toString());
        Log.p("********** END TIDEL REQUEST **********");
        // Frame: STX, 3-byte little-endian length, then the XML after its first '>'
        int index = body.toString().indexOf('>')+1;
        // A 60-byte body whose first '>' sits at position 20 gives index 21 and length 39.
        int length = body.size()-index;
        os.write(2);
        // Only the low three bytes of the length are sent, so a framed payload must stay under
        // 16,777,216 bytes.
        os.write((byte)((0x000000FF & (long)length)));
        os.write((byte)((0x0000FF00 & (long)length) >> 8));                                                 
        os.write((byte)((0x00FF0000 & (long)length) >> 16));                                                 
        os.write(body.toByteArray(), index, length);
    }
    
    protected void transform() throws IOException {
        // A fresh buffer is made on each call, so every write renders the current tree again.
        XMLWriter writer = new XMLWriter (true);
        body = new ByteArrayOutputStream();
        body.write(writer.toXML(getRoot()).getBytes());        
    }
    
    @Override
    public String toString() {
        return body == null ? null : body.toString();
    }

    /**
     * The base returns null; each concrete request overrides this to build its element.
     */
    protected Element getRoot() {
        return null;
    }
}
