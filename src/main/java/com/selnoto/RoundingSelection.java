/*
 * A MainSelection built from a customer order, adding nothing beyond the superclass constructor.
 */
package com.selnoto;

public class RoundingSelection extends MainSelection {

    public RoundingSelection(CustomerOrder order) {
        super(order);
    }

}
