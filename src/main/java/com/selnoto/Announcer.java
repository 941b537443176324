/*
 * Holds the settings of one announcer (URL, flags, grouping, params) and the recipes, areas, order
 * areas, dependent announcers and order types it is linked to, and reads and writes them through a
 * map-based MappingFactory. Each link list has added and removed companions that record changes
 * until a written event for this announcer clears them, and setters raise the inherited updated
 * flag only on a real change. A second store, announcerStatus, keeps AnnouncerStatus entries per
 * selection remote id and per level in sorted sets; setStatus appends to it, and the many getters
 * fold it into latest statuses, item counts and timings. The announce, belongsToAnnouncer and
 * isHoldAll methods decide, from these links and from order and selection data, whether an order
 * or selection is this announcer's work and whether all of it is on hold.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.EventObject;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;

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
 * Registers itself as a delete-veto listener on every linked recipe, area, order area and
 * dependent announcer, and unregisters when the link is dropped. Its deleting callback has an
 * empty body and never throws, so it never blocks those deletes.
 */
public class Announcer extends SerializableAdapter implements DeleteVetoListener, Params
{
  /**
   * Values for groupBy. setGroupBy and read accept any int, so nothing limits the field to these
   * three.
   */
  public static int GROUP_BY_NONE = 0;
  public static int GROUP_BY_RECIPE_GROUP = 1;
  public static int GROUP_BY_RECIPE_GROUP_GROUP = 2;

  /**
   * Backs both persistent and transient params. Only addParam, removeParam and the boolean and
   * hold helpers built on them raise updated; the other delegating methods leave it alone.
   */
  protected ParamsAdapter          params                         = new ParamsAdapter();
  protected String                 url                            = null;
  protected boolean                changesOnly                    = false;
  protected boolean                newItemsOnly                   = false;
  protected boolean                announceIndividually           = false;
  protected int                    groupBy                        = GROUP_BY_NONE;
  /**
   * Each link list is locked on itself by its add, remove and removeAll methods, while the getters
   * hand out the live Vector rather than a copy.
   */
  protected final Vector<Recipe>   recipes                        = new Vector<>();
  protected final Vector<Area>     areas                          = new Vector<>();
  protected final Vector<Area>     orderAreas                     = new Vector<>();
  protected final Vector<Integer>  orderTypes                     = new Vector<>();
  protected final Vector<Announcer> dependentAnnouncers           = new Vector<>();
  /**
   * Maps selection remote id to a TreeMap of level to a TreeSet of statuses. add always puts a
   * status into any set it creates, and remove and removeAllAnnouncerStatusBeforeCurrentBatch drop
   * sets and level maps once they are empty, so every stored set and map has at least one entry;
   * the last(), first() and lastKey() calls below depend on that.
   */
  protected Hashtable<String, TreeMap<Integer, TreeSet<AnnouncerStatus>>>  announcerStatus = new Hashtable<>();
  /**
   * Changes since the last write. Adding an item that is pending in the removed list takes it off
   * that list instead of recording an add, so remove then add leaves neither list holding it.
   */
  protected final Vector<Recipe>   addedRecipes                   = new Vector<>();
  protected final Vector<Recipe>   removedRecipes                 = new Vector<>();
  protected final Vector<Area>     addedAreas                     = new Vector<>();
  protected final Vector<Area>     removedAreas                   = new Vector<>();
  protected final Vector<Area>     addedOrderAreas                = new Vector<>();
  protected final Vector<Area>     removedOrderAreas              = new Vector<>();
  protected final Vector<Announcer>  addedDependentAnnouncers     = new Vector<>();
  protected final Vector<Announcer>  removedDependentAnnouncers   = new Vector<>();

  public Announcer()
  {
  }

  /**
   * Makes this announcer match the map: each collection is first trimmed of entries the map lacks,
   * then the map's entries are added. A missing key counts as an empty list, so it clears that
   * collection.
   */
  public void read(MappingFactory factory, Map map) throws Exception
  {
    super.read(factory, map);
    
    setURL((String) map.get("url"));
    setChangesOnly(factory.getBoolean(map, "changesOnly"));
    setNewItemsOnly(factory.getBoolean(map, "newItemsOnly"));
    setAnnounceIndividually(factory.getBoolean(map, "announceIndividually"));
    
    // Without a "params" entry every current param is removed. Removals are gathered into a
    // separate list first so the loop does not take keys out of the set it is walking.
    Map paramMap = map.get("params") == null ? new HashMap() : (Map) map.get("params");
    ArrayList removeParams = new ArrayList();
    for(Object entry : paramMap.entrySet())
       addParam((String) ((Map.Entry) entry).getKey(), (String) ((Map.Entry) entry).getValue());
    for(String param : getParamKeySet())
      if(!paramMap.containsKey(param))
        removeParams.add(param);
    for(String param : (ArrayList<String>) removeParams)
      removeParam(param);

    // An absent groupBy leaves the current value. toString lets the value arrive as either a
    // number or a string, and a non-numeric value throws NumberFormatException.
    if(map.get("groupBy") != null)
      setGroupBy(Integer.parseInt(map.get("groupBy").toString()));
    
    // Ids arrive as strings and are matched against Long.toString(getId()), the same form write
    // produces.
    List selections = (map.get("recipes") == null ?
                       new ArrayList() :
                       (List) map.get("recipes"));
    
    ArrayList<Recipe> deleteSelctions = new ArrayList();
    for(Recipe selection : getRecipes())
      if(selections.contains(Long.toString(selection.getId())) == false)
        deleteSelctions.add(selection);
    
    // remove runs before factory.delete, so this announcer has already unregistered its veto
    // listener from the recipe being deleted.
    for(Recipe selection : deleteSelctions)
    {
      remove(selection);
      factory.delete(selection);
    }
        
    // Each id is resolved through the factory together with the map's "@url" value. add ignores
    // null results and recipes already linked, so ids that were kept cause no change.
    for(Object o : selections)
       add(factory.get(Recipe.class, (String) o, factory.getString(map, "@url")));
    
    selections = (map.get("areas") == null ?
                  new ArrayList() :
                  (List) map.get("areas"));
    
    ArrayList<Area> deleteAreas = new ArrayList();
    for(Area area : getAreas())
      if(selections.contains(Long.toString(area.getId())) == false)
        deleteAreas.add(area);
    
    for(Area area : deleteAreas)
    {
      remove(area);
      factory.delete(area);
    }
        
    // Same resolve-and-add step as for recipes. add skips areas already in the list.
    for(Object o : selections)
       add(factory.get(Area.class, (String) o, factory.getString(map, "@url")));
    
    // Order areas follow the recipe and area pattern but go through the order-area methods and
    // their own change lists.
    selections = (map.get("orderAreas") == null ?
                  new ArrayList() :
                  (List) map.get("orderAreas"));
    
    ArrayList<Area> deleteOrderAreas = new ArrayList();
    for(Area area : getOrderAreas())
      if(selections.contains(Long.toString(area.getId())) == false)
        deleteOrderAreas.add(area);
    
    for(Area area : deleteOrderAreas)
    {
      removeOrderArea(area);
      factory.delete(area);
    }
    
    for(Object o : selections)
       addOrderArea(factory.get(Area.class, (String) o, factory.getString(map, "@url")));

    // Order types arrive as numeric strings; each is parsed before the comparison, so "3" matches
    // the stored Integer 3.
    selections = (map.get("orderTypes") == null ?
                  new ArrayList() :
                  (ArrayList) map.get("orderTypes"));
    
    ArrayList<Integer> orderTypes = new ArrayList();
    ArrayList removeOrderTypes = new ArrayList();
    for(Object orderType : selections)
       orderTypes.add(Integer.parseInt((String) orderType));
    for(Integer orderType : (Iterable<Integer>) getOrderTypes())
      if(!orderTypes.contains(orderType))
        removeOrderTypes.add(orderType);
    // removeOrderType and addOrderType take an int, so each Integer is unboxed and then matched by
    // value.
    for(Integer orderType : (ArrayList<Integer>) removeOrderTypes)
      removeOrderType(orderType);
    for(Integer orderType : (ArrayList<Integer>) orderTypes)
      addOrderType(orderType);

    // Dependent announcers that drop out are only unlinked; unlike recipes and areas, they are not
    // deleted through the factory.
    selections = (map.get("dependentAnnouncers") == null ?
                  new ArrayList() :
                  (List) map.get("dependentAnnouncers"));
    
    ArrayList<Announcer> deleteDependentAnnouncers = new ArrayList();
    for(Announcer announcer : getDependentAnnouncers())
      if(selections.contains(Long.toString(announcer.getId())) == false)
        deleteDependentAnnouncers.add(announcer);
    
    for(Announcer announcer : deleteDependentAnnouncers)
      removeDependent(announcer);
    
    for(Object o : selections)
       addDependent(factory.get(Announcer.class, (String) o, factory.getString(map, "@url")));
  }

