/*
 * Models one ordered line of a customer order: a recipe-backed selection with seat, course,
 * quantity, a fixed-point multiplier, ingredient changes, preparation charges and per-tax amounts,
 * plus comp, loyalty, hold and deletion details. read and write convert it to and from a map
 * through a MappingFactory, and read reconciles child changes, preparations and taxes so that
 * entries missing from the map are removed. The getCharge family combines base price, set charge,
 * ingredient and preparation charges, multiplier and quantity, or defers to the order's selection
 * charge rule. The selection registers itself as a delete-veto listener on its recipe, changed
 * ingredients, preparations and selection-level taxes, and it records removals until written()
 * reports this selection persisted. The announcer methods derive statuses and quantities from
 * Announcer records.
 */
package com.valvaza;

import com.torberix.db.DeleteVetoException;
import com.torberix.db.DeleteVetoListener;
import com.torberix.db.MappingFactory;
import com.torberix.db.RemoteSerializableAdapter;
import com.torberix.db.SerializableAdapter;
import com.torberix.util.EventObject;
import com.torberix.util.Formatter;
import com.torberix.util.Measurement;
import com.torberix.util.ResourceBundle;
import com.torberix.util.StringUtils;
import com.valvaza.rule.SelectionChargeRule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Orderable selection, referencing a recipe.
 */
public class Selection extends RemoteSerializableAdapter implements DeleteVetoListener {

	/**
	 * Change types stored on each Change: remove(ingredient, false) produces CHANGE_NONE,
	 * remove(ingredient, true) CHANGE_LIGHT, and the private add() CHANGE_EXTRA or
	 * CHANGE_ON_THE_SIDE depending on its onSide flag.
	 */
	public static final int CHANGE_NONE = 1;
	public static final int CHANGE_LIGHT = 2;
	public static final int CHANGE_EXTRA = 3;
	public static final int CHANGE_ON_THE_SIDE = 4;

	/**
	 * Fixed-point scale for multiplier: 10000 gives a factor of exactly 1.0, so 5000 is half and
	 * 2500 a quarter, while negative values are read as reciprocals (-3 means 1/3). Complimentary
	 * percentages are divided by the same scale.
	 */
	public static final int DEFAULT_MULTIPLIER = 10000;
	/**
	 * Zero sentinel: setQuantity ignores it, getChangeType and getQuantity(Ingredient) return it
	 * when no Change exists, and remove(ingredient, false) stores it as the quantity of a
	 * CHANGE_NONE change.
	 */
	public static final int NO_CHANGE = 0;
	public static final int INDEFINITE_HOLD_YEAR = 9999;				// year used to indicate indefinite hold
	public static final int INDEFINITE_PREP_TIME_HOLD_YEAR = 9998;		// year used to indicate indefinite prep time hold
	/**
	 * Number of decimal digits in Integer.MAX_VALUE, which is 10; isRemoteId expects a remote id
	 * of twice this length whose first half is a terminal id.
	 */
	public static final int INTEGER_MAX_DIGITS = Integer.toString(Integer.MAX_VALUE).length();

	protected int seat = 1;
	protected int course = 1;
	/**
	 * Units ordered; getCharge multiplies the per-unit subtotal by it and the new comp calculation
	 * divides by it, so it must stay nonzero, which setQuantity keeps by ignoring 0.
	 */
	protected int quantity = 1;
	/**
	 * Portion scale applied through applyMultiplier to the base price, per-unit change and
	 * preparation charges and their tax amounts.
	 */
	protected int multiplier = DEFAULT_MULTIPLIER;
	protected long price = 0L;
	protected long additionPrice = 0L;
	/**
	 * Optional fixed amount added once per line after quantity is applied; when non-null it
	 * replaces the multiplied base price in getCharge. Null means no set charge.
	 */
	protected Long setCharge = null;
	protected int sideCount = 0;

	/**
	 * -1 when no comp applies, which removeComplimentary restores. Whether a comp is active
	 * depends on compName alone, not on this id.
	 */
	protected long compId = -1;
	protected String compName = null;
	protected int compPercentage = 0;
	protected User compBy = null;
	protected String compDescription = null;
	protected User loyaltyBy = null;

	protected CustomerOrder order = null;
	protected Recipe recipe = null;
	/**
	 * Id of a referenced entity, -1 when unset; getItem looks it up as a store item only for a
	 * ComboSelection without a recipe.
	 */
	protected long refId = -1;
	/**
	 * Holds at most one Change per ingredient: both add paths look up the existing change by
	 * ingredient first and then update or replace it.
	 */
	protected Vector<Change> changes = new Vector<Change>();
	/**
	 * Holds at most one PreparationCharge per preparation, kept unique the same way by
	 * add(Preparation, long) and add(PreparationCharge).
	 */
	protected Vector<PreparationCharge> preparations = new Vector<PreparationCharge>();
	protected User orderedBy = null;
	protected Date hold = null;
	/**
	 * -1 means no menu; usesScale then returns false without consulting the store.
	 */
	protected long menuId = -1;
	protected String referenceNumber = null;
	protected String selectionGroupRemoteId = null;
	/**
	 * Selection-level tax amounts keyed by the order's tax objects; write stores them under the
	 * tax name and read resolves the names back through the order, so the round trip relies on
	 * names being unique within an order.
	 */
	protected final TreeMap<CustomerOrderTax, Long> taxes = new TreeMap<CustomerOrderTax, Long>();
	/**
	 * Tax amounts for the addition price, held apart from taxes and consulted by getCharge when
	 * its taxTotalAddition flag is true.
	 */
	protected final TreeMap<CustomerOrderTax, Long> additionTaxes = new TreeMap<CustomerOrderTax, Long>();
	protected Integer combineSides = null;
	protected User deletedBy = null;
	protected User deletedForcedBy = null;
	protected String deletedReason = null;

	/**
	 * Ingredients and preparations removed since the last write; written() empties both lists once
	 * this selection has been persisted, and release() empties them as well.
	 */
	protected Vector<Ingredient> removedChanges = new Vector<>();
	protected Vector<Preparation> removedPreparations = new Vector<>();

	/**
	 * Binds the selection to its order at once, because read, copySelectionProperties, the tax
	 * lookups and getComplimentaryAmount all go through the order.
	 */
	public Selection(final CustomerOrder order) {
		this.order = order;
	}

	/**
	 * Loads state from a mapped record in a fixed order: timestamps, scalar fields, comp, user and
	 * recipe references, then changes, preparations, taxes and addition taxes, each reconciled
	 * against current contents. User and recipe references are replaced only when their key is
	 * present, so an absent key keeps the current value.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void read(final MappingFactory mf, final Map xml) throws Exception {
		super.read(mf, xml);

		// lastUpdated wins when present; otherwise an elapsed value is converted back with
		// getLastUpdatedFromElapsed, matching write, which always emits elapsed but lastUpdated
		// only for full writes.
		if (xml.get("lastUpdated") == null) {
			if (xml.get("elapsed") != null) {
				setLastUpdated(getLastUpdatedFromElapsed(mf.getLong(xml, "elapsed").longValue()));
			}
		} else {
			setLastUpdated(mf.getLong(xml, "lastUpdated").longValue());
		}

		setSeat(mf.getInteger(xml, "seat"));
		setCourse(mf.getInteger(xml, "course"));
		setQuantity(mf.getInteger(xml, "quantity"));
		setMultiplier(mf.getInteger(xml, "multiplier"));
		setPrice(mf.getLong(xml, "price"));
		setAdditionPrice(mf.getLong(xml, "additionPrice"));
		setSetCharge(mf.getLong(xml, "setCharge"));
		setSideCount(mf.getInteger(xml, "sideCount"));

		// compName is applied before compBy because setComplimentaryBy keeps the user only while
		// isComplimentary() already holds; in the reverse order compBy would be cleared.
		if (xml.get("compBy") != null) {
			setComplimentaryName((String)xml.get("compName"));
			setComplimentaryBy((User)mf.get(User.class, mf.getLong(xml, "compBy").longValue(), mf.getString(xml, "@url")));
			setComplimentaryId(mf.getLong(xml, "compId"));
			setComplimentaryDescription((String)xml.get("compDescription"));
			setComplimentaryPercentage(mf.getInteger(xml, "compPercentage"));
		}

		if (xml.get("loyaltyBy") != null) {
			setLoyaltyBy((User)mf.get(User.class, mf.getLong(xml, "loyaltyBy").longValue(), mf.getString(xml, "@url")));
		}

		if (xml.get("recipe") != null) {
			setRecipe((Recipe)mf.get(Recipe.class, mf.getLong(xml, "recipe").longValue(), mf.getString(xml, "@url")));
		}

		setRefId(mf.getLong(xml, "refId"));

		if (xml.get("orderedBy") != null) {
			setOrderedBy((User)mf.get(User.class, mf.getLong(xml, "orderedBy").longValue(), mf.getString(xml, "@url")));
		}
		setHold(mf.getDate(xml, "hold"));
		setMenuId(mf.getLong(xml, "menuId"));
		setReferenceNumber((String)xml.get("referenceNumber"));
		setSelectionGroupRemoteId((String)xml.get("selectionGroupRemoteId"));
		setCombineSides(mf.getInteger(xml, "combineSides"));
		if (xml.get("deletedBy") != null) {
			setDeletedBy((User)mf.get(User.class, mf.getLong(xml, "deletedBy").longValue(), mf.getString(xml, "@url")));
		}
		if (xml.get("deletedForcedBy") != null) {
			setDeletedForcedBy((User)mf.get(User.class, mf.getLong(xml, "deletedForcedBy").longValue(), mf.getString(xml, "@url")));
		}
		if (xml.get("deletedReason") != null) {
			setDeletedReason((String)xml.get("deletedReason"));
		}

		// Reconciles changes: each listed record is created and added, replacing any change for
		// the same ingredient, then changes whose ingredient id was not listed are removed and
		// recorded in removedChanges. With no changes key the list is emptied.
		if (xml.get("changes") != null) {
			ArrayList<Long> ingredientIds = new ArrayList<>();
			final List<Map> list = (List<Map>)xml.get("changes");
			ArrayList<Change> temp = new ArrayList<Change>();
			for (final Map m : list) {
				// Injects the owning order into the child map so Change.read can resolve its tax
				// names through it.
				m.put("customerOrder", getOrder());
				final Change change = mf.create(Change.class, m);
				add(change);
				ingredientIds.add(Long.valueOf(change.getIngredient().getId()));
			}
			// Removals are gathered in temp first because remove() edits the changes vector, whose
			// iterator would fail if it were modified during this loop.
			for (final Change change : getChanges()) {
				if (!ingredientIds.contains(Long.valueOf(change.getIngredient().getId()))) {
					temp.add(change);
				}
			}
			for (final Change change : temp) {
				remove(change);
			}
		} else {
			removeAllChanges();
		}

		// Same reconciliation for preparations, matched by preparation id, except that a record
		// whose preparation reference resolves to null is dropped instead of added.
		if (xml.get("preparations") != null) {
			ArrayList<Long> prepIds = new ArrayList<>();
			ArrayList<Preparation> temp = new ArrayList<Preparation>();
			for (final Map m : (ArrayList<Map>)xml.get("preparations")) {
				m.put("customerOrder", getOrder());
				final PreparationCharge charge = mf.create(PreparationCharge.class, m);
				if (charge.getPreparation() != null) {
					add(charge);
					prepIds.add(Long.valueOf(charge.getPreparation().getId()));
				}
			}
			for (final Preparation prep : getPreparations()) {
				if (!prepIds.contains(Long.valueOf(prep.getId()))) {
					temp.add(prep);
				}
			}
			for (final Preparation prep : temp) {
				remove(prep);
			}
		} else {
			removeAllPreparations();
		}

		// Tax amounts arrive as a name-to-string map; each name is resolved through the order,
		// stored with addTaxAmount, and afterwards any held tax whose id was not listed is
		// removed.
		if (xml.get("taxes") != null) {
			ArrayList<Long> taxIds = new ArrayList<>();
			ArrayList<CustomerOrderTax> temp = new ArrayList<>();
			for (final Map.Entry entry : ((Map<String, String>)xml.get("taxes")).entrySet()) {
				final CustomerOrderTax tax = getOrder().getTax((String)entry.getKey());
				addTaxAmount(tax, Long.parseLong((String)entry.getValue()));
				taxIds.add(Long.valueOf(tax.getId()));
			}
			for (final CustomerOrderTax tax : getTaxAmounts()) {
				if (!taxIds.contains(Long.valueOf(tax.getId()))) {
					temp.add(tax);
				}
			}
			for (final CustomerOrderTax t : temp) {
				removeTaxAmount(t);
			}
		} else {
			removeAllTaxAmounts();
		}

		// Addition taxes go through the same steps against additionTaxes.
		if (xml.get("additionTaxes") != null) {
			ArrayList<Long> taxIds = new ArrayList<>();
			ArrayList<CustomerOrderTax> temp = new ArrayList<>();
			for (final Map.Entry entry : ((Map<String, String>)xml.get("additionTaxes")).entrySet()) {
				final CustomerOrderTax tax = getOrder().getTax((String)entry.getKey());
				addAdditionTaxAmount(tax, Long.parseLong((String)entry.getValue()));
				taxIds.add(Long.valueOf(tax.getId()));
			}
			for (final CustomerOrderTax tax : getAdditionTaxAmounts()) {
				if (!taxIds.contains(Long.valueOf(tax.getId()))) {
					temp.add(tax);
				}
			}
			for (final CustomerOrderTax t : temp) {
				removeAdditionTaxAmount(t);
			}
		} else {
			removeAllAdditionTaxAmounts();
		}
	}

	/**
	 * Produces the map that read consumes. References are written as ids or null, child changes
	 * and preparations as nested maps, and tax maps by name with amounts as strings; empty
	 * collections are left out, which read treats as clearing them.
	 */
	@Override
	public Map write(final MappingFactory mf, final boolean all) {
		final Map m = super.write(mf, all);

		// lastUpdated is only included for full writes, while elapsed is always written; read
		// prefers lastUpdated and falls back to elapsed.
		if (all) {
			mf.put(m, "lastUpdated", Long.valueOf(getLastUpdated()));
		}
		mf.put(m, "elapsed", Long.valueOf(getElapsed()));

		mf.put(m, "seat", Integer.valueOf(getSeat()));
		mf.put(m, "course", Integer.valueOf(getCourse()));
		mf.put(m, "quantity", Integer.valueOf(getQuantity()));
		mf.put(m, "multiplier", Integer.valueOf(getMultiplier()));
		mf.put(m, "price", Long.valueOf(getPrice()));
		mf.put(m, "additionPrice", Long.valueOf(getAdditionPrice()));
		mf.put(m, "setCharge", getSetCharge());
		mf.put(m, "sideCount", Integer.valueOf(getSideCount()));

		// Comp fields are written only when compBy is set, matching read, which restores them only
		// when compBy is present.
		if (getComplimentaryBy() != null) {
			mf.put(m, "compName", getComplimentaryName());
			mf.put(m, "compBy", Long.valueOf(getComplimentaryBy().getId()));
			mf.put(m, "compId", Long.valueOf(getComplimentaryId()));
			mf.put(m, "compDescription", getComplimentaryDescription());
			mf.put(m, "compPercentage", Integer.valueOf(getComplimentaryPercentage()));
		}

		mf.put(m, "loyaltyBy", getLoyaltyBy() == null ? null : Long.valueOf(getLoyaltyBy().getId()));
		mf.put(m, "recipe", getRecipe() == null ? null : Long.valueOf(getRecipe().getId()));
		mf.put(m, "refId", Long.valueOf(getRefId()));
		mf.put(m, "orderedBy", getOrderedBy() == null ? null : Long.valueOf(getOrderedBy().getId()));
		mf.put(m, "hold", getHold());
		mf.put(m, "menuId", Long.valueOf(getMenuId()));
		mf.put(m, "referenceNumber", getReferenceNumber());
		mf.put(m, "selectionGroupRemoteId", getSelectionGroupRemoteId());
		mf.put(m, "combineSides", getCombineSides());
		mf.put(m, "deletedBy", getDeletedBy() == null ? null : Long.valueOf(getDeletedBy().getId()));
		mf.put(m, "deletedForcedBy", getDeletedForcedBy() != null ? Long.valueOf(getDeletedForcedBy().getId()) : null);
		// An empty reason is treated like no reason and omitted.
		if (getDeletedReason() != null && !getDeletedReason().isEmpty()) {
			mf.put(m, "deletedReason", getDeletedReason());
		}

		if (!changes.isEmpty()) {
			final ArrayList<Map> list = new ArrayList<Map>();
			m.put("changes", list);
			for (final Change change : changes) {
				list.add(change.write(mf, all));
			}
		}

		if (!preparations.isEmpty()) {
			final ArrayList<Map> list = new ArrayList<Map>();
			m.put("preparations", list);
			for (final PreparationCharge prep : preparations) {
				list.add(prep.write(mf, all));
			}
		}

		// Amounts are written as decimal strings because read parses them back with
		// Long.parseLong.
		if (!taxes.isEmpty()) {
			final HashMap<String, String> temp = new HashMap<String, String>();
			m.put("taxes", temp);
			for (final Map.Entry<CustomerOrderTax, Long> entry : taxes.entrySet()) {
				temp.put(entry.getKey().getName(), entry.getValue().toString());
			}
		}

		if (!additionTaxes.isEmpty()) {
			final HashMap<String, String> temp = new HashMap<String, String>();
			m.put("additionTaxes", temp);
			for (final Map.Entry<CustomerOrderTax, Long> entry : additionTaxes.entrySet()) {
				temp.put(entry.getKey().getName(), entry.getValue().toString());
			}
		}

		return m;
	}

