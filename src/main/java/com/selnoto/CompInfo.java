/*
 * Shows a selection's complimentary discount as text: its name, the formatted amount in
 * parentheses with a minus sign, and optionally who gave it.
 */
package com.selnoto;

import com.selnoto.db.Serializable;
import com.selnoto.util.Formatter;

public class CompInfo extends Info {

    public CompInfo(Serializable remote, Selection selection) {
        this(remote, null, selection);
    }
    
    public CompInfo(Serializable remote, Announcer announcer, Selection selection) {
        super(remote, announcer, selection);
    }

    /**
     * showBy appends " - " and the giver's name only when getComplimentaryBy is non-null;
     * otherwise the result equals toString().
     */
    public String toString(boolean showBy) {
        return toString() + (showBy && selection.getComplimentaryBy() != null ? " - " + selection.getComplimentaryBy().getName() : "");
    }

    public String toString() {
        return selection.getComplimentaryName() + " (-" + Formatter.formatAmount(selection.getComplimentaryAmount()) + ")";
    }
    
}
