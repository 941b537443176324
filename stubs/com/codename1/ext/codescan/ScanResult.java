// Stand-in for the Codename One codescan cn1lib (com.codename1.ext.codescan.ScanResult): the callback of a camera scan.
package com.codename1.ext.codescan;

public interface ScanResult {
    void scanCompleted(String contents, String formatName, byte[] rawBytes);

    void scanCanceled();

    void scanError(int errorCode, String message);
}
