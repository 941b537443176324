/*
 * A persistable loyalty promotion that holds a point value, an optional start/end date window,
 * three flags, item names mapped to quantities, and levels keyed by their point thresholds. read
 * and write convert it to and from a mapping, rebuilding items and levels from the stored entries.
 * Setters set the inherited updated flag only when a value changes; add and remove calls set it as
 * well, and isUpdated also reports edited levels. Each level keeps a parent reference, so changing
 * a level's points re-keys it in this promotion's levels map.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class LoyaltyPromotion extends SerializableAdapter implements DeleteVetoListener {
    /**
     * Keyed by trimmed item name. Because this is a TreeMap, getItems iterates names in natural
     * String order.
     */
    protected final TreeMap<String, Integer> itemQuantities = new TreeMap();
    /**
     * Keyed by each level's point threshold, so there is at most one level per point value and
     * values() iterates in ascending points; getNextLevel relies on that order.
     */
    protected final TreeMap<Integer, LoyaltyPromotionLevel> levels = new TreeMap();
    protected int points = 0;
    protected Date startDate = null;
    protected Date endDate = null;
    protected boolean repeatable = true;
    protected boolean trackingOnly = false;
    protected boolean autoEnroll = true;

    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setPoints(factory.getInteger(map, "points"));
        setStartDate(factory.getDate(map, "startDate"));
        setEndDate(factory.getDate(map, "endDate"));
        setRepeatable(factory.getBoolean(map, "repeatable"));
        setTrackingOnly(factory.getBoolean(map, "trackingOnly"));
        setAutoEnroll(factory.getBoolean(map, "autoEnroll"));
        // Stored quantities are strings, so they are parsed here. Entries are merged in through
        // add, which means items missing from the stored map are kept. A wholly absent
        // itemQuantities entry clears all items.
        if (map.get("itemQuantities") != null) {
            for (Map.Entry<String, String> e : ((Map<String, String>)map.get("itemQuantities")).entrySet()) {
                add(e.getKey(), Integer.parseInt(e.getValue()));
            }
        } else {
            removeAllItemQuantities();
        }
        if (map.get("levels") != null) {
            // The parent is set before read because read calls setPoints, which re-keys the level
            // in this promotion's map through the parent reference. add then stores the level
            // under its final points, replacing any level that already has that value.
            for (Map lvl : ((ArrayList<Map>) map.get("levels"))) {
                LoyaltyPromotionLevel level = new LoyaltyPromotionLevel();
                level.setParent(this);
                level.read(factory, lvl);
                add(level);
            }
        } else {
            removeAllItemLevels();
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean deep) {
        Map map = super.write(mappingFactory, deep);
        mappingFactory.put(map, "points", getPoints());
        mappingFactory.put(map, "startDate", getStartDate());
        mappingFactory.put(map, "endDate", getEndDate());
        mappingFactory.put(map, "repeatable", isRepeatable());
        mappingFactory.put(map, "trackingOnly", isTrackingOnly());
        mappingFactory.put(map, "autoEnroll", isAutoEnroll());
        // Empty collections are left out of the mapping, and read treats their absence as a signal
        // to clear them. Quantities are written as strings to match the parseInt in read.
        if (!itemQuantities.isEmpty()) {
            Map iq = new HashMap();
            map.put("itemQuantities", iq);
            for (Map.Entry<String, Integer> e : itemQuantities.entrySet()) {
                iq.put(e.getKey(), e.getValue().toString());
            }
        }
        if (!levels.isEmpty()) {
            ArrayList lvls = new ArrayList();
            map.put("levels", lvls);
            for (LoyaltyPromotionLevel level : levels.values()) {
                lvls.add(level.write(mappingFactory, deep));
            }
        }

        return map;
    }

    public void setPoints(int points) {
        if (this.points != points) {
            this.points = points;
            updated = true;
        }
    }

    public int getPoints() {
        return points;
    }

    public void setStartDate(Date startDate) {
        // Null-aware comparison: the value changes and updated is set only when exactly one side
        // is null, or both are non-null and unequal. Setting null over null, for example, changes
        // nothing.
        if (
            ((this.startDate == null  && startDate != null) || 
            (this.startDate != null  && startDate == null)) ||
            (this.startDate != null  && startDate != null && 
            !this.startDate.equals(startDate))
            ){
            this.startDate = startDate;
            updated = true;
        }
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setEndDate(Date endDate) {
        // Same null-aware change test as setStartDate, applied to the end date.
        if (
            ((this.endDate == null  && endDate != null) ||
            (this.endDate != null  && endDate == null)) ||
            (this.endDate != null  && endDate != null && 
            !this.endDate.equals(endDate))
            ){
            this.endDate = endDate;
            updated = true;
        }
    }
    
    public Date getEndDate() {
        return endDate;
    }

    public void setRepeatable(boolean repeatable) {
        if (this.repeatable != repeatable) {
            this.repeatable = repeatable;
            updated = true;
        }
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public void setTrackingOnly(boolean trackingOnly) {
        if (this.trackingOnly != trackingOnly) {
            this.trackingOnly = trackingOnly;
            updated = true;
        }
    }

    public boolean isTrackingOnly() {
        return trackingOnly;
    }

    public void setAutoEnroll(boolean autoEnroll) {
        if (this.autoEnroll != autoEnroll) {
            this.autoEnroll = autoEnroll;
            updated = true;
        }
    }

    public boolean isAutoEnroll() {
        return autoEnroll;
    }

    public boolean isRunning(Store store) {
        return isRunning(store, new Date());
    }

    /**
     * With neither date set, the promotion is running. Otherwise each set bound passes either by
     * timestamp or when DateUtils.isSameDay matches the date with the bound in the store's time
     * zone. For example, with only startDate set, a date slightly before it still passes if
     * isSameDay reports the same day.
     */
    public boolean isRunning(Store store, Date date) {
        return (startDate == null && endDate == null) || 
                /* is day after start date or is same day */
                (
                    (startDate == null || date.getTime() >= startDate.getTime() || DateUtils.isSameDay(store.getTimeZone(), date, startDate)) &&
                    (endDate == null || date.getTime() <= endDate.getTime() || DateUtils.isSameDay(store.getTimeZone(), date, endDate))
                );
    }

    private TreeMap<String, Integer> getItemQuantities() {
        return itemQuantities;
    }

    private void setItemQuantities(TreeMap<String, Integer> itemQuantities) {
        // A null argument is ignored rather than clearing the map. The contents are copied into
        // the existing final map, which other methods lock on.
        if (itemQuantities != null && !this.itemQuantities.equals(itemQuantities)) {
            this.itemQuantities.clear();
            this.itemQuantities.putAll(itemQuantities);
            updated = true;
        }
    }

    public boolean contains(Item item) {
        return contains(item.getName());
    }

    public boolean contains(String itemName) {
        // Names are trimmed here just as they are in add, so " Tea " and "Tea" find the same
        // entry; a null name is reported as not contained.
        return itemName == null ? false : itemQuantities.containsKey(itemName.trim());
    }

    public void add(Item item, int quantity) {
        add(item.getName(), quantity);
    }

    public boolean remove(Item item) {
        return remove(item.getName());
    }

    public void add(String itemName, int quantity) {
        synchronized (itemQuantities) {
            // put replaces any existing quantity for the same trimmed name and sets updated even
            // when the quantity is unchanged. A null name throws NullPointerException from trim.
            itemQuantities.put(itemName.trim(), quantity);
            updated = true;
        }
    }

    public boolean remove(String itemName) {
        synchronized (itemQuantities) {
            // updated is set only when an entry was actually removed, and the return value reports
            // whether that happened.
            if (itemQuantities.remove(itemName.trim()) != null) {
                updated = true;
                return true;
            }
            return false;
        }
    }

    private void removeAllItemQuantities() {
        synchronized (itemQuantities) {
            if (!itemQuantities.isEmpty()) {
                itemQuantities.clear();
                updated = true;
            }
        }
    }

    public Iterable<String> getItems() {
        // Returns the TreeMap's live key view rather than a copy, so later additions and removals
        // show through it.
        return itemQuantities.keySet();
    }

    public int getItemCount() {
        return itemQuantities.size();
    }

    public Integer getItemQuantity(String itemName) {
        // Unlike contains and remove, this lookup does not trim the name, so pass a trimmed name;
        // an unknown name returns null.
        return itemQuantities.get(itemName);
    }

    public void add(int points, String name, String description) {
        synchronized (levels) {
            // Because levels are keyed by points, a new level at an existing point value replaces
            // the old one.
            levels.put(points, new LoyaltyPromotionLevel(this, points, name, description));
            updated = true;
        }
    }

    public void add(LoyaltyPromotionLevel level) {
        synchronized (levels) {
            levels.put(level.getPoints(), level);
            updated = true;
        }
    }

    public boolean removeLevel(int points) {
        synchronized (levels) {
            if (levels.remove(points) != null) {
                updated = true;
            }
            return updated;
        }
    }

    private void removeAllItemLevels() {
        synchronized (levels) {
            if (!levels.isEmpty()) {
                levels.clear();
                updated = true;
            }
        }
    }

    public Iterable<LoyaltyPromotionLevel> getLevels() {
        return levels.values();
    }

    public int getLevelCount() {
        return levels.size();
    }

    public LoyaltyPromotionLevel getLevel(int points) {
        return levels.get(points);
    }

    /**
     * Depends on levels iterating in ascending order and returns the first level whose threshold
     * is strictly above points. For example, with levels at 100 and 250, points 100 gives the 250
     * level and points 250 gives null.
     */
    public LoyaltyPromotionLevel getNextLevel(int points) {
        LoyaltyPromotionLevel response = null;
        for (LoyaltyPromotionLevel level : levels.values()) {
            if (level.getPoints() > points) {
                response = level;
                break;
            }
        }
        return response;
    }

    @Override
    public boolean isUpdated() {
        // An edited level makes the promotion report updated even when the promotion's own flag is
        // clear.
        boolean response = super.isUpdated();
        if (!response) {
            for (LoyaltyPromotionLevel l : levels.values()) {
                if (l.isUpdated()) {
                    response = true;
                    break;
                }
            }
        }
        return response;
    }

    @Override
    public void deleting(EventObject event) throws DeleteVetoException {
    }

    @Override
    public void deleted(EventObject ev) {
        // Reacts only to its own deletion. A Date in the event data is stored as both the disabled
        // time and dateUpdated. Otherwise the object is reset with fresh timestamps and id -1.
        if (ev.getSource() == this) {
            if (ev.getData() != null && ev.getData() instanceof Date) {
                disabled = (Date)ev.getData();
                dateUpdated = (Date)ev.getData();
            } else {
                dateUpdated = dateCreated = new Date();
                id = -1;
            }
            // The pending-change flag is cleared in both branches.
            updated = false;
        }
    }
    
    /**
     * A named threshold within a promotion. Its points value doubles as its key in the parent's
     * levels map, so parent must be a LoyaltyPromotion before the points are changed.
     */
    public static class LoyaltyPromotionLevel extends SerializableAdapter implements Cloneable {
        protected int points = 0;

        public LoyaltyPromotionLevel() {
            super();
        }

        public LoyaltyPromotionLevel(LoyaltyPromotion parent, int points, String name, String description) {
            super();
            this.points = points;
            this.name = name;
            this.description = description;
            this.parent = parent;
        }

        @Override
        public void read(MappingFactory mapingFactory, Map map) throws Exception {
            super.read(mapingFactory, map);
            setPoints(mapingFactory.getInteger(map, "points"));
        }

        @Override
        public Map write(MappingFactory mappingFactory, boolean deep) {
            Map map = super.write(mappingFactory, deep);
            mappingFactory.put(map, "points", getPoints());
            return map;
        }

        public int getPoints() {
            return points;
        }

        public void setPoints(int points) {
            if (this.points != points) {
                ((LoyaltyPromotion)parent).levels.remove(Integer.valueOf(this.points), this);
                this.points = points;
                updated = true;
                ((LoyaltyPromotion)parent).levels.put(points, this);
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj.getClass().isInstance(this))) {
                return false;
            }
            LoyaltyPromotionLevel level = (LoyaltyPromotionLevel)obj;
            // Two levels are equal when their names and parents are equal; points are not
            // compared.
            return level.getName().equals(name) && level.getParent().equals(parent);
        }

        /**
         * Orders levels by upper-cased name. When two different levels have the same name,
         * hashCode breaks the tie. Levels that are equal compare as 0.
         */
        public int compareTo(Object obj) {
            int response = 0;
            if (!equals(obj)) {
                response = getName().toUpperCase().compareTo(((SerializableAdapter)obj).getName().toUpperCase());
                if (response == 0) {
                    if (hashCode() < obj.hashCode()) {
                        response = -1;
                    } else if (hashCode() != obj.hashCode()) {
                        response = 1;
                    }
                }
            }
            return response;
        }
        
    }
}
