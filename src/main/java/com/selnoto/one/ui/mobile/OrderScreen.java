/*
 * Builds the mobile order-entry screen: a horizontally scrolling strip with the order table on the
 * left and a swappable right panel (menu, order properties or selection editing), plus a slide-in
 * tools menu and short "item added" notices layered on top. The constructor lays out the widgets,
 * and `setRight` swaps the right panel. `orderChanged` keeps the buttons and table in step with
 * the checked-out order held by FormManager. Card swipes and search results arrive through
 * `fireEvent` while the form is initialized; listeners are added in `initComponent` and removed in
 * `deinitialize`. Cash quick-sale, pay, cancel and tools actions write the order first, then post
 * to the server and move to the next screen on success.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.animations.CommonTransitions;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.CustomerOrder;
import com.selnoto.Payment;
import com.selnoto.Store;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.ui.AssignDriver;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.Charity;
import com.selnoto.one.ui.Deposits;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.GetMap;
import com.selnoto.one.ui.Gift;
import com.selnoto.one.ui.ItemButton;
import com.selnoto.one.ui.KitchenInstructions;
import com.selnoto.one.ui.ModifySelectionProperties;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.Order;
import com.selnoto.one.ui.OrderScreenAdapter;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollableX;
import com.selnoto.one.ui.PayAmount;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.RequiresOrder;
import com.selnoto.one.ui.SearchCustomer;
import com.selnoto.one.ui.SearchItems;
import com.selnoto.one.ui.StatusBar;
import com.selnoto.one.ui.Table;
import com.selnoto.one.ui.desktop.Menu;
import com.selnoto.one.ui.desktop.OrderProperties;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OrderScreen extends OrderScreenAdapter implements FormManager.OrderListener, EventMessageListener, RequiresOrder, ItemButton.ItemAddedListener {

    /**
     * Fraction of the usable width (display size minus two margins) given to the order table and
     * to the right panel.
     */
    private static final double ORDER_PERCENT = 0.92;

    /**
     * Static so the table's vertical scroll position saved in `deinitialize` survives into the
     * next OrderScreen instance, which restores it once in `laidOut`.
     */
    private static int scrollPos;
    
    private final int margin = Utilities.getMargin();
    /**
     * Set once the first auto-scroll to the right panel has been done, so re-initializing the form
     * does not scroll again.
     */
    private boolean init;
    /**
     * Component currently shown in `rightContainer`; `setRight` removes it before adding its
     * replacement.
     */
    private Component right;
    /**
     * Rounded-up cash amount for the "next up" quick-sale button, recomputed in `updateQSButtons`
     * whenever the order changes.
     */
    private long nextUpDue;
    
    /**
     * Holds the right panel; its width is pinned so the panel fills most of one screen of the
     * horizontal scroller next to the order table.
     */
    private Container rightContainer = new Container(new BorderLayout()) {
        @Override
        protected Dimension calcPreferredSize() {
            Dimension d = super.calcPreferredSize();
            
            // Keep the right side at 92% of the display width.
            d.setWidth((int)((double)(Display.getInstance().getDisplayWidth() - (margin*2)) * ORDER_PERCENT));
            return d;
        }
    };
    
    /**
     * One timer per visible "item added" notice, keyed by its container, so a notice removed early
     * or pushed out by the cap can have its timer cancelled.
     */
    final HashMap<Container, Timer> timers = new HashMap<>();
    private SelnotoScrollableX container = new SelnotoScrollableX();
    private Container buttonContainer = new Container(BoxLayout.y());
    private Container layerContainer = new Container(new LayeredLayout());
    private Container sideMenu = new Container(new LayeredLayout());
    private Container notificationBox = new Container(BoxLayout.yBottom());
    private Container buttonGrid = new Container();
    
    private SelnotoButton.Builder base = new SelnotoButton.Builder()
        .setIconScalar(2).setTextPosition(Component.BOTTOM);
    
    /**
     * Tenders the full balance due, read from the checked-out order at click time rather than from
     * the button text.
     */
    private SelnotoButton fullCashQS = new SelnotoButton.Builder(base).setText(Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL"))
            .addActionListener(e -> cashQS(FormManager.getCheckedOutOrder().getBalanceDue())).build();
    /**
     * Tenders `nextUpDue`, the balance rounded up to a whole unit, as last computed by
     * `updateQSButtons`.
     */
    private SelnotoButton nextUpCashQS = new SelnotoButton.Builder(base).setText(Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL"))
            .addActionListener(e -> cashQS(nextUpDue)).build();
    private SelnotoButton customCashQS = new SelnotoButton.Builder(base).setText(Selnoto.getResourceBundle().getString("ORDER_MENU_PAY_CASH").toUpperCase())
            .addActionListener(e -> customCashQS()).build();
    private SelnotoButton pay = new SelnotoButton.Builder(base).setIcon("pay").setText(Selnoto.getResourceBundle().getString("PAY").toUpperCase())
            .addActionListener(e -> pay()).build();
    private SelnotoButton close = new SelnotoButton.Builder(base).setText(Selnoto.getResourceBundle().getString("CLOSE").toUpperCase()).addActionListener(e -> {
        close();
    }).build();
    private SelnotoButton print = SelnotoButton.Builder.print().setBgColor(0x890C7)
        .addActionListener(e -> print()).setIconScalar(2).setTextPosition(Component.BOTTOM).build();
    private SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(e -> cancel())
        .setTextPosition(Component.BOTTOM).setIconScalar(2).build();
    private SelnotoButton menu = new SelnotoButton.Builder(base).setText(Selnoto.getResourceBundle().getString("ORDER_MENU_CHANGE_MENU").toUpperCase()).addActionListener(e -> {
        setRight(new Menu(OrderScreen.this.getScreenSize(), getRightHeight()));
        container.scrollToEnd();
    }).build();
    private SelnotoButton send = SelnotoButton.Builder.send().addActionListener(e -> {
        checkIn();
    }).setTextPosition(Component.BOTTOM).setIconScalar(2).build();

    /**
     * Builds the screen around the given right panel. `order` must exist before `setRight` runs,
     * because `setRight` clears its table selection. The quick-sale row is added only if the
     * checked-out order is a quick sale at construction time. The final `orderChanged` call sets
     * the initial button states.
     */
    public OrderScreen(Container r) {
        super(new BorderLayout());
        
        Container buttons = new Container(BoxLayout.y());
        
        PlainButton cartButton = new PlainButton(Utilities.getIcon("menu", Utilities.FONT_COLOR, Configuration.getOrderDetailFontSize() * 3.5F));
        
        setSafeArea(true);
        
        container.getAllStyles().setPadding(margin, margin, margin, margin);
        Container northButtons = new Container(new GridLayout(2, 3));
        
        cartButton.addActionListener(e -> {
            openSideMenu();
        });
        cartButton.getAllStyles().setMargin(margin, margin, margin, margin);
        cartButton.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        northButtons.addAll(close, print, pay, cancel, menu, send);
        // Quick-sale cash buttons sit above the normal two-by-three button grid.
        if (FormManager.getCheckedOutOrder().isQuickSale()) {
            Container quickSale = new Container(new GridLayout(1, 3));
            quickSale.addAll(fullCashQS, nextUpCashQS, customCashQS);
            buttons.add(quickSale);
        }
        buttons.add(northButtons);
        // The order panel is never narrower than `getScreenSize()`, so the table and right panel
        // each take about one screen width in the scroller.
        order = new Order(getScreenSize()) {
            @Override
            protected Dimension calcPreferredSize() {
                Dimension d = super.calcPreferredSize();
                d.setWidth(Math.max(d.getWidth(), OrderScreen.getScreenSize()));
                return d;
            }
        };
        order.showSwitchPricingButton(true);

        order.setTitleClickAction((e) -> {
            setRight(new OrderProperties(getScreenSize()));
        });
        setSameSize(fullCashQS, nextUpCashQS, customCashQS, pay, cancel, print, send);
        
        order.setButtons(buttons);
        // This screen receives the table's row-selection and cell events through the adapter it
        // extends.
        order.getTable().setSelectListener(this);
        order.setTopLeft(cartButton);
        order.getTable().setCellListener(this);
        
        container.setScrollableX(true);
        container.setScrollVisible(false);
        container.addAll(order, rightContainer);
        rightContainer.getAllStyles().setMarginLeft(margin);

        // Sets the same width as the preferred-size override so the initial layout already matches
        // it.
        rightContainer.setWidth((int)((double)(Display.getInstance().getDisplayWidth() - (margin*2)) * ORDER_PERCENT));
        
        layerContainer.add(container);
        // The notification box is layered over the scroller so "item added" notices float above
        // the content.
        layerContainer.add(notificationBox);

        add(BorderLayout.CENTER, layerContainer);
        
        setRight(r);

        initSideMenu();

        orderChanged(FormManager.getCheckedOutOrder());
    }
    
    /**
     * Java forbids instance methods in a `this(...)` argument, so the menu height is derived from
     * the display height minus the status bar and two margins instead of from `getRightHeight()`.
     */
    public OrderScreen() {
        this(new Menu(getScreenSize(), Utilities.getDisplayHeight(false) - StatusBar.getStatusBarHeight(false) - (com.selnoto.one.ui.Utilities.getMargin() * 2)));
    }

    @Override
    protected int getRightHeight() {
        // Height available to the right panel once the form is laid out: component height minus
        // top and bottom margins.
        return getHeight() - (margin * 2);
    }

    @Override
    protected void  setRight(final Component r) {
        if (right != null) {
            rightContainer.removeComponent(right);
        }
        
        this.right = r;
        rightContainer.add(BorderLayout.CENTER, r);
        if (right instanceof Menu) { 
            menu.setSelected(true);
            ((Menu)right).setItemAddedListener(this);
        } else {
            menu.setSelected(false);
        }
        if (r instanceof Menu || r instanceof OrderProperties) {
            order.getTable().clearAllSelectedRows();
        }
        if (r instanceof OrderProperties) {
            container.scrollComponentToVisible(rightContainer);
        }
        revalidate();
        Log.p("SETTING RIGHT TO " + r.getClass().getName());
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CREDIT);
        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_ITEM);
        FormManager.WSSERVICE.addEventMessageListener(this);
        // For a brand-new empty order opened on the menu, jump once to the right panel so items
        // can be picked straight away.
        if (FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().isNewOrder() && FormManager.getCheckedOutOrder().getSelections().isEmpty() && right instanceof Menu && !init) {
            // The scroll is posted back to the event thread from `invokeAndBlock`, so it runs in a
            // later event cycle instead of inside initialization.
            Display.getInstance().invokeAndBlock(() -> {
                Display.getInstance().callSerially(() -> {
                    container.scrollComponentToVisible(rightContainer);
                    Log.p("SCROLL TO RIGHT initComponent()");
                });
            });
            init = true;
        }
    }

    @Override
    protected void deinitialize() {
        scrollPos = order.getTable().getSelnotoScrollable().getScrollY();
        FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }
    
    @Override
    public void fireEvent(final EventMessage message) {
        if (message.getMappable() instanceof PaymentCardData) {
            final PaymentCardData paymentCardData = (PaymentCardData)message.getMappable();
            final Store store = Manager.getStore();
            // Auto-processing runs only when the parameter is true, the store supports
            // PAYMENT_CREDIT or PAYMENT_EXT_CREDIT, and the terminal does not handle PAYMENT_CREDIT
            // for this store; otherwise the card data is ignored here.
            if (Boolean.parseBoolean(Configuration.getParam("PAYMENT_CREDIT_AUTO_PROCESS")) && (store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT) || store.isPaymentTypeSupported(Payment.PAYMENT_EXT_CREDIT) ) && !Manager.getTerminal().isSupportedByPaymentTerminal(store, Payment.PAYMENT_CREDIT)) {
                // Order-change handling is turned off while the payment request runs and turned
                // back on in `finally`, even if the request throws; errors are only logged.
                Display.getInstance().callSerially(() -> {
                    FormManager.setHandleOrderChange(false);
                    AsyncModal.showProcessing();
                    try {
                        final ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/payCreditAutoProcess", new Mappable[] { paymentCardData });
                        if (response.getMappable() instanceof Status) {
                            Status status = (Status)response.getMappable();
                            if (status.isSuccess()) {
                                if (status.getMessage() != null) {
                                    new Notification(Selnoto.getResourceBundle().getString("PAYMENT"), status.getMessage(), Configuration.getFontSize() * 2).show();
                                }
                                if (status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                                    // When the server returns the updated order, it becomes the
                                    // checked-out order and the payments list is shown; other
                                    // results go to the shared check-in handler.
                                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)status.getStatus());
                                    FormManager.show(new PaymentsScreen());
                                } else {
                                    FormManager.handleCheckInResponse(response, true);
                                }
                            }
                        }
                    } catch(Exception e) {
                        Log.e(e);
                    } finally {
                        FormManager.setHandleOrderChange(true);
                        AsyncModal.disposeProcessing();
                    }
                });
            }
        } else if (message.getMappable() instanceof MappableMap) {
            List values = (List)((MappableMap)message.getMappable()).getMap().get("root");
            if (values != null && !values.isEmpty()) {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                List<Mappable> mappables = ObjectMapper.generateMappables(factory, values);
                // Only the first converted element is type-checked. The list is copied before
                // handing it to `addSearchItem` on the event thread.
                if (!mappables.isEmpty() && mappables.get(0) instanceof SearchItem) {
                    Display.getInstance().callSerially(() -> addSearchItem(new ArrayList(mappables)));
                }
            }
        }
    }

    /**
     * Changes the order type only if it differs from the current one. The order is updated first,
     * then the delivery-charge map is offered for delivery and catering types. Dine-in may open
     * the area layout, and the side menu is closed at the end. An unchanged type leaves the side
     * menu open.
     */
    private void updateOrderType(final Integer orderType) {
        if (orderType != FormManager.getCheckedOutOrder().getType()) {
            // These order types carry a delivery charge.
            boolean delivery = orderType == CustomerOrder.TYPE_DELIVERY || orderType == CustomerOrder.TYPE_ONLINE_DELIVERY || orderType == CustomerOrder.TYPE_CATERING || orderType == CustomerOrder.TYPE_ONLINE_CATERING; 
            UpdateOrder uo = new UpdateOrder();
            uo.setType(orderType);
            FormManager.updateOrder(uo);
            if (delivery) {
                // With an API key the map needs a customer; if the order has none, the user is
                // asked to find one, and cancelling that search skips the map.
                if (Manager.getStore().getParam("GOOGLE_API_KEY") != null) {
                    Customer c = FormManager.getCheckedOutOrder().getCustomer();
                    if (c == null) {
                        c = SearchCustomer.show().getCustomer();
                    }
                    if (c != null) {
                        GetMap.show(Utilities.getDeliveryChargeLabel(), c);
                    }
                } else {
                    GetMap.show(Utilities.getDeliveryChargeLabel());
                }
            }
            
            // Dine-in switches to the area layout only when the table-layout module is on and the
            // store has an area layout.
            if (orderType == CustomerOrder.TYPE_DINE_IN && Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TABLE_LAYOUT")) && Manager.getStore().hasAreaLayout()) {
                FormManager.show(new AreaLayoutPortrait(true));
            }
            Utilities.close(sideMenu);
        }
    }

    /**
     * Builds the side-menu shell once: a title bar with a close button and divider, and a
     * scrolling body holding the order-type grid and the action-button column that
     * `updateSideMenu` fills.
     */
    private void initSideMenu() {
        Container cartMenu = new Container(new BorderLayout());
        Container cartMenuTop = new Container(new BorderLayout(2));
        Container cartMenuCenter = new Container(BoxLayout.y());
        Font smallFont = Utilities.font(Configuration.getLargeFontSize(), "MainLight");
        Label menuTitle = new Label("TOOLS");
        PlainButton xButton = new PlainButton(com.selnoto.one.ui.Utilities.getIcon("cancel", 0xFFFFFF, Math.max(Configuration.getMinButtonHeight(), smallFont.getHeight())));
        
        xButton.addActionListener((e) -> {
            Utilities.close(sideMenu);
        });
        
        // Pads the close button left and bottom up to the minimum button height so it stays easy
        // to tap.
        if (xButton.getPreferredH() <  Configuration.getMinButtonHeight()) {
            xButton.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - xButton.getPreferredH());
            xButton.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - xButton.getPreferredH());
        }
        
        cartMenuCenter.getAllStyles().setBgColor(0x890C7);
        cartMenuCenter.getAllStyles().setBgTransparency(255);
        
        sideMenu.getAllStyles().setPadding(margin, margin, margin, margin);
        
        menuTitle.getAllStyles().setFgColor(0xFFFFFF);
        menuTitle.getAllStyles().setFont(smallFont);
        menuTitle.getAllStyles().setAlignment(Component.CENTER);
        menuTitle.getAllStyles().setPaddingTop(margin);
        
        buttonGrid.getAllStyles().setMarginBottom(margin * 2);
        
        cartMenuCenter.addAll(buttonGrid, buttonContainer);
        
        buttonContainer.getAllStyles().setMarginBottom(margin * 2);
        
        cartMenuCenter.setScrollableY(true);
        cartMenuCenter.setScrollVisible(false);

        cartMenuTop.getAllStyles().setBgColor(0x890C7);
        cartMenuTop.getAllStyles().setBgTransparency(255);
        
        Divider divider = new Divider();
        
        divider.getAllStyles().setMargin(margin, 0, margin, margin);
        
        cartMenuTop.add(BorderLayout.CENTER, menuTitle);
        cartMenuTop.add(BorderLayout.EAST, xButton);
        cartMenuTop.add(BorderLayout.SOUTH, divider);
        
        cartMenu.add(BorderLayout.NORTH, cartMenuTop);
        cartMenu.add(BorderLayout.CENTER, cartMenuCenter);
        sideMenu.add(cartMenu);
    }
    
    /**
     * Refetches the tools menu for the checked-out order and rebuilds both sections. A null or
     * non-map response leaves the previous contents as they were. An exception in either section
     * is logged, and the sections not yet built keep their old contents.
     */
    private void updateSideMenu() {
        try {
            ResponseEventMessage message = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/toolsMenu");
            if (message == null) {
                return;
            }
            
            Mappable mappable = message.getMappable();
            if (!(mappable instanceof MappableMap)) {
                return;
            }

            MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                
            Map values = ((MappableMap)mappable).getMap();
            
            try {
                if (values.get("orderTypes") != null) {
                    // Copied into a LinkedHashMap so the buttons keep the server's key order; each
                    // key must parse as an integer order type.
                    Map<String, String> orderTypes = new LinkedHashMap((Map) values.get("orderTypes"));
                    List<SelnotoButton> btns = new ArrayList<>();
                    int selectedOrderType = FormManager.getCheckedOutOrder().getType();
                    SelnotoButton selectedButton = null;
                    Font smallFont = com.selnoto.one.ui.Utilities.font(Configuration.getSystemButtonFontSize() * 0.7F);
                    // Near-square grid: five types give rows = ceil(sqrt 5) = 3 and cols = ceil(5
                    // / 3) = 2; four types give 2 by 2.
                    int rows = (int)Math.ceil(Math.sqrt(orderTypes.size()));
                    int cols = (int)Math.ceil((double)orderTypes.size() / rows);

                    GridLayout gdl = new GridLayout(rows, cols);
                    
                    if (getComponentForm() != null) {
                        getComponentForm().repaint();
                    }

                    buttonGrid.setLayout(gdl);
                    buttonGrid.removeAll();

                    for(Map.Entry<String, String> entry : orderTypes.entrySet()) {
                        int type = Integer.valueOf(entry.getKey());
                        String label = entry.getValue();
                        SelnotoButton button = new SelnotoButton.Builder()
                            .setBgColor(0xFFFFFF).setFontColor(0x890C7)
                            .setText(label).setIcon(Order.getOrderTypeIconUrl(type))
                            .setFont(smallFont).setTextPosition(BOTTOM)
                            .addActionListener(e -> updateOrderType(type))
                            .build();
                        
                        btns.add(button);
                        buttonGrid.add(button);
                        if (type == selectedOrderType) {
                            selectedButton = button;
                        }
                    }
                    
                    // The group lets one order-type button appear selected at a time, starting
                    // with the order's current type when it is among them.
                    SelnotoButton.Group group = new SelnotoButton.Group(btns);
                    if (selectedButton != null) {
                        group.setSelected(selectedButton);
                    }
                    group.setSelectStyle(0xFFFFFF, 0x5A98);
                }
                
                if (values.get("menu") != null) {
                    List<Map> values2 = (ArrayList)values.get("menu");

                    if (getComponentForm() != null) {
                        getComponentForm().repaint();
                    }
                    
                    buttonContainer.removeAll();

                    for(Map next : values2) {
                        // Each entry becomes a Button model whose action string is dispatched by
                        // `processButton`; disabled entries are shown but cannot be tapped.
                        final Button button = factory.create(Button.class, next);
                        com.codename1.ui.Button b = new PlainButton(button.getLabel());
                        b.getAllStyles().setFgColor(0xFFFFFF);
                        b.getAllStyles().setFont(Utilities.font(Configuration.getSystemButtonFontSize()));
                        // Full opacity keeps disabled entries as readable as enabled ones.
                        b.getDisabledStyle().setOpacity(100);
                        b.setEnabled(!button.isDisabled());
                        b.addActionListener(e -> {
                            processButton(button);
                        });
                        b.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                        b.getAllStyles().setPaddingTop(margin * 2);
                        b.getAllStyles().setPaddingBottom(margin * 2);
                        buttonContainer.add(b);
                        // No divider after the last button.
                        if (values2.indexOf(next) < values2.size() - 1) {
                            Divider divider = new Divider(24, margin / 4);
                            divider.getAllStyles().setMargin(margin / 2, margin / 2, 0, 0);
                            buttonContainer.add(BoxLayout.encloseYCenter(FlowLayout.encloseCenter(divider)));
                        }
                    }
                }
            } catch(Exception e) {
                Log.e(e);
            }
            
        } catch(Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Refreshes the tools content and shows it in a dialog sliding in from the left. Detaching
     * `sideMenu` first lets the same container be re-added to a new dialog on every opening.
     */
    private void openSideMenu() {
        if (sideMenu == null) {
            initSideMenu();
        }
        updateSideMenu();
        sideMenu.remove();
        Dialog d = new Dialog(new BorderLayout());
        d.add(BorderLayout.CENTER, sideMenu);
        d.setDisposeWhenPointerOutOfBounds(true);
        
        d.getDialogStyle().setBorder(null);
        d.getDialogStyle().setMargin(0, 0, 0, 0);
        d.getDialogStyle().setPadding(0, 0, 0, 0);
        
        sideMenu.getParent().getAllStyles().setMargin(0, 0, 0, 0);
        
        d.getAllStyles().setMargin(0, 0, 0, 0);
        d.getDialogComponent().getAllStyles().setMargin(0, 0, 0, 0);
        
        d.setTransitionInAnimator(CommonTransitions.createSlide(CommonTransitions.SLIDE_HORIZONTAL, false, 250));
        d.setTransitionOutAnimator(CommonTransitions.createSlide(CommonTransitions.SLIDE_HORIZONTAL, true, 250));
        
        // Arguments are the top, bottom, left and right insets, so the dialog covers the full
        // height and the left 80% of the form width.
        d.show(0, 0, 0, (int)((double)getWidth() * .2));
    }
    
    private void split() {
        // Splitting goes ahead only when FormManager grants the SPLIT permission (a non-null
        // result), and the split screen is shown only if it built without error.
        if (FormManager.isGranted("SPLIT") != null) {
            AsyncModal.showProcessing();
            try {
                SplitScreen screen = new SplitScreen(order.getOrder());
                if (!screen.isError()) {
                    FormManager.show(screen);
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }

    /**
     * Closes the side menu, then runs the chosen action on the event thread. An action string not
     * listed in the switch does nothing.
     */
    private void processButton(final Button button) {
        Utilities.close(sideMenu);
        Display.getInstance().invokeAndBlock(() -> {
            Display.getInstance().callSerially(() -> {
                switch(button.getAction()) {
                    case "SEARCH_ITEM_BAR_CODE":
                        searchBarCode();
                        break;
                    case "DONATION":
                        Charity.show();
                        break;
                    case "MAIN_MENU_DEPOSITS":
                        Deposits.show();
                        break;
                    case "MAIN_MENU_GIFT":
                        Gift.show();
                        break;
                    case "ORDER_MENU_PRINT_BY_SEATS":
                        printBySeats();
                        break;
                    case "SEARCH_ITEM_NAME":
                        searchName();
                        break;
                    case "CUSTOMER_PAYMENT":
                        customerPayment();
                        break;
                    case "ORDER_MENU_NEW_ORDER":
                        newOrder();
                        break;
                    case "ORDER_MENU_SPLIT":
                        split();
                        break;
                    case "ORDER_MENU_MERGE":
                        merge();
                        break;
                    case "ORDER_MENU_TRANSFER":
                        transfer();
                        break;
                    case "KITCHEN_INSTRUCTIONS":
                        KitchenInstructions.show();
                        break;
                    case "ASSIGN_DRIVER":
                        AssignDriver.show(FormManager.getCheckedOutOrder().getRemoteId(), FormManager.getCheckedOutOrder().getDriver());
                        break;
                }
            });
        });
    }

    /**
     * Saves the order first; if saving fails, nothing opens. A fully paid order (balance 0) goes
     * to the overview with a one-order list; otherwise the customer payment screen opens.
     */
    private void customerPayment() {
        AsyncModal.showProcessing();
        try {
            if (FormManager.writeOrder()) {
                if (FormManager.getCheckedOutOrder().getBalanceDue() == 0) {
                    ArrayList<com.selnoto.touchscreen.ui.Order> orders = new ArrayList<>();
                    orders.add(FormManager.getCheckedOutOrder());
                    FormManager.show(new CustomerPaymentOverview(orders));
                } else {
                    FormManager.show(new CustomerPayment());
                }
            }
        } catch(Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    private void print() {
        // The print button shows as selected for the duration of the print call.
        print.setSelected(true);
        FormManager.printOrder(FormManager.getCheckedOutOrder());
        print.setSelected(false);
    }

    private void cancel() {
        // Confirmation is asked only when CANCEL_ORDER_CONFIRM is true and the order has unsaved
        // updates; declining keeps the order. The screen returns home only if the cancel succeeds.
        if (FormManager.getCheckedOutOrder() != null && (!Boolean.parseBoolean(Manager.getStore().getParam("CANCEL_ORDER_CONFIRM")) || !FormManager.getCheckedOutOrder().isUpdated() || 
            Options.yesNo(Selnoto.getResourceBundle().getString("CANCEL_ORDER"), Selnoto.getResourceBundle().getString("CANCEL_ORDER_CHANGES_CONFIRM")))) {
            AsyncModal.showProcessing();
            try {
                if (FormManager.cancelOrder()) {
                    FormManager.home();
                }
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }
    
    @Override
    protected void addSearchItem(ArrayList<SearchItem> items) {
        SearchItem searchItem = null;
        if (items.size() > 1) {
            searchItem = SearchItems.show(items);
        } else {
            searchItem = items.get(0);
        }
        if (searchItem != null) {
            Selection selection = new Selection();
            selection.setItem(searchItem.getId());
            selection.setMenu(searchItem.getMenuId());
            selection.setQuantity(1);
            selection.setCourse(FormManager.getCourse());
            selection.setSeat(FormManager.getSeat());
            if (searchItem.getBarCode() != null && !searchItem.getBarCode().isEmpty()) {
                BarCodeFormatter barCodeFormatter = Configuration.getBarCodeFormatter(searchItem.getBarCode());
                if (barCodeFormatter.getWeight() != null) {    
                    selection.setWeight((int)barCodeFormatter.getWeight().longValue());
                }
                if (barCodeFormatter.getPrice() != null) {    
                    selection.setPrice(barCodeFormatter.getPrice());
                }
            }
            
            Utilities.newSelection(selection);
            Menu m = new Menu(OrderScreen.this.getScreenSize(), getRightHeight());
            m.openToItem(searchItem.getMenuId(), searchItem.getSectionId());
            setRight(m);
        }
    }

    private void pay() {
        AsyncModal.showProcessing();
        try {
            // The order is written before and again after the optional donation prompt; a failed
            // write or a false result from the prompt stops before any payment screen.
            if (FormManager.writeOrder() && (
                !FormManager.getCheckedOutOrder().isPromptForDonation() || Charity.show()
            ) && FormManager.writeOrder()) {
                // Orders that already have payments go to the list of payments; others start a new
                // payment.
                if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
                    FormManager.show(new PaymentsScreen());
                } else {
                    FormManager.show(new PaymentScreen());
                }
            }
        } catch(Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * `enabled` comes from `orderChanged` as the opposite of the total button's visibility. Even
     * when true, all three buttons are disabled if nothing is due. When disabled, the amount
     * buttons fall back to the bare currency symbol.
     */
    private void updateQSButtons(boolean enabled) {
        
        if (enabled) {
            long balanceDue = FormManager.getCheckedOutOrder().getBalanceDue();
            enabled = balanceDue > 0;
            
            // Round the balance up to the next whole currency unit.
            nextUpDue = (((99 + balanceDue) / 100) * 100);
    
            fullCashQS.setText(Utilities.formatCurrency(balanceDue));
            nextUpCashQS.setText(Utilities.formatCurrency(nextUpDue));

        } else {
            fullCashQS.setText(Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL"));
            nextUpCashQS.setText(Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL"));
        }
        fullCashQS.setEnabled(enabled);
        nextUpCashQS.setEnabled(enabled);
        customCashQS.setEnabled(enabled);
    }

    private void customCashQS() {
        // A false donation prompt result cancels the payment. The amount returned by PayAmount is
        // tendered as is, and null means the user backed out.
        if (!FormManager.getCheckedOutOrder().isPromptForDonation() || Charity.show()) {
            Long change = PayAmount.show(FormManager.getCheckedOutOrder().getBalanceDue());
            if (change != null) {
                payCash(change);
            }
        }
    }
    
    private void cashQS(long tendered) {
        if (!FormManager.getCheckedOutOrder().isPromptForDonation() || Charity.show()) {
            payCash(tendered);
        }
    }

    /**
     * Posts a cash sale for `tendered`; zero does nothing. The tendered amount pays the subtotal
     * first and only the excess goes to gratuity.
     */
    private void payCash(long tendered) {
        if (tendered != 0) {
            NewPaymentInfo payment = new NewPaymentInfo();
            
            long balanceDue = FormManager.getCheckedOutOrder().getBalanceDue();
            long gratuityDue = FormManager.getCheckedOutOrder().getGratuity() - FormManager.getCheckedOutOrder().getGratuityPaid();
            long subTotalDue = balanceDue - gratuityDue;
            
            payment.setType(Payment.PAYMENT_CASH);
            payment.setTendered(tendered);
            
            // Example: balance 1000 with 150 gratuity due gives subtotal due 850. Tendering 1200
            // pays 850 plus 150. Tendering 500 pays a 500 subtotal. Tendering 900 pays 850 plus a
            // 50 gratuity.
            if (tendered >= balanceDue) {
                payment.setSubTotal(subTotalDue);
                payment.setGratuity(gratuityDue);
            } else {
                if (subTotalDue > tendered) {
                    payment.setSubTotal(tendered);
                } else {
                    payment.setSubTotal(subTotalDue);
                    payment.setGratuity(tendered - subTotalDue);
                }
            }

            FormManager.setHandleOrderChange(false);
            AsyncModal.showProcessing();
            try {
                if (FormManager.writeOrder()) {
                    // Timeout comes from PAYMENT_TRANSACTION_TIMEOUT, defaulting to 30000 ms.
                    ResponseEventMessage response = FormManager.WSSERVICE.postRequest("/ui/payment/sale", Configuration.getIntegerParam("PAYMENT_TRANSACTION_TIMEOUT", 30 * 1000), new Mappable[] { payment });
                    if (response != null && response.getMappable() instanceof Status) {
                        Status status = (Status)response.getMappable();
                        if (status.isSuccess()) {
                            Utilities.handlePrint(response, FormManager.getCheckedOutOrder().getRemoteId(), false);
                            if (status.getMessage() != null) {
                                new Notification(Selnoto.getResourceBundle().getString("PAYMENT"), status.getMessage(), Configuration.getFontSize() * 2).show();
                            }
                            if (status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                                FormManager.setOrder((com.selnoto.touchscreen.ui.Order)status.getStatus());
                                // The payments list is shown only if the returned order has
                                // payments; otherwise the screen stays as it is.
                                if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
                                    FormManager.show(new PaymentsScreen());
                                }
                            } else {
                                FormManager.handleCheckInResponse(response, true);
                            }
                        }
                    }
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                FormManager.setHandleOrderChange(true);
                AsyncModal.disposeProcessing();
            }
        }

    }

    @Override
    protected void laidOut() {
        super.laidOut();
        // Restores the position saved by a previous instance once, then resets it so later layouts
        // do not snap back.
        if (scrollPos != 0) {
            order.getTable().getSelnotoScrollable().setScrollY(scrollPos);
            Log.p("LAID OUT SCROLL: " + scrollPos);
            scrollPos = 0;
        }
    }

    @Override
    protected int getRightWidth() {
        return getScreenSize();
    }

    @Override
    public void itemAdded(Item item) {
        final Container c = new Container(new BorderLayout());
        com.codename1.ui.Button b = new PlainButton((item.getName() + " added").toUpperCase());
        Label remove = new Label(Utilities.getIcon("cancel", 0xFFFFFF, Configuration.getStatusBarFontSize() * 2.0F));
        b.getAllStyles().setFont(Utilities.font(Configuration.getStatusBarFontSize()));
        b.getAllStyles().setFgColor(0xFFFFFF);
        c.getAllStyles().setBgColor(0x1C056);
        c.getAllStyles().setBgTransparency(220);
        c.getAllStyles().setPadding(margin, margin, margin, margin);
        c.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        b.getAllStyles().setAlignment(Component.CENTER);
        // The button is the lead component, so a tap anywhere on the notice removes it early and
        // stops its timer.
        b.addActionListener(e -> {
            Timer t = timers.get(c);
            if (t != null) {
                t.cancel();
                timers.remove(c);
            }
            c.remove();
            this.revalidate();
        });
        c.setLeadComponent(b);
        c.add(BorderLayout.CENTER, b);
        c.add(BorderLayout.EAST, remove);
        notificationBox.add(c);
        revalidate();
        final Timer timer = new Timer();
        timers.put(c, timer);
        // The map has just gained the new notice, so more than five entries means the first child
        // of `notificationBox`, the oldest, is dropped.
        if (timers.size() > 5) {
            Container remove1 = (Container) notificationBox.getComponentAt(0);
            remove1.remove();
            timers.get(remove1).cancel();
            timers.remove(remove1);
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // java.util.Timer fires on its own thread, so the removal is posted back to the
                // event thread before touching components.
                Display.getInstance().callSerially(() -> {
                    c.remove();
                    timers.remove(c);
                    revalidate();
                    timer.cancel();
                });
            }
        }, 5000);
    }

    @Override
    public void orderChanged(final com.selnoto.touchscreen.ui.Order o) {
        if (FormManager.getCheckedOutOrder() != null && o != null && o.getRemoteId().equals(FormManager.getCheckedOutOrder().getRemoteId())) {
            if (FormManager.getCheckedOutOrder().getCloseMessage() != null) {
                close.setBgColor(0xD5305A);
                close.setEnabled(true);
            } else {
                close.setBgColor(Utilities.FONT_COLOR);
                close.setEnabled(FormManager.getCheckedOutOrder().isAllowClose());
            }

            // The total button appears only for an updated order, either always or for quick sales
            // when enabled; while it shows, the quick-sale cash buttons are disabled.
            boolean showTotalButton = (Configuration.getBooleanParam("SHOW_TOTAL_BUTTON") || (Configuration.getBooleanParam("QS_SHOW_TOTAL_BUTTON") && o.isQuickSale())) && FormManager.getCheckedOutOrder().isUpdated();
            order.showTotalButton(showTotalButton);
            
            if (o.isQuickSale()) {
                updateQSButtons(!showTotalButton);
            }
            
            order.setOrder(o);
            order.refreshForm();
            order.setOrder(o);
            order.refreshForm();
            
            // When the right panel edits selected rows, it is rebuilt for the current selection,
            // or replaced by the menu when no row is selected.
            if (right != null && right instanceof ModifySelectionProperties) {
                ArrayList<Table.RowInfo> selectedRows = order.getTable().getSelectedRows();
                if (selectedRows.size() > 0 && FormManager.getCheckedOutOrder() != null) {
                    if (FormManager.getCheckedOutOrder() != null) {
                        setRight(new ModifySelectionProperties(selectedRows, getScreenSize(), getRightHeight()));
                    }
                } else {
                    setRight(new Menu(getScreenSize(), getRightHeight()));
                }
            }
        }
    }

    /**
     * Width of one scroller page: the smaller display dimension minus two margins, times 0.92.
     * Example: 800 by 1280 with margin 10 gives (800 - 20) * 0.92 = 717.
     */
    public static int getScreenSize() {
        return (int)((double)(Math.min(Display.getInstance().getDisplayWidth(), Utilities.getDisplayHeight(false)) - (Utilities.getMargin() * 2)) * ORDER_PERCENT);
    }
}
