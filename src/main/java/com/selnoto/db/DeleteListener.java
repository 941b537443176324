/*
 * Callback contract that receives an event after a delete has taken place.
 */
package com.selnoto.db;

import com.selnoto.util.EventObject;

public interface DeleteListener {
    public void deleted(EventObject evt);
}
