package com.selnoto.touchscreen.rest.internal.ui;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderDiscount;
import com.selnoto.touchscreen.Discount;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

/**
 * UI REST handlers for discounts and comps on the order held by the order manager.
 */
public class OrderRest extends CustomerOrderRest {
    
    /**
     * Adds a store discount to the current order. The order must exist and its remote id must
     * match currentRemoteId. Each check that fails sets the response and clears success, so later
     * steps are skipped. All work on the order happens under the order manager's lock.
     */
    private static UIResponseEventMessage addOrderDiscount(UIRequestEventMessage message, Store store, Terminal terminal, String currentRemoteId, String discountId) throws Exception {
        UIResponseEventMessage response = null;
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();

        User user = Manager.getUser();
        Discount discount = (Discount)store.getDiscount(Long.parseLong(discountId));
    
        
        User forcedByUser = message.getForcedByUser(store);
        // The authorizing user is fixed here, before the lock is taken. It is the forcing user
        // when there is one, else the current user.
        User disc_auth_by = (User)forcedByUser != null ? (User)forcedByUser : Manager.getUser();
        Manager.getOrderManager().getOrderLock().lock();
        
        try {
            
            boolean success = true;
            CustomerOrder order = Manager.getOrderManager().getOrder();
            
            if(order != null) {                
                if(order.getRemoteId().equals(currentRemoteId)) {
                    Status status = new Status();
                    String overrideAmountStr = getAmount(message);
                    
                    long max_discount_allowed = order.getMaxDiscountAllowed(store, true);
                    long max_discountable = order.getMaxDiscountAllowed(store, false);
                    
                    // A discount whose configured amount is zero or less needs an override amount
                    // above zero. Without one, the client is prompted for an amount. A non-numeric
                    // override throws here, and the finally block still releases the lock.
                    if ((discount.getAmount() <= 0) && ((overrideAmountStr == null) || (Long.parseLong(overrideAmountStr) <= 0))) {
                        success = false;
                        response = Application.generateResponseMessage(message, Application.generatePromptFor("promptForAmount", true));
                    
                    } else if(message.isGranted(store, discount.getRolesVector(), status)) {
                        // Falls back to the current user so the getMaxComp call below has a user
                        // to read.
                        if(forcedByUser == null) {
                            forcedByUser = user;
                        }
                        
                        // max_discountable comes from getMaxDiscountAllowed with false, and the
                        // hard ceiling from the same call with true. An amount between the two
                        // needs OVERRIDE_NON_DISCOUNTABLE. An amount above the ceiling is always
                        // refused.
                        if (discount.getAmount() > max_discountable){
                            if (discount.getAmount() > max_discount_allowed){
                                Status status_max_discount_allowed = new Status(true, 0, resourceBundle.getString("MAX_DISCOUNT_OF_X_EXCEEDED", new String[]{Formatter.formatAmount(max_discount_allowed)}));
                                response = Application.generateResponseMessage(message, status_max_discount_allowed);
                                success = false;
                            } else {
                                if (message.isGranted(store, "OVERRIDE_NON_DISCOUNTABLE", status) == false){
                                    Status status_max_discountable = new Status(true, 0, resourceBundle.getString("MAX_DISCOUNT_OF_X_EXCEEDED", new String[]{Formatter.formatAmount(max_discountable)}));
                                    response = Application.generateResponseMessage(message, status_max_discountable);
                                    success = false;
                                }
                            }
                        }
                        
                        if (success){
                            long maxComp = (long)forcedByUser.getMaxComp();
                            // A maxComp of -1 means the user has no comp limit, so the running
                            // comp and discount total is not computed.
                            long compTotal = maxComp == -1 ? -1 : Manager.getOrderManager().getCompAndDiscountTotal(forcedByUser, Manager.getOrderManager().getOrder());

                            // Going over the user's comp limit is allowed if forcedByUser holds
                            // EXCEED_USER_MAX_COMP, or if the request grants it. For example, a
                            // limit of 1000, an existing total of 800 and a discount of 300 make
                            // 1100, which needs that grant.
                            if (maxComp != -1 && (compTotal + discount.getAmount() > maxComp)){
                                if (forcedByUser.isGranted("EXCEED_USER_MAX_COMP") == false) {
                                    Status status_max_discount_allowed = new Status(true, 0, resourceBundle.getString("USER_MAX_COMP_OF_X_REACHED", new String[]{Formatter.formatAmount(maxComp)}));
                                    if(message.isGranted(store, "EXCEED_USER_MAX_COMP", status)==false){
                                        response = Application.generateResponseMessage(message, status_max_discount_allowed);
                                        success = false;
                                    }
                                }
                            }
                        }
                        
                        if (success) {
                            boolean discComments = Boolean.parseBoolean(store.getParam("DISCOUNT_COMMENTS"));
                            boolean enforceComments = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
                            // With discComments set, prompt for comments when none were given,
                            // or, with enforceComments also set, when the given ones are empty
                            String comments = getComment(message);
                            // Comments are checked only when DISCOUNT_COMMENTS is true.
                            // ENFORCE_COMMENTS additionally rejects an empty string.
                            if ((discComments) && ((comments == null) || ((enforceComments)&&(comments.isEmpty())))) {
                                success = false;
                                response = Application.generateResponseMessage(message, Application.generatePromptFor("promptForComments", true));
                            }
                            
                            if (success) {
                                // A value of -1 means the discount costs no loyalty points. Any
                                // other value needs a customer on the order, and without one the
                                // client is prompted for a customer.
                                if (discount.getLoyaltyPointsNeeded() != -1) {
                                    Customer customer = (Customer)order.getCustomer();
                                    if (customer != null) {
                                        // A new order is written first so it has an id for the
                                        // redemption request. If it is still new after the write,
                                        // the redemption is not attempted and a server
                                        // communication error is returned.
                                        if (order.isNew()) {
                                            Manager.runPrinterManager();
                                            order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), true, true, true));                            
                                            Manager.getOrderBackupManager().setOrder(order);
                                        }                            

                                        if (!order.isNew()) {
                                            com.selnoto.rest.internal.CustomerRest.RedeemPointsData pointsData = new com.selnoto.rest.internal.CustomerRest.RedeemPointsData();
                                            pointsData.setRemoteId(StoreManager.generateRemoteId(terminal));
                                            pointsData.setUser(Manager.getUser().getId());
                                            pointsData.setOrder(order.getId());
                                            pointsData.setOrderName(order.getName());
                                            pointsData.setDate(new Date());                        
                                            pointsData.setPoints(discount.getLoyaltyPointsNeeded());
                                            pointsData.setName(discount.getName());
                                            pointsData.setDescription("");
                                            pointsData.setForce(false);

                                            // Points are redeemed on the server before the
                                            // discount is added to the order.
                                            status = redeem(message, store, terminal, customer, pointsData);
                                            if(status.isError()) {
                                                success = false;
                                                response = Application.generateResponseMessage(message, status);
                                            }
                                        } else {
                                            success = false;
                                            response = Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("SERVER_COMM_ERROR")));
                                        }

                                    } else {
                                        success = false;

                                        new MappingFactoryAdapter(store, store, store);
                                        response = Application.generateResponseMessage(message, Application.generatePromptFor("promptForCustomer", true));
                                    }
                                }

                                if (success) {
                                    CustomerOrderDiscount disc = Manager.getOrderManager().newDiscount(order);
                                    disc.setName(discount.getName());
                                    disc.setDescription(comments);
                                    // A positive configured amount wins over any override.
                                    // Otherwise the override is used, and the check above
                                    // guarantees it is above zero.
                                    if (discount.getAmount() > 0) {
                                        disc.setAmount(discount.getAmount());
                                    } else {
                                        disc.setAmount(Long.parseLong(overrideAmountStr));
                                    }
                                    disc.setLoyaltyPointsNeeded(discount.getLoyaltyPointsNeeded());
                                    disc.setDiscBy(user);
                                    disc.setAuthBy(disc_auth_by);
                                    addDiscount(message, store, order, disc, true, status);

                                    // The written order returned by setOrder replaces the local
                                    // reference. The backup manager is then given that same
                                    // instance.
                                    Manager.runPrinterManager();
                                    order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));
                                    Manager.getOrderBackupManager().setOrder(order);

                                    // status is the same object passed through the grant checks
                                    // and any redemption above. The order has already been written
                                    // at this point, whatever the status says.
                                    if (status.isSuccess()) {
                                        Display.displayTotalDue(store, order, Manager.getOrderBackupManager());
                                    } else {
                                        response = Application.generateResponseMessage(message, status);
                                        success = false;
                                    }
                                }

