/*
 * Main selection for a delivery charge, tagged with version 1 as its ref id.
 */
package com.selnoto;

public class DeliveryChargeSelection extends MainSelection {
    
    public final static long DELIVERY_CHARGE_VERSION_1 = 1;    
    public DeliveryChargeSelection(CustomerOrder order) {
        super(order);
        setRefId(DELIVERY_CHARGE_VERSION_1);
    }
}
