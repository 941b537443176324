/*
 * Extends Announcer with kitchen-display behaviour. read also links the dependent displays listed
 * by id in the stored map. getTerminal treats a numeric URL as a terminal id and looks that
 * terminal up in the store. getSummaryItems turns a terminal's SUM_ parameters into the matching
 * recipes and preparations. deleting vetoes the removal of any recipe or area that this display
 * still holds in its recipes or areas collections.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.Serializable;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class KitchenDisplay extends Announcer {
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // A missing dependentAnnouncers entry is treated as an empty list, so no dependents are
        // added. Each id is resolved through the factory as a KitchenDisplay.
        for (String id : (List<String>) (map.get("dependentAnnouncers") == null ? new ArrayList() : (List) map.get("dependentAnnouncers"))) {
            addDependent((KitchenDisplay)factory.get(KitchenDisplay.class, id));
        }
    }

    public Terminal getTerminal(Store store) {
        // The URL is used as a terminal id only when it is non-empty and numeric; otherwise null
        // is returned without searching. For example, URL "12" returns the store terminal whose id
        // is 12, or null if no terminal has that id.
        if (getURL() != null && !getURL().isEmpty() && StringUtils.isNumeric(getURL()) == true) {
            for (Enumeration<Terminal> e = store.getTerminals(); e.hasMoreElements();) {
                Terminal terminal = e.nextElement();
                if (terminal.getId() == Long.parseLong(getURL())) {
                    return terminal;
                }
            }
        }
        return null;
    }
    
    public ArrayList<Serializable> getSummaryItems(Store store, Terminal terminal) {
        // Putting the keys in a TreeSet sorts them by key name, which fixes the order of the
        // returned items. Keys ending in _R hold a recipe id and keys ending in _P hold a
        // preparation id; any other key is skipped.
        TreeSet tree = new TreeSet(terminal.getParamKeySet("SUM_"));
        ArrayList keys = new ArrayList(tree.size());
        for(Object key : tree) {
            if (((String)key).endsWith("_R") == true) {
                Recipe recipe = store.getRecipe(Long.parseLong(terminal.getParam((String)key)));
                // Ids the store cannot resolve are dropped, so the list never holds null entries.
                if (recipe != null) {
                    keys.add(recipe);
                }
            } else if (((String)key).endsWith("_P") == true) {
                // Preparation ids are handled the same way as recipe ids, and unresolved ones are
                // skipped.
                Preparation prep = store.getPreparation(Long.parseLong(terminal.getParam((String)key)));
                if (prep != null) {
                    keys.add(prep);
                }
            }
        }
        return keys;
    }

    @Override
    public void deleting(EventObject e) throws DeleteVetoException {
        Object source = e.getSource();
        if (source instanceof Recipe && recipes.contains((Recipe)source)) {
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("KITCHEN_DISPLAY_RECIPE_X_IS_PART_OF_KITCHEN_DISPLAY_Y", new String[] {((Recipe)source).getName(), getName()}));
        }
        if (source instanceof Area && areas.contains((Area)source)) {
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("KITCHEN_DISPLAY_AREA_X_IS_PART_OF_KITCHEN_DISPLAY_Y", new String[] {((Area)source).getName(), getName()}));
        }
    }
}
