/*
 * Request handlers that change selections on the one checked-out order: holding, duplicating,
 * repricing, commenting, loyalty redemption, tax exemption, weighing and finalizing, plus two
 * yes/no queries about a selection. Each handler takes the order manager's order lock, reads the
 * current order, and acts only if that order's remote id equals the requested one. Otherwise it
 * answers with a Status explaining that no order or a different order is checked out. A handler
 * answers with the selections menu, the whole Order or a MappableBoolean, and exceptions inside
 * the lock become a Status with the exception's message.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.torberix.db.MappableBoolean;
import com.torberix.db.MappableMap;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.selnoto.one.SelnotoOne;
import com.valvaza.MainSelection;
import com.valvaza.Selection;
import com.valvaza.TimeBasedSelection;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.Customer;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.CustomerOrderTax;
import com.valvaza.touchscreen.DonationSelection;
import com.valvaza.touchscreen.EBeerSelection;
import com.valvaza.touchscreen.FetchResult;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.ObjectMapper;
import com.valvaza.touchscreen.ObjectMapperProvider;
import com.valvaza.touchscreen.OverageSelection;
import com.valvaza.touchscreen.PercentageSelection;
import com.valvaza.touchscreen.RestClient;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.SacoaSelection;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreManager;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.WineEmotionSelection;
import com.valvaza.touchscreen.ui.Order;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Unqualified helpers such as getSelections, getSelectionsMenu, handleItemPrice, handleWeight and
 * the tax handlers are static methods inherited from CustomerOrderRest. Every handler here is
 * private static and builds its reply through Application.generateResponseMessage.
 */
public class OrderRest extends CustomerOrderRest {

