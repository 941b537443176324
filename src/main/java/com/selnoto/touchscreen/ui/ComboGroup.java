/*
 * Describes a combo group for the screens with its id, name, the number of items the combo takes,
 * and its list of `Item`. It is built either from the domain group plus a store and a count, or by
 * `read` from a map. Items travel as a list of child maps: `write` asks each `Item` to write
 * itself, and `read` rebuilds each one with `factory.create`.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Store;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * A combo group offered in a combo item: its items and how many of them the combo takes.
 */
public class ComboGroup extends MappableAdapter {
    /**
     * The id is a wrapper type, so it can be null when the map has no id.
     */
    protected Long id;
    protected String name;
    protected Integer itemCount;
    protected List<Item> items;

    public ComboGroup() {
    }

    /**
     * The item count comes from the caller, not from `comboGroup`. Each main item is wrapped in a
     * new `Item` built with the store, in the order the enumeration yields them.
     */
    public ComboGroup(Store store, com.selnoto.ComboGroup comboGroup, int itemCount) {
        this.id = comboGroup.getId();
        this.name = comboGroup.getName();
        this.itemCount = itemCount;
        this.items = new ArrayList<Item>();
        for (Enumeration e = comboGroup.getComboGroupMainItems() ; e.hasMoreElements() ;) {
            com.selnoto.ComboGroup.ComboGroupMainItem comboGroupMainItem = (com.selnoto.ComboGroup.ComboGroupMainItem)e.nextElement();
            items.add(new Item(store, comboGroupMainItem.getMainItem()));
        }
    }

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getLong(map, "id"));
        setName(factory.getString(map, "name"));
        setItemCount(factory.getInteger(map, "itemCount"));
        // When the key is absent the field is left as it was, which is null on a fresh instance.
        if (map.get("items") != null) {
            List<Item> items = new ArrayList<Item>();
            // Every element must be a `Map`; any other element type fails the cast at runtime.
            for (Map child : (List<Map>)map.get("items")) {
                items.add(factory.create(Item.class, child));
            }
            setItems(items);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean children) {
        Map map = super.write(factory, children);
        factory.put(map, "id", getId());
        factory.put(map, "name", getName());
        factory.put(map, "itemCount", getItemCount());
        // An empty list is skipped like a null one, so no `items` key is written. For example,
        // `items = []` writes no key, and reading that map back leaves `items` null.
        if (items != null && !items.isEmpty()) {
            List<Map> list = new ArrayList<Map>();
            // The list is put into the map before it is filled; it is the same object, so the
            // children added afterwards still appear in the map.
            map.put("items", list);
            for (Item child : getItems()) {
                list.add(child.write(factory, children));
            }
        }
        return map;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getItemCount() {
        return itemCount;
    }

    public void setItemCount(Integer itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * Returns the stored list itself, so changes made by callers alter this group's items.
     */
    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }
}
