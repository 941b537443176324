/*
 * Turns one touchscreen UI selection into a priced MainSelection and adds it to the current
 * customer order, or to a combo when called recursively for combo parts. addSelection drives the
 * whole path: it builds the selection, checks stock, applies pricing rules, attaches preparations
 * with their taxes, and builds child selections. It then applies any submitted price or weight,
 * validates required preparation groups, sides and combo parts, commits the selection and adds
 * duplicate copies. Every step reports through one shared Status, and later steps run only while
 * it still reports success. Some failures carry a map that tells the UI what to prompt for,
 * together with the serialized selection.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.torberix.db.MappableMap;
import com.torberix.db.RemoteSerializableAdapter;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.ComboItem;
import com.valvaza.Item;
import com.valvaza.MainItem;
import com.valvaza.MainSelection;
import com.valvaza.OrderActivityLog;
import com.valvaza.PreparationGroup;
import com.valvaza.Section;
import com.valvaza.Selection;
import com.valvaza.Tax;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.rule.Rule;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.ComboGroup;
import com.valvaza.touchscreen.ComboSelection;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.EBeerSelection;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.Menu;
import com.valvaza.touchscreen.Recipe;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.SideItem;
import com.valvaza.touchscreen.SideSelection;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreManager;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.WineEmotionSelection;
import com.valvaza.touchscreen.rule.RuleManager;
import com.valvaza.touchscreen.rule.XForY;
import com.valvaza.touchscreen.ui.Preparation;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds only static helpers. The unqualified calls to duplicateSelection, checkRequiredSides,
 * checkComboSelection and the other addSelection overloads resolve to static methods inherited
 * from CustomerOrderRest.
 */
public class OrderRest extends CustomerOrderRest {

