/*
 * Parses the track strings held by a MagneticReader into TrackOne, TrackTwo and TrackThree objects
 * and answers card questions from them. read chooses which tracks to parse with the bit mask
 * parseTracks. For fields that more than one track carries, the getters prefer track 1, then track
 * 2, then track 3. Separator settings must be made before read, since read copies them into the
 * new track objects.
 */
package com.selnoto.device;

public class MagneticCard {

    /**
     * Flags are combined with | into parseTracks; PARSE_TRACK_1 | PARSE_TRACK_3 is 5 and skips
     * track 2.
     */
    public static final int PARSE_TRACK_1 = 1;
    public static final int PARSE_TRACK_2 = 1 << 1;
    public static final int PARSE_TRACK_3 = 1 << 2;

    protected TrackOne trackOne = null;
    protected TrackTwo trackTwo = null;
    protected TrackThree trackThree = null;

    protected int parseTracks = PARSE_TRACK_1 | PARSE_TRACK_2 | PARSE_TRACK_3;

    private boolean trackOneSeparatorRequired = true;

    private boolean trackTwoSeparatorRequired = true;

    public MagneticCard() {
    }

    /**
     * Reads using all three tracks; any parse failure or "Bad swipe" propagates out of the
     * constructor.
     */
    public MagneticCard(MagneticReader reader) throws Exception {
        this();
        read(reader, parseTracks);
    }

    public MagneticCard(MagneticReader reader, int parseTracks) throws Exception {
        this();
        read(reader, parseTracks);
    }

    public void setTrackOneSeparatorRequired(boolean trackOneSeparatorRequired) {
        this.trackOneSeparatorRequired = trackOneSeparatorRequired;
    }

    public void setTrackTwoSeparatorRequired(boolean trackTwoSeparatorRequired) {
        this.trackTwoSeparatorRequired = trackTwoSeparatorRequired;
    }

    /**
     * Earlier results are cleared first, so a track that is unavailable or not selected ends up
     * null. The "Bad swipe" check looks only at availability. A card whose only track is masked
     * out therefore parses nothing yet throws nothing.
     */
    public void read(MagneticReader reader, int parseTracks) throws Exception {
        trackOne = null;
        trackTwo = null;
        trackThree = null;
        this.parseTracks = parseTracks;

        if (reader.isTrack1Available() && (parseTracks & PARSE_TRACK_1) > 0) {
            trackOne = new TrackOne();
            byte[] bytes = reader.getTrack1().getBytes();
            trackOne.setSeparatorRequired(trackOneSeparatorRequired);
            trackOne.parse(bytes, 0, bytes.length);
        }

        if (reader.isTrack2Available() && (parseTracks & PARSE_TRACK_2) > 0) {
            trackTwo = new TrackTwo();
            byte[] bytes = reader.getTrack2().getBytes();
            trackTwo.setSeparatorRequired(trackTwoSeparatorRequired);
            trackTwo.parse(bytes, 0, bytes.length);
        }

        if (reader.isTrack3Available() && (parseTracks & PARSE_TRACK_3) > 0) {
            trackThree = new TrackThree();
            byte[] bytes = reader.getTrack3().getBytes();
            // No separator setting exists for track three.
            trackThree.parse(bytes, 0, bytes.length);
        }

        if (!reader.isTrack1Available() && !reader.isTrack2Available() && !reader.isTrack3Available()) {
            throw new Exception("Bad swipe");
        }
    }

    public boolean isTrackOneAvailable() {
        return trackOne != null;
    }

    public TrackOne getTrackOne() {
        return trackOne;
    }

    public String getTrackOneData() {
        return trackOne == null ? null : trackOne.getTrack();
    }

    public boolean isTrackTwoAvailable() {
        return trackTwo != null;
    }

    public TrackTwo getTrackTwo() {
        return trackTwo;
    }

    public String getTrackTwoData() {
        return trackTwo == null ? null : trackTwo.getTrack();
    }

    public boolean isTrackThreeAvailable() {
        return trackThree != null;
    }

    public TrackThree getTrackThree() {
        return trackThree;
    }

    public String getTrackThreeData() {
        return trackThree == null ? null : trackThree.getTrack();
    }

    public String getFormattedName() {
        // Only track one supplies a name; without it the result is the empty string, never null.
        String formattedName = isTrackOneAvailable() && (parseTracks & PARSE_TRACK_1) > 0 ? trackOne.getFormattedName() : "";
        return formattedName == null ? "" : formattedName;
    }

    public String getAccountNumber() {
        // With track one absent, the number comes from track two, then track three; when no
        // selected track exists the result is "".
        String acountNumber = isTrackOneAvailable() && (parseTracks & PARSE_TRACK_1) > 0
            ? trackOne.getAccountNumber()
            : (isTrackTwoAvailable() && (parseTracks & PARSE_TRACK_2) > 0
                ? trackTwo.getAccountNumber()
                : (isTrackThreeAvailable() && (parseTracks & PARSE_TRACK_3) > 0 ? trackThree.getAccountNumber() : ""));
        return acountNumber == null ? "" : acountNumber;
    }

    public String getExpirationDate() {
        String expirationDate = isTrackOneAvailable() && (parseTracks & PARSE_TRACK_1) > 0
            ? trackOne.getExpirationDate()
            : (isTrackTwoAvailable() && (parseTracks & PARSE_TRACK_2) > 0
                ? trackTwo.getExpirationDate()
                : (isTrackThreeAvailable() && (parseTracks & PARSE_TRACK_3) > 0 ? trackThree.getExpirationDate() : ""));
        return expirationDate == null ? "" : expirationDate;
    }

    /**
     * Swaps the two halves of a four-character date, so "2612" becomes "1226"; any other length,
     * including "", is returned unchanged.
     */
    public String getExpirationDateMMYY() {
        String expirationDate = getExpirationDate();
        return expirationDate.length() == 4 ? expirationDate.substring(2) + expirationDate.substring(0, 2) : expirationDate;
    }

}
