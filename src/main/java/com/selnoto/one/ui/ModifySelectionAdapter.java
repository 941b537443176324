/*
 * Turns the rows picked in an order table into REST requests against the order service, sends them
 * synchronously and applies each response to the checked-out order. updateSelectionMenu fills
 * selectedRows and selectedIds, then asks the server for the action menu, either for one side
 * selection or for the whole set. processButton and processModifier route a pressed action to a
 * handler; most handlers build a UIRequestEventMessage, attach the selected remote ids through
 * mapSelectionsOnMsg and pass it to handleSelectionMenuRequest. That method keeps a returned
 * SelectionMenu, replaces the order through FormManager, or, when the server asks for a
 * preparation group, prompts the user and sends the request again. Handlers that call
 * getSelection() need at least one selected row, and this class only ever adds to the two
 * selection lists.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.Layout;
import com.selnoto.CustomerOrder;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.ComboGroup;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PreparationGroup;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.touchscreen.ui.UpdateOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the selection state that all handlers share. Subclasses supply the layout and feed rows in
 * through updateSelectionMenu before any button is processed.
 */
public class ModifySelectionAdapter extends Container {
    protected CourseSeatSelector seatSelector;
    protected CourseSeatSelector courseSelector;

    /**
     * Last SelectionMenu the server returned; handleSelectionMenuRequest and setComboItems
     * overwrite it on every menu response.
     */
    protected SelectionMenu selectionMenu;
    /**
     * Remote ids of the selected Selection rows, with no duplicates. The same list object goes
     * into request bodies under "selections" in getSelectionMenu and mapSelectionsOnMsg.
     */
    protected final ArrayList<String> selectedIds = new ArrayList<>();
    /**
     * Selected rows in the order they were added. A Selection row is replaced by its topmost
     * selected Selection ancestor. Other rows are added as they are and can repeat.
     */
    protected final ArrayList<Table.RowInfo> selectedRows = new ArrayList<>();;
    
    public ModifySelectionAdapter(Layout layout) {
        super(layout);
    }
    
    /**
     * The parameter hides the field, so this.selectedRows is the stored list and selectedRows is
     * the incoming one. Example: if a main selection and one of its sides are both passed in, the
     * side climbs to the main, and the main is stored once because its remote id is already known.
     * With no side row detected, the whole set is sent to getSelectionMenu.
     */
    protected void updateSelectionMenu(ArrayList<Table.RowInfo> selectedRows) {
        for(Table.RowInfo rowInfo : selectedRows) {
            // Climbs only while the parent is itself in the incoming list and holds a Selection,
            // so an unselected parent stops the walk and a lone side stays a side.
            while(rowInfo.getParentRow() != null && selectedRows.contains(rowInfo.getParentRow()) && rowInfo.getParentRow().getObject() != null && rowInfo.getParentRow().getObject() instanceof Selection) {
                rowInfo = rowInfo.getParentRow();
            }
            Object o = rowInfo.getObject();
            if(o instanceof Selection) {
                Selection selection = (Selection)o;
                // Duplicates are checked by remote id, so a second row that resolves to the same
                // selection is left out of both lists.
                if(!selectedIds.contains(selection.getRemoteId())) {
                    selectedIds.add(selection.getRemoteId());
                    this.selectedRows.add(rowInfo);
                }
            } else {
                // Rows without a Selection skip the duplicate check and so can appear more than
                // once.
                this.selectedRows.add(rowInfo);
            }
        }            
        // A row found by getSideRow means the selection is one side branch, which has its own
        // properties endpoint.
        Table.RowInfo rowInfo = getSideRow();
        if(rowInfo != null) {
            getSideSelectionMenu(rowInfo);
        } else {
            getSelectionMenu();
        }
    }

