// Stand-in for the zipme library (net.sf.zipme.ZipInputStream): handing on to java.util.zip.ZipInputStream.
package net.sf.zipme;

import java.io.InputStream;

public class ZipInputStream extends java.util.zip.ZipInputStream {
    public ZipInputStream(InputStream in) {
        super(in);
    }
}
