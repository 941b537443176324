package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.Ingredient;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.Selection;
import com.selnoto.Tax;
import com.selnoto.db.Mappable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.AdditionalIngredient;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderTax;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.DepositSelection;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.Printer;
import com.selnoto.touchscreen.Receipt;
import com.selnoto.touchscreen.RoundingSelection;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class OrderRest extends CustomerOrderRest {
    
    private static UIResponseEventMessage addAdditionalIngredient(UIRequestEventMessage message, Store store, String orderId,  String selectionId, String ingredientId) throws Exception {
        // Every handler takes the order lock before reading the checked-out order and releases it
        // in finally, so the order cannot be swapped between the id check and the edit. The lock
        // is taken outside try, so unlock only runs once lock succeeded.
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    Selection selection = customerOrder.getSelection(selectionId, true);
                    if (selection != null) {
                        // A non-numeric id or an item that is not an AdditionalIngredient throws
                        // here, and the catch turns it into an error Status.
                        AdditionalIngredient obj = (AdditionalIngredient)store.getItem(Long.parseLong(ingredientId));
                        
                        // Read the selection's credit pricing flag before add(), because
                        // switchPricing below restores that mode after the new charge is added. A
                        // null flag counts as false.
                        Boolean paidCredit = selection.getPaidCredit();
                        selection.add(obj.getRecipe(), obj.getPrice(), Long.valueOf(obj.getPrice()), obj.getPriceCredit(), customerOrder.getPaidCredit());
                        // All tax amounts are attached to the first ingredient of the additional
                        // item's recipe.
                        Ingredient ingredient = (Ingredient)obj.getRecipe().getIngredients().iterator().next();
                        for(Tax tax : obj.getTaxAmounts()) {
                            // Taxes are matched by name. A tax the order does not carry is
                            // skipped, not added.
                            CustomerOrderTax customerOrderTax = (CustomerOrderTax)customerOrder.getTax(tax.getName());
                            if(customerOrderTax != null) {
                                selection.addTaxAmount(ingredient, customerOrderTax, obj.getTaxAmount(tax).longValue());
                            }                            
                        }                         
                 
                        selection.switchPricing(store, paidCredit != null && paidCredit);
                    }

                    // Returned even when the selection id was not found, in which case the order
                    // is unchanged.
                    Order order = new Order(store, customerOrder, Manager.getOrderBackupManager());
                    return Application.generateResponseMessage(message, order);
                } else {
                    Status status = new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.");
                    return Application.generateResponseMessage(message, status);
                }
            } else {
                Status status = new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations.");
                return Application.generateResponseMessage(message, status);
            }
        } catch (Exception ex) {
            Status status = new Status(true, 0, ex.getMessage());
            return Application.generateResponseMessage(message, status);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    private static UIResponseEventMessage modifyIngredientMenu(UIRequestEventMessage message, Store store, String orderId,  String selectionId, String ingredientId) {
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    Selection selection = customerOrder.getSelection(selectionId, true);
                    if (selection != null) {
                        
                        ResourceBundle b = ResourceBundle.getInstance(Manager.getUser().getLocale());
                        ArrayList<Mappable> m = new ArrayList<>();
                        com.selnoto.touchscreen.Ingredient i = (com.selnoto.touchscreen.Ingredient)store.getIngredient(Long.parseLong(ingredientId));
                        // Change codes used by these buttons and by addIngredient: 0 no change, 1
                        // none/remove, 4 on the side.
                        int currentChange = selection.getChangeType(i);
                        
                        String color = store.getParam("CHANGE_INGREDIENT_FONT_COLOR");
                        String bcolor = store.getParam("CHANGE_INGREDIENT_BUTTON_COLOR");
                        
                        // Ingredients of the item's own recipe get the modifier choices. Anything
                        // else is treated as an added ingredient and can only be removed.
                        if(selection.getRecipe() != null && selection.getRecipe().contains(i)) { //Item Ingredient.
                            // The option matching the current change is left out, so every button
                            // changes something.
                            if(currentChange != 0) {
                                // Each button calls back into the ingredient route, with the
                                // change code as the last path segment.
                                Button no = new Button("NO_CHANGE", b.getString("NO_CHANGE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selectionId + "/ingredient/" + ingredientId + "/0");
                                no.setFontColor(color);
                                no.setBackgroundColor(bcolor);
                                m.add(no);
                            }
                            // A required ingredient is never offered as "none".
                            if(currentChange != 1 && !selection.getRecipe().isRequired(i)) {
                                Button none = new Button("CHANGE_NONE", b.getString("CHANGE_NONE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selectionId + "/ingredient/" + ingredientId + "/1");
                                none.setFontColor(color);
                                none.setBackgroundColor(bcolor);
                                m.add(none);
                            }
                            if(currentChange != 4) {
                                Button side = new Button("CHANGE_ON_THE_SIDE", b.getString("CHANGE_ON_THE_SIDE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selectionId + "/ingredient/" + ingredientId + "/4");
                                side.setFontColor(color);
                                side.setBackgroundColor(bcolor);
                                m.add(side);
                            }
                        } else { //Addl Ingredient.
                            Button remove = new Button("REMOVE", b.getString("REMOVE").toUpperCase(), "cancel", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selectionId + "/ingredient/" + ingredientId + "/1");
                            remove.setFontColor(color);
                            remove.setBackgroundColor(bcolor);
                            m.add(remove);
                        }
                        return Application.generateResponseMessage(message, m);
                    } else {
                        // An unknown selection id yields no response message at all, not an error
                        // Status.
                        return null;
                    }               
                } else {
                    Status status = new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.");
                    // The error replies here are wrapped in an array, but the catch below sends a
                    // single Status.
                    return Application.generateResponseMessage(message, new Mappable[] { status });
                }
            } else {
                Status status = new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations.");
                return Application.generateResponseMessage(message, new Mappable[] { status });
            }
        } catch (Exception ex) {
            Status status = new Status(true, 0, ex.getMessage());
            return Application.generateResponseMessage(message, status);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    private static UIResponseEventMessage addIngredient(UIRequestEventMessage message, Store store, String orderId,  String selectionId, String ingredientId, String type) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    Selection selection = customerOrder.getSelection(selectionId, true);
                    if (selection != null) {
                        Boolean paidCredit = selection.getPaidCredit();
                        com.selnoto.touchscreen.Ingredient i = (com.selnoto.touchscreen.Ingredient)store.getIngredient(Long.parseLong(ingredientId));
                        // A non-numeric type throws and comes back as an error Status.
                        int changeType = Integer.parseInt(type);
                        Status status = new Status();
                        if(selection.getRecipe() != null && selection.getRecipe().contains(i)) {
                            // Codes not listed leave the ingredient untouched, but pricing is
                            // still switched back below.
                            switch(changeType) {
                                case 0:
                                    selection.reset(i);
                                    break;
                                case 3:
                                    selection.add(i, false);
                                    break;
                                // Code 2 clears any earlier change before removing, so the removal
                                // does not stack on a previous modifier.
                                case 2:
                                    selection.reset(i);
                                    selection.remove(i, true);
                                    break;
                                case 1:
                                    selection.remove(i, false);
                                    break;
                                case 4:
                                    selection.add(i, true);
                                    break;
                            }   
                            selection.switchPricing(store, paidCredit != null && paidCredit);
                        } else { //Addl Ingredient.
                            // For added ingredients only code 1 (remove) does anything. Other
                            // codes return the order unchanged.
                            switch(changeType) {
                                case 1: //Remove Addl Ingredient.
                                    // A free added ingredient is removed without any permission or
                                    // logging.
                                    if (selection.getCharge(i) == 0) {
                                        selection.remove(i, false);
                                        Order order = new Order(store, customerOrder, Manager.getOrderBackupManager());
                                        Application.generateResponseMessage(message, order);
                                    } else { //Charged ingredient: once it is in the backup order, removing it needs permission.
                                        Selection.Change change = selection.getChange(i);
                                        // A null result means the change is not in the backup
                                        // order. It is then removed without permission or logging.
                                        Selection.Change bOSChange = Manager.getOrderBackupManager().getBackupOrderSelectionChange(change);
                                        // Short-circuit: isGranted is only asked when the change
                                        // exists in the backup order. A denial is recorded in
                                        // status, and the status is returned instead of the order.
                                        if(bOSChange == null || message.isGranted(store, store, "REMOVE_ITEM",  AuthRequest.getAuthParams(customerOrder, selection, i), status)) {
                                            if(bOSChange != null) {
                                                // Boolean.parseBoolean gives false for a missing
                                                // parameter, so a reason is only demanded when the
                                                // store explicitly enables it.
                                                boolean reasonRequired = Boolean.parseBoolean(store.getParam("REMOVE_ADDL_INGRED_COMMENTS"));
                                                String comment = getComment(message);
                                                if(reasonRequired && comment == null) {
                                                    // If the prompt leaves status unsuccessful, neither
                                                    // the log entry nor the removal happens, and the
                                                    // status is sent back so a reason can be supplied.
                                                    Application.generatePromptForReason(status);
                                                }
                                                if(status.isSuccess()) {
                                                    // No forcing manager is logged as -1.
                                                    User managerResponse = message.getForcedByUser(store);
                                                    long itemPrice = change.getCharge();
                                                    // The quantities are scaled by the selection's
                                                    // absolute quantity. For example, a selection of 2
                                                    // with a backup change quantity of 3 logs 6 before
                                                    // and 4 after, and charge × 2 as the amount.
                                                    OrderActivityLog orderActivityLog = new OrderActivityLog(StoreManager.generateRemoteId(Manager.getTerminal()), store, customerOrder.getId(), Manager.getTerminal().getId(), Manager.getUser().getId(), managerResponse == null ? -1L : managerResponse.getId(), 4, selection.getAbsoluteQuantity() * bOSChange.getQuantity(), selection.getAbsoluteQuantity() * (bOSChange.getQuantity() - 1), itemPrice * selection.getAbsoluteQuantity(), 0L, i.getName(), comment);

                                                    customerOrder.add(orderActivityLog);
                                                }
                                            }
                                            if(status.isSuccess()) { //If they have permission to remove and/or the user has responded with a comment to remove, remove the item.
                                                selection.remove(i, false);
                                                Order order = new Order(store, customerOrder, Manager.getOrderBackupManager());
                                                Application.generateResponseMessage(message, order);
                                            }
                                        }
                                    }
                                    break;
                            }                           
                        }
                        
                        // The response is built once here from the final status, whichever branch
                        // ran above.
                        if(status.isSuccess()) {
                            Order order = new Order(store, customerOrder, Manager.getOrderBackupManager());
                            return Application.generateResponseMessage(message, order);
                        } else {
                            return Application.generateResponseMessage(message, status);
                        }
                    } else {
                        return null;
                    }               
                } else {
                    Status status = new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.");
                    return Application.generateResponseMessage(message, status);
                }
            } else {
                Status status = new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations.");
                return Application.generateResponseMessage(message, status);
            }
        } catch (Exception ex) {
            Status status = new Status(true, 0, ex.getMessage());
            return Application.generateResponseMessage(message, status);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    private static UIResponseEventMessage printSelection(UIRequestEventMessage message, Store store, Terminal terminal, String orderId, String selectionId, String printerId) throws Exception {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    // Uses getSelection without the second flag used by the ingredient handlers. A
                    // missing or non-main selection throws and is reported via the catch.
                    MainSelection selection = (MainSelection)customerOrder.getSelection(selectionId);
                    // Weigh-only selections get no label, but the selections menu is still
                    // returned.
                    if(!selection.isWeighOnly(store)) {
                        Receipt.printLabel(store, (Printer)store.getPrinter(Long.parseLong(printerId)), selection);
                    }
                    return getSelectionsMenu(message, store, orderId, new Order(store, customerOrder, Manager.getOrderBackupManager()), selection, null);
                } else {
                    Status status = new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.");
                    return Application.generateResponseMessage(message, status);
                }
            } else {
                Status status = new Status(true, 0, "Use checkout endpoint to check out order before calling printSelection.");
                return Application.generateResponseMessage(message, status);
            }
        } catch (Exception ex) {
            Status status = new Status(true, 0, ex.getMessage());
            return Application.generateResponseMessage(message, status);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    private static UIResponseEventMessage removeSelections(UIRequestEventMessage message, Store store, Terminal terminal, String orderId) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    // With several selections all are decremented together. The type-specific void
                    // paths only apply when exactly one selection is chosen.
                    ArrayList<MainSelection> items = getSelections(order, message);
                    String comment = getReason(message);
                    Status status = new Status();
                    // An empty selection list changes nothing, and the result depends only on the
                    // initial status.
                    if(items.size() > 1) {
                        decrementSelections(message, order, items, true, comment, status);
                    } else if(items.size() == 1){
                        MainSelection s = items.get(0);
                        // Each cast picks the matching voidSelection overload for that selection
                        // type. Any other type is decremented like a normal item.
                        if(s instanceof GiftCardSelection) {
                            voidSelection(message, store, terminal, order, (GiftCardSelection)s, status);
                        } else if(s instanceof DepositSelection) {
                            voidSelection(message, store, terminal, order, (DepositSelection)s, status);
                        } else if(s instanceof DeliveryChargeSelection) {
                            voidSelection(message, store, terminal, order, (DeliveryChargeSelection)s, status);
                        } else if(s instanceof RoundingSelection) {
                            voidSelection(message, store, terminal, order, (RoundingSelection)s, status);
                        } else if(s instanceof SacoaSelection) {
                            voidSelection(message, store, terminal, order, (SacoaSelection)s, status);
                        } else if(s instanceof PercentageSelection) {
                            voidSelection(message, store, terminal, order, (PercentageSelection)s, status);
                        } else if(s instanceof DonationSelection) {
                            voidSelection(message, store, terminal, order, (DonationSelection)s, status);
                        } else if(s instanceof OverageSelection) {
                            voidSelection(message, store, terminal, order, (OverageSelection)s, status);
                        } else {
                            decrementSelections(message, order, items, true, comment, status);
                        }
                    }
                    
                    // A failed void or decrement returns its status instead of the menu, leaving
                    // the caller on the current screen.
                    if(status.isSuccess()) {
                        Order out = new Order(store, order, Manager.getOrderBackupManager());
                        return getSelectionsMenu(message, store, orderId, out, null);
                    } else {
                        return Application.generateResponseMessage(message, status);
                    }
                } else {
                    Status status = new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.");
                    return Application.generateResponseMessage(message, status);
                }
            } else {
                Status status = new Status(true, 0, "Use checkout endpoint to check out order before calling removeSelections.");
                return Application.generateResponseMessage(message, status);
            }
        } catch (Exception ex) {
            Status status = new Status(true, 0, ex.getMessage());
            return Application.generateResponseMessage(message, status);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Shorthand for the menu with no selection in focus.
     */
    private static UIResponseEventMessage getSelectionsMenu(UIRequestEventMessage message, Store store, String orderId, Order order, String note) {
        return getSelectionsMenu(message, store, orderId, order, null, note);
    }
    
}
