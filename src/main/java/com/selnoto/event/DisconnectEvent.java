/*
 * Adds nothing to the base event, so its map round trip is inherited unchanged.
 */
package com.selnoto.event;

public class DisconnectEvent extends EventMessage {

}
