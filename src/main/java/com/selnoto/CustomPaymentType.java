/*
 * A payment type known only by its name: equality compares names, toString returns the name, and
 * its own deletion either records the disable date or resets it to an unsaved state.
 */
package com.selnoto;

import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;

import java.util.Date;

public class CustomPaymentType extends SerializableAdapter {
    
    public void deleted(EventObject event) {
        if (event.getSource() == this) {
            if (event.getData() != null && event.getData() instanceof Date) {
                disabled = (Date)event.getData();
                dateUpdated = (Date)event.getData();
            } else {
                dateUpdated = dateCreated = new Date();
                id = (long)-1;
            }
            updated = false;
        }
    }

    /**
     * Classes must match in one direction or the other; names are then compared with nulls
     * handled, so two types with null names are equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return (o == null || (!getClass().isInstance(o) && !o.getClass().isInstance(this)) ? false :
                (name == null ? ((SerializableAdapter)o).getName() == null :
                name.equals(((SerializableAdapter)o).getName())));
    }
    
    public String toString() {
        return getName();
    }
    
}
