/*
 * Shows the store's floor-plan areas turned a quarter turn to fit a portrait screen. A row of area
 * buttons chooses which area the canvas paints, and taps on the canvas are tested against that
 * area's locations and floating orders. Areas come from the store and orders from the
 * /ui/order/areaLayout request; refreshOrders indexes the orders by area id and then by location
 * or floating point, and both painting and hit testing read only those indexes for the area at the
 * static areaIndex. click sends a tap to one of four actions, chosen by whether the view was
 * opened from an order and which mode button is selected. Order and store change events reload the
 * data, and while uncleared orders exist a timer makes them blink.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Graphics;
import com.codename1.ui.Image;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.CustomerOrder;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.layout.AreaLocation;
import com.selnoto.layout.AreaShape;
import com.selnoto.one.ui.AreaLayoutAdapter;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.Dropdown;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.OrdersTable;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Queue;
import com.selnoto.one.util.Point;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderChange;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.DateUtils;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AreaLayoutPortrait extends AreaLayoutAdapter implements EventMessageListener {

    /**
     * Index into areas of the area being shown. Because it is static, a new instance opens on the
     * last area chosen unless the constructor is given an area; createFilters resets it to 0 when
     * it is past the end of the list.
     */
    private static int areaIndex;

    /**
     * Painted entirely by layoutPaint. Its pointer-released listener is the single entry point for
     * taps.
     */
    private Container canvas;
    private final ButtonBar filters;
    private SelnotoButton.Group filterGroup;
    private SelnotoButton newFloatingButton;
    private SelnotoButton.Group buttonGroup;
    private SelnotoButton moveButton;
    /**
     * Set by refreshOrders when any loaded order is uncleared; initComponent checks it to decide
     * whether to start the blink timer.
     */
    private boolean hasUncleared;
    /**
     * Toggled every second by the timer task; while true, uncleared orders are painted with a
     * brightened fill.
     */
    private boolean unclearedBlink;
    /**
     * True when the layout is opened to choose a place for the current order: taps go to
     * updateOrder, and the bottom bar holds only a cancel button.
     */
    private boolean inOrder;

    private final int margin;
    /**
     * User returned by FormManager.isGranted("MOVE_ORDER") in selectMove and sent with each move
     * request; reset to null after a move request returns.
     */
    private User moveForcedBy;
    /**
     * Order chosen during move mode. It gets a selection box, and the next tap on an empty spot
     * sends it there.
     */
    private OrderInfo selectedOrder;
    /**
     * Display width minus the left and right margins. rotatePos and rotateBack use it as the axis
     * that turns layout coordinates into screen coordinates and back.
     */
    private int canvasWidth;
    private ResourceBundle bundle;
    private ResponseEventMessage response;
    /**
     * Enabled areas that have at least one location, in store order; the filter buttons are built
     * in the same order, so a button's index matches the area's index here.
     */
    private final ArrayList<Area> areas;
    /**
     * Filled only by clearOrder from its response; painting and hit testing use orderMap and
     * floatingOrders instead.
     */
    private final ArrayList<OrderInfo> orderList;
    /**
     * Area id → location → orders at that location. refreshOrders rebuilds it; painting shows the
     * last order of each list.
     */
    private final HashMap<Long, HashMap<AreaLocation, ArrayList<OrderInfo>>> orderMap;
    /**
     * Area id → unscaled floating point → orders at that point, for orders that carry floating
     * coordinates instead of a table.
     */
    private final HashMap<Long, HashMap<Point, ArrayList<OrderInfo>>> floatingOrders;

    /**
     * Configuration scales are whole percentages, so a configured 150 gives a factor of 1.5
     * applied to every layout coordinate and size.
     */
    private final double scaleX;
    private final double scaleY;
    /**
     * Floating order size already multiplied by the scale, in screen pixels. For example, a
     * configured width of 100 at a scale of 1.5 gives 150.
     */
    private final int floatingOrderWidth;
    private final int floatingOrderHeight;

    /**
     * Builds the screen and loads it. The area row goes in NORTH, and the canvas goes above either
     * the action buttons or, when inOrder is true, a single cancel button. getAreas runs before
     * getOrderList, because refreshOrders resolves order locations against the loaded areas.
     */
    public AreaLayoutPortrait(Area area, boolean inOrder) {
        super(new BorderLayout());
        scaleX = (double) Configuration.getTableLayoutScaleX() / 100;
        scaleY = (double) Configuration.getTableLayoutScaleY() / 100;
        floatingOrderWidth = (int) (Configuration.getFloatingOrderWidth() * scaleX);
        floatingOrderHeight = (int) (Configuration.getFloatingOrderHeight() * scaleY);
        margin = com.selnoto.one.ui.Utilities.getMargin();
        areas = new ArrayList<Area>();
        floatingOrders = new HashMap<Long, HashMap<Point, ArrayList<OrderInfo>>>();
        orderMap = new HashMap<Long, HashMap<AreaLocation, ArrayList<OrderInfo>>>();
        bundle = ResourceBundle.getInstance();
        response = new ResponseEventMessage();
        orderList = new ArrayList<OrderInfo>();
        filters = new ButtonBar();
        unclearedBlink = false;
        canvasWidth = Display.getInstance().getDisplayWidth() - (margin * 2);
        ResourceBundle b = ResourceBundle.getInstance();
        Container center = new Container(new BorderLayout());
        newFloatingButton = new SelnotoButton.Builder().setText(b.getString("NEW_FLOATING_ORDER").toUpperCase()).
                setBgColor(0x48c0b9).
                setIcon("floating").
                build();
        moveButton = new SelnotoButton.Builder().setText(b.getString("MOVE").toUpperCase()).
                setBgColor(0x0890c7).
                setIcon("move").
                build();
        SelnotoButton logoutButton = SelnotoButton.Builder.cancel().setText(Selnoto.getResourceBundle().getString("MAIN_MENU_LOGOUT").toUpperCase()).
                setIcon("logout").
                addActionListener(e->logout()).
                build();
        SelnotoButton messagesButton = new SelnotoButton.Builder().setText(b.getString("MESSAGES").toUpperCase()).
                setFontColor(com.selnoto.one.ui.Utilities.FONT_COLOR).
                setBgColor(0xf2f2f2).
                setIcon("message").
                build();
        SelnotoButton queueButton = new SelnotoButton.Builder().setText(b.getString("QUEUE").toUpperCase()).
                setFontColor(com.selnoto.one.ui.Utilities.FONT_COLOR).
                setBgColor(0xf2f2f2).
                setIcon("queue").
                build();
        SelnotoButton ordersButton = new SelnotoButton.Builder().setText(b.getString("ORDERS").toUpperCase()).
                setBgColor(0x0890c7).
                setIcon("refresh").
                build();
        ArrayList list = new ArrayList();
        ButtonBar buttons = new ButtonBar();
        list.add(logoutButton);
        list.add(ordersButton);
        list.add(messagesButton);
        // The queue button is added only when the store's time-attendance parameter parses as true
        // and the logged-in user holds VIEW_HOSTESS_GUIDE; otherwise the bar has five buttons.
        if(Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TIME_ATTENDANCE"))){
            if(Manager.getUser().isGranted("VIEW_HOSTESS_GUIDE")){
                list.add(queueButton);
            }
        }
        list.add(moveButton);
        list.add(newFloatingButton);
        buttons.setButtons(list);
        this.inOrder = inOrder;
        setSafeArea(true);
        buttons.setRows(2);
        filters.setRows(2);
        buttons.setFixedWidth(canvasWidth);
        filters.setFixedWidth(canvasWidth);
        getAllStyles().setMargin(margin, margin, margin, margin);
        // The canvas draws nothing of its own; every paint is sent to layoutPaint so the rotated
        // floor plan is drawn with the current order indexes.
        canvas = new Container() {
            @Override
            public void paint(Graphics g) {
                AreaLayoutPortrait.this.layoutPaint(g);
            }
        };
        queueButton.addActionListener(e->Queue.show());
        messagesButton.addActionListener(e->Availability86.show(false));
        ordersButton.addActionListener(e->{
            FormManager.setMode(FormManager.REGULAR_MODE);
            FormManager.home();
        });
        // Only the new-floating and move buttons form a group. Their selection is what click reads
        // to choose between placing, moving and opening, and being deselectable lets a second
        // press leave the mode.
        buttonGroup = new SelnotoButton.Group(newFloatingButton, moveButton);
        buttonGroup.setDeselectable(true);
        filters.getAllStyles().setMarginBottom(margin);
        moveButton.addActionListener(e->{
            selectMove();
        });
        buttons.getAllStyles().setMarginTop(margin);
        // The listener subtracts both the canvas's absolute and relative positions from the
        // pointer position before hit testing. Taps are ignored while the layout is not on a form.
        canvas.addPointerReleasedListener(evt-> {
            if(getComponentForm() != null) {
                click(evt.getX() - canvas.getAbsoluteX() - canvas.getX(), evt.getY() - canvas.getAbsoluteY() - canvas.getY());
            }
        });
        getAreas(area);
        getOrderList();
        center.add(BorderLayout.CENTER, canvas);
        if(!inOrder){
            com.selnoto.touchscreen.Display.displayGreeting();
            center.add(BorderLayout.SOUTH, buttons);
        } else {
            center.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(SelnotoButton.Builder.cancel().addActionListener(e->cancel()).build()));
        }
        add(BorderLayout.NORTH, filters);
        add(BorderLayout.CENTER, center);
        revalidate();
    }

    public AreaLayoutPortrait() {
        this(null, false);
    }

    public AreaLayoutPortrait(Area area) {
        this(area, false);
    }

    public AreaLayoutPortrait(boolean inOrder) {
        this(null, inOrder);
    }

    private void logout() {
        FormManager.logout();
    }

    private void cancel() {
        FormManager.orderScreen();
    }

    /**
     * Routes a tap in canvas coordinates. inOrder takes priority over any selected button.
     * New-floating mode lasts for one tap and is cleared right after the order is started. Move
     * mode stays selected until moveOrder completes a move, and with no mode selected the tap
     * opens or creates an order.
     */
    private void click(int x, int y) {
        if(inOrder) {
            updateOrder(x, y);
        } else if (buttonGroup.getSelected() != null && buttonGroup.getSelected() == newFloatingButton) {
            newFloatingOrder(x, y);
            buttonGroup.clearSelected(false);
        } else if(buttonGroup.getSelected() != null && buttonGroup.getSelected() == moveButton) {
            moveOrder(x, y);
        } else {
            openOrder(x, y);
        }
    }

    /**
     * Reloads the list of shown areas and rebuilds the filter row, passing the area to reselect.
     * Any failure is only logged, which leaves the list cleared or partly filled.
     */
    private void getAreas(Area area) {
        areas.clear();
        try {
            Enumeration<Area> e = Manager.getStore().getAreas();
            while(e.hasMoreElements()) {
                Area a = e.nextElement();
                // Disabled areas and areas with no locations are left out, so they never get a
                // filter button.
                if (!a.isDisabled() && a.getLocationCount() != 0) {
                    areas.add(a);
                }
            }
            createFilters(area);
        } catch(Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Starts the inherited refresh task and then fetches every order for the layout. The orders
     * are indexed only when the response is a map; then its "orders" entry is passed to
     * refreshOrders. Errors are logged and the previous indexes stay.
     */
    @Override
    protected void getOrderList() {
        startRefreshTask();
        try {
            response = FormManager.WSSERVICE.getRequest("/ui/order/areaLayout");
            Mappable mappable = response.getMappable();
            if(mappable instanceof MappableMap) {
                refreshOrders((ArrayList<OrderInfo>)((MappableMap)mappable).getMap().get("orders"));
            }
        } catch(Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Finds a location by area id and location id among the loaded areas only, returning null when
     * either is not found. refreshOrders then drops the order.
     */
    private AreaLocation getAreaLocation(long area, long areaLocation) {
        AreaLocation ret = null;
        for(Area a : areas) {
            if(a.getId() == area) {
                for(AreaLocation al : a.getLocations()) {
                    if(al.getId() == areaLocation) {
                        ret = al;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Maps unscaled-then-scaled layout coordinates to screen coordinates by a quarter turn: layout
     * x becomes screen y, and layout y is measured leftward from canvasWidth. With canvasWidth
     * 1000, (100, 200) becomes (800, 100).
     */
    private Point rotatePos(int x, int y) {
        return new Point(canvasWidth - y, x);
    }

    /**
     * Inverse of rotatePos: with canvasWidth 1000, screen (800, 100) returns to (100, 200).
     * Results are still scaled and must be divided by scaleX and scaleY before being sent.
     */
    private Point rotateBack(int x, int y) {
        return new Point(y, canvasWidth - x);
    }

    /**
     * Rebuilds both indexes from scratch and repaints. Orders with no area are skipped. Orders
     * that have both floating coordinates go into floatingOrders even when they also name a
     * location. Orders at the same location or point are appended in list order, so the last one
     * is the one painted.
     */
    private void refreshOrders(ArrayList<OrderInfo> orders) {
        floatingOrders.clear();
        orderMap.clear();
        hasUncleared = false;
        for(OrderInfo oi : orders) {
            if(!hasUncleared && oi.isUncleared()) {
                hasUncleared = true;
            }
            if(oi.getArea() != null) {
                // Both coordinates must be present; an order with only one falls through to the
                // location check.
                if (oi.getFloatingLocationX() != null && oi.getFloatingLocationY() != null) {
                    HashMap<Point, ArrayList<OrderInfo>> map = floatingOrders.get(oi.getArea());
                    Point p = new Point(oi.getFloatingLocationX(), oi.getFloatingLocationY());
                    if(map != null) {
                        ArrayList<OrderInfo> list = map.get(p);
                        if(list == null) {
                            list = new ArrayList<OrderInfo>();
                            map.put(p, list);
                        }
                        list.add(oi);
                    } else {
                        ArrayList<OrderInfo> list = new ArrayList<OrderInfo>();
                        map = new HashMap<Point, ArrayList<OrderInfo>>();
                        list.add(oi);
                        map.put(p, list);
                        floatingOrders.put(oi.getArea(), map);
                    }
                } else if(oi.getAreaLocation() != null) {
                    AreaLocation al = getAreaLocation(oi.getArea(), oi.getAreaLocation());
                    if(al != null) {
                        HashMap<AreaLocation, ArrayList<OrderInfo>> map = orderMap.get(oi.getArea());
                        if(map != null) {
                            ArrayList<OrderInfo> list = map.get(al);
                            if(list == null) {
                                list = new ArrayList<OrderInfo>();
                                map.put(al, list);
                            }
                            list.add(oi);
                        } else {
                            ArrayList<OrderInfo> list = new ArrayList<OrderInfo>();
                            map = new HashMap<AreaLocation, ArrayList<OrderInfo>>();
                            list.add(oi);
                            map.put(al, list);
                            orderMap.put(oi.getArea(), map);
                        }
                    }
                }
            }
        }
        canvas.repaint();
    }

    /**
     * Runs after each press of the move button. A new authorization is requested when no user is
     * stored yet or the stored one holds MOVE_ORDER. When the request returns no user, the move
     * button is deselected so move mode cannot start. When a stored user lacks the grant, nothing
     * changes.
     */
    private void selectMove() {
        if(moveForcedBy == null || moveForcedBy.isGranted("MOVE_ORDER")) {
            moveForcedBy = FormManager.isGranted("MOVE_ORDER");
            if(moveForcedBy == null) {
                buttonGroup.clearSelected(false);
            }
        }
    }

    /**
     * Creates one button per area. Each button stores its index in areaIndex, then updates the
     * selection and repaints. If the given area matches by id, areaIndex points to it; otherwise
     * the old static value is kept when still in range.
     */
    private void createFilters(Area area) {
        ArrayList list = new ArrayList();
        for(Area a : areas) {
            SelnotoButton btn = new SelnotoButton.Builder().setText(a.getName()).setBgColor(0x0890c7).build();
            btn.addActionListener(e->{
                areaIndex = areas.indexOf(a);
                updateSelectedArea();
                canvas.repaint();
            });
            list.add(btn);
            if(area != null && area.getId() == a.getId()){
                areaIndex = areas.indexOf(a);
            }
        }
        if(areaIndex >= areas.size()) {
            areaIndex = 0;
        }
        filters.setButtons(list);
        filters.setGroup();
        filterGroup = filters.getGroup();
        updateSelectedArea();
        filters.revalidate();
    }

    /**
     * Marks the button for areaIndex and paints the canvas background in that area's color, fully
     * opaque. It relies on filters and areas having the same order and length.
     */
    private void updateSelectedArea() {
        filterGroup.setSelected((SelnotoButton)filters.getButtons()[areaIndex]);
        canvas.getAllStyles().setBgColor(areas.get(areaIndex).getRGBBackgroundColor());
        canvas.getAllStyles().setBgTransparency(255);
    }

    /**
     * Starts a dine-in order at the tapped spot. The tap is turned back and divided by the scale
     * so the stored point is in layout units. With canvasWidth 1000 and scale 1.5, a tap at (700,
     * 150) gives (150, 300) and is stored as (100, 200). The point becomes the shape's corner, not
     * its center.
     */
    private void newFloatingOrder(int x, int y) {
        Point p = rotateBack(x, y);
        com.selnoto.touchscreen.ui.NewOrder order = new com.selnoto.touchscreen.ui.NewOrder();
        order.setType(CustomerOrder.TYPE_DINE_IN);
        order.setArea(areas.get(areaIndex).getId());
        order.setFloatingLocationX((int) (p.getX() / scaleX));
        order.setFloatingLocationY((int) (p.getY() / scaleY));
        FormManager.newOrder(order);
    }

    /**
     * Two-step move. With an order selected and an empty spot tapped, it sends the order to the
     * tapped location or, when no seated location is hit, to a floating point. Otherwise it asks
     * the user to pick one of the orders under the tap, which then becomes the selection.
     */
    private void moveOrder(int x, int y) {
        ArrayList<OrderInfo> orderInfos = getOrderInfo(x, y);
        AreaLocation location = getLocation(x, y);
        if(selectedOrder != null && orderInfos.isEmpty()) {
            if (orderInfos.isEmpty()) {
                try {
                    if (location != null) {
                        response = FormManager.WSSERVICE.getRequest("/ui/order/" + selectedOrder.getRemoteId() + "/move/" + areas.get(areaIndex).getId() + "/" + location.getId(), moveForcedBy);
                    } else {
                        Point p = rotateBack(x, y);
                        // Subtracts half the floating size in layout units so the moved order is
                        // centered on the tap. For example, a configured width of 100 at scale 1.5
                        // gives 150 / 1.5 / 2 = 50, so rotated x 150 becomes 100 - 50 = 50.
                        int posX = (int) (p.getX() / scaleX) - (int) (floatingOrderWidth / scaleX / 2);
                        int posY = (int) (p.getY() / scaleY) - (int) (floatingOrderHeight / scaleY / 2);
                        response = FormManager.WSSERVICE.getRequest("/ui/order/" + selectedOrder.getRemoteId() + "/move/" + areas.get(areaIndex).getId() + "/" + posX + "/" + posY, moveForcedBy);
                    }
                    // After a move succeeds, the authorization, selection and move mode are
                    // cleared. Areas are then reloaded on the same area, followed by orders, so
                    // the move shows up. On failure only the selection is dropped, so move mode
                    // stays on.
                    moveForcedBy = null;
                    selectedOrder = null;
                    buttonGroup.clearSelected(false);
                    getAreas(areas.get(areaIndex));
                    getOrderList();
                    canvas.repaint();
                } catch (Exception e) {
                    Log.e(e);
                    selectedOrder = null;
                }
            }
        } else {
            // Reached when nothing is selected or the tapped spot holds orders; tapping an
            // occupied spot while an order is selected replaces the selection.
            OrderInfo orderInfo = OrdersTable.pickOrder(Selnoto.getResourceBundle().getString("ORDERS"), orderInfos);
            if(orderInfo != null) {
                selectedOrder = orderInfo;
                canvas.repaint();
            }
        }
    }

    /**
     * Used when the layout was opened to place the current order. Tapping an uncleared order
     * offers to clear it. Tapping an empty spot sets the order's area and either the location and
     * its name or a floating point, then returns to the order screen. Tapping an occupied spot
     * otherwise changes nothing.
     */
    private void updateOrder(int x, int y) {
        UpdateOrder order = new UpdateOrder();
        AreaLocation location = getLocation(x, y);
        ArrayList<OrderInfo> orderInfos = getOrderInfo(x, y);
        OrderInfo orderInfo = OrdersTable.pickOrder(Selnoto.getResourceBundle().getString("ORDERS"), orderInfos);
        // The picker runs even when the list is empty; only a picked uncleared order leads to
        // clearing.
        if(orderInfo != null && orderInfo.isUncleared()) {
            clearOrder(orderInfo);
        } else if (orderInfos.isEmpty()) {
            order.setArea(areas.get(areaIndex).getId());
            if(location != null) {
                order.setAreaLocation(location.getId());
                order.setName(location.getName());
            } else {
                Point p = rotateBack(x, y);
                order.setFloatingLocationX((int) (p.getX() / scaleX));
                order.setFloatingLocationY((int) (p.getY() / scaleY));
            }
            FormManager.updateOrder(order);
            FormManager.orderScreen();
        }
    }

    /**
     * Clears an uncleared order only if a user holding CLEAR_ORDER is returned and the user
     * confirms. The orders in the response replace orderList; errors are logged.
     */
    private void clearOrder(OrderInfo orderInfo) {
        if(FormManager.isGranted("CLEAR_ORDER") != null) {
            if (Options.yesNo(bundle.getString("ORDER"), bundle.getString("CLEAR_ORDER_CONFIRM"))) {
                try {
                    ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + orderInfo.getRemoteId() + "/clear");
                    if (response.getMappable() instanceof MappableMap) {
                        orderList.clear();
                        orderList.addAll((ArrayList<OrderInfo>) ((MappableMap) response.getMappable()).getMap().get("orders"));
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }
    }

    /**
     * Default tap action. On an occupied spot it clears a picked uncleared order or checks the
     * order out and opens the order screen. On an empty seated location it creates a dine-in order
     * on the server. Taps on empty space outside any location do nothing.
     */
    private void openOrder(int x, int y) {
        ArrayList<OrderInfo> orderInfos = getOrderInfo(x, y);
        if(!orderInfos.isEmpty()) {
            OrderInfo orderInfo = OrdersTable.pickOrder(Selnoto.getResourceBundle().getString("ORDERS"), orderInfos);
            if(orderInfo != null && !orderInfos.isEmpty()) {
                if(orderInfo.isUncleared()) {
                    clearOrder(orderInfo);
                } else {
                    // The processing modal is disposed in finally, so it closes even when checkout
                    // throws.
                    AsyncModal.showProcessing();
                    try {
                        if (FormManager.checkOutOrder(orderInfo.getRemoteId())) {
                            FormManager.orderScreen();
                        }
                    } catch(Exception e) {
                        Log.e(e);
                    } finally {
                        AsyncModal.disposeProcessing();
                    }
                }
            }
        } else {
            AreaLocation location = getLocation(x, y);
            if(location != null) {
                com.selnoto.touchscreen.ui.NewOrder order = new com.selnoto.touchscreen.ui.NewOrder();
                order.setName(location.getName());
                order.setType(CustomerOrder.TYPE_DINE_IN);
                order.setArea(areas.get(areaIndex).getId());
                order.setAreaLocation(location.getId());
                AsyncModal.showProcessing();
                try {
                    ArrayList<Mappable> parameters = new ArrayList<Mappable>();
                    parameters.add(order);
                    // Posts the new order for checkout. Only a response whose payload is an Order
                    // goes on to the prompts; any other response ends silently once the modal
                    // closes.
                    ResponseEventMessage response = FormManager.WSSERVICE.request("/ui/order/checkOut", 5000, true, "POST", parameters);
                    if(response != null && response.getMappable() instanceof Order) {
                        Order createdOrder = (Order) response.getMappable();
                        FormManager.setOrder(createdOrder);
                        boolean canceled = FormManager.processOrderPrompts();
                        if(canceled) {
                            FormManager.cancelOrder();
                        } else {
                            // A null server list means no server prompt is needed, so the order
                            // screen opens. An empty list cancels the order and reports that no
                            // wait staff is free. Otherwise the chosen user is set as server, the
                            // order is written and released, and a fresh layout is shown.
                            ArrayList serverList = createdOrder.getPromptForServer();
                            if(serverList != null) {
                                if(serverList.isEmpty()) {
                                    String msg = Selnoto.getResourceBundle().getString("NO_WAIT_STAFF_AVAILABLE");
                                    FormManager.cancelOrder();
                                    new Notification(Selnoto.getResourceBundle().getString("ERROR"), msg).show();
                                } else {
                                    SerializableAdapter server = Dropdown.pickOne(Selnoto.getResourceBundle().getString("SERVER"), serverList, true);
                                    if (server instanceof User) {
                                        User s = (User) server;
                                        UpdateOrder orderMessage = new UpdateOrder();
                                        orderMessage.setServer(s.getId());
                                        FormManager.updateOrder(orderMessage);
                                        try {
                                            FormManager.writeOrder();
                                            FormManager.cancelOrder();
                                            FormManager.show(new AreaLayoutPortrait());
                                        } catch (Exception e) {
                                            Log.e(e);
                                        }
                                    } else {
                                        FormManager.cancelOrder();
                                    }
                                }
                            } else {
                                FormManager.orderScreen();
                            }
                        }
                    }
                } catch(Exception e) {
                    // Any failure during creation or prompts cancels the local order; a failure of
                    // that cancel is logged separately so the modal still closes.
                    Log.e(e);
                    try {
                        FormManager.cancelOrder();
                    }catch(Exception err) {
                        Log.e(err);
                    }
                } finally {
                    AsyncModal.disposeProcessing();
                }
            }
        }
    }

    /**
     * Hit test in screen coordinates against a shape whose corner is the rotated, scaled (x, y).
     * The shape extends right-to-left from the corner by the second argument and downward by the
     * first, matching the quarter-turned drawing. Callers pass width first. Example: canvasWidth
     * 1000, scale 1, corner (100, 200), width 80, height 60 gives corner (800, 100); a tap at
     * (770, 140) is inside, since 740 < 770 < 800 and 100 < 140 < 180.
     */
    private boolean contains(int h, int w, int x, int y, int relX, int relY) {
        Point p = rotatePos((int) (x * scaleX), (int) (y * scaleY));
        return relX < p.getX() && relX > p.getX() - w && relY > p.getY() && relY < p.getY() + h;
    }

    /**
     * Returns the first seated location of the current area under the tap. Locations with no seats
     * are drawn but never hit, so they cannot be opened or chosen as move targets.
     */
    private AreaLocation getLocation(int x, int y){
        for(AreaLocation al : areas.get(areaIndex).getLocations()) {
            if (al.getSeats() > 0) {
                if (contains((int) (al.getWidth() * scaleX), (int) (al.getHeight() * scaleY), al.getX(), al.getY(), x, y)) {
                    return al;
                }
            }
        }
        return null;
    }

    /**
     * Orders at the tapped seated location come first. Only when there are none are floating
     * groups checked, and every overlapping floating group is merged into the result.
     */
    private ArrayList<OrderInfo> getOrderInfo(int x, int y) {
        ArrayList<OrderInfo> ret = new ArrayList<OrderInfo>();
        AreaLocation current = getLocation(x, y);
        if(current != null) {
            HashMap<AreaLocation, ArrayList<OrderInfo>> map = orderMap.get(areas.get(areaIndex).getId());
            if(map != null) {
                ArrayList<OrderInfo> list = map.get(current);
                if(list != null) {
                    ret.addAll(list);
                }
            }
        }
        if(ret.isEmpty()) {
            HashMap<Point, ArrayList<OrderInfo>> map = floatingOrders.get(areas.get(areaIndex).getId());
            if(map != null) {
                for(Map.Entry<Point, ArrayList<OrderInfo>> entry : map.entrySet()) {
                    Point p = entry.getKey();
                    int px = p.getX();
                    int py = p.getY();
                    if(contains(floatingOrderWidth, floatingOrderHeight, px, py, x, y)) {
                        ret.addAll(entry.getValue());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Paints three layers for the current area in order: every location in its own colors with its
     * name, then each occupied location again in its last order's colors with order text, then the
     * floating orders as fixed-size ellipses. Later layers cover earlier ones.
     */
    private void layoutPaint(Graphics g) {
        g.setAntiAliased(true);
        g.setAntiAliasedText(true);
        if(!areas.isEmpty()) {
            HashMap<AreaLocation, ArrayList<OrderInfo>> orders = orderMap.get(areas.get(areaIndex).getId());
            HashMap<Point, ArrayList<OrderInfo>> floating = floatingOrders.get(areas.get(areaIndex).getId());
            for(AreaLocation location : areas.get(areaIndex).getLocations()) {
                Point pos = rotatePos((int) (location.getX() * scaleX), (int) (location.getY() * scaleY));
                int x = pos.getX();
                int y = pos.getY();
                int width = (int) (location.getWidth() * scaleX);
                int height = (int) (location.getHeight() * scaleY);
                if (location.getAreaShape().getType() == AreaShape.TYPE_RECTANGLE) {
                    drawRectangle(g, x, y, width, height, location.getRGBFillColor(), location.getRGBStrokeColor(), location.getAreaShape().getAngle());
                } else {
                    drawCircle(g, x, y, width, height, location.getRGBFillColor(), location.getRGBStrokeColor(), location.getAreaShape().getAngle());
                }
                if (location.getName() != null) {
                    drawString(g, x, y, width, height, location.getName(), location.getRGBTextColor(), location.getAreaShape().getAngle());
                }
            }
            if(orders != null) {
                for (Map.Entry<AreaLocation, ArrayList<OrderInfo>> entry : orders.entrySet()) {
                    AreaLocation location = entry.getKey();
                    ArrayList<OrderInfo> orderInfos = entry.getValue();
                    // Lists in orderMap are never empty, because refreshOrders creates each with
                    // its first order, so the last element always exists.
                    OrderInfo orderInfo = orderInfos.get(orderInfos.size() - 1);
                    int fillColor = orderInfo.getRGBFillColor() != null ? orderInfo.getRGBFillColor() : 0;
                    // During the on half of the blink cycle, an uncleared order's fill is
                    // brightened by the color utility at a factor of 2.
                    if(unclearedBlink && orderInfo.isUncleared()) {
                        fillColor = com.selnoto.one.ui.Utilities.manipulateColor(fillColor, 2.0f);
                    }
                    int strokeColor = orderInfo.getRGBBorderColor() != null ? orderInfo.getRGBBorderColor() : 0;
                    Point pos = rotatePos((int) (location.getX() * scaleX), (int) (location.getY() * scaleY));
                    int x = pos.getX();
                    int y = pos.getY();
                    int width = (int) (location.getWidth() * scaleX);
                    int height = (int) (location.getHeight() * scaleY);
                    if (location.getAreaShape().getType() == AreaShape.TYPE_RECTANGLE) {
                        drawRectangle(g, x, y, width, height, fillColor, strokeColor, location.getAreaShape().getAngle());
                    } else {
                        drawCircle(g, x, y, width, height, fillColor, strokeColor, location.getAreaShape().getAngle());
                    }
                    drawOrderInfo(g, x, y, width, height, orderInfo, location.getRGBTextColor(), location.getAreaShape().getAngle(), location.getAreaShape().getType(), orderInfos.size());
                    if (selectedOrder == orderInfo) {
                        drawSelectionBox(g, x, y, width, height);
                    }
                }
            }

            if(floating != null) {
                for (Map.Entry<Point, ArrayList<OrderInfo>> entry : floating.entrySet()) {
                    ArrayList<OrderInfo> orderInfos = entry.getValue();
                    OrderInfo orderInfo = orderInfos.get(orderInfos.size() - 1);
                    int fillColor = orderInfo.getRGBFillColor() != null ? orderInfo.getRGBFillColor() : 0;
                    if(unclearedBlink && orderInfo.isUncleared()) {
                        fillColor = com.selnoto.one.ui.Utilities.manipulateColor(fillColor, 2.0f);
                    }
                    int strokeColor = orderInfo.getRGBBorderColor() != null ? orderInfo.getRGBBorderColor() : 0;
                    // Position comes from the order's own coordinates, which equal the map key,
                    // and the shape has no angle.
                    Point pos = rotatePos((int) (orderInfo.getFloatingLocationX() * scaleX), (int) (orderInfo.getFloatingLocationY() * scaleY));
                    int x = pos.getX();
                    int y = pos.getY();
                    int width = floatingOrderWidth;
                    int height = floatingOrderHeight;
                    drawCircle(g, x, y, width, height, fillColor, strokeColor, 0);
                    drawOrderInfo(g, x, y, width, height, orderInfo, 0, 0, AreaShape.TYPE_ELLIPSE, orderInfos.size());
                    if(selectedOrder == orderInfo) {
                        drawSelectionBox(g, x, y, width, height);
                    }
                }
            }
        }
    }

    /**
     * Draws eight 5-pixel black squares at the corners and edge midpoints of the shape's box. They
     * are drawn in the same quarter-turned frame as the shape, then the turn is undone.
     */
    private void drawSelectionBox(Graphics g, int x, int y, int width, int height) {
        int px = 5;
        g.rotateRadians((float)Math.PI/2, x, y);
        g.setColor(0x000000);
        g.fillRect(x - px, y - px, px, px);
        g.fillRect(x + (width/2) - (px/2), y - px, px, px);
        g.fillRect(x + width, y - px, px, px);
        g.fillRect(x - px, y + (height/2) - (px/2), px, px);
        g.fillRect(x + width, y + (height/2) - (px/2), px, px);
        g.fillRect(x - px, y + height, px, px);
        g.fillRect(x + (width/2) - (px/2), y + height, px, px);
        g.fillRect(x + width, y + height, px, px);
        g.rotateRadians(-(float)Math.PI/2, x, y);
    }

    /**
     * Draws the order text centered on the shape and, for held or closable orders, a status icon.
     * Turning a quarter turn about the corner and back about the center moves the origin to the
     * rotated shape's center but keeps the text upright. The shape's angle, converted from degrees
     * to radians, is then applied, and every turn is undone at the end in reverse order.
     */
    private void drawOrderInfo(Graphics g, int x, int y, int width, int height, OrderInfo order, int color, int rotation, int type, int size) {
        // Null or "standard" shows two lines, name with elapsed time and amount with seats.
        // "false" shows the name only, and "true" adds the server label above. Any other value
        // draws no text.
        String mode = Manager.getStore().getParam("TABLE_INFO_VIEW");
        // More than one order at a spot adds the count, for example "T4 (3)".
        String name = size == 1 ? order.getName() : order.getName() + " (" + size + ")";
        int paddingY = font.getHeight();
        g.rotateRadians((float)Math.PI/2, x, y);
        x += width / 2;
        y += height / 2;
        g.rotateRadians(-(float)Math.PI/2, x, y);
        g.rotateRadians(rotation * 0.017453292f, x, y);
        g.setFont(font);
        // Ends up as the distance from the shape's left edge to the right edge of the wider of the
        // shape and its text. For example, width 80 and a 120-pixel line give max(80, 60 + 40) =
        // 100.
        int maxWidth = width;
        if(mode == null || mode.equals("standard")) {
            String duration = " (" + DateUtils.formatElapsedInWords(DateUtils.getElapsed(order.getCreated().getTime()), false) + ")";
            String money = com.selnoto.one.ui.Utilities.formatCurrency(order.getAmount()) + " (" + order.getSeats() + ")";
            int nameWidth = font.stringWidth(name + duration);
            int moneyWidth = font.stringWidth(money);
            g.drawString(name + duration, (x - (nameWidth / 2)), y - paddingY);
            g.drawString(money, x - (moneyWidth / 2), y);
            maxWidth = Math.max(Math.max(width, (nameWidth / 2) + (width / 2)), (moneyWidth / 2) + (width / 2));
        } else if(mode.equals("false")) {
            int nameWidth = font.stringWidth(name);
            g.drawString(name, x - (nameWidth / 2), y - (paddingY / 2));
            maxWidth = Math.max(width, (nameWidth / 2) + (width / 2));
        } else if(mode.equals("true")) {
            String server = order.getServerLabel();
            String duration = " (" + DateUtils.formatElapsedInWords(DateUtils.getElapsed(order.getCreated().getTime()), false) + ")";
            String money = com.selnoto.one.ui.Utilities.formatCurrency(order.getAmount()) + " (" + order.getSeats() + ")";
            int serverWidth = font.stringWidth(server);
            int nameWidth = font.stringWidth(name + duration);
            int moneyWidth = font.stringWidth(money);
            g.drawString(server, x - (serverWidth / 2), (y - (paddingY / 2)) - paddingY);
            g.drawString(name + duration, x - (nameWidth / 2), y - (paddingY / 2));
            g.drawString(money, x - (moneyWidth / 2), (y - (paddingY / 2)) + paddingY);
            maxWidth = Math.max(Math.max(Math.max(width, (serverWidth / 2) + (width / 2)), (nameWidth / 2) + (width / 2)), (moneyWidth / 2) + (width / 2));
        }
        // Hold takes precedence over closable. The icon is 1.4 times the font height and is placed
        // near the right end of maxWidth, pulled left by a sixth of the shape's smaller side.
        if(order.isHold() || order.isAllowClose()) {
            int min = Math.min(height, width);
            Image indicator = Utilities.getIcon(order.isHold() ? "stop" : "ok",
                    order.isHold() ? 0xd5305a : 0x01c056,
                    Math.round(font.getHeight() * 1.4f));
            // the indicator is placed relative to the shape's top-left corner
            if(type == AreaShape.TYPE_ELLIPSE) {
                // Floating orders pass TYPE_ELLIPSE. Other shapes raise the icon by a third of their
                // smaller side.
                g.drawImage(indicator, x - width / 2 + maxWidth - (min/6), y - height / 2);
            } else {
                g.drawImage(indicator, x - width / 2 + maxWidth - (min/6), y - height / 2 - (min/3));
            }
        }
        g.rotateRadians(-rotation * 0.017453292f, x, y);
        g.rotateRadians((float)Math.PI/2, x, y);
        g.rotateRadians(-(float)Math.PI/2, x - width / 2, y - height / 2);
    }

    /**
     * Turns a quarter about the corner, then by the shape's angle about its center, fills, strokes
     * the outline, and undoes both turns in reverse order so later drawing is unaffected.
     */
    private void drawRectangle(Graphics g, int x, int y, int width, int height, int fillColor, int strokeColor, int angle) {
        g.rotateRadians((float)Math.PI/2, x, y);
        int px = width / 2;
        int py = height / 2;
        g.rotateRadians(angle * 0.017453292f, px + x, py + y);
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
        g.setColor(strokeColor);
        g.drawRect(x, y, width, height);
        g.rotateRadians(-angle * 0.017453292f, px + x, py + y);
        g.rotateRadians(-(float)Math.PI/2, x, y);
    }

    /**
     * Same transform sequence as drawRectangle, but fills and strokes a full 360-degree arc inside
     * the box, so a width different from the height gives an ellipse.
     */
    private void drawCircle(Graphics g, int x, int y, int width, int height, int fillColor, int strokeColor, int angle) {
        g.rotateRadians((float)Math.PI/2, x, y);
        int px = width / 2;
        int py = height / 2;
        g.rotateRadians(angle * 0.017453292f, px + x, py + y);
        g.setColor(fillColor);
        g.fillArc(x, y, width, height, 0, 360);
        g.setColor(strokeColor);
        g.drawArc(x, y, width, height, 0, 360);
        g.rotateRadians(-angle * 0.017453292f, px + x, py + y);
        g.rotateRadians(-(float)Math.PI/2, x, y);
    }

    /**
     * Draws a location's name centered on the rotated shape. The opposite quarter turns about the
     * corner and the center keep the text upright, and the shape's angle still tilts it.
     */
    private void drawString(Graphics g, int x, int y, int width, int height, String name, int color, int angle) {
        g.rotateRadians((float)Math.PI/2, x, y);
        int px = width / 2;
        int py = height / 2;
        g.rotateRadians(-(float)Math.PI/2, px + x, py + y);
        g.rotateRadians(angle * 0.017453292f, px + x, py + y);
        g.setFont(font);
        g.setColor(color);
        int nameWidth = font.stringWidth(name);
        int nameHeight = font.getHeight();
        // Half the text width and half the font height are subtracted so the name is centered on
        // the point.
        g.drawString(name, (px + x) - (nameWidth / 2), (py + y) - (nameHeight / 2));
        g.rotateRadians(-angle * 0.017453292f, px + x, py + y);
        // Turns are undone in exact reverse order: angle, then the center turn, then the corner
        // turn.
        g.rotateRadians((float)Math.PI/2, px + x, py + y);
        g.rotateRadians(-(float)Math.PI/2, x, y);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void deinitialize() {
        // Stops the blink task when the layout leaves the form; a new timer is created on the next
        // initComponent.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        super.deinitialize();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected void initComponent() {
        // A fresh timer is created each time, but the one-second blink task is scheduled only if
        // uncleared orders were found by the latest load before this point.
        super.initComponent();
        timer = new Timer();
        if(hasUncleared) {
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    unclearedBlink = !unclearedBlink;
                    canvas.repaint();
                }
            }, 1000, 1000);
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void fireEvent(EventMessage em) {
        // After the inherited handling, order changes reload only the orders, and store changes
        // reload the areas, keeping the current one selected, and then the orders. Both are queued
        // with callSerially so they run on the UI thread.
        super.fireEvent(em);
        if(em.getMappable() instanceof OrderChange) {
            Display.getInstance().callSerially(()->getOrderList());
        } else if(em.getMappable() instanceof StoreChange) {
            Display.getInstance().callSerially(() ->{
                getAreas(areas.get(areaIndex));
                getOrderList();
            });
        }
    }

}