    /**
     * Returns the committed selection, or null after releasing it when any check fails; the reason
     * is then in status. adapter is the target container: a CustomerOrder for a top-level add, or
     * the parent ComboSelection when called recursively for a combo part.
     */
    private static MainSelection addSelection(UIRequestEventMessage message, Store store, Terminal terminal, User user, CustomerOrder customerOrder, RemoteSerializableAdapter adapter, Item item, Section section, Menu menu, com.valvaza.touchscreen.ui.Selection sel, boolean duplicate, Status status) throws Exception {
        ResourceBundle r = ValvaZa.getResourceBundle();
        // A missing seat or course in the request defaults to 1. The full requested quantity is
        // passed here, but the quantity is set again further down, either to sel.getQuantity() or
        // to 1 when copies are used instead.
        MainSelection selection = customerOrder.newSelection(item, store, menu, user, (sel.getSeat() == null) ? 1 : sel.getSeat(), (sel.getCourse() == null) ? 1 : sel.getCourse(), sel.getQuantity());
        Integer available = selection.getAvailable();
        // Quantities are compared in hundredths, matching the scale of getAvailable(). For
        // example, ordering 3 gives 300; if available is 250 the check below fails, and the
        // message reports 250 / 100 = 2 as the count still available.
        int selQuantity = 100 * sel.getQuantity();
        if (sel.getComment() != null)
            selection.setDescription(sel.getComment());
        // A combo submitted with no parts is filled with every main item of the combo at price 0.
        // Each part uses the same seat and course as the combo and a quantity of 1.
        if (item instanceof ComboItem && (sel.getSelections() == null || sel.getSelections().isEmpty())) {
            Enumeration e = ((ComboItem) item).getMainItems();
            while (e.hasMoreElements()) {
                MainItem mainItem = (MainItem) e.nextElement();
                MainSelection mainSelection = customerOrder.newSelection(mainItem, store, (Menu) store.getMenu(mainItem), user, (sel.getSeat() == null) ? 1 : sel.getSeat(), (sel.getCourse() == null) ? 1 : sel.getCourse(), 1);
                mainSelection.setPrice(0L);
                ((ComboSelection) selection).add(mainSelection);
            }
        }
        // The stock check is skipped entirely for orders of type -9 and for items with no
        // availability figure. This happens after the combo parts are attached, so release()
        // discards those parts together with the selection.
        if (customerOrder.getType() != -9 && available != null && available.intValue() < selQuantity) {
            String[] quantityArgs = { Integer.toString(available.intValue() / 100) };
            selection.release();
            status.setError(true);
            status.setStatus(new Status(true, 0, r.getString("QUANTITY_UNAVAILABLE", quantityArgs)));
        } else {
            // The selection charge rule exists only for MainItems. When it is present, the
            // quantity is split into separate lines instead of being raised on one line.
            Rule selectionChargeRule;
            if (item instanceof MainItem) {
                selectionChargeRule = store.getSelectionChargeRule((MainItem) item);
            } else {
                selectionChargeRule = null;
            }
            // Rules are applied before any preparations, sides or manual prices are attached. A
            // price set later through handleItemPrice therefore overrides whatever the rules
            // computed.
            RuleManager.apply(store, selection);
            // Number of additional copies to add as duplicates instead of raising the quantity
            Integer extra = null;
            if (adapter instanceof CustomerOrder && (selectionChargeRule != null || Configuration.getBooleanParam("USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE"))) {
                // Splitting happens only for top-level adds. For example, a quantity of 3 gives
                // extra = 2: the selection is committed with quantity 1 and then duplicated twice,
                // producing three lines of quantity 1 each.
                extra = sel.getQuantity() - 1;
                if (selectionChargeRule != null) {
                    customerOrder.add(selectionChargeRule, selection);
                    // With grouping on, the selection becomes the head of its own selection group,
                    // using its own remote id as the group id. The duplicates made below copy this
                    // id, so the price and weight helpers later update all of them together.
                    if (selectionChargeRule instanceof XForY && ((XForY) selectionChargeRule).isGroupItems())
                        selection.setSelectionGroupRemoteId(selection.getRemoteId());
                }
            } else {
                // Without splitting, the full quantity goes on this one line. This is always the
                // case for combo parts, whose adapter is not a CustomerOrder.
                selection.setQuantity(sel.getQuantity());
            }
            if (sel.getPreparations() != null)
                for (Iterator<Preparation> i = sel.getPreparations().iterator(); i.hasNext(); ) {
                    // Preparation ids from the request are resolved against the store. The charge
                    // and each tax amount depend on the item, section and menu context.
                    com.valvaza.touchscreen.Preparation preparation = (com.valvaza.touchscreen.Preparation) store.getPreparation(i.next().getId());
                    selection.add(preparation, preparation.getCharge(item, section, menu).longValue());
                    for (Tax t : preparation.getTaxAmounts()) {
                        Long taxAmount = preparation.getTaxAmount(item, section, menu, t);
                        // A tax that yields null for this context has any existing amount for that
                        // preparation removed instead of being left in place.
                        if (taxAmount != null) {
                            selection.addTaxAmount(preparation, customerOrder.getTax(t.getName()), taxAmount.longValue());
                        } else {
                            selection.removeTaxAmount(preparation, customerOrder.getTax(t.getName()));
                        }
                    }
                }
            if (sel.getSelections() != null)
                for (Iterator<com.valvaza.touchscreen.ui.Selection> i = sel.getSelections().iterator(); i.hasNext(); ) {
                    com.valvaza.touchscreen.ui.Selection s = i.next();
                    // For a combo, each submitted part is built by a recursive call with the combo
                    // as adapter and duplicate set to true. That call does its own stock check,
                    // preparations and price handling, and errors from it land in the same status.
                    if (selection instanceof ComboSelection) {
                        MainItem childItem = (MainItem) store.getItem(s.getItem());
                        Menu childMenu = (Menu) store.getMenu(childItem);
                        MainSelection childSelection = addSelection(message, store, terminal, user, customerOrder, selection, childItem, childMenu.getSection(childItem), childMenu, s, true, status);
                        // A part chosen from a combo group is charged that group's addition price
                        // for the item. A part with no ref id costs nothing extra. When the
                        // recursive call fails, childSelection is null and is left untouched.
                        if (status.isSuccess())
                            if (s.getRefId() != null) {
                                ComboGroup comboGroup = (ComboGroup) store.getComboGroup(s.getRefId());
                                childSelection.setRefId(s.getRefId());
                                childSelection.setPrice(comboGroup.getAdditionPrice(childItem));
                            } else {
                                childSelection.setPrice(0L);
                            }
                    } else {
                        SideSelection sideSelection;
                        SideItem sideItem = (SideItem) store.getItem(s.getItem());
                        // An existing side for the same side item is reused, so submitting it
                        // again updates its quantity and adds preparations instead of creating a
                        // second side line.
                        MainSelection.Side side = selection.getSide(sideItem);
                        if (side == null) {
                            sideSelection = customerOrder.newSideSelection(selection, sideItem, (Menu) store.getMenu(s.getMenu()), user);
                            selection.add(sideSelection);
                        } else {
                            sideSelection = (SideSelection) side.getSelection();
                        }
                        sideSelection.setQuantity(s.getQuantity());
                        if (s.getPreparations() != null)
                            for (Iterator<Preparation> i1 = s.getPreparations().iterator(); i1.hasNext(); ) {
                                com.valvaza.touchscreen.Preparation preparation = (com.valvaza.touchscreen.Preparation) store.getPreparation(i1.next().getId());
                                // Side preparations are priced with the side item, but with the
                                // section and menu of the main selection.
                                sideSelection.add(preparation, preparation.getCharge(sideItem, section, menu).longValue());
                                for (Tax t : preparation.getTaxAmounts()) {
                                    Long taxAmount = preparation.getTaxAmount(sideItem, section, menu, t);
                                    if (taxAmount != null) {
                                        sideSelection.addTaxAmount(preparation, customerOrder.getTax(t.getName()), taxAmount.longValue());
                                    } else {
                                        sideSelection.removeTaxAmount(preparation, customerOrder.getTax(t.getName()));
                                    }
                                }
                            }
                    }
                }
            if (sel.getName() != null) {
                selection.setName(sel.getName());
            }
            // A submitted price or weight is applied directly. A sold-by-weight or open-price item
            // submitted without one fails with a prompt map. The map carries the serialized
            // selection and its remote id, so the UI can resubmit once the user has entered the
            // missing value.
            if (sel.getPrice() != null || sel.getWeight() != null) {
                if (sel.getPrice() != null && sel.getWeight() != null) {
                    handleItemPriceAndWeight(message, store, terminal, selection, sel.getPrice().longValue(), sel.getWeight().intValue(), sel.isWeightManual());
                } else if (sel.getPrice() != null) {
                    handleItemPrice(message, store, terminal, selection, sel.getPrice().longValue());
                } else if (sel.getWeight() != null) {
                    handleWeight(message, store, selection, sel.getWeight().intValue(), sel.isWeightManual());
                }
            } else if (item.useScale()) {
                Map<String, Object> errorSetup = new HashMap<String, Object>();
                errorSetup.put("useScale", Boolean.valueOf(true));
                errorSetup.put("selection", (new com.valvaza.touchscreen.ui.Selection(store, Manager.getOrderBackupManager(), selection, new ArrayList<Selection>(), new ArrayList<String>(), Boolean.parseBoolean(store.getParam("SEAT_VIEW")), Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null)).write(new MappingFactoryAdapter(store, store, store), false));
                errorSetup.put("selectionRemoteId", selection.getRemoteId());
                status.setError(true);
                status.setStatus(new MappableMap((Map) errorSetup));
            } else if (item.promptForPrice()) {
                Map<String, Object> errorSetup = new HashMap<String, Object>();
                errorSetup.put("promptForPrice", Boolean.valueOf(true));
                errorSetup.put("selection", (new com.valvaza.touchscreen.ui.Selection(store, Manager.getOrderBackupManager(), selection, new ArrayList<Selection>(), new ArrayList<String>(), Boolean.parseBoolean(store.getParam("SEAT_VIEW")), Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null)).write(new MappingFactoryAdapter(store, store, store), false));
                errorSetup.put("selectionRemoteId", selection.getRemoteId());
                status.setError(true);
                status.setStatus(new MappableMap((Map) errorSetup));
            }
            // Validation of required preparation groups, sides and combo parts runs only for
            // top-level adds. The selection is committed only after all checks pass.
            if (status.isSuccess()) {
                if (adapter instanceof CustomerOrder)
                    checkRequired(store, item, section, menu, selection, selection, sel, sel, status);
                if (status.isSuccess()) {
                    // The quantity is reset to 1 just before committing, because the extra copies
                    // supply the rest of the requested quantity.
                    if (extra != null)
                        selection.setQuantity(1);
                    if (adapter instanceof CustomerOrder) {
                        // The duplicate flag is passed on inverted. Top-level adds pass false, so
                        // true reaches the add; combo parts pass true, so false is used.
                        addSelection(store, customerOrder, selection, true, !duplicate, status);
                    } else {
                        addSelection((ComboSelection) adapter, selection, !duplicate);
                    }
                    if (extra != null)
                        for (int quantity = 0; quantity < extra.intValue(); quantity++) {
                            MainSelection copy = duplicateSelection(message, store, selection, status);
                            if (copy == null)
                                break;
                            copy.setSelectionGroupRemoteId(selection.getSelectionGroupRemoteId());
                        }
                    // The activity reports the originally requested quantity, not the quantity of
                    // 1 left on a split line.
                    Manager.fireAddItemActivity(selection, sel.getQuantity(), store, terminal, user, true);
                    return selection;
                }
                // A failure in the required checks releases the selection before anything has been
                // added to the order or combo.
                selection.release();
            } else {
                selection.release();
            }
        }
        return null;
    }

