package com.selnoto.touchscreen.rest.internal.ui;
import com.codename1.io.Log;
import com.selnoto.MainSelection;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.CheckInOrder;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class OrderRest extends CustomerOrderRest {
    
    /**
     * Clears an order by remote id. Only works when no order is checked out; the order is briefly
     * made the working order so it can be written with a cleared date, then unset.
     */
    private static UIResponseEventMessage clear(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId) {
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            if (Manager.getOrderManager().getOrder() == null) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                // The per-order write lock is taken inside the order lock and released before it.
                orderSafe.lockWriteLock(remoteId);
                try {
                    CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteId);
                    if (order != null) {
                        order = Manager.getOrderManager().setOrder(order);
                        Manager.getOrderBackupManager().setOrder(order);
                        order.setClearedDate(new Date());
                        CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, false);
                        Manager.getOrderManager().setOrder(null);
                        // The reply is the area layout order list, reached by extending the
                        // request URL.
                        message.setUrl(message.getUrl() + "areaLayout");
                        ret = orderList(message, store, false, null, false, false, false);
                    } else {
                        ResourceBundle rb = Selnoto.getResourceBundle();
                        ret = Application.generateResponseMessage(
                            message,
                            new Status(true, 0, rb.getString("ORDER_NOT_FOUND"))
                        );                        
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);                
                }
            } else {
                // If the requested order is already checked out it is returned unchanged, not
                // cleared.
                if (Manager.getOrderManager().getOrder().getRemoteId().equals(remoteId)) {
                    ret = Application.generateResponseMessage(
                        message, 
                        new Order(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager())
                    );
                } else {
                    ret = Application.generateResponseMessage(
                        message, 
                        new Status(true, 0, "Use checkin endpoint to check in current order before checking out the next order.")
                    );
                }
            }
        } catch (Exception e) {
            ret = Application.generateResponseMessage(
                message, 
                new Status(true, 0, e.getMessage())
            );            
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }  
    
    private static UIResponseEventMessage isSendable(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId) throws Exception {        
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Status status = new Status();
                    // The third argument is false only for a new, empty quick sale that the order
                    // manager does not hold yet.
                    order.isSendable(
                        store, 
                        false, 
                        !(
                            order.isQuickSale() && 
                            order.isNew() &&
                            order.size() == 0 &&
                            !Manager.getOrderManager().contains(order.getRemoteId())
                        ), 
                        status
                    );
                    ret = Application.generateResponseMessage(
                        message, 
                        status
                    );
                } else {
                    ret = Application.generateResponseMessage(
                        message, 
                        new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")
                    );
                }
            } else {
                ret = Application.generateResponseMessage(
                    message, new Status(true, 0, "Use checkout endpoint to check out an order before check if the next order is sendable.")
                );
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }

    private static UIResponseEventMessage checkIn(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId) throws Exception {
        return checkIn(message, store, terminal, remoteId, false, false);
    }
    
    /**
     * With keepOpen and discardSelections, a clone of the order is saved without its selections
     * and no send is made. Otherwise the order is checked for sendability and then sent, merged
     * into an open order with the same name, or discarded if empty.
     */
    protected static UIResponseEventMessage checkIn(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId, boolean keepOpen, boolean discardSelections) throws Exception {        
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                // set when the current order was added to an open order with the same name
                boolean addedToOpenOrder = false;
                if (order.getRemoteId().equals(remoteId)) {
                    User user = Manager.getUser();
                    Status status = new Status();
                    if (keepOpen && discardSelections) {
                        order = Manager.getOrderManager().cloneOrder(order);
                        for (MainSelection mainSelection : order.getSelections()) {
                            mainSelection.release();
                        }
                        order.removeAllSelections();
                        CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true);
                    } else if (order.isSendable(
                        store,
                        false, 
                        !(
                            order.isQuickSale() && 
                            order.isNew() &&
                            order.size() == 0 &&
                            !Manager.getOrderManager().contains(order.getRemoteId())
                        ),
                        status
                    )) {
                        // Only a new order with items, no payments, not yet held by the manager
                        // and not a future order is checked for a duplicate name.
                        if (
                            order.isNew() && 
                            order.size() != 0 && 
                            !Manager.getOrderManager().contains(order.getRemoteId()) && 
                            !order.isFutureOrder() &&
                            order.getPaymentCount() == 0
                        ) {
                            Vector<CustomerOrder> duplicates = Manager.getOrderManager().getOpenOrders(order.getName());
                            if (!duplicates.isEmpty()) {
                                // Merging into the first open order with the same name needs a
                                // POST whose CheckInOrder confirms the duplicate name.
                                if (
                                    message.isPost() && 
                                    message.getMappable() instanceof CheckInOrder &&
                                    ((CheckInOrder)message.getMappable()).isDuplicateOrderNameConfirmed()
                                ) {
                                    handleAddCurrentToOrder(store, terminal, user, duplicates.firstElement().getRemoteId());
                                    addedToOpenOrder = true;
                                } else {
                                    // Without confirmation the prompt status takes the place of
                                    // status, so the prompt is what the client receives.
                                    status = Application.generatePromptFor("promptYesNo", "duplicateOrderNameConfirmed");
                                    status.setMessage(Selnoto.getResourceBundle().getString("DUPLICATE_ORDER_NAME_CONFIRM"));
                                }
                            }
                        }
                        if (status.isSuccess()) {
                            Area area = (Area)order.getArea();
                            // A new, empty order with no payments that the manager never held is
                            // dropped rather than sent, and its quick sale id is given back.
                            if (
                                !addedToOpenOrder &&
                                order.isNew() &&
                                order.size() == 0 &&
                                !Manager.getOrderManager().contains(order.getRemoteId()) &&
                                order.getPaymentCount() == 0
                            ) {
                                Manager.fireActivity(new ActivityEvent(13, order));
                                if (order.isQuickSale()) {
                                    CustomerOrder.decrementQuickSaleId(store);
                                }
                                order.release();
                                Manager.getOrderManager().setOrder(null);
                                // This logout happens even with keepOpen set, unlike the one
                                // below.
                                if (user.isGranted("LOGOUT_AFTER_SEND")) {
                                    Application.generateLogout(status);
                                }
                            } else {
                                if (!addedToOpenOrder) {
                                    // A cart commit failure is only logged, so the send still goes
                                    // ahead.
                                    try {
                                        SacoaRest.commitCart(store, terminal, order, status);
                                    } catch(Exception e) {
                                        Log.e(e);
                                    }
                                    order = Manager.sendWorkingOrder();
                                    if (order.isQuickSale()) {
                                        // The last quick sale total includes gratuity.
                                        CustomerOrder.setQSLastOrderTotal(order.getTotal() + order.getGratuity());
                                    }
                                    order.release();
                                    Manager.getOrderManager().setOrder(null);
                                }
                                // keepOpen skips both the logout and starting the next quick sale.
                                if (!keepOpen) {
                                    if (user.isGranted("LOGOUT_AFTER_SEND")) {
                                        Application.generateLogout(status);
                                    } else {
                                        if (order.isQuickSale() && !Configuration.getBooleanParam("QS_ONE_ORDER_AT_A_TIME")) {
                                            // An order of type -10 starts its next quick sale with
                                            // the same type; others use the configured quick sale
                                            // type.
                                            if (order.getType() == -10) {
                                                Application.generateNextQS(status, -10);
                                            } else {
                                                Application.generateNextQS(status, Configuration.getQSOrderType());
                                            }
                                        }
                                    }
                                }
                            }
                            Display.removeLineItems(store, terminal);                        
                        }
                    }
                    ret = Application.generateResponseMessage(
                        message, 
                        status
                    );
                } else {
                    ret = Application.generateResponseMessage(
                        message, 
                        new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")
                    );
                }
            } else {
                ret = Application.generateResponseMessage(
                    message, 
                    new Status(true, 0, "Use checkout endpoint to check out an order before checking in the next order.")
                );
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }
    
    /**
     * Returns the checked-out order, or null if none. It is sent only when its remote id matches,
     * it is sendable and no duplicate name prompt is needed; a prompt or failure is written into
     * status.
     */
    public static CustomerOrder writeOrder(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId, Status status) {
        CustomerOrder ret = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            ret = Manager.getOrderManager().getOrder();
            if (ret != null && ret.getRemoteId().equals(remoteId)) {
                boolean doWriteOrder = true;
                if (ret.isSendable(
                    store, 
                    false, 
                    !(
                        ret.isQuickSale() && 
                        ret.isNew() &&
                        ret.size() == 0 &&
                        !Manager.getOrderManager().contains(ret.getRemoteId())
                    ),
                    status
                )) {
                    // Unlike checkIn, this duplicate name check also applies to empty orders and
                    // orders with payments.
                    if (
                        ret.isNew() && 
                        !Manager.getOrderManager().contains(ret.getRemoteId()) && 
                        !ret.isFutureOrder()
                    ) {
                        Vector<CustomerOrder> duplicates = Manager.getOrderManager().getOpenOrders(ret.getName());
                        if (!duplicates.isEmpty()) {
                            if (
                                message.isPost() && 
                                message.getMappable() instanceof CheckInOrder &&
                                ((CheckInOrder)message.getMappable()).isDuplicateOrderNameConfirmed()
                            ) {
                                handleAddCurrentToOrder(store, terminal, Manager.getUser(), duplicates.firstElement().getRemoteId());
                            } else {
                                Application.generatePromptFor("promptYesNo", "duplicateOrderNameConfirmed", status);
                                status.setMessage(Selnoto.getResourceBundle().getString("DUPLICATE_ORDER_NAME_CONFIRM"));
                                doWriteOrder = false;
                            }
                        }
                    }
                } else {
                    doWriteOrder = false;
                }
                if (doWriteOrder) {
                    ret = Manager.sendWorkingOrder();
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }
    
    private static CustomerOrder writeOrderToServer(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId, Status status) {
        CustomerOrder ret = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            ret = Manager.getOrderManager().getOrder();
            if (ret != null && ret.getRemoteId().equals(remoteId)) {
                // writeOrder takes the same order lock again, so this relies on that lock being
                // reentrant for the current thread.
                ret = writeOrder(message, store, terminal, remoteId, status);
                if (status.isSuccess()) {
                    try {
                        // The server push runs only after a successful local write; a failure is
                        // reported as an error status but keeps the locally written order.
                        Manager.getOrderManager().process(true);
                    } catch (Exception e) {
                        Log.e(e);
                        status.setError(true);
                        status.setMessage(Selnoto.getResourceBundle().getString("SERVER_COMM_ERROR"));
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }
    
    private static UIResponseEventMessage isUpdated(UIRequestEventMessage message, String remoteId) {
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Map object = new HashMap();
                    // True if the order differs from its backup in any way, including deleted
                    // selections, deleted discounts or changed payments.
                    object.put("isUpdated", 
                        Manager.getOrderBackupManager().isUpdated(order, true, true, true, true, true) ||
                        Manager.getOrderBackupManager().getDeletedMainSelections(order).hasMoreElements() ||
                        Manager.getOrderBackupManager().getDeletedDiscounts(order).hasMoreElements() ||
                        Manager.getOrderBackupManager().hasUpdatedPayments(order)
                    );
                    ret = Application.generateResponseMessage(
                        message, 
                        new MappableMap(object)
                    );
                } else {
                    ret = Application.generateResponseMessage(
                        message, 
                        new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")
                    );
                }
            } else {
                ret = Application.generateResponseMessage(
                    message, 
                    new Status(true, 0, "Use checkout endpoint to check out an order before moving to the next order.")
                );
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }
    
    private static UIResponseEventMessage increasePrice(UIRequestEventMessage message, Store store, String remoteId, String percent) {
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    for (MainSelection mainSelection : order.getActiveSelections()) {
                        // Percent is a whole number parsed from text, and a bad value throws out
                        // of this method after the lock is released. Example: price 999 with
                        // percent "15" gives round(999 * 115 / 100.0) = round(1148.85) = 1149;
                        // "-10" lowers the price.
                        mainSelection.setPrice(Math.round(mainSelection.getPrice() * (Long.parseLong(percent) + 100L) / 100.0));
                        mainSelection.setPriceCash(Math.round(mainSelection.getPriceCash() * (Long.parseLong(percent) + 100L) / 100.0));
                        // The credit price may be null; it is scaled only when set, while price
                        // and cash price always are.
                        if (mainSelection.getPriceCredit() != null) {
                            mainSelection.setPriceCredit(Math.round(mainSelection.getPriceCredit() * (Long.parseLong(percent) + 100L) / 100.0));
                        }
                        Manager.fireActivity(new ActivityEvent(41, mainSelection, Manager.getUser()));
                    }
                    Display.displayTotalDue(store, order, Manager.getOrderBackupManager());
                    ret = Application.generateResponseMessage(
                        message, 
                        new Order(store, order, Manager.getOrderBackupManager())
                    );
                } else {
                    ret = Application.generateResponseMessage(
                        message, 
                        new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")
                    );
                }
            } else {
                ret = Application.generateResponseMessage(
                    message, 
                    new Status(true, 0, "Use checkout endpoint to check out an order before moving to the next order.")
                );
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;        
    }    
    
    private static UIResponseEventMessage cancel(UIRequestEventMessage message, Store store, Terminal terminal) {
        return cancel(message, store, terminal, null);
    }    
    
    private static UIResponseEventMessage cancel(UIRequestEventMessage message, Store store, Terminal terminal, String remoteId) {        
        UIResponseEventMessage ret;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                // A null remoteId cancels whichever order is checked out.
                if (remoteId == null || remoteId.equals(order.getRemoteId())) {
                    Manager.fireActivity(new ActivityEvent(13, order));
                    undoOrderedSelections(order);
                    if (terminal.isKiosk() && order.size() != 0) {
                        try {
                            // Payment details are captured before selections are removed and the
                            // order is rewritten, so the payments can still be matched below.
                            OrderPaymentInfo paymentInfo = order.getPaymentCount() == 0 ? null : new OrderPaymentInfo(store, order);
                            for (MainSelection mainSelection : order.getActiveSelections()) {
                                // Ordered quantities are passed in hundredths and negated to take
                                // them back. Example: absolute quantity 1.5 with multiplier 1
                                // gives -150.
                                order(mainSelection,-(int)Math.round(mainSelection.getAbsoluteQuantity() * 100 * mainSelection.getMultiplierForCalculation()));
                                mainSelection.release();
                            }
                            order.removeAllSelections();
                            order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));
                            Manager.getOrderBackupManager().setOrder(order);
                            if (paymentInfo != null) {
                                // Payments are copied first because each cancel below acts on the
                                // working order while this loop runs over its payments.
                                ArrayList<com.selnoto.Payment> payments = new ArrayList();                                
                                for (com.selnoto.Payment payment : order.getPayments()) {
                                    payments.add(payment);    
                                }
                                for (com.selnoto.Payment payment : payments) {
                                    PaymentInfo match = null;
                                    for (PaymentInfo paymentInfoPmt : paymentInfo.getPayments()) {
                                        if (paymentInfoPmt.getRemoteId().equals(payment.getRemoteId())) {
                                            match = paymentInfoPmt;
                                            break;
                                        }
                                    }
                                    if (match != null) {
                                        UIRequestEventMessage msg = new UIRequestEventMessage();
                                        msg.setMappable(match);
                                        PaymentRest.cancel(msg, store, terminal, false);
                                        // Re-read the working order after each payment cancel so
                                        // later steps see the updated order.
                                        order = Manager.getOrderManager().getOrder();
                                    }
                                }
                            }
                            // A non-future order with nothing left due is closed and written
                            // again.
                            if (!order.isFutureOrder() && order.getBalanceDue() == 0) {
                                order.close();
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));
                            }
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                    order.release();
                    Manager.getOrderManager().setOrder(null);
                    Manager.resetDoNoSendOnPay();
                    // The quick sale id is given back only for orders the manager has never held.
                    if (!Manager.getOrderManager().contains(order.getRemoteId()) &&  order.isQuickSale()) {
                        CustomerOrder.decrementQuickSaleId(Manager.getStore());                    
                    }
                    Display.removeLineItems(store, terminal);   
                    ret = Application.generateResponseMessage(
                        message, 
                        new MappableBoolean(true)
                    );
                } else {
                    ret = Application.generateResponseMessage(
                        message, 
                        new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")
                    );
                }
            } else {
                ret = Application.generateResponseMessage(
                    message, 
                    new MappableBoolean(false)
                );
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return ret;
    }
}
