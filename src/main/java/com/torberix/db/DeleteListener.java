/*
 * Single-method callback interface that receives an EventObject through deleted.
 */
package com.torberix.db;

import com.torberix.util.EventObject;

public interface DeleteListener {
	public void deleted(EventObject evt);
}
