package com.selnoto;

import com.selnoto.MainSelection.Side;
import com.selnoto.db.Serializable;
import com.selnoto.util.Formatter;

/**
 * <p>SideInfo class.</p>
 *
 *
 */
public class SideInfo extends Info {

    private Side side;
    private Integer quantity;
    
    /**
     * <p>Constructor for SideInfo.</p>
     *
     * @param source a {@link com.selnoto.db.Serializable} object.
     * @param selection a {@link com.selnoto.Selection} object.
     * @param side a {@link com.selnoto.MainSelection.Side} object.
     */
    public SideInfo(Serializable source, Selection selection, Side side) {
        this(source, null, selection, side, null);
    }

    /**
     * <p>Constructor for SideInfo.</p>
     *
     * @param source a {@link com.selnoto.db.Serializable} object.
     * @param selection a {@link com.selnoto.Selection} object.
     * @param side a {@link com.selnoto.MainSelection.Side} object.
     * @param quantity a {@link java.lang.Integer} object.
     */
    public SideInfo(Serializable source, Selection selection, Side side, Integer quantity) {
        this(source, null, selection, side, quantity);
    }
    
    /**
     * <p>Constructor for SideInfo.</p>
     *
     * @param source a {@link com.selnoto.db.Serializable} object.
     * @param announcer a {@link com.selnoto.Announcer} object.
     * @param selection a {@link com.selnoto.Selection} object.
     * @param side a {@link com.selnoto.MainSelection.Side} object.
     */
    public SideInfo(Serializable source, Announcer announcer, Selection selection, Side side) {
        this(source, announcer, selection, side, null);
    }
    
    /**
     * <p>Constructor for SideInfo.</p>
     *
     * @param source a {@link com.selnoto.db.Serializable} object.
     * @param announcer a {@link com.selnoto.Announcer} object.
     * @param selection a {@link com.selnoto.Selection} object.
     * @param side a {@link com.selnoto.MainSelection.Side} object.
     * @param quantity a {@link java.lang.Integer} object.
     */
    public SideInfo(Serializable source, Announcer announcer, Selection selection, Side side, Integer quantity) {
        super(source, announcer, selection);
        this.side = side;
        this.quantity = quantity;
    }

    /**
     * <p>Getter for the field <code>side</code>.</p>
     *
     * @return a {@link com.selnoto.MainSelection.Side} object.
     */
    public Side getSide() {
        return side;
    }

    /**
     * <p>Getter for the field <code>quantity</code>.</p>
     *
     * @return a {@link java.lang.Integer} object.
     */
    public Integer getQuantity() {
        return quantity;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {       
        // The charge is appended in parentheses only when nonzero, e.g. " (" + formatted amount +
        // ")".
        long charge = side.getCharge();
        // Requires the side's selection to be a SideSelection; any other type throws
        // ClassCastException. The quantity field is not used here.
        return ((SideSelection)side.getSelection()).toStringWithoutCharge()+ (charge == 0 ? "" : " (" + Formatter.formatAmount(charge) + ")");
    }
    
    /**
     * <p>toStringWithoutQuantity.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String toStringWithoutQuantity() {       
        // Same as toString() but built from the prefixed name, so the selection's quantity is left
        // out.
        long charge = side.getCharge();
        return ((SideSelection)side.getSelection()).getNameIncludingPrefix() + (charge == 0 ? "" : " (" + Formatter.formatAmount(charge) + ")");
    }

}
