/*
 * Holds one summarized kitchen item and converts it to and from MappingFactory maps. The item has
 * a name, a total quantity, and optional maps giving a quantity per preparation and per
 * multiplier. The constructor turns each preparation key into its announcer name. Inside both
 * sub-maps, write stores each quantity as a string, and read parses each one back with
 * Integer.parseInt, so the two methods must keep that string form in step.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class KVDSummaryItem extends MappableAdapter {
    protected String name;
    protected int quantity;
    protected Map<String, Integer> preparationQuantities;
    protected Map<String, Integer> multiplierQuantities;

    /**
     * A null or empty map leaves the matching field null, not empty. Because keys become announcer
     * names, two preparations that share a name collapse into one entry, and the one that comes
     * later in the TreeMap's key order wins.
     */
    public KVDSummaryItem(String name, int quantity, TreeMap<com.selnoto.Preparation, Integer> preparations2, TreeMap<String, Integer> multipliers) {
        this.name = name;
        this.quantity = quantity;
        if(preparations2 != null && !preparations2.isEmpty() ) {
            preparationQuantities = new HashMap<String, Integer>();
            for (Map.Entry<com.selnoto.Preparation, Integer> prepEntry : preparations2.entrySet()) {
                preparationQuantities.put(prepEntry.getKey().getAnnouncerName(), prepEntry.getValue());
            }
        }
        if(multipliers != null && !multipliers.isEmpty() ) {
            multiplierQuantities = new HashMap<String, Integer>();
            // Entries are copied into a new HashMap, so later changes to the caller's TreeMap do
            // not reach this item.
            for (Map.Entry<String, Integer> prepEntry : multipliers.entrySet()) {
                multiplierQuantities.put(prepEntry.getKey(), prepEntry.getValue());
            }
        }
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        super.read(mappingFactory, map);
        setName(mappingFactory.getString(map, "name"));
        setQuantity(mappingFactory.getInteger(map, "quantity"));
        // Each value must be a string holding a decimal integer; e.g. "4" becomes 4. A value that
        // is not a string, or not numeric, makes read throw.
        if( map.get("preparationQuantities") != null) {
            preparationQuantities = new HashMap();
            for (Object o : ((Map) map.get("preparationQuantities")).entrySet()) {
                Map.Entry e = (Map.Entry) o;
                ((Map) preparationQuantities).put(e.getKey(), Integer.parseInt((String) e.getValue()));
            }
        }
        // As with preparations, an absent key leaves the current map unchanged.
        if( map.get("multiplierQuantities") != null) {
            multiplierQuantities = new HashMap();
            for (Object o : ((Map) map.get("multiplierQuantities")).entrySet()) {
                Map.Entry e = (Map.Entry) o;
                ((Map) multiplierQuantities).put(e.getKey(), Integer.parseInt((String) e.getValue()));
            }
        }

    }

    @Override
    public Map write(MappingFactory mappingFactory, boolean b) {
        Map map = super.write(mappingFactory, b);
        mappingFactory.put(map, "name", getName());
        mappingFactory.put(map, "quantity", getQuantity());
        // Empty maps are left out, and each Integer is written as its string form, e.g. 4 as "4",
        // to match the parse in read.
        if( preparationQuantities != null  && !preparationQuantities.isEmpty()) {
            Map prep = new HashMap();
            map.put("preparationQuantities", prep);
            for (Map.Entry e : preparationQuantities.entrySet()) {
                prep.put(e.getKey(), ((Integer)e.getValue()).toString());
            }
        }
        if( multiplierQuantities != null  && !multiplierQuantities.isEmpty()) {
            Map mod = new HashMap();
            map.put("multiplierQuantities", mod);
            for (Object e : multiplierQuantities.entrySet()) {
                mod.put(((Map.Entry)e).getKey(), ((Integer)((Map.Entry)e).getValue()).toString());
            }
        }
        return map;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Map<String, Integer> getPreparationQuantities() {
        return preparationQuantities;
    }

    public void setPreparationQuantities(Map<String, Integer> preparationQuantities) {
        this.preparationQuantities = preparationQuantities;
    }

    public Map<String, Integer> getMultiplierQuantities() {
        return multiplierQuantities;
    }

    public void setMultiplierQuantities(Map<String, Integer> multiplierQuantities) {
        this.multiplierQuantities = multiplierQuantities;
    }
}
