/*
 * A MainSelection subtype built for an order, adding no behaviour.
 */
package com.selnoto;

public class OverageSelection extends MainSelection {

   public OverageSelection(final CustomerOrder order) {
      super(order);
   }

}
