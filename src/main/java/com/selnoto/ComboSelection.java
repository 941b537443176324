/*
 * Represents a combo order line that owns a list of component MainSelections and keeps them in
 * step with itself. read and write convert the combo and its components to and from maps through
 * MappingFactory. When reading, incoming component maps are matched to existing components by id
 * or remote id, and components missing from the input are dropped. Setters for order, hold, seat,
 * course, multiplier and pricing pass the new value down to components, and the charge and tax
 * totals add component amounts to the combo's own extras. add registers the combo as a delete-veto
 * listener on each component's serializer, so deleting a component still inside the combo is
 * refused in deleting.
 */
package com.selnoto;

import com.selnoto.db.DeleteVetoException;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.EventObject;
import com.selnoto.util.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

public class ComboSelection extends MainSelection {

	/**
	 * Passes selections not marked deleted; getActiveSelections uses it to build a filtered view
	 * of the component vector.
	 */
	public static final Filter<MainSelection> ACTIVE_SELECTIONS = new Filter<MainSelection>() {
		@Override
		public boolean passes(final MainSelection object) {
			return !object.isDeleted();
		}
	};

	/**
	 * Counterpart filter that passes only deleted selections, used by getDeletedSelections.
	 */
	public static final Filter<MainSelection> DELETED_SELECTIONS = new Filter<MainSelection>() {
		@Override
		public boolean passes(final MainSelection object) {
			return object.isDeleted();
		}
	};

	protected ComboItem comboItem = null;
	/**
	 * Components in insertion order; add, remove and removeAllMainSelections keep veto-listener
	 * registration in step with membership.
	 */
	protected Vector<MainSelection> selections = new Vector<MainSelection>();
	/**
	 * Chooses between the two component charge formulas in getSelectionsCharge and decides whether
	 * component tax is counted in getSelectionsTaxAmount; recomputed from the order's local
	 * creation time whenever the order is set.
	 */
	protected boolean fixedAdditionalPriceCalc = true;
	
	public ComboSelection(CustomerOrder customerOrder) {
		super(customerOrder);

		// orders created after this time use the fixed additional price calculation
		setFixedAdditionalPriceCalc(customerOrder.getLocalCreated() > 1230210980301L);
	}

	/**
	 * Each incoming map gets customerOrder put into it first, so created or re-read components
	 * receive the combo's order.
	 */
	public void read(final MappingFactory mf, final Map map) throws Exception {
		super.read(mf, map);

		if (map.get("comboItem") != null) {
			setComboItem(mf.get(ComboItem.class, mf.getLong(map,"comboItem"),mf.getString(map,"@url")));
		}

		List<Long> ids = new ArrayList<Long>();
		// A missing selections key counts as an empty list, so every existing component is then
		// pruned below.
		List sels = map.get("selections") == null ? new ArrayList() : (List)map.get("selections");
		List<MainSelection> toDelete = new ArrayList<MainSelection>();

		for (Iterator i = sels.iterator(); i.hasNext();) {
			Map selection = (Map)i.next();
			selection.put("customerOrder", getOrder());

			Long id = (Long)mf.getLong(selection, "id");
			// Matching tries the id first, then the remoteId through getSelection, which also
			// searches nested selections; with no match a new MainSelection is created and added.
			MainSelection mainSelection = id == null ? null : (MainSelection)getSelection(id);

			if (mainSelection == null) {
				mainSelection = (MainSelection)getSelection(mf.getString(selection, "remoteId"));
			}

			if (mainSelection == null) {
				mainSelection = mf.create(MainSelection.class, selection);
				add(mainSelection);
			} else {
				mainSelection.read(mf, selection);
			}
			// Ids of all kept or created components; any current component whose id is not listed
			// here is removed afterwards.
			ids.add(mainSelection.getId());
		}

		// Removals are collected first and applied after the loop, because remove changes the
		// vector being iterated and its fail-fast iterator would throw.
		for (Selection s : getSelections()) {
			MainSelection ms = (MainSelection)s;
			if (!ids.contains(ms.getId())) {
				toDelete.add(ms);
			}
		}

		for (MainSelection ms : toDelete) {
			remove(ms);
		}
	}

