/*
 * Shows a modal tip picker for one payment: three tiles with store-configured percentages
 * (defaults 15, 18 and 20) and an amount field for a custom tip. Each tile shows its percentage
 * and the amount it computes from the payment's subtotal, optionally reduced by comp/discount and
 * tax. Pressing a tile or changing the field calls `setTip`, which writes the tip and the new
 * tendered total and closes the modal. `show` works on a `NewPaymentInfo` rebuilt from the
 * caller's written form and returns it only if a tip was submitted, otherwise null.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.Style;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.VButtonBar;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.NewPaymentInfo;

import java.util.ArrayList;

public class CustomerTip extends Container {
        
    /**
     * Set only by `submit`, so closing the modal any other way leaves it false and `show` returns
     * null.
     */
    private boolean submitted;
    private final int margin = Utilities.getMargin();
    private final SelnotoInput input = new SelnotoInput(SelnotoInput.AMOUNT);
    private final NewPaymentInfo paymentInfo;

    /**
     * A tile whose whole area acts as one button; it shows the percentage large and the computed
     * amount in a badge underneath.
     */
    class TipButton extends Container {

        private final long amount;
        private final Button button = new PlainButton();
        private final Label label = new Label();
        private final ArrayList<ActionListener> listeners = new ArrayList<>();

        public TipButton(int percent) {
            super(new BorderLayout());
            Font tipFont = Utilities.font(Configuration.getSystemButtonFontSize() * 2);
            Font font = Utilities.font(Configuration.getSystemButtonFontSize() * 0.9f, "MainBold");
            Label rec = new Label();
            Style cs = getAllStyles();
            Style rs = rec.getAllStyles();
            int padding = tipFont.getHeight() / 2;
            // Computed once when the tile is built, so `paymentInfo` must already be assigned.
            amount = getTipFromPercent(percent);
            label.getAllStyles().setFont(tipFont);
            label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            label.getAllStyles().setAlignment(CENTER);
            cs.setBgTransparency(255);
            cs.setBgColor(0xeceff4);
            cs.setBorder(Border.createLineBorder(1, Utilities.FONT_COLOR));
            label.getAllStyles().setPadding(padding, padding / 2, padding, padding);
            label.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            label.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            getPressedStyle().setBgColor(Utilities.manipulateColor(0xeceff4, 0.7f));
            label.setText(percent + "%");
            rec.setText(Utilities.formatCurrency(amount));
            // Makes presses anywhere on the tile go to the `PlainButton`, which holds the
            // listeners.
            setLeadComponent(button);
            rs.setAlignment(CENTER);
            rs.setBgColor(0xd5305a);
            rs.setBgTransparency(255);
            rs.setFgColor(0xffffff);
            rs.setFont(font);
            rs.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            rs.setPadding(font.getHeight() / 8, font.getHeight() / 8, font.getHeight() / 3, font.getHeight() / 3);
            add(BorderLayout.CENTER, label);
            add(BorderLayout.SOUTH, FlowLayout.encloseRight(rec));
            addActionListener((e) -> setTip(amount));
        }

        /**
         * The listener reaches the button only while the tile is enabled, but is always recorded
         * in `listeners`.
         */
        public void addActionListener(ActionListener listener) {
            if (isEnabled()) {
                button.addActionListener(listener);
            }
            listeners.add(listener);
        }       

    }
    
    private CustomerTip(NewPaymentInfo paymentInfo) {
        super(new BorderLayout());
        Font tipFont = Utilities.font(Configuration.getSystemButtonFontSize() * 2);
        // Assigned before the tiles are created because each `TipButton` reads it to compute its
        // amount.
        this.paymentInfo = paymentInfo;
        int p1 = Configuration.getIntegerParam(Manager.getStore(), "PAYMENT_TIP_PERCENTAGE_1", 15);
        int p2 = Configuration.getIntegerParam(Manager.getStore(), "PAYMENT_TIP_PERCENTAGE_2", 18);
        int p3 = Configuration.getIntegerParam(Manager.getStore(), "PAYMENT_TIP_PERCENTAGE_3", 20);
        TipButton tipButton1 = new TipButton(p1);
        TipButton tipButton2 = new TipButton(p2);
        TipButton tipButton3 = new TipButton(p3);
        VButtonBar panel = new VButtonBar(tipButton1, tipButton2, tipButton3);
        input.setHint(Selnoto.getResourceBundle().getString("OPEN_COMP").toUpperCase());
        input.getAllStyles().setMarginTop(margin);
        // Every data change in the field sets the tip from the current amount and submits, closing
        // the modal.
        input.addDataChangedListener((type, index) -> openTip());
        input.getAllStyles().setFont(tipFont);
        input.getHintLabel().getAllStyles().setAlignment(CENTER);
        input.getHintLabel().getAllStyles().setFont(tipFont);
        input.setColumns(5);
        input.setName(Selnoto.getResourceBundle().getString("TIP"));
        setSameWidth(tipButton1, tipButton2, tipButton3, input);
        add(BorderLayout.CENTER, BoxLayout.encloseYCenter(panel, FlowLayout.encloseCenter(input)));
    }

    private void submit() {
        submitted = true;
        Utilities.close(this);
    }

    private boolean isSubmitted() {
        return submitted;
    }

    private NewPaymentInfo getPaymentInfo() {
        return paymentInfo;
    }

    private void openTip() {
        setTip(input.getAmount());
    }

    /**
     * Tendered is subtotal + final surcharge + gratuity + tip, e.g. 5000 + 0 + 0 + 900 = 5900.
     */
    private void setTip(long tip) {        
        paymentInfo.setTip(tip);
        paymentInfo.setTendered(paymentInfo.getSubTotal() + paymentInfo.getFinalSurcharge() + paymentInfo.getGratuity() + paymentInfo.getTip());
        submit();
    }

    private long getTipFromPercent(int p) {
        long subTotal = paymentInfo.getSubTotal();
        // Comp/discount is deducted only when tips apply before comps and discounts; tax is
        // deducted unless tips apply after tax.
        long discountAndComp = paymentInfo.isTipAndGratuityBeforeCompAndDisc() ? getPaymentCompAndDiscountAmount(subTotal) : 0L;
        long tax = paymentInfo.isTipAndGratuityAfterTax() ? 0L : getPaymentTaxAmount(subTotal);
        // Example: subtotal 5000, tax 400 deducted, no discount, p 18 gives 4600 * 18 = 82800,
        // rounded 82800 / 100 = 828.
        double total = (subTotal - discountAndComp - tax) * p;
        return Math.round(total / 100);
    }

    private long getPaymentTaxAmount(long subTotal) {
        long tax = 0L;
        // A full payment takes the whole order tax; a partial one takes a share scaled by subtotal
        // / order total, e.g. 800 tax, 5000 of 10000 gives 400. A zero order total leaves 0 and
        // avoids dividing by zero.
        if (subTotal == paymentInfo.getOrderTotal()) {
            tax = paymentInfo.getOrderTaxTotal();
        } else if (paymentInfo.getOrderTotal() != 0){
            tax  = Math.round(paymentInfo.getOrderTaxTotal() * ((double)subTotal / paymentInfo.getOrderTotal()));
        }
        return tax;
    }

    private long getPaymentCompAndDiscountAmount(long subTotal) {
        long compAndDiscounts = 0L;
        // Same proportional split as the tax, applied to the order's comp and discount totals
        // together.
        if (subTotal == paymentInfo.getOrderTotal()) {
            compAndDiscounts = paymentInfo.getOrderCompTotal() + paymentInfo.getOrderDiscountTotal();
        } else if (paymentInfo.getOrderTotal() != 0){
            compAndDiscounts  = Math.round((paymentInfo.getOrderCompTotal() + paymentInfo.getOrderDiscountTotal()) * ((double)subTotal / paymentInfo.getOrderTotal()));
        }
        return compAndDiscounts;
    }

    public static NewPaymentInfo show(NewPaymentInfo paymentInfo) {
        MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        NewPaymentInfo result = null;
        try {
            // The tip screen gets an object created from `paymentInfo`'s written form rather than
            // the caller's reference; tips are written only to that object.
            CustomerTip customerTip = new CustomerTip(mappingFactoryAdapter.create(NewPaymentInfo.class, paymentInfo.write(mappingFactoryAdapter, false)));
            new Modal(Selnoto.getResourceBundle().getString("TIP"), customerTip).show();
            // Read once the modal's `show` call returns; anything thrown while building or showing
            // is logged and null is returned.
            if (customerTip.isSubmitted()) {
                result = customerTip.getPaymentInfo();
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
        return result;
    }

}
