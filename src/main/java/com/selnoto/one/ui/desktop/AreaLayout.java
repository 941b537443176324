/*
 * Draws the tables of one dining area on a scaled canvas, overlays the open orders fetched from
 * the server, and turns taps on that canvas into order actions: open or clear an order, start one
 * at a table or a free spot, or move a selected order. The constructor builds the button bar and
 * the area filter column, loads the usable areas, then fetches orders. refreshOrders indexes the
 * orders by area id into per-table and per-floating-point lists, and both painting and hit-testing
 * read those lists. Taps are converted from pixels to layout units by dividing by the configured
 * scale, while painting multiplies by it. initComponent starts a one-second blink toggle when
 * uncleared orders exist and, outside order mode with a session timeout set, a logout countdown
 * that pointer and key input restart; a StoreChange event reloads areas and orders.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Form;
import com.codename1.ui.Graphics;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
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
import com.selnoto.one.ui.SessionTimeoutComponent;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.util.Point;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Area;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Display;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.NewOrder;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.touchscreen.ui.StoreChange;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.DateUtils;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides drawing the layout, the class listens for form pointer presses (ActionListener) and key
 * presses (KeyEventListener) to restart the session countdown, and for server events
 * (EventMessageListener) to reload after a store change.
 */
public class AreaLayout extends AreaLayoutAdapter implements ActionListener, KeyEventListener, EventMessageListener, SessionTimeoutComponent {

    /**
     * Scale factors come from configured percentages divided by 100, so 150 gives 1.5: a layout x
     * of 100 is painted at pixel 150, and a tap at pixel 150 maps back to 100.
     */
    private final double scaleX;
    private final double scaleY;
    private final int margin;
    private final ArrayList<Area> areas;
    /**
     * Orders attached to a table, keyed first by area id and then by the AreaLocation object taken
     * from the loaded areas list, so areas must be loaded before orders are indexed.
     */
    private final HashMap<Long, HashMap<AreaLocation, ArrayList<OrderInfo>>> orderMap;
    /**
     * Orders placed freely in an area, keyed by area id and then by their floating point in layout
     * units; orders with equal coordinates share one list and one marker.
     */
    private final HashMap<Long, HashMap<Point, ArrayList<OrderInfo>>> floatingOrders;
    /**
     * Static, so the chosen area is shared by every AreaLayout instance; a new layout built
     * without an area opens on the last area picked.
     */
    private static int areaIndex;
    private ResourceBundle bundle;
    private ResponseEventMessage response;
    private Container filters;
    private SelnotoButton.Group buttonGroup;
    /**
     * The order picked as the source of a move; layoutPaint compares it by identity to draw the
     * selection handles, and it is reset to null once the move request runs or fails.
     */
    private OrderInfo selectedOrder;
    private SelnotoButton.Group filterGroup;
    private SelnotoButton newFloatingButton;
    private SelnotoButton moveButton;
    /**
     * User returned by the MOVE_ORDER permission check and sent with the move request; null means
     * no move is authorised.
     */
    private User moveForcedBy;
    /**
     * True when the layout is used to choose a table or spot for the current order: taps then go
     * to updateOrder, only a cancel button is shown and no logout countdown runs.
     */
    private boolean inOrder;
    /**
     * Floating marker size in pixels, already multiplied by the scale; hit-testing and move
     * centring divide it back into layout units.
     */
    private final int floatingOrderWidth;
    private final int floatingOrderHeight;
    /**
     * Drawing surface for the layout; its paint override hands all drawing to layoutPaint.
     */
    Container canvas;
    
