/*
 * Shows the payments of a checked-out order as an editable table with a summary of amount,
 * gratuity, tip and amount due, where tapping a cell opens an adjustment for that payment. The
 * no-argument constructor works on the order that is already checked out. The list constructors
 * page through a list of order ids, checking each one out in turn. setOrder fetches the order's
 * payment info from the web service and hands it to refreshPayments, which rebuilds the header and
 * one row per payment and registers each row's value labels in maps keyed by payment remote id.
 * update and orderChanged refresh the summary or reload the rows when the order changes.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.Style;
import com.selnoto.Payment;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.one.ui.PaymentsAdapter;
import com.selnoto.one.ui.Tips;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.List;

public class PaymentsScreen extends PaymentsAdapter implements FormManager.OrderListener {

    /**
     * Background for read-only cells such as surcharge, total and any cell whose field the payment
     * does not allow editing.
     */
    private static final int disabledColor = Utilities.manipulateColor(0xffffff, 0.8f);

    private final Container header = new Container();
    private final SelnotoScrollable table = new SelnotoScrollable();
    private final Container topBox = new Container(new GridLayout(3));
    private final Container bottomBox = new Container(new GridLayout(3));
    private final Label amount = new Label();
    private final Label gratuity = new Label();
    private final Label tip = new Label();
    private final Label due = new Label();
    /**
     * Read once per screen; Boolean.parseBoolean gives false for a missing parameter or any value
     * other than "true" ignoring case, so the gratuity column and summary line are then left out.
     */
    private final boolean gratuityEnabled = Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"));

    /**
     * Stays null in list mode, because only the no-argument constructor builds it. Code that
     * touches it checks for null, and refreshPayments uses close == null to tell list mode apart.
     */
    private SelnotoButton close;
    private SelnotoButton newPayment;
    private SelnotoButton update;

    /**
     * Remote ids of the orders this screen can show; in single-order mode it holds only the
     * checked-out order's id.
     */
    private List<String> orders;
    /**
     * Position in orders of the order currently shown. Paging moves it, and orderChanged compares
     * against orders.get(index).
     */
    private int index;

    private SelnotoButton pageLeft;
    private SelnotoButton pageRight;

    /**
     * Single-order mode: builds the two three-column button rows and loads the payments of
     * FormManager's checked-out order.
     */
    public PaymentsScreen() {
        super(new BorderLayout());
        SelnotoButton logout = new SelnotoButton.Builder()
                .setText(Selnoto.getResourceBundle().getString("MAIN_MENU_LOGOUT").toUpperCase())
                .setIcon("logout")
                .setBgColor(0xd5305a)
                .setFontColor(0xffffff)
                .addActionListener(evt->logout())
                .setTextPosition(BOTTOM)
                .setIconScalar(2f)
                .setMargin(0, 0, 0, m/2)
                .build();

        SelnotoButton orderDetails = new SelnotoButton.Builder()
                .setText(Selnoto.getResourceBundle().getString("ORDER").toUpperCase())
                .setIcon("orders")
                .setBgColor(0xb1b1b1)
                .setFontColor(0xffffff)
                .addActionListener(evt->orderDetails())
                .setTextPosition(BOTTOM)
                .setIconScalar(2f)
                .setMargin(0, 0, m/2, m/2)
                .build();

        SelnotoButton send = SelnotoButton.Builder.send()
                .addActionListener(evt->send())
                .setMargin(0, 0, m/2, 0)
                .setTextPosition(BOTTOM)
                .setIconScalar(2f)
                .build();

        close = SelnotoButton.Builder.cancel()
                .setBgColor(0)
                .setText(Selnoto.getResourceBundle().getString("CLOSE").toUpperCase())
                .addActionListener(evt->close())
                .setMargin(0, 0, 0, m/2)
                .setTextPosition(BOTTOM)
                .setIconScalar(2f)
                .build();

        newPayment = new SelnotoButton.Builder()
                .setText(Selnoto.getResourceBundle().getString("NEW").toUpperCase())
                .setIcon("add")
                .setBgColor(0x48c0b9)
                .setFontColor(0xffffff)
                .addActionListener(evt->newPayment())
                .setTextPosition(BOTTOM)
                .setIconScalar(2f)
                .setMargin(0, 0, m/2, 0)
                .build();

        update = new SelnotoButton.Builder()
                .setText(Selnoto.getResourceBundle().getString("UPDATE").toUpperCase())
                .setIcon("refresh")
                .setBgColor(0x0890c7)
                .setFontColor(0xffffff)
                .setTextPosition(BOTTOM)
                .setMargin(0, 0, 0, m/2)
                .setIconScalar(2f)
                .build();

        // init puts topBox and bottomBox into the layout while they are still empty; the buttons
        // are added to them further down.
        init();

        // Added after the builder, so this button saves through adjustPayments(true), while the
        // list-mode update button pages instead.
        update.addActionListener(evt-> adjustPayments(true));
        update.getAllStyles().setMargin(0, 0, m/2, m/2);

        // Sets the disabled New button's opacity to 100.
        newPayment.getDisabledStyle().setOpacity(100);
        // Compared with != 0, so a negative balance also leaves New payment enabled; only an exact
        // zero balance disables it.
        newPayment.setEnabled(FormManager.getCheckedOutOrder().getBalanceDue() != 0);
        close.setEnabled(FormManager.getCheckedOutOrder().isAllowClose());

        topBox.addAll(logout, orderDetails, send);
        bottomBox.addAll(close, update, newPayment);
        topBox.getAllStyles().setMarginTop(m);
        orders = new ArrayList<>();
        // A single-entry list with index 0 lets orderChanged use the same orders.get(index) check
        // as list mode.
        orders.add(FormManager.getCheckedOutOrder().getRemoteId());
        // Must run after update is assigned, because refreshPayments calls update.setEnabled when
        // payments exist.
        setOrder();
    }

    /**
     * List mode: shows orders.get(index) with paging arrows, Cancel and an Update button that
     * saves and moves to the next order; close and newPayment are not created.
     */
    public PaymentsScreen(List<String> orders, int index) {
        super(new BorderLayout());
        this.orders = orders;
        this.index = index;
        init();
        SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(evt-> cancel(true)).setMargin(0,0, 0, m/2).build();
        update = new SelnotoButton.Builder()
                .setText(Selnoto.getResourceBundle().getString("UPDATE").toUpperCase())
                .setIcon("arrow-right")
                .setBgColor(0x0890c7)
                .setFontColor(0xffffff)
                .setMargin(0, 0, m / 2, 0)
                .addActionListener(evt -> adjustAndPage())
                .build();

        pageLeft = SelnotoButton.Builder.scrollButton(true)
                .setIcon("arrow-left")
                .addActionListener(evt->pageLeft())
                .setMargin(0, 0, 0, m/2)
                .build();

        pageRight = SelnotoButton.Builder.scrollButton(true)
                .setIcon("arrow-right")
                .addActionListener(evt-> pageRight())
                .setMargin(0, 0, m/2, 0)
                .build();

        // checkOut reaches refreshPayments, which uses update, so update has to be built first.
        // topBox and bottomBox are switched to 1x2 grids to fit the two buttons each row holds
        // here.
        checkOut();
        topBox.getAllStyles().setMarginTop(m);
        bottomBox.getAllStyles().setMarginTop(m);
        topBox.addAll(pageLeft, pageRight);
        bottomBox.addAll(cancel, update);
        topBox.setLayout(new GridLayout(1,2));
        bottomBox.setLayout(new GridLayout(1, 2));
        // Only the left arrow is disabled at the start. The right arrow stays enabled, and
        // stepping past the last order goes to cancel instead.
        if (index == 0) {
            pageLeft.setEnabled(false);
        }
    }

    /**
     * terminal is set only after this(orders, 0) has already checked out the first order.
     * cancelled() passes it to Tips.show.
     */
    public PaymentsScreen(List<String> orders, String terminal) {
        this(orders, 0);
        this.terminal = terminal;
    }

    /**
     * Lays out the shared frame: a light panel with the column header, a divider, the scrolling
     * payment table and the summary, and under it the two button rows.
     */
    private void init() {
        Container wrapper = new Container(new BorderLayout());
        Container tableBox = new Container(new BorderLayout());
        Divider divider = new Divider();

        Style listStyle = tableBox.getAllStyles();
        Style tableStyle = table.getAllStyles();

        setSafeArea(true);
        wrapper.getAllStyles().setMargin(m, m, m, m);
        listStyle.setBgColor(0xf7f8fa);
        listStyle.setBgTransparency(255);
        listStyle.setPadding(m*2, m*2, m*2, m*2);
        tableStyle.setBgColor(0xffffff);
        tableStyle.setBgTransparency(255);
        bottomBox.getAllStyles().setMarginTop(m);
        divider.getAllStyles().setMargin(m, 0, m, m);
        divider.setHeight(header.getPreferredH() / 12);

        tableBox.add(BorderLayout.NORTH, BoxLayout.encloseY(header, divider));
        tableBox.add(BorderLayout.CENTER, table);
        tableBox.add(BorderLayout.SOUTH, getSummary());
        wrapper.add(BorderLayout.CENTER, tableBox);
        wrapper.add(BorderLayout.SOUTH, BoxLayout.encloseY(topBox, bottomBox));
        add(BorderLayout.CENTER, wrapper);
    }

    /**
     * Builds the totals panel from the amount, gratuity, tip and due labels held as fields, so
     * update and refreshPayments can change their text later. A divider is layered over a
     * two-column grid. With gratuity on, column one holds amount and gratuity and column two holds
     * tip and due. Without it, column one holds amount and tip and column two holds only due.
     */
    private Container getSummary() {
        Divider divider = new Divider(true);
        Container box = new Container(new LayeredLayout());

        Container column1 = new Container(BoxLayout.y());
        Container column2 = new Container(BoxLayout.y());

        Container amountBox = new Container(new BorderLayout());
        Container gratuityBox = new Container(new BorderLayout());
        Container tipsBox = new Container(new BorderLayout());
        Container dueBox = new Container(new BorderLayout());

        Font normal = Utilities.font(com.selnoto.touchscreen.Configuration.getTotalsFontSize(), "MainLight");
        Font bold = Utilities.font(com.selnoto.touchscreen.Configuration.getTotalsFontSize(), "MainBold");
        int normalFg = Utilities.FONT_COLOR;
        // Spacing between summary rows is an eighth of the bold font height, so it grows with the
        // configured totals font size.
        int margin = bold.getHeight()/8;

        Label amountLabel = new Label(Selnoto.getResourceBundle().getString("AMOUNT"));
        Label gratuityLabel = new Label(Selnoto.getResourceBundle().getString("GRATUITY"));
        Label tipLabel = new Label(Selnoto.getResourceBundle().getString("TIP"));
        Label dueLabel = new Label(Selnoto.getResourceBundle().getString("AMOUNT_DUE").toUpperCase());

        amountLabel.getAllStyles().setFgColor(normalFg);
        tipLabel.getAllStyles().setFgColor(normalFg);
        gratuityLabel.getAllStyles().setFgColor(normalFg);
        dueLabel.getAllStyles().setFgColor(0xd5305a);

        amount.getAllStyles().setFgColor(normalFg);
        tip.getAllStyles().setFgColor(normalFg);
        gratuity.getAllStyles().setFgColor(normalFg);
        due.getAllStyles().setFgColor(0xd5305a);

        amount.getAllStyles().setFont(bold);
        tip.getAllStyles().setFont(bold);
        gratuity.getAllStyles().setFont(bold);
        due.getAllStyles().setFont(bold);

        amountLabel.getAllStyles().setFont(normal);
        tipLabel.getAllStyles().setFont(normal);
        gratuityLabel.getAllStyles().setFont(normal);
        dueLabel.getAllStyles().setFont(bold);

        column1.getAllStyles().setMarginRight(m*2);
        column2.getAllStyles().setMarginLeft(m*2);
        amountBox.getAllStyles().setMargin(margin, margin, 0, 0);
        gratuityBox.getAllStyles().setMargin(margin, margin, 0, 0);
        tipsBox.getAllStyles().setMargin(margin, margin, 0, 0);
        dueBox.getAllStyles().setMargin(margin, margin, 0, 0);

        amountBox.add(BorderLayout.WEST, amountLabel);
        amountBox.add(BorderLayout.EAST, amount);
        gratuityBox.add(BorderLayout.WEST, gratuityLabel);
        gratuityBox.add(BorderLayout.EAST, gratuity);
        tipsBox.add(BorderLayout.WEST, tipLabel);
        tipsBox.add(BorderLayout.EAST, tip);
        dueBox.add(BorderLayout.WEST, dueLabel);
        dueBox.add(BorderLayout.EAST, due);

        column1.add(amountBox);
        if (gratuityEnabled) {
            column1.add(gratuityBox);
            column2.add(tipsBox);
        } else {
            column1.add(tipsBox);
        }
        column2.add(dueBox);

        box.addAll(BoxLayout.encloseXCenter(divider), GridLayout.encloseIn(2, column1, column2));
        box.getAllStyles().setPaddingTop(m*2);
        return box;
    }

    /**
     * Rebuilds the header and one row per payment from fresh payment info. When the payment list
     * is null or empty, both table and header are left cleared and the summary labels keep their
     * previous text. Synchronized so two reloads, for example from orderChanged and a paging
     * action, do not interleave their removeAll and add calls.
     */
    private synchronized void refreshPayments(OrderPaymentInfo orderPaymentInfo) {

        if (getComponentForm() != null) {
            getComponentForm().repaint();
        }

        table.removeAll();
        header.removeAll();

        if (orderPaymentInfo.getPayments() != null && !orderPaymentInfo.getPayments().isEmpty()) {

            payments = orderPaymentInfo.getPayments();
            // Clears info before rows are re-registered so payments gone from the response drop
            // out of that map.
            info.clear();

            // hasIncrementalAuth's result is not used here; payments decide on their own whether
            // to show the increment button, through isShowIncrementalAuth.
            boolean hasSurcharges = hasSurcharge(payments);
            hasIncrementalAuth(payments);
            int columns;

            // Amount, tip and total are always present, and surcharge and gratuity are optional.
            // Both present gives 5 columns, neither gives 3, and one of them gives 4. The header
            // and every row use the same count, so the cells line up.
            if (hasSurcharges && gratuityEnabled) {
                columns = 5;
            } else if (!hasSurcharges && !gratuityEnabled){
                columns = 3;
            } else {
                columns = 4;
            }

            Font smallFont = Utilities.font(Configuration.getPaymentDetailFontSize());

            Label amountLabel = new Label(resource.getString("AMOUNT"));
            Label surchargeLabel = new Label(resource.getString("SURCHARGE"));
            Label gratuityLabel = new Label(resource.getString("GRATUITY"));
            Label tipLabel = new Label(resource.getString("TIP"));
            Label totalLabel = new Label(resource.getString("TOTAL"));

            // Due is taken from the checked-out order's balance, not summed from the rows.
            long balanceDue = FormManager.getCheckedOutOrder().getBalanceDue();

            header.setLayout(new GridLayout(columns));

            header.add(amountLabel);
            if (hasSurcharges) {
                header.add(surchargeLabel);
            }
            if (gratuityEnabled) {
                header.add(gratuityLabel);
            }

            // Tip and total are added last so header order matches the row order built in the
            // loop.
            header.add(tipLabel).add(totalLabel);

            amountLabel.getAllStyles().setFont(smallFont);
            gratuityLabel.getAllStyles().setFont(smallFont);
            tipLabel.getAllStyles().setFont(smallFont);
            totalLabel.getAllStyles().setFont(smallFont);
            surchargeLabel.getAllStyles().setFont(smallFont);

            amountLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            gratuityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            tipLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            totalLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            surchargeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            long totalAmounts = 0;
            long totalGratuities = 0;
            long totalTips = 0;

            // Each payment adds two entries to the table: a line with its label and action
            // buttons, then a grid row of value cells.
            for (PaymentInfo paymentInfo : payments) {
                Container innerBox = new Container(new GridLayout(columns));
                Container innerAmountBox = new Container(new BorderLayout());
                Container innerActionButtonBox = new Container(BoxLayout.x());

                // Row total is subtotal + surcharge + gratuity + tip. For example 1000, 30, 0 and
                // 150 give 1180 before formatting.
                String total = Formatter.formatCurrency(paymentInfo.getSubTotal() + paymentInfo.getSurcharge() + paymentInfo.getGratuity() + paymentInfo.getTip());
                Label paymentNumber = new Label(paymentInfo.getLabel());

                // In list mode (close is null) only the payment's own tip flag counts. In
                // single-order mode the user must also hold the ORDER_TIP_ADJUST grant.
                boolean tipsEnabled = paymentInfo.isTipEnabled() && (close == null || Manager.getUser().isGranted("ORDER_TIP_ADJUST"));

                Container amount = new Container(new BorderLayout());
                Container surcharge = new Container(new BorderLayout());
                Container gratuity = new Container(new BorderLayout());
                Container tip = new Container(new BorderLayout());
                Container totalBox = new Container(new BorderLayout());

                Label amountValue = new Label(Formatter.formatCurrency(paymentInfo.getSubTotal()));
                Label surchargeValue = new Label(Formatter.formatCurrency(paymentInfo.getSurcharge()));
                Label gratuityValue = new Label(Formatter.formatCurrency(paymentInfo.getGratuity()));
                Label tipValue = new Label(Formatter.formatCurrency(paymentInfo.getTip()));
                Label totalValue = new Label(total);

                Border buttonBorder = Border.createLineBorder(1, 0x0890c7);

                SelnotoButton print = new SelnotoButton.Builder()
                        .setBgColor(0x425065)
                        .setIcon("print")
                        .addActionListener(evt-> printPayment(paymentInfo))
                        .build();

                SelnotoButton voidPayment = new SelnotoButton.Builder()
                        .setBgColor(0x425065)
                        .setText(Selnoto.getResourceBundle().getString("VOID"))
                        .addActionListener(evt-> voidPayment(paymentInfo))
                        .build();

                innerBox.getAllStyles().setMarginBottom(m);
                innerAmountBox.add(BorderLayout.CENTER, FlowLayout.encloseMiddle(paymentNumber));
                innerAmountBox.add(BorderLayout.EAST, innerActionButtonBox);

                if (paymentInfo.isShowIncrementalAuth()) {
                    SelnotoButton incrementPayment = new SelnotoButton.Builder()
                            .setBgColor(0x425065)
                            .setIcon("add")
                            .addActionListener(evt-> incrementPayment(paymentInfo))
                            .build();

                    innerActionButtonBox.add(incrementPayment);
                }

                innerActionButtonBox.addAll(print, voidPayment);

                // An auth-only credit payment whose subtotal can still be edited has its label
                // drawn in the alert red.
                if (paymentInfo.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY && paymentInfo.isSubTotalEnabled()) {
                    paymentNumber.getAllStyles().setFgColor(0xd5305a);
                }

                // Value labels are stored under the payment's remote id so later edits can update
                // one row's cells in place instead of rebuilding the table.
                amounts.put(paymentInfo.getRemoteId(), amountValue);
                surcharges.put(paymentInfo.getRemoteId(), surchargeValue);
                gratuities.put(paymentInfo.getRemoteId(), gratuityValue);
                tips.put(paymentInfo.getRemoteId(), tipValue);
                totals.put(paymentInfo.getRemoteId(), totalValue);

                info.put(paymentInfo.getRemoteId(), paymentInfo);

                // Voided payments stay listed, but their Void button is disabled and none of their
                // cells is made editable.
                voidPayment.setEnabled(!paymentInfo.isVoided());
                print.setEnabled(paymentInfo.isPrintEnabled());

                amountValue.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                surchargeValue.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                gratuityValue.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                tipValue.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                totalValue.getAllStyles().setFgColor(Utilities.FONT_COLOR);

                paymentNumber.getAllStyles().setFont(smallFont);
                amountValue.getAllStyles().setFont(smallFont);
                surchargeValue.getAllStyles().setFont(smallFont);
                gratuityValue.getAllStyles().setFont(smallFont);
                tipValue.getAllStyles().setFont(smallFont);
                totalValue.getAllStyles().setFont(smallFont);

                paymentNumber.setEndsWith3Points(true);
                paymentNumber.getAllStyles().setBgColor(0xffffff);

                surcharge.getAllStyles().setBgColor(disabledColor);

                amount.getAllStyles().setBgTransparency(255);
                surcharge.getAllStyles().setBgTransparency(255);
                gratuity.getAllStyles().setBgTransparency(255);
                tip.getAllStyles().setBgTransparency(255);
                totalBox.getAllStyles().setBgTransparency(255);

                amount.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                surcharge.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                gratuity.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                tip.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                totalBox.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

                amount.getAllStyles().setPadding(m, m, m, m);
                surcharge.getAllStyles().setPadding(m, m, m, m);
                gratuity.getAllStyles().setPadding(m, m, m, m);
                tip.getAllStyles().setPadding(m, m, m, m);
                totalBox.getAllStyles().setPadding(m, m, m, m);

                paymentNumber.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                amount.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                surcharge.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                gratuity.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                tip.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
                totalBox.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

                paymentNumber.getAllStyles().setMargin(0, 0, 0, m/2);
                amount.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
                surcharge.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
                gratuity.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
                tip.getAllStyles().setMargin(m/2, m/2, m/2, m/2);
                totalBox.getAllStyles().setMargin(m/2, m/2, m/2, m/2);

                amount.getAllStyles().setBorder(buttonBorder);
                surcharge.getAllStyles().setBorder(buttonBorder);
                gratuity.getAllStyles().setBorder(buttonBorder);
                tip.getAllStyles().setBorder(buttonBorder);
                totalBox.getAllStyles().setBorder(buttonBorder);

                amountValue.setEndsWith3Points(true);
                surchargeValue.setEndsWith3Points(true);
                gratuityValue.setEndsWith3Points(true);
                tipValue.setEndsWith3Points(true);
                totalValue.setEndsWith3Points(true);

                // Only editable cells get a white background, focus and a pointer-release handler;
                // the others get disabledColor and no handler. The amount and gratuity labels are
                // passed along because an edit can change the other values shown in the same row.
                if (paymentInfo.isSubTotalEnabled() && !paymentInfo.isVoided()) {
                    amount.setFocusable(true);
                    amount.setGrabsPointerEvents(true);
                    amount.addPointerReleasedListener(evt -> amount(amountValue, gratuityValue, paymentInfo));
                    amount.getAllStyles().setBgColor(0xffffff);
                } else {
                    amount.getAllStyles().setBgColor(disabledColor);
                }

                if (paymentInfo.isGratuityEnabled()&& !paymentInfo.isVoided()) {
                    gratuity.setFocusable(true);
                    gratuity.setGrabsPointerEvents(true);
                    gratuity.addPointerReleasedListener(evt -> gratuity(amountValue, gratuityValue, paymentInfo));
                    gratuity.getAllStyles().setBgColor(0xffffff);
                } else {
                    gratuity.getAllStyles().setBgColor(disabledColor);
                }

                if (tipsEnabled && !paymentInfo.isVoided()) {
                    tip.setFocusable(true);
                    tip.setGrabsPointerEvents(true);
                    tip.addPointerReleasedListener(evt -> tip(amountValue, gratuityValue, tipValue, paymentInfo));
                    tip.getAllStyles().setBgColor(0xffffff);
                } else {
                    tip.getAllStyles().setBgColor(disabledColor);
                }

                totalBox.getAllStyles().setBgColor(disabledColor);

                table.add(innerAmountBox);
                amount.add(BorderLayout.CENTER, amountValue);
                surcharge.add(BorderLayout.CENTER, surchargeValue);
                gratuity.add(BorderLayout.CENTER, gratuityValue);
                tip.add(BorderLayout.CENTER, tipValue);
                totalBox.add(BorderLayout.CENTER, totalValue);

                innerBox.add(amount);
                if (hasSurcharges) {
                    innerBox.add(surcharge);
                }
                if (gratuityEnabled) {
                    innerBox.add(gratuity);
                }

                innerBox.addAll(tip, totalBox);

                // Voided payments are drawn but left out of the summary totals.
                if (!paymentInfo.isVoided()) {
                    totalAmounts += paymentInfo.getSubTotal() + paymentInfo.getSurcharge() + paymentInfo.getGratuity() + paymentInfo.getTip();
                    totalGratuities += paymentInfo.getGratuity();
                    totalTips += paymentInfo.getTip();
                }

                table.add(innerBox);
            }

            amount.setText(Utilities.formatCurrency(totalAmounts));
            gratuity.setText(Utilities.formatCurrency(totalGratuities));
            tip.setText(Utilities.formatCurrency(totalTips));
            due.setText(Utilities.formatCurrency(balanceDue));
            // Update is usable only while there are unsaved edits.
            update.setEnabled(modified);
            revalidate();
        }
    }

    /**
     * Loads payment info for the checked-out order and returns true only when the response held an
     * OrderPaymentInfo, even if it listed no payments. Order-change handling is switched off for
     * the request and switched back on in finally, also when the call throws.
     */
    private boolean setOrder() {
        boolean success = false;
        FormManager.setHandleOrderChange(false);
        try {
            ResponseEventMessage msg = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentInfo");
            if (msg != null && msg.getMappable() instanceof OrderPaymentInfo) {
                refreshPayments((OrderPaymentInfo) msg.getMappable());
                success = true;
            } else {
                // Thrown only so the catch logs a null or unexpected response in the same way as a
                // request failure.
                throw new Exception("Mappable not instance of OrderPaymentInfo");
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            FormManager.setHandleOrderChange(true);
        }

        // Only in single-order mode: a close message turns Close red and enables it regardless of
        // isAllowClose; without one the order's close flag decides.
        if (close != null) {
            if (FormManager.getCheckedOutOrder().getCloseMessage() != null) {
                close.setBgColor(0xd5305a);
                close.setEnabled(true);
            } else {
                close.setBgColor(0);
                close.setEnabled(FormManager.getCheckedOutOrder().isAllowClose());
            }
        }
        revalidate();
        return success;
    }

    /**
     * Returns to the order list and shows tips for the terminal given in the list constructor; it
     * is null for the other constructors.
     */
    @Override
    protected void cancelled() {
        FormManager.show(new OrdersScreen());
        Tips.show(terminal);
    }

    /**
     * Saves through adjustPayments(false), reloads the current order, then moves on; on the last
     * order pageRight ends in cancel(false).
     */
    protected void adjustAndPage() {
        adjustPayments(false);
        setOrder();
        pageRight();
    }

    /**
     * With unsaved edits the user must confirm discarding them before paging. Reaching index 0
     * disables the left arrow. For example, going from 1 to 0 disables it.
     */
    protected void pageLeft(){

        if (!modified || Options.yesNo(Selnoto.getResourceBundle().getString("PAYMENT"), Selnoto.getResourceBundle().getString("CONFIRM_DISCARD_MODIFIED_PAYMENTS"))) {
            index--;
            if (index == 0) {
                pageLeft.setEnabled(false);
            }
            checkOut();
        }
    }

    /**
     * With three orders, stepping from index 2 makes index 3, which equals orders.size(), so
     * cancel(false) is tried; if it returns false, index goes back to 2 and the screen stays.
     * Stepping from 0 to 1 turns the left arrow back on.
     */
    protected void pageRight() {
        if (!modified || Options.yesNo(Selnoto.getResourceBundle().getString("PAYMENT"), Selnoto.getResourceBundle().getString("CONFIRM_DISCARD_MODIFIED_PAYMENTS"))) {
            index++;
            if (index == orders.size()) {
                if (!cancel(false)) {
                    index--;
                }
            } else {
                if (index == 1) {
                    pageLeft.setEnabled(true);
                }
                checkOut();
            }
        }
    }

    /**
     * Checks out orders.get(index) and loads its payments behind a processing modal that is
     * dismissed in finally. modified is reset first, so the new order starts with no pending
     * edits. The cancel paths are queued with callSerially instead of run here.
     */
    private void checkOut() {
        AsyncModal.showProcessing();
        try {
            modified = false;
            // A false result from checkOutNoReOpen leaves the screen by cancelling instead of
            // showing an order it could not check out.
            if (FormManager.checkOutNoReOpen(orders.get(index))) {
                // A failed load shows a "no payments" notification and then cancels.
                if(!setOrder()) {
                    Display.getInstance().callSerially(() -> {
                        new Notification(resource.getString("TIP_ADJUST_ERROR"), resource.getString("NO_PAYMENTS_FOUND")).show();
                        cancel(false);
                    });
                }
            } else {
                Display.getInstance().callSerially(()->cancel(false));
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * Called with recomputed totals after an edit; it updates only the summary text and button
     * states, not the table. newPayment and close are null in list mode, so their flags are
     * ignored there.
     */
    @Override
    protected void update(long totalAmount, long totalGratuity, long totalTip, long totalDue, boolean tipAllowed, boolean paymentsAllowed, boolean closeable) {
        amount.setText(Utilities.formatCurrency(totalAmount));
        gratuity.setText(Utilities.formatCurrency(totalGratuity));
        tip.setText(Utilities.formatCurrency(totalTip));
        due.setText(Utilities.formatCurrency(totalDue));
        update.setEnabled(modified);
        if (newPayment != null) {
            newPayment.setEnabled(paymentsAllowed);
        }
        if (close != null) {
            close.setEnabled(closeable);
        }
        revalidate();
    }

    /**
     * Reloads only when the changed order is both the checked-out order and the order at the
     * current index. Changes to any other order are ignored.
     */
    @Override
    public void orderChanged(Order order) {
        if (FormManager.getCheckedOutOrder() != null && order != null && order.getRemoteId().equals(FormManager.getCheckedOutOrder().getRemoteId())) {
            if (order.getRemoteId().equals(orders.get(index))) {
                setOrder();
            }
        }
    }
}
