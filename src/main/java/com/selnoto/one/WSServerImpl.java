/*
 * Wraps one server task instance: start and stop act on that instance only. The debug flag is read
 * and set through static methods on the task class, so it is shared by all instances.
 */
package com.selnoto.one;

import com.codename1.io.Log;

public class WSServerImpl {
    
    private com.selnoto.wsserver.WSServer.WSServerTask wsServerTask = new com.selnoto.wsserver.WSServer.WSServerTask();
    
    public void start(int port) {
        wsServerTask.start(port);
    }

    /**
     * Exceptions from stopping are logged and swallowed, so callers never see a failed stop,
     * whereas start lets its exceptions through.
     */
    public void stop(int timeout) {
        try {
            wsServerTask.stop(timeout);
        } catch (Exception ex) {
            Log.e(ex);
        }
    }    

    public boolean isDebug() {
        return com.selnoto.wsserver.WSServer.WSServerTask.isDebug();
    }

    public void setDebug(boolean debug) {
        com.selnoto.wsserver.WSServer.WSServerTask.setDebug(debug);
    }    
    
    public boolean isSupported() {
        return true;
    }    
}
