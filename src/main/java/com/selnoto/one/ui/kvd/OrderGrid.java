/*
 * Shows orders fetched from the web service as a grid of rows × cols cells, with a status header,
 * an optional on-screen bump bar and narrow peek strips at each side. getOrders turns each order
 * into one or more cached cells, splitting tall tables. setIndex lays out one screen of cells
 * through GridScrollLayout, starting at a given order and cell offset, and setSelected moves the
 * highlight and scrolls so the selection stays visible. Server change events are queued by
 * fireEvent and merged by processEvents, which throttles delayed refreshes to one every 500 ms.
 * Scroll and selection state is static, so a newly built OrderGrid, such as the one a full refresh
 * shows, reopens at the same orders.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Report;
import com.selnoto.one.ui.StatusBar;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.kvd.FixedTable.Row;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.KVDOrderChange;
import com.selnoto.touchscreen.ui.KVDOrderStats;
import com.selnoto.touchscreen.ui.KVDOrders;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives hardware key codes through KeyEventListener and server pushes through
 * EventMessageListener. It registers for both only while attached, in initComponent, and
 * unregisters in deinitialize.
 */
public class OrderGrid extends Container implements KeyEventListener, EventMessageListener {
    /**
     * Smallest gap in milliseconds between two delayed refreshes in processEvents. Change events
     * arriving closer together are merged into one PendingChangeTask run.
     */
    private final static int MIN_TIME_BETWEEN_REFRESHES = 500;

    /**
     * Chooses the key mapping used in keyCodePressed, read from TS_KVD_BUMP_BAR_TYPE. Any other
     * configured value maps no keys except HOME and END.
     */
    private final static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private final static int BUMP_BAR_TYPE_TG3_20         = 1;
    private final static int BUMP_BAR_TYPE_QSR            = 2;

    /**
     * Grid size, null until the first constructor reads the configuration. After that it is shared
     * by all instances and changed only through setRows and setCols.
     */
    private static Integer rows;
    private static Integer cols;

    /**
     * Scroll state. indexOrder is the order drawn at the start of the screen, index is how many of
     * its cells are scrolled off to the left, and indexPos is its position in orderObjs.
     */
    private static int index;
    private static Order indexOrder;
    private static int   indexPos;

    /**
     * Selection state; selectedPos is the position of selectedOrder in orderObjs. Like the scroll
     * state it is static, so the constructor can match it again by kvdId after a reload.
     */
    private static int   selectedPos;
    private static Order selectedOrder;

    /**
     * Orders in the order the server listed them. indexPos and selectedPos are positions in this
     * list, so every insert or removal must adjust them.
     */
    private final ArrayList<Order> orderObjs = new ArrayList<>();
    /**
     * Queue of changes waiting for processEvents, at most one per kvdId. Every access synchronizes
     * on the list itself because fireEvent adds from the listener's thread.
     */
    private final ArrayList<Order> changedOrders = new ArrayList<>();

    /**
     * Cache of the cells each order was split into, keyed by kvdId. An entry is dropped when its
     * order is modified or bumped, so the next getOrders call rebuilds it.
     */
    private final HashMap<Long, ArrayList<FixedOrder>> orderMap = new HashMap<>();
    /**
     * Components currently in the grid for each order on screen. This is the single FixedOrder, or
     * one KvdOrder per grid row that a multi-cell order spans. setIndex refills it and setSelected
     * and getTables read it.
     */
    final         HashMap<Long, ArrayList<OrderComponent>> orderCompMap = new HashMap<>();

    private final GridScrollLayout layout = new GridScrollLayout();

    private final Container header = new Container(new BorderLayout(), "StatusBarBackground");

    /**
     * Holds only OrderComponents, since the blink timer and processEvents cast every child to that
     * type.
     */
    private final Container container = new Container(layout);

    private final Label leftLabel = new Label();

    private final Label rightLabel = new Label();

    /**
     * Placeholder text until the constructor or updateCenterLabel writes the queue statistics.
     */
    private final Label centerLabel = new Label(Selnoto.getResourceBundle().getString("QUEUE") + ": 0");

    private final int margin = Utilities.getMargin();

    /**
     * True while bump(String, Long) runs, so a repeated bump key press is ignored by keyBump.
     * On-screen buttons do not check it.
     */
    private boolean bumping;

    /**
     * True while recall runs, checked by keyRecall for the same reason.
     */
    private boolean recalling;

    /**
     * Rush colours. rushColor marks unselected and rushSelectColor marks selected orders whose
     * elapsed value exceeds TS_KVD_RUSH_TIMEOUT during the blink-on phase.
     */
    private final int rushColor = 0x0000ffff, rushSelectColor = 0x00007f80;

    /**
     * Non-null while a delayed refresh is scheduled on the timer. processEvents uses it so only
     * one task is pending at a time.
     */
    private PendingChangeTask pendingChangeTask;

    /**
     * Set when a change event carries no order or a bump is refused. The next refresh then shows a
     * brand-new OrderGrid instead of merging changes.
     */
    private boolean refreshAll = false;

    /**
     * Flipped every second by the blink task. Rush colours are only applied while it is true,
     * which makes late orders flash.
     */
    boolean blink = false;

    /**
     * Created in initComponent, or by processEvents when a delayed refresh is needed, and
     * cancelled in deinitialize.
     */
    private Timer timer;

    /**
     * Time of the last refresh in milliseconds, used for the 500 ms throttle.
     */
    private long lastRefresh;

    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;

    /**
     * Width of each side strip in which neighbouring orders peek in: 1.5% of the usable width. For
     * example, 1000 px gives 15.
     */
    private final int peekSize;
    /**
     * Cell sizes are fixed at construction, so later row or column changes only fit once a new
     * OrderGrid is built.
     */
    private final int cellHeight;
    private final int cellWidth;

    /**
     * Builds the header and the optional button bar, sizes the cells from what is left of the
     * display, loads the orders and restores the static scroll and selection state against the new
     * list. Any exception from the load is logged and leaves the grid empty.
     */
    public OrderGrid() {
        super(new BorderLayout());

        // Read only once per process. Later instances keep the static values, including any set
        // through setRows and setCols.
        if (rows == null) { 
            rows = Configuration.getIntegerParam("TS_KVD_ROWS", 2);
        }
        if (cols == null) {
            cols = Configuration.getIntegerParam("TS_KVD_COLS", 6);
        }
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);

        // Space taken by the status bar and the margins between the rows and columns.
        final int minHeight = StatusBar.getStatusBarHeight(true) + margin / 2 * (rows - 1);
        
        // Integer division binds first: margin 10 and 6 columns give 10 / 2 * 5 = 25 px of gaps
        // between columns.
        final int minWidth  = margin / 2 * (cols - 1);
        // One font serves all three header labels, sized and weighted from configuration.
        final Font font     = Utilities.font(Configuration.getKVDStatusFontSize(), Configuration.getKVDStatusFontBold() ? "MainBold" : "MainRegular");

        container.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        leftLabel.getAllStyles().setFont(font);
        centerLabel.getAllStyles().setFont(font);
        rightLabel.getAllStyles().setFont(font);

        leftLabel.getAllStyles().setFgColor(0xffffff);
        centerLabel.getAllStyles().setFgColor(0xffffff);
        rightLabel.getAllStyles().setFgColor(0xffffff);
        centerLabel.getAllStyles().setAlignment(Component.CENTER);

        header.add(BorderLayout.WEST, leftLabel);
        header.add(BorderLayout.CENTER, centerLabel);
        header.add(BorderLayout.EAST, rightLabel);

        // Vertical space not available to cells: the status bar, the gaps between rows, the
        // container margins and the header.
        int totalHeight = minHeight + container.getStyle().getVerticalMargins() + header.getPreferredH() + header.getStyle().getVerticalMargins();
        int totalWidth  = minWidth  + container.getStyle().getHorizontalMargins();

        // Width left for cells and peek strips after the column gaps and container margins.
        final int displayWidth = Display.getInstance().getDisplayWidth() - totalWidth;  

        peekSize = (int) (displayWidth * .015);

        ArrayList<Order> objs = orderObjs;
        
        Label center = centerLabel; 

        // The bar is added only when TS_KVD_SHOW_BUMP_BAR is set. Its height is then subtracted
        // from the cell area below.
        if (Configuration.getBooleanParam("TS_KVD_SHOW_BUMP_BAR")) {

            final SelnotoButton bump = new SelnotoButton.Builder()
                    .setText("BUMP")
                    .setMargin(0, 0, 0, margin / 2)
                    .addActionListener((e) -> bump())
                    .setBgColor(0x48C0B9)
                    .build();

            final SelnotoButton left = SelnotoButton.Builder.scrollButton(true)
                    .setIcon("arrow-left")
                    .setMargin(0, 0, margin / 2, margin / 2)
                    .addActionListener((e) -> left())
                    .build();

            final SelnotoButton top = SelnotoButton.Builder.scrollButton(true)
                    .addActionListener((e) -> up())
                    .setMargin(0, 0, margin / 2, margin / 2)
                    .build();

            final SelnotoButton bottom = SelnotoButton.Builder.scrollButton(false)
                    .setMargin(0, 0, margin / 2, margin / 2)
                    .addActionListener((e) -> down())
                    .build();

            final SelnotoButton right = SelnotoButton.Builder.scrollButton(true)
                    .setMargin(0, 0, margin / 2, margin / 2)
                    .setIcon("arrow-right")
                    .addActionListener((e) -> right())
                    .build();

            final SelnotoButton changeMenu = new SelnotoButton.Builder()
                    .setMargin(0, 0, margin / 2, margin / 2)
                    .setText(Selnoto.getResourceBundle().getString("ORDER_MENU_CHANGE_MENU").toUpperCase())
                    .addActionListener((e) -> KvdMenu.show(this))
                    .setIcon("menu")
                    .build();

            final SelnotoButton recall = new SelnotoButton.Builder()
                    .setMargin(0, 0, margin / 2, margin / 2)
                    .setText("RECALL")
                    .setIcon("refresh")
                    .addActionListener((e) -> recall())
                    .build();

            final SelnotoButton debug = new SelnotoButton.Builder()
                    .addActionListener((e) -> showDependencies())
                    .setMargin(0, 0, margin / 2, 0)
                    .setText(Selnoto.getResourceBundle().getString("FILLED_CIRCLE") + Selnoto.getResourceBundle().getString("CIRCLE"))
                    .build();

            // All eight buttons share one size, which the wrap estimate below relies on by using
            // the bump button's width for each.
            setSameSize(bump, left, top, bottom, right, changeMenu, recall, debug);

            ButtonBar buttonBar = new ButtonBar(bump, left, top, bottom, right, changeMenu, recall, debug);
            buttonBar.getAllStyles().setMargin(margin / 2, margin, peekSize, peekSize);

            add(BorderLayout.SOUTH, buttonBar);

            // Despite its name this is the width in pixels available to the bar, less seven button
            // gaps.
            final double buttonsPerRow = Display.getInstance().getDisplayWidth() - buttonBar.getStyle().getHorizontalMargins() - (margin * 7);
            final double buttonWidth   = bump.getPreferredW();

            // Local count of wrapped button rows, hiding the static rows only inside this block.
            // Eight buttons of 200 px in 1200 px give ceil(1600 / 1200) = 2 rows.
            int rows = (int) Math.ceil(buttonWidth * 8d / buttonsPerRow);
            totalHeight += (rows * bump.getPreferredH()) + buttonBar.getStyle().getVerticalMargins();
        }

