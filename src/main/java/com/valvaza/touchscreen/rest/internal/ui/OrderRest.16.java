/*
 * Validates and edits selections on the one customer order that is currently checked out, for the
 * touchscreen REST layer. The check methods walk a main or combo selection. At the first missing
 * side, missing combo main item or combo group shortfall, they mark the shared Status as an error
 * and put a prompt map in it for the client. The addSelection overloads add to an order or a combo
 * and record the added quantity. The request handlers lock the order manager's order lock, confirm
 * that the request's uuid matches the checked-out order, and unlock in finally. Preparation edits
 * are tried on a clone before they are applied to the real selection.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.torberix.db.MappableMap;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.Status;
import com.valvaza.ComboItem;
import com.valvaza.Item;
import com.valvaza.MainItem;
import com.valvaza.MainSelection;
import com.valvaza.OrderActivityLog;
import com.valvaza.PreparationGroup;
import com.valvaza.Section;
import com.valvaza.Selection;
import com.valvaza.Tax;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.AuthRequest;
import com.valvaza.touchscreen.ComboGroup;
import com.valvaza.touchscreen.ComboSelection;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.Menu;
import com.valvaza.touchscreen.SideSelection;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreManager;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.rule.RuleManager;
import com.valvaza.touchscreen.ui.Order;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * All members are static; the only state they share is the order manager's current order and its
 * lock, both reached through Manager.
 */
public class OrderRest extends CustomerOrderRest {
	/**
	 * Checks only when a UI selection is given without nested selections; a null ui passes
	 * unchecked. Sums the quantity of each active side and compares the total to the required side
	 * count. For example, sides of quantity 1 and 1 against a count of 3 give 2 < 3 and a prompt.
	 * Returns status.isSuccess(), so an error already in status makes it return false even when no
	 * prompt is added here.
	 */
	private static boolean checkRequiredSides(Store store, Item item, MainSelection selection, com.valvaza.touchscreen.ui.Selection ui, Status status) {
		if (ui != null && ui.getSelections() == null) {
			// check number of sides that are present
			int sides = 0;

			for (MainSelection.Side side : selection.getActiveSides()) {
				sides += side.getSelection().getQuantity();
			}

			if (sides < selection.getSideCount()) {
				// prompt user for sides
				MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);

				// The prompt map holds the item to pick sides for, the selection as the client
				// should redraw it, and the remote id of the main selection that fell short.
				Map map = new HashMap<>();
				// return the combo if the selection belongs to one
				MainSelection temp = selection.getParent() instanceof ComboSelection ? (MainSelection) selection.getParent() : selection;
				com.valvaza.touchscreen.ui.Selection uiSelection = new com.valvaza.touchscreen.ui.Selection(store, Manager.getOrderBackupManager(), temp, new ArrayList<Selection>(), new ArrayList<String>(), Boolean.parseBoolean(store.getParam("SEAT_VIEW")), Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null);

				// get any preparation groups that might have been communicated
				if (ui != null) {
					populatePreparationGroups(uiSelection, ui);
					// update the weight if there was one
					uiSelection.setWeight(ui.getWeight());
					uiSelection.setWeightManual(ui.isWeightManual());
				}

				map.put("promptForSides", new com.valvaza.touchscreen.ui.Item(store, item).write(adapter, false));
				map.put("selection", uiSelection.write(adapter, false));
				// return the remote id so that it can be verified in the API call
				map.put("selectionRemoteId", selection.getRemoteId());

				// Marking the error and replacing the status payload with the prompt map is how
				// callers learn to stop and show the prompt.
				status.setError(true);
				status.setStatus(new MappableMap(map));
			}
		}

