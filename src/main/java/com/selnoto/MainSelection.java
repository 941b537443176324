package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.MappingFactory;
import com.selnoto.db.SerializableAdapter;
import com.selnoto.rule.SelectionChargeRule;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;
import com.selnoto.util.Filter;
import com.selnoto.util.RoundingUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A main item on an order that owns its side selections (each wrapped in a Side), its default side
 * recipes and two lists of tax exemptions. Hold, seat, course, multiplier, order and pricing
 * changes are passed on to the sides.
 */
public class MainSelection extends Selection {
    
    /**
     * Filter translates to "pass the side selections that have not been deleted".
     */
    public static final Filter<Side> ACTIVE_SIDE_SELECTIONS = new Filter<Side>() {
        // Used by getActiveSides; everything that charges, taxes or counts sides works only on the
        // sides that pass here.
        @Override
        public boolean passes(final Side side) {
            return ! side.getSelection().isDeleted();
        }
    };

    /**
     * Filter translates to "pass the side selections that Have been deleted".
     */
    public static final Filter<Side> DELETED_SIDE_SELECTIONS = new Filter<Side>() {
        @Override
        public boolean passes(final Side side) {
            return side.getSelection().isDeleted();
        }
    };

    protected final Vector<Recipe>               defaultSides        = new Vector<Recipe>();
    protected final Vector<Side>                 sides               = new Vector<Side>();
    protected final Vector<CustomerOrderTax>     exemptions          = new Vector<CustomerOrderTax>();
    protected final Vector<CustomerOrderTax>     defaultExemptions   = new Vector<CustomerOrderTax>();
    protected final Vector<Side>                 removedSides        = new Vector<Side>();
    protected       String                       message             = null;
    protected       User                         changedBy           = null;
    
    /**
     * Constructs a MainSelection with the given <code>CustomerOrder</code> it belongs to.
     * 
     * @param order the <code>CustomerOrder</code> this MainSelection belongs to
     */
    public MainSelection(final CustomerOrder order) {
        super(order);
    }

    /**
     * Sets this MainSelection's characteristics using this selection's record map.
     *
     * @param factory       created from the MappingFactory.
     * @param map           from the record set.
     * @throws Exception    in case of a read error.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void read(final MappingFactory factory, final Map map) throws Exception {
       // Each list below is synced in two passes: everything named in the map is added first, then
       // anything held here but not named is removed. A missing key clears the list, which matches
       // write, since write leaves out empty lists.
       super.read(factory, map);
        
       if(map.get("changedBy") != null){
            setChangedBy(factory.get(User.class, factory.getLong(map, "changedBy"), factory.getString(map, "@url")));
        }        
        
        if (map.get("defaultSides") != null) {
            final ArrayList<Long> ids = new ArrayList<Long>();
            for(final String id : (ArrayList<String>)map.get("defaultSides")) {
                // The add is skipped for a Recipe already present, so a repeated id in the map
                // does not create a duplicate.
                addDefaultSide(factory.get(Recipe.class, Long.parseLong(id), factory.getString(map, "@url")));
                ids.add(Long.parseLong(id));
            }
            final ArrayList<Recipe> deleteSides = new ArrayList<Recipe>();
            final Enumeration<Recipe> defaultSidesEnum = getDefaultSides();
            while (defaultSidesEnum.hasMoreElements()) {
                final Recipe defaultSide = defaultSidesEnum.nextElement();
                if(!ids.contains(defaultSide.getId())) {
                    deleteSides.add(defaultSide);
                }
            }
            for (final Recipe recipe : deleteSides) {
                removeDefaultSide(recipe);
            }
        } else {
            removeAllDefaultSides();
        }
        
        final ArrayList<String> remoteIds = new ArrayList<String>();
        // Sides are matched by remote id, not by database id. A missing "sides" key is treated as
        // an empty list, so every current side is removed below.
        final List<Map> selections = map.get("sides") == null ? new ArrayList<Map>() 
                                                              : (List<Map>)map.get("sides");
        final ArrayList<Side> deleteSides = new ArrayList<Side>();
        for (final Map m : selections) {
            final Map selMap = (Map)m.get("selection");
            final String remoteId = factory.getString(selMap, "remoteId");
            Side side = getSide(remoteId);
            if (side == null) {
                // The order is put into the record before create so that the new side selection is
                // built against this order.
                selMap.put("customerOrder", getOrder());
                final SideSelection selection = factory.create(SideSelection.class, selMap);
                // add wraps the selection in a new Side and registers it. The Side is then read
                // with selectionExists = true so that it keeps this selection and does not build
                // another one from the map.
                add(selection);
                side = getSide(selection);
                side.read(factory, m, true);
            } else {
                side.read(factory, m);
            }
            remoteIds.add(remoteId);
        }
        
        // Removals are collected first and applied afterwards, because remove changes the sides
        // vector while this loop is going over it.
        for (final Side side : getSides()) {
            if (!remoteIds.contains(side.getSelection().getRemoteId())) {
                deleteSides.add(side);
            }
        }
        for (final Side side : deleteSides) {
            // A side with quantity above 1 only has its quantity reduced by one here. It is not
            // dropped.
            remove(side.getSelection());
        }
        
        // Exemptions must be read before default exemptions. addDefault takes a tax out of the
        // plain exemptions, and add ignores a tax that is already a default, so a name listed in
        // both ends up only in the defaults.
        if (map.get("exemptions") != null) {
            final ArrayList<String> cotNames = new ArrayList<String>();
            for(final String name : (ArrayList<String>)map.get("exemptions")) {
                // getTax may give null for a name the order does not have. add ignores null, but
                // the name is still kept in cotNames.
                add(getOrder().getTax(name));
                cotNames.add(name);
            }
            final ArrayList<CustomerOrderTax> deleteTaxes = new ArrayList<CustomerOrderTax>();
            for (Enumeration<CustomerOrderTax> taxesEnum = getExemptions(); taxesEnum.hasMoreElements();) {
                final CustomerOrderTax cot = taxesEnum.nextElement();
                if (!cotNames.contains(cot.getName())) {
                    deleteTaxes.add(cot);
                }
            }
            for (final CustomerOrderTax cot : deleteTaxes) {
                remove(cot);
            }
        } else {
            removeAllExemptions();
        }
        
        if (map.get("defaultExemptions") != null) {
            final ArrayList<String> cotNames = new ArrayList<String>();
            for(final String name : (ArrayList<String>)map.get("defaultExemptions")) {
                addDefault(getOrder().getTax(name));
                cotNames.add(name);
            }
            final ArrayList<CustomerOrderTax> deleteTaxes = new ArrayList<CustomerOrderTax>();
            for (Enumeration<CustomerOrderTax> taxesEnum = getDefaultExemptions(); taxesEnum.hasMoreElements();) {
                final CustomerOrderTax cot = taxesEnum.nextElement();
                if (!cotNames.contains(cot.getName())) {
                    deleteTaxes.add(cot);
                }
            }
            for (final CustomerOrderTax cot : deleteTaxes) {
                removeDefault(cot);
            }
        } else {
            removeAllDefaultExemptions();
        }        
    }

    /**
     * Writes this main selection's characteristics into a record map.
     *
     * @param factory  created from the MappingFactory.
     * @param network  flag passed on to the superclass and to the sides.
     * @return a record for this main selection described in a Map.
     */
    @Override
    public Map write(final MappingFactory factory, final boolean network) {
        final Map map = super.write(factory, network);
        if (getChangedBy() != null) {
            factory.put(map, "changedBy", getChangedBy().getId());
        }        
        factory.put(map, "message", getMessage());

        // Empty lists are left out on purpose. On read, a missing key means "clear this list".
        if (!defaultSides.isEmpty()) {
            final ArrayList ids = new ArrayList();
            map.put("defaultSides", ids);
            for (Recipe recipe : defaultSides) {
                ids.add(Long.toString(recipe.getId()));
            }
        }
        
        if (!sides.isEmpty()) {
            final ArrayList<Map> values = new ArrayList<Map>();
            map.put("sides", values);
            for (Side side : sides) {
                values.add(side.write(factory, network));
            }
        }
        
        if (!defaultExemptions.isEmpty()) {
            final ArrayList exemptions = new ArrayList();
            map.put("defaultExemptions", exemptions);
            for (CustomerOrderTax tax : defaultExemptions) {
                exemptions.add(tax.getName());
            }            
        }
        
        // Inside this block, the local list hides the field, so the loop below must use
        // this.exemptions.
        if (!exemptions.isEmpty()) {
            final ArrayList exemptions = new ArrayList();
            map.put("exemptions", exemptions);
            for (CustomerOrderTax tax : this.exemptions) {
                exemptions.add(tax.getName());
            }            
        }
        return map;
    }

