/*
 * Works out, for each kitchen announcer, which item lines a customer order should produce after
 * every change, and hands those lines to a worker that groups and sends them. AnnouncerManager
 * holds ManagedOrder copies indexed by remote id, along with pending orders and kitchen
 * instructions. It guards them with the inherited lock; pendingOrders also has its own monitor,
 * and lock is taken first whenever both are held. It saves the held orders together with a batch
 * id. A ManagedOrder compares the incoming order with its previous copy through
 * OrderBackupManager, and one AnnouncerOrder per announcer then builds a tree of AnnouncerItem
 * lines marked REGULAR, ADDED, CHANGED, REMOVED or BUMPED, where removals carry negative
 * quantities. Lines are computed first with no worker (process) and sent afterwards (announce),
 * where AnnouncerWorker splits them by recipe group, course or seat; failures come back as a table
 * from announcer to the AnnouncerException reason, or -1 for any other exception.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.Selection;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.util.DateUtils;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Relies on TaskManager for lock, taskExecutor, saveManager, sendExceptionEmail and shutdown; the
 * bump, recall, doTask, initialize and uninitialize methods here only keep a flag or do nothing.
 */
public class AnnouncerManager extends TaskManager {
    
    /**
     * Walks up the parent chain and returns the first ComboSelection, counting the selection
     * itself, or null once a parent is missing or is a com.selnoto.CustomerOrder. Example: a side
     * whose parent is a main selection inside a combo returns that combo, while a main selection
     * directly under an order returns null. Every other parent met on the way is cast to Selection
     * before recursing.
     */
    public static ComboSelection hasComboParent(Selection selection) {
        return selection instanceof ComboSelection ? (ComboSelection)selection : selection.getParent() != null && !(selection.getParent() instanceof com.selnoto.CustomerOrder) ? hasComboParent((Selection)selection.getParent()) : null;        
    }
    
    /**
     * Reorders top-level items by the natural ordering of their Selection, using a TreeMap keyed
     * on the selection. Two items whose selections compare as equal keep only the later one, so
     * the result can be shorter than the input; children of each item are untouched.
     */
    public static Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> alphabetizeItems(Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems) {
        Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> result = new Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>();         
        TreeMap<Selection, ManagedOrder.AnnouncerOrder.AnnouncerItem> temp = new TreeMap<Selection, ManagedOrder.AnnouncerOrder.AnnouncerItem>();
        Enumeration<ManagedOrder.AnnouncerOrder.AnnouncerItem> e = announcerItems.elements();
        while (e.hasMoreElements()) {
            ManagedOrder.AnnouncerOrder.AnnouncerItem item = e.nextElement();
            temp.put(item.getSelection(), item);
        }
        for (ManagedOrder.AnnouncerOrder.AnnouncerItem item : temp.values()) {
            result.addElement(item);
        }
        return result;        
    }
    
    /**
     * Overwrites the status of each top-level item in the vector; nested child items keep their
     * own status.
     */
    public static void setStatus(Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, int status) {
        Enumeration<ManagedOrder.AnnouncerOrder.AnnouncerItem> e = announcerItems.elements();
        while (e.hasMoreElements()) {
            ManagedOrder.AnnouncerOrder.AnnouncerItem item = e.nextElement();
            item.setStatus(status);
        }                        
    }
    
    protected Store store = null;
    protected Terminal terminal = null;
    /**
     * Managed orders indexed by their order's remote id. managedOrdersVector holds the same
     * objects in arrival order and is what write serializes, so read, remove and release update
     * both collections together under lock.
     */
    protected final Hashtable<String, ManagedOrder> managedOrders = new Hashtable<String, ManagedOrder>();
    /**
     * Rename records keyed by remote id. ManagedOrder.announce fills and clears them within one
     * call, so an entry is present only while that call's announcer loop runs.
     */
    protected final Hashtable<String, NameChange> nameChangeOrders = new Hashtable<String, NameChange>();
    protected final Vector<ManagedOrder> managedOrdersVector = new Vector<ManagedOrder>();
    /**
     * For each announcer, the remote ids of orders it has bumped; isBumped reads this table.
     */
    protected final Hashtable<Announcer, Vector<String>> bumpedOrders = new Hashtable<Announcer, Vector<String>>();
    /**
     * Orders handed to add, keyed by remote id and guarded by their own monitor; where a method
     * also holds lock, lock is taken first.
     */
    protected final Hashtable<String, CustomerOrder> pendingOrders = new Hashtable<String, CustomerOrder>();
    /**
     * KitchenInstruction entries in the order they were added; processKitchenInstructions returns
     * null while this is empty.
     */
    protected Vector kitchenInstructions = new Vector();
    protected boolean initialized = false;
    /**
     * Identifies the batch the held orders belong to. It is -1 until read or setBatchId sets it,
     * and a new value given through setBatchId drops every held order.
     */
    protected long batchId = -1;
    /**
     * When true, processSelection diffs against lines already on the announcer and reports
     * decreases as negative REMOVED lines. When false, lines are rebuilt from the backup order and
     * may then be aggregated or split per announcer.
     */
    protected boolean bumpSupport = true;
    /**
     * Passed to Announcer.announce when deciding whether an announcer takes an order.
     */
    protected boolean areaSupport = true;
    
    public AnnouncerManager(Store store, Terminal terminal) {
        super();
        
        this.store = store;
        this.terminal = terminal;
    }

    /**
     * Read field values for this object from a Map.
     * 
     * @param  factory -- The MappingFactory.
     * @param  map -- A Map.
     * @throws Exception -- The exception raised.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // The base fields are read before lock is taken; only the order list and batch id are
        // restored under it.
        super.read(factory, map);
            
        synchronized (lock) {
            // Each stored map becomes a new ManagedOrder that is indexed by its order's remote id
            // and appended to the vector. A map without the key empties both collections, which
            // matches write omitting the key when nothing is held.
            if (map.get("managedOrders") != null) {
                for(Map s : (ArrayList<Map>)map.get("managedOrders")) {
                    ManagedOrder managedOrder = new ManagedOrder();
                    managedOrder.read(factory, s);
                    managedOrders.put(managedOrder.getOrder().getRemoteId(), managedOrder);
                    managedOrdersVector.addElement(managedOrder);
                }
            } else {
                managedOrders.clear();
                managedOrdersVector.clear();
            }
            
            batchId = factory.getLong(map, "batchId");
        }
        
    }

    /**
     * Write field values for this object to a Map.
     * 
     * @param  factory -- The MappingFactory.
     * @return A Map containing field values for this object.
     */
    @Override
    public Map write(MappingFactory factory, boolean inner) {
        Map map = super.write(factory, inner);
        
        synchronized (lock) {
            // The key is written only when orders are held, so an empty manager comes back empty
            // through the clearing branch in read.
            if (!managedOrdersVector.isEmpty()) {
                ArrayList a = new ArrayList();
                map.put("managedOrders", a);
                Enumeration<ManagedOrder> e = managedOrdersVector.elements();
                while (e.hasMoreElements()) {
                    a.add(e.nextElement().write(factory, inner));
                }                    
            }

            // batchId is written on every call, including the initial -1.
            factory.put(map, "batchId", batchId);
        }
        
        return map;
    }
    
    /**
     * Refund orders are ignored. For any other order, the result of cloneOrder replaces the
     * pending entry with the same remote id, and the entry being replaced is released first so it
     * is not left held.
     */
    public void add(final CustomerOrder order, String updatedOrderItems) {
        if (order.getType() != CustomerOrder.TYPE_REFUND) {
            synchronized (pendingOrders) {
                CustomerOrder oldOrder = pendingOrders.get(order.getRemoteId());
                if (oldOrder != null) {
                    oldOrder.release();            
                }
                pendingOrders.put(order.getRemoteId(), Manager.getOrderManager().cloneOrder(order));
            }            
        }
    }

