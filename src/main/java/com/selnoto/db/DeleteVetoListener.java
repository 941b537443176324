/*
 * Callback that runs before a delete; throwing DeleteVetoException refuses the delete.
 */
package com.selnoto.db;

import com.selnoto.util.EventObject;

public interface DeleteVetoListener {
    public void deleting(EventObject evt)  throws DeleteVetoException;
}
