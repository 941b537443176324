/*
 * Order discount that displays as its name followed by the amount.
 */
package com.selnoto.touchscreen;

import com.selnoto.util.Formatter;

public class CustomerOrderDiscount extends com.selnoto.CustomerOrderDiscount implements SettableId {
    
    public CustomerOrderDiscount() {
    }

    public CustomerOrderDiscount(CustomerOrder order) {
        super(order);
    }

    /**
     * An id of -1 is ignored, keeping the existing id.
     */
    public void setId(long id) {
        if(id != -1) {
            this.id = id;
        }
    }
    
    protected void setOrder(CustomerOrder order) {
        super.setOrder(order);
    }
    
    public String toStringWithoutAmount(){
        return this.getName();
    }
    
    @Override
    public String toString() {
        // The amount follows a minus sign, e.g. the name "Staff" gives "Staff (-", the formatted
        // amount and ")".
        return toStringWithoutAmount() + " (-" + Formatter.formatAmount(getAmount()) + ")";
    }

    /**
     * Identity equality keeps two identical discounts on the same order distinct.
     */
    @Override
    public boolean equals(Object obj) {
        return (this == obj);
    }       
}
