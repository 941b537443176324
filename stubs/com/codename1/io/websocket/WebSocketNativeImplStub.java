// Stand-in for the Codename One websockets cn1lib (com.codename1.io.websocket.WebSocketNativeImplStub): the Android registration of its native interface.
package com.codename1.io.websocket;

public class WebSocketNativeImplStub implements WebSocketNativeImpl {
    public boolean isSupported() {
        // WebSocket works on every platform through Java-WebSocket.
        return true;
    }
}
