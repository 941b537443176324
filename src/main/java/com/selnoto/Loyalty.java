/*
 * Holds the settings of one loyalty program: earn rates, rounding choices, per-visit and bonus
 * points, a spending allowance period, redemption rates and expiry. It also computes points
 * earned, points redeemed and redeemed value for orders and selections. read() and write() move
 * every field and the free-form params through a MappingFactory map. Each setter raises the
 * inherited updated flag only when a value really changes. Earning works top-down:
 * getPoints(CustomerOrder) sums getPoints(Selection) over active selections, which recurse into
 * combo parts and sides, then applies discounts, the visit bonus, clamping and the refund sign.
 * getAllowanceModeTag maps a date to a period label, so two dates can be tested for the same
 * allowance period.
 */
package com.selnoto;

import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Params;
import com.selnoto.util.ParamsAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Loyalty extends SerializableAdapter implements Params {
    /**
     * Rounding codes chosen by the switch statements in the points methods. A value that matches
     * none of the three cases makes that switch add or subtract nothing.
     */
    public static final int LOYALTY_PRICE_ROUNDING_METHOD_FLOOR = 1;
    public static final int LOYALTY_PRICE_ROUNDING_METHOD_ROUND = 2;
    public static final int LOYALTY_PRICE_ROUNDING_METHOD_CEIL = 3;
    
    /**
     * Allowance period codes read by getAllowanceModeTag. Any other value matches no case there
     * and yields a null tag.
     */
    public final static int ALLOWANCE_MODE_DAILY = 0;
    public final static int ALLOWANCE_MODE_WEEKLY = 1;
    public final static int ALLOWANCE_MODE_MONTHLY = 2;
    public final static int ALLOWANCE_MODE_YEARLY = 3;
    public final static int ALLOWANCE_MODE_BI_WEEKLY = 4;
    
    /**
     * Backing store for both persistent and transient params; every param method below delegates
     * to it.
     */
    protected ParamsAdapter params = new ParamsAdapter();
    /**
     * Earn rate per unit of price, scaled by 10000. For example, 5000 on a per-unit charge of 400
     * gives 200 points. Zero turns off price-based earning, and with discounts present it also
     * blocks all earning unless the order has no discounts.
     */
    protected long priceMultiplier = 0;
    protected int priceRoundingMethod = LOYALTY_PRICE_ROUNDING_METHOD_ROUND;
    /**
     * Bonus added once per order, only when total minus tax reaches visitMinimumPurchase and no
     * selection is complimentary or a loyalty redemption.
     */
    protected int pointsPerVisit = 0;
    protected long visitMinimumPurchase = 0;
    protected int activationPoints = 0;
    protected int dobPoints = 0;
    protected int accountAnniversaryPoints = 0;
    /**
     * The allowance fields are only stored here, except mode and offset. In getAllowanceModeTag
     * the offset is an hour for daily, a Calendar day-of-week for weekly, a day in a 14-day cycle
     * for bi-weekly, a day of month for monthly and a day of year for yearly.
     */
    protected long allowance = 0;
    protected int allowanceMode = ALLOWANCE_MODE_MONTHLY;
    protected int allowanceModeOffset = 0;
    protected boolean allowanceUseItOrLoseIt = false;
    /**
     * Scaled by 10000 like priceMultiplier, but used only by getPointsNeeded. Zero turns off
     * price-based redemption costs.
     */
    protected long redemptionPriceMultiplier = 0;
    protected int redemptionPriceRoundingMethod = LOYALTY_PRICE_ROUNDING_METHOD_ROUND;
    /**
     * -1 is the only value doesExpire treats as never expiring.
     */
    protected int expiresAfter = -1;
    /**
     * Only stored and serialized in this class; -1 is the default.
     */
    protected int pointsThreshold = -1;
    protected boolean loyaltyOnDiscountedOrders = false;
    /**
     * When true, complimentary selections still earn points, reduced by their complimentary
     * percentage and rounded with partialLoyaltyRoundingMethod.
     */
    protected boolean partialLoyaltyOnComp = false;
    protected int partialLoyaltyRoundingMethod = LOYALTY_PRICE_ROUNDING_METHOD_ROUND;

    /**
     * Every field goes through its setter, so reading a map equal to the current state leaves
     * updated unchanged. Params are then reconciled to match the map exactly. Param keys and
     * values are cast to String, so a non-string entry throws ClassCastException.
     */
    public void read(MappingFactory m, Map map) throws Exception {
        super.read(m, map);
        setPriceMultiplier(m.getLong(map, "priceMultiplier"));
        setPriceRoundingMethod(m.getInteger(map, "priceRoundingMethod"));
        setPointsPerVisit(m.getInteger(map, "pointsPerVisit"));
        setVisitMinimumPurchase(m.getLong(map, "visitMinimumPurchase"));
        setActivationPoints(m.getInteger(map, "activationPoints"));
        setDobPoints(m.getInteger(map, "dobPoints"));
        setAccountAnniversaryPoints(m.getInteger(map, "accountAnniversaryPoints"));
        setAllowance(m.getLong(map, "allowance"));
        setAllowanceMode(m.getInteger(map, "allowanceMode"));
        setAllowanceModeOffset(m.getInteger(map, "allowanceModeOffset"));
        setAllowanceUseItOrLoseIt(m.getBoolean(map, "allowanceUseItOrLoseIt"));
        setRedemptionPriceMultiplier(m.getLong(map, "redemptionPriceMultiplier"));
        setRedemptionPriceRoundingMethod(m.getInteger(map, "redemptionPriceRoundingMethod"));
        setExpiresAfter(m.getInteger(map, "expiresAfter"));
        setPointsThreshold(m.getInteger(map, "pointsThreshold"));
        setLoyaltyOnDiscountedOrders(m.getBoolean(map, "loyaltyOnDiscountedOrders"));
        setPartialLoyaltyOnComp(m.getBoolean(map, "partialLoyaltyOnComp"));
        setPartialLoyaltyRoundingMethod(m.getInteger(map, "partialLoyaltyRoundingMethod"));
        Map mapParams;
        // A missing params entry counts as empty, so the removal pass below drops every existing
        // param.
        if (map.get("params") == null) {
            mapParams = new HashMap();
        } else {
            mapParams = (Map) map.get("params");
        }
        // Stale keys are collected first and removed in a separate loop, so removeParam runs only
        // after iteration over getParamKeySet has finished.
        ArrayList<String> removeKeys = new ArrayList<String>();
        for (Iterator it = ((Set<Map.Entry>) mapParams.entrySet()).iterator(); it.hasNext();) {
            Map.Entry mapEntry = (Map.Entry) it.next();
            // addParam raises updated only for a new key or a changed value.
            addParam((String) mapEntry.getKey(), (String) mapEntry.getValue());
        }
        // Params no longer present in the source map are dropped
        for (Iterator it = getParamKeySet().iterator(); it.hasNext();) {
            String paramKey = (String) it.next();
            if (!mapParams.containsKey(paramKey)) {
                removeKeys.add(paramKey);
            }
        }
        for (Iterator it = removeKeys.iterator(); it.hasNext();) {
            String s = (String) it.next();
            removeParam(s);
        }
    }

    /**
     * Writes the same keys read() consumes, on top of whatever super.write puts in the map.
     */
    public Map write(MappingFactory m, boolean flag) {
        Map<String, Object> map = (Map) super.write(m, flag);
        m.put(map, "priceMultiplier", getPriceMultiplier());
        m.put(map, "priceRoundingMethod", getPriceRoundingMethod());
        m.put(map, "pointsPerVisit", getPointsPerVisit());
        m.put(map, "visitMinimumPurchase", getVisitMinimumPurchase());
        m.put(map, "activationPoints", getActivationPoints());
        m.put(map, "dobPoints", getDobPoints());
        m.put(map, "accountAnniversaryPoints", getAccountAnniversaryPoints());
        m.put(map, "allowance", getAllowance());
        m.put(map, "allowanceMode", getAllowanceMode());
        m.put(map, "allowanceModeOffset", getAllowanceModeOffset());
        m.put(map, "allowanceUseItOrLoseIt", isAllowanceUseItOrLoseIt());
        m.put(map, "redemptionPriceMultiplier", getRedemptionPriceMultiplier());
        m.put(map, "redemptionPriceRoundingMethod", getRedemptionPriceRoundingMethod());
        m.put(map, "expiresAfter", getExpiresAfter());
        m.put(map, "pointsThreshold", getPointsThreshold());
        m.put(map, "loyaltyOnDiscountedOrders", isLoyaltyOnDiscountedOrders());
        m.put(map, "partialLoyaltyOnComp", isPartialLoyaltyOnComp());
        m.put(map, "partialLoyaltyRoundingMethod", getPartialLoyaltyRoundingMethod());
        // An empty param set is left out of the map entirely; read() treats the absent key as
        // empty, so the round trip still clears params.
        if(getParamCount() > 0) {
        	// A fresh HashMap built from getParams(), so later changes to the written map do not
        	// reach the map getParams returned.
        	map.put("params", new HashMap(getParams()));
        }        
        return map;
    }
    
    /**
     * Returns the previous value. updated is raised when the key was absent (old null) or the
     * value differs, so re-adding an identical value is not a change.
     */
    public String addParam(String key, String value) {
    	String old = params.addParam(key, value);
        if (old == null || !old.equals(value)) {
            updated = true;
        }
        return old;
    }

    /**
     * updated is raised only if a value was actually removed.
     */
    public String removeParam(String key) {
    	String old = params.removeParam(key);
        if (old != null) {
            updated = true;
        }
        return old;
    }

    public Date getParamDateUpdated() {
		return params.getParamDateUpdated();
	}

    /**
     * Unlike addParam, this raises updated on every call, even when the value is unchanged.
     */
    public String addTransientParam(String key, String value) {
    	updated = true;
        return params.addTransientParam(key, value);
    }

    public String removeTransientParam(String key) {
    	String old = params.removeTransientParam(key);
        if (old != null) {
            updated = true;
        }
        return old;
    }

    public Date getTransientParamDateUpdated() {
		return params.getTransientParamDateUpdated();
	}
    
    public Set<String> getParamKeys() {
		return params.getParamKeys();
	}

	public  Set<String> getParamKeys(String regExp) {
		return params.getParamKeys(regExp);
	}

	public Set<String> getParamKeySet() {
		return params.getParamKeySet();
	}

	public Set<String> getParamKeySet(String regExp) {
		return params.getParamKeySet(regExp);
	}

	public String getParam(String key) {
    	return params.getParam(key);
    }
    
    /**
     * Falls back to the store's param when this object has none. A null store yields null rather
     * than an exception.
     */
    public String getParam(Store store, String key) {
        String result = getParam(key);
        if (result == null) {
            result = store == null ? null : store.getParam(key);
        }
        return result;
    }
    
    public Set<String> getTransientParamKeys() {
		return params.getTransientParamKeys();
	}

	public  Set<String> getTransientParamKeys(String regExp) {
		return params.getTransientParamKeys(regExp);
	}

    public String getTransientParam(String key) {
    	return params.getTransientParam(key);
    }

    public long getPriceMultiplier() {
        return priceMultiplier;
    }

    /**
     * The same compare-then-assign pattern is used in every setter below. It keeps updated false
     * when read() reloads identical values.
     */
    public void setPriceMultiplier(long priceMultiplier) {
        if (this.priceMultiplier != priceMultiplier) {
            this.priceMultiplier = priceMultiplier;
            updated = true;
        }
    }

    public int getPriceRoundingMethod() {
        return priceRoundingMethod;
    }

    public void setPriceRoundingMethod(int priceRoundingMethod) {
        if (this.priceRoundingMethod != priceRoundingMethod) {
            this.priceRoundingMethod = priceRoundingMethod;
            updated = true;
        }
    }

    public int getPointsPerVisit() {
        return pointsPerVisit;
    }

    public void setPointsPerVisit(int pointsPerVisit) {
        if (this.pointsPerVisit != pointsPerVisit) {
            this.pointsPerVisit = pointsPerVisit;
            updated = true;
        }
    }

    public long getVisitMinimumPurchase() {
        return visitMinimumPurchase;
    }

    public void setVisitMinimumPurchase(long visitMinimumPurchase) {
        if (this.visitMinimumPurchase != visitMinimumPurchase) {
            this.visitMinimumPurchase = visitMinimumPurchase;
            updated = true;
        }
    }

	public int getActivationPoints() {
        return activationPoints;
    }

    public void setActivationPoints(int activationPoints) {
        if (this.activationPoints != activationPoints) {
            this.activationPoints = activationPoints;
            updated = true;
        }
    }

    public int getDobPoints() {
        return dobPoints;
    }

    public void setDobPoints(int dobPoints) {
        if (this.dobPoints != dobPoints) {
            this.dobPoints = dobPoints;
            updated = true;
        }
    }

    public int getAccountAnniversaryPoints() {
        return accountAnniversaryPoints;
    }

    public void setAccountAnniversaryPoints(int accountAnniversaryPoints) {
        if (this.accountAnniversaryPoints != accountAnniversaryPoints) {
            this.accountAnniversaryPoints = accountAnniversaryPoints;
            updated = true;
        }
    }

    public long getAllowance() {
        return allowance;
    }

    public void setAllowance(long allowance) {
        if (this.allowance != allowance) {
            this.allowance = allowance;
            updated = true;
        }
    }

    public int getAllowanceMode() {
        return allowanceMode;
    }

    /**
     * No range check; a value outside the ALLOWANCE_MODE constants makes getAllowanceModeTag
     * return null.
     */
    public void setAllowanceMode(int allowanceModeId) {
        if (this.allowanceMode != allowanceModeId) {
            this.allowanceMode = allowanceModeId;
            updated = true;
        }
    }

    public int getAllowanceModeOffset() {
        return allowanceModeOffset;
    }

    public void setAllowanceModeOffset(int allowanceModeOffset) {
        if (this.allowanceModeOffset != allowanceModeOffset) {
            this.allowanceModeOffset = allowanceModeOffset;
            updated = true;
        }
    }

    public boolean isAllowanceUseItOrLoseIt() {
        return allowanceUseItOrLoseIt;
    }

    public void setAllowanceUseItOrLoseIt(boolean allowanceUseItOrLoseIt) {
        if (this.allowanceUseItOrLoseIt != allowanceUseItOrLoseIt) {
            this.allowanceUseItOrLoseIt = allowanceUseItOrLoseIt;
            updated = true;
        }
    }

    public long getRedemptionPriceMultiplier() {
        return redemptionPriceMultiplier;
    }

    public void setRedemptionPriceMultiplier(long redemptionPriceMultiplier) {
        if (this.redemptionPriceMultiplier != redemptionPriceMultiplier) {
            this.redemptionPriceMultiplier = redemptionPriceMultiplier;
            updated = true;
        }
    }

    public int getRedemptionPriceRoundingMethod() {
        return redemptionPriceRoundingMethod;
    }

    public void setRedemptionPriceRoundingMethod(int redemptionPriceRoundingMethod) {
        if (this.redemptionPriceRoundingMethod != redemptionPriceRoundingMethod) {
            this.redemptionPriceRoundingMethod = redemptionPriceRoundingMethod;
            updated = true;
        }
    }

    public int getExpiresAfter() {
        return expiresAfter;
    }

    public void setExpiresAfter(int tmpExpiresAfter) {
        if (this.expiresAfter != tmpExpiresAfter) {
            this.expiresAfter = tmpExpiresAfter;
            updated = true;
        }
    }

    /**
     * Only -1 means no expiry; 0 or other negative values count as expiring.
     */
    public boolean doesExpire() {
        return expiresAfter != -1;
    }

    public int getPointsThreshold() {
        return pointsThreshold;
    }

    public void setPointsThreshold(int tmpPointsThreshold) {
        if (this.pointsThreshold != tmpPointsThreshold) {
            this.pointsThreshold = tmpPointsThreshold;
            updated = true;
        }
    }

    public boolean isLoyaltyOnDiscountedOrders() {
        return loyaltyOnDiscountedOrders;
    }

    public void setLoyaltyOnDiscountedOrders(boolean tmpLoyaltyOnDiscountedOrders) {
        if (this.loyaltyOnDiscountedOrders != tmpLoyaltyOnDiscountedOrders) {
            this.loyaltyOnDiscountedOrders = tmpLoyaltyOnDiscountedOrders;
            updated = true;
        }
    }

    public boolean isPartialLoyaltyOnComp() {
        return partialLoyaltyOnComp;
    }

    public void setPartialLoyaltyOnComp(boolean tmpPartialLoyaltyOnComp) {
        if (this.partialLoyaltyOnComp != tmpPartialLoyaltyOnComp) {
            this.partialLoyaltyOnComp = tmpPartialLoyaltyOnComp;
            updated = true;
        }
    }

    public int getPartialLoyaltyRoundingMethod() {
        return partialLoyaltyRoundingMethod;
    }

    public void setPartialLoyaltyRoundingMethod(int tmpPartialLoyaltyRoundingMethod) {
        if (this.partialLoyaltyRoundingMethod != tmpPartialLoyaltyRoundingMethod) {
            this.partialLoyaltyRoundingMethod = tmpPartialLoyaltyRoundingMethod;
            updated = true;
        }
    }

    /**
     * Earned points for a whole order. Refunds return the negated magnitude.
     */
    public int getPoints(CustomerOrder customerOrder) {
        int result = 0;
        // Orders with discounts earn only when loyaltyOnDiscountedOrders is set and
        // priceMultiplier is non-zero. Otherwise result stays 0, and even a refund returns 0.
        if (customerOrder.getDiscountCount() == 0 || (isLoyaltyOnDiscountedOrders() && priceMultiplier != 0)) {
            result = 0;
            // Any complimentary or redemption selection cancels the visit bonus. Its own points
            // are still added through getPoints(selection), which decides per selection.
            boolean isNothingComplOrRedemption = true;

            for (MainSelection selection : customerOrder.getActiveSelections()) {
                if (isNothingComplOrRedemption && (selection.isComplimentary() || selection.isLoyaltyRedemption())) {
                    isNothingComplOrRedemption = false;
                }
                result += getPoints(selection);
            }
            // Multipliers and percentages are scaled by 10000
            for (CustomerOrderDiscount discount : customerOrder.getDiscounts()) {
                // Each discount removes the points its amount would have earned. With multiplier
                // 5000 and amount 301, 150.5 becomes 150 (floor) or 151 (round, ceil). The
                // compound assignment narrows the double back to int.
                switch (priceRoundingMethod) {
                    case LOYALTY_PRICE_ROUNDING_METHOD_FLOOR:
                        result -= Math.floor(priceMultiplier * discount.getAmount() / 10000d);
                        break;
                    case LOYALTY_PRICE_ROUNDING_METHOD_ROUND:
                        result -= Math.round(priceMultiplier * discount.getAmount() / 10000d);
                        break;
                    case LOYALTY_PRICE_ROUNDING_METHOD_CEIL:
                        result -= Math.ceil(priceMultiplier * discount.getAmount() / 10000d);
                        break;
                }
            }
            if (isNothingComplOrRedemption) {
                // Example: total 1100, tax 100 and minimum 1000 gives 1000 >= 1000, so the bonus
                // is added.
                result += customerOrder.getTotal() - customerOrder.getTax() >= visitMinimumPurchase ? pointsPerVisit : 0;
            }
            // Discounts can push the sum below zero; it is clamped before the sign flip, so the
            // result can be negative only for a refund.
            if (result < 0) {
                result = 0;
            }
        }
        // The sign flip comes last, so refunds give the same magnitude as a normal order,
        // negated.
        if (customerOrder.getType() == CustomerOrder.TYPE_REFUND) {
            result = -result;
        }
        return result;
    }

    public int getPoints(Selection selection) {
        return getPoints(selection, false, false);
    }

    /**
     * isPrice is true when called for combo parts and sides, so children earn only fixed recipe or
     * combo-item points, never price-based points. getOriginal bypasses the complimentary and
     * redemption exclusion and is passed to getCharge.
     */
    public int getPoints(Selection selection, boolean isPrice, boolean getOriginal) {
        int result = 0;
        // Deposit and gift card selections earn nothing, and their children are not visited
        // either.
        if (!(selection instanceof DepositSelection || selection instanceof GiftCardSelection)) {
            // Eligible when not complimentary (or partial comp earning is on) and not a loyalty
            // redemption; getOriginal makes any selection eligible.
            if (((!selection.isComplimentary() || isPartialLoyaltyOnComp()) && !selection.isLoyaltyRedemption()) || getOriginal) {
                // A value of -1 means none is set. The fallback order is recipe points, then combo
                // item points, then price-based points.
                if (selection.getRecipe() != null && selection.getRecipe().getLoyaltyPoints() != -1) {
                    if (selection.isComplimentary()) {
                        // The complimentary percentage is scaled by 10000. With 10 recipe points
                        // and 2500 (25%) comped, 10 × 7500 / 10000 = 7.5 per unit. That gives 7
                        // (floor) or 8 (round, ceil), multiplied by the absolute quantity.
                        switch (partialLoyaltyRoundingMethod) {
                            case LOYALTY_PRICE_ROUNDING_METHOD_FLOOR:
                                result += 0 +
                                        Math.floor((selection.getRecipe().getLoyaltyPoints() * (10000d - (double) selection.getComplimentaryPercentage()) / 10000d)) * selection.getAbsoluteQuantity();
                                break;
                            case LOYALTY_PRICE_ROUNDING_METHOD_ROUND:
                                result += 0 +
                                        Math.round((selection.getRecipe().getLoyaltyPoints() * (10000d - (double) selection.getComplimentaryPercentage()) / 10000d)) * selection.getAbsoluteQuantity();
                                break;
                            case LOYALTY_PRICE_ROUNDING_METHOD_CEIL:
                                result += 0 +
                                        Math.ceil((selection.getRecipe().getLoyaltyPoints() * (10000d - (double) selection.getComplimentaryPercentage()) / 10000d)) * selection.getAbsoluteQuantity();
                                break;
                        }

                    } else {
                        // Full fixed points per unit times absolute quantity, so the sign comes
                        // only from the refund flip at order level.
                        result += 0 + selection.getRecipe().getLoyaltyPoints() * selection.getAbsoluteQuantity();
                    }
                } else if (selection instanceof ComboSelection && ((ComboSelection) selection).getComboItem() != null && ((ComboSelection) selection).getComboItem().getLoyaltyPoints() != -1) {
                    if (selection.isComplimentary()) {
                        switch (partialLoyaltyRoundingMethod) {
                            case LOYALTY_PRICE_ROUNDING_METHOD_FLOOR:
                                result += 0 +
                                        Math.floor((((ComboSelection) selection).getComboItem().getLoyaltyPoints() * (10000d - (double) selection.getComplimentaryPercentage()) / 10000d)) * selection.getAbsoluteQuantity();
                                break;
                            case LOYALTY_PRICE_ROUNDING_METHOD_ROUND:
                                result += 0 +
                                        Math.round((((ComboSelection) selection).getComboItem().getLoyaltyPoints() * (10000d - (double) selection.getComplimentaryPercentage()) / 10000d)) * selection.getAbsoluteQuantity();
                                break;
                            case LOYALTY_PRICE_ROUNDING_METHOD_CEIL:
                                result += 0 +
                                        Math.ceil((((ComboSelection) selection).getComboItem().getLoyaltyPoints() * (10000d - (double) selection.getComplimentaryPercentage()) / 10000d)) * selection.getAbsoluteQuantity();
                                break;
                        }

                    } else {
                        result += 0 + ((ComboSelection) selection).getComboItem().getLoyaltyPoints() * selection.getAbsoluteQuantity();
                    }
                } else if (!isPrice && priceMultiplier != 0) {
                    switch (priceRoundingMethod) {
                        case LOYALTY_PRICE_ROUNDING_METHOD_FLOOR:
                            result += 0 + selection.getAbsoluteQuantity() *
                                    Math.floor((priceMultiplier * ((selection.getCharge(getOriginal) - selection.getComplimentaryAmount()) / selection.getQuantity()) / 10000d));

                            break;
                        case LOYALTY_PRICE_ROUNDING_METHOD_ROUND:
                            result += 0 + selection.getAbsoluteQuantity() *
                                    Math.round((priceMultiplier * ((selection.getCharge(getOriginal) - selection.getComplimentaryAmount()) / selection.getQuantity()) / 10000d));
                            break;
                        case LOYALTY_PRICE_ROUNDING_METHOD_CEIL:
                            result += 0 + selection.getAbsoluteQuantity() *
                                    Math.ceil((priceMultiplier * ((selection.getCharge(getOriginal) - selection.getComplimentaryAmount()) / selection.getQuantity()) / 10000d));
                            break;
                    }
                }
            }
            // Children are visited even when the parent itself earned nothing; each child is
            // checked on its own for comp and redemption status.
            if (selection instanceof ComboSelection) {
                for (MainSelection mainSelection : ((ComboSelection) selection).getActiveSelections()) {
                    result += getPoints(mainSelection, true, getOriginal);
                }
            } else if (selection instanceof MainSelection) {
                for (MainSelection.Side side : ((MainSelection) selection).getActiveSides()) {
                    result += getPoints(side.getSelection(), true, getOriginal);
                }
            }
        }
        return result;
    }

    /**
     * Points spent on an order: the cost of each redemption selection plus the points required by
     * qualifying discounts. Refunds negate the total.
     */
    public int getPointsRedeemed(CustomerOrder customerOrder) {
        int result = 0;
        for (MainSelection mainSelection : customerOrder.getActiveSelections()) {
            if (mainSelection.isLoyaltyRedemption()) {
                // getOriginal true makes price-based costs use getCharge(true), matching how
                // getRedemptionAmount values the same selections.
                result += getPointsNeeded(mainSelection, false, true);
            }
        }
        for (CustomerOrderDiscount customerOrderDiscount : customerOrder.getDiscounts()) {
            // Only discounts requiring a positive number of points count as loyalty redemptions.
            if (customerOrderDiscount.getLoyaltyPointsNeeded() > 0) {
                result += customerOrderDiscount.getLoyaltyPointsNeeded();
            }
        }
        if (customerOrder.getType() == CustomerOrder.TYPE_REFUND) {
            result = -result;
        }
        return result;
    }

    /**
     * Money value of the redeemed items and point-paid discounts, counting the same items as
     * getPointsRedeemed.
     */
    public long getRedemptionAmount(CustomerOrder customerOrder) {
        long result = 0;
        for (MainSelection mainSelection : customerOrder.getActiveSelections()) {
            if (mainSelection.isLoyaltyRedemption()) {
                result += mainSelection.getCharge(true);
            }
        }
        for (CustomerOrderDiscount customerOrderDiscount : customerOrder.getDiscounts()) {
            if (customerOrderDiscount.getLoyaltyPointsNeeded() > 0) {
                result += customerOrderDiscount.getAmount();
            }
        }
        if (customerOrder.getType() == CustomerOrder.TYPE_REFUND) {
            result = -result;
        }
        return result;
    }

    public int getPointsNeeded(Selection selection) {
        return getPointsNeeded(selection, false, false);
    }

    /**
     * Same precedence and child recursion as getPoints(Selection, ...), but using
     * loyaltyPointsNeeded and redemptionPriceMultiplier, with no complimentary adjustment. For
     * example, multiplier 20000 on a per-unit charge of 500 costs 1000 points per unit.
     */
    public int getPointsNeeded(Selection selection, boolean isPrice, boolean getOriginal) {
        int result = 0;
        if (selection.getRecipe() != null && selection.getRecipe().getLoyaltyPointsNeeded() != -1) {
            result += 0 + selection.getRecipe().getLoyaltyPointsNeeded() * selection.getAbsoluteQuantity();
        } else if (selection instanceof ComboSelection && ((ComboSelection) selection).getComboItem() != null && ((ComboSelection) selection).getComboItem().getLoyaltyPointsNeeded() != -1) {
            result += 0 + ((ComboSelection) selection).getComboItem().getLoyaltyPointsNeeded() * selection.getAbsoluteQuantity();
        } else if (!isPrice && redemptionPriceMultiplier != 0) {
            switch (redemptionPriceRoundingMethod) {
                case LOYALTY_PRICE_ROUNDING_METHOD_FLOOR:
                    result += 0 + selection.getAbsoluteQuantity() *
                            Math.floor((redemptionPriceMultiplier * (selection.getCharge(getOriginal) / selection.getQuantity()) / 10000d));
                    break;
                case LOYALTY_PRICE_ROUNDING_METHOD_ROUND:
                    result += 0 + selection.getAbsoluteQuantity() * Math.round((redemptionPriceMultiplier * (selection.getCharge(getOriginal) / selection.getQuantity()) / 10000d));
                    break;
                case LOYALTY_PRICE_ROUNDING_METHOD_CEIL:
                    result += 0 + selection.getAbsoluteQuantity() *
                            Math.ceil((redemptionPriceMultiplier * (selection.getCharge(getOriginal) / selection.getQuantity()) / 10000d));
                    break;
            }
        }
        // Combo parts and sides add only their fixed point costs, because isPrice is true for
        // them.
        if (selection instanceof ComboSelection) {
            for (MainSelection mainSelection : ((ComboSelection) selection).getActiveSelections()) {
                result += getPointsNeeded(mainSelection, true, getOriginal);
            }
        } else if (selection instanceof MainSelection) {
            for (MainSelection.Side side : ((MainSelection) selection).getActiveSides()) {
                result += getPointsNeeded(side.getSelection(), true, getOriginal);
            }
        }
        return result;
    }
    
    public boolean containsKey(String key) {
        return params.containsKey(key);
    }

    public boolean containsTransientKey(String key) {
        return params.containsTransientKey(key);
    }

    public boolean containsTransientValue(String value) {
        return params.containsTransientValue(value);
    }

    public boolean containsValue(String value) {
        return params.containsValue(value);
    }

    public boolean equalsParams(HashMap map) {
        return params.equals(map);
    }

    public int getParamCount() {
        return params.getParamCount();
    }

	public int getParamCount(String key) {
		return params.getParamCount(key);
	}

	public HashMap<String, String> getParams() {
        return params.getParams();
    }

    public int getTransientParamCount() {
        return params.getTransientParamCount();
    }

	public int getTransientParamCount(String key) {
		return params.getTransientParamCount(key);
	}

	public boolean removeAllParams() {
        return params.removeAllParams();
    }

    public void setParamDateUpdated(Date date) {
        params.setParamDateUpdated(date);
    }

    public void setParams(HashMap<String, String> m) {
        params.setParams(m);
    }

    public void setTransientParamDateUpdated(Date date) {
        params.setTransientParamDateUpdated(date);
    }

    /**
     * True stores the string "true"; false removes the key, so getBooleanParam then reads false.
     */
    public String addBooleanParam(String param, boolean value) {
        return value ? addParam(param, "true") : removeParam(param);
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, and false for null, so a
     * missing param reads as false.
     */
    public boolean getBooleanParam(String param) {
        return Boolean.parseBoolean(getParam(param));
    }
    
    /**
     * Labels the allowance period containing date in the store's time zone: D<day>/<year>,
     * W<week>/<year>, BW<week>/<year>, M<month>/<year> or Y<year>. Dates before the offset within
     * a period are moved back into the previous period. store must be non-null.
     */
    public String getAllowanceModeTag(Store store, Date date) {
        int allowanceModeOffset = getAllowanceModeOffset();
        Calendar calendar = Calendar.getInstance(store.getTimeZone());
        calendar.setTime(date);
        int calendarYear = calendar.get(Calendar.YEAR);
        String mode = null;
        switch (getAllowanceMode()) {
            case ALLOWANCE_MODE_DAILY: {
                // Hours before the offset belong to the previous day. With offset 4, 02:30 on 1
                // January is labelled with the last day of the previous year. The year is read
                // again after the shift for that reason.
                if (calendar.get(Calendar.HOUR_OF_DAY) < allowanceModeOffset) {
                    calendar.add(Calendar.DATE, -1);
                    calendarYear = calendar.get(Calendar.YEAR);
                }
                mode = "D" + DateUtils.getDayOfYear(calendar.getTime()) + "/" + calendarYear;
                break;
            }
            case ALLOWANCE_MODE_WEEKLY: {
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Days before the offset count
                // toward the previous week.
                if (calendar.get(Calendar.DAY_OF_WEEK) < allowanceModeOffset) {
                    calendar.add(Calendar.WEEK_OF_YEAR, -1);
                    calendarYear = calendar.get(Calendar.YEAR);
                }
                // The week-based year is used when supported, so late-December days that fall in
                // week 1 get the following year's label.
                mode = "W" + calendar.get(Calendar.WEEK_OF_YEAR) + "/" + (calendar.isWeekDateSupported() ? calendar.getWeekYear() : calendarYear);
                break;
            }
            case ALLOWANCE_MODE_BI_WEEKLY: {
                // Day within the two-week cycle: 1-7 on odd weeks, 8-14 on even weeks
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                // Example: Tuesday is 3, which becomes 10 in an even week.
                dayOfWeek += calendar.get(Calendar.WEEK_OF_YEAR) % 2 == 0 ? 7 : 0;
                Calendar dml = Calendar.getInstance(store.getTimeZone());
                dml.add(Calendar.DATE, -7);
                // With offset 10, an even-week Monday (9) moves back two weeks, while an odd-week
                // Monday (2) moves back one week.
                if (dayOfWeek < allowanceModeOffset) {
                    calendar.add(Calendar.WEEK_OF_YEAR, allowanceModeOffset > 7 && dayOfWeek > 7 ? -2 : -1);
                    calendarYear = calendar.get(Calendar.YEAR);
                }
                mode = "BW" + calendar.get(Calendar.WEEK_OF_YEAR) + "/" + (calendar.isWeekDateSupported() ? calendar.getWeekYear() : calendarYear);
                break;
            }
            case ALLOWANCE_MODE_MONTHLY: {
                // Days of the month before the offset belong to the previous month. With offset
                // 15, 10 January becomes M12 of the previous year.
                if (calendar.get(Calendar.DATE) < allowanceModeOffset) {
                    calendar.add(Calendar.MONTH, -1);
                    calendarYear = calendar.get(Calendar.YEAR);
                }
                // Calendar.MONTH is zero-based, hence the +1.
                mode = "M" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendarYear;
                break;
            }
            case ALLOWANCE_MODE_YEARLY: {
                // Gregorian leap-year rule. After February in a leap year the cutoff moves one day
                // later, so the same calendar date starts the period. With offset 60, 1 March is
                // day 61, and 61 < 61 is false, so that day stays in the current year.
                boolean isLeapYear = (calendarYear % 4 == 0 && calendarYear % 100 != 0)
                        || calendarYear % 400 == 0;
                if (DateUtils.getDayOfYear(calendar.getTime()) < (isLeapYear && calendar.get(Calendar.MONTH) > 1 ? allowanceModeOffset + 1 : allowanceModeOffset)) {
                    calendarYear--;
                }
                mode = "Y" + calendarYear;
                break;
            }
        }
        return mode;
    }

    /**
     * Returns the start date's tag when start and end fall in different periods. Returns null when
     * they share a period or the mode is unknown. With a monthly offset of 1, 31 January to 1
     * February gives M1/<year>.
     */
    public String getAllowanceModeTag(Store store, Date start, Date end) {
        String startResult = getAllowanceModeTag(store, start);
        String endResult = getAllowanceModeTag(store, end);
        return startResult == null || startResult.equals(endResult) ? null : startResult;
    }

}
