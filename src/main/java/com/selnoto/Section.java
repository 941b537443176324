package com.selnoto;

import com.selnoto.Preparation.PreparationCharge;
import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * <p>Section class.</p>
 *
 *
 */
public class Section extends SerializableAdapter implements DeleteVetoListener {
    
    // Sections
    protected Vector<Section> sections;
    
    // Items
    protected Hashtable<Long, Item> itemsById;
    protected Vector<Item> items;

    // Preparations
    protected Hashtable<Preparation, PreparationCharge> preparationCharges;

    /**
     * <p>Constructor for Section.</p>
     */
    public Section() {

        // Items
        items = new Vector<Item>();
        itemsById = new Hashtable<Long, Item>();
        
        // Sections
        sections = new Vector<Section>();
        
        // Preparations
        preparationCharges = new Hashtable<Preparation, PreparationCharge>();

    }

    /** {@inheritDoc} */
    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        
        // A missing "items" key is treated as an empty list, so every current item is then
        // removed.
        List<String> itemIds;
        if (map.get("items") == null) {
            itemIds = new ArrayList<String>();
        } else {
            itemIds = (List<String>)map.get("items");
        }
        
        // Items to drop are collected first and removed afterwards, because removing from the
        // Vector while walking its enumeration would skip elements.
        Item item;
        ArrayList<Item> remove = new ArrayList<Item>();
        Enumeration items = getItems();
        while (items.hasMoreElements()) {
            item = (Item)items.nextElement();
            // Ids are compared as decimal strings, the form write() emits.
            if (!itemIds.contains(Long.toString(item.getId()))) {
                remove.add(item);
            }
        }
        for (Item i:remove) {
            remove(i);
        }
        
        // add() skips an item already present and moveTo() then puts it at its listed position, so
        // the final order follows itemIds; e.g. current [A, B] with list [B, A] moves B to 0,
        // giving [B, A]. A null lookup is ignored by both calls.
        int index = 0;
        for (String id:itemIds) {
            item = mappingFactory.get(Item.class, id, mappingFactory.getString(map, "@url"));
            add(item);
            moveTo(item,index++);
        }
        
        index = 0;
        ArrayList<Long> sectionIds = new ArrayList<Long>();
        List<Map> sectionMaps;
        if (map.get("sections") == null) {
            sectionMaps = new ArrayList<Map>();
        } else {
            sectionMaps = (List<Map>)map.get("sections");
        }
        ArrayList<Section> removeSections = new ArrayList<Section>();
        Section section;
        // Sub-sections arrive as full nested maps, not as ids.
        for (Map m:sectionMaps) {
            section = mappingFactory.get(Section.class,(String)m.get("id"),mappingFactory.getString(map, "@url"));
            // The parent's "@url" is copied into the child map before create or read, so the
            // child's own lookups resolve against the same source.
            mappingFactory.put(m, "@url", mappingFactory.getString(map, "@url"));
            // An existing section is re-read in place to keep its identity; only an unknown id
            // creates a new one.
            if (section == null) {
                section = mappingFactory.create(Section.class, m);
            } else {
                section.read(mappingFactory, m);
            }
            add(section);
            moveTo(section,index++);
            sectionIds.add(section.getId());
        }
        
        // Stale sections are collected and removed afterwards, since removing from the Vector
        // inside this for-each would throw ConcurrentModificationException.
        for (Section s:sections) {
            if (!sectionIds.contains(s.getId())) {
                removeSections.add(s);
            }
        }

        for (Section s:removeSections) {
            remove(s);
        }

