/*
 * Single-method callback that receives an event message when one is fired.
 */
package com.selnoto.event;

public interface EventMessageListener {
	public void fireEvent(EventMessage value);
}
