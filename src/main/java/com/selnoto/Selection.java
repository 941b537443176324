/*
 * Models one ordered item on a customer order: its base and addition prices with optional cash and
 * credit variants, quantity and portion multiplier, ingredient changes held as Change entries,
 * preparations held as PreparationCharge entries, per-tax amounts, comps, loyalty, holds and
 * deletion marks. read and write turn this state into a factory map and back, and read merges into
 * the existing lists, removing entries the map no longer carries. getCharge combines the
 * multiplied base price, the charges of changes and preparations and an optional set charge, or
 * hands the whole calculation to the order's selection charge rule. Referenced recipes,
 * ingredients, preparations and taxes register this object as a delete-veto listener while in use,
 * so deleting() can refuse their deletion. Setters raise the inherited updated flag, and written()
 * clears the child flags and the removed lists once this selection itself has been written.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.RemoteSerializableAdapter;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.event.ObjectMapper;
import com.selnoto.event.ObjectMapperProvider;
import com.selnoto.rule.SelectionChargeRule;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;
import com.selnoto.util.Formatter;
import com.selnoto.util.Measurement;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Represents an order selection.
 */
public class Selection extends RemoteSerializableAdapter implements DeleteVetoListener {
    /**
     * Kinds of ingredient change held in Change.type. getChangeType returns NO_CHANGE for an
     * ingredient that has no Change. remove(Ingredient, boolean) produces CHANGE_NONE or
     * CHANGE_LIGHT, and the add methods produce CHANGE_EXTRA or CHANGE_ON_THE_SIDE.
     */
    public final static int NO_CHANGE = 0;
    public final static int CHANGE_NONE = 1;
    public final static int CHANGE_LIGHT = 2;
    public final static int CHANGE_EXTRA = 3;
    public final static int CHANGE_ON_THE_SIDE = 4;
    
    /**
     * Year 9999 denotes an indefinite hold.
     */
    public final static int INDEFINITE_HOLD_YEAR = 9999;

    /**
     * Year 9998 denotes an indefinite prep time hold.
     */
    public final static int INDEFINITE_PREP_TIME_HOLD_YEAR = 9998;
    
    /**
     * Default multiplier
     */
    public final static int DEFAULT_MULTIPLIER = 10000;
    
    /**
     * Evaluates to ten, the digit count of Integer.MAX_VALUE (2147483647). isRemoteId accepts a
     * numeric id of twice this length, twenty characters, whose first ten characters parse to a
     * known terminal id.
     */
    public final static int INTEGER_MAX_DIGITS = Integer.toString(Integer.MAX_VALUE).length();
    
    /**
     * Single mapper shared by all instances; getValue, setValue and removeValue use it to parse
     * jsonData into a Map and write it back as text.
     */
    protected final static ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
    
    /**
     * Seat and course both start at 1. They are stored, serialized, copied and compared in
     * isEquivalent, but play no part in the charge calculation here.
     */
    protected int seat = 1;
    protected int course = 1;
    /**
     * Unit count. setQuantity ignores 0, so starting from 1 the setter cannot bring it to 0, while
     * negative values pass. getCharge multiplies the per-unit price and extras by it, and the new
     * comp calculation divides the charge by it.
     */
    protected int quantity = 1;
    /**
     * Portion multiplier in units of 1/10000 of a portion, so DEFAULT_MULTIPLIER (10000) is a
     * whole portion and 5000 a half. A negative value is a denominator instead: -3 means one
     * third. applyMultiplier scales the base price, change and preparation charges and their tax
     * amounts by it.
     */
    protected int multiplier = DEFAULT_MULTIPLIER;
    /**
     * Per-unit base price. priceCash and priceCredit hold the dual prices that switchPricing
     * copies into price; a null one means no separate value, and price is then kept as it is.
     */
    protected long price = 0;    
    protected Long priceCash = null;    
    protected Long priceCredit = null;    
    /**
     * The addition price and its dual variants are stored, serialized, copied and switched like
     * price. getCharge starts from price and does not read this field.
     */
    protected long additionPrice = 0;    
    protected Long additionPriceCash = null;    
    protected Long additionPriceCredit = null;    
    /**
     * When non-null, getCharge drops the multiplied base price and adds this amount once after
     * multiplying by quantity, so it is not per unit. Changing it through setSetCharge discards
     * the stored taxes and additionTaxes.
     */
    protected Long setCharge = null;    
    protected Long setChargeCash = null;    
    protected Long setChargeCredit = null;    
    /**
     * Which dual price is active: switchPricing sets true after switching to credit and false
     * after cash. It is null until the first switch and again after clearPricing.
     */
    protected Boolean paidCredit = null;
    /**
     * Stored, serialized, copied and compared in isEquivalent; no calculation in this class reads
     * it.
     */
    protected int sideCount = 0;
    /**
     * Comp state. compId -1 with compName null means no comp, the state removeComplimentary
     * restores. isComplimentary looks only at compName, and compBy is kept only while that name is
     * non-empty. compPercentage is scaled so that 10000 comps the full charge.
     */
    protected long compId = -1;
    protected String compName = null;
    protected int compPercentage = 0;
    protected User compBy = null;    
    protected String compDescription = null;
    /**
     * Set for a loyalty redemption. While non-null, getCharge returns 0 unless called with
     * beforeLoyalty true, and getComplimentaryAmount returns 0. isLoyaltyRedemption also reports
     * true for selections nested under a selection that has it set.
     */
    protected User loyaltyBy = null;    
    /**
     * Recipe of the item. setRecipe keeps this object registered as its delete-veto listener, and
     * release drops both the registration and the reference.
     */
    protected Recipe recipe = null;    
    /**
     * Reference id, -1 when unset. getItem uses it to find a combo item in the store when a
     * ComboSelection has no recipe.
     */
    protected long refId = -1;    
    /**
     * Ingredient changes, kept to one per ingredient: add(Change) and the ingredient add and
     * remove methods look up the existing entry through getChange and replace or adjust it instead
     * of appending another.
     */
    protected Vector<Change> changes = new Vector<Change>();    
    /**
     * Preparations with their charges, kept to one entry per preparation because both add methods
     * first look for an existing PreparationCharge for the same preparation.
     */
    protected Vector<PreparationCharge> preparations = new Vector<PreparationCharge>();
    /**
     * Compared by reference in isEquivalent when matchOrderedBy is set.
     */
    protected User orderedBy = null;    
    /**
     * Hold-until time; null means no hold. isHold compares it with the current time, and the years
     * INDEFINITE_HOLD_YEAR and INDEFINITE_PREP_TIME_HOLD_YEAR mark two kinds of open-ended hold.
     */
    protected Date hold = null;
    /**
     * Menu the item was ordered from, -1 when unknown. usesScale needs it, and getItem looks the
     * menu up by it.
     */
    protected long menuId = -1;
    /**
     * Reference number; while one is present, isWeighOnly returns false.
     */
    protected String referenceNumber = null;
    /**
     * Group remote id; hasSelectionGroupRemoteId treats null and the empty string alike.
     */
    protected String selectionGroupRemoteId = null;
    /**
     * Stored tax amounts per order tax; the TreeMaps iterate in CustomerOrderTax order. taxes is
     * the active set, and taxesCash and taxesCredit hold the dual-price amounts that switchPricing
     * copies into it. A tax stays registered for delete vetoes while it is a key in any one of
     * these three maps.
     */
    protected final TreeMap<CustomerOrderTax, Long> taxes = new TreeMap<CustomerOrderTax, Long>();
    protected final TreeMap<CustomerOrderTax, Long> taxesCash = new TreeMap<CustomerOrderTax, Long>();
    protected final TreeMap<CustomerOrderTax, Long> taxesCredit = new TreeMap<CustomerOrderTax, Long>();
    /**
     * The same three-way split for addition taxes, kept apart from the maps above: the removal
     * methods here check only the other addition maps before releasing a veto registration.
     */
    protected final TreeMap<CustomerOrderTax, Long> additionTaxes = new TreeMap<CustomerOrderTax, Long>();
    protected final TreeMap<CustomerOrderTax, Long> additionTaxesCash = new TreeMap<CustomerOrderTax, Long>();
    protected final TreeMap<CustomerOrderTax, Long> additionTaxesCredit = new TreeMap<CustomerOrderTax, Long>();
    /**
     * Stored, serialized and copied; null unless set.
     */
    protected Integer combineSides = null;  
    /**
     * Deletion marks; isDeleted is true when either user is set. Their setters ignore null, so
     * once set these cannot be cleared through them.
     */
    protected User deletedBy = null;        
    protected User deletedForcedBy = null;    
    /**
     * write leaves out an empty reason, and its setter ignores null as well.
     */
    protected String deletedReason = null;
    /**
     * JSON text of a flat object holding the pairs managed by setValue and removeValue; null when
     * none remain. isEquivalent compares it as text.
     */
    protected String jsonData = null;
    /**
     * Remote ids of the selection and order this one was split from. isSplitItem needs both
     * non-empty, and copyOrigAnnouncerStatus reads announcer state under origRemoteId.
     */
    protected String origRemoteId = null;
    protected String origOrderRemoteId = null;
    
    /**
     * Owning order. read and copySelectionProperties resolve taxes by name through it, getCharge
     * asks it for a selection charge rule and tax overrides, and getComplimentaryAmount asks it
     * which comp calculation to use.
     */
    protected CustomerOrder order = null;
    
    /**
     * Ingredients and preparations dropped since this selection was last written; written()
     * empties both. Replacing an entry through add(Change) or add(PreparationCharge) records the
     * old one here too.
     */
    protected Vector<Ingredient> removedChanges = new Vector<Ingredient>();
    protected Vector<Preparation> removedPreparations = new Vector<Preparation>();
    
    /**
     * The order is needed before read runs, because read resolves tax names through it and passes
     * it to each Change and PreparationCharge map.
     */
    public Selection(CustomerOrder order) {
        this.order = order;
    }

    /**
     * Merges the map into the current state instead of rebuilding it. Scalar fields go through
     * their setters, so most of them raise updated only on a real change. Each list and tax map
     * present in the map is applied entry by entry and entries missing from it are then removed;
     * an absent key clears that collection. setSetCharge runs before the tax maps because a
     * changed set charge discards taxes and additionTaxes, so only the amounts read afterwards
     * survive.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        // read ignores any lastUpdated entry and derives the value from elapsed, which write puts
        // on every call.
        setLastUpdated(RemoteSerializableAdapter.getLastUpdatedFromElapsed(factory.getLong(map, "elapsed")));
        setSeat(factory.getInteger(map, "seat"));
        setCourse(factory.getInteger(map, "course"));
        // A quantity of 0 in the map leaves the current quantity in place, because setQuantity
        // ignores it.
        setQuantity(factory.getInteger(map, "quantity"));
        setMultiplier(factory.getInteger(map, "multiplier"));
        setPrice(factory.getLong(map, "price"));
        setPriceCash(factory.getLong(map, "priceCash"));
        setPriceCredit(factory.getLong(map, "priceCredit"));
        setAdditionPrice(factory.getLong(map, "additionPrice"));
        setAdditionPriceCash(factory.getLong(map, "additionPriceCash"));
        setAdditionPriceCredit(factory.getLong(map, "additionPriceCredit"));
        setSetCharge(factory.getLong(map, "setCharge"));
        setSetChargeCash(factory.getLong(map, "setChargeCash"));
        setSetChargeCredit(factory.getLong(map, "setChargeCredit"));
        // A missing paidCredit entry yields null, clearing any value previously held.
        setPaidCredit(factory.getBoolean(map, "paidCredit", null));
        setSideCount(factory.getInteger(map, "sideCount"));        
        setJsonData(factory.getString(map, "jsonData"));
        setOrigRemoteId(factory.getString(map, "origRemoteId"));
        setOrigOrderRemoteId(factory.getString(map, "origOrderRemoteId"));
        // The comp block is read only when compBy is present, as write puts it only then. compName
        // is set first because setComplimentaryBy keeps the user only while isComplimentary, which
        // tests that name.
        if (map.get("compBy") != null) {
            setComplimentaryName((String)map.get("compName"));
            setComplimentaryBy(factory.get(User.class, factory.getLong(map, "compBy").longValue(), factory.getString(map, "@url")));
            setComplimentaryId(factory.getLong(map, "compId"));
            setComplimentaryDescription((String)map.get("compDescription"));
            setComplimentaryPercentage(factory.getInteger(map, "compPercentage"));
        }
        if (map.get("loyaltyBy") != null) {
            setLoyaltyBy(factory.get(User.class, factory.getLong(map, "loyaltyBy").longValue(), factory.getString(map, "@url")));
        }
        if (map.get("recipe") != null) {
            setRecipe(factory.get(Recipe.class, factory.getLong(map, "recipe").longValue(), factory.getString(map, "@url")));
        }
        setRefId(factory.getLong(map, "refId"));
        if (map.get("orderedBy") != null) {
            setOrderedBy(factory.get(User.class, factory.getLong(map, "orderedBy").longValue(), factory.getString(map, "@url")));
        }
        setHold(factory.getDate(map, "hold"));
        setMenuId(factory.getLong(map, "menuId"));
        // setReferenceNumber ignores null, so a map without referenceNumber keeps the current one.
        setReferenceNumber((String)map.get("referenceNumber"));
        setSelectionGroupRemoteId((String)map.get("selectionGroupRemoteId"));
        setCombineSides(factory.getInteger(map, "combineSides"));
        // deletedBy, deletedForcedBy and deletedReason are applied only when present, and their
        // setters ignore null anyway, so read never clears a deletion mark.
        if (map.get("deletedBy") != null) {
            setDeletedBy(factory.get(User.class, factory.getLong(map, "deletedBy").longValue(), factory.getString(map, "@url")));
        }
        
        if (map.get("deletedForcedBy") != null) {
            setDeletedForcedBy(factory.get(User.class, factory.getLong(map, "deletedForcedBy").longValue(), factory.getString(map, "@url")));
        }
        if (map.get("deletedReason") != null) {
            setDeletedReason((String)map.get("deletedReason"));
        }
        
        // Each item map receives the order under customerOrder so Change.read can resolve its tax
        // names. add(Change) replaces any change for the same ingredient, recording the old
        // ingredient in removedChanges, and each ingredient id is kept to find stale entries.
        if (map.get("changes") != null) {
            ArrayList<Long> changeIds = new ArrayList<Long>();
            List l = (List)map.get("changes");
            ArrayList<Change> del = new ArrayList<Change>();
            for (Object item : l) {
                ((Map)item).put("customerOrder", getOrder());
                Change c = factory.create(Change.class, (Map)item);
                add(c);
                changeIds.add(c.getIngredient().getId());
            }
            
            // Find the items in getChanges that are not in list
            // and remove them
            for (Change change : getChanges()) {
                if (!changeIds.contains(change.getIngredient().getId())) {
                    del.add(change);
                }
            }
            // Stale changes are removed only after the scan, because remove(Change) edits the
            // Vector that getChanges returns and removing during that iteration would throw
            // ConcurrentModificationException.
            for (Change change : del) {
                remove(change);
            }
        } else {
            // No changes key: every current change is dropped, its ingredient recorded in
            // removedChanges and its veto registrations released.
            removeAllChanges();
        }

        if (map.get("preparations") != null) {
            ArrayList<Long> changeIds = new ArrayList<Long>();
            ArrayList<Preparation> del = new ArrayList<Preparation>();
            // The preparations value is cast to ArrayList, while changes is read as any List.
            // add(PreparationCharge) replaces any entry for the same preparation, keeping the list
            // at one entry per preparation.
            for (Object o : (ArrayList)map.get("preparations")) {
                ((Map)o).put("customerOrder", getOrder());
                PreparationCharge pc = factory.create(PreparationCharge.class, (Map)o);
                add(pc);
                changeIds.add(pc.getPreparation().getId());
            }
            // Find the items in getPreparations that are not in list
            // and remove them
            for (Preparation prep : getPreparations()) {
                // Preparations are matched by id against those just read; the others are collected
                // and removed afterwards.
                if (!changeIds.contains(prep.getId())) {
                    del.add(prep);
                }
            }
            for (Preparation deleteMe : del) {
                remove(deleteMe);
            }
        } else {
            // No preparations key drops them all through removeAllPreparations, which records each
            // one as removed.
            removeAllPreparations();
        }
        
        
        // Tax maps arrive keyed by tax name with amounts as decimal strings, the form write
        // produces; a name mapped to 125 stores 125 for the order tax of that name. Names are
        // resolved through the order, addTaxAmount overwrites any amount already held, and taxes
        // missing from the map are removed by id afterwards.
        if (map.get("taxes") != null) {
            ArrayList<Long> taxIds = new ArrayList<Long>();
            ArrayList<CustomerOrderTax> del = new ArrayList<CustomerOrderTax>();
            Map m = (Map)map.get("taxes");
            Iterator<Entry> it = m.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry key = it.next();
                CustomerOrderTax tax = getOrder().getTax((String)key.getKey());
                addTaxAmount(tax, Long.parseLong((String)key.getValue()));
                taxIds.add(tax.getId());
            }
            
            // Find the items in getTaxAmounts that are not in list
            // and remove them
            for (CustomerOrderTax tax : getTaxAmounts()) {
                // Stale taxes are only collected here and removed after the scan, because
                // getTaxAmounts returns the live key set of taxes.
                if (!taxIds.contains(tax.getId())) {
                    del.add(tax);
                }
            }
            for (CustomerOrderTax deleteMe : del) {
                removeTaxAmount(deleteMe);
            }
        } else {
            // No taxes key clears the map; veto registrations stay for taxes still present in
            // taxesCash or taxesCredit.
            removeAllTaxAmounts();
        }
        
        
        // Same merge for the cash dual-price amounts. removeTaxAmountCash keeps the veto
        // registration while taxes or taxesCredit still hold the tax.
        if (map.get("taxesCash") != null) {
            ArrayList<Long> taxIds = new ArrayList<Long>();
            ArrayList<CustomerOrderTax> del = new ArrayList<CustomerOrderTax>();
            Map m = (Map)map.get("taxesCash");
            Iterator<Entry> it = m.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry key = it.next();
                CustomerOrderTax tax = getOrder().getTax((String)key.getKey());
                addTaxAmountCash(tax, Long.parseLong((String)key.getValue()));
                taxIds.add(tax.getId());
            }
            
            // Find the items in getTaxAmounts that are not in list
            // and remove them
            for (CustomerOrderTax tax : getTaxAmountsCash()) {
                if (!taxIds.contains(tax.getId())) {
                    del.add(tax);
                }
            }
            for (CustomerOrderTax deleteMe : del) {
                removeTaxAmountCash(deleteMe);
            }
        } else {
            removeAllTaxAmountsCash();
        }
        
        
        // Same merge for the credit dual-price amounts.
        if (map.get("taxesCredit") != null) {
            ArrayList<Long> taxIds = new ArrayList<Long>();
            ArrayList<CustomerOrderTax> del = new ArrayList<CustomerOrderTax>();
            Map m = (Map)map.get("taxesCredit");
            Iterator<Entry> it = m.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry key = it.next();
                CustomerOrderTax tax = getOrder().getTax((String)key.getKey());
                addTaxAmountCredit(tax, Long.parseLong((String)key.getValue()));
                taxIds.add(tax.getId());
            }
            
            // Find the items in getTaxAmounts that are not in list
            // and remove them
            for (CustomerOrderTax tax : getTaxAmountsCredit()) {
                if (!taxIds.contains(tax.getId())) {
                    del.add(tax);
                }
            }
            for (CustomerOrderTax deleteMe : del) {
                removeTaxAmountCredit(deleteMe);
            }
        } else {
            removeAllTaxAmountsCredit();
        }
        
        
        // Addition tax amounts follow the same merge in their own group of three maps, separate
        // from the plain taxes.
        if (map.get("additionTaxes") != null) {
            ArrayList<Long> taxIds = new ArrayList<Long>();
            ArrayList<CustomerOrderTax> del = new ArrayList<CustomerOrderTax>();
            Map m = (Map)map.get("additionTaxes");
            Iterator<Entry> it = m.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry key = it.next();
                CustomerOrderTax tax = getOrder().getTax((String)key.getKey());
                addAdditionTaxAmount(tax, Long.parseLong((String)key.getValue()));
                taxIds.add(tax.getId());
            }
            
            // Find the items in getTaxAmounts that are not in list
            // and remove them
            for (CustomerOrderTax tax : getAdditionTaxAmounts()) {
                if (!taxIds.contains(tax.getId())) {
                    del.add(tax);
                }
            }
            for (CustomerOrderTax deleteMe : del) {
                removeAdditionTaxAmount(deleteMe);
            }
        } else {
            removeAllAdditionTaxAmounts();
        }
        
        
        if (map.get("additionTaxesCash") != null) {
            ArrayList<Long> taxIds = new ArrayList<Long>();
            ArrayList<CustomerOrderTax> del = new ArrayList<CustomerOrderTax>();
            Map m = (Map)map.get("additionTaxesCash");
            Iterator<Entry> it = m.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry key = it.next();
                CustomerOrderTax tax = getOrder().getTax((String)key.getKey());
                addAdditionTaxAmountCash(tax, Long.parseLong((String)key.getValue()));
                taxIds.add(tax.getId());
            }
            
            // Find the items in getTaxAmounts that are not in list
            // and remove them
            for (CustomerOrderTax tax : getAdditionTaxAmountsCash()) {
                if (!taxIds.contains(tax.getId())) {
                    del.add(tax);
                }
            }
            for (CustomerOrderTax deleteMe : del) {
                removeAdditionTaxAmountCash(deleteMe);
            }
        } else {
            removeAllAdditionTaxAmountsCash();
        }

        
        if (map.get("additionTaxesCredit") != null) {
            ArrayList<Long> taxIds = new ArrayList<Long>();
            ArrayList<CustomerOrderTax> del = new ArrayList<CustomerOrderTax>();
            Map m = (Map)map.get("additionTaxesCredit");
            Iterator<Entry> it = m.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry key = it.next();
                CustomerOrderTax tax = getOrder().getTax((String)key.getKey());
                addAdditionTaxAmountCredit(tax, Long.parseLong((String)key.getValue()));
                taxIds.add(tax.getId());
            }
            
            // Find the items in getTaxAmounts that are not in list
            // and remove them
            for (CustomerOrderTax tax : getAdditionTaxAmountsCredit()) {
                if (!taxIds.contains(tax.getId())) {
                    del.add(tax);
                }
            }
            for (CustomerOrderTax deleteMe : del) {
                removeAdditionTaxAmountCredit(deleteMe);
            }
        } else {
            removeAllAdditionTaxAmountsCredit();
        }
    }    

    /**
     * Collections and tax maps are written only when non-empty, and read takes an absent key as an
     * instruction to clear, so an emptied collection survives the round trip. References are
     * written as ids and tax maps as tax name to amount string. lastUpdated goes out only for full
     * writes; elapsed goes out every time and is what read uses.
     */
    @Override
    public Map write(MappingFactory factory, boolean full) {
        Map map = super.write(factory, full);
        if (full) {
            factory.put(map, "lastUpdated", getLastUpdated());
        }
        factory.put(map, "elapsed", getElapsed());
        factory.put(map, "seat", getSeat());
        factory.put(map, "course", getCourse());
        factory.put(map, "quantity", getQuantity());
        factory.put(map, "multiplier", getMultiplier());
        factory.put(map, "price", getPrice());
        factory.put(map, "priceCash", getPriceCash());
        factory.put(map, "priceCredit", getPriceCredit());
        factory.put(map, "additionPrice", getAdditionPrice());
        factory.put(map, "additionPriceCash", getAdditionPriceCash());
        factory.put(map, "additionPriceCredit", getAdditionPriceCredit());
        factory.put(map, "setCharge", getSetCharge());
        factory.put(map, "setChargeCash", getSetChargeCash());
        factory.put(map, "setChargeCredit", getSetChargeCredit());
        factory.put(map, "paidCredit", getPaidCredit());
        factory.put(map, "sideCount", getSideCount());
        factory.put(map, "jsonData", getJsonData());
        factory.put(map, "origRemoteId", getOrigRemoteId());
        factory.put(map, "origOrderRemoteId", getOrigOrderRemoteId());
        // Comp details are written only when a comp user is set, matching read, which looks for
        // them only when compBy is present.
        if (getComplimentaryBy() != null) {
            factory.put(map, "compName", getComplimentaryName());
            factory.put(map, "compBy", getComplimentaryBy().getId());
            factory.put(map, "compId", getComplimentaryId());
            factory.put(map, "compDescription", getComplimentaryDescription());
            factory.put(map, "compPercentage", getComplimentaryPercentage());
        }
        // References without a value are put as null ids rather than left out, so the key is still
        // handed to the factory.
        factory.put(map, "loyaltyBy", getLoyaltyBy() == null ? null : getLoyaltyBy().getId());
        factory.put(map, "recipe", getRecipe() == null ? null : getRecipe().getId());
        factory.put(map, "refId", getRefId());
        factory.put(map, "orderedBy", getOrderedBy() == null ? null : getOrderedBy().getId());
        factory.put(map, "hold", getHold());
        factory.put(map, "menuId", getMenuId());
        factory.put(map, "referenceNumber", getReferenceNumber());
        factory.put(map, "selectionGroupRemoteId", getSelectionGroupRemoteId());
        factory.put(map, "combineSides", getCombineSides());
        factory.put(map, "deletedBy", getDeletedBy() == null ? null : getDeletedBy().getId());
        factory.put(map, "deletedForcedBy", getDeletedForcedBy() == null ? null : getDeletedForcedBy().getId());
        // A null or empty reason is left out of the map.
        if (getDeletedReason() != null && !getDeletedReason().isEmpty()) {
            factory.put(map, "deletedReason", getDeletedReason());            
        }


        // Each Change writes itself with the same full flag; the list key is omitted when there
        // are no changes, which read turns into removeAllChanges.
        if (!changes.isEmpty()) {
            List le = new ArrayList();
            map.put("changes", le);
            for (Change change : changes) {
                le.add(change.write(factory, full));
            }
        }

        if (!preparations.isEmpty()) {
            List le = new ArrayList();
            map.put("preparations", le);
            for (PreparationCharge preparationCharge : preparations) {
                le.add(preparationCharge.write(factory, full));
            }
        }
        
        // Amounts are written as strings under the tax name, the reverse of read, which resolves
        // the name through the order and parses the string with Long.parseLong.
        if (!taxes.isEmpty()) {
            Map m = new HashMap();
            map.put("taxes", m);
            Iterator<Entry<CustomerOrderTax, Long>> it = taxes.entrySet().iterator();
            while (it.hasNext()) {
                Entry<CustomerOrderTax, Long> e = it.next();
                m.put(e.getKey().getName(), e.getValue().toString());
            }
        }

        if (!taxesCash.isEmpty()) {
            Map m = new HashMap();
            map.put("taxesCash", m);
            Iterator<Entry<CustomerOrderTax, Long>> it = taxesCash.entrySet().iterator();
            while (it.hasNext()) {
                Entry<CustomerOrderTax, Long> e = it.next();
                m.put(e.getKey().getName(), e.getValue().toString());
            }
        }

        if (!taxesCredit.isEmpty()) {
            Map m = new HashMap();
            map.put("taxesCredit", m);
            Iterator<Entry<CustomerOrderTax, Long>> it = taxesCredit.entrySet().iterator();
            while (it.hasNext()) {
                Entry<CustomerOrderTax, Long> e = it.next();
                m.put(e.getKey().getName(), e.getValue().toString());
            }
        }

        // Addition tax maps are written the same way under their own keys.
        if (!additionTaxes.isEmpty()) {
            Map m = new HashMap();
            map.put("additionTaxes", m);
            Iterator<Entry<CustomerOrderTax, Long>> it = additionTaxes.entrySet().iterator();
            while (it.hasNext()) {
                Entry<CustomerOrderTax, Long> e = it.next();
                m.put(e.getKey().getName(), e.getValue().toString());
            }
        }

        if (!additionTaxesCash.isEmpty()) {
            Map m = new HashMap();
            map.put("additionTaxesCash", m);
            Iterator<Entry<CustomerOrderTax, Long>> it = additionTaxesCash.entrySet().iterator();
            while (it.hasNext()) {
                Entry<CustomerOrderTax, Long> e = it.next();
                m.put(e.getKey().getName(), e.getValue().toString());
            }
        }

        if (!additionTaxesCredit.isEmpty()) {
            Map m = new HashMap();
            map.put("additionTaxesCredit", m);
            Iterator<Entry<CustomerOrderTax, Long>> it = additionTaxesCredit.entrySet().iterator();
            while (it.hasNext()) {
                Entry<CustomerOrderTax, Long> e = it.next();
                m.put(e.getKey().getName(), e.getValue().toString());
            }
        }

        return map;
    }

