/*
 * Listener interface, marked as a java.util.EventListener, with one propertyChange callback taking
 * a PropertyChangeEvent.
 */
package com.selnoto.ordyximpl;

import java.util.EventListener;

public interface PropertyChangeListener extends EventListener {
    
    public void propertyChange(PropertyChangeEvent evt);
    
}
