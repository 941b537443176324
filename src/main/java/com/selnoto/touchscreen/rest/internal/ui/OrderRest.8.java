package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Vector;

/**
 * REST handlers for the order UI. Each handler works only on the order currently checked out in
 * the order manager, and only while holding that manager's order lock.
 */
public class OrderRest extends CustomerOrderRest {

    /**
     * Removes the selections of one recipe group from the checked-out order, then returns the
     * refreshed selections menu.
     */
    private static UIResponseEventMessage decrementRecipeGroupSelection( UIRequestEventMessage message, Store store,
                                                                         String orderRemoteId, String recipeGroupRemoteId) throws Exception {
        UIResponseEventMessage response;
        // The lock is taken before the try, so the finally block never unlocks a lock that was not
        // acquired.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if( order != null ) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    // decrementSelections takes the same order lock again while it is held here,
                    // so this path relies on the lock being reentrant.
                    response = decrementSelections(message, store, orderRemoteId, getSelections(store, order, recipeGroupRemoteId));
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementRecipeGroupSelection."));
            }
        } catch(Exception ex) {
            // Every exception, including a failed cast or lookup, is turned into an error status
            // carrying the exception message.
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    /**
     * Sets a side selection to an absolute quantity by delegating to the increment or decrement
     * handler, both of which take the order lock again. With a current quantity of 3, a request of
     * 5 adds 2, a request of 1 removes 2, and a request of 0 removes all.
     */
    private static UIResponseEventMessage quantitySideSelection( UIRequestEventMessage message, Store store,
                                                                 Terminal terminal, String orderRemoteId, String mainSelectionRemoteId,
                                                                 String defaultSelectionsKey, String quantity) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try{
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if( order != null ) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection mainSelection = (MainSelection)order.getSelection(mainSelectionRemoteId, true);
                    SideSelection item = (SideSelection)mainSelection.getSelection(defaultSelectionsKey);
                    // A non-numeric quantity throws NumberFormatException, which the catch below
                    // reports as an error status.
                    int qty = Integer.parseInt(quantity);
                    // When the requested quantity equals the current one, neither branch runs and
                    // the method returns null.
                    if (item.getQuantity() < qty) {
                        // Increment
                        response = incrementSideSelection(message, store, terminal, orderRemoteId, mainSelectionRemoteId, defaultSelectionsKey, qty - item.getQuantity());
                    } else if (item.getQuantity() > qty) {
                        // Decrement
                        response = decrementSideSelection(message, store, terminal, orderRemoteId, mainSelectionRemoteId, defaultSelectionsKey, qty == 0, item.getQuantity() - qty);
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling quantitySideSelection."));
            }
        } catch(Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    private static UIResponseEventMessage decrementSelections( UIRequestEventMessage message, Store store,
                                                               String orderRemoteId, ArrayList<MainSelection> mainSelections) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try{
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if( order != null ) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    String reason = getReason(message);
                    Status status = new Status();
                    decrementSelections(message, order, mainSelections, false, reason, status);
                    response = status.isSuccess() ? getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), null) : Application.generateResponseMessage(message, status);
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementSelections."));
            }
        } catch(Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    /**
     * Removes units of one side selection. With all set, the whole quantity is removed; otherwise
     * quantity units are removed, or one unit when quantity is null.
     */
    private static UIResponseEventMessage decrementSideSelection( UIRequestEventMessage message, Store store,
                                                                  Terminal terminal, String orderRemoteId, String mainSelectionRemoteId,
                                                                  String defaultSelectionsKey, boolean all,
                                                                  Integer quantity) throws Exception {
        UIResponseEventMessage response;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if( order != null ) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection mainSelection = (MainSelection)order.getSelection(mainSelectionRemoteId, true);
                    SideSelection item = (SideSelection) mainSelection.getSelection(defaultSelectionsKey);
                    MainSelection.Side side = mainSelection.getSide(item);
                    OrderBackupManager orderBackupManager = Manager.getOrderBackupManager();
                    SideSelection osi = (SideSelection) orderBackupManager.getBackupOrderSelection(item);
                    int backupQuantity = item.getQuantity();

                    // startAt is the per-unit count logged as remaining: 0 when removing all,
                    // otherwise the current quantity minus one.
                    int startAt = 0;
                    int removeQuantity = 0;
                    if( !all ) {
                        startAt = item.getQuantity() - 1;
                    }

                    if( all ) {
                        removeQuantity = item.getQuantity();
                    } else if( quantity == null ) {
                        removeQuantity = 1;
                    } else {
                        removeQuantity = quantity;
                    }

                    // Items not yet covered by the backup order can be removed freely
                    boolean control = osi == null || ( !all && osi.getQuantity() < item.getQuantity() );
                    Status status = new Status();

                    // Permission is checked only when control is false, because the ||
                    // short-circuits. For example, with a backup quantity of 2 and a current
                    // quantity of 3, a partial removal needs no grant, but removing all does.
                    if( control || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, item), status) ) {
                        // Removing a charged side from a backed-up item is logged
                        if( !control && ( side.getExtraCount() != 0 ||
                                ( side.getDefaultCount() == 0 && item.getAdditionPrice() != 0 ) ) ) {
                            boolean required = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
                            boolean reasonRequired = Boolean.parseBoolean(store.getParam("REMOVE_SIDE_SELECTION_COMMENTS"));
                            String reason = getReason(message);
                            User user = message.getForcedByUser(store);
                            // An empty reason is accepted unless ENFORCE_COMMENTS is also true. A
                            // missing reason always triggers a prompt when reasons are required.
                            if( reasonRequired && ( reason == null || ( required && reason.isEmpty() ) ) ) {
                                status = Application.generatePromptForReason();
                            } else {
                                // price is the charge for the units being removed. With a charge
                                // of 300 and a quantity of 3, a partial removal gives 100 (integer
                                // division), while removing all gives 300.
                                long price = all ? side.getCharge() : side.getCharge() / item.getQuantity();
                                long totalDeduction = mainSelection.getAbsoluteQuantity() * side.getCharge();
                                // Continuing that example with an absolute main quantity of 2:
                                // before 600, after 600 - 200 = 400. A missing forcing user is
                                // logged as -1.
                                OrderActivityLog log = new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), Manager.getUser().getId(), user == null ? -1 : user.getId(), 2, mainSelection.getAbsoluteQuantity() * backupQuantity, mainSelection.getAbsoluteQuantity() * startAt, totalDeduction, totalDeduction - (mainSelection.getAbsoluteQuantity() * price), item.getNameIncludingMultiplierAndPrefix(), reason);
                                order.add(log);
                            }
                        }
                        // A reason prompt leaves the status in error, so nothing is removed until
                        // the request is repeated with a reason.
                        if( !status.isError() ) {

                            Manager.fireActivity(new ActivityEvent(33, item, removeQuantity));
                            // Each remove call takes off one unit, so it is called once per unit
                            // being removed.
                            for(int i = 0; i < removeQuantity; i++){
                                mainSelection.remove(item);
                            }

                            // The item is released only after all units are gone, and only if none
                            // remain in the main selection.
                            if (!mainSelection.contains(item)) {
                                item.release();
                            }
                            Display.displaySelection(order, mainSelection, false);
                        }
                    }
                    if (status.isError()) {
                        response = Application.generateResponseMessage(message, status);
                    } else {
                        response = getSideSelectionMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), mainSelectionRemoteId, defaultSelectionsKey);
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementSideSelection."));
            }
        } catch(Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    /**
     * Changes the multiplier of a main selection. If the selection belongs to a selection group,
     * every selection in that group gets the new multiplier.
     */
    private static UIResponseEventMessage multiplySelection( UIRequestEventMessage message, Store store,
                                                             Terminal terminal, String orderRemoteId, String mainSelectionRemoteId,
                                                             String multiplier) throws Exception {
        UIResponseEventMessage response;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if( order != null ) {
                if(order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection mainSelection = (MainSelection)order.getSelection(mainSelectionRemoteId);
                    Vector<MainSelection> mainSelections = new Vector<MainSelection>();
                    if( mainSelection.hasSelectionGroupRemoteId() ) {
                        mainSelections = order.getSelectionGroup(mainSelection.getSelectionGroupRemoteId());
                    } else {
                        mainSelections.addElement(mainSelection);
                    }
                    // A non-numeric multiplier throws NumberFormatException, which becomes an
                    // error status in the catch below.
                    Status status = changeMultiplierSelections(message, store, mainSelections, Integer.parseInt(multiplier));
                    response = status.isSuccess() ? getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), null) : Application.generateResponseMessage(message, status);
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling multiplySelection."));
            }
        } catch(Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

}
