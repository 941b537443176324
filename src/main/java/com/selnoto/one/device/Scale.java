/*
 * Holds shared constants for a scale: one-character command codes, numeric unit codes 1 to 4, and
 * two-letter unit abbreviations.
 */
package com.selnoto.one.device;

public interface Scale {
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
}
