/*
 * Base screen for an open order that turns taps and selection changes in the order's table into
 * web-service calls and shows the results. Each call goes through FormManager.WSSERVICE to a URL
 * under "/ui/order/" plus the checked-out order's remote id. Any order that comes back is applied
 * with FormManager.setOrder. selectChanged routes a single selected row, by its object class or
 * type string, to a modal or to a right-panel component. onCellClicked routes quantity and hold
 * cell taps. Subclasses supply the right panel, its size and how search results are shown, and
 * must set the order field before the table calls back.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.Layout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.desktop.Menu;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.touchscreen.ui.ChangedIngredient;
import com.selnoto.touchscreen.ui.CheckInOrder;
import com.selnoto.touchscreen.ui.Discount;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.PreparationGroup;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract order screen that listens to its order table for cell clicks and selection changes;
 * concrete screens implement the four abstract methods at the end.
 */
public abstract class OrderScreenAdapter extends Container implements Table.CellListener, Table.SelectListener {
    /**
     * Order component whose table supplies row selection and row looks to most handlers here;
     * nothing in this class assigns it.
     */
    protected Order order;
    protected final int m = Utilities.getMargin();
    
    public OrderScreenAdapter(Layout layout) {
        super(layout);
    }

    /**
     * Only Selection rows that are not single-select get a quantity prompt; other rows return
     * without any request.
     */
    protected void updateQuantity(final Table.RowInfo row) {
        if (row.getObject() instanceof Selection) {
            final Selection selection = (Selection)row.getObject();
            if (selection.isSingleSelect()) {
                // Single select items don't have quantity change
                return;
            }
            // The numpad opens at the current quantity, and the callback runs only after a number
            // is entered. The entered text goes straight into the request path, and a returned
            // SelectionMenu's order, if present, replaces the screen's order.
            Numpad.getNumber(Selnoto.getResourceBundle().getString("QUANTITY"), (long) selection.getQuantity(), 1, 4, (String result) -> {
                String url  = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + selection.getRemoteId() + "/quantity/" + result;
                try {
                    ResponseEventMessage res = FormManager.WSSERVICE.getRequest(url);
                    Mappable mappable = res.getMappable();
                    if (mappable instanceof SelectionMenu) {
                        SelectionMenu selectionMenu = (SelectionMenu)mappable;
                        if (selectionMenu.getOrder() != null) {
                            FormManager.setOrder(selectionMenu.getOrder());
                        }
                    }
                    
                } catch (Exception ex) {
                    Log.e(ex);
                }
            });
        }
    }
    /**
     * Climbs parents for as long as the parent row holds a Selection and returns the topmost one
     * in that unbroken chain. For a modifier selection under an item selection under a course row,
     * it returns the item selection's row, because the course row's object is not a Selection. A
     * row with no Selection parent returns itself.
     */
    protected Table.RowInfo getSelectionRoot(Table.RowInfo row) {
        Table.RowInfo parent = row;
        while (parent.getParentRow() != null && parent.getParentRow().getObject() instanceof Selection) {
            parent = parent.getParentRow();
        }
        return parent;
    }
    /**
     * The HashSet drops duplicates when several selected rows share one root, so the returned list
     * need not follow the input order.
     */
    protected ArrayList<Table.RowInfo> getSelectionRootsFromRows(ArrayList<Table.RowInfo> rows) {
        final Set<Table.RowInfo> parents = new HashSet<>();
        for (Table.RowInfo row : rows) {
            parents.add(getSelectionRoot(row));
        }
        return new ArrayList<>(parents);
    }
    /**
     * Collects selection remote ids for a single PUT to toggleFireHold and applies any order in
     * the SelectionMenu reply. A tapped Selection row is mapped to its root. If that root belongs
     * to the current multi-row selection, every selected root may be sent; otherwise only the
     * tapped root is sent. A RECIPEGROUP or COURSE row sends its direct Selection children.
     */
    protected void toggleFireHold(Table.RowInfo row, ArrayList<Table.RowInfo> rows) {
        ArrayList<String> selections = new ArrayList<>();
        

        if (row.getObject() instanceof Selection) {
            Table.RowInfo parent = getSelectionRoot(row);
            Selection selection = (Selection)parent.getObject();
            final ArrayList<Table.RowInfo> parents = getSelectionRootsFromRows(rows);
            // Widens the action to the whole selection only when the tapped item is itself part of
            // that selection.
            if (parents.contains(parent)) {
                // The hold column's label name holds the current state and may be null.
                String state = parent.getData()[Order.COLUMN_HOLD].getName();
                Boolean val = Boolean.TRUE;
                if (state != null) {
                    // Maps the state to a value: FIRE gives TRUE, HOLD gives FALSE and any other
                    // text gives null. A null state keeps TRUE from the line above. Below, only
                    // whether val is null matters.
                    val = !state.equals(Order.FIRE) ? state.equals(Order.HOLD) ? Boolean.FALSE : null : Boolean.TRUE;
                }
                // Mixed states fall back to the single tapped item. If any selected root has a
                // non-empty state that differs from the tapped row's own hold state, val becomes
                // null.
                if (val != null) { // if toggling hold/fire and if other items are not of same state toggle from selected item state not all
                    for (Table.RowInfo r : parents) {
                        String prevState = r.getData()[Order.COLUMN_HOLD].getName();
                        if (prevState != null && !prevState.isEmpty() && !prevState.equals(row.getData()[Order.COLUMN_HOLD].getName())) {
                            val = null;
                            break;
                        }
                    }
                }
                // When val is not null, ids for every selected root are sent; when it is null,
                // only the root of the tapped row is sent.
                if (val != null) {
                    for (Table.RowInfo r : parents) {
                        if (r.getObject() instanceof Selection) {
                            selection = (Selection) r.getObject();
                            selections.add(selection.getRemoteId());
                        }
                    }
                } else {
                    selections.add(selection.getRemoteId());
                }
                // Keeps every root marked as selected in the table, then fires the select listener
                // once so the right panel matches the selection.
                for (Table.RowInfo r : parents) {
                    order.getTable().setRowSelected(r, true, false);
                }
            } else {
                selections.add(selection.getRemoteId());
            }
            order.getTable().invokeSelectListener();
        } else if (row.getType().equals("RECIPEGROUP") || row.getType().equals("COURSE")) {
            for (Table.RowInfo r : row.getChildren()) {
                if (r.getObject() instanceof Selection) {
                    selections.add(((Selection)r.getObject()).getRemoteId());
                }
            }
        }
        // Nothing is sent when no id was collected, for example a course row with no Selection
        // children.
        if (!selections.isEmpty()) {

            Map<String,Object> m = new HashMap<>();
            MappableMap mappable = new MappableMap(m);

            m.put("selections", selections);
            
            String url  = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/toggleFireHold";
            try {
                ResponseEventMessage res = FormManager.WSSERVICE.putRequest(url, mappable);
                Mappable m1 = res.getMappable();
                if (m1 instanceof SelectionMenu) {
                    SelectionMenu selectionMenu = (SelectionMenu)m1;
                    if (selectionMenu.getOrder() != null) {
                        FormManager.setOrder(selectionMenu.getOrder());
                    }
                }

            } catch (Exception ex) {
                Log.e(ex);
            }

        }
    }
    