	public Map write(final MappingFactory mf, final boolean deep) {
		Map tmpl = super.write(mf, deep);

		if (comboItem != null) {
			mf.put(tmpl, "comboItem", comboItem.getId());
		}

		// The selections key is written only when components exist; read treats an absent key as
		// an empty list, so an empty combo still round-trips.
		if (!selections.isEmpty()) {
			List sels = new ArrayList();
			tmpl.put("selections", sels);
			for (MainSelection item : selections) {
				sels.add(item.write(mf, deep));
			}
		}

		return tmpl;
	}

	/**
	 * Overriden to update selections
	 */
	public void setOrder(CustomerOrder order) {
		super.setOrder(order);
		// Covers every component, deleted ones included, and only then recomputes the
		// price-calculation flag from the new order.
		for (MainSelection selection : getSelections()) {
			selection.setOrder(order);
		}
		setFixedAdditionalPriceCalc(order.getLocalCreated() > 1230210980301L);
	}

	/**
	 * Overriden to update selections
	 */
	@Override
	public void setHold(Date date, boolean hold) {
		super.setHold(date, hold);
		// Only placing a hold is passed down, and only to active components; releasing a hold
		// leaves the components' own hold state unchanged.
		if (hold) {
			Iterator selections = getActiveSelections().iterator();
			while (selections.hasNext()) {
				MainSelection selection = (MainSelection)selections.next();
				selection.setHold(date, hold);
			}
		}
	}
	
	/**
	 * Overriden to update selections
	 */
	@Override
	public void setIndefiniteHold(boolean indefiniteHold) {
		super.setIndefiniteHold(indefiniteHold);
		// As with setHold, only switching the indefinite hold on is passed down, and only to
		// active components.
		if (indefiniteHold) {
			Iterator selections = getActiveSelections().iterator();
			while (selections.hasNext()) {
				MainSelection selection = (MainSelection)selections.next();
				selection.setIndefiniteHold(indefiniteHold);
			}
		}
	}

	public void clearPricing() {
		super.clearPricing();
		for (MainSelection selection : getSelections()) {
			selection.clearPricing();
		}
		// Marks the combo as changed once its own pricing and that of every component is cleared.
		updated = true;
	}

	public boolean isFixedAdditionalPriceCalc() {
		return fixedAdditionalPriceCalc;
	}

	public void setFixedAdditionalPriceCalc(boolean fixedAdditionalPriceCalc) {
		this.fixedAdditionalPriceCalc = fixedAdditionalPriceCalc;
	}

	public ComboItem getComboItem() {
		return comboItem;
	}

	public void setComboItem(ComboItem comboItem) {
		this.comboItem = comboItem;
	}

	public void setSeat(int seat) {
		super.setSeat(seat);
		// Seat, course and multiplier are copied only to active components; deleted components
		// keep their earlier values.
		for (MainSelection selection : getActiveSelections()) {
			selection.setSeat(seat);
		}
	}

	public void setCourse(int course) {
		super.setCourse(course);
		for (MainSelection selection : getActiveSelections()) {
			selection.setCourse(course);
		}
	}

	public void setMultiplier(int multiplier) {
		super.setMultiplier(multiplier);
		for (MainSelection selection : getActiveSelections()) {
			selection.setMultiplier(multiplier);
		}
	}

	public MainSelection getMainSelection(long id) {
		MainSelection mainSelection = null;
		// Linear search over all direct components, deleted ones included; returns null when none
		// has this id and does not look into nested selections.
		for (MainSelection selection : getSelections()) {
			if (selection.getId() == id) {
				mainSelection = selection;
				break;
			}
		}
		return mainSelection;
	}

	public MainSelection getMainSelection(String remoteId) {
		MainSelection mainSelection = null;
		// Calls equals on each component's remote id, so a component must have a non-null remote
		// id to be compared.
		for (MainSelection selection : getSelections()) {
			if (selection.getRemoteId().equals(remoteId)) {
				mainSelection = selection;
				break;
			}
		}
		return mainSelection;
	}

	public MainSelection getMainSelection(Recipe recipe) {
		MainSelection mainSelection = null;
		// Only active components are searched, and the first whose recipe equals the argument
		// wins.
		for (MainSelection selection : getActiveSelections()) {
			if (selection.getRecipe() != null && selection.getRecipe().equals(recipe)) {
				mainSelection = selection;
				break;
			}
		}
		return mainSelection;
	}

