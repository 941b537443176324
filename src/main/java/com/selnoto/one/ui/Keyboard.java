/*
 * Builds an on-screen 13-column keyboard and shows it in a modal so the user can type a value. The
 * constructor adds a text field, one button per KEYS entry and an Enter button to an inner
 * container whose KeyLayout places them by column span. On-screen button presses, characters from
 * the KeyEventDispatcher and card-swipe events all end in setInput. setInput trims to the max
 * length, updates the field, enables Enter only when min, max and the validator pass, and
 * refreshes the case and character-count label. The static show and comment helpers configure a
 * keyboard, show it, and return its input only if Enter was used, else null.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.events.DataChangedListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.util.Base64;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.host.PaymentCardData;
import com.selnoto.net.Security;
import com.selnoto.one.Log;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.KeyEventDispatcher;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Provides an input keyboard of character entry.
 */

public class Keyboard extends Container implements  KeyEventListener, EventMessageListener {

    /**
     * These codes are compared with a pressed character code minus 48, the same offset used for
     * keyMap keys.
     */
    private static final int BACKSPACE = -40;
    private static final int CAPS = 65487;
    private static final int ENTER = -38;
    private static final int SPACE = -16;

    /**
     * Each entry is a label, optionally followed by "-" and a column span. Every row's spans add
     * up to 13, matching KeyLayout.columns. For example, row one has ten digits, BACK at span 1
     * and CLEAR at span 2.
     */
    private static final String[][] KEYS = new String[][] {
        { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "BACK", "CLEAR-2" },
        { "q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "'", "_", "*" },
        { "a", "s", "d", "f", "g", "h", "j", "k", "l", ":", ".", ",", "#" },
        { "z", "x", "c", "v", "b", "n", "m", "!", "?", ";", "\"", "/", "&" },
        { "CAPS-2", "SHIFT-2", "SPACE-6", "@", "-", "+" },
    };
    
    /**
     * Caps is sticky until pressed again. Shift is released by appendInput after one character.
     */
    private boolean caps;
    
    private boolean submitted;

    /**
     * Only default-case keys are kept here, so caps and shift change the case of these labels and
     * leave BACK, CLEAR, CAPS, SHIFT and SPACE unchanged.
     */
    private final ArrayList<SelnotoButton> characterKeys = new ArrayList<>();

    private SelnotoButton capsButton;
    private SelnotoButton shiftButton;
    /**
     * Maps a character code minus 48 to its button, so keyCharPressed can flash the matching key
     * for physical input.
     */
    private final HashMap<Integer, SelnotoButton> keyMap = new HashMap<>();

    private final Font font = Utilities.font(Configuration.getKeyboardFontSize(), "MainRegular");
    /**
     * Holds the text last passed to setInput. The submit check and the character label read this
     * value, not the field.
     */
    private String input = "";
    private Integer min;
    private Integer max;
    private boolean shift;
    private boolean shiftFirstLetter;
    private Validator validator;
    private Label charLabel;
    private SelnotoInput field = new SelnotoInput();
    private String hint;
    private int margin = Utilities.getMargin();

    /**
     * Field initializers run in textual order, so font must stay declared above this builder and
     * the Enter button, which both read it.
     */
    private SelnotoButton.Builder keyBase = new SelnotoButton.Builder()
            .setBgColor(0xffffff)
            .setFontColor(Utilities.FONT_COLOR)
            .setBorderThickness(1)
            .setBorderColor(Utilities.FONT_COLOR)
            .setFont(font)
            .setSquare();

    private SelnotoButton enter = new SelnotoButton.Builder()
                .setBgColor(FormManager.getMode() == FormManager.KIOSK ? 0x50b9de : 0x48c0b9)
                .setFont(font)
                .setText(Selnoto.getResourceBundle().getString("ENTER").toUpperCase())
                .build();
    
    /**
     * Places the field, the key grid and Enter by absolute coordinates. Each key's integer
     * constraint is its span, and the negative constraints ENTER and FIELD mark the two special
     * components.
     */
    public class KeyLayout extends com.codename1.ui.layouts.FlowLayout {

        private static final int ENTER = -1;
        private static final int FIELD = -2;

        private final int columns = 13;
        private final int rows = 5;

        private ArrayList<Component> keys = new ArrayList<>();
        private LinkedHashMap<Component, Integer> cmpSpan = new LinkedHashMap<>();

        /**
         * Once set, later layout passes skip positioning, so coordinates are computed only from
         * the first pass's sizes and margin.
         */
        private boolean laidOut;
        private SelnotoInput field;
        private Component enter;

        /**
         * Lays out the components
         */
        @Override
        public void layoutContainer(Container parent) {
            
            if(!laidOut) {

                laidOut = true;
                
                Style s = parent.getStyle();
                int left = s.getPaddingLeft(parent.isRTL());
                int y = s.getPaddingTop();
                int size = getSize();
                int width = getWidth(size);
                
                // A hidden field takes no space, and the key grid starts at the top padding.
                if(field != null && !field.isHidden()) {
                    int h = getFieldSize(size);
                    field.setWidth(width);
                    field.setHeight(h);
                    field.setX(left);
                    field.setY(y);
                    y += h + margin;
                }
                
                int x = 0;
                int row = 0;
                for (int i = 0; i < keys.size(); i++) {
                    
                    // Wraps to a new row once 13 columns are filled. Because each KEYS row sums to
                    // 13, every wrap lines up with a row of the table.
                    if(x >= columns) {
                        row++;
                        x = 0;
                    }
                     
                    Component key = keys.get(i);
                    int span = cmpSpan.get(key);
                    // A spanned key also covers the gaps between its columns. With size 40, margin
                    // 8 and span 6, the width is 240 + 40 = 280.
                    key.setWidth( (size * span) + (margin * (span -1)));
                    key.setHeight(size);
                    key.setX((margin+size)*x + left);
                    key.setY((margin+size)*row + y);
                    x += span;
                }
                
                // Enter goes below all five key rows and is as wide as the whole grid.
                y = y + (margin+size)*rows;
                
                if(enter != null && !enter.isHidden()) {
                    enter.setWidth(width);
                    enter.setHeight(size);
                    enter.setX(left);
                    enter.setY(y);
                }
            }
        } 
        
        public int getFieldSize(int size) {
            // The field is at least one key high and grows with its text rows. With size 40, a
            // font 24 high and 3 rows, this gives 72.
            return field != null && !field.isHidden() ? 
                    Math.max(size, font.getHeight() * field.getRows()) : 0;
        }
        
        /**
         * Caches the first result. A later margin or visibility change does not alter the reported
         * preferred size.
         */
        private Dimension pSize;

        @Override
        public Dimension getPreferredSize(Container parent) {
            if(pSize == null) {
                Log.p("*****CalculatingKeypadSize*****");
                Style s = parent.getStyle();
                int size = getSize();
                // Enter adds a sixth row when visible. With size 40 and margin 8, that gives 6*40
                // + 5*8 = 280, plus the field height and one more margin.
                int rows = this.rows +  (enter != null && !enter.isHidden() ? 1 : 0);
                int height = size * rows + (margin * (rows - 1)) +  (getFieldSize(size) + margin);
                pSize = new Dimension(getWidth(size) + s.getHorizontalPadding(), height + s.getVerticalPadding());
            }
            return pSize;
        }
        
        public int getSize() {
            // Keys are built square, so the first key's preferred height serves as the edge length
            // of every grid cell. It is 0 before any key is added.
            return !keys.isEmpty() ? keys.get(0).getPreferredH() : 0;
        }

        public int getWidth(int size) {
            // Thirteen cells plus twelve gaps, for example 13*40 + 12*8 = 616.
            return getSize() * columns + (margin * (columns - 1));
        }

        @Override
        public void addLayoutComponent(Object constraint, Component cmp, Container parent) {
            // A component added without a constraint is treated as a single-column key.
            if(constraint == null) {
                constraint = 1;
            }
            if(constraint instanceof Integer) {
                Integer span = (Integer) constraint;
                if(span > 0) {
                    cmpSpan.put(cmp, span);
                    keys.add(cmp);
                } else if(span == ENTER) {
                    enter = cmp;
                } else if(span == FIELD  && cmp instanceof SelnotoInput) {
                    field = (SelnotoInput) cmp;
                }
            }
        }

        @Override
        public boolean isConstraintTracking() {
            return true;
        }
    }

    /**
     * Shrinks every button's font and padding for a compact floating panel. It hides the field and
     * Enter, so typed text reaches the caller only through the field's data-change listener.
     */
    public AsyncModal showAsync(String title, DataChangedListener listener) {
        AsyncModal am = new AsyncModal(title, this); 
        Font smaller = Utilities.font(Configuration.getSmallKeyboardFontSize(), "MainRegular");
        // margin is read by KeyLayout, so this gap also changes the spacing of the grid.
        margin = smaller.getHeight() / 5;
        for(Component c : container.getChildrenAsList(true)){
            if(c instanceof SelnotoButton) {
                SelnotoButton button = (SelnotoButton)c;
                button.setFont(smaller);
                button.setPadding(margin);
            }
        }
        field.addDataChangedListener(listener);
        field.setHidden(true);
        enter.setHidden(true);
        am.setMovable();
        am.showInPosition();
        return am;
    }
    
    public void setRows(int rows) {
        // Switching to multi-line also makes KeyLayout.getFieldSize grow the field with the row
        // count.
        field.setSingleLineTextArea(false);
        field.setRows(rows);
    }

    private void enter() {
        // A press is ignored while updateSubmit keeps Enter disabled. Only an accepted Enter sets
        // submitted, which the show helpers check after the modal closes.
        if(enter.isEnabled()) {
            submitted = true;
            Utilities.close(this);
        }
    }

    public boolean isSubmitted() {
        return submitted;
    }

    private void shift() {
        // The assignment toggles shift, and the new value picks the label case. All character
        // labels are rewritten and the layout is revalidated to show them.
        if(shift = !shift) {
            for(SelnotoButton kb : characterKeys) {
                kb.setText(kb.getText().toUpperCase());
            }
        } else {
            for(SelnotoButton kb : characterKeys) {
                kb.setText(kb.getText().toLowerCase());
            }            
        }
        shiftButton.setSelected(shift);
        revalidate();
    }

    private void caps() {
        // Same toggle as shift(), but caps stays on across characters because appendInput never
        // clears it.
        if(caps = !caps) {
            for(SelnotoButton kb : characterKeys) {
                kb.setText(kb.getText().toUpperCase());
            }
        } else {
            for(SelnotoButton kb : characterKeys) {
                kb.setText(kb.getText().toLowerCase());
            }            
        }
        capsButton.setSelected(caps);
        revalidate();
    }

    public void setShiftFirstLetter() {
        // Only takes effect when Configuration allows it. It then arms shift immediately if the
        // input is still empty.
        if(Configuration.setShiftFirstLetter()) {
            shiftFirstLetter = true;
            updateShift();
        }
    }

    // Updates the shift upon input change
    private void updateShift() {
        // Called from every setInput, so clearing or backspacing to empty re-arms shift for the
        // next first letter.
        if(shiftFirstLetter && input.isEmpty() && !shift) {
            shift();
        }
    }

    public Keyboard() {

        // The outer FlowLayout only centres the inner container, which does the real key layout.
        super(new FlowLayout(Component.CENTER));

        // Gaps and padding scale with the font, for example a font 30 pixels high gives a margin
        // of 6.
        margin = font.getHeight() / 5;

        ArrayList<SelnotoButton> buttons = new ArrayList<>();

        field.setFont(font);
        // The field is display-only, so text enters only through the buttons, physical keys or
        // card events.
        field.setEditable(false);
        enter.setPadding(margin);

        // Starts with an empty hint so getInput and the hint checks in setInput compare against ""
        // rather than null.
        setHint("");
                            
        Style hs = field.getHintLabel().getAllStyles();
        hs.setFont(font);
        hs.setFgColor(Utilities.FONT_COLOR);
        hs.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        hs.setPaddingLeft(margin);

        container.add(KeyLayout.FIELD, field);

        for(int i = 0; i < KEYS.length; i++) {
            for(int j = 0; j < KEYS[i].length; j++) {
                String key = KEYS[i][j];
                // A label such as "SPACE-6" becomes key "SPACE" with span 6.
                ArrayList<String> kk = StringUtils.split(key, "-");
                int span = 1;
                if(kk.size() > 1) {
                    key = kk.get(0);
                    span = Integer.parseInt(kk.get(1));
                }
                SelnotoButton kb = getKey(key);
                // The span becomes the KeyLayout constraint that sets the key's width.
                container.add(span, kb);
                buttons.add(kb);
            }
        }

        container.add(KeyLayout.ENTER, enter);        
        enter.addActionListener(e -> enter());        
        add(container);
    }

    /**
     * Instance initializers run before the constructor body whatever their position, so this
     * container already exists when the constructor adds to it.
     */
    private Container container = new Container(new KeyLayout());
    
    public Keyboard(String input) {
        this();
        // Runs after construction, so min and max are still unset and the starting text is not
        // trimmed here. setMax trims it later.
        setInput(StringUtils.getNonNullValue(input));
    }

    private SelnotoButton getKey(String key) {
        SelnotoButton kb;
        switch(key) {
            
            case "BACK":
                
                kb = new SelnotoButton.Builder(keyBase)
                        .setBorderThickness(0)
                        .setBgColor(0xd5305a)
                        .setFontColor(0xffffff)
                        .addActionListener(e -> backInput())
                        .build();
                kb.setActiveBgColor(Utilities.FONT_COLOR);
                kb.setActiveFontColor(0xffffff);
                kb.setIcon("arrow-left-single", 1f);
                keyMap.put(BACKSPACE, kb);
                break;
                
            case "CLEAR":
                
                kb = new SelnotoButton.Builder(keyBase)
                        .setBorderThickness(0)
                        .setBgColor(0xd5305a)
                        .setFontColor(0xffffff)
                        .addActionListener(e -> clearInput())
                        .build();
                kb.setActiveBgColor(Utilities.FONT_COLOR);
                kb.setActiveFontColor(0xffffff);
                kb.setIcon("arrow-left-double", 1.4f);
                break;
                
            case "CAPS":
                
                kb = new SelnotoButton.Builder(keyBase)
                        .setText(key)
                        .addActionListener(e -> caps())
                        .setToggle()
                        .build();
                kb.setActiveBgColor(Utilities.FONT_COLOR);
                kb.setActiveFontColor(0xffffff);
                capsButton = kb;
                keyMap.put(CAPS, kb);
                break;
                
            case "SHIFT":
                
                kb = new SelnotoButton.Builder(keyBase)
                        .setText(key)
                        .addActionListener(e -> shift())
                        .setToggle()
                        .build();
                kb.setActiveBgColor(Utilities.FONT_COLOR);
                kb.setActiveFontColor(0xffffff);
                shiftButton = kb;
                break;
                
            case "SPACE":
                
                kb = new SelnotoButton.Builder(keyBase)
                        .setText(key)
                        .addActionListener(e -> appendInput(" "))
                        .build();
                kb.setActiveBgColor(Utilities.FONT_COLOR);
                kb.setActiveFontColor(0xffffff);
                keyMap.put(SPACE, kb);
                break;
                
            default:
                
                kb = new SelnotoButton.Builder(keyBase)
                    .setText(key)
                    .addActionListener(e -> appendInput(key))
                    .build();
                kb.setActiveBgColor(Utilities.FONT_COLOR);
                kb.setActiveFontColor(0xffffff);
                characterKeys.add(kb);
                // A digit such as "7" maps to 7, and a letter maps to its lowercase code minus 48,
                // matching the lookup in keyCharPressed.
                keyMap.put((int)key.charAt(0) - 48, kb);
                break;
        }        
        kb.setPadding(margin);        
        return kb;
    }

    public String getInput() {
        // When nothing has been typed, a hint still showing counts as the value, so a pre-filled
        // hint can be accepted unchanged.
        return !field.getText().isEmpty() ? field.getText() : 
                !field.getHint().isEmpty() ? field.getHint() : "";
    }

    private void appendInput(String key) {
        // Uppercases when exactly one of caps and shift is on. With both on, the letter comes out
        // lowercase.
        if(caps^shift) {
            key = key.toUpperCase();
        }
        if(shift) {
            // Shift is one-shot: the first character typed releases it and restores the lowercase
            // labels.
            shift();
        }
        setInput(field.getText() + key);
    }
    
    private void clearInput() {
        // The first press clears typed text, and a press with nothing typed removes the hint as
        // well.
        if(input.length() > 0) {
            setInput("");
        } else if(field.getHint() != null && !field.getHint().isEmpty()) {
            setHint("");
        }
    }
    
    private void backInput() {
        String current = field.getText();
        if(!current.isEmpty()) {
            setInput(current.substring(0, current.length() - 1));
        } else if(hint != null && !hint.isEmpty()) {
            setInput(hint.substring(0, hint.length() - 1));
        }
    }

    public void setInput(String input) {
        // With max 5, "abcdefg" is stored as "abcde".
        if(max != null && input.length() > max) {
            // Dont allow entry to exceed max
            input = input.substring(0, max);
        }
        this.input = input;
        // setHint also blanks the field text, so the hint is cleared before the new text is
        // written.
        if(!field.getHint().isEmpty()) {
            setHint("");
        }
        field.setText(input);
        // These updates read this.input, so they must follow the assignment above.
        updateSubmit();
        updateShift();
        updateCharLabel();
    }

    public void setHint(String hint) {
        this.hint = hint;
        field.setHint(hint);
        field.setText("");
        field.repaint();
    }

    public void setMin(Integer min) {
        this.min = min;
        updateSubmit();
    }

    public void setMax(Integer max) {
        this.max = max;
        // Trims any existing input that a new, lower limit would exceed.
        if(max != null && input.length() > max) {
            setInput(input.substring(0, max));
        }
    }
    
    public void setValidator(Validator validator) {
        this.validator = validator;
    }
    
    private void setPassword() {
        field.setConstraint(field.getConstraint() | TextArea.PASSWORD);
    }

    private void updateSubmit() {
        // The min check uses trimmed length, so with min 1 an input of only spaces keeps Enter
        // disabled. The max check uses the raw length.
        boolean enable =
                (min == null || input.trim().length() >= min) &&
                (max == null || input.length() <= max) &&
                (validator == null || validator.isValid(input));

        if(enable != enter.isEnabled()) {
            enter.setEnabled(enable);
        }
    }

    private void updateCharLabel() {
        if(charLabel != null) {
            boolean min = this.min == null || input.trim().length() >= this.min;
            // Strictly less than max, so reaching the limit already shows the count in the alert
            // color. For example, with max 10 and 10 characters it shows 0 remaining.
            boolean max = this.max == null || input.length() < this.max;
            String text = null;
            if(!min) {
                // With min 3 and input "ab", the required-count text receives 1.
                String[] params = new String[] {Integer.toString(this.min - input.trim().length())};
                text = Selnoto.getResourceBundle().getString("X_CHAR_REQ", params);
            } else if(this.max != null){
                String[] params = new String[] {Integer.toString(this.max - input.length())};
                text = Selnoto.getResourceBundle().getString("X_CHAR_REM", params);
            }
            charLabel.setText(text);
            // The alert color matches the background of the BACK and CLEAR keys.
            charLabel.getAllStyles().setFgColor(min && max ? Utilities.FONT_COLOR : 0xd5305a);
            revalidate();
        }
    }
 
    public Label getCharLabel() {
        // Each call creates a new label and replaces the last one, so only the label most recently
        // returned is kept up to date.
        charLabel = new Label();
        final Style s = charLabel.getAllStyles();
        s.setFont(Utilities.font(Configuration.getLargeFontSize()/2, "MainBold"));
        updateCharLabel();
        return charLabel;        
    }
    
    @Override
    public void keyCodePressed(int i) {
    }

    @Override
    public void keyCharPressed(char c) {
        // The lookup lowercases the character so shifted letters still find their key, while
        // pressed keeps the raw code for the switch.
        SelnotoButton button = keyMap.get(Character.toLowerCase(c)-48);
        int pressed = (int) c - 48;
        // The button flash and input change run later on the UI thread through callSerially.
        Display.getInstance().callSerially(() -> {
            if(button != null) {
                switch(pressed) {
                    case BACKSPACE:
                        button.press(false);
                        backInput();
                        break;
                    case CAPS:
                        // A character matching CAPS neither flashes a key nor adds text.
                        break;
                    default:
                        button.press(false);
                        appendInput(""+c);
                        break;
                }
            }
        });
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // The reader modes are set and both listeners are registered only while the keyboard is on
        // screen. deinitialize removes them in reverse order.
        Manager.setBarCodeReaderMode(Manager.BAR_CODE_READER_MODE_PLAIN);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_CREDIT);
        // The exclusive registration for PaymentCardData routes card events to this keyboard while
        // it is shown.
        FormManager.WSSERVICE.addExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        FormManager.WSSERVICE.removeExclusiveEventMessageListenerByClassname(this, PaymentCardData.class.getName());
        super.deinitialize();
    }

