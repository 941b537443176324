/*
 * Shows a modal menu of items in which tapping an item asks for a new availability count and
 * applies it to both the item and its button. The container records whether any value actually
 * changed. Closing it through the OK button or the modal's X refreshes Availability86 only in that
 * case.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.ItemButton;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Item;

public class EditAvailability extends Container {
    /**
     * Becomes true once any edit differs from the item's earlier value and is never reset, so one
     * real change is enough to trigger a refresh on close.
     */
    private boolean availabilityChanged = false;
    
    private EditAvailability(int width, int height) {
        super(new BorderLayout());
        SelnotoButton donBtn = SelnotoButton.Builder.ok().addActionListener(event -> close()).build();
        // Gives the menu the height left after the OK button and its vertical margins, so both fit
        // inside the modal content area.
        int menuHeight = height - donBtn.getPreferredH() - donBtn.getStyle().getVerticalMargins();
        add(BorderLayout.CENTER, new Menu((button, itemButton) -> { processAvailability(button, itemButton); }, true, false, false, width, menuHeight));
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(donBtn));
    }
    
    private void processAvailability(Item item, ItemButton itemButton) {
        Integer originalAvailability = item.getAvailable();
        // A null result leaves the item and its button untouched; -1 is turned into null below,
        // which removes the limit.
        Long available = FormManager.editAvailability(item.getName(), item.getRecipe(), item.getAvailable());
        
        if(available != null) {
            // -1 clears the availability limit
            if(available == -1) {
                available = null;
            }
            if(itemButton != null) {
                itemButton.setAvailable(available == null ? null : available.intValue());
            }
            item.setAvailable(available == null ? null : available.intValue());
            
            // Example: original 5 and new 5 is no change; original null and new 3, or original 5
            // and new null (from -1), set the flag.
            if(!availabilityChanged && ((originalAvailability == null && available != null) || (available == null && originalAvailability != null) || (available != null && originalAvailability != null && available.longValue() != originalAvailability.longValue()))) {
                availabilityChanged = true;
            }
        }
    }
    
    private void close() {
        // Availability86 is updated only when Utilities.close reports the container was closed and
        // at least one edit changed a value.
        if(Utilities.close(this) && availabilityChanged) {
            Availability86.update();
        }
    }
    
    public static void show() {
        final EditAvailability availability = new EditAvailability(Modal.getContentWidthFromPercentage(.95f), Modal.getContentHeightFromPercentage(.95f));
        Modal modal = new Modal(Selnoto.getResourceBundle().getString("AVAILABILITY"), availability);
        // Routing the X through close applies the same refresh rule as the OK button.
        modal.setXListener(event -> availability.close());
        modal.show(95, 95);
    }
}
