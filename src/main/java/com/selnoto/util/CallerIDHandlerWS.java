/*
 * Turns local call changes into CallDataEvent messages sent through the provider's event client
 * endpoint, and turns incoming CallDataEvent messages into local fireChange notifications. Each
 * constructor registers the handler as a message listener with the provider. Sending happens only
 * on a master or when force is set. After sending, the same event is handed to this handler's own
 * message method, so local listeners are told as well.
 */
package com.selnoto.util;

import com.codename1.io.Log;
import com.selnoto.device.CallData;
import com.selnoto.device.CallerIDDotCom;
import com.selnoto.event.EventClientEndPointProvider;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.InetAddress;
import com.selnoto.ordyximpl.UnknownHostException;

import java.util.Date;

public class CallerIDHandlerWS extends CallerIDHandlerAdapter implements EventMessageListener {
    protected EventClientEndPointProvider eventClientEndPointProvider;

    public CallerIDHandlerWS(EventClientEndPointProvider eventClientEndPointProvider, CallerIDDotCom callerID) {
        super(callerID);
        this.eventClientEndPointProvider = eventClientEndPointProvider;
        eventClientEndPointProvider.addEventMessageListener(this);
    }
    
    /**
     * Without a CallerIDDotCom, start registers nothing, so this form only relays incoming
     * messages and sends when it is master or forced.
     */
    public CallerIDHandlerWS(EventClientEndPointProvider eventClientEndPointProvider) {
        this.eventClientEndPointProvider = eventClientEndPointProvider;
        eventClientEndPointProvider.addEventMessageListener(this);
    }



    @Override
    public void fireEvent(CallData cd, boolean force) {
        if (master || force) {
            try {
                CallDataEvent event = generateCallDataEvent(cd);
                eventClientEndPointProvider.getEventClientEndPoint().sendMessage(event);
                // Calls this class's own listener method, so local listeners are notified right
                // after a send.
                fireEvent(event);
            } catch (Exception e) {
                // Failures in building or sending the event are logged and not passed on to the
                // caller.
                Log.e(e);
            }
        }
    }
    
    @Override
    public void fireEvent(EventMessage eventMessage) {
        if (eventMessage instanceof CallDataEvent) {
            fireChange();
        }        
    }
    
    public static CallDataEvent generateCallDataEvent(CallData data) {
        CallDataEvent message =  new CallDataEvent();
        try {
            // setDate and setMappable come after the host lookup, so an UnknownHostException
            // leaves them unset in the message that is returned.
            message.setHostAddress(InetAddress.getLocalHost().getHostAddress());
            message.setDate(new Date());
            message.setMappable(data);

        } catch (UnknownHostException e) {
            Log.e(e);
        }

        return message;

    }

    public static class CallDataEvent extends EventMessage {}
}
