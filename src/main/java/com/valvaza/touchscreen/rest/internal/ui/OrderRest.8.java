/*
 * REST handlers for a touchscreen order screen that read orders and change selection quantities on
 * the order currently checked out. Reads take a per-order read lock, or the order manager's order
 * lock for the working order. Archived orders are fetched from the store's server over HTTP. Every
 * mutating handler takes the order lock, checks that an order is checked out and that its remote
 * id equals the requested one, then either delegates to an inner handler or changes selections and
 * returns a refreshed menu. The inner handlers lock the same order lock again while the caller
 * still holds it. Failures inside the locked sections come back as Status response messages
 * instead of exceptions.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.selnoto.one.SelnotoOne;
import com.valvaza.MainSelection;
import com.valvaza.OrderActivityLog;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.AuthRequest;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.FetchResult;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.ObjectMapperProvider;
import com.valvaza.touchscreen.OrderBackupManager;
import com.valvaza.touchscreen.RestClient;
import com.valvaza.touchscreen.SideSelection;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreManager;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.ui.Order;

import java.util.ArrayList;
import java.util.List;

/**
 * Each handler is private static and builds its reply with Application.generateResponseMessage,
 * putting either an Order view, a menu or a Status with the error flag set into the response.
 */
public class OrderRest extends CustomerOrderRest {

    /**
     * Looks up any order by remote id, not only the checked-out one, while holding that id's read
     * lock in the order safe. The lock keeps writers out while the Order view is built. A missing
     * order yields an error Status whose text is ORDER_NOT_FOUND from the resource bundle for the
     * current user's locale.
     */
    private static UIResponseEventMessage getOrder(UIRequestEventMessage message, Store store, String orderRemoteId) {
        ObjectSafe safe = Manager.getOrderManager().getOrderSafe();
        // The lock is taken before the try, so the finally block only releases a lock that was
        // actually acquired.
        safe.lockReadLock(orderRemoteId);

        try {
            CustomerOrder osOrder = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
            if(osOrder!= null) {
                // The backup manager argument is null here, unlike the working-order views built
                // elsewhere in this class.
                Order ssOrder = new Order(store, osOrder, null);
                return Application.generateResponseMessage(message, ssOrder);
            } else {
                ResourceBundle resources = ResourceBundle.getInstance(Manager.getUser().getLocale());
                return Application.generateResponseMessage(message, new Status(true, 0, resources.getString("ORDER_NOT_FOUND")));
            }
        } finally {
            safe.unlockReadLock(orderRemoteId);
        }
    }

