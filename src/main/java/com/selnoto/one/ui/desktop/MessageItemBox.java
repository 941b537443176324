/*
 * Grey panel that shows a Messages view beside an Availability86 view in a split layout. The
 * static show() wraps a new instance in a modal with an OK button that closes it.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.one.ui.Messages;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SplitLayout;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Selnoto;

public class MessageItemBox extends Container {
    private final int margin = Utilities.getMargin();

    public MessageItemBox() {
        super(new SplitLayout(38, 0.0, 1));
        Messages messages = new Messages();
        Availability86 availability = new Availability86();

        setUIID("GreyBox");
        // Padding keeps the content inside the grey box, and the margin is zeroed so the panel
        // sits flush in its parent.
        getAllStyles().setPadding(margin, margin, margin, margin);
        getAllStyles().setMargin(0, 0, 0, 0);
        addAll(messages, availability);
    }

    public static void show() {
        Container container = new Container(new BorderLayout());
        // The OK listener captures the container, so closing targets exactly the content given to
        // the modal.
        SelnotoButton okButton = SelnotoButton.Builder.ok().addActionListener(e -> Utilities.close(container)).build();

        container.add(BorderLayout.CENTER, new MessageItemBox());
        container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(okButton));

        Modal messageModal = new Modal(Selnoto.getResourceBundle().getString("MESSAGES"), container);
        messageModal.show(95, 95);
    }
}
