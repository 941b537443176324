/*
 * Presents one preparation for the touchscreen with its id, name, three charges and font and
 * background colours, and maps them to and from a map via MappingFactory. The two building
 * constructors share a private constructor that picks the name and resolves each colour. For a
 * colour, it uses the preparation's own value as padded hex if it has one, and otherwise a store
 * parameter. Then one constructor prices from an item, section and menu, and the other from up to
 * three selections.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.Announcer;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Manager;
import com.selnoto.util.Formatter;

import java.util.Map;

/**
 * Preparation wrapper class.
 */
public class Preparation extends MappableAdapter {
    protected long id;
    protected String name;
    /**
     * The charges are boxed Long so that they can be null; the selection constructor leaves
     * chargeCash or chargeCredit null when the matching selection is null.
     */
    protected Long charge;
    protected Long chargeCash;
    protected Long chargeCredit;
    protected String fontColor;
    protected String backgroundColor;

    public Preparation() {
    }

    /**
     * Sets no charges, which is why it is private and reached only through the two public
     * constructors that fill them in.
     */
    private Preparation(com.selnoto.Preparation preparation, Announcer announcer) {
        this.id = preparation.getId();
        // Any non-null announcer selects getAnnouncerName() instead of getName(); the announcer
        // object itself is not otherwise read.
        this.name = announcer == null ? preparation.getName() : preparation.getAnnouncerName();

        // Integer.toHexString gives lowercase hex without leading zeros, which Formatter.lpad
        // takes with '0' and width 6, e.g. 0xFF gives "ff" before padding. A negative int already
        // yields eight hex digits.
        fontColor = preparation.hasFontColor() ? Formatter.lpad(Integer.toHexString(preparation.getFontColor()), '0', 6)
                : Manager.getStore().getParam("PREPARATION_FONT_COLOR");
        backgroundColor = preparation.hasBackgroundColor() ? Formatter.lpad(Integer.toHexString(preparation.getBackgroundColor()), '0', 6)
                : Manager.getStore().getParam("PREPARATION_BUTTON_COLOR");
    }

    public Preparation(com.selnoto.Item item, com.selnoto.Section section, com.selnoto.Menu menu, com.selnoto.Preparation preparation, Announcer announcer) {
        this(preparation, announcer);
        // In this path the cash charge is the same value as the base charge from getCharge, while
        // the credit charge is priced separately by getChargeCredit.
        this.chargeCash = this.charge = preparation.getCharge(item, section, menu);
        this.chargeCredit = preparation.getChargeCredit(item, section, menu);
    }

    public Preparation(com.selnoto.Selection selection, com.selnoto.Selection selectionCash, com.selnoto.Selection selectionCredit,
            com.selnoto.Preparation preparation, Announcer announcer) {
        // The base selection is dereferenced and so must be non-null; selectionCash and
        // selectionCredit are optional and, when null, leave their charge null.
        this(preparation, announcer);
        this.charge = selection.getCharge(preparation);
        this.chargeCash = selectionCash == null ? null : selectionCash.getChargeCash(preparation);
        this.chargeCredit = selectionCredit == null ? null : selectionCredit.getChargeCredit(preparation);
    }
    
    @Override
    public void read(MappingFactory factory, Map o) throws Exception {
        super.read(factory, o);
        setId(factory.getLong(o, "id"));
        setName(factory.getString(o, "name"));
        setCharge(factory.getLong(o, "charge"));
        setChargeCash(factory.getLong(o, "chargeCash"));
        setChargeCredit(factory.getLong(o, "chargeCredit"));        
        setFontColor(factory.getString(o, "fontColor"));
        setBackgroundColor(factory.getString(o, "backgroundColor"));
    }

    @Override
    public Map write(MappingFactory factory, boolean full) {
        Map o = super.write(factory, full);
        factory.put(o, "id", getId());
        factory.put(o, "name", getName());
        factory.put(o, "charge", getCharge());
        factory.put(o, "chargeCash", getChargeCash());
        factory.put(o, "chargeCredit", getChargeCredit());
        factory.put(o, "fontColor", getFontColor());
        factory.put(o, "backgroundColor", getBackgroundColor());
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

    public Long getCharge() {
        return charge;
    }

    public void setCharge(Long charge) {
        this.charge = charge;
    }

    public Long getChargeCash() {
        return chargeCash;
    }

    public void setChargeCash(Long chargeCash) {
        this.chargeCash = chargeCash;
    }

    public Long getChargeCredit() {
        return chargeCredit;
    }

    public void setChargeCredit(Long chargeCredit) {
        this.chargeCredit = chargeCredit;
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
}