    /**
     * The row holds a Preparation and its parent row holds the Selection. The preparation's group
     * is fetched and its members are highlighted among the parent's children while the picker is
     * open. The user's choice then replaces that group's members in the selection's preparations.
     * A reply that is not a PreparationGroup does nothing, and an empty group shows an error
     * notification.
     */
    protected void openPreparationModal(final Table.RowInfo row) {
        final Selection selection = (Selection)row.getParentRow().getObject();
        final Preparation p = (Preparation)row.getObject();
        final String url  = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + selection.getRemoteId() + "/preparation/" + p.getId();
        try {
            ResponseEventMessage res = FormManager.WSSERVICE.getRequest(url);
            Mappable mappable = res.getMappable();
            if (mappable instanceof PreparationGroup) {
                PreparationGroup group = (PreparationGroup)mappable;
                if (group.getPreparations() != null && !group.getPreparations().isEmpty()) {
                    ArrayList<Table.RowInfo> hl = new ArrayList<>();
                    // Highlights each sibling preparation row whose id is in the fetched group and
                    // records it in hl, so the look can be cleared after the picker closes.
                    for (Table.RowInfo modifier : row.getParentRow().getChildren()) {
                        if (modifier.getObject() != null && modifier.getObject() instanceof Preparation) {
                            Preparation od = (Preparation)modifier.getObject();
                            for (Preparation d : group.getPreparations()) {
                                if (od.getId() == d.getId()) {
                                    Table.Row rowC = order.getTable().getRowComponent(modifier);
                                    rowC.setLookSelected();
                                    hl.add(modifier);
                                    break;
                                }
                            }
                        }
                    }
                    SelectPreparations sd = new SelectPreparations(group, selection.getPreparations());
                    // Returns the chosen preparations, or null when nothing is to be applied, in
                    // which case no update is sent.
                    ArrayList<Preparation> u = SelectPreparations.show(selection.getName() + ": " + group.getName(), sd);
                    if (u != null) {
                        // Works on a copy and drops every member of this group from it, so choices
                        // outside the group are kept. With current [1, 5, 9], group [5, 6] and
                        // chosen [6], temp becomes [1, 9] and noms [6, 1, 9].
                        ArrayList<Preparation> temp = new ArrayList<>(selection.getPreparations());
                        
                        for (Preparation d : group.getPreparations()) {
                            Iterator<Preparation> it = temp.iterator();
                            while (it.hasNext()) {
                                Preparation od = it.next();
                                if (od.getId() == d.getId()) {
                                    it.remove();
                                }
                                
                            }
                        }
                        ArrayList<Preparation> noms = new ArrayList<>(u);
                        noms.addAll(temp);
                        updatePreparations(noms, selection.getRemoteId());
                    }
                    // Highlights are cleared whether or not the picker returned a choice.
                    for (Table.RowInfo i : hl) {
                        Table.Row r = order.getTable().getRowComponent(i);
                        r.setLookUnselected();
                    }
                    
                } else {
                    Notification n = new Notification(Selnoto.getResourceBundle().getString("ERROR"), "Preparation group is empty");
                    n.show();
                }
            }

        } catch (Exception ex) {
            Log.e(ex);
        }
    }
    /**
     * Sends the full preparation list for selection s as id strings under "preparations"; an empty
     * list is still sent. A returned Order replaces the current one.
     */
    protected void updatePreparations(ArrayList<Preparation> u, String s) {
        String url  = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + s + "/preparation";
        ArrayList<String> changedPreparations = new ArrayList<String>();
        Map<String,Object> m = new HashMap<>();
        MappableMap mappable = new MappableMap(m);
        for (Preparation o : u) {
            changedPreparations.add(Long.toString(o.getId()));
        }
        m.put("preparations", changedPreparations);
        if (m.size() > 0) {
            try {
                ResponseEventMessage res = FormManager.WSSERVICE.putRequest(url, mappable);
                Mappable m1 = res.getMappable();
                if (m1 instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)m1);
                }

            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }
    protected void newOrder() {
        FormManager.newOrder();
    }
    
