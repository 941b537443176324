/*
 * Declares the scale operations that ScaleNCIAdapter obtains through NativeLookup.
 * String-returning operations carry a JSON-encoded Status, which the adapter parses, and the is*
 * checks each take a data string. isSupported is inherited from NativeInterface.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface ScaleNCI extends NativeInterface {
    /**
     * Integer unit codes; the abbreviation constants below list the same units in the same order.
     */
    public static final int UNIT_GRAM = 1;
    public static final int UNIT_KILO = 2;
    public static final int UNIT_OUNCE = 3;
    public static final int UNIT_POUND = 4;
    
    public static final String UNIT_ABBREV_GRAM = "GM";
    public static final String UNIT_ABBREV_KILO = "KL";
    public static final String UNIT_ABBREV_OUNCE = "OZ";
    public static final String UNIT_ABBREV_POUND = "LB";
    
    /**
     * Single-character command codes; the unit commands differ only in case, 'U' to set and 'u' to
     * get.
     */
    public static final char COMMAND_SET_UNIT = 'U';
    public static final char COMMAND_GET_UNIT = 'u';
    public static final char COMMAND_GET_MAX_WEIGHT = 'm';
    public static final char COMMAND_ZERO_SCALE = 'Z';
    public static final char COMMAND_GET_CAPABILITY = 'A';
    public static final char COMMAND_GET_WEIGHT = 'W';
    public static final char COMMAND_GET_RAW_COUNTS = 'M';
    public static final char COMMAND_GET_STATUS = 'S';        

    public String connect(String port);
    public String getAbbreviation(int unit);
    public String setUnit(String unit);
    public String getUnit();
    public String zeroScale();
    public String getLastStatus();
    public String getStatus();
    public String getWeight();
    public boolean isInMotion(String data);
    public boolean isAtZero(String data);
    public boolean isUnderCapacity(String data);
    public boolean isOverCapacity(String data);
    public boolean isFaultCalibration(String data);
    public int getLastUnit();
    public int getLastMultiplier();
    public String disconnect();
    
}