    /**
     * Queued on taskExecutor, so the caller returns at once. Under lock, a batch id equal to the
     * current one does nothing. A different one releases every managed and pending order, records
     * the id, and saves through saveManager with the given filename. Example: with current id 12,
     * a call with 12 saves nothing, while a call with 13 drops all orders and then saves.
     * Exceptions are logged, not propagated.
     */
    public void setBatchId(final long batchId, final String filename) {
        taskExecutor.execute(new Runnable() {
            public void run() {
                try {
                    synchronized (lock) {
                        if (AnnouncerManager.this.batchId != batchId) {
                            release();
                            AnnouncerManager.this.batchId = batchId;
                            saveManager(filename);
                        }
                    }                            
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });                
    }
    
    /**
     * Runs a two-pass announcement on a throwaway ManagedOrder built from the backup order.
     * process computes each announcer's lines without a worker and fills linkedAnnouncers with the
     * courses each ticket touches. announce then sends those lines through announcerWorker for the
     * announcers that produced any. The template is released afterwards, so nothing is kept in
     * managedOrders. Returns the reason codes from the sending pass, or null when it had no
     * failures.
     */
    protected Hashtable<Announcer, Integer> processOrder(final CustomerOrder order, final OrderBackupManager orderBackupManager, final Iterable<? extends Announcer> announcers, final AnnouncerWorker announcerWorker, boolean reset) {
        ManagedOrder template = new ManagedOrder(orderBackupManager.getBackupOrder());
        TreeMap<Announcer, TreeSet<Integer>> linkedAnnouncers = new TreeMap<Announcer, TreeSet<Integer>>();
        template.process(announcers, linkedAnnouncers, order, reset);
        Hashtable<Announcer, Integer> result = template.announce(announcerWorker, linkedAnnouncers, reset);
        template.release();
        return result;                                
    }
    
    /**
     * Returns null when no instructions exist at all. Otherwise it returns a table that gets an
     * entry only for announcers whose announce failed, holding the AnnouncerException reason or
     * -1, so an empty table means every announcer with instructions was sent them.
     */
    protected Hashtable<Announcer, Integer> processKitchenInstructions(final CustomerOrder order, final Iterable<? extends Announcer> announcers, final AnnouncerWorker announcerWorker) {
        Hashtable<Announcer, Integer> result = null;
        if (kitchenInstructions.size() > 0) {
            result = new Hashtable<Announcer, Integer>();
            for (Announcer announcer : announcers) {                
                // This local vector shadows the field and holds just the instructions that list
                // this announcer; announcers with none are skipped.
                Vector kitchenInstructions = getKitchenInstructions(announcer);
                if (kitchenInstructions.size() > 0) {
                    try {
                        announcerWorker.announce(announcer, kitchenInstructions, order);
                    } catch (AnnouncerException ae) {
                        result.put(announcer, ae.getReason());
                    } catch (Exception ex) {
                        result.put(announcer, -1);
                    }                                
                }
            }
        }
        return result;                                
    }
    
    /**
     * Releases every managed and pending order before clearing the tables, so nothing is dropped
     * while still held. pendingOrders is locked inside lock, the same nesting that contains and
     * remove use.
     */
    public void release() {
        synchronized (lock) {
            Enumeration<ManagedOrder> e = managedOrders.elements();
            while (e.hasMoreElements()) {
                ManagedOrder managedOrder = e.nextElement();
                managedOrder.release();
            }

            synchronized (pendingOrders) {
                Enumeration<CustomerOrder> o = pendingOrders.elements();
                while (o.hasMoreElements()) {
                    o.nextElement().release();
                }
                
                pendingOrders.clear();
            }
            
            managedOrders.clear();
            managedOrdersVector.clear();
        }
    }        
    
    /**
     * True when the remote id is known either as a managed order or as a pending order.
     */
    public boolean contains(String remoteId) {
        synchronized (lock) {
            synchronized (pendingOrders) {
                return managedOrders.containsKey(remoteId) || pendingOrders.containsKey(remoteId);
            }
        }
    }
 
    /**
     * Removes the remote id from both the managed and pending tables and releases whatever it
     * finds; returns true if either table held it. The managed entry also leaves the vector, so
     * write no longer serializes it.
     */
    public boolean remove(String remoteId) {
        boolean result = false;
        synchronized (lock) {
            ManagedOrder order = managedOrders.remove(remoteId);
            if (order != null) {
                managedOrdersVector.remove(order);
                order.release();
                result = true;
            }
            synchronized (pendingOrders) {
                CustomerOrder pendingOrder = pendingOrders.remove(remoteId);
                if (pendingOrder != null) {
                    pendingOrder.release();
                    result = true;
                }
            }
            
        }
        return result;
    }

    protected void bump(short code) throws Exception {
        // Nothing
    }
    
    protected void recall(short code) throws Exception {
        // Nothing
    }    

    /**
     * Sets the flag under lock the first time; the method returns true on every call.
     */
    protected boolean initialize(String username, String password) {
        synchronized (lock) {
            if (!initialized) {
                initialized = true;
            }

        }
        return initialized;            
    }
    
    /**
     * Clears the flag without taking lock; shutdown calls this before the superclass shuts down.
     */
    protected void uninitialize() {
        if (initialized) {
            try {
                initialized = false;
            } catch (Exception e) {
                Log.e(e);
            }
        }        
    }
    
    public void doTask() throws Exception {
        // Nothing
    }

    @Override
    public void shutdown() {
        uninitialize();
        super.shutdown();
    }
    
    @Override
    public void notifyThreadFailed(String reason) {
        // Builds a message from the reason, the store's extended name, the terminal name and the
        // terminal id, e.g. "timeout - Store A: Till 1 (ID: 5)", and passes a fresh Exception as
        // the third argument.
        sendExceptionEmail(reason + " - " + store.getExtendedName() + ": " + terminal.getName() + " (ID: " + terminal.getId()+")", "", new Exception());
    }
    
    /**
     * Returns the ingredient's announcer name, adding a localized word when the selection's recipe
     * contains the ingredient. Change type 3 uses CHANGE_EXTRA, 2 uses CHANGE_LIGHT and 1 uses
     * CHANGE_NONE, each placed before the name; 4 puts CHANGE_ON_THE_SIDE after it; any other
     * change type keeps the plain name. When the recipe does not contain the ingredient and
     * selectedRecipe is given, that recipe's announcer name is used instead. The strings come from
     * the bundle for the store's announcer locale.
     */
    public static String toString(Store store, Selection selection, Ingredient ingredient, Recipe selectedRecipe) {
        String result = ingredient.getAnnouncerName();
        ResourceBundle resourceBundle = ResourceBundle.getInstance(store.getAnnouncerLocale());
        if (selection.getRecipe() != null && selection.getRecipe().contains(ingredient)) {
            switch (selection.getChangeType(ingredient)) {
                case 3:
                    result = resourceBundle.getString("CHANGE_EXTRA") + " " + ingredient.getAnnouncerName();
                    break;
                case 2:
                    result = resourceBundle.getString("CHANGE_LIGHT") + " " + ingredient.getAnnouncerName();
                    break;
                case 1:
                    result = resourceBundle.getString("CHANGE_NONE") + " " + ingredient.getAnnouncerName();
                    break;
                case 4:
                    // Example: change type 4 for an ingredient named Dressing gives "Dressing "
                    // followed by the CHANGE_ON_THE_SIDE text.
                    result = ingredient.getAnnouncerName() + " " + resourceBundle.getString("CHANGE_ON_THE_SIDE");
            }
        } else if (selectedRecipe != null) {
            result = selectedRecipe.getAnnouncerName();
        }
        return result;
    }
    
    /**
     * The vector is stored as the instruction's announcer list and matched with Vector.contains,
     * which compares by equals against Announcer objects. Its elements must therefore compare
     * equal to the announcers meant to receive the instruction. Instructions accumulate, and
     * nothing here removes them.
     */
    public void addKitchenInstruction(String kitchenInstruction, Vector announcerRemoteIds, boolean allAnnouncerStatusBold) {
        kitchenInstructions.addElement(new KitchenInstruction(kitchenInstruction, announcerRemoteIds, allAnnouncerStatusBold));
    }
    
    public boolean hasKitchenInstructions() {
        return kitchenInstructions.size() > 0;
    }
    
    /**
     * Stops at the first instruction that lists the announcer.
     */
    protected boolean kitchenInstructionsContains(Announcer announcer) {
        boolean result = false;
        Enumeration e = kitchenInstructions.elements();
        while (e.hasMoreElements() && !result) {
            KitchenInstruction ki = (KitchenInstruction)e.nextElement();
            if (ki.contains(announcer)) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Keeps the instructions in their original order; an announcer listed by none gets an empty
     * vector.
     */
    protected Vector getKitchenInstructions(Announcer announcer) {
        Vector result = new Vector();
        Enumeration e = kitchenInstructions.elements();
        while (e.hasMoreElements()) {
            KitchenInstruction ki = (KitchenInstruction)e.nextElement();
            if (ki.contains(announcer)) {
                result.addElement(ki);
            }
        }
        return result;
    }    
    
    ///////////////////////////////////////////////////////////////////////////
                
    protected class AnnouncerException extends Exception {

        /**
         * The reason code travels as the exception message and getReason parses it back, so a
         * reason of 7 becomes the message "7" and getReason returns 7.
         */
        public AnnouncerException(int reason) {
            super(String.valueOf(reason));
        }
                
        public int getReason() {
            return Integer.parseInt(getMessage());
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    
    public class KitchenInstruction {

        protected String instruction = null;
        /**
         * Replaced by the constructor's vector, which is kept as the same object, not copied.
         */
        protected Vector<Announcer> announcers = new Vector();
        /**
         * Carries the allAnnouncerStatusBold flag passed to addKitchenInstruction.
         */
        protected boolean bold = false;

        public KitchenInstruction(String instruction, Vector<Announcer> announcers, boolean bold) {
            this.instruction = instruction;
            this.announcers = announcers;
            this.bold = bold;
        }
        
        public boolean contains(Announcer announcer) {
            return announcers.contains(announcer);
        }

        public String getInstruction() {
            return instruction;
        }

        public boolean isBold() {
            return bold;
        }        
    }

    ///////////////////////////////////////////////////////////////////////////
    
    public class NameChange {
        /**
         * Holds the previous name, taken from the backup order, and the incoming order's new name.
         */
        String oldName;
        String newName;
        
        NameChange(String oldName, String newName) {
            this.oldName = oldName;
            this.newName = newName;
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Default announcer worker; its announce methods do nothing.
     */
    public class AnnouncerWorker {
        
        /**
         * Chooses exactly one grouping. Grouping by recipe group, or by group of recipe groups,
         * wins over the seat and course flags. Otherwise, both flags together group by course and
         * then seat, one flag alone groups by that key, and neither flag sends all items in one
         * call. Each path starts ticket numbering at 0, and the ticket count it returns is
         * discarded.
         */
        public void announce(ManagedOrder order, ManagedOrder.AnnouncerOrder announcerOrder, boolean seatViewEnabled, boolean courseViewEnabled, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean reset) throws Exception {
            if (announcerOrder.getAnnouncer().getGroupBy() == Announcer.GROUP_BY_RECIPE_GROUP || announcerOrder.getAnnouncer().getGroupBy() == Announcer.GROUP_BY_RECIPE_GROUP_GROUP) {
                processAnnouncerItemsByRecipeGroup(order, announcerOrder, announcerOrder.getAnnouncerItems(), (short)0, seatViewEnabled, courseViewEnabled, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, reset);
            } else if (seatViewEnabled && courseViewEnabled) {
                processAnnouncerItemsByCourseAndSeat(order, announcerOrder, announcerOrder.getAnnouncerItems(), (short)0, seatViewEnabled, courseViewEnabled, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, reset);
            } else if (courseViewEnabled) {
                processAnnouncerItemsByCourse(order, announcerOrder, announcerOrder.getAnnouncerItems(), (short)0, seatViewEnabled, courseViewEnabled, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, reset);
            } else if (seatViewEnabled) {
                processAnnouncerItemsBySeat(order, announcerOrder, announcerOrder.getAnnouncerItems(), (short)0, seatViewEnabled, courseViewEnabled, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, reset);
            } else {
                announce(order, announcerOrder, announcerOrder.getAnnouncerItems(), (short)0, seatViewEnabled, courseViewEnabled, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, reset);
            }            
        }
        
        /**
         * Sends one call per seat in ascending seat order. ticketNumber sums the tickets each call
         * reports, so the next seat starts after them: if seat 1 returns 2 tickets, seat 2 is
         * announced with startingIndex + 2. The total is returned as a short.
         */
        protected short processAnnouncerItemsBySeat(ManagedOrder order, ManagedOrder.AnnouncerOrder announcerOrder, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, short startingIndex, boolean seatViewEnabled, boolean courseViewEnabled, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean reset) throws Exception {
            short ticketNumber = 0;
            Iterator<Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> i = getAnnouncerItemsBySeat(announcerItems).values().iterator();
            while (i.hasNext()) {
                ticketNumber += announce(order, announcerOrder, i.next(), (short)(startingIndex + ticketNumber), seatViewEnabled, courseViewEnabled, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, reset);
            }
            return ticketNumber;
        }                

        /**
         * Uses the same accumulation as the seat grouping, with one call per course in ascending
         * course order.
         */
        protected short processAnnouncerItemsByCourse(ManagedOrder order, ManagedOrder.AnnouncerOrder announcerOrder, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, short startingIndex, boolean seatViewEnabled, boolean courseViewEnabled, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean reset) throws Exception {
            short ticketNumber = 0;
            Iterator<Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> i = getAnnouncerItemsByCourse(announcerItems).values().iterator();
            while (i.hasNext()) {
                ticketNumber += announce(order, announcerOrder, i.next(), (short)(startingIndex + ticketNumber), seatViewEnabled, courseViewEnabled, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, reset);
            }
            return ticketNumber;
        }                

        /**
         * Makes one call per course in ascending order. Inside a course the items are regrouped by
         * seat and flattened, so a course holding items for seat 2 and then seat 1 is sent as the
         * seat 1 items followed by the seat 2 items.
         */
        protected short processAnnouncerItemsByCourseAndSeat(ManagedOrder order, ManagedOrder.AnnouncerOrder announcerOrder, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, short startingIndex, boolean seatViewEnabled, boolean courseViewEnabled, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean reset) throws Exception {
            short ticketNumber = 0;
            Iterator<Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> i = getAnnouncerItemsByCourse(announcerItems).values().iterator();
            while (i.hasNext()) {
                Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> v = new Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>();
                Iterator<Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> j = getAnnouncerItemsBySeat(i.next()).values().iterator();
                while (j.hasNext()) {
                    v.addAll(j.next());
                }
                ticketNumber += announce(order, announcerOrder, v, (short)(startingIndex + ticketNumber), seatViewEnabled, courseViewEnabled, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, reset);
            }
            return ticketNumber;
        }                

        /**
         * Sends one call per group name in the TreeMap's sorted order, passing the name to the
         * group-aware overload and accumulating ticket counts as the other groupings do.
         */
        protected short processAnnouncerItemsByRecipeGroup(ManagedOrder order, ManagedOrder.AnnouncerOrder announcerOrder, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, short startingIndex, boolean seatViewEnabled, boolean courseViewEnabled, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean reset) throws Exception {
            TreeMap<String, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> groups = getAnnouncerItemsByRecipeGroup(announcerOrder.getAnnouncer(), announcerItems);
            short ticketNumber = 0;
            Iterator<String> i = groups.keySet().iterator();
            while (i.hasNext()) {
                String groupName = i.next();
                ticketNumber += announce(order, announcerOrder, groupName, groups.get(groupName), (short)(startingIndex + ticketNumber), seatViewEnabled, courseViewEnabled, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, reset);
            }
            return ticketNumber;                        
        }
        
        /**
         * The default sends nothing and reports zero tickets, so every grouping loop above passes
         * startingIndex 0 to each group.
         */
        public short announce(ManagedOrder order, ManagedOrder.AnnouncerOrder announcerOrder, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, short startingIndex, boolean seatViewEnabled, boolean courseViewEnabled, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean reset) throws Exception {
            // Do nothing.
            return 0;
        }
        
        public short announce(ManagedOrder order, ManagedOrder.AnnouncerOrder announcerOrder, String groupName, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems, short startingIndex, boolean seatViewEnabled, boolean courseViewEnabled, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean reset) throws Exception {
            // Do nothing.
            return 0;
        }

        public void announce(Announcer announcer, Vector<KitchenInstruction> kitchenInstructions, CustomerOrder order) throws Exception {
            // Do nothing.
        }
        
        public void announce(Announcer announcer, TreeSet<Integer> courses, ArrayList<Integer> announcedCourses, CustomerOrder order) throws Exception {
            // Do nothing.
        }
        
        /**
         * Buckets items by seat in a TreeMap, so seats come out in ascending order; within a seat
         * the items keep their input order.
         */
        protected TreeMap<Integer, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> getAnnouncerItemsBySeat(Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems) {
            TreeMap<Integer, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> result = new TreeMap<Integer, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>>();
            Enumeration<ManagedOrder.AnnouncerOrder.AnnouncerItem> e = announcerItems.elements();
            while (e.hasMoreElements()) {
                ManagedOrder.AnnouncerOrder.AnnouncerItem item = e.nextElement();
                Integer seat = item.getSelection().getSeat();
                Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> temp = result.get(seat);
                if (temp == null) {
                    temp = new Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>();
                    result.put(seat, temp);
                }
                temp.addElement(item);
            }                
            return result;
        }

        /**
         * Works like getAnnouncerItemsBySeat but keys on the selection's course.
         */
        protected TreeMap<Integer, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> getAnnouncerItemsByCourse(Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems) {
            TreeMap<Integer, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> result = new TreeMap<Integer, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>>();
            Enumeration<ManagedOrder.AnnouncerOrder.AnnouncerItem> e = announcerItems.elements();
            while (e.hasMoreElements()) {
                ManagedOrder.AnnouncerOrder.AnnouncerItem item = e.nextElement();
                Integer course = item.getSelection().getCourse();
                Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> temp = result.get(course);
                if (temp == null) {
                    temp = new Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>();
                    result.put(course, temp);
                }
                temp.addElement(item);
            }                
            return result;
        }
        
        /**
         * Combo lines are not placed in a group themselves. Instead, each child's quantity is
         * multiplied by the combo's, its parent link is cleared, and the children's groups are
         * merged into the result. Example: a combo line of quantity 2 with a child of quantity 1
         * puts that child, now quantity 2, under its own group. These changes are made on the
         * items themselves, so they persist after the call.
         */
        protected TreeMap<String, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> getAnnouncerItemsByRecipeGroup(Announcer announcer, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> announcerItems) {
            TreeMap<String, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> result = new TreeMap<String, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>>();
            Enumeration<ManagedOrder.AnnouncerOrder.AnnouncerItem> e = announcerItems.elements();
            while (e.hasMoreElements()) {
                ManagedOrder.AnnouncerOrder.AnnouncerItem item = e.nextElement();
                RecipeGroup recipeGroup = null;
                boolean combo = item.getSelection() instanceof ComboSelection;
                if (combo) {
                    Iterator<ManagedOrder.AnnouncerOrder.AnnouncerItem> i = item.getAnnouncerItems().iterator();
                    while (i.hasNext()) {
                        ManagedOrder.AnnouncerOrder.AnnouncerItem comboItem = i.next();
                        comboItem.setQuantity(item.getQuantity() * comboItem.getQuantity());
                        comboItem.setParent(null);
                    }
                    // Combo children are grouped by their own recipe groups.
                    TreeMap<String, Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>> temp = getAnnouncerItemsByRecipeGroup(announcer, item.getAnnouncerItems());
                    for (String s : temp.keySet()) {
                        Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> temp2 = result.get(s);
                        if (temp2 == null) {
                            temp2 = new Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>();
                            result.put(s, temp2);
                        }
                        temp2.addAll(temp.get(s));
                    }                    
                } else {                
                    // Items without a recipe, or whose recipe has no group in the store, fall into
                    // the empty-string group, which sorts before every named group.
                    if (item.getSelection().getRecipe() != null) {
                        recipeGroup = (RecipeGroup)store.getRecipeGroup(item.getSelection().getRecipe());
                    }                    
                    // GROUP_BY_RECIPE_GROUP keys by the group's name; any other groupBy value that
                    // reaches here keys by the group's getGroup value.
                    String recipeGroupName = recipeGroup == null ? "" : announcer.getGroupBy() == Announcer.GROUP_BY_RECIPE_GROUP ? recipeGroup.getName() : recipeGroup.getGroup();            
                    Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem> temp = result.get(recipeGroupName);
                    if (temp == null) {
                        temp = new Vector<ManagedOrder.AnnouncerOrder.AnnouncerItem>();
                        result.put(recipeGroupName, temp);
                    }                    
                    temp.addElement(item);
                }
            }
            return result;
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * A copy of an order together with what has been announced to each announcer.
     */
    public class ManagedOrder extends MappableAdapter implements Comparable {
        
        /**
         * Constructor for DB communication.
         */
        public ManagedOrder() {
            super();
        }                
        
        public ManagedOrder(CustomerOrder order) {
            super();
            // Keeps the result of cloneOrder, which release later releases.
            this.order = Manager.getOrderManager().cloneOrder(order);
        }

        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            // Restores the order through a new CustomerOrder bound to the store with id -1, then
            // the stored map, and appends each stored temporary selection; both steps run while
            // holding this object's monitor.
            super.read(factory, map);

            synchronized(this) {
                if (map.get("order") != null) {
                    order = new CustomerOrder(store, -1L);
                    order.read(factory, (Map)map.get("order"));
                }
                if (map.get("temporary") != null) {
                    for(Map s : (ArrayList<Map>)map.get("temporary")) {
                        this.temporary.add(factory.create(Selection.class, s));
                    }
                }
            }
        }

        @Override
        public Map write(MappingFactory factory, boolean includeNullValues) {
            // Writes the order and, when any exist, the temporary selections, under the same keys
            // that read expects.
            Map map = super.write(factory, includeNullValues);

            if (order != null) {
                map.put("order", order.write(factory, includeNullValues));
            }
            
            if (!temporary.isEmpty()) {
                ArrayList a = new ArrayList();
                map.put("temporary", a);
                Enumeration<Selection> e = temporary.elements();
                while (e.hasMoreElements()) {
                    a.add(e.nextElement().write(factory, includeNullValues));
                }                    
            }

            return map;
        }
        
        public class AnnouncerOrder {

            private transient Vector<Announcer> dependentAnnouncers = null;
            private Announcer announcer = null;
            /**
             * Top-level lines for this announcer; nested lines live in each AnnouncerItem's own
             * vector.
             */
            private Vector<AnnouncerItem> announcerItems = new Vector<AnnouncerItem>();
            
            public AnnouncerOrder(Announcer announcer) {
                super();
                this.announcer = announcer;
            }

            public Announcer getAnnouncer() {
                return announcer;
            }
            
            /**
             * Returns the enclosing ManagedOrder's current order, which changes when a forced
             * announce swaps in a new copy.
             */
            public CustomerOrder getOrder() {
                return order;
            }
            
            /**
             * Sums the quantities of every line and nested line that is not REMOVED and has the
             * selection's remote id. Example: lines ADDED 2 and CHANGED 1 for the selection, plus
             * a REMOVED -1, give 3.
             */
            public int getAnnouncerQuantity(Selection selection) {
                int result = 0;
                for (Enumeration<AnnouncerItem> e = announcerItems.elements(); e.hasMoreElements();) {
                    result += e.nextElement().getAnnouncedQuantity(selection);
                }
                return result;
            }
           
            /**
             * Rebuilds this announcer's lines for the current order and returns true when any
             * lines remain. Two conditions must both hold. First, the announcer already has lines,
             * the order belongs to it, or selections were deleted. Second, the announcer has no
             * lines yet, the backup reports the order updated, or selections were deleted.
             * Example: an announcer that already has lines, with no update and no deletion,
             * returns false and keeps its lines unchanged.
             */
            public boolean announce(AnnouncerWorker announcerWorker, OrderBackupManager orderBackupManager, TreeSet<Integer> coursesLinkedToTicket, CustomerOrder order, boolean seatWiseView, boolean courseWiseView, boolean hideDeleted, boolean showComboName, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean ignoreSeatChange, boolean ignoreCourseChange) throws Exception {
                boolean boardMember = isAnnounced(announcer);
                Vector deletedSelections = orderBackupManager == null ? null : orderBackupManager.getDeletedSelectionsVector(order);
                if ((boardMember || announcer.belongsToAnnouncer(store, order) || (deletedSelections != null && deletedSelections.size() > 0)) && (!boardMember || (orderBackupManager != null && orderBackupManager.isUpdated(order, true, false, false, false, true, false, false, false, false, false, true, true, true, false, false, false, true, true)) || (deletedSelections != null && deletedSelections.size() > 0))) {
                    Vector updatedSelections = new Vector();
                    // Backup copies of deleted selections become temporary selections processed
                    // with temp set, which turns them into negative REMOVED lines. A deleted
                    // selection whose parent selection is also deleted is skipped, so only the
                    // topmost deleted selection is processed here.
                    if (deletedSelections != null) {
                        Enumeration e = deletedSelections.elements();
                        while (e.hasMoreElements()) {
                            Selection selection = (Selection)e.nextElement();
                            Selection backupSelection = orderBackupManager == null ? null : orderBackupManager.getBackupOrderSelection(selection);
                            if (backupSelection != null && (!(selection.getParent() instanceof Selection) || !deletedSelections.contains((Selection)selection.getParent()))) {
                                updatedSelections.addElement(addTemporary(backupSelection));
                            }
                        }
                    }
                    // Live selections are processed before the deleted ones, and the courses each
                    // pass reports are added to the caller's set for this announcer.
                    coursesLinkedToTicket.addAll(processSelection(order.getSelections(), seatWiseView, courseWiseView, showComboAbsoluteQuantities, showComboAllItems, ignoreSeatChange, ignoreCourseChange, orderBackupManager, false));
                    coursesLinkedToTicket.addAll(processSelection(updatedSelections, seatWiseView, courseWiseView, showComboAbsoluteQuantities, showComboAllItems, ignoreSeatChange, ignoreCourseChange, orderBackupManager, true));
                    // Drops lines that no longer apply before any merging or splitting.
                    cleanupAnnouncerItems(announcerItems);
                    // Without bump support, announcers that want merged lines have equivalent
                    // lines combined; otherwise, announcers that want unit lines have them split
                    // into lines of 1 or -1. Aggregation is checked first, so an announcer wanting
                    // both is only aggregated.
                    if (!bumpSupport && announcer.needsAggregateItems(store)) {
                        aggregateItems();
                    } else if (!bumpSupport && announcer.needsSeparateItems(store)) {
                        separateItems(showComboAbsoluteQuantities);
                    }
                    // The worker is null on the process path, which only computes lines; the reset
                    // argument sent to it here is always false.
                    if (announcerWorker != null) {
                        announcerWorker.announce(ManagedOrder.this, this, seatWiseView, courseWiseView, hideDeleted, showComboName, showComboAbsoluteQuantities, showComboAllItems, false);
                    }
                    // Registering this AnnouncerOrder in the enclosing announcers table makes
                    // isAnnounced true for later rounds. Under bump support, that changes the
                    // status given to new selections from REGULAR to ADDED.
                    if (announcerItems.size() > 0) {
                        announcers.put(announcer, this);   
                        return true;
                    }
                    return false;
                }
                return false;
            }
            
            /**
             * Creates a copy tied to this order for a line that must outlive the live selection.
             * Main selections go through cloneSelection, and side selections are copied into a new
             * SideSelection. The copy's quantity is set to the source's absolute quantity, and the
             * copy is kept in temporary so releaseTemporary releases it.
             */
            protected Selection addTemporary(Selection selection) {
                Selection temp = null;
                if (selection instanceof com.selnoto.MainSelection) {
                    temp = (Selection)Manager.getOrderManager().cloneSelection(order, (com.selnoto.MainSelection)selection, true);
                } else if (selection instanceof SideSelection) {
                    temp = new SideSelection(order);
                    temp.copySelectionProperties(selection);
                }
                temp.setQuantity(selection.getAbsoluteQuantity());
                temporary.addElement(temp);
                return temp;
            }
            
            /**
             * A line whose selection belongs to a different order object is kept only if it is
             * REMOVED; a line of the current order is kept only if its quantity is non-zero.
             * Orders are compared by identity, and this.order is replaced on each forced announce,
             * so lines not rebound by setSelection during matching are dropped unless REMOVED.
             * Children are cleaned recursively, and a kept combo line whose children are all gone
             * is removed too.
             */
            public void cleanupAnnouncerItems(Vector<AnnouncerItem> announcerItems) {                
                Iterator<AnnouncerItem> i = announcerItems.iterator();
                while (i.hasNext()) {
                    AnnouncerItem item = i.next();
                    boolean retained = false;
                    if (item.getSelection().getOrder() != order) {
                        if (item.getStatus() == AnnouncerItem.REMOVED) {
                            retained = true;
                        } else {                                    
                            i.remove();
                        }
                    } else {                                    
                        if (item.getQuantity() == 0) {
                            i.remove();
                        } else {
                            retained = true;
                        }
                    }
                    cleanupAnnouncerItems(item.getAnnouncerItems());
                    // The retained test prevents a second Iterator.remove on a line already
                    // removed above, which the iterator would reject with IllegalStateException.
                    if (retained && item.getAnnouncerItems().isEmpty() && item.getSelection() instanceof ComboSelection) {
                        i.remove();
                    }
                }
            }
            
            public Vector<AnnouncerItem> getAnnouncerItems() {
                return announcerItems;
            }
            
            public boolean contains(Selection selection) {
                boolean result = false;
                Enumeration<AnnouncerItem> e = announcerItems.elements();
                while (e.hasMoreElements() && !result) {
                    AnnouncerItem item = e.nextElement();
                    if (item.contains(selection)) {
                        result = true;
                    }
                }        
                return result;
            }

            public boolean contains(String remoteId) {
                boolean result = false;
                Enumeration<AnnouncerItem> e = announcerItems.elements();
                while (e.hasMoreElements() && !result) {
                    if (e.nextElement().contains(remoteId)) {
                        result = true;
                    }
                }        
                return result;
            }
            
            public void add(AnnouncerItem item) {
                announcerItems.addElement(item);
            }

            /**
             * Top-level lines get no parent link, while AnnouncerItem.add sets one;
             * processExistingAnnouncerItems relies on a null parent to tell top-level lines from
             * combo children.
             */
            public AnnouncerItem add(Selection selection, int quantity, int status, boolean updated, boolean quantityChangeOnly) {
                AnnouncerItem result = new AnnouncerItem(selection, quantity, status, updated, quantityChangeOnly);
                announcerItems.addElement(result);
                return result;
            }
            
            /**
             * A null parent adds the line at top level; otherwise the line becomes a child of
             * parent.
             */
            public AnnouncerItem add(AnnouncerItem parent, Selection selection, int quantity, int status, boolean updated, boolean quantityChangeOnly) {
                if (parent == null) {
                    return add(selection, quantity, status, updated, quantityChangeOnly);
                }
                return parent.add(selection, quantity, status, updated, quantityChangeOnly);
            }
            
            /**
             * Inserts a selection before index position.
             */
            public AnnouncerItem insert(Selection selection, int quantity, int status, boolean updated, boolean quantityChangeOnly, int index) {
                // index may equal the size, which appends; a larger index makes insertElementAt
                // throw ArrayIndexOutOfBoundsException.
                AnnouncerItem result = new AnnouncerItem(selection, quantity, status, updated, quantityChangeOnly);
                announcerItems.insertElementAt(result, index);
                return result;
            }
            
            public AnnouncerItem insert(AnnouncerItem parent, Selection selection, int quantity, int status, boolean updated, boolean quantityChangeOnly, int index) {
                if (parent == null) {
                    return insert(selection, quantity, status, updated, quantityChangeOnly, index);
                }
                return parent.insert(selection, quantity, status, updated, quantityChangeOnly, index);
            }

            public boolean remove(AnnouncerItem item) {
                return announcerItems.remove(item);
            }

            public Vector getDependentAnnouncers() {
                return dependentAnnouncers;
            }

            /**
             * Processes each selection independently and returns the union of the course numbers
             * they report.
             */
            protected TreeSet<Integer> processSelection(Iterable<? extends Selection> selections, boolean seatWiseView, boolean courseWiseView, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean ignoreSeatChange, boolean ignoreCourseChange, OrderBackupManager orderBackupManager, boolean temp) throws Exception {
                TreeSet<Integer> result = new TreeSet<Integer>();
                for(Selection s : selections) {
                    result.addAll(processSelection(s, seatWiseView, courseWiseView, showComboAbsoluteQuantities, showComboAllItems, ignoreSeatChange, ignoreCourseChange, orderBackupManager, temp));
                }
                return result;
            }
            
            protected TreeSet<Integer> processSelection(Selection selection, boolean seatWiseView, boolean courseWiseView, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean ignoreSeatChange, boolean ignoreCourseChange, OrderBackupManager orderBackupManager, boolean temp) throws Exception {
                return processSelection(null, selection, seatWiseView, courseWiseView, showComboAbsoluteQuantities, showComboAllItems, ignoreSeatChange, ignoreCourseChange, orderBackupManager, temp);                
            }
            
            /**
             * Adds lines for one selection and, through recursion, for its combo children or
             * sides, and returns the courses that should be linked to the ticket.
             * parentAnnouncerItem is the combo line that new lines hang under, or null for top
             * level. temp marks a copy of a deleted selection, which counts as quantity zero and
             * becomes a REMOVED line.
             */
            protected TreeSet<Integer> processSelection(AnnouncerItem parentAnnouncerItem, Selection selection, boolean seatWiseView, boolean courseWiseView, boolean showComboAbsoluteQuantities, boolean showComboAllItems, boolean ignoreSeatChange, boolean ignoreCourseChange, OrderBackupManager orderBackupManager, boolean temp) throws Exception {
                TreeSet<Integer> result = new TreeSet<Integer>();
                // A selection that does not belong to the announcer is skipped along with
                // everything under it, unless showComboAllItems is set and the selection is a
                // combo child.
                if (announcer.belongsToAnnouncer(store, selection) || (showComboAllItems && selection.getParent() instanceof ComboSelection)) {
                    
                    Selection backupSelection = orderBackupManager == null ? null : orderBackupManager.getBackupOrderSelection(selection);
                    // Seat and course differences are compared only when the store does not ignore
                    // them.
                    boolean changeTypeUpdated = orderBackupManager == null ? false : orderBackupManager.isUpdated(selection, false, false, false, true, false, false, !ignoreSeatChange, !ignoreCourseChange, false);                            
                    
                    // isEquivalent starts true for a selection with no backup. With a backup, it
                    // is true only when the change type or the absolute quantity moved while the
                    // selection otherwise matches: quantity 2 to 3 with the same options gives
                    // true, and an unchanged selection gives false.
                    boolean isEquivalent = backupSelection == null;
                    if (!isEquivalent) {
                        isEquivalent = (changeTypeUpdated || selection.getAbsoluteQuantity() != backupSelection.getAbsoluteQuantity()) && selection.isEquivalent(backupSelection, false, false, false, false, false, false, !ignoreSeatChange, !ignoreCourseChange, false);
                    }                    
                    int selectionAnnouncerQuantity = temp ? 0 : selection.getAbsoluteQuantity();
                    // For main selections the match is rechecked on a clone carrying the backup
                    // quantity, with one comparison flag switched on, so both sides carry the same
                    // quantity for this second comparison; the clone is released right after.
                    if (isEquivalent && backupSelection != null && selection instanceof com.selnoto.MainSelection) {
                        Selection cloned = (Selection)Manager.getOrderManager().cloneSelection(order, (com.selnoto.MainSelection)selection, true);
                        cloned.setQuantity(backupSelection.getQuantity());
                        isEquivalent = cloned.isEquivalent(backupSelection, false, false, false, true, false, false, !ignoreSeatChange, !ignoreCourseChange, false);
                        cloned.release();
                    }                    
                    // A line is created for combos, for selections that pass the announcer's check
                    // called with false, and for combo children shown in full. Other main
                    // selections create no line, but their sides are still walked below.
                    if ((selection instanceof ComboSelection) || announcer.belongsToAnnouncer(store, selection, false) || (showComboAllItems && selection.getParent() instanceof ComboSelection)) {
                        // removed means a live selection that has a backup but nothing announced
                        // for it now; its line then carries the backup's absolute quantity.
                        // Example: a backup quantity of 2 with no current lines gives a BUMPED
                        // line of 2 under bump support.
                        boolean removed = !temp && backupSelection != null && getAnnouncerQuantity(backupSelection) == 0 ? true : false;
                        int announcerQuantity = removed ? backupSelection.getAbsoluteQuantity() : 0;

                        boolean found = false;
                        // Under bump support, live selections first adjust lines already on the
                        // announcer. found is true only when the selection was added as a child of
                        // an existing combo line, in which case nothing more is added here.
                        if (bumpSupport && !temp) {
                            found = processExistingAnnouncerItems(selection, parentAnnouncerItem, announcerItems, selectionAnnouncerQuantity, changeTypeUpdated, isEquivalent, ignoreSeatChange, ignoreCourseChange, removed, orderBackupManager);
                        }
                        AnnouncerItem announcerItem = null;
                        if (!found) {
                            if (bumpSupport && removed) {
                                announcerItem = add(parentAnnouncerItem, selection, announcerQuantity, AnnouncerItem.BUMPED, changeTypeUpdated, isEquivalent);                                
                            } else if (temp) {
                                // A deleted copy becomes a top-level REMOVED line with its negated
                                // quantity, e.g. -2 for a deleted quantity of 2.
                                add(null, selection, -selection.getAbsoluteQuantity(), AnnouncerItem.REMOVED, changeTypeUpdated, isEquivalent);
                            } else if (backupSelection == null && (!selection.isHold() || announcer.isIgnoreHold())) {
                                if (!selection.isSplitItem() || announcer.getAnnouncerStatus(selection, 0) == null) {
                                    if (courseWiseView && announcer.isIgnoreHold()) {
                                        result.add(selection.getCourse());
                                    }
                                    // Under bump support, the first round for an announcer marks
                                    // lines REGULAR and later rounds mark them ADDED; without bump
                                    // support, new selections are always ADDED.
                                    announcerItem = add(parentAnnouncerItem, selection, selectionAnnouncerQuantity, bumpSupport && !isAnnounced(announcer) ? AnnouncerItem.REGULAR : AnnouncerItem.ADDED, changeTypeUpdated, isEquivalent);
                                }
                            } else {
                                // Reached for selections that have a backup, or for held
                                // selections the announcer does not ignore; isAnnounced decides
                                // whether any line is written.
                                boolean isAnnounced = false;

                                // Announcers that are not changes-only always list the selection,
                                // and so do changes-only ones when the backup was not on hold.
                                if (!announcer.isChangesOnly() || (backupSelection != null && backupSelection.getHold() == null)) {
                                    isAnnounced = true;
                                } else if (backupSelection != null && backupSelection.getHold() != null && (!selection.isHold() || announcer.isIgnoreHold())) {                                                                                                        
                                    if (!Boolean.parseBoolean(store.getParam("ANNOUNCER_DISABLE_TIMED_HOLD"))) {
                                        if (announcer.getAnnouncerStatus(selection, 0) != null) {                                          
                                            if (changeTypeUpdated || selection.getAnnouncerQuantity(announcer) >= selectionAnnouncerQuantity) {
                                                isAnnounced = changeTypeUpdated;
                                            } else {
                                                isAnnounced = true;
                                                isEquivalent = true;
                                            }
                                        } else if (selection.getOrder().isMaster()) {
                                            isAnnounced = true;
                                            isEquivalent = true;
                                        }
                                    } else {
                                        isAnnounced = true;
                                    }
                                    // Under course view with holds ignored, an unheld selection
                                    // links its course in three cases: it has no hold and at most
                                    // one status; it has a hold but no status; or its latest
                                    // status was created before the hold time, with milliseconds
                                    // stripped.
                                    if (courseWiseView && announcer.isIgnoreHold() && !selection.isHold()) {
                                        TreeSet<AnnouncerStatus> announcerStatusForAnnouncer = announcer.getAllAnnouncerStatus(selection);
                                        if ((selection.getHold() == null && announcerStatusForAnnouncer.size() <= 1) || (selection.getHold() != null && announcerStatusForAnnouncer.isEmpty()) || (selection.getHold() != null && !announcerStatusForAnnouncer.isEmpty() && (announcerStatusForAnnouncer.last().getLocalCreated() < DateUtils.stripMillis(selection.getHold().getTime())))) {
                                            result.add(selection.getCourse());
                                        }
                                    }
                                }
                                                                
                                if (isAnnounced) {
                                    // With bump support a decrease is announced as a removed line with a negative quantity.
                                    if (bumpSupport) {
                                        // Only the gap between what is now ordered and what the
                                        // announcer already shows is written. Example: 2 shown and
                                        // 5 ordered adds an ADDED line of 3, while 2 shown and 1
                                        // ordered adds a top-level REMOVED line of -1 on a
                                        // temporary copy.
                                        if (getAnnouncerQuantity(selection) != selectionAnnouncerQuantity) {
                                            int quantityDifference = selectionAnnouncerQuantity - getAnnouncerQuantity(selection);
                                            if (quantityDifference >= 0) {
                                                announcerItem = add(parentAnnouncerItem, selection, quantityDifference, AnnouncerItem.ADDED, changeTypeUpdated, isEquivalent);
                                            } else {
                                                add(null, addTemporary(selection), quantityDifference, AnnouncerItem.REMOVED, changeTypeUpdated, isEquivalent);
                                            }
                                        }
                                    } else {
                                        // Without bump support, the full current quantity is
                                        // relisted each round, and a drop from the backup also
                                        // adds a REMOVED line for the difference. Example: backup
                                        // 3 and now 1 gives REMOVED -2 plus a line of 1. Combo
                                        // lines are CHANGED when the quantity moved, other lines
                                        // when the change type moved, and the rest are REGULAR.
                                        if (!announcer.isChangesOnly()) {
                                            int quantityDifference = selectionAnnouncerQuantity - (backupSelection == null ? 0 : backupSelection.getAbsoluteQuantity());
                                            if (quantityDifference < 0) {
                                                add(null, addTemporary(selection), quantityDifference, AnnouncerItem.REMOVED, changeTypeUpdated, isEquivalent);
                                            }                          
                                            announcerItem = add(parentAnnouncerItem, selection, selectionAnnouncerQuantity, selection instanceof ComboSelection ? quantityDifference == 0 ? AnnouncerItem.REGULAR : AnnouncerItem.CHANGED : !changeTypeUpdated ? AnnouncerItem.REGULAR : AnnouncerItem.CHANGED, changeTypeUpdated, isEquivalent);
                                        } else {
                                            // For changes-only announcers, a selection just
                                            // released from hold counts its whole quantity as new;
                                            // otherwise the difference from the backup is used.
                                            // Example: released from hold with quantity 2 gives a
                                            // difference of 2.
                                            boolean holdChanged = selection.getHold() == null && backupSelection.getHold() != null;
                                            int quantityDifference = holdChanged ? selectionAnnouncerQuantity : (selectionAnnouncerQuantity - backupSelection.getAbsoluteQuantity());
                                            // A non-equivalent change of type gives new-items-only
                                            // announcers just the increase. Other announcers get
                                            // the whole backup removed and the full new quantity
                                            // added, or, when the quantity fell, only a REMOVED
                                            // line for the fall. A non-equivalent selection
                                            // without a change-type update writes nothing.
                                            if (!isEquivalent && !holdChanged) {
                                                if (changeTypeUpdated) {
                                                    if (announcer.isNewItemsOnly()) {
                                                        if (quantityDifference > 0) {
                                                            announcerItem = add(parentAnnouncerItem, selection, quantityDifference, AnnouncerItem.ADDED, changeTypeUpdated, isEquivalent);
                                                        }
                                                    } else {
                                                        if (quantityDifference >= 0) {
                                                            add(null, addTemporary(backupSelection), -backupSelection.getAbsoluteQuantity(), AnnouncerItem.REMOVED, changeTypeUpdated, isEquivalent);
                                                            announcerItem = add(parentAnnouncerItem, selection, selectionAnnouncerQuantity, AnnouncerItem.ADDED, changeTypeUpdated, isEquivalent);
                                                        } else {
                                                            add(null, addTemporary(backupSelection), quantityDifference, AnnouncerItem.REMOVED, changeTypeUpdated, isEquivalent);
                                                        }
                                                    }
                                                }
                                            } else if (quantityDifference == 0) {
                                                announcerItem = add(parentAnnouncerItem, selection, selectionAnnouncerQuantity, AnnouncerItem.ADDED, changeTypeUpdated, isEquivalent);
                                            } else if (quantityDifference > 0) {
                                                announcerItem = add(parentAnnouncerItem, selection, quantityDifference, AnnouncerItem.ADDED, changeTypeUpdated, isEquivalent);
                                            } else if (!announcer.isNewItemsOnly()) {
                                                add(null, addTemporary(backupSelection), quantityDifference, AnnouncerItem.REMOVED, changeTypeUpdated, isEquivalent); 
                                            }
                                        }
                                    }
                                }                                        
                            }
                        }                                                

                        // Combo children hang under the combo's new line, or under the inherited
                        // parent when no line was created for the combo this round.
                        if (selection instanceof ComboSelection) {
                            Iterator<com.selnoto.MainSelection> i = ((ComboSelection)selection).getSelections().iterator();
                            while (i.hasNext()) {
                                com.selnoto.MainSelection child = i.next();
                                result.addAll(processSelection(announcerItem == null ? parentAnnouncerItem : announcerItem, child, seatWiseView, courseWiseView, showComboAbsoluteQuantities, showComboAllItems, ignoreSeatChange, ignoreCourseChange, orderBackupManager, temp));
                            }
                        }
                    } else if (selection instanceof com.selnoto.MainSelection) {
                        Iterator<com.selnoto.MainSelection.Side> i = ((com.selnoto.MainSelection)selection).getSides().iterator();
                        while (i.hasNext()) {
                            com.selnoto.MainSelection.Side side = i.next();
                            result.addAll(processSelection(parentAnnouncerItem, (SideSelection)side.getSelection(), seatWiseView, courseWiseView, showComboAbsoluteQuantities, showComboAllItems, ignoreSeatChange, ignoreCourseChange, orderBackupManager, temp));
                        }
                    }
                }
                return result;
            }
            
            /**
             * Walks the lines from last to first, recursing into each line's children, and adjusts
             * those whose selection has the same remote id. index is how much more is shown than
             * is now wanted, so the latest lines are reduced first: 5 shown and 3 wanted gives
             * index 2. A matching line is rebound to the live selection, which keeps it through
             * cleanupAnnouncerItems. Returns true only when the selection was added as a new child
             * of an existing combo line.
             */
            public boolean processExistingAnnouncerItems(Selection selection, AnnouncerItem parent, Vector<AnnouncerItem> announcerItems, int announcerQuantity, boolean changeTypeUpdated, boolean isEquivalent, boolean ignoreSeatChange, boolean ignoreCourseChange, boolean removed, OrderBackupManager orderBackupManager) {
                boolean result = false;
                ComboSelection comboSelection = null;
                int currentIndex = announcerItems.size();
                int index = getAnnouncerQuantity(selection) > announcerQuantity ? getAnnouncerQuantity(selection) - announcerQuantity : 0;
                while (currentIndex > 0) {
                    AnnouncerItem currentAnnouncerItem = announcerItems.elementAt(currentIndex - 1);
                    // Nested lines are treated as combo children: the parent line's selection is
                    // cast to ComboSelection, so any other parent selection type would throw
                    // ClassCastException.
                    comboSelection = currentAnnouncerItem.getParent() == null ? null : (ComboSelection)currentAnnouncerItem.getParent().getSelection();
                    boolean changeTypeUpdatedForParent = orderBackupManager != null && comboSelection != null  ? orderBackupManager.isUpdated(comboSelection, false, false, false, true, false, false, !ignoreSeatChange, !ignoreCourseChange, true) : false;
                    if (getAnnouncerQuantity(selection) == 0) {
                        if (comboSelection != null && changeTypeUpdatedForParent && announcerQuantity != 0 && currentAnnouncerItem.getParent().getSelection().getRemoteId().equals(comboSelection.getRemoteId()) && currentAnnouncerItem.getParent().getStatus() != AnnouncerItem.REMOVED && currentAnnouncerItem.getStatus() != AnnouncerItem.REMOVED) {
                            if (!currentAnnouncerItem.getParent().contains(selection)) {
                                currentAnnouncerItem.getParent().add(selection, (currentAnnouncerItem.getParent().getQuantity()*selection.getAbsoluteQuantity())/comboSelection.getQuantity(), AnnouncerItem.ADDED, changeTypeUpdated, isEquivalent);
                                result = true;
                            }
                        }
                    } else {
                        if (currentAnnouncerItem.getSelection().getRemoteId().equals(selection.getRemoteId()) && currentAnnouncerItem.getStatus() != AnnouncerItem.REMOVED) {
                            if (!removed) {
                                // A combo child whose change type moved is marked CHANGED and
                                // rescaled by the ratio of new to old selection quantity: a line
                                // of 4 with old quantity 2 and new quantity 3 gives 3*4/2 = 6.
                                if (comboSelection != null) {
                                    if (changeTypeUpdated) {                            
                                        currentAnnouncerItem.setStatus(AnnouncerItem.CHANGED);
                                        currentAnnouncerItem.setQuantity((selection.getQuantity() * currentAnnouncerItem.getQuantity()) / currentAnnouncerItem.getSelection().getQuantity());
                                    }
                                } else {
                                    if (changeTypeUpdated && !isEquivalent) {                            
                                        currentAnnouncerItem.setStatus(AnnouncerItem.CHANGED);
                                    }
                                    if (index > 0) {
                                        if (index > currentAnnouncerItem.getQuantity()) {
                                            index -= currentAnnouncerItem.getQuantity();
                                            currentAnnouncerItem.setQuantity(0);                                            
                                        } else {      
                                            int oldQuantity = currentAnnouncerItem.getQuantity();
                                            int quantityDifference = oldQuantity - index;
                                            int tempAnnouncerQuantity = index;
                                            if (currentAnnouncerItem.getSelection() instanceof ComboSelection) {
                                                Enumeration<AnnouncerItem> e = currentAnnouncerItem.getAnnouncerItems().elements();
                                                while (e.hasMoreElements()) {
                                                    AnnouncerItem temp = e.nextElement();
                                                    add(null, addTemporary(((ComboSelection)selection).getSelection(temp.getSelection().getRemoteId())), (-tempAnnouncerQuantity * temp.getQuantity()) / currentAnnouncerItem.getQuantity(), AnnouncerItem.REMOVED, changeTypeUpdated, isEquivalent);
                                                    temp.setQuantity((quantityDifference * temp.getQuantity()) / currentAnnouncerItem.getQuantity());
                                                }
                                            } 
                                            currentAnnouncerItem.setQuantity(quantityDifference);
                                            currentAnnouncerItem.setStatus(AnnouncerItem.CHANGED);  
                                            index = 0;
                                        }
                                    } 
                                }
                            }
                            currentAnnouncerItem.setSelection(selection);
                        }
                    }
                    result |= processExistingAnnouncerItems(selection, parent, currentAnnouncerItem.getAnnouncerItems(), announcerQuantity, changeTypeUpdated, isEquivalent, ignoreSeatChange, ignoreCourseChange, removed, orderBackupManager);
                    currentIndex--;
                }
                return result;            
            }              
            
            /**
             * Merges each line with later equivalent lines, scanning them from the end so that
             * removing one never shifts a line still to be visited. Lines merge when their
             * statuses match, or when the announcer is not changes-only and the kept line is
             * neither REMOVED nor BUMPED. The selection must also not use a scale, and the two
             * selections must be equivalent including seat and course. Example: three lines of the
             * same item at quantity 1 become one line of 3 that records the other two remote ids.
             */
            public void aggregateItems() {
                for (int currentIndex = 0; currentIndex < announcerItems.size(); currentIndex++) {
                    if (currentIndex + 1 < announcerItems.size()) {
                        for (int j = (announcerItems.size() - 1); j > currentIndex; j--) {
                            AnnouncerItem item = announcerItems.elementAt(currentIndex);
                            AnnouncerItem otherItem = announcerItems.elementAt(j);
                            if ((item.getStatus() == otherItem.getStatus() || (!announcer.isChangesOnly() && item.getStatus() != AnnouncerItem.REMOVED && item.getStatus() != AnnouncerItem.BUMPED)) && !item.getSelection().usesScale(store) && item.getSelection().isEquivalent(otherItem.getSelection(), false, false, false, false, false, false, true, true, false)) {
                                item.addEquivalentAnnouncerItem(otherItem);
                                announcerItems.remove(otherItem);
                            }
                        }
                    }
                }
            }

            /**
             * Splits every line whose quantity is not 1 or -1 into unit lines inserted right after
             * it. Each new line's children are scaled by the line's original quantity, which stays
             * in place until the line itself is set to 1 or -1 at the end. Example: a line of 3
             * with a child of 6 becomes three lines of 1, each with a child of 2. The
             * pre-increment of currentIndex skips the inserted lines.
             */
            public void separateItems(boolean showComboAbsoluteQuantities) {
                for (int currentIndex = 0; currentIndex < announcerItems.size(); currentIndex++) {
                    AnnouncerItem announcerItem = announcerItems.elementAt(currentIndex);
                    if (announcerItem.getQuantity() != 1) {
                        int quantity = announcerItem.getQuantity();
                        if (quantity != -1) {
                            boolean negative = announcerItem.getQuantity() < 0;
                            int index = 0;
                            while (index < (negative ? -announcerItem.getQuantity() : announcerItem.getQuantity()) - 1) {
                                AnnouncerItem newAnnouncerItem = insert(announcerItem.getSelection(), negative ? -1 : 1, announcerItem.getStatus(), announcerItem.isUpdated(), announcerItem.isQuantityChangeOnly(), ++currentIndex);  
                                Enumeration<AnnouncerItem> e = announcerItem.getAnnouncerItems().elements();
                                while (e.hasMoreElements()) {
                                    AnnouncerItem temp = e.nextElement();
                                    newAnnouncerItem.add(temp.getSelection(), temp.getQuantity()/announcerItem.getQuantity(), temp.getStatus(), temp.isUpdated(), temp.isQuantityChangeOnly());
                                }
                                index++;
                            }
                            Enumeration<AnnouncerItem> e = announcerItem.getAnnouncerItems().elements();
                            while (e.hasMoreElements()) {
                                AnnouncerItem temp = e.nextElement();
                                temp.setQuantity(temp.getQuantity()/announcerItem.getQuantity());
                            }
                            announcerItem.setQuantity(negative ? -1 : 1); 
                        }
                    }
                }
            }
            
            /**
             * One line of an announcer's ticket: a selection, a signed quantity, a status, and
             * child lines for combo contents, with the parent link set by add and insert.
             */
            public class AnnouncerItem {
                
                /**
                 * REMOVED lines carry negative quantities and are left out of
                 * getAnnouncedQuantity. BUMPED is given to lines, under bump support, for
                 * selections that had a backup but nothing announced.
                 */
                public static final int REGULAR = 0;
                public static final int ADDED = 1;
                public static final int CHANGED = 2;
                public static final int REMOVED = 3;
                public static final int BUMPED = 4;
                
                protected Selection selection = null;
                protected int quantity = 0;
                protected int status = REGULAR;
                protected Vector<AnnouncerItem> announcerItems = new Vector<AnnouncerItem>(0);                
                protected AnnouncerItem parent = null;
                /**
                 * Set from changeTypeUpdated when the line is created.
                 */
                protected boolean updated = false;
                /**
                 * Set from the isEquivalent value that processSelection computed when the line was
                 * created.
                 */
                protected boolean quantityChangeOnly = false;
                /**
                 * Remote ids of lines merged into this one by addEquivalentAnnouncerItem.
                 */
                protected TreeSet<String> equivalentRemoteIds = new TreeSet<String>();
                
                public AnnouncerItem() {
                    super();
                }
                
                public AnnouncerItem(Selection selection, int quantity, int status, boolean updated, boolean quantityChangeOnly) {
                    super();
                    this.selection = selection;
                    this.quantity = quantity;
                    this.status = status;
                    this.updated = updated;
                    this.quantityChangeOnly = quantityChangeOnly;
                }
                
                public Selection getSelection() {
                    return selection;
                }

                public void setSelection(Selection selection) {
                    this.selection = selection;
                }
                
                public int getQuantity() {
                    return quantity;
                }

                public void setQuantity(int quantity) {
                    this.quantity = quantity;
                }

                public int getStatus() {
                    return status;
                }

                public void setStatus(int status) {
                    this.status = status;
                }

                public AnnouncerItem getParent() {
                    return parent;
                }

                public void setParent(AnnouncerItem parent) {
                    this.parent = parent;
                }

                public boolean isUpdated() {
                    return updated;
                }

                public void setUpdated(boolean updated) {
                    this.updated = updated;
                }

                public boolean isQuantityChangeOnly() {
                    return quantityChangeOnly;
                }

                public void setQuantityChangeOnly(boolean quantityChangeOnly) {
                    this.quantityChangeOnly = quantityChangeOnly;
                }

                
                /**
                 * Adds the other line's quantity and merges children pairwise by position, so the
                 * other line must have at least as many children. A REGULAR line takes the other's
                 * status, and a CHANGED line becomes ADDED when merged with an ADDED one. Example:
                 * REGULAR with REMOVED gives REMOVED, and CHANGED with REGULAR stays CHANGED.
                 */
                public void addEquivalentAnnouncerItem(AnnouncerItem equivalentAnnouncerItem) {
                    setQuantity(getQuantity() + equivalentAnnouncerItem.getQuantity());
                    for (int index = 0; index < announcerItems.size(); index++) {
                        announcerItems.elementAt(index).addEquivalentAnnouncerItem(equivalentAnnouncerItem.announcerItems.elementAt(index));
                    }
                    equivalentRemoteIds.add(equivalentAnnouncerItem.getSelection().getRemoteId());
                    if (getStatus() != equivalentAnnouncerItem.getStatus() && (getStatus() == AnnouncerItem.REGULAR || (getStatus() == AnnouncerItem.CHANGED && equivalentAnnouncerItem.getStatus() == AnnouncerItem.ADDED))) {
                        setStatus(equivalentAnnouncerItem.getStatus());
                    }                    
                }
                
                public TreeSet<String> getEquivalentRemoteIds() {
                    return equivalentRemoteIds;
                }
                 
                /**
                 * Matches this line or any descendant by Selection.equals; contains(String) below
                 * does the same by remote id.
                 */
                public boolean contains(Selection selection) {
                    boolean result = this.selection.equals(selection);
                    if (!result) {                        
                        Enumeration<AnnouncerItem> e = announcerItems.elements();
                        while (e.hasMoreElements() && !result) {
                            AnnouncerItem item = e.nextElement();
                            if (item.contains(selection)) {
                                result = true;
                            }
                        }        
                    }
                    return result;
                }
                
                public boolean contains(String remoteId) {
                    boolean result = selection.getRemoteId().equals(remoteId);
                    if (!result) {                        
                        Enumeration<AnnouncerItem> e = announcerItems.elements();
                        while (e.hasMoreElements() && !result) {
                            AnnouncerItem item = e.nextElement();
                            if (item.contains(remoteId)) {
                                result = true;
                            }
                        }        
                    }
                    return result;
                }
            
                /**
                 * Also points the child's parent at this line, which processExistingAnnouncerItems
                 * uses to find the owning combo.
                 */
                public void add(AnnouncerItem announcerItem) {
                    announcerItems.addElement(announcerItem);
                    announcerItem.setParent(this);
                }
                
                public AnnouncerItem add(Selection selection, int quantity, int status, boolean updated, boolean quantityChangeOnly) {
                    AnnouncerItem result = new AnnouncerItem(selection, quantity, status, updated, quantityChangeOnly);
                    announcerItems.addElement(result);
                    result.setParent(this);
                    return result;
                }
                
                /**
                 * Inserts a selection before index position.
                 */
                public AnnouncerItem insert(Selection selection, int quantity, int status, boolean updated, boolean quantityChangeOnly, int index) {
                    AnnouncerItem result = new AnnouncerItem(selection, quantity, status, updated, quantityChangeOnly);
                    announcerItems.insertElementAt(result, index);
                    result.setParent(this);
                    return result;
                }
                
                public boolean remove(AnnouncerItem announcerItem) {
                    return announcerItems.remove(announcerItem);
                }

                public Vector<AnnouncerItem> getAnnouncerItems() {
                    return announcerItems;
                }
                
                /**
                 * Counts this line if it is not REMOVED and has the same remote id, then adds
                 * every descendant's count, so combo children with that id are included.
                 */
                public int getAnnouncedQuantity(Selection selection) {
                    int result = 0;
                    if (status != AnnouncerItem.REMOVED && this.selection.getRemoteId().equals(selection.getRemoteId())) {
                        result += quantity;
                    }
                    Enumeration<AnnouncerItem> e = announcerItems.elements();
                    while (e.hasMoreElements()) {
                        result += e.nextElement().getAnnouncedQuantity(selection);
                    }
                    return result;
                }                
                
            }     
            
        }

        /**
         * The order copy this object owns; release releases it and sets it to null, and a forced
         * announce swaps in a new copy.
         */
        protected CustomerOrder order = null;                        
        /**
         * Announcers that produced lines, in the order they did so; the worker pass iterates this
         * list, and isFirstAnnouncer and isLastAnnouncer read positions in it.
         */
        protected final ArrayList<Announcer> processedAnnouncers = new ArrayList<Announcer>();        
        /**
         * Lines per announcer; the presence of a key is what isAnnounced reports.
         */
        protected final Hashtable<Announcer, AnnouncerOrder> announcers = new Hashtable<Announcer, AnnouncerOrder>();
        /**
         * Copies made by addTemporary or restored by read; releaseTemporary releases them.
         */
        protected final Vector<Selection> temporary = new Vector<Selection>();

        public boolean isFirstAnnouncer(Announcer announcer) {
            return (processedAnnouncers.indexOf(announcer) == 0);
        }

        /**
         * An announcer not in the list has index -1, which equals size - 1 only when the list is
         * empty, so any announcer counts as last then.
         */
        public boolean isLastAnnouncer(Announcer announcer) {
            return (processedAnnouncers.indexOf(announcer) == processedAnnouncers.size() - 1);
        }
        
        public void bump(Announcer announcer) {
        }
        
        public void releaseTemporary() {
            Enumeration<Selection> e = temporary.elements();
            while (e.hasMoreElements()) {
                Selection selection = e.nextElement();
                selection.release();
            }
        }
        
        /**
         * Releases the temporaries first, then the order, which is set to null so a second call
         * does not release it again.
         */
        public void release() {
            releaseTemporary();
            
            if (order != null) {
                order.release();
            }
            
            order = null;
        }        
        
        public CustomerOrder getOrder() {
            return order;
        }

        /**
         * True when the announcer has bumped this order's remote id and holds no current lines for
         * it.
         */
        public boolean isBumped(Announcer announcer) {
            Vector bumpedOrderRemoteIds = (Vector)bumpedOrders.get(announcer);
            return (bumpedOrderRemoteIds != null && bumpedOrderRemoteIds.contains(order.getRemoteId())) && (announcers.get(announcer) == null);
        }
        
        public boolean isAnnounced(Announcer announcer) {
            return announcers.get(announcer) != null;
        }
        
        public AnnouncerOrder get(Announcer announcer) {
            return announcers.get(announcer);
        }
        
        /**
         * Compares the held orders; both objects must still hold an order, since release sets it
         * to null.
         */
        public int compareTo(Object o) {
            return getOrder().compareTo(((ManagedOrder)o).getOrder());
        }

        /**
         * Sends already computed lines through the worker for each enabled announcer that supports
         * the order type and has lines here, then, under course view, announces the linked
         * courses. Announced courses are read and cached before the worker runs, so the course
         * pass sees the state from before this announcement. Returns null when nothing failed,
         * otherwise reason codes per announcer, with -1 for exceptions other than
         * AnnouncerException.
         */
        public Hashtable<Announcer, Integer> announce(AnnouncerWorker announcerWorker, Iterator announcers, TreeMap<Announcer, TreeSet<Integer>> coursesLinkedToTicket, boolean reset) {
            boolean seatWiseView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
            boolean courseWiseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
            boolean forceHide = Boolean.parseBoolean(store.getParam("ANNOUNCER_HIDE_DELETED"));
            boolean forceShow = Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_COMBO_NAME"));
            // Combo quantities are shown as absolute unless combo names are shown and
            // ANNOUNCER_SHOW_COMBO_ABSOLUTE_QUANTITIES is not true. Example: names true with
            // absolute false gives false, and names false gives true whatever the other parameter
            // says. Missing parameters parse as false.
            boolean showComboAbsoluteQuantities = true;
            if (forceShow && !Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_COMBO_ABSOLUTE_QUANTITIES"))) {
                showComboAbsoluteQuantities = false;
            }
            boolean showComboAllItems = Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_COMBO_ALL_ITEMS"));
            Hashtable<Announcer, Integer> result = null;
            Map<Announcer, ArrayList<Integer>> announcedCoursesCache = new HashMap<Announcer, ArrayList<Integer>>();
            // The parameter named announcers shadows the field, which is why the field is reached
            // through this.announcers below.
            while (announcers.hasNext()) {
                Announcer announcer = (Announcer)announcers.next();
                if (!announcer.isDisabled() && announcer.isOrderTypeSupported(order.getType())) {
                    ManagedOrder.AnnouncerOrder announcerOrder = get(announcer);
                    if (announcerOrder != null) {
                        if (courseWiseView) {
                            ArrayList<Integer> courses = announcer.getAnnouncedCourses(store, announcerOrder.getOrder());
                            announcedCoursesCache.put(announcer, courses);
                        }
                        try {
                            announcerWorker.announce(this, announcerOrder, seatWiseView, courseWiseView, forceHide, forceShow, showComboAbsoluteQuantities, showComboAllItems, reset);
                        } catch (AnnouncerException ae) {
                            if (result == null) {
                                result = new Hashtable<Announcer, Integer>();
                            }
                            result.put(announcer, ae.getReason());
                        } catch (Exception ex) {
                            if (result == null) {
                                result = new Hashtable<Announcer, Integer>();
                            }
                            result.put(announcer, -1);
                        }
                        // Lines left after the worker keep the announcer registered, and it is
                        // appended to processedAnnouncers only if not already there.
                        if (announcerOrder.getAnnouncerItems().size() > 0) {
                            this.announcers.put(announcerOrder.getAnnouncer(), announcerOrder);   
                            if (!processedAnnouncers.contains(announcerOrder.getAnnouncer())) {
                                processedAnnouncers.add(announcerOrder.getAnnouncer());
                            }                        
                        }
                    }
                }
            }
            if (courseWiseView) {
                Iterator<Announcer> iter = coursesLinkedToTicket.keySet().iterator();
                while (iter.hasNext()) {
                    Announcer announcer = iter.next();
                    // Announcers whose line announcement failed are skipped; errors in this course
                    // pass are only logged and never reach the returned table.
                    if (result == null || !result.containsKey(announcer)) {
                        try {            
                            ArrayList<Integer> announcedCourses = (ArrayList)announcedCoursesCache.get(announcer);
                            TreeSet<Integer> coursesToAnnounce = coursesLinkedToTicket.get(announcer);
                            if (announcedCourses == null) {
                                announcedCourses = announcer.getAnnouncedCourses(store, order);
                            }
                            announcerWorker.announce(announcer, coursesToAnnounce, announcedCourses, order);
                        } catch (Exception ex) {
                            Log.e(ex);
                        }                                
                    }
                }
            }
            return result;                                
        }
        
        /**
         * Computes lines for every given announcer without sending them; a later announce call
         * with a worker sends them.
         */
        public void process(Iterable<? extends Announcer> announcers, TreeMap<Announcer, TreeSet<Integer>> announcerCourses, CustomerOrder order, boolean reset) {
            announce(null, announcers, announcerCourses, order, null, reset);
        }

        /**
         * Sends to the announcers that produced lines during process.
         */
        public Hashtable<Announcer, Integer> announce(AnnouncerWorker announcerWorker, TreeMap<Announcer, TreeSet<Integer>> announcerCourses, boolean reset) {
            return announce(announcerWorker, processedAnnouncers.iterator(), announcerCourses, reset);
        }

        /**
         * Recomputes lines when forced by reset or a null order, or when the backup built from the
         * held order reports the incoming order updated or with deleted selections; otherwise it
         * returns null without doing anything. When it runs, the incoming order replaces the held
         * copy and each accepted announcer's AnnouncerOrder is rebuilt. The returned table is
         * empty when nothing failed.
         */
        public Hashtable<Announcer, Integer> announce(AnnouncerWorker announcerWorker, Iterable<? extends Announcer> announcers, TreeMap<Announcer, TreeSet<Integer>> linkedAnnouncers, CustomerOrder order, Announcer myAnnouncer, boolean reset) {
            try {
                boolean forceReset = reset || order == null;
                OrderBackupManager orderBackupManager = null;
                try {
                    if (order != null) {
                        orderBackupManager = new OrderBackupManager();
                        orderBackupManager.setOrder(this.order);
                        if (orderBackupManager.isUpdated(order, true, false, false, false, true, false, false, false, false, false, true, true, true, false, false, false, true, true) || orderBackupManager.getDeletedSelectionsVector(order).size() > 0) {
                            forceReset = true;
                        }
                    }
                    if (forceReset) {
                        boolean seatWiseView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
                        boolean courseWiseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
                        boolean forceHide = Boolean.parseBoolean(store.getParam("ANNOUNCER_HIDE_DELETED"));
                        boolean forceShow = Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_COMBO_NAME"));
                        boolean showComboAbsoluteQuantities = true;
                        if (forceShow && !Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_COMBO_ABSOLUTE_QUANTITIES"))) {
                            showComboAbsoluteQuantities = false;
                        }
                        boolean showComboAllItems = Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_COMBO_ALL_ITEMS"));
                        boolean ignoreSeatChange = Boolean.parseBoolean(store.getParam("ANNOUNCER_IGNORE_SEAT_CHANGE"));
                        boolean ignoreCourseChange = Boolean.parseBoolean(store.getParam("ANNOUNCER_IGNORE_COURSE_CHANGE"));
                        Hashtable<Announcer, Integer> result = new Hashtable<Announcer, Integer>();
                        if (order != null) {
                            // The old copy is released only after the new copy exists.
                            CustomerOrder newOrder = Manager.getOrderManager().cloneOrder(order);
                            this.order.release();
                            this.order = newOrder;                        
                            // A rename is recorded only when the name differs from the backup's
                            // and the order manager knows the remote id; it is removed again once
                            // the loop below finishes.
                            if (orderBackupManager != null && orderBackupManager.getBackupOrder() != null && !order.getName().equals(orderBackupManager.getBackupOrder().getName())) {
                                if (Manager.getOrderManager().contains(order.getRemoteId())) {
                                    nameChangeOrders.put(order.getRemoteId(), new NameChange(orderBackupManager.getBackupOrder().getName(), order.getName()));
                                }
                            }
                        }
                        for (Iterator<? extends Announcer> iterator = announcers.iterator(); iterator.hasNext();) {
                            Announcer announcer = iterator.next();
                            // Announcers that decline the order for this terminal and area setting
                            // are skipped, and so is every announcer other than myAnnouncer when
                            // one is given.
                            if (!announcer.announce(terminal, ManagedOrder.this.order, areaSupport) || (myAnnouncer != null && !myAnnouncer.equals(announcer))) {
                                continue;
                            }
                            // An existing AnnouncerOrder is reused so its lines serve as the
                            // baseline for bump matching; a new one starts empty.
                            AnnouncerOrder announcerOrder = ManagedOrder.this.announcers.get(announcer);
                            TreeSet<Integer> coursesLinkedToTicket = linkedAnnouncers.get(announcer);                            
                            if (announcerOrder == null) {
                                announcerOrder = new AnnouncerOrder(announcer);
                            }
                            // The new set is stored in linkedAnnouncers so the caller's later
                            // announce call sees the courses gathered for this announcer.
                            if (coursesLinkedToTicket == null) {
                                coursesLinkedToTicket = new TreeSet<Integer>();
                                linkedAnnouncers.put(announcer, coursesLinkedToTicket);
                            }
                            try {
                                // processedAnnouncers grows only for announcers that end with
                                // lines.
                                if (announcerOrder.announce(announcerWorker, orderBackupManager, coursesLinkedToTicket, ManagedOrder.this.order, seatWiseView, courseWiseView, forceHide, forceShow, showComboAbsoluteQuantities, showComboAllItems, ignoreSeatChange, ignoreCourseChange)) {
                                    processedAnnouncers.add(announcer);
                                }
                            } catch (AnnouncerException ae) {
                                result.put(announcer, ae.getReason());
                            } catch (Exception ex) {
                                result.put(announcer, -1);
                            }
                        }
                        nameChangeOrders.remove(this.order.getRemoteId());
                        return result;
                    }
                } finally {
                    // The backup manager is released on every exit, including exceptions and the
                    // null return.
                    if (orderBackupManager != null) {
                        orderBackupManager.release();
                    }
                }
                return null;            
            } catch (Throwable t) {
                // Any Throwable, checked ones included, leaves unchanged through rethrow instead
                // of being wrapped.
                throw rethrow(t);
            }
        }

        // Rethrows any throwable without declaring it.
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The unchecked cast to T is erased, so the original throwable is thrown as it is; the
            // RuntimeException return type only lets callers write throw rethrow(t).
            throw (T) thrown;
        }
        
    }
    
}
