/*
 * Shows a touch floor plan of one store area at a time, where staff open, create, move and clear
 * dine-in orders by tapping tables or free space. The constructor loads the enabled areas into
 * filter buttons, then fetches the orders and groups them by area id and by fixed location or
 * floating point. layoutPaint draws from those maps, and click turns each tap into unscaled layout
 * coordinates before dispatching on the mode. That mode comes from the inOrder flag and the toggle
 * selected in the move/new-floating group. A timer makes uncleared orders blink while the view is
 * attached, and server change events reload the data on the UI thread.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Container;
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
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.desktop.MessageItemBox;
import com.selnoto.one.util.Point;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.NewOrder;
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

/**
 * Floor-plan screen that also listens for server event messages, so order and store changes arrive
 * through fireEvent while the component is initialized.
 */
public class AreaLayout extends AreaLayoutAdapter implements EventMessageListener {
    /**
     * Index into areas of the area being shown; because it is static, the choice carries over to
     * every later AreaLayout until createFilters resets or clamps it.
     */
    private static int areaIndex;
    /**
     * Factors from layout units to screen pixels, taken from a configured percentage; a setting of
     * 150 gives 1.5.
     */
    private final double scaleX;
    private final double scaleY;
    private final int margin;
    /**
     * Floating order size, already scaled to screen pixels; hit tests divide by the scale again to
     * compare in layout units.
     */
    private final int floatingOrderWidth;
    private final int floatingOrderHeight;
    private ResourceBundle bundle;
    private ResponseEventMessage response;
    private final ArrayList<Area> areas;
    private OrderInfo selectedOrder;
    private Container canvas;
    private SelnotoButton newFloatingButton;
    private SelnotoButton moveButton;
    private SelnotoButton.Group buttonGroup;
    /**
     * Orders without a fixed table, keyed by area id and then by their layout point; orders at the
     * same point share one list.
     */
    private final HashMap<Long, HashMap<Point, ArrayList<OrderInfo>>> floatingOrders;
    /**
     * Orders on fixed tables, keyed by area id and then by the AreaLocation they resolved to in
     * refreshOrders.
     */
    private final HashMap<Long, HashMap<AreaLocation, ArrayList<OrderInfo>>> orderMap;
    /**
     * Written only by clearOrder, which refills it from the server reply.
     */
    private final ArrayList<OrderInfo> orderList;
    private final ButtonBar filters;
    private SelnotoButton.Group filterGroup;
    /**
     * True when the screen is used to pick a place for the current order rather than to browse and
     * open orders.
     */
    private boolean inOrder;
    /**
     * User returned by the MOVE_ORDER permission check; it goes with the move request and is reset
     * once a move succeeds.
     */
    private User moveForcedBy;
    /**
     * Flipped each second by the timer; while true, uncleared orders are painted with a changed
     * fill.
     */
    private boolean unclearedBlink;
    private boolean hasUncleared;

    public AreaLayout() {
        this(null, false);
    }

    public AreaLayout(Area area) {
        this(area, false);
    }

    public AreaLayout(boolean inOrder) {
        this(null, inOrder);
    }