    /**
     * Sets this main selection's order to the given order.  Notifies all of the side selections of this order's
     * new order as well.
     *
     * @param order         <code>CustomerOrder</code> who owns this selection.
     */
    @Override
    public void setOrder(final CustomerOrder order) {
        super.setOrder(order);
        // Every side follows the new order, including deleted ones. Seat, course and multiplier go
        // only to active sides.
        for (final Side side : getSides()) {
            side.getSelection().setOrder(order);
        }
    }

    /**
     * Sets the hold status of this main selection to the given status.
     *
     * @param holdBy            the hold date.
     * @param hold              true for hold, false otherwise.
     */
    @Override
    public void setHold(final Date holdBy, final boolean hold) {
        super.setHold(holdBy, hold);
        // Only placing a hold is passed on. Releasing the hold on the main leaves the sides held.
        if (hold) {
            for (final Side side : getSides()) {
                side.getSelection().setHold(holdBy, hold);                
            }
        }
    }

    /**
     * Sets the indefinite hold status of this main selection to the given status. <b>NOTE:</b> only an
     * indefinite hold is passed on to the sides.
     *
     * @param hold          true for indefinite hold, false otherwise.
     */
    @Override
    public void setIndefiniteHold(final boolean hold) {
        super.setIndefiniteHold(hold);
        if (hold) {
            for (final Side side : getSides()) {
                side.getSelection().setIndefiniteHold(hold);
            }
        }
    }

    /**
     * Sets this main selection's message to the given message.
     *
     * @param message           the message to set for this selection.
     */
    public void setMessage(final String message) {
        this.message = message;
    }

    public void setChangedBy(final User changedBy) {
        this.changedBy = changedBy;
        // A change of user marks the selection as updated, so it is written again. setMessage does
        // not do this.
        updated = true;
    }

    /**
     * Sets the seat number of this selection to the given seat number.  Notifies all of the sides' selections of the
     * main selections seat to be set as well.
     *
     * @param seat <code>int</code> seat number to set this selection and all of it's side's selections to.
     */
    @Override
    public void setSeat(final int seat) {
        super.setSeat(seat);
        // Deleted sides keep their old seat. The same applies to course and multiplier below.
        for(Side side : getActiveSides()) {
            side.getSelection().setSeat(seat);
        }
    }

    /**
     * Sets the course number of this selection to the given course number.  Notifies all of the sides' selections of the
     * main selections course to be set as well.
     *
     * @param course <code>int</code> course number to set this selection and all of it's side's selections to.
     */
    @Override
    public void setCourse(final int course) {
        super.setCourse(course);
        for(Side side : getActiveSides()) {
            side.getSelection().setCourse(course);
        }        
    }

    /**
     * Sets the multiplier value for this selection and all of this selections side's
     * selections to the given multiplier.
     *
     * @param multiplier <code>int</code> multiplier value to set this selection to.
     */
    @Override
    public void setMultiplier(final int multiplier) {
        super.setMultiplier(multiplier);
        for(Side side : getActiveSides()) {
            side.getSelection().setMultiplier(multiplier);
        }            
    }

    public String getMessage() {
        return message;
    }

    public User getChangedBy() {
        return changedBy;
    }
    
    /**
     * Clears all the pre-calculated values for this main selection and notifies all of the side selections to do so too.
     * 
     */
    @Override
    public void clearPricing() {
        super.clearPricing();
        // Cached pricing on the sides is cleared too, because the main's charge and tax are built
        // from the sides' values.
        for (final Side side : getSides()) {
            side.getSelection().clearPricing();
        }
        updated = true;
    }

    /**
     * Returns an enumeration of the sides that have been removed.
     * <p />
     * @return <code>Enumeration</code> of <code>Side</code>s that were removed.
     */
    public Enumeration getRemovedSides() {
        return removedSides.elements();
    }

