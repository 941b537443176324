/*
 * Shows a modal asking for a card swipe and returns the card data that closes it. While on screen,
 * the view listens to web service events and switches the card reader to plain mode. A CardData
 * event stores the data and closes the modal, and Cancel closes it with nothing stored. show then
 * returns the stored value, which is null after a cancel.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.device.CardData;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;

public class SwipeCard extends Container implements EventMessageListener {
    
    private final int margin;
    /**
     * Written on the EDT by fireEvent; stays null if the modal is cancelled.
     */
    private CardData cardData;
    private Label label;
    
    private SwipeCard() {
        super(new BorderLayout());
        margin = Utilities.getMargin();
        label = new Label(Selnoto.getResourceBundle().getString("SWIPE_CARD"));
        SelnotoButton cancel = SelnotoButton.Builder.cancel()
            .addActionListener(e -> {
                Utilities.close(this);
            }).build();
        
        label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.getAllStyles().setAlignment(Component.CENTER);
        label.getAllStyles().setMarginTop(margin);
        label.getAllStyles().setMarginBottom(margin);
        
        add(BorderLayout.CENTER, label);
        add(BorderLayout.SOUTH, cancel);
    }
    
    private CardData getCardData() {
        return cardData;
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();
        // Listening is tied to being on screen, so the listener is removed again in deinitialize.
        FormManager.WSSERVICE.addEventMessageListener(this);
        Manager.setCardReaderMode(Manager.CARD_READER_MODE_PLAIN);
    }

    @Override
    protected void deinitialize() {
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    @Override
    public void fireEvent(EventMessage event) {
        // Other events are ignored. Storing and closing run through callSerially because the event
        // may arrive off the EDT.
        if(event.getMappable() instanceof CardData) {
            Display.getInstance().callSerially(() -> {
                cardData = (CardData)event.getMappable();
                Utilities.close(this);
            });
        }
    }
    
    public static CardData show() {
        SwipeCard swipe = new SwipeCard();
        new Modal(Selnoto.getResourceBundle().getString("SWIPE_CARD"), swipe).show();
        return swipe.getCardData();
    }    
}
