package com.selnoto.touchscreen.rest.internal.ui;
import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.selnoto.Contact;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.db.MappableMap;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerClient;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.DepositSelection;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.GiftClient;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.PaymentClient;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.RoundingSelection;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Deposit;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Static handlers behind the order UI endpoints; each one turns a UIRequestEventMessage into a
 * UIResponseEventMessage, returning a Status for errors rather than throwing.
 */
public class OrderRest extends CustomerOrderRest {

    /**
     * Returns null when the request has no mappable; any mappable other than a MappableMap fails
     * the cast with ClassCastException.
     */
    protected static String getComment(RequestEventMessage requestEventMessage) {
        return requestEventMessage.getMappable() == null ? null :(String)((MappableMap)requestEventMessage.getMappable()).getMap().get("comment");
    }

    protected static String getAmount(RequestEventMessage requestEventMessage) {
        return requestEventMessage.getMappable() == null ? null :(String)((MappableMap)requestEventMessage.getMappable()).getMap().get("amount");
    }

    private static UIResponseEventMessage getPaymentInfo(UIRequestEventMessage requestMessage, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage responseMessage = null;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
	// Fast path: the working order is read under the order lock instead of the per-order read
	// lock.
	if(remoteId.equals(Manager.getOrderManager().getOrderRemoteId())) {
            Manager.getOrderManager().getOrderLock().lock();
            if(Manager.getOrderManager().getOrder() != null) {
                try {
                    responseMessage = Application.generateResponseMessage(requestMessage, new OrderPaymentInfo(store, Manager.getOrderManager().getOrder()));
                } finally {
                    Manager.getOrderManager().getOrderLock().unlock();
                }
	    }
        }
        // Reached when the id is not the working order, or the working order was absent; falls
        // back to the per-order read lock keyed by remoteId.
        if(responseMessage == null) {
            orderSafe.lockReadLock(remoteId);
            try {
                CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                responseMessage = order != null ? Application.generateResponseMessage(requestMessage, new OrderPaymentInfo(store, order)) : Application.generateResponseMessage(requestMessage, new Status(true, 0, "Order not found."));
            } catch (Exception ex) {
                responseMessage = Application.generateResponseMessage(requestMessage, new Status(true, 0, ex.getMessage()));
            } finally {
                orderSafe.unlockReadLock(remoteId);
            }
	}
        return responseMessage;
    }

    private static UIResponseEventMessage getArchivedPaymentInfo(UIRequestEventMessage requestMessage, Store store, String orderId) throws Exception {
	UIResponseEventMessage responseMessage;
        Status status = new Status();
        // A non-numeric orderId throws NumberFormatException here, before the try, so it reaches
        // the caller rather than becoming a Status.
        CustomerOrder order = getArchivedOrder(store, Long.parseLong(orderId), status);
        try {
            responseMessage = order != null ? Application.generateResponseMessage(requestMessage, new OrderPaymentInfo(store, order)) : Application.generateResponseMessage(requestMessage, status);
        } catch (Exception ex) {
            responseMessage = Application.generateResponseMessage(requestMessage, new Status(true, 0, ex.getMessage()));
        } finally {
            // The archived order is released whether or not building the response succeeded.
            if(order != null) {
                order.release();
            }
        }
        return responseMessage;
    }

