/*
 * Models a card record, the type ChipReader receives from RestClient.getCard. Read copies nineteen
 * keys from a map into fields through the factory's string getter. Write rebuilds a map through
 * f.put under the same nineteen key names, so the two methods mirror each other, and adding a
 * field means adding it to both. The base read does nothing and the base write returns an empty
 * hash map, so these nineteen keys are the whole mapped form. getCardNumber derives a combined
 * identifier from three of the fields.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

/**
 * Extends the MappableAdapter in this package, not com.selnoto.db.MappableAdapter. Every field is a
 * string, so numbers and flags keep whatever text the map held.
 */
public class Card extends MappableAdapter {

    /**
     * First of the three parts joined by getCardNumber, with codeSecond and storeId.
     */
    protected String codeFirst;
    protected String codeSecond;
    protected String deposit;
    protected String errorDescription;
    protected String errorId;
    /**
     * Holds text of the same form as the CARD_TYPE constants below. Any comparison with them must
     * use equals, since both sides are strings.
     */
    protected String kind;
    /**
     * Separate text key, read and written independently of kind. Nothing here keeps the two in
     * step.
     */
    protected String kindExplained;
    protected String lifetime;
    protected String locked;
    protected String maxHours;
    protected String maxWine;
    protected String ownerName;
    protected String ownerId;
    /**
     * Distinct from storeId. Only storeId takes part in getCardNumber.
     */
    protected String ownerStoreId;
    protected String pinsCount;
    protected String recharge;
    protected String restaurantTable;
    protected String storeId;
    protected String value;

    /**
     * Kind codes held as strings, so they sit directly beside the text in kind without any
     * parsing. Nine values run from "0" to "8".
     */
    public static final String CARD_TYPE_UNDEFINED = "0";
    public static final String CARD_TYPE_UNFORMATTED = "1";
    public static final String CARD_TYPE_USER = "2";
    public static final String CARD_TYPE_LOYALTY = "3";
    public static final String CARD_TYPE_VIP = "4";
    public static final String CARD_TYPE_RESTAURANT = "5";
    public static final String CARD_TYPE_TECHNICAL = "6";
    public static final String CARD_TYPE_SERVICE = "7";
    public static final String CARD_TYPE_UNUSABLE = "8";                             

    @Override
    public void read(MappingFactory f, Map m) throws Exception {
        // The base read in this package is empty, so this call adds nothing today. It stays first
        // so any later base behavior runs before the fields are set.
        super.read(f, m);
        // Each key goes through f.getString. What an absent key yields is decided by the factory,
        // and it is stored without any check here.
        setCodeFirst(f.getString(m, "codeFirst"));
        setCodeSecond(f.getString(m, "codeSecond"));
        setDeposit(f.getString(m, "deposit"));
        setErrorDescription(f.getString(m, "errorDescription"));
        setErrorId(f.getString(m, "errorId"));
        setKind(f.getString(m, "kind"));
        setKindExplained(f.getString(m, "kindExplained"));
        setLifetime(f.getString(m, "lifetime"));
        setLocked(f.getString(m, "locked"));
        setMaxHours(f.getString(m, "maxHours"));
        setMaxWine(f.getString(m, "maxWine"));
        setOwnerName(f.getString(m, "ownerName"));
        setOwnerId(f.getString(m, "ownerId"));
        setOwnerStoreId(f.getString(m, "ownerStoreId"));
        setPinsCount(f.getString(m, "pinsCount"));
        setRecharge(f.getString(m, "recharge"));
        setRestaurantTable(f.getString(m, "restaurantTable"));
        setStoreId(f.getString(m, "storeId"));
        setValue(f.getString(m, "value"));

    }

    @Override
    public Map write(MappingFactory f, boolean r) {
        // Starts from a fresh empty HashMap made by the base, so no keys carry over between calls.
        Map m = super.write(f, r);
        // Every field is handed to f.put, null ones included. Whether a null becomes an absent key
        // or a null entry is left to the factory.
        f.put(m, "codeFirst", getCodeFirst());
        f.put(m, "codeSecond", getCodeSecond());
        f.put(m, "deposit", getDeposit());
        f.put(m, "errorDescription", getErrorDescription());
        f.put(m, "errorId", getErrorId());
        f.put(m, "kind", getKind());
        f.put(m, "kindExplained", getKindExplained());
        f.put(m, "lifetime", getLifetime());
        f.put(m, "locked", getLocked());
        f.put(m, "maxHours", getMaxHours());
        f.put(m, "maxWine", getMaxWine());
        f.put(m, "ownerName", getOwnerName());
        f.put(m, "ownerId", getOwnerId());
        f.put(m, "ownerStoreId", getOwnerStoreId());
        f.put(m, "pinsCount", getPinsCount());
        f.put(m, "recharge", getRecharge());
        f.put(m, "restaurantTable", getRestaurantTable());
        f.put(m, "storeId", getStoreId());
        f.put(m, "value", getValue());
        return m;
    }

    /**
     * Joins three fields with hyphens. For example, codeFirst "12", codeSecond "345" and storeId
     * "7" give "12-345-7". A null part appears as the text null, by Java string concatenation.
     */
    public String getCardNumber() {
        return getCodeFirst() + "-" + getCodeSecond() + "-" + getStoreId();
    }

    public String getCodeFirst() {
        return codeFirst;
    }

    public void setCodeFirst(String codeFirst) {
        this.codeFirst = codeFirst;
    }

    public String getCodeSecond() {
        return codeSecond;
    }

    public void setCodeSecond(String codeSecond) {
        this.codeSecond = codeSecond;
    }

    public String getDeposit() {
        return deposit;
    }

    public void setDeposit(String deposit) {
        this.deposit = deposit;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getErrorId() {
        return errorId;
    }

    public void setErrorId(String errorId) {
        this.errorId = errorId;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getKindExplained() {
        return kindExplained;
    }

    public void setKindExplained(String kindExplained) {
        this.kindExplained = kindExplained;
    }

    public String getLifetime() {
        return lifetime;
    }

    public void setLifetime(String lifetime) {
        this.lifetime = lifetime;
    }

    public String getLocked() {
        return locked;
    }

    public void setLocked(String locked) {
        this.locked = locked;
    }

    public String getMaxHours() {
        return maxHours;
    }

    public void setMaxHours(String maxHours) {
        this.maxHours = maxHours;
    }

    public String getMaxWine() {
        return maxWine;
    }

    public void setMaxWine(String maxWine) {
        this.maxWine = maxWine;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerStoreId() {
        return ownerStoreId;
    }

    public void setOwnerStoreId(String ownerStoreId) {
        this.ownerStoreId = ownerStoreId;
    }

    public String getPinsCount() {
        return pinsCount;
    }

    public void setPinsCount(String pinsCount) {
        this.pinsCount = pinsCount;
    }

    public String getRecharge() {
        return recharge;
    }

    public void setRecharge(String recharge) {
        this.recharge = recharge;
    }

    public String getRestaurantTable() {
        return restaurantTable;
    }

    public void setRestaurantTable(String restaurantTable) {
        this.restaurantTable = restaurantTable;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