        // Split the remaining space evenly between the rows and columns.
        cellHeight  = (Utilities.getDisplayHeight(false) - totalHeight) / rows;
        // Both peek strips are removed before dividing. With 1000 px, a 15 px peek and 6 columns,
        // each cell is 970 / 6 = 161 px.
        cellWidth   = (displayWidth - peekSize * 2) / cols;

        try {

            // Blocking request for the full order list plus queue statistics.
            final Object object = FormManager.WSSERVICE.getRequest("/ui/kvd/order").getMappable();

            if (object instanceof KVDOrders) {

                final KVDOrders data = (KVDOrders) object;

                objs.addAll(data.getOrders());

                center.setText("Orders in Queue: " + data.getPendingOrdersCount() + " - Total Orders Served: " + data.getBumpedOrdersCount() + " - Avg Time Per Order: " + DateUtils.formatElapsed(data.getAverageTimePerOrder(), true, false));

                // Guards against a negative index kept in the static state.
                index = Math.max(0, index);

                if (!objs.isEmpty()) {
                    // The fetched Order objects are new, so the earlier selection is found again
                    // by kvdId. If it is gone, the order now at the same position is chosen,
                    // clamped to the list: selectedPos 7 with 5 orders picks position 4.
                    if (selectedOrder != null) {
                        Order match = null;

                        for (Order obj: objs) {
                            if (obj.getKvdId().longValue() == selectedOrder.getKvdId().longValue()) {
                                match = obj;
                                break;
                            }
                        }

                        if (match != null) {
                            selectedOrder = match;
                        } else {
                            selectedOrder = objs.get(Math.min(selectedPos, objs.size() - 1));
                        }
                    } else {
                        selectedOrder = objs.get(Math.min(selectedPos, objs.size() - 1));
                    }

                    // Same matching for the first order on screen.
                    if (indexOrder != null) {
                        Order match = null;

                        for (Order obj: objs) {
                            if (obj.getKvdId().longValue() == indexOrder.getKvdId().longValue()) {
                                match = obj;
                                break;
                            }
                        }

                        if (match != null) {
                            indexOrder = match;
                        } else {
                            indexOrder = objs.get(Math.min(indexPos, objs.size() - 1));
                        }
                    } else {
                        indexOrder = objs.get(Math.min(indexPos, objs.size() - 1));
                    }

                    // Counts cells from the start of the list, stopping once they exceed one
                    // screen.
                    int widthCount = 0;

                    for (int i = 0; i < objs.size() && widthCount <= rows * cols; i++) {
                        final Order item = objs.get(i);
                        widthCount += getOrders(item).size();
                    }
            
                    // If the orders don't fill the screen, reset to the first item.
                    if (widthCount <= rows * cols) {
                        // Also taken when the cells fill the grid exactly, because of the <= test.
                        indexOrder = objs.get(0);
                        index = 0;
                    }

                    // Local copy that hides the static indexPos until setIndex stores the final
                    // value.
                    final int indexPos = findOrder(objs, indexOrder);

                    // Starts negative because the index cells of indexOrder lie left of the grid.
                    // The loop then counts the cells that would be visible from indexOrder on.
                    int count = -index;

                    for (int i = indexPos; i < objs.size() && count <= rows * cols; i++) {
                        final Order item = objs.get(i);
                        count += getOrders(item).size();
                    }

                    // When the list ends before the screen is full and the view is scrolled, this
                    // walks back from the last order until a full screen is reached. That order
                    // becomes the start, with the surplus hidden. With 12 cells and last orders of
                    // 5, 4 and 4 cells, it starts at the third from the end with index 1.
                    if (count < rows * cols && (index > 0 || indexPos > 0)) {
                        for (int i = objs.size() - 1, cnt = 0; i >= 0 && cnt <= rows * cols; i--) {
                            final Order item = objs.get(i);

                            cnt += getOrders(item).size();

                            if (cnt >= rows * cols) {
                                indexOrder = item;
                                index = cnt - (rows * cols);
                            } else if (i == 0) {
                                indexOrder = item;
                                index = 0;
                            }
                        }
                    }

                    // setIndex must run first, because setSelected reads the components that
                    // setIndex records in orderCompMap.
                    setIndex(indexOrder, index);
                    setSelected(selectedOrder);
                } else {
                    // An empty list also resets the static state, so a later reload starts clean.
                    selectedOrder = null;
                    indexOrder = null;
                    index = 0;
                }
            }
        } catch (Exception err) {
            Log.e(err);
        }

