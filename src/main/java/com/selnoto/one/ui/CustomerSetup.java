/*
 * Builds the customer entry form that is shown in a modal, and moves data between its widgets and
 * the inherited customer object. The form is a 9-row, 7-column table of text inputs, date-of-birth
 * dropdowns and option checkboxes, with a button bar below it. setCustomer fills the widgets from
 * a Customer, makes it the current customer and then locks fields by permission.
 * updateCustomerFromFields copies widget values back, and addCustomer runs verification before
 * that copy and the save. A customer can also come from the search dialog, or from a card swipe
 * that posts the read card data to the server and loads the customer it returns.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.table.TableLayout;
import com.codename1.util.regex.StringReader;
import com.selnoto.IntegrationManager;
import com.selnoto.Store;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.SelnotoOne;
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
import com.selnoto.touchscreen.rest.internal.ui.OrderRest;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CustomerSetup extends CustomerSetupAdapter {
    /**
     * Base spacing unit; labels and inputs below use half of it as their pixel margin, and the
     * table panel uses the full value as padding.
     */
    private final int margin = Utilities.getMargin();
    private final ResourceBundle bundle = ResourceBundle.getInstance();
    private final Font font = Utilities.font(Configuration.getFontSize());
    private final SelnotoInput nameInput = new SelnotoInput(0);
    private final SelnotoInput firstNameInput = new SelnotoInput(0);
    private final SelnotoInput middleNameInput = new SelnotoInput(0, "", Selnoto.getResourceBundle().getString("MIDDLE_INITIAL"), 0, 1);
    private final SelnotoInput lastNameInput = new SelnotoInput(0);
    private final SelnotoInput descriptionInput = new SelnotoInput(0);
    private final SelnotoInput addressInput = new SelnotoInput(0);
    /**
     * City, state and postal code start with the store's own values, so a new customer defaults to
     * the store's location until edited.
     */
    private final SelnotoInput cityInput = new SelnotoInput(0, Manager.getStore().getCity());
    private final SelnotoInput stateInput = new SelnotoInput(0, Manager.getStore().getState(), Selnoto.getResourceBundle().getString("STATE"), 0, 2);
    private final SelnotoInput zipInput = new SelnotoInput(0, Manager.getStore().getPostalCode(), 0, 20);
    private final SelnotoInput emailInput = new SelnotoInput(0);
    private final Dropdown dayInput = Dropdown.getDay();
    private final MonthDropdown monthInput = Dropdown.getMonth();
    /**
     * Year choices run from 1900 to the current year, matching the 1900-01-01 base date handed to
     * MonthDayYearManager in the constructor.
     */
    private final Dropdown yearInput = Dropdown.getNumber(1900, Calendar.getInstance().get(Calendar.YEAR));
    private final SelnotoInput homeInput = new SelnotoInput(2, "", Selnoto.getResourceBundle().getString("HOME_NUMBER"), null, null);
    private final SelnotoInput cellInput = new SelnotoInput(2, "", Selnoto.getResourceBundle().getString("CELL_NUMBER"), null, null);
    /**
     * Holds no real track data; setTrackDataEmpty only ever clears it or shows a fixed mask.
     */
    private final SelnotoInput trackDataInput = new SelnotoInput();
    private final SelnotoInput numberInput = new SelnotoInput(2, "", Selnoto.getResourceBundle().getString("NUMBER"), 0, 25);
    private final CheckBox subscribe = new CheckBox(Selnoto.getResourceBundle().getString("SUBSCRIBE"));
    private final CheckBox billable = new CheckBox(Selnoto.getResourceBundle().getString("BILLABLE"));
    private final CheckBox allowance = new CheckBox(Selnoto.getResourceBundle().getString("ALLOWANCE"));
    /**
     * Kept as a field, unlike the other labels, although it is styled and laid out the same way.
     */
    private final Label nameLabel = new Label(bundle.getString("NAME") + ": ");
    private Card card = null;
    /**
     * Bar buttons are built at field initialisation so the constructor and hideSearch can add or
     * remove them later.
     */
    private final SelnotoButton searchButton = new SelnotoButton.Builder()
	    .setText(bundle.getString("SEARCH").toUpperCase())
	    .setBgColor(0x0890c7)
	    .addActionListener(e -> openSearchCustomerModal())
	    .build();
    /**
     * The count in parentheses starts at 0 and is rewritten by setCustomer with the customer's
     * order count for the current store.
     */
    private final SelnotoButton ordersButton = new SelnotoButton.Builder()
	    .setIcon("orders")
	    .setText(bundle.getString("ORDERS").toUpperCase() + " (0)")
	    .addActionListener(e -> orders())
	    .build();
    /**
     * Enabled only while track data is present; see setTrackDataEmpty.
     */
    private final SelnotoButton clearButton = new SelnotoButton.Builder()
	    .setText(bundle.getString("CLEAR"))
	    .setBgColor(0xd5305a)
	    .setFont(font)
	    .addActionListener(e -> clearTrackData())
	    .build();
    private final SelnotoButton loyaltyButton = new SelnotoButton.Builder()
	    .setText(bundle.getString("LOYALTY").toUpperCase())
	    .setBgColor(0x0890c7)
	    .addActionListener(e -> loyalty())
	    .build();
    /**
     * Icon-only button placed to the right of the email input, enabled by updateEmailCustomerCard.
     */
    private final SelnotoButton emailCustomerCard = new SelnotoButton.Builder()
	    .setBgColor(0x0890c7)
	    .setIcon("send")
	    .setFont(font)
	    .addActionListener(e -> emailCustomerCard())
	    .build();
    /**
     * Icon-only button added next to the number input only when the MODULE_BAR_CODE store
     * parameter parses as true.
     */
    private final SelnotoButton printCustomerCard = new SelnotoButton.Builder()
	    .setBgColor(0x48c0b9)
	    .setIcon("print")
	    .setFont(font)
	    .addActionListener(e -> printCustomerCard())
	    .build();

    /**
     * Links the month, day and year dropdowns; created once in the constructor with a 1900-01-01
     * base date.
     */
    private final MonthDayYearManager mdyManager;

    /**
     * Builds the whole form. It reads the inherited customer for the customer-since label and the
     * allowance default, so these reflect whatever customer is held at construction time.
     */
    public CustomerSetup() {
	super(new BorderLayout());

	// Gives every input and dropdown one shared height so the table rows line up.
	setSameHeight(nameInput, firstNameInput, middleNameInput, lastNameInput, descriptionInput, addressInput, cityInput,
		stateInput, zipInput, emailInput, dayInput, monthInput, yearInput, homeInput, cellInput,
		trackDataInput, numberInput);

	// Nine rows of seven columns; each chained add below fills exactly seven cells per row,
	// counting horizontal spans.
	Container north = new Container(new TableLayout(9, 7));
	north.getAllStyles().setPadding(margin, margin, margin, margin);
	// Email input takes the remaining width and the send button sits at its right edge.
	Container emailPanel = new Container(new BorderLayout());
	emailCustomerCard.setPadding(0, 0, margin, margin);
	emailPanel.add(BorderLayout.CENTER, emailInput);
	emailPanel.add(BorderLayout.EAST, emailCustomerCard);
	printCustomerCard.setPadding(0, 0, margin, margin);
	clearButton.setPadding(0, 0, margin, margin);

	// Not editable by typing, but focusable and grabbing pointer events so that a tap reaches the
	// pointer-released listener and opens track data entry.
	trackDataInput.setEditable(false);
	trackDataInput.setFocusable(true);
	trackDataInput.setGrabsPointerEvents(true);
	trackDataInput.addPointerReleasedListener(e -> enterTrackData());
	// Phone inputs use a narrow field width because they share a row with labels and spans.
	homeInput.setFieldWidth(6);
	cellInput.setFieldWidth(6);

	// Free-text name and address fields get their first letter shifted; state, zip, email and the
	// numeric fields do not.
	nameInput.setShiftFirstLetter();
	firstNameInput.setShiftFirstLetter();
	lastNameInput.setShiftFirstLetter();
	descriptionInput.setShiftFirstLetter();
	addressInput.setShiftFirstLetter();
	cityInput.setShiftFirstLetter();

	// The localized field names attached here let each input report which field it is.
	nameInput.setName(Selnoto.getResourceBundle().getString("NAME"));
	firstNameInput.setName(Selnoto.getResourceBundle().getString("FIRST_NAME"));
	lastNameInput.setName(Selnoto.getResourceBundle().getString("LAST_NAME"));
	descriptionInput.setName(Selnoto.getResourceBundle().getString("DESCRIPTION"));
	addressInput.setName(Selnoto.getResourceBundle().getString("ADDRESS"));
	cityInput.setName(Selnoto.getResourceBundle().getString("CITY"));
	zipInput.setName(Selnoto.getResourceBundle().getString("ZIP"));
	emailInput.setName(Selnoto.getResourceBundle().getString("EMAIL_ADDRESS"));

	Label firstNameLabel = new Label(bundle.getString("FIRST_NAME") + ": ");
	Label middleInitialLabel = new Label(bundle.getString("MIDDLE_INITIAL") + ": ");
	Label lastNameLabel = new Label(bundle.getString("LAST_NAME") + ": ");
	Label descriptionLabel = new Label(bundle.getString("DESCRIPTION") + ": ");
	Label addressLabel = new Label(bundle.getString("ADDRESS") + ": ");
	Label cityLabel = new Label(bundle.getString("CITY") + ": ");
	Label stateLabel = new Label(bundle.getString("STATE") + ": ");
	Label zipLabel = new Label(bundle.getString("ZIP") + ": ");
	Label emailLabel = new Label(bundle.getString("EMAIL_ADDRESS") + ": ");
	Label dateOfBirthLabel = new Label(bundle.getString("DATE_OF_BIRTH") + ": ");
	Label homeLabel = new Label(bundle.getString("HOME_NUMBER") + ": ");
	Label cellLabel = new Label(bundle.getString("CELL_NUMBER") + ": ");
	Label trackLabel = new Label(bundle.getString("TRACK_INFO") + ": ");
	Label numberLabel = new Label(bundle.getString("NUMBER") + ": ");
	// Built once from the creation date of the customer held at construction; setCustomer does not
	// rewrite this label.
	Label customerSinceLabel = new Label(Selnoto.getResourceBundle().getString("CUSTOMER_SINCE") + ": " + new SimpleDateFormat("MM/dd/yy").format(customer.getDateCreated()));

	// Margins on labels and checkboxes are set in pixels, so the margin/2 values below are pixel
	// counts.
	nameLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	firstNameLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	middleInitialLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	lastNameLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	descriptionLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	addressLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	cityLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	stateLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	zipLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	emailLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	dateOfBirthLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	homeLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	cellLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	trackLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	numberLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	customerSinceLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

	subscribe.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	billable.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	allowance.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	// Disabled checkboxes get a fixed opacity, so a locked billable or allowance state stays
	// readable.
	subscribe.getDisabledStyle().setOpacity(100);
	billable.getDisabledStyle().setOpacity(100);
	allowance.getDisabledStyle().setOpacity(100);

	// Every field label, the customer-since label and the three checkboxes share one bold font at
	// the configured size.
	Font boldFont = Utilities.font(Configuration.getFontSize(), "MainBold");
	nameLabel.getAllStyles().setFont(boldFont);
	firstNameLabel.getAllStyles().setFont(boldFont);
	middleInitialLabel.getAllStyles().setFont(boldFont);
	lastNameLabel.getAllStyles().setFont(boldFont);
	descriptionLabel.getAllStyles().setFont(boldFont);
	addressLabel.getAllStyles().setFont(boldFont);
	cityLabel.getAllStyles().setFont(boldFont);
	stateLabel.getAllStyles().setFont(boldFont);
	zipLabel.getAllStyles().setFont(boldFont);
	emailLabel.getAllStyles().setFont(boldFont);
	dateOfBirthLabel.getAllStyles().setFont(boldFont);
	homeLabel.getAllStyles().setFont(boldFont);
	cellLabel.getAllStyles().setFont(boldFont);
	trackLabel.getAllStyles().setFont(boldFont);
	numberLabel.getAllStyles().setFont(boldFont);
	customerSinceLabel.getAllStyles().setFont(boldFont);
	subscribe.getAllStyles().setFont(boldFont);
	billable.getAllStyles().setFont(boldFont);
	allowance.getAllStyles().setFont(boldFont);

	nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	firstNameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	middleInitialLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	lastNameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	descriptionLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	addressLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	cityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	stateLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	zipLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	emailLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	dateOfBirthLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	homeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	cellLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	trackLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	numberLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	customerSinceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	subscribe.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	billable.getAllStyles().setFgColor(Utilities.FONT_COLOR);
	allowance.getAllStyles().setFgColor(Utilities.FONT_COLOR);

	// Labels get spacing on their right, toward their input, while the checkboxes get it on their
	// left because they sit side by side in one row.
	nameLabel.getAllStyles().setMarginRight(margin / 2);
	firstNameLabel.getAllStyles().setMarginRight(margin / 2);
	middleInitialLabel.getAllStyles().setMarginRight(margin / 2);
	lastNameLabel.getAllStyles().setMarginRight(margin / 2);
	descriptionLabel.getAllStyles().setMarginRight(margin / 2);
	addressLabel.getAllStyles().setMarginRight(margin / 2);
	cityLabel.getAllStyles().setMarginRight(margin / 2);
	stateLabel.getAllStyles().setMarginRight(margin / 2);
	zipLabel.getAllStyles().setMarginRight(margin / 2);
	emailLabel.getAllStyles().setMarginRight(margin / 2);
	dateOfBirthLabel.getAllStyles().setMarginRight(margin / 2);
	homeLabel.getAllStyles().setMarginRight(margin / 2);
	cellLabel.getAllStyles().setMarginRight(margin / 2);
	trackLabel.getAllStyles().setMarginRight(margin / 2);
	numberLabel.getAllStyles().setMarginRight(margin / 2);
	customerSinceLabel.getAllStyles().setMarginRight(margin / 2);
	subscribe.getAllStyles().setMarginLeft(margin / 2);
	billable.getAllStyles().setMarginLeft(margin / 2);
	allowance.getAllStyles().setMarginLeft(margin / 2);

	// Customer-since text is right-aligned so it sits at the far end of the last table row.
	customerSinceLabel.getAllStyles().setAlignment(Component.RIGHT);
	allowance.getAllStyles().setAlignment(Component.CENTER);

	// Inputs use pixel margins of margin/2 on all sides; for example, a margin of 10 gives 5
	// pixels around each field.
	nameInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	firstNameInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	middleNameInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	lastNameInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	descriptionInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	addressInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	cityInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	stateInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	zipInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	emailInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	dayInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	monthInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	yearInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	homeInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	cellInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	trackDataInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
	numberInput.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

	nameInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	firstNameInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	middleNameInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	lastNameInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	descriptionInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	addressInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	cityInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	stateInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	zipInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	emailInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	dayInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	monthInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	yearInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	homeInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	cellInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	trackDataInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
	numberInput.getAllStyles().setMargin(margin / 2, margin / 2, margin / 2, margin / 2);

	// Each change to the email text is checked at once; invalid text is cleared and an error
	// notification is shown.
	emailInput.setListener((oldText, newText) -> {
	    validateEmail(newText);
	});

	// Email and number changes both affect whether the send-card button is enabled, so both inputs
	// recompute it.
	emailInput.addDataChangedListener((type, index) -> updateEmailCustomerCard());
	numberInput.addDataChangedListener((type, index) -> updateEmailCustomerCard());
	// The print button depends only on the number input, so only that input updates it.
	numberInput.addDataChangedListener((type, index) -> updatePrintCustomerCard());

	// Checkbox boxes are drawn on the default side of their text rather than the opposite side.
	subscribe.setOppositeSide(false);
	billable.setOppositeSide(false);
	allowance.setOppositeSide(false);

	// Subscribe stays disabled and invisible until a valid email is present; validateEmail,
	// setCustomer and enableDisableFields turn it back on.
	subscribe.setEnabled(false);
	subscribe.setVisible(false);
	// Allowance is hidden when the store's loyalty allowance is 0.
	allowance.setHidden(Manager.getStore().getLoyalty().getAllowance() == 0);
	// Preselected only for a missing or new customer when CUSTOMER_ALLOWANCE_BY_DEFAULT parses as
	// true; a missing parameter parses as false.
	allowance.setSelected((customer == null || customer.isNew()) && Boolean.parseBoolean(Manager.getStore().getParam("CUSTOMER_ALLOWANCE_BY_DEFAULT")));
	// Billable is shown only when the store defines CUSTOMER_CREATION_NET_ON, the same parameter
	// that updateCustomerFromFields turns into the net-on value.
	billable.setHidden(Manager.getStore().getParam("CUSTOMER_CREATION_NET_ON") == null);

	billable.setFocusable(true);
	billable.setGrabsPointerEvents(true);
	// Tapping billable goes through setBillable, which flips the selection only when the
	// permission check returns null.
	billable.addPointerReleasedListener(e -> setBillable());

	// Orders, loyalty, clear and both card buttons start disabled; setCustomer and
	// setTrackDataEmpty enable them from the loaded customer.
	ordersButton.setEnabled(false);
	loyaltyButton.setEnabled(false);
	clearButton.setEnabled(false);
	emailCustomerCard.setEnabled(false);
	printCustomerCard.setEnabled(false);

	// Base date of 1 January 1900 for the date-of-birth dropdowns, the same first year the year
	// dropdown offers.
	Calendar cal = Calendar.getInstance();
	cal.set(Calendar.YEAR, 1900);
	cal.set(Calendar.MONTH, 0);
	cal.set(Calendar.DATE, 1);
	mdyManager = new MonthDayYearManager(monthInput, dayInput, yearInput, cal);

	// Track field with its clear button at the right edge, laid out like the email panel.
	Container trackPanel = new Container(new BorderLayout());
	trackPanel.add(BorderLayout.CENTER, trackDataInput);
	trackPanel.add(BorderLayout.EAST, clearButton);
	Container numberPanel = new Container(new BorderLayout());
	numberPanel.add(BorderLayout.CENTER, numberInput);
	// The print-card button is added only for stores with MODULE_BAR_CODE set to true; without it,
	// the number input fills the whole cell.
	if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_BAR_CODE"))) {
	    numberPanel.add(BorderLayout.EAST, printCustomerCard);
	}

	// Label columns are 10% wide and right-aligned so the label text meets its input. The first
	// input column is 30%, and narrow and year cells are 10% and 20%.
	TableLayout.Constraint labelConstraint = new TableLayout.Constraint().wp(10).ha(Component.RIGHT);
	TableLayout.Constraint wideConstraint = new TableLayout.Constraint().wp(30);
	TableLayout.Constraint middleLabelConstraint = new TableLayout.Constraint().wp(10).ha(Component.RIGHT);
	TableLayout.Constraint middleConstraint = new TableLayout.Constraint().wp(10).ha(Component.RIGHT);
	TableLayout.Constraint rightLabelConstraint = new TableLayout.Constraint().wp(10).ha(Component.RIGHT);
	TableLayout.Constraint narrowConstraint = new TableLayout.Constraint().wp(10);
	TableLayout.Constraint yearConstraint = new TableLayout.Constraint().wp(20);
	// Span constraints let one input cover 2, 3 or 6 columns so each row adds up to 7 cells.
	TableLayout.Constraint span2 = new TableLayout.Constraint().hs(2);
	TableLayout.Constraint span3 = new TableLayout.Constraint().hs(3);
	TableLayout.Constraint span6 = new TableLayout.Constraint().hs(6);

	// Row cell counts, for example: name row 1 + 6 = 7; first-name row 1+1+1+1+1+2 = 7; email row
	// 1 + 2 + 1 + 1 + 1 + 1 = 7; the last row is an empty label, three checkboxes spanning 3, and
	// the customer-since label spanning 3.
	north.add(labelConstraint, nameLabel).add(span6, nameInput)
		.add(labelConstraint, firstNameLabel).add(wideConstraint, firstNameInput)
		.add(middleLabelConstraint, middleInitialLabel).add(middleConstraint, middleNameInput)
		.add(rightLabelConstraint, lastNameLabel).add(span2, lastNameInput)
		.add(labelConstraint, descriptionLabel).add(span6, descriptionInput)
		.add(labelConstraint, addressLabel).add(span6, addressInput)
		.add(labelConstraint, cityLabel).add(wideConstraint, cityInput)
		.add(middleLabelConstraint, stateLabel).add(middleConstraint, stateInput)
		.add(rightLabelConstraint, zipLabel).add(span2, zipInput)
		.add(labelConstraint, emailLabel).add(span2, emailPanel)
		.add(middleConstraint, dateOfBirthLabel).add(narrowConstraint, monthInput)
		.add(narrowConstraint, dayInput).add(yearConstraint, yearInput)
		.add(labelConstraint, homeLabel).add(span2, homeInput)
		.add(middleConstraint, cellLabel).add(span3, cellInput)
		.add(labelConstraint, trackLabel).add(span2, trackPanel)
		.add(middleConstraint, numberLabel).add(span3, numberPanel)
		.add(labelConstraint, "")
		.add(span3, BoxLayout.encloseX(subscribe, billable, allowance))
		.add(span3, customerSinceLabel);

	add(BorderLayout.CENTER, north);
	
	// Bar order is Cancel, Reset when shown, Search, Orders, Message, Loyalty, directions and map
	// when shown, the chip button when shown, and Save last.
	List<SelnotoButton> buttons = new ArrayList<>();
	buttons.add(SelnotoButton.Builder.cancel().addActionListener(e -> cancel()).build());
	// Reset appears only when a checked-out order already has a customer attached.
	if (FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getCustomer() != null) {
	    buttons.add(SelnotoButton.Builder.cancel()
		    .setIcon("reset").setText(Selnoto.getResourceBundle().getString("RESET").toUpperCase())
		    .addActionListener(e -> reset()).build());
	}
	buttons.add(searchButton);
	buttons.add(ordersButton);
	buttons.add(new SelnotoButton.Builder()
		.setText(bundle.getString("MESSAGE").toUpperCase())
		.setBgColor(0x0890c7)
		.addActionListener(e -> message()).build());
	buttons.add(loyaltyButton);
	// Directions and map buttons need a GOOGLE_API_KEY store parameter and an enabled browser;
	// both open external URLs built from the current fields.
	if (Manager.getStore().getParam("GOOGLE_API_KEY") != null && !Configuration.disableBrowser()) {
	    buttons.add(new SelnotoButton.Builder()
		    .setText(bundle.getString("GET_DIRECTIONS").toUpperCase())
		    .setBgColor(0x0890c7)
		    .addActionListener(e -> getDirections()).build());
	    buttons.add(new SelnotoButton.Builder()
		    .setText(bundle.getString("GET_MAP").toUpperCase())
		    .setBgColor(0x0890c7)
		    .addActionListener(e -> getMap()).build());
	}

	// The chip-card button exists only for stores using the wine-emotion REST integration and
	// starts disabled; it is assigned to the inherited chipButton field.
	if (IntegrationManager.useWineEmotionRest(Manager.getStore())) {
	    chipButton = new SelnotoButton.Builder()
		    .setSquare()
		    .setIcon("chip-card")
		    .addActionListener(e -> cardMenu())
		    .build();
	    chipButton.setEnabled(false);
	    buttons.add(chipButton);
	}
	
	// Save calls addCustomer(true), which verifies the fields, copies them into the customer and
	// saves with card printing requested.
	buttons.add(new SelnotoButton.Builder()
		.setText(bundle.getString("SAVE").toUpperCase())
		.setBgColor(0x48c0b9)
		.addActionListener(e -> addCustomer(true)).build());

	// The button bar is placed at the bottom of the form, below the field table.
	ButtonBar bar = new ButtonBar(buttons);
	add(BorderLayout.SOUTH, bar);
    }

    /**
     * With a null customer the form stays at its defaults: blank fields, the store's location and
     * disabled action buttons.
     */
    public CustomerSetup(Customer customer) {
	this();
	if (customer != null) {
	    setCustomer(customer);
	}
    }
    
    /**
     * Send-card needs both a valid email and an unsigned integer card number; for example, "12345"
     * with a valid email enables it, while "12a" or an empty number disables it.
     */
    private void updateEmailCustomerCard() {
	emailCustomerCard.setEnabled(Utilities.isEmail(emailInput.getText()) && StringUtils.isUnsignedInt(numberInput.getText()));
    }
    
    /**
     * Print-card needs only an unsigned integer card number.
     */
    private void updatePrintCustomerCard() {
	printCustomerCard.setEnabled(StringUtils.isUnsignedInt(numberInput.getText()));
    }

    /**
     * Billable toggles only when FormManager.isGranted returns null for SET_BILLABLE; any other
     * result leaves the selection unchanged.
     */
    private void setBillable() {
	if (FormManager.isGranted("SET_BILLABLE") == null) {
	    billable.setSelected(!billable.isSelected());
	}
    }
    
    /**
     * Valid email shows and enables subscribe. Invalid email hides it, shows an error notification
     * and clears the input, which then fires the email listener again with the emptied text.
     */
    private void validateEmail(String email) {
	boolean isEmail = Utilities.isEmail(email);
	subscribe.setEnabled(isEmail);
	subscribe.setVisible(isEmail);
	if(!isEmail) {
	    Notification n = new Notification(Selnoto.getResourceBundle().getString("ERROR"), Selnoto.getResourceBundle().getString("INVALID_EMAIL"));
	    n.show();
	    emailInput.clear();
	}
    }
    
    /**
     * Fields are editable only when the customer has never logged in and is either new or the user
     * holds MODIFY_CUSTOMER. The description, number and track inputs and billable are not changed
     * here.
     */
    private void enableDisableFields() {
	// Reads the inherited customer, so it must run after setCustomer has assigned it.
	boolean enabled = customer.getDateLastLogin() == null && (customer.isNew() || Manager.getUser().isGranted("MODIFY_CUSTOMER"));
	nameInput.setEnabled(enabled);
	firstNameInput.setEnabled(enabled);
	lastNameInput.setEnabled(enabled);
	middleNameInput.setEnabled(enabled);
	descriptionInput.setEnabled(enabled);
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
	subscribe.setEnabled(enabled);
	subscribe.setVisible(enabled);
	allowance.setEnabled(enabled);
	allowance.setEnabled(enabled);
    }

    /**
     * Raw track data is never shown; the field is either cleared or given a fixed mask, and the
     * clear button is enabled only while data is present.
     */
    @Override
    protected void setTrackDataEmpty(boolean empty) {
	if (empty) {
	    trackDataInput.clear();
	} else {
	    trackDataInput.setText("****");
	}
	clearButton.setEnabled(!empty);
    }

    /**
     * Copies every customer value into the widgets, assigns the customer, checks its message when
     * needed and then applies edit permissions. Store-scoped values such as card number, allowance
     * and tracks are read for the current store.
     */
    @Override
    protected void setCustomer(Customer customer) {
	Store store = Manager.getStore();
	String city = customer.getCity();
	String state = customer.getState();
	String zip = customer.getPostalCode();
	// Order count for this store drives both the Orders button text and whether it is enabled; for
	// example, 3 gives "ORDERS (3)", enabled.
	int orders = customer.getOrders(store);
	boolean isEmail = Utilities.isEmail(customer.getEmailAddress());

	nameInput.setText(customer.getName());
	firstNameInput.setText(customer.getFirstName());
	middleNameInput.setText(customer.getMiddleInitial());
	lastNameInput.setText(customer.getLastName());
	descriptionInput.setText(customer.getDescription());
	addressInput.setText(customer.getAddress());
	// Null city, state or postal code fall back to the store's values, matching the defaults set
	// at field initialisation.
	cityInput.setText(city == null ? store.getCity() : city);
	stateInput.setText(state == null ? store.getState() : state);
	zipInput.setText(zip == null ? store.getPostalCode() : zip);
	emailInput.setText(customer.getEmailAddress());
	homeInput.setText(customer.getHomeNumber());
	cellInput.setText(customer.getCellNumber());
	numberInput.setText(customer.getCardNumber(store));
	ordersButton.setText(bundle.getString("ORDERS").toUpperCase() + " (" + orders + ")");

	allowance.setSelected(customer.isAllowance(store));
	subscribe.setSelected(customer.isSubscribe(store));
	// Billable is checked whenever the stored net-on value for this store is not 0.
	billable.setSelected(customer.getNetOn(store) != 0);
	subscribe.setEnabled(isEmail);
	subscribe.setVisible(isEmail);
	// Loyalty is enabled only when the customer id is not -1.
	loyaltyButton.setEnabled(customer.getId() != -1);
	updateEmailCustomerCard();
	updatePrintCustomerCard();
	
	// Track data counts as present if any of the three tracks is a non-empty array; null and
	// zero-length tracks both count as empty.
	if ((customer.getTrack1(store) != null && customer.getTrack1(store).length > 0)
		|| (customer.getTrack2(store) != null && customer.getTrack2(store).length > 0)
		|| (customer.getTrack3(store) != null && customer.getTrack3(store).length > 0)) {
	    setTrackDataEmpty(false);
	} else {
	    setTrackDataEmpty(true);
	}
	
	ordersButton.setEnabled(orders > 0 ? true : false);
	// Month is passed as the zero-based Calendar index, day and year as strings. With no birth
	// date, the dropdowns keep their previous selection.
	if (customer.getDateOfBirth() != null) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(customer.getDateOfBirth());
	    monthInput.setSelected(cal.get(Calendar.MONTH));
	    dayInput.setSelected(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
	    yearInput.setSelected(String.valueOf(cal.get(Calendar.YEAR)));
	}
	// Assigned only after the widgets are filled; enableDisableFields below reads this field.
	this.customer = customer;
	// Without braces, only the checkMessage call depends on this test: it runs when no checked-out
	// order has a customer or that customer's id differs from this one.
	if(FormManager.getCheckedOutOrder() == null || FormManager.getCheckedOutOrder().getCustomer() == null 
		|| (customer != null && FormManager.getCheckedOutOrder().getCustomer().getId() != customer.getId()))
	FormManager.checkMessage(customer);
	// Message is held in customerMessage, outside any widget, until updateCustomerFromFields
	// writes it back.
	customerMessage = customer.getMessage(store);
	
	// Permission locking runs after all values are set, so a locked form still shows the
	// customer's data.
	enableDisableFields();
	revalidate();
    }

    /**
     * A non-empty full-name field wins. Otherwise first, middle and last are joined with single
     * spaces and trimmed: "Ann", "", "Lee" gives "Ann Lee", "Ann" alone gives "Ann", and all empty
     * gives "".
     */
    private String getNameFromFields() {
	return nameInput.getText().isEmpty()
		? ((firstNameInput.getText().isEmpty() ? "" : firstNameInput.getText() + " ") + (middleNameInput.getText().isEmpty() ? "" : middleNameInput.getText() + " ") + (lastNameInput.getText().isEmpty() ? "" : lastNameInput.getText())).trim()
		: nameInput.getText();
    }
    
    /**
     * Writes every widget value into the inherited customer without saving; addCustomer,
     * getDirections and getMap call it.
     */
    @Override
    protected void updateCustomerFromFields() {
	Store store = Manager.getStore();
	// Net-on days come from the store parameter, not from the checkbox: with "30" and billable
	// checked the customer gets 30, and unchecked, missing or non-numeric values give 0.
	String netOn = store.getParam("CUSTOMER_CREATION_NET_ON");
	// Stored name uses the same derivation that addCustomer verifies.
	customer.setName(getNameFromFields());
	customer.setFirstName(firstNameInput.getText());
	customer.setMiddleInitial(middleNameInput.getText());
	customer.setLastName(lastNameInput.getText());
	customer.setDescription(descriptionInput.getText());
	customer.setAddress(addressInput.getText());
	customer.setCity(cityInput.getText());
	customer.setState(stateInput.getText());
	customer.setPostalCode(zipInput.getText());
	customer.setEmailAddress(emailInput.getText());
	customer.setHomeNumber(homeInput.getText());
	customer.setCellNumber(cellInput.getText());
	// Card number, message, allowance and subscribe are stored per store.
	customer.setCardNumber(store, numberInput.getText());
	customer.setMessage(store, customerMessage);
	customer.setAllowance(store, allowance.isSelected());
	customer.setSubscribe(store, subscribe.isSelected());
	if (netOn != null && StringUtils.isNumeric(netOn)) {
	    customer.setNetOn(store, billable.isSelected() ? Integer.parseInt(netOn) : 0);
	} else {
	    customer.setNetOn(store, 0);
	}

	// Birth date is written only if at least one dropdown was submitted. It starts from the
	// current date and time, then sets the day, month and year.
	if (dayInput.isSubmitted() || monthInput.isSubmitted() || yearInput.isSubmitted()) {
	    Calendar birthDate = Calendar.getInstance();
	    // Day and year come from the dropdown strings; the month is the zero-based index that
	    // MonthDropdown returns.
	    birthDate.set(Calendar.DATE, Integer.parseInt(dayInput.getSelectedString()));
	    birthDate.set(Calendar.MONTH, monthInput.getSelected());
	    birthDate.set(Calendar.YEAR, Integer.parseInt(yearInput.getSelectedString()));
	    customer.setDateOfBirth(birthDate.getTime());
	}
    }
    
    /**
     * Verification runs on the raw field values first, so a failed check leaves the customer
     * object untouched and returns false. On success, the returned value is whatever saveCustomer
     * reports.
     */
    @Override
    protected boolean addCustomer(boolean printCard) {
	if (verifyCustomer(getNameFromFields(), homeInput.getText(), cellInput.getText(),
		addressInput.getText(), cityInput.getText(), stateInput.getText(), 
		zipInput.getText())) {
	    updateCustomerFromFields();
	    return saveCustomer(printCard);
	}
	return false;
    }
    
    /**
     * Choosing new starts a blank Customer. A returned customer is loaded, and when neither
     * applies the form keeps its current customer.
     */
    private void openSearchCustomerModal() {
	SearchCustomer.CustomerInfo info = SearchCustomer.showAndHideNew();
	if (info.isNew()) {
	    setCustomer(new Customer());
	} else if (info.getCustomer() != null) {
	    setCustomer(info.getCustomer());
	}
    }

    /**
     * Removes the search button from the bar for callers that must not switch customers.
     */
    public void hideSearch() {
	searchButton.remove();
    }
    
    /**
     * The message is edited in a three-line keyboard dialog; a null result keeps the previous
     * message.
     */
    private void message() {
	String result = Keyboard.show(Selnoto.getResourceBundle().getString("MESSAGE"), customerMessage, 3, true);
	if (result != null) {
	    customerMessage = result;
	}
    }
    /**
     * Fields are copied into the customer first so the URL uses unsaved edits; this changes the
     * customer object even when the user never saves.
     */
    private void getDirections() {
	updateCustomerFromFields();
	Utilities.openExternalUrl(Selnoto.getResourceBundle().getString("GET_DIRECTIONS"), OrderRest.getDirectionsUrl(Manager.getStore(), customer));
    }
    
    /**
     * Same as getDirections: fields are copied into the customer first, then the map URL is built
     * from it.
     */
    private void getMap() {
	updateCustomerFromFields();
	Utilities.openExternalUrl(Selnoto.getResourceBundle().getString("GET_MAP"), OrderRest.getMapUrl(Manager.getStore(), customer, false));
    }
    
    /**
     * Reads a card on the swipe terminal, asks the server for the matching customer and loads it.
     * Any failure is logged and the current customer is kept.
     */
    private void swipe() {
	// No terminal client means no action at all, not even the waiting modal.
	TerminalClient tc = Utilities.getSwipeButtonTerminalClient();
	if (tc != null) {
	    AsyncModal modal = AsyncModal.swipe(tc);
	    try {
		// Serves as a holder so the card data read inside the lambda can be used after it returns.
		ResponseEventMessage bookMessage = new ResponseEventMessage();
		// invokeAndBlock runs the blocking terminal read off the event thread while the UI stays
		// responsive. A read exception is only logged, which leaves the holder empty.
		Display.getInstance().invokeAndBlock(() -> {
		    try {
			bookMessage.setMappable(tc.getPaymentCardData());
		    } catch (Exception ex) {
			Log.e(ex);
		    }
		});
		// Null card data means nothing was read, so no request is sent.
		PaymentCardData paymentCardData = (PaymentCardData) bookMessage.getMappable();
		if (paymentCardData != null) {
		    // Fully qualified because the imported Store is a different type; this one supplies
		    // the server URL and id for the request.
		    com.selnoto.touchscreen.Store store = Manager.getStore();
		    int connectTimeout = Configuration.getSocketConnectTimeout();
		    int readTimeout = Configuration.getSocketReadTimeout();
		    ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
		    // Posts the card data as JSON to the server's customer-by-card-data endpoint with the
		    // configured timeouts, authenticating with the store id and the device id.
		    FetchResult result = FetchResult.fetchAsString(
			    Rest.post(RestClient.getServerUrl(store) + "/customer/byCardData")
				    .timeout(connectTimeout).readTimeout(readTimeout)
				    .body(mapper.writeValueAsString(paymentCardData))
				    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout
		    );
		    // Only a successful status is parsed; any other status leaves the form as it was.
		    if (result.getStatus().isSuccess()) {
			MappingFactoryAdapter mf = new MappingFactoryAdapter(store, store, store);
			// Parses the response JSON and maps it into a Customer, which replaces the form's
			// current customer.
			Customer customer = mf.create(Customer.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
			setCustomer(customer);
		    }
		}
	    } catch (Exception ex) {
		Log.e(ex);
	    } finally {
		if (modal != null) {
		    modal.dispose();
		}
	    }
	}
    }

    /**
     * Closing the form does not save any edits.
     */
    @Override
    protected void cancel() {
        Utilities.close(this);
    }
    
    /**
     * Opens a blank form.
     */
    public static Customer show() {
        return show(null);
    }
    
    /**
     * Builds the form, wraps it in a modal titled with the customer text, offers swipe lookup when
     * a terminal client exists, and returns the form's customer once modal.show() returns.
     */
    public static Customer show(Customer customer) {
        CustomerSetup setup = new CustomerSetup(customer);
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("CUSTOMER"), setup);
        // Swipe lookup is attached only when a terminal client is configured, the same condition
        // that swipe itself checks.
        if(Utilities.getSwipeButtonTerminalClient() != null) {
            modal.setSwipe(e-> setup.swipe());
        }
        modal.show();
        // Reads the customer after show returns, so the result includes any customer loaded or
        // saved during the dialog.
        return setup.getCustomer();
    }
}
