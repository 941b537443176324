/*
 * Answers terminal requests two ways: a trailing id returns the store's terminal with that id,
 * while a bare POST enables or disables a terminal using a TerminalEnableData body. Any other
 * request, such as a bare GET, returns null.
 */
package com.selnoto.touchscreen.rest.internal;

import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.User;
import com.selnoto.util.Status;

import java.util.StringTokenizer;

public class TerminalRest extends com.selnoto.rest.internal.TerminalRest {
    
    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage message, StringTokenizer st) throws Exception {
        if (st.hasMoreElements()) {
            return Application.generateResponseMessage(message, store.getTerminal(Long.parseLong(st.nextToken())));
        } else if (message.isPost()) {
            return setEnabled(message, store);
        }
        return null;
    } 

    /**
     * Always answers with a Status; it is flagged as an error only when a disable request names a
     * user this store cannot find.
     */
    private static ResponseEventMessage setEnabled(RequestEventMessage message, Store store) throws Exception {
        Status status = new Status();            
        if (message.getMappable() instanceof TerminalEnableData) {
            TerminalEnableData data = (TerminalEnableData)message.getMappable();
            // The user is looked up even when enabling, though only disabling uses it.
            Terminal terminal = (Terminal) store.getTerminal(data.getTerminal());
            User user = store.getUser(data.getUser());
            
            // An unknown terminal, or a body that is not TerminalEnableData, changes nothing and
            // still returns the untouched Status.
            if (terminal != null) {
                if (data.isEnabled()) {
                    // Enabling clears both the disabling user and the date, so the two fields stay
                    // set or cleared together.
                    terminal.setDisabledByUser(null);
                    terminal.setDisabledByUserOn(null);
                } else {
                    if (user != null) {
                        terminal.setDisabledByUser(user);
                        terminal.setDisabledByUserOn(data.getDate());
                    } else {
                        status.setError(true);
                    }
                }
            }
        }
        
        return Application.generateResponseMessage(message, status);
    }    
}
