/*
 * Lets a kiosk user identify a gift card customer by typing the number on a numpad, logging in,
 * inserting a card or scanning a barcode, and every route ends in submit, which stores the
 * customer and closes the panel. The constructor builds only the options that the configuration
 * allows. show() skips the panel and goes straight to the numpad when none of those options would
 * be built. Otherwise it shows the panel in a modal and reads getCustomer() once the modal
 * returns. While the panel is displayed, it takes web-service event messages: scans are looked up
 * by number, customers are submitted directly, and both run on the EDT via callSerially.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.io.rest.Rest;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.util.regex.StringReader;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.host.PaymentCardData;
import com.selnoto.one.SelnotoOne;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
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
import com.selnoto.touchscreen.ui.Scan;

public class UseGift extends Container implements EventMessageListener {
    private final int margin = Utilities.getMargin();

    /**
     * Stays null until submit sets it, so a null read by show() means no card was identified.
     */
    private Customer customer;

    /**
     * Tapping this field opens the numpad, and its preferred width also sets each option button's
     * minimum width to half of it.
     */
    private final SelnotoInput input = new SelnotoInput();

    public UseGift() {
        super(new BorderLayout());

        Container transparentPanel = new Container(BoxLayout.y());


        // The names are crossed: buttonFont (the "or" size) styles the OR separator labels, while
        // labelFont (the buttons size) styles the buttons and the input.
        Font buttonFont = Utilities.font(Configuration.getKioskGiftOrFontSize(), "MainBold");
        Font labelFont = Utilities.font(Configuration.getKioskGiftButtonsFontSize(), "MainBold");

        SelnotoButton enterNumber = new SelnotoButton.Builder()
                .setFont(labelFont)
                .setBgColor(Utilities.KIOSK_LIGHT_BLUE)
                .setFontColor(0xffffff)
                .setText(Selnoto.getResourceBundle().getString("ENTER_NUMBER").toUpperCase())
                .setMargin(0, 0, 0, 0)
                .addActionListener((e) -> enterNumber())
                .build();

        SelnotoButton buttonMobile;
        SelnotoButton swipe;

        Label label;

        // Each enabled option adds its button and then an OR label, so the number entry block
        // always comes last. These three conditions are the ones show() negates to decide whether
        // to bypass the panel, so changing one means changing both.
        if (Configuration.isKioskCustomerLoginEnabled()) {
            label = new Label(Selnoto.getResourceBundle().getString("OR").toUpperCase());

            buttonMobile = new SelnotoButton.Builder()
                    .setFont(labelFont)
                    .setBgColor(Utilities.KIOSK_LIGHT_BLUE)
                    .setFontColor(0xffffff)
                    .setText(Selnoto.getResourceBundle().getString("LOGIN").toUpperCase())
                    .setIcon("customer")
                    .setTextPosition(BOTTOM)
                    .setIconScalar(2.0f)
                    .setMargin(margin * 2, 0, 0, 0)
                    .setMinWidth(input.getPreferredW() / 2)
                    .addActionListener((e) -> CustomerLogin.show())
                    .build();

            label.getAllStyles().setAlignment(Component.CENTER);
            label.getAllStyles().setFont(buttonFont);
            label.getAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);
            label.getAllStyles().setMargin(margin * 2, margin * 2, 0, 0);

            transparentPanel.add(FlowLayout.encloseCenter(buttonMobile));
            transparentPanel.add(label);
        }

        if ((Utilities.getSwipeButtonTerminalClient() != null || Configuration.isCardReaderKeyboardWedge())
                && !Configuration.isKioskGiftCardSwipingDisabled()) {

            label = new Label(Selnoto.getResourceBundle().getString("OR").toUpperCase());
            swipe = new SelnotoButton.Builder()
                    .setFont(labelFont)
                    .setBgColor(Utilities.KIOSK_LIGHT_BLUE)
                    .setFontColor(0xffffff)
                    .setText(Selnoto.getResourceBundle().getString("INSERT_CARD").toUpperCase())
                    .setIcon("insert-card")
                    .setTextPosition(BOTTOM)
                    .setIconScalar(2.0f)
                    .setMargin(margin * 2, 0, 0, 0)
                    .addActionListener((e) -> swipe())
                    .setMinWidth(input.getPreferredW() / 2)
                    .build();

            label.getAllStyles().setAlignment(Component.CENTER);
            label.getAllStyles().setFont(buttonFont);
            label.getAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);
            label.getAllStyles().setMargin(margin * 2, margin * 2, 0, 0);

            transparentPanel.add(FlowLayout.encloseCenter(swipe));
            transparentPanel.add(label);

        }

        input.setFont(labelFont);

        if (Manager.supportsScan() && !Configuration.isKioskBarcodeScanningDisabled()) {

            label = new Label(Selnoto.getResourceBundle().getString("OR").toUpperCase());
            SelnotoButton scan = new SelnotoButton.Builder()
                    .setFont(labelFont)
                    .setBgColor(Utilities.KIOSK_LIGHT_BLUE)
                    .setFontColor(0xffffff)
                    .setText(Selnoto.getResourceBundle().getString("SCAN_BAR_CODE").toUpperCase())
                    .setIcon("bar-code")
                    .setTextPosition(BOTTOM)
                    .setIconScalar(2.0f)
                    .setMargin(0, 0, 0, 0)
                    .setMinWidth(input.getPreferredW() / 2)
                    .build();

            // With a keyboard-wedge barcode reader the button opens the ScanBarcode dialog, which
            // returns a customer. Otherwise it only calls Manager.scan(), and any Scan event
            // message that reaches fireEvent is handled by a number lookup.
            if (Configuration.isBarcodeReaderKeyboardWedge()) {
                scan.addActionListener((e) -> scan());
            } else {
                scan.addActionListener((e) -> Manager.scan());
            }

            label.getAllStyles().setAlignment(Component.CENTER);
            label.getAllStyles().setFont(buttonFont);
            label.getAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);
            label.getAllStyles().setMargin(margin * 2, margin * 2, 0, 0);

            transparentPanel.add(FlowLayout.encloseCenter(scan));
            transparentPanel.add(label);

        }

        input.setColumns(15);
        input.addPointerReleasedListener((e) -> enterNumber());

        Container leftContainer = FlowLayout.encloseCenter(input);

        // The input and the enter-number button share one size, so they stack as a single block of
        // even width.
        setSameSize(input, enterNumber);

        transparentPanel.add(BoxLayout.encloseY(leftContainer, FlowLayout.encloseCenter(enterNumber)));

        add(BorderLayout.CENTER, transparentPanel);
    }

    /**
     * A null numpad result leaves the input unchanged. An empty string clears the input without
     * any lookup. Any other value is shown in the input and then looked up.
     */
    private void enterNumber() {
        Numpad numpad = new Numpad();
        numpad.setFieldWidth(7);

        String number = Numpad.getNumberStr(Selnoto.getResourceBundle().getString("GIFT_CARD"), numpad);
        if (number != null) {
            input.setText(number);
            if (!number.isEmpty()) {
                tryNumber(number);
            }
        }
    }

    public Customer getCustomer() {
        return this.customer;
    }

    /**
     * With a terminal client, this shows the insert-card modal and reads the card data off the
     * EDT. It posts that data as JSON to the server's /customer/byCardData, using the store id and
     * device UDID as basic-auth credentials, and maps a successful reply into a Customer. A
     * non-success status just returns, and exceptions are logged. Without a client, a
     * keyboard-wedge reader goes through InsertCard.getCustomer instead.
     */
    private void swipe() {
        final TerminalClient terminalClient = Utilities.getSwipeButtonTerminalClient();
        if (terminalClient != null) {
            AsyncModal modal = InsertCard.showAsync();
            try {
                // Serves only as a holder to carry the card data out of the lambda, since the
                // lambda cannot assign a local variable.
                final ResponseEventMessage msg = new ResponseEventMessage();
                // invokeAndBlock runs the blocking terminal read on another thread while the UI
                // keeps processing, and it returns once the read is done. An exception there is
                // only logged, and then nothing is stored in msg.
                Display.getInstance().invokeAndBlock(() -> {
                    try {
                        msg.setMappable(terminalClient.getPaymentCardData());
                    } catch (Exception ex) {
                        Log.e(ex);
                    }

                });

                final PaymentCardData paymentCardData = (PaymentCardData) msg.getMappable();

                if (paymentCardData != null) {
                    Store store = Manager.getStore();
                    int connectTimeout = com.selnoto.touchscreen.Configuration.getSocketConnectTimeout();
                    int readTimeout = com.selnoto.touchscreen.Configuration.getSocketReadTimeout();
                    ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();

                    FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/customer/byCardData")
                            .timeout(connectTimeout)
                            .readTimeout(readTimeout)
                            .body(objectMapper.writeValueAsString(paymentCardData))
                            .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                            .jsonContent(), connectTimeout, readTimeout);

                    if (result.getStatus().isSuccess()) {
                        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                        Customer customer = factory.create(Customer.class, ObjectMapperProvider.getJSONParser().parseJSON(
                                new StringReader(result.getResponseData())));
                        // Disposing here removes the modal before the panel closes. The finally
                        // block disposes it again on every path.
                        modal.dispose();
                        submit(customer);
                    }
                }
            } catch (Exception ex) {
                Log.e(ex);
            } finally {
                if (modal != null) {
                    modal.dispose();
                }
            }
        } else {
            if (Configuration.isCardReaderKeyboardWedge()) {
                Customer customer = InsertCard.getCustomer();
                if (customer != null) {
                    submit(customer);
                }
            }
        }

    }

    private void scan() {
        Customer customer = ScanBarcode.show();
        if (customer != null) {
            submit(customer);
        }
    }

    /**
     * The scanned content is treated as a gift card number.
     */
    private void processScan(Scan scan) {
        tryNumber(scan.getContent());
    }

    private void tryNumber(String number) {
        Customer customer = byNumber(number);
        if (customer != null) {
            submit(customer);
        }
    }

    /**
     * This method is static so show() can look up a number without building the panel. The number
     * is URL-encoded twice, so any % produced by the first pass becomes %25 in the second. Only a
     * Customer mappable counts as a match. A blank or whitespace-only number, a request failure or
     * any other result type all show the not-found notification and return null.
     */
    private static Customer byNumber(String number) {
        Customer customer = null;
        if (number != null && !number.isEmpty() && !number.trim().isEmpty()) {
            // The processing overlay covers the 60000 ms request and is disposed in finally, even
            // when the request throws.
            AsyncModal.showProcessing();
            try {
                String url = "/ui/customer?limit=20&offset=0&filter=number&search=" + Util.encodeUrl(Util.encodeUrl(number));
                Mappable mappable = FormManager.WSSERVICE.getRequest(url, 60000, true).getMappable();
                if (mappable instanceof Customer) {
                    customer = (Customer) mappable;
                }
            } catch (Exception e) {
                Log.e(e);
            } finally {
                AsyncModal.disposeProcessing();
            }
        }
        if (customer == null) {
            new Notification(Selnoto.getResourceBundle().getString("ERROR"),
                    Selnoto.getResourceBundle().getString("GIFT_CARD_NOT_FOUND")).show();
        }
        return customer;
    }

    /**
     * Storing the customer before closing lets show() read it after the modal returns.
     */
    private void submit(Customer customer) {
        this.customer = customer;
        Utilities.close(this);
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Listens only while displayed, and sets the reader mode to CUSTOMER for a keyboard-wedge
        // barcode reader and PLAIN otherwise.
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setBarCodeReaderMode(Configuration.isBarcodeReaderKeyboardWedge() ? Manager.BAR_CODE_READER_MODE_CUSTOMER : Manager.BAR_CODE_READER_MODE_PLAIN);
    }

    @Override
    protected void deinitialize() {
        super.deinitialize();
        FormManager.WSSERVICE.removeEventMessageListener(this);
    }

    /**
     * Both cases are deferred with callSerially so the lookup and the close run on the EDT.
     * Mappables of any other type are ignored.
     */
    @Override
    public void fireEvent(EventMessage event) {
        if (event.getMappable() instanceof Scan) {
            final Scan scan = (Scan) event.getMappable();
            Display.getInstance().callSerially(() -> processScan(scan));
        } else if (event.getMappable() instanceof Customer) {
            final Customer customer = (Customer) event.getMappable();
            Display.getInstance().callSerially(() -> submit(customer));
        }

    }

    /**
     * The test reads as: no login, and (no terminal client and no card wedge, or swiping
     * disabled), and (no scan support or scanning disabled). For example, with login disabled, no
     * client, no wedge and scanning unsupported, the numpad opens directly. A null or empty result
     * then returns null without a lookup or notification.
     */
    public static Customer show() {
        Customer customer;
        if (!Configuration.isKioskCustomerLoginEnabled() && (Utilities.getSwipeButtonTerminalClient() == null && !Configuration.isCardReaderKeyboardWedge() || Configuration.isKioskGiftCardSwipingDisabled())
                && (!Manager.supportsScan() || Configuration.isKioskBarcodeScanningDisabled())) {
            Numpad numpad = new Numpad();
            numpad.setFieldWidth(7);

            String number = Numpad.getNumberStr(Selnoto.getResourceBundle().getString("GIFT_CARD"), numpad);
            if (number != null && !number.isEmpty()) {
                customer = byNumber(number);
            } else {
                customer = null;
            }
        } else {
            UseGift useGift = new UseGift();
            new Modal(Selnoto.getResourceBundle().getString("GIFT_CARD"), useGift).show();
            customer = useGift.getCustomer();
        }
        return customer;
    }
}