		return status.isSuccess();
	}

	/**
	 * Runs three checks in order on a combo and stops at the first failure: each combo main item
	 * has a matching active selection, each active selection has its required parts, and each
	 * combo group holds its exact item count. A selection without a combo item passes unchecked.
	 */
	private static boolean checkComboSelection(Store store, ComboSelection selection, com.valvaza.touchscreen.ui.Selection ui, Status status) {
		if (selection.getComboItem() != null) {
			com.valvaza.touchscreen.ComboItem combo = (com.valvaza.touchscreen.ComboItem) selection.getComboItem();

			// active combo selections not yet matched to a combo main item
			ArrayList<MainSelection> unmatched = new ArrayList<>();
			for (MainSelection active : selection.getActiveSelections()) {
				unmatched.add(active);
			}

			// check single items
			Enumeration mainItemEnum = combo.getMainItems();
			// The loop also ends as soon as status is no longer successful, so only one main-item
			// prompt is produced.
			while (mainItemEnum.hasMoreElements() && status.isSuccess()) {
				MainItem mainItem = (MainItem) mainItemEnum.nextElement();
				Menu menu = (Menu) store.getMenu(mainItem);

				boolean found = false;
				if (menu != null) {
					menu.getSection(mainItem);

					for (MainSelection active : unmatched) {
						// Each active selection can satisfy only one main item, and only if its
						// refId is -1 and its menu id and recipe id match. For example, a combo
						// listing two identical mains needs two such selections; with only one,
						// the second main item triggers the prompt.
						if (active.getRefId() == -1L && active.getMenuId() == menu.getId() && active.getRecipe().getId() == mainItem.getRecipe().getId()) {
							found = true;
							// Removing inside the for-each is followed at once by break, so the
							// iterator never advances over the changed list, which would throw
							// ConcurrentModificationException.
							unmatched.remove(active);
							break;
						}
					}
				}

				if (!found) {
					MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);

					Map map = new HashMap<>();
					com.valvaza.touchscreen.ui.Selection uiSelection = new com.valvaza.touchscreen.ui.Selection(store, Manager.getOrderBackupManager(), selection, new ArrayList<Selection>(), new ArrayList<String>(), Boolean.parseBoolean(store.getParam("SEAT_VIEW")), Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null);

					// get any preparation groups that might have been communicated
					if (ui != null) {
						populatePreparationGroups(uiSelection, ui);
						// update the weight if there was one
						uiSelection.setWeight(ui.getWeight());
						uiSelection.setWeightManual(ui.isWeightManual());
					}

					map.put("promptForMainItem", new com.valvaza.touchscreen.ui.Item(store, mainItem).write(adapter, false));
					map.put("selection", uiSelection.write(adapter, false));

					status.setError(true);
					status.setStatus(new MappableMap(map));

					break;
				}
			}

			// check active main selections for required sides
			if (status.isSuccess()) {
				int i = 0;
				// The i-th nested UI selection is paired with the i-th active selection; when ui
				// has fewer nested selections, selectedUi stays null for the rest.
				for (MainSelection active : selection.getActiveSelections()) {
					Item activeItem = active.getItem(store, false, false);
					Menu activeMenu = (Menu) store.getMenu(activeItem);
					// match the ui selections by relative index
					com.valvaza.touchscreen.ui.Selection selectedUi = null;
					if (ui != null && ui.getSelections() != null && i < ui.getSelections().size()) {
						selectedUi = (com.valvaza.touchscreen.ui.Selection) ui.getSelections().get(i);
					}

					// checkRequired gets both the whole ui and the matched child; a false result
					// ends the loop, so only the first failing selection is reported.
					if (!checkRequired(store, activeItem, activeMenu.getSection(activeItem), activeMenu, selection, active, ui, selectedUi, status)) {
						break;
					}

					i++;
				}
			}

			// check required combo groups
			if (status.isSuccess() && combo.getComboGroupCount() > 0) {
				Enumeration groups = combo.getComboItemComboGroups();
				while (groups.hasMoreElements()) {
					ComboItem.ComboItemComboGroup group = (ComboItem.ComboItemComboGroup) groups.nextElement();

					ComboGroup table = (ComboGroup) group.getComboGroup();
					// A group passes only when the selection's item count for it equals the
					// group's required count exactly, so too many items prompt just as too few do.
					if (selection.getComboGroupItemCount(table) != group.getItemCount()) {
						// prompt user for combo group items
						MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);

						Map map = new HashMap<>();
						com.valvaza.touchscreen.ui.Selection uiSelection = new com.valvaza.touchscreen.ui.Selection(store, Manager.getOrderBackupManager(), selection, new ArrayList<Selection>(), new ArrayList<String>(), Boolean.parseBoolean(store.getParam("SEAT_VIEW")), Boolean.parseBoolean(store.getParam("COURSE_VIEW")), null);

						// get any preparation groups that might have been communicated
						if (ui != null) {
							populatePreparationGroups(uiSelection, ui);
						}

						// The prompt carries the combo item's own count for this group; unlike the
						// other prompts, only preparation groups are copied from ui, not the
						// weight.
						map.put("promptForComboGroup", new com.valvaza.touchscreen.ui.ComboGroup(store, table, combo.getItemCount(table)).write(adapter, false));
						map.put("selection", uiSelection.write(adapter, false));

						status.setError(true);
						status.setStatus(new MappableMap(map));

						break;
					}
				}
			}
		}

		return status.isSuccess();
	}

	/**
	 * Defaults to no customer display and quantity tracking on.
	 */
	public static boolean addSelection(Store store, CustomerOrder order, MainSelection selection, Status status) {
		return addSelection(store, order, selection, false, true, status);
	}

	public static boolean addSelection(Store store, CustomerOrder order, MainSelection selection, boolean display, boolean track, Status status) {
		boolean success = true;

		int count = order.size();
		Date requested = order.getRequestedDate();
		// Computed before the add, because afterwards the order is never empty. The selection
		// inherits the requested-date hold only if the order was empty or everything in it is
		// already held for that date.
		boolean hold = requested != null && (order.isEmpty() || order.isAllHold(requested));

		order.add(selection);
		RuleManager.applyDonation(store, selection);

		// Orders of type -9 skip the tab funds check and quantity tracking and are only displayed.
		if (order.getType() != -9) {
			// check if the tab funds threshold has been reached
			if (order.isTabFundsThresholdReached(store, Manager.getUser(), true, status)) {
				order.remove(selection);
				success = false;
			} else {
				// Tracking happens only when the add grew the order's size. The quantity is sent
				// in hundredths scaled by the multiplier, for example round(1.5 * 100 * 2) = 300.
				if (track && order.size() > count) {
					order(selection, (int) Math.round(selection.getQuantity() * 100 * selection.getMultiplierForCalculation()));
				}

				if (display) {
					Display.displaySelection(order, selection, false);
				}
			}
		} else {
			if (display) {
				Display.displaySelection(order, selection, false);
			}
		}

		// update the hold for the selection
		if (success) {
			// A future order puts the selection on indefinite hold, which takes precedence over
			// the requested-date hold.
			if (order.isFutureOrder()) {
				selection.setIndefiniteHold();
			} else if (hold) {
				selection.setHold(requested);
			}
		}

		return success;
	}

	/**
	 * Returns true only when tracking was requested and the combo's active selection count grew.
	 * The tracked amount uses the absolute quantity, for example 2 with multiplier 1 gives 200.
	 */
	public static boolean addSelection(ComboSelection combo, MainSelection selection, boolean track) {
		boolean qty = false;

		int count = combo.getActiveSelectionCount();
		combo.add(selection);

		if (track && combo.getActiveSelectionCount() > count) {
			qty = true;
			order(selection, (int) Math.round(selection.getAbsoluteQuantity() * 100 * selection.getMultiplierForCalculation()));
		}

		return qty;
	}

	// add / remove preparations
	private static UIResponseEventMessage addRemovePreparations(UIRequestEventMessage message, Store store, Terminal terminal, String uuid, String remoteId) throws Exception {
		UIResponseEventMessage response = null;

		// lock the order while it is in use
		Manager.getOrderManager().getOrderLock().lock();

		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				// The request's uuid must equal the checked-out order's remote id; otherwise an
				// error status is returned and the order is not touched.
				if (order.getRemoteId().equals(uuid)) {
					Selection selection = order.getSelection(remoteId, true);
					// If no selection has that remote id, or it has no recipe, nothing is changed
					// and null is returned.
					if (selection != null && selection.getRecipe() != null) {
						MainSelection mainSelection = null;

						// A side selection is edited through its parent main selection, which is
						// what gets cloned, redisplayed and released.
						if (selection instanceof MainSelection) {
							mainSelection = (MainSelection) selection;
						} else if (selection instanceof SideSelection) {
							mainSelection = (MainSelection) selection.getParent();
						}

						if (mainSelection != null) {
							Menu menu = (Menu) store.getMenu(selection.getMenuId());
							Item item = null;

							// The item comes from the menu's main or side items according to the
							// selection kind, so preparation charges and taxes are priced for that
							// item and its section.
							if (selection instanceof MainSelection) {
								item = menu.getMainItem(selection.getRecipe());
							} else {
								item = menu.getSideItem(selection.getRecipe());
							}

							Section section = menu.getSection(item);

							// The clone lets the full edit run once without changing the order; it
							// is released in the finally below whatever the outcome.
							MainSelection backup = Manager.getOrderManager().cloneSelection(order, mainSelection, true);

							try {
								Status status = new Status();

								// get the associated backup selection by remote id
								Selection backupSelection = backup.getRemoteId().equals(remoteId) ? backup : backup.getSelection(remoteId);

								// try the change on the clone first
								addRemovePreparations(message, store, terminal, item, section, menu, order, backupSelection, false, status);
								// Only when the dry run succeeds is the same edit repeated on the
								// real selection with isMain true, so logs and activity events are
								// produced once.
								if (status.isSuccess()) {
									// then commit it on the selection of the order
									backupSelection = mainSelection.getRemoteId().equals(remoteId) ? mainSelection : mainSelection.getSelection(remoteId);
									addRemovePreparations(message, store, terminal, item, section, menu, order, backupSelection, true, status);
									if (status.isSuccess()) {
										Display.displaySelection(order, mainSelection, false);

										// return the order details so that it can be updated in the UI
										response = Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
									}
								} else {
									// After a failed dry run, the status payload, such as a reason
									// prompt, is returned rather than the Status object.
									response = Application.generateResponseMessage(message, status.getStatus());
								}

								// Covers a commit that failed after the dry run passed.
								if (response == null) {
									response = Application.generateResponseMessage(message, status);
								}
							} finally {
								backup.release();
							}
						}
					}
				} else {
					response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
				}
			} else {
				response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations."));
			}
		} catch (Exception e) {
			// generate error
			response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
		} finally {
			// make sure to unlock when done with using the order
			Manager.getOrderManager().getOrderLock().unlock();
		}

		return response;
	}

	/**
	 * Makes one selection's preparations follow the requested list. Preparations that are present
	 * but not requested are removed, then each requested preparation is added with its charge and
	 * per-tax amounts. Activity logs and events are collected as it goes; they reach the order and
	 * are fired only when isMain is true, so the dry run on a clone leaves no trace.
	 */
	private static void addRemovePreparations(UIRequestEventMessage message, Store store, Terminal terminal, Item item, Section section, Menu menu, CustomerOrder order, Selection selection, boolean isMain, Status status) throws Exception {
		ArrayList<com.valvaza.touchscreen.Preparation> prepArray = getPreparations(store, message);

		ArrayList<com.valvaza.touchscreen.Preparation> removed = new ArrayList<>();
		ArrayList<OrderActivityLog> vdLog = new ArrayList<>();
		ArrayList<ActivityEvent> clientNotify = new ArrayList<>();

		User currentUser = Manager.getUser();
		User grantedByUser = message.getForcedByUser(store);

		// For example, with A and B on the selection and B and C requested, only A is marked for
		// removal; B and C are both passed to add below.
		for (com.valvaza.Preparation prep : selection.getPreparations()) {
			if (!prepArray.contains(prep)) {
				removed.add((com.valvaza.touchscreen.Preparation) prep);
			}
		}

		if (!removed.isEmpty()) {
			String reason = getReason(message);

			boolean overrideComment = Boolean.parseBoolean(store.getParam("REMOVE_PREPARATION_COMMENTS"));

			for (com.valvaza.touchscreen.Preparation prep : removed) {
				Selection.PreparationCharge change = selection.getPreparationCharge(prep);
				// A charge found in the backup order marks a preparation that was on the order
				// before this edit; only those need REMOVE_ITEM authorization, a possible reason
				// and an activity log.
				Selection.PreparationCharge existing = Manager.getOrderBackupManager().getBackupOrderPreparationCharge(change);

				// Preparations absent from the backup are removed freely. For the others isGranted
				// decides, with status passed in, and a refusal leaves the preparation on the
				// selection.
				boolean process = existing == null || message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selection, prep), status);
				if (process) {
					// With REMOVE_PREPARATION_COMMENTS set, removing a backed-up preparation needs
					// a reason; without one, the loop stops to ask for it instead of removing.
					if (!(existing != null && overrideComment && reason == null)) {
						// The log records type 3, the selection's absolute quantity and a total of
						// quantity times the backed-up charge, for example 2 × 50 = 100.
						if (existing != null) {
							// log the removal of a preparation that was already in the backup order
							vdLog.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store,
									order.getId(),
									terminal.getId(),
									currentUser.getId(),
									grantedByUser == null ? -1L : grantedByUser.getId(),
									3,
									selection.getAbsoluteQuantity(),
									0,
									selection.getAbsoluteQuantity() * existing.getCharge(),
									0L, prep.getName(), reason));
						}

						// remove the preparation
						selection.remove(prep);

						// track changes - allows client to be notified
						clientNotify.add(new ActivityEvent(31, change, selection));
					} else if (existing != null && overrideComment && reason == null) {
						// break out of here and prompt for a reason
						Application.generatePromptForReason(status);
						// Breaking leaves any later removals in the list undone.
						break;
					}
				}
			}
		}

		// Adds run only while status reports success, so an error left by the removal phase skips
		// them all.
		if (status.isSuccess()) {
			for (com.valvaza.touchscreen.Preparation prep : prepArray) {
				selection.add(prep, prep.getCharge(item, section, menu).longValue());

				// check tax setting for preparation item
				for (Tax tax : prep.getTaxAmounts()) {
					Long amount = prep.getTaxAmount(item, section, menu, tax);
					if (amount != null) {
						selection.addTaxAmount(prep, order.getTax(tax.getName()), amount.longValue());
					} else {
						selection.removeTaxAmount(prep, order.getTax(tax.getName()));
					}
				}

				// track changes - allows client to be notified
				clientNotify.add(new ActivityEvent(30, selection.getPreparationCharge(prep), selection));
			}
		}

		// only log and notify on a commit
		if (isMain) {
			// Activity logs go into the order and events are fired only here, after all changes
			// were made.
			for (OrderActivityLog log : vdLog) {
				order.add(log);
			}

			for (ActivityEvent event : clientNotify) {
				Manager.fireActivity(event);
			}
		}
	}

	/**
	 * Returns the preparation group the client should show for a preparation. It uses the first
	 * group of the selection's recipe that contains it, otherwise the store's group from
	 * getPreparationGroup(true, preparation). A non-numeric id throws NumberFormatException, which
	 * the catch turns into an error response.
	 */
	private static UIResponseEventMessage getSelectionPreparationGroupByPreparation(UIRequestEventMessage message, Store store, String uuid, String remoteId, String preparationId) throws Exception {
		UIResponseEventMessage response = null;

		// lock the order while it is in use
		Manager.getOrderManager().getOrderLock().lock();

		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				if (order.getRemoteId().equals(uuid)) {
					Selection selection = order.getSelection(remoteId, true);
					com.valvaza.touchscreen.Preparation preparation = (com.valvaza.touchscreen.Preparation) store.getPreparation(Long.parseLong(preparationId));

					if (selection != null && selection.getRecipe() != null) {
						com.valvaza.touchscreen.PreparationGroup preparationGroup = null;
						Enumeration<PreparationGroup> groups = selection.getRecipe().getPreparationGroups();
						while (groups.hasMoreElements()) {
							com.valvaza.touchscreen.PreparationGroup group = (com.valvaza.touchscreen.PreparationGroup) groups.nextElement();
							if (group.contains(preparation)) {
								preparationGroup = group;
								break;
							}
						}

						if (preparationGroup == null) {
							preparationGroup = store.getPreparationGroup(true, preparation);
						}

						// When no group is found the response stays null.
						if (preparationGroup != null) {
							Item item = selection.getItem(store, false, false);
							Menu menu = (Menu) store.getMenu(item);
							Section section = menu.getSection(item);

							response = Application.generateResponseMessage(message, new com.valvaza.touchscreen.ui.PreparationGroup(item, section, menu, preparationGroup));
						}
					}
				} else {
					response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
				}
			} else {
				response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionPreparationGroupByPreparation."));
			}
		} catch (Exception e) {
			// generate error
			response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
		} finally {
			// make sure to unlock when done with using the order
			Manager.getOrderManager().getOrderLock().unlock();
		}

		return response;
	}

	/**
	 * Uses the same lock and checkout checks, but fetches the group directly by id rather than
	 * through the recipe, and returns it priced for the selection's item, section and menu.
	 */
	private static UIResponseEventMessage getSelectionPreparationGroup(UIRequestEventMessage message, Store store, String uuid, String remoteId, String preparationGroupId) throws Exception {
		UIResponseEventMessage response = null;

		// lock the order while it is in use
		Manager.getOrderManager().getOrderLock().lock();

		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				if (order.getRemoteId().equals(uuid)) {
					Selection selection = order.getSelection(remoteId, true);
					com.valvaza.touchscreen.PreparationGroup preparationGroup = (com.valvaza.touchscreen.PreparationGroup) store.getPreparationGroup(Long.parseLong(preparationGroupId));

					if (preparationGroup != null) {
						Item item = selection.getItem(store, false, false);
						Menu menu = (Menu) store.getMenu(item);
						Section section = menu.getSection(item);

						response = Application.generateResponseMessage(message, new com.valvaza.touchscreen.ui.PreparationGroup(item, section, menu, preparationGroup));
					}
				} else {
					response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
				}
			} else {
				response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionPreparationGroup."));
			}
		} catch (Exception e) {
			// generate error
			response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
		} finally {
			// make sure to unlock when done with using the order
			Manager.getOrderManager().getOrderLock().unlock();
		}

		return response;
	}

	/**
	 * Returns the combo group together with the selection's current item count for it, but only
	 * when the group exists and the remote id names a combo selection; otherwise the response is
	 * null.
	 */
	private static UIResponseEventMessage getSelectionComboGroup(UIRequestEventMessage message, Store store, String uuid, String remoteId, String comboGroupId) throws Exception {
		UIResponseEventMessage response = null;

		// lock the order while it is in use
		Manager.getOrderManager().getOrderLock().lock();

		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				if (order.getRemoteId().equals(uuid)) {
					Selection selection = order.getSelection(remoteId, true);
					ComboGroup comboGroup = (ComboGroup) store.getComboGroup(Long.parseLong(comboGroupId));

					if (comboGroup != null && selection instanceof ComboSelection) {
						response = Application.generateResponseMessage(message, new com.valvaza.touchscreen.ui.ComboGroup(store, comboGroup, ((ComboSelection) selection).getComboGroupItemCount(comboGroup)));
					}
				} else {
					response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
				}
			} else {
				response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling getSelectionComboGroup."));
			}
		} catch (Exception e) {
			// generate error
			response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
		} finally {
			// make sure to unlock when done with using the order
			Manager.getOrderManager().getOrderLock().unlock();
		}

		return response;
	}
}
