/*
 * Prices an order line as a percentage of the order subtotal, keeping the percentage in menuId and
 * the rounding method in refId.
 */
package com.selnoto;

import com.selnoto.util.RoundingUtils;

public class PercentageSelection extends MainSelection {
    
    public PercentageSelection(CustomerOrder order) {
        super(order);
    }
    
    /**
     * The percentage is in hundredths of a percent: a subtotal of 2000 at 1500 gives 2000 × 1500 /
     * 10000 = 300 before rounding.
     */
    public long getPrice() {
        // a refund takes the negated subtotal
        return RoundingUtils.round((double)(((order.getType() == CustomerOrder.TYPE_REFUND) ? 
                    -order.getSubTotalExcludingPercentageSelection() : order.getSubTotalExcludingPercentageSelection()) * getPercentage()) / 10000D, getRoundingMethod());
    }
    
    public int getPercentage() {
        return (int)menuId;
    }

    public void setPercentage(int percentage) {
        // The setters mark updated only when the value changes.
        if (menuId != percentage) { 
            menuId = percentage;
            updated = true; 
        }
    }
    
    public int getRoundingMethod() {
        return (int)refId;
    }

    public void setRoundingMethod(int roundingMethod) {
        if (refId != roundingMethod) { 
            refId = roundingMethod;
            updated = true; 
        }
    }
}
