/*
 * Describes volume measurements in metric, US liquid, US dry and keg units, each with an int code
 * from 0 to 20. The code indexes parallel tables of descriptions, abbreviations and conversion
 * rows. getConverter turns a code into its row, and getDescription and getAbbreviation read the
 * name tables. Negative codes are treated as custom units and looked up through the inherited
 * customMeasurementUnitManager. Several rows are derived at class load from a base row, so they
 * depend on static initializers running in declaration order. getType reports 2 to tell volumes
 * apart from weights.
 */
package com.selnoto.util;

import com.selnoto.ordyximpl.Locale;

public class Volume extends MeasurementAdapter {
    /**
     * Unit codes double as array indexes, so every table here lists its entries in this exact
     * order. A new unit needs the next code after 20, an entry appended to each table and each
     * row, and a raised bound in setUnit.
     */
    public static final int UNIT_LITER = 0;
    public static final int UNIT_CENTILITER = 1;
    public static final int UNIT_MILLILITER = 2;
    public static final int UNIT_US_LIQUID_GALLON = 3;
    public static final int UNIT_US_LIQUID_QUART = 4;
    public static final int UNIT_US_LIQUID_PINT = 5;
    public static final int UNIT_US_LIQUID_OUNCE = 6;
    public static final int UNIT_CUP = 7;
    public static final int UNIT_TABLE_SPOON = 8;
    public static final int UNIT_TEA_SPOON = 9;
    public static final int UNIT_US_DRY_GALLON = 10;
    public static final int UNIT_US_DRY_QUART = 11;
    public static final int UNIT_US_DRY_PINT = 12;
    public static final int UNIT_US_KEG = 13;
    public static final int UNIT_US_QUARTER_BARREL_KEG = 14;
    public static final int UNIT_US_SIXTH_BARREL_KEG = 15;
    public static final int UNIT_US_EIGHTH_BARREL_KEG = 16;
    public static final int UNIT_US_CORNELIUS_KEG = 17;
    public static final int UNIT_US_MINI_KEG = 18;
    public static final int UNIT_EU_KEG = 19;
    public static final int UNIT_EU_HALF_BARREL_KEG = 20;
    /**
     * Holds all codes in ascending order. getUnits hands out this shared static array itself, so
     * changing it affects every Volume.
     */
    public static int[] units = new int[]{
        UNIT_LITER,
        UNIT_CENTILITER,
        UNIT_MILLILITER,
        UNIT_US_LIQUID_GALLON,
        UNIT_US_LIQUID_QUART,
        UNIT_US_LIQUID_PINT,
        UNIT_US_LIQUID_OUNCE,
        UNIT_CUP,
        UNIT_TABLE_SPOON,
        UNIT_TEA_SPOON,
        UNIT_US_DRY_GALLON,
        UNIT_US_DRY_QUART,
        UNIT_US_DRY_PINT,
        UNIT_US_KEG,
        UNIT_US_QUARTER_BARREL_KEG,
        UNIT_US_SIXTH_BARREL_KEG,
        UNIT_US_EIGHTH_BARREL_KEG,
        UNIT_US_CORNELIUS_KEG,        
        UNIT_US_MINI_KEG,
        UNIT_EU_KEG,
        UNIT_EU_HALF_BARREL_KEG
    };
    /**
     * Shared instance built with the no-argument constructor, so its unit and value are the
     * inherited defaults.
     */
    public static Volume defaultVolume = new Volume();
    /**
     * Indexed by unit code: index 7, UNIT_CUP, is "Cup".
     */
    private static final String[] descriptions = new String[]{
        "Liter", "centiliter", "milliliter", "Liquid Gallon", 
        "Liquid Quart", "Liquid Pint", "Liquid Ounce",
        "Cup", "Table Spoon", "Tea Spoon", 
        "Dry Gallon", "Dry Quart", "Dry Pint",
        "Full Size Keg", "Quarter Barrel Keg", "Sixth Barrel Keg",
        "Eighth Barrel Keg", "Cornelius Keg", "Mini Keg", "Standard European Barrel Keg", "Standard European Half Barrel Keg"};
    /**
     * Short labels in code order: index 3, UNIT_US_LIQUID_GALLON, is "g", and index 4 is "qt".
     */
    private static final String[] abbreviations = new String[]{"l", "cl", "ml", "g", "qt", "pt", "oz", "cup", "tbs", "ts", "dg", "dqt", "dpt", "keg", "qbkeg", "sbkeg", "ebkeg", "ckeg", "minkeg", "eukeg", "euhbkeg"};
    /* 
     * Conversion factor liters
     */
    private static double[] literConversion = new double[]{1.0, 100, 1000, 0.26417205235814845, 1.0566882094325938, 2.1133764188651876, 33.814022701843000, 4.226752837730375, 67.6280454036860, 202.88413621105798, 0.22702074606721398, 0.9080829842688559, 1.8161659685377118, 0.017043358216654737, 0.034086716433309475, 0.05113007464996421, 0.06817343286661895, 0.052834410471629685, 0.2, 0.02, 0.04};
    /*
     * Convert function centiliter
     */
    private static double[] centiliterConversion = multiply(literConversion, 0.01);
    /*
     * Convert function milliliter
     */
    private static double[] milliliterConversion = multiply(literConversion, 0.001);
    /*
     * Conversion factor gallon US
     */
    private static double[] liquidGallonConversion = new double[]{3.785411784, 378.5411784, 3785.411784, 1, 4, 8, 128, 16, 256, 768, 0.8593670073753035, 3.437468029501214, 6.874936059002428, 0.06451612903225806, 0.12903225806451613, 0.1935483870967742, 0.25806451612903225, 0.20000000000000000, 0.75708235680, 0.07570823568, 0.15141647136};
    /*
     * Convert function quart US
     */
    private static double[] liquidQuartConversion = multiply(liquidGallonConversion, 0.25);
    /*
     * Convert function pint US
     */
    private static double[] liquidPintConversion = multiply(liquidGallonConversion, 0.125);
    /*
     * Convert function ounce US
     */
    private static double[] liquidOunceConversion = multiply(liquidGallonConversion, 0.0078125);
    /*
     * Convert function cup
     */
    private static double[] cupConversion = multiply(liquidGallonConversion, 0.0625);
    /*
     * Convert function table spoon
     */
    private static double[] tableSpoonConversion = multiply(liquidGallonConversion, 0.00390625);
    /*
     * Convert function tea spoon
     */
    private static double[] teaSpoonConversion = multiply(liquidGallonConversion, 0.00130208333333333333333333333333);
    /*
     * Conversion factor Dry gallon US
     */
    private static double[] dryGallonConversion = new double[]{4.40488377086, 440.488377086, 4404.88377086, 1.16364718614718614718614718612, 4.654588744588745, 9.30917748917749, 148.94683982683983, 18.61835497835498, 297.89367965367967, 893.681038961039, 1, 4, 8, 0.075074012009495889895244637639869, 0.150148024018991779790489275279738, 0.225222036028487669685733912919607, 0.300296048037983559580978550559476, 0.232729437229437229437229437229437, 0.8809767541719999, 0.0880976754172, 0.1761953508344};
    /*
     * Convert function dry quart US
     */
    private static double[] dryQuartConversion = multiply(dryGallonConversion, 0.25);
    /*
     * Convert function dry pint US
     */
    private static double[] dryPintConversion = multiply(dryGallonConversion, 0.125);
    /*
     * Conversion factor keg
     */
    private static double[] kegConversion = new double[]{58.673882651999996, 5867.388265199999, 58673.882652, 15.5, 62, 124, 1984, 248, 3968, 11904,13.320188614317203184007249716574, 53.28075445726881273602899886629, 106.56150891453762547205799773258, ((double)1), ((double)2), ((double)3), ((double)4), ((double)3.1), 11.7347765304, 1.17347765304, 2.34695530608};
    /*
     * Convert function quarter barrel keg
     */
    private static double[] quarterBarrelKegConversion = multiply(kegConversion, 0.5);
    /*
     * Convert function sixth barrel keg
     */
    private static double[] sixthBarrelKegConversion = multiply(kegConversion, 0.3333333333333333333333333333333333333333333333333333333333333333);
    /*
     * Convert function eighth barrel keg
     */
    private static double[] eighthBarrelKegConversion = multiply(kegConversion, 0.25);
    /*
     * Convert function Cornelius keg
     */
    private static double[] corneliusKegConversion = multiply(kegConversion, 0.3225806451612903225806451612903225806451612903225806451612903225);
    /*
     * conversion EU barrel keg
     */
    private static double[] euKegConversion = new double[]{50, 5000, 50000,  13.20860261790742, 52.83441047162968, 105.66882094325936, 1690.7011350921498, 211.33764188651872, 3381.4022701842996, 10144.2068105529, 11.3510373033607, 45.4041492134428, 90.8082984268856, 0.8521679108327369, 1.7043358216654738, 2.5565037324982107, 3.4086716433309476, 2.6417205235814842, 10, 1, 2};
    /*
     * Convert function mini keg
     */
    private static double[] miniKegConversion = multiply(euKegConversion, 0.1);
    /*
     * Convert function EU half barrel keg
     */
    private static double[] euHalfBarrelKegConversion = multiply(euKegConversion, 0.5);

