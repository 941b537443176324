/*
 * Keeps an ordered list of main items that belong to a combo group and maps that list to and from
 * the persistence layer's maps. Each entry carries an addition price, an optional credit price and
 * per-tax amounts. An entry holds either a resolved MainItem or only its id; id-only entries come
 * from read or from an id-based add, and they set needsCompleting until completeItems looks them
 * up in a Store. Each resolved MainItem gets this group registered as a delete-veto listener, so
 * an item can't be deleted while it is still in the group. Removing an item unregisters the
 * listener and records the item in removedMainItems until written clears that list.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Acts both as a persisted object and as the delete-veto listener attached to the serializer of
 * each resolved member MainItem.
 */
public class ComboGroup extends SerializableAdapter implements DeleteVetoListener {
    /**
     * Order matters: indexOf and moveTo work on positions, and write emits entries in this order.
     * An entry's mainItem may be null until completeItems resolves it.
     */
    protected Vector<ComboGroupMainItem> mainItems = new Vector<ComboGroupMainItem>();
    /**
     * Set when an entry without a resolved MainItem is added; completeItems scans the list only
     * while this is true, and clears it once every entry is resolved.
     */
    protected boolean needsCompleting = false;
    /**
     * Holds the removed MainItem objects, not the entries, until the next written event; entries
     * that never had a resolved MainItem are not recorded here.
     */
    protected Vector removedMainItems = new Vector();
    
