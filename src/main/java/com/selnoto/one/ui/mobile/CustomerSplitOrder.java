/*
 * Lets a customer tick items of the checked-out order and pay for just those as a new split order.
 * The anonymous `Order` subclass lists the checked-out order with checkboxes and greys out rows
 * whose id is in `paidItems`. Each table selection change runs `selectChanged`, which enables Pay
 * and toggles Select All. `pay()` sends two requests to the same validate endpoint: the first gets
 * a destination order, the second moves the selected items into it. On success it opens
 * `CustomerPayment` with the returned info and the incremented split number.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.db.Mappable;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Order;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Table;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SplitOrderInfo;

import java.util.ArrayList;

public class CustomerSplitOrder extends Container implements Table.SelectListener {
    
    /**
     * Splits already made from this order; the next destination name uses `splitNum + 1`, so with
     * 0 the name ends in "-1".
     */
    private int splitNum = 0;
    private final int margin = Utilities.getMargin();
    private final ArrayList<String> paidItems = new ArrayList<>();
    private final Container grid = new Container(new GridLayout(3));

    /**
     * Width is the display width minus the margin on both sides, matching the margin
     * `getContainer` puts around the page.
     */
    private final Order order = new Order(Display.getInstance().getDisplayWidth() - (margin * 2), FormManager.getCheckedOutOrder()) {

        @Override
        public void refreshForm() {
            super.refreshForm();
            // Rows of already paid items are highlighted and cannot be selected
            for (Table.RowInfo row : CustomerSplitOrder.this.order.getSelectionRows()) {
                if (paidItems.contains(row.getId())) {
                    // Colour and the unselectable flag go on each row of the matched row's branch,
                    // not only on the row itself.
                    for (Table.RowInfo branch : row.getBranch()) {
                        branch.setUnselectedBgColor(0x90ee90);
                        branch.setSelectable(false);
                    }
                }
            }
        }

    };

    /**
     * Starts disabled in `getContainer` and is enabled only by `selectChanged` while at least one
     * selection exists.
     */
    private final SelnotoButton pay = new SelnotoButton.Builder()
            .setBgColor(0x48c0b9)
            .setText(Selnoto.getResourceBundle().getString("PAY").toUpperCase())
            .setIcon("pay")
            .addActionListener(e -> pay())
            .setMargin(0, 0, margin / 2, 0)
            .setTextPosition(BOTTOM)
            .setIconScalar(2f)
            .build();

    private final SelnotoButton selectAll = new SelnotoButton.Builder()
            .setText(Selnoto.getResourceBundle().getString("SELECT_ALL").toUpperCase())
            .addActionListener(e -> selectAll())
            .setTextPosition(BOTTOM)
            .setIcon("order-list")
            .setMargin(0, 0, margin / 2, margin / 2)
            .setIconScalar(2f)           
            .build();

    public CustomerSplitOrder() {
        super(new BorderLayout());
        setSafeArea(true);

        order.removeViewButton();
        order.setCheckBoxEnabled(true);

        SpanLabel helpMessage = new SpanLabel(Selnoto.getResourceBundle().getString("SPLIT_BY_ITEM_MESSAGE"));
        Container center = getContainer();

        helpMessage.getTextAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize(),  "MainBold"));
        helpMessage.getTextAllStyles().setFgColor(0xffffff);
        helpMessage.getTextAllStyles().setAlignment(CENTER);

        add(BorderLayout.NORTH, helpMessage);
        add(BorderLayout.CENTER, center);
    }

    /**
     * `this()` builds the whole screen first; only `pay()` reads `splitNum`, so setting it
     * afterwards is enough.
     */
    public CustomerSplitOrder(final int splitNum) {
        this();
        this.splitNum = splitNum;
    }

    private Container getContainer() {        
        Container page = new Container(new BorderLayout());
        final SelnotoButton checkOut = SelnotoButton.Builder.cancel()                
                .setText(Selnoto.getResourceBundle().getString("BACK").toUpperCase())
                .addActionListener(e -> FormManager.show(new CustomerPayment()))
                .setMargin(0, 0, 0, margin / 2)
                .setTextPosition(BOTTOM)
                .setIconScalar(2f)
                .build();        
        pay.setEnabled(false);
        order.getTable().setMultiselectOnly(true);
        // After this registration every table selection change comes back through `selectChanged`.
        order.getTable().setSelectListener(this);

        grid.getAllStyles().setMarginTop(margin);
        grid.addAll(checkOut, selectAll, pay);
        page.add(BorderLayout.CENTER, order);
        page.add(BorderLayout.SOUTH, grid);
        page.getAllStyles().setMargin(margin, margin, margin, margin);        
        return page;       
    }
    
    private void selectAll() {
        // Clearing first makes the loop select each row exactly once, whatever was ticked before.
        order.getTable().clearAllSelectedRows();
        for (Table.RowInfo row : order.getTable().getRows()) {
            order.getTable().setRowSelected(row, true, false);
        }
        // Called directly with the resulting selection so the Pay and Select All buttons reflect
        // the new state.
        selectChanged(order.getTable().getSelectedRows());
        revalidate();
    }
    
    private void pay() {
        SplitOrderInfo splitOrderInfo = new SplitOrderInfo();
        // The first request carries a single placeholder item (quantity 1) naming the destination,
        // e.g. "Table 4-2" when `splitNum` is 1, plus only the checked-out order.
        SplitOrderInfo.SplitItemInfo item = new SplitOrderInfo.SplitItemInfo();        
        splitOrderInfo.setSplitItems(new ArrayList<>());
        splitOrderInfo.setOrders(new ArrayList<>());
        splitOrderInfo.getOrders().add(FormManager.getCheckedOutOrder());
        
        splitOrderInfo.setRemoteId(FormManager.getCheckedOutOrder().getRemoteId());
        
        item.setQuantity(1);
        item.setDestOrderName(order.getOrder().getName() + "-" + (splitNum + 1));
        splitOrderInfo.getSplitItems().add(item);

        // Validate a new split order first, then move the selected items into it
        try {
            Mappable mappable = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/split/validate", new Mappable[] { splitOrderInfo }).getMappable();
            if (mappable instanceof SplitOrderInfo) {
                SplitOrderInfo newSplitOrderInfo = (SplitOrderInfo)mappable;
                // The response's second order is taken as the new destination; with fewer than two
                // orders nothing happens and the screen stays.
                if (newSplitOrderInfo.getOrders().size() > 1) {
                    com.selnoto.touchscreen.ui.Order destOrder = newSplitOrderInfo.getOrders().get(1);
                    // Each selection becomes a split item carrying its remote id and full
                    // quantity, moved from the checked-out order to `destOrder`, appended to the
                    // items the server returned.
                    for (Selection selection : order.getSelections()) {
                        SplitOrderInfo.SplitItemInfo newItem = new SplitOrderInfo.SplitItemInfo();
                        newItem.setRemoteId(selection.getRemoteId());
                        newItem.setQuantity(selection.getQuantity());
                        newItem.setSourceOrderName(FormManager.getCheckedOutOrder().getName());
                        newItem.setDestOrderName(destOrder.getName());
                        newSplitOrderInfo.getSplitItems().add(newItem);
                    }
                    mappable = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/split/validate", new Mappable[] { newSplitOrderInfo }).getMappable();
                    if (mappable instanceof SplitOrderInfo) {
                        newSplitOrderInfo = (SplitOrderInfo)mappable;
                        // Incremented only once the second request returns split info, so a failed
                        // split leaves the number unchanged.
                        splitNum++;
                        FormManager.show(new CustomerPayment(newSplitOrderInfo, splitNum));
                    }
                }
            }
        } catch (Exception ex) {
            // Any request or cast failure is only logged; no navigation happens.
            Log.e(ex);
        }
    }

    @Override
    public void selectChanged(ArrayList<Table.RowInfo> selected) {
        // Pay follows the order's selections, not the `selected` argument.
        ArrayList<Selection> selections = order.getSelections();
        pay.setEnabled(!selections.isEmpty());
        // Root-row checkboxes in the first column are set to match whether that root is in
        // `selected`; the update is queued onto the UI thread instead of applied inline.
        for (Table.RowInfo root : order.getTable().getRoots()) {
            if (root.getData()[0] instanceof CheckBox) {
                final CheckBox cb = (CheckBox)root.getData()[0];
                Display.getInstance().invokeWithoutBlocking(() -> Display.getInstance().callSerially(() -> cb.setSelected(selected.contains(root))));
            }
        }
        // Select All turns off when every row is selected and back on once fewer are, e.g. 5 rows:
        // 5 selected disables it, deselecting one gives 4 < 5 and re-enables it.
        if (selectAll.isEnabled() && selected.size() == order.getTable().getRows().size()) {
            selectAll.setEnabled(false);
        } else if (!selectAll.isEnabled() && selected.size() < order.getTable().getRows().size()) {
            selectAll.setEnabled(true);
        }
    }

}