    /**
     * Complimentary.show builds the request or returns null on cancel, in which case nothing is
     * sent. The parent selection's id is attached under "selections". A returned SelectionMenu can
     * both show its message in an error modal and apply its order.
     */
    protected void openComplimentaryModal(final Table.RowInfo row) {
        Selection selection = (Selection)row.getParentRow().getObject();
        UIRequestEventMessage uim = Complimentary.show();
        if (uim != null) {
            Map<String,Object> m = new HashMap<>();
            MappableMap mappable = new MappableMap(m);
            ArrayList<String> selections = new ArrayList<>();
            selections.add(selection.getRemoteId());
            m.put("selections", selections);
            uim.setMappable(mappable);
            try {
                ResponseEventMessage res = FormManager.WSSERVICE.sendMessageAndWait(uim, true);
                if (res != null) {
                    Mappable result = res.getMappable();
                    if (result instanceof com.selnoto.touchscreen.ui.SelectionMenu) {
                        SelectionMenu selectionMenu = (SelectionMenu)result;
                        if (selectionMenu.getMessage() != null) {
                            Container cnt = BorderLayout.centerAbsolute(new Label(selectionMenu.getMessage()));
                            Modal m1 = new Modal("Error", cnt);
                            m1.show();
                        }
                        if (selectionMenu.getOrder() != null) {
                            FormManager.setOrder(selectionMenu.getOrder());
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }
    
    /**
     * Edits one line of the parent selection's comments, chosen by the row id. Parsing or list
     * errors, like request errors, are caught and logged.
     */
    protected void openCommentModal(final Table.RowInfo row) {
        try {
            Selection s = (Selection)row.getParentRow().getObject();
            List<String> comments = s.getComments();
            // The row id is the selection remote id, then "-COMMENT-", then the line index. For
            // remote id "A7" and row id "A7-COMMENT-2" the index is 2.
            int lastCommentIndex = Integer.parseInt(row.getId().substring((s.getRemoteId() + "-COMMENT-").length()));
            
            // The input limit is 255 minus the length of s.getComment(), plus the current line's
            // length. With 200 and 30 that gives 55 + 30 = 85 characters.
            int maxCharacters = 255 - s.getComment().length();
            String oid = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + s.getRemoteId() + "/comment";
            String comment = comments.get(lastCommentIndex);

            comment = Utilities.getComment(Selnoto.getResourceBundle().getString("COMMENTS"), comment, false, maxCharacters + comment.length());
            // A null result means the editor was cancelled and nothing is sent. An empty result
            // deletes the line.
            if (comment != null) {
                Map<String,Object> m = new HashMap<>();
                MappableMap mappable = new MappableMap(m);
                StringBuilder sb = new StringBuilder();
                if (comment.isEmpty()) {
                    comments.remove(lastCommentIndex);
                } else {
                    comments.set(lastCommentIndex, comment);
                }
                for (int i = 0; i < comments.size(); i++) {
                    sb.append(comments.get(i));
                    if (i + 1 < comments.size()) {
                        sb.append("\n");
                    }
                }
                m.put("comment", sb.toString());
                ResponseEventMessage res = FormManager.WSSERVICE.putRequest(oid, mappable);
                Mappable m1 = res.getMappable();
                if (m1 instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)m1);
                }

            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }
    /**
     * Builds a ready POST to the order's taxExempt path for the parent selection and passes it to
     * the TaxExemption panel inside a modal.
     */
    protected void openTaxExemptionModal(final Table.RowInfo row) {
        ArrayList<String> selections = new ArrayList<>();
        final Selection selection = (Selection)row.getParentRow().getObject();
        
        selections.add(selection.getRemoteId());
        
        UIRequestEventMessage uim;
        try {
            // The TaxExemption panel sends this prepared POST itself. The callback runs the
            // chosen button's request through the web service handler and applies any returned order.
            uim = new UIRequestEventMessage();
            // The panel's request carries the terminal's network name as host and an absolute URL
            // from RestClient, unlike the relative paths used elsewhere.
            String url = RestClient.getUrl(Manager.getTerminal().getNetworkName());

            Map<String,Object> m = new HashMap<>();
            MappableMap mappable = new MappableMap(m);

            m.put("selections", selections);

            uim.setHostAddress(Manager.getTerminal().getNetworkName());
            uim.setUrl(url + "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/taxExempt");
            uim.setMethod("POST");
            uim.setTimeout(5000);
            uim.setMappable(mappable);
            TaxExemption te = new TaxExemption(uim, request -> {
                try {
                    ResponseEventMessage res = FormManager.WSSERVICE.handleRequest(request, Manager.getStore(), Manager.getTerminal(), true);
                    Mappable mappable1 = res.getMappable();
                    if (mappable1 instanceof com.selnoto.touchscreen.ui.Order) {
                        FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable1);
                    }
                } catch (Exception ex) {
                    Log.e(ex);
                }
            });
            Modal m1 = new Modal(Selnoto.getResourceBundle().getString("TAX_EXEMPTION").toUpperCase(), te);
            m1.show();
        } catch (Exception ex) {
            Log.e(ex);
        }
    }
    
    /**
     * Runs only when FormManager.isGranted("MERGE") returns non-null and an order id is picked
     * from the "mergeable" list. A returned Order is applied directly. A returned Status goes
     * through the check-in error handler, whose CheckInOrder, if any, is posted to checkIn.
     */
    protected void merge() {
        if (FormManager.isGranted("MERGE") != null) {
            final String orderId = OrderList.pickOrder(Selnoto.getResourceBundle().getString("ORDER_MENU_MERGE"), "mergeable", false);
            if (orderId != null) {
                String url = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/merge/" + orderId;
                try {
                    ResponseEventMessage res = FormManager.WSSERVICE.getRequest(url);
                    Mappable mappable = res.getMappable();
                    if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                        com.selnoto.touchscreen.ui.Order order = (com.selnoto.touchscreen.ui.Order)mappable;
                        FormManager.setOrder(order);
                    } else if (mappable instanceof com.selnoto.util.Status) {
                        CheckInOrder coi = FormManager.handleCheckInErrors((com.selnoto.util.Status)mappable);
                        if (coi != null) {
                            res = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/checkIn", new Mappable[]{coi});
                            if (res != null && res.getMappable() instanceof com.selnoto.util.Status) {
                                com.selnoto.util.Status status = (com.selnoto.util.Status)res.getMappable();
                                // A successful check-in after the merge returns home. A failed one
                                // shows a merge error, and a reply that is not a Status is
                                // ignored.
                                if (status.isSuccess()) {
                                    FormManager.home();
                                } else {
                                    Notification n = new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("MERGE_ERROR"));
                                    n.show();
                                }
                            }
                        }
                    }

                } catch (Exception ex) {
                    Log.e(ex);
                }
            }        
        }            
    }
    
    /**
     * Shows the seat print dialog only when the order's selections list is not null; an empty list
     * still opens it.
     */
    protected void printBySeats() {
        if (FormManager.getCheckedOutOrder().getSelections() != null) {
            PrintBySeats.show();
        }
    }
    
    /**
     * The processing overlay is always disposed in finally, even when check-in throws, and the
     * exception is only logged.
     */
    protected void checkIn() {
        AsyncModal.showProcessing();
        try {
            FormManager.checkInOrder();
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * Looks up items by the entered barcode, which is placed raw in the path. The whole reply list
     * goes to addSearchItem only when its first mappable is a SearchItem; null or empty input
     * sends nothing.
     */
    protected void searchBarCode() {
        String barCode = Utilities.getText(Selnoto.getResourceBundle().getString("SEARCH_ITEM_BAR_CODE"), false);
        if (barCode != null && !barCode.isEmpty()) {
            try {
                ResponseEventMessage res = FormManager.WSSERVICE.getRequest("/ui/item/barCode/" + barCode);
                List l = res.getMappables();
                if (res.getMappable() instanceof SearchItem) {
                   addSearchItem(new ArrayList<SearchItem>(l)); 
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }

    /**
     * Same flow as searchBarCode, but the entered text is an item name.
     */
    protected void searchName() {
        String barCode = Utilities.getText(Selnoto.getResourceBundle().getString("SEARCH_ITEM_NAME"), false);
        if (barCode != null && !barCode.isEmpty()) {
            try {
                ResponseEventMessage res = FormManager.WSSERVICE.getRequest("/ui/item/name/" + barCode);
                List l = res.getMappables();
                if (res.getMappable() instanceof SearchItem) {
                    addSearchItem(new ArrayList<SearchItem>(l)); 
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }
    /**
     * The server decides how a new server is picked for the order. A Status with a MappableMap
     * holding "promptForUser" asks for authentication and uses that user. A list of User replies
     * is offered in a dropdown. In both cases the order's server is updated and the order checked
     * in. Any other reply does nothing.
     */
    protected void transfer() {
        
        try {
            ResponseEventMessage res = FormManager.WSSERVICE.getRequest("/ui/store/serverForTransfer");
            List<Mappable> l = res.getMappables();
            if (res != null && res.getMappable() instanceof Status) {
                Status status = (Status)res.getMappable();
                if (status.getStatus() != null && 
                    status.getStatus() instanceof MappableMap && 
                    ((MappableMap)status.getStatus()).getMap().get("promptForUser") != null) {

                    AuthUser u = AuthKeypad.authenticate(Selnoto.getResourceBundle().getString("TRANSFER_ORDER_TITLE"));
                    // A null AuthUser means authentication gave no user, so the order is left
                    // unchanged.
                    if (u != null) {
                        try  {
                            UpdateOrder updateOrder = new UpdateOrder();
                            updateOrder.setServer(u.getUser().getId());
                            FormManager.updateOrder(updateOrder);
                            checkIn();
                        } catch (Exception ex) {
                            Log.e(ex);
                        }
                    }
                }
            } else if (res.getMappable() instanceof User)  {
                List<Map> users = new ArrayList<>();
                for (Mappable m : l) {
                    User s = (User)m;
                    Map item = new HashMap<>();
                    item.put("name", s.getName());
                    // Ids are stored as strings for the dropdown and parsed back to long when one
                    // is picked.
                    item.put("id", String.valueOf(s.getId()));
                    users.add(item);
                }
                Dropdown.pickOne(Selnoto.getResourceBundle().getString("USER"), Selnoto.getResourceBundle().getString("NAME"), (Object selected) -> {
                    String id = (String)((Map)selected).get("id");
                    UpdateOrder updateOrder = new UpdateOrder();
                    updateOrder.setServer(Long.parseLong(id));
                    FormManager.updateOrder(updateOrder);
                    checkIn();
                }, users);
                
            }

        } catch (Exception ex) {
            Log.e(ex);
        }
    }
    /**
     * Deletes discount d from the checked-out order and applies the returned order; the VOID
     * button shown for DISCOUNT rows calls this.
     */
    public void voidDiscount(final Discount d) {
        String url  = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/discount/" + d.getRemoteId();
        try {
            ResponseEventMessage res = FormManager.WSSERVICE.deleteRequest(url);
            Mappable mappable = res.getMappable();
            if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        
        
    }

    
    /**
     * Asks the server whether the parent selection's comments may be edited. It returns false when
     * the reply is not a MappableBoolean or the request throws.
     */
    protected boolean canComment(Table.RowInfo row) {
        final Selection selection = (Selection)row.getParentRow().getObject();
        String url  = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + selection.getRemoteId() + "/canComment";
        boolean result = false;    
        try {
            ResponseEventMessage res = FormManager.WSSERVICE.getRequest(url);
            Mappable mappable = res.getMappable();
            if (mappable instanceof MappableBoolean) {
                result = ((MappableBoolean)mappable).getValue();
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return result;
    }

    /**
     * Uses the checked-out order's customer id in the path; selectChanged offers this only when
     * that customer is not null.
     */
    protected void removeLoyaltyRedemption(Table.RowInfo row) {
        Selection selection = (Selection)row.getParentRow().getObject();
        Customer c = FormManager.getCheckedOutOrder().getCustomer();
        String url  = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + selection.getRemoteId() + "/redeemLoyalty/" + c.getId();
        try {
            ResponseEventMessage res = FormManager.WSSERVICE.getRequest(url);
            Mappable mappable = res.getMappable();
            if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
            }
        } catch (Exception ex) {
            Log.e(ex);
        }

    }
    
    /**
     * Unlike checkIn, exceptions from closeOrder reach the caller, though the overlay is still
     * disposed.
     */
    protected void close() {
        AsyncModal.showProcessing();
        try {
            FormManager.closeOrder();
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * No selection shows the Menu panel, and several rows show ModifySelectionProperties. A single
     * row is routed by its object class or type string. Most modal branches unselect the row in
     * the table but give its component the selected look while the modal is open.
     */
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> rows) {
        if (rows.size() > 0) {
            boolean singleRow = rows.size() == 1;
            if (singleRow) {
                final Table.RowInfo row = rows.get(0);
                Object orderObject = row.getObject();
                // The Preparation class is tested before any type string, so preparation rows
                // always open the preparation picker.
                if (orderObject instanceof Preparation) {
                    order.getTable().setRowSelected(row, false, false);
                    openPreparationModal(row);
                } else if (row.getType() != null && row.getType().equals("COMPLIMENTARY")) {
                    order.getTable().setRowSelected(row, false, false);
                    Table.Row rowComponent = order.getTable().getRowComponent(row);
                    rowComponent.setLookSelected();
                    openComplimentaryModal(row);
                } else if (row.getType() != null && row.getType().equals("COMMENT")) {
                    // When editing is not allowed, the tap moves to the parent selection row
                    // instead.
                    if (canComment(row)) {
                        order.getTable().setRowSelected(row, false, false);
                        Table.Row rowComponent = order.getTable().getRowComponent(row);
                        rowComponent.setLookSelected();
                        openCommentModal(row);
                    } else if (row.getParentRow() != null) {
                        order.getTable().selectRow(row.getParentRow(), true);
                    }
                } else if (row.getType() != null && row.getType().equals("TAX_EXEMPTION")) {
                    order.getTable().setRowSelected(row, false, false);
                    Table.Row rowComponent = order.getTable().getRowComponent(row);
                    rowComponent.setLookSelected();
                    openTaxExemptionModal(row);
                } else if (row.getType() != null && row.getType().equals("DISCOUNT")) {
                    // The DISCOUNT row stays selected and the right panel shows a VOID button that
                    // deletes this discount.
                    setRight(FlowLayout.encloseCenter(new SelnotoButton.Builder().setBgColor(0).setFontColor(0xffffff).setText(Selnoto.getResourceBundle().getString("VOID").toUpperCase()).setIcon("cancel").addActionListener((event) -> {
                        voidDiscount((Discount)orderObject);
                    }).build()));
                } else if (row.getType() != null && row.getType().equals("LOYALTY_REDEMPTION")) {
                    order.getTable().setRowSelected(row, false, false);
                    Table.Row rowComponent = order.getTable().getRowComponent(row);
                    rowComponent.setLookSelected();
                    // Without a customer the row is only highlighted and no dialog opens. The
                    // REMOVE button sends the removal and then closes its own container.
                    if (FormManager.getCheckedOutOrder().getCustomer() != null) {
                        Container cnt = new Container(BoxLayout.xCenter());
                        cnt.add(SelnotoButton.Builder.cancel().setText("REMOVE").addActionListener((event) -> {
                            removeLoyaltyRedemption(row);
                            com.selnoto.one.ui.mobile.Utilities.close(cnt);
                        }).build());
                        Modal m = new Modal(Selnoto.getResourceBundle().getString("LOYALTY_REDEMPTION"), cnt);
                        m.show();
                    }
                } else if (row.getType() != null && row.getType().equals("RULE")) {
                    if (row.getParentRow() != null) {
                        order.getTable().selectRow(row.getParentRow(), true);
                    }
                } else if (orderObject instanceof ChangedIngredient) {
                    Selection selection = (Selection)row.getParentRow().getObject();
                    ChangedIngredient ci = (ChangedIngredient)orderObject;
                    // Path to the menu for changing this ingredient of the parent selection;
                    // ChangeIngredient.show loads it.
                    String url = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/selection/" + selection.getRemoteId() + "/ingredient/" + ci.getId() + "/menu";
                    order.getTable().setRowSelected(row, false, false);
                    Table.Row rowComponent = order.getTable().getRowComponent(row);
                    rowComponent.setLookSelected();
                    ChangeIngredient.show(ci.getName(), url);
                    // The row component is fetched again after the dialog and unselected only if
                    // the table still returns one.
                    rowComponent = order.getTable().getRowComponent(row);
                    if (rowComponent != null) {
                        rowComponent.setLookUnselected();
                    }
                } else {
                    setRight(new ModifySelectionProperties(rows, getRightWidth() , getRightHeight()));
                }
            } else {
                setRight(new ModifySelectionProperties(rows, getRightWidth() , getRightHeight()));
            }
        } else {
            setRight(new Menu(getRightWidth() , getRightHeight()));
        }
    }

    @Override
    public void onCellClicked(Table.RowInfo row, int columnIndex, ArrayList<Table.RowInfo> rows) {
        // Cells with zero preferred width are ignored. The quantity column edits quantity, and the
        // hold column toggles fire/hold, whose label name toggleFireHold reads as the state.
        if (row.getData()[columnIndex].getPreferredW() > 0) {
            // Other columns are ignored; rows is passed on as the current selection for the hold
            // toggle.
            switch (columnIndex) {
                case Order.COLUMN_QUANTITY:
                    updateQuantity(row);
                    break;
                case Order.COLUMN_HOLD:
                    toggleFireHold(row, rows);
                    break;
            }
        }
    }

    /**
     * Height passed to each component that selectChanged puts in the right panel.
     */
    protected abstract int getRightHeight();

    /**
     * Width passed to each component that selectChanged puts in the right panel.
     */
    protected abstract int getRightWidth();

    /**
     * Replaces the right-hand panel with cmp: the Menu, the selection properties or the discount
     * VOID button.
     */
    protected abstract void setRight(Component cmp);

    /**
     * Receives the item list from a barcode or name search whose first result is a SearchItem.
     */
    protected abstract void addSearchItem(ArrayList<SearchItem> searchItems);
}