    /**
     * Adds the given side to the Vector of default sides of this main selection.
     * <p>
     * <b>NOTE:</b> the vector defaultSides acts as a switch only to let to know if the desired selection {@code recipe}
     * is a default side. The side default count is kept in the class @ {@link Side}
     * @param recipe        the <code>Recipe</code> to add to the vector of default sides.
     */
    public synchronized void addDefaultSide(final Recipe recipe) {
        // Only one entry per recipe is kept. The vector marks which recipes are defaults, and Side
        // holds the counts. The delete-veto listener lets deleting() block removal of something
        // listed here.
        if(recipe != null && ! defaultSides.contains(recipe)){
            defaultSides.addElement(recipe);
            recipe.getSerializer().addDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Removes this side from the list of default sides of this main selection.
     * @param recipe
     */
    public synchronized void removeDefaultSide(final Recipe recipe){
        if(recipe != null && defaultSides.remove(recipe)){
            recipe.getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
    }

    /**
     * Removes all of the default sides from this main selection. This also removes the delete veto listeners.
     */
    protected synchronized void removeAllDefaultSides(){
        final Enumeration<Recipe> e = defaultSides.elements();
        while(e.hasMoreElements()) {
            final Recipe recipe = e.nextElement();
            recipe.getSerializer().removeDeleteVetoListener(this);
            // Set inside the loop, so the flag changes only if there was at least one default
            // side.
            updated = true;
        }
        defaultSides.removeAllElements();
    }

    /**
     * Returns the true if this main selection contains the given default side recipe; false, otherwise.
     *
     * @param recipe        the <code>Recipe</code> to look for in the vector of default sides.
     * @return <code>boolean</code> true, if the <code>Recipe</code>, recipe is present in the vector of default sides.
     */
    public boolean containsDefaultSide(final Recipe recipe){
        return defaultSides.contains(recipe);
    }       

    /**
     * Setters the number of allowed default sides on this main selection to the given side count.
     *
     * @param sideCount         the number of allowed default sides.
     */
    @Override
    public void setSideCount(final int sideCount){
        this.sideCount = sideCount;
        updated = true;
    }

    /**
     * Returns the vector of default sides of this main selection.
     *
     * @return <code>Enumeration</code> of <code>Recipe</code>s.
     */
    public Enumeration getDefaultSides(){
        return defaultSides.elements();
    }

    /**
     * Returns the number of default side recipes of this main selection.
     *
     * @return <code>int</code>the number of default side recipes.
     */
    public int getDefaultSidesCount(){
        return defaultSides.size();
    }

    public boolean contains(final PreparationGroup pg){
        final Enumeration<Preparation> preparations = pg.getPreparations();
        
        boolean contains = false;
        // Stops at the first preparation this selection contains. An empty group gives false.
        while(preparations.hasMoreElements() && !contains){
            final Preparation preparation = preparations.nextElement();                        
            contains = contains(preparation);
        }        
        return contains;
    }
    
    /**
     * Returns the side selection which contains the same recipe as the given menu item.
     *
     * @param item      the <code>SideItem</code> to check in the vector of side selections.
     * @return <code>Side</code> containing the same recipe as the menu item.
     */
    public Side getSide(final SideItem item){
        Side result = null;
        for(final Side side : getActiveSides()) {
            // Sides with no recipe are skipped. Only active sides are searched, so a deleted side
            // with the same recipe is not found.
            if (side.getSelection().getRecipe() != null && side.getSelection().getRecipe().equals(item.getRecipe())) {
                result = side;
                break;
            }
        }
        return result;
    }    

    /**
     * Returns true if one of the side selections in this main selection contains the given item's recipe; false, otherwise.
     *
     * @param item      the <code>SideItem</code> to check in the vector of side selections.
     * @return <code>boolean</code>true if this main selection contains the menu item, false otherwise.
     */
    public boolean contains(final SideItem item){
        return getSide(item) != null;
    }

    /**
     * Returns the side selection with the matching id property.
     * 
     * @param id        the Id of the desired selection
     * @return selection which contains the same Id
     */
    public Selection getSelection(final long id){
        Selection result = null;
        for(final Side side : getSides()) {
            final Selection s = side.getSelection();
            if(s.getId()==id){
                result = s;
                break;
            }
        }
        return result;
    }

    public Selection getSelection(final String remoteId){
        Selection result = null;
        for(final Side side : getSides()) {
            final Selection s = side.getSelection();
            if(s.getRemoteId().equals(remoteId)){
                result = s;
                break;
            }
        }
        return result;
    }

    public int indexOf(final String remoteId) {
        Selection result = null;
        // The index counts all sides, deleted ones included, so it matches positions in
        // getSides(), not in getActiveSides().
        int i = -1;
        for(final Side side : getSides()) {
            final Selection s = side.getSelection();
            ++i;
            if(s.getRemoteId().equals(remoteId)){
                result = s;
                break;
            }
        }
        return (result != null) ? i : -1;
    }

    public Selection getSelectionByReferenceNumber(final String referenceNumber){
        Selection result = null;
        for(final Side side:this.getSides()) {
            final Selection s = side.getSelection();
            if (s.getReferenceNumber() != null && s.getReferenceNumber().equals(referenceNumber)) {
                result = s;
                break;
            }
        }
        return result;
    }



    /** @inheritDoc */
    @Override
    public TreeSet<String> getSelectionRemoteIds(final boolean includeDeleted){
        final TreeSet<String> list = new TreeSet<String>();
        for(final Side side : getSides()) {
            final Selection selection = side.getSelection();
            list.add(selection.getRemoteId());
        }
        return list;
    }

    /** @inheritDoc */
    @Override
    public void written(final EventObject evt){
        super.written(evt);
        // Only a write of this main confirms the sides. They stop being new, and the removed sides
        // no longer need to be carried.
        if(evt.getSource().equals(this)){
            for (final Side side : getSides()) {
                side.serialized = true;
                side.setUpdated(false);
            }
            removedSides.removeAllElements();
        }
    }

    /** @inheritDoc */
    @Override
    public void deleted(final EventObject evt){
        if (evt.getSource() == this) {
            // Resources are released before the superclass handles the deletion.
            release();
        }
        super.deleted(evt);
    }

    /** @inheritDoc */
    @Override
    public void deleting(final EventObject evt) throws DeleteVetoException {
        final Object source = evt.getSource();
        super.deleting(evt);
        // Vetoes deleting an object that is still listed as a default side of this main. The
        // message names that object and this main.
        if(source instanceof Selection && defaultSides.contains(source)){
            final String[] tokens = new String[2];
            tokens[0] = ((Selection)source).getName();
            tokens[1] = getName();

            throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("MAINSEL_SELECTION_X_IS_PART_OF_MAINSEL_Y", tokens));
        }
    }

    /**
     * Releases all the attributes of the main selection and its sides selections.
     */
    @Override
    public void release() {
        free();
    }

    /**
     * Releases the main selection and its side selections.
     */
    public void free() {
        // The order matters. Default sides drop their veto listeners, and each side selection is
        // released before removeAllSides moves the sides into removedSides, which is then cleared
        // as well.
        super.release();

        removeAllDefaultSides();
        
        for (final Side side : getSides()) {
            side.getSelection().release();
        }        
        removeAllSides();
        
        removedSides.removeAllElements();
        exemptions.removeAllElements();
        defaultExemptions.removeAllElements();
    }
    
    public boolean isExempt(CustomerOrderTax tax) {
        return exemptions.contains(tax) || defaultExemptions.contains(tax);
    }

    public boolean isExemptByDefault(CustomerOrderTax tax) {
        return defaultExemptions.contains(tax);
    }

    public synchronized void add(CustomerOrderTax tax) {
        // A tax is never added here if it is already a default exemption, so it is never in both
        // lists.
        if (tax != null && ! exemptions.contains(tax) && ! defaultExemptions.contains(tax) ) {
            exemptions.addElement(tax);
            updated = true;
        }
    }

    public synchronized void addDefault(CustomerOrderTax tax) {            
        if (tax != null && ! defaultExemptions.contains(tax)) {
            defaultExemptions.addElement(tax);
            // Becoming a default takes the tax out of the plain exemptions.
            exemptions.remove(tax);
            updated = true;
        }
    }

    public synchronized void remove(CustomerOrderTax tax) {            
        if(exemptions.remove(tax)){
            updated = true;
        }
    }

    public synchronized void removeDefault(CustomerOrderTax tax) {
        if (defaultExemptions.remove(tax)) {
                updated = true;
            }
    }

    public Enumeration getExemptions() {
        return exemptions.elements();
    }

    public Enumeration getDefaultExemptions() {
        return defaultExemptions.elements();
    }

    public synchronized void removeAllExemptions() {
        exemptions.removeAllElements();
        updated = true;
    }

    public synchronized void removeAllDefaultExemptions() {
        defaultExemptions.removeAllElements();
        updated = true;
    }    
    
    /**
     * Gets the charge for each of the side selections that belong to this main selection.
     *
     * @param tax <code>CustomerOrderTax</code> used in charge calculation.
     * @return <code>long</code> for the amount of the charge for this main selection.
     */
    protected long getSidesCharge(final CustomerOrderTax tax){
        long charge = 0l;
        for(final Side side : getActiveSides()) {
            charge += side.getCharge(tax);
        }
        return charge;
    }
    
    @Override
    protected long getExtraCharge(final CustomerOrderTax tax) {
        // Sides add to the main's extra charge through Side.getCharge, which splits each side into
        // default, extra and remaining units.
        return getIngredientsCharge(tax) + getPreparationsCharge(tax) + getSidesCharge(tax);
    }    
    
    @Override
    protected long getExtraTaxAmount(final CustomerOrderTax tax) {
        long taxAmount = getIngredientsTaxAmount(tax)
            + getPreparationsTaxAmount(tax) 
            + getSidesTaxAmount(tax);
        
        // The addition tax amount counts only when the main sits inside a combo. It is scaled by
        // the multiplier and by this selection's quantity.
        if (getParent() instanceof ComboSelection) {
            final Long additionTaxAmount = getAdditionTaxAmount(tax);
            if(additionTaxAmount != null) {
                taxAmount += quantity * applyMultiplier(additionTaxAmount);
            }
        }
        return taxAmount;
    }

    public long getTax() {
        return getTax(true);
    }

    public long getTax(final boolean enableDiscounts) {
        long tax = 0;
        for (final CustomerOrderTax cot : order.getTaxes()) {
            tax += getTax(cot, enableDiscounts);
        }
        // a refund negates the tax
        return order.getType() == CustomerOrder.TYPE_REFUND ? -tax : tax;
    }

    public long getTax(final CustomerOrderTax cot) {
        return getTax(cot, true);
    }
    
    /**
     * Works out the tax for one unit and multiplies by quantity at the end. For an exempt tax the
     * result is 0, unless the order overrides that tax for this selection.
     */
    public long getTax(final CustomerOrderTax cot, final boolean enableDiscounts) {
        long tax = 0;
        if (! isExempt(cot) || order.isTaxOverride(cot, this)) {
            final long charge = getChargeForTaxCalculation(cot);            
            final long discountAmount = enableDiscounts ? (getComplimentaryAmount(charge) + order.getSelectionDiscount(this)) : 0;
            // Tax per unit on the discounted charge. For example, charge 2000, discount 0,
            // percentage 800 and quantity 2 give 2000 * 800 / 20000 = 80.
            final double percentageTax = ((charge - discountAmount) * cot.getPercentage()) / (quantity * 10000.0);

            /*
             * Verify if this is a X for Y selection rule, and if taxes need to be calculated accordingly;
             * by prorating the item's original tax amount to the discount/free qty amount.
             */
            Double forcedFactor = null;
            final SelectionChargeRule chargeRule = (SelectionChargeRule)order.getSelectionChargeRule(this);
            // Applies only when the order uses the newer X-for-Y tax calculation and the rule
            // taxes free items.
            if(chargeRule != null && order.isNewXForYTaxCalc() && chargeRule.isFreeItemsTaxable()){
                final long dualPrice = chargeRule.getCharge(this, cot.isBeforeLoyalty());
                final long realPrice = getCharge(getPrice() , cot.isBeforeLoyalty(), false, null);
                if(dualPrice != realPrice){
                    // Ratio of the rule's price to the normal price, used below to scale the fixed
                    // and extra tax amounts. For example, 500 / 1000 gives 0.5. If the two prices
                    // are equal, the factor stays null and nothing is scaled.
                    forcedFactor = (double) dualPrice / ((double)realPrice);
                }
            }
            /* *******************************************************************************************************/

            tax           = RoundingUtils.round(percentageTax < 0.0 ? 0.0 : percentageTax, cot.getRoundingMethod());
            final Long taxAmount = getTaxAmount(cot);
            // Under the newer tax calculation, the fixed tax amount is scaled by the multiplier.
            // Otherwise it is used as stored.
            final long multipliedTaxAmount = taxAmount == null ? 0 : order.isNewTaxCalc() ? applyMultiplier(taxAmount.longValue()) : taxAmount.longValue();

            long extraTax = multipliedTaxAmount + getExtraTaxAmount(cot);
            if(forcedFactor != null){
                extraTax = RoundingUtils.round((forcedFactor * extraTax), cot.getRoundingMethod());
            }
            tax +=  extraTax;
            // Any discount beyond the charge carries over and reduces the fixed and extra tax in
            // proportion to the rest of the charge. For example, extraTax 60, remainingCharge 300
            // and extra discount 100 take 20 off.
            long extraDiscount = charge < discountAmount ? discountAmount - charge : 0;
            final long remainingCharge = getCharge() - charge;
            long extraDiscountAmount = (enableDiscounts ? getComplimentaryAmount(remainingCharge): 0) + extraDiscount;
            if(extraDiscountAmount > 0){
                tax -= RoundingUtils.round((double)(extraDiscountAmount* extraTax) / (double)remainingCharge, cot.getRoundingMethod() );
            }
            tax *= quantity;
         }
        return tax;
    }
    
    protected long getSidesTaxAmount(final CustomerOrderTax tax) {
        long taxAmount = 0l;
        for(final Side side : getActiveSides()) {
            final Long sideAmount = side.getSelection().getTaxAmount(tax);            
            final Long defaultSideAmount = sideAmount == null ? null : applyMultiplier(side.getSelection().getTaxAmount(tax));
            final Long extraSideAmount = side.getSelection().getAdditionTaxAmount(tax) == null ? null : applyMultiplier(side.getSelection().getAdditionTaxAmount(tax));            
            // Mirrors Side.getCharge. Extra units carry the side's tax amount, remaining units
            // (neither default nor extra) carry its addition tax amount, and default units carry
            // none.
            taxAmount += side.getExtraCount() * (defaultSideAmount == null ? 0 : defaultSideAmount) 
                + (side.getSelection().getQuantity() - side.getExtraCount() - side.getDefaultCount()) * (extraSideAmount == null ? 0 : extraSideAmount);
        }
        return taxAmount;
    }

    public long getTaxPercentage() {
        long tax = 0;
        for (final CustomerOrderTax cot : order.getTaxes()) {
            if (isExempt(cot) && ! order.isTaxOverride(cot, this)) {
               continue;
            }
            // Adds up the percentages of every tax that applies to this selection, using the same
            // exempt/override test as getTax.
            tax           += (long) cot.getPercentage();
         }
        return tax;
    }

    /**
     * Calculates the extra charge for this main selection including any sides that are also extra charge.
     */
    @Override
    protected void calculateSidesCharge() {
        // Recomputes defaultCount and extraCount for every active side. In Side.getCharge, extra
        // units cost full price, remaining units cost the addition price, and default units cost
        // neither.
        synchronized (this) {
            int extraSides = 0;
            int totalNumberOfSides = 0;
            for (final Side side : getActiveSides()) {
                side.setDefaultCount(0);
                // With no side allowance and no combining, every unit is an extra.
                if (sideCount == 0 && combineSides == null) {
                    side.setExtraCount(side.getSelection().getQuantity());
                } else {
                    side.setExtraCount(0);
                }
                totalNumberOfSides += side.getSelection().getQuantity();
            }

            // Combine mode: side units are grouped into slots of combineSides weight, and each
            // slot is charged as one extra.
            if (combineSides != null) {
                // Assign sides to default sides
                int totalSideWeight = 0;

                while (hasItemsLeftToCombine()) {
                    final Side side = getMostExpensiveExtraSideWithinCombineSides(totalSideWeight);
                    if (side == null) {
                        // Nothing fits in the current slot, so a new slot is started. The next
                        // pick is then made without the fit test.
                        totalSideWeight = 0;
                        continue;
                    }
                    // One unit weighs 100, scaled by the multiplier and the preparation
                    // multiplier. For example, a preparation multiplier of 50 gives a weight of
                    // 50.
                    double sideWeight = 100.0;
                    if (side.getSelection().getMultiplier() != DEFAULT_MULTIPLIER) {
                        sideWeight = side.getSelection().getMultiplierForCalculation() * 100.0;
                    }
                    if (side.getSelection().getPreparationMultiplier() != 100) {
                        sideWeight *= side.getSelection().getPreparationMultiplier() / 100.0;
                    }

                    // The first unit of a slot is the extra, and later units in the same slot are
                    // counted as defaults only as a marker for hasItemsLeftToCombine.
                    if (totalSideWeight == 0) {
                        // Assign side to extras
                        side.setExtraCount(side.getExtraCount() + 1);
                    } else {
                        // Assign side to default
                        side.setDefaultCount(side.getDefaultCount() + 1);
                    }
                    totalSideWeight += (int) Math.round(sideWeight);
                }
                // Move extras to defaults
                for (final Side side : getActiveSides()) {
                    // The markers are cleared, so combined units fall back to remaining units at
                    // the addition price.
                    side.setDefaultCount(0);
                }
                int defaultSidesLeft = sideCount;
                while (defaultSidesLeft > 0) {
                    Side chosenSide = null;
                    for (final Side side : getActiveSides()) {
                        if (side.getExtraCount() > 0) {
                            // Compared per unit, so a side with a large quantity is not treated as
                            // costlier only because of its quantity.
                            if (chosenSide == null || side.getExtraCharge() / side.getSelection().getQuantity() < chosenSide.getExtraCharge()
                                    / chosenSide.getSelection().getQuantity()) {
                                chosenSide = side;
                            }
                        }
                    }
                    if (chosenSide != null) {
                        // The cheapest extras, up to sideCount of them, stop being full-price
                        // extras and are charged as remaining units.
                        chosenSide.setExtraCount(chosenSide.getExtraCount() - 1);
                        defaultSidesLeft--;
                    } else {
                        defaultSidesLeft = 0;
                    }
                }                
            } else if (sideCount > 0) {                
                final Enumeration<Recipe> e = getDefaultSides();
                while (e.hasMoreElements()) {
                    final Recipe defaultSide = e.nextElement();
                    // Each default recipe gives one default unit, taken from the cheapest matching
                    // side that still has unassigned units.
                    final Side side = getCheapestDefaultSide(defaultSide);
                    if (side != null) {
                        side.setDefaultCount(side.getDefaultCount() + 1);
                    }
                }
                // Units beyond the allowance become extras, the biggest price gap first, until
                // total minus sideCount are extras or no unassigned unit is left.
                while (extraSides < totalNumberOfSides - sideCount) {
                    final Side side = getMostExpensiveExtraSide();
                    if (side != null) {
                        side.setExtraCount(side.getExtraCount() + 1);
                        extraSides++;
                    } else {
                        break;
                    }
                }                
            }
        }
    }
    
    protected Side getMostExpensiveExtraSideWithinCombineSides(final int sideWeight) {
        // startBaseSide is the slot that the current weight reaches, rounded up. For example,
        // combineSides 200 and weight 100 give slot 1.
        final int baseSideWeightRemainder = sideWeight % combineSides.intValue();
        final int startBaseSide = (sideWeight - baseSideWeightRemainder) / combineSides.intValue() + (baseSideWeightRemainder == 0 ? 0 : 1);
        Side chosenSide = null;
        long highestExtraCharge = 0;
        double highestWeight = 0.0;
        for (final Side side : getActiveSides()) {
            // Only sides with units not yet assigned are considered.
            if (side.getSelection().getQuantity() > (side.getDefaultCount() + side.getExtraCount())) {
                long extraCharge = side.getExtraCharge() / side.getSelection().getQuantity();
                double weight = 100;
                if (side.getSelection().getMultiplier() != DEFAULT_MULTIPLIER) {
                    weight = 100 * side.getSelection().getMultiplierForCalculation();
                }
                if (side.getSelection().getPreparationMultiplier() != 100) {
                    weight *= side.getSelection().getPreparationMultiplier() / 100.0;
                }
                // Picks the highest charge per unit. On a tie, it picks the heavier side.
                if (chosenSide == null || extraCharge > highestExtraCharge || extraCharge == highestExtraCharge && weight > highestWeight) {
                    if (sideWeight != 0) {
                        // skip sides that would spill over into the next combined side
                        final int sideWeightTemp = sideWeight + (int)Math.round(weight);
                        final int baseSideWeightRemainderTemp = sideWeightTemp % combineSides.intValue();
                        final int endBaseSideTemp = (sideWeightTemp - baseSideWeightRemainderTemp) / combineSides.intValue() + (baseSideWeightRemainderTemp == 0 ? 0 : 1);
                        // For example, with combineSides 200 and weight 100: adding 100 reaches
                        // slot 1 and fits, while adding 150 reaches slot 2 and is skipped.
                        if (endBaseSideTemp > startBaseSide) {
                            continue;
                        }
                    }
                    chosenSide = side;
                    highestExtraCharge = extraCharge;
                    highestWeight = weight;
                }
            }
        }
        return chosenSide;
    }
    
    /**
     * True while any active side has units that are neither default nor extra. This ends the
     * combine loop.
     */
    protected boolean hasItemsLeftToCombine() {
        for (final Side side : getActiveSides()) {
            if (side.getSelection().getQuantity() > (side.getDefaultCount() + side.getExtraCount())) {
                return true;
            }
        }
        return false;
    }
    
    protected Side getMostExpensiveExtraSide() {
        Side mostExpensiveExtraSide = null;
        for (final Side side : getActiveSides()) {
            if (side.getSelection().getQuantity() > (side.getDefaultCount() + side.getExtraCount())) {
                if (mostExpensiveExtraSide == null) {
                    mostExpensiveExtraSide = side;
                } else if (Math.abs(side.getSelection().getPrice() - side.getSelection().getAdditionPrice()) > Math.abs(mostExpensiveExtraSide.getSelection().getPrice()
                        - mostExpensiveExtraSide.getSelection().getAdditionPrice())) {
                    mostExpensiveExtraSide = side;
                }
            }
        }
        return mostExpensiveExtraSide;
    }
    
    protected Side getCheapestDefaultSide(final Recipe recipe) {
        Side cheapestSide = null;
        for (final Side side : getActiveSides()) {
            if (side.getSelection().getRecipe() != null && side.getSelection().getRecipe().equals(recipe)) {                
                if (side.getSelection().getQuantity() > (side.getDefaultCount() + side.getExtraCount())) {
                    // Among unassigned units of the recipe, the lowest price wins, so the default
                    // allowance covers the cheapest match.
                    if (cheapestSide == null || side.getSelection().getPrice() < cheapestSide.getSelection().getPrice()) {
                        cheapestSide = side;
                    }
                }
            }
        }
        return cheapestSide;
    }
    
    /**
     * Adds the given side selection to this selection's vector of sides list.
     * If the side selection cannot be added because it is already in this selection's vector
     * of sides, then the quantity of the selection is incremented by 1.
     *
     * @param selection         the <code>SideSelection</code> to add and keep a reference to in this selection.
     */
    public synchronized void add(final SideSelection selection){
        // A selection already held here only raises that side's quantity by one. A new one takes
        // this main's order and multiplier, is parented here and gets the veto listener.
        if(selection != null){
            final Side side = getSide(selection);
            if(side == null){
                sides.addElement(new Side(selection));
                selection.setOrder(order);
                selection.setParent(this);
                selection.setMultiplier(this.multiplier);
                selection.getSerializer().addDeleteVetoListener(this);
            }else{
                side.getSelection().setQuantity(side.getSelection().getQuantity() + 1);
            }
            updated = true;
        }
    }    

    /**
     * Removes this selection from the vector of sides, or decrements its quantity if it is more than 1.
     *
     * @param selection             the <code>Selection</code> to remove from the vector of selections.
     */
    public synchronized void remove(final Selection selection) {
        final Side side = getSide(selection);
        if(side != null){
            // The last unit removes the whole side. It is kept in removedSides until this main is
            // next written, and its tax amounts and veto listener are cleared.
            if(side.getSelection().getQuantity() == 1){
                if(sides.remove(side)){
                    removedSides.addElement(side);
                    side.getSelection().removeAllTaxAmounts();
                    side.getSelection().removeAllAdditionTaxAmounts();
                    side.getSelection().getSerializer().removeDeleteVetoListener(this);
                    updated = true;
                }
            }else{
                side.getSelection().setQuantity(side.getSelection().getQuantity() -1);                
                updated = true;
            }
        }
    }    
    
    /**
     * Returns the vector list of side selections for this selection.
     * 
     * @return <code>Iterable<Side></code> with all sides selection.
     */
    public Iterable<Side> getSides(){
        return sides;
    }
    
    /**
     * Returns all of the side selections that have not been deleted, i.e. side.getSelection().isDeleted() == false.
     *
     * @return <code>Iterable<Side></code> list of sides that have not been deleted.
     */
    public Iterable<Side> getActiveSides() {
        // An empty vector is returned as it is, without filtering.
        return  sides.isEmpty() ? sides :  ACTIVE_SIDE_SELECTIONS.filter(sides);        
    }

    /**
     * Returns all of the side selections that have been deleted, i.e. side.getSelection().isDeleted() == true.
     *
     * @return <code>Iterable<Side></code> list of sides that have been deleted.
     */
    public Iterable<Side> getDeletedSides() {
        return  sides.isEmpty() ? sides :  DELETED_SIDE_SELECTIONS.filter(sides);
    }    
    
    /**
     * Removes all the side selections from the vector of sides and adds them to the vector of removed sides.
     * This also clears their tax amounts and removes the delete veto listeners.
     */
    public synchronized void removeAllSides(){
        // Removed sides are kept so the next write can account for them. written() clears them.
        removedSides.addAll(sides);
        for (final Side side : getSides()) {
            side.getSelection().removeAllTaxAmounts();
            side.getSelection().removeAllAdditionTaxAmounts();
            side.getSelection().getSerializer().removeDeleteVetoListener(this);
            updated = true;
        }
        sides.removeAllElements();
    }

    /**
     * Returns true if the given side selection exists in the vector of side selections; false, otherwise.
     *
     * @param selection             the <code>Selection</code> to look for in the vector of selections.
     * @return <code>boolean</code> true, if the <code>Selection</code>, selection, is present in the vector of sides.
     */
    @Override
    public boolean contains(final Selection selection) {
        return getSide(selection) != null;
    }

    /**
     * Returns true if one of the side selections of this main selection has the given remote id; false, otherwise.
     *
     * @param remoteId          the remote id of the selection to look for.
     * @return <code>boolean</code> true, if one of the side selections have the same remote id.
     */
    @Override
    public boolean contains(final String remoteId){
        return getSide(remoteId) != null;
    }

    /**
     * Returns the side selection that matches the given side selection.
     *
     * @param selection             the <code>SideSelection</code> to look for in the vector of sides.
     * @return <code>Side</code> where this selection is contained.
     */
    public Side getSide(final Selection selection) {
        Side result = null;
        for(final Side side : getSides()) {
            // Matches by the selection's equals over all sides, deleted ones included.
            if (side.getSelection().equals(selection)) {
                result = side;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the side selection that matches the given recipe.
     *
     * @param recipe    the <code>Recipe</code> to look for in the vector of side selections.
     * @return <code>Side</code> where this side selection is contained.
     */
    public Side getSide(final Recipe recipe) {
        Side result = null;
        for (final Side side : getActiveSides()) {
            if (side.getSelection().getRecipe() != null) {
                if (side.getSelection().getRecipe().equals(recipe)) {
                    result = side;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns a Side selection that matches the given remote id.
     *
     * @param remoteId          the remote of the side selection to look for.
     * @return <code>Side</code> which has the given remote id.
     */
    public Side getSide(final String remoteId){
        Side result = null;
        for(final Side side : getSides()) {
            // Searches all sides, so a deleted side can still be matched by remote id when a
            // record is read.
            if(side.getSelection().getRemoteId().equals(remoteId)){
                result = side;
                break;
            }
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean uses(final Recipe recipe) {
        boolean uses = super.uses(recipe);
        if(! uses){
            for(final Side side : getSides()) {
                if(side.getSelection().uses(recipe)){
                    uses = true;
                    break;
                }
            }
        }
        return uses;
    }
    
    /**
     * Returns true if this main selection is equivalent to the <code>other</code> main selection; false, otherwise.
     * 
     * @param other             the <code>Object</code> to compare to.
     * @return <code>boolean</code> true if both main selections are equivalent.
     */
    @Override
    public boolean isEquivalent(final Object other, final boolean ignoreQty, final boolean ignoreTaxes, final boolean considerNotes,
                                final boolean ignoreLoyalty, final boolean ignoreDiscounts, final boolean ignoreDate,
                                final boolean ignoreId, final boolean ignoreDeleted, final boolean ignoreEmployee){
        
        boolean equal = false;
        if(getClass().isInstance(other)) {

            final MainSelection otherMain = (MainSelection)other;
            
            equal = super.isEquivalent(otherMain, ignoreQty, ignoreTaxes, considerNotes, ignoreLoyalty,
                ignoreDiscounts, ignoreDate, ignoreId, ignoreDeleted, ignoreEmployee);

            if (equal) {
                // Default sides are compared as sets: same size, and every one of ours present in
                // the other.
                if(defaultSides.size() == otherMain.defaultSides.size()){
                    for(final Enumeration<Recipe> e = getDefaultSides() ; e.hasMoreElements() ; ){
                        final Recipe r = e.nextElement();
                        if(! otherMain.containsDefaultSide(r)){
                            equal = false;
                            break;
                        }
                    }
                }else{
                    equal = false;
                }
            }
            
            if (equal && ignoreTaxes) {
                // Exemptions are compared by tax name, regardless of order, and only when
                // ignoreTaxes is set.
                if (exemptions.size() == otherMain.exemptions.size() && defaultExemptions.size() == otherMain.defaultExemptions.size()) {
                    for(final Enumeration<CustomerOrderTax> e1 = getExemptions(); e1.hasMoreElements(); ){
                        final CustomerOrderTax tax1 = e1.nextElement();
                        boolean found = false;
                        for(final Enumeration<CustomerOrderTax> e2 = otherMain.getExemptions() ; e2.hasMoreElements(); ){
                            final CustomerOrderTax tax2 = e2.nextElement();                        
                            if(tax1.getName().equals(tax2.getName())) {
                                found = true;
                                break;
                            }
                        }
                        if (! found) {
                            equal = false;
                            break;
                        }                        
                    }
                    
                    if (equal) {
                        for(final Enumeration<CustomerOrderTax> e1 = getDefaultExemptions(); e1.hasMoreElements(); ){
                            final CustomerOrderTax tax1 = e1.nextElement();
                            boolean found = false;
                            for(final Enumeration<CustomerOrderTax> e2 = otherMain.getDefaultExemptions() ; e2.hasMoreElements(); ){
                                final CustomerOrderTax tax2 = e2.nextElement();                        
                                if(tax1.getName().equals(tax2.getName())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                equal = false;
                                break;
                            }
                        }
                    }
                    
                } else {
                    equal = false;
                }
            }

            if(equal){
                // Sides are compared position by position, so the same sides in a different order
                // are not equivalent.
                if(sides.size() == otherMain.sides.size()){
                    final Iterator<Side> otherIt = otherMain.getSides().iterator();

                    for (final Side side : getSides()) {
                        final Side otherSide = otherIt.next();
                        if (! side.getSelection().isEquivalent(otherSide.getSelection(), ignoreQty, ignoreTaxes, considerNotes, ignoreLoyalty, ignoreDiscounts, ignoreDate, ignoreId, ignoreDeleted, ignoreEmployee)) {
                            equal = false;
                            break;
                        }
                    }
                }else{
                    equal = false;   
                }
            }
        }
        return equal;
    }    
    
    /** {@inheritDoc} */
    @Override
    public void switchPricing(Store store, boolean dualPriceMode) {
        // Dual pricing is switched only when the store has the dual-price module on.
        if(Configuration.getBooleanParam(store, "MODULE_DUAL_PRICE")){
            switchPricing(dualPriceMode);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    protected void switchPricing(boolean dualPriceMode){
        super.switchPricing(dualPriceMode);
        for(final Side side : getActiveSides()) {
            side.getSelection().switchPricing(dualPriceMode);
        }
    }
    
    /**
     * One side selection in a main, with how many of its units count as default and as extra when
     * charging. The units that are neither are charged at the addition price.
     */
    public class Side extends SerializableAdapter {
        protected int defaultCount = 0;
        protected int extraCount = 0;
        protected boolean serialized = false;
        protected Selection selection;

        public Side(final Selection selection){
            this.selection = selection;
            // The parent is always the enclosing main, and equals() depends on that.
            this.parent =  MainSelection.this;
        }

        @Override
        public void read(final MappingFactory factory, final Map map) throws Exception {
            read(factory, map, false);
        }
        private void read(final MappingFactory factory, final Map map, final boolean selectionExists) throws Exception {
            super.read(factory, map);
            // Unless the selection was already built by the caller, the old one is released and
            // replaced from the record.
            if(! selectionExists) {
                if(selection != null) {
                    selection.release();
                }
                selection = factory.create(Selection.class, (Map)map.get("selection"));
            }
            setDefaultCount(factory.getInteger(map, "defaultCount"));
            setExtraCount(factory.getInteger(map, "extraCount"));
        }

        @Override
        public Map write(final MappingFactory factory, final boolean network) {
            final Map map = super.write(factory, network);
            map.put("selection", selection.write(factory, network));
            factory.put(map, "defaultCount", getDefaultCount());
            factory.put(map, "extraCount", getExtraCount());
            return map;
        }

        /** {@inheritDoc} */
        @Override
        public boolean isNew(){
            return ! serialized;
        }

        public Selection getSelection() {
            return selection;
        }
        
        public int getDefaultCount() {
            return defaultCount;
        }
        
        public int getExtraCount() {
            return extraCount;
        }

        public void setDefaultCount(int defaultCount) {
            // Only a real change marks both this side and the main as updated, so recalculating
            // unchanged counts does not force a write.
            if (this.defaultCount != defaultCount) {
                this.defaultCount = defaultCount;
                this.updated = true;
                MainSelection.this.updated = true;
            }
        }

        public void setExtraCount(int extraCount) {
            if (this.extraCount != extraCount) {
                this.extraCount = extraCount;
                this.updated = true;
                MainSelection.this.updated = true;
            }
        }

        public long getCharge() {
            return getCharge(null);
        }
        
        public long getCharge(final CustomerOrderTax tax) {
            long charge = 0;            
            // Remaining units, neither extra nor default, are charged at the addition price.
            final int qty = selection.getQuantity() - extraCount - defaultCount;
            final boolean taxChecked = order.isTaxOverride(tax, selection);
            // The extra-unit price is skipped for a tax where the selection carries its own tax
            // amount, unless the order overrides the tax and that amount is 0.
            if (tax == null || !selection.containsTaxAmount(tax) 
                || (taxChecked && selection.getTaxAmount(tax) == 0)) {
                charge += extraCount * applyMultiplier(selection.getPrice());
            }
            if (tax == null || !selection.containsAdditionTaxAmount(tax) 
                || (taxChecked && selection.getAdditionTaxAmount(tax) == 0)) {
                charge += qty * applyMultiplier(selection.getAdditionPrice());
            }
            
            // Ingredients and preparations are charged on every unit, default units included.
            charge += selection.getQuantity() * selection.getIngredientsCharge(tax);
            charge += selection.getQuantity() * selection.getPreparationsCharge(tax);

            return charge;
        }

        /**
         * Full price for every unit, ignoring the default and extra split. Callers divide by
         * quantity to rank sides by cost per unit.
         */
        protected long getExtraCharge() {
            long charge = 0;
            charge += selection.getQuantity() * applyMultiplier(selection.getPrice());
            charge += selection.getQuantity() * selection.getIngredientsCharge(null);
            charge += selection.getQuantity() * selection.getPreparationsCharge(null);

            return charge;
        }
        
        /**
         * Returns <code>true</code> only if the given {@link Object} is an {@link MainSelection.Side} and has
         * the same {@link #selection} property and {@link #parent}
         * @param o {@link Object} to compare
         * @return <code>true</code> if equals; <code>false</code> otherwise
         */
        @Override
        public boolean equals(final Object o) {
            boolean result = false;
            // Two sides are equal only when they hold an equal selection and share the same parent
            // main.
            if(o!=null&&o.getClass().isInstance(this)){                
                final Side s = (Side)o;
                if(s.getSelection().equals(this.selection)){
                    if(s.getParent().equals(MainSelection.this)){
                        result = true;
                    }
                }
            }            
            return result;
        }
    }
}