                                if( success ) {
                                    response = Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                                }
                            }
                        }
                    } else {
                        response = Application.generateResponseMessage(message, status);
                    }
                } else {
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
     * Sends a loyalty point redemption for the customer to the server. The store id and device
     * UDID are used as basic auth credentials. Without REDEEM_LOYALTY_POINTS, the status filled in
     * by the grant check is returned and nothing is sent.
     */
    private static Status redeem(UIRequestEventMessage message, Store store, Terminal terminal, Customer customer, com.selnoto.rest.internal.CustomerRest.RedeemPointsData pointsData) throws Exception {
        Status status = new Status();
        
        if(message.isGranted(store, "REDEEM_LOYALTY_POINTS", status)) {
            new MappingFactoryAdapter(store, store, store);
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            int connectionTimeout = Configuration.getSocketConnectTimeout(), timeout =	Configuration.getSocketReadTimeout();
            
            FetchResult result = FetchResult.fetchAsString(
                Rest.post(RestClient.getServerUrl() + "/customer/" + customer.getId() + "/redeem")
                    .timeout(connectionTimeout).readTimeout(timeout).body(mapper.writeValueAsString(pointsData))
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectionTimeout, timeout);
            status = result.getStatus();
            if(status.isError()) {
                // On a 406 response, the message is replaced with the requested points and the
                // customer's point balance.
                if(result.getResponse() != null && result.getResponse().getResponseCode() == 406) { // Not Acceptable
                    ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));    
                    status.setMessage(ResourceBundle.getInstance().getString("REDEEM_LOYALTY_POINTS_FAILED", new String[]{Integer.toString(pointsData.getPoints()), Integer.toString(customer.getLoyaltyPoints(store))}));
                }
            }                
        }
        
        
        return status;
    }    
    
    /**
     * The activity event is fired before the discount is added to the order.
     */
    public static void addDiscount(UIRequestEventMessage message, Store store, CustomerOrder order, CustomerOrderDiscount disc, boolean authorize, Status status) {
        Manager.fireActivity(new ActivityEvent(14, disc));
        order.add(disc);
    }
  
 
    /**
     * Removes a discount from the current order under the order lock. When the remote id does not
     * match, no response is built and null is returned.
     */
    private static UIResponseEventMessage removeOrderDiscount(UIRequestEventMessage message, Store store, Terminal terminal, String currentRemoteId, String discountId) throws Exception {
        UIResponseEventMessage response = null;


        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {                
                if(order.getRemoteId().equals(currentRemoteId)) {

                    boolean success = true;
                    CustomerOrderDiscount discount = (CustomerOrderDiscount)order.getDiscount(discountId);
                    Customer customer = (Customer)order.getCustomer();

                    if (discount.getLoyaltyPointsNeeded() != -1 && customer != null) {
                        com.selnoto.rest.internal.CustomerRest.RedeemPointsData pointsData = new com.selnoto.rest.internal.CustomerRest.RedeemPointsData();
                        pointsData.setRemoteId(StoreManager.generateRemoteId(terminal));
                        pointsData.setUser(Manager.getUser().getId());
                        pointsData.setOrder(order.getId());
                        pointsData.setOrderName(order.getName());
                        pointsData.setDate(new Date());                        
                        // Posting the negated point count gives back the points the discount used.
                        // For example, a discount needing 50 points posts -50.
                        pointsData.setPoints(-discount.getLoyaltyPointsNeeded());
                        pointsData.setName(discount.getName());
                        pointsData.setDescription("");
                        pointsData.setForce(false);

                        Status status = redeem(message, store, terminal, customer, pointsData);
                        if(status.isError()) {
                            success = false;
                            response = Application.generateResponseMessage(message, status);
                        }
                    }

                    // The discount is removed only after any point refund succeeds. If the refund
                    // fails, the order is left unchanged.
                    if (success) {
                        Manager.fireActivity(new ActivityEvent(15, discount));
                        order.remove(discount);

                        order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true));
                        Manager.getOrderBackupManager().setOrder(order);
                        
                        // Removed items are cleared from the display before the new total due is
                        // shown.
                        Display.removeItems(store, order, Manager.getOrderBackupManager());
                        Display.displayTotalDue(store, order, Manager.getOrderBackupManager());

                        response = Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                    }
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
     * The lock is held only to read the order type and its discountable maximum. The button list
     * is built from the store's discounts after the lock is released.
     */
    private static UIResponseEventMessage getOrderDiscounts(UIRequestEventMessage message, Store store, String url) throws Exception {
        UIResponseEventMessage response = null;
        int orderType = 0;
        
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {                
                orderType = order.getType();    
                long max_discountable = order.getMaxDiscountAllowed(Manager.getStore(), true);
                // A maximum of zero means nothing on the order can be discounted, so no options
                // are returned.
                if (max_discountable == 0){
                    ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                    response = Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("ORDER_NOT_DISCOUNTABLE")));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderDiscounts."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        
        if(response == null) {
            ArrayList<Mappable> options = new ArrayList<Mappable>();
            Enumeration e = store.getDiscounts();
            while(e.hasMoreElements()) {
                Discount discount = (Discount)e.nextElement();
                if(!discount.isDisabled()) {
                    Button button = new Button("DISCOUNT_" + discount.toString(), discount.toString(), "", "POST", "http://localhost/rest/internal/ui/order/" + url + "/discount/" + discount.getId());
                    button.setDisabled(!discount.contains(orderType));
                    options.add(button);
                }
            }
            response = Application.generateResponseMessage(message, options);
        }

        return response;
    }
    
    private static UIResponseEventMessage addRemoveOrderSelectionsComp(UIRequestEventMessage message, Store store, String currentRemoteId, String reasonId, String compId) throws Exception {
        UIResponseEventMessage response = null;
        
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {                
                if(order.getRemoteId().equals(currentRemoteId)) {
                    // Returning from inside the try still runs the finally block, so the lock is
                    // released after the overload finishes.
                    return addRemoveOrderSelectionsComp(message, store, currentRemoteId, reasonId, compId, getSelections(order, message));
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveOrderSelectionsComp."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        
        return response;
    }    
    
    private static UIResponseEventMessage addRemoveOrderRecipeGroupSelectionComp(UIRequestEventMessage message, Store store, String currentRemoteId, String reasonId, String compId, String itemCategoryId) throws Exception {
        UIResponseEventMessage response = null;
        
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {                
                if(order.getRemoteId().equals(currentRemoteId)) {
                    // Only the selections under itemCategoryId are passed on to the comp handler.
                    return addRemoveOrderSelectionsComp(message, store, currentRemoteId, reasonId, compId, getSelections(store, order, itemCategoryId));
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveOrderRecipeGroupSelectionComp."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        
        return response;
    }    
  
    
}
