/*
 * Converts a menu item from the store model into a flat, map-serializable record for the
 * touchscreen UI, covering its display name, colors, icon, price, prompts, availability and
 * validity. The three-argument constructor reads everything from the source item, and when asked
 * for children it also records the item's menu, its type string and a tree of nested entries. A
 * combo holds its main items and combo groups, and a main item holds the side items of its parent
 * menu. Preparation groups come from the recipe, and outside kiosk mode the store's other groups
 * are added. read and write move the same fields, including the nested lists, to and from a map.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.MainItem;
import com.selnoto.SideItem;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.ComboItem;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Boxed fields such as menu, recipe, sideCount and available stay null when the source has no
 * value. The list fields stay null rather than empty when there are no entries.
 */
public class Item extends MappableAdapter {    

    protected long id;
    protected String name;
    protected String description;
    protected String type;    
    protected Long menu;
    protected Long recipe;
    protected String fontColor;
    protected String backgroundColor;
    protected String iconUrl;
    protected String barCode;
    protected long price;
    protected Integer sideCount;
    
    /**
     * Holds whole units once the constructor has converted it from hundredths, or null when the
     * source item reports no availability.
     */
    protected Integer available;
    
    protected boolean valid;
    protected boolean promptForName;
    protected boolean promptForPrice;
    protected boolean promptForQuantity;
    protected boolean useScale;
    
    /**
     * Filled only when children are requested. A combo gets its main items here and a main item
     * gets its menu's side items, so the nesting can go several levels deep.
     */
    protected List<Item> items;
    protected List<ComboGroup> comboGroups;
    protected List<PreparationGroup> preparationGroups;

    /**
     * Leaves every field at its default (nulls, zero and false) so that read can fill the instance
     * from a map.
     */
    public Item() {
        
    }

    /**
     * Builds the full subtree by passing children as true.
     */
    public Item(Store store, com.selnoto.Item item) {
        this(store, item, true);
    }