    /**
     * The single pending logout task; it is replaced on every restart because a TimerTask cannot
     * be scheduled twice.
     */
    private LogoutTask logoutTask;
    /**
     * Records whether startTimer has registered the pointer and key listeners, so they are added
     * and removed only once per cycle.
     */
    private boolean timerListenersActive;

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
     * Main constructor: area, when not null, preselects that area's filter button by id, and
     * inOrder selects the picking mode described on the field.
     */
    public AreaLayout(Area area, boolean inOrder) {
        super(new BorderLayout());
        this.scaleX = (double)Configuration.getTableLayoutScaleX() / 100d;
        this.scaleY = (double)Configuration.getTableLayoutScaleY() / 100d;
        // The configured floating size is scaled once here, so painting can use it directly as
        // pixels.
        this.floatingOrderWidth = (int)((double)Configuration.getFloatingOrderWidth() * scaleX);
        this.floatingOrderHeight = (int)((double)Configuration.getFloatingOrderHeight() * scaleY);
        this.margin = Utilities.getMargin();
        this.areas = new ArrayList<Area>();
        this.floatingOrders = new HashMap<Long, HashMap<Point, ArrayList<OrderInfo>>>();
        this.orderMap = new HashMap<Long, HashMap<AreaLocation, ArrayList<OrderInfo>>>();
        this.bundle = ResourceBundle.getInstance();
        this.response = new ResponseEventMessage();
        this.filters = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        this.unclearedBlink = false;

        setName("AREA_LAYOUT");
        
        final ResourceBundle resourceBundle = ResourceBundle.getInstance();
        Container bc = new Container(new BorderLayout());
        newFloatingButton = new SelnotoButton.Builder()
                                           .setText(resourceBundle.getString("NEW_FLOATING_ORDER").toUpperCase())
                                           .setBgColor(0x48c0b9)
                                           .setIcon("floating")
                                           .build();
        moveButton = new SelnotoButton.Builder()
                                    .setText(resourceBundle.getString("MOVE").toUpperCase())
                                    .setBgColor(0x0890c7)
                                    .setIcon("move")
                                    .build();
        SelnotoButton exit = SelnotoButton.Builder.cancel()
                                              .addActionListener(l -> FormManager.logout())
                                              .setText(Selnoto.getResourceBundle().getString("MAIN_MENU_LOGOUT").toUpperCase())
                                              .setIcon("logout")
                                              .build();
        SelnotoButton messages = new SelnotoButton.Builder()
                                              .setText(resourceBundle.getString("MESSAGES").toUpperCase())
                                              .setFontColor(Utilities.FONT_COLOR)
                                              .setBgColor(0xf2f2f2)
                                              .setIcon("message")
                                              .build();
        SelnotoButton queue = new SelnotoButton.Builder()
                                           .setText(resourceBundle.getString("QUEUE").toUpperCase())
                                           .setFontColor(Utilities.FONT_COLOR)
                                           .setBgColor(0xf2f2f2)
                                           .setIcon("queue")
                                           .build();
        SelnotoButton orders = new SelnotoButton.Builder()
                                            .setText(resourceBundle.getString("ORDERS").toUpperCase())
                                            .setBgColor(0x0890c7)
                                            .setIcon("refresh")
                                            .build();

        // The bar is created from the list and given it again once filled; the order is logout,
        // orders, messages, the optional queue, move, then new floating order.
        ArrayList<SelnotoButton> buttons = new ArrayList<SelnotoButton>();
        ButtonBar buttonBar = new ButtonBar(buttons);

        buttons.add(exit);
        buttons.add(orders);
        buttons.add(messages);
        
        // The queue button appears only when the store parameter parses as true and the user holds
        // VIEW_HOSTESS_GUIDE.
        if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TIME_ATTENDANCE")) &&
            Manager.getUser().isGranted("VIEW_HOSTESS_GUIDE")) {
            buttons.add(queue);
        }
        
        buttons.add(moveButton);
        buttons.add(newFloatingButton);
        buttonBar.setButtons(buttons);
        
        this.inOrder = inOrder;
        
        buttonBar.setPaging(false);
        
        getAllStyles().setMargin(10, 10, 6, 10);

        canvas = new Container() {
            @Override
            public void paint(Graphics g) {
                layoutPaint(g);
            }
        };     

        queue.addActionListener(l -> Queue.show());
        messages.addActionListener(l -> MessageItemBox.show());
        // Leaves the layout for the regular home screen.
        orders.addActionListener(l -> {
            FormManager.setMode(FormManager.REGULAR_MODE);
            FormManager.home();
        });
        
        // The two buttons act as mutually exclusive modes; being deselectable allows no mode at
        // all, which click treats as opening orders.
        buttonGroup = new SelnotoButton.Group(newFloatingButton, moveButton);
        buttonGroup.setDeselectable(true);
        moveButton.addActionListener(e -> selectMove());

        buttonBar.getAllStyles().setMarginTop(10);
        
        canvas.setFocusable(true);
        canvas.setGrabsPointerEvents(true);
        // Release events carry absolute positions, so the canvas offsets are subtracted before
        // click maps them into layout units; releases while the layout is not on a form are
        // ignored.
        canvas.addPointerReleasedListener(e -> {
            if (getComponentForm() != null) {
                click(
                    e.getX() - canvas.getAbsoluteX() - canvas.getX(),
                    e.getY() - canvas.getAbsoluteY() - canvas.getY()
                );
            }
        });
                
        // Areas are loaded before orders because refreshOrders resolves table locations from the
        // loaded areas and drops orders whose location it cannot find.
        getAreas(area);
        getOrderList();
            
        bc.add(BorderLayout.CENTER, canvas);
        
