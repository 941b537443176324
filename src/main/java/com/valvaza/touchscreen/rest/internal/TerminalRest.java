/*
 * Handles terminal requests. An id token returns that terminal. A POST without a token enables or
 * disables a terminal from a TerminalEnableData body.
 */
package com.valvaza.touchscreen.rest.internal;

import com.torberix.event.RequestEventMessage;
import com.torberix.event.ResponseEventMessage;
import com.torberix.util.Status;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.User;

import java.util.StringTokenizer;

public class TerminalRest extends com.valvaza.rest.internal.TerminalRest {

    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage request,
                                                     StringTokenizer urlTokens)throws Exception{
        ResponseEventMessage response = null;
        // An id token takes precedence regardless of HTTP method; with no token, only POST does
        // anything and every other method gets null.
        if(urlTokens.hasMoreElements()){
            response = Application.generateResponseMessage(request,
                    store.getTerminal(Long.parseLong(urlTokens.nextToken())));
        }else if(request.isPost()){
            response = setEnabled(request, store);
        }
        return response;
    }

    /**
     * The result is always a Status. Its error flag is set only when disabling names an unknown
     * user; an unknown terminal or a body of another type leaves the status unchanged.
     */
    private static ResponseEventMessage setEnabled(RequestEventMessage request, Store store)throws Exception{
        Status status = new Status();
        if(request.getMappable() instanceof TerminalEnableData){
            TerminalEnableData terminalEnableData = (TerminalEnableData)request.getMappable();
            Terminal terminal = (Terminal)store.getTerminal(terminalEnableData.getTerminal());
            User user = store.getUser(terminalEnableData.getUser());
            if(terminal != null){
                // Enabling clears both disabled-by fields, so no user is needed; disabling records
                // the user and the date given in the body.
                if(terminalEnableData.isEnabled()){
                    terminal.setDisabledByUser(null);
                    terminal.setDisabledByUserOn(null);
                }else{
                    if(user != null){
                        terminal.setDisabledByUser(user);
                        terminal.setDisabledByUserOn(terminalEnableData.getDate());
                    }else{
                        status.setError(true);
                    }
                }
            }
        }

        return Application.generateResponseMessage(request, status);
    }
}
