package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Vector;

public class OrderRest extends CustomerOrderRest {
    
    /**
     * Takes the whole remaining balance of the order as one cash payment. The store's cash in/out
     * lock is held for the whole call, so the cashed-in drawer set can't change between choosing a
     * drawer and recording the payment. The result is the updated order, a status, or a prompt to
     * pick a drawer.
     */
    private static UIResponseEventMessage payCash(
            final UIRequestEventMessage message, 
            final Store store, 
            final Terminal terminal,
            String orderId, 
            String cashDrawerId) throws Exception {

        final ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        UIResponseEventMessage responseMessage;
        Payment payment = null;
        CustomerOrder order = null;
        CashDrawer cashDrawer = null;
        User user = Manager.getUser();
        
        // A null id means choose a drawer. A non-numeric id throws NumberFormatException before
        // any lock is taken.
        if (cashDrawerId == null) {
            cashDrawer = null;
        } else {
            cashDrawer = (CashDrawer)store.getCashDrawer(Long.parseLong(cashDrawerId));
        }

        // Checks the permission, picks the drawer and writes the payment under one lock.
        synchronized(store.getCashInOutLock()) {
            
            // A drawer is picked automatically only when exactly one is cashed in on this
            // terminal. With zero or several it stays null.
            if (cashDrawer == null) {
                Vector<com.selnoto.CashDrawer> cashDrawers = store.getCashedInCashDrawers(terminal);
                if (cashDrawers.size() == 1) {
                    cashDrawer = (CashDrawer)cashDrawers.firstElement();
                }                
            }
            
            Status status;
            // With no drawer chosen, the terminal-level check may itself return a drawer as the
            // status payload.
            if (cashDrawer == null) {
                status = store.allowCashHandlingOnTerminal(message, user, terminal);
                if (status.isSuccess() && status.getStatus() instanceof CashDrawer) {
                    cashDrawer = (CashDrawer)status.getStatus();
                }
            } else {
                status = store.allowCashHandling(message, user, terminal, cashDrawer);
            }

            if (status.isSuccess()) {

                // Lock order is cash in/out lock, then the order lock, then the per-order write
                // lock. They are released in reverse, and other paths taking these locks need the
                // same order.
                Manager.getOrderManager().getOrderLock().lock();
                try {
                    ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                    orderSafe.lockWriteLock(orderId);
                    try {

                        order = (CustomerOrder)Manager.getOrderManager().getOrder(orderId);
                        if (order != null) {
                            order = Manager.getOrderManager().setOrder(order);
                            Manager.getOrderBackupManager().setOrder(order);
                            if (order.switchPricingNewPayment(store, true)) {
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, false));
                            }

                            // Worked example: balance 5000, suggested gratuity 800, gratuity 300
                            // gives 5500 tendered, of which 500 is gratuity. A suggested gratuity
                            // below the recorded one lowers the tendered amount.
                            long gratuitySuggested = order == null ? 0 : order.getGratuitySuggested();
                            long gratuity = order == null ? 0 : order.getGratuity();
                            long balanceDue = order == null ? 0 : order.getBalanceDue();
                            long totalTendered = order == null ? 0 : order.getBalanceDue() + gratuitySuggested - gratuity;

                            // With nothing to tender, no payment is made. The order is still
                            // returned, and closed below if its balance is zero.
                            if (totalTendered > 0) {
                                payment = Payment.populateCashPayment(
                                        message, 
                                        store, 
                                        terminal, 
                                        cashDrawer, 
                                        user, 
                                        order, 
                                        balanceDue, 
                                        gratuitySuggested - gratuity, 
                                        totalTendered, 
                                        status);
                                
                                if (payment != null) {
                                    // Over the cash limit, the payment is released and dropped,
                                    // and the status goes back to the client.
                                    if (CashDrawer.isCashLimitReached(store, payment, false, status)) {
                                        payment.release();
                                        payment = null;
                                    } else if (payment.getChange() > 0) {
                                        Manager.fireActivity(new ActivityEvent(24, payment));
                                    }   
                                }
                                
                                if (payment == null) {
                                    responseMessage = Application.generateResponseMessage(message, new Mappable[]{status}); 
                                } else {
                                    // writePayment yields a new order instance. The payment is
                                    // looked up again by remote id so that later display and
                                    // printing use the copy held by the stored order.
                                    order = Manager.getOrderManager().setOrder(Payment.writePayment(payment, true));
                                    payment = (Payment)order.getPayment(payment.getRemoteId());
                                    Manager.getOrderBackupManager().setOrder(order);

                                    responseMessage = null;
                                }
                            } else {
                                responseMessage = null;
                            }

                            if (responseMessage == null) {
                                responseMessage = Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                            }
                            
                        } else {
                            responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "Order not found."));
                        }
                    } catch (Exception e) {
                        // Any failure becomes an error status. The finally block still releases
                        // the per-order write lock.
                        responseMessage = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
                    } finally {
                        orderSafe.unlockWriteLock(orderId);    
                    }
                    
