/*
 * Declares the native push-event connection that OkSseMonitor looks up and drives through connect
 * and disconnect.
 */
package com.selnoto.one.push;

import com.codename1.system.NativeInterface;

public interface Monitor extends NativeInterface {
    void connect(String url, String subject, String token, String lastEventId);
    void disconnect();
}
