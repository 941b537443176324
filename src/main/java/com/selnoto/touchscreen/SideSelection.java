/*
 * Side selection whose release deletes the stored records it used: its own recipe, its
 * preparations, and the ingredient and recipe of each change. It can also test whether any
 * preparation of a group is present, and it ignores an id of -1.
 */
package com.selnoto.touchscreen;

import com.selnoto.Selection;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.Serializable;
import com.selnoto.ordyximpl.SQLException;

import java.util.Enumeration;
import java.util.Vector;

public class SideSelection extends com.selnoto.SideSelection implements SettableId {

    public SideSelection(com.selnoto.CustomerOrder order) {
        super(order);
    }

    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }

    protected Serializable getChange(Ingredient ingredient) {
        return super.getChange(ingredient);
    }
    
    /**
     * Stops at the first preparation of the group that this selection contains; an empty group
     * gives false.
     */
    public boolean contains(PreparationGroup preparationGroup) {
        Enumeration en = preparationGroup.getPreparations();
        boolean contains = false;
        while(en.hasMoreElements() && !contains) {
            Preparation preparation = (Preparation) en.nextElement();
            contains = contains(preparation);
        }
        return contains;
    }

    @Override
    public void release() {
        // The preparations, each change's ingredient and recipe, and the recipe field are copied
        // before super.release() runs, and the deletes below work from these copies.
        Vector<com.selnoto.Preparation> preparations = new Vector<com.selnoto.Preparation>();
        Vector<com.selnoto.Ingredient> ingredients = new Vector<com.selnoto.Ingredient>();
        Vector<com.selnoto.Recipe> recipes = new Vector<com.selnoto.Recipe>();

        for (com.selnoto.Preparation preparation : getPreparations()) {
            preparations.addElement(preparation);
        }
        for (Selection.Change change : getChanges()) {
            ingredients.addElement(change.getIngredient());
            recipes.addElement(change.getRecipe());
        }

        Recipe recipe = (Recipe)this.recipe;
        
        super.release();
        
        // Deletes run in a fixed order: own recipe, preparations, ingredients, then change
        // recipes. Each delete sits in its own try, so a veto or SQL error on one record does not
        // stop the rest.
        if (recipe != null) {
            try {
                recipe.getSerializer(Factory.getInstance()).delete();
            } catch (DeleteVetoException | SQLException e) {
                
            }
        }
        
        for (Enumeration<com.selnoto.Preparation> e = preparations.elements(); e.hasMoreElements();) {
            try {
                ((Preparation) e.nextElement()).getSerializer(Factory.getInstance()).delete();
            } catch (DeleteVetoException | SQLException ex) {
            }
        }

        for (Enumeration<com.selnoto.Ingredient> e = ingredients.elements(); e.hasMoreElements();) {
            try {
                ((Ingredient) e.nextElement()).getSerializer(Factory.getInstance()).delete();
            } catch (DeleteVetoException | SQLException ex) {
            }
        }

        // A recipe shared by several changes appears once per change, so its delete is attempted
        // each time.
        for (Enumeration<com.selnoto.Recipe> e = recipes.elements(); e.hasMoreElements();) {
            try {
                ((Recipe) e.nextElement()).getSerializer(Factory.getInstance()).delete();
            } catch (DeleteVetoException | SQLException ex) {
            }
        }
    }
    
    @Override
    public void setParent(Serializable serializable) {
        super.setParent(serializable);
    }

    /**
     * Identity equality, so selections with equal fields stay distinct in collections.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }
}
