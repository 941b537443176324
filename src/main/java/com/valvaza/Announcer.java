/*
 * Keeps one announcer's settings and its per-selection status history, saves the settings through
 * a mapping factory, and decides which orders, selections and terminals the announcer handles.
 * read rebuilds the fields and the linked recipes, areas, order areas, order types and dependent
 * announcers from a map whose links are id strings, and write produces the same shape. Each link
 * change is logged in added/removed vectors, which written empties once this object's own write
 * event arrives. Status entries live in a Hashtable keyed by selection remote id, then a TreeMap
 * keyed by level, then a TreeSet in AnnouncerStatus order, and every status query locks that
 * Hashtable. Setters and link changes raise the inherited updated flag only when something really
 * changes, while belongsToAnnouncer, announce and isHoldAll combine the links, order types and
 * store parameters into yes/no answers.
 */
package com.valvaza;

import com.torberix.db.DeleteVetoException;
import com.torberix.db.DeleteVetoListener;
import com.torberix.db.MappingFactory;
import com.torberix.db.SerializableAdapter;
import com.torberix.util.EventObject;
import com.torberix.util.Params;
import com.torberix.util.ParamsAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Acts as a DeleteVetoListener on the serializer of every linked recipe, area, order area and
 * dependent announcer, and implements Params by forwarding to the params field.
 */
public class Announcer extends SerializableAdapter implements DeleteVetoListener, Params {
    
    /**
     * Values for groupBy; setGroupBy and read accept any integer and do not check it against these
     * three.
     */
    static public int GROUP_BY_NONE = 0;
    static public int GROUP_BY_RECIPE_GROUP = 1;
    static public int GROUP_BY_RECIPE_GROUP_GROUP = 2;
    
    /**
     * Holds the persistent and transient parameters; of the forwarding methods below, only
     * addParam and removeParam raise updated.
     */
    protected ParamsAdapter params = new ParamsAdapter();
    protected String url = null;
    protected boolean changesOnly = false;
    protected boolean newItemsOnly = false;
    protected boolean announceIndividually = false;
    protected int groupBy = GROUP_BY_NONE;
    /**
     * Linked recipes; while a recipe is in this Vector, this announcer is registered as a
     * DeleteVetoListener on its serializer, and remove(), removeAllRecipes() and deleted() take
     * that registration off again.
     */
    protected final Vector<Recipe> recipes = new Vector<>();
    protected final Vector<Area> areas = new Vector<>();
    protected final Vector<Area> orderAreas = new Vector<>();
    protected final Vector<Integer> orderTypes = new Vector<>();
    protected final Vector<Announcer> dependentAnnouncers = new Vector<>();
    /**
     * Status history: selection remote id, then level, then entries sorted by AnnouncerStatus's
     * natural order. add only creates a set just before inserting into it, and remove and
     * removeAllAnnouncerStatusBeforeCurrentBatch prune emptied levels and ids, so every stored map
     * and set holds at least one entry; the first(), last() and lastKey() calls below rely on
     * that. read and write never touch this field, and no status method raises updated.
     */
    protected Hashtable<String, TreeMap<Integer, TreeSet<AnnouncerStatus>>> announcerStatus = new Hashtable<>();
    
    /**
     * Links added or removed since this object's last write; written empties all eight lists.
     * Re-adding an item that sits in the removed list only takes it out of that list, while
     * removing an item always puts it in the removed list and drops it from the added list, so no
     * item is in both lists of a pair.
     */
    protected final Vector<Recipe> addedRecipes = new Vector<>();
    protected final Vector<Recipe> removedRecipes = new Vector<>();
    protected final Vector<Area> addedAreas = new Vector<>();
    protected final Vector<Area> removedAreas = new Vector<>();
    protected final Vector<Area> addedOrderAreas = new Vector<>();
    protected final Vector<Area> removedOrderAreas = new Vector<>();
    protected final Vector<Announcer> addedDependentAnnouncers = new Vector<>();
    protected final Vector<Announcer> removedDependentAnnouncers = new Vector<>();

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        
        super.read(factory, map);

        // Set Url
        setURL((String)map.get("url"));

        // Set changesOnly flag
        setChangesOnly(factory.getBoolean(map, "changesOnly"));
        
        setNewItemsOnly(factory.getBoolean(map, "newItemsOnly"));
        
        setAnnounceIndividually(factory.getBoolean(map, "announceIndividually"));
        
        
        // Set params
        Map paramMap = null;
        // A missing params entry is treated as an empty map, so the removal pass below drops every
        // current key.
        if (map.get("params") == null) {
            paramMap = new HashMap();
        } else {
            paramMap = (Map)map.get("params");
        }
        
        ArrayList<String> removeKeys = new ArrayList<>();
        
        Iterator<Map.Entry<String, String>> pi = paramMap.entrySet().iterator();
        
        while (pi.hasNext()) {
            Map.Entry<String, String> paramEntry = pi.next();
            addParam(paramEntry.getKey(), paramEntry.getValue());
        }
        
        // Any current key absent from the incoming map is dropped after the scan; together with
        // the add loop above, this leaves the stored params matching the map's entries.
        Iterator<String> ei = this.getParamKeySet().iterator();
        
        while (ei.hasNext()) {
            String key = ei.next();
            if (!paramMap.containsKey(key)) {
                removeKeys.add(key);
            }
        }
        
        ei = removeKeys.iterator();
        
        while (ei.hasNext()) {
            removeParam(ei.next());
        }
        
        // groupBy changes only when the key is present; its value may be any object whose toString
        // parses as an int, otherwise Integer.parseInt throws NumberFormatException.
        if (map.get("groupBy") != null) {
            setGroupBy(Integer.parseInt(map.get("groupBy").toString()));
        }

        // Set recipes
        List recipeList = null;
        // A missing recipes list counts as empty, which unlinks and deletes every linked recipe
        // below.
        if (map.get("recipes") == null) {
            recipeList = new ArrayList();
        } else {
            recipeList = (List)map.get("recipes");
        }
        
        ArrayList<Recipe> removeRecipes = new ArrayList<>();
        
        // Removals are gathered in removeRecipes and applied after the scan, because remove()
        // changes the recipes Vector and changing it during this iteration would make the Vector's
        // fail-fast iterator throw ConcurrentModificationException.
        Iterator<Recipe> ri = getRecipes().iterator();
        
        while (ri.hasNext()) {
            Recipe recipe = ri.next();
            // Linked recipes are compared with the incoming list by id rendered through
            // Long.toString, e.g. id 42 matches the string "42"; an incoming entry that is not
            // that exact string never matches.
            if (!recipeList.contains(Long.toString(recipe.getId()))) {
                removeRecipes.add(recipe);
            }
        }
        
        ri = removeRecipes.iterator();
        
        while (ri.hasNext()) {
            Recipe recipe = ri.next();
            // remove() records the recipe in removedRecipes and unregisters the veto listener
            // before factory.delete deletes it.
            remove(recipe);
            factory.delete(recipe);
        }
        
        Iterator ri2 = recipeList.iterator();
        
        while (ri2.hasNext()) {
            String id = (String)ri2.next();
            // Every listed id is resolved, but add() skips recipes already linked, so only recipes
            // new to this announcer reach addedRecipes.
            Recipe recipe = factory.get(Recipe.class, id, factory.getString(map, "@url"));
            add(recipe);
        }
        
        
        // Set areas
        List areaList = null;
        if (map.get("areas") == null) {
            areaList = new ArrayList();
        } else {
            areaList = (List)map.get("areas");
        }
        
        // Same removal-then-add pass as for recipes, applied to the plain areas.
        ArrayList<Area> removeAreas = new ArrayList<>();
        
        Iterator<Area> ai = getAreas().iterator();
        
        while (ai.hasNext()) {
            Area area = ai.next();
            if (!areaList.contains(Long.toString(area.getId()))) {
                removeAreas.add(area);
            }
        }
        
        ai = removeAreas.iterator();
        
        while (ai.hasNext()) {
            Area area = ai.next();
            remove(area);
            // Areas dropped from the list are unlinked first and then deleted through the factory.
            factory.delete(area);
        }
        
        Iterator ai2 = areaList.iterator();
        
        while (ai2.hasNext()) {
            String id = (String)ai2.next();
            Area area = factory.get(Area.class, id, factory.getString(map, "@url"));
            add(area);
        }
        
        
        // Set order areas
        List areaOrderList = null;
        if (map.get("orderAreas") == null) {
            areaOrderList = new ArrayList();
        } else {
            areaOrderList = (List)map.get("orderAreas");
        }
        
        // A fresh list is created here so the areas already removed above are not removed a second
        // time in the order-area pass.
        removeAreas = new ArrayList<>();
        
