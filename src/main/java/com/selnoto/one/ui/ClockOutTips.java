/*
 * Shows a tips form for a clock-out record and hands back the edited record. Non-cash tips and
 * delivery charges are copied from the record and shown read-only, while cash tips and tip-out can
 * be edited. A listener on the tip-out input reverts any entry above total tips, or above a
 * store-set percentage of them unless an authorised user allows it. The static show method builds
 * the form, shows it in a Modal and then reads the result: the same record updated in place after
 * OK, or null after Cancel.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.AuthUser;
import com.selnoto.touchscreen.ui.ClockOut;
import com.selnoto.util.Formatter;

public class ClockOutTips extends Container {

    /**
     * Only ok sets this, and getClockOut returns null while it is false, so closing through Cancel
     * yields no record.
     */
    private boolean submitted;
    private SelnotoInput cashTipsInput = new SelnotoInput(Selnoto.getResourceBundle().getString("CASH_TIPS"), 0L);
    private SelnotoInput nonCashTipsInput = new SelnotoInput(5);
    private SelnotoInput tipOutInput = new SelnotoInput(Selnoto.getResourceBundle().getString("TIP_OUT"), 0L);
    private SelnotoInput deliveryChargeInput = new SelnotoInput(5);

    private ClockOut clockOut;

    private ClockOutTips(final String title, ClockOut clockOut){
        super(new BorderLayout());
        SelnotoButton ok = SelnotoButton.Builder.ok()
                .addActionListener(e -> ok())
                .build();
        SelnotoButton cancel = SelnotoButton.Builder.cancel()
                .addActionListener(e -> Utilities.close(this))
                .build();

        // Five rows of two cells: the title with an empty cell, then a label and input pair for
        // each of the four amounts, in the order they are added below.
        TableLayout table = new TableLayout(5, 2);
        Container content = BoxLayout.encloseXCenter(cancel, ok);

        Container form = new Container(table);

        Font font = Utilities.font(Configuration.getFontSize());
        Label l1 = new Label(title);
        Label l2 = new Label(Selnoto.getResourceBundle().getString("CLOCK_OUT") +  ": ");
        Label l3 = new Label(Selnoto.getResourceBundle().getString("CASH_TIPS") + ": ");
        Label l4 = new Label(Selnoto.getResourceBundle().getString("NON_CASH_TIPS") + ": ");
        Label l5 = new Label(Selnoto.getResourceBundle().getString("TIP_OUT") + ": ");
        Label l6 = new Label(Selnoto.getResourceBundle().getString("DELIVERY_CHARGE") + ": ");

        setSameSize(ok, cancel);
        table.setGrowHorizontally(true);

        l1.getAllStyles().setFont(font);
        l2.getAllStyles().setFont(font);
        l3.getAllStyles().setFont(font);
        l4.getAllStyles().setFont(font);
        l5.getAllStyles().setFont(font);
        l6.getAllStyles().setFont(font);

        l1.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        l2.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        l3.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        l4.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        l5.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        l6.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        nonCashTipsInput.setAmount(clockOut.getNonCashTips());
        deliveryChargeInput.setAmount(clockOut.getDeliveryCharges());
        // Cash tips and tip-out may be null on the record, and then these inputs keep the amount
        // they were created with.
        if (clockOut.getCashTips() != null) {
            cashTipsInput.setAmount(clockOut.getCashTips());
        }
        if (clockOut.getTipOut() != null) {
            tipOutInput.setAmount(clockOut.getTipOut());
        }

        // These two are only displayed; getClockOut never reads them back.
        nonCashTipsInput.setEnabled(false);
        deliveryChargeInput.setEnabled(false);

        tipOutInput.setListener((String previousValue, String newValue) -> {

            long newAmount = Formatter.parseAmount(newValue);

            // Total tips are the current cash input plus the record's non-cash tips. For example,
            // cash 2000 and non-cash 3000 allow at most 5000, so 6000 is reverted to the previous
            // text. These checks run only when tip-out changes, so a later edit to cash tips is
            // not checked again here.
            if (cashTipsInput.getAmount() + clockOut.getNonCashTips() < newAmount) {
                tipOutInput.setText(previousValue);
                new Notification(Selnoto.getResourceBundle().getString("TIPS"),
                        Selnoto.getResourceBundle().getString("TIP_OUT_MORE_THAN_TOTAL_TIPS")).show();
            } else {
                // A percentage of zero, which is the default when the store has no such parameter,
                // turns this second check off.
                int tipOutPercentage =  Configuration.getIntegerParam(Manager.getStore(),"TIP_OUT_PERCENTAGE_VALIDATION", 0);
                if (tipOutPercentage > 0) {
                    // With total tips of 5000 and a 20 percent limit, maxTipOut is round(5000 * 20
                    // / 100.0) = 1000, so 1500 triggers the warning; dividing by 100.0 keeps the
                    // fraction until the rounding.
                    long maxTipOut = Math.round((cashTipsInput.getAmount() + clockOut.getNonCashTips()) * tipOutPercentage / 100.0);
                    if (newAmount > maxTipOut) {
                        String[] args = {Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL") + newValue, tipOutPercentage + "%"};
                        new Notification(Selnoto.getResourceBundle().getString("TIPS"),
                                Selnoto.getResourceBundle().getString("EXCEEDED_TIP_OUT_PERCENTAGE", args)).show();
                        // The larger value stays only if authentication returns a user granted
                        // EXCEED_TIP_OUT_PERCENTAGE; a null result reverts it.
                        AuthUser authUser = AuthKeypad.authenticate();
                        if (authUser == null || !authUser.getUser().isGranted("EXCEED_TIP_OUT_PERCENTAGE")) {
                            tipOutInput.setText(previousValue);
                        }
                    }
                }
            }
        });

        form.add(l1).add("").add(l3).add(cashTipsInput).add(l4).add(nonCashTipsInput).add(l5).add(tipOutInput).add(l6).add(deliveryChargeInput);
        add(BorderLayout.CENTER, form);
        add(BorderLayout.SOUTH, content);
        this.clockOut = clockOut;
    }

    private void ok(){
        // This is set before closing so that the result read after the Modal returns counts as
        // submitted.
        submitted = true;
        Utilities.close(this);
    }

    private ClockOut getClockOut(){
        if (submitted) {
            long cashTips = cashTipsInput.getAmount();
            long tipOut = tipOutInput.getAmount();
            // The setters run only when the value is new or has changed, so an unchanged amount
            // leaves the record untouched.
            if(clockOut.getCashTips() == null || cashTips != clockOut.getCashTips()){
                clockOut.setCashTips(cashTips);
            }
            if(clockOut.getTipOut() == null || tipOut != clockOut.getTipOut()){
                clockOut.setTipOut(tipOut);
            }
            return clockOut;
        }
        return null;
    }

    public static ClockOut show(String title, ClockOut clockOut) {
        ClockOutTips clockOutTips = new ClockOutTips(title, clockOut);
        // getClockOut is read once show returns, and if submitted is still false at that point,
        // null comes back.
        new Modal(Selnoto.getResourceBundle().getString("TIPS"), clockOutTips).show();
        return clockOutTips.getClockOut();
    }
}