                    // Display, printing and closing run after the write lock is released but while
                    // the order lock is still held.
                    if (order != null) {
                        PaymentPrint paymentPrint;
                        if (payment != null) {
                            Display.displayPayment(store, payment);
                            paymentPrint = new PaymentPrint(store, terminal, payment, true);
                        } else {
                            paymentPrint = null;
                        }

                        // Closing is tried only when the balance is exactly zero. If closing
                        // fails, its status replaces the order response, but the receipt is still
                        // appended below.
                        if (order.getBalanceDue() == 0 && !CustomerOrder.processCloseOrder(message, store, terminal, user, Manager.getOrderBackupManager(), com.selnoto.one.ui.Order.getView(), status)) {
                            responseMessage = Application.generateResponseMessage(message, status); 
                        }
                        if (paymentPrint != null) {
                            responseMessage.getMappables().add(paymentPrint);
                        }
                        
                        // The current order is cleared after a cash payment, whether or not
                        // closing succeeded.
                        Manager.getOrderManager().setOrder(null);
                        
                    }   
                } finally {
                    Manager.getOrderManager().getOrderLock().unlock();
                }
                
            } else {
                // A drawer prompt is sent only when refusal asked for a drawer and this terminal
                // has drawers cashed in. The NoLock lookups are used because the cash in/out lock
                // is already held here.
                if (status.getMessage() != null && status.getMessage().equals(resourceBundle.getString("CASH_PAYMENT_USE_CASH_DRAWER")) && store.getCashedInCashDrawersNoLock(terminal).size() > 0) {
                    MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
                    ArrayList mappables = new ArrayList<>();
                    for (com.selnoto.CashDrawer cashDrawerTmp : store.getCashedInCashDrawersNoLock(terminal)) {
                        mappables.add(cashDrawerTmp.write(mappingFactory, false));
                    }
                    responseMessage = Application.generateResponseMessage(message, Application.generatePromptFor("promptForCashDrawer", mappables));
                } else {
                    responseMessage = Application.generateResponseMessage(message, status);
                }
            }
        }
        return responseMessage;
    }
    
    /**
     * Builds a card payment from swiped or keyed card data for the order currently checked out and
     * passes it to PaymentRest.process. It acts only when orderId matches that order and
     * PAYMENT_CREDIT_AUTO_PROCESS is true. Otherwise the default status is returned.
     */
    private static UIResponseEventMessage payCreditAutoProcess(
            final UIRequestEventMessage message, 
            final Store store, 
            final Terminal terminal, 
            String orderId) throws Exception {
        
        UIResponseEventMessage responseMessage = null;
        
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        Manager.getUser();
        Status status = new Status();

        Manager.getOrderManager().getOrderLock().lock();
        
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    if (message.getMappable() instanceof PaymentCardData && Boolean.parseBoolean(Configuration.getParam("PAYMENT_CREDIT_AUTO_PROCESS"))) {
                        if(
                                (
                                    store.isPaymentTypeSupported(2) ||
                                    store.isPaymentTypeSupported(8)
                                ) && 
                                !terminal.isSupportedByPaymentTerminal(store, 2)
                                ) {
                            // A zero or negative balance is refused. The exception is a first
                            // payment when type 10 is supported and the tab/close prompt is
                            // enabled, since an auth-only amount can still be taken then.
                            if (order.getBalanceDue() <= 0 && (order.getPaymentCount() != 0 || !store.isPaymentTypeSupported(10) || !Configuration.getBooleanParam("PAYMENT_CREDIT_AUTO_PROCESS_PROMPT_TAB_CLOSE"))) {
                                if (order.getBalanceDue() == 0) {
                                    status.setError(true);
                                    status.setMessage(resourceBundle.getString("PAYMENT_ORDER_PAID_IN_FULL"));
                                } else {
                                    status.setError(true);
                                    status.setMessage(resourceBundle.getString("PAYMENT_ORDER_OVERPAID"));
                                }
                            } else {

                                // Auto process payment
                                
                                order = writeOrder(message, store, terminal, orderId, status);
                                if (status.isSuccess()) {
                                    long payAmount = order.getBalanceDue();
                                    long paySurcharge = Payment.calculateSurcharge(store, payAmount);
                                    long gratuitySuggested = order.getGratuitySuggested();
                                    long gratuity = order.getGratuity();
                                    // Type 2 is preferred when both 2 and 8 are supported.
                                    int type = store.isPaymentTypeSupported(2) ? 2 : 8;

                                    // The tab/close choice is offered only on the first payment,
                                    // for non-kiosk terminals and orders whose type isn't -9.
                                    if (order.getType() != -9 && order.getPaymentCount() == 0 && store.isPaymentTypeSupported(10) && Configuration.getBooleanParam("PAYMENT_CREDIT_AUTO_PROCESS_PROMPT_TAB_CLOSE") && !terminal.isKiosk()) {
                                        if (order.getBalanceDue() > 0) {
                                            // The answer must arrive as the second of exactly two
                                            // mappables, a map with key "tabClose". Without it the
                                            // prompt is written into status, and the payment below
                                            // runs only if status is still successful.
                                            if (message.getMappables() == null || 
                                                    message.getMappables().size() != 2 ||
                                                    !(message.getMappables().get(1) instanceof MappableMap) ||
                                                    (((MappableMap)message.getMappables().get(1)).getMap().get("tabClose")) == null) {
                                                Application.generatePromptFor("promptForTabClose", "tabClose", status);
                                            } else if (((String)((MappableMap)message.getMappables().get(1)).getMap().get("tabClose")).equals("tab")) {
                                                payAmount = Long.parseLong(store.getParam("CREDIT_AUTH_ONLY_AMOUNT"));
                                                paySurcharge = Payment.calculateSurcharge(store, payAmount);
                                                gratuitySuggested = 0;
                                                gratuity = 0;
                                                type = 10;
                                            }
                                        } else {
                                            payAmount = Long.parseLong(store.getParam("CREDIT_AUTH_ONLY_AMOUNT"));
                                            paySurcharge = Payment.calculateSurcharge(store, payAmount);
                                            gratuitySuggested = 0;
                                            gratuity = 0;
                                            type = 10;
                                        }
                                    }
                                    if (status.isSuccess()) {
                                        PaymentCardData paymentCardData = (PaymentCardData)message.getMappable();
                                        NewPaymentInfo newPaymentInfo = new NewPaymentInfo();
                                        newPaymentInfo.setSubTotal(payAmount);
                                        newPaymentInfo.setSurcharge(paySurcharge);
                                        // Example: suggested 800, recorded 300 gives a 500
                                        // gratuity. A negative difference is sent, made positive,
                                        // only for type -9 orders; for example -200 becomes 200.
                                        // Otherwise the gratuity is 0.
                                        long finalGratuity = gratuitySuggested - gratuity;
                                        if (finalGratuity > 0) {
                                            newPaymentInfo.setGratuity(finalGratuity);
                                        } else if (order.getType() == -9 && finalGratuity < 0) {
                                            newPaymentInfo.setGratuity(-finalGratuity);
                                        } else {
                                            newPaymentInfo.setGratuity(0);
                                        }
                                        newPaymentInfo.setTip(0);
                                        // Tendered uses the final surcharge reported back by
                                        // NewPaymentInfo, not the raw value passed to
                                        // setSurcharge.
                                        newPaymentInfo.setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
                                        newPaymentInfo.setType(type);
                                        newPaymentInfo.setPaymentCardData(paymentCardData);
                                        // Entry counts as manual when no track data is present.
                                        newPaymentInfo.setManualEntry(paymentCardData.getTrack1() == null && paymentCardData.getTrack2() == null && paymentCardData.getTrack3() == null);
                                        // The request itself is rewritten, so PaymentRest.process
                                        // reads this NewPaymentInfo in place of the card data.
                                        message.setMappable(newPaymentInfo);

                                        responseMessage = PaymentRest.process(message, store, terminal);
                                    }

                                }
                            }
                        }
                    }

                    if (responseMessage == null) {
                        responseMessage = Application.generateResponseMessage(message, status);
                    }

                } else {
                    responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                // No order is checked out; the error carries an empty message.
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0, ""));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return responseMessage;
    }

    /**
     * Closes the currently checked-out order and puts the client's next screen into the status. It
     * refuses orders other than the one checked out.
     */
    private static UIResponseEventMessage close(
            final UIRequestEventMessage message, 
            final Store store, 
            final Terminal terminal, 
            String orderId) throws Exception {

        UIResponseEventMessage responseMessage;
        
        Status status = new Status();
        User user = Manager.getUser();
        
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                    orderSafe.lockWriteLock(orderId);
                    try {
                        // Overage
                        if (order.getBalanceDue() < 0 && Boolean.parseBoolean(store.getParam("USE_BILL_AS_TAB")) && order.getAmountPaid(7) > 0) {
                            if (message.isGranted(store, "CLOSE_WITH_OVERAGE", status)) {
                                // The overage is stored as a positive amount; a balance of -250
                                // records 250.
                                CustomerOrder.addOverage(store, user, Math.abs(order.getBalanceDue()));
                            }
                        }

                        if (status.isSuccess()) {
                            if (CustomerOrder.processCloseOrder(message, store, terminal, user, Manager.getOrderBackupManager(), com.selnoto.one.ui.Order.getView(), status)) {
                                
                                Display.removeLineItems(store, terminal);
            
                                // The first matching rule decides what the client does next. The
                                // -10 check must stay ahead of the general quick-sale branch, or
                                // those orders would get the configured type.
                                if (Manager.getTerminal().isKiosk()) {
                                    status.setStatus(new Order(store, order, Manager.getOrderBackupManager())); 
                                } else if (user.isGranted("LOGOUT_AFTER_SEND")) {
                                    Application.generateLogout(status);
                                } else if (order.isQuickSale() && Configuration.getBooleanParam("QS_ONE_ORDER_AT_A_TIME")) {
                                    Application.generateMap(status).put("home", true);
                                } else if (order.getType() == -10) {
                                    Application.generateNextQS(status, -10);
                                } else if (order.isQuickSale()) {
                                    Application.generateNextQS(status, Configuration.getQSOrderType());
                                } else {
                                    Application.generateMap(status).put("home", true);
                                }
                            } else {
                                // When the close is refused, the current order is returned so the
                                // client can show why.
                                status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));    
                            }
                        }
                        responseMessage = Application.generateResponseMessage(message, status);
                    } catch (Exception e) {
                        responseMessage = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
                    } finally {
                        orderSafe.unlockWriteLock(orderId);
                    }
                } else {
                    responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out an order before checking in the next order."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        
        return responseMessage;
    }
    
    /**
     * Reprints the last recorded order using the print options in the request. Returns false when
     * there is no last order, and an error status when the request lacks an OrderPrint.
     */
    private static UIResponseEventMessage reprintLast(
            final UIRequestEventMessage message, 
            final Store store, 
            final Terminal terminal) throws Exception {

        UIResponseEventMessage responseMessage;

        try {
            String lastRemoteOrderID = Manager.getOrderManager().getLastOrderRemoteId();

            if (lastRemoteOrderID != null) {
                if (message.getMappable() instanceof OrderPrint) {
                    OrderPrint orderPrint = (OrderPrint)message.getMappable();
                    CustomerOrder.print(
                            message, 
                            store,
                            terminal,
                            Manager.getUser(),
                            lastRemoteOrderID,
                            orderPrint.isPayments(),
                            false,
                            true,
                            orderPrint.isDirections(),
                            null,
                            com.selnoto.one.ui.Order.getView(),
                            orderPrint.getPrinterConnType(),
                            orderPrint.getPrinterUrl());
                    responseMessage = Application.generateResponseMessage(message, new MappableBoolean(true));
                } else {
                    responseMessage = Application.generateResponseMessage(
                            message, 
                            Application.generateErrorStatus("Invalid request."));
                }
            } else {
                responseMessage = Application.generateResponseMessage(
                        message, 
                        new MappableBoolean(false));
            }
        } catch (Exception e) {
            responseMessage = Application.generateResponseMessage(
                    message, 
                    new Status(true, 0, e.getMessage()));
        }

        return responseMessage;
    }
}
