/*
 * Touchscreen payment terminal built with a preset id. It shows as its name, clears parameters
 * through its params object and lets callers reset its updated flag.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.MappingFactory;

import java.util.Map;
import java.util.Vector;

public class PaymentTerminal extends com.selnoto.PaymentTerminal {
    /**
     * Event data value that Selnoto.fireEvent compares, as a literal string, to start a parameters
     * reload.
     */
    public static final String PARAMS_CHANGE = "PARAMS_CHANGE";

    /**
     * Transient, so it is null after deserialization; getPropertyChangeListeners recreates it when
     * it is needed.
     */
    protected transient Vector propertyChangeListeners = new Vector();   
    
    protected PaymentTerminal(final long id) {
        this.id = id;
    }

    @Override
    public void read(MappingFactory mappingFactory, Map data) throws Exception {
        super.read(mappingFactory, data);
    }

    private synchronized Vector getPropertyChangeListeners() {
        if (propertyChangeListeners == null) {
            propertyChangeListeners = new Vector();
        }
        return propertyChangeListeners;
    }
    
    @Override
    public String toString() {
        return getName();
    }  

    @Override
    public boolean removeAllParams() {
        return params.removeAllParams();
    }    

    public void resetUpdated() {
        updated = false;
    }
    
    
}
