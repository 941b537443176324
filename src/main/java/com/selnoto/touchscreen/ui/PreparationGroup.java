/*
 * Presents one preparation group with its colours, minimum and maximum allowed, required flag and
 * the preparations it contains. The context constructor copies the group and resolves its colours
 * the same way as Preparation, but with the group's own store parameters. It takes the required
 * flag from the item's recipe and wraps every child preparation through Preparation's item,
 * section and menu pricing. read and write nest the children as a list of maps, and each child
 * goes through Preparation's own read and write.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Preparation Group Wrapper Class.
 */
public class PreparationGroup extends MappableAdapter {
    protected long id;
    protected String name;
    protected String fontColor;
    protected String backgroundColor;
    protected int minAllowed;
    protected int maxAllowed;
    protected boolean required;
    /**
     * Null when the group had no preparations or the map had no preparations key; the constructor
     * never leaves an empty list.
     */
    protected List<Preparation> preparations;

    public PreparationGroup() {
    }

    public PreparationGroup(com.selnoto.Item item, com.selnoto.Section section, com.selnoto.Menu menu, com.selnoto.PreparationGroup preparationGroup) {
        this.id = preparationGroup.getId();
        this.name = preparationGroup.getName();
        // Same six-digit hex padding as in Preparation, e.g. 0x00FF00 becomes "ff00" and is then
        // padded to "00ff00". Without an own colour the PREP_GROUP_FONT_COLOR and
        // PREP_GROUP_BUTTON_COLOR store parameters are used.
        fontColor = preparationGroup.hasFontColor() ? Formatter.lpad(Integer.toHexString(preparationGroup.getFontColor()), '0', 6)
                : Manager.getStore().getParam("PREP_GROUP_FONT_COLOR");
        backgroundColor = preparationGroup.hasBackgroundColor() ? Formatter.lpad(Integer.toHexString(preparationGroup.getBackgroundColor()), '0', 6)
                : Manager.getStore().getParam("PREP_GROUP_BUTTON_COLOR");
        this.minAllowed = preparationGroup.getMinAllowed();
        this.maxAllowed = preparationGroup.getMaxAllowed();
        // An item with no recipe makes every group optional; otherwise the recipe decides for this
        // group.
        this.required = item.getRecipe() == null ? false : item.getRecipe().isRequired(preparationGroup);

        for (Enumeration e = preparationGroup.getPreparations(); e.hasMoreElements();) {
            com.selnoto.Preparation preparation = (com.selnoto.Preparation) e.nextElement();
            // The list is created only when the first element arrives, so an empty enumeration
            // leaves preparations null; callers of getPreparations must handle null.
            if (this.preparations == null) {
                this.preparations = new ArrayList<Preparation>();
            }
            // The null announcer makes each child use the preparation's plain name. Children are
            // priced against the same item, section and menu as the group.
            this.preparations.add(new Preparation(item, section, menu, preparation, null));
        }
    }
    
    @Override
    public void read(MappingFactory factory, Map o) throws Exception {
        super.read(factory, o);
        setId(factory.getLong(o, "id"));
        setName(factory.getString(o, "name"));
        setFontColor(factory.getString(o, "fontColor"));
        setBackgroundColor(factory.getString(o, "backgroundColor"));
        setMinAllowed(factory.getInteger(o, "minAllowed"));
        setMaxAllowed(factory.getInteger(o, "maxAllowed"));
        setRequired(factory.getBoolean(o, "required"));

        // The value must be a List whose elements are Maps, each handed to factory.create with
        // Preparation.class; any other shape throws ClassCastException. With no key the previous
        // list is kept.
        if (o.get("preparations") != null) {
            List<Preparation> p = new ArrayList<Preparation>();
            for (Iterator i = ((List) o.get("preparations")).iterator(); i.hasNext();) {
                p.add(factory.create(Preparation.class, (Map) i.next()));
            }
            setPreparations(p);
        }
    }

    @Override
    public Map write(MappingFactory factory, boolean full) {
        Map o = super.write(factory, full);
        factory.put(o, "id", getId());
        factory.put(o, "name", getName());
        factory.put(o, "fontColor", getFontColor());
        factory.put(o, "backgroundColor", getBackgroundColor());
        factory.put(o, "minAllowed", getMinAllowed());
        factory.put(o, "maxAllowed", getMaxAllowed());
        factory.put(o, "required", isRequired());

        // A null or empty list omits the key, so reading the map back gives null preparations. The
        // full flag is passed on to each child's write.
        if (preparations != null && !preparations.isEmpty()) {
            ArrayList p = new ArrayList();
            o.put("preparations", p);
            for (Preparation preparation : preparations) {
                p.add(preparation.write(factory, full));
            }
        }

        return o;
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

    public boolean isRequired() {
        return required;
    }

    public int getMaxAllowed() {
        return maxAllowed;
    }

    public void setMaxAllowed(int maxAllowed) {
        this.maxAllowed = maxAllowed;
    }

    public int getMinAllowed() {
        return minAllowed;
    }

    public void setMinAllowed(int minAllowed) {
        this.minAllowed = minAllowed;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public List<Preparation> getPreparations() {
        return preparations;
    }

    public void setPreparations(List<Preparation> preparations) {
        this.preparations = preparations;
    }
}
