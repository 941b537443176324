/*
 * Gift card selection for the touchscreen: setId ignores -1 and keeps the current id, release
 * delegates to MainSelection.release, and equality is object identity.
 */
package com.valvaza.touchscreen;

public class GiftCardSelection extends com.valvaza.GiftCardSelection implements SettableId {
	public GiftCardSelection(com.valvaza.CustomerOrder customerOrder) {
		super(customerOrder);
	}

	public void setId(long id) {
		if (id != -1)
			this.id = id;
	}

	protected void setOrder(CustomerOrder order) {
		super.setOrder(order);
	}

	public void release() {
		MainSelection.release(this);
	}

	public boolean equals(Object obj) {
		return (this == obj);
	}
}
