/*
 * Holds the state and behaviour shared by measurements: a unit code, a boxed value that may be
 * null, and a manager for custom units. Every read and every unit change goes through convert. It
 * uses a subclass's factor table when there is one and returns the value unchanged for the same
 * unit. Other negative codes are handled as custom units looked up in the manager. getInstance and
 * clone rebuild instances by type code, and read and write carry unit and value through a
 * MappingFactory map.
 */
package com.selnoto.util;

import com.codename1.util.MathUtil;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.ordyximpl.DecimalFormat;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.Locale;

import java.util.Map;

public abstract class MeasurementAdapter extends MappableAdapter implements Measurement {
    
    /**
     * 0 until set; a negative code names a custom unit, looked up as -unit in
     * customMeasurementUnitManager.
     */
    protected long unit = 0;

    
    /**
     * Null means no value: the numeric getters return 0, getValue returns "0", and setUnit skips
     * conversion.
     */
    protected Number value = null;
    
    /**
     * convert dereferences this only for negative units, so it must be set before such a unit
     * meets a held value.
     */
    protected CustomMeasurementUnit.CustomMeasurementUnitManager customMeasurementUnitManager = null;

    /**
     * Only weight, volume, length and part are built; any other type throws. The unit is set while
     * the value is still null, so nothing is converted and the manager is not needed yet.
     */
    public static Measurement getInstance(CustomMeasurementUnit.CustomMeasurementUnitManager customMeasurementUnitManager, int type, long unit, double value) throws Exception {
        Measurement ret;
        switch(type) {
            case Measurement.TYPE_WEIGHT :
                ret = new Weight();
                break;
            case Measurement.TYPE_VOLUME :
                ret = new Volume();
                break;
            case Measurement.TYPE_LENGTH :
                ret = new Length();
                break;
            case Measurement.TYPE_PART :
                ret = new Part();
                break;
            default:
                throw new Exception("Unsupported measurement type");
        }
        ret.setUnit(unit);
        ret.setValue(value);
        ret.setCustomMeasurementUnitManager(customMeasurementUnitManager);
        return ret;
    }
    
    @Override
    public void read(MappingFactory mf, Map map) throws Exception {
        super.read(mf, map);
        // setUnit runs while any earlier value is still held, so that value is converted, and can
        // make the call throw, before the stored value replaces it.
        setUnit(mf.getLong(map, "unit"));
        setValue(mf.getDouble(map, "value"));
    }

    /**
     * @inheritDoc
     */
    @Override
    public Map write(MappingFactory mf, boolean full) {
        Map map = super.write(mf, full);
        mf.put(map, "type", getType());
        mf.put(map, "unit", getUnit());
        mf.put(map, "value", getValue());
        return map;
    }

    @Override
    @JsonIgnore
    public CustomMeasurementUnit.CustomMeasurementUnitManager getCustomMeasurementUnitManager() {
        return customMeasurementUnitManager;
    }

    @Override
    @JsonIgnore
    public void setCustomMeasurementUnitManager(CustomMeasurementUnit.CustomMeasurementUnitManager customMeasurementUnitManager) {
        this.customMeasurementUnitManager = customMeasurementUnitManager;
    }

    /**
     * Scales a copy and leaves d untouched: {1.0, 12.0} times 2.54 gives {2.54, 30.48}.
     */
    protected static double[] multiply(double d[], double val) {
        double[] ret = (double[])d.clone();
        for(int iter = 0 ; iter < d.length ; iter++) {
            ret[iter] = ret[iter] * val;
        }
        return ret;
    }

    @Override
    public void setUnit(long unit) throws Exception {
        // convert can return null, and in that case the change is refused, leaving value and unit
        // as they were.
        if(value != null) {
            Number newVal = convert(unit, value);
            if(newVal == null) {
                throw new Exception("Cannot convert to the unit specified");
            }
            value = newVal;
        }
        // With no value, any code is accepted unchecked; with one, the converted number is stored
        // first, so value and unit change together.
        this.unit = unit;
    }

    @Override
    public long getUnit() {
        return unit;
    }
    
