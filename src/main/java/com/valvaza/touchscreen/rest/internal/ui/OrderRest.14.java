/*
 * Serves UI requests against the one order currently checked out in the order manager: it builds
 * the order-properties button menu, decrements or removes selections, and adds a selection. Both
 * request handlers take the order manager's lock and check that the checked-out order's remote id
 * matches the requested id. They release the lock in finally and turn any exception into a failed
 * Status response. decrementSelections takes no lock of its own and changes the order it is given,
 * working in two passes: it first picks the selections and checks permission, then applies the
 * change only if that check allowed it.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.Item;
import com.valvaza.MainSelection;
import com.valvaza.OrderActivityLog;
import com.valvaza.Section;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.AuthRequest;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.Customer;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.DeliveryChargeSelection;
import com.valvaza.touchscreen.DepositSelection;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.EBeerSelection;
import com.valvaza.touchscreen.GiftCardSelection;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.Menu;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreManager;
import com.valvaza.touchscreen.TaxAdjustmentSelection;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.WineEmotionSelection;
import com.valvaza.touchscreen.alert.AlertManager;
import com.valvaza.touchscreen.ui.Button;
import com.valvaza.touchscreen.ui.Order;
import com.valvaza.touchscreen.ui.OrderPropertiesMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

public class OrderRest extends CustomerOrderRest
{
    /**
     * Builds the order-properties menu for the checked-out order, with flags and gratuity data and
     * a button list whose order follows the order of the add calls: complimentary, discount, tax
     * exempt and void come first, and the buttons that depend on modules, permissions or order
     * type follow.
     */
    private static UIResponseEventMessage getOrderPropertiesMenu(UIRequestEventMessage uiRequestEventMessage, Store store, String orderId)
    {
        ResourceBundle resourceBundle = ResourceBundle.getInstance();
        User user = Manager.getUser();

        // The lock is taken before the try, so the finally block only unlocks a lock that was
        // actually acquired; the early returns below also go through finally.
        Manager.getOrderManager().getOrderLock().lock();

        try
        {
            CustomerOrder order = Manager.getOrderManager().getOrder();

            if (order == null)
                return Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderPropertiesMenu."));
            if (!order.getRemoteId().equals(orderId))
                return Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));

            OrderPropertiesMenu orderPropertiesMenu = new OrderPropertiesMenu();

            String fontColor = store.getParam("COMP_FONT_COLOR");
            String buttonColor = store.getParam("COMP_BUTTON_COLOR");

            String discountFontColor = store.getParam("DISCOUNT_FONT_COLOR");
            String discountButtonColor = store.getParam("DISCOUNT_BUTTON_COLOR");

            String taxFontColor = store.getParam("TAX_FONT_COLOR");
            String taxButtonColor = store.getParam("TAX_BUTTON_COLOR");

            // Boolean.parseBoolean returns false for null or for any text other than a
            // case-insensitive "true", so a store parameter that is not set turns its feature off.
            boolean allowIncreasePrice = Boolean.parseBoolean(store.getParam("ALLOW_INCREASE_PRICE"));

            orderPropertiesMenu.setCustomerAccounts(Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS")));
            orderPropertiesMenu.setFireHold(Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD")));
            orderPropertiesMenu.setFutureOrders(Boolean.parseBoolean(store.getParam("MODULE_FUTURE_ORDERS")));
            orderPropertiesMenu.setGratuityModule(Boolean.parseBoolean(store.getParam("MODULE_GRATUITY")));
            // The order counts as new while the order manager does not yet contain it.
            orderPropertiesMenu.setNewOrder(!Manager.getOrderManager().contains(order));
            orderPropertiesMenu.setId(order.getId());
            orderPropertiesMenu.setCreated(new Date(order.getLocalCreated()));
            // For a future order the close date is shown as the requested time.
            orderPropertiesMenu.setRequested(order.isFutureOrder() ? order.getCloseDate() : order.getRequestedDate());
            orderPropertiesMenu.setSeats(order.getSeats());
            orderPropertiesMenu.setGratuityPercentage(order.isGratuityPercentage());
            orderPropertiesMenu.setMessage(order.getCustomer() == null ? null : order.getCustomer().getMessage(store));

            // The gratuity is set only when a positive suggested gratuity exists, and it is made
            // non-negative with Math.abs.
            if (order.getGratuitySuggested() > 0L)
                orderPropertiesMenu.setGratuity(Math.abs(order.getGratuityPercentage()));
            // In percentage mode the current percentage mirrors the gratuity value just set, which
            // keeps its default when nothing was suggested; otherwise the order's own percent is
            // used.
            if (order.isGratuityPercentage())
                orderPropertiesMenu.setCurrentGratuityPercentage(orderPropertiesMenu.getGratuity());
            else
                orderPropertiesMenu.setCurrentGratuityPercentage(order.getGratuityPercent());

            // The action buttons call back into this REST service on localhost, and each URL
            // carries the order's remote id.
            Button complimentaryButton = new Button("COMPLIMENTARY_BTN", resourceBundle.getString("COMPLIMENTARY_BTN").toUpperCase(), "complimentary", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/comp");

            complimentaryButton.setFontColor(fontColor);
            complimentaryButton.setBackgroundColor(buttonColor);

            orderPropertiesMenu.getMenu().add(complimentaryButton);

            Button discountButton = new Button("DISCOUNT_BTN", resourceBundle.getString("DISCOUNT_BTN").toUpperCase(), "discount", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/discount");

            discountButton.setFontColor(discountFontColor);
            discountButton.setBackgroundColor(discountButtonColor);

            orderPropertiesMenu.getMenu().add(discountButton);

            Button taxExemptButton = new Button("TAX_EXEMPTION", resourceBundle.getString("TAX_EXEMPTION").toUpperCase(), "tax-exempt", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/taxExempt");

            taxExemptButton.setFontColor(taxFontColor);
            taxExemptButton.setBackgroundColor(taxButtonColor);

            orderPropertiesMenu.getMenu().add(taxExemptButton);

            // Void sends DELETE to the order URL itself and reuses the discount colours.
            Button voidButton = new Button("VOID", resourceBundle.getString("VOID").toUpperCase(), "", "DELETE", "http://localhost/rest/internal/ui/order/" + orderId);

            voidButton.setFontColor(discountFontColor);
            voidButton.setBackgroundColor(discountButtonColor);

            orderPropertiesMenu.getMenu().add(voidButton);

            if (orderPropertiesMenu.isCustomerAccounts())
            {
                // Directions and map buttons need a customer, a GOOGLE_API_KEY parameter on
                // Manager.getStore() rather than on the store argument, and a browser that is not
                // disabled.
                if (order.getCustomer() != null && Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser())
                {
                    Customer customer = (Customer) order.getCustomer();

                    String directions = customer.getDrivingDirections(store);
                    // A null or empty directions string counts as no directions, and that flag is
                    // passed to the map URL.
                    boolean noDirections = directions == null || directions.isEmpty();

                    Button directionsButton = new Button("GET_DIRECTIONS", resourceBundle.getString("GET_DIRECTIONS").toUpperCase(), "", OrderRest.getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode()));

                    orderPropertiesMenu.getMenu().add(directionsButton);

                    // The delivery flag is true when the order is any of delivery, online
                    // delivery, catering or online catering.
                    Button mapButton = new Button("GET_MAP", resourceBundle.getString("GET_MAP").toUpperCase(), "", OrderRest.getMapUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode(), customer.getLatitude(), customer.getLongitude(), order.isDelivery() || order.isOnlineDelivery() || order.isCatering() || order.isOnlineCatering(), noDirections));

                    orderPropertiesMenu.getMenu().add(mapButton);
                }

                // The action is "new-customer" when the order has no customer and "customer"
                // otherwise; this button has no URL.
                Button customerButton = new Button("CUSTOMER", resourceBundle.getString("CUSTOMER").toUpperCase(), order.getCustomer() == null ? "new-customer" : "customer", "GET", null);

                orderPropertiesMenu.getMenu().add(customerButton);

                Button loyaltyButton = new Button("LOYALTY", resourceBundle.getString("LOYALTY").toUpperCase(), "loyalty", "GET", null);

                orderPropertiesMenu.getMenu().add(loyaltyButton);
            }

            // The increase-price button needs both the MODIFY_ITEM_PRICE grant and the
            // ALLOW_INCREASE_PRICE store setting.
            if (user.isGranted("MODIFY_ITEM_PRICE") && allowIncreasePrice)
            {
                Button increasePriceButton = new Button("INCREASE_PRICE", resourceBundle.getString("INCREASE_PRICE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/increasePrice");

                orderPropertiesMenu.getMenu().add(increasePriceButton);
            }

            if (order.getType() == -2 || order.getType() == -11)
            {
                Button deliveryChargeButton = new Button("DELIVERY_CHARGE", resourceBundle.getString("DELIVERY_CHARGE").toUpperCase(), "", "GET", null);

                orderPropertiesMenu.getMenu().add(deliveryChargeButton);
            }

            return Application.generateResponseMessage(uiRequestEventMessage, orderPropertiesMenu);
        }
        catch (Exception exc)
        {
            return Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, exc.getMessage()));
        }
        finally
        {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Removes one unit (all false) or whole selections (all true) from the order. It logs and
     * alerts on each removal that was checked against the REMOVE_ITEM permission, and it writes
     * the permission or prompt result into status.
     */
    private static void decrementSelections(UIRequestEventMessage uiRequestEventMessage, CustomerOrder order, ArrayList<MainSelection> selections, boolean all, String comment, Status status) throws Exception
    {
        Store store = Manager.getStore();

        // ask: the selection is new or grew since the backup, so no REMOVE_ITEM permission is needed
        boolean ask = false, auth = false;

        Vector<Object> selectionTracking = new Vector<>();

        // The list is copied before reversing so that the caller's list keeps its order; the
        // newest selections are examined first.
        Vector<MainSelection> dec = new Vector<>(selections);
        Vector<MainSelection> selectionToDecrement = new Vector<>();
        Vector<MainSelection> selectionsToRemove = new Vector<>();

        Collections.reverse(dec);
        for (MainSelection sel : dec)
        {
            // The backup holds each selection as it was before the current edits; a null result
            // means the selection was added since then.
            MainSelection beforeSelection = (MainSelection) Manager.getOrderBackupManager().getBackupOrderSelection(sel);
            boolean first = true;

            if (!all)
            {
                // only the first selection of a selection group is decremented
                if (sel.hasSelectionGroupRemoteId() && selectionTracking.contains(sel.getSelectionGroupRemoteId()))
                    first = false;
                else if (sel.hasSelectionGroupRemoteId())
                    selectionTracking.addElement(sel.getSelectionGroupRemoteId());
            }

            // In all mode, gift card, delivery charge, deposit, wine, beer and loyalty-redemption
            // selections are skipped; in single mode every first-of-group selection qualifies.
            if (first && (!all || !(sel instanceof GiftCardSelection || sel instanceof DeliveryChargeSelection || sel instanceof DepositSelection || sel instanceof WineEmotionSelection || sel instanceof EBeerSelection || sel.isLoyaltyRedemption())))
            {
                selectionToDecrement.addElement(sel);

                // In all mode, only a missing backup sets ask. Example in single mode: backup
                // quantity 2 and current quantity 3 gives ask true, so no permission check is
                // made.
                ask = beforeSelection == null || !all && beforeSelection.getQuantity() < sel.getQuantity();

                if (!ask)
                {
                    // Once auth is true the OR short-circuits, so isGranted is asked at most until
                    // the first grant. A denial stops the scan, and later selections are never
                    // queued.
                    auth = auth || uiRequestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, sel), status);

                    if (!auth)
                        break;

                    selectionsToRemove.addElement(sel);
                }
            }
        }

        boolean enforceComments = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));

        // An authorised removal asks for a reason when the store requires removal comments and the
        // comment is null, or is empty while comments are enforced.
        if (auth && Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS")) && (comment == null || (enforceComments && comment.isEmpty())))
            Application.generatePromptForReason(status);
        // ask holds only the value for the last eligible selection examined. Changes are applied
        // when that selection needed no permission and none was granted, or when permission was
        // granted and status still succeeds.
        if ((ask && !auth) || (auth && status.isSuccess()))
        {
            Terminal terminal = Manager.getTerminal();
            User user = Manager.getUser();
            User manager = uiRequestEventMessage.getForcedByUser(store);
            int cnt = 0;

            for (MainSelection sel : selectionToDecrement)
            {
                int beforeQty = sel.getQuantity();
                int afterQty = all ? 0 : sel.getQuantity() - 1;

                // Only selections that went through the permission check are logged and alerted
                // on.
                if (selectionsToRemove.contains(sel))
                {
                    long origCharge = sel.getCharge();

                    // The charge is split per unit in single mode. Example: charge 900 with
                    // quantity 3 gives origCharge 300 and newCharge 600; in all mode origCharge is
                    // 900 and newCharge is 0.
                    if (!all)
                        origCharge = origCharge / sel.getQuantity();

                    long newCharge = sel.getCharge() - origCharge;

                    order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), manager == null ? -1L : manager.getId(), 1, beforeQty, afterQty, sel.getCharge(), newCharge, sel.getNameIncludingMultiplierAndPrefix(), comment));
                    AlertManager.sendSelectionRemoved(store, terminal, user, manager, sel, beforeQty, afterQty, sel.getCharge(), newCharge, comment == null ? "" : comment);
                }

                // A selection at quantity 1 or less, or any selection in all mode, is removed
                // outright; cnt counts only these whole removals.
                if (all || sel.getQuantity() <= 1)
                {
                    OrderRest.removeSelection(order, sel, uiRequestEventMessage.getForcedByUser(store), comment, true);
                    cnt++;
                }
                else
                {
                    sel.setQuantity(afterQty);
                    // The adjustment is the multiplier scaled by 100, rounded and negated; for
                    // example, a multiplier of 1.5 gives -150.
                    order(sel, -(int) Math.round(100.0 * sel.getMultiplierForCalculation()));

                    Display.displaySelection(order, sel, false);

                    if (afterQty > beforeQty)
                        Manager.fireAddItemActivity(sel, afterQty - beforeQty, store, terminal, user, false);
                    else
                        Manager.fireActivity(new ActivityEvent(10, sel, beforeQty - afterQty));
                }
            }
            // a lone tax adjustment left on the order is removed as well
            if (cnt > 0 && order.size() == 1)
            {
                MainSelection sel = (MainSelection) order.getSelections().iterator().next();
                if (sel instanceof TaxAdjustmentSelection)
                    OrderRest.removeSelection(order, sel, uiRequestEventMessage.getForcedByUser(store), comment, false);
            }
        }
    }

    /**
     * Adds the selection from the request body to the checked-out order by resolving its item,
     * menu and section, then hands off to the longer addSelection overload, passing the order both
     * times and false.
     */
    private static UIResponseEventMessage addSelection(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal, String orderId)
    {
        Manager.getOrderManager().getOrderLock().lock();

        try
        {
            CustomerOrder order = Manager.getOrderManager().getOrder();

            if (order == null)
                return Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling addSelection."));
            if (!order.getRemoteId().equals(orderId))
                return Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));

            User user = Manager.getUser();
            com.valvaza.touchscreen.ui.Selection uiSelection = (com.valvaza.touchscreen.ui.Selection) uiRequestEventMessage.getMappable();

            Item item = store.getItem(uiSelection.getItem());
            Menu menu = (Menu) store.getMenu(uiSelection.getMenu());
            // The section is the one the chosen menu holds for this item.
            Section section = menu.getSection(item);
            Status status = new Status();

            OrderRest.addSelection(uiRequestEventMessage, store, terminal, user, order, order, item, section, menu, uiSelection, false, status);

            // On success the whole order, built with the backup manager, is returned with the
            // status; on failure the nested status is returned if it is set, or else status
            // itself.
            return status.isSuccess() ? Application.generateResponseMessage(uiRequestEventMessage, new Order(store, order, Manager.getOrderBackupManager()), status) : Application.generateResponseMessage(uiRequestEventMessage, status.getStatus() != null ? status.getStatus() : status);
        }
        catch (Exception exc)
        {
            return Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, exc.getMessage()));
        }
        finally
        {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
}
