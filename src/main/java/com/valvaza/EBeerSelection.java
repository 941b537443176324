/*
 * A main selection for an order that adds no behaviour of its own.
 */
package com.valvaza;

public class EBeerSelection extends MainSelection {
	public EBeerSelection(CustomerOrder order) {
		super(order);
	}
}