  /**
   * The scalar fields are always written. Params and each list are written only when non-empty,
   * and an omitted list is what read treats as empty, so a write and read round trip gives the
   * same contents.
   */
  public Map write(MappingFactory factory, boolean fullWrite)
  {
    Map map = super.write(factory, fullWrite);
    factory.put(map, "url", getURL());
    factory.put(map, "changesOnly", isChangesOnly());
    factory.put(map, "newItemsOnly", isNewItemsOnly());
    factory.put(map, "announceIndividually", isAnnounceIndividually());
    factory.put(map, "groupBy", getGroupBy());

    // The params are copied into a new HashMap, so later changes to this announcer's params do not
    // reach the written map through it.
    if(getParamCount() > 0)
      map.put("params", new HashMap(getParams()));

    if(!recipes.isEmpty())
    {
      ArrayList selections = new ArrayList();
      map.put("recipes", selections);
      for(Recipe recipe : recipes)
        selections.add(Long.toString(recipe.getId()));
    }
    
    if(!areas.isEmpty())
    {
      ArrayList selections = new ArrayList();
      map.put("areas", selections);
      for(Area area : areas)
        selections.add(Long.toString(area.getId()));
    }
    
    if(!orderAreas.isEmpty())
    {
      ArrayList selections = new ArrayList();
      map.put("orderAreas", selections);
      for(Area area : orderAreas)
        selections.add(Long.toString(area.getId()));
    }
    
    if(!orderTypes.isEmpty())
    {
      ArrayList selections = new ArrayList();
      map.put("orderTypes", selections);
      for(Integer orderType : orderTypes)
        selections.add(Integer.toString(orderType));
    }
    
    if(!dependentAnnouncers.isEmpty())
    {
      ArrayList selections = new ArrayList();
      map.put("dependentAnnouncers", selections);
      for(Announcer announcer : dependentAnnouncers)
        selections.add(Long.toString(announcer.getId()));
    }
    
    return map;
  }

  /**
   * updated is raised whenever the adapter returns null or a value different from the one just
   * added.
   */
  public String addParam(String key, String value)
  {
    String param = params.addParam(key, value);
    if(param == null || !param.equals(value))
      updated = true;
    return param;
  }

  public String removeParam(String key)
  {
    String param = params.removeParam(key);
    // Removing a key that is absent returns null and leaves updated unset.
    if(param != null)
      updated = true;
    return param;
  }

  public Set<String> getParamKeys()
  {
    return params.getParamKeys();
  }

  public Set<String> getParamKeys(String newKeyPrefix)
  {
    return params.getParamKeys(newKeyPrefix);
  }

  public Set<String> getParamKeySet()
  {
    return params.getParamKeySet();
  }

  public Set<String> getParamKeySet(String newKeyPrefix)
  {
    return params.getParamKeySet(newKeyPrefix);
  }

  public String getParam(String key)
  {
    return params.getParam(key);
  }

  /**
   * Falls back to the store's param only when this announcer has no value for the key; any value
   * of its own, even an empty string, takes precedence.
   */
  public String getParam(Store store, String key)
  {
    String value = getParam(key);
    if(value == null && store != null)
      value = store.getParam(key);
    return value;
  }

  /**
   * The three cases compare with nulls handled, so moving to or from null counts as a change and
   * an equal URL leaves updated unset.
   */
  public void setURL(String url)
  {
    if((this.url == null && url != null) ||
        (this.url != null && url == null) ||
        (this.url != null && url != null && !this.url.equals(url)))
    {
      this.url = url;
      updated = true;
    }
  }

  public String getURL()
  {
    return url;
  }

  /**
   * The boolean and int setters all follow this pattern: updated is raised only when the value
   * actually changes.
   */
  public void setChangesOnly(boolean changesOnly)
  {
    if(this.changesOnly != changesOnly)
    {
      this.changesOnly = changesOnly;
      updated = true;
    }
  }

  public boolean isChangesOnly()
  {
    return changesOnly;
  }

  public void setNewItemsOnly(boolean newItemsOnly)
  {
    if(this.newItemsOnly != newItemsOnly)
    {
      this.newItemsOnly = newItemsOnly;
      updated = true;
    }
  }

  public boolean isNewItemsOnly()
  {
    return newItemsOnly;
  }

  public void setAnnounceIndividually(boolean announceIndividually)
  {
    if(this.announceIndividually != announceIndividually)
    {
      this.announceIndividually = announceIndividually;
      updated = true;
    }
  }

  public boolean isAnnounceIndividually()
  {
    return announceIndividually;
  }

  public void setGroupBy(int groupBy)
  {
    if(this.groupBy != groupBy)
    {
      this.groupBy = groupBy;
      updated = true;
    }
  }

  public int getGroupBy()
  {
    return groupBy;
  }
  
  public Iterable<Recipe> getRemovedRecipes()
  {
    return removedRecipes;
  }

  /**
   * True only for a recipe added since the last write that has not been removed again.
   */
  public boolean isNew(Recipe recipe)
  {
    return addedRecipes.contains(recipe);
  }

  /**
   * Locks on recipes so the contains check and the appends happen together. updated is raised even
   * when the add only cancels a pending removal.
   */
  public void add(Recipe recipe)
  {
    synchronized(recipes)
    {
      if(recipe != null && !recipes.contains(recipe))
      {
        recipes.addElement(recipe);
        if(!removedRecipes.remove(recipe))
          addedRecipes.addElement(recipe);
        recipe.getSerializer().addDeleteVetoListener(this);
        updated = true;
      }
    }
  }