    /**
     * Copies the scalar fields first, then picks the icon and converts availability. The
     * descriptive and nested fields are filled only when children is true, and children is passed
     * unchanged to every nested Item.
     */
    public Item(Store store, com.selnoto.Item item, boolean children) {
        this.id = item.getId();
        this.recipe = item.getRecipe() == null ? null : item.getRecipe().getId();

        // Colors become six hex digits: a font color of 255 gives "ff", which is padded to
        // "0000ff". Without an item color, the store parameter is used as given.
        this.fontColor = item.hasFontColor() ? Formatter.lpad(Integer.toHexString(item.getFontColor()), '0', 6) : Manager.getStore().getParam("ITEM_FONT_COLOR");
        this.backgroundColor = item.hasBackgroundColor() ? Formatter.lpad(Integer.toHexString(item.getBackgroundColor()), '0', 6) : Manager.getStore().getParam("ITEM_BUTTON_COLOR");
        this.barCode = item.getRecipe() == null ? null : item.getRecipe().getBarCode();
        this.price = item.getPrice();
        this.promptForName = item.promptForName();
        this.promptForPrice = item.promptForPrice();
        this.promptForQuantity = item.promptForQuantity();
        this.useScale = item.useScale();
        // A kiosk shows the item's online-ordering name when one exists, and every other terminal
        // uses the regular name.
        if(Manager.getTerminal().isKiosk() && item.getOloName() != null){
            this.name = item.getOloName();
        }else{
            this.name = item.getName();
        }

        // A kiosk prefers the online-ordering icon when its size is positive and otherwise falls
        // back to the regular icon. If neither size is positive, iconUrl stays null.
        if (item instanceof ComboItem) {
            ComboItem comboItem = (ComboItem)item;
            if (Manager.getTerminal().isKiosk() && comboItem.getOloIconSize() > 0){
                this.iconUrl = comboItem.getOloIconFullPath();
            } else if (comboItem.getIconSize() > 0) {
                this.iconUrl = comboItem.getIconFullPath();
            }        
        } else if (item.getRecipe() != null) {
            // The recipe must be the touchscreen Recipe subtype, otherwise this cast throws a
            // ClassCastException.
            com.selnoto.touchscreen.Recipe recipe = (com.selnoto.touchscreen.Recipe)item.getRecipe();
            if(Manager.getTerminal().isKiosk() && recipe.getOloIconSize() > 0){
                this.iconUrl = recipe.getOloIconFullPath();
            }else if (recipe.getIconSize() > 0) {
                this.iconUrl = ((com.selnoto.touchscreen.Recipe)item.getRecipe()).getIconFullPath();
            }
        }
        
        // Available quantity is stored in hundredths; negative counts show as zero
        this.available = item.getAvailable();
        if (this.available != null) {
           // Worked example: 250 becomes floor(2.5) = 2, 99 becomes 0, and -30 is clamped to 0.
           this.available = this.available < 0 ? 0 : (int)Math.floor(this.available / 100D);
        }        
        
        // Validity is judged against the store passed in, not against the store returned by
        // Manager.
        this.valid = item.isValid(store);
        
        // With children false, description, type, menu, sideCount and all three lists keep their
        // defaults.
        if (children) {

            // When the item has no parent menu, menu stays null, the section passed to preparation
            // groups is null, and a main item gets no side items.
            com.selnoto.Menu parentMenu = store.getMenu(item);
            com.selnoto.Section section = parentMenu == null ? null : parentMenu.getSection(item);
            
            // Description
            
            this.description = item.getDescription();
            
            // Children

            this.type = getItemType(item);
            this.menu = parentMenu == null ? null : parentMenu.getId();

            if (item instanceof com.selnoto.ComboItem) {
                
                com.selnoto.ComboItem comboItem = (com.selnoto.ComboItem)item;

                // Each main item becomes a nested Item, which in turn loads its own menu's side
                // items when children is true.
                for (Enumeration e = comboItem.getMainItems() ; e.hasMoreElements() ;) {
                    MainItem mainItem = (MainItem)e.nextElement();
                    Item entry = new Item(store, mainItem, children);
                    if (items == null) {
                        items = new ArrayList<Item>();
                    }
                    items.add(entry);
                }
                
                for (Enumeration e = comboItem.getComboItemComboGroups() ; e.hasMoreElements() ;) {
                    com.selnoto.ComboItem.ComboItemComboGroup comboItemComboGroup = (com.selnoto.ComboItem.ComboItemComboGroup)e.nextElement();
                    // Each combo group is built together with the combo's item count for that
                    // group.
                    ComboGroup entry = new ComboGroup(store, comboItemComboGroup.getComboGroup(), comboItem.getItemCount(comboItemComboGroup.getComboGroup()));
                    if (comboGroups == null) {
                        comboGroups = new ArrayList<ComboGroup>();
                    }
                    comboGroups.add(entry);
                }
                        
            } else if (item instanceof MainItem) {
                // The side entries come from the parent menu's side items, not from the item
                // itself. sideCount is copied as the item reports it.
                this.sideCount = item.getSideCount();
                if (parentMenu != null) {
                    for (Enumeration e = parentMenu.getSideItems() ; e.hasMoreElements() ;) {
                        SideItem sideItem = (SideItem)e.nextElement();
                        Item entry = new Item(store, sideItem, children);
                        if (items == null) {
                            items = new ArrayList<Item>();
                        }
                        items.add(entry);
                    }
                }
            }
            
            // Recipe groups come first, in the recipe's order, and their ids are recorded so the
            // store-wide pass below skips them.
            if (item.getRecipe() != null) {
                List<Long> ids = new ArrayList<Long>();
                for (Enumeration e = item.getRecipe().getPreparationGroups() ; e.hasMoreElements() ;) {
                    com.selnoto.PreparationGroup group = (com.selnoto.PreparationGroup)e.nextElement();
                    PreparationGroup entry = new PreparationGroup(item, section, parentMenu, group);
                    if (preparationGroups == null) {
                        preparationGroups = new ArrayList<PreparationGroup>();
                    }
                    preparationGroups.add(entry);
                    ids.add(group.getId());
                }
                // Outside kiosk mode, the store's remaining preparation groups are offered too
                if(!Manager.getTerminal().isKiosk()){
                    for (Enumeration e = store.getPreparationGroups(true) ; e.hasMoreElements() ;) {
                        com.selnoto.PreparationGroup group = (com.selnoto.PreparationGroup)e.nextElement();
                        // Example: recipe groups 3 and 7 with store groups 3, 5 and 7 give the
                        // order 3, 7, 5.
                        if (!ids.contains(group.getId())) {
                            PreparationGroup entry = new PreparationGroup(item, section, parentMenu, group);
                            if (preparationGroups == null) {
                                preparationGroups = new ArrayList<PreparationGroup>();
                            }
                            preparationGroups.add(entry);
                        }
                    }
                }
            }
        }
    }    
    
    /**
     * ComboItem is tested first. Any item that is neither a combo nor a SideItem is labelled
     * "MainItem", and only SideItem instances get "SideItem".
     */
    private String getItemType(com.selnoto.Item item) {
        return item instanceof com.selnoto.ComboItem ? "ComboItem" : item instanceof com.selnoto.MainItem || !(item instanceof com.selnoto.SideItem) ? "MainItem" : "SideItem";
    }    

    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // The superclass reads its own keys first, and then this class fills its fields from the
        // same map.
        super.read(factory, map);

        setId(factory.getLong(map, "id"));
        setName(factory.getString(map, "name"));
        setDescription(factory.getString(map, "description"));
        setType(factory.getString(map, "type"));
        setMenu(factory.getLong(map, "menu"));
        setRecipe(factory.getLong(map, "recipe"));
        setFontColor(factory.getString(map, "fontColor"));
        setBackgroundColor(factory.getString(map, "backgroundColor"));
        setIconUrl(factory.getString(map, "iconUrl"));
        setBarCode(factory.getString(map, "barCode"));
        setPrice(factory.getLong(map, "price"));
        setSideCount(factory.getInteger(map, "sideCount"));
        setAvailable(factory.getInteger(map, "available"));
        setValid(factory.getBoolean(map, "valid"));
        setPromptForName(factory.getBoolean(map, "promptForName"));
        setPromptForPrice(factory.getBoolean(map, "promptForPrice"));
        setPromptForQuantity(factory.getBoolean(map, "promptForQuantity"));
        setUseScale(factory.getBoolean(map, "useScale"));

