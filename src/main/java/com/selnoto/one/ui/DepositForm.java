/*
 * Builds a deposit dialog that collects a customer, an amount and a reference. In ACTIVATE mode it
 * instead collects a card number and creates a new customer from it. The customer can come from
 * the search dialog, a numpad, a swipe terminal, or card, bar-code and customer event messages
 * that arrive while the component is initialized. Each of these paths ends in setCustomer or a
 * text change, followed by updateOk. The shared Deposit object gathers the customer id, name and
 * amount. OK sets submitted and closes the form, and the static show reads getDepositInfo once the
 * modal returns.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.io.rest.RequestBuilder;
import com.codename1.io.rest.Rest;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.table.TableLayout;
import com.codename1.util.Base64;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.device.CardData;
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
import com.selnoto.touchscreen.ui.Deposit;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;
import com.selnoto.util.StringUtils;

public class DepositForm extends Container implements EventMessageListener {
    /**
     * Mode values for the constructor: NORMAL shows every row, TRANSFER_TO shows only the customer
     * and balance, and ACTIVATE takes a typed or swiped card number instead of a search result.
     */
    public static final int NORMAL = 0;
    public static final int TRANSFER_TO = 1;
    public static final int ACTIVATE = 2;

    private final SelnotoInput customerInput = new SelnotoInput();
    private final SelnotoInput amountInput = new SelnotoInput(Selnoto.getResourceBundle().getString("AMOUNT"), 0L);
    private final SelnotoInput referenceInput = new SelnotoInput(0, "", Selnoto.getResourceBundle().getString("REFERENCE"), null, 30);
    private final Label balanceLabel = new Label();
    /**
     * Filled in step by step as the customer and amount are entered; callers only get it through
     * getDepositInfo, and only after OK.
     */
    private final Deposit deposit = new Deposit();
    private final int margin = Utilities.getMargin();
    
    /**
     * Starts disabled (see the constructor); updateOk is the only place that enables it again.
     */
    private SelnotoButton ok = SelnotoButton.Builder.ok()
            .addActionListener(e -> ok())
            .build();
    private boolean submitted;
    /**
     * Raw Base64 track data from the last card read; ok() attaches it to the new customer in
     * ACTIVATE mode, and enterNumber clears it so a typed number is not sent with tracks from an
     * older card.
     */
    private CardData cardData;
    private int mode;
    
    public DepositForm(int mode) {
        super(new BorderLayout());
        Font font = Utilities.font(Configuration.getFontSize());
        
        Container fields = new Container();
        Container buttons = new Container(new FlowLayout(CENTER));

        Label customerLabel = new Label(Selnoto.getResourceBundle().getString("CUSTOMER") + ": ");
        // Same object as referenceInput, so the reference row and getDepositInfo share one field.
        SelnotoInput passwordInput = referenceInput;
        Label amountLabel = new Label(Selnoto.getResourceBundle().getString("AMOUNT") + ": ");
        Label referenceLabel = new Label(Selnoto.getResourceBundle().getString("REFERENCE") + ": ");
        
        SelnotoButton search = new SelnotoButton.Builder()
                .setText(Selnoto.getResourceBundle().getString("SEARCH").toUpperCase())
                .setFont(font)
                .addActionListener(e -> enterCustomer())
                .build();
        
        SelnotoButton cancel = SelnotoButton.Builder.cancel()
                .addActionListener(e -> Utilities.close(this))
                .build();
        
        this.mode = mode;

        customerInput.setFocusable(true);
        customerInput.setGrabsPointerEvents(true);

        // In ACTIVATE mode, tapping the customer field opens a numpad; users without
        // ACTIVATE_DEPOSIT_MANUAL go through GetPermissionListener first. Search is disabled
        // because the customer does not exist yet.
        if (mode == ACTIVATE) {
            if(Manager.getUser().isGranted("ACTIVATE_DEPOSIT_MANUAL")) {
                customerInput.addPointerReleasedListener(e -> enterNumber());
            } else {
                customerInput.addPointerReleasedListener(new GetPermissionListener());
            }
            search.setEnabled(false);
        } else {
            customerInput.addPointerReleasedListener(e -> enterCustomer());
        }
        
        customerLabel.getAllStyles().setFont(font);
        amountLabel.getAllStyles().setFont(font);
        referenceLabel.getAllStyles().setFont(font);
        balanceLabel.getAllStyles().setFont(font);
        customerLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amountLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        referenceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        balanceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        balanceLabel.getAllStyles().setMarginLeft(margin);
            
        // Seeds the field from the deposit's amount; after that every edit is copied back to the
        // deposit by enterAmount.
        amountInput.setAmount(deposit.getAmount());
        amountInput.addDataChangedListener((type, index) -> enterAmount());
        
        if (mode == TRANSFER_TO) {
            // Two rows of three cells: label, input and search, then an empty cell and the
            // balance. There is no amount or reference row, so the deposit amount keeps its
            // initial value, which updateOk accepts for this mode.
            fields.setLayout(new TableLayout(2,3));
            fields.add(new TableLayout.Constraint().wp(20).ha(Component.RIGHT), customerLabel)
                    .add(new TableLayout.Constraint().wp(60), customerInput)
                    .add(new TableLayout.Constraint().wp(20), search)
                    .add(new TableLayout.Constraint().wp(20), "")
                    .add(new TableLayout.Constraint().wp(60), balanceLabel)
                    ;
        } else {
            // Each row has four cells: the customer input spans two (hs(2)) next to search;
            // amount, balance and an empty cell fill the second row; the reference input spans two
            // cells in the third.
            fields.setLayout(new TableLayout(3,4));
            fields.add(new TableLayout.Constraint().wp(20).ha(Component.RIGHT), customerLabel)
                    .add(new TableLayout.Constraint().hs(2), customerInput)
                    .add(new TableLayout.Constraint().wp(20), search)
                    .add(new TableLayout.Constraint().ha(Component.RIGHT), amountLabel)
                    .add(new TableLayout.Constraint().wp(30), amountInput)
                    .add(new TableLayout.Constraint().wp(30), balanceLabel)
                    .add(new TableLayout.Constraint().wp(20), "")
                    .add(new TableLayout.Constraint().ha(Component.RIGHT), referenceLabel)
                    .add(new TableLayout.Constraint().hs(2), passwordInput)
                    ;
        }
        
        ok.setEnabled(false);
        setSameHeight(customerInput, amountInput, referenceInput, search);
        setSameSize(ok, cancel);
        buttons.add(cancel);
        buttons.add(ok);
        
        // Pre-fills from a checked-out order's customer, except in ACTIVATE mode, where the field
        // must hold a new card number.
        if (mode != ACTIVATE && FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getCustomer() != null) {
            setCustomer(FormManager.getCheckedOutOrder().getCustomer());
        }
        
        add(BorderLayout.CENTER, fields);
        add(BorderLayout.SOUTH, buttons);
    }

    public DepositForm() {
        this(NORMAL);
    }
    
    private void enterNumber() {
        Numpad numpad = new Numpad();

        // The hint is the current text as a number when it is numeric, otherwise 0; for example
        // "00123" gives the hint "123" and "ABC" gives "0".
        numpad.setHint(Long.toString(!customerInput.getText().isEmpty() && StringUtils.isNumeric(customerInput.getText()) ? Long.parseLong(customerInput.getText()) : 0));
        numpad.setFieldWidth(7);
        String number = Numpad.getNumberStr(Selnoto.getResourceBundle().getString("NUMBER"), numpad);
        // A null or empty numpad result leaves both the field and cardData as they were.
        if(number != null && !number.isEmpty()) {
            customerInput.setText(number);
            cardData = null;
            updateOk();
        }
    }
    
    /**
     * In ACTIVATE mode, creates a customer on the server before closing; in the other modes the
     * customer is already on the deposit, so it just marks the form submitted and closes it.
     */
    private void ok() {
        if(mode == ACTIVATE) {
            Customer customer = new Customer();
            Store store = Manager.getStore();
            String cardNumber = customerInput.getText();
            
            // The card number is used as both the name and the card number, and the first and last
            // names are left blank.
            customer.setName(cardNumber);
            customer.setFirstName("");
            customer.setLastName("");
            customer.setCardNumber(Manager.getStore(), cardNumber);
            // CardData holds Base64 text, so each present track is decoded to raw bytes before it
            // is attached.
            if (cardData != null) {
                if (cardData.getTrack1() != null) {
                    customer.setTrack1(store, Base64.decode(cardData.getTrack1().getBytes()));
                }
                if (cardData.getTrack2() != null) {
                    customer.setTrack2(store, Base64.decode(cardData.getTrack2().getBytes()));
                }
                if (cardData.getTrack3() != null) {
                    customer.setTrack3(store, Base64.decode(cardData.getTrack3().getBytes()));
                }
            }
            AsyncModal.showProcessing();
            try {
                // A Customer response puts its id and name on the deposit and closes the form as
                // submitted. A Status response only shows its message, so the user can retry. Any
                // other response, or an exception, leaves the form open.
                Mappable response = FormManager.WSSERVICE.putRequest("/ui/customer", customer).getMappable();
                
                if (response instanceof Customer) {
                    Customer c = (Customer)response;
                     
                    deposit.setCustomerId(c.getId());
                    deposit.setCustomerName(c.getName());
                
                    submitted = true;
                    Utilities.close(this);
                } else if (response instanceof Status) {
                    Status status = (Status)response;
                    
                    Notification notification = new Notification(Selnoto.getResourceBundle().getString("CUSTOMER"), status.getMessage());
                    notification.show();
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                // Runs in finally so the processing overlay is dismissed on success, on a Status
                // response and on an exception.
                AsyncModal.disposeProcessing();
            }
        } else {
            submitted = true;
            Utilities.close(this);
        }
    }

    /**
     * Reads a card from the swipe terminal. In ACTIVATE mode a track is shown as the card number;
     * otherwise the server is asked to look up the customer that owns the card.
     */
    private void swipe() {
        TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        
        if (terminalClient != null) {
            AsyncModal modal = AsyncModal.swipe(terminalClient);
            try {
                ResponseEventMessage message = new ResponseEventMessage();
                
                // invokeAndBlock runs the blocking terminal read while the UI keeps processing
                // events. The result is passed out through the message holder, because the lambda
                // cannot assign a local. A failed read leaves it null, so nothing below runs.
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        message.setMappable(terminalClient.getPaymentCardData());
                    } catch (Exception ex) {
                        Log.e(ex);
                    }
                });
                PaymentCardData paymentCardData = (PaymentCardData)message.getMappable();
                if (paymentCardData != null) {
                    String response;
                    
                    if (mode == ACTIVATE) {
                        cardData = paymentCardData;
                        // Tracks are tried in the order 1, 2, 3, and the first whose encoded text
                        // is longer than 2 characters wins. The decoded text loses its first and
                        // last character; for example "X1234Y" becomes "1234".
                        if(cardData.getTrack1() != null && cardData.getTrack1().length() > 2) {
                            response = new String(Base64.decode(cardData.getTrack1().getBytes()));
                            customerInput.setText(response.substring(1, response.length()-1));
                        } else if(cardData.getTrack2() != null && cardData.getTrack2().length() > 2) {
                            response = new String(Base64.decode(cardData.getTrack2().getBytes()));
                            customerInput.setText(response.substring(1, response.length()-1));
                        } else if(cardData.getTrack3() != null && cardData.getTrack3().length() > 2) {
                            response = new String(Base64.decode(cardData.getTrack3().getBytes()));
                            customerInput.setText(response.substring(1, response.length()-1));
                        } else {
                            // No track qualified, so no card data is kept for ok().
                            cardData = null;
                        }
                    } else {
                        // In the other modes, the card data is posted as JSON to
                        // /customer/byCardData with basic auth made of the store id and the device
                        // UDID. The same connect and read timeouts are given to both the request
                        // and the fetch.
                        Store store = Manager.getStore();
                        int connectTimeout = Configuration.getSocketConnectTimeout();
                        int readTimeout = Configuration.getSocketReadTimeout();
                        ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();
                        String cardData = objectMapper.writeValueAsString(paymentCardData);

                        RequestBuilder request = Rest.post(RestClient.getServerUrl(store) + "/customer/byCardData")
                                .timeout(connectTimeout)
                                .readTimeout(readTimeout)
                                .body(cardData)
                                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                                .jsonContent();

                        FetchResult result = FetchResult.fetchAsString(request, connectTimeout, readTimeout);

                        // Only a successful status is parsed into a Customer and applied; a
                        // failure is ignored, and the field keeps its previous content.
                        if (result.getStatus().isSuccess()) {
                            MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(store, store, store);
                            Customer customer = mappingFactory.create(Customer.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
                            setCustomer(customer);
                        }   
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                // Closes the swipe prompt whether the read or the lookup succeeded or threw.
                if (modal != null) {
                    modal.dispose();
                }
            }
            
        }
   }
    
    /**
     * Asks FormManager for the ACTIVATE_DEPOSIT_MANUAL permission on each tap until it returns
     * non-null. It then replaces itself with a direct numpad listener, so later taps skip the
     * check, and opens the numpad right away.
     */
    public class GetPermissionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            if(FormManager.isGranted("ACTIVATE_DEPOSIT_MANUAL") != null) {
                customerInput.removePointerReleasedListener(this);
                customerInput.addPointerReleasedListener(e -> enterNumber());
                enterNumber();
            }
        }
    }
    
    private void enterCustomer() {
        SearchCustomer.CustomerInfo customerInfo =  SearchCustomer.show();
        
        // If the search is cancelled, no customer is returned and the current one is kept.
        if (customerInfo.getCustomer() != null) {
            setCustomer(customerInfo.getCustomer());
        }
    }
    
    /**
     * Updates the deposit, the field and the OK state at once on the calling thread. The balance
     * is fetched on FormManager.THREAD, and the label is updated back on the EDT through
     * callSerially. A null balance or an exception leaves the label text unchanged.
     */
    private void setCustomer(Customer customer) {
        deposit.setCustomerId(customer.getId());
        deposit.setCustomerName(customer.getName());
        customerInput.setText(customer.getName());
        updateOk();
        FormManager.THREAD.run(() -> {
            try {
                Long balance = customer.getBalance(Manager.getStore());
                
                if (balance != null) {
                    Display.getInstance().callSerially(() -> {
                        balanceLabel.setText(Selnoto.getResourceBundle().getString("BALANCE") + ": " + Formatter.formatCurrency(balance));
                        revalidate();
                    });
                }
            } catch (Exception ex) {
                Log.e(ex);
            }
        });
    }
   
    private void enterAmount() {
        // Copies each edit of the amount field into the deposit and re-checks whether OK may be
        // enabled.
        deposit.setAmount(amountInput.getAmount());
        updateOk();
    }
    
    private void updateOk() {
        // && binds tighter than ||, so OK is enabled when a customer is set and the amount is
        // positive (any amount in TRANSFER_TO), or in ACTIVATE mode when the field is non-empty.
        // For example, NORMAL with customer 5 and amount 0 stays disabled, while ACTIVATE with
        // text "123" and no customer is enabled.
        ok.setEnabled(deposit.getCustomerId() != null && (deposit.getAmount() > 0 || mode == TRANSFER_TO) || mode == ACTIVATE && !customerInput.getText().isEmpty());
    }
    
    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * The reference text is copied into the deposit only here, at read time; a form closed without
     * OK returns null.
     */
    public Deposit getDepositInfo() {
        Deposit depositInfo;
        
        if (submitted) {
            deposit.setReference(referenceInput.getText());
            depositInfo = deposit;
        } else {
            depositInfo = null;
        }
        
        return depositInfo;
    }
    

    @Override
    protected void initComponent() {
        super.initComponent();
        
        // The listener is registered here and removed in deinitialize, so reader events reach the
        // form only while it is shown. ACTIVATE switches both readers to plain mode; every other
        // mode uses customer mode.
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setCardReaderMode(mode == ACTIVATE ? Manager.CARD_READER_MODE_PLAIN : Manager.CARD_READER_MODE_CUSTOMER);
        Manager.setBarCodeReaderMode(mode == ACTIVATE ? Manager.BAR_CODE_READER_MODE_PLAIN : Manager.BAR_CODE_READER_MODE_CUSTOMER);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize(); 
    }

    @Override
    public void fireEvent(EventMessage message) {
        if(message.getMappable() instanceof CardData) {
            // Assigned before the serial call, and the queued lambda reads the field, not a local
            // copy.
            cardData = (CardData)message.getMappable();
            Display.getInstance().callSerially(() -> {
                String response;

                if(cardData.getTrack1() != null && cardData.getTrack1().length() > 2) {
                    response = new String(Base64.decode(cardData.getTrack1().getBytes()));
                    customerInput.setText(response.substring(1, response.length()-1));
                } else if(cardData.getTrack2() != null && cardData.getTrack2().length() > 2) {
                    response = new String(Base64.decode(cardData.getTrack2().getBytes()));
                    customerInput.setText(response.substring(1, response.length()-1));
                } else if(cardData.getTrack3() != null && cardData.getTrack3().length() > 2) {
                    response = new String(Base64.decode(cardData.getTrack3().getBytes()));
                    customerInput.setText(response.substring(1, response.length()-1));
                } else {
                    cardData = null;
                }
                updateOk();
            });
        } else if(message.getMappable() instanceof BarCodeFormatter) {
            BarCodeFormatter barcodeInfo = (BarCodeFormatter)message.getMappable();
            Display.getInstance().callSerially(() -> {
                customerInput.setText(barcodeInfo.getBarCode());
                updateOk();
            });
        } else if(message.getMappable() instanceof Customer) {
            Customer customer = (Customer)message.getMappable();
            Display.getInstance().callSerially(() -> {
                setCustomer(customer);
            });
        }
    }

    /**
     * Wraps the form in a Modal titled with the deposits menu text plus the given title in
     * parentheses. The swipe action is added only when a swipe terminal exists. getDepositInfo is
     * read after show returns, so the result is null unless OK closed the form.
     */
    public static Deposit show(String title, DepositForm form) {
        Deposit deposit;
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("MAIN_MENU_DEPOSITS") + " (" + title + ")", form);
        
        if (Utilities.getSwipeButtonTerminalClient() != null) {
            modal.setSwipe(e -> form.swipe());
        }
        modal.show();
        deposit = form.getDepositInfo();
        
        return deposit;
    }
    
    /**
     * Shorthand for a NORMAL-mode form.
     */
    public static Deposit show(String title) {
        return show(title, new DepositForm());
    }

}
