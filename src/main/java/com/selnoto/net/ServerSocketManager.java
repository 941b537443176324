/*
 * Accepts TCP connections on a port in a dedicated listener thread and hands each socket to a
 * handler from the supplied factory. The handler runs either on the listener thread or on a fixed
 * thread pool. The listener field doubles as the run flag: start creates the thread, and shutdown
 * clears the field and interrupts the thread. The accept loop wakes at least once per socket
 * timeout, exits once it sees null and closes the server socket. shutdown then polls until run has
 * set serverSocket back to null.
 */
package com.selnoto.net;

import com.codename1.io.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ServerSocketFactory;

public class ServerSocketManager implements Runnable {
    protected int port;
    protected ClientSocketHandlerFactory factory;
    protected Thread listener = null;
    protected ServerSocket serverSocket = null;
    protected ExecutorService executor = null;

    public ServerSocketManager(int port, int size, ClientSocketHandlerFactory factory) {
        this.port = port;
        this.factory = factory;
        // With a size of 0 or less there is no pool, so each handler runs inline and no new
        // connection is accepted until it finishes.
        if(size > 0){
            executor = Executors.newFixedThreadPool(size);
        }
    }

    public void start(){
        // A no-op while a listener exists; after shutdown has cleared the field, a new listener
        // thread can be started.
        if(listener == null) {
            listener = new Thread(this, "ServerSocketManager Listener");
            listener.start();
        }
    }

    public synchronized void shutdown() {
        if(listener != null) {
            Thread tempListener = listener;
            listener = null;
            tempListener.interrupt();
            // Polls in 1 s steps until the finally block in run sets serverSocket to null. Up to
            // one accept timeout of about 4 s may pass before the loop notices the cleared flag.
            while(serverSocket != null) {
                try {
                    Log.p("Waiting for ServerSocketManager serverSocket to close.");
                    Thread.sleep(1000);
                }catch(Exception err){
                    Log.e(err);
                }
            }
        }
    }

    protected void createServerSocket(){
        try {
            serverSocket = ServerSocketFactory.getDefault().createServerSocket(port);
            // The timeout makes accept throw periodically so the loop can re-check listener; 4096
            // ms is used when the default is 0, which would wait forever.
            if(serverSocket.getSoTimeout() <= 0) {
                serverSocket.setSoTimeout(4096);
            }
        } catch(Exception err) {
            // Clearing listener lets start be called again; the thrown exception ends run before
            // the accept loop begins.
            listener = null;
            Log.e(err);
            throw new RuntimeException(err.getMessage());
        }
    }

    public void run() {
        createServerSocket();
        try {
            while(listener != null) {
                try {
                    // A timeout throws SocketTimeoutException, an InterruptedIOException, which
                    // the empty catch below absorbs before the loop re-checks listener.
                    Socket request = serverSocket.accept();
                    try {
                        // Disables Nagle's algorithm so small writes go out at once; a failure is
                        // only printed, and the socket is still handled.
                        request.setTcpNoDelay(true);
                    } catch (SocketException e) {
                        System.err.println(e);
                    }
                    handleSocket(request);
                } catch(InterruptedIOException err) {
                } catch(Exception err) {
                    System.err.println("Exception in ServerSocketManager listener loop (" + err + ").");
                    Log.e(err);
                } catch(Error err) {
                    System.err.println("Error in ServerSocketManager listener loop (" + err + ").");
                    Log.e(err);
                }
            }
        } catch(Exception err) {
            System.err.println("Error accepting ServerSocketManager connections (" + err + ").");
            Log.e(err);
        } finally {
            // Runs on every exit path; setting serverSocket to null is what releases the wait in
            // shutdown.
            if(serverSocket != null) {
                try {
                    serverSocket.close();
                    Log.p("Closed ServerSocketManager server socket");
                    serverSocket = null;
                } catch(IOException err) {
                    Log.e(err);
                }
            }
        }
    }

    public void handleSocket(Socket socket) throws IOException {
        if(executor == null) {
            // Inline handling means a handler's RuntimeException reaches the loop's catch, which
            // logs it and keeps accepting.
            factory.newHandler(socket).run();
        } else {
            executor.execute(factory.newHandler(socket));
        }
    }
}
