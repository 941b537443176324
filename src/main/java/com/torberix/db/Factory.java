/*
 * Supplies a Serializer for a key, optionally qualified by a suffix.
 */
package com.torberix.db;

public interface Factory {

	public Serializer getSerializer(Serializable key);
	public Serializer getSerializer(Serializable key, Serializable suffix);
}
