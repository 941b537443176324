/*
 * Models a sellable preparation: a set of ingredients with quantities, plus a charge record
 * holding a price, an optional credit price and per-tax amount overrides for normal and credit
 * sales. read and write move the state to and from maps through a MappingFactory, merging incoming
 * ingredients and taxes into the live objects instead of replacing them. The charge and tax
 * lookups taking an item, section and menu try each in that order and fall back to this
 * preparation's own charge. The preparation registers itself as a delete veto listener on each
 * ingredient it holds and, through its charge, on each tax with an amount, and deleting vetoes
 * removal of a contained ingredient. written and deleted events reset per-ingredient serialized
 * flags and the removed-ingredient list.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.JsonInclude;
import com.selnoto.ordyximpl.JsonProperty;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;
import com.selnoto.util.Measurement;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Preparation extends SerializableAdapter implements DeleteVetoListener, Cloneable {
    /**
     * Null means no override: getAnnouncerName then returns the base name, and the setter stores
     * null for an empty value or one equal to the name.
     */
    protected String announcerName = null;
    /**
     * Same override rule as announcerName: null makes getOloName return the base name.
     */
    protected String oloName = null;
    /**
     * Built with this preparation as parent, so every price or tax change made through the charge
     * marks the preparation updated.
     */
    protected PreparationCharge preparationCharge = new PreparationCharge(this);
    /**
     * Percentage scale per its setter's doc: 100 means a factor of 1, so 150 means 1.5.
     */
    protected int multiplier = 100;
    protected boolean prefix = false;
    protected long prepTime = 0;
    /**
     * Holds at most one entry per ingredient, because add checks contains before appending.
     */
    protected Vector<PreparationIngredient> ingredients = new Vector<PreparationIngredient>();
    /**
     * Ingredients removed since the last written event for this preparation; written clears it.
     */
    protected Vector<Ingredient> removedIngredients = new Vector<Ingredient>();
    /**
     * -1 means no color; hasBackgroundColor and hasFontColor test against that value.
     */
    protected int backgroundColor = -1;
    protected int fontColor = -1;

    @Override
    public void read(MappingFactory factory, Map data) throws Exception {
        super.read(factory, data);
        setAnnouncerName((String)data.get("announcerName"));
        setOloName((String)data.get("oloName"));
        Map charge = (Map)data.get("preparationCharge");
        // Copies this preparation's @url into the nested charge map so the charge's tax lookups
        // pass the same value to factory.get as the ingredient lookups below.
        factory.put(charge, "@url", factory.getString(data, "@url"));
        // Reads into the existing charge object instead of creating one, so its parent link to
        // this preparation stays intact.
        preparationCharge.read(factory, charge);
        setMultiplier(factory.getInteger(data, "multiplier"));
        setPrefix(factory.getBoolean(data, "prefix"));
        setPrepTime(factory.getLong(data, "prepTime"));
        List<Map> items = (List<Map>)data.get("ingredients");
        ArrayList<Long> ids = new ArrayList<Long>();
        // A missing ingredients key is treated as an empty list, which makes the pass below remove
        // every ingredient currently held.
        if (items == null) {
            items = new ArrayList<Map>();
        }
        ArrayList<Ingredient> remove = new ArrayList<Ingredient>();
        for (Map map : items) {
            // Here the ingredient reference is read as a String, while PreparationIngredient.read
            // reads the same key with getLong.
            Ingredient entity = factory.get(Ingredient.class, (String)map.get("ingredient"), factory.getString(data, "@url"));
            PreparationIngredient preparationIngredient = getPreparationIngredient(entity);
            factory.put(map, "@url", factory.getString(data, "@url"));
            // Unknown ingredients go through add, which also registers the veto listener; known
            // ones are updated in place so their serialized flag survives.
            if (preparationIngredient == null) {
                add(entity, factory.create(Measurement.class, (Map)map.get("quantity")));
            } else {
                preparationIngredient.read(factory, map);
            }
            // The ids seen in the incoming data drive the removal pass. Example: held A, B, C and
            // incoming A, C leaves B unmatched, so B is removed and recorded in
            // removedIngredients.
            ids.add(entity.getId());
        }
        // Removals are collected into a separate list first because remove changes the ingredients
        // vector, and removing while this for-each iterates it would throw
        // ConcurrentModificationException.
        for (PreparationIngredient ingredient : ingredients) {
            if (!ids.contains(ingredient.getIngredient().getId())) {
                remove.add(ingredient.getIngredient());
            }
        }
        for (Ingredient ingredient : remove) {
            remove(ingredient);
        }
        setBackgroundColor(factory.getInteger(data, "backgroundColor"));
        setFontColor(factory.getInteger(data, "fontColor"));
    }

    @Override
    public Map write(MappingFactory factory, boolean simple) {
        Map result = super.write(factory, simple);
        factory.put(result, "announcerName", getAnnouncerName());
        factory.put(result, "oloName", getOloName());
        // The charge is written as a nested map, the shape read expects under preparationCharge.
        result.put("preparationCharge", preparationCharge.write(factory, simple));
        factory.put(result, "multiplier", getMultiplier());
        factory.put(result, "prefix", isPrefix());
        factory.put(result, "prepTime", getPrepTime());
        // With no ingredients the key is left out entirely; read treats a missing key as an empty
        // list, so the round trip still empties the list.
        if (!ingredients.isEmpty()) {
            ArrayList<Map> items = new ArrayList<Map>();
            result.put("ingredients", items);
            for (PreparationIngredient ingredient : ingredients) {
                items.add(ingredient.write(factory, simple));
            }
        }
        factory.put(result, "backgroundColor", getBackgroundColor());
        factory.put(result, "fontColor", getFontColor());
        return result;
    }

    @JsonProperty
    public String getAnnouncerName() {
        // Falls back to the base name when no override is stored; getAnnouncerNameValue returns
        // the raw field, which may be null.
        String result = announcerName;
        if (result == null) {
            result = name;
        }
        return result;
    }

    @JsonIgnore
    public String getAnnouncerNameValue() {
        return announcerName;
    }

    @JsonProperty
    public void setAnnouncerName(String value) {
        // Since && binds tighter than ||, the override is cleared for null, for an empty string,
        // or for a value equal to a non-null name. Example: with name "Fries", setting "Fries"
        // stores null, so the announcer name keeps following later renames.
        if (value == null || value.length() == 0 || name != null && name.equals(value)) {
            announcerName = null;
        } else {
            announcerName = value;
        }
    }

    @JsonProperty
    public String getOloName() {
        // Same fallback as getAnnouncerName: a null override yields the base name.
        String result = oloName;
        if (result == null) {
            result = name;
        }
        return result;
    }

    @JsonIgnore
    public String getOloNameValue() {
        return oloName;
    }

    @JsonProperty
    public void setOloName(String value) {
        // Same clearing rule as setAnnouncerName, so a value matching the name is not stored
        // separately.
        if (value == null || value.length() == 0 || name != null && name.equals(value)) {
            oloName = null;
        } else {
            oloName = value;
        }
    }

    /**
     * Sets the Price.
     *
     * @param value
     */
    @JsonIgnore
    public void setPrice(long value) {
        // Delegates to the charge, whose setter marks this preparation updated on every call.
        preparationCharge.setPrice(value);
    }

    /**
     * Returns the Price.
     *
     * @return
     */
    @JsonIgnore
    public long getPrice() {
        return preparationCharge.getPrice();
    }

    /**
     * Sets the Credit Price.
     *
     * @param value
     */
    @JsonIgnore
    public void setPriceCredit(Long value) {
        preparationCharge.setPriceCredit(value);
    }

    /**
     * Returns the Credit Price.
     *
     * @return
     */
    @JsonIgnore
    public Long getPriceCredit() {
        return preparationCharge.getPriceCredit();
    }

    public Long getCharge(Item item, Section section, Menu menu) {
        // Checks each given container only if it is non-null and contains this preparation, in the
        // order item, section, menu, then this preparation's own price. Example: an item without
        // it but a section holding it yields the section's charge. The result is never null here.
        long result;
        if (item != null && item.contains(this)) {
            result = item.getCharge(this);
        } else if (section != null && section.contains(this)) {
            result = section.getCharge(this);
        } else if (menu != null && menu.contains(this)) {
            result = menu.getCharge(this);
        } else {
            result = getPrice();
        }
        return result;
    }

    public Long getChargeCredit(Item item, Section section, Menu menu) {
        // Same precedence as getCharge; the fallback returns the credit price, which is null when
        // none is set.
        Long result;
        if (item != null && item.contains(this)) {
            result = item.getChargeCredit(this);
        } else if (section != null && section.contains(this)) {
            result = section.getChargeCredit(this);
        } else if (menu != null && menu.contains(this)) {
            result = menu.getChargeCredit(this);
        } else {
            result = getPriceCredit();
        }
        return result;
    }

    public Long getTaxAmount(Item item, Section section, Menu menu, Tax tax) {
        // Same precedence as getCharge; the fallback returns this preparation's own override for
        // the tax, which is null when there is none.
        Long result;
        if (item != null && item.contains(this)) {
            result = item.getTaxAmount(this, tax);
        } else if (section != null && section.contains(this)) {
            result = section.getTaxAmount(this, tax);
        } else if (menu != null && menu.contains(this)) {
            result = menu.getTaxAmount(this, tax);
        } else {
            result = getTaxAmount(tax);
        }
        return result;
    }

    public Long getTaxAmountCredit(Item item, Section section, Menu menu, Tax tax) {
        // Same precedence as getTaxAmount, using the credit-side override maps.
        Long result;
        if (item != null && item.contains(this)) {
            result = item.getTaxAmountCredit(this, tax);
        } else if (section != null && section.contains(this)) {
            result = section.getTaxAmountCredit(this, tax);
        } else if (menu != null && menu.contains(this)) {
            result = menu.getTaxAmountCredit(this, tax);
        } else {
            result = getTaxAmountCredit(tax);
        }
        return result;
    }
    
    public PreparationCharge getPreparationCharge(Item item, Section section, Menu menu) {
        // Same precedence as getCharge; the fallback returns the live charge object, so changes
        // through it affect this preparation.
        PreparationCharge result;
        if (item != null && item.contains(this)) {
            result = item.getPreparationCharge(this);
        } else if (section != null && section.contains(this)) {
            result = section.getPreparationCharge(this);
        } else if (menu != null && menu.contains(this)) {
            result = menu.getPreparationCharge(this);
        } else {
            result = preparationCharge;
        }
        return result;
    }
    
    
    /**
     * Sets the quantity multiplier.
     *
     * @param multiplier a percentage value (100=1)
     */
    @JsonProperty
    public void setMultiplier(int multiplier) {
        // Flags the object updated only when the value changes, so read re-applying stored values
        // does not by itself mark it dirty.
        if (this.multiplier != multiplier) {
            this.multiplier = multiplier;
            this.updated = true;
        }
    }

    /**
     * Returns the quantity multiplier.
     *
     * @return a percentage value (100=1)
     */
    @JsonProperty
    public int getMultiplier() {
        return multiplier;
    }

    /**
     * Sets the prefix indicator.
     *
     * @param prefix true if the prepartion is prefixed
     */
    @JsonProperty
    public void setPrefix(boolean prefix) {
        // Like setMultiplier, updated is set only on a real change.
        if (this.prefix != prefix) {
            this.prefix = prefix;
            this.updated = true;
        }
    }

    /**
     * Returns true if the prep is prefixed.
     *
     * @return
     */
    @JsonProperty
    public boolean isPrefix() {
        return prefix;
    }

    /**
     * Sets the prep time.
     *
     * @param prepTime
     */
    @JsonProperty
    public void setPrepTime(long prepTime) {
        // Like setMultiplier, updated is set only on a real change.
        if (this.prepTime != prepTime) {
            this.prepTime = prepTime;
            this.updated = true;
        }
    }

    /**
     * Gets the prep time.
     *
     * @return
     */
    @JsonProperty
    public long getPrepTime() {
        return prepTime;
    }

    /**
     * Returns true if the preparation contains one or more monitored
     * ingredients.
     *
     * @return
     */
    @JsonIgnore
    public boolean isMonitored() {
        // Stops at the first monitored ingredient; an empty preparation is not monitored.
        boolean result = false;
        Enumeration elements = ingredients.elements();
        while (elements.hasMoreElements()) {
            PreparationIngredient pi = (PreparationIngredient) elements.nextElement();
            if (pi.getIngredient().isMonitored()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True if the preparation contains a tracked ingredient.
     *
     * @return
     */
    @JsonIgnore
    public boolean isTracked() {
        // Stops at the first tracked ingredient; an empty preparation is not tracked.
        boolean result = false;
        Enumeration elements = ingredients.elements();
        while (elements.hasMoreElements()) {
            PreparationIngredient pi = (PreparationIngredient) elements.nextElement();
            if (pi.getIngredient().isTracked()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the removed ingredients.
     *
     * @return
     */
    @JsonIgnore
    public Iterable<Ingredient> getRemovedIngredients() {
        // Returns the live vector, so it reflects later removals until the next written event
        // clears it.
        return removedIngredients;
    }

    /**
     * Adds an ingredient.
     *
     * @param value
     * @param quantity
     */
    synchronized public void add(Ingredient value, Measurement quantity) {
        // Null and already-contained ingredients are ignored, so no duplicate entry or second
        // listener registration is made. Registering as delete veto listener lets deleting refuse
        // deletion of this ingredient.
        if (value != null && !contains(value)) {
            ingredients.addElement(new PreparationIngredient(value, quantity));
            value.getSerializer().addDeleteVetoListener(this);
            this.updated = true;
        }
    }

    /**
     * Removes an ingredient.
     *
     * @param value
     */
    synchronized public void remove(Ingredient value) {
        // Acts only when the ingredient is present: Vector.remove finds the entry through
        // PreparationIngredient.equals, which compares ingredients only, and then the listener is
        // dropped and the ingredient recorded as removed.
        PreparationIngredient modifierIngredient = getPreparationIngredient(value);
        if (modifierIngredient != null && ingredients.remove(modifierIngredient)) {
            value.getSerializer().removeDeleteVetoListener(this);
            removedIngredients.addElement(value);
            this.updated = true;
        }
    }

    /**
     * Clears the Ingredients.
     */
    synchronized public void removeAllIngredients() {
        // Ingredients are copied to a second vector first because remove shrinks the vector, and
        // an Enumeration over a Vector that shrinks during the walk skips elements.
        Vector elementsToRemove = new Vector();
        Enumeration elements = ingredients.elements();
        while (elements.hasMoreElements()) {
            PreparationIngredient modifierIngredient = (PreparationIngredient) elements.nextElement();
            elementsToRemove.addElement(modifierIngredient.getIngredient());
        }
        elements = elementsToRemove.elements();
        while (elements.hasMoreElements()) {
            Ingredient ingredient = (Ingredient) elements.nextElement();
            remove(ingredient);
        }
    }

    /**
     * Returns the available capacity in units.
     *
     * @return
     */
    @JsonIgnore
    public int getAvailable() {
        // Returns the smallest whole number of portions any ingredient allows, or -1 when no
        // ingredient has a positive quantity. Example: 1000 g of flour available at 150 g each
        // gives floor(6.67) = 6; 200 g of cheese at 50 g gives 4; the result is 4.
        int result = -1;
        Enumeration elements = ingredients.elements();
        while (elements.hasMoreElements()) {
            PreparationIngredient preparationIngredient = (PreparationIngredient) elements.nextElement();
            Ingredient ingredient = preparationIngredient.getIngredient();
            // Zero quantities are skipped so they neither divide by zero nor limit the count.
            if (getQuantity(ingredient).doubleValue() > 0) {
                Measurement available = ingredient.getAvailable();
                // The quantity is converted into the unit of the available measurement before
                // dividing, so both sides use one unit.
                int units = (int) Math.floor(available.doubleValue() / getQuantity(ingredient).
                        doubleValue(available.getUnit()));
                if (units < result || result == -1) {
                    result = units;
                }
            }
        }
        return result;
    }

    /**
     * Returns true if the ingredient is new in persistent store.
     *
     * @param ingredient
     * @return
     */
    public boolean isNew(Ingredient ingredient) {
        // Also true for an ingredient not in the preparation, because a missing entry counts as
        // new.
        boolean result = false;
        PreparationIngredient pi = getPreparationIngredient(ingredient);
        if (pi == null || pi.isNew()) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the quantity for the specified ingredient.
     *
     * @param ingredient
     * @return
     */
    public Measurement getQuantity(Ingredient ingredient) {
        // Null when the ingredient is not part of this preparation.
        Measurement result = null;
        PreparationIngredient preparationIngredient = getPreparationIngredient(ingredient);
        if (preparationIngredient != null) {
            result = preparationIngredient.quantity;
        }
        return result;
    }

    /**
     * Returns true if the specified ingredient is in the preparation.
     *
     * @param value
     * @return
     */
    public boolean contains(Ingredient value) {
        return getPreparationIngredient(value) != null;
    }

    /**
     * Returns true if the preparation specifies an ingredient.
     *
     * @return
     */
    @JsonIgnore
    public boolean hasIngredients() {
        return !ingredients.isEmpty();
    }

    /**
     * Returns an Enumeration of the ingredients.
     *
     * @return
     */
    @JsonIgnore
    public Enumeration getIngredients() {
        // Copies the Ingredient objects into a new vector, so the returned enumeration does not
        // follow later changes to the preparation.
        Vector result = new Vector(ingredients.size());
        Enumeration elements = ingredients.elements();
        while (elements.hasMoreElements()) {
            PreparationIngredient mi = (PreparationIngredient) elements.nextElement();
            result.addElement(mi.getIngredient());
        }
        return result.elements();
    }

    /**
     * Linear search using Ingredient.equals; returns the first match or null.
     */
    protected PreparationIngredient getPreparationIngredient(Ingredient value) {
        PreparationIngredient result = null;
        Enumeration elements = ingredients.elements();
        while (elements.hasMoreElements()) {
            PreparationIngredient mi = (PreparationIngredient) elements.nextElement();
            if (mi.getIngredient().equals(value)) {
                result = mi;
                break;
            }
        }
        return result;
    }

    /**
     * Adds the specified tax amount.
     *
     * @param tax
     * @param amount
     */
    synchronized public void addTaxAmount(Tax tax, long amount) {
        preparationCharge.addTaxAmount(tax, amount);
    }

    /**
     * Removes the specified tax amount.
     *
     * @param tax
     */
    synchronized public void removeTaxAmount(Tax tax) {
        preparationCharge.removeTaxAmount(tax);
    }

    /**
     * Removes all tax amounts.
     * 
     */
     synchronized public void removeAllTaxAmounts() {
         preparationCharge.removeAllTaxAmounts();
     }

    /**
     * Returns the specified tax amount.
     *
     * @param tax
     * @return
     */
    public Long getTaxAmount(Tax tax) {
        return preparationCharge.getTaxAmount(tax);
    }

    /**
     * Returns true if the preparation contains the specified tax override.
     *
     * @param tax
     * @return
     */
    public boolean containsTaxAmount(Tax tax) {
        return preparationCharge.containsTaxAmount(tax);
    }

    /**
     * Returns true if the tax is exempt.
     *
     * @param tax
     * @return
     */
    public boolean isExempt(Tax tax) {
        // Exempt only when an override exists and equals zero. Example: an override of 0 gives
        // true, while no override (null) gives false, so the tax then applies.
        return getTaxAmount(tax) != null && getTaxAmount(tax) == 0l;
    }

    /**
     * Returns the number of tax amounts.
     *
     * @return
     */
    @JsonIgnore
    public int getTaxAmountCount() {
        return preparationCharge.getTaxAmountCount();
    }

    /**
     * Returns the tax amounts.
     *
     * @return
     */
    @JsonIgnore
    public Iterable<Tax> getTaxAmounts() {
        return preparationCharge.getTaxAmounts();
    }

    /**
     * Adds a tax amount credit.
     *
     * @param tax
     * @param amount
     */
    synchronized public void addTaxAmountCredit(Tax tax, Long amount) {
        preparationCharge.addTaxAmountCredit(tax, amount);
    }

    /**
     * Removes the specified tax amount credit.
     *
     * @param tax
     */
    synchronized public void removeTaxAmountCredit(Tax tax) {
        preparationCharge.removeTaxAmountCredit(tax);
    }

    /**
     * Removes all tax amounts credit.
     *
     */
    synchronized public void removeAllTaxAmountsCredit() {
        preparationCharge.removeAllTaxAmountsCredit();
    }

    /**
     * Returns the specified credit tax amount.
     *
     * @param tax
     * @return
     */
    public Long getTaxAmountCredit(Tax tax) {
        return preparationCharge.getTaxAmountCredit(tax);
    }

    /**
     * Returns true if the preparation contains the specified credit tax override.
     *
     * @param tax
     * @return
     */
    public boolean containsTaxAmountCredit(Tax tax) {
        return preparationCharge.containsTaxAmountCredit(tax);
    }

    /**
     * Returns true if the credit tax is exempt.
     *
     * @param tax
     * @return
     */
    public boolean isExemptCredit(Tax tax) {
        // Same rule as isExempt, applied to the credit overrides.
        return getTaxAmountCredit(tax) != null && getTaxAmountCredit(tax) == 0l;
    }

    /**
     * Returns the number of credit tax amounts.
     *
     * @return
     */
    @JsonIgnore
    public int getTaxAmountCreditCount() {
        return preparationCharge.getTaxAmountCreditCount();
    }

    /**
     * Returns the credit tax amounts.
     *
     * @return
     */
    @JsonIgnore
    public Iterable<Tax> getTaxAmountsCredit() {
        return preparationCharge.getTaxAmountsCredit();
    }
    
    @Override
    public void deleting(EventObject object) throws DeleteVetoException {
        // Vetoes only when the deleted source is an ingredient held here; any other source,
        // including a tax this preparation registered on, passes. The message comes from the
        // resource bundle with the ingredient's and this preparation's names.
        Object source = object.getSource();
        if (source instanceof Ingredient && contains((Ingredient) source)) {
            throw new DeleteVetoException(this, 
                    Selnoto.getResourceBundle().getString("PREP_INGRED_X_IS_PART_OF_PREP_Y", new String[] {((Ingredient) source).getName(), getName()}));
        }
    }

    @JsonProperty
    public PreparationCharge getPreparationCharge() {
        return preparationCharge;
    }
    
    @JsonProperty
    private void setPreparationCharge(PreparationCharge value) {
        removeAllTaxAmounts();
        setPrice(value.getPrice());
        for (Tax loop : value.getTaxAmounts()) {
            Long taxAmount = value.getTaxAmount(loop);
            if (taxAmount != null) {
                addTaxAmount(loop, taxAmount);
            } else {
                removeTaxAmount(loop);
            }
        }
    }

    /**
     * Returns true if the color is set.
     *
     * @return
     */
    @JsonIgnore
    public boolean hasBackgroundColor() {
        // -1 is the unset value that removeBackgroundColor restores.
        return backgroundColor != -1;
    }

    /**
     * Returns the background color.
     *
     * @return
     */
    @JsonIgnore
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Sets the background color.
     *
     * @param color
     */
    @JsonIgnore
    public void setBackgroundColor(int color) {
        // Unlike setMultiplier, this setter does not touch the updated flag.
        backgroundColor = color;
    }

    /**
     * Removes the background color.
     *
     */
    @JsonIgnore
    public void removeBackgroundColor() {
        setBackgroundColor(-1);
    }

    /**
     * Returns true if the color is set.
     *
     * @return
     */
    @JsonIgnore
    public boolean hasFontColor() {
        // -1 is the unset value that removeFontColor restores.
        return fontColor != -1;
    }

    /**
     * Returns the font color.
     *
     * @return
     */
    @JsonIgnore
    public int getFontColor() {
        return fontColor;
    }

    /**
     * Sets the font color.
     *
     * @param color
     */
    @JsonIgnore
    public void setFontColor(int color) {
        // Unlike setMultiplier, this setter does not touch the updated flag.
        fontColor = color;
    }

    /**
     * Removes the font color.
     *
     */
    @JsonIgnore
    public void removeFontColor() {
        setFontColor(-1);
    }

    @Override
    public void written(EventObject eo) {
        super.written(eo);
        // Reacts only to events about this preparation: after a write, each current ingredient
        // counts as stored, so isNew turns false, and the removed list is emptied.
        if (eo.getSource() == this) {
            Enumeration elements = ingredients.elements();
            while (elements.hasMoreElements()) {
                ((PreparationIngredient)elements.nextElement()).serialized = true;
            }
            removedIngredients.removeAllElements();
        }  
    }

    @Override
    public void deleted(EventObject eo) {
        // Reacts only to events about this preparation. A Date payload is handled as a disable:
        // disabled and dateUpdated take that date and the ingredients stay.
        if (eo.getSource() == this) {
            if (eo.getData() != null && eo.getData() instanceof Date) {
                disabled = (Date)eo.getData();
                dateUpdated = (Date)eo.getData();
            } else {
                // Without a Date payload the object is reset to an unsaved state: new creation
                // date, id -1, ingredient listener registrations dropped and both ingredient lists
                // emptied.
                dateCreated = new Date();
                dateUpdated = dateCreated;
                // Reset the id
                id = -1;           
                // Reset the ingredients state
                Enumeration elements = ingredients.elements();
                while (elements.hasMoreElements()) {
                    PreparationIngredient preparationIngredient = (PreparationIngredient) elements.nextElement();
                    preparationIngredient.serialized = false;
                    preparationIngredient.ingredient.getSerializer().removeDeleteVetoListener(this);
                }
                ingredients.removeAllElements();
                removedIngredients.removeAllElements();
            }
            // Force clean
            updated = false;
        }    
    }

    @Override
    public Object clone() {
        // The no-arg constructor gives the copy its own charge, whose parent is the copy.
        Preparation preparation = new Preparation();
        preparation.name = name;
        preparation.announcerName = announcerName;
        preparation.oloName = oloName;
        preparation.description = description;
        // A fresh vector so the copy never shares this preparation's ingredient list.
        preparation.ingredients = new Vector<PreparationIngredient>(ingredients.size());
        // Copies only the price and non-null normal tax amounts; credit price, credit taxes,
        // multiplier, prefix, prep time and colors keep their defaults in the copy.
        preparation.setPrice(getPrice());
        for (Tax tax : getTaxAmounts()) {
            Long amount = getTaxAmount(tax);
            if (amount != null) {
                preparation.addTaxAmount(tax, amount);                    
            }
        }
        // Going through add registers the copy as veto listener on each ingredient; ingredients
        // are shared and quantities cloned, so editing a copied quantity leaves the original
        // untouched.
        Enumeration<PreparationIngredient> enumeration = new Vector<PreparationIngredient>(ingredients).elements();
        while (enumeration.hasMoreElements()) {
            PreparationIngredient pi = enumeration.nextElement();
            preparation.add(pi.getIngredient(), (Measurement)pi.getQuantity().clone());
        }
        return preparation;
    }
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class PreparationIngredient extends MappableAdapter implements Cloneable {
        protected Ingredient ingredient = null;
        protected Measurement quantity = null;
        /**
         * False until the owning preparation's written event sets it; deleted resets it.
         */
        protected boolean serialized = false;
        
        public PreparationIngredient() {
            
        }
        
        public PreparationIngredient(Ingredient ingredient, Measurement quantity) {
            this.ingredient = ingredient;
            this.quantity = quantity;
        }

        @Override
        public void read(MappingFactory factory, Map data) throws Exception {
            super.read(factory, data);
            // Replaces both fields: the ingredient is looked up by its numeric id with the @url
            // the parent copied in, and the quantity is rebuilt from its nested map.
            ingredient = factory.get(Ingredient.class, factory.getLong(data, "ingredient").longValue(), factory.getString(data, "@url"));
            quantity = factory.create(Measurement.class, (Map)data.get("quantity"));
        }

        @Override
        public Map write(MappingFactory factory, boolean simple) {
            Map result = super.write(factory, simple);
            // The ingredient is written as its id, the form read looks up again.
            factory.put(result, "ingredient", getIngredient().getId());
            result.put("quantity", quantity.write(factory, simple));
            return result;
        }
        
        /**
         * Returns true if the ingredient is new in persistent store.
         *
         * @return
         */
        @JsonIgnore
        public boolean isNew() {
            return !serialized;
        }
        
        /**
         * Indicates if the object is new in persistent store.
         *
         * @param b
         */
        @JsonIgnore
        public void setSerialized(boolean b) {
            serialized = b;
        }

        @JsonIgnore
        public Ingredient getIngredient() {
            return ingredient;
        }

        @JsonIgnore
        public Measurement getQuantity() {
            return quantity;
        }

        @Override
        public boolean equals(Object obj) {
            // Two entries are equal when they refer to equal ingredients, whatever their
            // quantities; Preparation.remove relies on this to find the entry to drop.
            return obj != null && obj.getClass().isInstance(this) && ((PreparationIngredient) obj).
                getIngredient().equals(ingredient);
        }
    }
    
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class PreparationCharge extends MappableAdapter {
        /**
         * Setters and tax mutators dereference parent, so a charge made with the no-arg
         * constructor needs a parent before any of them runs.
         */
        protected SerializableAdapter parent = null;
        protected long price = 0;
        /**
         * Null means no credit price is set.
         */
        protected Long priceCredit = null;
        /**
         * TreeMap keys follow the natural ordering of Tax, so iteration and written output follow
         * that order.
         */
        protected TreeMap<Tax, Long> taxes = new TreeMap<Tax, Long>();
        protected TreeMap<Tax, Long> taxesCredit = new TreeMap<Tax, Long>();
        
        protected PreparationCharge() {
            
        }

        public PreparationCharge(SerializableAdapter parent) {
            this.parent = parent;
        }      
        
        @Override
        public void read(MappingFactory factory, Map data) throws Exception {
            super.read(factory, data);
            setPrice(factory.getLong(data, "price"));
            setPriceCredit(factory.getLong(data, "priceCredit"));
            // A missing taxes key leaves current overrides untouched. Entries map tax ids to
            // amounts, both parsed as decimal longs; example: key "12" with value "150" sets 150
            // for the tax with id 12.
            if (data.get("taxes") != null) {
                ArrayList<Long> ids = new ArrayList<Long>();
                ArrayList<Tax> taxAmounts = new ArrayList<Tax>();
                Iterator<Map.Entry<String, String>> iterator = ((Map)data.get("taxes")).entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String,String> entry = iterator.next();
                    Tax tax = factory.get(Tax.class, Long.parseLong(entry.getKey()), factory.getString(data, "@url"));
                    addTaxAmount(tax, Long.parseLong(entry.getValue()));
                    ids.add(tax.getId());
                }
                // Taxes held but absent from the incoming map are removed; they are collected
                // first because removing while iterating the live key set would throw
                // ConcurrentModificationException.
                for (Tax tax : getTaxAmounts()) {
                    if (!ids.contains(tax.getId())) {
                        taxAmounts.add(tax);
                    }
                }
                for (Tax tax : taxAmounts) {
                    removeTaxAmount(tax);
                }
            }
            // Same merge as above, applied to the credit overrides.
            if (data.get("taxesCredit") != null) {
                ArrayList<Long> ids = new ArrayList<Long>();
                ArrayList<Tax> taxAmounts = new ArrayList<Tax>();
                Iterator<Map.Entry<String, String>> iterator = ((Map)data.get("taxesCredit")).entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String,String> entry = iterator.next();
                    Tax tax = factory.get(Tax.class, Long.parseLong(entry.getKey()), factory.getString(data, "@url"));
                    addTaxAmountCredit(tax, Long.parseLong(entry.getValue()));
                    ids.add(tax.getId());
                }
                for (Tax tax : getTaxAmountsCredit()) {
                    if (!ids.contains(tax.getId())) {
                        taxAmounts.add(tax);
                    }
                }
                for (Tax tax : taxAmounts) {
                    removeTaxAmountCredit(tax);
                }
            }
        }

        @Override
        public Map write(MappingFactory factory, boolean simple) {
            Map result = super.write(factory, simple);
            factory.put(result, "price", getPrice());
            factory.put(result, "priceCredit", getPriceCredit());
            // Empty maps are omitted; amounts are written as strings keyed by tax id, the form
            // read parses.
            if (!taxes.isEmpty()) {
                HashMap<Long,String> taxAmounts = new HashMap<Long,String>();
                result.put("taxes", taxAmounts);
                Iterator<Map.Entry<Tax,Long>> iterator = taxes.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Tax,Long> entry = iterator.next();
                    taxAmounts.put(entry.getKey().getId(), entry.getValue().toString());
                }
            }
            if (!taxesCredit.isEmpty()) {
                HashMap<Long,String> taxAmounts = new HashMap<Long,String>();
                result.put("taxesCredit", taxAmounts);
                Iterator<Map.Entry<Tax,Long>> iterator = taxesCredit.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Tax,Long> entry = iterator.next();
                    taxAmounts.put(entry.getKey().getId(), entry.getValue().toString());
                }
            }
            return result;
        }

        /**
         * Sets the Price.
         *
         * @param value
         */
        @JsonProperty
        public void setPrice(long value) {
            // Marks the parent updated on every call, even when the price is unchanged.
            price = value;
            parent.setUpdated(true);
        }

        /**
         * Returns the Price.
         *
         * @return
         */
        @JsonProperty
        public long getPrice() {
            return price;
        }

        /**
         * Sets the Credit Price.
         *
         * @param value
         */
        @JsonProperty
        public void setPriceCredit(Long value) {
            priceCredit = value;
            parent.setUpdated(true);
        }

        /**
         * Returns the Credit Price.
         *
         * @return
         */
        @JsonProperty
        public Long getPriceCredit() {
            return priceCredit;
        }

        synchronized public void addTaxAmount(Tax tax, long amount) {
            // A null tax is ignored; an existing amount for the tax is replaced.
            if (tax != null) {
                taxes.put(tax, amount);
                tax.getSerializer().addDeleteVetoListener((DeleteVetoListener) parent);
                parent.setUpdated(true);
            }
        }

        synchronized public void removeTaxAmount(Tax tax) {
            // The listener is dropped only when the tax has no credit amount either, because one
            // registration covers both maps. Example: a tax in both maps stays registered after
            // this call and is released when its credit amount is removed.
            if (taxes.remove(tax) != null) {
                if (!taxesCredit.containsKey(tax)) {
                    tax.getSerializer().removeDeleteVetoListener((DeleteVetoListener)parent);
                }
                parent.setUpdated(true);
            }
        }

        synchronized public void removeAllTaxAmounts() {
            // Same rule per tax as removeTaxAmount; the map is cleared after the loop so iteration
            // is not disturbed.
            if (taxes.size() > 0) {
                Iterator<Tax> elements = taxes.keySet().iterator();
                while (elements.hasNext()) {
                    Tax tax = elements.next();
                    if (!taxesCredit.containsKey(tax)) {
                        tax.getSerializer().removeDeleteVetoListener((DeleteVetoListener)parent);
                    }
                }
                taxes.clear();
                parent.setUpdated(true);
            }
        }

        public Long getTaxAmount(Tax tax) {
            // Null means no override for this tax.
            return taxes.get(tax);
        }

        public boolean containsTaxAmount(Tax tax) {
            return taxes.containsKey(tax);
        }
        
        @JsonIgnore
        public int getTaxAmountCount() {
            return taxes.size();    
        }

        @JsonIgnore
        public Set<Tax> getTaxAmounts() {
            // Returns the TreeMap's live key view, so it changes as amounts are added or removed.
            return taxes.keySet();
        }
        
        @JsonProperty("taxes")
        private ArrayList<Item.TaxAmountInfo> getTaxAmountInfo() {
            // JSON form of the taxes map, converted by Item.getTaxAmountInfo.
            return Item.getTaxAmountInfo(taxes);
        }

        @JsonProperty("taxes")
        private void setTaxAmountInfo(ArrayList<Item.TaxAmountInfo> value) {
            // Replaces the map directly, with no listener registration or parent update, unlike
            // addTaxAmount.
            taxes.clear();
            taxes.putAll(Item.getTaxAmountInfo(value));
        }

        /**
         * Adds a tax amount credit.
         *
         * @param tax
         * @param amount
         */
        synchronized public void addTaxAmountCredit(Tax tax, Long amount) {
            // A null tax is ignored and a null amount removes the credit override for the tax.
            if (tax != null) {
                if (amount == null) {
                    removeTaxAmountCredit(tax);
                } else {
                    taxesCredit.put(tax, amount);
                    tax.getSerializer().addDeleteVetoListener((DeleteVetoListener)parent);
                    parent.setUpdated(true);
                }
            }
        }

        /**
         * Removes the specified tax amount credit.
         *
         * @param tax
         */
        synchronized public void removeTaxAmountCredit(Tax tax) {
            // Same rule as removeTaxAmount: the listener stays while the tax still has a normal
            // amount.
            if (taxesCredit.remove(tax) != null) {
                if (!taxes.containsKey(tax)) {
                    tax.getSerializer().removeDeleteVetoListener((DeleteVetoListener)parent);
                }
                parent.setUpdated(true);
            }
        }

        /**
         * Removes all tax amounts credit.
         *
         */
        synchronized public void removeAllTaxAmountsCredit() {
            // Same rule per tax as removeAllTaxAmounts, checked against the normal-tax map.
            if (taxesCredit.size() > 0) {
                Iterator<Tax> elements = taxesCredit.keySet().iterator();
                while (elements.hasNext()) {
                    Tax tax = elements.next();
                    if (!taxes.containsKey(tax)) {
                        tax.getSerializer().removeDeleteVetoListener((DeleteVetoListener)parent);
                    }
                }
                taxesCredit.clear();
                parent.setUpdated(true);
            }
        }

        /**
         * Returns the specified credit tax amount.
         *
         * @param tax
         * @return
         */
        public Long getTaxAmountCredit(Tax tax) {
            // Null means no credit override for this tax.
            return taxesCredit.get(tax);
        }

        /**
         * Returns true if the charge contains the specified credit tax override.
         *
         * @param tax
         * @return
         */
        public boolean containsTaxAmountCredit(Tax tax) {
            return taxesCredit.containsKey(tax);
        }
        
        /**
         * Returns the number of credit tax amounts.
         * 
         * @return 
         */
        @JsonIgnore
        public int getTaxAmountCreditCount() {
            return taxesCredit.size();    
        }

        /**
         * Returns the credit tax amounts.
         *
         * @return
         */
        @JsonIgnore
        public Set<Tax> getTaxAmountsCredit() {
            // Live key view of the credit map, changing with later additions and removals.
            return taxesCredit.keySet();
        }
        
        @JsonProperty("taxesCredit")
        private ArrayList<Item.TaxAmountInfo>  getTaxAmountCreditInfo() {
            // JSON form of the credit map, converted by Item.getTaxAmountInfo.
            return Item.getTaxAmountInfo(taxesCredit);
        }

        @JsonProperty("taxesCredit")
        private void setTaxAmountCreditInfo(ArrayList<Item.TaxAmountInfo> value) {
            // Replaces the credit map directly, with no listener registration or parent update,
            // unlike addTaxAmountCredit.
            taxesCredit.clear();
            taxesCredit.putAll(Item.getTaxAmountInfo(value));
        }
    }
}
