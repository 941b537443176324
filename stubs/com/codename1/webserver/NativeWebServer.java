// Stand-in for the Codename One webserver cn1lib (com.codename1.webserver.NativeWebServer): its native interface; the project starts no web server through it.
package com.codename1.webserver;

import com.codename1.system.NativeInterface;

public interface NativeWebServer extends NativeInterface {
}
