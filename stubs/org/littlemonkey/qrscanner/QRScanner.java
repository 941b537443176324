// Stand-in for the QRScanner cn1lib (org.littlemonkey.qrscanner.QRScanner): the camera QR/bar code scanner, absent here.
package org.littlemonkey.qrscanner;

import com.codename1.ext.codescan.ScanResult;

public class QRScanner {
    /**
     * No camera scanner on this device, so every scan ends in an error.
     */
    public static void scanBarCode(ScanResult callback) {
        callback.scanError(-1, "No camera scanner on this device");
    }
}
