// Stand-in for the zipme library (net.sf.zipme.ZipEntry): handing on to java.util.zip.ZipEntry.
package net.sf.zipme;

public class ZipEntry extends java.util.zip.ZipEntry {
    public ZipEntry(String name) {
        super(name);
    }
}
