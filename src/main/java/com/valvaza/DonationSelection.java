/*
 * A main selection for an order that adds no behaviour of its own.
 */
package com.valvaza;

public class DonationSelection extends MainSelection {
	public DonationSelection(CustomerOrder order) {
		super(order);
	}
}