    /**
     * Sends a GET for the properties of one side selection. The row must have a parent holding a
     * Selection, which isSide checks before getSideRow returns it. Any exception, including a
     * missing parent or checked-out order, is logged and nothing is sent.
     */
    protected void getSideSelectionMenu(Table.RowInfo rowInfo) {
        try {
            UIRequestEventMessage message = new UIRequestEventMessage();
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName());
            Selection selection = (Selection)rowInfo.getObject();
            String selectionRemoteId   = ((Selection)rowInfo.getParentRow().getObject()).getRemoteId();
            String sideSelectionRemoteId = selection.getRemoteId();
            message.setHostAddress(Manager.getTerminal().getNetworkName());
            // Example: order "o1", parent selection "s1" and side "s2" give base +
            // "/ui/order/o1/selection/s1/sideSelection/s2/properties".
            message.setUrl(url + "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + selectionRemoteId + "/sideSelection/" + sideSelectionRemoteId + "/properties");
            message.setMethod("GET");
            message.setTimeout(5000);
            handleSelectionMenuRequest(message);
        } catch(Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * POSTs the selected remote ids as {"selections": [...]} to get one menu that covers all
     * selected items.
     */
    protected void getSelectionMenu() {
        try {
            UIRequestEventMessage message = new UIRequestEventMessage();
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName());

            Map<String,Object> properties = new HashMap<>();
            MappableMap mappableMap = new MappableMap(properties);
            properties.put("selections", selectedIds);
            
            message.setHostAddress(Manager.getTerminal().getNetworkName());
            message.setUrl(url + "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/properties");
            message.setMethod("POST");
            message.setTimeout(5000);
            
            message.setMappable(mappableMap);
            
            handleSelectionMenuRequest(message);
        } catch(Exception e) {
            Log.e(e);
        }
    }

    /**
     * Does nothing when no order is checked out. Otherwise it blocks on the web-service call and
     * handles three response shapes: a SelectionMenu, a bare Order, or a MappableMap that asks for
     * more input. Exceptions are logged and not rethrown, so callers cannot tell whether the
     * request failed.
     */
    protected void handleSelectionMenuRequest(UIRequestEventMessage message) {
        if(FormManager.getCheckedOutOrder() != null) {
            try {
                ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(message, true);
                // A null response is ignored, so the current menu and order stay as they were.
                if(response != null) {
                    Mappable mappable = response.getMappable();
                    if(mappable instanceof SelectionMenu) {
                        selectionMenu = (SelectionMenu)mappable;
                        // A message on the menu is shown in an error modal, but the menu is still
                        // kept and its order still applied.
                        if(selectionMenu.getMessage() != null) {
                            Container container = BorderLayout.centerAbsolute(new Label(selectionMenu.getMessage()));
                            Modal modal = new Modal("Error", container);
                            modal.show();
                        }
                        if(selectionMenu.getOrder() != null) {
                            FormManager.setOrder(selectionMenu.getOrder());
                        }
                    } else if(mappable instanceof com.selnoto.touchscreen.ui.Order) {
                        FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                    } else if(mappable instanceof MappableMap) {
                        MappingFactory mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());

                        Map<String,Object> properties = ((MappableMap)mappable).getMap();
                        Selection selection = mappingFactory.create(Selection.class, (Map)properties.get("selection"));
                        if(properties.get("promptForPreparationGroup") != null) {
                            PreparationGroup modifierPreparationgroup = new PreparationGroup();
                            // Searches the returned tree depth-first. If the id is not found the
                            // result is null and no prompt is shown.
                            Selection selectedSelection = getSelection(selection, (String)properties.get("selectionRemoteId"));
                            modifierPreparationgroup.read(mappingFactory, (Map)properties.get("promptForPreparationGroup"));
                            if(selectedSelection != null) {
                                SelectPreparations selectPreparations = new SelectPreparations(modifierPreparationgroup);
                                ArrayList<Preparation> newPreparations = SelectPreparations.show(selectedSelection.getName() + ": " + modifierPreparationgroup.getName(), selectPreparations);
                                // A null result means the dialog was dismissed, so nothing is
                                // resent and the prompt ends.
                                if(newPreparations != null) {  // IF PREP ITEM WAS SELECTED
                                    // New preparations are appended to any already present, and
                                    // the group id is added to the selection's preparation groups.
                                    // Both lists are created when they are missing.
                                    if(selectedSelection.getPreparations() == null) {
                                        selectedSelection.setPreparations(new ArrayList<>(newPreparations));
                                    } else {
                                        selectedSelection.getPreparations().addAll(new ArrayList<>(newPreparations));
                                    }                                    
                                    if(selectedSelection.getPreparationGroups() == null) {
                                        selectedSelection.setPreparationGroups(new ArrayList<>(Arrays.asList(modifierPreparationgroup.getId())));
                                    } else {
                                        selectedSelection.getPreparationGroups().add(modifierPreparationgroup.getId());                                                
                                    }                                    
                                    // Rebuilds the body with the updated selection first, then
                                    // each entry of the original body whose item differs. The
                                    // original body must hold selection maps under "selections";
                                    // otherwise the cast fails and the outer catch logs it.
                                    Map<String,Object> map = new HashMap<>();
                                    MappableMap mappableMap = new MappableMap(map);
                                    ArrayList selections = new ArrayList();
                                    selections.add(selectedSelection.write(mappingFactory, false));
                                    for(Map m : (ArrayList<Map>)((MappableMap)message.getMappable()).getMap().get("selections")) {
                                        Selection s = new Selection();
                                        try {
                                            s.read(mappingFactory, m);
                                            // Entries for the same item are dropped because the
                                            // updated selection already stands for them. Entries
                                            // that fail to read are logged and also left out.
                                            if(s.getItem().equals(selectedSelection.getItem())) {
                                                continue;
                                            }
                                            selections.add(m);
                                        } catch(Exception ex) {
                                            Log.e(ex);
                                        }
                                    }
                                    map.put("selections", selections);
                                    message.setMappable(mappableMap);
                                    // Resends the same message object with the new body. If the
                                    // server prompts again, this recurses until it returns a menu
                                    // or order, or the user cancels.
                                    handleSelectionMenuRequest(message);
                                }                                
                            }
                        }
                    }
                }
            } catch(Exception e) {
                Log.e(e);
            }
        }
    }
    
