/*
 * Carries printer-prompt data for a terminal: a remote id, the yes/no prompt text, the printer
 * connection type and URL, and a list of Printer choices. The Store and Terminal constructor fills
 * that list only when Configuration reports a blank printer connection type. The list then holds
 * the store's enabled printers plus a TCP/IP entry on port 9100 for each enabled terminal that has
 * its own printer connection type. read and write place the list in the map as is, without
 * converting each Printer.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.Printer;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;

/**
 *	Print Wrapper Class.
 */
public class Print extends MappableAdapter {
    protected String remoteId;
    protected String promptYesNo;
    protected String printerConnType;
    protected String printerUrl;

    /**
     * Stays null after the no-argument constructor, or when generatePromptForPrinter finds a
     * non-blank connection type.
     */
    protected ArrayList<Printer> promptForPrinter;

    public Print() {
    }

    public Print(Store store, Terminal terminal) {
        generatePromptForPrinter(store, terminal);
    }

    public void generatePromptForPrinter(Store store, Terminal terminal) {
        final String printerConnectionType = Configuration.getPrinterConnectionType();
        // When the connection type is set, the method does nothing, so any list built by an
        // earlier call is kept.
        if (printerConnectionType == null || printerConnectionType.isEmpty()) {
            ArrayList<String> rfIds = new ArrayList<String>();
            promptForPrinter = new ArrayList<Printer>();

            for (Printer printer : store.getPrinters()) {
                if (!printer.isDisabled()) {
                    // TCP/IP printer URLs are remembered so that a terminal already configured as
                    // a printer is not offered a second time.
                    if (printer.getType() == Printer.TYPE_TCPIP) {
                        rfIds.add(printer.getConnURL());
                    }
                    promptForPrinter.add(printer);
                }
            }

            // Terminals with their own printer connection are offered as remote printers on port 9100
            for (Enumeration<com.selnoto.Terminal> e = store.getTerminals(); e.hasMoreElements();) {
                // Each element is cast to the touchscreen Terminal so that getParam can be used;
                // an element of another class throws ClassCastException.
                Terminal t = (Terminal) e.nextElement();

                String printerConnectionType2 = t.getParam("TS_PRINTER_CONNECTION_TYPE");
                // A terminal is added only if it is enabled, has a non-blank
                // TS_PRINTER_CONNECTION_TYPE and is not already listed. For example, a terminal
                // with id 12 becomes "12:9100" and is skipped when a TCP/IP store printer has that
                // connection URL.
                if (!t.isDisabled() && !rfIds.contains(t.getId() + ":9100") && 
                    printerConnectionType2 != null && !printerConnectionType2.isEmpty()) {
                    // The terminal is given the shape of a store printer so the prompt can list
                    // both alike: its name, TCP/IP type and the id:9100 URL.
                    Printer p = new Printer();
                    p.setName(t.getName());
                    p.setType(Printer.TYPE_TCPIP);
                    p.setURL(t.getId() + ":9100");
                    promptForPrinter.add(p);
                }
            }
        }
    }

    @Override
    public void read(MappingFactory factory, Map o) throws Exception {
        super.read(factory, o);
        setRemoteId(factory.getString(o, "remoteId"));
        setPromptYesNo(factory.getString(o, "promptYesNo"));
        // The raw cast accepts whatever list the map holds, so after read the elements need not be
        // Printer objects; a non-list value throws ClassCastException.
        setPromptForPrinter((ArrayList) o.get("promptForPrinter"));
        setPrinterConnType(factory.getString(o, "printerConnType"));
        setPrinterUrl(factory.getString(o, "printerUrl"));
    }

    @Override
    public Map write(MappingFactory factory, boolean full) {
        Map o = super.write(factory, full);
        factory.put(o, "remoteId", getRemoteId());
        factory.put(o, "promptYesNo", getPromptYesNo());
        if (promptForPrinter != null) {
            // Put directly instead of through factory.put, so the Printer objects go into the map
            // unconverted; a null list omits the key.
            o.put("promptForPrinter", promptForPrinter);
        }
        factory.put(o, "printerConnType", getPrinterConnType());
        factory.put(o, "printerUrl", getPrinterUrl());
        return o;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getPromptYesNo() {
        return promptYesNo;
    }

    public void setPromptYesNo(String promptYesNo) {
        this.promptYesNo = promptYesNo;
    }

    public ArrayList<Printer> getPromptForPrinter() {
        return promptForPrinter;
    }

    public void setPromptForPrinter(ArrayList<Printer> promptForPrinter) {
        this.promptForPrinter = promptForPrinter;
    }

    public String getPrinterConnType() {
        return printerConnType;
    }

    public void setPrinterConnType(String printerConnType) {
        this.printerConnType = printerConnType;
    }

    public String getPrinterUrl() {
        return printerUrl;
    }

    public void setPrinterUrl(String printerUrl) {
        this.printerUrl = printerUrl;
    }

}
