package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.layout.AreaLocation;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.SplitOrderInfo;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * UI handlers for order operations. Business failures come back as a Status inside the response
 * message.
 */
public class OrderRest extends CustomerOrderRest { 
    
    /**
     * Merges sourceRemoteId into the checked-out order, which must be targetRemoteId. The
     * checked-out order is saved first, and if that fails its status is returned and no merge
     * happens.
     */
    private static UIResponseEventMessage mergeOrder(UIRequestEventMessage message, final Store store, final Terminal terminal,
        final String targetRemoteId, final String sourceRemoteId) throws Exception {
        UIResponseEventMessage ret;
        // The lock is held from the remote id check through writeOrder and the merge, so the
        // checked-out order cannot change in between.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if(customerOrder != null) {
                if(customerOrder.getRemoteId().equals(targetRemoteId)) {
                    Status status = new Status();
                    customerOrder = writeOrder(message, store, terminal, targetRemoteId, status);
                    if(status.isSuccess()) {
                        Manager.fireActivity(new ActivityEvent(35, customerOrder));
                        // The merged order becomes the checked-out order, and the backup is reset
                        // to it.
                        customerOrder = Manager.getOrderManager().setOrder(Manager.getOrderManager().mergeOrders(Manager.getUser(), terminal, 
                                message.getForcedByUser(store), customerOrder.getRemoteId(), sourceRemoteId));
                        Manager.getOrderBackupManager().setOrder(customerOrder);
                        Display.displayLineItems(store, terminal, customerOrder);
                        ret = Application.generateResponseMessage(message, new Order(store, customerOrder, Manager.getOrderBackupManager()));
                    } else {
                        ret = Application.generateResponseMessage(message, status);
                    }
                } else {
                    ret = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                ret = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling mergeOrder."));
            }
        } catch(Exception ex) {
            ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {                
            Manager.getOrderManager().getOrderLock().unlock();
        } 
        return ret;
    }

    /**
     * Moves an order to a fixed area location. The order does not have to be checked out. On
     * success the response is the refreshed order list.
     */
    private static UIResponseEventMessage moveOrder(UIRequestEventMessage message, final Store store, final Terminal terminal, 
        final String remoteId, final String areaIdTo, final String areaLocationIdTo) throws Exception {
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            ObjectSafe os = Manager.getOrderManager().getOrderSafe();
            // Lock order is the global order lock first, then this order's write lock, released in
            // reverse. Keep the same order in any code that takes both.
            os.lockWriteLock(remoteId);
            try {                
                CustomerOrder customerOrder = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                Status status = new Status(); 
                // The loaded order is made the checked-out order so canHandleOrder and writeOrder
                // work on it. It is cleared again only after a successful write.
                customerOrder = Manager.getOrderManager().setOrder(customerOrder);
                if(Manager.getOrderManager().canHandleOrder(message, Manager.getUser(), (Area)terminal.getArea(), customerOrder, status)) {
                    // A non-numeric area or location id throws NumberFormatException here, which
                    // the catch below turns into an error status.
                    Area area = (Area)store.getArea(Long.parseLong(areaIdTo));
                    AreaLocation location = store.getAreaLocation(Long.parseLong(areaLocationIdTo));
                    // The backup is set before location and area change, so the write below sees
                    // the pre-move state alongside the edited order.
                    Manager.getOrderBackupManager().setOrder(customerOrder);
                    // An unknown location id gives null here. The location and coordinates then
                    // stay as they are, but the area still changes.
                    if(location != null) {
                        // An order whose name equals its current location's name is renamed to
                        // follow the move, while a custom name is kept. For example, an order
                        // named "Table 4" at location "Table 4" moved to "Table 7" becomes "Table
                        // 7".
                        if(customerOrder.getAreaLocation() != null && customerOrder.getName().equals(customerOrder.getAreaLocation().getName())) {
                            customerOrder.setName(location.getName());
                        }

                        customerOrder.setAreaLocation(location);
                        // A fixed location and floating coordinates are exclusive, so the
                        // coordinates are cleared when a location is set.
                        customerOrder.setFloatingLocationX(null);
                        customerOrder.setFloatingLocationY(null);
                    } 
                    customerOrder.setArea(area);
                    Manager.runPrinterManager(null);
                    CustomerOrder.writeOrder(store, terminal, Manager.getUser(), customerOrder, 
                        Manager.getOrderBackupManager(), false, true, true);
                    Manager.getOrderBackupManager().setOrder(null);
                    Manager.getOrderManager().setOrder(null);
                    ret = orderList(message, store, false, null, false, false, false);
                } else {
                    ret = Application.generateResponseMessage(message, status);
                }
            } catch(Exception ex) {
                ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
            } finally {                
                os.unlockWriteLock(remoteId);
            } 
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }

