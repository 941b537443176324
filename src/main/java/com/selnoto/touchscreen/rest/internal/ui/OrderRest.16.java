package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.ComboItem;
import com.selnoto.Item;
import com.selnoto.MainItem;
import com.selnoto.MainSelection;
import com.selnoto.Section;
import com.selnoto.Selection;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ComboGroup;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class OrderRest extends CustomerOrderRest {
    
    /**
     * Weight is applied under the order lock. A selection that belongs to a selection group gets
     * the same weight on every member of that group.
     */
    private static void handleWeight(UIRequestEventMessage message, Store store, MainSelection mainSelection, int weight, boolean weightManual) {
        User user = Manager.getUser();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (mainSelection.hasSelectionGroupRemoteId()) {
	            for (Enumeration e = order.getSelectionGroup(mainSelection.getSelectionGroupRemoteId()).elements(); e.hasMoreElements(); ) {
	                ((com.selnoto.touchscreen.MainSelection)e.nextElement()).setWeight(store, user, weight, weightManual);
	            }
            } else {
                ((com.selnoto.touchscreen.MainSelection)mainSelection).setWeight(store, user, weight, weightManual);
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Checks run in order: preparation groups, then sides (only when the menu has side items),
     * then combo contents. A later check runs only while status is still successful, so status
     * carries the first prompt found.
     */
    private static boolean checkRequired(Store store, Item item, Section section, Menu menu, Selection parentSelection, Selection selection, com.selnoto.touchscreen.ui.Selection rootUiSelection, com.selnoto.touchscreen.ui.Selection uiSelection, Status status) {
        checkRequiredPreparationGroups(store, item, section, menu, parentSelection, selection, rootUiSelection, uiSelection, status);
        if (status.isSuccess() && selection instanceof MainSelection && menu.getSideItemCount() != 0) {
            checkRequiredSides(store, item, (MainSelection)selection, uiSelection, status);
        }
        
        if (status.isSuccess() && selection instanceof ComboSelection) {
            checkComboSelection(store, (ComboSelection)selection, uiSelection, status);
        }
        
        return status.isSuccess();
    }
    
    /**
     * Copies the root's preparation groups onto uiSelection, then recurses into children paired by
     * position, and only where the items at that index are equal. For example, children [A, B]
     * against root children [A, C] recurse into A only. Extra children beyond the root's size are
     * skipped, and a null root does nothing.
     */
    private static void populatePreparationGroups(com.selnoto.touchscreen.ui.Selection uiSelection, com.selnoto.touchscreen.ui.Selection rootUiSelection) {
        if (rootUiSelection != null) {
            uiSelection.setPreparationGroups(rootUiSelection.getPreparationGroups());
            if (uiSelection.getSelections() != null && rootUiSelection.getSelections() != null) {
                int j = 0;
                for (com.selnoto.touchscreen.ui.Selection son : uiSelection.getSelections()) {
                    if (j < rootUiSelection.getSelections().size() && son.getItem().equals(rootUiSelection.getSelections().get(j).getItem())) {
                        populatePreparationGroups(son, rootUiSelection.getSelections().get(j));
                    }
                    j++;
                }
            }
        }
    }
    
    /**
     * Every required preparation group of the recipe is checked, and only the first one missing
     * produces a prompt. Sides of a main selection are then checked recursively with the same
     * parent and root. Returns status.isSuccess(), and on failure the status holds a MappableMap
     * prompt.
     */
    private static boolean checkRequiredPreparationGroups(Store store, Item item, Section section, Menu menu, Selection parentSelection, Selection selection, com.selnoto.touchscreen.ui.Selection rootUiSelection, com.selnoto.touchscreen.ui.Selection uiSelection, Status status) {
        Recipe recipe = (Recipe)selection.getRecipe();
        if (recipe != null) {
	        Enumeration preparationGroups = recipe.getPreparationGroups();
	        while (preparationGroups.hasMoreElements()) {
	            com.selnoto.touchscreen.PreparationGroup preparationGroup = (com.selnoto.touchscreen.PreparationGroup)preparationGroups.nextElement();
	            // A group whose id is already listed on the UI selection counts as answered and is
	            // skipped, even if the selection itself lacks it.
	            if (recipe.isRequired(preparationGroup) && (uiSelection == null || uiSelection.getPreparationGroups() == null || !uiSelection.getPreparationGroups().contains(preparationGroup.getId()))) {
	                boolean missing = false;
	                boolean isSide = selection instanceof SideSelection;
	                // Only side and main selections can be flagged missing; any other selection
	                // type passes this check.
	                if ((isSide && !((SideSelection)selection).contains(preparationGroup)) ||
	                    (selection instanceof MainSelection && !((MainSelection)selection).contains(preparationGroup))) {
	                    missing = true;
	                }
	                
	                if (missing) {
	                    MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
	                    Map<String, Object> map = new HashMap<String, Object>();
	                    
	                    com.selnoto.touchscreen.ui.Selection rootUiSelectionClone = null;
	                    rootUiSelectionClone = new com.selnoto.touchscreen.ui.Selection(
	                            store, 
	                            null, 
	                            null, 
	                            Manager.getOrderBackupManager(), 
	                            parentSelection, 
	                            new ArrayList<Selection>(), 
	                            new ArrayList<String>(),
	                            Boolean.parseBoolean(store.getParam("SEAT_VIEW")),
	                            Boolean.parseBoolean(store.getParam("COURSE_VIEW")),
	                            null);
	                    // The prompt echoes the preparation groups and weight the client already
	                    // sent, so they are kept when the client resubmits.
	                    if (rootUiSelection != null) {
	                        populatePreparationGroups(rootUiSelectionClone, rootUiSelection);
	                        rootUiSelectionClone.setWeight(rootUiSelection.getWeight());
	                        rootUiSelectionClone.setWeightManual(rootUiSelection.isWeightManual());
	                    } else if (uiSelection != null) {
	                        // With no root, the UI selection's groups are placed on the clone's
	                        // child at the side's index within the parent. indexOf gives -1 when
	                        // the side is not found, and then nothing is copied.
	                        if (parentSelection instanceof MainSelection && isSide) {
	                            int sideIndex = ((MainSelection)parentSelection).indexOf(selection.getRemoteId());
	                            if (sideIndex != -1) {
	                                com.selnoto.touchscreen.ui.Selection rootUiSideSelection = rootUiSelectionClone.getSelections().get(sideIndex);
	                                if (rootUiSideSelection != null) {
	                                    rootUiSideSelection.setPreparationGroups(uiSelection.getPreparationGroups());
	                                }
	                            }
	                        }
	                    }
	                    // The prompt holds the group to ask for, the rebuilt selection, and the
	                    // remote id to answer against. The status is set to error with this map as
	                    // its payload.
	                    map.put("promptForPreparationGroup", new com.selnoto.touchscreen.ui.PreparationGroup(item, section, menu, preparationGroup).write(mappingFactory, false));
	                    map.put("selection", rootUiSelectionClone.write(mappingFactory, false));
	                    map.put("selectionRemoteId", selection.getRemoteId());
	                    status.setError(true);
	                    status.setStatus(new MappableMap(map));
	                    break;
	                }
	            }
	        }
        }
        
        if (status.isSuccess() && selection instanceof MainSelection) {
            for (MainSelection.Side side : ((MainSelection)selection).getActiveSides()) {
                com.selnoto.touchscreen.ui.Selection uiSelectionSideFound = null;
                if (uiSelection != null && uiSelection.getSelections() != null) {
                    for (com.selnoto.touchscreen.ui.Selection uiSelectionSide : uiSelection.getSelections()) {
                        // A UI side matches by menu id and item id; UI entries without an item
                        // never match.
                        if (uiSelectionSide.getMenu() == side.getSelection().getMenuId() &&
                                (uiSelectionSide.getItem() != null) &&
                                (uiSelectionSide.getItem().longValue() == side.getSelection().getItem(store, false, false).getId())) {
                            uiSelectionSideFound = uiSelectionSide;
                            break;
                        }
                    }
                }
                // The side item is looked up in the menu passed in for the main selection.
                Item sideItem = menu.getSideItem(side.getSelection().getRecipe());
                checkRequiredPreparationGroups(store, sideItem, section, menu, parentSelection, side.getSelection(), rootUiSelection, uiSelectionSideFound, status);
                if (status.isError()) {
                    break;
                }
            }
        }
        
        return status.isSuccess();
    }
    
    /**
     * Runs only when a UI selection was sent with no child selections, so sides the client did
     * send are never counted here. Side quantities are summed, so a side count of 2 with one side
     * of quantity 1 gives 1 < 2 and a promptForSides.
     */
    private static boolean checkRequiredSides(Store store, Item item, MainSelection mainSelection, com.selnoto.touchscreen.ui.Selection uiSelection, Status status) {
        if (uiSelection != null && uiSelection.getSelections() == null) {
            int selections = 0;
            for (MainSelection.Side side : mainSelection.getActiveSides()) {
                selections += side.getSelection().getQuantity();
            }
            
            if (selections < mainSelection.getSideCount()) {
                MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
                Map<String, Object> map = new HashMap<String, Object>();
                // When the main sits inside a combo, the prompt is built around the combo parent
                // instead of the main itself.
                MainSelection parentSelection = (mainSelection.getParent() instanceof ComboSelection) ? (MainSelection)mainSelection.getParent() : mainSelection;
                com.selnoto.touchscreen.ui.Selection rootUiSelectionClone = new com.selnoto.touchscreen.ui.Selection(
                        store, 
                        null, 
                        null, 
                        Manager.getOrderBackupManager(), 
                        parentSelection, 
                        new ArrayList<Selection>(), 
                        new ArrayList<String>(),
                        Boolean.parseBoolean(store.getParam("SEAT_VIEW")),
                        Boolean.parseBoolean(store.getParam("COURSE_VIEW")),
                        null);
                
                if (uiSelection != null) {
                    populatePreparationGroups(rootUiSelectionClone, uiSelection);
                    rootUiSelectionClone.setWeight(uiSelection.getWeight());
                    rootUiSelectionClone.setWeightManual(uiSelection.isWeightManual());
                }
                
                map.put("promptForSides", new com.selnoto.touchscreen.ui.Item(store, item).write(mappingFactory, false));
                map.put("selection", rootUiSelectionClone.write(mappingFactory, false));
                map.put("selectionRemoteId", mainSelection.getRemoteId());
                status.setError(true);
                status.setStatus(new MappableMap(map));
            }
        }
        return status.isSuccess();
    }
    
    /**
     * Three checks run in order, and each one runs only if the earlier ones passed. Every main
     * item of the combo item needs a matching active selection. Every active main then passes
     * checkRequired. Every combo group must hold exactly its required item count.
     */
    private static boolean checkComboSelection(Store store, ComboSelection comboSelection, com.selnoto.touchscreen.ui.Selection rootUiSelection, Status status) {
        if (comboSelection.getComboItem() != null) {
            com.selnoto.touchscreen.ComboItem comboItem = (com.selnoto.touchscreen.ComboItem)comboSelection.getComboItem();
            ArrayList mains = new ArrayList();
            for (MainSelection mainSelection : comboSelection.getActiveSelections()) {
                mains.add(mainSelection);
            }
            
            // Check the main items of the combo item
            for (Enumeration e = comboItem.getMainItems(); e.hasMoreElements() && status.isSuccess(); ) {
                MainItem mainItem = (MainItem)e.nextElement();
                Menu menu = (Menu)store.getMenu(mainItem);
                menu.getSection(mainItem);
                boolean found = false;
                if (menu != null) {
                    for (MainSelection mainSelection : comboSelection.getActiveSelections()) {
                        // Only selections with ref id -1 and the same menu and recipe satisfy a
                        // main item.
                        if (mainSelection.getRefId() == -1 && 
                            mainSelection.getMenuId() == menu.getId() && 
                            mainSelection.getRecipe().getId() == mainItem.getRecipe().getId()) {
                            found = true;
                            mains.remove(mainSelection);
                            break;
                        }
                    }
                }
                
                if (!found) {
                    MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
                    Map<String, Object> map = new HashMap<String, Object>();

                    com.selnoto.touchscreen.ui.Selection rootUiSelectionClone = new com.selnoto.touchscreen.ui.Selection(
                            store, 
                            null, 
                            null, 
                            Manager.getOrderBackupManager(), 
                            comboSelection, 
                            new ArrayList<Selection>(), 
                            new ArrayList<String>(),
                            Boolean.parseBoolean(store.getParam("SEAT_VIEW")),
                            Boolean.parseBoolean(store.getParam("COURSE_VIEW")),
                            null);
                    if (rootUiSelection != null) {
                        populatePreparationGroups(rootUiSelectionClone, rootUiSelection);
                        rootUiSelectionClone.setWeight(rootUiSelection.getWeight());
                        rootUiSelectionClone.setWeightManual(rootUiSelection.isWeightManual());
                    }

                    map.put("promptForMainItem", new com.selnoto.touchscreen.ui.Item(store, mainItem).write(mappingFactory, false));
                    map.put("selection", rootUiSelectionClone.write(mappingFactory, false));
                    status.setError(true);
                    status.setStatus(new MappableMap(map));
                    break;
                }
            }
            
            if (status.isSuccess()) {
                int j = 0;
                for (MainSelection mainSelection : comboSelection.getActiveSelections()) {
                    Item item = mainSelection.getItem(store, false, false); 
                    Menu menu = (Menu)store.getMenu(item);
                    Section section = menu.getSection(item);
                    com.selnoto.touchscreen.ui.Selection rootUiSelectionSon = null;
                    // UI children are paired with active selections by position; past the end of
                    // the UI list, null is passed instead.
                    if (rootUiSelection != null && rootUiSelection.getSelections() != null && j < rootUiSelection.getSelections().size()) {
                        rootUiSelectionSon = rootUiSelection.getSelections().get(j);
                    }
                    
                    if (!checkRequired(store, item, section, menu, comboSelection, mainSelection, rootUiSelection, rootUiSelectionSon, status)) {
                        break;
                    }
                    j++;
                }
            }
            
            // Check the combo groups items of the combo item
            if (status.isSuccess()) {
                if (comboItem.getComboGroupCount() > 0) {
                    for (Enumeration e = comboItem.getComboItemComboGroups(); e.hasMoreElements(); ) {
                        ComboItem.ComboItemComboGroup comboItemComboGroup = (ComboItem.ComboItemComboGroup)e.nextElement();
                        ComboGroup comboGroup = (ComboGroup)comboItemComboGroup.getComboGroup();
                        // The comparison is for equality, so too many items in a group prompts
                        // just as too few does.
                        if (comboSelection.getComboGroupItemCount(comboGroup) != comboItemComboGroup.getItemCount()) {
                            MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
                            Map<String, Object> map = new HashMap<String, Object>();

                            com.selnoto.touchscreen.ui.Selection rootUiSelectionClone = new com.selnoto.touchscreen.ui.Selection(
                                    store, 
                                    null, 
                                    null, 
                                    Manager.getOrderBackupManager(), 
                                    comboSelection, 
                                    new ArrayList<Selection>(), 
                                    new ArrayList<String>(),
                                    Boolean.parseBoolean(store.getParam("SEAT_VIEW")),
                                    Boolean.parseBoolean(store.getParam("COURSE_VIEW")),
                                    null);
                            if (rootUiSelection != null) {
                                populatePreparationGroups(rootUiSelectionClone, rootUiSelection);
                            }

                            map.put("promptForComboGroup", new com.selnoto.touchscreen.ui.ComboGroup(store, comboGroup, comboItem.getItemCount(comboGroup)).write(mappingFactory, false));
                            map.put("selection", rootUiSelectionClone.write(mappingFactory, false));
                            status.setError(true);
                            status.setStatus(new MappableMap(map));
                            break;
                        }
                    }
                }
            }
        }
        
        return status.isSuccess();
    }

    /**
     * Adds without display and sends the selection to order().
     */
    public static boolean addSelection(Store store, CustomerOrder order, MainSelection mainSelection, Status status) {
        return addSelection(
            store,
            order,
            mainSelection,
            false,
            true,
            status);
    }
    
    /**
     * The hold decision is made before the add, because afterwards the order is never empty. An
     * order with a requested date gets a hold when it is empty or fully held for that date.
     */
    public static boolean addSelection(Store store, CustomerOrder order, MainSelection mainSelection, boolean display, boolean applyOrder, Status status) {
        boolean ok = true;
        boolean holdOrder = false;
        Boolean credit = order.getPaidCredit();
        int originalSize = order.size();
        Date requestedDate = order.getRequestedDate();
        if (requestedDate != null && (order.isEmpty() || order.isAllHold(requestedDate))) {
            holdOrder = true;
        }
        
        mainSelection.switchPricing(store, credit != null && credit);
        order.add(mainSelection);
        RuleManager.applyDonation(store, mainSelection);

        // Orders of type -9 skip the tab funds check and the order() call; they are only displayed
        // when asked.
        if (order.getType() != -9) {
            if (order.isTabFundsThresholdReached(store, Manager.getUser(), true, status)) {
                // If the tab funds threshold is reached, the selection just added is taken out
                // again and false is returned, and no hold is applied.
                order.remove(mainSelection);
                ok = false;
            } else {
                // order() runs only if add grew the order's size. Its amount is quantity times 100
                // times the multiplier, rounded. For example, quantity 2 and multiplier 1.5 give
                // 300.
                if (applyOrder && order.size() > originalSize) {
                    order(mainSelection, (int) Math.round((double) (mainSelection.getQuantity() * 100) * mainSelection.getMultiplierForCalculation()));
                }
                if (display) {
                    Display.displaySelection(order, mainSelection, false);
                }
            }
        } else if (display) {
            Display.displaySelection(order, mainSelection, false);
        }
        
        if (ok) {
            // A future order gets an indefinite hold, which takes precedence over a hold until the
            // requested date.
            if (order.isFutureOrder()) {
                mainSelection.setIndefiniteHold();
            } else if (holdOrder) {
                mainSelection.setHold(requestedDate);
            } 
        }
        
        return ok;
    }

    /**
     * Returns false when applyOrder is false or when the add did not raise the active selection
     * count, even though the selection was already added. The absolute quantity is used here for
     * the order amount.
     */
    public static boolean addSelection(Store store, ComboSelection comboSelection, MainSelection mainSelection, boolean applyOrder) {
        boolean ok = true;
        Boolean credit = comboSelection.getPaidCredit();
        int originalSize = comboSelection.getActiveSelectionCount();
        mainSelection.switchPricing(store, credit != null && credit);
        comboSelection.add(mainSelection);
        if (applyOrder && comboSelection.getActiveSelectionCount() > originalSize) {
            order(mainSelection, (int) Math.round((double) (mainSelection.getAbsoluteQuantity() * 100) * mainSelection.getMultiplierForCalculation()));
        } else {
            ok = false;
        }
        return ok;
    }
    
    /**
     * Requires the order to be checked out under the same remote id. Returns null when the
     * selection is not found, has no recipe, or is neither main nor side.
     */
    private static UIResponseEventMessage addRemovePreparations(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        // The lock is held for the whole lookup and update, and it is released in the finally
        // block, even when an exception is turned into an error status.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    if (selection != null && selection.getRecipe() != null) {
                        // Sides are handled through their parent main selection
                        MainSelection uiMainSelection = null;
                        if (selection instanceof MainSelection) {
                            uiMainSelection = (MainSelection)selection;
                        } else if (selection instanceof SideSelection) {
                            uiMainSelection = (MainSelection)selection.getParent();
                        }
                        
                        if (uiMainSelection != null) {
                            Menu menu = (Menu)store.getMenu(selection.getMenuId());
                            // A main selection resolves to a main item and a side to a side item,
                            // both in the selection's own menu.
                            Item item = (selection instanceof MainSelection) ? menu.getMainItem(selection.getRecipe()) : menu.getSideItem(selection.getRecipe());
                            Section section = menu.getSection(item);
                            boolean charge = false;
                            // The change is first tried without charging on a clone of the main
                            // selection. Only if that succeeds is it applied, with charging, to
                            // the real selection. The clone is released in every case.
                            MainSelection mainSelectionToAudit = Manager.getOrderManager().cloneSelection(order, uiMainSelection, true); 

                            try {
                                Status status = new Status();
                                // The target is the clone itself when the remote id is the main's
                                // own; otherwise it is looked up by remote id inside the clone.
                                Selection selectionToCheck = mainSelectionToAudit.getRemoteId().equals(selectionRemoteId) ? mainSelectionToAudit : mainSelectionToAudit.getSelection(selectionRemoteId);
                                addRemovePreparations(message, store, terminal, item, section, menu, order, selectionToCheck, charge, status);
                                if (status.isSuccess()) {
                                    Selection selectionToUpdate = uiMainSelection.getRemoteId().equals(selectionRemoteId) ? uiMainSelection : uiMainSelection.getSelection(selectionRemoteId);
                                    addRemovePreparations(message, store, terminal, item, section, menu, order, selectionToUpdate, true, status);
                                    if (status.isSuccess()) {
                                        Display.displaySelection(order, uiMainSelection, false);
                                        response = Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                                    }
                                } else if (status.getStatus() != null && status.getStatus() instanceof PermissionDenied) {
                                    response = Application.generateResponseMessage(message, status);
                                } else if (status.getStatus() != null && status.getStatus() instanceof MappableMap && ((MappableMap)status.getStatus()).getMap().containsKey("promptForReason")) {
                                    response = Application.generateResponseMessage(message, status);
                                } else {
                                    response = Application.generateResponseMessage(message, status.getStatus());
                                }
                                
                                if (response == null) {
                                    response = Application.generateResponseMessage(message, status);
                                }
                            } finally {
                                mainSelectionToAudit.release();
                            }
                        }
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations."));
            }
        } catch (Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }
}
