package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.Item;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.db.Mappable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.DepositSelection;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.TaxAdjustmentSelection;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPropertiesMenu;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

/**
 * Internal UI REST handlers for the checked-out order. Each handler acts only on the order the
 * order manager holds as checked out, and only while holding its order lock.
 */
public class OrderRest extends CustomerOrderRest{

    /**
     * Builds the tax buttons for the selections of one recipe group. A tax is offered only if at
     * least one of those selections is not yet exempt from it. A NONE button is always appended to
     * clear the group's exemptions.
     */
    private static UIResponseEventMessage getRecipeGroupSelectionTaxes(UIRequestEventMessage message, Store store, String orderRemoteId, String recipeGroupRemoteId){
        UIResponseEventMessage responseMessage;
        ResourceBundle bundle = ResourceBundle.getInstance();
        // The lock is taken before the try so that the finally block unlocks only a lock that was
        // actually acquired.
        Manager.getOrderManager().getOrderLock().lock();
        try{
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null){
                if(order.getRemoteId().equals(orderRemoteId)){
                    ArrayList<MainSelection> selections = getSelections(store, order, recipeGroupRemoteId);
                    // No selections for the recipe group yields an UNAUTHORIZED status rather than
                    // a list holding just the NONE button.
                    if(!selections.isEmpty()){
                        ArrayList<Mappable> buttons = new ArrayList<Mappable>();
                        String color = store.getParam("TAX_FONT_COLOR");
                        String backgroundColor = store.getParam("TAX_BUTTON_COLOR");
                        for(com.selnoto.CustomerOrderTax tax : order.getTaxes()){
                            // Starts as exempt and is cleared by any selection still paying the
                            // tax. So a tax drops out of the list only when every selection in the
                            // group is exempt from it.
                            boolean exempt = true;
                            for(MainSelection selection : selections){
                                if(!selection.isExempt(tax)){
                                    exempt = false;
                                }
                            }
                            if(!exempt){
                                Button button = new Button("TAX", tax.toString(), null, "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/recipeGroup/" + recipeGroupRemoteId + "/taxExempt/" + tax.getName());
                                button.setFontColor(color);
                                button.setBackgroundColor(backgroundColor);
                                buttons.add(button);
                            }
                        }
                        // Added even when every tax was filtered out, so the list is never empty.
                        Button button = new Button("TAX", bundle.getString("NONE").toUpperCase(), null, "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/recipeGroup/" + recipeGroupRemoteId + "/taxExempt");
                        button.setFontColor(color);
                        button.setBackgroundColor(backgroundColor);
                        buttons.add(button);
                        responseMessage = Application.generateResponseMessage(message, buttons);
                    }else{
                        responseMessage = Application.generateResponseMessage(message, new Status(true, 0, bundle.getString("UNAUTHORIZED")));
                    }
                }else{
                    responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            }else{
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getRecipeGroupSelectionTaxes."));
            }
        }catch(Exception e){
            responseMessage = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        }finally{
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseMessage;
    }

    /**
     * Builds the order properties menu: module flags, order details, and buttons filtered by store
     * parameters and the user's grants.
     */
    private static UIResponseEventMessage getOrderPropertiesMenu(UIRequestEventMessage message, Store store, String orderRemoteId){
        UIResponseEventMessage responseMessage;
        ResourceBundle bundle = ResourceBundle.getInstance();
        User user = Manager.getUser();
        Manager.getOrderManager().getOrderLock().lock();
        try{
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null){
                if(order.getRemoteId().equals(orderRemoteId)){
                    OrderPropertiesMenu menu = new OrderPropertiesMenu();
                    String compFontColor = store.getParam("COMP_FONT_COLOR");
                    String compButtonColor = store.getParam("COMP_BUTTON_COLOR");
                    String discountFontColor = store.getParam("DISCOUNT_FONT_COLOR");
                    String discountButtonColor = store.getParam("DISCOUNT_BUTTON_COLOR");
                    String taxFontColor = store.getParam("TAX_FONT_COLOR");
                    String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");
                    boolean allowIncreasePrice = Boolean.parseBoolean(store.getParam("ALLOW_INCREASE_PRICE"));
                    menu.setCustomerAccounts(Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS")));
                    menu.setFireHold(Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")));
                    menu.setFutureOrders(Boolean.parseBoolean(store.getParam("MODULE_FUTURE_ORDERS")));
                    menu.setGratuityModule(Boolean.parseBoolean(store.getParam("MODULE_GRATUITY")));
                    // An order the order manager does not yet contain is reported as new.
                    menu.setNewOrder(!Manager.getOrderManager().contains(order));
                    menu.setId(order.getId());
                    menu.setCreated(new Date(order.getLocalCreated()));
                    // Future orders show their close date as the requested time; all other orders
                    // show the requested date.
                    menu.setRequested(order.isFutureOrder() ? order.getCloseDate() : order.getRequestedDate());
                    menu.setSeats(order.getSeats());
                    menu.setGratuityPercentage(order.isGratuityPercentage());
                    menu.setMessage(order.getCustomer() == null ? null : order.getCustomer().getMessage(store));
                    // The gratuity is filled in only when one is suggested, as the absolute value
                    // of the gratuity percentage.
                    if(order.getGratuitySuggested() > 0){
                        menu.setGratuity(Math.abs(order.getGratuityPercentage()));
                    }
                    // For percentage gratuities the current percentage mirrors the gratuity set
                    // just above. Otherwise it comes from the order's own computed percent.
                    if(order.isGratuityPercentage()){
                        menu.setCurrentGratuityPercentage(menu.getGratuity());
                    }else{
                        menu.setCurrentGratuityPercentage(order.getGratuityPercent());
                    }
                    Button button;
                    button = new Button("COMPLIMENTARY_BTN", bundle.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/comp");
                    button.setFontColor(compFontColor);
                    button.setBackgroundColor(compButtonColor);
                    menu.getMenu().add(button);
                    button = new Button("DISCOUNT_BTN", bundle.getString("DISCOUNT_BTN").toUpperCase(), "discount", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/discount");
                    button.setFontColor(discountFontColor);
                    button.setBackgroundColor(discountButtonColor);
                    menu.getMenu().add(button);
                    button = new Button("TAX_EXEMPTION", bundle.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/taxExempt");
                    button.setFontColor(taxFontColor);
                    button.setBackgroundColor(taxButtonColor);
                    menu.getMenu().add(button);
                    // VOID reuses the discount colors; there is no separate void color parameter.
                    button = new Button("VOID", bundle.getString("VOID").toUpperCase(), "", "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId);
                    button.setFontColor(discountFontColor);
                    button.setBackgroundColor(discountButtonColor);
                    menu.getMenu().add(button);
                    if(menu.isCustomerAccounts()){
                        // Directions and map buttons need a customer, a configured GOOGLE_API_KEY
                        // parameter, and the browser enabled.
                        if (order.getCustomer() != null && Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
                            Customer customer = (Customer) order.getCustomer();
                            String directions = customer.getDrivingDirections(store);
                            boolean noDrivingDirections = directions == null || directions.isEmpty();
                            button = new Button("GET_DIRECTIONS", bundle.getString("GET_DIRECTIONS").toUpperCase(), "", getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode()));
                            menu.getMenu().add(button);
                            // The map is treated as a delivery map for delivery, online delivery,
                            // catering and online catering orders.
                            button = new Button("GET_MAP", bundle.getString("GET_MAP").toUpperCase(), "", getMapUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode(), customer.getLatitude(), customer.getLongitude(), order.isDelivery() || order.isOnlineDelivery() || order.isCatering() || order.isOnlineCatering(), noDrivingDirections));
                            menu.getMenu().add(button);
                        }
                        // Opens the new-customer view when no customer is attached, otherwise the
                        // customer view.
                        button = new Button("CUSTOMER", bundle.getString("CUSTOMER").toUpperCase(), order.getCustomer() == null ? "new-customer" :  "customer", "GET", null);
                        menu.getMenu().add(button);
                        button = new Button("LOYALTY", bundle.getString("LOYALTY").toUpperCase(), "loyalty", "GET", null);
                        menu.getMenu().add(button);
                    }
                    // Needs both the user's MODIFY_ITEM_PRICE grant and the store's
                    // ALLOW_INCREASE_PRICE parameter.
                    if(user.isGranted("MODIFY_ITEM_PRICE") && allowIncreasePrice){
                        button = new Button("INCREASE_PRICE", bundle.getString("INCREASE_PRICE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/increasePrice");
                        menu.getMenu().add(button);
                    }
                    // Order types that offer a delivery charge
                    if(order.getType() == -2 || order.getType() == -11){
                        button = new Button("DELIVERY_CHARGE", bundle.getString("DELIVERY_CHARGE").toUpperCase(), "", "GET", null);
                        menu.getMenu().add(button);
                    }
                    responseMessage = Application.generateResponseMessage(message, menu);
                }else{
                    responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            }else{
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderPropertiesMenu."));
            }
        }catch(Exception e){
            responseMessage = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        }finally{
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseMessage;
    }

    /**
     * Decrements one unit, or removes completely when completeRemove is set, for each given
     * selection, newest first. Selections present in the order backup need REMOVE_ITEM
     * authorization. Authorized removals are logged and alerted.
     */
    private static void decrementSelections(UIRequestEventMessage message, CustomerOrder order, ArrayList<MainSelection> selections, boolean completeRemove, String comment, Status status) throws Exception{
        Store store = Manager.getStore();
        Vector<String> added = new Vector<String>();
        Vector<MainSelection> selections2 = new Vector<MainSelection>(selections);
        Vector<MainSelection> toRemove = new Vector<MainSelection>();
        Vector<MainSelection> toDecrement = new Vector<MainSelection>();
        // Reversed copy, so the selections are walked from the end of the list while the caller's
        // list keeps its order.
        Collections.reverse(selections2);
        boolean newSelection = false;
        boolean authorized = false;
        for(MainSelection selection : selections2){
            MainSelection backupSelection = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);
            boolean canRemove = true;
            // When decrementing, only the first selection met per selection group is touched.
            // Later selections sharing that group id are skipped.
            if(!completeRemove){
                if(selection.hasSelectionGroupRemoteId()){
                    canRemove = !added.contains(selection.getSelectionGroupRemoteId());
                    added.addElement(selection.getSelectionGroupRemoteId());
                }
            }
            if(canRemove){
                // Complete removal leaves gift card, delivery charge, deposit, finalized Sacoa,
                // WineEmotion, EBeer and loyalty redemption selections in place. Plain decrements
                // apply to every type.
                if(!completeRemove || !(selection instanceof GiftCardSelection || selection instanceof DeliveryChargeSelection || selection instanceof DepositSelection || (selection instanceof SacoaSelection && ((SacoaSelection)selection).isFinalized()) || selection instanceof WineEmotionSelection || selection instanceof EBeerSelection || selection.isLoyaltyRedemption())){
                    toDecrement.add(selection);
                    // Selections not in the backup, or increased since it, need no authorization to remove
                    newSelection = backupSelection == null || (!completeRemove && backupSelection.getQuantity() < selection.getQuantity());
                    // newSelection is overwritten on every pass, so after the loop it describes
                    // the last selection considered.
                    if(!newSelection){
                        // Once granted, the short-circuit skips asking again for the remaining
                        // selections.
                        authorized = authorized || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selection), status);
                        if(authorized){
                            toRemove.add(selection);
                        }else{
                            // A refused authorization stops the walk; selections after this one
                            // are not considered.
                            break;
                        }
                    }
                }
            }
        }
        if(!newSelection && authorized){
            boolean enforceComments = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
            boolean removeMainSelection = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
            // The reason prompt is raised when no comment was given, or when comments are enforced
            // and the comment is empty.
            if(removeMainSelection && (comment == null || (enforceComments && comment.isEmpty()))){
                Application.generatePromptForReason(status);
            }
        }
        boolean removedAtLeastOne = false;
        // The prompt above can make the status unsuccessful, in which case nothing is changed.
        if(newSelection || (authorized && status.isSuccess())){
            Terminal terminal = Manager.getTerminal();
            User operator = Manager.getUser();
            User manager = message.getForcedByUser(store);
            for(MainSelection selection : toDecrement){
                int originalQuantity = selection.getQuantity();
                // A complete removal always logs an updated quantity of 0.
                int updatedQuantity = !completeRemove ? selection.getQuantity() - 1 : 0;
                // Only selections that needed authorization get an activity log entry and a
                // removal alert.
                if(toRemove.contains(selection)){
                    long currentPrice = selection.getCharge();
                    if(!completeRemove){
                        // When decrementing, the logged current price is per unit. For example, a
                        // charge of 900 at quantity 3 gives 300.
                        currentPrice = currentPrice / selection.getQuantity();
                    }
                    long updatedPrice = selection.getCharge();
                    long priceDiff =  updatedPrice - currentPrice;
                    OrderActivityLog activityLog = new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), operator.getId(), manager == null ? -1L : manager.getId(), 1, originalQuantity, updatedQuantity, updatedPrice, priceDiff, selection.getNameIncludingMultiplierAndPrefix(), comment);
                    order.add(activityLog);
                    AlertManager.sendSelectionRemoved(store, terminal, operator, manager, selection, originalQuantity, updatedQuantity, updatedPrice, priceDiff, comment == null ? "" : comment);
                }
                if(!completeRemove && selection.getQuantity() > 1){
                    selection.setQuantity(updatedQuantity);
                    // Adjusts by the multiplier scaled by 100 and rounded. For example, a
                    // multiplier of 0.5 passes -50.
                    order(selection, -(int)Math.round(selection.getMultiplierForCalculation() * 100));
                    Display.displaySelection(order, selection, false);
                    if(updatedQuantity > originalQuantity){
                        Manager.fireAddItemActivity(selection, updatedQuantity - originalQuantity, store, terminal, operator, false);
                    }else{
                        Manager.fireActivity(new ActivityEvent(10, selection, Integer.valueOf(originalQuantity - updatedQuantity)));
                    }
                }else{
                    // A quantity of 1, or a complete removal, takes the selection out of the
                    // order.
                    removeSelection(order, selection, message.getForcedByUser(store), comment, true);
                    removedAtLeastOne = true;
                }
            }
        }
        // If removals leave a tax adjustment as the order's only selection, it is removed too,
        // without the flag passed for ordinary removals.
        if(removedAtLeastOne && order.size() == 1){
            MainSelection main = (MainSelection)order.getSelections().iterator().next();
            if(main instanceof TaxAdjustmentSelection){
                removeSelection(order, main, message.getForcedByUser(store), comment, false);
            }
        }
    }

    /**
     * Adds the posted selection to the checked-out order: a menu item when an item id is given,
     * otherwise a Sacoa selection when its type names that class.
     */
    private static UIResponseEventMessage addSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId){
        UIResponseEventMessage responseMessage;
        Manager.getOrderManager().getOrderLock().lock();
        try{
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null){
                if(order.getRemoteId().equals(orderRemoteId)){
                    Status status = new Status();
                    Mappable object = status;
                    User operator = Manager.getUser();
                    com.selnoto.touchscreen.ui.Selection mappedSelection = (com.selnoto.touchscreen.ui.Selection)message.getMappable();
                    if(mappedSelection.getItem() != null){
                        Item item = store.getItem(mappedSelection.getItem());
                        Menu menu = (Menu)store.getMenu(mappedSelection.getMenu());
                        addSelection(message, store, terminal, operator, order, order, item, menu.getSection(item), menu, mappedSelection, false, status);
                    }else if(mappedSelection.getType() != null && mappedSelection.getType().equals(SacoaSelection.class.getName())){
                        addSacoaSelection(message, store, terminal, operator, order, order, mappedSelection, status);
                    }
                    // On success, the reply carries a fresh Order snapshot built against the
                    // backup manager along with the status.
                    if(status.isSuccess()){
                        object = new Order(store, order, Manager.getOrderBackupManager());
                        responseMessage = Application.generateResponseMessage(message, object, status);
                    }else{
                        // On failure, the nested status is returned when present, otherwise the
                        // status itself.
                        responseMessage = Application.generateResponseMessage(message, status.getStatus() != null ? status.getStatus() : object);
                    }
                }else{
                    responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            }else{
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addSelection."));
            }
        }catch(Exception e){
            responseMessage = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        }finally{
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return responseMessage;
    }

}
