/*
 * Runnable that holds the socket it was given; run does nothing.
 */
package com.selnoto.net;

import java.net.Socket;

public class ClientSocketHandler implements Runnable {
    
    protected Socket socket;
    
    public ClientSocketHandler(Socket socket) {
        this.socket = socket;
    }

    public void run() {
        
    }

}
