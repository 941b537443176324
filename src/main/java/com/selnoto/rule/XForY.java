/*
 * Decides which selections of a customer order are free under an X-for-Y deal and what each then
 * costs. Settings such as X, Y, flags, a per-item free amount limit and item and menu ids are
 * stored as string parameters under fixed names or prefixes. On first use, generateCache groups
 * the qualifying selections of the order into price-ordered buckets, either for the whole order or
 * per selection group, and optionally split by recipe or ref id. isApplied works out which bucket
 * positions are free and memoizes the answer per remote id, and getCharge turns that answer into a
 * price. All cache fields are read and written under the params lock.
 */
package com.selnoto.rule;

import com.selnoto.CustomerOrder;
import com.selnoto.CustomerOrderTax;
import com.selnoto.MainItem;
import com.selnoto.MainSelection;
import com.selnoto.Menu;
import com.selnoto.Selection;
import com.selnoto.Store;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Rule "X for Y".
 *
 */
public class XForY extends Rule implements SelectionChargeRule {
    /**
     * Item ids are stored as parameters named with this prefix plus the id, with the id itself as
     * the value, so membership is a key lookup.
     */
    public static String ITEM_ID_PARAM_PREFIX = "ITEM_ID_";
    public static String MENU_ID_PARAM_PREFIX = "MENU_ID_";

    /**
     * Built lazily by generateCache for one order and reset to null by clearCache; while it is
     * null, the next isApplied rebuilds it.
     */
    protected Cache cache = null;
    /**
     * Used instead of cache when group items is on; selections without a group id are left out.
     */
    protected Hashtable<String,Cache> cacheBySelectionGroup = null;
    protected Hashtable<String,Boolean> cacheIsApplied = null;

    public boolean contains(MainItem item) {
        return contains(item.getId());
    }

    public boolean contains(long id) {
        return getParam(ITEM_ID_PARAM_PREFIX + id) != null;
    }

    public void addItem(MainItem item) {
        addItem(item.getId());
    }

    public void addItem(long id) {
        addParam(ITEM_ID_PARAM_PREFIX + id, Long.toString(id));
    }

    public void removeItem(MainItem item) {
        removeItem(item.getId());
    }

    public void removeItem(long id) {
        removeParam(ITEM_ID_PARAM_PREFIX + id);
    }

    /**
     * Resolves each stored id through the store and skips ids the store returns null for; the
     * result enumerates a new Vector filled under the params lock.
     */
    public Enumeration getItems(Store store) {
        Enumeration items;
        synchronized(params) {
            Vector v = new Vector();
            Iterator<String> it = getParamKeys(ITEM_ID_PARAM_PREFIX).iterator();
            while(it.hasNext()) {
                String id = it.next();
                MainItem item = (MainItem)store.getItem(Long.parseLong(getParam(id)));
                if(item != null)
                    v.addElement(item);
            }
            items = v.elements();
        }
        return items;
    }

    public boolean contains(Menu menu) {
        return containsMenu(menu.getId());
    }

    public boolean containsMenu(long id) {
        return getParam(MENU_ID_PARAM_PREFIX + id) != null;
    }

    public void addMenu(Menu menu) {
        addMenu(menu.getId());
    }

    public void addMenu(long id) {
        addParam(MENU_ID_PARAM_PREFIX + id, Long.toString(id));
    }

    public void removeMenu(Menu menu) {
        removeMenu(menu.getId());
    }

    public void removeMenu(long id) {
        removeParam(MENU_ID_PARAM_PREFIX + id);
    }

    public Enumeration getMenus(Store store) {
        Enumeration menus;
        synchronized(params) {
            Vector v = new Vector();
            Iterator<String> it = getParamKeys(MENU_ID_PARAM_PREFIX).iterator();
            while(it.hasNext()) {
                String id = it.next();
                Menu menu = store.getMenu(Long.parseLong(getParam(id)));
                if(menu != null)
                    v.addElement(menu);
            }
            menus = v.elements();
        }
        return menus;
    }

    /**
     * An unset X or Y reads as 0, so with both unset isApplied returns false because X is not
     * greater than Y.
     */
    public int getX() {
        String param = getParam("X");
        return param == null ? 0 : Integer.parseInt(param);
    }

    public void setX(int x) {
        addParam("X", Integer.toString(x));
    }

    public int getY() {
        String param = getParam("Y");
        return param == null ? 0 : Integer.parseInt(param);
    }

    public void setY(int y) {
        addParam("Y", Integer.toString(y));
    }

    public void setFreeItemsTaxable(boolean taxable) {
        addParam("FREE_ITEMS_TAXABLE", new Boolean(taxable).toString());
    }

    public boolean isFreeItemsTaxable() {
        return Boolean.parseBoolean(getParam("FREE_ITEMS_TAXABLE"));
    }

    public void setMatchItems(boolean matchItems) {
        addParam("MATCH_ITEMS", new Boolean(matchItems).toString());
    }

