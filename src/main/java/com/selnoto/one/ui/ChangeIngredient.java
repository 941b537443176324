/*
 * Shows a modal listing replacement choices fetched from a URL and applies the picked one to the
 * current order. The private constructor builds one button per Button the server returns, each
 * wired to changeIngredient, which sends that button's request, stores any returned Order through
 * FormManager and closes the view; show is the only way to create it.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Button;

import java.util.ArrayList;
import java.util.List;

public class ChangeIngredient extends Container {
    
    private ChangeIngredient(String url) {
        super(new BorderLayout());
        
        int height = Modal.getContentHeightFromPercentage(0.95f);
        int width = Modal.getContentWidthFromPercentage(0.95f);
        
        // Stays empty when the request throws or returns no Button, and then nothing is added, so
        // the modal opens with no content.
        ArrayList<Component> list = new ArrayList<Component>();

        try {
            ResponseEventMessage responseEventMessage = FormManager.WSSERVICE.getRequest(url);
            // Only the type of the first mappable is checked before the whole list is copied as
            // Buttons.
            if(responseEventMessage.getMappable() instanceof Button) {

                List t = responseEventMessage.getMappables();
                ArrayList<Button> buttons = new ArrayList<Button>(t);
                
                int fontSize = Configuration.getSystemButtonFontSize();

                for(Button button : buttons) {
                    SelnotoButton ingredientButton = new SelnotoButton(button, fontSize);
                    ingredientButton.addActionListener(evt -> changeIngredient(button));
                    list.add(ingredientButton);
                }                  

            }
        } catch (Exception e) {
            Log.e(e);
        }

        if(!list.isEmpty()) {
            add(BorderLayout.CENTER, new VerticalBar(height, width, null, null, false, true, false, list));
        }
    }
    
    private void changeIngredient(Button button) {
        try {
            Mappable mappable = FormManager.WSSERVICE.request(button).getMappable();
            if( mappable instanceof com.selnoto.touchscreen.ui.Order) {
                FormManager.setOrder((com.selnoto.touchscreen.ui.Order)mappable);
            }
        } catch (Exception e) {
            Log.e(e);
        }
        // Runs whether the request succeeded or threw, so any tap ends the dialog; a reply that is
        // not an Order leaves the current order unchanged.
        Utilities.close(this);
    }    
    
    public static void show(String text, String url) {
        Modal modal = new Modal(text, new ChangeIngredient(url));
        modal.show();        
    }
}
