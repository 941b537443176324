/*
 * Serves printer lookups for the touchscreen UI and can push a paper width to a label printer.
 * handleRequest splits the path into an optional printer id and an optional subcommand. Listing
 * and lookup read from the Store. The width command opens a connection to the physical printer,
 * writes commands through EpsonT88 and closes the connection.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.device.EpsonT88;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.PrinterConnection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PrinterRest extends com.selnoto.rest.internal.TerminalRest {
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage request, Store store, Terminal terminal,
                                                       StringTokenizer stringTokenizer) throws Exception {
        // Null is returned for unmatched paths, unknown subcommands and the wrong HTTP method.
        UIResponseEventMessage result = null;
        if (stringTokenizer.hasMoreElements()) {
            String id = stringTokenizer.nextToken();
            if (stringTokenizer.hasMoreTokens()){
                String token = stringTokenizer.nextToken();
                switch (token){
                    case "width":
                        if (stringTokenizer.hasMoreTokens() && request.isGet()) {
                            // For 5/width/80 on GET this sets printer 5 to width 80; a non-numeric
                            // id or width throws NumberFormatException.
                            result = setWidth(request, store, Long.parseLong(id), Integer.parseInt(stringTokenizer.nextToken()));
                        }
                        break;
                }
            } else if (request.isGet()){
                result = Application.generateResponseMessage(request, store.getPrinter(Long.parseLong(id)));
            }
        } else {
            if (request.isGet()) {
                ArrayList<Mappable> printers = new ArrayList<>();
                // The list skips disabled printers, while the lookup by id above returns a printer
                // whatever its disabled state.
                for (Printer printer : store.getPrinters()) {
                    if (!printer.isDisabled()) {
                        printers.add(printer);
                    }
                }
                result = Application.generateResponseMessage(request, printers);
            }
        }
        return result;
    }

    private static UIResponseEventMessage setWidth(UIRequestEventMessage request, Store store, long id, int width)
        throws Exception {
        EpsonT88 printer = new EpsonT88();
        Printer p = store.getPrinter(id);
        // Only label printers get the commands; a missing printer or any other kind still gets the
        // plain success response.
        if (p != null && p.isLabelPrinter()){
            PrinterConnection printerConnection = null;
            try {
                // The finally block closes the connection even when connect or a write throws, and
                // the exception still propagates.
                printerConnection = new PrinterConnection();
                printerConnection.connect(p.getConnType(), p.getConnURL());
                OutputStream os = printerConnection.getOutputStream();
                // Standard mode is selected first, then the width is sent on the same output
                // stream.
                printer.selectStandardMode(os);
                printer.setPaperWidth(os, width);
            } finally {
                if (printerConnection != null){
                    printerConnection.close();
                }
            }
        }
        return Application.generateResponseMessage(request);
    }
}
