/*
 * Adds no fields or methods, so it maps exactly like its disconnect parent.
 */
package com.selnoto.event;

public class DisableTerminalEvent extends DisconnectEvent {

}
