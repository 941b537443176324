/*
 * Brings a menu section in line with a map from the server. Child items and subsections that are
 * missing from the map are detached and, when their serializers allow it, deleted together with
 * what hangs off them. Listed subsections are updated in place or created and added, and each
 * inherits the parent's "@url". The base class reads the section's own fields last.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.Item;
import com.selnoto.db.MappingFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class Section extends com.selnoto.Section {

    protected Section(long id) {
        this.id = id;
    }

    @Override
    public void read(MappingFactory mappingFactory, Map map) throws Exception {
        // Item ids arrive as strings, so each local id is converted before the lookup; with no
        // "items" entry, every item is removed.
        List<String> lst = map.get("items") == null ? new ArrayList<>() : (List)map.get("items");
        ArrayList<Item> toRemove = new ArrayList<>();
        // Removals are collected first and applied after the enumeration, so the items are not
        // changed while they are being iterated.
        for (Enumeration<Item> en = getItems(); en.hasMoreElements();) {
            Item d = en.nextElement();
            if (!lst.contains(Long.toString(d.getId()))) {
                toRemove.add(d);
            }
        }
        
        for (Item d : toRemove) {
            remove(d);
            // An item that may not be deleted is only detached from this section. A deletable one
            // also loses its default sides and taxes, and then the item and its recipe are
            // deleted.
            if (d.getSerializer(Factory.getInstance()).isDeletable()) {
                com.selnoto.Recipe r = d.getRecipe();
                if (d instanceof MainItem) {
                    Store.removeDefaultSides((MainItem)d);
                    Store.removeTaxes((MainItem)d);
                }
                try {
                    d.getSerializer(Factory.getInstance()).delete();
                    if (r != null) {
                        r.getSerializer(Factory.getInstance()).delete();
                    }
                } catch (Exception e) {
                }
            } 
        }
        
        ArrayList<Long> listSections = new ArrayList<>();
        List<Map> sectionData = map.get("sections") == null ? new ArrayList<>() : (List)map.get("sections");
        ArrayList<com.selnoto.Section> sectionsToRemove = new ArrayList<>();
        for (Map data : sectionData) {
            // The child map gets the parent's "@url" before create or read uses it.
            Section d = mappingFactory.get(Section.class, (String)data.get("id"));
            mappingFactory.put(data, "@url", mappingFactory.getString(map, "@url"));
            // An unknown id creates a new section, and a known one recurses into read, so nested
            // sections are synced to any depth.
            if (d == null) {
                d = mappingFactory.create(Section.class, data);
                add(d);
            } else {
                d.read(mappingFactory, data);
            }
            listSections.add(d.getId());
        }

        // As with the items, removal happens in a second pass after this scan.
        for (com.selnoto.Section d :  sections) {
           if (!listSections.contains(d.getId())) {
               sectionsToRemove.add(d);
           }
        }
       
        for (com.selnoto.Section d :  sectionsToRemove) {
            remove(d);
            // A deletable subsection has its items and subsections removed through the store
            // before its own delete; a failed delete is logged.
            if (d.getSerializer(Factory.getInstance()).isDeletable()) {
                Store.removeItems((Section)d);
                Store.removeSections((Section)d);
                 try {
                     d.getSerializer(Factory.getInstance()).delete();
                 } catch (Exception ex) {
                     Log.e(ex);
                 }
            }
        }
        super.read(mappingFactory, map);
    }
    
    @Override
    public String toString() {
        return name;
    }
}