    /**
     * Works like handleSelectionMenuRequest for combo and side updates, but applies the user's
     * answers to the local selections list and rebuilds the body from it. Answers therefore build
     * up over repeated prompts. It does not check for a checked-out order and shows no menu
     * message.
     */
    protected void setComboItems(UIRequestEventMessage message, ArrayList<Selection> selections) {
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(message, true);
            if(response != null) {
                Mappable mappable = response.getMappable();
                if(mappable instanceof SelectionMenu) {
                    selectionMenu = (SelectionMenu)mappable;
                    if(selectionMenu.getOrder() != null) {
                        FormManager.setOrder(selectionMenu.getOrder());
                    }
                } else if(mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                } else if(mappable instanceof MappableMap) {
                    MappingFactory mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());

                    Map<String,Object> properties = ((MappableMap)mappable).getMap();
                    Selection selection = mappingFactory.create(Selection.class, (Map)properties.get("selection"));
                    if(properties.get("promptForPreparationGroup") != null) {
                        PreparationGroup modifierPreparationgroup = new PreparationGroup();
                        Selection selectedSelection = getSelection(selection, (String)properties.get("selectionRemoteId"));
                        modifierPreparationgroup.read(mappingFactory, (Map)properties.get("promptForPreparationGroup"));
                        if(selectedSelection != null) {
                            SelectPreparations selectPreparations = new SelectPreparations(modifierPreparationgroup);
                            ArrayList<Preparation> newPreparations = SelectPreparations.show(selectedSelection.getName() + ": " + modifierPreparationgroup.getName(), selectPreparations);
                            if(newPreparations != null) {  // IF PREP ITEM WAS SELECTED
                                Map<String,Object> map = new HashMap<>();
                                MappableMap mappableMap = new MappableMap(map);
                                ArrayList writtenSelections = new ArrayList();
                                // For each top-level selection, the target is the selection itself
                                // if its item matches, otherwise its first nested selection with
                                // that item. Every top-level selection is written back, changed or
                                // not.
                                for(Selection s : selections) {
                                    Selection target = null;
                                    if(s.getItem().equals(selectedSelection.getItem())) {
                                        target = s;
                                    } else if(s.getSelections() != null) {
                                        for(Selection selectionInner : s.getSelections()) {
                                            if(selectionInner.getItem().equals(selectedSelection.getItem())) {
                                                target = selectionInner;
                                                break;
                                            }
                                        }                                        
                                    } 
                                    // Appends the chosen preparations and the group id to the
                                    // target, creating either list when it is missing.
                                    if(target != null) {
                                        if(target.getPreparations() == null) {
                                            target.setPreparations(new ArrayList<>(newPreparations));
                                        } else {
                                            target.getPreparations().addAll(new ArrayList<>(newPreparations));
                                        }                                    
                                        if(target.getPreparationGroups() == null) {
                                            target.setPreparationGroups(new ArrayList<>(Arrays.asList(modifierPreparationgroup.getId())));
                                        } else {
                                            target.getPreparationGroups().add(modifierPreparationgroup.getId());                                                
                                        }                                    
                                    }
                                    writtenSelections.add(s.write(mappingFactory, false));
                                }
                                map.put("selections", writtenSelections);
                                message.setMappable(mappableMap);
                                // Recursion passes the same selections list, so earlier answers
                                // stay in the next body.
                                setComboItems(message, selections);
                            }                                
                        }
                    } else if(properties.get("promptForSides") != null) {   // Sides
                        Item sideItem = mappingFactory.create(Item.class, (Map)properties.get("promptForSides"));
                        Selection selectedSelection = getSelection(selection, (String)properties.get("selectionRemoteId"));
                        if(selectedSelection != null) {
                            SelectItems selectItems = new SelectItems(sideItem.getItems(), sideItem.getMenu(), sideItem.getSideCount(), true, null);
                            ArrayList<Selection> newSelections = SelectItems.show(selectedSelection.getName() + ": " + Selnoto.getResourceBundle().getString("SIDES"), selectItems);
                            if(newSelections != null) {
                                Map<String,Object> map = new HashMap<>();
                                MappableMap mappableMap = new MappableMap(map);
                                ArrayList writtenSelections = new ArrayList();
                                for(Selection s : selections) {
                                    // Every top-level selection with the matching item gets a
                                    // fresh copy of the chosen sides, replacing its old nested
                                    // selections.
                                    if(s.getItem().equals(selectedSelection.getItem())) {
                                        s.setSelections(new ArrayList<>(newSelections));
                                    }
                                    writtenSelections.add(s.write(mappingFactory, false));
                                }
                                map.put("selections", writtenSelections);
                                message.setMappable(mappableMap);
                                setComboItems(message, selections);
                            }                                
                        }
                    }
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }
    }
    
    // A selection under a selection; under a combo selection (refId set) it only counts when nested deeper
    protected boolean isSide(Table.RowInfo rowInfo) {
        boolean selection = rowInfo.getObject() instanceof Selection;
        boolean parentSelection = rowInfo.getParentRow() != null && rowInfo.getParentRow().getObject() instanceof Selection;
        boolean isRef = parentSelection && (((Selection)rowInfo.getParentRow().getObject()).getRefId() != null);
        Object grandparent = rowInfo.getParentRow() != null && rowInfo.getParentRow().getParentRow() != null ? rowInfo.getParentRow().getParentRow().getObject() : null;
        boolean grandparentSelection = grandparent != null && grandparent instanceof Selection;
        // Example: a Selection under a Selection with no refId gives true. Under a Selection with
        // a refId, it gives true only if the grandparent also holds a Selection. A row whose
        // parent holds no Selection gives false.
        return selection && parentSelection && (!isRef || grandparentSelection);
    }

    /**
     * Depth-first preorder search that returns the first node whose remote id equals the given
     * one, or null when none does. A null id never matches, so the whole tree is walked and null
     * is returned.
     */
    protected Selection getSelection(Selection selection, String selectionRemoteId) {
        if(selection.getRemoteId() != null && selection.getRemoteId().equals(selectionRemoteId)) {
            return selection;
        }           
        Selection selected = null;
        if(selection.getSelections() != null) {
            for(Selection s : selection.getSelections()) {
                selected = getSelection(s, selectionRemoteId);
                if(selected != null) {
                    break;
                }
            }
        }
        selection = selected;
        return selection;
    }