	public Selection getSelection(String remoteId) {
		Selection selection = null;
		// Depth-first: checks each component's own remoteId, then asks that component for a nested
		// match, and the first hit ends the search. selection is overwritten on each pass, so it
		// ends as null when nothing matches.
		for (MainSelection mainSelection : getSelections()) {
			if (mainSelection.getRemoteId().equals(remoteId)) {
				selection = mainSelection;
				break;
			}
			selection = mainSelection.getSelection(remoteId);
			if (selection != null) {
				break;
			}
		}
		return selection;
	}

	public int indexOf(String remoteId) {
		int i = -1;
		// Position counts all components in iteration order, deleted ones included; for remote ids
		// a, b, c and "c" the result is 2, and an absent id gives -1.
		for (MainSelection mainSelection : getSelections()) {
			i++;
			if (mainSelection.getRemoteId().equals(remoteId)) {
				return i;
			}
		}
		return -1;
	}

	public Selection getSelectionByReferenceNumber(String refNumber) {
		Selection selection = null;
		// Same depth-first pattern as getSelection(String), skipping components whose reference
		// number is null.
		for (MainSelection mainSelection : getSelections()) {
			if (mainSelection.getReferenceNumber() != null && mainSelection.getReferenceNumber().equals(refNumber)) {
				selection = mainSelection;
				break;
			}
			selection = mainSelection.getSelectionByReferenceNumber(refNumber);
			if (selection != null) {
				break;
			}
		}
		return selection;
	}

	public TreeSet<String> getSelectionRemoteIds(boolean recursive) {
		// A TreeSet returns the ids sorted and collapses duplicates; with recursive set, the ids
		// of nested selections are added too.
		TreeSet<String> set = new TreeSet<String>();
		for (Selection selection : getSelections()) {
			set.add(selection.getRemoteId());

			if (recursive) {
				set.addAll(selection.getSelectionRemoteIds(recursive));
			}
		}
		return set;
	}

	public void deleting(EventObject eo) throws DeleteVetoException {
		Object source = eo.getSource();
		// Runs as the veto listener registered in add. After the superclass check it vetoes
		// deletion of a component still held here, with a localized message naming the component
		// and the combo.
		super.deleting(eo);

		if (source instanceof MainSelection) {
			MainSelection mainSelection = (MainSelection)source;
			if (containsMainSelection(mainSelection)) {
				String args[] = new String[] {mainSelection.getName(), getName()};
				throw new DeleteVetoException(this, Selnoto.getResourceBundle().getString("MAINSEL_SELECTION_X_IS_PART_OF_COMBOSEL_Y", args));
			}
		}

	}

	public void release() {
		free();
	}

	/**
	 * Overriden to release all registered MainSelection's
	 */
	public void free() {
		// The superclass is freed first, then each component is released, and finally the list is
		// cleared, which also unregisters the veto listeners.
		super.free();
		for (MainSelection selection : getSelections()) {
			selection.release();
		}
		removeAllMainSelections();
	}

	protected long getSelectionsCharge(boolean forEdit, CustomerOrderTax orderTax) {
		long charge = 0;

		for (Iterator i = getActiveSelections().iterator(); i.hasNext();) {
			Selection selection = (Selection)i.next();

			// use new fixed addition price calculation
			if (isFixedAdditionalPriceCalc()) {
				// The fixed calculation prices each active component from its own price. The older
				// branch multiplies each component's charge by the combo quantity: quantity 2 with
				// a component charge of 150 adds 300.
				charge += selection.getCharge(selection.getPrice(), forEdit, false, orderTax, true);

				// old addition price calculation
			} else {
				charge += getQuantity() * selection.getCharge(forEdit);
			}
		}
		return charge;
	}

	protected long getSelectionsTaxAmount(boolean forEdit, CustomerOrderTax orderTax) {
		long taxAmount = 0;

		// Component tax counts only under the fixed calculation; the older calculation contributes
		// 0 here.
		if (isFixedAdditionalPriceCalc()) {
			for (Iterator j = getActiveSelections().iterator(); j.hasNext();) {
				Selection selection = (Selection)j.next();
				taxAmount += selection.getExtraTaxAmount(orderTax);
			}
		}

		return taxAmount;
	}

	protected long getExtraCharge(CustomerOrderTax orderTax) {
		// Extra charge is the sum of ingredients, preparations, sides and active components,
		// always with forEdit false.
		return getIngredientsCharge(orderTax) + getPreparationsCharge(orderTax) + 
		getSidesCharge(orderTax) + getSelectionsCharge(false, orderTax);
	}

