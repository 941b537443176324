/*
 * Returns the area shape whose numeric id follows the path segment, wrapped as a reply, for any
 * request method.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.StringTokenizer;

public class AreaShapeRest {

    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage message, StringTokenizer st) {
        ResponseEventMessage response = null;
        // With no id the result is null, which the dispatcher answers with a status; a non-numeric
        // id throws.
        if (st.hasMoreElements()) {
            response = Application.generateResponseMessage(message, store.getAreaShape(Long.parseLong(st.nextToken())));
        }
        return response;
    }

}
