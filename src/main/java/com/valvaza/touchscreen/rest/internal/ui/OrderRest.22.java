/*
 * Handles touchscreen order requests that add a deposit to the working order and that void gift
 * card, deposit, delivery charge, rounding, Sacoa, percentage, donation and overage selections.
 * addDeposit holds the order manager's lock for its whole run and creates a working order when
 * none exists. It writes the order to the database under the order safe's write lock keyed by the
 * order's remote id, then stores the result as both the working order and the backup copy. Gift
 * card and deposit voids first cancel the amount remotely, set the selection price to 0 and
 * rewrite the order the same way. The other voids check permission and an optional reason, log an
 * OrderActivityLog, then remove and release the selection, changing only the in-memory order.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.codename1.io.Log;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.Contact;
import com.valvaza.OrderActivityLog;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.terminal.TerminalClient;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.CustomerClient;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.DeliveryChargeSelection;
import com.valvaza.touchscreen.DepositSelection;
import com.valvaza.touchscreen.DonationSelection;
import com.valvaza.touchscreen.GiftCardSelection;
import com.valvaza.touchscreen.GiftClient;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.OverageSelection;
import com.valvaza.touchscreen.Payment;
import com.valvaza.touchscreen.PaymentClient;
import com.valvaza.touchscreen.PercentageSelection;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.RoundingSelection;
import com.valvaza.touchscreen.SacoaSelection;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreManager;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.ui.Deposit;
import com.valvaza.touchscreen.ui.Order;
import java.util.Hashtable;
import java.util.Map;

/**
 * Provides a class for UI Requests.
 */
public class OrderRest extends CustomerOrderRest {

