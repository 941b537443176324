/*
 * Turns keyboard-wedge scanner input into bar code events by timing keystrokes. Each character
 * from KeyEventDispatcher is appended to a buffer and restarts a one-shot timer, so a scan ends
 * once no key has arrived for delay milliseconds. Task then reads the buffer as the bar code and
 * drops input that starts with '%' or ';'. It notifies the top exclusive listener or else all
 * regular listeners, then clears the buffer and the timer.
 */
package com.selnoto.device;

import com.codename1.io.Log;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.util.EventObject;
import com.selnoto.util.KeyEventDispatcher;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class KeyboardWedgeBarCodeReader implements KeyEventListener {

    class Task extends TimerTask {

        public void run() {
            // A Task can also be started by calling setDelay with no typed input, so a null buffer
            // is ignored.
            if (out != null && !insideActionPerformed) {
                insideActionPerformed = true;
                // toString decodes with the platform default charset, and keyCharPressed wrote
                // only the low byte of each char.
                barCode = out.toString();
                // Input starting with a card track sentinel is not a bar code
                if (!barCode.startsWith("%") && !barCode.startsWith(";")) {
                    EventObject evt = new EventObject(KeyboardWedgeBarCodeReader.this);
                    try {
                        ((BarCodeReadListener) exclusiveReadListeners.peek()).read(evt);
                    } catch (EmptyStackException e) {
                        // Iterating over a copy lets listeners add or remove listeners during
                        // dispatch without a ConcurrentModificationException.
                        for (BarCodeReadListener l : new ArrayList<>(readListeners)) {
                            l.read(evt);
                        }
                    }
                } else {
                    barCode = null;
                }
                out = null;
                insideActionPerformed = false;
                // A cancelled Timer cannot schedule again, so it is dropped and the next
                // keystroke's setDelay creates a new one.
                timer.cancel();
                timer = null;
            }
        }

    }

    private Timer timer = null;
    private int delay = 200;
    private ByteArrayOutputStream out = null;
    private String barCode = null;
    private final ArrayList<BarCodeReadListener> readListeners = new ArrayList<>();
    private boolean insideActionPerformed = false;
    private final Stack<BarCodeReadListener> exclusiveReadListeners = new Stack<>();

    public KeyboardWedgeBarCodeReader() {
        timer = new Timer();
    }

    public void connect() {
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    public void disconnect() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
    }

    public int getDelay() {
        return delay;
    }

    /**
     * Also restarts the inactivity countdown: any pending Task is cancelled and a new Timer runs
     * one after delay ms.
     */
    public void setDelay(int delay) {
        try { 
            if (timer != null) {
                timer.cancel();
            }
            (timer = new Timer()).schedule(new Task(), delay);
            this.delay = delay;
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    public String getBarCode() {
        return barCode;
    }

    public void addBarCodeReadListener(BarCodeReadListener evt) {
        readListeners.add(evt);
    }

    public void removeBarCodeReadListener(BarCodeReadListener evt) {
        readListeners.remove(evt);
    }

    public void removeBarCodeReadListeners() {
        readListeners.clear();
    }

    public void addExclusiveBarCodeReadListener(BarCodeReadListener evt) {
        exclusiveReadListeners.push(evt);
    }

    public void removeExclusiveBarCodeReadListener(BarCodeReadListener evt) {
        exclusiveReadListeners.remove(evt);
    }

    public void removeExclusiveBarCodeReadListeners() {
        exclusiveReadListeners.clear();
    }

    public void keyCharPressed(char ch) {
        // The first key of a scan creates a new buffer, and later keys that arrive within delay ms
        // extend it.
        if (out == null) {
            out = new ByteArrayOutputStream(32);
        }
        // Restarting the timer here moves the deadline to delay ms after this key.
        setDelay(delay);
        out.write(ch);
    }

    public void keyCodePressed(int keyCode) {
    }

}
