/*
 * Describes lengths in fourteen named units, each a code from 1 to 14 that indexes directly into
 * the name and abbreviation tables. No conversion table is supplied, so while a value is held,
 * moving between two built-in units is refused by the inherited setUnit. Only moves to or from
 * custom (negative) units are computed, by inherited code.
 */
package com.selnoto.util;

public class Length extends MeasurementAdapter {

    public static final int UNIT_ANGSTROM = 14;
    public static final int UNIT_CENTIMETER = 10;
    public static final int UNIT_DECIMETER = 9;
    public static final int UNIT_FOOT = 3;
    public static final int UNIT_INCH = 2;
    public static final int UNIT_KILOMETER = 7;
    public static final int UNIT_LEAGUE = 6;
    public static final int UNIT_LINE = 1;
    public static final int UNIT_METER = 8;
    public static final int UNIT_MICROMETRE = 12;
    public static final int UNIT_MILE = 5;
    public static final int UNIT_MILIMETER = 11;
    public static final int UNIT_NANOMETER = 13;
    public static final int UNIT_YARD = 4;

    /**
     * Both tables are indexed directly by unit number with no offset. Unit 0 is not a length
     * unit, so it gets "unknown" and "?".
     */
    private static final String descriptions[] = {
        "unknown",
        "line",
        "inch",
        "foot",
        "yard",
        "mile",
        "league",
        "kilometer",
        "meter",
        "decimeter",
        "centimeter",
        "millimeter",
        "micrometer",
        "nanometer",
        "angstrom"
    };

    private static final String abbreviations[] = {
        "?",
        "ln",
        "in",
        "ft",
        "yd",
        "mi",
        "lea",
        "km",
        "m",
        "dm",
        "cm",
        "mm",
        "\u00b5m",
        "nm",
        "\u00c5"
    };

    /**
     * Lists every selectable unit in ascending code order, leaving out 0; getUnits hands out this
     * same array.
     */
    public static int units[] = {
        UNIT_LINE,
        UNIT_INCH,
        UNIT_FOOT,
        UNIT_YARD,
        UNIT_MILE,
        UNIT_LEAGUE,
        UNIT_KILOMETER,
        UNIT_METER,
        UNIT_DECIMETER,
        UNIT_CENTIMETER,
        UNIT_MILIMETER,
        UNIT_MICROMETRE,
        UNIT_NANOMETER,
        UNIT_ANGSTROM
    };
    
    /**
     * A shared instance with unit 0 and no value, so its numeric getters return 0.
     */
    public static Length defaultLength = new Length();

    public Length() {
    }
    
    /**
     * Assigns the field directly, skipping setUnit's upper-bound check and any conversion.
     */
    public Length(long unit) {
        this.unit = unit;
    }
    
    @Override
    public int getType() {
        return TYPE_LENGTH;
    }
    
    @Override
    public String getDescription(long unit) {
        if(unit < 0 || unit >= descriptions.length) {
            return "unknown";
        }
        return descriptions[(int)unit];
    }

    @Override
    public String getAbbreviation(long unit) {
        // Negative custom-unit codes and codes past 14 get "?" instead of indexing outside the
        // table.
        if(unit < 0 || unit >= abbreviations.length) {
            return "?";
        }
        return abbreviations[(int)unit];
    }
    
    public int[] getUnits() {
        return units;
    }
    
    public void setUnit(long unit) throws Exception {
        // Only codes above 14 are rejected here; 0 and negative custom-unit codes pass on to the
        // inherited conversion.
        if(unit > UNIT_ANGSTROM) {
            throw new Exception("Unknown unit specified");
        }
        super.setUnit(unit);
    }
    
    @Override
    public String toString(long unit) {
        String description = getDescription(unit);
        if(description == null) {
            description = "?";
        }
        return description;
    }

    /**
     * Returning null makes the inherited convert fall back to its same-unit and custom-unit
     * branches.
     */
    protected double[] getConverter(long unit) {
        return null;
    }
    
    /**
     * On top of the inherited unit and value check, a Length also needs a matching type code.
     */
    public boolean equals(Object obj) {
        return super.equals(obj) && ((Length)obj).getType() == getType();
    }
}
