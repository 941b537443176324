/*
 * Shows a modal text-entry box and returns what the user typed, or null if they left without
 * pressing Enter. show builds the component, puts its character-count label at the modal's top
 * right, and reads the result once modal.show returns. Every edit fires dataChanged, which
 * re-checks the minimum length to enable or disable the Enter button and refreshes the count
 * label. The keyboard's done action goes through the same button, so both paths obey the minimum.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.events.DataChangedListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoInput;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;

public class EnterText extends Container implements DataChangedListener, ActionListener {

    private final SelnotoInput input = new SelnotoInput();
    private final SelnotoButton enter = SelnotoButton.Builder
            .ok()
            .setText(Selnoto.getResourceBundle().getString("ENTER"))
            .addActionListener(evt -> enter())
            .build();
    private final Integer min;
    private final Integer max;
    private Label charLabel;
    /**
     * Set only by enter(); show uses it to tell a submitted value from a modal that was closed
     * some other way.
     */
    private boolean submitted;

    private EnterText(String text, Integer min, Integer max, boolean num, boolean pass) {
        super(new BorderLayout());
        input.setEditable(true);
        input.setText(text);
        input.addDataChangedListener(this);
        input.setDoneListener(this);
        if (num) {
            // This sets the constraint outright, so the password flag below is OR-ed onto it
            // rather than replacing it.
            input.setConstraint(TextArea.INITIAL_CAPS_SENTENCE);
        }
        if (pass) {
            input.setConstraint(input.getConstraint() | TextArea.PASSWORD);
        }
        if (max != null) {
            input.setMaxSize(max);
        }
        add(BorderLayout.CENTER, input);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(enter));
        this.min = min;
        this.max = max;
        // Runs once here so that a prefilled text shorter than min starts with Enter disabled.
        updateEnter();
    }

    private void enter() {
        submitted = true;
        Utilities.close(this);
    }

    private boolean isSubmitted() {
        return submitted;
    }

    private String getText() {
        String text = input.getText();
        // Cuts the text to max characters even if the field holds more; with max 5, "abcdefg"
        // gives "abcde".
        if (max != null && text.length() > max) {
            text = text.substring(0, max);
        }
        return text;
    }

    private void updateEnter() {
        // Counts the trimmed length, so with min 3 the text " ab " (2 after trimming) keeps Enter
        // disabled.
        enter.setEnabled(min == null || input.getText().trim().length() >= min);
    }

    private void updateCharLabel() {
        if (charLabel != null) {
            boolean meetsMin = min == null || input.getText().trim().length() >= min;
            // Strictly less than max, so a text of exactly max characters turns the label red
            // while it shows 0 remaining.
            boolean fitsMax = max == null || input.getText().length() < max;
            String text = null;
            // A shortfall wins over the remaining count: with min 3 and trimmed text "a",
            // X_CHAR_REQ gets "2"; once that is met, with max 10 and 7 characters, X_CHAR_REM gets
            // "3". With neither limit the label text is null.
            if (!meetsMin) {
                text = Selnoto.getResourceBundle().getString("X_CHAR_REQ", new String[]{Integer.toString(min - input.getText().trim().length())});
            } else if (max != null) {
                text = Selnoto.getResourceBundle().getString("X_CHAR_REM", new String[]{Integer.toString(max - input.getText().length())});
            }
            charLabel.setText(text);
            charLabel.getAllStyles().setFgColor(meetsMin && fitsMax ? Utilities.FONT_COLOR : 0xd5305a);
            revalidate();
        }
    }

    public Label getCharLabel() {
        // Each call makes a new label and replaces the field, so later edits update only the most
        // recent label.
        charLabel = new Label();
        charLabel.getAllStyles().setFont(com.selnoto.one.ui.Utilities.font(Configuration.getLargeFontSize() / 2, "MainBold"));
        updateCharLabel();
        return charLabel;
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // callSerially queues the editing and keyboard request on the EDT, to run after this
        // component has been initialized.
        Display.getInstance().invokeAndBlock(() -> Display.getInstance().callSerially(() -> {
            input.startEditing();
            Display.getInstance().fireVirtualKeyboardEvent(true);
        }));
    }

    @Override
    public void dataChanged(int type, int index) {
        updateEnter();
        updateCharLabel();
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Ignored while the minimum is unmet, so the keyboard's done key cannot get past a
        // disabled Enter button.
        if (enter.isEnabled()) {
            enter.press(true);
        }
    }

    public static String show(String title, String text, Integer min, Integer max, boolean num, boolean pass) {
        EnterText comp = new EnterText(text, min, max, num, pass);
        Modal modal = new Modal(title, comp);
        modal.addTopRight(comp.getCharLabel());
        modal.show(90, true);
        // A null return means the modal closed without the Enter button being pressed.
        return comp.isSubmitted() ? comp.getText() : null;
    }

}