    /**
     * Routes a button by its action string; an unknown action does nothing. "-", "+", "DUPLICATE"
     * and "VOID" send the button's own request with the selected ids attached, so the server
     * applies them to every selected item.
     */
    protected void processButton(Button btn) {
        switch(btn.getAction()) {
            case "COMMENTS":
                openCommentModal(btn);
                break;
            case "TAX_EXEMPTION":
                openTaxExemptionModal(btn);
                break;
            case "SIDES":
                openSidesModal(btn);
                break;
            case "PRINT":
                this.print(btn);
                break;
            case "FINALIZE":
                this.finalize(btn);
                break;
            case "MODIFY_PRICE":
                promptForPrice(btn);
                break;
            case "?":
                openInfoModal(btn);
                break;
            case "INDEFINITE_HOLD":
                // When a single side branch is selected, the hold targets that side through
                // sideHold. Otherwise it goes to every selected item.
                Table.RowInfo rowInfo = getSideRow();
                if(rowInfo != null) {
                    sideHold(btn.getRequestEventMessage());
                } else {
                    handleSelectionMenuRequest(mapSelectionsOnMsg(btn.getRequestEventMessage()));
                }
                break;
            case "-":
                handleSelectionMenuRequest(mapSelectionsOnMsg(btn.getRequestEventMessage()));
                break;
            case "+":
                handleSelectionMenuRequest(mapSelectionsOnMsg(btn.getRequestEventMessage()));
                break;
            case "/":
                openMultiplyModal(btn);
                break;
            case "QUANTITY":
                getQuantity(btn);
                break;
            case "GET_MAP":
                getMap();
                break;
            case "WEIGHT":
                weight(btn);
                break;
            case "HOLD":
                Table.RowInfo rowInfo2 = getSideRow();
                if(rowInfo2 != null) {
                    sideHold(btn.getRequestEventMessage());
                } else {
                    handleSelectionMenuRequest(mapSelectionsOnMsg(btn.getRequestEventMessage()));
                }
                break;                
            case "GET_DIRECTIONS":
                Utilities.openExternalUrl(btn.getLabel(), btn.getUrl());
                break;
            case "COMPLIMENTARY_BTN":
                openComplimentaryModal(btn);
                break;
            case "REDEEM_LOYALTY_POINTS":
                loyaltyRedemption(btn);
                break;
            case "CUSTOMER":
                customer();
                break;
            case "DUPLICATE":
                handleSelectionMenuRequest(mapSelectionsOnMsg(btn.getRequestEventMessage()));
                break;
            case "VOID":
                handleSelectionMenuRequest(mapSelectionsOnMsg(btn.getRequestEventMessage()));
                break;
            case "MOVE_ITEMS":
                this.moveItems(btn);
                break;
            case "GET_BALANCE":
                this.getBalance(btn);
                break;
        }
    }

    /**
     * isGranted gives the approving user, or null, which ends the action. The chosen order
     * identifier is appended to the button URL, and forcedBy records the approver when it is not
     * the logged-in user.
     */
    protected void moveItems(Button btn) {
        User user = FormManager.isGranted("MOVE_ITEM");
        if(user != null) {
            String identifier = OrderList.pickOrder(Selnoto.getResourceBundle().getString("MOVE_ITEMS"), "moveItems", false, false);
            if(identifier != null) {
                try {
                    UIRequestEventMessage message = new UIRequestEventMessage();
                    message.setHostAddress(Manager.getTerminal().getNetworkName());
                    message.setUrl(btn.getRequestEventMessage().getUrl() + identifier);
                    message.setMethod("PUT");
                    
                    if(!user.equals(Manager.getUser())) {
                        message.setForcedBy(user.getId());
                    }
                    handleSelectionMenuRequest(mapSelectionsOnMsg(message));
                } catch(Exception e) {
                    Log.e(e);
                }
            }
        }
    }
    
    /**
     * GETs the button URL and shows a list response as a one-row report. The processing indicator
     * is removed in finally, even when the request throws.
     */
    protected void getBalance(Button btn) {
        AsyncModal.showProcessing();
        try {
            Mappable mappable = FormManager.WSSERVICE.getRequest(btn.getRequestEventMessage().getUrl()).getMappable();
            if(mappable instanceof MappableList){
                MappableList mappableList = (MappableList)mappable;
                ArrayList<ArrayList<String>> data = new ArrayList<>();
                // The whole returned list becomes a single report row.
                data.add((ArrayList)mappableList.getList());
                Report.showReportAuto(Selnoto.getResourceBundle().getString("GET_BALANCE"), data);
            }
        } catch(Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }        
    }
    
