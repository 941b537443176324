// Stand-in for the zipme library (net.sf.zipme.ZipOutputStream): handing on to java.util.zip.ZipOutputStream.
package net.sf.zipme;

import java.io.OutputStream;

public class ZipOutputStream extends java.util.zip.ZipOutputStream {
    public ZipOutputStream(OutputStream out) {
        super(out);
    }
}
