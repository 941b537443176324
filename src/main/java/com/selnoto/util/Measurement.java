/*
 * Defines a quantity held with a numeric unit code. Its value can be set from any primitive or
 * boxed number, read back in its own or another unit, named, compared with another measurement and
 * copied. Extending Mappable lets it be read from and written to maps.
 */
package com.selnoto.util;

import com.selnoto.db.Mappable;
import com.selnoto.ordyximpl.Locale;

public interface Measurement extends Mappable {
    
    /**
     * Type codes returned by getType; MeasurementAdapter.getInstance builds one class for each of
     * them.
     */
    public static final int TYPE_WEIGHT = 1;
    public static final int TYPE_VOLUME = 2;
    public static final int TYPE_LENGTH = 3;
    public static final int TYPE_PART = 4;
    
    public int getType();
    public String getValue();
    public void setValue(int value);
    public void setValue(long value);
    public void setValue(double value);
    public void setValue(float value);
    public void setValue(Number value);
    public Number numberValue();
    public int intValue();
    public long longValue();
    public double doubleValue();
    public float floatValue();
    public int intValue(long unit);
    public long longValue(long unit);
    public double doubleValue(long unit);
    public float floatValue(long unit);
    public int[] getUnits();
    public String getDescription(long unit);
    public String getDescription(long unit, Locale loc);
    public String getAbbreviation(long unit);
    public String getAbbreviation(long unit, Locale loc);
    public String toString(long unit);
    public void setUnit(long unit) throws Exception;
    public long getUnit();
    /**
     * In MeasurementAdapter this gives the amount of this measurement per instance, followed by
     * the instance's unit or a phrase from the bundle.
     */
    public String toString(Measurement instance, ResourceBundle bundle) throws Exception;
    public boolean lessThan(Measurement measure) throws Exception;
    public boolean moreThan(Measurement measure) throws Exception;
    public Object clone();
    public CustomMeasurementUnit.CustomMeasurementUnitManager getCustomMeasurementUnitManager();
    public void setCustomMeasurementUnitManager(CustomMeasurementUnit.CustomMeasurementUnitManager manager);
}
