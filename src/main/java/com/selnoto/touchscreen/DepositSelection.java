/*
 * Deposit selection on an order with a settable id, released through MainSelection and compared by
 * identity.
 */
package com.selnoto.touchscreen;

public class DepositSelection extends com.selnoto.DepositSelection implements SettableId {
    public DepositSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }
    
    /**
     * An id of -1 is ignored, keeping the existing id.
     */
    public void setId(long id) {
        if(id != -1) {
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
    public boolean equals(Object obj) {
        return this == obj;
    }    
}