	protected long getExtraTaxAmount(CustomerOrderTax orderTax){
		return getIngredientsTaxAmount(orderTax) + getPreparationsTaxAmount(orderTax) +
		getSidesTaxAmount(orderTax) + getSelectionsTaxAmount(false, orderTax);
	}

	public synchronized void add(MainSelection mainSelection) {
		// A null argument is ignored entirely. A duplicate is not re-added, but updated is still
		// set. A new component takes the combo's order, parent, multiplier, course and seat, and
		// registers the combo as its delete-veto listener.
		if (mainSelection != null) {
			if (!containsMainSelection(mainSelection)) {
				selections.addElement(mainSelection);
				mainSelection.setOrder(order);
				mainSelection.setParent(this);
				mainSelection.setMultiplier(multiplier);
				mainSelection.setCourse(course);
				mainSelection.setSeat(seat);
				mainSelection.getSerializer().addDeleteVetoListener(this);
			}
			updated = true;
		}
	}

	public synchronized void remove(MainSelection mainSelection) {
		// Acts only if the component was present: clears its tax and addition-tax amounts and
		// unregisters the veto listener so it can be deleted freely.
		if (selections.remove(mainSelection)) {
			mainSelection.removeAllTaxAmounts();
			mainSelection.removeAllAdditionTaxAmounts();
			mainSelection.getSerializer().removeDeleteVetoListener(this);
			updated = true;
		}
	}

	public Iterable<MainSelection> getSelections() {
		// Returns the live vector itself, so iteration includes deleted components and reflects
		// later changes.
		return selections;
	}

	public Iterable<MainSelection> getActiveSelections() {
		return ACTIVE_SELECTIONS.filter(selections);
	}

	public Iterable<MainSelection> getDeletedSelections() {
		return DELETED_SELECTIONS.filter(selections);
	}

	public int getActiveSelectionCount() {
		int i = 0;
		// Counts by walking the filtered iterable; the iterator advances in the loop's update
		// clause.
		for (Iterator<MainSelection> I = getActiveSelections().iterator(); I.hasNext(); I.next()) {
			i++;
		}
		return i;
	}

	public int getMainSelectionCount() {
		// Counts every component, deleted ones included, unlike getActiveSelectionCount.
		return selections.size();
	}

	public synchronized void removeAllMainSelections() {
		// Listeners are unregistered before the clear, so the dropped components no longer veto
		// through this combo.
		for (MainSelection selection : getSelections()) {
			selection.getSerializer().removeDeleteVetoListener(this);
		}
		selections.removeAllElements();
		updated = true;
	}

	public boolean containsMainSelection(MainSelection selection) {
		return selections.contains(selection);
	}

