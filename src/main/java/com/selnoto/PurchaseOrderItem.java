/*
 * One line of a purchase order: an ingredient, the order size, a quantity, a unit price and a
 * yield. The constructor is protected, so lines are made by package code such as
 * PurchaseOrder.add. The fields are package-private, and PurchaseOrder reads ingredient directly
 * when it is deleted.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.Measurement;

/**
 * Purchase Order item class.
 */
public class PurchaseOrderItem extends SerializableAdapter {

    int quantity = 1;
    long unitPrice = 0;
    Ingredient ingredient = null;
    Measurement orderSize = null;
    int yield = 100;

    protected PurchaseOrderItem(Ingredient ingredient, String description, Measurement orderSize, int quantity, long unitPrice, int yield) {
        // description is an inherited field, set here rather than through a setter.
        this.description = description;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.ingredient  = ingredient;
        this.orderSize = orderSize;
        this.yield = yield;
    }

    public Measurement getOrderSize() {
        return(orderSize);
    }
    
    /**
     * quantity is widened to long before the multiply, so 4 units at 125 give 500.
     */
    public long getCharge() {
        return(quantity * unitPrice);
    }

    public int getQuantity() {
        return(quantity);
    }

    public long getUnitPrice() {
        return(unitPrice);
    }

    public Ingredient getIngredient() {
        return(ingredient);
    }
    
    public int getYield() {
        return(yield);
    }
}
