/*
 * Provides the shared logic behind a split-order screen: a main order panel and a list of split
 * order panels, each with a selectable table of items. User actions add split, move or rename
 * entries to one shared SplitOrderInfo and post it to the order's split/validate endpoint. Any
 * SplitOrderInfo that comes back is passed to the subclass through processSplitOrderInfo to
 * rebuild the panels. Print and send post the same info to their endpoints and go back to the
 * order screen when an updated order returns. Selection changes show a move button on each panel
 * that could receive the selected items, and tell the subclass whether splitting is possible.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Image;
import com.codename1.ui.layouts.Layout;
import com.codename1.ui.util.Resources;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.CheckInOrder;
import com.selnoto.touchscreen.ui.Print;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SplitOrderInfo;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class SplitAdapter extends Container implements Table.SelectableDelegate, Table.SelectListener, RequiresOrder {  
    /**
     * Set to true only by splitOrder, when validation ends in a check-in retry or an error status.
     */
    protected boolean error;
    protected final int m = Utilities.getMargin();
    /**
     * Only the split panels; allOrders puts mainOrder in front of them.
     */
    protected ArrayList<Order> splitOrders = new ArrayList<>();
    protected Resources res;
    protected Order mainOrder;
    protected ResourceBundle bundle;
    protected SplitOrderInfo splitOrderInfo;
    protected com.selnoto.touchscreen.ui.Order order;
    /**
     * Holds the most recent server reply; each request overwrites it.
     */
    protected ResponseEventMessage response;
    
    public SplitAdapter(Layout layout) {
        super(layout);
        res = Resources.getGlobalResources();
        bundle = ResourceBundle.getInstance();
    }
    
    public boolean isError() {
        return error;
    }

    protected abstract void processSplitOrderInfo(SplitOrderInfo splitOrderInfo);
    
    /**
     * Goes to the order screen only when the check-out call on the current checked-out order
     * returns true; errors are logged.
     */
    protected void cancel() {
        try {
            if (FormManager.checkOutOrder(FormManager.getCheckedOutOrder().getRemoteId())) {
                FormManager.orderScreen();
            }
        } catch (Exception ex) {
            Log.e(ex);
        } 
    }

    /**
     * The final null call hides every move button and reports that nothing is splittable.
     */
    protected void processClear() {
        mainOrder.getTable().clearAllSelectedRows();
        for (Order order : splitOrders) {
            order.getTable().clearAllSelectedRows();
        }
        selectChanged(null);
    }

    /**
     * When the print setup lists printers, the user must choose one and its connection details go
     * into the split info. Closing the picker without a choice sends nothing.
     */
    protected void processPrintAll() {
        try {
            boolean ok = true;
            Print print = new Print(Manager.getStore(), Manager.getTerminal());
            if (print.getPromptForPrinter() != null && !print.getPromptForPrinter().isEmpty()) {
                Printer printer = (Printer) com.selnoto.one.ui.Dropdown.pickOne(
                    Selnoto.getResourceBundle().getString("PRINTER"), 
                    print.getPromptForPrinter()
                );
                if (printer == null) {
                    ok = false;
                } else {
                    splitOrderInfo.setPrinterConnType(printer.getConnType());
                    splitOrderInfo.setPrinterUrl(printer.getConnURL());
                }
            }
            if (ok) {
                response = FormManager.WSSERVICE.postRequest(
                    "/ui/order/" +  order.getRemoteId() + "/split/print", 
                    splitOrderInfo
                );
                Mappable mappable = response.getMappable();
                // The screen moves on only when the reply is an order; any other reply leaves the
                // user here.
                if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                    FormManager.orderScreen();
                }            
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    protected void processSend() {
        try {
            response = FormManager.WSSERVICE.postRequest(
                "/ui/order/" +  order.getRemoteId() + "/split/send", 
                splitOrderInfo
            );
            Mappable mappable = response.getMappable();
            if (mappable instanceof com.selnoto.touchscreen.ui.Order) {
                FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                FormManager.orderScreen();
            }            
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Splits each splittable item in place, with the same name as source and destination. An item
     * with quantity 1 asks the user for a quantity and is skipped when the prompt returns null.
     * Larger quantities are sent as they are. Every table's row selection is cleared even if
     * nothing was collected.
     */
    protected void processSplitItem() {
        ArrayList<SplitOrderInfo.SplitItemInfo> splitItems = new ArrayList<>();
        for (Order order : allOrders()) {
            for (Selection selection : order.getSelections()) {
                if (isSplittable(selection)) {
                    SplitOrderInfo.SplitItemInfo info = new SplitOrderInfo.SplitItemInfo();
                    info.setSourceOrderName(order.getOrder().getName());
                    info.setDestOrderName(order.getOrder().getName());
                    info.setRemoteId(selection.getRemoteId());
                    if (selection.getQuantity() == 1) {
                        Integer qty = MultiplyItem.show(selection.getName());
                        if (qty != null) {
                            info.setQuantity(qty);
                            splitItems.add(info);
                        }
                    } else {
                        info.setQuantity(selection.getQuantity());
                        splitItems.add(info);
                    }
                }
            }
            order.getTable().clearAllSelectedRows();
        }
        
        if (!splitItems.isEmpty()) {
            try {
                // New entries are added to the pending ones in the shared info, so one validate
                // request carries every change made so far.
                splitOrderInfo.getSplitItems().addAll(splitItems);
                response = FormManager.WSSERVICE.postRequest(
                    "/ui/order/" +  this.order.getRemoteId() + "/split/validate", 
                    splitOrderInfo
                );
                if (response.getMappable() instanceof SplitOrderInfo) {
                    SplitOrderInfo info = (SplitOrderInfo)response.getMappable();
                    processSplitOrderInfo(info);
                }            
            } catch (Exception e) {
                Log.e(e);
            }
        }

        selectChanged(null);
    }

    protected void processSplitBySeats() {
        if (splitOrderInfo.getCanSplitBySeats()) {
            SplitOrderInfo info;
            AsyncModal.showProcessing();
            try {
                splitOrderInfo.setSplitBySeats(true);
                // Replaces any pending item splits, so only the seat split is validated.
                splitOrderInfo.setSplitItems(new ArrayList<>());
                response = FormManager.WSSERVICE.postRequest(
                    "/ui/order/" +  order.getRemoteId() + "/split/validate", 
                    splitOrderInfo
                );
                if (response.getMappable() instanceof SplitOrderInfo) {
                    info = (SplitOrderInfo)response.getMappable();
                    processSplitOrderInfo(info);
                }            
            } catch (Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        } else {
            new Notification(
                Selnoto.getResourceBundle().getString("ERROR"), 
                "Unable to split by seats"
            ).show();
        }
    }
 
    /**
     * Builds a new list on each call, with mainOrder at index 0, so callers may change it without
     * touching the fields.
     */
    protected ArrayList<Order> allOrders() {
        ArrayList<Order> all = new ArrayList<>(splitOrders);
        all.add(0, mainOrder);
        return all;
    }

    /**
     * With move false, adds a one-unit entry to a new order named after the current order plus the
     * current order count. For example, order "T5" with 2 orders gives "T5-2". A Status reply goes
     * first to the check-in error handler. If that handler returns a check-in request, it is
     * posted, error is set, and the app goes home on success or shows a merge error otherwise. If
     * it returns none and the status is an error, the screen is cancelled while it is still on a
     * form.
     */
    protected void splitOrder(boolean move) {
        AsyncModal.showProcessing();
        try {
            if (!move) {
                SplitOrderInfo.SplitItemInfo info = new SplitOrderInfo.SplitItemInfo();
                info.setQuantity(1);
                info.setDestOrderName(order.getName() + "-" + splitOrderInfo.getOrders().size());
                splitOrderInfo.getSplitItems().add(info);
            }
            response = FormManager.WSSERVICE.postRequest(
                "/ui/order/" +  this.order.getRemoteId() + "/split/validate", 
                splitOrderInfo
            );
            if (response.getMappable() instanceof SplitOrderInfo) {
                SplitOrderInfo info = (SplitOrderInfo)response.getMappable();
                processSplitOrderInfo(info);
            } else {
                if (response.getMappable() instanceof Status) {
                    Status status = (Status)response.getMappable();
                    CheckInOrder co = FormManager.handleCheckInErrors(status);
                    if (co != null) {
                        response = FormManager.WSSERVICE.postRequest(
                            "/ui/order/" +  FormManager.getCheckedOutOrder().getRemoteId() + "/checkIn", 
                            co
                        );
                        error = true;
                        if (response != null) {
                            if (response.getMappable() instanceof Status) {
                                status = (Status)response.getMappable();
                                if (status.isSuccess()) {
                                    FormManager.home();
                                } else {
                                    new Notification(
                                            Selnoto.getResourceBundle().getString("ERROR"), 
                                            Selnoto.getResourceBundle().getString("MERGE_ERROR")
                                    ).show();
                                }
                            }
                        }
                    } else if (status.isError()) {
                        if (getComponentForm()!= null) {
                            cancel();
                        }
                        error = true;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Adds every selection of every panel, with its full quantity, as a move from its own order to
     * destOrderName before validating.
     */
    protected void moveSelection(String destOrderName) {
        for (Order order : allOrders()) {
            for (Selection selection : order.getSelections()) {
                SplitOrderInfo.SplitItemInfo info = new SplitOrderInfo.SplitItemInfo();
                info.setRemoteId(selection.getRemoteId());
                info.setQuantity(selection.getQuantity());
                info.setSourceOrderName(order.getOrder().getName());
                info.setDestOrderName(destOrderName);
                splitOrderInfo.getSplitItems().add(info);
            }
        }
        AsyncModal.showProcessing();
        try {
            response = FormManager.WSSERVICE.postRequest("/ui/order/" +  this.order.getRemoteId() + "/split/validate", splitOrderInfo);
            if (response != null) {
                if (response.getMappable() instanceof SplitOrderInfo) {
                    processSplitOrderInfo((SplitOrderInfo)response.getMappable());
                } 
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    protected void addMoveButton(Order order) {
        // The icon size is 1.5 times the height of a font 1.5 times the detail font size, so it
        // scales with the item text.
        double size = Utilities.font(Configuration.getOrderDetailFontSize() * 1.5f).getHeight() * 1.5f;
        Image move = Utilities.getIcon("insert", Utilities.FONT_COLOR, (int)(size));
        PlainButton moveButton = new PlainButton(move);
        moveButton.getAllStyles().setBorder(null);
        moveButton.getAllStyles().setPadding(0, 0, 0, 0);
        moveButton.addActionListener((e)-> {
            moveSelection(order.getOrder().getName());
        });
        // Starts hidden; selectChanged shows it on panels that could receive the selected rows.
        moveButton.setVisible(false);
        order.setTopLeft(moveButton);
    }

    /**
     * Linear search of the pending items by destination name and generated id. orderName must not
     * be null, and a match needs a non-null generated id.
     */
    public SplitOrderInfo.SplitItemInfo getSplitItemInfo(String orderName, String itemName) {
        for (SplitOrderInfo.SplitItemInfo info : splitOrderInfo.getSplitItems()) {
            if (orderName.equals(info.getDestOrderName()) && info.getGeneratedRemoteId().equals(itemName)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Runs only when the rename permission check returns non-null. The prompt takes a name of 1 to
     * 100 characters, and the change is stored under the main order's current name. The reply is
     * cast to SplitOrderInfo directly, so any other reply ends in the catch and is only logged.
     */
    protected void setMainOrderName() {
        if (FormManager.isGranted("RENAME_ORDER") != null) {
            String name = Utilities.getText(
                Selnoto.getResourceBundle().getString("ORDER_NAME"), 
                mainOrder.getOrder().getName(), 
                1, 
                100, 
                true,
                false
            );
            if (name != null) {
                SplitOrderInfo.SplitOrderPropChange info = new SplitOrderInfo.SplitOrderPropChange();
                info.setName(name);
                splitOrderInfo.getOrderPropChanges().put(mainOrder.getOrder().getName(), info);
                try {
                    response = FormManager.WSSERVICE.postRequest(
                        "/ui/order/" +  order.getRemoteId() + "/split/validate", 
                        splitOrderInfo
                    );
                    processSplitOrderInfo((SplitOrderInfo)response.getMappable());
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }

    /**
     * Empty here; subclasses that allow renaming split orders override it.
     */
    protected void setOrderName(Order order) {
    }

    /**
     * Moves only when some other panel has selected rows, so a click on the panel that holds the
     * whole selection does nothing.
     */
    protected void moveItemsToClickedOrder(Order clickedOrder) {
        boolean moveItems = false;
        for (Order o : allOrders()) {
            if (o != clickedOrder && !o.getTable().getSelectedRows().isEmpty()) {
                moveItems = true;
                break;
            }
        }
        if (moveItems) {
            moveSelection(clickedOrder.getOrder().getName());
        }
    }

    @Override
    public boolean isUnselectable(Table.RowInfo info) {
        if (info.getObject() instanceof Selection) {
            Selection selection = (Selection)info.getObject();
            // Percentage selections, matched by exact type name, can never be selected and so
            // never split or moved.
            return selection.getType().equals("com.selnoto.touchscreen.PercentageSelection");
        }
        return false;
    }
    
    /**
     * An item qualifies when it has no multiplier, a multiplier of exactly 10000, or a quantity
     * above 1.
     */
    private boolean isSplittable(Selection selection) {
        return selection.getMultiplier() == null || 
            selection.getMultiplier().intValue() == 10000 ||  
            selection.getQuantity() > 1;
    }
    
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> ris) {
        boolean hasSplittable = false;

        ArrayList<Order> orders = new ArrayList<>(allOrders());
        for (Order order : allOrders()) {
            if (order.getTable().getSelectedRows().size() > 0) {
                Iterator<Order> it = orders.iterator();
                while(it.hasNext()) {
                    Order o = it.next();
                    if (o != order) {
                        o.getTopLeft().setVisible(true);
                        o.repaint();
                        it.remove();
                    }
                }
                for (Selection selection : order.getSelections()) {
                    if (isSplittable(selection)) {
                        hasSplittable = true;
                        break;
                    }
                }
            }
        }
        
        for (Order order : orders) {
            order.getTopLeft().setVisible(false);
            order.repaint();
        }
        
        enableSplitItem(hasSplittable);
    }
    
    /**
     * Called after every selection change with whether any panel holding selected rows has a
     * splittable item.
     */
    protected abstract void enableSplitItem(boolean bln);

}
