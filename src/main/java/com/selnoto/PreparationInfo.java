/*
 * Adds a Preparation to the serializable, optional announcer and selection held by Info, and
 * renders the result as display text.
 */
package com.selnoto;

import com.selnoto.db.Serializable;
import com.selnoto.util.Formatter;

public class PreparationInfo extends Info {
    protected Preparation preparation;

    public PreparationInfo(Serializable serializable, Selection selection, Preparation preparation) {
        this(serializable, null, selection, preparation);
    }

    public PreparationInfo(Serializable serializable, Announcer announcer, Selection selection, Preparation preparation) {
        super(serializable, announcer, selection);
        this.preparation = preparation;
    }

    public Preparation getPreparation() {
        return preparation;
    }

    public String toString() {
    	// With an announcer, the announcer-specific name is used. A zero charge from the selection
    	// shows the bare name; otherwise the formatted amount follows in parentheses.
    	String name = announcer == null ? preparation.getName() : preparation.getAnnouncerName();
    	long price = selection.getCharge(preparation);
        return (price == 0 ? name : name + " (" + Formatter.formatAmount(price) + ")");
    }
}