    /**
     * Derives the scale and floating sizes before anything is built, because the paint and
     * hit-test code read them. Areas are loaded before the order list, since refreshOrders
     * resolves each order's location against areas and drops orders whose location is not found
     * there.
     */
    public AreaLayout(Area area, boolean inOrder) {
        super(new BorderLayout());
        ResourceBundle bundle = ResourceBundle.getInstance();
        // Cast to double before dividing so a percentage such as 75 becomes 0.75 instead of being
        // truncated to 0.
        scaleX = (double)Configuration.getTableLayoutScaleX() / 100;
        scaleY = (double)Configuration.getTableLayoutScaleY() / 100;
        floatingOrderWidth = (int)(Configuration.getFloatingOrderWidth() * scaleX);
        floatingOrderHeight = (int)(Configuration.getFloatingOrderHeight() * scaleY);
        margin = Utilities.getMargin();
        this.areas = new ArrayList<Area>();
        this.floatingOrders = new HashMap<Long, HashMap<Point, ArrayList<OrderInfo>>>();
        this.orderMap = new HashMap<Long, HashMap<AreaLocation, ArrayList<OrderInfo>>>();
        this.bundle = ResourceBundle.getInstance();
        this.response = new ResponseEventMessage();
        this.orderList = new ArrayList<OrderInfo>();
        this.filters = new ButtonBar<SelnotoButton>();
        this.unclearedBlink = false;

        Container tableLayout = new Container(new BorderLayout());
        newFloatingButton = new SelnotoButton.Builder().
                setText(bundle.getString("NEW_FLOATING_ORDER").toUpperCase()).setIcon("floating").setBgColor(4767929).build();
        moveButton = new SelnotoButton.Builder().setText(bundle.getString("MOVE").toUpperCase()).setIcon("move").setBgColor(Utilities.BLUE).build();
        SelnotoButton logoutButton = SelnotoButton.Builder.cancel().addActionListener(e->logout()).setText(Selnoto.getResourceBundle().getString("MAIN_MENU_LOGOUT").toUpperCase()).setIcon("logout").build();
        SelnotoButton messageButton = new SelnotoButton.Builder().setText(bundle.getString("MESSAGES").toUpperCase()).setIcon("message").setBgColor(Utilities.LIGHT_GREY).setFontColor(Utilities.FONT_COLOR).build();
        SelnotoButton queueButton = new SelnotoButton.Builder().setText(bundle.getString("QUEUE").toUpperCase()).setIcon("queue").setBgColor(Utilities.LIGHT_GREY).setFontColor(Utilities.FONT_COLOR).build();
        SelnotoButton orderButton = new SelnotoButton.Builder().setText(bundle.getString("ORDERS").toUpperCase()).setIcon("refresh").setBgColor(Utilities.BLUE).build();

        SelnotoButton buttons[] = new SelnotoButton[]{logoutButton, orderButton, messageButton, queueButton, moveButton, newFloatingButton};
        ButtonBar buttonBar = new ButtonBar<SelnotoButton>(buttons);
        this.inOrder = inOrder;
        buttonBar.setPaging(false);
        // Sets the same margin on all four sides of this container.
        this.getAllStyles().setMargin(margin, margin, margin, margin);

        // An anonymous Container whose painting is handed over entirely to layoutPaint.
        canvas = new Container() {
            @Override
            public void paint(Graphics g) {
                layoutPaint(g);
            }
        };

        queueButton.addActionListener(e->Queue.show());
        messageButton.addActionListener(e->MessageItemBox.show());
        orderButton.addActionListener(e->{
            FormManager.setMode(FormManager.REGULAR_MODE);
            FormManager.doSafelyAfterOrientationChange(true, e2->FormManager.home());
        });

        // Only these two buttons are toggles; click reads which one is selected to choose between
        // placing a floating order and moving one, and deselecting both returns taps to opening
        // orders.
        buttonGroup = new SelnotoButton.Group(newFloatingButton, moveButton);
        buttonGroup.setDeselectable(true);
        filters.getAllStyles().setMarginBottom(margin);

        moveButton.addActionListener(e->selectMove());
        buttonBar.getAllStyles().setMarginTop(margin);

        // Pointer coordinates are converted to canvas-relative pixels, and taps are ignored while
        // this component is not on a form.
        canvas.addPointerReleasedListener(e->{
            if (this.getComponentForm() != null) {
                click(e.getX() - canvas.getAbsoluteX() - canvas.getX(),
                        e.getY() - canvas.getAbsoluteY() - canvas.getY());
            }
        });

        getAreas(area);
        getOrderList();

        tableLayout.add(BorderLayout.CENTER, canvas);
        // Browsing mode gets the full button bar, while in-order mode shows only a centered cancel
        // button that goes back to the order screen.
        if (!inOrder) {
            Display.displayGreeting();
            tableLayout.add(BorderLayout.SOUTH, buttonBar);
        } else {
            tableLayout.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(SelnotoButton.Builder.cancel().addActionListener(e -> this.cancel()).build()));
        }

        add(BorderLayout.NORTH, filters);
        add(BorderLayout.CENTER, tableLayout);

