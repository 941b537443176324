/*
 * Message that opens a master negotiation; its constructor stamps the current date and the local
 * host address into inherited fields, so a new event already names its sender.
 */
package com.selnoto.net;

import com.selnoto.event.EventMessage;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.UnknownHostException;

import java.util.Date;

public class MasterNegotiationEvent extends EventMessage {

    public MasterNegotiationEvent() throws UnknownHostException {
        date = new Date();
        hostAddress = InetAddress.getLocalHost().getHostAddress();
    }

}