  /**
   * Vector.remove returns false for a recipe that is not linked, which makes the whole step a
   * no-op. A recipe that was added and then removed before any write is still recorded in
   * removedRecipes.
   */
  public void remove(Recipe recipe)
  {
    synchronized(recipes)
    {
      if(recipes.remove(recipe))
      {
        recipe.getSerializer().removeDeleteVetoListener(this);
        removedRecipes.addElement(recipe);
        addedRecipes.remove(recipe);
        updated = true;
      }
    }
  }
  
  /**
   * The loop records each removal before the list is emptied afterwards; clearing inside the loop
   * would break the iteration. updated is raised even if the list was already empty.
   */
  public void removeAllRecipes()
  {
    synchronized(recipes)
    {
      for(Recipe recipe : recipes)
      {
        recipe.getSerializer().removeDeleteVetoListener(this);
        removedRecipes.addElement(recipe);
        addedRecipes.remove(recipe);
      }
      recipes.removeAllElements();
      updated = true;
    }
  }

  /**
   * Vector methods synchronize on the Vector itself, so contains and size need no extra lock.
   */
  public boolean contains(Recipe recipe)
  {
    return recipes.contains(recipe);
  }

  /**
   * Returns the live list. Callers that remove while walking it, as read and cleanupAnnouncer do,
   * collect the items first.
   */
  public Iterable<Recipe> getRecipes()
  {
    return recipes;
  }

  public int getRecipeCount()
  {
    return recipes.size();
  }

  public Iterable<Area> getRemovedAreas()
  {
    return removedAreas;
  }

  public boolean isNew(Area area)
  {
    return addedAreas.contains(area);
  }

  /**
   * Same bookkeeping as add(Recipe), using the area lists and their lock.
   */
  public void add(Area area)
  {
    synchronized(areas)
    {
      if(area != null && !areas.contains(area))
      {
        areas.addElement(area);
        if(!removedAreas.remove(area))
          addedAreas.addElement(area);
        area.getSerializer().addDeleteVetoListener(this);
        updated = true;
      }
    }
  }

  /**
   * Same bookkeeping as remove(Recipe), applied to areas.
   */
  public void remove(Area area)
  {
    synchronized(areas)
    {
      if(areas.remove(area))
      {
        area.getSerializer().removeDeleteVetoListener(this);
        removedAreas.addElement(area);
        addedAreas.remove(area);
        updated = true;
      }
    }
  }
  
  public void removeAllAreas()
  {
    synchronized(areas)
    {
      for(Area area : areas)
      {
        area.getSerializer().removeDeleteVetoListener(this);
        removedAreas.addElement(area);
        addedAreas.remove(area);
      }
      areas.removeAllElements();
      updated = true;
    }
  }

  public boolean contains(Area area)
  {
    return areas.contains(area);
  }

  public Iterable<Area> getAreas()
  {
    return areas;
  }

  public int getAreaCount()
  {
    return areas.size();
  }

  public Iterable<Area> getRemovedOrderAreas()
  {
    return removedOrderAreas;
  }

  public boolean isNewOrderArea(Area orderArea)
  {
    return addedOrderAreas.contains(orderArea);
  }

  /**
   * Order areas are kept apart from areas: announce checks areas against the terminal's area and
   * order areas against the order's area.
   */
  public void addOrderArea(Area orderArea)
  {
    synchronized(orderAreas)
    {
      if(orderArea != null && !orderAreas.contains(orderArea))
      {
        orderAreas.addElement(orderArea);
        if(!removedOrderAreas.remove(orderArea))
          addedOrderAreas.addElement(orderArea);
        orderArea.getSerializer().addDeleteVetoListener(this);
        updated = true;
      }
    }
  }

  public void removeOrderArea(Area orderArea)
  {
    synchronized(orderAreas)
    {
      if(orderAreas.remove(orderArea))
      {
        orderArea.getSerializer().removeDeleteVetoListener(this);
        removedOrderAreas.addElement(orderArea);
        addedOrderAreas.remove(orderArea);
        updated = true;
      }
    }
  }
  
  public void removeAllOrderAreas()
  {
    synchronized(orderAreas)
    {
      for(Area orderArea : orderAreas)
      {
        orderArea.getSerializer().removeDeleteVetoListener(this);
        removedOrderAreas.addElement(orderArea);
        addedOrderAreas.remove(orderArea);
      }
      orderAreas.removeAllElements();
      updated = true;
    }
  }

  public boolean containsOrderArea(Area orderArea)
  {
    return orderAreas.contains(orderArea);
  }

  public Iterable<Area> getOrderAreas()
  {
    return orderAreas;
  }

  public int getOrderAreaCount()
  {
    return orderAreas.size();
  }
  
  public Iterable<Announcer> getRemovedDependentAnnouncers()
  {
    return removedDependentAnnouncers;
  }

  public boolean isNewDependent(Announcer dependentAnnouncer)
  {
    return addedDependentAnnouncers.contains(dependentAnnouncer);
  }

  /**
   * Same bookkeeping as the recipe methods; the dependent announcer's serializer also gets this
   * announcer as a veto listener.
   */
  public void addDependent(Announcer dependentAnnouncer)
  {
    synchronized(dependentAnnouncers)
    {
      if(dependentAnnouncer != null && !dependentAnnouncers.contains(dependentAnnouncer))
      {
        dependentAnnouncers.addElement(dependentAnnouncer);
        if(!removedDependentAnnouncers.remove(dependentAnnouncer))
          addedDependentAnnouncers.addElement(dependentAnnouncer);
        dependentAnnouncer.getSerializer().addDeleteVetoListener(this);
        updated = true;
      }
    }
  }

  public void removeDependent(Announcer dependentAnnouncer)
  {
    synchronized(dependentAnnouncers)
    {
      if(dependentAnnouncers.remove(dependentAnnouncer))
      {
        dependentAnnouncer.getSerializer().removeDeleteVetoListener(this);
        removedDependentAnnouncers.addElement(dependentAnnouncer);
        addedDependentAnnouncers.remove(dependentAnnouncer);
        updated = true;
      }
    }
  }
  
  public void removeAllDependentAnnouncers()
  {
    synchronized(dependentAnnouncers)
    {
      for(Announcer dependentAnnouncer : dependentAnnouncers)
      {
        dependentAnnouncer.getSerializer().removeDeleteVetoListener(this);
        removedDependentAnnouncers.addElement(dependentAnnouncer);
        addedDependentAnnouncers.remove(dependentAnnouncer);
      }
      dependentAnnouncers.removeAllElements();
      updated = true;
    }
  }

  public boolean containsDependent(Announcer dependentAnnouncer)
  {
    return dependentAnnouncers.contains(dependentAnnouncer);
  }

  public Iterable<Announcer> getDependentAnnouncers()
  {
    return dependentAnnouncers;
  }

  public int getDependentAnnouncerCount()
  {
    return dependentAnnouncers.size();
  }
  
