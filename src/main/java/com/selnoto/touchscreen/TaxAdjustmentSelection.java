/*
 * Tax adjustment selection tied to an order, with a settable id, release handed to MainSelection,
 * and equality by identity.
 */
package com.selnoto.touchscreen;

public class TaxAdjustmentSelection extends com.selnoto.TaxAdjustmentSelection implements SettableId {

    public TaxAdjustmentSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }

    @Override
    public void setId(long id){
        // An id of -1 is ignored, so the current id is kept.
        if(id != -1L) {
            this.id = id;
        }
    }

    protected void setOrder(CustomerOrder order){
        super.setOrder(order);
    }

    @Override
    public void release(){
        MainSelection.release(this);
    }

    @Override
    public boolean equals(Object obj){
        return this == obj;
    }
}