    @Override
    public void fireEvent(EventMessage em) {
        if(em.getMappable() instanceof PaymentCardData) {
            PaymentCardData cardData = (PaymentCardData) em.getMappable();
            String text = getInput();
            try {
                byte[] bytes;
                int pos = -1;
                if(cardData.getTrack1() != null) {
                    bytes = Security.getInstance().decrypt(Base64.decode(cardData.getTrack1().getBytes()));
                    pos = text.indexOf((new String(bytes)).substring(0, 10));
                    if(pos != -1) {
                        text = text.substring(0, pos);
                    }
                }
                if(pos == -1 && cardData.getTrack2() != null) {
                    bytes = Security.getInstance().decrypt(Base64.decode(cardData.getTrack2().getBytes()));
                    pos = text.indexOf(new String(bytes).substring(0, 10));
                    if(pos != -1) {
                        text = text.substring(0, pos);
                    }
                }
                if(pos == -1 && cardData.getTrack3() != null) {
                    bytes = Security.getInstance().decrypt(Base64.decode(cardData.getTrack3().getBytes()));
                    pos = text.indexOf((new String(bytes)).substring(0, 10));
                    if(pos != -1) {
                        text = text.substring(0, pos);
                    }
                }
            } catch (Exception exception) {
                Log.e(exception);
            }
            // With no remaining text the result is the name alone. Otherwise it is, for example,
            // "Room 5-" followed by the name.
            text += (text.isEmpty() ? "" : "-") + cardData.getName();
            String value = text;
            // The event may arrive off the UI thread, so the field update is posted through
            // callSerially.
            Display.getInstance().callSerially(() -> {
                Keyboard.this.setInput(value);
            });
        }
    }

