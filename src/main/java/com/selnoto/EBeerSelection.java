/*
 * A MainSelection for ebeer items that only passes the customer order to the superclass
 * constructor.
 */
package com.selnoto;

/**
 * The EBeerSelection is used for adding a ebeer items to the customer order.
 */

public class EBeerSelection extends MainSelection {

    /**
     * Creates a new instance of EBeerSelection
     *
     * @param customerOrder The customer order
     */
    public EBeerSelection(CustomerOrder customerOrder) {
        super(customerOrder);
    }

}
