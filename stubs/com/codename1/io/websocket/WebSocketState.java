// Stand-in for the Codename One websockets cn1lib (com.codename1.io.websocket.WebSocketState): the states of a WebSocket.
package com.codename1.io.websocket;

public enum WebSocketState {
    CONNECTING, OPEN, CLOSING, CLOSED
}
