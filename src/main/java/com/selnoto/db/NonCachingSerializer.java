/*
 * Marker interface with no members; implementing it only tags a type.
 */
package com.selnoto.db;

public interface NonCachingSerializer {
}
