/*
 * Touchscreen order selection that adds id assignment, weight handling and a static release
 * routine. release frees a selection and then deletes its recipe, preparations, ingredients and
 * side recipes through Factory serializers. It copies every related object out before calling free
 * and deletes them only afterwards, in that fixed order, ignoring any veto or SQL failure. Two
 * selections are equal only when they are the same object.
 */
package com.selnoto.touchscreen;

import com.selnoto.Selection;
import com.selnoto.ordyximpl.SQLException;

import java.util.Enumeration;
import java.util.Vector;

public class MainSelection extends com.selnoto.MainSelection implements SettableId {
    public MainSelection() {
        super(null);
    }
    
    public MainSelection(com.selnoto.CustomerOrder customerOrder) {
        super(customerOrder);
    }
    
    public void setId(long id) {
        // An id of -1 is ignored and the current id is kept.
        if (id != -1) {
            this.id = id;
        }
    }
    
    protected void setOrder(CustomerOrder customerOrder) {
        super.setOrder(customerOrder);
    }
    
    public void setWeight(Store store, User currentUser, int weight, boolean checkPermission) {
        // For a weigh-only item, the old multiplier is saved as the reference number when
        // permission is not checked, the user holds REMOVE_WEIGH_ONLY, or the store has no scales;
        // the multiplier then becomes the new weight. For example, multiplier 3 and weight 250
        // give reference "3" and multiplier 250.
        if (isWeighOnly(store) && (!checkPermission || currentUser.isGranted("REMOVE_WEIGH_ONLY") || !store.hasScales())) {
            setReferenceNumber(Integer.toString(getMultiplier()));
        }
        setMultiplier(weight);
    }

    public static void release(com.selnoto.MainSelection selection) {
        Vector preparations = new Vector();
        Vector ingredients = new Vector();
        Vector recipes = new Vector();
        for (com.selnoto.Preparation p : selection.getPreparations()) {
            preparations.addElement(p);
        }
        // Each change adds both its ingredient and its recipe; the default sides then add more
        // recipes to the same list.
        for (Selection.Change c : selection.getChanges()) {
            ingredients.addElement(c.getIngredient());
            recipes.addElement(c.getRecipe());                        
        }
        Enumeration e1 = selection.getDefaultSides();
        while (e1.hasMoreElements()) {
            recipes.addElement((Recipe)e1.nextElement());
        }
        Recipe recipe = (Recipe)selection.getRecipe();
        // free runs after the related objects have been copied out, so the deletions below work
        // from those copies.
        selection.free();
        if (recipe != null) {
            try {
                // DeleteVetoException and SQLException are swallowed for each deletion here, so
                // one object that cannot be deleted does not stop the rest.
                recipe.getSerializer(Factory.getInstance()).delete();
            } catch (com.selnoto.db.DeleteVetoException ex) {
                //Do nothing
            } catch (SQLException ex) {
                //Do nothing
            }
    
        }
        e1 = preparations.elements();
        while (e1.hasMoreElements()) {
            try {
                Preparation p = (Preparation)e1.nextElement();
                p.getSerializer(Factory.getInstance()).delete();
            } catch (com.selnoto.db.DeleteVetoException ex) {
                //Do nothing
            } catch (SQLException ex) {
                //Do nothing
            }
        }
        e1 = ingredients.elements();
        while (e1.hasMoreElements()) {
            try {
                Ingredient ingredient = (Ingredient)e1.nextElement();
                ingredient.getSerializer(Factory.getInstance()).delete();
            } catch (com.selnoto.db.DeleteVetoException ex) {
                //Do nothing
            } catch (SQLException ex) {
                //Do nothing
            }
        }
        e1 = recipes.elements();
        while (e1.hasMoreElements()) {
            try {
                Recipe r = (Recipe)e1.nextElement();
                r.getSerializer(Factory.getInstance()).delete();
            } catch (com.selnoto.db.DeleteVetoException ex) {
                //Do nothing
            } catch (SQLException ex) {
                //Do nothing
            }
        }
        
    }
    
    public void release() {
        release(this);
    }
    
    public boolean equals(Object obj) {
        // Identity comparison, so two distinct selections with the same content are never equal.
        return this == obj;
    }
}
