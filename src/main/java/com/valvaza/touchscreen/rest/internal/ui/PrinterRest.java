/*
 * Serves printer data to the touchscreen UI for GET requests only: with no further token it lists
 * the store's printers that are not disabled, and with a token it parses that token as a printer
 * id and returns that single printer; other methods give null.
 */
package com.valvaza.touchscreen.rest.internal.ui;

import com.torberix.db.Mappable;
import com.torberix.event.UIResponseEventMessage;
import com.valvaza.Printer;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class PrinterRest extends com.valvaza.rest.internal.TerminalRest {

    public static UIResponseEventMessage handleRequest(final UIRequestEventMessage msg, final Store store, final Terminal terminal, final StringTokenizer tokens) throws Exception {
        UIResponseEventMessage response = null;
        if ( tokens.hasMoreElements() ) {
            if ( msg.isGet() ) {
                // Tokens after the id are ignored, and the lookup by id applies no disabled check,
                // so a disabled printer can still be fetched directly.
                final String id = tokens.nextToken();
                final Printer printer = store.getPrinter(Long.parseLong(id));
                response = Application.generateResponseMessage(msg, printer);
            }
        } else if ( msg.isGet() ) {
            final List<Mappable> printers = new ArrayList<>();
            for (final Printer printer: store.getPrinters()) {
                if ( !printer.isDisabled() ) {
                    printers.add(printer);
                }
            }
            response = Application.generateResponseMessage(msg, printers);
        }
        return response;
    }
    
}
