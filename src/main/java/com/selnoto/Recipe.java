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
import com.selnoto.util.Measurement;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class represents a recipe
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL) 
public class Recipe extends SerializableAdapter implements DeleteVetoListener, Cloneable {
    
    public Recipe(){
    }
    
    @Override
    public void read(MappingFactory factory, Map d) throws Exception {
        super.read(factory, d); 
         
        setAnnouncerName((String) d.get("announcerName"));
        setOloName((String) d.get("oloName"));
        setSelectable(factory.getBoolean(d, "selectable"));
        setBarCode((String) d.get("barCode"));
        // An absent "availability" key leaves the stored value null, which order() treats as
        // unlimited.
        setAvailability(d.get("availability") == null ? null : factory.getInteger(d, "availability"));
        setCalories(factory.getInteger(d, "calories"));
        setLoyaltyPoints(factory.getInteger(d, "loyaltyPoints"));
        setLoyaltyPointsNeeded(factory.getInteger(d, "loyaltyPointsNeeded"));
        setPrepTime(factory.getLong(d, "prepTime"));
        setIconPath((String) d.get("iconPath"));
        setIconMimeType((String) d.get("iconMimeType"));
        setIconLastModifiedOnServer(factory.getLong(d, "iconLastModifiedOnServer"));
        setOloIconPath((String) d.get("oloIconPath"));
        setOloIconMimeType((String) d.get("oloIconMimeType"));
        setOloIconLastModifiedOnServer(factory.getLong(d, "oloIconLastModifiedOnServer"));
        setVideoPath((String) d.get("videoPath"));
        setVideoMimeType((String) d.get("videoMimeType"));
        setVideoLastModifiedOnServer(factory.getLong(d, "videoLastModifiedOnServer"));
        
        ArrayList<Long> ids = new ArrayList<Long>();
        // A null "ingredients" entry reads as an empty list. The map is taken as the complete set,
        // not a partial update.
        List<Map<String, Object>> ingredients = d.get("ingredients") == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>)d.get("ingredients");
        ArrayList<Ingredient> delete = new ArrayList<Ingredient>();
        for (Map<String, Object> di : ingredients) {
            Ingredient i = factory.get(Ingredient.class, factory.getLong(di, "ingredient").longValue(), factory.getString(d, "@url"));
            RecipeIngredient ri = getRecipeIngredient(i);
            // The parent's "@url" is copied into the child map before create or read. The child
            // then resolves its ingredient against the same source as the recipe.
            factory.put(di, "@url", factory.getString(d, "@url"));
            if(ri == null){
                ri = factory.create(RecipeIngredient.class, di);
                add(ri);
            } else {
                ri.read(factory, di);
            }
            ri.setParent(this);
            ids.add(i.getId());
        }
         
        // Stale entries are collected into a separate list first because remove() changes
        // this.ingredients, which must not happen while it is being iterated. A missing or empty
        // "ingredients" key therefore removes every ingredient.
        for(RecipeIngredient r : this.ingredients) {              
            if(!ids.contains(r.getIngredient().getId())){
                delete.add(r.getIngredient());
            }
        }
        
        // remove runs before factory.delete because deleting() vetoes the delete of any ingredient
        // this recipe still contains. remove also drops this recipe as the ingredient's
        // delete-veto listener.
        for(Ingredient i : delete) {
            remove(i);
            factory.delete(i);
        }

