/*
 * Forwards swipes read by a native card-reader interface to this library's listeners. One instance
 * is kept per process. connect and disconnect call the native side only when it reports support.
 * fireRead stores the three track strings on that instance and dispatches one event, so
 * getInstance must run before fireRead. load does nothing because track data arrives through
 * fireRead.
 */
package com.selnoto.device;

import com.codename1.system.NativeLookup;
import com.selnoto.util.EventObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.EmptyStackException;

public class MagTekReader extends MagneticReaderAdapter {

    private static final com.selnoto.one.device.MagTekReader readerInterface = NativeLookup.create(com.selnoto.one.device.MagTekReader.class);

    private static MagTekReader reader = null;

    private MagTekReader(char track3Start, char trackSeparator) {
        this.track3Start = track3Start;
        this.trackSeparator = trackSeparator;
    }

    /**
     * Only the first call's arguments take effect; later calls return the same instance and ignore
     * theirs.
     */
    public static synchronized MagTekReader getInstance(char track3Start, char trackSeparator) {
        if (reader == null) {
            reader = new MagTekReader(track3Start, trackSeparator);
        }

        return reader;
    }

    @Override
    public void connect(String port) throws IOException {
        if (readerInterface.isSupported()) {
            readerInterface.connect(
                START_SENTINEL_TRACK_2,
                '\r',
                port
            );
        }
    }

    @Override
    public void disconnect() {
        if (readerInterface.isSupported()) {
            readerInterface.disconnect();
        }
    }

    @Override
    public void load(InputStream in) throws IOException {
    }

    /**
     * The top exclusive listener receives the event alone; an empty stack makes peek throw, and
     * then every ordinary listener is notified.
     */
    public void fireCardEvent(EventObject event) {
        try {
            CardReadListener listener = (com.selnoto.device.CardReadListener) exclusiveReadListeners.peek();
            listener.read(event);
        } catch (EmptyStackException ex) {
            synchronized (readListeners) {
                for (CardReadListener listener : readListeners) {
                    listener.read(event);
                }
            }
        }
    }

    /**
     * A null or empty error string yields an event with no exception; otherwise the text is
     * wrapped in an Exception.
     */
    public static void fireRead(String track1Data, String track2Data, String track3Data, String error) {
        reader.track1Data = track1Data;
        reader.track2Data = track2Data;
        reader.track3Data = track3Data;

        EventObject event = new EventObject(
            reader,
            error == null || error.isEmpty() ? null : new Exception(error)
        );

        reader.fireCardEvent(event);
    }
}
