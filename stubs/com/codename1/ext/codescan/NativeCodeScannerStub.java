// Stand-in for the Codename One codescan cn1lib (com.codename1.ext.codescan.NativeCodeScannerStub): the Android registration of its native interface.
package com.codename1.ext.codescan;

public class NativeCodeScannerStub implements NativeCodeScanner {
    public boolean isSupported() {
        // No camera scanner on this device.
        return false;
    }
}
