/*
 * Builds a scrollable customer edit form with a grid of action buttons, fills it from a Customer
 * and copies the edits back on save, directions, map or other actions. setCustomer pushes a
 * customer's values into the input widgets and records it as the current customer.
 * updateCustomerFromFields does the reverse before any step that needs fresh values. Listeners on
 * the email and card number inputs keep the send and print buttons enabled only when those values
 * are usable. The static show methods open the form blocking and return whatever customer it holds
 * when it closes.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.table.TableLayout;
import com.codename1.util.regex.StringReader;
import com.selnoto.IntegrationManager;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.CustomerSetupAdapter;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.Dropdown;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.MonthDropdown;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.one.ui.SearchCustomer;
import com.selnoto.terminal.TerminalClient;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.rest.internal.ui.OrderRest;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Owns every input widget as a final field, so getContainer can place them and setCustomer,
 * updateCustomerFromFields and enableDisableFields can reach the same instances later.
 */
public class CustomerSetup extends CustomerSetupAdapter {
    private final int margin = Utilities.getMargin();
    private final Font font = Utilities.font(Configuration.getFontSize());
    private final SelnotoInput nameInput = new SelnotoInput(TextArea.INITIAL_CAPS_WORD);
    private final SelnotoInput firstNameInput = new SelnotoInput(TextArea.INITIAL_CAPS_WORD);
    private final SelnotoInput middleNameInput = new SelnotoInput(TextArea.UPPERCASE);
    private final SelnotoInput lastNameInput = new SelnotoInput(TextArea.INITIAL_CAPS_WORD);
    private final SelnotoInput descInput = new SelnotoInput(TextArea.INITIAL_CAPS_SENTENCE);
    private final SelnotoInput addressInput = new SelnotoInput(TextArea.INITIAL_CAPS_SENTENCE);
    /**
     * City, state and zip start with the store's own values, so a new customer defaults to the
     * store's location until edited.
     */
    private final SelnotoInput cityInput = new SelnotoInput(TextArea.INITIAL_CAPS_SENTENCE, Manager.getStore().getCity());
    private final SelnotoInput stateInput = new SelnotoInput(TextArea.UPPERCASE, Manager.getStore().getState());
    private final SelnotoInput zipInput = new SelnotoInput(SelnotoInput.STRING, Manager.getStore().getPostalCode());
    private final SelnotoInput emailInput = new SelnotoInput(TextArea.EMAILADDR);
    private final Dropdown dayInput = Dropdown.getDay();
    private final MonthDropdown monthInput = Dropdown.getMonth();
    /**
     * Years run from 1900 through the current calendar year, read once when the form is built.
     */
    private final Dropdown yearInput = Dropdown.getNumber(1900, Calendar.getInstance().get(Calendar.YEAR));

    /**
     * Both phone inputs carry their resource label as a hint, beside the labels getContainer
     * places above them.
     */
    private final SelnotoInput homeInput = new SelnotoInput(TextArea.PHONENUMBER, "", Selnoto.getResourceBundle().getString("HOME_NUMBER"), null, null);
    private final SelnotoInput cellInput = new SelnotoInput(TextArea.PHONENUMBER, "", Selnoto.getResourceBundle().getString("CELL_NUMBER"), null, null);
    /**
     * Never typed into directly: getContainer makes it read-only and opens track entry on tap, and
     * setTrackDataEmpty only ever shows blank or a fixed mask.
     */
    private final SelnotoInput trackDataInput = new SelnotoInput();
    private final SelnotoInput numberInput = new SelnotoInput(SelnotoInput.NUMBER, "", Selnoto.getResourceBundle().getString("NUMBER"), 0, 25);
    
    private Runnable closeCallback;
    
