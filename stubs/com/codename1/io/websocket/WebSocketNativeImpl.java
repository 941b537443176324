// Stand-in for the Codename One websockets cn1lib (com.codename1.io.websocket.WebSocketNativeImpl): its native interface; the WebSocket stand-in needs no native side.
package com.codename1.io.websocket;

import com.codename1.system.NativeInterface;

public interface WebSocketNativeImpl extends NativeInterface {
}
