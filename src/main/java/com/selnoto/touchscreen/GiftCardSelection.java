/*
 * Order selection for gift cards that ignores an id of -1 in setId and compares only by identity.
 */
package com.selnoto.touchscreen;

public class GiftCardSelection extends com.selnoto.GiftCardSelection implements SettableId {
    
    public GiftCardSelection(com.selnoto.CustomerOrder order) {
        super(order);        
    }

    @Override
    public void setId(long id) {
        // An id of -1 is ignored so the current id is kept.
        if (id != -1) {
            this.id = id;
        }
    }
    
    protected void setOrder(CustomerOrder order) {
        super.setOrder(order);
    }
    

    @Override
    public void release() {
        MainSelection.release(this);        
    }    

    @Override
    public boolean equals(Object o) {
        // Equal only to itself, whatever its contents.
        return (this == o) ; 
    }
}
