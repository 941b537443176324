package com.selnoto.touchscreen.rest.internal.ui;
import com.codename1.io.Log;
import com.selnoto.Announcer;
import com.selnoto.AnnouncerStatus;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.Printer;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SplitOrderInfo;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class OrderRest extends CustomerOrderRest {
    private static void voidSelection(UIRequestEventMessage message, Store store, Terminal terminal, CustomerOrder order, DonationSelection selection, Status status) throws Exception {
        // useBackup is true when the selection has no backup copy. Only a selection that has a
        // backup copy needs the VOID_DONATION_SELECTION grant.
        boolean useBackup = Manager.getOrderBackupManager().getBackupOrderSelection(selection) == null;
        User currentuser = Manager.getUser();
        User forceUser = message.getForcedByUser(store);
        if (!useBackup && !message.isGranted(store, "VOID_DONATION_SELECTION", status)) {
            return;
        }
        String reason = OrderRest.getReason(message);
        // When the store requires reasons and none was given, the status carries a reason prompt
        // and the order is left unchanged.
        if (Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && reason==null) {
            Application.generatePromptForReason(status);
        } else {
            // The void is logged with the charge and display name before the selection is removed
            // and released, while those values are still readable. A forcing user id of -1 means
            // none.
            OrderActivityLog voidInfo = new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), currentuser.getId(), forceUser == null ? -1 : forceUser.getId(),
                    19, 1, 0, selection.getCharge(), 0, selection.getNameIncludingMultiplierAndPrefix(), reason);
            order.add(voidInfo);
            order.remove(selection);
            selection.release();
        }
    }
    
    private static void voidSelection(UIRequestEventMessage message, Store store, Terminal terminal, CustomerOrder order, OverageSelection selection, Status status) throws Exception {
        // This follows the donation void exactly, with the VOID_OVERAGE_SELECTION grant and its
        // own activity code.
        boolean useBackup = Manager.getOrderBackupManager().getBackupOrderSelection(selection) == null;
        User currentuser = Manager.getUser();
        User forceUser = message.getForcedByUser(store);
        if (!useBackup && !message.isGranted(store, "VOID_OVERAGE_SELECTION", status)) {
            return;
        }
        String reason = OrderRest.getReason(message);
        if (Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && reason==null) {
            Application.generatePromptForReason(status);
        } else {
            OrderActivityLog voidInfo = new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), currentuser.getId(), forceUser == null ? -1 : forceUser.getId(),
                    20, 1, 0, selection.getCharge(), 0, selection.getNameIncludingMultiplierAndPrefix(), reason);
            order.add(voidInfo);
            order.remove(selection);
            selection.release();
        }
    }
    
    private static UIResponseEventMessage splitOrder(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, boolean auto, boolean markSplitLog) throws Exception {
        ArrayList<String> splitRemoteIds = new ArrayList<>();
        Status status = new Status();
        UIResponseEventMessage response;
        // The order lock is held for the whole split and released in the finally block, so the
        // checked-out order cannot change mid-split; printing is done only after the unlock.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order == null) {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling splitOrder."));
            } else if (!order.getRemoteId().equals(orderRemoteId)) {
                response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
            } else {
                SplitOrderInfo splitOrderInfo;
                // A request with no split items gets a default plan: one item targeting a new
                // order named after the current one plus "-1" (for example "Table 5" gives "Table
                // 5-1"), or a seat split if the request asked for one.
                if (message.getMappable() instanceof SplitOrderInfo && !((SplitOrderInfo)message.getMappable()).getSplitItems().isEmpty()) {
                    splitOrderInfo = (SplitOrderInfo)message.getMappable();
                } else {
                    splitOrderInfo = new SplitOrderInfo();
                    splitOrderInfo.setRemoteId(orderRemoteId);
                    splitOrderInfo.setSplitItems(new ArrayList<>());
                    if (message.getMappable() instanceof SplitOrderInfo && ((SplitOrderInfo)message.getMappable()).isSplitBySeats()) {
                        splitOrderInfo.setSplitBySeats(true);
                    } else {
                        SplitOrderInfo.SplitItemInfo splitItem = new SplitOrderInfo.SplitItemInfo();
                        splitItem.setDestOrderName(order.getName() + "-1");
                        splitOrderInfo.getSplitItems().add(splitItem);
                        splitOrderInfo.setCanSplitBySeats(order.getUniqueSeatCount() > 1);
                    }
                    // The current order is written before the default plan is used, and is then
                    // re-read from the order manager because the write can replace the instance.
                    order = writeOrder(message, store, terminal, orderRemoteId, status);
                    if (status.isSuccess()) {
                        order = Manager.getOrderManager().getOrder();
                        Manager.fireActivity(new ActivityEvent(34, order));
                    }
                }
                if (status.isSuccess()) {
                    ArrayList<CustomerOrder> orders;
                    Vector<AuthRequest> authRequests = new Vector<>();
                    TreeSet<AnnouncerStatus> announcerStatus = new TreeSet<>();
                    // This clone is a snapshot taken before any change. The cloneSelection calls
                    // below pass its remote id only for selections that already existed in it.
                    CustomerOrder rootOrder = Manager.getOrderManager().cloneOrder(order, true, true, true, true, true);
                    // A supplied split plan must name the checked-out order; otherwise nothing is
                    // split and an error is returned.
                    if (order.getRemoteId().equals(splitOrderInfo.getRemoteId())) {
                        Log.p("********** splitOrder **********");
                        orders = new ArrayList<>();
                        HashMap<String, CustomerOrder> orderMap = new HashMap<>();
                        
                        // Whenever a gratuity is suggested, the gratuity seat minimum is reset to
                        // 0 before splitting.
                        if (order.getGratuitySuggested() > 0) {
                            order.setGratuityMinSeats(0);
                        }
                        
                        if (splitOrderInfo.isSplitBySeats()) {
                            TreeMap<Integer, CustomerOrder> splitOrders = Manager.getOrderManager().splitOrderBySeats(rootOrder, order);
                            
                            Iterator<String> remoteIds = null;
                            if (splitOrderInfo.getSplitBySeatsGeneratedRemoteIds() != null) {
                                remoteIds = splitOrderInfo.getSplitBySeatsGeneratedRemoteIds().iterator(); 
                            }
                            Iterator<CustomerOrder> splitOrderIterator = splitOrders.values().iterator();
                            // With a single seat there is nothing to split, and orders stays empty
                            // until the split items are applied.
                            if (splitOrders.size() > 1) {
                                boolean first = true;
                                while (splitOrderIterator.hasNext()) {
                                    CustomerOrder splitOrder = splitOrderIterator.next();
                                    // The lowest seat stays on the original order. It takes that
                                    // seat order's name and drops every other seat's selections
                                    // except percentage selections. The cloned order for that seat
                                    // is only released.
                                    if (first) {
                                        first = false;
                                        Vector<MainSelection> itemsToRemove = new Vector<>();
                                        int seatToKeep = splitOrders.firstKey();
                                        order.setName(splitOrder.getName());
                                        for (MainSelection item : order.getSelections()) {
                                            if (item.getSeat() != seatToKeep && !(item instanceof PercentageSelection)) {
                                                itemsToRemove.addElement(item);
                                            }
                                        }
                                        for (Enumeration<MainSelection> e = itemsToRemove.elements(); e.hasMoreElements(); ) {
                                            MainSelection item = e.nextElement();
                                            order.remove(item);
                                            item.release();
                                        }
                                        splitOrder.release();
                                        orders.add(order);
                                    } else {
                                        // On the first seat split, the generated selection remote
                                        // ids are recorded in the plan. When the same plan is sent
                                        // again, they are reused in the same iteration order, so
                                        // the selections get the same ids. The count and order
                                        // must match or next() runs out.
                                        for (MainSelection selection : splitOrder.getSelections()) {
                                            if (remoteIds == null) {
                                                if (splitOrderInfo.getSplitBySeatsGeneratedRemoteIds() == null) {
                                                    splitOrderInfo.setSplitBySeatsGeneratedRemoteIds(new ArrayList<>());
                                                }
                                                splitOrderInfo.getSplitBySeatsGeneratedRemoteIds().add(selection.getRemoteId());
                                            } else {
                                                selection.setRemoteId(remoteIds.next());
                                            }
                                        }
                                        orders.add(splitOrder);
                                    }
                                    for (MainSelection selection : splitOrder.getSelections()) {
                                        for (Announcer announcer : store.getAnnouncers()) {
                                            if (announcer instanceof Printer && !announcer.isDisabled()) {
                                                announcerStatus.addAll(selection.copyOrigAnnouncerStatus(store, announcer));
                                            }
                                        }
                                    }
                                }
                            }
                            // A seat split can only happen once per plan.
                            splitOrderInfo.setCanSplitBySeats(false);
                        } else {
                            orders.add(order);
                        }

                        // Orders are looked up by name, so split items and property changes refer
                        // to orders only by name, and two orders with the same name collide.
                        for (CustomerOrder curOrder : orders) {
                            orderMap.put(curOrder.getName(), curOrder);
                        }

                        for (SplitOrderInfo.SplitItemInfo splitItem : splitOrderInfo.getSplitItems()) {
                            CustomerOrder destOrder = orderMap.get(splitItem.getDestOrderName());
                            CustomerOrder srcOrder = splitItem.getSourceOrderName()==null ? null : orderMap.get(splitItem.getSourceOrderName());
                            MainSelection selection = splitItem.getRemoteId()==null ? null : (MainSelection)srcOrder.getSelection(splitItem.getRemoteId());
                            // An unknown destination name creates a new order cloned from the
                            // original. The original gives up one seat when it has more than one,
                            // or drops to 0 seats once it is empty. An order of type -3 starts
                            // with 1 seat, any other type with 0.
                            if (destOrder == null) {
                                destOrder = Manager.getOrderManager().cloneOrder(order, false, false, false, false, true);
                                destOrder.setName(splitItem.getDestOrderName());
                                destOrder.setTerminal(terminal);
                                destOrder.setSeats(destOrder.getType() == -3 ? 1 : 0);
                                if (order.getSeats() > 1) {
                                    order.setSeats(order.getSeats() - 1);
                                } else if (order.isEmpty()) {
                                    order.setSeats(0);
                                }
                                RuleManager.applyPercentageDefaultItem(store, destOrder); 
                                destOrder.removeAllActivityLogs();
                                destOrder.setMaster();
                                orders.add(destOrder);
                                orderMap.put(destOrder.getName(), destOrder);
                            }
                            // Weigh-only selections are never moved or split. Any other real move
                            // disables a later seat split.
                            if (selection != null && !selection.isWeighOnly(store)) {
                                splitOrderInfo.setCanSplitBySeats(false);
                                if (splitItem.getDestOrderName().equals(splitItem.getSourceOrderName())) {
                                    // Rule for splitting by quantities
                                    if (selection.getQuantity() > 1 && splitItem.getQuantity() == selection.getQuantity()) {
                                        boolean delayClone = false;
                                        ArrayList<String> srcSplitRemoteIds = splitItem.getSplitRemoteIds();
                                        // With no stored ids, the new selections keep their
                                        // generated ids and the ids are stored on the item. With
                                        // stored ids, those ids are reapplied by position, so a
                                        // replayed plan reproduces the same selections. The stored
                                        // list must hold at least as many ids as the loop runs.
                                        if (srcSplitRemoteIds == null) {
                                            delayClone = true;
                                            srcSplitRemoteIds = new ArrayList<>();
                                            splitItem.setSplitRemoteIds(srcSplitRemoteIds);
                                        }
                                        for (int i = 0; i < selection.getQuantity(); i++) {
                                            MainSelection newSelection = Manager.getOrderManager().cloneSelection(srcOrder, selection, false, rootOrder.getSelection(selection.getRemoteId())==null ? null : rootOrder.getRemoteId());
                                            if (delayClone) {
                                                srcSplitRemoteIds.add(newSelection.getRemoteId());
                                            } else {
                                                newSelection.setRemoteId(srcSplitRemoteIds.get(i));
                                            }
                                            if (splitItem.getOriginalRemoteId() == null) {
                                                splitItem.setOriginalRemoteId(selection.getRemoteId());
                                            }
                                            newSelection.setLocalCreated(selection.getLocalCreated());
                                            newSelection.setQuantity(1);
                                            srcOrder.add(newSelection);
                                            for (Announcer announcer : store.getAnnouncers()) {
                                                if (announcer instanceof Printer && !announcer.isDisabled()) {
                                                    announcerStatus.addAll(newSelection.copyOrigAnnouncerStatus(store, announcer));
                                                }
                                            }
                                        }
                                        // The original selection is removed only after all its
                                        // pieces are added, and is released afterwards.
                                        srcOrder.remove(selection);
                                        selection.release();
                                    } else if (selection.getQuantity() == 1 && selection.getMultiplier() == 10000 && splitItem.getQuantity() != 1) {
                                        boolean delayClone = false;
                                        ArrayList<String> srcSplitRemoteIds = splitItem.getSplitRemoteIds();
                                        if (srcSplitRemoteIds == null) {
                                            delayClone = true;
                                            srcSplitRemoteIds = new ArrayList<>();
                                            splitItem.setSplitRemoteIds(srcSplitRemoteIds);
                                        }
                                        for (int i = 0; i < splitItem.getQuantity(); i++) {
                                            MainSelection newSelection = Manager.getOrderManager().cloneSelection(srcOrder, selection, false, rootOrder.getSelection(selection.getRemoteId())==null ? null : rootOrder.getRemoteId());
                                            if (delayClone) {
                                                srcSplitRemoteIds.add(newSelection.getRemoteId());
                                            } else {
                                                newSelection.setRemoteId(srcSplitRemoteIds.get(i));
                                            }
                                            newSelection.setLocalCreated(selection.getLocalCreated());
                                            newSelection.setQuantity(1);
                                            newSelection.setMultiplier(-splitItem.getQuantity());
                                            srcOrder.add(newSelection);
                                            for (Announcer announcer : store.getAnnouncers()) {
                                                if (announcer instanceof Printer && !announcer.isDisabled()) {
                                                    announcerStatus.addAll(newSelection.copyOrigAnnouncerStatus(store, announcer));
                                                }
                                            }
                                        }
                                        srcOrder.remove(selection);
                                        selection.release();
                                    }
                                } else {
                                    // Auth requests for the selection are cloned here, before the
                                    // selection may be swapped for the last one in its group. They
                                    // are later written back to the stored auth requests.
                                    Enumeration authRequestEnum = store.getAuthRequests("SELECTION_REMOTE_ID", selection.getRemoteId());
                                    while (authRequestEnum.hasMoreElements()) {
                                        authRequests.addElement(AuthRequest.cloneAuthRequest((AuthRequest)authRequestEnum.nextElement()));
                                    }
                                    // Move the last selection of the selection group
                                    if (selection.hasSelectionGroupRemoteId()) {
                                        MainSelection lastGroupSelection = (MainSelection)srcOrder.getSelectionGroup(selection.getSelectionGroupRemoteId()).lastElement();
                                        selection = lastGroupSelection;
                                    }
                                    MainSelection newSelection = Manager.getOrderManager().cloneSelection(destOrder, selection, false, rootOrder.getSelection(selection.getRemoteId())==null ? null : rootOrder.getRemoteId());
                                    // The generated id is recorded the first time and reapplied on
                                    // replay, the same way as the split ids above.
                                    if (splitItem.getGeneratedRemoteId() == null) {
                                        splitItem.setGeneratedRemoteId(newSelection.getRemoteId());
                                    } else {
                                        newSelection.setRemoteId(splitItem.getGeneratedRemoteId());
                                    }
                                    if (splitItem.getOriginalRemoteId() == null) {
                                        splitItem.setOriginalRemoteId(selection.getRemoteId());
                                    }
                                    for (Enumeration<AuthRequest> e = authRequests.elements(); e.hasMoreElements(); ) {
                                        AuthRequest authRequest = e.nextElement();
                                        String selectionRemoteId = authRequest.getParam("SELECTION_REMOTE_ID");
                                        if (selectionRemoteId != null && selectionRemoteId.equals(selection.getRemoteId())) {
                                            authRequest.addParam("ORDER_REMOTE_ID", destOrder.getRemoteId());
                                            authRequest.addParam("SELECTION_REMOTE_ID", newSelection.getRemoteId());
                                        }
                                    }
                                    // Rules attached to the selection move with it. Each rule is
                                    // cloned onto the new selection and detached from the source.
                                    for (Enumeration<Rule> e = srcOrder.getRules(selection).elements(); e.hasMoreElements();) {
                                        Rule rule = e.nextElement();
                                        destOrder.add(rule.cloneRule(), newSelection);
                                        srcOrder.remove(rule, selection);
                                    }
                                    newSelection.setLocalCreated(selection.getLocalCreated());
                                    // The selection is removed from the source before its clone is
                                    // added to the destination, and is released only after its
                                    // announcer status is copied.
                                    srcOrder.remove(selection);
                                    destOrder.add(newSelection);
                                    for (Announcer announcer : store.getAnnouncers()) {
                                        if (announcer instanceof Printer && !announcer.isDisabled()) {
                                            announcerStatus.addAll(newSelection.copyOrigAnnouncerStatus(store, announcer));
                                        }
                                    }
                                    selection.release();
                                }
                            }
                        }
                        
                        // Apply order name and seat changes
                        if (splitOrderInfo.getOrderPropChanges() != null) {
                            // A renamed order is added to the map under its new name, but its old
                            // name still points to it as well. Seats from the plan apply only when
                            // the store does not calculate seats.
                            for (Map.Entry<String, SplitOrderInfo.SplitOrderPropChange> entry : splitOrderInfo.getOrderPropChanges().entrySet()) {
                                CustomerOrder destOrder = orderMap.get(entry.getKey());
                                if (destOrder != null) {
                                    destOrder.setName(entry.getValue().getName());
                                    if (!Configuration.calculateSeats(store)) {
                                        destOrder.setSeats(entry.getValue().getSeats());
                                    }
                                    orderMap.put(destOrder.getName(), destOrder);
                                }
                            }
                        }
                        splitOrderInfo.setOrders(new ArrayList<>());
                        boolean noSplit = false;
                        // An auto split is a preview. It builds the resulting order views,
                        // releases every order, and restores the original order from the order
                        // manager as the current and backup order. The plan goes back with the
                        // generated ids filled in, so a later non-auto call reproduces them.
                        if (auto) {
                            for (CustomerOrder curOrder : orders) {
                                if (curOrder.getBalanceDue() < 0) {
                                    noSplit = true;
                                }
                                splitOrderInfo.getOrders().add(new Order(store, curOrder, null));
                                curOrder.release();
                            }
                            rootOrder = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId());
                            rootOrder = Manager.getOrderManager().setOrder(rootOrder);
                            Manager.getOrderBackupManager().setOrder(rootOrder);
                            response = Application.generateResponseMessage(message, splitOrderInfo);
                        } else {
                            // The printer announcer status of every moved or split selection is
                            // registered before the orders are written.
                            Manager.getOrderManager().addAnnouncerStatus(announcerStatus, true);
                            String remoteId = order.getRemoteId();
                            if (markSplitLog) {
                                splitRemoteIds.add(order.getRemoteId());
                            }
                            int index = 0;
                            for (CustomerOrder curOrder : orders) {
                                if (curOrder.getBalanceDue() < 0) {
                                    noSplit = true;
                                }
                                // The split order at finalOrderIndex stays checked out afterwards;
                                // the default is the original order.
                                if (index++ == splitOrderInfo.getFinalOrderIndex()) {
                                    remoteId = curOrder.getRemoteId();
                                }
                                if (!curOrder.getRemoteId().equals(order.getRemoteId())) {
                                    // New orders left empty are released without being written.
                                    // Each other new order is written with its own backup manager,
                                    // which is always released.
                                    if (curOrder.isEmpty()) {
                                        curOrder.release();
                                    } else {
                                        OrderBackupManager orderBackupManager = new OrderBackupManager();
                                        try {
                                            orderBackupManager.setOrder(curOrder);
                                            User currentUser = Manager.getUser();
                                            curOrder = CustomerOrder.writeOrder(store, terminal, currentUser, curOrder, orderBackupManager, false, true, true);
                                            if (markSplitLog) {
                                                splitRemoteIds.add(curOrder.getRemoteId());
                                            }
                                            Log.p("writeOrder: " + curOrder.getName() + " (RemoteID: " + curOrder.getRemoteId() + ")");
                                            curOrder.log(Selnoto.getResourceBundle(), store, Manager.getOrderManager(), "US", false, true);
                                        } finally {
                                            orderBackupManager.release();
                                        }
                                    }
                                }
                            }
                            // Update the stored auth requests linked to the moved selections
                            for (Enumeration<AuthRequest> e = authRequests.elements(); e.hasMoreElements();) {
                                AuthRequest authRequest = e.nextElement();
                                AuthRequest linkedAuthRequest = (AuthRequest)store.getAuthRequest(authRequest.getRemoteId());
                                if (linkedAuthRequest != null) {
                                    linkedAuthRequest.addParam("ORDER_REMOTE_ID", authRequest.getParam("ORDER_REMOTE_ID"));
                                    linkedAuthRequest.addParam("SELECTION_REMOTE_ID", authRequest.getParam("SELECTION_REMOTE_ID"));
                                    Manager.getStoreManager().fireEvent(linkedAuthRequest);
                                    Manager.getStoreManager().saveStoreLater(linkedAuthRequest);
                                }
                            }
                            // The original order is written last, after all split orders.
                            order = CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true);
                            Log.p("writeOrder: " + order.getName() + " (RemoteID: " + order.getRemoteId() + ")");
                            order.log(Selnoto.getResourceBundle(), store, Manager.getOrderManager(), "US", false, true);
                            // If the original order is the final one, it stays checked out and the
                            // display is refreshed. Otherwise the current order is cleared and the
                            // chosen split order is checked out.
                            if (remoteId.equals(order.getRemoteId())) {
                                rootOrder = Manager.getOrderManager().setOrder(order);
                                Manager.getOrderBackupManager().setOrder(rootOrder);
                                Display.removeLineItems(store, terminal);
                                Display.displayLineItems(store, terminal, rootOrder);
                                response = Application.generateResponseMessage(message, new Order(store, rootOrder, Manager.getOrderBackupManager()));
                            } else {
                                Manager.getOrderManager().setOrder(null);
                                Manager.getOrderBackupManager().setOrder(null);
                                response = OrderRest.checkOut(message, store, terminal, remoteId);
                            }
                        }
                        // Any resulting order with a negative balance due replaces the response
                        // with an error. In the non-auto path the orders have already been written
                        // by this point.
                        if (noSplit) {
                            response = Application.generateResponseMessage(message, Application.generateErrorStatus(Selnoto.getResourceBundle().getString("SPLIT_ITEMS_ALREADY_PAID")));
                        }
                    } else {
                        response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                    }
                } else {
                    response = Application.generateResponseMessage(message, status);
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        // This runs outside the lock. The list is filled only when markSplitLog is set, and holds
        // the original order and each new order that was written.
        for (String remoteId : splitRemoteIds) {
            printOrder(message, store, terminal, remoteId, false);
        }
        return response;
    }

}
