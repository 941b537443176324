package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.ComboItem;
import com.selnoto.Item;
import com.selnoto.MainSelection;
import com.selnoto.TimeBasedSelection;
import com.selnoto.db.Mappable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.DepositSelection;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.RoundingSelection;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public class OrderRest extends CustomerOrderRest {

    // Builds the menu of actions for the selections of the checked-out order; a single selection
    // also gets its own actions and modifiers.
    private static UIResponseEventMessage getSelectionsMenu(UIRequestEventMessage message, Store store, String orderRemoteId, Order order, MainSelection selection, String message2) {
        ResourceBundle resourceBundle = ResourceBundle.getInstance();
        // The lock is taken before the try so that a lock() that throws never reaches the
        // finally's unlock(). Once inside the try, every return, including the error ones, goes
        // through the finally at 419 and releases it.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder == null) {
                // Order actions need this order checked out through the order manager first.
                // Otherwise an error status is returned.
                return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionsMenu."));
            }
            // Only one order can be checked out at a time, and the request must name that same
            // order.
            if (!customerOrder.getRemoteId().equals(orderRemoteId)) {
                return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
            }
            ArrayList<MainSelection> selections = getSelections(customerOrder, message);
            String compFontColor = store.getParam("COMP_FONT_COLOR");
            String compButtonColor = store.getParam("COMP_BUTTON_COLOR");
            String taxFontColor = store.getParam("TAX_FONT_COLOR");
            String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");
            String quantityFontColor = store.getParam("QUANTITY_FONT_COLOR");
            String quantityButtonColor = store.getParam("QUANTITY_BUTTON_COLOR");
            // Move-items colors fall back to black text on white. The other colors have no default
            // here and may be null.
            String moveItemsFontColor = Configuration.getParam(store, "MOVE_ITEMS_FONT_COLOR", "000000");
            String moveItemsButtonColor = Configuration.getParam(store, "MOVE_ITEMS_BUTTON_COLOR", "FFFFFF");
            // Boolean.parseBoolean treats a missing parameter as false, so unset view and module
            // flags are off.
            boolean seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
            boolean courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
            boolean customerAccounts = Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS"));
            SelectionMenu selectionMenu = new SelectionMenu();
            // The explicitly passed selection is appended to those read from the request. A lone
            // passed selection with nothing in the request still takes the single-selection path.
            if (selection != null) {
                selections.add(selection);
            }
            selectionMenu.setSeatView(seatView);
            selectionMenu.setCourseView(courseView);
            selectionMenu.setOrder(order);
            selectionMenu.setMessage(message2);
            // More than one selection gives a shared action menu, and exactly one gives the full
            // per-selection menu. Zero falls through to 415 and returns a menu with only seat
            // view, course view, order and message set.
            if (selections.size() > 1) {
                Iterator<MainSelection> it = selections.iterator();
                Integer seat = null;
                Integer course = null;
                boolean allTaxesExempt = true;
                boolean quantityEnabled = true;
                boolean loyaltyRedemption = false;
                boolean showQuantity = true;
                boolean showVoid = true;
                boolean showComp = true;
                boolean showTaxExempt = true;
                boolean showFireHold = true;
                boolean hasDeliveryCharge = false;
                while (it.hasNext()) {
                    MainSelection next = it.next();
                    // -1 marks selections on different seats or courses
                    if (seat == null) {
                        seat = Integer.valueOf(next.getSeat());
                    } else if (seat.intValue() != next.getSeat()) {
                        seat = -1;
                    }
                    if (course == null) {
                        course = Integer.valueOf(next.getCourse());
                    } else if (course.intValue() != next.getCourse()) {
                        course = -1;
                    }
                    if (next.isLoyaltyRedemption()) {
                        loyaltyRedemption = true;
                    }
                    // Gift card, deposit, surcharge-like, third-party and set-charge selections
                    // cannot change quantity, be tax exempted or be fired/held. If one is in the
                    // group, these buttons are dropped for the whole group.
                    if ((next instanceof GiftCardSelection) || (next instanceof DepositSelection) || (next instanceof OverageSelection) || (next instanceof RoundingSelection) || (next instanceof PercentageSelection) || (next instanceof DonationSelection) || (next instanceof SacoaSelection) || (next instanceof WineEmotionSelection) || (next instanceof EBeerSelection) || next.getSetCharge() != null) {
                        showQuantity = false;
                        quantityEnabled = false;
                        showTaxExempt = false;
                        showFireHold = false;
                    }
                    // WineEmotion and EBeer selections, and Sacoa selections once finalized, hide
                    // VOID for the whole group.
                    if ((next instanceof WineEmotionSelection) || (next instanceof EBeerSelection) || ((next instanceof SacoaSelection) && ((SacoaSelection) next).isFinalized())) {
                        showVoid = false;
                    }
                    if (next instanceof DeliveryChargeSelection) {
                        hasDeliveryCharge = true;
                    }
                    if ((next instanceof OverageSelection) || (next instanceof RoundingSelection) || (next instanceof PercentageSelection) || (next instanceof DonationSelection)) {
                        showComp = false;
                    }
                    // Scale selections keep the quantity buttons visible but disabled, and this
                    // also disables VOID at 154.
                    if (next.usesScale(store)) {
                        quantityEnabled = false;
                    }
                    // Once any selection has a non-exempt tax, the check is skipped for the
                    // remaining selections. An order with no taxes leaves allTaxesExempt true, so
                    // the tax exemption button comes out disabled.
                    if (allTaxesExempt) {
                        Iterator<com.selnoto.CustomerOrderTax> taxes = next.getOrder().getTaxes().iterator();
                        while (taxes.hasNext()) {
                            if (!next.isExemptByDefault(taxes.next())) {
                                allTaxesExempt = false;
                                break;
                            }
                        }
                    }
                }
                if (seat != null && seat.intValue() != -1) {
                    selectionMenu.setSeat(seat);
                }
                if (course != null && course.intValue() != -1) {
                    selectionMenu.setCourse(course);
                }
                // If any selection in the group is a loyalty redemption, no action buttons are
                // added at all, not even MOVE_ITEMS.
                if (!loyaltyRedemption) {
                    if (showQuantity) {
                        Button button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/decrement");
                        button.setFontColor(quantityFontColor);
                        button.setBackgroundColor(quantityButtonColor);
                        button.setDisabled(!quantityEnabled);
                        selectionMenu.getMain().add(button);
                        Button button2 = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/increment");
                        button2.setFontColor(quantityFontColor);
                        button2.setBackgroundColor(quantityButtonColor);
                        button2.setDisabled(!quantityEnabled);
                        selectionMenu.getMain().add(button2);
                    }
                    if (showVoid) {
                        Button button = new Button("VOID", resourceBundle.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId);
                        button.setFontColor(quantityFontColor);
                        button.setBackgroundColor(quantityButtonColor);
                        // VOID reuses quantityEnabled, so it is disabled whenever +/- are,
                        // including when any selection uses a scale.
                        button.setDisabled(!quantityEnabled);
                        selectionMenu.getMain().add(button);
                    }
                    if (showComp) {
                        Button button = new Button("COMPLIMENTARY_BTN", resourceBundle.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/comp");
                        button.setFontColor(compFontColor);
                        button.setBackgroundColor(compButtonColor);
                        selectionMenu.getMain().add(button);
                    }
                    if (showTaxExempt) {
                        Button button = new Button("TAX_EXEMPTION", resourceBundle.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "POST", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/taxExempt");
                        button.setFontColor(taxFontColor);
                        button.setBackgroundColor(taxButtonColor);
                        button.setDisabled(allTaxesExempt);
                        selectionMenu.getMain().add(button);
                    }
                    // Fire/hold buttons need both the MODULE_FIRE_HOLD parameter and a group with
                    // no special selection types.
                    if (Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")) && showFireHold) {
                        addFireHoldButtons(store, selectionMenu, customerOrder, selections);
                    }
                    if (customerAccounts && hasDeliveryCharge) {
                        // Directions and map need a customer on the order, a GOOGLE_API_KEY
                        // parameter on the manager's store, and the browser not disabled. Only the
                        // key's presence is checked, not its value.
                        if (customerOrder.getCustomer() != null && Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
                            Customer customer = (Customer) customerOrder.getCustomer();
                            selectionMenu.getMain().add(new Button("GET_DIRECTIONS", resourceBundle.getString("GET_DIRECTIONS").toUpperCase(), "", getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode())));
                            selectionMenu.getMain().add(new Button("GET_MAP", resourceBundle.getString("GET_MAP").toUpperCase()));
                        }
                        // CUSTOMER is added whenever customer accounts are on, with a different
                        // action depending on whether the order has a customer yet.
                        selectionMenu.getMain().add(new Button("CUSTOMER", resourceBundle.getString("CUSTOMER").toUpperCase(), customerOrder.getCustomer() == null ? "new-customer" : "customer"));
                    }
                    Button button = new Button("MOVE_ITEMS", resourceBundle.getString("MOVE_ITEMS").toUpperCase(), "", "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/move/");
                    button.setFontColor(moveItemsFontColor);
                    button.setBackgroundColor(moveItemsButtonColor);
                    selectionMenu.getMain().add(button);
                }
                return Application.generateResponseMessage(message, selectionMenu);
            } else if (selections.size() == 1) {
                MainSelection mainSelection = selections.get(0);
                // A null entry in the list is answered with an UNAUTHORIZED status rather than a
                // menu.
                if (mainSelection == null) {
                    return Application.generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("UNAUTHORIZED")));
                }
                Item item = mainSelection.getItem(store, false);
                selectionMenu.setSeat(mainSelection.getSeat());
                selectionMenu.setCourse(mainSelection.getCourse());
                if (item != null) {
                    selectionMenu.setItem(new com.selnoto.touchscreen.ui.Item(store, item));
                }
                // Only an unfinalized Sacoa selection gets +/- here. A finalized one matches
                // neither this condition nor the regular path at 231, so beyond COMPLIMENTARY_BTN
                // and MOVE_ITEMS it gets no buttons.
                if ((mainSelection instanceof GiftCardSelection) || (mainSelection instanceof DepositSelection) || (mainSelection instanceof DeliveryChargeSelection) || (mainSelection instanceof RoundingSelection) || ((mainSelection instanceof SacoaSelection) && !((SacoaSelection) mainSelection).isFinalized()) || (mainSelection instanceof PercentageSelection) || (mainSelection instanceof OverageSelection) || (mainSelection instanceof DonationSelection) || mainSelection.getSetCharge() != null) {
                    if (mainSelection instanceof SacoaSelection) {
                        Button button = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/decrement");
                        button.setFontColor(quantityFontColor);
                        button.setBackgroundColor(quantityButtonColor);
                        selectionMenu.getMain().add(button);
                        Button button2 = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/increment");
                        button2.setFontColor(quantityFontColor);
                        button2.setBackgroundColor(quantityButtonColor);
                        selectionMenu.getMain().add(button2);
                    }
                    Button button = new Button("VOID", resourceBundle.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId);
                    button.setFontColor(quantityFontColor);
                    button.setBackgroundColor(quantityButtonColor);
                    selectionMenu.getMain().add(button);
                }
                // This set differs from the one above: EBeer, WineEmotion and finalized Sacoa
                // selections can be comped but not voided here.
                if ((mainSelection instanceof GiftCardSelection) || (mainSelection instanceof DepositSelection) || (mainSelection instanceof EBeerSelection) || (mainSelection instanceof WineEmotionSelection) || (mainSelection instanceof DeliveryChargeSelection) || (mainSelection instanceof OverageSelection) || (mainSelection instanceof SacoaSelection) || mainSelection.getSetCharge() != null) {
                    Button button = new Button("COMPLIMENTARY_BTN", resourceBundle.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/comp");
                    button.setFontColor(compFontColor);
                    button.setBackgroundColor(compButtonColor);
                    selectionMenu.getMain().add(button);
                }
                if (mainSelection instanceof DepositSelection) {
                    selectionMenu.getMain().add(new Button("GET_BALANCE", resourceBundle.getString("GET_BALANCE").toUpperCase(), "ok", "GET", "http://localhost/rest/internal/ui/customer/balance/" + mainSelection.getRefId()));
                }
                // Same directions and customer rules as the multi-selection branch, applied to a
                // single delivery charge.
                if (customerAccounts && (mainSelection instanceof DeliveryChargeSelection)) {
                    if (customerOrder.getCustomer() != null && Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
                        Customer customer = (Customer) customerOrder.getCustomer();
                        selectionMenu.getMain().add(new Button("GET_DIRECTIONS", resourceBundle.getString("GET_DIRECTIONS").toUpperCase(), "", getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode())));
                        selectionMenu.getMain().add(new Button("GET_MAP", resourceBundle.getString("GET_MAP").toUpperCase()));
                    }
                    selectionMenu.getMain().add(new Button("CUSTOMER", resourceBundle.getString("CUSTOMER").toUpperCase(), customerOrder.getCustomer() == null ? "new-customer" : "customer"));
                }
                // Only regular selections reach this block; system, loyalty, third-party,
                // surcharge-like and set-charge selections are excluded. Loyalty redemptions are
                // handled at 401.
                if (!mainSelection.isSystemSelection() && !mainSelection.isLoyaltyRedemption() && !(mainSelection instanceof EBeerSelection) && !(mainSelection instanceof WineEmotionSelection) && !(mainSelection instanceof PercentageSelection) && !(mainSelection instanceof DonationSelection) && !(mainSelection instanceof OverageSelection) && !(mainSelection instanceof SacoaSelection) && mainSelection.getSetCharge() == null) {
                    boolean combo = mainSelection instanceof ComboSelection;
                    boolean showModifiers = Boolean.parseBoolean(store.getParam("SHOW_MODIFIERS"));
                    String sideItemFontColor = store.getParam("SIDE_ITEM_FONT_COLOR");
                    String sideItemButtonColor = store.getParam("SIDE_ITEM_BUTTON_COLOR");
                    String commentsFontColor = store.getParam("COMMENTS_FONT_COLOR");
                    String commentsButtonColor = store.getParam("COMMENTS_BUTTON_COLOR");
                    String ingredientFontColor = store.getParam("INGREDIENT_FONT_COLOR");
                    String ingredientButtonColor = store.getParam("INGREDIENT_BUTTON_COLOR");
                    // size is the number of selections in this selection's group, or 0 when it
                    // belongs to none. A size above 1 disables SIDES and hides the order-level
                    // MODIFY button.
                    int size = mainSelection.hasSelectionGroupRemoteId() ? mainSelection.getOrder().getSelectionGroup(mainSelection.getSelectionGroupRemoteId()).size() : 0;
                    Menu menu = (Menu) store.getMenu(mainSelection.getMenuId());
                    // Selections that are not children of a combo get the full button set. Combo
                    // children, handled at 358, only get sides, comments, modify, fire/hold and
                    // info.
                    if (!(mainSelection.getParent() instanceof ComboSelection)) {
                        String duplicateFontColor = store.getParam("DUPLICATE_FONT_COLOR");
                        String duplicateButtonColor = store.getParam("DUPLICATE_BUTTON_COLOR");
                        String modifyPriceFontColor = store.getParam("MODIFY_PRICE_FONT_COLOR");
                        String modifyPriceButtonColor = store.getParam("MODIFY_PRICE_BUTTON_COLOR");
                        String redeemLoyaltyFontColor = store.getParam("REDEEM_LOYALTY_POINTS_FONT_COLOR");
                        String redeemLoyaltyButtonColor = store.getParam("REDEEM_LOYALTY_POINTS_BUTTON_COLOR");
                        String finalizeFontColor = store.getParam("FINALIZE_FONT_COLOR");
                        String finalizeButtonColor = store.getParam("FINALIZE_BUTTON_COLOR");
                        boolean loyaltyModule = Boolean.parseBoolean(store.getParam("MODULE_LOYALTY"));
                        Item mainItem = null;
                        Recipe recipe = (Recipe) mainSelection.getRecipe();
                        if (recipe != null) {
                            mainItem = menu.getMainItem(recipe);
                        }
                        // The order-level MODIFY button is only enabled when modifiers are not
                        // shown inline, the selection is not a combo, and isModifiable agrees.
                        boolean modifiable = !showModifiers && !combo && isModifiable(store, menu, mainSelection);
                        Button decrementButton = new Button("-", "", "subtract", "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/decrement");
                        decrementButton.setFontColor(quantityFontColor);
                        decrementButton.setBackgroundColor(quantityButtonColor);
                        selectionMenu.getMain().add(decrementButton);
                        Button incrementButton = new Button("+", "", "add", "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/increment");
                        incrementButton.setFontColor(quantityFontColor);
                        incrementButton.setBackgroundColor(quantityButtonColor);
                        // Scale selections can be decremented but not incremented.
                        incrementButton.setDisabled(mainSelection.usesScale(store));
                        selectionMenu.getMain().add(incrementButton);
                        Button voidButton = new Button("VOID", resourceBundle.getString("VOID").toUpperCase(), "cancel", "DELETE", "http://localhost/rest/internal/ui/order/" + orderRemoteId);
                        voidButton.setFontColor(quantityFontColor);
                        voidButton.setBackgroundColor(quantityButtonColor);
                        selectionMenu.getMain().add(voidButton);
                        if (Boolean.parseBoolean(store.getParam("SELECTION_MULTIPLIER"))) {
                            Button button = new Button("/", "/", "", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/multiply");
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);
                            // Weigh-only selections cannot be multiplied.
                            button.setDisabled(mainSelection.isWeighOnly(store));
                            selectionMenu.getMain().add(button);
                        }
                        if (Boolean.parseBoolean(store.getParam("SELECTION_QUANTITY"))) {
                            Button button = new Button("QUANTITY", resourceBundle.getString("QUANTITY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/quantity");
                            button.setFontColor(quantityFontColor);
                            button.setBackgroundColor(quantityButtonColor);
                            selectionMenu.getMain().add(button);
                        }
                        Button duplicateButton = new Button("DUPLICATE", resourceBundle.getString("DUPLICATE").toUpperCase(), "duplicate", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/duplicate");
                        duplicateButton.setFontColor(duplicateFontColor);
                        duplicateButton.setBackgroundColor(duplicateButtonColor);
                        selectionMenu.getMain().add(duplicateButton);
                        // SIDES needs side items on the menu, a non-combo selection, and a main
                        // item resolved from the selection's recipe. Without a recipe, mainItem
                        // stays null and the button is not added.
                        if (menu.getSideItemCount() > 0 && !combo && mainItem != null) {
                            Button button = new Button("SIDES", resourceBundle.getString("SIDES").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/item/" + mainItem.getId());
                            button.setFontColor(sideItemFontColor);
                            button.setBackgroundColor(sideItemButtonColor);
                            button.setDisabled(menu == null || size > 1 || !menu.getSideItems().hasMoreElements());
                            selectionMenu.getMain().add(button);
                        }
                        Button compButton = new Button("COMPLIMENTARY_BTN", resourceBundle.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "POST", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/comp");
                        compButton.setFontColor(compFontColor);
                        compButton.setBackgroundColor(compButtonColor);
                        selectionMenu.getMain().add(compButton);
                        Button taxExemptButton = new Button("TAX_EXEMPTION", resourceBundle.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "POST", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/taxExempt");
                        taxExemptButton.setFontColor(taxFontColor);
                        taxExemptButton.setBackgroundColor(taxButtonColor);
                        Iterator<com.selnoto.CustomerOrderTax> taxes = mainSelection.getOrder().getTaxes().iterator();
                        boolean allTaxesExempt = true;
                        while (taxes.hasNext()) {
                            if (!mainSelection.isExemptByDefault(taxes.next())) {
                                allTaxesExempt = false;
                                break;
                            }
                        }
                        taxExemptButton.setDisabled(allTaxesExempt);
                        selectionMenu.getMain().add(taxExemptButton);
                        if (!combo) {
                            Button button = new Button("COMMENTS", resourceBundle.getString("COMMENTS").toUpperCase(), "comments", "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/comment");
                            button.setFontColor(commentsFontColor);
                            button.setBackgroundColor(commentsButtonColor);
                            // Comments are blocked once the description reaches 254 characters.
                            // For example, length 253 gives 254 < 255 and stays enabled, while
                            // length 254 gives 255 and is disabled. A null description always
                            // leaves the button enabled.
                            button.setDisabled(mainSelection.getDescription() != null && mainSelection.getDescription().length() + 1 >= 255);
                            selectionMenu.getMain().add(button);
                        }
                        Button modifyPriceButton = new Button("MODIFY_PRICE", resourceBundle.getString("MODIFY_PRICE").toUpperCase(), "price", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/price");
                        modifyPriceButton.setFontColor(modifyPriceFontColor);
                        modifyPriceButton.setBackgroundColor(modifyPriceButtonColor);
                        selectionMenu.getMain().add(modifyPriceButton);
                        if (!showModifiers && !combo && size <= 1) {
                            Button button = new Button("MODIFY", resourceBundle.getString("MODIFY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/modifyMenu");
                            button.setFontColor(ingredientFontColor);
                            button.setBackgroundColor(ingredientButtonColor);
                            button.setDisabled(!modifiable);
                            selectionMenu.getMain().add(button);
                        }
                        if (!mainSelection.isLoyaltyRedemption() && !(mainSelection.getParent() instanceof ComboSelection)) {
                            Button button = new Button("REDEEM_LOYALTY_POINTS", resourceBundle.getString("REDEEM_LOYALTY_POINTS").toUpperCase(), "loyalty-points", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/redeemLoyalty");
                            button.setFontColor(redeemLoyaltyFontColor);
                            button.setBackgroundColor(redeemLoyaltyButtonColor);
                            // Redeeming loyalty is disabled when the loyalty module is off, the
                            // order already has any discount, or the selection is part of a
                            // selection group.
                            button.setDisabled(!loyaltyModule || mainSelection.getOrder().getDiscountCount() != 0 || mainSelection.hasSelectionGroupRemoteId());
                            selectionMenu.getMain().add(button);
                        }
                        if (mainSelection instanceof TimeBasedSelection) {
                            Button button = new Button("FINALIZE", resourceBundle.getString("FINALIZE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/finalize");
                            button.setFontColor(finalizeFontColor);
                            button.setBackgroundColor(finalizeButtonColor);
                            // The finalize button stays visible but disabled once the time-based
                            // selection has been finalized.
                            button.setDisabled(((TimeBasedSelection) mainSelection).isFinalized());
                            selectionMenu.getMain().add(button);
                        }
                        if (Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")) && !(mainSelection instanceof WineEmotionSelection) && !(mainSelection instanceof EBeerSelection)) {
                            addFireHoldButtons(store, selectionMenu, customerOrder, selections);
                        }
                        // WEIGHT is enabled only for weigh-only selections, and PRINT is disabled
                        // for them. PRINT appears only when the store has at least one label
                        // printer.
                        if (mainItem != null && mainItem.useScale()) {
                            Button button = new Button("WEIGHT", resourceBundle.getString("WEIGHT").toUpperCase(), "scale", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/weight");
                            button.setDisabled(!mainSelection.isWeighOnly(store));
                            selectionMenu.getMain().add(button);
                            if (Manager.getStore().getLabelPrinterCount() > 0) {
                                Button printButton = new Button("PRINT", resourceBundle.getString("PRINT").toUpperCase(), "print", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/print");
                                printButton.setDisabled(mainSelection.isWeighOnly(store));
                                selectionMenu.getMain().add(printButton);
                            }
                        }
                        selectionMenu.getMain().add(new Button("?", "", "info", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/info"));
                    } else if (!mainSelection.isLoyaltyRedemption()) {
                        boolean modifiable = !showModifiers && isModifiable(store, menu, mainSelection);
                        if (menu.getSideItemCount() > 0 && item != null) {
                            Button button = new Button("SIDES", resourceBundle.getString("SIDES").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/item/" + item.getId());
                            button.setFontColor(sideItemFontColor);
                            button.setBackgroundColor(sideItemButtonColor);
                            button.setDisabled(menu == null || size > 1 || !menu.getSideItems().hasMoreElements());
                            selectionMenu.getMain().add(button);
                        }
                        Button commentsButton = new Button("COMMENTS", resourceBundle.getString("COMMENTS").toUpperCase(), "comments", "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/comment");
                        commentsButton.setFontColor(commentsFontColor);
                        commentsButton.setBackgroundColor(commentsButtonColor);
                        commentsButton.setDisabled(mainSelection.getDescription() != null && mainSelection.getDescription().length() + 1 >= 255);
                        selectionMenu.getMain().add(commentsButton);
                        if (!showModifiers) {
                            Button button = new Button("MODIFY", resourceBundle.getString("MODIFY").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/modifyMenu");
                            button.setFontColor(ingredientFontColor);
                            button.setBackgroundColor(ingredientButtonColor);
                            button.setDisabled(!modifiable);
                            selectionMenu.getMain().add(button);
                        }
                        if (Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD"))) {
                            addFireHoldButtons(store, selectionMenu, customerOrder, selections);
                        }
                        selectionMenu.getMain().add(new Button("?", "", "info", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/info"));
                    }
                    // A combo with a valid combo item gets one modifier button per combo group
                    // that offers more than one main item. Groups with a single main item get
                    // none.
                    if (combo) {
                        ComboSelection comboSelection = (ComboSelection) mainSelection;
                        if (comboSelection.getComboItem() != null && comboSelection.verifyComboItem(store)) {
                            Enumeration comboItemComboGroups = comboSelection.getComboItem().getComboItemComboGroups();
                            while (comboItemComboGroups.hasMoreElements()) {
                                ComboItem.ComboItemComboGroup comboItemComboGroup = (ComboItem.ComboItemComboGroup) comboItemComboGroups.nextElement();
                                if (comboItemComboGroup.getComboGroup().getComboGroupMainItemCount() > 1) {
                                    Button button = new Button(comboItemComboGroup.getComboGroup().getClass().getName(), comboItemComboGroup.getComboGroup().getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + customerOrder.getRemoteId() + "/selection/" + mainSelection.getRemoteId() + "/comboGroup/" + comboItemComboGroup.getComboGroup().getId());
                                    button.setFontColor(sideItemFontColor);
                                    button.setBackgroundColor(sideItemButtonColor);
                                    selectionMenu.getModifiers().add(button);
                                }
                            }
                        }
                    } else if (showModifiers) {
                        // With SHOW_MODIFIERS on, the modifier list is filled inline, which is why
                        // the MODIFY buttons above are omitted.
                        selectionMenu.getModifiers().addAll(getModifiers(store, customerOrder, mainSelection));
                    }
                } else if (mainSelection.isLoyaltyRedemption()) {
                    String redeemLoyaltyFontColor = store.getParam("REDEEM_LOYALTY_POINTS_FONT_COLOR");
                    String redeemLoyaltyButtonColor = store.getParam("REDEEM_LOYALTY_POINTS_BUTTON_COLOR");
                    Button button = new Button("REDEEM_LOYALTY_POINTS", resourceBundle.getString("REMOVE").toUpperCase() + " - " + resourceBundle.getString("REDEEM_LOYALTY_POINTS").toUpperCase(), "loyalty-points", "GET", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/selection/" + mainSelection.getRemoteId() + "/redeemLoyalty");
                    button.setFontColor(redeemLoyaltyFontColor);
                    button.setBackgroundColor(redeemLoyaltyButtonColor);
                    selectionMenu.getMain().add(button);
                }
                // In the single-selection path MOVE_ITEMS is always added, even for loyalty
                // redemptions and special selection types.
                Button button = new Button("MOVE_ITEMS", resourceBundle.getString("MOVE_ITEMS").toUpperCase(), "", "PUT", "http://localhost/rest/internal/ui/order/" + orderRemoteId + "/move/");
                button.setFontColor(moveItemsFontColor);
                button.setBackgroundColor(moveItemsButtonColor);
                selectionMenu.getMain().add(button);
                // The single-selection path wraps the menu in a Mappable array, while the
                // multi-selection (186) and empty (415) paths pass the bare SelectionMenu. The
                // response shape therefore depends on how many selections were found.
                return Application.generateResponseMessage(message, new Mappable[]{selectionMenu});
            }
            return Application.generateResponseMessage(message, selectionMenu);
        } catch (Exception e) {
            return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
}
