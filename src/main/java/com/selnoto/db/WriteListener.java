/*
 * Callback a serializer calls after a write, with the object as source.
 */
package com.selnoto.db;

import com.selnoto.util.EventObject;

public interface WriteListener {
    public void written(EventObject e);
}
