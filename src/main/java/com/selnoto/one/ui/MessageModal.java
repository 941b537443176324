/*
 * Shows a user's pending server messages one at a time in modals. checkMessages fetches the list
 * and opens a modal per message. Next posts a read receipt with the user and terminal ids and
 * closes the modal. Snooze, or the close button, closes only if the user holds the SNOOZE_MESSAGE
 * permission, and it sets a flag that stops the remaining messages from being shown.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageModal extends Modal {
    /**
     * Set only by a permitted snooze; checkMessages reads it right after show returns.
     */
    private boolean snooze;
    private final int margin = Utilities.getMargin();
    
    private MessageModal(Message message, User user) {
        super(Selnoto.getResourceBundle().getString("MESSAGE"));
        
        SelnotoButton next = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("NEXT")).addActionListener(e -> read(message, user.getId())).build();
        SelnotoButton snooze = new SelnotoButton.Builder().setText(Selnoto.getResourceBundle().getString("SNOOZE")).addActionListener(e -> snooze(user)).build();
        
        Container container = new Container(new BorderLayout());
        SpanLabel spanLabel = new SpanLabel(message.getDescription());
        Container south = BoxLayout.encloseXCenter(snooze, next);

        spanLabel.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        spanLabel.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        spanLabel.getAllStyles().setMarginTop(margin);
        spanLabel.getAllStyles().setMarginBottom(margin);
        
        setSameSize(next, snooze);

        container.add(BorderLayout.CENTER, spanLabel);
        container.add(BorderLayout.SOUTH, south);
        add(BorderLayout.CENTER, container);
        // The X is routed through snooze, so it faces the same permission check as the Snooze
        // button.
        setXListener(e -> snooze(user));
    }
    
    private void read(Message message, long user) {
        Map<String, Object> json = new HashMap<>();
        MappableMap mappable = new MappableMap(json);   
        json.put("user", user);
        // The receipt records both who read the message and on which terminal.
        json.put("terminal", Manager.getTerminal().getId());
        try {
            FormManager.WSSERVICE.postRequest("/ui/message/" + message.getId() + "/read", new Mappable[] { mappable });
            // Closes only after the post returned without throwing; on failure the message stays
            // on screen and the error is logged.
            Utilities.close(this);
        } catch(Exception e) {
            Log.e(e);
        }        
    }
    
    private void snooze(User user) {
        // A null result from isGranted leaves the modal open and the flag unset.
        if(FormManager.isGranted("SNOOZE_MESSAGE", user) != null) {
            snooze = true;
            Utilities.close(this);
        }
    }
    
    private boolean wasSnoozed() {
        return snooze;
    }
    
    public static void checkMessages(User user) {
        try {
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/message/check/user/" + user.getId()).getMappable();
            // Any other reply type, or a failed request, shows no messages at all.
            if(mappable instanceof MappableList) {
                MappableList messages = (MappableList) mappable;
                List list = messages.getList();
                // Each modal is built and shown in turn, and a snooze skips every later message,
                // e.g. snoozing the second of five leaves the last three unshown.
                for (int i = 0; i < list.size(); i++) {
                    MessageModal messageModal = new MessageModal((Message) list.get(i), user);
                    messageModal.show();
                    if(messageModal.wasSnoozed()) {
                        break;
                    }
                }
            }                
        } catch (Exception e) {
            Log.e(e);
        }
    }
}
