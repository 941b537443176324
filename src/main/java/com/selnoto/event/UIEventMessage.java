/*
 * Adds no state to the base event, so its maps are identical.
 */
package com.selnoto.event;

public class UIEventMessage extends EventMessage {

}
