/*
 * A contract for kiosk buttons bound to a Mappable and a quantity, with setters for selection,
 * enabled state, text and description.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Component;
import com.selnoto.db.Mappable;

public interface SelectableButton {

    Mappable getMappable();
    
    int getQuantity();

    void setSelected(boolean w);
    
    void setDescription(Component description);
    
    void setText(String text);
    
    void setEnabled(boolean w);
    
}
