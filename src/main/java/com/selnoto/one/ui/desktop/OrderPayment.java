/*
 * Builds the desktop payment screen for the checked-out order as a split layout, with the order's
 * item table in one pane and a payment panel in the other. The panel stacks a two-row bar of
 * payment type buttons on top, a table of card and amount fields in the middle with a swipe button
 * layered over it, and cancel, force and process buttons at the bottom. Taps on the read-only
 * fields open numpad prompts, and the results go to setters inherited from PaymentAdapter. The
 * protected overrides expose this layout to that base class: selecting payment types, showing the
 * swipe button and toggling the force and split buttons. As an order listener it refreshes the
 * table when the checked-out order it shows is changed.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.EncodedImage;
import com.codename1.ui.Font;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.table.TableLayout;
import com.selnoto.Payment;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Numpad;
import com.selnoto.one.ui.Order;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PayByQrCode;
import com.selnoto.one.ui.PaymentAdapter;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.util.Barcode;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.NewPaymentInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class OrderPayment extends PaymentAdapter implements FormManager.OrderListener {

    private static final int disabledColor = Utilities.manipulateColor(0xFFFFFF, 0.8f);

    /**
     * Column constraints for the field table, given as width percentages: col1 is right-aligned
     * and holds the labels, col2 holds the value fields, and col3 and col4 hold the quick-add and
     * tip buttons.
     */
    private final TableLayout.Constraint col1 = new TableLayout.Constraint().wp(15).ha(Component.RIGHT);
    private final TableLayout.Constraint col2 = new TableLayout.Constraint().wp(25);
    private final TableLayout.Constraint col3 = new TableLayout.Constraint().wp(15);
    private final TableLayout.Constraint col4 = new TableLayout.Constraint().wp(15);

    /**
     * Payment side of the split: the payment type bar goes north, the layered field table center
     * and the action bar south.
     */
    private final Container payment = new Container(new BorderLayout());
    /**
     * Keyed by each payment type button's action parsed as an integer, so that
     * selectPaymentTypeButton can find a button from a numeric payment type; actions that do not
     * parse are left out.
     */
    private final HashMap<Integer, SelnotoButton> paymentTypesMap = new HashMap<>();
    private final ButtonBar paymentTypeBar = new ButtonBar();
    private SelnotoButton cancel;
    private SelnotoButton force;
    private SelnotoButton process;
    private SelnotoButton split;
    private SelnotoButton splitBySeats;
    private PlainButton swipe;
    private ButtonBar actionBar;
    private Container orderBar;
    private PlainButton qrCode;

    private final Order order;

    public OrderPayment() {
        // The split pane position comes from configuration and is reused below to work out how
        // wide the order pane is.
        super(new SplitLayout(Configuration.getPaymentDetailSplitPanePos(), Utilities.getMargin()));

        cancel = new SelnotoButton.Builder().cancel().addActionListener(evt -> cancel()).build();

        // Force and process share one handler and differ only in the flag passed to process.
        force = new SelnotoButton.Builder().setBgColor(0x0890C7).setFontColor(0xFFFFFF).setText(Selnoto.getResourceBundle().getString("FORCE").toUpperCase()).setIcon("force").addActionListener(evt -> process(true)).build();
        process = new SelnotoButton.Builder().setBgColor(0x48C0B9).setFontColor(0xFFFFFF).setText(Selnoto.getResourceBundle().getString("PROCESS").toUpperCase()).setIcon("pay").addActionListener(evt -> process(false)).build();

        split = new SelnotoButton.Builder().setBgColor(Utilities.FONT_COLOR).setIcon("split").setText(Selnoto.getResourceBundle().getString("SPLIT").toUpperCase()).addActionListener(evt -> split()).build();
        splitBySeats = new SelnotoButton.Builder().setBgColor(Utilities.FONT_COLOR).setIcon("seat").setText(Selnoto.getResourceBundle().getString("SPLIT_BY_SEATS").toUpperCase()).addActionListener(evt -> splitBySeats()).build();
        swipe = new PlainButton(Utilities.getIcon("credit", 0x0890C7, Math.max(Configuration.getMinButtonHeight(), Utilities.ptToPixel(Configuration.getSystemButtonFontSize() * 2))));

        actionBar = new ButtonBar(cancel, force, process);

        orderBar = BoxLayout.encloseY(split, splitBySeats);

        qrCode = new PlainButton();

        // Width handed to the order pane, for example with a display width of 1280, m of 10 and a
        // split position of 40: (1280 - 30) * 40 / 100f rounds to 500.
        int orderWidth = Math.round((Display.getInstance().getDisplayWidth() - m * 3) * Configuration.getPaymentDetailSplitPanePos() / 100f);
        this.getAllStyles().setMargin(m, m, m, m);

        // The order pane is built from the checked-out order at construction time; orderChanged
        // later compares incoming orders against the one it holds.
        order = new Order(orderWidth, FormManager.getCheckedOutOrder());
        order.getTable().setSelectable(false);
        // The split and split-by-seats buttons live in the order pane rather than in the payment
        // panel.
        order.setButtons(orderBar);

        actionBar.getAllStyles().setMarginTop(m);
        payment.add(BorderLayout.SOUTH, actionBar);

        // A layered container, so the right-aligned swipe button floats above the field table
        // instead of taking a cell of its own.
        Container layes = new Container(new LayeredLayout());
        Container fields = new Container(new TableLayout(8, 6));
        layes.getAllStyles().setBgColor(0xF7F8FA);
        layes.getAllStyles().setBgTransparency(255);

        // A missing parameter parses as false, so gratuity is hidden unless MODULE_GRATUITY is
        // "true" in any case. The label is hidden and drops out of layout, while the field is only
        // made invisible and keeps its cell; the field is also left out of the shared height.
        if (!Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"))) {
            gratuityLabel.setHidden(true);
            gratuityField.setVisible(false);
            Component.setSameHeight(numberField, expDateField, securityCodeField, tenderedField, amountField, tipField);
        } else {
            Component.setSameHeight(numberField, expDateField, securityCodeField, tenderedField, amountField, gratuityField, tipField);
        }
        numberListener = (evt) -> getNumber();
        numberField.setFocusable(true);
        numberField.setGrabsPointerEvents(true);
        numberField.addPointerReleasedListener(numberListener);
        expDateField.setFocusable(true);
        expDateField.setGrabsPointerEvents(true);
        // Expiry dates take exactly four digits, with the current value as the hint. A cancelled
        // or empty entry changes nothing. Otherwise the card data is cleared before the new date
        // is set, so the clearing cannot wipe the date just entered.
        expDateField.addPointerReleasedListener((evt) -> {
            Numpad numpad = new Numpad();
            numpad.setMin(4);
            numpad.setMax(4);
            if (newPaymentInfo.getExpDate() != null && !newPaymentInfo.getExpDate().isEmpty()) {
                numpad.setHint(newPaymentInfo.getExpDate());
            }
            String expDate = Numpad.getNumberStr(Selnoto.getResourceBundle().getString("EXP_DATE"), numpad);
            if (expDate != null && !expDate.isEmpty()) {
                clearPaymentCardData();
                setExpDate(expDate);
            }
        });
        securityCodeField.setFocusable(true);
        securityCodeField.setGrabsPointerEvents(true);
        // The security code allows zero to four digits, and unlike the expiry date it does not
        // clear the other card data.
        securityCodeField.addPointerReleasedListener((evt) -> {
            Numpad numpad = new Numpad();
            numpad.setMin(0);
            numpad.setMax(4);
            if (newPaymentInfo.getSecurityCode() != null && !newPaymentInfo.getSecurityCode().isEmpty()) {
                numpad.setHint(newPaymentInfo.getSecurityCode());
            }
            String securityCode = Numpad.getNumberStr(Selnoto.getResourceBundle().getString("SECURITY_CODE"), numpad);
            if (securityCode != null && !securityCode.isEmpty()) {
                setSecurityCode(securityCode);
            }
        });
        tenderedField.setFocusable(true);
        tenderedField.setGrabsPointerEvents(true);
        // The numpad opens with the current tendered amount, and the string it returns is parsed
        // as a whole number before being stored.
        tenderedField.addPointerReleasedListener((evt) -> {
            Numpad.getAmount(Selnoto.getResourceBundle().getString("TENDERED"), newPaymentInfo.getTendered(), (s) -> {
                setTendered(Long.parseLong(s));
            });
        });
        amountField.setFocusable(true);
        amountField.setGrabsPointerEvents(true);
        // The amount prompt starts from the subtotal, plus the surcharge only when cashDiscount is
        // set: with a subtotal of 1000 and a surcharge of 35 it shows 1035, and 1000 otherwise.
        // The result goes to modifyAmount together with the field, so the base can tell which
        // amount was edited.
        amountField.addPointerReleasedListener((evt) -> {
            Numpad.getAmount(Selnoto.getResourceBundle().getString("AMOUNT"), newPaymentInfo.getSubTotal() + (cashDiscount ? newPaymentInfo.getSurcharge() : 0), (s) -> {
                modifyAmount(amountField, Long.parseLong(s));
            });
        });
        gratuityField.setFocusable(true);
        gratuityField.setGrabsPointerEvents(true);
        // Gratuity and tip edits use the same modifyAmount path as the amount field, each passing
        // its own field.
        gratuityField.addPointerReleasedListener((evt) -> {
            Numpad.getAmount(Selnoto.getResourceBundle().getString("GRATUITY"), newPaymentInfo.getGratuity(), (s) -> {
                modifyAmount(gratuityField, Long.parseLong(s));
            });
        });
        tipField.setFocusable(true);
        tipField.setGrabsPointerEvents(true);
        tipField.addPointerReleasedListener((evt) -> {
            Numpad.getAmount(Selnoto.getResourceBundle().getString("TIP"), newPaymentInfo.getTip(), (s) -> {
                modifyAmount(tipField, Long.parseLong(s));
            });
        });
        // Localized choices for the security code dropdown, in the order not provided, present,
        // illegible, not on card.
        List securityCodeValues = Arrays.asList(new String[]{Selnoto.getResourceBundle().getString("CARD_CONF_VALUE_NOT_PROVIDED"), Selnoto.getResourceBundle().getString("CARD_CONF_VALUE_PRESENT"), Selnoto.getResourceBundle().getString("CARD_CONF_VALUE_ILLEGIBLE"), Selnoto.getResourceBundle().getString("CARD_CONF_VALUE_NOT_ON_CARD")});

        Font font = Utilities.font(Configuration.getSystemButtonFontSize());
        securityCodeDropdown.setItems(securityCodeValues, null);
        // Every field is read-only, so input arrives only through the pointer listeners above;
        // setting them focusable and grabbing pointer events is what lets those taps reach the
        // listeners.
        numberField.setEditable(false);
        expDateField.setEditable(false);
        securityCodeField.setEditable(false);
        tenderedField.setEditable(false);
        amountField.setEditable(false);
        gratuityField.setEditable(false);
        tipField.setEditable(false);

        // Disabled labels and fields are drawn at opacity 100 out of 255 rather than hidden.
        numberLabel.getDisabledStyle().setOpacity(100);
        expDateLabel.getDisabledStyle().setOpacity(100);
        securityCodeLabel.getDisabledStyle().setOpacity(100);
        tenderedLabel.getDisabledStyle().setOpacity(100);
        amountLabel.getDisabledStyle().setOpacity(100);
        gratuityLabel.getDisabledStyle().setOpacity(100);
        tipLabel.getDisabledStyle().setOpacity(100);

        numberField.getDisabledStyle().setOpacity(100);
        expDateField.getDisabledStyle().setOpacity(100);
        securityCodeField.getDisabledStyle().setOpacity(100);
        tenderedField.getDisabledStyle().setOpacity(100);
        amountField.getDisabledStyle().setOpacity(100);
        gratuityField.getDisabledStyle().setOpacity(100);
        tipField.getDisabledStyle().setOpacity(100);

        nameLabel.getAllStyles().setFont(font);
        balanceLabel.getAllStyles().setFont(font);
        surchargeLabel.getAllStyles().setFont(font);
        numberLabel.getAllStyles().setFont(font);
        expDateLabel.getAllStyles().setFont(font);
        securityCodeLabel.getAllStyles().setFont(font);
        tenderedLabel.getAllStyles().setFont(font);
        amountLabel.getAllStyles().setFont(font);
        gratuityLabel.getAllStyles().setFont(font);
        tipLabel.getAllStyles().setFont(font);
        manualEntry.getAllStyles().setFont(font);

        numberField.setFont(font);
        expDateField.setFont(font);
        securityCodeField.setFont(font);
        tenderedField.setFont(font);
        amountField.setFont(font);
        gratuityField.setFont(font);
        tipField.setFont(font);

        // The split label uses the bold main font, its own foreground color and centered text,
        // setting it apart from the plain labels.
        splitLabel.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize(), "MainBold"));
        splitLabel.getTextAllStyles().setFgColor(0xD5305A);
        splitLabel.setTextBlockAlign(Component.CENTER);

        nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        balanceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        surchargeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        numberLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        expDateLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        securityCodeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tenderedLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amountLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tipLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        manualEntry.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        numberField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        expDateField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        securityCodeField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tenderedField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amountField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityField.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tipField.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        numberField.getAllStyles().setBgColor(0xffffff);
        expDateField.getAllStyles().setBgColor(0xffffff);
        securityCodeField.getAllStyles().setBgColor(0xffffff);
        tenderedField.getAllStyles().setBgColor(0xffffff);
        amountField.getAllStyles().setBgColor(0xffffff);
        gratuityField.getAllStyles().setBgColor(0xffffff);
        tipField.getAllStyles().setBgColor(0xffffff);

        // Padding and margins are switched to pixel units so that the m-based values set below are
        // read as pixels.
        numberField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        expDateField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        securityCodeField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        tenderedField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        amountField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        gratuityField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        tipField.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

        numberField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        expDateField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        securityCodeField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        tenderedField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        amountField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        gratuityField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        tipField.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

        numberField.getAllStyles().setPaddingLeft(m);
        expDateField.getAllStyles().setPaddingLeft(m);
        securityCodeField.getAllStyles().setPaddingLeft(m);
        tenderedField.getAllStyles().setPaddingLeft(m);
        amountField.getAllStyles().setPaddingLeft(m);
        gratuityField.getAllStyles().setPaddingLeft(m);
        tipField.getAllStyles().setPaddingLeft(m);

        numberLabel.getAllStyles().setMarginRight(m / 2);
        expDateLabel.getAllStyles().setMarginRight(m / 2);
        securityCodeLabel.getAllStyles().setMarginRight(m / 2);
        tenderedLabel.getAllStyles().setMarginRight(m / 2);
        amountLabel.getAllStyles().setMarginRight(m / 2);
        gratuityLabel.getAllStyles().setMarginRight(m / 2);
        tipLabel.getAllStyles().setMarginRight(m / 2);

        numberField.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
        expDateField.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
        securityCodeField.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
        tenderedField.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
        amountField.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
        gratuityField.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
        tipField.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);

        // Cells are filled left to right, six per row. The QR code spans three rows and two
        // columns from the expiry row down, which is why the tendered and amount rows add only
        // four cells each. Rows that have nothing to show use empty strings as padding cells.
        fields.add(col1, numberLabel).
                add(new TableLayout.Constraint().hs(3), numberField).
                add(new TableLayout.Constraint().hs(2), balanceLabel).
                add(col1, "").
                add(col2, nameLabel).
                add(new TableLayout.Constraint().hs(2), surchargeLabel).
                add(new TableLayout.Constraint().hs(2), "").
                add(col1, expDateLabel).
                add(col2, expDateField).
                add(new TableLayout.Constraint().hs(2), "").
                add(new TableLayout.Constraint().vs(3).hs(2), qrCode).
                add(col1, tenderedLabel).
                add(col2, tenderedField).
                add(col3, add1).
                add(col4, add5).
                add(col1, amountLabel).
                add(col2, amountField).
                add(col3, add10).
                add(col4, add20).
                add(col1, gratuityLabel).
                add(col2, gratuityField).
                add(col3, add100).
                add(col4, nextUp).
                add(new TableLayout.Constraint().wp(15).hs(2), splitLabel).
                add(col1, tipLabel).
                add(col2, tipField).
                add(col3, tip1).
                add(col4, tip2).
                add(col4, tip3).
                add(col4, tipOpen).
                add(col1, securityCodeLabel).
                add(col2, securityCodeField).
                add(new TableLayout.Constraint().hs(2), securityCodeDropdown).
                add(col4, "").
                add(col4, "").
                add(col1, "").
                add(col2, manualEntry);
        // Padding grows with the button font size, for example 4 pixels at size 32.
        int padding = Configuration.getSystemButtonFontSize() / 8;
        swipe.addActionListener(evt -> swipe());
        swipe.getAllStyles().setBgTransparency(0);
        swipe.getAllStyles().setBgColor(0xECEFF4);
        swipe.getAllStyles().setBorder(null);
        swipe.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        swipe.getAllStyles().setPadding(padding, padding, padding, padding);
        swipe.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        // Style margins are top, bottom, left, right, so this moves the button down and in from
        // the right edge by three times m.
        swipe.getAllStyles().setMargin(m * 3, 0, 0, m * 3);
        // The background is transparent normally and drawn opaque only while the button is
        // pressed.
        swipe.getPressedStyle().setBgTransparency(255);
        // Tops the button up to the minimum height, for example a minimum of 60 and a preferred
        // height of 48 add 12 pixels of padding both on the left and at the bottom.
        if (swipe.getPreferredH() < Configuration.getMinButtonHeight()) {
            swipe.getAllStyles().setPaddingLeft(Configuration.getMinButtonHeight() - swipe.getPreferredH());
            swipe.getAllStyles().setPaddingBottom(Configuration.getMinButtonHeight() - swipe.getPreferredH());
        }
        // Starts hidden; showSwipe reveals it.
        swipe.setHidden(true);

        layes.addAll(fields, FlowLayout.encloseRight(swipe));

        fields.getAllStyles().setMargin(16, 16, 0, 16);

        payment.add(BorderLayout.CENTER, layes);

        // Creates a button for each payment type. A type matching DEFAULT_PAYMENT_TYPE that is not
        // disabled becomes the preselected button, and if several matched, the last would win. A
        // skipped default is still added to the bar and the map, because the continue comes after
        // both.
        List<Button> paymentTypes = getPaymentTypes();
        List<SelnotoButton> paymentTypeButtons = new ArrayList<>();
        String defaultPaymentType = Manager.getStore().getParam("DEFAULT_PAYMENT_TYPE");
        SelnotoButton defaultPaymentTypeButton = null;
        int fontSize = Configuration.getSystemButtonFontSize();
        for (Button b : paymentTypes) {
            SelnotoButton btn = new SelnotoButton(b, fontSize);
            btn.addActionListener(evt -> selectPaymentType(b.getAction()));
            btn.setTextPosition(BOTTOM);
            paymentTypeButtons.add(btn);
            try {
                paymentTypesMap.put(Integer.parseInt(b.getAction()), btn);
            } catch (NumberFormatException ex) {
            }
            if (defaultPaymentType != null && defaultPaymentType.equals(b.getAction())) {
                if (!b.isDisabled()) {
                    // PAYMENT_CREDIT_AUTH_ONLY is only preselected when nothing is due or no payment was made yet
                    if (defaultPaymentType.equals(Integer.toString(Payment.PAYMENT_CREDIT_AUTH_ONLY)) && FormManager.getCheckedOutOrder().getBalanceDue() != 0 && FormManager.getCheckedOutOrder().getPaymentCount() != 0) {
                        continue;
                    }
                    defaultPaymentTypeButton = btn;
                }
            }
        }
        // setGroup is called after the buttons are set, and from then on getGroup holds the
        // selection that getSelectedPaymentType reads.
        paymentTypeBar.setRows(2);
        paymentTypeBar.getAllStyles().setMarginBottom(m);
        paymentTypeBar.setButtons(paymentTypeButtons);
        paymentTypeBar.setGroup();
        payment.add(BorderLayout.NORTH, paymentTypeBar);

        // With no usable default the first payment type is selected, so at least one payment type
        // is required here. selectPaymentType runs on the action string first, and the group
        // selection is then set to match, by button or by index 0.
        selectPaymentType((defaultPaymentTypeButton == null ? paymentTypes.get(0) : (com.selnoto.touchscreen.ui.Button) defaultPaymentTypeButton.getSource()).getAction());
        if (defaultPaymentTypeButton != null) {
            paymentTypeBar.getGroup().setSelected(defaultPaymentTypeButton);
        } else {
            paymentTypeBar.getGroup().setSelected(0);
        }
        paymentTypeBar.openToComponent(paymentTypeBar.getGroup().getSelected());

        try {
            // Only devices with native barcode support show a QR code. With no QR payload, or no
            // support, the cell is hidden. The image is a square of at least 100 pixels, otherwise
            // four times the field height: 120 for a height of 30.
            Barcode barcode = NativeLookup.create(Barcode.class);
            if (barcode.isSupported()) {
                int h = expDateField.getPreferredH();
                String qrCodeUrl = newPaymentInfo.getQrCode();
                if (qrCodeUrl != null) {
                    EncodedImage img = EncodedImage.create(barcode.generate(qrCodeUrl, "QR_CODE", Math.max(100, h * 4), Math.max(100, h * 4)));
                    qrCode.getAllStyles().setAlignment(Component.CENTER);
                    qrCode.getAllStyles().setMargin(0, 6, 6, 6);
                    qrCode.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                    qrCode.setIcon(img);
                    qrCode.addActionListener(evt -> {
                        try {
                            if (qrCodeUrl != null) {
                                // The payment info is copied by writing it out and reading it
                                // back, so setting PAYMENT_NOSHER on the copy leaves the screen's own
                                // newPaymentInfo unchanged.
                                MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
                                NewPaymentInfo npi = new NewPaymentInfo();
                                npi.read(factory, newPaymentInfo.write(factory, false));
                                npi.setType(Payment.PAYMENT_NOSHER);
                                // The wait dialog works on the copy, whose type is PAYMENT_NOSHER.
                                PayByQrCode pqr = new PayByQrCode(Selnoto.getResourceBundle().getString("PAY").toUpperCase(), Selnoto.getResourceBundle().getString("QR_CODE_PAYMENT_PLEASE_WAIT"), npi);
                                pqr.show();
                            } else {
                                Notification d = new Notification(Selnoto.getResourceBundle().getString("PAY").toUpperCase(), "");
                                d.setImage(EncodedImage.create(barcode.generate("https://www.ordering.example/pos", "QR_CODE", 500, 500)));
                                d.show();
                            }
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    });
                } else {
                    qrCode.setHidden(true);
                }
            } else {
                qrCode.setHidden(true);
            }

        } catch (Exception e) {
            Log.e(e);
        }

        // The order pane is added first and the payment panel second, filling the two panes of the
        // split layout in that order.
        addAll(order, payment);
    }

    /**
     * Hides rather than removes the button, so it keeps its place in the layered container.
     */
    @Override
    protected void showSwipe(boolean b) {
        swipe.setHidden(!b);
    }

    /**
     * Returns the selected button's action as an integer, or null when nothing is selected or the
     * action is not numeric.
     */
    @Override
    protected Integer getSelectedPaymentType() {
        SelnotoButton b = paymentTypeBar.getGroup().getSelected();
        if (b != null) {
            try {
                return Integer.parseInt(((com.selnoto.touchscreen.ui.Button) b.getSource()).getAction());
            } catch (NumberFormatException ex) {
            }

        }
        return null;
    }

    /**
     * The type must be one of the keys in paymentTypesMap, since the looked-up button is used
     * without a null check. As in the constructor, the type is applied before the group selection
     * is moved to match it.
     */
    @Override
    protected void selectPaymentTypeButton(Integer paymentType) {
        SelnotoButton btn = paymentTypesMap.get(paymentType);
        selectPaymentType(((com.selnoto.touchscreen.ui.Button) btn.getSource()).getAction());
        paymentTypeBar.getGroup().setSelected(btn);
        paymentTypeBar.openToComponent(paymentTypeBar.getGroup().getSelected());
    }

    /**
     * Replaces the order shown in the order pane and redraws it.
     */
    @Override
    protected void updateOrder(com.selnoto.touchscreen.ui.Order o) {
        order.setOrder(o);
        order.refreshForm();
    }

    /**
     * Force is enabled or disabled, while the split buttons below are hidden or shown instead.
     */
    @Override
    protected void setForceEnabled(boolean b) {
        force.setEnabled(b);
    }

    @Override
    protected void setSplitEnabled(boolean b) {
        split.setHidden(!b);
    }

    @Override
    protected void setSplitBySeatsEnabled(boolean b) {
        splitBySeats.setHidden(!b);
    }

    /**
     * Acts only when the incoming order has the checked-out order's remote id and also matches the
     * order already shown. A null order, no checked-out order or any other order is ignored.
     */
    @Override
    public void orderChanged(com.selnoto.touchscreen.ui.Order o) {
        if (FormManager.getCheckedOutOrder() != null && o != null && o.getRemoteId().equals(FormManager.getCheckedOutOrder().getRemoteId())) {
            if (o.getRemoteId().equals(order.getOrder().getRemoteId())) {
                order.setOrder(o);
                order.refreshForm();
            }
        }
    }
}
