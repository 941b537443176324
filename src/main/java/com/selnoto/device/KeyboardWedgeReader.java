/*
 * Turns keystrokes from a keyboard-emulating card reader into track data and card-read events.
 * keyCharPressed (or processTrackData for a whole string) adds input to the shared buffer out and
 * restarts a one-shot timer through setDelay. As a result, Task runs only after delay milliseconds
 * pass with no new input. Task then feeds the buffer to load, which splits it into track 1, 2 and
 * 3 strings, and notifies listeners. Access to out and the timer is synchronized on the reader
 * instance, which Task also locks.
 */
package com.selnoto.device;

import com.codename1.io.Log;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.util.EventObject;
import com.selnoto.util.KeyEventDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Magnetic reader that receives swipes as key presses. Characters are buffered
 * and parsed into track 1, 2 and 3 data once no key has arrived for the delay.
 */
public class KeyboardWedgeReader extends MagneticReaderAdapter implements KeyEventListener {

    /**
     * Replaced on every key press and cancelled by Task after it fires; null while no swipe is
     * pending.
     */
    private Timer timer = null;
    /**
     * Quiet period in milliseconds; with 200, a swipe is parsed 200 ms after its last character.
     */
    private int delay = 200;

    private byte lrc = 0;
    private boolean lrcAvailable = false;

    private ByteArrayOutputStream out = null;

    public KeyboardWedgeReader(char track3Start, char trackSeparator) {
        this.track3Start = track3Start;
        this.trackSeparator = trackSeparator;
    }

    public int getDelay() {
        return delay;
    }

    /**
     * Cancels any pending Timer and schedules a fresh Task, so every call pushes parsing back by
     * the full delay. A scheduling failure is logged rather than thrown, and the delay field then
     * keeps its old value.
     */
    public void setDelay(int delay) {
        try {
            if (timer != null) {
                timer.cancel();
            }

            timer = new Timer();
            timer.schedule(new Task(), delay);

            this.delay = delay;
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Replaces any buffered keystrokes with the bytes of data and restarts the timer, so the
     * string is parsed as one swipe once the delay passes.
     */
    public void processTrackData(String data) throws IOException{
        synchronized (this) {
            if (out == null) {
                out = new ByteArrayOutputStream(256);
            }

            out.reset();
            out.write(data. getBytes());

            setDelay(delay);
        }
    }

    @Override
    public void connect(String port) throws IOException {
        // Registering with the dispatcher is what makes keyCharPressed receive keys; the port
        // argument is not used.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    public void disconnect() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
    }

    /**
     * Each start sentinel ('%', ';' or track3Start) begins a track that runs through the next '?',
     * with the sentinel included. For "%B12^X?;12=34?", track1Data becomes "%B12^X?" and
     * track2Data becomes ";12=34?". A track that reads as sentinel, 'E', '?' is an error marker
     * and is stored as null.
     */
    @Override
    public void load(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(150);
            // Tracks from the previous swipe are dropped first, so a failed parse never leaves
            // older data behind.
            clear();
            while (in.available() > 0) {
                byte b = (byte) in.read();
                buffer.write(b);

                // Line breaks and end of stream are skipped; buffer.reset below discards them.
                if (b != -1 && b != '\n' && b != '\r') {
                    if (b == '%') {
                        do {
                            b = (byte) in.read();
                            buffer.write(b);
                        } while (b != '?' && in.available() > 0);
                        track1Data = new String(buffer.toByteArray());
                        if (track1Data.equals("%E?")) {
                            track1Data = null;
                        }
                    } else if (b == ';') {
                        do {
                            b = (byte) in.read();
                            buffer.write(b);
                        } while (b != '?' && in.available() > 0);
                        track2Data = new String(buffer.toByteArray());
                        if (track2Data.equals(";E?")) {
                            track2Data = null;
                        }
                    } else if (b == track3Start) {
                        do {
                            b = (byte) in.read();
                            buffer.write(b);
                        } while (b != '?' && in.available() > 0);
                        track3Data = new String(buffer.toByteArray());
                        if (track3Data.equals(track3Start + "E?")) {
                            track3Data = null;
                        }
                    } else if (b == trackSeparator) {
                        // Separator between tracks, nothing to store.
                    } else {
                        // Any other byte aborts the parse, and Task sends no event for this
                        // exception type.
                        throw new UnexpectedDataException("Unexpected data:" + b);
                    }
                } 
                buffer.reset();
            }
        } finally {
            // Whatever follows the point where parsing stopped is discarded, leaving the stream
            // drained.
            in.skip(in.available());
        }
    }

    @Override
    public void keyCharPressed(char c) {
        synchronized (this) {
            if (out == null) {
                out = new ByteArrayOutputStream(256);
            }

            // If Task holds the lock when a character arrives, the call waits and then starts a
            // new buffer and timer for the next swipe.
            setDelay(delay);
            out.write(c);
        }
    }

    @Override
    public void keyCodePressed(int keyCode) {

    }

    private class UnexpectedDataException extends IOException {
        public UnexpectedDataException(String message) {
            super(message);
        }
    }

    class Task extends TimerTask {

        /**
         * The event carries the IOException from load, or null on success. The top exclusive
         * listener gets the event alone. When that stack is empty, peek throws EmptyStackException
         * and every ordinary listener is notified instead.
         */
        @Override
        public void run() {
            synchronized (KeyboardWedgeReader.this) {
                if (out != null) {
                    IOException error;
                    try {
                        load(new ByteArrayInputStream(out.toByteArray()));
                        error = null;
                    } catch (IOException ex) {
                        Log.e(ex);
                        error = ex;
                    }

                    if (!(error instanceof UnexpectedDataException)) {
                        EventObject event = new EventObject(KeyboardWedgeReader.this, error);

                        try {
                            CardReadListener listener;

                            synchronized (exclusiveReadListeners) {
                                listener = (com.selnoto.device.CardReadListener) exclusiveReadListeners.peek();
                            }

                            listener.read(event);
                        } catch (EmptyStackException ex) {
                            synchronized (readListeners) {
                                for (CardReadListener readListener : readListeners) {
                                    readListener.read(event);
                                }
                            }
                        }
                    }

                    // Clearing the buffer and stopping the timer thread ends this swipe; the next
                    // key press creates both again.
                    out = null;

                    timer.cancel();
                    timer = null;
                }
            }
        }
    }
}
