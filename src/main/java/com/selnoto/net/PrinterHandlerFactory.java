/*
 * Supplies ServerSocketManager with a new PrinterHandler for each accepted socket.
 */
package com.selnoto.net;

import java.net.Socket;

public class PrinterHandlerFactory implements ClientSocketHandlerFactory {
    public ClientSocketHandler newHandler(Socket s) {
        return new PrinterHandler(s);
    }
}
