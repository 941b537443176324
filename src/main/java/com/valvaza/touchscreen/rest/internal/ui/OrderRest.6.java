/*
 * REST handlers that act on the one order currently checked out in the order manager: they test
 * whether it can be sent, check it in (send, merge or discard it), write it and hand it to the
 * server, report whether it differs from its backup, raise its prices by a percentage, and cancel
 * it. Every entry point takes the order manager's order lock and releases it in a finally block,
 * so all reads and changes of the working order happen under that lock; writeOrderToServer takes
 * it and then calls writeOrder, which takes it again on the same thread. Most handlers answer with
 * an error status when no order is checked out or when the given remote id is not the checked-out
 * one. The same sendability test recurs throughout, with its third argument false only for a new,
 * empty quick sale that the order manager does not already hold.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.codename1.io.Log;
import com.torberix.db.MappableBoolean;
import com.torberix.db.MappableMap;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.MainSelection;
import com.valvaza.Selection;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.Area;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.SacoaSelection;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.ui.CheckInOrder;
import com.valvaza.touchscreen.ui.Order;
import com.valvaza.touchscreen.ui.OrderPaymentInfo;
import com.valvaza.touchscreen.ui.PaymentInfo;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * REST calls for retrieving order information.
 */
public class OrderRest extends CustomerOrderRest
{
    /**
     * Checks whether the currently checked out order could be sent.
     * @return the status of the check.
     */
    private static UIResponseEventMessage isSendable(UIRequestEventMessage uiRequest, Store store, Terminal terminal, String remoteId) throws Exception
    {
        Manager.getOrderManager().getOrderLock().lock();
        try
        {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order == null)
            {
                return Application.generateResponseMessage(uiRequest, new Status(true, 0, "Use checkout endpoint to check out an order before check if the next order is sendable."));
            }
            if (!order.getRemoteId().equals(remoteId))
            {
                return Application.generateResponseMessage(uiRequest, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
            }
            Status status = new Status();
            // The third argument is false only when every part is false: a quick sale that is new,
            // has zero selections and whose remote id the order manager does not hold. A fresh
            // quick sale with nothing rung up gives false; the same sale with one item gives true.
            // The outcome comes back through status, and the boolean return is not used here.
            order.isSendable(store, false, !order.isQuickSale() || !order.isNew() || order.size() != 0 || Manager.getOrderManager().contains(order.getRemoteId()), status);
            return Application.generateResponseMessage(uiRequest, status);
        }
        finally
        {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Default check-in: the real order is sent and navigation (logout or next quick sale) is
     * allowed afterwards.
     */
    private static UIResponseEventMessage checkIn(UIRequestEventMessage uiRequest, Store store, Terminal terminal, String remoteId) throws Exception
    {
        return checkIn(uiRequest, store, terminal, remoteId, false, false);
    }

    /**
     * Checks in (sends) the currently checked out order.
     * @param suppressNavigation if true, no logout or next quick sale is generated after sending.
     * @param writeEmptyOrder together with suppressNavigation, only writes an emptied copy of the order.
     * @return the status of the check in.
     */
    protected static UIResponseEventMessage checkIn(UIRequestEventMessage uiRequest, Store store, Terminal terminal, String remoteId, boolean suppressNavigation, boolean writeEmptyOrder) throws Exception
    {
        Manager.getOrderManager().getOrderLock().lock();
        try
        {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order == null)
            {
                return Application.generateResponseMessage(uiRequest, new Status(true, 0, "Use checkout endpoint to check out an order before checking in the next order."));
            }
            if (!order.getRemoteId().equals(remoteId))
            {
                return Application.generateResponseMessage(uiRequest, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
            }
            User user = Manager.getUser();
            Status status = new Status();
            // In this branch only an emptied clone is written. The checked-out order keeps its
            // selections, is neither released nor cleared from the order manager, the line items
            // stay on the display, and the response carries the freshly constructed status.
            if (suppressNavigation && writeEmptyOrder)
            {
                //Write a copy of the order without any selections
                CustomerOrder emptyOrder = Manager.getOrderManager().cloneOrder(order);
                // Each selection of the clone is released before the list is cleared, as cancel
                // also does for active selections.
                for (MainSelection selection : emptyOrder.getSelections())
                {
                    selection.release();
                }
                emptyOrder.removeAllSelections();
                CustomerOrder.writeOrder(store, terminal, user, emptyOrder, Manager.getOrderBackupManager(), false, true, true);
            }
            else if (order.isSendable(store, false, !order.isQuickSale() || !order.isNew() || order.size() != 0 || Manager.getOrderManager().contains(order.getRemoteId()), status))
            {
                // Set when the order is merged into an existing open order; the send and the
                // clearing of the working order below are then skipped.
                boolean addedToExisting = false;
                // The duplicate-name check applies only to a new order with at least one
                // selection, unknown to the order manager, not a future order and with no
                // payments. An empty new order skips it and reaches the discard path below.
                if (order.isNew() && order.size() != 0 && !Manager.getOrderManager().contains(order.getRemoteId()) && !order.isFutureOrder() && order.getPaymentCount() == 0)
                {
                    //An open order with the same name exists: add to it if confirmed, otherwise ask for confirmation
                    Vector<CustomerOrder> openOrders = Manager.getOrderManager().getOpenOrders(order.getName());
                    if (!openOrders.isEmpty())
                    {
                        // Only a POST whose body is a CheckInOrder with the confirmation flag set
                        // merges; any other request, including a GET, gets the yes/no prompt
                        // instead.
                        if (uiRequest.isPost() && uiRequest.getMappable() instanceof CheckInOrder && ((CheckInOrder)uiRequest.getMappable()).isDuplicateOrderNameConfirmed())
                        {
                            // The current order is merged into the first open order with the same
                            // name; status is filled by the merge.
                            handleAddCurrentToOrder(store, terminal, user, openOrders.firstElement().getRemoteId(), status);
                            addedToExisting = true;
                        }
                        else
                        {
                            // The prompt replaces the status object, so the success check that
                            // follows runs against the prompt status rather than the sendability
                            // result.
                            status = Application.generatePromptFor("promptYesNo", "duplicateOrderNameConfirmed");
                            status.setMessage(ValvaZa.getResourceBundle().getString("DUPLICATE_ORDER_NAME_CONFIRM"));
                        }
                    }
                }
                // status here holds the sendability result, the merge result, or the prompt.
                if (status.isSuccess())
                {
                    Area area = (Area)order.getArea();
                    // Discard path: a new order with zero selections, unknown to the order
                    // manager, without payments and not merged has nothing to send. For example, a
                    // quick sale opened and checked in without items is released here and never
                    // written.
                    if (!addedToExisting && order.isNew() && order.size() == 0 && !Manager.getOrderManager().contains(order.getRemoteId()) && order.getPaymentCount() == 0)
                    {
                        //Nothing to send, discard the empty order
                        Manager.fireActivity(new ActivityEvent(13, order));
                        if (order.isQuickSale())
                        {
                            // Only a discarded quick sale calls decrementQuickSaleId; cancel does
                            // the same for quick sales the order manager does not hold.
                            CustomerOrder.decrementQuickSaleId(store);
                        }
                        order.release();
                        // Clearing the working order after release means the next request of any
                        // handler sees no checked-out order until a new checkout.
                        Manager.getOrderManager().setOrder(null);
                        if (user.isGranted("LOGOUT_AFTER_SEND"))
                        {
                            Application.generateLogout(status);
                        }
                    }
                    else
                    {
                        if (!addedToExisting)
                        {
                            // order now refers to the order returned by sendWorkingOrder, and the
                            // quick-sale and type checks below use that object.
                            order = Manager.sendWorkingOrder();
                            if (order.isQuickSale())
                            {
                                // The recorded last total includes gratuity, e.g. a total of 1500
                                // with 200 gratuity stores 1700.
                                CustomerOrder.setQSLastOrderTotal(order.getTotal() + order.getGratuity());
                            }
                            order.release();
                            Manager.getOrderManager().setOrder(null);
                        }
                        // When the order was merged, order still refers to the object read at the
                        // start, which was not released or cleared here.
                        if (!suppressNavigation)
                        {
                            // Logout takes priority; the next quick sale is only generated when
                            // the user lacks LOGOUT_AFTER_SEND.
                            if (user.isGranted("LOGOUT_AFTER_SEND"))
                            {
                                Application.generateLogout(status);
                            }
                            else if (order.isQuickSale() && !Boolean.parseBoolean(store.getParam("QS_ONE_ORDER_AT_A_TIME")))
                            {
                                // Reached only when QS_ONE_ORDER_AT_A_TIME does not parse as true;
                                // Boolean.parseBoolean gives false for null or any text other than
                                // "true" in any case, so a missing parameter still allows the next
                                // quick sale. An order of type -10 keeps that type for the next
                                // sale; all others use the configured quick-sale type.
                                if (order.getType() == -10)
                                {
                                    Application.generateNextQS(status, -10);
                                }
                                else
                                {
                                    Application.generateNextQS(status, Configuration.getQSOrderType());
                                }
                            }
                        }
                    }
                    // Runs after both the discard and the send paths, but not when sendability
                    // failed or the prompt was raised with a failing status.
                    Display.removeLineItems(store, terminal);
                }
            }
            // The response reflects whichever status is current: sendability failure, prompt,
            // merge result, or a status with logout or next-quick-sale added.
            return Application.generateResponseMessage(uiRequest, status);
        }
        finally
        {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Sends the currently checked out order if it matches the remote id and is sendable.
     * @return the resulting order.
     */
    public static CustomerOrder writeOrder(UIRequestEventMessage uiRequest, Store store, Terminal terminal, String remoteId, Status status)
    {
        // Returns null when nothing is checked out, the checked-out order unchanged when the
        // remote id differs or the order is not sent, and the order returned by sendWorkingOrder
        // when it is sent. Results are reported only through the caller's status.
        CustomerOrder order;
        Manager.getOrderManager().getOrderLock().lock();
        try
        {
            order = Manager.getOrderManager().getOrder();
            if (order != null && order.getRemoteId().equals(remoteId))
            {
                boolean quickSale = order.isQuickSale();
                boolean send = true;
                if (order.isSendable(store, false, !quickSale || !order.isNew() || order.size() != 0 || Manager.getOrderManager().contains(order.getRemoteId()), status))
                {
                    // Unlike checkIn, this duplicate-name check does not require selections or
                    // zero payments, and no discard of empty orders happens here.
                    if (order.isNew() && !Manager.getOrderManager().contains(order.getRemoteId()) && !order.isFutureOrder())
                    {
                        Vector<CustomerOrder> openOrders = Manager.getOrderManager().getOpenOrders(order.getName());
                        if (!openOrders.isEmpty())
                        {
                            if (uiRequest.isPost() && uiRequest.getMappable() instanceof CheckInOrder && ((CheckInOrder)uiRequest.getMappable()).isDuplicateOrderNameConfirmed())
                            {
                                handleAddCurrentToOrder(store, terminal, Manager.getUser(), openOrders.firstElement().getRemoteId(), status);
                            }
                            else
                            {
                                // This overload writes the prompt into the caller's status instead
                                // of replacing it, because the caller reads status after the
                                // method returns.
                                Application.generatePromptFor("promptYesNo", "duplicateOrderNameConfirmed", status);
                                status.setMessage(ValvaZa.getResourceBundle().getString("DUPLICATE_ORDER_NAME_CONFIRM"));
                                // With send false the order stays checked out and unsent, and the
                                // prompt status tells the client to confirm.
                                send = false;
                            }
                        }
                    }
                    if (send)
                    {
                        // Reached when there is no duplicate name or after a confirmed merge, so a
                        // merged order is also passed to sendWorkingOrder here.
                        order = Manager.sendWorkingOrder();
                    }
                }
            }
        }
        finally
        {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return order;
    }

    /**
     * Sends the currently checked out order and processes it with the server.
     * @return the resulting order.
     */
    private static CustomerOrder writeOrderToServer(UIRequestEventMessage uiRequest, Store store, Terminal terminal, String remoteId, Status status)
    {
        CustomerOrder order;
        Manager.getOrderManager().getOrderLock().lock();
        try
        {
            order = Manager.getOrderManager().getOrder();
            if (order != null && order.getRemoteId().equals(remoteId))
            {
                // writeOrder repeats the null and remote-id checks and takes the lock again on
                // this thread.
                order = writeOrder(uiRequest, store, terminal, remoteId, status);
                // Server processing runs only when the write succeeded; a failed sendability test
                // or a pending prompt leaves the server untouched.
                if (status.isSuccess())
                {
                    try
                    {
                        Manager.getOrderManager().process(true);
                    }
                    catch (Exception e)
                    {
                        // A processing exception is logged and turned into an error status with
                        // the server communication message; the order from writeOrder is still
                        // returned.
                        Log.e(e);
                        status.setError(true);
                        status.setMessage(ResourceBundle.getInstance().getString("SERVER_COMM_ERROR"));
                    }
                }
            }
        }
        finally
        {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return order;
    }

    /**
     * Checks whether the currently checked out order has changes compared to its backup.
     * @return a map with the isUpdated boolean.
     */
    private static UIResponseEventMessage isUpdated(UIRequestEventMessage uiRequest, String remoteId)
    {
        Manager.getOrderManager().getOrderLock().lock();
        try
        {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order == null)
            {
                return Application.generateResponseMessage(uiRequest, new Status(true, 0, "Use checkout endpoint to check out an order before moving to the next order."));
            }
            if (!order.getRemoteId().equals(remoteId))
            {
                return Application.generateResponseMessage(uiRequest, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
            }
            // isUpdated is true when any of four tests holds: the backup manager reports a change
            // with all five flags set, any main selection was deleted, any discount was deleted,
            // or payments were updated. The || stops at the first true test, so later queries may
            // not run.
            Map map = new HashMap<>();
            map.put("isUpdated",
                    Manager.getOrderBackupManager().isUpdated(order, true, true, true, true, true)
                    || Manager.getOrderBackupManager().getDeletedMainSelections(order).hasMoreElements()
                    || Manager.getOrderBackupManager().getDeletedDiscounts(order).hasMoreElements()
                    || Manager.getOrderBackupManager().hasUpdatedPayments(order));
            return Application.generateResponseMessage(uiRequest, new MappableMap(map));
        }
        finally
        {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

   /**
     * Increase price for all checked out selection by "percent"
     * @param percent as percentage. e.g. percent = 10, means prices will go up by 10%.
     * @return the updated order.
     */
    private static UIResponseEventMessage increasePrice(UIRequestEventMessage uiRequest, Store store, String remoteId, String percent)
    {
        CustomerOrder order;
        Manager.getOrderManager().getOrderLock().lock();
        try
        {
            order = Manager.getOrderManager().getOrder();
            if (order == null)
            {
                return Application.generateResponseMessage(uiRequest, new Status(true, 0, "Use checkout endpoint to check out an order before moving to the next order."));
            }
            if (order.getRemoteId().equals(remoteId))
            {
                for (MainSelection msel : order.getActiveSelections())
                {
                    // Example: price 1999 with percent "10" gives 1999 * 110 = 219890 as a long,
                    // 2198.9 after dividing by 100.0, and 2199 after rounding. A negative percent
                    // lowers prices, e.g. "-10" applies 90%.
                    long price = msel.getPrice();
                    // percent is parsed inside the loop, so with no active selections a
                    // non-numeric value is never parsed; otherwise NumberFormatException
                    // propagates and the finally block still releases the lock, after any earlier
                    // selections were already repriced.
                    long percentLong = Long.parseLong(percent);
                    double tempResult = price * (percentLong + 100L);
                    double actual = tempResult / 100.0;
                    msel.setPrice(Math.round(actual));
                    // One activity event is fired for each repriced selection.
                    Manager.fireActivity(new ActivityEvent(41, msel, Manager.getUser()));

                }
                // The customer display total is refreshed once after all prices change, and the
                // response is a full Order view built against the backup.
                Display.displayTotalDue(store, order, Manager.getOrderBackupManager());
                return Application.generateResponseMessage(uiRequest, new Order(store, order, Manager.getOrderBackupManager()));
            }
            return Application.generateResponseMessage(uiRequest, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
        }
        finally
        {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Reverses what was ordered since the backup: each changed selection's current quantity is
     * taken back and its backup quantity ordered again, then backup quantities of deleted
     * selections are ordered again.
     */
    private static void undoOrderedSelections(CustomerOrder order)
    {
        for (MainSelection selection : order.getSelections())
        {
            if (Manager.getOrderBackupManager().isUpdated(
                    selection,
                    false,
                    false,
                    false,
                    true,
                    false,
                    false,
                    true,
                    true,
                    true))
            {
                // The backup is fetched before any reversal so the re-order below uses the
                // quantity recorded in the backup.
                MainSelection backupSelection = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);

                //Remove the quantity so we can reverse any removals
                order(selection, -(int)Math.round(selection.getQuantity() * 100 * selection.getMultiplierForCalculation()));

                //If a backup selection exists, re-add the quantity
                if (backupSelection != null)
                {
                    // Quantities are scaled by 100 and the multiplier: a selection now at 3 with
                    // multiplier 1.5 was reversed by -450, and a backup of 2 re-orders +300.
                    order(backupSelection, (int)Math.round(backupSelection.getQuantity() * 100 * backupSelection.getMultiplierForCalculation()));
                }

                //If this selection is a sacoa selection, cancel it
                if (selection instanceof SacoaSelection)
                {
                    ((SacoaSelection)selection).cancel(Manager.getStore(), Manager.getUser());
                }
            }
        }

        //Re-add the backup quantities of deleted selections
        for (Enumeration e = Manager.getOrderBackupManager().getDeletedMainSelections(order); e.hasMoreElements();)
        {
            // Deleted selections have no current quantity to reverse, so only their backup
            // quantity is ordered again.
            Selection selection = (Selection)e.nextElement();
            Selection backupSelection = Manager.getOrderBackupManager().getBackupOrderSelection(selection);

            if (backupSelection != null)
            {
                order(backupSelection, (int)Math.round(backupSelection.getQuantity() * 100 * backupSelection.getMultiplierForCalculation()));
            }
            if (backupSelection instanceof SacoaSelection)
            {
                // deleted sacoa selections are left unhandled
            }
        }

        //Deleted discounts are not handled

    }

    /**
     * Cancels the current order regardless of its remote id.
     * @return true if an order was cancelled, false if no order was checked out.
     */
    private static UIResponseEventMessage cancel(UIRequestEventMessage uiRequest, Store store, Terminal terminal)
    {
        // Passing null skips the remote-id check, so whatever order is checked out is cancelled.
        return cancel(uiRequest, store, terminal, null);
    }

    /**
     * Cancels the current order if the remote id matches or is null.
     * @return true if an order was cancelled, false if no order was checked out.
     */
    private static UIResponseEventMessage cancel(UIRequestEventMessage uiRequest, Store store, Terminal terminal, String remoteId)
    {
        Manager.getOrderManager().getOrderLock().lock();
        try
        {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order == null)
            {
                // With no order checked out the answer is a false boolean, not an error status.
                return Application.generateResponseMessage(uiRequest, new MappableBoolean(false));
            }
            if (remoteId != null && !remoteId.equals(order.getRemoteId()))
            {
                return Application.generateResponseMessage(uiRequest, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
            }
            // The same activity event is fired when checkIn discards an empty order.
            Manager.fireActivity(new ActivityEvent(13, order));

            // Changes since the backup are reversed on every terminal type, before the kiosk-only
            // emptying below.
            undoOrderedSelections(order);
            boolean failed = false;

            //If we are a kiosk and the order has selections, remove them and void any payments
            if (terminal.isKiosk() && order.size() != 0)
            {
                try
                {
                    OrderPaymentInfo orderPaymentInfo = null;
                    if (order.getPaymentCount() != 0)
                    {
                        //Before clearing payments, create an object containing payment information, so we can use it for voiding payments afterwards
                        orderPaymentInfo = new OrderPaymentInfo(store, order);
                    }

                    //Reverse and release all active selections
                    for (Iterator<MainSelection> i = order.getActiveSelections().iterator(); i.hasNext();)
                    {
                        MainSelection mainSelection = i.next();
                        // Uses the absolute quantity, unlike undoOrderedSelections, which uses the
                        // signed quantity.
                        order(mainSelection, -(int)Math.round(mainSelection.getAbsoluteQuantity() * 100 * mainSelection.getMultiplierForCalculation()));
                        mainSelection.release();
                    }
                    order.removeAllSelections();

                    //Write the emptied order
                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));
                    // The backup manager is pointed at the same written order that the order
                    // manager now holds.
                    Manager.getOrderBackupManager().setOrder(order);

                    //Void any payments associated with our order
                    if (orderPaymentInfo != null)
                    {
                        //Iterate over a copy of the order's payments
                        ArrayList<com.valvaza.Payment> copy = new ArrayList<com.valvaza.Payment>();
                        for (Iterator<com.valvaza.Payment> i = order.getPayments().iterator(); i.hasNext();)
                        {
                            copy.add(i.next());
                        }

                        for (Iterator<com.valvaza.Payment> i = copy.iterator(); i.hasNext();)
                        {
                            com.valvaza.Payment payment = i.next();

                            PaymentInfo paymentInfo = null;
                            // Each payment is matched by remote id against the information
                            // captured before the write; payments with no match are left as they
                            // are.
                            for (Iterator<PaymentInfo> k = orderPaymentInfo.getPayments().iterator(); k.hasNext();)
                            {
                                PaymentInfo current = k.next();
                                if (current.getRemoteId().equals(payment.getRemoteId()))
                                {
                                    paymentInfo = current;
                                    break;
                                }
                            }
                            if (paymentInfo != null)
                            {
                                UIRequestEventMessage uiRequestEventMessage = new UIRequestEventMessage();
                                uiRequestEventMessage.setMappable(paymentInfo);
                                PaymentRest.cancel(uiRequestEventMessage, store, terminal, false);
                                // order is re-read from the order manager after each cancel, so
                                // the close check below sees the manager's current order.
                                order = Manager.getOrderManager().getOrder();
                            }
                        }
                    }

                    //Close the order if it is not a future order and has a balance due of zero
                    if (!order.isFutureOrder() && order.getBalanceDue() == 0)
                    {
                        // The closed order is written again and set as the working order before it
                        // is released below.
                        order.close();
                        order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));
                    }
                }
                catch (Exception e)
                {
                    // A failure while emptying the order or voiding payments is logged and reported
                    // as an error. The order is still released below.
                    Log.e(e);
                    // failed only changes the response; the order is still released and cleared
                    // below.
                    failed = true;
                }
            }

            //Release our resources
            order.release();
            // Cleared even after a failure, so no order is left checked out after cancel.
            Manager.getOrderManager().setOrder(null);
            Manager.resetDoNoSendOnPay();

            // Checked after the working order is cleared: a quick sale whose remote id the order
            // manager does not hold calls decrementQuickSaleId, as with a discarded quick sale in
            // checkIn.
            if (!Manager.getOrderManager().contains(order.getRemoteId()) && order.isQuickSale())
            {
                CustomerOrder.decrementQuickSaleId(Manager.getStore());
            }
            Display.removeLineItems(store, terminal);
            // A kiosk failure yields an error status; otherwise a true boolean, also for non-kiosk
            // terminals and empty orders.
            return Application.generateResponseMessage(uiRequest, failed ? new Status(true, 0, "The order could not be cancelled.") : new MappableBoolean(true));
        }
        finally
        {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

}
