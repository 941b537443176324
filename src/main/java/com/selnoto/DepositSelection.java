/*
 * Main selection for a deposit, starting with every tax of the order added.
 */
package com.selnoto;

public class DepositSelection extends MainSelection {
    
    public DepositSelection(CustomerOrder order) {
        super(order);
        for(CustomerOrderTax tax : order.getTaxes()) {
             add(tax);
        }
    }

}