        // Preparation charges are keyed by the preparation id as a decimal string; a non-numeric
        // key makes Long.parseLong throw.
        ArrayList<Long> prepIds = new ArrayList<Long>();
        Map<String, Map> preparationChargeMaps;
        if (map.get("preparationCharges") == null) {
            preparationChargeMaps = new HashMap<String, Map>();
        } else {
            preparationChargeMaps = (Map<String, Map>)map.get("preparationCharges");
        }
        ArrayList<Preparation> removePreparations = new ArrayList<Preparation>();
        Preparation preparation;
        PreparationCharge preparationCharge;
        for (Entry<String, Map> entry:preparationChargeMaps.entrySet()) {
            preparation = mappingFactory.get(Preparation.class, Long.parseLong(entry.getKey()), mappingFactory.getString(map, "@url"));
            if (preparation == null) {
                continue;
            }
            preparationCharge = getPreparationCharge(preparation);
            mappingFactory.put(entry.getValue(), "@url", mappingFactory.getString(map, "@url"));
            if (preparationCharge == null) {
                // add() creates the charge with price and credit, and the lookup below fetches
                // that new instance so the remaining fields are read into it.
                add(preparation, mappingFactory.getLong(entry.getValue(), "price"), mappingFactory.getLong(entry.getValue(), "priceCredit"));
                getPreparationCharge(preparation).read(mappingFactory, entry.getValue());
            } else {
                preparationCharge.read(mappingFactory, entry.getValue());
            }
            prepIds.add(preparation.getId());
        }
        
        for (Preparation p:preparationCharges.keySet()) {
            if (!prepIds.contains(p.getId())) {
                removePreparations.add(p);
            }
        }

