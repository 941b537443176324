/*
 * Builds a flat search-result record for a menu item, and maps it to and from a Map. The record
 * holds the ids of the item, its menu and its section, their names, the price and an optional
 * barcode. The main constructor looks up the item's menu in the Store and then the item's section
 * in that menu. It blanks the section when the menu has exactly one section and that section is
 * the one found, so single-section menus report no section. read and write handle all eight keys
 * on every call.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.MainItem;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Store;

import java.util.Map;

public class SearchItem extends MappableAdapter {
    protected long id;
    protected long menuId;
    /**
     * A Long rather than a long so it can be null, as set by the constructor for single-section
     * menus.
     */
    protected Long sectionId;
    protected String name;
    protected String menu;
    protected String section;
    protected long price;
    protected String barCode;
    
    public SearchItem() {
        // empty
    }
    public SearchItem(Store store, MainItem item) {
        // Delegates with a null barcode.
        this(store, item, null);
    }
    
    public SearchItem(Store store, MainItem item, String barcode) {
        // The store's menu is cast to the touchscreen Menu type, so a different runtime type
        // throws ClassCastException. A null menu or section makes the following calls throw
        // NullPointerException.
        com.selnoto.touchscreen.Menu menu = (com.selnoto.touchscreen.Menu)store.getMenu(item);
        com.selnoto.touchscreen.Section section = (com.selnoto.touchscreen.Section)menu.getSection(item);
        id = item.getId();
        menuId = menu.getId();
        sectionId = section.getId();
        name = item.getName();
        this.menu = menu.getName();
        this.section = section.getName();
        price = item.getPrice();
        this.barCode = barcode;
        
        // For example, a menu whose only section "Mains" holds the item gives sectionId null and
        // section null, while a menu with two sections keeps both set.
        if (menu.getSectionCount() == 1) {
            // The check compares by reference with ==, so the section is cleared only when the
            // lone section is the very object the menu returned.
            if (menu.getSections().iterator().next() == section) {
                sectionId = null;
                this.section = null;
            }
        }
    }
    
    @Override
    public void read(MappingFactory factory, Map data) throws Exception {
        super.read(factory, data);
        setId(factory.getLong(data, "id"));
        setMenuId(factory.getLong(data, "menuId"));
        // sectionId is read as a Long and may stay null; id, menuId and price go into primitive
        // long setters.
        setSectionId(factory.getLong(data, "sectionId"));
        setName(factory.getString(data, "name"));
        setMenu(factory.getString(data, "menu"));
        setSection(factory.getString(data, "section"));
        setPrice(factory.getLong(data, "price"));
        setBarCode(factory.getString(data, "barCode"));
    }

    @Override
    public Map write(MappingFactory factory, boolean recurse) {     
        Map out = super.write(factory, recurse);
        factory.put(out, "id", getId());
        factory.put(out, "menuId", getMenuId());
        factory.put(out, "sectionId", getSectionId());
        factory.put(out, "name", getName());
        factory.put(out, "menu", getMenu());
        factory.put(out, "section", getSection());
        factory.put(out, "price", getPrice());
        // The barcode is written even when null, for example for items built through the
        // two-argument constructor.
        factory.put(out, "barCode", getBarCode());
        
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
     * @return the menuId
     */
    public long getMenuId() {
        return menuId;
    }

    /**
     * @param menuId the menuId to set
     */
    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    /**
     * @return the sectionId
     */
    public Long getSectionId() {
        return sectionId;
    }

    /**
     * @param sectionId the sectionId to set
     */
    public void setSectionId(Long sectionId) {
        this.sectionId = sectionId;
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

    /**
     * @return the menu
     */
    public String getMenu() {
        return menu;
    }

    /**
     * @param menu the menu to set
     */
    public void setMenu(String menu) {
        this.menu = menu;
    }

    /**
     * @return the section
     */
    public String getSection() {
        return section;
    }

    /**
     * @param section the section to set
     */
    public void setSection(String section) {
        this.section = section;
    }

    /**
     * @return the price
     */
    public long getPrice() {
        return price;
    }

    /**
     * @param price the price to set
     */
    public void setPrice(long price) {
        this.price = price;
    }

    /**
     * @return the barCode
     */
    public String getBarCode() {
        return barCode;
    }

    /**
     * @param barCode the barCode to set
     */
    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }
}
