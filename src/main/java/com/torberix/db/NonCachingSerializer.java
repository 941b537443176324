/*
 * Marker interface with no methods; types opt in by implementing it.
 */
package com.torberix.db;

public interface NonCachingSerializer {

}
