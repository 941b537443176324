/*
 * Routes key presses to listeners in one of two modes: while any exclusive listener is registered,
 * only the most recently pushed one gets the event; otherwise every listener in the shared list
 * gets it, in the order added. Both collections are static, so the instance from getInstance and
 * the static dispatch methods all work on the same state, each collection guarded by locking on
 * itself.
 */
package com.selnoto.util;

import com.selnoto.ordyximpl.KeyEventListener;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

public class KeyEventDispatcher {
    
    private static KeyEventDispatcher mainKeyEventDispatcher;
    
    private static final ArrayList<KeyEventListener> keyEventListeners = new ArrayList<KeyEventListener>();
    
    private static final Stack exclusiveKeyEventListeners = new Stack();

    private KeyEventDispatcher() {
    }
    
    /**
     * Creates the single instance on first use; the class-level lock stops two threads from each
     * creating one.
     */
    public synchronized static KeyEventDispatcher getInstance() {
        if(mainKeyEventDispatcher == null) {
            mainKeyEventDispatcher = new KeyEventDispatcher();
        }
        return mainKeyEventDispatcher;
    }
    
    public void addKeyEventListener(KeyEventListener kl) {
        synchronized(keyEventListeners) {
            // Duplicates are found with equals and skipped, so adding a listener twice still
            // delivers each key to it once.
            if(!keyEventListeners.contains(kl)) {
                keyEventListeners.add(kl);
            }
        }
    }
    
    public void removeKeyEventListener(KeyEventListener kl) {
        synchronized(keyEventListeners) {
            keyEventListeners.remove(kl);
        }
    }
    
    public void removeKeyEventListeners() {
        synchronized(keyEventListeners) {
            keyEventListeners.clear();
        }
    }

    public void addExclusiveKeyEventListener(KeyEventListener kl) {
        synchronized(exclusiveKeyEventListeners) {
            // Pushing has no duplicate check, so one listener can be stacked several times;
            // removeExclusiveKeyEventListener takes out only its first occurrence, counting from
            // the bottom.
            exclusiveKeyEventListeners.push(kl);
        }
    }
    
    public void removeExclusiveKeyEventListener(KeyEventListener kl) {
        synchronized(exclusiveKeyEventListeners) {
            exclusiveKeyEventListeners.remove(kl);
        }
    }
    
    public void removeExclusiveKeyEventListeners() {
        synchronized(exclusiveKeyEventListeners) {
            exclusiveKeyEventListeners.clear();
        }
    }
    
    public static void keyCharPressed(char keyCode) {
        try {
            KeyEventListener kl;
            synchronized(exclusiveKeyEventListeners) {
                // peek throws EmptyStackException on an empty stack, and that exception is what
                // switches dispatch to the shared list; the exclusive lock is released before the
                // listener runs.
                kl = (KeyEventListener)exclusiveKeyEventListeners.peek();
            }
            if(kl != null) {
                kl.keyCharPressed(keyCode);
            }
        } catch(EmptyStackException ex) {
            // Listeners run while the list is locked. They are called on a copy of the list, so a
            // listener may add or remove listeners in its callback.
            synchronized(keyEventListeners) {
                for(KeyEventListener kl : new ArrayList<KeyEventListener>(keyEventListeners)) {
                    kl.keyCharPressed(keyCode);
                }
            }
        }
    }
    
    public static void keyCodePressed(int keyCode) {
        try {
            KeyEventListener kl;
            synchronized(exclusiveKeyEventListeners) {
                kl = (KeyEventListener)exclusiveKeyEventListeners.peek();
            }
            if(kl != null) {
                kl.keyCodePressed(keyCode);
            }
        } catch(EmptyStackException ex) {
            synchronized(keyEventListeners) {
                for(KeyEventListener kl : new ArrayList<KeyEventListener>(keyEventListeners)) {
                    kl.keyCodePressed(keyCode);
                }
            }
        }
    }
}
