/*
 * A main selection for an order that starts out holding every tax entry of that order.
 */
package com.valvaza;

public class GiftCardSelection extends MainSelection {

	public GiftCardSelection(CustomerOrder customerOrder) {
		super(customerOrder);
		for (Object customerOrderTaxx : customerOrder.getTaxes()) {
			CustomerOrderTax customerOrderTax = (CustomerOrderTax) customerOrderTaxx;
			add(customerOrderTax);
		}
	}
}
