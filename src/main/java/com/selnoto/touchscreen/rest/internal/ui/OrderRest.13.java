package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.Ingredient;
import com.selnoto.Item;
import com.selnoto.MainSelection;
import com.selnoto.PreparationGroup;
import com.selnoto.Selection;
import com.selnoto.db.Mappable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.AdditionalIngredient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.RecipeGroup;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TreeSet;

public class OrderRest extends CustomerOrderRest {

    /**
     * Builds the button menu for one side selection of a main selection on the checked-out order.
     * The order must be checked out and its remote id must equal orderId, otherwise a Status is
     * returned. A selectionId that does not resolve to a MainSelection ends in the catch below and
     * comes back as a Status carrying the exception message.
     */
    private static UIResponseEventMessage getSideSelectionMenu(UIRequestEventMessage requestEventMessage, Store store, String orderId, Order order, String selectionId, String sideSelectionId) {
        ResourceBundle resourceBundle = ResourceBundle.getInstance();
        // The order lock is taken before reading the current order. It is released in finally on
        // every return path, including the catch.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if(customerOrder != null) {
                if (customerOrder.getRemoteId().equals(orderId)) {
                    MainSelection mainSelection = (MainSelection) customerOrder.getSelection(selectionId, true);
                    Selection selection = mainSelection.getSelection(sideSelectionId);
                    String quantityFontColor = store.getParam("QUANTITY_FONT_COLOR");
                    String quantityButtonColor = store.getParam("QUANTITY_BUTTON_COLOR");
                    String ingredientFontColor = store.getParam("INGREDIENT_FONT_COLOR");
                    String ingredientButtonColor = store.getParam("INGREDIENT_BUTTON_COLOR");
                    boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
                    boolean courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
                    boolean showModifiers = Boolean.parseBoolean(store.getParam("SHOW_MODIFIERS"));
                    SelectionMenu menu = new SelectionMenu();
                    menu.setSeatView(seatView);
                    menu.setCourseView(courseView);
                    menu.setOrder(order);
                    if(selection != null && selection instanceof SideSelection) {
                        menu.setSeat(selection.getSeat());
                        menu.setCourse(selection.getCourse());
                        Item item = selection.getItem(store, false);
                        if (item != null) {
                            menu.setItem(new com.selnoto.touchscreen.ui.Item(store, item));
                        }
                        // Loyalty redemptions get no quantity, void, comment, modify, fire/hold or
                        // info buttons. Only the item, and inline modifiers when SHOW_MODIFIERS is
                        // on, are sent.
                        if (!mainSelection.isLoyaltyRedemption()) {
                            String commentsFontColor = store.getParam("COMMENTS_FONT_COLOR");
                            String commentsButtonColor = store.getParam("COMMENTS_BUTTON_COLOR");
                            Menu m = (Menu) store.getMenu(selection.getMenuId());
                            Recipe recipe = (Recipe) selection.getRecipe();
                            if (recipe != null) {
                                m.getSideItem(recipe);
                            }
                            Button button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + selection.getRemoteId() + "/decrement");
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);
                            menu.getMain().add(button);
                            button = new Button("+", "", "add", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + selection.getRemoteId() + "/increment");
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);
                            menu.getMain().add(button);
                            button = new Button("VOID", resourceBundle.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + selection.getRemoteId());
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);
                            menu.getMain().add(button);
                            if(Boolean.parseBoolean(store.getParam("SELECTION_QUANTITY"))) {
                                button = new Button("QUANTITY", resourceBundle.getString("QUANTITY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + mainSelection.getRemoteId() + "/sideSelection/" + selection.getRemoteId() + "/quantity");
                                button.setFontColor(quantityFontColor);
                                button.setBackgroundColor(quantityButtonColor);
                                menu.getMain().add(button);
                            }
                            // Comments address the side selection by its own remote id, without
                            // the main selection path used by the quantity buttons above.
                            button = new Button("COMMENTS", resourceBundle.getString("COMMENTS").toUpperCase(), "comments", "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/comment");
                            button.setFontColor(commentsFontColor);
                            button.setBackgroundColor(commentsButtonColor);
                            // A description of 254 or more characters disables COMMENTS, because
                            // the length plus one must stay below 255. For example, 253 characters
                            // gives 254 and stays enabled, while 254 characters gives 255 and is
                            // disabled.
                            button.setDisabled(selection.getDescription() != null && (selection.getDescription().length() + 1) >= 255);
                            menu.getMain().add(button);
                            // MODIFY and the inline modifiers are mutually exclusive. MODIFY
                            // appears only when SHOW_MODIFIERS is off, and the modifiers are
                            // attached below only when it is on.
                            if (!showModifiers) {
                                button = new Button("MODIFY", resourceBundle.getString("MODIFY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/modifyMenu");
                                button.setFontColor(ingredientFontColor);
                                button.setBackgroundColor(ingredientButtonColor);
                                button.setDisabled(!isModifiable(store, m, selection));
                                menu.getMain().add(button);
                            }
                            if (Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD"))) {
                                // Fire/hold buttons are not offered for WineEmotionSelection or
                                // EBeerSelection. The single selection is wrapped in a list
                                // because addFireHoldButtons takes a list.
                                if (!(selection instanceof WineEmotionSelection) && !(selection instanceof EBeerSelection)) {
                                    ArrayList<Selection> s = new ArrayList<>();
                                    s.add(selection);
                                    addFireHoldButtons(store, menu, customerOrder, s);
                                }
                            }
                            // The info button gets no font or background colour, so it keeps the
                            // Button defaults.
                            button = new Button("?", "", "info", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/info");
                            menu.getMain().add(button);
                        }
                        if (showModifiers) {
                            menu.setModifiers(getModifiers(store, customerOrder, selection));
                        }
                        return Application.generateResponseMessage(requestEventMessage, menu);
                    } else {
                        // When the id does not name a SideSelection, the menu goes back with no
                        // item and no buttons, wrapped in an array, unlike the populated menu
                        // above.
                        return Application.generateResponseMessage(requestEventMessage, new Mappable[]{menu});
                    }
                } else {
                    return Application.generateResponseMessage(requestEventMessage, new Mappable[]{new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")});
                }
            } else {
                return Application.generateResponseMessage(requestEventMessage, new Mappable[]{new Status(true, 0, "Use checkout endpoint to check out order before calling getSideSelectionMenu.")});
            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Builds the inline modifier buttons in a fixed order: the recipe's preparation groups, then
     * store preparation groups not already listed, then recipe ingredients, then the menu's
     * additional ingredients. With no recipe, only store groups and additional ingredients can
     * appear.
     */
    private static ArrayList<Mappable> getModifiers(Store store, CustomerOrder order, Selection selection) {
        ArrayList<Mappable> data = new ArrayList<Mappable>();
        // Tracks what has already been listed. A store group is skipped when the TreeSet holds an
        // element whose compareTo matches it, not when equals does. PreparationGroup and
        // Ingredient objects share this set, so they must be mutually comparable or add throws
        // ClassCastException.
        TreeSet<Object> ta = new TreeSet<>();
        Menu menu = (Menu) store.getMenu(selection.getMenuId());
        Recipe recipe = (Recipe) selection.getRecipe();
        String prepGroupFontColor = store.getParam("PREP_GROUP_FONT_COLOR");
        String prepGroupButtonColor = store.getParam("PREP_GROUP_BUTTON_COLOR");
        String additionalIngredientFontColor = store.getParam("ADDITIONAL_INGREDIENT_FONT_COLOR");
        String additionalIngredientButtonColor = store.getParam("ADDITIONAL_INGREDIENT_BUTTON_COLOR");
        String ingredientFontColor = store.getParam("INGREDIENT_FONT_COLOR");
        String ingredientButtonColor = store.getParam("INGREDIENT_BUTTON_COLOR");
        String modifierBarCols = Configuration.getParam("TS_MODIFIER_BAR_COLS");
        if (recipe != null) {
            Enumeration<PreparationGroup> enumeration = recipe.getPreparationGroups();
            while (enumeration.hasMoreElements()) {
                com.selnoto.touchscreen.PreparationGroup group = (com.selnoto.touchscreen.PreparationGroup) enumeration.nextElement();
                if (!group.isDisabled()) {
                    Button button = new Button(group.getClass().getName(), group.getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/preparationGroup/" + group.getId());
                    // Integer.toString(color, 16) gives lowercase hex without leading zeros, so
                    // 0x0000FF becomes "ff" and 0x00FF00 becomes "ff00". Without a group colour,
                    // the store parameter is used.
                    button.setFontColor(group.hasFontColor() ? Integer.toString(group.getFontColor(), 16) : prepGroupFontColor);
                    button.setBackgroundColor(group.hasBackgroundColor() ? Integer.toString(group.getBackgroundColor(), 16) : prepGroupButtonColor);
                    data.add(button);
                    ta.add(group);
                    // The required marker is added only when TS_MODIFIER_BAR_COLS is set to any
                    // value. Otherwise required groups look the same as optional ones.
                    if (modifierBarCols != null && recipe.isRequired(group)) {
                        button.setIconUrl(Selnoto.getResourceBundle().getString("FILLED_CIRCLE"));
                    }
                }
            }
        }
        Enumeration enumeration = store.getPreparationGroups(true);
        while (enumeration.hasMoreElements()) {
            com.selnoto.touchscreen.PreparationGroup group = (com.selnoto.touchscreen.PreparationGroup) enumeration.nextElement();
            if (!group.isDisabled() && !ta.contains(group)) {
                Button button = new Button(group.getClass().getName(), group.getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/preparationGroup/" + group.getId());
                button.setFontColor(group.hasFontColor() ? Integer.toString(group.getFontColor(), 16) : prepGroupFontColor);
                button.setBackgroundColor(group.hasBackgroundColor() ? Integer.toString(group.getBackgroundColor(), 16) : prepGroupButtonColor);
                data.add(button);
                ta.add(group);
            }
        }
        if (recipe != null) {
            for (Ingredient recipeIngredient : recipe.getIngredients()) {
                // Disabled ingredients are always hidden. A required ingredient is listed only if
                // the recipe also marks it modifiable, so required, non-modifiable ingredients
                // never get a button.
                if (!recipeIngredient.isDisabled() && (!recipe.isRequired(recipeIngredient) || recipe.isModifiable(recipeIngredient))) {
                    Button button = new Button(recipeIngredient.getClass().getName(), recipeIngredient.getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/ingredient/" + recipeIngredient.getId() + "/menu");
                    button.setFontColor(ingredientFontColor);
                    button.setBackgroundColor(ingredientButtonColor);
                    data.add(button);
                    ta.add(recipeIngredient);
                }
            }
        }
        // Additional ingredients are offered only for a MainSelection whose menu was found. For
        // any other selection type, this section adds nothing.
        if (selection instanceof MainSelection && menu != null) {
            Enumeration enumeration1 = menu.getAdditionalIngredients();
            while (enumeration1.hasMoreElements()) {
                AdditionalIngredient i = (AdditionalIngredient) enumeration1.nextElement();
                com.selnoto.touchscreen.Ingredient ingredient = i.getIngredient();
                // Additional ingredients already in the recipe are skipped, since the recipe
                // ingredient loop covers them. With no recipe, every enabled additional ingredient
                // is listed.
                if (!i.isDisabled() && (recipe == null || !recipe.contains(ingredient))) {
                    Button button = new Button(i.getClass().getName(), i.getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/selection/" + selection.getRemoteId() + "/additionalIngredient/" + i.getId());
                    button.setFontColor(additionalIngredientFontColor);
                    button.setBackgroundColor(additionalIngredientButtonColor);
                    data.add(button);
                    ta.add(ingredient);
                }
            }
        }
        return data;
    }


    /**
     * Builds the menu for all active selections whose group matches recipeGroupId. Quantity, void
     * and tax buttons address the whole order, and only the comp button is scoped to the group.
     */
    private static UIResponseEventMessage getRecipeGroupSelectionMenu(UIRequestEventMessage requestEventMessage, Store store, String orderId, String recipeGroupId) {
        ResourceBundle resourceBundle = ResourceBundle.getInstance();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order == null) {
                return Application.generateResponseMessage(requestEventMessage, new Mappable[]{new Status(true, 0, "Use checkout endpoint to check out order before calling getRecipeGroupSelectionMenu.")});
            }
            if(!order.getRemoteId().equals(orderId)) {
                return Application.generateResponseMessage(requestEventMessage, new Mappable[]{new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.")});
            }
            RecipeGroup recipeGroup = (RecipeGroup) store.getRecipeGroup(recipeGroupId);
            if(recipeGroup == null) {
                return Application.generateResponseMessage(requestEventMessage, new Mappable[]{new Status(true, 0, "Invalid group.")});
            }
            ArrayList<MainSelection> selections = new ArrayList<>();
            String compFontColor = store.getParam("COMP_FONT_COLOR");
            String compButtonColor = store.getParam("COMP_BUTTON_COLOR");
            String taxFontColor = store.getParam("TAX_FONT_COLOR");
            String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");
            String quantityFontColor = store.getParam("QUANTITY_FONT_COLOR");
            String quantityButtonColor = store.getParam("QUANTITY_BUTTON_COLOR");
            SelectionMenu selectionMenu = new SelectionMenu();
            boolean taxExemptAvailable = true;
            boolean usesScale = false;
            for(MainSelection selection : order.getActiveSelections()) {
                // A selection belongs to the group only when getGroupName returns exactly
                // recipeGroupId.
                if(CustomerOrder.getGroupName(store, selection).equals(recipeGroupId)) {
                    selections.add(selection);
                    // If any selection in the group uses a scale, the "+" button is disabled
                    // below.
                    if(selection.usesScale(store)) {
                        usesScale = true;
                    }
                    // Once one selection has a tax that is not exempt by default, the flag stays
                    // false and later selections are not checked.
                    if(taxExemptAvailable) {
                        // The tax exemption button stays disabled only while every tax is exempt by default
                        boolean exempt = true;
                        for(com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                            if(!selection.isExemptByDefault(tax)) {
                                exempt = false;
                                break;
                            }
                        }
                        if(!exempt) {
                            taxExemptAvailable = false;
                        }
                    }
                }
            }
            Button button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/decrement");
            button.setFontColor(quantityFontColor);
            button.setBackgroundColor(quantityButtonColor);
            selectionMenu.getMain().add(button);
            button = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/increment");
            button.setFontColor(quantityFontColor);
            button.setBackgroundColor(quantityButtonColor);
            button.setDisabled(usesScale);
            selectionMenu.getMain().add(button);
            button = new Button("VOID", resourceBundle.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId);
            button.setFontColor(quantityFontColor);
            button.setBackgroundColor(quantityButtonColor);
            selectionMenu.getMain().add(button);
            button = new Button("COMPLIMENTARY_BTN", resourceBundle.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + orderId + "/recipeGroup/" + recipeGroupId + "/comp");
            button.setFontColor(compFontColor);
            button.setBackgroundColor(compButtonColor);
            selectionMenu.getMain().add(button);
            button = new Button("TAX_EXEMPTION", resourceBundle.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "POST", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt");
            button.setFontColor(taxFontColor);
            button.setBackgroundColor(taxButtonColor);
            // The button is disabled while taxExemptAvailable is still true. That happens when
            // every matching selection is exempt by default from every order tax, when the order
            // has no taxes, or when no selection matched the group at all.
            button.setDisabled(taxExemptAvailable);
            selectionMenu.getMain().add(button);
            return Application.generateResponseMessage(requestEventMessage, selectionMenu);
        } catch (Exception ex) {
            return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Lists one button per order tax, each PUT to that tax's exemption, followed by a NONE button
     * that DELETEs the order's tax exemption. An order with no taxes gets only NONE.
     */
    private static UIResponseEventMessage getOrderTaxes(UIRequestEventMessage requestEventMessage, Store store, Terminal terminal, String orderId) {
        ResourceBundle resourceBundle = ResourceBundle.getInstance();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    ArrayList<Mappable> data = new ArrayList<>();
                    String taxFontColor = store.getParam("TAX_FONT_COLOR");
                    String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");
                    for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                        Button button = new Button("TAX", tax.toString(), null, "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt/" + tax.getName());
                        button.setFontColor(taxFontColor);
                        button.setBackgroundColor(taxButtonColor);
                        data.add(button);
                    }
                    Button button = new Button("TAX", resourceBundle.getString("NONE").toUpperCase(), null, "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt");
                    button.setFontColor(taxFontColor);
                    button.setBackgroundColor(taxButtonColor);
                    data.add(button);
                    return Application.generateResponseMessage(requestEventMessage, data);
                } else {
                    return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderTaxes."));
            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Works on the selections that getSelections draws from the request. An empty result is
     * answered with the UNAUTHORIZED status instead of a tax list.
     */
    private static UIResponseEventMessage getSelectionTaxes(UIRequestEventMessage requestEventMessage, Store store, String orderId) {
        ResourceBundle resourceBundle = ResourceBundle.getInstance();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                if (order.getRemoteId().equals(orderId)) {
                    ArrayList<MainSelection> selections = getSelections(order, requestEventMessage);
                    if(!selections.isEmpty()) {
                        ArrayList<Mappable> data = new ArrayList<>();
                        String taxFontColor = store.getParam("TAX_FONT_COLOR");
                        String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");
                        for (com.selnoto.CustomerOrderTax tax : order.getTaxes()) {
                            // A tax is listed unless every selected selection is already exempt
                            // from it. The NONE button is always appended after the taxes.
                            boolean exempt = true;
                            for (MainSelection selection : selections) {
                                if (!selection.isExempt(tax)) {
                                    exempt = false;
                                }
                            }
                            if (!exempt) {
                                Button button = new Button("TAX", tax.toString(), null, "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt/" + tax.getName());
                                button.setFontColor(taxFontColor);
                                button.setBackgroundColor(taxButtonColor);
                                data.add(button);
                            }
                        }
                        Button button = new Button("TAX", resourceBundle.getString("NONE").toUpperCase(), null, "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt");
                        button.setFontColor(taxFontColor);
                        button.setBackgroundColor(taxButtonColor);
                        data.add(button);
                        return Application.generateResponseMessage(requestEventMessage, data);
                    } else {
                        return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                    }
                } else {
                    return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionTaxes."));
            }
        } catch (Exception ex) {
            return Application.generateResponseMessage(requestEventMessage, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
}
