// Stand-in for the Codename One codescan cn1lib (com.codename1.ext.codescan.NativeCodeScanner): its native interface.
package com.codename1.ext.codescan;

import com.codename1.system.NativeInterface;

public interface NativeCodeScanner extends NativeInterface {
}
