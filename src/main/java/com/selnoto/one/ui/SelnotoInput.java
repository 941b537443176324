/*
 * A text field whose editing route depends on its constraint and the keyboard mode: with the
 * device keyboard and a non-AMOUNT constraint it is edited in place, otherwise it is read-only and
 * a pointer release opens a text dialog, a Numpad or an amount pad. The result is written back and
 * the optional Listener receives the old and new text. AMOUNT fields keep a long amount shown as
 * formatted currency, and setText parses incoming text into that amount. The constructor gives
 * both the field and its hint label the configured font, pixel padding, half-size margins and a
 * mode-dependent border.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Font;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.plaf.Border;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.util.Formatter;
import com.selnoto.util.StringUtils;

public class SelnotoInput extends TextField {
    public static final int STRING = 0;
    public static final int NUMBER = 2;
    public static final int AMOUNT = 5;
    
    private Keyboard.Validator validator;
    private Listener listener;
    
    /**
     * Pixel size used as full padding and halved for margins; a value of 10 gives 10 px padding
     * and 5 px margin, and 7 gives 3 px margin by integer division.
     */
    private final int margin;

    /**
     * Bounds handed to the text dialog and to Numpad; null means no bound is set here.
     */
    private Integer min;
    private Integer max;
    /**
     * Only meaningful for AMOUNT fields; changed through setAmount, which also rewrites the shown
     * text.
     */
    private long amount;

    /**
     * Null until setInputConstraint runs; setText reads it to decide whether text is parsed as an
     * amount.
     */
    private Integer constraint;
    private boolean password;
    /**
     * When null, Numpad keeps its own field width.
     */
    private Integer fieldWidth;
    private boolean shiftFirstLetter;
    
    public SelnotoInput() {
        margin = Utilities.getMargin();
        setHint("");
        Font font = Utilities.font(Configuration.getFontSize());
        Style selectedStyle = getAllStyles();
        Style hintStyle = getHintLabel().getAllStyles();
        int outlineColor = FormManager.getMode() == FormManager.KIOSK ? 0x86869A : Utilities.FONT_COLOR;
        Border border;
        // KIOSK mode uses a flat 1px line border. The other modes use a rounded outline.
        if (FormManager.getMode() == FormManager.KIOSK) {
            border = Border.createLineBorder(1, outlineColor);
        } else {
            border = RoundRectBorder.create().
                    strokeOpacity(255).
                    strokeColor(outlineColor).
                    stroke(1, false).
                    cornerRadius(Utilities.getCornerRadius());
        }
        // The field stays read-only unless the device keyboard is used; setInputConstraint may set
        // this again.
        setEditable(useDeviceKeyboard());
        setMaxSize(500);
        selectedStyle.setBorder(border);
        selectedStyle.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        selectedStyle.setPadding(margin, margin, margin, margin);
        selectedStyle.setFgColor(Utilities.FONT_COLOR);
        selectedStyle.setMarginUnit(Style.UNIT_TYPE_PIXELS);
        selectedStyle.setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
        selectedStyle.setFont(font);
        setScrollVisible(false);
        getDisabledStyle().setOpacity(100);
        getDisabledStyle().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
        
        hintStyle.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        hintStyle.setPadding(margin, margin, margin, margin);
        hintStyle.setFgColor(Utilities.FONT_COLOR);
        hintStyle.setFont(font);
        hintStyle.setMargin(margin / 2, margin / 2, margin / 2, margin / 2);
    }

    public SelnotoInput(int constraint) {
        this();
        setInputConstraint(constraint);
    }
    
    public SelnotoInput(String title) {
        this();
        setText(title);
    }
    
    public SelnotoInput(int constraint, String title) {
        this(constraint);
        setText(title);
    }

    public SelnotoInput(int constraint, String title, Integer min, Integer max) {
        this(constraint);
        setText(title);
        this.min = min;
        this.max = max;
    }

    /**
     * The name is set before the amount and is what the amount pad receives as its first argument.
     */
    public SelnotoInput(String title, long amount) {
        this(AMOUNT);
        setName(title);
        setAmount(amount);
    }

    public SelnotoInput(int constraint, String text, String title, Integer min, Integer max) {
        // The text becomes the field content and the title becomes the component name used by the
        // input dialogs.
        this(constraint, text, min, max);
        setName(title);
    }

    /**
     * Adds the PASSWORD bit to the existing constraint and also makes the text dialog and Numpad
     * mask input.
     */
    public void setPassword() {
        password = true;
        setConstraint(getConstraint() | PASSWORD);
    }

    public void setFieldWidth(int fieldWidth) {
        this.fieldWidth = fieldWidth;
    }
    
    public void setInputConstraint(final int constraint) {
        // On the device keyboard path the constraint goes straight to TextField; otherwise a
        // pointer-released listener opens the matching dialog, but only once the field sits on a
        // form. The constraint is stored either way so setText can recognise AMOUNT.
        if (useDeviceKeyboard() && constraint != AMOUNT) {
            setConstraint(constraint);
            setEditable(true);
        } else {
            setEditable(false);
            addPointerReleasedListener(evt -> {
                if (getComponentForm() != null) {
                    ActionListener l = getListener(constraint);
                    l.actionPerformed(new ActionEvent(this));
                }
            });
        }
        this.constraint = constraint;
    }

    public static boolean useDeviceKeyboard() {
        // Before the UI starts, the platform decides (Android or iOS). After that, only MOBILE mode
        // uses the device keyboard.
        return FormManager.isUIStarted() && FormManager.getMode() == FormManager.MOBILE
                || !FormManager.isUIStarted() && (Configuration.isAndroid() || Configuration.isIOS());
    }

    public void setShiftFirstLetter() {
        // Takes effect only when Configuration.setShiftFirstLetter returns true; otherwise the
        // flag keeps its current value.
        if (Configuration.setShiftFirstLetter()) {
            shiftFirstLetter = true;
        }
    }
    
    public void setValidator(Keyboard.Validator validator) {
        this.validator = validator;
    }
    
    /**
     * Maps STRING, NUMBER and AMOUNT to their dialog methods; any other value yields null.
     */
    private ActionListener getListener(int constraint) {
        switch (constraint) {
            case STRING:
                return (evt) -> {
                    string();
                };
            case NUMBER:
                return (evt) -> {
                    number();
                };
            case AMOUNT:
                return (evt) -> {
                    amount();
                };
        }
        return null;
    }
    
    private void string() {
        // Utilities.getText receives the name, current text, bounds, shift and password flags and
        // the validator; a null result leaves the text and the listener untouched.
        String newTxt = Utilities.getText(getName(), getText(), min, max, shiftFirstLetter, password, validator);
        if (newTxt != null) {
            String oldTxt = getText();
            setText(newTxt);
            if (listener != null) {
                listener.textChanged(oldTxt, newTxt);
            }
        }
    }
    
    private void number() {
        // The current text seeds the Numpad hint only when it is non-empty and numeric, so "42" is
        // offered but "" or "4a" is not.
        String hint = !getText().isEmpty() && StringUtils.isNumeric(getText()) ? getText() : null;
        Numpad numpad = new Numpad();
        numpad.setMin(min);
        numpad.setMax(max);
        if (password) {
            numpad.setPassword();
        }
        if (fieldWidth != null) {
            numpad.setFieldWidth(fieldWidth);
        }
        if (hint != null) {
            numpad.setHint(hint);
        }
        String newTxt = Numpad.getNumberStr(getName(), numpad);
        // Both null and empty results are ignored, so the value cannot be cleared through the
        // Numpad.
        if (newTxt != null && !newTxt.isEmpty()) {
            String oldTxt = getText();
            setText(newTxt);
            if (listener != null) {
                listener.textChanged(oldTxt, newTxt);
            }
        }
    }

    private void amount() {
        // The pad starts from the stored amount; the listener gets the formatted text from before
        // and after setAmount.
        Long newAmount = Numpad.getAmount(getName(), getAmount());
        if (newAmount != null) {
            String oldTxt = getText();
            setAmount(newAmount);
            if (listener != null) {
                listener.textChanged(oldTxt, getText());
            }
        }
    }

    @Override
    public void setText(String text) {
        // For AMOUNT fields the text is tried as a plain long such as "1250", then through
        // Formatter.parseAmount; if both fail only a log line is written and the shown text stays
        // as it was.
        if (constraint != null && constraint == AMOUNT) {
            try {
                setAmount(Long.parseLong(text));
            } catch (Exception ex) {
                try {
                    setAmount(Formatter.parseAmount(text));
                } catch (Exception ex2) {
                    Log.p("Amount string " + text + " is imparsable");
                }
            }
        } else {
            super.setText(text);
        }
    }

    public void setAmount(long amount) {
        this.amount = amount;
        // super.setText skips this class's parsing override, so the formatted currency string is
        // shown as is.
        super.setText(Formatter.formatCurrency(amount));
    }

    public long getAmount() {
        return amount;
    }

    public void setMin(Integer min) {
        this.min = min;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public void setFont(Font font) {
        // Applying to all styles keeps the font the same in every component state.
        getAllStyles().setFont(font);
    }

    public void setFontColor(int color) {
        getAllStyles().setFgColor(color);
    }

    public void setBgTransparency(int alpha) {
        getAllStyles().setBgTransparency(alpha);
    }
    
    public void setBorder(Border border) {
        getAllStyles().setBorder(border);
    }

    public void setTitle(String title) {
        setName(title);
    }
    
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    
    /**
     * Called only after a dialog produced a value and the field text was already updated.
     */
    public static interface Listener {
        public void textChanged(String oldTxt, String newTxt);
    }
}