    public Volume() {
    }

    /**
     * Assigns unit directly and so skips the range check in setUnit; a code above 20 passed here
     * is not rejected.
     */
    public Volume(long unit, Number value) {
        this.unit = unit;
        this.value = value;
    }

    public int[] getUnits() {
        return units;
    }

    /**
     * Rejects only codes above UNIT_EU_HALF_BARREL_KEG (20). For example, 21 throws, while a
     * negative custom-unit code such as -4 is handed on to super.setUnit.
     */
    public void setUnit(long unit) throws Exception {
        if(unit > UNIT_EU_HALF_BARREL_KEG) {
            throw new Exception("Unknown unit specified");
        }
        super.setUnit(unit);
    }

    /**
     * Uses the project's Locale.getDefault(), which the two-argument form ignores.
     */
    public String getAbbreviation(long unit) {
        return getAbbreviation(unit, Locale.getDefault());

    }

    /**
     * The locale is not used. Any code outside 0 to 20, including negative custom codes, gives
     * "?".
     */
    public String getAbbreviation(long unit, Locale locale) {
        return unit < 0 || unit >= abbreviations.length ? "?" : abbreviations[(int)unit];

    }

    public String getDescription(long unit) {
        return getDescription(unit, Locale.getDefault());  
    }

    /**
     * There are three cases. A code from 0 to 20 reads the descriptions table. A negative code -n
     * asks the custom unit manager for id n, so -3 looks up unit 3 and returns its name, or
     * "unknown" if it has none. A code of 21 or more gives "unknown". The locale is ignored.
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
     * Renders the value, then the description: value 2.5 with unit 7 gives "2.5 Cup". A null value
     * prints as "0".
     */
    public String toString() {
        String desc = getDescription(unit);
        return (value == null ? "0" : value.toString()) + " " + (desc == null ? "?" : desc);
    }