        // A list is replaced only when its key is present and non-null, so a map without "items"
        // leaves the current list untouched. Each child is built through the factory as an Item.
        if (map.get("items") != null) {
            List<Item> items = new ArrayList<Item>();
            for (Map child : (List<Map>)map.get("items")) {
                items.add(factory.create(Item.class, child));
            }
            setItems(items);
        }

        if (map.get("comboGroups") != null) {
            List<ComboGroup> items = new ArrayList<ComboGroup>();
            for (Map child : (List<Map>)map.get("comboGroups")) {
                items.add(factory.create(ComboGroup.class, child));
            }
            setComboGroups(items);
        }
        
        if (map.get("preparationGroups") != null) {
            List<PreparationGroup> groups = new ArrayList<PreparationGroup>();
            for (Map child : (List<Map>)map.get("preparationGroups")) {
                groups.add(factory.create(PreparationGroup.class, child));
            }
            setPreparationGroups(groups);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean children) {
        // The superclass entries are written first, and this class's keys are added to the same
        // map.
        Map map = super.write(factory, children);

        factory.put(map, "id", getId());
        factory.put(map, "name", getName());
        factory.put(map, "description", getDescription());
        factory.put(map, "type", getType());
        factory.put(map, "menu", getMenu());
        factory.put(map, "recipe", getRecipe());
        factory.put(map, "fontColor", getFontColor());
        factory.put(map, "backgroundColor", getBackgroundColor());
        factory.put(map, "iconUrl", getIconUrl());
        factory.put(map, "barCode", getBarCode());
        factory.put(map, "price", getPrice());
        factory.put(map, "sideCount", getSideCount());
        factory.put(map, "available", getAvailable());
        factory.put(map, "valid", isValid());
        factory.put(map, "promptForName", isPromptForName());
        factory.put(map, "promptForPrice", isPromptForPrice());
        factory.put(map, "promptForQuantity", isPromptForQuantity());
        factory.put(map, "useScale", isUseScale());

        // Empty lists are left out of the map, so an empty list written here reads back as null.
        if (items != null && !items.isEmpty()) {
            List<Map> items = new ArrayList<Map>();
            // The list is attached before it is filled. Because the map holds the same list
            // reference, the entries added afterwards still appear in it.
            map.put("items", items);
            for (Item child : getItems()) {
                items.add(child.write(factory, children));
            }
        }

        if (comboGroups != null && !comboGroups.isEmpty()) {
            List<Map> items = new ArrayList<Map>();
            map.put("comboGroups", items);
            for (ComboGroup child : getComboGroups()) {
                items.add(child.write(factory, children));
            }
        }
        
        if (preparationGroups != null && !preparationGroups.isEmpty()) {
            List<Map> groups = new ArrayList<Map>();
            map.put("preparationGroups", groups);
            for (PreparationGroup child : getPreparationGroups()) {
                groups.add(child.write(factory, children));
            }
        }

        return map;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getMenu() {
        return menu;
    }

    public void setMenu(Long menu) {
        this.menu = menu;
    }

    public Long getRecipe() {
        return recipe;
    }

    public void setRecipe(Long recipe) {
        this.recipe = recipe;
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

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public Integer getSideCount() {
        return sideCount;
    }

    public void setSideCount(Integer sideCount) {
        this.sideCount = sideCount;
    }

    public Integer getAvailable() {
        return available;
    }

    public void setAvailable(Integer available) {
        this.available = available;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isPromptForName() {
        return promptForName;
    }

    public void setPromptForName(boolean promptForName) {
        this.promptForName = promptForName;
    }

    public boolean isPromptForPrice() {
        return promptForPrice;
    }

    public void setPromptForPrice(boolean promptForPrice) {
        this.promptForPrice = promptForPrice;
    }

    public boolean isPromptForQuantity() {
        return promptForQuantity;
    }

    public void setPromptForQuantity(boolean promptForQuantity) {
        this.promptForQuantity = promptForQuantity;
    }

    public boolean isUseScale() {
        return useScale;
    }

    public void setUseScale(boolean useScale) {
        this.useScale = useScale;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public List<ComboGroup> getComboGroups() {
        return comboGroups;
    }

    public void setComboGroups(List<ComboGroup> comboGroups) {
        this.comboGroups = comboGroups;
    }
    
    public List<PreparationGroup> getPreparationGroups() {
        return preparationGroups;
    }

    public void setPreparationGroups(List<PreparationGroup> preparationGroups) {
        this.preparationGroups = preparationGroups;
    }

}
