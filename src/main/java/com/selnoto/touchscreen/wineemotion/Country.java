/*
 * One selectable country entry: a value string and a display text string. It maps both through
 * this package's base adapter, whose read and write add nothing of their own.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class Country extends MappableAdapter {

    protected String value;
    protected String text;

    @Override
    public void read(MappingFactory f, Map m) throws Exception {
        super.read(f, m);
        // Both keys go through f.getString, so what a missing key yields is set by the factory.
        setValue(f.getString(m, "value"));
        setText(f.getString(m, "text"));
        
    }

    @Override
    public Map write(MappingFactory f, boolean r) {
        Map m = super.write(f, r);
        // Key names match read exactly, so a written map can be read back into an equal pair of
        // strings.
        f.put(m, "value", getValue());
        f.put(m, "text", getText());
        return m;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
