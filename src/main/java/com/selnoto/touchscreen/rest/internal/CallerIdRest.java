/*
 * Replies with the calls currently held by the manager, and only when nothing follows the path
 * segment.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class CallerIdRest {

    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage message, StringTokenizer st) throws Exception {
        ResponseEventMessage response = null;
        // Any extra segment leaves the reply null, which the dispatcher answers with a status.
        if (!st.hasMoreElements()) {
            response = getCurrentLines(message);
        }
        return response;
    }

    public static ResponseEventMessage getCurrentLines(RequestEventMessage message) throws Exception {
        // Copying into a new ArrayList gives the reply its own list rather than the collection the
        // manager returned.
        return Application.generateResponseMessage(message, new ArrayList(Selnoto.getManager().getCurrentCallsList()));
    }

}
