/*
 * Handles touchscreen UI requests that make an order the terminal's single current order: opening
 * a new order from a NewOrder request or from a copy of another order's placement, checking out an
 * existing order by id, barcode or oldest quick sale, clearing an order, and printing a payment
 * from an archived order. The order manager holds one current order, guarded by its order lock,
 * and each order id also has read/write locks in an ObjectSafe; the order lock is always taken
 * before an id's write lock. Checking out needs no current order, so the caller must check the
 * current one in first. Whenever an order becomes current it is also handed to the backup manager
 * and shown on the display, and the reply wraps it in an Order view.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.torberix.db.MappableAdapter;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.torberix.util.StringUtils;
import com.selnoto.one.SelnotoOne;
import com.valvaza.OrderActivityLog;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.Area;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.Customer;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.FetchResult;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.ObjectMapperProvider;
import com.valvaza.touchscreen.Payment;
import com.valvaza.touchscreen.RestClient;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreManager;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.rule.RuleManager;
import com.valvaza.touchscreen.ui.NewOrder;
import com.valvaza.touchscreen.ui.Order;
import com.valvaza.touchscreen.ui.PaymentPrint;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeSet;

public class OrderRest extends CustomerOrderRest {


    /**
     * Loads the archived order by numeric id and prints the payment chosen by the request's
     * PaymentPrint, using the print options from that request. A non-numeric orderId throws
     * NumberFormatException to the caller. When no order comes back, the status filled in by
     * getArchivedOrder becomes the reply.
     */
    private static UIResponseEventMessage printArchivedPayment(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId) throws Exception {
        UIResponseEventMessage uiResponseEventMessage;
        Status status = new Status();
        CustomerOrder order = getArchivedOrder(store, Long.parseLong(orderId), status);
        if(order != null) {
            try {
                // Any other mappable gets an "Invalid request." error, but the order is still
                // released by the finally block.
                if (requestEventMessage.getMappable() instanceof PaymentPrint) {
                    PaymentPrint paymentPrint = (PaymentPrint) requestEventMessage.getMappable();
                    Payment payment = (Payment) order.getPayment(paymentPrint.getRemoteId());
                    if(payment != null) {
                        uiResponseEventMessage = Application.generateResponseMessage(requestEventMessage, payment.print(store, terminal, Manager.getUser(), paymentPrint.isMerchantCopy(),
                                paymentPrint.isCustomerCopy(), paymentPrint.isOpenDrawerIfNeeded(), false, paymentPrint.getPrinterConnType(), paymentPrint.getPrinterUrl()));
                    } else {
                        uiResponseEventMessage = Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Payment not found."));
                    }
                } else {
                    uiResponseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
                }
            } finally{
                // Runs on every path once the order was loaded, including when print throws, so
                // each archived order fetched here is released exactly once.
                order.release();
            }
        } else {
            uiResponseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
        }
        return uiResponseEventMessage;
    }


    /**
     * Builds a NewOrder that copies the source order's area, location, seats, server and type
     * under a derived name, then hands it to the three-argument overload. Only a read lock on the
     * source id is held while copying, so other readers are not blocked.
     */
    private static UIResponseEventMessage checkOutNewOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId) {
        UIResponseEventMessage response = null;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
        orderSafe.lockReadLock(orderId);
        MappableAdapter newOrder = null;
        try {
            CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(orderId);
            if (order != null) {
                // Strip a trailing numeric suffix from the name, then find the next suffix not used by an open order
                ArrayList<String> temp = StringUtils.split(order.getName(), "-");
                String name = order.getName();
                if (temp.size() > 1) {
                    String numeric = temp.get(temp.size() - 1);
                    if (numeric != null && !numeric.isEmpty() && StringUtils.isNumeric(numeric)) {
                        name = order.getName().substring(0, order.getName().lastIndexOf("-" + numeric));
                    }
                }
                // Counts up from 1 and skips every suffix held by an open order. With open orders
                // "Table 5-1" and "Table 5-2", the checks fail at 1 and 2 and the new name is
                // "Table 5-3". Closed orders with the same name do not block a suffix.
                int suffix = 1;
                boolean done = false;
                while(!done) {
                    boolean exists = false;
                    Enumeration orderEnum = Manager.getOrderManager().getOrders();
                    while(orderEnum.hasMoreElements()) {
                        CustomerOrder tmp = (CustomerOrder) orderEnum.nextElement();
                        if(!tmp.isClosed() && tmp.getName().equals(name + "-" + suffix)) {
                            exists = true;
                            break;
                        }
                    }
                    if(!exists) {
                        done = true;
                    } else {
                        suffix++;
                    }
                }
                newOrder = new NewOrder();
                ((NewOrder)newOrder).setName(name + "-" + suffix);
                if (order.getArea() != null) {
                    ((NewOrder)newOrder).setArea(order.getArea().getId());
                }
                if (order.getAreaLocation() != null) {
                    ((NewOrder)newOrder).setAreaLocation(order.getAreaLocation().getId());
                }
                ((NewOrder)newOrder).setFloatingLocationX(order.getFloatingLocationX());
                ((NewOrder)newOrder).setFloatingLocationY(order.getFloatingLocationY());
                ((NewOrder)newOrder).setSeats(order.getSeats());
                ((NewOrder)newOrder).setServer(order.getServer().getId());
                ((NewOrder)newOrder).setType(order.getType());
            } else {
                response = Application.generateResponseMessage(requestEventMessage, new com.torberix.util.Status(true, 0, "Order not found."));
            }
        } catch (Exception e) {
            // Any exception becomes an error reply carrying its message, and newOrder stays null,
            // so no order is opened.
            response = Application.generateResponseMessage(requestEventMessage, new com.torberix.util.Status(true, 0, e.getMessage()));
        } finally {
            // The read lock is released before the overload takes the order lock, so this method
            // never holds both locks at once.
            orderSafe.unlockReadLock(orderId);
        }
        if(newOrder != null) {
            requestEventMessage.setMappable(newOrder);
            response = checkOutNewOrder(requestEventMessage, store, terminal);
        }
        return response;
    }


    /**
     * Opens a new order from the request's NewOrder and makes it current. It needs the store to be
     * open (or demo mode), no current order, and the NEW_ORDER or NEW_ORDER_FOR_OTHERS grant.
     * Server, type, quick sale flag, name, seats, placement and an optional customer fetched from
     * the server are applied before the order is set as current.
     */
    private static UIResponseEventMessage checkOutNewOrder(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal) {
        UIResponseEventMessage responseEventMessage;
        if(!store.isOpen() && !ValvaZa.isDemoMode()) {
            // Refresh the store status before checking again whether it is open
            Manager.getStoreManager().getStatus();
        }
        if(!store.isOpen() && !ValvaZa.isDemoMode()) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(ValvaZa.getResourceBundle().getString("ORDERHANDLER_STORE_IS_CLOSED")));
        } else if (requestEventMessage.getMappable() instanceof NewOrder) {
            NewOrder newOrder = (NewOrder) requestEventMessage.getMappable();
            // The order lock stays held through the whole setup, including the customer request,
            // so no other request can set a current order in between.
            Manager.getOrderManager().getOrderLock().lock();
            try {
                if (Manager.getOrderManager().getOrder() == null) {
                    String orderName = null;
                    Status status = new Status();
                    User server = Manager.getUser();
                    responseEventMessage = null;
                    if (requestEventMessage.isGranted(store, "NEW_ORDER", status) || requestEventMessage.isGranted(store, "NEW_ORDER_FOR_OTHERS", status)) {
                        CustomerOrder customerOrder = Manager.newOrder();
                        if (newOrder.getServer() != null) {
                            // A server given in the request is looked up in the store's users.
                            // Without one, the logged-in user serves the order.
                            customerOrder.setServer(store.getUser(newOrder.getServer()));
                        } else {
                            customerOrder.setServer(server);
                        }
                        customerOrder.setTerminal(terminal);
                        customerOrder.setArea(terminal.getArea());
                        customerOrder.setQuickSale(newOrder.isQuickSale());
                        if (newOrder.getType() != null) {
                            customerOrder.setType(newOrder.getType());
                        } else if (newOrder.isQuickSale()) {
                            customerOrder.setType(Configuration.getQSOrderType());
                        }
                        // When the store has QS_STORE set, the order becomes a quick sale unless
                        // its type is -3 and it has an area location or a floating coordinate.
                        // Because && binds tighter than ||, type -2 always turns into a quick
                        // sale, while type -3 with no location at all also does.
                        if (!customerOrder.isQuickSale() && Boolean.parseBoolean(store.getParam("QS_STORE"))) {
                            customerOrder.setQuickSale(customerOrder.getType() != -3 || newOrder.getAreaLocation() == null && newOrder.getFloatingLocationX() == null && newOrder.getFloatingLocationY() == null);
                        }
                        if (customerOrder.isQuickSale()) {
                            // Pick a quick sale name not used by another open order, stopping if the id wraps around
                            boolean done = false;
                            // The quick sale counter is advanced once up front, and again each
                            // time the built name clashes. If the counter yields "12" for terminal
                            // number string "3" and the request name is "Joe", the name is "# 312
                            // - Joe".
                            String id = CustomerOrder.incrementQuickSaleId(store);
                            String quickSaleId = id;
                            while (!done) {
                                orderName = "# " + terminal.getNumberString() + quickSaleId + (newOrder.getName() == null ? "" : " - " + newOrder.getName());
                                Enumeration enum2 = Manager.getOrderManager().getOrders();
                                boolean found = false;
                                while (enum2.hasMoreElements()) {
                                    CustomerOrder order2 = (CustomerOrder) enum2.nextElement();
                                    if (!order2.isClosed() && order2.getName().equals(orderName)) {
                                        found = true;
                                        quickSaleId = CustomerOrder.incrementQuickSaleId(store);
                                        break;
                                    }
                                }
                                // The loop ends when no open order uses the name or when the
                                // counter returns to the first id it gave.
                                if (!found || quickSaleId.equals(id)) {
                                    done = true;
                                }
                            }
                            customerOrder.setName(orderName);
                        } else if (newOrder.getName() != null) {
                            customerOrder.setName(newOrder.getName());
                        }
                        if (newOrder.getSeats() != null) {
                            customerOrder.setSeats(newOrder.getSeats());
                        }
                        if (newOrder.getArea() != null) {
                            // Area and location set from the request replace the terminal's area
                            // set above. A non-quick-sale order with no name in the request keeps
                            // whatever name newOrder gave it.
                            customerOrder.setArea(store.getArea(newOrder.getArea()));
                        }
                        if (newOrder.getAreaLocation() != null) {
                            customerOrder.setAreaLocation(store.getAreaLocation(newOrder.getAreaLocation()));
                        }
                        if (newOrder.getFloatingLocationX() != null) {
                            customerOrder.setFloatingLocationX(newOrder.getFloatingLocationX());
                        }
                        if (newOrder.getFloatingLocationY() != null) {
                            customerOrder.setFloatingLocationY(newOrder.getFloatingLocationY());
                        }
                        if (newOrder.getCustomer() != null) {
                            int connectTimeout = Configuration.getSocketConnectTimeout();
                            int readTimeout = Configuration.getSocketReadTimeout();
                            // Blocking GET of the customer by id from the store's server, using
                            // basic auth with the store id and the device UDID and the configured
                            // connect and read timeouts.
                            FetchResult customerResult = FetchResult.fetchAsString(
                                    Rest.get(RestClient.getServerUrl(store) + "/customer/" + newOrder.getCustomer())
                                            .timeout(connectTimeout).readTimeout(readTimeout)
                                            .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                                            .jsonContent(), connectTimeout, readTimeout);
                            if (customerResult.getStatus().isSuccess()) {
                                try {
                                    Customer customer = new MappingFactoryAdapter(store, store, store).create(Customer.class,
                                            ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(customerResult.getResponseData())));
                                    // The name is blanked first so that setName(customer, name)
                                    // starts from an empty name.
                                    customerOrder.setName("");
                                    customerOrder.setName(customer, customer.getName());
                                    customerOrder.setCustomer(customer);
                                    // Any failure in parsing or applying the customer is put into
                                    // status, which stops the order from being set as current
                                    // below.
                                    customerOrder.applyCustomerComp(store, server);
                                } catch (Exception e) {
                                    status.setError(true);
                                    status.setMessage(e.getMessage());
                                    status.setException(e);
                                }
                            } else {
                                // A failed fetch passes its own status through, and that status
                                // becomes the reply.
                                status = customerResult.getStatus();
                            }
                        }
                        if (status.isSuccess()) {
                            // Only here does the built order become the current order. The
                            // returned instance is used from now on instead of customerOrder.
                            CustomerOrder order2 = Manager.getOrderManager().setOrder(customerOrder, false);
                            // A delivery charge is added for type -2, or for type -11 when
                            // CATERING_NO_SEARCH_CUSTOMER is false, and only when DELIVERY_CHARGE
                            // is set and parses to a non-zero number. A non-numeric value throws,
                            // and the catch below turns that into an error reply.
                            if ((order2.getType() == -2
                                    || (order2.getType() == -11 && !store.getBooleanParam("CATERING_NO_SEARCH_CUSTOMER")))
                                    && store.getParam("DELIVERY_CHARGE") != null
                                    && Long.parseLong(store.getParam("DELIVERY_CHARGE")) != 0) {
                                CustomerOrder.addDeliveryCharge(store, server, Long.parseLong(store.getParam("DELIVERY_CHARGE")));
                            }
                            Manager.getOrderBackupManager().setOrder(order2);
                            RuleManager.applyDefaults(store);
                            Manager.fireActivity(new ActivityEvent(4, order2));
                            Display.displayLineItems(store, terminal, order2);
                            Order order = new Order(store, order2, Manager.getOrderBackupManager());
                            // Outside kiosks, the client is asked for a name when quick sale
                            // naming is enabled by QS_PROMPT_NAME or when the order ended up with
                            // no name.
                            if (((order2.isQuickSale() && Boolean.parseBoolean(store.getParam("QS_PROMPT_NAME")))
                                    || order2.getName() == null || order2.getName().isEmpty()) && !terminal.isKiosk()) {
                                order.setPromptForName(true);
                            }
                            // Seat prompts are only for non-quick-sale orders outside kiosks. Type
                            // -1 and type -2 follow their own store flags. Type -3 prompts only
                            // when seats are not calculated and either SEAT_VIEW is off or one of
                            // the FORCE_SET_SEATS flags is on.
                            if (!order2.isQuickSale() && !terminal.isKiosk()) {
                                if (order2.getType() == -1 && Boolean.parseBoolean(store.getParam("TAKE_OUT_SET_SEATS"))) {
                                    order.setPromptForSeats(true);
                                } else if (order2.getType() == -2 && Boolean.parseBoolean(store.getParam("DELIVERY_SET_SEATS"))) {
                                    order.setPromptForSeats(true);
                                } else if (order2.getType() == -3 && !Configuration.calculateSeats(store)) {
                                    if (!Boolean.parseBoolean(store.getParam("SEAT_VIEW"))
                                            || Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS")) || Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS_AUTO_SUBMIT"))) {
                                        order.setPromptForSeats(true);
                                    }
                                }
                            }
                            if (requestEventMessage.isGranted(store, "NEW_ORDER_FOR_OTHERS", status)) {
                                // The TreeSet sorts the store's wait staff and drops duplicates
                                // before the list goes to the client as server choices.
                                order.setPromptForServer(new ArrayList(new TreeSet(store.getWaitStaff())));
                            }
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, order);
                        } else {
                            responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, status);
                    }
                } else {
                    // A current order already exists, so nothing is created and the reply tells
                    // the client to check that order in first.
                    responseEventMessage = Application.generateResponseMessage(requestEventMessage, new com.torberix.util.Status(true, 0, "Use checkin to check in current order before checking out the next order."));
                }
            } catch (Exception e) {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new com.torberix.util.Status(true, 0, e.getMessage()));
            } finally {
                // Released on every path, including errors, so a failed request never leaves the
                // order lock held.
                Manager.getOrderManager().getOrderLock().unlock();
            }
        } else {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus("Invalid request."));
        }
        return responseEventMessage;
    }

    
    /**
     * Checks out without the canHandleOrder permission check and never in print mode. The barcode
     * and next-quick-sale paths go through the five-argument overload, which does run the check.
     */
    protected static UIResponseEventMessage checkOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId) {
        return checkOut(requestEventMessage, store, terminal, orderId, false, false);
    }


    private static UIResponseEventMessage checkOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId, boolean print) {
        return checkOut(requestEventMessage, store, terminal, orderId, print, true);
    }


    /**
     * Makes the order with this remote id current. The order lock is taken first and then the id's
     * write lock. A closed order is reopened unless print is set. Asking again for the order that
     * is already current just returns it, and any other id is refused until the current order is
     * checked in.
     */
    private static UIResponseEventMessage checkOut(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId, boolean print, boolean check) {
        UIResponseEventMessage response;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            if (Manager.getOrderManager().getOrder() == null) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                com.torberix.util.Status status = new com.torberix.util.Status();
                orderSafe.lockWriteLock(orderId);
                try {
                    CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(orderId);
                    if (order != null) {
                        // With check set, canHandleOrder decides whether this user and terminal
                        // area may take the order, and puts the reason in status when it refuses.
                        if (!check || Manager.getOrderManager().canHandleOrder(requestEventMessage, Manager.getUser(), (Area) terminal.getArea(), order, status)) {
                            if (order.isClosed() && !print) {
                                User user = Manager.getUser();
                                // Reopening sets the order as current and backs it up, calls
                                // reOpen, logs an activity entry with the order total as both
                                // amounts, then writes the order and sets the written copy as
                                // current. That written copy is what the rest of the method uses.
                                CustomerOrder reOpenedOrder = Manager.getOrderManager().setOrder(order);
                                Manager.getOrderBackupManager().setOrder(reOpenedOrder);
                                reOpenedOrder.reOpen();
                                reOpenedOrder.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, reOpenedOrder.getId(), terminal.getId(), user.getId(), -1, 7, 0, 0, reOpenedOrder.getTotal(), reOpenedOrder.getTotal(), "", ""));
                                CustomerOrder order2 = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, reOpenedOrder, Manager.getOrderBackupManager(), false, true, true));
                                Manager.fireActivity(new ActivityEvent(48, order2));
                                order = order2;
                            } else {
                                // An open order, or a closed order in print mode, is made current
                                // as it is and fires activity 5 instead of 48.
                                CustomerOrder order3 = Manager.getOrderManager().setOrder(order);
                                Manager.fireActivity(new ActivityEvent(5, order3));
                                order = order3;
                            }
                            Manager.getOrderBackupManager().setOrder(order);
                            Display.displayLineItems(store, terminal, order);
                            response = Application.generateResponseMessage(requestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                        } else {
                            response = Application.generateResponseMessage(requestEventMessage, status);
                        }
                    } else {
                        response = Application.generateResponseMessage(requestEventMessage, new com.torberix.util.Status(true, 0, ValvaZa.getResourceBundle().getString("ORDER_NOT_FOUND")));
                    }
                } finally {
                    // The per-order write lock is released in this inner finally, before the outer
                    // finally releases the order lock, which is the reverse of the order they were
                    // taken in.
                    orderSafe.unlockWriteLock(orderId);
                }
            } else if (Manager.getOrderManager().getOrder().getRemoteId().equals(orderId)) {
                response = Application.generateResponseMessage(requestEventMessage, new Order(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager()));
            } else {
                response = Application.generateResponseMessage(requestEventMessage, new com.torberix.util.Status(true, 0, "Use checkin endpoint to check in current order before checking out the next order."));
            }
        } catch (Exception e) {
            // Exceptions from inside, including those from writing a reopened order, become an
            // error reply with the exception's message.
            response = Application.generateResponseMessage(requestEventMessage, new com.torberix.util.Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }


    /**
     * Rejects the scan as not found when an order is already current, no user is logged in, or the
     * barcode has five characters or fewer. The first five characters must parse as a number, or
     * NumberFormatException leaves this method.
     */
    private static UIResponseEventMessage checkOutByBarCode(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String barcode) {
        UIResponseEventMessage response;
        if(Manager.getOrderManager().getOrder() != null || Manager.getUser() == null || barcode.length() <= 5) {
            response = Application.generateResponseMessage(requestEventMessage, new com.torberix.util.Status(true, 0, ResourceBundle.getInstance().getString("ORDER_NOT_FOUND")));
        } else {
            // The first five digits hold the batch id, the rest the order id
            long batchId = Long.parseLong(barcode.substring(0, 5));
            // Example: "00042123" gives batch 42 and order id "123". The order is checked out only
            // if 42 equals the store's current batch id.
            String id = barcode.substring(5);
            if(batchId != store.getBatchId()) {
                response = Application.generateResponseMessage(requestEventMessage, new com.torberix.util.Status(true, 0, ResourceBundle.getInstance().getString("ORDER_NOT_FOUND")));
            } else {
                // Uses the overload that runs the canHandleOrder check.
                response = checkOut(requestEventMessage, store, terminal, id, false);
            }
        }
        return response;
    }


    /**
     * Asks the order manager for the oldest open order's remote id, given the user, the terminal's
     * area and the parsed qsNum, and checks that order out with the permission check. A
     * non-numeric qsNum throws NumberFormatException to the caller. When no id is found, the reply
     * says no more orders are available.
     */
    private static UIResponseEventMessage checkOutNextQS(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String qsNum) {
        UIResponseEventMessage responseEventMessage;
        String id = Manager.getOrderManager().getOldestOpenOrderRemoteId(Manager.getUser(), (Area) terminal.getArea(), Integer.parseInt(qsNum));
        if(id == null) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, Application.generateErrorStatus(ResourceBundle.getInstance().getString("NO_MORE_ORDER_AVAILABLE")));
        } else {
            responseEventMessage = checkOut(requestEventMessage, store, terminal, id, false);
        }
        return responseEventMessage;
    }


    /**
     * Clears an order: it is briefly made current and backed up, stamped with the cleared date,
     * written, and then the current order is reset to null. The reply is the order list for the
     * area layout rather than the order. As in checkOut, the order lock is taken before the id's
     * write lock.
     */
    private static UIResponseEventMessage clear(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId) {
        UIResponseEventMessage responseEventMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            if (Manager.getOrderManager().getOrder() == null) {
                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                orderSafe.lockWriteLock(orderId);
                try {
                    CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(orderId);
                    if (order != null) {
                        CustomerOrder order2 = Manager.getOrderManager().setOrder(order);
                        Manager.getOrderBackupManager().setOrder(order2);
                        order2.setClearedDate(new Date());
                        // Written with different boolean flags than the reopen path in checkOut,
                        // which passes true for the last one.
                        CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order2, Manager.getOrderBackupManager(), false, true, false);
                        // Resetting the current order to null keeps the terminal free for the next
                        // checkout once the clear is done.
                        Manager.getOrderManager().setOrder(null);
                        // Appending "areaLayout" to the request URL before calling orderList makes
                        // the reply the area layout list.
                        requestEventMessage.setUrl(requestEventMessage.getUrl() + "areaLayout");
                        responseEventMessage = orderList(requestEventMessage, store, false, null, false, false, false);
                    } else {
                        responseEventMessage = Application.generateResponseMessage(requestEventMessage, new com.torberix.util.Status(true, 0, ValvaZa.getResourceBundle().getString("ORDER_NOT_FOUND")));
                    }
                    // The write lock is released on the normal path here and in the Throwable
                    // handler otherwise, so every way out unlocks it once. The rethrown exception
                    // then reaches the outer catch, which turns it into an error reply.
                    orderSafe.unlockWriteLock(orderId);
                } catch (Throwable th) {
                    orderSafe.unlockWriteLock(orderId);
                   throw th;
                }
            } else if (Manager.getOrderManager().getOrder().getRemoteId().equals(orderId)) {
                // Clearing the id that is already current does not clear it. The current order is
                // simply returned.
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new Order(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager()));
            } else {
                responseEventMessage = Application.generateResponseMessage(requestEventMessage, new com.torberix.util.Status(true, 0, "Use checkin endpoint to check in current order before checking out the next order."));
            }
        } catch (Exception e) {
            responseEventMessage = Application.generateResponseMessage(requestEventMessage, new com.torberix.util.Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseEventMessage;
    }
}