    /**
     * Retrieves a field previously stored by setValue
     */
    public String getValue(String key) {
        // Parses jsonData on every call. An empty or null jsonData gives null, and so does a
        // failure: a parse error or a non-string value throws inside the try, the stack trace is
        // printed and null is returned.
        String value = null;
        try {
            if (jsonData != null && !jsonData.isEmpty()) {
                Map m = mapper.readValue(jsonData, Map.class);
                value = (String)m.get(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Stores custom key and value pairs in jsonData.
     */
    public void setValue(String key, String value) {
        // Reads the current object, puts the pair and writes the whole map back through
        // setJsonData, which raises updated only when the text changes. Existing keys are kept, so
        // setting key b leaves an existing key a in place. On any failure the trace is printed and
        // jsonData stays as it was.
        try {
            Map m = null;
            if (jsonData != null && !jsonData.isEmpty()) {
                m = mapper.readValue(jsonData, Map.class);
            } else {
                m = new HashMap();
            }
            m.put(key, value);
            this.setJsonData(mapper.writeValueAsString(m));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a key from jsonData and returns its previous value.
     */
    public String removeValue(String key) {
        // Returns the removed value, or null when the key was absent or parsing failed. When the
        // last key goes, jsonData becomes null rather than an empty object; a null or empty
        // jsonData is left untouched.
        String value = null;
        try {
            if (jsonData != null && !jsonData.isEmpty()) {
                Map m = mapper.readValue(jsonData, Map.class);
                value = (String)m.remove(key);
                String json = null;
                if (!m.isEmpty()) {
                    json = mapper.writeValueAsString(m);
                }
                this.setJsonData(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
    
    /**
     * returns true if this selection represents a system defined selection
     * and cannot be edited by the user
     * @return 
     */
    public boolean isSystemSelection() {
        // Decided by runtime class alone: an instance of any of these eight subclasses counts,
        // whatever its state.
        return this instanceof DeliveryChargeSelection || this instanceof DepositSelection || this instanceof GiftCardSelection || this instanceof OverageSelection ||
                this instanceof RoundingSelection || this instanceof DonationSelection || this instanceof TaxAdjustmentSelection || this instanceof PercentageSelection;
    }
    
    /**
     * Moves the selection to another order and raises updated on every call.
     */
    public void setOrder(CustomerOrder order) {
        this.order = order;
        updated = true;
    }
    
    public void setReferenceNumber(String referenceNumber) {
        // A null argument is ignored, so the reference number cannot be cleared here; an equal
        // value leaves updated alone.
        if (referenceNumber != null && !(this.referenceNumber != null && this.referenceNumber.equals(referenceNumber))) {
            this.referenceNumber = referenceNumber;
            updated = true;
        }
    }
    
    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setSelectionGroupRemoteId(String selectionGroupRemoteId) {
        // Null is accepted in either direction, and updated is raised only on a real change, so
        // null to null or an equal string does nothing.
        if ((this.selectionGroupRemoteId != null || selectionGroupRemoteId != null) && !(this.selectionGroupRemoteId != null && selectionGroupRemoteId != null && this.selectionGroupRemoteId.equals(selectionGroupRemoteId))) {
            this.selectionGroupRemoteId = selectionGroupRemoteId;
            updated = true;
        }
    }
    
    public String getSelectionGroupRemoteId() {
        return selectionGroupRemoteId;
    }
    
    /**
     * Null and the empty string both count as having no group.
     */
    public boolean hasSelectionGroupRemoteId() {
        return selectionGroupRemoteId != null && selectionGroupRemoteId.length() > 0;
    }
    
    /**
     * These return the live removal vectors; written() clears them after this selection is
     * written.
     */
    public Iterable<Ingredient> getRemovedChanges() {
        return removedChanges;
    }
    
    public Iterable<Preparation> getRemovedPreparations() {
        return removedPreparations;
    }
    
    public CustomerOrder getOrder() {
        return order;
    }
    
    /**
     * Clears the charges and tax amounts
     */
    public void clearPricing() {
        // Resets prices and active tax amounts to their unset state. It zeroes the charge and
        // clears the plain taxes of every change and preparation and empties all six tax maps of
        // this selection, but leaves set charges, comps, quantity and the children's cash and
        // credit values as they are.
        price = 0;
        priceCash = null;
        priceCredit = null;
        additionPrice = 0;
        additionPriceCash = null;
        additionPriceCredit = null;
        paidCredit = null;
        for (Change p : changes) {
            p.setCharge(0);
            p.removeAllTaxAmounts();
        }
        for (PreparationCharge p : preparations) {
            p.setCharge(0);
            p.removeAllTaxAmounts();
        }
        removeAllTaxAmounts();
        removeAllTaxAmountsCash();
        removeAllTaxAmountsCredit();
        removeAllAdditionTaxAmounts();
        removeAllAdditionTaxAmountsCash();
        removeAllAdditionTaxAmountsCredit();
        updated = true;
    }
    
    public void setRecipe(Recipe recipe) {
        // A null recipe or the same recipe is ignored. Otherwise the veto registration moves from
        // the old recipe to the new one, so only the current recipe is protected from deletion by
        // this selection.
        if (recipe != null && !(this.recipe != null && this.recipe.equals(recipe))) {
            if (this.recipe != null) {
                this.recipe.getSerializer().removeDeleteVetoListener(this);
            }
            recipe.getSerializer().addDeleteVetoListener(this);
            this.recipe = recipe;
            updated = true;
        }
    }

    public Recipe getRecipe() {
        return recipe;
    }

    /**
     * updated is raised only when the id actually changes.
     */
    public void setRefId(long refId) {
        if (this.refId != refId) {
            this.refId = refId;
            updated = true;
        }
    }

    public long getRefId() {
        return refId;
    }

    /**
     * The seat, course, price, addition price, side count, multiplier, menu id and ordered-by
     * setters raise updated on every call, even with the same value, unlike the null-aware
     * setters.
     */
    public void setSeat(int seat) {
        this.seat = seat;
        updated = true;
    }

    public int getSeat() {
        return seat;
    }

    public void setCourse(int course) {
        this.course = course;
        updated = true;
    }

    public int getCourse() {
        return course;
    }
    
    public void setPrice(long price) {
        this.price = price;
        updated = true;
    }
    
    public long getPrice() {
        return price;
    }
    
    /**
     * updated is raised only on a real change, to or from null included. Most Long, Boolean,
     * String and Date setters below use this same three-way test; the deletion setters leave out
     * the case that sets null.
     */
    public void setPriceCash(Long priceCash) {
        if (
            (this.priceCash == null && priceCash != null) ||
            (this.priceCash != null && priceCash == null) ||
            (this.priceCash != null && priceCash != null && !this.priceCash.equals(priceCash))
        ) {
            this.priceCash = priceCash;
            updated = true;
        }
    }
    
    public Long getPriceCash() {
        return priceCash;
    }
    
    public void setPriceCredit(Long priceCredit) {
        if (
            (this.priceCredit == null && priceCredit != null) ||
            (this.priceCredit != null && priceCredit == null) ||
            (this.priceCredit != null && priceCredit != null && !this.priceCredit.equals(priceCredit))
        ) {
            this.priceCredit = priceCredit;
            updated = true;
        }
    }
    
    public Long getPriceCredit() {
        return priceCredit;
    }
    
    public void setAdditionPrice(long additionPrice) {
        this.additionPrice = additionPrice;
        updated = true;
    }
    
    public long getAdditionPrice() {
        return additionPrice;
    }
    
    public void setAdditionPriceCash(Long additionPriceCash) {
        if (
            (this.additionPriceCash == null && additionPriceCash != null) ||
            (this.additionPriceCash != null && additionPriceCash == null) ||
            (this.additionPriceCash != null && additionPriceCash != null && !this.additionPriceCash.equals(additionPriceCash))
        ) {
            this.additionPriceCash = additionPriceCash;
            updated = true;
        }
    }
    
    public Long getAdditionPriceCash() {
        return additionPriceCash;
    }
    
    public void setAdditionPriceCredit(Long additionPriceCredit) {
        if (
            (this.additionPriceCredit == null && additionPriceCredit != null) ||
            (this.additionPriceCredit != null && additionPriceCredit == null) ||
            (this.additionPriceCredit != null && additionPriceCredit != null && !this.additionPriceCredit.equals(additionPriceCredit))
        ) {
            this.additionPriceCredit = additionPriceCredit;
            updated = true;
        }
    }
    
    public Long getAdditionPriceCredit() {
        return additionPriceCredit;
    }
    
    /**
     * A real change also clears taxes and additionTaxes, but not their cash or credit maps, so tax
     * amounts have to be stored again afterwards. read and copySelectionProperties call this
     * before restoring their tax maps, so the restored amounts are not cleared.
     */
    public void setSetCharge(Long setCharge) {
        if (
            (this.setCharge == null && setCharge != null) ||
            (this.setCharge != null && setCharge == null) ||
            (this.setCharge != null && setCharge != null && !this.setCharge.equals(setCharge))
        ) {
            this.removeAllTaxAmounts();
            this.removeAllAdditionTaxAmounts();
            this.setCharge = setCharge;
            updated = true;
        }
    }
    
    public Long getSetCharge() {
        return setCharge;
    }
    
    public void setSetChargeCash(Long setChargeCash) {
        if (
            (this.setChargeCash == null && setChargeCash != null) ||
            (this.setChargeCash != null && setChargeCash == null) ||
            (this.setChargeCash != null && setChargeCash != null && !this.setChargeCash.equals(setChargeCash))
        ) {
            this.setChargeCash = setChargeCash;
            updated = true;
        }
    }
    
    public Long getSetChargeCash() {
        return setChargeCash;
    }
    
    public void setSetChargeCredit(Long setChargeCredit) {
        if (
            (this.setChargeCredit == null && setChargeCredit != null) ||
            (this.setChargeCredit != null && setChargeCredit == null) ||
            (this.setChargeCredit != null && setChargeCredit != null && !this.setChargeCredit.equals(setChargeCredit))
        ) {
            this.setChargeCredit = setChargeCredit;
            updated = true;
        }
    }
    
    public Long getSetChargeCredit() {
        return setChargeCredit;
    }
    
    public void setPaidCredit(Boolean paidCredit) {
        if (
            (this.paidCredit == null && paidCredit != null) ||
            (this.paidCredit != null && paidCredit == null) ||
            (this.paidCredit != null && paidCredit != null && !this.paidCredit.equals(paidCredit))
        ) {
            this.paidCredit = paidCredit;
            updated = true;
        }
    }
    
    public Boolean getPaidCredit() {
        return paidCredit;
    }
    
    public void setSideCount(int sideCount) {
        this.sideCount = sideCount;
        updated = true;
    }

    public int getSideCount() {
        return sideCount;
    }
    
    public void setJsonData(String jsonData) {
        if (
            (this.jsonData == null && jsonData != null) ||
            (this.jsonData != null && jsonData == null) ||
            (this.jsonData != null && jsonData != null && !this.jsonData.equals(jsonData))
        ) {
            this.jsonData = jsonData;
            updated = true;
        }
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setOrigRemoteId(String origRemoteId) {
        if (
            (this.origRemoteId == null && origRemoteId != null) ||
            (this.origRemoteId != null && origRemoteId == null) ||
            (this.origRemoteId != null && origRemoteId != null && !this.origRemoteId.equals(origRemoteId))
        ) {
            this.origRemoteId = origRemoteId;
            updated = true;
        }
    }

    public String getOrigRemoteId() {
        return origRemoteId;
    }

    public void setOrigOrderRemoteId(String origOrderRemoteId) {
        if (
            (this.origOrderRemoteId == null && origOrderRemoteId != null) ||
            (this.origOrderRemoteId != null && origOrderRemoteId == null) ||
            (this.origOrderRemoteId != null && origOrderRemoteId != null && !this.origOrderRemoteId.equals(origOrderRemoteId))
        ) {
            this.origOrderRemoteId = origOrderRemoteId;
            updated = true;
        }
    }

    public String getOrigOrderRemoteId() {
        return origOrderRemoteId;
    }

    /**
     * 0 is ignored, so the quantity cannot become 0 through this setter; negative values are
     * stored.
     */
    public void setQuantity(int quantity) {
        if (quantity != 0) {
            this.quantity = quantity;
            updated = true;
        }
    }

    public int getQuantity() {
        return quantity;
    }
    
    /**
     * Multiplies up the chain of parent selections: quantity 3 under a parent of quantity 2 whose
     * own parent is not a Selection gives 6. The first parent that is not a Selection ends the
     * chain with a factor of 1.
     */
    public int getAbsoluteQuantity() {
        // If the parent is a selection apply that parent's quantity
        return quantity * (parent != null && parent instanceof Selection ? ((Selection)parent).getAbsoluteQuantity() : 1);
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
        updated = true;
    }

    public int getMultiplier() {
        return multiplier;
    }

    /**
     * Applies the multiplier to the price or tax amount.
     * @param amount The amount.
     * @return The amount with the multiplier applied.
     */
    public long applyMultiplier(long amount) {
        // The default multiplier returns the amount untouched. Otherwise the amount is scaled as a
        // double and rounded half up: 1299 at 5000 gives 649.5 and so 650, and 1299 at -3 gives
        // 433.
        if (multiplier != DEFAULT_MULTIPLIER) {
            return Math.round(amount * getMultiplierForCalculation());
        }
        return amount;
    }
    
    public boolean isWeighOnly(Store store) {
        // True only when the store parameter USE_WEIGH_ONLY parses as true, the selection has no
        // reference number and usesScale finds a scale item; once a reference number is set the
        // selection is no longer weigh-only.
        return Boolean.parseBoolean(store.getParam("USE_WEIGH_ONLY")) &&
                (getReferenceNumber() == null || getReferenceNumber().isEmpty()) &&
                usesScale(store);
    }
    
    public boolean usesScale(Store store) {
        // Needs both a recipe and a menu id; false when the menu is missing from the store or has
        // no item for the recipe.
        if (getRecipe() != null && getMenuId() != -1) {
            Menu menu = store.getMenu(getMenuId());
            Item item = menu == null ? null : menu.getItem(getRecipe());
            return item != null && item.useScale();
        }
        return false;
    }
    
    public double getMultiplierForCalculation() {
        return getMultiplierForCalculation(multiplier);
    }
    
    /**
     * Converts a stored multiplier into a factor: -4 gives 0.25, 5000 gives 0.5, 15000 gives 1.5
     * and 10000 gives exactly 1. Zero gives 0, so applyMultiplier would then zero every amount.
     */
    public static double getMultiplierForCalculation(int multiplier) {
        double m = 1d;
        if(multiplier < 0) {
            m = 1d/-multiplier;
        } else if(multiplier != DEFAULT_MULTIPLIER) {
            m = multiplier/10000d;
        }
        return m;
    }
    
    public String getMultiplierToString() {
        return getMultiplierToString(multiplier);
    }
    
    public static String getMultiplierToString(int multiplier) {
        return getMultiplierToString(multiplier, false);
    }
    
    /**
     * Renders a multiplier for display. Negatives become 1/n, 5000, 3300 and 2500 become 1/2, 1/3
     * and 1/4, and the default yields null unless showDefault is set, which lets the name methods
     * leave the multiplier out. Other values become a decimal with four implied places: 15000
     * gives 1.5, 12500 gives 1.25 and 7500 gives .75.
     */
    public static String getMultiplierToString(int multiplier, boolean showDefault) {
        String s = null;
        if(multiplier < 0) {
            // Denominator
            s = "1/" + -multiplier;
        } else {
            if (multiplier == 5000) {
                s = "1/2";
            } else if (multiplier == 3300) {
                s = "1/3";
            } else if (multiplier == 2500) {
                s = "1/4";
            } else if (multiplier != DEFAULT_MULTIPLIER || showDefault) {
                // Values below 1000 are padded with zeros to four characters, so the point can be
                // inserted four characters from the end.
                if (multiplier < 1000) {
                    s = Formatter.lpad(Integer.toString(multiplier), '0', 4);
                } else {
                    s = Integer.toString(multiplier);
                }
                
                StringBuilder b = new StringBuilder(s);
                b.insert(b.length() - 4, '.');
                s = b.toString();
            }
        }
        if (s != null) {
            // Trim trailing zeros of the decimal part only
            int l = s.length() ;
            int period = s.indexOf('.');
            // Trailing zeros are cut, but one digit stays after the point: 10000 with showDefault
            // gives 1.0000 and stops at 1.0. Strings without a point, such as 1/3, are untouched
            // because period is -1.
            while (period >= 0 && l > period + 2 && s.charAt(l - 1) == '0') {
                l--;
            }
            s = s.substring(0, l);
        }
        return s;
    }
    
    /**
     * Returns a comma separated list of all preparations
     * @return 
     */
    public String getPreparationString() {
        // Joins the announcer names of the non-prefix preparations in list order with a bare
        // comma, so two preparations give A,B. Prefix preparations are left to
        // getPreparationPrefix, and with none the result is the empty string.
        StringBuilder prep = new StringBuilder();
        for (Preparation p : getPreparations()) {
            if (!p.isPrefix()) {
                if (prep.length() > 0) {
                    prep.append(",");
                }
                prep.append(p.getAnnouncerName());
            }
        }
        return prep.toString();
    }
    
    /**
     * Retrieves the name of the item including the prefix.  Aka no multiplier
     * @return 
     */
    public String getNameIncludingPrefix() {
        // Uses the first prefix preparation's name: prefix Grilled and name Burger give Grilled
        // Burger, and without a prefix the result is the name alone.
        String p = getPreparationPrefix();
        return (p == null ? "" : p + " ") + name;
    }
    
    /**
     * Retrieves the name of the item including the multiplier and prefix.
     * @return 
     */
    public String getNameIncludingMultiplierAndPrefix() {
        // Multiplier text comes first, so multiplier 5000 with prefix Grilled and name Burger
        // gives 1/2 Grilled Burger; the default multiplier adds nothing.
        String m = getMultiplierToString();
        String p = getPreparationPrefix();
        return (m == null ? "" : m + " ") + (p != null ? p + " " : "") + name;
    }
    
    public String getAnnouncerNameIncludingPrefix() {
        String p = getPreparationPrefix();
        // The recipe's announcer name replaces the name only while the selection carries the
        // recipe's own name; a renamed selection keeps its custom name.
        return (p == null ? "" : p + " ") + (recipe != null && recipe.getName().equals(name) ?  recipe.getAnnouncerName() : name);
    }
    
    public String getAnnouncerNameIncludingMultiplierAndPrefix() {
        String m = getMultiplierToString();
        String p = getPreparationPrefix();
        return (m == null ? "" : m + " ") + (p != null ? p + " " : "") + (recipe != null && recipe.getName().equals(name) ?  recipe.getAnnouncerName() : name);
    }
    
    /**
     * Retrieves the name of the item including the prefix.  Aka no multiplier
     * @return 
     */
    public String getOloNameIncludingPrefix(Store store) {
        String p = getPreparationPrefix();
        // A ComboSelection takes getOloName of its item, looked up with disabled and invalid menus
        // allowed; other selections use the recipe's getOloName under the same renamed-name rule
        // as the announcer variants.
        return (p == null ? "" : p + " ") + (this instanceof ComboSelection ? ((ComboSelection)this).getItem(store, false, false).getOloName() : (recipe != null && recipe.getName().equals(name) ?  recipe.getOloName() : name));
    }
    
    /**
     * Retrieves the name of the item including the multiplier and prefix.
     * @return 
     */
    public String getOloNameIncludingMultiplierAndPrefix() {
        // Same as getOloNameIncludingPrefix with the multiplier text in front, except that a
        // ComboSelection here follows the recipe-name rule like any other selection.
        String m = getMultiplierToString();
        String p = getPreparationPrefix();
        return (m == null ? "" : m + " ") + (p != null ? p + " " : "") + (recipe != null && recipe.getName().equals(name) ?  recipe.getOloName() : name);
    }
    
    public void setOrderedBy(User orderedBy) {
        this.orderedBy = orderedBy;
        updated = true;
    }

    public User getOrderedBy() {
        return orderedBy;
    }

    /**
     * Sets the hold year to INDEFINITE_HOLD_YEAR while keeping the current month, day and time;
     * later checks look only at the year. Because the date lies far ahead, isHold reports true and
     * getRemainingHold a very large count.
     */
    public void setIndefiniteHold() {
        setIndefiniteHold(true);
    }
    
    public void setIndefiniteHold(boolean firePropertyChange) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, INDEFINITE_HOLD_YEAR);
        setHold(cal.getTime(), true);
    }
    
    public boolean isIndefiniteHold() {
        return isIndefiniteHold(getHold());
    }

    /**
     * Reads the year in the default calendar and time zone; a null hold is not indefinite.
     */
    public static boolean isIndefiniteHold(Date hold) {
        if (hold != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(hold);
            return cal.get(Calendar.YEAR) == INDEFINITE_HOLD_YEAR;
        }
        return false;
    }

    public void setIndefinitePrepTimeHold() {
        setIndefinitePrepTimeHold(true);
    }
    
    /**
     * Same as setIndefiniteHold with INDEFINITE_PREP_TIME_HOLD_YEAR, so isIndefiniteHold stays
     * false for it while isIndefinitePrepTimeHold becomes true.
     */
    public void setIndefinitePrepTimeHold(boolean firePropertyChange) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, INDEFINITE_PREP_TIME_HOLD_YEAR);
        setHold(cal.getTime(), true);
    }
    
    public boolean isIndefinitePrepTimeHold() {
        return isIndefinitePrepTimeHold(getHold());
    }

    public static boolean isIndefinitePrepTimeHold(Date hold) {
        if (hold != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(hold);
            return cal.get(Calendar.YEAR) == INDEFINITE_PREP_TIME_HOLD_YEAR;
        }
        return false;
    }

    /**
     * Holds for the given number of milliseconds from now; a negative count gives a past time,
     * which isHold treats as no hold. An int limits one call to about 24.8 days.
     */
    public void setHold(int millis) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MILLISECOND, millis);
        setHold(cal.getTime(), true);
    }
    
    /**
     * Milliseconds left until the hold ends, never negative: no hold, or a hold in the past, gives
     * 0.
     */
    public long getRemainingHold() {
        long milliseconds = 0;
        if (hold != null) {
            milliseconds = hold.getTime() - System.currentTimeMillis();
        }
        if (milliseconds <= 0) {
            milliseconds = 0;
        }
        return milliseconds;
    }
    
    public void setHold(Date hold) {
        setHold(hold, true);
    }
    
    public void setHold(Date hold, boolean firePropertyChange) {
        if (
            (this.hold == null && hold != null) ||
            (this.hold != null && hold == null) ||
            (this.hold != null && hold != null && !this.hold.equals(hold))
        ) {
            this.hold = hold;
            updated = true;
        }
    }

    public Date getHold() {
        return hold;
    }
    
    public boolean isHold() {
        return isHold(new Date());
    }

    /**
     * Only a hold strictly later than now counts; a hold equal to now has ended.
     */
    public boolean isHold(Date now) {
        return getHold() != null && getHold().getTime() > now.getTime();
    }
    
    public void setMenuId(long menuId) {
        this.menuId = menuId;
        updated = true;
    }

    public long getMenuId() {
        return menuId;
    }

    /**
     * Copies id, name and percentage first, so isComplimentary already reflects the new name when
     * deciding whether to keep complimentaryBy; a comp with an empty name drops the user. The
     * description is left as it was.
     */
    public void setComplimentary(Comp c, User complimentaryBy) {
        compId = c.getId();
        compName = c.getName();
        compPercentage = c.getPercentage();
        this.compBy = !isComplimentary() ? null : complimentaryBy;
        updated = true;        
    }

    public void setComplimentaryId(long compId) {
        this.compId = compId;
        updated = true;  
    }

    /**
     * Clearing or emptying the name also drops compBy, so a nameless comp never keeps a user
     * through this setter; id and percentage stay.
     */
    public void setComplimentaryName(String compName) {
        this.compName = compName;   
        if (!isComplimentary()) {
            this.compBy = null;
        }
        updated = true;     
    }
    
    public void setComplimentaryPercentage(int percentage) {
        this.compPercentage = percentage;
        updated = true;     
    }
    
    public void setComplimentaryDescription(String compDescription) {
        this.compDescription = compDescription;   
        updated = true;  
    }
    
    /**
     * Any non-empty name counts; compId and the percentage are not consulted.
     */
    public boolean isComplimentary() {
        return compName != null && compName.length() > 0;
    }
    
    /**
     * Resets every comp field to the value it starts with, so isComplimentary becomes false.
     */
    public void removeComplimentary() {
        this.compId = -1;
        this.compName = null;   
        this.compBy = null;   
        this.compDescription = null;
        this.compPercentage = 0;
        updated = true;
    }
    
    public long getComplimentaryId() {
        return compId;
    }
    
    /**
     * The defaults skip disabled menus and require a valid one.
     */
    public Item getItem(Store store) {
        return getItem(store, true, true);
    }
    
    public Item getItem(Store store, boolean excludeDisabled) {
        return getItem(store, excludeDisabled, true);
    }
    
    /**
     * Looks in the menu given by menuId, skipping a disabled menu when excludeDisabled and an
     * invalid one when validate; with no usable menu it returns null without searching by name.
     * Within the menu the recipe finds the item; without a recipe only a ComboSelection can match,
     * through refId in the store.
     */
    public Item getItem(Store store, boolean excludeDisabled, boolean validate) {
        Item item = null;
        Menu menu = store.getMenu(getMenuId());
        if (menu != null && (!excludeDisabled || !menu.isDisabled()) && (!validate || menu.isValid())) {
            if (getRecipe() == null) {
                // Without a recipe only a combo can be found, by its reference id
                if (this instanceof ComboSelection) {
                    item = store.getItem(getRefId());
                }
            } else {
                item = menu.getItem(getRecipe());
            }
            // If the item was not found, find the item of the matching kind by name
            if (item == null) {
                // Fallback: scans every store item for the same name and the matching kind. The
                // loop does not stop at the first hit, so the last match in the enumeration wins.
                // Selections that are not combo, main or side selections find nothing here.
                Enumeration en = store.getItems();
                while (en.hasMoreElements()) {
                    Item i = (Item)en.nextElement();
                    if (i.getName().equals(getName()) &&
                            ((this instanceof ComboSelection && i instanceof ComboItem) || 
                            (this instanceof MainSelection && i instanceof MainItem) || 
                            (this instanceof SideSelection && i instanceof SideItem))) {
                        item = i;
                    }
                }
            }
        }
        return item;
    }
    
    public String getComplimentaryName() {
        return compName;
    }

    public int getComplimentaryPercentage() {
        return compPercentage;
    }
    
    public String getComplimentaryDescription() {
        return compDescription;
    }
    
    public long getComplimentaryAmount() {
        return getComplimentaryAmount(null);
    }
    
    /**
     * Returns 0 unless a comp is set and the selection is not a loyalty redemption.
     * chargeOverride, when given, replaces getCharge as the base. compPercentage is applied on a
     * 10000 scale and the result is floored.
     */
    public long getComplimentaryAmount(final Long chargeOverride) {
        long c = 0;
        if (isComplimentary() && !isLoyaltyRedemption()) {
            // selectionCharge / quantity is integer division, so a remainder is dropped before
            // scaling. Example with charge 1053, quantity 3 and percentage 2500: the new
            // calculation takes 351 per unit, floors 87.75 to 87 and returns 261, while the old
            // one floors 263.25 and returns 263.
            if (order.isNewCompCalc()) {
                // Compute the comp per unit and multiply it by the quantity
                long selectionCharge = chargeOverride == null ? getCharge() : chargeOverride.longValue();
                long compAmount = (selectionCharge / quantity) * compPercentage;
                if (compAmount != 0) {
                    c = quantity * Math.round(Math.floor(compAmount / (double)10000));                    
                }
            } else {
                long selectionCharge = chargeOverride == null ? getCharge() : chargeOverride.longValue();
                long total = selectionCharge * compPercentage;
                if (total != 0) {
                    c = Math.round(Math.floor(total / (double)10000));
                }
            }
        }
        return c;
    }

    /**
     * The user is kept only while a comp name is set; otherwise compBy becomes null, so the name
     * has to be set first.
     */
    public void setComplimentaryBy(User complimentaryBy) {
        if (isComplimentary()) {
            this.compBy = complimentaryBy;
        } else {
            this.compBy = null;
        }
        updated = true;        
    }

    public User getComplimentaryBy() {
        return compBy;
    }
    
    public void setLoyaltyBy(User loyaltyBy) {
        this.loyaltyBy = loyaltyBy;
        updated = true;
    }
    
    public User getLoyaltyBy() {
        return loyaltyBy;
    }
    
    /**
     * Returns true if this selection or its parent selection is a loyalty redemption
     * @return 
     */
    public boolean isLoyaltyRedemption() {
        // Recurses up the parent selections, so a selection nested at any depth under a redeemed
        // selection also reports true. Only loyaltyBy is checked at each level.
        return loyaltyBy != null || (getParent() instanceof Selection && ((Selection)getParent()).isLoyaltyRedemption());
    }
    
    /**
     * Returns true only when the preparation was not yet present and a new PreparationCharge was
     * appended and registered for vetoes. For an existing one only the charge is replaced, its
     * cash and credit charges stay, and the result is false although updated is raised. A null
     * preparation does nothing.
     */
    public synchronized boolean add(Preparation p, long charge, Long chargeCash, Long chargeCredit) {
        if (p != null) {
            PreparationCharge pc = getPreparationCharge(p);
            if (pc == null) {
                preparations.addElement(new PreparationCharge(p, charge, chargeCash, chargeCredit));
                p.getSerializer().addDeleteVetoListener(this);
                updated = true;
                return true;
            } else {
                pc.setCharge(charge);
            }
            updated = true;
        }
        return false;
    }
    
    /**
     * Stores the given entry as is, taxes included, replacing any entry for the same preparation.
     * The old entry goes through remove, so its preparation is recorded in removedPreparations and
     * its veto registration released before the new one registers again.
     */
    protected synchronized void add(PreparationCharge preparationCharge) {
        remove(preparationCharge.getPreparation());
        preparations.addElement(preparationCharge);
        preparationCharge.getPreparation().getSerializer().addDeleteVetoListener(this);
        updated = true;
    }
    
    /**
     * Matches by preparation equality and returns at the first hit, so removing from the Vector
     * inside the loop ends the iteration at once. Returns false when absent, leaving
     * removedPreparations untouched.
     */
    public synchronized boolean remove(final Preparation prep) {
        for (PreparationCharge p : preparations) {
            if (p.preparation.equals(prep)) {
                preparations.remove(p);
                prep.getSerializer().removeDeleteVetoListener(this);
                removedPreparations.addElement(prep);
                updated = true;
                return true;
            }
        }
        return false;
    }
    
    public Iterable<PreparationCharge> getPreparationCharges() {
        return preparations;
    }
    
    /**
     * Returns a new Vector of the preparations, so callers can iterate it while the selection's
     * own list changes.
     */
    public Iterable<Preparation> getPreparations() {
        Vector<Preparation> c = new Vector<Preparation>();
        for (PreparationCharge p : preparations) {
            c.addElement(p.preparation);
        }
        return c;
    }
    
    public PreparationCharge getPreparationCharge(final Preparation prep) {
        for (PreparationCharge p : preparations) {
            if (p.preparation.equals(prep)) {
                return p;
            }
        }
        return null;
    }
    
    public long getCharge(Preparation prep) {
        return getCharge(prep, null);
    }
    
    public Long getChargeCash(Preparation prep) {
        return getChargeCash(prep, null);
    }
    
    public Long getChargeCredit(Preparation prep) {
        return getChargeCredit(prep, null);
    }
    
    /**
     * 0 when the preparation is absent. With a tax given, also 0 when the preparation holds its
     * own amount for that tax, unless the order overrides the tax for this selection and the
     * stored amount is 0. Otherwise the charge through applyMultiplier; no quantity multiplies a
     * preparation charge here.
     */
    public long getCharge(Preparation prep, CustomerOrderTax tax) {
        PreparationCharge pc = getPreparationCharge(prep);
        return pc == null || tax != null && pc.containsTaxAmount(tax) &&
                (!order.isTaxOverride(tax, this) || pc.getTaxAmount(tax).longValue() != 0) ? 0 : applyMultiplier(pc.charge);
    }
    
    /**
     * Same rule over the cash amounts and cash charge; a null cash charge counts as 0. The credit
     * variant below works the same way.
     */
    public long getChargeCash(Preparation prep, CustomerOrderTax tax) {
        PreparationCharge pc = getPreparationCharge(prep);
        return pc == null || tax != null && pc.containsTaxAmountCash(tax) &&
                (!order.isTaxOverride(tax, this) || pc.getTaxAmountCash(tax).longValue() != 0) ? 0 : applyMultiplier(pc.chargeCash != null ? pc.chargeCash : 0);
    }
    
    public long getChargeCredit(Preparation prep, CustomerOrderTax tax) {
        PreparationCharge pc = getPreparationCharge(prep);
        return pc == null || tax != null && pc.containsTaxAmountCredit(tax) && 
                (!order.isTaxOverride(tax, this) || pc.getTaxAmountCredit(tax).longValue() != 0) ? 0 : applyMultiplier(pc.chargeCredit != null ? pc.chargeCredit : 0);
    }
    
    /**
     * Combines preparation multipliers on a scale of 100 with integer division after each step:
     * 150 then 50 gives 100 * 150 / 100 = 150, then 150 * 50 / 100 = 75. Preparations at 100 are
     * skipped, and with none the result is 100.
     */
    public int getPreparationMultiplier() {
        int p = 100;
        for (PreparationCharge pc : preparations) {
            if (pc.preparation.getMultiplier() != 100) {
                p = (p * pc.getPreparation().getMultiplier())/100;
            }
        }
        return p;
    }
    
    /**
     * Each preparation is released from veto registration and recorded in removedPreparations
     * before the list is emptied; updated is raised even when it was already empty.
     */
    public synchronized void removeAllPreparations() {
        Iterator<PreparationCharge> i = preparations.iterator();
        while (i.hasNext()) {
            PreparationCharge p = i.next();
            p.preparation.getSerializer().removeDeleteVetoListener(this);
            removedPreparations.addElement(p.preparation);
        }
        preparations.removeAllElements();
        updated = true;
    }
    
    public boolean contains(Preparation prep) {
        return getPreparationCharge(prep) != null;
    }
    
    /**
     * Only the first prefix preparation supplies the prefix; getPreparationString leaves every
     * prefix preparation out.
     */
    public String getPreparationPrefix() {
        for (PreparationCharge pc : preparations) {
            if (pc.getPreparation().isPrefix()) {
                return pc.getPreparation().getName();
            }
        }
        return null;
    }

    public String getAnnouncerPreparationPrefix() {
        for (PreparationCharge pc : preparations) {
            if (pc.getPreparation().isPrefix()) {
                return pc.getPreparation().getAnnouncerName();
            }
        }
        return null;
    }
    
    public void add(Ingredient ingredient) {
        add(ingredient, false);
    }
    
    /**
     * The ingredient must belong to the selection's recipe, otherwise a RuntimeException is
     * thrown. A new change gets charge 0, no dual charges and the selection's own recipe, so
     * getMeasurement reports that recipe's quantity for it.
     */
    public void add(Ingredient ingredient, boolean onTheSide) {
        if (!recipe.contains(ingredient)) {
            throw new RuntimeException("Ingredient is not part of recipe from item, recipe and additional charge must be specified");
        }
        add(ingredient, recipe, 0, null, null, null, onTheSide);
    }

    /**
     * For an ingredient from outside the recipe: the given recipe must hold exactly one
     * ingredient, which becomes the change with the given charges; any other count throws a
     * RuntimeException.
     */
    public void add(Recipe recipe, long ingredientCharges, Long ingredientChargesCash, Long ingredientChargesCredit, Boolean ingredientPaidCredit) {
        if (recipe.getIngredientCount() != 1) {
            throw new RuntimeException("Recipe for additional ingredient can only contain 1 ingredient");
        }
        add((Ingredient)recipe.getIngredients().iterator().next(), recipe, ingredientCharges, ingredientChargesCash, ingredientChargesCredit, ingredientPaidCredit);
    }
    
    private synchronized void add(Ingredient ingredient, Recipe recipe, long ingredientCharges, Long ingredientChargesCash, Long ingredientChargesCredit, Boolean ingredientPaidCredit) {
        add(ingredient, recipe, ingredientCharges, ingredientChargesCash, ingredientChargesCredit, ingredientPaidCredit, false);
    }
        
    /**
     * Creates a Change of quantity 1 when the ingredient has none, registering vetoes for the
     * ingredient and the change's recipe. For an existing change the charges and recipe passed in
     * are ignored; only type and quantity change. A null ingredient does nothing.
     */
    private synchronized void add(Ingredient ingredient, Recipe recipe, long ingredientCharges, Long ingredientChargesCash, Long ingredientChargesCredit, Boolean ingredientPaidCredit, boolean onTheSide) {
        if (ingredient != null) {
            Change c = getChange(ingredient);
            if (c == null) {
                changes.addElement(c = new Change(ingredient, onTheSide ? CHANGE_ON_THE_SIDE : CHANGE_EXTRA, 1, recipe, ingredientCharges, ingredientChargesCash, ingredientChargesCredit, ingredientPaidCredit));
                ingredient.getSerializer().addDeleteVetoListener(this);
                if (c.getRecipe() != null) {
                    c.getRecipe().getSerializer().addDeleteVetoListener(this);
                }
            } else {
                // Repeating the same kind counts up and switching kind restarts at 1: EXTRA at 2
                // plus another extra gives 3, EXTRA at 2 plus on-the-side gives ON_THE_SIDE at 1,
                // and a NONE or LIGHT change becomes EXTRA at 1.
                if ((c.getType() == CHANGE_EXTRA && !onTheSide) || (c.getType() == CHANGE_ON_THE_SIDE && onTheSide)) {
                    c.setQuantity(c.getQuantity() + 1);
                } else {
                    c.setQuantity(1);
                }
                c.setType(onTheSide ? CHANGE_ON_THE_SIDE : CHANGE_EXTRA);
            }
            updated = true;
        }
    }
    
    /**
     * Adds a change directly retaining all the details of the change
     * @param change 
     */
    protected synchronized void add(Change change) {
        // Remove the current change
        Change org = getChange(change.getIngredient());
        // Replaces the change for the same ingredient wholesale, so quantity, charges and taxes
        // come from the argument. The old change goes through remove(Change), which records its
        // ingredient in removedChanges and releases its veto registrations.
        if (org != null) {
            remove(org);
        }
        changes.addElement(change);
        change.getIngredient().getSerializer().addDeleteVetoListener(this);
        if (change.getRecipe() != null) {
            change.getRecipe().getSerializer().addDeleteVetoListener(this);
        }
        updated = true;
    }

    /**
     * Records the ingredient in removedChanges first, then drops the change and releases the veto
     * registrations of its ingredient and recipe.
     */
    protected synchronized void remove(Change change) {
        removedChanges.add(change.getIngredient());
        changes.remove(change);
        change.getIngredient().getSerializer().removeDeleteVetoListener(this);
        if (change.getRecipe() != null) {
            change.getRecipe().getSerializer().removeDeleteVetoListener(this);
        }
        updated = true;
    }
    
    /**
     * Drops the change whatever its type or quantity, returning the ingredient to the recipe
     * default; unlike remove it neither counts extras down nor creates a NONE change. An
     * ingredient without a change is ignored.
     */
    public synchronized void reset(Ingredient ingredient) {
        Change c = getChange(ingredient);
        if (c != null) {
            if (changes.removeElement(c)) {
                ingredient.getSerializer().removeDeleteVetoListener(this);
                if (c.getRecipe() != null) {
                    c.getRecipe().getSerializer().removeDeleteVetoListener(this);
                }
                removedChanges.addElement(ingredient);
                updated = true;
            }
        }
    }
    
    public synchronized void remove(Ingredient ingredient) {
        remove(ingredient, false);
    }
    
    /**
     * Without a change, the ingredient must be in the recipe and gets a NONE change of quantity 0,
     * or LIGHT of quantity 1 when light is set; otherwise a RuntimeException is thrown. An extra
     * or on-the-side change counts down, and an existing NONE or LIGHT change only switches type.
     */
    public synchronized void remove(Ingredient ingredient, boolean light) {
        Change c = getChange(ingredient);
        if (c == null) {
            if (recipe.contains(ingredient)) {
                // Quantity 0 makes getCharge(Ingredient) return 0 for a NONE change whatever its
                // charge.
                changes.addElement(c = new Change(ingredient, light ? CHANGE_LIGHT : CHANGE_NONE, light ? 1 : 0, recipe, 0, null, null, null));
                ingredient.getSerializer().addDeleteVetoListener(this);
                updated = true;
            } else {
                throw new RuntimeException("Cannot remove an ingredient which is not part of the recipe");
            }
        } else {
            // If an extra is being removed, dec the quantity and if the 
            // quantity hits 0, remove it
            if (c.type == CHANGE_EXTRA || c.type == CHANGE_ON_THE_SIDE) {
                // Example: EXTRA at quantity 2 drops to 1 on the first remove and is deleted on
                // the second, which returns the ingredient to the recipe default rather than
                // marking it NONE.
                if (c.getQuantity() == 1) {
                    if (changes.removeElement(c)) {
                        ingredient.getSerializer().removeDeleteVetoListener(this);
                        if (c.getRecipe() != null) {
                            c.getRecipe().getSerializer().removeDeleteVetoListener(this);
                        }
                        removedChanges.addElement(ingredient);
                        updated = true;
                    }
                } else {
                    c.quantity--;
                    updated = true;
                }
            } else {
                // The quantity is left as it was, so NONE at 0 switched to LIGHT keeps 0 and LIGHT
                // at 1 switched to NONE keeps 1.
                c.type = light ? CHANGE_LIGHT : CHANGE_NONE;
                updated = true;
            }
        }
    }

    /**
     * A missing change counts as both new and updated.
     */
    public boolean isNew(Ingredient ingredient) {
        Change c = getChange(ingredient);
        return c == null || c.isNew();
    }
    
    public boolean isUpdated(Ingredient ingredient) {
        Change c = getChange(ingredient);
        return c == null || c.isUpdated();
    }
    
    public Iterable<Change> getChanges() {
        return changes;
    }
    
    /**
     * Replaces the contents of changes without registering or releasing veto listeners and without
     * recording removals; updated is raised only when entries were cleared.
     */
    private void setChanges(Iterable<Change> changes) {
        if (!this.changes.isEmpty()) {
            this.changes.clear();
            updated = true;
        }
        for (Change c : changes) {
            this.changes.addElement(c);
        }
    }
    
    public Iterable<Ingredient> getChangedIngredients() {
        Vector<Ingredient> c = new Vector<Ingredient>();
        for (Change p : changes) {
            c.addElement(p.ingredient);
        }
        return c;        
    }
    
    /**
     * NO_CHANGE for an ingredient without a change, otherwise the stored type.
     */
    public int getChangeType(Ingredient ingredient) {
        Change c = getChange(ingredient);
        return c == null ? NO_CHANGE : c.type;
    }
    
    public long getCharge(Ingredient ingredient) {
        return getCharge(ingredient, null);
    }

    /**
     * 0 when there is no change, or, for a given tax, when the change holds its own amount for it,
     * unless the order overrides the tax for this selection and that amount is 0. Otherwise
     * quantity times the multiplied charge: quantity 2 and charge 75 at multiplier 5000 give 2 *
     * 38 = 76.
     */
    public long getCharge(Ingredient ingredient, CustomerOrderTax tax) {
        Change c = getChange(ingredient);
        return c == null || tax != null && c.containsTaxAmount(tax) &&
                (!order.isTaxOverride(tax, this) || c.getTaxAmount(tax).longValue() != 0) ? 0 : c.quantity * applyMultiplier(c.charge);
    }
    
    /**
     * 0 without a change; NONE changes created by remove report 0 as well.
     */
    public int getQuantity(Ingredient ingredient) {
        Change c = getChange(ingredient);
        return c == null ? 0 : c.quantity;
    }
    
    public Recipe getRecipe(Ingredient ingredient) {
        Change c = getChange(ingredient);
        return c == null ? null : c.recipe;
    }

    /**
     * Quantity of the ingredient within the change's own recipe, or null when there is no change
     * or the change has no recipe.
     */
    public Measurement getMeasurement(Ingredient ingredient) {
        Change c = getChange(ingredient);
        return c == null || c.recipe == null ? null : c.recipe.getQuantity(ingredient);
    }

    /**
     * Every change's ingredient is recorded as removed and its ingredient and recipe veto
     * registrations are released before the Vector is emptied; updated is raised even when it was
     * already empty.
     */
    public synchronized void removeAllChanges() {
        Iterator<Change> i = changes.iterator();
        while (i.hasNext()) {
            Change p = i.next();
            Ingredient ingredient = p.getIngredient();
            removedChanges.addElement(ingredient);
            ingredient.getSerializer().removeDeleteVetoListener(this);
            if (p.getRecipe() != null) {
                p.getRecipe().getSerializer().removeDeleteVetoListener(this);
            }
        }            
        changes.removeAllElements();
        updated = true;
    }
    
    public boolean contains(Ingredient ingredient) {
        return getChange(ingredient) != null;
    }
    
    /**
     * Returns false in this class for any argument, as does contains(String) below.
     */
    public boolean contains(final Selection selection) {
        return false;
    }
    
    public boolean contains(String name) {
        return false;
    }
    
    /**
     * Linear scan by ingredient equality; null when the ingredient has no change.
     */
    public Change getChange(Ingredient ingredient) {
        for (Change c : changes) {
            if (c.ingredient.equals(ingredient)) {
                return c;
            }
        }
        return null;
    }
    
    protected boolean contains(Recipe recipe) {
        return getChange(recipe) != null;
    }
    
    /**
     * Finds a change by its recipe; deleting uses it to veto deleting a recipe that a change still
     * uses.
     */
    protected Change getChange(Recipe recipe) {
        for (Change c : changes) {
            if (c.recipe.equals(recipe)) {
                return c;
            }
        }
        return null;
    }
    
    /**
     * Returns the charge after loyalty redemptions, applying the selection charge rule
     * @return
     */
    public long getCharge() {
        return getCharge(getPrice(), false, true, null);
    }
    
    /**
     * Returns the charge for the given tax.
     * Taking into account whether this selection has a selectionChargeRule and
     * if this tax is included in the rule.
     * @param tax
     * @return 
     */
    public long getChargeForTaxCalculation(CustomerOrderTax tax) {
        // The tax decides whether loyalty counts: a tax computed before loyalty sees the full
        // charge of a redeemed selection, any other tax sees 0.
        return getCharge(getPrice(), tax.isBeforeLoyalty(), true, tax);
    }
    
    /**
     * Returns the charge
     * @param beforeLoyalty True to calculate all charges excluding loyalty redemptions.
     * @return
     */
    public long getCharge(boolean beforeLoyalty) {
        return getCharge(getPrice(), beforeLoyalty, true, null);
    }

    /**
     * Returns the charge
     * @param basePrice
     * @param beforeLoyalty
     * @param applyRule
     * @return
     */
    public long getCharge(long basePrice, boolean beforeLoyalty, boolean applyRule) {
        return getCharge(basePrice, beforeLoyalty, applyRule, null);
    }
    
    /**
     * Returns the charge
     * @param basePrice
     * @param beforeLoyalty
     * @param applyRule
     * @param tax Optional tax if excluding an individual tax.
     * @return
     */
    public long getCharge(long basePrice, boolean beforeLoyalty, boolean applyRule, CustomerOrderTax tax) {
        return getCharge(basePrice, beforeLoyalty, applyRule, tax, false);
    }
    
    /**
     * Returns the charge
     * @param basePrice
     * @param beforeLoyalty
     * @param applyRule
     * @param tax Optional tax if excluding an individual tax.
     * @param isAddition If true the tax is looked up in the addition taxes
     * @return
     */
    public long getCharge(long basePrice, boolean beforeLoyalty, boolean applyRule, CustomerOrderTax tax, boolean isAddition) {
        // Without an order, or with applyRule false, no rule is looked up. A rule computes the
        // whole charge itself, skipping the price, extras, quantity and set-charge steps below;
        // the loyalty check at the end still applies.
        SelectionChargeRule selectionChargeRule = applyRule && order != null ? (SelectionChargeRule)order.getSelectionChargeRule(this) : null;
        long total = 0;
        if (selectionChargeRule != null) {
            total = selectionChargeRule.getCharge(this, beforeLoyalty, tax);
            // For a tax, a rule that makes the item free but marks free items taxable falls back
            // to the charge computed without the rule, so the tax still has a base.
            if (tax != null && total == 0 && selectionChargeRule.isFreeItemsTaxable()) {
                total += getCharge(basePrice, beforeLoyalty, false, tax);
            }
        } else {
            long selectionPrice = 0;
            // A set charge replaces the base price
            boolean overriden = setCharge != null;
            // The base price is left out when the tax is stored on this selection (in
            // additionTaxes when isAddition) and the order does not override it, or overrides it
            // with a nonzero stored amount. overriden is then reset, so the set charge is left out
            // too and only the extras remain.
            if (tax != null && (isAddition ? containsAdditionTaxAmount(tax) : containsTaxAmount(tax)) &&
                    (!order.isTaxOverride(tax, this) || (isAddition ? getAdditionTaxAmount(tax).longValue() != 0 : getTaxAmount(tax).longValue() != 0))) {
                // If this is a charge for the tax amount and this selection has a tax amount for this tax, dont compute the price
                overriden = false;
            } else {
                selectionPrice = overriden ? 0 : applyMultiplier(basePrice);
            }

            // Called before the extras are summed so that subclasses can bring side charges up to
            // date first.
            calculateSidesCharge();

            long extra = getExtraCharge(tax);
            // Example: price 500 at the default multiplier, extras of 250 and quantity 3 give (500
            // + 250) * 3 = 2250. With a set charge of 900 the base drops out: 250 * 3 + 900 =
            // 1650.
            total = (selectionPrice + extra) * quantity;
            if (overriden) {
                total += setCharge;
            }
        }
        // A redeemed selection costs 0 unless the charge before loyalty was requested; only this
        // selection's own loyaltyBy counts here, not a parent's.
        return loyaltyBy != null && !beforeLoyalty ? 0 : total;
    }
    
    /**
     * false when there is no order or the order gives no selection charge rule for this selection.
     */
    public boolean isSelectionChargeRuleApplied() {
        SelectionChargeRule selectionChargeRule = order == null ? null : (SelectionChargeRule)order.getSelectionChargeRule(this);
        return selectionChargeRule != null ? selectionChargeRule.isApplied(this) : false;
    }
    
    /**
     * Charges of changed ingredients plus preparations, each already passed through the portion
     * multiplier and, for ingredients, multiplied by the change quantity.
     */
    protected long getExtraCharge(CustomerOrderTax tax) {
        return getIngredientsCharge(tax) + getPreparationsCharge(tax);
    }

    protected long getExtraTaxAmount(CustomerOrderTax tax) {
        return getIngredientsTaxAmount(tax) + getPreparationsTaxAmount(tax);
    }

    /**
     * Hook for subclasses to calculate the charge for sides; does nothing here.
     */
    protected synchronized void calculateSidesCharge() {
    }
    
    /**
     * Sums getCharge for each changed ingredient, so the tax exclusion rule applies to each
     * ingredient separately.
     */
    protected long getIngredientsCharge(CustomerOrderTax tax) {
        long s = 0;
        Iterable<Ingredient> ings = getChangedIngredients();
        for (Ingredient i : ings) {
            s += getCharge(i, tax);
        }
        return s;
    }

    protected long getPreparationsCharge(CustomerOrderTax tax) {
        long s = 0;
        Iterable<Preparation> preps = getPreparations();
        for (Preparation p : preps) {
            s += getCharge(p, tax);
        }
        return s;
    }

    /**
     * Sums the multiplied tax amounts stored on the changes for this tax, counting a missing
     * amount as 0. Change quantities are not applied here, unlike in the charges.
     */
    protected long getIngredientsTaxAmount(CustomerOrderTax tax) {
        long s = 0;
        Iterable<Ingredient> changes = getChangedIngredients();
        for (Ingredient ingredient : changes) {
            Long l = getTaxAmount(ingredient, tax);
            s += l == null ? 0 : l.longValue();
        }
        return s;
    }

    protected long getPreparationsTaxAmount(CustomerOrderTax tax) {
        long s = 0;
        Iterable<Preparation> preps = getPreparations();
        for (Preparation preparation : preps) {
            Long l = getTaxAmount(preparation, tax);
            s += l == null ? 0 : l.longValue();
        }
        return s;
    }

    /**
     * Overwrites any amount already stored for the tax and registers this selection as its
     * delete-veto listener; a null tax is ignored.
     */
    public synchronized void addTaxAmount(CustomerOrderTax tax, long amount) {
        if (tax != null) {
            taxes.put(tax, amount);
            tax.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }
    
    /**
     * The veto registration is released only when neither taxesCash nor taxesCredit still holds
     * the tax, since those maps share the same registration.
     */
    public synchronized void removeTaxAmount(CustomerOrderTax tax) {
        if (taxes.remove(tax) != null) {
            if (!taxesCash.containsKey(tax) && !taxesCredit.containsKey(tax)) {
                tax.getSerializer().removeDeleteVetoListener(this);
            }

            updated = true;
        }
    }
    
    /**
     * Same rule for each key before clearing; an empty map is left alone and updated is not
     * raised.
     */
    public synchronized void removeAllTaxAmounts() {
        if (taxes.size() > 0) {
            Iterator<CustomerOrderTax> i = taxes.keySet().iterator();
            while (i.hasNext()) {
                CustomerOrderTax t = i.next();
                if (!taxesCash.containsKey(t) && !taxesCredit.containsKey(t)) {
                    t.getSerializer().removeDeleteVetoListener(this);
                }
            }
            taxes.clear();
            updated = true;
        }
    }
    
    public Long getTaxAmount(CustomerOrderTax tax) {
        return taxes.get(tax);
    }
    
    public boolean containsTaxAmount(CustomerOrderTax tax) {
        return taxes.containsKey(tax);
    }

    public int getTaxAmountCount() {
        return taxes.size();
    }

    /**
     * Live key set view of the map in TreeMap order; removing through it would skip the veto
     * bookkeeping of removeTaxAmount.
     */
    public Set<CustomerOrderTax> getTaxAmounts() {
        return taxes.keySet();
    }
    
    /**
     * A null amount removes the cash entry instead of storing null, so this method never puts a
     * null value into the map. The credit variant below does the same.
     */
    public synchronized void addTaxAmountCash(CustomerOrderTax tax, Long amount) {
        if (tax != null) {
            if (amount == null) {
                removeTaxAmountCash(tax);
            }else {
                taxesCash.put(tax, amount);
                tax.getSerializer().addDeleteVetoListener(this);
                updated = true;
            }
        }
    }
    
    public synchronized void removeTaxAmountCash(CustomerOrderTax tax) {
        if (taxesCash.remove(tax) != null) {
            if (!taxes.containsKey(tax) && !taxesCredit.containsKey(tax)) {
                tax.getSerializer().removeDeleteVetoListener(this);
            }

            updated = true;
        }
    }
    
    public synchronized void removeAllTaxAmountsCash() {
        if (taxesCash.size() > 0) {
            Iterator<CustomerOrderTax> i = taxesCash.keySet().iterator();
            while (i.hasNext()) {
                CustomerOrderTax t = i.next();
                if (!taxes.containsKey(t) && !taxesCredit.containsKey(t)) {
                    t.getSerializer().removeDeleteVetoListener(this);
                }
            }
            taxesCash.clear();
            updated = true;
        }
    }
    
    public Long getTaxAmountCash(CustomerOrderTax tax) {
        return taxesCash.get(tax);
    }
    
    public boolean containsTaxAmountCash(CustomerOrderTax tax) {
        return taxesCash.containsKey(tax);
    }

    public int getTaxAmountCashCount() {
        return taxesCash.size();
    }

    public Set<CustomerOrderTax> getTaxAmountsCash() {
        return taxesCash.keySet();
    }
    
    public synchronized void addTaxAmountCredit(CustomerOrderTax tax, Long amount) {
        if (tax != null) {
            if (amount == null) {
                removeTaxAmountCredit(tax);
            } else {
                taxesCredit.put(tax, amount);
                tax.getSerializer().addDeleteVetoListener(this);
                updated = true;
            }
        }
    }
    
    public synchronized void removeTaxAmountCredit(CustomerOrderTax tax) {
        if (taxesCredit.remove(tax) != null) {
            if (!taxes.containsKey(tax) && !taxesCash.containsKey(tax)) {
                tax.getSerializer().removeDeleteVetoListener(this);
            }

            updated = true;
        }
    }
    
    public synchronized void removeAllTaxAmountsCredit() {
        if (taxesCredit.size() > 0) {
            Iterator<CustomerOrderTax> i = taxesCredit.keySet().iterator();
            while (i.hasNext()) {
                CustomerOrderTax t = i.next();
                if (!taxes.containsKey(t) && !taxesCash.containsKey(t)) {
                    t.getSerializer().removeDeleteVetoListener(this);
                }
            }
            taxesCredit.clear();
            updated = true;
        }
    }
    
    public Long getTaxAmountCredit(CustomerOrderTax tax) {
        return taxesCredit.get(tax);
    }
    
    public boolean containsTaxAmountCredit(CustomerOrderTax tax) {
        return taxesCredit.containsKey(tax);
    }

    public int getTaxAmountCreditCount() {
        return taxesCredit.size();
    }

    public Set<CustomerOrderTax> getTaxAmountsCredit() {
        return taxesCredit.keySet();
    }
    
    /**
     * Addition taxes form a separate group: a tax held here is released from vetoes only when no
     * other addition map holds it, regardless of the plain tax maps.
     */
    public synchronized void addAdditionTaxAmount(CustomerOrderTax tax, long amount) {
        if (tax != null) {
            additionTaxes.put(tax, amount);
            tax.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }
    
    public synchronized void removeAdditionTaxAmount(CustomerOrderTax tax) {
        if (additionTaxes.remove(tax) != null) {
            if (!additionTaxesCash.containsKey(tax) && !additionTaxesCredit.containsKey(tax)) {
                tax.getSerializer().removeDeleteVetoListener(this);
            }
            updated = true;
        }
    }
    
    public synchronized void removeAllAdditionTaxAmounts() {
        if (additionTaxes.size() > 0) {
            Iterator<CustomerOrderTax> i = additionTaxes.keySet().iterator();
            while (i.hasNext()) {
                CustomerOrderTax t = i.next();
                if (!additionTaxesCash.containsKey(t) && !additionTaxesCredit.containsKey(t)) {
                    t.getSerializer().removeDeleteVetoListener(this);
                }
            }
            additionTaxes.clear();
            updated = true;
        }
    }
    
    public Long getAdditionTaxAmount(CustomerOrderTax tax) {
        return additionTaxes.get(tax);
    }
    
    public boolean containsAdditionTaxAmount(CustomerOrderTax tax) {
        return additionTaxes.containsKey(tax);
    }

    public int getAdditionTaxAmountCount() {
        return additionTaxes.size();
    }

    public Set<CustomerOrderTax> getAdditionTaxAmounts() {
        return additionTaxes.keySet();
    }
    
    public synchronized void addAdditionTaxAmountCash(CustomerOrderTax tax, Long amount) {
        if (tax != null) {
            if (amount == null) {
                removeAdditionTaxAmountCash(tax);
            }else {
                additionTaxesCash.put(tax, amount);
                tax.getSerializer().addDeleteVetoListener(this);
                updated = true;
            }
        }
    }
    
    public synchronized void removeAdditionTaxAmountCash(CustomerOrderTax tax) {
        if (additionTaxesCash.remove(tax) != null) {
            if (!additionTaxes.containsKey(tax) && !additionTaxesCredit.containsKey(tax)) {
                tax.getSerializer().removeDeleteVetoListener(this);
            }

            updated = true;
        }
    }
    
    public synchronized void removeAllAdditionTaxAmountsCash() {
        if (additionTaxesCash.size() > 0) {
            Iterator<CustomerOrderTax> i = additionTaxesCash.keySet().iterator();
            while (i.hasNext()) {
                CustomerOrderTax t = i.next();
                if (!additionTaxes.containsKey(t) && !additionTaxesCredit.containsKey(t)) {
                    t.getSerializer().removeDeleteVetoListener(this);
                }
            }
            additionTaxesCash.clear();
            updated = true;
        }
    }
    
    public Long getAdditionTaxAmountCash(CustomerOrderTax tax) {
        return additionTaxesCash.get(tax);
    }
    
    public boolean containsAdditionTaxAmountCash(CustomerOrderTax tax) {
        return additionTaxesCash.containsKey(tax);
    }
    
    public int getAdditionTaxAmountCashCount() {
        return additionTaxesCash.size();
    }

    public Set<CustomerOrderTax> getAdditionTaxAmountsCash() {
        return additionTaxesCash.keySet();
    }
    
    public synchronized void addAdditionTaxAmountCredit(CustomerOrderTax tax, Long amount) {
        if (tax != null) {
            if (amount == null) {
                removeAdditionTaxAmountCredit(tax);
            }else {
                additionTaxesCredit.put(tax, amount);
                tax.getSerializer().addDeleteVetoListener(this);
                updated = true;
            }
        }
    }
    
    public synchronized void removeAdditionTaxAmountCredit(CustomerOrderTax tax) {
        if (additionTaxesCredit.remove(tax) != null) {
            if (!additionTaxes.containsKey(tax) && !additionTaxesCash.containsKey(tax)) {
                tax.getSerializer().removeDeleteVetoListener(this);
            }

            updated = true;
        }
    }
    
    public synchronized void removeAllAdditionTaxAmountsCredit() {
        if (additionTaxesCredit.size() > 0) {
            Iterator<CustomerOrderTax> i = additionTaxesCredit.keySet().iterator();
            while (i.hasNext()) {
                CustomerOrderTax t = i.next();
                if (!additionTaxes.containsKey(t) && !additionTaxesCash.containsKey(t)) {
                    t.getSerializer().removeDeleteVetoListener(this);
                }
            }
            additionTaxesCredit.clear();
            updated = true;
        }
    }
    
    public Long getAdditionTaxAmountCredit(CustomerOrderTax tax) {
        return additionTaxesCredit.get(tax);
    }
    
    public boolean containsAdditionTaxAmountCredit(CustomerOrderTax tax) {
        return additionTaxesCredit.containsKey(tax);
    }
    
    public int getAdditionTaxAmountCreditCount() {
        return additionTaxesCredit.size();
    }

    public Set<CustomerOrderTax> getAdditionTaxAmountsCredit() {
        return additionTaxesCredit.keySet();
    }

    /**
     * The per-preparation tax methods delegate to the matching PreparationCharge and do nothing
     * when the preparation is absent. They register no veto listeners for these taxes.
     */
    public synchronized void addTaxAmount(Preparation prep, CustomerOrderTax tax, long amount) {
        PreparationCharge p = getPreparationCharge(prep);
        if (p != null) {
            p.addTaxAmount(tax, amount);
        }
    }
    
    public synchronized void removeTaxAmount(Preparation prep, CustomerOrderTax tax) {
        PreparationCharge p = getPreparationCharge(prep);
        if (p != null) {
            p.removeTaxAmount(tax);
        }
    }
    
    public synchronized void removeAllTaxAmounts(Preparation prep) {
        PreparationCharge p = getPreparationCharge(prep);
        if (p != null) {
            p.removeAllTaxAmounts();
        }
    }
    
    /**
     * Passes the stored amount through applyMultiplier; null when the preparation or the amount is
     * missing.
     */
    public Long getTaxAmount(Preparation prep, CustomerOrderTax tax) {
        PreparationCharge p = getPreparationCharge(prep);
        return p != null && p.getTaxAmount(tax) != null ? applyMultiplier(p.getTaxAmount(tax).longValue()) : null;
    }
    
    public boolean containsTaxAmount(Preparation prep, CustomerOrderTax tax) {
        PreparationCharge p = getPreparationCharge(prep);
        return p == null ? false : p.containsTaxAmount(tax);
    }

    public int getTaxAmountCount(Preparation prep) {
        PreparationCharge p = getPreparationCharge(prep);
        return p == null ? 0 : p.getTaxAmountCount();
    }

    /**
     * Returns a new empty set when the preparation is absent, whereas the ingredient variant
     * returns null in that case.
     */
    public Set<CustomerOrderTax> getTaxAmounts(Preparation prep) {
        PreparationCharge p = getPreparationCharge(prep);
        return p == null ? new TreeSet<CustomerOrderTax>() : p.getTaxAmounts();
    }
    
    public synchronized void addTaxAmountCash(Preparation prep, CustomerOrderTax tax, Long amount) {
        PreparationCharge p = getPreparationCharge(prep);
        if (p != null) {
            p.addTaxAmountCash(tax, amount);
        }
    }
    
    public synchronized void removeTaxAmountCash(Preparation prep, CustomerOrderTax tax) {
        PreparationCharge p = getPreparationCharge(prep);
        if (p != null) {
            p.removeTaxAmountCash(tax);
        }
    }
    
    public synchronized void removeAllTaxAmountsCash(Preparation prep) {
        PreparationCharge p = getPreparationCharge(prep);
        if (p != null) {
            p.removeAllTaxAmountsCash();
        }
    }
    
    public Long getTaxAmountCash(Preparation prep, CustomerOrderTax tax) {
        PreparationCharge p = getPreparationCharge(prep);
        return p != null && p.getTaxAmountCash(tax) != null ? applyMultiplier(p.getTaxAmountCash(tax).longValue()) : null;
    }
    
    public boolean containsTaxAmountCash(Preparation prep, CustomerOrderTax tax) {
        PreparationCharge p = getPreparationCharge(prep);
        return p == null ? false : p.containsTaxAmountCash(tax);
    }

    public int getTaxAmountCashCount(Preparation prep) {
        PreparationCharge p = getPreparationCharge(prep);
        return p == null ? 0 : p.getTaxAmountCashCount();
    }

    public Set<CustomerOrderTax> getTaxAmountsCash(Preparation prep) {
        PreparationCharge p = getPreparationCharge(prep);
        return p == null ? new TreeSet<CustomerOrderTax>() : p.getTaxAmountsCash();
    }
    
    public synchronized void addTaxAmountCredit(Preparation prep, CustomerOrderTax tax, Long amount) {
        PreparationCharge p = getPreparationCharge(prep);
        if (p != null) {
            p.addTaxAmountCredit(tax, amount);
        }
    }
    
    public synchronized void removeTaxAmountCredit(Preparation prep, CustomerOrderTax tax) {
        PreparationCharge p = getPreparationCharge(prep);
        if (p != null) {
            p.removeTaxAmountCredit(tax);
        }
    }
    
    public synchronized void removeAllTaxAmountsCredit(Preparation prep) {
        PreparationCharge p = getPreparationCharge(prep);
        if (p != null) {
            p.removeAllTaxAmountsCredit();
        }
    }
    
    public Long getTaxAmountCredit(Preparation prep, CustomerOrderTax tax) {
        PreparationCharge p = getPreparationCharge(prep);
        return p != null && p.getTaxAmountCredit(tax) != null ? applyMultiplier(p.getTaxAmountCredit(tax).longValue()) : null;
    }
    
    public boolean containsTaxAmountCredit(Preparation prep, CustomerOrderTax tax) {
        PreparationCharge p = getPreparationCharge(prep);
        return p == null ? false : p.containsTaxAmountCredit(tax);
    }

    public int getTaxAmountCreditCount(Preparation prep) {
        PreparationCharge p = getPreparationCharge(prep);
        return p == null ? 0 : p.getTaxAmountCreditCount();
    }

    public Set<CustomerOrderTax> getTaxAmountsCredit(Preparation prep) {
        PreparationCharge p = getPreparationCharge(prep);
        return p == null ? new TreeSet<CustomerOrderTax>() : p.getTaxAmountsCredit();
    }

    /**
     * Per-ingredient tax methods delegate to the ingredient's Change and do nothing without one;
     * like the preparation variants they register no veto listeners.
     */
    public synchronized void addTaxAmount(Ingredient ingredient, CustomerOrderTax tax, long amount) {
        Change c = getChange(ingredient);
        if (c != null) {
            c.addTaxAmount(tax, amount);
        }
    }
    
    public synchronized void removeTaxAmount(Ingredient ingredient, CustomerOrderTax tax) {
        Change c = getChange(ingredient);
        if (c != null) {
            c.removeTaxAmount(tax);
        }
    }
    
    public synchronized void removeAllTaxAmounts(Ingredient ingredient) {
        Change c = getChange(ingredient);
        if (c != null) {
            c.removeAllTaxAmounts();
        }
    }
    
    /**
     * Passes the amount through the portion multiplier only; the change quantity is not applied.
     * null when there is no change or no amount.
     */
    public Long getTaxAmount(Ingredient ingredient, CustomerOrderTax tax) {
        Change c = getChange(ingredient);
        return c == null || c.getTaxAmount(tax) == null ? null : applyMultiplier(c.getTaxAmount(tax).longValue());
    }
    
    public boolean containsTaxAmount(Ingredient ingredient, CustomerOrderTax tax) {
        Change c = getChange(ingredient);
        return c == null ? false : c.containsTaxAmount(tax);
    }

    public int getTaxAmountCount(Ingredient ingredient) {
        Change c = getChange(ingredient);
        return c == null ? 0 : c.getTaxAmountCount();
    }

    /**
     * null rather than an empty set when there is no change, so callers check before iterating.
     */
    public Set<CustomerOrderTax> getTaxAmounts(Ingredient ingredient) {
        Change c = getChange(ingredient);
        return c == null ? null : c.getTaxAmounts();
    }
    
    public synchronized void addTaxAmountCash(Ingredient ingredient, CustomerOrderTax tax, Long amount) {
        Change c = getChange(ingredient);
        if (c != null) {
            c.addTaxAmountCash(tax, amount);
        }
    }
    
    public synchronized void removeTaxAmountCash(Ingredient ingredient, CustomerOrderTax tax) {
        Change c = getChange(ingredient);
        if (c != null) {
            c.removeTaxAmountCash(tax);
        }
    }
    
    public synchronized void removeAllTaxAmountsCash(Ingredient ingredient) {
        Change c = getChange(ingredient);
        if (c != null) {
            c.removeAllTaxAmountsCash();
        }
    }
    
    public Long getTaxAmountCash(Ingredient ingredient, CustomerOrderTax tax) {
        Change c = getChange(ingredient);
        return c == null || c.getTaxAmountCash(tax) == null ? null : applyMultiplier(c.getTaxAmountCash(tax).longValue());
    }
    
    public boolean containsTaxAmountCash(Ingredient ingredient, CustomerOrderTax tax) {
        Change c = getChange(ingredient);
        return c == null ? false : c.containsTaxAmountCash(tax);
    }

    public int getTaxAmountCashCount(Ingredient ingredient) {
        Change c = getChange(ingredient);
        return c == null ? 0 : c.getTaxAmountCashCount();
    }

    public Set<CustomerOrderTax> getTaxAmountsCash(Ingredient ingredient) {
        Change c = getChange(ingredient);
        return c == null ? null : c.getTaxAmountsCash();
    }
    
    public synchronized void addTaxAmountCredit(Ingredient ingredient, CustomerOrderTax tax, Long amount) {
        Change c = getChange(ingredient);
        if (c != null) {
            c.addTaxAmountCredit(tax, amount);
        }
    }
    
    public synchronized void removeTaxAmountCredit(Ingredient ingredient, CustomerOrderTax tax) {
        Change c = getChange(ingredient);
        if (c != null) {
            c.removeTaxAmountCredit(tax);
        }
    }
    
    public synchronized void removeAllTaxAmountsCredit(Ingredient ingredient) {
        Change c = getChange(ingredient);
        if (c != null) {
            c.removeAllTaxAmountsCredit();
        }
    }
    
    public Long getTaxAmountCredit(Ingredient ingredient, CustomerOrderTax tax) {
        Change c = getChange(ingredient);
        return c == null || c.getTaxAmountCredit(tax) == null ? null : applyMultiplier(c.getTaxAmountCredit(tax).longValue());
    }
    
    public boolean containsTaxAmountCredit(Ingredient ingredient, CustomerOrderTax tax) {
        Change c = getChange(ingredient);
        return c == null ? false : c.containsTaxAmountCredit(tax);
    }

    public int getTaxAmountCreditCount(Ingredient ingredient) {
        Change c = getChange(ingredient);
        return c == null ? 0 : c.getTaxAmountCreditCount();
    }

    public Set<CustomerOrderTax> getTaxAmountsCredit(Ingredient ingredient) {
        Change c = getChange(ingredient);
        return c == null ? null : c.getTaxAmountsCredit();
    }
    
    /**
     * Sets the flag on the preparation's charge only; a missing preparation is ignored and
     * getPaidCredit then returns null.
     */
    public void setPaidCredit(Preparation prep, Boolean paidCredit) {
        PreparationCharge p = getPreparationCharge(prep);
        if (p != null) {
            p.setPaidCredit(paidCredit);
        }
    }
    
    public Boolean getPaidCredit(Preparation prep) {
        PreparationCharge p = getPreparationCharge(prep);
        return p != null ? p.getPaidCredit() : null;
    }
    
    /**
     * Runs after a write. Only a write of this selection itself marks every change and preparation
     * as serialized, so their isNew turns false, resets their updated flags and empties both
     * removed lists; events from other sources reach only the superclass.
     */
    @Override
    public void written(EventObject e) {
        super.written(e);
        if (e.getSource().equals(this)) {
            Iterator<Change> i = changes.iterator();
            while (i.hasNext()) {
                Change p = i.next();
                p.serialized = true;
                p.setUpdated(false);
            }
            Iterator<PreparationCharge> ii = preparations.iterator();
            while (ii.hasNext()) {
                PreparationCharge p = ii.next();
                p.serialized = true;
                p.setUpdated(false);
            }
            removedChanges.removeAllElements();
            removedPreparations.removeAllElements();
        }
    }

    public void setCombineSides(Integer combineSides) {
        if (
            (this.combineSides == null && combineSides != null) ||
            (this.combineSides != null && combineSides == null) ||
            (this.combineSides != null && combineSides != null && !this.combineSides.equals(combineSides))
        ) {
            this.combineSides = combineSides;
            updated = true;
        }
    }
    
    public Integer getCombineSides() {
        return combineSides;
    }
    
    /**
     * A deletion of this selection releases its references before the superclass handles the
     * event.
     */
    @Override
    public void deleted(EventObject e) {
        if (e.getSource() == this) {
            this.release();
        }
        super.deleted(e);
    }

    /**
     * Vetoes deleting anything this selection still uses, with a message naming both. Recipes are
     * checked only when this selection has a recipe, and then both that recipe and the recipes of
     * changes count. Among taxes only taxes and additionTaxes are checked, not the cash or credit
     * maps.
     */
    @Override
    public void deleting(EventObject e) throws DeleteVetoException {
        Object value = e.getSource();
        if (value instanceof Recipe && recipe != null && (recipe.equals(value) || contains((Recipe)value))) {
            String[] nameTag = {((Recipe)value).getName(), getName()};
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("SELECTION_RECIPE_X_IS_PART_OF_SELECTION_Y", nameTag));
        }
        if (value instanceof Preparation && contains((Preparation)value)) {
            String[] nameTag = {((Preparation)value).getName(), getName()};
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("SELECTION_PREPS_X_IS_PART_OF_SELECTION_Y", nameTag));
        }
        if (value instanceof Ingredient && contains((Ingredient)value)) {
            String[] nameTag = {((Ingredient)value).getName(), getName()};
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("SELECTION_INGREDIENT_X_IS_PART_OF_SELECTION_Y", nameTag));
        }
        if (value instanceof CustomerOrderTax && taxes.containsKey((CustomerOrderTax)value)) {
            String[] nameTag = {((CustomerOrderTax)value).getName(), getName()};
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("SELECTION_TAX_X_IS_PART_OF_SELECTION_Y", nameTag));
        }
        if (value instanceof CustomerOrderTax && additionTaxes.containsKey((CustomerOrderTax)value)) {
            String[] nameTag = {((CustomerOrderTax)value).getName(), getName()};
            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("SELECTION_TAX_X_IS_PART_OF_SELECTION_Y", nameTag));
        }        
    }
    
    /**
     * Drops the recipe reference and every change and preparation together with their veto
     * registrations, then empties the removed lists so nothing is reported as removed. The tax
     * maps are left as they are.
     */
    @Override
    public void release() {
        if (recipe != null) {
            recipe.getSerializer().removeDeleteVetoListener(this);
            recipe = null;
        }
        removeAllChanges();
        removedChanges.removeAllElements();
        removeAllPreparations();
        removedPreparations.removeAllElements();
    }
    
    /**
     * Returns true if this selection matches the given object
     * @param obj
     * @return 
     */
    public boolean isEquivalent(Object obj, boolean matchComps, boolean matchTaxes, boolean matchPrice, boolean matchQuantity, boolean matchOrderedBy, boolean matchLoyaltyBy, boolean matchSeat, boolean matchCourse, boolean matchHold) {
        // obj must be an instance of this object's runtime class, so a base Selection accepts a
        // subclass instance but a subclass rejects a base Selection.
        if (!getClass().isInstance(obj)) {
            return false;
        }
        
        Selection selection = (Selection)obj;
        // Name, description, multiplier, side count, jsonData, recipe, menu id and deletion state
        // are compared in every call; the flags add seat, course, quantity, prices, comps, the
        // loyalty user, the ordering user and the hold. Users and the recipe are compared by
        // reference, not with equals.
        boolean e = 
            StringUtils.getNonNullValue(name).equals(StringUtils.getNonNullValue(selection.getName())) &&
            StringUtils.getNonNullValue(description).equals(StringUtils.getNonNullValue(selection.getDescription())) &&
                (!matchSeat || seat == selection.getSeat()) &&
                (!matchCourse || course == selection.getCourse()) &&
                (!matchQuantity || quantity == selection.getQuantity()) &&
            multiplier == selection.getMultiplier() &&
                (!matchPrice || getPrice() == selection.getPrice()) &&
                (!matchPrice || (getSetCharge() == null && selection.getSetCharge() == null) || (getSetCharge() != null && selection.getSetCharge() != null && getSetCharge().equals(selection.getSetCharge()))) &&
                (!matchPrice || additionPrice == selection.getAdditionPrice()) &&
            sideCount == selection.getSideCount() &&
            StringUtils.getNonNullValue(jsonData).equals(StringUtils.getNonNullValue(selection.getJsonData())) &&
                (!matchComps || StringUtils.getNonNullValue(compName).equals(StringUtils.getNonNullValue(selection.getComplimentaryName()))) &&
                (!matchComps || compPercentage == selection.getComplimentaryPercentage()) &&
                (!matchComps || compBy == selection.getComplimentaryBy()) &&
                (!matchComps || StringUtils.getNonNullValue(compDescription).equals(StringUtils.getNonNullValue(selection.getComplimentaryDescription()))) &&
                (!matchLoyaltyBy || loyaltyBy == selection.getLoyaltyBy()) &&
            recipe == selection.getRecipe() &&
                (!matchOrderedBy || orderedBy == selection.getOrderedBy()) &&
            menuId == selection.getMenuId() &&
                (!matchHold || (hold == null && selection.getHold() == null) || (hold != null && selection.getHold() != null && hold.equals(selection.getHold()))) &&
            isDeleted() == selection.isDeleted();

        if (e) {
            // Changes must agree in count; each ingredient must exist on the other selection with
            // the same type, the same charge including quantity and multiplier, an equal recipe
            // when this change has one, and matching tax amounts. Taxes are matched by name, so
            // tax objects from different orders can still match.
            if (changes.size() == selection.changes.size()) {
                SELECTIONLOOP:
                for (Ingredient ingredient : getChangedIngredients()) {
                    e = selection.contains(ingredient);
                    if (e) {
                        if (getChangeType(ingredient) != selection.getChangeType(ingredient) ||
                                getCharge(ingredient) != selection.getCharge(ingredient)) {
                            e = false;
                            break;
                        }
                        Recipe r1 = getRecipe(ingredient);
                        Recipe r2 = selection.getRecipe(ingredient);
                        if ((r1 == null && r2 == null) || r1 == null || r1.equals(r2)) {
                            
                            if (getTaxAmountCount(ingredient) == selection.getTaxAmountCount(ingredient)) {
                                Iterator<CustomerOrderTax> i = getTaxAmounts(ingredient).iterator();
                                while (i.hasNext()) {
                                    CustomerOrderTax tax = i.next();
                                    Iterator<CustomerOrderTax> iii = selection.getTaxAmounts(ingredient).iterator();
                                    boolean fff = false;
                                    while (iii.hasNext()) {
                                        CustomerOrderTax ttt = iii.next();
                                        // For each tax of this change, some tax of the other
                                        // change must have the same name and an equal multiplied
                                        // amount; one miss ends the whole comparison.
                                        if (tax.getName().equals(ttt.getName()) && getTaxAmount(ingredient, tax).equals(selection.getTaxAmount(ingredient, ttt))) {
                                            fff = true;
                                            break;
                                        }
                                    }
                                    if (!fff) {
                                        e = false;
                                        break SELECTIONLOOP;            
                                    }
                                }
                            } else {
                                e = false;
                                break;
                            }
                        } else {
                            e = false;
                            break;                            
                        }
                    } else {
                        break;
                    }
                }                    
            } else {
                e = false;
            }
        }

        if (e) {
            // Each preparation must exist on the other selection with the same raw charge and its
            // tax amounts matched by name.
            if (preparations.size() == selection.preparations.size()) {
                SELECTIONLOOP:
                for (Preparation prep : getPreparations()) {
                    PreparationCharge pp = getPreparationCharge(prep);
                    PreparationCharge p2 = selection.getPreparationCharge(prep);
                    if (p2 != null && pp.getCharge() == p2.getCharge()) {
                        if (pp.getTaxAmountCount() == p2.getTaxAmountCount()) {
                            Iterator<CustomerOrderTax> i = pp.getTaxAmounts().iterator();
                            while (i.hasNext()) {
                                CustomerOrderTax tax = i.next();
                                Iterator<CustomerOrderTax> iii = p2.getTaxAmounts().iterator();
                                boolean fff = false;
                                while (iii.hasNext()) {
                                    CustomerOrderTax ttt = iii.next();
                                    if (tax.getName().equals(ttt.getName()) && pp.getTaxAmount(tax).equals(p2.getTaxAmount(ttt))) {
                                        fff = true;
                                        break;
                                    }
                                }
                                if (!fff) {
                                    e = false;
                                    break SELECTIONLOOP;
                                }
                            }
                        } else {
                            e = false;
                            break;
                        }
                    } else {
                        e = false;
                        break;                            
                    }
                }                    
            } else {
                e = false;
            }
        }

        // Only with matchTaxes are taxes and additionTaxes compared, by name and amount; the cash
        // and credit maps are not compared.
        if (e && matchTaxes) {
            if (taxes.size() == selection.taxes.size()) {
                for (CustomerOrderTax tax : taxes.keySet()) {
                    Iterator<CustomerOrderTax> i = selection.taxes.keySet().iterator();
                    boolean found = false;
                    while (i.hasNext()) {
                        CustomerOrderTax item = i.next();
                        if (tax.getName().equals(item.getName()) && taxes.get(tax).equals(selection.taxes.get(item))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        e = false;
                        break;
                    }
                }
            } else {
                e = false;
            }
        }

        if (e && matchTaxes) {
            if (additionTaxes.size() == selection.additionTaxes.size()) {
                for (CustomerOrderTax tax : additionTaxes.keySet()) {
                    Iterator<CustomerOrderTax> i = selection.additionTaxes.keySet().iterator();
                    boolean found = false;
                    while (i.hasNext()) {
                        CustomerOrderTax item = i.next();
                        if (tax.getName().equals(item.getName()) && additionTaxes.get(tax).equals(selection.additionTaxes.get(item))) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        e = false;
                        break;
                    }
                }
            } else {
                e = false;
            }
        }
        return e;
    }
    
    /**
     * Unknown availability counts as available; otherwise at least 100 after scaling by the
     * multiplier is needed.
     */
    public boolean isAvailable() {
        Integer available = getAvailable();
        return available == null || available.intValue() >= 100;
    }
    
    /**
     * Converts the recipe's availability into portions of this size: availability 7 at 5000 gives
     * 14, and at 15000 the remainder 1 is dropped first, giving (7 - 1) / 1.5 = 4. null without a
     * recipe or availability.
     */
    public Integer getAvailable() {
        Integer available = null;
        if (recipe != null) {
            available = recipe.getAvailability();
            if (available != null) {
                double diff = available.intValue() % getMultiplierForCalculation();
                available = (int)((available.intValue() - diff)/getMultiplierForCalculation());
            }
        }
        return available;
    }
    
    public String toStringWithoutCharge() {
        return getQuantity() + " - " + getNameIncludingMultiplierAndPrefix();
    }
    
    /**
     * Includes getCharge, so the text depends on the order's selection charge rule and runs
     * calculateSidesCharge.
     */
    @Override
    public String toString() {
        return toStringWithoutCharge() + " (" + Formatter.formatAmount(getCharge()) + ")";
    }

    /**
     * Copies another selection's state onto this one through the setters and the add and remove
     * methods, so updated, veto registrations and removal tracking follow as usual. Taxes are
     * resolved by name in this selection's order and skipped when that order has no tax of that
     * name. Changes and preparations already here but absent from s are kept.
     */
    public void copySelectionProperties(Selection s) {
        setRecipe(s.getRecipe());
        setRefId(s.getRefId());
        setMenuId(s.getMenuId());
        setName(s.getName());
        setDescription(s.getDescription());
        setPrice(s.getPrice());
        setPriceCash(s.getPriceCash());
        setPriceCredit(s.getPriceCredit());
        setAdditionPrice(s.getAdditionPrice());
        setAdditionPriceCash(s.getAdditionPriceCash());
        setAdditionPriceCredit(s.getAdditionPriceCredit());
        // The set charge is copied before the tax maps because a changed set charge clears taxes
        // and additionTaxes.
        setSetCharge(s.getSetCharge());
        setSetChargeCash(s.getSetChargeCash());
        setSetChargeCredit(s.getSetChargeCredit());
        setSideCount(s.getSideCount());
        setSeat(s.getSeat());
        setCourse(s.getCourse());
        setQuantity(s.getQuantity());
        setMultiplier(s.getMultiplier());
        setOrderedBy(s.getOrderedBy());
        setComplimentaryId(s.getComplimentaryId());
        // Name before user: setComplimentaryBy keeps the user only when the name makes
        // isComplimentary true.
        setComplimentaryName(s.getComplimentaryName());
        setComplimentaryPercentage(s.getComplimentaryPercentage());
        setComplimentaryBy(s.getComplimentaryBy());
        setComplimentaryDescription(s.getComplimentaryDescription());
        setLoyaltyBy(s.getLoyaltyBy());
        setLastUpdated(s.getLastUpdated());
        setReferenceNumber(s.getReferenceNumber());
        setPaidCredit(s.getPaidCredit());
        for (CustomerOrderTax t : s.getTaxAmounts()) {
            CustomerOrderTax orderTax = getOrder().getTax(t.getName());
            if (orderTax != null) {
                Long l = s.getTaxAmount(t);
                if (l != null) {
                    this.addTaxAmount(orderTax, l.longValue());
                } else {
                    this.removeTaxAmount(orderTax);
                }
            }
        }
        for (CustomerOrderTax t : s.getTaxAmountsCash()) {
            CustomerOrderTax orderTax = getOrder().getTax(t.getName());
            if (orderTax != null) {
                Long l = s.getTaxAmountCash(t);
                if (l != null) {
                    this.addTaxAmountCash(orderTax, l);
                } else {
                    this.removeTaxAmountCash(orderTax);
                }
            }
        }
        for (CustomerOrderTax t : s.getTaxAmountsCredit()) {
            CustomerOrderTax orderTax = getOrder().getTax(t.getName());
            if (orderTax != null) {
                Long l = s.getTaxAmountCredit(t);
                if (l != null) {
                    this.addTaxAmountCredit(orderTax, l);
                } else {
                    this.removeTaxAmountCredit(orderTax);
                }
            }
        }
        for (CustomerOrderTax t : s.getAdditionTaxAmounts()) {
            CustomerOrderTax orderTax = getOrder().getTax(t.getName());
            if (orderTax != null) {
                Long l = s.getAdditionTaxAmount(t);
                if (l != null) {
                    this.addAdditionTaxAmount(orderTax, l.longValue());
                } else {
                    this.removeAdditionTaxAmount(orderTax);
                }
            }
        }
        for (CustomerOrderTax t : s.getAdditionTaxAmountsCash()) {
            CustomerOrderTax orderTax = getOrder().getTax(t.getName());
            if (orderTax != null) {
                Long l = s.getAdditionTaxAmountCash(t);
                if (l != null) {
                    this.addAdditionTaxAmountCash(orderTax, l);
                } else {
                    this.removeAdditionTaxAmountCash(orderTax);
                }
            }
        }
        for (CustomerOrderTax t : s.getAdditionTaxAmountsCredit()) {
            CustomerOrderTax orderTax = getOrder().getTax(t.getName());
            if (orderTax != null) {
                Long l = s.getAdditionTaxAmountCredit(t);
                if (l != null) {
                    this.addAdditionTaxAmountCredit(orderTax, l);
                } else {
                    this.removeAdditionTaxAmountCredit(orderTax);
                }
            }
        }
        // Changes are replayed rather than copied: NONE and LIGHT through remove, extras through
        // one add per unit, so the result depends on what this selection already holds for the
        // ingredient.
        for (Ingredient i : s.getChangedIngredients()) {
            Change c = s.getChange(i);
            int type = c.getType();
            int qty = c.getQuantity();
            long charge = c.getCharge();
            Recipe recipe = c.getRecipe();
            switch (type) {
                case Selection.CHANGE_LIGHT:
                    remove(i, true);
                    break;
                case Selection.CHANGE_NONE:
                    remove(i, false);
                    break;
                case Selection.CHANGE_EXTRA:
                case Selection.CHANGE_ON_THE_SIDE:
                    // Example: EXTRA at quantity 3 calls add three times. With this selection's
                    // own recipe the new change starts at charge 0; with another recipe the
                    // charges come from the copied change, and only the call that creates the
                    // change uses them.
                    for (int j = 0; j < qty; j++) {
                        if (getRecipe() != null && getRecipe().equals(recipe)) {
                            add(i, type == Selection.CHANGE_ON_THE_SIDE);
                        } else {
                            add(recipe, charge, c.getChargeCash(), c.getChargeCredit(), c.getPaidCredit());
                        }                    
                    }
                    break;
            }
            // Tax amounts go onto the change set up above; the per-ingredient methods do nothing
            // when there is none.
            for (CustomerOrderTax t : c.getTaxAmounts()) {
                CustomerOrderTax orderTax = getOrder().getTax(t.getName());
                if (orderTax != null) {
                    Long l = c.getTaxAmount(t);
                    if (l != null) {
                        this.addTaxAmount(i, orderTax, l.longValue());
                    } else {
                        this.removeTaxAmount(i, orderTax);
                    }
                }
            }
            for (CustomerOrderTax t : c.getTaxAmountsCash()) {
                CustomerOrderTax orderTax = getOrder().getTax(t.getName());
                if (orderTax != null) {
                    Long l = c.getTaxAmountCash(t);
                    if (l != null) {
                        this.addTaxAmountCash(i, orderTax, l);
                    } else {
                        this.removeTaxAmountCash(i, orderTax);
                    }
                }
            }
            for (CustomerOrderTax t : c.getTaxAmountsCredit()) {
                CustomerOrderTax orderTax = getOrder().getTax(t.getName());
                if (orderTax != null) {
                    Long l = c.getTaxAmountCredit(t);
                    if (l != null) {
                        this.addTaxAmountCredit(i, orderTax, l);
                    } else {
                        this.removeTaxAmountCredit(i, orderTax);
                    }
                }
            }
        }
        // A preparation already present here keeps its cash and credit charges and only takes the
        // charge, as add does for existing entries.
        for (PreparationCharge p : s.getPreparationCharges()) {
            add(p.getPreparation(), p.getCharge(), p.getChargeCash(), p.getChargeCredit());
            for (CustomerOrderTax t : p.getTaxAmounts()) {
                CustomerOrderTax orderTax = getOrder().getTax(t.getName());
                if (orderTax != null) {
                    Long l = p.getTaxAmount(t);
                    if (l != null) {
                        this.addTaxAmount(p.getPreparation(), orderTax, l.longValue());
                    } else {
                        this.removeTaxAmount(p.getPreparation(), orderTax);
                    }
                }
            }
            for (CustomerOrderTax t : p.getTaxAmountsCash()) {
                CustomerOrderTax orderTax = getOrder().getTax(t.getName());
                if (orderTax != null) {
                    Long l = p.getTaxAmountCash(t);
                    if (l != null) {
                        this.addTaxAmountCash(p.getPreparation(), orderTax, l);
                    } else {
                        this.removeTaxAmountCash(p.getPreparation(), orderTax);
                    }
                }
            }
            for (CustomerOrderTax t : p.getTaxAmountsCredit()) {
                CustomerOrderTax orderTax = getOrder().getTax(t.getName());
                if (orderTax != null) {
                    Long l = p.getTaxAmountCredit(t);
                    if (l != null) {
                        this.addTaxAmountCredit(p.getPreparation(), orderTax, l);
                    } else {
                        this.removeTaxAmountCredit(p.getPreparation(), orderTax);
                    }
                }
            }
        }
        setCombineSides(s.getCombineSides());
        // The hold is copied last and as is, null included.
        setHold(s.getHold(), false);
    }

    /**
     * Null is ignored, and so is the same user, so these deletion setters can set or replace a
     * user but never clear one.
     */
    public void setDeletedBy(User deletedBy) {
        if (
            (this.deletedBy == null && deletedBy != null) ||
            (this.deletedBy != null && deletedBy != null && !this.deletedBy.equals(deletedBy))
        ) {
            this.deletedBy = deletedBy;
            updated = true;
        }
    }

    public User getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedForcedBy(User deletedForcedBy) {
        if (
            (this.deletedForcedBy == null && deletedForcedBy != null) ||
            (this.deletedForcedBy != null && deletedForcedBy != null && !this.deletedForcedBy.equals(deletedForcedBy))
        ) {
            this.deletedForcedBy = deletedForcedBy;
            updated = true;
        }
    }

    public User getDeletedForcedBy() {
        return deletedForcedBy;
    }

    public void setDeletedReason(String deletedReason) {
        if (
            (this.deletedReason == null && deletedReason != null) ||
            (this.deletedReason != null && deletedReason != null && !this.deletedReason.equals(deletedReason))
        ) {
            this.deletedReason = deletedReason;
            updated = true;
        }
    }

    public String getDeletedReason() {
        return deletedReason;
    }
    
    /**
     * Returns true if either the deletedBy or deletedForcedBy values are set
     * @return 
     */
    public boolean isDeleted() {
        return deletedBy != null || deletedForcedBy != null;
    }

    /**
     * The deletion time is taken from lastUpdated rather than from a separate field.
     */
    public Date getDateDeleted() {
        return new Date(getLastUpdated());
    }

    /**
     * Returns the quantity that has been sent to the announcer
     * @param announcer
     * @return 
     */
    public int getAnnouncerQuantity(Announcer announcer) {
        return announcer.getAnnouncerQuantity(getRemoteId());
    }
    
    /**
     * Sums quantity minus voided over the latest entries at the given status: entries of 3 with 1
     * voided and of 2 give 4.
     */
    public int getAnnouncerQuantity(Announcer announcer, int status) {
        int q = 0;
        TreeSet<AnnouncerStatus> statuses = announcer.getLatestAnnouncerStatus(this);
        for (AnnouncerStatus as : statuses) {
            if (as.getStatus() == status) {
                q += as.getQuantity() - as.getVoided();
            }
        }
        return q;
    }
    
    public Integer getAnnouncerStatus(Store store, Announcer announcer, int status) {                
        Integer s = announcer.getAnnouncerStatus(this, status);
        // A kitchen display with dependents reports READY instead of ANNOUNCED or PREPARING once
        // every dependent that handles this selection reports BUMPED.
        if (announcer instanceof KitchenDisplay && announcer.getDependentAnnouncerCount() > 0 &&
                (s == AnnouncerStatus.ANNOUNCED || s == AnnouncerStatus.PREPARING)) {
            boolean ready = true;
            // Only dependents that handle this selection are checked; if none do, ready stays true
            // and the status becomes READY.
            for (Announcer dep : announcer.getDependentAnnouncers()) {
                if (dep.belongsToAnnouncer(store, this)) {
                    Integer s2 = dep.getAnnouncerStatus(this, status);
                    if (s2 != AnnouncerStatus.BUMPED) {
                        ready = false;
                        break;
                    }
                }
            }
            if (ready) {
                s = AnnouncerStatus.READY;
            }
        }
        return s;
    }
    
    /**
     * Unlike the overload with a status level, this one also requires each handling dependent to
     * report the same quantity as this announcer, and when all are BUMPED it records READY on the
     * announcer before returning it, so the call changes announcer state.
     */
    public Integer getAnnouncerStatus(Store store, Announcer announcer) {                
        Integer s = announcer.getAnnouncerStatus(this);
        if (announcer instanceof KitchenDisplay && announcer.getDependentAnnouncerCount() > 0 &&
                (s == AnnouncerStatus.ANNOUNCED || s == AnnouncerStatus.PREPARING)) {
            boolean ready = true;
            Iterable<Announcer> deps = announcer.getDependentAnnouncers();
            int q = getAnnouncerQuantity(announcer);
            for (Announcer dep : deps) {
                if (dep.belongsToAnnouncer(store, this, false)) {
                    Integer s2 = dep.getAnnouncerStatus(this);
                    // All dependent items must be BUMPED and the quantities have to match up
                    // otherwise we cannot know whether the dependent qty's status is for the whole qty
                    // or just a portion of the quantity
                    if (s2 != AnnouncerStatus.BUMPED || dep.getAnnouncerQuantity(getRemoteId()) != q) {
                        ready = false;
                        break;
                    }
                }
            }
            if (ready) {
                announcer.setStatus(store, this, AnnouncerStatus.READY, true, false);
                s = AnnouncerStatus.READY;
            }
        }
        return s;
    }

    public Integer getDependentAnnouncerStatus(Store store, Announcer announcer) {
        Integer status = getAnnouncerStatus(store, announcer);
        // Starting from ANNOUNCED, any dependent at PREPARING or at BUMPED raises the result to
        // PREPARING, and it becomes BUMPED only when every dependent is at BUMPED. Every dependent
        // counts here, whether or not it handles this selection. Without dependents the result is
        // null unless the own status is already READY.
        if (status != null && status != AnnouncerStatus.READY) {
            if (announcer.getDependentAnnouncerCount() > 0) {
                status = AnnouncerStatus.ANNOUNCED;
                boolean ready = true;
                for (Announcer dep : announcer.getDependentAnnouncers()) {
                    int s = dep.getAnnouncerStatus(this);
                    if (s != AnnouncerStatus.BUMPED) {
                        ready = false;
                        if (s == AnnouncerStatus.PREPARING) {
                            status = AnnouncerStatus.PREPARING;
                        }
                    } else {
                        status = AnnouncerStatus.PREPARING;
                    }
                }
                // Example: dependents at BUMPED and ANNOUNCED give PREPARING, dependents all at
                // BUMPED give BUMPED, and dependents all at ANNOUNCED leave ANNOUNCED.
                if (ready) {
                    status = AnnouncerStatus.BUMPED;
                }
            } else {
                status = null;
            }
        }
        return status;
    }
    
    /**
     * For an item that was split, based on the getOrigRemoteId value... determine the prior status's
     * @param store The store.
     * @param announcer The announcer to find the prior status's.
     * @return All the necessary AnnouncerStatus'
     */
    public TreeSet<AnnouncerStatus> copyOrigAnnouncerStatus(Store store, Announcer announcer) {
        // Builds statuses for a split selection from those recorded for its original under
        // origRemoteId. Nothing is built without an original id, for a disabled announcer, or for
        // one that does not handle this selection. The quantity to cover is getAbsoluteQuantity.
        TreeSet<AnnouncerStatus> statuses = new TreeSet<AnnouncerStatus>();
        if (getOrigRemoteId() != null && !getOrigRemoteId().isEmpty()) {
            if (!announcer.isDisabled() && announcer.belongsToAnnouncer(store, this)) {
                int q = getAbsoluteQuantity();
                // A printer gets one ANNOUNCED entry for the whole quantity in the store's current
                // batch, and only when it reports a status for the original remote id; otherwise
                // the set stays empty.
                if (announcer instanceof Printer) {
                    Integer s = announcer.getAnnouncerStatus(getOrigRemoteId(), 0);
                    if (s != null) {
                        statuses.add(new AnnouncerStatus(store.getBatchId(), announcer, getRemoteId(), AnnouncerStatus.ANNOUNCED, 0, q, 0));                        
                    }
                } else {
                    Iterable<Integer> prioStatuses = announcer.getAnnouncerStatusLevels(getOrigRemoteId());
                    int i = 0;
                    for (Integer s : prioStatuses) {
                        if (q <= 0) {
                            // There is no remaining quantity to track
                            break;
                        }
                        AnnouncerStatus w = announcer.getLatestAnnouncerStatus(getOrigRemoteId(), s.intValue());
                        // Each prior level takes at most what is left. Example: quantity 5 against
                        // prior levels of 3 and 4 yields entries of 3 and 2. Any quantity left
                        // after all levels gets a new ANNOUNCED entry in the current batch.
                        int sq = w.getQuantity() <= q ? w.getQuantity() : q;
                        statuses.add(new AnnouncerStatus(w.getBatchId(), w.getAnnouncer(), getRemoteId(), w.getStatus(), i++, sq, 0));
                        q -= sq;
                    }
                    if (q > 0) {
                        statuses.add(new AnnouncerStatus(store.getBatchId(), announcer, getRemoteId(), AnnouncerStatus.ANNOUNCED, i++, q, 0));
                    }
                }
            }
        }
        return statuses;
    }

    /**
     * Determines whether some, but not all, of the announcer status's are at the requested
     * status
     * @param announcer Announcer to check.
     * @param status Status to check.
     * @return 
     */
    public boolean hasPartialAnnouncerStatus(Store store, Announcer announcer, int status) {
        // Example: with three latest statuses, one at the requested status gives true, while three
        // or none give false.
        int count = 0;
        TreeSet<AnnouncerStatus> statuses = announcer.getLatestAnnouncerStatus(this);
        for (AnnouncerStatus as : statuses) {
            if (as.getStatus() == status) {
                count++;
            }
        }
        return count > 0 && statuses.size() != count;
    }
    
    /**
     * Returns true if the id is prefixed by a known terminal id or starts with "RID-"
     * @return 
     */
    public static boolean isRemoteId(Store store, String id) {
        // Example: a twenty-character numeric id whose first ten digits name a known terminal
        // counts, as does any id starting with RID-. The terminal check is evaluated first.
        return id.length() == INTEGER_MAX_DIGITS * 2 && store.getTerminal(Long.parseLong(id.substring(0, INTEGER_MAX_DIGITS))) != null ||
                id.startsWith("RID-");
    }
    
    /**
     * A split selection carries both the original selection's and the original order's remote ids,
     * each non-empty.
     */
    public boolean isSplitItem() {
        return getOrigRemoteId() != null && !getOrigRemoteId().isEmpty() &&
                getOrigOrderRemoteId() != null && !getOrigOrderRemoteId().isEmpty();
    }
    
    /**
     * Returns whether the given recipe is the recipe of this selection
     * @param recipe 
     */
    public boolean uses(Recipe recipe) {
        return this.recipe == null ? false : this.recipe.equals(recipe);
    }
    
    /**
     * Returns the set of selection remote id's which created this selection;
     * empty for a plain selection.
     * @param root True to include the root item.
     * @return Collection of Selection remote id's.
     */
    public TreeSet<String> getSelectionRemoteIds(boolean root) {
        return new TreeSet<String>();
    }
    
    /**
     * Returns the total prep time for the recipe, changes and preparations
     */
    public long getPrepTime() {
        // Adds the prep times of the recipe, every change recipe and every preparation once each;
        // neither the selection quantity nor a change quantity multiplies them.
        long prepTime = 0;
        if (recipe != null) {
            prepTime += recipe.getPrepTime();
        }
        for (Change c : changes) {
            if (c.getRecipe() != null) {
                prepTime += c.getRecipe().getPrepTime();
            }
        }
        for (PreparationCharge c : preparations) {
            if (c.getPreparation() != null) {
                prepTime += c.getPreparation().getPrepTime();
            }
        }
        return prepTime;
    }
    
    /**
     * Switches only when the store enables MODULE_DUAL_PRICE; otherwise pricing is left alone.
     */
    public void switchPricing(Store store, boolean isCredit) {
        if (Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE")) {
            switchPricing(isCredit);
        }
    }

    /**
     * Copies the cash or credit values into the active fields, falling back to the current value
     * when the dual value is null. Example: price 1000 with priceCredit 1035 becomes 1035 on
     * credit; back on cash with priceCash 1000 it returns to 1000, but with priceCash null it
     * stays 1035. setSetCharge may clear the active taxes before they are refilled below.
     */
    protected void switchPricing(boolean isCredit) {
        if (isCredit) {
            setPrice(priceCredit == null ? price : priceCredit);
            setAdditionPrice(additionPriceCredit == null ? additionPrice : additionPriceCredit);
            setSetCharge(setChargeCredit == null ? setCharge : setChargeCredit);
        } else {
            setPrice(priceCash == null ? price : priceCash);
            setAdditionPrice(additionPriceCash == null ? additionPrice : additionPriceCash);
            setSetCharge(setChargeCash == null ? setCharge : setChargeCash);
        }
        
        removeAllTaxAmounts();
        // The active map becomes a copy of the chosen dual map. putAll bypasses addTaxAmount, but
        // every copied tax is a key in taxesCash or taxesCredit, which already holds its veto
        // registration. An empty dual map leaves the active map empty.
        taxes.putAll(isCredit ? taxesCredit : taxesCash);
        if (!this.taxes.isEmpty()) {
            updated = true;
        }

        removeAllAdditionTaxAmounts();
        additionTaxes.putAll(isCredit ? additionTaxesCredit : additionTaxesCash);
        if (!this.additionTaxes.isEmpty()) {
            updated = true;
        }
        
        for (Change c : changes) {
            c.switchPricing(isCredit);
        }
        for (PreparationCharge p : preparations) {
            p.switchPricing(isCredit);
        }
        // Recorded last, after the changes and preparations have switched too.
        setPaidCredit(isCredit);        
    }
    
    /**
     * Holds a snapshot of the preparation when added
     */
    public static class PreparationCharge extends SerializableAdapter {
        /**
         * false until the owning selection's written() marks it; isNew returns its negation, so
         * the entry counts as new until its selection has been written.
         */
        protected boolean serialized = false;
        
        protected Preparation preparation = null;
        protected long charge = 0;
        protected Long chargeCash = null;
        protected Long chargeCredit = null;
        protected Boolean paidCredit = null;
        /**
         * Tax amounts of this preparation in the same active, cash and credit split as the
         * selection; no veto registration is kept for them at this level.
         */
        protected final TreeMap<CustomerOrderTax, Long> taxes = new TreeMap<CustomerOrderTax, Long>();
        protected final TreeMap<CustomerOrderTax, Long> taxesCash = new TreeMap<CustomerOrderTax, Long>();
        protected final TreeMap<CustomerOrderTax, Long> taxesCredit = new TreeMap<CustomerOrderTax, Long>();

        public PreparationCharge(Preparation preparation, long charge, Long chargeCash, Long chargeCredit) {
            this.preparation = preparation;
            this.charge = charge;
            this.chargeCash = chargeCash;
            this.chargeCredit = chargeCredit;
        }
        
        protected PreparationCharge() {
        }
        
        /**
         * Expects the owning order under customerOrder, put there by Selection.read, to resolve
         * tax names. Unlike Change.read, stale taxes are detected by name rather than by id, and
         * each map is cleared when its key is missing.
         */
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            // A missing preparation entry leaves preparation null.
            preparation = map.get("preparation") == null ? null : factory.get(Preparation.class, factory.getLong(map, "preparation").longValue(), factory.getString(map, "@url"));
            setCharge(factory.getLong(map, "charge"));
            setChargeCash(factory.getLong(map, "chargeCash"));
            setChargeCredit(factory.getLong(map, "chargeCredit"));
            
            if (map.get("taxes") != null) {
                CustomerOrder order = (CustomerOrder)map.get("customerOrder");
                ArrayList<String> taxIds = new ArrayList<String>();
                ArrayList<CustomerOrderTax> del = new ArrayList<CustomerOrderTax>();
                Map m = (Map)map.get("taxes");
                Iterator<Entry> it = m.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry key = it.next();
                    CustomerOrderTax tax = order.getTax((String)key.getKey());
                    addTaxAmount(tax, Long.parseLong((String)key.getValue()));
                    taxIds.add(tax.getName());
                }

                // Find the items in getTaxAmounts that are not in list
                // and remove them
                for (CustomerOrderTax tax : getTaxAmounts()) {
                    if (!taxIds.contains(tax.getName())) {
                        del.add(tax);
                    }
                }
                for (CustomerOrderTax deleteMe : del) {
                    removeTaxAmount(deleteMe);
                }
            } else {
                removeAllTaxAmounts();
            }
            
            if (map.get("taxesCash") != null) {
                CustomerOrder order = (CustomerOrder)map.get("customerOrder");
                ArrayList<String> taxIds = new ArrayList<String>();
                ArrayList<CustomerOrderTax> del = new ArrayList<CustomerOrderTax>();
                Map m = (Map)map.get("taxesCash");
                Iterator<Entry> it = m.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry key = it.next();
                    CustomerOrderTax tax = order.getTax((String)key.getKey());
                    addTaxAmountCash(tax, Long.parseLong((String)key.getValue()));
                    taxIds.add(tax.getName());
                }

                // Find the items in getTaxAmounts that are not in list
                // and remove them
                for (CustomerOrderTax tax : getTaxAmountsCash()) {
                    if (!taxIds.contains(tax.getName())) {
                        del.add(tax);
                    }
                }
                for (CustomerOrderTax deleteMe : del) {
                    removeTaxAmountCash(deleteMe);
                }
            } else {
                removeAllTaxAmountsCash();
            }
            
            if (map.get("taxesCredit") != null) {
                CustomerOrder order = (CustomerOrder)map.get("customerOrder");
                ArrayList<String> taxIds = new ArrayList<String>();
                ArrayList<CustomerOrderTax> del = new ArrayList<CustomerOrderTax>();
                Map m = (Map)map.get("taxesCredit");
                Iterator<Entry> it = m.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry key = it.next();
                    CustomerOrderTax tax = order.getTax((String)key.getKey());
                    addTaxAmountCredit(tax, Long.parseLong((String)key.getValue()));
                    taxIds.add(tax.getName());
                }

                // Find the items in getTaxAmounts that are not in list
                // and remove them
                for (CustomerOrderTax tax : getTaxAmountsCredit()) {
                    if (!taxIds.contains(tax.getName())) {
                        del.add(tax);
                    }
                }
                for (CustomerOrderTax deleteMe : del) {
                    removeTaxAmountCredit(deleteMe);
                }
            } else {
                removeAllTaxAmountsCredit();
            }
            
            
        }