  /**
   * Returns the stored instance equal to the given status, so a probe built with the same key
   * fields gives back the object actually held; null when the id, level or entry is missing.
   */
  public AnnouncerStatus get(AnnouncerStatus status)
  {
    synchronized (announcerStatus)
    {
      TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(status.getSelectionRemoteId());
      if(levels != null)
      {
        TreeSet<AnnouncerStatus> statusSet = levels.get(status.getLevel());
        if(statusSet != null)
        {
          // the ceiling is the stored entry only when it equals the given status
          AnnouncerStatus found = statusSet.ceiling(status);
          if(found != null && found.equals(status))
            return found;
        }
      }
      
      return null;
    }
  }
  
  /**
   * Creates the level map and the level set when they are missing. Returns false when the set
   * already holds an entry that compares equal, in which case nothing is replaced.
   */
  public boolean add(AnnouncerStatus status)
  {
    synchronized (announcerStatus)
    {
      TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(status.getSelectionRemoteId());
      if(levels == null)
      {
        levels = new TreeMap();
        announcerStatus.put(status.getSelectionRemoteId(), levels);
      }
      
      TreeSet<AnnouncerStatus> statusSet = levels.get(status.getLevel());
      if(statusSet == null)
      {
        statusSet = new TreeSet();
        levels.put(status.getLevel(), statusSet);
      }
      
      return statusSet.add(status);
    }
  }

  /**
   * Prunes the level set and selection entry this may leave empty.
   */
  public boolean remove(AnnouncerStatus status)
  {
    synchronized (announcerStatus)
    {
      TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(status.getSelectionRemoteId());
      if(levels != null)
      {
        TreeSet<AnnouncerStatus> statusSet = levels.get(status.getLevel());
        if(statusSet != null)
        {
          boolean removed = statusSet.remove(status);
          if(statusSet.isEmpty())
            levels.remove(status.getLevel());
          // Pruning empty sets and empty level maps keeps the invariant that every stored
          // collection has an entry.
          if(levels.isEmpty())
            announcerStatus.remove(status.getSelectionRemoteId());
          return removed;
        }
      }
      
      return false;
    }
  }
  
  public void removeAllAnnouncerStatus()
  {
    synchronized (announcerStatus)
    {
      announcerStatus.clear();
    }
  }
  
