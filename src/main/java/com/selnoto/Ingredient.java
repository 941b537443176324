/*
 * Models an inventory item that tracks an on-hand quantity, a nominal measurement and a par level,
 * all kept on one measurement type, and that may be built from other items as components with
 * quantities. read and write convert it to and from a map through a MappingFactory, and read
 * reconciles the component list with the incoming data. Quantity changes made through the
 * notifying increment and decrement and through setAvailable are reported to registered
 * InventoryChangeListeners with the old and new values. Each registered component makes this item
 * a delete veto listener on that component's serializer, so a component cannot be deleted while an
 * enabled item still uses it; the written and deleted callbacks reset component state after
 * persistence.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.DeleteVetoListener;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.ordyximpl.JsonIgnore;
import com.selnoto.ordyximpl.JsonInclude;
import com.selnoto.ordyximpl.JsonProperty;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;
import com.selnoto.util.Measurement;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Represents an Ingredient/Component object in the database.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Ingredient extends SerializableAdapter implements DeleteVetoListener {

    /**
     * Category codes stored in type. Zero is unknown and the named categories run from -10 down to
     * -19; getLabel turns each one into a localized name.
     */
    public static final int TYPE_UNKNOWN		= 0;
    public static final int TYPE_SEAFOOD    = -10;
    public static final int TYPE_MEAT_POULTRY	= -11;
    public static final int TYPE_PRODUCE	    = -12;
    public static final int TYPE_DAIRY		= -13;
    public static final int TYPE_DRY_GOODS	= -14;
    public static final int TYPE_PAPER_GOODS	= -15;
    public static final int TYPE_BEER		= -16;
    public static final int TYPE_WINE		= -17;
    public static final int TYPE_LIQUOR		= -18;
    public static final int TYPE_BAKED_GOODS	= -19;

    /**
     * On-hand quantity. While it is null, increment and decrement leave it unchanged and fire no
     * event.
     */
    protected Measurement available;
    protected Measurement measurement;
    protected Date reconciledOn;
    protected User reconciledBy;
    protected Measurement parLevel;
    /**
     * Components of this item, each pairing another Ingredient with a quantity; both add methods
     * keep at most one entry per component.
     */
    protected Vector<SubIngredient> ingredients = new Vector<SubIngredient>();
    protected long type = TYPE_UNKNOWN;
    protected int shelfLife = 0;
    protected long cost = 0;
    protected boolean monitored = false;
    protected boolean tracked = false;
    protected String upc = null;
    protected int yield = 100;
    /**
     * Optional overrides for name; while null, the matching getter falls back to name.
     */
    protected String announcerName = null;
    protected String oloName = null;
    /**
     * Components dropped since the last written event for this item; written clears it.
     */
    protected Vector<Ingredient> removedIngredients = new Vector<Ingredient>();

    @Override
    public void read(final MappingFactory factory, final Map m) throws Exception {
        // Scalar fields are copied first. Each measurement map is turned into a Measurement
        // through the factory, and an absent key resets that measurement to null.
        super.read(factory, m);
        setAnnouncerName((String)m.get("announcerName"));
        setOloName((String)m.get("oloName"));
        setType(factory.getLong(m, "type"));
        setShelfLife(factory.getInteger(m, "shelfLife"));
        setCost(factory.getLong(m, "cost"));
        setMonitored(factory.getBoolean(m, "monitored"));
        setTracked(factory.getBoolean(m, "tracked"));
        setUPC((String)m.get("upc"));
        if (m.get("measurement") != null) {
            setMeasurement(factory.create(Measurement.class, (Map)m.get("measurement")));
        } else {
            setMeasurement(null);
        }
        if (m.get("available") != null) {
            setAvailable(factory.create(Measurement.class, (Map)m.get("available")));
        } else {
            setAvailable(null);
        }
        if (m.get("parLevel") != null) {
            setParLevel(factory.create(Measurement.class, (Map)m.get("parLevel")));
        } else {
            setParLevel(null);
        }
        // reconciledOn and reconciledBy are only overwritten when present, so a map without them
        // keeps the current values.
        if (m.get("reconciledOn") != null) {
            setReconciledOn(factory.getDate(m, "reconciledOn"));
        }
        if (m.get("reconciledBy") != null) {
            setReconciledBy(factory.get(User.class, factory.getLong(m, "reconciledBy"), factory.getString(m, "@url")));
        }
        setYield(factory.getInteger(m, "yield"));

        // Collects the ids of the components present in the incoming map, so the second pass below
        // can drop the held components that are no longer listed.
        ArrayList l = new ArrayList();
        final List subm = (m.get("ingredients") == null)? new ArrayList() : (List)m.get("ingredients");
        Iterator it = subm.iterator();
        while(it.hasNext()) {
            final Map m2 = (Map)it.next();
            Ingredient subIngredient = factory.get(Ingredient.class, factory.getLong(m2, "ingredient"), factory.getString(m, "@url"));
            final SubIngredient si = getSubIngredient(subIngredient);
            // The parent's @url is copied into each component map so SubIngredient.read resolves
            // its ingredient against the same source.
            factory.put(m2, "@url", factory.getString(m, "@url"));
            // A component already held is updated in place. A new one gets its parent set before
            // reading and is added through add, which registers this item as a veto listener.
            if (si == null) {
                final Ingredient.SubIngredient si2 = new Ingredient.SubIngredient();
                si2.setParent(this);
                si2.read(factory, m2);
                add(si2);
            } else {
                si.read(factory, m2);
            }
            l.add(subIngredient.getId());
        }

        // Any held component whose id was not in the incoming list is removed. Removals are
        // gathered first because removing from ingredients while iterating it would break the
        // iterator. Example: held ids 5 and 7 with only 7 incoming removes 5 and records it in
        // removedIngredients.
        Iterator<SubIngredient> i = ingredients.iterator();
        ArrayList<Ingredient> remove = new ArrayList<Ingredient>();
        while(i.hasNext()) {
            final SubIngredient si = (SubIngredient)i.next();
            if (!l.contains(si.getIngredient().getId())) {
                remove.add(si.getIngredient());
            }
        }
        for(int r=0; r<remove.size(); r++) {
            final Ingredient ingredient = (Ingredient)remove.get(r);
            remove(ingredient);
        }

    }

    @Override
    public Map write(final MappingFactory factory, boolean simpleMode) {
        // Mirrors read key for key. reconciledOn and reconciledBy are written only when set, and
        // the ingredients key is left out when there are no components, which read treats as an
        // empty list.
        final Map m = super.write(factory, simpleMode);
        factory.put(m, "announcerName", getAnnouncerName());
        factory.put(m, "oloName", getOloName());
        factory.put(m, "type", getType());
        factory.put(m, "shelfLife", getShelfLife());
        factory.put(m, "cost", getCost());
        factory.put(m, "monitored", isMonitored());
        factory.put(m, "tracked", isTracked());
        factory.put(m, "upc", getUPC());
        m.put("measurement", getMeasurement().write(factory, simpleMode));
        m.put("available", getAvailable().write(factory, simpleMode));
        m.put("parLevel", getParLevel().write(factory, simpleMode));
        if (getReconciledOn() != null)  {
            factory.put(m, "reconciledOn", getReconciledOn());
        }
        if (getReconciledBy() != null)  {
            factory.put(m, "reconciledBy", getReconciledBy().getId());
        }
        factory.put(m, "yield", getYield());
        if (!ingredients.isEmpty()) {
            final List l = new ArrayList();
            m.put("ingredients", l);
            Iterator i = ingredients.iterator();
            while(i.hasNext()) {
                SubIngredient si = (SubIngredient)i.next();
                l.add(si.write(factory, simpleMode));
            }
        }
        return m;
    }

    /**
     * Raw Vector of InventoryChangeListener; addInventoryChangeListener skips null and duplicate
     * entries.
     */
    protected Vector inventoryChangeListeners = new Vector();

    public void addInventoryChangeListener(final InventoryChangeListener inventoryChangeListener)  {
        if (inventoryChangeListener != null && !inventoryChangeListeners.contains(inventoryChangeListener))   {
            this.inventoryChangeListeners.addElement(inventoryChangeListener);
        }
    }

    public void removeInventoryChangeListener(final InventoryChangeListener inventoryChangeListener) {
        this.inventoryChangeListeners.remove(inventoryChangeListener);
    }

    /**
     *
     * Notifies the listeners that the inventory of this ingredient is changing
     *
     * @param event the change passed to each listener
     */
    protected synchronized void fireChanging(final InventoryChangeEvent event) {
        // Listeners are called on a copy, so a listener can add or remove listeners during change
        // without disturbing the loop. A listener exception propagates to the caller and the
        // remaining listeners are skipped.
        if (!inventoryChangeListeners.isEmpty()) {
            Vector v = new Vector(inventoryChangeListeners);
            Enumeration e = v.elements();
            while(e.hasMoreElements())  {
                ((InventoryChangeListener)e.nextElement()).change(event);
            }
        }
    }

    /**
     * Returns the type of the first non-null of measurement, available and parLevel, in that
     * order, or 0 when all three are null.
     */
    public int getMeasurementType() {
        int type = 0;
        if (measurement != null) {
            type = measurement.getType();
        } else if (available != null) {
            type = available.getType();
        } else if (parLevel != null) {
            type = parLevel.getType();
        }
        return type;
    }
    
    @JsonIgnore
    public void setTracked(boolean tracked) {
        // Like most plain setters here, it also sets updated so the object counts as changed.
        this.tracked = tracked;
        updated = true;
    }

    @JsonIgnore
    public boolean isTracked() {
        return tracked;
    }
    
    @JsonIgnore
    public void setMonitored(boolean monitored) {
        this.monitored = monitored;
        updated = true;
    }

    @JsonIgnore
    public boolean isMonitored() {
        return monitored;
    }


    @JsonIgnore
    public void setType(long type) {
        this.type = type;
        updated = true;
    }

    @JsonIgnore
    public long getType() {
        return type;
    }
    @JsonIgnore
    public void setCost(long cost) {
        this.cost = cost;
        updated = true;
    }

    @JsonIgnore
    public long getCost() {
        return cost;
    }

    /**
     * Adds q to available after converting q into available's unit, without notifying listeners.
     * Example: available 10 and q worth 2.5 in that unit gives 12.5. It throws when q's
     * measurement type differs.
     */
    public synchronized void increment(final Measurement q) {
        if (available != null) {
            if (available.getType() != q.getType()) {
                throw new RuntimeException(Selnoto.getResourceBundle().getString("INGRED_MEASUREM_TYPE_USAGE_NO_MATCH"));
            }

            this.available.setValue(available.doubleValue() + q.doubleValue(available.getUnit()));
            updated = true;
        }
    }

    /**
     * Same as increment but subtracts; the result is not clamped, so available can go below zero.
     */
    public synchronized void decrement(final Measurement q) {
        if (available != null) {
            if (available.getType() != q.getType()) {
                throw new RuntimeException(Selnoto.getResourceBundle().getString("INGRED_MEASUREM_TYPE_USAGE_NO_MATCH"));
            }

            this.available.setValue(available.doubleValue() - q.doubleValue(available.getUnit()));
            updated = true;
        }
    }

    /**
     *
     * Increments the quantity of the ingredient and notifies change listeners.
     *
     * @param q the quantity to add
     * @param user the user performing the increment
     * @param reason the reason it is being incremented REASON_PO, REASON_USAGE, etc
     * @param description the description of this change
     * @param connection connection passed on to the change listeners
     */
    public synchronized void increment(final Measurement q, final User user, final long reason, final String description, final Object connection) throws Exception {
        if (available != null) {
            if (available.getType() != q.getType()) {
                throw new RuntimeException(Selnoto.getResourceBundle().getString("INGRED_MEASUREM_TYPE_USAGE_NO_MATCH"));
            }

            // available is changed in place, so the old value must be cloned first; otherwise the
            // event's old and new values would be the same object showing the new amount.
            final Measurement oldValue = (Measurement)available.clone();
            available.setValue(available.doubleValue() + q.doubleValue(available.getUnit()));
            // Listeners run after available has changed but before updated is set, so a listener
            // exception leaves the new quantity in place with updated untouched.
            fireChanging(new InventoryChangeEvent(this, user, reason, description, oldValue, available, connection));
            updated = true;
        }
    }

    /**
     * Mirrors the notifying increment with the amount subtracted; the same clone and listener
     * order apply.
     */
    public synchronized void decrement(final Measurement q, final User user, final long reason, final String description, final Object connection) throws Exception {
        if (available != null) {
            if (available.getType() != q.getType()) {
                throw new RuntimeException(Selnoto.getResourceBundle().getString("INGRED_MEASUREM_TYPE_USAGE_NO_MATCH"));
            }

            final Measurement oldValue = (Measurement)available.clone();
            available.setValue(available.doubleValue() - q.doubleValue(available.getUnit()));
            fireChanging(new InventoryChangeEvent(this, user, reason, description, oldValue, available, connection));
            updated = true;
        }
    }

    @JsonIgnore
    public void setReconciledOn(Date reconciledOn) {
        this.reconciledOn = reconciledOn;
        updated = true;
    }

    @JsonIgnore
    public Date getReconciledOn() {
        return reconciledOn;
    }

    @JsonIgnore
    public void setReconciledBy(User reconciledBy) {
        this.reconciledBy = reconciledBy;
        updated = true;
    }

    @JsonIgnore
    public User getReconciledBy() {
        return reconciledBy;
    }

    @JsonIgnore
    public void setYield(int yield) {
        this.yield = yield;
        updated = true;
    }

    @JsonIgnore
    public int getYield() {
        return yield;
    }

    @JsonProperty
    public String getAnnouncerName() {
        // Falls back to name while no override is stored; getAnnouncerNameValue returns the raw
        // override, which may be null.
        return announcerName == null ? name : announcerName;
    }

    @JsonIgnore
    public String getAnnouncerNameValue() {
        return announcerName;
    }

    @JsonProperty
    public void setAnnouncerName(String announcerName) {
        // Empty values and values equal to the current name are stored as null so the getter keeps
        // following name. Example: with name Tomato, setting Tomato stores null, and renaming the
        // item to Roma then yields Roma. Unlike the other setters it does not set updated.
        if (announcerName == null || announcerName.length() == 0 || (name != null && name.equals(announcerName))) {
            this.announcerName = null;
        } else {
            this.announcerName = announcerName;
        }
    }

    @JsonProperty
    public String getOloName() {
        return oloName == null ? name : oloName;
    }

    @JsonIgnore
    public String getOloNameValue() {
        return oloName;
    }

    @JsonProperty
    public void setOloName(String oloName) {
        // Same normalization as setAnnouncerName, and it likewise leaves updated unchanged.
        if (oloName == null || oloName.length() == 0 || (name != null && name.equals(oloName))) {
            this.oloName = null;
        } else {
            this.oloName = oloName;
        }
    }

    @JsonIgnore
    public void setMeasurement(Measurement measurement) throws Exception {
        // Rejects a measurement whose type differs from a non-null available or parLevel.
        // setAvailable and setParLevel make the same check, which keeps all three on one type.
        if ((available != null && available.getType() != measurement.getType()) ||
            (parLevel  != null && parLevel.getType()  != measurement.getType())) {
            throw new Exception(Selnoto.getResourceBundle().getString("INGRED_MEASUREM_TYPES_MUST_BE_SAME"));
        }

        this.measurement = measurement;
        updated = true;
    }

    @JsonIgnore
    public Measurement getMeasurement() {
        return measurement;
    }

    @JsonIgnore
    public void setAvailable(Measurement available) throws Exception {
        // Goes through the notifying overload with no user or connection, so listeners still
        // receive an adjustment event.
        setAvailable(available, null, null);
    }
    /**
     *
     * Sets the available quantity of the ingredient and notifies change listeners.
     *
     * @param available the new available quantity
     * @param user the user performing the change
     * @param connection connection passed on to the change listeners
     */
    public void setAvailable(Measurement available, final User user, final Object connection) throws Exception {
        if ((measurement   != null && measurement.getType()   != available.getType()) ||
           (parLevel    != null && parLevel.getType()    != available.getType())) {
            throw new Exception(Selnoto.getResourceBundle().getString("INGRED_MEASUREM_TYPES_MUST_BE_SAME"));
        }

        // The event fires before the field is replaced, so its old value is the previous available
        // (possibly null) and listeners see the change before it is stored. It carries
        // REASON_ADJUSTMENT and an empty description.
        fireChanging(new InventoryChangeEvent(this, user, InventoryChangeEvent.REASON_ADJUSTMENT, "", this.available, available, connection));
        this.available = available;
        updated = true;
    }

    @JsonIgnore
    public Measurement getAvailable() {
        return available;
    }

    @JsonIgnore
    public void setParLevel(Measurement parLevel) throws Exception {
        if ((measurement   != null && measurement.getType()   != parLevel.getType()) ||
           (available != null && available.getType() != parLevel.getType())) {
            throw new Exception(Selnoto.getResourceBundle().getString("INGRED_MEASUREM_TYPES_MUST_BE_SAME"));
        }

        this.parLevel = parLevel;
        updated = true;
    }

    @JsonIgnore
    public Measurement getParLevel() {
        return parLevel;
    }

    @JsonIgnore
    public void setUPC(String upc) {
        this.upc = upc;
        updated = true;
    }

    @JsonIgnore
    public String getUPC() {
        return upc;
    }

    @JsonIgnore
    public void setShelfLife(int shelfLife) {
        this.shelfLife = shelfLife;
        updated = true;
    }

    @JsonIgnore
    public int getShelfLife() {
        return shelfLife;
    }

    /**
     * Localized label for a category code, using the default bundle.
     */
    public static String getLabel(final int type) {
        return getLabel(type, ResourceBundle.getInstance());

    }

    public static String getLabel(final int type, final String locale) {
        return getLabel(type, ResourceBundle.getInstance(locale));
    }

    private static String getLabel(final int type, final ResourceBundle resources) {
        // Codes other than the TYPE constants keep the generic UNKNOWN label, while TYPE_UNKNOWN
        // has its own INGRED_UNKNOWN key.
        String label = resources.getString("UNKNOWN");
        switch (type) {
            case Ingredient.TYPE_UNKNOWN:
                label = resources.getString("INGRED_UNKNOWN");
                break;
            case Ingredient.TYPE_BAKED_GOODS:
                label = resources.getString("INGRED_BAKED_GOODS");
                break;
            case Ingredient.TYPE_BEER:
                label = resources.getString("INGRED_BEER");
                break;
            case Ingredient.TYPE_DAIRY:
                label = resources.getString("INGRED_DAIRY");
                break;
            case Ingredient.TYPE_DRY_GOODS:
                label = resources.getString("INGRED_DRY_GOODS");
                break;
            case Ingredient.TYPE_LIQUOR:
                label = resources.getString("INGRED_LIQUOR");
                break;
            case Ingredient.TYPE_MEAT_POULTRY:
                label = resources.getString("INGRED_MEAT_POULTRY");
                break;
            case Ingredient.TYPE_PAPER_GOODS:
                label = resources.getString("INGRED_PAPER_GOODS");
                break;
            case Ingredient.TYPE_PRODUCE:
                label = resources.getString("INGRED_PRODUCE");
                break;
            case Ingredient.TYPE_SEAFOOD:
                label = resources.getString("INGRED_SEAFOOD");
                break;
            case Ingredient.TYPE_WINE:
                label = resources.getString("INGRED_WINE");
                break;
        }
        return label;
    }

    /**
     * Once this item itself is serialized, each component entry is marked serialized so isNew
     * turns false, and the removal record starts over.
     */
    public void written(EventObject event) {
        super.written(event);
        if (event.getSource() == this) {
            //Just serialized mark subingredients as serialized too.
            Iterator<SubIngredient> i = ingredients.iterator();
            while(i.hasNext()) {
                SubIngredient si = (SubIngredient)i.next();
                si.serialized = true;
            }
            removedIngredients.removeAllElements();
        }
    }

    public void deleted(EventObject event) {
        if (event.getSource() == this) {
            // A Date in the event data marks a disable: the item keeps its id and records that
            // date as both disabled and dateUpdated.
            if (event.getData() != null && event.getData() instanceof Date) {
                disabled = (Date)event.getData();
                dateUpdated = (Date)event.getData();
            } else {
                //They just deleted it, mark me as new
                dateUpdated = dateCreated = new Date();
                id = -1;

                //Deleted mark sub ingredients as new
                Iterator<SubIngredient> i = ingredients.iterator();
                while(i.hasNext()) {
                    SubIngredient si = (SubIngredient)i.next();
                    si.serialized = false;
                    si.ingredient.getSerializer().removeDeleteVetoListener(this);
                }
            }
            // In both cases the object is treated as unchanged afterwards.
            updated = false;
        }
    }

    public void deleting(EventObject event) throws DeleteVetoException {
        Object source = event.getSource();
        // Vetoes deletion of any ingredient that is a direct component of this one, unless this
        // item is disabled; events whose source is not an Ingredient pass.
        if (source instanceof Ingredient && disabled == null) {
            Ingredient i = (Ingredient)source;
            if (contains(i)) {
                throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("INGREDIENT_INGRED_X_IS_PART_OF_INGREDIENT_Y",
                                    new String[] { i.getName(), getName() }));
            }
        }
    }

    /**
    *
    * Returns the date this object was last updated.
    * Ingredients get the latest update date of themselves and their components
    *
    *@return The date updated value.
    */
    @JsonProperty
    public Date getDateUpdated() {
        // Returns the latest of this item's own dateUpdated and each component's getDateUpdated,
        // which recurses through nested components. Example: own date on day 1 with components on
        // days 3 and 2 gives day 3. The one-element array holds the running maximum.
        Date[] updates = new Date[] { dateUpdated };
        Enumeration e = getIngredients();
        while(e.hasMoreElements()) {
            Ingredient i = (Ingredient)e.nextElement();
            if (updates[0].getTime() < i.getDateUpdated().getTime()) {
                updates[0] = i.getDateUpdated();
            }
        }
        return updates[0];
    }

    @JsonIgnore
    public Enumeration getRemovedIngredients() {
        return removedIngredients.elements();
    }

    /**
     * Quantity of component i in this item, or null when i is not a component.
     */
    public Measurement getQuantity(final Ingredient i) {
        SubIngredient si = getSubIngredient(i);
        return (si == null)? null : si.getQuantity();
    }

    /**
     * True when i is not a component, or when its entry has not been marked serialized since it
     * was added or since a delete.
     */
    public boolean isNew(final Ingredient i) {
        SubIngredient si = getSubIngredient(i);
        return si == null || si.isNew();
    }

    /**
     * Ignores null and components already present, so an existing quantity is not replaced here; a
     * new entry registers this item as a delete veto listener on the component.
     */
    public synchronized void add(final Ingredient i, final Measurement qty) {
        if (i != null && !contains(i)) {
            SubIngredient si = new SubIngredient(i, qty);
            ingredients.addElement(si);

            i.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Replaces any entry for the same component. The old entry is removed first, which also
     * records the component in removedIngredients; the new entry is then appended and registered.
     */
    public synchronized void add(final SubIngredient si) {
        if (si != null) {
            remove(si.getIngredient());
        }
        ingredients.addElement(si);
        si.getIngredient().getSerializer().addDeleteVetoListener(this);
        updated = true;
    }

    /**
     * Acts only when i is a component: it unregisters the veto listener and records i in
     * removedIngredients until the next written event for this item.
     */
    public synchronized void remove(final Ingredient i) {
        SubIngredient si = getSubIngredient(i);
        if (si != null && ingredients.removeElement(si)) {
            i.getSerializer().removeDeleteVetoListener(this);
            removedIngredients.addElement(i);
            updated = true;
        }
    }

    public boolean contains(final Ingredient i) {
        return getSubIngredient(i) != null;
    }

    @JsonIgnore
    public Enumeration getIngredients() {
        // Returns a snapshot of the component Ingredient objects, not their SubIngredient entries,
        // so later changes to the list do not affect the enumeration.
        Vector v = new Vector(ingredients.size());
        Iterator<SubIngredient> i = ingredients.iterator();
        while(i.hasNext()) {
            SubIngredient si = (SubIngredient)i.next();
            v.addElement(si.getIngredient());
        }
        return v.elements();
    }

    @JsonIgnore
    public int getIngredientCount() {
        return ingredients.size();
    }

    /**
     * Linear search that matches components by Ingredient.equals and returns null when none match.
     */
    public SubIngredient getSubIngredient(final Ingredient i) {
        SubIngredient si = null;
        Iterator<SubIngredient> it = ingredients.iterator();
        while(it.hasNext()) {
            si = (SubIngredient)it.next();
            if (si.getIngredient().equals(i)) {
                return si;
            }
        }
        return null;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public class SubIngredient extends SerializableAdapter implements Cloneable {

        protected Ingredient ingredient = null;
        protected Measurement quantity = null;
        /**
         * Set by written and setSerialized and cleared by deleted; isNew reports its negation.
         */
        protected boolean serialized = false;
        /**
         * Leaves parent unset; read in the enclosing class calls setParent before reading into it.
         */
        public SubIngredient() {
        }

        public SubIngredient(final Ingredient ingredient, final Measurement quantity) {
            this.ingredient = ingredient;
            this.quantity = quantity;
            this.parent = Ingredient.this;
        }

        @Override
        public void read(final MappingFactory factory, final Map m) throws Exception {
            super.read(factory, m);
            // The component is looked up by its id with the @url that the enclosing read copied
            // into this map.
            ingredient = factory.get(Ingredient.class, factory.getLong(m, "ingredient"), factory.getString(m, "@url"));
            quantity = factory.create(Measurement.class, (Map)m.get("quantity"));
        }

        @Override
        public Map write(final MappingFactory factory, final boolean simpleMode) {
            final Map m = super.write(factory, simpleMode);
            factory.put(m, "ingredient", ingredient.getId());
            m.put("quantity", getQuantity().write(factory, simpleMode));
            return m;
        }


        @JsonIgnore
        public boolean isNew() {
            return !serialized;
        }

        @JsonIgnore
        public void setSerialized(boolean serialized) {
            this.serialized = serialized;
        }

        @JsonProperty
        public Ingredient getIngredient() {
            return ingredient;
        }

        @JsonIgnore
        public void setQuantity(final Measurement quantity) {
            // Marks the entry changed; setSerialized, by contrast, leaves updated alone.
            updated = true;
            this.quantity = quantity;
        }

        @JsonIgnore
        public Measurement getQuantity() {
            return quantity;
        }

        /**
             *
             * @param object
             * @return true if the two are equal
             */
        public boolean equals(final Object object) {
            // Two entries are equal when they name equal components and have equal parents. The
            // class test passes when this is an instance of the other object's class.
            if (object != null && object.getClass().isInstance(this)) {
                SubIngredient si = (SubIngredient)object;
                return si.getIngredient().equals(ingredient) && si.getParent().equals(Ingredient.this);
            }
            return false;
        }

    }

}
