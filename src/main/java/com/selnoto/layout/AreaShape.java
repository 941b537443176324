/*
 * Holds the geometry and colours of an area: a type code (TYPE_ELLIPSE or TYPE_RECTANGLE),
 * position, width, height, rotation angle and optional stroke and fill colours. read and write
 * convert it to and from a map through MappingFactory, routing each value through its setter so
 * that only a real change raises the inherited updated flag. clone builds a copy through the
 * constructor, so only geometry and colours carry over.
 */
package com.selnoto.layout;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;

import java.util.Map;

public class AreaShape extends SerializableAdapter {
    
    public static final int TYPE_ELLIPSE = 1;
    public static final int TYPE_RECTANGLE = 2;
    
    /**
     * Null means the colour was never set; the int getters report null as 0.
     */
    protected Integer 
        RGBStrokeColor = null,
        RGBFillColor = null;
    protected int type;
    protected int x, y;
    protected int width, height;
    /**
     * Rotation of the shape; the five-argument constructor passes 0.
     */
    protected int angle;

    public AreaShape() {
        
    }
    
    public AreaShape(int type, int x, int y, int width, int height, int angle) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.angle = angle;
    }

    public AreaShape(long id) {
        this.id = id;
    }

    public AreaShape(int type, int x, int y, int width, int height) {
        this(type, x, y, width, height, 0);
    }

    /**
     * Values pass through the setters, so a freshly read shape is flagged updated whenever any
     * value differs from what it held before.
     */
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setType(mappingFactory.getInteger(map, "type"));
        setX(mappingFactory.getInteger(map, "x"));
        setY(mappingFactory.getInteger(map, "y"));
        setWidth(mappingFactory.getInteger(map, "width"));
        setHeight(mappingFactory.getInteger(map, "height"));
        setAngle(mappingFactory.getInteger(map, "angle"));
        setRGBStrokeColor(mappingFactory.getInteger(map, "rgbStrokeColor"));
        setRGBFillColor(mappingFactory.getInteger(map, "rgbFillColor"));
    }

    public Map write(MappingFactory mappingFactory, boolean deep) {
        Map map = super.write(mappingFactory, deep);
        mappingFactory.put(map, "type", getType());
        mappingFactory.put(map, "x", getX());
        mappingFactory.put(map, "y", getY());
        mappingFactory.put(map, "width", getWidth());
        mappingFactory.put(map, "height", getHeight());
        mappingFactory.put(map, "angle", getAngle());
        mappingFactory.put(map, "rgbStrokeColor", getRGBStrokeColor());
        mappingFactory.put(map, "rgbFillColor", getRGBFillColor());
        return map;
    }

    /**
     * As in AreaLocation, -1 is ignored and the updated flag is not touched.
     */
    public void setId(long id) {
        if (this.id != id && id != -1) {
            this.id = id;
        }
    }

    public void setType(int type) {
        if (this.type != type) {
            this.type = type;
            updated = true;
        }
    }

    public int getType() {
        return type;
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

    public void setWidth(int width) {
        if (this.width != width) {
            this.width = width;
            updated = true;
        }
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        if (this.height != height) {
            this.height = height;
            updated = true;
        }
    }

    public int getHeight() {
        return height;
    }

    public void setAngle(int angle) {
        if (this.angle != angle) {
            this.angle = angle;
            updated = true;
        }
    }

    public int getAngle() {
        return angle;
    }

    public void setRGBStrokeColor(int RGBStrokeColor) {
        // With no colour stored yet, any int, including 0, counts as a change and is boxed and
        // stored.
        if (this.RGBStrokeColor == null || !this.RGBStrokeColor.equals(RGBStrokeColor)) {
            this.RGBStrokeColor = RGBStrokeColor;
            updated = true;
        }
    }

    public void setRGBStrokeColor(Integer RGBStrokeColor) {
        // Three-way null-aware test, so setting null over an existing colour clears it and flags
        // the change.
        if ((this.RGBStrokeColor == null && RGBStrokeColor != null) || (this.RGBStrokeColor != null && RGBStrokeColor == null) || (this.RGBStrokeColor != null && RGBStrokeColor != null && !this.RGBStrokeColor.equals(RGBStrokeColor))) {
            this.RGBStrokeColor = RGBStrokeColor;
            updated = true;
        }
    }

    public int getRGBStrokeColor() {
        return RGBStrokeColor == null ? 0 : RGBStrokeColor.intValue();
    }

    public void setRGBFillColor(int RGBFillColor) {
        if (this.RGBFillColor == null || !this.RGBFillColor.equals(RGBFillColor)) {
            this.RGBFillColor = RGBFillColor;
            updated = true;
        }
    }

    public void setRGBFillColor(Integer RGBFillColor) {
        if ((this.RGBFillColor == null && RGBFillColor != null) || (this.RGBFillColor != null && RGBFillColor == null) || (this.RGBFillColor != null && RGBFillColor != null && !this.RGBFillColor.equals(RGBFillColor))) {
            this.RGBFillColor = RGBFillColor;
            updated = true;
        }
    }

    public int getRGBFillColor() {
        return RGBFillColor == null ? 0 : RGBFillColor.intValue();
    }

    @Override
    public Object clone() {
        // Colours are copied through the int getters, so a null colour becomes 0 in the copy: a
        // shape with no fill colour yields a clone whose fill colour is 0 rather than null. The id
        // is not carried over.
        AreaShape areaShape = new AreaShape(type, x, y, width, height, angle);
        areaShape.setRGBStrokeColor(getRGBStrokeColor());
        areaShape.setRGBFillColor(getRGBFillColor());
        return areaShape;
    }
    
}
