/*
 * Offers donation choices while an order is checked out and records whether the customer finished
 * the step. The constructor loads charity buttons for the checked-out order and always appends a
 * NONE button. A charity tap asks for an amount, suggested by getNextUp, appends it to that
 * button's request URL and sends it, while NONE just closes. show builds the view, shows it in a
 * modal and then reads the submitted flag.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;
import java.util.List;

public class Charity extends Container {
    
    /**
     * Set only by submit(), which both the NONE button and a donation answered with an Order
     * reach; show returns it.
     */
    private boolean submitted;
    
    public Charity() {
        super(new BorderLayout());
                
        int height = Modal.getContentHeightFromPercentage(0.95f);
        int width = Modal.getContentWidthFromPercentage(0.95f);
        
        
        ArrayList<Component> list = new ArrayList<Component>();
        
        String fontColor = Manager.getStore().getParam("CHARITY_FONT_COLOR");
        String bgColor = Manager.getStore().getParam("CHARITY_BUTTON_COLOR");
        
        
        // Built before the request, so it is still offered when loading the charities fails.
        SelnotoButton selnotoButton = new SelnotoButton.Builder().setBgColor(bgColor).setFontColor(fontColor).setText(Selnoto.getResourceBundle().getString("NONE").toUpperCase()).addActionListener(evt -> submit()).build();


        try {
            ResponseEventMessage responseEventMessage = FormManager.WSSERVICE.getRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/charity");
            List t = responseEventMessage.getMappables();
            if(responseEventMessage.getMappable() instanceof Button) {
                ArrayList<Button> buttons = new ArrayList<Button>(t);
                
                int fontSize = Configuration.getSystemButtonFontSize();
        
                for(Button button : buttons) {
                    SelnotoButton ingredientButton = new SelnotoButton(button, fontSize);
                    ingredientButton.addActionListener(evt -> submit(button.getRequestEventMessage()));
                    list.add(ingredientButton);
                }
                
            }
        } catch (Exception e) {
            Log.e(e);
        }

        // Added last, so it appears after any charity buttons.
        list.add(selnotoButton);
        
        VerticalBar verticalBar = new VerticalBar(height, width, null, null, false, true, false, list);

        add(BorderLayout.CENTER, verticalBar);        
    }
    
    // Amount that rounds the balance due up to the next multiple of 100
    public long getNextUp() {
        long amount = FormManager.getCheckedOutOrder().getBalanceDue();
        // Example: a balance of 1234 gives (1333 / 100) * 100 = 1300, so 66; an exact 1200 gives
        // 1299 / 100 * 100 = 1200, so 0.
        return ((99 + amount) / 100) * 100 - amount;
    }
    
    public void submit(UIRequestEventMessage requestEventMessage) {
        // A null from PayAmount leaves the modal open with nothing sent.
        Long change = PayAmount.show(getNextUp());
        if(change != null) {
            // Keeps the button's method and appends the chosen amount as a path segment, so a
            // change of 66 adds "/66" to its URL.
            requestEventMessage = new UIRequestEventMessage(requestEventMessage.getMethod(), requestEventMessage.getUrl() + "/" + change);
            try {
                Mappable mappable = FormManager.WSSERVICE.sendMessageAndWait(requestEventMessage, true).getMappable();
                if( mappable instanceof com.selnoto.touchscreen.ui.Order) {
                    FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
                    // Only an Order reply closes the dialog as submitted; any other reply or an
                    // exception keeps it open for another choice.
                    submit();
                }
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }    
    
    public void submit() {
        submitted = true;
        Utilities.close(this);
    }    
    
    public boolean isSubmitted() {
        return submitted;
    }    
    
    public static boolean show() {
        Charity charity = new Charity();
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("DONATION"), charity);
        modal.show();
        return charity.isSubmitted();
    }
}
