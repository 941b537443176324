// Stand-in for the Codename One webserver cn1lib (com.codename1.webserver.NativeWebServerStub): the Android registration of its native interface.
package com.codename1.webserver;

public class NativeWebServerStub implements NativeWebServer {
    public boolean isSupported() {
        // This stand-in serves nothing.
        return false;
    }
}
