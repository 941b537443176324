/*
 * Builds an on-screen numeric keypad: a display field on top, a 4x3 grid of digit, backspace and
 * clear keys, and a submit button below, all positioned by the inner KeyLayout. Key taps, and
 * characters from the hardware key dispatcher while the pad is on screen, go through appendInput,
 * backInput or clearInput into setInput, which trims to the maximum length, clears the hint,
 * reformats the field and re-checks whether submit is enabled. Submitting reads getInput, which
 * falls back to the hint or "0", marks the pad submitted and calls the current Listener. The
 * static helpers configure a pad, show it in a modal, and either pass the value to a listener or
 * read it back after the modal returns.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.TextArea;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.Formatter;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class Numpad extends Container implements KeyEventListener {
    
    /**
     * Receives the string from getInput when submit is pressed, so it may be the hint or "0"
     * rather than typed digits.
     */
    public interface Listener {
        public void onSubmit(String value);
    }
    
    /**
     * Given the raw digit string, returns text that formatString appends after it; it is consulted
     * only when neither the currency filter nor decimal points are set.
     */
    public interface Suffixer {
        public String getSuffix(String value);
    }
    
    /**
     * Filter values for setFilter; NOFILTER is the default, since the filter field starts at 0.
     */
    public static final int NOFILTER = 0;
    public static final int CURRENCY = 1;
    /**
     * Returned by the Long helpers when the pad was submitted with nothing typed and no hint to
     * fall back on.
     */
    public static final int EMPTY = -1;
    
    private final int margin = Utilities.getMargin();
    
    private static final Resources RES = Resources.getGlobalResources();
    /**
     * Key captions in row-major order; BACK and CLEAR are special-cased by getKey, and every other
     * caption is a single digit whose value becomes its keyMap key.
     */
    private static final String[][] KEYS = {{"7","8","9"},{"4","5","6"},{"1","2","3"},{"0","BACK","CLEAR"}};
    private static final int ENTER = -38;
    private static final int BACKSPACE = -40;
    /**
     * These three colours switch between two palettes depending on whether the form manager is in
     * kiosk mode when the pad is created.
     */
    private final int buttonColor = FormManager.getMode() == FormManager.KIOSK ? 0x0C0D34 : Utilities.FONT_COLOR;
    private final int enterColor = FormManager.getMode() == FormManager.KIOSK ? 0x50B9DE : 0x0890C7;
    private final int borderColor = FormManager.getMode() == FormManager.KIOSK ? 0xB1B1B1 : Utilities.FONT_COLOR;
    
    private int rows;
    private int columns;
    
    private boolean wasPortrait;
    /**
     * When true, initComponent registers this pad with the key event dispatcher so hardware
     * characters reach keyCharPressed.
     */
    private boolean barcodeReading = true;
    
    protected final Container fieldBox = new Container(new LayeredLayout());
    protected SelnotoButton submit;
    protected SelnotoInput field;
    protected Font numpadFont = Utilities.font(Configuration.getNumpadFontSize(), "MainRegular");
    protected Font fieldFont = Utilities.font(Configuration.getNumpadFontSize(), "MainRegular");
    private String input = "";
    private String hint;
    /**
     * min and max are limits on the number of characters, not on the numeric value; null means no
     * limit.
     */
    private Integer min;
    private Integer max;
    private Integer decimalPoints;
    private Suffixer suffixer = null;
    private Listener listener;
    private int filter;
    /**
     * Set once submit() runs and never reset; the blocking helpers use it to tell a submit from a
     * modal closed some other way.
     */
    private boolean submitted;
    private ArrayList<SelnotoButton> characterKeys = new ArrayList<>();
    protected Container keys = new Container();
    /**
     * Shared template for every key; getKey copies it with Builder(keyBase) and overrides colours,
     * text and actions per key.
     */
    private SelnotoButton.Builder keyBase = new SelnotoButton.Builder().setBgColor(0xffffff).setFontColor(buttonColor).setBorderThickness(1).setBorderColor(borderColor).setFont(numpadFont).setSquare();
    /**
     * Maps the value keyChar - '0' to its button: 0-9 for the digit keys and BACKSPACE for the
     * back key.
     */
    private final HashMap<Integer, SelnotoButton> keyMap = new HashMap<>();
    private KeyLayout keyLayout = new KeyLayout();
    
    public Numpad() {
        setLayout(keyLayout);
        
        // The submit button takes its minimum height from the field, so the field must exist
        // before the button is sized.
        field = new SelnotoInput();
        submit = new SelnotoButton.Builder().setBgColor(enterColor).setFontColor(0xFFFFFF).setFont(getFont()).build();
        submit.getAllStyles().setMarginTop(margin / 2);
        submit.setMinHeight(field.getPreferredH());
        field.setFont(fieldFont);
        field.setEditable(false);
        field.setFontColor(buttonColor);
        field.getAllStyles().setMargin(0, 0, 0, 0);
        // Sets hint to "" so it is never null before any typing, and also triggers the first
        // updateSubmit.
        setHint("");
        Style s = field.getHintLabel().getAllStyles();
        s.setFont(fieldFont);
        s.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        s.setPaddingLeft(margin);
        s.setFgColor(buttonColor);
        columns = 3;
        // KEYS has four rows, matching the fixed 4x3 grid that KeyLayout assumes.
        rows = KEYS.length;
        
        fieldBox.add(field);
        // The field is wrapped in fieldBox so setField can later swap it without touching the
        // layout constraints.
        add(KeyLayout.TOP, fieldBox);
        
        for (int i = 0; i < rows; i++) {
            columns = KEYS[i].length;
            
            for (int j = 0; j < columns; j++) {
                SelnotoButton b = getKey(KEYS[i][j]);
                // Keys are added row by row, and KeyLayout places them in the same order, so 7, 8
                // and 9 end up on the top row.
                add(KeyLayout.KEY, b);
            }
        }
        
        add(KeyLayout.BOTTOM, submit);
        submit.addActionListener(e -> submit());
    }
    
    public Numpad(String submitText, String submitIcon, Listener listener) {
        this();
        // The constructor leaves the listener unset; addSubmitAction supplies it together with the
        // button text and icon.
        addSubmitAction(submitText, submitIcon, listener);
    }

    public Numpad(String submitText, String submitIcon, Listener listener, boolean enableBarcodeReading) {
        this(submitText, submitIcon, listener);
        if(!enableBarcodeReading) {
            barcodeReading = false;
            // Besides removing any existing registration, clearing barcodeReading stops
            // initComponent from registering the pad when it appears.
            KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        }
    }
    
    public void setLayoutBottomVertically(boolean layoutBottomVertically) {
        keyLayout.setLayoutBottomVertically(layoutBottomVertically);
    }

    public SelnotoInput getField() {
        return field;
    }

    public void setSuffixer(Suffixer suffixer) {
        this.suffixer = suffixer;
    }

    /**
     * The field sits inside fieldBox rather than directly in this container, so its border is
     * cleared separately before the loop over direct children.
     */
    public void removeBorders() {
        field.setBorder(null);
        for(Component c : getChildrenAsList(true)) {
            if(c instanceof SelnotoButton) {
                SelnotoButton b = (SelnotoButton)c;
                b.setBorder(null);
            }
        }
        revalidate();
    }

    /**
     * Shows this numpad horizontally centered in a modal with the given title.
     */
    public void showInModal(String title) {
        Modal m = new Modal(title, BoxLayout.encloseXCenter(this));
        m.show();
    }

    /**
     * The second addSubmitAction replaces the listener given to the constructor, so the wrapper
     * runs instead: it disposes the enclosing Dialog, if any, and then forwards the value.
     */
    public static void getNumber(String title, Long hint, Integer min, Integer max, final Listener listener) {
        Numpad n = new Numpad(Selnoto.getResourceBundle().getString("ENTER").toUpperCase(), "ok", listener);
        final Numpad numpad = n;
        n.addSubmitAction(Selnoto.getResourceBundle().getString("ENTER").toUpperCase(), "ok", (s) -> {
            if(numpad.getComponentForm() instanceof Dialog) {
                ((Dialog)numpad.getComponentForm()).dispose();
            }
            listener.onSubmit(s);
        });

        n.setMin(min);
        n.setMax(max);
        if (hint != null) {
            n.setHint(String.valueOf(hint));
        }

        numpad.showInModal(title);
    }

    public static void getNumber(String title, final Listener listener) {
        getNumber(title, null, null, null, listener);
    }

    /**
     * The Long variants read the result only after showInModal returns, so the value reflects the
     * user's entry only if that call returns once the modal has closed.
     */
    public static Long getNumber(String title) {
        return getNumber(title, new Numpad());
    }
    
    public static Long getNumber(String title, Integer min, Integer max) {
        Numpad n = new Numpad();
        n.setMin(min);
        n.setMax(max);
        return getNumber(title, n);
    }

    public static Long getNumber(String title, Long hint, Integer min, Integer max) {
        Numpad n = new Numpad();
        n.setMin(min);
        n.setMax(max);
        if(hint != null) {
            n.setHint(String.valueOf(hint));
        }
        return getNumber(title, n);
    }

    /**
     * Stacks an optional suffix, a top-row width measured in key columns and an optional hint on a
     * plain pad before delegating to getNumber(title, Numpad).
     */
    public static Long getNumberWithSuffix(String title, Long hint, Integer min, Integer max, Suffixer suffixer, Integer fieldWidth) {
        Numpad n = new Numpad();
        n.setSuffixer(suffixer);
        n.setMin(min);
        n.setMax(max);
        if(fieldWidth != null) {
            n.setFieldWidth(fieldWidth);
        }
        if(hint != null) {
            n.setHint(String.valueOf(hint));
        }
        return getNumber(title, n);
    }

    public static Long getNumber(String title, Long hint, Integer min, Integer max, int fieldWidth) {
        Numpad n = new Numpad();
        n.setMin(min);
        n.setMax(max);
        n.setFieldWidth(fieldWidth);
        if(hint != null) {
            n.setHint(String.valueOf(hint));
        }
        return getNumber(title, n);
    }
    
    
    /**
     * Returns null if the pad was not submitted, EMPTY if it was submitted with nothing typed and
     * no hint, and otherwise the parsed number; for example typing "42" and pressing submit gives
     * 42.
     */
    public static Long getNumber(String title, Numpad n) {
        final Numpad numpad = n;
        n.addSubmitAction(Selnoto.getResourceBundle().getString("ENTER").toUpperCase(), "ok", (s) -> {
            Utilities.close(numpad);
        });
        n.showInModal(title);

        String input = n.getInput();
        return n.isSubmitted() && input != null ? input.isEmpty() ? Long.valueOf(EMPTY) : Utilities.parseLong(input) : null;
    }
    
    public static String getNumberStr(String title, Numpad n) {
        final Numpad numpad = n;
        n.addSubmitAction(Selnoto.getResourceBundle().getString("ENTER").toUpperCase(), "ok", (s) -> {
            Utilities.close(numpad);
        });
        n.showInModal(title);

        String input = n.getInput();
        // A non-numeric entry yields null, and an empty one is returned as the empty string rather
        // than as EMPTY.
        return n.isSubmitted() && input != null && (input.isEmpty() || StringUtils.isNumeric(input)) ? input : null;
    }

    public static Long getDecimal(String title, int decimalPoints, Long hint) {
        Numpad n = new Numpad();
        // With decimal points set, the field shows the typed digits as a scaled value, and
        // parseDecimalPoints turns the submitted text back into a long using the same scale.
        n.setDecimalPoints(decimalPoints);
        if(hint != null) {
            n.setHint(String.valueOf(hint));
        }
        
        final Numpad numpad = n;
        n.addSubmitAction(Selnoto.getResourceBundle().getString("ENTER").toUpperCase(), "ok", (s) -> {
            Utilities.close(numpad);
        });
        n.showInModal(title);

        String input = n.getInput();
        return n.isSubmitted() && input != null ? input.isEmpty() ? EMPTY : Formatter.parseDecimalPoints(input, decimalPoints) : null;
    }

    public static Long getAmount(String title, long hint) {
        Numpad n = new Numpad();
        n.setFilter(CURRENCY);
        // Caps input at 11 digits; with the CURRENCY filter an untouched pad still submits "0",
        // which goes through parseAmount.
        n.setMax(11);
        n.setHint(String.valueOf(hint));
        
        final Numpad numpad = n;
        n.addSubmitAction(Selnoto.getResourceBundle().getString("ENTER").toUpperCase(), "ok", (s) -> {
            Utilities.close(numpad);
        });
        n.showInModal(title);

        String input = n.getInput();
        return n.isSubmitted() && input != null && !input.isEmpty() ? Formatter.parseAmount(input) : null;
    }

    public static void getAmount(String title, long hint, final Listener listener) {
        Numpad n = new Numpad();
        final Numpad numpad = n;
        n.addSubmitAction(Selnoto.getResourceBundle().getString("ENTER").toUpperCase(), "ok", (s) -> {
            if(numpad.getComponentForm() instanceof Dialog) {
                ((Dialog)numpad.getComponentForm()).dispose();
            }
            // The listener receives the parsed amount as a decimal string rather than the raw
            // digits that were typed.
            listener.onSubmit(Long.toString(Formatter.parseAmount(s)));
        });

        n.setMin(0);
        n.setMax(8);
        n.setFilter(CURRENCY);
        n.setHint(String.valueOf(hint));
        
        numpad.showInModal(title);
    }

    public static void getAmount(String title, final Listener listener) {
        getAmount(title, 0, listener);
    }
    
    public static Font getFont() {
        return Utilities.font(Configuration.getNumpadFontSize() * 0.75f);
    }
    
    public void setFilter(int filter) {
        this.filter = filter;
    }
    
    /**
     * Replaces any earlier listener rather than adding to it.
     */
    public void addSubmitAction(String text, String icon, Listener listener) {
        this.listener = listener;
        submit.setText(text);
        submit.setIcon(icon);
    }
    
    public void setFieldWidth(int fieldWidth) {
        // The value is a count of key-column widths, including the margins between them, used for
        // the top row rather than a pixel width.
        keyLayout.setTopWidth(fieldWidth);
    }
    
    public SelnotoButton getSubmitButton() {
        return submit;
    }
    
    public void setField(SelnotoInput field) {
        fieldBox.removeComponent(this.field);
        this.field = field;
        fieldBox.add(field);
        revalidate();
    }
    
    public void setMin(Integer min) {
        this.min = min;
        // Re-evaluates the submit button at once, since a larger minimum can disable it.
        updateSubmit();
    }
    
    public void setMax(Integer max) {
        this.max = max;
        if(max != null) {
            // Shortens the current input to the new limit through setInput, which also clears the
            // hint and re-checks submit.
            if(input.length() > max) {
                setInput(input.substring(0, max));
            }
        }
    }

    public void setDecimalPoints(Integer decimalPoints) {
        this.decimalPoints = decimalPoints;
    }
    
    private void updateSubmit() {
        // Submit stays enabled unless the input length breaks a limit and the hint, which getInput
        // would submit instead, breaks it too; with min 4 and input "12" it is disabled, unless
        // the hint is "1234".
        SelnotoButton s = submit;
        boolean b = true;
        if(min != null && input.length() < min) {
            // If there is a hint check if it satisfies the min
            b = hint != null && hint.length() >= min;
        }
        if(b && max != null && input.length() > max) {
            // Only a hint that is also too long disables the button
            b = hint == null || hint.length() <= max;
        }
        s.setEnabled(b);
    }

    public void setSubmitButton(SelnotoButton submit) {
        // The old button is detached, and the new one is wired to submit() and checked against the
        // limits, but it is not added to this container here.
        this.submit.remove();
        this.submit = submit;
        submit.addActionListener(e -> submit());
        updateSubmit();
    }
    
    public void setPassword() {
        // Adds the password flag to whatever constraints the field already has, keeping them.
        field.setConstraint(field.getConstraint() | TextArea.PASSWORD);
    }
    
    public boolean isSubmitted() {
        return submitted;
    }
    
    protected void submit() {
        // Reads the value before setting the flag, and the flag is set before the listener runs,
        // so a listener may already see isSubmitted() as true.
        String input = getInput();
        submitted = true;
        if(listener != null) {
            listener.onSubmit(input);
        }
    }

    private SelnotoButton getKey(String t) {
        SelnotoButton b; 
        
        switch(t) {
            case "CLEAR": {
                if(FormManager.getMode() == FormManager.KIOSK) {
                    // In kiosk mode the clear key is a borderless red key; otherwise it keeps the
                    // base border and shows red text, turning red when active.
                    b = new SelnotoButton.Builder(keyBase).setBorderThickness(0).setBgColor(0xd5305a).setFontColor(0xffffff).addActionListener(e -> clearInput()).build();
                    b.setActiveBgColor(Utilities.FONT_COLOR);
                } else {
                    b = new SelnotoButton.Builder(keyBase).setBorderColor(Utilities.FONT_COLOR).setFontColor(0xd5305a).addActionListener(e -> clearInput()).build();
                    b.setActiveBgColor(0xd5305a);
                }
                b.setActiveFontColor(0xffffff);
                b.setIcon("arrow-left-double", 1f);
                break;
            }

            case "BACK": {
                if(FormManager.getMode() == FormManager.KIOSK) {
                    // The back key uses three quarters of the numpad font size, matching the
                    // submit button font from getFont().
                    b = new SelnotoButton.Builder(keyBase).setBorderThickness(0).setBgColor(0xd5305a).setFontColor(0xffffff).setFontSize(Math.round(Configuration.getNumpadFontSize() * 0.75f)).addActionListener(e -> {
                        backInput();
                    }).build();
                    b.setActiveBgColor(Utilities.FONT_COLOR);
                    b.setActiveFontColor(0xffffff);
                    b.setIcon("arrow-left-single", 1f);
                } else {
                    b = new SelnotoButton.Builder(keyBase).setBorderColor(Utilities.FONT_COLOR).setFontColor(0xd5305a).setFontSize(Math.round(Configuration.getNumpadFontSize() * 0.75f)).addActionListener(e -> {
                        backInput();
                    }).build();

                    b.setActiveBgColor(0xd5305a);
                    b.setActiveFontColor(0xffffff);
                    b.setIcon("arrow-left-single", 1f);
                }

                // Registered so that a backspace character from a hardware source presses this
                // key.
                keyMap.put(BACKSPACE, b);
                break;
            }

            default: {
                b = new SelnotoButton.Builder(keyBase).setText(t).addActionListener(e -> appendInput(t)).build();
                b.setActiveBgColor(buttonColor);
                b.setActiveFontColor(0xffffff);
                characterKeys.add(b);
                // A caption such as "7" is stored under '7' - '0', which is 7, the same value
                // keyCharPressed computes for the typed character.
                keyMap.put((int) t.charAt(0) - '0', b);
            }
            
        }
        // All key variants share the same padding, applied after the switch.
        b.setPadding(margin);
        return b;
    }
    
    public String getInput() {
        // Falls back from typed input to the hint, so a pad submitted untouched with hint "250"
        // yields "250".
        String s = "";
        if(!input.isEmpty()) {
            s = input;
        } else if(hint != null && !hint.isEmpty()) {
            s = hint;
        }
        // currency and other decimal point filtered inputs default to 0 when empty
        if((s.isEmpty() && (filter == CURRENCY || decimalPoints != null))) {
            s = "0";
        }
        return s;
    }
    
    protected void appendInput(String s) {
        setInput(input + s);
    }
    
    public void clearInput() {
        setInput("");
    }

    public void clearAndShowHint(String hint) {
        clearInput();
        // The text is cleared explicitly after clearInput so the hint can show, since clearInput
        // writes the formatted empty input, such as a zero amount, into the field.
        field.setText(null);
        setHint(hint);
    }
    
    protected void backInput() {
        // With no typed input, backspace starts from the hint minus its last character, so hint
        // "250" becomes input "25" and the hint is cleared.
        if(!input.isEmpty()) {
            setInput(input.substring(0, input.length() - 1));
        } else if(!hint.isEmpty()) {
            setInput(hint.substring(0, hint.length() - 1));
        }
    }

    public void setInput(String input) {
        if(max != null) {
            if(input.length() > max) {
                // Input past max is cut to the first max characters, so with max 3 typing a fourth
                // digit into "123" leaves "123".
                input = input.substring(0, max);
            }
        }
        // input is stored before setHint("") runs, so the updateSubmit inside setHint already
        // checks the new value.
        this.input = input;
        setHint("");
        field.setText(formatString(input));
        updateSubmit();
        // onChange is an empty hook that subclasses override; it receives the trimmed value.
        onChange(input);
    }
    
    public void setHint(String hint) {
        this.hint = hint;
        field.setHint(formatString(hint));
        field.repaint();
        updateSubmit();
    }
    
    /**
     * Currency and decimal modes read the digits as a long, so unparseable or empty text shows as
     * a zero value; the suffix is used only in plain mode.
     */
    private String formatString(String s) {
        if(filter == CURRENCY) {
            long l = 0;
            if (!s.isEmpty()) {
                Long d = Utilities.parseLong(s);
                if (d != null) {
                    l = d;
                }
            }
            s = Formatter.formatCurrency(l);
        } else if(decimalPoints != null) {
            long l = 0;
            if (!s.isEmpty()) {
                Long d = Utilities.parseLong(s);
                if (d != null) {
                    l = d;
                }
            }
            s = Formatter.formatDecimalPoints(l, decimalPoints, true);
        } else if(suffixer != null) {
            s = s + suffixer.getSuffix(s);
        }
        return s;
    }

    /**
     * Called at the end of every setInput, including clears and backspaces.
     */
    public void onChange(String input) {}

    @Override
    public void keyCodePressed(int keyCode) {

    }

    @Override
    public void keyCharPressed(final char keyChar) {
        // digits map to 0-9; the backspace character (8) maps to BACKSPACE
        final int key = keyChar - '0';
        // Characters that are neither digits nor backspace have no entry, so they give a null
        // button and are ignored.
        final SelnotoButton button = keyMap.get(key);

        // The lookup runs on the calling thread, but the button press and the input change are
        // queued onto the UI thread.
        Display.getInstance().callSerially(() -> {
            if (button != null) {
                if (key != BACKSPACE) {
                    button.press(false);
                    appendInput("" + keyChar);
                } else {
                    button.press(false);
                    backInput();
                }
            }
        });
    }
    
    /**
     * Both reader modes are set to PLAIN and hardware keys are routed to this numpad only while it is
     * on screen. deinitialize unregisters it again.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_PLAIN);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_PLAIN);
        if(barcodeReading) {
            KeyEventDispatcher.getInstance().addKeyEventListener(this);
        }
        // Records the orientation at the time the pad is shown.
        wasPortrait = Display.getInstance().isPortrait();
    }
    
    @Override
    protected void deinitialize() {
        // Unregisters on every removal, so hardware characters stop reaching a pad that is no
        // longer on screen.
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }
    
    /**
     * Although it extends GridLayout, it ignores the grid logic and places its components by hand,
     * sorted by the constraint they were added with: TOP and MIDDLE rows, the KEY grid, then
     * BOTTOM buttons.
     */
    public class KeyLayout extends GridLayout {

        public static final int TOP = 0;
        public static final int KEY = 1;
        public static final int BOTTOM = 2;
        public static final int BOTTOM_FIRST = 3;
        public static final int MIDDLE = 4;

        private boolean layoutBottomVertically;
        private int margin = Numpad.this.margin;
        private Dimension pSize;
        private int rows = 4;
        private int columns = 3;
        /**
         * These rows and columns shadow the Numpad fields of the same names, so the layout always
         * assumes a 4x3 key grid.
         */
        private int count = 0;
        private int topColumns = 3;
        private ArrayList<Component> top = new ArrayList<>();
        private ArrayList<Component> keys = new ArrayList<>();
        private ArrayList<Component> bottom = new ArrayList<>();
        private ArrayList<Component> middle = new ArrayList<>();

        /** Components are positioned only on the first layout pass */
        private boolean laidOut = false;


        public KeyLayout() {
            super(4, 3);
        }

        @Override
        public void layoutContainer(Container cnt) {
            // Because positions are computed only on the first pass, changes to top width, bottom
            // orientation or buttons must be made before the pad is first laid out.
            if(!laidOut) {
                laidOut = true;

                Style s = cnt.getStyle();
                s.getPaddingLeft(cnt.isRTL());
                int startY = s.getPaddingTop();

                // Every key is square with side equal to the first key's preferred height, and top
                // rows share that height.
                int size = getSize();

                int bw = getBottomWidth();
                // With size 100, margin 10 and three top columns, the top row spans 3*100 + 2*10 =
                // 320 pixels.
                int totalWidth = size * topColumns + margin * (topColumns - 1);
                int fw;
                if(layoutBottomVertically) {
                    fw = bw;
                } else { 
                    // Horizontal bottom buttons are separated by gaps of twice the margin.
                    fw = bw * bottom.size()+ margin * 2 * (bottom.size() - 1);
                }

                int width = Math.max(fw, totalWidth);
                int kbw = getKeysWidth();
                // Centres the key grid within the widest row, whether that is the top row or the
                // bottom buttons.
                int kx = width / 2 - kbw / 2;

                Component t;

                for (int i = 0; i < top.size(); i++) {
                    t = top.get(i);
                    t.setWidth(totalWidth);
                    t.setHeight(size);
                    t.setX(width / 2 - totalWidth / 2);
                    t.setY(startY);
                    startY += t.getHeight() + margin;
                }
                
                for(int i = 0 ; i < middle.size() ; i++) {
                    t = middle.get(i);
                    
                    startY += t.getStyle().getMarginTop();
                    t.setWidth(totalWidth);
                    t.setHeight(t.getPreferredH());
                    t.setX(width / 2 - totalWidth / 2);
                    t.setY(startY);
                    startY += t.getHeight() + t.getStyle().getMarginBottom();
                }

                for (int i = 0; i < keys.size(); i++) {
                    // Row-major placement: with three columns, key index 4 lands in the second
                    // row, middle column, at x = 1*(size+margin) + kx.
                    int row = i / columns;
                    int column = i % columns;
                    row++;
                    t = keys.get(i);
                    t.setWidth(size);
                    t.setHeight(size);
                    t.setX(column * (size + margin) + kx);
                    t.setY(startY + margin * (row - 1) + size * (row - 1));
                }

                // Moves below all four key rows; with size 100 and margin 10 that adds 440 pixels.
                startY += rows * (margin + size);

                for (int i = 0; i < bottom.size(); i++) {
                    t = bottom.get(i);
                    t.setWidth(bw);
                    t.setHeight(size);
                    if(layoutBottomVertically) {
                        t.setX(width / 2 - fw / 2);
                    } else {
                        // Horizontal buttons start at the left edge of the centred bottom block
                        // and step by their width plus twice the margin.
                        t.setX(width / 2 - fw / 2 + (margin * 2 + bw) * i);
                    }
                    if(layoutBottomVertically) {
                        // Vertical buttons are stacked one key height plus one margin apart.
                        t.setY(startY + margin * i + size * i);
                    } else {
                        t.setY(startY);
                    }
                }
            }
        }

        @Override
        public Dimension getPreferredSize(Container parent) {
            // Computed once and cached, so later changes to size or components do not change the
            // preferred size.
            if(pSize == null) {
                int size = getSize();
                int bcount;
                int fw;

                if(layoutBottomVertically) {
                    bcount = bottom.size();
                    fw = getBottomWidth();
                } else { 
                    // A horizontal bottom row counts as one row of height however many buttons it
                    // holds.
                    bcount = !bottom.isEmpty() ? 1 : 0;
                    fw = getBottomWidth() * bottom.size()+ margin * 2 * (bottom.size() - 1);
                }

                int w = Math.max(columns * size + Numpad.this.margin, fw);
                // With size 100, margin 10, one top row, four key rows and one bottom row, this
                // gives 6*100 + 5*10 = 650 before middle rows and padding.
                int h = size * (top.size() + rows + bcount) + margin * (top.size() + rows + bcount - 1);
                int tw = size * topColumns + margin * (topColumns - 1);

                w = Math.max(w, tw);
                for(int i = 0 ; i < middle.size() ; i++) {
                    h += middle.get(i).getOuterPreferredH();
                }

                Style s = parent.getStyle();
                pSize = new Dimension(w + s.getHorizontalPadding(), h + s.getVerticalPadding());
            }
            return pSize;
        }

        public int getSize() {
            int size = 0;
            // Prefers the first key, then the first top or bottom component; with nothing added
            // the size is 0.
            if(!keys.isEmpty()) {
                size = keys.get(0).getPreferredH();
            } else if(!top.isEmpty()) {
                size = top.get(0).getPreferredH();
            } else if(!bottom.isEmpty()) {
                size = bottom.get(0).getPreferredH();
            }
            return size;
        }

        public int getKeysWidth() {
            int size = getSize();
            return size * columns + margin * (columns - 1);
        }

        public void setTopWidth(int width) {
            topColumns = width;
        }

        /**
         * Uses the widest preferred bottom width, but when the buttons together would be narrower
         * than the key grid they are stretched to fill it: two buttons of width 100 under a
         * 320-wide grid each get (320 - 10) / 2 = 155.
         */
        public int getBottomWidth() {
            int bh = 0;
            if(!bottom.isEmpty()) {
                int fw = getKeysWidth();
                for(Component t : bottom) {
                    bh = Math.max(bh, t.getPreferredW());
                }
                if(bh * bottom.size() < fw) {
                    bh = (fw - (margin * (bottom.size() - 1))) / bottom.size();
                }
            }
            return bh;
        }
        
        private void addBottom(int i, Component t) {
            bottom.add(i, t);
            // Bottom buttons get the same padding as the keys, whichever constraint added them.
            if (t instanceof SelnotoButton) {
                ((SelnotoButton) t).setPadding(Numpad.this.margin);
           }
        }

        public void setLayoutBottomVertically(boolean layoutBottomVertically) {
            this.layoutBottomVertically = layoutBottomVertically;
        }
        
        @Override
        public void addLayoutComponent(Object constraint, Component c, Container parent) {
            if(constraint instanceof Integer) {
                // Components whose constraint is not one of the five known integers are not
                // tracked and so are never positioned.
                switch((Integer)constraint) {
                    case TOP: {
                        top.add(c);
                        break;
                    }

                    case KEY: {
                        keys.add(c);
                        break;
                    }

                    case BOTTOM: {
                        addBottom(bottom.size(), c);
                        break;
                    }
                        
                    case BOTTOM_FIRST: {
                        addBottom(0, c);
                        break;
                    }
                        
                    case MIDDLE: {
                        middle.add(c);
                        break;
                    }
                }
            }
        }

        @Override
        public boolean isConstraintTracking() {
            return true;
        }
        
        @Override
        public void removeLayoutComponent(Component cmp) {
            // Checks top, then keys, then bottom, stopping at the first list that held the
            // component.
            if(!top.remove(cmp)) {
                if(!keys.remove(cmp)) {
                    bottom.remove(cmp);
                }
            }
        }    
        
    }
}
