/*
 * Models an area placed in a layout: a name and short name, a seat count, a text colour and an x/y
 * position, plus an optional AreaShape that supplies width, height and the stroke and fill
 * colours. read fills the object from a map through MappingFactory, and write turns it back into
 * one, storing the shape either as its id or as a nested map. Each setter raises the inherited
 * updated flag only on a real change, so reading identical data leaves the object unflagged.
 */
package com.selnoto.layout;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;

import java.util.Map;

public class AreaLocation extends SerializableAdapter {
    
    protected String shortName;
    protected int seats = 0;
    /**
     * Null means no text colour was ever set; getRGBTextColor reports that as 0.
     */
    protected Integer RGBTextColor = null;
    protected AreaShape areaShape = null;
    protected int x, y;
    
    public AreaLocation() {
        
    }
    
    public AreaLocation(long id) {
        this.id = id;
    }

    public AreaLocation(String name, int x, int y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }

    public AreaLocation(String name, AreaShape areaShape, int x, int y) {
        this.name = name;
        this.areaShape = areaShape;
        this.x = x;
        this.y = y;
    }

    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setShortName((String)map.get("shortName"));
        setX(mappingFactory.getInteger(map, "x"));
        setY(mappingFactory.getInteger(map, "y"));
        setSeats(mappingFactory.getInteger(map, "seats"));
        setRGBTextColor(mappingFactory.getInteger(map, "rgbTextColor"));
        // The map holds only the shape's id, so the shape is looked up through the factory by that
        // id and the map's "@url" entry; a missing key clears the shape.
        setAreaShape(map.get("areaShape") == null ? null : mappingFactory.get(AreaShape.class, mappingFactory.getLong(map, "areaShape"), mappingFactory.getString(map, "@url")));
    }

    public Map write(MappingFactory mappingFactory, boolean deep) {
        return write(mappingFactory, deep, false);
    }
    
    /**
     * With forceAreaShape the whole shape is nested as its own map; otherwise only its id is
     * stored, which is the form read expects. No key is written when there is no shape.
     */
    public Map write(MappingFactory mappingFactory, boolean deep, boolean forceAreaShape) {
        Map map = super.write(mappingFactory, deep);
        mappingFactory.put(map, "shortName", getShortName());
        mappingFactory.put(map, "x", getX());
        mappingFactory.put(map, "y", getY());
        mappingFactory.put(map, "seats", getSeats());
        mappingFactory.put(map, "rgbTextColor", getRGBTextColor());
        if(getAreaShape() != null) {
            if(forceAreaShape) {
                map.put("areaShape", getAreaShape().write(mappingFactory, deep));
            } else {
                mappingFactory.put(map, "areaShape", getAreaShape().getId());
            }
        }
        return map;
    }

    /**
     * The value -1 is ignored, so this method never resets an id to -1; changing the id does not
     * raise the updated flag.
     */
    public void setId(long id) {
        if (this.id != id && id != -1) {
            this.id = id;
        }
    }

    public void setAreaShape(AreaShape areaShape) {
        // Null-aware change test: null to a shape, a shape to null, or an unequal shape counts as
        // a change, while an equal value leaves updated untouched.
        if ((this.areaShape == null && areaShape != null) || (this.areaShape != null && areaShape == null) || (this.areaShape != null && areaShape != null && !this.areaShape.equals(areaShape))) {
            this.areaShape = areaShape;
            updated = true;
        }
    }

    public AreaShape getAreaShape() {
        return areaShape;
    }

    public void setX(int x) {
        if (this.x != x) {
            this.x = x;
            updated = true;
        }
    }

    public int getX() {
        return x;
    }

    public void setY(int y) {
        if (this.y != y) {
            this.y = y;
            updated = true;
        }
    }

    public int getY() {
        return y;
    }

    /**
     * Size comes only from the shape, so an area without one reports 0 by 0.
     */
    public int getWidth() {
        return areaShape == null ? 0 : areaShape.getWidth();
    }
    
    public int getHeight() {
        return areaShape == null ? 0 : areaShape.getHeight();
    }
    
    public void setSeats(int seats) {
        if (this.seats != seats) {
            this.seats = seats;
            updated = true;
        }
    }

    public int getSeats() {
        return seats;
    }

    /**
     * Stroke and fill colours live on the shape. Without one the call does nothing, and with one
     * it is the shape's updated flag that changes, not this area's.
     */
    public void setRGBStrokeColor(int RGBStrokeColor) {
        if(areaShape != null) {
            areaShape.setRGBStrokeColor(RGBStrokeColor);
        }
    }

    public void setRGBStrokeColor(Integer RGBStrokeColor) {
        if(areaShape != null) {
            areaShape.setRGBStrokeColor(RGBStrokeColor);
        }
    }

    public int getRGBStrokeColor() {
        return areaShape == null ? 0 : areaShape.getRGBStrokeColor();
    }

    public void setRGBFillColor(int RGBFillColor) {
        if(areaShape != null) {
            areaShape.setRGBFillColor(RGBFillColor);
        }
    }

    public void setRGBFillColor(Integer RGBFillColor) {
        if(areaShape != null) {
            areaShape.setRGBFillColor(RGBFillColor);
        }
    }

    public int getRGBFillColor() {
        return areaShape == null ? 0 : areaShape.getRGBFillColor();
    }

    public void setRGBTextColor(int RGBTextColor) {
        // A null current value always counts as a change, so the first call with any int, even 0,
        // raises updated.
        if (this.RGBTextColor == null || !this.RGBTextColor.equals(RGBTextColor)) {
            this.RGBTextColor = RGBTextColor;
            updated = true;
        }
    }

    public void setRGBTextColor(Integer RGBTextColor) {
        if ((this.RGBTextColor == null && RGBTextColor != null) || (this.RGBTextColor != null && RGBTextColor == null) || (this.RGBTextColor != null && RGBTextColor != null && !this.RGBTextColor.equals(RGBTextColor))) {
            this.RGBTextColor = RGBTextColor;
            updated = true;
        }
    }

    public int getRGBTextColor() {
        return RGBTextColor == null ? 0 : RGBTextColor.intValue();
    }

    public void setShortName(String shortName) {
        if ((this.shortName == null && shortName != null) || (this.shortName != null && shortName == null) || (this.shortName != null && shortName != null && !this.shortName.equals(shortName))) {
            this.shortName = shortName;
            updated = true;
        }
    }

    public String getShortName() {
        return shortName;
    }
    
    /**
     * Equality is identity only: two areas with the same id and values are still unequal.
     */
    @Override
    public boolean equals(Object other) {
        return this == other;
    }

}
