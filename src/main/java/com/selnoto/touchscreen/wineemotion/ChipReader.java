/*
 * Polls a card reader through RestClient each time its task runs. Until a connect succeeds, each
 * run first tries to connect. Once connected, each run asks for a card and, when one comes back,
 * passes it on. The newest exclusive listener, the top of a stack, gets the card alone, and only
 * when that stack is empty do all regular listeners get it. The connected flag is kept across
 * runs, and any failure while fetching or notifying clears it so a later run connects again.
 */
package com.selnoto.touchscreen.wineemotion;

import com.codename1.io.Log;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.EventObject;
import com.selnoto.util.TaskManager;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

public class ChipReader extends TaskManager {

    private final Vector<ChipReadListener> readListeners = new Vector<ChipReadListener>();
    /**
     * Stack order means the most recently pushed exclusive listener wins. Removing it by identity
     * hands control back to the one pushed before.
     */
    private final Stack<ChipReadListener> exclusiveReadListeners = new Stack<ChipReadListener>();
    /**
     * Shared between runs: set after a successful connect, and cleared by the outer catch on any
     * later failure.
     */
    private boolean connected = false;

    public void addChipReadListener(ChipReadListener listeners) {
        readListeners.addElement(listeners);
    }

    public void removeChipReadListener(ChipReadListener listener) {
        readListeners.remove(listener);
    }

    public void removeChipReadListeners() {
        readListeners.clear();
    }

    public void addExclusiveChipReadListener(ChipReadListener listeners) {
        exclusiveReadListeners.push(listeners);
    }

    public void removeExclusiveChipReadListener(ChipReadListener listener) {
        exclusiveReadListeners.remove(listener);
    }

    public void removeExclusiveChipReadListeners() {
        exclusiveReadListeners.clear();
    }

    @Override
    public void doTask() throws Exception {
        try {
            // A connect failure is logged and swallowed here, so connected stays false and the
            // fetch block below is skipped for this run.
            if(!connected) {
                int timeoutConnection = Configuration.getSocketConnectTimeout(); 
                int timeoutSocket = Configuration.getSocketReadTimeout();
                String password = Configuration.getParam("WINE_EMOTION_REST_PASSWORD");
                try {
                    RestClient.connect(timeoutConnection, timeoutSocket, RestClient.getUrl(), password);
                    connected = true;
                } catch(Exception e) {
                    Log.e(e);
                }
            }
            // Checked again after the connect step, so a run that just connected also fetches a
            // card in the same pass.
            if(connected) {
                int timeoutConnection = Configuration.getSocketConnectTimeout(); 
                int timeoutSocket = Configuration.getSocketReadTimeout();
                String password = Configuration.getParam("WINE_EMOTION_REST_PASSWORD");
                // A null result means no card this run, and no listener is called.
                Card card = RestClient.getCard(timeoutConnection, timeoutSocket, RestClient.getUrl(), password);
                if (card != null) {
                    EventObject evt = new EventObject(card);
                    try {
                        // peek leaves the listener on the stack, so it keeps receiving every card
                        // until it is explicitly removed.
                        ChipReadListener listener = exclusiveReadListeners.peek();
                        listener.read(evt);
                    } catch (EmptyStackException s) {
                        for(ChipReadListener listener : readListeners) {
                            listener.read(evt);
                        }
                    }
                }
            }
        } catch(Exception e) {
            Log.e(e);
            // Reached also when a listener throws, so a listener error forces a reconnect on the
            // next run.
            connected = false;
        }
    }
}