  /**
   * Keeps only entries from the store's current batch or later. Example: with store batch 7,
   * entries of batch 5 and 7 on one level leave the batch 7 entry; a level holding only batch 5 is
   * dropped, and so is a selection left with no levels. Removal goes through the iterators so the
   * maps can change while they are walked.
   */
  public void removeAllAnnouncerStatusBeforeCurrentBatch(Store store)
  {
    synchronized (announcerStatus)
    {
      Iterator<String> i = announcerStatus.keySet().iterator();
      while(i.hasNext())
      {
        String selectionID = i.next();
        TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionID);
        Iterator<Integer> j = levels.keySet().iterator();
        while(j.hasNext())
        {
          Integer level = j.next();
          Iterator<AnnouncerStatus> k = levels.get(level).iterator();
          while(k.hasNext())
          {
            AnnouncerStatus status = k.next();
            if(status.getBatchId() < store.getBatchId())
              k.remove();
          }
          if(levels.get(level).isEmpty())
            j.remove();
        }
        if(announcerStatus.get(selectionID).isEmpty())
          i.remove();
      }
    }
  }
  
  public Integer getAnnouncerStatusMaxLevel(Selection selection)
  {
    return getAnnouncerStatusMaxLevel(selection.getRemoteId());
  }
  
  /**
   * Returns -1 when the selection has no entries. Level maps are TreeMaps keyed by Integer, so
   * lastKey is the highest level.
   */
  public Integer getAnnouncerStatusMaxLevel(String selectionID)
  {
    synchronized (announcerStatus)
    {
      TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionID);
      if(levels == null)
        return -1;
      return levels.lastKey();
    }
  }
  
  public Integer getAnnouncerStatus(Selection selection, int level)
  {
    return getAnnouncerStatus(selection.getRemoteId(), level);
  }
  
  /**
   * Returns the status code of the greatest entry on that level in the set's ordering, or null
   * when the selection or level is missing.
   */
  public Integer getAnnouncerStatus(String selectionID, int level)
  {
    synchronized (announcerStatus)
    {
      TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionID);
      if(levels != null)
      {
        TreeSet<AnnouncerStatus> statusSet = levels.get(level);
        return statusSet != null ? statusSet.last().getStatus() : null;
      }
      
      return null;
    }
  }
  
  public TreeSet<Integer> getAnnouncerStatusLevels(Selection selection)
  {
    return getAnnouncerStatusLevels(selection.getRemoteId());
  }
  
  /**
   * Returns a new set, so callers such as setStatus can add statuses while they walk the levels.
   */
  public TreeSet<Integer> getAnnouncerStatusLevels(String selectionID)
  {
    synchronized (announcerStatus)
    {
      TreeMap levels = announcerStatus.get(selectionID);
      return levels == null ? new TreeSet() : new TreeSet(levels.keySet());
    }
  }
  
  public AnnouncerStatus getFirstAnnouncerStatus(Selection selection, int level, int status)
  {
    return getFirstAnnouncerStatus(selection.getRemoteId(), level, status);
  }
  
  /**
   * Scans the level in ascending order and returns the first entry with that status code.
   */
  public AnnouncerStatus getFirstAnnouncerStatus(String selectionID, int level, int status)
  {
    synchronized (announcerStatus)
    {
      TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionID);
      if(levels != null)
      {
        TreeSet<AnnouncerStatus> statusSet = levels.get(level);
        if(statusSet != null)
        {
          for(AnnouncerStatus current : statusSet)
            if(current.getStatus() == status)
              return current;
        }
      }
      
      return null;
    }
  }
  
  public TreeSet<AnnouncerStatus> getFirstAnnouncerStatus(Selection selection)
  {
    return getFirstAnnouncerStatus(selection.getRemoteId());
  }
  
  /**
   * Collects the first entry of each level into a new sorted set; it is empty when the selection
   * has no entries.
   */
  public TreeSet<AnnouncerStatus> getFirstAnnouncerStatus(String selectionID)
  {
    synchronized (announcerStatus)
    {
      TreeSet<AnnouncerStatus> result = new TreeSet();
      TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionID);
      if(levels != null)
        for(TreeSet<AnnouncerStatus> statusSet : levels.values())
          result.add(statusSet.first());
      return result;
    }
  }
  
  /**
   * Compares only the last entry of each level and keeps the greatest under compareTo; null when
   * no statuses are stored.
   */
  public AnnouncerStatus getLatestAnnouncerStatus()
  {
    synchronized (announcerStatus)
    {
      AnnouncerStatus result = null;
      for(TreeMap<Integer, TreeSet<AnnouncerStatus>> levels : announcerStatus.values())
        for(TreeSet<AnnouncerStatus> statusSet : levels.values())
          if(result == null || result.compareTo(statusSet.last()) < 0)
            result = statusSet.last();
      return result;
    }
  }
  
  /**
   * Only levels whose latest entry has the given code are considered; a level whose earlier
   * entries match but whose latest does not is skipped.
   */
  public AnnouncerStatus getLatestAnnouncerStatus(int status)
  {
    synchronized (announcerStatus)
    {
      AnnouncerStatus result = null;
      for(TreeMap<Integer, TreeSet<AnnouncerStatus>> levels : announcerStatus.values())
        for(TreeSet<AnnouncerStatus> statusSet : levels.values())
          if(statusSet.last().getStatus() == status && (result == null || result.compareTo(statusSet.last()) < 0))
            result = statusSet.last();
      return result;
    }
  }
  
  public TreeSet<AnnouncerStatus> getLatestAnnouncerStatus(Selection selection)
  {
    return getLatestAnnouncerStatus(selection.getRemoteId());
  }
  
  /**
   * Collects the latest entry of each level of one selection into a new set; getAnnouncerQuantity
   * and the status fold both start from it.
   */
  public TreeSet<AnnouncerStatus> getLatestAnnouncerStatus(String selectionID)
  {
    synchronized (announcerStatus)
    {
      TreeSet<AnnouncerStatus> result = new TreeSet();
      TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionID);
      if(levels != null)
        for(TreeSet<AnnouncerStatus> statusSet : levels.values())
          result.add(statusSet.last());
      return result;
    }
  }
  
  public AnnouncerStatus getLatestAnnouncerStatus(Selection selection, int level)
  {
    return getLatestAnnouncerStatus(selection.getRemoteId(), level);
  }
  
  public AnnouncerStatus getLatestAnnouncerStatus(String selectionID, int level)
  {
    synchronized (announcerStatus)
    {
      TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionID);
      if(levels == null)
        return null;
      
      TreeSet<AnnouncerStatus> statusSet = levels.get(level);
      return statusSet != null ? statusSet.last() : null;
    }
  }
  
  public AnnouncerStatus getLatestAnnouncerStatus(Selection selection, int level, int status)
  {
    return getLatestAnnouncerStatus(selection.getRemoteId(), level, status);
  }
  
  /**
   * Walks the level from its greatest entry down and returns the newest entry with the given code.
   * getAverageTimePerItem uses it to find the latest ANNOUNCED entry.
   */
  public AnnouncerStatus getLatestAnnouncerStatus(String selectionID, int level, int status)
  {
    synchronized (announcerStatus)
    {
      TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionID);
      if(levels != null)
      {
        TreeSet<AnnouncerStatus> statusSet = levels.get(level);
        if(statusSet != null)
        {
          for(AnnouncerStatus current : statusSet.descendingSet())
            if(current.getStatus() == status)
              return current;
        }
      }
      return null;
    }
  }
  
  public TreeSet<AnnouncerStatus> getAllAnnouncerStatus(Selection selection)
  {
    return getAllAnnouncerStatus(selection.getRemoteId());
  }
  
  public TreeSet<AnnouncerStatus> getAllAnnouncerStatus(String selectionID)
  {
    synchronized (announcerStatus)
    {
      TreeSet<AnnouncerStatus> result = new TreeSet();
      TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(selectionID);
      if(levels != null)
        for(TreeSet<AnnouncerStatus> statuses : levels.values())
          result.addAll(statuses);
      return result;
    }
  }
  
  /**
   * headSet is strictly below the given status, so the result is the nearest smaller entry on the
   * same selection and level. The given status need not be stored.
   */
  public AnnouncerStatus getPreviousAnnouncerStatus(AnnouncerStatus status)
  {
    synchronized (announcerStatus)
    {
      TreeMap<Integer, TreeSet<AnnouncerStatus>> levels = announcerStatus.get(status.getSelectionRemoteId());
      if(levels != null)
      {
        TreeSet<AnnouncerStatus> set = levels.get(status.getLevel());
        if(set != null)
        {
          SortedSet<AnnouncerStatus> head = set.headSet(status);
          return head == null || head.isEmpty() ? null : head.last();
        }
      }
      
      return null;
    }
  }
  
  /**
   * Sums quantity minus voided over the latest entry of each level. Example: latest entries of
   * quantity 4 with 1 voided and quantity 2 with 0 voided give 3 + 2 = 5. The set comes back as a
   * copy built under the lock.
   */
  public int getAnnouncerQuantity(String selectionID)
  {
    int result =0;
    for(AnnouncerStatus status : getLatestAnnouncerStatus(selectionID))
      result += (status.getQuantity() - status.getVoided());
    return result;
  }
  
  /**
   * Returns a new sorted set of every stored status, so callers can iterate it without holding the
   * lock.
   */
  public Iterable<AnnouncerStatus> getAnnouncerStatus()
  {
    synchronized (announcerStatus)
    {
      TreeSet<AnnouncerStatus> result = new TreeSet();
      for(TreeMap<Integer, TreeSet<AnnouncerStatus>> levels : announcerStatus.values())
        for(TreeSet<AnnouncerStatus> statusSet : levels.values())
          result.addAll(statusSet);
      return result;
    }
  }
  
  public int getAnnouncerStatus(Selection selection)
  {
    // Applies the same folding to the children's combined statuses. A child without entries counts
    // as ANNOUNCED and clears every flag. With no active children every flag stays true, so a
    // combo with no active children yields RECALLED.
    if(selection instanceof ComboSelection)
    {
      boolean onlyRecalled = true;
      boolean onlyBumpedOrRecalled = true;
      boolean onlyReadyBumpedOrRecalled = true;
      int highestStatus = AnnouncerStatus.ANNOUNCED;
      // Each child goes through this same method, so a child that is itself a ComboSelection is
      // folded recursively. Example: children RECALLED and READY give READY, and children BUMPED
      // and PREPARING give PREPARING.
      for(MainSelection s : ((ComboSelection) selection).getActiveSelections())
      {
        int status = getAnnouncerStatus(s);
        switch(status)
        {
          case AnnouncerStatus.RECALLED:
            break;
          case AnnouncerStatus.BUMPED:
            onlyRecalled = false;
            break;
          case AnnouncerStatus.READY:
            onlyRecalled = false;
            onlyBumpedOrRecalled = false;
            break;
          case AnnouncerStatus.PREPARING:
            onlyRecalled = false;
            onlyBumpedOrRecalled = false;
            onlyReadyBumpedOrRecalled = false;
            highestStatus = AnnouncerStatus.PREPARING;
            break;
          default:
            onlyRecalled = false;
            onlyBumpedOrRecalled = false;
            onlyReadyBumpedOrRecalled = false;
        }
      }
      
      return onlyRecalled ?
              AnnouncerStatus.RECALLED :
              onlyBumpedOrRecalled ?
              AnnouncerStatus.BUMPED :
              onlyReadyBumpedOrRecalled ?
              AnnouncerStatus.READY :
              highestStatus;
    }
    else
    {
      // Non-combo selections are folded from their own entries by remote id.
      return getAnnouncerStatus(selection.getRemoteId());
    }
  }
  
  /**
   * Folds the latest status of each level into one value. All RECALLED (5) gives RECALLED; only
   * BUMPED (4) and RECALLED gives BUMPED; only READY (3) to RECALLED gives READY; otherwise
   * PREPARING (2) if any PREPARING is present, else ANNOUNCED (1). Examples: {5,4} gives 4,
   * {5,3,4} gives 3, {5,2,1} gives 2, {5,1} gives 1. An empty set starts every flag false, so a
   * selection with no entries yields ANNOUNCED.
   */
  private int getAnnouncerStatus(String selectionID)
  {
    TreeSet<AnnouncerStatus> set = getLatestAnnouncerStatus(selectionID);
    boolean onlyRecalled = !set.isEmpty();
    boolean onlyBumpedOrRecalled = !set.isEmpty();
    boolean onlyReadyBumpedOrRecalled = !set.isEmpty();
    // Codes outside the four named cases, ANNOUNCED included, clear every flag but leave status
    // alone, so any other code folds like ANNOUNCED.
    int status = AnnouncerStatus.ANNOUNCED;
    for(AnnouncerStatus s : set)
    {
      switch(s.getStatus())
      {
        case AnnouncerStatus.RECALLED:
          break;
        case AnnouncerStatus.BUMPED:
          onlyRecalled = false;
          break;
        case AnnouncerStatus.READY:
          onlyRecalled = false;
          onlyBumpedOrRecalled = false;
          break;
        case AnnouncerStatus.PREPARING:
          onlyRecalled = false;
          onlyBumpedOrRecalled = false;
          onlyReadyBumpedOrRecalled = false;
          status = AnnouncerStatus.PREPARING;
          break;
        default:
          onlyRecalled = false;
          onlyBumpedOrRecalled = false;
          onlyReadyBumpedOrRecalled = false;
      }
    }

    return onlyRecalled ?
            AnnouncerStatus.RECALLED :
            onlyBumpedOrRecalled ?
            AnnouncerStatus.BUMPED :
            onlyReadyBumpedOrRecalled ?
            AnnouncerStatus.READY :
            status;
  }
  
  /**
   * Returns the stored statuses from the first one created after lastCheck onward, using an
   * ordering by announcer, then creation date, then hash code. Example: dates 100, 200 and 300
   * with lastCheck 150 give 200 and 300; with no newer entry the result is empty.
   */
  public SortedSet<AnnouncerStatus> getAnnouncerStatus(long lastCheck)
  {
    synchronized (announcerStatus)
    {
      SortedSet<AnnouncerStatus> result = new TreeSet(new Comparator<AnnouncerStatus>() 
        {
          public int compare(AnnouncerStatus o1, AnnouncerStatus o2)
          {
            // Equal statuses compare as 0, so the merged set keeps one of them. For the same
            // announcer, a null creation date sorts after any date, and equal times fall back to
            // hash codes so distinct entries are not merged.
            if(o1.equals(o2))
              return 0;
            int result = o1.getAnnouncer().equals(o2.getAnnouncer()) ?
                          o1.getDateCreated() != null ?
                          o2.getDateCreated() != null ?
                          o1.getDateCreated().getTime() < o2.getDateCreated().getTime() ?
                            -1 : 
                            o1.getDateCreated().getTime() > o2.getDateCreated().getTime() ?
                            1 : 0 : -1 : 1 : o1.getAnnouncer().compareTo(o2.getAnnouncer());
            if(result == 0)
              result = o1.hashCode() < o2.hashCode() ? -1 : o1.hashCode() > o2.hashCode() ? 1 : 0;
            return result;
          }
        });

      for(TreeMap<Integer, TreeSet<AnnouncerStatus>> levels : announcerStatus.values())
        for(TreeSet<AnnouncerStatus> statusSet : levels.values())
          result.addAll(statusSet);
      
      AnnouncerStatus last = null;
      for(AnnouncerStatus status : result)
      {
        if(status.getDateCreated() != null && status.getDateCreated().getTime() > lastCheck)
        {
          last = status;
          break;
        }
      }
      
      // tailSet starts at the first newer entry and runs to the end, so entries with null dates,
      // which sort last, are included whenever any newer entry exists.
      if(!result.isEmpty())
        result = last == null ? new TreeSet() : result.tailSet(last);
      return result;
    }
  }
  
  /**
   * Sums over every selection and level under the lock, reading only the latest entry of each
   * level.
   */
  public int getPendingItemCount()
  {
    int result = 0;

    synchronized (announcerStatus)
    {
      for(TreeMap<Integer, TreeSet<AnnouncerStatus>> levels : announcerStatus.values())
        for(TreeSet<AnnouncerStatus> statuses : levels.values())
        {
          // Counts quantity minus voided from the latest entry of every level whose status is
          // neither READY nor BUMPED. Example: quantity 5 with 2 voided adds 3.
          if(statuses.last().getStatus() != AnnouncerStatus.BUMPED && statuses.last().getStatus() != AnnouncerStatus.READY)
            result += (statuses.last().getQuantity() - statuses.last().getVoided());
      }
    }
      
    return result;
  }

  /**
   * Same sum as getPendingItemCount without the status filter, so the difference between the two
   * is the net quantity whose latest status is READY or BUMPED. Example: levels of 3 pending and 2
   * bumped give 5 here and 3 pending.
   */
  public int getTotalItemCount()
  {
    int result = 0;

    synchronized (announcerStatus)
    {
      for(TreeMap<Integer, TreeSet<AnnouncerStatus>> levels : announcerStatus.values())
        for(TreeSet<AnnouncerStatus> statuses : levels.values())
          result += (statuses.last().getQuantity() - statuses.last().getVoided());
    }
      
    return result;
  }

  /**
   * For each level whose latest status is BUMPED, the span runs from the latest ANNOUNCED entry on
   * that level to the latest entry. That span is summed and divided by the summed net quantity.
   * Example: created at 1000 and 61000 with quantity 3 and 0 voided gives 60000 / 3 = 20000.
   * Integer division truncates, and a zero total quantity yields 0. The nested lookup re-enters
   * the same monitor, which Java allows.
   */
  public long getAverageTimePerItem()
  {
    long result = 0;

    synchronized (announcerStatus)
    {
      long delta = 0;
      long quantity = 0;
      for(String selectionID : announcerStatus.keySet())
        for(Integer level : announcerStatus.get(selectionID).keySet())
        {
          TreeSet<AnnouncerStatus> statuses = announcerStatus.get(selectionID).get(level);
          if(statuses.last().getStatus() == AnnouncerStatus.BUMPED)
          {
            // A level with no ANNOUNCED entry is skipped entirely and adds neither time nor
            // quantity.
            AnnouncerStatus completed = getLatestAnnouncerStatus(selectionID, level, AnnouncerStatus.ANNOUNCED);
            if(completed != null)
            {
              delta += (statuses.last().getLocalCreated() - completed.getLocalCreated());
              quantity += (statuses.last().getQuantity() - statuses.last().getVoided());
            }
          }
        }
        result = quantity != 0 ? delta / quantity : 0;
    }
      
    return result;
  }

  /**
   * super.written runs first. The change lists are cleared only when this announcer is the event's
   * source; events from any other source leave them as they are.
   */
  public void written(EventObject e)
  {
    Object src = e.getSource();
    super.written(e);
    if(src.equals(this))
    {
      addedRecipes.removeAllElements();
      removedRecipes.removeAllElements();
      addedAreas.removeAllElements();
      removedAreas.removeAllElements();
      addedOrderAreas.removeAllElements();
      removedOrderAreas.removeAllElements();
      addedDependentAnnouncers.removeAllElements();
      removedDependentAnnouncers.removeAllElements();
    }
  }

  /**
   * Empty, so linked recipes, areas and announcers can be deleted while this announcer still
   * refers to them.
   */
  public void deleting(EventObject e) throws DeleteVetoException
  {
  }
  
  /**
   * Acts only when this exact object is the source: it unregisters from every linked object and
   * empties every link and change list before super.deleted runs. Deletes of other objects leave
   * the lists unchanged.
   */
  public void deleted(EventObject e)
  {
    if(e.getSource() == this)
    {
      for(Recipe recipe : recipes)
        recipe.getSerializer().removeDeleteVetoListener(this);
      for(Area area : areas)
        area.getSerializer().removeDeleteVetoListener(this);
      for(Area area : orderAreas)
        area.getSerializer().removeDeleteVetoListener(this);
      for(Announcer announcer : dependentAnnouncers)
        announcer.getSerializer().removeDeleteVetoListener(this);
      
      recipes.removeAllElements();
      addedRecipes.removeAllElements();
      removedRecipes.removeAllElements();
      areas.removeAllElements();
      addedAreas.removeAllElements();
      removedAreas.removeAllElements();
      orderAreas.removeAllElements();
      addedOrderAreas.removeAllElements();
      removedOrderAreas.removeAllElements();
      dependentAnnouncers.removeAllElements();
      addedDependentAnnouncers.removeAllElements();
      removedDependentAnnouncers.removeAllElements();
     }
    super.deleted(e);
  }

  public int getOrderTypeCount()
  {
    synchronized(orderTypes)
    {
      return orderTypes.size();
    }
  }
  
  /**
   * An empty list means every order type is supported. Example: with {1, 3}, type 2 is refused;
   * with no types, any type passes.
   */
  public boolean isOrderTypeSupported(int orderType)
  {
    synchronized(orderTypes)
    {
      return orderTypes.isEmpty() || orderTypes.contains(orderType);
    }
  }
  
  /**
   * Boxing to Integer makes contains and removeElement match by value.
   */
  public void addOrderType(int orderType)
  {
    synchronized(orderTypes)
    {
      Integer newOrderType = orderType;
      if(!orderTypes.contains(newOrderType))
      {
        orderTypes.addElement(newOrderType);
        updated = true;
      }
    }
  }
  
  public void removeOrderType(int orderType)
  {
    synchronized(orderTypes)
    {
      // removeElement(Object) is used because Vector.remove(int) would treat the value as an
      // index.
      Integer newOrderType = orderType;
      if(orderTypes.removeElement(newOrderType))
        updated = true;
    }
  }
  
  public void removeAllOrderTypes()
  {
    synchronized(orderTypes)
    {
      if(orderTypes.size() > 0)
      {
        orderTypes.removeAllElements();
        updated = true;
      }
    }
  }
  
  public Iterable<Integer> getOrderTypes()
  {
    return orderTypes;
  }
 
  /**
   * Clears and then re-adds; addOrderType takes the same monitor again, which Java allows. updated
   * is raised even when the new contents equal the old.
   */
  public void setOrderTypes(Iterable<Integer> orderTypes)
  {
    synchronized (this.orderTypes)
    {
      this.orderTypes.clear();
      for(Integer ot : orderTypes)
        addOrderType(ot);
      updated = true;
    }
  }
  
  /**
   * Area checks are skipped when checkArea is false or the order type is -100 or below. Each check
   * also passes when the terminal or order has no area or this announcer has no areas of that
   * kind. The order-type filter always applies. Example: checkArea true, type 2, terminal area A
   * and areas {B} give false.
   */
  public boolean announce(Terminal terminal, CustomerOrder order, boolean checkArea)
  {
    return !isDisabled() &&
           (!checkArea || order.getType() <= -100 || terminal.getArea() == null || getAreaCount() == 0 || contains(terminal.getArea())) &&
           (!checkArea || order.getType() <= -100 || order.getArea() == null || getOrderAreaCount() == 0 || containsOrderArea(order.getArea())) &&
           isOrderTypeSupported(order.getType());
  }
  
  /**
   * True as soon as any active selection of the order has at least one status entry here.
   */
  public boolean isAnnounced(Store store, CustomerOrder order)
  {
    synchronized (announcerStatus)
    {
      for(MainSelection selection : order.getActiveSelections())
        if(announcerStatus.containsKey(selection.getRemoteId()))
          return true;
    }
    
    return false;
  }
  
  /**
   * Lists distinct courses in the order they first appear among active selections that have
   * entries.
   */
  public ArrayList<Integer> getAnnouncedCourses(Store store, CustomerOrder order)
  {
    ArrayList<Integer> courses = new ArrayList<>();
    synchronized (announcerStatus)
    {
      for(MainSelection selection : order.getActiveSelections())
        if(!courses.contains(selection.getCourse()) && announcerStatus.containsKey(selection.getRemoteId()))
          courses.add(selection.getCourse());
    }
    
    return courses;
  }
  
  public boolean isHoldAll(Store store, CustomerOrder order)
  {
    return isHoldAll(store, order, new Date());
  }

  /**
   * Every active selection must count as held; the loop stops at the first that does not. An order
   * with no active selections yields true.
   */
  public boolean isHoldAll(Store store, CustomerOrder order, Date currentTime)
  {
    boolean result = true;
    for(MainSelection selection : order.getActiveSelections())
    {
      result = isHoldAll(store, selection, currentTime);
      if(!result)
        break;
    }
    
    return result;
  }

  /**
   * A selection counts as held when it is not this announcer's, when its hold time is still in the
   * future, or when its status reported for this announcer is 4, which the fold documentation
   * lists as BUMPED. A held combo also needs every active child held, and a held main selection
   * needs every side held; a selection that is not held returns false without checking those.
   */
  public boolean isHoldAll(Store store, Selection selection, Date currentTime)
  {
    boolean result = !belongsToAnnouncer(store, selection) || (selection.getHold() != null && selection.getHold().getTime() > currentTime.getTime());
    if(result || selection.getAnnouncerStatus(store, this) == 4)
      result = true;
 
    if(result && selection instanceof ComboSelection)
    {
      for(MainSelection n : ((ComboSelection) selection).getActiveSelections())
      {
        result = isHoldAll(store, n, currentTime);
        if(!result)
          break;
      }
    }
    
    if(result && selection instanceof MainSelection)
    {
      for(MainSelection.Side side : ((MainSelection) selection).getSides())
      {
        result = isHoldAll(store, side.getSelection(), currentTime);
        if(!result)
          break;
      }
    }
 
    return result;
  }
  
  public boolean belongsToAnnouncer(Store store, CustomerOrder order)
  {
    for(MainSelection selection : order.getActiveSelections())
      if(belongsToAnnouncer(store, selection, true))
        return true;
    return false;
  }
  
  public boolean belongsToAnnouncer(Store store, Selection selection)
  {
    return belongsToAnnouncer(store, selection, true);
  }
  
  /**
   * With the store's USE_WEIGH_ONLY param set to true, a main selection that uses the scale but is
   * not weigh-only is refused before anything else is checked. Otherwise the selection matches on
   * its own recipe and order type, or, when checkSubSelections is true, through any active side or
   * combo child; the recursive calls always check their own sub-selections.
   */
  public boolean belongsToAnnouncer(Store store, Selection selection, boolean checkSubSelections)
  {
    if(Boolean.parseBoolean(store.getParam("USE_WEIGH_ONLY")) && 
       selection instanceof MainSelection && 
       ((MainSelection) selection).usesScale(store) &&
       !((MainSelection) selection).isWeighOnly(store))
      return false;
    
    // A selection without a recipe never matches on its own, but can still match through its
    // sub-selections.
    boolean result = isOrderTypeSupported(selection.getOrder().getType()) && selection.getRecipe() != null && contains(selection.getRecipe());
    if(!result && checkSubSelections)
    {
      if(selection instanceof MainSelection)
        for(MainSelection.Side side : ((MainSelection) selection).getActiveSides())
        {
          result = belongsToAnnouncer(store, side.getSelection());
          if(result)
            break;
        }
      
      if(!result && selection instanceof ComboSelection)
      {
        for(MainSelection n : ((ComboSelection) selection).getActiveSelections())
        {
          result = belongsToAnnouncer(store, n);
          if(result)
            break;
        }
      }
    }
    
    return result;
  }
  
  public boolean needsAggregateItems(Store store)
  {
    return Configuration.getBooleanParam(this, store, "ANNOUNCER_AGGREGATE_ITEMS");
  }

  public boolean needsSeparateItems(Store store)
  {
    return Configuration.getBooleanParam(this, store, "ANNOUNCER_SEPARATE_ITEMS");
  }
  
  /**
   * Disabled recipes are collected first and removed afterwards, because removing while iterating
   * the Vector would break the loop. remove takes the recipes lock again and records each one in
   * removedRecipes.
   */
  public void cleanupAnnouncer()
  {
    synchronized(recipes)
    {
      ArrayList<Recipe> del = new ArrayList();
      for(Recipe r : getRecipes())
        if(r.isDisabled())
          del.add(r);
      for(Recipe r : del)
        remove(r);
    }
  }
  
  /**
   * A selection with no entries gets a first status at level 0 with the store's current batch, its
   * absolute quantity and 0 voided. Otherwise each level whose latest entry accepts the new status
   * gets a copy with that status, keeping batch, level, quantities and the original local creation
   * date. Example: levels 0 and 1 where only level 0 accepts READY add one entry.
   */
  public void setStatus(Store store, Selection selection, int status, boolean unconditional, boolean historyOnly)
  {
    synchronized(announcerStatus)
    {
      // The levels come back as a copy, so adding statuses inside the loop does not disturb the
      // iteration.
      TreeSet<Integer> levels = getAnnouncerStatusLevels(selection);
      if(levels.isEmpty())
      {
        add(new AnnouncerStatus(store.getBatchId(), 
                                this,
                                selection.getRemoteId(),
                                status,
                                0,
                                selection.getAbsoluteQuantity(), 
                                0));
      }
      else
      {
        for(Integer level : levels)
        {
          AnnouncerStatus last = announcerStatus.get(selection.getRemoteId()).get(level).last();
          if(last.isValidNextStatus(status))
          {
            AnnouncerStatus current = new AnnouncerStatus(last.getBatchId(), 
                                                          last.getAnnouncer(), 
                                                          last.getSelectionRemoteId(), 
                                                          status, 
                                                          last.getLevel(),
                                                          last.getQuantity(), 
                                                          last.getVoided(),
                                                          new Date(last.getOrigLocalCreated()));
            add(current);
          }
        }
      }
    }
  }  
  
  public boolean isIgnoreHold()
  {
    // Boolean.parseBoolean returns false for null, so an absent IGNORE_HOLD param means false.
    return Boolean.parseBoolean(getParam("IGNORE_HOLD"));
  }
  
  public void setIgnoreHold(boolean ignoreHold)
  {
    // False is stored by removing the key rather than saving "false"; either form reads back as
    // false.
    if(ignoreHold)
      addParam("IGNORE_HOLD", Boolean.valueOf(ignoreHold).toString());
    else
      removeParam("IGNORE_HOLD");
  }  

  /**
   * The following methods DO NOT alter the modified date of an object
   */
  public boolean containsKey(String key)
  {
    return params.containsKey(key);
  }

  public boolean containsTransientKey(String key)
  {
    return params.containsTransientKey(key);
  }

  public boolean containsTransientValue(String value)
  {
    return params.containsTransientValue(value);
  }

  public boolean containsValue(String value)
  {
    return params.containsValue(value);
  }

  public boolean equalsParams(HashMap paramMap)
  {
    return params.equals(paramMap);
  }

  public int getParamCount()
  {
    return params.getParamCount();
  }

  public  int getParamCount(String regex)
  {
    return params.getParamCount(regex);
  }

  public HashMap<String, String> getParams()
  {
    return params.getParams();
  }

  public int getTransientParamCount()
  {
    return params.getTransientParamCount();
  }

  public int getTransientParamCount(String regex)
  {
    return params.getTransientParamCount(regex);
  }

  /**
   * Unlike removeParam, this leaves updated unset.
   */
  public boolean removeAllParams()
  {
    return params.removeAllParams();
  }

  public void setParamDateUpdated(Date paramDateUpdated)
  {
    params.setParamDateUpdated(paramDateUpdated);
  }

  /**
   * Replaces the params through the adapter without raising updated.
   */
  public void setParams(HashMap<String, String> params)
  {
    this.params.setParams(params);
  }

  public void setTransientParamDateUpdated(Date transientParamDateUpdated)
  {
    params.setTransientParamDateUpdated(transientParamDateUpdated);
  }

  public String addTransientParam(String key, String value)
  {
    return params.addTransientParam(key, value);
  }

  public Date getParamDateUpdated()
  {
    return params.getParamDateUpdated();
  }

  public String getTransientParam(String key)
  {
    return params.getTransientParam(key);
  }

  public Date getTransientParamDateUpdated()
  {
    return params.getTransientParamDateUpdated();
  }

  public Set<String> getTransientParamKeys()
  {
    return params.getTransientParamKeys();
  }

  public Set<String> getTransientParamKeys(String newKeyPrefix)
  {
    return params.getTransientParamKeys(newKeyPrefix);
  }

  public String removeTransientParam(String key)
  {
    return params.removeTransientParam(key);
  }

  public String addBooleanParam(String key, boolean value)
  {
    // True is stored as "true" and false removes the key; both go through the methods that raise
    // updated.
    return value ? addParam(key, "true") : removeParam(key);
  }
  
  public boolean getBooleanParam(String key)
  {
    // An absent key reads as false.
    return Boolean.parseBoolean(getParam(key));
  }
  
}
