/*
 * Shows a column of equal-height buttons for a whole, a half, a third, a quarter or a typed-in
 * value, stores the chosen integer and then closes itself. The static show method wraps it in a
 * Modal whose title gets a leading "/ " and returns the stored value.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Selnoto;

public class MultiplyItem extends Container {
    
    /**
     * Stays null until a button submits, so show returns null when the dialog closes without a
     * choice.
     */
    private Integer multiplier;    

    /**
     * Each fixed button stores the denominator of its label, e.g. "1/3" stores 3 and "1" stores 1.
     */
    private SelnotoButton whole = new SelnotoButton.Builder()
            .setText("1")
            .addActionListener(e -> submit(1))
            .build();

    private SelnotoButton half = new SelnotoButton.Builder()
            .setText("1/2")
            .addActionListener(e -> submit(2))
            .build();

    private SelnotoButton third = new SelnotoButton.Builder()
            .setText("1/3")
            .addActionListener(e -> submit(3))
            .build();

    private SelnotoButton quarter = new SelnotoButton.Builder()
            .setText("1/4")
            .addActionListener(e -> submit(4))
            .build();

    private SelnotoButton other = new SelnotoButton.Builder()
            .setText(Selnoto.getResourceBundle().getString("OTHER").toUpperCase())
            .setIcon("other-icon-2")
            .addActionListener(e-> submit(Numpad.getNumber(Selnoto.getResourceBundle().getString("OTHER"), 1, 2)))
            .build();

    public MultiplyItem() {
        super(BoxLayout.y());
        setSameHeight(whole, half, third, quarter, other);
        addAll(whole, half, third, quarter, other);
    }

    /**
     * A null from the numpad closes the dialog and leaves the multiplier unset; any other value is
     * narrowed to int.
     */
    private void submit(Long multiplier) {
        if(multiplier == null) {
            Utilities.close(this);
        } else {
            submit(multiplier.intValue());
        }
    }

    private void submit(int multiplier) {
        this.multiplier = multiplier;
        Utilities.close(this);
    }

    private Integer getMultiplier() {
        return multiplier;
    }

    public static Integer show(String title) {
        MultiplyItem multiplyItem = new MultiplyItem();
        Modal modal = new Modal("/ " + title, multiplyItem);
        modal.show();
        // Reads the field once modal.show() returns, so it holds whatever a button stored before
        // then.
        return multiplyItem.getMultiplier();
    }
}
