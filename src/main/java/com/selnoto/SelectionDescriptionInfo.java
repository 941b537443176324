package com.selnoto;

import com.selnoto.db.Serializable;

/**
 * <p>SelectionDescriptionInfo class.</p>
 *
 *
 */
public class SelectionDescriptionInfo extends Info {

    /**
     * <p>Constructor for SelectionDescriptionInfo.</p>
     *
     * @param source a {@link com.selnoto.db.Serializable} object.
     * @param selection a {@link com.selnoto.Selection} object.
     */
    public SelectionDescriptionInfo(Serializable source, Selection selection) {
        super(source, selection);
    }
 
    /** {@inheritDoc} */
    @Override
    public String toString() {       
        // Shows the selection's description rather than its name.
        return selection.getDescription();
    }
    
}
