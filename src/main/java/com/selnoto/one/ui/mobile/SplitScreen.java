/*
 * Builds a mobile screen for splitting one order: a horizontally scrolling row of order columns
 * sits above a grid of action buttons. The first column shows the given order.
 * processSplitOrderInfo keeps the columns in step with a SplitOrderInfo, reusing existing columns
 * by index and appending new ones for extra orders. Button actions and table callbacks go to
 * superclass methods, and this screen is each table's select listener and selectable delegate. The
 * constructor seeds a SplitOrderInfo holding only the given order, then calls splitOrder(true).
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SplitAdapter;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SplitOrderInfo;

import java.util.ArrayList;
import java.util.List;

public class SplitScreen extends SplitAdapter {
    private final Container container = new Container(new BorderLayout());
    private final Container orderContainer = new Container(BoxLayout.x());
    /**
     * Kept as a field because processSplitOrderInfo resets its enabled state from
     * getCanSplitBySeats on every update; it is only placed on screen in seat view.
     */
    private final SelnotoButton splitBySeats = new SelnotoButton.Builder().setText(bundle.getString("BY_SEATS").toUpperCase())
            .setBgColor(0x0890C7)
            .setIcon("seat")
            .addActionListener(evt -> processSplitBySeats())
            .setIconScalar(2.f)
            .setTextPosition(BOTTOM)
            .build();

    /**
     * Kept as a field so enableSplitItem can toggle it; the constructor disables it before the
     * first split runs.
     */
    private final SelnotoButton splitItem = new SelnotoButton.Builder().setText(bundle.getString("SPLIT_ITEM").toUpperCase())
            .setBgColor(0x0890C7)
            .setIcon("split")
            .addActionListener(evt -> processSplitItem())
            .setIconScalar(2.f)
            .setTextPosition(BOTTOM)
            .build();

  
    /**
     * The button layout depends on FormManager's checked-out order being in seat view, not on the
     * order passed in.
     */
    public SplitScreen(Order order) {
        super(new BorderLayout());
        
        Container buttonContainer = new Container(BoxLayout.y());
        
        SelnotoButton exit = SelnotoButton.Builder.cancel().addActionListener(evt -> cancel()).setIconScalar(2.f).setTextPosition(BOTTOM).build();
        
        SelnotoButton returnSplit = new SelnotoButton.Builder().setText(bundle.getString("CLEAR").toUpperCase())
                .setBgColor(0xD5305A)
                .setIcon("arrow-left-double")
                .addActionListener(evt -> processClear())
                .setIconScalar(2.f)
                .setTextPosition(BOTTOM)
                .build();
        
        SelnotoButton printAll = new SelnotoButton.Builder().setText(bundle.getString("PRINT_ALL").toUpperCase())
                .setBgColor(0x48C0B9)
                .setIcon("print")
                .addActionListener(evt -> processPrintAll())
                .setIconScalar(2.f)
                .setTextPosition(BOTTOM)
                .build();
        
        SelnotoButton sendAll = new SelnotoButton.Builder().setText(bundle.getString("SEND_ALL").toUpperCase())
                .setBgColor(0x48C0B9)
                .setIcon("send")
                .addActionListener(evt -> processSend())
                .setIconScalar(2.f)
                .setTextPosition(BOTTOM)
                .build();
        
        SelnotoButton split = new SelnotoButton.Builder().setText(bundle.getString("SPLIT").toUpperCase())
                .setBgColor(0x0890C7)
                .setIcon("split")
                .addActionListener(evt -> splitOrder(false))
                .setIconScalar(2.f)
                .setTextPosition(BOTTOM)
                .build();
        
        // Seat view gives three rows of 3, 2 and 2 buttons, adding splitBySeats; otherwise there
        // are two rows of three.
        if (FormManager.getCheckedOutOrder().isSeatView()) {
            Container topButtons = new Container(new GridLayout(1, 3));
            Container middleButtons = new Container(new GridLayout(1, 2));
            Container bottomButtons = new Container(new GridLayout(1, 2));

            // Style.setMargin takes top, bottom, left, right, so each button gets m/2 only on
            // sides facing a neighbour; with m = 10 adjacent buttons end up 10 px apart and the
            // outer edges get none.
            splitBySeats.getAllStyles().setMargin(0, 0, 0, m/2);
            splitItem.getAllStyles().setMargin(0, 0, m/2, m/2);
            split.getAllStyles().setMargin(0, 0, m/2, 0);
            
            returnSplit.getAllStyles().setMargin(0, 0, 0, m/2);
            printAll.getAllStyles().setMargin(0, 0, m/2, 0);
            
            exit.getAllStyles().setMargin(0, 0, 0, m/2);
            sendAll.getAllStyles().setMargin(0, 0, m/2, 0);

            topButtons.getAllStyles().setMarginTop(m);
            middleButtons.getAllStyles().setMarginTop(m);
            bottomButtons.getAllStyles().setMarginTop(m);
            
            topButtons.addAll(splitBySeats, splitItem, split);
            middleButtons.addAll(returnSplit, printAll);
            bottomButtons.addAll(exit, sendAll);

            buttonContainer.addAll(topButtons, middleButtons, bottomButtons);
        } else {
            Container topButtons = new Container(new GridLayout(1, 3));
            Container bottomButtons = new Container(new GridLayout(1, 3));

            returnSplit.getAllStyles().setMargin(0, 0, 0, m/2);
            splitItem.getAllStyles().setMargin(0, 0, m/2, m/2);
            split.getAllStyles().setMargin(0, 0, m/2, 0);
            exit.getAllStyles().setMargin(0, 0, 0, m/2);
            printAll.getAllStyles().setMargin(0, 0, m/2, m/2);
            sendAll.getAllStyles().setMargin(0, 0, m/2, 0);
            
            topButtons.getAllStyles().setMarginTop(m);
            bottomButtons.getAllStyles().setMarginTop(m);
            topButtons.addAll(returnSplit, splitItem, split);
            bottomButtons.addAll(exit, printAll, sendAll);
            
            buttonContainer.addAll(topButtons, bottomButtons);
        }
            
        // Padding order is top, bottom, left, right, so only the top and bottom of the column area
        // are padded.
        container.getAllStyles().setPadding(m, m, 0, 0);
        this.order = order;
        // Each order column is at least 80% of the usable display width
        mainOrder = new com.selnoto.one.ui.Order(Math.round((Display.getInstance().getDisplayWidth() - (m * 2)) * 0.80f), order) {
            @Override
            protected Dimension calcPreferredSize() {
                Dimension dim = super.calcPreferredSize();
                // The width floor is recomputed on every layout, so it follows the current display
                // width; e.g. width 1000 and m 20 give at least (1000 - 40) * 0.8 = 768.
                dim.setWidth(Math.max(dim.getWidth(), Math.round((Display.getInstance().getDisplayWidth() - (SplitScreen.this.m * 2)) * 0.80f)));
                return dim;
            }
        };
        setSafeArea(true);
        // Tapping empty table space calls moveItemsToClickedOrder with this column.
        mainOrder.getTable().setEmptySpaceListener(evt -> moveItemsToClickedOrder(mainOrder));
        mainOrder.getTable().setMultiselectOnly(true);
        mainOrder.getTable().setSelectableDelegate(this);
        mainOrder.getTable().setSelectListener(this);
        addMoveButton(mainOrder);

        // Horizontal scrolling with no visible scrollbar lets the row of columns grow wider than
        // the screen.
        orderContainer.setScrollableX(true);
        orderContainer.setScrollVisible(false);
        orderContainer.add(mainOrder);
        
        splitItem.setEnabled(false);
        
        // The info must hold the order list and an empty split-item list before splitOrder(true)
        // runs.
        splitOrderInfo = new SplitOrderInfo();
        splitOrderInfo.setSplitItems(new ArrayList<>());
        splitOrderInfo.setOrders(new ArrayList<>());
        splitOrderInfo.getOrders().add(order);
        splitOrderInfo.setRemoteId(order.getRemoteId());
        splitOrder(true);
        
        buttonContainer.getAllStyles().setMargin(0, 0, m, m);
        container.add(BorderLayout.CENTER, orderContainer)
                .add(BorderLayout.SOUTH, buttonContainer);
        add(BorderLayout.CENTER, container);
    }

    @Override
    protected void processSplitOrderInfo(SplitOrderInfo splitOrderInfo) {
        // Replaces the stored info so later superclass actions use the latest split state.
        this.splitOrderInfo = splitOrderInfo;
        
        // Orders index 0 maps to mainOrder, so the list must hold at least one order.
        mainOrder.setOrder(splitOrderInfo.getOrders().get(0));
        mainOrder.refreshForm();
        
        // Order i (i >= 1) maps to splitOrders.get(i - 1); a column is created only when that slot
        // is missing. E.g. one split column and three orders: i = 1 refreshes it, i = 2 creates a
        // new one. Columns beyond the info's order count are left as they are.
        for(int i = 1;i < splitOrderInfo.getOrders().size();i++) {
            if (splitOrders.size() <= i - 1) {
                // The column that was last before this one gets a right margin of 2m to space it
                // from the new one.
                com.selnoto.one.ui.Order previousOrder = splitOrders.isEmpty() ? mainOrder : splitOrders.get(splitOrders.size() - 1);
                com.selnoto.one.ui.Order selnotoOrder = new com.selnoto.one.ui.Order(Math.round((Display.getInstance().getDisplayWidth() - (m * 2)) * 0.80f), 
                        splitOrderInfo.getOrders().get(i)) {
                    @Override
                    protected Dimension calcPreferredSize() {
                        Dimension dim = super.calcPreferredSize();
                        dim.setWidth(Math.max(dim.getWidth(), Math.round((Display.getInstance().getDisplayWidth() - (SplitScreen.this.m * 2)) * 0.80f)));
                        return dim;
                    }
                };
                
                selnotoOrder.getTable().setSelectListener(this);
                selnotoOrder.getTable().setSelectableDelegate(this);
                // Unlike mainOrder, split columns get a title click that calls setOrderName.
                selnotoOrder.setTitleClickAction(e -> setOrderName(selnotoOrder));
                selnotoOrder.getTable().setEmptySpaceListener(evt -> moveItemsToClickedOrder(selnotoOrder));
                selnotoOrder.getTable().setMultiselectOnly(true);
                previousOrder.getAllStyles().setMarginRight(m * 2);
                addMoveButton(selnotoOrder);
                splitOrders.add(selnotoOrder);
                orderContainer.add(selnotoOrder);
                
                List<com.selnoto.one.ui.Order> orders = new ArrayList<>(splitOrders);
                orders.add(0, mainOrder);
                
                // If any column already has selected rows, the new column's top-left component is
                // shown at once.
                for (com.selnoto.one.ui.Order o : orders) {
                    if (o.getTable().getSelectedRows().size() > 0) {
                        selnotoOrder.getTopLeft().setVisible(true);
                        selnotoOrder.repaint();
                        break;
                    }
                }
                
                // From the second split column on, the row scrolls to its far end so the newest
                // column is visible.
                if (splitOrders.size() > 1) {
                    orderContainer.scrollRectToVisible(orderContainer.getLayoutWidth(), 0, 0, 0, null);
                }
            } else {
                com.selnoto.one.ui.Order orderToRefresh = splitOrders.get(i-1);
                orderToRefresh.setOrder(splitOrderInfo.getOrders().get(i));
                orderToRefresh.refreshForm();
            }
        }
        
        splitBySeats.setEnabled(splitOrderInfo.getCanSplitBySeats());
        revalidate();
    }

    @Override
    protected void enableSplitItem(boolean enable) {
        splitItem.setEnabled(enable);
    }

}
