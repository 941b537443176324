/*
 * Callback interface whose deleting method may throw DeleteVetoException to refuse a deletion.
 */
package com.torberix.db;

import com.torberix.util.EventObject;

public interface DeleteVetoListener {
	public void deleting(EventObject evt) throws DeleteVetoException;
}