        // Added after the try block, so the header and grid appear even when loading fails.
        add(BorderLayout.NORTH, header);
        add(BorderLayout.CENTER, container);
    }

    /**
     * Refreshes the statistics text from the web service. It is called after each processed batch
     * of changes and every 60 s; on failure the error is logged and the text stays unchanged.
     */
    final void updateCenterLabel() {
        try {

            final Object object = FormManager.WSSERVICE.getRequest("/ui/kvd/order/stats").getMappable();

            if (object instanceof KVDOrderStats) {

                final KVDOrderStats data = (KVDOrderStats) object;
                final Label         center = centerLabel; 

                center.setText("Orders in Queue: " + data.getPendingOrdersCount() + " - Total Orders Served: " + data.getBumpedOrdersCount() + " - Avg Time Per Order: " + DateUtils.formatElapsed(data.getAverageTimePerOrder(), true, false));
            }
        } catch (Exception err) {
            Log.e(err);
        }

    }

    /**
     * Returns the cached cells of an order, building them on first use. A table that fits one cell
     * stays one FixedOrder. A taller one has its rows moved into new cells, each starting with its
     * header height, with a new cell begun when the next row would overflow. Cell space 300,
     * header 40 and five 100 px rows give cells of rows [0,1], [2,3] and [4].
     */
    private ArrayList<FixedOrder> getOrders(final Order orderObj) {
        ArrayList<FixedOrder> orders = orderMap.get(orderObj.getKvdId());

        if (orders == null) {
            orders = new ArrayList<>();

            final FixedOrder  order  = createOrder(new FixedOrder(orderObj, cellWidth), orderObj.getRemoteId(), orderObj.getKvdId());
            // Height left for table rows in one cell. When it is zero or negative the order is
            // never split and simply overflows its cell.
            final int         height = cellHeight - FixedOrder.getNonTableHeight();
    
            // The form is refreshed before measuring, so getPreferredH below reflects the order's
            // rows.
            order.refreshForm();
            
            // Split orders taller than a cell over several cells.
            if (height > 0 && height < order.getTable().getPreferredH()) {

                final ArrayList<Row> rows = order.getTable().getRows();

                // Running height used in the current cell, starting with the header.
                int h = 0 + order.getTable().getHeader().getPreferredH();

                if (!rows.isEmpty()) {
                    // The first row always opens a new cell, even if it alone is taller than the
                    // space available.
                    Row row = rows.get(0);

                    // Continuation cells are built without the Order object, carry its name as a
                    // title and still get the bump-on-touch listener through createOrder.
                    FixedOrder newOrderObj = createOrder(new FixedOrder(cellWidth), orderObj.getRemoteId(), orderObj.getKvdId());

                    newOrderObj.setTitle(orderObj.getName());
                    h += row.getPreferredH();

                    row.remove();
                    newOrderObj.getTable().addRow(false, false, row);
                    newOrderObj.refreshForm();

                    orders.add(newOrderObj);
                }

                for (int i = 1; i < rows.size(); i++) {

                    Row row = rows.get(i);

                    h += row.getPreferredH();

                    if (h <= height) {
                        row.remove();
                        orders.get(orders.size() - 1).getTable().addRow(false, false, row);
                    } else {
                        FixedOrder newOrderObj = createOrder(new FixedOrder(cellWidth), orderObj.getRemoteId(), orderObj.getKvdId());

                        row.remove();
                        newOrderObj.getTable().addRow(false, false, row);
                        newOrderObj.setTitle(orderObj.getName());

                        orders.add(newOrderObj);

                        // The new cell starts with its header plus the row just moved into it.
                        h = row.getPreferredH() + newOrderObj.getTable().getHeader().getPreferredH();
                    }
                }
            } else {
                orders.add(order);
            }

            // Cached only once complete. The first FixedOrder built above is kept only when no
            // split was needed.
            orderMap.put(orderObj.getKvdId(), orders);
        }

        return orders;
    }

    /**
     * Scrolls so the given order is visible, moves the highlight and row selection from the old
     * selection's components to the new one's, applies the rush colour again, and stores the new
     * static selection. With an empty list only the statics change, with position 0.
     */
    public void setSelected(final Order orderObj) {

        // Local position that hides the static field until it is written at the end.
        int selectedPos = 0; 

        if (!orderObjs.isEmpty()) {
            int newPos = selectedPos = findOrder(orderObjs, orderObj);

            // When the selection is the first order drawn: if it fits in a screen but is scrolled
            // into, the view returns to its start; if scrolled past a whole screen, the view pages
            // back one screen. With 12 cells and index 15 the new index is 3.
            if (OrderGrid.indexOrder == orderObj) {
                if (getOrders(indexOrder).size() < rows * cols && index > 0) {
                    setIndex(orderObj, 0);
                } else if (index > rows * cols) {
                    setIndex(orderObj, index - (rows * cols));
                }
            } else if (newPos < OrderGrid.indexPos) {
                setIndex(orderObj, 0);
            } else {
                // Counts the visible cells from indexOrder up to and including the selection. More
                // than one screen means the selection ends off the right edge.
                int count = -index;

                for (int i = OrderGrid.indexPos; i <= newPos; i++) {
                    final Order  order  = orderObjs.get(i);
                    final ArrayList<FixedOrder> orders = getOrders(order);
                    count += orders.size();
                }

                if (count > rows * cols) {
                    // Leaves in count the number of cells to skip from the start of indexOrder, so
                    // the selection ends at the last cell. For an order longer than a screen, it
                    // starts at the selection itself. With 12 cells, sizes 4, 4, 4 and 3, and the
                    // last one selected: 15 − 12 = 3, so the view starts 3 cells into the first
                    // order.
                    count += index - Math.max(getOrders(orderObj).size(), rows * cols);

                    int a = OrderGrid.indexPos;

                    // Walks forward until the skip falls inside an order. setIndex then runs
                    // exactly once, because count turns negative right after.
                    while (count >= 0) {

                        Order order = orderObjs.get(a);
                        int   size  = getOrders(order).size();

                        if (count < size) {
                            setIndex(order, count);
                        }

                        count -= size;

                        a++;
                    }
                }
            }

            // Components of the previous selection, looked up before the static field is
            // overwritten at the end.
            ArrayList<OrderComponent> indexTables = OrderGrid.selectedOrder == null ? null: orderCompMap.get(OrderGrid.selectedOrder.getKvdId());
            ArrayList<OrderComponent> newTables   = orderCompMap.get(orderObj.getKvdId());

            if (indexTables != null) {
                for (int i = 0, l = indexTables.size(); i < l; i++) {

                    final OrderComponent obj = indexTables.get(i);
                    obj.setSelected(false);

                    for (FixedTable table: obj.getTables()) {
                        table.clearAllSelectedRows();
                    }

                    Long elapsed = obj.updateElapsed();

                    if (elapsed != null) {
                        String rushTimeout = Manager.getTerminal().getParam("TS_KVD_RUSH_TIMEOUT");

                        // Elapsed and TS_KVD_RUSH_TIMEOUT are compared directly, so both must be
                        // in the same unit. The colour is only set during the blink-on phase.
                        if (rushTimeout != null && !rushTimeout.isEmpty() && elapsed > Long.parseLong(rushTimeout)  && blink) {
                            obj.setColor(rushColor);
                        }
                    }
                }
            }

            // The new selection's components, present only when setIndex has placed the order on
            // screen.
            if (newTables != null) {

                for (int i = 0, l = newTables.size(); i < l; i++) {

                    final OrderComponent obj = newTables.get(i);

                    obj.setSelected(true);

                    Long elapsed = obj.updateElapsed();

                    if (elapsed != null) {
                        String rushTimeout = Manager.getTerminal().getParam("TS_KVD_RUSH_TIMEOUT");

                        if (rushTimeout != null && !rushTimeout.isEmpty() && elapsed > Long.parseLong(rushTimeout) && blink) {
                            obj.setColor(rushSelectColor);
                        }
                    }
                }
            }
        }

        OrderGrid.selectedOrder = orderObj;
        OrderGrid.selectedPos = selectedPos;
    }

    /**
     * Prepares a component about to be added to the grid. It applies the rush colour matching its
     * selection state, then detaches it from any parent it still has, since cached FixedOrder
     * cells outlive the containers they were last shown in.
     */
    private void initOrder(final OrderComponent obj, final boolean selected) {
        Long elapsed = obj.updateElapsed();

        if (elapsed != null) {
            String rushTimeout = Manager.getTerminal().getParam("TS_KVD_RUSH_TIMEOUT");

            if (rushTimeout != null && !rushTimeout.isEmpty() && elapsed > Long.parseLong(rushTimeout)  && blink) {
                if (selected) {
                    obj.setColor(rushSelectColor);
                } else {
                    obj.setColor(rushColor);
                }
            }
        }

        if (obj instanceof Component) {
            ((Component) obj).remove();
        }
    }

    /**
     * Rebuilds the screen from scratch, starting at orderObj with oIndex of its cells hidden to
     * the left. Orders are added until the grid plus one peeking order is filled, then the static
     * scroll state and the left/right labels are updated. A null orderObj leaves the grid empty
     * with indexPos 0.
     */
    private void setIndex(Order orderObj, int oIndex) {
        
        oIndex = Math.max(0, oIndex);

        container.removeAll();
        // The offset is the grid cell of the first component and is negative when components start
        // left of the grid.
        layout.setOffset(0);

        int newPos = 0;

        if (orderObj != null) {
            
            newPos = findOrder(orderObjs, orderObj);

            int a  = newPos;

            // Show the end of the previous order as a peek on the left.
            if (a > 0 && oIndex == 0) {
                // An order with 2 cells before the start gets offset −2, so its cells sit left of
                // the grid and their edge shows in the peek strip.
                layout.setOffset(-getOrders(orderObjs.get(a - 1)).size());
                a--;
            } else {
                layout.setOffset(-oIndex);
            }

            // count is the number of cells placed so far. The <= test adds one more order once the
            // grid is exactly full, which GridScrollLayout puts in the right peek.
            for (int count = 0; (layout.getOffset() + count) <= (rows * cols) && a < orderObjs.size(); a++) {

                final Order        item   = orderObjs.get(a);
                final ArrayList<FixedOrder> orders = getOrders(item);

                // An order spanning several cells is cut into one KvdOrder per grid row, because a
                // component cannot wrap from one row to the next.
                if (orders.size() > 1) {
                    ArrayList<OrderComponent> objs = new ArrayList<>();

                    // start is the grid cell where this order begins, negative when it begins left
                    // of the grid. length is how many of its cells still fit. With 12 cells, start
                    // 10 and 5 cells, only 2 fit.
                    int start  = count + layout.getOffset();
                    int length = Math.min(orders.size(), rows * cols - start);

                    int xpos = start;
                    int idx = 0;

                    // A negative start stays negative here, so the first piece of an order that
                    // began left of the grid ends at the row edge.
                    if (xpos >= 0) {
                        xpos = xpos % cols;
                    }

                    // Split the order into one component per grid row it spans.
                    while (xpos + length > cols) {
                        // Cells left in the current grid row. With 6 columns, start 4 and 5 cells,
                        // the pieces are 2 cells at the end of row 0, then 3 at the start of row
                        // 1.
                        int wwidth = cols - xpos;

                        ArrayList<FixedOrder> list = new ArrayList<>();

                        for (int i = idx; i < orders.size() && i < (wwidth + idx) && list.size() + start <= (rows * cols); i++) {
                            list.add(orders.get(i));
                        }

                        if (!list.isEmpty()) {
                            // A piece spans its cells plus the gaps between them: 3 cells of 161
                            // px with a 10 px margin give 483 + 10 = 493 px.
                            final KvdOrder obj = new KvdOrder(item, list, (cellWidth * list.size()) + (margin / 2 * (list.size() - 1)));

                            if (item == selectedOrder) {
                                obj.setSelected(true);
                            }

                            initOrder(obj, item == selectedOrder);
                            container.add(obj);
                            objs.add(obj);

                            idx += wwidth;
                            length -= wwidth;
                        }

                        // Column where the next piece starts, derived from the cells already
                        // placed.
                        xpos = (start + idx) % cols;
                    }

                    ArrayList<FixedOrder> list = new ArrayList<>();

                    // Remaining cells after the last row break. An order starting exactly at the
                    // end of the grid gets one cell here, which becomes the right peek.
                    for (int i = idx; i < orders.size() && list.size() + start <= (rows * cols); i++) {
                        list.add(orders.get(i));
                    }

                    if (!list.isEmpty()) {
                        final KvdOrder obj = new KvdOrder(item, list, (cellWidth * list.size()) + (margin / 2 * (list.size() - 1)));

                        if (item == selectedOrder) {
                            obj.setSelected(true);
                        }

                        initOrder(obj, item == selectedOrder);
                        objs.add(obj);
                        container.add(obj);
                    }

                    // Recorded so setSelected and getTables can find every piece of the order.
                    orderCompMap.put(item.getKvdId(), objs);
                } else {
                    // A single-cell order uses its cached FixedOrder directly as the grid
                    // component.
                    orders.get(0).setSelected(item == selectedOrder);
                    initOrder(orders.get(0), item == selectedOrder);
                    container.add(orders.get(0));
                    orderCompMap.put(item.getKvdId(), new ArrayList<>(Arrays.asList(orders.get(0))));
                }

                count += orders.size();
            }
        }

        // Stored only after the layout, because the loops above read the old offset through layout
        // rather than these fields.
        OrderGrid.indexOrder = orderObj;
        OrderGrid.index = oIndex;
        OrderGrid.indexPos = newPos;

        // The labels depend on the new indexPos and index, so they are updated after those are
        // stored.
        updateLeftRightLabels();

        revalidate();
    }

    /**
     * Bumps whatever is selected; does nothing when no order is selected.
     */
    private void bump() {
        final Order orderObj = OrderGrid.selectedOrder;

        if (orderObj != null) {
            bump(orderObj.getRemoteId(), OrderGrid.selectedOrder.getKvdId());
        }
    }

    /**
     * Sends the bump request. On success it queues the returned Order, or a stand-alone Order
     * carrying only the kvdId and the bumped flag, and applies it at once. A refused bump
     * schedules a full rebuild instead. Responses that are not a Status change nothing, and errors
     * are logged.
     */
    private void bump(String remoteId, Long kvdId) {

        bumping = true;

        try {
            final Object   out  = FormManager.WSSERVICE.getRequest("/ui/kvd/bump/" + remoteId + "/" + kvdId).getMappable();

            if (out instanceof Status) {

                final Status status = (Status) out;

                if (status.isSuccess()) {
                    if (status.getStatus() instanceof Order) {
                        addChangedOrder((Order) status.getStatus());
                    } else {

                        // processEvents matches changes by kvdId alone, so this minimal Order is
                        // enough to remove the bumped order from the grid.
                        final Order orderObj = new Order();

                        orderObj.setKvdId(kvdId);
                        orderObj.setIsBumped(true);

                        addChangedOrder(orderObj);
                    }
                } else {
                    refreshAll = true;
                }

                // false applies the queue immediately and cancels any delayed refresh already
                // scheduled.
                processEvents(false);
            }
        } catch (Exception err) {
            Log.e(err);
        }

        bumping = false;
    }

    /**
     * Asks the server to recall an order. A returned Order is marked unbumped and applied at once.
     * Since it is no longer in orderObjs, processEvents treats it as new and puts it at the front
     * when its wasBumped flag is set.
     */
    private void recall() {
        recalling = true;

        try {
            final Object o = FormManager.WSSERVICE.getRequest("/ui/kvd/recall").getMappable();

            if (o instanceof Status) {
                final Status status = (Status) o;

                if (status.isSuccess() && status.getStatus() instanceof Order)  {
                    final Order orderObj = (Order) status.getStatus();

                     orderObj.setIsBumped(false);

                     addChangedOrder(orderObj);

                     processEvents(false);
                }
            }

         } catch (Exception err) {
            Log.e(err);
        }

        recalling = false;
    }

    /**
     * Wires bump-on-touch to the order's table when TS_KVD_BUMP_ON_TOUCH is set, and returns the
     * same FixedOrder so calls can be chained.
     */
    private FixedOrder createOrder(final FixedOrder orderObj, String remoteId, Long kvdId) {
        if (Configuration.getBooleanParam("TS_KVD_BUMP_ON_TOUCH")) {
            orderObj.getTable().setClickListener((e) -> bump(remoteId, kvdId));
        }

        return orderObj;
    }

    /**
     * Moves the row selection of the selected order up by one root row, crossing into the previous
     * cell when needed. Tables are gathered in screen order, and the first table with a selection
     * drives the move. At the top of the first cell all row selection is cleared.
     */
    private void up() {

        final Order orderObj = OrderGrid.selectedOrder;

        if (orderObj != null) {

            // Requires the selected order to be on screen; see getTables.
            final ArrayList<FixedTable> tables = getTables(orderObj.getKvdId());

            boolean processed = true;

            // processed turns false once the table holding the selection is handled, which ends
            // the loop after that single table.
            for (int a = 0; a < tables.size() && processed; a++) {

                FixedTable           obj  = tables.get(a);

                if (!obj.getSelectedRows().isEmpty()) {

                    processed = false;

                    Row    oRoot    = obj.getSelectedRows().get(0).getRoot();
                    int    rIndex   = obj.getRoots().indexOf(obj.getSelectedRows().get(0).getRoot());

                    // A root row continuing into the next cell may still look selected there, so
                    // that branch's highlight is cleared first.
                    if (a < tables.size() - 1) {
                        ArrayList<Row> branch = tables.get(a + 1).getRoots().get(0).getBranch();

                        for (int i = 0, l = branch.size(); i < l; i++) {
                            branch.get(i).setLookUnselected();
                        }
                    }

                    if (rIndex > 0) {
                        final Row row = obj.getRoots().get(--rIndex);

                        // The same Row is passed to every table of the order, so a root split over
                        // several cells is highlighted in each part.
                        for (FixedTable table: tables) {
                            table.selectRow(row, true);
                        };
                    } else if (rIndex == 0) {
                        if (a == 0) {
                            for (FixedTable t: tables) {
                                t.clearAllSelectedRows();
                            }
                        } else {
                            // Moving into the previous cell targets its last root row.
                            FixedTable nObj     = tables.get(a - 1);
                            Row nextRow = nObj.getRoots().get(nObj.getRoots().size() - 1);

                            obj.clearAllSelectedRows();

                            for (Row row: nObj.getRows()) {
                                row.setLookUnselected();
                            }

                            // Walks back table by table until the candidate row lies in the table
                            // being examined. When the previous table's last root is the current
                            // root continuing across the boundary, the root before it is taken
                            // instead.
                            while (!obj.getRows().contains(nextRow) && tables.indexOf(obj) > 0) {
                                nextRow    = nObj.getRoots().get(nObj.getRoots().size() - 1);

                                if (nextRow == oRoot && nObj.getRoots().size() > 1) {
                                    nextRow = nObj.getRoots().get(nObj.getRoots().size() - 2);
                                }

                                if (tables.indexOf(nObj) > 0) {
                                    final FixedTable tmp = tables.get(tables.indexOf(nObj) - 1);
                                    obj  = nObj;
                                    nObj = tmp;
                                } else {
                                    obj  = nObj;
                                }
                            }

                            for (FixedTable table: tables) {
                                 table.selectRow(nextRow, true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Moves the row selection of the selected order down by one root row, continuing into the next
     * cell at the end of a table. With no selection yet, it selects the first row of the first
     * cell.
     */
    private void down() {

        final Order orderObj = OrderGrid.selectedOrder;

        if (orderObj != null) {

            final ArrayList<FixedTable> tables = getTables(orderObj.getKvdId());

            FixedTable obj    = null;
            int        i      = 0;
            Row        nextRow;

            // Leaves obj at the first table with a selected row and i at its position, or i equal
            // to the table count when nothing is selected.
            while (i < tables.size() && (obj = tables.get(i)).getSelectedRows().isEmpty()) {
                i++;
            }

            if (i < tables.size()) {

                int rIndex = obj.getRoots().indexOf(obj.getSelectedRows().get(0).getRoot());

                // rIndex is −1 when the selected row's root is not a root of this table; then
                // neither branch below runs.
                if (rIndex != -1 &&  rIndex + 1 < obj.getRoots().size()) {
                    nextRow = obj.getRoots().get(rIndex + 1);

                    // Clears the highlight that the previous cell's last root may still show when
                    // it is the same root continued.
                    if (i > 0) {
                        ArrayList<Row> branch = tables.get(i - 1).getRoots().get(tables.get(i - 1).getRoots().size() - 1).getBranch();

                        for (int a = 0, l = branch.size(); a < l; a++) {
                            branch.get(a).setLookUnselected();
                        }
                    }

                    for (FixedTable table: tables) {
                        table.selectRow(nextRow, true);
                    }

                } else if (rIndex != -1 && i + 1 < tables.size()) {
                    final FixedTable  nObj    = tables.get(i + 1);

                    nextRow = nObj.getRoots().get(0);

                    // When the next table starts with the current root continued from this one,
                    // its second root is taken. If it has no second root, nothing moves.
                    nextRow = nextRow == obj.getRoots().get(rIndex) ? (nObj.getRoots().size() > 1 ? nObj.getRoots().get(1) : null) : nextRow;

                    if (nextRow != null) {
                        obj.clearAllSelectedRows();

                        ArrayList<Row> branch = nObj.getRows();

                        for (int a = 0, l = branch.size(); a < l; a++) {
                            branch.get(a).setLookUnselected();
                        }

                        if (i > 0) {
                            branch = tables.get(i - 1).getRoots().get(tables.get(i - 1).getRoots().size() - 1).getBranch();

                            for (int a = 0, l = branch.size(); a < l; a++) {
                                branch.get(a).setLookUnselected();
                            }
                        }

                        // Only the tables from the next cell on are selected, so the cell just
                        // left keeps no highlight.
                        for (i = i + 1; i < tables.size(); i++) {
                            tables.get(i).selectRow(nextRow, true);
                        }
                    }
                }
            } else {
              nextRow = tables.get(0).getRows().get(0);

              for (FixedTable table: tables) {
                  table.selectRow(nextRow, true);
              }
            }
        }
    }

    /**
     * Moves one step left. Inside a multi-screen first order it pages back a screen, or to the
     * order's start. Otherwise it selects the previous order, showing its last screen when it is
     * longer than one. With 12 cells, a previous order of 20 cells is shown from cell 8.
     */
    private void left() {

        final Order orderObj = OrderGrid.selectedOrder;

        // Acts only once the selected order's cells have been built.
        if (orderObj != null && orderMap.get(orderObj.getKvdId()) != null) {

            if (OrderGrid.selectedOrder == OrderGrid.indexOrder && OrderGrid.index > 0) {
                if (index >= rows * cols) {
                    setIndex(indexOrder, OrderGrid.index - (rows * cols));
                } else {
                    setIndex(indexOrder, 0);
                }
            } else if (OrderGrid.selectedPos > 0) {

                final Order  order  = orderObjs.get(OrderGrid.selectedPos - 1);
                final int    count  = getOrders(order).size();

                setSelected(order);

                // Runs after setSelected so the final start is the previous order's last screen
                // rather than its first.
                if (count > rows * cols) {
                    setIndex(order, count - (rows * cols));
                }
            }
        }
    }

    /**
     * Moves one step right. When the selected order has more cells than index plus one screen, it
     * pages forward a screen within it: 30 cells with index 0 and 12 cells per screen move to
     * index 12. Otherwise it selects the next order.
     */
    private void right() {
        final Order orderObj = OrderGrid.selectedOrder;

        if (orderObj != null)  {

            final ArrayList<FixedOrder> orders = orderMap.get(orderObj.getKvdId());

            if (orders != null) {
                if (orders.size() > index + (cols * rows)) {
                    setIndex(OrderGrid.selectedOrder, index + (cols * rows));
                } else if (OrderGrid.selectedPos + 1 < orderObjs.size()) {
                    setSelected(orderObjs.get(OrderGrid.selectedPos + 1));
                }
            }
        }
    }

    /**
     * Pages one screen back. It adds the cells of earlier orders to the hidden cells of the
     * current start until a screen's worth is reached, starts there with the surplus hidden, and
     * selects that order. With index 0 and earlier orders of 5, 4 and 4 cells, it starts 1 cell
     * into the third one back.
     */
    public void screenLeft() {
        if (!orderObjs.isEmpty()) {
            int count     = index;
            Order order     = orderObjs.get(0);
            int   a         = indexPos - 1;

            while (count + 1 <= (rows * cols) && a >= 0) {
                final Order  obj    = orderObjs.get(a);
                final ArrayList<FixedOrder> orders = getOrders(obj);
                order = obj;
                count += orders.size();
                a--;
            }

            // At the start of the list the surplus is clamped to 0, so the first order is shown
            // from its beginning.
            count = Math.max(0, count - (rows * cols));

            setIndex(order, count);
            setSelected(order);
        }
    }

    /**
     * Pages forward by selecting the order where roughly the next screen ends. It counts visible
     * cells from the current start until two screens' worth is reached, and lets setSelected
     * scroll that order into view. Nothing happens when the start is the last order.
     */
    public void screenRight() {
        if (!orderObjs.isEmpty()) {

            int count = getOrders(orderObjs.get(indexPos)).size() - index;

            Order order = null;

            for (int i = indexPos + 1; count + 1 <= (rows * cols) * 2 && i < orderObjs.size(); i++) {

                final Order  obj    = orderObjs.get(i);
                final ArrayList<FixedOrder> orders = getOrders(obj);

                order = obj;
                count += orders.size();
            }

            if (order != null) {
                setSelected(order);
            }
        }
    }

    /**
     * Returns the FixedTables of all on-screen components of an order, in screen order. The order
     * must have been laid out by setIndex: an order with no entry in orderCompMap makes the loop
     * throw NullPointerException.
     */
    private ArrayList<FixedTable> getTables(long kvdId) {
        final ArrayList<FixedTable> tables = new ArrayList();

        final ArrayList<OrderComponent> comps = orderCompMap.get(kvdId);

        for (OrderComponent comp: comps) {
            tables.addAll(comp.getTables());
        }

        return tables;
    }

    /**
     * Opens the item menu for the root row of the first selected row of the selected order, when
     * that row's object is a Selection.
     */
    private void enter() {
        final Order orderObj = OrderGrid.selectedOrder;

        if (orderObj != null) {
            FixedTable obj = null;

            final ArrayList<FixedTable> tables = getTables(orderObj.getKvdId());

            int i = 0;

            // Empty-bodied loop that stops at the first table with a selected row, leaving it in
            // obj.
            for (int l = tables.size(); i < l && (obj = tables.get(i)).getSelectedRows().isEmpty(); i++);

            if (i < tables.size()) {

                final Row oRoot = obj.getSelectedRows().get(0).getRoot();

                if (oRoot.getObject() instanceof Selection) {
                    KVDItemMenu.show((Selection) oRoot.getObject());
                }
            }
        }
    }

    /**
     * Selects the first order on screen, unless it is already selected.
     */
    public void top() {
        if (!orderObjs.isEmpty() && selectedPos != indexPos) {
            setSelected(orderObjs.get(indexPos));
        }
    }

    /**
     * Selects the order in which the current screen fills up: the visible cells of the start order
     * plus those of following orders are counted until they reach one screen. The chosen order may
     * be only partly visible, and nothing happens when the start order alone fills the screen.
     */
    public void last() {

        if (!orderObjs.isEmpty()) {

            int count = getOrders(orderObjs.get(indexPos)).size() - index;
            Order order = null;

            for (int i = indexPos + 1; count + 1 <= (rows * cols) && i < orderObjs.size(); i++) {
                final Order  obj    = orderObjs.get(i);
                final ArrayList<FixedOrder> orders = getOrders(obj);

                order = obj;
                count += orders.size();
            }

            if (order != null) {
                setSelected(order);
            }
        }
    }

    /**
     * Jumps to the last order. When it is longer than a screen, setIndex shows its last screen
     * first, so setSelected finds it as the start order and leaves the view there.
     */
    public void end() {

        if (!orderObjs.isEmpty()) {

            final Order                 orderObj = orderObjs.get(orderObjs.size() - 1);
            final ArrayList<FixedOrder> orders   = getOrders(orderObj);

            if (orders.size() > rows * cols) {
                setIndex(orderObj, orders.size() - (rows * cols));
            }

            setSelected(orderObj);
        }
    }

    /**
     * After the dependencies dialog, the first order is queued as changed and applied at once.
     * Being present and not bumped, it counts as modified, so its cells are rebuilt.
     */
    private void showDependencies() {
        Dependencies.show();
        if (!orderObjs.isEmpty()) {
            addChangedOrder(orderObjs.get(0));
        }
        processEvents(false);            
    }

    /**
     * Builds a report of the measured heights and checks that they add up. Each check prints true
     * or false: grid plus status bar equals the display; header, cells, bump bar and margins equal
     * the grid; table plus non-table height equals one cell. Reached through F12 in debug
     * configuration or the simulator.
     */
    private void debug() {

        final ArrayList<ArrayList<String>> report = new ArrayList<>();
        final ArrayList<String>            dbg    = new ArrayList<>();
        // The bump bar when it is shown, otherwise null.
        final Component                    c      = ((BorderLayout) getLayout()).getSouth();

        int    verticalMargins = (margin / 2 * (rows - 1)) + container.getStyle().getVerticalMargins();

        dbg.add("DisplayHeight               : " + Formatter.lpad(String.valueOf(Utilities.getDisplayHeight(false)), ' ', 4));
        dbg.add("StatusBar Height            : " + Formatter.lpad(String.valueOf(StatusBar.getStatusBarHeight(false)), ' ', 4));
        dbg.add("OrderGrid Height            : " + Formatter.lpad(String.valueOf(getHeight()), ' ', 4));
        dbg.add("Header Height               : " + Formatter.lpad(String.valueOf(header.getHeight()), ' ', 4));
        dbg.add("CellHeight                  : " + Formatter.lpad(String.valueOf(cellHeight), ' ', 4));

        if (c != null) {
            dbg.add("BumpBarHeight               : " + Formatter.lpad(String.valueOf(c.getHeight()), ' ', 4));
            verticalMargins += c.getStyle().getVerticalMargins();
        }

        dbg.add("Vertical Margins            : " + Formatter.lpad(String.valueOf(verticalMargins), ' ', 4));
        dbg.add("Rows                        : " + Formatter.lpad(String.valueOf(rows), ' ', 4));

        if (!orderObjs.isEmpty()) {
            // Measures the first cell of the first order, which is laid out only when that order
            // is on screen.
            dbg.add("Table Height                : " + Formatter.lpad(String.valueOf(getOrders(orderObjs.get(0)).get(0).getTable().getHeight()), ' ', 4));
            dbg.add("Table Header & Margin Height: " + Formatter.lpad(String.valueOf(FixedOrder.getNonTableHeight()), ' ', 4));
        }

        dbg.add("Margin                      : " + Formatter.lpad(String.valueOf(Utilities.getMargin()), ' ', 4));

        dbg.add("----------------------------------");                                
        dbg.add("  OrderGrid Height (" + getHeight() + ")");
        dbg.add("+ StatusBar Height (" + StatusBar.getStatusBarHeight(false) + ")");
        dbg.add("-----------------------");                        
        dbg.add("  DisplayHeight (" + Utilities.getDisplayHeight(false) + ") " + String.valueOf((getHeight() + StatusBar.getStatusBarHeight(false) == Utilities.getDisplayHeight(false))));                                                              
        dbg.add("");                                                                                                                                                                                                                         
        dbg.add("  Header Height (" + (header.getHeight()) + ")");
        dbg.add("  Cell Height (" + (cellHeight) + ") × Rows (" + rows + ")");
        dbg.add("  BumpBar Height (" + (c == null ? 0 : c.getHeight()) + ")");
        dbg.add("+ Vertical Margins (" + verticalMargins + ")");
        dbg.add("-----------------------");                        
        dbg.add("  OrderGrid Height (" + getHeight() + ") " + String.valueOf(header.getHeight() + (cellHeight * rows) + (c == null ? 0 : c.getHeight()) + verticalMargins == getHeight()));
        dbg.add("");                
        
        if (!orderObjs.isEmpty()) {
            final FixedOrder o = getOrders(orderObjs.get(0)).get(0);
            
            dbg.add("  Table Height (" + o.getTable().getHeight() + ")");
            dbg.add("+ Table Header & Margin Height (" + (FixedOrder.getNonTableHeight()) + ")");
            dbg.add("-----------------------"); 
            dbg.add("  Cell Height (" + (cellHeight) + ") " +  String.valueOf(o.getTable().getHeight() + FixedOrder.getNonTableHeight() == cellHeight));
        }

        for (int i = 0; i < dbg.size(); i++) {
            final String line  = dbg.get(i);
            Formatter.rpad(line, ' ', 34);
        }

        report.add(dbg);

        Report.showReportAuto("Debug", report);
    }

    /**
     * Linear search that compares kvdId values rather than object identity, so freshly received
     * Order objects still match. Returns −1 when absent. The local index hides the static field.
     */
    private int findOrder(ArrayList<Order> orders, final Order orderObj) {
        int index = -1;

        for (int i = 0; i < orders.size(); i++) {
            if (orderObj.getKvdId().longValue() == orders.get(i).getKvdId().longValue()) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Applies queued changes. delayed refreshes at once only when none is pending and 500 ms have
     * passed since the last; otherwise it schedules the rest of the interval, so an event 200 ms
     * after a refresh waits 300 ms. Non-delayed calls refresh at once and cancel the pending task.
     * Changes are applied only while the grid is on a form; otherwise they stay queued.
     */
    private void processEvents(final boolean delayed) {
        synchronized (changedOrders) {

            boolean refresh = !delayed;

            if (delayed) {
                // With a task already pending nothing is done, because that task will process the
                // queue when it fires.
                if (pendingChangeTask == null) {

                    final long milis = System.currentTimeMillis() - lastRefresh;

                    if (milis >= MIN_TIME_BETWEEN_REFRESHES) {
                        refresh = true;
                    } else {
                        pendingChangeTask = new PendingChangeTask();

                        if (timer == null) {
                            timer = new Timer();
                        }

                        timer.schedule(pendingChangeTask, MIN_TIME_BETWEEN_REFRESHES - milis);
                    }
                }
            } else if (pendingChangeTask != null) {
                  pendingChangeTask.cancel();
                  pendingChangeTask = null;
            }

            if (refresh && getComponentForm() != null) {

                final int originalSize = orderObjs.size();

                // Set before checking for changes, so even an empty run restarts the throttle
                // window.
                lastRefresh = System.currentTimeMillis();

                if (refreshAll) {
                    refreshAll = false;
                    // A new grid reloads everything from the server. The static scroll and
                    // selection state carries over, so it opens at the same orders.
                    FormManager.show(new OrderGrid());
                } else if (!changedOrders.isEmpty()) {

                    final HashMap<Integer, Order> bumpedOrders  = new HashMap<>();
                    final ArrayList<Order>        removeOrders  = new ArrayList<>();
                    final ArrayList<Order>        newOrders     = new ArrayList<>();
                    final HashMap<Integer, Order> modifiedOrders = new HashMap<>();

                    int       change = 0;
                    int       cnt    = 0;
                    boolean   indexBumped    = false;
                    boolean   selectedBumped = false;

                    // Cells from the start of the list up to one screen, measured before any
                    // change. Used below to tell whether the list used to fit on one screen.
                    for (int i = 0; i < orderObjs.size() && cnt < rows * cols; i++) {
                        final Order item = orderObjs.get(i);
                        cnt += getOrders(item).size();
                    }

                    Order indexChangeOrder    = null;
                    Order selectedChangeOrder = null;

                    // Sorts each change. A listed order that is bumped goes to bumpedOrders, and a
                    // listed one that is not goes to modifiedOrders, both keyed by position. An
                    // unlisted bumped order is ignored, and an unlisted unbumped one is new. A
                    // change touching the current start or selection forces a relayout.
                    for (Order changedOrder: changedOrders) {

                        // Local position that hides the static index inside this loop only.
                        final int index  = findOrder(orderObjs, changedOrder);
                        final boolean indexChange    = OrderGrid.indexOrder != null    && changedOrder.getKvdId().longValue() == OrderGrid.indexOrder.getKvdId().longValue();
                        final boolean selectedChange = OrderGrid.selectedOrder != null && changedOrder.getKvdId().longValue() == OrderGrid.selectedOrder.getKvdId().longValue();
                        boolean bump = false;

                        if (index != -1) {
                            if (changedOrder.isBumped()) {
                                bumpedOrders.put(index, changedOrder);

                                if (indexChange) {
                                    indexBumped = true;
                                }

                                if (selectedChange) {
                                    selectedBumped = true;
                                }
                            }  else {
                                modifiedOrders.put(index, changedOrder);
                            }
                        } else if (changedOrder.isBumped()) {
                            // Bumped order that isn't in the list; nothing to update.
                            bump = true;
                        } else {
                            newOrders.add(changedOrder);
                        }

                        if (!bump) {
                            if (indexChange) {
                                indexChangeOrder = changedOrder;
                                change = 1;
                            }

                            if (selectedChange) {
                                selectedChangeOrder = changedOrder;
                                change = 1;
                            }
                        }
                    }

                    // Each modified order forces a relayout when its position lies between the
                    // first and last orders on screen. Its cached cells and components are dropped
                    // so they are rebuilt from the new data, and the list entry is replaced.
                    for (Map.Entry entry: modifiedOrders.entrySet()) {
                        final int            index    = (Integer) entry.getKey();
                        final Order          orderObj = (Order) entry.getValue();
                        final ArrayList<FixedOrder>  orders   = orderMap.get(orderObj.getKvdId());
                        final ArrayList<OrderComponent>    comps    = orderCompMap.get(orderObj.getKvdId());

                        if (change == 0 && orders != null && comps != null) {
                            if (container.getComponentCount() > 0) {
                                OrderComponent firstComp = (OrderComponent) container.getComponentAt(0);
                                OrderComponent lastComp = (OrderComponent) container.getComponentAt(container.getComponentCount() - 1);

                                if (orderObjs.indexOf(firstComp.getOrderObj()) <= index && index <= orderObjs.indexOf(lastComp.getOrderObj())) {
                                    change = 1;
                                }
                            }
                        }

                        if (orders != null) {
                            for (FixedOrder order: orders)  {
                                order.remove();
                            }

                            orderMap.remove(orderObj.getKvdId());
                        }

                        if (comps != null) {
                            for (OrderComponent comp: comps) {
                                 ((Component)comp).remove();
                            }

                            orderCompMap.remove(orderObj.getKvdId());
                        }

                        // Replaced in place, so no stored position shifts.
                        orderObjs.set(index, orderObj);
                    }

                    // A bumped order on screen forces a relayout. One before the screen only
                    // shifts indexPos and selectedPos back, so the same order stays first without
                    // a redraw.
                    for (Map.Entry entry: bumpedOrders.entrySet()) {
                        final int   index    = (Integer) entry.getKey();
                        final Order orderObj = (Order) entry.getValue();
                        final ArrayList<FixedOrder> orders   = orderMap.get(orderObj.getKvdId());
                        final ArrayList<OrderComponent>    comps    = orderCompMap.get(orderObj.getKvdId());

                        if (change == 0 && orders != null && comps != null) {
                            if (container.getComponentCount() > 0) {
                                OrderComponent firstComp = (OrderComponent) container.getComponentAt(0);
                                OrderComponent lastComp = (OrderComponent) container.getComponentAt(container.getComponentCount() - 1);

                                if (orderObjs.indexOf(firstComp.getOrderObj()) <= index && index <= orderObjs.indexOf(lastComp.getOrderObj())) {
                                    change = 1;
                                }
                            }
                        }

                        // For example, bumping position 1 while indexPos is 4 moves indexPos to 3,
                        // keeping the same order first without a redraw.
                        if (change == 0 && index < indexPos) {
                            OrderGrid.indexPos = --indexPos;

                            if (index < selectedPos) {
                                selectedPos--;
                            }
                        }

                        if (orders != null) {
                            for (FixedOrder order: orders)  {
                                order.remove();
                            }

                            orderMap.remove(orderObj.getKvdId());
                        }

                        if (comps != null) {
                            for (OrderComponent comp: comps) {
                                 ((Component)comp).remove();
                            }

                            orderCompMap.remove(orderObj.getKvdId());
                        }

                        // Removal is deferred until all bumps are handled, because the positions
                        // used as keys refer to the list before any order is taken out.
                        removeOrders.add(orderObjs.get(index));
                    }

                    for (Order order: removeOrders) {
                        orderObjs.remove(order);
                    }

                    boolean recalledOrder = false;

                    // A new order with wasBumped set goes to the front and shifts both stored
                    // positions by one. Others are appended.
                    for (Order order: newOrders) {
                        if (order.wasBumped()) {
                            orderObjs.add(0, order);
                            indexPos++;
                            selectedPos++;
                            recalledOrder = true;
                            change = 1;
                        } else {
                            // Only refresh when the new order ends up on the current screen.
                            if (orderObjs.size() > 0) { 
                                // Uses the static index, because the loop locals above are out of
                                // scope here. It counts the cells visible from the current start,
                                // and a relayout is needed only when these leave room at the end.
                                int count = getOrders(orderObjs.get(indexPos)).size() - index;

                                for (int a = indexPos + 1; count <= (rows * cols) && a < orderObjs.size(); a++) {
                                    count += getOrders(orderObjs.get(a)).size();
                                }

                                if (count <= rows * cols) {
                                    change = 1;
                                }
                            } else {
                                change = 1;
                            }

                            orderObjs.add(order);
                        }
                    }

                    if (change != 0)  {

                        // Working copies of the static state, written back through setIndex and
                        // setSelected below.
                        Order indexOrder    = OrderGrid.indexOrder;
                        Order selectedOrder = OrderGrid.selectedOrder;
                        int   index         = OrderGrid.index;

                        // After a recall, the front order is both the start and the selection.
                        if (recalledOrder) {
                            indexOrder    = orderObjs.get(0);
                            selectedOrder = orderObjs.get(0);
                            index = 0;
                        } else {
                            if (indexChangeOrder != null) {
                                if (indexBumped) {
                                    // The old start was bumped: the order now at its position,
                                    // clamped to the list, becomes the start from its first cell.
                                    indexOrder = (orderObjs.isEmpty() ? null: orderObjs.get(Math.min(indexPos, orderObjs.size() - 1)));
                                    index = 0;
                                } else {
                                    indexOrder = indexChangeOrder;
                                }
                            }

                            if (selectedChangeOrder != null) {
                                if (selectedBumped) {
                                    // The selection moves to the order now at its old position,
                                    // clamped to the list.
                                    selectedOrder = (orderObjs.isEmpty() ? null: orderObjs.get(Math.min(selectedPos, orderObjs.size() - 1)));
                                } else {
                                    selectedOrder = selectedChangeOrder;
                                }
                            }

                            // Nothing was set before, as with a grid that was empty, so the first
                            // order becomes the start and the selection.
                            if (indexChangeOrder == null && selectedChangeOrder == null && indexOrder == null && selectedOrder == null) {
                                indexOrder = orderObjs.get(0);
                                selectedOrder = orderObjs.get(0);
                            }

                            // New orders arrived while the list fitted on one screen. The view
                            // starts at the first order, scrolled by the excess. Leading orders of
                            // 5, 4 and 4 cells on a 12-cell grid give index 1.
                            if (!newOrders.isEmpty() && cnt <= rows * cols) {

                                 cnt   = 0;

                                 for (int i = 0; i < orderObjs.size() && cnt <= rows * cols; i++) {
                                     final Order item = orderObjs.get(i);
                                     cnt += getOrders(item).size();
                                 }

                                 indexOrder = orderObjs.get(0);
                                 index      = Math.max(0, cnt - (rows * cols));
                            }

                            // After removals, the same fill-the-last-screen rule as the
                            // constructor keeps the view from ending with empty cells.
                            if (!orderObjs.isEmpty() && !bumpedOrders.isEmpty()) {

                                final int indexPos = findOrder(orderObjs, indexOrder);

                                int count = -index;

                                for (int i = indexPos; i < orderObjs.size() && count <= rows * cols; i++) {
                                    final Order  item   = orderObjs.get(i);
                                    count += getOrders(item).size();
                                }

                                // Scroll back so the last screen stays full.
                                if (count < rows * cols && (index > 0 || indexPos > 0)) {
                                    // Stops at the first order from the end that brings the total
                                    // to a screen or more. That order starts the view with the
                                    // surplus hidden.
                                    for (int a = orderObjs.size() - 1, b = 0; a >= 0 && b < rows * cols; a--) {

                                        final Order  c = orderObjs.get(a);

                                        b += getOrders(c).size();

                                        if (b >= rows * cols) {
                                            index = b - (rows * cols);
                                            indexOrder = c;
                                        } else if (a == 0) {
                                            indexOrder = c;
                                            index = 0;
                                        }

                                    }
                                }
                            }
                        }

                        // setIndex must come first, since setSelected reads the components it
                        // records.
                        setIndex(indexOrder, index);
                        setSelected(selectedOrder);

                        Log.p(" ");
                        Log.p(" ");
                        Log.p("LAST CHANGE STATS:");
                        Log.p("indexOrder           = " + (indexOrder == null? null: indexOrder.getName()));
                        Log.p("index                = " + index);
                        Log.p("selectedOrder        = " + (selectedOrder == null? null: selectedOrder.getName()));
                        Log.p("bumpedOrders         = " + bumpedOrders.size());
                        Log.p("newOrders            = " + newOrders.size());
                        Log.p("modifiedOrders       = " + modifiedOrders.size());
                        Log.p("recalledOrder        = " + String.valueOf(recalledOrder));
                        Log.p("changedIndexOrder    = " + (indexChangeOrder == null ? null: indexChangeOrder.getName()));
                        Log.p("changedSelectedOrder = " + (selectedChangeOrder == null ? null: selectedChangeOrder.getName()));
                        Log.p("orderObjs.size()     = " +  orderObjs.size());
                        Log.p("originalSize         = " +  originalSize);
                        Log.p("containerObjs        = " + container.getComponentCount());
                        Log.p(" ");
                        Log.p(" ");
                    } else {
                        // Without a relayout the orders before and after the screen may still have
                        // changed in number.
                        updateLeftRightLabels();
                    }

                    updateCenterLabel();

                    // Cleared under the same lock, so a change arriving during processing waits
                    // and stays queued for the next run.
                    changedOrders.clear();
                }
            }
        }
    }

    /**
     * Shows how many orders lie before and after the screen. left is indexPos. right counts the
     * orders after the one where the screen fills up, and that partly visible order is counted on
     * neither side. With 10 orders, indexPos 2, 3 visible start cells and then orders of 4 cells,
     * the screen fills at position 5, giving right = 4.
     */
    private void updateLeftRightLabels() {
        int left  = indexPos;
        int right = 0;

        if (!orderObjs.isEmpty()) {

            int cnt = getOrders(indexOrder).size() - index;

            // When the start order alone exceeds a screen, every later order is off to the right.
            if (cnt <= rows * cols) {

                for (int i = indexPos + 1; i < orderObjs.size() && cnt <= rows * cols; i++) {
                    final Order  order  = orderObjs.get(i);
                    cnt += getOrders(order).size();
                    if (cnt > rows * cols) {
                        right = orderObjs.size() - i - 1;
                    }
                }
            } else {
                right = orderObjs.size() - indexPos - 1;
            }
        }

        leftLabel.setText("<< " + left + " " + Selnoto.getResourceBundle().getString("ORDERS"));
        rightLabel.setText(right + " " + Selnoto.getResourceBundle().getString("ORDERS") +" >>");
    }

    /**
     * Keeps one queued change per kvdId: a later change replaces the earlier one in place. A new
     * entry re-sorts the queue by name in descending order, which is the order processEvents
     * handles them in. The lock is re-entrant, so calls from inside synchronized blocks do not
     * block.
     */
    private void addChangedOrder(Order changedOrder) {

         synchronized (changedOrders) {

             int i = -1;

             for (int a = 0; a < changedOrders.size(); a++) {
                    if (changedOrder.getKvdId().longValue() == changedOrders.get(a).getKvdId().longValue()) {
                        i = a;
                        break;
                    }
              }

             if (i != -1) {
                 changedOrders.set(i, changedOrder);
             } else {
                 changedOrders.add(changedOrder);

                 Collections.sort(changedOrders, (Order o1, Order o2) -> 
                      o2.getName().compareTo(o1.getName())
                  );
             }
         }
    }

    /**
     * Selects the order covering a cell position counted from the start of the whole list, not
     * from the screen. With orders of 2 and 3 cells, position 3 selects the second. A position
     * past the last cell selects nothing.
     */
    public void selectOrderAtCell(int position) {
        // Position 0 picks the first order directly, without building any cells.
        if (position == 0 && !orderObjs.isEmpty()) {
            setSelected(orderObjs.get(0));
        } else {
            Order order = null;
            int   cnt   = 0;

            for (int i = 0; i < orderObjs.size() && order == null; i++) {

                final Order o = orderObjs.get(i);
                final int size = getOrders(o).size();

                if (cnt + size > position) {
                    order = o;
                }

                cnt += size;
            }

            if (order != null) {
                setSelected(order);
            }
        }
    }

    /**
     * Attaches the listeners and restarts the timer, since a cancelled Timer cannot schedule
     * again. It then starts a 1 s blink task and a 60 s statistics task. Both hand their work to
     * the UI thread through callSerially, because timer threads must not touch components.
     */
    @Override
    protected void initComponent() {

        super.initComponent();

        KeyEventDispatcher.getInstance().addKeyEventListener(this);
        FormManager.WSSERVICE.addEventMessageListener(this);

        if (timer != null) {
            timer.cancel();
            pendingChangeTask = null;
        }

        timer = new Timer();

        // Changes left queued when the pending task was cancelled off screen are applied again.
        if (!changedOrders.isEmpty()) {
            pendingChangeTask = new PendingChangeTask();
            timer.schedule(pendingChangeTask, MIN_TIME_BETWEEN_REFRESHES);
        }

        // On the blink-on tick, unselected orders past TS_KVD_RUSH_TIMEOUT turn rushColor; on the
        // off tick every unselected order gets the base colour back. Selected orders keep the
        // colours set by setSelected.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Display.getInstance().callSerially(() -> {
                      blink = !blink;

                      if (blink) {
                          for (int i = 0; i <  container.getComponentCount(); i++) {
                              final OrderComponent comp = (OrderComponent) container.getComponentAt(i);

                              if (!comp.isSelected()) {
                                  Long elapsed = comp.updateElapsed();
                                  
                                  if (elapsed != null) {
                                      String rushTimeout = Manager.getTerminal().getParam("TS_KVD_RUSH_TIMEOUT");

                                      if (rushTimeout != null && !rushTimeout.isEmpty() && elapsed > Long.parseLong(rushTimeout)) {
                                          comp.setColor(rushColor);
                                      }
                                  }
                              }
                          }
                      } else {
                          for (int i = 0; i <  container.getComponentCount(); i++) {
                              final OrderComponent comp = (OrderComponent) container.getComponentAt(i);

                              if (!comp.isSelected()) {
                                  Long elapsed = comp.updateElapsed();
                                  
                                  if (elapsed != null) {
                                      comp.setColor(0xF7F8FA);
                                  }
                                  
                                  comp.setColor(0xF7F8FA);
                              }
                          }
                      }
                });
            }
        }, 1000L, 1000L);
        
        // Keeps the queue statistics current even when no change events arrive.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Display.getInstance().callSerially(() -> {
                    updateCenterLabel();
                });
            }
        }, 60000L, 60000L);
        
        // Lays out the cells that setIndex may have added before the grid was attached.
        container.revalidate();
    }

    /**
     * Unregisters both listeners and stops the timers. A pending refresh is dropped, but the
     * queued changes stay, so initComponent schedules them again.
     */
    @Override
    protected void deinitialize() {

        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        FormManager.WSSERVICE.removeEventMessageListener(this);

        if (timer != null) {
            timer.cancel();
            timer = null;
            pendingChangeTask = null;
        }

        super.deinitialize();
    }

    /**
     * Runs the bump on the UI thread and ignores the key while an earlier bump is still in
     * progress.
     */
    private void keyBump() {
        Display.getInstance().callSerially(() -> {
            if (!bumping) {
                bump();
            }
        });
    }

    /**
     * Same guard for recall.
     */
    private void keyRecall() {
        Display.getInstance().callSerially(() -> {
            if (!recalling) {
                recall();
            }
        });
    }

    /**
     * Maps hardware keys to actions for the configured bump-bar type. Every action runs on the UI
     * thread through callSerially, because key codes may arrive from another thread.
     */
    @Override
    public void keyCodePressed(int keyCode) {

        if (bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS) {

            switch (keyCode) {
                case VK_LEFT:
                    Display.getInstance().callSerially(() -> left());
                    break;
                case VK_UP:
                    Display.getInstance().callSerially(() -> up());
                    break;
                case VK_RIGHT:
                    Display.getInstance().callSerially(() -> right());
                    break;
                case VK_DOWN:
                    Display.getInstance().callSerially(() -> down());
                    break;
                case VK_ENTER:    // select
                    Display.getInstance().callSerially(() -> enter());
                    break;
                case VK_B:    // bump
                    keyBump();
                    break;
                case VK_R:    // recall
                    keyRecall();
                    break;
                case VK_ESCAPE:    // change menu
                    Display.getInstance().callSerially(() -> KvdMenu.show(this));
                    break;
                case VK_F12:   // debug
                    // The debug report is offered only in debug configuration or the simulator.
                    if (Configuration.isKVDDebug() || Display.getInstance().isSimulator()) {
                        Display.getInstance().callSerially(() -> debug());
                    }
                // Keys 1 to 9 select by cell position from the start of the list through
                // selectOrderAtCell, not by screen cell.
                case VK_1:    // 1st cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(0));
                    break;
                case VK_2:    // 2nd cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(1));
                    break;
                case VK_3:    // 3rd cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(2));
                    break;
                case VK_4:    // 4th cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(3));
                    break;
                case VK_5:    // 5th cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(4));
                    break;
                case VK_6:    // 6th cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(5));
                    break;
                case VK_7:    // 7th cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(6));
                    break;
                case VK_8:    // 8th cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(7));
                    break;
                case VK_9:    // 9th cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(8));
                    break;
            }
        } else if (bumpBarType == BUMP_BAR_TYPE_TG3_20) {

            // This layout uses letters and digits for navigation, so the digit keys do not map to
            // cells in order.
            switch (keyCode) {
                case VK_1:    // Bump
                    keyBump();
                    break;
                case VK_C:    // Left
                    Display.getInstance().callSerially(() -> left());
                    break;
                case VK_9:    // up
                    Display.getInstance().callSerially(() -> up());
                    break;
                case VK_A:     // Right
                    Display.getInstance().callSerially(() -> right());
                    break;
                case VK_7:    // down
                     Display.getInstance().callSerially(() -> down());
                    break;
                case VK_5:    // select
                     Display.getInstance().callSerially(() -> enter());
                    break;
                case VK_I:    // recall
                     keyRecall();
                    break;
                case VK_E:    // change menu
                     Display.getInstance().callSerially(() -> KvdMenu.show(this));
                    break;
                case VK_H:    // 1st cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(0));
                    break;
                case VK_F:   // 2nd cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(1));
                    break;
                case VK_D:   // 3rd cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(2));
                    break;
                case VK_B:    // 4th cell
                     Display.getInstance().callSerially(() -> selectOrderAtCell(3));
                    break;
                case VK_0:   // 5th cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(4));
                    break;
                case VK_8:    // 6th cell
                     Display.getInstance().callSerially(() -> selectOrderAtCell(5));
                    break;
                case VK_6:    // 7th cell
                     Display.getInstance().callSerially(() -> selectOrderAtCell(6));
                    break;
                case VK_4:   // 8th cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(7));
                    break;
                case VK_2:   // 9th cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(8));
                    break;
            }
        } else if (bumpBarType == BUMP_BAR_TYPE_QSR) {

            // Digits select cells directly and letters carry the other actions.
            switch (keyCode) {
                case VK_1:    // 1st cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(0));
                    break;
                case VK_2:   // 2nd cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(1));
                    break;
                case VK_3:   // 3rd cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(2));
                    break;
                case VK_4:    // 4th cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(3));
                    break;
                case VK_5:   // 5th cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(4));
                    break;
                case VK_6:    // 6th cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(5));
                    break;
                case VK_7:    // 7th cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(6));
                    break;
                case VK_8:   // 8th cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(7));
                    break;
                case VK_9:   // 9th cell
                    Display.getInstance().callSerially(() -> selectOrderAtCell(8));
                    break;
                case VK_J:     // Bump
                    keyBump();
                    break;
                case VK_A:    // recall
                     keyRecall();
                    break;
                case VK_C:    // change menu
                     Display.getInstance().callSerially(() -> KvdMenu.show(this));
                    break;
                case VK_D:    // Left
                    Display.getInstance().callSerially(() -> left());
                    break;
                case VK_E:     // Right
                    Display.getInstance().callSerially(() -> right());
                    break;
                case VK_F:    // up
                    Display.getInstance().callSerially(() -> up());
                    break;
                case VK_G:    // down
                     Display.getInstance().callSerially(() -> down());
                    break;
                case VK_H:    // select
                     Display.getInstance().callSerially(() -> enter());
                    break;
            }
        }

        // VK_HOME and VK_END are handled for every bump-bar type. The first selects the first
        // order and the second jumps to the last.
        if (keyCode == VK_HOME) {
             Display.getInstance().callSerially(() -> {
                 if (!orderObjs.isEmpty()) {
                     setSelected(orderObjs.get(0));
                 }
             });
        } else if (keyCode == VK_END) {
            Display.getInstance().callSerially(() -> end());
        }
    }

    @Override
    public void keyCharPressed(char c){
    }

    /**
     * Receives change pushes on the listener's thread. An order is queued unless a full rebuild is
     * already pending. A change with no order empties the queue and requests a full rebuild.
     * Processing is then scheduled on the UI thread as a delayed, throttled refresh.
     */
    @Override
    public void fireEvent(EventMessage message) {

        if (message.getMappable() instanceof KVDOrderChange) {

            final Order orderObj = ((KVDOrderChange) message.getMappable()).getOrder();

            synchronized (changedOrders) {
                if (orderObj != null && !refreshAll) {
                    addChangedOrder(orderObj);
                } else {
                    refreshAll = true;
                    changedOrders.clear();
                }
            }

            Display.getInstance().callSerially(() -> processEvents(true));
        }
    }

    /**
     * Stores the new row count and sends it to the server as the terminal's TS_KVD_ROWS parameter;
     * a failed request is only logged. Cell sizes of existing grids stay as built, so a new
     * OrderGrid is needed for them to match.
     */
    public static void setRows(int newRows) {

        if (newRows != rows) {

             rows = newRows;

             try {
                FormManager.WSSERVICE.getRequest("/ui/terminal/" + Manager.getTerminal().getId() + "/TS_KVD_ROWS/" + newRows);
            } catch (Exception err) {
                Log.e(err);
            }
        }
    }

    /**
     * Column counterpart of setRows, sending TS_KVD_COLS.
     */
    public static void setCols(int newCols) {

        if (newCols != cols) {

            cols = newCols;

            try {
               FormManager.WSSERVICE.getRequest("/ui/terminal/" + Manager.getTerminal().getId() + "/TS_KVD_COLS/" + newCols);
           } catch (Exception err) {
               Log.e(err);
           }
        }
    }

    /**
     * Valid only after an OrderGrid has been constructed, because unboxing the still-null static
     * value throws NullPointerException.
     */
    public static int getRows() {
        return rows;
    }

    public static int getCols() {
        return cols;
    }

    /**
     * Places the grid's children itself, cell by cell from offset, instead of flowing them.
     */
    private class GridScrollLayout extends FlowLayout {

        @Override
        public Dimension getPreferredSize(Container parent) {
            // An empty preferred size keeps the children from driving the grid's size; its space
            // comes from the center slot of the BorderLayout.
            return new Dimension();
        }

        private int offset;

        public GridScrollLayout() {
        }

        @Override
        public void layoutContainer(Container cmpnt) {
            int x = peekSize;
            int y = 0;

            int idx = 0;

            int a   = offset;

            for (Component obj : cmpnt.getChildrenAsList(true)) {
                // Every child starts with a zero size, so any child not reached below stays
                // invisible.
                obj.setSize(new Dimension());
            }

            // Components scrolled off to the left.
            while (a < 0 && idx < cmpnt.getComponentCount()) {
                Component obj = cmpnt.getComponentAt(idx);
                // An offset of −2 with a 2-cell piece, 161 px cells, a 10 px margin and a 15 px
                // peek gives x = 15 − 332 = −317. The piece is 327 px wide, so its last 10 px show
                // in the peek strip.
                obj.setX(x + (a * (cellWidth + margin / 2)));
                obj.setY(y);
                obj.setWidth(cellWidth);
                obj.setHeight(cellHeight);
                idx++;

                if (obj instanceof KvdOrder) {
                    int orderNum = ((KvdOrder) obj).getOrderNum();
                    a += orderNum;
                    obj.setWidth(cellWidth * orderNum + (margin / 2 * (orderNum - 1)));
                } else {
                    ++a;
                }
            }

            while (a < rows * cols && idx < cmpnt.getComponentCount()) {
                Component obj = cmpnt.getComponentAt(idx);

                obj.setX(x + (a % cols * (cellWidth + margin / 2)));
                // Row is a / cols and column is a % cols. Cell 7 with 6 columns sits at x = 15 +
                // 166 = 181, one cell height plus 5 px down.
                obj.setY(y + ((a / cols) * cellHeight) + Math.max(0, a / cols) * margin / 2);
                obj.setWidth(cellWidth);
                obj.setHeight(cellHeight);
                idx++;

                if (obj instanceof KvdOrder) {
                    int orderNum = ((KvdOrder) obj).getOrderNum();
                    a += orderNum;
                    obj.setWidth(cellWidth * orderNum + (margin / 2 * (orderNum - 1)));
                } else {
                    ++a;
                }
            }

            // The last component peeks in on the right of the last row.
            if (idx < cmpnt.getComponentCount()) {
                    // Only the last child is placed here, right of the last grid column on the
                    // last row. Children between the grid and it keep their zero size.
                    Component obj = cmpnt.getComponentAt(cmpnt.getComponentCount() - 1);

                    obj.setX(x + (cols * (cellWidth + margin / 2)));
                    obj.setY(y + ((rows - 1) * cellHeight) + Math.max(0, rows - 1) * margin / 2);
                    obj.setWidth(cellWidth);
                    obj.setHeight(cellHeight);

                if (obj instanceof KvdOrder) {
                    int orderNum = ((KvdOrder) obj).getOrderNum();
                    obj.setWidth(cellWidth * orderNum + (margin / 2 * (orderNum - 1)));
                }
            }
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public int getOffset() {
            return offset;
        }
    }

    /**
     * Runs on the timer thread and hands processing to the UI thread. The pending marker is
     * cleared first, because processEvents(true) does nothing while a task is pending.
     */
    class PendingChangeTask extends TimerTask {

        @Override
        public void run() {
            Display.getInstance().callSerially(() -> {
                pendingChangeTask = null;
                processEvents(true);
            });
        }
    }
}
