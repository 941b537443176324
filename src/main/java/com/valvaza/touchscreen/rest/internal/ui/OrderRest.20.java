/*
 * Request handlers for the touchscreen UI that act on the one customer order currently held by the
 * order manager. They apply or replace comps on a list of selections, list the comps available as
 * UI buttons, list charities and add donation items. Each handler that touches the order takes the
 * order manager's lock and compares the order's remote id with the requested id before changing or
 * reading it. It returns an error status when no order is checked out or the ids differ. Results
 * go back through Application.generateResponseMessage as a status, a list of buttons or an Order
 * view.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.torberix.db.MappableMap;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.Formatter;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.Charity;
import com.valvaza.MainSelection;
import com.valvaza.Selection;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.AuthRequest;
import com.valvaza.touchscreen.Comp;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.DeliveryChargeSelection;
import com.valvaza.touchscreen.DepositSelection;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.DonationSelection;
import com.valvaza.touchscreen.GiftCardSelection;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.OverageSelection;
import com.valvaza.touchscreen.Recipe;
import com.valvaza.touchscreen.RecipeGroup;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.RoundingSelection;
import com.valvaza.touchscreen.SacoaSelection;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.ui.Button;
import com.valvaza.touchscreen.ui.Order;

import java.util.ArrayList;
import java.util.Enumeration;

public class OrderRest extends CustomerOrderRest {

	/**
	 * Applies one comp to each eligible selection and returns either an error status or the
	 * refreshed selections menu. With no rid, an ad-hoc comp with id -1 is built: named OPEN_COMP
	 * with the given percentage, or unnamed with percentage 0 when no percentage is passed.
	 */
	private static UIResponseEventMessage addRemoveOrderSelectionsComp(final UIRequestEventMessage message, final Store store, final String id, final String rid,
			final String percentage, final ArrayList<MainSelection> mainSelections) throws Exception {
		Status status = new Status();
		ResourceBundle b = ValvaZa.getResourceBundle();

		// The comp id and forced-by user are resolved before the lock is taken, so only order
		// state is read under the lock.
		Comp comp = rid == null ? null : (Comp) store.getComp(Long.parseLong(rid));

		User idForcedUser = Manager.getUser();
		User forcedByUser = message.getForcedByUser(store);
		// The fresh Status is thrown away, so a missing OVERRIDE_NON_COMPABLE grant just sets the
		// flag to false and does not become the reported error.
		boolean overrideNonCompable = message.isGranted(store, "OVERRIDE_NON_COMPABLE", new Status());

		UIResponseEventMessage result = null;

		Manager.getOrderManager().getOrderLock().lock();

		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				if (order.getRemoteId().equals(id)) {
					if (comp == null) {
						comp = new Comp(-1L);
						if (percentage != null) {
							comp.setName(b.getString("OPEN_COMP"));
							comp.setPercentage(Integer.parseInt(percentage));
						}
						else {
							comp.setName("");
							comp.setPercentage(0);
						}
					}
					else if (comp.getPercentage() == 0) {
						// A stored comp with zero percentage can take its percentage from the
						// request map. A copy is made so the store's comp is left unchanged, and
						// the value is multiplied by 100, so 15 becomes 1500.
						Long p = message.getMappable() == null ? null : (Long) ((MappableMap) message.getMappable()).getMap().get("percentage");
						if (p != null) {
							comp = new Comp(comp);
							comp.setPercentage(p.intValue() * 100);
						}
					}

					// Permission is checked only for non-zero comps that require it, and the order
					// and comp are passed along as auth parameters.
					if (comp.getPercentage() != 0 && comp.needsPermission() && !message.isGranted(store, store, "COMPLIMENTARY", AuthRequest.getAuthParams(Manager.getOrderManager().getOrder(), comp), status)) {
						return Application.generateResponseMessage(message, status);
					}

					String finalComment = OrderRest.getComment(message);
					boolean requireCompComments_ = Boolean.parseBoolean(store.getParam("COMP_COMMENTS"));
					boolean enforceComments_ = Boolean.parseBoolean(store.getParam("ENFORCE_COMMENTS"));
					// Passes when comp comments are not required, or when a comment exists and
					// either enforcement is off or the comment is non-empty. For example,
					// COMP_COMMENTS true, ENFORCE_COMMENTS false and an empty comment passes; with
					// ENFORCE_COMMENTS true the same empty comment leads to the comments prompt.
					if (!requireCompComments_ || (finalComment != null && (!enforceComments_ || !finalComment.isEmpty()))) {

						if (forcedByUser != null) {
							idForcedUser = forcedByUser;
						}

						// A max comp of -1 means no limit, and the running total is then never
						// computed or compared.
						long userMaxComp = idForcedUser.getMaxComp();
						long targetTotal = userMaxComp == -1 ? -1 : Manager.getOrderManager().getCompAndDiscountTotal(idForcedUser, Manager.getOrderManager().getOrder());

						boolean allowUserMaxCompReached1 = true;
						if (userMaxComp != -1) {
							// If this early grant succeeds, the per-selection limit check below is
							// skipped for the whole request.
							allowUserMaxCompReached1 = message.isGranted(store, "EXCEED_USER_MAX_COMP", new Status());
						}
						// Becomes true after the first successful over-limit grant inside the
						// loop, so the user is asked at most once per request.
						boolean allowUserMaxCompReached2 = allowUserMaxCompReached1;

						Status compOverrideStatus = new Status();

						boolean anyApplied = false;

						for (MainSelection mainSelection : mainSelections) {
							// Gift cards, deposits, delivery charges and Sacoa selections need
							// their own grant, and a denial is recorded in compOverrideStatus.
							// Overage, rounding and loyalty-redemption selections are never
							// comped. A recipe must belong to one of the comp's recipe groups when
							// the comp restricts groups, and it must be compable unless the comp
							// is zero percent or the override is granted.
							if ((!(mainSelection instanceof GiftCardSelection) || message.isGranted(store, "COMP_GIFT_CARD", compOverrideStatus)) && (!(mainSelection instanceof DepositSelection) || message.isGranted(store, "COMP_DEPOSIT", compOverrideStatus)) && (!(mainSelection instanceof DeliveryChargeSelection) || message.isGranted(store, "COMP_DELIVERY_CHARGE", compOverrideStatus))
									&& !(mainSelection instanceof OverageSelection) && !(mainSelection instanceof RoundingSelection) && (!(mainSelection instanceof SacoaSelection) || message.isGranted(store, "COMP_SACOA_SELECTION", compOverrideStatus))
									&& !mainSelection.isLoyaltyRedemption()
									&& ((mainSelection.getRecipe() == null || comp.getRecipeGroupCount() == 0 || comp.contains(store.getRecipeGroup(mainSelection.getRecipe()))) && (mainSelection.getRecipe() == null || comp.getPercentage() == 0 || overrideNonCompable || ((Recipe) mainSelection.getRecipe())
											.isCompable(store)))) {
								if (userMaxComp != -1) {
									// The previous comp fields are saved so they can be put back
									// if the user's limit blocks this comp.
									long previousId = mainSelection.getComplimentaryId();
									String previousName = mainSelection.getComplimentaryName();
									int percent = mainSelection.getComplimentaryPercentage();
									User complimentaryBy = (User) mainSelection.getComplimentaryBy();
									long amount = mainSelection.getComplimentaryAmount();
									String description = mainSelection.getComplimentaryDescription();

									mainSelection.setComplimentary(comp, idForcedUser);
									mainSelection.setComplimentaryDescription(finalComment);

									// the previous comp amount by the same user is replaced, not added
									if (complimentaryBy != null && complimentaryBy.equals(mainSelection.getComplimentaryBy())) {
										targetTotal = targetTotal - amount;
									}
									// Example: max 5000, current total 4000, and the same user had
									// comped 500 on this selection. The new comp amount of 1500
									// gives 4000 - 500 + 1500 = 5000, which is not over the limit.
									targetTotal = targetTotal + mainSelection.getComplimentaryAmount();

									if (comp.getPercentage() != 0 && targetTotal > userMaxComp && !allowUserMaxCompReached2) {
										// This call writes into status, so a denial becomes the
										// error returned to the caller.
										if (!message.isGranted(store, "EXCEED_USER_MAX_COMP", status)) {
											// user's max comp reached: restore the previous comp
											String[] objects = new String[] { Formatter.formatAmount(userMaxComp) };
											mainSelection.setComplimentaryId(previousId);
											mainSelection.setComplimentaryName(previousName);
											mainSelection.setComplimentaryPercentage(percent);
											mainSelection.setComplimentaryBy(complimentaryBy);
											mainSelection.setComplimentaryDescription(description);
											String entry = b.getString("USER_MAX_COMP_OF_X_REACHED", objects);

											status.setError(true);
											status.setMessage(entry);
											result = Application.generateResponseMessage(message, status);
											// Setting anyApplied keeps the final check from
											// replacing this max-comp error with
											// compOverrideStatus; selections already comped
											// earlier in the loop keep their comps.
											anyApplied = true;
											break;
										}
										allowUserMaxCompReached2 = true;
										// The activity code is 16 when the selection ends up
										// complimentary and 17 otherwise.
										Manager.fireActivity(new ActivityEvent(mainSelection.isComplimentary() ? 16 : 17, mainSelection));
									}
									else {
										Manager.fireActivity(new ActivityEvent(mainSelection.isComplimentary() ? 16 : 17, mainSelection));
									}
								}
								else {
									mainSelection.setComplimentary(comp, idForcedUser);
									mainSelection.setComplimentaryDescription(finalComment);

									Manager.fireActivity(new ActivityEvent(mainSelection.isComplimentary() ? 16 : 17, mainSelection));
								}
								anyApplied = true;
							}
							else {
								// The not-compable message is set only when a single selection was
								// sent; with several selections, skipped items give no message.
								if (mainSelections.size() == 1 && !overrideNonCompable && mainSelection.getRecipe() != null && !((Recipe) mainSelection.getRecipe()).isCompable(store)) {
									compOverrideStatus.setError(true);
									compOverrideStatus.setMessage(b.getString("ITEM_NOT_COMPABLE"));
								}
							}
						}

						// When nothing was applied, the reply carries whatever denial or
						// not-compable message compOverrideStatus collected.
						if (!anyApplied) {
							result = Application.generateResponseMessage(message, compOverrideStatus);
						}
						else if (result == null) {
							// A null result means no max-comp error occurred, so the menu is
							// rebuilt from a fresh Order view of the changed order.
							result = getSelectionsMenu(message, store, id, new Order(store, order, Manager.getOrderBackupManager()), null);
						}
					}
					else {
						Application.generatePromptFor("promptForComments", true, status);

						return Application.generateResponseMessage(message, status);
					}
				}
				else {
					return Application.generateResponseMessage(message, new Status(true, 0, b.getString("UNAUTHORIZED")));
				}
			}
			else {
				return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveOrderSelectionsComp."));
			}

			// Reached only on paths that did not return early, so the total due is shown again
			// after comps were actually processed.
			Display.displayTotalDue(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager());
		}
		finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}

		return result;
	}

	/**
	 * Lists every valid comp in the store as a PUT button whose URL ends in the comp id, with no
	 * filtering by recipe group.
	 */
	private static UIResponseEventMessage getOrderComps(UIRequestEventMessage message, Store store, String orderId) throws Exception {
		Manager.getOrderManager().getOrderLock().lock();

		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				if (order.getRemoteId().equals(orderId)) {
					ArrayList<Button> buttons = new ArrayList<Button>();
					String path = "http://localhost/rest/internal/ui/order/" + orderId + "/comp/";

					for (Enumeration enumeration = store.getComps(); enumeration.hasMoreElements();) {
						Comp comp = (Comp) (enumeration.nextElement());
						if (comp.isValid()) {
							buttons.add(new Button(Integer.toString(comp.getPercentage()), comp.toString(), "", "PUT", path + comp.getId()));
						}
					}

					return Application.generateResponseMessage(message, buttons);
				}
				else {
					return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
				}
			}
			else {
				return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderComps."));
			}
		}
		finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
	}

	/**
	 * Selects the comp list by how many selections the request names. With zero selections no
	 * branch runs and the method returns null.
	 */
	private static UIResponseEventMessage getOrderSelectionsComps(UIRequestEventMessage message, Store store, String orderId) throws Exception {
		Manager.getOrderManager().getOrderLock().lock();

		UIResponseEventMessage result = null;
		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				if (order.getRemoteId().equals(orderId)) {
					ArrayList<MainSelection> mainSelections = OrderRest.getSelections(order, message);
					if (mainSelections.size() > 1) {
						// The lock is still held here; the overload called does not lock or read
						// the order itself.
						result = getOrderComps(message, store, orderId, mainSelections);
					}
					else if (mainSelections.size() == 1) {
						result = getOrderComps(message, store, orderId, mainSelections.get(0));
					}
				}
				else {
					result = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
				}
			}
			else {
				result = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getOrderSelectionsComps."));
			}
		}
		finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}

		return result;
	}

	private static UIResponseEventMessage getOrderRecipeGroupComps(UIRequestEventMessage message, Store store, String id, String rg) throws Exception {
		// Offers only the comps allowed for one recipe group, looked up by the group key rg,
		// without checking the order.
		return getOrderComps(message, store, id, store.getRecipeGroup(rg));
	}

	/**
	 * The argument may be one Selection, a RecipeGroup or a list of selections; it is resolved to
	 * one recipe group or null.
	 */
	private static UIResponseEventMessage getOrderComps(UIRequestEventMessage message, Store store, String orderId, Object mainSelection) throws Exception {
		ArrayList<Button> buttons = new ArrayList<Button>();
		String path = "http://localhost/rest/internal/ui/order/" + orderId + "/comp/";

		RecipeGroup rg = null;
		if (mainSelection instanceof Selection && ((Selection) mainSelection).getRecipe() != null) {
			rg = (RecipeGroup) store.getRecipeGroup(((Selection) mainSelection).getRecipe());
		}
		else if (mainSelection instanceof ArrayList<?> == false && mainSelection instanceof RecipeGroup) {
			rg = (RecipeGroup) mainSelection;
		}
		else if (mainSelection instanceof ArrayList<?>) {
			// a common recipe group is used only if all selections share it
			RecipeGroup commonGroup = null;
			boolean mixed = false;
			for (MainSelection listSelection : (ArrayList<MainSelection>) mainSelection) {
				if (listSelection.getRecipe() != null) {
					// Selections without a recipe are ignored. Example: a pizza in group A and a
					// salad in group B make the list mixed, so rg stays null and only unrestricted
					// comps are shown.
					RecipeGroup rg1 = (RecipeGroup) store.getRecipeGroup(listSelection.getRecipe());
					if (commonGroup == null)
						commonGroup = rg1;
					else if (commonGroup != rg1) {
						mixed = true;
						break;
					}
				}
			}
			if (!mixed) {
				rg = commonGroup;
			}
		}

		for (Enumeration enumeration = store.getComps(); enumeration.hasMoreElements();) {
			Comp comp = (Comp) enumeration.nextElement();
			// Comps with no recipe groups are always offered, and a restricted comp only when the
			// resolved group is one of its groups.
			if (comp.isValid() && (comp.getRecipeGroupCount() == 0 || (rg != null && comp.contains(rg)))) {
				buttons.add(new Button(Integer.toString(comp.getPercentage()), comp.toString(), "", "PUT", path + comp.getId()));
			}
		}

		return Application.generateResponseMessage(message, buttons);
	}

	/**
	 * Builds a GET button for each charity that is not disabled, keyed "CHARITY_" plus the charity
	 * name; no order lookup or lock is used.
	 */
	private static UIResponseEventMessage getCharities(UIRequestEventMessage message, Store store, String orderId) throws Exception {
		ArrayList<Button> buttons = new ArrayList<Button>();
		for (Charity charity : store.getCharities()) {
			if (!charity.isDisabled()) {
				buttons.add(new Button("CHARITY_" + charity.getName(), charity.getName(), "", "GET", "http://localhost/rest/internal/ui/order/" + orderId + "/charity/" + charity.getId()));
			}
		}

		return Application.generateResponseMessage(message, buttons);
	}

	/**
	 * Adds a donation item for the given charity to the checked-out order, with the price taken
	 * from the amount string as a long.
	 */
	private static UIResponseEventMessage addDonation(UIRequestEventMessage message, Store store, Terminal terminal, String orderId, String charityId, String amount) throws Exception {
		ResourceBundle b = ValvaZa.getResourceBundle();

		Charity charity = charityId == null ? null : store.getCharity(Long.parseLong(charityId));

		User user = Manager.getUser();

		Manager.getOrderManager().getOrderLock().lock();

		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				if (order.getRemoteId().equals(orderId)) {
					DonationSelection donationSelection = new DonationSelection(order);
					// The selection is initialised through the order manager before any field is
					// set, and it then gets each of the order's taxes as defaults.
					Manager.getOrderManager().initSelection(donationSelection, true);
					for (com.valvaza.CustomerOrderTax customerOrderTax : order.getTaxes()) {
						donationSelection.addDefault(customerOrderTax);
					}
					donationSelection.setName(charity.getName());
					donationSelection.setPrice(Long.parseLong(amount));
					donationSelection.setOrderedBy(user);
					// Seat and course are both set to zero.
					donationSelection.setSeat(0);
					donationSelection.setCourse(0);
					donationSelection.setRefId(charity.getId());
					Display.displaySelectionLock(donationSelection, false);
					// The add-item activity fires before the selection joins the order, and the
					// reply is an Order view that includes the new item.
					Manager.fireAddItemActivity(donationSelection, donationSelection.getQuantity(), store, terminal, user, false);

					order.add(donationSelection);
					return Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
				}
				else {
					return Application.generateResponseMessage(message, new Status(true, 0, b.getString("UNAUTHORIZED")));
				}
			}
			else {
				return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addDonation."));
			}
		}
		finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
	}

	/**
	 * Delegates to the fuller overload with the last flag fixed to false.
	 */
	private static UIResponseEventMessage orderList(final UIRequestEventMessage requestMessage, final Store store, final Boolean addedComps, final Boolean includeTaxes, final boolean addCheck, final boolean includeVoids, final boolean addedComments) throws Exception {
		return orderList(requestMessage, store, addedComps, includeTaxes, addCheck, includeVoids, addedComments, false);
	}

}
