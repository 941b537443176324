package com.selnoto.touchscreen.rest.internal.ui;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.OrderActivityLog;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TreeSet;

/**
 * UI endpoints that check out orders, create new ones and print payments for live or archived
 * orders.
 */
public class OrderRest extends CustomerOrderRest {

    /**
     * The order's read lock is held for the whole print and always released. Failures become an
     * error Status rather than an exception.
     */
    private static UIResponseEventMessage printPayment(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId)
            throws Exception {

        UIResponseEventMessage response;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockReadLock(orderId);
        try {

            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(orderId);
            if (order != null) {

                if (requestEventMessage.getMappable() instanceof PaymentPrint) {

                    PaymentPrint paymentPrint = (PaymentPrint)requestEventMessage.getMappable();
                    // The payment is looked up by the remote id from the PaymentPrint request. A
                    // missing payment gives an error status, not an exception.
                    Payment payment = (Payment) order.getPayment(paymentPrint.getRemoteId());
                    response = payment != null ? Application.generateResponseMessage(requestEventMessage, payment.print(
                            store, terminal, Manager.getUser(), paymentPrint.isMerchantCopy(), paymentPrint.isCustomerCopy(),
                            paymentPrint.isOpenDrawerIfNeeded(), false, paymentPrint.getPrinterConnType(), paymentPrint.getPrinterUrl()
                    )) : Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                            "Payment not found."));

                } else {

                    response = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));

                }

            } else {

                response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                        "Order not found."));

            }

        } catch (Exception e) {

            response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                    e.getMessage()));

        } finally {

            orderSafe.unlockReadLock(orderId);

        }

        return response;

    }

    /**
     * orderId must be numeric, since it is parsed before any error handling. The archived order is
     * released in finally even when printing throws, and that exception then reaches the caller.
     */
    private static UIResponseEventMessage printArchivedPayment(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId)
            throws Exception {

        UIResponseEventMessage response;
        Status status = new Status();
        CustomerOrder order = getArchivedOrder(store, Long.parseLong(orderId), status);
        if (order != null) {

            try {

                if (requestEventMessage.getMappable() instanceof PaymentPrint) {

                    PaymentPrint paymentPrint = (PaymentPrint) requestEventMessage.getMappable();
                    Payment payment = (Payment) order.getPayment(paymentPrint.getRemoteId());
                    response = payment != null ? Application.generateResponseMessage(requestEventMessage, payment.print(
                            store, terminal, Manager.getUser(), paymentPrint.isMerchantCopy(), paymentPrint.isCustomerCopy(),
                            paymentPrint.isOpenDrawerIfNeeded(), false, paymentPrint.getPrinterConnType(), paymentPrint.getPrinterUrl()
                    )) : Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                            "Payment not found."));

                } else {

                    response = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));

                }

            } finally {

                order.release();

            }

        } else {

            response = Application.generateResponseMessage(requestEventMessage, status);

        }

        return response;

    }

    /**
     * Creates a new order that copies area, location, seats, server and type from an existing
     * order, under a free "-N" name.
     */
    private static UIResponseEventMessage checkOutNewOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId) {

        UIResponseEventMessage response = null;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockReadLock(orderId);
        NewOrder newOrder = null;
        try {

            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(orderId);

            if (order != null) {
                // Only a trailing numeric "-N" is stripped from the name. "Table 5-2" gives the
                // base "Table 5", while "A-B" keeps its whole name and becomes "A-B-1".
                ArrayList<String> tokens = StringUtils.split(order.getName(), "-");
                String name = order.getName();
                if (tokens.size() > 1) {
                    String orderSufix = tokens.get(tokens.size() - 1);
                    if (orderSufix != null && !orderSufix.isEmpty() &&  StringUtils.isNumeric(orderSufix)) {
                        name = order.getName().substring(0, order.getName().lastIndexOf("-" + orderSufix));
                    }
                }
                boolean unique = false;
                int sufix = 1;
                // Picks the lowest suffix from 1 up that no open order uses, so gaps left by
                // closed orders are reused. For example, with "Table 5-1" and "Table 5-2" open,
                // "Table 5-2" checks out as "Table 5-3".
                while (!unique) {
                    boolean taken = false;
                    Enumeration orders = Manager.getOrderManager().getOrders();
                    while (orders.hasMoreElements()) {
                        CustomerOrder o = (CustomerOrder)orders.nextElement();
                        if (!o.isClosed() && o.getName().equals(name + "-" + sufix)) {
                            taken = true;
                            break;
                        }
                    }
                    if (!taken) {
                        unique = true;
                    } else {
                        sufix++;
                    }
                }

                newOrder = new NewOrder();
                newOrder.setName(name + "-" + sufix);
                newOrder.setArea(order.getArea().getId());
                if (order.getAreaLocation() != null) {
                    newOrder.setAreaLocation(order.getAreaLocation().getId());
                }
                newOrder.setFloatingLocationX(order.getFloatingLocationX());
                newOrder.setFloatingLocationY(order.getFloatingLocationY());
                newOrder.setSeats(order.getSeats());
                // A null server or area on the source order throws here and becomes an error
                // response.
                newOrder.setServer(order.getServer().getId());
                newOrder.setType(order.getType());

            } else {

                response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                        "Order not found."));

            }

        } catch (Exception e) {

            response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                    e.getMessage()));

        } finally {

            // The read lock is released before the nested checkout, which takes the global order
            // lock. The source order is never locked while the new order is created.
            orderSafe.unlockReadLock(orderId);

        }

        // newOrder is set only when the source order was found and copied. Otherwise response
        // already holds the error. Replacing the mappable makes the overload below see a NewOrder
        // request.
        if (newOrder != null) {
            requestEventMessage.setMappable(newOrder);
            response = checkOutNewOrder(requestEventMessage, store, terminal);
        }

        return response;

    }

    /**
     * Creates a new order from a NewOrder request, makes it the current order and returns it with
     * the name, seat and server prompts it needs.
     */
    private static UIResponseEventMessage checkOutNewOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) {

        UIResponseEventMessage response = null;

        // A store reported closed gets one status refresh from the store manager before the second
        // check decides. Demo mode skips both checks.
        if (!store.isOpen() && !Selnoto.isDemoMode()) {
            Manager.getStoreManager().getStatus();
        }

        if (!store.isOpen() && !Selnoto.isDemoMode()) {

            response = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(Selnoto.getResourceBundle().getString("ORDERHANDLER_STORE_IS_CLOSED")));

        } else {

            if (requestEventMessage.getMappable() instanceof NewOrder) {

                NewOrder mappable = (NewOrder)requestEventMessage.getMappable();

                // At most one order can be current at a time. Creation is refused while one is
                // checked out, and the global order lock keeps that check and setOrder together.
                Manager.getOrderManager().getOrderLock().lock();
                try {

                    if (Manager.getOrderManager().getOrder() == null) {

                        User user = Manager.getUser();
                        Status status = new Status();
                        if (requestEventMessage.isGranted(store, "NEW_ORDER", status) ||
                                requestEventMessage.isGranted(store, "NEW_ORDER_FOR_OTHERS", status)) {

                            CustomerOrder order = Manager.newOrder();

                            if (mappable.getServer() != null) {
                                order.setServer(store.getUser(mappable.getServer().longValue()));
                            } else {
                                order.setServer(user);
                            }

                            order.setTerminal(terminal);
                            order.setArea(terminal.getArea());
                            order.setQuickSale(mappable.isQuickSale());
                            if (mappable.getType() != null) {
                                order.setType(mappable.getType());
                            } else if (mappable.isQuickSale()) {
                                order.setType(Configuration.getQSOrderType());
                            }

                            // In a quick-sale store, every order becomes quick sale unless its
                            // type is -3 and an area location or a floating coordinate was given.
                            if (!order.isQuickSale() && Configuration.getBooleanParam("QS_STORE")) {
                                order.setQuickSale(order.getType() != -3 || (mappable.getAreaLocation() == null && mappable.getFloatingLocationX() == null && mappable.getFloatingLocationY() == null));
                            }

                            if (order.isQuickSale()) {
                                // Take the next quick sale id until the name is free or the ids wrap around to the first one
                                String id1 = CustomerOrder.incrementQuickSaleId(store);
                                String id2 = id1;
                                boolean found = true;
                                String name = null;
                                while (found) {
                                    // The name is "# ", the terminal number string, the id, then "
                                    // - " and the requested name if there is one. For example,
                                    // number "2", id "15" and name "Smith" give "# 215 - Smith".
                                    name = "# " + terminal.getNumberString() + id2 + (mappable.getName() == null ? "" : " - " + mappable.getName());
                                    found = false;
                                    Enumeration orders = Manager.getOrderManager().getOrders();
                                    while (orders.hasMoreElements()) {
                                        CustomerOrder exisiting = (CustomerOrder)orders.nextElement();
                                        if (!exisiting.isClosed()) {
                                            if (exisiting.getName().equals(name)) {
                                                id2 = CustomerOrder.incrementQuickSaleId(store);
                                                // When the quick-sale ids wrap back to the first id
                                                // tried, the loop stops and keeps the last built
                                                // name even though an open order already uses it.
                                                found = !id2.equals(id1);
                                                break;
                                            }
                                        }
                                    }
                                }
                                order.setName(name);
                            } else if (mappable.getName() != null) {
                                order.setName(mappable.getName());
                            }

                            if (mappable.getSeats() != null) {
                                order.setSeats(mappable.getSeats());
                            }

                            if (mappable.getArea() != null) {
                                order.setArea(store.getArea(mappable.getArea()));
                            }
                            if (mappable.getAreaLocation() != null) {
                                order.setAreaLocation(store.getAreaLocation(mappable.getAreaLocation()));
                            }

                            if (mappable.getFloatingLocationX() != null) {
                                order.setFloatingLocationX(mappable.getFloatingLocationX());
                            }
                            if (mappable.getFloatingLocationY() != null) {
                                order.setFloatingLocationY(mappable.getFloatingLocationY());
                            }

                            // The customer is fetched with the store id and device udid as basic
                            // auth. Any failure leaves status in error, so the order is never made
                            // current and that status is returned.
                            if (mappable.getCustomer() != null) {
                                int connectTimeout = Configuration.getSocketConnectTimeout();
                                int readTimeout = Configuration.getSocketReadTimeout();
                                FetchResult result = FetchResult.fetchAsString(
                                    Rest.get(RestClient.getServerUrl(store) + "/customer/" + mappable.getCustomer())
                                        .timeout(connectTimeout)
                                        .readTimeout(readTimeout)
                                        .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                                        .jsonContent(),
                                    connectTimeout, readTimeout
                                );
                                if (result.getStatus().isSuccess()) {
                                    try {
                                        Customer customer = new MappingFactoryAdapter(store, store, store).create(
                                                Customer.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
                                        // The customer name replaces any name set above, including
                                        // a quick-sale name.
                                        order.setName("");
                                        order.setName(customer, customer.getName());
                                        order.setCustomer(customer);
                                        order.applyCustomerComp(store, user);
                                    } catch (Exception e) {
                                        status.setError(true);
                                        status.setMessage(e.getMessage());
                                        status.setException(e);
                                    }
                                } else {
                                    status = result.getStatus();
                                }
                            }

                            if (status.isSuccess()) {

                                // setOrder returns the order to continue with, so the local
                                // reference is replaced.
                                order = Manager.getOrderManager().setOrder(order, false);

                                // A delivery charge is added only for type -2, or for type -11
                                // unless CATERING_NO_SEARCH_CUSTOMER is set, and only when
                                // DELIVERY_CHARGE is present and non-zero. A non-numeric value
                                // throws and becomes an error response.
                                if ((order.getType() == -2 || (order.getType() == -11 && !store.getBooleanParam("CATERING_NO_SEARCH_CUSTOMER"))) && store.getParam("DELIVERY_CHARGE") != null && Long.parseLong(store.getParam("DELIVERY_CHARGE")) != 0) {
                                    CustomerOrder.addDeliveryCharge(store, user, Long.parseLong(store.getParam("DELIVERY_CHARGE")));
                                }

                                // The backup is taken after the delivery charge is added.
                                Manager.getOrderBackupManager().setOrder(order);

                                RuleManager.applyDefaults(store);

                                Manager.fireActivity(new ActivityEvent(4, order));

                                Display.displayLineItems(store, terminal, order);

                                Order uiOrder = new Order(store, order, Manager.getOrderBackupManager());
                                // Kiosks are never prompted. Otherwise a name is asked for when a
                                // quick sale has QS_PROMPT_NAME set, or when the name is null or
                                // empty.
                                if ((order.isQuickSale() && Configuration.getBooleanParam("QS_PROMPT_NAME") ||
                                    order.getName() == null || order.getName().isEmpty()) && !terminal.isKiosk()) {
                                    uiOrder.setPromptForName(true);
                                }

                                if (!order.isQuickSale() && !terminal.isKiosk()) {
                                    if ((order.getType() == -1 && Boolean.parseBoolean(store.getParam("TAKE_OUT_SET_SEATS"))) ||
                                            (order.getType() == -2 && Boolean.parseBoolean(store.getParam("DELIVERY_SET_SEATS"))) ||
                                            (order.getType() == -3 && !Configuration.calculateSeats(store) &&
                                                    (!Boolean.parseBoolean(store.getParam("SEAT_VIEW")) ||
                                                    Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS")) ||
                                                    Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS_AUTO_SUBMIT"))))) {
                                        uiOrder.setPromptForSeats(true);
                                    }
                                }

                                if (requestEventMessage.isGranted(store, "NEW_ORDER_FOR_OTHERS", status)) {
                                    // The TreeSet sorts the wait staff and drops duplicates before
                                    // the list is sent.
                                    uiOrder.setPromptForServer(new ArrayList<>(new TreeSet(store.getWaitStaff())));
                                }

                                response = Application.generateResponseMessage(requestEventMessage, uiOrder);

                            } else {

                                response = Application.generateResponseMessage(requestEventMessage, status);

                            }

                        }

                    } else {

                        response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                                "Use checkin to check in current order before checking out the next order."));

                    }

                } catch (Exception e) {

                    response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                            e.getMessage()));

                } finally {

                    Manager.getOrderManager().getOrderLock().unlock();

                }

            } else {

                response = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));

            }

        }

        return response;

    }

    /**
     * This overload skips the access check. The barcode and next-quick-sale paths use the one that
     * performs it.
     */
    protected static UIResponseEventMessage checkOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId) {
        return checkOut(requestEventMessage, store, terminal, orderId, false, false);
    }

    private static UIResponseEventMessage checkOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId, boolean broadcast) {
        return checkOut(requestEventMessage, store, terminal, orderId, broadcast, true);
    }

    /**
     * The lock order is the global order lock first, then the per-order write lock. Asking again
     * for the order that is already current returns it unchanged, and any other id is refused
     * until it is checked in.
     */
    private static UIResponseEventMessage checkOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId, boolean broadcast, boolean checkAccess) {

        UIResponseEventMessage response;

        Manager.getOrderManager().getOrderLock().lock();
        try {

            if (Manager.getOrderManager().getOrder() != null) {
                if (Manager.getOrderManager().getOrder().getRemoteId().equals(orderId)) {
                    CustomerOrder order = Manager.getOrderManager().getOrder();
                    response = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0,
                            "Use checkin endpoint to check in current order before checking out the next order."));
                }

            } else {

                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                Status status = new Status();
                orderSafe.lockWriteLock(orderId);
                try {

                    CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(orderId);
                    if (order != null) {

                        // The access check runs only when checkAccess is true.
                        if (!checkAccess || Manager.getOrderManager().canHandleOrder(requestEventMessage, Manager.getUser(), (Area) terminal.getArea(), order, status)) {

                            // Only the callers in this class can pass broadcast, and they all pass
                            // false, so a closed order is always reopened here.
                            if (order.isClosed() && !broadcast) {

                                User user = Manager.getUser();
                                // The order is made current and backed up before reOpen, so the
                                // reopen log entry and writeOrder act on the current order.
                                order = Manager.getOrderManager().setOrder(order);

                                Manager.getOrderBackupManager().setOrder(order);

                                order.reOpen();
                                String remoteId = StoreManager.generateRemoteId(terminal);
                                order.add(
                                    new OrderActivityLog(remoteId, store, order.getId(), terminal.getId(), user.getId(), -1L,
                                    7, 0, 0,
                                    order.getTotal(), order.getTotal(), "", "")
                                );

                                // The written order returned by writeOrder becomes the current
                                // order.
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(
                                    store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true
                                ));

                                Manager.fireActivity(new ActivityEvent(48, order));

                            } else {

                                order = Manager.getOrderManager().setOrder(order);

                                Manager.fireActivity(new ActivityEvent(5, order));

                            }

                            Manager.getOrderBackupManager().setOrder(order);

                            Display.displayLineItems(store, terminal, order);

                            response = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));

                        } else {

                            response = Application.generateResponseMessage(requestEventMessage, status);

                        }

                    } else {

                        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                        response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resourceBundle.getString("ORDER_NOT_FOUND")));

                    }

                } finally {

                    orderSafe.unlockWriteLock(orderId);

                }

            }

        } catch (Exception e) {

            response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, e.getMessage()));

        } finally {

            Manager.getOrderManager().getOrderLock().unlock();

        }

        return response;
    }

    private static UIResponseEventMessage checkOutByBarCode(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String barCode) {

        UIResponseEventMessage response;

        // Rejected unless no order is current, a user is signed in and the bar code is longer than
        // 5 characters. barCode must be non-null. Every rejection gives the same ORDER_NOT_FOUND
        // message.
        if (Manager.getOrderManager().getOrder() == null && Manager.getUser() != null && barCode.length() > 5) {

            long friendBatchId = CustomerOrder.getBatchIdFromBarCode(barCode);
            String id = CustomerOrder.getRemoteIdFromBarCode(barCode);

            // Only bar codes from this store's batch, or batch -1 with a remote id starting with
            // "F", are looked up.
            if (friendBatchId == store.getBatchId() || friendBatchId == -1 && id.startsWith("F")) {

                response = checkOut(requestEventMessage, store, terminal, id, false);

            } else {

                response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, Selnoto.getResourceBundle().getString("ORDER_NOT_FOUND")));

            }

        } else {

            response = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, Selnoto.getResourceBundle().getString("ORDER_NOT_FOUND")));

        }

        return response;

    }

    private static UIResponseEventMessage checkOutNextQS(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String type) {

        UIResponseEventMessage response;
        // type must parse as an int, or NumberFormatException reaches the caller. The oldest open
        // order for the user, area and type is checked out with the access check.
        String id = Manager.getOrderManager().getOldestOpenOrderRemoteId(Manager.getUser(), (Area) terminal.getArea(), Integer.parseInt(type));

        if (id == null) {

            response = Application.generateResponseMessage(requestEventMessage, Application
                    .generateErrorStatus(Selnoto.getResourceBundle().getString("NO_MORE_ORDER_AVAILABLE")));

        } else {

            response = checkOut(requestEventMessage, store, terminal, id, false);

        }

        return response;

    }

}
