/*
 * Answers a GET whose path ends in a numeric id with the announcer status list that the inherited
 * shared lookup returns for that id.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.StringTokenizer;

public class AnnouncerStatusRest extends com.selnoto.rest.internal.AnnouncerStatusRest {

    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage message, StringTokenizer st) throws Exception {
        ResponseEventMessage response = null;
        // A non-GET request or a missing id leaves the reply null, which the dispatcher answers
        // with a status; a non-numeric id throws NumberFormatException.
        if (st.hasMoreElements() && message.isGet()) {
            String id = st.nextToken();
            response = Application.generateResponseMessage(message, new AnnouncerStatusRest().getAnnouncerStatusList(store, Long.parseLong(id)));
        }
        return response;
    }

}
