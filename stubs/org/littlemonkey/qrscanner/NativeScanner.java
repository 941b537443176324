// Stand-in for the QRScanner cn1lib (org.littlemonkey.qrscanner.NativeScanner): its native interface.
package org.littlemonkey.qrscanner;

import com.codename1.system.NativeInterface;

public interface NativeScanner extends NativeInterface {
}
