/*
 * A titled panel that lists the messages from FormManager.getMessages() in a white scrollable
 * area, with up and down scroll buttons stacked in a column on the right. The list is built once
 * when the panel is constructed. It is rebuilt from scratch whenever an event carrying a
 * StoreChange arrives. The panel subscribes to those events only between initComponent and
 * deinitialize. fireEvent does not rebuild directly; it posts updateMessages to the UI thread with
 * callSerially, because Codename One components must only be changed there.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Message;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.StoreChange;

public class Messages extends Container implements EventMessageListener {
    /**
     * Computed once per instance, and reused for the outer padding, the content padding, the
     * button margins and every message row.
     */
    private final int margin = Utilities.getMargin();

    private final SelnotoScrollable messageContent = new SelnotoScrollable();
    /**
     * Shared by every row: it sets the description text and also sizes the message icon.
     */
    private final Font messageFont = Utilities.font(Configuration.getMessageFontSize());

    private Resources res;
    public Messages () {
        super(new BorderLayout());
        res = Resources.getGlobalResources();

        Label title = new Label(Selnoto.getResourceBundle().getString("MESSAGES").toUpperCase());
        SelnotoButton up = SelnotoButton.Builder.
                scrollButton(true).
                setMargin(0, margin / 2, margin, 0).
                build();
        SelnotoButton down = SelnotoButton.Builder.
                scrollButton(false).
                setMargin(margin / 2, 0, margin, 0).
                build();
        title.getAllStyles().setFont(Utilities.font(Configuration.getMessageHeaderFontSize()));
        title.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        messageContent.getAllStyles().setBgColor(0xffffff);
        messageContent.getAllStyles().setBgTransparency(255);
        messageContent.getAllStyles().setPadding(margin, margin, margin, margin);
        // The same two button instances are wired into the scrollable here and placed in the east
        // column below.
        messageContent.setScrollUp(up);
        messageContent.setScrollDown(down);
        getAllStyles().setPadding(margin, margin, margin, margin);
        add(BorderLayout.CENTER, messageContent);
        add(BorderLayout.NORTH, title);
        add(BorderLayout.EAST, BoxLayout.encloseY(up, down));
        // Fills the list straight away so the panel does not start empty while it waits for the
        // first StoreChange event.
        updateMessages();
    }

    private void updateMessages() {
        // Each call rebuilds the whole list, so old rows are cleared first; without this, every
        // update would append a duplicate of every message.
        messageContent.removeAll();
        for (Message message : FormManager.getMessages()) {
            Container c = new Container(new BorderLayout());
            PlainButton messageDescription = new PlainButton(message.getDescription());
            // The icon is 1.2 times the message font height, rounded; for example, a 20 px font
            // gives a 24 px icon.
            PlainButton messageIcon = new PlainButton(Utilities.getIcon("message", Utilities.FONT_COLOR,
                    Math.round(messageFont.getHeight() * 1.2f)));
            // Both the text and the icon open the same notification with the full description. The
            // visible text may be cut short with an ellipsis (see setEndsWith3Points below).
            messageDescription.addActionListener((event) -> {
                new Notification(Selnoto.getResourceBundle().getString("MESSAGE"),
                        message.getDescription()).show();

            });
            messageDescription.setEndsWith3Points(true);
            messageDescription.getAllStyles().setAlignment(Component.LEFT);
            messageDescription.getAllStyles().setFont(messageFont);
            messageDescription.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            messageDescription.getAllStyles().setPadding(margin, margin, margin, 0);
            messageDescription.getAllStyles().setMargin(0,0, 0, 0);
            // Pixel units make the padding and margin values above count as raw pixels, the same
            // units as margin.
            messageDescription.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            messageDescription.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            messageIcon.setName("MESSAGE");
            messageIcon.addActionListener((event) -> {
                new Notification(Selnoto.getResourceBundle().getString("MESSAGE"),
                        message.getDescription()).show();

            });
            c.add(BorderLayout.WEST, messageIcon);
            c.add(BorderLayout.CENTER, messageDescription);

            messageContent.add(c);
        }
        // Lays the rebuilt rows out immediately so the new children get sizes and positions.
        messageContent.layoutContainer();
    }

    @Override
    protected void initComponent() {
        // Subscribes only while the panel is initialized on screen.
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    protected void deinitialize() {
        // Unsubscribes on removal, so a detached panel no longer receives events or rebuilds
        // itself.
        FormManager.WSSERVICE.removeEventMessageListener(this);
    }

    @Override
    public void fireEvent(EventMessage message) {
        // Events of any other kind are ignored.
        if (message.getMappable() instanceof StoreChange) {
            Display.getInstance().callSerially(() -> {
                updateMessages();
            });
        }
    }
}