    /**
     * Applies a submitted price together with a measured weight while holding the order lock, so
     * the price change and its log entry see a consistent order. Nothing happens when both already
     * match.
     */
    private static void handleItemPriceAndWeight(UIRequestEventMessage message, Store store, Terminal terminal, MainSelection selection, long price, int weight, boolean weightManual) throws Exception {
        User user = Manager.getUser();
        User byUser = message.getForcedByUser(store);
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (selection.getPrice() != price || selection.getMultiplier() != weight) {
                // For a grouped selection, every member of the group is updated. In this branch
                // the weight is only considered when the price did not differ.
                if (selection.hasSelectionGroupRemoteId()) {
                    Enumeration<MainSelection> sele = order.getSelectionGroup(selection.getSelectionGroupRemoteId()).elements();
                    while (sele.hasMoreElements()) {
                        MainSelection ss = sele.nextElement();
                        // The old charge is captured before setPrice, so the log entry records
                        // both the value before and the value after the change.
                        long oldPrice = ss.getCharge();
                        if (selection.getPrice() != price) {
                            ss.setPrice(price);
                            order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), (byUser == null) ? -1L : byUser.getId(), 6, ss
                                    .getQuantity(), ss.getQuantity(), oldPrice, ss.getCharge(), ss.getNameIncludingMultiplierAndPrefix(), ""));
                            Manager.fireActivity(new ActivityEvent(41, ss, user));
                        } else if (selection.getMultiplier() != weight) {
                            ((com.valvaza.touchscreen.MainSelection) selection).setWeight(store, user, weight, weightManual);
                        }
                    }
                } else {
                    // For an ungrouped selection, price and weight are handled independently, so
                    // both can change in one call. Only the price change is logged here.
                    if (selection.getPrice() != price) {
                        long oldPrice = selection.getCharge();
                        selection.setPrice(price);
                        OrderActivityLog orderActivityLog = new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), (byUser == null) ? -1L : byUser.getId(), 6, selection
                                .getQuantity(), selection.getQuantity(), oldPrice, selection.getCharge(), selection.getNameIncludingMultiplierAndPrefix(), "");
                        order.add(orderActivityLog);
                        Manager.fireActivity(new ActivityEvent(41, selection, user));
                    }
                    if (selection.getMultiplier() != weight)
                        ((com.valvaza.touchscreen.MainSelection) selection).setWeight(store, user, weight, weightManual);
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Applies a manually entered price under the order lock and logs each changed line. It is a
     * no-op when the relevant price already equals the new one.
     */
    private static void handleItemPrice(UIRequestEventMessage message, Store store, Terminal terminal, MainSelection selection, long price) throws Exception {
        User user = Manager.getUser();
        User byUser = message.getForcedByUser(store);
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            // For these two selection types, the price lives in the set charge rather than in the
            // price, so the comparison, update and log all use getSetCharge().
            if (selection instanceof WineEmotionSelection || selection instanceof EBeerSelection) {
                if (selection.getSetCharge().longValue() != price)
                    if (selection.hasSelectionGroupRemoteId()) {
                        // For a grouped selection, every member gets the new set charge and its
                        // own log entry and activity event, even if a member already had that
                        // value.
                        Enumeration<MainSelection> sele = order.getSelectionGroup(selection.getSelectionGroupRemoteId()).elements();
                        while (sele.hasMoreElements()) {
                            MainSelection ss = sele.nextElement();
                            long oldPrice = ss.getSetCharge();
                            ss.setSetCharge(price);
                            OrderActivityLog orderActivityLog = new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), (byUser == null) ? -1L : byUser.getId(), 6, ss
                                    .getQuantity(), ss.getQuantity(), oldPrice, ss.getSetCharge().longValue(), ss.getNameIncludingMultiplierAndPrefix(), "");
                            order.add(orderActivityLog);
                            Manager.fireActivity(new ActivityEvent(41, ss, user));
                        }
                    } else {
                        long oldPrice = selection.getSetCharge();
                        selection.setSetCharge(price);
                        OrderActivityLog orderActivityLog = new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), (byUser == null) ? -1L : byUser.getId(), 6, selection.getQuantity(), selection
                                .getQuantity(), oldPrice, selection.getSetCharge().longValue(), selection.getNameIncludingMultiplierAndPrefix(), "");
                        order.add(orderActivityLog);
                        Manager.fireActivity(new ActivityEvent(41, selection, user));
                    }
            } else if (selection.getPrice() != price) {
                if (selection.hasSelectionGroupRemoteId()) {
                    Enumeration<MainSelection> sele = order.getSelectionGroup(selection.getSelectionGroupRemoteId()).elements();
                    while (sele.hasMoreElements()) {
                        MainSelection ss = sele.nextElement();
                        long oldPrice = ss.getCharge();
                        ss.setPrice(price);
                        OrderActivityLog orderActivityLog = new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), (byUser == null) ? -1L : byUser.getId(), 6, ss
                                .getQuantity(), ss.getQuantity(), oldPrice, ss.getCharge(), ss.getNameIncludingMultiplierAndPrefix(), "");
                        order.add(orderActivityLog);
                        Manager.fireActivity(new ActivityEvent(41, ss, user));
                    }
                } else {
                    long oldPrice = selection.getCharge();
                    selection.setPrice(price);
                    OrderActivityLog orderActivityLog = new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), (byUser == null) ? -1L : byUser.getId(), 6, selection
                            .getQuantity(), selection.getQuantity(), oldPrice, selection.getCharge(), selection.getNameIncludingMultiplierAndPrefix(), "");
                    order.add(orderActivityLog);
                    Manager.fireActivity(new ActivityEvent(41, selection, user));
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Applies a weight under the order lock to the selection or to every member of its selection
     * group. Unlike the price paths, it writes no activity log here.
     */
    private static void handleWeight(UIRequestEventMessage message, Store store, MainSelection selection, int weight, boolean weightManual) {
        User user = Manager.getUser();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            if (selection.hasSelectionGroupRemoteId()) {
                Enumeration<MainSelection> sele = order.getSelectionGroup(selection.getSelectionGroupRemoteId()).elements();
                while (sele.hasMoreElements()) {
                    MainSelection ss = sele.nextElement();
                    ((com.valvaza.touchscreen.MainSelection) ss).setWeight(store, user, weight, weightManual);
                }
            } else {
                ((com.valvaza.touchscreen.MainSelection) selection).setWeight(store, user, weight, weightManual);
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

    /**
     * Runs the three validations in order and stops at the first failure, since each later check
     * is guarded by status.isSuccess(). The side check is skipped entirely when the menu offers no
     * side items.
     */
    private static boolean checkRequired(Store store, Item item, Section section, Menu menu, Selection baseSelection, Selection selection, com.valvaza.touchscreen.ui.Selection sel, com.valvaza.touchscreen.ui.Selection parentSelection, Status status) {
        checkRequiredPreparationGroups(store, item, section, menu, baseSelection, selection, sel, parentSelection, status);
        if (status.isSuccess() && selection instanceof MainSelection && menu.getSideItemCount() != 0)
            checkRequiredSides(store, item, (MainSelection) selection, parentSelection, status);
        if (status.isSuccess() && selection instanceof ComboSelection)
            checkComboSelection(store, (ComboSelection) selection, parentSelection, status);
        return status.isSuccess();
    }

    /**
     * Copies the preparation groups recorded on an earlier submission onto a rebuilt UI selection,
     * recursing into children. Children are paired by position and copied only when the items at
     * the same index match. For example, new children [A, B] against previous [A, C] copy into A
     * only. Nothing is copied when previousSelection is null.
     */
    private static void populatePreparationGroups(com.valvaza.touchscreen.ui.Selection newSelection, com.valvaza.touchscreen.ui.Selection previousSelection) {
        if (previousSelection != null) {
            newSelection.setPreparationGroups(previousSelection.getPreparationGroups());
            if (newSelection.getSelections() != null && previousSelection.getSelections() != null) {
                int i = 0;
                for (Iterator<com.valvaza.touchscreen.ui.Selection> iterator = newSelection.getSelections().iterator(); iterator.hasNext(); ) {
                    com.valvaza.touchscreen.ui.Selection s = iterator.next();
                    if (i < previousSelection.getSelections().size() && s.getItem().equals(((com.valvaza.touchscreen.ui.Selection) previousSelection.getSelections().get(i)).getItem()))
                        populatePreparationGroups(s, (com.valvaza.touchscreen.ui.Selection) previousSelection.getSelections().get(i));
                    i++;
                }
            }
        }
    }

    /**
     * Reports the first required preparation group the selection is missing, then recurses into
     * the active sides of a main selection. Returns true only if status is still successful
     * afterwards.
     */
    private static boolean checkRequiredPreparationGroups(Store store, Item item, Section section, Menu menu, Selection baseSelection, Selection selection, com.valvaza.touchscreen.ui.Selection sel, com.valvaza.touchscreen.ui.Selection parentSelection, Status status) {
        Recipe recipe = (Recipe) selection.getRecipe();
        if (recipe != null) {
            Enumeration<PreparationGroup> groups = recipe.getPreparationGroups();
            while (groups.hasMoreElements()) {
                com.valvaza.touchscreen.PreparationGroup pg = (com.valvaza.touchscreen.PreparationGroup) groups.nextElement();
                // A required group is skipped when the submitted parent already lists its id among
                // its preparation groups. This lets the UI mark a prompted group as answered so
                // the same prompt is not raised again.
                if (recipe.isRequired(pg) && (parentSelection == null || parentSelection.getPreparationGroups() == null || !parentSelection.getPreparationGroups().contains(pg.getId())))
                    if ((selection instanceof SideSelection && !((SideSelection) selection).contains(pg)) || (selection instanceof MainSelection && !((MainSelection) selection).contains(pg))) {
                        MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
                        Map<String, Object> errorSetup = new HashMap<String, Object>();
                        // The prompt always serializes the top-level baseSelection, even when the
                        // missing group belongs to a side. The failing selection itself is
                        // identified by selectionRemoteId.
                        com.valvaza.touchscreen.ui.Selection s = new com.valvaza.touchscreen.ui.Selection(store, Manager.getOrderBackupManager(), baseSelection, new ArrayList<Selection>(), new ArrayList<String>(), Boolean.parseBoolean(store.getParam("SEAT_VIEW")), Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null);
                        // The groups already answered and the submitted weight are carried over
                        // into the rebuilt selection, so that resubmitting it does not prompt for
                        // them again.
                        if (sel != null) {
                            populatePreparationGroups(s, sel);
                            s.setWeight(sel.getWeight());
                            s.setWeightManual(sel.isWeightManual());
                        } else if (parentSelection != null && baseSelection instanceof MainSelection &&
                                selection instanceof SideSelection) {
                            // Without a submitted selection, the parent's groups are placed on the
                            // matching child of the rebuilt UI selection. That child is found at
                            // the same index as the side within the base selection; an index of -1
                            // leaves it unchanged.
                            int index = ((MainSelection) baseSelection).indexOf(selection.getRemoteId());
                            if (index != -1) {
                                Object object = s.getSelections().get(index);
                                if (object != null)
                                    ((com.valvaza.touchscreen.ui.Selection) object).setPreparationGroups(parentSelection.getPreparationGroups());
                            }
                        }
                        errorSetup.put("promptForPreparationGroup", (new com.valvaza.touchscreen.ui.PreparationGroup(item, section, menu, pg)).write(adapter, false));
                        errorSetup.put("selection", s.write(adapter, false));
                        errorSetup.put("selectionRemoteId", selection.getRemoteId());
                        status.setError(true);
                        status.setStatus(new MappableMap((Map) errorSetup));
                        // Only one missing group is reported per call; the prompt map in status
                        // describes the group and the selection.
                        break;
                    }
            }
        }
        // Sides are checked only after the selection itself passed. Each side is checked with the
        // same baseSelection, so any prompt still serializes the whole top-level selection.
        if (status.isSuccess() && selection instanceof MainSelection) {
            Iterator<MainSelection.Side> i = ((MainSelection) selection).getActiveSides().iterator();
            while (i.hasNext()) {
                MainSelection.Side side = i.next();
                // Look up the submitted sub-selection matching this side by menu and item
                checkRequiredPreparationGroups(store, menu.getSideItem(side.getSelection().getRecipe()), section, menu, baseSelection, side.getSelection(), sel, (parentSelection != null && parentSelection.getSelections() != null) ? parentSelection
                                .getSelections().stream().filter(p -> (p.getMenu() == side.getSelection().getMenuId() && p.getItem() != null && p.getItem()
                                        .longValue() == side.getSelection().getItem(store, false, false).getId())).findFirst().orElse(null) : null, status);
                // The loop stops at the first side that fails, so status holds a single prompt.
                if (status.isError())
                    break;
            }
        }
        // The result mirrors the shared status, which may already have been set to an error by an
        // earlier check or by a recursive call.
        return status.isSuccess();
    }
}
