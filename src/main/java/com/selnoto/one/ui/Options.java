/*
 * Builds a message over a centred row of caller-supplied buttons, optionally followed by a cancel
 * button. Pressing an option stores it as selected and closes the container. The static helpers
 * wrap it in a Modal, show it and read the selection once show returns, turning it into a button,
 * a boolean or a nullable Boolean.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;

public class Options extends Container {

    private SelnotoButton selected;
    private final int margin = Utilities.getMargin();
    
    private Options() {
       // Unused    
    }

    public Options(String message, boolean cancelable, SelnotoButton... options) {
        super(new BorderLayout());
        SpanLabel messageLabel = new SpanLabel(message);
        // Options appear in the order given, and the cancel button is appended after them at the
        // right end.
        Container buttons = BoxLayout.encloseXCenter(options);

        messageLabel.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        messageLabel.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        
        messageLabel.getAllStyles().setMarginTop(margin);
        messageLabel.getAllStyles().setMarginBottom(margin);
        
        // Only the option buttons share one size; the cancel button keeps its own.
        setSameSize(options);
        
        if (cancelable) {
            // Cancel closes without setting selected, so the caller reads null.
            buttons.add(SelnotoButton.Builder.cancel().addActionListener(e -> Utilities.close(this)).build());
        }

        // Each listener captures its own button, so the button object itself becomes the result.
        for (SelnotoButton of : options) {
            of.addActionListener(e -> submit(of));
        }
        add(BorderLayout.CENTER, messageLabel);
        add(BorderLayout.SOUTH, buttons);
    }

    public SelnotoButton getSelected() {
        return selected;
    }

    public void submit(SelnotoButton selected) {
        this.selected = selected;
        Utilities.close(this);
    }
    
    /**
     * No is placed before yes. The result is true only when yes was pressed, and closing without a
     * choice gives false.
     */
    public static boolean yesNo(String title, String message) {
        SelnotoButton yes = SelnotoButton.Builder.ok().setText(Selnoto.getResourceBundle().getString("YES").toUpperCase()).build();
        SelnotoButton no = SelnotoButton.Builder.cancel().setText(Selnoto.getResourceBundle().getString("NO").toUpperCase()).build();
        Options options = new Options(message, false, no, yes);
        Modal modal = new Modal(title, options);
        modal.show();
        return options.getSelected() != null && options.getSelected() == yes;
    }

    public static Boolean yesNoNull(String title, String message) {
        SelnotoButton yes = SelnotoButton.Builder.ok().setText(Selnoto.getResourceBundle().getString("YES").toUpperCase()).build();
        SelnotoButton no = SelnotoButton.Builder.cancel().setText(Selnoto.getResourceBundle().getString("NO").toUpperCase()).build();
        Options options = new Options(message, false, no, yes);
        Modal modal = new Modal(title, options);
        modal.show();
        // TRUE for yes, FALSE for no, null when the dialog closed with neither.
        return options.getSelected() == yes ? Boolean.TRUE : options.getSelected() == no ? Boolean.FALSE : null;
    }
    
    /**
     * Returns the pressed option, or null when cancel or any other close ended the dialog.
     */
    public static SelnotoButton show(String title, String message, boolean cancelable, SelnotoButton... options) {
        Options o = new Options(message, cancelable, options);
        Modal optionsModal = new Modal(title, o);
        optionsModal.show();
        return o.getSelected();        
    }
}
