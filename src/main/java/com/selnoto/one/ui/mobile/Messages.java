/*
 * Lists the current store messages in a scrollable modal with an OK button that closes it. The
 * list is rebuilt from FormManager.getMessages() once at construction and again whenever a
 * StoreChange event arrives while the component is shown. The listener is registered in
 * initComponent and removed in deinitialize. show refreshes the messages first and falls back to a
 * notification when there are none.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.Notification;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Message;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.StoreChange;

public class Messages extends Container implements EventMessageListener {

    private final Container container = new Container(BoxLayout.y());

    private Messages() {
        super(new BorderLayout());
        Container bottom = BoxLayout.encloseXCenter(SelnotoButton.Builder
                .ok()
                .addActionListener(evt -> com.selnoto.one.ui.Utilities.close(this))
                .build());
        container.setScrollableY(true);
        container.setScrollVisible(false);
        add(BorderLayout.CENTER, container);
        add(BorderLayout.SOUTH, bottom);
        updateMessages();
    }

    private void updateMessages() {
        // Clears the old labels first so a rebuild after a store change does not duplicate
        // entries; each message becomes one label.
        container.removeAll();
        for (Message message : FormManager.getMessages()) {
            Label label = new Label(message.getDescription());
            label.getAllStyles().setFont(Utilities.font(Configuration.getMessageFontSize()));
            label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            container.add(label);
        }
        revalidate();
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    protected void deinitialize() {
        // Pairs with initComponent, so a component that is no longer shown stops receiving events.
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    @Override
    public void fireEvent(EventMessage evt) {
        if (evt.getMappable() instanceof StoreChange) {
            // The rebuild is queued with callSerially so the components are changed on the EDT,
            // whatever thread delivers the event.
            Display.getInstance().callSerially(() -> updateMessages());
        }
    }

    public static void show() {
        FormManager.refreshMessages();
        // The check runs after the refresh, so an empty list shows a notification instead of an
        // empty modal.
        if (!FormManager.getMessages().isEmpty()) {
            new Modal(Selnoto.getResourceBundle().getString("MESSAGES"), new Messages()).show(95, 95);            
        } else {
            new Notification(Selnoto.getResourceBundle().getString("MESSAGES"), "There are no messages at this time.").show();
        }
    }

}