	/**
	 * True for the listed subclasses and, through instanceof, their own subclasses; a plain
	 * Selection or any other subclass gives false.
	 */
	public boolean isSystemSelection() {
		return this instanceof DeliveryChargeSelection
			|| this instanceof DepositSelection
			|| this instanceof GiftCardSelection
			|| this instanceof OverageSelection
			|| this instanceof RoundingSelection
			|| this instanceof DonationSelection
			|| this instanceof TaxAdjustmentSelection
			|| this instanceof PercentageSelection;
	}

	/**
	 * Unlike most setters this raises updated even when the same order is passed.
	 */
	public void setOrder(final CustomerOrder order) {
		this.order = order;
		updated = true;
	}

	/**
	 * A null argument leaves the current value in place; updated is raised only when the value
	 * actually changes.
	 */
	public void setReferenceNumber(final String referenceNumber) {
		if (referenceNumber != null && (this.referenceNumber == null
				|| !this.referenceNumber.equals(referenceNumber))) {
			this.referenceNumber = referenceNumber;
			updated = true;
		}
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	/**
	 * Unlike setReferenceNumber, null is accepted and clears the value; updated is raised only
	 * when old and new differ, including null to non-null and back.
	 */
	public void setSelectionGroupRemoteId(final String selectionGroupRemoteId) {
		if ((selectionGroupRemoteId != null || this.selectionGroupRemoteId != null) && (this.selectionGroupRemoteId == null
				|| selectionGroupRemoteId == null || !this.selectionGroupRemoteId.equals(selectionGroupRemoteId))) {
			this.selectionGroupRemoteId = selectionGroupRemoteId;
			updated = true;
		}
	}

	public String getSelectionGroupRemoteId() {
		return selectionGroupRemoteId;
	}

	/**
	 * Empty strings count as absent.
	 */
	public boolean hasSelectionGroupRemoteId() {
		return selectionGroupRemoteId != null && selectionGroupRemoteId.length() > 0;
	}

	/**
	 * Returns the live list; written() clears it, so callers that need the contents after a write
	 * must copy it first.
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
	 * Zeroes the price, addition price and every change and preparation charge and drops their tax
	 * amounts, but leaves setCharge and the selection-level tax maps untouched.
	 */
	public void clearPricing() {
		price = 0;
		additionPrice = 0;
		for (final Change c : changes) {
			c.setCharge(0);
			c.removeAllTaxAmounts();
		}
		for (final PreparationCharge p : preparations) {
			p.setCharge(0);
			p.removeAllTaxAmounts();
		}
		updated = true;
	}

	/**
	 * Moves the delete-veto registration from the old recipe to the new one so only the current
	 * recipe is guarded. Null or an equal recipe is ignored, so the recipe is never unset here;
	 * release() does that.
	 */
	public void setRecipe(final Recipe recipe) {
		if (recipe != null && (this.recipe == null || !this.recipe.equals(recipe))) {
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

	public void setRefId(final long refId) {
		if (this.refId != refId) {
			this.refId = refId;
			updated = true;
		}
	}

	public long getRefId() {
		return refId;
	}

	public void setSeat(final int seat) {
		this.seat = seat;
		updated = true;
	}

	public int getSeat() {
		return seat;
	}

	public void setCourse(final int course) {
		this.course = course;
		updated = true;
	}

	public int getCourse() {
		return course;
	}

	public void setPrice(final long price) {
		this.price = price;
		updated = true;
	}

	public long getPrice() {
		return price;
	}

	public void setAdditionPrice(final long additionPrice) {
		this.additionPrice = additionPrice;
		updated = true;
	}

	public long getAdditionPrice() {
		return additionPrice;
	}

	/**
	 * Any real change, including to or from null, discards both selection-level tax maps so they
	 * have to be recalculated; setting the same value keeps them.
	 */
	public void setSetCharge(final Long setCharge) {
		if ((this.setCharge == null && setCharge != null) || (this.setCharge != null && setCharge == null) || (this.setCharge
				!= null && setCharge != null && !this.setCharge.equals(setCharge))) {
			removeAllTaxAmounts();
			removeAllAdditionTaxAmounts();
			this.setCharge = setCharge;
			updated = true;
		}
	}

	public Long getSetCharge() {
		return setCharge;
	}

	public void setSideCount(final int sideCount) {
		this.sideCount = sideCount;
		updated = true;
	}

	public int getSideCount() {
		return sideCount;
	}

	/**
	 * Zero (NO_CHANGE) is ignored, so the quantity never becomes 0 through this setter; negative
	 * values are accepted.
	 */
	public void setQuantity(final int quantity) {
		if (quantity != NO_CHANGE) {
			this.quantity = quantity;
			updated = true;
		}
	}

	public int getQuantity() {
		return quantity;
	}

	/**
	 * Multiplies up the chain of Selection parents, e.g. quantity 2 under a parent of quantity 3
	 * gives 6; a null or non-Selection parent ends the chain with factor 1.
	 */
	public int getAbsoluteQuantity() {
		return quantity * (parent != null && parent instanceof Selection ? ((Selection)parent).getAbsoluteQuantity() : 1);
	}

	public void setMultiplier(final int multiplier) {
		this.multiplier = multiplier;
		updated = true;
	}

	public int getMultiplier() {
		return multiplier;
	}

	/**
	 * Scales an amount by the multiplier, rounding half up via Math.round; at the default
	 * multiplier it is returned unchanged. Example: 1250 at multiplier 5000 gives 625, and at -3
	 * gives round(416.67) = 417.
	 */
	public long applyMultiplier(long score) {
		if (multiplier != DEFAULT_MULTIPLIER) {
			score = Math.round(score * getMultiplierForCalculation());
		}

		return score;
	}

	/**
	 * Requires the store parameter USE_WEIGH_ONLY to parse as true, no reference number, and a
	 * menu item that uses a scale.
	 */
	public boolean isWeighOnly(final Store store) {
		return Boolean.parseBoolean(store.getParam("USE_WEIGH_ONLY")) && (getReferenceNumber() == null || getReferenceNumber().isEmpty()) && usesScale(store);
	}

	/**
	 * Needs both a recipe and a menu id; the item is looked up on that menu by recipe, and a
	 * missing menu or item gives false.
	 */
	public boolean usesScale(final Store store) {
		if (getRecipe() != null && getMenuId() != -1) {
			final Menu menu = store.getMenu(getMenuId());
			final Item item = menu == null ? null : menu.getItem(getRecipe());

			return item != null && item.useScale();
		} else {
			return false;
		}
	}

	public double getMultiplierForCalculation() {
		return getMultiplierForCalculation(multiplier);
	}

	/**
	 * Converts the fixed-point multiplier to a factor: negative n gives 1/|n| (-4 gives 0.25), the
	 * default 10000 gives exactly 1, and other values are divided by 10000 (15000 gives 1.5). Zero
	 * yields 0.0.
	 */
	public static double getMultiplierForCalculation(final int multiplier) {
		double score = 1;
		if (multiplier < 0) {
			score = 1 / (double)(-multiplier);
		} else if (multiplier != DEFAULT_MULTIPLIER) {
			score = ((double)multiplier) / DEFAULT_MULTIPLIER;
		}

		return score;
	}

	public String getMultiplierToString() {
		return getMultiplierToString(multiplier);
	}

	public static String getMultiplierToString(final int multiplier) {
		return getMultiplierToString(multiplier, false);
	}

	/**
	 * Builds a label for the multiplier, or null when it is the default and operator is false.
	 * Negatives become 1/n, and 5000, 3300 and 2500 get fixed fraction labels; anything else is
	 * printed as a decimal with four implied places, so with operator true the default prints as
	 * 1.0.
	 */
	public static String getMultiplierToString(final int multiplier, final boolean operator) {
		String strMultiplier = null;

		if (multiplier < 0) {
			strMultiplier = "1/" + (-multiplier);
		} else if (multiplier == DEFAULT_MULTIPLIER / 2) {
			strMultiplier = "1/2";
		} else if (multiplier == 3300) {
			strMultiplier = "1/3";
		} else if (multiplier == DEFAULT_MULTIPLIER / 4) {
			strMultiplier = "1/4";
		} else if (multiplier != DEFAULT_MULTIPLIER || operator) {
			// Values below 1000 are padded with zeros to four characters so the point can go four
			// places from the end: 750 becomes 0750 and then .0750, while 15000 becomes 1.5000.
			final StringBuilder sb = new StringBuilder(multiplier < 1000 ? Formatter.lpad(Integer.toString(multiplier), '0', 4) : Integer.toString(multiplier));
			sb.insert(sb.length() - 4, '.');
			strMultiplier = sb.toString();
		}

		// Remove any trailing zeros
		if (strMultiplier != null) {
			int end = strMultiplier.length();
			final int decimal = strMultiplier.indexOf('.');

			// Trims trailing zeros but keeps at least one digit after the point: 1.5000 becomes
			// 1.5, 1.0000 becomes 1.0 and .0750 becomes .075. Labels without a point, such as 1/2,
			// are left as they are.
			while (decimal >= 0 && end > decimal + 2 && strMultiplier.charAt(end - 1) == '0') {
				--end;
			}

			strMultiplier = strMultiplier.substring(0, end);
		}

		return strMultiplier;
	}

	/**
	 * Joins the announcer names of non-prefix preparations with commas and no spaces, in insertion
	 * order; prefix preparations are skipped because the name builders place the prefix
	 * themselves.
	 */
	public String getPreparationString() {
		final StringBuilder sb = new StringBuilder();

		for (final Preparation prep : getPreparations()) {
			if (!prep.isPrefix()) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(prep.getAnnouncerName());
			}
		}

		return sb.toString();
	}

    /**
     * Prepends the first prefix preparation's name and a space when one exists; name is the
     * inherited selection name.
     */
    public String getNameIncludingPrefix() {
        final String prefix = getPreparationPrefix();
        final StringBuilder b = new StringBuilder();
        b.append(prefix == null ? "" : prefix + " ").append(name);
        return b.toString();
    }

    /**
     * Order is multiplier label, prefix, name, e.g. a 5000 multiplier with a prefix gives "1/2
     * prefix name".
     */
    public String getNameIncludingMultiplierAndPrefix() {
        final String multiplier = getMultiplierToString();
        final String prefix = getPreparationPrefix();
        final StringBuilder b = new StringBuilder();
        b.append(multiplier == null ? "" : multiplier + " ").append(prefix != null ? prefix + " " : "").append(name);
        return b.toString();
    }

    /**
     * The recipe's announcer name replaces the selection name only while the two names still
     * match, so a renamed selection keeps its own name.
     */
    public String getAnnouncerNameIncludingPrefix() {
        final String prefix = getPreparationPrefix();
        final StringBuilder b = new StringBuilder();
        b.append(prefix == null ? "" : prefix + " ");
        b.append(recipe != null && recipe.getName().equals(name) ? recipe.getAnnouncerName() : name);
        return b.toString();
    }

    public String getAnnouncerNameIncludingMultiplierAndPrefix() {
        final String multiplier = getMultiplierToString();
        final String prefix = getPreparationPrefix();
        final StringBuilder b = new StringBuilder();
        b.append(multiplier == null ? "" : multiplier + " ").append(prefix != null ? prefix + " " : "");
        b.append(recipe != null && recipe.getName().equals(name) ? recipe.getAnnouncerName() : name);
        return b.toString();
    }

	/**
	 * A ComboSelection takes getOloName from its matched item, looked up without filtering
	 * disabled or invalid menus; other selections use the recipe's getOloName while the names
	 * still match.
	 */
	public String getOloNameIncludingPrefix(final Store store) {
		final String prefix = getPreparationPrefix();
		final StringBuilder b = new StringBuilder();
		b.append(prefix == null ? "" : prefix + " ");
		if (this instanceof ComboSelection) {
			b.append(((ComboSelection)this).getItem(store, false, false).getOloName());
		} else {
			b.append(recipe != null && recipe.getName().equals(name) ? recipe.getOloName() : name);
		}
		return b.toString();
	}

	/**
	 * Unlike getOloNameIncludingPrefix this variant has no combo case and always goes through the
	 * recipe or the selection name.
	 */
	public String getOloNameIncludingMultiplierAndPrefix() {
		final String multiplier = getMultiplierToString();
		final String prefix = getPreparationPrefix();
		final StringBuilder b = new StringBuilder();
		b.append(multiplier == null ? "" : multiplier + " ").append(prefix != null ? prefix + " " : "");
		b.append(recipe != null && recipe.getName().equals(name) ? recipe.getOloName() : name);
		return b.toString();
	}

	public void setOrderedBy(final User orderedBy) {
		this.orderedBy = orderedBy;
		updated = true;
	}

	public User getOrderedBy() {
		return orderedBy;
	}

	public void setIndefiniteHold() {
		setIndefiniteHold(true);
	}

	/**
	 * Keeps the current date and time but moves the year to INDEFINITE_HOLD_YEAR, which
	 * isIndefiniteHold detects by year alone.
	 */
	public void setIndefiniteHold(final boolean elapsed) {
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, INDEFINITE_HOLD_YEAR);
		setHold(cal.getTime(), true);
	}

	public boolean isIndefiniteHold() {
		return isIndefiniteHold(getHold());
	}

	/**
	 * Only the year is compared, in the default calendar and time zone, so any date in that year
	 * counts; null means no hold.
	 */
	public static boolean isIndefiniteHold(final Date hold) {
		if (hold != null) {
			final Calendar cal = Calendar.getInstance();
			cal.setTime(hold);

			return cal.get(Calendar.YEAR) == INDEFINITE_HOLD_YEAR;
		}

		return false;
	}

	public void setIndefinitePrepTimeHold() {
		setIndefinitePrepTimeHold(true);
	}

	/**
	 * Same technique with INDEFINITE_PREP_TIME_HOLD_YEAR, so the two kinds of indefinite hold stay
	 * distinguishable.
	 */
	public void setIndefinitePrepTimeHold(final boolean elapsed) {
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, INDEFINITE_PREP_TIME_HOLD_YEAR);
		setHold(cal.getTime(), true);
	}

