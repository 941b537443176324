package com.selnoto.one;

import com.codename1.system.NativeInterface;

/**
 * Native interface over the server task. start takes the port, stop the milliseconds the close
 * handshakes may take.
 */
public interface WSServer extends NativeInterface {
    
    public void setDebug(boolean debug);
    public boolean isDebug();
    public void start(int port);
    
    public void stop(int timeout);
}