        // In order mode the button bar is replaced by a single cancel button that goes back to the
        // order screen.
        if (!inOrder) {
            Display.displayGreeting();
            add(BorderLayout.SOUTH, buttonBar);
        } else {
            add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(SelnotoButton.Builder.cancel().addActionListener(e -> FormManager.orderScreen()).build()));
        }
        
        add(BorderLayout.CENTER, bc); 
        add(BorderLayout.WEST, filters);
        
        revalidate();
    }

    /**
     * Dispatches a tap by mode after converting it to layout units: with scaleX 1.5, a tap at
     * pixel 300 becomes 200. It returns early with no areas because every handler reads
     * areas.get(areaIndex).
     */
    private void click(int x, int y) {
        if (areas.isEmpty()) {
            return;
        }
        int nx = (int) ((double) x / scaleX);
        int ny = (int) ((double) y / scaleY);

        if (inOrder) {
            updateOrder(nx, ny);
        } else {
            // New floating order is one-shot: the selection is cleared after one tap, while move
            // mode stays selected across the two taps a move needs.
            if (buttonGroup.getSelected() != null && buttonGroup.getSelected() == newFloatingButton) {
                newFloatingOrder(nx, ny);
                buttonGroup.clearSelected(false);
            } else if (buttonGroup.getSelected() != null && buttonGroup.getSelected() == moveButton) {
                moveOrder(nx, ny);
            } else {
                openOrder(nx, ny);
            }
        }
    }
    
    /**
     * Keeps only areas that are not disabled and have at least one location, then rebuilds the
     * filter buttons; an exception is logged and leaves the filters as they were.
     */
    private void getAreas(Area selectedArea) {
        areas.clear();
      
       try {
            Enumeration e = Manager.getStore().getAreas();
            while (e.hasMoreElements()) {
                Area area = (Area)e.nextElement();
                if (!area.isDisabled() && area.getLocationCount() != 0) {
                    areas.add(area);
                }
            }
            
            createFilters(selectedArea);
        } catch(Exception ex) {
            Log.e(ex);
        }
    }
    
    /**
     * Starts the inherited refresh task, then fetches the order list; only a MappableMap reply is
     * indexed, so any other reply or an exception leaves the current indexes as they were.
     */
    @Override
    protected void getOrderList() {
        startRefreshTask();
       
        try {
            response = FormManager.WSSERVICE.getRequest("/ui/order/areaLayout");
            Mappable mappable = response.getMappable();

            if (mappable instanceof MappableMap) {
                MappableMap resultSet = (MappableMap) mappable; 
                ArrayList<OrderInfo> orders = (ArrayList<OrderInfo>)resultSet.getMap().get("orders");
                
                refreshOrders(orders);
            }
        } catch(Exception e) {
            Log.e(e);
        }       
    }

    /**
     * Searches every loaded area, not only the selected one, and returns null when the area or
     * location is absent, for example because its area was filtered out as disabled.
     */
    private AreaLocation getAreaLocation(long areaId, long locationId) {
        AreaLocation areaLocation = null;
        for (Area area : areas) {
            if (area.getId() == areaId) {
                for (AreaLocation areaLocation_ : area.getLocations()) {
                    if (areaLocation_.getId() == locationId) {
                        areaLocation = areaLocation_;
                        break;
                    }
                }
            }
        }
        return areaLocation;
    }
   
    /**
     * Rebuilds both indexes from scratch and recomputes hasUncleared. Orders without an area are
     * skipped, floating coordinates take precedence over a table location, and each list keeps the
     * server's order, which layoutPaint relies on when it picks the order to show.
     */
    private void refreshOrders(ArrayList<OrderInfo> list) {
        floatingOrders.clear();
        orderMap.clear();
        hasUncleared = false;
        
        for (OrderInfo order : list) {
            if (!hasUncleared && order.isUncleared()) {
                hasUncleared = true;
            }
                    
            if (order.getArea() != null) {
                if (order.getFloatingLocationX() != null && order.getFloatingLocationY() != null) {
                    HashMap<Point, ArrayList<OrderInfo>> orderMap_ = floatingOrders.get(order.getArea());
                    // Orders at the same point land in the same list, so two orders saved at (40,
                    // 60) appear as one marker showing a count of 2.
                    Point location = new Point(order.getFloatingLocationX(), order.getFloatingLocationY());

                    if (orderMap_ != null) {
                        ArrayList<OrderInfo> orderList = orderMap_.get(location);

                        if (orderList == null) {
                            orderList = new ArrayList<OrderInfo> ();
                            orderMap_.put(location, orderList);
                        }
                        
                        orderList.add(order);
                    } else {
                        ArrayList<OrderInfo> orderList = new ArrayList<OrderInfo> ();
                        orderMap_ = new HashMap<Point, ArrayList<OrderInfo>>();
                        orderList.add(order);
                        orderMap_.put(location, orderList);
                        floatingOrders.put(order.getArea(), orderMap_);
                    }
                } else if (order.getAreaLocation() != null) {
                    // A table order is kept only when its area id and location id match a loaded
                    // area, so orders in disabled areas are not drawn.
                    AreaLocation location = getAreaLocation(order.getArea(), order.getAreaLocation());
                    if (location != null) {
                        HashMap<AreaLocation, ArrayList<OrderInfo>> orderMap_ = orderMap.get(order.getArea());
                        if (orderMap_ != null) {
                            ArrayList<OrderInfo> orderList = orderMap_.get(location);

                            if (orderList == null) {
                                orderList = new ArrayList<OrderInfo> ();
                                orderMap_.put(location, orderList);
                            }
                            
                            orderList.add(order);
                        } else {
                            ArrayList<OrderInfo> orderList = new ArrayList<OrderInfo> ();
                            orderMap_ = new HashMap<AreaLocation, ArrayList<OrderInfo>>();
                            orderList.add(order);
                            orderMap_.put(location, orderList);
                            orderMap.put(order.getArea(), orderMap_);
                        }
                    }
                } 
            }
        }
        
        // Repaints so the canvas reflects the new indexes.
        canvas.repaint();
    }
    
    /**
     * FormManager.isGranted yields the authorising user or null; null drops move mode again. When
     * a previous authoriser exists who lacks MOVE_ORDER, no new check runs and the stored user is
     * kept.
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
     * Creates one filter button per area in list order and picks the button for selectedArea by
     * id; a stale static index beyond the list, after areas shrink, falls back to the first area.
     */
    private void createFilters(Area selectedArea) {
        filters.removeAll();
        filterGroup = new SelnotoButton.Group();
        
        for (Area area : areas) {
            SelnotoButton button = new SelnotoButton.Builder()
                                                .setText(area.getName())
                                                .setBgColor(0x0890c7)                                                
                                                .build();
            // Tapping a filter changes the static index, so the choice also carries over to
            // layouts created later.
            button.addActionListener(l -> {
                areaIndex = areas.indexOf(area); 
                updateSelectedArea();
                canvas.repaint();
            });
            filters.add(button);
            filterGroup.add(button);
            
            if (selectedArea != null && selectedArea.getId() == area.getId()) {
                areaIndex = areas.indexOf(area);
            }
        }
        
        if (areaIndex >= areas.size()) {
            areaIndex = 0;
        } 
        
        updateSelectedArea();
        filters.revalidate();
    }
    
    /**
     * Relies on the filter buttons being in the same order as areas, so the button at areaIndex
     * belongs to the area at areaIndex; the canvas takes that area's background colour.
     */
    private void updateSelectedArea() {
        filterGroup.setSelected((SelnotoButton)filters.getComponentAt(areaIndex));
        canvas.getAllStyles().setBgColor(areas.get(areaIndex).getRGBBackgroundColor());
        canvas.getAllStyles().setBgTransparency(255);        
    }
    
    /**
     * The tap point is sent unshifted as the floating location, which layoutPaint uses as the
     * marker's top-left corner.
     */
    private void newFloatingOrder(int x, int y) {
        NewOrder orderInfo = new NewOrder();
        orderInfo.setType(CustomerOrder.TYPE_DINE_IN);
        orderInfo.setArea(areas.get(areaIndex).getId());
        orderInfo.setFloatingLocationX(x);
        orderInfo.setFloatingLocationY(y);
        FormManager.newOrder(orderInfo);
    }  
    
    /**
     * Moving takes two taps: a tap on orders picks the source, and a later tap on an empty spot
     * sends the move. Tapping occupied ground while an order is already selected opens the picker
     * again and replaces the selection.
     */
    private void moveOrder(int x, int y) {
        ArrayList<OrderInfo> orders = getOrderInfo(x, y);
        // Only locations with seats count, so a tap on a decorative shape is treated as free
        // floating space.
        AreaLocation location = getLocation(x, y);

        if (selectedOrder == null || !orders.isEmpty()) {
            OrderInfo order = OrdersTable.pickOrder(Selnoto.getResourceBundle().getString("ORDERS"), orders);
            if (order != null) {
                selectedOrder = order;
                canvas.repaint();
            }
        } else {
            try {
                if (orders.isEmpty()) {
                    if (location != null) {
                        response = FormManager.WSSERVICE.getRequest("/ui/order/" + selectedOrder.getRemoteId() + "/move/" + areas.get(areaIndex).getId() + "/" + location.getId(), moveForcedBy);
                    } else {
                        // The floating target is centred on the tap: with a configured width of 80
                        // and scale 1.5, the marker is 120 pixels, which is 80 layout units; half
                        // is 40, so a tap at 300 sends x 260.
                        int fx = x - (int) (floatingOrderWidth / scaleX / 2);
                        int fy = y - (int) (floatingOrderHeight / scaleY / 2);
                        response = FormManager.WSSERVICE.getRequest("/ui/order/" + selectedOrder.getRemoteId() + "/move/" + areas.get(areaIndex).getId() + "/" + fx + "/" + fy, moveForcedBy);
                    }                    
                    // After the request, move state is reset and areas then orders are reloaded in
                    // that order, keeping the current area selected.
                    moveForcedBy = null;
                    selectedOrder = null;
                    buttonGroup.clearSelected(false);
                    getAreas(areas.get(areaIndex));
                    getOrderList();
                    canvas.repaint();
                }
            } catch (Exception e) {
                Log.e(e);
                selectedOrder = null;
            }
        }
    }

    /**
     * Order-mode tap: an uncleared order picked at the spot is cleared; on an empty spot the
     * current order is assigned to this area and either the table, whose name it takes, or the
     * floating point, and the order screen is shown. Picking a cleared order does nothing.
     */
    private void updateOrder(int x, int y) {
        UpdateOrder updateOrder = new UpdateOrder();
        AreaLocation location = getLocation(x, y);
        ArrayList<OrderInfo> orders = getOrderInfo(x, y); 
        
        OrderInfo order = OrdersTable.pickOrder(Selnoto.getResourceBundle().getString("ORDERS"), orders);        
        if (order != null && order.isUncleared()) {
            clearOrder(order);
        } else if (orders.isEmpty()) {
            updateOrder.setArea(areas.get(areaIndex).getId());
            if (location != null) {
                updateOrder.setAreaLocation(location.getId());
                updateOrder.setName(location.getName());
            } else {
                updateOrder.setFloatingLocationX(x);
                updateOrder.setFloatingLocationY(y);
            }
            FormManager.updateOrder(updateOrder);
            FormManager.orderScreen();
        }           
    }
    
    /**
     * Needs both the CLEAR_ORDER permission and a yes answer; the server replies with the full
     * order list, which replaces the indexes through refreshOrders.
     */
    private void clearOrder(OrderInfo order) {
        if (FormManager.isGranted("CLEAR_ORDER") != null) {
            if (Options.yesNo(bundle.getString("ORDER"), bundle.getString("CLEAR_ORDER_CONFIRM"))) {
                try {
                    ResponseEventMessage e = FormManager.WSSERVICE.getRequest("/ui/order/" + order.getRemoteId() + "/clear");
                    
                    if (e.getMappable() instanceof MappableMap) {
                        MappableMap resultSet = (MappableMap) e.getMappable(); 
                        ArrayList<OrderInfo> ordersList = (ArrayList<OrderInfo>)resultSet.getMap().get("orders");

                        refreshOrders(ordersList);
                    }
                } catch(Exception ex) {
                    Log.e(ex);
                }
            }
        }
    }
    
    /**
     * Normal-mode tap. On orders, the user picks one: an uncleared order is cleared, otherwise it
     * is checked out under a processing modal and the order screen opens when checkout succeeds.
     * On an empty table a new dine-in order is checked out; an empty spot that is not a table does
     * nothing.
     */
    private void openOrder(int x, int y) {
        ArrayList<OrderInfo> orders = getOrderInfo(x, y);

        if (!orders.isEmpty()) {
            OrderInfo order = OrdersTable.pickOrder(Selnoto.getResourceBundle().getString("ORDERS"), orders);
            if (order != null && !orders.isEmpty()) {
                if (order.isUncleared()) {
                    clearOrder(order);
                } else {
                    AsyncModal.showProcessing();
                    try {
                        if (FormManager.checkOutOrder(order.getRemoteId())) {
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
            if (location != null) {
                NewOrder orderInfo = new NewOrder();

                orderInfo.setName(location.getName());
                orderInfo.setType(CustomerOrder.TYPE_DINE_IN);
                orderInfo.setArea(areas.get(areaIndex).getId());
                orderInfo.setAreaLocation(location.getId());

                AsyncModal.showProcessing();

                try {
                    ArrayList<Mappable> list = new ArrayList<Mappable>();
                    list.add(orderInfo);

                    // Posts the new order; only a reply whose payload is an Order continues, so
                    // any other reply just closes the modal.
                    ResponseEventMessage e = FormManager.WSSERVICE.request("/ui/order/checkOut", 5000, true, "POST", list); 
                    
                    if (e != null && e.getMappable() instanceof Order) {
                        Order order = (Order)e.getMappable();

                        FormManager.setOrder(order);
                        // When the order prompts report true, the new order is cancelled and the
                        // layout stays.
                        if (FormManager.processOrderPrompts()) {
                            FormManager.cancelOrder();
                        } else {
                            // A null server list means no server choice is needed and the order
                            // screen opens. An empty list cancels the order with an error.
                            // Otherwise the picked server is written to the order, the order is
                            // released, and a fresh layout opens on the same area through the
                            // static index.
                            ArrayList servers = order.getPromptForServer();
                            if (servers != null) {
                                if (servers.isEmpty()) {
                                    String msg = Selnoto.getResourceBundle().getString("NO_WAIT_STAFF_AVAILABLE");
                                    FormManager.cancelOrder();
                                    new Notification(Selnoto.getResourceBundle().getString("ERROR"), msg).show();
                                } else {
                                    SerializableAdapter sm = Dropdown.pickOne(Selnoto.getResourceBundle().getString("SERVER"), servers, true);

                                    if (sm instanceof User) {
                                        User server = (User)sm;

                                        UpdateOrder uo = new UpdateOrder();
                                        uo.setServer(server.getId());
                                        FormManager.updateOrder(uo);
                                        FormManager.writeOrder();
                                        FormManager.cancelOrder();
                                        FormManager.show(new AreaLayout());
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
                    Log.e(e);

                    try {
                        FormManager.cancelOrder();
                    } catch(Exception ex) {
                        Log.e(ex);
                    }
                } finally {
                    AsyncModal.disposeProcessing();
                }            
            }
        }
    }

    /**
     * Hit-tests the selected area in layout units against each seated location's unrotated box,
     * using strict bounds: for x 100 and width 50, a tap at 120 hits while 100 or 150 does not.
     * The first match in list order wins.
     */
    private AreaLocation getLocation(int x, int y) {
        AreaLocation l = null;
        Iterator<AreaLocation> i = areas.get(areaIndex).getLocations().iterator();

        while (i.hasNext()) {
            l = i.next();
            if (l.getSeats() > 0 &&
                x > l.getX() && x < l.getX() + l.getWidth() &&
                y > l.getY() && y < l.getY() + l.getHeight()) {
                return l;
            }
        }

        return null;
    }
     
    /**
     * Looks up a seated location of the selected area by exact name, returning the first match or
     * null.
     */
    public AreaLocation getLocation(String name) {
        AreaLocation l = null;
        Iterator<AreaLocation> i = areas.get(areaIndex).getLocations().iterator();

        while (i.hasNext()) {
            l = i.next();
            if (l.getSeats() > 0 && name.equals(l.getName())) {
                return l;
            }
        }

        return null;
    }
    
    /**
     * Adds the location's layout x to the canvas's absolute x as it is, with no scale applied;
     * getY does the same vertically.
     */
    public int getX(AreaLocation l) {
        return canvas.getAbsoluteX() + l.getX();
    }
     
    public int getY(AreaLocation l) {
        return canvas.getAbsoluteY() + l.getY();
    }
    
    /**
     * Collects the orders under a point: table orders first, and floating markers only when the
     * table gives none. Each floating hit box is the marker size divided back into layout units,
     * and overlapping markers all contribute their orders.
     */
    private ArrayList<OrderInfo> getOrderInfo(int x, int y) {
        ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
        AreaLocation location = getLocation(x, y);

        if (location != null) {
            HashMap<AreaLocation, ArrayList<OrderInfo>> orderMap_ = orderMap.get(areas.get(areaIndex).getId());
            if (orderMap_ != null) {
                ArrayList<OrderInfo> orderList = orderMap_.get(location);
                if (orderList != null) {
                    orders.addAll(orderList);
                }
            }
        }

        if (orders.isEmpty()) {
            HashMap<Point, ArrayList<OrderInfo>> orderMap_ = floatingOrders.get(areas.get(areaIndex).getId());
            if (orderMap_ != null) {
                Iterator<Map.Entry<Point, ArrayList<OrderInfo>>> it = orderMap_.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Point, ArrayList<OrderInfo>> pair = it.next();
                    Point l = pair.getKey();

                    if (x > l.getX() && x < l.getX() + floatingOrderWidth / scaleX &&
                        y > l.getY() && y < l.getY() + floatingOrderHeight / scaleY) {
                        orders.addAll(pair.getValue());
                    }
                }                
            }
        }

        return orders;
    }
    
    /**
     * Paints in three passes for the selected area: every location with its shape, colours and
     * short name, then table orders drawn over their locations, then floating markers. Later
     * passes cover earlier ones.
     */
    private void layoutPaint(Graphics g) {        
        g.setAntiAliased(true);
        g.setAntiAliasedText(true);
        
        if (!areas.isEmpty()) {
            for (AreaLocation location : areas.get(areaIndex).getLocations()) {
                int x = (int) (((double) location.getX()) * scaleX);
                int y = (int) (((double) location.getY()) * scaleY);
                int w = (int) (((double) location.getWidth()) * scaleX);
                int h = (int) (((double) location.getHeight()) * scaleY);

                if (location.getAreaShape().getType() == AreaShape.TYPE_RECTANGLE) {
                    drawRectangle(g, x, y, w, h, location.getRGBFillColor(), location.getRGBStrokeColor(), location.getAreaShape().getAngle());
                } else {
                    drawCircle(g, x, y, w, h, location.getRGBFillColor(), location.getRGBStrokeColor(), location.getAreaShape().getAngle());
                }

                if(location.getName() != null) {
                    drawString(g, x, y, w, h, location.getShortName(), location.getRGBTextColor(), location.getAreaShape().getAngle());
                }
            }

            HashMap<AreaLocation, ArrayList<OrderInfo>> orderMap_ = orderMap.get(areas.get(areaIndex).getId());
            HashMap<Point, ArrayList<OrderInfo>> floatingOrders_ = floatingOrders.get(areas.get(areaIndex).getId());
            
            if (orderMap_ != null) {
                Iterator<Map.Entry<AreaLocation, ArrayList<OrderInfo>>> i = orderMap_.entrySet().iterator();

                while (i.hasNext()) {
                    Map.Entry<AreaLocation, ArrayList<OrderInfo>> pair = i.next();
                    AreaLocation l = pair.getKey();
                    ArrayList<OrderInfo> allOrders = pair.getValue();
                    
                    // The last order in the list is shown, but if it is uncleared, the first
                    // cleared order in the list is shown instead; when all are uncleared the last
                    // stays.
                    OrderInfo order = allOrders.get(allOrders.size() - 1);
                    
                    if (order.isUncleared()) {
                        for (OrderInfo info : allOrders) {
                            if (!info.isUncleared()) {
                                order = info;
                                break;
                            }
                        }
                    }
                    
                    int fillColor = order.getRGBFillColor() != null ? order.getRGBFillColor() : 0;
                    
                    // While the blink flag is on, an uncleared shown order gets a manipulated fill
                    // colour, so it alternates each second with its normal colour; a missing fill
                    // or border colour falls back to 0.
                    if (unclearedBlink && order.isUncleared()) {
                        fillColor = Utilities.manipulateColor(fillColor, 2f);
                    }
                    
                    int x = (int)(((double)l.getX()) * scaleX);
                    int y = (int)(((double)l.getY()) * scaleY);
                    int w = (int)(((double)l.getWidth()) * scaleX);
                    int h = (int)(((double)l.getHeight()) * scaleY);

                    if (l.getAreaShape().getType() == AreaShape.TYPE_RECTANGLE) {
                        drawRectangle(g, x, y, w, h, fillColor, order.getRGBBorderColor() != null ? order.getRGBBorderColor() : 0, l.getAreaShape().getAngle());                            
                    } else {
                        drawCircle(g, x, y, w, h, fillColor, order.getRGBBorderColor() != null ? order.getRGBBorderColor() : 0, l.getAreaShape().getAngle());
                    }

                    drawOrderInfo(g, x, y, w, h, order, l.getRGBTextColor(), l.getAreaShape().getAngle(), l.getAreaShape().getType(), allOrders.size());

                    // The selection handles appear only when the selected order is the one shown,
                    // so a selected order hidden behind another at the same spot has no handles.
                    if (selectedOrder != null && selectedOrder == order) {
                         drawSelectionBox(g, x, y, w, h);
                    }
                }
            }
            
            if (floatingOrders_ != null) {
                Iterator<Map.Entry<Point, ArrayList<OrderInfo>>> it = floatingOrders_.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Point, ArrayList<OrderInfo>> pair = it.next();
                    ArrayList<OrderInfo> allOrders = pair.getValue();
                    OrderInfo order = allOrders.get(allOrders.size() - 1);
                    
                    if (order.isUncleared()) {
                        for (OrderInfo info : allOrders) {
                            if (!info.isUncleared()) {
                                order = info;
                                break;
                            }
                        }
                    }
                    
                    int fillColor = order.getRGBFillColor() != null ? order.getRGBFillColor() : 0;
                    
                    if (unclearedBlink && order.isUncleared()) {
                        fillColor = Utilities.manipulateColor(fillColor, 2f);
                    }
                    
                    // Floating markers are always unrotated ellipses with black text, their stored
                    // point scaled to pixels as the top-left corner.
                    int x = (int)(((double)order.getFloatingLocationX()) * scaleX);
                    int y = (int)(((double)order.getFloatingLocationY()) * scaleY);
                    int w = floatingOrderWidth;
                    int h = floatingOrderHeight;
                    
                    drawCircle(g, x, y, w, h, fillColor, order.getRGBBorderColor() != null ? order.getRGBBorderColor() : 0, 0);
                    drawOrderInfo(g, x, y, w, h, order, 0x0, 0, AreaShape.TYPE_ELLIPSE, allOrders.size());
                    if (selectedOrder != null && selectedOrder == order) {
                        drawSelectionBox(g, x, y, w, h);
                    }                
                }
            }
        }
    }
    
    /**
     * Draws eight black 5-pixel squares just outside the box, at its corners and edge midpoints;
     * they ignore any rotation of the shape.
     */
    private void drawSelectionBox(Graphics g, int x, int y, int w,int h) {
        int lineSize = 5;
        g.setColor(0);
         g.fillRect(x - lineSize, y - lineSize, lineSize, lineSize);
         g.fillRect(x + w / 2 - lineSize / 2, y - lineSize, lineSize, lineSize);
         g.fillRect(x + w, y - lineSize, lineSize, lineSize);
         g.fillRect(x - lineSize, y + h / 2 - lineSize / 2, lineSize, lineSize);
         g.fillRect(x + w, y + h / 2 - lineSize / 2, lineSize, lineSize);
         g.fillRect(x - lineSize, y + h, lineSize, lineSize);
         g.fillRect(x + w / 2 - lineSize / 2, y + h, lineSize, lineSize);
         g.fillRect(x + w, y + h, lineSize, lineSize);
    }
    
    /**
     * Draws the order text centred on the shape, rotated by its angle. TABLE_INFO_VIEW picks the
     * lines: null or "standard" shows name with elapsed time and amount with seats, "false" shows
     * the name only, "true" adds the server label above, and any other value draws no text.
     */
    private void drawOrderInfo(Graphics g, int x, int y, int w, int h, OrderInfo order, int color, int angle, int areaShape, int orderCount) {
        String iv = Manager.getStore().getParam("TABLE_INFO_VIEW");
        
        String orderInfo;
        // When several orders share a spot, the count is appended, so three orders at table T4
        // read "T4 (3)".
        if (orderCount == 1) {
            orderInfo = order.getName();
        } else {
            orderInfo = order.getName() + " (" + orderCount + ")";
        }
        
        int lh = font.getHeight();
        int cx = w / 2;
        
        int tx = x + cx;
        int ty = y + h / 2;

        // degrees to radians
        g.rotateRadians(angle * 0.017453292F, tx, ty);
        
        int cw = w;
        
        g.setFont(font);
        
        if(iv == null || iv.equals("standard")) {
            String time = DateUtils.formatElapsedInWords(DateUtils.getElapsed(order.getCreated().getTime()), false);
            String info = Utilities.formatCurrency(order.getAmount()) + " (" + order.getSeats() + ")";
            String good = orderInfo + " (" + time + ")";
            int bw = font.stringWidth(good);
            int w2 = font.stringWidth(info);
            g.drawString(good, tx - bw / 2, ty - lh);
            g.drawString(info, tx - w2 / 2, ty);        
            // cw becomes the larger of the shape width and the half-width of the widest line past
            // the centre, so the icon sits beyond long text.
            cw = Math.max(w, cx + bw / 2);
            cw = Math.max(cw, cx + w2 / 2);
        } else if(iv.equals("false")) {
            int bw = font.stringWidth(orderInfo);
            g.drawString(orderInfo, tx - bw / 2, ty - lh / 2);
            cw = Math.max(w, cx + bw / 2);
        } else if(iv.equals("true")) {
            int bw = font.stringWidth(order.getServerLabel());
            String time = DateUtils.formatElapsedInWords(DateUtils.getElapsed(order.getCreated().getTime()), false);
            String good = orderInfo + " (" + time + ")";
            int w2 = font.stringWidth(good);
            String info = Utilities.formatCurrency(order.getAmount()) + " (" + order.getSeats() + ")";
            int w3 = font.stringWidth(info);
            g.drawString(order.getServerLabel(), tx - bw / 2, ty - lh / 2 - lh);
            g.drawString(good, tx - w2 / 2, ty - lh / 2);        
            g.drawString(info, tx - w3 / 2, ty - lh / 2 + lh);  
            cw = Math.max(w, cx + bw / 2);
            cw = Math.max(cw, cx + w2 / 2);
            cw = Math.max(cw, cx + w3 / 2);
        }

        // A hold order gets a red stop icon, otherwise an allowed-to-close order gets a green ok
        // icon, hold taking precedence; the icon is lifted by a third of the shorter side on
        // rectangles.
        if(order.isHold() || order.isAllowClose()) {
            int size = Math.min(h, w);
            Image image = Utilities.getIcon(order.isHold() ? "stop" : "ok", order.isHold() ? 0xd5305a : 0x01c056, Math.round((float)font.getHeight() * 1.4f));
            if (areaShape == AreaShape.TYPE_ELLIPSE) {
                g.drawImage(image, x + cw - size / 6, y);
            } else {
                g.drawImage(image, x + cw - size / 6, y - (size / 3));
            }
        }
        // Undoes the rotation so later drawing on the same Graphics is not rotated.
        g.rotateRadians(-angle * 0.017453292F, tx, ty);
    }    
    
    /**
     * Rotates about the rectangle's centre, fills then outlines it, and rotates back so later
     * shapes are unaffected.
     */
    private void drawRectangle(Graphics g, int x, int y, int w, int h, int fill, int stroke, int angle) { 
        int x_ = x + w / 2;
        int y_ = y + h / 2;
        
        g.rotateRadians(angle * 0.017453292F, x_, y_);
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(stroke);
        g.drawRect(x, y, w, h);
        g.rotateRadians(-angle * 0.017453292F, x_, y_);
    }    

    /**
     * Draws an ellipse inscribed in the w by h box, rotated about its centre and restored
     * afterwards.
     */
    private void drawCircle(Graphics g, int x, int y, int w, int h, int fill, int stroke, int angle) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        
        g.rotateRadians(angle * 0.017453292F, cx, cy);
        g.setColor(fill);
        g.fillArc(x, y, w, h, 0, 360);
        g.setColor(stroke);
        g.drawArc(x, y, w, h, 0, 360);
        g.rotateRadians(-angle * 0.017453292F, cx, cy);
    }    

    /**
     * Centres text within the shape's box, rotated by the shape's angle about that centre.
     */
    private void drawString(Graphics g, int cx, int cy, int w, int h, String text, int color, int angle) {
        g.setFont(font);
        int x = cx + w / 2;
        int y = cy + h / 2;
        
        g.rotateRadians(angle * 0.017453292F, x, y);
        g.setColor(color);
        int bw = font.stringWidth(text);
        int bh = font.getHeight();
        g.drawString(text, x - bw / 2, y - bh / 2);
        g.rotateRadians(-angle * 0.017453292F, x, y);        
    }
    
   /**
    * Flipped every second by the blink task when uncleared orders exist, and read by layoutPaint.
    */
   boolean unclearedBlink;
   /**
    * Set by refreshOrders when any order is uncleared; initComponent schedules the blink task only
    * if it is true.
    */
   private boolean hasUncleared;
            
    /**
     * {@inheritDoc}
     */
    @Override
    public void deinitialize() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        getComponentForm().removePointerPressedListener(this);
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);

        super.deinitialize();
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initComponent() {
        // A new Timer is created each time the component is initialised, since deinitialize
        // cancels and discards the previous one.
        super.initComponent();
        
        timer = new Timer();
        
        if(hasUncleared) {
            // The toggle runs on the UI thread through callSerially, because the timer fires on
            // its own thread; the first toggle comes after one second.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    com.codename1.ui.Display.getInstance().callSerially(()->{
                        unclearedBlink = !unclearedBlink;
                        canvas.repaint();
                    });
                }
            }, 1000L, 1000L); //1 sec
        }

        // The logout countdown runs only with a positive session timeout and outside order mode.
        if(Configuration.getSessionTimeout() > 0 && !inOrder) {
            startTimer();
            getComponentForm().addPointerPressedListener(this);
            KeyEventDispatcher.getInstance().addKeyEventListener(this);
        }

        revalidate();
    }
    
    @Override
    public void fireEvent(EventMessage message) {
        super.fireEvent(message);
        
        if (message.getMappable() instanceof StoreChange) {
            com.codename1.ui.Display.getInstance().callSerially(()->{
                getAreas(areas.get(areaIndex));
                getOrderList();
            });
        }
    }
    
    @Override
    public void startTimer() {
        if(!inOrder && Configuration.getSessionTimeout() > 0) {
            Form form = getComponentForm();

            com.codename1.ui.Display.getInstance().callSerially(()->{
                if(timer != null) {
                    try {
                        if(logoutTask != null) {
                            logoutTask.cancel();
                        }

                        logoutTask = new LogoutTask();
                        timer.schedule(logoutTask, Configuration.getSessionTimeout() * 1000);
                    } catch (Exception e) {
                        Log.e(e);
                    }

                }

                if(!timerListenersActive) {
                    form.addPointerPressedListener(this);
                    KeyEventDispatcher.getInstance().addKeyEventListener(this);
                    timerListenersActive = true;
                }
            });
        }
    }
    
    @Override
    public void cancelTimer() {
        if(!inOrder) {
            Form form = getComponentForm();
            com.codename1.ui.Display.getInstance().callSerially(()->{
                if(timer != null && logoutTask != null) {
                    logoutTask.cancel();
                }
                
                if(timerListenersActive) {
                    form.removePointerPressedListener(this);
                    KeyEventDispatcher.getInstance().removeKeyEventListener(this);
                    timerListenersActive = false;
                }
            });
        }
    }

    
    @Override
    public void actionPerformed(ActionEvent ev) {
        startTimer();
    }

    @Override
    public void keyCharPressed(char keyChar) {
        startTimer();
    }

    @Override
    public void keyCodePressed(int keychar) {
        startTimer();
    }
    
    /**
     * Fires on the timer thread and moves the logout onto the UI thread through callSerially; the
     * private constructor keeps creation inside this class.
     */
    class LogoutTask extends TimerTask {
        private LogoutTask() {}

        @Override
        public void run() {
            com.codename1.ui.Display.getInstance().callSerially(()->{
                FormManager.logout();
            });
        }
    }     
}
