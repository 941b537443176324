/*
 * Builds the display labels for one ingredient of a selection and maps them to and from
 * MappingFactory. The constructor works out a base label from the recipe membership, change type
 * and quantity. It then makes three versions, each with its own charge appended when that charge
 * is non-zero. read and write only move the id and the three finished labels.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.Announcer;
import com.selnoto.Ingredient;
import com.selnoto.Recipe;
import com.selnoto.Store;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.Map;

public class ChangedIngredient extends MappableAdapter {
    protected long id;
    protected String name;
    protected String nameCash;
    protected String nameCredit;

    public ChangedIngredient() {
    }

    public ChangedIngredient(Store store, com.selnoto.Selection selection, com.selnoto.Selection cashSelection, com.selnoto.Selection creditSelection, 
            Ingredient ingredient, Recipe recipe, Announcer announcer) {
        ResourceBundle r = ResourceBundle.getInstance();
        // A non-null announcer only switches to the announcer names; it is not used otherwise.
        String name = (announcer == null)?ingredient.getName():ingredient.getAnnouncerName();
        long amount = selection.getCharge(ingredient);
        // A null cash or credit selection falls back to the main selection's charge, so that label
        // then shows the same amount as name.
        Long cashAmount = cashSelection == null ? amount : cashSelection.getCharge(ingredient);
        Long creditAmount = creditSelection == null ? amount : creditSelection.getCharge(ingredient);

        int quantity = selection.getQuantity(ingredient);
        // When the ingredient is not part of the selection's recipe, the label becomes the
        // recipe's name if a recipe was passed, and otherwise stays the ingredient's name. The
        // change wording below applies only to recipe members.
        if(selection.getRecipe() == null || !selection.getRecipe().contains(ingredient)) {
            if(recipe != null) { 
                name = (announcer == null)?recipe.getName():recipe.getAnnouncerName();
            } 
        } else {
            // 1 = none, 2 = light, 3 = extra, 4 = on the side
            int changedType = selection.getChangeType(ingredient);
            // Codes 1 to 3 put the localized wording before the name and code 4 puts it after. Any
            // other value leaves the name as is.
            switch(changedType) {
                case 1: {
                    name = r.getString("CHANGE_NONE") + " " + name;
                    break;
                }
                case 2: {
                    name = r.getString("CHANGE_LIGHT") + " " + name;
                    break;                    
                }
                case 3: {
                    name = r.getString("CHANGE_EXTRA") + " " + name;
                    break;                    
                }
                case 4: {
                    name = name + " " + r.getString("CHANGE_ON_THE_SIDE");
                    break;                    
                }
            }
        }

        // The quantity prefix goes on after the change wording. For example, quantity 2 with code
        // 3 gives "2 - " + CHANGE_EXTRA text + " " + name.
        if(quantity > 1) {
            name = quantity + " - " + name;
        }

        // The cash and credit copies are taken before any price suffix, so each later receives
        // only its own amount.
        nameCash = name;
        nameCredit = name;
        // A zero charge adds no suffix. Any other amount, negative included, is appended in
        // parentheses as formatted by Formatter.formatAmount.
        if(amount != 0l) {
            name= name + " (" + Formatter.formatAmount(amount) + ")";
        }

        // cashAmount is a Long and is unboxed for the comparison. It cannot be null here, since
        // both branches that set it yield a value.
        if(cashAmount != 0l) {
            nameCash= nameCash + " (" + Formatter.formatAmount(cashAmount) + ")";
        }

        if(creditAmount != 0l) {
            nameCredit = nameCredit + " (" + Formatter.formatAmount(creditAmount) + ")";
        }

        this.name = name;
        // The id always comes from the ingredient, even when the label shows the recipe's name.
        this.id = ingredient.getId();
    }

    @Override
    public void read(MappingFactory f, Map map) throws Exception {
        super.read(f, map);
        setId(f.getLong(map, "id"));
        setName(f.getString(map, "name"));
        setNameCash(f.getString(map, "nameCash"));
        setNameCredit(f.getString(map, "nameCredit"));
    }

    @Override
    public Map write(MappingFactory f, boolean includeCollections) {
        Map map = super.write(f, includeCollections);
        f.put(map, "id", getId());
        f.put(map, "name", getName());
        f.put(map, "nameCash", getNameCash());
        f.put(map, "nameCredit", getNameCredit());
        return map;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameCash() {
        return nameCash;
    }

    public void setNameCash(String nameCash) {
        this.nameCash = nameCash;
    }

    public String getNameCredit() {
        return nameCredit;
    }

    public void setNameCredit(String nameCredit) {
        this.nameCredit = nameCredit;
    }
}
