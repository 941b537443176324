/*
 * Builds a tree of section snapshots recursively from a com.selnoto.Section, passing the same
 * parent flag to each child, and converts the tree to and from nested Maps. Both colour values
 * come from store parameters reached through Manager.getStore(), not from the store argument, and
 * are read again for every node. read rebuilds child sections and items through factory.create.
 * write emits them only when non-empty, with each child writing itself using the same recurse
 * flag.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * UI snapshot of a com.selnoto.Section tree: id, name, shared colours, child sections and, when
 * built with parent set, the items.
 */
public class Section extends MappableAdapter {

    protected long id;
    protected String name;
    protected String fontColor;
    protected String backgroundColor;
    /**
     * The constructor leaves these null when the source has no children or items, and never sets
     * them to an empty list.
     */
    protected List<Section> sections;
    protected List<Item> items;

    public Section() {
        // empty
    }
    /**
     * The two-argument form passes false, so no items are collected at any level.
     */
    public Section(Store store, com.selnoto.Section section) {
        this(store, section, false);
    }

    public Section(Store store, com.selnoto.Section section, boolean parent) {
        this.id = section.getId();
        this.name = section.getName();
        // Colours come from the global Manager store, not the store argument passed in.
        fontColor = Manager.getStore().getParam("SECTION_FONT_COLOR");
        backgroundColor = Manager.getStore().getParam("SECTION_BUTTON_COLOR");
        if (section.getSectionCount() > 0) {
            // stream and sections name the same new list, so children added through the raw List
            // land in the field.
            List stream = sections = new ArrayList<Section>();
            for (com.selnoto.Section child : section.getSections()) {
                // parent is passed down, so with parent true items are gathered at every depth of
                // the tree.
                stream.add(new Section(store, child, parent));
            }
        }
        if (parent && section.getItemCount() > 0) {
            List stream = items = new ArrayList<Item>();
            for (com.selnoto.Item item : section.getItemsVector()) {
                // Each Item is built with false as its third argument, whatever parent is.
                stream.add(new Item(store, item, false));
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void read(MappingFactory factory, Map data) throws Exception {
        super.read(factory, data);
        setId(factory.getLong(data, "id"));
        setName(factory.getString(data, "name"));
        setFontColor(factory.getString(data, "fontColor"));
        setBackgroundColor(factory.getString(data, "backgroundColor"));
        if (data.get("sections") != null) {
            List<Section> stream = new ArrayList<Section>();
            // The value is cast to a List of Map, so a non-map element throws ClassCastException
            // while iterating.
            for (Map field : (List<Map>) data.get("sections")) {
                stream.add(factory.create(Section.class, field));
            }
            // setSections is called only when the key is present; an absent key keeps the earlier
            // value.
            setSections(stream);
        }
        if (data.get("items") != null) {
            List<Item> stream = new ArrayList<Item>();
            for (Map field : (List<Map>) data.get("items")) {
                stream.add(factory.create(Item.class, field));
            }
            setItems(stream);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean recurse) {
        Map out = super.write(factory, recurse);
        factory.put(out, "id", getId());
        factory.put(out, "name", getName());
        factory.put(out, "fontColor", getFontColor());
        factory.put(out, "backgroundColor", getBackgroundColor());
        // An empty list is not written, and read then leaves the field unchanged rather than
        // empty.
        if (sections != null && !sections.isEmpty()) {
            List<Map> stream = new ArrayList<Map>();
            out.put("sections", stream);
            for (Section section : sections) {
                stream.add(section.write(factory, recurse));
            }
        }
        if (items != null && !items.isEmpty()) {
            List<Map> stream = new ArrayList<Map>();
            out.put("items", stream);
            for (Item item : items) {
                // Items write themselves with the same recurse flag as the sections above.
                stream.add(item.write(factory, recurse));
            }
        }
        return out;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * @return the sections
     */
    public List<Section> getSections() {
        return sections;
    }

    /**
     * @param sections the sections to set
     */
    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    /**
     * @return the items
     */
    public List<Item> getItems() {
        return items;
    }

    /**
     * @param items the items to set
     */
    public void setItems(List<Item> items) {
        this.items = items;
    }
}
