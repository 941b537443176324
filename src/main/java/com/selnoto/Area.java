package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.layout.AreaLocation;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * An area holding a layout of locations.
 */
public class Area extends SerializableAdapter {
    /**
     * Locations of the area
     */
    protected final Vector<AreaLocation> locations = new Vector<AreaLocation>();

    /**
     * Null means no colour is set. The getter then reports -1, so an unset colour looks the same
     * as a stored -1.
     */
    protected Integer               RGBBackgroundColor          = null;
    
    /**
     * Locations added since the area was last saved
     */
    protected final Vector<AreaLocation> addedLocations = new Vector<AreaLocation>();

    /**
     * Locations to remove when saving the area to the DB.
     */
    protected final Vector<AreaLocation> removedLocations = new Vector<AreaLocation>();

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        // Locations are listed by id as strings. Locations that are missing from the list are
        // removed and deleted through the factory. A missing key counts as an empty list, so it
        // removes all of them.
        super.read(mappingFactory, map);
        setRGBBackgroundColor(mappingFactory.getInteger(map, "rgbBackgroundColor"));
        Object o = map.get("locations");
        List l = o == null ? new ArrayList() : (List)map.get("locations");
        List<AreaLocation> rmList = new ArrayList();
        for(AreaLocation i: getLocations()) {
            if(!l.contains(Long.toString(i.getId()))) {
                rmList.add(i);
            }
        }
        
        for(AreaLocation i: rmList) {
            remove(i);
            mappingFactory.delete(i);
        }
        
