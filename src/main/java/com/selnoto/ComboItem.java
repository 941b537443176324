/*
 * Models a combo made of an ordered list of main items, which may repeat, and a list of
 * combo-group entries that each carry an item count, along with announcer and OLO display names
 * and icon, OLO icon and video file data. read and write turn it into and out of a MappingFactory
 * map: main items travel as id strings and combo groups as nested maps. read records only the main
 * item ids and sets needsCompleting, so completeItems must be called later with a Store to turn
 * those ids into objects. Each referenced main item and combo group gets this object as a
 * delete-veto listener, so deleting() blocks their deletion while they are referenced, and
 * deleted() removes those registrations. getAvailable and isValid work out the combo's
 * availability and validity from the items it refers to.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ComboItem extends MainItem {
    /**
     * Null means no override, and getAnnouncerName then falls back to name; setAnnouncerName
     * stores null for null, empty or name-equal input.
     */
    protected String announcerName;
    /**
     * Null means no override, and getOloName then falls back to name, with the same storing rules
     * as announcerName.
     */
    protected String oloName;
    
    /**
     * Order matters and the same MainItem may appear more than once; getAvailable treats the
     * number of copies as the quantity needed.
     */
    protected Vector<MainItem> mainItems;
    /**
     * At most one entry per ComboGroup is kept, because both add methods reuse or replace an
     * existing entry for the same group.
     */
    protected Vector<ComboItemComboGroup> comboGroups;
    
    // The next 2 variables are used to set references to objects when the database retrieves the references
    // but the objects are not yet in memory. 
    protected boolean needsCompleting;
    /**
     * One id is appended on every add call, whether or not the item is resolved, so this can hold
     * more entries than mainItems until completeItems succeeds.
     */
    protected Vector<Long> mainItemIds; 
    
    /**
     * Emptied on every write notification and exposed through getRemovedComboGroups.
     */
    protected Vector removedComboGroups;
    
    /**
     * Paths are stored as given; the filename getters return the text after the last '/'. A
     * timestamp of -1 means no modification time has been read or set yet.
     */
    protected String iconPath, iconMimeType;
    protected long iconLastModifiedOnServer;

    protected String oloIconPath, oloIconMimeType;
    protected long oloIconLastModifiedOnServer;

    protected String videoPath, videoMimeType;
    protected long videoLastModifiedOnServer;
    
    /**
     * A new combo starts with no references, nothing waiting to be resolved, and -1 for all three
     * media timestamps.
     */
    public ComboItem() {
        announcerName = null;
        oloName = null;
        
        mainItems = new Vector<MainItem>();
        comboGroups = new Vector<ComboItemComboGroup>();

        needsCompleting = false;
        mainItemIds = new Vector<Long>();
        removedComboGroups = new Vector();
        iconPath = null;
        iconMimeType = null;
        iconLastModifiedOnServer = -1;
        oloIconPath = null;
        oloIconMimeType = null;
        oloIconLastModifiedOnServer = -1;
        videoPath = null;
        videoMimeType = null;
        videoLastModifiedOnServer = -1;
    }

    /**
     * The parent's fields are read first; every setter call below marks the item updated.
     */
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);

        setAnnouncerName((String)map.get("announcerName"));
        setOloName((String)map.get("oloName"));

        setIconPath((String)map.get("iconPath"));
        setIconMimeType((String)map.get("iconMimeType"));
        setIconLastModifiedOnServer(factory.getLong(map, "iconLastModifiedOnServer"));
        setOloIconPath((String)map.get("oloIconPath"));
        setOloIconMimeType((String)map.get("oloIconMimeType"));
        setOloIconLastModifiedOnServer(factory.getLong(map, "oloIconLastModifiedOnServer"));
        setVideoPath((String)map.get("videoPath"));
        setVideoMimeType((String)map.get("videoMimeType"));
        setVideoLastModifiedOnServer(factory.getLong(map, "videoLastModifiedOnServer"));
        
        // main items
        removeAllMainItems();
        if (map.get("mainItems") != null) {
            List<String> mainItemList = (List<String>)map.get("mainItems");
            for (String mainItemId : mainItemList) {
                // An id that is not numeric throws NumberFormatException, which ends read.
                long id = Long.parseLong(mainItemId);
                add(id);
            }
        }
        
        // combo groups
        if (map.get("comboGroups") != null) {
            ArrayList<Map> comboGroupList = (ArrayList)map.get("comboGroups");
            ArrayList<Long> ids = new ArrayList<Long>();
            ArrayList<ComboGroup> removeList = new ArrayList<ComboGroup>();
            for (Map comboMap : comboGroupList) {
                ComboItemComboGroup comboItemComboGroup = new ComboItemComboGroup();
                // The parent's "@url" is copied into each nested map because
                // ComboItemComboGroup.read passes it to factory.get to find the group.
                factory.put(comboMap, "@url", factory.getString(map, "@url"));
                comboItemComboGroup.read(factory, comboMap);
                // add first removes any existing entry for the same group, so re-read entries
                // replace cached ones and move to the end in map order.
                add(comboItemComboGroup);
                ids.add(comboItemComboGroup.getComboGroup().getId());
            }
            
            // compare cached combo groups with retrieved combo group ids and remove any that are not in the id list
            Enumeration e = getComboItemComboGroups();
            while (e.hasMoreElements()) {
                ComboItemComboGroup comboItemComboGroup = (ComboItemComboGroup)e.nextElement();
                if (!ids.contains(comboItemComboGroup.getComboGroup().getId())) {
                    removeList.add(comboItemComboGroup.getComboGroup());
                }
            }
            // Removals are collected first because removing from comboGroups while enumerating it
            // shifts the Vector and skips elements.
            for(ComboGroup comboGroup : removeList) {
                remove(comboGroup);
            }
        }
        else {
            // A map without "comboGroups" means the combo has none, so every entry and its veto
            // listener is dropped.
            removeAllComboGroups();
        }
    }

    public Map write(MappingFactory factory, boolean fullSave) {
        Map map = super.write(factory, fullSave);
        
        factory.put(map, "announcerName", getAnnouncerName());
        factory.put(map, "oloName", getOloName());
        factory.put(map, "iconPath", getIconPath());
        factory.put(map, "iconMimeType", getIconMimeType());
        factory.put(map, "iconLastModifiedOnServer", getIconLastModifiedOnServer());
        factory.put(map, "oloIconPath", getOloIconPath());
        factory.put(map, "oloIconMimeType", getOloIconMimeType());
        factory.put(map, "oloIconLastModifiedOnServer", getOloIconLastModifiedOnServer());
        factory.put(map, "videoPath", getVideoPath());
        factory.put(map, "videoMimeType", getVideoMimeType());
        factory.put(map, "videoLastModifiedOnServer", getVideoLastModifiedOnServer());
        
        // references are serialized as ids
        if (!mainItems.isEmpty() && !needsCompleting) {
            ArrayList<String> mainItemList = new ArrayList<String>();
            map.put("mainItems", mainItemList);
            for (MainItem mainItem : mainItems) {
                mainItemList.add(Long.toString(mainItem.getId()));
            }
        }
        else if (!mainItemIds.isEmpty()) {
            ArrayList<String> mainItemList = new ArrayList<String>();
            map.put("mainItems", mainItemList);
            for (Long id : mainItemIds) {
                mainItemList.add(Long.toString(id.longValue()));
            }
        }        
        // Each entry is written as its own nested map; leaving the key out when empty makes read
        // clear all groups.
        if (!comboGroups.isEmpty()) {
            ArrayList<Map> comboGroupList = new ArrayList<Map>();
            map.put("comboGroups", comboGroupList);
            for (ComboItemComboGroup comboItemComboGroup : comboGroups) {
                comboGroupList.add(comboItemComboGroup.write(factory, fullSave));
            }
        }
        
        return map;
    }

    public String getAnnouncerName() {
        // Returns name when no separate announcer name is stored.
        return announcerName == null ? name : announcerName;
    }
    public String getAnnouncerNameValue() {
        return announcerName;
    }
    public void setAnnouncerName(String announcerName) {
        // Example: with name "Meal A", setting "Meal A" stores null, so getAnnouncerName still
        // returns "Meal A" while getAnnouncerNameValue returns null.
        if ((announcerName == null || announcerName.length() == 0) || (name !=null && name.equals(announcerName))) {
            this.announcerName = null;
        }
        else {
            this.announcerName = announcerName;
        }
    }

    public String getOloName() {
        return oloName == null ? name : oloName;
    }
    public String getOloNameValue() {
        return oloName;
    }
    public void setOloName(String oloName) {
        if ((oloName == null || oloName.length() == 0) || (name !=null && name.equals(oloName))) {
            this.oloName = null;
        }
        else {
            this.oloName = oloName;
        }
    }

    public Enumeration getRemovedComboGroups() {
        return removedComboGroups.elements();
    }

    /**
     * Returns true right away when nothing is pending. Otherwise it resolves the stored ids
     * against items, keeps the objects it finds and returns false if any id is missing. Example:
     * ids [3, 8] with only 3 in the Store gives mainItems [item 3], keeps ids [3, 8], returns
     * false and leaves needsCompleting set for a later retry.
     */
    public boolean completeItems(Store items) {
        boolean retValue = true;
        if (needsCompleting) {
            // drop the currently held main items; they are re-added from the stored ids below
            if (mainItems.size() > 0) {
                Enumeration e = mainItems.elements();
                while (e.hasMoreElements()) {
                    MainItem mainItem = (MainItem)e.nextElement();
                    mainItem.getSerializer().removeDeleteVetoListener(this);
                    this.updated = true;
                }
                mainItems.removeAllElements();
            }
            
            if (mainItemIds.size() > 0) {
                // A copy is walked because add appends to mainItemIds during the loop.
                Vector tempIds = new Vector(mainItemIds);
                mainItemIds.removeAllElements();
                Enumeration e = tempIds.elements();
                while (e.hasMoreElements()) {
                    Long id = (Long)e.nextElement();
                    MainItem mainItem = (MainItem) items.getItem(id);
                    if (mainItem == null) {
                        retValue = false;
                    }
                    // add is still called for a missing item so its id is recorded and
                    // needsCompleting is set.
                    add(mainItem, id);
                }
                if (!retValue) {
                    // The copy holds the full original id list, so no reference is lost while some
                    // stay unresolved.
                    mainItemIds = tempIds;
                }
            }
        }
        // Leaving the flag set after a failure keeps write serializing the stored ids instead of
        // the partial object list.
        needsCompleting = !retValue;
        
        return retValue;
    }

    /**
     * Adds a Main Item together with its id. When loading a Combo Item from the database, only
     * the ids of the referenced Main Items are set; when completing the ids, they are added with
     * the other method.
     * 
     * @param mainItem the main item to add
     */
    public synchronized void add(MainItem mainItem) {
        // A null argument throws NullPointerException here; add(long) is the way to record an
        // unresolved reference.
        add(mainItem, mainItem.getId());
    }

    /**
     * Records only the id and marks the combo as needing completion; completeItems supplies the
     * object later.
     */
    public synchronized void add(long mainItemId) {
        add((MainItem) null, mainItemId);
    }

    /**
     * A non-null item gets this combo as its delete-veto listener before it is appended; the id is
     * appended in both cases.
     */
    public synchronized void add(MainItem mainItem, long mainItemId) {
        if (mainItem == null) {
            needsCompleting = true;
        }
        else {
            mainItem.getSerializer().addDeleteVetoListener(this);
            mainItems.addElement(mainItem);
        }
        mainItemIds.addElement(new Long(mainItemId));
        updated = true;
    }

    /**
     * The index picks which copy of a repeated item to remove; nothing changes if the index is out
     * of range or holds a different object.
     */
    public synchronized void remove(MainItem mainItem, int index) {
        if (mainItem != null && mainItems.size() > index) {
            MainItem removedItem = (MainItem)mainItems.remove(index);
            if (removedItem == mainItem) {
                // The veto listener is removed only when no other copy of the item is left, so a
                // remaining copy still blocks deletion.
                if (!mainItems.contains(mainItem)) {
                    mainItem.getSerializer().removeDeleteVetoListener(this);
                }
                // The id at the same position is removed, which matches the item when both lists
                // are in the same order.
                mainItemIds.removeElementAt(index);
                updated = true;
            }
            else {
                // A different object was at that index, so it is put back and the list stays
                // unchanged.
                mainItems.insertElementAt(removedItem, index);
            }
        }
    }

    public boolean contains(MainItem mainItem) {
        return mainItems.contains(mainItem);
    }

    public Enumeration getMainItems() {
        return mainItems.elements();
    }

    public int getMainItemCount() {
        return mainItems.size();
    }

    /**
     * Each listener is unregistered before the lists are cleared; read calls this before re-adding
     * ids.
     */
    public synchronized void removeAllMainItems() {
        Enumeration e = mainItems.elements();
        while (e.hasMoreElements()) {
            MainItem mainItem = (MainItem)e.nextElement();
            mainItem.getSerializer().removeDeleteVetoListener(this);
        }
        this.mainItems.removeAllElements();
        mainItemIds.removeAllElements();
        updated = true;
    }

    
    public int indexOf(MainItem mainItem) {
        return mainItems.indexOf(mainItem);
    }

    public int indexOf(MainItem mainItem, int index) {
        return mainItems.indexOf(mainItem, index);
    }

    /**
     * The index picks the copy to move, so it must be exactly where that item sits. Example: [A,
     * B, A] with moveTo(A, 2, 0) removes position 2 and inserts at 0, giving [A, A, B]; moveTo(A,
     * 1, 0) does nothing because A's next copy from 1 is at 2.
     */
    public synchronized void moveTo(MainItem mainItem, int index, int toIndex) {
        if (toIndex < 0) {
            return;
        }
        
        int curIndex = indexOf(mainItem, index);
        if (curIndex == -1 || 
             curIndex != index ||
             curIndex == toIndex) {
            return;
        }
       
        mainItems.remove(index);
        // toIndex is compared with the size after removal, so any target beyond the end appends
        // the item.
        if (toIndex > mainItems.size()) {
            mainItems.addElement(mainItem);
        }
        else {
            mainItems.insertElementAt(mainItem, toIndex);
        }
        updated = true;
    }
    
    /**
     * When the group is already present only its count changes; otherwise the combo registers for
     * veto and appends a new entry. A null group reaches getSerializer and throws
     * NullPointerException.
     */
    public synchronized void add(ComboGroup comboGroup, int itemCount) {
        ComboItemComboGroup comboItemComboGroup = null;
        if (comboGroup != null) {
            comboItemComboGroup = getComboItemComboGroup(comboGroup);
        }
        if (comboItemComboGroup == null) {
            comboGroup.getSerializer().addDeleteVetoListener(this);
            comboGroups.addElement(new ComboItemComboGroup(comboGroup, itemCount));
        }
        else {
            comboItemComboGroup.setItemCount(itemCount);
        }
        updated = true;
    }
    
    /**
     * Any entry for the same group is removed first, which also drops its listener, and then the
     * listener is registered again for the new entry, which goes at the end.
     */
    public synchronized void add(ComboItemComboGroup comboItemComboGroup) {
        remove(comboItemComboGroup.getComboGroup());
        comboItemComboGroup.getComboGroup().getSerializer().addDeleteVetoListener(this);
        comboGroups.addElement(comboItemComboGroup);
        updated = true;
    }
    public synchronized void remove(ComboGroup comboGroup) {
        ComboItemComboGroup comboItemComboGroup = getComboItemComboGroup(comboGroup);
        
        // Vector.remove uses the entry's identity equals, so exactly the entry found above is
        // removed.
        if (comboItemComboGroup != null && comboGroups.remove(comboItemComboGroup)) {
            comboGroup.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    public synchronized void removeAllComboGroups() {
        Enumeration e = comboGroups.elements();
        while (e.hasMoreElements()) {
            ComboItemComboGroup comboItemComboGroup = (ComboItemComboGroup)e.nextElement();
            comboItemComboGroup.getComboGroup().getSerializer().removeDeleteVetoListener(this);
        }
        this.comboGroups.removeAllElements();
        updated = true;
    }
    
    /**
     * Matches on ComboGroup.equals rather than on the entry object and returns the first match, or
     * null when none matches.
     */
    public ComboItemComboGroup getComboItemComboGroup(ComboGroup comboGroup) {
        Enumeration e = comboGroups.elements();
        while (e.hasMoreElements()) {
            ComboItemComboGroup comboItemComboGroup = (ComboItemComboGroup)e.nextElement();
            if (comboItemComboGroup.comboGroup.equals(comboGroup)) {
                return comboItemComboGroup;
            }
        }
        return null;
    }

    public Enumeration getComboItemComboGroups() {
        return comboGroups.elements();
    }

    public int getComboGroupCount() {
        return comboGroups.size();
    }

    public int getItemCount(ComboGroup comboGroup) {
        ComboItemComboGroup comboItemComboGroup = getComboItemComboGroup(comboGroup);
        // A group that is not in this combo counts as 0 items.
        return comboItemComboGroup == null ? 0 : comboItemComboGroup.getItemCount();
    }

    public boolean contains(ComboGroup comboGroup) {
        return (getComboItemComboGroup(comboGroup) != null);
    }

    public int indexOf(ComboItemComboGroup comboItemComboGroup) {
        return comboGroups.indexOf(comboItemComboGroup);
    }

    public int indexOf(ComboItemComboGroup comboItemComboGroup, int index) {
        return comboGroups.indexOf(comboItemComboGroup, index);
    }

    /**
     * No index is needed because entries are unique objects; a toIndex beyond the end after
     * removal appends the entry.
     */
    public synchronized void moveTo(ComboItemComboGroup comboItemComboGroup, int toIndex) {
        if (toIndex < 0) {
            return;
        }
        
        int curIndex = indexOf(comboItemComboGroup);
        if (curIndex == -1 || curIndex == toIndex) {
            return;
        }
       
        if (comboGroups.remove(comboItemComboGroup)) {
            if (toIndex > comboGroups.size()) {
                comboGroups.addElement(comboItemComboGroup);
            }
            else {
                comboGroups.insertElementAt(comboItemComboGroup, toIndex);
            }
            updated = true;
        }
    }

    public boolean isAvailable() {
        Integer available = getAvailable();
        // No known availability counts as available; only a known value below 100 makes the combo
        // unavailable.
        if (available != null && available.intValue() < 100) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns the smallest limit set by any constrained item, or null when none has a known
     * availability. Each distinct main item's availability is rounded down to a multiple of
     * quantity*100 and then divided by its quantity. Example: available 750 with two copies gives
     * 750 % 200 = 150, then (750 - 150) / 2 = 300.
     */
    public Integer getAvailable() {
        // Holds the main items already handled, so a repeated item is counted once with its full
        // quantity.
        Vector availableMainItems = new Vector();
        
        Enumeration mainItemEnum = mainItems.elements();
        Integer minimum = null;
        while (mainItemEnum.hasMoreElements()) {
            MainItem mainItem = (MainItem)mainItemEnum.nextElement();
            if (!availableMainItems.contains(mainItem)) {
                Integer available = mainItem.getAvailable();
                int quantity = 0;
                int index = 0;
                // Counts copies by searching again just past each match; quantity is at least 1
                // because the item is in the list, so the division below is safe.
                while ((index = indexOf(mainItem, index)) != -1){
                    quantity++;
                    index++;
                }
                availableMainItems.addElement(mainItem);
                if (available != null) {
                    int remainder = available.intValue() % (quantity * 100);
                    available = new Integer((available.intValue() - remainder) / quantity);
                }
                if (minimum == null && available != null) {
                    minimum = available;
                }
                else if (available != null) {
                    minimum = new Integer(Math.min(minimum.intValue(), available.intValue()));
                }
            }
        }
        
        Enumeration comboItemComboGroupEnum = comboGroups.elements();
        while (comboItemComboGroupEnum.hasMoreElements()) {
            ComboItemComboGroup comboItemComboGroup = (ComboItemComboGroup)comboItemComboGroupEnum.nextElement();
            ComboGroup comboGroup = comboItemComboGroup.getComboGroup();
            // Only groups with exactly one main item and a positive count limit the result, and
            // the count guards the division. Example: available 500 with count 3 gives 500 % 300 =
            // 200, then (500 - 200) / 3 = 100.
            if (comboGroup.getComboGroupMainItemCount() == 1 && comboItemComboGroup.getItemCount() > 0) {
                MainItem mainItem = ((ComboGroup.ComboGroupMainItem)comboGroup.getComboGroupMainItems().nextElement()).getMainItem();
                Integer available = mainItem.getAvailable();
                if (available != null) {
                    int remainder = available.intValue() % (comboItemComboGroup.getItemCount() * 100);
                    available = new Integer((available.intValue() - remainder) / comboItemComboGroup.getItemCount());
                }
                if (minimum == null && available != null) {
                    minimum = available;
                }
                else if (available != null) {
                    minimum = new Integer(Math.min(minimum.intValue(), available.intValue()));
                }
            }
        }

        return minimum;
    }
    
    /**
     * Invalid if any listed main item is invalid, or if any group with a positive count has no
     * valid main item to choose; groups with count 0 are not checked.
     */
    public boolean isValid(Store items) {
        boolean retValue = true;
        Enumeration e = mainItems.elements();
        while (e.hasMoreElements()) {
            MainItem mainItem = (MainItem)e.nextElement();
            if (!mainItem.isValid(items)) {
                retValue = false;
                break;
            }
        }
        if (retValue) {
            e = comboGroups.elements();
            while (e.hasMoreElements()) {
                ComboItemComboGroup mapEntry = (ComboItemComboGroup)e.nextElement(); 
                if (mapEntry.getItemCount() > 0) {
                    Enumeration comboGroupMainItems = mapEntry.getComboGroup().getComboGroupMainItems();
                    boolean validItem = false;
                    while (comboGroupMainItems.hasMoreElements()) {
                        ComboGroup.ComboGroupMainItem comboGroupMainItem = (ComboGroup.ComboGroupMainItem)comboGroupMainItems.nextElement();
                        if (comboGroupMainItem.getMainItem().isValid(items)) {
                            validItem = true;
                            break;
                        }
                    }
                    if (!validItem) {
                        retValue = false;
                        break;
                    }
                }
            }
        }

        return retValue;
    }

    public String getIconPath() {
        return iconPath;
    }
    /**
     * Each media setter marks the item updated, including the calls made from read.
     */
    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
        this.updated = true;
    }

    public String getIconMimeType() {
        return iconMimeType;
    }
    public void setIconMimeType(String iconMimeType) {
        this.iconMimeType = iconMimeType;
        this.updated = true;
    }

    /**
     * Builds a new name from the combo id, the current time in milliseconds and the extension
     * after the last '.'; example: id 42 and "pic.png" give "42_<millis>.png". Returns "" when
     * path is null, empty or has no '.'.
     */
    public static String getIconFilename(ComboItem comboItem, String path) {
        String filename = "";
        
        if (path != null && path.length() > 0) {
            int index = path.lastIndexOf(".");
            if (index != -1) {
                filename = comboItem.getId() + "_" + System.currentTimeMillis() + "." + path.substring(index + 1);
            }
        }
        
        return filename;
    }
    
    /**
     * Example: "icons/42_1.png" gives "42_1.png"; a path with no '/' is returned whole, and an
     * unset path gives "".
     */
    public String getIconFilename() {
        String filename = "";
        if (iconPath != null && iconPath.length() > 0) {
            int index = iconPath.lastIndexOf("/");
            if (index == -1) {
                filename = iconPath;
            }
            else {
                filename = iconPath.substring(index + 1);
            }
        }
        
        return filename;
    }

    public long getIconLastModifiedOnServer() {
        return iconLastModifiedOnServer;
    }
    public void setIconLastModifiedOnServer(long iconLastModifiedOnServer) {
        this.iconLastModifiedOnServer = iconLastModifiedOnServer;
        this.updated = true;
    }

    public String getOloIconPath() {
        return oloIconPath;
    }
    public void setOloIconPath(String oloIconPath) {
        this.oloIconPath = oloIconPath;
        this.updated = true;
    }

    public String getOloIconMimeType() {
        return oloIconMimeType;
    }
    public void setOloIconMimeType(String oloIconMimeType) {
        this.oloIconMimeType = oloIconMimeType;
        this.updated = true;
    }

    /**
     * Same as getIconFilename(ComboItem, String) but with "_olo_" after the id, so the generated
     * names differ from icon names.
     */
    public static String getOloIconFilename(ComboItem comboItem, String path) {
        String filename = "";
        
        if (path != null && path.length() > 0) {
            int index = path.lastIndexOf(".");
            if (index != -1) {
                filename = comboItem.getId() + "_olo_" + System.currentTimeMillis() + "." + path.substring(index + 1);
            }
        }
        
        return filename;
    }
    
    /**
     * Returns the last segment of the OLO icon path by the same rules as getIconFilename().
     */
    public String getOloIconFilename() {
        String filename = "";
        if (oloIconPath != null && oloIconPath.length() > 0) {
            int index = oloIconPath.lastIndexOf("/");
            if (index == -1) {
                filename = oloIconPath;
            }
            else {
                filename = oloIconPath.substring(index + 1);
            }
        }
        
        return filename;
    }

    public long getOloIconLastModifiedOnServer() {
        return oloIconLastModifiedOnServer;
    }
    public void setOloIconLastModifiedOnServer(long oloIconLastModifiedOnServer) {
        this.oloIconLastModifiedOnServer = oloIconLastModifiedOnServer;
        this.updated = true;
    }

    public String getVideoPath() {
        return videoPath;
    }
    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        this.updated = true;
    }

    public String getVideoMimeType() {
        return videoMimeType;
    }
    public void setVideoMimeType(String videoMimeType) {
        this.videoMimeType = videoMimeType;
        this.updated = true;
    }

    /**
     * Uses the same pattern as the icon name, with no infix.
     */
    public static String getVideoFilename(ComboItem comboItem, String path) {
        String filename = "";
        
        if (path != null && path.length() > 0) {
            int index = path.lastIndexOf(".");
            if (index != -1) {
                filename = comboItem.getId() + "_" + System.currentTimeMillis() + "." + path.substring(index + 1);
            }
        }
        
        return filename;
    }
    
    /**
     * Returns the last segment of the video path by the same rules as getIconFilename().
     */
    public String getVideoFilename() {
        String filename = "";
        if (videoPath != null && videoPath.length() > 0) {
            int index = videoPath.lastIndexOf("/");
            if (index == -1) {
                filename = videoPath;
            }
            else {
                filename = videoPath.substring(index + 1);
            }
        }
        
        return filename;
    }

    public long getVideoLastModifiedOnServer() {
        return videoLastModifiedOnServer;
    }
    public void setVideoLastModifiedOnServer(long videoLastModifiedOnServer) {
        this.videoLastModifiedOnServer = videoLastModifiedOnServer;
        this.updated = true;
    }

    /**
     * Only when this combo was the one written are all entries marked serialized, which makes
     * isNew false, and their updated flags cleared; removedComboGroups is emptied for any write
     * event.
     */
    public void written(EventObject eventObject) {
        super.written(eventObject);
        if (eventObject.getSource().equals(this)) {
            Enumeration e = comboGroups.elements();
            while (e.hasMoreElements()) {
                ComboItemComboGroup comboItemComboGroup = (ComboItemComboGroup)e.nextElement();
                comboItemComboGroup.serialized = true;
                comboItemComboGroup.setUpdated(false);
            }
        }
        removedComboGroups.removeAllElements();
    }

    /**
     * Called through the veto registrations made in the add methods; throwing with a localized
     * message naming both objects blocks the deletion, and returning lets it go ahead.
     */
    public void deleting(EventObject eventObject) throws DeleteVetoException {
        Object source = eventObject.getSource();
        if (source instanceof MainItem && mainItems.contains(source)) {
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString(
                            "MAIN_ITEM_X_IS_PART_OF_COMBO_ITEM_Y",
                            new String[]{((MainItem)source).getName(), getName()}));
        }
        if (source instanceof ComboGroup && contains((ComboGroup)source)) {
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString(
                            "COMBO_GROUP_X_IS_PART_OF_COMBO_ITEM_Y",
                            new String[]{((ComboGroup)source).getName(), getName()}));
        }
    }
    
    public void deleted(EventObject eventObject) {
        // When this combo itself is deleted it drops every registration so it no longer blocks
        // deletes of the items it referred to; super.deleted runs for every event.
        if (eventObject.getSource() == this) {
            Enumeration e = mainItems.elements();
            while (e.hasMoreElements()) {
                MainItem mainItem = (MainItem)e.nextElement();
                mainItem.getSerializer().removeDeleteVetoListener(this);
            }
            mainItems.removeAllElements();
            e = comboGroups.elements();
            while (e.hasMoreElements()) {
                ComboItemComboGroup comboItemComboGroup = (ComboItemComboGroup)e.nextElement();
                comboItemComboGroup.getComboGroup().getSerializer().removeDeleteVetoListener(this);
            }
            comboGroups.removeAllElements();
        }
        super.deleted(eventObject);
    }

    /**
     * Pairs a ComboGroup with how many items to take from it, defaulting to 1; serialized records
     * whether the entry has been written and drives isNew.
     */
    public class ComboItemComboGroup extends SerializableAdapter {
        protected ComboGroup comboGroup;
        protected int itemCount;
        protected boolean serialized;

        public ComboItemComboGroup() {
            comboGroup = null;
            itemCount = 1;
            serialized = false;
        }

        public ComboItemComboGroup(ComboGroup comboGroup, int itemCount) {
            this.comboGroup = comboGroup;
            this.itemCount = itemCount;
            serialized = false;
        }

        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);

            // The group is looked up by its stored id and the "@url" copied in by the outer read.
            comboGroup = factory.get(ComboGroup.class, factory.getLong(map, "comboGroup").longValue(), factory.getString(map, "@url"));
            setItemCount(factory.getInteger(map, "itemCount"));
        }

        public Map write(MappingFactory factory, boolean fullSave) {
            Map map = super.write(factory, fullSave);
            
            // Only the group's id is stored; read looks the group up again through the factory.
            factory.put(map, "comboGroup", getComboGroup().getId());
            factory.put(map, "itemCount", getItemCount());
            
            return map;
        }

        public boolean isNew() {
            // Stays true until the owning combo's written() marks the entry serialized.
            return !serialized;
        }

        public ComboGroup getComboGroup() {
            return comboGroup;
        }

        public int getItemCount() {
            return itemCount;
        }

        protected void setItemCount(int itemCount) {
            // Only a real change marks the entry updated; the outer class changes counts through
            // add(ComboGroup, int).
            if (this.itemCount != itemCount) {
                this.itemCount = itemCount;
                this.updated = true;
            }
        }

        public boolean equals(Object obj) {
            // Identity equality makes Vector remove, indexOf and contains act on the exact entry
            // object; lookups by group go through getComboItemComboGroup.
            return this == obj;
        }
    }        
}
