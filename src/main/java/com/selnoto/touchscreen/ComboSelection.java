/*
 * Combo selection on an order that keeps its combo item in step with its reference id and releases
 * its nested main selections along with itself.
 */
package com.selnoto.touchscreen;

public class ComboSelection extends com.selnoto.ComboSelection implements SettableId {
    public ComboSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }
    
    /**
     * An id of -1 is ignored, leaving the current id in place.
     */
    public void setId(long id) {
        if(id != -1) {
            this.id = id;
        }
    }
    
    /**
     * Only a changed refId triggers the store lookup and sets updated; the item found must be a
     * ComboItem for the cast.
     */
    public void setRefId(long refId) {
        if(this.refId != refId) {
            this.refId = refId;
            this.comboItem = (ComboItem)Manager.getStore().getItem(refId);
            updated = true;
        }
    }
    
    protected void setOrder(CustomerOrder order) {
        super.setOrder(order);
    }
    
    @Override
    public String getAnnouncerNameIncludingMultiplierAndPrefix() {
        String multiplier = getMultiplierToString();
        String prefix = getPreparationPrefix();
        // The combo item's announcer name replaces name only when name still equals the combo
        // item's name; e.g. multiplier "2x" and no prefix give "2x " followed by that name.
        return (multiplier == null ? "" : multiplier + " ")
            + (prefix == null ? "" : prefix + " ")
            + (comboItem != null && comboItem.getName().equals(name) ? comboItem.getAnnouncerName() : name);
    }
    
    @Override
    public void release() {
        // Releases itself and every child selection, then clears the list.
        MainSelection.release(this);
        for(com.selnoto.MainSelection mainSelection : getSelections()) {
            MainSelection.release(mainSelection);
        }
        removeAllMainSelections();
    }
    
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }    
}
