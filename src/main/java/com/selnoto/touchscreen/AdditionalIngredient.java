/*
 * Touchscreen subclass that is built with a given id, displays as its name, and returns its
 * recipe's first ingredient, or null when the recipe has none.
 */
package com.selnoto.touchscreen;

public class AdditionalIngredient extends com.selnoto.AdditionalIngredient {

    protected AdditionalIngredient(long id) {
        this.id = id;
    }

    public Ingredient getIngredient() {
        return recipe.getIngredientCount() > 0 ? (Ingredient)recipe.getIngredients().iterator().next() : null;
    }
    
    @Override
    public String toString() {
        return name;
    }
}
