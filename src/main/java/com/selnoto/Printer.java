/*
 * Extends Announcer with the printer's connection type, blank-line padding, line width, print
 * mode, an optional character set, label and handheld flags, and an unordered list of backup
 * printers. read() and write() move these settings through a MappingFactory map, storing backup
 * printers as id strings. Backup additions and removals are also recorded in two pending lists
 * until a written event for this printer clears them. The printer registers as a delete-veto
 * listener on each backup, and deleting() refuses to let any recipe, area, backup or dependent
 * printer it still references be deleted. Static helpers turn type codes into labels and
 * connection strings.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.MappingFactory;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Printer extends Announcer {
    /**
     * Standard serial printer (i.e. COM1, COM2).
     */
    public static final int TYPE_SERIAL = 1;

    /**
     * Parallel printer (e.g. lpt1, lpt2).
     */
    public static final int TYPE_PARALLEL = 2;

    /**
     * TCPIP printer.
     */
    public static final int TYPE_TCPIP = 3;

    /**
     * LDP printer.
     */
    public static final int TYPE_LDP = 4;

    /**
     * Other printers.
     */
    public static final int TYPE_OTHER = 5;
    
    /**
     * USB.
     */
    public static final int TYPE_USB = 6;
    
    /**
     * PAX.
     */
    public static final int TYPE_PAX = 7;

    /**
     * Holds one of the TYPE_ codes, which selects the label, connection type and connection URL
     * produced below.
     */
    protected int type = TYPE_SERIAL;
    protected int leadingBlankLines = 0;
    protected int trailingBlankLines = 0;
    protected boolean handheldPrinter = false;
    protected boolean labelPrinter = false;
    protected int charsPerLine = 32;
    protected Vector<Printer> backupPrinters = new Vector<Printer> ();
    protected int changesPrintMode = 16;
    /**
     * Null means no character set is configured; write() then omits the key, and read() restores
     * null.
     */
    protected Integer charSet = null;

    /**
     * Backup printers added or removed since this printer's last written event; written() clears
     * both lists and deleted() empties them.
     */
    protected Vector addedBackupPrinters = new Vector();
    protected Vector removedBackupPrinters = new Vector();

    public Printer() {
        super();
    }

    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);

        setType(factory.getInteger(map, "type"));
        setLeadingBlankLines(factory.getInteger(map, "leadingBlankLines"));
        setTrailingBlankLines(factory.getInteger(map, "trailingBlankLines"));
        setHandheldPrinter(factory.getBoolean(map, "handheldPrinter"));
        setLabelPrinter(factory.getBoolean(map, "labelPrinter"));
        setCharsPerLine(factory.getInteger(map, "charsPerLine"));
        setChangesPrintMode(factory.getInteger(map, "changesPrintMode"));
        // charSet is read only when the key is present, so an absent key resets it to null.
        setCharSet(map.get("charSet") == null ? null : factory.getInteger(map, "charSet"));

        // A missing key counts as an empty list, so every current backup is removed; write() omits
        // the key when there are no backups.
        List list = (map.get("backupPrinters") == null ? new ArrayList() : (List)map.get("backupPrinters"));

        // Printers are collected first because remove() changes the Vector the loop walks, which
        // would throw ConcurrentModificationException.
        ArrayList printersToRemove = new ArrayList();
        for (Printer p : backupPrinters) {
            if (!list.contains(Long.toString(p.getId()))) {
                printersToRemove.add(p);
            }
        }
        for (Printer printer : (ArrayList<Printer>)printersToRemove) {
            remove(printer);
        }

        // add() ignores nulls and printers already listed, so new backups are appended and the
        // list order is not reapplied to existing ones.
        for (Iterator it = list.iterator(); it.hasNext();) {
            add(factory.get(Printer.class,  (String)it.next()));
        }

        // Now dependent printer
        list = (map.get("dependentAnnouncers") == null ? new ArrayList() : (List)map.get("dependentAnnouncers"));
        // Dependents are only added here; none are removed when their ids disappear from the list.
        for (Iterator it = list.iterator(); it.hasNext();) {
            addDependent((Printer)factory.get(Printer.class,  (String)it.next()));
        }
    }

    public Map write(MappingFactory factory, boolean local) {
        // Serialize
        Map map = super.write(factory, local);

        // Write the properties
        factory.put(map, "type", getType());
        factory.put(map, "leadingBlankLines", getLeadingBlankLines());
        factory.put(map, "trailingBlankLines", getTrailingBlankLines());
        factory.put(map, "handheldPrinter", isHandheldPrinter());
        factory.put(map, "labelPrinter", isLabelPrinter());
        factory.put(map, "charsPerLine", getCharsPerLine());
        factory.put(map, "changesPrintMode", getChangesPrintMode());
        // Written only when set, matching read(), which treats a missing key as null.
        if (getCharSet() != null) {
            factory.put(map, "charSet", getCharSet());
        }
        if (!backupPrinters.isEmpty()){
            ArrayList list = new ArrayList();
            map.put("backupPrinters", list);
            for (Printer printer : backupPrinters) {
                list.add(Long.toString(printer.getId()));
            }
        }

        return map;
    }


    /** Set the type of printer to use */
    public void setType(int type) {
        // Each setter here marks the printer updated only when the value actually changes, so
        // re-reading the same values does not by itself flag a change.
        if (this.type != type) {
            this.type = type;
            this.updated = true;
        }
    }

    /** Get the type of printer to use */
    public int getType() {
        return type;
    }

    public int getTrailingBlankLines() {
        return trailingBlankLines;
    }

    public void setTrailingBlankLines(int trailingBlankLines) {
        if (this.trailingBlankLines != trailingBlankLines) {
            this.trailingBlankLines = trailingBlankLines;
            this.updated = true;
        }
    }

    public int getLeadingBlankLines() {
        return leadingBlankLines;
    }

    public void setLeadingBlankLines(int leadingBlankLines) {
        if (this.leadingBlankLines != leadingBlankLines) {
            this.leadingBlankLines = leadingBlankLines;
            this.updated = true;
        }
    }

    public void setHandheldPrinter(boolean handheldPrinter) {
        if (this.handheldPrinter != handheldPrinter) {
            this.handheldPrinter = handheldPrinter;
            this.updated = true;
        }
    }

    public boolean isHandheldPrinter() {
        return handheldPrinter;
    }

    public void setLabelPrinter(boolean labelPrinter) {
        if (this.labelPrinter != labelPrinter) {
            this.labelPrinter = labelPrinter;
            this.updated = true;
        }
    }

    public boolean isLabelPrinter() {
        return labelPrinter;
    }

    public void setCharsPerLine(int charsPerLine) {
        if (this.charsPerLine != charsPerLine) {
            this.charsPerLine = charsPerLine;
            this.updated = true;
        }
    }

    public int getCharsPerLine() {
        return charsPerLine;
    }

    public int getChangesPrintMode() {
        return changesPrintMode;
    }

    public void setChangesPrintMode(int printMode) {
        if (this.changesPrintMode != printMode) {
            this.changesPrintMode = printMode;
            this.updated = true;
        }
    }

    public Integer getCharSet() {
        return charSet;
    }

    public void setCharSet(Integer charSet) {
        // Null-aware comparison: a change from null to 5 or from 5 to null counts, while 5 to 5
        // does not.
        if ((this.charSet == null && charSet != null) || 
            (this.charSet != null && charSet == null) || 
            (this.charSet != null && charSet != null && !this.charSet.equals(charSet))) {
            this.charSet = charSet;
            this.updated = true;
        }
    }

    /**
     * Enumerates the live pending-removals Vector, not a copy.
     */
    public Enumeration getRemovedBackupPrinters() {
        return removedBackupPrinters.elements();
    }

    /**
     * True only for a backup added since the last written event, not for every backup.
     */
    public boolean isNew(Printer printer) {
        return addedBackupPrinters.contains(printer);
    }

    /**
     * Re-adding a printer that is still pending removal only cancels that removal. Example:
     * remove(P) puts P in removedBackupPrinters; add(P) before any write takes it out again, and P
     * is not added to addedBackupPrinters.
     */
    public synchronized void add(Printer printer) {
        if (printer != null && !backupPrinters.contains(printer)) {
            backupPrinters.addElement(printer);
            if (!removedBackupPrinters.remove(printer)) {
                addedBackupPrinters.addElement(printer);
            }
            printer.getSerializer().addDeleteVetoListener(this);
            this.updated = true;
        }
    }

    /**
     * Returns quietly when the printer is not a backup. After add(P) then remove(P) with no write
     * between, P moves from the added list to the removed list.
     */
    public synchronized void remove(Printer printer) {
        if (backupPrinters.remove(printer)) {
            printer.getSerializer().removeDeleteVetoListener(this);
            removedBackupPrinters.addElement(printer);
            addedBackupPrinters.remove(printer);
            this.updated = true;
        }
    }

    /**
     * Each backup is unregistered and moved to the pending removals before the list is cleared;
     * updated is set even when there were no backups.
     */
    public synchronized void removeAllBackupPrinters() {
        for (Enumeration<Printer> e = backupPrinters.elements(); e.hasMoreElements();) {
            Printer printer = e.nextElement();
            printer.getSerializer().removeDeleteVetoListener(this);
            removedBackupPrinters.addElement(printer);
            addedBackupPrinters.remove(printer);
        }
        backupPrinters.removeAllElements();
        this.updated = true;
    }

    public boolean contains(Printer printer) {
        return backupPrinters.contains(printer);
    }

    public Enumeration getBackupPrinters() {
        return backupPrinters.elements();
    }
    
    public int getBackupPrinterCount() {
    	return backupPrinters.size();
    }

    public void written(EventObject evt) {
        Object source = evt.getSource();
        super.written(evt);
        // The pending lists are cleared only for this printer's own write event, after
        // super.written has run.
        if (source.equals(this)) {
            addedBackupPrinters.removeAllElements();
            removedBackupPrinters.removeAllElements();
        }
    }

    public void deleted(EventObject evt) {
        // Only this printer's own deletion drops its veto registrations and clears all three
        // lists; super.deleted runs for every event.
        if (evt.getSource() == this) {
            // Remove ourselves as a DeleteVetoListener
            for (Enumeration<Printer> e = backupPrinters.elements(); e.hasMoreElements();) {
                Printer printer = e.nextElement();
                printer.getSerializer().removeDeleteVetoListener(this);
            }
            backupPrinters.removeAllElements();
            addedBackupPrinters.removeAllElements();
            removedBackupPrinters.removeAllElements();
        }
        super.deleted(evt);
    }

    public void deleting(EventObject evt) throws DeleteVetoException {
        Object source = evt.getSource();
        // recipes, areas and dependentAnnouncers are inherited collections. A source that one of
        // them references is refused with a localized message naming it and this printer.
        if (source instanceof Recipe) {
            if (recipes.contains((Recipe)source)) {
                String[] args = new String[2];
                args[0] = ((Recipe)source).getName();
                args[1] = getName();
                throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("PRINTER_RECIPE_X_IS_PART_OF_PRINTER_Y", args));
            }
        }
        if (source instanceof Area) {
            if (areas.contains((Area)source)) {
                String[] args = new String[2];
                args[0] = ((Area)source).getName();
                args[1] = getName();
                throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("PRINTER_AREA_X_IS_PART_OF_PRINTER_Y", args));
            }
        }
        if (source instanceof Printer) {
            if (backupPrinters.contains((Printer)source)) {
                String[] args = new String[2];
                args[0] = ((Printer)source).getName();
                args[1] = getName();
                throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("PRINTER_BACKUP_PRINTER_X_IS_PART_OF_PRINTER_Y", args));                
            }
        }
        // A printer that is both a backup and a dependent gets the backup message, because that
        // check throws first.
        if (source instanceof Printer) {
            if (dependentAnnouncers.contains((Printer)source)) {
                String[] args = new String[2];
                args[0] = ((Printer)source).getName();
                args[1] = getName();
                throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("PRINTER_DEPENDENT_PRINTER_X_IS_PART_OF_PRINTER_Y", args));                
            }
        }
    }

    public static String getLabel(int type) {
        // Uses the default resource bundle; the String overload below selects a named bundle
        // instead.
        return getLabel(type, ResourceBundle.getInstance());
    }

    public static String getLabel(int type, String resource) {
        return getLabel(type, ResourceBundle.getInstance(resource));
    }

    /**
     * Codes outside the switch, such as 0, keep the "UNKNOWN" label; USB and PAX are fixed
     * strings, not bundle lookups.
     */
    private static String getLabel(int type, ResourceBundle resource) {
        String label = resource.getString("UNKNOWN");

        switch (type) {
            case TYPE_SERIAL: {
                label = resource.getString("PRINTER_SERIAL");
                break;
            }

            case TYPE_PARALLEL: {
                label = resource.getString("PRINTER_PARALLEL");
                break;
            }

            case TYPE_TCPIP: {
                label = resource.getString("PRINTER_TCPIP");
                break;
            }

            case TYPE_LDP: {
                label = resource.getString("PRINTER_LDP");
                break;
            }
            
            case TYPE_OTHER: {
                label = resource.getString("OTHER");
                break;
            }
            
            case TYPE_USB:
            	label = "USB";
            	break;
            	
            case TYPE_PAX:
            	label = "PAX";
            	break;

        }

        return label;
    }

    /**
     * Returns boxed Integer codes in display order, with USB ahead of OTHER; TYPE_PAX is not in
     * the list.
     */
    public static Vector getTypes() {
        Vector items = new Vector();
        items.addElement(TYPE_SERIAL);
        items.addElement(TYPE_PARALLEL);
        items.addElement(TYPE_TCPIP);
        items.addElement(TYPE_LDP);
        items.addElement(TYPE_USB);
        items.addElement(TYPE_OTHER);      
        return items;
    }

    public boolean needsSeparateItems(Store store) {
        // && binds tighter than ||, so this is true when the superclass needs separate items, or
        // when a label printer announces individually.
        return super.needsSeparateItems(store) || isLabelPrinter() && isAnnounceIndividually();
    }

    public boolean isShowComps() {
        // Boolean.parseBoolean returns false for null or for anything other than "true", so an
        // unset parameter reads as false.
        return Boolean.parseBoolean(getParam("SHOW_COMPS"));
    }

    public void setShowComps(boolean b) {
    	// True is stored as the parameter value "true"; false removes the parameter, which
    	// isShowComps also reads as false.
    	if (b) {
    		addParam("SHOW_COMPS", Boolean.valueOf(b).toString());
    	} else {
    		removeParam("SHOW_COMPS");
    	}
    }

    public boolean isShowDiscounts() {
        return Boolean.parseBoolean(getParam("SHOW_DISCOUNTS"));
    }

    /**
     * Same pattern as setShowComps, using the SHOW_DISCOUNTS parameter.
     */
    public void setShowDiscounts(boolean b) {
    	if (b) {
    		addParam("SHOW_DISCOUNTS", Boolean.valueOf(b).toString());
    	} else {
    		removeParam("SHOW_DISCOUNTS");
    	}
    }
    
    /**
     * @return type of printer connection
     */
    @JsonIgnore
    public String getConnType() {
    	String conn = "";
    	// TYPE_OTHER and any unlisted code give an empty string.
    	switch (getType()) {
    		case TYPE_LDP:
    			conn = "LDP";
    			break;
    		case TYPE_OTHER:
    			break;
    		case TYPE_PARALLEL:
    			conn = "LPT";
    			break;
    		case TYPE_SERIAL:
    			conn = "COM";
    			break;
    		case TYPE_TCPIP:
    			conn = "TCP/IP";
    			break;
    		case TYPE_USB:
    			conn = "USB";
    			break;
    		case TYPE_PAX:
    			conn = "PAX";
    			break;
    	}
    	return conn;
    }

    /**
     * @return URL of printer
     */
    @JsonIgnore
    public String getConnURL() {
    	String url = "";
    	// Only LDP, parallel, serial, TCP/IP and USB printers report getURL(); TYPE_PAX,
    	// TYPE_OTHER and unlisted codes give an empty string.
    	switch (getType()) {
    		case TYPE_LDP:
    		case TYPE_PARALLEL:
    		case TYPE_SERIAL:
    		case TYPE_TCPIP:
    		case TYPE_USB:
    			url = getURL();
    			break;
    	}
    	return url;
    }
}
