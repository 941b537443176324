/*
 * Runs the desktop order-editing screen: a split layout with the checked-out order's table and
 * toolbar on the left and a swappable panel (menu, order properties or selection properties) on
 * the right. The constructor builds the left side from FormManager's checked-out order, optionally
 * adds a caller-ID bar under the right panel, then installs the right component. While the screen
 * is initialized it listens for web-service event messages: swiped card data can trigger an
 * automatic credit payment, and mapped search results open the menu at the found item. A slide-in
 * tools menu is filled from a server request and dispatches its buttons by action name. Quick-sale
 * cash buttons build cash payments that are posted to the sale endpoint, and orderChanged keeps
 * buttons and the right panel in step with the order.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Form;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.CustomerOrder;
import com.selnoto.Payment;
import com.selnoto.Printer;
import com.selnoto.Store;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.ui.AssignDriver;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.Charity;
import com.selnoto.one.ui.Deposits;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.Dropdown;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.GetMap;
import com.selnoto.one.ui.Gift;
import com.selnoto.one.ui.KitchenInstructions;
import com.selnoto.one.ui.ModifySelectionProperties;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.Order;
import com.selnoto.one.ui.OrderScreenAdapter;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PayAmount;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.PromptSendPay;
import com.selnoto.one.ui.PromptTabClose;
import com.selnoto.one.ui.SearchCustomer;
import com.selnoto.one.ui.SearchItems;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.one.ui.StatusBar;
import com.selnoto.one.ui.Table;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrderScreen extends OrderScreenAdapter implements FormManager.OrderListener, EventMessageListener {

    private static final Resources RES = Resources.getGlobalResources();
    /**
     * Table scroll offset kept across screen instances: deinitialize stores it and laidOut
     * restores it once, then resets it to 0, so 0 means there is nothing to restore.
     */
    private static int scrollPos = 0;
    /**
     * Pixel margin used around the screen and in the width math, where it is subtracted three
     * times from the display width before the split percentage is applied.
     */
    private final int margin = Utilities.getMargin();
    /**
     * Component currently in the centre of rightContainer; setRight removes it before adding its
     * replacement, so only one right panel is attached at a time.
     */
    private Component right;
    /**
     * Layered so the side menu can be stacked over orderContainer instead of displacing it.
     */
    private Container leftContainer;
    private Container rightContainer;
    private Container orderContainer;
    private Container buttonContainer;
    /**
     * Order-type buttons shown in the side menu; their buttons and selection group are rebuilt on
     * every updateSideMenu call.
     */
    private ButtonBar buttonBar = new ButtonBar<>();
    private SelnotoButton scrollUp;
    private SelnotoButton scrollDown;
    private SelnotoButton fullCashQS;
    private SelnotoButton nextUpCashQS;
    private SelnotoButton customCashQS;
    private SelnotoButton pay;
    private SelnotoButton close;
    private SelnotoButton menu;
    private SelnotoButton print;
    private SelnotoButton send;
    private SelnotoButton cancel;
    /**
     * setRight selects the menu button in this group while the right panel is a Menu and clears
     * the selection otherwise.
     */
    private SelnotoButton.Group group;
    private Container sideMenu;
    private long nextUpDue;
    /**
     * Stays null unless caller ID is configured; getRightHeight subtracts its height and margin
     * when it exists.
     */
    private CallerIdBar callerIdBar;
    
    {
        // The instance initializer runs before the constructor body, so every container and button
        // below already exists when the constructor lays them out.
        leftContainer = new Container(new LayeredLayout());
        rightContainer = new Container(new BorderLayout());
        orderContainer = new Container(new BorderLayout());
        buttonContainer = new Container(new GridLayout(1));
        scrollUp = SelnotoButton.Builder.scrollButton(true).build();
        scrollDown = SelnotoButton.Builder.scrollButton(false).build();
        // Both cash quick-sale buttons start with only the currency symbol; updateQSButtons swaps
        // in the formatted balance and the rounded-up amount.
        fullCashQS = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL")).addActionListener(e -> fullQS()).build();
        nextUpCashQS = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL")).addActionListener(e -> nextUpQS()).build();
        customCashQS = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("ORDER_MENU_PAY_CASH").toUpperCase()).addActionListener(e -> customCashQS()).build();
        pay = new SelnotoButton.Builder().setIcon("pay").setText(Selnoto.getResourceBundle().getString("PAY").toUpperCase()).addActionListener(e -> pay()).build();
        close = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("CLOSE").toUpperCase()).addActionListener(e -> close()).build();
        // Each press builds a fresh Menu sized to the current right area, so a height change from
        // the caller-ID bar is taken into account.
        menu = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("ORDER_MENU_CHANGE_MENU").toUpperCase()).addActionListener(e -> setRight(new Menu(getRightWidth(), getRightHeight()))).build();
        // Print's selected state is switched on only while print() runs.
        print = SelnotoButton.Builder.print().setBgColor(0x0890C7).addActionListener(e -> print()).build();
        send = SelnotoButton.Builder.send().addActionListener(e -> send()).build();
        cancel = SelnotoButton.Builder.cancel().addActionListener(e -> cancel()).build();
        group = new SelnotoButton.Group(menu, send, cancel);
        sideMenu = new Container(new LayeredLayout());
    }
    
    /**
     * The right panel passed in is shown after the left side is built; the no-argument constructor
     * passes a default Menu.
     */
    public OrderScreen(Container right) {
        super(new SplitLayout(Configuration.getSplitPanePos(), Utilities.getMargin()));
        Container toolbar = new Container();
        ButtonBar bar = new ButtonBar<>(cancel, send);
        PlainButton button = new PlainButton(Utilities.getIcon("menu", Utilities.FONT_COLOR, Configuration.getOrderDetailFontSize() * 3.5f));
        // Left width is (display width minus three margins) times the split percentage; e.g. width
        // 1280, margin 10, split 40 gives (1280 - 30) * 40 / 100 = 500.
        int w = Math.round(((float)(Display.getInstance().getDisplayWidth() - (margin * 3)) * Configuration.getSplitPanePos() / 100f));
        order = new Order(w, FormManager.getCheckedOutOrder());
        button.setName("ORDER_SIDE_MENU");
        getAllStyles().setMargin(margin, margin, margin, margin);
        // Quick-sale orders get a 3x3 grid whose middle row holds the three cash shortcuts; other
        // orders get the 2x3 grid without them.
        if (FormManager.getCheckedOutOrder().isQuickSale()) {
            toolbar.setLayout(new GridLayout(3, 3));
            toolbar.addAll(scrollUp, menu, scrollDown, fullCashQS, nextUpCashQS, customCashQS, close, print, pay);
        } else {
            toolbar.setLayout(new GridLayout(2, 3));
            toolbar.addAll(scrollUp, menu, scrollDown, close, print, pay);
        }
        bar.getAllStyles().setMarginTop(margin);
        button.addActionListener(e -> {
            openSideMenu();
        });
        order.showSwitchPricingButton(true);
        // The order table drives these two buttons, and the same instances sit in the toolbar
        // grid.
        order.setScrollButtons(scrollUp, scrollDown);
        // Clicking the order title replaces the right panel with the order properties.
        order.setTitleClickAction(e -> {
            setRight(new OrderProperties());
        });
        // The side-menu button is added only for orders that are not refunds.
        if (FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getType() != CustomerOrder.TYPE_REFUND) {
            order.setTopLeft(button);
        }
        order.setButtons(toolbar);
        // Row selection and cell events from the table are delivered to this screen.
        order.getTable().setSelectListener(this);
        order.getTable().setCellListener(this);
        orderContainer.add(BorderLayout.CENTER, order);
        orderContainer.add(BorderLayout.SOUTH, bar);
        leftContainer.add(orderContainer);
        // The side menu is built once here but only added to leftContainer when openSideMenu runs.
        initSideMenu();
        // The caller-ID bar is added only when the store is loaded, both caller-ID store
        // parameters are non-null and non-empty, and the terminal's monitor flag is on.
        if(Manager.getStore() != null && Manager.getStore().isLoaded() && Manager.getStore().getParam("CALLER_ID_TERMINAL_ID") != null && !Manager.getStore().getParam("CALLER_ID_TERMINAL_ID").isEmpty() && Manager.getStore().getParam("CALLER_ID_CONNECTION_TYPE") != null && !Manager.getStore().getParam("CALLER_ID_CONNECTION_TYPE").isEmpty() && Configuration.getBooleanParam("TS_CALLER_ID_MONITOR")) {
            // Number of caller-ID lines, 4 when the parameter is not configured.
            int lines = Configuration.getIntegerParam("CALLER_ID_LINES", 4);
            callerIdBar = new CallerIdBar(lines);
            callerIdBar.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            callerIdBar.getAllStyles().setMargin(margin, 0, 0, 0);
            rightContainer.add(BorderLayout.SOUTH, callerIdBar);
            // The bar now counts in getRightHeight, so a Menu built earlier with the full height
            // is given the reduced fixed height.
            if (right instanceof Menu) {
                ((Menu)right).setFixedHeight(getRightHeight());
            }
        }
        addAll(leftContainer, rightContainer);
        // Runs the change handler once up front to set the close button, total button and
        // quick-sale buttons for the current order.
        orderChanged(FormManager.getCheckedOutOrder());
        // The right panel is set now and set again on the UI thread after FormManager.THREAD runs;
        // since setRight first removes this.right, which is the same component, re-adding it does
        // not duplicate it.
        setRight(right);
        FormManager.THREAD.run(()->{
            Display.getInstance().callSerially(() -> {
                setRight(right);
            });
        });
    }

    /**
     * The default Menu is sized inline with the same formulas as getRightWidth and getRightHeight,
     * because instance methods cannot be called in the arguments of this(...); the caller-ID
     * reduction is applied afterwards in the main constructor.
     */
    public OrderScreen() {
        this(new Menu(Math.round(((float)(Display.getInstance().getDisplayWidth() - (Utilities.getMargin() * 3)) * (100f - Configuration.getSplitPanePos()) / 100f)), Utilities.getDisplayHeight(false) - StatusBar.getStatusBarHeight(false) - (Utilities.getMargin() * 2)));
    }
    
    @Override
    protected int getRightWidth() {
        // Right width uses the remaining percentage; with width 1280, margin 10 and split 40 it is
        // 1250 * 60 / 100 = 750, which together with the 500 on the left accounts for the 1250
        // pixels between margins.
        return Math.round(((float)(Display.getInstance().getDisplayWidth() - (margin * 3)) * (100f - Configuration.getSplitPanePos()) / 100f));
    }

    @Override
    protected int getRightHeight() {
        // Usable height is the display height minus the status bar, minus the caller-ID bar and
        // one margin when present, minus the top and bottom margins; e.g. 800 - 40 - (60 + 10) -
        // 20 = 670.
        int height = Utilities.getDisplayHeight(false) - StatusBar.getStatusBarHeight(false);
        if(callerIdBar != null) {
            height -= callerIdBar.getPreferredH() + margin;
        }
        return height - (margin * 2);
    }

    
    @Override
    protected void initComponent() {
        super.initComponent();
        // Card swipes are read as credit cards and barcodes as items while this screen is up;
        // PaymentCardData messages go to this screen exclusively, and all other messages come
        // through the general listener.
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CREDIT);
        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());        
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_ITEM);
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    protected void deinitialize() {
        // The scroll offset must be read before the superclass deinitializes the component tree;
        // both listeners added in initComponent are removed here as a pair.
        scrollPos = order.getTable().getSelnotoScrollable().getScrollY();
        FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());        
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }
    
    @Override
    public void fireEvent(EventMessage evt) {
        // Card data only starts an automatic payment when the config flag is true, the store
        // supports credit or external credit, and the terminal's payment device does not already
        // handle credit.
        if (evt.getMappable() instanceof PaymentCardData) {
            PaymentCardData pcd = (PaymentCardData)evt.getMappable();
            Store store = Manager.getStore();
            // Auto-processing needs the config flag and one of the two supported payment types. It
            // is skipped when the terminal's payment device already handles PAYMENT_CREDIT.
            if (Boolean.parseBoolean(Configuration.getParam("PAYMENT_CREDIT_AUTO_PROCESS")) && 
                    (store.isPaymentTypeSupported(Payment.PAYMENT_CREDIT) ||
                    store.isPaymentTypeSupported(Payment.PAYMENT_EXT_CREDIT)) &&
                    !Manager.getTerminal().isSupportedByPaymentTerminal(store, Payment.PAYMENT_CREDIT)) {
                // The work runs on the UI thread because it opens a numpad, notifications and a
                // processing modal.
                Display.getInstance().callSerially(() -> {
                    boolean valid = true;
                    // With the last-4 prompt on, the numpad accepts exactly four digits, which
                    // must equal the last four characters of the masked number; e.g. a masked
                    // "****1234" needs "1234". A mismatch shows a swipe-again notice and no
                    // request is sent.
                    if (Boolean.parseBoolean(Manager.getStore().getParam("PAYMENT_CREDIT_PROMPT_LAST_4"))) {
                        Numpad numpad = new Numpad();
                        numpad.setMin(4);
                        numpad.setMax(4);
                        String result = Numpad.getNumberStr(Selnoto.getResourceBundle().getString("LAST_4_DIGITS"), numpad);
                        valid = result != null && !result.isEmpty() && result.equals(pcd.getMaskedNumber().substring(pcd.getMaskedNumber().length() - 4));
                        if (!valid) {
                            new Notification(Selnoto.getResourceBundle().getString("CARD_READER"), Selnoto.getResourceBundle().getString("SWIPE_AGAIN")).show();
                        }
                    }
                    if (valid) {
                        // Order-change handling and the processing modal are switched off and on
                        // as a pair; the finally block restores both even if the request throws.
                        FormManager.setHandleOrderChange(false);
                        AsyncModal.showProcessing();
                        try {
                            String url = "/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/payCreditAutoProcess";
                            ResponseEventMessage responseEventMessage = FormManager.WSSERVICE.postRequest(url, new Mappable[] {pcd});
                            boolean processing = false;
                            // The loop posts again only when the server asks to prompt for tab
                            // close and the user answers; any other response, a cancelled prompt
                            // or a null response sets processing and ends the loop after one pass.
                            while (!processing && responseEventMessage != null) {
                                Mappable mappable = responseEventMessage.getMappable();
                                if (mappable instanceof Status) {
                                    Status status =(Status)mappable;
                                    if(status.isSuccess()) {
                                        // On success the response's print jobs are handled first,
                                        // then any server message is shown.
                                        Utilities.handlePrint(responseEventMessage, FormManager.getCheckedOutOrder().getRemoteId(), false);
                                        if (status.getMessage() != null) {
                                            new Notification(Selnoto.getResourceBundle().getString("PAYMENT"), status.getMessage(), Configuration.getPaymentModalFontSize()).show();
                                        }
                                        // If the status carries an Order it becomes the
                                        // checked-out order, and the payments screen opens when it
                                        // already has payments; otherwise the response is treated
                                        // as a check-in result.
                                        if (status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                                            FormManager.setOrder((com.selnoto.touchscreen.ui.Order) status.getStatus());
                                            if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
                                                FormManager.show(new OrderPayments());
                                            }
                                        } else {
                                            FormManager.handleCheckInResponse(responseEventMessage, true);
                                        }
                                    } else if (status.getStatus() instanceof MappableMap){
                                        MappableMap statusMappable = (MappableMap)status.getStatus();
                                        Map map = statusMappable.getMap();
                                        if (map.get("promptForTabClose") != null) {
                                            Boolean ok = PromptTabClose.show();
                                            if (ok != null) {
                                                if (ok) {
                                                    // The user's choice is written into the server's own
                                                    // map, which is posted back together with the
                                                    // original card data.
                                                    map.put("tabClose", "tab");
                                                } else {
                                                    map.put("tabClose", "close");
                                                }
                                                responseEventMessage = FormManager.WSSERVICE.postRequest(url, new Mappable[] {pcd, statusMappable});
                                                continue;
                                            }
                                        }
                                    }
                                } 
                                processing = true;
                            }
                        } catch(Exception e) {
                            Log.e(e);
                        } finally {
                            FormManager.setHandleOrderChange(true);
                            AsyncModal.disposeProcessing();
                        }
                    }                    
                });
            }
        } else if (evt.getMappable() instanceof MappableMap) {
            // A map message carrying a non-empty "root" list is turned into mappables; only when
            // the first one is a SearchItem is the whole list handed to addSearchItem on the UI
            // thread.
            List root = (List)((MappableMap)evt.getMappable()).getMap().get("root");
            if (root != null && !root.isEmpty()) {
                MappingFactoryAdapter factoryAdapter = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                List items = ObjectMapper.generateMappables(factoryAdapter, root);
                if (!items.isEmpty() && items.get(0) instanceof SearchItem) {
                    Display.getInstance().callSerially(() -> {
                        addSearchItem(new ArrayList<SearchItem>(items));
                    });
                }
            }
        }
    }
    
    /**
     * Switches the checked-out order to newType and, for types that need it, runs a follow-up
     * step: a customer prompt for delivery and catering types, or the area layout for dine-in.
     */
    private void updateOrderType(Integer newType) {
        int type = FormManager.getCheckedOutOrder().getType();
        // The local sideMenu flag shadows the field, hence this.sideMenu below. These types prompt
        // for a customer. Dine-in opens the area layout only when the store module is enabled and
        // an area layout exists.
        boolean sideMenu = newType == CustomerOrder.TYPE_DELIVERY || newType == CustomerOrder.TYPE_ONLINE_DELIVERY || newType == CustomerOrder.TYPE_CATERING || newType == CustomerOrder.TYPE_ONLINE_CATERING;
        // The area layout follows only when the table-layout module parameter is true and the
        // store has an area layout.
        boolean areaLayout = newType == CustomerOrder.TYPE_DINE_IN && Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TABLE_LAYOUT")) && Manager.getStore().hasAreaLayout();
        // With the same type or no follow-up step, the menu closes with its animation; otherwise
        // it is removed at once, with its width zeroed, before the follow-up UI appears.
        if (newType == type || (!sideMenu && !areaLayout)) {
            closeSideMenu();
        } else if (leftContainer.contains(this.sideMenu)) {
            this.sideMenu.setWidth(0);
            leftContainer.removeComponent(this.sideMenu);
            leftContainer.revalidate();
        }
        // The type change is sent first; invokeAndBlock around callSeriallyAndWait keeps this
        // handler waiting until the follow-up UI has finished.
        if (newType != type) {
            UpdateOrder updateOrder = new UpdateOrder();
            updateOrder.setType(newType);
            FormManager.updateOrder(updateOrder);
            Display.getInstance().invokeAndBlock(()->{
                Display.getInstance().callSeriallyAndWait(()->{
                    if (sideMenu) {
                        Customer customer = FormManager.getCheckedOutOrder().getCustomer();
                        // An order without a customer prompts for one; when none results, the same
                        // UpdateOrder is reused to put the original type back.
                        if (customer == null) {
                            customer = SearchCustomer.show().getCustomer();
                        }
                        // The delivery map is shown only when the store has a GOOGLE_API_KEY
                        // parameter.
                        if (customer != null && Manager.getStore().getParam("GOOGLE_API_KEY") != null) {
                            GetMap.show(Utilities.getDeliveryChargeLabel(), customer);
                        }
                        if (customer == null) {
                            updateOrder.setType(type);
                            FormManager.updateOrder(updateOrder);
                        }
                    } else if (areaLayout) {
                        FormManager.show(new AreaLayout(true));
                    }
                    
                });
            });
        }        
    }
    
    private void initSideMenu() {
        Container top = new Container(new BorderLayout());
        Container container = new Container(BoxLayout.y());
        Font font = Utilities.font(Configuration.getLargeFontSize(), "MainLight");
        // The close icon is at least the minimum button height, or half the title font height if
        // that is larger.
        PlainButton close = new PlainButton(Utilities.getIcon("cancel", 0xffffff, Math.max(Configuration.getMinButtonHeight(), (int)((float)font.getHeight() * 0.5f))));
        Label title = new Label("TOOLS");
        sideMenu.getAllStyles().setBgColor(0x0890C7);
        sideMenu.getAllStyles().setBgTransparency(255);
        sideMenu.getAllStyles().setPadding(margin, margin, margin, margin);
        close.addActionListener(e -> closeSideMenu());
        // A close button shorter than the minimum gets the shortfall as left and bottom padding;
        // e.g. minimum 48 and preferred height 40 add 8 pixels to each.
        if (close.getPreferredH() < Configuration.getMinButtonHeight()) {
            close.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - close.getPreferredH());
            close.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - close.getPreferredH());
        }    
        title.getAllStyles().setFgColor(0xffffff);
        title.getAllStyles().setFont(font);
        title.getAllStyles().setAlignment(Component.CENTER);
        title.getAllStyles().setMarginBottom(margin);
        container.add(title);
        buttonBar.getAllStyles().setMarginBottom(margin * 2);
        container.add(buttonBar);
        buttonContainer.getAllStyles().setMarginBottom(margin * 2);
        top.add(BorderLayout.NORTH, container);
        top.add(BorderLayout.CENTER, buttonContainer);
        // The top section holds the title, order-type bar and tool buttons; the close button is
        // layered on top, aligned right.
        sideMenu.addAll(top, FlowLayout.encloseRight(close));
    }
    
    /**
     * Fetches the tools menu for the checked-out order; the reply map may hold "orderTypes" (type
     * number string to label) and "menu" (a list of button maps), and each key that is present
     * rebuilds its own section. Any failure is logged and the menu keeps its previous contents.
     */
    private void updateSideMenu() {
        try {
            ResponseEventMessage responseEventMessage = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/toolsMenu");
            if (responseEventMessage != null) {
                Mappable mappable = responseEventMessage.getMappable();
                if (mappable instanceof MappableMap) {
                    MappingFactoryAdapter factoryAdapter = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                    Map map = ((MappableMap)mappable).getMap();
                    if (map.get("orderTypes") != null) {
                        // Copying into a LinkedHashMap keeps the reply map's iteration order, so
                        // buttons appear in that order.
                        Map orderTypes = new LinkedHashMap((Map)map.get("orderTypes"));
                        ArrayList buttons = new ArrayList();
                        SelnotoButton selected = null;
                        int orderType = FormManager.getCheckedOutOrder().getType();
                        Font font = Utilities.font(Configuration.getSystemButtonFontSize() * 0.7f);
                        Iterator it = orderTypes.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry entry = (Map.Entry)it.next();
                            // Keys are parsed as integers; a non-numeric key throws, which the
                            // outer catch logs before the bar is replaced.
                            int value = Integer.valueOf((String)entry.getKey());
                            String text = (String)entry.getValue();
                            SelnotoButton button = new SelnotoButton.Builder().setBgColor(0xffffff).setFontColor(0x0890C7).setText(text).setIcon(Order.getOrderTypeIconUrl(value)).setTextPosition(BOTTOM).setFont(font).addActionListener(e -> {
                                updateOrderType(value);
                            }).build();
                            buttons.add(button);
                            // The button for the order's current type is remembered so the group
                            // can show it as selected.
                            if (value == orderType) {
                                selected = button;
                            }
                        } 
                        buttonBar.setButtons(buttons);
                        buttonBar.setGroup();
                        if (selected != null) {
                            buttonBar.getGroup().setSelected(selected);
                        }
                        // Selection colours are set after the group is created, since setGroup
                        // builds a new group for the current buttons.
                        buttonBar.getGroup().setSelectStyle(0xffffff, 0x5A98);
                    }
                    if (map.get("menu") != null) {
                        ArrayList list = (ArrayList)map.get("menu");
                        Form f = getComponentForm();
                        if (f != null) {
                            f.repaint();
                        }
                        // The old tool buttons are removed before the list is rebuilt, so repeated
                        // opens do not stack duplicates.
                        buttonContainer.removeAll();                  
                        
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            Map item = (Map)it.next();
                            // Each map becomes a Button model whose label, disabled flag and
                            // action drive the visible button.
                            Button button = factoryAdapter.create(Button.class, item);
                            com.codename1.ui.Button b = new com.codename1.ui.Button(button.getLabel());
                            b.getAllStyles().setFgColor(0xffffff);
                            b.getAllStyles().setFont(Utilities.font(Configuration.getSystemButtonFontSize()));
                            // Disabled buttons are drawn with an opacity of 100 out of 255 instead
                            // of the normal disabled look.
                            b.getDisabledStyle().setOpacity(100);
                            b.setEnabled(!button.isDisabled());
                            b.addActionListener(e -> {
                                processButton(button);
                            });
                            b.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                            b.getAllStyles().setPaddingTop(margin * 2);
                            b.getAllStyles().setPaddingBottom(margin * 2);
                            buttonContainer.add(b);
                            // A divider is placed after every item except the last.
                            if (list.indexOf(item) < list.size() - 1) {
                                Divider divider = new Divider(24, margin / 4);
                                divider.getAllStyles().setMargin(0, 0, 0, 0);
                                buttonContainer.add(BoxLayout.encloseYCenter(FlowLayout.encloseCenter(divider)));
                            }
                        }
                    }
                    
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Refreshes the contents from the server each time, then adds the menu only if it is not
     * already showing, sized to the left container's height and animated in over 250 ms.
     */
    private void openSideMenu() {
        if (sideMenu == null) {
            initSideMenu();
        }
        updateSideMenu();
        if (!leftContainer.contains(sideMenu)) {
            sideMenu.setHeight(leftContainer.getHeight());
            sideMenu.setFocusable(true);
            leftContainer.add(sideMenu);
            leftContainer.animateLayout(250);
            buttonBar.layoutContainer();
        }
    }

    /**
     * The width is zeroed before the 250 ms unlayout animation, and the menu is removed only in
     * the callback after the animation ends.
     */
    private void closeSideMenu() {
        if (leftContainer.contains(sideMenu)) {
            sideMenu.setWidth(0);
            leftContainer.animateUnlayout(250, 255, () -> {
                leftContainer.removeComponent(sideMenu);
            });
        }
    }
            
    @Override
    protected void setRight(Component right) {
        if (this.right != null) {
            rightContainer.removeComponent(this.right);
        }
        this.right = right;
        rightContainer.add(BorderLayout.CENTER, right);
        boolean selected = right instanceof Menu;
        if (selected) {
            group.setSelected(menu);
        } else {
            group.clearSelected(false);
        }
        if (selected || right instanceof OrderProperties) {
            order.getTable().clearAllSelectedRows();
        }
        revalidate();
    }

    private void split() {
        // A null result from the permission check means splitting is not allowed and nothing
        // happens.
        if (FormManager.isGranted("SPLIT") != null) {
            AsyncModal.showProcessing();
            try {
                OrderSplit split = new OrderSplit(order.getOrder());
                // The split screen is shown only when building it reported no error.
                if (!split.isError()) {
                    FormManager.show(split);
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
    }

    private void processButton(Button button) {
        // The side menu is removed at once, without animation, before the chosen action opens its
        // own UI.
        if (leftContainer.contains(sideMenu)) {
            sideMenu.setWidth(0);
            leftContainer.removeComponent(sideMenu);
            leftContainer.revalidate();
        }
        Display.getInstance().invokeAndBlock(()->{
            Display.getInstance().callSerially(() -> {
                // Dispatches on the button's action string; an action not listed here does
                // nothing.
                switch (button.getAction()) {
                    case "SEARCH_ITEM_BAR_CODE":
                        searchBarCode();
                        break;
                    case "SEARCH_ITEM_NAME":
                        searchName();
                        break;
                    case "ASSIGN_DRIVER":
                        AssignDriver.show(FormManager.getCheckedOutOrder().getRemoteId(), FormManager.getCheckedOutOrder().getDriver());
                        break;
                    case "ORDER_MENU_SPLIT":
                        split();
                        break;
                    case "ORDER_MENU_MERGE":
                        merge();
                        break;
                    case "ORDER_MENU_PRINT_BY_SEATS":
                        printBySeats();
                        break;
                    case "ORDER_MENU_RE_PRINT_LAST":
                        reprintLast(button);
                        break;   
                    case "ORDER_MENU_TRANSFER":
                        transfer();
                        break;   
                    case "ORDER_MENU_NEW_ORDER":
                        newOrder();
                        break;   
                    case "MAIN_MENU_DEPOSITS":
                        Deposits.show();
                        break;   
                    case "MAIN_MENU_GIFT":
                        Gift.show();
                        break;   
                    case "DONATION":
                        Charity.show();
                        break;   
                    case "KITCHEN_INSTRUCTIONS":
                        KitchenInstructions.show();
                        break;
                }  
            });
        });
    }     
    
    /**
     * Reprints the last receipt including payments. When the print object lists printers to prompt
     * for, the user must pick one and cancelling skips the request. The result is the Status
     * success flag or the MappableBoolean value from the reply; any other reply or an exception
     * gives false.
     */
    public boolean reprintLast(Button button) {
        boolean printed = false;
        try {
            OrderPrint op = new OrderPrint(Manager.getStore(), Manager.getTerminal(), (String)null);
            op.setPayments(true);
            boolean ok = true;
            if (op.getPromptForPrinter() != null && !op.getPromptForPrinter().isEmpty()) {
                Printer printer = (Printer)Dropdown.pickOne(Selnoto.getResourceBundle().getString("PRINTER"), op.getPromptForPrinter());
                if (printer != null) {
                    op.setPrinterConnType(printer.getConnType());
                    op.setPrinterUrl(printer.getConnURL());
                } else {
                    ok = false;
                }
            }
            if (ok) {
                // The request goes to the URL carried by the tool button's own request message,
                // with the print settings as the body.
                ResponseEventMessage responseEventMessage = FormManager.WSSERVICE.postRequest(button.getRequestEventMessage().getUrl(), new Mappable[] {op});
                if (responseEventMessage.getMappable() instanceof Status) {
                    Mappable mappable = responseEventMessage.getMappable();
                    printed = ((Status)mappable).isSuccess();
                } else if (responseEventMessage.getMappable() instanceof MappableBoolean) {
                    printed = ((MappableBoolean)responseEventMessage.getMappable()).getValue();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return printed;
    }    
    
    private void print() {
        print.setSelected(true);
        FormManager.printOrder(FormManager.getCheckedOutOrder());
        print.setSelected(false);
    }
    
    private void cancel() {
        // Cancelling goes ahead when an order is checked out and either the confirm parameter is
        // off, the order has no updates, or the user confirms; the screen returns home only if the
        // cancel succeeds.
        if (FormManager.getCheckedOutOrder() != null && (!Boolean.parseBoolean(Manager.getStore().getParam("CANCEL_ORDER_CONFIRM")) || !FormManager.getCheckedOutOrder().isUpdated() || Options.yesNo(Selnoto.getResourceBundle().getString("CANCEL_ORDER"), Selnoto.getResourceBundle().getString("CANCEL_ORDER_CHANGES_CONFIRM")))) {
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
        SearchItem item;
        if (items.size() > 1) {
            item = SearchItems.show(items);
        } else {
            item = items.get(0);
        }
        Selection selection = Utilities.getSearchItemSelection(item);
        if (selection != null) {
            if (Utilities.newSelection(selection)) {
                Menu menu = new Menu(getRightWidth(), getRightHeight());
                menu.openToItem(item.getMenuId(), item.getSectionId());
                setRight(menu);
            }
        }
    }    
    
    protected void send() {
        AsyncModal.showProcessing();
        try {
            // For quick sales with the send/pay prompt enabled, yes checks the order in, no goes
            // to payment and dismissing the prompt does nothing.
            if (FormManager.getCheckedOutOrder().isQuickSale() && Configuration.getBooleanParam("QS_SEND_PROMPT_SEND_PAY")) {
                Boolean yes = PromptSendPay.show();
                if (yes != null) {
                    if (yes) {
                        FormManager.checkInOrder();
                    } else {
                        pay();
                    }
                }
            } else {
                FormManager.checkInOrder();
            }
        } catch(Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
            
    private void pay() {
        AsyncModal.showProcessing();
        try {
            // writeOrder runs first every time; a future order goes on to payment even if the
            // write does not succeed.
            boolean ok = FormManager.writeOrder() || FormManager.getCheckedOutOrder().isFutureOrder();
            if (ok && FormManager.getCheckedOutOrder().isPromptForDonation()) {
                // When a donation prompt is due, it must be accepted, and the order is written
                // again unless it is a future order.
                ok = Charity.show() && (FormManager.getCheckedOutOrder().isFutureOrder() || FormManager.writeOrder());
            }
            if (ok) {
                // Orders that already have payments open the payments list; others open a new
                // payment.
                if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
                    FormManager.show(new OrderPayments());
                } else {
                    FormManager.show(new OrderPayment());
                }
            }
        } catch(Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    private long getBalanceDue() {
        // With dual pricing, cash-only orders use the cash balance and others the credit balance;
        // the Long is unboxed on return.
        if (FormManager.getCheckedOutOrder().isModuleDualPrice()) {
            Long _balanceDue;
            if (FormManager.getCheckedOutOrder().isCashOnly()) {
                _balanceDue = FormManager.getCheckedOutOrder().getBalanceDueCash();
            } else {
                _balanceDue = FormManager.getCheckedOutOrder().getBalanceDueCredit();
            }
            return _balanceDue;
        } else {
            return FormManager.getCheckedOutOrder().getBalanceDue();
        }
    }
    
    private long getNextUp() {
        // Rounds the balance up to the next multiple of 100; e.g. 1234 gives (1234 + 99) / 100 *
        // 100 = 1300, while 1200 and 0 stay as they are.
        return  (getBalanceDue() + 99L) / 100L * 100L;
    }
    
    private void updateQSButtons(boolean qs) {
        // When the buttons are active they show the balance and the rounded-up amount, but they
        // are enabled only while the balance is above zero.
        if (qs) {
            long balanceDue = getBalanceDue();
            qs = balanceDue > 0L;
            fullCashQS.setText(Utilities.formatCurrency(balanceDue));            
            nextUpCashQS.setText(Utilities.formatCurrency(getNextUp()));
        } else {
            // When inactive, the labels go back to the bare currency symbol and all three cash
            // buttons are disabled.
            fullCashQS.setText(Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL"));            
            nextUpCashQS.setText(Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL"));
        }

         fullCashQS.setEnabled(qs);            
         nextUpCashQS.setEnabled(qs);
         customCashQS.setEnabled(qs);   
    }
    
    private void customCashQS() {
        // Each cash shortcut first shows the donation prompt when the order asks for one, and
        // stops if that prompt is not accepted.
        if (!FormManager.getCheckedOutOrder().isPromptForDonation() || Charity.show()) {
            // A null amount means the user cancelled, so no payment is made.
            Long payment  = PayAmount.show(getBalanceDue());
            if (payment != null) {
                payCash(payment);
            }
        }
    }
    
    private void nextUpQS() {
        if (!FormManager.getCheckedOutOrder().isPromptForDonation() || Charity.show()) {
            payCash(getNextUp());
        }
    }
    
    private void fullQS() {
        if (!FormManager.getCheckedOutOrder().isPromptForDonation() || Charity.show()) {
            payCash(getBalanceDue());
        }
    }
    
    /**
     * Splits the tendered cash between subtotal and unpaid gratuity, using the order's plain
     * balance due; a zero payment does nothing.
     */
    private void payCash(long payment) {
        if (payment != 0L) {
            NewPaymentInfo paymentInfo = new NewPaymentInfo();
            long totalBalanceDue = FormManager.getCheckedOutOrder().getBalanceDue();
            long gratuity = FormManager.getCheckedOutOrder().getGratuity() - FormManager.getCheckedOutOrder().getGratuityPaid();
            long subTotal = totalBalanceDue - gratuity;        
            paymentInfo.setType(Payment.PAYMENT_CASH);
            paymentInfo.setTendered(payment);
            // With balance 1500 and 200 gratuity unpaid the subtotal is 1300: paying 2000 records
            // 1300 plus 200, paying 1000 records subtotal 1000 only, and paying 1400 records 1300
            // plus 100 of gratuity.
            if (payment >= totalBalanceDue) {
                paymentInfo.setSubTotal(subTotal);
                paymentInfo.setGratuity(gratuity);
            } else if (subTotal > payment) {
                paymentInfo.setSubTotal(payment);
            } else {
                paymentInfo.setSubTotal(subTotal);
                paymentInfo.setGratuity(payment - subTotal);
            }
            FormManager.setHandleOrderChange(false);
            AsyncModal.showProcessing();
            try {
                // The order is written before the payment is posted, and the payment is skipped if
                // the write fails.
                if (FormManager.writeOrder()) {
                    process(paymentInfo);    
                }
            } catch(Exception e) {
                Log.e(e);
            } finally {
                FormManager.setHandleOrderChange(true);
                AsyncModal.disposeProcessing();
            }
        }
    }
    
    /**
     * Posts a cash sale; success is handled like the automatic credit payment. A failure whose
     * status lists cash drawers asks the user to pick one, then posts the same payment again with
     * that drawer attached.
     */
    private void process(NewPaymentInfo paymentInfo) throws Exception {
        ResponseEventMessage evt = FormManager.WSSERVICE.postRequest("/ui/payment/sale", new Mappable[] {paymentInfo});
        if (evt != null) {
            if (evt.getMappable() instanceof Status) {
                Status status = (Status)evt.getMappable();
                if(status.isSuccess()) {
                    Utilities.handlePrint(evt, FormManager.getCheckedOutOrder().getRemoteId(), false);
                    if (status.getMessage() != null) {
                        new Notification(Selnoto.getResourceBundle().getString("PAYMENT"), status.getMessage(), Configuration.getPaymentModalFontSize()).show();
                    }
                    if (status.getStatus() instanceof com.selnoto.touchscreen.ui.Order) {
                        FormManager.setOrder((com.selnoto.touchscreen.ui.Order)status.getStatus());
                        if (FormManager.getCheckedOutOrder().getPaymentCount() > 0) {
                            FormManager.show(new OrderPayments());
                        }
                    } else {
                        FormManager.handleCheckInResponse(evt, true);
                    }
                } else if (status.getStatus() != null && status.getStatus() instanceof MappableMap) {
                    if (((MappableMap)status.getStatus()).getMap().get("promptForCashDrawer") != null) {
                        ArrayList cashDrawers = (ArrayList)((MappableMap)status.getStatus()).getMap().get("promptForCashDrawer");
                        Dropdown.pickOne(Selnoto.getResourceBundle().getString("CASH_DRAWER"), Selnoto.getResourceBundle().getString("NAME"), selected -> {
                            try {
                                MappingFactoryAdapter factoryAdapter = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                                // The selected map is turned into a CashDrawer through the store's
                                // mapping factory before the retry.
                                paymentInfo.setCashDrawer(factoryAdapter.create(CashDrawer.class, (Map)selected));
                                process(paymentInfo);
                            } catch(Exception e) {
                                Log.e(e);
                            }
                        }, cashDrawers);
                    }
                }
            }
        }
    }

    @Override
    protected void laidOut() {
        super.laidOut();
        // Restores the scroll offset saved by the previous instance once layout has given the
        // table its size, then clears it.
        if (scrollPos != 0) {
            order.getTable().getSelnotoScrollable().setScrollY(scrollPos);
            scrollPos = 0;
        }
    }

    @Override
    public void orderChanged(com.selnoto.touchscreen.ui.Order order) {
        // Only changes to the checked-out order, matched by remote id, update this screen.
        if (FormManager.getCheckedOutOrder() != null && order != null && order.getRemoteId().equals(FormManager.getCheckedOutOrder().getRemoteId())) {
            if (FormManager.getCheckedOutOrder().getCloseMessage() != null) {
                // A pending close message shows the close button in red and enables it; otherwise
                // it keeps the normal colour and is enabled only when the order allows closing.
                this.close.setBgColor(0xD5305A);
                this.close.setEnabled(true);
            } else {
                this.close.setBgColor(Utilities.FONT_COLOR);
                this.close.setEnabled(FormManager.getCheckedOutOrder().isAllowClose());
            }
            // The total button is shown when either config flag applies and the order has unsaved
            // updates; while it shows, the quick-sale cash buttons are reset and disabled.
            boolean showTotal = Configuration.getBooleanParam("SHOW_TOTAL_BUTTON") || (Configuration.getBooleanParam("QS_SHOW_TOTAL_BUTTON") && order.isQuickSale());
            showTotal = showTotal && FormManager.getCheckedOutOrder().isUpdated();

            this.order.showTotalButton(showTotal);
            if (order.isQuickSale()) {
                updateQSButtons(!showTotal);
            }
            this.order.setOrder(order);
            this.order.refreshForm();
            // A selection-properties panel is rebuilt for the rows still selected, or replaced by
            // a Menu when no rows remain selected.
            if (right != null && right instanceof ModifySelectionProperties) {
                ArrayList<Table.RowInfo> selectedItems = this.order.getTable().getSelectedRows();
                if (selectedItems.size() > 0 && FormManager.getCheckedOutOrder() != null) {
                    setRight(new ModifySelectionProperties(selectedItems, getRightWidth(), getRightHeight()));
                } else {
                    setRight(new Menu(getRightWidth(), getRightHeight()));
                }
            }
        }
    }
    
}