        ai = getOrderAreas().iterator();
        
        while (ai.hasNext()) {
            Area area = ai.next();
            if (!areaOrderList.contains(Long.toString(area.getId()))) {
                removeAreas.add(area);
            }
        }
        
        ai = removeAreas.iterator();
        
        while (ai.hasNext()) {
            Area area = ai.next();
            // Order areas dropped from the list are unlinked and deleted through the factory, the
            // same as plain areas.
            removeOrderArea(area);
            factory.delete(area);
        }
        
        ai2 = areaOrderList.iterator();
        
        while (ai2.hasNext()) {
            String id = (String)ai2.next();
            Area area = factory.get(Area.class, id, factory.getString(map, "@url"));
            addOrderArea(area);
        }
        
        
        // Set order types
        ArrayList orderTypeList = null;
        // orderTypes must be an ArrayList of strings; each string is parsed to an int before
        // comparing, e.g. "3" becomes 3, and a non-numeric entry throws NumberFormatException.
        if (map.get("orderTypes") == null) {
            orderTypeList = new ArrayList();
        } else {
            orderTypeList = (ArrayList)map.get("orderTypes");
        }
        ArrayList<Integer> orderTypeIntList = new ArrayList<>();
        ArrayList<Integer> removeTypes = new ArrayList<>();
        
        // Get current order types from list of strings and save as integers in arrayList
        Iterator<String> oi = orderTypeList.iterator();
        
        while (oi.hasNext()) {
            orderTypeIntList.add(Integer.parseInt(oi.next()));
        }
        
        // Iterate through the list of current order types and check if they are in the arrayList. If 
        // they are not in the arrayList add them to the list of types that should be removed
        Iterator<Integer> ti = getOrderTypes().iterator();
        
        // Removals are gathered first for the same fail-fast iterator reason as with recipes.
        while (ti.hasNext()) {
            int type = ti.next();
            if (!orderTypeIntList.contains(type)) {
                removeTypes.add(type);
            }
        }
        
        // Remove all the listed order types that should be removed
        ti = removeTypes.iterator();
        
        while (ti.hasNext()) {
            
            removeOrderType(ti.next());
            
        }
        
        // Iterate through the arrayList and add to list if not already there
        
        ti = orderTypeIntList.iterator();
        
        while (ti.hasNext()) {
            
            // addOrderType ignores types already present, so replaying the whole list only adds
            // the new ones.
            addOrderType(ti.next());
            
        }

        // Set dependent announcers
        List dependentList = null;
        // A missing dependentAnnouncers list counts as empty and unlinks every dependent.
        if (map.get("dependentAnnouncers") == null) {
            dependentList = new ArrayList();
        } else {
            dependentList = (List)map.get("dependentAnnouncers");
        }
        
        ArrayList<Announcer> removeDependents = new ArrayList<>();
        
        Iterator<Announcer> di = getDependentAnnouncers().iterator();
        
        while (di.hasNext()) {
            Announcer dependent = di.next();
            if (!dependentList.contains(Long.toString(dependent.getId()))) {
                removeDependents.add(dependent);
            }
        }
        
        di = removeDependents.iterator();
        
        while (di.hasNext()) {
            Announcer dependent = di.next();
            // Dependent announcers are only unlinked; unlike recipes and areas they are not
            // deleted through the factory.
            removeDependent(dependent);
        }
        
        Iterator di2 = dependentList.iterator();
        
