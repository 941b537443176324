/*
 * Builds the touchscreen menus and button lists for the order that is currently checked out: the
 * side-selection edit menu, modifier lists, recipe-group action menus and tax-exemption choices.
 * Each handler takes the order manager's lock and fetches the single checked-out order. It rejects
 * the request unless that order's remote id equals the requested id. It then builds Button objects
 * whose URLs point back at local order endpoints and wraps the result with
 * Application.generateResponseMessage. Exceptions are not rethrown; they come back as an error
 * Status, and the lock is released in finally.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.torberix.db.Mappable;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.Ingredient;
import com.valvaza.Item;
import com.valvaza.MainSelection;
import com.valvaza.Selection;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.AdditionalIngredient;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.EBeerSelection;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.Menu;
import com.valvaza.touchscreen.Recipe;
import com.valvaza.touchscreen.RecipeGroup;
import com.valvaza.touchscreen.SideSelection;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.WineEmotionSelection;
import com.valvaza.touchscreen.ui.Button;
import com.valvaza.touchscreen.ui.Order;
import com.valvaza.touchscreen.ui.SelectionMenu;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Holds static builders that read the checked-out order and store parameters; none of them changes
 * the order, they only describe which follow-up requests the terminal may send.
 */
public class OrderRest extends CustomerOrderRest {
    /**
     * Returns the edit menu for side selection id under main selection mainId. When that selection
     * is a SideSelection, the menu carries seat, course, item, action buttons and, if enabled,
     * inline modifiers. In any other case the caller gets an almost empty menu holding only the
     * view flags and the order.
     */
    private static UIResponseEventMessage getSideSelectionMenu(UIRequestEventMessage message, Store store, String orderId, Order order, String mainId, String id) {
        UIResponseEventMessage responseMessage;

        ResourceBundle resources = ResourceBundle.getInstance();

        // The lock is taken before the try, so the finally block only unlocks a lock this call
        // actually holds; all reads of the checked-out order happen under it.
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder data = Manager.getOrderManager().getOrder();
            // A null order means nothing is checked out, so no menu can be built and the caller
            // receives an error Status.
            if (data == null) {
                responseMessage = Application.generateResponseMessage(message, new Mappable[] { new Status(true, 0,
                        "Use checkout endpoint to check out order before calling getSideSelectionMenu.") });
            } else if (!data.getRemoteId().equals(orderId)) {
                // The id in the request must match the checked-out order; otherwise buttons would
                // be built against one order while their URLs name another.
                responseMessage = Application.generateResponseMessage(message, new Mappable[] { new Status(true, 0,
                        "A different order is currently checked out. Checkin order before moving on to the next.") });
            } else {
                // If the found selection is not a MainSelection, the cast throws, and the catch
                // below turns that into an error Status rather than failing the request.
                MainSelection sel = (MainSelection) data.getSelection(mainId, true);
                Selection selection = sel.getSelection(id);

                // Colour parameters are passed to buttons as the raw strings the store returns,
                // with no parsing or default here.
                String qtyFont = store.getParam("QUANTITY_FONT_COLOR");
                String qtyButton = store.getParam("QUANTITY_BUTTON_COLOR");
                String modifierFont = store.getParam("INGREDIENT_FONT_COLOR");
                String modifierButton = store.getParam("INGREDIENT_BUTTON_COLOR");
                // Boolean.parseBoolean yields true only for "true" in any letter case; a missing
                // parameter (null) or any other text counts as false, so each view stays off
                // unless set.
                boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
                boolean courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
                boolean showModifiers = Boolean.parseBoolean(store.getParam("SHOW_MODIFIERS"));

                SelectionMenu menu = new SelectionMenu();
                menu.setSeatView(seatView);
                menu.setCourseView(courseView);
                menu.setOrder(order);

                // Only side selections get seat, course, item and buttons; a missing selection or
                // one of another type falls through to the bare menu in the else branch.
                if (selection != null && selection instanceof SideSelection) {
                    menu.setSeat(selection.getSeat());
                    menu.setCourse(selection.getCourse());

                    // A null item simply leaves the menu without an item entry instead of failing.
                    Item item = selection.getItem(store, false);
                    if (item != null) {
                        menu.setItem(new com.valvaza.touchscreen.ui.Item(store, item));
                    }

                    // loyalty redemptions get no editing buttons
                    if (!sel.isLoyaltyRedemption()) {
                        // Comment colours are read inside this block because only the COMMENTS
                        // button below uses them.
                        String commentFont = store.getParam("COMMENTS_FONT_COLOR");
                        String commentButton = store.getParam("COMMENTS_BUTTON_COLOR");

                        // menuObj is later passed to isModifiable to decide whether the MODIFY
                        // button is disabled.
                        Menu menuObj = (Menu) store.getMenu(selection.getMenuId());
                        Recipe recipe = (com.valvaza.touchscreen.Recipe) selection.getRecipe();
                        if (recipe != null) {
                            menuObj.getSideItem(recipe);
                        }
                        Button button;

                        button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + sel.getRemoteId() + "/sideSelection/" + selection.getRemoteId() + "/decrement");
                        button.setFontColor(qtyFont);
                        button.setBackgroundColor(qtyButton);
                        menu.getMain().add(button);

                        // Increment addresses the same side-selection path as decrement but is
                        // sent as GET.
                        button = new Button("+", "", "add", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + sel.getRemoteId() + "/sideSelection/" + selection.getRemoteId() + "/increment");
                        button.setFontColor(qtyFont);
                        button.setBackgroundColor(qtyButton);
                        menu.getMain().add(button);

                        // VOID targets the side selection path itself with DELETE; its label is
                        // the localized VOID text in upper case.
                        button = new Button("VOID", resources.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + sel.getRemoteId() + "/sideSelection/" + selection.getRemoteId());
                        button.setFontColor(qtyFont);
                        button.setBackgroundColor(qtyButton);
                        menu.getMain().add(button);

                        // The QUANTITY button appears only when the store's SELECTION_QUANTITY
                        // parameter parses as true.
                        boolean showQuantity = Boolean.parseBoolean(store.getParam("SELECTION_QUANTITY"));
                        if (showQuantity) {
                            button = new Button("QUANTITY", resources.getString("QUANTITY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + sel.getRemoteId() + "/sideSelection/" + selection.getRemoteId() + "/quantity");
                            button.setFontColor(qtyFont);
                            button.setBackgroundColor(qtyButton);
                            menu.getMain().add(button);
                        }

                        // Unlike the quantity buttons, this URL puts the side selection's own
                        // remote id straight after /selection/, with no main-selection segment.
                        button = new Button("COMMENTS", resources.getString("COMMENTS").toUpperCase(), "comments", "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/comment");
                        button.setFontColor(commentFont);
                        button.setBackgroundColor(commentButton);
                        menu.getMain().add(button);

                        // MODIFY is offered only when modifiers are not listed inline; with
                        // SHOW_MODIFIERS true the list comes from getModifiers further down
                        // instead.
                        if (!showModifiers) {
                            button = new Button("MODIFY", resources.getString("MODIFY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/modifyMenu");
                            button.setFontColor(modifierFont);
                            button.setBackgroundColor(modifierButton);
                            // The button is still added when the selection cannot be modified, but
                            // disabled, so the layout stays the same.
                            button.setDisabled(!isModifiable(store, menuObj, selection));
                            menu.getMain().add(button);
                        }

                        // Fire/hold buttons need the MODULE_FIRE_HOLD parameter set to true and
                        // are skipped for WineEmotionSelection and EBeerSelection. The helper
                        // takes a list, so the one selection is wrapped in a single-element list.
                        if (Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")) && !(selection instanceof WineEmotionSelection) && !(selection instanceof EBeerSelection)) {
                            ArrayList<Selection> sels = new ArrayList<Selection>();
                            sels.add(selection);
                            addFireHoldButtons(store, menu, data, sels);
                        }

                        // The info button is given no font or background colour here.
                        button = new Button("?", "", "info", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/info");
                        menu.getMain().add(button);
                    }

                    // Inline modifiers sit outside the loyalty check, so a loyalty redemption can
                    // still show modifiers even though it gets no editing buttons.
                    if (showModifiers) {
                        menu.setModifiers(getModifiers(store, data, selection));
                    }

                    // The populated menu is passed on its own, while the fallback below wraps it
                    // in a one-element Mappable array.
                    responseMessage = Application.generateResponseMessage(message, menu);
                } else {
                    responseMessage = Application.generateResponseMessage(message, new Mappable[] { menu });
                }
            }
        } catch (Exception e) {
            // Any exception, including a failed cast or null dereference above, becomes an error
            // Status carrying the exception message. This Status is not wrapped in an array,
            // unlike the precondition errors.
            responseMessage = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            // Unlocking in finally releases the order lock on every path, including after an
            // exception.
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return responseMessage;
    }

    /**
     * Builds a flat list of modifier buttons in four passes: the recipe's enabled preparation
     * groups, enabled store-wide groups not yet listed, recipe ingredients the guest may change,
     * and, for main selections, the menu's additional ingredients that the recipe lacks. It takes
     * no lock itself and is called from inside a locked section.
     */
    private static ArrayList<Mappable> getModifiers(Store store, CustomerOrder order, Selection selection) {
        ArrayList<Mappable> data = new ArrayList<Mappable>();
        // included is a TreeSet, so membership is decided by the elements' ordering (compareTo),
        // not by equals. Only the store-wide group pass reads it.
        TreeSet included = new TreeSet();

        // Both menu and recipe may be null; each later pass checks the one it needs before using
        // it.
        Menu menu = (Menu) store.getMenu(selection.getMenuId());
        com.valvaza.touchscreen.Recipe recipe = (com.valvaza.touchscreen.Recipe) selection.getRecipe();
        com.valvaza.touchscreen.PreparationGroup group;
        Button button;

        String prepGroupFontColor = store.getParam("PREP_GROUP_FONT_COLOR");
        String prepGroupButtonColor = store.getParam("PREP_GROUP_BUTTON_COLOR");
        String additionalFontColor = store.getParam("ADDITIONAL_INGREDIENT_FONT_COLOR");
        String additionalButtonColor = store.getParam("ADDITIONAL_INGREDIENT_BUTTON_COLOR");
        String modifierFontColor = store.getParam("INGREDIENT_FONT_COLOR");
        String modifierButtonColor = store.getParam("INGREDIENT_BUTTON_COLOR");

        if (recipe != null) {
            for (Enumeration e = recipe.getPreparationGroups(); e.hasMoreElements(); ) {
                group = (com.valvaza.touchscreen.PreparationGroup) e.nextElement();
                // Disabled recipe groups are left out and are not recorded in included, so an
                // enabled store-wide copy of the same group can still be listed later.
                if (!group.isDisabled()) {
                    button = new Button(group.getClass().getName(), group.getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/preparationGroup/" + group.getId());
                    button.setFontColor(prepGroupFontColor);
                    button.setBackgroundColor(prepGroupButtonColor);
                    data.add(button);
                    included.add(group);
                }
            }
        }

        // store-wide preparation groups not already offered by the recipe
        for (Enumeration e = store.getPreparationGroups(true); e.hasMoreElements(); ) {
            group = (com.valvaza.touchscreen.PreparationGroup) e.nextElement();
            if (!group.isDisabled() && !included.contains(group)) {
                button = new Button(group.getClass().getName(), group.getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/preparationGroup/" + group.getId());
                // Store-wide groups may carry their own colours, written as a decimal string. For
                // example, a stored font colour of 16711680 becomes "16711680"; without one, the
                // PREP_GROUP defaults apply.
                button.setFontColor(group.hasFontColor() ? Integer.toString(group.getFontColor()) : prepGroupFontColor);
                button.setBackgroundColor(group.hasBackgroundColor() ? Integer.toString(group.getBackgroundColor()) : prepGroupButtonColor);
                data.add(button);
                included.add(group);
            }
        }

        if (recipe != null) {
            for (Ingredient ingredient : recipe.getIngredients()) {
                // An enabled ingredient is listed when it is optional, or when it is required but
                // marked modifiable. Only a required, non-modifiable ingredient is hidden.
                if (!ingredient.isDisabled() && (!recipe.isRequired(ingredient) || recipe.isModifiable(ingredient))) {
                    // Each ingredient button opens that ingredient's own menu at the
                    // /ingredient/{id}/menu path of this selection.
                    button = new Button(ingredient.getClass().getName(), ingredient.getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/ingredient/" + ingredient.getId() + "/menu");
                    button.setFontColor(modifierFontColor);
                    button.setBackgroundColor(modifierButtonColor);
                    data.add(button);
                    included.add(ingredient);
                }
            }
        }

        // Additional ingredients are offered only for a MainSelection, and only when its menu was
        // found.
        if (selection instanceof MainSelection) {
            if (menu != null) {
                for (Enumeration e = menu.getAdditionalIngredients(); e.hasMoreElements(); ) {
                    AdditionalIngredient additional = (AdditionalIngredient) e.nextElement();
                    com.valvaza.touchscreen.Ingredient ingredient = additional.getIngredient();
                    // Extras already in the recipe are skipped. With no recipe, every enabled
                    // additional ingredient is offered.
                    if (!additional.isDisabled() && (recipe == null || !recipe.contains(ingredient))) {
                        // The URL uses the id of the AdditionalIngredient entry, not of the
                        // ingredient it wraps.
                        button = new Button(additional.getClass().getName(), additional.getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/additionalIngredient/" + additional.getId());
                        button.setFontColor(additionalFontColor);
                        button.setBackgroundColor(additionalButtonColor);
                        data.add(button);
                        included.add(ingredient);
                    }
                }
            }
        }

        return data;
    }

    /**
     * Returns the action menu for a recipe group: quantity, void, complimentary and tax-exemption
     * buttons. The tax-exemption button is enabled only if some active selection of that group is
     * taxed by default by at least one order tax.
     */
    private static UIResponseEventMessage getRecipeGroupSelectionMenu(final UIRequestEventMessage message, Store store, final String orderId, String groupId) {
        UIResponseEventMessage responseMessage;
        ResourceBundle resources = ResourceBundle.getInstance();

        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order == null) {
                responseMessage = Application.generateResponseMessage(message, new Mappable[] { new Status(true, 0,
                        "Use checkout endpoint to check out order before calling getRecipeGroupSelectionMenu.") });
            } else if (!order.getRemoteId().equals(orderId)) {
                responseMessage = Application.generateResponseMessage(message, new Mappable[] { new Status(true, 0,
                        "A different order is currently checked out. Checkin order before moving on to the next.") });
            } else {
                // An unknown groupId yields an "Invalid group." Status before any buttons are
                // built.
                RecipeGroup group = (RecipeGroup) store.getRecipeGroup(groupId);
                if (group == null) {
                    responseMessage = Application.generateResponseMessage(message, new Mappable[] { new Status(true, 0, "Invalid group.") });
                } else {
                    String compFont = store.getParam("COMP_FONT_COLOR");
                    String compButton = store.getParam("COMP_BUTTON_COLOR");
                    String taxFont = store.getParam("TAX_FONT_COLOR");
                    String taxButton = store.getParam("TAX_BUTTON_COLOR");
                    String qtyFont = store.getParam("QUANTITY_FONT_COLOR");
                    String qtyButton = store.getParam("QUANTITY_BUTTON_COLOR");

                    // tax exemption stays disabled unless some selection of the group is taxed by default
                    boolean taxExemptDisabled = true;
                    ArrayList<MainSelection> sels = new ArrayList<MainSelection>();
                    SelectionMenu menu = new SelectionMenu();
                    MainSelection selection;
                    Button button;

                    // A selection belongs to the group when CustomerOrder.getGroupName for it
                    // equals groupId exactly.
                    for (Iterator<MainSelection> it = order.getActiveSelections().iterator(); it.hasNext(); ) {
                        selection = it.next();
                        if (CustomerOrder.getGroupName(store, selection).equals(groupId)) {
                            sels.add(selection);
                            // Once one taxed selection is found, the flag is false and the tax
                            // scan is skipped for all later selections. Example: with taxes T1 and
                            // T2, a selection exempt from T1 by default but not T2 clears the flag
                            // at T2.
                            if (taxExemptDisabled) {
                                for (com.valvaza.CustomerOrderTax tax : order.getTaxes()) {
                                    if (!selection.isExemptByDefault(tax)) {
                                        taxExemptDisabled = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // These quantity and void URLs address the order as a whole, not the group;
                    // only the complimentary button carries the group id.
                    button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/decrement");
                    button.setFontColor(qtyFont);
                    button.setBackgroundColor(qtyButton);
                    menu.getMain().add(button);

                    // Increment here is sent as PUT, while the side-selection menu sends it as
                    // GET.
                    button = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/increment");
                    button.setFontColor(qtyFont);
                    button.setBackgroundColor(qtyButton);
                    menu.getMain().add(button);

                    button = new Button("VOID", resources.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId);
                    button.setFontColor(qtyFont);
                    button.setBackgroundColor(qtyButton);
                    menu.getMain().add(button);

                    button = new Button("COMPLIMENTARY_BTN", resources.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + orderId + "/recipeGroup/" + groupId + "/comp");
                    button.setFontColor(compFont);
                    button.setBackgroundColor(compButton);
                    menu.getMain().add(button);

                    button = new Button("TAX_EXEMPTION", resources.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "POST", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt");
                    button.setFontColor(taxFont);
                    button.setBackgroundColor(taxButton);
                    // The flag stays true when no active selection matches the group or the order
                    // has no taxes, so the button is then disabled.
                    button.setDisabled(taxExemptDisabled);
                    menu.getMain().add(button);

                    responseMessage = Application.generateResponseMessage(message, menu);
                }
            }
        } catch (Exception e) {
            responseMessage = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return responseMessage;
    }

    /**
     * Lists one button per order tax, each sent as PUT to exempt the order from that tax, followed
     * by a NONE button sent as DELETE to clear exemption.
     */
    private static UIResponseEventMessage getOrderTaxes(final UIRequestEventMessage message, Store store, Terminal terminal, final String orderId) {
        UIResponseEventMessage responseMessage;

        ResourceBundle resources = ResourceBundle.getInstance();

        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order == null) {
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0,
                        "Use checkout endpoint to check out order before calling getOrderTaxes."));
            } else if (!order.getRemoteId().equals(orderId)) {
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0,
                        "A different order is currently checked out. Checkin order before moving on to the next."));
            } else {
                ArrayList<Mappable> data = new ArrayList<Mappable>();

                String taxFont = store.getParam("TAX_FONT_COLOR");
                String taxButton = store.getParam("TAX_BUTTON_COLOR");
                Button button;

                for (com.valvaza.CustomerOrderTax tax : order.getTaxes()) {
                    // The label comes from tax.toString(), while the URL uses tax.getName(); the
                    // third button argument is null for tax buttons.
                    button = new Button("TAX", tax.toString(), null, "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt/" + tax.getName());
                    button.setFontColor(taxFont);
                    button.setBackgroundColor(taxButton);
                    data.add(button);
                }

                // NONE is appended even when the order has no taxes, so the list always holds at
                // least one button.
                button = new Button("TAX", resources.getString("NONE").toUpperCase(), null, "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt");
                button.setFontColor(taxFont);
                button.setBackgroundColor(taxButton);
                data.add(button);

                responseMessage = Application.generateResponseMessage(message, data);
            }
        } catch (Exception e) {
            responseMessage = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return responseMessage;
    }

    /**
     * Lists tax-exemption choices for the selections that getSelections derives from the request.
     * A tax is offered unless every one of those selections is already exempt from it.
     */
    private static UIResponseEventMessage getSelectionTaxes(final UIRequestEventMessage message, Store store, final String orderId) {
        UIResponseEventMessage responseMessage;

        ResourceBundle resources = ResourceBundle.getInstance();

        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order == null) {
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0,
                        "Use checkout endpoint to check out order before calling getSelectionTaxes."));
            } else if (!order.getRemoteId().equals(orderId)) {
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0,
                        "A different order is currently checked out. Checkin order before moving on to the next."));
            } else {
                ArrayList<MainSelection> sels = getSelections(order, message);
                // An empty selection list is answered with the localized UNAUTHORIZED text as an
                // error Status, not with an empty button list.
                if (sels.isEmpty()) {
                    responseMessage = Application.generateResponseMessage(message, new Status(true, 0, resources.getString("UNAUTHORIZED")));
                } else {
                    ArrayList<Mappable> data = new ArrayList<Mappable>();

                    String taxFont = store.getParam("TAX_FONT_COLOR");
                    String taxButton = store.getParam("TAX_BUTTON_COLOR");
                    Button button;

                    // offer only taxes from which not every selection is already exempt
                    for (com.valvaza.CustomerOrderTax tax : order.getTaxes()) {
                        // exempt starts true and drops to false as soon as one selection is not
                        // exempt. Example: A exempt and B not exempt gives false, so the tax is
                        // offered.
                        boolean exempt = true;
                        for (MainSelection sel : sels) {
                            if (!sel.isExempt(tax)) {
                                exempt = false;
                            }
                        }
                        if (!exempt) {
                            // The PUT URL is order-scoped, /order/{id}/taxExempt/{taxName}, the
                            // same form as in getOrderTaxes.
                            button = new Button("TAX", tax.toString(), null, "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt/" + tax.getName());
                            button.setFontColor(taxFont);
                            button.setBackgroundColor(taxButton);
                            data.add(button);
                        }
                    }

                    // The NONE button is added after the tax buttons whatever the filter kept, so
                    // the caller can always clear exemption.
                    button = new Button("TAX", resources.getString("NONE").toUpperCase(), null, "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt");
                    button.setFontColor(taxFont);
                    button.setBackgroundColor(taxButton);
                    data.add(button);

                    responseMessage = Application.generateResponseMessage(message, data);
                }
            }
        } catch (Exception e) {
            responseMessage = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return responseMessage;
    }

    /**
     * Same filtering as getSelectionTaxes, but the selections come from a recipe group and every
     * button URL sits under that group.
     */
    private static UIResponseEventMessage getRecipeGroupSelectionTaxes(UIRequestEventMessage message, Store store, String orderId, String groupId) {
        UIResponseEventMessage responseMessage;

        ResourceBundle resources = ResourceBundle.getInstance();

        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order == null) {
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0,
                        "Use checkout endpoint to check out order before calling getRecipeGroupSelectionTaxes."));
            } else if (!order.getRemoteId().equals(orderId)) {
                responseMessage = Application.generateResponseMessage(message, new Status(true, 0,
                        "A different order is currently checked out. Checkin order before moving on to the next."));
            } else {
                // Selections are picked by store and group id here, instead of from the request
                // message.
                ArrayList<MainSelection> sels = getSelections(store, order, groupId);
                if (sels.isEmpty()) {
                    // A group with no matching selections gets the same UNAUTHORIZED error Status.
                    responseMessage = Application.generateResponseMessage(message, new Status(true, 0, resources.getString("UNAUTHORIZED")));
                } else {
                    ArrayList<Mappable> data = new ArrayList<Mappable>();

                    String taxFont = store.getParam("TAX_FONT_COLOR");
                    String taxButton = store.getParam("TAX_BUTTON_COLOR");
                    Button button;

                    for (com.valvaza.CustomerOrderTax tax : order.getTaxes()) {
                        // A tax is hidden only when all selections of the group are already exempt
                        // from it; one non-exempt selection keeps it listed.
                        boolean exempt = true;
                        for (MainSelection sel : sels) {
                            if (!sel.isExempt(tax)) {
                                exempt = false;
                            }
                        }
                        if (!exempt) {
                            button = new Button("TAX", tax.toString(), null, "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/recipeGroup/" + groupId + "/taxExempt/" + tax.getName());
                            button.setFontColor(taxFont);
                            button.setBackgroundColor(taxButton);
                            data.add(button);
                        }
                    }

                    // The group-scoped NONE button clears exemption for this group through DELETE
                    // on /recipeGroup/{groupId}/taxExempt.
                    button = new Button("TAX", resources.getString("NONE").toUpperCase(), null, "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/recipeGroup/" + groupId + "/taxExempt");
                    button.setFontColor(taxFont);
                    button.setBackgroundColor(taxButton);
                    data.add(button);

                    responseMessage = Application.generateResponseMessage(message, data);
                }
            }
        } catch (Exception e) {
            responseMessage = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return responseMessage;
    }
}