    @Override
    public void setValue(int value) {
        // The boxed type chosen here decides which comparison moreThan and lessThan use.
        this.value = new Integer(value);
    }

    @Override
    public void setValue(double value) {
        this.value = new Double(value);
    }
    
    @Override
    public void setValue(long value) {
        this.value = new Long(value);
    }
    
    @Override
    public void setValue(float value) {
        this.value = new Float(value);
    }

    public void setValue(Number value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        // The no-argument forms pass the field, so they read the value in its own unit; in the
        // unit-taking forms the parameter shadows the field and picks the target.
        return value == null ? 0 : convert(unit, value).intValue();
    }
    
    @Override
    public int intValue(long unit) {
        return value == null ? 0 : convert(unit, value).intValue();
    }
    
    @Override
    public long longValue() {
        return value == null ? 0L : convert(unit, value).longValue();
    }
    
    @Override
    public long longValue(long unit) {
        return value == null ? 0L : convert(unit, value).longValue();
    }
    
    @Override
    public double doubleValue() {
        return value == null ? 0.0 : convert(unit, value).doubleValue();
    }
    
    @Override
    public double doubleValue(long unit) {
        return value == null ? 0.0 : convert(unit, value).doubleValue();
    }
    
    @Override
    public float floatValue() {
        return value == null ? 0.0f :  convert(unit, value).floatValue();
    }
    
    @Override
    public float floatValue(long unit) {
        return value == null ? 0.0f :  convert(unit, value).floatValue();
    }

    protected Number convert(long unit, Number val) {
        Number ret = null;
        // The table belongs to the current unit and is indexed by target unit. If it held 1000.0
        // at the target's index, a value of 2 would come back as 2000.0.
        double conv[] = getConverter(this.unit);
        if(conv != null && unit >= 0 && unit < conv.length) {
            double d = (conv[(int)unit] * val.doubleValue());
            ret = new Double(d);
        } else if(this.unit == unit) {
            ret = val;
        } else {
            // negative units refer to custom measurement units
            if(unit < 0) {
                CustomMeasurementUnit custom = customMeasurementUnitManager.getUnit(-unit);
                // Moves a copy into the custom unit's base unit, ignoring a failed unit change,
                // then divides its whole-number value times 10000 by the custom amount: 500
                // against 250000 gives 500 × 10000 / 250000 = 20.0. longValue truncates first, so
                // 2.7 counts as 2.
                Measurement transient_value = (Measurement) this.clone();
                if(custom.getUnit().getUnit() != this.unit) {
                    try {
                        transient_value.setUnit(custom.getUnit().getUnit());
                    } catch (Exception ex) {
                    }
                }
                Number _val = transient_value.numberValue();
                if(_val == null || custom.getUnit().doubleValue() == 0.0) {
                    ret = 0.0;
                } else {
                    double multi = transient_value.longValue() * 10000L;
                    ret = (multi / custom.getUnit().doubleValue());
                }
            } else if(this.unit < 0) {
                CustomMeasurementUnit custom = customMeasurementUnitManager.getUnit(-this.unit);
                // The reverse: 20 with an amount of 250000 becomes 20 × 250000 / 10000 = 500.0,
                // set on the measurement custom.getUnit() returns, which is then moved to the
                // target unit.
                Measurement transient_value = custom.getUnit();
                transient_value.setValue(this.doubleValue() * transient_value.doubleValue() / 10000.0);
                try {
                    transient_value.setUnit(unit);
                } catch (Exception ex) {
                }
                ret = transient_value.doubleValue();
            }
        }
        // Stays null when no branch applies, such as two different non-negative units with no
        // table; setUnit turns that into its exception.
        return ret;
    }

    protected double[] getConverter(long unit) {
        return null;
    }

    @Override
    public int[] getUnits() {
        return new int[0];
    }
    
    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String getDescription(long unit) {
        return null;
    }
    
    public String getDescription(long unit, Locale loc) {
        return null;
    }

    @Override
    public String getAbbreviation(long unit) {
        return null;
    }
    
    public String getAbbreviation(long unit, Locale loc) {
        return null;
    }
    
