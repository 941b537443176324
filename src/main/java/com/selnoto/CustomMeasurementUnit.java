/*
 * Wraps a com.selnoto.util.CustomMeasurementUnit so it can be stored as a SerializableAdapter.
 * Name, description, id, unit and value all live in the wrapped object, and the setters forward to
 * it and set updated only on a real change. The wrapped object is written as a nested "unit" map
 * and recreated from that map on read. Most methods dereference unit directly, so an object built
 * with the no-argument constructor needs read or setCustomMeasurementUnit before use.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;
import com.selnoto.util.Measurement;

import java.util.Date;
import java.util.Map;

public class CustomMeasurementUnit extends SerializableAdapter {

    com.selnoto.util.CustomMeasurementUnit unit = null;

    public CustomMeasurementUnit() {
    }

    public CustomMeasurementUnit(com.selnoto.util.CustomMeasurementUnit.CustomMeasurementUnitManager manager, int unit, long id, double value) throws Exception {
        this.unit = new com.selnoto.util.CustomMeasurementUnit(manager, unit, id, value);
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // Replaces the wrapped unit with a new one made by the factory from the nested map, rather
        // than updating the old one in place.
        unit = factory.create(com.selnoto.util.CustomMeasurementUnit.class, (Map)map.get("unit"));
    }

    @Override
    public Map write(MappingFactory factory, boolean recursive) {
        Map map = super.write(factory, recursive);
        map.put("unit", unit.write(factory, recursive));
        return map;
    }

    /**
     * The id is kept in the wrapped unit; when it still reports -1 but this object is not new, the
     * superclass id field is copied into it first, so both then agree.
     */
    @Override
    public long getId() {
        if (unit.getId() == -1 && !isNew()) {
            setId((long)id);
        }
        return unit.getId();
    }

    public void setId(long id) {
        unit.setId(id);
    }

    @Override
    public String getName() {
        return unit == null ? null : unit.getName();
    }

    @Override
    public void setName(String name) {
        // Null names are ignored, and an equal name does not set updated; setDescription follows
        // the same rule.
        if (unit != null && name != null && (getName() == null ||
                !getName().equals(name))) {
            unit.setName(name);
            updated = true;
        }
    }

    @Override
    public String getDescription() {
        return unit == null ? null : unit.getDescription();
    }

    @Override
    public void setDescription(String description) {
        if (unit != null && description != null && (getDescription() == null ||
                !getDescription().equals(description))) {
            unit.setDescription(description);
            updated = true;
        }
    }

    public Measurement getUnit() {
        return unit.getUnit();
    }

    /**
     * Compares with the wrapped Measurement's current unit code and forwards only on a change; the
     * forwarded call may throw.
     */
    public void setMeasurementUnit(long value) throws Exception {
        if (unit.getUnit().getUnit() != value) {
            unit.setMeasurementUnit(value);
            updated = true;
        }
    }

    public void setMeasurementValue(Number value) {
        if (value != null && (unit.getUnit().numberValue() == null ||
                !unit.getUnit().numberValue().equals(value))) {
            unit.setMeasurementValue(value);
            updated = true;
        }
    }

    public com.selnoto.util.CustomMeasurementUnit getCustomMeasurementUnit() {
        return unit;
    }

    public void setCustomMeasurementUnit(com.selnoto.util.CustomMeasurementUnit customMeasurementUnit) {
        this.unit = customMeasurementUnit;
    }

    public com.selnoto.util.CustomMeasurementUnit.CustomMeasurementUnitManager getCustomMeasurementUnitManager() {
        return unit.getUnit().getCustomMeasurementUnitManager();
    }

    public void setCustomMeasurementUnitManager(com.selnoto.util.CustomMeasurementUnit.CustomMeasurementUnitManager customMeasurementUnitManager) {
        unit.getUnit().setCustomMeasurementUnitManager(customMeasurementUnitManager);
    }

    /**
     * Equality is delegated to the wrapped units.
     */
    @Override
    public boolean equals(Object o) {
        return (o == null || !o.getClass().isInstance(this) ? false :
                ((CustomMeasurementUnit)o).unit.equals(unit));
    }

    /**
     * For its own deletion, a Date payload marks the unit disabled at that time; otherwise the
     * timestamps are reset to now and id to -1, making it unsaved again. updated is cleared in
     * both cases.
     */
    @Override
    public void deleted(EventObject event) {
        if (event.getSource() == this) {
            if (event.getData() != null && event.getData() instanceof Date) {
                disabled = (Date)event.getData();
                dateUpdated = (Date)event.getData();
            } else {
                dateUpdated = dateCreated = new Date();
                id = (long)-1;
            }
            updated = false;
        }
    }

    @Override
    public Object clone() {
        return null;
    }

}
