/*
 * Builds the touchscreen action menu for whatever selections are currently picked on the
 * checked-out order, and returns it inside a UI response message. The single static method takes
 * the order manager's lock. It confirms that the requested order id matches the checked-out order,
 * collects the picked selections plus an optional extra one, and then branches on how many there
 * are. Several selections get one shared row of bulk buttons, gated by flags folded across all of
 * them. One selection gets buttons chosen by its type, plus either modifier or combo-group
 * buttons. None gets an empty menu. Each button carries a local REST route built from the order
 * id, so pressing it calls back into the order endpoints. Failures are reported as a Status in the
 * response rather than thrown.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.ComboItem;
import com.valvaza.Item;
import com.valvaza.MainSelection;
import com.valvaza.TimeBasedSelection;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.ComboSelection;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.Customer;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.DeliveryChargeSelection;
import com.valvaza.touchscreen.DepositSelection;
import com.valvaza.touchscreen.DonationSelection;
import com.valvaza.touchscreen.EBeerSelection;
import com.valvaza.touchscreen.GiftCardSelection;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.Menu;
import com.valvaza.touchscreen.OverageSelection;
import com.valvaza.touchscreen.PercentageSelection;
import com.valvaza.touchscreen.Recipe;
import com.valvaza.touchscreen.RoundingSelection;
import com.valvaza.touchscreen.SacoaSelection;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.WineEmotionSelection;
import com.valvaza.touchscreen.ui.Button;
import com.valvaza.touchscreen.ui.Order;
import com.valvaza.touchscreen.ui.SelectionMenu;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Adds selection-menu building on top of CustomerOrderRest; the method shown is static and keeps
 * no instance state of its own.
 */
public class OrderRest extends CustomerOrderRest {

