/*
 * Serves safe requests. With no further path it lists the store's safes; {id}/view returns the
 * safe's report, and {id}/empty/{comments} empties the safe. Only GET is handled, and any other
 * path or method gives a null response.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Safe;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SafeRest {

    /**
     * view must be the last token. empty takes exactly the next token as its comments and ignores
     * any tokens after it. A safe id that is not a number makes Long.parseLong throw out of this
     * method.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage message, Store store, Terminal terminal, StringTokenizer tokenizer) throws Exception {
        UIResponseEventMessage currentResponseMessage = null;
        if (tokenizer.hasMoreElements()) {
            String safeId = tokenizer.nextToken();
            if(tokenizer.hasMoreTokens()) {
                String s = tokenizer.nextToken();
                switch (s) {
                    case "view":
                        if (!tokenizer.hasMoreTokens() && message.isGet()) {
                            currentResponseMessage = viewSafe(message, store, safeId);
                        }
                        break;
                    case "empty":
                        if (tokenizer.hasMoreTokens() && message.isGet()) {
                            currentResponseMessage = emptySafe(message, store, terminal, safeId, tokenizer.nextToken());
                        }
                        break;
                }
            }
        } else if (message.isGet()) {
            currentResponseMessage = getSafes(message, store);
        }
        return currentResponseMessage;
    }

    private static UIResponseEventMessage getSafes(UIRequestEventMessage message, Store store) {
        // The safes are copied into a new list before being sent.
        return Application.generateResponseMessage(message, new ArrayList<>(store.getSafesVector()));
    }

    /**
     * Empties the safe, recording the comments, terminal, current user and any user forcing the
     * action. It then queues the safe for a later save and fires the resulting withdrawal event;
     * the reply is simply true.
     */
    private static UIResponseEventMessage emptySafe(UIRequestEventMessage message, Store store, Terminal terminal, String safeId, String comments) throws Exception {
        Safe safe = (Safe) store.getSafe(Long.parseLong(safeId));
        com.selnoto.Safe.DepositWithdrawal withdrawal = safe.empty(comments, terminal, Manager.getUser(), message.getForcedByUser(store));
        Manager.getStoreManager().saveStoreLater(safe);
        Manager.getStoreManager().fireEvent(withdrawal);
        return Application.generateResponseMessage(message, new MappableBoolean(true));
    }

    /**
     * The report is built for the receipt printer's characters per line and returned as a list.
     */
    private static UIResponseEventMessage viewSafe(UIRequestEventMessage message, Store store, String safeId) {
        Safe safe = (Safe) store.getSafe(Long.parseLong(safeId));
        return Application.generateResponseMessage(message, new MappableList(safe.getReport(Configuration.getReceiptPrinterCharsPerLine())));
    }
}
