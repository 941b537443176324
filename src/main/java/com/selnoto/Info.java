/*
 * Info pairs a parent Serializable with a Selection and an optional Announcer, which is null when
 * the two-argument constructor is used.
 */
package com.selnoto;

import com.selnoto.db.Serializable;

public class Info {

    protected Serializable parent;
    protected Announcer announcer;
    protected Selection selection;

    public Info(Serializable parent, Selection selection) {
        this(parent, null, selection);
    }

    public Info(Serializable parent, Announcer announcer, Selection selection) {
        this.parent = parent;
        this.announcer = announcer;
        this.selection = selection;
    }

    public Serializable getParent() {
        return parent;
    }

    public Selection getSelection() {
        return selection;
    }

    /**
     * The printer flag is ignored here; both toString forms return the plain toString(), which is
     * an empty string.
     */
    public String toString(boolean printer) {
        return toString();
    }
    
    @Override
    public String toString() {
        return "";
    }
    
}
