/*
 * Holds a display copy of a menu (its id, name, hex colour strings, icon path and nested
 * sections), either converted from a com.selnoto.Menu by the constructors or rebuilt from a map by
 * read(). write() emits the keys read() consumes and nests each Section's own map under
 * "sections". A written map therefore reads back into an equivalent menu, except that an empty
 * section list comes back as null. Converting consults the Manager's store and terminal for
 * default colours and for the icon choice.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * UI-side copy of a menu, built from a com.selnoto.Menu or read from a map. The keys written by
 * write() are the same keys read() expects.
 */
public class Menu extends MappableAdapter {
    protected long id;
    protected String name;
    protected String fontColor;
    protected String backgroundColor;
    protected String iconUrl;
    /**
     * Null when the source menu had no sections or the map carried no "sections" key; write()
     * treats null and empty alike and omits the key.
     */
    protected List<Section> sections;

    public Menu() {
    }

    public Menu(final Store store, final com.selnoto.Menu menu) {
        // Shorthand for a non-full conversion; the full flag is handed unchanged to every Section
        // constructor.
        this(store, menu, false);
    }

    public Menu(final Store store, final com.selnoto.Menu menu, final boolean full) {
        id = menu.getId();
        name = menu.getName();
        // Integer.toHexString drops leading zeros, so 255 gives "ff", which is then handed to
        // Formatter.lpad with '0' and 6. Without a stored colour, the store's MENU_FONT_COLOR
        // parameter is used as it stands.
        fontColor = menu.hasFontColor() ? Formatter.lpad(Integer.toHexString(menu.getFontColor()), '0', 6) : Manager.getStore().getParam("MENU_FONT_COLOR");
        backgroundColor = menu.hasBackgroundColor() ? Formatter.lpad(Integer.toHexString(menu.getBackgroundColor()), '0', 6) : Manager.getStore().getParam("MENU_BUTTON_COLOR");
        // Kiosk terminals prefer the OLO icon path. If it is null, or the terminal is not a kiosk,
        // the regular icon path is used, and with neither set iconUrl stays null.
        if (Manager.getTerminal().isKiosk() && menu.getOloIconPath() != null) {
            iconUrl = "./icons/" + menu.getOloIconPath();
        } else if (menu.getIconPath() != null) {
            iconUrl = "./icons/" + menu.getIconPath();
        }
        // Sections are built only for a non-zero count, so a menu without sections keeps sections
        // null rather than holding an empty list.
        if (menu.getSectionCount() > 0) {
            sections = new ArrayList<Section>();
            for (final com.selnoto.Section section : menu.getSections()) {
                sections.add(new Section(store, section, full));
            }
        }
    }

    @Override
    public void read(final MappingFactory factory, final Map map) throws Exception {
        super.read(factory, map);
        setId(factory.getLong(map, "id"));
        setName(factory.getString(map, "name"));
        setFontColor(factory.getString(map, "fontColor"));
        setBackgroundColor(factory.getString(map, "backgroundColor"));
        setIconUrl(factory.getString(map, "iconUrl"));
        // When the key is absent, the current sections value is left untouched. Each element must
        // be a Map or the cast throws ClassCastException.
        if (map.get("sections") != null) {
            final List<Section> sectionList = new ArrayList<Section>();
            final List sectionsIN = (List) map.get("sections");
            for (final Object sectionIN : sectionsIN) {
                final Section section = factory.create(Section.class, (Map) sectionIN);
                sectionList.add(section);
            }
            setSections(sectionList);
        }
    }

    @Override
    public Map write(final MappingFactory factory, final boolean identifyOwner) {
        final Map map = super.write(factory, identifyOwner);
        factory.put(map, "id", getId());
        factory.put(map, "name", getName());
        factory.put(map, "fontColor", getFontColor());
        factory.put(map, "backgroundColor", getBackgroundColor());
        factory.put(map, "iconUrl", getIconUrl());
        if (sections != null && !sections.isEmpty()) {
            final List list = new ArrayList();
            map.put("sections", list);
            for (final Section section : sections) {
                list.add(section.write(factory, identifyOwner));
            }
        }
        return map;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(final String fontColor) {
        this.fontColor = fontColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(final String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(final String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public List<Section> getSections() {
        return sections;
    }

    public void setSections(final List<Section> sections) {
        this.sections = sections;
    }
}
