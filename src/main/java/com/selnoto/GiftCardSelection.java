/*
 * A MainSelection for gift card items that starts out holding every tax from the given customer
 * order.
 */
package com.selnoto;

/**
 * The GiftCardSelection is used for adding a giftCard  items to the customer order.
 */

public class GiftCardSelection extends MainSelection{

    public GiftCardSelection(CustomerOrder customerOrder) {
        super(customerOrder);
        
        
        for(CustomerOrderTax t: customerOrder.getTaxes()) {
            add(t);
        }

    }
    
}
