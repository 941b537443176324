/*
 * A MainSelection built from a customer order, adding nothing beyond the superclass constructor.
 */
package com.selnoto;

public class SacoaSelection extends MainSelection {

    public SacoaSelection(CustomerOrder order) {
        super(order);
    }

}