    public boolean isMatchItems() {
        return Boolean.parseBoolean(getParam("MATCH_ITEMS"));
    }

    public void setGroupItems(boolean groupItems) {
        addParam("GROUP_ITEMS", new Boolean(groupItems).toString());
    }

    public void setFreeAmountLimitPerItem(long limit) {
        addParam("FREE_AMOUNT_LIMIT", Long.toString(limit));
    }

    public boolean hasFreeAmountLimitPerItem() {
        return getParam("FREE_AMOUNT_LIMIT") != null;
    }

    /**
     * Long.parseLong throws NumberFormatException when the limit is unset, so callers check
     * hasFreeAmountLimitPerItem first, as getCharge does.
     */
    public long getFreeAmountLimitPerItem() {
        return Long.parseLong(getParam("FREE_AMOUNT_LIMIT"));
    }

    public void removeFreeAmountLimitPerItem() {
        removeParam("FREE_AMOUNT_LIMIT");
    }

    public boolean isGroupItems() {
        return Boolean.parseBoolean(getParam("GROUP_ITEMS"));
    }

    /**
     * Only parameters under REMOTE_ID_PARAM_PREFIX drop the cache here; removeAllParams always
     * drops it.
     */
    public String addParam(String name, String value) {
        String v = super.addParam(name, value);
        if(name.startsWith(REMOTE_ID_PARAM_PREFIX)) {
            clearCache();
        }
        return v;
    }

    public boolean removeAllParams() {
        boolean v = super.removeAllParams();
        clearCache();
        return v;
    }

    public String removeParam(String name) {
        String v = super.removeParam(name);
        if(name.startsWith(REMOTE_ID_PARAM_PREFIX)) {
            clearCache();
        }
        return v;
    }

    public long getCharge(Selection selection, boolean taxIncluded) {
        return getCharge(selection, taxIncluded, null);
    }

    /**
     * A free selection costs 0, or only the part of its charge above the per-item limit. Example:
     * a charge of 1200 with a limit of 1000 gives 200, and a charge of 800 gives 0.
     */
    public long getCharge(Selection selection, boolean taxIncluded, CustomerOrderTax tax) {
        long charge = selection.getCharge(selection.getPrice(), taxIncluded, false, tax);
        synchronized(params) {
            if(isApplied(selection)) {
                if(hasFreeAmountLimitPerItem() && charge > getFreeAmountLimitPerItem())
                    return charge - getFreeAmountLimitPerItem();
                else
                    return 0L;
            } else {
                return charge;
            }
        }
    }

    public boolean isApplied(Selection selection) {
        boolean applied = false;
        synchronized(params) {
            generateCache(selection.getOrder());
            Boolean b = (Boolean)cacheIsApplied.get(selection.getRemoteId());
            if(b == null) {
                // Only single-quantity selections whose remote id passes containsValue can be
                // free; all others are stored as false.
                if(selection.getQuantity() == 1 && containsValue(selection.getRemoteId())) {
                    int x = getX();
                    int y = getY();
                    Set ids = getParamKeys(REMOTE_ID_PARAM_PREFIX);
                    // No deal applies when X is not greater than Y, or when fewer remote ids are
                    // configured than X. Example: X=3, Y=2 with only 2 remote-id parameters gives
                    // false.
                    if(x <= y || ids.size() < x) {
                        applied = false;
                    } else {
                        applied = isApplied(selection, x, y);
                    }
                }
                cacheIsApplied.put(selection.getRemoteId(), applied);
            } else {
                applied = b.booleanValue();
            }
        }
        return applied;
    }

    /**
     * Picks the bucket the selection was counted in, then hands out free slots in two passes over
     * price groups in ascending price order, stopping once the slots run out or this selection is
     * found.
     */
    private boolean isApplied(Selection selection, int x, int y) {
        boolean applied = false;
        synchronized(params) {
            Charges charges = null;
            // With group items on, a selection without a group id, or whose group has no cache,
            // gets no bucket and is not applied.
            if(isGroupItems()) {
                if(selection.hasSelectionGroupRemoteId()) {
                    String groupId = selection.getSelectionGroupRemoteId();
                    Cache cache = (Cache)cacheBySelectionGroup.get(groupId);
                    if(cache != null) {
                        charges = getCharges(selection, cache);
                    }
                }
            } else {
                charges = getCharges(selection, cache);
            }
            if(charges == null || charges.count < x) {
                // Not applied due to insufficient items in order.
            } else {
                // Each complete set of X counted selections earns X-Y free slots, and leftovers
                // beyond a multiple of X earn none. Example: X=3, Y=2, count 7 gives
                // ((3-2)*(7-1))/3 = 2.
                int free = ((x - y) * (charges.count - (charges.count)%x)) / x;
                Iterator it1 = charges.charges.values().iterator();
                while(it1.hasNext() && free > 0 && !applied) {
                    Vector v = (Vector)it1.next();
                    for(int i = 0; i < v.size() && free > 0 && !applied; i++) {
                        // In the first pass, positions whose index mod X is Y or more are free, so
                        // in each run of X the first Y are paid for.
                        if(i%x <= y - 1) {
                            continue;
                        }
                        Selection s = (Selection)v.elementAt(i);
                        free--;
                        if(s.getRemoteId().equals(selection.getRemoteId())) {
                            applied = true;
                        }
                    }
                }
                // The second pass uses slots left over when price groups don't fill whole runs:
                // each group is scanned from its end over the paid positions, cheaper groups
                // first. Example: X=3, Y=2, a cheap group of 2 and a dearer group of 1 gives count
                // 3 and one slot; the first pass finds no index with mod 3 of 2, so this pass
                // frees the cheap group's second selection.
                if(!applied && free > 0) {
                    Iterator it2 = charges.charges.values().iterator();
                    while(it2.hasNext() && free > 0 && !applied) {
                        Vector v = (Vector)it2.next();
                        for(int i = v.size() - 1; i >= 0 && free > 0 && !applied; i--) {
                            if(i%x > y - 1) {
                                continue;
                            }
                            Selection s = (Selection)v.elementAt(i);
                            free--;
                            if(s.getRemoteId().equals(selection.getRemoteId())) {
                                applied = true;
                            }
                        }
                    }
                }
            }
        }
        return applied;
    }

