/*
 * MainSelection subtype that only passes the order to its parent constructor.
 */
package com.selnoto;

public class WineEmotionSelection extends MainSelection {

    public WineEmotionSelection(CustomerOrder order) {
        super(order);
    }

}
