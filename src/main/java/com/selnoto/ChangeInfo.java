/*
 * Builds the display text for one ingredient change on a selection. It uses the plain name or the
 * announcer name depending on whether an announcer was supplied. It then adds a localized change
 * word, a quantity prefix and the formatted charge difference.
 */
package com.selnoto;

import com.selnoto.db.Serializable;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

/**
 * ChangeInfo provides a convenience wrapper for displaying an ingredient change
 * on a selection.
 *
 */
public class ChangeInfo extends Info {
    private ResourceBundle resource;
    private Ingredient ingredient;
    private Recipe recipe;

    /**
     * Delegates with a null announcer, so toString picks plain names rather than announcer names.
     */
    public ChangeInfo(ResourceBundle resource,  Serializable serializable, Selection selection, Ingredient ingredient, Recipe recipe) {
        this(resource, serializable, null, selection, ingredient, recipe);
    }
    
    public ChangeInfo(ResourceBundle resource, Serializable serializable, Announcer announcer, Selection selection, Ingredient ingredient, Recipe recipe) {
        super(serializable, announcer, selection);
        this.resource = resource;
        this.ingredient = ingredient;
        this.recipe = recipe;
    }
    
    public Ingredient getIngredient() {
        return ingredient;
    }
    
    public String toString() {
        String str = null;
        if(this.announcer == null) {
            str = ingredient.getName();
        } else {
            str = ingredient.getAnnouncerName();
        }
        long difference = this.selection.getCharge(ingredient);
        int quantity = this.selection.getQuantity(ingredient);
        
        // Change wording applies only to ingredients in the selection's recipe: none, light and
        // extra put the word before the name, on-the-side appends it, and any other change type
        // leaves the name unchanged.
        if(this.selection.getRecipe() != null && this.selection.getRecipe().contains(ingredient)) {
            switch(this.selection.getChangeType(ingredient)) {
                case Selection.CHANGE_NONE:
                    str = resource.getString("CHANGE_NONE") + " " + str;
                    break;
                case Selection.CHANGE_LIGHT:
                    str = resource.getString("CHANGE_LIGHT") + " " + str;
                    break;
                case Selection.CHANGE_EXTRA:
                    str = resource.getString("CHANGE_EXTRA") + " " + str;
                    break;
                case Selection.CHANGE_ON_THE_SIDE:
                    str += " " + resource.getString("CHANGE_ON_THE_SIDE");
                    break;
            }
        } else if(this.recipe == null) { 
        } else {
            // Reached for an ingredient outside the selection's recipe when a recipe was supplied;
            // that recipe's name replaces the ingredient's, while with no recipe the ingredient
            // name stands.
            if(this.announcer == null) {
                str = this.recipe.getName();
            } else {
                str = this.recipe.getAnnouncerName();
            }
        }
        // Quantity is prefixed only above 1 and the charge only when nonzero, e.g. quantity 2 with
        // a nonzero charge yields "2 - name (formatted amount)".
        if(quantity > 1) {
            str = quantity + " - " + str;
        }
        if(difference != 0) {
            str += " (" + Formatter.formatAmount(difference) + ")";
        }
        return str;
    }
}
