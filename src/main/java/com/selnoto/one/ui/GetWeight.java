/*
 * Obtains a weight, stored as an integer with four decimals, through a modal, a direct scale read
 * or manual entry, chosen by configuration. With a scale attached, the modal runs weightLoop on
 * FormManager.THREAD from initComponent until deinitialize or a submit. Each reading is stored
 * under weightLock and pushed to the EDT to refresh the weight button and enable the adjust
 * buttons. Manual entry and the adjust buttons also write the weight under that lock before
 * closing. show() returns the weight only if the modal was submitted.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.util.MathUtil;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Manager.Weight;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class GetWeight extends Container {

    /**
     * Display and entry precision from TS_SCALE_DECIMAL_POINTS, default 2.
     */
    private final int decimalPoints;
    private Weight weight;
    private boolean onScreen;
    /**
     * Ends the reading loop, and show() returns null unless it is set.
     */
    private boolean submitted;
    /**
     * Each button's id holds the amount it subtracts, used to enable it only when the reading is
     * large enough.
     */
    private final ArrayList<SelnotoButton> adjustButtons = new ArrayList<>();
    private final Object weightLock = new Object();
    private SelnotoButton weightButton;

    private GetWeight() {
        super(new BorderLayout());
        decimalPoints = Configuration.getIntegerParam("TS_SCALE_DECIMAL_POINTS", 2);
        ArrayList<Component> components = new ArrayList<>();
        components.add(new SelnotoButton.Builder()
                .setText(Selnoto.getResourceBundle().getString("MANUAL"))
                .addActionListener(l -> manual())
                .build());
    
        // A key ending in _NAME labels its base key. For example, SCALE_ADJUST_CUP=50 with
        // SCALE_ADJUST_CUP_NAME=Cup gives a "Cup" button subtracting 50; a non-integer value
        // throws here.
        for (String key : Manager.getStore().getParamKeySet("SCALE_ADJUST_")) {

            if (!key.endsWith("_NAME")) {

                SelnotoButton b = new SelnotoButton();
                int adjustValue = Integer.parseInt(Manager.getStore().getParam(key));
                b.setText(Manager.getStore().getParam(key + "_NAME"));
                b.addActionListener(l -> adjust(adjustValue));
                b.setId(adjustValue);
                // With a scale, these stay disabled until a reading at least their amount arrives.
                b.setEnabled(!Manager.hasScale());
                components.add(b);
                adjustButtons.add(b);

            }

        }

        VerticalBar vb = new VerticalBar(
                Modal.getContentHeightFromPercentage(0.95f),
                Modal.getContentWidthFromPercentage(0.95f),
                null,
                null,
                false,
                true,
                false,
                components);

        add(BorderLayout.CENTER, vb);

        if (Manager.hasScale()) {

            // Shows the live reading, starting at zero; tapping it submits the latest reading.
            weightButton = new SelnotoButton.Builder()
                    .setText(Formatter.formatDecimalPoints(0, decimalPoints, true))
                    .setTextPosition(Component.BOTTOM)
                    .setIcon("scale")
                    .addActionListener(e -> submit())
                    .build();

            add(BorderLayout.NORTH, FlowLayout.encloseCenter(weightButton));
            components.add(weightButton);

            setSameWidth(components.toArray(new Component[components.size()]));

        }

    }

    private void manual() {

        // Cancelling the numpad returns null and leaves the dialog open.
        Weight weight = getManual();

        if (weight != null) {
            synchronized (weightLock) {
                this.weight = weight;
                submit();
            }
        }

    }

    /**
     * Without a scale the weight is entered manually and marked local. Otherwise the latest
     * reading is used. E.g. reading 12500 with value 2000 submits 10500; a weight below the value
     * submits nothing.
     */
    private void adjust(int value) {
        boolean local = false;
        synchronized (weightLock) {
            if (!Manager.hasScale()) {
                local = true;
                weight = getManual();
                if (weight != null && weight.getWeight() < value) {
                    weight = null;
                }
            }
            if (weight != null && weight.getWeight() >= value) {
                weight = new Weight(weight.getWeight() - value, local);
                submit();
            }
        }
    }

    private void submit() {
        submitted = true;
        Utilities.close(this);
    }

    private void weightLoop() {

        while (onScreen && !submitted) {

            Status status = new Status();
            Weight currentWeight = Manager.getWeight(0, false, status);

            if (status.isSuccess() && currentWeight != null) {

                synchronized (weightLock) {

                    // Rechecked under the lock because a submit or close may have happened during
                    // the scale read.
                    if (onScreen && !submitted) {

                        weight = currentWeight;

                        // Evaluates to 4, the decimals held in a Weight value.
                        int actualDecimalPoints = (int) MathUtil.log10(10000);
                        String weightString = Formatter.formatDecimalPoints(weight.getWeight(), actualDecimalPoints, true);

                        // Trim the scale's precision down to the configured number of decimals
                        if (actualDecimalPoints != decimalPoints) {
                            // Drops the extra trailing digits, truncating rather than rounding.
                            // With 12345 formatted to four decimals and a setting of 2, two
                            // characters are cut.
                            weightString = weightString.substring(0, weightString.length() - (actualDecimalPoints - decimalPoints));
                        }

                        String finalWeightString = weightString;

                        Display.getInstance().callSerially(() -> {
                            weightButton.setText(finalWeightString);
                            // Each adjust button is enabled only while the reading is at least its
                            // amount.
                            adjustButtons.forEach(b -> b.setEnabled(weight.getWeight() >= b.getId()));
                        });

                    }

                }

            }

        }

    }

    public Weight getWeight() {
        synchronized (weightLock) {
            return weight;
        }
    }

    public boolean isSubmitted() {
        return submitted;
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        onScreen = true;
        if (weightButton != null) {
            // The loop is only needed when a scale button exists.
            FormManager.THREAD.run(() -> weightLoop());
        }
    }

    @Override
    protected void deinitialize() {
        // Clearing onScreen makes weightLoop exit on its next check.
        onScreen = false;
        super.deinitialize();
    }

    /**
     * Scales the numpad result from the configured decimals to four: with 2 decimals, 125 becomes
     * 125 × 10^2 = 12500. Returns null when cancelled.
     */
    private static Weight getManual() {

        int decimalPoints = Configuration.getIntegerParam("TS_SCALE_DECIMAL_POINTS", 2);
        int actualDecimalPoints = (int) MathUtil.log10(10000);
        Weight weight = null;

        Long result = Numpad.getDecimal(Selnoto.getResourceBundle().getString("MANUAL"), decimalPoints, 0L);

        if (result != null) {

            if (actualDecimalPoints != decimalPoints) {
                result = Math.round(result * MathUtil.pow(10, actualDecimalPoints - decimalPoints));
            }

            weight = new Weight(result.intValue(), true);

        }

        return weight;

    }

    public static Weight show() {
        Weight weight;
        // The modal is used only when manual mode is on and there is a scale or an adjust key.
        // Otherwise the scale is read once if present; a failed read shows a notification and
        // yields null. With no scale, manual entry is used.
        if (Configuration.getBooleanParam(Manager.getTerminal(), Manager.getStore(), "TS_SCALE_MANUAL")
                && (Manager.hasScale() || !Manager.getStore().getParamKeySet("SCALE_ADJUST_").isEmpty())) {
            GetWeight getWeight = new GetWeight();
            Modal modal = new Modal(Selnoto.getResourceBundle().getString("WEIGHT"), getWeight);
            modal.show();
            if (getWeight.isSubmitted()) {
                weight = getWeight.getWeight();
            } else {
                weight = null;
            }
        } else if (Manager.hasScale()) {
            Status status = new Status();
            weight = Manager.getWeight(0, false, status);
            if (!status.isSuccess()) {
                new Notification(Selnoto.getResourceBundle().getString("ERROR"), status.getMessage()).show();
                weight = null;
            }
        } else {
            weight = getManual();
        }
        return weight;
    }

}