    /**
     * Returns the conversion row for the source unit. Negative custom codes and codes above 20
     * fall through to null. Each row is indexed by target unit code: the liquid gallon row holds 4
     * at UNIT_US_LIQUID_QUART and 128 at UNIT_US_LIQUID_OUNCE. Rows such as centiliter, quart and
     * the smaller kegs are built with multiply from a base row, so each must stay declared after
     * its base row.
     */
    protected double[] getConverter(long unit) {
        if (unit >= 0) {
            // Cases match by value, so their order here (cup listed before centiliter) has no
            // effect.
            switch ((int)unit) {
                case UNIT_LITER:
                return literConversion;
            case UNIT_CUP:
                return cupConversion;
            case UNIT_CENTILITER:
                return centiliterConversion;
            case UNIT_MILLILITER:
                return milliliterConversion;
            case UNIT_US_LIQUID_GALLON:
                return liquidGallonConversion;
            case UNIT_US_LIQUID_QUART:
                return liquidQuartConversion;
            case UNIT_US_LIQUID_PINT:
                return liquidPintConversion;
            case UNIT_US_LIQUID_OUNCE:
                return liquidOunceConversion;
            case UNIT_TABLE_SPOON:
                return tableSpoonConversion;
            case UNIT_TEA_SPOON:
                return teaSpoonConversion;
            case UNIT_US_DRY_GALLON:
                return dryGallonConversion;
            case UNIT_US_DRY_QUART:
                return dryQuartConversion;
            case UNIT_US_DRY_PINT:
                return dryPintConversion;
            case UNIT_US_KEG:
                return kegConversion;
            case UNIT_US_QUARTER_BARREL_KEG:
                return quarterBarrelKegConversion;
            case UNIT_US_SIXTH_BARREL_KEG:
                return sixthBarrelKegConversion;
            case UNIT_US_EIGHTH_BARREL_KEG:
                return eighthBarrelKegConversion;
            case UNIT_US_CORNELIUS_KEG:
                return corneliusKegConversion;
            case UNIT_US_MINI_KEG:
                return miniKegConversion;
            case UNIT_EU_KEG:
                return euKegConversion;
            case UNIT_EU_HALF_BARREL_KEG:
                return euHalfBarrelKegConversion;
            }
        }
        return null;
    }

    /**
     * Unlike toString(), this names only the given unit and ignores the value; toString(0) gives
     * "Liter".
     */
    public String toString(long unit) {
        String desc = getDescription(unit);
        return desc == null ? "?" : desc;
    }

    /**
     * True only when the inherited comparison holds and the other object reports the same type
     * code.
     */
    public boolean equals(Object o) {
        return super.equals(o) && ((Volume)o).getType() == this.getType();
    }

    /**
     * The volume type code; Weight returns 1, and equals compares these codes.
     */
    public int getType() {
        return 2;
    }
}
