package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.layout.AreaLocation;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.Comp;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class OrderRest extends CustomerOrderRest {

    private static MainSelection duplicateSelection(UIRequestEventMessage uiRequestEventMessage, Store store, MainSelection selection, Status status) throws Exception {
        MainSelection newSelection = null;
        // The order lock is held across the permission checks, the clone and the add, so the
        // current order cannot change in between. The method returns null if there is no current
        // order, the duplicate is refused, or the add fails.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            int quantity = selection.getQuantity();
            if (order != null) {
                int qty = allowDuplicate(uiRequestEventMessage, store, selection, quantity, status);
                if (qty > 0) {
                    Rule rule = order.getSelectionChargeRule(selection);
                    newSelection = Manager.getOrderManager().cloneSelection(order, selection, false);
                    newSelection.setReferenceNumber("");
                    newSelection.setQuantity(qty);
                    // The charge rule of the source selection is attached to the clone before it
                    // is added.
                    if (rule != null) {
                        order.add(rule, newSelection);
                    }
                    if (!addSelection(store, order, newSelection, true, true, status)) {
                        // A clone that could not be added is released and not returned.
                        newSelection.release();
                        newSelection = null;
                    }
                }
            }
        } finally {    
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return newSelection;
    }
    
    private static Status changeMultiplierSelections(UIRequestEventMessage uiRequestEventMessage, Store store, Vector<MainSelection> selections, int multiplier) throws Exception {
        Status status = new Status();
        boolean auth = true;
        // The loop stops at the first selection whose multiplier goes down and which has a backup
        // copy. Only that case needs REMOVE_ITEM permission below.
        for (Enumeration<MainSelection> e = selections.elements(); e.hasMoreElements() && auth;) {
            MainSelection selection = e.nextElement();
            if (selection.getMultiplier() > multiplier) {
                MainSelection backupSelection = (MainSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selection);
                auth = backupSelection == null;
            }
        }
        // The auth params come from the first selection. They are built only when auth is false,
        // which needs at least one selection, so an empty vector never reaches firstElement.
        if (auth || uiRequestEventMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(Manager.getOrderManager().getOrder(), selections.firstElement()), status)) {
            for (Enumeration<MainSelection> e = selections.elements(); e.hasMoreElements();) {
                MainSelection selection = e.nextElement();
                // The selection's contribution is taken out at the old multiplier and put back at
                // the new one, in hundredths of a unit. For example, quantity 2 at a multiplier
                // for calculation of 0.5 removes round(100*2*0.5) = 100; at 1.0 it then adds 200.
                order(selection, -(int)Math.round(100 * selection.getQuantity() * selection.getMultiplierForCalculation()));
                // A requested multiplier of -1 is stored as 10000. Any other value is stored as
                // given.
                selection.setMultiplier(multiplier == -1 ? 10000 : multiplier);
                order(selection, (int)Math.round(100 * selection.getQuantity() * selection.getMultiplierForCalculation()));
                Display.displaySelectionLock(selection, false);
            }
        }
        return status;
    }

    private static int allowDuplicate(UIRequestEventMessage uiRequestEventMessage, Store store, MainSelection selection, int qty, Status status) throws Exception {
        boolean ok = true;
        ResourceBundle res = Selnoto.getResourceBundle();
        //
        // Validate Menu
        //
        Menu menu = (Menu)store.getMenu(selection.getMenuId());
        User user = Manager.getUser();
        // SacoaSelection items skip the menu check. All other items need a menu that exists, is
        // enabled and is valid.
        if (!(selection instanceof SacoaSelection) && (menu == null || menu.isDisabled() || !menu.isValid())) {
            status.setError(true);
            status.setMessage(res.getString("ITEM_MENU_INVALID"));
            ok = false;
        }
        //
        // Validate Comp
        //
        if (ok && selection.isComplimentary()) {
            // A complimentary id of -1 counts as no comp, so it fails as invalid.
            Comp comp = selection.getComplimentaryId() == -1 ? null : (Comp)store.getComp(selection.getComplimentaryId());
            if (comp == null || !comp.isValid()) {
                status.setError(true);
                status.setMessage(res.getString("COMP_INVALID"));
                ok = false;
            } else {
                if (comp.needsPermission()) {
                    if (!uiRequestEventMessage.isGranted(store, store, "COMPLIMENTARY", AuthRequest.getAuthParams((CustomerOrder)selection.getOrder(), selection, comp), status)) {
                        ok = false;
                    }
                }
            }
        }
        //
        // Validate User Max Comp
        //
        if (ok) {
            // A throwaway Status is used here so that a silent denial does not put an error on the
            // caller's status.
            boolean allowExceedUserMaxCompAuth = uiRequestEventMessage.isGranted(store, "EXCEED_USER_MAX_COMP", new Status());
            if (allowExceedUserMaxCompAuth) {
                return qty;
            }
            long userMaxComp = user.getMaxComp();
            // The comp for the duplicated quantity scales the selection's comp in proportion,
            // using integer division. For example, a comp of 800 on quantity 4, duplicated with
            // qty 2, gives 400.
            long amount = userMaxComp == -1 ? -1 : qty * selection.getComplimentaryAmount() / selection.getQuantity();
            long totalComp = -1;
            if (userMaxComp != -1 && amount > 0) {
                totalComp = userMaxComp == -1 ? -1 : Manager.getOrderManager().getCompAndDiscountTotal(user, (CustomerOrder) Manager.getOrderManager().getOrder());
                if (amount + totalComp <= userMaxComp) {
                    ok = true;
                } else {
                    if (allowExceedUserMaxCompAuth) {
                        return qty;
                    } 
                    String params[] = new String[1];
                    params[0] = Formatter.formatAmount(userMaxComp);
                    // The limit message is set before asking for EXCEED_USER_MAX_COMP, so a denial
                    // comes back carrying it.
                    status.setError(true);
                    status.setMessage(res.getString("USER_MAX_COMP_OF_X_REACHED", params));
                    if (uiRequestEventMessage.isGranted(store, "EXCEED_USER_MAX_COMP", status)) {
                        return qty;
                    }
                    ok = false;
                    long newAmount = userMaxComp - totalComp;
                    if (newAmount > 0) {
                        // Only as many units as fit in the remaining allowance are granted. The
                        // per-unit comp is divided down first. For example, max 1000, total 700
                        // and per-unit 800/4 = 200 give 300/200 = 1. A result of 0 means the
                        // caller adds nothing.
                        int newQty = (int) (newAmount / (selection.getComplimentaryAmount() / selection.getQuantity()));
                        return newQty;
                    }
                }
            }                
        }
        // Any failed check yields 0. The caller treats anything not above 0 as "do not duplicate".
        return ok ? qty : 0;
    }

    private static UIResponseEventMessage updateOrder(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal, String remoteOrderId) {
        try {
            UIResponseEventMessage uiResponseEventMessage = null;
            
            if (uiRequestEventMessage.getMappable() instanceof UpdateOrder) {
                UpdateOrder updateOrder = (UpdateOrder) uiRequestEventMessage.getMappable();
                Manager.getOrderManager().getOrderLock().lock();
                try {
                    CustomerOrder order = Manager.getOrderManager().getOrder();
                    if (order != null) {
                        // Only the order that is already checked out may be updated. A different
                        // remote id is refused rather than swapping orders.
                        if (order.getRemoteId().equals(remoteOrderId)) {
                            Status status = new Status();
                            updateOrder(uiRequestEventMessage,store, terminal, order, updateOrder, status);
                            if (status.isSuccess()) {
                                Order rOrder = new Order(store, order, Manager.getOrderBackupManager());
                                // Seats are prompted only for orders that are not quick sales and
                                // have no seats yet. Each type has its own store parameter. Type
                                // -3 also needs seats not to be calculated.
                                boolean autoPromptSeats = !order.isQuickSale() && order.getSeats() <= 0;
                                if (autoPromptSeats && order.getType() == -1 && Boolean.parseBoolean(store.getParam("TAKE_OUT_SET_SEATS"))) {
                                    rOrder.setPromptForSeats(true);
                                } else if (autoPromptSeats && order.getType() == -2 && Boolean.parseBoolean(store.getParam("DELIVERY_SET_SEATS"))) {
                                    rOrder.setPromptForSeats(true);
                                } else if (autoPromptSeats && order.getType() == -3 && (!Configuration.calculateSeats(store) && (Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS")) || Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS_AUTO_SUBMIT"))))) { 
                                    rOrder.setPromptForSeats(true);
                                }
                                uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, rOrder);
                            } else {
                                uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, status);
                            }
                        } else {
                            uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                        }
                    } else {
                        ObjectSafe<CustomerOrder> orderSafe = Manager.getOrderManager().getOrderSafe();
                        // The per-id write lock nests inside the order lock and is released first.
                        // The order is checked out only for the length of this update.
                        orderSafe.lockWriteLock(remoteOrderId);
                        try {
                            order = (CustomerOrder) Manager.getOrderManager().getOrder(remoteOrderId);
                            if (order != null) {
                                // The instance returned by setOrder is the one used from here on.
                                order = Manager.getOrderManager().setOrder(order);
                                Manager.getOrderBackupManager().setOrder(order);
                                Status status = new Status();
                                updateOrder(uiRequestEventMessage,store, terminal, order, updateOrder, status);
                                if (status.isSuccess()) {
                                    Manager.runPrinterManager();
                                    // writeOrder returns the order to report. The current order is
                                    // cleared afterwards, so the terminal is not left holding it.
                                    order = CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true);
                                    Manager.getOrderBackupManager().setOrder(null);
                                    Manager.getOrderManager().setOrder(null);
                                    uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, new Order(store, order, Manager.getOrderBackupManager()));
                                } else {
                                    uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, status);
                                }
                            } else {
                                uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, "Order not found."));
                            }
                        } catch (Exception error) {
                            uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, error.getMessage()));
                        } finally {
                            orderSafe.unlockWriteLock(remoteOrderId);
                        }
                    }
                } catch (Exception error) {
                    uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, new Status(true, 0, error.getMessage()));
                } finally {
                    Manager.getOrderManager().getOrderLock().unlock();
                }
            } else {
                uiResponseEventMessage = Application.generateResponseMessage(uiRequestEventMessage, Application.generateErrorStatus("Invalid request."));
            }
            return uiResponseEventMessage;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static void updateOrder(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal, CustomerOrder order, UpdateOrder updateOrder, Status status) throws Exception {
        // Each field is applied only when present, and absent fields keep their current values.
        if (updateOrder.getName() != null) {
            if (!updateOrder.getName().equals(order.getName())) {
                // An order with no name can be named freely. Changing an existing name needs
                // RENAME_ORDER, and a denial leaves the name unchanged.
                if (order.getName() == null || order.getName().isEmpty() || uiRequestEventMessage.isGranted(store, store, "RENAME_ORDER", AuthRequest.getAuthParams(order), status)) {
                    order.setName(updateOrder.getName());
                }
            }
        }
        if (updateOrder.getServer() != null) {
            if (order.getServer() == null || order.getServer().getId() != updateOrder.getServer()) {
                User user = Manager.getUser();
                User serverUser = uiRequestEventMessage.getForcedByUser(store);
                User newServerUser = store.getUser(updateOrder.getServer());
                // The log entry is built before setServer, so it records the previous server's
                // name next to the new one.
                order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), serverUser == null ? -1 : serverUser.getId(), 16, 0, 0, order.getTotal(), order.getTotal(), newServerUser.getName(),order.getServer() == null ? null : order.getServer().getName()));
                order.setServer(newServerUser);
                Manager.fireActivity(new ActivityEvent(6, order, order.getServer()));
            }
        }
        if (updateOrder.getDriver() != null) {
            if (order.getDriver() == null || order.getDriver().getId() != updateOrder.getDriver()) {
                order.setDriver(store.getUser(updateOrder.getDriver()));
                order.setDriverAssignedDate(new Date());
                AlertManager.sendAssignedDriver(store, order);
                Manager.fireActivity(new ActivityEvent(7, order, order.getDriver()));
            }
        }
        // This runs after the driver assignment above, so a request carrying both a driver and a
        // reset ends with no driver.
        if (updateOrder.isResetDriver()){
            order.setDriver(null);
            order.setDriverAssignedDate(null);
            AlertManager.sendAssignedDriver(store, order);
            Manager.fireActivity(new ActivityEvent(8, order, null));
        }
        if (updateOrder.getType() != null) {
            // Default rules are removed before the type change and reapplied after it, so they
            // match the new type. The area change below follows the same pattern.
            RuleManager.removeDefaults(store);
            // A quick sale moving to type -3 stops being a quick sale only when the table layout
            // module is on and the store has an area layout.
            if (order.isQuickSale() && order.getType() != -3 && updateOrder.getType() == -3 && Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TABLE_LAYOUT")) && Manager.getStore().hasAreaLayout()) {
                order.setQuickSale(false);
            }
            order.setType(updateOrder.getType());
            if (order.getType() == -2 || order.getType() == -11) {
                // An explicit delivery charge takes precedence over the store's DELIVERY_CHARGE.
                // With neither present, or a store value of 0, no charge is added.
                if (updateOrder.getDeliveryCharge() != null || (store.getParam("DELIVERY_CHARGE") != null && Long.parseLong(store.getParam("DELIVERY_CHARGE")) != 0)) {
                    CustomerOrder.addDeliveryCharge(store, Manager.getUser(), 
                            updateOrder.getDeliveryCharge() == null ? Long.parseLong(store.getParam("DELIVERY_CHARGE")) : updateOrder.getDeliveryCharge(),
                            updateOrder.getDeliveryZone());
                }
            } else {
                order.removeDeliveryCharge();
            }
            // Location is cleared for types other than -3. A location sent in the same request is
            // still applied below, because that step runs later.
            if (order.getType() != -3) {
                order.setAreaLocation(null);
                order.setFloatingLocationX(null);
                order.setFloatingLocationY(null);
            }
            RuleManager.applyDefaults(store);
        }
        if (updateOrder.getSeats() != null) {
            order.setSeats(updateOrder.getSeats());            
        }
        if (updateOrder.getPhoneNumber() != null) {
            order.setPhoneNumber(updateOrder.getPhoneNumber());            
        }
        if (updateOrder.getAddress() != null) {
            order.setAddress(updateOrder.getAddress());            
        }
        if (updateOrder.getCity() != null) {
            order.setCity(updateOrder.getCity());            
        }
        if (updateOrder.getState() != null) {
            order.setState(updateOrder.getState());            
        }
        if (updateOrder.getPostalCode() != null) {
            order.setPostalCode(updateOrder.getPostalCode());            
        }
        if (updateOrder.getGratuityPercentage() != null) {
            order.setGratuityPercentage(updateOrder.getGratuityPercentage());
        }
        if (updateOrder.getGratuityMinSeats() != null) {
            order.setGratuityMinSeats(updateOrder.getGratuityMinSeats());
        }
        if (updateOrder.getGratuityAmount() != null) {
            order.setGratuityAmount(updateOrder.getGratuityAmount());
        }
        if (updateOrder.getGratuityMinAmount() != null) {
            order.setGratuityMinAmount(updateOrder.getGratuityMinAmount());
        }
        if (updateOrder.getArea() != null) {
            RuleManager.removeDefaults(store);
            order.setArea(store.getArea(updateOrder.getArea()));
            RuleManager.applyDefaults(store);
        }
        if (updateOrder.getAreaLocation() != null) {
            AreaLocation areaLocation = store.getAreaLocation(updateOrder.getAreaLocation());
            order.setAreaLocation(areaLocation);
            // If the order was named after its table and has a customer, it takes the customer's
            // name instead.
            if (order.getCustomer() != null && order.getName().equals(areaLocation.getName())) {
                order.setName((Customer) order.getCustomer(), order.getCustomer().getName());
            }
        }
        if (updateOrder.getFloatingLocationX() != null) {
            order.setFloatingLocationX(updateOrder.getFloatingLocationX());            
        }
        if (updateOrder.getFloatingLocationY() != null) {
            order.setFloatingLocationY(updateOrder.getFloatingLocationY());            
        }
        // The reset runs before a new customer is applied, so a request carrying both ends with
        // the new customer.
        if (updateOrder.isResetCustomer() && order.getCustomer() != null) {
            order.setName(null, order.getCustomer().getName()); 
            order.setCustomer(null); 
        }
        if (updateOrder.getCustomer() != null) {
            Customer customer = new Customer(updateOrder.getCustomer().getId());
            Manager.getOrderManager().copyCustomerProperties(customer, updateOrder.getCustomer());
            order.setName(customer, order.getCustomer() == null ? null : order.getCustomer().getName());
            order.setCustomer(customer);
        }
        if (updateOrder.isUpdateRequested()) {
            // Requested times apply only to orders not held by the order manager, to future
            // orders, or to orders that already have a requested date.
            if (!Manager.getOrderManager().contains(order) || order.isFutureOrder() || order.getRequestedDate() != null) {
                if (updateOrder.getRequested() != null) {
                    Date now = new Date();
                    // A requested time that is not in the future is ignored without an error.
                    if (updateOrder.getRequested().getTime()  > now.getTime()) {
                        if (DateUtils.isSameDay(store.getTimeZone(), now, updateOrder.getRequested())) {
                            order.processFutureOrder(store, updateOrder.getRequested(), CustomerOrder.getHoldUntil(store, updateOrder.getRequested()));
                        } else {
                            if (order.getCustomer() != null) {
                                if (!order.isFutureOrder()) {
                                    long time = updateOrder.getRequested().getTime();
                                    // The remote id is "F" plus the requested milliseconds, bumped
                                    // by 1 until unused. If "F"+t is taken, "F"+(t+1) is tried
                                    // next.
                                    while (Manager.getOrderManager().contains("F" + time)) {
                                        ++time;
                                    }
                                    order.setRemoteId("F" + time);
                                    Manager.getOrderManager().setOrder(order, false);
                                }
                                if (order.getRequestedDate() == null) {
                                    order.makeFutureOrder(store, updateOrder.getRequested());
                                }
                            } else {
                                // Orders for another day need a customer. Without one, only the
                                // error is set and the order is left as it was.
                                status.setError(true);
                                status.setMessage(Selnoto.getResourceBundle().getString("FUTURE_ORDER_ASSOCIATE_CUSTOMER"));
                            }
                        }
                    }
                } else {
                    // With no requested time given, the order is processed with a hold time of
                    // now.
                    order.processFutureOrder(store, updateOrder.getRequested(), new Date());
                }
            }
        }
    }
    
}
