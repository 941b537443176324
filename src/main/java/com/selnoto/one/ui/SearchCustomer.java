/*
 * Shows a customer lookup panel inside a modal. The user picks a filter (phone, name, email or
 * card number) and enters text through a numpad, a text dialog or the device keyboard. The panel
 * queries the web service in pages of 100, fills a sortable table, and closes once a customer is
 * chosen, created, swiped or pushed in by a server event. The static show methods build the panel
 * in a Modal, seed it, and read a CustomerInfo after modal.show returns. The handlers share the
 * page counter, the usingNumpad flag, and the customer and isNew result fields.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.util.regex.StringReader;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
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
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.wineemotion.Card;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the table's select listener, so the OK button is enabled only while a row is selected.
 * It is also registered as a web service event listener while on screen, so customer or chip card
 * events pushed from outside close the panel with that customer.
 */
public class SearchCustomer extends Container implements Table.SelectListener, EventMessageListener {

    private final int margin = Utilities.getMargin();

    private final ActionListener searchFieldClicked = e -> openKeypad();

    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());

    private ArrayList<Customer> customers = new ArrayList<>();

    /**
     * These are the base settings passed to each filter button's builder, so all four filter
     * buttons share colors and a one-pixel border and differ only in their text.
     */
    private final SelnotoButton.Builder base = new SelnotoButton.Builder()
            .setFontColor(Utilities.FONT_COLOR)
            .setBgColor(0xeceff4)
            .setBorderColor(Utilities.FONT_COLOR).
            setBorderThickness(1);

    private final SelnotoButton phoneFilter = new SelnotoButton.Builder(base)
            .setText(Selnoto.getResourceBundle().getString("SEARCH_BY_PHONE"))
            .build();

    private final SelnotoButton nameFilter = new SelnotoButton.Builder(base)
            .setText(Selnoto.getResourceBundle().getString("SEARCH_BY_NAME"))
            .build();

    private final SelnotoButton emailFilter = new SelnotoButton.Builder(base)
            .setText(Selnoto.getResourceBundle().getString("SEARCH_BY_EMAIL"))
            .build();

    private final SelnotoButton numberFilter = new SelnotoButton.Builder(base)
            .setText(Selnoto.getResourceBundle().getString("SEARCH_BY_CARD_NUMBER"))
            .build();

    /**
     * The group's getSelected value decides two things: the filter string getSearchFilter sends to
     * the server, and whether openKeypad and updateNumpad treat input as numeric.
     */
    private final SelnotoButton.Group filterGroup = new SelnotoButton.Group(phoneFilter, nameFilter, emailFilter, numberFilter);

    private final SelnotoButton newCustomer = new SelnotoButton.Builder()
            .setText(Selnoto.getResourceBundle().getString("NEW"))
            .setBgColor(0x425065)
            .build();

    private final SelnotoButton submit = SelnotoButton.Builder.ok().build();

    private final SelnotoInput searchField = new SelnotoInput();

    private final SelnotoLabel pageLabel = new SelnotoLabel("1");

    /**
     * Result read by getCustomerInfo. It is set by submit, by a search that returns a single row,
     * by a swipe, by a new customer, or by a pushed event. It stays null when the panel is
     * cancelled without any of these.
     */
    private Customer customer;

    /**
     * Starts true because the phone filter is selected first and uses the numpad. updateNumpad
     * compares it with the newly selected filter to detect a switch between numeric and text
     * filters.
     */
    private boolean usingNumpad = true;
    /**
     * Seven desktop column widths in header order: phone, name, address, city, state, zip, email.
     * 15 * 6 + 10 = 100, with the narrower 10 given to the state column.
     */
    private final int[] widthPercentages = {15, 15, 15, 15, 10, 15, 15};
    private final int[] alignments = {Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT};
    private static final String FILTER_PHONE = "phone";
    private static final String FILTER_NAME = "name";
    private static final String FILTER_EMAIL = "email";
    private static final String FILTER_NUMBER = "number";
    private int barCodeReaderMode;
    /**
     * Seed values from the caller. updateNumpad uses them to prefill the search field when
     * switching to the phone or name filter, and openCustomerModal uses them to prefill the new
     * customer form.
     */
    private String name;
    private String phoneNumber;
    /**
     * Zero based page index. The request offset is page * 100, and the label shows page + 1, so
     * page 2 sends offset 200 and displays "3".
     */
    private int page;
    /**
     * Set when the result comes from the New button rather than from a search, so callers can tell
     * a created customer from a found one.
     */
    private boolean isNew;

    private final SelnotoButton pageUp;

    private final SelnotoButton pageDown;

    /**
     * Mobile widths for phone, name and email: 25 + 40 + 35 = 100.
     */
    private final int[] mobileWidthPercentages = {25, 40, 35};
    private final int[] mobileAlignments = {Component.LEFT, Component.LEFT, Component.LEFT};

    private final Table table;

    public SearchCustomer(int width) {

        super(new BorderLayout());

        ActionListener searchFieldClicked = this.searchFieldClicked;
        SelnotoButton.Group filterGroup = this.filterGroup;

        pageUp = new SelnotoButton.Builder()
                .setIcon("arrow-right-double")
                .setBgColor(0x425065)
                .setMargin(0, 0, margin / 2, margin / 2)
                .addActionListener(e -> pageUp())
                .build();

        pageDown = new SelnotoButton.Builder()
                .setIcon("arrow-left-double")
                .setBgColor(0x425065)
                .setMargin(0, 0, 0, margin / 2)
                .addActionListener(e -> pageDown())
                .build();

        // The scroll buttons are placed in the bottom row but handed to the table's scrollable,
        // which drives the actual scrolling.
        SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).setMargin(0, 0, 0, margin).build();
        SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, margin, 0).build();
        SelnotoButton submit = this.submit;
        SelnotoButton pageUp = this.pageUp;
        Label phoneNumber = new Label(Selnoto.getResourceBundle().getString("PHONE_NUMBER"));
        SelnotoLabel pageLabel = this.pageLabel;
        Label name = new Label(Selnoto.getResourceBundle().getString("NAME"));
        SelnotoButton pageDown = this.pageDown;
        Label emailAddress = new Label(Selnoto.getResourceBundle().getString("EMAIL_ADDRESS"));

        phoneNumber.getAllStyles().setFont(font);
        name.getAllStyles().setFont(font);
        emailAddress.getAllStyles().setFont(font);
        phoneNumber.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        emailAddress.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        phoneNumber.setEndsWith3Points(true);
        name.setEndsWith3Points(true);
        emailAddress.setEndsWith3Points(true);

        // Four margins are taken off the given width to get the table width, for example width
        // 1000 with margin 10 gives a table width of 960.
        int tableWidth = width - (margin * 4);

        // MOBILE mode uses a three-column table and any other mode uses seven columns. The header order
        // here must match the cell order built in fillTable for the same mode.
        if (FormManager.getMode() == FormManager.MOBILE) {
            table = new Table(new Component[]{phoneNumber, name, emailAddress},
                    mobileWidthPercentages,
                    mobileAlignments,
                    tableWidth,
                    1);
        } else {
            Label address = new Label(Selnoto.getResourceBundle().getString("ADDRESS"));
            Label city = new Label(Selnoto.getResourceBundle().getString("CITY"));
            Label state = new Label(Selnoto.getResourceBundle().getString("STATE"));
            Label zip = new Label(Selnoto.getResourceBundle().getString("ZIP"));
            address.getAllStyles().setFont(font);
            city.getAllStyles().setFont(font);
            state.getAllStyles().setFont(font);
            zip.getAllStyles().setFont(font);
            address.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            city.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            state.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            zip.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            address.setEndsWith3Points(true);
            city.setEndsWith3Points(true);
            state.setEndsWith3Points(true);
            zip.setEndsWith3Points(true);
            table = new Table(new Component[]{phoneNumber, name, address, city, state, zip, emailAddress},
                    widthPercentages,
                    alignments,
                    tableWidth,
                    1);
        }

        table.setAlternateColors();
        table.setSelectListener(this);
        table.getSelnotoScrollable().setScrollUp(scrollUp);
        table.getSelnotoScrollable().setScrollDown(scrollDown);
        table.setSortingEnabled(true);
        // Column index 1 is the name column in both the mobile and desktop layouts, so both
        // layouts sort by name by default.
        table.setDefaultSort(1, true);

        SelnotoButton searchButton = new SelnotoButton.Builder()
                .setBgColor(0x0890c7)
                .setIcon("search")
                .setMargin(0, 0, margin, 0)
                .build();

        searchButton.addActionListener(e -> search());

        Container container = new Container(new BorderLayout());
        container.add(BorderLayout.EAST, searchButton);
        container.add(BorderLayout.CENTER, searchField);
        container.getAllStyles().setMargin(margin, margin, 0, 0);
        searchField.getAllStyles().setMargin(0, 0, 0, 0);
        searchField.getDisabledStyle().setOpacity(200);
        newCustomer.getAllStyles().setMargin(0, 0, margin / 2, margin);
        newCustomer.addActionListener(e -> openCustomerModal());

        Container middle = new Container(new BoxLayout(BoxLayout.X_AXIS));
        // The paging controls sit between the scroll-up button and New. Mobile mode removes the
        // scroll and paging controls further down, leaving only New in this row.
        middle.addAll(scrollUp, pageDown, pageLabel, pageUp, newCustomer);

        SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(e -> Utilities.close(SearchCustomer.this)).build();

        submit.addActionListener(e -> {
            submit();
        });

        // Stays disabled until selectChanged sees at least one selected row, or until a swipe or
        // pushed event finds a customer.
        submit.setEnabled(false);

        ButtonBar buttonBar = new ButtonBar(phoneFilter, nameFilter, numberFilter, emailFilter);
        filterGroup.setSelectStyle(0xFFFFFF, Utilities.FONT_COLOR);
        filterGroup.setListener(button -> {
            updateNumpad(button);
        });
        // Phone is the initial filter, which matches usingNumpad's starting value of true. If
        // updateNumpad runs here, it therefore sees no numeric/text switch and neither clears the
        // field nor rewires it.
        filterGroup.setSelected(phoneFilter);
        Container bottom = new Container(new BorderLayout());
        bottom.add(BorderLayout.WEST, middle);
        ArrayList<Component> buttons = new ArrayList<>();
        buttons.add(cancel);
        buttons.add(submit);
        bottom.add(BorderLayout.CENTER, new ButtonBar(buttons));
        bottom.add(BorderLayout.EAST, scrollDown);
        bottom.getAllStyles().setMarginTop(margin);

        Container north = new Container(BoxLayout.y());
        north.addAll(buttonBar, container);

        Container center = new Container(new BorderLayout());
        center.add(BorderLayout.NORTH, north);
        center.add(BorderLayout.CENTER, table);
        center.add(BorderLayout.SOUTH, bottom);

        // MOBILE mode shows no scroll or paging controls, so each search shows only the first 100 rows.
        if (FormManager.getMode() == FormManager.MOBILE) {
            scrollUp.remove();
            scrollDown.remove();
            pageDown.remove();
            pageLabel.remove();
            pageUp.remove();
        }
        // Both paging buttons start disabled. getCustomers enables pageUp only when a result has
        // more than 100 rows, and pageUp enables pageDown.
        pageUp.setEnabled(false);
        pageDown.setEnabled(false);
        // Numpad wiring for the initial phone filter: the field is not directly editable, tapping
        // it opens the keypad, and any value change runs a search. updateNumpad restores exactly
        // this wiring when returning to a numeric filter, so the two must stay in sync.
        searchField.setListener((oldValue, newValue) -> search());
        searchField.addPointerReleasedListener(searchFieldClicked);
        searchField.setEditable(false);

        getAllStyles().setPadding(margin, margin, margin, margin);
        getAllStyles().setMargin(margin, margin, margin, margin);

        add(BorderLayout.CENTER, center);

    }

    /**
     * Chooses the input dialog from the selected filter rather than from usingNumpad. Phone and
     * card number get the numpad, while name and email get a text dialog. A null result means the
     * dialog was cancelled, in which case the field and table are left as they are.
     */
    private void openKeypad() {

        SelnotoButton selected = filterGroup.getSelected();
        boolean numpad = selected == phoneFilter || selected == numberFilter;

        String result = null;
        if (numpad) {
            Numpad numpad1 = new Numpad();
            // The current text becomes the numpad hint, and an empty field passes null so no hint
            // is shown.
            numpad1.setHint(searchField.getText().isEmpty() ? null : searchField.getText());
            numpad1.setMin(1);
            numpad1.setFieldWidth(5);
            result = Numpad.getNumberStr(Selnoto.getResourceBundle().getString("SEARCH"), numpad1);
        } else {
            result = Utilities.getText(Selnoto.getResourceBundle().getString("SEARCH"),
                    searchField.getText(),
                    null,
                    null, false, false);
        }
        if (result != null) {
            searchField.setText(result);
            search();
        }

    }

    /**
     * Takes the first selected row. Its object is the Customer that fillTable attached to the
     * RowInfo. With no selection the panel still closes, and customer keeps whatever value it had.
     */
    private void submit() {
        if (!table.getSelectedRows().isEmpty()) {
            customer = (Customer) table.getSelectedRows().get(0).getObject();
        }
        Utilities.close(SearchCustomer.this);
    }

    /**
     * Every new query restarts at page 0 and disables pageDown, so changing the text never
     * continues from a later page of an earlier query.
     */
    private void search() {
        searchField.stopEditing();
        page = 0;
        pageDown.setEnabled(false);
        setPageLabel();
        getCustomers(getSearchFilter(), searchField.getText());
    }

    /**
     * pageUp's own enabled state is not set here; getCustomers sets it from the size of the new
     * result. pageDown is enabled because page is now at least 1.
     */
    private void pageUp() {
        page++;
        setPageLabel();
        getCustomers(getSearchFilter(), searchField.getText());
        pageDown.setEnabled(true);
    }

    /**
     * pageDown disables itself on reaching page 0, so page never goes negative through this
     * button.
     */
    private void pageDown() {
        page--;
        setPageLabel();
        getCustomers(getSearchFilter(), searchField.getText());
        if (page == 0) {
            pageDown.setEnabled(false);
        }
    }

    private void setPageLabel() {
        pageLabel.setText(Integer.toString(page + 1));
    }

    /**
     * Replaces the New button's action: instead of opening the setup form, it closes the panel
     * with isNew set and without setting customer.
     */
    public void hideNew() {
        newCustomer.removeActionListener();
        newCustomer.addActionListener(evt -> {
            isNew = true;
            Utilities.close(SearchCustomer.this);
        });
    }

    /**
     * Runs when a filter button is selected. Switching between a numeric filter and a text filter
     * clears the field and searches, and the empty text makes getCustomers clear the table. The
     * seeded phone or name is then copied into the field for those filters.
     */
    private void updateNumpad(SelnotoButton button) {
        boolean numpad = button == phoneFilter || button == numberFilter;
        // Going from phone to card number keeps the text, since both are numeric. Going from phone
        // to name clears it, since the entered digits would not fit the new filter.
        if (usingNumpad != numpad) {
            searchField.clear();
            search();
        }
        if (button == phoneFilter && this.phoneNumber != null && !this.phoneNumber.isEmpty()) {
            searchField.setText(this.phoneNumber);
        } else if (button == nameFilter && this.name != null && !this.name.isEmpty()) {
            searchField.setText(this.name);
        }
        // The field's input wiring is swapped only when the device keyboard is in use and the
        // filter kind changed. Otherwise the field stays non-editable, and openKeypad picks the
        // numpad or text dialog from the selected filter.
        if (SelnotoInput.useDeviceKeyboard() && usingNumpad != numpad) {

            if (numpad) {
                searchField.setDoneListener(null);
                searchField.setListener((oldValue, newValue) -> search());
                searchField.addPointerReleasedListener(searchFieldClicked);
                searchField.setEditable(false);
            } else {
                // In text mode with the device keyboard, the search runs only when editing is
                // done, not on every change. The tap-to-open-keypad listener is removed and the
                // field becomes directly editable.
                searchField.setDoneListener(evt -> {
                    search();
                });
                searchField.setListener(null);
                searchField.removePointerReleasedListener(searchFieldClicked);
                searchField.setEditable(true);
            }

        }
        // Recorded last so the comparisons above see the previous filter kind.
        usingNumpad = numpad;
    }

    /**
     * Accepts the FILTER_ constants. Any other string leaves the current selection unchanged but
     * still clears the field and searches.
     */
    public void setFilter(String filter) {
        switch(filter) {
            case FILTER_NUMBER:
                filterGroup.setSelected(numberFilter);
                break;
            case FILTER_NAME:
                filterGroup.setSelected(nameFilter);
                break;
            case FILTER_EMAIL:
                filterGroup.setSelected(emailFilter);
                break;
            case FILTER_PHONE:
                filterGroup.setSelected(phoneFilter);
                break;
        }
        // The field is cleared before searching, so this search empties the table instead of
        // sending a query. show sets the real text and searches again afterwards.
        searchField.setText(null);
        search();
    }

    public void setSearchText(String text) {
        searchField.setText(text);
    }

    /**
     * Maps the selected button back to the server filter name, returning an empty string if no
     * filter button is selected.
     */
    private String getSearchFilter() {
        return filterGroup.getSelected() == phoneFilter ? FILTER_PHONE
                : (filterGroup.getSelected() == nameFilter ? FILTER_NAME
                : (filterGroup.getSelected() == emailFilter ? FILTER_EMAIL
                :(filterGroup.getSelected() == numberFilter ? FILTER_NUMBER : "")));
    }

    /**
     * Requests 101 rows starting at page * 100. The extra row only signals that another page
     * exists and is never shown. With null or empty text no request is sent and the table is
     * cleared. Exceptions are logged and leave the table as it was.
     */
    private void getCustomers(String filter, String data) {
        if (data != null && !data.isEmpty()) {
            try {
                String url = "/ui/customer?limit=101&offset=" + (page * 100) + "&filter=" + filter + "&search=" + Util.encodeUrl(data);
                ResponseEventMessage responseEventMessage = FormManager.WSSERVICE.getRequest(url, 60000, true);
                if (responseEventMessage != null && responseEventMessage.getMappable() instanceof Customer) {
                    // Cuts the list to at most 100 rows, dropping the 101st probe row. For
                    // example, 101 results give 100 table rows and enable pageUp.
                    ArrayList list = new ArrayList(responseEventMessage.getMappables().subList(0, Math.min(responseEventMessage.getMappables().size(), 100)));
                    // Two or more rows go to the table. A single row is taken as the answer and
                    // closes the panel at once. This also happens on a later page: with 101 total
                    // matches, paging to page 1 returns one row and closes with that customer.
                    if (list.size() > 1) {
                        fillTable(list);
                    } else {
                        customer = (Customer) list.get(0);
                        Utilities.close(SearchCustomer.this);
                    }
                    pageUp.setEnabled(responseEventMessage.getMappables().size() > 100);
                } else if (responseEventMessage != null
                        && (responseEventMessage.getMappable() == null
                        || responseEventMessage.getMappables().isEmpty())) {
                    Notification notification = new Notification(Selnoto.getResourceBundle().getString("SEARCH_CUSTOMER"),
                            Selnoto.getResourceBundle().getString("NO_CUSTOMER_FOUND"));
                    notification.show();
                }
            } catch (Exception e) {
                Log.e(e);
            }
        } else {
            fillTable(new ArrayList());
        }
    }

    /**
     * Builds one row per customer, using the same column order as the headers created in the
     * constructor for the current mode. Each row carries the customer id as a string and the
     * Customer itself as the row object, which submit reads back.
     */
    private void fillTable(ArrayList<Customer> customers) {
        ArrayList<Table.RowInfo> l = new ArrayList();
        // The loop variable shadows the customer field, so customer in this loop always refers to
        // the row being built, not the panel's result.
        for (Customer customer : customers) {

            Label phoneNumber = new Label(customer.getHomeNumber());
            Label name = new Label(customer.getName());
            Label emailAddress = new Label(customer.getEmailAddress());

            phoneNumber.getAllStyles().setFont(font);
            name.getAllStyles().setFont(font);
            emailAddress.getAllStyles().setFont(font);
            phoneNumber.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            emailAddress.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            phoneNumber.setEndsWith3Points(true);
            name.setEndsWith3Points(true);
            emailAddress.setEndsWith3Points(true);

            if (FormManager.getMode() == FormManager.MOBILE) {
                l.add(new Table.RowInfo(new Component[]{phoneNumber, name, emailAddress}, Long.toString(customer.getId()), customer));
            } else {
                Label address = new Label(customer.getAddress());
                Label city = new Label(customer.getCity());
                Label state = new Label(customer.getState());
                Label zip = new Label(customer.getPostalCode());
                address.getAllStyles().setFont(font);
                city.getAllStyles().setFont(font);
                state.getAllStyles().setFont(font);
                zip.getAllStyles().setFont(font);
                address.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                city.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                state.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                zip.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                address.setEndsWith3Points(true);
                city.setEndsWith3Points(true);
                state.setEndsWith3Points(true);
                zip.setEndsWith3Points(true);

                l.add(new Table.RowInfo(new Component[]{phoneNumber, name, address, city, state, zip, emailAddress}, Long.toString(customer.getId()), customer));
            }
        }
        // The table is revalidated after refilling so the new rows are laid out. getCustomers
        // calls this with an empty list to clear the table.
        table.fillTable(l);
        table.revalidate();
    }

    /**
     * Does nothing when no swipe terminal is configured. The async swipe modal is disposed in the
     * finally block, whether the read or lookup succeeds, fails or throws.
     */
    private void swipe() {
        TerminalClient swipeButton = Utilities.getSwipeButtonTerminalClient();
        if (swipeButton != null) {
            AsyncModal asyncModal = AsyncModal.swipe(swipeButton);
            try {
                try {
                    ResponseEventMessage requestForm = new ResponseEventMessage();
                    // invokeAndBlock runs the card read off the event dispatch thread while
                    // keeping the UI responsive. The ResponseEventMessage only carries the card
                    // data out of the lambda, and if the read throws, it stays empty and the
                    // lookup is skipped.
                    Display.getInstance().invokeAndBlock(() -> {
                        try {
                            final PaymentCardData cardData = swipeButton.getPaymentCardData();
                            requestForm.setMappable(cardData);
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    });
                    PaymentCardData cardData = (PaymentCardData) requestForm.getMappable();
                    if (cardData != null) {
                        Store store = Manager.getStore();
                        int connectTimeout = Configuration.getSocketConnectTimeout();
                        int readTimeout = Configuration.getSocketReadTimeout();
                        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                        // Posts the card data as JSON to the store's server, authenticating with
                        // the store id and the device UDID. The same values supply both the
                        // connect and read timeouts.
                        FetchResult result = FetchResult.fetchAsString(
                                Rest.post(RestClient.getServerUrl(store) + "/customer/byCardData")
                                        .timeout(connectTimeout)
                                        .readTimeout(readTimeout)
                                        .body(mapper.writeValueAsString(cardData))
                                        .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                                        .jsonContent(),
                                connectTimeout, readTimeout);
                        // A failed status leaves the panel open with no message, so the user can
                        // search or swipe again.
                        if (result.getStatus().isSuccess()) {
                            // The JSON response is parsed and mapped into a Customer through the
                            // store, and the panel then closes with that customer.
                            customer = new MappingFactoryAdapter(store, store, store).create(Customer.class,
                                    ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
                            submit.setEnabled(true);
                            submit.press(true);
                            Utilities.close(SearchCustomer.this);
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            } finally {
                if (asyncModal != null) {
                    asyncModal.dispose();
                }
            }
        }
    }

    /**
     * Seed name, used by updateNumpad and openCustomerModal for prefilling.
     */
    public void setCustomerName(String name) {
        this.name = name;
    }

    /**
     * Seed phone number, used by updateNumpad and openCustomerModal for prefilling.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Result holder returned by the static show methods. customer is null when nothing was chosen,
     * and isNew marks a result from the New button.
     */
    public static class CustomerInfo {

        private Customer customer;
        private boolean isNew;

        public CustomerInfo(Customer customer, boolean isNew) {
            this.customer = customer;
            this.isNew = isNew;
        }

        public void setCustomer(Customer customer) {
            this.customer = customer;
        }

        public Customer getCustomer() {
            return customer;
        }

        public void setNew(boolean isNew) {
            this.isNew = isNew;
        }

        public boolean isNew() {
            return isNew;
        }
    }

    /**
     * Builds a new snapshot of the result fields each time it is called.
     */
    public CustomerInfo getCustomerInfo() {
        return new CustomerInfo(customer, isNew);
    }

    /**
     * The panel gets 95 percent of the modal's content width. The name seed is stored only when a
     * phone number is given, so show(null, name) ignores the name. The result is read after
     * modal.show returns.
     */
    private static CustomerInfo show(boolean newCustomer, String phoneNumber, String name) {
        SearchCustomer searchCustomer = new SearchCustomer(Modal.getContentWidthFromPercentage(0.95f));
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("SEARCH_CUSTOMER"), searchCustomer);
        if (newCustomer) {
            searchCustomer.hideNew();
        }
        if (phoneNumber != null) {
            // setFilter clears the field and searches with no text, and only then is the phone
            // entered and searched. A single match sets customer before the modal is shown.
            searchCustomer.setFilter(FILTER_PHONE);
            searchCustomer.setSearchText(phoneNumber);
            searchCustomer.setPhoneNumber(phoneNumber);
            searchCustomer.setCustomerName(name);
            searchCustomer.search();
        }
        // The swipe action is attached only when a swipe terminal client exists.
        if (Utilities.getSwipeButtonTerminalClient() != null) {
            modal.setSwipe(e -> {
                searchCustomer.swipe();
            });
        }
        modal.show(95, 95);
        return searchCustomer.getCustomerInfo();
    }

    public static CustomerInfo show() {
        return show(false, null, null);
    }

    public static CustomerInfo showAndHideNew() {
        return show(true, null, null);
    }

    public static CustomerInfo show(String phoneNumber, String name) {
        return show(false, phoneNumber, name);
    }

    /**
     * Prefills the new customer form. The phone comes from the field when the phone filter has
     * text, otherwise from the seed, and the name follows the same rule with the name filter. The
     * search button on the setup form is hidden. A null result from the form leaves this panel
     * open.
     */
    private void openCustomerModal() {
        Customer customer = new Customer();
        if (filterGroup.getSelected() == phoneFilter && searchField.getText() != null && !searchField.getText().isEmpty()) {
            customer.setHomeNumber(searchField.getText());
        } else if (this.phoneNumber != null && !this.phoneNumber.isEmpty()) {
            customer.setHomeNumber(this.phoneNumber);
        }
        if (filterGroup.getSelected() == nameFilter && searchField.getText() != null && !searchField.getText().isEmpty()) {
            customer.setName(searchField.getText());
        } else if (name != null && !name.isEmpty()) {
            customer.setName(name);
        }
        // Mobile mode uses its own setup form and its static show method. Other modes wrap the
        // form in a Modal and read its customer after show returns.
        if (FormManager.getMode() == FormManager.MOBILE) {
            com.selnoto.one.ui.mobile.CustomerSetup customerSetup = new com.selnoto.one.ui.mobile.CustomerSetup(customer);
            customerSetup.hideSearch();
            setNewCustomer(com.selnoto.one.ui.mobile.CustomerSetup.show(customerSetup));
        } else {
            CustomerSetup customerSetup = new CustomerSetup(customer);
            customerSetup.hideSearch();
            Modal modal = new Modal(Selnoto.getResourceBundle().getString("CUSTOMER"), customerSetup);
            modal.show();
            setNewCustomer(customerSetup.getCustomer());
        }
    }

    /**
     * Only a non-null customer closes the panel, marking it as new.
     */
    private void setNewCustomer(Customer customer) {
        if (customer != null) {
            isNew = true;
            this.customer = customer;
            Utilities.close(this);
        }
    }

    /**
     * Always run on the event dispatch thread through callSerially from fireEvent. It stores the
     * customer, enables submit and closes the panel.
     */
    private void customerFound(Customer customer) {
        this.customer = customer;
        submit.setEnabled(true);
        submit.getButton().setReleased();
        Utilities.close(SearchCustomer.this);
    }

    @Override
    public void selectChanged(ArrayList<Table.RowInfo> selectedRows) {
        // Enables OK only while at least one row is selected.
        submit.setEnabled(selectedRows.size() > 0);
    }

    /**
     * While the panel is on screen, it listens for web service events and switches the chip, card
     * and bar code readers to customer mode. deinitialize turns the chip reader off and removes
     * the listener.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setChipReaderEnabled(true);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CUSTOMER);
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_CUSTOMER);
        getComponentForm().setFormBottomPaddingEditingMode(true);
        revalidate();
    }

    @Override
    protected void deinitialize() {
        Manager.setChipReaderEnabled(false);
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    /**
     * Events may arrive off the event dispatch thread, so UI work is posted through callSerially.
     * A Customer closes the panel directly. A Card is used only when its kind is non-empty and its
     * owner id is set, and the panel stays open if no chip card customer is found.
     */
    @Override
    public void fireEvent(EventMessage eventMessage) {
        if (eventMessage.getMappable() instanceof Customer) {
            Display.getInstance().callSerially(() -> customerFound((Customer) eventMessage.getMappable()));
        } else if (eventMessage.getMappable() instanceof Status) {
            Status status = (Status) eventMessage.getMappable();
            String message = status.getMessage();
            if (message != null && !message.isEmpty()) {
            }
        } else if (eventMessage.getMappable() instanceof Card) {
            Card card = (Card) eventMessage.getMappable();
            Display.getInstance().callSerially(() -> {
                if (card.getKind() != null && !card.getKind().isEmpty() && card.getOwnerId() != null) {
                    Customer customer1 = Manager.getChipCardCustomer(card);
                    if (customer1 != null) {
                        customerFound(customer1);
                    }
                }
            });
        }
    }

    /**
     * Runs a single phone search with no paging, limited to 20 rows at offset 0. It returns null
     * when the response is not a customer list or when the request throws, since the exception is
     * only logged.
     */
    public static ArrayList<Customer> getCustomer(String phoneNumber) {
        ArrayList<Customer> customers = null;
        try {
            String url = "/ui/customer?limit=20&offset=0&filter=phone&search=" + Util.encodeUrl(phoneNumber);
            ResponseEventMessage responseEventMessage = FormManager.WSSERVICE.getRequest(url, 60000, true);
            List list = responseEventMessage.getMappables();
            if (responseEventMessage.getMappable() instanceof Customer) {
                customers = new ArrayList(list);
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return customers;
    }

}
