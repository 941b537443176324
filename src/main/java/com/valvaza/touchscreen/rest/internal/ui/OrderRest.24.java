/*
 * Carries out order actions against the order that is currently checked out: printing kitchen
 * instructions, adding or removing a delivery charge, reordering from an archived order, and
 * reloading an order from the server. It also has helpers that remove a selection and pass ordered
 * quantities down to recipes, and that build map and directions URLs from store parameters. The
 * private request handlers share one pattern: lock the order manager's order lock, check that an
 * order is checked out and that its remote id matches the request, do the work, turn any exception
 * into an error Status response, and unlock in finally. Writes to the order also take the
 * ObjectSafe write lock keyed by the order's remote id. Application.generateResponseMessage builds
 * every response.
 */
package com.valvaza.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.io.Util;
import com.torberix.db.Mappable;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.torberix.util.StringUtils;
import com.valvaza.MainSelection;
import com.valvaza.OrderActivityLog;
import com.valvaza.Selection;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.rule.Rule;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.ComboSelection;
import com.valvaza.touchscreen.Customer;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.OrderClient;
import com.valvaza.touchscreen.Printer;
import com.valvaza.touchscreen.PrinterManager;
import com.valvaza.touchscreen.RestClient;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreManager;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.ui.KitchenInstruction;
import com.valvaza.touchscreen.ui.Order;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.Vector;

