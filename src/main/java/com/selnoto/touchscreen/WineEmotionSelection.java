/*
 * Wine-emotion selection whose id can be assigned, whose release goes through MainSelection, and
 * whose equality is object identity.
 */
package com.selnoto.touchscreen;

public class WineEmotionSelection extends com.selnoto.WineEmotionSelection implements SettableId {
    public WineEmotionSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }

    public void setId(long id) {
        // An id of -1 is ignored and the current id is kept.
        if (id != -1) {
            this.id = id;
        }
    }

    protected void setOrder(CustomerOrder order) {
        super.setOrder(order);
    }

    public void release() {
        MainSelection.release(this);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }
}