    /**
     * Runs only while cache is null, so an order is grouped once until clearCache is called; the
     * group and answer maps are reset along with it.
     */
    public void generateCache(CustomerOrder order) {
        synchronized(params) {
            if(cache == null) {
                cache = new Cache();
                cacheBySelectionGroup = new Hashtable<String,Cache>();
                cacheIsApplied = new Hashtable<String,Boolean>();
                Iterator<MainSelection> it = order.getActiveSelections().iterator();
                while(it.hasNext()) {
                    MainSelection selection = it.next();
                    // && binds tighter than ||, so when the order does not use the new
                    // calculation, every active selection is counted whatever its quantity or id.
                    if(selection.getQuantity() == 1 && containsValue(selection.getRemoteId()) || !order.isNewXForYCalc()) {
                        if(isGroupItems()) {
                            if(selection.hasSelectionGroupRemoteId()) {
                                String groupId = selection.getSelectionGroupRemoteId();
                                Cache cacheGroup = (Cache)cacheBySelectionGroup.get(groupId);
                                if(cacheGroup == null) {
                                    cacheGroup = new Cache();
                                    cacheBySelectionGroup.put(groupId, cacheGroup);
                                }
                                generateCache(selection, cacheGroup);
                            }
                        } else {
                            generateCache(selection, cache);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keys by the tax-excluded charge, so selections at the same price share one list, kept in the
     * order the active selections were iterated.
     */
    private void generateCache(Selection selection, Cache cache) {
        synchronized(params) {
            Long price = selection.getCharge(selection.getPrice(), false, false);
            Charges charges = getCharges(selection, cache);
            // A null bucket means match items is on and the selection has neither a recipe nor a
            // ref id, so it is not counted.
            if(charges == null)
                return;
            Vector v = (Vector)charges.charges.get(price);
            if(v == null) {
                v = new Vector();
                charges.charges.put(price, v);
            }
            v.addElement(selection);
            charges.count++;
        }
    }

    /**
     * Without match items, every selection shares the cache's single bucket. With it, a recipe id
     * takes precedence over a ref id, and a ref id of -1 counts as none. Buckets are created on
     * first lookup with count 0.
     */
    private Charges getCharges(Selection selection, Cache cache) {
        Charges charges;
        synchronized(params) {
            if(isMatchItems()) {
                if(selection.getRecipe() != null) {
                    Long id = selection.getRecipe().getId();
                    charges = (Charges)cache.chargesByRecipeId.get(id);
                    if(charges == null) {
                        charges = new Charges();
                        cache.chargesByRecipeId.put(id, charges);
                    }
                } else if(selection.getRefId() != -1) {
                    Long id = selection.getRefId();
                    charges = (Charges)cache.chargesByRefId.get(id);
                    if(charges == null) {
                        charges = new Charges();
                        cache.chargesByRefId.put(id, charges);
                    }
                } else {
                    charges = null;
                }
            } else {
                charges = cache.charges;
            }
        }
        return charges;
    }

    public void clearCache() {
        synchronized(params) {
            this.cache = null;
            this.cacheBySelectionGroup = null;
            this.cacheIsApplied = null;
        }
    }

    protected class Cache {
        Charges charges = new Charges();
        Hashtable<Long,Charges> chargesByRecipeId = new Hashtable<Long,Charges>();
        Hashtable<Long,Charges> chargesByRefId = new Hashtable<Long,Charges>();
    }

    /**
     * Maps tax-excluded price to its selections in ascending price order; count is the total
     * across all the lists.
     */
    protected class Charges {
        TreeMap<Long,Vector<Selection>> charges = new TreeMap<Long,Vector<Selection>>();
        int count = 0;
    }
}
