package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.ComboItem;
import com.selnoto.Item;
import com.selnoto.MainItem;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.Section;
import com.selnoto.Selection;
import com.selnoto.Tax;
import com.selnoto.db.MappableMap;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.rule.Rule;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.ComboGroup;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.SideItem;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.rule.RuleManager;
import com.selnoto.touchscreen.rule.XForY;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class OrderRest extends CustomerOrderRest {
    /**
     * Builds a MainSelection from a UI selection and adds it to the order, or to the parent combo
     * when nested is true. Combo components are built through recursive calls. Returns null after
     * releasing the new selection whenever status ends up with an error; callers must check status
     * before using the result.
     */
    private static MainSelection addSelection(UIRequestEventMessage message, Store store,
            Terminal terminal, User user, CustomerOrder order,
            RemoteSerializableAdapter adapter, Item item, Section section, Menu menu, 
            com.selnoto.touchscreen.ui.Selection selection, boolean nested, Status status) throws Exception {
        ResourceBundle l10n = Selnoto.getResourceBundle();
        // Seat and course default to 1 when the UI leaves them null.
        MainSelection sel = 
                order.newSelection(
                        item, 
                        store,
                        menu,
                        user, 
                        selection.getSeat() == null ? 1 : selection.getSeat(), 
                        selection.getCourse() == null ? 1 : selection.getCourse(),
                        selection.getQuantity());
        Integer available = sel.getAvailable();
        // Availability is compared in hundredths of a unit. For example, a quantity of 3 becomes
        // 300, so an available value of 250 is refused, and the message reports 250 / 100 = 2
        // because integer division truncates.
        int qty = selection.getQuantity() * 100;

        if(selection.getComment() != null) {
            sel.setDescription(selection.getComment());
        }

        // Create (empty) sub-selections for each possible components of a combo
        if(item instanceof ComboItem && (selection.getSelections() == null || selection.getSelections().isEmpty())) {
            Enumeration<MainItem> items = ((ComboItem)item).getMainItems();
            while(items.hasMoreElements()) {
                MainItem subitem = items.nextElement();
                MainSelection subsel = 
                        order.newSelection(
                                subitem, 
                                store, 
                                (Menu)store.getMenu(subitem), 
                                user, 
                                selection.getSeat() == null ? 1 : selection.getSeat(), 
                                selection.getCourse() == null ? 1 : selection.getCourse(),
                                1);
                subsel.setPrice(0L);
                subsel.setPriceCash(0L);
                ((ComboSelection)sel).add(subsel);
            }
        }
        
        // Refuse a quantity above the available one
        if(order.getType() != -9) {
            if(available != null && available < qty) {
                String params[] = new String[1];
                params[0] = Integer.toString(available/ 100);
                // The selection was already created by newSelection, so it is released before
                // returning null.
                sel.release();
                status.setError(true);
                status.setStatus(new Status(true, 0, 
                        l10n.getString("QUANTITY_UNAVAILABLE", params)));
                return null;
            }
        }

        Rule rule = null;
        if(item instanceof MainItem) {
            rule = store.getSelectionChargeRule((MainItem)item);
        }
        RuleManager.apply(store, sel);
        Integer duplicateQty = null;


        // Duplicate mode is used only at the top level (adapter is the order itself), when the
        // item has a selection charge rule or the configuration flag is set. In this mode the
        // selection is added with quantity 1, and duplicateQty copies are made afterwards. For
        // example, a quantity of 4 gives 1 + 3 copies; a quantity of 1 or less gives no copies.
        if(adapter instanceof CustomerOrder
                && (rule != null || Configuration.getBooleanParam("USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE"))) {
            duplicateQty = selection.getQuantity()-1;
            if(rule != null) {
                order.add(rule, sel);
                if(rule instanceof XForY && ((XForY)rule).isGroupItems()) {
                    // The group id is the selection's own remote id. The copies made later get the
                    // same id, which lets the price handlers update the whole group at once.
                    sel.setSelectionGroupRemoteId(sel.getRemoteId());
                }
            }
        } else {
            // Outside duplicate mode, the full quantity stays on a single selection.
            sel.setQuantity(selection.getQuantity());
        }
        
        addPreparations(order, sel, selection, store, menu, section, item);
        
        
        if(selection.getSelections() != null) {
            // When sel is a combo, each entry is a component built recursively with the combo as
            // its adapter. Otherwise each entry is a side item of sel.
            for(com.selnoto.touchscreen.ui.Selection s : selection.getSelections()) {
                if(sel instanceof ComboSelection) {
                    MainItem mainItem = (MainItem)store.getItem(s.getItem());
                    Menu mainItemMenu = (Menu)store.getMenu(mainItem);
                    Section mainItemSection = mainItemMenu.getSection(mainItem);
                    MainSelection mainSel = 
                            addSelection(message, store, terminal, user, order, 
                                    sel, mainItem, 
                                    mainItemSection, mainItemMenu, s, true, status);
                    // The shared status is checked before touching mainSel, because a failed
                    // recursive call returns null.
                    if(status.isSuccess()) {
                        mainSel.removeAllTaxAmounts();
                        mainSel.removeAllTaxAmountsCash();
                        mainSel.removeAllTaxAmountsCredit();
                        // A component tied to a combo group takes that group's addition price and
                        // addition taxes for the item. A component without one is free. Its
                        // regular taxes were cleared just above in both cases.
                        if(s.getRefId() != null) {
                            ComboGroup g = (ComboGroup)store.getComboGroup(s.getRefId());
                            mainSel.setRefId(s.getRefId());
                            mainSel.setPrice(g.getAdditionPrice(mainItem));
                            mainSel.setPriceCash(g.getAdditionPrice(mainItem));
                            mainSel.setPriceCredit(g.getAdditionPriceCredit(mainItem));
                            for(Tax tax : g.getAdditionTaxAmounts(mainItem)) {
                                Long value = g.getAdditionTaxAmount(mainItem, tax);
                                if(value != null) {
                                    mainSel.addAdditionTaxAmount(order.getTax(tax.getName()), value);
                                    mainSel.addAdditionTaxAmountCash(order.getTax(tax.getName()), value);
                                }
                            }
                            for(Tax tax : g.getAdditionTaxAmountsCredit(mainItem)) {
                                Long value = g.getAdditionTaxAmountCredit(mainItem, tax);
                                if(value != null) {
                                    mainSel.addAdditionTaxAmountCredit(order.getTax(tax.getName()), value);
                                }
                            }
                        } else {
                            mainSel.setPrice(0L);
                            mainSel.setPriceCash(0L);
                        }
                    }
                } else {
                    SideItem sItem = (SideItem)store.getItem(s.getItem());
                    // An existing side for the same item is reused, and its quantity is
                    // overwritten rather than added to.
                    MainSelection.Side ss = sel.getSide(sItem);
                    SideSelection sideSel;
                    if(ss == null) {
                        sideSel = order.newSideSelection(sel, sItem, (Menu)store.getMenu(s.getMenu()),  user);
                        sel.add(sideSel);
                    } else {
                        sideSel = (SideSelection)ss.getSelection();
                    }
                    sideSel.setQuantity(s.getQuantity());
                    
                    // Side preparations are charged against the parent item, section and menu, not
                    // the side item.
                    addPreparations(order, sideSel, s, store, menu, section, item);

                }
            }
        }

        if(selection.getName() != null) {
            sel.setName(selection.getName());
        }
        if(selection.getPrice() != null && selection.getWeight() != null) {
            handleItemPriceAndWeight(message, store, terminal, sel, 
                    selection.getPrice(), 
                    selection.getPriceCash(), 
                    selection.getPriceCredit(),
                        selection.getWeight(), 
                        selection.isWeightManual());
        } else if(selection.getPrice() != null) {
            handleItemPrice(message, store, terminal, sel, 
                    selection.getPrice(), 
                    selection.getPriceCash(), 
                    selection.getPriceCredit());
        } else if(selection.getWeight() != null) {
            handleWeight(message, store, sel, selection.getWeight(), selection.isWeightManual());
        } else {
            // When neither price nor weight was sent, scale items and prompt-for-price items set
            // an error status. The status carries the serialized selection and its remote id, so
            // the UI can ask for the missing value. The check at the next step then releases the
            // selection. Prompting for price happens only at the top level.
            if(item.useScale()) {
                Map<String, Object> map = new HashMap<String, Object>();
                MappingFactoryAdapter pa = new MappingFactoryAdapter(store, store, store);
                map.put("useScale", true);
                map.put("selection", 
                        new com.selnoto.touchscreen.ui.Selection(store, null, null, Manager.getOrderBackupManager(), 
                                sel, new ArrayList<Selection>(), new ArrayList<String>(),
                                Boolean.parseBoolean(store.getParam("SEAT_VIEW")),
                                Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null).write(pa, false));
                map.put("selectionRemoteId", sel.getRemoteId());
                status.setError(true);
                status.setStatus(new MappableMap(map));
            } else if(item.promptForPrice() && adapter instanceof CustomerOrder) {
                Map<String, Object> map = new HashMap<String, Object>();
                MappingFactoryAdapter pa = new MappingFactoryAdapter(store, store, store);
                map.put("promptForPrice", true);
                map.put("selection", 
                        new com.selnoto.touchscreen.ui.Selection(store, null, null, Manager.getOrderBackupManager(), 
                                sel, new ArrayList<Selection>(), new ArrayList<String>(),
                                Boolean.parseBoolean(store.getParam("SEAT_VIEW")),
                                Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null).write(pa, false));
                map.put("selectionRemoteId", sel.getRemoteId());
                status.setError(true);
                status.setStatus(new MappableMap(map));
            }
        }
        // Any error from the price or weight handlers, or from the prompts above, discards the
        // selection here.
        if(!status.isSuccess()) {
            sel.release();
            return null;
        }
        
        if(adapter instanceof CustomerOrder) {
            // Required-choice checks run only for top-level selections; nested components are
            // checked through their parent.
            checkRequired(store, item, section, menu, sel, sel, selection, selection, status);
        }
            
        if(status.isSuccess()) {
            if(duplicateQty != null) {
                // Quantity is forced to 1 only after the required checks ran with the requested
                // quantity.
                sel.setQuantity(1);
            }
            if(adapter instanceof CustomerOrder) {
                addSelection(store, order, sel, true, !nested, status);
            } else {
                // In a nested call the adapter is the parent ComboSelection passed by the
                // recursive call above.
                addSelection(store, (ComboSelection) adapter, sel, !nested);
            }
            if(duplicateQty != null) {
                for(int i = 0;i < duplicateQty;i++) {
                    // Copying stops at the first failure. Copies already made stay in the order.
                    MainSelection nsel = duplicateSelection(message, store, sel, status);
                    if(nsel == null) {
                        break;
                    } else {
                        // Each copy joins the original's group so later price changes reach it.
                        nsel.setSelectionGroupRemoteId(sel.getSelectionGroupRemoteId());
                    }
                }
            }
            // One activity is fired for the requested quantity, not one per copy.
            Manager.fireAddItemActivity(sel, selection.getQuantity(), store, terminal, user, true);
        } else {
            sel.release();
            return null;
        }


        return sel;
    }

    /**
     * Adds each requested preparation with its charge for this item, section and menu. The cash
     * charge uses the same value as the regular charge.
     */
    private static void addPreparations(CustomerOrder order, Selection sel, com.selnoto.touchscreen.ui.Selection selection, Store store, Menu menu, Section section, Item item) {
        if(selection.getPreparations() != null) {
            for(com.selnoto.touchscreen.ui.Preparation p : selection.getPreparations()) {
                com.selnoto.touchscreen.Preparation pr = (com.selnoto.touchscreen.Preparation)store.getPreparation(p.getId());
                sel.add(pr, pr.getCharge(item, section, menu), pr.getCharge(item, section, menu), pr.getChargeCredit(item, section, menu));
                for(Tax tax : pr.getTaxAmounts()) {
                    Long value = pr.getTaxAmount(item, section, menu, tax);
                    // A null tax amount removes any amount already stored for this preparation and
                    // tax, so a stale value does not remain.
                    if(value != null) {
                        sel.addTaxAmount(pr, order.getTax(tax.getName()), value);
                        sel.addTaxAmountCash(pr, order.getTax(tax.getName()), value);
                    } else {
                        sel.removeTaxAmount(pr, order.getTax(tax.getName()));
                        sel.removeTaxAmountCash(pr, order.getTax(tax.getName()));
                    }
                }
                for(Tax tax : pr.getTaxAmountsCredit()) {
                    Long value = pr.getTaxAmountCredit(item, section, menu, tax);
                    if(value != null) {
                        sel.addTaxAmountCredit(pr, order.getTax(tax.getName()), value);
                    } else {
                        sel.removeTaxAmountCredit(pr, order.getTax(tax.getName()));
                    }
                }
            }
        }
    }


    /**
     * Builds a SacoaSelection directly from UI values, with no catalog item, availability check or
     * rules. It is added to the order before addSelection runs.
     */
    private static MainSelection addSacoaSelection(UIRequestEventMessage message, 
            Store store, Terminal terminal, User user, CustomerOrder order, 
            RemoteSerializableAdapter adapter, com.selnoto.touchscreen.ui.Selection selection, Status status) throws Exception {
        Selnoto.getResourceBundle();
        SacoaSelection sel = new SacoaSelection(order); 
        Manager.getOrderManager().initSelection(sel, true);

        // Only the text "true" (case-insensitive) enables this, because of Boolean.parseBoolean.
        // When enabled, each order tax is passed to addDefault.
        if(Boolean.parseBoolean(store.getParam("SACOA_TAX_EXEMPT"))) {
            for(com.selnoto.CustomerOrderTax t : order.getTaxes()) {
                sel.addDefault(t);
            }
        }
        if(selection.getComment() != null) {
            sel.setDescription(selection.getComment());
        }

        sel.setQuantity(selection.getQuantity());
        sel.setName(selection.getName());
        sel.setPrice(selection.getPrice());
        sel.setPriceCash(selection.getPriceCash());
        sel.setPriceCredit(selection.getPriceCredit());
        sel.setQuantity(selection.getQuantity());
        sel.setOrderedBy(user);
        // Seat is 0 here, while item selections default to seat 1.
        sel.setSeat(0);
        sel.setJsonData(selection.getJsonData());

        order.add(sel);
        addSelection(store, order, sel, true, false, status);
        Manager.fireAddItemActivity(sel, selection.getQuantity(), store, terminal, user, true);

        return sel;
    } 
    
    /**
     * Applies a new price and weight under the order lock, which is released in finally even if
     * logging or the weight update throws.
     */
    private static void handleItemPriceAndWeight(UIRequestEventMessage message, 
            Store store, Terminal terminal, MainSelection sel, long price, Long priceCash, 
            Long priceCredit, int weight, boolean manual) throws Exception {
        User user 			= Manager.getUser();
        User approvedBy 	= message.getForcedByUser(store);

        Manager.getOrderManager().getOrderLock().lock();
        try 
        {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            // Nothing is logged or changed unless the price or the weight actually differs.
            if(sel.getPrice() != price ||
               sel.getMultiplier() != weight
            ) 
            {
                // For a grouped selection, every member of the group gets the new price. Each
                // member gets its own activity log entry.
                if(sel.hasSelectionGroupRemoteId()) {
                    Enumeration<MainSelection> e = order.getSelectionGroup(sel.getSelectionGroupRemoteId()).elements();
                    while(e.hasMoreElements()) {
                        MainSelection s = e.nextElement();
                        // The old charge is read before the price changes so the log can record
                        // before and after.
                        long oldPrice = s.getCharge();
                        if(sel.getPrice() != price) {
                            s.setPrice(price);
                            // A null cash price falls back to the regular price. The credit price
                            // is stored as given, including null.
                            s.setPriceCash(priceCash == null ? price : priceCash);
                            s.setPriceCredit(priceCredit);
                            order.add(new OrderActivityLog(
                                    StoreManager.generateRemoteId(terminal),
                                    store,
                                    order.getId(), 
                                    terminal.getId(), 
                                    user.getId(), 
                                    approvedBy == null ? -1 : approvedBy.getId(), 
                                    6, 
                                    s.getQuantity(), 
                                    s.getQuantity(), 
                                    oldPrice, 
                                    s.getCharge(), 
                                    s.getNameIncludingMultiplierAndPrefix(), ""));
                            Manager.fireActivity(new ActivityEvent(41, s, user));
                        }
                        if(sel.getMultiplier() != weight) {
                            ((com.selnoto.touchscreen.MainSelection)sel).setWeight(store, user, weight, manual);
                        }
                    }
                } else {
                    long oldPrice = sel.getCharge();
                    if(sel.getPrice() != price) {
                        sel.setPrice(price);
                        sel.setPriceCash(priceCash == null ? price : priceCash);
                        sel.setPriceCredit(priceCredit);
                        order.add(new OrderActivityLog(
                                StoreManager.generateRemoteId(terminal),
                                store,
                                order.getId(), 
                                terminal.getId(), 
                                user.getId(), 
                                approvedBy == null ? -1 : approvedBy.getId(), 
                                6, 
                                sel.getQuantity(), 
                                sel.getQuantity(), 
                                oldPrice, 
                                sel.getCharge(), 
                                sel.getNameIncludingMultiplierAndPrefix(), ""));
                        Manager.fireActivity(new ActivityEvent(41, sel, user));
                    }
                    if(sel.getMultiplier() != weight) {
                        ((com.selnoto.touchscreen.MainSelection)sel).setWeight(store, user, weight, manual);
                    }
                }
            }
        } 
        finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }
    
    /**
     * Applies a new price under the order lock, logging and firing an activity for each selection
     * that changes.
     */
    private static void handleItemPrice(UIRequestEventMessage message, 
            Store store, Terminal terminal, MainSelection sel, 
            long price, Long priceCash, Long priceCredit) throws Exception {
        User user 			= Manager.getUser();
        User approvedBy 	= message.getForcedByUser(store);

        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder order = Manager.getOrderManager().getOrder();
            // These selection types keep the entered price in the set charge rather than the price
            // field.
            if(sel instanceof WineEmotionSelection || sel instanceof EBeerSelection) {
                // The cash and credit values are compared in both directions so that null on
                // either side counts as a difference. For example, a stored cash value of null
                // against an incoming 500 fails the first test and passes the second.
                boolean priceDiffers = (long)sel.getSetCharge() != price;
                if(!priceDiffers) {
                    priceDiffers = sel.getSetChargeCash() != null && 
                            !sel.getSetChargeCash().equals(priceCash);
                }
                if(!priceDiffers) {
                    priceDiffers = priceCash != null && 
                            !priceCash.equals(sel.getSetChargeCash());
                }
                if(!priceDiffers) {
                    priceDiffers = sel.getSetChargeCredit() != null && 
                            !sel.getSetChargeCredit().equals(priceCredit);
                }
                if(!priceDiffers) {
                    priceDiffers = priceCredit != null && 
                            !priceCredit.equals(sel.getSetChargeCredit());
                }
                if(priceDiffers) {
                    if(sel.hasSelectionGroupRemoteId()) {
                        Enumeration<MainSelection> e = order.getSelectionGroup(sel.getSelectionGroupRemoteId()).elements();
                        while(e.hasMoreElements()) {
                            // sel is reassigned to each group member in turn, so after the loop it
                            // refers to the last member.
                            sel = e.nextElement();
                            long oldPrice = sel.getSetCharge();
                            sel.setSetCharge(price);
                            sel.setSetChargeCash(priceCash == null ? price : priceCash);
                            sel.setSetChargeCredit(priceCredit);
                            order.add(new OrderActivityLog(
                                    StoreManager.generateRemoteId(terminal),
                                    store,
                                    order.getId(), 
                                    terminal.getId(), 
                                    user.getId(), 
                                    approvedBy == null ? -1 : approvedBy.getId(), 
                                    6, 
                                    sel.getQuantity(), 
                                    sel.getQuantity(), 
                                    oldPrice, 
                                    sel.getSetCharge(), 
                                    sel.getNameIncludingMultiplierAndPrefix(), ""));
                            Manager.fireActivity(new ActivityEvent(41, sel, user));
                        }
                    } else {
                        long oldPrice = sel.getSetCharge();
                        sel.setSetCharge(price);
                        sel.setSetChargeCash(priceCash == null ? price : priceCash);
                        sel.setSetChargeCredit(priceCredit);
                        order.add(new OrderActivityLog(
                                StoreManager.generateRemoteId(terminal),
                                store,
                                order.getId(), 
                                terminal.getId(), 
                                user.getId(), 
                                approvedBy == null ? -1 : approvedBy.getId(), 
                                6, 
                                sel.getQuantity(), 
                                sel.getQuantity(), 
                                oldPrice, 
                                sel.getSetCharge(), 
                                sel.getNameIncludingMultiplierAndPrefix(), ""));
                        Manager.fireActivity(new ActivityEvent(41, sel, user));
                    }
                }

            } else {
                // Same two-way null comparison as above, applied to price, cash price and credit
                // price.
                boolean priceDiffers = sel.getPrice() != price;
                if(!priceDiffers) {
                    priceDiffers = sel.getPriceCash() != null && 
                            !sel.getPriceCash().equals(priceCash);
                }
                if(!priceDiffers) {
                    priceDiffers = priceCash != null && 
                            !priceCash.equals(sel.getPriceCash());
                }
                if(!priceDiffers) {
                    priceDiffers = sel.getPriceCredit() != null && 
                            !sel.getPriceCredit().equals(priceCredit);
                }
                if(!priceDiffers) {
                    priceDiffers = priceCredit != null && 
                            !priceCredit.equals(sel.getPriceCredit());
                }
                if(priceDiffers) {
                    if(sel.hasSelectionGroupRemoteId()) {
                        Enumeration<MainSelection> e = order.getSelectionGroup(sel.getSelectionGroupRemoteId()).elements();
                        while(e.hasMoreElements()) {
                            sel = e.nextElement();
                            long oldPrice = sel.getCharge();
                            sel.setPrice(price);
                            sel.setPriceCash(priceCash == null ? price : priceCash);
                            sel.setPriceCredit(priceCredit);
                            order.add(new OrderActivityLog(
                                    StoreManager.generateRemoteId(terminal),
                                    store,
                                    order.getId(), 
                                    terminal.getId(), 
                                    user.getId(), 
                                    approvedBy == null ? -1 : approvedBy.getId(), 
                                    6, 
                                    sel.getQuantity(), 
                                    sel.getQuantity(), 
                                    oldPrice, 
                                    sel.getCharge(), 
                                    sel.getNameIncludingMultiplierAndPrefix(), ""));
                            Manager.fireActivity(new ActivityEvent(41, sel, user));
                        }
                    } else {
                        long oldPrice = sel.getCharge();
                        sel.setPrice(price);
                        sel.setPriceCash(priceCash != null ? priceCash : price);
                        sel.setPriceCredit(priceCredit);
                        order.add(new OrderActivityLog(
                                StoreManager.generateRemoteId(terminal),
                                store,
                                order.getId(), 
                                terminal.getId(), 
                                user.getId(), 
                                approvedBy == null ? -1 : approvedBy.getId(), 
                                6, 
                                sel.getQuantity(), 
                                sel.getQuantity(), 
                                oldPrice, 
                                sel.getCharge(), 
                                sel.getNameIncludingMultiplierAndPrefix(), ""));
                        Manager.fireActivity(new ActivityEvent(41, sel, user));
                    }
                }
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
    }

}
