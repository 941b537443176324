/*
 * Adds nothing to the connect event, so it carries and maps the same source host address.
 */
package com.selnoto.event;

public class DiscoveryEvent extends ConnectEvent {

}
