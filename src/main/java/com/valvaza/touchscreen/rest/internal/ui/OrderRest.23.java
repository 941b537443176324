/*
 * Splits the checked-out customer order into several orders and merges the current order's
 * selections into another order, both while holding the order manager's order lock. splitOrder
 * checks that the requested remote ID is the current order. It takes the caller's split plan or
 * builds a default one, moves or divides selections on a snapshot-backed working set of orders,
 * and applies any renames. It then either returns views of the split orders and reloads the
 * original, or writes every order, updates moved authorization requests and sets the current
 * order. Orders chosen for printing are printed only after the lock is released.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.codename1.io.Log;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.Announcer;
import com.valvaza.MainSelection;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.rule.Rule;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.AuthRequest;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.OrderBackupManager;
import com.valvaza.touchscreen.Printer;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.ui.Order;
import com.valvaza.touchscreen.ui.SplitOrderInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Both methods shown are private static helpers that rely on writeOrder, checkOut and printOrder,
 * which this class reaches through inheritance or the same package.
 */
public class OrderRest extends CustomerOrderRest {

    /**
     * The returnError flag selects the branch that answers with the SplitOrderInfo and a view of
     * each split order, then reloads the original order. With it false, every split order is
     * written and the response is the resulting current order or a checkout of another one.
     * printOrders adds the written orders' remote IDs to the print list.
     */
    private static UIResponseEventMessage splitOrder(UIRequestEventMessage m_req, Store restoStore, Terminal terminal, String orderRemoteId, boolean returnError, boolean printOrders) throws Exception {
        UIResponseEventMessage retval;
        Status status;
        // Collects remote IDs, not names, of orders to print once the lock is released at the end
        // of the method.
        ArrayList order2Print = new ArrayList();

        status = new Status();

        // The lock covers all reads and changes of the current order; the finally block at the end
        // releases it even when an exception escapes, and printing runs after that.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();

            if (order != null) {
                // The split goes ahead only when the requested ID matches the order checked out on
                // this terminal; otherwise the response is an error status.
                if (order.getRemoteId().equals(orderRemoteId)) {
                    SplitOrderInfo splitOrderInfo;

                    // A caller-supplied plan is used as is only when it lists at least one split
                    // item; an empty or missing plan falls through to a default plan built here.
                    if ((m_req.getMappable() instanceof SplitOrderInfo) && (!((SplitOrderInfo)m_req.getMappable()).getSplitItems().isEmpty())) {
                        splitOrderInfo = (SplitOrderInfo) m_req.getMappable();
                    } else {
                        splitOrderInfo = new SplitOrderInfo();
                        splitOrderInfo.setRemoteId(orderRemoteId);
                        splitOrderInfo.setSplitItems(new ArrayList());

                        // The default plan either asks for a split by seats, when the caller's
                        // empty plan had that flag set, or adds a single split item that only
                        // names a new destination order.
                        if ((m_req.getMappable() instanceof SplitOrderInfo) && (((SplitOrderInfo)m_req.getMappable()).isSplitBySeats())) {
                            splitOrderInfo.setSplitBySeats(true);
                        } else {
                            SplitOrderInfo.SplitItemInfo splitItemInfo = new SplitOrderInfo.SplitItemInfo();

                            // For an order named "Table 5" the default destination is "Table 5-1",
                            // so the split loop later creates one empty order under that name.
                            splitItemInfo.setDestOrderName(order.getName() + "-" + 1);

                            splitOrderInfo.getSplitItems().add(splitItemInfo);

                            // Seat splitting is offered only when the order's selections use more
                            // than one distinct seat.
                            splitOrderInfo.setCanSplitBySeats(order.getUniqueSeatCount() > 1);
                        }


                        // Only the default path writes the order before splitting. On success the
                        // current order is fetched again from the manager instead of using the
                        // returned value, and activity event 34 is fired for it.
                        order = writeOrder(m_req, restoStore, terminal, orderRemoteId, status);

                        if (status.isSuccess()) {
                            order = Manager.getOrderManager().getOrder();

                            Manager.fireActivity(new ActivityEvent(34, order));
                        }
                    }

                    // The status is changed only by the writeOrder call above, so a
                    // caller-supplied plan reaches this check with the freshly created Status.
                    if (status.isSuccess()) {
                        Vector authRequests = new Vector();
                        Enumeration eauthRequests;
                        TreeSet statuses = new TreeSet();


                        // Full snapshot of the order before any change. It feeds
                        // splitOrderBySeats, and later tells cloneSelection whether a selection
                        // already existed before the split, through the lookup by remote ID in its
                        // last argument.
                        CustomerOrder tempOrder = Manager.getOrderManager().cloneOrder(order, true, true, true, true, true);

                        // A caller-supplied plan carries its own remote ID, which has to match the
                        // checked-out order.
                        if (order.getRemoteId().equals(splitOrderInfo.getRemoteId())) {
                            Log.p("********** splitOrder **********");

                            ArrayList orders = new ArrayList();
                            HashMap orderMap = new HashMap();

                            // A positive suggested gratuity clears the gratuity minimum seat count
                            // on the order being split.
                            if (order.getGratuitySuggested() > 0) {
                                order.setGratuityMinSeats(0);
                            }

                            if (splitOrderInfo.isSplitBySeats()) {
                                // The map is keyed by seat number, cast to Integer below, so its
                                // first key is the lowest seat and its values come in ascending
                                // seat order.
                                TreeMap sortedOrdersBySeats = Manager.getOrderManager().splitOrderBySeats(tempOrder, order);

                                // A plan returned by an earlier call may carry the remote IDs
                                // generated for seat-split selections. Those IDs are then
                                // reapplied in the same order, so a repeated split produces the
                                // same IDs; otherwise the IDs generated now are recorded in the
                                // plan.
                                Iterator remoteIdIterator = splitOrderInfo.getSplitBySeatsGeneratedRemoteIds() == null ? null : splitOrderInfo.getSplitBySeatsGeneratedRemoteIds().iterator();
                                Iterator orderIterator = sortedOrdersBySeats.values().iterator();

                                // Orders are produced here only when the selections span two or
                                // more seats; with one seat group the orders list stays empty at
                                // this point.
                                if (sortedOrdersBySeats.size() > 1) {
                                    boolean firstOrder = true;

                                    while (orderIterator.hasNext()) {
                                        CustomerOrder tempSplitBySeatOrder = (CustomerOrder) orderIterator.next();

                                        // The lowest seat stays in the original order. For seats
                                        // 1, 2 and 3, the original takes the seat-1 group's name
                                        // and drops the seat-2 and seat-3 selections, which come
                                        // back as separate orders.
                                        if (firstOrder) {
                                            // Selections to drop are collected first and removed
                                            // afterwards, so the order's selection collection is
                                            // not changed while it is being iterated.
                                            Vector removeVector = new Vector();

                                            int keepSeat = ((Integer)sortedOrdersBySeats.firstKey()).intValue();

                                            order.setName(tempSplitBySeatOrder.getName());

                                            Iterator selIter = order.getSelections().iterator();

                                            while (selIter.hasNext()) {
                                                MainSelection sel = (MainSelection)selIter.next();

                                                if (sel.getSeat() != keepSeat) {
                                                    removeVector.addElement(sel);
                                                }
                                            }

                                            Enumeration selections = removeVector.elements();

                                            while (selections.hasMoreElements()) {
                                                MainSelection sel = (MainSelection)selections.nextElement();

                                                order.remove(sel);

                                                sel.release();
                                            }

                                            // The seat-1 copy is no longer needed because the
                                            // original order now holds exactly that seat's
                                            // selections.
                                            tempSplitBySeatOrder.release();

                                            orders.add(order);

                                            firstOrder = false;
                                        } else {
                                            // Orders for the other seats keep their cloned
                                            // selections; only their remote IDs are recorded in
                                            // the plan or overwritten with the IDs from an earlier
                                            // call.
                                            for(Object want : tempSplitBySeatOrder.getSelections()) {
                                                MainSelection sel = (MainSelection)want;
                                                if (remoteIdIterator == null) {
                                                    if (splitOrderInfo.getSplitBySeatsGeneratedRemoteIds() == null) {
                                                        splitOrderInfo.setSplitBySeatsGeneratedRemoteIds(new ArrayList());
                                                    }

                                                    splitOrderInfo.getSplitBySeatsGeneratedRemoteIds().add(sel.getRemoteId());
                                                }
                                                else {
                                                    sel.setRemoteId((String)remoteIdIterator.next());
                                                }
                                            }

                                            orders.add(tempSplitBySeatOrder);
                                        }

                                        // For every seat group, each selection copies its
                                        // referenced status from every enabled printer into the
                                        // shared statuses set, which is registered with the order
                                        // manager when the orders are written.
                                        for(Object want : tempSplitBySeatOrder.getSelections()) {
                                            MainSelection sel = (MainSelection)want;
                                            for(Object aWant : restoStore.getAnnouncers()) {
                                                Announcer announcer = (Announcer)aWant;
                                                if ((announcer instanceof Printer) && (!announcer.isDisabled())) {
                                                    statuses.addAll(sel.copyReferencedAnnouncerStatus(restoStore, announcer));
                                                }
                                            }
                                        }
                                    }
                                }

                                // After a seat split, or an attempt at one, the plan no longer
                                // offers splitting by seats.
                                splitOrderInfo.setCanSplitBySeats(false);
                            } else {
                                // Without a seat split the original order is the only starting
                                // order, and split items add further orders as needed.
                                orders.add(order);
                            }

                            // Orders are looked up by name from here on, so two orders with the
                            // same name leave only the later one in the map.
                            for(Object o : orders) {
                                CustomerOrder tempOrder2 = (CustomerOrder) o;

                                orderMap.put(tempOrder2.getName(), tempOrder2);
                            }

                            // Each split item names a destination order and, optionally, a source
                            // order and a selection remote ID. An item without a selection only
                            // ensures that the destination exists.
                            Iterator listIter = splitOrderInfo.getSplitItems().iterator();

                            while (listIter.hasNext()) {
                                SplitOrderInfo.SplitItemInfo splitItemInfo = (SplitOrderInfo.SplitItemInfo)listIter.next();

                                CustomerOrder destOrder = (CustomerOrder) orderMap.get(splitItemInfo.getDestOrderName());
                                // The selection lookup below depends on the source order, so an
                                // item carrying a selection remote ID must also carry a source
                                // name that is in the map.
                                CustomerOrder sourceOrder = splitItemInfo.getSourceOrderName() == null ? null : (CustomerOrder)orderMap.get(splitItemInfo.getSourceOrderName());

                                MainSelection selection = splitItemInfo.getRemoteId() == null ? null : (MainSelection) sourceOrder.getSelection(splitItemInfo.getRemoteId());

                                // An unknown destination name creates a new order from the
                                // original with every copy flag false except the last. It gets one
                                // seat when its type is -3, otherwise none.
                                if (destOrder == null) {
                                    destOrder = Manager.getOrderManager().cloneOrder(order, false, false, false, false, true);

                                    destOrder.setName(splitItemInfo.getDestOrderName());
                                    destOrder.setTerminal(terminal);
                                    destOrder.setSeats(destOrder.getType() == -3 ? 1 : 0);

                                    // Each new order takes one seat from the original while it has
                                    // more than one; with 4 seats and two new orders the original
                                    // ends with 2. An empty original with one seat or none drops
                                    // to 0 seats.
                                    if (order.getSeats() > 1) {
                                        order.setSeats(order.getSeats() - 1);
                                    } else if (order.isEmpty()) {
                                        order.setSeats(0);
                                    }

                                    // The new order starts with no activity logs of its own and is
                                    // added to both the working list and the name map, so later
                                    // items can target it.
                                    destOrder.removeAllActivityLogs();
                                    destOrder.setMaster();

                                    orders.add(destOrder);
                                    orderMap.put(destOrder.getName(), destOrder);
                                }

                                // Weigh-only selections are left untouched. Acting on any other
                                // selection disables seat splitting in the returned plan.
                                if ((selection != null) && (!selection.isWeighOnly(restoStore))) {
                                    splitOrderInfo.setCanSplitBySeats(false);

                                    // When source and destination are the same order, the
                                    // selection is divided in place into single-quantity copies
                                    // instead of being moved.
                                    if (splitItemInfo.getDestOrderName().equals(splitItemInfo.getSourceOrderName())) {
                                        // Whole-quantity split: a selection of quantity 3, with
                                        // the item also asking for 3, becomes three copies of
                                        // quantity 1, and the original is removed and released.
                                        // Other quantity combinations fall to the next case or
                                        // change nothing.
                                        if ((selection.getQuantity() > 1) && (splitItemInfo.getQuantity() == selection.getQuantity())) {
                                            boolean newRemoteIds = false;

                                            // As with seat splits, the plan records the remote IDs
                                            // of the copies on the first call and reapplies them
                                            // by position on later calls.
                                            ArrayList remoteIDList = splitItemInfo.getSplitRemoteIds();

                                            if (remoteIDList == null) {
                                                newRemoteIds = true;

                                                remoteIDList = new ArrayList();

                                                splitItemInfo.setSplitRemoteIds(remoteIDList);
                                            }

                                            for (int x = 0; x < selection.getQuantity(); x++) {
                                                MainSelection newSelection = Manager.getOrderManager().cloneSelection(sourceOrder, selection, false, tempOrder.getSelection(selection.getRemoteId()) != null);

                                                if (newRemoteIds) {
                                                    remoteIDList.add(newSelection.getRemoteId());
                                                } else {
                                                    newSelection.setRemoteId((String)remoteIDList.get(x));
                                                }

                                                // The original selection ID is recorded once so
                                                // later calls with the same plan can still refer to
                                                // the selection that was divided.
                                                if (splitItemInfo.getOriginalRemoteId() == null) {
                                                    splitItemInfo.setOriginalRemoteId(selection.getRemoteId());
                                                }

                                                newSelection.setLocalCreated(selection.getLocalCreated());
                                                newSelection.setQuantity(1);

                                                sourceOrder.add(newSelection);

                                                for(Object aWant : restoStore.getAnnouncers()) {
                                                    Announcer announcer = (Announcer)aWant;
                                                    if ((announcer instanceof Printer) && (!announcer.isDisabled())) {
                                                        statuses.addAll(newSelection.copyReferencedAnnouncerStatus(restoStore, announcer));
                                                    }
                                                }
                                            }

                                            sourceOrder.remove(selection);

                                            selection.release();
                                        } else if (selection.getQuantity() == 1 && (selection.getMultiplier() == 10000) && (splitItemInfo.getQuantity() != 1)) {
                                            boolean newRemoteIds = false;

                                            ArrayList remoteIDList = splitItemInfo.getSplitRemoteIds();

                                            if (remoteIDList == null) {
                                                newRemoteIds = true;

                                                remoteIDList = new ArrayList();

                                                splitItemInfo.setSplitRemoteIds(remoteIDList);
                                            }

                                            for (int x = 0; x < splitItemInfo.getQuantity(); x++) {
                                                MainSelection newSelection = Manager.getOrderManager().cloneSelection(sourceOrder, selection, false, tempOrder.getSelection(selection.getRemoteId()) != null);

                                                if (newRemoteIds) {
                                                    remoteIDList.add(newSelection.getRemoteId());
                                                } else {
                                                    newSelection.setRemoteId((String)remoteIDList.get(x));
                                                }

                                                newSelection.setLocalCreated(selection.getLocalCreated());
                                                newSelection.setQuantity(1);
                                                // The negative item quantity is stored as each
                                                // copy's multiplier; the original selection is then
                                                // removed and released.
                                                newSelection.setMultiplier(-splitItemInfo.getQuantity());

                                                sourceOrder.add(newSelection);

                                                for(Object aWant : restoStore.getAnnouncers()) {
                                                    Announcer announcer = (Announcer)aWant;
                                                    if ((announcer instanceof Printer) && (!announcer.isDisabled())) {
                                                        statuses.addAll(newSelection.copyReferencedAnnouncerStatus(restoStore, announcer));
                                                    }
                                                }
                                            }

                                            sourceOrder.remove(selection);

                                            selection.release();
                                        }
                                    } else {
                                        // Moving to another order: authorization requests tied to
                                        // the selection are cloned first so their parameters can
                                        // be rebound without touching the stored ones yet.
                                        Enumeration want = restoStore.getAuthRequests("SELECTION_REMOTE_ID", selection.getRemoteId());

                                        while (want.hasMoreElements()) {
                                            authRequests.addElement(AuthRequest.cloneAuthRequest((AuthRequest)want.nextElement()));
                                        }

                                        // A grouped selection is replaced by the last member of
                                        // its group in the source order, and that member is what
                                        // gets moved.
                                        if (selection.hasSelectionGroupRemoteId()) {
                                            selection = (MainSelection)sourceOrder.getSelectionGroup(selection.getSelectionGroupRemoteId()).lastElement();
                                        }

                                        // The copy is made directly for the destination order, so
                                        // its remote ID belongs to the new selection there.
                                        MainSelection newSelection = Manager.getOrderManager().cloneSelection(destOrder, selection, false, tempOrder.getSelection(selection.getRemoteId()) != null);

                                        // The first call stores the copy's generated ID in the
                                        // plan and later calls reuse it, so the moved selection
                                        // keeps one remote ID across calls.
                                        if (splitItemInfo.getGeneratedRemoteId() == null) {
                                            splitItemInfo.setGeneratedRemoteId(newSelection.getRemoteId());
                                        } else {
                                            newSelection.setRemoteId(splitItemInfo.getGeneratedRemoteId());
                                        }

                                        if (splitItemInfo.getOriginalRemoteId() == null) {
                                            splitItemInfo.setOriginalRemoteId(selection.getRemoteId());
                                        }

                                        // All cloned requests collected so far are scanned, and
                                        // only those pointing at the moved selection's ID are
                                        // rebound to the destination order and the new selection
                                        // ID.
                                        eauthRequests = authRequests.elements();
                                        while (eauthRequests.hasMoreElements()) {
                                            AuthRequest authRequest = (AuthRequest)eauthRequests.nextElement();

                                            String tmpSelectionID = authRequest.getParam("SELECTION_REMOTE_ID");

                                            if ((tmpSelectionID != null) && (tmpSelectionID.equals(selection.getRemoteId()))) {
                                                authRequest.addParam("ORDER_REMOTE_ID", destOrder.getRemoteId());
                                                authRequest.addParam("SELECTION_REMOTE_ID", newSelection.getRemoteId());
                                            }
                                        }

                                        // Rules attached to the selection are cloned onto the new
                                        // selection in the destination and removed from the
                                        // source, so each rule ends up on one side only.
                                        Enumeration rules = sourceOrder.getRules(selection).elements();

                                        while (rules.hasMoreElements()) {
                                            Rule rule = (Rule)rules.nextElement();

                                            destOrder.add(rule.cloneRule(), newSelection);

                                            sourceOrder.remove(rule, selection);
                                        }

                                        newSelection.setLocalCreated(selection.getLocalCreated());

                                        // The source gives up the selection before the destination
                                        // adds its copy. The original is released only after the
                                        // printer statuses are copied from the new selection.
                                        sourceOrder.remove(selection);
                                        destOrder.add(newSelection);

                                        for(Object want2 : restoStore.getAnnouncers()) {
                                            Announcer announcer = (Announcer)want2;
                                            if ((announcer instanceof Printer) && (!announcer.isDisabled())) {
                                                statuses.addAll(newSelection.copyReferencedAnnouncerStatus(restoStore, announcer));
                                            }
                                        }

                                        selection.release();
                                    }
                                }
                            }

                            // Property changes are keyed by an order's name at this point,
                            // including names of orders created by split items. Seats are taken
                            // from the change only when the configuration does not calculate
                            // seats.
                            if (splitOrderInfo.getOrderPropChanges() != null) {
                                Iterator want = splitOrderInfo.getOrderPropChanges().entrySet().iterator();

                                while (want.hasNext()) {
                                    Map.Entry entry = (Map.Entry)want.next();
                                    CustomerOrder custOrder = (CustomerOrder)orderMap.get(entry.getKey());

                                    if (custOrder != null) {
                                        custOrder.setName(((SplitOrderInfo.SplitOrderPropChange)entry.getValue()).getName());

                                        if (!Configuration.calculateSeats(restoStore)) {
                                            custOrder.setSeats(((SplitOrderInfo.SplitOrderPropChange)entry.getValue()).getSeats());
                                        }

                                        // The renamed order is also stored under its new name; the
                                        // entry under the old name stays in the map.
                                        orderMap.put(custOrder.getName(), custOrder);
                                    }
                                }
                            }

                            // The plan's order list is rebuilt for every call, so a plan passed
                            // back in does not keep views from an earlier call.
                            splitOrderInfo.setOrders(new ArrayList());

                            boolean orderPaidInFull = false;

                            if (returnError) {
                                for(Object object : orders) {
                                    CustomerOrder tempOrder2 = (CustomerOrder) object;

                                    // Any split order with a negative balance due sets the flag
                                    // that replaces the response with the SPLIT_ITEMS_ALREADY_PAID
                                    // error at the end.
                                    if (tempOrder2.getBalanceDue() < 0) {
                                        orderPaidInFull = true;
                                    }

                                    splitOrderInfo.getOrders().add(new Order(restoStore, tempOrder2, null));

                                    // Each working order, the original included, is released once
                                    // its view is built. The stored order with the original remote
                                    // ID is then loaded back as current, with its backup.
                                    tempOrder2.release();
                                }

                                CustomerOrder loadNewOrder = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId());
                                loadNewOrder = Manager.getOrderManager().setOrder(loadNewOrder);
                                Manager.getOrderBackupManager().setOrder(loadNewOrder);

                                retval = Application.generateResponseMessage(m_req, splitOrderInfo);
                            } else {
                                // The printer statuses gathered during the split are registered
                                // before any split order is written.
                                Manager.getOrderManager().addAnnouncerStatus(statuses, true);

                                // The original order stays current unless the plan's final order
                                // index picks another position in the orders list; after a seat
                                // split the original is at index 0.
                                String finalOrderRemoteID = order.getRemoteId();

                                if (printOrders) {
                                    order2Print.add(order.getRemoteId());
                                }

                                int counter = 0;

                                for(Object object : orders) {
                                    CustomerOrder tempOrder2 = (CustomerOrder) object;

                                    if (tempOrder2.getBalanceDue() < 0) {
                                        orderPaidInFull = true;
                                    }

                                    if (counter == splitOrderInfo.getFinalOrderIndex()) {
                                        finalOrderRemoteID = tempOrder2.getRemoteId();
                                    }

                                    // The original is skipped here and written last. A non-empty
                                    // split order is written with its own backup manager, which is
                                    // always released; an empty one is released without being
                                    // written.
                                    if (!tempOrder2.getRemoteId().equals(order.getRemoteId())) {
                                        if (!tempOrder2.isEmpty()) {
                                            OrderBackupManager obm = new OrderBackupManager();
                                            try {
                                                obm.setOrder(tempOrder2);

                                                CustomerOrder tempOrder3 = CustomerOrder.writeOrder(restoStore, terminal, Manager.getUser(), tempOrder2, obm, false, true, true);

                                                if (printOrders) {
                                                    order2Print.add(tempOrder3.getRemoteId());
                                                }

                                                Log.p("writeOrder: " + tempOrder3.getName() + " (RemoteID: " + tempOrder3.getRemoteId() + ")");

                                                tempOrder3.log(ValvaZa.getResourceBundle(), restoStore, Manager.getOrderManager(), "US", false, true);
                                            } finally {
                                                obm.release();
                                            }
                                        } else {
                                            tempOrder2.release();
                                        }
                                    }

                                    counter++;
                                }

                                // The store's own authorization requests receive the order and
                                // selection IDs rebound on the clones. Each is fired as an event
                                // and queued for saving, and requests missing from the store are
                                // skipped.
                                eauthRequests = authRequests.elements();
                                while (eauthRequests.hasMoreElements()) {
                                    AuthRequest authRequest = (AuthRequest)eauthRequests.nextElement();

                                    AuthRequest tempAuthRequest = (AuthRequest)restoStore.getAuthRequest(authRequest.getRemoteId());

                                    if (tempAuthRequest != null) {
                                        tempAuthRequest.addParam("ORDER_REMOTE_ID", (String)authRequest.getParam("ORDER_REMOTE_ID"));
                                        tempAuthRequest.addParam("SELECTION_REMOTE_ID", (String)authRequest.getParam("SELECTION_REMOTE_ID"));

                                        Manager.getStoreManager().fireEvent(tempAuthRequest);

                                        Manager.getStoreManager().saveStoreLater(tempAuthRequest);
                                    }
                                }

                                // The original is written after all other split orders and
                                // authorization updates, through the main backup manager.
                                order = CustomerOrder.writeOrder(restoStore, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true);

                                Log.p("writeOrder: " + order.getName() + " (RemoteID: " + order.getRemoteId() + ")");

                                order.log(ValvaZa.getResourceBundle(), restoStore, Manager.getOrderManager(), "US", false, true);

                                // When the original is the final order, it stays checked out, the
                                // customer display is cleared and redrawn, and the response is
                                // that order's view.
                                if (finalOrderRemoteID.equals(order.getRemoteId())) {
                                    order = Manager.getOrderManager().setOrder(order);
                                    Manager.getOrderBackupManager().setOrder(order);
                                    
                                    Display.removeLineItems(restoStore, terminal);
                                    Display.displayLineItems(restoStore, terminal, order);

                                    Order tempOrder3 = new Order(restoStore, order, Manager.getOrderBackupManager());

                                    retval = Application.generateResponseMessage(m_req, tempOrder3);
                                } else {
                                    // Otherwise nothing is left checked out on this terminal
                                    // before checkOut opens the order chosen by the final index.
                                    Manager.getOrderManager().setOrder(null);
                                    Manager.getOrderBackupManager().setOrder(null);

                                    retval = checkOut(m_req, restoStore, terminal, finalOrderRemoteID);
                                }
                            }

                            // This replaces whatever response was built above, including after the
                            // orders have already been written in the non-returnError branch.
                            if (orderPaidInFull) {
                                retval = Application.generateResponseMessage(m_req, Application.generateErrorStatus(ResourceBundle.getInstance().getString("SPLIT_ITEMS_ALREADY_PAID")));
                            }
                        } else {
                            // The plan names a different order from the one checked out.
                            retval = Application.generateResponseMessage(m_req, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                        }
                    } else {
                        retval = Application.generateResponseMessage(m_req, status);
                    }
                } else {
                    retval = Application.generateResponseMessage(m_req, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                // No order is checked out, so there is nothing to split.
                retval = Application.generateResponseMessage(m_req, new Status(true, 0, "Use checkout endpoint to check out order before calling splitOrder."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        String orderName;
        // Printing runs after the lock is released, with the original first and then the other
        // written orders in write order; with returnError the list stays empty.
        Iterator iterator = order2Print.iterator();

        while (iterator.hasNext()) {
            orderName = (String) iterator.next();

            printOrder(m_req, restoStore, terminal, orderName, false);
        }

        return retval;
    }

    /**
     * Copies the active selections of the current order into the order with remoteId. That target
     * becomes current, is written, and then nothing is left checked out. A failed clone or write,
     * like any exception, is logged and reported as an error in status. The order lock is taken
     * before the target's write lock.
     */
    private static void handleAddCurrentToOrder(Store restoStore, Terminal terminal, User user, String remoteId, Status status) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            // A null current order fails on its first use below and ends in the catch block as a
            // merge error.
            CustomerOrder order = Manager.getOrderManager().getOrder();
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();

            orderSafe.lockWriteLock(remoteId);
            try {
                // The target becomes the current order, with its backup, before any selection is
                // copied; the old current order is held only in the local variable.
                CustomerOrder tempOrder2 = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                tempOrder2 = Manager.getOrderManager().setOrder(tempOrder2);
                Manager.getOrderBackupManager().setOrder(tempOrder2);

                // Only active selections are copied, each cloned directly for the target order.
                Iterator list = order.getActiveSelections().iterator();

                while (list.hasNext()) {
                    MainSelection sel = (MainSelection)list.next();

                    MainSelection clone = Manager.getOrderManager().cloneSelection(tempOrder2, sel, false);

                    // A failed clone comes back null, which add would skip without a word.
                    if (clone == null) {
                        throw new Exception("Selection " + sel.getRemoteId() + " could not be copied into order " + remoteId);
                    }

                    tempOrder2.add(clone);
                }

                // The source order is released only after every clone has been added; an exception
                // before this line leaves it unreleased.
                order.release();
                
                // Runs the printer manager before the target is written.
                Manager.runPrinterManager();

                // A failed write is logged by writeOrder and comes back null.
                if (CustomerOrder.writeOrder(restoStore, terminal, user, tempOrder2, Manager.getOrderBackupManager(), false, true, true) == null) {
                    throw new Exception("Order " + remoteId + " could not be written");
                }
                
                // Reached only after a successful write. A failure skips it, so the target stays
                // the current order when the error status is set.
                Manager.getOrderManager().setOrder(null);
            } finally {
                // The target's write lock is released before the catch block runs, so the logging
                // and status update happen while only the order lock is held.
                orderSafe.unlockWriteLock(remoteId);
            }
        } catch (Exception e) {
            // The exception's own message goes only to the log; the status always carries the
            // MERGE_ERROR text.
            Log.e(e);
            status.setError(true);
            status.setMessage(ValvaZa.getResourceBundle().getString("MERGE_ERROR"));
        } finally  {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
}
