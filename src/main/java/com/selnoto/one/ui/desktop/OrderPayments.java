/*
 * Shows the checked-out order's payments beside its order view and lets the user edit amounts,
 * gratuities and tips, and void, print, add or increment payments, using state inherited from
 * PaymentsAdapter. The no-argument constructor works on the order FormManager already holds, with
 * a two-row bar of session and payment buttons. The list constructors page through order ids
 * instead, checking each one out in turn, and make the update button save and then move on. Both
 * build the layout in init and load data through setOrder, which fetches payment info and rebuilds
 * the table in refreshPayments; update and orderChanged keep totals and rows current afterwards.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.Style;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.AsyncModal;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.Divider;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.Order;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.one.ui.PaymentsAdapter;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.one.ui.Tips;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.util.Formatter;

import java.util.List;

public class OrderPayments extends PaymentsAdapter implements FormManager.OrderListener {

    /**
     * Background for cells that take no input (surcharge, total, and locked amount, gratuity and
     * tip cells), derived from white through Utilities.manipulateColor.
     */
    private static final int     disabledColor   = Utilities.manipulateColor(0xffffff, 0.8f);

    private       Order          order;
    /**
     * The first part holds the Order view and the second the payments panel; init sizes the Order
     * view from the same configured split value, so both use one proportion.
     */
    private final Container      container       = new Container(new SplitLayout(Configuration.getPaymentDetailSplitPanePos(), Utilities.getMargin()));
    private final Container      header          = new Container();
    /**
     * Scrollable payment list; refreshPayments adds two children per payment, the label line and
     * then the grid row of cells.
     */
    private final SelnotoScrollable table           = new SelnotoScrollable();
    private final ButtonBar      buttonBar       = new ButtonBar();
    private final Label          totalAmountLabel      = new Label();
    private final Label          totalGratuityLabel  = new Label();
    private final Label          totalTipLabel      = new Label();
    private final Label          totalDueLabel      = new Label();

    /**
     * Read once at construction; Boolean.parseBoolean gives true only for "true" in any case, so a
     * missing or other value hides the gratuity column and the gratuity total.
     */
    private final boolean        gratuityEnabled = Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"));

    private SelnotoButton          update;
    /**
     * newPayment and close are built only by the no-argument constructor and stay null in paging
     * mode, so setOrder and update test them before use.
     */
    private SelnotoButton          newPayment;
    private SelnotoButton          close;
    /**
     * Order ids to page through, null in the no-argument mode; refreshPayments also treats a
     * non-null list as enough to make tips editable.
     */
    private List<String>         orders;
    /**
     * Position in orders of the order now checked out; 0 disables pageLeft, and stepping past the
     * last id cancels the screen.
     */
    private int                  index;
    private SelnotoButton          pageLeft;
    private SelnotoButton          pageRight;

    public OrderPayments() {
        super(new BorderLayout());
        // Built here without a listener; each constructor attaches its own action once init has
        // run.
        update = new SelnotoButton.Builder()
                .setText(Selnoto.getResourceBundle().getString("UPDATE").toUpperCase())
                .setIcon("refresh")
                .setBgColor(0x0890C7)
                .setFontColor(0xffffff)
                .build();

        init();

        SelnotoButton logout = new SelnotoButton.Builder()
                .setText(Selnoto.getResourceBundle().getString("MAIN_MENU_LOGOUT").toUpperCase())
                .setIcon("logout")
                .setBgColor(0xD5305A)
                .setFontColor(0xffffff)
                .addActionListener(event -> logout())
                .build();
        newPayment = new SelnotoButton.Builder()
                .setText(Selnoto.getResourceBundle().getString("NEW").toUpperCase())
                .setIcon("add")
                .setBgColor(0x48C0B9)
                .setFontColor(0xffffff)
                .addActionListener(event -> newPayment())
                .build();
        SelnotoButton details = new SelnotoButton.Builder()
                .setText(Selnoto.getResourceBundle().getString("ORDER_DETAILS").toUpperCase())
                .setIcon("orders")
                .setBgColor(0xB1B1B1)
                .setFontColor(0xffffff)
                .addActionListener(event -> orderDetails())
                .build();
        SelnotoButton send = SelnotoButton.Builder.send()
                .addActionListener(event -> send())
                .build();
        close = SelnotoButton.Builder.cancel()
                .setBgColor(0)
                .setText(Selnoto.getResourceBundle().getString("CLOSE").toUpperCase())
                .addActionListener(event -> OrderPayments.this.close())
                .build();

        // In this mode update saves with adjustPayments(true) and stays on the same order.
        update.addActionListener(event -> adjustPayments(true));

        // New payments are allowed only while a checked-out order exists with a nonzero balance
        // due; close follows the order's allowClose flag until setOrder reapplies its own rule.
        newPayment.setEnabled(FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().getBalanceDue() != 0);
        close.setEnabled(FormManager.getCheckedOutOrder() != null && FormManager.getCheckedOutOrder().isAllowClose());

        buttonBar.setButtons(logout, close, details, send, update, newPayment);
        // Six buttons split over two rows.
        buttonBar.setRows(2);

        // Loads the order and its payments; the boolean result is ignored here, unlike in
        // checkOut.
        setOrder();
    }

    /**
     * Paging mode: index is the position in orders to open first.
     */
    public OrderPayments(List<String> orders, int index) {
        super(new BorderLayout());
        update = new SelnotoButton.Builder()
                .setText(Selnoto.getResourceBundle().getString("UPDATE").toUpperCase())
                .setIcon("refresh")
                .setBgColor(0x0890C7)
                .setFontColor(0xffffff)
                .build();
        this.orders = orders;
        this.index = index;
        init();

        // In paging mode the update button shows a right arrow and saves with
        // adjustPayments(false) before moving to the next order.
        update.setIcon("arrow-right");
        update.addActionListener(event -> adjustAndPage());
        pageLeft = SelnotoButton.Builder.scrollButton(true)
                .setIcon("arrow-left")
                .addActionListener(event -> pageLeft())
                .build();
        pageRight = SelnotoButton.Builder.scrollButton(true)
                .setIcon("arrow-right")
                .addActionListener(event -> pageRight())
                .build();
        // The visible cancel button calls cancel(true), while the automatic exits on failure or
        // after the last order call cancel(false).
        buttonBar.setButtons(SelnotoButton.Builder.cancel().addActionListener(event -> cancel(true)).build(), pageLeft, update, pageRight);

        // The first order has nothing to its left.
        if(index == 0) {
            pageLeft.setEnabled(false);
        }
        // Checks out orders.get(index); an out-of-range index, such as 0 on an empty list, throws
        // inside checkOut's try and is only logged.
        checkOut();
    }

    public OrderPayments(List<String> orders, String terminal) {
        // this(orders, 0) has already run checkOut before terminal is assigned; cancelled later
        // passes terminal to Tips.show.
        this(orders, 0);
        this.terminal = terminal;
    }

    /**
     * Moves to the next order only when adjustPayments(false) reports success; otherwise the
     * screen stays on the current order.
     */
    private void adjustAndPage() {
        if(adjustPayments(false)) {
            pageRight();
        }
    }

    private void pageLeft() {
        // Asks before discarding only when modified is set; declining leaves index and the screen
        // unchanged.
        if((!modified || Options.yesNo(Selnoto.getResourceBundle().getString("PAYMENT"), Selnoto.getResourceBundle().getString("CONFIRM_DISCARD_MODIFIED_PAYMENTS")))) {
            // No lower bound check here: the left button is disabled at index 0, so a press can't
            // reach this from the first order.
            index--;
            if(index == 0) {
                pageLeft.setEnabled(false);
            }
            checkOut();
        }
    }

    private void pageRight() {
        if((!modified || Options.yesNo(Selnoto.getResourceBundle().getString("PAYMENT"), Selnoto.getResourceBundle().getString("CONFIRM_DISCARD_MODIFIED_PAYMENTS")))) {
            index++;
            // Stepping past the last id ends paging: with three ids, pressing right on index 2
            // makes index 3, equal to the size, so cancel(false) runs instead of a checkout, and
            // if it returns false index goes back to 2.
            if (index == orders.size()) {
                if (!cancel(false)) {
                    index--;
                }
            } else {
                // Leaving index 0 re-enables the left button that pageLeft or the constructor
                // disabled.
                if (index == 1) {
                    pageLeft.setEnabled(true);
                }
                checkOut();
            }
        }
    }

    private void checkOut() {
        // The processing modal covers the whole checkout and is disposed in finally, even when an
        // exception is logged.
        AsyncModal.showProcessing();
        try {
            // Cleared before loading so a newly opened order starts with no pending edits.
            modified = false;
            // When checkOutNoReOpen refuses the id, the screen is left through cancel(false).
            if (FormManager.checkOutNoReOpen(orders.get(index))) {
                if (!setOrder()) {
                    // The error notice and cancel are queued with callSerially, so they run on the
                    // event thread later, after this method and its modal disposal have finished.
                    Display.getInstance().callSerially(() -> {
                        new Notification(resource.getString("TIP_ADJUST_ERROR"), resource.getString("NO_PAYMENTS_FOUND")).show();
                        cancel(false);
                    });
                }
            } else {
                Display.getInstance().callSerially(() -> cancel(false));
            }
        } catch(Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    private void init() {
        // cnt is the payments panel: header and divider on top, the table in the middle, and the
        // totals strip with scroll buttons at the bottom.
        Container cnt = new Container(new BorderLayout());
        Container bottom = new Container(new BorderLayout());

        Divider divider = new Divider();
        Container totalsContainer = new Container();

        Style cs = cnt.getAllStyles();
        Style ts = table.getAllStyles();
        Style tcs = totalsContainer.getAllStyles();
        Font tf = Utilities.font(Configuration.getTotalsFontSize());

        Style aas = totalAmountLabel.getAllStyles();
        Style ags = totalGratuityLabel.getAllStyles();
        Style as = totalTipLabel.getAllStyles();
        Style tas = totalDueLabel.getAllStyles();

        SelnotoButton scrollUpButton = SelnotoButton.Builder.scrollButton(true).setMargin(m, 0, 0, m).build();
        SelnotoButton scrollDownButton = SelnotoButton.Builder.scrollButton(false).setMargin(m, 0, m, 0).build();

        // Width for the Order view: display width less three times m, scaled by the configured
        // split percentage. Example: a 1280-pixel display with 3*m of 80 and a split of 40 gives
        // round(1200*40/100) = 480.
        int w1 = Math.round(
                (float) ((Display.getInstance().getDisplayWidth() - (3 * m)) * Configuration.getPaymentDetailSplitPanePos())
                / 100.0f);
        getAllStyles().setMargin(8, 8, 8, 8);

        // The Order view gets the computed width and shows its switch-pricing button.
        order = new Order(w1);
        order.showSwitchPricingButton(true);

        cs.setBgColor(0xf7f8fa);
        cs.setBgTransparency(0xff);
        cs.setPadding(20, 20, 20, 20);

        ts.setBgColor(0xffffff);
        ts.setBgTransparency(0xff);
        // Order rows can't be selected on this screen.
        order.getTable().setSelectable(false);

        tcs.setMarginTop(20);
        buttonBar.getAllStyles().setMarginTop(8);
        divider.getAllStyles().setMargin(8, 0, 8, 8);
        // A twelfth of the header's preferred height, measured while header still has no children.
        divider.setHeight(header.getPreferredH() / 12);

        aas.setFgColor(Utilities.FONT_COLOR);
        ags.setFgColor(Utilities.FONT_COLOR);
        as.setFgColor(Utilities.FONT_COLOR);
        tas.setFgColor(0xD5305A);
        aas.setAlignment(Component.CENTER);
        ags.setAlignment(Component.CENTER);
        as.setAlignment(Component.CENTER);
        tas.setAlignment(Component.CENTER);

        aas.setFont(tf);
        ags.setFont(tf);
        as.setFont(tf);
        tas.setFont(tf);

        // With gratuity on, four totals share the row; otherwise the gratuity total label is left
        // out, though refreshPayments and update still set its text.
        if (gratuityEnabled) {
            totalsContainer.setLayout(new GridLayout(1, 4));
            totalsContainer.addAll(totalAmountLabel, totalGratuityLabel, totalTipLabel, totalDueLabel);
        } else {
            totalsContainer.setLayout(new GridLayout(1, 3));
            totalsContainer.addAll(totalAmountLabel, totalTipLabel, totalDueLabel);
        }

        // The table gets its scroll buttons, which also sit at both ends of the totals strip.
        table.setScrollUp(scrollUpButton);
        table.setScrollDown(scrollDownButton);
        bottom.add(BorderLayout.WEST, scrollUpButton);
        bottom.add(BorderLayout.CENTER, totalsContainer);
        bottom.add(BorderLayout.EAST, scrollDownButton);

        cnt.add(BorderLayout.NORTH, BoxLayout.encloseY(header, divider));
        cnt.add(BorderLayout.CENTER, table);
        cnt.add(BorderLayout.SOUTH, bottom);

        container.addAll(order, cnt);
        add(BorderLayout.CENTER, container);
        add(BorderLayout.SOUTH, buttonBar);
    }

    /**
     * Returns true only when the request answers with an OrderPaymentInfo and the table is
     * rebuilt; a null or other reply, or any exception, is logged and gives false.
     */
    private boolean setOrder() {
        boolean success = false;
        // Order change handling is off while the view and payments reload, and is turned back on
        // in finally even when loading fails.
        FormManager.setHandleOrderChange(false);
        try {
            order.setOrder(FormManager.getCheckedOutOrder());
            order.refreshForm();
            // Payment info is fetched by the checked-out order's remote id; an order with remote
            // id 42 requests /ui/order/42/paymentInfo.
            ResponseEventMessage event = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/paymentInfo");
            if(event != null && event.getMappable() instanceof OrderPaymentInfo) {
                refreshPayments((OrderPaymentInfo) event.getMappable());
                success = true;
            } else {
                throw new Exception("Mappable not instance of OrderPaymentInfo");
            }
        } catch(Exception e) {
            Log.e(e);
        } finally {
            FormManager.setHandleOrderChange(true);
        }

        // Runs even when loading failed. A close message makes close red and always enabled;
        // otherwise it reverts to the default background and allowClose decides.
        if(close != null) {
            if (FormManager.getCheckedOutOrder().getCloseMessage() != null) {
                close.setBgColor(0xD5305A);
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
     * Rebuilds header, rows and totals from the fetched info; synchronized on this screen, so two
     * calls can't interleave their clearing and adding.
     */
    private synchronized void refreshPayments(OrderPaymentInfo orderPaymentInfo) {
        if(getComponentForm() != null) {
            getComponentForm().repaint();
        }
        // Old rows, header cells and info entries are removed before anything is re-added, so a
        // reload never shows stale rows.
        table.removeAll();
        header.removeAll();

        info.clear();

        // With no payments the table, header and info are cleared and the totals labels show zero.
        // The payments keep their earlier value.
        if (orderPaymentInfo.getPayments() == null || orderPaymentInfo.getPayments().isEmpty()) {
            totalAmountLabel.setText(resource.getString("TOTAL") + " " + resource.getString("AMOUNT") + ": " + Formatter.formatCurrency(0L));
            totalGratuityLabel.setText(resource.getString("TOTAL") + " " + resource.getString("GRATUITY") + ": " + Formatter.formatCurrency(0L));
            totalTipLabel.setText(resource.getString("TOTAL") + " " + resource.getString("TIP") + ": " + Formatter.formatCurrency(0L));
            totalDueLabel.setText(resource.getString("AMOUNT_DUE") + ": " + Formatter.formatCurrency(FormManager.getCheckedOutOrder() == null ? 0L : FormManager.getCheckedOutOrder().getBalanceDue()));
            revalidate();
            return;
        }
        payments = orderPaymentInfo.getPayments();

        // hasSurcharge decides whether the surcharge column appears in both header and rows.
        boolean hasSurcharge = hasSurcharge(payments);
        hasIncrementalAuth(payments);
        int cols;

        // Columns are action, amount, tip and total, plus one each for surcharge and gratuity: 6
        // with both, 5 with one, 4 with neither.
        if (hasSurcharge && gratuityEnabled) {
            cols = 6;
        } else if (!hasSurcharge && !gratuityEnabled) {
            cols = 4;
        } else {
            cols = 5;
        }

        Font font = Utilities.font(Configuration.getPaymentDetailFontSize());
        Label actionLabel = new Label(resource.getString("ACTION"));
        Label amountLabel = new Label(resource.getString("AMOUNT"));
        Label surchargeLabel = new Label(resource.getString("SURCHARGE"));
        Label gratuityLabel = new Label(resource.getString("GRATUITY"));
        Label tipLabel = new Label(resource.getString("TIP"));
        Label totalLabel = new Label(resource.getString("TOTAL"));

        long balanceDue;

        if (FormManager.getCheckedOutOrder() == null) {
            balanceDue = 0L;
        } else {
            balanceDue = FormManager.getCheckedOutOrder().getBalanceDue();
        }

        // Header labels go in the same order the rows add their cells, so each heading sits over
        // its column.
        header.setLayout(new GridLayout(cols));
        header.addAll(actionLabel, amountLabel);

        if(hasSurcharge) {
            header.add(surchargeLabel);
        }

        if (gratuityEnabled) {
            header.add(gratuityLabel);
        }

        header.addAll(tipLabel, totalLabel);

        actionLabel.getAllStyles().setFont(font);
        amountLabel.getAllStyles().setFont(font);
        gratuityLabel.getAllStyles().setFont(font);
        tipLabel.getAllStyles().setFont(font);
        totalLabel.getAllStyles().setFont(font);
        surchargeLabel.getAllStyles().setFont(font);

        actionLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amountLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        gratuityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tipLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        totalLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        surchargeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        // Running sums over non-voided payments only; tg collects gratuity.
        long totalTip = 0;
        long total = 0;
        long tg = 0;

        for (PaymentInfo payment : payments) {
            Container row = new Container(new GridLayout(cols));
            Container cntButtons = new Container(BoxLayout.xRight());
            // The row total adds all four parts: subtotal 1000, surcharge 30, gratuity 0 and tip
            // 150 give 1180, shown through Formatter.formatCurrency.
            long paymentTotal = payment.getSubTotal() + payment.getSurcharge() + payment.getGratuity() + payment.getTip();
            String totalStr = Formatter.formatCurrency(paymentTotal);
            Label type = new Label(payment.getLabel());
            // Tips are editable when the payment allows them and either paging mode is on or the
            // user holds ORDER_TIP_ADJUST; a voided payment is still locked below.
            boolean btipenabled = payment.isTipEnabled() && (orders != null || Manager.getUser().isGranted("ORDER_TIP_ADJUST"));
            Container c1 = new Container(new BorderLayout());
            Container cs = new Container(new BorderLayout());
            Container cg = new Container(new BorderLayout());
            Container c = new Container(new BorderLayout());
            Container c2 = new Container(new BorderLayout());
            Label amount = new Label(Formatter.formatCurrency(payment.getSubTotal()));
            Label surcharge = new Label(Formatter.formatCurrency(payment.getSurcharge()));
            Label gratuity = new Label(Formatter.formatCurrency(payment.getGratuity()));
            Label tip = new Label(Formatter.formatCurrency(payment.getTip()));
            Label totalValue = new Label(totalStr);
            SelnotoButton print = new SelnotoButton.Builder()
                    .setBgColor(0x425065)
                    .setIcon("print")
                    .addActionListener(event -> printPayment(payment))
                    .build();
            SelnotoButton voided = new SelnotoButton.Builder()
                    .setBgColor(0x425065)
                    .setText(Selnoto.getResourceBundle().getString("VOID"))
                    .addActionListener(event -> voidPayment(payment))
                    .build();

            // Added first, so the increment button sits left of print and void in the
            // right-aligned button box.
            if(payment.isShowIncrementalAuth()) {
                SelnotoButton incremental = new SelnotoButton.Builder()
                        .setBgColor(0x425065)
                        .setIcon("add")
                        .addActionListener(event -> incrementPayment(payment))
                        .build();
                cntButtons.add(incremental);
            }
            cntButtons.addAll(print, voided);
            // Unfinalized payments show their label in the same red as the amount due.
            if(payment.isUnfinalized()) {
                type.getAllStyles().setFgColor(0xD5305A);
            }

            // Stores this payment's labels and info under its remote id in the inherited maps; a
            // repeated id replaces the earlier entry.
            amounts.put(payment.getRemoteId(), amount);
            surcharges.put(payment.getRemoteId(), surcharge);
            gratuities.put(payment.getRemoteId(), gratuity);
            tips.put(payment.getRemoteId(), tip);
            totals.put(payment.getRemoteId(), totalValue);
            info.put(payment.getRemoteId(), payment);

            // Void stays enabled until a payment is voided; print follows the payment's own flag.
            voided.setEnabled(!payment.isVoided());
            print.setEnabled(payment.isPrintEnabled());

            amount.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            surcharge.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            gratuity.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            tip.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            totalValue.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            type.getAllStyles().setFont(font);
            amount.getAllStyles().setFont(font);
            surcharge.getAllStyles().setFont(font);
            gratuity.getAllStyles().setFont(font);
            tip.getAllStyles().setFont(font);
            totalValue.getAllStyles().setFont(font);
            type.getAllStyles().setBgColor(0xffffff);
            cs.getAllStyles().setBgColor(disabledColor);

            c1.getAllStyles().setBgTransparency(0xff);
            cs.getAllStyles().setBgTransparency(0xff);
            cg.getAllStyles().setBgTransparency(0xff);
            c.getAllStyles().setBgTransparency(0xff);
            c2.getAllStyles().setBgTransparency(0xff);

            c1.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            cs.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            cg.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            c.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            c2.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);

            c1.getAllStyles().setPadding(m, m, m, m);
            cs.getAllStyles().setPadding(m, m, m, m);
            cg.getAllStyles().setPadding(m, m, m, m);
            c.getAllStyles().setPadding(m, m, m, m);
            c2.getAllStyles().setPadding(m, m, m, m);

            type.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            c1.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            cs.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            cg.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            c.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            c2.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);

            type.getAllStyles().setMargin(0, 0, 0, m / 2);
            c1.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
            cs.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
            cg.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
            c.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);
            c2.getAllStyles().setMargin(m / 2, m / 2, m / 2, m / 2);

            c1.getAllStyles().setBorder(Border.createLineBorder(1, 0x0890C7));
            cs.getAllStyles().setBorder(Border.createLineBorder(1, 0x0890C7));
            cg.getAllStyles().setBorder(Border.createLineBorder(1, 0x0890C7));
            c.getAllStyles().setBorder(Border.createLineBorder(1, 0x0890C7));
            c2.getAllStyles().setBorder(Border.createLineBorder(1, 0x0890C7));

            amount.setEndsWith3Points(true);
            surcharge.setEndsWith3Points(true);
            gratuity.setEndsWith3Points(true);
            tip.setEndsWith3Points(true);
            totalValue.setEndsWith3Points(true);

            // Each editable cell takes focus and pointer events, opens its editor on release and
            // gets a white background; a locked cell gets disabledColor. A voided payment locks
            // amount, gratuity and tip alike.
            if(payment.isSubTotalEnabled() && !payment.isVoided()) {
                c1.setFocusable(true);
                c1.setGrabsPointerEvents(true);
                c1.addPointerReleasedListener(event -> amount(amount, gratuity, payment));
                c1.getAllStyles().setBgColor(0xffffff);
            } else {
                c1.getAllStyles().setBgColor(disabledColor);
            }

            if(payment.isGratuityEnabled() && !payment.isVoided()) {
                cg.setFocusable(true);
                cg.setGrabsPointerEvents(true);
                cg.addPointerReleasedListener(event -> gratuity(amount, gratuity, payment));
                cg.getAllStyles().setBgColor(0xffffff);
            } else {
                cg.getAllStyles().setBgColor(disabledColor);
            }

            if(btipenabled && !payment.isVoided()) {
                c.setFocusable(true);
                c.setGrabsPointerEvents(true);
                c.addPointerReleasedListener(event -> tip(amount, gratuity, tip, payment));
                c.getAllStyles().setBgColor(0xffffff);
            } else {
                c.getAllStyles().setBgColor(disabledColor);
            }

            // The total cell never takes input, like the surcharge cell.
            c2.getAllStyles().setBgColor(disabledColor);

            // The label line goes into the table before its grid row, so each payment fills two
            // table children.
            table.add(FlowLayout.encloseIn(type));
            c1.add(BorderLayout.CENTER, amount);
            cs.add(BorderLayout.CENTER, surcharge);
            cg.add(BorderLayout.CENTER, gratuity);
            c.add(BorderLayout.CENTER, tip);
            c2.add(BorderLayout.CENTER, totalValue);
            // Cells go in header order: buttons, amount, surcharge if shown, gratuity if shown,
            // tip, total.
            row.addAll(cntButtons, c1);

            if (hasSurcharge)
                row.add(cs);

            if (gratuityEnabled)
                row.add(cg);

            row.addAll(c, c2);

            // Voided payments stay listed but add nothing to the totals.
            if(!payment.isVoided()) {
                total += (paymentTotal);
                tg += payment.getGratuity();
                totalTip += payment.getTip();
            }
            table.add(row);
        }
        totalAmountLabel.setText(resource.getString("TOTAL") + " " + resource.getString("AMOUNT") + ": " + Formatter.formatCurrency(total));
        totalGratuityLabel.setText(resource.getString("TOTAL") + " " + resource.getString("GRATUITY") + ": " + Formatter.formatCurrency(tg));
        totalTipLabel.setText(resource.getString("TOTAL") + " " + resource.getString("TIP") + ": " + Formatter.formatCurrency(totalTip));
        // Amount due comes from the checked-out order, not from the payment sums.
        totalDueLabel.setText(resource.getString("AMOUNT_DUE") + ": " + Formatter.formatCurrency(balanceDue));
        update.setEnabled(modified);
        revalidate();
    }

    @Override
    protected void cancelled() {
        FormManager.show(new Home());
        Tips.show(terminal);
    }

    @Override
    protected void update(long total, long totalGratuity, long totalTip, long balanceDue, boolean paymentsModified, boolean newPayment, boolean close) {
        totalAmountLabel.setText(resource.getString("TOTAL") + " " + resource.getString("AMOUNT") + ": " + Formatter.formatCurrency(total));
        totalGratuityLabel.setText(resource.getString("TOTAL") + " " + resource.getString("GRATUITY") + ": " + Formatter.formatCurrency(totalGratuity));
        totalTipLabel.setText(resource.getString("TOTAL") + " " + resource.getString("TIP") + ": " + Formatter.formatCurrency(totalTip));
        totalDueLabel.setText(resource.getString("AMOUNT_DUE") + ": " + Formatter.formatCurrency(balanceDue));
        update.setEnabled(modified);
        if(this.newPayment != null) {
            this.newPayment.setEnabled(newPayment);
        }
        if(this.close != null) {
            this.close.setEnabled(close);
        }
        revalidate();
    }

    @Override
    public void orderChanged(com.selnoto.touchscreen.ui.Order order) {
        if(FormManager.getCheckedOutOrder() != null && order != null
                && order.getRemoteId().equals(FormManager.getCheckedOutOrder().getRemoteId()) &&
                order.getRemoteId().equals(this.order.getOrder().getRemoteId())
        ) {
            setOrder();
        }
    }
}
