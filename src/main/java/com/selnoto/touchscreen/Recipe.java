/*
 * Touchscreen recipe that turns its video, icon and OLO icon file names into paths under ./videos
 * and ./icons, and reports each file's size and modification time. On a re-read after the store
 * has loaded, it deletes any local file whose name the incoming data changes or drops. It also
 * tells whether any NonCompableRecipeGroups rule lists its recipe group, and it vetoes the
 * deletion of an ingredient it contains.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.MappingFactory;
import com.selnoto.one.Log;
import com.selnoto.rule.NonCompableRecipeGroups;
import com.selnoto.rule.Rule;
import com.selnoto.util.EventObject;

import java.util.Enumeration;
import java.util.Map;

public class Recipe extends com.selnoto.Recipe {

    public Recipe() {
    }

    /**
     * Sets id after the superclass constructor, for recipes built with a known identifier.
     */
    protected Recipe(long id) {
        super();
        this.id = id;
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        // File cleanup runs only once the store reports it is loaded; before that, reading touches
        // no files.
        if(Manager.getStore().isLoaded()) {
            // Must run before super.read, which replaces the names. A held "a.png" against an
            // incoming "b.png", or an absent key (null), deletes ./icons/a.png, and an equal name
            // keeps the file. Failures are only logged, so the read still completes.
            if(getIconPath() != null && getIconPath().length() > 0 && !getIconPath().equals((String)map.get("iconPath"))) {
                try {
                    Selnoto.deleteFile(getIconFullPath()); 
                } catch(Exception ex) {
                    Log.e(ex);
                }
            }
            if(getOloIconPath() != null && getOloIconPath().length() > 0 && !getOloIconPath().equals((String)map.get("oloIconPath"))) {
                try {
                    Selnoto.deleteFile(getOloIconFullPath());
                } catch(Exception ex) {
                    Log.e(ex);
                }
            }
            if(getVideoPath() != null && getVideoPath().length() > 0 && !getVideoPath().equals((String)map.get("videoPath"))) {
                try {
                    Selnoto.deleteFile(getVideoFullPath());
                } catch(Exception ex) {
                    Log.e(ex);
                }
            }
        }
        super.read(mappingFactory, map);
    }
    
    /**
     * Adds the ingredient without a print item.
     * 
     * @param ingredient
     * @param linkSharedData
     * @param update 
     */
    public void add(Ingredient ingredient, boolean linkSharedData, boolean update) {
        // Forwards to the superclass add with null as the print item.
        super.add(ingredient, null, linkSharedData, update);
    }

    // Video

    public long getVideoSize() {
        // -1 means no video name is set; otherwise the value is whatever Selnoto.getFileSize
        // returns for ./videos/<name>.
        long length = -1;
        if(getVideoPath() != null && !getVideoPath().isEmpty()) {
            length = Selnoto.getFileSize(getVideoFullPath());
        }
        return length;
    }

    public long getVideoLastModified() {
        long version = -1;
        if(getVideoPath() != null && !getVideoPath().isEmpty()) {
            version = Selnoto.getFileLastModified(getVideoFullPath());
        }
        return version;
    }

    public String getVideoFullPath() {
        String videoFullPath = null;
        if(getVideoPath() != null && !getVideoPath().isEmpty()) {
            // Relative path: "intro.mp4" becomes "./videos/intro.mp4". With no name set the result
            // is null.
            videoFullPath = "./videos/" + getVideoPath();
        }
        return videoFullPath;
    }


    // Icon

    public long getIconSize() {
        long length = -1;
        if(getIconPath() != null && !getIconPath().isEmpty()) {
            length = Selnoto.getFileSize(getIconFullPath());
        }
        return length;
    }

    public long getIconLastModified() {
        long version = -1;
        if(getIconPath() != null && !getIconPath().isEmpty()) {
            version = Selnoto.getFileLastModified(getIconFullPath());
        }
        return version;
    }

    public String getIconFullPath() {
        String iconFullPath = null;
        if(getIconPath() != null && !getIconPath().isEmpty()) {
            iconFullPath = "./icons/" + getIconPath();
        }
        return iconFullPath;
    }

    // OLO Icon

    public long getOloIconSize() {
        long length = -1;
        if(getOloIconPath() != null && !getOloIconPath().isEmpty()) {
            length = Selnoto.getFileSize(getOloIconFullPath());
        }
        return length;
    }

    public long getOloIconLastModified() {
        long version = -1;
        if(getOloIconPath() != null && !getOloIconPath().isEmpty()) {
            version = Selnoto.getFileLastModified(getOloIconFullPath());
        }
        return version;
    }

    public String getOloIconFullPath() {
        String iconFullPath = null;
        if(getOloIconPath() != null && !getOloIconPath().isEmpty()) {
            // Shares ./icons with the regular icon, so equal names resolve to the same file.
            iconFullPath = "./icons/" + getOloIconPath();
        }
        return iconFullPath;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Checks every rule stored under the NonCompableRecipeGroups class name and stops at the first
     * one whose groups include this recipe's group. With no such rules the recipe counts as
     * compable.
     */
    public boolean isCompable(Store store) {
        RecipeGroup recipeGroup = (RecipeGroup)store.getRecipeGroup(this);
        Enumeration<Rule> rulesListEnumerator = store.getRules("com.selnoto.touchscreen.rule.NonCompableRecipeGroups").elements();
        boolean compable = true;
        while(rulesListEnumerator.hasMoreElements() && compable) {
            NonCompableRecipeGroups nonCompableRecipeGroups = (NonCompableRecipeGroups)rulesListEnumerator.nextElement();
            if(nonCompableRecipeGroups.getRecipeGroups(store).contains(recipeGroup)) {
                compable = false;
            }
        }
        return compable;
    }

    @Override
    public void deleting(EventObject event) throws DeleteVetoException {
        // Only ingredient deletions are checked here, and the veto message is built from the
        // ingredient name and this recipe's name. Any other source, or an ingredient this recipe
        // lacks, goes on to the superclass check.
        Object source = event.getSource();
        if(source instanceof Ingredient) {
            Ingredient ingredient = (Ingredient)source;
            if(contains(ingredient)) {
                String[] args = {ingredient.getName(), getName()};
                throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("RECIPE_INGRED_X_IS_PART_OF_RECIPE_Y", args));
            }
        }
        super.deleting(event);
    }
}