    /**
     * Returns the checked-out order as an Order view that carries the backup manager. When nothing
     * is checked out, it returns a Status built with the no-argument constructor. Exceptions are
     * turned into an error Status, and the lock is released in finally.
     */
    private static UIResponseEventMessage getWorkingOrder(UIRequestEventMessage message, Store store) {
        UIResponseEventMessage result;
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                Order orderView = new Order(store, order, Manager.getOrderBackupManager());
                result = Application.generateResponseMessage(message, orderView);
            } else {
                result = Application.generateResponseMessage(message, new Status());
            }
        } catch(Exception e) {
            result = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return result;
    }

    /**
     * Fetches an order by numeric id with an HTTP GET to the store's server URL plus "/order/"
     * plus the id. The request uses basic auth, with the store id as user name and the device UDID
     * as password, and the socket timeouts from Configuration. The caller's Status collects the
     * outcome. The method returns null whenever the fetch fails or any exception is caught, and in
     * that case the exception message is copied into the Status.
     */
    private static CustomerOrder getArchivedOrder(Store store, long orderId, Status error) throws Exception {
        CustomerOrder order = null;

        try {
            int connectionTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();

            FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/order/" + orderId).
                    timeout(connectionTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(),
                    connectionTimeout, readTimeout, error);

            // fetchAsString writes its failure into the shared Status, so the JSON is only parsed
            // and mapped into a CustomerOrder when the fetch succeeded.
            if(error.isSuccess()) {
                order = new MappingFactoryAdapter(store, store, store).create(CustomerOrder.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
            }

        } catch(Exception e) {
            error.setError(true);
            error.setMessage(e.getMessage());
        }

        return order;
    }

    /**
     * Long.parseLong runs outside any try block here, so an id that is not numeric throws
     * NumberFormatException to the caller.
     */
    private static UIResponseEventMessage getArchivedOrder(UIRequestEventMessage message, Store store, String orderId) throws Exception {
        Status error = new Status();
        CustomerOrder order = getArchivedOrder(store, Long.parseLong(orderId), error);

        if(order != null) {
            // The fetched order is released in finally once it has been wrapped, even if building
            // the response throws.
            try {
                Order ssOrder = new Order(store, order, null);
                return Application.generateResponseMessage(message, ssOrder);
            } finally {
                order.release();
            }
        } else {
            return Application.generateResponseMessage(message, error);
        }

    }

    /**
     * Resolves the selections named by the request against the checked-out order, then hands them
     * to the list overload, which checks the order again under the same lock.
     */
    private static UIResponseEventMessage incrementSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderId) throws Exception {
        UIResponseEventMessage result;

        Manager.getOrderManager().getOrderLock().lock();

        try {

            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    result = incrementSelections(message, store, terminal, orderId, getSelections(order, message));
                } else {
                    result = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                result = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling incrementSelections."));
            }
        } catch(Exception e) {
            result = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return result;
    }

    /**
     * Same flow as incrementSelections, but the selections come from a recipe group id instead of
     * from the request body.
     */
    private static UIResponseEventMessage incrementRecipeGroupSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderId, String recipeGroupId) throws Exception {
        UIResponseEventMessage result;

        Manager.getOrderManager().getOrderLock().lock();

        try {

            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    result = incrementSelections(message, store, terminal, orderId, getSelections(store, order, recipeGroupId));
                } else {
                    result = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                result = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling incrementRecipeGroupSelection."));
            }
        } catch(Exception e) {
            result = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return result;
    }

    /**
     * Adds one unit to each selection that allowDuplicate(…, 1, error) approves with a return of
     * 1. A selection is duplicated when the order has a charge rule for it or
     * USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE is set. Otherwise its quantity is raised in
     * place. Refusals are collected in one Status, and the loop carries on through the remaining
     * selections.
     */
    private static UIResponseEventMessage incrementSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderId, ArrayList<MainSelection> selections) throws Exception {
        UIResponseEventMessage result;

        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(orderId)) {

                    List<String> groupIds = new ArrayList<>();
                    message.getForcedByUser(store);

                    Status error = new Status();

                    for(MainSelection selection : selections) {
                        if (allowDuplicate(message, store, selection, 1, error) == 1) {
                            boolean dup = false;
                            if (order.hasSelectionChargeRule(selection) || Configuration.getBooleanParam("USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE")) {
                                // A selection with no selection group id is always duplicated.
                                // Among selections that share a group id, only the first one is
                                // duplicated in each call, because groupIds records the ids
                                // already handled.
                                if (!selection.hasSelectionGroupRemoteId() || (selection.hasSelectionGroupRemoteId() && !groupIds.contains(selection.getSelectionGroupRemoteId()))) {
                                    MainSelection duplicate = duplicateSelection(message, store, selection, error);
                                    if (duplicate != null) {
                                        // The duplicate inherits the source's group id, so it
                                        // stays in the same selection group.
                                        duplicate.setSelectionGroupRemoteId(selection.getSelectionGroupRemoteId());
                                        if (selection.hasSelectionGroupRemoteId()) {
                                            groupIds.add(selection.getSelectionGroupRemoteId());
                                        }
                                        dup = true;
                                    }
                                }
                            } else {
                                // When no duplicate is used, the quantity is bumped and order() is
                                // passed the multiplier as a rounded integer percentage, for
                                // example 1.5 becomes 150 and 0.333 becomes 33.
                                selection.setQuantity(selection.getQuantity() + 1);
                                order(selection, (int) Math.round(selection.getMultiplierForCalculation() * 100.0));
                                dup = true;
                            }

                            // The lock display update and the add-item activity with quantity 1
                            // only happen when a duplicate was created or the quantity was raised.
                            if (dup) {
                                Display.displaySelectionLock(selection, false);
                                Manager.fireAddItemActivity(selection, 1, store, terminal, Manager.getUser(), true);
                            }
                        }
                    }

                    // The error message is passed into the menu response, so partial refusals are
                    // reported alongside the refreshed menu rather than replacing it.
                    result = getSelectionsMenu(message, store, orderId, new Order(store, order, Manager.getOrderBackupManager()), error.getMessage());
                } else {
                    result = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                result = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling incrementSelections."));
            }

        } catch(Exception e) {
            result = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return result;
    }

    /**
     * Adds a side to a main selection by calling parentSelection.add once per unit. A null
     * quantity means 1. A quantity of 0 or less adds nothing, yet still fires the add-item
     * activity with that quantity.
     */
    private static UIResponseEventMessage incrementSideSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderId, String selectionId, String sideId, Integer quantity) throws Exception {
        UIResponseEventMessage result;

        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if(order.getRemoteId().equals(orderId)) {

                    // The parent is looked up by id, with the flag set to true, and cast to
                    // MainSelection. The side is then looked up inside that parent and cast to
                    // SideSelection.
                    MainSelection parentSelection = (MainSelection) order.getSelection(selectionId, true);
                    SideSelection selection = (SideSelection) parentSelection.getSelection(sideId);

                    for (int i = 0; i < (quantity == null ? 1 : quantity); i++) {
                        parentSelection.add(selection);
                    }

                    // The side takes the parent's hold state after it has been added.
                    selection.setHold(parentSelection.getHold());

                    Display.displaySelectionLock(parentSelection, false);
                    Manager.fireAddItemActivity(selection, (quantity == null ? 1 : quantity), store, terminal, Manager.getUser(), false);

                    result = getSideSelectionMenu(message, store, orderId, new Order(store, order, Manager.getOrderBackupManager()), selectionId, sideId);
                } else {
                    result = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                result = Application.generateResponseMessage(message, new Status(true, 0, "3."));
            }

        } catch(Exception e) {
            result = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return result;
    }

    private static UIResponseEventMessage decrementSelections(UIRequestEventMessage message, Store store, String orderId) throws Exception {
        UIResponseEventMessage result;

        Manager.getOrderManager().getOrderLock().lock();

        try {

            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    result = decrementSelections(message, store, orderId, getSelections(order, message));
                } else {
                    result = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                result = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementSelections."));
            }

        } catch(Exception e) {
            result = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return result;
    }

    private static UIResponseEventMessage decrementRecipeGroupSelection(UIRequestEventMessage message, Store store, String orderId, String groupId) throws Exception {
        UIResponseEventMessage result;

        Manager.getOrderManager().getOrderLock().lock();

        try {

            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    result = decrementSelections(message, store, orderId, getSelections(store, order, groupId));
                } else {
                    result = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                result = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementRecipeGroupSelection."));
            }

        } catch(Exception e) {
            result = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return result;
    }

    /**
     * Sets a side to an absolute quantity by delegating the difference. For example, current 2 and
     * new 5 calls incrementSideSelection with 3. Current 4 and new 1 calls decrementSideSelection
     * with 3 and removeAll false. New 0 sets removeAll. When the quantity is unchanged, result
     * stays null and that null is returned.
     */
    private static UIResponseEventMessage quantitySideSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderId, String selectionId, String sideId, String newQuantity) throws Exception {
        UIResponseEventMessage result;

        Manager.getOrderManager().getOrderLock().lock();

        try {

            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    MainSelection parentSelection = (MainSelection) order.getSelection(selectionId, true);
                    SideSelection selection = (SideSelection) parentSelection.getSelection(sideId);

                    // A quantity that is not numeric throws NumberFormatException here, and the
                    // catch below turns it into an error Status.
                    int nqty = Integer.parseInt(newQuantity);

                    if (selection.getQuantity() < nqty) {
                        result = incrementSideSelection(message, store, terminal, orderId, selectionId, sideId, nqty - selection.getQuantity());
                    } else if (selection.getQuantity() > nqty) {
                        result = decrementSideSelection(message, store, terminal, orderId, selectionId, sideId, nqty == 0, selection.getQuantity() - nqty);
                    } else {
                        result = null;
                    }

                } else {
                    result = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                result = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling quantitySideSelection."));
            }

        } catch(Exception e) {
            result = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return result;
    }


    /**
     * Removes the given selections through the six-argument decrementSelections, passing false and
     * the reason read from the request. Unlike the increment path, any error replaces the menu and
     * only the error Status is returned.
     */
    private static UIResponseEventMessage decrementSelections(UIRequestEventMessage message, Store store, String orderId, ArrayList<MainSelection> selections) throws Exception {
        UIResponseEventMessage result;

        Manager.getOrderManager().getOrderLock().lock();

        try {

            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    String reason = getReason(message);

                    Status error = new Status();
                    decrementSelections(message, order, selections, false, reason, error);

                    if(error.isSuccess()) {
                        result = getSelectionsMenu(message, store, orderId, new Order(store, order, Manager.getOrderBackupManager()), null);
                    } else {
                        result = Application.generateResponseMessage(message, error);
                    }

                } else {
                    result = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                result = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementSelections."));
            }

        } catch(Exception e) {
            result = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return result;
    }

    /**
     * Removes units of a side from a main selection. Sides that also exist in the backup order may
     * need REMOVE_ITEM permission, and some removals are written to the order's activity log with
     * a reason. The early returns inside the try still pass through finally, so the order lock is
     * always released.
     */
    private static UIResponseEventMessage decrementSideSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderId, String selectionId, String sideId, boolean removeAll, Integer quantity) throws Exception {
        UIResponseEventMessage result;
        Manager.getOrderManager().getOrderLock().lock();

        try {
            Status error = new Status();

            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order == null) {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementSideSelection."));
            } else if (!order.getRemoteId().equals(orderId)) {
                return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
            } else {
                MainSelection parentSelection = (MainSelection) order.getSelection(selectionId, true);
                SideSelection selection = (SideSelection) parentSelection.getSelection(sideId);

                MainSelection.Side side = parentSelection.getSide(selection);
                SideSelection backupOrderSelection = (SideSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selection);
                int oldQty = selection.getQuantity();
                // newQty is worked out before quantity is normalised. For example, current 3 with
                // a null quantity gives newQty 2, and removeAll gives 0.
                int newQty = removeAll ? 0 : selection.getQuantity() - (quantity == null ? 1 : quantity);

                if(removeAll) {
                    // With removeAll, quantity becomes the full current count, so the removal loop
                    // below clears every unit.
                    quantity = selection.getQuantity();
                } else if (quantity == null) {
                    quantity = 1;
                }

                // Sides already present in the backup order need permission to be removed
                boolean authRequired = backupOrderSelection != null && (removeAll || backupOrderSelection.getQuantity() >= selection.getQuantity());

                // isGranted receives the error Status, so a refusal leaves its outcome there for
                // the isError checks below.
                if(!authRequired || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selection), error)) {
                    // Only extra sides or priced non-default sides are logged
                    if(authRequired && (side.getExtraCount() != 0 || (side.getDefaultCount() == 0 && selection.getAdditionPrice() != 0))) {
                        boolean enforceComments = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
                        boolean showPrompt = Boolean.parseBoolean(store.getParam("REMOVE_SIDE_SELECTION_COMMENTS"));
                        String reason = getReason(message);
                        User forcedUser = message.getForcedByUser(store);

                        // A prompt is returned when the store asks for removal comments and no
                        // reason was sent, or when comments are enforced and the reason is empty.
                        // The prompt Status replaces error, so it decides the isError checks that
                        // follow.
                        if (showPrompt && (reason == null || (enforceComments && reason.isEmpty()))) {
                            error = Application.generatePromptForReason();
                        } else {
                            // A partial removal logs the per-unit charge, using truncating long
                            // division. For example, charge 300 with quantity 3 gives 100, and
                            // charge 100 with quantity 3 gives 33.
                            long chargeToRemove = removeAll ? side.getCharge() : side.getCharge() / selection.getQuantity();
                            // The total is scaled by the parent's absolute quantity. For example,
                            // parent 2 and charge 300 gives 600, and the log then records 600 -
                            // 2*100 = 400 as the new total.
                            long totalCharge = parentSelection.getAbsoluteQuantity() * side.getCharge();

                            String activityRemoteId = StoreManager.generateRemoteId(terminal);

                            // The old and new side counts are also scaled by the parent's absolute
                            // quantity. For example, parent 2 going from 3 to 2 is logged as 6 to
                            // 4.
                            order.add(new OrderActivityLog(activityRemoteId, store, order.getId(), terminal.getId(), Manager.getUser().getId(), forcedUser == null ? -1 : forcedUser.getId(), 2, parentSelection.getAbsoluteQuantity() * oldQty, parentSelection.getAbsoluteQuantity() * newQty, totalCharge, totalCharge - (parentSelection.getAbsoluteQuantity() * chargeToRemove), selection.getNameIncludingMultiplierAndPrefix(), reason));
                        }
                    }

                    if (!error.isError()) {

                        // The activity event is fired with the normalised quantity before any unit
                        // is removed.
                        Manager.fireActivity(new ActivityEvent(33, selection, quantity));

                        for (int i = 0; i < quantity; i++) {
                            parentSelection.remove(selection);
                        }

                        // The side object is released only when no instance of it remains under
                        // the parent after the removals.
                        if (!parentSelection.contains(selection)) {
                            selection.release();
                        }

                        Display.displaySelection(order, parentSelection, false);
                    }
                }

                // Any error, whether a refusal or a prompt, is returned alone. Otherwise the side
                // menu is rebuilt from a fresh Order view that carries the backup manager.
                if(error.isError()) {
                    return Application.generateResponseMessage(message, error);
                } else {
                    OrderBackupManager backupManager = Manager.getOrderBackupManager();

                    result = getSideSelectionMenu(message, store, orderId, new Order(store, order, backupManager), selectionId, sideId);
                }
            }
        } catch(Exception e) {
            result = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return result;
    }
}
