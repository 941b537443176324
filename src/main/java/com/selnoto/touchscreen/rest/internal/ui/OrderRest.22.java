package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.charts.util.ColorUtil;
import com.codename1.io.Log;
import com.selnoto.Ingredient;
import com.selnoto.MainSelection;
import com.selnoto.PreparationGroup;
import com.selnoto.Selection;
import com.selnoto.db.MappableMap;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.AdditionalIngredient;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderTax;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.util.ObjectSafe;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class OrderRest extends CustomerOrderRest {

    /**
     * Builds the order list payload with "orders", "areas" and "orderTypes", plus the summed
     * amountPaid and balanceDue. It returns null when no user is signed in, and any failure is
     * rethrown through rethrow$.
     */
    private static UIResponseEventMessage orderList(UIRequestEventMessage req, Store store, Boolean cleared, Boolean emptyOnly, boolean cancel, boolean clear, boolean app, boolean future) throws Exception {
        try {
            UIResponseEventMessage response = null;
            User user = Manager.getUser();
            String orderId = null;
            if (user != null) {
                ObjectSafe order = Manager.getOrderManager().getOrderSafe();
                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                Map map = new HashMap();
                ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
                // Holds the remote ids of orders already added, so the second pass never lists an
                // order twice.
                TreeSet<String> ts = new TreeSet<>();
                Map<String, String> areas = new HashMap<String, String>();
                Map<String, String> orderTypes = new HashMap<String, String>();
                // In app mode the current order's remote id is kept, so addToOrderListCheck leaves
                // that order out.
                if(app) {
                    orderId = Manager.getOrderManager().getOrderRemoteId();
                }
                map.put("orders", orders);
                map.put("areas", areas);
                map.put("orderTypes", orderTypes);
                Enumeration en = Manager.getOrderManager().getOrdersByPermission(user, (Area)Manager.getTerminal().getArea());
                long amountPaid = 0L;
                long balanceDue = 0L;
                while (en.hasMoreElements()) {
                    CustomerOrder so = (CustomerOrder)en.nextElement();
                    // This cheap check runs on the enumerated copy before taking the lock. The
                    // order is fetched again under the lock and checked again by addToOrderList,
                    // because it may have changed in between.
                    if (addToOrderListCheck(store, so, orders, ts, cleared, emptyOnly, cancel, orderId, app, future)){
                        String id = so.getRemoteId();
                        // Waits at most 100 ms. If the lock is not obtained, the order is still
                        // read without it, and it is unlocked only when this call locked it.
                        boolean locked = order.tryLockReadLock(id, 100L);
                        try {
                            so = (CustomerOrder)Manager.getOrderManager().getOrder(id);
                            OrderInfo oi = addToOrderList(store, so, orders, ts, cleared, emptyOnly, cancel, orderId, app, future);
                            if (oi != null) {
                                long gratuity = so.getGratuitySuggested();
                                long gratuityAccepted = so.getGratuity();
                                int type = so.getType();
                                // Only the part of the suggested gratuity not yet accepted counts
                                // toward the balance. For example, with 500 suggested and 300
                                // accepted, 200 is added to balanceDue and 300 to amountPaid. For
                                // type -9 the sign flips, so the same figures add nothing to
                                // balanceDue.
                                gratuity = gratuity - gratuityAccepted;
                                if (type == -9){
                                    gratuity = -gratuity;
                                }
                                amountPaid += so.getAmountPaid() + gratuityAccepted;
                                balanceDue += so.getBalanceDue() + (gratuity <= 0 ? 0 : gratuity);
                            }
                        }catch(Exception e){
                            Log.e(e);
                        } finally {
                            if (locked) {
                                order.unlockReadLock(id);
                            }
                        }
                    }
                }

                if (!clear) {
                    // Uncleared closed orders are padded in only when the store parameter is
                    // "true" and the request URL contains "areaLayout".
                    boolean showUncleared = Boolean.parseBoolean(store.getParam("SHOW_UNCLEARED_ORDERS")) && req.getUrl().indexOf("areaLayout") != -1;
                    // Collects the area locations already taken by a listed order. An uncleared
                    // entry is added only for a location not yet in this set, so the result
                    // depends on enumeration order.
                    TreeSet clrLocations = new TreeSet();
                    // This pass walks every order, not only those returned by permission. Orders
                    // added here are marked not accessible.
                    en = Manager.getOrderManager().getOrders();
                    while (en.hasMoreElements()) {
                        CustomerOrder so = (CustomerOrder)en.nextElement();
                        String id = so.getRemoteId();

                        /*
                            Only orders with an area location or a floating location
                            are shown here.
                        */
                        if (so.getAreaLocation() != null ||
                                (so.getFloatingLocationX() != null || so.getFloatingLocationY() != null)) {
                                // skip orders already handled above
                            if(!ts.contains(id)){
                                if (addToOrderListCheck(store, so, orders, ts, cleared, emptyOnly, cancel, orderId, app, future)){
                                    boolean locked = order.tryLockReadLock(id, 100L);
                                    try {
                                        so = (CustomerOrder)Manager.getOrderManager().getOrder(id);
                                        // Location and ts are checked again on the freshly fetched
                                        // order, because it may have moved or been listed since
                                        // the first check.
                                        if((so.getAreaLocation() != null ||
                                                (so.getFloatingLocationX() != null || so.getFloatingLocationY() != null)) && !ts.contains(id)){
                                            OrderInfo oi = addToOrderList(store, so, orders, ts, cleared, emptyOnly, cancel, orderId, app, future);
                                            if (oi != null) {
                                                long gratuity = so.getGratuitySuggested();
                                                long gratuityAccepted = so.getGratuity();
                                                int type = so.getType();
                                                gratuity = gratuity - gratuityAccepted;
                                                if (type == -9){
                                                    gratuity = -gratuity;
                                                }
                                                oi.setAccessible(false);
                                                if(!so.isCleared() && so.isClosed()) {
                                                    oi.setUncleared(true);
                                                    // Orders that are closed but not cleared are drawn
                                                    // blue.
                                                    oi.setRGBFillColor(ColorUtil.rgb(0, 0, 255));
                                                }
                                                if (so.getAreaLocation() != null) {
                                                    clrLocations.add(so.getAreaLocation());
                                                }
                                                amountPaid += so.getAmountPaid() + gratuityAccepted;
                                                balanceDue += so.getBalanceDue() + (gratuity <= 0 ? 0 : gratuity);
                                            }else if(showUncleared && so.isClosed() && so.getAreaLocation() != null && !clrLocations.contains(so.getAreaLocation())) {
                                                OrderInfo oi2 = new OrderInfo(store, so, false);
                                                if(!so.isCleared()) {
                                                    oi2.setUncleared(true);
                                                    oi2.setRGBFillColor(ColorUtil.rgb(0, 0, 255));
                                                    orders.add(oi2);
                                                }
                                            }
                                        }
                                    } catch(Exception e) {
                                        Log.e(e);
                                    } finally {
                                        if (locked) {
                                            order.unlockReadLock(id);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                en = store.getAreas();
                while (en.hasMoreElements()) {
                    Area a = (Area)en.nextElement();
                    if (!a.isDisabled()){
                        // Keyed by area id as a string, with disabled areas left out.
                        areas.put(Long.toString(a.getId()), a.getName().toUpperCase());
                    }
                }
                if (Boolean.parseBoolean(store.getParam("MODULE_FUTURE_ORDERS"))) {
                    // Key "1" is set before the store's order types, so a store type of 1 replaces
                    // this label.
                    orderTypes.put("1", Selnoto.getResourceBundle().getString("FUTURE_ORDERS").toUpperCase());
                }
                en = store.getOrderTypes();
                while (en.hasMoreElements()) {
                    Integer type = (Integer)en.nextElement();
                    orderTypes.put(type.toString(), CustomerOrder.getLabel(type, user.getLocale()).toUpperCase());
                }
                factory.put(map, "amountPaid", amountPaid);
                factory.put(map, "balanceDue", balanceDue);
                response = Application.generateResponseMessage(req, new MappableMap(map));
            }
            return response;
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    private static OrderInfo addToOrderList(Store store, CustomerOrder order, List<OrderInfo> orders, TreeSet<String> ts, Boolean cleared, Boolean emptyOnly, boolean cancel, String orderId, boolean app, boolean future) {
        OrderInfo oi = null;
        if(addToOrderListCheck(store, order, orders, ts, cleared, emptyOnly, cancel, orderId, app, future)) {
            oi = new OrderInfo(store, order, true);
            orders.add(oi);
            ts.add(order.getRemoteId());
        }
        return oi;
    }

    /**
     * This filter is shared by both passes. Future orders pass only when future is set, and in app
     * mode the current order is excluded. A null cleared means any, true means only closed orders
     * and false only open ones. A null emptyOnly means any, true means only orders with payments
     * and false only orders without. With cancel, an order passes only with no payments or a
     * single unfinalized one. Any exception excludes the order.
     */
    private static boolean addToOrderListCheck(Store store, CustomerOrder order, List<OrderInfo> orders, TreeSet<String> ts, Boolean cleared, Boolean emptyOnly, boolean cancel, String orderId, boolean app, boolean future) {
        try {
            return (future || !order.isFutureOrder()) && (!app || orderId == null || !orderId.equals(order.getRemoteId())) && (cleared == null || (cleared && order.isClosed()) || (!cleared && !order.isClosed())) && (emptyOnly == null || (!emptyOnly && !order.hasPayments()) || (emptyOnly && order.hasPayments())) && (!cancel || !order.hasPayments() || (order.getPaymentCount() == 1 && order.hasUnfinalizedPayments()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds an INGREDIENTS button only when something can be changed. That means an enabled recipe
     * ingredient that is optional or modifiable, or, for a main selection, an enabled additional
     * ingredient of the menu that the recipe lacks. Scanning stops at the first match.
     */
    public static void addIngredientsButton(Store store, SelectionMenu parent, CustomerOrder order, Selection sel) {
        Menu menu = (Menu)store.getMenu(sel.getMenuId());
        Recipe selRecipe = (Recipe)sel.getRecipe();
        boolean ingredients = false;
        if (selRecipe != null) {
            Iterator<Ingredient> it = selRecipe.getIngredients().iterator();
            while (!ingredients && it.hasNext()) {
                Ingredient i = it.next();
                ingredients = !i.isDisabled() && (!selRecipe.isRequired(i) || selRecipe.isModifiable(i));
            }
        }
        if (!ingredients && sel instanceof MainSelection && menu != null) {
            Enumeration en = menu.getAdditionalIngredients();
            while (!ingredients && en.hasMoreElements()) {
                AdditionalIngredient ai = (AdditionalIngredient)en.nextElement();
                com.selnoto.touchscreen.Ingredient i = ai.getIngredient();
                ingredients = !ai.isDisabled() && (selRecipe == null || !selRecipe.contains(i));
            }
        }
        if (ingredients) {
            Button btn = new Button("INGREDIENTS", Selnoto.getResourceBundle().getString("INGREDIENTS").toUpperCase());
            parent.getMain().add(btn);
        }
    }

    /**
     * Adds the timed HOLD and INDEFINITE_HOLD buttons for the selections not yet fired. A
     * selection counts as fired when its backup copy exists and is not on hold. If every selection
     * is fired, first stays true and both buttons are disabled.
     */
    public static void addFireHoldButtons(Store store, SelectionMenu parent, CustomerOrder order, ArrayList<? extends Selection> sel) {
        boolean first = true;
        boolean sameHold = true;
        boolean future = false;
        boolean allHold = true;
        Date hd = null;
        Boolean indefiniteSame = null;
        Boolean toggle = null;
        Integer hc = null;
        for (Selection s : sel) {
            Selection bos = Manager.getOrderBackupManager().getBackupOrderSelection(s);
            boolean fired = bos != null && !bos.isHold();
            if (order.isFutureOrder()) {
                future = true;
            }
            if (!fired) {
                if (first) {
                    toggle = (bos == null || bos.isHold()) && !s.isIndefiniteHold();
                    indefiniteSame = s.isIndefiniteHold();
                    // Remaining hold is counted in whole minutes, rounded up, so 90000 ms gives 2.
                    hc = s.isIndefiniteHold() ? 0 : (int)Math.ceil(s.getRemainingHold() / 60000.0);
                    hd = s.getHold();
                    first = false;
                } else {
                    if (toggle != ((bos == null || bos.isHold()) && !s.isIndefiniteHold())) {
                        toggle = false;
                    }
                    // null means the selections differ in indefinite hold
                    if (indefiniteSame != null && indefiniteSame != s.isIndefiniteHold()) {
                        indefiniteSame = null;
                    }
                    int newHc = s.isIndefiniteHold() ? 0 : (int)Math.ceil(s.getRemainingHold() / 60000.0);
                    if (hc != newHc) {
                        hc = 0;
                    }
                    // Two holds count as the same when both are null, both are equal, or both are
                    // indefinite.
                    if ((hd != null || s.getHold() != null) && (hd == null || s.getHold() == null || (!hd.equals(s.getHold()) && (!Selection.isIndefiniteHold(hd) || !s.isIndefiniteHold())))) {
                        sameHold = false;
                    }
                }
                if (!s.isHold()) {
                    allHold = false;
                }
            }
        }
        // True only when every unfired selection is on indefinite hold. In that case the button
        // targets toggleFireHold instead of indefiniteHold.
        boolean indefiniteHoldActivate = indefiniteSame != null && indefiniteSame;
        if (!Boolean.parseBoolean(store.getParam("ANNOUNCER_DISABLE_TIMED_HOLD"))) {
            // The value is the shared hold time in milliseconds. It is "0" when no hold is shared
            // or the order is a future order.
            Button fh = new Button("HOLD", Long.valueOf(hd != null && !first && sameHold && !future ? hd.getTime() : 0L).toString(), "hold", "PUT", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/toggleFireHold");
            fh.setDisabled(first || !sameHold || future);
            parent.getMain().add(fh);
        }
        Button ih = new Button("INDEFINITE_HOLD", "\u221e", "hold", "PUT",
                indefiniteHoldActivate ? "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/toggleFireHold" : "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/indefiniteHold");
        ih.setDisabled(first || (!allHold && !sameHold) || future);
        ih.setSelected(indefiniteSame != null && indefiniteSame ? true : false);
        parent.getMain().add(ih);
    }

    private static void handleTaxSelections(Store store, CustomerOrderTax tax, Iterable<MainSelection> sels) {
        // Adding the tax and redrawing the total both happen under the order lock, so the display
        // shows the state just changed.
        Manager.getOrderManager().getOrderLock().lock();
        try {
            for (MainSelection sel : sels) {
                sel.add(tax);
            }
            Display.displayTotalDue(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager());
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    private static void handleRemoveTaxSelections(Store store, Iterable<MainSelection> sels) {
        Manager.getOrderManager().getOrderLock().lock();
        try {
            for (MainSelection sel : sels) {
                sel.removeAllExemptions();
            }
            Display.displayTotalDue(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager());
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Returns true as soon as one of these is found: an enabled store preparation group, an
     * enabled recipe preparation group, an enabled menu additional ingredient not in the recipe,
     * or an enabled recipe ingredient that is optional or modifiable.
     */
    private static boolean isModifiable(Store store, Menu menu, Selection s) {
        Recipe recipe = (Recipe)s.getRecipe();
        boolean modifiable = false;
        Enumeration en = store.getPreparationGroups(true);
        while (!modifiable && en.hasMoreElements()) {
            modifiable = !((com.selnoto.touchscreen.PreparationGroup)en.nextElement()).isDisabled();
        }
        if (!modifiable) {
            Enumeration<PreparationGroup> pgs = s.getRecipe().getPreparationGroups();
            while (!modifiable && pgs.hasMoreElements()) {
                modifiable = !((com.selnoto.touchscreen.PreparationGroup)pgs.nextElement()).isDisabled();
            }
        }
        if (!modifiable) {
            if (menu != null) {
                Enumeration ais = menu.getAdditionalIngredients();
                while (!modifiable && ais.hasMoreElements()) {
                    AdditionalIngredient ai = (AdditionalIngredient)ais.nextElement();
                    com.selnoto.touchscreen.Ingredient i = ai.getIngredient();
                    modifiable = !ai.isDisabled() && !s.getRecipe().contains(i);
                }
            }
        }
        if (!modifiable) {
            Iterator<Ingredient> it = recipe.getIngredients().iterator();
            while (!modifiable && it.hasNext()) {
                Ingredient i = it.next();
                modifiable = !i.isDisabled() && (!recipe.isRequired(i) || recipe.isModifiable(i));
            }
        }
        return modifiable;

    }

    private static boolean allowTransfer(CustomerOrder order) {
        // Transfer is allowed when there are no payments, when the order's server holds
        // ONLINE_ORDER_USER, or when the order has an "api" description. Otherwise it is allowed
        // only when every payment is of type 10.
        boolean allow = order.getPaymentCount() == 0 || (order.getServer().isGranted(Manager.getStore(), "ONLINE_ORDER_USER") || order.getDescriptionValue("api") != null);
        if (!allow) {
            int cardPaid = 0;
            for (com.selnoto.Payment p : order.getPayments()) {
                if (p.getType() == 10) {
                    cardPaid++;
                }
            }
            allow = order.getPaymentCount() == cardPaid;
        }
        return allow;
    }

    public static ArrayList<MainSelection> getSelections(CustomerOrder order, RequestEventMessage req) {
        MappableMap mappable = (MappableMap)req.getMappable();
        ArrayList<MainSelection> sels = new ArrayList<MainSelection>();
        // Expects "selections" to be a list of selection ids. An absent or empty list, or one
        // whose first element is not a String, gives an empty result. Ids that are not found or
        // are not main selections are dropped.
        if (mappable != null && mappable.getMap().get("selections") != null && !((ArrayList<String>)mappable.getMap().get("selections")).isEmpty() && ((ArrayList<String>)mappable.getMap().get("selections")).get(0) instanceof String) {
            ArrayList<String> selIds = (ArrayList<String>)mappable.getMap().get("selections");
            for (String s : selIds) {
                Selection sel = order.getSelection(s, true);
                if (sel != null && sel instanceof MainSelection) {
                    sels.add((MainSelection)sel);
                }
            }
        }
        return sels;
    }

    protected static ArrayList<MainSelection> getSelections(Store store, CustomerOrder order, String kidFilter) {
        ArrayList<MainSelection> sels = new ArrayList<MainSelection>();
        order.getActiveSelections().forEach(s -> {
            String groupName = CustomerOrder.getGroupName(store, s);
            // A null kidFilter matches no selection.
            if(groupName.equals(kidFilter)) {
                sels.add(s);
            }
        });
        return sels;
    }

    protected static ArrayList<com.selnoto.touchscreen.Preparation> getPreparations(Store store, RequestEventMessage req) {
        MappableMap mappable = (MappableMap)req.getMappable();
        ArrayList<com.selnoto.touchscreen.Preparation> preps = new ArrayList<com.selnoto.touchscreen.Preparation>();
        if (mappable != null && mappable.getMap().get("preparations") != null) {
            ArrayList<String> prepIds = (ArrayList<String>)mappable.getMap().get("preparations");
            for (String s : prepIds) {
                // Ids must be decimal strings, and a non-numeric id throws NumberFormatException.
                // Unknown ids are skipped.
                com.selnoto.touchscreen.Preparation prep = (com.selnoto.touchscreen.Preparation)store.getPreparation(Long.parseLong(s));
                if(prep != null) {
                    preps.add(prep);
                }
            }
        }
        return preps;
    }

    protected static String getReason(RequestEventMessage req) {
        // Returns null when there is no payload or no "reason" entry.
        return req.getMappable() == null ? null : (String)((MappableMap)req.getMappable()).getMap().get("reason");
    }

}
