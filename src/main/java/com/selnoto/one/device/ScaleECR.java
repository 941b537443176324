/*
 * Native interface to a scale, repeating the command, unit and abbreviation constants of Scale.
 * connect, disconnect, getUnit, zeroScale, setUnit, getStatus and getWeight return response
 * strings, which ScaleECRAdapter parses as JSON Status objects. The is-checks take a status string
 * and return a flag, and the getLast methods return stored values without a new request.
 */
package com.selnoto.one.device;

import com.codename1.system.NativeInterface;

public interface ScaleECR extends NativeInterface {
    char COMMAND_GET_RAW_COUNTS = 'M';
    char COMMAND_GET_WEIGHT = 'W';
    char COMMAND_GET_STATUS = 'S';
    char COMMAND_ZERO_SCALE = 'Z';
    char COMMAND_GET_UNIT = 'u';
    char COMMAND_GET_MAX_WEIGHT = 'm';
    char COMMAND_GET_CAPABILITY = 'A';
    char COMMAND_SET_UNIT = 'U';

    int UNIT_GRAM = 1;
    int UNIT_KILO = 2;
    int UNIT_OUNCE = 3;
    int UNIT_POUND = 4;

    String UNIT_ABBREV_GRAM = "GM";
    String UNIT_ABBREV_KILO = "KL";
    String UNIT_ABBREV_OUNCE = "OZ";
    String UNIT_ABBREV_POUND = "LB";

    String connect(String connectString);
    String disconnect();
    String getAbbreviation(int unit);
    int getLastUnit();
    int getLastMultiplier();
    String getUnit();
    String zeroScale();
    String setUnit(String unit);
    String getLastStatus();
    String getStatus();
    String getWeight();
    boolean isInMotion(String status);
    boolean isAtZero(String status);
    boolean isUnderCapacity(String status);
    boolean isOverCapacity(String status);
    boolean isFaultCalibration(String status);
}
