package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.CustomPaymentType;
import com.selnoto.MainSelection;
import com.selnoto.Selection;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.rule.XForY;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OrderRest extends CustomerOrderRest {

    /**
     * Rolls the order back to its backup for every main selection the backup manager reports as
     * updated, then restores deleted ones. Math.round returns a long, so each amount is cast to
     * int.
     */
    private static void undoOrderedSelections(CustomerOrder order) {
        for (MainSelection selection : order.getSelections()) {
            if (Manager.getOrderBackupManager().isUpdated(selection, false, false, false, true, false, false, true, true, true)) {
                MainSelection backupOrderSelection = (MainSelection)Manager.getOrderBackupManager().getBackupOrderSelection(selection);
                // The amount is in hundredths of a unit, scaled by the multiplier and negated to
                // take back what this selection ordered. For example, quantity 1.5 with multiplier
                // 2 gives -300. The backup is then re-ordered, so quantity 3 backed up as 2 nets
                // -300 then +200.
                order(selection, (int)-Math.round(100 * selection.getQuantity()* selection.getMultiplierForCalculation()));
                // With no backup there is no earlier state, so only the reversal applies.
                if (backupOrderSelection != null) {
                    order(backupOrderSelection, (int)Math.round(100 * backupOrderSelection.getQuantity() * backupOrderSelection.getMultiplierForCalculation()));
                }
                // Sacoa selections are also cancelled for the current store and user.
                if (selection instanceof SacoaSelection) {
                    ((SacoaSelection)selection).cancel(Manager.getStore(), Manager.getUser());
                }
            }
        }
        // Deleted main selections are no longer in getSelections(), so only their backups are
        // re-ordered; there is nothing to reverse.
        for (Enumeration en=Manager.getOrderBackupManager().getDeletedMainSelections(order); en.hasMoreElements(); ) {
            Selection selection = (Selection)en.nextElement();
            Selection backupOrderSelection = Manager.getOrderBackupManager().getBackupOrderSelection(selection);
            if(backupOrderSelection != null) {
                order(backupOrderSelection, (int)Math.round(100 * backupOrderSelection.getQuantity() * backupOrderSelection.getMultiplierForCalculation()));
            }
        }
    }

    private static UIResponseEventMessage switchPricing(UIRequestEventMessage eventMessage, Store store, String orderId, 
            String cashPrice) throws Exception {  
        UIResponseEventMessage response = null;
        // The lock is taken before the try, so the finally block unlocks only a lock that was
        // actually acquired.
        Manager.getOrderManager().getOrderLock().lock();  
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order == null) {
                response = Application.generateResponseMessage(eventMessage, new Status(true, 0, "Use checkout endpoint to check out order before calling switchPricing."));
            } else {
                // Only the checked-out order can be repriced. Any other id gets an error status.
                if(order.getRemoteId().equals(orderId)) {
                    boolean isCashPrice = Boolean.parseBoolean(cashPrice);
                    // Pricing is switched only when cash pricing is requested or the order is
                    // cash-only.
                    if(isCashPrice || order.isCashOnly()) {
                        order.switchPricing(store, isCashPrice);
                        response = Application.generateResponseMessage(eventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                    }
                } else {
                    response = Application.generateResponseMessage(eventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            }
        } catch(Exception e) {
            // Any failure becomes an error status carrying the exception message, and the lock is
            // still released.
            response = Application.generateResponseMessage(eventMessage, new Status(true, 0, e.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;  
    }    

    private static UIResponseEventMessage getToolsMenu(UIRequestEventMessage eventMessage, Store store, String orderId) {  
        Manager.getOrderManager().getOrderLock().lock();  
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            Map ret = new HashMap();
            // With no order, or an order of type -9, the response is an empty map.
            if(order != null && order.getType() != -9) {
                MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);
                boolean isFutureOrder = order.isFutureOrder();
                ResourceBundle rb = ResourceBundle.getInstance(Manager.getUser().getLocale());
                Map orderTypes = new HashMap();
                ArrayList orderMenuArray = new ArrayList();
                ret.put("orderTypes", orderTypes);
                ret.put("menu", orderMenuArray);
                for (Enumeration en=store.getOrderTypes(); en.hasMoreElements(); ) {
                    Integer type = (Integer)en.nextElement();
                    // Types at or below -100, and -9, are left out of the selectable order types.
                    // Keys are the type numbers as strings.
                    if(type > -100 && type != -9) {
                        orderTypes.put(type.toString(), CustomerOrder.getLabel(type, Manager.getUser().getLocale()).toUpperCase());                    
                    }
                }
                // Customer payment is only offered when the payment terminal runs locally
                if(Configuration.getBooleanParam("MODULE_CUSTOMER_PAYMENT") && Manager.getTerminal().getPaymentTerminal() != null
                        && Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal()).getPaymentTerminal().getIp().startsWith("127.0.0.")) {
                    Button button = new Button("CUSTOMER_PAYMENT", rb.getString("CUSTOMER_PAYMENT").toUpperCase(), "pay", (UIRequestEventMessage) null);
                    orderMenuArray.add(button.write(mfa, false));
                }
                // Future orders get no split, merge, transfer, new-order, driver, gift, deposit or
                // kitchen-instruction buttons.
                if(!isFutureOrder) {
                    Button button = new Button("ORDER_MENU_SPLIT", rb.getString("ORDER_MENU_SPLIT").toUpperCase(), "split", (UIRequestEventMessage) null);
                    // Split is disabled while the order has any discount.
                    button.setDisabled(order.getDiscountCount() != 0);
                    orderMenuArray.add(button.write(mfa, false));

                    orderMenuArray.add(new Button("ORDER_MENU_MERGE", rb.getString("ORDER_MENU_MERGE").toUpperCase(), "merge", (UIRequestEventMessage) null).write(mfa, false));
                }
                if(Boolean.parseBoolean(store.getParam("SEAT_VIEW"))) {
                    boolean disabled = false;
                    // Print-by-seats is disabled as soon as any X-for-Y rule applies to any active
                    // selection. The two breaks stop both loops at the first match.
                    for (Iterator<Rule> it = order.getRules(XForY.class.getName()).iterator(); it.hasNext();) {
                        XForY xForY = (XForY)it.next();
                        for (MainSelection mainSelection : order.getActiveSelections()) {
                            if(xForY.isApplied(mainSelection)) {
                                disabled = true;
                                break;
                            }
                        }
                        if(disabled) {
                            break;
                        }
                    }
                    Button button = new Button("ORDER_MENU_PRINT_BY_SEATS", rb.getString("ORDER_MENU_PRINT_BY_SEATS").toUpperCase(), 
                            "print", "POST", "http://localhost/rest/internal/ui/order/" + orderId + "/printBySeat");
                    // A discount on the order disables it as well.
                    button.setDisabled(order.getDiscountCount() != 0 || disabled);
                    orderMenuArray.add(button.write(mfa, false));
                }

                if(order.isQuickSale()) {
                    Button button = new Button("ORDER_MENU_RE_PRINT_LAST", rb.getString("ORDER_MENU_RE_PRINT_LAST").toUpperCase(), 
                            "print", "POST", "http://localhost/rest/internal/ui/order/reprintLast");
                    // Reprint stays disabled until a last order remote id has been recorded.
                    button.setDisabled(Manager.getOrderManager().getLastOrderRemoteId() == null);
                    orderMenuArray.add(button.write(mfa, false));

                }

                if(!isFutureOrder) {
                    Button button = new Button("ORDER_MENU_TRANSFER", rb.getString("ORDER_MENU_TRANSFER").toUpperCase(), "transfer", (UIRequestEventMessage) null);
                    button.setDisabled(!allowTransfer(order));
                    orderMenuArray.add(button.write(mfa, false));

                    // A new order is offered only when the current order has both an area and an
                    // area location.
                    if(order.getArea() != null && order.getAreaLocation() != null) {
                        orderMenuArray.add(new Button("ORDER_MENU_NEW_ORDER", rb.getString("ORDER_MENU_NEW_ORDER").toUpperCase(), "new-order", (UIRequestEventMessage) null).write(mfa, false));
                    }
                    if(store.hasDeliveryDrivers()) {
                        orderMenuArray.add(new Button("ASSIGN_DRIVER", rb.getString("ASSIGN_DRIVER").toUpperCase(), "driver", (UIRequestEventMessage) null).write(mfa, false));
                    }
                }

                if(Boolean.parseBoolean(store.getParam("MODULE_BAR_CODE"))) {
                    orderMenuArray.add(new Button("SEARCH_ITEM_BAR_CODE", rb.getString("SEARCH_ITEM_BAR_CODE").toUpperCase(), "search", (UIRequestEventMessage) null).write(mfa, false));
                }
                orderMenuArray.add(new Button("SEARCH_ITEM_NAME", rb.getString("SEARCH_ITEM_NAME").toUpperCase(), "search", (UIRequestEventMessage) null).write(mfa, false));

                if(!isFutureOrder) {
                    // Gift is shown when a gift terminal id is set and non-empty, or when the
                    // payment terminal supports 4.
                    if((store.getParam("PAYMENT_GIFT_TERMINAL_ID") != null && store.getParam("PAYMENT_GIFT_TERMINAL_ID").length() > 0) || 
                            (Manager.getTerminal().getPaymentTerminal() != null && Manager.getTerminal().getPaymentTerminal().supports(4))) {
                        orderMenuArray.add(new Button("MAIN_MENU_GIFT", rb.getString("MAIN_MENU_GIFT").toUpperCase(), "gift", (UIRequestEventMessage) null).write(mfa, false));
                    }

                    // Deposits need both the customer accounts module and a non-empty bill URL.
                    if(Boolean.parseBoolean(store.getParam("MODULE_CUSTOMER_ACCOUNTS")) && store.getParam("PAYMENT_BILL_URL") != null && store.getParam("PAYMENT_BILL_URL").length() > 0) {
                        orderMenuArray.add(new Button("MAIN_MENU_DEPOSITS", rb.getString("MAIN_MENU_DEPOSITS").toUpperCase(), "deposit", (UIRequestEventMessage) null).write(mfa, false));
                    }

                    orderMenuArray.add(new Button("KITCHEN_INSTRUCTIONS", rb.getString("KITCHEN_INSTRUCTIONS").toUpperCase(), "kitchen-instructions", (UIRequestEventMessage) null).write(mfa, false));
                }

                if(store.getCharityCount(true) > 0) {
                    orderMenuArray.add(new Button("DONATION", rb.getString("DONATION").toUpperCase(), "donation", (UIRequestEventMessage) null).write(mfa, false));
                }
                
            }
            // The response is built while the lock is held, so the menu matches the order state it
            // was read from.
            return Application.generateResponseMessage(eventMessage, new MappableMap(ret));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();  
        }        
    }    

    /**
     * List order is button order. An empty list is returned when no order is checked out.
     */
    private static UIResponseEventMessage getPaymentTypes(UIRequestEventMessage eventMessage, Store store, Terminal terminal) {  
        ArrayList<Mappable> list = new ArrayList<>();
        Manager.getOrderManager().getOrderLock().lock();  
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if(order != null) {
                Boolean demoMode = Configuration.getBooleanParam("DEMO_MODE");
                if(store.isPaymentTypeSupported(1)) {
                    list.add(OrderRest.getPaymentTypeButton(store, order, 1));
                    // Each foreign currency code adds its own cash button.
                    if(store.getStoreHistoryForeignCurrencyCodeCount() > 0) {
                        for (String foreignCurrencyCode : store.getStoreHistoryForeignCurrencyCodes()) {
                            list.add(OrderRest.getPaymentTypeButton(store, order, 1, foreignCurrencyCode));                        
                        }
                    }            
                }
                // A null DEMO_MODE counts as not demo. In demo mode only cash buttons, including
                // the foreign-currency ones, are offered.
                if(demoMode == null || !demoMode.booleanValue()) {
                    if(store.isPaymentTypeSupported(2)) {
                        Button button = OrderRest.getPaymentTypeButton(store, order, 2);
                        // The credit button is listed but disabled unless the configuration
                        // handles credit.
                        button.setDisabled(!Configuration.handleCredit());
                        list.add(button);
                    }

                    if(store.isPaymentTypeSupported(8)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, 8));
                    }

                    if(store.isPaymentTypeSupported(10)) {
                        // Type 10 is listed only for orders not of type -9, and only when one of
                        // these holds: this terminal's payment terminal supports 10, there is no
                        // payment terminal and authorize is supported, or the store has no payment
                        // terminals at all.
                        if(order.getType() != -9 && ((terminal.getPaymentTerminal() != null && terminal.getPaymentTerminal().supports(10)) || 
                            (terminal.getPaymentTerminal() == null && Configuration.supportsAuthorize(store, terminal)) || !store.getPaymentTerminals(true, true).iterator().hasNext())) {
                            list.add(OrderRest.getPaymentTypeButton(store, order, 10));
                        }
                    }

                    if(store.isPaymentTypeSupported(3)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, 3));
                    }            
                    if(store.isPaymentTypeSupported(9)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, 9));
                    }            
                    if(store.isPaymentTypeSupported(4)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, 4));
                    }            
                    if(store.isPaymentTypeSupported(11)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, 11));
                    }            
                    if(store.isPaymentTypeSupported(5)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, 5));
                    }            
                    if(store.isPaymentTypeSupported(6)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, 6));
                    }            
                    if(store.isPaymentTypeSupported(7)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, 7));
                    }            
                    if(store.isPaymentTypeSupported(12)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, 12));
                    }                        
                    if(store.isPaymentTypeSupported(15)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, 15));
                    }                        
                    if(store.isPaymentTypeSupported(13)) {
                        list.add(OrderRest.getPaymentTypeButton(store, order, 13));
                    }                        

                    // Custom payment types are identified by their negated id
                    for(CustomPaymentType customPaymentType : store.getCustomPaymentTypes()) {
                        if(!customPaymentType.isDisabled()) {
                            // Custom types are passed as the negated id, so id 7 becomes -7. It
                            // falls to the default case of getPaymentTypeButton and gets no icon.
                            list.add(OrderRest.getPaymentTypeButton(store, order, (int)-customPaymentType.getId()));
                        }
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();  
        }
        return Application.generateResponseMessage(eventMessage, list);
    }

    private static Button getPaymentTypeButton(Store store, CustomerOrder order, int type) {
        return getPaymentTypeButton(store, order, type, null);
    }
    private static Button getPaymentTypeButton(Store store, CustomerOrder order, int type, String foreignCurrencyCode) {
        String locale = Selnoto.getResourceBundleLocale();
        // Only foreign-currency cash buttons use the currency code as id. For example, "EUR" gives
        // id "EUR" and the label suffix " (EUR)". All other buttons use the type number as a
        // string.
        String id = type == 1 && foreignCurrencyCode != null ? foreignCurrencyCode :Integer.valueOf(type).toString();
        String label = Payment.getLabel(store, type, locale) + (foreignCurrencyCode == null ? "" : " (" + foreignCurrencyCode + ")");
        Button button = new Button(id, label);
        switch(type) {
            case 1 : 
                button.setIconUrl("cash");
                break;
            case 2 :
            case 8 :
                button.setIconUrl("credit");
                break;
            case 3 :
            case 9 :
                button.setIconUrl("debit");
                break;
            case 10:
                button.setIconUrl("credit");
                // Repeats the order-type check made when the list is built, so the button is
                // disabled however it is reached.
                button.setDisabled(order.getType() == -9);
                break;
            case 11:
            case 4:
                button.setIconUrl("gift");
                break;
            case 5:
                button.setIconUrl("coupon");
                break;
            case 6:
                button.setIconUrl("check");
                break;
            case 12:
                button.setIconUrl("room-charge");
                // Room charge is disabled once the order has a payment, but only when
                // ROOM_CHARGE_SEND_GROUPS is true.
                button.setDisabled(Boolean.parseBoolean(store.getParam("ROOM_CHARGE_SEND_GROUPS")) && order.getPaymentCount() != 0);
                break;
            case 7:
                button.setIconUrl("bill");
                break;
            case 15:
                button.setIconUrl("sacoa");
                break;
            // Any other type, including negated custom ids, keeps no icon and stays enabled.
            default:
                break;
        }
        return button;
    }

}
