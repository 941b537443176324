/*
 * Holds a tax's percentage, type code, rounding method and three flags, and maps them to and from
 * a key/value map next to the inherited fields. Equality compares name, percentage, rounding
 * method and the flags. Cloning copies name, description and every tax field into a new
 * TaxAdapter.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.JsonInclude;
import com.selnoto.ordyximpl.JsonProperty;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TaxAdapter extends SerializableAdapter implements Cloneable {

    /**
     * Type codes stored in type. TAX_CUSTOM is the default for a new adapter.
     */
    public static final int TAX_CUSTOM = -1;
    public static final int TAX_RESORT = 1;
    public static final int TAX_CITY = 2;
    public static final int TAX_COUNTY = 3;
    public static final int TAX_STATE = 4;
    public static final int TAX_PROVINCE = 5;
    public static final int TAX_COUNTRY = 6;

    protected int percentage = 0;
    protected int type = TAX_CUSTOM;
    protected int roundingMethod = 3;
    protected boolean beforeLoyalty = false;
    protected boolean taxGratuity = false;
    protected boolean autoExemptTaxGratuity = false;

    /**
     * Goes through the setters, so reading always sets updated through setType, setPercentage,
     * setRoundingMethod and setBeforeLoyalty, even when the values match.
     */
    @Override
    public void read(MappingFactory mapFactory, Map o) throws Exception {
        super.read(mapFactory, o);
        setType(mapFactory.getInteger(o, "type"));
        setPercentage(mapFactory.getInteger(o, "percentage"));
        setRoundingMethod(mapFactory.getInteger(o, "roundingMethod"));
        setBeforeLoyalty(mapFactory.getBoolean(o, "beforeLoyalty"));
        setTaxGratuity(mapFactory.getBoolean(o, "taxGratuity"));
        setAutoExemptTaxGratuity(mapFactory.getBoolean(o, "autoExemptTaxGratuity"));
    }

    /**
     * Writes the same six keys that read takes, so a written map can be read back.
     */
    @Override
    public Map write(MappingFactory mapFactory, boolean reference) {
        Map<String, Object> o = super.write(mapFactory, reference);
        mapFactory.put(o, "type", getType());
        mapFactory.put(o, "percentage", getPercentage());
        mapFactory.put(o, "roundingMethod", getRoundingMethod());
        mapFactory.put(o, "beforeLoyalty", isBeforeLoyalty());
        mapFactory.put(o, "taxGratuity", isTaxGratuity());
        mapFactory.put(o, "autoExemptTaxGratuity", isAutoExemptTaxGratuity());
        return o;
    }

    /**
     * Unlike setTaxGratuity and setAutoExemptTaxGratuity, this and the next three setters flag
     * updated even when the value is unchanged.
     */
    @JsonProperty
    public void setType(int type) {
        this.type = type;
        updated = true;
    }

    @JsonProperty
    public void setPercentage(int percentage) {
        this.percentage = percentage;
        updated = true;
    }
    
    @JsonProperty
    public void setRoundingMethod(int roundingMethod) {
        this.roundingMethod = roundingMethod;
        updated = true;
    }
    
    @JsonProperty
    public void setBeforeLoyalty(boolean beforeLoyalty) {
        this.beforeLoyalty = beforeLoyalty;
        updated = true;
    }

    @JsonProperty
    public void setTaxGratuity(boolean taxGratuity) {
        if (this.taxGratuity != taxGratuity) {
            this.taxGratuity = taxGratuity;
            updated = true;
        }
    }

    @JsonProperty
    public void setAutoExemptTaxGratuity(boolean autoExemptTaxGratuity) {
        if (this.autoExemptTaxGratuity != autoExemptTaxGratuity) {
            this.autoExemptTaxGratuity = autoExemptTaxGratuity;
            updated = true;
        }
    }

    @JsonProperty
    public int getType() {
        return type;
    }

    @JsonProperty
    public int getPercentage() {
        return percentage;
    }

    @JsonProperty
    public int getRoundingMethod() {
        return roundingMethod;
    }

    @JsonProperty
    public boolean isBeforeLoyalty() {
        return beforeLoyalty;
    }

    @JsonProperty
    public boolean isTaxGratuity() {
        return taxGratuity;
    }

    @JsonProperty
    public boolean isAutoExemptTaxGratuity() {
        return autoExemptTaxGratuity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        boolean eq = false;
        if (o != null) {
            // Casts o to SerializableAdapter before the instanceof test, and null names only match
            // null names.
            boolean nameEqual = name == null ? ((SerializableAdapter)o).getName() == null
                    : name.equals(((SerializableAdapter)o).getName());
            if (o instanceof TaxAdapter && nameEqual) {
                TaxAdapter canditate = (TaxAdapter)o;
                // type and description are not compared. Two adapters that differ only in type are
                // equal.
                eq = canditate.getPercentage() == percentage
                        && canditate.getRoundingMethod() == roundingMethod
                        && canditate.isBeforeLoyalty() == beforeLoyalty
                        && canditate.isTaxGratuity() == taxGratuity
                        && canditate.isAutoExemptTaxGratuity() == autoExemptTaxGratuity;
            }
        }
        return eq;
    }

    @Override
    public Object clone() {
        // Makes a new object instead of calling super.clone, so subclasses get a TaxAdapter unless
        // they override this, as Tax does. The inherited id is not copied.
        TaxAdapter dup = new TaxAdapter();
        dup.name = name;
        dup.description = description;
        dup.percentage = percentage;
        dup.type = type;
        dup.roundingMethod = roundingMethod;
        dup.beforeLoyalty = beforeLoyalty;
        dup.taxGratuity = taxGratuity;
        dup.autoExemptTaxGratuity = autoExemptTaxGratuity;
        return dup;
    }
}
