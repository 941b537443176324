/*
 * Shows and edits the properties of the checked-out order: its id, creation and elapsed time,
 * requested time, name, seats, gratuity and when it should be fired, above a bar of action buttons
 * supplied by the server. getMenu fetches an OrderPropertiesMenu for the order, rebuilds the
 * button bar, decides which rows are visible and refills every value. It runs at construction,
 * after some edits, and whenever orderChanged reports the checked-out order. Each edit is sent as
 * an UpdateOrder through FormManager.updateOrder. Bar buttons go through processButton into modals
 * whose results handleRequest sends to the service, and a server reply may prompt for an amount or
 * a customer and then resend. The listeners are registered in initComponent and removed in
 * deinitialize, and the gratuity methods read the menu field that getMenu sets.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.ButtonGroup;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.RadioButton;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.table.TableLayout;
import com.codename1.util.regex.StringReader;
import com.selnoto.CustomerOrder;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.Complimentary;
import com.selnoto.one.ui.Dropdown;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.GetMap;
import com.selnoto.one.ui.Loyalty;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.MonthDayYearManager;
import com.selnoto.one.ui.MonthDropdown;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.SearchCustomer;
import com.selnoto.one.ui.SelectDiscount;
import com.selnoto.one.ui.TaxExemption;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.mobile.CustomerSetup;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPropertiesMenu;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SelectionMenu;
import com.selnoto.touchscreen.ui.UpdateOrder;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers as an order listener so it can refresh itself, and as an event-message listener so a
 * Customer pushed by the web service can be attached to the order.
 */
public class OrderProperties extends Container implements FormManager.OrderListener, EventMessageListener {

