/*
 * A MainSelection for donation items that only passes the customer order to the superclass
 * constructor.
 */
package com.selnoto;

/**
 * The DonationSelection is used for adding a donation items to the customer order.
 */

public class DonationSelection extends MainSelection {

    /**
     * Creates a new instance of DonationSelection
     *
     * @param customerOrder The customer order
     */
    public DonationSelection(CustomerOrder customerOrder) {
        super(customerOrder);
    }
    
}
