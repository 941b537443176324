/*
 * Shows a modal message with an OK button. The message is drawn as a web page when it looks like a
 * whole HTML document and as wrapped text otherwise, with an extra button that opens the health
 * screen when the text contains the localized health word. A static list tracks the notifications
 * on screen: show replaces any open one with the same title and message, and dispose takes the
 * instance back out. While the dialog is on screen, Enter acts as pressing OK.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.ui.BrowserComponent;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.KeyEventDispatcher;

import java.util.ArrayList;

public class Notification extends Modal implements KeyEventListener {
    
    /**
     * Shared by all instances, so every read and write synchronizes on the list itself.
     */
    private static final ArrayList<Notification> notifications = new ArrayList<>();
    private final int margin = Utilities.getMargin();
    private Image image = null;
    private final Container container = new Container(new BorderLayout());
    private final SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(e -> dispose()).build();
    private final String message;
    
    public Notification(String title, String message, float fontSize) {
        super(title);
        // The check is exact and case-sensitive, so an uppercase "<!DOCTYPE html>" or trailing
        // whitespace falls through to the plain-text branch.
        if(message.startsWith("<!doctype html>") && message.endsWith("</html>")) {
            BrowserComponent browserComponent = new BrowserComponent();
            browserComponent.setPage(message, null);
            container.add(BorderLayout.CENTER, browserComponent);
            container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
        } else {
            Container bottom;
            SpanLabel label = new SpanLabel(message);
            label.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
            label.getTextAllStyles().setFont(Utilities.font(fontSize));
            label.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
            // The margins of 8 are pixels because the unit is set to pixels just before.
            label.getAllStyles().setMarginTop(8);                      
            label.getAllStyles().setMarginBottom(8);                      
            
            container.add(BorderLayout.CENTER, label);
            // The message is matched against the localized string, so the check follows the active
            // language.
            if(message.contains(Selnoto.getResourceBundle().getString("HEALTH"))) {
                SelnotoButton health = new SelnotoButton.Builder()
                    .addActionListener(e -> health())
                    .setText(Selnoto.getResourceBundle().getString("HEALTH").toUpperCase())
                    .setIcon("system-status")
                    .build();
                setSameSize(health, ok);
                bottom = BoxLayout.encloseXCenter(health, ok);
            } else {
                bottom = BoxLayout.encloseXCenter(ok);
            }
            container.add(BorderLayout.SOUTH, bottom);            
        }
        setContent(container);
        this.message = message;
    }

    public Notification(String title, String message) {
        this(title, message, Configuration.getFontSize());
    }
    
    private void health() {
        Health.show();
    }
    
    public String getMessage() {
        return message;
    }

    /**
     * Puts the image above the message in the container that is already the content, so it can be
     * called after construction.
     */
    public void setImage(Image image) {
        this.image = image;
        Label label = new Label();
        label.getAllStyles().setAlignment(Component.CENTER);
        label.getAllStyles().setMargin(0, 6, 6, 6);
        label.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        label.setIcon(image);
        container.add(BorderLayout.NORTH, label);
    }

    @Override
    public void show() {
        synchronized(notifications) {
            // Matches are gathered first and disposed afterwards, because dispose removes from
            // this same list and would break the loop. The lock is reentrant, so the nested
            // synchronized block in dispose does not block.
            ArrayList<Notification> toRemove = new ArrayList<>();
            for(Notification n : notifications) {
                if(n.getTitleText().equals(getTitleText()) && n.getMessage().equals(message)) {
                    toRemove.add(n);
                }
            }
            for(Notification n : toRemove) {
                n.dispose();
            }
            notifications.add(this);
        }
        // Runs after the lock is released, so the list is not held while the modal is displayed.
        super.show(); 
    }

    @Override
    public void dispose() {
        super.dispose();
        synchronized(notifications) {
            notifications.remove(this);
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Registration follows the component lifecycle, so only notifications that are initialized
        // receive key events.
        KeyEventDispatcher.getInstance().addKeyEventListener(this);
    }

    @Override
    protected void deinitialize() {
        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        super.deinitialize();
    }

    @Override
    public void keyCodePressed(int keyCode) {
        if(keyCode == VK_ENTER) {
            // Runs the press through callSerially instead of directly inside the listener call.
            Display.getInstance().callSerially(() -> ok.press(true));
        }
    }

    @Override
    public void keyCharPressed(char keyChar) {
    }
    
    public static void error(String message) {
        Notification notification = new Notification(Selnoto.getResourceBundle().getString("ERROR"), message);
        notification.show();        
    }
}
