/*
 * Contract shared by the card readers: read access to up to three track strings, connect and
 * disconnect, parsing of raw input with load, and two kinds of card-read listener. The constants
 * give the start and end sentinels, the 'E' error marker and track lengths.
 */
package com.selnoto.device;

import java.io.IOException;
import java.io.InputStream;

public interface MagneticReader {

    char START_SENTINEL_TRACK_1 = '%';
    char START_SENTINEL_TRACK_2 = ';';
    char SS_TRACK_3_CDL = '!';
    char SS_TRACK_3_AAMVA = '#';
    char SS_TRACK_3_ISO = '+';
    char END_SENTINEL = '?';
    char TRACK_ERROR = 'E';

    int TRACK_ONE_SIZE = 79;
    int TRACK_TWO_SIZE = 40;
    int TRACK_THREE_SIZE = 107;

    String getTrack1();

    boolean isTrack1Available();

    String getTrack2();

    boolean isTrack2Available();

    String getTrack3();

    boolean isTrack3Available();

    void connect(String port) throws IOException;

    void disconnect();

    void load(InputStream in) throws IOException;

    void addCardReadListener(CardReadListener listener);

    void removeCardReadListener(CardReadListener listener);

    void removeCardReadListeners();

    void addExclusiveCardReadListener(CardReadListener listener);

    void removeExclusiveCardReadListener(CardReadListener listener);
}
