/*
 * Time-based selection on an order whose charge counts only once it is finalized, with a settable
 * id that ignores -1, release through MainSelection, and identity equality.
 */
package com.selnoto.touchscreen;

public class TimeBasedSelection extends com.selnoto.TimeBasedSelection implements SettableId {

    public TimeBasedSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }

    @Override
    public void setId(long id){
        if(id != -1L) {
            this.id = id;
        }
    }

    protected void setOrder(CustomerOrder order){
        super.setOrder(order);
    }

    @Override
    public long getCharge(long subTotal, boolean priceTaxable, boolean taxExempt, com.selnoto.CustomerOrderTax customerOrderTax){
        // Before finalization the charge is 0 whatever the inputs, so a subtotal of 1000 yields 0;
        // once finalized, the base calculation applies.
        return isFinalized() ? super.getCharge(subTotal, priceTaxable, taxExempt, customerOrderTax) : 0l;
    }

    public void release(){
        MainSelection.release(this);
    }

    @Override
    public boolean equals(Object obj){
        return this == obj;
    }
}
