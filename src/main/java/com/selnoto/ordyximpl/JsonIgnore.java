/*
 * Marker annotation with no members, kept in class files by default.
 */
package com.selnoto.ordyximpl;

public @interface JsonIgnore {

}
