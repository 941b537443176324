/*
 * Holds common state and listener handling for MagneticReader implementations. Subclasses fill
 * track1Data to track3Data, and a track counts as available only when its string is non-null and
 * non-empty. Listeners come in two kinds. Ordinary ones sit in a list and are all notified.
 * Exclusive ones sit on a stack whose top, when present, receives events alone. Each collection is
 * guarded by synchronizing on itself.
 */
package com.selnoto.device;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;

public abstract class MagneticReaderAdapter implements MagneticReader {

    protected int readDelay = 250;

    /**
     * Zero until a subclass constructor sets them; readers compare input bytes against these
     * values.
     */
    protected char track3Start = 0;
    protected char trackSeparator = 0;

    protected String track1Data = null;
    protected String track2Data = null;
    protected String track3Data = null;

    protected InputStream in = null;
    protected Object port = null;
    protected Object identifier = null;

    protected ArrayList<CardReadListener> readListeners = new ArrayList<>();

    /**
     * Raw Stack; callers cast peeked entries to CardReadListener.
     */
    protected Stack exclusiveReadListeners = new Stack();

    protected void clear() {
        track1Data = null;
        track2Data = null;
        track3Data = null;
    }

    @Override
    public void addCardReadListener(CardReadListener listener) {
        synchronized (readListeners) {
            // Duplicates are ignored, so a listener is notified once per event.
            if (!readListeners.contains(listener)) {
                readListeners.add(listener);
            }
        }
    }

    @Override
    public void removeCardReadListener(CardReadListener listener) {
        synchronized (readListeners) {
            readListeners.remove(listener);
        }
    }

    @Override
    public void removeCardReadListeners() {
        synchronized (readListeners) {
            readListeners.clear();
        }
    }

    @Override
    public void addExclusiveCardReadListener(CardReadListener listener) {
        synchronized (exclusiveReadListeners) {
            // Pushing the same listener twice is allowed. Each removal below drops only one entry,
            // so a listener must be removed as many times as it was added.
            exclusiveReadListeners.push(listener);
        }
    }

    @Override
    public void removeExclusiveCardReadListener(CardReadListener listener) {
        synchronized (exclusiveReadListeners) {
            exclusiveReadListeners.remove(listener);
        }
    }

    public void removeExclusiveCardReadListeners() {
        synchronized (exclusiveReadListeners) {
            exclusiveReadListeners.clear();
        }
    }

    public int getReadDelay() {
        return readDelay;
    }
    
    public void setReadDelay(int readDelay) {
        this.readDelay = readDelay;
    }

    @Override
    public String getTrack1() {
        return track1Data;
    }

    @Override
    public String getTrack2() {
        return track2Data;
    }

    @Override
    public String getTrack3() {
        return track3Data;
    }

    @Override
    public boolean isTrack1Available() {
        return track1Data != null && !track1Data.isEmpty();
    }

    @Override
    public boolean isTrack2Available() {
        return track2Data != null && !track2Data.isEmpty();
    }

    @Override
    public boolean isTrack3Available() {
        return track3Data != null && !track3Data.isEmpty();
    }

    @Override
    public void connect(String port) throws IOException {
    }

    @Override
    public void disconnect() {
    }
}