    /**
     * Adds deposit selection.
     */
    private static UIResponseEventMessage addDeposit(UIRequestEventMessage eventMessage, Store store, Terminal terminal,
                                                     String targetOrderId) throws Exception {
        // This stays null while every check passes, and the deposit work below runs only while it
        // is still null; each exit path sets it before the single return at the end.
        UIResponseEventMessage returnEventMessage = null;
        ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
        User user = Manager.getUser();

        // This one Status collects the permission refusal and any reason the deposit could not be
        // added, and in those cases it is sent back as the response.
        Status status = new Status();
        ObjectSafe orderSafe;
        // If permission is refused, isGranted fills status and that status is returned unchanged
        // by the final else.
        if (eventMessage.isGranted(store, "ADD_BALANCE_DEPOSITS", status)) {
            // A payload that is not a Deposit is rejected with the generic "Invalid request."
            // error.
            if (eventMessage.getMappable() instanceof Deposit) {
                Deposit deposit = (Deposit)eventMessage.getMappable();

                // If deposit has a zero or negative amount and are not allowed to create an order for it, return an error.
                if (deposit.getAmount() <= 0 && !Boolean.parseBoolean(store.getParam("CREATE_ORDER_FOR_ZERO_DEPOSIT"))) {
                    // Boolean.parseBoolean yields false for a missing or non-"true" parameter. An
                    // amount of 0 with CREATE_ORDER_FOR_ZERO_DEPOSIT unset ends here, while with
                    // it set to "true" the request falls through and an order without any deposit
                    // selection is written.
                    returnEventMessage = Application.generateResponseMessage(eventMessage, Application.generateErrorStatus("Invalid request."));
                }
                else {
                    // Lock on order manager so that only one action can be done on the working order at a time.
                    Manager.getOrderManager().getOrderLock().lock();
                    // The try starts right after lock(), so the finally below always unlocks a
                    // lock that was actually taken, whichever branch or exception ends the block.
                    try {
                        // This is captured before a new order may be created. It is later passed
                        // to writeOrder and decides whether a failed deposit must discard the
                        // order created here.
                        boolean existingWorkingOrder = Manager.getOrderManager().hasWorkingOrder();
                        CustomerOrder order;

                        // Get the existing working order if there is one.
                        if (existingWorkingOrder) {
                            // The existing working order is reused for the deposit instead of
                            // starting a new one.
                            order = Manager.getOrderManager().getOrder();

                            // If target order id is not null (optional input), validate if target order has the same id...
                            if (targetOrderId == null || order.getRemoteId().equals(targetOrderId)) {
                                // A null targetOrderId or a matching remote id lets the request
                                // continue. A mismatch returns UNAUTHORIZED and leaves the working
                                // order untouched.
                                returnEventMessage = null;
                            }
                            else {
                                returnEventMessage = Application.generateResponseMessage(eventMessage, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                            }
                        }
                        // ...if not, create a new order.
                        else {
                            // A new order is made only when no working order exists, so
                            // targetOrderId is not checked in this branch.
                            order = Manager.newOrder();
                            order.setName(resourceBundle.getString("DEPOSIT"));
                            order.setSeats(0);
                            order.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE")));
                            // The order returned by setOrder replaces the local reference, and
                            // that instance is the one registered with the backup manager and
                            // passed to the activity event.
                            order         = Manager.getOrderManager().setOrder(order, false);
                            Manager.getOrderBackupManager().setOrder(order);
                            Manager.fireActivity(new ActivityEvent(4, order));
                        }

                        // Only continue when the target order check passed.
                        if (returnEventMessage == null) {
                            // If deposit amount is specified...
                            if (deposit.getAmount() > 0) {
                                // Add deposit selection to order...
                                DepositSelection selection = CustomerOrder.addDeposit(store, terminal, user, order, deposit.getCustomerId(), deposit.getCustomerName(), deposit.getAmount(), deposit.getReference(), status);
                                // A null selection means CustomerOrder.addDeposit failed and left
                                // its reason in status.
                                if (selection != null) {
                                    // The order safe is fetched only after the selection was
                                    // added; its write lock is keyed by the order's remote id.
                                    orderSafe = Manager.getOrderManager().getOrderSafe();

                                    // Add selection to order...
                                    addSelection(store, order, selection, true, true, status);

                                    // The printer manager runs before the database write and
                                    // outside the order write lock.
                                    Manager.runPrinterManager();
                                    // Now lock on order to ensure the order is safe and write the deposit order to database...
                                    orderSafe.lockWriteLock(order.getRemoteId());
                                    // The write lock covers writeOrder and both setOrder calls, so
                                    // the database copy, working order and backup copy are
                                    // replaced together. The finally releases the lock even if
                                    // writeOrder throws.
                                    try {
                                        // Write order to database.
                                        order         = CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, existingWorkingOrder);
                                        // writeOrder's result becomes the working order first and
                                        // then the backup copy.
                                        order         = Manager.getOrderManager().setOrder(order);
                                        Manager.getOrderBackupManager().setOrder(order);
                                    }
                                    finally {
                                        orderSafe.unlockWriteLock(order.getRemoteId());
                                    }

                                    // Get selection from order using remote id because the database reference may have changed during the write from the previous selection instance.
                                    selection = (DepositSelection)order.getSelection(selection.getRemoteId());

                                    // The response wraps the written order in a UI Order built
                                    // together with the backup manager.
                                    returnEventMessage = Application.generateResponseMessage(eventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                                }
                                else if (!existingWorkingOrder) {
                                    // A failed deposit on an order created just for it releases
                                    // that order and clears the working order, so the empty
                                    // deposit order does not stay behind; status explains the
                                    // failure.
                                    order.release();
                                    Manager.getOrderManager().setOrder(null);
                                    returnEventMessage = Application.generateResponseMessage(eventMessage, status);
                                }
                                else {
                                    // When the working order already existed, it is kept as is and
                                    // only the failure status is returned.
                                    returnEventMessage = Application.generateResponseMessage(eventMessage, status);
                                }
                            }
                            else {
                                // This branch is reached only for a zero or negative amount that
                                // CREATE_ORDER_FOR_ZERO_DEPOSIT allowed. It writes the order with
                                // no deposit selection, using the same print, lock and write
                                // sequence as above.
                                orderSafe = Manager.getOrderManager().getOrderSafe();
                                Manager.runPrinterManager();
                                // Now lock on order to ensure the order is safe and write the empty deposit order to database...
                                orderSafe.lockWriteLock(order.getRemoteId());
                                try {
                                    // Write order to database.
                                    order = CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, existingWorkingOrder);
                                    order = Manager.getOrderManager().setOrder(order);

                                    Manager.getOrderBackupManager().setOrder(order);
                                }
                                finally {
                                    orderSafe.unlockWriteLock(order.getRemoteId());
                                }

                                // The caller gets the written order even though no deposit
                                // selection was added to it.
                                returnEventMessage = Application.generateResponseMessage(eventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                            }
                        }
                    }
                    finally {
                        // The order manager lock is released last, so creating, adding and writing
                        // run as one action on the working order.
                        Manager.getOrderManager().getOrderLock().unlock();
                    }
                }
            }
            else {
                // This is the same error response used for the zero-amount rejection above.
                returnEventMessage = Application.generateResponseMessage(eventMessage, Application.generateErrorStatus("Invalid request."));
            }
        }
        else {
            returnEventMessage = Application.generateResponseMessage(eventMessage, status);
        }

        return returnEventMessage;
    }

    /**
     * Voids gift card selection.
     */
    private static void voidSelection(UIRequestEventMessage eventMessage, Store store, Terminal terminal, CustomerOrder order, GiftCardSelection selection, Status status) throws Exception {
        User user = Manager.getUser();
        ObjectSafe orderSafe;

        // Nothing is done without VOID_GIFT_CARD, and status then holds the refusal.
        if (eventMessage.isGranted(store, "VOID_GIFT_CARD", status)) {
            // The order is rewritten only after a successful gift card void. By then voidGiftCard
            // has set the selection price to 0, so the written order keeps the selection at a zero
            // price rather than dropping it.
            if (voidGiftCard(store, terminal, selection, status)) {
                orderSafe = Manager.getOrderManager().getOrderSafe();
                Manager.runPrinterManager();
                // Lock on order to ensure the order is safe...
                orderSafe.lockWriteLock(order.getRemoteId());
                try {
                    // The last writeOrder argument is true because this order is already the
                    // working order; its result becomes the working order and then the backup
                    // copy.
                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                    Manager.getOrderBackupManager().setOrder(order);
                }
                finally {
                    orderSafe.unlockWriteLock(order.getRemoteId());
                }
            }
        }
    }

    /**
     * Voids gift card.
     */
    private static boolean voidGiftCard(Store store, Terminal terminal, GiftCardSelection selection, Status status) throws Exception {
        // Success is decided by payment approval. A true result is also returned when no gift
        // service URL is configured, and either way the selection price is then set to 0.
        boolean success = false;

        ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
        String url = null;
        User user = Manager.getUser();
        Hashtable<String, String> params = new Hashtable<String, String>();
        // The payment is built from the selection's order. For example, a selection price of 2500
        // gives a payment with subtotal 2500 and surcharge, gratuity and tip all 0.
        Payment paymentClone = Manager.getOrderManager().newPayment((CustomerOrder)selection.getOrder());
        paymentClone.setSubTotal(selection.getPrice());
        paymentClone.setSurcharge(0L);
        paymentClone.setGratuity(0L);
        paymentClone.setTip(0L);
        paymentClone.setType(4);
        // The selection's description is used as the payment number, and its reference number is
        // copied next so that the cancel call receives both.
        paymentClone.setNumber(selection.getDescription());
        paymentClone.setCreatedBy(user);
        paymentClone.setTerminal(terminal);
        paymentClone.setReferenceNumber(selection.getReferenceNumber());

        // Cancel through the payment terminal when it handles gift cards, otherwise through the gift service.
        if (terminal.isSupportedByPaymentTerminal(store, 4)) {
            // An empty Contact is passed to the terminal cancel call.
            Contact contact = new Contact();
            // The terminal client is looked up by the payment's payment terminal. A null client
            // sets response code "1" and a message naming the terminal, with no cancel attempted.
            TerminalClient terminalClient = Manager.getTerminalClient(store, paymentClone.getPaymentTerminal());
            if (terminalClient != null) {
                if (!terminalClient.cancel(store, terminal, paymentClone, contact)) {
                    // When cancel returns false but the response code still reads "0", the code is
                    // changed to "1". A null code is left as it is.
                    if (paymentClone.getResponseCode() != null && paymentClone.getResponseCode().equals("0")) {
                        paymentClone.setResponseCode("1");
                    }
                }
            }
            else {
                paymentClone.setResponseCode("1");
                paymentClone.setResponseMsg("Payment Terminal on " + paymentClone.getTerminal().getName() + " not found.");
            }

            // The payment's approval, not cancel's return value, decides success on the payment
            // terminal path.
            if (paymentClone.isApproved()) {
                success = true;
            }
            else {
                status.setError(true);
                status.setMessage(paymentClone.getResponseMsg());
            }
        }
        else {
            // The gift service URL is looked up with the same type code set on the payment above.
            url = PaymentClient.getPaymentTypeUrl(store, 4);
            // A null or empty URL counts as success with no remote call, so the selection price is
            // still set to 0 below.
            if (url == null || url.length() <= 0) {
                success = true;
            }
            else {
                GiftClient giftClient = new GiftClient();
                try {
                    // The gift service's status is copied into the caller's status; when it
                    // reports success, the payment's approval then sets success.
                    status.copyProperties(giftClient.cancel(url, params, store, paymentClone));
                    if (status.isSuccess()) {
                        success = paymentClone.isApproved();
                        // Unless the cancel was approved and DO_NOT_SHOW_APPROVAL is "true",
                        // status gets the payment's response message and its error flag is set;
                        // success itself is not changed here.
                        if (!paymentClone.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL"))) {
                            status.setError(true);
                            status.setMessage(paymentClone.getResponseMsg());
                        }
                    }
                    else {
                        status.setMessage(paymentClone.getResponseMsg());
                    }
                }
                catch (Exception e) {
                    // Any exception from the gift call is logged and status gets the localized
                    // PAYMENT_ERROR text. An email with the store name, the terminal name and id
                    // when a terminal is present, and the URL is queued to the configured
                    // exception address.
                    Log.e(e);
                    status.setError(true);
                    status.setMessage(resourceBundle.getString("PAYMENT_ERROR"));
                    Log.p("******************************");
                    Log.p("Process Gift Failure: URL=" + url);
                    Log.p("******************************");
                    Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", store.getExtendedName() + ": Process Gift failed." + (terminal == null ? "" : ": " + terminal.getName() + " (ID: " + terminal.getId() + ")"), "URL=" + url + ", IP=" + "N/A");
                    success = false;
                }
            }
        }

        // Update calling selection amount.
        if (success) {
            // Setting the price to 0 is the only change made to the order here; the calling
            // voidSelection writes it to the database.
            selection.setPrice(0L);
        }

        if (paymentClone != null) { paymentClone.release(); }

        return success;
    }

    /**
     * Voids deposit selection.
     */
    private static void voidSelection(UIRequestEventMessage eventMessage, Store store, Terminal terminal, CustomerOrder order, DepositSelection selection, Status status) throws Exception {
        User user = Manager.getUser();
        ObjectSafe orderSafe;

        // Without VOID_DEPOSIT nothing changes and status holds the refusal.
        if (eventMessage.isGranted(store, "VOID_DEPOSIT", status)) {
            // As with gift cards, the deposit selection stays on the order at a zero price, and
            // the order is rewritten under the write lock only after a successful void.
            if (voidDeposit(store, terminal, selection, status)) {
                orderSafe = Manager.getOrderManager().getOrderSafe();
                Manager.runPrinterManager();
                // Lock on order to ensure the order is safe...
                orderSafe.lockWriteLock(order.getRemoteId());
                try {
                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                    Manager.getOrderBackupManager().setOrder(order);
                }
                finally {
                    orderSafe.unlockWriteLock(order.getRemoteId());
                }
            }
        }
    }

    /**
     * Voids deposit.
     */
    private static boolean voidDeposit(Store store, Terminal terminal, DepositSelection selection, Status status) {
        // Unlike voidGiftCard, there is no payment terminal path: deposits are voided only through
        // the service at the payment type URL. The payment is built only when that URL exists.
        boolean success = false;

        ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
        String url = null;
        User user = Manager.getUser();
        Map<String, String> params = new Hashtable<String, String>();
        Payment paymentClone = null;
        CustomerClient customerClient;

        try {
            // The URL is looked up with payment type code 7, while the payment built below uses
            // type -1.
            url = PaymentClient.getPaymentTypeUrl(store, 7);
        }
        catch (Exception e) {
            // A failed URL lookup returns false at once with the exception message in status; the
            // selection is not changed and no payment exists to release.
            status.setError(true);
            status.setMessage(e.getMessage());
            url = null;
            return false;
        }

        // A null or empty URL counts as success without a remote call.
        if (url == null || url.length() <= 0) {
            success = true;
        }
        else {
            customerClient = new CustomerClient();
            paymentClone = Manager.getOrderManager().newPayment((CustomerOrder)selection.getOrder());
            paymentClone.setSubTotal(selection.getPrice());
            paymentClone.setSurcharge(0L);
            paymentClone.setGratuity(0L);
            paymentClone.setTip(0L);
            paymentClone.setType(-1);
            paymentClone.setCreatedBy(user);
            paymentClone.setTerminal(terminal);
            // The request sends the store id, the creator's id, the deposit's ref id, and "true"
            // or "false" for whether the current user holds
            // VOID_DEPOSIT_NOT_ENOUGH_FUNDS_AVAILABLE.
            params.put("STORE_ID", "" + store.getId());
            params.put("CREATED_BY", "" + paymentClone.getCreatedBy().getId());
            params.put("DEPOSIT_ID", "" + selection.getRefId());
            params.put("VOID_DEPOSIT_NOT_ENOUGH_FUNDS_AVAILABLE", Boolean.valueOf(user.isGranted(store, "VOID_DEPOSIT_NOT_ENOUGH_FUNDS_AVAILABLE")).toString());
            try {
                // The service status is copied into status; on success, the payment's approval
                // decides the result.
                status.copyProperties(customerClient.voidDeposit(url, params, store, paymentClone));
                if (status.isSuccess()) {
                    success = paymentClone.isApproved();
                    // Unlike voidGiftCard, only the message is set here and the error flag is left
                    // as the service returned it.
                    if (!paymentClone.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL"))) {
                        status.setMessage(paymentClone.getResponseMsg());
                    }
                }
                else {
                    status.setMessage(paymentClone.getResponseMsg());
                    success = false;
                }
            }
            catch (Exception e) {
                // An exception is logged and reported as the localized PAYMENT_ERROR text; no
                // email is sent on this path.
                Log.e(e);
                status.setError(true);
                status.setMessage(resourceBundle.getString("PAYMENT_ERROR"));
                success = false;
            }
        }
        // Update calling selection amount.
        if (success) {
            selection.setPrice(0L);
        }

        // paymentClone is null when no URL was configured, so there is nothing to release then.
        if (paymentClone != null) { paymentClone.release(); }

        return success;
    }

    /**
     * Void delivery charge selection from order.
     */
    private static void voidSelection(UIRequestEventMessage eventMessage, Store store, Terminal terminal, CustomerOrder order, DeliveryChargeSelection selection, Status status) throws Exception {
        // Check permission...
        User user = Manager.getUser();
        // When the request was forced by another user, that user's id goes into the manager column
        // of the activity log; otherwise -1 is written.
        User manager = eventMessage.getForcedByUser(store);
        // If VOID_DELIVERY_CHARGE is refused, status holds the refusal and the order is left as it
        // is.
        if (eventMessage.isGranted(store, "VOID_DELIVERY_CHARGE", status)) {
            // A reason is required only when REMOVE_MAIN_SELECTION_COMMENTS is "true". In that
            // case a null reason leaves the order unchanged and status is set to ask for one.
            String comment = getReason(eventMessage);
            // If a reason is required but none was given, prompt for one.
            if (Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && comment == null) {
                Application.generatePromptForReason(status);
            }
            else {
                // Write activity...
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), (manager == null ? -1L : manager.getId()), 8, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), comment));
                // remove selection from order...
                order.remove(selection);
                // The log entry was built from the selection's charge and name before removal; the
                // selection is released only after it has left the order.
                selection.release();
            }
        }
    }

    /**
     * Void rounding selection from order.
     */
    private static void voidSelection(UIRequestEventMessage eventMessage, Store store, Terminal terminal, CustomerOrder order, RoundingSelection selection, Status status) throws Exception {
        // This is true when the backup manager holds no copy of the selection. The || then skips
        // isGranted, so no VOID_ROUNDING_SELECTION permission is needed and status is not touched
        // by that check.
        boolean hasNoPermissionWhenVoidingMainSelection = Manager.getOrderBackupManager().getBackupOrderSelection(selection) == null;
        // Check permission...
        User user = Manager.getUser();
        User manager = eventMessage.getForcedByUser(store);
        if (hasNoPermissionWhenVoidingMainSelection || eventMessage.isGranted(store, "VOID_ROUNDING_SELECTION", status)) {
            String comment = getReason(eventMessage);
            // If a reason is required but none was given, prompt for one.
            if (Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && comment == null) {
                Application.generatePromptForReason(status);
            }
            else {
                // Write activity...
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), (manager == null ? -1L : manager.getId()), 21, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), comment));
                // remove selection from order...
                order.remove(selection);
                // Removal follows the same log, remove and release order as the delivery charge
                // void.
                selection.release();
            }
        }
    }

    /**
     * Void Sacoa selection from order.
     */
    private static void voidSelection(UIRequestEventMessage eventMessage, Store store, Terminal terminal, CustomerOrder order, SacoaSelection selection, Status status) throws Exception {
        // Check permission...
        User user = Manager.getUser();
        User manager = eventMessage.getForcedByUser(store);
        // Without VOID_SACOA_SELECTION there is no permission bypass here, unlike the rounding,
        // percentage, donation and overage voids.
        if (eventMessage.isGranted(store, "VOID_SACOA_SELECTION", status)) {
            String comment = getReason(eventMessage);
            // If a reason is required but none was given, prompt for one.
            if (Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && comment == null) {
                Application.generatePromptForReason(status);
            }
            else if (selection.cancel(store, (manager == null ? user : manager))) {
                // Write activity...
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), (manager == null ? -1L : manager.getId()), 22, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), comment));
                // remove selection from order...
                order.remove(selection);
                // These steps run only when selection.cancel returned true. That call is given the
                // forcing user if there is one, otherwise the current user. On false nothing is
                // logged or removed.
                selection.release();
            }
        }
    }

    /**
     * Void percent selection from order.
     */
    private static void voidSelection(UIRequestEventMessage eventMessage, Store store, Terminal terminal, CustomerOrder order, PercentageSelection selection, Status status) throws Exception {
        // As with rounding, a selection with no backup copy is voided without the
        // VOID_PERCENTAGE_SELECTION check.
        boolean hasNoPermissionWhenVoidingMainSelection = Manager.getOrderBackupManager().getBackupOrderSelection(selection) == null;
        // Check permission...
        User user = Manager.getUser();
        User manager = eventMessage.getForcedByUser(store);
        if (hasNoPermissionWhenVoidingMainSelection || eventMessage.isGranted(store, "VOID_PERCENTAGE_SELECTION", status)) {
            String comment = getReason(eventMessage);
            // If a reason is required but none was given, prompt for one.
            if (Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && comment == null) {
                Application.generatePromptForReason(status);
            }
            else {
                // Write activity...
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), (manager == null ? -1L : manager.getId()), 14, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), comment));
                // remove selection from order...
                order.remove(selection);
                // The activity log records the selection's charge before it is removed and
                // released.
                selection.release();
            }
        }
    }

    /**
     * Void donation selection from order.
     */
    private static void voidSelection(UIRequestEventMessage eventMessage, Store store, Terminal terminal, CustomerOrder order, DonationSelection selection, Status status) throws Exception {
        // A donation with no backup copy skips the VOID_DONATION_SELECTION check through the same
        // short-circuit.
        boolean hasNoPermissionWhenVoidingMainSelection = Manager.getOrderBackupManager().getBackupOrderSelection(selection) == null;
        // Check permission...
        User user = Manager.getUser();
        User manager = eventMessage.getForcedByUser(store);
        if (hasNoPermissionWhenVoidingMainSelection || eventMessage.isGranted(store, "VOID_DONATION_SELECTION", status)) {
            String comment = getReason(eventMessage);
            // If a reason is required but none was given, prompt for one.
            if (Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && comment == null) {
                Application.generatePromptForReason(status);
            }
            else {
                // Write activity...
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), (manager == null ? -1L : manager.getId()), 19, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), comment));
                // remove selection from order...
                order.remove(selection);
                // The donation is released only after the log entry is added and the selection has
                // been removed from the order.
                selection.release();
            }
        }
    }

    /**
     * Void overage selection from order.
     */
    private static void voidSelection(UIRequestEventMessage eventMessage, Store store, Terminal terminal, CustomerOrder order, OverageSelection selection, Status status) throws Exception {
        // An overage selection with no backup copy skips the VOID_OVERAGE_SELECTION check.
        boolean hasNoPermissionWhenVoidingMainSelection = Manager.getOrderBackupManager().getBackupOrderSelection(selection) == null;
        // Check permission...
        User user = Manager.getUser();
        User manager = eventMessage.getForcedByUser(store);
        if (hasNoPermissionWhenVoidingMainSelection || eventMessage.isGranted(store, "VOID_OVERAGE_SELECTION", status)) {
            String comment = getReason(eventMessage);
            // If a reason is required but none was given, prompt for one.
            if (Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && comment == null) {
                Application.generatePromptForReason(status);
            }
            else {
                // Write activity...
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), (manager == null ? -1L : manager.getId()), 20, 1, 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), comment));
                // remove selection from order...
                order.remove(selection);
                // As in the other voids, the order is changed only in memory here; nothing in this
                // method writes it to the database.
                selection.release();
            }
        }
    }
}
