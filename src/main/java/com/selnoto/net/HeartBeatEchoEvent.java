/*
 * Message type that the election code receives but ignores.
 */
package com.selnoto.net;

import com.selnoto.event.EventMessage;

public class HeartBeatEchoEvent extends EventMessage {

}
