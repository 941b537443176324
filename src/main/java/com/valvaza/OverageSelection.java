/*
 * Selection subtype built like MainSelection, bound to one order.
 */
package com.valvaza;

public class OverageSelection extends MainSelection {
  public OverageSelection(CustomerOrder order) {
    super(order);
  }
}