        // The preparation is a store record other holders share, so, as with items and sections,
        // it is only unlinked.
        for (Preparation p:removePreparations) {
            remove(p);
        }

    }
    /** {@inheritDoc} */
    @Override
    public Map write(MappingFactory mappingFactory, boolean fullDepth) {
        Map map = super.write(mappingFactory, fullDepth);

        // Empty collections are left out; read() treats a missing key as empty, so the round trip
        // is consistent.
        if (!items.isEmpty()) {
            ArrayList<String> itemIds = new ArrayList<String>();
            map.put("items", itemIds);
            // Items are written as id strings in list order, which read() uses to restore the
            // order.
            for (Item item:items) {
               itemIds.add(Long.toString(item.getId()));
            }     
        }
        
        if (!sections.isEmpty()) {
            ArrayList<Map> sectionMaps = new ArrayList<Map>();
            map.put("sections", sectionMaps);
            for (Section section:sections) {
               // Sub-sections are written inline with the same fullDepth flag, matching the nested
               // maps read() expects.
               sectionMaps.add(section.write(mappingFactory, fullDepth));
            }     
        }
        
        if (!preparationCharges.isEmpty()) {
            Map<String, Map> preparationChargeMaps = new HashMap<String, Map>();
            map.put("preparationCharges", preparationChargeMaps);
            // HashMap output keeps no order for preparation charges.
            for (Entry<Preparation, PreparationCharge> entry:preparationCharges.entrySet()) {
                preparationChargeMaps.put(Long.toString(entry.getKey().getId()), entry.getValue().write(mappingFactory, fullDepth));
            }     
        }
        
        return map;
    }

    /**
     * <p>isUsed.</p>
     *
     * @param recipe a {@link com.selnoto.Recipe} object.
     * @return a boolean.
     */
    public boolean isUsed(Recipe recipe) {
        
        // Only items held directly by this section are checked; sub-sections are not searched,
        // unlike getItem(Recipe).
        Enumeration e = getItems();
        
        while (e.hasMoreElements()) {
            Item item = (Item)e.nextElement();
            if (item.getRecipe() != null && item.getRecipe().equals(recipe)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * <p>getItem.</p>
     *
     * @param recipe a {@link com.selnoto.Recipe} object.
     * @return a {@link com.selnoto.Item} object.
     */
    public Item getItem(Recipe recipe) {
        
        // Searches this section's items first, then each sub-section depth-first, returning the
        // first match or null.
        Item item = null;
        
        for (Iterator<Item> i = items.iterator();i.hasNext();) {
            item = i.next();
            if (item.getRecipe() != null && item.getRecipe().equals(recipe)) {
                break;
            }
            // Reset so a non-matching last item is not returned when the loop ends without a
            // match.
            item = null;
        }

        if (item == null) {
            for (Iterator<Section> i = sections.iterator();i.hasNext();) {
                item = i.next().getItem(recipe);
                if (item != null) {
                    break;
                }
            }
        }

        return item;

    }

    /**
     * <p>getItem.</p>
     *
     * @param name a {@link java.lang.String} object.
     * @return a {@link com.selnoto.Item} object.
     */
    public Item getItem(String name) {
        
        // Same search order as getItem(Recipe); names match case-insensitively.
        Item item = null;
        
        for (Iterator<Item> i = items.iterator();i.hasNext();) {
            item = i.next();
            if (item.getName().equalsIgnoreCase(name)) {
                break;
            }
            item = null;
        }

        if (item == null) {
            for (Iterator<Section> i = sections.iterator();i.hasNext();) {
                item = i.next().getItem(name);
                if (item != null) {
                    break;
                }
            }
        }

        return item;

    }

    /**
     * <p>getItem.</p>
     *
     * @param id a long.
     * @return a {@link com.selnoto.Item} object.
     */
    public Item getItem(long id) {
        
        // Uses the id index for this level, then recurses into sub-sections.
        Item item = itemsById.get(new Long(id));

        if (item == null) {
            for (Iterator<Section> i = sections.iterator();i.hasNext();) {
                item = i.next().getItem(id);
                if (item != null) {
                    break;
                }
            }
        }

        return item;

    }
    
    /**
     * <p>contains.</p>
     *
     * @param item a {@link com.selnoto.Item} object.
     * @return a boolean.
     */
    public boolean contains(Item item) {
        
        // Searches this section and all descendants.
        boolean result = items.contains(item);

        if (!result) {
            for (Iterator<Section> i = sections.iterator();i.hasNext();) {
                result = i.next().contains(item);
                if (result) {
                    break;
                }
            }
        }

        return result;

    }

    /**
     * <p>contains.</p>
     *
     * @param section a {@link com.selnoto.Section} object.
     * @return a boolean.
     */
    public boolean contains(Section section) {
        
        // Searches nested sections at any depth, so add(Section) refuses a section already placed
        // anywhere below.
        boolean result = sections.contains(section);

        if (!result) {
            for (Iterator<Section> i = sections.iterator();i.hasNext();) {
                result = i.next().contains(section);
                if (result) {
                    break;
                }
            }
        }

        return result;

    }

    /**
     * <p>getSection.</p>
     *
     * @param item a {@link com.selnoto.Item} object.
     * @return a {@link com.selnoto.Section} object.
     */
    public Section getSection(Item item) {
        
        // Returns the section that directly holds the item: this one, or the nearest matching
        // descendant; null if none.
        Section result = null;
        
        if (items.contains(item)) {
            result = this;
        } else {
            Section section;
            for (Iterator<Section> i = sections.iterator();i.hasNext();) {
                section = i.next();
                if (section.contains(item)) {
                    result = section.getSection(item);
                    break;
                }
            }           
        }
        
        return result;

    }

    /**
     * <p>getSection.</p>
     *
     * @param id a long.
     * @return a {@link com.selnoto.Section} object.
     */
    public Section getSection(long id) {
        
        // Pre-order search: this section's own id is checked before its descendants.
        Section result = null;
        
        if (this.id == id) {
            result = this;
        } else {
            Enumeration<Section> e = sections.elements();
            while (e.hasMoreElements()) {
                result = e.nextElement().getSection(id);
                if (result != null) {
                    break;
                }
            }           
        }
        
        return result;

    }

    /**
     * <p>indexOf.</p>
     *
     * @param section a {@link com.selnoto.Section} object.
     * @return a int.
     */
    public int indexOf(Section section) {
        return sections.indexOf(section);
    }

    /**
     * <p>indexOf.</p>
     *
     * @param section a {@link com.selnoto.Section} object.
     * @param index a int.
     * @return a int.
     */
    public int indexOf(Section section, int index) {
        return sections.indexOf(section, index);
    }

    /**
     * <p>moveTo.</p>
     *
     * @param section a {@link com.selnoto.Section} object.
     * @param index a int.
     */
    public synchronized void moveTo(Section section, int index) {
        
        // Negative indexes, sections not held here and moves to the current index are ignored. The
        // index counts positions after the section is taken out; beyond the end it appends. E.g.
        // [A, B, C]: moveTo(C, 0) gives [C, A, B]; moveTo(A, 5) gives [B, C, A].
        if (index >=0) {
            int currentIndex = indexOf(section);
            if (currentIndex != -1 && currentIndex != index) {
                if (sections.remove(section)) {
                    if (index > sections.size()) {
                        sections.addElement(section);
                    } else {
                        sections.insertElementAt(section, index);
                    }
                    // Marks the section as changed only when the order really changed.
                    updated = true;
                }
            }            
        }
        
    }    

    /**
     * <p>indexOf.</p>
     *
     * @param item a {@link com.selnoto.Item} object.
     * @return a int.
     */
    public int indexOf(Item item) {
        return items.indexOf(item);
    }

    /**
     * <p>indexOf.</p>
     *
     * @param item a {@link com.selnoto.Item} object.
     * @param index a int.
     * @return a int.
     */
    public int indexOf(Item item, int index) {
        return items.indexOf(item, index);
    }

    /**
     * <p>moveTo.</p>
     *
     * @param item a {@link com.selnoto.Item} object.
     * @param index a int.
     */
    public synchronized void moveTo(Item item, int index) {
        
        // Same rules as moveTo(Section, int), applied to the item list.
        if (index >=0) {
            int currentIndex = indexOf(item);
            if (currentIndex != -1 && currentIndex != index) {
                if (items.remove(item)) {
                    if (index > items.size()) {
                        items.addElement(item);
                    } else {
                        items.insertElementAt(item, index);
                    }
                    updated = true;
                }
            }            
        }
        
    }    

    /**
     * <p>add.</p>
     *
     * @param section a {@link com.selnoto.Section} object.
     */
    public synchronized void add(Section section) {

        // Sets the parent link and registers as veto listener so deleting() can block deletion of
        // a member section.
        if (section != null && !contains(section)) {
            sections.addElement(section);
            section.setParent(this);
            section.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }

    }        

    /**
     * <p>remove.</p>
     *
     * @param section a {@link com.selnoto.Section} object.
     */
    public synchronized void remove(Section section) {
        
        // Reverses add(): clears the parent and stops vetoing that section's deletion.
        if (sections.remove(section)) {
            section.setParent(null);
            section.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
        
    }        

    /**
     * <p>getSectionCount.</p>
     *
     * @return a int.
     */
    public synchronized int getSectionCount() {
        return sections.size();
    }

    /**
     * <p>Getter for the field <code>sections</code>.</p>
     *
     * @return a {@link java.lang.Iterable} object.
     */
    public Iterable<Section> getSections() {
        // Returns the live Vector, not a copy.
        return sections;
    }

    /**
     * <p>Getter for the field <code>menu</code>.</p>
     *
     * @return a {@link com.selnoto.Menu} object.
     */
    @JsonIgnore
    public Menu getMenu() {
        // Walks up through parent sections to the owning Menu; null when the chain reaches
        // anything else.
        return (parent instanceof Menu) ? (Menu)parent : (parent instanceof Section) ? ((Section)parent).getMenu() : null;
    }
        
    /**
     * <p>add.</p>
     *
     * @param item a {@link com.selnoto.Item} object.
     */
    public synchronized void add(Item item) {

        // Duplicates are checked only among direct items, so the same item may also sit in a
        // sub-section. itemsById is kept in step with items.
        if (item != null && !items.contains(item)) {
            items.addElement(item);
            itemsById.put(new Long(item.getId()), item);
            item.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }

    }        

    /**
     * <p>remove.</p>
     *
     * @param item a {@link com.selnoto.Item} object.
     */
    public synchronized void remove(Item item) {
        
        // Removes from both items and itemsById and drops the veto listener.
        if (items.remove(item)) {
            itemsById.remove(new Long(item.getId()));
            item.getSerializer().removeDeleteVetoListener(this);            
            updated = true;
        }
        
    }        
    
    /**
     * <p>Getter for the field <code>items</code>.</p>
     *
     * @return a {@link java.util.Enumeration} object.
     */
    @JsonIgnore
    public Enumeration getItems() {
        return items.elements();
    }

    /**
     * <p>Getter for the field <code>items</code>.</p>
     *
     * @return a {@link java.util.Vector} object.
     */
    @JsonIgnore
    public Vector<Item> getItemsVector() {
        // Returns the live Vector; changes made through it bypass itemsById and the veto listener.
        return items;
    }

    /**
     * <p>getItemCount.</p>
     *
     * @return a int.
     */
    @JsonIgnore
    public int getItemCount() {
        return items.size();
    }

   /**
    * <p>add.</p>
    *
    * @param preparation a {@link com.selnoto.Preparation} object.
    * @param charge a long.
    */
   public synchronized void add(Preparation preparation, long charge) {
        add(preparation, charge, null);
    }
    
    /**
     * <p>add.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @param charge a long.
     * @param chargeCredit a {@link java.lang.Long} object.
     */
    public synchronized void add(Preparation preparation, long charge, Long chargeCredit) {
        
        // A null preparation is ignored. An existing charge is reused and its price and credit
        // overwritten; a null credit is stored as given.
        if (preparation != null) {
            PreparationCharge preparationCharge = preparationCharges.get(preparation);
            if (preparationCharge == null) {
              preparationCharge = new PreparationCharge(this);
              preparationCharges.put(preparation, preparationCharge);
            }
            preparationCharge.setPrice(charge);
            preparationCharge.setPriceCredit(chargeCredit);
            preparation.getSerializer().addDeleteVetoListener(this);  
            updated = true;            
        }
    }

    /**
     * <p>add.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @param preparationCharge a {@link com.selnoto.Preparation.PreparationCharge} object.
     */
    public synchronized void add(Preparation preparation, PreparationCharge preparationCharge) {
        // Replaces any existing charge for the preparation with the one given.
        preparationCharges.remove(preparation);
        preparationCharges.put(preparation, preparationCharge);
        preparation.getSerializer().addDeleteVetoListener(this);  
        updated = true;            
    }

    /**
     * <p>remove.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     */
    public synchronized void remove(Preparation preparation) {
        // Unregisters only when the preparation was actually present.
        if (preparationCharges.remove(preparation) != null) {
            preparation.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * <p>getCharge.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @return a {@link java.lang.Long} object.
     */
    public Long getCharge(Preparation preparation) {
        // Null means no charge entry, which differs from a charge of 0.
        PreparationCharge preparationCharge = preparationCharges.get(preparation);
        return preparationCharge == null ? null : Long.valueOf(preparationCharge.getPrice());
    }
    
    /**
     * <p>getChargeCredit.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @return a {@link java.lang.Long} object.
     */
    public Long getChargeCredit(Preparation preparation) {
        PreparationCharge preparationCharge = preparationCharges.get(preparation);
        return preparationCharge == null ? null : preparationCharge.getPriceCredit();
    }
    
    /**
     * <p>getPreparationCharge.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @return a {@link com.selnoto.Preparation.PreparationCharge} object.
     */
    public PreparationCharge getPreparationCharge(Preparation preparation) {
        return preparationCharges.get(preparation);
    }
    
    /**
     * <p>contains.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @return a boolean.
     */
    public boolean contains(Preparation preparation) {
        return preparationCharges.containsKey(preparation);
    }

    /**
     * <p>getPreparationCount.</p>
     *
     * @return a int.
     */
    @JsonIgnore
    public int getPreparationCount() {
       return preparationCharges.size();
    } 

    /**
     * <p>getPreparations.</p>
     *
     * @return a {@link java.util.Enumeration} object.
     */
    @JsonIgnore
    public Enumeration getPreparations() {
       return preparationCharges.keys();
    } 
    
    /**
     * <p>addTaxAmount.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @param tax a {@link com.selnoto.Tax} object.
     * @param taxAmount a long.
     */
    public synchronized void addTaxAmount(Preparation preparation, Tax tax, long taxAmount) {

        // Creates a charge entry on demand so a tax amount can be recorded before any price is
        // set.
        PreparationCharge preparationCharge = preparationCharges.get(preparation);
        if (preparationCharge == null) {
           preparationCharge = new PreparationCharge(this);
           preparationCharges.put(preparation, preparationCharge);
        }
        preparationCharge.addTaxAmount(tax, taxAmount);
    
    }

    /**
     * <p>removeTaxAmount.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @param tax a {@link com.selnoto.Tax} object.
     */
    public synchronized void removeTaxAmount(Preparation preparation, Tax tax) {
       PreparationCharge preparationCharge = preparationCharges.get(preparation);
       if (preparationCharge != null) {
           preparationCharge.removeTaxAmount(tax);
       }
    }

    /**
     * <p>removeAllTaxAmounts.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     */
    public synchronized void removeAllTaxAmounts(Preparation preparation) {
        PreparationCharge preparationCharge = preparationCharges.get(preparation);
        if (preparationCharge != null) {
            preparationCharge.removeAllTaxAmounts();
        }
    }

    /**
     * <p>getTaxAmount.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @param tax a {@link com.selnoto.Tax} object.
     * @return a {@link java.lang.Long} object.
     */
    public Long getTaxAmount(Preparation preparation, Tax tax) {
        PreparationCharge preparationCharge = preparationCharges.get(preparation);
        return preparationCharge != null ? preparationCharge.getTaxAmount(tax) : null;
    }

    /**
     * <p>containsTaxAmount.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @param tax a {@link com.selnoto.Tax} object.
     * @return a boolean.
     */
    public boolean containsTaxAmount(Preparation preparation, Tax tax) {
        PreparationCharge preparationCharge = preparationCharges.get(preparation);
        return preparationCharge != null && preparationCharge.containsTaxAmount(tax);
    }

    /**
     * <p>getTaxAmountCount.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @return a int.
     */
    public int getTaxAmountCount(Preparation preparation) {
        PreparationCharge preparationCharge = preparationCharges.get(preparation);
        return preparationCharge != null ? preparationCharge.getTaxAmountCount() : 0;
    }

    /**
     * <p>getTaxAmounts.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @return a {@link java.util.Set} object.
     */
    public Set<Tax> getTaxAmounts(Preparation preparation) {
        PreparationCharge preparationCharge = preparationCharges.get(preparation);
        Set<Tax> set = preparationCharge != null ? preparationCharge.getTaxAmounts() : null;
        // Never returns null; an empty TreeSet stands for no amounts.
        return set == null ? new TreeSet<Tax>() : set;
    }
    
    /**
     * <p>isExempt.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @param tax a {@link com.selnoto.Tax} object.
     * @return a boolean.
     */
    public boolean isExempt(Preparation preparation, Tax tax) {
      // Exempt means an explicit tax amount of 0; a missing amount does not count as exempt.
      return getTaxAmount(preparation, tax) != null && getTaxAmount(preparation, tax).longValue() == 0;
    }
    
    /**
     * <p>addTaxAmountCredit.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @param tax a {@link com.selnoto.Tax} object.
     * @param taxAmountCredit a {@link java.lang.Long} object.
     */
    public synchronized void addTaxAmountCredit(Preparation preparation, Tax tax, Long taxAmountCredit) {

        // A null credit removes any existing credit amount for that tax instead of storing null.
        if (taxAmountCredit == null) {
            removeTaxAmountCredit(preparation, tax);
        } else {
            PreparationCharge preparationCharge = preparationCharges.get(preparation);
            if (preparationCharge == null) {
               preparationCharge = new PreparationCharge(this);
               preparationCharges.put(preparation, preparationCharge);
            }
            preparationCharge.addTaxAmountCredit(tax, taxAmountCredit);
        }   
    }

    /**
     * <p>removeTaxAmountCredit.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @param tax a {@link com.selnoto.Tax} object.
     */
    public synchronized void removeTaxAmountCredit(Preparation preparation, Tax tax) {
       PreparationCharge preparationCharge = preparationCharges.get(preparation);
       if (preparationCharge != null) {
           preparationCharge.removeTaxAmountCredit(tax);
       }
    }

    /**
     * <p>removeAllTaxAmountsCredit.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     */
    public synchronized void removeAllTaxAmountsCredit(Preparation preparation) {
        PreparationCharge preparationCharge = preparationCharges.get(preparation);
        if (preparationCharge != null) {
            preparationCharge.removeAllTaxAmountsCredit();
        }
    }

    /**
     * <p>getTaxAmountCredit.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @param tax a {@link com.selnoto.Tax} object.
     * @return a {@link java.lang.Long} object.
     */
    public Long getTaxAmountCredit(Preparation preparation, Tax tax) {
        PreparationCharge preparationCharge = preparationCharges.get(preparation);
        return preparationCharge != null ? preparationCharge.getTaxAmountCredit(tax) : null;
    }

    /**
     * <p>containsTaxAmountCredit.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @param tax a {@link com.selnoto.Tax} object.
     * @return a boolean.
     */
    public boolean containsTaxAmountCredit(Preparation preparation, Tax tax) {
        PreparationCharge preparationCharge = preparationCharges.get(preparation);
        return preparationCharge != null && preparationCharge.containsTaxAmountCredit(tax);
    }

    /**
     * <p>getTaxAmountCreditCount.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @return a int.
     */
    public int getTaxAmountCreditCount(Preparation preparation) {
        PreparationCharge preparationCharge = preparationCharges.get(preparation);
        return preparationCharge != null ? preparationCharge.getTaxAmountCreditCount() : 0;
    }

    /**
     * <p>getTaxAmountsCredit.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @return a {@link java.util.Set} object.
     */
    public Set<Tax> getTaxAmountsCredit(Preparation preparation) {
        PreparationCharge preparationCharge = preparationCharges.get(preparation);
        Set<Tax> set = preparationCharge != null ? preparationCharge.getTaxAmountsCredit() : null;
        // Never returns null; an empty TreeSet stands for no credits.
        return set == null ? new TreeSet<Tax>() : set;
    }
    
    /**
     * <p>isExemptCredit.</p>
     *
     * @param preparation a {@link com.selnoto.Preparation} object.
     * @param tax a {@link com.selnoto.Tax} object.
     * @return a boolean.
     */
    public boolean isExemptCredit(Preparation preparation, Tax tax) {
      // Exempt only when a credit amount is recorded and equals 0.
      return getTaxAmountCredit(preparation, tax) != null && getTaxAmountCredit(preparation, tax).longValue() == 0;
    }
    
    /** {@inheritDoc} */
    @Override
    public void deleting(EventObject event) throws DeleteVetoException {
        Object object = event.getSource();
        // Vetoes deletion of any direct member item, sub-section or preparation, naming both in
        // the message; members of deeper sections are vetoed by those sections.
        if (object instanceof Item && items.contains(object)) {
           throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("SECTION_ITEM_X_IS_PART_OF_SECTION_Y", new String[]{((Item)object).getName(), getName()}));
        } else  if (object instanceof Section && sections.contains(object)) {
           throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("SECTION_SECTION_X_IS_PART_OF_SECTION_Y", new String[]{((Section)object).getName(), getName()}));
        } else if (object instanceof Preparation && preparationCharges.containsKey(object)) {
           throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("SECTION_PREPARATION_X_IS_PART_OF_SECTION_Y", new String[]{((Preparation)object).getName(), getName()}));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void deleted(EventObject event) {
        // Only when this section itself is deleted: stop listening on every member, then clear all
        // collections so no stale links remain.
        if (event.getSource() == this) {
           for (Enumeration e = items.elements();e.hasMoreElements();) {
              ((Item)e.nextElement()).getSerializer().removeDeleteVetoListener(this);  
           }
           for (Enumeration e = sections.elements();e.hasMoreElements();) {
              ((Section)e.nextElement()).getSerializer().removeDeleteVetoListener(this);  
           }
           for (Enumeration e = preparationCharges.keys();e.hasMoreElements();) {
              ((Preparation)e.nextElement()).getSerializer().removeDeleteVetoListener(this);  
           }
           items.removeAllElements();
           itemsById.clear();
           sections.removeAllElements();
           preparationCharges.clear();
        }
        // Called in every case so the base class handles the event too.
        super.deleted(event);
    }
    
}
