/*
 * Adds nothing to the connect event, so it maps the same source host address.
 */
package com.selnoto.event;

public class UIConnectEvent extends ConnectEvent {

}
