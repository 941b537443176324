package com.selnoto;

/**
 * <p>SideSelection class.</p>
 *
 *
 */
public class SideSelection extends Selection {

    /**
     * <p>Constructor for SideSelection.</p>
     *
     * @param selectionHost a {@link com.selnoto.CustomerOrder} object.
     */
    public SideSelection(CustomerOrder selectionHost) {
        super(selectionHost);
    }

    /** {@inheritDoc} */
    @Override
    public String toStringWithoutCharge() {
        // A quantity of 1 has no prefix; e.g. quantity 3 gives "3 - " followed by the prefixed
        // name.
        return (getQuantity() == 1 ? "" : getQuantity() + " - ") + getNameIncludingPrefix();
    }
    
}
