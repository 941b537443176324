/*
 * Handles touchscreen UI requests that add, remove and list discounts and toggle comps on the
 * terminal's one current order, which is held by the order manager. Each handler takes the order
 * manager's lock and checks that a current order exists and that its remote id matches the
 * request. It then answers with an error Status, a prompt for more input, or a fresh Order view,
 * and releases the lock in a finally block. addOrderDiscount runs a chain of checks before it
 * builds a CustomerOrderDiscount, adds it through addDiscount, writes the order and updates the
 * display. For loyalty-point discounts it first calls redeem, which posts the redemption to the
 * server.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.torberix.db.Mappable;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.Formatter;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.selnoto.one.SelnotoOne;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.Customer;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.CustomerOrderDiscount;
import com.valvaza.touchscreen.Discount;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.FetchResult;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.ObjectMapper;
import com.valvaza.touchscreen.ObjectMapperProvider;
import com.valvaza.touchscreen.RestClient;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreManager;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.ui.Button;
import com.valvaza.touchscreen.ui.Order;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

public class OrderRest extends CustomerOrderRest {
    /**
     * Builds its result in response, which stays null while every check passes; each failing check
     * sets an error or prompt and clears continueOp, so the later steps are skipped. If nothing
     * fails, the refreshed order view is returned at the end. A non-numeric discountId or amount
     * makes Long.parseLong throw NumberFormatException, which leaves the method because it
     * declares throws Exception.
     */
    private static UIResponseEventMessage addOrderDiscount(final UIRequestEventMessage message, final Store store, final Terminal terminal, final String orderId, final String discountId) throws Exception {
        final ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
        final User user = Manager.getUser();
        final User authorizedUser = Manager.getUser();
        final Discount discount = (Discount) store.getDiscount(Long.parseLong(discountId));
        // May be null when the request names no overriding user; it falls back to the current user
        // further down, once the role check has passed.
        User forcedUser = message.getForcedByUser(store);

        boolean continueOp = true;

        UIResponseEventMessage response = null;

        // The lock stays held for the whole method, including the order writes and the network
        // call inside redeem. Unlocking in finally releases it on every return path and on any
        // exception.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    Status status = new Status();
                    String amountText = getAmount(message);

                    // The limit read with true caps the discount outright. The limit read with
                    // false can be exceeded only with OVERRIDE_NON_DISCOUNTABLE. Example: false
                    // limit 500, true limit 1000. An amount of 700 needs the override grant, while
                    // 1200 is refused and the message quotes 1000.
                    long maxDiscountAllowed = order.getMaxDiscountAllowed(store, true);
                    long maxNonDiscountableAllowed = order.getMaxDiscountAllowed(store, false);

                    // A discount whose own amount is zero or less is open-amount, so the request
                    // must carry a positive amount; otherwise the client is prompted for one. The
                    // null test short-circuits, so parseLong never sees null. An amount text of
                    // "0" also leads to the prompt.
                    if (discount.getAmount() <= 0 && (amountText == null || Long.parseLong(amountText) <= 0)) {
                        response = Application.generateResponseMessage(message, Application.generatePromptFor("promptForAmount", true));
                        continueOp = false;
                    } else {
                        // A fixed amount on the discount wins over any amount in the request.
                        // Example: fixed 300 with a request amount of 500 gives 300.
                        long discountAmount = discount.getAmount() > 0 ? discount.getAmount() : Long.parseLong(amountText);

                        // On denial, isGranted fills status, and that status is what gets sent
                        // back in the else branch at the end of this block.
                        if (message.isGranted(store, discount.getRolesVector(), status)) {
                            if (forcedUser == null) {
                                forcedUser = authorizedUser;
                            }

                            // The limits are checked only when the amount is above the false
                            // limit. Amounts at or below it skip both checks and keep continueOp
                            // true.
                            if (maxNonDiscountableAllowed < discountAmount) {
                                if (maxDiscountAllowed < discountAmount) {
                                    String[] args = {Formatter.formatAmount(maxDiscountAllowed)};
                                    response = Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("MAX_DISCOUNT_OF_X_EXCEEDED", args)));
                                    continueOp = false;
                                } else {
                                    if (!message.isGranted(store, "OVERRIDE_NON_DISCOUNTABLE", status)) {
                                        String[] args = {Formatter.formatAmount(maxNonDiscountableAllowed)};
                                        response = Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("MAX_DISCOUNT_OF_X_EXCEEDED", args)));
                                        continueOp = false;
                                    } else {
                                        continueOp = true;
                                    }
                                }
                            }

                            if (continueOp) {
                                // A maxComp of -1 means the user has no comp cap, so the running
                                // total is not fetched and the cap test below is skipped.
                                long maxComp = forcedUser.getMaxComp();
                                long totalComp = maxComp == -1 ? -1 : Manager.getOrderManager().getCompAndDiscountTotal(forcedUser, Manager.getOrderManager().getOrder());

                                // Example: maxComp 2000, comps and discounts so far 1800, discount
                                // 300. 2100 is over 2000, so it is refused unless the user holds
                                // EXCEED_USER_MAX_COMP or the request itself is granted it.
                                if (maxComp != -1 && totalComp + discountAmount > maxComp && !forcedUser.isGranted("EXCEED_USER_MAX_COMP")) {
                                    String[] args = {Formatter.formatAmount(maxComp)};
                                    if (!message.isGranted(store, "EXCEED_USER_MAX_COMP", status)) {
                                        response = Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("USER_MAX_COMP_OF_X_REACHED", args)));
                                        continueOp = false;
                                    }
                                }
                            }

                            if (continueOp) {
                                String comment = getComment(message);
                                // Boolean.parseBoolean yields false for a missing param or any
                                // value other than "true", so both comment rules are off unless
                                // the store sets them explicitly.
                                boolean promptForDiscountComment = Boolean.parseBoolean(store.getParam("DISCOUNT_COMMENTS"));
                                boolean enforceComments = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));

                                // The check passes when comment prompting is off, or when a
                                // comment is present and either enforcement is off or the comment
                                // is non-empty. Example: prompting and enforcement on with comment
                                // "" leads to promptForComments. With enforcement off, "" passes.
                                // A null comment always prompts when prompting is on.
                                if (!promptForDiscountComment || (comment != null && (!enforceComments || !comment.isEmpty()))) {
                                    // A value other than -1 marks a loyalty-point discount, which
                                    // needs an attached customer and a saved order before points
                                    // can be redeemed.
                                    if (discount.getLoyaltyPointsNeeded() != -1) {
                                        Customer customer = (Customer) order.getCustomer();

                                        if (customer != null) {
                                            // A new order is written first so it has an id for the
                                            // redemption record. The written instance then
                                            // replaces the order in both the order manager and the
                                            // backup manager, so later steps work on the same
                                            // object.
                                            if (order.isNew()) {
                                                Manager.runPrinterManager();
                                                order = CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), true, true, true);
                                                order = Manager.getOrderManager().setOrder(order);
                                                Manager.getOrderBackupManager().setOrder(order);
                                            }

                                            // If the write did not take the order out of the new
                                            // state, nothing can be redeemed against it, and the
                                            // request fails with SERVER_COMM_ERROR.
                                            if (!order.isNew()) {
                                                // The redemption record ties the points spent to
                                                // this order and discount; the remote id is freshly
                                                // generated from the terminal.
                                                com.valvaza.rest.internal.CustomerRest.RedeemPointsData redeemPointsData = new com.valvaza.rest.internal.CustomerRest.RedeemPointsData();
                                                redeemPointsData.setRemoteId(StoreManager.generateRemoteId(terminal));
                                                redeemPointsData.setUser(Manager.getUser().getId());
                                                redeemPointsData.setOrder(order.getId());
                                                redeemPointsData.setOrderName(order.getName());
                                                redeemPointsData.setDate(new Date());
                                                redeemPointsData.setPoints(discount.getLoyaltyPointsNeeded());
                                                redeemPointsData.setName(discount.getName());
                                                redeemPointsData.setDescription("");
                                                redeemPointsData.setForce(false);

                                                // status is replaced by the redemption result, so
                                                // the success check after addDiscount reflects this
                                                // outcome.
                                                status = redeem(message, store, terminal, customer, redeemPointsData);

                                                if (status.isError()) {
                                                    response = Application.generateResponseMessage(message, status);
                                                    continueOp = false;
                                                }
                                            } else {
                                                response = Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("SERVER_COMM_ERROR")));
                                                continueOp = false;
                                            }
                                        } else {
                                            new MappingFactoryAdapter(store, store, store);
                                            // A loyalty discount without an attached customer asks
                                            // the client to pick a customer, then stops.
                                            response = Application.generateResponseMessage(message, Application.generatePromptFor("promptForCustomer", true));
                                            continueOp = false;
                                        }
                                    }
                                } else {
                                    response = Application.generateResponseMessage(message, Application.generatePromptFor("promptForComments", true));
                                    continueOp = false;
                                }

                                if (continueOp) {
                                    // The amount set here repeats the choice made for
                                    // discountAmount. discBy records the current user and authBy
                                    // the overriding user, or the current user when none was
                                    // given.
                                    CustomerOrderDiscount customerOrderDiscount = Manager.getOrderManager().newDiscount(order);
                                    customerOrderDiscount.setName(discount.getName());
                                    customerOrderDiscount.setDescription(comment);
                                    if (discount.getAmount() > 0) {
                                        customerOrderDiscount.setAmount(discount.getAmount());
                                    } else {
                                        customerOrderDiscount.setAmount(Long.parseLong(amountText));
                                    }
                                    customerOrderDiscount.setLoyaltyPointsNeeded(discount.getLoyaltyPointsNeeded());
                                    customerOrderDiscount.setDiscBy(user);
                                    customerOrderDiscount.setAuthBy(forcedUser);
                                    addDiscount(message, store, order, customerOrderDiscount, true, status);

                                    // After the discount is added, the order is written again and
                                    // re-set in both managers so they hold the instance returned
                                    // by writeOrder.
                                    Manager.runPrinterManager();
                                    order = CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true);
                                    order = Manager.getOrderManager().setOrder(order);
                                    Manager.getOrderBackupManager().setOrder(order);

                                    // On success response stays null, and the order view is built
                                    // below. Otherwise the status is returned as the error.
                                    if (status.isSuccess()) {
                                        Display.displayTotalDue(store, order, Manager.getOrderBackupManager());
                                    } else {
                                        response = Application.generateResponseMessage(message, status);
                                    }
                                }

                                // Only the failure and prompt branches above set response, so null
                                // here means the discount was applied and the client gets the
                                // updated order.
                                if (response == null) {
                                    response = Application.generateResponseMessage(message, new com.valvaza.touchscreen.ui.Order(store, order, Manager.getOrderBackupManager()));
                                }
                            }
                        } else {
                            response = Application.generateResponseMessage(message, status);
                        }
                    }
                } else {
                    // Order remote ids don't match
                    response = Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addOrderDiscount."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return response;
    }

    /**
     * Without the REDEEM_LOYALTY_POINTS grant, the status filled by isGranted is returned and no
     * request is sent. Otherwise the record is posted as JSON to the server's
     * /customer/{id}/redeem route with basic auth made of the store id and the value from
     * getUdid(). The configured connect and read timeouts go both to the request builder and to
     * fetchAsString.
     */
    private static Status redeem(UIRequestEventMessage message, Store store, Terminal terminal, Customer customer, com.valvaza.rest.internal.CustomerRest.RedeemPointsData redeemPointsData) throws Exception {
        Status status = new Status();

        if (message.isGranted(store, "REDEEM_LOYALTY_POINTS", status)) {
            MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl() + "/customer/" + customer.getId() + "/redeem")
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .body(mapper.writeValueAsString(redeemPointsData))
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);

            status = result.getStatus();

            // On success the customer is re-read from the response JSON, so its local state
            // matches the server after the points are spent.
            if (status.isSuccess()) {
                customer.read(adapter, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
            } else if (result.getResponse() != null && result.getResponse().getResponseCode() == 406) {
                // Not enough loyalty points
                ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                ResourceBundle bundle = ResourceBundle.getInstance();
                // Example: redeeming 50 points for a customer whose local balance is 30 yields the
                // arguments "50" and "30". The balance is the local value, since the customer is
                // not re-read on this path.
                String[] args = {Integer.toString(redeemPointsData.getPoints()), Integer.toString(customer.getLoyaltyPoints(store))};
                // The flag and message are set explicitly so the 406 case reaches the caller as an
                // error with this text. Other failures return the fetch status as it is.
                status.setError(true);
                status.setMessage(bundle.getString("REDEEM_LOYALTY_POINTS_FAILED", args));
            }
        }

        return status;
    }

    /**
     * Fires an activity event carrying the discount, then attaches it to the order. Persisting the
     * order and updating the display are left to the caller, as addOrderDiscount does right after
     * this call.
     */
    public static void addDiscount(UIRequestEventMessage message, Store store, CustomerOrder order, CustomerOrderDiscount discount, boolean log, Status status) {
        Manager.fireActivity(new ActivityEvent(14, discount));
        order.add(discount);
    }

    /**
     * Reverses addOrderDiscount under the same lock. The discount is looked up by id, points are
     * credited back when it was a loyalty discount, an activity event is fired, and the display is
     * refreshed before the order view is returned.
     */
    private static UIResponseEventMessage removeOrderDiscount(UIRequestEventMessage message, Store store, String orderId, String discountId) throws Exception {
        UIResponseEventMessage response = null;

        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    CustomerOrderDiscount discount = (CustomerOrderDiscount) order.getDiscount(discountId);
                    // The credit is only the local balance; no server call is made here. Example:
                    // a balance of 20 and a discount that needed 50 gives 70.
                    if (discount.getLoyaltyPointsNeeded() != -1 && order.getCustomer() != null) {
                        // Give back the loyalty points redeemed for the discount
                        order.getCustomer().setLoyaltyPoints(store, order.getCustomer().getLoyaltyPoints(store) + discount.getLoyaltyPointsNeeded());
                    }
                    Manager.fireActivity(new ActivityEvent(15, discount));
                    order.remove(discount);

                    // The removed lines are cleared from the display before the new total is
                    // shown.
                    Display.removeItems(store, order, Manager.getOrderBackupManager());
                    Display.displayTotalDue(store, order, Manager.getOrderBackupManager());

                    response = Application.generateResponseMessage(message, new com.valvaza.touchscreen.ui.Order(store, order, Manager.getOrderBackupManager()));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling removeOrderDiscount."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return response;
    }

    /**
     * The lock covers only reading the current order, its type and its discount limit. Building
     * the button list runs after unlocking and uses the orderType captured inside the lock.
     */
    private static UIResponseEventMessage getOrderDiscounts(UIRequestEventMessage message, Store store, String orderId) throws Exception {
        UIResponseEventMessage response = null;
        int orderType = 0;

        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                orderType = order.getType();

                // A zero limit with true means no discount can fit, so an error is returned
                // instead of a list. The limit is read with Manager.getStore() rather than the
                // store argument.
                if (order.getMaxDiscountAllowed(Manager.getStore(), true) == 0) {
                    ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
                    response = Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("ORDER_NOT_DISCOUNTABLE")));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderDiscounts."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        if (response == null) {
            ArrayList<Mappable> discounts = new ArrayList<Mappable>();

            // Discounts flagged disabled are left out. Each remaining one becomes a button that
            // POSTs to the local add-discount route for this order and discount.
            Enumeration enumeration = store.getDiscounts();
            while (enumeration.hasMoreElements()) {
                Discount discount = (Discount) enumeration.nextElement();
                if (discount.isDisabled() == false) {
                    Button button = new Button("DISCOUNT_" + discount.toString(), discount.toString(), "", "POST", "http://localhost/rest/internal/ui/order/" + orderId + "/discount/" + discount.getId());
                    // A discount that does not apply to this order type still appears, but greyed
                    // out. Example: a discount applying only to type 2, on an order of type 1,
                    // yields a disabled button.
                    button.setDisabled(!discount.contains(orderType));
                    discounts.add(button);
                }
            }

            response = Application.generateResponseMessage(message, discounts);
        }

        return response;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // ITEM COMP
    ////////////////////////////////////////////////////////////////////////////////

    private static UIResponseEventMessage addRemoveOrderSelectionsComp(UIRequestEventMessage message,
                                                                       Store store, String orderId, String compId, String compRemoteId) throws Exception {
        // The selections to comp are taken from the request message, and the work is handed to the
        // six-argument overload while the lock is held. Returning from inside try still runs the
        // finally unlock.
        ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    ArrayList<MainSelection> selections = getSelections(order, message);
                    return addRemoveOrderSelectionsComp(message, store, orderId, compId, compRemoteId, selections);
                } else {
                    // Order remote ids don't match
                    return Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveOrderSelectionsComp."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    private static UIResponseEventMessage addRemoveOrderRecipeGroupSelectionComp(UIRequestEventMessage message,
                                                                                 Store store, String orderId, String compId, String compRemoteId, String recipeGroupRemoteId) throws Exception {
        // Same flow as the handler above, except the selections are resolved from the recipe group
        // remote id against the store and order rather than from the message.
        ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    ArrayList<MainSelection> selections = getSelections(store, order, recipeGroupRemoteId);
                    return addRemoveOrderSelectionsComp(message, store, orderId, compId, compRemoteId, selections);
                } else {
                    // Order remote ids don't match
                    return Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                }
            } else {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveOrderRecipeGroupSelectionComp."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

}
