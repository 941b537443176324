/*
 * Prints kitchen tickets and tracks orders whose items are still held back from the kitchen. It
 * extends AnnouncerManager and listens for order-manager changes, recomputing for each remote id
 * whether any enabled printer or kitchen display still has something to send, and keeps the held
 * ids in onHoldOrders. doTask periodically works through a copy of that set under each order's
 * read lock, can set hold times from preparation times under the write lock, and re-runs the
 * printer manager so released items reach the kitchen. The inner AnnouncerWorker opens one
 * PrinterConnection per ticket and writes header, items and footer as ESC/POS commands. If a print
 * fails it tries the backup printers and then the locally configured printer, and records
 * announcer statuses once some device has printed.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.Item;
import com.selnoto.Selection;
import com.selnoto.device.EpsonT88;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Registered as an OrderManagerChangeListener, so fireChange keeps onHoldOrders current as orders
 * change; processOrder serializes on the lock inherited from AnnouncerManager.
 */
public class PrinterManager extends AnnouncerManager implements OrderManager.OrderManagerChangeListener {
    public static final String FILENAME = "printerManager.dat";
    public static final String PENDING_ORDERS_FILENAME = "printerManagerPendingOrders.dat";
    
    /**
     * Reason codes carried by the AnnouncerException that AnnouncerWorker.announce throws:
     * PRINTED_LOCAL when the ticket reached the local fallback printer after the target and its
     * backups failed, PRINTING_FAILED when that fallback failed too.
     */
    public static final int EXCEPTION_REASON_PRINTED_LOCAL = 0;
    public static final int EXCEPTION_REASON_PRINTING_FAILED = 1;
    
    /**
     * Remote ids of orders that still need periodic processing. Every add and remove synchronizes
     * on the set itself, and doTask iterates over a copy, so the set may change while doTask
     * prints.
     */
    protected final TreeSet<String> onHoldOrders = new TreeSet<>();

    public PrinterManager(Store store, Terminal terminal) {
        super(store, terminal);
        // Clears the bumpSupport flag inherited from AnnouncerManager for every instance of this
        // manager.
        this.bumpSupport = false;
    }


    /**
     * Only OrderManagerChangeEvent is handled; other events are ignored. An event with a remote id
     * rechecks just that order, while a null id is treated as a bulk change and rechecks every
     * order the order manager currently holds.
     */
    @Override
    public void fireChange(EventObject e) {
        if(e instanceof OrderManager.OrderManagerChangeEvent) {
            OrderManager.OrderManagerChangeEvent om = (OrderManager.OrderManagerChangeEvent)e;
            String remoteId = om.getRemoteId();
            if (remoteId != null) {
                checkOnHoldOrders(remoteId);
            } else {
                // The raw Enumeration is cast element by element, so it assumes the order manager
                // holds only CustomerOrder instances.
                Enumeration orders = Manager.getOrderManager().getOrders();
                while (orders.hasMoreElements()) {
                    CustomerOrder order = (CustomerOrder) orders.nextElement();
                    checkOnHoldOrders(order.getRemoteId());
                }
            }
        }
    }

    /** Updates the on-hold set for the specified order.
     *  
     *  @return the resulting isHold status */
    public boolean checkOnHoldOrders(String remoteId) {
        // isHold runs before the set's monitor is taken, so the monitor is held only for the add
        // or remove. Current membership is passed as boolCache, so an order that was already
        // listed keeps being scanned after it stops reporting holds itself, and leaves the set
        // only once no announcer finds a pending quantity.
        boolean isHold = isHold(store, terminal, remoteId, false, onHoldOrders.contains(remoteId));
        synchronized(onHoldOrders) {
            if (isHold) {
                onHoldOrders.add(remoteId);
            } else {
                onHoldOrders.remove(remoteId);
            }
        }
        // The return value lets doTask decide whether to fire a change event once an order is
        // released.
        return isHold;
    }
    
