/*
 * Holds a named group of recipes, with a flag saying whether the group is used for seat counts,
 * and converts it to and from a map through a MappingFactory. Members are kept in a table from
 * each Recipe to a small wrapper that remembers whether the group has been written since that
 * recipe joined. Adding a recipe registers the group as a delete-veto listener on that recipe's
 * serializer, so deleting a member recipe is refused with a localized message. Removing the
 * recipe, or deleting the group, unregisters the listener again. read reconciles membership with
 * the list of id strings in the map, and write emits that list.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.JsonInclude;
import com.selnoto.ordyximpl.JsonProperty;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/* 
 * Recipe Group
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecipeGroup extends SerializableAdapter implements DeleteVetoListener {
    protected String group = null;
    /**
     * Keys are the member recipes and values their wrappers; being a Hashtable, neither may be
     * null.
     */
    protected Hashtable<Recipe, RecipeGroupRecipe> recipes = new Hashtable();
    protected boolean useForSeatCount = false;
    
    /**
     * The inherited fields are read first. A missing "recipes" entry counts as an empty list, so
     * every current member is removed. For example, members with ids 1 and 2 read against
     * ["2","3"] drop 1, keep 2 and add 3. Removals are collected in a separate list before calling
     * remove, so the key set is not changed while it is being iterated.
     */
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);

        setGroup((String)map.get("group"));
        setUseForSeatCount(factory.getBoolean(map, "useForSeatCount"));

        List products;
        if(map.get("recipes") == null) {
            products = new ArrayList();
        } else {
            products = (List)map.get("recipes");
        }
        
        List<Recipe> removed = new ArrayList();
        for(Recipe product : recipes.keySet()) {
            // Membership is tested by the id's decimal string, the same form write emits.
            if(!products.contains(Long.toString(product.getId()))) {
                removed.add(product);
            }
        }
        
        for(Recipe product : removed) {
            remove(product);
        }
        
        Iterator it = products.iterator();
        while(it.hasNext()) {
            // Each id is resolved through the factory using the map's "@url"; add ignores a null
            // result and recipes already present.
            add(factory.get(Recipe.class, (String)it.next(), factory.getString(map, "@url")));
        }
    }

    /**
     * When the group is empty the "recipes" key is left out entirely, which read treats the same
     * as an empty list.
     */
    public Map write(MappingFactory factory, boolean recursive) {
        Map map = super.write(factory, recursive);
        
        factory.put(map, "group", getGroup());
        factory.put(map, "useForSeatCount", isUseForSeatCount());

        if(!recipes.isEmpty()) {
            // This local list shadows the field, so the loop below reaches the members through
            // this.recipes.
            List recipes = new ArrayList();
            map.put("recipes", recipes);
            for(RecipeGroupRecipe product : this.recipes.values()) {
                recipes.add(Long.toString(product.recipe.getId()));
            }
        }
        
        return(map);
    }
    
    @JsonProperty
    public void setGroup(String group) {
        // Changes the value and raises updated only when it really changes. Both null means no
        // change, and exactly one null means a change. Two non-null values count as a change
        // unless they are equal, so "Bar" to "Bar" leaves updated alone.
        if((group != null || this.group != null) && (this.group != null || group != null) && (this.group == null || group == null || !this.group.equals(group))) {
            this.group = group;
            updated = true;
        }
    }

    @JsonProperty
    public String getGroup() {
        return(group);
    }

    @JsonProperty
    public boolean isUseForSeatCount() {
        return(useForSeatCount);
    }

    @JsonProperty
    public void setUseForSeatCount(boolean useForSeatCount) {
        // updated is raised only when the flag actually flips.
        if(this.useForSeatCount != useForSeatCount) {
            this.useForSeatCount = useForSeatCount;
            updated = true;
        }
    }

    /**
     * Skips null and recipes already in the group, so repeated ids from read register the veto
     * listener only once.
     */
    protected synchronized void add(Recipe recipe) {
        if(recipe != null && getRecipeGroupRecipe(recipe) == null){
            recipes.put(recipe, new RecipeGroupRecipe(recipe));
            recipe.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * The listener is unregistered and updated raised only when the recipe was really a member.
     */
    public synchronized void remove(Recipe recipe) {
        if(recipes.remove(recipe) != null) {
            recipe.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }
    
    protected RecipeGroupRecipe getRecipeGroupRecipe(Recipe recipe) {
        return(recipes.get(recipe));
    }

    public boolean contains(Recipe recipe) {
        return(recipes.containsKey(recipe));
    }

    @JsonIgnore
    public Enumeration getRecipes() {
        // Copies the keys into a new Vector, so callers enumerate a snapshot unaffected by later
        // add or remove calls.
        return(new Vector(recipes.keySet()).elements());
    }

    /**
     * After this group is written, every current member is marked serialized, so isNew reports
     * false for it until it is removed and added again.
     */
    public void written(EventObject event) {
        super.written(event);
        Object source = event.getSource();
        if(source.equals(this)){
            for(RecipeGroupRecipe recipe : recipes.values()){
                recipe.serialized = true;
            }
        }
    }

    /**
     * Vetoes only when the recipe being deleted is a member; the message is filled with the
     * recipe's name and this group's name.
     */
    public void deleting(EventObject event) throws DeleteVetoException {
        Object source = event.getSource();
        if(source instanceof Recipe) {
            Recipe recipe = (Recipe)source;
            if(contains(recipe)) {
                String messages[] = new String[] {recipe.getName(), getName()};
                throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("RECIPEGROUP_RECIPE_X_IS_PART_OF_RECIPEGROUP_Y", messages));
            }
        }
    }

    /**
     * When this group itself is deleted, it unregisters from every member's serializer before
     * clearing the table, and the inherited handling runs afterwards for every event.
     */
    public void deleted(EventObject event) {
        if(event.getSource() == this) {
            for(RecipeGroupRecipe recipe : recipes.values()) {
                recipe.recipe.getSerializer().removeDeleteVetoListener(this);
            }
            recipes.clear();
        }
        super.deleted(event);
    }
    
    /**
     * True for a recipe that is not a member, or one added since the last write of this group.
     */
    public boolean isNew(Recipe recipe) {
        RecipeGroupRecipe recipeGroupRecipe = getRecipeGroupRecipe(recipe);
        return(recipeGroupRecipe == null || !recipeGroupRecipe.serialized);
    }
 
    /**
     * Per-member wrapper; serialized starts false and is set only by written.
     */
    class RecipeGroupRecipe{
        boolean serialized = false;
        Recipe recipe;
        
        public RecipeGroupRecipe(Recipe recipe) {
            this.recipe = recipe;
        }
    }

}
