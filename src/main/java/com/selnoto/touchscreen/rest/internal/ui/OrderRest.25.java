package com.selnoto.touchscreen.rest.internal.ui;
import com.codename1.io.Log;
import com.codename1.io.Util;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.Selection;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.OrderClient;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Printer;
import com.selnoto.touchscreen.PrinterManager;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.KitchenInstruction;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Order UI Rest Service.
 *
 */
public class OrderRest extends CustomerOrderRest {
    private static void handleAddCurrentToOrder(Store store, Terminal terminal, User user, String id) {
        // Lock order is the manager-wide order lock first, then the per-id write lock, released in
        // reverse. Other methods here take the same manager lock first, so keep this order when
        // adding locks.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            // The current order is captured before setOrder replaces it, because its selections
            // are still needed as the copy source. A null current order throws here and is only
            // logged.
            CustomerOrder current = Manager.getOrderManager().getOrder();
            ObjectSafe orderLock = Manager.getOrderManager().getOrderSafe();
            orderLock.lockWriteLock(id);
            try {
                CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(id);
                order = Manager.getOrderManager().setOrder(order);
                Manager.getOrderBackupManager().setOrder(order);
                // Copy the current order's selections into the target order
                for(MainSelection selection : current.getActiveSelections()) {
                    order.add(Manager.getOrderManager().cloneSelection(order, selection, false));
                }
                // The source order is released only after every active selection has been cloned
                // into the target.
                current.release();
                Manager.runPrinterManager();
                CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true);
                // Clearing the manager's order after the write leaves no order checked out.
                // Callers must check one out again before editing.
                Manager.getOrderManager().setOrder(null);
            } finally {
                orderLock.unlockWriteLock(id);
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so the caller gets no signal that the merge
            // failed.
            Log.e(ex);
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    private static UIResponseEventMessage printKitchenInstruction(UIRequestEventMessage msg, Store store, Terminal terminal, String id) throws Exception {
        User user = (User)Manager.getUser();
        UIResponseEventMessage response;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder();
            if (order == null) {
                response = Application.generateResponseMessage(msg, new Status(true, 0, "Use checkout endpoint to check out order before calling printKitchenInstruction."));
            } else if (order.getRemoteId().equals(id)) {
                if (msg.getMappable() != null && msg.getMappable() instanceof KitchenInstruction) {
                    KitchenInstruction ki = (KitchenInstruction)msg.getMappable();      
                    Vector v = new Vector();
                    StringBuilder sb = new StringBuilder();
                    StringBuilder instructions = new StringBuilder();
                    Status status = new Status();
                    for(Iterator it = ki.getPrinters().iterator(); it.hasNext(); ) {
                        // Unknown printer ids are skipped silently. Matching printer names are
                        // joined with newlines for the activity log.
                        Printer p = (Printer)store.getPrinter((Long)it.next());                    
                        if (p != null) {
                            v.add(p);
                            sb.append(sb.length() > 0 ? "\n" : "");
                            sb.append(p.getName());
                        }
                    }
                    // When none of the requested printer ids match a store printer, nothing is
                    // printed and no activity is logged. The response is still null.
                    if (!v.isEmpty()) {
                        PrinterManager pm =  new PrinterManager(store, terminal);
                        ObjectSafe orderLock = Manager.getOrderManager().getOrderSafe();
                        for(String i : ki.getInstructions()) {
                            pm.addKitchenInstruction(i, v, ki.isBold());
                            instructions.append(instructions.length() > 0 ? "\n" : "");                            
                            instructions.append(i);                            
                        }
                        // Instructions are queued and printed before the write lock is taken, so
                        // printing does not depend on the log write succeeding.
                        pm.processKitchenInstructions(order, store.getPrinters());
                        Manager.runPrinterManager();

                        //Add ACTIVITY
                        orderLock.lockWriteLock(order.getRemoteId());
                        try {
                            order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), -1, 12, 0, 0, 0, 0, sb.toString(), instructions.toString()));
                            order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                            Manager.getOrderBackupManager().setOrder(order);
                        } finally {
                            orderLock.unlockWriteLock(order.getRemoteId());
                        }
                    }
                    // A null response means success. Errors come back as a Status message.
                    response = null;
                } else {
                    response = Application.generateResponseMessage(msg, Application.generateErrorStatus("Invalid request."));                                                        
                }
            } else {
                response = Application.generateResponseMessage(msg, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
            }
        } catch (Exception ex) {
            // Any exception, including a failed printer lookup, becomes a Status carrying the
            // exception's message.
            response = Application.generateResponseMessage(msg, new Status(true, 0, ex.getMessage()));            
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;        
    }

    private static UIResponseEventMessage addDeliveryCharge(UIRequestEventMessage msg, Store store, Terminal terminal, String id, String deliveryCharge, String reason) throws Exception {
        User user = (User)Manager.getUser();
        UIResponseEventMessage response;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(id)) {
                    Boolean credit = order.getPaidCredit();
                    Status status = new Status();
                    response = null;
                    // A null or empty reason needs the VOID_DELIVERY_CHARGE permission. With a
                    // reason, no permission check is made.
                    if (reason == null || reason.isEmpty()) {
                        if (!msg.isGranted(store, "VOID_DELIVERY_CHARGE", status)) {
                            response = Application.generateResponseMessage(msg, status);                                                        
                        }
                    } 
                    if (status.isSuccess()) {
                        // A charge of 0 removes the delivery charge. A non-numeric value throws
                        // and is returned as a Status message.
                        if (Long.parseLong(deliveryCharge) == 0L) {
                            order.removeDeliveryCharge();
                        } else {
                            CustomerOrder.addDeliveryCharge(store, user, Long.parseLong(deliveryCharge), reason);                                
                        }                            
                        // Pricing is reapplied after the charge changes. A null paid-credit flag
                        // counts as false.
                        order.switchPricing(store, credit != null && credit);
                        // The order is read again from the manager so the response is built from
                        // the manager's current order, not the local reference.
                        order = (CustomerOrder)Manager.getOrderManager().getOrder();
                        response = Application.generateResponseMessage(msg, new com.selnoto.touchscreen.ui.Order(store, order, Manager.getOrderBackupManager())); 
                    }
                } else {
                    response = Application.generateResponseMessage(msg, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(msg, new Status(true, 0, "Use checkout endpoint to check out order before calling printKitchenInstruction."));
            }
        } catch (Exception ex) {
            response = Application.generateResponseMessage(msg, new Status(true, 0, ex.getMessage()));            
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;        
    }
    
    public static void order(Selection mainSelection, int quantity) {
        // Future orders and orders of type -9 are skipped entirely, so recipes are never ordered
        // for them.
        if (!mainSelection.getOrder().isFutureOrder() && mainSelection.getOrder().getType() != -9) {
            if (mainSelection.getRecipe() != null) {
                mainSelection.getRecipe().order(quantity);
            }
            if (mainSelection instanceof ComboSelection) {
                for(MainSelection selection : ((ComboSelection)mainSelection).getActiveSelections()) {
                    // Child quantities scale with the parent's quantity and multiplier. For
                    // example, child quantity 2, quantity 3 and multiplier 0.5 give round(2 * 3 *
                    // 0.5) = 3. A negative quantity carries through the recursion into nested
                    // combos.
                    order(selection, (int)Math.round((double)(selection.getQuantity() * quantity) * selection.getMultiplierForCalculation()));
                }
            }
        }
    }    

    public static boolean removeSelection(CustomerOrder order, MainSelection selection, User user, String deletedReason) {
        return removeSelection(order, selection, user, deletedReason, false);
    }

    
    public static boolean removeSelection(CustomerOrder order, MainSelection selection, User user, String deletedReason, boolean combo) {
        boolean success = true;
        order.size();
        Manager.fireActivity(new ActivityEvent(10, selection));
        // Rules tied to the selection are removed before the selection itself, while the order can
        // still resolve them.
        for(Enumeration e = order.getRules(selection).elements(); e.hasMoreElements(); ) {
            Rule rule = (Rule)e.nextElement();
            order.remove(rule, selection);
        }
        if (order.contains(selection)) {                              
            // This reverses the recipe ordering with a negative quantity, only when the selection
            // was still in the order. For example, quantity 2 and multiplier 1.0 give -1 *
            // round(100 * 2 * 1.0) = -200.
            order(selection, -1 * (int)Math.round((double)100 * selection.getQuantity() * selection.getMultiplierForCalculation()));
            order.remove(selection);
            // The deleting user is always the session user. The passed user is recorded
            // separately, and only when it is non-null.
            selection.setDeletedBy(Manager.getUser());
            if (user != null) {
                selection.setDeletedForcedBy(user);
            }
            selection.setDeletedReason(deletedReason);
        }
        if (combo) {
            Display.displaySelection(order, selection, true);
        }
        // The selection is released even when it was not in the order.
        selection.release();
        // This always returns true. No step changes success.
        return success;
    }
    
    public static String getDirectionsUrl(Store store, Customer customer) {
        // Returns null when building the URL fails. The exception is logged.
        String directionUrl = null;
        try {
            directionUrl = getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode());
        } catch (Exception ex) {
            Log.e(ex);
        }
        return directionUrl;
    }    

    public static String getMapUrl(Store store, Customer customer, boolean route) {
        String directions = customer.getDrivingDirections(store);
        // The store address is included only when the customer has no driving directions.
        boolean includeStore = directions == null || directions.isEmpty();
        String mapUrl = null;
        try {
            mapUrl = getMapUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), 
                    customer.getPostalCode(), customer.getLatitude(), customer.getLongitude(), route, includeStore);
        } catch (Exception ex) {
            Log.e(ex);
        }
        return mapUrl;
    }        
    
    public static String getMapUrl(Store store, String address, String city, String state, String postalCode, String latitude, String longitude, boolean route, boolean includeStore) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Store parameters, including the API key, are appended without URL encoding. Only address
        // and coordinate values are encoded.
        sb.append(store.getParam("GOOGLE_MAP_URL"));
        sb.append("?");
        sb.append("key=");
        sb.append(store.getParam("GOOGLE_API_KEY"));
        // Coordinates are sent only when present. There is no fallback to geocoding here.
        if (latitude != null) {
            sb.append("&latitude=");
            sb.append(Util.encodeUrl(latitude, "UTF-8"));
        }
        if (longitude != null) {    
            sb.append("&longitude=");
            sb.append(Util.encodeUrl(longitude, "UTF-8"));
        }
        if (includeStore) {
            sb.append("&store_address=");
            sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getAddress()), "UTF-8"));
            sb.append(",");
            sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getCity()), "UTF-8"));
            sb.append(",");
            sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getState()), "UTF-8"));
            sb.append(",");
            sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getPostalCode()), "UTF-8"));
        }
        
        sb.append("&address=");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(address), "UTF-8"));
        sb.append(Util.encodeUrl(", " + city, "UTF-8"));
        sb.append(Util.encodeUrl(", " + state, "UTF-8"));
        sb.append(Util.encodeUrl(", " + postalCode, "UTF-8"));
        // Optional map settings are appended only when the store defines them.
        if (store.getParam("GOOGLE_MAP_ZOOM") != null) {
            sb.append("&zoom=");
            sb.append(store.getParam("GOOGLE_MAP_ZOOM"));
        }
        if (store.getParam("GOOGLE_MAP_TYPE_ID") != null) {
            sb.append("&mapTypeId=");
            sb.append(store.getParam("GOOGLE_MAP_TYPE_ID"));
        }
        if (store.getParam("GOOGLE_MAP_KML_MSID") != null) {
            sb.append("&kmlMsid=");
            sb.append(store.getParam("GOOGLE_MAP_KML_MSID"));
        }
        
        // Boolean.parseBoolean returns false for null, so a missing parameter leaves the option
        // off.
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_HIGHWAYS"))) {
            sb.append("&avoidHighways=true");        
        }
        
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_TOLLS"))) {
            sb.append("&avoidTolls=true");        
        }
        
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_SHOW_TRAFFIC"))) {
            sb.append("&showTraffic=true");        
        }
        
        return sb.toString();
    }
        
    public static String getDirectionsUrl(Store store, String address, String city, String state, String postalCode) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(store.getParam("GOOGLE_MAP_DIRECTIONS_URL"));
        sb.append("?");
        sb.append("key=");
        sb.append(store.getParam("GOOGLE_API_KEY"));
        sb.append("&start=");
        // Every address part goes through getNonNullValue, so a missing part becomes an empty
        // segment between literal commas.
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getAddress()), "UTF-8"));
        sb.append(",");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getCity()), "UTF-8"));
        sb.append(",");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getState()), "UTF-8"));
        sb.append(",");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(store.getPostalCode()), "UTF-8"));
        sb.append("&end=");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(address), "UTF-8"));
        sb.append(",");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(city), "UTF-8"));
        sb.append(",");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(state), "UTF-8"));
        sb.append(",");
        sb.append(Util.encodeUrl(StringUtils.getNonNullValue(postalCode), "UTF-8"));
        if (store.getParam("GOOGLE_MAP_ZOOM") != null) {
            sb.append("&zoom=");
            sb.append(store.getParam("GOOGLE_MAP_ZOOM"));
        }
        if (store.getParam("GOOGLE_MAP_TYPE_ID") != null) {
            sb.append("&mapTypeId=");
            sb.append(store.getParam("GOOGLE_MAP_TYPE_ID"));
        }
        
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_HIGHWAYS"))) {
            sb.append("&avoidHighways=true");        
        }
        
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_TOLLS"))) {
            sb.append("&avoidTolls=true");        
        }
        
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_SHOW_TRAFFIC"))) {
            sb.append("&showTraffic=true");        
        }
        
        return sb.toString();
    }  

    private static UIResponseEventMessage reOrder(UIRequestEventMessage msg, Store store, Terminal terminal, String id, String orderId) {
        UIResponseEventMessage response;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(id)) {
                    Status status = new Status();
                    CustomerOrder archivedOrder = getArchivedOrder(store, Long.parseLong(orderId), status);
                    // When no archived order is found, the response carries whatever status
                    // getArchivedOrder set.
                    if (archivedOrder != null) {
                        try {
                            TreeSet<String> unavailable = Manager.getOrderManager().reOrder(Manager.getUser(), archivedOrder, status);
                            
                            if (!unavailable.isEmpty()) {
                                StringBuilder sb = new StringBuilder();
                                // The singular or plural heading depends on the count. It is
                                // followed by a blank line, then one unavailable item name per
                                // line.
                                sb.append(unavailable.size() == 1 ? Selnoto.getResourceBundle().getString("CANNOT_REORDER_ITEM") : Selnoto.getResourceBundle().getString("CANNOT_REORDER_ITEMS"));
                                sb.append("\n");
                                for(Iterator it = unavailable.iterator(); it.hasNext(); ) {
                                    String name = (String)it.next();
                                    sb.append("\n");
                                    sb.append(name);                                                        
                                }
                                status.setMessage(sb.toString());
                            }

                            // The returned Status always carries the current order, even when some
                            // items could not be reordered.
                            status.setStatus(new com.selnoto.touchscreen.ui.Order(store, order, Manager.getOrderBackupManager()));                                
                        } finally {
                            // The archived order is released even if reordering throws.
                            archivedOrder.release();
                        }
                    }
                    response = Application.generateResponseMessage(msg, status);
                } else {
                    response = Application.generateResponseMessage(msg, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(msg, new Status(true, 0, "Use checkout endpoint to check out order before calling addSelection."));
            }
        } catch (Exception ex) {
            response = Application.generateResponseMessage(msg, new Status(true, 0, ex.getMessage()));            
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }    

    private static UIResponseEventMessage getOrderFromServer(UIRequestEventMessage msg, Store store, String id) {
        UIResponseEventMessage response;
        try {
            OrderClient client = new OrderClient();
            ObjectSafe orderLock = Manager.getOrderManager().getOrderSafe();
            // Pending updates for this id are processed before the server copy is requested.
            if (Manager.getOrderManager().isUpdated(id)) {
                Manager.getOrderManager().process(true);
            }
            client.getOrderByRemoteId(RestClient.getServerUrl(Manager.getStore()), Manager.getStore(), id, true);
            // Only the read of the local copy is under the per-order read lock. The manager-wide
            // order lock is not taken here.
            orderLock.lockReadLock(id);
            try {
                CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(id);
                response = Application.generateResponseMessage(msg, new Order(store, order, Manager.getOrderBackupManager()));                                                        
            } finally {
                orderLock.unlockReadLock(id);
            }
        } catch (Exception ex) {
            Log.e(ex);
            response = Application.generateResponseMessage(msg, new Status(true, 0, ex.getMessage()));            
        }
        return response;                
    }

    private static boolean isCreditOrDebit(int method) {
        // True only for these five method codes. Any other code counts as neither credit nor
        // debit.
        return method == 2 ||
            method == 8 ||
            method == 10 ||
            method == 3 ||
            method == 9;
                    
    }
}
