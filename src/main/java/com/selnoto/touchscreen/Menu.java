/*
 * Touchscreen menu that, before taking new data from a map, removes and deletes the sections, side
 * items and additional ingredients the map no longer lists. It also deletes icon files whose paths
 * have changed, then hands the rest of the read to the parent. The supported order types come from
 * the store parameters MENU_ORDER_TYPES and MENU_ORDER_TYPES_<id>, and icon paths are resolved
 * under ./icons/ to look up file size and modification time.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.MappingFactory;
import com.selnoto.one.Log;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class Menu extends com.selnoto.Menu {
    protected Menu(long id) {
        this.id = id;
    }

    /**
     * Compares the current children with the incoming map before super.read runs, so removals are
     * made while the old lists are still in place. A missing key counts as an empty list, which
     * removes every child of that kind.
     */
    @Override
    public void read(MappingFactory mapping, Map map) throws Exception {
        ArrayList<Long> sections = new ArrayList<>();
        List secs = map.get("sections") == null ? new ArrayList():(List)map.get("sections");
        ArrayList<com.selnoto.Section> toRemoveSections = new ArrayList<>();
        // Section entries are maps whose "id" string is parsed to a long; a non-numeric id throws
        // NumberFormatException and aborts the whole read.
        for (Object objectId1 : secs) {
            sections.add(Long.parseLong((String) ((Map) objectId1).get("id")));
        }
        // Candidates go into a separate list first, so remove does not change this.sections while
        // it is being iterated.
        for (com.selnoto.Section section : this.sections) {
            if (!sections.contains(section.getId())) {
                toRemoveSections.add(section);
            }
        }
        for (com.selnoto.Section s : toRemoveSections) {
            remove(s);
            // The section is always detached from the menu, but its items and sections are removed
            // from the store and its record deleted only when its serializer says it is deletable;
            // a failed delete is ignored.
            if (s.getSerializer(Factory.getInstance()).isDeletable()){
                Section sx = (Section)s;
                Store.removeItems(sx);
                Store.removeSections(sx);
                try {
                    s.getSerializer(Factory.getInstance()).delete();
                } catch (Exception e){

                }
            }
        }
        // Unlike sections, these lists hold plain id strings, matched against Long.toString of
        // each current id; for example, id 42 is kept only if "42" is present.
        List objectIds = map.get("sideItems") == null ? new ArrayList():(List)map.get("sideItems");
        ArrayList<com.selnoto.SideItem> toRemove = new ArrayList<>();
        for (com.selnoto.SideItem sideItem : this.sideItems) {
            if (!objectIds.contains(Long.toString(sideItem.getId()))) {
                toRemove.add(sideItem);
            }
        }
        for (com.selnoto.SideItem si : toRemove) {
            remove(si);
            com.selnoto.Recipe recipe = si.getRecipe();
            Store.removeTaxes(si);
            try {
                // Both deletes share one try block, so if the side item cannot be deleted its
                // recipe is left as well.
                si.getSerializer(Factory.getInstance()).delete();
                recipe.getSerializer(Factory.getInstance()).delete();
            } catch (Exception e){
            }
        }
        objectIds = map.get("additionalIngredients") == null ? new ArrayList():(List)map.get("additionalIngredients");
        ArrayList<com.selnoto.AdditionalIngredient> toRemoveAdditionalIngreds = new ArrayList<>();
        for (com.selnoto.AdditionalIngredient aii : this.additionalIngredients) {
            if (!objectIds.contains(Long.toString(aii.getId()))) {
                toRemoveAdditionalIngreds.add(aii);
            }
        }
        for (com.selnoto.AdditionalIngredient aii : toRemoveAdditionalIngreds) {
            remove(aii);
            Recipe recipe = (Recipe)aii.getRecipe();
            // The recipe group is looked up before deletion so the recipe can be taken out of it;
            // this step is skipped when no group is found.
            RecipeGroup rg = (RecipeGroup)Manager.getStore().getRecipeGroup(recipe);
            Store.removeTaxes(aii);
            try {
                aii.getSerializer(Factory.getInstance()).delete();
                if (rg != null) {
                    rg.remove(recipe);
                }
                recipe.getSerializer(Factory.getInstance()).delete();
            } catch (Exception e) {
                //Do nothing
            }
        }
        // Old icon files are deleted only once the store is loaded, and only when a non-empty
        // current path differs from the map's new path; failures are logged and do not stop the
        // read.
        if (Manager.getStore().isLoaded()) {
            if (getIconPath() != null && getIconPath().length() > 0 && !getIconPath().equals(map.get("iconPath"))) {
                try {
                    Selnoto.deleteFile(getIconFullPath());
                }
                catch (Exception ex) {
                    Log.e(ex);
                }
            }
            if (getOloIconPath() != null && getOloIconPath().length() > 0 && !getOloIconPath().equals(map.get("oloIconPath"))) {
                try {
                    Selnoto.deleteFile(getOloIconFullPath());
                }
                catch (Exception ex) {
                    Log.e(ex);
                }
            }
        }    
        // Runs after all the cleanup above, once the old icon paths have been compared with the
        // map.
        super.read(mapping, map);
    }
    
    protected void add(Section section) {
        super.add(section);
    }
    
    protected void remove(Section section) {
        super.remove(section);
    }
    
    protected void add(SideItem sideItem) {
        super.add(sideItem);
    }
    
    protected void remove(SideItem sideItem) {
        super.remove(sideItem);
    }

    protected void add(AdditionalIngredient additionalIngredient) {
        super.add(additionalIngredient);
    }
    
    protected void remove(AdditionalIngredient additionalIngredient) {
        super.remove(additionalIngredient);
    }
    
    /**
     * Counts the comma-separated entries of MENU_ORDER_TYPES_<id> when MENU_ORDER_TYPES is true,
     * and returns 0 when the flag is off or the per-menu parameter is missing; for example,
     * "1,3,5" gives 3.
     */
    public int getOrderTypeCount(Store store) {
        String orderTypes;
        if (Boolean.parseBoolean(store.getParam("MENU_ORDER_TYPES"))) {
            String orderTypesParam = "MENU_ORDER_TYPES_" + getId();
            String orderTypesString = store.getParam(orderTypesParam);
            orderTypes = orderTypesString;
        } else {
            orderTypes = null;
        }
        return orderTypes == null ? 0 : StringUtils.split(orderTypes, ",").size();
    }

    /**
     * Supported by default: a type is rejected only when the flag is on, the per-menu list exists,
     * and the type's decimal string is not in it. For example, list "1,3" rejects type 2, while
     * with no list every type passes.
     */
    public boolean isOrderTypeSupported(Store store, int orderType) {
        boolean menuSupported = true;
        if (Boolean.parseBoolean(store.getParam("MENU_ORDER_TYPES"))) {
            String orderTypesParam = "MENU_ORDER_TYPES_" + getId();
            String orderTypesString = store.getParam(orderTypesParam);
            ArrayList<String> orderTypes = orderTypesString == null ? null : StringUtils.split(orderTypesString, ",");
            if (orderTypes != null && !orderTypes.contains(Integer.valueOf(orderType).toString())) {
                menuSupported = false;
            }
        }
        return menuSupported;
    }
    
    /**
     * A TreeSet returns the per-menu types in ascending order without duplicates; the set is empty
     * when the flag is off or no list exists, and a non-numeric entry throws
     * NumberFormatException.
     */
    public Iterable<Integer> getOrderTypes(Store store) {
        TreeSet<Integer> orderTypesList = new TreeSet<Integer>();
        if (Boolean.parseBoolean(store.getParam("MENU_ORDER_TYPES"))) {
            String orderTypesParam = "MENU_ORDER_TYPES_" + getId();
            String orderTypesString = store.getParam(orderTypesParam);
            ArrayList<String> orderTypes = orderTypesString == null ? null : StringUtils.split(orderTypesString, ",");
            if (orderTypes != null) {
                for (String orderType : orderTypes) {
                    orderTypesList.add(Integer.parseInt(orderType));
                }
            }
        } 
        return orderTypesList;
    }
    
    public long getIconSize() {
        // Returns -1 when there is no icon path; otherwise it takes the size of the file under
        // ./icons/.
        return getIconPath() == null || getIconPath().isEmpty() ? -1 : Selnoto.getFileSize(getIconFullPath());
    }
    
    public long getIconLastModified() {
        return getIconPath() == null || getIconPath().isEmpty() ? -1 : Selnoto.getFileLastModified(getIconFullPath());
    }
    
    public String getIconFullPath() {
        // Null for a null or empty icon path, otherwise the path is prefixed with ./icons/; for
        // example, "a.png" becomes "./icons/a.png".
        return getIconPath() == null || getIconPath().isEmpty() ? null : "./icons/" + getIconPath(); 
    }
    
    public long getOloIconSize() {
        // Uses the same -1 rule as the main icon, applied to the OloIcon path.
        return getOloIconPath() == null || getOloIconPath().isEmpty() ? -1 : Selnoto.getFileSize(getOloIconFullPath());
    }
    
    public long getOloIconLastModified() {
        return getOloIconPath() == null || getOloIconPath().isEmpty() ? -1 : Selnoto.getFileLastModified(getOloIconFullPath());
    }    
    
    public String getOloIconFullPath() {
        return getOloIconPath() == null || getOloIconPath().isEmpty() ? null : "./icons/" + getOloIconPath(); 
    }
}
