package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class OrderRest extends CustomerOrderRest {

    private static UIResponseEventMessage quantitySelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderExternalId, String selectionExternalId, String quantity) throws Exception {
        // The order lock is held for the whole edit, so the checked-out order cannot change
        // between the id check and the changes below. Every return path, including the catch,
        // unlocks in finally.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            final CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderExternalId)) {
                    String message2 = null;
                    MainSelection selection = (MainSelection)order.getSelection(selectionExternalId);
                    ResourceBundle rb = Selnoto.getResourceBundle();
                    // For a grouped selection the quantity is the group total, not this line's own
                    // quantity.
                    int prevQuantity = selection.hasSelectionGroupRemoteId() ? order.getSelectionGroupQuantity(selection.getSelectionGroupRemoteId()) : selection.getQuantity();
                    // A non-numeric quantity throws NumberFormatException, which reaches the catch
                    // and comes back as an error status.
                    int newQuantity = Integer.parseInt(quantity);
                    if (newQuantity < 0) {
                        return Application.generateResponseMessage(message, new Status(true, 0, "Quantity cannot be negative."));
                    }
                    Integer available = selection.getAvailable();
                    // Quantity differences are kept in hundredths to match getAvailable(). For
                    // example, going from 2 to 5 gives 300. The exact arithmetic throws on int
                    // overflow, and the catch turns that into an error response.
                    int amount = Math.multiplyExact(Math.subtractExact(newQuantity, prevQuantity), 100);
                    Status status = new Status();
                    if (prevQuantity != newQuantity) {
                        // Decreases are never limited by availability, and a null availability
                        // means no limit. An increase of 3 needs available >= 300.
                        if (available == null || (prevQuantity >= newQuantity || available >= amount)) {
                            MainSelection backupOrderSelection = (MainSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selection);
                            int backupQuantity = backupOrderSelection == null ? 0 : backupOrderSelection.hasSelectionGroupRemoteId() ? backupOrderSelection.getOrder().getSelectionGroupQuantity(backupOrderSelection.getSelectionGroupRemoteId()) : backupOrderSelection.getQuantity();
                            // Going below the backed-up quantity is a removal and needs REMOVE_ITEM
                            boolean forceCharge = backupOrderSelection == null || backupQuantity <= newQuantity || prevQuantity < newQuantity;
                            String reason = getReason(message);
                            User forcedByUser = message.getForcedByUser(store);
                            if (forceCharge || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selection), status)) {
                                // Removal log and alert are written before any quantity changes,
                                // so prevQuantity still matches the order.
                                if (!forceCharge) {
                                    long charge;
                                    if (selection.hasSelectionGroupRemoteId()) {
                                        charge = order.getSelectionGroupCharge(selection.getSelectionGroupRemoteId());
                                    } else {
                                        charge = selection.getCharge();
                                    }

                                    // This is the line's own total charge. charge below may be the
                                    // group total.
                                    long selectionCharge = selection.getCharge();
                                    // Turns the total into a per-unit charge so the logged value
                                    // is the charge kept at newQuantity. A group charge of 1500
                                    // over 3 gives 500 per unit, and going to 2 logs 1000. Integer
                                    // division truncates. At zero the division is skipped because
                                    // the product is 0 anyway.
                                    if (newQuantity != 0) {
                                        if (selection.hasSelectionGroupRemoteId()) {
                                            charge /= order.getSelectionGroupQuantity(selection.getSelectionGroupRemoteId());
                                        } else {
                                            charge /= selection.getQuantity();
                                        }
                                    }

                                    order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), Manager.getUser().getId(), forcedByUser == null ? -1 : forcedByUser.getId(), 1, prevQuantity, newQuantity, selectionCharge, charge * newQuantity, selection.getNameIncludingMultiplierAndPrefix(), reason));
                                    AlertManager.sendSelectionRemoved(store, terminal, Manager.getUser(), forcedByUser, selection, prevQuantity, newQuantity, selectionCharge, charge * newQuantity, reason);
                                }

                                if (newQuantity == 0) {
                                    if (selection.hasSelectionGroupRemoteId()) {
                                        // Dropping to zero removes every line of the group, not
                                        // only the one named in the request.
                                        Enumeration<MainSelection> e = order.getSelectionGroup(selection.getSelectionGroupRemoteId()).elements();
                                        while (e.hasMoreElements()) {
                                            removeSelection(order, e.nextElement(), message.getForcedByUser(store), reason, true);
                                        }
                                    } else {
                                        removeSelection(order, selection, message.getForcedByUser(store), reason, true);
                                    }
                                } else {
                                    // With a charge rule or the duplicate setting, each added unit
                                    // becomes a separate duplicated line in the same group,
                                    // instead of a larger quantity on this line.
                                    if (newQuantity > prevQuantity && (order.hasSelectionChargeRule(selection) || Configuration.getBooleanParam("USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE"))) {
                                        int i;
                                        // i counts the units still to add and stops at the first
                                        // failed duplicate, whose status message is shown.
                                        for(i = amount / 100; i > 0; --i) {
                                            MainSelection duplicateSelection = duplicateSelection(message, store, selection, status);
                                            if (duplicateSelection == null) {
                                                message2 = status.getMessage();
                                                break;
                                            }
                                            duplicateSelection.setSelectionGroupRemoteId(selection.getSelectionGroupRemoteId());
                                        }

                                        // If 4 units are requested and the third duplicate fails,
                                        // i is 2 and duplicated is 2. The add activity is fired
                                        // even when duplicated is 0.
                                        int duplicated = amount / 100 - i;
                                        Manager.fireAddItemActivity(selection, duplicated, store, terminal, Manager.getUser(), false);
                                        if (i > 0) {
                                            if (duplicated == 1) {
                                                message2 = selection.getName() + ": " + rb.getString("ONLY_1_WAS_ADDED_INSTEAD_OF_X", new String[]{Integer.toString(amount / 100)});
                                            } else {
                                                message2 = selection.getName() + ": " + rb.getString("ONLY_X_WERE_ADDED_INSTEAD_OF_Y", new String[]{Integer.toString(duplicated), Integer.toString(amount / 100)});
                                            }
                                        }
                                    } else if (newQuantity < prevQuantity && selection.hasSelectionGroupRemoteId()) {
                                        Vector<MainSelection> group = order.getSelectionGroup(selection.getSelectionGroupRemoteId());
                                        int quantityToRemove = prevQuantity - newQuantity;
                                        // Quantity is taken from the last lines of the group
                                        // first. A group of [2, 3] reduced by 4 removes the 3-line
                                        // and leaves the 2-line at 1. newQuantity is at least 1
                                        // here, so the loop should finish before the group is
                                        // empty as long as the group total equals prevQuantity.
                                        while (quantityToRemove > 0) {
                                            MainSelection lastSelection = group.lastElement();
                                            if (lastSelection.getQuantity() > quantityToRemove) {
                                                lastSelection.setQuantity(lastSelection.getQuantity() - quantityToRemove);
                                                Manager.fireActivity(new ActivityEvent(10, lastSelection, Integer.valueOf(-quantityToRemove)));
                                                quantityToRemove = 0;
                                            } else {
                                                quantityToRemove -= lastSelection.getQuantity();
                                                removeSelection(order, lastSelection, message.getForcedByUser(store), reason, true);
                                                group.removeElementAt(group.size() - 1);
                                                // lastSelection keeps its quantity after removal, so
                                                // the activity reports the full amount removed.
                                                Manager.fireActivity(new ActivityEvent(10, lastSelection, Integer.valueOf(-lastSelection.getQuantity())));
                                            }
                                        }
                                        // amount is negative here, and the order total is adjusted
                                        // by it scaled by the multiplier and rounded. For example,
                                        // -200 with a multiplier of 0.5 gives -100.
                                        order(selection, (int)Math.round((double)amount * selection.getMultiplierForCalculation()));
                                        // From here on newQuantity only acts as a flag: nonzero
                                        // means the selection is redisplayed.
                                        newQuantity = 1;
                                    } else if (newQuantity < prevQuantity) {
                                        selection.setQuantity(newQuantity);
                                        order(selection, (int)Math.round((double)amount * selection.getMultiplierForCalculation()));
                                        Manager.fireActivity(new ActivityEvent(10, backupOrderSelection, Integer.valueOf(newQuantity - prevQuantity)));
                                        newQuantity = 1;
                                    } else {
                                        // Increase the quantity in place by as much as allowDuplicate permits
                                        int quantity2 = allowDuplicate(message, store, selection, newQuantity - prevQuantity, status);
                                        if (quantity2 > 0) {
                                            if (quantity2 < newQuantity - prevQuantity) {
                                                if (quantity2 == 1) {
                                                    message2 = selection.getName() + ": " + rb.getString("ONLY_1_WAS_ADDED_INSTEAD_OF_X", new String[]{Integer.toString(newQuantity - prevQuantity)});
                                                } else {
                                                    message2 = selection.getName() + ": " + rb.getString("ONLY_X_WERE_ADDED_INSTEAD_OF_Y", new String[]{Integer.toString(quantity2), Integer.toString(newQuantity - prevQuantity)});
                                                }
                                            }

                                            int selectionQuantity = selection.getQuantity() + quantity2;
                                            selection.setQuantity(selectionQuantity);
                                            // For a grouped selection prevQuantity is the group
                                            // total, so added can be zero or negative. Then only a
                                            // plain quantity activity is fired, not an add-item
                                            // activity.
                                            int added = selectionQuantity - prevQuantity;
                                            order(selection, (int)Math.round((double)(added * 100) * selection.getMultiplierForCalculation()));
                                            if (selectionQuantity > prevQuantity) {
                                                Manager.fireAddItemActivity(selection, added, store, terminal, Manager.getUser(), true);
                                            } else {
                                                Manager.fireActivity(new ActivityEvent(10, selection, Integer.valueOf(added)));
                                            }
                                            newQuantity = 1;
                                        } else {
                                            // Nothing was added, so the display step is skipped.
                                            newQuantity = 0;
                                        }
                                    }
                                }

                                if (newQuantity != 0) {
                                    Display.displaySelection(order, selection, false);
                                }
                            }
                        } else {
                            // Availability is in hundredths, so 250 available is shown as 2.
                            message2 = rb.getString("QUANTITY_UNAVAILABLE", new String[]{Integer.toString(available / 100)});
                        }
                    }

                    // status fails only when the REMOVE_ITEM check failed. Partial adds still
                    // succeed and report message2 with the menu.
                    if (status.isSuccess()) {
                        OrderBackupManager backupOrderManager = Manager.getOrderBackupManager();
                        return getSelectionsMenu(message, store, orderExternalId, new Order(store, order, backupOrderManager), message2);
                    } else {
                        return Application.generateResponseMessage(message, status);
                    }
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling quantitySelection."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    private static UIResponseEventMessage moveSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderExternalId, String myOrderExternalId) throws Exception {
        Status status = new Status();
        // The permission is checked before the lock is taken. When it is refused, null is returned
        // and no order is touched.
        if (message.isGranted(store, "MOVE_ITEM", status)) {
            Manager.getOrderManager().getOrderLock().lock();

            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if (order != null) {
                    if (order.getRemoteId().equals(orderExternalId)) {
                        // The checked-out order is written first, and the move only runs if that
                        // write succeeded.
                        CustomerOrder myOrder = writeOrder(message, store, terminal, orderExternalId, status);
                        if (status.isSuccess()) {
                            ArrayList<MainSelection> selections = getSelections(myOrder, message);
                            Manager.fireActivity(new ActivityEvent(52, myOrder));
                            // The order returned by the move becomes the checked-out order. The
                            // backup manager is then set to it, so later removal checks compare
                            // against the moved result.
                            myOrder = Manager.getOrderManager().setOrder(Manager.getOrderManager().moveSelections(Manager.getUser(), terminal, message.getForcedByUser(store), myOrderExternalId, myOrder.getRemoteId(),  selections));
                            Manager.getOrderBackupManager().setOrder(myOrder);
                            Display.displayLineItems(store, terminal, myOrder);
                            return Application.generateResponseMessage(message, new Order(store, myOrder, Manager.getOrderBackupManager()));
                        } else {
                            return Application.generateResponseMessage(message, status);
                        }
                    } else {
                        return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                    }
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0,  "Use checkout endpoint to check out order before calling moveSelection."));
                }
            } catch (Exception e) {
                return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        } else {
            return null;
        }
    }

    private static UIResponseEventMessage setSeatSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderExternalId, String seat) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderExternalId)) {
                    ArrayList<MainSelection> selections = getSelections(order, message);
                    Iterator<MainSelection> it = selections.iterator();
                    while (it.hasNext()) {
                        MainSelection selection = it.next();
                        // seat is parsed on each pass. A non-numeric seat throws on the first
                        // selection before any seat is set. An empty selection list never parses
                        // it and succeeds.
                        selection.setSeat(Integer.parseInt(seat));
                    }

                    OrderBackupManager backupOrderManager = Manager.getOrderBackupManager();
                    return getSelectionsMenu(message, store, orderExternalId, new Order(store, order, backupOrderManager), null);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0,  "Use checkout endpoint to check out order before calling setSeatSelections."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    private static UIResponseEventMessage setCourseSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderExternalId, String course) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderExternalId)) {
                    ArrayList<MainSelection> selections = getSelections(order, message);
                    Iterator<MainSelection> it = selections.iterator();
                    while (it.hasNext()) {
                        MainSelection selection = it.next();
                        // course is parsed on each pass. A non-numeric course throws on the first
                        // selection before any course is set. An empty selection list never parses
                        // it and succeeds.
                        selection.setCourse(Integer.parseInt(course));
                    }

                    OrderBackupManager backupOrderManager = Manager.getOrderBackupManager();
                    return getSelectionsMenu(message, store, orderExternalId, new Order(store, order, backupOrderManager), null);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0,  "Use checkout endpoint to check out order before calling setCourseSelections."));
            }
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

}
