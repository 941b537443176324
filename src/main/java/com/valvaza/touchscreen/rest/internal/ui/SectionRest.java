/*
 * Returns one section for a GET whose next token is a section id, converting it into the UI
 * Section form with the store and the flag set to true; every other request yields null.
 */
package com.valvaza.touchscreen.rest.internal.ui;

import com.torberix.event.UIResponseEventMessage;
import com.valvaza.Section;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;

import java.util.StringTokenizer;

public class SectionRest {
    
    public static UIResponseEventMessage handleRequest(final UIRequestEventMessage msg, final Store store, final Terminal terminal, final StringTokenizer tokens) throws Exception {
       if ( tokens.hasMoreElements() && msg.isGet() ) {
            return getSection(msg, store, tokens.nextToken());
        }
        return null;
    }  
    
    private static UIResponseEventMessage getSection(final UIRequestEventMessage msg, final Store store, final String id) throws Exception {
        // A non-numeric id throws NumberFormatException, which propagates to the caller.
        final Section section = store.getSection(Long.parseLong(id));
        final com.valvaza.touchscreen.ui.Section value = new com.valvaza.touchscreen.ui.Section(store, section, true);
        return Application.generateResponseMessage(msg, value);
    }    
    
    
    
}