    /**
     * Merges the incoming map into the current list rather than rebuilding it. Each incoming entry
     * replaces any entry with the same main item id, then entries whose ids are absent from the
     * incoming list are removed. Incoming entries carry only ids, so completeItems must run
     * afterwards to resolve them.
     */
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        
        // A missing key means the group was written with no entries, because write omits the key
        // for an empty list, so everything is removed.
        if(map.get("mainItems") != null) {
            ArrayList<Long> mainItemIds = new ArrayList<>();
            List<Map> mainItems = (List<Map>)map.get("mainItems");
            Enumeration<ComboGroupMainItem> comboGroupMainItems;
            ComboGroupMainItem comboGroupMainItem;
            ArrayList<ComboGroupMainItem> comboGroupMainItemsToRemove = new ArrayList<>();
            for(Map mainItemMap : mainItems) {
                comboGroupMainItem = new ComboGroupMainItem();
                comboGroupMainItem.read(factory, mainItemMap);
                // add(ComboGroupMainItem) first drops any existing entry with the same id, so
                // reading the same data twice does not duplicate entries.
                add(comboGroupMainItem);
                mainItemIds.add(comboGroupMainItem.getMainItemId());
            }
            // Stale entries are gathered first and removed afterwards, because removing from the
            // Vector while enumerating it would shift later elements and skip some. Example:
            // current ids 1, 2 and 3 with incoming ids 1 and 3 leaves only 2 to remove.
            comboGroupMainItems = getComboGroupMainItems();
            while(comboGroupMainItems.hasMoreElements()) {
                comboGroupMainItem = comboGroupMainItems.nextElement();
                if(!mainItemIds.contains(comboGroupMainItem.getMainItemId())) {
                    comboGroupMainItemsToRemove.add(comboGroupMainItem);
                }
            }
            for(ComboGroupMainItem c : comboGroupMainItemsToRemove) {
                remove(c);
            }
        } else {
            removeAllMainItems();
        }
    }

    /**
     * Entries are written as a list of maps under mainItems, each produced by the entry's own
     * write with the same full flag; the key is left out when the group is empty.
     */
    public Map write(MappingFactory factory, boolean full) {
        final Map map = super.write(factory, full);
        if(!mainItems.isEmpty()) {
            final List<Map> mainItemMaps = new ArrayList<>();
            // The list is put into the map before it is filled; it is the same object, so the
            // entries added below appear in the map.
            map.put("mainItems", mainItemMaps);
            for(ComboGroupMainItem mainItem : mainItems) {
                mainItemMaps.add(mainItem.write(factory, full));
            }
        }
        return map;
    }
    
    /**
     * Lists the removed MainItem objects; the list is emptied by every written event, whatever its
     * source.
     */
    public Enumeration getRemovedMainItems() {
        return removedMainItems.elements();
    }
    
    /**
     * Resolves id-only entries by looking their ids up in the store and registers the veto
     * listener for each one found. It returns false while any id is still unknown and leaves
     * needsCompleting set, so a later call can retry. Example: with three entries, two of them
     * unresolved, and a store that knows only one of those two, the result is false and one entry
     * keeps a null mainItem. When needsCompleting is already false it returns true without
     * scanning.
     */
    public boolean completeItems(Store store) {
        boolean complete = true;
        if(needsCompleting) {
            for(Enumeration<ComboGroupMainItem> e = mainItems.elements(); e.hasMoreElements();) {
                ComboGroupMainItem cgmi = e.nextElement();
                if(cgmi.mainItem == null) {
                    // The store result is cast to MainItem, so an id that names another kind of
                    // item would fail the cast.
                    cgmi.mainItem = (MainItem)store.getItem(cgmi.mainItemId);
                    if(cgmi.mainItem == null) {
                        complete = false;
                    } else {
                        cgmi.mainItem.getSerializer().addDeleteVetoListener(this);
                    }
                }
            }
        }
        needsCompleting = !complete;
        return complete;
    }

    /**
     * The overloads funnel into the four-argument add. Forms that take a MainItem use its id,
     * forms that take only an id pass a null MainItem, and the three-argument forms pass a null
     * credit price.
     */
    public synchronized void add(MainItem mainItem, long additionPrice) {
        add(mainItem, mainItem.getId(), additionPrice);
    }  
    
    public synchronized void add(long id, long additionPrice) {
        add(null, id, additionPrice);
    }    
    
    public synchronized void add(MainItem mainItem, long id, long additionPrice) {
        Long additionPriceCredit = null;
        add(mainItem, id, additionPrice, additionPriceCredit);
    }
    
    public synchronized void add(MainItem mainItem, long additionPrice, Long additionPriceCredit) {
        add(mainItem, mainItem.getId(), additionPrice, additionPriceCredit);
    }  
    
    public synchronized void add(long id, long additionPrice, Long additionPriceCredit) {
        add(null, id, additionPrice, additionPriceCredit);
    }    
    
    /**
     * An existing entry is found only through a non-null MainItem, so adding a MainItem that is
     * already present just overwrites its prices. With a null MainItem no lookup happens, and a
     * new id-only entry is always appended and marked for completion.
     */
    public synchronized void add(MainItem mainItem, long id, long additionPrice, Long additionPriceCredit) {
        final ComboGroupMainItem existingMainItem = mainItem != null ? getComboGroupMainItem(mainItem) : null;
        if(existingMainItem == null) {
            if(mainItem == null) {
                needsCompleting = true;
            } else {
                // Registering the listener lets deleting() veto deletion of this item while it is
                // in the group.
                mainItem.getSerializer().addDeleteVetoListener(this);
            }
            mainItems.addElement(new ComboGroupMainItem(mainItem, id, additionPrice, additionPriceCredit));
        } else {
            existingMainItem.setAdditionPrice(additionPrice);
            existingMainItem.setAdditionPriceCredit(additionPriceCredit);
        }
        updated = true;
    }
    
    /**
     * Used by read to replace any entry that has the same main item id. A resolved existing entry
     * goes through remove(MainItem), which unregisters the listener and records the item; an
     * unresolved one is simply dropped from the list. The new entry is appended at the end, so a
     * replaced entry loses its former position.
     */
    protected synchronized void add(ComboGroupMainItem comboGroupMainItem) {
        final ComboGroupMainItem existingComboGroupMainItem = getComboGroupMainItem(comboGroupMainItem.getMainItemId());
        if(existingComboGroupMainItem != null) {
            if(existingComboGroupMainItem.getMainItem() != null) {
                remove(existingComboGroupMainItem.getMainItem());
            } else {
                mainItems.remove(existingComboGroupMainItem);
            }
        }
        if(comboGroupMainItem.getMainItem() == null) {
            needsCompleting = true;
        } else {
            comboGroupMainItem.getMainItem().getSerializer().addDeleteVetoListener(this);
        }
        mainItems.addElement(comboGroupMainItem);
        updated = true;
    }

    /**
     * Removes by instance, since ComboGroupMainItem.equals compares identity. If the entry is not
     * in the list nothing changes and updated is left as it was.
     */
    protected synchronized void remove(ComboGroupMainItem comboGroupMainItem) {
        if(mainItems.removeElement(comboGroupMainItem)) {
            if(comboGroupMainItem.getMainItem() != null) {
                comboGroupMainItem.getMainItem().getSerializer().removeDeleteVetoListener(this);
                removedMainItems.addElement(comboGroupMainItem.getMainItem());
            }
            updated = true;
        }
    }
    
    /**
     * Looks the entry up through the MainItem, so an id-only entry that completeItems has not yet
     * resolved can't be removed this way.
     */
    public synchronized void remove(MainItem mainItem) {
        ComboGroupMainItem comboGroupMainItem;
        if((comboGroupMainItem = getComboGroupMainItem(mainItem)) != null) {
            if(mainItems.removeElement(comboGroupMainItem)) {
                mainItem.getSerializer().removeDeleteVetoListener(this);
                removedMainItems.addElement(mainItem);
                updated = true;
            }
        }
    }
    
    /**
     * A non-member yields 0 here but null from getAdditionPriceCredit; use contains to tell a zero
     * price from an absent item.
     */
    public long getAdditionPrice(MainItem mainItem) {
        final ComboGroupMainItem mi = getComboGroupMainItem(mainItem);
        return mi == null ? 0 : mi.getAdditionPrice();
    }    
    
    public Long getAdditionPriceCredit(MainItem mainItem) {
        final ComboGroupMainItem mi = getComboGroupMainItem(mainItem);
        return mi == null ? null : mi.getAdditionPriceCredit();
    }
    
    public int indexOf(ComboGroupMainItem comboGroupMainItem) {
        return mainItems.indexOf(comboGroupMainItem);
    }
    
    public int indexOf(ComboGroupMainItem comboGroupMainItem, int startIndex) {
        return mainItems.indexOf(comboGroupMainItem, startIndex);
    }
    
    /**
     * Moves an entry to a new position; a negative index, an entry not in the list or an unchanged
     * index does nothing. The index applies after the entry is removed, and one past the end
     * becomes an append. Example: with four entries, moving the first to index 9 leaves three
     * after removal, and 9 > 3, so the entry goes last.
     */
    public synchronized void moveTo(ComboGroupMainItem comboGroupMainItem, int index) {
        if(index >= 0) {
            int oldIndex = indexOf(comboGroupMainItem);
            if(oldIndex != -1 && oldIndex != index) {
                if(mainItems.remove(comboGroupMainItem)) {
                    if(index > mainItems.size()) {
                        mainItems.addElement(comboGroupMainItem);
                    } else {
                        mainItems.insertElementAt(comboGroupMainItem, index);
                    }
                    updated = true;
                } 
            }
        }
    }
    
    /**
     * Linear search that skips unresolved entries, so it returns null for a MainItem present only
     * by id; the first match wins.
     */
    public ComboGroupMainItem getComboGroupMainItem(MainItem mainItem) {
        ComboGroupMainItem comboGroupMainItem;
        ComboGroupMainItem result = null;
        for(Enumeration<ComboGroupMainItem> e = mainItems.elements(); e.hasMoreElements();) {
            if((comboGroupMainItem = e.nextElement()).mainItem != null && comboGroupMainItem.mainItem.equals(mainItem)) {
                result = comboGroupMainItem;
                break;
            }
        }
        return result;
    }    
    
    /**
     * Matches the stored id whether or not the entry is resolved; if id-only adds have created
     * more than one entry for an id, the first one wins.
     */
    public ComboGroupMainItem getComboGroupMainItem(long id) {
        ComboGroupMainItem comboGroupMainItem;
        ComboGroupMainItem result = null;
        for(Enumeration<ComboGroupMainItem> e = mainItems.elements(); e.hasMoreElements();) {
            if((comboGroupMainItem = (ComboGroupMainItem)e.nextElement()).mainItemId == id) {
                result = comboGroupMainItem;
                break;
            }
        }
        return result;
    }
    
    public boolean contains(MainItem mainItem) {
        return getComboGroupMainItem(mainItem) != null;
    }
    
    public boolean contains(long id) {
        return getComboGroupMainItem(id) != null;
    }
    
    public int getComboGroupMainItemCount() {
        return mainItems.size();
    }  
    
    /**
     * Returns a live enumeration over the Vector, not a snapshot.
     */
    public Enumeration getComboGroupMainItems() {
        return mainItems.elements();
    }

    /**
     * Unregisters and records each resolved item before clearing; unresolved entries are dropped
     * without a record.
     */
    public synchronized void removeAllMainItems() {
        ComboGroupMainItem comboGroupMainItem;
        for(Enumeration<ComboGroupMainItem> e = mainItems.elements(); e.hasMoreElements();) {
            comboGroupMainItem = e.nextElement();
            if(comboGroupMainItem.mainItem != null) {
                comboGroupMainItem.mainItem.getSerializer().removeDeleteVetoListener(this);
                removedMainItems.addElement(comboGroupMainItem.mainItem);
            }
        }
        mainItems.removeAllElements();
        updated = true;
    }
    
    /**
     * The tax amount methods all look entries up by id, so unlike the MainItem-based lookups they
     * also reach entries not yet resolved. An unknown id leaves everything unchanged, including
     * the updated flag.
     */
    public synchronized void addAdditionTaxAmount(MainItem mainItem, Tax tax, long amount) {
        addAdditionTaxAmount(mainItem.getId(), tax, amount);
    }
    
    public synchronized void addAdditionTaxAmount(long id, Tax tax, long amount) {
        final ComboGroupMainItem mi = getComboGroupMainItem(id);
        if(mi != null) {
            mi.addAdditionTaxAmount(tax, amount);
            updated = true;
        }
    }
    
    public synchronized void removeAdditionTaxAmount(MainItem mainItem, Tax tax) {
        removeAdditionTaxAmount(mainItem.getId(), tax);
    }
    
    public synchronized void removeAdditionTaxAmount(long id, Tax tax) {
        final ComboGroupMainItem mi = getComboGroupMainItem(id);
        if(mi != null) {
            mi.removeAdditionTaxAmount(tax);
            updated = true;
        }
    }
    
    public synchronized void removeAllAdditionTaxAmounts(MainItem mainItem) {
        removeAllAdditionTaxAmounts(mainItem.getId());
    }
    
    public synchronized void removeAllAdditionTaxAmounts(long id) {
        final ComboGroupMainItem mi = getComboGroupMainItem(id);
        if(mi != null) {
            mi.removeAllAdditionTaxAmounts();
            updated = true;
        }
    }    
    
    public Long getAdditionTaxAmount(MainItem mainItem, Tax tax) {
        return getAdditionTaxAmount(mainItem.getId(), tax);
    }

    public Long getAdditionTaxAmount(long id, Tax tax) {
        final ComboGroupMainItem mi = getComboGroupMainItem(id);        
        return mi == null ? null : mi.getAdditionTaxAmount(tax);
    }
    
    public boolean containsAdditionTaxAmount(MainItem mainItem, Tax tax) {
        return containsAdditionTaxAmount(mainItem.getId(), tax);
    }
    
    public boolean containsAdditionTaxAmount(long id, Tax tax) {
        final ComboGroupMainItem mi = getComboGroupMainItem(id);
        return mi == null ? false : mi.containsAdditionTaxAmount(tax);
    }
    
    public int getAdditionTaxAmountCount(MainItem mainItem) {
        return getAdditionTaxAmountCount(mainItem.getId());
    }    
    
    public int getAdditionTaxAmountCount(long id) {
        final ComboGroupMainItem mi = getComboGroupMainItem(id);
        return mi == null ? 0 : mi.getAdditionTaxAmountCount();
    }    
    
    public Set<Tax> getAdditionTaxAmounts(MainItem mainItem) {
        return getAdditionTaxAmounts(mainItem.getId());
    }
    
    /**
     * An unknown id yields a new empty set; a known id yields the entry's live key set view.
     */
    public Set<Tax> getAdditionTaxAmounts(long id) {
        final ComboGroupMainItem mi = getComboGroupMainItem(id);
        return mi == null ? new TreeSet<Tax>() : mi.getAdditionTaxAmounts();
    }
    
    public synchronized void addAdditionTaxAmountCredit(MainItem mainItem, Tax tax, Long amountCredit) {
        addAdditionTaxAmountCredit(mainItem.getId(), tax, amountCredit);
    }
    
    /**
     * A null credit amount is treated as removing that tax's credit.
     */
    public synchronized void addAdditionTaxAmountCredit(long id, Tax tax, Long amountCredit) {
        if(amountCredit == null) {
            removeAdditionTaxAmountCredit(id, tax);
        } else {
            final ComboGroupMainItem mi = getComboGroupMainItem(id);
            if(mi != null) {
                mi.addAdditionTaxAmountCredit(tax, amountCredit);
                updated = true;
            }
        }
    }
    
    public synchronized void removeAdditionTaxAmountCredit(MainItem mainItem, Tax tax) {
        removeAdditionTaxAmountCredit(mainItem.getId(), tax);
    }
    
    public synchronized void removeAdditionTaxAmountCredit(long id, Tax tax) {
        final ComboGroupMainItem mi = getComboGroupMainItem(id);
        if(mi != null) {
            mi.removeAdditionTaxAmountCredit(tax);
            updated = true;
        }
    }
    
    public synchronized void removeAllAdditionTaxAmountsCredit(MainItem mainItem) {
        removeAllAdditionTaxAmountsCredit(mainItem.getId());
    }
    
    public synchronized void removeAllAdditionTaxAmountsCredit(long id) {
        final ComboGroupMainItem mi = getComboGroupMainItem(id);
        if(mi != null) {
            mi.removeAllAdditionTaxAmountsCredit();
            updated = true;
        }
    }    
    
    public Long getAdditionTaxAmountCredit(MainItem mainItem, Tax tax) {
        return getAdditionTaxAmountCredit(mainItem.getId(), tax);
    }

    public Long getAdditionTaxAmountCredit(long id, Tax tax) {
        final ComboGroupMainItem mi = getComboGroupMainItem(id);        
        return mi == null ? null : mi.getAdditionTaxAmountCredit(tax);
    }
    
    public boolean containsAdditionTaxAmountCredit(MainItem mainItem, Tax tax) {
        return containsAdditionTaxAmountCredit(mainItem.getId(), tax);
    }
    
    public boolean containsAdditionTaxAmountCredit(long id, Tax tax) {
        final ComboGroupMainItem mi = getComboGroupMainItem(id);
        return mi == null ? false : mi.containsAdditionTaxAmountCredit(tax);
    }
    
    public int getAdditionTaxAmountCreditCount(MainItem mainItem) {
        return getAdditionTaxAmountCreditCount(mainItem.getId());
    }    
    
    public int getAdditionTaxAmountCreditCount(long id) {
        final ComboGroupMainItem mi = getComboGroupMainItem(id);
        return mi == null ? 0 : mi.getAdditionTaxAmountCreditCount();
    }    
    
    public Set<Tax> getAdditionTaxAmountsCredit(MainItem mainItem) {
        return getAdditionTaxAmountsCredit(mainItem.getId());
    }
    
    public Set<Tax> getAdditionTaxAmountsCredit(long id) {
        final ComboGroupMainItem mi = getComboGroupMainItem(id);
        return mi == null ? new TreeSet<Tax>() : mi.getAdditionTaxAmountsCredit();
    }
    
    /**
     * After the group itself is written, each entry is marked serialized, so isNew turns false,
     * and its updated flag is cleared. The record of removed items is cleared on every written
     * event, whatever its source.
     */
    public void written(EventObject evt) {
        super.written(evt);
        if(evt.getSource().equals(this)) {
            ComboGroupMainItem comboGroupMainItem;
            for(Enumeration<ComboGroupMainItem> e = mainItems.elements(); e.hasMoreElements();) {
                (comboGroupMainItem = e.nextElement()).serialized = true;
                comboGroupMainItem.setUpdated(false);
            }
        }
        removedMainItems.removeAllElements();
    }

    /**
     * Runs before a MainItem that this group listens to is deleted. It throws to refuse the
     * deletion while the item is still a member, with a localized message that names the item and
     * this group.
     */
    public void deleting(EventObject evt) throws DeleteVetoException {
        Object source = evt.getSource();
        if(source instanceof MainItem) {
            MainItem mainItem = (MainItem)source;
            if(contains(mainItem)) {
                throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("MAIN_ITEM_X_IS_PART_OF_COMBO_GROUP_Y", new String[] {mainItem.getName(), getName()}));
            }
        }
    }
    
    /**
     * When this group itself is deleted, it detaches from each resolved member so those items no
     * longer consult it, then empties the list. Items removed here are not recorded in
     * removedMainItems.
     */
    public void deleted(EventObject evt) {
        if(evt.getSource() == this) {
            for(Enumeration e = mainItems.elements(); e.hasMoreElements();) {
                ComboGroupMainItem comboGroupMainItem = (ComboGroupMainItem)e.nextElement();
                // items added by id may not have been completed yet
                if(comboGroupMainItem.mainItem != null) {
                    comboGroupMainItem.mainItem.getSerializer().removeDeleteVetoListener(this);
                }
            }
            mainItems.removeAllElements();
        }
        super.deleted(evt);
    }

    /**
     * One member of the group: the MainItem (or just its id before completion), the addition
     * price, an optional credit price, and two maps from Tax to amount, one for normal amounts and
     * one for credit amounts. As an inner class, each instance is tied to its enclosing
     * ComboGroup.
     */
    public class ComboGroupMainItem extends SerializableAdapter {
        protected MainItem mainItem = null;
        protected long mainItemId = -1, additionPrice = 0;
        protected Long additionPriceCredit = null;
        protected TreeMap<Tax, Long> additionTaxes = new TreeMap<Tax, Long>();
        protected TreeMap<Tax, Long> additionTaxesCredit = new TreeMap<Tax, Long>();
        /**
         * Set by the enclosing group's written handler; isNew reports its negation.
         */
        protected boolean serialized = false;
        
        public ComboGroupMainItem() {
        }
        
        public ComboGroupMainItem(MainItem mainItem, long id, long additionPrice, Long additionPriceCredit) {
            this.mainItem = mainItem;
            this.mainItemId = id;
            this.additionPrice = additionPrice;
            this.additionPriceCredit = additionPriceCredit;
        }
        
        public ComboGroupMainItem(MainItem mainItem, long id, long additionPrice) {
            this(mainItem, id, additionPrice, null);
        }
        
        /**
         * Reads only the id, not the MainItem; the setters mark the entry updated only when a
         * value actually changes. Both tax maps are merged: taxes missing from the incoming keys
         * are removed, then each incoming key is resolved through the factory and its amount
         * parsed from the string value.
         */
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            // The id is stored under the mainItem key, as write does.
            mainItemId = factory.getLong(map, "mainItem");
            setAdditionPrice(factory.getLong(map, "additionPrice"));
            setAdditionPriceCredit(factory.getLong(map, "additionPriceCredit"));

            if(map.get("additionTaxes") != null) {
                Set ids = ((Map) map.get("additionTaxes")).keySet();
                Tax tax;
                ArrayList<Tax> removed = new ArrayList<>();
                // Removals are collected first because getAdditionTaxAmounts returns the TreeMap's
                // live key set, and removing entries while iterating it would throw
                // ConcurrentModificationException.
                for(Tax t: getAdditionTaxAmounts()) {
                    // Incoming keys are tax ids as strings, the same form write produces.
                    if(!ids.contains(Long.toString(t.getId()))) {
                        removed.add(t);
                    }
                }
                for(Tax t: removed) {
                    removeAdditionTaxAmount(t);
                }
                for(Map.Entry e: (Set<Map.Entry>) ((Map) map.get("additionTaxes")).entrySet()) {
                    tax = factory.get(Tax.class, (String) e.getKey(), factory.getString(map, "@url"));
                    addAdditionTaxAmount(tax, Long.parseLong((String) e.getValue()));
                }
            } else {
                // A missing key means no amounts, since write omits empty maps.
                removeAllAdditionTaxAmounts();
            }
            
            if(map.get("additionTaxesCredit") != null) {
                Set ids = ((Map) map.get("additionTaxesCredit")).keySet();
                Tax tax;
                ArrayList<Tax> removed = new ArrayList<>();
                // Same two-pass removal as for the normal amounts, for the same reason.
                for(Tax t: getAdditionTaxAmountsCredit()) {
                    if(!ids.contains(Long.toString(t.getId()))) {
                        removed.add(t);
                    }
                }
                for(Tax t: removed) {
                    removeAdditionTaxAmountCredit(t);
                }
                for(Map.Entry e: (Set<Map.Entry>) ((Map) map.get("additionTaxesCredit")).entrySet()) {
                    tax = factory.get(Tax.class, (String) e.getKey(), factory.getString(map, "@url"));
                    addAdditionTaxAmountCredit(tax, Long.parseLong((String) e.getValue()));
                }
            } else {
                removeAllAdditionTaxAmountsCredit();
            }
        }
        
        /**
         * Each tax map is written as string tax id to string amount, which read parses back; empty
         * maps are omitted, and read treats the missing key as clearing them.
         */
        public Map write(MappingFactory factory, boolean full) {
            final Map map = super.write(factory, full);
            factory.put(map, "mainItem", getMainItemId());
            factory.put(map, "additionPrice", getAdditionPrice());
            factory.put(map, "additionPriceCredit", getAdditionPriceCredit());
            
            if(!additionTaxes.isEmpty()) {
                Map additionTaxesMap = new HashMap();
                map.put("additionTaxes", additionTaxesMap);
                for(Map.Entry<Tax, Long> e: additionTaxes.entrySet()) {
                    final Tax tax = e.getKey();
                    additionTaxesMap.put(Long.toString(tax.getId()), e.getValue().toString());
                }
            }
            
            if(!additionTaxesCredit.isEmpty()) {
                Map additionTaxesCredit = new HashMap();
                map.put("additionTaxesCredit", additionTaxesCredit);
                for(Map.Entry<Tax, Long> e: this.additionTaxesCredit.entrySet()) {
                    final Tax taxCredit = e.getKey();
                    additionTaxesCredit.put(Long.toString(taxCredit.getId()), e.getValue().toString());
                }
            }
            return map;
        }

        public boolean isNew() {
            return !serialized;
        }
        
        public MainItem getMainItem() {
            return mainItem;
        }
        
        public long getMainItemId() {
            return mainItemId;
        }

        public long getAdditionPrice() {
            return additionPrice;
        }
        
        /**
         * Marks the entry updated only on a real change, so reading back an unchanged value leaves
         * the flag alone.
         */
        protected void setAdditionPrice(long additionPrice) {
            if(this.additionPrice != additionPrice) {
                this.additionPrice = additionPrice;
                updated = true;
            }
        }
        
        /**
         * A null tax is ignored; an existing amount for the same tax is overwritten.
         */
        public synchronized void addAdditionTaxAmount(Tax tax, long amount) {
            if(tax != null) {
                additionTaxes.put(tax, new Long(amount));
                updated = true;
            }
        }

        public synchronized void removeAdditionTaxAmount(Tax tax) {
            if(additionTaxes.remove(tax) != null) {
                updated = true;
            }
        }
        
        public synchronized void removeAllAdditionTaxAmounts() {
            if(additionTaxes.size() > 0) {
                additionTaxes.clear();
                updated = true;
            }
        }
        
        public Long getAdditionTaxAmount(Tax tax) {
            return additionTaxes.get(tax);
        }

        public boolean containsAdditionTaxAmount(Tax tax) {
            return additionTaxes.containsKey(tax);
        }
        
        public int getAdditionTaxAmountCount() {
            return additionTaxes.size();
        }
        
        /**
         * Returns the TreeMap's live key set, so later changes to the amounts show through it.
         */
        public Set<Tax> getAdditionTaxAmounts() {
            return additionTaxes.keySet();
        }

        public Long getAdditionPriceCredit() {
            return additionPriceCredit;
        }
        
        /**
         * Null-aware change check: updated is set only when the value differs. For example, null
         * to 5 and 5 to null are changes, while 5 to 5 and null to null are not. The equals call
         * is reached only when both values are non-null.
         */
        protected void setAdditionPriceCredit(Long additionPriceCredit) {
            if((additionPriceCredit != null || this.additionPriceCredit != null) && (this.additionPriceCredit == null && additionPriceCredit != null || this.additionPriceCredit != null && additionPriceCredit == null || !additionPriceCredit.equals(this.additionPriceCredit))) {
                this.additionPriceCredit = additionPriceCredit;
                updated = true;
            }
        }

        
        /**
         * A null amount removes the tax's credit entry rather than storing null; a null tax is
         * ignored.
         */
        public synchronized void addAdditionTaxAmountCredit(Tax tax, Long amountCredit) {
            if(tax != null) {
                if(amountCredit == null) {
                    removeAdditionTaxAmountCredit(tax);
                } else {
                    additionTaxesCredit.put(tax, amountCredit);
                    updated = true;
                }
            }
        }

        public synchronized void removeAdditionTaxAmountCredit(Tax tax) {
            if(additionTaxesCredit.remove(tax) != null) {
                updated = true;
            }
        }
        
        public synchronized void removeAllAdditionTaxAmountsCredit() {
            if(additionTaxesCredit.size() > 0) {
                additionTaxesCredit.clear();
                updated = true;
            }
        }
        
        public Long getAdditionTaxAmountCredit(Tax tax) {
            return additionTaxesCredit.get(tax);
        }

        public boolean containsAdditionTaxAmountCredit(Tax tax) {
            return additionTaxesCredit.containsKey(tax);
        }
        
        public int getAdditionTaxAmountCreditCount() {
            return additionTaxesCredit.size();
        }
        
        public Set<Tax> getAdditionTaxAmountsCredit() {
            return additionTaxesCredit.keySet();
        }

        /**
         * Identity equality makes Vector lookups and removals in the group match the exact entry
         * instance, so two entries with the same id stay distinct.
         */
        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }
    }
}
