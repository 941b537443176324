/*
 * Base type for requests, adding nothing to the parent's mapping.
 */
package com.selnoto.touchscreen.wineemotion;

public class WineRestRequest extends MappableAdapter {

}