        /**
         * Mirrors read: the preparation as an id, and each tax map as name to amount string,
         * omitted when empty.
         */
        @Override
        public Map write(MappingFactory factory, boolean full) {
            Map map = super.write(factory, full);
            if (getPreparation() != null) {
                factory.put(map, "preparation", getPreparation().getId());
            }
            factory.put(map, "charge", getCharge());
            factory.put(map, "chargeCash", getChargeCash());
            factory.put(map, "chargeCredit", getChargeCredit());
            factory.put(map, "paidCredit", getPaidCredit());
            
            
            if (!taxes.isEmpty()) {
                Map m = new HashMap();
                map.put("taxes", m);
                Iterator<Entry<CustomerOrderTax, Long>> it = taxes.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<CustomerOrderTax, Long> e = it.next();
                    m.put(e.getKey().getName(), e.getValue().toString());
                }
            }
            if (!taxesCash.isEmpty()) {
                Map m = new HashMap();
                map.put("taxesCash", m);
                Iterator<Entry<CustomerOrderTax, Long>> it = taxesCash.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<CustomerOrderTax, Long> e = it.next();
                    m.put(e.getKey().getName(), e.getValue().toString());
                }
            }
            if (!taxesCredit.isEmpty()) {
                Map m = new HashMap();
                map.put("taxesCredit", m);
                Iterator<Entry<CustomerOrderTax, Long>> it = taxesCredit.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<CustomerOrderTax, Long> e = it.next();
                    m.put(e.getKey().getName(), e.getValue().toString());
                }
            }
            return map;
        }

        @Override
        public boolean isNew() {
            return !serialized;
        }

        public Preparation getPreparation() {
            return preparation;
        }
        
        public long getCharge() {
            return charge;
        }

        /**
         * Raises updated on every call, unlike the null-aware setters below.
         */
        public void setCharge(long charge) {
            this.charge = charge;
            updated = true;
        }
        
        public void setChargeCash(Long chargeCash) {
            if (
                (this.chargeCash == null && chargeCash != null) ||
                (this.chargeCash != null && chargeCash == null) ||
                (this.chargeCash != null && chargeCash != null && !this.chargeCash.equals(chargeCash))
            ) {
                this.chargeCash = chargeCash;
                updated = true;
            }
        }

        public Long getChargeCash() {
            return chargeCash;
        }
        
        public void setChargeCredit(Long chargeCredit) {
            if (
                (this.chargeCredit == null && chargeCredit != null) ||
                (this.chargeCredit != null && chargeCredit == null) ||
                (this.chargeCredit != null && chargeCredit != null && !this.chargeCredit.equals(chargeCredit))
            ) {
                this.chargeCredit = chargeCredit;
                updated = true;
            }
        }
        
        public Long getChargeCredit() {
            return chargeCredit;
        }
    
        public void setPaidCredit(Boolean paidCredit) {
            if (
                (this.paidCredit == null && paidCredit != null) ||
                (this.paidCredit != null && paidCredit == null) ||
                (this.paidCredit != null && paidCredit != null && !this.paidCredit.equals(paidCredit))
            ) {
                this.paidCredit = paidCredit;
                updated = true;
            }
        }
        
        public Boolean getPaidCredit() {
            return paidCredit;
        }

        /**
         * Overwrites any stored amount; a null tax is ignored. No veto registration happens at
         * this level.
         */
        public synchronized void addTaxAmount(CustomerOrderTax tax, long amount) {
            if (tax != null) {
                taxes.put(tax, amount);
                updated = true;
            }
        }
        
        public synchronized void removeTaxAmount(CustomerOrderTax tax) {
            if (taxes.remove(tax) != null) {
                updated = true;
            }
        }
        
        public synchronized void removeAllTaxAmounts() {
            if (taxes.size() > 0) {
                taxes.clear();
                updated = true;
            }
        }
        
        public Long getTaxAmount(CustomerOrderTax tax) {
            return taxes.get(tax);
        }
        
        public boolean containsTaxAmount(CustomerOrderTax tax) {
            return taxes.containsKey(tax);
        }

        public int getTaxAmountCount() {
            return taxes.size();
        }

        public Set<CustomerOrderTax> getTaxAmounts() {
            return taxes.keySet();
        }
        
        /**
         * A null amount removes the cash entry instead of storing null; the credit variant does
         * the same.
         */
        public synchronized void addTaxAmountCash(CustomerOrderTax tax, Long amount) {
            if (tax != null) {
                if (amount == null) {
                    removeTaxAmountCash(tax);
                } else {
                    taxesCash.put(tax, amount);
                    updated = true;
                }
            }
        }
        
        public synchronized void removeTaxAmountCash(CustomerOrderTax tax) {
            if (taxesCash.remove(tax) != null) {
                updated = true;
            }
        }
        
        public synchronized void removeAllTaxAmountsCash() {
            if (taxesCash.size() > 0) {
                taxesCash.clear();
                updated = true;
            }
        }
        
        public Long getTaxAmountCash(CustomerOrderTax tax) {
            return taxesCash.get(tax);
        }
        
        public boolean containsTaxAmountCash(CustomerOrderTax tax) {
            return taxesCash.containsKey(tax);
        }

        public int getTaxAmountCashCount() {
            return taxesCash.size();
        }

        public Set<CustomerOrderTax> getTaxAmountsCash() {
            return taxesCash.keySet();
        }
        
        public synchronized void addTaxAmountCredit(CustomerOrderTax tax, Long amount) {
            if (tax != null) {
                if (amount == null) {
                    removeTaxAmountCredit(tax);
                } else {
                    taxesCredit.put(tax, amount);
                    updated = true;
                }
            }
        }
        
        public synchronized void removeTaxAmountCredit(CustomerOrderTax tax) {
            if (taxesCredit.remove(tax) != null) {
                updated = true;
            }
        }
        
        public synchronized void removeAllTaxAmountsCredit() {
            if (taxesCredit.size() > 0) {
                taxesCredit.clear();
                updated = true;
            }
        }
        
        public Long getTaxAmountCredit(CustomerOrderTax tax) {
            return taxesCredit.get(tax);
        }
        
        public boolean containsTaxAmountCredit(CustomerOrderTax tax) {
            return taxesCredit.containsKey(tax);
        }

        public int getTaxAmountCreditCount() {
            return taxesCredit.size();
        }

        public Set<CustomerOrderTax> getTaxAmountsCredit() {
            return taxesCredit.keySet();
        }

        /**
         * Matches another entry whose preparation is equal, if this object is an instance of obj's
         * class; charges and taxes are ignored. Vector.remove(Object), used by Selection, compares
         * with this method.
         */
        @Override
        public boolean equals(Object obj) {
            return obj != null && obj.getClass().isInstance(this) && ((PreparationCharge)obj).getPreparation().equals(preparation);
        }
        
        public void switchPricing(Store store, boolean isCredit) {
            if (Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE")) {
                switchPricing(isCredit);
            }
        }

        /**
         * Same switch as the selection's: the charge falls back to its current value when the
         * chosen dual charge is null, and the active taxes become a copy of the chosen dual map.
         */
        protected void switchPricing(boolean isCredit) {
            if (isCredit) {
                setCharge(chargeCredit == null ? charge : chargeCredit);
            } else {
                setCharge(chargeCash == null ? charge : chargeCash);
            }

            removeAllTaxAmounts();
            taxes.putAll(isCredit ? taxesCredit : taxesCash);
            if (!taxes.isEmpty()) {
                updated = true;
            }
            setPaidCredit(isCredit);
        }
    }
        
    /**
     * Holds a snapshot of the recipe or ingredient when added
     */
    public static class Change extends SerializableAdapter {
        /**
         * type starts as CHANGE_NONE and quantity as 1 for the no-argument constructor, before
         * read fills them.
         */
        protected int type = CHANGE_NONE;
        protected int quantity = 1;
        protected long charge = 0;
        protected Long chargeCash = null;
        protected Long chargeCredit = null;
        protected Boolean paidCredit = null;
        protected final TreeMap<CustomerOrderTax, Long> taxes = new TreeMap<CustomerOrderTax, Long>();
        protected final TreeMap<CustomerOrderTax, Long> taxesCash = new TreeMap<CustomerOrderTax, Long>();
        protected final TreeMap<CustomerOrderTax, Long> taxesCredit = new TreeMap<CustomerOrderTax, Long>();
        /**
         * Set by Selection.written(); isNew returns its negation, so a change counts as new until
         * its selection has been written once.
         */
        protected boolean serialized = false;

        protected Recipe recipe = null;
        /**
         * The ingredient identifies the change: equals and Selection.getChange match on it. The
         * recipe is the one the ingredient came from, either the selection's own or a
         * single-ingredient recipe for an addition.
         */
        protected Ingredient ingredient = null;

        public Change(Ingredient ingredient, int type, int quantity, Recipe recipe, long charge, Long chargeCash, Long chargeCredit, Boolean paidCredit) {
            this.ingredient = ingredient;
            this.type = type;
            this.quantity = quantity;
            this.recipe = recipe;
            this.charge = charge;
            this.chargeCash = chargeCash;
            this.chargeCredit = chargeCredit;
            this.paidCredit = paidCredit;
        }

        protected Change() {
            super();
        }
        
        /**
         * Reads type, quantity and charges through the setters and resolves recipe and ingredient
         * by id when present. Tax names are resolved through the order under customerOrder, which
         * Selection.read supplies, and stale taxes are detected by id.
         */
        @Override
        public void read(MappingFactory factory, Map map) throws Exception {
            super.read(factory, map);
            setType(factory.getInteger(map, "type"));
            setQuantity(factory.getInteger(map, "quantity"));
            setCharge(factory.getLong(map, "charge"));
            setChargeCash(factory.getLong(map, "chargeCash"));
            setChargeCredit(factory.getLong(map, "chargeCredit"));
            setPaidCredit(factory.getBoolean(map, "paidCredit", null));
            if (map.get("recipe") != null) {
                this.recipe = factory.get(Recipe.class, factory.getLong(map, "recipe").longValue(), factory.getString(map, "@url"));
            }
            if (map.get("ingredient") != null) {
                this.ingredient = factory.get(Ingredient.class, factory.getLong(map, "ingredient").longValue(), factory.getString(map, "@url"));
            }
            
            if (map.get("taxes") != null) {
                ArrayList<Long> taxIds = new ArrayList<Long>();
                ArrayList<CustomerOrderTax> del = new ArrayList<CustomerOrderTax>();
                Map m = (Map)map.get("taxes");
                Iterator<Entry> it = m.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry key = it.next();
                    CustomerOrderTax tax = ((CustomerOrder)map.get("customerOrder")).getTax((String)key.getKey());
                    addTaxAmount(tax, Long.parseLong((String)key.getValue()));
                    taxIds.add(tax.getId());
                }

                // Find the items in getTaxAmounts that are not in list
                // and remove them
                for (CustomerOrderTax tax : getTaxAmounts()) {
                    if (!taxIds.contains(tax.getId())) {
                        del.add(tax);
                    }
                }
                for (CustomerOrderTax deleteMe : del) {
                    removeTaxAmount(deleteMe);
                }
            } else {
                removeAllTaxAmounts();
            }
            
            
            if (map.get("taxesCash") != null) {
                ArrayList<Long> taxIds = new ArrayList<Long>();
                ArrayList<CustomerOrderTax> del = new ArrayList<CustomerOrderTax>();
                Map m = (Map)map.get("taxesCash");
                Iterator<Entry> it = m.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry key = it.next();
                    CustomerOrderTax tax = ((CustomerOrder)map.get("customerOrder")).getTax((String)key.getKey());
                    addTaxAmountCash(tax, Long.parseLong((String)key.getValue()));
                    taxIds.add(tax.getId());
                }

                // Find the items in getTaxAmounts that are not in list
                // and remove them
                for (CustomerOrderTax tax : getTaxAmountsCash()) {
                    if (!taxIds.contains(tax.getId())) {
                        del.add(tax);
                    }
                }
                for (CustomerOrderTax deleteMe : del) {
                    removeTaxAmountCash(deleteMe);
                }
            } else {
                removeAllTaxAmountsCash();
            }
            
            
            if (map.get("taxesCredit") != null) {
                ArrayList<Long> taxIds = new ArrayList<Long>();
                ArrayList<CustomerOrderTax> del = new ArrayList<CustomerOrderTax>();
                Map m = (Map)map.get("taxesCredit");
                Iterator<Entry> it = m.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry key = it.next();
                    CustomerOrderTax tax = ((CustomerOrder)map.get("customerOrder")).getTax((String)key.getKey());
                    addTaxAmountCredit(tax, Long.parseLong((String)key.getValue()));
                    taxIds.add(tax.getId());
                }

                // Find the items in getTaxAmounts that are not in list
                // and remove them
                for (CustomerOrderTax tax : getTaxAmountsCredit()) {
                    if (!taxIds.contains(tax.getId())) {
                        del.add(tax);
                    }
                }
                for (CustomerOrderTax deleteMe : del) {
                    removeTaxAmountCredit(deleteMe);
                }
            } else {
                removeAllTaxAmountsCredit();
            }
        }
        
        /**
         * Writes the recipe and ingredient ids only when set, and each tax map only when
         * non-empty, which read treats as clearing that map.
         */
        @Override
        public Map write(MappingFactory factory, boolean full) {
            Map map = super.write(factory, full);
            factory.put(map, "type", getType());
            factory.put(map, "quantity", getQuantity());
            factory.put(map, "charge", getCharge());
            factory.put(map, "chargeCash", getChargeCash());
            factory.put(map, "chargeCredit", getChargeCredit());
            factory.put(map, "paidCredit", getPaidCredit());
            if (getRecipe() != null) {
                factory.put(map, "recipe", getRecipe().getId());
            }
            if (getIngredient() != null) {
                factory.put(map, "ingredient", getIngredient().getId());
            }
            if (!taxes.isEmpty()) {
                Map m = new HashMap();
                map.put("taxes", m);
                Iterator<Entry<CustomerOrderTax, Long>> it = taxes.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<CustomerOrderTax, Long> e = it.next();
                    m.put(e.getKey().getName(), e.getValue().toString());
                }
            }
            if (!taxesCash.isEmpty()) {
                Map m = new HashMap();
                map.put("taxesCash", m);
                Iterator<Entry<CustomerOrderTax, Long>> it = taxesCash.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<CustomerOrderTax, Long> e = it.next();
                    m.put(e.getKey().getName(), e.getValue().toString());
                }
            }
            if (!taxesCredit.isEmpty()) {
                Map m = new HashMap();
                map.put("taxesCredit", m);
                Iterator<Entry<CustomerOrderTax, Long>> it = taxesCredit.entrySet().iterator();
                while (it.hasNext()) {
                    Entry<CustomerOrderTax, Long> e = it.next();
                    m.put(e.getKey().getName(), e.getValue().toString());
                }
            }
            return map;
        }

        @Override
        public boolean isNew() {
            return !serialized;
        }

        public int getType() {
            return type;
        }

        public int getQuantity() {
            return quantity;
        }

        public Ingredient getIngredient() {
            return ingredient;
        }

        public long getCharge() {
            return charge;
        }

        public Recipe getRecipe() {
            return recipe;
        }

        public void setType(int type) {
            this.type = type;
            updated = true;
        }

        /**
         * Accepts any value, 0 included, unlike Selection.setQuantity.
         */
        public void setQuantity(int quantity) {
            this.quantity = quantity;
            updated = true;
        }
        
        public void setCharge(long charge) {
            this.charge = charge;
            updated = true;
        }
        
        public void setChargeCash(Long chargeCash) {
            if (
                (this.chargeCash == null && chargeCash != null) ||
                (this.chargeCash != null && chargeCash == null) ||
                (this.chargeCash != null && chargeCash != null && !this.chargeCash.equals(chargeCash))
            ) {
                this.chargeCash = chargeCash;
                updated = true;
            }
        }

        public Long getChargeCash() {
            return chargeCash;
        }
        
        public void setChargeCredit(Long chargeCredit) {
            if (
                (this.chargeCredit == null && chargeCredit != null) ||
                (this.chargeCredit != null && chargeCredit == null) ||
                (this.chargeCredit != null && chargeCredit != null && !this.chargeCredit.equals(chargeCredit))
            ) {
                this.chargeCredit = chargeCredit;
                updated = true;
            }
        }

        public Long getChargeCredit() {
            return chargeCredit;
        }

        public void setPaidCredit(Boolean paidCredit) {
            if (
                (this.paidCredit == null && paidCredit != null) ||
                (this.paidCredit != null && paidCredit == null) ||
                (this.paidCredit != null && paidCredit != null && !this.paidCredit.equals(paidCredit))
            ) {
                this.paidCredit = paidCredit;
                updated = true;
            }
        }
    
        public Boolean getPaidCredit() {
            return paidCredit;
        }

        public synchronized void addTaxAmount(CustomerOrderTax tax, long amount) {
            if (tax != null) {
                taxes.put(tax, amount);
                updated = true;
            }
        }
        
        public synchronized void removeTaxAmount(CustomerOrderTax tax) {
            if (taxes.remove(tax) != null) {
                updated = true;
            }
        }
        
        public synchronized void removeAllTaxAmounts() {
            if (taxes.size() > 0) {
                taxes.clear();
                updated = true;
            }
        }
        
        public Long getTaxAmount(CustomerOrderTax tax) {
            return taxes.get(tax);
        }
        
        public boolean containsTaxAmount(CustomerOrderTax tax) {
            return taxes.containsKey(tax);
        }

        public int getTaxAmountCount() {
            return taxes.size();
        }

        public Set<CustomerOrderTax> getTaxAmounts() {
            return taxes.keySet();
        }
        
        public synchronized void addTaxAmountCash(CustomerOrderTax tax, Long amount) {
            if (tax != null) {
                if (amount == null) {
                    removeTaxAmountCash(tax);
                } else {
                    taxesCash.put(tax, amount);
                    updated = true;
                }
            }
        }
        
        public synchronized void removeTaxAmountCash(CustomerOrderTax tax) {
            if (taxesCash.remove(tax) != null) {
                updated = true;
            }
        }
        
        public synchronized void removeAllTaxAmountsCash() {
            if (taxesCash.size() > 0) {
                taxesCash.clear();
                updated = true;
            }
        }
        
        public Long getTaxAmountCash(CustomerOrderTax tax) {
            return taxesCash.get(tax);
        }
        
        public boolean containsTaxAmountCash(CustomerOrderTax tax) {
            return taxesCash.containsKey(tax);
        }

        public int getTaxAmountCashCount() {
            return taxesCash.size();
        }

        public Set<CustomerOrderTax> getTaxAmountsCash() {
            return taxesCash.keySet();
        }
        
        public synchronized void addTaxAmountCredit(CustomerOrderTax tax, Long amount) {
            if (tax != null) {
                if (amount == null) {
                    removeTaxAmountCredit(tax);
                } else {
                    taxesCredit.put(tax, amount);
                    updated = true;
                }
            }
        }
        
        public synchronized void removeTaxAmountCredit(CustomerOrderTax tax) {
            if (taxesCredit.remove(tax) != null) {
                updated = true;
            }
        }
        
        public synchronized void removeAllTaxAmountsCredit() {
            if (taxesCredit.size() > 0) {
                taxesCredit.clear();
                updated = true;
            }
        }
        
        public Long getTaxAmountCredit(CustomerOrderTax tax) {
            return taxesCredit.get(tax);
        }
        
        public boolean containsTaxAmountCredit(CustomerOrderTax tax) {
            return taxesCredit.containsKey(tax);
        }

        public int getTaxAmountCreditCount() {
            return taxesCredit.size();
        }

        public Set<CustomerOrderTax> getTaxAmountsCredit() {
            return taxesCredit.keySet();
        }

        /**
         * Changes are equal when their ingredients are equal, so Vector.remove(Object) finds the
         * entry for an ingredient whatever its type, quantity or charges.
         */
        @Override
        public boolean equals(Object obj) {
            return obj != null && obj.getClass().isInstance(this) && ((Change)obj).getIngredient().equals(ingredient);
        }
        
        public void switchPricing(Store store, boolean isCredit) {
            if (Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE")) {
                switchPricing(isCredit);
            }
        }

        /**
         * Same dual-price switch as in PreparationCharge, applied to the change's charge and tax
         * maps.
         */
        protected void switchPricing(boolean isCredit) {
            if (isCredit) {
                setCharge(chargeCredit == null ? charge : chargeCredit);
            } else {
                setCharge(chargeCash == null ? charge : chargeCash);
            }

            removeAllTaxAmounts();
            taxes.putAll(isCredit ? taxesCredit : taxesCash);
            if (!taxes.isEmpty()) {
                updated = true;
            }
            setPaidCredit(isCredit);
        }
    }
}
