/*
 * Represents a sellable entry with a base price, an optional credit price, an addition price, and
 * per-tax amount overrides held in four tax maps. It also holds per-preparation charges and
 * several display and prompt settings. read loads state from a MappingFactory map, and write
 * produces a map with the same key layout, so the two must stay in step. Setters raise the
 * inherited updated flag. Linking a recipe, preparation or tax registers this item as a delete
 * veto listener on that object's serializer, so deleting() can refuse deletion of objects the item
 * still uses, and deleted() drops those registrations when the item itself goes. getTax and
 * getTaxCredit fall back to a percentage of the price when no explicit amount is stored, and the
 * nested info classes flatten the maps into lists of pairs.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;
import com.selnoto.util.RoundingUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class Item extends SerializableAdapter implements DeleteVetoListener {
    /**
     * Exposed by getSideCount and written under "sideCount"; read() does not load it, so within
     * this class it keeps its default of 0.
     */
    protected int sideCount = 0;
    /**
     * Base price as a whole long amount; getTax derives a tax from it when taxes holds no explicit
     * amount for that tax.
     */
    protected long price = 0;
    /**
     * Nullable credit price; null means no credit price has been set, and getTaxCredit multiplies
     * it, so it must be non-null whenever a credit tax has to be computed rather than looked up.
     */
    protected Long priceCredit = null;
    /**
     * Assigned directly by read() rather than through a setter, so loading it does not by itself
     * set updated.
     */
    protected long additionPrice = 0;
    protected Long additionPriceCredit = null;
    /**
     * Explicit tax amount per tax, overriding the percentage calculation in getTax. A stored 0
     * marks the item as exempt from that tax (isExempt, getExemptions). TreeMap keeps taxes in
     * their natural order, so Tax must be comparable.
     */
    protected final TreeMap<Tax, Long> taxes = new TreeMap<Tax, Long>();
    /**
     * Credit counterpart of taxes, consulted by getTaxCredit, isExemptCredit and
     * getExemptionsCredit.
     */
    protected final TreeMap<Tax, Long> taxesCredit = new TreeMap<Tax, Long>();
    /**
     * Explicit tax amounts that apply to the addition price; removeAdditionTaxAmount keeps the
     * veto registration for a tax while the tax is still listed in additionTaxesCredit.
     */
    protected final TreeMap<Tax, Long> additionTaxes = new TreeMap<Tax, Long>();
    protected final TreeMap<Tax, Long> additionTaxesCredit = new TreeMap<Tax, Long>();
    protected Date validFrom = null;
    protected Date validTo = null;
    protected Recipe recipe = null;
    /**
     * -1 means no shortcut; hasShortcut tests for exactly that value, and removeShortcut restores
     * it.
     */
    protected int shortcut = -1; 
    protected boolean promptForPrice = false;
    protected boolean promptForQuantity = false;
    protected boolean promptForName = false;
    protected boolean useScale = false;
    /**
     * Interval for time-based pricing; -1 means the item is not time based, which is what
     * isTimeBased tests.
     */
    protected long timeBased = -1;
    /**
     * Charge per linked preparation. Each key added through add() also has this item registered as
     * a delete veto listener on its serializer. Hashtable is synchronized per call, while the
     * compound add/remove methods rely on the item's own monitor.
     */
    protected final Hashtable<Preparation, Preparation.PreparationCharge> preparationCharges = new Hashtable<Preparation, Preparation.PreparationCharge>();
    /**
     * -1 means no colour set, tested by hasBackgroundColor; fontColor below uses the same
     * sentinel.
     */
    protected int backgroundColor = -1;
    protected int fontColor = -1;
    /**
     * -1 is the default here as well, but no has-method tests for it.
     */
    protected int loyaltyPoints = -1;
    protected int loyaltyPointsNeeded = -1;

    public Item() {
        super();
    }

    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        additionPrice  = factory.getLong(map, "additionPrice");
        additionPriceCredit  = factory.getLong(map, "additionPriceCredit");
        setPrice(factory.getLong(map, "price"));
        setPriceCredit(factory.getLong(map, "priceCredit"));
        setValidFrom(factory.getDate(map, "validFrom"));
        setValidTo(factory.getDate(map, "validTo"));
        // setRecipe ignores null, so a map without a "recipe" key leaves any previously linked
        // recipe in place.
        if (map.get("recipe") != null) {
            setRecipe(factory.get(Recipe.class, factory.getLong(map, "recipe"), factory.getString(map, "@url")));
        }
        setShortcut(factory.getInteger(map, "shortcut"));
        setPromptForPrice(factory.getBoolean(map, "promptForPrice"));
        setPromptForQuantity(factory.getBoolean(map, "promptForQuantity"));
        setPromptForName(factory.getBoolean(map, "promptForName"));
        setUseScale(factory.getBoolean(map, "useScale"));
        setTimeBasedInterval(factory.getLong(map, "timeBased"));
        setBackgroundColor(factory.getInteger(map, "backgroundColor"));
        setFontColor(factory.getInteger(map, "fontColor"));
        setLoyaltyPoints(factory.getInteger(map, "loyaltyPoints"));
        setLoyaltyPointsNeeded(factory.getInteger(map, "loyaltyPointsNeeded"));

        // Nested map of tax id string to amount string. Existing entries are overwritten, then
        // taxes absent from the map are removed. Example: current {1:50, 2:0} and map
        // {"2":"10","3":"5"} gives {2:10, 3:5} once tax 1 is dropped.
        if (map.get("taxes") != null) {
            ArrayList<Long> temp = new ArrayList();
            ArrayList<Tax> remove = new ArrayList();
            for (Iterator i = ((Map)map.get("taxes")).entrySet().iterator(); i.hasNext(); ) {
                Entry<String, String> entry = (Entry)i.next();
                // Long.parseLong throws NumberFormatException for a non-numeric key or value,
                // which aborts the whole read.
                Tax tax = factory.get(Tax.class, Long.parseLong(entry.getKey()), factory.getString(map, "@url"));
                addTaxAmount(tax, Long.parseLong(entry.getValue()));
                temp.add(tax.getId());
            }
            // Removals are collected first and applied afterwards, because removing from the
            // TreeMap while iterating its key set would throw ConcurrentModificationException.
            for (Tax tax : getTaxAmounts()) {
                if (!temp.contains(tax.getId())) {
                    remove.add(tax);
                }
            }
            for (Tax tax : remove) {
                removeTaxAmount(tax);
            }
        } else {
            // An absent "taxes" key is how write() encodes an empty map, so clearing here keeps
            // the round trip consistent.
            removeAllTaxAmounts();
        }

        // Same update-then-prune pass as for "taxes", applied to the credit amounts.
        if (map.get("taxesCredit") != null) {
            ArrayList<Long> temp = new ArrayList();
            ArrayList<Tax> remove = new ArrayList();
            for (Iterator i = ((Map)map.get("taxesCredit")).entrySet().iterator(); i.hasNext(); ) {
                Entry<String, String> entry = (Entry)i.next();
                Tax tax = factory.get(Tax.class, Long.parseLong(entry.getKey()), factory.getString(map, "@url"));
                addTaxAmountCredit(tax, Long.parseLong(entry.getValue()));
                temp.add(tax.getId());
            }
            for (Tax tax : getTaxAmountsCredit()) {
                if (!temp.contains(tax.getId())) {
                    remove.add(tax);
                }
            }
            for (Tax tax : remove) {
                removeTaxAmountCredit(tax);
            }
        } else {
            removeAllTaxAmountsCredit();
        }

        // Same pass for the addition tax amounts.
        if (map.get("additionTaxes") != null) {
            ArrayList<Long> temp = new ArrayList();
            ArrayList<Tax> remove = new ArrayList();
            for (Iterator i = ((Map)map.get("additionTaxes")).entrySet().iterator(); i.hasNext(); ) {
                Entry<String, String> entry = (Entry)i.next();
                Tax tax = factory.get(Tax.class, Long.parseLong(entry.getKey()), factory.getString(map, "@url"));
                addAdditionTaxAmount(tax, Long.parseLong(entry.getValue()));
                temp.add(tax.getId());
            }
            for (Tax tax : getAdditionTaxAmounts()) {
                if (!temp.contains(tax.getId())) {
                    remove.add(tax);
                }
            }
            for (Tax tax : remove) {
                removeAdditionTaxAmount(tax);
            }
        } else {
            removeAllAdditionTaxAmounts();
        }
        
        // Same pass for the credit addition tax amounts.
        if (map.get("additionTaxesCredit") != null) {
            ArrayList<Long> temp = new ArrayList();
            ArrayList<Tax> remove = new ArrayList();
            for (Iterator i = ((Map)map.get("additionTaxesCredit")).entrySet().iterator(); i.hasNext(); ) {
                Entry<String, String> entry = (Entry)i.next();
                Tax tax = factory.get(Tax.class, Long.parseLong(entry.getKey()), factory.getString(map, "@url"));
                addAdditionTaxAmountCredit(tax, Long.parseLong(entry.getValue()));
                temp.add(tax.getId());
            }
            for (Tax tax : getAdditionTaxAmountsCredit()) {
                if (!temp.contains(tax.getId())) {
                    remove.add(tax);
                }
            }
            for (Tax tax : remove) {
                removeAdditionTaxAmountCredit(tax);
            }
        } else {
            removeAllAdditionTaxAmountsCredit();
        }

        // Unlike the tax maps, pruning happens before adding: preparations whose id string is not
        // a key of the nested map are removed first. Each remaining entry is then added or
        // updated.
        if (map.get("preparationCharges") != null) {
            Set<String> ids = ((Map)map.get("preparationCharges")).keySet();
            ArrayList<Preparation> remove = new ArrayList<Preparation>();
            // remove() is called from a separate loop because it changes preparationCharges, which
            // backs this key set.
            for (Preparation preparation : getPreparations()) {
                if (!ids.contains(Long.toString(preparation.getId()))) {
                    remove.add(preparation);
                }
            }
            for (Preparation preparation : remove) {
                remove(preparation);
            }
            for (Iterator i = ((Map)map.get("preparationCharges")).entrySet().iterator(); i.hasNext(); ) {
                Entry<String, Map> entry = (Entry)i.next();
                Preparation preparation = factory.get(Preparation.class, Long.parseLong(entry.getKey()), factory.getString(map, "@url"));
                // Ids the factory cannot resolve are skipped silently instead of failing the whole
                // read.
                if (preparation == null) {
                    continue;
                }
                
                // pass the item's @url on to the charge's map
                factory.put(entry.getValue(), "@url", factory.getString(map,"@url"));
                
                // add() sets price and credit price, reusing any existing charge object so its tax
                // maps survive. The charge's own read then loads the rest of its nested map.
                add(preparation, factory.getLong(entry.getValue(), "price"), factory.getLong(entry.getValue(), "priceCredit"));
                getPreparationCharge(preparation).read(factory, entry.getValue());
            }
        } else {
            removeAllPreparationCharges();
        }
    }

    /**
     * Emits the keys read() consumes. Each tax map and the preparation charges are written only
     * when non-empty, and read() treats a missing key as "clear", so empty collections still
     * round-trip. The full flag is passed on to super and to every preparation charge.
     */
    public Map write(MappingFactory factory, boolean full) {
        Map result = super.write(factory, full);
        factory.put(result, "sideCount", getSideCount()); 
        factory.put(result, "price", getPrice());    
        factory.put(result, "priceCredit", getPriceCredit());  
        factory.put(result, "additionPrice", getAdditionPrice()); 
        factory.put(result, "additionPriceCredit", getAdditionPriceCredit()); 
        factory.put(result, "validFrom", getValidFrom());    
        factory.put(result, "validTo", getValidTo());
        // Only the recipe id is stored; read() resolves it back through the factory using "@url".
        if (getRecipe() != null) {
            factory.put(result, "recipe", getRecipe().getId());
        }
        factory.put(result, "shortcut", getShortcut());    
        factory.put(result, "promptForPrice", promptForPrice());    
        factory.put(result, "promptForQuantity", promptForQuantity());    
        factory.put(result, "promptForName", promptForName());    
        factory.put(result, "useScale", useScale());    
        factory.put(result, "timeBased", getTimeBasedInterval()); 
        factory.put(result, "backgroundColor", getBackgroundColor()); 
        factory.put(result, "fontColor", getFontColor());    
        factory.put(result, "loyaltyPoints", getLoyaltyPoints());    
        factory.put(result, "loyaltyPointsNeeded", getLoyaltyPointsNeeded());    
        
        if (!taxes.isEmpty()) {
            HashMap<String, String> data = new HashMap();
            result.put("taxes", data);
            // Keys and values are written as strings (tax id and amount), matching the
            // Long.parseLong calls in read().
            for (Entry<Tax, Long> entry : taxes.entrySet()) {
                data.put(Long.toString(entry.getKey().getId()), entry.getValue().toString());
            }
        }

        if (!taxesCredit.isEmpty()) {
            HashMap<String, String> data = new HashMap();
            result.put("taxesCredit", data);
            for (Entry<Tax, Long> entry : taxesCredit.entrySet()) {
                data.put(Long.toString(entry.getKey().getId()), entry.getValue().toString());
            }
        }

        if (!additionTaxes.isEmpty()) {
            HashMap<String, String> data = new HashMap();
            result.put("additionTaxes", data);
            for (Entry<Tax, Long> entry : additionTaxes.entrySet()) {
                data.put(Long.toString(entry.getKey().getId()), entry.getValue().toString());
            }
        }

        if (!additionTaxesCredit.isEmpty()) {
            HashMap<String, String> data = new HashMap();
            result.put("additionTaxesCredit", data);
            for (Entry<Tax, Long> entry : additionTaxesCredit.entrySet()) {
                data.put(Long.toString(entry.getKey().getId()), entry.getValue().toString());
            }
        }
        if (!preparationCharges.isEmpty()) {
            HashMap<String, Map> data = new HashMap();
            result.put("preparationCharges", data);
            for (Entry<Preparation, Preparation.PreparationCharge> entry : preparationCharges.entrySet()) {
                // Each charge serialises itself into a nested map keyed by the preparation id
                // string.
                data.put(Long.toString(entry.getKey().getId()), entry.getValue().write(factory, full));
            }
        }
        return result;
    }

    public String getAnnouncerName() {
        // A linked recipe's announcer name takes precedence over the item's own name; getOloName
        // follows the same rule.
        return recipe == null ? getName() : recipe.getAnnouncerName();
    }

    public String getOloName() {
        return recipe == null ? getName() : recipe.getOloName();
    }

    public boolean hasShortcut() {
        return shortcut != -1;
    }   

    public int getShortcut() {
        return shortcut;
    }

    public void setShortcut(int shortcut) {
        // Only a real change sets updated, so re-applying the same value (as read() does) does not
        // mark the item dirty. The other int and boolean setters follow this pattern.
        if (this.shortcut != shortcut) {
            this.shortcut = shortcut;
            updated = true;
        }
    }   

    public void removeShortcut() {
        setShortcut(-1);
    }
    
    public boolean hasBackgroundColor() {
        return backgroundColor != -1;
    }
    
    public int getBackgroundColor() {
        return backgroundColor;
    }
    
    public void setBackgroundColor(int backgroundColor) {
        if (this.backgroundColor != backgroundColor) {
            this.backgroundColor = backgroundColor;
            updated = true;
        }
    }   

    public void removeBackgroundColor() {
        setBackgroundColor(-1);
    }
    
    public boolean hasFontColor() {
        return fontColor != -1;
    }
    
    public int getFontColor() {
        return fontColor;
    }
    
    public void setFontColor(int fontColor) {
        if (this.fontColor != fontColor) {
            this.fontColor = fontColor;
            updated = true;
        }
    }  

    public void removeFontColor() {
        setFontColor(-1);
    }
    
    public int getLoyaltyPoints() {
        return loyaltyPoints;
    }
    
    public void setLoyaltyPoints(int loyaltyPoints) {
        if (this.loyaltyPoints != loyaltyPoints) {
            this.loyaltyPoints = loyaltyPoints;
            updated = true;
        }
    }
    
    public int getLoyaltyPointsNeeded() {
        return loyaltyPointsNeeded;
    }
    
    public void setLoyaltyPointsNeeded(int loyaltyPointsNeeded) {
        if (this.loyaltyPointsNeeded != loyaltyPointsNeeded) {
            this.loyaltyPointsNeeded = loyaltyPointsNeeded;
            updated = true;
        }
    }
    
    public boolean promptForPrice() {
        return promptForPrice;
    }   

    public void setPromptForPrice(boolean promptForPrice) {
        if (this.promptForPrice != promptForPrice) {
            this.promptForPrice = promptForPrice;
            updated = true;
        }
    }   

    public boolean promptForQuantity() {
        return promptForQuantity;
    }   

    public void setPromptForQuantity(boolean promptForQuantity) {
        if (this.promptForQuantity != promptForQuantity) {
            this.promptForQuantity = promptForQuantity;
            updated = true;
        }
    }   

    public boolean promptForName() {
        return promptForName;
    }   

    public void setPromptForName(boolean promptForName) {
        if (this.promptForName != promptForName) {
            this.promptForName = promptForName;
            updated = true;
        }
    }   

    public boolean useScale() {
        return useScale;
    }   

    public void setUseScale(boolean useScale) {
        if (this.useScale != useScale) {
            this.useScale = useScale;
            updated = true;
        }
    }

    public boolean isTimeBased() {
        return timeBased != -1;
    }

    public long getTimeBasedInterval() {
        return timeBased;
    }   

    public void setTimeBasedInterval(long timeBased) {
        if (this.timeBased != timeBased) {
            this.timeBased = timeBased;
            updated = true;
        }
    }   

    public void setRecipe(Recipe recipe) {
        // A null argument is ignored, so this cannot unlink a recipe. Re-setting an equal recipe
        // is also a no-op. Otherwise the veto registration moves from the old recipe to the new
        // one, so only the current recipe is protected against deletion.
        if (recipe != null && (this.recipe == null || ! this.recipe.equals(recipe))) {
            if (this.recipe != null) {
                this.recipe.getSerializer().removeDeleteVetoListener(this);
            }
            recipe.getSerializer().addDeleteVetoListener(this);
            this.recipe = recipe;
            updated = true;
        }
    }

    public long getAdditionPrice() {
        return additionPrice;
    }

    public Long getAdditionPriceCredit() {
        return additionPriceCredit;
    }

    public int getSideCount() {
        return sideCount;
    }

    public Recipe getRecipe() {
        return recipe;
    }

    public void setPrice(long price) {
        // Unlike the other setters, this marks the item updated even when the price is unchanged;
        // setPriceCredit and the validity date setters behave the same way.
        this.price = price;
        updated = true;
    }

    public long getPrice() {
        return price;
    }   

    public void setPriceCredit(Long priceCredit) {
        this.priceCredit = priceCredit;
        updated = true;
    }

    public Long getPriceCredit() {
        return priceCredit;
    }   

    public boolean isAvailable() {
        Integer availability = getAvailable();
        // No recipe yields a null availability, which counts as available; otherwise the recipe's
        // availability must reach 100. Example: 100 gives true, 99 gives false.
        return availability == null || availability.intValue() >= 100;
    }   

    public Integer getAvailable() {
        return recipe == null ? null : recipe.getAvailability();
    }   

    public Date getValidFrom() {
        return validFrom;
    }   

    public Date getValidTo() {
        return validTo;
    }   

    public boolean isValid() {
        Date d = new Date();
        // Both bounds are exclusive and both dates must be set, since each is dereferenced.
        // Example: with validFrom at noon, a call at exactly noon returns false.
        return d.getTime() > validFrom.getTime() && d.getTime() < validTo.getTime();
    }   

    public boolean isValid(Store store) {
        // Validity in a store depends only on whether the store has a menu for this item and that
        // menu is valid; validFrom and validTo are not consulted here.
        Menu menu = store.getMenu(this);
        return menu != null && menu.isValid();
    }   

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
        updated = true;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
        updated = true;
    }

    public synchronized void add(Preparation preparation, long price) {
        // Passing null as the credit price overwrites any credit price an existing charge already
        // had.
        add(preparation, price, null);
    }

    public synchronized void add(Preparation preparation, long price, Long priceCredit) {
        if (preparation != null) {
            // An existing charge object is reused, so only its price and credit price change and
            // its per-tax amounts are kept.
            Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
            if (preparationCharge == null) {
                preparationCharge = new Preparation.PreparationCharge(this);
                preparationCharges.put(preparation, preparationCharge);
            }
            preparationCharge.setPrice(price);
            preparationCharge.setPriceCredit(priceCredit);
            preparation.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }   

    public synchronized void remove(Preparation preparation) {
        // The veto registration is dropped only when the preparation was actually linked.
        if (preparationCharges.remove(preparation) != null) {
            preparation.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }   

    public synchronized void removeAllPreparationCharges() {
        if (!preparationCharges.isEmpty()) {
            // Registrations are removed before clear(), because the key set is empty afterwards.
            for (Preparation preparation : preparationCharges.keySet()) {
                preparation.getSerializer().removeDeleteVetoListener(this);
            }
            preparationCharges.clear();
            updated = true;
        }
    }

    public Long getCharge(Preparation preparation) {
        Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
        // null means the preparation is not linked, which is distinct from a linked preparation
        // with a charge of 0; getChargeCredit follows the same rule.
        return preparationCharge == null ? null : preparationCharge.getPrice();
    }   

    public Long getChargeCredit(Preparation preparation) {
        Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
        return preparationCharge == null ? null : preparationCharge.getPriceCredit();
    }   

    public Preparation.PreparationCharge getPreparationCharge(Preparation preparation) {
        return preparationCharges.get(preparation);
    }

    public boolean contains(Preparation preparation) {
        return preparationCharges.containsKey(preparation);
    }   

    public int getPreparationCount() {
        return preparationCharges.size();
    }

    public Iterable<Preparation> getPreparations() {
        return preparationCharges.keySet();
    }

    public synchronized void addTaxAmount(Preparation preparation, Tax tax, long amount) {
        // Creates a charge on demand when the preparation has none yet, then stores the amount on
        // that charge.
        Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
        if (preparationCharge == null) {
            preparationCharge = new Preparation.PreparationCharge(this);
            preparationCharges.put(preparation, preparationCharge);
        }
        preparationCharge.addTaxAmount(tax, amount);
    }

    public synchronized void removeTaxAmount(Preparation preparation, Tax tax) {
        Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
        if (preparationCharge != null) {
            preparationCharge.removeTaxAmount(tax);
        }
    }

    public synchronized void removeAllTaxAmounts(Preparation preparation) {
        Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
        if (preparationCharge != null) {
            preparationCharge.removeAllTaxAmounts();
        }
    }

    public Long getTax(Tax tax) {
        // An explicit amount wins, including 0 for an exemption. Otherwise the tax is price *
        // percentage / 10000, rounded by the tax's rounding method, so a percentage of 10000
        // yields the full price. Example: price 1000 and percentage 825 give 82.5 before rounding.
        Long result = getTaxAmount(tax);
        if (result == null) {
            double temp = getPrice() * tax.getPercentage();
            temp /= 10000.0;
            result = RoundingUtils.round(temp, tax.getRoundingMethod());
        }
        return result;
    }

    public Long getTaxAmount(Preparation preparation, Tax tax) {
        Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
        return preparationCharge == null ? null : preparationCharge.getTaxAmount(tax);
    }

    public boolean containsTaxAmount(Preparation preparation, Tax tax) {
        Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
        return preparationCharge != null && preparationCharge.containsTaxAmount(tax);
    }

    public int getTaxAmountCount(Preparation preparation) {
        Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
        return preparationCharge == null ? 0 : preparationCharge.getTaxAmountCount();
    }

    public Set<Tax> getTaxAmounts(Preparation preparation) {
        Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
        Set<Tax> result = preparationCharge == null ? null : preparationCharge.getTaxAmounts();
        // Returns a fresh empty TreeSet rather than null when the preparation has no charge, so
        // callers can iterate without a null check.
        return result == null ? new TreeSet<Tax>() : result;
    }

    public boolean isExempt(Tax tax) {
        // Only an explicitly stored 0 counts as an exemption; a tax with no entry is not exempt
        // even if its computed tax would round to 0.
        return getTaxAmount(tax) != null && getTaxAmount(tax) == 0;
    }

    public boolean isExempt(Preparation preparation, Tax tax) {
        return getTaxAmount(preparation, tax) != null && getTaxAmount(preparation, tax) == 0;
    }

    public Iterable<Tax> getExemptions() {
        // Builds a new Vector on every call, so the result is a snapshot that does not track later
        // changes.
        Vector<Tax> result = new Vector<Tax>();
        for (Tax tax : taxes.keySet()) {
            if (taxes.get(tax) == 0) {
                result.addElement(tax);
            }
        }
        return result;
    }

    public synchronized void addTaxAmountCredit(Preparation preparation, Tax tax, Long amount) {
        // A null amount means "no credit override" and removes any existing entry for this
        // preparation and tax.
        if (amount == null) {
            removeTaxAmountCredit(preparation, tax);
        } else {
            Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
            if (preparationCharge == null) {
                preparationCharge = new Preparation.PreparationCharge(this);
                preparationCharges.put(preparation, preparationCharge);
            }
            preparationCharge.addTaxAmountCredit(tax, amount);
        }
    }

    public synchronized void removeTaxAmountCredit(Preparation preparation, Tax tax) {
        Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
        if (preparationCharge != null) {
            preparationCharge.removeTaxAmountCredit(tax);
        }
    }

    public synchronized void removeAllTaxAmountsCredit(Preparation preparation) {
        Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
        if (preparationCharge != null) {
            preparationCharge.removeAllTaxAmountsCredit();
        }
    }

    public Long getTaxCredit(Tax tax) {
        // Same fallback as getTax, computed from priceCredit instead of price.
        Long result = getTaxAmountCredit(tax);
        if (result == null) {
            double temp = getPriceCredit() * tax.getPercentage();
            temp /= 10000.0;
            result = RoundingUtils.round(temp, tax.getRoundingMethod());
        }
        return result;
    }

    public Long getTaxAmountCredit(Preparation preparation, Tax tax) {
        Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
        return preparationCharge == null ? null : preparationCharge.getTaxAmountCredit(tax);
    }

    public boolean containsTaxAmountCredit(Preparation preparation, Tax tax) {
        Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
        return preparationCharge != null && preparationCharge.containsTaxAmountCredit(tax);
    }

    public int getTaxAmountCreditCount(Preparation preparation) {
        Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
        return preparationCharge == null ? 0 : preparationCharge.getTaxAmountCreditCount();
    }

    public Set<Tax> getTaxAmountsCredit(Preparation preparation) {
        Preparation.PreparationCharge preparationCharge = preparationCharges.get(preparation);
        Set<Tax> result = preparationCharge == null ? null : preparationCharge.getTaxAmountsCredit();
        return result == null ? new TreeSet<Tax>() : result;
    }

    public boolean isExemptCredit(Tax tax) {
        return getTaxAmountCredit(tax) != null && getTaxAmountCredit(tax) == 0;
    }

    public boolean isExemptCredit(Preparation preparation, Tax tax) {
        return getTaxAmountCredit(preparation, tax) != null && getTaxAmountCredit(preparation, tax) == 0;
    }

    public Iterable<Tax> getExemptionsCredit() {
        Vector<Tax> result = new Vector<Tax>();
        for (Tax tax : taxesCredit.keySet()) {
            if (taxesCredit.get(tax) == 0) {
                result.addElement(tax);
            }
        }
        return result;
    }

    public boolean isAvailable(Store store, Preparation preparation) {
        boolean result = false;
        // Uses getRecipe() unconditionally, so a recipe must be linked. A match is by equal name
        // or equal id. The "!result" loop conditions stop every loop at the first match. The
        // recipe's preparation groups are searched first, and the store's groups only when none of
        // them matched.
        for (Enumeration i = getRecipe().getPreparationGroups(); i.hasMoreElements() && !result;) {
            PreparationGroup group = (PreparationGroup)i.nextElement();
            for (Enumeration j = group.getPreparations(); j.hasMoreElements() && !result;) {
                Preparation temp = (Preparation)j.nextElement();
                result = temp.getName().equals(preparation.getName()) || temp.getId() == preparation.getId();
            }
        }

        if (!result) {
            for (Enumeration i = store.getPreparationGroups(true); i.hasMoreElements() && !result;) {
                PreparationGroup group = (PreparationGroup)i.nextElement();
                for (Enumeration j = group.getPreparations(); j.hasMoreElements() && !result;) {
                    Preparation temp = (Preparation)j.nextElement();
                    result = temp.getName().equals(preparation.getName()) || temp.getId() == preparation.getId();
                }
            }
        }
        return result;
    }

    public synchronized void addTaxAmount(Tax tax, long amount) {
        // A null tax is ignored. An existing amount for the tax is replaced, and the item
        // registers as a veto listener on the tax.
        if (tax != null) {
            taxes.put(tax, amount);
            tax.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    public synchronized void removeTaxAmount(Tax tax) {
        // The veto registration is removed only when the tax was actually present.
        if (taxes.remove(tax) != null) {
            tax.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    public synchronized void removeAllTaxAmounts() {
        if (taxes.size() > 0) {
            for (Tax tax : taxes.keySet()) {
                tax.getSerializer().addDeleteVetoListener(this);
            }
            taxes.clear();
            updated = true;
        }
    }

    public Long getTaxAmount(Tax tax) {
        return taxes.get(tax);
    }

    public boolean containsTaxAmount(Tax tax) {
        return taxes.containsKey(tax);
    }

    public int getTaxAmountCount() {
        return taxes.size();
    }

    public Iterable<Tax> getTaxAmounts() {
        return taxes.keySet();
    }

    public synchronized void addAdditionTaxAmount(Tax tax, long amount) {
        if (tax != null) {
            additionTaxes.put(tax, amount);
            tax.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    public synchronized void removeAdditionTaxAmount(Tax tax) {
        // The veto registration is dropped only if the tax is no longer listed in
        // additionTaxesCredit as well.
        if (additionTaxes.remove(tax) != null) {
            if (!additionTaxesCredit.containsKey(tax)) {
                tax.getSerializer().removeDeleteVetoListener(this);
            }
            updated = true;
        }
    }

    public synchronized void removeAllAdditionTaxAmounts() {
        if (additionTaxes.size() > 0) {
            for (Tax tax : additionTaxes.keySet()) {
                if (!additionTaxesCredit.containsKey(tax)) {
                    tax.getSerializer().addDeleteVetoListener(this);
                }
            }
            additionTaxes.clear();
            updated = true;
        }
    }   

    public Long getAdditionTaxAmount(Tax tax) {
        return additionTaxes.get(tax);
    }

    public boolean containsAdditionTaxAmount(Tax tax) {
        return additionTaxes.containsKey(tax);
    }

    public int getAdditionTaxAmountCount() {
        return additionTaxes.size();
    }

    public Iterable<Tax> getAdditionTaxAmounts() {
        return additionTaxes.keySet();
    }

    public synchronized void addTaxAmountCredit(Tax tax, Long amount) {
        // A null tax is ignored. The amount itself may be null and is then stored as a null value.
        if (tax != null) {
            taxesCredit.put(tax, amount);
            tax.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    public synchronized void removeTaxAmountCredit(Tax tax) {
        if (taxesCredit.remove(tax) != null) {
            if (!additionTaxes.containsKey(tax)) {
                tax.getSerializer().removeDeleteVetoListener(this);
            }
            updated = true;
        }
    }

    public synchronized void removeAllTaxAmountsCredit() {
        if (taxesCredit.size() > 0) {
            for (Tax tax : taxesCredit.keySet()) {
                if (!additionTaxesCredit.containsKey(tax)) {
                    tax.getSerializer().addDeleteVetoListener(this);
                }
            }
            taxesCredit.clear();
            updated = true;
        }
    }   

    public Long getTaxAmountCredit(Tax tax) {
        return taxesCredit.get(tax);
    }

    public boolean containsTaxAmountCredit(Tax tax) {
        return taxesCredit.containsKey(tax);
    }

    public int getTaxAmountCreditCount() {
        return taxesCredit.size();
    }

    public Iterable<Tax> getTaxAmountsCredit() {
        return taxesCredit.keySet();
    }

    public synchronized void addAdditionTaxAmountCredit(Tax tax, Long amount) {
        if (tax != null) {
            // Registers the veto listener in the same way as addAdditionTaxAmount, so a tax listed
            // in both addition maps has been registered from each of them.
            additionTaxesCredit.put(tax, amount);
            tax.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    public synchronized void removeAdditionTaxAmountCredit(Tax tax) {
        if (additionTaxesCredit.remove(tax) != null) {
            // The veto registration is kept while the tax is still listed in additionTaxes.
            if (!additionTaxes.containsKey(tax)) {
                tax.getSerializer().removeDeleteVetoListener(this);
            }
            updated = true;
        }
    }

    public synchronized void removeAllAdditionTaxAmountsCredit() {
        if (additionTaxesCredit.size() > 0) {
            for (Tax tax : additionTaxesCredit.keySet()) {
                if (!additionTaxes.containsKey(tax)) {
                    tax.getSerializer().addDeleteVetoListener(this);
                }
            }
            additionTaxesCredit.clear();
            updated = true;
        }
    }   

    public Long getAdditionTaxAmountCredit(Tax tax) {
        return additionTaxesCredit.get(tax);
    }

    public boolean containsAdditionTaxAmountCredit(Tax tax) {
        return additionTaxesCredit.containsKey(tax);
    }

    public int getAdditionTaxAmountCreditCount() {
        return additionTaxesCredit.size();
    }

    public Iterable<Tax> getAdditionTaxAmountsCredit() {
        return additionTaxesCredit.keySet();
    }

    public void deleting(EventObject event) throws DeleteVetoException {
        // The checks run in order: the linked recipe, a preparation with a charge, a tax in taxes,
        // then a tax in additionTaxes. The first match throws a veto whose localized message names
        // the object and this item. Returning normally allows the deletion.
        Object object = event.getSource();
        if (object instanceof Recipe && recipe != null && recipe.equals(object)) {
            String[] args = { ((Recipe)object).getName(), getName() };
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("ITEM_RECIPE_X_IS_PART_OF_ITEM_Y", args));
        }
        if (object instanceof Preparation && preparationCharges.containsKey((Preparation)object)) {
            String[] args = { ((Preparation)object).getName(), getName() };
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("ITEM_PREPARATION_X_IS_PART_OF_ITEM_Y", args));
        }
        if (object instanceof Tax && taxes.containsKey((Tax)object)) {
            String[] args = { ((Tax)object).getName(), getName() };
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("ITEM_TAX_X_IS_PART_OF_ITEM_Y", args));
        }
        if (object instanceof Tax && additionTaxes.containsKey((Tax)object)) {
            String[] args = { ((Tax)object).getName(), getName() };
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("ITEM_TAX_X_IS_PART_OF_ITEM_Y", args));
        }
    }

    /**
     * When this item itself is deleted, it unregisters from its recipe, preparations and taxes so
     * that they can be deleted afterwards. The parent handler is called in every case.
     */
    public void deleted(EventObject event) {
        // The identity check restricts cleanup to this item's own deletion; events for other
        // objects go straight to super.deleted.
        if (event.getSource() == this) {
            if (recipe != null) {
                recipe.getSerializer().removeDeleteVetoListener(this);
            }
            // Enumerates the Hashtable keys and unregisters from each preparation before the table
            // is cleared.
            for (Enumeration i = preparationCharges.keys(); i.hasMoreElements();) {
                Preparation preparation = (Preparation)i.nextElement();
                preparation.getSerializer().removeDeleteVetoListener(this);
            }
            preparationCharges.clear();
            removeTaxVetoListeners(taxes);
            removeTaxVetoListeners(taxesCredit);
            removeTaxVetoListeners(additionTaxes);
            removeTaxVetoListeners(additionTaxesCredit);
        }
        super.deleted(event);
    }

    private void removeTaxVetoListeners(TreeMap<Tax, Long> map) {
        // Unregisters from every tax in the map, then empties the map, so the map no longer refers
        // to taxes it is not registered with.
        for (Tax tax : map.keySet()) {
            tax.getSerializer().removeDeleteVetoListener(this);
        }
        map.clear();
    }

    private Iterable<PreparationChargeInfo> getPreparationCharges() {
        // Pairs each preparation with its live charge object; the charge instances are shared with
        // preparationCharges, not copied.
        ArrayList<PreparationChargeInfo> result = new ArrayList();
        for (Preparation preparation : preparationCharges.keySet()) {
            result.add(new PreparationChargeInfo(preparation, preparationCharges.get(preparation)));
        }
        return result;
    }

    private void setPreparationCharges(Iterable<PreparationChargeInfo> preparationCharges) {
        // Clears the table directly, then rebuilds it through add(), which registers veto
        // listeners and sets updated. It then copies each tax amount from the info's charge,
        // reading the charge's taxes and taxesCredit fields for the keys.
        this.preparationCharges.clear();
        for (PreparationChargeInfo info : preparationCharges) {
            add(info.getPreparation(), info.getCharge().price, info.getCharge().priceCredit);
            for (Tax tax : info.getCharge().taxes.keySet()) {
                Long amount = info.getCharge().getTaxAmount(tax);
                // A null amount is routed to the remove method instead of being stored.
                if (amount != null) {
                    addTaxAmount(info.getPreparation(), tax, amount);
                } else {
                    removeTaxAmount(info.getPreparation(), tax);
                }
            }
            for (Tax tax : info.getCharge().taxesCredit.keySet()) {
                Long amount = info.getCharge().getTaxAmountCredit(tax);
                if (amount != null) {
                    addTaxAmountCredit(info.getPreparation(), tax, amount);
                } else {
                    removeTaxAmountCredit(info.getPreparation(), tax);
                }
            }
        }
    }

    private ArrayList<TaxAmountInfo> getTaxAmountInfo() {
        return getTaxAmountInfo(taxes);
    }

    private void setTaxAmountInfo(ArrayList<TaxAmountInfo> result) {
        // Replaces the map contents directly instead of going through addTaxAmount, so neither the
        // updated flag nor any veto registrations are changed. The other three info setters behave
        // the same way.
        taxes.clear();
        taxes.putAll(getTaxAmountInfo(result));
    }

    private ArrayList<TaxAmountInfo> getAdditionTaxAmountInfo() {
        return getTaxAmountInfo(additionTaxes);
    }

    private void setAdditionTaxAmountInfo(ArrayList<TaxAmountInfo> result) {
        additionTaxes.clear();
        additionTaxes.putAll(getTaxAmountInfo(result));
    }

    private ArrayList<TaxAmountInfo> getTaxAmountInfoCredit() {
        return getTaxAmountInfo(taxesCredit);
    }

    private void setTaxAmountInfoCredit(ArrayList<TaxAmountInfo> result) {
        taxesCredit.clear();
        taxesCredit.putAll(getTaxAmountInfo(result));
    }

    private ArrayList<TaxAmountInfo> getAdditionTaxAmountInfoCredit() {
        return getTaxAmountInfo(additionTaxesCredit);
    }

    private void setAdditionTaxAmountInfoCredit(ArrayList<TaxAmountInfo> result) {
        additionTaxesCredit.clear();
        additionTaxesCredit.putAll(getTaxAmountInfo(result));
    }

    public static ArrayList<TaxAmountInfo> getTaxAmountInfo(TreeMap<Tax, Long> taxes) {
        ArrayList<TaxAmountInfo> result = new ArrayList();
        // Produces one pair per entry, in the TreeMap's tax order.
        for (Tax tax : taxes.keySet()) {
            result.add(new TaxAmountInfo(tax, taxes.get(tax)));
        }
        return result;
    }

    public static TreeMap<Tax, Long> getTaxAmountInfo(ArrayList<TaxAmountInfo> values) {
        // If the list holds the same tax more than once, the later pair's amount overwrites the
        // earlier one.
        TreeMap<Tax, Long> result = new TreeMap();
        for (TaxAmountInfo value : values) {
            result.put(value.getTax(), value.getAmount());
        }
        return result;
    }

    /**
     * A mutable pair of tax and amount used to flatten a tax map into a list and back through the
     * static getTaxAmountInfo overloads.
     */
    public static class TaxAmountInfo {
        protected Tax tax;
        protected Long amount;

        /**
         * Leaves both fields null until the setters are called.
         */
        protected TaxAmountInfo() {
            super();
        }

        public TaxAmountInfo(Tax tax, Long amount) {
            super();
            this.tax = tax;
            this.amount = amount;
        }

        public Tax getTax() {
            return tax;
        }

        public void setTax(Tax tax) {
            this.tax = tax;
        }

        public Long getAmount() {
            return amount;
        }

        public void setAmount(Long amount) {
            this.amount = amount;
        }
    }

    /**
     * A mutable pair of preparation and charge produced by getPreparationCharges and consumed by
     * setPreparationCharges.
     */
    public static class PreparationChargeInfo {
        protected Preparation preparation;
        protected Preparation.PreparationCharge charge;

        /**
         * Leaves both fields null until the setters are called.
         */
        protected PreparationChargeInfo() {
            super();
        }

        public PreparationChargeInfo(Preparation preparation, Preparation.PreparationCharge charge) {
            super();
            this.preparation = preparation;
            this.charge = charge;
        }

        public Preparation getPreparation() {
            return preparation;
        }

        public void setPreparation(Preparation preparation) {
            this.preparation = preparation;
        }

        public Preparation.PreparationCharge getCharge() {
            return charge;
        }

        public void setCharge(Preparation.PreparationCharge charge) {
            this.charge = charge;
        }
    }
}
