package com.torberix.db;

import com.torberix.util.EventObject;

/**
 * A listener vetoes a delete by throwing DeleteVetoException from deleting.
 */
public abstract interface DeleteVetoListener {
	public void deleting(EventObject evt) throws DeleteVetoException;
}
