package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.Item;
import com.selnoto.MainItem;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.PreparationGroup;
import com.selnoto.Section;
import com.selnoto.Selection;
import com.selnoto.Tax;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.ComboGroup;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;

public class OrderRest extends CustomerOrderRest {

    /**
     * Preparations on the selection that are not in the request are removed, subject to permission
     * for charged ones. Then every requested preparation is added and priced.
     */
    private static void addRemovePreparations(UIRequestEventMessage message, Store store, Terminal terminal, Item item, Section section, Menu menu, CustomerOrder order, Selection s, boolean generateEvent, Status status) throws Exception {
        // Read before any preparation is changed. A null value is treated as not paid by credit
        // when pricing is switched.
        Boolean isPaidCredit = s.getPaidCredit();
        ArrayList<com.selnoto.touchscreen.Preparation> sPreperations = getPreparations(store, message);
        ArrayList <com.selnoto.touchscreen.Preparation> remove = new ArrayList();
        ArrayList <OrderActivityLog> activity = new ArrayList();
        ArrayList <ActivityEvent> activityEvents = new ArrayList();
        User user = Manager.getUser(); 
        User manager = message.getForcedByUser(store);
        for(com.selnoto.Preparation prep : s.getPreparations()) { 
            if(!sPreperations.contains(prep)) {
                remove.add((com.selnoto.touchscreen.Preparation)prep);
            }
        }
        if(!remove.isEmpty()) {
            String reason = getReason(message);
            boolean removeCommentsRequired = Boolean.parseBoolean(store.getParam("REMOVE_PREPARATION_COMMENTS"));
            for(com.selnoto.touchscreen.Preparation prep : remove) {
                Selection.PreparationCharge cpc = s.getPreparationCharge(prep);
                // Only a charge found in the backup order counts as charged. When it is null, the
                // preparation is removed without a permission check and without an activity log
                // entry.
                cpc = Manager.getOrderBackupManager().getBackupOrderPreparationCharge(cpc);
                if((cpc == null) || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, s, prep), status)) {
                    if(cpc != null && removeCommentsRequired && reason == null) {
                        Application.generatePromptForReason(status);
                        // The loop stops at the first charged preparation that lacks a required
                        // reason. Preparations already removed earlier in the loop stay removed.
                        break;
                    }
                    if(cpc != null) {
                        activity.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), 
                                store, order.getId(), terminal.getId(), user.getId(), (manager == null ? -1L : manager.getId()),
                                3, s.getAbsoluteQuantity(), 0, s.getAbsoluteQuantity() * cpc.getCharge(), 0l, prep.getName(), reason));                    
                    }
                    s.remove(prep);
                    activityEvents.add(new ActivityEvent(31, s.getPreparationCharge(prep), s));
                }
            }
        } 
        // Status is shared with the permission checks and the reason prompt. If either leaves it
        // unsuccessful, no preparation is added or repriced.
        if(status.isSuccess()) {
            for(com.selnoto.touchscreen.Preparation p : sPreperations) {
                // Every requested preparation is added again, including ones already on the
                // selection, so its charges and taxes are recomputed for the current item, section
                // and menu.
                s.add(p, p.getCharge(item, section, menu), p.getCharge(item, section, menu), p.getChargeCredit(item, section, menu));

                // Cash tax amounts follow the regular ones. A null amount removes the tax entry so
                // that an earlier amount does not linger.
                for(Tax tax : p.getTaxAmounts()) { 
                    Long amount = p.getTaxAmount(item, section, menu, tax);
                    if(amount != null) {
                        s.addTaxAmount(p, order.getTax(tax.getName()), amount);
                        s.addTaxAmountCash(p, order.getTax(tax.getName()), amount);
                    } else {
                        s.removeTaxAmount(p, order.getTax(tax.getName()));
                        s.removeTaxAmountCash(p, order.getTax(tax.getName()));
                    }
                }
                for(Tax tax : p.getTaxAmountsCredit()) { 
                    Long amount = p.getTaxAmountCredit(item, section, menu, tax);
                    if(amount != null) {
                        s.addTaxAmountCredit(p, order.getTax(tax.getName()), amount);
                    } else {
                        s.removeTaxAmountCredit(p, order.getTax(tax.getName()));
                    }
                }

                // Pricing is switched after each preparation's charges and taxes are set.
                s.switchPricing(store, isPaidCredit != null && isPaidCredit);
                activityEvents.add(new ActivityEvent(30, s.getPreparationCharge(p), s));
            }
        }
        // Selection changes apply either way. Only the activity logs and events are attached and
        // fired when generateEvent is true.
        if(generateEvent) {
            for(OrderActivityLog log : activity) {
                order.add(log);
            }
            for(ActivityEvent activityEvent : activityEvents) {
                Manager.fireActivity(activityEvent);  
            }
        }
    }    
    
    /**
     * The response stays null when the selection is missing, has no recipe, or no group contains
     * the preparation.
     */
    private static UIResponseEventMessage getSelectionPreparationGroupByPreparation(UIRequestEventMessage message, Store store, String orderRemoteId, String selectionId, String preparationId) throws Exception {
        UIResponseEventMessage response = null;
        // All order access runs under the order manager's lock. The finally block releases it on
        // every return or exception.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                // Only the order that is currently checked out may be queried, matched by remote
                // id.
                if(order.getRemoteId().equals(orderRemoteId)) {
                    Selection s = order.getSelection(selectionId, true);
                    com.selnoto.touchscreen.Preparation preparation = (com.selnoto.touchscreen.Preparation)store.getPreparation(Long.parseLong(preparationId));
                    if(s != null && s.getRecipe() != null) {
                        com.selnoto.touchscreen.PreparationGroup preparationGroup = null;
                        Enumeration <PreparationGroup>e = s.getRecipe().getPreparationGroups();
                        while(e.hasMoreElements()) {
                            com.selnoto.touchscreen.PreparationGroup group = (com.selnoto.touchscreen.PreparationGroup)e.nextElement();
                            // The first recipe group containing the preparation wins.
                            if(group.contains(preparation)) {
                                preparationGroup = group;
                                break;
                            }
                        }
                        // Fall back to the store's group for this preparation when the recipe has none
                        if(preparationGroup == null) preparationGroup = store.getPreparationGroup(true, preparation);
                        if(preparationGroup != null) {
                            // The item, section and menu are passed so the UI group can be priced
                            // for this selection.
                            Item item = s.getItem(store, false, false);
                            Menu menu = (Menu)store.getMenu(item);
                            Section section = menu.getSection(item);
                            response = Application.generateResponseMessage(message, new com.selnoto.touchscreen.ui.PreparationGroup(item, section, menu, preparationGroup));
                        }
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionPreparationGroupByPreparation."));
            }
        } catch(Exception ex) {
            // Any exception, including a non-numeric id passed to parseLong, becomes an error
            // status carrying the exception message.
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }    

    private static UIResponseEventMessage getSelectionPreparationGroup(UIRequestEventMessage message, Store store, String orderRemoteId, String selectionId, String groupId) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    Selection s = order.getSelection(selectionId, true);
                    // The group is looked up by id in the store, not in the selection's recipe.
                    com.selnoto.touchscreen.PreparationGroup preparationGroup = (com.selnoto.touchscreen.PreparationGroup)store.getPreparationGroup(Long.parseLong(groupId));
                    if(preparationGroup != null) {
                        Item item = s.getItem(store, false, false);
                        Menu menu = (Menu)store.getMenu(item);
                        Section section = menu.getSection(item);
                        response = Application.generateResponseMessage(message, new com.selnoto.touchscreen.ui.PreparationGroup(item, section, menu, preparationGroup));
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionPreparationGroup."));
            }
        } catch(Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }    

    private static UIResponseEventMessage getSelectionComboGroup(UIRequestEventMessage message, Store store, String orderRemoteId, String selectionId, String comboGroupId) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    Selection s = order.getSelection(selectionId, true);
                    ComboGroup comboGroup = (ComboGroup)store.getComboGroup(Long.parseLong(comboGroupId));
                    // A response is built only for a ComboSelection. It carries that selection's
                    // item count for the group.
                    if(comboGroup != null && s instanceof ComboSelection) {
                        response = Application.generateResponseMessage(message, new com.selnoto.touchscreen.ui.ComboGroup(store, comboGroup, ((ComboSelection)s).getComboGroupItemCount(comboGroup)));
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionComboGroup."));
            }
        } catch(Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }    
         
    private static UIResponseEventMessage addRemoveSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionId) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    Selection selection = order.getSelection(selectionId, true);
                    // Only main selections can take added or removed selections. Any other
                    // selection leaves the response null.
                    if(selection != null && selection instanceof MainSelection) {
                        MainSelection mainSelection = (MainSelection)selection;
                        Menu menu = (Menu)store.getMenu(selection.getMenuId());
                        // When there is no recipe, both mainItem and section are null.
                        MainItem mainItem = selection.getRecipe() == null ? null : menu.getMainItem(selection.getRecipe());
                        Section section = mainItem == null ? null : menu.getSection(mainItem);
                        // Try the changes on a clone first; apply them to the real selection only if that succeeds
                        MainSelection clonedSelection = Manager.getOrderManager().cloneSelection(order, mainSelection, true);
                        try {
                            Status status = new Status();
                            // This dry run on the clone passes true as the last flag, while the
                            // real run below goes through the overload that passes false.
                            boolean manager = addRemoveSelections(message, store, terminal, mainItem, section, menu, order, clonedSelection, status, true);
                            if(status.isSuccess()) {
                                // The real run reuses the same status object, and its return value
                                // is not checked.
                                addRemoveSelections(message, store, terminal, mainItem, section, menu, order, mainSelection, status); 
                                // The response is built from a fresh Order view so that it
                                // reflects the changes just applied.
                                response = getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), mainSelection, null);
                            } else if(manager || (status.getStatus() instanceof PermissionDenied)) {
                                response = Application.generateResponseMessage(message, status);
                            } else {
                                response = Application.generateResponseMessage(message, status.getStatus());
                            }
                        } finally {
                            // The clone is released whether the dry run succeeds, fails or throws.
                            clonedSelection.release();
                        }
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveSelections."));
            }
        } catch(Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }    

    /**
     * This overload always passes false as the last flag.
     */
    private static boolean addRemoveSelections(UIRequestEventMessage message, Store store, Terminal terminal, Item item, Section section, Menu menu, CustomerOrder order, MainSelection selection, Status status) throws Exception {
        return addRemoveSelections(message, store, terminal, item, section, menu, order, selection, status, false);
    }

}
