/*
 * Interface for creating a ClientSocketHandler from a socket.
 */
package com.selnoto.net;

import java.net.Socket;

public interface ClientSocketHandlerFactory {

    public ClientSocketHandler newHandler(Socket socket);
    
}