    private static String show(String title, Keyboard keyboard) {
        new Modal(title, keyboard).show();
        // Reads the result once show returns. Null means the modal closed without an accepted
        // Enter.
        return keyboard.isSubmitted() ? keyboard.getInput() : null;
    }

    public static String show(String title, boolean shiftFirstLetter) {
        Keyboard keyoard = new Keyboard();
        if(shiftFirstLetter) {
            keyoard.setShiftFirstLetter();
        }
        return show(title, keyoard);
    }

    public static String show(String title, String input, boolean shiftFirstLetter) {
        Keyboard keyoard = new Keyboard(input);
        if(shiftFirstLetter) {
            keyoard.setShiftFirstLetter();
        }
        return show(title, keyoard);
    }

    public static String show(String title, String input, Integer min, Integer max, boolean shiftFirstLetter, boolean password) {
        return show(title, input, min, max, shiftFirstLetter, password, null);
    }

    public static String show(String title, String input, Integer min, Integer max, boolean shiftFirstLetter, boolean password, Validator validator) {

        Keyboard keyboard = new Keyboard(input);
        keyboard.setMin(min);
        keyboard.setMax(max);
        keyboard.setValidator(validator);

        if(shiftFirstLetter) {
            keyboard.setShiftFirstLetter();
        }

        if(password) {
            // The password flag is ORed in, so any other constraint flags already on the field are
            // kept.
            keyboard.setPassword();
        }

        return show(title, keyboard);
    }

