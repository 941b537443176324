/*
 * Adds nothing to the connect event and inherits its map round trip.
 */
package com.selnoto.event;

public class UIManagerConnectEvent extends ConnectEvent {

}
