// Stand-in for the CN1Sockets cn1lib (ca.weblite.codename1.net.impl.NativeSocket): its native interface; the Socket stand-in needs no native side.
package ca.weblite.codename1.net.impl;

import com.codename1.system.NativeInterface;

public interface NativeSocket extends NativeInterface {
}