        ids = new ArrayList<Long>();
        List<Map<String, Object>> preparations = d.get("preparationGroups") == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>)d.get("preparationGroups");
        ArrayList<PreparationGroup> deletePrep = new ArrayList<PreparationGroup>();
        int i = 0;
        for (Map<String, Object> dp : preparations) {
            // The group id must arrive as a String here because it is parsed with Long.parseLong.
            // RecipePreparation.read fetches the same key through factory.getLong instead.
            PreparationGroup p = factory.get(PreparationGroup.class, Long.parseLong((String)dp.get("preparationGroup")), factory.getString(d, "@url"));
            RecipePreparation rp = getRecipePreparation(p);
            factory.put(dp, "@url", factory.getString(d, "@url"));
            if(rp == null){
                rp = factory.create(RecipePreparation.class, dp);
                add(rp);
            } else {
                rp.read(factory, dp);
            }               
            rp.setParent(this);
            ids.add(p.getId());
            // Moving each group to the running index puts the incoming groups at positions 0..n-1
            // in incoming order. Stale groups are pushed behind them until they are removed below.
            // For example, stored [C, A, B] with incoming [A, B] becomes [A, B, C], then [A, B].
            moveTo(p, i++);
        }
        
        // As in the ingredient pass, stale groups are collected first and removed after, so the
        // Vector is not changed during iteration.
        for(RecipePreparation p : preparationGroups) {              
            if(!ids.contains(p.getPreparationGroup().getId())){
                deletePrep.add(p.getPreparationGroup());
            }
        }
        
        for(PreparationGroup p : deletePrep) {
            remove(p);
            factory.delete(p);
        }
   }
    
   @Override
   public Map write(MappingFactory factory, boolean deep) {
       Map d = super.write(factory, deep);
       factory.put(d, "announcerName", getAnnouncerName());
       factory.put(d, "oloName", getOloName());
       
       factory.put(d, "selectable", isSelectable());
       factory.put(d, "barCode", getBarCode());
       // getAvailability falls back to the ingredient-based figure, so a monitored recipe with no
       // stored value still writes one. Only a null result leaves the key out.
       if(getAvailability() != null) {
        factory.put(d, "availability", getAvailability());
       }
       factory.put(d, "calories", getCalories());
       factory.put(d, "loyaltyPoints", getLoyaltyPoints());
       factory.put(d, "loyaltyPointsNeeded", getLoyaltyPointsNeeded());
       factory.put(d, "prepTime", getPrepTime());
       factory.put(d, "iconPath", getIconPath());
       factory.put(d, "iconMimeType", getIconMimeType());
       factory.put(d, "iconLastModifiedOnServer", getIconLastModifiedOnServer()); 
       factory.put(d, "oloIconPath", getOloIconPath());
       factory.put(d, "oloIconMimeType", getOloIconMimeType());
       factory.put(d, "oloIconLastModifiedOnServer", getOloIconLastModifiedOnServer());
       factory.put(d, "videoPath", getVideoPath());
       factory.put(d, "videoMimeType", getVideoMimeType());
       factory.put(d, "videoLastModifiedOnServer", getVideoLastModifiedOnServer());
       
       // Empty collections leave their key out, which read() treats as an empty list.
       if(!ingredients.isEmpty()){
           ArrayList<Object> array = new ArrayList<Object>();
           d.put("ingredients", array);
           for(RecipeIngredient i  : ingredients) {
               array.add(i.write(factory, deep));
           }
       }
       
       if(!preparationGroups.isEmpty()){
           ArrayList<Object> array = new ArrayList<Object>();
           d.put("preparationGroups", array);
           for(RecipePreparation p  : preparationGroups) {
               array.add(p.write(factory, deep));
           }
       }
       return d;
   } 
   
    /**
     * This field is transient, so it is null again after Java deserialization, and getChangeLock
     * recreates it on first use.
     */
    private transient Object changeLock;

    /**
     * Synchronized on this so that concurrent first callers all get the same lock object.
     */
    private synchronized Object getChangeLock() {
        if (changeLock == null) {
            changeLock = new Object();
        }
        return changeLock;
    }
       
   /**
    * Holds at most one RecipeIngredient per Ingredient: add(Ingredient, ...) skips duplicates and
    * add(RecipeIngredient) removes any existing entry first. preparationGroups keeps the same rule
    * per PreparationGroup, and its order is the one moveTo and read() set.
    */
   protected final Vector<RecipeIngredient> ingredients = new Vector<RecipeIngredient>();
   protected final Vector<RecipePreparation> preparationGroups = new Vector<RecipePreparation>();
   protected boolean selectable = true;
   protected String barCode = null;
   protected Integer available = null;
   protected int calories = -1;
   protected int loyaltyPoints = -1;
   protected int loyaltyPointsNeeded = -1;
   protected long prepTime = 0;
   protected String iconPath = null;
   protected String iconMimeType = null;
   protected long iconLastModifiedOnServer = -1;
   protected String oloIconPath = null;
   protected String oloIconMimeType = null;
   protected long oloIconLastModifiedOnServer = -1;
   protected String videoPath = null;
   protected String videoMimeType = null;
   protected long videoLastModifiedOnServer = -1;
   protected String announcerName = null;
   protected String oloName = null;
   
    /**
     * Ingredients removed since the last write of this recipe; written() clears the list.
     */
    protected Vector<Ingredient> removedIngredients = new Vector<Ingredient>();
    
    /**
     * Gets the removed ingredients
     * 
     * @return enumeration of ingredients
     */
    @JsonIgnore
    public Enumeration<Ingredient>getRemovedIngredients() {
        // A live enumeration over the removed list, which written() empties after a write of this
        // recipe.
        return removedIngredients.elements();
    }
    
    /**
     * Adds an ingredient with the specified attributes
     * 
     * @param ingredient
     * @param quantity
     * @param required
     * @param modifiable
     */
    public synchronized void add(Ingredient ingredient, Measurement quantity, boolean required, boolean modifiable) {
        // A null or already-present ingredient is ignored and leaves updated unchanged.
        if (ingredient != null && !contains(ingredient)) {
            ingredients.addElement(new RecipeIngredient(this, ingredient, quantity, required, modifiable));
            ingredient.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }
      
    public synchronized void add(RecipeIngredient ri) {
        // Replacing goes through remove, so the replaced ingredient is also added to
        // removedIngredients. The parent of ri is not set here; read() sets it afterwards.
        remove(ri.getIngredient());
        ingredients.addElement(ri);
        ri.getIngredient().getSerializer().addDeleteVetoListener(this);
        updated = true;
    }
    
    /**
     * Removes an ingredient
     * 
     * @param i ingredient to be removed
     */
    public synchronized void remove(Ingredient i) {
       RecipeIngredient ri = getRecipeIngredient(i);
       // Only a successful removal unregisters the veto listener and records the ingredient.
       // Removing an absent ingredient does nothing.
       if (ri != null && ingredients.removeElement(ri)) {
            i.getSerializer().removeDeleteVetoListener(this);
            removedIngredients.addElement(i);
            updated = true;
        }
    }
    
    /**
     * Checks if the recipe contains the specified ingredient
     * 
     * @param i
     * @return 
     */
    public boolean contains(Ingredient i) {
        return getRecipeIngredient(i) != null;
    }
    
    /**
     * Retrieves all ingredients
     * 
     * @return all ingredients
     */
    @JsonProperty
    public Iterable<Ingredient> getIngredients() {
        // Returns a copy, so callers can iterate it while the recipe's own list changes.
        Vector<Ingredient> a = new Vector<Ingredient>(ingredients.size());
        for (RecipeIngredient ri : ingredients) {
            a.addElement(ri.getIngredient());
        }
        return a;
    }
    
    /**
     * Retrieves the count of the ingredients
     * 
     * @return ingredient count
     */
    @JsonIgnore
    public int getIngredientCount() {
        return ingredients.size();
    }
    
    /**
     * Checks if the ingredients are monitored
     * 
     * @return true if ingredients are monitored, false otherwise
     */
    @JsonIgnore
    public boolean isMonitored() {
        // An ingredient counts only when it is both monitored and required. A group counts only
        // when it is monitored and required and its getMinAllowed() is above zero.
        for (RecipeIngredient ri : ingredients) {
            Ingredient i = ri.getIngredient();
            if (i.isMonitored() && isRequired(i)) {
                return true;
            }
        }
        for (RecipePreparation rp : preparationGroups) {
            PreparationGroup pg = rp.getPreparationGroup();
            if (pg.getMinAllowed() > 0) {
                if (pg.isMonitored() && isRequired(pg)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if any ingredient or preparation group is tracked
     * 
     * @return true if tracked, otherwise false
     */
    @JsonIgnore
    public boolean isTracked() {
        // Unlike isMonitored, this ignores whether the ingredient or group is required.
        for (RecipeIngredient ri : ingredients) {
            Ingredient i = ri.getIngredient();
            if (i.isTracked()) {
                return true;
            }
        }
        for (RecipePreparation rp : preparationGroups) {
            PreparationGroup pg = rp.getPreparationGroup();
            if (pg.isTracked()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns how many whole servings the required items allow, or -1 when nothing sets a limit.
     * The smallest limit wins.
     */
    private int getAvailableBasedOnIngredients(){
        int available = -1;
        for (RecipeIngredient ri : ingredients) {
            Ingredient i = ri.getIngredient();
            if (isRequired(i)) {
                // Required ingredients with a zero quantity never limit availability, and skipping
                // them avoids a division by zero.
                if(getQuantity(i).doubleValue() > 0) {
                    Measurement m = i.getAvailable();
                    // The recipe quantity is converted to the unit of the stock before dividing.
                    // For example, 5 kg in stock and 2000 g per recipe give floor(5 / 2) = 2.
                    int a = (int)Math.floor(m.doubleValue() / getQuantity(i).doubleValue(m.getUnit()));
                    if(a < available || available == -1) {
                        available = a;
                    } 
                }
            }
        }                
        for (RecipePreparation rp : preparationGroups) {
            PreparationGroup pg = rp.getPreparationGroup();
            if (isRequired(pg)){
                Enumeration preparations = pg.getPreparations();
                int a = -1;
                while(preparations.hasMoreElements()) {
                    Preparation p = (Preparation) preparations.nextElement();
                    if(p.hasIngredients()){
                        a = (a == -1 ? 0 : a) + p.getAvailable();
                    }
                }
                // a stays -1 when no preparation in the group has ingredients, and such a group
                // sets no limit.
                if(a != -1 && (a < available || available == -1)) {
                    available = a;
                }
            }
        }
        return available;
    }
      
    /**
     * Retrieves the measurement for the specified ingredient
     * 
     * @param i
     * @return measurement for the specified ingredient
     */
    public Measurement getQuantity(Ingredient i){
        RecipeIngredient ri = getRecipeIngredient(i);
        return ri == null ? null : ri.getQuantity();
    }
    
    /**
     * Checks if the ingredient is required in this recipe
     * 
     * @param i
     * @return true if required, otherwise false
     */
    public boolean isRequired(Ingredient i){
        RecipeIngredient ri = getRecipeIngredient(i);
        return ri == null ? false : ri.isRequired();
    }
    
    /**
     * Checks if the ingredient is modifiable
     *
     * @param i ingredient to be checked if it is modifiable
     * @return true if the specified ingredient is modifiable, otherwise false
     */
    public boolean isModifiable(Ingredient i){
        RecipeIngredient ri = getRecipeIngredient(i);
        return ri == null ? false : ri.isModifiable();
    }
       
    /**
     * Checks if the recipe is available for selection
     * 
     * @return true if selectable, otherwise false
     */
    @JsonProperty
    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Sets whether the recipe is selectable
     * 
     * @param selectable 
     */
    @JsonProperty
    public void setSelectable(boolean selectable) {
        if(this.selectable != selectable){
            this.selectable = selectable;
            updated = true;
        }
    }
    
    /**
     * Gets the bar code for this recipe
     *
     * @return bar code for this recipe
     */
    @JsonProperty
    public String getBarCode() {
        return barCode;
    }

    /**
     * Sets the bar code of the recipe
     * 
     * @param barCode 
     */
    @JsonProperty
    public void setBarCode(String barCode) {
        // Unlike the int setters, the String setters mark updated on every call, even when the
        // value is unchanged.
        this.barCode = barCode;
        updated = true;
    }

    /**
     * Gets the calories of this recipe
     *
     * @return 
     */
    @JsonProperty
    public int getCalories() {
        return calories;
    }

    /**
     * Sets the calories
     * @param calories
     */
    @JsonProperty
    public void setCalories(int calories) {
        if(this.calories != calories){
            this.calories = calories;
            updated = true;
        }
    }

    /**
     * Gets the loyalty points for this recipe
     * @return 
     */
    @JsonProperty
    public int getLoyaltyPoints() {
        return loyaltyPoints;
    }

    /**
     * Sets the loyalty points of this recipe
     * @param loyaltyPoints
     */
    @JsonProperty
    public void setLoyaltyPoints(int loyaltyPoints) {
        if(this.loyaltyPoints != loyaltyPoints){
            this.loyaltyPoints = loyaltyPoints;
            updated = true;
        }
    }
    
    /**
     * Gets the loyalty points needed for the recipe
     * @return loyalty needed for the recipe
     */
    @JsonProperty
    public int getLoyaltyPointsNeeded() {
         return loyaltyPointsNeeded;
     }

    /**
     * Sets the loyalty points needed
     * @param loyaltyPointsNeeded
     */
    @JsonProperty
    public void setLoyaltyPointsNeeded(int loyaltyPointsNeeded) {
        if(this.loyaltyPointsNeeded != loyaltyPointsNeeded){
            this.loyaltyPointsNeeded = loyaltyPointsNeeded;
            updated = true;
        }
    }
     
    /**
     * Sets the prep time
     * @param prepTime
     */
   @JsonProperty
    public void setPrepTime(long prepTime) {
        if(this.prepTime != prepTime){
            this.prepTime = prepTime;
            updated = true;
        }
    }

    /**
     * Gets the prep time of the recipe
     * @return prep time of the recipe
     */
   @JsonProperty
    public long getPrepTime() {
        return prepTime;
    }

    /**
     * Gets the icon path of this recipe from server 
     * @return icon path of this recipe
     */
    @JsonProperty
    public String getIconPath() {
        return iconPath;
    }

    /**
     * Sets the icon path relative to the server
     *
     * @param iconPath
     */
    @JsonProperty
    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
        updated = true;
    }

    /**
     * Gets the icon mime type of this recipe
     *
     * @return
     */
    @JsonIgnore
    public String getIconMimeType() {
        return iconMimeType;
    }

    /**
     * Sets the icon mime type of the recipe
     *
     * @param iconMimeType
     */
    @JsonIgnore
    public void setIconMimeType(String iconMimeType) {
        this.iconMimeType = iconMimeType;
        updated = true;
    }

    /**
     * Gets the filename for the icon of the recipe
     *
     * @param recipe
     * @param iconPath
     * @return filename of the icon path
     */
    public static String getIconFilename(Recipe recipe, String iconPath) {
        // Builds a new time-stamped file name from the recipe id and the path's extension; for
        // example, id 42 and "img/pizza.png" give "42_<millis>.png". An empty path or one without
        // a dot gives "". Each call can give a different name.
        return iconPath != null && iconPath.length() > 0
                ? iconPath.lastIndexOf(".") == -1 ? ""
                : recipe.getId() + "_" + System.currentTimeMillis() + "." + iconPath.substring(iconPath.lastIndexOf(".") + 1)
                : "";
    }

    /**
     * Gets the filename of the icon of this recipe
     *
     * @return filename of the icon of this recipe
     */
    @JsonIgnore
    public String getIconFilename() {
        // Returns the last path segment only, so "img/pizza.png" gives "pizza.png". A path without
        // "/" is returned whole.
        return iconPath != null && iconPath.length() > 0
                ? iconPath.lastIndexOf("/") == -1 ? iconPath : iconPath.substring(iconPath.lastIndexOf("/") + 1)
                : "";
    }

    /**
     * Gets the last modified on server of the recipe icon
     *
     * @return last modified on server of the recipe icon
     */
    @JsonIgnore
    public long getIconLastModifiedOnServer() {
        return iconLastModifiedOnServer;
    }

    /**
     * Sets the last modified on server of the recipe icon
     *
     * @param iconLastModifiedOnServer
     */
    @JsonIgnore
    public void setIconLastModifiedOnServer(long iconLastModifiedOnServer) {
        this.iconLastModifiedOnServer = iconLastModifiedOnServer;
        updated = true;
    }

    /**
     * Gets the OLO/online icon path relative to the server
     */
    @JsonProperty
    public String getOloIconPath() {
        return oloIconPath;
    }

    /**
     * Sets the OLO/online icon path this is relative to the server
     * @param oloIconPath
     */
    @JsonProperty
    public void setOloIconPath(String oloIconPath) {
        this.oloIconPath = oloIconPath;
        updated = true;
    }
    
    /**
     * Gets the OLO icon mime type
     */
    @JsonIgnore
    public String getOloIconMimeType() {
        return oloIconMimeType;
    }

    /**
     * Sets the OLO icon mime type
     *
     * @param oloIconMimeType
     */
    @JsonIgnore
    public void setOloIconMimeType(String oloIconMimeType) {
        this.oloIconMimeType = oloIconMimeType;
        updated = true;
    }
    
    /**
     * Gets the OLO icon filename
     * @param recipe
     * @param oloIconPath
     * @return OLO icon filename
     */
    public static String getOloIconFilename(Recipe recipe, String oloIconPath) {
        // Same as getIconFilename(Recipe, String) but with "_olo_" after the id, as in
        // "42_olo_<millis>.png".
        return oloIconPath != null && oloIconPath.length() > 0
                ? oloIconPath.lastIndexOf(".") == -1 ? ""
                : recipe.getId() + "_olo_" + System.currentTimeMillis() + "." + oloIconPath.substring(oloIconPath.lastIndexOf(".") + 1)
                : "";
    }

    /**
     * Gets the filename of the OLO icon path
     *
     * @return filename of the OLO icon path
     */
    @JsonIgnore
    public String getOloIconFilename() {
        return oloIconPath != null && oloIconPath.length() > 0
                ? oloIconPath.lastIndexOf("/") == -1 ? oloIconPath : oloIconPath.substring(oloIconPath.lastIndexOf("/") + 1)
                : "";
    }
    
    /**
     * Gets the last modified on server of the OLO icon
     *
     * @return last modified on server of the OLO icon
     */
    @JsonIgnore
    public long getOloIconLastModifiedOnServer() {
        return oloIconLastModifiedOnServer;
    }

    /**
     * Sets the last modified on server of the OLO icon
     * @param oloIconLastModifiedOnServer
     */
    @JsonIgnore
    public void setOloIconLastModifiedOnServer(long oloIconLastModifiedOnServer) {
        this.oloIconLastModifiedOnServer = oloIconLastModifiedOnServer;
        updated = true;
    }
    
    /**
     * Gets the video path
     * @return video path
     */
    @JsonProperty
    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Sets the video path
     * @param videoPath
     */
    @JsonProperty
    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        updated = true;
    }

    /**
     * Gets the video mime type
     * @return video mime type
     */
    @JsonIgnore
    public String getVideoMimeType() {
        return videoMimeType;
    }

    /**
     * Sets the video mime type
     * @param videoMimeType
     */
    @JsonIgnore
    public void setVideoMimeType(String videoMimeType) {
        this.videoMimeType = videoMimeType;
        updated = true;
    }
    
    /**
     * Gets the video filename
     * @param recipe
     * @param videoPath
     * @return video filename
     */
    public static String getVideoFilename(Recipe recipe, String videoPath) {
        return videoPath != null && videoPath.length() > 0
                ? videoPath.lastIndexOf(".") == -1 ? ""
                : recipe.getId() + "_" + System.currentTimeMillis() + "." + videoPath.substring(videoPath.lastIndexOf(".") + 1)
                : "";
    }

    /**
     * Gets the filename of the recipe video
     *
     * @return filename of the recipe video
     */
    @JsonIgnore
    public String getVideoFilename() {
        // Both branches take the text after the last "/", which for a path without "/" is the
        // whole path. The result therefore matches getIconFilename().
        return videoPath != null && videoPath.length() > 0
                ? videoPath.lastIndexOf("/") == -1 ? videoPath.substring(videoPath.lastIndexOf("/") + 1) : videoPath.substring(videoPath.lastIndexOf("/") + 1)
                : "";
    }
    
    /**
     * Gets the last modified for video from server
     *
     * @return last modified for video from server
     */
    @JsonIgnore
    public long getVideoLastModifiedOnServer() {
        return videoLastModifiedOnServer;
    }
    
    /**
     * Sets the last modified for video from server
     *
     * @param videoLastModifiedOnServer
     */
    @JsonIgnore
    public void setVideoLastModifiedOnServer(long videoLastModifiedOnServer) {
        this.videoLastModifiedOnServer = videoLastModifiedOnServer;
        updated = true;
    }
    
    /**
     * Gets the announcer name of this recipe
     *
     * @return announcer name of this recipe
     */
    @JsonProperty
    public String getAnnouncerName() {
        // Falls back to name while no separate announcer name is stored, so it follows later
        // changes of name.
        return announcerName == null ? name : announcerName;
    }
    
    /**
     * Gets the announcer name for this recipe
     *
     * @return announcer name for this recipe
     */
    @JsonIgnore
    public String getAnnouncerNameValue() {
        return announcerName;
    }
    
    /**
     * Sets the announce name
     * @param announcerName
     */
    @JsonProperty
    public void setAnnouncerName(String announcerName) {
        // An empty value, or one equal to the current name, is stored as null so that the getter
        // keeps following name. updated is set in every case.
        if(announcerName == null || announcerName.length() == 0 || (name != null && name.equals(announcerName))) {
            this.announcerName = null;
            updated = true;
        } else {
            this.announcerName = announcerName;
            updated = true;
        }
    }
    
    /**
     * Gets the online order name
     * @return online order name
     */
    @JsonProperty
    public String getOloName() {
        return oloName == null ? name : oloName;
    }
    
    /**
     * Gets the online order name
     * @return online order name
     */
    @JsonIgnore
    public String getOloNameValue() {
        return oloName;
    }

    /**
     * Sets the online order name
     * @param oloName
     */
    @JsonProperty
    public void setOloName(String oloName) {
        // Same rule as setAnnouncerName, applied to the online-order name.
        if(oloName == null || oloName.length() == 0 || (name != null && name.equals(oloName))) {
            this.oloName = null;
            updated = true;
        } else {
            this.oloName = oloName;
            updated = true;
        }
    }
    
    /**
     * Gets the recipe ingredient
     * @return recipe ingredient
     */
    public  RecipeIngredient getRecipeIngredient(Ingredient i) {
        for (RecipeIngredient ri : ingredients) {
            if (ri.getIngredient().equals(i)) {
                return ri;
            }
        }
        return null;
    }

    /**
     *  Add a Preparation Group with the specified attributes
     * @param preparationGroup
     * @param required
     */
    public synchronized void add(PreparationGroup preparationGroup, boolean required) {
        if (preparationGroup != null && !contains(preparationGroup)) {
            preparationGroups.addElement(new RecipePreparation(this, preparationGroup, required));
            preparationGroup.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }   
    /**
     * Adds a recipe preparation
     * @param rp recipe preparation
     */
    public synchronized void add(RecipePreparation rp) {
        // Any existing entry for the same group is replaced, as in add(RecipeIngredient), but
        // removed groups are not recorded in any list. Unlike the ingredient variant, this one
        // also sets the parent.
        remove(rp.getPreparationGroup());
        preparationGroups.addElement(rp);
        rp.getPreparationGroup().getSerializer().addDeleteVetoListener(this);
        rp.setParent(this);    
        updated = true;
    }
    /**
     * Removes a Preparation Group
     * @param preparationGroup
     */
    public synchronized void remove(PreparationGroup preparationGroup) {
        RecipePreparation rp = getRecipePreparation(preparationGroup);
        if (rp != null && preparationGroups.removeElement(rp)) {
            preparationGroup.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }
    /**
     * Retrieves the index of the preparation group
     * @param preparationGroup
     * @return the index of the preparation group
     */
    public int indexOf(PreparationGroup preparationGroup) {
        return indexOf(preparationGroup, 0);
    }
    /**
     * Retrieves the index of the preparation group, searching from the specified index
     * @param preparationGroup
     * @param index
     * @return index of the preparation group
     */
    public int indexOf(PreparationGroup preparationGroup, int index) {
        RecipePreparation rp = getRecipePreparation(preparationGroup);
        // Returns -1 when the group is absent or appears only before index.
        return rp != null ? preparationGroups.indexOf(rp, index) : -1;
    }

    /**
     * Moves the specified preparation group to the specified index
     *
     * @param pg
     * @param groupIndex
     */
    public synchronized void moveTo(PreparationGroup pg, int groupIndex) {
        // After the removal, a groupIndex beyond the size appends; otherwise the group is inserted
        // there. For example, [A, B, C] with moveTo(A, 2) removes A to give [B, C], then inserts
        // at 2 to give [B, C, A]. A negative index, an absent group or a group already at
        // groupIndex leaves both the order and updated unchanged.
        if (groupIndex >= 0) {
            int index = indexOf(pg);
            RecipePreparation rp = getRecipePreparation(pg);
            if (index != -1 && index != groupIndex) {
                if (preparationGroups.remove(rp)) {
                    if (groupIndex > preparationGroups.size()) {
                        preparationGroups.addElement(rp);
                    } else {
                        preparationGroups.insertElementAt(rp, groupIndex);
                    }
                    updated = true;
                }
            }
        }
    }
    
    /**
     * Checks if the ingredient is new
     * @param i
     * @return true if the ingredient is new, false otherwise
     */
    public boolean isNew(Ingredient i) {
        RecipeIngredient ri = getRecipeIngredient(i);
        return ri == null ? true : ri.isNew();
    }
    
    /**
     *  Checks if the preparation group is required
     * @param pg
     * @return true if the preparation is required, false otherwise
     */
    public boolean isRequired(PreparationGroup pg){
        RecipePreparation rp = getRecipePreparation(pg);
        return rp == null ? false : rp.isRequired();
    } 
    /**
     * Checks if this contains a preparation group
     * @param pg
     * @return true if the preparation group is found, otherwise false
     */
    public boolean contains(PreparationGroup pg) {
        return getRecipePreparation(pg) != null;
    }
    /**
     * Returns an enumeration of all preparation groups
     * @return Enumeration of preparation groups
     */
    @JsonIgnore
    public Enumeration<PreparationGroup> getPreparationGroups() {
        // Enumerates a copy, not the live list.
        Vector<PreparationGroup> a = new Vector<PreparationGroup>(preparationGroups.size());
        for (RecipePreparation rp : preparationGroups) {
            a.addElement(rp.getPreparationGroup());
        }
        return a.elements();
    }
   
    /**
     * Retrieves the count of the preparation groups
     * 
     * @return preparation group count
     */
    @JsonIgnore
    public int getPreparationCount() {
        return preparationGroups.size();
    }
    /**
     * Returns the recipe preparation
     * @param pg
     * @return recipe preparation
     */
    public RecipePreparation getRecipePreparation(PreparationGroup pg) {
        for (RecipePreparation rp : preparationGroups) {
            if (rp.getPreparationGroup().equals(pg)) {
                return rp;
            }
        }
        return null;
    }

    /**
     * Listener for writes
     * @param writeEvent
     */
    @Override
    public void written(EventObject writeEvent) {
        super.written(writeEvent);
        // Only a write of this recipe itself marks every RecipeIngredient as saved (isNew false)
        // and forgets removed ingredients. Events from other sources only reach super.
        if (writeEvent.getSource() == this) {
            for (RecipeIngredient ri : ingredients) {
                ri.serialized = true;
            }
            removedIngredients.removeAllElements();
        }
    }
    /**
     * Listener for deletes
     * @param deleteEvent
     */
    @Override
    public void deleted(EventObject deleteEvent) {
        if (deleteEvent.getSource() == this) {
            // A Date as event data disables the recipe as of that date and keeps its contents. Any
            // other data is a full delete: the recipe gets id -1 and fresh dates, stops listening
            // for deletes of its ingredients and groups, and empties all lists.
            if (deleteEvent.getData() == null || !(deleteEvent.getData() instanceof Date)) {
                dateCreated = dateUpdated = new Date();
                id = -1L;
                for (RecipeIngredient ri : ingredients) {
                    ri.serialized = false;
                    ri.ingredient.getSerializer().removeDeleteVetoListener(this);
                }
                for (RecipePreparation rp : preparationGroups) {
                    rp.group.getSerializer().removeDeleteVetoListener(this);
                }
                removedIngredients.removeAllElements();
                ingredients.removeAllElements();
                preparationGroups.removeAllElements();
            } else {
                disabled = (Date)deleteEvent.getData();
                dateUpdated = (Date)deleteEvent.getData();
            }
            // Either way, the delete leaves nothing pending to save.
            updated = false;
        }
    }

    /**
     * Listener to delete veto
     * @param deleteVetoEvent
     * @throws DeleteVetoException
     */
    @Override
    public void deleting(EventObject deleteVetoEvent) throws DeleteVetoException {
        Object source = deleteVetoEvent.getSource();
        if (source instanceof Ingredient) {
            // A disabled recipe does not block deleting its ingredients. Preparation groups below
            // are blocked whether or not the recipe is disabled.
            if(disabled == null) { 
                Ingredient i = (Ingredient)source;
                if (contains(i)) {
                    String []params = new String[]{i.getName(), getName()};
                    // The message parameters are the ingredient name first, then the recipe name.
                    throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("RECIPE_INGRED_X_IS_PART_OF_RECIPE_Y", params));
                }
            }
        }
        if (source instanceof PreparationGroup) {
             PreparationGroup pg = (PreparationGroup)source;
            if (contains(pg)) {
                String []params = new String[]{pg.getName(), getName()};
                throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("RECIPE_PREPGROUP_X_IS_PART_OF_RECIPE_Y", params));
            }
        }
    }
 
    /**
     * Creates a clone
     * @return the clone
     */
    @Override
    public Object clone() {
        // The clone is a new Recipe, so id and dates are not copied. Through add it registers
        // itself as delete-veto listener for each shared Ingredient and PreparationGroup.
        Recipe recipe = new Recipe();
        recipe.name = name;
        recipe.description = description;
        recipe.selectable = selectable;
        recipe.barCode = barCode;
        recipe.available = available;
        recipe.calories = calories;
        recipe.loyaltyPoints = loyaltyPoints;
        recipe.loyaltyPointsNeeded = loyaltyPointsNeeded;
        recipe.videoPath = videoPath;
        recipe.videoMimeType = videoMimeType;
        recipe.videoLastModifiedOnServer = videoLastModifiedOnServer;
        recipe.announcerName = announcerName;
        recipe.oloName = oloName;

        // Iterates a snapshot of the list. Each quantity is cloned, so editing the clone's
        // measurements does not change this recipe.
        Vector<RecipeIngredient> ingredients = new Vector<RecipeIngredient>(this.ingredients);
        for (RecipeIngredient ri : ingredients) {
            recipe.add(
                ri.getIngredient(), 
                (Measurement)ri.getQuantity().clone(),
                ri.isRequired(),
                ri.isModifiable()
            );
        }
         
        Vector<RecipePreparation> preparationGroups = new Vector<RecipePreparation>(this.preparationGroups);
        for (RecipePreparation rp : preparationGroups) {
            recipe.add(
                rp.getPreparationGroup(),
                rp.isRequired());
        }
        return recipe;
    }
    /**
     *  Sets the recipe availability
     * @param available
     */
    @JsonProperty
    public void setAvailability(Integer available) {
        synchronized (getChangeLock()) {
            this.available = available;
            updated = true;
        }
    }
    /**
     *  Retrieves the recipe availability
     * @return recipe availability
     */
    @JsonIgnore
    public Integer getAvailabilityValue() {
        synchronized (getChangeLock()) {
            return available;
        }
    }
    /**
     * Retrieves the recipe availability
     * @return recipe availability
     */
    @JsonProperty
    public Integer getAvailability() {
        synchronized (getChangeLock()) {
            Integer available = this.available;
            if(available == null && isMonitored()){
                // The ingredient-based count is scaled by 100 to match order(), which takes 100
                // per serving, so 2 servings give 200. Only a null stored value falls back to
                // this, and the result is not stored.
                available = getAvailableBasedOnIngredients()*100;
            }
            return available;
        }
    }
    /**
     * Orders 100 units of this recipe's availability
     * 
     * @return quantity ordered
     */
    public int order() {
        // One serving is 100 units of availability.
        return order(100);
    }
   
    /**
     * Orders a specific quantity of this recipe
     *
     * @param count quantity to order
     * @return quantity ordered
     */
    public int order(int count) {
        // Reads and writes of available share the change lock with setAvailability. The nested
        // synchronized block in setAvailability re-enters the same monitor.
        synchronized (getChangeLock()) {
            Integer availability = available;
            // A null availability means unlimited: nothing changes and count is returned as given.
            // Only the stored value is used here, not the ingredient-based figure from
            // getAvailability.
            if (availability != null) {
                // A positive count is clamped to what is left. With 250 available, order() takes
                // 100 and leaves 150; with 50 available it takes 50 and leaves 0; at 0 or below it
                // takes 0. A zero or negative count is subtracted unclamped, so -100 adds 100.
                if (count > 0) {
                    if (available > 0) {
                        if (available < count) {
                            count = available;
                        }
                    } else {
                        count = 0;
                    }
                }
               setAvailability(available - count);
            }
            return count;
        }
    }

    /**
     * Gets the latest update date of this recipe, its ingredients and the ingredients of its preparations
     *
     * @return latest update date
     */
    @Override
    @JsonProperty
    public Date getDateUpdated() {
        // The result is the latest of this recipe's own date, its direct ingredients' dates, and
        // the dates of the ingredients inside its groups' preparations. dateUpdated must not be
        // null here.
        Date latest = dateUpdated;
        for (Ingredient i : getIngredients()) {
            if (i.getDateUpdated().getTime() > latest.getTime()) {
                latest = i.getDateUpdated();
            }
        }
        Enumeration<PreparationGroup> groups = getPreparationGroups();
        while (groups.hasMoreElements()) {
            Enumeration preparations = groups.nextElement().getPreparations();
            while (preparations.hasMoreElements()) {
                Enumeration prepIngredients = ((Preparation) preparations.nextElement()).getIngredients();
                while (prepIngredients.hasMoreElements()) {
                    Ingredient i = (Ingredient) prepIngredients.nextElement();
                    if (i.getDateUpdated().getTime() > latest.getTime()) {
                        latest = i.getDateUpdated();
                    }
                }
            }
        }
        return latest;
    }
    
    /**
     * Links a preparation group to its recipe
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL) 
    public static class RecipePreparation extends SerializableAdapter implements Cloneable {

         
        @Override
        public void read(MappingFactory factory, Map d) throws Exception  {
            super.read(factory, d);
            setRequired(factory.getBoolean(d, "required"));
            // The group is resolved through the "@url" that Recipe.read copies into this map.
            group = factory.get(PreparationGroup.class, factory.getLong(d, "preparationGroup").longValue(), factory.getString(d, "@url"));
         }
         
        @Override
        public Map write(MappingFactory factory, boolean deep) {
            Map d = super.write(factory, deep);
            factory.put(d, "required", isRequired());
            factory.put(d, "preparationGroup", getPreparationGroup().getId());
            return d;
        } 

        /**
         * Default constructor
         */
        public RecipePreparation() {
        }
        
        /**
         * Constructor with attributes
         * 
         * @param recipe parent of the preparation
         * @param group preparation group
         * @param required whether it is required
         */
        public RecipePreparation(Recipe recipe, PreparationGroup group, boolean required) {
            this.group = group;
            this.required = required;
            this.parent = recipe;
        }
        
        protected PreparationGroup group = null;
        protected boolean required = false;

        /**
         * Gets the preparation group
         * 
         * @return preparation group
         */
        @JsonIgnore
        public PreparationGroup getPreparationGroup() {
            return group;
        }

       /**
         * Set whether it is required
         * 
         * @param required true if required, false otherwise
         */
        @JsonIgnore
        public void setRequired(boolean required) {
            updated = true;
            this.required = required;
        }

        /**
         * Check if this is required
         * 
         * @return true if this is required, false otherwise
         */
        @JsonIgnore
        public boolean isRequired() {
            return required;
        }
        
        /**
         * Equals method that checks if the specified recipe preparation has the same preparation and recipe
         * 
         * @param o recipe preparation to be compared
         */
        @Override
        public boolean equals(Object o) {
            // Matches when this is an instance of o's class and both the group and the parent
            // recipe are equal.
            if(o != null && o.getClass().isInstance(this)){
                RecipePreparation rp = (RecipePreparation)o;
                return rp.getPreparationGroup().equals(group) && rp.getParent().equals(parent);
            }
            return false;
           
        }



    }
    
    /**
     * Links an ingredient to its recipe
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL) 
    public static class RecipeIngredient extends SerializableAdapter implements Cloneable {  

        @Override
        public void read(MappingFactory factory, Map d) throws Exception {
            super.read(factory, d);
            // The ingredient is resolved through the "@url" that Recipe.read copies into this map.
            this.ingredient = factory.get(Ingredient.class, factory.getLong(d, "ingredient").longValue(), factory.getString(d, "@url"));
            setQuantity(factory.create(Measurement.class, (Map)d.get("quantity")));
            setRequired(factory.getBoolean(d, "required"));
            setModifiable(factory.getBoolean(d, "modifiable"));
        }
        
        @Override
        public Map write(MappingFactory factory, boolean deep) {
            Map d = super.write(factory, deep);
            factory.put(d, "ingredient", getIngredient().getId());
            // quantity must be non-null here. It is written as a nested map that read() rebuilds
            // with factory.create.
            d.put("quantity", getQuantity().write(factory, deep));
            factory.put(d, "required", isRequired());
            factory.put(d, "modifiable", isModifiable());
            return d;
        }
        
        /**
         * Default constructor for the inner recipe class
         */
        public RecipeIngredient() {
        }
        
        /**
         * Creates a Recipe ingredient for a given parent 
         *
         * @param recipe object of this recipe ingredient
         * @param ingredient ingredient object
         * @param quantity quantity of the ingredient
         * @param required whether is ingredient required
         * @param modifiable whether is ingredient modifiable
         */
        public RecipeIngredient(Recipe recipe, Ingredient ingredient, Measurement quantity, boolean required, boolean modifiable) {
            this.ingredient = ingredient;
            this.quantity = quantity;
            this.required = required;
            this.modifiable = modifiable;
            this.parent = recipe;
        }
         
        protected Ingredient ingredient = null;
        protected Measurement quantity = null;
        protected boolean required = false;
        protected boolean modifiable = false;
        protected boolean serialized = false;
        

        /**
         * Checks if the object is new
         * @return true if its new, false otherwise
         */
        @Override
        public boolean isNew() {
            // Stays new until the parent recipe's written event marks it serialized. The parent's
            // full delete marks it new again.
            return !serialized;
        }
        /**
         * Sets whether this has been serialized
         * @param serialized
         */
        public void setSerialized(boolean serialized) {
            this.serialized = serialized;
        }

        /**
         * Retrieves the ingredient
         * 
         * @return ingredient
         */
        @JsonIgnore
        public Ingredient getIngredient() {
            return ingredient;
        }

        /**
         * Sets the measurement quantity
         * 
         * @param quantity 
         */
        @JsonIgnore
        public void setQuantity(Measurement quantity) {
            updated = true;
            this.quantity = quantity;
        }
  
        /**
         * Gets the measurement
         * 
         * @return measurement of the quantity
         */
        @JsonIgnore
        public Measurement getQuantity() {
            return quantity;
        }

        /**
         * Sets whether the item is required
         * 
         * @param required 
         */
        @JsonIgnore
        public void setRequired(boolean required) {
            updated = true;
            this.required = required;
        }

        /**
         * Gets whether it is required
         * 
         * @return true if required, otherwise false
         */
        @JsonIgnore
        public boolean isRequired() {
            return required;
        }
        /**
         * Sets whether the item is modifiable
         * 
         * @param modifiable 
         */
        @JsonIgnore
        public void setModifiable(boolean modifiable) {
            updated = true;
            this.modifiable = modifiable;
        }
        /**
         * Gets whether the item is modifiable
         * 
         * @return true if modifiable, otherwise false
         */
       @JsonIgnore
        public boolean isModifiable() {
            return modifiable;
        }

        /**
         * Method to compare the object if it has same ingredient and parent
         *
         * @param o object to be compared
         */
        @Override
        public boolean equals(Object o) {
            // Matches when this is an instance of o's class and both the ingredient and the parent
            // recipe are equal.
            if(o != null && o.getClass().isInstance(this)){
                RecipeIngredient ri = (RecipeIngredient)o;
                return ri.getIngredient().equals(ingredient) && ri.getParent().equals(parent);
            }
            return false;
        }

    }


}