    private static UIResponseEventMessage nosherHomePay(UIRequestEventMessage requestMessage, Store store, Terminal terminal, String phone) throws Exception {
	UIResponseEventMessage responseMessage = null;
	Manager.getOrderManager().getOrderLock().lock();
	try {
            // With no working order nothing is sent and null is returned.
            if(Manager.getOrderManager().hasWorkingOrder()) {
		int connectTimeout = Configuration.getSocketConnectTimeout();
		int readTimeout = Configuration.getSocketReadTimeout();
                FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(Manager.getOrderManager().getOrder().getNosherHomePayUrl() + "&phone=" + phone).timeout(connectTimeout).readTimeout(readTimeout).jsonContent(), connectTimeout, readTimeout);
                // Only HTTP 200 counts as success; any other code is returned as an error Status
                // carrying that code and the server's message.
                responseMessage = fetchResult.getResponseCode().intValue() == 200 ? Application.generateResponseMessage(requestMessage, new Status(false, fetchResult.getResponseCode().intValue(), "Message Sent")) : Application.generateResponseMessage(requestMessage, new Status(true, fetchResult.getResponseCode().intValue(), fetchResult.getResponseMessage()));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
	return responseMessage;
    }
	
    private static UIResponseEventMessage getCustomerOrders(UIRequestEventMessage requestMessage, Store store, Terminal terminal, String customerId) throws Exception {
	List orders = new ArrayList();			
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        // The enumeration is only a source of remote ids; each order is fetched again under its
        // read lock, because the enumerated instance may be stale.
        Enumeration tmp = Manager.getOrderManager().getOrders();
        while(tmp.hasMoreElements()) {
            CustomerOrder tmpOrder = (CustomerOrder)tmp.nextElement();
            String tmpOrderRemoteId = tmpOrder.getRemoteId();
            orderSafe.lockReadLock(tmpOrderRemoteId);
            try {
                CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(tmpOrderRemoteId);
                // Closed orders and orders without a customer are skipped; the customer id is
                // matched as its decimal string.
                if(order != null && !order.isClosed() && order.getCustomer() != null && Long.toString(order.getCustomer().getId()).equals(customerId)) {
                    orders.add(new OrderInfo(store, order, true));
                }
            } finally {
                orderSafe.unlockReadLock(tmpOrderRemoteId);
            }
        }
	// An empty match list yields an error Status rather than an empty list.
	return !orders.isEmpty() ? Application.generateResponseMessage(requestMessage, orders) : Application.generateResponseMessage(requestMessage, new Status(true, 0,  "Order not found."));
    }

    private static UIResponseEventMessage addDeposit(UIRequestEventMessage requestMessage, Store store, Terminal terminal) throws Exception {
        // A null remote id skips the check that the working order is the one the caller named.
        return addDeposit(requestMessage, store, terminal, null);
    }

    private static UIResponseEventMessage addDeposit(UIRequestEventMessage requestMessage, Store store, Terminal terminal, String orderRemoteId) throws Exception {
        UIResponseEventMessage responseMessage;
        ResourceBundle bundle = Selnoto.getResourceBundle();
        User user = Manager.getUser();
        Status status = new Status();
        if(requestMessage.isGranted(store, "ADD_BALANCE_DEPOSITS", status)) {
            if(requestMessage.getMappable() instanceof Deposit) {
                Deposit deposit = (Deposit)requestMessage.getMappable();
                // Zero and negative amounts both count as no amount; they go ahead only when
                // CREATE_ORDER_FOR_ZERO_DEPOSIT is "true", and then the order is written with no
                // deposit selection.
                boolean hasAmount = deposit.getAmount() > 0L;
                if(hasAmount || Boolean.parseBoolean(store.getParam("CREATE_ORDER_FOR_ZERO_DEPOSIT"))) {
                    Manager.getOrderManager().getOrderLock().lock();
                    try {
                        CustomerOrder order;
                        boolean isModify = Manager.getOrderManager().hasWorkingOrder();
                        if(isModify) {
                            order = Manager.getOrderManager().getOrder();
                            // Refuses to add to a working order other than the one requested; the
                            // finally block still releases the order lock.
                            if(orderRemoteId != null && !order.getRemoteId().equals(orderRemoteId)) {
                                return Application.generateResponseMessage(requestMessage, new Status(true, 0, bundle.getString("UNAUTHORIZED")));
                            }
                            responseMessage = null;
                        } else {
                            // With no working order a new deposit order is created, registered as
                            // the working order and in the backup manager, and an activity event
                            // fired.
                            order = Manager.newOrder();
                            order.setName(bundle.getString("DEPOSIT"));
                            order.setSeats(0);
                            order.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE")));
                            // setOrder may return a different instance, so the local reference is
                            // replaced.
                            order = Manager.getOrderManager().setOrder(order, false);
                            Manager.getOrderBackupManager().setOrder(order);
                            Manager.fireActivity(new ActivityEvent(4, order));
                            responseMessage = null;
                        }
                        if(hasAmount) {
                            DepositSelection depositSelection = CustomerOrder.addDeposit(store, terminal, user, order, deposit.getCustomerId(), deposit.getCustomerName(), deposit.getAmount(), deposit.getReference(),status);
                            if(depositSelection != null) {
                                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                                addSelection(store, order, depositSelection, true, true, status);
                                Manager.runPrinterManager();							
                                orderSafe.lockWriteLock(order.getRemoteId());
                                try {
                                    // writeOrder's result replaces both the working order and the
                                    // backup; it runs under the per-order write lock, which is
                                    // released in the finally block.
                                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, isModify));
                                    Manager.getOrderBackupManager().setOrder(order);
                                } finally {
                                    orderSafe.unlockWriteLock(order.getRemoteId());
                                }
                                depositSelection = (DepositSelection)order.getSelection(depositSelection.getRemoteId());
                                responseMessage = Application.generateResponseMessage(requestMessage, new Order(store, order, Manager.getOrderBackupManager()));
                            } else if(!isModify) {
                                // A newly created order is discarded when its deposit fails, so no
                                // empty deposit order stays behind as the working order.
                                order.release();
                                Manager.getOrderManager().setOrder(null);
                                responseMessage = Application.generateResponseMessage(requestMessage, status);
                            }
                        } else {
                            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                            Manager.runPrinterManager();							
                            orderSafe.lockWriteLock(order.getRemoteId());
                            try {
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, isModify));
                                Manager.getOrderBackupManager().setOrder(order);
                            } finally {
                                orderSafe.unlockWriteLock(order.getRemoteId());
                            }
                            responseMessage = Application.generateResponseMessage(requestMessage, new Order(store, order, Manager.getOrderBackupManager()));
                        }
                    } finally {
                        Manager.getOrderManager().getOrderLock().unlock();
                    }
                } else {
                    responseMessage = Application.generateResponseMessage(requestMessage, Application.generateErrorStatus("Invalid request."));
                }
            } else {
                responseMessage = Application.generateResponseMessage(requestMessage, Application.generateErrorStatus("Invalid request."));
            }
        } else {
            responseMessage = Application.generateResponseMessage(requestMessage, status);
        }
        return responseMessage;
    }

    /**
     * The gift card selection stays on the order; a successful void zeroes its prices, and only
     * then is the order written.
     */
    private static void voidSelection(UIRequestEventMessage requestMessage, Store store, Terminal terminal, CustomerOrder order, GiftCardSelection selection, Status status) throws Exception {
        User user = Manager.getUser();
        if(requestMessage.isGranted(store, "VOID_GIFT_CARD", status)) {
            if(voidGiftCard(store, terminal, selection, status)) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                Manager.runPrinterManager();							
                orderSafe.lockWriteLock(order.getRemoteId());
                try {
                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true)); 
                    Manager.getOrderBackupManager().setOrder(order);
                } finally {
                    orderSafe.unlockWriteLock(order.getRemoteId());
                }
            }            
        }
    }

    private static boolean voidGiftCard(Store store, Terminal terminal, GiftCardSelection selection, Status status) throws Exception {
        boolean voided = false;
        ResourceBundle bundle = Selnoto.getResourceBundle();
        User user = Manager.getUser();
        // The void is sent as a type 4 payment for the full selection price, with surcharge,
        // gratuity and tip set to zero.
        Payment payment = Manager.getOrderManager().newPayment((CustomerOrder)selection.getOrder());
        payment.setSubTotal(selection.getPrice());
        payment.setSurcharge(0L);
        payment.setGratuity(0L);
        payment.setTip(0L);
        payment.setType(4);
        payment.setNumber(selection.getDescription());
        payment.setCreatedBy(user);
        payment.setTerminal(terminal);
        payment.setReferenceNumber(selection.getReferenceNumber());
        // Two routes: a payment terminal attached to this terminal, or a configured gateway URL.
        if(terminal.isSupportedByPaymentTerminal(store, 4)) {
            Contact contact = new Contact();
            TerminalClient terminalClient = Manager.getTerminalClient(store, payment.getPaymentTerminal());
            if(terminalClient != null) {
                // A failed cancel that still left response code "0" is forced to "1", so it is not
                // taken as approved.
                if(!terminalClient.cancel(store, terminal, payment, contact) && payment.getResponseCode() != null && payment.getResponseCode().equals("0")) {
                    payment.setResponseCode("1");
                }
            } else {
                payment.setResponseCode("1");
                payment.setResponseMsg("Payment Terminal on " + payment.getTerminal().getName() + " not found.");
            }
            if(!payment.isApproved()) {
                status.setError(true);
                status.setMessage(payment.getResponseMsg());
            } else {
                voided = true;
            }
        } else {
            Hashtable<String, String> params = new Hashtable<>();
            String url = PaymentClient.getPaymentTypeUrl(store, 4);
            // With no gateway URL configured, the card is treated as voided without any remote
            // call.
            if(url != null && url.length() > 0) {
                GiftClient client = new GiftClient();
                try {
                    status.copyProperties(client.cancel(url, params, store, payment));
                    if(status.isSuccess()) {
                        voided = payment.isApproved();
                        // Even an approved void sets the status to error so the approval message
                        // is shown, unless DO_NOT_SHOW_APPROVAL is "true".
                        if(!payment.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL"))) {
                            status.setError(true);
                            status.setMessage(payment.getResponseMsg());
                        }
                    } else {
                        status.setMessage(payment.getResponseMsg());
                    }
                } catch(Exception ex) {
                    // On an exception the failure is logged and an email goes to the exception
                    // address; voided stays false.
                    Log.e(ex);
                    status.setError(true);
                    status.setMessage(bundle.getString("PAYMENT_ERROR"));
                    Log.p("******************************");
                    Log.p("Process Gift Failure: URL=" + url);
                    Log.p("******************************");
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": Process Gift failed." + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "URL=" + url + ", IP=N/A"); 
                }
            } else {
                voided = true;
            }
        }
        // A voided selection keeps its line but every price is set to 0.
        if(voided) {
            selection.setPrice(0L);
            selection.setPriceCash(0L);
            selection.setPriceCredit(0L);
        }
        if(payment != null) {
            payment.release();
        }
        return voided;
    }

    /**
     * Same flow as the gift card void: check permission, void remotely, then write the order with
     * the zeroed selection.
     */
    private static void voidSelection(UIRequestEventMessage requestMessage, Store store, Terminal terminal, CustomerOrder order, DepositSelection selection, Status status) throws Exception {
	User user = Manager.getUser();
	if(requestMessage.isGranted(store, "VOID_DEPOSIT", status)) {
            if(voidDeposit(store, terminal, selection, status)) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                Manager.runPrinterManager();							
                orderSafe.lockWriteLock(order.getRemoteId());
                try {
                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true)); 
                    Manager.getOrderBackupManager().setOrder(order);
                } finally {
                    orderSafe.unlockWriteLock(order.getRemoteId());
                }
            }            
        }
    }

    private static boolean voidDeposit(Store store, Terminal terminal, DepositSelection selection, Status status) {
        // Starts as true, so a missing or empty URL counts as voided without any remote call. If
        // the URL lookup throws, the error is recorded in status but voided stays true.
        boolean voided = true;
        ResourceBundle bundle = Selnoto.getResourceBundle();
        Map params = new Hashtable();
        User user = Manager.getUser();
        String url = null;
        try {
            url = PaymentClient.getPaymentTypeUrl(store, 7);
        } catch(Exception ex) {
            status.setError(true);
            status.setMessage(ex.getMessage());
        }

        Payment payment = null;
        if(url != null && url.length() > 0) {
            CustomerClient client = new CustomerClient();
            payment = Manager.getOrderManager().newPayment((CustomerOrder)selection.getOrder());
            payment.setSubTotal(selection.getPrice());
            payment.setSurcharge(0L);
            payment.setGratuity(0L);
            payment.setTip(0L);
            // The deposit void is sent as a type -1 payment for the selection price.
            payment.setType(-1);
            payment.setCreatedBy(user);
            payment.setTerminal(terminal);
            params.put("STORE_ID", Long.toString(store.getId()));
            params.put("CREATED_BY", Long.toString(payment.getCreatedBy().getId()));
            params.put("DEPOSIT_ID", Long.toString(selection.getRefId()));
            // Sent as the string "true" or "false", taken from the current user's own grant, not
            // from any forcing user.
            params.put("VOID_DEPOSIT_NOT_ENOUGH_FUNDS_AVAILABLE", Boolean.valueOf(user.isGranted(store, "VOID_DEPOSIT_NOT_ENOUGH_FUNDS_AVAILABLE")).toString());
            try {
                status.copyProperties(client.voidDeposit(url, params, store, payment));
                if(status.isSuccess()) {
                    voided = payment.isApproved();
                    // Unlike the gift card path, success only changes the message here; the error
                    // flag is left as the remote call set it.
                    if(!payment.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL"))) {
                        status.setMessage(payment.getResponseMsg());
                    }
                } else {
                    // A failed remote call marks the deposit as not voided.
                    status.setMessage(payment.getResponseMsg());
                    voided = false;
                }
            } catch(Exception ex) {
                Log.e(ex);
                status.setError(true);
                status.setMessage(bundle.getString("PAYMENT_ERROR"));
                voided = false;
            }
        }
        if(voided) {
            selection.setPrice(0L);
            selection.setPriceCash(0L);
            selection.setPriceCredit(0L);
        }
        if(payment != null) {
            payment.release();
	}
        return voided;
    }
    
    private static void voidSelection(UIRequestEventMessage requestMessage, Store store, Terminal terminal, CustomerOrder order, DeliveryChargeSelection selection, Status status) throws Exception {
        User user = Manager.getUser();
        User approvedByUser = requestMessage.getForcedByUser(store);
        if(requestMessage.isGranted(store, "VOID_DELIVERY_CHARGE", status)) {
            String reason = getReason(requestMessage);
            // When REMOVE_MAIN_SELECTION_COMMENTS is "true" a reason is required; without one the
            // status asks for it and nothing is removed.
            if(Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                // The log entry is added before the selection is removed and released, while its
                // charge and name can still be read. A missing approving user is logged as -1.
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), approvedByUser == null ? -1L :approvedByUser.getId(), 8, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        }
    }

    private static void voidSelection(UIRequestEventMessage requestMessage, Store store, Terminal terminal, CustomerOrder order, RoundingSelection selection, Status status) throws Exception {
	User user = Manager.getUser();
        User approvedByUser = requestMessage.getForcedByUser(store);
        // A selection absent from the backup order was never saved, so it may be removed without
        // VOID_ROUNDING_SELECTION; short-circuiting then leaves status untouched.
        if((RoundingSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection) == null || requestMessage.isGranted(store, "VOID_ROUNDING_SELECTION", status)) {
            String reason = getReason(requestMessage);
            if(Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), approvedByUser == null ? -1L :approvedByUser.getId(), 21, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        }
    }

    private static void voidSelection(UIRequestEventMessage requestMessage, Store store, Terminal terminal, CustomerOrder order, SacoaSelection selection, Status status) throws Exception {
        // Finalized selections are left in place and no status is set.
        if(!selection.isFinalized()) {
            User user = Manager.getUser();
            User approvedByUser = requestMessage.getForcedByUser(store);
            MainSelection mainSelection = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);
            // An unsaved selection is removed without permission, reason, cancel call or log
            // entry.
            if(mainSelection == null) {
                order.remove(selection);
                selection.release();
            } else if(requestMessage.isGranted(store, "VOID_SACOA_SELECTION", status)) {
                String reason = getReason(requestMessage);
                if(Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && reason == null) {
                    Application.generatePromptForReason(status);
                } else {
                    // The cancel runs as the approving user when there is one. The selection is
                    // logged and removed only if the cancel succeeds; otherwise it stays on the
                    // order.
                    if(selection.cancel(store, approvedByUser == null ? user : approvedByUser)) {
                        order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), approvedByUser == null ? -1L :approvedByUser.getId(), 22, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), reason));
                        order.remove(selection);
                        selection.release();
                    }
                }
            }
        }
    }

    private static void voidSelection(UIRequestEventMessage requestMessage, Store store, Terminal terminal, CustomerOrder order, PercentageSelection selection, Status status) throws Exception {
	User user = Manager.getUser();
	User approvedByUser = requestMessage.getForcedByUser(store);
	// Same rule as rounding: only selections already in the backup order need
	// VOID_PERCENTAGE_SELECTION.
	if((PercentageSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection) == null || requestMessage.isGranted(store, "VOID_PERCENTAGE_SELECTION", status)) {
            String reason = getReason(requestMessage);
            if(Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && reason == null) {
                Application.generatePromptForReason(status);
            } else {
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), approvedByUser == null ? -1L :approvedByUser.getId(), 14, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), reason));
                order.remove(selection);
                selection.release();
            }
        }
    }


}
