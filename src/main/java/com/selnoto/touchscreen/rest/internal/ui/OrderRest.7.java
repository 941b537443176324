package com.selnoto.touchscreen.rest.internal.ui;
import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.MainSelection;
import com.selnoto.db.Mappable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SeatInfo;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Builds UI response messages for the working order, orders held in the order safe, and orders
 * fetched from the server. Handlers that touch the working order hold the order manager's order
 * lock for their whole body and release it in finally.
 */
public class OrderRest extends CustomerOrderRest {
    private static UIResponseEventMessage selectPaymentType(UIRequestEventMessage message, Store store,
            Terminal terminal) throws Exception {
        NewPaymentInfo newPaymentInfo = (NewPaymentInfo)message.getMappable();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                // Reprices the order for cash (type 1) or non-cash. The returned flag says whether
                // the order must be rewritten before its amounts are read again.
                boolean redraw = order.switchPricingNewPayment(store, newPaymentInfo.getType() == 1);
                // Taken before any rounding or rewrite. It is the base that cash rounding is
                // applied to further down.
                long originalAmount = newPaymentInfo.getOriginalAmount(order);
                newPaymentInfo.getOriginalAmountBeforeTax(order);
                long originalGratuity = newPaymentInfo.getOriginalGratuity(order);
                boolean tipEnabled = Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"));
                boolean supportedByPaymentTerminal = terminal.isSupportedByPaymentTerminal(store, newPaymentInfo.getType());
                // Card data is keyed on the payment terminal only when the terminal supports the
                // type and the type is 2, 3 or 10.
                boolean paymentTerminalEntry = supportedByPaymentTerminal && (newPaymentInfo.getType() == 2 || newPaymentInfo.getType() == 3 || newPaymentInfo.getType() == 10);
                boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));

                newPaymentInfo.setForceDisabled(newPaymentInfo.getType() != 7 && newPaymentInfo.getType() != 2);
                newPaymentInfo.setSplitBySeatsDisabled(!seatView); // Disable by Seats if the store is NOT using seat view
                // && binds tighter than ||. The external-terminal setting only affects types 2 and
                // 10; terminal support or cash alone disables the number.
                newPaymentInfo.setNumberDisabled(supportedByPaymentTerminal || (newPaymentInfo.getType() == 1) || (newPaymentInfo.getType() == 2 || newPaymentInfo.getType() == 10) && Configuration.handleCreditThroughExternalTerminal()); // No number input for credit/auth-only handled by an external terminal
                // The name is enabled for type 7, and for type 12 only when
                // ROOM_NUMBER_ALPHA_NUMERIC is true.
                newPaymentInfo.setNameDisabled(newPaymentInfo.getType() != 7 && (newPaymentInfo.getType() != 12 || !Boolean.parseBoolean(store.getParam("ROOM_NUMBER_ALPHA_NUMERIC"))));

                // Disable EXP DATE if handled by the payment terminal
                newPaymentInfo.setExpDateDisabled( // Input expiration date
                        supportedByPaymentTerminal || ((newPaymentInfo.getType() != 2 && newPaymentInfo.getType() != 10) || Configuration.handleCreditThroughExternalTerminal())
                                && newPaymentInfo.getType() != 5 && newPaymentInfo.getType() != 3 && newPaymentInfo.getType() != 4);
                newPaymentInfo.setManualEntryDisabled(!paymentTerminalEntry); // Manual entry only for terminal-driven payments
                // Order type -9 disables tendered regardless of payment type. Otherwise only
                // non-cash types with neither cash back nor tendered allowed are disabled.
                newPaymentInfo.setTenderedDisabled((order.getType() == -9) ||
                        newPaymentInfo.getType() != 1 && !store.allowCashBack(newPaymentInfo.getType()) && !store.allowTendered(newPaymentInfo.getType())); // rules-based on tendered enablement
                newPaymentInfo.setSubTotalDisabled(false); // Always allow to change subtotal even if before-tax only
                newPaymentInfo.setCashBack(Payment.showCashBack(store, newPaymentInfo.getType()));
                newPaymentInfo.setGratuityDisabled(newPaymentInfo.getType() == 10); // Gratuity disabled for auth-only
                newPaymentInfo.setTipDisabled((supportedByPaymentTerminal || newPaymentInfo.getType() == 10)  // Tip disabled for terminal payments and auth-only
                        || (newPaymentInfo.getType() == 1 &&  // Disable for cash
                        (newPaymentInfo.getType() != 1 || !tipEnabled))); // if cash tips are not allowed
                newPaymentInfo.setSecurityCodeDisabled(supportedByPaymentTerminal || ((newPaymentInfo.getType() != 2 && newPaymentInfo.getType() != 10) || Configuration.handleCreditThroughExternalTerminal())); // Disabled security code checking for integrated payment terminals
                newPaymentInfo.setInfoDisabled(newPaymentInfo.getForeignCurrencyCode() != null); // Disable if current currency is foreign
                newPaymentInfo.setCashButtonsDisabled(order.getType() == -9 ||
                        newPaymentInfo.getType() != 1 && !store.allowCashBack(newPaymentInfo.getType())); // Disable cash buttons for non-cash types and rules-based on cash button enablement

                // Split stays enabled when no split is set, when the split total is missing, or
                // when the split count is exactly 1.
                newPaymentInfo.setSplitDisabled((newPaymentInfo.getSplit() != null && newPaymentInfo.getSplitTotal() != null && newPaymentInfo.getSplit().intValue() != 1) ||
                        newPaymentInfo.getType() == 10); // Disable SPLIT for an already split payment and for auth-only

                // Set the order QR code
                newPaymentInfo.setQrCode(order.getNosherPayUrl(Manager.getTerminal().isKiosk(), false));

                if(newPaymentInfo.getType() != 10 && isCreditOrDebit(newPaymentInfo.getType())){
                    isCreditOrDebit(newPaymentInfo.getType());
                }
                // Card data, name and number from any earlier selection are cleared, so a type
                // switch starts with empty entry fields.
                newPaymentInfo.setPaymentCardData(null);
                newPaymentInfo.setName(null);
                newPaymentInfo.setNumber(null);
                newPaymentInfo.setManualEntry(true);

                // Roundin' 
                boolean roundOnCash = Configuration.getBooleanParam("TS_ROUND_ON_CASH");
                // When rounding is configured the order always changes (rounding is added or
                // removed), so a rewrite is forced. Cash in a foreign currency has its rounding
                // removed.
                if (roundOnCash) {
                    if (newPaymentInfo.getType() == 1 && newPaymentInfo.getForeignCurrencyCode() == null) {
                        // Rounds on the pre-rewrite amount plus gratuity, unless gratuity is off
                        // by default for this type. For example, 1000 + 150 rounds 1150.
                        CustomerOrder.addRounding(store, Manager.getUser(), originalAmount + (store.noGratuityByDefault(newPaymentInfo.getType()) ? 0L : originalGratuity));
                    } else {
                        CustomerOrder.removeRounding();
                    }
                    redraw = true;
                }

                if (redraw) {
                    // The rewrite replaces the order reference. Everything below reads the
                    // rewritten order, including the totals sent back at the end.
                    order = writeOrder(message, store, terminal, order.getRemoteId(), new Status());
                    newPaymentInfo.setOrder(new Order(store, order, Manager.getOrderBackupManager()));
                    
                }
                if( newPaymentInfo.getSeat() != null){
                    Log.p("********** splitOrderBySeats (selectPaymentType) **********");
                   // Captured from the whole order before splitting. The per-seat tip cap comes
                   // from what is still unassigned across all seats.
                   long gratuitySugested = order.getGratuitySuggested();
                   long gratuity = order.getGratuity();
                   TreeMap<Integer, CustomerOrder> hmSplitedSeats = Manager.getOrderManager().splitOrderBySeats(order);
                   for (Integer iKey : hmSplitedSeats.keySet()) {
                       CustomerOrder coCustomerOrder = hmSplitedSeats.get(iKey);
                       if(newPaymentInfo.getSeat() == iKey){

                           long remGratuitySugested = coCustomerOrder.getGratuitySuggested() - order.getGratuityBySeat(iKey);
                           long amoutCustomerOrder = Math.abs(coCustomerOrder.getTotal()) - order.getAmountPaidBySeat(iKey);
                           // The seat gets the smaller of the order's remaining gratuity and the
                           // seat's remaining suggestion. With 500 suggested and 200 taken, 300
                           // remains. A seat suggestion of 250 yields 250; a suggestion of 400
                           // yields 300.
                           long remTipAmount = gratuitySugested - gratuity;
                           if (remTipAmount > 0L) {
                               if (remTipAmount >= remGratuitySugested) {
                                    newPaymentInfo.setGratuity(store.noGratuityByDefault(newPaymentInfo.getType()) ? 0L : remGratuitySugested);
                               } else {
                                   newPaymentInfo.setGratuity(store.noGratuityByDefault(newPaymentInfo.getType()) ? 0L : remTipAmount);
                               }
                           } else {
                               newPaymentInfo.setGratuity(0L);
                           }
                           // A seat total of 1200 with 200 paid leaves 1000. With 80 tax the
                           // before-tax amount is 920. An overpaid seat is clamped to 0 here but
                           // not in the total.
                           long remSubtotalAmount = amoutCustomerOrder - coCustomerOrder.getTax();
                           remSubtotalAmount = remSubtotalAmount < 0L ? 0L : remSubtotalAmount;
                           if (store.beforeTaxOnly(newPaymentInfo.getType())) {// consider the new order subtotal value
                               newPaymentInfo.setSubTotal(remSubtotalAmount);
                           } else {// consider the new order total (subtotal + tax)
                               newPaymentInfo.setSubTotal(amoutCustomerOrder);
                           }
                       }
                       // Every split copy is released, whether or not it matched the requested
                       // seat.
                       coCustomerOrder.release();
                   }
                }else{
                    // Now do pricing modifications
                    long amount = newPaymentInfo.getOriginalAmount(order);
                    long amountaftertax = newPaymentInfo.getOriginalAmountBeforeTax(order);
                    long gratuity = newPaymentInfo.getOriginalGratuity(order);
                    if (store.beforeTaxOnly(newPaymentInfo.getType())) {// consider the new order subtotal value
                        newPaymentInfo.setSubTotal(amountaftertax);
                    } else {// consider the new order total (subtotal + tax)
                        newPaymentInfo.setSubTotal(amount);
                    }
                    newPaymentInfo.setGratuity(store.noGratuityByDefault(newPaymentInfo.getType()) ? 0L : gratuity); // Do not show gratuity if it has been disabled for this payment type

                    if (newPaymentInfo.getType() == 10) { // Auth-only
                        // A missing CREDIT_AUTH_ONLY_AMOUNT means 0, and that leaves the subtotal
                        // editable. A non-numeric value throws out of the method; the lock is
                        // still released.
                        long authAmount = store.getParam("CREDIT_AUTH_ONLY_AMOUNT") == null ? 0L : Long.parseLong(store.getParam("CREDIT_AUTH_ONLY_AMOUNT"));
                        newPaymentInfo.setSurcharge(Payment.calculateSurcharge(store, authAmount)); // Surcharge for auth
                        newPaymentInfo.setSubTotal(authAmount);
                        newPaymentInfo.setTip(0L);
                        newPaymentInfo.setGratuity(0L);
                        newPaymentInfo.setTenderedDisabled(true);
                        newPaymentInfo.setSubTotalDisabled(authAmount != 0L);
                        newPaymentInfo.setTipDisabled(true);
                        newPaymentInfo.setGratuityDisabled(true);
                    }
                }

                // Same check as tipEnabled. Cash tip is zeroed even when the seat or auth-only
                // path set it.
                if (newPaymentInfo.getType() == 1 && !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                    newPaymentInfo.setTip(0L); // Do not show tip if it has been disabled for cash
                }
                // Runs after the auth-only override, so the surcharge follows the final subtotal.
                // Types 2, 8 and 10 carry a surcharge; all others are reset to 0.
                if (newPaymentInfo.getType() == 2 || newPaymentInfo.getType() == 8 || newPaymentInfo.getType() == 10) {
                    newPaymentInfo.setSurcharge(Payment.calculateSurcharge(store, newPaymentInfo.getSubTotal())); // Default surcharge
                } else {
                    newPaymentInfo.setSurcharge(0L);
                }
                if (Payment.showCashBack(store, newPaymentInfo.getType())) { // Always set tendered to zero if cash back is supported
                    newPaymentInfo.setTendered(0L);
                } else { // Default tendered
                    // Default tendered covers the whole charge. For example, 1000 subtotal + 30
                    // surcharge + 150 gratuity + 0 tip gives 1180.
                    newPaymentInfo.setTendered(newPaymentInfo.getSubTotal() + newPaymentInfo.getFinalSurcharge() + newPaymentInfo.getGratuity() + newPaymentInfo.getTip());
                }
                // Applied last so a disabled tendered field always reads 0, whatever default was
                // computed above.
                if (newPaymentInfo.isTenderedDisabled()) { // Do not allow for some payment types
                    newPaymentInfo.setTendered(0L);
                }

                // Now do foreign currency exchange
                if (newPaymentInfo.getType() == 1 && newPaymentInfo.getForeignCurrencyCode() != null) { // Cash is the only supported payment type for foreign currency
                    Long rate = store.getExchangeRate(newPaymentInfo.getForeignCurrencyCode());
                    long fSubTotal = Payment.exchangeToForeignCurrency(rate, newPaymentInfo.getSubTotal());
                    long fGratuity = Payment.exchangeToForeignCurrency(rate, newPaymentInfo.getGratuity());
                    long fTip = Payment.exchangeToForeignCurrency(rate, newPaymentInfo.getTip());
                    // Foreign tendered is recomputed from the converted parts and excludes
                    // surcharge, which is zeroed next.
                    long fTendered = fSubTotal + fGratuity + fTip;

                    newPaymentInfo.setTendered(fTendered);
                    newPaymentInfo.setSubTotal(fSubTotal);
                    newPaymentInfo.setGratuity(fGratuity);
                    newPaymentInfo.setTip(fTip);
                    newPaymentInfo.setSurcharge(0L); // No surcharges for foreign currencies
                }
                // Order totals stay in the store currency even when the payment amounts above were
                // converted.
                newPaymentInfo.setOrderTotal(order.getTotal());
                newPaymentInfo.setOrderTaxTotal(order.getTax());
                newPaymentInfo.setOrderCompTotal(order.getCompTotal());
                newPaymentInfo.setOrderDiscountTotal(order.getDiscountTotal());
                newPaymentInfo.setTipAndGratuityBeforeCompAndDisc(order.isTipAndGratuityBeforeCompAndDisc());
                newPaymentInfo.setTipAndGratuityAfterTax(order.isTipAndGratuityAfterTax());
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return Application.generateResponseMessage(message, newPaymentInfo);
    }
    
    /**
     * Reports, for each seat of the working order, whether its balance is settled. No working
     * order gives an empty list.
     */
    private static UIResponseEventMessage getSeatInfo(UIRequestEventMessage message, Store store,
            Terminal terminal) throws Exception {
        ArrayList<Mappable> lst = new ArrayList<>();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                TreeMap<Integer, CustomerOrder> hmSplitedSeats = Manager.getOrderManager().splitOrderBySeats(order);
                for (Integer iKey : hmSplitedSeats.keySet()) {
                    CustomerOrder coCustomerOrder = hmSplitedSeats.get(iKey);
                    // Only an exact zero marks the seat paid. An overpaid seat has a negative
                    // remainder and is reported unpaid.
                    long reaminingAmount = Math.abs(coCustomerOrder.getTotal()) - order.getAmountPaidBySeat(iKey.intValue());
                    lst.add(new SeatInfo(iKey.intValue(), reaminingAmount == 0L));
                    // Each split copy is released after its entry is added.
                    coCustomerOrder.release();
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return Application.generateResponseMessage(message, lst);
    }
    
    /**
     * Reads an order by id under that id's read lock in the order safe, not the working-order
     * lock. An unknown id returns an error status with a localized message.
     */
    private static UIResponseEventMessage getOrder(UIRequestEventMessage message, Store store, 
            String orderId) {
        ObjectSafe objectSafe = Manager.getOrderManager().getOrderSafe();
        objectSafe.lockReadLock(orderId);
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(orderId);
            if (order != null) {
                return Application.generateResponseMessage(message, new Order(store, order, null));
            } else {
                ResourceBundle bundle = ResourceBundle.getInstance(Manager.getUser().getLocale());
                return Application.generateResponseMessage(message, new Status(true, 0, bundle.getString("ORDER_NOT_FOUND")));
            }
        } finally {
            objectSafe.unlockReadLock(orderId);
        }
    }

    private static UIResponseEventMessage getWorkingOrder(UIRequestEventMessage message, Store store) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                return Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
            } else {
                // No checked-out order is not an error; a plain success status is returned instead
                // of an order.
                return Application.generateResponseMessage(message, new Status()); // Success
            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Fetches an archived order from the store's server, authenticating with the store id and the
     * device UDID. Any failure is recorded in the status and null is returned.
     */
    private static CustomerOrder getArchivedOrder(Store store, long id, Status status) throws Exception {
        CustomerOrder coArchivedCustomerOrder = null;
        try {
            int socketConnectTimeout = Configuration.getSocketConnectTimeout();
            int socketReadTimeout = Configuration.getSocketReadTimeout();
            FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + 
                    "/order/" + id).timeout(socketConnectTimeout).
                    readTimeout(socketReadTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), socketConnectTimeout, socketReadTimeout, status);
            // The order is parsed only on a successful fetch. On failure the caller gets null and
            // reads the reason from the status.
            if (status.isSuccess()) {
                MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
                coArchivedCustomerOrder = mappingFactory.create(CustomerOrder.class, 
                        ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData())));
            }
        } catch (Exception ex) {
            status.setError(true);
            status.setMessage(ex.getMessage());
        }
        return coArchivedCustomerOrder;
    }
    
    private static UIResponseEventMessage getArchivedOrder(UIRequestEventMessage message, Store store, 
            String id) throws Exception {
        Status status = new Status();
        // A non-numeric id throws here, before any fetch, and is not turned into a status.
        CustomerOrder coArchivedCustomerOrder = getArchivedOrder(store, Long.parseLong(id), status);
        if (coArchivedCustomerOrder != null) {
            try {
                return Application.generateResponseMessage(message, new Order(store, coArchivedCustomerOrder, null));
            } finally {
                // Release runs after the response has been built from the order.
                coArchivedCustomerOrder.release();
            }
        }
        return Application.generateResponseMessage(message, status);
    }

    private static UIResponseEventMessage incrementSelections(UIRequestEventMessage message, Store store,
            Terminal terminal, String workingOrderRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                // Requests must name the order currently checked out. Any other id is rejected
                // rather than applied to the wrong order.
                if (order.getRemoteId().equals(workingOrderRemoteId)) {
                    // The overload takes the same order lock again while it is held here, so that
                    // lock must be reentrant.
                    return incrementSelections(message, store, terminal, workingOrderRemoteId, getSelections(order, message));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling incrementSelections."));

            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    private static UIResponseEventMessage incrementRecipeGroupSelection(UIRequestEventMessage message, Store store,
            Terminal terminal, String workingOrderRemoteId, String recipeGroupRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(workingOrderRemoteId)) {
                    return incrementSelections(message, store, terminal, workingOrderRemoteId, getSelections(store, order, recipeGroupRemoteId));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling incrementRecipeGroupSelection."));

            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Adds one unit to each selection. With a charge rule, or when
     * USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE is set, the unit is added as a duplicate line;
     * otherwise the quantity is raised in place.
     */
    private static UIResponseEventMessage incrementSelections(UIRequestEventMessage message, Store store,
            Terminal terminal, String workingOrderRemoteId, ArrayList<MainSelection> selections) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(workingOrderRemoteId)) {
                    ArrayList<String> modifiedRecipeGroups = new ArrayList<>();
                    message.getForcedByUser(store);
                    Status lastError = new Status();
                    for (MainSelection selection : selections) {
                        // Only a result of 1 lets the selection be incremented. Other results skip
                        // it, with any reason left in lastError.
                        int allowed = allowDuplicate(message, store, selection, 1, lastError);
                        if (allowed == 1) {
                            boolean modified = true;
                            if (order.hasSelectionChargeRule(selection) || Configuration.getBooleanParam("USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE")) {
                                // Only one duplicate per recipe group
                                if (!selection.hasSelectionGroupRemoteId() || !modifiedRecipeGroups.contains(selection.getSelectionGroupRemoteId())) {
                                    modified = false;
                                    MainSelection newSelection = duplicateSelection(message, store, selection, lastError);
                                    // A failed duplicate leaves modified false, so no display lock
                                    // or add-item activity is fired for it.
                                    if (newSelection != null) {
                                        newSelection.setSelectionGroupRemoteId(selection.getSelectionGroupRemoteId());
                                        if (selection.hasSelectionGroupRemoteId()) {
                                            modifiedRecipeGroups.add(selection.getSelectionGroupRemoteId());
                                        }
                                        modified = true;
                                    } 
                                } else {
                                    modified = false;
                                }
                            } else {
                                selection.setQuantity(selection.getQuantity() + 1);
                                // The multiplier is passed as a whole percentage. For example, 1.5
                                // becomes 150.
                                order(selection, (int)Math.round(selection.getMultiplierForCalculation() * 100d));
                            }
                            if (modified) {
                                Display.displaySelectionLock(selection, false);
                                Manager.fireAddItemActivity(selection, 1, store, terminal, Manager.getUser(), true);
                            }
                        }
                    }
                    // Only the last error message reaches the response, even if several selections
                    // were refused.
                    return getSelectionsMenu(message, store, workingOrderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), lastError.getMessage());
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling incrementSelections."));

            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    private static UIResponseEventMessage incrementSideSelection(UIRequestEventMessage message, Store store,
            Terminal terminal, String workingOrderRemoteId, String selectionRemoteId, String sideSelectionRemoteId, Integer quantity) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(workingOrderRemoteId)) {
                    MainSelection selection = (MainSelection)order.getSelection(selectionRemoteId, true);
                    SideSelection sideSelection = (SideSelection)selection.getSelection(sideSelectionRemoteId);
                    // A null quantity counts as 1. Zero or a negative quantity adds nothing, but
                    // the activity is still fired with that quantity.
                    for (int i = 0; i < (quantity == null ? 1 : quantity.intValue()); i++) {
                        selection.add(sideSelection);
                    }
                    // The side selection takes the hold state of its parent selection.
                    sideSelection.setHold(selection.getHold()); 
                    Display.displaySelectionLock(selection, false);
                    Manager.fireAddItemActivity(sideSelection, quantity == null ? 1 : quantity.intValue(), store, terminal, Manager.getUser(), false);
                    return getSideSelectionMenu(message, store, workingOrderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), selectionRemoteId, sideSelectionRemoteId);
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "3."));

            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Reentrant use of the order lock, as in incrementSelections; the overload locks again while
     * this lock is held.
     */
    private static UIResponseEventMessage decrementSelections(UIRequestEventMessage message, Store store,
            String workingOrderRemoteId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(workingOrderRemoteId)) {
                    return decrementSelections(message, store, workingOrderRemoteId, getSelections(order, message));
                } else {
                    return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling decrementSelections."));

            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
}
