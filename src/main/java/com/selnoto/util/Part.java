/*
 * Count-based measurement unit whose codes 0 to 8 name a single item or a case of 3 to 100 items.
 * Each code indexes the descriptions and abbreviations arrays and selects a conversion table
 * through getConverter. Negative codes are looked up as custom units when building descriptions.
 */
package com.selnoto.util;

import com.selnoto.ordyximpl.Locale;

public class Part extends MeasurementAdapter {

    /**
     * Codes are not in size order. Each code is also the index into descriptions, abbreviations
     * and singleConversion, so those arrays must keep this order.
     */
    public final static int UNIT_SINGLE = 0;
    public final static int UNIT_CASE_9_COUNT = 1;
    public final static int UNIT_CASE_12_COUNT = 2;
    public final static int UNIT_CASE_18_COUNT = 3;
    public final static int UNIT_CASE_24_COUNT = 4;
    public final static int UNIT_CASE_3_COUNT = 5;
    public final static int UNIT_CASE_4_COUNT = 6;
    public final static int UNIT_CASE_6_COUNT = 7;
    public final static int UNIT_CASE_100_COUNT = 8;
    
    private final static String[] descriptions =  {
            "Single", 
            "Case of 9",
            "Case of 12",
            "Case of 18",
            "Case of 24",
            "Case of 3",
            "Case of 4",
            "Case of 6",
            "Case of 100",
    };
     
    private final static String[] abbreviations = {
            "one", 
            "9cnt",
            "12cnt",
            "18cnt",
            "24cnt",
            "3cnt",
            "4cnt",
            "6cnt",
            "100cnt",
   };
    
    /**
     * Lists every built-in code; getUnits returns this array itself, not a copy.
     */
    public static int[] units = {
        UNIT_SINGLE, 
        UNIT_CASE_9_COUNT,
        UNIT_CASE_12_COUNT,
        UNIT_CASE_18_COUNT,
        UNIT_CASE_24_COUNT,
        UNIT_CASE_3_COUNT,
        UNIT_CASE_4_COUNT,
        UNIT_CASE_6_COUNT,
        UNIT_CASE_100_COUNT,
        
    };
    
    public static Part defaultPart = new Part();
    
    /**
     * Used for conversions, using single as the base
     */
    private static double[] singleConversion = {
        1.0,        // Single
        1.0/9.0,      // case of 9
        1.0/12.0,    // Case of 12
        1.0/18.0,   // Case of 18
        1.0/24.0,   // Case of 24
        1.0/3.0,     // Case of 3
        1.0/4.0,     // Case of 4
        1.0/6.0,     // Case of 6
        1.0/100.0,    // Case of 100
     };
    
    /**
     * Static fields initialize in textual order, so these must stay below singleConversion; each
     * is built from it with MeasurementAdapter.multiply and that case's item count. In
     * singleConversion, the entry for code k is one single expressed in units of k: code 2 holds
     * 1/12, because one single is a twelfth of a case of 12.
     */
    private static double[] case3Conversion = MeasurementAdapter.multiply(singleConversion, 3);
    private static double[] case4Conversion = MeasurementAdapter.multiply(singleConversion, 4);
    private static double[] case6Conversion = MeasurementAdapter.multiply(singleConversion, 6);
    private static double[] case9Conversion = MeasurementAdapter.multiply(singleConversion, 9);
    private static double[] case12Conversion = MeasurementAdapter.multiply(singleConversion, 12);
    private static double[] case18Conversion = MeasurementAdapter.multiply(singleConversion, 18);
    private static double[] case24Conversion = MeasurementAdapter.multiply(singleConversion, 24);
    private static double[] case100Conversion = MeasurementAdapter.multiply(singleConversion, 100);
     
    public Part() {
    }
    
    public Part(long unit, Number value) {
        this.unit = unit;
        this.value = value;
    }
    
    public int[] getUnits() {
        return units;
    }
   
    /**
     * Only the upper bound is checked, so negative codes pass through to MeasurementAdapter,
     * matching the custom units that getDescription resolves.
     */
    public void setUnit(long unit) throws Exception {
        if (unit > UNIT_CASE_100_COUNT) {
            throw new Exception("Unknown unit specified");
        }
        super.setUnit(unit);
    }
    
    public String getAbbreviation(long unit) {
        return getAbbreviation(unit, Locale.getDefault());
    }

    /**
     * The locale is not used. Codes outside 0 to 8, including negative custom codes, give "?".
     */
    public String getAbbreviation(long unit, Locale locale) {
        String abbreviation = "?";
        if (unit >= 0 && unit < abbreviations.length) {
            abbreviation = abbreviations[(int) unit];          
        } 
        return abbreviation;
    }

    public String getDescription(long unit) {
        return getDescription(unit, Locale.getDefault());
    }

    /**
     * Negative codes are custom units: -3 asks the manager for unit 3 and uses its name. A miss,
     * or a code above 8, gives "unknown". The locale is not used.
     */
    public String getDescription(long unit, Locale locale) {
        String description = "unknown";
        if (unit >=0 && unit < descriptions.length) {
            description = descriptions[(int) unit];
        } else if (unit < 0){
            CustomMeasurementUnit customUnit = customMeasurementUnitManager.getUnit(-unit);
            if (customUnit != null) {
                description = customUnit.getName();
            } 
        }
        return description;
    }
    
    /**
     * For example, value 5 with code 2 gives "5 Case of 12"; a null value prints as 0.
     */
    public String toString() {
        String description = getDescription(this.unit);
        return (this.value == null ? "0" : this.value.toString()) + " " + (description == null ? "?" : description);
    }
    
    /**
     * Returns null for negative or unlisted codes, so custom units get no table here.
     */
    protected double[] getConverter(long unit) {
        double[] converter = null;
        if (unit >= 0) {
            switch((int) unit) {
                case (int) UNIT_SINGLE:
                    converter = singleConversion;
                    break;
                case (int) UNIT_CASE_3_COUNT:
                    converter = case3Conversion;
                    break;
                case (int) UNIT_CASE_4_COUNT:
                    converter = case4Conversion;
                    break;
                case (int) UNIT_CASE_6_COUNT:
                    converter = case6Conversion;
                    break;
                case (int) UNIT_CASE_9_COUNT:
                    converter = case9Conversion;
                    break;
                case (int) UNIT_CASE_12_COUNT:
                    converter = case12Conversion;
                    break;
                case (int) UNIT_CASE_18_COUNT:
                    converter = case18Conversion;
                    break;
                case (int) UNIT_CASE_24_COUNT:
                    converter = case24Conversion;
                    break;
                case (int) UNIT_CASE_100_COUNT:
                    converter = case100Conversion;
                    break;
            } 
        } 
        return converter;
    }
    
    /**
     * Relies on super.equals to reject other objects before the cast, then also requires the same
     * getType value.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && ((Part) obj).getType() == this.getType();
    }
    
    public int getType() {
        return 4;
    }

}
