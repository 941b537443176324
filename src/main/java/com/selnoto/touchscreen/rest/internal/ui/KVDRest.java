/*
 * Routes kitchen display requests, read as tokens from a StringTokenizer, to static handlers and
 * wraps each result with Application.generateResponseMessage. The handlers read or change the
 * orders and per-item announcer statuses held by the KVD manager, which is looked up through
 * Manager on every call; most of them return an empty Status or list when there is none. Line-item
 * bumping moves an item to the status given by getNextStatus, either for that one item or, in FIFO
 * mode, for every item up to it in the status set's order. getKVDSummaryItems adds up quantities
 * per recipe and per preparation, either from all customer orders or from the display's current
 * statuses.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.AnnouncerStatus;
import com.selnoto.MainSelection;
import com.selnoto.Preparation;
import com.selnoto.Selection;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.db.Serializable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.KVDManager;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.KVDLineItem;
import com.selnoto.touchscreen.ui.KVDLineItems;
import com.selnoto.touchscreen.ui.KVDOrderStats;
import com.selnoto.touchscreen.ui.KVDOrders;
import com.selnoto.touchscreen.ui.KVDSummaryItem;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class KVDRest extends CustomerOrderRest {
    
    /**
     * The first token picks the command and later tokens supply its arguments. Every command needs
     * a GET request, and a missing argument, an unknown command or another method leaves the
     * result null. For example, the tokens "order" then "stats" give order statistics, "order"
     * alone gives the order list, and "order" then any other token gives null.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage request, Store store, Terminal terminal, 
            StringTokenizer tk) throws Exception {
        UIResponseEventMessage message = null;
        if(tk.hasMoreElements()) {
            String s = tk.nextToken();
            switch (s) {
                case "isKVD":
                    if(request.isGet()) {
                        message = isKVD(request, store);
                    }
                    break;
                case "bump":
                    if(tk.hasMoreTokens() && request.isGet()) {
                        String type = tk.nextToken();
                        if(tk.hasMoreTokens()) {
                            message = bump(request, store, type, tk.nextToken());
                        }
                    }
                    break;
                case "bumpLineItem":
                    if(tk.hasMoreTokens() && request.isGet()) {
                        message = bumpLineItem(request, store, tk.nextToken());
                    }
                    break;
                case "recall":
                    if(request.isGet()) {
                        // When a token follows, the order with that key is recalled; otherwise the
                        // keyless recall is used with last set to false.
                        if(tk.hasMoreElements()) {
                            message = recall(request, store, tk.nextToken());
                        } else {
                            message = recall(request, store, false);
                        }
                    }
                    break;
                case "recallLineItem":
                    if(request.isGet()) {
                        message = recallLineItem(request, store);
                    }
                    break;
                case "recallLast":
                    if(request.isGet()) {
                        message = recall(request, store, true);
                    }
                    break;
                case "recallList":
                    if(request.isGet()) {
                        message = recallList(request, store);
                    }
                    break;
                case "order":
                    if(request.isGet()) {
                        if(tk.hasMoreTokens()) {
                            String cmd = tk.nextToken();
                            if(cmd.equals("stats")) {
                                message = getOrderStats(request, store);
                            }
                        } else {
                            message = getOrders(request, store);
                        }
                    }
                    break;
                case "lineItem":
                    if(tk.hasMoreTokens() && request.isGet()) {
                        // parseBoolean gives true only for "true" in any letter case, so any other
                        // token asks for the non-compact form.
                        boolean compact = Boolean.parseBoolean(tk.nextToken());
                        message = getLineItems(request, store, compact);
                    }
                    break;
            }
        }
        return message;        
    }    
    
    /**
     * Holds the manager's lock object while walking its managed orders. An order whose built Order
     * has null or no selections is left out of the list. With no KVD manager the list is sent
     * empty.
     */
    private static UIResponseEventMessage getOrders(UIRequestEventMessage request, Store store) throws Exception {
        List<Order> orders = new ArrayList<>();
        KVDManager kvdManager = Manager.getKVDManager();
        if(kvdManager != null) {
            synchronized(kvdManager.getLockObject()) {
                for(KVDManager.ManagedOrder order : kvdManager.getManagedOrders()) {
                    Order o = new Order(store, order);
                    if(o.getSelections() != null && !o.getSelections().isEmpty()) {
                        orders.add(o);
                    }
                }
            }
        }
        return Application.generateResponseMessage(request, new KVDOrders(orders)); 
    }

    private static UIResponseEventMessage getOrderStats(UIRequestEventMessage request, Store store) throws Exception {
        return Application.generateResponseMessage(request, new KVDOrderStats(store)); 
    }
    
    /**
     * Builds one KVDLineItem per announcer status, in the status set's iteration order, looking up
     * each status's selection by its remote id. The same comps list is handed to every line item.
     */
    private static UIResponseEventMessage getLineItems(UIRequestEventMessage request, Store store, boolean compact) throws Exception {
        List<KVDLineItem> lineItems = new ArrayList<>();
        KVDManager kvdManager = Manager.getKVDManager();
        KVDManager.KVDAnnouncerStatus kvdAnnouncerStatus = kvdManager.getKVDAnnouncerStatus(kvdManager.getKitchenDisplay().isIgnoreHold());
        ArrayList<Selection> comps = new ArrayList<>();
        // The parameter is read as hexadecimal, so "FF0000" gives 16711680; a missing or non-hex
        // value throws NumberFormatException.
        int changedItemBackgroundColor = Integer.parseInt(store.getParam("CHANGED_ITEM_BACKGROUND_COLOR"), 16);
        for(AnnouncerStatus as : kvdAnnouncerStatus.getStatuses()) {
            Selection selection = kvdAnnouncerStatus.getSelection(as.getSelectionRemoteId());
            lineItems.add(new KVDLineItem(store, kvdManager.getKitchenDisplay(), selection, as, comps, changedItemBackgroundColor));
        }
        return Application.generateResponseMessage(request, new KVDLineItems(store, kvdAnnouncerStatus, lineItems, compact)); 
    }
        
    private static UIResponseEventMessage isKVD(UIRequestEventMessage request, Store store) throws Exception {
        return Application.generateResponseMessage(request, new MappableBoolean(Manager.getKVDManager() != null)); 
    }
        
    /**
     * Looks for the order with the numeric id among the managed orders of the given type. When
     * several share the id, the last one in the vector wins. The returned Status has its error
     * flag set only when there is no order vector for the type. It carries the Order only in the
     * cases noted below, and is otherwise empty.
     */
    private static UIResponseEventMessage bump(UIRequestEventMessage request, Store store, String type, String orderId) 
            throws Exception 
    {
        Status s = new Status();
        if(Manager.getKVDManager() != null) {
            Vector<KVDManager.ManagedOrder> orders = Manager.getKVDManager().getManagedOrders(type);
            if(orders != null) {
                long id = Long.parseLong(orderId);
                KVDManager.ManagedOrder managedOrder = null;
                for (KVDManager.ManagedOrder order : orders) {
                    if(order.getId() == id) {
                        managedOrder = order;
                    }
                }
                // A bump is allowed when the display has no dependent announcers, when
                // TS_KVD_BUMP_WHEN_READY_ONLY is off, or when the order already holds one of the
                // statuses 3, 4 or 5. For example, with two dependent announcers, the setting on
                // and only status 1 items, nothing is bumped and an empty Status is returned.
                if(managedOrder != null && 
                        (
                                Manager.getKVDManager().getKitchenDisplay().getDependentAnnouncerCount() == 0 || 
                                !Configuration.getBooleanParam("TS_KVD_BUMP_WHEN_READY_ONLY") ||
                                managedOrder.hasStatus(new Integer[]{3, 4, 5})
                        )
                   ) 
                {
                    // With TS_KVD_BUMP_READY_ITEMS_ONLY on and no item at 3, 4 or 5, only ready
                    // items are bumped. A true result fires a change and returns no order; a false
                    // result returns the order, if it has selections. In every other case the
                    // whole order is bumped, and the order is returned when bump(true) succeeds.
                    if(Configuration.getBooleanParam("TS_KVD_BUMP_READY_ITEMS_ONLY") && !managedOrder.hasStatus(new Integer[]{3, 4, 5})) {
                        if(managedOrder.bumpReadyItemsOnly()) {
                            Manager.getKVDManager().fireChange(managedOrder);
                        } else {
                            Order o = new Order(store, managedOrder);
                            if(o.getSelections() != null && !o.getSelections().isEmpty()) {
                                s.setStatus(o);
                            }
                        }
                    } else {
                        if(managedOrder.bump(true)) {
                            Order o = new Order(store, managedOrder);
                            if(o.getSelections() != null && !o.getSelections().isEmpty()) {
                                s.setStatus(o);
                            }
                        }
                    }
                }
            } else {
                s.setError(true);
            }
        }
        return Application.generateResponseMessage(request, s); 
    }
    
    /**
     * idx is a zero-based position in the display's current status set, taken in that set's
     * iteration order. An index outside the set throws ArrayIndexOutOfBoundsException. With a KVD
     * manager present, nothing is sent back but an empty Status.
     */
    private static UIResponseEventMessage bumpLineItem(UIRequestEventMessage request, Store store, String idx) 
            throws Exception 
    {
        if(Manager.getKVDManager() != null) {
            int index = Integer.parseInt(idx);
            
            KVDManager kvdManager = Manager.getKVDManager();
            TreeSet<AnnouncerStatus> statuses = kvdManager.getKVDAnnouncerStatus(kvdManager.getKitchenDisplay().isIgnoreHold()).getStatuses();
            AnnouncerStatus[] statusesArr = statuses.toArray(new AnnouncerStatus[statuses.size()]);
            AnnouncerStatus status = statusesArr[index];

            // Worked out once from the chosen item's status, and in FIFO mode applied to every
            // earlier item too.
            int nextStatus = getNextStatus(status.getStatus());
            
            // A fully voided item, where quantity equals voided, goes straight to status 4 rather
            // than to its next status.
            if ((status.getQuantity() == status.getVoided())) {
                setStatus(store, kvdManager, status, 4, true, true);
            } else {
                // In FIFO mode every item from position 0 through index is moved. Fully voided
                // ones go to 4, and the others go to nextStatus unless they are already there.
                // Each one is added without firing a change or persisting, and the accepted ones
                // are then announced together. For example, index 2 with the chosen item at status
                // 1 and prep status off moves items 0, 1 and 2 to 4 where that move is valid.
                if(Configuration.getBooleanParam("TS_KVD_SELECTION_FIFO")) {
                    TreeSet<AnnouncerStatus> updatedAnnouncerStatuses = new TreeSet<>();
                    for(int i = 0; i <= index; i++) {
                        AnnouncerStatus as = statusesArr[i];
                        if (as.getQuantity() == as.getVoided()) {
                            AnnouncerStatus updatedAnnouncerStatus = setStatus(store, kvdManager, as, 4, false, false);
                            if(updatedAnnouncerStatus != null) {
                                updatedAnnouncerStatuses.add(updatedAnnouncerStatus);
                            }
                        } else if (as.getStatus() != nextStatus) {
                            AnnouncerStatus updatedAnnouncerStatus = setStatus(store, kvdManager, as, nextStatus, false, false);
                            if(updatedAnnouncerStatus != null) {
                                updatedAnnouncerStatuses.add(updatedAnnouncerStatus);
                            }
                        }
                    }
                    // Events are fired only when at least one item's new status was accepted by
                    // the display.
                    if(!updatedAnnouncerStatuses.isEmpty()) {
                        Manager.getStoreManager().fireEvent(updatedAnnouncerStatuses);
                        Manager.getKVDManager().fireChange(updatedAnnouncerStatuses);
                    }
                } else {
                    setStatus(store, kvdManager, status, nextStatus, true, true);
                }
            }
        }
        return Application.generateResponseMessage(request, new Status()); 
    }    
    
    /**
     * Returns the new record only when status1 is a valid next status for the current one and the
     * kitchen display accepts the add; otherwise it returns null. The new record keeps the
     * selection remote id, level, quantity and voided count, and takes the store's batch id.
     */
    private static AnnouncerStatus setStatus(Store store, KVDManager kvdManager, AnnouncerStatus status, int status1, boolean fireChange, boolean persist) {
        AnnouncerStatus ret = null;
        if(status.isValidNextStatus(status1)) {
            AnnouncerStatus as = new AnnouncerStatus(
                    store.getBatchId(), 
                    kvdManager.getKitchenDisplay(), 
                    status.getSelectionRemoteId(), 
                    status1, 
                    status.getLevel(), 
                    status.getQuantity(), 
                    status.getVoided());
            if(kvdManager.getKitchenDisplay().add(as, fireChange, persist)) {
                ret = as;
            }
        }            
        return ret;
    }
    
    /**
     * Statuses 2, 3 and 5 lead to 4. Status 1 leads to 2 when TS_KVD_PREP_STATUS is on and to 4
     * otherwise. Any other value, 4 included, leads to 1, so an item at 4 cycles back to 1.
     */
    public static int getNextStatus(int currentStatus) {
        switch(currentStatus) {
            case 2:
            case 3:
            case 5:
                return 4;
            case 1:
                if(Configuration.getBooleanParam("TS_KVD_PREP_STATUS")) {
                    return 2;                    
                } else {
                    return 4;                    
                }
        }
        return 1;
    }

    /**
     * Only status 4 with TS_KVD_PREP_STATUS on steps back to 2; every other case gives 1.
     */
    public static int getPreviousStatus(int currentStatus) {
        if(currentStatus == 4 && Configuration.getBooleanParam("TS_KVD_PREP_STATUS")) {
            return 2;            
        } else {
            return 1;
        }
    }
    
    /**
     * last picks recallLast over the plain recall. The Status carries the order only when one came
     * back and its Order has selections.
     */
    private static UIResponseEventMessage recall(UIRequestEventMessage request, Store store, boolean last) 
            throws Exception 
    {
        Status s = new Status();
        if(Manager.getKVDManager() != null) {
            KVDManager.ManagedOrder order;
            if(last) {
                order = Manager.getKVDManager().recallLast();
            } else {
                order = Manager.getKVDManager().recall();
            }
            if(order != null) {
                Order o = new Order(store, order);
                if(o.getSelections() != null && !o.getSelections().isEmpty()) {
                    s.setStatus(o);
                }
            }
            
        }
        return Application.generateResponseMessage(request, s); 
    }
    
    /**
     * Recalls the managed order matching the given key, returning it under the same rule as the
     * keyless recall.
     */
    private static UIResponseEventMessage recall(UIRequestEventMessage request, Store store, String orderKey) 
            throws Exception 
    {
        Status s = new Status();
        if(Manager.getKVDManager() != null) {
            KVDManager.ManagedOrder order = Manager.getKVDManager().recall(orderKey);
            if(order != null) {
                Order o = new Order(store, order);
                if(o.getSelections() != null && !o.getSelections().isEmpty()) {
                    s.setStatus(o);
                }
            }            
        }
        return Application.generateResponseMessage(request, s); 
    }
        
    /**
     * Each element of the bumped-order enumeration is a Vector. Only its first managed order is
     * summarised, and empty vectors are skipped. The walk runs under the manager's lock object.
     */
    private static UIResponseEventMessage recallList(UIRequestEventMessage request, Store store) 
        throws Exception 
    {
        List<OrderInfo> list = new ArrayList<>();
        if(Manager.getKVDManager() != null) {
            KVDManager kvdManager = Manager.getKVDManager();            
            synchronized(kvdManager.getLockObject()) {
                Enumeration e = kvdManager.getBumpedOrders();
                while(e.hasMoreElements()) {
                    Vector v = (Vector) e.nextElement();
                    if(!v.isEmpty()) {
                        KVDManager.ManagedOrder order = (KVDManager.ManagedOrder) v.get(0);
                        list.add(new OrderInfo(store, order.getOrder(), true));
                    }
                }
            }
        }
        return Application.generateResponseMessage(request, new MappableList(list)); 
    }    
    
    /**
     * Does nothing when there is no KVD manager or no bumped record. It always answers with an
     * empty Status.
     */
    private static UIResponseEventMessage recallLineItem(UIRequestEventMessage request, Store store) 
        throws Exception 
    {
        if(Manager.getKVDManager() != null) {
            KVDManager kvdManager = Manager.getKVDManager();            
            // Re-adds the most recent bumped record as recalled. The original creation time is
            // kept, so the item takes its original place rather than a new one.
            AnnouncerStatus as = kvdManager.getKitchenDisplay().getLatestAnnouncerStatus(AnnouncerStatus.BUMPED);
            if(as != null) {
                kvdManager.getKitchenDisplay().add(new AnnouncerStatus(
                        store.getBatchId(), 
                        kvdManager.getKitchenDisplay(), 
                        as.getSelectionRemoteId(), 
                        AnnouncerStatus.RECALLED, 
                        as.getLevel(), 
                        as.getQuantity(), 
                        as.getVoided(),
                        new Date(as.getOrigLocalCreated())));
            }
        }
        return Application.generateResponseMessage(request, new Status()); 
    }
      
    /**
     * The display's summary items decide which lines appear and in what order; only Recipe and
     * com.selnoto.touchscreen.Preparation entries give lines. Counts come from every order in the
     * order manager when order is true, or from the given statuses otherwise. When order is false
     * and kvdAnnouncerStatus is null, each line shows a count of 0. An empty summary list gives an
     * empty result.
     */
    public static List<KVDSummaryItem> getKVDSummaryItems(Store store, KVDManager.KVDAnnouncerStatus kvdAnnouncerStatus, boolean order) {
        List<KVDSummaryItem> items = new ArrayList<>();
        ArrayList<Serializable> recipesAndPreparations = Manager.getKVDManager().getKitchenDisplay().getSummaryItems(store, Manager.getTerminal());
        if(!recipesAndPreparations.isEmpty()) {
            TreeMap<Recipe, Integer> recipeCount = new TreeMap<>(); 
            TreeMap<Recipe, TreeMap<Preparation, Integer>> recipePreparationCount = new TreeMap<>(); 
            TreeMap<Recipe, TreeMap<String, Integer>> recipeMultiplierCount = new TreeMap<>(); 
            TreeMap<com.selnoto.touchscreen.Preparation, Integer> preparationCount = new TreeMap<>(); 
            TreeMap<com.selnoto.touchscreen.Preparation, TreeMap<Preparation, Integer>> preparationPreparationCount = new TreeMap<>(); 
            if(order) {
                Enumeration e = Manager.getOrderManager().getOrders();
                while(e.hasMoreElements()) {
                    addOrder(recipesAndPreparations, recipeCount, recipePreparationCount, recipeMultiplierCount, preparationCount, 
                            preparationPreparationCount, (CustomerOrder) e.nextElement());
                }
            } else if(kvdAnnouncerStatus != null) {
                for(AnnouncerStatus a : kvdAnnouncerStatus.getStatuses()) {
                    addSelection(recipesAndPreparations, recipeCount, recipePreparationCount, recipeMultiplierCount, preparationCount, 
                            preparationPreparationCount, kvdAnnouncerStatus.getSelection(a.getSelectionRemoteId()), a);
                }
            }
            
            for (Serializable serializable : recipesAndPreparations) {
                if(serializable instanceof Recipe) {
                    Recipe recipe = (Recipe) serializable;
                    // The assignment inside the call turns a missing count into 0 rather than
                    // passing null.
                    int c = 0;
                    items.add(new KVDSummaryItem(
                            recipe.getAnnouncerName(), 
                            c = recipeCount.get(recipe) != null ? recipeCount.get(recipe) : c, 
                            recipePreparationCount.get(recipe), 
                            recipeMultiplierCount.get(recipe)));
                } else if(serializable instanceof com.selnoto.touchscreen.Preparation) {
                    com.selnoto.touchscreen.Preparation preparation = (com.selnoto.touchscreen.Preparation) serializable;
                    int c = 0;
                    items.add(new KVDSummaryItem(
                            preparation.getAnnouncerName(), 
                            c = preparationCount.get(preparation) != null ? preparationCount.get(preparation) : c, 
                            preparationPreparationCount.get(preparation), 
                            null));
                }
            }            
        }
        return items;
    }

    /**
     * Counts each active selection of the order. For a combo it also counts each nested active
     * selection and that selection's sides, then the top-level sides. A null status is passed, so
     * quantities come from getAbsoluteQuantity.
     */
    private static void addOrder(ArrayList<Serializable> recipesAndPreparations, TreeMap<Recipe, Integer> recipeCount, TreeMap<Recipe, TreeMap<Preparation, Integer>> recipePreparationCount, TreeMap<Recipe, TreeMap<String, Integer>> recipeMultiplierCount, TreeMap<com.selnoto.touchscreen.Preparation, Integer> preparationCount, TreeMap<com.selnoto.touchscreen.Preparation, TreeMap<Preparation, Integer>> preparationPreparationCount, CustomerOrder customerOrder) {
        for(MainSelection ms : customerOrder.getActiveSelections()) {
            addSelection(recipesAndPreparations, recipeCount, recipePreparationCount, recipeMultiplierCount, preparationCount, preparationPreparationCount, ms, null);
            if(ms instanceof ComboSelection) {
                for(MainSelection nested : ((ComboSelection)ms).getActiveSelections()) {
                    addSelection(recipesAndPreparations, recipeCount, recipePreparationCount, recipeMultiplierCount, preparationCount, preparationPreparationCount, nested, null);

                    for(MainSelection.Side side : nested.getSides()) {
                        addSelection(recipesAndPreparations, recipeCount, recipePreparationCount, recipeMultiplierCount, preparationCount, preparationPreparationCount, side.getSelection(), null);
                    }
                }
            }
            for(MainSelection.Side side : ms.getSides()) {
                addSelection(recipesAndPreparations, recipeCount, recipePreparationCount, recipeMultiplierCount, preparationCount, preparationPreparationCount, side.getSelection(), null);
            }
        }
    }

    /**
     * Checks the selection against every summary entry. A Recipe whose id matches the selection's
     * recipe adds the quantity to its total, to each of the selection's preparations, and under
     * its multiplier text. A com.selnoto.touchscreen.Preparation the selection contains adds to
     * its own total and to each other preparation on the selection. The quantity is
     * getAbsoluteQuantity with no status, otherwise quantity minus voided; a status with quantity
     * 3 and 1 voided adds 2.
     */
    private static void addSelection(ArrayList<Serializable> recipesAndPreparations, TreeMap<Recipe, Integer> recipeCount, TreeMap<Recipe, TreeMap<Preparation, Integer>> recipePreparationCount, TreeMap<Recipe, TreeMap<String, Integer>> recipeMultiplierCount, TreeMap<com.selnoto.touchscreen.Preparation, Integer> preparationCount, TreeMap<com.selnoto.touchscreen.Preparation, TreeMap<Preparation, Integer>> preparationPreparationCount, Selection selection, AnnouncerStatus as) {
        for (Serializable serializable : recipesAndPreparations) {
            if(serializable instanceof Recipe) {
                Recipe recipe = (Recipe) serializable;
                if(selection.getRecipe() != null && selection.getRecipe().getId() == recipe.getId()) {
                    Integer c = recipeCount.get(recipe);
                    TreeMap<Preparation, Integer> summaryPreparationCount = recipePreparationCount.get(recipe);
                    // Adds to any earlier total, so a recipe already at 5 that gets 2 more ends at
                    // 7.
                    recipeCount.put(recipe, (as == null ? selection.getAbsoluteQuantity() : as.getQuantity() - as.getVoided()) + (c == null ? 0 : c));
                    for(Preparation preparation : selection.getPreparations()) {
                        if(summaryPreparationCount == null) {
                            summaryPreparationCount = new TreeMap<>();
                            recipePreparationCount.put(recipe, summaryPreparationCount);
                        }
                        Integer p = summaryPreparationCount.get(preparation);
                        summaryPreparationCount.put(preparation, (as == null ? selection.getAbsoluteQuantity() : as.getQuantity() - as.getVoided()) + (p == null ? 0 : p));
                    }  
                    // Multiplier counts are kept only for selections whose multiplier differs from
                    // 10000.
                    if(selection.getMultiplier() != 10000) {
                        String multiplier = selection.getMultiplierToString();
                        TreeMap<String, Integer> summaryMultiplierCount = recipeMultiplierCount.get(recipe);
                        if(summaryMultiplierCount == null) {
                            summaryMultiplierCount = new TreeMap<>();                                
                            recipeMultiplierCount.put(recipe, summaryMultiplierCount);
                        }
                        Integer c1 = summaryMultiplierCount.get(multiplier);
                        summaryMultiplierCount.put(multiplier, (as == null ? selection.getAbsoluteQuantity() : as.getQuantity() - as.getVoided()) + (c1 == null ? 0 : c1));                            
                    }
                }
            } else if(serializable instanceof com.selnoto.touchscreen.Preparation) {
                com.selnoto.touchscreen.Preparation preparation = (com.selnoto.touchscreen.Preparation) serializable;
                if(selection.contains(preparation)) {
                    Integer p = preparationCount.get(preparation);
                    TreeMap<Preparation, Integer> summaryPreparationCount = preparationPreparationCount.get(preparation);
                    preparationCount.put(preparation, (as == null ? selection.getAbsoluteQuantity() : as.getQuantity() - as.getVoided()) + (p == null ? 0 : p));
                    for(Preparation preparation1 : selection.getPreparations()) {
                        // Preparations are matched by id, so the summarised preparation is not
                        // counted against itself.
                        if(preparation.getId() != preparation1.getId()) {
                            if(summaryPreparationCount == null) {
                                summaryPreparationCount = new TreeMap<>();
                                preparationPreparationCount.put(preparation, summaryPreparationCount);
                            }
                            Integer p1 = summaryPreparationCount.get(preparation1);
                            summaryPreparationCount.put(preparation1, (as == null ? selection.getAbsoluteQuantity() : as.getQuantity() - as.getVoided()) + (p1 == null ? 0 : p1));
                        }
                    }
                }
            }
        }
    }

}