        // Every listed location is removed and then re-added, so the order follows the list. An
        // existing location ends up in neither the added nor the removed list, because add takes
        // it back out of removedLocations. Only a new location is recorded as added.
        for(Object id: l) {
            AreaLocation i = mappingFactory.get(AreaLocation.class, (String)id, mappingFactory.getString(map, "@url"));
            remove(i);
            add(i);
        }
    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean deep) {
        return write(mappingFactory, deep, false);
    }

    /**
     * onTheFly embeds each location's full map. Otherwise only the string ids that read expects
     * are written. With no locations the key is omitted entirely.
     */
    public Map write(MappingFactory mappingFactory, boolean deep, boolean onTheFly) {
        Map map = super.write(mappingFactory, deep);
        mappingFactory.put(map, "rgbBackgroundColor", getRGBBackgroundColor());
        if(!locations.isEmpty()) {
            if(onTheFly) {
                List l = new ArrayList();
                map.put("locations", l);
                for(AreaLocation i: locations) {
                    l.add(i.write(mappingFactory, onTheFly));
                }
            } else {
                List l = new ArrayList();
                map.put("locations", l);
                for(AreaLocation i: locations) {
                    l.add(Long.toString(i.getId()));
                }
            }
        }
        return map;
    }

    public void setRGBBackgroundColor(Integer rgb) {
        // The area is marked updated only on a real change, and null counts as a value.
        if((RGBBackgroundColor == null && rgb != null) || (RGBBackgroundColor != null && rgb == null) || (RGBBackgroundColor != null && rgb != null && !RGBBackgroundColor.equals(rgb))) {
            RGBBackgroundColor = rgb;
            updated = true;
        }
    }

    public int getRGBBackgroundColor() {
        return RGBBackgroundColor == null ? -1 : RGBBackgroundColor;
    }

    /**
     * Removed locations.
     * @return locations to remove when saving the area to the DB.
     */
    public Iterable<AreaLocation> getRemovedLocations() {
        return removedLocations;
    }

    /**
     * Check if given location was added since the area was last saved.
     */
    public boolean isNew(AreaLocation location) {
        return addedLocations.contains(location);
    }
        
    /**
     * Returns true if the location occurs in the area.
     *
     * @param location location to find.
     * @return true if the location occurs in the area.
     */
    public boolean contains(AreaLocation location) {
        return this.locations.contains(location);
    }

    /**
     * Return the underlying vector of locations directly.
     *
     * @return the underlying vector of locations directly
     */
    public Vector<AreaLocation> getLocationsVector() {
        // Changes made through this vector bypass the added and removed tracking and the updated
        // flag.
        return this.locations;
    }

    /**
     * Return the count of locations.
     *
     * @return the count of locations
     * @see #add
     * @see #remove
     * @see #removeAllLocations
     */
    public int getLocationCount() {
        return locations.size();
    }

    /**
     * Return an iterator that iterates over the locations of the area.
     *
     * @return the iterator
     */
    public Iterable<AreaLocation> getLocations() {
        return locations;
    }

    /**
     * Set all the locations for the area
     *
     * @param locations the locations
     */
    protected void setLocations(Iterable<AreaLocation> locations) {
        removeAllLocations();
        for(AreaLocation i: locations) {
            add(i);
        }
    }

    /**
     * Return the location at index.
     *
     * @return location at index
     */
    public AreaLocation getLocationAt(int index) {
        return (AreaLocation) locations.elementAt(index);
    }
    
    /**
     * Add location.
     *
     * @param location location to add
     * @see #getLocationCount
     * @see #removeAllLocations
     * @see #remove
     */
    public synchronized void add(AreaLocation location) {
        // Null and duplicate locations are ignored. A location that was removed and is added back
        // before saving is simply no longer pending removal.
        if(location != null && !locations.contains(location)) {
            locations.addElement(location);
            //In case we were removed and added again
            if(!removedLocations.remove(location)) {
                addedLocations.addElement(location);
            }
            updated = true;
        }
    }

    /**
     * Remove location.
     *
     * @param location location to remove
     * @see #add
     * @see #removeAllLocations
     * @see #getLocationCount
     */
    public synchronized void remove(AreaLocation location) {
        // Nothing happens if the location is absent. A location added since the last save is only
        // dropped from the added list, and it still lands in the removed list.
        if(locations.remove(location)) {
            removedLocations.addElement(location);
            addedLocations.remove(location);
            updated = true;
        }
    }

    /**
     * Convenience function to reset all locations.
     *
     * @see #remove
     * @see #add
     * @see #getLocationCount
     */
    public synchronized void removeAllLocations() {
        // Every current location becomes pending removal, including ones never saved.
        removedLocations.addAll(locations);
        addedLocations.removeAllElements();
        locations.removeAllElements();
        updated = true;
    }

    /**
     * {@code indexOf}
     * @param x location to find
     */
    public int indexOf(AreaLocation x) {
        return locations.indexOf(x);
    }

    /**
     * {@code indexOf}
     * @param x x
     * @param index index
     */
    public int indexOf(AreaLocation x, int index) {
        return locations.indexOf(x, index);
    }

    /**
     * Move the location to the given index
     * @param why location to move
     * @param newIndex target index
     */
    public synchronized void moveTo(AreaLocation why, int newIndex) {
        // A negative index is ignored. An index past the end appends. For example, with three
        // locations, moving the first to index 5 makes it last. A move sets updated but is not
        // tracked as an add or a remove.
        if(newIndex >= 0) {
            int index = indexOf(why);
            if(index != -1 && index != newIndex) {
                if(locations.remove(why)) {
                    if(newIndex > locations.size()) {
                        locations.addElement(why);
                    } else {
                        locations.insertElementAt(why, newIndex);
                    }
                    updated = true;
                }
            }
        }
    }

    /**
     * Method to check if the Area has it's layout. 
     */
    public boolean hasLayout() {
        return locations.size() > 0;
    }

    @Override
    public void written(EventObject eo) {
        Object o = eo.getSource();
        super.written(eo);
        // The pending lists are cleared only when the written event is for this area itself.
        if(o.equals(this)) {
            addedLocations.removeAllElements();
            removedLocations.removeAllElements();
        }
    }

    @Override
    public void deleted(EventObject eo) {
        if(eo.getSource() == this) {
            // A Date payload disables the area at that time and keeps its id. Any other payload
            // resets the id to -1 and restarts both timestamps. In both cases updated is cleared.
            if(eo.getData() != null && eo.getData() instanceof Date) {
                disabled = (Date)eo.getData();
                dateUpdated = (Date)eo.getData();
            } else {
                id = -1;
                dateCreated = dateUpdated = new Date();
            }
            updated = false;
        }
    }
}