    /** does the specified order need periodic processing? */
    public static boolean isHold(Store store, Terminal terminal, String remoteId, boolean includeNonMaster, boolean boolCache) {
        // Holds the ObjectSafe read lock for this remote id for the whole check, so the order and
        // its selections are not rewritten mid-scan. The finally block below releases it on every
        // return path.
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockReadLock(remoteId);
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
            // Missing orders, refunds, petty cash and future orders never count as held, whatever
            // is cached.
            if (order == null || 
                    order.getType() == CustomerOrder.TYPE_REFUND ||
                    order.getType() == CustomerOrder.TYPE_PETTY_CASH || 
                    order.isFutureOrder()) {
                return false;                
            }

            //use the cached hold state as well as the order's own holds
            if ((boolCache || order.containsHold()) && 
                    (includeNonMaster || order.isMaster())) {
                // COURSE_VIEW is parsed once per check and passed to every per-announcer test, not
                // read again for each announcer.
                boolean courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
                boolean isHold = false;
                // Printers are scanned first; the first enabled printer that reports a hold ends
                // the search.
                for(com.selnoto.Printer printer : store.getPrinters()) {                
                    if(!printer.isDisabled() && isHold(store, terminal, printer, order, courseView)) {
                        isHold = true;
                        break;
                    }
                }            
                if(!isHold) {
                    // Kitchen displays are consulted only when no printer held the order, and a
                    // display is skipped when it is disabled, has no terminal, or its terminal is
                    // disabled.
                    for(com.selnoto.KitchenDisplay display : store.getKitchenDisplays()) {                    
                        if(!display.isDisabled() && display.getTerminal(store) != null && !display.getTerminal(store).isDisabled() && isHold(store, terminal, display, order, courseView)) {
                            isHold = true;
                            break;
                        }
                    }
                }
                return isHold;
            }
            return false;
        }
        finally {
            orderSafe.unlockReadLock(remoteId);
        }
    }    

    
    /**
     * An announcer holds the order when it would announce the order to this terminal, the order
     * belongs to it, and one of its active selections still has something unsent. Each selection
     * that does not belong to the announcer is skipped.
     */
    private static boolean isHold(Store store, Terminal terminal, Announcer announcer, CustomerOrder order, boolean courseView) {
        if(announcer.announce(terminal, order, true) && announcer.belongsToAnnouncer(store, order)) {
            for(com.selnoto.MainSelection selection : order.getActiveSelections()) {
                if(announcer.belongsToAnnouncer(store, selection)) {
                    // A quantity gap means part of the selection was never sent: for example, 3
                    // ordered with 2 recorded for this announcer gives 3 > 2, so the order is
                    // held.
                    if(selection.getAbsoluteQuantity() > selection.getAnnouncerQuantity(announcer)) {
                        return true;
                    }
                    // With course view on, an announcer that ignores holds also compares its
                    // status history with the selection's hold time, because with holds ignored a
                    // matching quantity can still belong to a send made before the hold.
                    if (courseView && announcer.isIgnoreHold()){
                        //a selection can have several statuses, so compare the latest status with the hold time
                        TreeSet<AnnouncerStatus> allStatuses = announcer.getAllAnnouncerStatus(selection);
                        // Held in three cases: no hold time and at most one status; a hold time
                        // but no status at all; or a hold time where the latest status was created
                        // before the hold time with its milliseconds removed.
                        if( (selection.getHold()==null && allStatuses.size()<=1)||
                            (selection.getHold()!=null && allStatuses.isEmpty()) ||
                            (selection.getHold()!=null && !allStatuses.isEmpty() && allStatuses.last().getLocalCreated() < DateUtils.stripMillis(selection.getHold().getTime()))){
                            return true;
                        }
                    }                    
                }
            }
        }
        return false;
    }

    
    
    
    @Override
    public void doTask() throws Exception {
        // Returns before any inherited work when timed holds are disabled by the store parameter
        // or the store has not finished loading.
        if(Boolean.parseBoolean(store.getParam("ANNOUNCER_DISABLE_TIMED_HOLD")) || !store.isLoaded())
            return;
                
        super.doTask();
        
        // The set is copied under its monitor so the loop neither holds that monitor while
        // printing nor fails when checkOnHoldOrders adds or removes ids during the iteration.
        TreeSet<String> onHolds = null;
        synchronized (onHoldOrders) {
            onHolds = new TreeSet<>(onHoldOrders);
        }
        for (String orderRID: onHolds) {
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            // Each order is read-locked separately, so one slow order blocks only its own id.
            orderSafe.lockReadLock(orderRID);                    
            try {
                //gets order safely to check if cached order is (still) master
                CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRID);
                // Orders that vanished or are no longer master are skipped here but still
                // rechecked below, which drops them from the set.
                if (order != null && order.isMaster()) {                    
                    // A backup manager is created per order and is released in the finally block
                    // whether or not printing succeeds.
                    OrderBackupManager orderBackupMgr = new OrderBackupManager();
                    try {
                        CustomerOrder onHold = (CustomerOrder) Manager.getOrderManager().getOrder(order.getRemoteId()); //get our own copy to work with
                        // The backup manager is bound to the copy before it is changed, so
                        // writeOrder and runPrinterManager work against the same backup.
                        orderBackupMgr.setOrder(onHold);

                        //optionally set hold times from preparation times
                        if (Boolean.parseBoolean(store.getParam("ANNOUNCER_SET_HOLD_BASED_ON_PREP_TIMES")) && 
                                onHold.checkHoldBasedOnPrepTimes(store, false)) {  
                            //switch from the read lock to the write lock to save the order
                            orderSafe.unlockReadLock(orderRID);
                            // Releasing the read lock before taking the write lock leaves a gap in
                            // which this thread holds neither, so another writer can run in
                            // between. The order is therefore fetched again under the write lock;
                            // if it was replaced meanwhile, the hold times are set on the current
                            // one before it is written.
                            orderSafe.lockWriteLock(orderRID);  
                            try {
                                CustomerOrder fresh = (CustomerOrder) Manager.getOrderManager().getOrder(orderRID);
                                // The check uses identity: only a different instance needs the
                                // hold times computed again. If the order vanished during the
                                // unlocked gap, fresh is null and nothing is written.
                                if (fresh != null && fresh != onHold) {
                                    onHold = fresh;
                                    orderBackupMgr.setOrder(onHold);
                                    onHold.checkHoldBasedOnPrepTimes(store, false);
                                }
                                if (fresh != null) {
                                    CustomerOrder.writeOrder(store, terminal, (User) onHold.getServer(), onHold, orderBackupMgr, false, true, false);
                                }
                            }
                            finally {
                                //downgrade back to the read lock for the rest of the iteration
                                orderSafe.lockReadLock(orderRID);
                                // The read lock is taken again before the write lock is released,
                                // so no unlocked gap opens on the way back and the outer finally's
                                // unlockReadLock still matches a held lock.
                                orderSafe.unlockWriteLock(orderRID);      
                            }                    
                        }
    
                        //run the printerManager to re-send held items to the kitchen
                        Manager.runPrinterManager(onHold, terminal, orderBackupMgr, null, false, true, false);
                        // Logged after each order's resend so the log shows which held orders were
                        // processed on each pass.
                        Log.p("Manager.runPrinterManager finished for order: " + onHold.getName() + " (RemoteID: " + onHold.getRemoteId()+")");
                    }
                    finally {
                        orderBackupMgr.release();
                    }
                }
            }
            catch(Exception ex) {
                // Failures are logged per order, so one bad order does not stop the others in the
                // same pass.
                Log.e(ex);
            }
            finally {
                // Runs for every id in the copy, including skipped ones, keeping each lockReadLock
                // matched by one unlock.
                orderSafe.unlockReadLock(orderRID);
            }                
            //document if the order still needs processing
            if (!checkOnHoldOrders(orderRID)) {
                // Reached only when the recheck, done after all locks are released, finds the
                // order no longer held; a change event is fired for that id with false as its
                // second argument.
                Manager.getOrderManager().fireChange(orderRID, false);
            }
        }
    }

    /**
     * Serializes order processing on the inherited lock and gives each call a new AnnouncerWorker,
     * so the worker's per-ticket printer, connection and stream fields are never shared between
     * two calls.
     */
    public Hashtable<Announcer, Integer> processOrder(CustomerOrder order, OrderBackupManager orderBackup, Iterable<? extends Announcer> announcers, boolean bumpOrder) {
        synchronized (lock) {
            return processOrder(order, orderBackup, announcers, new AnnouncerWorker(), bumpOrder);
        }
    }
    
    public Hashtable<Announcer, Integer> processKitchenInstructions(CustomerOrder order, Iterable<? extends Announcer> announcers) {
        // Unlike processOrder this takes no lock; only the new worker keeps the per-ticket state
        // apart.
        return processKitchenInstructions(order, announcers, new AnnouncerWorker());
    }
    
    /**
     * Builds "[position-total]" among the items that belong to printer p. Example: items A, B, C,
     * D where B belongs elsewhere and item is C gives "[2-3]", since counting stops after C but
     * the total covers A, C and D. An item not in the list yields equal numbers.
     */
    private String getItemSequence(Printer p, Vector<AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem> items, AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem item) {
        int items_ = 0;
        int p_ = 0;
        boolean stop = false;
        for(AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem i : items) {
            if (p.belongsToAnnouncer(store, i.getSelection())) {
                if(!stop) {
                    items_++;                
                }
                if(i.equals(item)) {
                    stop = true;
                }
                p_++;
            }
        }
        return "["+items_+"-"+p_+"]";
    }

    /**
     * Header without an item sequence, used for whole tickets and instruction slips.
     */
    protected void printHeader(com.selnoto.device.Printer device, OutputStream out, Printer printer, boolean showPrinterName, Date date, CustomerOrder order) throws Exception {
        printHeader(device, out, printer, showPrinterName, date, order, null, null);
    }

    /**
     * Writes the ticket header as ESC/POS commands. Label printers get a single line with the
     * order name and type (plus the item sequence when items is given); other printers get a title
     * with the time, order name, message, server, requested time and order type.
     */
    protected void printHeader(com.selnoto.device.Printer device, OutputStream out, Printer printer, boolean showPrinterName, Date date, CustomerOrder order, Vector<AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem> items, AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem item) throws Exception {
        String locale = store.getAnnouncerLocale();
        ResourceBundle resource = ResourceBundle.getInstance(locale);
        String message = getOrderTypeKitchenMessage(printer, order);
        Date requestedDate = order.getRequestedDate();
        // Future orders show their close date in the requested-time slot.
        if(order.isFutureOrder()) {
            requestedDate = order.getCloseDate();
        }
        // ESC @ is sent twice to reset the printer before any formatting, then the printer's own
        // character set is selected when it has one.
        device.escape(out,  '@');
        device.escape(out,  '@');
        if (printer.getCharSet() != null) {
            device.escape(out, 'R', printer.getCharSet());
        }
        for(int i = 0; i < printer.getLeadingBlankLines(); i++) {
            device.writeLine(out);
        }
        if(printer.isLabelPrinter()) {
            // The sequence suffix is added only for per-item labels, which pass the item list and
            // item.
            String suffix = " " + CustomerOrder.getLabel(order.getType(), locale) + (items == null ? "" : " " + getItemSequence(printer, items, item));
            // The name is padded to the width left after the suffix so the suffix ends at the
            // line's end. For example, 32 chars per line and a 12-char suffix pad the name to 20.
            String line = Formatter.rpad(order.getName(), ' ', printer.getCharsPerLine() - suffix.length()) + suffix;
            device.escape(out,  'M', 0);
            device.escape(out,  '!', 128);
            device.writeLine(out, line);
        }
        else {
            // A configured date format that fails to build falls back to the default
            // SimpleDateFormat pattern instead of aborting the header.
            SimpleDateFormat dateFormat;
            try {
                dateFormat = new SimpleDateFormat(Configuration.getDateFormat());
            }
            catch(Exception e) {
                dateFormat = new SimpleDateFormat();
            }
            device.escape(out,  'a', 1);
            device.escape(out,  'M', 0);
            // The timestamp is appended to the title only when a date is given.
            device.writeLine(out, "EXAMPLEPOS" + (date != null ? " (" + dateFormat.format(date) + ")" : ""));
            if(date != null && Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_PRINT_LARGE_TIME")) {
                announceLargeTime(device, out, date);
            }
            device.writeLine(out);
            // Callers pass showPrinterName as false when tickets are grouped by URL, since the
            // grouped ticket prints each printer name as its own section title.
            if(showPrinterName) {
                device.escape(out,  '!', 32);
                device.writeLine(out, printer.getName());
                device.escape(out,  '!', 0);
                device.writeLine(out);
            }
            // The order name is printed here unless configured for the footer, where
            // AnnouncerWorker.announce prints it instead, so it appears once per ticket.
            if(!Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_ORDER_NAME_IN_FOOTER")) {
                announceOrderName(device, out, printer, order);
            }
            // The same header-or-footer switch applies to the per-type kitchen message; an empty
            // or missing message prints nothing.
            if(!StringUtils.isEmpty(message) && !Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_MSG_IN_FOOTER")) {
                device.escape(out,  '!', 16);
                device.escape(out,  'E', 1);
                device.writeLine(out, message);
                device.escape(out,  'E', 0);
                device.writeLine(out);
            }
            // Print mode and emphasis are reset so the message's large bold text does not carry
            // into the lines below.
            device.escape(out,  '!', 0);
            device.escape(out,  'E', 0);
            if(Selnoto.isDemoMode()) {
                device.escape(out,  '!', 48);
                device.writeLine(out, "**** " + resource.getString("DEMO").toUpperCase() + " ****");
                device.escape(out,  '!', 0);
                device.writeLine(out);
            }
            device.escape(out,  'a', 0);
            device.escape(out,  'M', 0);
            device.escape(out,  'E', 0);
            // The large-server switch wraps both the server and driver lines; the matching reset
            // is checked against the same parameter after them.
            if(Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_PRINT_LARGE_SERVER")) {
                device.escape(out,  '!', 16);
            }
            device.writeLine(out, resource.getString("SERVER") + ": " + order.getServer().getFirstName());
            if(order.getDriver() != null) {
                device.writeLine(out, resource.getString("DRIVER") + ": " + order.getDriver().getFirstName());
            }
            if(Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_PRINT_LARGE_SERVER")) {
                device.escape(out,  '!', 0);
            }
            device.escape(out,  'M', 0);
            device.escape(out,  'E', 0);
            // The requested time and customer info are printed together, and both are skipped when
            // the order has no requested date or the store parameter suppresses them.
            if(requestedDate != null && !Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_DO_NOT_PRINT_REQUESTED_DATE"))) {
                SimpleDateFormat requestedFormat;
                try {
                    requestedFormat = new SimpleDateFormat(Configuration.getDateFormat());
                }
                catch(Exception e) {
                    requestedFormat = new SimpleDateFormat();
                }
                device.writeLine(out);
                device.writeLine(out, resource.getString("REQUESTED") + ": " + requestedFormat.format(requestedDate));
                device.writeLine(out);
                Receipt.printCustomerInfo(device, out, store, order, false);
                device.writeLine(out);
            }
            device.escape(out,  '!', 16);
            device.escape(out,  'E', 1);
            // The order-type line is printed in the colour from getOrderTypeKitchenColorCode,
            // which is 0 when none is configured, and colour is reset right after it.
            device.escape(out,  'r', getOrderTypeKitchenColorCode(printer, order));
            device.writeLine(out, resource.getString("ORDER_TYPE") + ": " + CustomerOrder.getLabel(order.getType(), locale));
            device.escape(out,  'r', 0);
            device.escape(out,  '!', 0);
            device.escape(out,  'E', 0);
            device.writeLine(out);
        }
    }

    /**
     * Prints the time centred, bold and in print mode 48, which sets both bits the rest of this
     * class reads as double width (32) and double height (16), then resets emphasis and print
     * mode.
     */
    protected void announceLargeTime(com.selnoto.device.Printer device, OutputStream out, Date date) throws Exception {
        ResourceBundle.getInstance(store.getAnnouncerLocale());
        device.escape(out,  'a', 1);
        SimpleDateFormat timeFormat;
        try {
            // Falls back to the default SimpleDateFormat pattern when the configured time format
            // cannot be built.
            timeFormat = new SimpleDateFormat(Configuration.getTimeFormat());
        }
        catch(Exception e) {
            timeFormat = new SimpleDateFormat();
        }
        device.escape(out,  'E', 1);
        device.escape(out,  '!', 48);
        device.writeLine(out, timeFormat.format(date));
        device.escape(out,  'E', 0);
        device.escape(out,  '!', 0);
    }

    /**
     * Prints the centred, bold order block: a moved-table notice when nameChangeOrders has an
     * entry for this order, then the area name, then the order name with seats.
     */
    protected void announceOrderName(com.selnoto.device.Printer device, OutputStream out, Printer printer, CustomerOrder order) throws Exception {
        ResourceBundle resource = ResourceBundle.getInstance(store.getAnnouncerLocale());
        AnnouncerManager.NameChange change = nameChangeOrders.get(order.getRemoteId());
        String name = getOrderName(resource, printer, order);
        device.escape(out,  'a', 1);
        device.escape(out,  '!', 16);
        device.escape(out,  'E', 1);
        device.writeLine(out);
        if(change != null) {
            device.writeLine(out, resource.getString("TABLE_MOVED_TO", new String[] { change.oldName, change.newName }));
        }
        //print the area name unless the order name already contains it
        if(order.getAreaLocation() != null && order.getAreaLocation().getName() != null
                && name.indexOf(order.getAreaLocation().getName()) == -1
                && order.getAreaLocation().getShortName() != null
                && name.indexOf(order.getAreaLocation().getShortName()) == -1) {
            // The area name is printed only when the area has both a name and a short name and
            // neither already appears in the order name. For example, short name "P" and name
            // "P12" skip it, while name "Table 4" prints "Patio" above.
            device.writeLine(out, order.getAreaLocation().getName());
        }
        device.writeLine(out, name);
    }

    /**
     * Dine-in orders get the SEATS text and seat count appended, unless the printer's parameter
     * turns seats off; every other type prints the bare name.
     */
    private String getOrderName(ResourceBundle resource, Printer printer, CustomerOrder order) {
        return order.getName() + (order.getType() == CustomerOrder.TYPE_DINE_IN && !Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_DO_NOT_PRINT_SEATS")
                ? " (" + resource.getString("SEATS") + ": " + order.getSeats() + ")" : "");
    }

    /**
     * Online and in-store variants of a type share one message key, so each pair prints the same
     * text. Types without a case, refunds among them, return null, and callers then print no
     * message.
     */
    protected String getOrderTypeKitchenMessage(Printer printer, CustomerOrder order) {
        switch(order.getType()) {
            case CustomerOrder.TYPE_ONLINE_DELIVERY:
            case CustomerOrder.TYPE_DELIVERY:
                return Configuration.getParam(printer, store, "DELIVERY_KITCHEN_MSG");
            case CustomerOrder.TYPE_ONLINE_TAKE_OUT:
            case CustomerOrder.TYPE_TAKE_OUT:
                return Configuration.getParam(printer, store, "TAKE_OUT_KITCHEN_MSG");
            case CustomerOrder.TYPE_ONLINE_DINE_IN:
            case CustomerOrder.TYPE_DINE_IN:
                return Configuration.getParam(printer, store, "DINE_IN_KITCHEN_MSG");
            case CustomerOrder.TYPE_ONLINE_CURBSIDE:
            case CustomerOrder.TYPE_CURBSIDE:
                return Configuration.getParam(printer, store, "CURBSIDE_KITCHEN_MSG");
            case CustomerOrder.TYPE_ONLINE_PICK_UP:
            case CustomerOrder.TYPE_PICK_UP:
                return Configuration.getParam(printer, store, "PICK_UP_KITCHEN_MSG");
            case CustomerOrder.TYPE_ONLINE_CATERING:
            case CustomerOrder.TYPE_CATERING:
                return Configuration.getParam(printer, store, "CATERING_KITCHEN_MSG");
            case CustomerOrder.TYPE_RETAIL:
                return Configuration.getParam(printer, store, "RETAIL_KITCHEN_MSG");
            case CustomerOrder.TYPE_DRIVE_THRU:
                return Configuration.getParam(printer, store, "DRIVE_THRU_KITCHEN_MSG");
            default:
                return null;
        }
    }

    /**
     * Maps the order type to a colour code through the same paired keys as the kitchen message.
     * Types without a case, curbside among them, yield 0.
     */
    protected int getOrderTypeKitchenColorCode(Printer printer, CustomerOrder order) {
        String color;
        switch(order.getType()) {
            case CustomerOrder.TYPE_ONLINE_DELIVERY:
            case CustomerOrder.TYPE_DELIVERY:
                color = Configuration.getParam(printer, store, "DELIVERY_KITCHEN_COLOR");
                break;
            case CustomerOrder.TYPE_ONLINE_TAKE_OUT:
            case CustomerOrder.TYPE_TAKE_OUT:
                color = Configuration.getParam(printer, store, "TAKE_OUT_KITCHEN_COLOR");
                break;
            case CustomerOrder.TYPE_ONLINE_DINE_IN:
            case CustomerOrder.TYPE_DINE_IN:
                color = Configuration.getParam(printer, store, "DINE_IN_KITCHEN_COLOR");
                break;
            case CustomerOrder.TYPE_ONLINE_PICK_UP:
            case CustomerOrder.TYPE_PICK_UP:
                color = Configuration.getParam(printer, store, "PICK_UP_KITCHEN_COLOR");
                break;
            case CustomerOrder.TYPE_ONLINE_CATERING:
            case CustomerOrder.TYPE_CATERING:
                color = Configuration.getParam(printer, store, "CATERING_KITCHEN_COLOR");
                break;
            case CustomerOrder.TYPE_RETAIL:
                color = Configuration.getParam(printer, store, "RETAIL_KITCHEN_COLOR");
                break;
            case CustomerOrder.TYPE_DRIVE_THRU:
                color = Configuration.getParam(printer, store, "DRIVE_THRU_KITCHEN_COLOR");
                break;
            default:
                color = null;
                break;
        }
        int code = 0;
        // An empty setting or one that is not a number leaves the code at 0: "2" gives 2, while
        // "red" is ignored and gives 0.
        try {
            if(!StringUtils.isEmpty(color)) {
                code = Integer.parseInt(color);
            }
        }
        catch(NumberFormatException e) {
        }
        return code;
    }

    /**
     * Prints one order or instruction slip at a time. The announce methods set the printer,
     * connection and stream fields, and the helpers below write through them, which is why the
     * methods that set or use them are synchronized on the worker.
     */
    class AnnouncerWorker extends AnnouncerManager.AnnouncerWorker {
        /**
         * The resource bundle is fixed to the store's announcer locale when the worker is created.
         */
        protected ResourceBundle resource = ResourceBundle.getInstance(store.getAnnouncerLocale());
        protected Printer printer = null;
        protected com.selnoto.device.Printer epsonT88 = null;
        protected PrinterConnection conn = null;
        protected OutputStream out = null;

        /**
         * Each colour flag chooses colour 1 instead of 0 for its kind of line (main, side,
         * preparation, change, description, recipe description, void).
         */
        protected boolean mainSelectionColor = false;
        protected boolean sideSelectionColor = false;
        protected boolean preparationColor = false;
        protected boolean changeColor = false;
        protected boolean descriptionColor = false;
        protected boolean recipeDescriptionColor = false;
        protected boolean voidColor = false;
        protected boolean useVoid = false;
        protected boolean alphabetizeItems = false;
        protected boolean showRecipeDescription = false;
        
        /**
         * Flags are read from store parameters once per worker, so a changed parameter takes
         * effect on the next processOrder call, which creates a new worker.
         */
        public AnnouncerWorker() {
            mainSelectionColor = Boolean.parseBoolean(store.getParam("MAIN_SEL_COLOR"));
            sideSelectionColor = Boolean.parseBoolean(store.getParam("SIDE_COLOR"));
            preparationColor = Boolean.parseBoolean(store.getParam("PREP_COLOR"));
            changeColor = Boolean.parseBoolean(store.getParam("CHANGE_COLOR"));
            descriptionColor = Boolean.parseBoolean(store.getParam("DESC_COLOR"));
            recipeDescriptionColor = Boolean.parseBoolean(store.getParam("RECIPE_DESC_COLOR"));
            voidColor = Boolean.parseBoolean(store.getParam("VOID_COLOR"));
            useVoid = Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_USE_VOID");
            alphabetizeItems = Configuration.getBooleanParam(printer, store, "ANNOUNCER_ALPHABETIZE_ITEMS");
            showRecipeDescription = Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_RECIPE_DESCRIPTION"));
        }

        /**
         * True when the order has a pending name change, or when any item, or the child of an item
         * that did not qualify, has a nonzero status that needsPrinting accepts. Status 3 items
         * are passed over when skipVoids is set. Only two levels of items are examined.
         */
        public boolean needsPrinting(AnnouncerManager.ManagedOrder.AnnouncerOrder announcerOrder, boolean skipVoids) {
            boolean announceIt = nameChangeOrders.containsKey(announcerOrder.getOrder().getRemoteId());
            if(!announceIt && announcerOrder.getAnnouncerItems().size() > 0) {
                Enumeration<AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem> e = announcerOrder.getAnnouncerItems().elements();
                while(e.hasMoreElements() && !announceIt) {
                    AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem item = e.nextElement();
                    if(item.getStatus() != 0 && (!skipVoids || item.getStatus() != 3) &&
                            needsPrinting(announcerOrder, item)) {
                        announceIt = true;
                    }
                    else {
                        Enumeration<AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem> e2 = item.getAnnouncerItems().elements();
                        while(e2.hasMoreElements() && !announceIt) {
                            AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem item2 = e2.nextElement();
                            if(item2.getStatus() != 0 && (!skipVoids || item2.getStatus() != 3) &&
                                    needsPrinting(announcerOrder, item2)) {
                                announceIt = true;
                            }
                        }
                    }
                }
            }
            return announceIt;
        }
        
        /**
         * Only an announcer that is both new-items-only and changes-only filters items, rejecting
         * status 2 and 3. For example, such an announcer skips a status 3 item, while any other
         * announcer accepts it.
         */
        public boolean needsPrinting(AnnouncerManager.ManagedOrder.AnnouncerOrder announcerOrder, AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem item) {
            return !announcerOrder.getAnnouncer().isNewItemsOnly() || !announcerOrder.getAnnouncer().isChangesOnly() ||
                        (item.getStatus() != 3 && item.getStatus() != 2);
        }

        /**
         * Prints to the target printer, then to its enabled backups in order, then to the local
         * fallback. Statuses are marked after whichever print succeeds, and the local path always
         * ends in an AnnouncerException so the caller learns that the kitchen printers failed.
         */
        @Override
        public synchronized void announce(AnnouncerManager.ManagedOrder managedOrder, AnnouncerManager.ManagedOrder.AnnouncerOrder announcerOrder, boolean sendBySeat, boolean sendByCourse, boolean skipVoids, boolean showFrame, boolean printAll, boolean splitAll, boolean checkDeletePrinter) throws Exception {
            if(needsPrinting(announcerOrder, skipVoids)) {
                Printer printer = (Printer)announcerOrder.getAnnouncer();
                // A printer with id -1 is sent through the local-connection path from the start
                // instead of its own connection settings.
                boolean backup = printer.getId() == -1;
                try {
                    announce(printer, null, managedOrder, announcerOrder, sendBySeat, sendByCourse, skipVoids, showFrame, printAll, splitAll, checkDeletePrinter, backup);
                    markAnnounced(announcerOrder);
                }
                catch(Exception e) {                    
                    boolean failed = true;
                    // The first enabled backup that prints wins; each backup's failure is logged
                    // and the next one is tried.
                    Enumeration e2 = printer.getBackupPrinters();
                    while(e2.hasMoreElements()) {
                        Printer p2 = (Printer) e2.nextElement();
                        if(!p2.isDisabled()) {
                            try {
                                announce(p2, printer, managedOrder, announcerOrder, sendBySeat, sendByCourse, skipVoids, showFrame, printAll, splitAll, checkDeletePrinter, false);
                                markAnnounced(announcerOrder);
                                failed = false;
                                break;
                            }
                            catch(Exception e3) {
                                Log.e(e3);
                            }
                        }
                    }
                    // All backups failed, so the original error is logged and the ticket goes to
                    // the configured local printer with a failure banner. PRINTED_LOCAL is thrown
                    // even when that print succeeds, and PRINTING_FAILED when it does not.
                    if(failed) {
                        Log.e(e);
                        try {
                            announce(printer, null, managedOrder, announcerOrder, sendBySeat, sendByCourse, skipVoids,  showFrame, printAll, splitAll, checkDeletePrinter, true);
                            markAnnounced(announcerOrder);
                        }
                        catch(Exception e4) {
                            Log.e(e4);
                            throw new AnnouncerException(EXCEPTION_REASON_PRINTING_FAILED);
                        }
                        throw new AnnouncerException(EXCEPTION_REASON_PRINTED_LOCAL);
                    }
                }
            }
        }
        
        /**
         * Collects the statuses newly recorded across all items and fires a single store event for
         * them, skipping the event when nothing was recorded.
         */
        private TreeSet<AnnouncerStatus> markAnnounced(AnnouncerManager.ManagedOrder.AnnouncerOrder announcerOrder) {
            TreeSet<AnnouncerStatus> announced = new TreeSet<>();
            for(AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem item : announcerOrder.getAnnouncerItems()) {
                announced.addAll(markAnnounced((Printer)announcerOrder.getAnnouncer(), item));
            }
            if(!announced.isEmpty()) {
                Manager.getStoreManager().fireEvent(announced);
            }
            return announced;
        }
        
        /**
         * Marks the item's own selection, then every child item, then each selection listed under
         * the item's equivalent remote ids; ids the order can no longer resolve are skipped.
         */
        private TreeSet<AnnouncerStatus> markAnnounced(Printer printer, AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem item) {
            TreeSet<AnnouncerStatus> announced = new TreeSet<>();
            announced.addAll(markAnnounced(printer, item.getSelection()));
            for(AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem child : item.getAnnouncerItems()) {
                announced.addAll(markAnnounced(printer, child));
            }
            for(String remoteId : item.getEquivalentRemoteIds()) {
                Selection s2 = item.getSelection().getOrder().getSelection(remoteId, true);
                if(s2 != null) {
                    announced.addAll(markAnnounced(printer, s2));
                }
            }
            return announced;
        }
        
        private TreeSet<AnnouncerStatus> markAnnounced(Printer printer, Selection selection) {
            return markAnnounced(printer, selection, false);
        }
        
        /**
         * Adds a status only when forced by holds, when the printer has none yet, or when the
         * latest recorded quantity differs. For example, with 2 recorded and 2 ordered nothing is
         * added, but raising the order to 3 adds a status for 3. A status the printer does not add
         * is not reported.
         */
        private TreeSet<AnnouncerStatus> markAnnounced(Printer printer, Selection selection, boolean holds) {
            TreeSet<AnnouncerStatus> announced = new TreeSet<>();
            AnnouncerStatus as = printer.getLatestAnnouncerStatus(selection, 0);
            if(holds || as == null || as.getQuantity() != selection.getAbsoluteQuantity()) {
                as = new AnnouncerStatus(store.getBatchId(), printer, selection.getRemoteId(), 
                        1, 0, selection.getAbsoluteQuantity(), 0);
                if(printer.add(as, false)) {
                    announced.add(as);
                }
            }
            return announced;
        }

        /**
         * Writes one ticket. Here printer is the device being printed on and p2, when set, is the
         * failed original it stands in for; extra selects the locally configured connection
         * instead of the printer's own.
         */
        protected synchronized void announce(Printer printer, Printer p2, AnnouncerManager.ManagedOrder managedOrder, AnnouncerManager.ManagedOrder.AnnouncerOrder announcerOrder, boolean sendBySeat, boolean sendByCourse, boolean skipVoids, boolean showFrame, boolean printAll, boolean splitAll, boolean checkDeletePrinter, boolean extra) throws Exception {
 
            CustomerOrder order = managedOrder.getOrder();           
            // With grouping by URL, several announcers share one ticket, so only the first prints
            // the header and only the last prints the footer message and feeds the paper.
            boolean splitPrinter = Boolean.parseBoolean(store.getParam("KITCHEN_PRINTERS_GROUP_BY_URL"));
            // A printer flagged to print order receipts gets the full receipt instead of the
            // kitchen layout, and the rest of the kitchen layout is skipped.
            boolean printerReceipt = Boolean.parseBoolean(printer.getParam("PRINT_ORDER_RECEIPT"));
    
            try {                
                // The printer and connection are stored on the worker so announceSelection and its
                // helpers write to the same stream.
                this.printer = printer;
                this.conn = new PrinterConnection();
                // The local fallback prints a failure banner naming the original printer, except
                // when that printer has id -1, whose normal output already goes to this
                // connection.
                if(extra) {
                    conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
                    out = conn.getOutputStream();
                    epsonT88 = conn.getPrinter();
                    if (printerReceipt) {
                        Receipt.print(epsonT88, out, store, order, false, true, null, true, false, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines(), false);
                    }
                    else {
                        epsonT88.escape(out,  '@');
                        epsonT88.escape(out,  '@');
                        if (printer.getCharSet() != null) {
                            epsonT88.escape(out, 'R', printer.getCharSet());
                        }
                        epsonT88.escape(out,  'a', 1);
                        epsonT88.escape(out,  'M', 0);
                        if(printer.getId() != -1) {
                            String[] params = null;
                            params = new String[] { printer.getName() };
                            epsonT88.writeLine(out, resource.getString("KITCHEN_PRINTER_FAILURE_LINE_1", params));
                            epsonT88.writeLine(out, resource.getString("KITCHEN_PRINTER_FAILURE_LINE_2", params));
                            epsonT88.writeLine(out);
                        }
                    }                    
                }
                else {
                    conn.connect(printer.getConnType(), printer.getConnURL());
                    out = conn.getOutputStream();
                    epsonT88 = conn.getPrinter();
                    if (printerReceipt) {
                        Receipt.print(epsonT88, out, store, order, false, true, null, true, false, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines(), false);
                    }
                    else {
                        if(p2 != null) {
                            epsonT88.escape(out,  '@');
                            epsonT88.escape(out,  '@');
                            if (printer.getCharSet() != null) {
                                epsonT88.escape(out, 'R', printer.getCharSet());
                            }
                            epsonT88.escape(out,  'a', 1);
                            String[] params = null;
                            params = new String[] { p2.getName() };
                            String[] params2 = null;
                            params2 = new String[] { printer.getName() };
                            epsonT88.escape(out,  'M', 0);
                            epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_1"));
                            epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_2", params2));
                            epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_3", params));
                            epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_4", params));
                            epsonT88.writeLine(out);
                        }
                    }
                }
                
                if (!printerReceipt) {
                    // Per-item printers print their own headers in the item loop; otherwise the
                    // header is printed once, and in grouped mode only by the first announcer.
                    if(!printer.isAnnounceIndividually() && (!splitPrinter || managedOrder.isFirstAnnouncer(printer))) {
                        PrinterManager.this.printHeader(epsonT88, out, printer, !splitPrinter, new Date(), order);
                    }
    
                    // In grouped mode each announcer's section is titled with its printer name, in
                    // place of the name the header leaves out.
                    if(splitPrinter) {
                        epsonT88.writeLine(out);
                        epsonT88.escape(out,  'a', 0);
                        epsonT88.escape(out,  '!', 32);
                        epsonT88.writeLine(out, printer.getName());
                        epsonT88.escape(out,  '!', 0);
                        epsonT88.writeLine(out);
                    }
    
                    // Recipe-group grouping takes precedence over seat and course; with both seat
                    // and course set, the combined method is used.
                    if(announcerOrder.getAnnouncer().getGroupBy() == Announcer.GROUP_BY_RECIPE_GROUP ||
                            announcerOrder.getAnnouncer().getGroupBy() == Announcer.GROUP_BY_RECIPE_GROUP_GROUP) {
                        processAnnouncerItemsByRecipeGroup(managedOrder, announcerOrder, announcerOrder.getAnnouncerItems(), (short)0, sendBySeat, sendByCourse, skipVoids, showFrame, printAll, splitAll, checkDeletePrinter);
                    }
                    else if(sendBySeat && sendByCourse) {
                        processAnnouncerItemsByCourseAndSeat(managedOrder, announcerOrder, announcerOrder.getAnnouncerItems(), (short)0, sendBySeat, sendByCourse, skipVoids, showFrame, printAll, splitAll, checkDeletePrinter);
                    }
                    else if(sendByCourse) {
                        processAnnouncerItemsByCourse(managedOrder, announcerOrder, announcerOrder.getAnnouncerItems(), (short)0, sendBySeat, sendByCourse, skipVoids, showFrame, printAll, splitAll, checkDeletePrinter);
                    }
                    else if(sendBySeat) {
                        processAnnouncerItemsBySeat(managedOrder, announcerOrder, announcerOrder.getAnnouncerItems(), (short)0, sendBySeat, sendByCourse, skipVoids, showFrame, printAll, splitAll, checkDeletePrinter);
                    }
                    else {
                        announce(managedOrder, announcerOrder, announcerOrder.getAnnouncerItems(), (short)0, sendBySeat, sendByCourse, skipVoids, showFrame, printAll, splitAll, checkDeletePrinter);
                    }
        
                    // Discounts are listed only when the order has any and the printer is set to
                    // show them.
                    if(managedOrder.getOrder().getDiscountCount() > 0 && printer.isShowDiscounts()) {
                        for(com.selnoto.CustomerOrderDiscount discount : managedOrder.getOrder().getDiscounts()) {
                            epsonT88.writeLine(out, discount.toString());
                        }
                    }
        
                    // On a backup, dependents of the original printer are used, so the notice says
                    // where the original's items went.
                    for(Announcer dependent : (p2 == null ? printer.getDependentAnnouncers() : p2.getDependentAnnouncers())) {
                        AnnouncerManager.ManagedOrder.AnnouncerOrder dependentOrder = managedOrder.get(dependent);
                        if(dependentOrder != null && needsPrinting(dependentOrder, skipVoids)) {
                            // Each dependent with printable items gets a centred, bold, coloured
                            // notice in the changes print mode.
                            int printMode = printer.getChangesPrintMode();
                            String[] params = null;
                            params = new String[] { dependent.getName() };
                            epsonT88.writeLine(out);
                            epsonT88.escape(out,  'a', 1);
                            epsonT88.escape(out,  'M', 0);
                            epsonT88.escape(out,  '!', printMode);
                            epsonT88.escape(out,  'E', 1);
                            epsonT88.escape(out,  'r', 1);
                            epsonT88.writeLine(out, resource.getString("ITEMS_SENT_TO_X", params));
                        }
                    }
                    
                    // The footer counterpart of the header's order-name switch.
                    if(Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_ORDER_NAME_IN_FOOTER")) {
                        PrinterManager.this.announceOrderName(epsonT88, out, printer, order);
                    }

                    // The footer message is skipped on label printers, and in grouped mode it
                    // prints only once, on the last announcer.
                    if(!printer.isLabelPrinter() && Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_MSG_IN_FOOTER")) {
                        if(!splitPrinter || managedOrder.isLastAnnouncer(printer)) {
                            String message = PrinterManager.this.getOrderTypeKitchenMessage(printer, order);
                            if(!StringUtils.isEmpty(message)) {
                                epsonT88.escape(out,  'a', 1);
                                epsonT88.escape(out,  'M', 0);
                                epsonT88.escape(out, '!', 16);
                                epsonT88.escape(out,  'E', 1);
                                epsonT88.writeLine(out);
                                epsonT88.writeLine(out, message);
                            }
                        }
                    }

                    // The large time in the footer uses the current time, not the header's date.
                    if(Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_PRINT_LARGE_TIME_IN_FOOTER")) {
                        epsonT88.writeLine(out);
                        PrinterManager.this.announceLargeTime(epsonT88, out, new Date());
                    }
                }
            }
            finally {
                // The trailer always runs, even after an error. Label printers with trailing blank
                // lines set to -1 feed to the next label start; other printers feed their trailing
                // lines, but in grouped mode only the last announcer does.
                if(conn != null) {
                    try {
                        if (!printerReceipt) {
                            if (printer.isLabelPrinter() && printer.getTrailingBlankLines() == -1) {
                                if (epsonT88 instanceof EpsonT88) {
                                    ((EpsonT88)epsonT88).paperFeedToNextStartingPosition(out);
                                }
                            }
                            else if (!splitPrinter || managedOrder.isLastAnnouncer(printer)) {
                                epsonT88.writeLine(out);
                                epsonT88.escape(out,'d', printer.getTrailingBlankLines());
                                epsonT88.paperFeed(out);
                            }
                        }
                        // The annunciator fires only on EpsonT88 devices when the printer
                        // parameter enables it.
                        if(Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_ANNUNCIATORS")) {
                            if (epsonT88 instanceof EpsonT88) {
                                ((EpsonT88)epsonT88).activateAnnunciator(out);
                            }
                        }
                    }
                    catch(Exception e) {
                    }
                    finally {
                        // Errors while writing the trailer are ignored, so the connection is
                        // always closed and cleared.
                        conn.close();
                        conn = null;
                    }
                }
            }
        }

        
        /**
         * Item list without a section description.
         */
        @Override
        public synchronized short announce(ManagedOrder managedOrder, AnnouncerManager.ManagedOrder.AnnouncerOrder announcerOrder, Vector<AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem> items, short seat, boolean sendBySeat, boolean sendByCourse, boolean skipVoids, boolean showFrame, boolean printAll, boolean splitAll, boolean checkDeletePrinter) throws Exception {
            return announce(managedOrder, announcerOrder, null, items, seat, sendBySeat, sendByCourse, skipVoids, showFrame, printAll, splitAll, checkDeletePrinter);
        }
        
        /**
         * Prints the items and returns how many entries it wrote, counting headings and
         * description lines. Callers add that count to their running sequence number, which is
         * passed on as seq.
         */
        @Override
        public synchronized short announce(ManagedOrder managedOrder, AnnouncerManager.ManagedOrder.AnnouncerOrder announcerOrder, String description, Vector<AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem> items, short seat, boolean sendBySeat, boolean sendByCourse, boolean skipVoids, boolean showFrame, boolean printAll, boolean splitAll, boolean checkDeletePrinter) throws Exception {
            // With alphabetizing on, items are printed in the order
            // AnnouncerManager.alphabetizeItems returns instead of the given order.
            Enumeration<AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem> e = (alphabetizeItems ? AnnouncerManager.alphabetizeItems(items) : items).elements();
            boolean descriptionPrinted = false;
            int items_ = 0;
            int lastSeat = -1;
            int lastCourse = -1;
            while(e.hasMoreElements()) {
                AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem item = e.nextElement();
                AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem parent = item.getParent();
                // parentQuantity is used only when the item has a parent, to scale child
                // quantities.
                int parentQuantity = (parent == null) ? 0: parent.getQuantity();
                // Per-item printers start every item with its own header and reset the course and
                // seat trackers, so each item starts its own headings.
                if (printer.isAnnounceIndividually()) {
                    PrinterManager.this.printHeader(epsonT88, out, printer, true, new Date(), announcerOrder.getOrder(), items, item);    
                    lastSeat = -1;
                    lastCourse = -1;
                }
                // The same rule as needsPrinting(announcerOrder, item): only announcers that are
                // both new-items-only and changes-only drop status 2 and 3 items.
                if(!announcerOrder.getAnnouncer().isNewItemsOnly() || !announcerOrder.getAnnouncer().isChangesOnly() || needsPrinting(announcerOrder, item)) {
                    // The description banner is printed once, before the first item that prints.
                    if(!descriptionPrinted && description != null && description.length() > 0) {
                        epsonT88.escape(out,  '!', 0);
                        epsonT88.escape(out,  'r', 0);
                        epsonT88.escape(out, 'E', 0);
                        epsonT88.escape(out,  'a', 1);
                        epsonT88.writeLine(out, "****** " + description + " ******");
                        items_++;
                        descriptionPrinted = true;
                    }

                    // Course and seat headings are printed only for top-level items on non-label
                    // printers. The course heading takes precedence, and with both modes on the
                    // seat is appended to each item line instead.
                    if(!printer.isLabelPrinter() && item.getParent() == null) {
                        if(sendByCourse) {
                            if(item.getSelection().getCourse() != lastCourse) {
                                lastCourse = item.getSelection().getCourse();
                                epsonT88.escape(out,  '!', 0);
                                epsonT88.escape(out,  'r', 0);
                                epsonT88.escape(out,  'E', 0);
                                epsonT88.escape(out,  'a', 1);
                                // The fire suffix appears when the printer ignores holds and the
                                // order has not held this course.
                                epsonT88.writeLine(out, "****** " + resource.getString("COURSE") + ": " + lastCourse + ((printer.isIgnoreHold() && !announcerOrder.getOrder().isHold(lastCourse)) ? " (" + resource.getString("KITCHEN_INSTR_FIRE") + ")" : "") + " ******");
                                items_++;
                            }
                        }
                        else if(sendBySeat && item.getSelection().getSeat() != lastSeat) {
                            lastSeat = item.getSelection().getSeat();
                            epsonT88.escape(out,  '!', 0);
                            epsonT88.escape(out,  'r', 0);
                            epsonT88.escape(out,  'E', 0);
                            epsonT88.escape(out,  'a', 1);
                            epsonT88.writeLine(out, "****** " + resource.getString("SEAT") + ": " + lastSeat + " ******");
                            items_++;
                        }
                    }

                    int quantity = item.getQuantity();
                    // Combos print a framed title row when showFrame is set. Otherwise, for a
                    // quantity-only change that is not status 3, their children are set to status
                    // 1 before they are printed.
                    if(item.getSelection() instanceof ComboSelection) {
                        if(showFrame) {
                            announceSelection(item.getSelection(), announcerOrder, item, quantity, (short)(seat + items_), sendBySeat, sendByCourse, skipVoids);
                            items_++;
                        }
                        else {
                            if(item.isQuantityChangeOnly() && item.getStatus() != 3) {
                                AnnouncerManager.setStatus(item.getAnnouncerItems(), 1);
                            }
                        }
                        // Children are printed recursively with a sequence offset by what has been
                        // written so far, and their count is added.
                        items_ += announce(managedOrder, announcerOrder, item.getAnnouncerItems(), (short)(seat + items_), sendBySeat, sendByCourse, skipVoids, showFrame, printAll, splitAll, checkDeletePrinter);
                        if(showFrame) {
                            // The closing frame row is as wide as the combo's font allows.
                            int columns = setSelectionFontProperties(item.getSelection(), item);
                            epsonT88.writeLine(out, Formatter.rpad("", '*', columns));
                        }
                    }
                    else {
                        // Inside a framed combo, children show quantity per combo unit unless
                        // printAll is set. For example, parent quantity 2 and child quantity 6
                        // print 3.
                        if(parent != null && showFrame && !printAll) {
                            //quantity per parent unit
                            quantity = item.getQuantity() / parentQuantity;
                        }
                        announceSelection(item.getSelection(), announcerOrder, item, quantity, (short)(seat + items_), sendBySeat, sendByCourse, skipVoids);
                        items_++;
                    }
                }
                // Paper is fed between per-item tickets but not after the last, since the trailer
                // in the caller's finally block feeds after it.
                if (printer.isAnnounceIndividually()) {
                    if (e.hasMoreElements()) {
                        if (printer.isLabelPrinter() && printer.getTrailingBlankLines() == -1) {
                            if (epsonT88 instanceof EpsonT88) {
                                ((EpsonT88)epsonT88).paperFeedToNextStartingPosition(out);
                            }
                        }
                        else {
                            epsonT88.writeLine(out);
                            epsonT88.escape(out,'d', printer.getTrailingBlankLines());
                            epsonT88.paperFeed(out);
                        }
                    }
                }
            }
            // A blank line closes the description block, and it counts as one entry.
            if(descriptionPrinted && !printer.isAnnounceIndividually()) {
                epsonT88.writeLine(out);
                items_++;
            }
            return (short)items_;
        }
        
        /**
         * Sets font, emphasis and colour for a selection line and returns the usable columns.
         * Status 1, 2 and 3 lines use the changes print mode in bold. Double width halves the
         * columns, for example 42 becomes 21; double height halves them only on EpsonT88 devices
         * using the 936 or 950 character sets.
         */
        private int setSelectionFontProperties(Selection selection, AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem item) throws Exception {
            int printMode = printer.getChangesPrintMode();
            int columns = printer.getCharsPerLine();
            int color = 0;
            if(selection instanceof com.selnoto.MainSelection) {
                color = mainSelectionColor ? 1 : 0;
            }
            else if(selection instanceof com.selnoto.SideSelection) {
                color = sideSelectionColor ? 1 : 0;
            }
            epsonT88.escape(out,  'a', 0);
            epsonT88.escape(out,  'M', 0);
            if(item.getStatus() == 1 || item.getStatus() == 2 || item.getStatus() == 3) {
                boolean dw = (printMode & 32) > 0;
                boolean dh = (printMode & 16) > 0;
                epsonT88.escape(out,  '!', printMode);
                epsonT88.escape(out,  'E', 1);
                if(dw) {
                    columns /= 2;
                }
                else if(dh) {
                    if (epsonT88 instanceof EpsonT88 && (((EpsonT88)epsonT88).isCharSet936() || ((EpsonT88)epsonT88).isCharSet950())) {
                        columns /= 2;
                    }
                }
            }
            else {
                epsonT88.escape(out,  '!', 0);
                epsonT88.escape(out,  'E', 0);
            }
            // Status 3 lines use the void colour; all others use the main or side colour, and any
            // other selection type gets 0.
            if(item.getStatus() == 3) {
                epsonT88.escape(out,  'r', voidColor ? 1 : 0);
            }
            else {
                epsonT88.escape(out,  'r', color);
            }
            return columns;
        }

        /**
         * Writes one selection line and its details, returning whether it printed; status 3 items
         * are dropped when skipVoids is set.
         */
        protected boolean announceSelection(Selection selection, AnnouncerManager.ManagedOrder.AnnouncerOrder announcerOrder, AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem item, int quantity, short seq, boolean sendBySeat, boolean sendByCourse, boolean skipVoids) throws Exception {
            boolean announceIt = false;
            if(item.getStatus() != 3 || !skipVoids) {
                announceIt = true;
                boolean changesOnly = announcerOrder.getAnnouncer().isChangesOnly();
                boolean combo = selection instanceof ComboSelection;
                boolean perSeat = Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_PRINT_ITEM_SEAT_PREFIX");
                boolean hidePlus = Configuration.getBooleanParam(announcerOrder.getAnnouncer(), store, "KITCHEN_PRINTER_HIDE_PLUS");
                String separator = hidePlus ? " " :  "-";
                boolean labelPrinter = printer.isLabelPrinter();
                int absQuantity = Math.abs(quantity);
                // Builds the quantity and seat prefix. Scale items get "S<seat><sep>" or a space.
                // With seat prefixes, the seat is followed by the quantity when it is not 1 and
                // then "-". Otherwise the quantity and separator are used, or nothing for quantity
                // 1 with hidePlus. For example, quantity 2 at seat 3 gives "S3-2-", quantity 1
                // gives "S3-", and with no seat prefix quantity 2 gives "2-".
                String line = selection.usesScale(store) ? perSeat ? "S" + Integer.toString(selection.getSeat()) + separator : " " : perSeat ? ("S" + selection.getSeat()) + (absQuantity == 1 ? "" : separator + absQuantity)  + "-" : ((absQuantity == 1 && hidePlus) ? "" : absQuantity + separator);                
                
                // Status 3 lines get "VOID" when useVoid is set, "X" otherwise, or an empty marker
                // on changes-only announcers, then the separator. For example, "X-2-".
                if(item.getStatus() == 3) {
                    line = (useVoid ? resource.getString("VOID").toUpperCase() : (changesOnly ? "" : "X")) + separator + line;                    
                }
                else {
                    // On changes-only, non-label tickets, a "+" marks lines that are not voids,
                    // unless the announcer hides it.
                    line = (changesOnly && !labelPrinter && !Configuration.getBooleanParam(announcerOrder.getAnnouncer(), store, "KITCHEN_PRINTER_HIDE_PLUS") ? "+" : "") + line;
                }
                //show the weight unit for scale items
                if (selection instanceof com.selnoto.MainSelection && ((com.selnoto.MainSelection)selection).usesScale(store) && ((com.selnoto.MainSelection)selection).getMultiplier() == 10000) {
                    // Appends the multiplier's text form and a space, only for main selections
                    // that use the scale with multiplier 10000.
                    line += Selection.getMultiplierToString(((com.selnoto.MainSelection)selection).getMultiplier(), true) + " ";
                }

                // The font is set before the name is added so the returned columns match the width
                // actually printed. A combo's name is centred between asterisks in the columns the
                // prefix leaves free.
                int columns = setSelectionFontProperties(selection, item);
                line += (combo) ? Formatter.center(" " + selection.getAnnouncerNameIncludingMultiplierAndPrefix() + " ", '*', columns - line.length()) : selection.getAnnouncerNameIncludingMultiplierAndPrefix() + (sendBySeat && sendByCourse && !perSeat ? " (#" + selection.getSeat() + ")" : "");
                epsonT88.writeLine(out, line);
                
                //show the charge for items whose price is prompted
                if (selection instanceof com.selnoto.MainSelection && selection.getRecipe() != null) {
                    // The charge is shown for prompted-price items; selections with menu id -1, an
                    // unknown menu, or an item that is not prompted print nothing.
                    if (selection.getMenuId() != -1) {
                        Menu menu = (Menu)store.getMenu(selection.getMenuId());
                        Item item2 = (menu == null) ? null : menu.getMainItem(selection.getRecipe());
                        if(item2 != null && item2.promptForPrice()) {
                            epsonT88.writeLine(out, Formatter.center("*** " + resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(selection.getCharge()) + " ***", ' ', columns));
                        }
                    }
                }

                // Details are printed with seq passed as the seat argument and no prefix size.
                announceSelectionProperties(selection, announcerOrder, seq, (short)0);
            }
            return announceIt;
        }
        
        /**
         * Prints the lines under a selection: weigh-only notice, comp, recipe description,
         * description, preparations, changed ingredients and the announcer's sides. Indents shrink
         * when the changes print mode is double width, for example 3 spaces instead of 5.
         */
        protected void announceSelectionProperties(Selection selection, AnnouncerManager.ManagedOrder.AnnouncerOrder announcerOrder, short seat, short prefixSize) throws Exception {
            int printMode = printer.getChangesPrintMode();
            boolean doubleWidth = (printMode & 32) > 0;
            // Label printers switch to font 1 without bold for the detail lines.
            if(printer.isLabelPrinter()) {
                epsonT88.escape(out,  'M', 1);
                epsonT88.escape(out,  'E', 0);
            }
            if(selection instanceof com.selnoto.MainSelection && ((com.selnoto.MainSelection)selection).isWeighOnly(store)) {
                epsonT88.escape(out,  'r', 1);
                epsonT88.writeLine(out, (doubleWidth ? "   " : "     ") + "*** " + resource.getString("WEIGH_ONLY"));
            }
            if(selection.isComplimentary() && printer.isShowComps()) {
                epsonT88.writeLine(out, (doubleWidth ? "   " : "     ") + selection.getComplimentaryName() + " (-" + Formatter.formatAmount(selection.getComplimentaryAmount()) + ")");
            }
            if(showRecipeDescription && selection.getRecipe() != null && selection.getRecipe().getDescription() != null && selection.getRecipe().getDescription().length() > 0) {
                epsonT88.escape(out,  'r', recipeDescriptionColor ? 1 : 0);
                epsonT88.writeLine(out, (doubleWidth ? "   " : "     ") + selection.getRecipe().getDescription());
            }
            if(selection.getDescription() != null && selection.getDescription().length() > 0) {
                epsonT88.escape(out,  'r', descriptionColor ? 1 : 0);
                // Multi-line descriptions are split on newlines, each line marked with "*".
                for(String c : StringUtils.split(selection.getDescription(), "\n")) {
                    epsonT88.writeLine(out, (doubleWidth ? "   " : "     ") + "*" + c);
                }
            }
            if(printer.isLabelPrinter()) {
                //label printers join preparations into lines of at most 57 characters
                StringBuilder s = new StringBuilder();
                for(com.selnoto.Preparation preparation : selection.getPreparations()) {
                    if(!preparation.isPrefix()) {
                        // A name longer than 57 characters prints its first 57 alone, and the rest
                        // joins the buffer.
                        if(preparation.getAnnouncerName().length() > 57) {
                            epsonT88.escape(out,  'r', preparationColor ? 1 : 0);
                            epsonT88.writeLine(out, preparation.getAnnouncerName().substring(0, 57));
                            if(s.length() > 0) {
                                s.append(", ");
                            }
                            s.append(preparation.getAnnouncerName().substring(57));
                        }
                        else {
                            if(s.length() > 0) {
                                s.append(", ");
                            }
                            // When the next name would push the buffer past 57, the buffer is
                            // written and the name starts a new line. For example, a 50-character
                            // buffer plus ", " and a 10-character name gives 62, so it is flushed.
                            if(s.length() + preparation.getAnnouncerName().length() > 57) {
                                epsonT88.escape(out, 'r', preparationColor ? 1 : 0);
                                epsonT88.writeLine(out, s.toString());
                                s.setLength(0);
                            }
                            s.append(preparation.getAnnouncerName());
                        }
                    }
                }
                if(s.length() > 0) {
                    epsonT88.escape(out,  'r', preparationColor ? 1 : 0);
                    epsonT88.writeLine(out, s.toString());
                }
            }
            else {
                for(com.selnoto.Preparation preparation : selection.getPreparations()) {
                    // Prefix preparations are skipped here and print one per line on non-label
                    // printers too.
                    if(!preparation.isPrefix()) {
                        epsonT88.escape(out,  'r', preparationColor ? 1 : 0);
                        epsonT88.writeLine(out, (doubleWidth ? "   " : "     ") + preparation.getAnnouncerName());
                    }
                }
            }
            for(com.selnoto.Ingredient ingredient : selection.getChangedIngredients()) {
                // Only ingredients with a nonzero change type are printed.
                if(selection.getChangeType(ingredient) != 0) {
                    epsonT88.escape(out,  'r', changeColor ? 1 : 0);
                    epsonT88.writeLine(out, (doubleWidth ? "   " : "     ") + AnnouncerManager.toString(store, selection, (Ingredient)ingredient, (Recipe)selection.getRecipe(ingredient)));
                }
            }
            if(selection instanceof com.selnoto.MainSelection) {
                Boolean nonPrinterSideCheck = null;
                for(com.selnoto.MainSelection.Side side : ((com.selnoto.MainSelection)selection).getActiveSides()) {
                    SideSelection sideSelection = (SideSelection)side.getSelection();
                    // Only display the sides from this announcer
                    if (nonPrinterSideCheck == null) {
                        // The side-recipe check is read once, on the first side, and kept in a
                        // Boolean for the rest of the loop. When set, sides that do not belong to
                        // this announcer are left off.
                        nonPrinterSideCheck = Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_CHECK_SIDE_RECIPE");
                    }
                    if (!nonPrinterSideCheck || announcerOrder.getAnnouncer().belongsToAnnouncer(store, sideSelection)) {
                        epsonT88.escape(out,  'r', sideSelectionColor ? 1 : 0);
                        // Sides show "n-" before the name only when their quantity is not 1.
                        epsonT88.writeLine(out, (doubleWidth ? "    " : "      ") + (sideSelection.getQuantity() == 1 ? "" : (sideSelection.getQuantity() + "-")) + sideSelection.getAnnouncerNameIncludingPrefix());
                        if(sideSelection.getDescription() != null && sideSelection.getDescription().length() > 0) {
                            epsonT88.escape(out,  'r', descriptionColor ? 1 : 0);
                            epsonT88.writeLine(out, (doubleWidth ? "     " : "        ") + "*"  + sideSelection.getDescription());
                        }
                        for(com.selnoto.Preparation preparation : sideSelection.getPreparations()) {
                            if(!preparation.isPrefix()) {
                                epsonT88.escape(out,  'r', preparationColor ? 1 : 0);
                                epsonT88.writeLine(out, (doubleWidth ? "     " : "        ") + preparation.getAnnouncerName());
                            }
                        }

                        for(com.selnoto.Ingredient ingredient : sideSelection.getChangedIngredients()) {
                            if(sideSelection.getChangeType(ingredient) != 0) {
                                epsonT88.escape(out,  'r', changeColor ? 1 : 0);
                                epsonT88.writeLine(out, (doubleWidth ? "     " : "        ") + AnnouncerManager.toString(store, sideSelection, (Ingredient)ingredient, (Recipe)sideSelection.getRecipe(ingredient)));
                            }
                        }
                    }
                }
            }
            
        }

        /**
         * Prints kitchen instructions with the same order of fallbacks as items: target, enabled
         * backups (errors not logged), then the local printer. When everything else fails, the
         * original exception is rethrown after the local print, and a failing local print throws
         * its own exception instead.
         */
        @Override
        public synchronized void announce(Announcer announcer, Vector<AnnouncerManager.KitchenInstruction> instructions, CustomerOrder order) throws Exception {
            Printer printer = (Printer)announcer;
            try { 
                announce(printer, null, instructions, order, false);
            }
            catch(Exception e) {
                boolean failed = true;
                Enumeration e2 = printer.getBackupPrinters();
                while(e2.hasMoreElements()) {
                    Printer p2 = (Printer) e2.nextElement();
                    if(!p2.isDisabled()) {
                        try {
                            announce(p2, printer, instructions, order, false);
                            failed = false;
                            break;
                        }
                        catch(Exception e3) {
                        }
                    }
                }
                if(failed) {
                    announce(printer, null, instructions, order, true);
                    throw e;
                }
            }
        }
        
        /**
         * Writes an instruction slip: an optional failure or backup banner, the header with
         * printer name, and the instructions this printer should get between two framed title
         * rows.
         */
        protected void announce(Printer printer, Printer p2, Vector<AnnouncerManager.KitchenInstruction> instructions, CustomerOrder order, boolean extra) throws Exception {

            boolean dw = (printer.getChangesPrintMode() & 32) > 0;
            boolean dh = (printer.getChangesPrintMode() & 16) > 0;
            
            try {
                this.printer = printer;
                this.conn = new PrinterConnection();
                // Unlike the item path, the local fallback always prints the failure banner, even
                // for printers with id -1.
                if(extra) {
                    conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
                    out = conn.getOutputStream();
                    epsonT88 = conn.getPrinter();
                    epsonT88.escape(out,  '@');
                    epsonT88.escape(out,  '@');
                    if (printer.getCharSet() != null) {
                        epsonT88.escape(out, 'R', printer.getCharSet());
                    }
                    epsonT88.escape(out,  'a', 1);
                    epsonT88.escape(out,  'M', 0);
                    String[] params = { printer.getName() };
                    epsonT88.writeLine(out, resource.getString("KITCHEN_PRINTER_FAILURE_LINE_1", params));
                    epsonT88.writeLine(out, resource.getString("KITCHEN_PRINTER_FAILURE_LINE_2", params));
                    epsonT88.writeLine(out);
                }
                else {
                    conn.connect(printer.getConnType(), printer.getConnURL());
                    out = conn.getOutputStream();
                    epsonT88 = conn.getPrinter(); 
                    if(p2 != null) {
                        epsonT88.escape(out,  '@');
                        epsonT88.escape(out,  '@');
                        if (printer.getCharSet() != null) {
                            epsonT88.escape(out, 'R', printer.getCharSet());
                        }
                        epsonT88.escape(out,  'a', 1);
                        String[] params = null;
                        params = new String[] { p2.getName() };
                        String[] params2 = null;
                        params2 = new String[] { printer.getName() };
                        epsonT88.escape(out,  'M', 0);
                        epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_1"));
                        epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_2", params2));
                        epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_3", params));
                        epsonT88.writeLine(out, resource.getString("BACKUP_PRINTER_LINE_4", params));
                        epsonT88.writeLine(out);
                    }
                }

                PrinterManager.this.printHeader(epsonT88, out, printer, true, new Date(), order);

                epsonT88.escape(out,  '!', printer.getChangesPrintMode());
                epsonT88.escape(out,  'a', 1);
                epsonT88.escape(out,  'E', 1);
                // The frame width follows the same rule as setSelectionFontProperties, for example
                // 42 columns giving 21 in double width.
                epsonT88.writeLine(out, Formatter.center(" " + resource.getString("KITCHEN_INSTRUCTIONS") + " ", '*', dw ? printer.getCharsPerLine() / 2 : dh ? (epsonT88 instanceof EpsonT88 && (((EpsonT88)epsonT88).isCharSet936() || ((EpsonT88)epsonT88).isCharSet950()) ? printer.getCharsPerLine() / 2 : printer.getCharsPerLine()) : printer.getCharsPerLine()));
                for(AnnouncerManager.KitchenInstruction instruction : instructions) {
                    // On a backup, the instructions are filtered by the failed original printer,
                    // so the backup prints what was meant for that printer.
                    if(instruction.contains(p2 == null ? printer :p2)) {
                        epsonT88.escape(out,  'E', instruction.isBold() ? 1 : 0);
                        epsonT88.writeLine(out, instruction.getInstruction());
                    }
                }
                epsonT88.escape(out,  'E', 1);
                epsonT88.writeLine(out, Formatter.center(" " + resource.getString("KITCHEN_INSTRUCTIONS") + " ", '*', dw ? printer.getCharsPerLine() / 2 : dh ? (epsonT88 instanceof EpsonT88 && (((EpsonT88)epsonT88).isCharSet936() || ((EpsonT88)epsonT88).isCharSet950()) ? printer.getCharsPerLine() / 2 : printer.getCharsPerLine()) : printer.getCharsPerLine()));
                epsonT88.escape(out,  'E', 0);
                
                // Only the bare order name is used in the footer here, without the moved-table
                // notice or area line.
                if(Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_ORDER_NAME_IN_FOOTER")) {
                    epsonT88.escape(out,  'a', 1);
                    epsonT88.escape(out,  '!', 16);
                    epsonT88.escape(out,  'E', 1);
                    epsonT88.writeLine(out);
                    epsonT88.writeLine(out, PrinterManager.this.getOrderName(resource, printer, order));
                }
            } finally {
                // The trailer always feeds the trailing lines, with no label case. IOExceptions
                // are ignored while other exceptions still close the connection before
                // propagating.
                if(conn != null) {
                    try {
                        epsonT88.writeLine(out);
                        epsonT88.escape(out,'d', printer.getTrailingBlankLines());
                        epsonT88.paperFeed(out);
                        if(Configuration.getBooleanParam(printer, store, "KITCHEN_PRINTER_ANNUNCIATORS")) {
                            if (epsonT88 instanceof EpsonT88) {
                                ((EpsonT88)epsonT88).activateAnnunciator(out);
                            }
                        }
                    }
                    catch(IOException e) {
                    }
                    finally {
                        conn.close();
                        conn = null;
                    }
                }
            }
        }
        
        /**
         * Sends course fire instructions for announcers that ignore holds, then records every
         * course the order no longer holds as announced. Announcers that honour holds do nothing
         * here.
         */
        @Override
        public void announce(Announcer announcer, TreeSet<Integer> courses, ArrayList<Integer> fireCourses, CustomerOrder order) throws Exception {
            if(announcer.isIgnoreHold()) {
                String item = null;
                Vector<AnnouncerManager.KitchenInstruction> instructions = new Vector<>();
                Vector<Announcer> announcers = new Vector<>();
                TreeSet<Integer> announced = new TreeSet<>();
                String doNotFireCoursesParam = Configuration.getParam(announcer, store, "KITCHEN_INSTRUCTIONS_DO_NOT_FIRE_COURSES");
                // The do-not-fire list is a comma-separated course list such as "1,3"; an entry
                // that is not an integer makes parseInt throw and aborts the call.
                ArrayList<String> doNotFireCourses = doNotFireCoursesParam == null ? null : StringUtils.split(doNotFireCoursesParam, ",");
                TreeSet<Integer> doNotFire = new TreeSet<>();
                if (doNotFireCourses != null) {
                    for (String dncourse : doNotFireCourses) {
                        doNotFire.add(Integer.parseInt(dncourse));
                    }
                }
                // One single-announcer list is shared by every instruction built below.
                announcers.add(announcer);
                for(Integer course : courses) {
                    // A course that is no longer held is marked announced even when it is not
                    // fired or is excluded; only the instruction is skipped.
                    if(!order.isHold(course)) {
                        if(fireCourses.contains(course) && !doNotFire.contains(course)) {
                            item = Integer.toString(course);
                            String instruction = resource.getString("KITCHEN_INSTR_FIRE_COURSE_X", new String[] {item});
                            instructions.add(new KitchenInstruction(instruction, announcers, false));                            
                        }
                        announced.add(course);
                    }
                }
                if(!announced.isEmpty()) {
                    if(!instructions.isEmpty()) {
                        // Instructions print through the fallback-aware announce, so a failure
                        // there propagates before any status is marked.
                        announce(announcer, instructions, order);
                    }
                    TreeSet<AnnouncerStatus> announcedStatuses = new TreeSet<>();
                    for(com.selnoto.MainSelection selection : order.getActiveSelections()) {
                        if(announced.contains(selection.getCourse())) {
                            // Passing holds as true forces a new status for each active selection
                            // in a released course, even when its quantity was already recorded.
                            announcedStatuses.addAll(markAnnounced((Printer)announcer, selection, true));
                        }
                    }
                    if(!announcedStatuses.isEmpty()) {
                        // All forced statuses are reported together in one store event.
                        Manager.getStoreManager().fireEvent(announcedStatuses);
                    }
                }
            }
        }
    }    
}
