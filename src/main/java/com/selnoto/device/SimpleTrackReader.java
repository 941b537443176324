/*
 * Keeps three track strings, passed to the constructor, in fields inherited from
 * MagneticReaderAdapter. Loading from a stream and both key callbacks throw
 * UnsupportedOperationException.
 */
package com.selnoto.device;

import com.selnoto.ordyximpl.KeyEventListener;

import java.io.IOException;
import java.io.InputStream;

public class SimpleTrackReader extends MagneticReaderAdapter implements KeyEventListener {

    /**
     * Each argument is stored as given, nulls included, with no parsing or checks.
     */
    public SimpleTrackReader(String track1Data, String track2Data, String track3Data) {
        this.track1Data = track1Data;
        this.track2Data = track2Data;
        this.track3Data = track3Data;
    }
    
    @Override
    public void load(InputStream input) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void keyCharPressed(char ch) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void keyCodePressed(int i) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
