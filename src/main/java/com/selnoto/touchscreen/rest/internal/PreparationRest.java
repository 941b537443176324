/*
 * Answers a preparation lookup: the next path token is parsed as a long id and the store's
 * matching preparation is wrapped in a response; with no token it returns null, and a non-numeric
 * token throws NumberFormatException.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.StringTokenizer;

public class PreparationRest {

    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage event, StringTokenizer tokenizer) {
        return tokenizer.hasMoreElements() ? Application.generateResponseMessage(event, store.getPreparation(Long.parseLong(tokenizer.nextToken()))) : null;
    }

}
