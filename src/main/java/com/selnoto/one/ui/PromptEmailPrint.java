/*
 * Asks whether a receipt should be emailed, printed or both, with a centered confirmation text
 * above a bar of four equal-size buttons inside a Modal. Each choice button sets two flags and
 * closes the prompt, while cancel closes it without touching them. show() hands back the prompt
 * itself so the caller can read both flags.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;

public class PromptEmailPrint extends Container {

    /**
     * Both flags stay false unless a choice button is pressed, so a cancelled prompt reads as
     * neither email nor print.
     */
    private boolean email;
    private boolean print;

    private final int margin = Utilities.getMargin();

    private SelnotoButton emailButton = new SelnotoButton.Builder().
            setText(Selnoto.getResourceBundle().getString("EMAIL_ADDRESS").toUpperCase()).
            setIcon("e-mail").
            addActionListener(event -> submit(true, false)).
            build();
    private SelnotoButton printButton = new SelnotoButton.Builder().
            setText(Selnoto.getResourceBundle().getString("PRINT").toUpperCase()).
            setIcon("print").
            addActionListener(event -> submit(false, true)).
            build();
    /**
     * Sets both flags true, and unlike the other two choices it has no icon.
     */
    private SelnotoButton both =new SelnotoButton.Builder().
            setText(Selnoto.getResourceBundle().getString("BOTH").toUpperCase()).
            addActionListener(event -> submit(true, true)).
            build();
    private SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(event -> Utilities.close(PromptEmailPrint.this)).build();

    private PromptEmailPrint() {
        super(new BorderLayout());
        SpanLabel label = new SpanLabel(Selnoto.getResourceBundle().getString("RECEIPT_TYPE_CONFIRM"));
        ButtonBar bar = new ButtonBar<>(cancel, emailButton, printButton, both);

        label.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.setTextBlockAlign(Component.CENTER);
        label.getAllStyles().setMarginTop(margin);
        label.getAllStyles().setMarginBottom(margin);

        // Gives the four buttons one common size so the bar lines up evenly.
        setSameSize(cancel, emailButton, printButton, both);

        add(BorderLayout.CENTER, label);
        add(BorderLayout.SOUTH, bar);
    }

    private void submit(boolean email, boolean print) {
        this.email = email;
        this.print = print;
        Utilities.close(PromptEmailPrint.this);
    }

    public boolean isEmail() {
        return email;
    }

    public boolean isPrint() {
        return print;
    }

    /**
     * Callers test isEmail() and isPrint() on the returned prompt: for BOTH both are true, and
     * after cancel both are false.
     */
    public static PromptEmailPrint show() {
        PromptEmailPrint send = new PromptEmailPrint();
        new Modal(Selnoto.getResourceBundle().getString("PRINT_RECEIPT"), send).show();
        return send;
    }
}
