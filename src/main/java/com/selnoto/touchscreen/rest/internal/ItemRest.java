/*
 * Answers a request whose next path token is a numeric id by returning that item from the store;
 * with no token the response is null, and a non-numeric token throws NumberFormatException.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.StringTokenizer;

public class ItemRest {
    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage request, StringTokenizer tk) {
        ResponseEventMessage response = null;
        if(tk.hasMoreElements()) {
            response = Application.generateResponseMessage(request, store.getItem(Long.parseLong(tk.nextToken())));
        }
        return response;
    }
}