    /**
     * Places a hold on every selection picked by the request message, then returns the refreshed
     * selections menu with no selection highlighted.
     */
    private static UIResponseEventMessage setHoldSelections(final UIRequestEventMessage message, final Store store, final Terminal terminal, final String orderRemoteId, final String minutes) throws Exception {
        UIResponseEventMessage response = null;
        // The lock is taken before the try so the finally block only unlocks a lock this thread
        // actually holds. If lock() itself failed, no unlock would run.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                // Only the checked-out order may be changed. Another order's remote id is rejected
                // rather than loaded, so one lock guards one order at a time.
                if (order.getRemoteId().equals(orderRemoteId)) {
                    for (MainSelection selection : getSelections(order, message)) {
                        // Minutes are turned into milliseconds, for example "5" becomes 5 * 60000
                        // = 300000. The string is reparsed for each selection. A non-numeric value
                        // throws NumberFormatException, which the catch turns into a Status. The
                        // product is int arithmetic, so 35792 minutes or more wraps to a negative
                        // number.
                        CustomerOrder.holdSelection(selection, Integer.parseInt(minutes) * 60000);
                    }
                    // The menu is built from a fresh Order view wrapping the mutated CustomerOrder
                    // and the backup manager. The null last argument means no selection is passed
                    // as the current one.
                    response = getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), null);
                } else {
                    // Reached when an order is checked out but its remote id differs from the
                    // requested one. The caller must check that order in before this one can be
                    // edited.
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling setHoldSelections."));
            }
        } catch (Exception e) {
            // Any failure under the lock, including parse errors and a null selection or remote
            // id, is turned into a Status carrying only the exception message. The lock is still
            // released by the finally.
            response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    @SuppressWarnings("all")
    private static UIResponseEventMessage duplicateSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    // The looked-up selection is cast to MainSelection. An unknown id or another
                    // type throws, and the catch below turns that into a Status.
                    MainSelection selection = (MainSelection) order.getSelection(selectionRemoteId);
                    message.getForcedByUser(store);
                    MainSelection newSelection = null;
                    String errorMessage = null;

                    // This Status is filled by the overload when duplication fails. Its message
                    // becomes the error text when no new selection comes back.
                    Status status = new Status();
                    newSelection = duplicateSelection(message, store, selection, status);

                    //Check if we actually added the same quantity of the selection
                    if (newSelection != null) {
                        // A shortfall only produces a message. The partially added copy stays in
                        // the order and is still returned as the menu's current selection.
                        if (newSelection.getQuantity() < selection.getQuantity()) {
                            ResourceBundle bundle = ValvaZa.getResourceBundle();
                            // Singular and plural messages use different bundle keys. With an
                            // original quantity of 3, one added unit gives
                            // ONLY_1_WAS_ADDED_INSTEAD_OF_X with {"3"}, while two give
                            // ONLY_X_WERE_ADDED_INSTEAD_OF_Y with {"2", "3"}.
                            if (newSelection.getQuantity() == 1) {
                                errorMessage = selection.getName()
                                        + ": "
                                        + bundle.getString(
                                        "ONLY_1_WAS_ADDED_INSTEAD_OF_X",
                                        new String[]{
                                                Integer.toString(selection.getQuantity())});
                            } else {
                                errorMessage = selection.getName()
                                        + ": "
                                        + bundle.getString(
                                        "ONLY_X_WERE_ADDED_INSTEAD_OF_Y",
                                        new String[]{
                                                Integer.toString(newSelection.getQuantity()),
                                                Integer.toString(selection.getQuantity())});
                            }
                        }

                        // When the original belongs to a selection group, the copy gets a group id
                        // equal to its own remote id. The copy starts its own group instead of
                        // joining the original's.
                        if (selection.hasSelectionGroupRemoteId()) {
                            newSelection.setSelectionGroupRemoteId(newSelection.getRemoteId());
                        }

                        //Fires Activity
                        Manager.fireAddItemActivity(selection, selection.getQuantity(), store, terminal, Manager.getUser(), true);
                    } else {
                        // No copy was made, so the overload's status message is shown instead of a
                        // quantity shortfall.
                        errorMessage = status.getMessage();
                    }
                    // The six-argument menu call carries both the new selection, which may be
                    // null, and the error text, which is null when the full quantity was added.
                    response = getSelectionsMenu(message, store, orderRemoteId, new Order(store, order,  Manager.getOrderBackupManager()), newSelection, errorMessage);
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling duplicateSelection."));
            }
        } catch (Exception e) {
            response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    @SuppressWarnings("all")
    private static UIResponseEventMessage priceSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId, String price) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection selection = (MainSelection) order.getSelection(selectionRemoteId);
                    // Long.parseLong runs before handleItemPrice is entered. A malformed price
                    // never reaches the pricing logic and ends in the catch as a Status.
                    handleItemPrice(store, terminal, Manager.getUser(), message.getForcedByUser(store), order, selection, Long.parseLong(price));
                    // The repriced selection is handed to the menu as the current one, so the
                    // client can show it.
                    response = getSelectionsMenu(message, store, orderRemoteId, new Order(store, order,  Manager.getOrderBackupManager()), selection, null);
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling priceSelection."));
            }
        } catch (Exception e) {
            response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    @SuppressWarnings("all")
    private static UIResponseEventMessage commentSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    // The two-argument getSelection overload is used here, not the cast form. Any
                    // Selection subtype can receive the comment, and canComment is the separate
                    // query for which types a client should offer it on.
                    order.getSelection(selectionRemoteId, true).setDescription(getComment(message));
                    response = Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling commentSelection."));
            }
        } catch (Exception e) {
            response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    @SuppressWarnings("all")
    private static UIResponseEventMessage redeemLoyaltySelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId, String customerRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        Status status = new Status();
        // The REDEEM_LOYALTY_POINTS permission is checked before taking the order lock. A denied
        // request never blocks other handlers and gets the Status filled by isGranted.
        if (message.isGranted(store, "REDEEM_LOYALTY_POINTS", status)) {
            Manager.getOrderManager().getOrderLock().lock();
            try {
                CustomerOrder order = Manager.getOrderManager().getOrder();
                if (order != null) {
                    if (order.getRemoteId().equals(orderRemoteId)) {
                        // The factory maps a parsed JSON error body into a Customer when the
                        // server answers 406.
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                        ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                        MainSelection selection = (MainSelection) order.getSelection(selectionRemoteId);
                        com.valvaza.rest.internal.CustomerRest.RedeemPointsData redeemPointsData = new com.valvaza.rest.internal.CustomerRest.RedeemPointsData();

                        //Check if selection is already redeemed
                        boolean alreadyRedeemed = selection.isLoyaltyRedemption();

                        // The previous redeemer is kept so it can be put back after the points are
                        // computed.
                        User loyaltyBy = (User) selection.getLoyaltyBy();
                        if (alreadyRedeemed) {
                            // getPointsNeeded is asked about the selection with loyaltyBy cleared.
                            // This holds only while the points are computed.
                            selection.setLoyaltyBy(null);
                        }

                        //Get points needed, negative when the redemption is reverted
                        int pts = (alreadyRedeemed ? -1 : 1) * store.getLoyalty().getPointsNeeded(selection);

                        //Before making the request to redeem points we return loyaltyBy as it was before
                        if (alreadyRedeemed) {
                            // loyaltyBy is restored right away, so a failed request leaves the
                            // selection exactly as it was.
                            selection.setLoyaltyBy(loyaltyBy);
                        }

                        // A selection that needs no points gets no server call and no local
                        // change. The handler still returns the Order.
                        if (pts != 0) {
                            // Each redemption request gets a new remote id from the terminal, so
                            // the server can tell requests apart.
                            redeemPointsData.setRemoteId(StoreManager.generateRemoteId(terminal));
                            redeemPointsData.setUser(Manager.getUser().getId());
                            redeemPointsData.setOrder(order.getId());
                            redeemPointsData.setOrderName(order.getName());
                            redeemPointsData.setDate(new Date());
                            redeemPointsData.setPoints(pts);
                            // The points entry is labelled with the quantity and the full display
                            // name, for example "2 - " followed by the name from
                            // getNameIncludingMultiplierAndPrefix.
                            redeemPointsData.setName(selection.getQuantity() + " - " + selection.getNameIncludingMultiplierAndPrefix());
                            redeemPointsData.setDescription("");
                            redeemPointsData.setForce(false);


                            // The same connect and read timeouts are set on the request builder
                            // and passed to fetchAsString.
                            int connectTimeout = Configuration.getSocketConnectTimeout();
                            int readTimeout = Configuration.getSocketReadTimeout();

                            // The redemption is POSTed as JSON to
                            // /customer/{customerRemoteId}/redeem on the configured server. Basic
                            // auth uses the store id as user and the device udid as password.
                            FetchResult response2 = FetchResult.fetchAsString(
                                    Rest.post(
                                            RestClient.getServerUrl() + "/customer/" + customerRemoteId + "/redeem")
                                            .timeout(connectTimeout)
                                            .readTimeout(readTimeout)
                                            .body(objectMapper.writeValueAsString(redeemPointsData))
                                            .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                                            .jsonContent(),
                                    connectTimeout,
                                    readTimeout);

                            if (response2.getStatus().isSuccess()) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> resp = ((Map<String, Object>) ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(response2.getResponseData())));
                                User user = message.getForcedByUser(store);
                                if (alreadyRedeemed) {
                                    selection.setLoyaltyBy(null);
                                } else {
                                    // A user forcing the action is recorded as redeemer in
                                    // preference to the logged-in user.
                                    selection.setLoyaltyBy(user == null ? Manager.getUser() : user);
                                }
                                ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                                Manager.runPrinterManager();
                                // The order safe's write lock is keyed by the order's remote id
                                // and held only while the order is written and stored in both
                                // managers.
                                orderSafe.lockWriteLock(order.getRemoteId());
                                try {
                                    // writeOrder returns the order object that becomes the
                                    // manager's current order. Reassigning the local variable
                                    // means the Order built at the end wraps the saved instance.
                                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));
                                    // The backup manager is given the same saved order so both
                                    // copies match.
                                    Manager.getOrderBackupManager().setOrder(order);
                                } finally {
                                    orderSafe.unlockWriteLock(order.getRemoteId());
                                }
                                Application.generateResponseMessage(message, new MappableMap(resp));
                            } else {
                                // On HTTP 406 the body is read as a Customer. The localized
                                // message reports the points requested and the customer's current
                                // balance for this store.
                                if (response2.getResponse() != null && response2.getResponse().getResponseCode() == 406) {
                                    Customer customer = factory.create(Customer.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(response2.getResponseData())));
                                    ResourceBundle bundle = ResourceBundle.getInstance();
                                    Application.generateResponseMessage(message, new Status(true, 0, bundle.getString("REDEEM_LOYALTY_POINTS_FAILED", new String[] {
                                            Integer.toString(redeemPointsData.getPoints()),
                                            Integer.toString(customer.getLoyaltyPoints(store))})));
                                } else {
                                    Application.generateResponseMessage(message, response2.getStatus());
                                }
                            }
                        }
                        // Whatever happened with the server, the reply built here is the current
                        // Order.
                        response = Application.generateResponseMessage(message, new Order(store, order,  Manager.getOrderBackupManager()));
                    } else {
                        response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling redeemLoyaltySelection."));
                }
            } catch (Exception e) {
                response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
            } finally {
                Manager.getOrderManager().getOrderLock().unlock();
            }
        } else {
            // The permission Status from isGranted is returned unchanged.
            response = Application.generateResponseMessage(message, status);
        }
        return response;
    }

    @SuppressWarnings("all")
    private static UIResponseEventMessage taxExemptSelections(UIRequestEventMessage message, Store store, String orderRemoteId, String taxRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, message);
                    // The tax is looked up by remote id and cast to CustomerOrderTax before
                    // handleTaxSelections receives it. A wrong id or type lands in the catch as a
                    // Status.
                    handleTaxSelections(store, (CustomerOrderTax) order.getTax(taxRemoteId), selections);
                    response = Application.generateResponseMessage(message, new Order(store, order,  Manager.getOrderBackupManager()));
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling taxExemptSelections."));
            }
        } catch (Exception e) {
            response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    @SuppressWarnings("all")
    private static UIResponseEventMessage taxExemptRecipeGroupSelection(UIRequestEventMessage message, Store store, String orderRemoteId, String selectionRemoteId, String taxRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    ArrayList<MainSelection> selections = getSelections(store, order, selectionRemoteId);
                    handleTaxSelections(store, (CustomerOrderTax) order.getTax(taxRemoteId), selections);
                    response = Application.generateResponseMessage(message, new Order(store, order,  Manager.getOrderBackupManager()));
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling taxExemptRecipeGroupSelection."));
            }
        } catch (Exception e) {
            response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    @SuppressWarnings("all")
    private static UIResponseEventMessage removeTaxExemptSelections(UIRequestEventMessage message, Store store, String orderRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    ArrayList<MainSelection> selections = getSelections(order, message);
                    handleRemoveTaxSelections(store, selections);
                    response = Application.generateResponseMessage(message, new Order(store, order,  Manager.getOrderBackupManager()));
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling removeTaxExemptSelections."));
            }
        } catch (Exception e) {
            response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    @SuppressWarnings("all")
    private static UIResponseEventMessage removeTaxExemptRecipeGroupSelection(UIRequestEventMessage message, Store store, String orderRemoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    ArrayList<MainSelection> selections = getSelections(store, order, selectionRemoteId);
                    handleRemoveTaxSelections(store, selections);
                    response = Application.generateResponseMessage(message, new Order(store, order,  Manager.getOrderBackupManager()));
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling removeTaxExemptRecipeGroupSelection."));
            }
        } catch (Exception e) {
            response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    /**
     * Sets a weighed amount on one selection through handleWeight and passes the override flag
     * through unchanged.
     */
    private static UIResponseEventMessage weightSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId, String weigh, boolean override) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection selection = (MainSelection) order.getSelection(selectionRemoteId);
                    // The weight string is parsed as an int, so a decimal value such as "1.5"
                    // throws and comes back as a Status.
                    handleWeight(store, terminal, Manager.getUser(), message.getForcedByUser(store), order, selection, Integer.parseInt(weigh), override);
                    response = getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), selection, null);
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling weightSelection."));
            }
        } catch (Exception e) {
            response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    /**
     * Finalizes a selection when it is time based. For other types it changes nothing and still
     * returns the menu.
     */
    private static UIResponseEventMessage finalizeSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    MainSelection selection = (MainSelection) order.getSelection(selectionRemoteId);

                    //Finalize selection if it's time based
                    if (selection instanceof TimeBasedSelection) {
                        ((TimeBasedSelection) selection).finalize(Configuration.getBooleanParam("PRO_RATE_TIME_BASED_ITEMS"));
                    }
                    response = getSelectionsMenu(message, store, orderRemoteId, new Order(store, order, Manager.getOrderBackupManager()), selection, null);
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling finalizeSelection."));
            }
        } catch (Exception e) {
            response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    /**
     * Answers whether a selection may take a comment: true only when the order matches and the
     * selection is none of the excluded kinds.
     */
    private static UIResponseEventMessage canComment(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    //These items are not allowed
                    if (!selection.isSystemSelection()
                            && !selection.isLoyaltyRedemption()
                            && !(selection instanceof EBeerSelection)
                            && !(selection instanceof WineEmotionSelection)
                            && !(selection instanceof PercentageSelection)
                            && !(selection instanceof DonationSelection)
                            && !(selection instanceof OverageSelection)
                            && !(selection instanceof SacoaSelection)) {
                        response = Application.generateResponseMessage(message, new MappableBoolean(true));
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Exceptions are not reported here. A missing selection or order, a different order or
            // any failure all leave response null.
            Manager.getOrderManager().getOrderLock().unlock();
        }
        // A null response falls back to false, so no comment is offered unless the checks above
        // passed.
        return response == null ? Application.generateResponseMessage(message, new MappableBoolean(false)) : response;
    }

    /**
     * Answers whether a selection is single-select, meaning it belongs to one of the eight kinds
     * that canComment excludes.
     */
    private static UIResponseEventMessage isSingleSelect(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String selectionRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    Selection selection = order.getSelection(selectionRemoteId, true);
                    response = Application.generateResponseMessage(message, new MappableBoolean(
                            selection.isSystemSelection()
                            || selection.isLoyaltyRedemption()
                            || selection instanceof EBeerSelection
                            || selection instanceof WineEmotionSelection
                            || selection instanceof PercentageSelection
                            || selection instanceof DonationSelection
                            || selection instanceof OverageSelection
                            || selection instanceof SacoaSelection));
                }
            }
        } catch (Exception e) {
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        // When nothing was answered, because of no order, a different order or an exception, the
        // fallback is true. That is the opposite default from canComment, so both queries lean
        // toward the restricted answer.
        return response == null ? Application.generateResponseMessage(message, new MappableBoolean(true)) : response;
    }

}
