/*
 * Answers a request whose next path token is a numeric id by returning that store message; with no
 * token the response is null. Being static, handleRequest is bound at compile time rather than
 * dispatched through the base class.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.StringTokenizer;

public class MessageRest extends com.selnoto.rest.internal.MessageRest {
    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage request, StringTokenizer tk) {
        ResponseEventMessage response = null;
        if(tk.hasMoreElements()) {
            response = Application.generateResponseMessage(request, store.getMessage(Long.parseLong(tk.nextToken())));
        }
        return response;
    }
}
