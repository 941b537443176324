/*
 * Builds the desktop screen for splitting one order into several: the original order sits in a
 * left pane and the split orders in a right pane that pages through them two per row, above a bar
 * of action buttons. The constructor seeds splitOrderInfo with just the original order, and
 * processSplitOrderInfo later syncs the views with each new SplitOrderInfo. Entry 0 always updates
 * the left view, and entry i updates or creates right-pane view i-1. pageUp and pageDown move the
 * row shown by GridScrollLayout and keep the two scroll buttons enabled only where a row exists in
 * that direction.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SplitAdapter;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.SplitOrderInfo;

import java.util.ArrayList;

public class OrderSplit extends SplitAdapter {
    /**
     * Two-column paging layout for splitOrdersContainer; its page is shared with the scroll button
     * handlers and processSplitOrderInfo.
     */
    private final GridScrollLayout layout = new GridScrollLayout();
    /**
     * Fields rather than locals so processSplitOrderInfo and enableSplitItem can change their
     * enabled state later.
     */
    private SelnotoButton splitBySeats = new SelnotoButton.Builder().setText(bundle.getString("SPLIT_BY_SEATS").toUpperCase()).setBgColor(Utilities.BLUE).setIcon("seat").build();
    private SelnotoButton splitItem  = new SelnotoButton.Builder().setText(bundle.getString("SPLIT_ITEM").toUpperCase()).setBgColor(Utilities.BLUE).setIcon("split-item").build();
    private SelnotoButton pageUp = SelnotoButton.Builder.scrollButton(true).addActionListener(evt -> pageUp()).setMargin(0,0,8,0).build();
    private SelnotoButton pageDown = SelnotoButton.Builder.scrollButton(false).setMargin(0,0,8,0).addActionListener(evt -> pageDown()).build();
    private Container splitOrdersContainer;
    private Container orderContainer;

    public OrderSplit(Order order) {
        super(new BorderLayout());
        this.order = order;

        // Pane width is the configured percentage of the display width minus both outer margins,
        // e.g. width 1000, m 10, 40% gives round(980 * 0.4) = 392.
        int panePosition = Math.round((Display.getInstance().getDisplayWidth() - (m * 2)) * Configuration.getSplitPanePos() / 100f);
        mainOrder = new com.selnoto.one.ui.Order(panePosition, order);
        mainOrder.getAllStyles().setMargin(m, m, m, 0);
        // Tapping empty space in a table moves items into that order; multiselect and the select
        // callbacks go to this instance, as they do for each split order view.
        mainOrder.getTable().setEmptySpaceListener(e -> moveItemsToClickedOrder(mainOrder));
        mainOrder.getTable().setMultiselectOnly(true);
        mainOrder.getTable().setSelectableDelegate(this);
        mainOrder.getTable().setSelectListener(this);
        addMoveButton(mainOrder);

        splitOrdersContainer = new Container(layout);
        // Left child is the main order and right child the paged split orders, so adding them in
        // this order matters to SplitLayout.
        orderContainer = new Container(new SplitLayout(Configuration.getSplitPanePos(), m));
        orderContainer.add(mainOrder);
        orderContainer.add(splitOrdersContainer);

        SelnotoButton cancel = SelnotoButton.Builder.cancel().build();
        cancel.addActionListener(evt -> cancel());

        SelnotoButton clear = new SelnotoButton.Builder().setText(bundle.getString("CLEAR").toUpperCase()).setBgColor(Utilities.RED).setIcon("arrow-left-double").build();
        clear.addActionListener(evt -> processClear());

        SelnotoButton split  = new SelnotoButton.Builder().setText(bundle.getString("SPLIT").toUpperCase()).setBgColor(Utilities.BLUE).setIcon("split").build();
        split.addActionListener(evt -> splitOrder(false));

        splitBySeats.addActionListener(evt -> processSplitBySeats());
        splitItem.addActionListener(evt -> processSplitItem());

        SelnotoButton printAll = new SelnotoButton.Builder().setText(bundle.getString("PRINT_ALL").toUpperCase()).setBgColor(4767929).setIcon("print").build();
        printAll.addActionListener(evt -> processPrintAll());

        SelnotoButton sendAll = new SelnotoButton.Builder().setText(bundle.getString("SEND_ALL").toUpperCase()).setBgColor(4767929).setIcon("send").build();
        sendAll.addActionListener(evt -> processSend());

        // The split-by-seats button is only offered in seat view
        ButtonBar bar = new ButtonBar<>(FormManager.getCheckedOutOrder().isSeatView()
                ? new SelnotoButton[]{cancel, clear, split, splitBySeats, splitItem, printAll, sendAll}
                : new SelnotoButton[]{cancel, clear, split, splitItem, printAll, sendAll});

        Container bottom = new Container(new BorderLayout());

        // Split-item stays off until enableSplitItem turns it on; both scroll buttons start off
        // because there is no second row yet.
        splitItem.setEnabled(false);
        pageUp.setEnabled(false);
        pageDown.setEnabled(false);

        bottom.add(BorderLayout.CENTER, bar);
        bottom.add(BorderLayout.EAST, BoxLayout.encloseX(pageUp, pageDown));

        add(BorderLayout.CENTER, orderContainer);
        add(BorderLayout.SOUTH, bottom);

        // Starts with the original order as the only entry and no split items, so entry 0 lines up
        // with mainOrder.
        splitOrderInfo = new SplitOrderInfo();
        splitOrderInfo.setSplitItems(new ArrayList<>());
        splitOrderInfo.setOrders(new ArrayList<>());
        splitOrderInfo.getOrders().add(order);
        splitOrderInfo.setRemoteId(order.getRemoteId());

        splitOrdersContainer.getAllStyles().setMargin(m, m, 0, m);
        bottom.getAllStyles().setMargin(0, m, m, m);

        // Runs last, once splitOrderInfo and every button and container it may touch exist.
        splitOrder(true);
    }

    /**
     * Enables pageDown again only if a later row remains, e.g. 5 split orders: from page 1 to page
     * 2 gives (2 + 1) * 2 = 6 >= 5, so pageDown turns off.
     */
    private void pageDown() {
        layout.setPage(layout.getPage() + 1);
        pageUp.setEnabled(true);
        if ((layout.getPage() + 1) * 2 >= splitOrders.size()) {
            pageDown.setEnabled(false);
        }
        revalidate();
    }

    /**
     * Reaching page 0 disables pageUp; there is always a row below after moving up, so pageDown is
     * re-enabled.
     */
    private void pageUp() {
        layout.setPage(layout.getPage() - 1);
        if (layout.getPage() == 0) {
            pageUp.setEnabled(false);
        }
        pageDown.setEnabled(true);
        revalidate();
    }

    /**
     * Index 0 refreshes the main view; for i >= 1 the view splitOrders[i - 1] is reused if it
     * exists, otherwise a new one is built and added to both splitOrders and splitOrdersContainer,
     * keeping their sizes equal.
     */
    @Override
    protected void processSplitOrderInfo(SplitOrderInfo splitOrderInfo) {
        this.splitOrderInfo = splitOrderInfo;
        mainOrder.setOrder(splitOrderInfo.getOrders().get(0));
        mainOrder.refreshForm();
        for (int i = 1; i < splitOrderInfo.getOrders().size(); i++) {
            if (splitOrders.size() <= i - 1) {
                // Width left of the display after three margins and the main pane; e.g. 1000 - 30
                // - 400 = 570 for the first split order.
                int remainingWidth = Display.getInstance().getDisplayWidth() - (m * 3) - mainOrder.getOrderWidth();
                if (!splitOrders.isEmpty()) {
                    // From the second split order on, two share a row: (570 - 10) / 2 = 280, and
                    // the lone first view is narrowed to match.
                    remainingWidth = (remainingWidth - m) / 2;
                    if (splitOrders.size() == 1) {
                        splitOrders.get(0).setOrderWidth(remainingWidth);
                    }
                }
                com.selnoto.one.ui.Order newOrder = new com.selnoto.one.ui.Order(remainingWidth, splitOrderInfo.getOrders().get(i));
                newOrder.getTable().setSelectListener(this);
                newOrder.getTable().setSelectableDelegate(this);
                newOrder.setTitleClickAction(e -> setOrderName(newOrder));
                newOrder.getTable().setEmptySpaceListener(e -> moveItemsToClickedOrder(newOrder));
                newOrder.getTable().setMultiselectOnly(true);
                addMoveButton(newOrder);
                splitOrders.add(newOrder);
                splitOrdersContainer.add(newOrder);

                // If any order, main or split, has selected rows, the new view shows its top-left
                // control right away, matching the views that already exist.
                ArrayList<com.selnoto.one.ui.Order> orders = new ArrayList<>(splitOrders);
                orders.add(0, mainOrder);

                for (com.selnoto.one.ui.Order order : orders) {
                    if (order.getTable().getSelectedRows().size() > 0) {
                        newOrder.getTopLeft().setVisible(true);
                        newOrder.repaint();
                        break;
                    }
                }

                // Jumps to the last row so the new order is on screen, e.g. 5 views give page (5 -
                // 1) / 2 = 2; nothing lies below it, so pageDown is off.
                layout.setPage((splitOrdersContainer.getComponentCount() - 1) / 2);
                pageDown.setEnabled(false);
                pageUp.setEnabled(layout.getPage() > 0);
            } else {
                com.selnoto.one.ui.Order splitOrder = splitOrders.get(i - 1);
                splitOrder.setOrder(splitOrderInfo.getOrders().get(i));
                splitOrder.refreshForm();
            }
        }

        // Split-by-seats availability follows the latest info even when that button is not on the
        // bar.
        splitBySeats.setEnabled(splitOrderInfo.getCanSplitBySeats());
        revalidate();
    }

    @Override
    protected void enableSplitItem(boolean enable) {
        splitItem.setEnabled(enable);
    }

    /**
     * Lays out children in rows of two; the current page's row is shown at full size with slivers
     * of the rows above and below peeking in.
     */
    private class GridScrollLayout extends FlowLayout {
        private Container parent;
        private int page = 0;

        @Override
        public void layoutContainer(Container parent) {
            this.parent = parent;
            int x = parent.getStyle().getPaddingLeftNoRTL();
            int y = parent.getStyle().getPaddingTop();

            // Column width leaves one margin between the two columns.
            int w = (parent.getInnerWidth() - m) / 2;
            int h;

            // With more than two children, the row height shrinks to leave room for neighbouring
            // slivers.
            if (parent.getComponentCount() <= 2) {
                h = parent.getInnerHeight();
            } else {
                // XOR is true on the first page (only a next row) or the last page past 0 (only a
                // previous row), giving /1.05; middle pages have both neighbours and use /1.1.
                // E.g. inner height 800, m 10: 752 versus 718.
                if (page > 0 ^ (((parent.getComponentCount() - 1) / 2) != page)) {
                    h = (int) Math.round((parent.getInnerHeight() - m) / 1.05);
                } else {
                    h = (int) Math.round((parent.getInnerHeight() - m) / 1.1);
                }
            }

            // Every child is first set to zero size, so rows that are not positioned below take no
            // space.
            for (Component metier : parent.getChildrenAsList(true)) {
                metier.setSize(new Dimension());
            }

            // A single split order fills the whole area instead of half of it.
            if (parent.getComponentCount() == 1) {
                Component comp = parent.getComponentAt(0);
                comp.setX(x);
                comp.setY(y);
                comp.setWidth(parent.getInnerWidth());
                comp.setHeight(parent.getInnerHeight());
            } else {
                if (page > 0) {
                    for (int i = 0 ; i < 2 ; i++) {
                        Component comp = parent.getComponentAt((page - 1) * 2 + i);
                        comp.setX(x + (w + m) * i);
                        // The previous row is shifted up by 95% of its height, leaving only its
                        // bottom 5% visible at the top.
                        comp.setY(y + (- (int)Math.round(h * 0.95)));
                        comp.setWidth(w);
                        comp.setHeight(h);
                    }
                }

                // The second cell is checked because the last row may hold just one order.
                for (int i = 0 ; i < 2; i++) {
                    if (page * 2 + i < parent.getComponentCount()) {
                        Component comp = parent.getComponentAt(page * 2 + i);
                        comp.setX(x + (w + m) * i);
                        // Past page 0, the current row starts below the previous sliver plus one
                        // margin.
                        comp.setY(y + (page > 0? m + (int)(h * 0.05) : 0));
                        comp.setWidth(w);
                        comp.setHeight(h);
                    }
                }

                // A next row exists only when the last page index is beyond the current page; it
                // starts after the current row and peeks in at the bottom.
                if ((parent.getComponentCount() - 1) / 2 > page) {
                    for (int i = 0 ; i < 2 && (page + 1) * 2 + i < parent.getComponentCount(); i++) {
                        Component metier = parent.getComponentAt((page + 1) * 2 + i);
                        metier.setX(x + (w + m) * i);
                        metier.setY(y + (page > 0? (m * 2 + h + (int)(h * 0.05)) : (h + m)));
                        metier.setWidth(w);
                        metier.setHeight(h);
                    }
                }
            }
        }

        /**
         * Reports zero preferred size; positions come only from the inner size the container is
         * given.
         */
        @Override
        public Dimension getPreferredSize(Container parent) {
            return new Dimension();
        }

        /**
         * Requests whose first index would be past the component count are ignored, e.g. 5
         * children: page 3 gives 6 > 5, so the page stays as it is.
         */
        public void setPage(int page) {
            if (page * 2 <= splitOrdersContainer.getComponentCount()) {
                this.page = page;
            }
        }

        public int getPage() {
            return page;
        }
    }
}
