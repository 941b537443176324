/*
 * Declares an empty interface with no methods, usable only as a type marker.
 */
package com.selnoto.one.ui;

public interface RequiresOrder {

}