        // In Codename One the argument is the portrait flag, so false locks the display to
        // landscape for the floor plan.
        com.codename1.ui.Display.getInstance().lockOrientation(false);
        revalidate();
    }

    private void logout() {
        FormManager.doSafelyAfterOrientationChange(true, event->FormManager.logout());
    }

    private void cancel() {
        FormManager.doSafelyAfterOrientationChange(true, event->FormManager.orderScreen());
    }

    /**
     * Divides by the scale so taps can be compared with stored layout positions; with scaleX 1.5,
     * a tap at canvas x 300 becomes layout x 200. The new-floating toggle is cleared after one
     * use, but the move toggle stays selected across the two taps a move needs.
     */
    private void click(int x, int y) {
        // convert screen coordinates to unscaled layout coordinates
        x = (int)(x / scaleX);
        y = (int)(y / scaleY);
        if (inOrder) {
            updateOrder(x, y);
        } else {
            if (buttonGroup.getSelected() != null && buttonGroup.getSelected() == newFloatingButton) {
                newFloatingOrder(x, y);
                buttonGroup.clearSelected(false);
            } else if (buttonGroup.getSelected() != null && buttonGroup.getSelected() == moveButton) {
                moveOrder(x, y);
            } else {
                openOrder(x, y);
            }
        }
    }

    /**
     * Keeps only areas that are enabled and have at least one location, so an area id absent from
     * this list has no place on screen. If reading the store throws, the error is logged and the
     * filters are not rebuilt.
     */
    private void getAreas(Area area) {
        areas.clear();
        try {
            Enumeration<Area> e = Manager.getStore().getAreas();
            while (e.hasMoreElements()) {
                Area a = e.nextElement();
                if (!a.isDisabled() && a.getLocationCount() != 0) {
                    areas.add(a);
                }
            }
            createFilters(area);
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Starts the inherited refresh task, then fetches every order for the floor plan and passes
     * the "orders" list of a map reply to refreshOrders; any other reply leaves the maps as they
     * are.
     */
    @Override
    protected void getOrderList() {
        startRefreshTask();
        String url = "/ui/order/areaLayout";
        try {
            response = FormManager.WSSERVICE.getRequest(url);
            Mappable reply = response.getMappable();
            if (reply instanceof MappableMap) {
                refreshOrders((ArrayList<OrderInfo>)((MappableMap)reply).getMap().get("orders"));
            }
        } catch(Exception error) {
            Log.e(error);
        }
    }

    /**
     * Searches only the enabled areas held in areas, so it returns null when the area or the
     * location is not among them.
     */
    private AreaLocation getAreaLocation(long area, long location) {
        AreaLocation returnValue = null;
        for (Area a : areas) {
            if (a.getId() == area) {
                for (AreaLocation loc : a.getLocations()) {
                    if (loc.getId() == location) {
                        returnValue = loc;
                        break;
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Rebuilds both maps from scratch, so orders missing from the reply disappear. Floating
     * coordinates win over a fixed location when an order has both. Orders with no area, or whose
     * location cannot be resolved, are left out of both maps. hasUncleared ends true when any
     * order is uncleared.
     */
    private void refreshOrders(ArrayList<OrderInfo> orders) {
        Point point;
        floatingOrders.clear();
        orderMap.clear();

        hasUncleared = false;
        for (OrderInfo orderInfo : orders) {
            if (!hasUncleared && orderInfo.isUncleared()) {
                hasUncleared = true;
            }
            if (orderInfo.getArea() != null) {
                if (orderInfo.getFloatingLocationX() != null && orderInfo.getFloatingLocationY() != null) {
                    // The local map shadows the orderMap field; this branch works only on
                    // floatingOrders.
                    HashMap<Point, ArrayList<OrderInfo>> orderMap = floatingOrders.get(orderInfo.getArea());
                    point = new Point(orderInfo.getFloatingLocationX().intValue(), orderInfo.getFloatingLocationY().intValue());
                    if (orderMap != null) {
                        ArrayList<OrderInfo> list = orderMap.get(point);
                        if (list == null) {
                            list = new ArrayList<OrderInfo>();
                            orderMap.put(point, list);
                        }
                        list.add(orderInfo);
                    } else {
                        ArrayList<OrderInfo> list = new ArrayList<OrderInfo>();
                        orderMap = new HashMap<Point, ArrayList<OrderInfo>>();
                        list.add(orderInfo);
                        orderMap.put(point, list);
                        floatingOrders.put(orderInfo.getArea(), orderMap);
                    }
                } else if (orderInfo.getAreaLocation() != null) {
                    AreaLocation loc = getAreaLocation(orderInfo.getArea(), orderInfo.getAreaLocation());
                    if (loc != null) {
                        // Same grouping as the floating branch, but keyed by the resolved
                        // AreaLocation, so several orders on one table end up in one list.
                        HashMap<AreaLocation, ArrayList<OrderInfo>> orderMap = this.orderMap.get(orderInfo.getArea());
                        if (orderMap != null) {
                            ArrayList<OrderInfo> list = orderMap.get(loc);
                            if (list == null) {
                                list = new ArrayList<OrderInfo>();
                                orderMap.put(loc, list);
                            }
                            list.add(orderInfo);
                        } else {
                            ArrayList<OrderInfo> list = new ArrayList<OrderInfo>();
                            orderMap = new HashMap<AreaLocation, ArrayList<OrderInfo>>();
                            list.add(orderInfo);
                            orderMap.put(loc, list);
                            this.orderMap.put(orderInfo.getArea(), orderMap);
                        }
                    }
                }
            }
        }
        canvas.repaint();
    }

    /**
     * Checks MOVE_ORDER again only when no user has been recorded yet or the recorded one still
     * holds it. A null result means the permission was refused, so the move toggle is deselected
     * and taps go back to opening orders.
     */
    private void selectMove() {
        if (moveForcedBy == null || moveForcedBy.isGranted("MOVE_ORDER")) {
            moveForcedBy = FormManager.isGranted("MOVE_ORDER");
            if (moveForcedBy == null) {
                buttonGroup.clearSelected(false);
            }
        }
    }

    /**
     * Adds one filter button per area, and each button sets areaIndex to its area when pressed. If
     * the given area matches by id, it becomes the shown area; otherwise the static index is kept,
     * and it is reset to 0 only when it has fallen past the end of the list.
     */
    private void createFilters(Area a) {
        ArrayList<SelnotoButton> buttons = new ArrayList<SelnotoButton>();
        for (Area area : areas) {
            SelnotoButton areaButton = new SelnotoButton.Builder().setText(area.getName()).setBgColor(Utilities.BLUE).build();
            areaButton.addActionListener(e->{
                areaIndex = areas.indexOf(area);
                updateSelectedArea();
                canvas.repaint();
            });
            buttons.add(areaButton);
            if (a != null && a.getId() == area.getId()) {
                areaIndex = areas.indexOf(area);
            }
        }
        if (areaIndex >= areas.size()) {
            areaIndex = 0;
        }
        filters.setButtons(buttons);
        filters.setGroup();
        filterGroup = filters.getGroup();
        updateSelectedArea();
        filters.revalidate();
    }

    /**
     * Relies on filter buttons being in the same order as areas, so one index selects both the
     * button and the canvas background colour.
     */
    private void updateSelectedArea() {
        filterGroup.setSelected((SelnotoButton)filters.getButtons()[areaIndex]);
        canvas.getAllStyles().setBgColor(areas.get(areaIndex).getRGBBackgroundColor());
        canvas.getAllStyles().setBgTransparency(255);
    }

    /**
     * Builds a dine-in order for the shown area with the tapped layout point as its floating
     * position. If FormManager.newOrder returns false, the landscape lock is set again.
     */
    private void newFloatingOrder(int x, int y) {
        NewOrder order = new NewOrder();
        order.setType(CustomerOrder.TYPE_DINE_IN);
        order.setArea(areas.get(areaIndex).getId());
        order.setFloatingLocationX(x);
        order.setFloatingLocationY(y);
        FormManager.doSafelyAfterOrientationChange(true, e-> {
            if (!FormManager.newOrder(order)) {
                com.codename1.ui.Display.getInstance().lockOrientation(false);
            }
        });
    }

    /**
     * Works in two taps. A tap while nothing is selected, or on any occupied spot, lets the user
     * pick an order there, which then gets a selection box. A later tap on an empty spot sends the
     * move to the table under it, or to that floating point if there is no table. Afterwards the
     * areas and orders are reloaded, keeping the current area.
     */
    private void moveOrder(int x, int y) {
        ArrayList<OrderInfo> orders = getOrderInfo(x, y);
        AreaLocation location = getLocation(x, y);
        if (selectedOrder == null || !orders.isEmpty()) {
            OrderInfo order = OrdersTable.pickOrder(Selnoto.getResourceBundle().getString("ORDERS"), orders);
            if (order != null) {
                selectedOrder = order;
                canvas.repaint();
            }
        } else {
            if (orders.isEmpty()) {
                try {
                    if (location != null) {
                        response = FormManager.WSSERVICE.getRequest("/ui/order/" + selectedOrder.getRemoteId() +"/move/" + areas.get(areaIndex).getId() + "/" + location.getId(), moveForcedBy);
                    } else {
                        // Moves the point back by half the floating size in layout units so the
                        // tap becomes the ellipse centre; with width 120 px and scale 1.5, that is
                        // 40 units, so x 200 is sent as 160.
                        x -= (int) (floatingOrderWidth / scaleX / 2);
                        y -= (int) (floatingOrderHeight / scaleY / 2);
                        response = FormManager.WSSERVICE.getRequest("/ui/order/" + selectedOrder.getRemoteId() + "/move/" + areas.get(areaIndex).getId() + "/" + x + "/" + y, moveForcedBy);
                    }
                    moveForcedBy = null;
                    selectedOrder = null;
                    buttonGroup.clearSelected(false);
                    getAreas(areas.get(areaIndex));
                    getOrderList();
                    canvas.repaint();
                } catch (Exception e) {
                    Log.e(e);
                    // Only the selection is cleared on failure; the move toggle and moveForcedBy
                    // stay, so the user can pick again.
                    selectedOrder = null;
                }
            }
        }
    }

    /**
     * Used in in-order mode. Tapping an uncleared order offers to clear it. Tapping an empty spot
     * assigns the current order to the table under it, named after the table, or to that floating
     * point, then returns to the order screen. Tapping an occupied spot whose picked order is not
     * uncleared changes nothing.
     */
    private void updateOrder(int x, int y) {
        UpdateOrder order = new UpdateOrder();
        AreaLocation location = getLocation(x, y);
        ArrayList<OrderInfo> orders = getOrderInfo(x, y);
        OrderInfo o = OrdersTable.pickOrder(Selnoto.getResourceBundle().getString("ORDERS"), orders);
        if (o != null && o.isUncleared()) {
            clearOrder(o);
        } else if (orders.isEmpty()) {
            order.setArea(areas.get(areaIndex).getId());
            if (location != null) {
                order.setAreaLocation(location.getId());
                order.setName(location.getName());
            } else {
                order.setFloatingLocationX(x);
                order.setFloatingLocationY(y);
            }
            FormManager.updateOrder(order);
            FormManager.doSafelyAfterOrientationChange(true, e->FormManager.orderScreen());
        }
    }

    /**
     * Needs CLEAR_ORDER permission and a yes from the user; a map reply replaces orderList with
     * the returned orders.
     */
    private void clearOrder(OrderInfo order) {
        if (FormManager.isGranted("CLEAR_ORDER") != null) {
            if (Options.yesNo(bundle.getString("ORDER"), bundle.getString("CLEAR_ORDER_CONFIRM"))) {
                try {
                    ResponseEventMessage request = FormManager.WSSERVICE.getRequest("/ui/order/" + order.getRemoteId() + "/clear");
                    Mappable reply = request.getMappable();
                    if (reply instanceof MappableMap) {
                        orderList.clear();
                        orderList.addAll((ArrayList<OrderInfo>) ((MappableMap) reply).getMap().get("orders"));
                    }
                } catch (Exception error) {
                    Log.e(error);
                }
            }
        }
    }

    /**
     * An occupied spot opens the chosen order, or offers to clear it when uncleared. An empty
     * table starts a new dine-in order on it. A tap on empty space with no table does nothing. The
     * processing modal is disposed in finally blocks, so it closes even when a request throws.
     */
    private void openOrder(int x, int y) {
        ArrayList<OrderInfo> orders = getOrderInfo(x, y);
        if (!orders.isEmpty()) {
            OrderInfo order = OrdersTable.pickOrder(Selnoto.getResourceBundle().getString("ORDERS"), orders);
            if (order == null || orders.isEmpty()) {
                return;
            }
            if (order.isUncleared()) {
                clearOrder(order);
            } else {
                AsyncModal.showProcessing();
                try {
                    // The order screen is shown only when the checkout call reports success.
                    if (FormManager.checkOutOrder(order.getRemoteId())) {
                        FormManager.doSafelyAfterOrientationChange(true, e -> FormManager.orderScreen());
                    }
                } catch (Exception error) {
                    Log.e(error);
                } finally {
                    AsyncModal.disposeProcessing();
                }
            }
        } else {
            AreaLocation location = getLocation(x, y);
            if (location != null) {
                final NewOrder newOrder = new NewOrder();
                newOrder.setName(location.getName());
                newOrder.setType(CustomerOrder.TYPE_DINE_IN);
                newOrder.setArea(areas.get(areaIndex).getId());
                newOrder.setAreaLocation(location.getId());
                AsyncModal.showProcessing();
                try {
                    ArrayList<Mappable> parameters = new ArrayList<Mappable>();
                    parameters.add(newOrder);
                    // Posts the new order as the only parameter; the reply must be an Order, or
                    // nothing further happens after the modal closes.
                    ResponseEventMessage rem = FormManager.WSSERVICE.request("/ui/order/checkOut", 5000, true, "POST", parameters);
                    if (rem != null) {
                        if (rem.getMappable() instanceof Order) {
                            Order orderInfo = (Order) rem.getMappable();
                            FormManager.setOrder(orderInfo);
                            FormManager.doSafelyAfterOrientationChange(true, e -> {
                                // Prompts run after the orientation change; cancelling any of them
                                // cancels the whole new order.
                                final boolean cancel = FormManager.processOrderPrompts();
                                FormManager.doSafelyAfterOrientationChange(false, event -> {
                                    if (cancel) {
                                        FormManager.cancelOrder();
                                    } else {
                                        // A null server list means no server choice is needed and
                                        // the order screen opens. An empty list cancels the order
                                        // with an error notice. Otherwise the chosen server is
                                        // written to the order, and the floor plan is shown again.
                                        ArrayList<User> waitstaff = orderInfo.getPromptForServer();
                                        if (waitstaff != null) {
                                            if (waitstaff.isEmpty()) {
                                                String text = Selnoto.getResourceBundle().getString("NO_WAIT_STAFF_AVAILABLE");
                                                FormManager.cancelOrder();
                                                new Notification(Selnoto.getResourceBundle().getString("ERROR"), text).show();
                                            } else {
                                                SerializableAdapter user = Dropdown.pickOne(Selnoto.getResourceBundle().getString("SERVER"), waitstaff, true);
                                                if (user instanceof User) {
                                                    User server = (User) user;
                                                    UpdateOrder updateOrder = new UpdateOrder();
                                                    updateOrder.setServer(server.getId());
                                                    FormManager.updateOrder(updateOrder);
                                                    try {
                                                        FormManager.writeOrder();
                                                        FormManager.cancelOrder();
                                                        FormManager.show(new AreaLayout());
                                                    } catch (Exception error) {
                                                        Log.e(error);
                                                    }
                                                } else  {
                                                    FormManager.cancelOrder();
                                                }
                                            }
                                        } else {
                                            FormManager.doSafelyAfterOrientationChange(true, event2 -> FormManager.orderScreen());
                                        }
                                    }
                                });
                            });
                        }
                    }
                }
                catch (Exception error) {
                    Log.e(error);
                    try {
                        // The order is cancelled after a failure so no half-made order stays
                        // current; a failure while cancelling is only logged.
                        FormManager.cancelOrder();
                    } catch(Exception e) {
                        Log.e(e);
                    }
                } finally {
                    AsyncModal.disposeProcessing();
                }
            }
        }
    }

    /**
     * Returns the first seated location in the shown area whose box strictly contains the layout
     * point; for x 100 and width 50, only x 101 to 149 hit. Locations with zero seats never match,
     * so taps on them act like empty space.
     */
    private AreaLocation getLocation(int x, int y) {
        for (AreaLocation location : areas.get(areaIndex).getLocations()) {
            if (location.getSeats() > 0 && x > location.getX() && x < location.getX() + location.getWidth() &&
                    y > location.getY() && y < location.getY() + location.getHeight()) {
                return location;
            }
        }
        return null;
    }

    /**
     * Fixed-table orders take priority. Floating orders are checked only when no table order was
     * found. Every floating group whose box contains the point is added, so overlapping ellipses
     * return their orders together. Each floating box spans floatingOrderWidth divided by scaleX
     * in layout units, so 120 px at 1.5 gives 80 units.
     */
    private ArrayList<OrderInfo> getOrderInfo(int x, int y) {
        ArrayList<OrderInfo> orderInfo = new ArrayList<OrderInfo>();
        AreaLocation location = getLocation(x, y);
        if (location != null) {
            HashMap<AreaLocation, ArrayList<OrderInfo>> orderMap = this.orderMap.get(areas.get(areaIndex).getId());
            if (orderMap != null) {
                ArrayList<OrderInfo> orders = orderMap.get(location);
                if (orders != null) {
                    orderInfo.addAll(orders);
                }
            }
        }
        if (orderInfo.isEmpty()) {
            HashMap<Point, ArrayList<OrderInfo>> floatingOrders = this.floatingOrders.get(areas.get(areaIndex).getId());
            if (floatingOrders != null) {
                for (Map.Entry<Point, ArrayList<OrderInfo>> entry : floatingOrders.entrySet()) {
                    Point point = entry.getKey();
                    double px = point.getX();
                    double py = point.getY();
                    if (x > px && x < px + floatingOrderWidth / scaleX && y > py && y < py + floatingOrderHeight / scaleY) {
                        orderInfo.addAll(entry.getValue());
                    }
                }
            }
        }
        return orderInfo;
    }

    /**
     * Paints in three passes: every location of the shown area with its own colours and name, then
     * occupied tables again in the colours of their last listed order, then floating orders on
     * top. Later passes cover earlier ones where they overlap.
     */
    private void layoutPaint(Graphics g) {
        g.setAntiAliased(true);
        g.setAntiAliasedText(true);
        if (!areas.isEmpty()) {
            for (AreaLocation location : areas.get(areaIndex).getLocations()) {
                int x = (int) (location.getX() * scaleX);
                int y = (int) (location.getY() * scaleY);
                int w = (int) (location.getWidth() * scaleX);
                int h = (int) (location.getHeight() * scaleY);

                if (location.getAreaShape().getType() == AreaShape.TYPE_RECTANGLE) {
                    drawRectangle(g, x, y, w, h, location.getRGBFillColor(), location.getRGBStrokeColor(), location.getAreaShape().getAngle());
                } else {
                    drawCircle(g, x, y, w, h, location.getRGBFillColor(), location.getRGBStrokeColor(), location.getAreaShape().getAngle());
                }
                if (location.getName() != null) {
                    drawString(g, x, y, w, h, location.getName(), location.getRGBTextColor(), location.getAreaShape().getAngle());
                }
            }
            HashMap<AreaLocation, ArrayList<OrderInfo>> fixedOrders = orderMap.get(areas.get(areaIndex).getId());
            HashMap<Point, ArrayList<OrderInfo>> floatingOrders = this.floatingOrders.get(areas.get(areaIndex).getId());

            if (fixedOrders != null) {
                for (Map.Entry<AreaLocation, ArrayList<OrderInfo>> entry : fixedOrders.entrySet()) {
                    AreaLocation location = entry.getKey();
                    ArrayList<OrderInfo> locationOrders = entry.getValue();
                    // Only the last order of a group sets the colours and text; the group size is
                    // passed on so the count can be shown next to the name.
                    OrderInfo orderInfo = locationOrders.get(locationOrders.size() - 1);
                    // A missing fill or border colour falls back to 0.
                    int fillColor = (orderInfo.getRGBFillColor() != null) ? orderInfo.getRGBFillColor() : 0;
                    if (unclearedBlink && orderInfo.isUncleared()) {
                        fillColor = Utilities.manipulateColor(fillColor, 2.0f);
                    }
                    int borderColor = (orderInfo.getRGBBorderColor() != null) ? orderInfo.getRGBBorderColor() : 0;

                    int x = (int) (location.getX() * scaleX);
                    int y = (int) (location.getY() * scaleY);
                    int w = (int) (location.getWidth() * scaleX);
                    int h = (int) (location.getHeight() * scaleY);

                    if (location.getAreaShape().getType() == AreaShape.TYPE_RECTANGLE) {
                        drawRectangle(g, x, y, w, h, fillColor, borderColor, location.getAreaShape().getAngle());
                    } else {
                        drawCircle(g, x, y, w, h, fillColor, borderColor, location.getAreaShape().getAngle());
                    }

                    drawOrderInfo(g, x, y, w, h, orderInfo, location.getRGBTextColor(), location.getAreaShape().getAngle(), location.getAreaShape().getType(), locationOrders.size());
                    if (selectedOrder == orderInfo) {
                        drawSelectionBox(g, x, y, w, h);
                    }
                }
            }
            if (floatingOrders != null) {
                for (Map.Entry<Point, ArrayList<OrderInfo>> entry : floatingOrders.entrySet()) {
                    ArrayList<OrderInfo> locationOrders = entry.getValue();
                    OrderInfo orderInfo = locationOrders.get(locationOrders.size() - 1);
                    int fillColor = (orderInfo.getRGBFillColor() != null) ? orderInfo.getRGBFillColor() : 0;
                    if (unclearedBlink && orderInfo.isUncleared()) {
                        fillColor = Utilities.manipulateColor(fillColor, 2.0f);
                    }
                    int borderColor = (orderInfo.getRGBBorderColor() != null) ? orderInfo.getRGBBorderColor() : 0;

                    int x = (int) (orderInfo.getFloatingLocationX().intValue() * scaleX);
                    int y = (int) (orderInfo.getFloatingLocationY().intValue() * scaleY);

                    // Floating orders are always ellipses with no rotation, using colour 0 for
                    // text and shape type TYPE_ELLIPSE for icon placement.
                    drawCircle(g, x, y, floatingOrderWidth, floatingOrderHeight, fillColor, borderColor, 0);
                    drawOrderInfo(g, x, y, floatingOrderWidth, floatingOrderHeight, orderInfo, 0, 0, AreaShape.TYPE_ELLIPSE, locationOrders.size());
                    if (selectedOrder == orderInfo) {
                        drawSelectionBox(g, x, y, floatingOrderWidth, floatingOrderHeight);
                    }
                }
            }
        }
    }

    /**
     * Draws eight 5x5 handles just outside the box at its corners and edge midpoints; for x 10 and
     * w 40, the top-middle handle covers x 28 to 32 and the right ones start at x 50.
     */
    private void drawSelectionBox(Graphics g, int x, int y, int w, int h)  {
        g.setColor(0x0);
        g.fillRect(x - 5, y - 5, 5, 5);
        g.fillRect(x + w / 2 - 2, y - 5, 5, 5);
        g.fillRect(x + w, y - 5, 5, 5);
        g.fillRect(x - 5, y + h / 2 - 2, 5, 5);
        g.fillRect(x + w, y + h / 2 - 2, 5, 5);
        g.fillRect(x - 5, y + h, 5, 5);
        g.fillRect(x + w / 2 - 2, y + h, 5, 5);
        g.fillRect(x + w, y + h, 5, 5);
    }

    /**
     * Text is centred on the shape and rotated with it. The store parameter TABLE_INFO_VIEW
     * chooses the lines: when missing or "standard", name with elapsed time and amount with seats;
     * "true" adds the server label above those; "false" shows the name alone; any other value
     * shows no text. maxSize keeps the right edge of the widest line, so with w 60 and a 100-px
     * line the icon goes at x + 80 minus a sixth of the smaller side.
     */
    private void drawOrderInfo(Graphics g, int x, int y, int w, int h, OrderInfo order, int color, int angle, int shapeType, int orderCount) {
        String tableView = Manager.getStore().getParam("TABLE_INFO_VIEW");
        String name = (orderCount == 1)? order.getName() : order.getName() + " (" + orderCount + ")";
        int height = font.getHeight();
        int maxSize = 0;
        int centerX = x + w / 2;
        int centerY = y + h / 2;
        // Angles are stored in degrees and converted to radians; the same rotation is reversed at
        // the end so later drawing is not affected.
        g.rotateRadians(angle * (float) (Math.PI / 180.0),centerX, centerY);
        g.setFont(font);
        if (tableView == null || tableView.equals("standard")) {
            String text = name + " (" + DateUtils.formatElapsedInWords(DateUtils.getElapsed(order.getCreated().getTime()), false) + ")";
            String text2 = Utilities.formatCurrency(order.getAmount()) + " (" + order.getSeats() + ")";
            int width1 = font.stringWidth(text);
            int width2 = font.stringWidth(text2);
            maxSize = Math.max(Math.max(w, w / 2 + width1 / 2), w / 2 + width2 / 2);
            g.drawString(text, centerX - width1 / 2, centerY - height);
            g.drawString(text2, centerX - width2 / 2, centerY);
        } else if (tableView.equals("true")) {
            String serverLabel = order.getServerLabel();
            String text = name + " (" + DateUtils.formatElapsedInWords(DateUtils.getElapsed(order.getCreated().getTime()), false) + ")";
            String seats = Utilities.formatCurrency(order.getAmount()) + " (" + order.getSeats() + ")";
            int width1 = font.stringWidth(serverLabel);
            int width2 = font.stringWidth(text);
            int width3 = font.stringWidth(seats);
            maxSize = Math.max(Math.max(Math.max(w, w / 2 + width1 / 2), w / 2 + width2 / 2), w / 2 + width3 / 2);
            g.drawString(serverLabel, centerX - width1 / 2, (centerY - height / 2) - height);
            g.drawString(text, centerX - width2 / 2, centerY - height / 2);
            g.drawString(seats, centerX - width3 / 2, centerY - height / 2 + height);
        } else if (tableView.equals("false")) {
            int width = font.stringWidth(name);
            g.drawString(name, centerX - width / 2, centerY - height / 2);
            maxSize = Math.max(w, w / 2 + width / 2);
        } else {
            maxSize = w;
        }
        // Hold takes precedence and shows a red stop icon; otherwise allow-close shows a green ok
        // icon, about 1.4 font heights tall. Ellipses place it at the top edge, and rectangles a
        // third of the smaller side above it.
        if (order.isHold() || order.isAllowClose()) {
            Image img;
            int minSize = Math.min(h, w);
            img = Utilities.getIcon((order.isHold())? "stop" : "ok", (order.isHold())? Utilities.RED : Utilities.GREEN,Math.round(font.getHeight() * 1.4f));
            if (shapeType == AreaShape.TYPE_ELLIPSE) {
                g.drawImage(img, x + maxSize - minSize / 6, y);
            } else {
                g.drawImage(img, x + maxSize - minSize / 6, y - minSize / 3);
            }
        }
        g.rotateRadians(-angle * (float) (Math.PI / 180.0), centerX, centerY);
    }

    /**
     * Fills the box and then outlines it, both rotated by the angle about the box centre.
     */
    private void drawRectangle(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor, int angle) {
        int centerX = x + w / 2;
        int centerY = y + h / 2;
        g.rotateRadians(angle * (float) (Math.PI / 180.0), centerX, centerY);
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(borderColor);
        g.drawRect(x, y, w, h);
        g.rotateRadians(-angle * (float) (Math.PI / 180.0), centerX, centerY);
    }

    /**
     * A full 0 to 360 degree arc within the box draws an ellipse, rotated about its centre like
     * the rectangles.
     */
    private void drawCircle(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor, int angle) {
        int centerX = x + w / 2;
        int centerY = y + h / 2;
        g.rotateRadians(angle * (float) (Math.PI / 180.0),centerX, centerY);
        g.setColor(fillColor);
        g.fillArc(x, y, w, h, 0, 360);
        g.setColor(borderColor);
        g.drawArc(x, y, w, h, 0, 360);
        g.rotateRadians(-angle * (float) (Math.PI / 180.0), centerX, centerY);
    }

    /**
     * Centres one line of text in the box, rotated about the box centre.
     */
    private void drawString(Graphics g, int x, int y, int w, int h, String string, int color, int angle) {
        g.setFont(font);
        int centerX = x + w / 2;
        int centerY = y + h / 2;
        g.rotateRadians(angle * (float) (Math.PI / 180.0),centerX, centerY);
        g.setColor(color);
        int stringWidth = g.getFont().stringWidth(string);
        int height = g.getFont().getHeight();
        g.drawString(string, centerX - stringWidth / 2, centerY - height / 2);
        g.rotateRadians(-angle * (float) (Math.PI / 180.0), centerX, centerY);
    }

    /**
     * Stops the timer and drops the event listener when the component leaves the screen, so no
     * repaint or reload runs for a detached view.
     */
    @Override
    public void deinitialize() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    /**
     * Creates a new timer each time the component is initialized; blinking starts only if
     * hasUncleared was already true at that moment, one second after start and then every second.
     */
    @Override
    protected void initComponent()  {
        super.initComponent();
        timer = new Timer();
        if (hasUncleared) {
            // toggle the highlight of uncleared orders every second
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    unclearedBlink = !unclearedBlink;
                    canvas.repaint();
                }
            }, 1000, 1000);
        }
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    /**
     * Server events may arrive off the UI thread, so reloads are queued with callSerially. An
     * order change reloads only orders, while a store change reloads areas first, keeping the
     * current area, so the order locations resolve against the new areas.
     */
    @Override
    public void fireEvent(EventMessage event) {
        if (event.getMappable() instanceof OrderChange)  {
            com.codename1.ui.Display.getInstance().callSerially(()->{getOrderList();});
        } else if (event.getMappable() instanceof StoreChange)  {
            com.codename1.ui.Display.getInstance().callSerially(()->{
                getAreas(areas.get(areaIndex));
                getOrderList();
            });
        }
    }

}
