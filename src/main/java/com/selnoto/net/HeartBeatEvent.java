/*
 * Message the master sends each heartbeat interval carrying its host address.
 */
package com.selnoto.net;

import com.selnoto.event.EventMessage;

public class HeartBeatEvent extends EventMessage {

}
