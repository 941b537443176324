/*
 * Fetches the discount choices for the checked-out order from the web service and shows them as a
 * vertical column of buttons. Clicking one passes that button's request, rebuilt with an empty
 * body, to the caller's Listener after the container closes itself. The constructor sets an error
 * flag when the response is unusable, and initComponent reads it, so such a view closes once it is
 * initialized.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.UIRequestEventMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectDiscount extends Container {

    public interface Listener {
        void onSubmit(UIRequestEventMessage message);
    }

    private Listener listener;
    
    private boolean error;
    
    public SelectDiscount(String bgColor, String fontColor, Listener listener) {
        this(listener);
        
        // The delegated constructor adds only SelnotoButton children, so the cast holds. A null
        // color keeps the store parameter applied there.
        for (Component component : getChildrenAsList(true)) {
            SelnotoButton button = (SelnotoButton)component;
            if (bgColor != null) {
                button.setBgColor(bgColor);
            }
            if (fontColor != null) {
                button.setFontColor(fontColor);
            }
        }
    }
    
    public SelectDiscount(Listener listener) {
        super(BoxLayout.y());

        this.listener = listener;
        
        String fontColor = Manager.getStore().getParam("DISCOUNT_FONT_COLOR");
        String bgColor = Manager.getStore().getParam("DISCOUNT_BUTTON_COLOR");

        try {
            // If getCheckedOutOrder returns null, the resulting exception lands in the catch below
            // and the container stays empty.
            ResponseEventMessage response = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/discount");
            List mappables = response.getMappables();
            // Only the single mappable is type-checked. When it is a Button, every element of the
            // list is cast as one; any other type, or null, sets the error flag.
            if (response.getMappable() instanceof com.selnoto.touchscreen.ui.Button) {
                ArrayList<com.selnoto.touchscreen.ui.Button> list = new ArrayList(mappables);
                int size = Configuration.getSystemButtonFontSize();
                for (final com.selnoto.touchscreen.ui.Button button : list) {
                    SelnotoButton item = new SelnotoButton(button, size);
                    item.setBgColor(bgColor);
                    item.setFontColor(fontColor);
                     // Each listener captures its own button, so a click submits that discount's
                     // request message.
                     item.addActionListener((evt) -> {
                        submit(button.getRequestEventMessage());
                     });
                     add(item);
                }
            } else {
                error = true;
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }
    
    public void submit(UIRequestEventMessage message) {
        // Only the method and URL carry over; the payload is replaced by an empty map.
        message = new UIRequestEventMessage(message.getMethod(), message.getUrl());
        HashMap map = new HashMap();
        message.setMappable(new MappableMap(map));
        // The view is closed before the listener runs, so the listener sees it already dismissed.
        Utilities.close(SelectDiscount.this);
        listener.onSubmit(message);        
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();
        if (error) {
            Utilities.close(this);
        }
    }
}
