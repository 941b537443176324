package com.selnoto.touchscreen.rest.internal.ui;
import com.selnoto.Item;
import com.selnoto.MainItem;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.Section;
import com.selnoto.Selection;
import com.selnoto.Tax;
import com.selnoto.db.MappableMap;
import com.selnoto.rest.internal.CustomerOrderRest;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.AuthRequest;
import com.selnoto.touchscreen.ComboGroup;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.SideItem;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OrderRest extends CustomerOrderRest {

    private static boolean addRemoveSelections(UIRequestEventMessage message, Store store, Terminal terminal, Item item, Section section, Menu menu, CustomerOrder order, MainSelection selection, Status status, boolean plainAdd) throws Exception {
        // Reconciles the combo parts or sides of the selection with the request's "selections"
        // list. Entries missing from the list are removed, and listed entries are added or have
        // their quantity changed. Returns true when a removal needed a reason that was not given
        // and a reason prompt was raised. Pricing is restored from the order's paid-credit flag on
        // both exits.
        Boolean secondSeat = order.getPaidCredit();
        User currentUser = Manager.getUser();
        User forcedByUser = message.getForcedByUser(store);
        boolean rule0 = false;
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
        MappableMap mappable = (MappableMap) message.getMappable();
        Map<String, Object> map = mappable.getMap();
        String reason = getReason(message);
        ArrayList<com.selnoto.touchscreen.ui.Selection> uiSelections = new ArrayList<com.selnoto.touchscreen.ui.Selection>();
        ArrayList<Integer> newItems = new ArrayList<Integer>();
        // Maps a combo group ref id to the item ids requested for that group. Entries without a
        // ref id are recorded only in newItems.
        HashMap<Long, ArrayList<Integer>> uiMainItems = new HashMap<Long, ArrayList<Integer>>();
        for (Iterator it = ((ArrayList) map.get("selections")).iterator(); it.hasNext();) {
            com.selnoto.touchscreen.ui.Selection uiSelection = mappingFactory.create(com.selnoto.touchscreen.ui.Selection.class, (Map<String, Object>) it.next());
            uiSelections.add(uiSelection);
            newItems.add(uiSelection.getItem());
            if(uiSelection.getRefId() != null) {
                ArrayList<Integer> items = uiMainItems.get(uiSelection.getRefId());
                if(items == null) {
                    items = new ArrayList<Integer>();
                    uiMainItems.put(uiSelection.getRefId(), items);
                }
                items.add(uiSelection.getItem());
            }
        }
        // Removal authorization is asked for each removed selection
        if (selection instanceof ComboSelection) {
            ComboSelection comboSelection = (ComboSelection) selection;
            ArrayList<MainSelection> toRemove = new ArrayList<MainSelection>();
            boolean comment = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
            //Remove from selection items that are not in the combo items array
            for (Iterator iter = comboSelection.getActiveSelections().iterator(); iter.hasNext();) {
                MainSelection s = (MainSelection) iter.next();
                Item i2 = s.getItem(store, false, false);
                // Parts whose ref id is -1 are never removed by this pass.
                if(s.getRefId() != -1) {
                    ArrayList<Integer> items = uiMainItems.get(s.getRefId());
                    if(items == null || !items.contains(i2.getId())) {
                        toRemove.add(s);
                    }
                } 
            }
            for (Iterator iterator = toRemove.iterator(); iterator.hasNext();) {
                MainSelection selectionToRemove = (MainSelection) iterator.next();
                MainSelection backupSelection = (MainSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selectionToRemove);
                // A part counts as "added" when it has no backup entry or its quantity grew since
                // the backup. Only then is it removed without REMOVE_ITEM authorization and
                // without a reversal log.
                boolean added = backupSelection == null || backupSelection.getQuantity() < selectionToRemove.getQuantity();
                if (added || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selectionToRemove), status)) {
                    if (!added && selectionToRemove.getCharge() != 0) {
                        // When reason comments are required and none came with the request, ask
                        // for one and stop this loop. Parts removed earlier in the loop stay
                        // removed, and later ones are left in place.
                        if (!comment || reason != null) {
                            // The reversed amount is the combo's absolute quantity times the
                            // part's charge. For example, combo quantity 2 and charge 150 give
                            // 300.
                            OrderActivityLog reversal = new OrderActivityLog(
                                StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(),
                                currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), 5,
                                selectionToRemove.getAbsoluteQuantity(), 0, comboSelection.getAbsoluteQuantity() * selectionToRemove.getCharge(), 0,
                                selectionToRemove.getNameIncludingMultiplierAndPrefix(), reason
                            );
                            order.add(reversal);
                        } else {
                            Application.generatePromptForReason(status);
                            rule0 = true;
                            break;
                        }
                    }
                    comboSelection.remove(selectionToRemove);
                    if(!plainAdd) {
                        // The quantity change is sent in hundredths and scaled by the multiplier.
                        // For example, quantity 2 and multiplier 0.5 give -100. It is not sent for
                        // a plain add.
                        order(selectionToRemove, -(int) Math.round((100 * selectionToRemove.getAbsoluteQuantity()) * selectionToRemove.getMultiplierForCalculation()));
                    }
                }
            }
        } else {
            boolean comment = Boolean.parseBoolean(store.getParam("REMOVE_SIDE_SELECTION_COMMENTS"));
            ArrayList<MainSelection.Side> toRemove = new ArrayList<MainSelection.Side>();
            //Remove from selection items that are not in the array
            for (Iterator iter = selection.getActiveSides().iterator(); iter.hasNext();) {
                MainSelection.Side side = (MainSelection.Side) iter.next();
                Item i2 = side.getSelection().getItem(store, false, false);
                if (i2 != null && !newItems.contains(i2.getId())) {
                    toRemove.add(side);
                }
            }
            for (Iterator iterator = toRemove.iterator(); iterator.hasNext();) {
                MainSelection.Side side = (MainSelection.Side) iterator.next();
                final Selection selectionToRemove = side.getSelection();
                // Unlike combo parts, a side counts as "added" only when it has no backup at all.
                // A grown quantity still needs authorization.
                boolean added = ((SideSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selectionToRemove)) == null;
                if(added || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selectionToRemove), status)) {
                    // A reversal is logged only for sides that carried a charge: extras, or
                    // non-default sides with an addition price.
                    if (!added && ( side.getExtraCount() != 0 || (side.getDefaultCount() == 0 && selectionToRemove.getAdditionPrice() != 0))) {
                        if(!comment || reason != null) {
                            long sideCharge = side.getCharge();
                            OrderActivityLog reversal = new OrderActivityLog(
                                StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(),
                                currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), 2,
                                selectionToRemove.getAbsoluteQuantity(), 0, sideCharge * selection.getAbsoluteQuantity(), 0,
                                selectionToRemove.getNameIncludingMultiplierAndPrefix(), reason
                            );
                            order.add(reversal);
                        } else {
                            Application.generatePromptForReason(status);
                            rule0 = true;
                            break;
                        }
                    }
                    // q is read before the loop, so the number of remove calls is fixed at the
                    // quantity held when removal started.
                    int q = selectionToRemove.getQuantity();
                    Manager.fireActivity(new ActivityEvent(33, selectionToRemove, q));
                    for (int i1 = 0; i1 < q; i1++) {
                        selection.remove(selectionToRemove);
                    }
                }
            }
        }

        // When authorization failed or a reason is pending, nothing is added. Removals already
        // applied are kept.
        if(!status.isSuccess()) {
            order.switchPricing(store, secondSeat != null && secondSeat);
            return rule0;
        }
        
        for (com.selnoto.touchscreen.ui.Selection uiSelection : uiSelections) {
            if(selection instanceof ComboSelection) {
                if(uiSelection.getRefId() != null) {
                    ComboSelection comboSelection = (ComboSelection) selection;
                    ComboGroup comboGroup = (ComboGroup) store.getComboGroup(uiSelection.getRefId());
                    MainItem mainItem = (MainItem) store.getItem(uiSelection.getItem());
                    Menu mainMenu = (Menu) store.getMenu(mainItem);
                    MainSelection s = mainMenu == null ? null : (MainSelection) comboSelection.getMainSelection(mainMenu, comboGroup, mainItem);
                    final Integer quantity = uiSelection.getQuantity();
                    if(s == null) {
                        com.selnoto.touchscreen.MainSelection backupComboSelection = null;
                        final ComboSelection backupOrderSelection = (ComboSelection) Manager.getOrderBackupManager().getBackupOrderSelection(comboSelection);
                        if(backupOrderSelection != null) {
                            backupComboSelection = (com.selnoto.touchscreen.MainSelection) backupOrderSelection.getMainSelection(mainMenu, comboGroup, mainItem);
                        }
                        boolean added;
                        if(backupComboSelection != null) {
                            // A part that existed in the backup is rebuilt from the backup clone
                            // so it counts as not added. Its sides are released and stripped along
                            // with preparations and changes, so only what the request lists is
                            // rebuilt below.
                            s = Manager.getOrderManager().cloneSelection(order, backupComboSelection, true);
                            for (MainSelection.Side side : s.getSides()) {
                                side.getSelection().release();
                            }
                            s.removeAllSides();
                            s.removeAllPreparations();
                            s.removeAllChanges();
                            added = false;
                        } else {
                            s = order.newSelection(mainItem, store, mainMenu, currentUser,
                                comboSelection.getSeat(), comboSelection.getCourse(), 1);
                            added = true;
                        } 
                        // A combo part is priced at the group's addition price. The cash price
                        // equals that price, while credit has its own value.
                        s.setPrice(comboGroup.getAdditionPrice(mainItem));
                        s.setPriceCash(comboGroup.getAdditionPrice(mainItem));
                        s.setPriceCredit(comboGroup.getAdditionPriceCredit(mainItem));
                        // Taxes are cleared and rebuilt from the combo group. Tax entries whose
                        // amount is null are skipped.
                        s.removeAllTaxAmounts();
                        s.removeAllTaxAmountsCash();
                        s.removeAllTaxAmountsCredit();
                        for (Tax tax: comboGroup.getAdditionTaxAmounts(mainItem)) {
                            Long additionTaxAmount = comboGroup.getAdditionTaxAmount(mainItem, tax);
                            if(additionTaxAmount != null) {
                                s.addAdditionTaxAmount(order.getTax(tax.getName()), additionTaxAmount);
                                s.addAdditionTaxAmountCash(order.getTax(tax.getName()), additionTaxAmount);
                            }
                        }
                        for (Tax tax: comboGroup.getAdditionTaxAmountsCredit(mainItem)) {
                            Long additionTaxAmountCredit = comboGroup.getAdditionTaxAmountCredit(mainItem, tax);
                            if(additionTaxAmountCredit != null) {
                                s.addAdditionTaxAmountCredit(order.getTax(tax.getName()), additionTaxAmountCredit);
                            }
                        }                        
                        s.setRefId(comboGroup.getId());
                        // The request's quantity replaces the 1 passed to newSelection.
                        s.setQuantity(quantity);
                        if(plainAdd) {
                            comboSelection.add(s);
                        } else {
                            addSelection(store, comboSelection, s, true);
                        }
                        addPreparations(order, s, uiSelection, store, menu, section, mainItem);
                        if(uiSelection.getSelections() != null) {
                            for (com.selnoto.touchscreen.ui.Selection uiSideSelection : uiSelection.getSelections()) {
                                SideItem sideItem = (SideItem) store.getItem(uiSideSelection.getItem());
                                SideSelection financialSelection = order.newSideSelection(s, sideItem, mainMenu, currentUser);
                                s.add(financialSelection);
                                financialSelection.setQuantity(uiSideSelection.getQuantity());
                                addPreparations(order, financialSelection, uiSideSelection, store, mainMenu, section, sideItem);
                            }
                        }

                        // Required-choice checks run only while the status is still successful. An
                        // add activity is fired only for a part that is new and not a plain add.
                        if (status.isSuccess() && checkRequired(store, mainItem, mainMenu.getSection(mainItem), mainMenu, comboSelection, s, null, uiSelection, status)) {
                            if(added && !plainAdd) {
                                Manager.fireAddItemActivity(s, quantity, store, terminal, currentUser, false);
                            }
                        }
                    } else {
                        if(s.getQuantity() > quantity) {
                            final MainSelection backupOrderSelection = (MainSelection) Manager.getOrderBackupManager().getBackupOrderSelection(s);
                            // Reducing a part needs authorization only when the backup already
                            // held at least the current quantity.
                            boolean added = backupOrderSelection == null || backupOrderSelection.getQuantity() < s.getQuantity();
                            boolean comment = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
                            if (added || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, s), status)) {
                                if (!added && s.getCharge() != 0) {
                                    if(!comment || reason != null) {
                                        // The removed charge is a proportional share of the
                                        // charge, using integer division. For example, going from
                                        // 3 to 1 with charge 300 gives (3-1)*300/3 = 200. With
                                        // combo quantity 2, the log goes from 600 to 600 - 2*200 =
                                        // 200.
                                        long removedCharge = (s.getQuantity() - quantity) * s.getCharge() / s.getQuantity();
                                        long itemCharge = comboSelection.getAbsoluteQuantity() * s.getCharge();
                                        OrderActivityLog reversal = new OrderActivityLog(
                                            StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(),
                                            currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), 5,
                                            s.getAbsoluteQuantity(), comboSelection.getAbsoluteQuantity() * quantity, itemCharge,
                                            itemCharge - comboSelection.getAbsoluteQuantity() * removedCharge,
                                            s.getNameIncludingMultiplierAndPrefix(), reason
                                        );
                                        order.add(reversal);
                                    } else {
                                        Application.generatePromptForReason(status);
                                        rule0 = true;
                                        break;
                                    }
                                }
                            }
                        } 
                        if(s.getQuantity() != quantity) {
                            if(!plainAdd) {
                                // This quantity delta is multiplied by the combo quantity. For
                                // example, going from 1 to 3 with combo quantity 2 and multiplier
                                // 1 sends 400.
                                order(s, (int) Math.round((100 * (quantity - s.getQuantity()) * comboSelection.getQuantity()) * s.getMultiplierForCalculation()));
                            }
                            s.setQuantity(quantity);
                            Display.displaySelection(order, s, false);
                        }
                    } 
                } 
            } else {
                final SideItem sideItem = (SideItem) store.getItem(uiSelection.getItem());
                // With grouped side buttons, an existing side has its quantity changed in place.
                // Otherwise every request entry adds a new side selection.
                if (menu.isGroupSideButtons() && selection.contains(sideItem)) {
                    MainSelection.Side side = selection.getSide(sideItem);
                    if(side != null) {
                        Selection s = side.getSelection();
                        if(s.getQuantity() > uiSelection.getQuantity()) {
                            final SideSelection backupSelection = ((SideSelection) Manager.getOrderBackupManager().getBackupOrderSelection(s));
                            // The comparison uses <= against the requested quantity. For example,
                            // with backup 2, current 4 and requested 3, only unsaved units are
                            // dropped, so no authorization is needed.
                            boolean added = backupSelection == null || backupSelection.getQuantity() <= uiSelection.getQuantity();
                            boolean comment = Boolean.parseBoolean(store.getParam("REMOVE_SIDE_SELECTION_COMMENTS"));
                            if (added || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, s), status)) {
                                if (!added && ( side.getExtraCount() != 0 || (side.getDefaultCount() == 0 && s.getAdditionPrice() != 0))) {
                                    if (!comment || reason != null) {
                                        // The charge is reduced proportionally, as for combo
                                        // parts. For example, going from 4 to 1 with a side charge
                                        // of 100 removes 75.
                                        long removedCharge = (s.getQuantity() - uiSelection.getQuantity()) * side.getCharge() / s.getQuantity();
                                        long sideCharge = selection.getAbsoluteQuantity() * side.getCharge();
                                        OrderActivityLog reversal = new OrderActivityLog(
                                            StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(),
                                            currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), 2,
                                            s.getAbsoluteQuantity(), selection.getAbsoluteQuantity() * uiSelection.getQuantity(), sideCharge,
                                            sideCharge - selection.getAbsoluteQuantity() * removedCharge,
                                            s.getNameIncludingMultiplierAndPrefix(), reason
                                        );
                                        order.add(reversal);
                                    } else {
                                        Application.generatePromptForReason(status);
                                        rule0 = true;
                                        break;
                                    }
                                }
                                // The delta is negative here. For example, going from 4 to 3 fires
                                // -1. The quantity changes only when the removal was allowed.
                                Manager.fireAddItemActivity(s, uiSelection.getQuantity() - s.getQuantity(), store, terminal, currentUser, false);
                                s.setQuantity(uiSelection.getQuantity());
                            }
                        } else if(s.getQuantity() != uiSelection.getQuantity()) {
                            Manager.fireAddItemActivity(s, uiSelection.getQuantity() - s.getQuantity(), store, terminal, currentUser, false);
                            s.setQuantity(uiSelection.getQuantity());
                        }
                    }
                    // The whole main selection is redisplayed, even when no matching side was
                    // found.
                    Display.displaySelection(order, selection, false);
                } else {        
                    SideSelection financialSelection;
                    selection.add(financialSelection = order.newSideSelection(selection, sideItem, menu, currentUser));
                    financialSelection.setQuantity(uiSelection.getQuantity());
                    addPreparations(order, financialSelection, uiSelection, store, menu, section, sideItem);
                    // The new side stays added even if the required-choice check fails. Only the
                    // add activity depends on that check.
                    if (checkRequired(store, sideItem, section, menu, selection, financialSelection, null, uiSelection, status)) {
                        Manager.fireAddItemActivity(financialSelection, uiSelection.getQuantity(), store, terminal, currentUser, false);
                    }
                }
            }
            // Any error stops processing of the remaining request entries. Pricing is still
            // restored below.
            if(status.isError()) {
                break;
            }
        }
        order.switchPricing(store, secondSeat != null && secondSeat);
        return rule0;
    }

    /**
     * Sets a new price on the selection, or on every member of its selection group. Wine and beer
     * dispense selections store it as a set charge, and all other selections as a price. Each
     * changed member gets a type 6 log entry and an activity event.
     */
    private static void handleItemPrice(Store store, Terminal terminal, User currentUser, User forcedByUser, CustomerOrder order, MainSelection selection, long amount, Long cash, Long credit) {
        if((selection instanceof WineEmotionSelection) || (selection instanceof EBeerSelection)){
            // Cash and credit are compared in both directions because equals alone misses the case
            // where one side is null and the other is not.
            if(selection.getSetCharge() == null || selection.getSetCharge().longValue() != amount
                    || (selection.getSetChargeCash() != null && !selection.getSetChargeCash().equals(cash))
                    || (cash != null && !cash.equals(selection.getSetChargeCash()))
                    || (selection.getSetChargeCredit() != null && !selection.getSetChargeCredit().equals(credit))
                    || (credit != null && !credit.equals(selection.getSetChargeCredit()))) {

                if(selection.hasSelectionGroupRemoteId()) {
                    Enumeration<MainSelection> e = order.getSelectionGroup(selection.getSelectionGroupRemoteId()).elements();
                    while (e.hasMoreElements()) {
                        MainSelection selection1 = e.nextElement();
                        long oldAmount = selection1.getSetCharge();
                        selection1.setSetCharge(amount);
                        // A missing cash amount falls back to the main amount. Credit is stored as
                        // given, including null.
                        selection1.setSetChargeCash(cash == null ? amount : cash.longValue());
                        selection1.setSetChargeCredit(credit);
                        OrderActivityLog log = new OrderActivityLog(StoreManager.generateRemoteId(terminal),
                                store, order.getId(), terminal.getId(),
                                currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), 6,
                                selection1.getQuantity(), selection1.getQuantity(), oldAmount,
                                selection1.getSetCharge().longValue(), selection1.getNameIncludingMultiplierAndPrefix(), "");
                        order.add(log);
                        Manager.fireActivity(new ActivityEvent(41, selection1, currentUser));
                    }
                } else {
                    long oldAmount = selection.getSetCharge();
                    selection.setSetCharge(amount);
                    selection.setSetChargeCash(cash != null ? cash.longValue() : amount);
                    selection.setSetChargeCredit(credit);
                    OrderActivityLog log = new OrderActivityLog(StoreManager.generateRemoteId(terminal),
                            store, order.getId(), terminal.getId(),
                            currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), 6,
                            selection.getQuantity(), selection.getQuantity(), oldAmount,
                            selection.getSetCharge().longValue(), selection.getNameIncludingMultiplierAndPrefix(), "");

                    order.add(log);
                    Manager.fireActivity(new ActivityEvent(41, selection, currentUser));
                }
            }
        } else {
            if(selection.getPrice() != amount
                 || (selection.getPriceCash() != null && !selection.getPriceCash().equals(cash))
                 || (cash != null && !cash.equals(selection.getPriceCash()))
                 || (selection.getPriceCredit() != null && !selection.getPriceCredit().equals(credit))
                 || (credit != null && !credit.equals(selection.getPriceCredit()))) {

                if(selection.hasSelectionGroupRemoteId()) {
                    Enumeration<MainSelection> e = order.getSelectionGroup(selection.getSelectionGroupRemoteId()).elements();
                    while(e.hasMoreElements()) {
                        MainSelection selection1 = e.nextElement();
                        // The charge is captured before the price changes, so the log records both
                        // the old and the new charge.
                        long charge = selection1.getCharge();
                        selection1.setPrice(amount);
                        selection1.setPriceCash(cash == null ? amount : cash.longValue());
                        selection1.setPriceCredit(credit);
                        OrderActivityLog log = new OrderActivityLog(StoreManager.generateRemoteId(terminal),
                                store, order.getId(), terminal.getId(),
                                currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), 6,
                                selection1.getQuantity(), selection1.getQuantity(), charge,
                                selection1.getCharge(), selection1.getNameIncludingMultiplierAndPrefix(), "");
                        order.add(log);
                        Manager.fireActivity(new ActivityEvent(41, selection1, currentUser));
                    }
                } else {
                    long charge = selection.getCharge();
                    selection.setPrice(amount);
                    selection.setPriceCash(cash != null ? cash.longValue() : amount);
                    selection.setPriceCredit(credit);
                    OrderActivityLog log = new OrderActivityLog(StoreManager.generateRemoteId(terminal),
                            store, order.getId(), terminal.getId(),
                            currentUser.getId(), forcedByUser == null ? -1 : forcedByUser.getId(), 6,
                            selection.getQuantity(), selection.getQuantity(), charge,
                            selection.getCharge(), selection.getNameIncludingMultiplierAndPrefix(), "");
                    order.add(log);
                    Manager.fireActivity(new ActivityEvent(41, selection, currentUser));
                }
            }
        }
        // The selection is redisplayed even when the price did not change.
        Display.displaySelection(order, selection, false);
    }
    
    /**
     * Applies the weight to the selection, or to every member of its selection group. Only the
     * passed selection is redisplayed.
     */
    private static void handleWeight(Store store, Terminal terminal, User currentUser, User forcedByUser, CustomerOrder order, MainSelection selection, int weight, boolean manual) {
        if(selection.hasSelectionGroupRemoteId()) {
            Enumeration<MainSelection> e = order.getSelectionGroup(selection.getSelectionGroupRemoteId()).elements();
            while (e.hasMoreElements()) {
                ((com.selnoto.touchscreen.MainSelection) e.nextElement()).setWeight(store, currentUser, weight, manual);
            }
        } else {
            ((com.selnoto.touchscreen.MainSelection) selection).setWeight(store, currentUser, weight, manual);
        }
        Display.displaySelection(order, selection, false);
    }
}
