/*
 * Holds a named, described Measurement and converts it to and from a Map through a MappingFactory.
 * read fills id, name, description and unit from a map, and write produces such a map. write
 * leaves out an unset id and empty or null names and descriptions, but always writes the unit.
 * getUnit hands out the result of clone() on the held Measurement, while setMeasurementUnit and
 * setMeasurementValue change the held one in place.
 */
package com.selnoto.util;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class CustomMeasurementUnit extends MappableAdapter {
    public static interface CustomMeasurementUnitManager  {

        CustomMeasurementUnit getUnit(long id);
        CustomMeasurementUnit getUnit(String name);
        Iterable<CustomMeasurementUnit> getUnits();

    }

    /**
     * -1 marks an id that was never set, and write leaves the "id" key out in that case.
     */
    protected long id = -1L;
    protected String name = null;
    protected String description = null;
    protected Measurement unit = null;

    public CustomMeasurementUnit() {
    }

    /**
     * The Measurement comes from MeasurementAdapter.getInstance, built from the manager, the type
     * code, the unit id and the value.
     */
    public CustomMeasurementUnit(CustomMeasurementUnitManager manager, int type, long unit, double value) throws Exception {
        super();
        this.unit = MeasurementAdapter.getInstance(manager, type, unit, value);
    }

    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        if (map.get("id") != null) {
            id = factory.getLong(map, "id");
        }
        // A missing key sets null here, and a value that is not a String throws
        // ClassCastException.
        setName((String)map.get("name"));
        setDescription((String)map.get("description"));
        // The "unit" entry is replaced by whatever factory.create builds from the nested map.
        this.unit = factory.create(Measurement.class, (Map)map.get("unit"));
    }

    public Map write(MappingFactory factory, boolean full) {
        Map map = super.write(factory, full);

        if (getId() != -1) {
            factory.put(map, "id", getId());
        }
        if (getName() != null && !getName().isEmpty()) {
            factory.put(map, "name", getName());
        }
        if (getDescription() != null && !getDescription().isEmpty()) {
            factory.put(map, "description", getDescription());
        }
        // The unit must be set before this call, because getUnit calls clone() on it; after the
        // no-argument constructor with no read or setUnit, this throws NullPointerException.
        map.put("unit", getUnit().write(factory, full));
        return map;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Measurement getUnit() {
        return (Measurement)unit.clone();
    }

    public void setUnit(Measurement unit) {
        this.unit = unit;
    }

    public void setMeasurementUnit(long unit) throws Exception {
        this.unit.setUnit(unit);
    }

    public void setMeasurementValue(Number value) {
        this.unit.setValue(value);
    }

    public Object clone() {
        try {
            // The Measurement this constructor builds is replaced by the setUnit(getUnit()) call
            // below.
            CustomMeasurementUnit customMeasurementUnit = new CustomMeasurementUnit(
                unit.getCustomMeasurementUnitManager(), 
                unit.getType(), 
                -id, 
                unit.doubleValue());
            customMeasurementUnit.setId(getId());
            customMeasurementUnit.setName(getName());
            customMeasurementUnit.setDescription(getDescription());
            customMeasurementUnit.setUnit(getUnit());
            return customMeasurementUnit;
        } catch (Exception e) {
            // Any failure is rethrown unchecked, carrying only the original message.
            throw new RuntimeException(e.getMessage());
        }
    }

    public boolean equals(Object o) {
        // Equality compares name, description and unit only, so two objects with different ids can
        // still be equal.
        if (o == null || !(o.getClass().isInstance(this))) {
            return false;
        } else {
            CustomMeasurementUnit other = (CustomMeasurementUnit)o;
            return ((other.getName() == null && getName() == null) || (other.getName() != null && other.getName().equals(getName()))) &&
                   ((other.getDescription() == null && getDescription() == null) || (other.getDescription() != null && getDescription() != null && other.getDescription().equals(getDescription()))) &&
                   other.getUnit().equals(getUnit());
        }
    }
}