	public boolean contains(Selection selection) {
		boolean result = false;
		for (MainSelection mainSelection : getSelections()) {
			// A selection is contained if it equals a direct component or if any component reports
			// containing it.
			if (mainSelection.equals(selection) || mainSelection.contains(selection)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean contains(String remoteId) {
		boolean result = false;
		for (MainSelection mainSelection : getSelections()) {
			if (mainSelection.getRemoteId().equals(remoteId) || mainSelection.contains(remoteId)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public int getComboGroupItemCount(ComboGroup comboGroup) {
		int count = 0;
		for (MainSelection s : getActiveSelections()) {
			// Sums the quantities of active components whose refId equals the group id; components
			// with quantities 1 and 2 in the group give 3.
			if (s.getRefId() == comboGroup.getId()) {
				count += s.getQuantity();
			}
		}
		return count;
	}

	public MainSelection getMainSelection(Menu menu, ComboGroup comboGroup, MainItem item) {
		MainSelection res = null;
		for (MainSelection s : getActiveSelections()) {
			// A match needs the same combo group refId, the same recipe id as the item's recipe,
			// and the same menu id; the first active match wins.
			if (s.getRefId() == comboGroup.getId() &&
					s.getRecipe() != null &&
					s.getRecipe().getId() == item.getRecipe().getId() &&
					s.getMenuId() == menu.getId()) {
				res = s;
				break;
			}
		}
		return res;
	}

	public boolean contains(Menu menu, ComboGroup comboGroup, MainItem item) {
		return getMainSelection(menu, comboGroup, item) != null;
	}

	public boolean contains(Recipe recipe) {
		boolean result = false;
		for (MainSelection mainSelection : getActiveSelections()) {
			if (mainSelection.getRecipe() != null && mainSelection.getRecipe().equals(recipe)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean isEquivalent(Object o, boolean compareRemoteId, boolean compareDate, boolean compareModifiers, boolean compareMultiplier, boolean compareSeat, boolean compareCourse, boolean compareParent, boolean compareQuantity, boolean logExceptions) {
		boolean result = false;

		// Requires o to be an instance of this object's runtime class and the superclass
		// comparison to pass. Components are then compared pairwise in order, deleted ones
		// included, so the same components in a different order are not equivalent.
		if (getClass().isInstance(o)) {
			ComboSelection other = (ComboSelection)o;
			result = super.isEquivalent(other, compareRemoteId, compareDate, compareModifiers, compareMultiplier, compareSeat, compareCourse, compareParent, compareQuantity, logExceptions);
			if (result) {

				if (selections.size() != other.selections.size()) {
					return false;
				}

				Iterator i = other.getSelections().iterator();
				for (Iterator j = getSelections().iterator(); j.hasNext();) {
					MainSelection mainSelection1 = (MainSelection)j.next();
					MainSelection mainSelection2 = (MainSelection)i.next();

					result = mainSelection1.isEquivalent(mainSelection2, compareRemoteId, compareDate, compareModifiers, compareMultiplier, compareSeat, compareCourse, compareParent, compareQuantity, logExceptions);

					if (!result) {
						break;
					}
				}

			}
		}

		return result;
	}

	public Integer getAvailable() {
		Integer available = null;
		// Result is the minimum per-combo availability over active components; components
		// reporting null are skipped, and the result is null if none reports.
		for (MainSelection selection : getActiveSelections()) {
			Integer mainAvailable = selection.getAvailable();
			if (mainAvailable != null) {
				// Rounds down to a multiple of quantity*100 and then divides by quantity: with
				// availability 750 and quantity 2, v = 750 % 200 = 150 and (750 - 150) / 2 = 300.
				int v = mainAvailable.intValue() % (selection.getQuantity() * 100);
				mainAvailable = new Integer((mainAvailable.intValue() - v)/ selection.getQuantity());
			}
			if (available == null && mainAvailable != null) {
				available = mainAvailable;
			} else if (mainAvailable != null){
				available = new Integer(Math.min(available.intValue(), mainAvailable.intValue()));
			}
		}

		return available;
	}

	public boolean verifyComboItem(Store store) {
		// Defaults to no availability check with a partial match allowed.
		return verifyComboItem(store, false, true);
	}

	public boolean verifyComboItem(Store store, boolean checkAvailabilty, boolean partial) {
		// Without a combo item the result is false. Components with refId -1 must match one of the
		// combo item's main items by item id or by name; the others go to copy for combo-group
		// matching.
		if (comboItem != null) {
			boolean result = true;
			List<MainSelection> copy = new ArrayList<MainSelection>();
			List<MainItem> mainItems = Collections.list(comboItem.getMainItems());

			for (MainSelection selection : getActiveSelections()) {

				if (checkAvailabilty) {
					Integer available = selection.getAvailable();

					// A component passes when its availability is unknown or covers quantity*100,
					// so quantity 2 needs at least 200.
					result = available == null || available >= selection.getQuantity() * 100;
					if (!result) {
						break;
					}
				}

				if (selection.getRefId() == -1) {
					boolean found = false;
					for (MainItem mainItem : mainItems) {
						Item item = selection.getItem(store, false, checkAvailabilty);
						if (item != null && (mainItem.getId() == item.getId() || mainItem.getName().equals(selection.getName()))) {
							found = true;
							break;
						}
					}
					result = found;
					if (!result) {
						break;
					}
				} else {
					copy.add(selection);
				}
			}

			if (result && !partial) {
				// For a full match, the number of active components with refId -1 must equal the
				// number of the combo item's main items.
				if (getActiveSelectionCount() - copy.size() != mainItems.size()) {
					result = false;
				}
			}

			if (result) {
				Map<Long, Integer> ccgMap = new HashMap<Long, Integer>();

				Enumeration ccgs = comboItem.getComboItemComboGroups();
				// For each combo group, matching components are counted per group and removed from
				// copy when the store menu's main item for their recipe equals a group main item
				// with the same recipe id. The loop ends early once copy is empty.
				while (ccgs.hasMoreElements() && copy.size() > 0) {
					ComboItem.ComboItemComboGroup ccg = (ComboItem.ComboItemComboGroup)ccgs.nextElement();
					for (Iterator<MainSelection> i = copy.iterator(); i.hasNext();) {
						MainSelection selection = i.next();

						if (selection.getRefId() == ccg.getComboGroup().getId()) {
							Integer count = (Integer)ccgMap.get(selection.getRefId());
							// The count grows for every component referring to the group, whether
							// or not it ends up matched to an item.
							ccgMap.put(selection.getRefId(), new Integer(count == null ? 1 : count.intValue() + 1));

							Enumeration items = ccg.getComboGroup().getComboGroupMainItems();
							boolean found = false;
							while (items.hasMoreElements() && !found) {
								ComboGroup.ComboGroupMainItem cgmi = (ComboGroup.ComboGroupMainItem)items.nextElement();
								if (cgmi.getMainItem().getRecipe() != null && 
										selection.getRecipe() != null && 
										cgmi.getMainItem().getRecipe().getId() == selection.getRecipe().getId()) {
									Menu menu = store.getMenu(selection.getMenuId());
									Item item = menu == null ? null: menu.getMainItem(selection.getRecipe());
									if (item != null && item.equals(cgmi.getMainItem())) {
										found = true;
										i.remove();
									}
								}
							}
						}
					}
				}

				// Succeeds only when every group-bound component found its group item.
				result = copy.isEmpty();

				// if all selections have been matched and partial is not acceptable
				if (result && !partial) {

					// check that no combo group is used more often than its item count allows
					for (Iterator i = ccgMap.entrySet().iterator(); i.hasNext();) {
						Map.Entry entry = (Map.Entry)i.next();
						ComboGroup comboGroup = store.getComboGroup((Long)entry.getKey());

						// A group holding more components than the combo item's configured item
						// count fails a full match.
						if (((Integer)entry.getValue()).intValue() > comboItem.getComboItemComboGroup(comboGroup).getItemCount()) {
							return false;
						}
					}

				}

			}

			return result;
		}
		return false;
	}

	/**
	 * With no active components, generalCheckVal stays true and the result is READY. A status from
	 * the superclass other than READY is discarded and rebuilt from the components.
	 */
	public Integer getDependentAnnouncerStatus(Store store, Announcer announcer) {
		Integer dependentAnnouncerStatus = super.getDependentAnnouncerStatus(store, announcer);

		// READY status of the combo itself is used as is
		if (dependentAnnouncerStatus != null && dependentAnnouncerStatus.intValue() == AnnouncerStatus.READY) {
			return dependentAnnouncerStatus;
		} else {

			// stays true only while every selection is READY
			boolean generalCheckVal = true;

			// iterate selections and check their status
			dependentAnnouncerStatus = null;
			// Components READY and PREPARING give false and PREPARING; components with only other
			// or null statuses give false and null.
			for (Iterator<MainSelection> i = getActiveSelections().iterator(); i.hasNext();) {
				MainSelection selection = (MainSelection)i.next();
				Integer selectionStatus = selection.getDependentAnnouncerStatus(store, announcer);

				// a READY selection marks the combo as PREPARING
				if (selectionStatus != null && selectionStatus.intValue() == AnnouncerStatus.READY) {
					dependentAnnouncerStatus = new Integer(AnnouncerStatus.PREPARING);

				} else {

					// not every selection is READY
					generalCheckVal = false;

					if (selectionStatus != null && selectionStatus.intValue() == AnnouncerStatus.PREPARING) {
						dependentAnnouncerStatus = new Integer(AnnouncerStatus.PREPARING);
					}
				}
			}

			// every selection is READY
			if (generalCheckVal) {
				dependentAnnouncerStatus = new Integer(AnnouncerStatus.READY);
			}
		}

		return dependentAnnouncerStatus;
	}

	public boolean uses(Recipe recipe) {
		boolean result = false;

		// True as soon as any active component reports using the recipe.
		for (MainSelection selection : getActiveSelections()) {
			if (selection.uses(recipe)) {
				result = true;
				break;
			}
		}

		return result;
	}

	public long getPrepTime() {
		long result = 0;

		for (MainSelection selection : getActiveSelections()) {
			// Preparation time is the plain sum over active components.
			result += selection.getPrepTime();
		}

		return result;
	}

	protected void switchPricing(boolean enabled) {
		super.switchPricing(enabled);
		// The superclass is switched first, then only active components follow.
		for (Selection selection : getActiveSelections()) {
			selection.switchPricing(enabled);
		}
	}

}
