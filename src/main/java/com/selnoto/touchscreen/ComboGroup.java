/*
 * Brings a combo group's main items in line with incoming data before the inherited read applies
 * the rest of the map.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class ComboGroup extends com.selnoto.ComboGroup {
    protected ComboGroup(long id) {
        this.id = id;
    }
    
    /**
     * Main item ids come from the "mainItem" strings in the map's "mainItems" list; a missing list
     * counts as empty, so every existing main item is removed. Any non-numeric id makes parseLong
     * throw before anything is removed.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        List<Long> ids = new ArrayList();
        List<Map> entries;
        if(map.get("mainItems") == null) {
            entries = new ArrayList();
        }else {
            entries = (List)map.get("mainItems");            
        }
        // Removals are collected during the enumeration and applied afterwards, so the group is
        // not changed while being enumerated.
        List<ComboGroupMainItem> itemsToRemove = new ArrayList();
        
        for(Map entry : entries) {
            ids.add(Long.parseLong((String)entry.get("mainItem")));
        }
        
        Enumeration<ComboGroupMainItem> mainItems = getComboGroupMainItems();
        while(mainItems.hasMoreElements()) {
            ComboGroupMainItem mainItem = mainItems.nextElement();
            if(ids.contains(mainItem.getMainItemId())) {
                // Do nothing, it is the same one
            }else {
                itemsToRemove.add(mainItem);
            }
        }
        
        for(ComboGroupMainItem mainItem : itemsToRemove) {
            remove(mainItem);
            // Only deletable items are purged: their default sides and taxes are removed, then the
            // main item and the recipe captured beforehand are deleted. Any delete failure is
            // silently ignored and the loop continues.
            if(mainItem.getSerializer(Factory.getInstance()).isDeletable()) {
                com.selnoto.Recipe recipe = mainItem.getMainItem().getRecipe();
                
                Store.removeDefaultSides((MainItem)mainItem.getMainItem());
                Store.removeTaxes(mainItem.getMainItem());
                try {
                    mainItem.getMainItem().getSerializer(Factory.getInstance()).delete();
                    if(recipe != null) {
                        recipe.getSerializer(Factory.getInstance()).delete();
                    }
                } catch(Exception e) {
                }
            }
        }

        // The inherited read runs last, after stale main items are gone.
        super.read(factory, map);
    }
    
}
