// Stand-in for the Codename One codescan cn1lib (com.codename1.ext.codescan.CodeScanner): the camera code scanner, absent here.
package com.codename1.ext.codescan;

public class CodeScanner {
    public static boolean isSupported() {
        // No camera scanner on this device.
        return false;
    }
}
