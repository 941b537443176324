/*
 * Carries a payment summary and copies it to and from a map. The summary is made up of identity,
 * type, name and label, four amounts and eight boolean flags. read and write use the same sixteen
 * keys, one per field. read sets each field through its setter without calling the base read,
 * while write adds its keys to whatever map the base write returns. Nothing is derived: every
 * getter returns exactly what was last set or read.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;

import java.util.Map;

public class PaymentInfo extends MappableAdapter {
    protected String remoteId;
    protected String name;
    protected String label;
    protected int type;
    /**
     * The four amounts are primitive longs, so unlike balance and change in Payment they can never
     * be null. They are read with factory.getLong and written as they are.
     */
    protected long subTotal;
    protected long surcharge;
    protected long gratuity;
    protected long tip;    
    /**
     * The booleans are independent of each other and of the amounts. For example, nothing here
     * checks that tipEnabled is true before a non-zero tip is stored.
     */
    protected boolean subTotalEnabled;
    protected boolean gratuityEnabled;
    protected boolean tipEnabled;
    protected boolean showIncrementalAuth;
    protected boolean printEnabled;
    /**
     * A voided entry keeps its amounts; setting this flag does not reset subTotal, surcharge,
     * gratuity or tip.
     */
    protected boolean voided;
    protected boolean incrementalAuth;
    protected boolean unfinalized;

    @Override
    public void read(MappingFactory factory, Map in) throws Exception {
        setRemoteId(factory.getString(in, "remoteId"));
        setType(factory.getInteger(in, "type"));
        setName(factory.getString(in, "name"));
        setLabel(factory.getString(in, "label"));
        setSubTotal(factory.getLong(in, "subTotal"));
        setSurcharge(factory.getLong(in, "surcharge"));
        setGratuity(factory.getLong(in, "gratuity"));
        setTip(factory.getLong(in, "tip"));
        setVoided(factory.getBoolean(in, "voided"));
        setSubTotalEnabled(factory.getBoolean(in, "subTotalEnabled"));
        setGratuityEnabled(factory.getBoolean(in, "gratuityEnabled"));
        setTipEnabled(factory.getBoolean(in, "tipEnabled"));
        setPrintEnabled(factory.getBoolean(in, "printEnabled"));
        setShowIncrementalAuth(factory.getBoolean(in, "showIncrementalAuth"));
        setIncrementalAuth(factory.getBoolean(in, "incrementalAuth"));
        setUnfinalized(factory.getBoolean(in, "unfinalized"));
    }

    @Override
    public Map write(MappingFactory factory, boolean small) {
        // The base write supplies the map, and the sixteen keys of this class are then added to
        // it.
        Map out = super.write(factory, small);
        factory.put(out, "remoteId", getRemoteId());
        factory.put(out, "type", getType());                
        factory.put(out, "name", getName());                
        factory.put(out, "label", getLabel());
        factory.put(out, "subTotal", getSubTotal());
        factory.put(out, "surcharge", getSurcharge());
        factory.put(out, "gratuity", getGratuity());
        factory.put(out, "tip", getTip());
        factory.put(out, "voided", isVoided());
        factory.put(out, "subTotalEnabled", isSubTotalEnabled());
        factory.put(out, "gratuityEnabled", isGratuityEnabled());
        factory.put(out, "tipEnabled", isTipEnabled());
        factory.put(out, "printEnabled", isPrintEnabled());
        factory.put(out, "showIncrementalAuth", isShowIncrementalAuth());
        factory.put(out, "incrementalAuth", isIncrementalAuth());
        factory.put(out, "unfinalized", isUnfinalized());
        return out;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    public long getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(long subTotal) {
        this.subTotal = subTotal;
    }

    public long getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(long surcharge) {
        this.surcharge = surcharge;
    }

    public long getGratuity() {
        return gratuity;
    }

    public void setGratuity(long gratuity) {
        this.gratuity = gratuity;
    }

    public long getTip() {
        return tip;
    }

    public void setTip(long tip) {
        this.tip = tip;
    }

    public boolean isVoided() {
        return voided;
    }

    public void setVoided(boolean voided) {
        this.voided = voided;
    }

    public boolean isSubTotalEnabled() {
        return subTotalEnabled;
    }

    public void setSubTotalEnabled(boolean subTotalEnabled) {
        this.subTotalEnabled = subTotalEnabled;
    }

    public boolean isGratuityEnabled() {
        return gratuityEnabled;
    }

    public void setGratuityEnabled(boolean gratuityEnabled) {
        this.gratuityEnabled = gratuityEnabled;
    }

    public boolean isTipEnabled() {
        return tipEnabled;
    }

    public void setTipEnabled(boolean tipEnabled) {
        this.tipEnabled = tipEnabled;
    }

    public boolean isPrintEnabled() {
        return printEnabled;
    }

    public void setPrintEnabled(boolean printEnabled) {
        this.printEnabled = printEnabled;
    }

    public boolean isShowIncrementalAuth() {
        return showIncrementalAuth;
    }

    public void setShowIncrementalAuth(boolean showIncrementalAuth) {
        this.showIncrementalAuth = showIncrementalAuth;
    }

    public boolean isIncrementalAuth() {
        return incrementalAuth;
    }

    public void setIncrementalAuth(boolean incrementalAuth) {
        this.incrementalAuth = incrementalAuth;
    }

    public boolean isUnfinalized() {
        return unfinalized;
    }

    public void setUnfinalized(boolean unfinalized) {
        this.unfinalized = unfinalized;
    }

}
