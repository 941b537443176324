/*
 * Touchscreen overage selection that ignores an id of -1, compares only by object identity and
 * passes release to MainSelection.
 */
package com.selnoto.touchscreen;

public class OverageSelection extends com.selnoto.OverageSelection implements SettableId {

    public OverageSelection(final com.selnoto.CustomerOrder customerOrder) {
        super(customerOrder);
    }

    @Override
    public void setId(long id) {
        // An id of -1 leaves the current id unchanged; any other value replaces it.
        if (id != -1) {
            this.id = id;
        }
    }

    protected void setOrder(CustomerOrder customerOrder) {
        super.setOrder(customerOrder);
    }
    
    @Override
    public void release() {
        MainSelection.release(this);    
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }    
}
