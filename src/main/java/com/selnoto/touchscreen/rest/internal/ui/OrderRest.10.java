package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.MainSelection;
import com.selnoto.Selection;
import com.selnoto.TimeBasedSelection;
import com.selnoto.db.MappableBoolean;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderTax;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Request handlers that act on the one order held by the order manager. Each one takes the order
 * lock, checks that the checked-out order has the requested remote id, and turns any exception
 * into an error Status response instead of throwing it.
 */
public class OrderRest extends CustomerOrderRest {

    /**
     * Applies fire or hold to the selections named in the request, then returns the refreshed
     * selections menu. If no order is checked out, or a different one is, a Status message is
     * returned and nothing changes.
     */
    private static UIResponseEventMessage toggleFireHoldSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, boolean fireHold) throws Exception {
        // The lock is taken before the try, so the unlock in finally only runs once the lock is
        // held. Every handler here follows the same pattern.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    // The selections are copied into a Vector because the toggle call takes a
                    // Vector, not the ArrayList from getSelections.
                    CustomerOrder.toggleFireHold(store, new Vector(getSelections(order, message)), fireHold);
                    return getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), null);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling toggleFireHoldSelections."));
            }
        } catch (Exception e) {
            // Errors from parsing, lookup or the order calls come back to the caller as a Status
            // carrying the exception message.
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Holds each requested selection for the given number of minutes.
     */
    private static UIResponseEventMessage setHoldSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String timeInMinutes) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    // If the request names no selections, the loop never runs, so the minutes are
                    // never parsed and a bad value goes unnoticed.
                    for (MainSelection selection : getSelections(order, message)) {
                        // Minutes are converted to milliseconds, so 5 becomes 5 * 60 * 1000 =
                        // 300000. The arithmetic is int, so it only stays exact up to 35791
                        // minutes. The text is parsed inside the loop, so bad text fails on the
                        // first pass, before any selection is held.
                        CustomerOrder.holdSelection(selection, Integer.parseInt(timeInMinutes) * 60 * 1000);
                    }
                    return getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), null);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling setHoldSelections."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Adds a copy of one selection to the order and reports it if fewer units could be added than
     * the source has.
     */
    private static UIResponseEventMessage duplicateSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    message.getForcedByUser(store);
                    Status status = new Status();
                    // The helper returns null when it cannot duplicate the selection, and explains
                    // why in status.
                    MainSelection newSelection = duplicateSelection(message, store, selection, status);
                    String messageSuffix = null;
                    if(newSelection != null) {
                        // A partial copy is reported with the source quantity. For example, a
                        // source of 3 that yields 2 gives "ONLY_X_WERE_ADDED_INSTEAD_OF_Y" with 2
                        // and 3. A yield of 1 uses the singular message.
                        if(newSelection.getQuantity() < selection.getQuantity()) {
                            ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                            if(newSelection.getQuantity() == 1) {
                                messageSuffix = selection.getName() + ": " + resourceBundle.getString("ONLY_1_WAS_ADDED_INSTEAD_OF_X", new String[]{Integer.toString(selection.getQuantity())});
                            } else {
                                messageSuffix = selection.getName() + ": " + resourceBundle.getString("ONLY_X_WERE_ADDED_INSTEAD_OF_Y", new String[]{Integer.toString(newSelection.getQuantity()), Integer.toString(selection.getQuantity())});
                            }
                        }
                        // When the source belongs to a selection group, the copy starts its own
                        // group keyed by the copy's own remote id instead of joining the source's
                        // group.
                        if(selection.hasSelectionGroupRemoteId()) {
                            newSelection.setSelectionGroupRemoteId(newSelection.getRemoteId());
                        }
                    } else {
                        // On failure the response still carries the refreshed menu, with the
                        // helper's status message as its suffix.
                        messageSuffix = status.getMessage();
                    }
                    if(null != newSelection) {
                        Manager.fireAddItemActivity(selection, selection.getQuantity(), store, terminal, Manager.getUser(), true);
                    }
                    return getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), newSelection, messageSuffix);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling duplicateSelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Sets a selection's price. price is required and must parse as a long. The two
     * hundredth-price values are optional.
     */
    private static UIResponseEventMessage priceSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId, String price, String averageHundredthPrices, String unitHundredthPrices) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    Long averageHundredthPricesLong = null;
                    // A null or empty value is passed on as null, not as zero.
                    if(averageHundredthPrices != null && !averageHundredthPrices.isEmpty()) {
                        averageHundredthPricesLong = Long.parseLong(averageHundredthPrices);
                    }
                    Long unitHundredthPricesLong = null;
                    if(unitHundredthPrices != null && !unitHundredthPrices.isEmpty()) {
                        unitHundredthPricesLong = Long.parseLong(unitHundredthPrices);
                    }
                    // The forced-by user from the request goes to the pricing helper next to the
                    // logged-in user.
                    handleItemPrice(store, terminal, Manager.getUser(), message.getForcedByUser(store), order, selection, Long.parseLong(price), averageHundredthPricesLong, unitHundredthPricesLong);
                    return getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), selection, null);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling priceSelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Replaces a selection's description with the comment from the request and returns the whole
     * order, not the selections menu.
     */
    private static UIResponseEventMessage commentSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    selection.setDescription(getComment(message));
                    return Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling commentSelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Redeems loyalty points for a selection, or gives them back if the selection is already a
     * loyalty redemption. The permission check runs before the order lock, so a denied request
     * returns its status without locking.
     */
    private static UIResponseEventMessage redeemLoyaltySelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId, String customerId) throws Exception {
        Status status = new Status();
        if (message.isGranted(store, "REDEEM_LOYALTY_POINTS", status)) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                Customer customer;
                if (order != null) {
                    // The order's customer must exist and its id must equal customerId. Otherwise
                    // the request gets the same "different order" message as a remote id mismatch.
                    // A non-numeric customerId throws and comes back as an error Status.
                    if (order.getRemoteId().equals(orderRemoteId) &&
                            null != (customer = (Customer)order.getCustomer()) &&
                            customer.getId() == Long.parseLong(customerId)) {
                        new MappingFactoryAdapter(store, store, store);
                        ObjectMapperProvider.getDefaultMapper();
                        MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                        com.selnoto.rest.internal.CustomerRest.RedeemPointsData redeemPointsData = new com.selnoto.rest.internal.CustomerRest.RedeemPointsData();
                        boolean loyaltyRedemption = selection.isLoyaltyRedemption();
                        User savedLoyaltyBy = (User)selection.getLoyaltyBy();
                        // points are computed without the redeemer; undoing a redemption gives them back
                        if(loyaltyRedemption) {
                            selection.setLoyaltyBy(null);
                        }
                        // The sign selects the direction. For example, if the selection needs 50
                        // points, redeeming sends 50 and undoing sends -50.
                        int points = (loyaltyRedemption ? -1 : 1) * store.getLoyalty().getPointsNeeded(selection);
                        if(loyaltyRedemption) {
                            selection.setLoyaltyBy(savedLoyaltyBy);
                        }
                        if(points != 0) {
                            redeemPointsData.setRemoteId(StoreManager.generateRemoteId(terminal));
                            redeemPointsData.setUser(Manager.getUser().getId());
                            redeemPointsData.setOrder(order.getId());
                            redeemPointsData.setOrderName(order.getName());
                            redeemPointsData.setDate(new Date());
                            redeemPointsData.setPoints(points);
                            redeemPointsData.setName(selection.getQuantity() + " - " + selection.getNameIncludingMultiplierAndPrefix());
                            redeemPointsData.setDescription("");
                            redeemPointsData.setForce(false);
                            Status redeemPointsStatus;
                            // The selection's loyalty marker changes only after the redemption
                            // call succeeds. A failed redemption leaves the selection as it was
                            // and returns the redemption status.
                            if ((redeemPointsStatus = redeem(message, store, terminal, customer, redeemPointsData)).isSuccess()) {
                                User forcedByUser = message.getForcedByUser(store);
                                if(loyaltyRedemption) {
                                    selection.setLoyaltyBy(null);
                                } else {
                                    // A forced-by user from the request takes precedence over the
                                    // logged-in user as the redeemer.
                                    selection.setLoyaltyBy(forcedByUser != null ? forcedByUser : Manager.getUser());
                                }
                                ObjectSafe objectSafe = Manager.getOrderManager().getOrderSafe();
                                Manager.runPrinterManager();
                                // The order is written and copied to the backup manager under the
                                // order safe's write lock for this remote id. The lock is released
                                // even if the write throws.
                                objectSafe.lockWriteLock(order.getRemoteId());
                                try {
                                    // The written order replaces the one held by the order
                                    // manager, and the response is built from that written order.
                                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));
                                    Manager.getOrderBackupManager().setOrder(order);
                                } finally {
                                    objectSafe.unlockWriteLock(order.getRemoteId());
                                }
                                return Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                            } else {
                                return Application.generateResponseMessage(message, redeemPointsStatus);
                            }
                        }
                        return null;
                    } else {
                        return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                    }
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling redeemLoyaltySelection."));
                }
            } catch (Exception e) {
                return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        } else {
            return Application.generateResponseMessage(message, status);
        }
    }

    /**
     * Applies the given order tax exemption to the selections named in the request.
     */
    private static UIResponseEventMessage taxExemptSelections(UIRequestEventMessage message, Store store, String orderRemoteId, String taxRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, message);
                    CustomerOrderTax tax = (CustomerOrderTax)order.getTax(taxRemoteId);
                    handleTaxSelections(store, tax, selections);
                    return Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling taxExemptSelections."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Like taxExemptSelections, but takes its selections from the recipe group given by
     * recipeGroupRemoteId instead of from the request.
     */
    private static UIResponseEventMessage taxExemptRecipeGroupSelection(UIRequestEventMessage message, Store store, String orderRemoteId, String recipeGroupRemoteId, String taxRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    ArrayList<MainSelection> selections = getSelections(store, order, recipeGroupRemoteId);
                    CustomerOrderTax tax = (CustomerOrderTax)order.getTax(taxRemoteId);
                    handleTaxSelections(store, tax, selections);
                    return Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling taxExemptRecipeGroupSelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Removes tax exemptions from the selections named in the request.
     */
    private static UIResponseEventMessage removeTaxExemptSelections(UIRequestEventMessage message, Store store, String orderRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    handleRemoveTaxSelections(store, getSelections(order, message));
                    return Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling removeTaxExemptSelections."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Removes tax exemptions from the selections in the given recipe group.
     */
    private static UIResponseEventMessage removeTaxExemptRecipeGroupSelection(UIRequestEventMessage message, Store store, String orderRemoteId, String recipeGroupRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    ArrayList<MainSelection> selections = getSelections(store, order, recipeGroupRemoteId);
                    handleRemoveTaxSelections(store, selections);
                    return Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling removeTaxExemptRecipeGroupSelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Records a weight for a selection. weight must parse as an int. manual is passed through to
     * the weight helper.
     */
    private static UIResponseEventMessage weightSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId, String weight, boolean manual) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    handleWeight(store, terminal, Manager.getUser(), message.getForcedByUser(store), order, selection, Integer.parseInt(weight), manual);
                    return getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), selection, null);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling weightSelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Finalizes a time-based selection, pro-rating it when the PRO_RATE_TIME_BASED_ITEMS parameter
     * is set. Other selection types are left alone, but the menu is still returned.
     */
    private static UIResponseEventMessage finalizeSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId);
                    if(selection instanceof TimeBasedSelection) {
                        ((TimeBasedSelection)selection).finalize(Configuration.getBooleanParam("PRO_RATE_TIME_BASED_ITEMS"));
                    }
                    return getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), selection, null);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling finalizeSelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Answers whether a selection may take a comment. Any failure gives false, including no order,
     * a different order, an unknown selection or any exception.
     */
    private static UIResponseEventMessage canComment(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        UIResponseEventMessage responseEventMessage = null;
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null && order.getRemoteId().equals(orderRemoteId)) {
                Selection selection = order.getSelection(selectionRemoteId, true);
                // These exclusions must stay the exact inverse of the list in isSingleSelect. A
                // selection can be commented only when it is not single-select.
                if(!selection.isSystemSelection() && !selection.isLoyaltyRedemption() &&
                        !(selection instanceof EBeerSelection) &&
                        !(selection instanceof WineEmotionSelection) &&
                        !(selection instanceof PercentageSelection) &&
                        !(selection instanceof DonationSelection) &&
                        !(selection instanceof OverageSelection) &&
                        !(selection instanceof SacoaSelection)) {
                    responseEventMessage = Application.generateResponseMessage(message, new MappableBoolean(true));
                }
            }
        } catch (Exception e) {
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        // No answer was built, so the default is false.
        return responseEventMessage == null ? Application.generateResponseMessage(message, new MappableBoolean(false)) : responseEventMessage;
    }

    /**
     * Answers whether a selection is single-select, meaning a system selection, a loyalty
     * redemption or one of the listed special selection types.
     */
    private static UIResponseEventMessage isSingleSelect(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        UIResponseEventMessage responseEventMessage = null;
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    responseEventMessage = Application.generateResponseMessage(message, new MappableBoolean(
                            selection.isSystemSelection() ||
                            selection.isLoyaltyRedemption() ||
                            selection instanceof EBeerSelection ||
                            selection instanceof WineEmotionSelection ||
                            selection instanceof PercentageSelection ||
                            selection instanceof DonationSelection ||
                            selection instanceof OverageSelection ||
                            selection instanceof SacoaSelection
                    ));
                }
            }
        } catch (Exception e) {
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        // Unlike canComment, the default here is true. When there is no order, the order differs
        // or an exception occurs, the selection is treated as single-select.
        return responseEventMessage == null ? Application.generateResponseMessage(message, new MappableBoolean(true)) : responseEventMessage;
    }
}