public class OrderRest extends CustomerOrderRest {
    /**
     * Looks up each printer id from the KitchenInstruction in the store and skips ids it does not
     * know. Each instruction line is queued for the printers that were found, and the printer
     * manager runs. An activity log entry with the printer names and instruction lines is added to
     * the order, and the order is written. Returns null after printing and also when no printer id
     * matched. Returns an error Status when no order is checked out, the remote id differs, or the
     * request mappable is not a KitchenInstruction.
     */
    private static UIResponseEventMessage printKitchenInstruction(UIRequestEventMessage request, Store store, Terminal terminal, String remoteId) throws Exception {
        UIResponseEventMessage message;

        User user = Manager.getUser();

        // The lock is held from the checkout check until the write ends, so the order read here
        // stays the one that is logged and written, for any code that takes the same lock.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    if ((request.getMappable() != null) && (request.getMappable() instanceof KitchenInstruction)) {
                        KitchenInstruction instruction = (KitchenInstruction)request.getMappable();
                        Vector<Printer> printers = new Vector<Printer>();
                        Printer printer;
                        StringBuilder printersBuffer = new StringBuilder();
                        StringBuilder instructionsBuffer = new StringBuilder();
                        new Status();
                        for (Long printerId : instruction.getPrinters()) {
                            printer = (Printer)store.getPrinter(printerId);
                            if (printer != null) {
                                printers.add(printer);
                                // Names are joined with newlines and no leading separator:
                                // printers "Grill" then "Bar" give "Grill\nBar". The instruction
                                // lines below are joined the same way.
                                printersBuffer.append(printersBuffer.length() > 0 ? "\n" : "").append(printer.getName());
                            }
                        }
                        // If none of the ids matched a store printer, nothing is queued, printed
                        // or logged.
                        if (!printers.isEmpty()) {
                            PrinterManager printerManager = new PrinterManager(store, terminal);
                            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
                            for (String item : instruction.getInstructions()) {
                                printerManager.addKitchenInstruction(item, printers, instruction.isBold());
                                instructionsBuffer.append(instructionsBuffer.length() > 0 ? "\n" : "").append(item);
                            }
                            // The chosen printers were already passed with each line; this call
                            // gets the order and the store's full printer list.
                            printerManager.processKitchenInstructions(order, store.getPrinters());
                            // The queued kitchen instructions are processed above before the
                            // printer manager runs.
                            Manager.runPrinterManager();

                            // Write the change to the order
                            orderSafe.lockWriteLock(order.getRemoteId());
                            try {
                                // The log entry gets a new remote id from the terminal, the order,
                                // terminal and user ids, and the joined printer names and
                                // instruction lines as its two text fields. The remaining numeric
                                // arguments are fixed values.
                                order.add(new OrderActivityLog(
                                        StoreManager.generateRemoteId(terminal),
                                        store,
                                        order.getId(),
                                        terminal.getId(),
                                        user.getId(),
                                        -1L,
                                        12,
                                        0,
                                        0,
                                        0L,
                                        0L,
                                        printersBuffer.toString(),
                                        instructionsBuffer.toString()));
                                // The written order becomes the order manager's current order and
                                // is then given to the backup manager, so both hold the same
                                // written instance. Because order is reassigned, the unlock below
                                // uses the written order's remote id.
                                order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, Manager.getOrderBackupManager(), false, true, true));
                                Manager.getOrderBackupManager().setOrder(order);
                            } finally {
                                // This unlock depends on the written order keeping the remote id
                                // that was locked above.
                                orderSafe.unlockWriteLock(order.getRemoteId());
                            }
                            message = null;

                        } else {
                            message = null;
                        }
                    } else {
                        message = Application.generateResponseMessage(request, new Mappable[]{Application.generateErrorStatus("Invalid request.")});
                    }
                } else {
                    message = Application.generateResponseMessage(request, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                message = Application.generateResponseMessage(request, new Status(true, 0, "Use checkout endpoint to check out order before calling printKitchenInstruction."));
            }
        } catch (Exception ex) {
            // Any exception, including one from printing or writing, becomes an error Status
            // carrying the exception message.
            message = Application.generateResponseMessage(request, new Mappable[]{new Status(true, 0, ex.getMessage())});
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return message;
    }

    /**
     * Checks the VOID_DELIVERY_CHARGE permission. It then removes the delivery charge when cents
     * is 0, or adds a charge of that many cents with the given reason, and answers with a fresh
     * Order view. cents must parse as a long: "abc" throws NumberFormatException, and the catch
     * turns it into an error Status.
     */
    private static UIResponseEventMessage addDeliveryCharge(UIRequestEventMessage request, Store store, Terminal terminal, String remoteId, String cents, String reason) throws Exception {
        UIResponseEventMessage message;

        User user = Manager.getUser();

        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Status status = new Status();
                    // isGranted fills status. When the permission is refused, that status is the
                    // response and the success check below stops the change.
                    if (request.isGranted(store, "VOID_DELIVERY_CHARGE", status)) {
                        message = null;
                    } else {
                        message = Application.generateResponseMessage(request, status);
                    }
                    if (status.isSuccess()) {
                        if (Long.parseLong(cents) == 0) {
                            order.removeDeliveryCharge();
                        } else {
                            // The charge is added through the static CustomerOrder method, not
                            // through the local order. For that reason the order is read again
                            // from the manager before the response is built.
                            CustomerOrder.addDeliveryCharge(store, user, Long.parseLong(cents), reason);
                        }
                        order = Manager.getOrderManager().getOrder();
                        message = Application.generateResponseMessage(request, new Order(store, order, Manager.getOrderBackupManager()));
                    }
                } else {
                    message = Application.generateResponseMessage(request, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                message = Application.generateResponseMessage(request, new Status(true, 0, "Use checkout endpoint to check out order before calling printKitchenInstruction."));
            }
        } catch (Exception ex) {
            message = Application.generateResponseMessage(request, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return message;
    }

    /**
     * Passes an ordered quantity to the selection's recipe and, for a combo, calls itself for each
     * active sub-selection. Nothing happens for a future order or an order of type -9. A negative
     * quantity reverses an earlier one, as removeSelection does.
     */
    public static void order(Selection selection, int quantity) {
        if ((selection.getOrder().isFutureOrder() == false) && (selection.getOrder().getType() != -9)) {
            if (selection.getRecipe() != null) {
                selection.getRecipe().order(quantity);
            }

            if (selection instanceof ComboSelection) {
                for (MainSelection sel : ((ComboSelection)selection).getActiveSelections()) {
                    // Each sub-quantity is round(sub quantity × quantity × multiplier): sub
                    // quantity 2, quantity 100 and multiplier 0.5 give 100.
                    order(sel, (int)Math.round(sel.getQuantity() * quantity * sel.getMultiplierForCalculation()));
                }
            }
        }
    }
    
    /**
     * Same as the five-argument form with display false, so the selection is not shown again.
     */
    public static boolean removeSelection(CustomerOrder order, MainSelection selection, User forcedBy, String reason) {
        return removeSelection(order, selection, forcedBy, reason, false);
    }

    /**
     * Fires an activity event and removes every rule tied to the selection. If the order still
     * holds the selection, it reverses the ordered quantity, removes the selection, and records
     * the current user as deleter, forcedBy when given, and the reason. It then redisplays when
     * asked and releases the selection. The result is true on every path.
     */
    public static boolean removeSelection(CustomerOrder order, MainSelection selection, User forcedBy, String reason, boolean display) {
        order.size();
        Manager.fireActivity(new ActivityEvent(10, selection));
        
        //Remove selection rules
        Enumeration<Rule> e = order.getRules(selection).elements();
        // Rules are removed before the selection itself, so none stay attached to a selection that
        // is no longer in the order.
        while (e.hasMoreElements()) {
            order.remove(e.nextElement(), selection);
        }
        
        //Remove selection in order
        if (order.contains(selection)) {
            // The quantity is scaled by 100 and negated: quantity 1.5 with multiplier 1 passes
            // -150 to order().
            order(selection, -(int)Math.round(selection.getQuantity() * 100 * selection.getMultiplierForCalculation()));
            order.remove(selection);
            selection.setDeletedBy(Manager.getUser());
            // A null forcedBy leaves the forced-by field unchanged.
            if (forcedBy != null) {
                selection.setDeletedForcedBy(forcedBy);
            }
            selection.setDeletedReason(reason);
        }

        // Display runs after the removal, so the selection is shown in its removed state.
        if (display) {
            Display.displaySelection(order, selection, true);
        }
        
        //Cannot be edited anymore in touch interface
        selection.release();
        
        return true;
    }
    
    /**
     * Passes the customer's address fields to the string overload. Any exception, such as one from
     * URL encoding, is logged and null is returned.
     */
    public static String getDirectionsUrl(Store store, Customer customer) {
        String url = null;

        try {
            url = OrderRest.getDirectionsUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode());
        } catch (Exception ex) {
            Log.e(ex);
        }
        return url;
    }

    public static String getMapUrl(Store store, Customer customer, boolean fullScreen) {
        String directions = customer.getDrivingDirections(store);
        // If the customer has non-empty driving directions for this store, the store address is
        // left out of the map URL.
        boolean includeDest = true;
        if ((directions != null) && !directions.isEmpty()) {
            includeDest = false;
        }
        String url = null;
        try {
            url = OrderRest.getMapUrl(store, customer.getAddress(), customer.getCity(), customer.getState(), customer.getPostalCode(), customer.getLatitude(), customer.getLongitude(), fullScreen, includeDest);
        } catch (Exception ex) {
            Log.e(ex);
        }
        return url;
    }

    /**
     * Starts from the GOOGLE_MAP_URL parameter plus the API key. It appends latitude and longitude
     * only when non-null, and the store address only when includeDest is set. The destination
     * address is always appended. Optional zoom, map type and KML parameters and the boolean
     * routing flags follow. Null address parts are passed through getNonNullValue before encoding.
     */
    public static String getMapUrl(Store store, String destAddress, String destCity, String destState, String destPostalCode, String destLatitude, String destLongitude, boolean fullScreen, boolean includeDest) throws Exception {
        StringBuilder urlBuffer = new StringBuilder();
        urlBuffer.append(store.getParam("GOOGLE_MAP_URL"));
        urlBuffer.append("?key=");
        urlBuffer.append(store.getParam("GOOGLE_API_KEY"));
        if (destLatitude != null) {
            urlBuffer.append("&latitude=").append(Util.encodeUrl(destLatitude, "UTF-8"));
        }
        if (destLongitude != null) {
            urlBuffer.append("&longitude=").append(Util.encodeUrl(destLongitude, "UTF-8"));
        }
        if (includeDest) {
            // Store address parts are encoded one by one and joined with a raw comma.
            urlBuffer.append("&store_address=").append(Util.encodeUrl(StringUtils.getNonNullValue(store.getAddress()), "UTF-8"));
            urlBuffer.append(",").append(Util.encodeUrl(StringUtils.getNonNullValue(store.getCity()), "UTF-8"));
            urlBuffer.append(",").append(Util.encodeUrl(StringUtils.getNonNullValue(store.getState()), "UTF-8"));
            urlBuffer.append(",").append(Util.encodeUrl(StringUtils.getNonNullValue(store.getPostalCode()), "UTF-8"));
        }
        urlBuffer.append("&address=").append(Util.encodeUrl(StringUtils.getNonNullValue(destAddress), "UTF-8"));
        // For the destination, the ", " separator is encoded together with each part, so the comma
        // and space reach the URL percent-encoded and are not raw like the store separators.
        urlBuffer.append(Util.encodeUrl(", "+StringUtils.getNonNullValue(destCity), "UTF-8"));
        urlBuffer.append(Util.encodeUrl(", "+StringUtils.getNonNullValue(destState), "UTF-8"));
        urlBuffer.append(Util.encodeUrl(", "+StringUtils.getNonNullValue(destPostalCode), "UTF-8"));

        // These parameter values are appended as they are, without URL encoding, and only when the
        // parameter exists.
        if (store.getParam("GOOGLE_MAP_ZOOM") != null) {
            urlBuffer.append("&zoom=");
            urlBuffer.append(store.getParam("GOOGLE_MAP_ZOOM"));
        }
        if (store.getParam("GOOGLE_MAP_TYPE_ID") != null) {
            urlBuffer.append("&mapTypeId=");
            urlBuffer.append(store.getParam("GOOGLE_MAP_TYPE_ID"));
        }
        if (store.getParam("GOOGLE_MAP_KML_MSID") != null) {
            urlBuffer.append("&kmlMsid=");
            urlBuffer.append(store.getParam("GOOGLE_MAP_KML_MSID"));
        }

        // Boolean.parseBoolean is true only for "true" in any case; a missing or other value
        // leaves the flag out.
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_HIGHWAYS"))) {
            urlBuffer.append("&avoidHighways=true");
        }
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_TOLLS"))) {
            urlBuffer.append("&avoidTolls=true");
        }

        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_SHOW_TRAFFIC"))) {
            urlBuffer.append("&showTraffic=true");
        }

        return urlBuffer.toString();
    }

    /**
     * Same scheme as getMapUrl, but always routes from the store address (start) to the
     * destination (end). Both addresses use raw commas between encoded parts, and there are no
     * coordinate or KML parameters.
     */
    public static String getDirectionsUrl(Store store, String destAddress, String destCity, String destState, String destPostalCode) throws Exception {
        StringBuilder urlBuffer = new StringBuilder();
        urlBuffer.append(store.getParam("GOOGLE_MAP_DIRECTIONS_URL"));
        urlBuffer.append("?key=");
        urlBuffer.append(store.getParam("GOOGLE_API_KEY"));

        //Start in store
        urlBuffer.append("&start=").append(Util.encodeUrl(StringUtils.getNonNullValue(store.getAddress()), "UTF-8"));
        urlBuffer.append(",").append(Util.encodeUrl(StringUtils.getNonNullValue(store.getCity()), "UTF-8"));
        urlBuffer.append(",").append(Util.encodeUrl(StringUtils.getNonNullValue(store.getState()), "UTF-8"));
        urlBuffer.append(",").append(Util.encodeUrl(StringUtils.getNonNullValue(store.getPostalCode()), "UTF-8"));

        //End with customer or destination
        urlBuffer.append("&end=").append(Util.encodeUrl(StringUtils.getNonNullValue(destAddress), "UTF-8"));
        urlBuffer.append(",").append(Util.encodeUrl(StringUtils.getNonNullValue(destCity), "UTF-8"));
        urlBuffer.append(",").append(Util.encodeUrl(StringUtils.getNonNullValue(destState), "UTF-8"));
        urlBuffer.append(",").append(Util.encodeUrl(StringUtils.getNonNullValue(destPostalCode), "UTF-8"));

        if (store.getParam("GOOGLE_MAP_ZOOM") != null) {
            urlBuffer.append("&zoom=");
            urlBuffer.append(store.getParam("GOOGLE_MAP_ZOOM"));
        }
        if (store.getParam("GOOGLE_MAP_TYPE_ID") != null) {
            urlBuffer.append("&mapTypeId=");
            urlBuffer.append(store.getParam("GOOGLE_MAP_TYPE_ID"));
        }

        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_HIGHWAYS"))) {
            urlBuffer.append("&avoidHighways=true");
        }
        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_AVOID_TOLLS"))) {
            urlBuffer.append("&avoidTolls=true");
        }

        if (Boolean.parseBoolean(store.getParam("GOOGLE_MAP_SHOW_TRAFFIC"))) {
            urlBuffer.append("&showTraffic=true");
        }

        return urlBuffer.toString();
    }

    /**
     * Loads the archived order with the given id and asks the order manager to reorder its items
     * for the current user. The status returned also carries an Order view of the checked-out
     * order. If the archived order cannot be loaded, the status filled by getArchivedOrder is
     * returned as it is.
     */
    private static UIResponseEventMessage reOrder(UIRequestEventMessage request, Store store, Terminal terminal, String remoteId, String orderId) {
        UIResponseEventMessage message;

        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(remoteId)) {
                    Status status = new Status();
                    CustomerOrder previousOrder = getArchivedOrder(store, Long.parseLong(orderId), status);
                    if (previousOrder != null) {
                        try {
                            TreeSet<String> invalidItems = Manager.getOrderManager().reOrder(Manager.getUser(), previousOrder, status);
                            // Items that could not be reordered become the status message: a
                            // singular or plural heading, a blank line, then one item per line.
                            // For two items "A" and "B" that is heading + "\n\nA\nB".
                            if (!invalidItems.isEmpty()) {
                                StringBuilder itemsBuffer = new StringBuilder();
                                itemsBuffer.append(invalidItems.size() == 1 ? ResourceBundle.getInstance().getString("CANNOT_REORDER_ITEM") : ResourceBundle.getInstance().getString("CANNOT_REORDER_ITEMS"));
                                itemsBuffer.append("\n");
                                for (String item : invalidItems) {
                                    itemsBuffer.append("\n").append(item);
                                }
                                status.setMessage(itemsBuffer.toString());
                            }
                            status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                        } finally {
                            // The archived order is released even when reOrder throws.
                            previousOrder.release();
                        }
                    }
                    message = Application.generateResponseMessage(request, status);
                } else {
                    message = Application.generateResponseMessage(request, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                message = Application.generateResponseMessage(request, new Status(true, 0, "Use checkout endpoint to check out order before calling addSelection."));
            }
        } catch (Exception ex) {
            message = Application.generateResponseMessage(request, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }

        return message;
    }

    /**
     * Unlike the other handlers, this neither takes the order lock nor needs a checked-out order.
     * It flushes any pending updates for the order, fetches the order from the server, then reads
     * it from the order manager under the read lock. Failures are logged and returned as an error
     * Status.
     */
    private static UIResponseEventMessage getOrderFromServer(UIRequestEventMessage request, Store store, String remoteId) {
        UIResponseEventMessage message = null;

        try {
            OrderClient orderClient = new OrderClient();

            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();

            //Process online writes for specified order...
            if (Manager.getOrderManager().isUpdated(remoteId)) {
                // Pending local writes are processed before the fetch, so the server copy fetched
                // next includes them.
                Manager.getOrderManager().process(true);
            }
            //Get the order from the server
            orderClient.getOrderByRemoteId(RestClient.getServerUrl(Manager.getStore()), Manager.getStore(), remoteId, true);

            //Get order from order manager and return that...
            orderSafe.lockReadLock(remoteId);
            try {
                CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                message = Application.generateResponseMessage(request,
                        new Order(store, order, Manager.getOrderBackupManager()));
            } finally {
                orderSafe.unlockReadLock(remoteId);
            }

        } catch (Exception ex) {
            Log.e(ex);
            message = Application.generateResponseMessage(request, new Status(true, 0, ex.getMessage()));
        }

        return message;
    }

    /**
     * True only for payment types 2, 3, 8, 9 and 10.
     */
    private static boolean isCreditOrDebit(int paymentType) {
        return ((paymentType == 2)
                || (paymentType == 8)
                || (paymentType == 10)
                || (paymentType == 3)
                || (paymentType == 9));
    }
}
