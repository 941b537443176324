/*
 * Shows a list of orders with filter tabs, a search bar, a totals row and bottom buttons, and
 * keeps it current. refreshForm gets the orders, either from the web service for the given mode or
 * from FormManager for "open". fillTable then filters them by my-orders, area, order type,
 * requested date and search text, fills the OrdersTable and the paid/due totals. Refreshes come
 * from order-change events, a 60-second timer and a 100 ms search debounce, and pending-change
 * refreshes are throttled to one per 5 seconds. All three kinds of task share one lazily created
 * Timer, which is cancelled when the list leaves its form. The static pickOrder shows a list in a
 * modal and then returns the chosen order's remote id.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.util.Resources;
import com.codename1.util.regex.RE;
import com.selnoto.CustomerOrder;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class OrderList extends Container implements FormManager.OrderListener, Table.SortListener {

    private static final Resources res = Resources.getGlobalResources();

    private final OrderListFilter filter = new OrderListFilter(this);

    private final int margin = Utilities.getMargin();

    private final Container buttonContainer = new Container(new BorderLayout());

    /**
     * Full result of the last fetch; null until the first fetch succeeds. getOrderById searches
     * this list rather than the filtered one.
     */
    private ArrayList<OrderInfo> orders;

    /**
     * Created on first use and shared by the refresh, pending-change and search tasks;
     * deinitialize cancels and nulls it, so the next scheduling call creates a new one.
     */
    private Timer timer;

    private RefreshTask refreshTask;
    private PendingChangeTask pendingChangeTask;
    private SearchTask searchTask;

    /**
     * A fresh copy of orders made on every fetch; fillTable filters this list.
     */
    private ArrayList<OrderInfo> filteredOrders = new ArrayList<>();

    private SelnotoLabel amountPaidValue = new SelnotoLabel("", "OrderList");

    private SelnotoLabel amountDueValue = new SelnotoLabel("", "OrderList");

    private SelnotoInput searchInput = new SelnotoInput();

    private String mode;

    /**
     * These filter and sort settings are static, so every OrderList shares them and they survive
     * when a list is rebuilt. An areaId or orderTypeId of 0 means no filter.
     */
    private static boolean myOrders = false;

    private static int areaId;

    private static int orderTypeId;

    /**
     * Null means no sort has been chosen yet; sortChanged sets it and the constructor reapplies
     * it.
     */
    private static Integer sortIndex;

    private static boolean ascending;

    private OrdersTable selnotoTable;

    /**
     * Set by the search-by-id button; when non-null it wins over the table selection in
     * getRemoteId.
     */
    private String remoteId;

    private AsyncModal searchModal;

    /**
     * Time in milliseconds when the last fetch was started, used by refreshForm to throttle
     * pending refreshes.
     */
    private long lastRefresh;

    /**
     * mode picks the data source: "open" uses FormManager.getOrders(), any other value fetches
     * "/ui/order/" + mode. tableType goes straight to OrdersTable, and pickOrder passes a content
     * width here.
     */
    public OrderList(String mode, int tableType) {
        super(new BorderLayout());
        this.mode = mode;

        selnotoTable = new OrdersTable(tableType);

        filter.getAllStyles().setMarginBottom(margin / 2);
        selnotoTable.getAllStyles().setMarginTop(margin / 2);

        Container searchContainer = new Container(new BorderLayout());

        SelnotoButton myOrdersButton = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("MY_ORDERS").toUpperCase())
                .setIcon("order-list")
                .setFontColor(Utilities.FONT_COLOR)
                .setBgColor(0xECEFF4)
                .setMargin(margin / 2, margin / 2, 0, margin / 2)
                .setToggle()
                .addActionListener(event -> {
                    toggleMyOrders();
                }).build();

        // Restores the shared my-orders state into the new toggle button.
        if (myOrders) {
            myOrdersButton.setSelected(true);
        }

        searchInput.setHint(Selnoto.getResourceBundle().getString("SEARCH"));
        // On mobile every text change triggers a debounced search; elsewhere, tapping the field
        // opens the on-screen keyboard modal, but only once the list is on a form.
        if (FormManager.getMode() == FormManager.MOBILE) {
            searchInput.setEditable(true);
            searchInput.addDataChangedListener((type, index) -> {
                search();
            });
        } else {
            searchInput.addPointerReleasedListener(event -> {
                if (getComponentForm() != null) {
                    toggleSearch();
                }
            });
        }
        searchInput.getAllStyles().setMarginRight(0);

        searchContainer.add(BorderLayout.WEST, myOrdersButton);
        searchContainer.add(BorderLayout.CENTER, searchInput);

        // The filter tabs and search bar are added only on non-mobile layouts.
        if (FormManager.getMode() != FormManager.MOBILE) {
           add(BorderLayout.NORTH, BoxLayout.encloseY(filter, searchContainer));
        }
        add(BorderLayout.CENTER, selnotoTable);

        SelnotoLabel amountPaidLabel = new SelnotoLabel(Selnoto.getResourceBundle().getString("AMOUNT_PAID"), "OrderList");
        amountPaidLabel.setAlignment(Component.CENTER);
        amountPaidLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        amountPaidValue.setAlignment(Component.CENTER);
        amountPaidValue.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        SelnotoLabel amountDueLabel = new SelnotoLabel(Selnoto.getResourceBundle().getString("AMOUNT_DUE"), "OrderList");
        amountDueLabel.setAlignment(Component.CENTER);
        amountDueLabel.getAllStyles().setFgColor(0xD5305A);

        amountDueValue.setAlignment(Component.CENTER);
        amountDueValue.getAllStyles().setFgColor(0xD5305A);

        Container totalsContainer = new Container(new GridLayout(1, 4));
        totalsContainer.getAllStyles().setBgTransparency(255);
        totalsContainer.getAllStyles().setBgColor(0xECEFF4);
        totalsContainer.getAllStyles().setPadding(margin, margin, 0, 0);
        totalsContainer.addAll(amountPaidLabel, amountPaidValue, amountDueLabel, amountDueValue);

        buttonContainer.getAllStyles().setMarginTop(margin);

        selnotoTable.setColumnsToShowWhenEmpty(OrdersTable.COLUMN_PAID, OrdersTable.COLUMN_TIP, OrdersTable.COLUMN_NAME, OrdersTable.COLUMN_ELAPSED, OrdersTable.COLUMN_TYPE, OrdersTable.COLUMN_AMOUNT, OrdersTable.COLUMN_UPDATED);
        selnotoTable.setSortListener(this);
        // Reapplies the last sort chosen in any OrderList.
        if (sortIndex != null) {
            selnotoTable.setSort(sortIndex, ascending);
        }

        if (FormManager.getMode() != FormManager.MOBILE) {
            SelnotoButton scrollUpButton = SelnotoButton.Builder.scrollButton(true).setMargin(0, 0, 0, margin).build();
            SelnotoButton scrollDownButton = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, margin, 0).build();
            selnotoTable.getSelnotoScrollable().setScrollUp(scrollUpButton);
            selnotoTable.getSelnotoScrollable().setScrollDown(scrollDownButton);
            buttonContainer.add(BorderLayout.WEST, scrollUpButton);
            buttonContainer.add(BorderLayout.EAST, scrollDownButton);
        }

        add(BorderLayout.SOUTH, BoxLayout.encloseY(totalsContainer, buttonContainer));
    }

    public void toggleMyOrders() {
        myOrders = !myOrders;
        fillTable();
    }

    /**
     * pending=true marks event- or timer-driven refreshes, which are throttled. With lastRefresh
     * 2000 ms ago, delay is 2000, so a task is scheduled for 3000 ms later and nothing is fetched
     * now. With 6000 ms, the fetch runs at once. While a pending task is already queued, further
     * pending calls are dropped. A non-pending call cancels any queued task and always fetches.
     */
    public void refreshForm(boolean pending) {
        boolean fillTable = true;
        if (pending) {
            // Pending changes refresh at most once every 5 seconds
            if (pendingChangeTask == null) {
                long currentTime = System.currentTimeMillis();
                long delay = currentTime - lastRefresh;
                if (delay < 5000) {
                    pendingChangeTask = new PendingChangeTask();
                    if (timer == null) {
                        timer = new Timer();
                    }
                    timer.schedule(pendingChangeTask, 5000 - delay);
                    fillTable = false;
                }
            } else {
                fillTable = false;
            }
        } else if (pendingChangeTask != null) {
            pendingChangeTask.cancel();
            pendingChangeTask = null;
        }
        if (fillTable) {
            lastRefresh = System.currentTimeMillis();
            // The fetch runs on FormManager.THREAD, off the EDT; fillTable moves its UI updates
            // back to the EDT. Each fetch then restarts the 60-second refresh.
            FormManager.THREAD.run(() -> {
                if (!mode.equals("open")) {
                    try {
                        ResponseEventMessage rem = FormManager.WSSERVICE.getRequest("/ui/order/" + mode);
                        // If the response is not a MappableMap or the request throws, orders keep
                        // their old contents, but the table is still refilled and the refresh is
                        // still rescheduled.
                        if (rem.getMappable() instanceof MappableMap) {
                            MappableMap mm = (MappableMap) rem.getMappable();
                            orders = (ArrayList<OrderInfo>) mm.getMap().get("orders");
                            filteredOrders = new ArrayList<>(orders);
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    }
                } else {
                    orders = FormManager.getOrders();
                    filteredOrders = new ArrayList<>(orders);
                }
                fillTable();
                startRefreshTask();
            });
        }
    }

    public OrdersTable getTable() {
        return selnotoTable;
    }

    public void setAreaId(int areaId) {
        OrderList.areaId = areaId;
        fillTable();
    }

    public void setOrderTypeId(int orderTypeId) {
        OrderList.orderTypeId = orderTypeId;
        fillTable();
    }

    /**
     * Debounce: each call cancels the previous search task and schedules a new one 100 ms later,
     * so a burst of keystrokes yields one refresh.
     */
    private void search() {
        try {
            if (timer == null) {
                timer = new Timer();
            } else if (searchTask != null) {
                searchTask.cancel();
            } 
            searchTask = new SearchTask();
            timer.schedule(searchTask, 100);
            
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Opens the keyboard modal when none is showing, otherwise closes it. Each keyboard change
     * copies the text into searchInput and runs a debounced search.
     */
    private void toggleSearch() {
        if (searchModal == null || searchModal.getComponentForm() == null) {
            Keyboard keyboard = new Keyboard(searchInput.getText());
            searchModal = keyboard.showAsync(Selnoto.getResourceBundle().getString("SEARCH"), (type, index) -> {
                searchInput.setText(keyboard.getInput());
                search();
            });
            // Closing the keyboard clears the search, refetches without it and drops any queued
            // search task.
            searchModal.setDisposeListener(() -> {
                searchInput.setText("");
                refreshForm(false);
                if (searchTask != null) {
                    searchTask.cancel();
                    searchTask = null;
                }
            });
        } else {
            searchModal.dispose();
            searchModal = null;
        }
    }

    /**
     * Builds the visible rows and the totals from filteredOrders using the shared filters and the
     * current search text.
     */
    private void fillTable() {
        final ArrayList<OrderInfo> list = new ArrayList<>();
        long paid = 0;
        long due = 0;
        Date today = new Date();
        for (OrderInfo info: filteredOrders) {
            // Skips an order when my-orders is on and the current user is neither its server nor
            // its driver, or when an area filter is set and the order's area differs or is null.
            if ((myOrders && 
                    (info.getServer() == null || info.getServer() != Manager.getUser().getId()) &&
                    (info.getDriver() == null || info.getDriver() != Manager.getUser().getId())) ||
                    ((info.getArea() == null || info.getArea() != areaId) && areaId != 0)) {
                continue;
            }
            
            // Skip rule: (type differs from a nonzero filter, or the order is requested for a
            // later day) and not (filter is 1 and the order is requested for a later day). With
            // filter 1, type-1 orders and every later-day order are shown. With other filters,
            // later-day orders are hidden and the type must match.
            if (((info.getType() != orderTypeId && orderTypeId != 0) ||
                    (info.getRequested() != null && info.getRequested().getTime() >= today.getTime() &&
                    !DateUtils.isSameDay(Manager.getStore().getTimeZone(), info.getRequested(), today))) &&
                    (orderTypeId != 1 || info.getRequested() == null ||
                    info.getRequested().getTime() <= today.getTime() ||
                    DateUtils.isSameDay(Manager.getStore().getTimeZone(), info.getRequested(), today))) {
                continue;
            }
            // The quoted text is wrapped in .* for a case-insensitive substring match against
            // name, server label or formatted amount, so empty text matches every order.
            RE sre = new RE(".*" + quoteForRE(searchInput.getText()) + ".*", RE.MATCH_CASEINDEPENDENT);
            if (sre.match(info.getName()) || sre.match(info.getServerLabel()) || sre.match(Formatter.formatCurrency(info.getAmount()))) {
                list.add(info);
                paid += info.getAmountPaid();
                due += info.getAmount();
            }
        }
        // Due is total amount minus total paid. Example: amounts 1000 and 500 with paid 1000 and 0
        // give paid 1000 and due 500.
        due -= paid;
        final long fpaid = paid;
        final long fdue = due;
            
        Runnable r = () -> {
            selnotoTable.fillTable(list, orderTypeId == CustomerOrder.TYPE_DELIVERY, orderTypeId == 1);
            amountPaidValue.setText(Formatter.formatCurrency(fpaid));
            amountDueValue.setText(Formatter.formatCurrency(fdue));
        };

        // UI changes must run on the EDT: they run directly when already there, otherwise they are
        // queued with callSerially.
        if (Display.getInstance().isEdt()) {
            r.run();
        } else {
            Display.getInstance().callSerially(r);
        }
    }

    /**
     * Linear search of the unfiltered orders; returns null when nothing has been fetched yet or no
     * id matches.
     */
    public OrderInfo getOrderById(long id) {
        OrderInfo result = null;
        if (orders == null) {
            return null;
        }
        for (OrderInfo info: orders) {
            if (info.getId() != null && info.getId() == id) {
                result = info;
                break;
            }
        }
        return result;
    }

    /**
     * Puts a backslash before each regex metacharacter so search text matches literally, e.g.
     * "a.b" becomes "a\.b".
     */
    private static String quoteForRE(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * An explicit remoteId wins, then the first selected row id, otherwise null.
     */
    public String getRemoteId() {
        ArrayList<String> list = selnotoTable.getSelectedRowIds();
        String result = remoteId;
        if (result == null) {
            if (!list.isEmpty()) {
                result = list.get(0);
            } else {
                result = null;
            }
        }
        return result;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    @Override
    public void sortChanged(Integer index, boolean asc) {
        sortIndex = index;
        ascending = asc;
    }

    /**
     * Runs on the timer thread and moves the throttled refresh onto the EDT.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            Display.getInstance().callSerially(() -> {
                refreshForm(true);
            });
        }
    }

    class PendingChangeTask extends TimerTask {
        @Override
        public void run() {
            Display.getInstance().callSerially(() -> {
                // Cleared before refreshing so refreshForm does not treat this task as still
                // queued; about 5 seconds have passed by now, so the fetch runs.
                pendingChangeTask = null;
                refreshForm(true);
            });
        }
    }
    
    /**
     * Runs directly on the timer thread; the non-pending refresh refetches and applies the current
     * search text.
     */
    private class SearchTask extends TimerTask {
            
        @Override
        public void run() {
            searchTask = null;
            refreshForm(false);
        }
            
    }

    /**
     * Does nothing unless the list is on a form. Replacing any earlier task means the next timed
     * refresh comes 60 seconds after the latest fetch.
     */
    public void startRefreshTask() {
        if (getComponentForm() != null) {
            try {
                if (timer == null) {
                    timer = new Timer();
                } else if (refreshTask != null) {
                    refreshTask.cancel();
                } 
                refreshTask = new RefreshTask();
                timer.schedule(refreshTask, 60000);
                
            } catch (Exception ex) {
                Log.e(ex);
            }
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();

        FormManager.addOrderListener(this);
        refreshForm(false);
    }

    @Override
    protected void deinitialize() {

        FormManager.removeOrderListener(this);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.deinitialize();
    }

    /**
     * Replaces only the center slot; the scroll buttons in WEST and EAST stay.
     */
    public void setBottomButtons(Component button) {
        BorderLayout buttonLayout = (BorderLayout)buttonContainer.getLayout();
        Component center = buttonLayout.getCenter();
        if (center != null) {
            center.remove();
        }

        buttonContainer.add(BorderLayout.CENTER, button);
        revalidate();
    }

    public void setTabFontColor(int color) {
        filter.setTabFontColor(color);
    }

    /**
     * Same as the full overload with cancelClears set to true.
     */
    public static String pickOrder(String title, String type, boolean useIds, Component... buttons) {
        return pickOrder(title, type, useIds, true, buttons);
    }

    /**
     * A processing indicator shows while the list is built and is always disposed in finally. When
     * cancelClears is true, selecting a row closes the list at once.
     */
    public static String pickOrder(String title, String type, boolean useIds, boolean cancelClears, Component... buttons) {
        AsyncModal.showProcessing();
        
        try {
            final OrderList orderList = new OrderList(type, Modal.getContentWidthFromPercentage(0.9f));

            SelnotoButton okButton = SelnotoButton.Builder.ok().addActionListener(e -> {
                Utilities.close(orderList);
            }).build();

            orderList.setTabFontColor(Utilities.FONT_COLOR);

            if (cancelClears) {
                orderList.getTable().setSelectListener(table -> {
                    Utilities.close(orderList);
                });
            }
        
            orderList.getTable().setOrderLimit(Configuration.getModalOrderLimit());
            
            // The bar holds the caller's buttons first, then the optional search-by-id button,
            // with OK last.
            if (useIds || (buttons != null && buttons.length > 0)) {
                ArrayList<Component> buttonArr = new ArrayList<>();
                if (buttons != null && buttons.length > 0) {
                    for (Component button: buttons) {
                        buttonArr.add(button);
                    }
                }

                if (useIds) {
                    buttonArr.add(new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("SEARCH_BY_ID").toUpperCase()).addActionListener((evt ->
                            Numpad.getNumber(Selnoto.getResourceBundle().getString("SEARCH_BY_ID"), value -> {
                                if (!value.isEmpty()) {
                                    // The numpad value is parsed as a long and looked up among the
                                    // loaded orders; a match records its remote id and closes the
                                    // list, otherwise an error notification is shown.
                                    OrderInfo info = orderList.getOrderById(Long.parseLong(value));
                                    if (info != null) {
                                        orderList.setRemoteId(info.getRemoteId());
                                        Utilities.close(orderList);
                                    } else {
                                        (new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("ORDER_NOT_FOUND"))).show();
                                    }
                                }
                            })
                    )).build());
                }

                buttonArr.add(okButton);

                orderList.setBottomButtons(new ButtonBar<>(buttonArr));
            } else {
                orderList.setBottomButtons(okButton);
            }
        
            final Modal modal = new Modal(title, orderList);
            // The X button goes through cancel, which clears the selection, so the result is null
            // unless a remote id was set by id search.
            modal.setXListener(evt -> cancel(orderList));

            modal.show(95, 95);

            // Read after show returns, so it reflects the id or selection left when the modal
            // closed.
            return orderList.getRemoteId();
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Clears the selection before closing so getRemoteId has no row to fall back on.
     */
    public static void cancel(OrderList orderList) {
        orderList.getTable().clearAllSelectedRows();
        Utilities.close(orderList);
    }

    @Override
    public void orderChanged(com.selnoto.touchscreen.ui.Order order) {
        refreshForm(true);
    }
}
