/*
 * Describes weight measurements in seven units: kilogram down to microgram, plus pound and ounce.
 * Their int codes, 0 to 6, index parallel tables of descriptions, abbreviations and conversion
 * rows. getConverter maps a code to its row, negative codes are custom units resolved through the
 * inherited customMeasurementUnitManager, and getType reports 1.
 */
package com.selnoto.util;

import com.selnoto.ordyximpl.Locale;

public class Weight extends MeasurementAdapter {    
    public static final int UNIT_KILOGRAM = 0;    
    public static final int UNIT_GRAM = 1;    
    public static final int UNIT_CENTIGRAM = 2;     
    public static final int UNIT_MILLIGRAM = 3;    
    public static final int UNIT_MICROGRAM = 4;
    public static final int UNIT_POUND = 5;    
    public static final int UNIT_OUNCE = 6;    
    
    /**
     * Holds all codes in ascending order; getUnits returns this shared array itself.
     */
    public static int[] units = new int[]{
        UNIT_KILOGRAM, 
        UNIT_GRAM,
        UNIT_CENTIGRAM, 
        UNIT_MILLIGRAM, 
        UNIT_MICROGRAM,
        UNIT_POUND, 
        UNIT_OUNCE
    };
    public static Weight defaultWeight = new Weight();    
    
    public int[] getUnits() {
        return units;
    }
    
    private static final String[] descriptions = new String[]{
        "kilo", "grams", "centigram", "milligram", "microgram", "pound", "ounce"};
    private static final String[] abbreviations = new String[]{
        "k", "g", "cg", "mg", "mcg", "lb", "oz"};
    
    /**
     * Indexed by target code: one kilogram lists 1000.0 at UNIT_GRAM and 1000000.0 at
     * UNIT_MILLIGRAM.
     */
    private static double[] kiloConversion = new double[]{
        1.0, 1000.0, 100000.0, 1000000.0, 1000000000.0, 2.2046226, 35.273962};
    /**
     * Derived from kiloConversion, which must stay declared above because static initializers run
     * top to bottom.
     */
    private static double[] gramConversion = multiply(kiloConversion, 0.001);
    private static double[] centiConversion = multiply(kiloConversion, 0.00001);
    private static double[] milliConversion = multiply(kiloConversion, 0.000001);
    private static double[] microConversion = multiply(kiloConversion, 0.000000001);

    /**
     * The pound row has 1.0 at UNIT_POUND and 16.0 at UNIT_OUNCE. The ounce row is built from it
     * with 0.0625, one sixteenth.
     */
    private static double[] poundConversion = new double[]{
        0.4536, 453.6, 45360.0, 453600.0, 453600000.0, 1.0, 16.0};
    private static double[] ounceConversion = multiply(poundConversion, 0.0625);
    
    public Weight() {
    }    
    
    /**
     * Assigns unit directly, so the check in setUnit does not apply here.
     */
    public Weight(int unit, Number value) {
        this.unit = unit;
        this.value = value;
    }
    
    /**
     * Codes above UNIT_OUNCE (6) throw, while negative custom codes pass to super.setUnit.
     */
    public void setUnit(long unit) throws Exception {
        if(unit > UNIT_OUNCE) {
            throw new Exception("Unknown unit specified");
        }
        super.setUnit(unit);                
    } 
    
    /**
     * Returns null for negative or unlisted codes. The micro case before milli has no effect,
     * because cases match by value.
     */
    protected double[] getConverter(long unit) {
        if (unit >= 0) {
            switch ((int)unit) {
                case UNIT_KILOGRAM:
                return kiloConversion;
            case UNIT_GRAM:
                return gramConversion;
            case UNIT_CENTIGRAM:
                return centiConversion;
            case UNIT_MICROGRAM:
                return microConversion;
            case UNIT_MILLIGRAM:
                return milliConversion;
            case UNIT_OUNCE:
                return ounceConversion;
            case UNIT_POUND:
                return poundConversion;
            }
        }
        return null;
    }

    public String getAbbreviation(long unit) {
        return getAbbreviation(unit, Locale.getDefault());

    }

    public String getAbbreviation(long unit, Locale locale) {
        return unit < 0 || unit >= abbreviations.length ? "?" : abbreviations[(int)unit];
    }

    
    public String getDescription(long unit) {
        return getDescription(unit, Locale.getDefault());
    }
    
    /**
     * A code from 0 to 6 reads descriptions. A negative code -n asks the custom manager for id n,
     * giving "unknown" if there is none, and 7 or more gives "unknown". The locale is ignored.
     */
    public String getDescription(long unit, Locale locale) {
        String desc;
        if (unit < 0 || unit >= descriptions.length) {
            if (unit < 0) {
                CustomMeasurementUnit customUnit = customMeasurementUnitManager.getUnit(-unit);
                desc = customUnit == null ? "unknown" : customUnit.getName();
            } else {
                desc = "unknown";
            }
        } else {
            desc = descriptions[(int)unit];
        }
        return desc;
    }    

    /**
     * A value of 3 with unit 5 gives "3 pound", and a null value prints as "0".
     */
    public String toString() {
        String desc = getDescription(unit);
        return (value == null ? "0" : value.toString()) + " " + (desc == null ? "?" : desc);
    }    
    
    public String toString(long unit) {
        String desc = getDescription(unit);        
        return desc == null ? "?" : desc;
    }
    
    public boolean equals(Object o) {
        return super.equals(o) && ((Weight)o).getType() == this.getType();
    }
    
    /**
     * The weight type code, compared by equals against Volume's 2.
     */
    public int getType() {
        return 1;
    }
}
