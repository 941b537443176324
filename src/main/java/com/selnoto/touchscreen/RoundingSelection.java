/*
 * Touchscreen rounding selection that ignores an id of -1, passes release to MainSelection and
 * compares by identity only, so two equal-looking selections stay distinct.
 */
package com.selnoto.touchscreen;

public class RoundingSelection extends com.selnoto.RoundingSelection implements SettableId {

    public RoundingSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }

    @Override
    public void setId(long id) {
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
        return this == o;
    }
}
