// Stand-in for the QRScanner cn1lib (org.littlemonkey.qrscanner.NativeScannerStub): the Android registration of its native interface.
package org.littlemonkey.qrscanner;

public class NativeScannerStub implements NativeScanner {
    public boolean isSupported() {
        // No camera scanner on this device.
        return false;
    }
}
