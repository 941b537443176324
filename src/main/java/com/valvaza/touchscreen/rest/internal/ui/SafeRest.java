/*
 * Handles safe requests from the touchscreen UI, all by GET. With no tokens it lists every safe in
 * the store, "{id}/view" returns the safe's report, and "{id}/empty/{amount}" empties the safe.
 * Any other token, a missing token or another method leaves the response null.
 */
package com.valvaza.touchscreen.rest.internal.ui;

import com.torberix.db.Mappable;
import com.torberix.db.MappableBoolean;
import com.torberix.db.MappableList;
import com.torberix.event.UIResponseEventMessage;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.Safe;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SafeRest {

    public static UIResponseEventMessage handleRequest(final UIRequestEventMessage msg, final Store store, final Terminal terminal, final StringTokenizer tokens) throws Exception {
               UIResponseEventMessage response = null;
             if ( tokens.hasMoreElements() ) {
                final String id = tokens.nextToken();
                if ( tokens.hasMoreTokens() ) {
                    final String token = tokens.nextToken();
                    switch (token) {
                        case "empty":
                            if ( tokens.hasMoreTokens() && msg.isGet() ) {
                                response = emptySafe(msg, store, terminal, id, tokens.nextToken());
                            }    
                            break;
                        case "view":
                            // "view" must be the last token, so "3/view/x" is not handled.
                            if ( !tokens.hasMoreTokens() && msg.isGet() ) {
                                response = viewSafe(msg, store, id);
                            }
                            break;
                    }
                }   
            } else if ( msg.isGet() ) {
               response = getSafes(msg, store);
            }
            return response;
    }
    
    private static UIResponseEventMessage getSafes(final UIRequestEventMessage msg, final Store store) {
        List<Mappable> safes = new ArrayList(store.getSafesVector());
        return Application.generateResponseMessage(msg, safes);
    }  
    
    /**
     * Passes the amount string as given to the safe, together with the terminal, the signed-in
     * user and any user who forced the action. Only after that succeeds is the safe queued for a
     * later save and the resulting deposit/withdrawal fired as an event, and the UI gets true. An
     * exception from empty skips both steps.
     */
    private static UIResponseEventMessage emptySafe(final UIRequestEventMessage msg, final Store store, final Terminal terminal, final String id, final String amount) throws Exception {
        final Safe safe = (Safe)store.getSafe(Long.parseLong(id));
        final com.valvaza.Safe.DepositWithdrawal dw = safe.empty(amount, terminal, Manager.getUser(), msg.getForcedByUser(store));
        Manager.getStoreManager().saveStoreLater(safe);
        Manager.getStoreManager().fireEvent(dw);
        return Application.generateResponseMessage(msg, new MappableBoolean(true));
    }     
    
    private static UIResponseEventMessage viewSafe(final UIRequestEventMessage msg, final Store store, final String id) {
        final Safe safe = (Safe)store.getSafe(Long.parseLong(id));
        // The report lines are laid out for the configured receipt printer width in characters per
        // line.
        return Application.generateResponseMessage(msg, new MappableList(safe.getReport(Configuration.getReceiptPrinterCharsPerLine())));
    }    
 
    
}