    @Override
    public String toString() {
        String description = getDescription(unit);
        return (value == null ? "0" : value.toString()) + " " + (description == null ? "?" : description);
    }
    
    @Override
    public String toString(long unit) {
        String description = getDescription(unit);
        if(description == null) {
            description = "?";
        }
        return description;
    }

    @Override
    public String toString(Measurement instance, ResourceBundle bundle) throws Exception {
        // A copy is moved to the instance's unit, and its whole-number value is divided by the
        // instance's value: 500 over 250.0 gives 2.0. A null value or a zero instance gives 0.
        Measurement clone = (Measurement) clone();
        DecimalFormat pf = new DecimalFormat();
        pf.setMinimumIntegerDigits(1);
        pf.setMinimumFractionDigits(2);
        pf.setGroupingUsed(false);
        if(unit != instance.getUnit()) {
            clone.setUnit(instance.getUnit());
        }
        Number num = clone.numberValue();
        double nVal;
        if(num == null || instance.doubleValue() == 0f) {
            nVal = 0f;
        } else {
            nVal = (clone.longValue() / instance.doubleValue());
        }
        clone.setValue(nVal);        
        String ret = pf.format(MathUtil.round(clone.doubleValue()));
        double multi = 10000;
        // An instance worth exactly 10000 is named by its unit alone. Any other value is divided
        // by 10000 and shown after the bundle's INGREDIENT_OF_UNIT text, so 20000 in meters ends
        // with that text and "2.0 meter".
        if(instance.longValue() == multi) {
            ret += " " + instance.toString(instance.getUnit());
        } else {
            Measurement mul = (Measurement)instance.clone();
            mul.setValue(mul.longValue() / multi);
            ret +=  " " + bundle.getString("INGREDIENT_OF_UNIT") + " " + mul.toString();
        }
        return ret;
    }

    @Override
    public String getValue() {
        return value == null ? "0" : value.toString();
    }
    
    public Number numberValue() {
        return value;
    }
    
    @Override
    public boolean moreThan(Measurement measure) throws Exception {
        if(measure.getType() != getType()) {
            throw new Exception("Incompatible types");
        }
        // The boxed type of this value picks the comparison, with the other measurement read in
        // this unit. A null value or another Number subclass gives false. A Long 5 against 3 gives
        // true.
        if(value instanceof Long) {
            return longValue() > measure.longValue(unit);
        }
        if(value instanceof Integer) {
            return intValue() > measure.intValue(unit);
        }
        if(value instanceof Float) {
            return floatValue() > measure.floatValue(unit);
        }
        if(value instanceof Double) {
            return doubleValue() > measure.doubleValue(unit);
        }
        return false;
    }
    
    @Override
    public boolean lessThan(Measurement measure) throws Exception {
        if(measure.getType() != getType()) {
            throw new Exception("Incompatible types");
        }
        if(value instanceof Long) {
            return longValue() < measure.longValue(unit);
        }
        if(value instanceof Integer) {
            return intValue() < measure.intValue(unit);
        }
        if(value instanceof Float) {
            return floatValue() < measure.floatValue(unit);
        }
        if(value instanceof Double) {
            return doubleValue() < measure.doubleValue(unit);
        }
        return false;
    }
    
    public Object clone() {
        try {
            // Rebuilt through getInstance, so the copy always holds a Double; any failure, a null
            // value included, is rethrown as a RuntimeException with only the message.
            return MeasurementAdapter.getInstance(customMeasurementUnitManager, getType(), unit, value.doubleValue());        
        } catch (Exception ex){
            throw new RuntimeException(ex.getMessage());
        }
    }
    
    public boolean equals(Object obj) {
        // isInstance is called on obj's class, so obj may be of this class or a superclass. Values
        // compare with Number.equals, so Integer 5 differs from Long 5 and from 5.0.
        if(obj != null && obj.getClass().isInstance(this)) {
            Measurement m = (Measurement)obj;
            return m.getUnit() == unit && ((m.numberValue() == null && value == null) || (m.numberValue() != null && value != null && m.numberValue().equals(value)));
        }
        return false;
    }
}
