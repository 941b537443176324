/*
 * Returns the user whose numeric id is the next URL token, or null when no token remains; the HTTP
 * method is not checked and a non-numeric token makes parsing throw.
 */
package com.valvaza.touchscreen.rest.internal;

import com.torberix.event.RequestEventMessage;
import com.torberix.event.ResponseEventMessage;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;

import java.util.StringTokenizer;

public class UserRest {

    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage request,
                                                     StringTokenizer urlTokens)throws Exception{
        ResponseEventMessage response = null;
        if(urlTokens.hasMoreElements()){
            response = Application.generateResponseMessage(request,
                    store.getUser(Long.parseLong(urlTokens.nextToken())));
        }
        return response;
    }
}
