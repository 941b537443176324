/*
 * Connects a native magnetic card reader, obtained through NativeLookup, to the listener model of
 * MagneticReaderAdapter through one shared instance. The native side reports swipes through the
 * static fireRead, which stores the three tracks on that instance and dispatches one event.
 * getInstance must run before any fireRead, because fireRead dereferences the static reader field
 * directly.
 */
package com.selnoto.device;

import com.codename1.system.NativeLookup;
import com.selnoto.util.EventObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.EmptyStackException;

public class IDTechReader extends MagneticReaderAdapter {
    
    private static final com.selnoto.one.device.IDTechReader readerInterface = NativeLookup.create(com.selnoto.one.device.IDTechReader.class);

    private static IDTechReader reader = null;


    private IDTechReader(char track3Start, char trackSeparator) {
        this.track3Start = track3Start;
        this.trackSeparator = trackSeparator;
    }
    
    /**
     * The arguments take effect only on the first call; later calls return the existing reader.
     */
    public static synchronized IDTechReader getInstance(char track3Start, char trackSeparator) {
        if(reader == null) {
            reader = new IDTechReader(track3Start, trackSeparator);
        }
        return reader;
    }
    
    
    @Override
    public void load(InputStream in) throws IOException {
    }

    @Override
    public void connect(String path) throws IOException {
        if(readerInterface.isSupported()) {
            // The fixed characters ';' and '\r' are passed here rather than track3Start or
            // trackSeparator.
            readerInterface.connect(';','\r', path);
        }
    }

    @Override
    public void disconnect() {
        if(readerInterface.isSupported()) {
            readerInterface.disconnect();
        }
    }
    
    public void fireCardEvent(EventObject evt) {
        try {
            ((CardReadListener)exclusiveReadListeners.peek()).read(evt);
        } catch(EmptyStackException e) {
            synchronized(readListeners) {
                for (CardReadListener l : readListeners) {
                    l.read(evt);
                }            
            }
        }
    }    
    
    public static void fireRead(String track1, String track2, String track3, String error) {
        reader.track1Data = track1;
        reader.track2Data = track2;
        reader.track3Data = track3;
        // A null or empty error means a good read, so the event carries no exception.
        EventObject evt = new EventObject(reader, error == null || error.isEmpty() ? null : new Exception(error));
        reader.fireCardEvent(evt);                
    }
}