    public static String show(String title, String input, int rows, boolean shiftFirstLetter) {

        Keyboard keyboard = new Keyboard(input);
        keyboard.setRows(rows);

        if(shiftFirstLetter) {
            keyboard.setShiftFirstLetter();
        }

        return show(title, keyboard);
    }

    public static String comment(String title) {
        return comment(title, null);
    }

    public static String comment(String title, String input) {
        // Defaults to an optional comment with no length limit and the hideX flag set to true.
        return comment(title, input, false, null, true);
    }
    
    public static String comment(String title, String input, boolean required, Integer maxLength, boolean hideX) {
        
        Keyboard keyboard = new Keyboard(input);
        
        Modal modal = new Modal(title, keyboard);

        // Three text rows. Min 1 makes Enter require at least one non-space character, while min 0
        // accepts empty input.
        keyboard.setRows(3);
        keyboard.setMin(required ? 1 : 0);
        keyboard.setMax(maxLength);
        keyboard.setShiftFirstLetter();
        modal.hideX(hideX);
        // Shows the remaining or required character count next to the title, updated on each
        // setInput.
        modal.addTopRight(keyboard.getCharLabel());

        modal.show();
        
        return keyboard.isSubmitted() ? keyboard.getInput() : null;
    }
        
    /**
     * Applied in updateSubmit on every input change. Enter stays disabled while it returns false.
     */
    public interface Validator {
        boolean isValid(String input);
    }
    
    public static class EmailValidator implements Validator {
        @Override
        public boolean isValid(String input) {
            return Utilities.isEmail(input);
        }            
    }
}
