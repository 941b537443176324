/*
 * Comp with a field-by-field copy constructor and text that shows its percentage as a reduction.
 */
package com.selnoto.touchscreen;

import com.selnoto.util.Formatter;

public class Comp extends com.selnoto.Comp {
    public Comp(long id) {
        this.id = id;
    }
    
    /**
     * References such as schedules, recipeGroups, parent and serializer are shared with the
     * source, not duplicated.
     */
    public Comp(Comp comp) {
        this(comp.getId());
        this.dateCreated = comp.dateCreated;
        this.dateUpdated = comp.dateUpdated;
        this.description = comp.description;
        this.disabled = comp.disabled;
        this.name = comp.name;
        this.parent = comp.parent;
        this.percentage = comp.percentage;
        this.permission = comp.permission;
        this.recipeGroups = comp.recipeGroups;
        this.root = comp.root;
        this.schedules = comp.schedules;
        this.serializer = comp.serializer;
        this.updated = comp.updated;
    }

    @Override
    public String toString() {
        // Shows the name, then the formatted percentage with a minus sign and a percent sign in
        // parentheses.
        return name + " (-" + Formatter.formatPercentage(percentage) + "%)";
    }
}
