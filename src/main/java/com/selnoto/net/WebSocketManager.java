/*
 * Contract for checking the state of web socket connections and reporting the outcome as a Status.
 */
package com.selnoto.net;

import com.selnoto.util.Status;

public interface WebSocketManager {
    public Status verifyConnections();
}