        while (di2.hasNext()) {
            String id = (String)di2.next();
            // Resolved as Announcer objects, so addDependent registers this announcer as veto
            // listener on each new dependent's serializer.
            Announcer dependent = factory.get(Announcer.class, id, factory.getString(map, "@url"));
            addDependent(dependent);
        }

    }
    
    /**
     * Produces the shape read expects: the scalar fields always, and each link list as id strings
     * only when it is non-empty. read treats a missing key as an empty list, so the two agree on
     * empty collections. The full flag is only passed on to the base class.
     */
    @Override
    public Map write(MappingFactory factory, boolean full) {
        
        Map map = super.write(factory, full);

         factory.put(map, "url", getURL());

        factory.put(map, "changesOnly", isChangesOnly());
        
        factory.put(map, "newItemsOnly", isNewItemsOnly());
        
        factory.put(map, "announceIndividually", isAnnounceIndividually());
        
        factory.put(map, "groupBy", getGroupBy());

        // The params key is written only when at least one parameter exists; read then treats its
        // absence as an empty map.
        if (getParamCount() > 0) {
            // new HashMap copies the mappings, so later param changes on this announcer do not
            // alter the written map.
            map.put("params", new HashMap(getParams()));
        }

        if (!this.recipes.isEmpty()) {
            List list = new ArrayList();
            map.put("recipes", list);

            Iterator<Recipe> i = this.recipes.iterator();
            while (i.hasNext()) {
                Recipe recipe = i.next();
                list.add(Long.toString(recipe.getId()));
            }
        }

        if (!this.areas.isEmpty()) {
            List list = new ArrayList();
            map.put("areas", list);

            Iterator<Area> i = this.areas.iterator();
            while (i.hasNext()) {
                list.add(Long.toString(i.next().getId()));
            }
        }

        if (!this.orderAreas.isEmpty()) {
            List list = new ArrayList();
            map.put("orderAreas", list);

            Iterator<Area> i = this.orderAreas.iterator();
            while (i.hasNext()) {
                list.add(Long.toString(i.next().getId()));
            }
        }

        if (!this.orderTypes.isEmpty()) {
            List list = new ArrayList();
            map.put("orderTypes", list);

            Iterator<Integer> i = this.orderTypes.iterator();
            while (i.hasNext()) {
                // Order types are written as strings, matching the Integer.parseInt in read.
                list.add(Integer.toString(i.next()));
            }
        }

        if (!this.dependentAnnouncers.isEmpty()) {
            List list = new ArrayList();
            map.put("dependentAnnouncers", list);

            Iterator<Announcer> i = getDependentAnnouncers().iterator();
            while (i.hasNext()) {
                list.add(Long.toString(i.next().getId()));
            }
        }

        return map;
    }

    /**
     * updated is raised when the adapter returns null or a value different from the one passed,
     * and left alone when it returns the same string.
     */
    @Override
    public String addParam(String key, String value) {
        
        String retval = this.params.addParam(key, value);
        
        if (retval == null || !retval.equals(value)) {
            updated = true;
        }

        return retval;
    }

    /**
     * updated is raised only when the adapter returns a non-null value.
     */
    @Override
    public String removeParam(String key) {
        
        String retval = this.params.removeParam(key);
        
        if (retval != null) {
            updated = true;
        }

        return retval;
    }

    @Override
    public Set<String> getParamKeys() {
        return this.params.getParamKeys();
    }

    @Override
    public Set<String> getParamKeys(String regex) {
        return this.params.getParamKeys(regex);
    }

    @Override
    public Set<String> getParamKeySet() {
        return this.params.getParamKeySet();
    }

    @Override
    public Set<String> getParamKeySet(String regex) {
        return this.params.getParamKeySet(regex);
    }

    @Override
    public String getParam(String key) {
        return this.params.getParam(key);
    }

    /**
     * Null-aware comparison: updated is raised for null to non-null, non-null to null, or two
     * unequal strings, and not when both are null or equal.
     */
    public void setURL(String url) {

        if ((this.url == null && url != null) || (this.url != null && url == null) || 
            (this.url != null && url != null && !this.url.equals(url))) {

            this.url = url;
            updated = true;
        }
    }

    public String getURL() {
        return url;
    }

    /**
     * Like the other flag setters, only a real change raises updated, so calling it with the
     * current value leaves updated untouched.
     */
    public void setChangesOnly(boolean changesOnly) {

        if (this.changesOnly != changesOnly) {

            this.changesOnly = changesOnly;
            updated = true;
        }
    }

    public boolean isChangesOnly() {
        return changesOnly;
    }
    
    public void setNewItemsOnly(boolean newItemsOnly) {

        if (this.newItemsOnly != newItemsOnly) {

            this.newItemsOnly = newItemsOnly;
            updated = true;
        }
    }

    public boolean isNewItemsOnly() {
        return newItemsOnly;
    }
    
    public void setAnnounceIndividually(boolean announceIndividually) {

        if (this.announceIndividually != announceIndividually) {

            this.announceIndividually = announceIndividually;
            updated = true;
        }
    }

    public boolean isAnnounceIndividually() {
        return announceIndividually;
    }
    
    public void setGroupBy(int groupBy) {

        if (this.groupBy != groupBy) {

            this.groupBy = groupBy;
            updated = true;
        }
    }

    public int getGroupBy() {
        return groupBy;
    }
    
    public Iterable<Recipe> getRemovedRecipes() {
        return this.removedRecipes;
    }
    
    /**
     * True only for recipes linked since this object's last write; a recipe removed and re-added
     * before that write is not new, because add() just takes it off removedRecipes.
     */
    public boolean isNew(Recipe recipe) {
        return this.addedRecipes.contains(recipe);
    }
    
    /**
     * Null and already-linked recipes are ignored. The block locks the recipes Vector's own
     * monitor, the same one Vector's methods use, so the contains check and addElement cannot
     * interleave with a concurrent add or remove.
     */
    public void add(Recipe recipe) {
        
        synchronized (this.recipes) {
        
            if (recipe != null && !this.recipes.contains(recipe)) {

                this.recipes.addElement(recipe);
                // A recipe removed since the last write is only taken off removedRecipes;
                // otherwise it is recorded as added.
                if (!this.removedRecipes.remove(recipe)) {
                    this.addedRecipes.addElement(recipe);
                }

                // The registration lasts while the recipe stays linked; remove(),
                // removeAllRecipes() and deleted() take it off.
                recipe.getSerializer().addDeleteVetoListener(this);

                updated = true;
            }
            
        }
    }

    /**
     * Does nothing when the recipe is not linked, null included; otherwise it unregisters the
     * listener, records the removal and drops any pending added entry.
     */
    public void remove(Recipe recipe) {
        
        synchronized (this.recipes) {
        
            if (this.recipes.remove(recipe)) {
                recipe.getSerializer().removeDeleteVetoListener(this);
                this.removedRecipes.addElement(recipe);
                this.addedRecipes.remove(recipe);
                updated = true;
            }
            
        }
    }
    
    /**
     * Unlike remove(), this raises updated even when no recipe is linked.
     */
    public void removeAllRecipes() {
        
        synchronized (this.recipes) {
            Iterator<Recipe> i = this.recipes.iterator();
            while (i.hasNext()) {
                Recipe recipe = i.next();
                recipe.getSerializer().removeDeleteVetoListener(this);
                this.removedRecipes.addElement(recipe);
                this.addedRecipes.remove(recipe);
            }
            
            this.recipes.removeAllElements();
            
            updated = true;
        }
    }

    public boolean contains(Recipe recipe) {
        return this.recipes.contains(recipe);
    }

    /**
     * Returns the recipes Vector itself rather than a copy, so link changes made later through
     * add/remove show up for callers holding it.
     */
    public Iterable<Recipe> getRecipes() {
        return this.recipes;
    }

    public int getRecipeCount() {
        return this.recipes.size();
    }
    
    public Iterable<Area> getRemovedAreas() {
        return this.removedAreas;
    }
    
    public boolean isNew(Area area) {
        return this.addedAreas.contains(area);
    }
    
    /**
     * Same bookkeeping as add(Recipe), for the areas that announce() compares with the terminal's
     * area.
     */
    public void add(Area area) {
        
        synchronized (this.areas) {
        
            if (area != null && !this.areas.contains(area)) {

                this.areas.addElement(area);
                if (!this.removedAreas.remove(area)) {
                    this.addedAreas.addElement(area);
                }

                area.getSerializer().addDeleteVetoListener(this);

                updated = true;
            }
            
        }
    }

    /**
     * Does nothing for an area that is not linked; otherwise it mirrors remove(Recipe).
     */
    public void remove(Area area) {

        synchronized (this.areas) {
            
            if (this.areas.remove(area)) {
                area.getSerializer().removeDeleteVetoListener(this);
                this.removedAreas.addElement(area);
                this.addedAreas.remove(area);
                updated = true;
            }
            
        }
    }
    
    public void removeAllAreas() {
        
        synchronized (this.areas) {
            Iterator<Area> i = this.areas.iterator();
            while (i.hasNext()) {
                Area area = i.next();
                area.getSerializer().removeDeleteVetoListener(this);
                this.removedAreas.addElement(area);
                this.addedAreas.remove(area);
            }
            
            this.areas.removeAllElements();
            
            updated = true;
        }
    }

    public boolean contains(Area area) {
        return this.areas.contains(area);
    }

    public Iterable<Area> getAreas() {
        return this.areas;
    }

    public int getAreaCount() {
        return this.areas.size();
    }
    
    public Iterable<Area> getRemovedOrderAreas() {
        return this.removedOrderAreas;
    }
    
    public boolean isNewOrderArea(Area orderArea) {
        return this.addedOrderAreas.contains(orderArea);
    }
    
    /**
     * Order areas are compared by announce() with the customer order's area, whereas plain areas
     * are compared with the terminal's area; the bookkeeping mirrors add(Area).
     */
    public void addOrderArea(Area orderArea) {
        
        synchronized (this.orderAreas) {
        
            if (orderArea != null && !this.orderAreas.contains(orderArea)) {

                this.orderAreas.addElement(orderArea);
                if (!this.removedOrderAreas.remove(orderArea)) {
                    this.addedOrderAreas.addElement(orderArea);
                }

                orderArea.getSerializer().addDeleteVetoListener(this);

                updated = true;
            }
            
        }
    }

    /**
     * Does nothing for an order area that is not linked; otherwise it mirrors remove(Area).
     */
    public void removeOrderArea(Area orderArea) {
        
        synchronized (this.orderAreas) {
        
            if (this.orderAreas.remove(orderArea)) {
                orderArea.getSerializer().removeDeleteVetoListener(this);
                this.removedOrderAreas.addElement(orderArea);
                this.addedOrderAreas.remove(orderArea);
                updated = true;
            }
            
        }
    }
    
    public void removeAllOrderAreas() {
        
        synchronized (this.orderAreas) {
            Iterator<Area> i = this.orderAreas.iterator();
            while (i.hasNext()) {
                Area area = i.next();
                area.getSerializer().removeDeleteVetoListener(this);
                this.removedOrderAreas.addElement(area);
                this.addedOrderAreas.remove(area);
            }
            
            this.orderAreas.removeAllElements();
            
            updated = true;
        }
    }

    public boolean containsOrderArea(Area orderArea) {
        return this.orderAreas.contains(orderArea);
    }

    public Iterable<Area> getOrderAreas() {
        return this.orderAreas;
    }

    public int getOrderAreaCount() {
        return this.orderAreas.size();
    }
    
    public Iterable<Announcer> getRemovedDependentAnnouncers() {
        return this.removedDependentAnnouncers;
    }
    
    public boolean isNewDependent(Announcer dependent) {
        return this.addedDependentAnnouncers.contains(dependent);
    }
    
    /**
     * Same bookkeeping as the recipe links; the dependent's serializer gets this announcer as its
     * veto listener.
     */
    public void addDependent(Announcer dependent) {
        
        synchronized (this.dependentAnnouncers) {
        
            if (dependent != null && !this.dependentAnnouncers.contains(dependent)) {

                this.dependentAnnouncers.addElement(dependent);
                if (!this.removedDependentAnnouncers.remove(dependent)) {
                    this.addedDependentAnnouncers.addElement(dependent);
                }

                dependent.getSerializer().addDeleteVetoListener(this);

                updated = true;
            }
            
        }
    }

    /**
     * Does nothing when the dependent is not linked; otherwise it unregisters the listener and
     * records the removal.
     */
    public void removeDependent(Announcer dependent) {
        
        synchronized (this.dependentAnnouncers) {
        
            if (this.dependentAnnouncers.remove(dependent)) {
                dependent.getSerializer().removeDeleteVetoListener(this);
                this.removedDependentAnnouncers.addElement(dependent);
                this.addedDependentAnnouncers.remove(dependent);
                updated = true;
            }
            
        }
    }
    
    public void removeAllDependentAnnouncers() {
        
        synchronized (this.dependentAnnouncers) {
            Iterator<Announcer> i = this.dependentAnnouncers.iterator();
            while (i.hasNext()) {
                Announcer dependent = i.next();
                dependent.getSerializer().removeDeleteVetoListener(this);
                this.removedDependentAnnouncers.addElement(dependent);
                this.addedDependentAnnouncers.remove(dependent);
            }
            
            this.dependentAnnouncers.removeAllElements();
            
            updated = true;
        }
    }

    public boolean containsDependent(Announcer dependent) {
        return this.dependentAnnouncers.contains(dependent);
    }

    public Iterable<Announcer> getDependentAnnouncers() {
        return this.dependentAnnouncers;
    }

    public int getDependentAnnouncerCount() {
        return this.dependentAnnouncers.size();
    }

    /**
     * Returns the stored entry equal to status, or null. ceiling finds the smallest stored entry
     * not below status in the set's order, and the equals check rejects it when it is only the
     * next entry, e.g. when status itself is not stored.
     */
    public AnnouncerStatus get(AnnouncerStatus status) {

        synchronized (this.announcerStatus) {

            AnnouncerStatus returnValue = null;

            TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = 
                this.announcerStatus.get(status.getSelectionRemoteId());

            if (treeMap != null) {

                TreeSet<AnnouncerStatus> set = treeMap.get(status.getLevel());

                if (set != null) {

                    returnValue = set.ceiling(status);

                    if (returnValue != null && !returnValue.equals(status)) {
                        returnValue = null;
                    }
                }
            }

            return returnValue;
        }
    }
    
    /**
     * Creates the id map and the level set on first use, so a new set always receives its first
     * entry here. Returns false when the level set already holds an entry that compares equal to
     * status, since TreeSet.add decides by compareTo.
     */
    public boolean add(AnnouncerStatus status) {

        synchronized (this.announcerStatus) {

            boolean returnValue = false;

            TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = 
                this.announcerStatus.get(status.getSelectionRemoteId());

            if (treeMap == null) {

                treeMap = new TreeMap<>();

                this.announcerStatus.put(status.getSelectionRemoteId(), treeMap);
            }

            TreeSet<AnnouncerStatus> treeSet = treeMap.get(status.getLevel());

            if (treeSet == null) {

                treeSet = new TreeSet<>();

                treeMap.put(status.getLevel(), treeSet);
            }

            returnValue = treeSet.add(status);

            return returnValue;
        }
    }

    /**
     * Returns true only when an entry comparing equal was removed; ids or levels never stored
     * return false without changing anything.
     */
    public boolean remove(AnnouncerStatus status) {

        synchronized (this.announcerStatus) {

            boolean returnValue = false;

            TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = 
                this.announcerStatus.get(status.getSelectionRemoteId());

            TreeSet<AnnouncerStatus> treeSet = null;

            if (treeMap != null) {

                treeSet = treeMap.get(status.getLevel());

                if (treeSet != null) {

                    // Emptied level sets and id maps are pruned here, so no empty level remains.
                    returnValue = treeSet.remove(status);

                    if (treeSet.isEmpty()) {
                        treeMap.remove(status.getLevel());
                    }

                    if (treeMap.isEmpty()) {
                        this.announcerStatus.remove(status.getSelectionRemoteId());
                    }
                }
            }

            return returnValue;
        }
    }

    /**
     * Drops the whole history for every selection in one step; updated is not raised.
     */
    public void removeAllAnnouncerStatus() {
        
        synchronized (this.announcerStatus) {
            this.announcerStatus.clear();
        }
    }

    /**
     * Removes each entry whose batch id is lower than the store's current batch id, then prunes
     * levels and ids left empty. Removal goes through the three iterators so the Hashtable,
     * TreeMap and TreeSet can change during the scan. Example: with store batch 7, entries from
     * batches 5 and 6 go and entries from 7 stay.
     */
    public void removeAllAnnouncerStatusBeforeCurrentBatch(Store store) {

        synchronized (this.announcerStatus) {

            Iterator<String> ki = this.announcerStatus.keySet().iterator();

            while (ki.hasNext()) {

                String remoteId = ki.next();

                TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = this.announcerStatus.get(remoteId);

                Iterator<Integer> li = treeMap.keySet().iterator();

                while (li.hasNext()) {

                    Integer level = li.next();

                    Iterator<AnnouncerStatus> asi = treeMap.get(level).iterator();

                    while (asi.hasNext()) {

                        AnnouncerStatus status = asi.next();

                        if (status.getBatchId() < store.getBatchId()) {
                            asi.remove();
                        }
                    }

                    if (treeMap.get(level).isEmpty()) {
                        li.remove();
                    }
                }

                if (this.announcerStatus.get(remoteId).isEmpty()) {
                    ki.remove();
                }
            }
        }
    }

    public Integer getAnnouncerStatusMaxLevel(Selection selection) {
        return getAnnouncerStatusMaxLevel(selection.getRemoteId());
    }

    /**
     * Returns -1 when the selection has no entries, else the highest level key; lastKey cannot
     * throw here because stored maps are never empty.
     */
    public Integer getAnnouncerStatusMaxLevel(String remoteId) {

        synchronized (this.announcerStatus) {

            Integer returnValue = -1;

            TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = this.announcerStatus.get(remoteId);

            if (treeMap != null) {

                returnValue = treeMap.lastKey();
            }

            return returnValue;
        }
    }

    public Integer getAnnouncerStatus(Selection selection, int level) {
        return getAnnouncerStatus(selection.getRemoteId(), level);
    }

    /**
     * Returns the status code of the last entry at that level in the set's order, or null when the
     * id or the level is absent.
     */
    public Integer getAnnouncerStatus(String remoteId, int level) {

        synchronized (this.announcerStatus) {

            Integer returnValue = null;

            TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = this.announcerStatus.get(remoteId);

            if (treeMap != null) {

                TreeSet<AnnouncerStatus> treeSet = treeMap.get(level);

                if (treeSet != null) {

                    returnValue = treeSet.last().getStatus();
                }
            }

            return returnValue;
        }
    }

    public TreeSet<Integer> getAnnouncerStatusLevels(Selection selection) {
        return getAnnouncerStatusLevels(selection.getRemoteId());
    }

    /**
     * Returns a new TreeSet, never null and empty for unknown ids, so callers can test isEmpty
     * without a null check and iterate it after the lock is released.
     */
    public TreeSet<Integer> getAnnouncerStatusLevels(String remoteId) {

        synchronized (this.announcerStatus) {

            TreeSet<Integer> returnValue = null;

            TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = this.announcerStatus.get(remoteId);

            if (treeMap != null) {

                returnValue = new TreeSet<>(treeMap.keySet());
            } else {

                returnValue = new TreeSet<>();
            }

            return returnValue;
        }
    }

    public AnnouncerStatus getFirstAnnouncerStatus(Selection selection, int level, int status) {
        return getFirstAnnouncerStatus(selection.getRemoteId(), level, status);
    }

    /**
     * Scans the level in ascending order and returns the first entry whose status code equals
     * status, or null when none matches.
     */
    public AnnouncerStatus getFirstAnnouncerStatus(String remoteId, int level, int status) {

        synchronized (this.announcerStatus) {

            AnnouncerStatus returnValue = null;

            TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = this.announcerStatus.get(remoteId);

            if (treeMap != null) {

                TreeSet<AnnouncerStatus> treeSet = treeMap.get(level);

                if (treeSet != null) {

                    Iterator<AnnouncerStatus> i = treeSet.iterator();

                    while (i.hasNext()) {

                        AnnouncerStatus as = i.next();

                        if (as.getStatus() == status) {

                            returnValue = as;
                            break;
                        }
                    }
                }
            }

            return returnValue;
        }
    }

    public TreeSet<AnnouncerStatus> getFirstAnnouncerStatus(Selection selection) {
        return getFirstAnnouncerStatus(selection.getRemoteId());
    }

    /**
     * Collects the first entry of each level for the selection into a new set, one per level at
     * most; empty for unknown ids.
     */
    public TreeSet<AnnouncerStatus> getFirstAnnouncerStatus(String remoteId) {

        synchronized (this.announcerStatus) {

            TreeSet<AnnouncerStatus> returnValue = new TreeSet<>();

            TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = this.announcerStatus.get(remoteId);

            if (treeMap != null) {

                Iterator<TreeSet<AnnouncerStatus>> i = treeMap.values().iterator();

                while (i.hasNext()) {

                    TreeSet<AnnouncerStatus> treeSet = i.next();

                    returnValue.add(treeSet.first());
                }
            }

            return returnValue;
        }
    }

    /**
     * Takes the last entry of each level and keeps the greatest of them by compareTo across all
     * selections and levels; null when nothing is stored.
     */
    public AnnouncerStatus getLatestAnnouncerStatus() {

        synchronized (this.announcerStatus) {

            AnnouncerStatus returnValue = null;

            Iterator<TreeMap<Integer, TreeSet<AnnouncerStatus>>> ti = this.announcerStatus.values().iterator();

            while (ti.hasNext()) {

                TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = ti.next();

                Iterator<TreeSet<AnnouncerStatus>> i = treeMap.values().iterator();

                while (i.hasNext()) {

                    TreeSet<AnnouncerStatus> treeSet = i.next();

                    if (returnValue == null || returnValue.compareTo(treeSet.last()) < 0) {

                        returnValue = treeSet.last();
                    }
                }
            }

            return returnValue;
        }
    }

    /**
     * Looks only at each level's last entry: a level whose last entry has another status is
     * skipped even when earlier entries match. Example: level A ends at status 4, level B ends at
     * status 2 after an earlier 4; getLatestAnnouncerStatus(4) returns A's last entry.
     */
    public AnnouncerStatus getLatestAnnouncerStatus(int status) {

        synchronized (this.announcerStatus) {

            AnnouncerStatus returnValue = null;

            Iterator<TreeMap<Integer, TreeSet<AnnouncerStatus>>> ti = this.announcerStatus.values().iterator();

            while (ti.hasNext()) {

                TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = ti.next();

                Iterator<TreeSet<AnnouncerStatus>> i = treeMap.values().iterator();

                while (i.hasNext()) {

                    TreeSet<AnnouncerStatus> treeSet = i.next();

                    if (treeSet.last().getStatus() == status && 
                        (returnValue == null || returnValue.compareTo(treeSet.last()) < 0)) {

                        returnValue = treeSet.last();
                    }
                }
            }

            return returnValue;
        }
    }

    public TreeSet<AnnouncerStatus> getLatestAnnouncerStatus(Selection selection) {
        return getLatestAnnouncerStatus(selection.getRemoteId());
    }

    /**
     * One entry per level, the last of each, copied into a new set; getAnnouncerQuantity and the
     * private status summary build on this.
     */
    public TreeSet<AnnouncerStatus> getLatestAnnouncerStatus(String remoteId) {

        synchronized (this.announcerStatus) {

            TreeSet<AnnouncerStatus> returnValue = new TreeSet<>();

            TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = this.announcerStatus.get(remoteId);

            if (treeMap != null) {

                Iterator<TreeSet<AnnouncerStatus>> i = treeMap.values().iterator();

                while (i.hasNext()) {

                    TreeSet<AnnouncerStatus> treeSet = i.next();

                    returnValue.add(treeSet.last());
                }
            }

            return returnValue;
        }
    }

    public AnnouncerStatus getLatestAnnouncerStatus(Selection selection, int level) {
        return getLatestAnnouncerStatus(selection.getRemoteId(), level);
    }

    /**
     * The last entry at that level in the set's order, or null when the id or level is absent.
     */
    public AnnouncerStatus getLatestAnnouncerStatus(String remoteId, int level) {

        synchronized (this.announcerStatus) {

            AnnouncerStatus returnValue = null;

            TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = this.announcerStatus.get(remoteId);

            if (treeMap != null) {

                TreeSet<AnnouncerStatus> treeSet = treeMap.get(level);

                if (treeSet != null) {

                    returnValue = treeSet.last();
                }
            }

            return returnValue;
        }
    }

    public AnnouncerStatus getLatestAnnouncerStatus(Selection selection, int level, int status) {
        return getLatestAnnouncerStatus(selection.getRemoteId(), level, status);
    }

    /**
     * Walks the level from the end through descendingSet and returns the first entry with that
     * status, i.e. the greatest matching one; getAverageTimePerItem calls it with status 1.
     */
    public AnnouncerStatus getLatestAnnouncerStatus(String remoteId, int level, int status) {

        synchronized (this.announcerStatus) {

            AnnouncerStatus returnValue = null;

            TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = this.announcerStatus.get(remoteId);

            if (treeMap != null) {

                TreeSet<AnnouncerStatus> treeSet = treeMap.get(level);

                if (treeSet != null) {

                    Iterator<AnnouncerStatus> i = treeSet.descendingSet().iterator();

                    while (i.hasNext()) {

                        AnnouncerStatus as = i.next();

                        if (as.getStatus() == status) {

                            returnValue = as;
                            break;
                        }
                    }
                }
            }

            return returnValue;
        }
    }

    public TreeSet<AnnouncerStatus> getAllAnnouncerStatus(Selection selection) {
        return getAllAnnouncerStatus(selection.getRemoteId());
    }

    /**
     * Every entry for the selection across all levels, copied into a new set.
     */
    public TreeSet<AnnouncerStatus> getAllAnnouncerStatus(String remoteId) {

        synchronized (this.announcerStatus) {

            TreeSet<AnnouncerStatus> returnValue = new TreeSet<>();

            TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = this.announcerStatus.get(remoteId);

            if (treeMap != null) {

                Iterator<TreeSet<AnnouncerStatus>> i = treeMap.values().iterator();

                while (i.hasNext()) {

                    TreeSet<AnnouncerStatus> treeSet = i.next();

                    returnValue.addAll(treeSet);
                }
            }

            return returnValue;
        }
    }

    /**
     * Returns the greatest stored entry strictly below status at the same id and level; headSet
     * excludes status itself, and status need not be stored. Null when nothing lies below it or
     * the id or level is absent.
     */
    public AnnouncerStatus getPreviousAnnouncerStatus(AnnouncerStatus status) {

        synchronized (this.announcerStatus) {

            AnnouncerStatus returnValue = null;

            TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = 
                this.announcerStatus.get(status.getSelectionRemoteId());

            if (treeMap != null) {

                TreeSet<AnnouncerStatus> treeSet = treeMap.get(status.getLevel());

                if (treeSet != null) {

                    SortedSet<AnnouncerStatus> sortedSet = treeSet.headSet(status);

                    if (sortedSet != null && !sortedSet.isEmpty()) {
                        returnValue = sortedSet.last();
                    }
                }
            }

            return returnValue;
        }
    }

    /**
     * Sums quantity minus voided over each level's last entry. Example: levels ending with
     * quantity 3, voided 1 and with quantity 2, voided 0 give 2 + 2 = 4; unknown ids give 0. No
     * lock is taken here; getLatestAnnouncerStatus copies the entries under the lock.
     */
    public int getAnnouncerQuantity(String remoteId) {

        int returnValue = 0;

        Iterator<AnnouncerStatus> i = getLatestAnnouncerStatus(remoteId).iterator();

        while (i.hasNext()) {

            AnnouncerStatus as = i.next();

            returnValue += as.getQuantity() - as.getVoided();
        }

        return returnValue;
    }

    /**
     * All entries of all selections, merged into a new set in AnnouncerStatus order.
     */
    public Iterable<AnnouncerStatus> getAnnouncerStatus() {

        synchronized (this.announcerStatus) {

            TreeSet<AnnouncerStatus> returnValue = new TreeSet<>();

            Iterator<TreeMap<Integer, TreeSet<AnnouncerStatus>>> ti = this.announcerStatus.values().iterator();

            while (ti.hasNext()) {

                TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = ti.next();

                Iterator<TreeSet<AnnouncerStatus>> i = treeMap.values().iterator();

                while (i.hasNext()) {

                    TreeSet<AnnouncerStatus> treeSet = i.next();

                    returnValue.addAll(treeSet);
                }
            }

            return returnValue;
        }
    }

    // Reports 5, 4 or 3 when every item has reached at least that status,
    // otherwise 2 if any item is at 2, else 1
    public int getAnnouncerStatus(Selection selection) {

        // Example: parts at 5, 4, 5 give 4; parts at 5, 3, 2 give 2, because the 2 clears every
        // all-flag; parts at 5 and 1 give 1. With no active selections every flag stays true and
        // the result is 5.
        int returnValue = 1;

        if (selection instanceof ComboSelection) {

            boolean allAtFive = true;
            boolean allAtLeastFour = true;
            boolean allAtLeastThree = true;

            Iterator<MainSelection> i = ((ComboSelection)selection).getActiveSelections().iterator();

            while (i.hasNext()) {

                MainSelection activeSelection = i.next();

                // Each active part goes back through getAnnouncerStatus(Selection), which for a
                // non-combo summarises its own remote id.
                int activeReturnValue = getAnnouncerStatus(activeSelection);

                if (activeReturnValue == 4) {
                    allAtFive = false;
                } else if (activeReturnValue == 3) {
                    allAtFive = false;
                    allAtLeastFour = false;
                } else if (activeReturnValue != 5) {
                    allAtFive = false;
                    allAtLeastFour = false;
                    allAtLeastThree = false;

                    if (activeReturnValue == 2) {
                        returnValue = 2;
                    }
                }
            }

            if (allAtFive) {
                returnValue = 5;
            } else if (allAtLeastFour) {
                returnValue = 4;
            } else if (allAtLeastThree) {
                returnValue = 3;
            }

        } else {
            // A non-combo selection is summarised from the last entry of each of its levels.
            returnValue = getAnnouncerStatus(selection.getRemoteId());
        }

        return returnValue;
    }

    /**
     * Same summary as for combos, over the last entry of each level for one remote id. The flags
     * start false for an empty set, so an id with no entries yields 1. Example: levels ending at 4
     * and 5 give 4; levels ending at 5 and 0 give 1.
     */
    private int getAnnouncerStatus(String remoteId) {

        TreeSet<AnnouncerStatus> ts = getLatestAnnouncerStatus(remoteId);

        int returnValue = 1;

        boolean allAtFive = !ts.isEmpty();
        boolean allAtLeastFour = !ts.isEmpty();
        boolean allAtLeastThree = !ts.isEmpty();

        Iterator<AnnouncerStatus> i = ts.iterator();

        while (i.hasNext()) {

            AnnouncerStatus as = i.next();

            if (as.getStatus() == 4) {
                allAtFive = false;
            } else if (as.getStatus() == 3) {
                allAtFive = false;
                allAtLeastFour = false;
            } else if (as.getStatus() != 5) {
                allAtFive = false;
                allAtLeastFour = false;
                allAtLeastThree = false;

                if (as.getStatus() == 2) {
                    returnValue = 2;
                }
            }
        }

        if (allAtFive) {
            returnValue = 5;
        } else if (allAtLeastFour) {
            returnValue = 4;
        } else if (allAtLeastThree) {
            returnValue = 3;
        }

        return returnValue;
    }

    /**
     * Merges every entry of every selection into a set ordered by the local comparator, finds the
     * first entry in that order created after afterTime, and returns the tail from it onward; the
     * result is empty when no entry qualifies.
     */
    public SortedSet<AnnouncerStatus> getAnnouncerStatus(long afterTime) {

        synchronized (this.announcerStatus) {

            SortedSet<AnnouncerStatus> returnValue = null;

            // Orders entries of one announcer by creation time and entries of different announcers
            // by Announcer.compareTo; any remaining tie between unequal entries is split by
            // hashCode.
            TreeSet<AnnouncerStatus> allSet = new TreeSet<>(new Comparator<AnnouncerStatus>() {
                @Override
                public int compare(AnnouncerStatus as0, AnnouncerStatus as1) {

                    int returnValue = 0;

                    if (!as0.equals(as1)) {

                        if (as0.getAnnouncer().equals(as1.getAnnouncer())) {

                            if (as0.getDateCreated() != null) {

                                if (as1.getDateCreated() == null || 
                                    as0.getDateCreated().getTime() < as1.getDateCreated().getTime()) {

                                    returnValue = -1;

                                } else if (as0.getDateCreated().getTime() == as1.getDateCreated().getTime()) {

                                    returnValue = 0;

                                } else {
                                    returnValue = 1;
                                }

                            } else {
                                // An as0 without a creation date sorts after as1 whatever as1's
                                // date is.
                                returnValue = 1;
                            }

                        } else {
                            returnValue = as0.getAnnouncer().compareTo(as1.getAnnouncer());
                        }

                        if (returnValue == 0) {

                            if (as0.hashCode() < as1.hashCode()) {
                                returnValue = -1;
                            } else if (as0.hashCode() != as1.hashCode()) {
                                returnValue = 1;
                            }
                        }
                    }

                    return returnValue;
                }
            });

            returnValue = allSet;

            Iterator<TreeMap<Integer, TreeSet<AnnouncerStatus>>> ti = this.announcerStatus.values().iterator();

            while (ti.hasNext()) {

                TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = ti.next();

                Iterator<TreeSet<AnnouncerStatus>> i = treeMap.values().iterator();

                while (i.hasNext()) {

                    TreeSet<AnnouncerStatus> treeSet = i.next();

                    allSet.addAll(treeSet);
                }
            }

            // The scan stops at the first dated entry later than afterTime and passes over undated
            // ones. Example: dates 100, 200 and 300 of one announcer with afterTime 150 give the
            // tail starting at 200.
            Iterator<AnnouncerStatus> i = allSet.iterator();

            AnnouncerStatus lowestAS = null;

            while (i.hasNext()) {

                AnnouncerStatus as = i.next();

                if (as.getDateCreated() != null) {

                    if (as.getDateCreated().getTime() > afterTime) {

                        lowestAS = as;
                        break;
                    }
                }
            }

            if (!allSet.isEmpty()) {
                if (lowestAS == null) {
                    returnValue = new TreeSet<>();
                } else {
                    // tailSet is a view of allSet, which exists only for this call, so later
                    // changes to announcerStatus do not reach it; it includes everything ordered
                    // after lowestAS, such as undated entries of the same announcer.
                    returnValue = allSet.tailSet(lowestAS);
                }
            }

            return returnValue;
        }
    }

    /**
     * Sums quantity minus voided over levels whose last entry's status is neither 3 nor 4;
     * getTotalItemCount is the same sum without that filter. Example: levels ending at 1 with
     * quantity 2 and at 4 with quantity 3 give a pending count of 2 and a total of 5.
     */
    public int getPendingItemCount() {

        synchronized (this.announcerStatus) {

            int returnValue = 0;

            Iterator<TreeMap<Integer, TreeSet<AnnouncerStatus>>> ti = this.announcerStatus.values().iterator();

            while (ti.hasNext()) {

                TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = ti.next();

                Iterator<TreeSet<AnnouncerStatus>> i = treeMap.values().iterator();

                while (i.hasNext()) {

                    TreeSet<AnnouncerStatus> treeSet = i.next();

                    if (treeSet.last().getStatus() != 4 && 
                        treeSet.last().getStatus() != 3) {

                        returnValue += treeSet.last().getQuantity() - treeSet.last().getVoided();
                    }
                }
            }

            return returnValue;
        }
    }

    public int getTotalItemCount() {

        synchronized (this.announcerStatus) {

            int returnValue = 0;

            Iterator<TreeMap<Integer, TreeSet<AnnouncerStatus>>> ti = this.announcerStatus.values().iterator();

            while (ti.hasNext()) {

                TreeMap<Integer, TreeSet<AnnouncerStatus>> treeMap = ti.next();

                Iterator<TreeSet<AnnouncerStatus>> i = treeMap.values().iterator();

                while (i.hasNext()) {

                    TreeSet<AnnouncerStatus> treeSet = i.next();

                    returnValue += treeSet.last().getQuantity() - treeSet.last().getVoided();
                }
            }

            return returnValue;
        }
    }

    /**
     * For each level whose last entry has status 4, adds the time from the greatest status-1 entry
     * at that level to that last entry and counts its quantity minus voided; levels without a
     * status-1 entry are skipped. Example: status 1 at local time 1000 and status 4 at 7000 with
     * quantity 3 give 6000 / 3 = 2000. Integer division; 0 when nothing counts.
     */
    public long getAverageTimePerItem() {

        synchronized (this.announcerStatus) {

            long countLong = 0;
            long totalTime = 0;
            long returnValue = 0;

            Iterator<String> ki = this.announcerStatus.keySet().iterator();

            while (ki.hasNext()) {

                String remoteId = ki.next();

                Iterator<Integer> li = this.announcerStatus.get(remoteId).keySet().iterator();

                while (li.hasNext()) {

                    Integer level = li.next();

                    TreeSet<AnnouncerStatus> treeSet = this.announcerStatus.get(remoteId).get(level);

                    if (treeSet.last().getStatus() == 4) {

                        // The nested call locks the announcerStatus monitor already held here,
                        // which Java allows because monitors are re-entrant.
                        AnnouncerStatus latestAS = getLatestAnnouncerStatus(remoteId, level, 1);

                        if (latestAS != null) {

                            totalTime += treeSet.last().getLocalCreated() - latestAS.getLocalCreated();
                            countLong += treeSet.last().getQuantity() - treeSet.last().getVoided();
                        }
                    }
                }
            }

            if (countLong != 0) {
                returnValue = totalTime / countLong;
            }

            return returnValue;
        }
    }
    
    /**
     * Once this object's own write event arrives, the change lists are emptied so isNew and the
     * getRemoved... methods report only later changes. Events from other sources still reach the
     * base class but leave the lists alone.
     */
    @Override
    public void written(EventObject event) {
        
        Object eventSource = event.getSource();
        
        super.written(event);
        
        if (eventSource.equals(this)) {
            
            this.addedRecipes.removeAllElements();
            this.removedRecipes.removeAllElements();
            
            this.addedAreas.removeAllElements();
            this.removedAreas.removeAllElements();
            
            this.addedOrderAreas.removeAllElements();
            this.removedOrderAreas.removeAllElements();
            
            this.addedDependentAnnouncers.removeAllElements();
            this.removedDependentAnnouncers.removeAllElements();
        }
    }
    
    /**
     * The empty body never throws DeleteVetoException, so this announcer never blocks the deletion
     * of a linked object.
     */
    @Override
    public void deleting(EventObject event) throws DeleteVetoException {
    }

    /**
     * When this announcer itself is deleted, it unregisters from every linked serializer before
     * emptying the link and change lists; links go without recording removals or raising updated.
     * Events about other objects only reach the base class.
     */
    @Override
    public void deleted(EventObject event) {

        if (event.getSource() == this) {

            Iterator<Recipe> ri = this.recipes.iterator();
            while (ri.hasNext()) {
                ri.next().getSerializer().removeDeleteVetoListener(this);
            }

            Iterator<Area> ai = this.areas.iterator();
            while (ai.hasNext()) {
                ai.next().getSerializer().removeDeleteVetoListener(this);
            }
            
            Iterator<Area> oi = this.orderAreas.iterator();
            while (oi.hasNext()) {
                oi.next().getSerializer().removeDeleteVetoListener(this);
            }

            Iterator<Announcer> di = this.dependentAnnouncers.iterator();
            while (di.hasNext()) {
                di.next().getSerializer().removeDeleteVetoListener(this);
            }

            this.recipes.removeAllElements();
            this.addedRecipes.removeAllElements();
            this.removedRecipes.removeAllElements();
            
            this.areas.removeAllElements();
            this.addedAreas.removeAllElements();
            this.removedAreas.removeAllElements();
            
            this.orderAreas.removeAllElements();
            this.addedOrderAreas.removeAllElements();
            this.removedOrderAreas.removeAllElements();
            
            this.dependentAnnouncers.removeAllElements();
            this.addedDependentAnnouncers.removeAllElements();
            this.removedDependentAnnouncers.removeAllElements();
        }

        super.deleted(event);
    }
    
    public int getOrderTypeCount() {
        
        synchronized (this.orderTypes) {
            return this.orderTypes.size();
        }
    }
    
    /**
     * An empty order type list means every type is supported; otherwise only the listed types are.
     * Example: with no types set, type 7 is supported; with [1, 2] it is not.
     */
    public boolean isOrderTypeSupported(int type) {
        
        boolean returnValue = false;
        
        synchronized (this.orderTypes) {
            
            returnValue = this.orderTypes.isEmpty() || this.orderTypes.contains(type);
            
        }
        
        return returnValue;
    }
    
    /**
     * The Vector holds boxed Integers, so contains compares by value.
     */
    public void addOrderType(int type) {
       
        synchronized(this.orderTypes) {
            
            if (!this.orderTypes.contains(type)) {
                this.orderTypes.addElement(type);
                updated = true;
            }
            
        }
    }
    
    /**
     * The int is boxed, so removeElement removes by value rather than by index; updated is raised
     * only when something was removed.
     */
    public void removeOrderType(int type) {
        
        synchronized(this.orderTypes) {
            
           if (this.orderTypes.removeElement(type)) {
               updated = true;
           }
            
        }
    }
    
    public void removeAllOrderTypes() {
        
        synchronized (this.orderTypes) {
            if (this.orderTypes.size() > 0) {
                this.orderTypes.removeAllElements();
                
                updated = true;
            }
            
        }
    }
        
    public Iterable<Integer> getOrderTypes() {
        
        return this.orderTypes;
    }
        
    /**
     * Replaces the list with the given types, dropping duplicates through addOrderType, and raises
     * updated even when the contents end up the same. addOrderType locks the same monitor again,
     * which is re-entrant.
     */
    public void setOrderTypes(Iterable<Integer> types) {
        
        synchronized(this.orderTypes) {
            
            this.orderTypes.clear();
            
            Iterator<Integer> i = types.iterator();
            
            while(i.hasNext()) {
                int type = i.next();
             
                addOrderType(type);
            }
            
            updated = true;
        }
    }

    /**
     * Every part must hold: the announcer is not disabled; with checkArea, the terminal's area
     * passes (order type at most -100, no terminal area, no areas linked, or that area linked);
     * likewise the order's area against the order areas; and the order type is supported. Example:
     * checkArea true, order type 1, terminal area X, areas [Y] gives false; the same order with
     * type -100 skips both area checks.
     */
    public boolean announce(Terminal terminal, CustomerOrder customerOrder, boolean checkArea) {
        
        return (!isDisabled() && 
               (!checkArea || 
                customerOrder.getType() <= -100 ||
                terminal.getArea() == null ||
                getAreaCount() == 0 ||
                contains(terminal.getArea())) &&
               (!checkArea || 
                customerOrder.getType() <= -100 ||
                customerOrder.getArea() == null ||
                getOrderAreaCount() == 0 ||
                containsOrderArea(customerOrder.getArea())) &&
               isOrderTypeSupported(customerOrder.getType()));
    }
    
    /**
     * True as soon as any active selection of the order has an entry in announcerStatus.
     */
    public boolean isAnnounced(Store store, CustomerOrder customerOrder) {

        boolean returnValue = false;
        
        synchronized (this.announcerStatus) {

            Iterator<MainSelection> i = customerOrder.getActiveSelections().iterator();

            while (i.hasNext()) {

                MainSelection selection = i.next();

                if (this.announcerStatus.containsKey(selection.getRemoteId())) {
                    returnValue = true;
                    break;
                }
            }
        }
        
        return returnValue;
    }
    
    /**
     * Distinct courses of active selections that have status entries, in order of first
     * appearance; contains on a list of Integers compares by value.
     */
    public ArrayList<Integer> getAnnouncedCourses(Store store, CustomerOrder customerOrder) {

        ArrayList<Integer> returnValue = new ArrayList<>();
        
        synchronized (this.announcerStatus) {

            Iterator<MainSelection> i = customerOrder.getActiveSelections().iterator();

            while (i.hasNext()) {

                MainSelection selection = i.next();

                if (!returnValue.contains(selection.getCourse()) && 
                    this.announcerStatus.containsKey(selection.getRemoteId())) {

                    returnValue.add(selection.getCourse());
                }
            }
        }
        
        return returnValue;
    }

    // Checks every active selection of the order against the current time
    public boolean isHoldAll(Store store, CustomerOrder customerOrder) {
        // Uses the current time as the hold cut-off for every selection.
        return isHoldAll(store, customerOrder, new Date());
    }

    /**
     * True only when isHoldAll holds for every active selection; it stops at the first that fails,
     * and an order with no active selections gives true.
     */
    public boolean isHoldAll(Store store, CustomerOrder customerOrder, Date holdDate) {

        boolean returnValue = true;

        Iterator<MainSelection> i = customerOrder.getActiveSelections().iterator();

        while (i.hasNext()) {

            MainSelection selection = i.next();

            returnValue = isHoldAll(store, selection, holdDate);

            if (!returnValue) {
                break;
            }
        }

        return returnValue;
    }

    /**
     * A selection fails when it belongs to this announcer, has no hold time or one not after
     * holdDate, and its status here is not 4. Example: with holdDate 11:00, a selection held until
     * 12:00 passes and one held until 10:00 at status 2 fails. A passing selection also needs its
     * combo parts and every side from getSides, not only active ones, to pass, checked
     * recursively.
     */
    public boolean isHoldAll(Store store, Selection selection, Date terminalHoldDate) {

        boolean returnValue = true;

        Date holdDate = terminalHoldDate;

        if (this.belongsToAnnouncer(store, selection) && 
                (selection.getHold() == null || selection.getHold().getTime() <= holdDate.getTime()) &&
            selection.getAnnouncerStatus(store, this) != 4) {

            returnValue = false;
        }
        
        if (returnValue && selection instanceof ComboSelection) {
            
            Iterator<MainSelection> splitI = ((ComboSelection)selection).getActiveSelections().iterator();
            
            while (splitI.hasNext()) {
                
                MainSelection splitSelection = splitI.next();
                
                returnValue = isHoldAll(store, splitSelection, holdDate);
                
                if (!returnValue) {
                    break;
                }
            }
        }
        
        if (returnValue && selection instanceof MainSelection) {

            Iterator<MainSelection.Side> i = ((MainSelection) selection).getSides().iterator();

            while (i.hasNext()) {

                MainSelection.Side side = i.next();

                returnValue = isHoldAll(store, side.getSelection(), holdDate);

                if (!returnValue) {
                    break;
                }
            }
        }

        return returnValue;
    }

    /**
     * True when any active selection belongs to this announcer, its sides and combo parts
     * included.
     */
    public boolean belongsToAnnouncer(Store store, CustomerOrder customerOrder) {

        boolean returnValue = false;
        
        Iterator<MainSelection> i = customerOrder.getActiveSelections().iterator();
        
        while (i.hasNext()) {
            
            MainSelection selection = i.next();
            
            if (belongsToAnnouncer(store, selection, true)) {
                returnValue = true;
                break;
            }
        }
        
        return returnValue;
    }

    public boolean belongsToAnnouncer(Store store, Selection selection) {
        return belongsToAnnouncer(store, selection, true);
    }

    /**
     * With the store parameter USE_WEIGH_ONLY true, a main selection that uses the scale but is
     * not weigh-only never belongs, sides included. Otherwise it belongs when its order type is
     * supported and its recipe is linked; failing that, with checkSides, any active side or active
     * combo part that belongs counts. Those checks use the two-argument overload, so they recurse
     * with checkSides true.
     */
    public boolean belongsToAnnouncer(Store store, Selection selection, boolean checkSides) {

        boolean returnValue = false;
        
        // Boolean.parseBoolean returns false for a missing parameter, so without USE_WEIGH_ONLY
        // the first condition alone lets every selection through.
        if (!Boolean.parseBoolean(store.getParam("USE_WEIGH_ONLY")) || 
            !(selection instanceof MainSelection) || 
            !((MainSelection)selection).usesScale(store) || 
                ((MainSelection)selection).isWeighOnly(store)) {
                
            if (isOrderTypeSupported(selection.getOrder().getType()) && 
                selection.getRecipe() != null && contains(selection.getRecipe())) {

                returnValue = true;

            } 
            
            if (!returnValue && checkSides) {

                if (selection instanceof MainSelection) {

                    MainSelection mainSelection = (MainSelection)selection;

                    Iterator<MainSelection.Side> selectionSidesI = mainSelection.getActiveSides().iterator();

                    while (selectionSidesI.hasNext()) {

                        Selection sideSelection = selectionSidesI.next().getSelection();

                        returnValue = belongsToAnnouncer(store, sideSelection);

                        if (returnValue) {
                            break;
                        }
                    }
                }
                
                if (!returnValue && selection instanceof ComboSelection) {
                    
                    Iterator<MainSelection> splitI = ((ComboSelection)selection).getActiveSelections().iterator();
                    
                    while (splitI.hasNext()) {
                        
                        MainSelection splitSelection = splitI.next();
                        
                        if (belongsToAnnouncer(store, splitSelection)) {
                            returnValue = true;
                            break;
                        }
                    }
                }
            }
        }

        return returnValue;
    }
    
    /**
     * Boolean.parseBoolean gives false for a missing parameter, so the store must set it to
     * "true", in any letter case, to enable it; needsSeparateItems reads its key the same way.
     */
    public boolean needsAggregateItems(Store store) {
        
        return Boolean.parseBoolean(store.getParam("ANNOUNCER_AGGREGATE_ITEMS"));
    }
    
    public boolean needsSeparateItems(Store store) {
        
        return Boolean.parseBoolean(store.getParam("ANNOUNCER_SEPARATE_ITEMS"));
    }
    
    /**
     * Unlinks every disabled recipe through remove(), so each is recorded in removedRecipes and
     * loses the veto listener. Disabled recipes are gathered first because remove() changes the
     * Vector being iterated, and remove() locks the recipes monitor again, which is re-entrant.
     */
    public void cleanupAnnouncer() {
        
        synchronized (this.recipes) {
            
            Iterator<Recipe> ri;
            Recipe recipe;
        
            ArrayList<Recipe> removeRecipes = new ArrayList<>();
            
            Iterable<Recipe> recipeList = getRecipes();
            
            ri = recipeList.iterator();
            
            while (ri.hasNext()) {
                
                recipe = ri.next();
                    
                if (recipe.isDisabled()) {
                    removeRecipes.add(recipe);
                }
            }
            
            Iterator<Recipe> rr = removeRecipes.iterator();
            
            while (rr.hasNext()) {
                
                recipe = rr.next();
                
                remove(recipe);
            }
        }
    }
    
    /**
     * If the selection has no entries, a first entry is stored at level 0 with the store's current
     * batch id and the selection's absolute quantity, none voided. Otherwise each level's last
     * entry decides through isValidNextStatus whether status may follow, and a new entry copies
     * its batch, level, quantity, voided count and original creation time with the new status.
     * Levels that refuse the transition stay unchanged.
     */
    public void setStatus(Store store, Selection selection, int status, boolean broadcast, boolean external) {
        
        synchronized(this.announcerStatus) {
            
            // getAnnouncerStatusLevels locks the same monitor again and returns a copy, so adding
            // entries below does not disturb this iteration.
            TreeSet<Integer> levels = getAnnouncerStatusLevels(selection);
            
            if (levels.isEmpty()) {
                
                AnnouncerStatus newStatus = new AnnouncerStatus(store.getBatchId(), this, selection.getRemoteId(), 
                                                                status, 0, 
                                                                selection.getAbsoluteQuantity(), 0);
                
                add(newStatus);
            
            } else {
                
                Iterator<Integer> i = levels.iterator();
                
                while(i.hasNext()) {
                    
                    Integer level = i.next();
                    
                    // last() cannot throw here because each level key from the copy maps to a
                    // non-empty set while the lock is held.
                    AnnouncerStatus as = this.announcerStatus.get(selection.getRemoteId()).
                                                        get(level.intValue()).last();
                    
                    if (as.isValidNextStatus(status)) {
                        
                        AnnouncerStatus newStatus = new AnnouncerStatus(as.getBatchId(), as.getAnnouncer(), 
                                                            as.getSelectionRemoteId(), status, as.getLevel(), 
                                                            as.getQuantity(), as.getVoided(), 
                                                            new Date(as.getOrigLocalCreated()));
                        
                        add(newStatus);
                    }
                }
            }
        }
    }
    
    public boolean isIgnoreHold() {
        return Boolean.parseBoolean(getParam("IGNORE_HOLD"));
    }

    /**
     * false removes the key instead of storing "false"; isIgnoreHold reads a missing key as false,
     * so both mean the same, and the change goes through addParam/removeParam so updated follows
     * their rules.
     */
    public void setIgnoreHold(boolean ignoreHold) {
        
        if (ignoreHold) {
            addParam("IGNORE_HOLD", Boolean.valueOf(ignoreHold).toString());
        } else {
            removeParam("IGNORE_HOLD");
        }
    }

    @Override
    public boolean containsKey(String key) {

        return this.params.containsKey(key);
    }

    @Override
    public boolean containsTransientKey(String key) {

        return this.params.containsTransientKey(key);
    }

    @Override
    public boolean containsTransientValue(String value) {

        return this.params.containsTransientValue(value);
    }

    @Override
    public boolean containsValue(String value) {

        return this.params.containsValue(value);
    }

    @Override
    public boolean equalsParams(HashMap params) {
        return this.params.equals(params);
    }

    @Override
    public int getParamCount() {

        return this.params.getParamCount();
    }

    @Override
    public int getParamCount(String keyRegEx) {

        return this.params.getParamCount(keyRegEx);
    }

    @Override
    public HashMap<String, String> getParams() {

        return this.params.getParams();
    }

    @Override
    public int getTransientParamCount() {

        return this.params.getTransientParamCount();
    }

    @Override
    public int getTransientParamCount(String keyRegEx) {

        return this.params.getTransientParamCount(keyRegEx);
    }

    /**
     * Delegates without raising updated, unlike removeParam; setParams and addTransientParam below
     * behave the same way.
     */
    @Override
    public boolean removeAllParams() {

        return this.params.removeAllParams();
    }

    @Override
    public void setParamDateUpdated(Date paramDateUpdated) {

        this.params.setParamDateUpdated(paramDateUpdated);
    }

    @Override
    public void setParams(HashMap<String, String> params) {

        this.params.setParams(params);
    }

    @Override
    public void setTransientParamDateUpdated(Date transientParamDateUpdated) {

        this.params.setTransientParamDateUpdated(transientParamDateUpdated);
    }

    @Override
    public String addTransientParam(String key, String value) {

        return this.params.addTransientParam(key, value);
    }

    @Override
    public Date getParamDateUpdated() {

        return this.params.getParamDateUpdated();
    }

    @Override
    public String getTransientParam(String key) {

        return this.params.getTransientParam(key);
    }

    @Override
    public Date getTransientParamDateUpdated() {

        return this.params.getTransientParamDateUpdated();
    }

    @Override
    public Set<String> getTransientParamKeys() {

        return this.params.getTransientParamKeys();
    }

    @Override
    public Set<String> getTransientParamKeys(String regex) {

        return this.params.getTransientParamKeys(regex);
    }

    @Override
    public String removeTransientParam(String key) {

        return this.params.removeTransientParam(key);
    }

    /**
     * false removes the key rather than storing "false"; both paths go through
     * addParam/removeParam, so updated follows their rules, and their return value is passed back.
     */
    @Override
    public String addBooleanParam(String key, boolean value) {
        
        String returnValue = null;
        
        if (value) {
            returnValue = addParam(key, "true");
        } else {
            returnValue = removeParam(key);
        }
        
        return returnValue;
    }

    /**
     * A missing key reads as false, matching how addBooleanParam stores false.
     */
    @Override
    public boolean getBooleanParam(String key) {
        return Boolean.parseBoolean(getParam(key));
    }
}
