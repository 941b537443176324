/*
 * Answers a request whose next path token is a recipe group id by returning the store's recipe
 * group with that id, and returns null when no token remains.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.StringTokenizer;

public class RecipeGroupRest {
    
    /**
     * The token is parsed with Long.parseLong, so a non-numeric id throws NumberFormatException
     * instead of returning null.
     */
    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage message, StringTokenizer st) {
        if (st.hasMoreElements()) {
            return Application.generateResponseMessage(message, store.getRecipeGroup(Long.parseLong(st.nextToken())));
        }
        return null;
    }
}