    /**
     * Answers the request either with a SelectionMenu or with an error Status. orderId must equal
     * the remote id of the checked-out order. order and msg are copied onto the menu as they are.
     * sel, when not null, is appended to the picked selections before the count decides which
     * layout is built.
     */
    private static UIResponseEventMessage getSelectionsMenu(UIRequestEventMessage message, Store store, String orderId, Order order, MainSelection sel, String msg) {
        ResourceBundle bundle = ResourceBundle.getInstance();

        // The lock is taken before the try, so the finally block only unlocks a lock this call
        // actually holds. Every return below, including the error ones, passes through that
        // finally block.
        Manager.getOrderManager().getOrderLock().lock();

        try {
            CustomerOrder o = Manager.getOrderManager().getOrder();
            // With no order checked out, no menu is built; the caller gets a Status with its error
            // flag set, telling it to check the order out first.
            if (o == null) {
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionsMenu."));
            }
            else if (!o.getRemoteId().equals(orderId)) {
                return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
            }

            // The picked selections come back as a mutable list, which matters because sel may be
            // added to it just below.
            ArrayList<MainSelection> selections = getSelections(o, message);

            // Colours are read once here and shared by both the bulk and single layouts; a missing
            // parameter is passed to the button setters as it is.
            String compFontColor = store.getParam("COMP_FONT_COLOR");
            String compButtonColor = store.getParam("COMP_BUTTON_COLOR");
            String taxFontColor = store.getParam("TAX_FONT_COLOR");
            String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");
            String quantityFontColor = store.getParam("QUANTITY_FONT_COLOR");
            String quantityButtonColor = store.getParam("QUANTITY_BUTTON_COLOR");
            // Boolean.parseBoolean yields false for a missing parameter or any text other than
            // "true" (case ignored), so every module toggle in this method defaults to off.
            boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
            boolean courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
            // Delivery-charge extras (directions, map, customer) are tied to the customer-accounts
            // module parameter, not to a delivery parameter.
            boolean allowDeliveryCharge = Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS"));

            SelectionMenu menu = new SelectionMenu();
            // The extra selection counts toward the size checks below. For example, one picked
            // selection plus sel gives 2 and takes the bulk layout.
            if (sel != null) {
                selections.add(sel);
            }

            menu.setSeatView(seatView);
            menu.setCourseView(courseView);
            menu.setOrder(order);
            menu.setMessage(msg);

            // Bulk layout: the buttons apply to all picked selections at once, so each flag below
            // starts permissive and any single selection can switch it off.
            if (selections.size() > 1) {
                Iterator<MainSelection> i = selections.iterator();
                // seat and course start as null, take the first selection's value, and collapse to
                // -1 on any mismatch. For seats 2, 2, 3 this goes null, then 2, then 2, then -1,
                // so no seat is set on the menu.
                Integer seat = null;
                Integer course = null;

                // ignore marks a loyalty redemption among the selections; when it is set, no bulk
                // button is added at all. taxesExempt starts true and only survives if every
                // selection is exempt by default from every order tax.
                boolean ignore = false;
                boolean taxesExempt = true;
                boolean showQuantity = true;
                boolean quantityDisabled = false;
                boolean showComp = true;
                boolean showTax = true;
                boolean fireHold = true;
                boolean showVoid = true;
                boolean hasDeliveryCharge = false;

                while (i.hasNext()) {
                    MainSelection s = i.next();
                    if (seat == null) {
                        seat = s.getSeat();
                    }
                    else if (seat.intValue() != s.getSeat()) {
                        seat = -1;
                    }

                    if (course == null) {
                        course = s.getCourse();
                    }
                    else if (course.intValue() != s.getCourse()) {
                        course = -1;
                    }

                    // A single loyalty-redemption selection is enough to suppress the whole bulk
                    // button set.
                    if (s.isLoyaltyRedemption()) {
                        ignore = true;
                    }

                    // Charge-type selections (gift card, deposit, overage, rounding, percentage,
                    // donation, the external-system ones, or anything with a set charge) hide the
                    // quantity, fire/hold and tax buttons. quantityDisabled is also set, and it
                    // later disables the VOID button, which stays visible.
                    if (s instanceof GiftCardSelection || s instanceof DepositSelection || s instanceof OverageSelection || s instanceof RoundingSelection || s instanceof PercentageSelection || s instanceof DonationSelection || s instanceof SacoaSelection || s instanceof WineEmotionSelection || s instanceof EBeerSelection || s.getSetCharge() != null) {
                        showQuantity = false;
                        quantityDisabled = true;
                        fireHold = false;
                        showTax = false;
                    }

                    // These two selection types hide VOID in the bulk layout but leave the other
                    // flags alone.
                    if (s instanceof WineEmotionSelection || s instanceof EBeerSelection) {
                        showVoid = false;
                    }

                    // Only flags the presence of a delivery charge; the delivery buttons are still
                    // gated on the customer-accounts module further down.
                    if (s instanceof DeliveryChargeSelection) {
                        hasDeliveryCharge = true;
                    }

                    // Comp is hidden only for these four types, so a gift card or deposit in the
                    // mix still leaves comp visible.
                    if (s instanceof OverageSelection || s instanceof RoundingSelection || s instanceof PercentageSelection || s instanceof DonationSelection) {
                        showComp = false;
                    }

                    // Once any selection has a tax it is not exempt from by default, the check
                    // stops running for later selections. An order with no taxes leaves
                    // taxesExempt true, which disables the tax button.
                    if (taxesExempt) {
                        // Each selection's taxes come from its own order, read through
                        // s.getOrder(), not from the checked-out order o.
                        Iterator<com.valvaza.CustomerOrderTax> taxes = s.getOrder().getTaxes().iterator();
                        while (taxes.hasNext()) {
                            if (!s.isExemptByDefault(taxes.next())) {
                                taxesExempt = false;
                                break;
                            }
                        }
                    }
                }

                // seat != -1 unboxes the Integer; the null check before it keeps that unboxing
                // from throwing when seat was never set.
                if (seat != null && seat != -1) {
                    menu.setSeat(seat);
                }

                if (course != null && course != -1) {
                    menu.setCourse(course);
                }

                // Buttons are added to the main area in a fixed order: minus, plus, VOID, comp,
                // tax, fire/hold, then delivery extras. The client receives them in that order.
                if (!ignore) {
                    if (showQuantity) {
                        // Decrement uses DELETE and increment uses PUT on the order's decrement
                        // and increment routes. Both are added together or not at all.
                        Button minus = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/decrement");
                        minus.setFontColor(quantityFontColor);
                        minus.setBackgroundColor(quantityButtonColor);
                        minus.setDisabled(quantityDisabled);
                        menu.getMain().add(minus);

                        Button plus = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/increment");
                        plus.setFontColor(quantityFontColor);
                        plus.setBackgroundColor(quantityButtonColor);
                        plus.setDisabled(quantityDisabled);

                        menu.getMain().add(plus);
                    }

                    if (showVoid) {
                        // VOID sends DELETE to the bare order route; the button label is the
                        // localized VOID text in upper case.
                        Button delete = new Button("VOID", bundle.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId);
                        delete.setFontColor(quantityFontColor);
                        delete.setBackgroundColor(quantityButtonColor);
                        delete.setDisabled(quantityDisabled);
                        menu.getMain().add(delete);
                    }

                    if (showComp) {
                        Button comp = new Button("COMPLIMENTARY_BTN", bundle.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + orderId + "/comp");
                        comp.setFontColor(compFontColor);
                        comp.setBackgroundColor(compButtonColor);
                        menu.getMain().add(comp);
                    }

                    if (showTax) {
                        Button tax = new Button("TAX_EXEMPTION", bundle.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "POST", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt");
                        tax.setFontColor(taxFontColor);
                        tax.setBackgroundColor(taxButtonColor);
                        // The tax button stays visible but is disabled when every selection is
                        // already exempt by default from every tax.
                        tax.setDisabled(taxesExempt);

                        menu.getMain().add(tax);
                    }

                    // Fire/hold needs both the module parameter and no charge-type selection in
                    // the bulk set.
                    if (Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")) && fireHold) {
                        addFireHoldButtons(store, menu, o, selections);
                    }

                    if (allowDeliveryCharge && hasDeliveryCharge) {
                        // Directions and map need a customer on the order, a GOOGLE_API_KEY
                        // parameter, and a browser that has not been disabled. Without any of
                        // these, only the CUSTOMER button below is added.
                        if (o.getCustomer() != null && Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
                            // The order's customer is cast to the touchscreen Customer type to
                            // read its address fields for the directions URL.
                            Customer customer = (Customer) o.getCustomer();
                            menu.getMain().add(new Button("GET_DIRECTIONS", bundle.getString("GET_DIRECTIONS").toUpperCase(), "", getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode())));
                            menu.getMain().add(new Button("GET_MAP", bundle.getString("GET_MAP").toUpperCase()));
                        }

                        // The CUSTOMER button's icon switches between new-customer and customer
                        // depending on whether the order has a customer yet.
                        menu.getMain().add(new Button("CUSTOMER", bundle.getString("CUSTOMER").toUpperCase(), (o.getCustomer() == null ? "new-customer" : "customer")));
                    }
                }

                return Application.generateResponseMessage(message, menu);
            }
            else if (selections.size() == 1) {
                MainSelection selection = selections.get(0);

                // A null entry skips this block and falls through to the UNAUTHORIZED status at
                // the end of the try.
                if (selection != null) {
                    // The item may be null. When it is, no item is set on the menu, and the
                    // combo-child sides button below is not added.
                    Item item = selection.getItem(store, false);
                    menu.setSeat(selection.getSeat());
                    menu.setCourse(selection.getCourse());

                    if (item != null) {
                        // The domain item is wrapped in the UI Item type together with the store
                        // before it goes on the menu.
                        menu.setItem(new com.valvaza.touchscreen.ui.Item(store, item));
                    }

                    boolean allowComp = false;
                    boolean allowDelete = false;
                    boolean allowBalance = false;

                    // allowDelete and allowComp cover overlapping but different type sets.
                    // Rounding, percentage and donation can be voided but not comped, while eBeer
                    // and wine-emotion can be comped but not voided here.
                    if (selection instanceof GiftCardSelection || selection instanceof DepositSelection || selection instanceof DeliveryChargeSelection || selection instanceof RoundingSelection || selection instanceof SacoaSelection || selection instanceof PercentageSelection || selection instanceof OverageSelection || selection instanceof DonationSelection || selection.getSetCharge() != null) {
                        allowDelete = true;
                    }

                    if (selection instanceof GiftCardSelection || selection instanceof DepositSelection || selection instanceof EBeerSelection || selection instanceof WineEmotionSelection || selection instanceof DeliveryChargeSelection || selection instanceof OverageSelection || selection instanceof SacoaSelection || selection.getSetCharge() != null) {
                        allowComp = true;
                    }

                    // Only deposits get a balance lookup, routed by the selection's ref id rather
                    // than its remote id.
                    if (selection instanceof DepositSelection) {
                        allowBalance = true;
                    }

                    if (allowDelete) {
                        Button delete = new Button("VOID", bundle.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId);
                        delete.setFontColor(quantityFontColor);
                        delete.setBackgroundColor(quantityButtonColor);
                        menu.getMain().add(delete);
                    }

                    if (allowComp) {
                        Button comp = new Button("COMPLIMENTARY_BTN", bundle.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + orderId + "/comp");
                        comp.setFontColor(compFontColor);
                        comp.setBackgroundColor(compButtonColor);
                        menu.getMain().add(comp);
                    }

                    if (allowBalance) {
                        Button balance = new Button("GET_BALANCE", bundle.getString("GET_BALANCE").toUpperCase(), "ok", "GET", "http://localhost/rest/internal/ui/customer/balance/" + selection.getRefId());
                        menu.getMain().add(balance);
                    }

                    // Same delivery extras as the bulk layout, but triggered by this one selection
                    // being a delivery charge.
                    if (allowDeliveryCharge && selection instanceof DeliveryChargeSelection) {
                        if (o.getCustomer() != null && Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
                            Customer customer = (Customer) o.getCustomer();
                            menu.getMain().add(new Button("GET_DIRECTIONS", bundle.getString("GET_DIRECTIONS").toUpperCase(), "", getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode())));
                            menu.getMain().add(new Button("GET_MAP", bundle.getString("GET_MAP").toUpperCase()));
                        }

                        menu.getMain().add(new Button("CUSTOMER", bundle.getString("CUSTOMER").toUpperCase(), (o.getCustomer() == null ? "new-customer" : "customer")));
                    }

                    // Item-like selections get the full editing set. System selections, loyalty
                    // redemptions, the external-system and adjustment types, and anything with a
                    // set charge are kept out of it.
                    if (!selection.isSystemSelection() && !selection.isLoyaltyRedemption() && !(selection instanceof EBeerSelection) && !(selection instanceof WineEmotionSelection) && !(selection instanceof PercentageSelection) && !(selection instanceof DonationSelection) && !(selection instanceof OverageSelection) && !(selection instanceof SacoaSelection) && selection.getSetCharge() == null) {
                        boolean combo = selection instanceof ComboSelection;
                        boolean showModifiers = Boolean.parseBoolean(store.getParam("SHOW_MODIFIERS"));
                        String sideItemFontColor = store.getParam("SIDE_ITEM_FONT_COLOR");
                        String sideItemButtonColor = store.getParam("SIDE_ITEM_BUTTON_COLOR");
                        String commentsFontColor = store.getParam("COMMENTS_FONT_COLOR");
                        String commentsButtonColor = store.getParam("COMMENTS_BUTTON_COLOR");
                        String ingredientFontColor = store.getParam("INGREDIENT_FONT_COLOR");
                        String ingredientButtonColor = store.getParam("INGREDIENT_BUTTON_COLOR");

                        // selectionGroupCount stays 0 when the selection is in no group. A count
                        // above 1 disables SIDES, and in the top-level path it also hides MODIFY.
                        int selectionGroupCount = 0;
                        if (selection.hasSelectionGroupRemoteId()) {
                            selectionGroupCount = selection.getOrder().getSelectionGroup(selection.getSelectionGroupRemoteId()).size();
                        }

                        // The selection's menu is looked up by its menu id and cast to the
                        // touchscreen Menu. That menu supplies the main item, the side items and
                        // the modifiability check.
                        Menu temp = (Menu) store.getMenu(selection.getMenuId());

                        // Top-level selections, whose parent is not a combo, get the full set.
                        // Selections nested inside a combo take the shorter else-if branch.
                        if (!(selection.getParent() instanceof ComboSelection)) {
                            String duplicateFontColor = store.getParam("DUPLICATE_FONT_COLOR");
                            String duplicateButtonColor = store.getParam("DUPLICATE_BUTTON_COLOR");

                            String modifyPriceFontColor = store.getParam("MODIFY_PRICE_FONT_COLOR");
                            String modifyPriceButtonColor = store.getParam("MODIFY_PRICE_BUTTON_COLOR");

                            String redeemLoyaltyPointsFontColor = store.getParam("REDEEM_LOYALTY_POINTS_FONT_COLOR");
                            String redeemLoyaltyPointsButtonColor = store.getParam("REDEEM_LOYALTY_POINTS_BUTTON_COLOR");

                            String finalizeFontColor = store.getParam("FINALIZE_FONT_COLOR");
                            String finalizeButtonColor = store.getParam("FINALIZE_BUTTON_COLOR");

                            boolean loyaltyEnabled = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));

                            // The main item comes from the recipe only; without a recipe there is none.
                            Item mainItem = null;
                            Recipe recipe = (Recipe) selection.getRecipe();
                            if (recipe != null) {
                                mainItem = temp.getMainItem(recipe);
                            }

                            // modifiable stays false when modifiers are shown inline or the
                            // selection is a combo. In those cases the MODIFY button below is not
                            // added anyway.
                            boolean modifiable = false;
                            if (!showModifiers && !combo) {
                                modifiable = isModifiable(store, temp, selection);
                            }

                            // In this path minus, plus and VOID are always added and never
                            // disabled, unlike the bulk layout.
                            Button minus = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId + "/decrement");
                            minus.setFontColor(quantityFontColor);
                            minus.setBackgroundColor(quantityButtonColor);
                            menu.getMain().add(minus);

                            Button plus = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/increment");
                            plus.setFontColor(quantityFontColor);
                            plus.setBackgroundColor(quantityButtonColor);
                            menu.getMain().add(plus);

                            Button delete = new Button("VOID", bundle.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId);
                            delete.setFontColor(quantityFontColor);
                            delete.setBackgroundColor(quantityButtonColor);
                            menu.getMain().add(delete);

                            // The multiplier button is disabled for weigh-only selections; the
                            // QUANTITY button below has no such check.
                            if (Boolean.parseBoolean(store.getParam("SELECTION_MULTIPLIER"))) {
                                Button multiply = new Button("/", "/", "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/multiply");
                                multiply.setFontColor(quantityFontColor);
                                multiply.setBackgroundColor(quantityButtonColor);
                                multiply.setDisabled(selection.isWeighOnly(store));
                                menu.getMain().add(multiply);
                            }

                            if (Boolean.parseBoolean(store.getParam("SELECTION_QUANTITY"))) {
                                Button quantityButton = new Button("QUANTITY", bundle.getString("QUANTITY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/quantity");
                                quantityButton.setFontColor(quantityFontColor);
                                quantityButton.setBackgroundColor(quantityButtonColor);
                                menu.getMain().add(quantityButton);
                            }

                            Button duplicate = new Button("DUPLICATE", bundle.getString("DUPLICATE").toUpperCase(), "duplicate", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/duplicate");
                            duplicate.setFontColor(duplicateFontColor);
                            duplicate.setBackgroundColor(duplicateButtonColor);
                            menu.getMain().add(duplicate);

                            // SIDES needs side items on the menu, a non-combo selection, and a
                            // main item from the recipe; its route is keyed by the main item's id.
                            if (temp.getSideItemCount() > 0 && !combo && mainItem != null) {
                                Button sides = new Button("SIDES", bundle.getString("SIDES").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/item/" + mainItem.getId());
                                sides.setFontColor(sideItemFontColor);
                                sides.setBackgroundColor(sideItemButtonColor);
                                // Even when shown, SIDES is disabled if the selection shares a
                                // group with others or the menu's side-item enumeration is empty.
                                sides.setDisabled(temp == null || selectionGroupCount > 1 || !(temp.getSideItems().hasMoreElements()));
                                menu.getMain().add(sides);
                            }

                            Button comp = new Button("COMPLIMENTARY_BTN", bundle.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + orderId + "/comp");
                            comp.setFontColor(compFontColor);
                            comp.setBackgroundColor(compButtonColor);
                            menu.getMain().add(comp);

                            Button tax = new Button("TAX_EXEMPTION", bundle.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "POST", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt");
                            tax.setFontColor(taxFontColor);
                            tax.setBackgroundColor(taxButtonColor);

                            // Same default-exemption fold as the bulk layout, for one selection.
                            // If the order has no taxes, defaultExempt stays true and the tax
                            // button is disabled.
                            Iterator<com.valvaza.CustomerOrderTax> taxes = selection.getOrder().getTaxes().iterator();
                            boolean defaultExempt = true;
                            while (taxes.hasNext()) {
                                if (!selection.isExemptByDefault(taxes.next())) {
                                    defaultExempt = false;
                                    break;
                                }
                            }
                            tax.setDisabled(defaultExempt);
                            menu.getMain().add(tax);

                            // Combos get no COMMENTS button here; their combo groups are offered
                            // in the modifiers area further down instead.
                            if (!combo) {
                                Button comments = new Button("COMMENTS", bundle.getString("COMMENTS").toUpperCase(), "comments", "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/comment");
                                comments.setFontColor(commentsFontColor);
                                comments.setBackgroundColor(commentsButtonColor);
                                menu.getMain().add(comments);
                            }

                            Button modifyPrice = new Button("MODIFY_PRICE", bundle.getString("MODIFY_PRICE").toUpperCase(), "price", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/price");
                            modifyPrice.setFontColor(modifyPriceFontColor);
                            modifyPrice.setBackgroundColor(modifyPriceButtonColor);
                            menu.getMain().add(modifyPrice);

                            // The top-level MODIFY button targets the order-level modifyMenu
                            // route, while the combo-child path below targets the selection-level
                            // one.
                            if (!showModifiers && !combo && selectionGroupCount <= 1) {
                                Button ingredients = new Button("MODIFY", bundle.getString("MODIFY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/modifyMenu");
                                ingredients.setFontColor(ingredientFontColor);
                                ingredients.setBackgroundColor(ingredientButtonColor);
                                ingredients.setDisabled(!modifiable);
                                menu.getMain().add(ingredients);
                            }

                            // The redeem button stays visible but is disabled when the loyalty
                            // module is off, when the order already has any discount, or when the
                            // selection belongs to a group.
                            if (!selection.isLoyaltyRedemption() && !(selection.getParent() instanceof ComboSelection)) {
                                Button loyalty = new Button("REDEEM_LOYALTY_POINTS", bundle.getString("REDEEM_LOYALTY_POINTS").toUpperCase(), "loyalty-points", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/redeemLoyalty");
                                loyalty.setFontColor(redeemLoyaltyPointsFontColor);
                                loyalty.setBackgroundColor(redeemLoyaltyPointsButtonColor);
                                loyalty.setDisabled(!loyaltyEnabled || selection.getOrder().getDiscountCount() != 0 || selection.hasSelectionGroupRemoteId());
                                menu.getMain().add(loyalty);
                            }

                            // Only time-based selections get FINALIZE, and it is disabled once the
                            // selection reports that it is finalized.
                            if (selection instanceof TimeBasedSelection) {
                                Button finalize = new Button("FINALIZE", bundle.getString("FINALIZE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/finalize");
                                finalize.setFontColor(finalizeFontColor);
                                finalize.setBackgroundColor(finalizeButtonColor);
                                finalize.setDisabled(((TimeBasedSelection) selection).isFinalized());
                                menu.getMain().add(finalize);
                            }

                            // Fire/hold here excludes only the wine-emotion and eBeer types; the
                            // charge types never reach this branch because of the gate above.
                            if (Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")) && !(selection instanceof WineEmotionSelection) && !(selection instanceof EBeerSelection)) {
                                addFireHoldButtons(store, menu, o, selections);
                            }

                            // Scale items get WEIGHT enabled only when they are weigh-only. PRINT
                            // is the reverse, and is added only when the store has at least one
                            // label printer.
                            if (mainItem != null && mainItem.useScale()) {
                                Button weight = new Button("WEIGHT", bundle.getString("WEIGHT").toUpperCase(), "scale", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/weight");
                                weight.setDisabled(!selection.isWeighOnly(store));
                                menu.getMain().add(weight);

                                if (Manager.getStore().getLabelPrinterCount() > 0) {
                                    Button print = new Button("PRINT", bundle.getString("PRINT").toUpperCase(), "print", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/print");
                                    print.setDisabled(selection.isWeighOnly(store));
                                    menu.getMain().add(print);
                                }
                            }

                            // The info button closes the top-level set and points at the
                            // selection's own info route.
                            Button info = new Button("?", "", "info", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/info");
                            menu.getMain().add(info);
                        }
                        else if (!selection.isLoyaltyRedemption()) {
                            boolean modifiable = false;
                            if (!showModifiers) {
                                modifiable = isModifiable(store, temp, selection);
                            }

                            // Here SIDES is keyed by the selection's own item, not a recipe main
                            // item, and needs that item to be non-null.
                            if (temp.getSideItemCount() > 0 && item != null) {
                                Button sides = new Button("SIDES", bundle.getString("SIDES").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/item/" + item.getId());
                                sides.setFontColor(sideItemFontColor);
                                sides.setBackgroundColor(sideItemButtonColor);
                                sides.setDisabled(temp == null || selectionGroupCount > 1 || !(temp.getSideItems().hasMoreElements()));
                                menu.getMain().add(sides);
                            }

                            Button comments = new Button("COMMENTS", bundle.getString("COMMENTS").toUpperCase(), "comments", "PUT", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/comment");
                            comments.setFontColor(commentsFontColor);
                            comments.setBackgroundColor(commentsButtonColor);
                            menu.getMain().add(comments);

                            if (!showModifiers) {
                                Button ingredients = new Button("MODIFY", bundle.getString("MODIFY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/modifyMenu");
                                ingredients.setFontColor(ingredientFontColor);
                                ingredients.setBackgroundColor(ingredientButtonColor);
                                ingredients.setDisabled(!modifiable);
                                menu.getMain().add(ingredients);
                            }

                            if (Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD"))) {
                                addFireHoldButtons(store, menu, o, selections);
                            }

                            // Unlike the top-level info button, this one targets the order-level
                            // info route.
                            Button info = new Button("?", "", "info", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/info");
                            menu.getMain().add(info);
                        }

                        // For a combo, each combo group offering more than one main item becomes a
                        // button in the modifiers area, routed by the group id. Nothing is added
                        // unless the combo item exists and passes verifyComboItem.
                        if (combo) {
                            ComboSelection cs = (ComboSelection) selection;
                            if (cs.getComboItem() != null && cs.verifyComboItem(store)) {
                                Enumeration groups = cs.getComboItem().getComboItemComboGroups();
                                while (groups.hasMoreElements()) {
                                    ComboItem.ComboItemComboGroup group = (ComboItem.ComboItemComboGroup) groups.nextElement();
                                    if (group.getComboGroup().getComboGroupMainItemCount() > 1) {
                                        // The button id is the group's Java class name, and the
                                        // label is the group's name.
                                        Button comboGroup = new Button(group.getComboGroup().getClass().getName(), group.getComboGroup().getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + o.getRemoteId() + "/selection/" + selection.getRemoteId() + "/comboGroup/" + group.getComboGroup().getId());
                                        comboGroup.setFontColor(sideItemFontColor);
                                        comboGroup.setBackgroundColor(sideItemButtonColor);
                                        menu.getModifiers().add(comboGroup);
                                    }
                                }
                            }
                        }
                        else if (showModifiers) {
                            // Non-combo selections get their modifiers inline only when
                            // SHOW_MODIFIERS is on, which is also when the MODIFY button is left
                            // out.
                            menu.getModifiers().addAll(getModifiers(store, o, selection));
                        }
                    }
                    else if (selection.isLoyaltyRedemption()) {
                        String redeemLoyaltyPointsFontColor = store.getParam("REDEEM_LOYALTY_POINTS_FONT_COLOR");
                        String redeemLoyaltyPointsButtonColor = store.getParam("REDEEM_LOYALTY_POINTS_BUTTON_COLOR");

                        Button loyalty = new Button("REDEEM_LOYALTY_POINTS", bundle.getString("REMOVE").toUpperCase() + " - " + bundle.getString("REDEEM_LOYALTY_POINTS").toUpperCase(), "loyalty-points", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/selection/" + selection.getRemoteId() + "/redeemLoyalty");
                        loyalty.setFontColor(redeemLoyaltyPointsFontColor);
                        loyalty.setBackgroundColor(redeemLoyaltyPointsButtonColor);
                        menu.getMain().add(loyalty);
                    }

                    return Application.generateResponseMessage(message, menu);
                }
            }
            else if (selections.size() == 0) {
                // With no selections, the menu still carries the view flags, the order and the
                // message, but no buttons.
                return Application.generateResponseMessage(message, menu);
            }

            // Reached only when the single entry in the list is null; the Status text is the
            // localized UNAUTHORIZED string.
            return Application.generateResponseMessage(message, new Status(true, 0, bundle.getString("UNAUTHORIZED")));
        }
        catch (Exception e) {
            // Any exception, including a failed cast or a null parameter, is turned into an error
            // Status carrying the exception's message, which may itself be null.
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        }
        finally {
            // Releasing the lock here lets the next menu request or order operation proceed,
            // whichever return or exception ended the try.
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

}
