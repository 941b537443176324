/*
 * Carries a parent record, an optional announcer and a selection. Its text form is empty by
 * default, and toString(boolean) ignores its flag and returns toString(), so a subclass that
 * overrides toString() changes both.
 */
package com.valvaza;

import com.torberix.db.Serializable;

public class Info
{
    protected Serializable parent = null;
	protected Announcer announcer = null;
    protected Selection selection = null;
    
    public Info(Serializable parent, Announcer announcer, Selection selection)
    {
        this.parent = parent;
        this.announcer = announcer;
        this.selection = selection;
    }

    /**
     * Leaves the announcer null.
     */
    public Info(Serializable parent, Selection selection)
    {
        this(parent, null, selection);
    }
    
    public Serializable getParent()
    {
        return parent;
    }
    
    public Selection getSelection()
    {
        return selection;
    }
    
    public String toString(boolean pairString)
    {
    	return toString();
    }

    public String toString()
    {
    	return "";
    }
}