    private final SelnotoButton directions = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("GET_DIRECTIONS").toUpperCase()).setBgColor(0x0890c7).addActionListener((event) -> getDirections()).build();
    private final SelnotoButton clearButton = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("CLEAR")).setBgColor(0xd5305a).setFont(font).setMargin(margin / 2, margin / 2, 0, margin / 2).addActionListener((event) -> clearTrackData()).build();
    private final SelnotoButton emailCustomerCard = new SelnotoButton.Builder().setBgColor(0x0890c7).setIcon("send").setFont(font).setMargin(margin / 2, margin / 2, 0, margin / 2).addActionListener((event) -> emailCustomerCard()).setIconScalar(1.2f).build();
    private final SelnotoButton printCustomerCard = new SelnotoButton.Builder().setBgColor(0x48c0b9).setIcon("print").setFont(font).setMargin(margin / 2, margin / 2, 0, margin / 2).setIconScalar(1.2f).addActionListener((event) -> printCustomerCard()).build();
    
    private final SelnotoButton getMap = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("GET_MAP").toUpperCase()).setBgColor(0x0890c7).addActionListener((event) -> getMap()).build();

    private final SelnotoButton loyalty = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("LOYALTY").toUpperCase()).setBgColor(0x0890c7).addActionListener((event) -> loyalty()).build();
    private final SelnotoButton search = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("SEARCH").toUpperCase()).setBgColor(0x0890c7).addActionListener((event) -> search()).build();
    /**
     * Starts with a count of zero; setCustomer rewrites the count and enables the button only when
     * the customer has orders.
     */
    private final SelnotoButton orders = new SelnotoButton.Builder().setIcon("orders").setText(Selnoto.getResourceBundle().getString("ORDERS").toUpperCase() + " (0)").addActionListener((event) -> orders()).build();

    /**
     * Builds the full layout, and leaves the orders button disabled until setCustomer supplies a
     * customer with at least one order.
     */
    public CustomerSetup() {
        super(new BorderLayout());
        Container container = getContainer();
        container.setSafeArea(true);
        orders.setEnabled(false);
        add(BorderLayout.CENTER, container);

    }

    /**
     * A null customer skips setCustomer, leaving the widgets at their field defaults.
     */
    public CustomerSetup(Customer customer) {
        this();
        if(customer != null) {
            setCustomer(customer);
        }
    }

    /**
     * Each percentage set sums to one hundred per table row: 40+20+40 for the name and city rows,
     * 50+13+17+20 for the email and date row, 50+50 for phones and 40+60 for the track row. The
     * constraint objects are reused across rows, and each add call takes cells left to right, top
     * to bottom, so labels fill the first row and inputs the second.
     */
    private Container getContainer() {
        TableLayout.Constraint col40a = new TableLayout.Constraint().wp(40);
        TableLayout.Constraint col20a = new TableLayout.Constraint().wp(20);
        TableLayout.Constraint col40b = new TableLayout.Constraint().wp(40);
        TableLayout.Constraint col50 = new TableLayout.Constraint().wp(50);
        TableLayout.Constraint rs3 = new TableLayout.Constraint().hs(3);
        TableLayout.Constraint col13 = new TableLayout.Constraint().wp(13);
        TableLayout.Constraint col17 = new TableLayout.Constraint().wp(17);
        TableLayout.Constraint col20b = new TableLayout.Constraint().wp(20);
        TableLayout.Constraint col40c = new TableLayout.Constraint().wp(40);
        TableLayout.Constraint col15 = new TableLayout.Constraint().wp(15);
        TableLayout.Constraint col60 = new TableLayout.Constraint().wp(60);

        Container container = new Container(new BorderLayout());
        Container lc = new Container(new LayeredLayout());
        Container buttonBar;
        Container content = new Container(BoxLayout.y());
        Container nameBar = new Container(new TableLayout(2, 3));
        Container cityBar = new Container(new TableLayout(2, 3));
        Container emailBar = new Container(new TableLayout(2, 4));
        Container phoneBar = new Container(new TableLayout(2, 2));
        Container trackBar = new Container(new TableLayout(2, 2));
        Container buttons = new Container();
        java.util.List<Component> buttonList = new ArrayList<>();
        Divider divider = new Divider(margin / 4);
        Label customerLabel = new Label(Selnoto.getResourceBundle().getString("CUSTOMER").toUpperCase());
        Label nameLabel = new Label(Selnoto.getResourceBundle().getString("NAME"));
        Label firstNameLabel = new Label(Selnoto.getResourceBundle().getString("FIRST_NAME"));
        Label middleNameLabel = new Label(Selnoto.getResourceBundle().getString("MIDDLE_INITIAL"));
        Label lastNameLabel = new Label(Selnoto.getResourceBundle().getString("LAST_NAME"));
        Label descLabel = new Label(Selnoto.getResourceBundle().getString("DESCRIPTION"));
        Label addressLabel = new Label(Selnoto.getResourceBundle().getString("ADDRESS"));
        Label cityLabel = new Label(Selnoto.getResourceBundle().getString("CITY"));
        Label stateLabel = new Label(Selnoto.getResourceBundle().getString("STATE"));
        Label zipLabel = new Label(Selnoto.getResourceBundle().getString("ZIP"));
        Label emailLabel = new Label(Selnoto.getResourceBundle().getString("EMAIL_ADDRESS"));
        Label dateLabel = new Label(Selnoto.getResourceBundle().getString("DATE_OF_BIRTH"));
        Label homeLabel = new Label(Selnoto.getResourceBundle().getString("HOME_NUMBER"));
        Label cellLabel = new Label(Selnoto.getResourceBundle().getString("CELL_NUMBER"));
        Label trackLabel = new Label(Selnoto.getResourceBundle().getString("TRACK_INFO"));
        Label numberLabel = new Label(Selnoto.getResourceBundle().getString("NUMBER"));
        // A larger bold font is used only for the heading; the field labels share the regular font
        // field.
        Font f = Utilities.font(Configuration.getLargeFontSize(), "MainBold");
        SelnotoButton messageButton = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("MESSAGE").toUpperCase()).setBgColor(0x0890c7).addActionListener((event) -> message()).build();
        SelnotoButton cancelButton = SelnotoButton.Builder.cancel().addActionListener((event) -> cancel()).build();
        // Saving goes through addCustomer, so verification always runs before any field is copied
        // into the customer.
        SelnotoButton saveButton = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("SAVE").toUpperCase()).setBgColor(0x48c0b9).addActionListener((event) -> addCustomer(true)).build();
        container.setUIID("Background");
        container.getAllStyles().setPadding(margin, margin, margin, margin);
        emailCustomerCard.setPadding(0, 0, margin, margin);
        printCustomerCard.setPadding(0, 0, margin, margin);
        clearButton.setPadding(0, 0, margin, margin);
        trackDataInput.getAllStyles().setMarginRight(0);
        numberInput.getAllStyles().setMarginRight(0);
        lc.getAllStyles().setBgColor(0xf7f8fa);
        lc.getAllStyles().setBgTransparency(255);
        content.setScrollableY(true);
        content.setScrollVisible(false);
        customerLabel.getAllStyles().setFont(f);
        customerLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        customerLabel.getAllStyles().setAlignment(Component.CENTER);
        customerLabel.getAllStyles().setMarginTop(margin);
        divider.getAllStyles().setBgColor(Utilities.FONT_COLOR);
        nameLabel.getAllStyles().setFont(font);
        firstNameLabel.getAllStyles().setFont(font);
        middleNameLabel.getAllStyles().setFont(font);
        lastNameLabel.getAllStyles().setFont(font);
        descLabel.getAllStyles().setFont(font);
        addressLabel.getAllStyles().setFont(font);
        cityLabel.getAllStyles().setFont(font);
        stateLabel.getAllStyles().setFont(font);
        zipLabel.getAllStyles().setFont(font);
        emailLabel.getAllStyles().setFont(font);
        dateLabel.getAllStyles().setFont(font);
        homeLabel.getAllStyles().setFont(font);
        cellLabel.getAllStyles().setFont(font);
        trackLabel.getAllStyles().setFont(font);
        numberLabel.getAllStyles().setFont(font);
        nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        firstNameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        middleNameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        lastNameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        descLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        addressLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        cityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        stateLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        zipLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        emailLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        dateLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        homeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        cellLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        trackLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        numberLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nameLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        firstNameLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        middleNameLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        lastNameLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        descLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        addressLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        cityLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        stateLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        zipLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        emailLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        dateLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        homeLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        cellLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        trackLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        numberLabel.getAllStyles().setMargin(margin, 0, margin, 0);
        firstNameInput.setColumns(20);
        middleNameInput.setColumns(1);
        lastNameInput.setColumns(20);
        cityInput.setColumns(20);
        stateInput.setColumns(3);
        zipInput.setColumns(10);
        homeInput.setColumns(15);
        cellInput.setColumns(15);
        // Narrow because it only holds the fixed mask that setTrackDataEmpty writes.
        trackDataInput.setColumns(4);
        homeInput.setFieldWidth(6);
        cellInput.setFieldWidth(6);
        // Read-only but still focusable and grabbing pointer events, so a tap reaches the release
        // listener below instead of opening a keyboard.
        trackDataInput.setEditable(false);
        trackDataInput.setFocusable(true);
        trackDataInput.setGrabsPointerEvents(true);
        trackDataInput.addPointerReleasedListener((event) -> enterTrackData());
        // These start disabled; setCustomer and the data-changed listeners below enable them once
        // there is a saved customer or a valid card number and email.
        loyalty.setEnabled(false);
        printCustomerCard.setEnabled(false);
        emailCustomerCard.setEnabled(false);
        // The card number feeds both the print and send checks, so it gets two listeners while
        // email only affects the send button.
        numberInput.addDataChangedListener((type, index) -> updatePrintCustomerCard());
        numberInput.addDataChangedListener((type, index) -> updateEmailCustomerCard());
        emailInput.addDataChangedListener((type, index) -> updateEmailCustomerCard());

        // A reset button is offered only when the checked-out order already has a customer
        // attached.
        if (FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getCustomer() != null) {
            buttonList.add(new SelnotoButton.Builder().cancel().setIcon("refresh").setText(Selnoto.getResourceBundle().getString("RESET").toUpperCase()).addActionListener((event) -> reset()).build());
        }
        buttonList.add(search);
        buttonList.add(orders);
        buttonList.add(messageButton);
        buttonList.add(loyalty);
        // Directions and map buttons appear only when the store has a GOOGLE_API_KEY parameter and
        // the browser is not disabled in configuration.
        if (Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
            buttonList.add(directions);
            buttonList.add(getMap);
        }
        // The chip card button is added disabled and left for other code to enable.
        if (IntegrationManager.useWineEmotionRest(Manager.getStore())) {
            chipButton = new SelnotoButton.Builder().setSquare().setIcon("chip-card").addActionListener((event) -> cardMenu()).build();
            chipButton.setEnabled(false);
            buttonList.add(chipButton);
        }
        // A swipe button is added only when a payment terminal is set, its client supports reading
        // card data, and no separate card reader is configured.
        if (Manager.getTerminal().getPaymentTerminal() != null) {
            TerminalClient pinPadTerminalClient = Manager.getTerminalClient(Manager.getStore(), Manager.getTerminal().getPaymentTerminal());
            if (pinPadTerminalClient.supportsGetPaymentCardData() && Manager.getCardReader() == null) {
                buttonList.add(new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("SWIPE_CARD").toUpperCase()).setIcon("credit").setBgColor(0x0890c7).addActionListener((event) -> swipe()).build());
            }
        }
        buttonList.add(cancelButton);
        buttonList.add(saveButton);

        // pad to an even count so the two-column grid is filled
        if(buttonList.size() % 2 == 1) {
            // Inserting at index zero rather than appending puts the blank cell at the top left,
            // so cancel and save stay together in the bottom row. For example, reset plus the six
            // fixed buttons make seven; the blank makes eight, giving four rows with cancel and
            // save last.
            buttonList.add(0, new Container());
        }

        // Margins give half-margin gutters between cells with none on the grid's outer edges: the
        // first two items form the top row, the last two the bottom row, and even indexes are the
        // left column.
        for(int i = 0; i < buttonList.size(); i++) {
            Component button = buttonList.get(i);
            if(i == 0 || i == 1) {
                button.getAllStyles().setMarginTop(0);
            } else {
                button.getAllStyles().setMarginTop(margin / 2);
            }

            if(i != buttonList.size() - 1 && i != buttonList.size() - 2) {
                button.getAllStyles().setMarginBottom(margin / 2);
            } else {
                button.getAllStyles().setMarginBottom(0);
            }

            if(i % 2 == 0) {
                button.getAllStyles().setMarginLeft(0);
                button.getAllStyles().setMarginRight(margin / 2);
            } else {
                button.getAllStyles().setMarginLeft(margin / 2);
                button.getAllStyles().setMarginRight(0);
            }

            buttons.add(button);
        }

        // The list is always even by now, so this is an exact halving; eight items give four rows.
        int rows = (int)Math.ceil((double)buttonList.size() / 2);

        buttons.setLayout(new GridLayout(rows, 2));
        buttons.getAllStyles().setMarginTop(margin);



        buttonBar = buttons;

        Container emailPanel = new Container(new BorderLayout());

        Container trackPanel = new Container(new BorderLayout());

        Container numberPanel = new Container(new BorderLayout());

        emailPanel.add(BorderLayout.CENTER, emailInput);
        emailPanel.add(BorderLayout.EAST, emailCustomerCard);
        trackPanel.add(BorderLayout.CENTER, trackDataInput);
        trackPanel.add(BorderLayout.EAST, clearButton);
        numberPanel.add(BorderLayout.CENTER, numberInput);
        // Boolean.parseBoolean yields true only for the text true in any case, so an absent
        // parameter hides the print button.
        if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_BAR_CODE"))) {
            numberPanel.add(BorderLayout.EAST, printCustomerCard);
        }
        nameBar.add(col40a, firstNameLabel).
                add(col20a, middleNameLabel).
                add(col40b, lastNameLabel).
                add(col40a, firstNameInput).
                add(col20a, middleNameInput).
                add(col40b, lastNameInput);
        cityBar.add(col40a, cityLabel).
                add(col20a, stateLabel).
                add(col40b, zipLabel).
                add(col40a, cityInput).
                add(col20a, stateInput).
                add(col40b, zipInput);
        // The date label spans the three date columns via rs3, so row one has two cells and row
        // two has four: the email panel plus day, month and year.
        emailBar.add(col50, emailLabel).
                add(rs3, dateLabel).
                add(col50, emailPanel).
                add(col13, dayInput).
                add(col17, monthInput).
                add(col20b, yearInput);
        phoneBar.add(col50, homeLabel).
                add(col50, cellLabel).
                add(col50, homeInput).
                add(col50, cellInput);
        trackBar.add(col40c, trackLabel).
                add(col60, numberLabel).
                add(col40c, trackPanel).
                add(col60, numberPanel);
        // Order here is the top-to-bottom order of the scrolling form; the button grid sits
        // outside it in the south region, so it stays visible while the fields scroll.
        content.addAll(customerLabel, divider, nameLabel, nameInput, nameBar, descLabel, descInput, addressLabel, addressInput, cityBar, emailBar, phoneBar, trackBar);
        content.getAllStyles().setPadding(margin, margin, margin, margin);
        lc.add(content);
        container.add(BorderLayout.CENTER, lc);
        container.add(BorderLayout.SOUTH, buttonBar);
        return container;
    }

    /**
     * Sending needs both a well-formed email and a card number that parses as an unsigned integer;
     * either one failing disables the button.
     */
    private void updateEmailCustomerCard() {
        emailCustomerCard.setEnabled(Utilities.isEmail(emailInput.getText()) && StringUtils.isUnsignedInt(numberInput.getText()));
    }

    /**
     * Printing depends only on the card number being an unsigned integer, so an empty number
     * disables it.
     */
    private void updatePrintCustomerCard() {
        printCustomerCard.setEnabled(StringUtils.isUnsignedInt(numberInput.getText()));
    }

    /**
     * The single name field wins whenever it has text. Otherwise the parts are joined with spaces,
     * skipping empty parts, and trimmed: first Ann, middle empty, last Lee gives Ann Lee, and
     * first Ann alone gives Ann once the trailing space is trimmed.
     */
    private String getNameFromFields() {
        return nameInput.getText().isEmpty() ?
                ((firstNameInput.getText().isEmpty() ? "" : firstNameInput.getText() + " ") +
                        (middleNameInput.getText().isEmpty() ? "" : middleNameInput.getText() + " ") +
                        (lastNameInput.getText().isEmpty() ? "" : lastNameInput.getText())).trim()
                : nameInput.getText();
    }

    @Override
    protected boolean addCustomer(boolean b) {
        // Verification sees the raw field text; if it fails, the customer object is left untouched
        // and false is returned without saving.
        boolean added = verifyCustomer(getNameFromFields(), homeInput.getText(), cellInput.getText(), addressInput.getText(), cityInput.getText(), stateInput.getText(), zipInput.getText());
        if(added) {
            // Fields are copied into the customer only after verification passes, so saveCustomer
            // always persists the values that were just checked.
            updateCustomerFromFields();
            added = saveCustomer(b);
        }
        return added;
    }

    /**
     * A request for a new customer replaces the form with a blank Customer; a null customer with
     * no new flag leaves the current one in place.
     */
    private void search() {
        SearchCustomer.CustomerInfo customerInfo = SearchCustomer.showAndHideNew();
        if(customerInfo.isNew()) {
            setCustomer(new Customer());
        } else if(customerInfo.getCustomer() != null) {
            setCustomer(customerInfo.getCustomer());
        }
    }

    private void getDirections() {
        // The current field values are copied into the customer first, so the URL reflects unsaved
        // edits to the address.
        updateCustomerFromFields();
        String url = OrderRest.getDirectionsUrl(Manager.getStore(), customer);
        Utilities.openExternalUrl(Selnoto.getResourceBundle().getString("GET_DIRECTIONS"), url);
    }

    private void getMap() {
        // Same order as getDirections: sync the fields, then build the map URL from the updated
        // customer.
        updateCustomerFromFields();
        String url = OrderRest.getMapUrl(Manager.getStore(), customer, false);
        Utilities.openExternalUrl(Selnoto.getResourceBundle().getString("GET_MAP"), url);
    }

    private void message() {
        String comment = Utilities.getComment(Selnoto.getResourceBundle().getString("MESSAGE"), customerMessage, false, 255);
        // A null result leaves the previous message in place; a returned text replaces it and is
        // stored on the customer at the next updateCustomerFromFields.
        if(comment != null) {
            customerMessage = comment;
        }
    }

    private void swipe() {
        // Nothing happens when no swipe-capable terminal client is available.
        TerminalClient pinPadTerminalClient = com.selnoto.one.ui.Utilities.getSwipeButtonTerminalClient();
        if(pinPadTerminalClient != null) {
            AsyncModal asyncModal = AsyncModal.swipe(pinPadTerminalClient);
            try {
                ResponseEventMessage mappable = new ResponseEventMessage();
                // invokeAndBlock runs the terminal read off the UI thread while this method waits.
                // A failure inside is only logged, which leaves the holder empty so the lookup
                // below is skipped.
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        mappable.setMappable(pinPadTerminalClient.getPaymentCardData());
                    } catch (Exception e) {
                        Log.e(e);
                    }
                });
                PaymentCardData paymentCardData = (PaymentCardData) mappable.getMappable();
                if(paymentCardData != null) {
                    Store store = Manager.getStore();
                    int connectionTimeout = Configuration.getSocketConnectTimeout();
                    int timeout = Configuration.getSocketReadTimeout();
                    // Posts the card data as JSON to the server's customer lookup, with basic auth
                    // made from the store id and SelnotoOne.getUdid(), using the configured
                    // connect and read timeouts.
                    FetchResult t = FetchResult.fetchAsString(
                            Rest.post(RestClient.getServerUrl(store) + "/customer/byCardData").
                                    timeout(connectionTimeout).
                                    readTimeout(timeout).
                                    body(ObjectMapperProvider.getDefaultMapper().writeValueAsString(paymentCardData)).
                                    basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                                    .jsonContent(), connectionTimeout, timeout);
                    // Only a successful response replaces the form's customer; any other status
                    // leaves the form as it was.
                    if(t.getStatus().isSuccess()) {
                        setCustomer(new MappingFactoryAdapter(store, store, store).create(Customer.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(t.getResponseData()))));
                    }
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                if(asyncModal != null) {
                    asyncModal.dispose();
                }
            }
        }
    }

    private void enableDisableFields() {
        // Fields are editable only if the customer has never logged in and is either new or the
        // user holds MODIFY_CUSTOMER. The card number and track inputs are not in this list and
        // stay editable either way.
        boolean enabled = customer.getDateLastLogin() == null && (customer.isNew() || Manager.getUser().isGranted("MODIFY_CUSTOMER"));
        nameInput.setEnabled(enabled);
        firstNameInput.setEnabled(enabled);
        lastNameInput.setEnabled(enabled);
        middleNameInput.setEnabled(enabled);
        descInput.setEnabled(enabled);
        addressInput.setEnabled(enabled);
        cityInput.setEnabled(enabled);
        stateInput.setEnabled(enabled);
        zipInput.setEnabled(enabled);
        emailInput.setEnabled(enabled);
        monthInput.setEnabled(enabled);
        dayInput.setEnabled(enabled);
        yearInput.setEnabled(enabled);
        homeInput.setEnabled(enabled);
        cellInput.setEnabled(enabled);
    }

    @Override
    protected void updateCustomerFromFields() {
        com.selnoto.Store store = Manager.getStore();
        String customerNetCharge = store.getParam("CUSTOMER_CREATION_NET_ON");
        customer.setName(getNameFromFields());
        customer.setFirstName(firstNameInput.getText());
        customer.setMiddleInitial(middleNameInput.getText());
        customer.setLastName(lastNameInput.getText());
        customer.setDescription(descInput.getText());
        customer.setAddress(addressInput.getText());
        customer.setCity(cityInput.getText());
        customer.setState(stateInput.getText());
        customer.setPostalCode(zipInput.getText());
        customer.setEmailAddress(emailInput.getText());
        customer.setHomeNumber(homeInput.getText());
        customer.setCellNumber(cellInput.getText());
        customer.setCardNumber(store, numberInput.getText());
        customer.setMessage(store, customerMessage);
        // Net terms are applied only when the store parameter exists and is numeric; otherwise the
        // customer's existing value is kept.
        if(customerNetCharge != null && StringUtils.isNumeric(customerNetCharge)) {
            customer.setNetOn(store, Integer.parseInt(customerNetCharge));
        }
        // Date of birth is rebuilt only if a dropdown was submitted, so an untouched date keeps
        // the stored value. The calendar starts from now, so its time of day is the current one,
        // and the month index is zero-based like Calendar.MONTH.
        if(dayInput.isSubmitted() || monthInput.isSubmitted() || yearInput.isSubmitted()) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DATE, Integer.parseInt(dayInput.getSelectedString()));
            calendar.set(Calendar.MONTH, monthInput.getSelected());
            calendar.set(Calendar.YEAR, Integer.parseInt(yearInput.getSelectedString()));
            customer.setDateOfBirth(calendar.getTime());
        }
    }

    @Override
    protected void setCustomer(Customer customer) {
        Store store = Manager.getStore();
        String city = customer.getCity();
        String state = customer.getState();
        String zip = customer.getPostalCode();
        int orderCount = customer.getOrders(store);
        nameInput.setText(customer.getName());
        firstNameInput.setText(customer.getFirstName());
        middleNameInput.setText(customer.getMiddleInitial());
        lastNameInput.setText(customer.getLastName());
        descInput.setText(customer.getDescription());
        addressInput.setText(customer.getAddress());
        // Missing city, state or zip fall back to the store's values, matching the defaults of a
        // fresh form.
        cityInput.setText(city == null ? store.getCity() : city);
        stateInput.setText(state == null ? store.getState() : state);
        zipInput.setText(zip == null ? store.getPostalCode() : zip);
        emailInput.setText(customer.getEmailAddress());
        homeInput.setText(customer.getHomeNumber());
        cellInput.setText(customer.getCellNumber());
        numberInput.setText(customer.getCardNumber(store));
        orders.setText(Selnoto.getResourceBundle().getString("ORDERS").toUpperCase() + " (" + orderCount + ")");
        updateEmailCustomerCard();
        updatePrintCustomerCard();
        // The track field shows the mask if any of the three tracks has at least one byte, and is
        // cleared only when all three are null or empty.
        if(customer.getTrack1(store) != null && customer.getTrack1(store).length > 0 ||
                customer.getTrack2(store) != null && customer.getTrack2(store).length > 0 ||
                customer.getTrack3(store) != null && customer.getTrack3(store).length > 0) {
            setTrackDataEmpty(false);
        } else {
            setTrackDataEmpty(true);
        }
        orders.setEnabled(orderCount > 0);
        // An id of -1 disables loyalty, and search creates a new Customer for the blank case.
        loyalty.setEnabled(customer.getId() != -1);
        // Without a date of birth the dropdowns keep their previous selection. The zero-based
        // Calendar.MONTH value is the same index updateCustomerFromFields reads back.
        if(customer.getDateOfBirth() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(customer.getDateOfBirth());
            monthInput.setSelected(calendar.get(Calendar.MONTH));
            dayInput.setSelected(String.valueOf(calendar.get(Calendar.DATE)));
            yearInput.setSelected(String.valueOf(calendar.get(Calendar.YEAR)));
        }
        this.customer = customer;
        // The message check runs unless the checked-out order already holds a customer with this
        // same id, so reopening the order's own customer does not repeat it.
        if(FormManager.getCheckedOutOrder() == null || 
                FormManager.getCheckedOutOrder().getCustomer() == null ||
                customer != null &&
                FormManager.getCheckedOutOrder().getCustomer().getId() != customer.getId()) {
            FormManager.checkMessage(customer);
        }
        // Loaded last so message() edits start from this customer's stored text, and
        // enableDisableFields then applies the new customer's rules.
        customerMessage = customer.getMessage(store);
        enableDisableFields();
    }

    @Override
    protected void cancel() {
        Utilities.close(this);
    }

    @Override
    protected void setTrackDataEmpty(boolean b) {
        if(b) {
            trackDataInput.clear();
        } else {
            trackDataInput.setText("****");
        }
    }

    /**
     * Removes the button from the grid after getContainer has sized it; the row count and margins
     * were computed with the button included.
     */
    public void hideSearch() {
        search.remove();
    }

    /**
     * Blocks until the form closes, then returns whatever customer the form holds at that point,
     * saved or not.
     */
    public static Customer show(CustomerSetup customerSetup) {
        Utilities.showBlocking(customerSetup);
        return customerSetup.getCustomer();
    }

    public static Customer show(Customer customer) {
        return show(new CustomerSetup(customer));
    }

    /**
     * Passing null means the constructor skips setCustomer, so the form opens with its field
     * defaults.
     */
    public static Customer show() {
        return show((Customer)null);
    }
}