    /**
     * Moves an order to floating coordinates within an area and detaches it from any fixed
     * location.
     */
    private static UIResponseEventMessage moveOrder(UIRequestEventMessage message, final Store store, final Terminal terminal, 
        final String remoteId, final String areaIdTo, final String floatingX, final String floatingY) throws Exception {
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            ObjectSafe os = Manager.getOrderManager().getOrderSafe();
            os.lockWriteLock(remoteId);
            try {
                CustomerOrder customerOrder = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                Status status = new Status(); 
                customerOrder = Manager.getOrderManager().setOrder(customerOrder);
                if(Manager.getOrderManager().canHandleOrder(message, Manager.getUser(), (Area)terminal.getArea(), customerOrder, status)) {
                    Area area = (Area)store.getArea(Long.parseLong(areaIdTo));
                    Manager.getOrderBackupManager().setOrder(customerOrder);
                    customerOrder.setAreaLocation(null);
                    // Integer.valueOf throws NumberFormatException for null or non-numeric
                    // coordinates, which the catch below turns into an error status.
                    customerOrder.setFloatingLocationX(Integer.valueOf(floatingX));
                    customerOrder.setFloatingLocationY(Integer.valueOf(floatingY));
                    customerOrder.setArea(area);
                    Manager.runPrinterManager(null);
                    CustomerOrder.writeOrder(store, terminal, Manager.getUser(), customerOrder, 
                        Manager.getOrderBackupManager(), false, true, true);
                    Manager.getOrderBackupManager().setOrder(null);
                    Manager.getOrderManager().setOrder(null);
                    ret = orderList(message, store, false, null, false, false, false);
                } else {
                    ret = Application.generateResponseMessage(message, status);
                } 
            } catch(Exception ex) {
                ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));                
            } finally {                
                os.unlockWriteLock(remoteId);
            } 
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }

    /**
     * Prints under the global order lock when remoteId is the checked-out order. Otherwise it
     * prints under that order's write lock.
     */
    private static UIResponseEventMessage printOrder(UIRequestEventMessage message, Store store, Terminal terminal, 
        String remoteId, boolean printDirections) throws Exception {
        
        boolean activeOrder = true;
        UIResponseEventMessage ret = null;
        String orderId = Manager.getOrderManager().getOrderRemoteId();
        Status status = new Status();
        if(message.getMappable() instanceof OrderPrint) {
            printDirections = ((OrderPrint) message.getMappable()).isDirections();
        } 
        // This check runs without the lock and is repeated at the next check under the lock. If
        // the checked-out order changed in between, activeOrder stays true and the order is
        // printed by id instead.
        if(orderId != null && orderId.equals(remoteId)) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if(order != null && order.getRemoteId().equals(remoteId)) {
                    activeOrder = false;
                    // A null remoteId makes the helper print the checked-out order rather than
                    // loading one by id.
                    status = printOrderHelper(message, store, terminal, null, printDirections);
                    // An order is sent back only on success with an empty message. A success
                    // carrying a message, such as a prompt, is returned as a bare status at the
                    // end.
                    if(status.isSuccess() && (status.getMessage() == null || status.getMessage().isEmpty())) {
                        com.selnoto.touchscreen.ui.Order uiOrder = new com.selnoto.touchscreen.ui.Order(
                            store, order, Manager.getOrderBackupManager()); 
                        ret = Application.generateResponseMessage(message, uiOrder, status);
                    }
                }
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        } 

        if(activeOrder) {
            ObjectSafe os = Manager.getOrderManager().getOrderSafe();
            os.lockWriteLock(remoteId);
            try {                
                CustomerOrder customerOrder = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                if(customerOrder != null) {
                    status = printOrderHelper(message, store, terminal, remoteId, printDirections);
                    if(status.isSuccess() && (status.getMessage() == null || status.getMessage().isEmpty())) {
                        com.selnoto.touchscreen.ui.Order uiOrder = new com.selnoto.touchscreen.ui.Order(
                            store, customerOrder, null); 
                        ret = Application.generateResponseMessage(message, uiOrder, status);
                    }
                } else {
                    status = new Status(true, 0, "Order not found.");
                }
            } catch(Exception ex) {
                status = new Status(true, 0, ex.getMessage());
            } finally {                
                os.unlockWriteLock(remoteId);
            } 
        }
        // ret is null after a failure, a status carrying a message, a missing order or a caught
        // exception. Exceptions on the checked-out path are not caught and propagate to the
        // caller.
        return ret == null ? Application.generateResponseMessage(message, status) : ret;
    }
    
    /**
     * OrderPrint overrides both the directions and payments flags. SplitOrderInfo supplies only
     * the printer target.
     */
    private static Status printOrderHelper(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId, 
        boolean printDirections) throws Exception {

        Status status = new Status();
        boolean printPayments = false;
        if(message.getMappable() instanceof MappableMap) {
            Map m = ((MappableMap) message.getMappable()).getMap();
            // Boolean.parseBoolean gives false for a missing value or anything other than "true",
            // ignoring case.
            printPayments = Boolean.parseBoolean((String)m.get("payments"));
        }
        String printerConnType = null, printerUrl = null;
        if(message.getMappable() instanceof OrderPrint) {
            OrderPrint orderPrint = (OrderPrint) message.getMappable();
            printDirections = orderPrint.isDirections();
            printPayments = orderPrint.isPayments();
            printerConnType = orderPrint.getPrinterConnType();
            printerUrl = orderPrint.getPrinterUrl();
        } else if(message.getMappable() instanceof SplitOrderInfo) {
            SplitOrderInfo splitOrderInfo = (SplitOrderInfo) message.getMappable();
            printerConnType = splitOrderInfo.getPrinterConnType();
            printerUrl = splitOrderInfo.getPrinterUrl();
        }
        if (status.isSuccess()) {
            if(remoteId == null) {
                status = CustomerOrder.print(message, store, terminal, Manager.getUser(), 
                    printDirections, printPayments, null, com.selnoto.one.ui.Order.getView(), printerConnType, printerUrl);
            } else {
                status = CustomerOrder.print(message, store, terminal, Manager.getUser(), remoteId, 
                    printPayments, true, true, printDirections, null, com.selnoto.one.ui.Order.getView(), 
                    printerConnType, printerUrl);
            }
        } 
        return status;
    }

    /**
     * Loads an archived order by numeric id. If it is not found, the status filled by
     * getArchivedOrder is returned.
     */
    private static UIResponseEventMessage printArchivedOrder(UIRequestEventMessage message, Store store, 
            Terminal terminal, String id) throws Exception {
        UIResponseEventMessage ret = null;
        Status status = new Status();
        CustomerOrder archivedOrder = getArchivedOrder(store, Long.parseLong(id), status);
        if(archivedOrder != null) {
            try {
                if(message.getMappable() instanceof OrderPrint) {
                    OrderPrint orderPrint = (OrderPrint) message.getMappable();
                    archivedOrder.print(message, store, terminal, Manager.getUser(), orderPrint.isPayments(), true, true, 
                        orderPrint.isDirections(), null, com.selnoto.one.ui.Order.getView(), orderPrint.getPrinterConnType(), 
                        orderPrint.getPrinterUrl(), status);
                    ret = Application.generateResponseMessage(message, status);
                } else {
                    ret = Application.generateResponseMessage(message, Application.generateErrorStatus("Invalid request."));
                }
            } finally {
                // The archived order is released on both branches, including after a print
                // exception.
                archivedOrder.release();
            }
        }
        return ret == null ? Application.generateResponseMessage(message, status) : ret;
    }
    
    private static TreeSet<Integer> getSplitGuide(UIRequestEventMessage message, Store store, Status status) 
            throws Exception {
        TreeSet<Integer> ret = null;
        // With PRINT_SPLIT_GUIDE on and no splitGuide in the request, this returns null and puts a
        // prompt in status, so the client can resend with splitGuide.
        if(Boolean.parseBoolean(store.getParam("PRINT_SPLIT_GUIDE")) && !(message.getMappable() instanceof MappableMap && ((MappableMap) message.getMappable()).getMap().get("splitGuide") != null)) {
            ResourceBundle rb = Selnoto.getResourceBundle();
            Map params = new HashMap();
            Application.generatePromptFor("promptForSplitGuide", "true", status);
            status.setMessage(rb.getString("SPLIT_GUIDE"));
        } else {
            if(message.getMappable() instanceof MappableMap) {
                MappingFactoryAdapter mf = new MappingFactoryAdapter(store, store, store);
                Map m = ((MappableMap) message.getMappable()).getMap();
                if(m.get("splitGuide") != null) {
                    // Seats go into a sorted set, so duplicates collapse. For example,
                    // ["3","1","3"] gives {1, 3}. A non-numeric entry throws
                    // NumberFormatException.
                    ret = new TreeSet<>();
                    List<String> seats = (List<String>)m.get("splitGuide");
                    for(String s : seats) {
                        ret.add(Integer.parseInt(s));
                    }
                }
            }
        } 
        return ret;
    }
    
    /**
     * Prints the checked-out order split by seat. The order is saved first, and a save failure is
     * returned without printing.
     */
    private static UIResponseEventMessage printBySeats(UIRequestEventMessage message, Store store, 
        Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if(customerOrder != null) {
                if(customerOrder.getRemoteId().equals(remoteId)) {
                    Status status = new Status();
                    customerOrder = writeOrder(message, store, terminal, remoteId, status);
                    if(status.isSuccess()) {
                        try {
                            if(message.getMappable() instanceof OrderPrint) {
                                OrderPrint orderPrint = (OrderPrint) message.getMappable();
                                ArrayList<Integer> seats = new ArrayList<>();
                                // A null seat list gives an empty list rather than an error.
                                if(orderPrint.getSeats() != null) {
                                    for (Object seat : orderPrint.getSeats()) {
                                        seats.add(Integer.parseInt(seat.toString()));
                                    }
                                }
                                status = CustomerOrder.printBySeats(message, store, Manager.getTerminal(), Manager.getUser(), 
                                    Manager.getOrderBackupManager(), com.selnoto.one.ui.Order.getView(), seats, 
                                    orderPrint.getPrinterConnType(), orderPrint.getPrinterUrl());
                                // The checked-out order is read again after printing, so the
                                // response reflects it rather than the copy returned by
                                // writeOrder.
                                customerOrder = Manager.getOrderManager().getOrder();
                                com.selnoto.touchscreen.ui.Order uiOrder = new com.selnoto.touchscreen.ui.Order(store, customerOrder, Manager.getOrderBackupManager());
                                ret = Application.generateResponseMessage(message, uiOrder, status);
                            } else {
                                ret = Application.generateResponseMessage(message, Application.generateErrorStatus("Invalid request."));
                            }
                        } catch(Exception ex) {
                            ret = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
                        }
                    } else {
                        ret = Application.generateResponseMessage(message, status);
                    }
                } else {
                    ret = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                ret = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling printBySeats."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        } 
        return ret;
    }

}
