/*
 * Describes one item's availability by name, an optional recipe id and a whole count, and orders
 * items by name so they can be kept in a TreeSet.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class AvailabilityItem extends MappableAdapter implements Comparable<AvailabilityItem> {
    private String name;
    private Long recipe;
    private int available;

    public AvailabilityItem() {
    }

    /**
     * Takes the name and id from the recipe when the item has one, otherwise the item's own name
     * and a null recipe.
     */
    public AvailabilityItem(com.selnoto.Item item) {
        name = item.getRecipe() !=null ? item.getRecipe().getName() : item.getName();
        recipe = item.getRecipe() != null ? item.getRecipe().getId() :null;
        // A negative stored value shows as 0; otherwise it is divided by 100 and rounded down,
        // e.g. 250 gives 2 and 99 gives 0.
        available = item.getAvailable().intValue() < 0 ? 0 : (int ) Math.floor(item.getAvailable().doubleValue() / 100);
    }
        
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setName(factory.getString(map, "name"));
        setRecipe(factory.getLong(map, "recipe"));
        setAvailable(factory.getInteger(map, "available"));
    }

    @Override
    public Map write(MappingFactory factory, boolean details) {
        Map map = super.write(factory, details);
        factory.put(map, "name", getName());
        factory.put(map, "recipe", getRecipe());
        factory.put(map, "available", getAvailable());
        return map;
    }

    @Override
    public int compareTo(AvailabilityItem item) {
        // Uses String.compareTo, so the order is case-sensitive and a null name on either side
        // throws.
        return this.getName().compareTo(item.getName());
    }
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param recipe the recipe to set
     */
    public void setRecipe(long recipe) {
        // Takes a primitive long, so once set through here recipe is never null; it is null only
        // if never set or if the item had no recipe.
        this.recipe = recipe;
    }

    /**
     * @return the recipe
     */
    public Long getRecipe() {
        return recipe;
    }

    /**
     * @param available the available to set
     */
    public void setAvailable(int available) {
        this.available = available;
    }

    /**
     * @return the available
     */
    public int getAvailable() {
        return available;
    }

}
