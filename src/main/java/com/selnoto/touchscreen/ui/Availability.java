/*
 * Carries two sorted sets of availability items, one for items not available and one for available
 * ones, and maps each to and from a list of maps under its own key. The TreeSet keeps items in
 * name order and treats equal names as one item, keeping the first and dropping later ones.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class Availability extends MappableAdapter {
    public TreeSet<AvailabilityItem> notAvailable = new TreeSet<AvailabilityItem>();
    public TreeSet<AvailabilityItem> availability = new TreeSet<AvailabilityItem>();
    
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        if (map.get("notAvailable") != null) {
            // Items are added to whatever the set already holds; an absent key clears the set
            // instead.
            for (Map item : (List<Map>) map.get("notAvailable")) {
                notAvailable.add((AvailabilityItem)factory.create(AvailabilityItem.class, item));
            }
        } else {
            notAvailable.clear();
        }
        if (map.get("availability") != null) {
            for (Map item : (List<Map>) map.get("availability")) {
                availability.add((AvailabilityItem)factory.create(AvailabilityItem.class, item));
            }
        } else {
            availability.clear();
        }
    }
    
    @Override
    public Map write(MappingFactory factory, boolean details) {
        Map map = super.write(factory, details);
        // An empty set is left out of the map, and read turns that absence back into an empty set.
        if (notAvailable.isEmpty() == false) {
            ArrayList<Map> list = new ArrayList<>();
            for(AvailabilityItem mappable : notAvailable) {
                list.add(mappable.write(factory, details));
            }
            map.put("notAvailable", list);
        }
        
        if (availability.isEmpty() == false) {
            ArrayList<Map> list = new ArrayList<>();
            for(AvailabilityItem mappable : availability) {
                list.add(mappable.write(factory, details));
            }
            map.put("availability", list);
        }
        
        return map;
    }
}