    /**
     * Copies only the method and URL from the button, so any body on the button message is not
     * sent, and no selected ids are attached. The processing indicator is removed even if the send
     * fails.
     */
    protected void finalize(Button btn) {
        AsyncModal.showProcessing();
        try {
            UIRequestEventMessage requestEventMessage = btn.getRequestEventMessage();
            UIRequestEventMessage requestMessage = new UIRequestEventMessage(requestEventMessage.getMethod(), requestEventMessage.getUrl());
            handleSelectionMenuRequest(requestMessage);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    

    /**
     * Offers only label printers that are not disabled. The picked printer id is appended to the
     * button URL, and a dismissed picker sends nothing.
     */
    protected void print(Button btn) {
        AsyncModal.showProcessing();
        try {
            UIRequestEventMessage requestEventMessage = btn.getRequestEventMessage();
            ArrayList<Printer> printers = new ArrayList<>();
            for(Printer printer : Manager.getStore().getPrinters()) {
                if(!printer.isDisabled() && printer.isLabelPrinter()) {
                    printers.add(printer);
                }
            }
            SerializableAdapter printer = Dropdown.pickOne(Selnoto.getResourceBundle().getString("PRINTER"), printers, false);
            if(printer != null) {
                UIRequestEventMessage requestMessage = new UIRequestEventMessage(requestEventMessage.getMethod(), requestEventMessage.getUrl() + "/" + printer.getId());
                handleSelectionMenuRequest(requestMessage);
            }
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * Each modifier type has two accepted package-prefixed action names that route to the same
     * handler. An additional ingredient is sent as the button message without the selected ids.
     */
    protected void processModifier(Button btn) {
        switch(btn.getAction()) {
            case "com.selnoto.touchscreen.PreparationGroup":
            case "com.valvaza.touchscreen.PreparationGroup":
                openPreparationModal(btn);
                break;
            case "com.selnoto.touchscreen.Ingredient":
            case "com.valvaza.touchscreen.Ingredient":
                openIngredientModal(btn);
                break;
            case "com.selnoto.touchscreen.AdditionalIngredient":
            case "com.valvaza.touchscreen.AdditionalIngredient":
                handleSelectionMenuRequest(btn.getRequestEventMessage());
                break;
            case "com.selnoto.touchscreen.ComboGroup":                
            case "com.valvaza.touchscreen.ComboGroup":                
                openComboGroupModal(btn);
                break;
        }
    }
    
    /**
     * Copies the method and URL and sends a body whose "selections" holds one id: the id of the
     * row that getSelection(RowInfo) returns for the first selected row. At least one row must be
     * selected.
     */
    protected void sideHold(UIRequestEventMessage requestEventMessage) {
        UIRequestEventMessage requestMessage = new UIRequestEventMessage(requestEventMessage.getMethod(), requestEventMessage.getUrl());
        
        Map<String,Object> properties = new HashMap<>();
        MappableMap mappableMap = new MappableMap(properties);
        
        ArrayList<String> sideSelectionIds = new ArrayList<>();
        sideSelectionIds.add(getSelection(selectedRows.get(0)).getId());
        
        properties.put("selections", sideSelectionIds);
        requestMessage.setMappable(mappableMap);
        
        handleSelectionMenuRequest(requestMessage);
    }
    
    /**
     * MOBILE mode uses the mobile customer form. A cancelled form returns null and leaves the order
     * unchanged.
     */
    protected Customer customer() {
        Customer customer = null;
        if(FormManager.getMode() == FormManager.MOBILE) {
            customer = com.selnoto.one.ui.mobile.CustomerSetup.show(FormManager.getCheckedOutOrder().getCustomer());
        } else {
            customer = CustomerSetup.show(FormManager.getCheckedOutOrder().getCustomer());
        }
        if(customer != null) {
            UpdateOrder updateOrder = new UpdateOrder();
            int mode = FormManager.getCheckedOutOrder().getType();
            // Four order types count as delivery. For them the map dialog is shown before the
            // order is updated, but only when the store has the GOOGLE_API_KEY parameter.
            boolean delivery = mode == CustomerOrder.TYPE_DELIVERY || mode == CustomerOrder.TYPE_ONLINE_DELIVERY || mode == CustomerOrder.TYPE_CATERING || mode == CustomerOrder.TYPE_ONLINE_CATERING;
            if(delivery && Manager.getStore().getParam("GOOGLE_API_KEY") != null) {
                GetMap.show(Utilities.getDeliveryChargeLabel());
            }
            updateOrder.setCustomer(customer);
            FormManager.updateOrder(updateOrder);
        }
        return customer;
    }

    /**
     * Picks the first selected row whose getBranch() list contains every selected row, then keeps
     * it only if isSide accepts it. With no rows selected, the loop finds nothing and null is
     * returned.
     */
    protected Table.RowInfo getSideRow() {
        Table.RowInfo rowInfo = null;
        for(Table.RowInfo info : selectedRows) {
            if(info.getBranch().containsAll(selectedRows)) {
                rowInfo = info;
                break;
            }
        }
        return rowInfo == null || !isSide(rowInfo) ? null : rowInfo;
    }

    /**
     * Null means cancelled and zero is ignored. Otherwise the quantity goes into the URL after
     * "/-", so 3 turns URL u into "u/-3".
     */
    protected void openMultiplyModal(Button btn) {
        Integer quantity = MultiplyItem.show(getSelection().getName());
        if(quantity != null) {
            if(quantity != 0) {
                UIRequestEventMessage requestEventMessage = btn.getRequestEventMessage();
                UIRequestEventMessage requestMessage = new UIRequestEventMessage(requestEventMessage.getMethod(), requestEventMessage.getUrl() + "/-" + quantity);
                handleSelectionMenuRequest(mapSelectionsOnMsg(requestMessage));
            }
        }
    }

    /**
     * The numpad starts at the current quantity of the selected item. The callback appends the
     * entered value, so 2 turns URL u into "u/2", and attaches the selected ids.
     */
    protected void getQuantity(Button btn) {
        Numpad.getNumber(btn.getLabel(), (long) getSelection().getQuantity(), 1, 4, (v) -> {
            UIRequestEventMessage requestEventMessage = btn.getRequestEventMessage();
            UIRequestEventMessage requestMessage = new UIRequestEventMessage(requestEventMessage.getMethod(), requestEventMessage.getUrl() + "/" + v);
            handleSelectionMenuRequest(mapSelectionsOnMsg(requestMessage));
        });

    }

    /**
     * Returns the topmost ancestor that holds a Selection along an unbroken chain of Selection
     * parents, or the row itself when its parent holds none. The row's own object is not checked.
     */
    protected Table.RowInfo getSelectionRoot(Table.RowInfo rowInfo) {
        Table.RowInfo lastRowInfo = rowInfo;
        rowInfo = rowInfo.getParentRow();
        while(rowInfo != null && rowInfo.getObject() != null && rowInfo.getObject() instanceof Selection) {
            lastRowInfo = rowInfo;
            rowInfo = rowInfo.getParentRow();
        }
        return lastRowInfo;
    }

    /**
     * Returns the row itself if it holds a Selection or has no children. Otherwise it returns its
     * first direct child holding a Selection, or the row again when no child does.
     */
    protected Table.RowInfo getSelection(Table.RowInfo rowInfo) {
        if((rowInfo.getObject() != null && rowInfo.getObject() instanceof Selection) || rowInfo.getChildren().isEmpty()) {
            return rowInfo;
        }
        for(Table.RowInfo r : rowInfo.getChildren()) {
            if(r.getObject() != null && r.getObject() instanceof Selection) {
                return r;
            }
        }
        return rowInfo;
    }

    /**
     * The complimentary dialog builds the request itself; null means cancelled.
     */
    protected void openComplimentaryModal(Button btn) {
        UIRequestEventMessage requestEventMessage = Complimentary.show(btn.getBackgroundColor(), btn.getFontColor());
        if(requestEventMessage != null) {
            handleSelectionMenuRequest(mapSelectionsOnMsg(requestEventMessage));
        }
    }

    /**
     * The selected ids are attached to the message given to the form and again to each request the
     * form submits through the callback.
     */
    protected void openTaxExemptionModal(Button btn) {
        User user = FormManager.isGranted("TAX_EXEMPTION");
        if(user != null) {
            TaxExemption taxExcemption = new TaxExemption(mapSelectionsOnMsg(btn.getRequestEventMessage()), (request) -> {
                handleSelectionMenuRequest(mapSelectionsOnMsg(request));
            });
            Modal modal = new Modal(btn.getLabel(), taxExcemption);
            modal.show();
        }
    }    

    /**
     * Fetches an Item that describes the side options, starts the picker from a copy of the
     * current nested selections, and PUTs the full chosen list. Any other response type is
     * ignored, and errors are logged.
     */
    protected void openSidesModal(Button btn) {
        Selection selection = getSelection();
        
        try {
            ResponseEventMessage response = FormManager.WSSERVICE.sendMessageAndWait(btn.getRequestEventMessage(), true);
            if(response != null) {
                Mappable mappable = response.getMappable();
                if(mappable instanceof Item) {
                    Item item = (Item)mappable;
                    ArrayList<Selection> currentSelections = selection.getSelections() != null ? new ArrayList<>(selection.getSelections()) : new ArrayList<>();
                    SelectItems selectItems = new SelectItems(item.getItems(), currentSelections, selection.getMenu(), item.getSideCount(), false, null);
                    ArrayList<Selection> selections = SelectItems.show(selection.getName() + ": " + Selnoto.getResourceBundle().getString("SIDES"), selectItems);
                    if(selections != null) {
                        UIRequestEventMessage requestMessage = updateSelections(new ArrayList<>(selections), selection.getRemoteId());
                        handleSelectionMenuRequest(requestMessage); 
                    }                
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }
        
    }

    /**
     * Builds a PUT but does not send it. If building the base URL throws, the error is logged and
     * the message is returned without URL, method or body.
     */
    protected UIRequestEventMessage updateSelections(ArrayList<Selection> selections, String selectionRemoteId) {
        UIRequestEventMessage message = new UIRequestEventMessage();
        MappingFactory mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        // Example: order "o1" and selection "s1" give "/ui/order/o1/selection/s1/selection".
        String uri = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + selectionRemoteId + "/selection";
        ArrayList<Map> sels = new ArrayList<>();
        for(Selection r : selections) {
            sels.add(r.write(mappingFactory, false));
        }
        try {
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName());
            Map<String,Object> properties = new HashMap<>();
            MappableMap mappableMap = new MappableMap(properties);
            properties.put("selections", sels);
            message.setHostAddress(Manager.getTerminal().getNetworkName());
            message.setUrl(url + uri);
            message.setMethod("PUT");
            message.setTimeout(5000);
            message.setMappable(mappableMap);
        } catch(Exception e) {
            Log.e(e);
        }

        return message;
    }

    /**
     * Replaces the current selections that belong to this combo group with the user's picks and
     * keeps all others. The merged list goes through setComboItems so any follow-up prompts apply
     * to it.
     */
    protected void openComboGroupModal(Button btn) {
        Selection selection = getSelection();
        
        try {
            Mappable mappable = FormManager.WSSERVICE.sendMessageAndWait(btn.getRequestEventMessage(), true).getMappable();
            if(mappable instanceof ComboGroup) {
                ComboGroup comboGroup = (ComboGroup)mappable;
                ArrayList<Selection> currentSelections = selection.getSelections() != null ? new ArrayList<>(selection.getSelections()) : new ArrayList<>();
                SelectItems selectItems = new SelectItems(comboGroup.getItems(), currentSelections, selection.getMenu(), comboGroup.getItemCount(), true, comboGroup.getId());
                ArrayList<Selection> selections = SelectItems.show(comboGroup.getName(), selectItems);
                if(selections != null) {
                    for(Item i : comboGroup.getItems()) {
                        Iterator<Selection> iterator = currentSelections.iterator();
                        while(iterator.hasNext()) {
                            Selection s = iterator.next();
                            // A current selection is removed only when its item is one of the
                            // group's items and its refId is this group's id.
                            if((s.getItem()) == i.getId() && comboGroup.getId() == s.getRefId()) {
                                iterator.remove();
                            }                                
                        }
                    }
                    // New picks come first, followed by the remaining current selections.
                    ArrayList<Selection> sels = new ArrayList<>(selections);
                    sels.addAll(currentSelections);
                    UIRequestEventMessage requestMessage = updateSelections(sels, selection.getRemoteId());
                    setComboItems(requestMessage, sels); 
                }                
            }
        } catch(Exception e) {
            Log.e(e);
        }
    }    

    /**
     * Fetches item details as a list, puts the selection name in front as the first cell, and
     * shows it as one report row titled with that name.
     */
    protected void openInfoModal(Button btn) {
        Selection selection = getSelection();
        try {
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/system/com.selnoto.Item/" + selection.getItem()).getMappable();
            if(mappable instanceof MappableList){
                MappableList mappableList = (MappableList)mappable;
                ArrayList<String> properties = (ArrayList)mappableList.getList();
                ArrayList<ArrayList<String>> data = new ArrayList<>();
                properties.add(0, selection.getName());
                data.add(properties);
                Report.showReportAuto(selection.getName(), data);
            }
        } catch(Exception e) {
            Log.e(e);
        }
        
        
    }

    /**
     * The ingredient dialog receives only the label and URL; this class does not handle its
     * response.
     */
    protected void openIngredientModal(Button btn) {
        ChangeIngredient.show(btn.getLabel(), btn.getRequestEventMessage().getUrl());
    }

    /**
     * The new text is appended to any existing comment on its own line, and the limit leaves room
     * for both. Example: an existing 100-character comment allows 255 - 101 = 154 more, so the
     * total is 100 + 1 + 154 = 255. An empty or cancelled entry sends nothing.
     */
    protected void openCommentModal(Button btn) {
        User user = FormManager.isGranted("COMMENTS");
        if(user != null) {
            UIRequestEventMessage requestEventMessage = btn.getRequestEventMessage();
            String comment = getSelection().getComment();
            int maxLength = 255;
            if(comment != null && !comment.isEmpty()) {
                maxLength = 255 - (comment.length() + 1);
            }
            String newComment = Utilities.getComment(Selnoto.getResourceBundle().getString("COMMENTS"), null, false, maxLength);
            if(newComment != null && !newComment.isEmpty()) {
                UIRequestEventMessage requestMessage = new UIRequestEventMessage(requestEventMessage.getMethod(), requestEventMessage.getUrl());
                Map<String,Object> properties = new HashMap<>();
                MappableMap mappableMap = new MappableMap(properties);
                properties.put("comment", comment != null && !comment.isEmpty() ? comment + "\n" + newComment : newComment);
                requestMessage.setMappable(mappableMap);
                handleSelectionMenuRequest(requestMessage);
            }
        }
        
    }

    /**
     * Needs the MODIFY_ITEM_PRICE permission. In dual-price mode the cash and credit prices
     * default to the base price when missing, and the path carries getPrice(), getPrice(false) and
     * getPrice(true) in that order. Otherwise one amount is appended. Both paths set forcedBy when
     * the approver is not the logged-in user.
     */
    protected void promptForPrice(Button btn) {
        UIRequestEventMessage requestEventMessage = btn.getRequestEventMessage();
        Selection selection = getSelection();
        
        User user = FormManager.isGranted("MODIFY_ITEM_PRICE");
        if(user != null) {
            if(FormManager.getCheckedOutOrder().isModuleDualPrice()) {
                DualPriceNumpad dialog = DualPriceNumpad.getPrice(selection.getPrice(), selection.getPriceCash() != null ? selection.getPriceCash() : selection.getPrice(), selection.getPriceCredit() != null ? selection.getPriceCredit() : selection.getPrice());
                if(dialog.isSubmitted()) {
                    UIRequestEventMessage requestMessage = new UIRequestEventMessage(requestEventMessage.getMethod(), requestEventMessage.getUrl() + "/" + dialog.getPrice() + "/" + dialog.getPrice(false) + "/" + dialog.getPrice(true));
                    if(!user.equals(Manager.getUser())) {
                        requestMessage.setForcedBy(user.getId());
                    }
                    handleSelectionMenuRequest(requestMessage);
                }                
            } else {
                Numpad.getAmount(Selnoto.getResourceBundle().getString("PRICING").toUpperCase(), selection.getPrice(), (v) -> {
                    UIRequestEventMessage requestMessage = new UIRequestEventMessage(requestEventMessage.getMethod(), requestEventMessage.getUrl() + "/" + v);
                    if(!user.equals(Manager.getUser())) {
                        requestMessage.setForcedBy(user.getId());
                    }
                    handleSelectionMenuRequest(requestMessage);
                });            
            }

        }
        
    }
    
    /**
     * Builds a PUT to "/ui/order/{order}/hold/{hold}". A single selected side goes through
     * sideHold; otherwise the selected ids are attached. Errors while building the URL are logged.
     */
    protected void setHold(int hold) {
        try {
            UIRequestEventMessage message = new UIRequestEventMessage();
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName());
            message.setHostAddress(Manager.getTerminal().getNetworkName());
            message.setUrl(url + "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/hold/" + hold);
            message.setMethod("PUT");
            Table.RowInfo rowInfo = getSideRow();
            if(rowInfo != null) {
                sideHold(message);
            } else {
                handleSelectionMenuRequest(mapSelectionsOnMsg(message));
            }
        } catch(Exception e) {
            Log.e(e);
        }
    }

    /**
     * Returns the seat shared by the selected Selection rows, or null as soon as two differ; other
     * rows are ignored. Example: seats 2 and 2 give 2, and seats 2 and 3 give null.
     */
    protected Integer getSeat() {
        Integer seat = null;
        for(int i = 0; i < selectedRows.size(); i++) {
            Object o = selectedRows.get(i).getObject();
            if(o instanceof Selection) {
                Selection s = (Selection)o;
                if(seat == null) {
                    seat = s.getSeat();
                } else if(!seat.equals(s.getSeat())) {
                    return null;
                }
            }
        }
        return seat;
    }
    
    /**
     * With no customer on the order, the user searches for one first. The order is checked again
     * afterwards, and the request is sent with the customer id appended only if a customer is now
     * present.
     */
    protected void loyaltyRedemption(Button btn) {
        UIRequestEventMessage requestEventMessage = btn.getRequestEventMessage();
        if(FormManager.getCheckedOutOrder().getCustomer() == null) {
            SearchCustomer.CustomerInfo searchCustomer = SearchCustomer.show();
            Customer customer = searchCustomer.getCustomer();
            if(customer != null) {
                UpdateOrder updateOrder = new UpdateOrder();
                updateOrder.setCustomer(customer);
                FormManager.updateOrder(updateOrder);
            }
        }
        if(FormManager.getCheckedOutOrder().getCustomer() != null) {
            UIRequestEventMessage requestMessage = new UIRequestEventMessage(requestEventMessage.getMethod(), requestEventMessage.getUrl() + "/" + FormManager.getCheckedOutOrder().getCustomer().getId());
            handleSelectionMenuRequest(requestMessage);
        }
    }

    /**
     * Same rule as getSeat, applied to course numbers.
     */
    protected Integer getCourse() {
        Integer course = null;
        for(int i = 0; i < selectedRows.size(); i++) {
            Object o = selectedRows.get(i).getObject();
            if(o instanceof Selection) {
                Selection s = (Selection)o;
                if(course == null) {
                    course = s.getCourse();
                } else if(!course.equals(s.getCourse())) {
                    return null;
                }
            }
        }
        return course;
    }
    
    /**
     * Returns the fetched group only when it has at least one preparation. An empty group shows a
     * notification and returns null, as do other response types and errors.
     */
    protected PreparationGroup getPreparationGroup(Button btn) {
        PreparationGroup preparationGroup = null;
        try {
            Mappable mappable = FormManager.WSSERVICE.sendMessageAndWait(btn.getRequestEventMessage(), true).getMappable();
            if(mappable instanceof PreparationGroup) {
                PreparationGroup masterPreparationGroup = (PreparationGroup)mappable;
                if(masterPreparationGroup.getPreparations() != null && !masterPreparationGroup.getPreparations().isEmpty()) {
                    preparationGroup = masterPreparationGroup;
                } else {
                    Notification notification = new Notification(Selnoto.getResourceBundle().getString("ERROR"), "Preparation group is empty");
                    notification.show();
                }
            }
        } catch(Exception e) {
            Log.e(e);
        }
        return preparationGroup;
    }
    
    /**
     * Preparations already chosen from this group are replaced by the new choice, and those from
     * other groups are kept. Example: current [A, X], group {A, B}, picked [B] gives [B, X].
     */
    protected void openPreparationModal(Button btn) {
        PreparationGroup preparationGroup = getPreparationGroup(btn);
        if(preparationGroup != null) {
            Selection selection = getSelection();
            ArrayList<Preparation> currentPreparations = selection.getPreparations() != null ? new ArrayList<>(selection.getPreparations()) : new ArrayList<>();
            SelectPreparations selectPreparations = new SelectPreparations(preparationGroup, currentPreparations);
            ArrayList<Preparation> preparations = SelectPreparations.show(selection.getName() + ": " + preparationGroup.getName(), selectPreparations);
            if(preparations != null) {
                for(Preparation p : preparationGroup.getPreparations()) {
                    Iterator<Preparation> iterator = currentPreparations.iterator();
                    while(iterator.hasNext()) {
                        Preparation pr = iterator.next();
                        if(pr.getId() == p.getId()) {
                            iterator.remove();
                        }
                    }
                }
                ArrayList<Preparation> prep = new ArrayList<>(preparations);
                prep.addAll(currentPreparations);
                updatePreparations(prep, selection.getRemoteId());
            }        
        }
    }
    
    /**
     * Sends preparation ids as strings directly with putRequest, not through
     * handleSelectionMenuRequest, so only an Order response is applied and no prompts are handled.
     */
    public void updatePreparations(List<Preparation> preparations, String selectionRemoteId) {
        String uri = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + selectionRemoteId + "/preparation";
        ArrayList<String> prepIds = new ArrayList();
        Map<String,Object> properties = new HashMap<>();
        MappableMap mappableMap = new MappableMap(properties);
        for(Preparation r : preparations) {
            prepIds.add(Long.toString(r.getId()));
        }
        properties.put("preparations", prepIds);
        if(properties.size() > 0) {
            try {
                Mappable mappable = FormManager.WSSERVICE.putRequest(uri, mappableMap).getMappable();
                if(mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                }                
            } catch(Exception e) {
                Log.e(e);
            }            
        }
    }
        
    /**
     * PUTs the seat number in the path with the selected ids attached.
     */
    protected void setSeat(int seat) {
        try {
            UIRequestEventMessage message = new UIRequestEventMessage();
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName());
            message.setHostAddress(Manager.getTerminal().getNetworkName());
            message.setUrl(url + "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/seat/" + seat);
            message.setMethod("PUT");
            handleSelectionMenuRequest(mapSelectionsOnMsg(message));
        } catch(Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * PUTs the course number in the path with the selected ids attached.
     */
    protected void setCourse(int course) {
        try {
            UIRequestEventMessage message = new UIRequestEventMessage();
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName());
            message.setHostAddress(Manager.getTerminal().getNetworkName());
            message.setUrl(url + "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/course/" + course);
            message.setMethod("PUT");
            handleSelectionMenuRequest(mapSelectionsOnMsg(message));
        } catch(Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Resolves the first selected row through getSelection(RowInfo) and casts its object. At least
     * one row must be selected, and that row must resolve to a Selection.
     */
    public Selection getSelection() {
        return (Selection)getSelection(selectedRows.get(0)).getObject();
    }
    
    protected void getMap() {
        GetMap.show(Utilities.getDeliveryChargeLabel());
    }
    
    /**
     * A manual weight adds "Manual" right after the button URL. Example: URL u and weight 2 give
     * "uManual/2" when entered by hand and "u/2" from the scale.
     */
    protected void weight(Button btn) {
        Manager.Weight weight = GetWeight.show();
        if(weight != null) {
            String source = weight.isManual() ? "Manual" : "";
            String url = btn.getRequestEventMessage().getUrl() + source + "/" + weight.getWeight();
            
            UIRequestEventMessage requestMessage = new UIRequestEventMessage(btn.getRequestEventMessage().getMethod(), url);
            
            handleSelectionMenuRequest(requestMessage);
        }
    }

    /**
     * Without a body, this builds a new message from the method and URL with a fresh map. With a
     * body, it changes the given message in place, and that body must be a MappableMap. Either way
     * "selections" is set to selectedIds, replacing any earlier value.
     */
    protected UIRequestEventMessage mapSelectionsOnMsg(UIRequestEventMessage message) {
        // forcedBy is read first so it can be put on the new message, which is built from only the
        // method and URL.
        Long forcedBy = message.getForcedBy();
        UIRequestEventMessage requestMessage;
        MappableMap mappableMap;
        Map<String,Object> properties;
        if(message.getMappable() == null) {
            requestMessage = new UIRequestEventMessage(message.getMethod(), message.getUrl());
            properties = new HashMap<>();
            mappableMap = new MappableMap(properties);
        } else {
            mappableMap = (MappableMap)message.getMappable();
            properties = mappableMap.getMap();
            requestMessage = message;
        }
        properties.put("selections", selectedIds);
        requestMessage.setMappable(mappableMap);
        requestMessage.setForcedBy(forcedBy);
        
        return requestMessage;
    }
    
}
