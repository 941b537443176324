/*
 * Links an Ingredient to ordering data: order size, a measurement code, size, unit code, unit
 * price, UPC and yield. The accessors just read and assign fields, and none of them sets the
 * inherited updated flag.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.Measurement;

public class VendorItem extends SerializableAdapter {
    protected Ingredient ingredient;
    protected int measurement;
    protected Measurement orderSize;
    protected long size;
    protected int unit;
    protected long unitPrice;
    protected String upc;
    protected int yield;
    
    public Ingredient getIngredient() {
        return ingredient;
    }
    
    public void setIngredient(Ingredient ingredient) {
        this.ingredient = ingredient;
    }
    
    public Measurement getOrderSize() {
        return orderSize;
    }
    
    public void setOrderSize(Measurement orderSize) {
        this.orderSize = orderSize;
    }
    
    public long getUnitPrice() {
        return unitPrice;
    }
    
    public void setUnitPrice(long unitPrice) {
        this.unitPrice = unitPrice;
    }
    
    public int getMeasurement() {
        return measurement;
    }
    
    public void setMeasurement(int measurement) {
        this.measurement = measurement;
    }
    
    public int getUnit() {
        return unit;
    }
    
    public void setUnit(int unit) {
        this.unit = unit;
    }    

    public String getUPC() {
        return upc;
    }
    
    /**
     * This String overload of setUnit stores its argument in upc, not unit; getUPC reads it back.
     */
    public void setUnit(String upc) {
        this.upc = upc;
    }    
    
    public long getSize() {
        return size;
    }
    
    public void setSize(long size) {
        this.size = size;
    }    
    
    public int getYield() {
        return yield;
    }
    
    public void setYield(int yield) {
        this.yield = yield;
    }
}