	public boolean isIndefinitePrepTimeHold() {
		return isIndefinitePrepTimeHold(getHold());
	}

	public static boolean isIndefinitePrepTimeHold(final Date hold) {
		if (hold != null) {
			final Calendar cal = Calendar.getInstance();
			cal.setTime(hold);

			return cal.get(Calendar.YEAR) == INDEFINITE_PREP_TIME_HOLD_YEAR;
		}

		return false;
	}

	/**
	 * Holds for ms milliseconds from now; a negative ms gives a past date, which isHold treats as
	 * no longer held.
	 */
	public void setHold(final int ms) {
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MILLISECOND, ms);
		setHold(cal.getTime(), true);
	}

	/**
	 * Milliseconds until the hold time, clamped to 0 when there is no hold or it has passed; an
	 * indefinite hold yields a very large value.
	 */
	public long getRemainingHold() {
		long ms = hold == null ? 0L : hold.getTime() - System.currentTimeMillis();
		return ms > 0 ? ms : 0L;
	}

	public void setHold(final Date hold) {
		setHold(hold, true);
	}

	/**
	 * Raises updated only when the hold actually changes, with null compared as a value of its
	 * own.
	 */
	public void setHold(final Date hold, final boolean elapsed) {
		if ((this.hold == null && hold != null) || (this.hold != null && hold == null) || (this.hold != null
				&& hold != null && !this.hold.equals(hold))) {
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
	 * Held only while the hold time is strictly after the given date; equal times count as
	 * released.
	 */
	public boolean isHold(final Date date) {
		return getHold() != null && getHold().getTime() > date.getTime();
	}

	public void setMenuId(final long menuId) {
		this.menuId = menuId;
		updated = true;
	}

	public long getMenuId() {
		return menuId;
	}

	/**
	 * Copies id, name and percentage from the comp first, so that isComplimentary sees the new
	 * name when deciding whether to keep the user; a comp with an empty name leaves compBy null.
	 */
	public void setComplimentary(final Comp comp, final User user) {
		this.compId = comp.getId();
		this.compName = comp.getName();
		this.compPercentage = comp.getPercentage();
		this.compBy = isComplimentary() ? user : null;
		updated = true;
	}

	public void setComplimentaryId(final long compId) {
		this.compId = compId;
		updated = true;
	}

	/**
	 * Clearing the name (null or empty) also drops compBy, keeping the rule that a user is
	 * recorded only for an active comp.
	 */
	public void setComplimentaryName(final String compName) {
		this.compName = compName;
		if (!isComplimentary()) {
			this.compBy = null;
		}
		updated = true;
	}

	public void setComplimentaryPercentage(final int compPercentage) {
		this.compPercentage = compPercentage;
		updated = true;
	}

	public void setComplimentaryDescription(final String description) {
		this.compDescription = description;
		updated = true;
	}

	/**
	 * A comp counts only when its name is non-empty; id and percentage are not consulted.
	 */
	public boolean isComplimentary() {
		return compName != null && compName.length() > 0;
	}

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

	public Item getItem(final Store store) {
		return getItem(store, true, true);
	}

	public Item getItem(final Store store, final boolean filterDisabledMenu) {
		return getItem(store, filterDisabledMenu, true);
	}

	/**
	 * Resolves the menu item: the menu must exist and, depending on the flags, be enabled and
	 * valid, or null is returned. With a recipe the item comes from that menu; a recipe-less
	 * ComboSelection uses refId as a store item id. If both give nothing, all store items are
	 * scanned by name.
	 */
	public Item getItem(final Store store, final boolean filterDisabledMenu, final boolean filterNotValid) {
		Item item = null;
		final Menu menu = store.getMenu(getMenuId());
		if (menu == null || (filterDisabledMenu && menu.isDisabled()) || (filterNotValid && !menu.isValid())) {
			return null;
		}

		if (getRecipe() == null) {
			if (this instanceof ComboSelection) {
				item = store.getItem(getRefId());
			}
		} else {
			item = menu.getItem(getRecipe());
		}

		// Fallback by name: only items whose kind matches the selection (combo, main, side)
		// qualify, and the scan does not stop early, so when several match, the last one
		// enumerated is returned.
		if (item == null) {
			final Enumeration en = store.getItems();
			while (en.hasMoreElements()) {
				final Item itemEntry = (Item)en.nextElement();
				if (itemEntry.getName().equals(getName())) {
					if ((this instanceof ComboSelection && itemEntry instanceof ComboItem)
							|| (this instanceof MainSelection && itemEntry instanceof MainItem)
							|| (this instanceof SideSelection && itemEntry instanceof SideItem)) {
						item = itemEntry;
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
	 * Returns the discount for an active comp that is not a loyalty redemption, else 0;
	 * compPercentage is scaled by 10000, so 5000 is half. basePrice, when given, replaces
	 * getCharge(). The new calculation floors per unit: charge 1000, quantity 3, 5000 gives 1000/3
	 * = 333, 333*5000/10000 = 166.5 floored to 166, times 3 = 498. The old one floors the whole
	 * line: 1000*5000/10000 = 500.
	 */
	public long getComplimentaryAmount(final Long basePrice) {
		long value = 0L;
		if (isComplimentary() && !isLoyaltyRedemption()) {
			if (order.isNewCompCalc()) {
				long singleCharge = (basePrice == null ? getCharge() : basePrice) / quantity;
				long calcCharge = singleCharge * compPercentage;
				if (calcCharge != 0) {
					value = Math.round(Math.floor(calcCharge / (double)DEFAULT_MULTIPLIER)) * quantity;
				}
			} else {
				long calcCharge = (basePrice == null ? getCharge() : basePrice) * compPercentage;
				if (calcCharge != 0) {
					value = Math.round(Math.floor(calcCharge / (double)DEFAULT_MULTIPLIER));
				}
			}
		}
		return value;
	}

	/**
	 * Stored only while isComplimentary() holds, so the comp name must be set first; otherwise
	 * compBy becomes null.
	 */
	public void setComplimentaryBy(final User compBy) {
		if (isComplimentary()) {
			this.compBy = compBy;
		} else {
			this.compBy = null;
		}
		updated = true;
	}

	public User getComplimentaryBy() {
		return compBy;
	}

	public void setLoyaltyBy(final User loyaltyBy) {
		this.loyaltyBy = loyaltyBy;
		updated = true;
	}

	public User getLoyaltyBy() {
		return loyaltyBy;
	}

	/**
	 * True when this selection or any Selection ancestor has a loyalty user, so children of a
	 * redeemed selection count as redeemed; getCharge, by contrast, zeroes only on this
	 * selection's own loyaltyBy.
	 */
	public boolean isLoyaltyRedemption() {
		return loyaltyBy != null || (getParent() instanceof Selection && ((Selection)getParent()).isLoyaltyRedemption());
	}

	/**
	 * Adds a new PreparationCharge and registers the veto listener, returning true; an existing
	 * one only gets its charge replaced and returns false. Either way updated is raised, and null
	 * is ignored with false.
	 */
	public synchronized boolean add(final Preparation preparation, final long charge) {
		boolean result = false;

		if (preparation != null) {
			PreparationCharge oldPrep = getPreparationCharge(preparation);

			if (oldPrep == null) {
				preparations.addElement(new PreparationCharge(preparation, charge));
				preparation.getSerializer().addDeleteVetoListener(this);
				result = true;
			} else {
				oldPrep.setCharge(charge);
			}
			
			updated = true;
		}

		return result;
	}

	/**
	 * Replaces any existing charge for the same preparation, recording the old one in
	 * removedPreparations through remove(), then appends it and registers the listener; read uses
	 * this path.
	 */
	protected synchronized void add(final PreparationCharge preparationCharge) {
		remove(preparationCharge.getPreparation());
		preparations.addElement(preparationCharge);
		preparationCharge.getPreparation().getSerializer().addDeleteVetoListener(this);
		updated = true;
	}

	/**
	 * The removal inside the for-each is followed at once by break, so the vector's iterator is
	 * never advanced after the modification. Returns false when the preparation is absent.
	 */
	public synchronized boolean remove(final Preparation preparation) {
		boolean result = false;

		for (final PreparationCharge preparationCharge : preparations) {
			if (preparationCharge.preparation.equals(preparation)) {
				preparations.remove(preparationCharge);
				preparation.getSerializer().removeDeleteVetoListener(this);
				removedPreparations.addElement(preparation);
				updated = true;

				result = true;
				break;
			}
		}

		return result;
	}

	public Iterable<PreparationCharge> getPreparationCharges() {
		return preparations;
	}

	/**
	 * Returns a fresh vector of the preparations, so callers may iterate it while calling
	 * remove(Preparation), as read does.
	 */
	public Iterable<Preparation> getPreparations() {
		final Vector<Preparation> preps = new Vector<Preparation>();
		for (final PreparationCharge preparationCharge : preparations) {
			preps.addElement(preparationCharge.preparation);
		}
		return preps;
	}

	public PreparationCharge getPreparationCharge(final Preparation prep) {
		for (final PreparationCharge preparationCharge : preparations) {
			if (preparationCharge.preparation.equals(prep)) {
				return preparationCharge;
			}
		}
		return null;
	}

	public long getCharge(final Preparation prep) {
		return getCharge(prep, null);
	}

	/**
	 * Returns the multiplied preparation charge, or 0 when absent. With a tax override, the charge
	 * counts only if it holds no amount for that tax, or if the order overrides that tax for this
	 * selection and the stored amount is 0; otherwise it is left out of the total.
	 */
	public long getCharge(final Preparation prep, final CustomerOrderTax taxTotalOverride) {
		PreparationCharge charge = getPreparationCharge(prep);
		long result = (charge != null && (taxTotalOverride == null || !charge.containsTaxAmount(taxTotalOverride) || (order.isTaxOverride(taxTotalOverride, this) && charge.getTaxAmount(taxTotalOverride).longValue() == 0L))) ? applyMultiplier(charge.charge) : 0L;

		return result;
	}

	/**
	 * Compounds the percent multipliers of all preparations, with integer division after each
	 * step: 150 then 50 gives 100*150/100 = 150, then 150*50/100 = 75. With no preparations it
	 * returns 100.
	 */
	public int getPreparationMultiplier() {
		int result = 100;
		
		for (PreparationCharge charge : preparations) {
			if (charge.preparation.getMultiplier() != 100) {
				result = result * charge.getPreparation().getMultiplier() / 100;
			}
		}
		
		return result;
	}

	/**
	 * Unregisters and records every preparation as removed before clearing, so
	 * getRemovedPreparations lists them until the next written().
	 */
	public synchronized void removeAllPreparations() {
		for (PreparationCharge preparationCharge : preparations) {
			preparationCharge.preparation.getSerializer().removeDeleteVetoListener(this);
			removedPreparations.addElement(preparationCharge.preparation);
		}
		preparations.removeAllElements();
		updated = true;
	}

	public boolean contains(final Preparation prep) {
		return getPreparationCharge(prep) != null;
	}

	/**
	 * Returns the first prefix preparation in insertion order; any later prefix preparation is
	 * ignored by the name builders.
	 */
	public String getPreparationPrefix() {
		for (final PreparationCharge preparationCharge : preparations) {
			if (preparationCharge.getPreparation().isPrefix()) {
				return preparationCharge.getPreparation().getName();
			}
		}

		return null;
	}

	public String getAnnouncerPreparationPrefix() {
		for (final PreparationCharge preparationCharge : preparations) {
			if (preparationCharge.getPreparation().isPrefix()) {
				return preparationCharge.getPreparation().getAnnouncerName();
			}
		}

		return null;
	}

	public void add(final Ingredient ingredient) {
		add(ingredient, false);
	}

	/**
	 * Adds an extra portion of an ingredient already in the recipe, at no charge; ingredients from
	 * outside the recipe must go through add(Recipe, long). A recipe must be set first.
	 */
	public void add(final Ingredient ingredient, final boolean isOnSide) {
		if (!recipe.contains(ingredient)) {
			throw new RuntimeException("Ingredient is not part of recipe from item, recipe and additional charge must be specified");
		}

		add(ingredient, recipe, 0L, isOnSide);
	}

	/**
	 * Adds an extra ingredient through a single-ingredient recipe that carries the charge; any
	 * other ingredient count throws.
	 */
	public void add(final Recipe recipe, final long charge) {
		if (recipe.getIngredientCount() != 1) {
			throw new RuntimeException("Recipe for additional ingredient can only contain 1 ingredient");
		}

		add((Ingredient)recipe.getIngredients().iterator().next(), recipe, charge);
	}

	private synchronized void add(final Ingredient ingredient, final Recipe recipe, final long charge) {
		add(ingredient, recipe, charge, false);
	}

	/**
	 * Creates a change with quantity 1 and registers listeners on the ingredient and its recipe,
	 * or updates the existing change for the ingredient; the charge of an existing change is kept.
	 * Null ingredients are ignored.
	 */
	private synchronized void add(final Ingredient ingredient, final Recipe recipe, final long charge, final boolean onSide) {
		if (ingredient != null) {
			final Change change = getChange(ingredient);
			if (change == null) {
				changes.addElement(new Change(ingredient, onSide ? CHANGE_ON_THE_SIDE : CHANGE_EXTRA, 1, recipe, charge));
				ingredient.getSerializer().addDeleteVetoListener(this);
				if (recipe != null) {
					recipe.getSerializer().addDeleteVetoListener(this);
				}
			} else {
				// Repeating the same kind increments the count; switching between extra and
				// on-the-side, or adding over a light or none change, restarts at 1. Example:
				// extra, extra gives quantity 2; then on the side gives quantity 1 with type
				// CHANGE_ON_THE_SIDE.
				if ((change.getType() == CHANGE_EXTRA && !onSide) || (change.getType() == CHANGE_ON_THE_SIDE && onSide)) {
					change.setQuantity(change.getQuantity() + 1);
				} else {
					change.setQuantity(1);
				}

				// At the end to set proper type.
				change.setType(onSide ? CHANGE_ON_THE_SIDE : CHANGE_EXTRA);
			}

			updated = true;

		}
	}

	/**
	 * Replaces any change for the same ingredient, recording the old one as removed, then appends
	 * the new change and registers listeners; read uses this path.
	 */
	protected synchronized void add(final Change change) {
		final Change oldChange = getChange(change.getIngredient());
		if (oldChange != null) {
			remove(oldChange);
		}
		changes.addElement(change);
		change.getIngredient().getSerializer().addDeleteVetoListener(this);
		if (change.getRecipe() != null) {
			change.getRecipe().getSerializer().addDeleteVetoListener(this);
		}
		updated = true;
	}

	/**
	 * Records the ingredient as removed before dropping the change and unregistering its
	 * ingredient and recipe listeners.
	 */
	protected synchronized void remove(final Change change) {
		removedChanges.add(change.getIngredient());
		changes.remove(change);
		change.getIngredient().getSerializer().removeDeleteVetoListener(this);
		if (change.getRecipe() != null) {
			change.getRecipe().getSerializer().removeDeleteVetoListener(this);
		}
		updated = true;
	}

	/**
	 * Drops the change for the ingredient whatever its type or quantity, unlike
	 * remove(Ingredient), which steps an extra down one unit at a time.
	 */
	public synchronized void reset(final Ingredient ingredient) {
		final Change change = getChange(ingredient);
		if (change != null) {
			if (changes.removeElement(change)) {
				ingredient.getSerializer().removeDeleteVetoListener(this);
				if (change.getRecipe() != null) {
					change.getRecipe().getSerializer().removeDeleteVetoListener(this);
				}
				removedChanges.addElement(ingredient);
				updated = true;
			}
		}
	}

	public synchronized void remove(final Ingredient ingredient) {
		remove(ingredient, false);
	}

	/**
	 * Steps an ingredient toward less: with no change it must belong to the recipe and gains a
	 * CHANGE_NONE or CHANGE_LIGHT change; an extra or on-the-side change loses one unit and
	 * disappears at quantity 1; a none or light change only switches type.
	 */
	public synchronized void remove(final Ingredient ingredient, final boolean light) {
		final Change change = getChange(ingredient);
		if (change == null) {
			if (!recipe.contains(ingredient)) {
				throw new RuntimeException("Cannot remove an ingredient which is not part of the recipe");
			}

			// CHANGE_NONE stores quantity NO_CHANGE (0) and CHANGE_LIGHT quantity 1, both with no
			// charge and the selection's own recipe.
			changes.addElement(new Change(ingredient, light ? CHANGE_LIGHT : CHANGE_NONE, light ? 1 : NO_CHANGE, recipe, 0L));
			ingredient.getSerializer().addDeleteVetoListener(this);
			updated = true;
		} else if (change.type == CHANGE_EXTRA || change.type == CHANGE_ON_THE_SIDE) {
			if (change.getQuantity() == 1) {
				if (changes.removeElement(change)) {
					ingredient.getSerializer().removeDeleteVetoListener(this);
					if (change.getRecipe() != null) {
						change.getRecipe().getSerializer().removeDeleteVetoListener(this);
					}
					removedChanges.addElement(ingredient);
					updated = true;
				}
			} else {
				// The type is kept while decrementing, e.g. an extra with quantity 3 becomes
				// quantity 2.
				change.quantity--;
				updated = true;
			}
		} else {
			// Toggles between none and light; the quantity stays as it was.
			change.type = light ? CHANGE_LIGHT : CHANGE_NONE;
			updated = true;
		}
	}

	/**
	 * An ingredient with no change reports true.
	 */
	public boolean isNew(final Ingredient ingredient) {
		final Change change = getChange(ingredient);
		return change == null || change.isNew();
	}

	public boolean isUpdated(final Ingredient ingredient) {
		final Change change = getChange(ingredient);
		return change == null || change.isUpdated();
	}

	public Iterable<Change> getChanges() {
		return changes;
	}

	private void setChanges(final Iterable<Change> source) {
		if (!changes.isEmpty()) {
			changes.clear();
			updated = true;
		}
		for (final Change change : source) {
			changes.addElement(change);
		}
	}

	/**
	 * Returns a copied vector, so it stays stable if the changes are edited while it is iterated.
	 */
	public Iterable<Ingredient> getChangedIngredients() {
		final Vector<Ingredient> vector = new Vector<Ingredient>();
		for (final Change change : changes) {
			vector.addElement(change.ingredient);
		}
		return vector;
	}

	public int getChangeType(final Ingredient ingredient) {
		final Change change = getChange(ingredient);
		return change == null ? NO_CHANGE : change.type;
	}

	public long getCharge(final Ingredient ingredient) {
		return getCharge(ingredient, null);
	}

	/**
	 * The per-unit change charge is multiplied and then scaled by the change quantity: charge 150,
	 * quantity 2, multiplier 5000 gives 2*75 = 150. Tax-override filtering follows
	 * getCharge(Preparation, CustomerOrderTax).
	 */
	public long getCharge(final Ingredient ingredient, final CustomerOrderTax taxTotalOverride) {
		final Change change = getChange(ingredient);
		return (change != null && (taxTotalOverride == null || !change.containsTaxAmount(taxTotalOverride) || (order.isTaxOverride(taxTotalOverride, this) && change.getTaxAmount(taxTotalOverride).longValue() == 0L))) ? (change.quantity * applyMultiplier(change.charge)) : 0L;
	}

	public int getQuantity(final Ingredient ingredient) {
		final Change change = getChange(ingredient);
		return change == null ? NO_CHANGE : change.quantity;
	}

	public Recipe getRecipe(final Ingredient ingredient) {
		final Change change = getChange(ingredient);
		return change == null ? null : change.recipe;
	}

	/**
	 * Amount of the ingredient within the change's recipe, or null without a change or recipe.
	 */
	public Measurement getMeasurement(final Ingredient ingredient) {
		final Change change = getChange(ingredient);
		return change != null && change.recipe != null ? change.recipe.getQuantity(ingredient) : null;
	}

	/**
	 * Records each ingredient as removed and drops the ingredient and change-recipe listeners
	 * before clearing; updated is raised even when nothing was held.
	 */
	public synchronized void removeAllChanges() {
		for (final Change change : changes) {
			final Ingredient ingredient = change.getIngredient();
			removedChanges.addElement(ingredient);
			ingredient.getSerializer().removeDeleteVetoListener(this);
			if (change.getRecipe() != null) {
				change.getRecipe().getSerializer().removeDeleteVetoListener(this);
			}
		}
		changes.removeAllElements();
		updated = true;
	}

	public boolean contains(final Ingredient ingredient) {
		return getChange(ingredient) != null;
	}

	public Change getChange(final Ingredient ingredient) {
		for (final Change change : changes) {
			if (change.ingredient.equals(ingredient)) {
				return change;
			}
		}
		return null;
	}

	protected boolean contains(final Recipe recipe) {
		return getChange(recipe) != null;
	}

	/**
	 * Looks up a change by its recipe; deleting() uses it to veto deleting a recipe that still
	 * backs a change.
	 */
	protected Change getChange(final Recipe recipe) {
		for (final Change change : changes) {
			if (change.recipe.equals(recipe)) {
				return change;
			}
		}
		return null;
	}

	/**
	 * Normal line charge: current price, after loyalty, with the order's selection charge rule
	 * applied.
	 */
	public long getCharge() {
		return getCharge(getPrice(), false, true, null);
	}

	/**
	 * The tax's before-loyalty setting decides whether a loyalty redemption still counts, and the
	 * tax itself drives override filtering.
	 */
	public long getChargeForTaxCalculation(final CustomerOrderTax tax)  {
		return getCharge(getPrice(), tax.isBeforeLoyalty(), true, tax);
	}
	
	public long getCharge(final boolean beforeLoyalty) {
		return getCharge(getPrice(), beforeLoyalty, true, null);
	}

	public long getCharge(final long basePrice, final boolean beforeLoyalty, final boolean calculateSelectionRule) {
		return getCharge(basePrice, beforeLoyalty, calculateSelectionRule, null);
	}

	public long getCharge(final long basePrice, final boolean beforeLoyalty, final boolean calculateSelectionRule, final CustomerOrderTax taxTotalOverride) {
		return getCharge(basePrice, beforeLoyalty, calculateSelectionRule, taxTotalOverride, false);
	}

	/**
	 * Core charge calculation. When calculateSelectionRule is set and the order supplies a
	 * SelectionChargeRule, the rule decides the charge; otherwise it is (multiplied base price +
	 * extras) * quantity + setCharge, where a set charge replaces the base price. A loyalty
	 * redemption yields 0 unless beforeLoyalty is true.
	 */
	public long getCharge(final long basePrice, final boolean beforeLoyalty, final boolean calculateSelectionRule, final CustomerOrderTax taxTotalOverride, final boolean taxTotalAddition) {
		final SelectionChargeRule selectionRule = calculateSelectionRule && order != null ? (SelectionChargeRule)order.getSelectionChargeRule(this) : null;
		final long charge;

		if (selectionRule != null) {
			charge = selectionRule.getCharge(this, beforeLoyalty, taxTotalOverride);

			// A rule can make the item free yet still taxable; the charge is then recomputed
			// without the rule, so the tax base is the unruled price.
			if (taxTotalOverride != null && charge == 0 && selectionRule.isFreeItemsTaxable()) {
				return getCharge(basePrice, beforeLoyalty, false, taxTotalOverride);
			}
		} else {
			boolean setChargeOverride = setCharge != null;
			final long basePriceTotal;
			// When computing a tax total, a base price that already holds an amount for that tax
			// (in additionTaxes if taxTotalAddition, else taxes) is excluded along with the set
			// charge, unless the order overrides that tax for this selection and the stored amount
			// is 0. Only the extras then contribute.
			if (taxTotalOverride != null && (taxTotalAddition ? containsAdditionTaxAmount(taxTotalOverride) : containsTaxAmount(taxTotalOverride)) && (!order.isTaxOverride(taxTotalOverride, this) || (taxTotalAddition ? getAdditionTaxAmount(taxTotalOverride).longValue() != 0L : getTaxAmount(taxTotalOverride).longValue() != 0L))) {
				basePriceTotal = 0L;
				setChargeOverride = false;
			} else {
				basePriceTotal = setChargeOverride ? 0L : applyMultiplier(basePrice);
			}
			// Invoked right before the extras are summed; its body is empty in this class.
			calculateSidesCharge();
			final long extraSubTotal = (basePriceTotal + getExtraCharge(taxTotalOverride));

			// Example: price 1000, default multiplier, one extra charged 200, quantity 2 and no
			// set charge give (1000 + 200) * 2 = 2400; with setCharge 500 the base drops out,
			// giving 200 * 2 + 500 = 900.
			charge = extraSubTotal * quantity + (setChargeOverride ? setCharge : 0);
		}

		return loyaltyBy == null || beforeLoyalty ? charge : 0L;
	}

	/**
	 * False without an order or a rule; otherwise the rule reports whether it applies to this
	 * selection.
	 */
	public boolean isSelectionChargeRuleApplied() {
		final SelectionChargeRule selectionRule = order == null ? null : (SelectionChargeRule)order.getSelectionChargeRule(this);
		return selectionRule == null ? false : selectionRule.isApplied(this);
	}

	protected long getExtraCharge(final CustomerOrderTax taxTotalOverride) {
		return getIngredientsCharge(taxTotalOverride) + getPreparationsCharge(taxTotalOverride);
	}

	protected long getExtraTaxAmount(final CustomerOrderTax tax) {
		return getIngredientsTaxAmount(tax) + getPreparationsTaxAmount(tax);
	}

	protected synchronized void calculateSidesCharge() {
	}

	protected long getIngredientsCharge(final CustomerOrderTax taxTotalOverride) {
		long subTotal = 0L;
		for (final Ingredient ingredient : getChangedIngredients()) {
			subTotal += getCharge(ingredient, taxTotalOverride);
		}

		return subTotal;
	}

	protected long getPreparationsCharge(final CustomerOrderTax taxTotalOverride) {
		long subTotal = 0L;
		for (final Preparation preparation : getPreparations()) {
			subTotal += getCharge(preparation, taxTotalOverride);
		}
		return subTotal;
	}

	/**
	 * Sums the multiplied per-ingredient tax amounts, treating missing ones as 0; unlike
	 * getCharge(Ingredient) it does not scale by the change quantity.
	 */
	protected long getIngredientsTaxAmount(final CustomerOrderTax tax) {
		long subTotal = 0L;
		for (final Ingredient ingredient : getChangedIngredients()) {
			Long ingredientTaxAmount = getTaxAmount(ingredient, tax);
			subTotal += ingredientTaxAmount == null ? 0L: ingredientTaxAmount.longValue();
		}
		return subTotal;
	}

	protected long getPreparationsTaxAmount(final CustomerOrderTax tax) {
		long subTotal = 0L;
		for (final Preparation preparation : getPreparations()) {
			Long preparationTaxAmount = getTaxAmount(preparation, tax);
			subTotal += preparationTaxAmount == null ? 0L: preparationTaxAmount.longValue();
		}
		return subTotal;
	}

	/**
	 * Replaces any amount for the tax and registers the veto listener; a null tax is ignored.
	 */
	public synchronized void addTaxAmount(final CustomerOrderTax tax, final long amount) {
		if (tax != null) {
			taxes.put(tax, amount);
			tax.getSerializer().addDeleteVetoListener(this);
			updated = true;
		}
	}

	/**
	 * Unregisters and raises updated only when the tax was actually held.
	 */
	public synchronized void removeTaxAmount(final CustomerOrderTax tax) {
		if (taxes.remove(tax) != null) {
			
			tax.getSerializer().removeDeleteVetoListener(this);
			updated = true;
		}
	}

	/**
	 * Unregisters every tax before clearing; an empty map leaves updated untouched.
	 */
	public synchronized void removeAllTaxAmounts() {
		if (taxes.size() > 0) {
			for (final CustomerOrderTax tax : taxes.keySet()) {
				tax.getSerializer().removeDeleteVetoListener(this);
			}
			taxes.clear();
			updated = true;
		}
	}

	public Long getTaxAmount(final CustomerOrderTax tax) {
		return taxes.get(tax);
	}

	public boolean containsTaxAmount(final CustomerOrderTax tax) {
		return taxes.containsKey(tax);
	}

	public int getTaxAmountCount() {
		return taxes.size();
	}

	/**
	 * Live key view of taxes, which is why read collects removals in a separate list before
	 * calling removeTaxAmount.
	 */
	public Set<CustomerOrderTax> getTaxAmounts() {
		return taxes.keySet();
	}

	/**
	 * Mirrors addTaxAmount for additionTaxes; both maps register the same listener, and deleting()
	 * vetoes a tax held in either.
	 */
	public synchronized void addAdditionTaxAmount(final CustomerOrderTax tax, final long amount) {
		if (tax != null) {
			additionTaxes.put(tax, amount);
			tax.getSerializer().addDeleteVetoListener(this);
			updated = true;
		}
	}

	public synchronized void removeAdditionTaxAmount(final CustomerOrderTax tax) {
		if (additionTaxes.remove(tax) != null) {

			tax.getSerializer().removeDeleteVetoListener(this);
			updated = true;
		}
	}

	public synchronized void removeAllAdditionTaxAmounts() {
		if (additionTaxes.size() > 0) {
			for (final CustomerOrderTax tax : additionTaxes.keySet()) {
				tax.getSerializer().removeDeleteVetoListener(this);
			}
			additionTaxes.clear();
			updated = true;
		}
	}

	public Long getAdditionTaxAmount(final CustomerOrderTax tax) {
		return additionTaxes.get(tax);
	}

	public boolean containsAdditionTaxAmount(final CustomerOrderTax tax) {
		return additionTaxes.containsKey(tax);
	}

	public int getAdditionTaxAmountCount() {
		return additionTaxes.size();
	}

	public Set<CustomerOrderTax> getAdditionTaxAmounts() {
		return additionTaxes.keySet();
	}

	/**
	 * Per-preparation tax amounts live on the PreparationCharge; a preparation not on this
	 * selection is ignored.
	 */
	public synchronized void addTaxAmount(final Preparation preparation, final CustomerOrderTax tax, final long amount) {
		final PreparationCharge charge = getPreparationCharge(preparation);
		if (charge != null) {
			charge.addTaxAmount(tax, amount);
		}
	}

	public synchronized void removeTaxAmount(final Preparation preparation, final CustomerOrderTax tax) {
		final PreparationCharge charge = getPreparationCharge(preparation);
		if (charge != null) {
			charge.removeTaxAmount(tax);
		}
	}

	public synchronized void removeAllTaxAmounts(final Preparation preparation) {
		final PreparationCharge charge = getPreparationCharge(preparation);
		if (charge != null) {
			charge.removeAllTaxAmounts();
		}
	}

	/**
	 * The stored tax is per unit at the default scale, so it is returned multiplied: 80 at
	 * multiplier 5000 gives 40. Null when the preparation or the tax amount is absent.
	 */
	public Long getTaxAmount(final Preparation preparation, final CustomerOrderTax tax) {
		final PreparationCharge charge = getPreparationCharge(preparation);
		return charge == null || charge.getTaxAmount(tax) == null ? null : Long.valueOf(applyMultiplier(charge.getTaxAmount(tax).longValue()));
	}

	public boolean containsTaxAmount(final Preparation preparation, final CustomerOrderTax tax) {
		final PreparationCharge charge = getPreparationCharge(preparation);
		return charge == null ? false : charge.containsTaxAmount(tax);
	}

	public int getTaxAmountCount(final Preparation preparation) {
		final PreparationCharge charge = getPreparationCharge(preparation);
		return charge == null ? 0 : charge.getTaxAmountCount();
	}

	/**
	 * Returns an empty set when the preparation is absent, whereas getTaxAmounts(Ingredient)
	 * returns null in the same case.
	 */
	public Set<CustomerOrderTax> getTaxAmounts(final Preparation preparation) {
		final PreparationCharge charge = getPreparationCharge(preparation);
		return charge == null ? new TreeSet<CustomerOrderTax>() : charge.getTaxAmounts();
	}

	/**
	 * Ingredient tax amounts are stored on the Change itself and, unlike selection-level taxes,
	 * register no veto listener.
	 */
	public synchronized void addTaxAmount(final Ingredient ingredient, final CustomerOrderTax tax, final long amount) {
		final Change change = getChange(ingredient);
		if (change != null) {
			change.addTaxAmount(tax, amount);
		}
	}

	public synchronized void removeTaxAmount(final Ingredient ingredient, final CustomerOrderTax tax) {
		final Change change = getChange(ingredient);
		if (change != null) {
			change.removeTaxAmount(tax);
		}
	}

	public synchronized void removeAllTaxAmounts(final Ingredient ingredient) {
		final Change change = getChange(ingredient);
		if (change != null) {
			change.removeAllTaxAmounts();
		}
	}

	public Long getTaxAmount(final Ingredient ingredient, final CustomerOrderTax tax) {
		final Change change = getChange(ingredient);
		return change == null || change.getTaxAmount(tax) == null ? null : Long.valueOf(applyMultiplier(change.getTaxAmount(tax).longValue()));
	}

	public boolean containsTaxAmount(final Ingredient ingredient, final CustomerOrderTax tax) {
		final Change change = getChange(ingredient);
		return change == null ? false : change.containsTaxAmount(tax);
	}

	public int getTaxAmountCount(final Ingredient ingredient) {
		final Change change = getChange(ingredient);
		return change == null ? 0 : change.getTaxAmountCount();
	}

	public Set<CustomerOrderTax> getTaxAmounts(final Ingredient ingredient) {
		final Change change = getChange(ingredient);
		return change == null ? null : change.getTaxAmounts();
	}

	/**
	 * One preparation on the selection with its charge and per-tax amounts. Equality is by
	 * preparation only, which lets vector lookups and removals find the charge for a preparation
	 * regardless of amounts.
	 */
	public static class PreparationCharge extends SerializableAdapter {
		/**
		 * Set by Selection.written once the owning selection is persisted; isNew reports its
		 * negation.
		 */
		protected boolean serialized = false;
		protected Preparation preparation = null;
		protected long charge = 0L;

		protected final TreeMap<CustomerOrderTax, Long> taxes = new TreeMap<CustomerOrderTax, Long>();

		protected PreparationCharge() {
		}

		public PreparationCharge(final Preparation preparation, final long charge) {
			this.preparation = preparation;
			this.charge = charge;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void read(final MappingFactory mf, final Map xml) throws Exception {
			super.read(mf, xml);

			// The preparation reference is optional here; Selection.read drops charges that
			// resolve to none.
			preparation = xml.get("preparation") == null ? null : (Preparation)mf.get(Preparation.class, mf.getLong(xml, "preparation").longValue(), mf.getString(xml, "@url"));
			setCharge(mf.getLong(xml, "charge"));

			// Taxes resolve through the customerOrder that Selection.read puts into the map before
			// creating this object; here reconciliation matches by tax name rather than by id.
			if (xml.get("taxes") != null) {
				final CustomerOrder order = (CustomerOrder)xml.get("customerOrder");
				ArrayList<String> taxNames = new ArrayList<>();
				ArrayList<CustomerOrderTax> temp = new ArrayList<CustomerOrderTax>();
				for (final Map.Entry<String, String> entry : ((Map<String, String>)xml.get("taxes")).entrySet()) {
					final CustomerOrderTax tax = order.getTax(entry.getKey());
					addTaxAmount(tax, Long.parseLong(entry.getValue()));
					taxNames.add(tax.getName());
				}
				for (final CustomerOrderTax tax : getTaxAmounts()) {
					if (!taxNames.contains(tax.getName())) {
						temp.add(tax);
					}
				}
				for (final CustomerOrderTax t : temp) {
					removeTaxAmount(t);
				}
			} else {
				removeAllTaxAmounts();
			}
		}

		@Override
		public Map write(final MappingFactory mf, final boolean all) {
			final Map m = super.write(mf, all);

			if (getPreparation() != null) {
				mf.put(m, "preparation", Long.valueOf(getPreparation().getId()));
			}
			mf.put(m, "charge", Long.valueOf(getCharge()));

			if (!taxes.isEmpty()) {
				final HashMap<String, String> temp = new HashMap<String, String>();
				m.put("taxes", temp);
				for (final Map.Entry<CustomerOrderTax, Long> entry : taxes.entrySet()) {
					temp.put(entry.getKey().getName(), entry.getValue().toString());
				}
			}

			return m;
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

		public void setCharge(final long charge) {
			this.charge = charge;
			updated = true;
		}

		public synchronized void addTaxAmount(final CustomerOrderTax tax, final long amount) {
			if (tax != null) {
				taxes.put(tax, amount);
				updated = true;
			}
		}

		public synchronized void removeTaxAmount(final CustomerOrderTax tax) {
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

		public Long getTaxAmount(final CustomerOrderTax tax) {
			return taxes.get(tax);
		}

		public boolean containsTaxAmount(final CustomerOrderTax tax) {
			return taxes.containsKey(tax);
		}

		public int getTaxAmountCount() {
			return taxes.size();
		}

		public Set<CustomerOrderTax> getTaxAmounts() {
			return taxes.keySet();
		}

		/**
		 * Compares preparations only; o.getClass().isInstance(this) accepts o when this is of o's
		 * class or one of its subclasses.
		 */
		@Override
		public boolean equals(final Object o) {
			return o != null && o.getClass().isInstance(this) && ((PreparationCharge)o).getPreparation().equals(preparation);
		}
	}

	/**
	 * One ingredient change: type, count, per-unit charge, the recipe supplying the ingredient,
	 * and per-tax amounts. Equality is by ingredient, which is how changes.remove and
	 * removeElement find it.
	 */
	public static class Change extends SerializableAdapter {
		protected int type = CHANGE_NONE;
		protected int quantity = 1;
		protected long charge = 0L;
		protected boolean serialized = false;

		protected Recipe recipe = null;
		protected Ingredient ingredient = null;

		protected final TreeMap<CustomerOrderTax, Long> taxes = new TreeMap<CustomerOrderTax, Long>();

		protected Change() {
		}

		public Change(final Ingredient ingredient, final int type, final int quantity, final Recipe recipe, final long charge) {
			this.ingredient = ingredient;
			this.type = type;
			this.quantity = quantity;
			this.recipe = recipe;
			this.charge = charge;
		}

		@Override
		@SuppressWarnings("unchecked")
		public void read(final MappingFactory mf, final Map xml) throws Exception {
			super.read(mf, xml);

			setType(mf.getInteger(xml, "type"));
			setQuantity(mf.getInteger(xml, "quantity"));
			setCharge(mf.getLong(xml, "charge"));

			if (xml.get("recipe") != null) {
				// Recipe and ingredient are replaced only when their keys are present in the map.
				recipe = (Recipe)mf.get(Recipe.class, mf.getLong(xml, "recipe").longValue(), mf.getString(xml, "@url"));
			}
			if (xml.get("ingredient") != null) {
				ingredient = (Ingredient)mf.get(Ingredient.class, mf.getLong(xml, "ingredient").longValue(), mf.getString(xml, "@url"));
			}

			// Taxes resolve through the injected customerOrder and reconcile by tax id, removing
			// held taxes that were not listed.
			if (xml.get("taxes") != null) {
				ArrayList<Long> taxIds = new ArrayList<>();
				ArrayList<CustomerOrderTax> temp = new ArrayList<CustomerOrderTax>();
				for (final Map.Entry entry : ((Map<String, String>)xml.get("taxes")).entrySet()) {
					final CustomerOrderTax tax = ((CustomerOrder)xml.get("customerOrder")).getTax((String)entry.getKey());
					addTaxAmount(tax, Long.parseLong((String)entry.getValue()));
					taxIds.add(Long.valueOf(tax.getId()));
				}
				for (final CustomerOrderTax tax : getTaxAmounts()) {
					if (!taxIds.contains(Long.valueOf(tax.getId()))) {
						temp.add(tax);
					}
				}
				for (final CustomerOrderTax t : temp) {
					removeTaxAmount(t);
				}
			} else {
				removeAllTaxAmounts();
			}
		}

		@Override
		public Map write(final MappingFactory mf, final boolean all) {
			final Map m = super.write(mf, all);
			mf.put(m, "type", Integer.valueOf(getType()));
			mf.put(m, "quantity", Integer.valueOf(getQuantity()));
			mf.put(m, "charge", Long.valueOf(getCharge()));

			if (getRecipe() != null) {
				mf.put(m, "recipe", Long.valueOf(getRecipe().getId()));
			}
			if (getIngredient() != null) {
				mf.put(m, "ingredient", Long.valueOf(getIngredient().getId()));
			}

			if (!taxes.isEmpty()) {
				final HashMap<String, String> temp = new HashMap<String, String>();
				m.put("taxes", temp);
				for (final Map.Entry<CustomerOrderTax, Long> entry : taxes.entrySet()) {
					temp.put(entry.getKey().getName(), entry.getValue().toString());
				}
			}

			return m;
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

		public void setType(final int type) {
			this.type = type;
			updated = true;
		}

		public void setQuantity(final int quantity) {
			this.quantity = quantity;
			updated = true;
		}

		public void setCharge(final long charge) {
			this.charge = charge;
			updated = true;
		}

		public synchronized void addTaxAmount(final CustomerOrderTax tax, final long amount) {
			if (tax != null) {
				taxes.put(tax, amount);
				updated = true;
			}
		}

		public synchronized void removeTaxAmount(final CustomerOrderTax tax) {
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

		public Long getTaxAmount(final CustomerOrderTax tax) {
			return taxes.get(tax);
		}

		public boolean containsTaxAmount(final CustomerOrderTax tax) {
			return taxes.containsKey(tax);
		}

		public int getTaxAmountCount() {
			return taxes.size();
		}

		public Set<CustomerOrderTax> getTaxAmounts() {
			return taxes.keySet();
		}

		@Override
		public boolean equals(final Object o) {
			return o != null && o.getClass().isInstance(this) && ((Change)o).getIngredient().equals(ingredient);
		}
	}

	/**
	 * When the written event is for this selection, marks every change and preparation as
	 * serialized and not updated and empties the removal lists, so isNew and the removed lists
	 * describe state since this write.
	 */
	@Override
	public void written(final EventObject event) {
		super.written(event);
		if (event.getSource().equals(this)) {
			for (final Change change : changes) {
				change.serialized = true;
				change.setUpdated(false);
			}
			for (final PreparationCharge prep : preparations) {
				prep.serialized = true;
				prep.setUpdated(false);
			}
			removedChanges.removeAllElements();
			removedPreparations.removeAllElements();
		}
	}

	/**
	 * Raises updated only on a real change, with null compared as a value of its own.
	 */
	public void setCombineSides(final Integer combineSides) {
		if ((this.combineSides == null && combineSides != null) || (this.combineSides != null && combineSides == null) ||
				(this.combineSides != null && combineSides != null && !this.combineSides.equals(combineSides))) {
			this.combineSides = combineSides;
			updated = true;
		}
	}

	public Integer getCombineSides() {
		return combineSides;
	}

	/**
	 * Releases references only when this selection itself is the deleted object, before the
	 * inherited handling runs.
	 */
	@Override
	public void deleted(EventObject event) {
		if (event.getSource() == this) {
			release();
		}

		super.deleted(event);
	}

	/**
	 * Vetoes deleting a recipe used as the main recipe or by a change (checked only while a main
	 * recipe is set), a preparation on this selection, an ingredient with a change, or a tax held
	 * at selection level; each message names the object and this selection.
	 */
	@Override
	public void deleting(final EventObject event) throws DeleteVetoException {
		final Object source = event.getSource();

		if (source instanceof Recipe && recipe != null && (recipe.equals(source) || contains((Recipe)source))) {
			throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("SELECTION_RECIPE_X_IS_PART_OF_SELECTION_Y", new String[] {((Recipe)source).getName(), getName()}));
		} else if (source instanceof Preparation && contains((Preparation)source)) {
			throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("SELECTION_PREPS_X_IS_PART_OF_SELECTION_Y", new String[] {((Preparation)source).getName(), getName()}));
		} else if (source instanceof Ingredient && contains((Ingredient)source)) {
			throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("SELECTION_INGREDIENT_X_IS_PART_OF_SELECTION_Y", new String[] {((Ingredient)source).getName(), getName()}));
		} else if (source instanceof CustomerOrderTax && taxes.containsKey(source)) {
			throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("SELECTION_TAX_X_IS_PART_OF_SELECTION_Y", new String[] {((CustomerOrderTax)source).getName(), getName()}));
		} else if (source instanceof CustomerOrderTax && additionTaxes.containsKey(source)) {
			throw new DeleteVetoException(this, ResourceBundle.getInstance().getString("SELECTION_TAX_X_IS_PART_OF_SELECTION_Y", new String[] {((CustomerOrderTax)source).getName(), getName()}));
		}
	}

	/**
	 * Unregisters the main recipe and all change and preparation listeners, then also empties the
	 * removal lists that removeAllChanges and removeAllPreparations just filled.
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
	 * Compares with flags that skip comp, price, quantity, ordered-by, loyalty, seat, course and
	 * hold; the object must be of this class or a subclass. Users and recipes compare by
	 * reference, names and descriptions by value with null as empty. Changes, preparations, taxes
	 * and addition taxes must then match in count and content.
	 */
	public boolean isEquivalent(final Object object, final boolean includeComp, final boolean includeUnusable, final boolean includePrice, final boolean includeQuantity, final boolean includeOrderedBy, final boolean includeLoyalty, final boolean includeSeat, final boolean includeCourse, final boolean includeFutureOrder) {
		boolean result = false;

		if (getClass().isInstance(object)) {
			final Selection another = (Selection)object;
			result = StringUtils.getNonNullValue(name).equals(StringUtils.getNonNullValue(another.getName())) && StringUtils.getNonNullValue(description).equals(StringUtils.getNonNullValue(another.getDescription()))
				&& (!includeSeat || seat == another.getSeat())
				&& (!includeCourse || course == another.getCourse())
				&& (!includeQuantity || quantity == another.getQuantity()) && multiplier == another.getMultiplier()
				&& (!includePrice || getPrice() == another.getPrice()) && (!includePrice || ((getSetCharge() == null && another.getSetCharge() == null) || (getSetCharge() != null && another.getSetCharge() != null && getSetCharge().equals(another.getSetCharge()))))
				&& (!includePrice || getAdditionPrice() == another.getAdditionPrice()) && sideCount == another.getSideCount()
				&& (!includeComp || StringUtils.getNonNullValue(compName).equals(StringUtils.getNonNullValue(another.getComplimentaryName())))
				&& (!includeComp || compPercentage == another.getComplimentaryPercentage())
				&& (!includeComp || compBy == another.getComplimentaryBy())
				&& (!includeComp || (StringUtils.getNonNullValue(compDescription).equals(StringUtils.getNonNullValue(another.getComplimentaryDescription()))))
				&& (!includeLoyalty || loyaltyBy == another.getLoyaltyBy())
				&& recipe == another.getRecipe()
				&& (!includeOrderedBy || orderedBy == another.getOrderedBy())
				&& menuId == another.getMenuId()
				&& (!includeFutureOrder || ((hold == null && another.getHold() == null) || (hold != null && another.getHold() != null && hold.equals(another.getHold()))))
				&& isDeleted() == another.isDeleted();

			// Every changed ingredient must exist in the other with the same type, charge, recipe
			// when this side has one, and the same named tax amounts; equal sizes make this
			// one-way check cover both sides.
			if (result && changes.size() == another.changes.size()) {
				for (final Ingredient ingredient : getChangedIngredients()) {
					result = another.contains(ingredient);
					if (result) {
						if (getChangeType(ingredient) != another.getChangeType(ingredient) || getCharge(ingredient) != another.getCharge(ingredient)) {
							result = false;
							break;
						}

						final Recipe recipe = getRecipe(ingredient);
						final Recipe otherRecipe = another.getRecipe(ingredient);
						if (recipe != null && !recipe.equals(otherRecipe)) {
							result = false;
							break;
						}

						if (getTaxAmountCount(ingredient) != another.getTaxAmountCount(ingredient)) {
							result = false;
							break;
						}

						for (final CustomerOrderTax tax : getTaxAmounts(ingredient)) {
							boolean found = false;
							for (final CustomerOrderTax otherTax : another.getTaxAmounts(ingredient)) {
								if (tax.getName().equals(otherTax.getName()) && getTaxAmount(ingredient, tax).equals(another.getTaxAmount(ingredient, otherTax))) {
									found = true;
									break;
								}
							}

							if (!found) {
								result = false;
								break;
							}
						}
					} else {
						break;
					}
				}
			} else {
				result = false;
			}

			// Preparations match by preparation, charge and named tax amounts, comparing stored
			// amounts without the multiplier.
			if (result && preparations.size() == another.preparations.size()) {
				for (final Preparation preparation : getPreparations()) {
					final PreparationCharge prepCharge = getPreparationCharge(preparation);
					final PreparationCharge otherPrepCharge = another.getPreparationCharge(preparation);
					if (otherPrepCharge == null || prepCharge.getCharge() != otherPrepCharge.getCharge() || prepCharge.getTaxAmountCount() != otherPrepCharge.getTaxAmountCount()) {
						result = false;
						break;
					}

					for (final CustomerOrderTax tax : prepCharge.getTaxAmounts()) {
						boolean found = false;
						for (final CustomerOrderTax otherTax : otherPrepCharge.getTaxAmounts()) {
							if (tax.getName().equals(otherTax.getName()) && prepCharge.getTaxAmount(tax).equals(otherPrepCharge.getTaxAmount(otherTax))) {
								found = true;
								break;
							}
						}

						if (!found) {
							result = false;
							break;
						}
					}

					if (!result) {
						break;
					}
				}
			} else {
			  result = false;
			}

			// Selection-level taxes match by name, so taxes belonging to different orders can
			// compare equal.
			if (result && taxes.size() == another.taxes.size()) {
				for (final CustomerOrderTax tax : taxes.keySet()) {
					boolean found = false;
					for (final CustomerOrderTax otherTax : another.taxes.keySet()) {
						if (tax.getName().equals(otherTax.getName()) && taxes.get(tax).equals(another.taxes.get(otherTax))) {
							found = true;
							break;
						}
					}

					if (!found) {
						result = false;
						break;
					}
				}
			} else {
			  result = false;
			}

			if (result && additionTaxes.size() == another.additionTaxes.size()) {
				for (final CustomerOrderTax tax : additionTaxes.keySet()) {
					boolean found = false;
					for (final CustomerOrderTax otherTax : another.additionTaxes.keySet()) {
						if (tax.getName().equals(otherTax.getName()) && additionTaxes.get(tax).equals(another.additionTaxes.get(otherTax))) {
							found = true;
							break;
						}
					}

					if (!found) {
						result = false;
						break;
					}
				}
			} else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * No recipe or no availability figure counts as available; otherwise the scaled figure must be
	 * at least 100.
	 */
	public boolean isAvailable() {
		final Integer availability = getAvailable();
		return availability == null || availability.intValue() >= 100;
	}

	/**
	 * Scales recipe availability to whole units of this multiplier by removing the remainder
	 * before dividing: availability 7 at multiplier 15000 (1.5) gives (7 - 1) / 1.5 = 4, and at
	 * 5000 (0.5) gives 14. Null when there is no recipe or figure.
	 */
	public Integer getAvailable() {
		Integer availability = null;

		if (recipe != null) {
			availability = recipe.getAvailability();
			if (availability != null) {
				double quotient = availability.doubleValue() % getMultiplierForCalculation();
				availability = (int)((availability.doubleValue() - quotient) / getMultiplierForCalculation());
			}
		}

		return availability;
	}

	/**
	 * Quantity followed by the multiplier, prefix and name, e.g. "2 - 1/2 name".
	 */
	public String toStringWithoutCharge() {
		return getQuantity() + " - " + getNameIncludingMultiplierAndPrefix();
	}

	/**
	 * Appends the formatted full charge, which also evaluates the order's selection charge rule.
	 */
	@Override
	public String toString() {
		return toStringWithoutCharge() + " (" + Formatter.formatAmount(getCharge()) + ")";
	}

	/**
	 * This will copy some properties from the selection passed in.
	 */
	public void copySelectionProperties(Selection selection) {
		// Copies through the setters, so listeners are registered and updated is raised. The
		// recipe comes first because the ingredient changes replayed below check membership in it,
		// and the comp name precedes the comp user because setComplimentaryBy keeps the user only
		// for an active comp.
		setRecipe(selection.getRecipe());
		setRefId(selection.getRefId());
		setMenuId(selection.getMenuId());
		setName(selection.getName());
		setDescription(selection.getDescription());
		setPrice(selection.getPrice());
		setAdditionPrice(selection.getAdditionPrice());
		setSetCharge(selection.getSetCharge());
		setSideCount(selection.getSideCount());
		setSeat(selection.getSeat());
		setCourse(selection.getCourse());
		setQuantity(selection.getQuantity());
		setMultiplier(selection.getMultiplier());
		setOrderedBy(selection.getOrderedBy());
		setComplimentaryId(selection.getComplimentaryId());
		setComplimentaryName(selection.getComplimentaryName());
		setComplimentaryPercentage(selection.getComplimentaryPercentage());
		setComplimentaryBy(selection.getComplimentaryBy());
		setComplimentaryDescription(selection.getComplimentaryDescription());
		setLoyaltyBy(selection.getLoyaltyBy());
		setLastUpdated(selection.getLastUpdated());
		setReferenceNumber(selection.getReferenceNumber());

		// Taxes are mapped by name onto this selection's order; names the order does not know are
		// skipped.
		for (final CustomerOrderTax tax : selection.getTaxAmounts()) {
            final CustomerOrderTax customerOrderTax = getOrder().getTax(tax.getName());
            if (customerOrderTax != null) {
                Long originalAmount = selection.getTaxAmount(tax);
                if (originalAmount != null) {
                    addTaxAmount(customerOrderTax, originalAmount.longValue());
                } else {
                    removeTaxAmount(customerOrderTax);
                }
            }
        }
        for (final CustomerOrderTax tax : selection.getAdditionTaxAmounts()) {
            final CustomerOrderTax customerOrderTax = getOrder().getTax(tax.getName());
            if (customerOrderTax != null) {
                Long originalAdditionAmount = selection.getAdditionTaxAmount(tax);
                if (originalAdditionAmount != null) {
                    addAdditionTaxAmount(customerOrderTax, originalAdditionAmount);
                } else {
                    removeAdditionTaxAmount(customerOrderTax);
                }
            }
        }

		// Changes are replayed through add and remove instead of being copied, so they combine
		// with any changes this selection already holds and follow the usual quantity and listener
		// rules.
		for (Ingredient ingredient : selection.getChangedIngredients()) {
			Selection.Change change = selection.getChange(ingredient);
			int type = change.getType();
			int quantity = change.getQuantity();
			long charge = change.getCharge();
			Recipe changeRecipe = change.getRecipe();
			switch (type) {
				case Selection.CHANGE_LIGHT:
					remove(ingredient, true);
					break;
				case Selection.CHANGE_ON_THE_SIDE:
				case Selection.CHANGE_EXTRA:
					// An extra with quantity n is replayed n times. When it comes from this
					// selection's recipe, add(Ingredient, boolean) is used, which stores a zero
					// charge; otherwise add(Recipe, long) is used, which always yields
					// CHANGE_EXTRA and needs a single-ingredient recipe.
					for (int i = 0; i < quantity; i++) {
						if (getRecipe() != null && getRecipe().equals(changeRecipe)) {
							add(ingredient, type == Selection.CHANGE_ON_THE_SIDE);
						} else {
							add(changeRecipe, charge);
						}
					}
					break;
				case Selection.CHANGE_NONE:
					remove(ingredient, false);
			}

			for (CustomerOrderTax tax : change.getTaxAmounts()) {
				final CustomerOrderTax customerOrderTax = getOrder().getTax(tax.getName());
				if (customerOrderTax != null) {
					Long originalAmount = change.getTaxAmount(tax);
					if (originalAmount != null) {
						addTaxAmount(ingredient, customerOrderTax, originalAmount.longValue());
					} else {
						removeTaxAmount(ingredient, customerOrderTax);
					}
				}
			}
		}

		// Preparations are added or have their charge replaced, then their taxes are mapped by
		// name like the others.
		for (PreparationCharge prepCharge : selection.getPreparationCharges()) {
			add(prepCharge.getPreparation(), prepCharge.getCharge());
			for (CustomerOrderTax tax : prepCharge.getTaxAmounts()) {
				CustomerOrderTax customerOrderTax = getOrder().getTax(tax.getName());
				if (customerOrderTax != null) {
					Long originalAmount = prepCharge.getTaxAmount(tax);
					if (originalAmount != null) {
						addTaxAmount(prepCharge.getPreparation(), customerOrderTax, originalAmount.longValue());
					} else {
						removeTaxAmount(prepCharge.getPreparation(), customerOrderTax);
					}
				}
			}
		}
		setCombineSides(selection.getCombineSides());
		setHold(selection.getHold(), false);
	}

	/**
	 * Only a non-null user that differs is stored, so once recorded the deleting user persists
	 * through this setter; the same holds for the two setters below.
	 */
	public void setDeletedBy(User deletedBy) {
		if ((this.deletedBy == null && deletedBy != null) || (this.deletedBy != null && deletedBy != null && !this.deletedBy.equals(deletedBy))) {
			this.deletedBy = deletedBy;
			updated = true;
		}
	}

	public User getDeletedBy() {
		return deletedBy;
	}

	public void setDeletedForcedBy(User deletedForcedBy) {
		if ((this.deletedForcedBy == null && deletedForcedBy != null) || (this.deletedForcedBy != null && deletedForcedBy != null && !this.deletedForcedBy.equals(deletedForcedBy))) {
			this.deletedForcedBy = deletedForcedBy;
			updated = true;
		}
	}

	public User getDeletedForcedBy() {
		return deletedForcedBy;
	}

	public void setDeletedReason(String deletedReason) {
		if ((this.deletedReason == null && deletedReason != null) || (this.deletedReason != null && deletedReason != null && !this.deletedReason.equals(deletedReason))) {
			this.deletedReason = deletedReason;
			updated = true;
		}
	}

	public String getDeletedReason() {
		return deletedReason;
	}

	/**
	 * Deleted when either a deleting user or a forcing user is recorded; deletedReason alone does
	 * not count.
	 */
	public boolean isDeleted() {
		return deletedBy != null || deletedForcedBy != null;
	}

	/**
	 * Reports lastUpdated as the deletion time, without checking whether the selection is deleted.
	 */
	public Date getDateDeleted() {
		return new Date(getLastUpdated());
	}

	/* Selection Type Specific */
	public boolean contains(Selection selection) {
		// This class holds no nested selections or named components, so both contains overloads
		// answer false.
		return false;
	}

	public boolean contains(String oloName) {
		return false;
	}

	/**************************************
	 *	ANNOUNCER METHODS
	 ***************************************/

	/**
	 * Get the count of the selection for the particular announcer associated with this selection
	 * @param announcer Announcer
	 * @return count of the selection
	 */
	public int getAnnouncerQuantity(Announcer announcer) {
		// Delegates to the announcer, keyed by this selection's remote id.
		return announcer.getAnnouncerQuantity(getRemoteId());
	}

	/**
	 * Get the count of the selection for this particular status for announcer associated with this selection,
	 * less the voided quantity
	 * @param announcer Announcer
	 * @param status status code
	 * @return count of the selection
	 */
	public int getAnnouncerQuantity(Announcer announcer, int status) {
		// Sums quantity minus voided over the matching latest statuses, e.g. matching entries of 3
		// with 1 voided and 2 with none give 4.
		int quantity = 0;

		for (AnnouncerStatus announcerStatus : announcer.getLatestAnnouncerStatus(this)) {
			if (announcerStatus.getStatus() == status) {
				quantity += announcerStatus.getQuantity() - announcerStatus.getVoided();
			}
		}

		return quantity;
	}


	/**
	 * Get the status for this particular selection for this announcer
	 * If the announcer is a Kitchen Display and it has child announcers,
	 * status should not be 'ready' ('in progress' at most) until all child announcers
	 * have finished the selection.
	 * @param store Store
	 * @param announcer Announcer
	 * @param status status code
	 * @return Integer  status code of the selection
	 */
	public Integer getAnnouncerStatus(Store store, Announcer announcer, int status) {
		// Applies only to a KitchenDisplay with dependents whose status here is 1 or 2: it is
		// raised to 3 when every dependent that handles this selection reports status 4 for the
		// same status query; otherwise the announcer's own status is returned.
		Integer selectionStatus = announcer.getAnnouncerStatus(this, status);

		if ((announcer instanceof KitchenDisplay) && (announcer.getDependentAnnouncerCount() > 0))
			if (selectionStatus == 1 || selectionStatus == 2) {
			boolean fullyComplete = true;

			for (Announcer childAnnouncer : announcer.getDependentAnnouncers()) {
				if (childAnnouncer.belongsToAnnouncer(store, this)
				&& childAnnouncer.getAnnouncerStatus(this, status) != 4) {
					fullyComplete = false;
					break;
				}
			}

			if (fullyComplete) {
				selectionStatus = 3;
			}
		}

		return selectionStatus;
	}

	/**
	 * Get the status for this particular selection for this announcer
	 * If the announcer is a Kitchen Display and it has child announcers,
	 * status should not be 'ready' ('in progress' at most) until all child announcers
	 * have finished the selection.
	 * @param store Store
	 * @param announcer Announcer
	 * @return Integer  status code of the selection
	 */
	public Integer getAnnouncerStatus(Store store, Announcer announcer) {
		// Stricter variant: each relevant dependent must report status 4 and the same quantity as
		// this announcer, and on success status 3 is also stored on the announcer through
		// setStatus, not only returned.
		Integer selectionStatus = announcer.getAnnouncerStatus(this);

		if ((announcer instanceof KitchenDisplay) && (announcer.getDependentAnnouncerCount() > 0))
			if (selectionStatus == 1 || selectionStatus == 2) {
			boolean fullyComplete = true;
			int announcerQuantity = getAnnouncerQuantity(announcer);

			for (Announcer childAnnouncer : announcer.getDependentAnnouncers()) {
				if (childAnnouncer.belongsToAnnouncer(store, this, false) 
				&& (childAnnouncer.getAnnouncerStatus(this) != 4 
					|| childAnnouncer.getAnnouncerQuantity(getRemoteId()) != announcerQuantity)) {
					fullyComplete = false;
					break;
				}
			}

			if (fullyComplete) {
				announcer.setStatus(store, this, 3, true, false);
				selectionStatus = 3;
			}
		}

		return selectionStatus;
	}

	/**
	 * Get the status for another announcer associated with this selection
	 * @param store Store
	 * @param announcer another Announcer associated with this selection
	 * @return Integer the status code
	 */
	public Integer getDependentAnnouncerStatus(Store store, Announcer announcer) {
		// Passes status 3 through; any other non-null status is replaced by a figure from the
		// dependents: 1 by default, 2 once any dependent is at 2 or 4, and 4 when all are at 4.
		// Without dependents the result is null.
		Integer selectionStatus = getAnnouncerStatus(store, announcer);

		if (selectionStatus != null && selectionStatus != 3) {
			selectionStatus = null;

			if (announcer.getDependentAnnouncerCount() > 0) {
				selectionStatus = 1;
				boolean fullyComplete = true;

				for (Announcer dependentAnnouncer : announcer.getDependentAnnouncers()) {       
					int childStatus = dependentAnnouncer.getAnnouncerStatus(this);
					if (childStatus != 4) {
						if (childStatus == 2) {
							selectionStatus = 2;
						}
						fullyComplete = false;
					} else {
						selectionStatus = 2;
					}
				}

				if (fullyComplete) {
					selectionStatus = 4;
				}
			}
		}

		return selectionStatus;
	}

	/**
	 * Copy the announcer statuses of the referenced selection for this selection
	 * @param store Store
	 * @param announcer Announcer
	 * @return the copied statuses
	 */
	public TreeSet<AnnouncerStatus> copyReferencedAnnouncerStatus(Store store, Announcer announcer) {
		// For a selection with a non-empty reference number on an enabled announcer that handles
		// it, builds statuses for this remote id. Non-printers copy the referenced status levels
		// up to this selection's absolute quantity and give any remainder status 1 with the
		// store's batch id; printers get a single status 1 entry for the whole quantity when
		// getAnnouncerStatus(referenceNumber, 0) returns a value.
		final TreeSet<AnnouncerStatus> announcerStatuses = new TreeSet<AnnouncerStatus>();

		if (getReferenceNumber() != null && !getReferenceNumber().isEmpty() && !announcer.isDisabled() && announcer.belongsToAnnouncer(store, this)) {
			int referencedQuantity = getAbsoluteQuantity();
			int statusPosition = 0;
			String referenceNumber = getReferenceNumber();

			if (!(announcer instanceof Printer)) {
				for (Integer status : announcer.getAnnouncerStatusLevels(referenceNumber)) {
					if (referencedQuantity <= 0) {
						break;
					}

					AnnouncerStatus referencedStatus = announcer.getLatestAnnouncerStatus(referenceNumber, status.intValue());
					// Example: absolute quantity 5 with referenced levels of 3 and 4 copies 3,
					// then 2, and stops; if the levels cover only 2, the remaining 3 get a new
					// status. Positions count up from 0 in copy order.
					int copyQuantity = (referencedStatus.getQuantity() <= referencedQuantity) ? referencedStatus.getQuantity() : referencedQuantity;
					announcerStatuses.add(new AnnouncerStatus(referencedStatus.getBatchId(), referencedStatus.getAnnouncer(), getRemoteId(), referencedStatus.getStatus(), statusPosition++, copyQuantity, 0));
					referencedQuantity -= copyQuantity;
				}

				if (referencedQuantity > 0) {
					// Remaining quantity gets a new status
					announcerStatuses.add(new AnnouncerStatus(store.getBatchId(), announcer, getRemoteId(), 1, statusPosition++, referencedQuantity, 0));
				}
			} else if (announcer.getAnnouncerStatus(referenceNumber, 0) != null) {
				announcerStatuses.add(new AnnouncerStatus(store.getBatchId(), announcer, getRemoteId(), 1, statusPosition++, referencedQuantity, 0));
			}
		}

		return announcerStatuses;
	}

	/**
	 * Check if only some of the latest statuses of the selection have the given status
	 * @param announcer Announcer of the kitchen
	 * @param status status code
	 * @return boolean
	 */
	public boolean hasPartialAnnouncerStatus(Store store, Announcer announcer, int status) {
		// True when at least one but not all latest statuses carry the given status, e.g. one of
		// three.
		final TreeSet<AnnouncerStatus> statuses = announcer.getLatestAnnouncerStatus(this);
		int count = 0;

		for (AnnouncerStatus announcerStatus : statuses) {
			if (announcerStatus.getStatus() == status) {
				++count;
			}
		}

		return count > 0 && statuses.size() != count;
	}

	/**
	 * A remote id is either exactly 2 * INTEGER_MAX_DIGITS (20) characters long with its first 10
	 * parsing as the id of a known terminal, or any string starting with RID-.
	 */
	public static boolean isRemoteId(Store store, String remoteId) {
		// Is Remote Id
		int idStringLength = INTEGER_MAX_DIGITS;
		boolean isRemoteId = remoteId.length() ==  idStringLength * 2 && store.getTerminal(Long.parseLong(remoteId.substring(0,idStringLength))) != null;

		 // Or has been aliased
		isRemoteId = isRemoteId || remoteId.startsWith("RID-");

		return isRemoteId;
	}

	/**
	 * Split items are selections other than GiftCardSelection and TimeBasedSelection whose
	 * non-empty reference number passes isRemoteId.
	 */
	public boolean isSplitItem(Store store) {
		return !(this instanceof GiftCardSelection) && !(this instanceof TimeBasedSelection) && getReferenceNumber() != null && getReferenceNumber().length() > 0 && isRemoteId(store, getReferenceNumber());
	}

	public boolean uses(final Recipe recipe) {
		return this.recipe == null ? false : this.recipe.equals(recipe);
	}

	/**
	 * This class has no nested selections, so the set is empty whatever includeSplitItems is.
	 */
	public TreeSet<String> getSelectionRemoteIds(boolean includeSplitItems) {
		return new TreeSet<String>();
	}
	
	/**
	 * Sums the prep time of the main recipe, every change recipe and every preparation, once each;
	 * neither change quantity nor selection quantity is factored in.
	 */
	public long getPrepTime() {
		long prepTime = 0L;
		
		if (recipe != null) {
			prepTime += recipe.getPrepTime();
		}
		
		for (Change change : changes) {
			if (change.getRecipe() != null) {
				prepTime += change.getRecipe().getPrepTime();
			}
		}
		
		for (PreparationCharge charge : preparations) {
			if (charge.getPreparation() != null) {
				prepTime += charge.getPreparation().getPrepTime();
			}
		}
		return prepTime;
	}
}
