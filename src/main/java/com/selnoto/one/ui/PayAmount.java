/*
 * Collects a payment amount in a modal dialog: a numpad set to a currency filter, plus a column of
 * buttons that add fixed sums or round the amount up. show builds the container, shows it in a
 * Modal, then checks whether the numpad's Enter action ran. If it did, it returns the parsed
 * input; otherwise it returns null. Every sum is handled as a long in hundredths, so "5.00" adds
 * 500.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.Formatter;

public class PayAmount extends Container {

    private final int margin = Utilities.getMargin();
    private Numpad numpad;
    private boolean submitted;
    /**
     * The first quick-add press replaces whatever is in the numpad input with the button's sum;
     * later presses add to the parsed input.
     */
    private boolean firstAdd = true;
    
    private PayAmount(Long hint) {
        super(new BorderLayout());
        
        numpad = new Numpad();
        // The value passed to add is the label's sum in hundredths: 100 for "1.00" and 10000 for
        // "100.00".
        SelnotoButton one = new SelnotoButton.Builder().setText("1.00")
                .addActionListener(e -> add(100))
                .setMargin(0, margin / 4, margin / 2, 0)
                .build();
        SelnotoButton five = new SelnotoButton.Builder().setText("5.00")
                .addActionListener(e -> add(500))
                .setMargin(margin / 4, margin / 4, margin / 2, 0)
                .build();
        SelnotoButton ten = new SelnotoButton.Builder().setText("10.00")
                .addActionListener(e -> add(1000))
                .setMargin(margin / 4, margin / 4, margin / 2, 0)
                .build();
        SelnotoButton twenty = new SelnotoButton.Builder().setText("20.00")
                .addActionListener(e -> add(2000))
                .setMargin(margin / 4, margin / 4, margin / 2, 0)
                .build();
        SelnotoButton hundred = new SelnotoButton.Builder().setText("100.00")
                .addActionListener(e -> add(10000))
                .setMargin(margin / 4, margin / 4, margin / 2, 0)
                .build();
        SelnotoButton nextUp = new SelnotoButton.Builder().setText("NEXT UP")
                .addActionListener(e -> nextUp())
                .setMargin(margin / 4, 0, margin / 2, 0)
                .build();
        
        numpad.setFilter(Numpad.CURRENCY);
        numpad.addSubmitAction(Selnoto.getResourceBundle().getString("ENTER").toUpperCase(), "ok", (e) -> {
            submit(); 
        });
        // The hint is only set as a hint; getAmount reads the input, so an untouched pad with a
        // hint gives null.
        if (hint != null) {
            numpad.setHint(String.valueOf(hint));
        }
        
        add(BorderLayout.CENTER, numpad);
        add(BorderLayout.EAST, GridLayout.encloseIn(1, one, five, ten, twenty, hundred, nextUp));
    }
        
    private void submit() {
        // The flag is set before closing so that show can tell Enter apart from a dismissal that
        // returns null.
        submitted = true;
        Utilities.close(PayAmount.this);
    }

    private void add(long amount) {
        Long current;
        if (firstAdd) {
            current = 0L;
        } else {
            current = getAmount();
        }
        
        // After the first press, empty input makes getAmount null, so nothing is added, yet
        // firstAdd still becomes false.
        if (current != null) {
            current = current + amount;
            numpad.setInput(String.valueOf(current));
        }
        firstAdd = false;
    }
    
    private void nextUp() {
        Long amount = getAmount();
        if (amount == null || amount % 100 == 0) {
            return;
        }
        // Rounds up to the next whole unit: 1234 gives (1234 + 99) / 100 * 100 = 1300. Empty input
        // and whole amounts such as 1200 return early unchanged.
        numpad.setInput(String.valueOf(((amount + 99) / 100) * 100));
    }
    
    private Long getAmount() {
        Long amount = null;
        String value = numpad.getInput();
        if (value != null && !value.isEmpty()) {
            amount = Formatter.parseAmount(value);
        }
        return amount;
    }

    private boolean isSubmitted() {
        return submitted;
    }

    public static Long show(Long hint) {
        PayAmount payAmount = new PayAmount(hint);
        (new Modal(Selnoto.getResourceBundle().getString("AMOUNT"), payAmount)).show();
        return payAmount.isSubmitted() ? payAmount.getAmount() : null;
    }
        
}