    /**
     * The last menu returned by getMenu, or null until a fetch succeeds. promptPercent and
     * setGratuityPercent read it without a null check, so the gratuity buttons rely on getMenu
     * having succeeded first.
     */
    private OrderPropertiesMenu orderPropertiesMenu;
    /**
     * Holds the user returned by the RENAME_ORDER grant check and is kept once non-null, so later
     * renames skip the check. It is passed on to updateOrder only when it differs from
     * Manager.getUser().
     */
    private User user;
    /**
     * Desktop grid cells: wp sets a percentage of the table width and hs a horizontal span. Each
     * desktop row adds up to seven columns, e.g. col1 (1) + col2Span (4) + col3Span (2), or col1 +
     * col2Span + col3 + col3 for the gratuity row.
     */
    private final TableLayout.Constraint col1 = new TableLayout.Constraint().wp(15).ha(Component.RIGHT);
    /**
     * Same as col1 but aligned to the top, used for the caption beside the request container,
     * which is several rows tall.
     */
    private final TableLayout.Constraint col1Top = new TableLayout.Constraint().wp(15).ha(Component.RIGHT).va(Component.TOP);
    private final TableLayout.Constraint col2 = new TableLayout.Constraint().wp(15);
    private final TableLayout.Constraint col3 = new TableLayout.Constraint().wp(10);
    private final TableLayout.Constraint col2Span = new TableLayout.Constraint().hs(4);
    private final TableLayout.Constraint col3Span = new TableLayout.Constraint().hs(2);
    /**
     * Used as a pixel value, because every component it is applied to switches its margin unit to
     * pixels.
     */
    private final int margin = Utilities.getMargin();
    private SelnotoInput orderNameField = new SelnotoInput();
    /**
     * The field initializer dereferences the checked-out order, so one must exist when this panel
     * is built. getMenu later overwrites the text with an amount or a percent.
     */
    private SelnotoInput gratuityField = new SelnotoInput(Formatter.formatCurrency(FormManager.getCheckedOutOrder().getGratuity()));
    /**
     * The text has to stay numeric, because tapping the field parses it with Long.parseLong to
     * seed the numpad. getMenu replaces the placeholder with the real seat count.
     */
    private SelnotoInput seatsField = new SelnotoInput("0");
    private RadioButton requestNow = new RadioButton(Selnoto.getResourceBundle().getString("NOW"));
    private RadioButton requestToday = new RadioButton(Selnoto.getResourceBundle().getString("TODAY_AT"));
    private RadioButton requestFuture = new RadioButton(Selnoto.getResourceBundle().getString("FUTURE_ORDER"));
    /**
     * The group's order fixes the indices that updateRequested switches on and that
     * prevSelectedRadioButton stores: 0 is now, 1 is today and 2 is future.
     */
    private ButtonGroup radioButtonGroup = new ButtonGroup(requestNow, requestToday, requestFuture);
    private Dropdown todayHours = Dropdown.getHours();
    private Dropdown todayMinutes = Dropdown.getMinutes();
    private MonthDropdown futureMonth = new MonthDropdown();
    private Dropdown futureDay = Dropdown.getDay();
    /**
     * Offers the current year through two years later, so a year Y gives the choices Y, Y+1 and
     * Y+2.
     */
    private Dropdown futureYear = Dropdown.getNumber(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.YEAR) + 2);
    private Dropdown futureHours = Dropdown.getHours();
    private Dropdown futureMinutes = Dropdown.getMinutes();
    /**
     * Shared template. Each gratuity button builder below starts from a copy of these colours and
     * then sets its own text, margin and action.
     */
    private SelnotoButton.Builder base = new SelnotoButton.Builder()
            .setBgColor(0xeceff4)
            .setFontColor(Utilities.FONT_COLOR);
    private SelnotoButton percent = new SelnotoButton.Builder(base)
            .setText("%")
            .addActionListener(e -> promptPercent()).build();
    private SelnotoButton amount = new SelnotoButton.Builder(base)
            .setText(Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL"))
            .setMargin(margin / 2, margin/2, margin/2, 0)
            .addActionListener(e -> promptAmount()).build();
    /**
     * The preset buttons pass whole percents, which setGratuityPercent scales by 100 before
     * comparing and sending.
     */
    private SelnotoButton gratuity0 = new SelnotoButton.Builder(base)
            .setText("0%")
            .setMargin(margin / 2, margin/2, 0, margin/2)
            .addActionListener(e -> setGratuityPercent(0)).build();
    private SelnotoButton gratuity15 = new SelnotoButton.Builder(base)
            .setText("15%")
            .addActionListener(e -> setGratuityPercent(15)).build();
    private SelnotoButton gratuity18 = new SelnotoButton.Builder(base)
            .setText("18%")
            .addActionListener(e -> setGratuityPercent(18)).build();
    private SelnotoButton gratuity20 = new SelnotoButton.Builder(base)
            .setText("20%")
            .setMargin(margin / 2, margin/2, margin/2, 0)
            .addActionListener(e -> setGratuityPercent(20)).build();
    /**
     * Three rows of six cells on desktop. The constructor re-lays it as five columns in mobile
     * mode.
     */
    private Container requestContainer = new Container(new TableLayout(3, 6));
    private Label orderIdLabel = new Label(Selnoto.getResourceBundle().getString("ORDER_ID"));
    private Label elapsed = new Label();
    private Label requested = new Label();
    private Label requestedLabel = new Label(Selnoto.getResourceBundle().getString("REQUESTED"));
    private Label seatsLabel = new Label(Selnoto.getResourceBundle().getString("SEATS"));
    private Label requestLabel = new Label(Selnoto.getResourceBundle().getString("REQUESTED"));
    private Label gratuityLabel = new Label(Selnoto.getResourceBundle().getString("GRATUITY"));
    /**
     * Value labels. The constructor declares local caption labels named time and elapsed, so it
     * must use this.time and this.elapsed to reach these fields.
     */
    private Label orderId = new Label();
    private Label time = new Label();
    private ButtonBar buttonBar = new ButtonBar();
    /**
     * Index of the radio button that was last accepted. updateRequested restores it when a change
     * is declined, and getMenu keeps it in step with the server's requested time.
     */
    private int prevSelectedRadioButton = 0;
    /**
     * True when gratuityField shows a currency amount, false when it shows a whole percent. A tap
     * on the field opens the matching prompt, and percentMode and amountMode keep it in step with
     * the two toggle buttons.
     */
    private boolean gratuityAmountMode = true;
    /**
     * Keeps the five future-date dropdowns consistent and reports each change to
     * updateRequestedFuture.
     */
    private final MonthDayYearManager mdyManager;
    /**
     * No fixed width is given to the button bar.
     */
    public OrderProperties() {
        this(null);
    }


    /**
     * Builds every widget, picks a mobile or desktop arrangement, optionally adds a card-swipe
     * button, sets the today dropdowns to the current time and finally calls getMenu to load the
     * real values. A non-null width fixes the button bar's width.
     */
    public OrderProperties(Integer width) {
        super(new BorderLayout());
        // A layered container so the optional swipe button can float over the scrolling grid in
        // the same area.
        Container p = new Container(new LayeredLayout());
        Container scroller = new Container(new TableLayout(8, 7));
        // Null when no swipe terminal is configured, and then no swipe button is added.
        TerminalClient swipeButtonTerminalClient = Utilities.getSwipeButtonTerminalClient();
        // Captions that shadow the value fields of the same name. Unqualified time and elapsed in
        // this constructor refer to these captions.
        Label time = new Label("Time");
        Label elapsed = new Label("Elapsed");
        Label name = new Label(Selnoto.getResourceBundle().getString("ORDER_NAME"));
        // The future picker starts one day ahead, because updateRequestedFuture rejects any time
        // before midnight at the start of tomorrow.
        Calendar nowPlus1 = Calendar.getInstance();
        nowPlus1.add(Calendar.DAY_OF_MONTH, 1);
        mdyManager = new MonthDayYearManager(futureMonth, futureDay, futureYear, futureHours, futureMinutes, nowPlus1);
        // Any change in the future dropdowns immediately sends the new date as the requested time.
        mdyManager.setListener(c -> updateRequestedFuture(c));
        buttonBar.setPaging(false);
        buttonBar.setName("ORDER_PROPERTIES_BAR");
        if(width != null) {
            buttonBar.setFixedWidth(width);
        }
        // Starts in amount mode to match the initial value of gratuityAmountMode. getMenu switches
        // modes once the menu arrives.
        amount.setSelected(true);

        orderNameField.setText(FormManager.getCheckedOutOrder().getName());
        orderNameField.setTitle(Selnoto.getResourceBundle().getString("ORDER_NAME"));
        // The field is read-only, and the pointer-release listener opens the rename flow instead.
        // Being focusable and grabbing pointer events lets it receive those releases.
        orderNameField.setEditable(false);
        orderNameField.setFocusable(true);
        orderNameField.setGrabsPointerEvents(true);
        orderNameField.addPointerReleasedListener(e -> {
            setOrderName();
        });
        // Gives the name and gratuity fields the same height. showGratuityModule resets this when
        // gratuity is hidden.
        setSameHeight(orderNameField, gratuityField);
        p.getAllStyles().setBgColor(0xf7f8fa);
        p.getAllStyles().setBgTransparency(0xff);
        scroller.getAllStyles().setPadding(margin, margin, margin, margin);

        Font font = Utilities.font(Configuration.getSystemButtonFontSize());

        orderIdLabel.getAllStyles().setFont(font);
        time.getAllStyles().setFont(font);
        elapsed.getAllStyles().setFont(font);
        name.getAllStyles().setFont(font);
        seatsLabel.getAllStyles().setFont(font);
        gratuityLabel.getAllStyles().setFont(font);
        requestLabel.getAllStyles().setFont(font);
        requestedLabel.getAllStyles().setFont(font);
        requested.getAllStyles().setFont(font);
        orderId.getAllStyles().setFont(font);
        this.time.getAllStyles().setFont(font);
        this.elapsed.getAllStyles().setFont(font);
        orderNameField.setFont(font);
        gratuityField.setFont(font);
        seatsField.setFont(font);


        orderIdLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        time.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        elapsed.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        seatsLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        requestLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        requestedLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        requested.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        orderId.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        this.time.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        this.elapsed.getAllStyles().setFgColor(Utilities.FONT_COLOR);



        orderIdLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        time.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        elapsed.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        name.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        seatsLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        gratuityLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        requestedLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        requested.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        orderId.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        this.time.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        this.elapsed.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        orderNameField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        gratuityField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        seatsField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);


        orderIdLabel.getAllStyles().setMarginRight(margin/2);
        time.getAllStyles().setMarginRight(margin/2);
        elapsed.getAllStyles().setMarginRight(margin/2);
        name.getAllStyles().setMarginRight(margin/2);
        seatsLabel.getAllStyles().setMarginRight(margin/2);
        gratuityLabel.getAllStyles().setMarginRight(margin/2);
        requestedLabel.getAllStyles().setMarginRight(margin/2);
        orderId.getAllStyles().setMargin(margin / 2, margin/2, margin/2, margin/2);
        this.time.getAllStyles().setMargin(margin / 2, margin/2, margin/2, margin/2);
        this.elapsed.getAllStyles().setMargin(margin / 2, margin/2, margin/2, margin/2);
        requested.getAllStyles().setMargin(margin / 2, margin/2, margin/2, margin/2);
        orderNameField.getAllStyles().setMargin(margin / 2, margin/2, margin/2, margin/2);
        gratuityField.getAllStyles().setMargin(margin / 2, margin/2, margin/2, margin/2);
        seatsField.getAllStyles().setMargin(margin / 2, margin/2, margin/2, margin/2);

        // Gratuity and seats are read-only text boxes. A tap opens a numpad instead.
        gratuityField.setEditable(false);
        seatsField.setEditable(false);

        gratuityField.setFocusable(true);
        gratuityField.setGrabsPointerEvents(true);
        // Chooses the prompt that matches the current gratuity mode.
        gratuityField.addPointerReleasedListener(e -> {
            if(gratuityAmountMode) {
                promptAmount();
            } else {
                promptPercent();
            }
        });


        seatsField.setFocusable(true);
        seatsField.setGrabsPointerEvents(true);
        seatsField.addPointerReleasedListener(e -> {
            // Seeds the numpad with the seat count shown, then sends the new count as an update.
            Numpad.getNumber(Selnoto.getResourceBundle().getString("SEATS"), Long.parseLong(seatsField.getText()), 1, 3, seats -> {
                UpdateOrder updateOrder = new UpdateOrder();
                updateOrder.setSeats(Integer.parseInt(seats));
                // The field changes only when the server accepts the update, so a refused change
                // leaves the old count on screen.
                if (FormManager.updateOrder(updateOrder)) {
                    seatsField.setText(seats);
                }
            });
        });


        requestNow.setOppositeSide(false);
        requestToday.setOppositeSide(false);
        requestFuture.setOppositeSide(false);
        requestNow.getAllStyles().setFont(font);
        requestToday.getAllStyles().setFont(font);
        requestFuture.getAllStyles().setFont(font);
        requestNow.getAllStyles().setMargin(margin/2, margin/2, margin/2, margin/2);
        requestToday.getAllStyles().setMargin(margin/2, margin/2, margin/2, margin/2);
        requestFuture.getAllStyles().setMargin(margin/2, margin/2, margin/2, margin/2);

        // A default only. getMenu selects Today or Future when the order already has a requested
        // time.
        radioButtonGroup.setSelected(requestNow);
        // Every radio change goes through updateRequested, which may ask for confirmation or a
        // customer and undo the selection.
        radioButtonGroup.addActionListener(e -> {
            updateRequested();
        });

        // Builds today's time from both dropdowns, then applies the hour just chosen, and sends
        // it. updateRequestedToday rejects a time that is not in the future.
        todayHours.addListener(o -> {
            Calendar time1 = getTodayCalendar();
            time1.set(Calendar.HOUR_OF_DAY, Integer.parseInt((String) o));
            updateRequestedToday(time1);
        });
        todayMinutes.addListener(o -> {
            Calendar time1 = getTodayCalendar();
            time1.set(Calendar.MINUTE, Integer.parseInt((String) o));
            updateRequestedToday(time1);
        });

        // On desktop one 25% cell plus five 15% cells fill a request row: 25 + 5 × 15 = 100.
        TableLayout.Constraint c25 = new TableLayout.Constraint().wp(25);
        TableLayout.Constraint c15 = new TableLayout.Constraint().wp(15);
        // MOBILE mode: mobile layout
        if(FormManager.getMode() == FormManager.MOBILE) {
            // The first row holds the gratuity field across four columns plus the percent and
            // amount toggles. The second row holds the four presets at 20% each.
            Container container = new Container(new TableLayout(2, 6));
            // A mobile-only font with a different typeface, applied again to the captions below.
            // It overrides the font they were given earlier.
            font = Utilities.font(Configuration.getSystemButtonFontSize(), "MainBlack");
            container.add(new TableLayout.Constraint().hs(4), gratuityField
                    ).add(new TableLayout.Constraint().wp(10), percent
                    ).add(new TableLayout.Constraint().wp(10), amount
                    ).add(new TableLayout.Constraint().wp(20), gratuity0
                    ).add(new TableLayout.Constraint().wp(20), gratuity15
                    ).add(new TableLayout.Constraint().wp(20), gratuity18
                    ).add(new TableLayout.Constraint().wp(20), gratuity20);

            // Five columns: Now and Today each span a full row. Today's row is a 60% blank
            // followed by hour and minute, then Future spans a row, and then the five future
            // dropdowns take 20% each.
            requestContainer.setLayout(new TableLayout(5, 5));
            requestContainer.add(new TableLayout.Constraint().hs(5), requestNow
                    ).add(new TableLayout.Constraint().hs(5), requestToday
                    ).add(new TableLayout.Constraint().wp(60).hs(3), ""
                    ).add(new TableLayout.Constraint().wp(20), todayHours
                    ).add(new TableLayout.Constraint().wp(20), todayMinutes
                    ).add(new TableLayout.Constraint().hs(5), requestFuture
                    ).add(new TableLayout.Constraint().wp(20), futureMonth
                    ).add(new TableLayout.Constraint().wp(20), futureDay
                    ).add(new TableLayout.Constraint().wp(20), futureYear
                    ).add(new TableLayout.Constraint().wp(20), futureHours
                    ).add(new TableLayout.Constraint().wp(20), futureMinutes);


            scroller.setLayout(BoxLayout.y());
            scroller.setScrollableY(true);
            scroller.setScrollVisible(false);
            time.getAllStyles().setMarginTop(margin * 2);
            elapsed.getAllStyles().setMarginTop(margin * 2);
            requestedLabel.getAllStyles().setMarginTop(margin * 2);
            name.getAllStyles().setMarginTop(margin * 2);
            seatsLabel.getAllStyles().setMarginTop(margin * 2);
            gratuityLabel.getAllStyles().setMarginTop(margin * 2);
            requestLabel.getAllStyles().setMarginTop(margin * 2);
            orderIdLabel.getAllStyles().setFont(font);
            time.getAllStyles().setFont(font);
            elapsed.getAllStyles().setFont(font);
            requestedLabel.getAllStyles().setFont(font);
            name.getAllStyles().setFont(font);
            seatsLabel.getAllStyles().setFont(font);
            gratuityLabel.getAllStyles().setFont(font);
            requestLabel.getAllStyles().setFont(font);
            // The order of this list sets the top-to-bottom order of the mobile screen.
            scroller.addAll(orderIdLabel, orderId, time, this.time, elapsed, this.elapsed, requestedLabel, requested,
                    name, orderNameField, seatsLabel, seatsField, gratuityLabel, container, requestLabel, requestContainer);

        } else {
            // Six cells per row: Now has nothing beside it, Today puts hour and minute in the last
            // two cells, and Future fills all five.
            requestContainer.add(c25, requestNow
                    ).add(c15, ""
                    ).add(c15, ""
                    ).add(c15, ""
                    ).add(c15, ""
                    ).add(c15, ""
                    ).add(c25, requestToday
                    ).add(c15, ""
                    ).add(c15, ""
                    ).add(c15, ""
                    ).add(c15, todayHours
                    ).add(c15, todayMinutes
                    ).add(c25, requestFuture
                    ).add(c15, futureMonth
                    ).add(c15, futureDay
                    ).add(c15, futureYear
                    ).add(c15, futureHours
                    ).add(c15, futureMinutes);

            // Each caption sits right-aligned in col1 with its value spanning four columns. The
            // gratuity row adds the two mode toggles, and the next row holds the four presets.
            scroller.add(col1, orderIdLabel).add(col2Span, orderId).add(col3Span, ""
                    ).add(col1, time).add(col2Span, this.time).add(col3Span, ""
                    ).add(col1, elapsed).add(col2Span, this.elapsed).add(col3Span, ""
                    ).add(col1, requestedLabel).add(col2Span, requested).add(col3Span, ""
                    ).add(col1, name).add(col2Span, orderNameField).add(col3Span, ""
                    ).add(col1, seatsLabel).add(col2Span, seatsField).add(col3Span, ""
                    ).add(col1, gratuityLabel).add(col2Span, gratuityField).add(col3, percent).add(col3, amount
                    ).add(col1, "").add(col2, gratuity0).add(col2, gratuity15).add(col2, gratuity18).add(col2, gratuity20).add(col3Span, ""
                    ).add(col1Top, requestLabel).add(new TableLayout.Constraint().hs(6), requestContainer);
        }

        buttonBar.getAllStyles().setMarginBottom(margin);
        p.add(scroller);

        if (swipeButtonTerminalClient != null) {
            // The icon is twice the button font size, converted to pixels, but never less than the
            // configured minimum button height.
            int size = Utilities.ptToPixel(Configuration.getSystemButtonFontSize() * 2);
            PlainButton swipeCredit = new PlainButton(Utilities.getIcon("credit", 0x0890c7,
                    Math.max(Configuration.getMinButtonHeight(), size)));
            // An eighth of the icon size as padding, e.g. 96 px gives 12 px on every side.
            int padding = size / 8;
            swipeCredit.addActionListener(e2 -> swipe());
            swipeCredit.getAllStyles().setBgTransparency(0x0);
            swipeCredit.getAllStyles().setBgColor(0xeceff4);
            swipeCredit.getAllStyles().setBorder(null);
            swipeCredit.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            swipeCredit.getAllStyles().setPadding(padding, padding, padding, padding);
            swipeCredit.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            swipeCredit.getAllStyles().setMarginRight(margin * 3);
            swipeCredit.getPressedStyle().setBgTransparency(0xff);
            // If the button is still shorter than the minimum height, the shortfall is added as
            // left and bottom padding. For example, a minimum of 60 and a preferred height of 48
            // adds 12 px.
            if(swipeCredit.getPreferredH() < Configuration.getMinButtonHeight()) {
                swipeCredit.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - swipeCredit.getPreferredH());
                swipeCredit.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - swipeCredit.getPreferredH());
            }
            p.add(FlowLayout.encloseRight(swipeCredit));
        }
        add(BorderLayout.NORTH, buttonBar);
        add(BorderLayout.CENTER, p);

        // Preselects the today dropdowns with the current time, zero-padded to match the dropdown
        // strings. For example, 9:05 becomes "09" and "05".
        Calendar now = Calendar.getInstance();
        int currentHour = now.get(Calendar.HOUR_OF_DAY);
        int currentMinute = now.get(Calendar.MINUTE);
        String hour = String.valueOf(currentHour).length() == 1 ? "0" + String.valueOf(currentHour) : String.valueOf(currentHour);
        String minute = String.valueOf(currentMinute).length() == 1 ? "0" + String.valueOf(currentMinute) : String.valueOf(currentMinute);
        todayHours.setSelectedByString(hour, false);
        todayMinutes.setSelectedByString(minute, false);
        // Loads the server's view of the order, which may override the defaults set above.
        getMenu();
    }

    /**
     * Dispatches on the selected radio index. Now and Future can return true to mean the change
     * was declined, and then the previous selection is restored. Today never reverts, because a
     * rejected time only refreshes the screen.
     */
    private void updateRequested() {
        int selected = radioButtonGroup.getSelectedIndex();
        boolean revert = false;
        switch(selected) {
            case 0:
                revert = updateRequestedNow();
                break;
            case 1:
                updateRequestedToday(getTodayCalendar());
                break;
            case 2:
                revert = updateRequestedFuture(mdyManager.getCalendar());
                break;
        }
        if(revert) {
            radioButtonGroup.setSelected(prevSelectedRadioButton);
        }
        // Records whatever selection is shown now, whether it is the new one or the restored one.
        prevSelectedRadioButton = radioButtonGroup.getSelectedIndex();
    }

    /**
     * Today's date with the hour and minute from the today dropdowns and the seconds zeroed.
     * Milliseconds are left from the current time. For example, dropdowns 14 and 30 give today at
     * 14:30:00.
     */
    private Calendar getTodayCalendar(){
        Calendar c = Calendar.getInstance();
        String min = todayMinutes.getSelectedString();
        int minute = Integer.parseInt(min);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(todayHours.getSelectedString()));
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c;
    }



    /**
     * Asks for confirmation before firing the order now. On yes it clears the requested time, and
     * on no it returns true so the radio goes back.
     */
    private boolean updateRequestedNow() {
        boolean revert = true;
        boolean confirm = Options.yesNo(Selnoto.getResourceBundle().getString("FUTURE_ORDER"), Selnoto.getResourceBundle().getString("FIRE_ALL_CONFIRM"));
        if(confirm) {
            UpdateOrder updateOrder = new UpdateOrder();
            // A null time alone could not be told apart from an unchanged field, so the update
            // flag marks the clearing as intended.
            updateOrder.setRequested(null);
            updateOrder.setUpdateRequested(true);
            FormManager.updateOrder(updateOrder);
            revert = false;
        }
        return revert;
    }

    /**
     * Sends the time only if it is strictly later than now. Otherwise it shows an error and calls
     * getMenu so the controls return to the order's stored state.
     */
    private void updateRequestedToday(Calendar c) {
        UpdateOrder updateOrder = new UpdateOrder();
        updateOrder.setRequested(c.getTime());
        updateOrder.setUpdateRequested(true);
        if(c.getTime().getTime() > System.currentTimeMillis()) {
            FormManager.updateOrder(updateOrder);
        } else {
            new Notification(Selnoto.getResourceBundle().getString("ERROR"),
                    Selnoto.getResourceBundle().getString("REQUESTED_DATE_IN_PAST")).show();
            getMenu();
        }
    }

    /**
     * Needs a customer first: hasCustomer may open a setup dialog, and cancelling it returns true
     * so the radio reverts. The chosen time must be at or after midnight starting tomorrow. With
     * now at 23:00 on day D, D 23:30 is rejected while D+1 00:00 is accepted.
     */
    private boolean updateRequestedFuture(Calendar c) {
        boolean revert = true;
        UpdateOrder updateOrder = new UpdateOrder();
        if(hasCustomer(updateOrder)) {
            Calendar tomorrow = Calendar.getInstance();
            updateOrder.setRequested(c.getTime());
            updateOrder.setUpdateRequested(true);
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            tomorrow.set(Calendar.HOUR_OF_DAY, 0);
            tomorrow.set(Calendar.MINUTE, 0);
            tomorrow.set(Calendar.SECOND, 0);
            tomorrow.set(Calendar.MILLISECOND, 0);
            // An earlier date shows an error and reloads, and the customer collected above is not
            // sent in that case.
            if(c.getTime().getTime() < tomorrow.getTime().getTime()) {
                new Notification(Selnoto.getResourceBundle().getString("ERROR"),
                        Selnoto.getResourceBundle().getString("FUTURE_DATE_BEYOND_TODAY")).show();
                getMenu();
            } else if (FormManager.updateOrder(updateOrder)) {
                getMenu();
            }
            revert = false;
        }
        return revert;
    }

    /**
     * Returns true when the order already has a customer or the setup dialog returns one. A new
     * customer is only placed on the caller's UpdateOrder and is not sent here. For the four
     * delivery and catering types, a map is shown first when the store has a GOOGLE_API_KEY.
     */
    private boolean hasCustomer(UpdateOrder updateOrder) {
        boolean hasCustomer = true;
        Customer current = FormManager.getCheckedOutOrder().getCustomer();
        if(current == null) {
            Customer customer;
            if(FormManager.getMode() == FormManager.MOBILE) {
                customer = CustomerSetup.show();
            } else {
                customer = com.selnoto.one.ui.CustomerSetup.show();
            }
            if(customer != null) {
                int type = FormManager.getCheckedOutOrder().getType();
                // delivery order types
                boolean isDelivery = type == CustomerOrder.TYPE_DELIVERY || type == CustomerOrder.TYPE_ONLINE_DELIVERY ||
                        type == CustomerOrder.TYPE_CATERING || type == CustomerOrder.TYPE_ONLINE_CATERING;
                if (isDelivery && Manager.getStore().getParam("GOOGLE_API_KEY") != null) {
                    GetMap.show(Utilities.getDeliveryChargeLabel(), customer);
                }
                updateOrder.setCustomer(customer);
            } else {
                hasCustomer = false;
            }
        }
        return hasCustomer;
    }

    /**
     * Shows a swipe modal, reads card data from the terminal, posts it as JSON to the server's
     * customer-by-card lookup, and attaches the returned customer through setCustomer. A missing
     * card, a failed status or any exception leaves the order unchanged, and the modal is disposed
     * on every path.
     */
    private void swipe() {
        TerminalClient swipeButtonTerminalClient = Utilities.getSwipeButtonTerminalClient();
        if (swipeButtonTerminalClient != null) {
            AsyncModal modal = AsyncModal.swipe(swipeButtonTerminalClient);
            try {
                // Holder for the card data, because the blocking lambda can only write to an
                // effectively final object.
                final ResponseEventMessage em = new ResponseEventMessage();
                // invokeAndBlock runs the blocking terminal read off the UI thread while the modal
                // keeps repainting. A failed read is logged and leaves the holder empty.
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        em.setMappable(swipeButtonTerminalClient.getPaymentCardData());
                    } catch (Exception e) {
                        Log.e(e);
                    }
                });
                PaymentCardData cardData = (PaymentCardData) em.getMappable();
                if (cardData != null) {
                    Store store = Manager.getStore();
                    int connectionTimeout = Configuration.getSocketConnectTimeout();
                    int timeout = Configuration.getSocketReadTimeout();
                    ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                    // Authenticates with the store id and the device id as basic-auth credentials,
                    // and sends the card data serialized by the default mapper.
                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/customer/byCardData").
                            timeout(connectionTimeout).readTimeout(timeout).
                            body(mapper.writeValueAsString(cardData)).
                            basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectionTimeout, timeout);

                    if (result.getStatus().isSuccess()) {
                        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
                        // The response text is parsed into a map and turned into a Customer by the
                        // mapping factory.
                        Map map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                        setCustomer(mappingFactory.create(Customer.class, map));
                    }
                }
            } catch (Exception e) {
                Log.e(e);

            } finally {
                if (modal != null) {
                    modal.dispose();
                }
            }
        }
    }

    /**
     * Hides or shows every gratuity widget together. When shown, the name and gratuity fields are
     * paired for equal height again, and when hidden only gratuityField is passed.
     */
    private void showGratuityModule(boolean show) {
        gratuityLabel.setHidden(!show);
        gratuityField.setHidden(!show);
        percent.setHidden(!show);
        amount.setHidden(!show);
        gratuity0.setHidden(!show);
        gratuity15.setHidden(!show);
        gratuity18.setHidden(!show);
        gratuity20.setHidden(!show);
        if(show) {
            setSameHeight(orderNameField, gratuityField);
        } else {
            setSameHeight(gratuityField);
        }
    }

    /**
     * Does nothing without a checked-out order. It makes a blocking request for the order's
     * properties menu, and a reply that is not an OrderPropertiesMenu leaves the screen as it was.
     * Any exception is logged rather than raised.
     */
    private void getMenu() {
        Order order = FormManager.getCheckedOutOrder();
        if(order == null) {
            return;
        }
        try {
            ResponseEventMessage em = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/properties");
            if(em != null && em.getMappable() instanceof OrderPropertiesMenu) {
                orderPropertiesMenu = (OrderPropertiesMenu) em.getMappable();
                // Rebuilds the whole bar on each call. Each button captures its own Button model
                // for processButton.
                ArrayList<SelnotoButton> arrayList = new ArrayList<SelnotoButton>();
                int menuSize = Configuration.getSystemButtonFontSize();
                for(Mappable m : orderPropertiesMenu.getMenu()) {
                    Button button = (Button) m;
                    SelnotoButton selnotoButton = new SelnotoButton(button, menuSize);
                    selnotoButton.addActionListener(e ->  {
                        processButton(button);
                    });
                    arrayList.add(selnotoButton);
                }
                buttonBar.setButtons(arrayList);

                Store store = Manager.getStore();
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d yyyy h:mm:ss aa");
                Date created = orderPropertiesMenu.getCreated();
                // Milliseconds since the order was created, shown as elapsed time.
                long diff = System.currentTimeMillis() - created.getTime();
                // New orders and an id of -1 have no order id to show.
                boolean isOrderIdVisible = !orderPropertiesMenu.isNewOrder() && orderPropertiesMenu.getId() != -1;
                // The request controls appear for a new order when the store allows future orders,
                // or when the order already has a requested time later than now.
                boolean isRequestedVisible = (orderPropertiesMenu.isNewOrder() && orderPropertiesMenu.isFutureOrders()) ||
                        (order.getRequested() != null && order.getRequested().getTime() > System.currentTimeMillis());
                // && binds tighter than ||, so each store parameter applies only to its own order
                // type. Dine-in shows seats whenever seats are not calculated.
                boolean isSeatsVisible = !Configuration.calculateSeats(store) && (order.getType() == CustomerOrder.TYPE_DINE_IN ||
                        order.getType() == CustomerOrder.TYPE_TAKE_OUT && Boolean.parseBoolean(store.getParam("TAKE_OUT_SET_SEATS"))||
                        order.getType() == CustomerOrder.TYPE_DELIVERY && Boolean.parseBoolean(store.getParam("DELIVERY_SET_SEATS")));
                // Midnight at the start of tomorrow, the boundary between Today and Future.
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.setTime(new Date());
                tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                tomorrow.set(Calendar.HOUR_OF_DAY, 0);
                tomorrow.set(Calendar.MINUTE, 0);
                tomorrow.set(Calendar.SECOND, 0);
                tomorrow.set(Calendar.MILLISECOND, 0);
                // The future row appears for a new order that shows request controls, or for a
                // requested time after tomorrow's midnight. An existing order requested for later
                // today shows Now and Today but not Future.
                boolean isFutureVisible = (isRequestedVisible && orderPropertiesMenu.isNewOrder()) ||
                        (order.getRequested() != null && order.getRequested().getTime() > tomorrow.getTime().getTime());

                orderIdLabel.setHidden(!isOrderIdVisible);
                orderId.setHidden(!isOrderIdVisible);
                seatsLabel.setHidden(!isSeatsVisible);
                seatsField.setHidden(!isSeatsVisible);
                requestLabel.setHidden(!isRequestedVisible);
                requestContainer.setHidden(!isRequestedVisible);
                requestFuture.setHidden(!isFutureVisible);
                futureMonth.setHidden(!isFutureVisible);
                futureDay.setHidden(!isFutureVisible);
                futureYear.setHidden(!isFutureVisible);
                futureHours.setHidden(!isFutureVisible);
                futureMinutes.setHidden(!isFutureVisible);

                // Refreshes every value from the menu and the order, whether or not its row is
                // visible.
                seatsField.setText(String.valueOf(orderPropertiesMenu.getSeats()));
                orderNameField.setText(order.getName());
                orderId.setText(String.valueOf(orderPropertiesMenu.getId()));
                elapsed.setText(DateUtils.formatElapsed(diff, false, false));
                time.setText(sdf.format(created));

                // A percentage gratuity is held in hundredths of a percent, matching
                // setGratuityPercent's scaling, so it is divided by 100 for display. Otherwise it
                // is shown as currency.
                if(orderPropertiesMenu.isGratuityModule()) {
                    showGratuityModule(true);
                    if(orderPropertiesMenu.isGratuityPercentage()) {
                        percentMode();
                        gratuityField.setText(String.valueOf(orderPropertiesMenu.getGratuity() / 100));
                    } else {
                        amountMode();
                        gratuityField.setText(Formatter.formatCurrency(orderPropertiesMenu.getGratuity()));
                    }
                } else {
                    showGratuityModule(false);
                }

                // The requested row is shown only when the menu carries a requested time.
                requestedLabel.setHidden(orderPropertiesMenu.getRequested() == null);
                requested.setHidden(orderPropertiesMenu.getRequested() == null);
                // Selects Today when the requested date is the current calendar day, setting the
                // hour and minute dropdowns; for example, today at 9:05 selects "09" and "05". Any
                // other day selects Future and loads the date into the future manager.
                // prevSelectedRadioButton is updated in both branches so that a later refusal
                // reverts to the server's choice.
                if(orderPropertiesMenu.getRequested() != null) {
                    Calendar requestedCalendar = Calendar.getInstance();
                    Calendar todayCalendar = Calendar.getInstance();
                    requested.setText(sdf.format(orderPropertiesMenu.getRequested()));
                    requestedCalendar.setTime(orderPropertiesMenu.getRequested());
                    int requestedYear = requestedCalendar.get(Calendar.YEAR);
                    int requestedMonth = requestedCalendar.get(Calendar.MONTH);
                    int requestedDay = requestedCalendar.get(Calendar.DAY_OF_MONTH);
                    int requestedHour = requestedCalendar.get(Calendar.HOUR_OF_DAY);
                    int requestedMinute = requestedCalendar.get(Calendar.MINUTE);
                    int todayYear = todayCalendar.get(Calendar.YEAR);
                    int todayMonth = todayCalendar.get(Calendar.MONTH);
                    int todayDay = todayCalendar.get(Calendar.DAY_OF_MONTH);
                    String hour = String.valueOf(requestedHour).length() == 1 ? "0" + String.valueOf(requestedHour) : String.valueOf(requestedHour);
                    String minute = String.valueOf(requestedMinute).length() == 1 ? "0" + String.valueOf(requestedMinute) : String.valueOf(requestedMinute);

                    if(requestedYear == todayYear && requestedMonth == todayMonth &&
                            requestedDay == todayDay) {
                        radioButtonGroup.setSelected(requestToday);
                        prevSelectedRadioButton = 1;
                        todayHours.setSelectedByString(hour, false);
                        todayMinutes.setSelectedByString(minute, false);
                    } else {
                        radioButtonGroup.setSelected(requestFuture);
                        prevSelectedRadioButton = 2;
                        mdyManager.set(requestedYear, requestedMonth,
                                requestedDay, requestedHour, requestedMinute);
                    }
                } else {
                    radioButtonGroup.setSelected(requestNow);
                    prevSelectedRadioButton = 0;
                }
                // Needed after the visibility changes so the layout closes or opens the hidden
                // rows.
                revalidate();
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * Seeds the numpad with the current percent. In amount mode it comes from the menu, divided by
     * 100 and floored, so 1850 gives 18. In percent mode it is parsed from the field.
     */
    private void promptPercent() {
        Numpad.getNumber(Selnoto.getResourceBundle().getString("GRATUITY"),
                (gratuityAmountMode ? (long) Math.floor(orderPropertiesMenu.getCurrentGratuityPercentage()/100) :
                        Long.parseLong(gratuityField.getText())), 1, 3, percent -> setGratuityPercent(Integer.parseInt(percent)));

    }

    /**
     * Seeds the numpad with the order's current gratuity amount and sends the entered value as a
     * long.
     */
    private void promptAmount() {
        Numpad.getAmount(Selnoto.getResourceBundle().getString("GRATUITY"),
                FormManager.getCheckedOutOrder().getGratuity(), amount -> setGratuity(Long.parseLong(amount)));
    }

    /**
     * The mode flag and the two toggle buttons change together, so the field and its prompt stay
     * in step.
     */
    private void percentMode() {
        gratuityAmountMode = false;
        percent.setSelected(true);
        amount.setSelected(false);
    }

    private void amountMode() {
        gratuityAmountMode = true;
        percent.setSelected(false);
        amount.setSelected(true);
    }

    /**
     * Scales a whole percent to hundredths, so 20 becomes 2000, and compares it with the current
     * percentage. A raise needs the INC_GRATUITY grant, and without it an error names the current
     * gratuity. A drop or an equal value needs no grant. The minimum seat count is set to 0, and
     * the field is updated before the server responds.
     */
    private void setGratuityPercent(int percent) {
        percent *= 100;
        if(percent > orderPropertiesMenu.getCurrentGratuityPercentage()) {
            if(FormManager.isGranted("INC_GRATUITY") == null) {
                String[] gratuityStr = {Utilities.formatCurrency(FormManager.getCheckedOutOrder().getGratuity())};
                new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("EXCEEDED_ORIGINAL_GRATUITY", gratuityStr)).show();
                return;
            }
        }
        percentMode();
        UpdateOrder updateOrder = new UpdateOrder();
        updateOrder.setGratuityPercentage(percent);
        updateOrder.setGratuityMinSeats(0);
        gratuityField.setText(String.valueOf(percent / 100));
        FormManager.updateOrder(updateOrder);
    }

    /**
     * An amount above the order's current gratuity needs the INC_GRATUITY grant, and equal or
     * lower amounts pass. The minimum amount is set to 0 in the same update.
     */
    private void setGratuity(long gratuity) {
        if(gratuity > FormManager.getCheckedOutOrder().getGratuity() &&
                FormManager.isGranted("INC_GRATUITY") == null) {
            String[] gratuityStr = {Utilities.formatCurrency(FormManager.getCheckedOutOrder().getGratuity())};
            new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("EXCEEDED_ORIGINAL_GRATUITY", gratuityStr)).show();
            return;
        }
        amountMode();
        UpdateOrder updateOrder = new UpdateOrder();
        updateOrder.setGratuityMinAmount(0L);
        updateOrder.setGratuityAmount(gratuity);
        FormManager.updateOrder(updateOrder);
    }

    /**
     * Renaming needs the RENAME_ORDER grant, and a null result stops here. Without the device
     * keyboard, a text prompt collects the name and the field updates only on success. With it,
     * the field becomes editable once, and its action listener sends non-empty names. The
     * isEditable guard means that listener is attached only one time.
     */
    private void setOrderName() {
        if(user == null) {
            user = FormManager.isGranted("RENAME_ORDER");
        }
        if (user != null) {
            if (!SelnotoInput.useDeviceKeyboard()) {
                String n = Utilities.getText(Selnoto.getResourceBundle().getString("ORDER_NAME"), orderNameField.getText(), 1, 100, true, false);
                if (n != null) {
                    UpdateOrder updateOrder = new UpdateOrder();
                    updateOrder.setName(n);
                    if (FormManager.updateOrder(updateOrder, Manager.getUser() == user ? null : user)) {
                        orderNameField.setText(n);
                    }
                }
            } else {
                if(!orderNameField.isEditable()) {
                    orderNameField.setEditable(true);
                    orderNameField.addActionListener(e -> {
                        String n = orderNameField.getText();
                        if(n != null && !n.isEmpty()) {
                            UpdateOrder updateOrder = new UpdateOrder();
                            updateOrder.setName(n);
                            FormManager.updateOrder(updateOrder, Manager.getUser() == user ? null : user);
                        }
                    });
                }
            }
        }
    }

    /**
     * Routes a bar button by its action string. DELIVERY_CHARGE and GET_MAP both open the
     * delivery-charge flow, and unknown actions do nothing.
     */
    private void processButton(Button button) {
        switch(button.getAction()) {
            case "CUSTOMER":
                openCustomerModal();
                break;
            case "COMPLIMENTARY_BTN":
                openComplimentaryModal(button);
                break;
            case "DISCOUNT_BTN":
                openDiscountModal(button);
                break;
            case "TAX_EXEMPTION":
                openTaxExemptionModal(button);
                break;
            case "VOID":
                voidOrder(button);
                break;
            case "LOYALTY":
                loyalty();
                break;
            case "DELIVERY_CHARGE":
                setDeliveryCharge();
                break;
            case "GET_MAP":
                setDeliveryCharge();
                break;
            case "GET_DIRECTIONS":
                Utilities.openExternalUrl(button.getLabel(), button.getUrl());
                break;
        }
    }

    /**
     * Sends the message and waits for a reply. It returns true only when the reply is an Order or
     * a SelectionMenu carrying an order, and that order is applied. A Status asking for an amount
     * or a customer prompts for it, resends the message recursively and still returns false,
     * whatever the resend does. Exceptions are logged and give false.
     */
    private boolean handleRequest(UIRequestEventMessage message) {
        boolean handled = false;
        try {
            ResponseEventMessage em =  FormManager.WSSERVICE.sendMessageAndWait(message, true);
            if(em != null) {
                Mappable o = em.getMappable();
                if(o instanceof SelectionMenu) {
                    SelectionMenu menu = (SelectionMenu) o;
                    if(menu.getMessage() != null) {
                        Container c = BorderLayout.centerAbsolute(new Label(menu.getMessage()));
                        new Modal("Error", c).show();
                    }
                    if(menu.getOrder() == null) {
                        return handled;
                    }
                    FormManager.setOrder(menu.getOrder());
                } else if(o instanceof Order) {
                    FormManager.setOrder(((Order) o));
                } else if(o instanceof Status) {
                    Status status = (Status) o;
                    Mappable mappable = status.getStatus();
                    if(mappable != null && mappable instanceof MappableMap) {
                        MappableMap mappableMap = (MappableMap) mappable;
                        Map map = mappableMap.getMap();
                        if(map.get("promptForAmount") != null) {
                            // The amount may not exceed subtotal plus discount. For example, 1000
                            // + 200 accepts up to 1200, and a larger or cancelled entry drops the
                            // request.
                            Long amount = Numpad.getAmount(Selnoto.getResourceBundle().getString("AMOUNT"), 0L);
                            if(amount != null && amount <= FormManager.getCheckedOutOrder().getSubTotal() + FormManager.getCheckedOutOrder().getDiscount()) {
                                Mappable mappable2 = message.getMappable();
                                if(mappable2 instanceof MappableMap) {
                                    ((MappableMap) mappable2).getMap().put("amount", String.valueOf(amount));
                                    handleRequest(message);
                                }
                            }
                            return handled;

                        } else if(map.get("promptForCustomer") != null) {
                            // The order must accept the chosen customer before the request is
                            // resent.
                            SearchCustomer.CustomerInfo customerInfo = SearchCustomer.show();
                            Customer customer = customerInfo.getCustomer();
                            if(customer != null) {
                                UpdateOrder updateOrder = new UpdateOrder();
                                updateOrder.setCustomer(customer);
                                if(FormManager.updateOrder(updateOrder)) {
                                    handleRequest(message);
                                }
                            }
                            return handled;
                        }
                    }
                    return handled;
                } else {
                    return handled;
                }
                // Reached only after one of the two branches above has applied the order.
                handled = true;
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return handled;
    }


    /**
     * The dialog returns null when cancelled, and then nothing is sent.
     */
    private void openComplimentaryModal(Button button) {
        UIRequestEventMessage m = Complimentary.show(button.getBackgroundColor(), button.getFontColor());
        if(m != null) {
            handleRequest(mapSelectionsOnMsg(m));
        }
    }

    /**
     * The discount dialog sends each result through handleRequest with the current selections
     * attached.
     */
    private void openDiscountModal(Button button) {
        SelectDiscount p = new SelectDiscount(button.getBackgroundColor(), button.getFontColor(),
                m -> handleRequest(mapSelectionsOnMsg(m)));
        new Modal(button.getLabel(), p).show();
    }

    /**
     * Without the TAX_EXEMPTION grant nothing is shown.
     */
    private void openTaxExemptionModal(Button button) {
        if(FormManager.isGranted("TAX_EXEMPTION") != null) {
            TaxExemption p = new TaxExemption(mapSelectionsOnMsg(button.getRequestEventMessage()),
                    m -> handleRequest(m));
            new Modal(button.getLabel(), p).show();
        }
    }

    /**
     * Returns to the order screen only when the void request came back as an applied order.
     */
    private void voidOrder(Button button) {
        if(Options.yesNo(Selnoto.getResourceBundle().getString("VOID_ORDER"),
                Selnoto.getResourceBundle().getString("VOID_ORDER_CONFIRM"))) {
            if(handleRequest(mapSelectionsOnMsg(button.getRequestEventMessage()))) {
                FormManager.orderScreen();
            }
        }
    }

    /**
     * Without a customer this only searches for one and attaches it, and loyalty is not shown
     * until the next tap. An id of -1 also skips the loyalty view.
     */
    private void loyalty() {
        if(FormManager.getCheckedOutOrder().getCustomer() == null) {
            SearchCustomer.CustomerInfo customerInfo = SearchCustomer.show();
            Customer customer = customerInfo.getCustomer();
            if(customer != null) {
                UpdateOrder updateOrder = new UpdateOrder();
                updateOrder.setCustomer(customer);
                FormManager.updateOrder(updateOrder);
            }
        } else {
            long customerId = FormManager.getCheckedOutOrder().getCustomer().getId();
            if(customerId != -1) {
                Loyalty.show(customerId);
            }
        }
    }

    /**
     * Shows any message for an existing customer first, then opens the setup dialog prefilled with
     * that customer. Cancelling gives null, which setCustomer ignores.
     */
    private void openCustomerModal() {
        if (FormManager.getCheckedOutOrder().getCustomer() != null) {
            FormManager.checkMessage(FormManager.getCheckedOutOrder().getCustomer());
        }
        setCustomer(FormManager.getMode() == FormManager.MOBILE ?
                CustomerSetup.show(FormManager.getCheckedOutOrder().getCustomer()) :
                com.selnoto.one.ui.CustomerSetup.show(FormManager.getCheckedOutOrder().getCustomer()));
    }

    /**
     * Attaches the customer to the order and replaces the whole screen with a new order screen and
     * a new properties panel. On mobile, the screen size is passed as the button bar width. A
     * delivery-type order with a map key shows the map first.
     */
    public void setCustomer(Customer customer) {
        if (customer != null) {
            UpdateOrder updateOrder = new UpdateOrder();
            Order order = FormManager.getCheckedOutOrder();
            // delivery order types
            boolean isDelivery = order.getType() == CustomerOrder.TYPE_DELIVERY || order.getType() == CustomerOrder.TYPE_ONLINE_DELIVERY ||
                    order.getType() == CustomerOrder.TYPE_CATERING || order.getType() == CustomerOrder.TYPE_ONLINE_CATERING;
            if (isDelivery && Manager.getStore().getParam("GOOGLE_API_KEY") != null) {
                GetMap.show(Utilities.getDeliveryChargeLabel(), customer);
            }
            updateOrder.setCustomer(customer);
            FormManager.updateOrder(updateOrder);

            if(FormManager.getMode() == FormManager.MOBILE) {
                FormManager.show(new com.selnoto.one.ui.mobile.OrderScreen(
                        new OrderProperties(com.selnoto.one.ui.mobile.OrderScreen.getScreenSize())));
            } else {
                FormManager.show(new OrderScreen(new OrderProperties()));
            }
        }
    }

    /**
     * Without a map key, or with the browser disabled, it asks for an amount prefilled from the
     * store's DELIVERY_CHARGE or 0, sends it, and applies the order the server returns. Otherwise
     * it opens the map with a delivery or map title. Both paths end on the order screen.
     */
    private void setDeliveryCharge() {
        if(Manager.getStore().getParam("GOOGLE_API_KEY") == null || Configuration.disableBrowser()) {
                String charge = Manager.getStore().getParam("DELIVERY_CHARGE");
                Long amount = Numpad.getAmount(Utilities.getDeliveryChargeLabel(), charge != null ? Long.parseLong(charge) : 0L);
                if (amount != null) {
                    try {
                        ResponseEventMessage em = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/deliveryCharge/" + amount);
                        if (em.getMappable() instanceof Order) {
                            FormManager.setOrder((Order) em.getMappable());
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
        } else {
            GetMap.show(GetMap.isDelivery(FormManager.getCheckedOutOrder()) ?
                            Utilities.getDeliveryChargeLabel() :
                            Selnoto.getResourceBundle().getString("GET_MAP"));

        }
        FormManager.orderScreen();
    }

    /**
     * A message with no payload is copied into a new message with the same method and URL and a
     * fresh map. A message that has one has its MappableMap changed in place. Either way
     * "selections" is set to the flattened remote ids of every selection on the order.
     */
    private UIRequestEventMessage mapSelectionsOnMsg(UIRequestEventMessage message) {
        UIRequestEventMessage requestEventMessage;
        Map<String, Object> map;
        MappableMap mappableMap;
        if(message.getMappable() == null) {
            requestEventMessage = new UIRequestEventMessage(message.getMethod(), message.getUrl());
            map = new HashMap<String, Object>();
            mappableMap = new MappableMap(map);
        } else {
            requestEventMessage = message;
            mappableMap = (MappableMap) requestEventMessage.getMappable();
            map = mappableMap.getMap();
        }
        ArrayList<String> selections = getIds(FormManager.getCheckedOutOrder().getSelections());
        map.put("selections", selections);
        requestEventMessage.setMappable(mappableMap);
        return requestEventMessage;
    }

    /**
     * Flattens the selection tree depth-first, with parents before children. A with children B and
     * C, where B holds D, gives A, B, D, C. A null list gives an empty result.
     */
    private ArrayList<String> getIds(ArrayList<Selection> selections) {
        ArrayList<String> selections2 = new ArrayList<String>();
        if(selections != null) {
            for (Selection selection : selections) {
                selections2.add(selection.getRemoteId());
                selections2.addAll(getIds(selection.getSelections()));
            }
        }
        return selections2;
    }

    /**
     * Acts only when ORDER_PROPS_AUTO_CUSTOMER_SEARCH is true and the message carries a Customer.
     * callSerially moves setCustomer onto the UI thread.
     */
    @Override
    public void fireEvent(EventMessage message) {
        if(Boolean.parseBoolean(Manager.getStore().getParam("ORDER_PROPS_AUTO_CUSTOMER_SEARCH")) &&
                message.getMappable() instanceof Customer) {
            Display.getInstance().callSerially(() -> {
                setCustomer((Customer) message.getMappable());
            });
        }
    }

    /**
     * Registers for order changes and service events while the panel is on screen, and switches
     * the card reader to customer mode.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        FormManager.addOrderListener(this);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CUSTOMER);
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    /**
     * Unregisters both listeners so a panel replaced by setCustomer stops refreshing. The card
     * reader mode is not changed here.
     */
    @Override
    protected void deinitialize() {
        FormManager.removeOrderListener(this);
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    /**
     * Refreshes only for the order that is checked out, matched by remote id. Updates to other
     * orders are ignored.
     */
    @Override
    public void orderChanged(Order order) {
        if(FormManager.getCheckedOutOrder() != null && order != null &&
                order.getRemoteId().equals(FormManager.getCheckedOutOrder().getRemoteId())) {
            getMenu();
        }
    }
}
