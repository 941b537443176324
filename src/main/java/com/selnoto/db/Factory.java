/*
 * Supplies a Serializer for an id, optionally narrowed by a second method value.
 */
package com.selnoto.db;

public interface Factory {
    public Serializer getSerializer(Serializable id);
    public Serializer getSerializer(Serializable id, Serializable method);
}
