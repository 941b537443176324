/*
 * Edits the child selections of one line on the checked-out order so that they match the list a
 * touchscreen request sends. For a combo line the children are main selections grouped by combo
 * group; for any other main selection they are side selections. Each request runs the edit twice
 * while the order lock is held. The first run works on a throwaway clone with events and most
 * logging turned off, and the second runs on the real selection only if the first one succeeded. A
 * removal pass runs first, then an add-or-resize pass, and both passes share one Status and one
 * authorization flag.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.torberix.db.MappableMap;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.Status;
import com.valvaza.Item;
import com.valvaza.MainItem;
import com.valvaza.MainSelection;
import com.valvaza.OrderActivityLog;
import com.valvaza.Section;
import com.valvaza.Selection;
import com.valvaza.Tax;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.AuthRequest;
import com.valvaza.touchscreen.ComboGroup;
import com.valvaza.touchscreen.ComboSelection;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.CustomerOrderTax;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.Menu;
import com.valvaza.touchscreen.SideItem;
import com.valvaza.touchscreen.SideSelection;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreManager;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.ui.Order;
import com.valvaza.touchscreen.ui.PermissionDenied;
import com.valvaza.touchscreen.ui.Preparation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OrderRest extends CustomerOrderRest {

	/**
	 * Returns an error response when no order is checked out or a different one is. Returns null
	 * when the selection is missing or is not a MainSelection.
	 */
	private static UIResponseEventMessage addRemoveSelections(UIRequestEventMessage message, Store store, Terminal eTerm, String orderId, String selectionId) throws Exception {
		UIResponseEventMessage rep = null;

		// The lock is taken before the try so that the finally at the end releases it on every
		// path, including the early returns below.
		Manager.getOrderManager().getOrderLock().lock();
		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();

			if (order != null) {
				if (!order.getRemoteId().equals(orderId))
					return Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
			} else {
				return Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemoveSelections."));
			}

			// Only a MainSelection is edited. Any other result leaves rep null, and that null is
			// what the method returns.
			Selection sourceSelection = order.getSelection(selectionId, true);
			if (sourceSelection != null && sourceSelection instanceof MainSelection) {
				MainSelection mainSelection = (MainSelection) sourceSelection;

				Menu menu = (Menu) store.getMenu(sourceSelection.getMenuId());

				// With no recipe, both item and section stay null. They are passed on as the
				// context used to price side preparations.
				MainItem item = ((MainItem) (sourceSelection.getRecipe() == null ? null : menu.getMainItem(sourceSelection.getRecipe())));
				Section section = item == null ? null : menu.getSection(item);

				// The clone takes the dry run, so a denial or a reason prompt partway through
				// never changes the real selection. It is released in the finally whether or not
				// the run succeeds.
				MainSelection clonedMainSelection = Manager.getOrderManager().cloneSelection(order, mainSelection, true);

				try {
					Status status = new Status();

					// Apply the changes to a clone first so that a failure leaves the real selection untouched
					boolean promptForReason = addRemoveSelections(message, store, eTerm, item, section, menu, order, clonedMainSelection, status, true);

					// The same Status object is reused for the real run, so it must still be
					// successful for that run's add phase to execute.
					if (status.isSuccess()) {
						// The clone succeeded, so apply the same changes to the real selection
						promptForReason = addRemoveSelections(message, store, eTerm, item, section, menu, order, mainSelection, status);
						// On success the client gets a fresh selections menu built from the
						// updated real order.
						rep = getSelectionsMenu(message, store, orderId, new Order(store, order, Manager.getOrderBackupManager()), mainSelection, null);
					} else if (promptForReason || status.getStatus() instanceof PermissionDenied) {
						rep = Application.generateResponseMessage(message, status);
					} else {
						rep = Application.generateResponseMessage(message, status.getStatus());
					}
				} finally {
					clonedMainSelection.release();
				}
			}
		} catch (Exception e) {
			// Any exception, including one from the real run, becomes an error response carrying
			// the exception message. The lock is still released by the finally.
			return Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
		} finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
		return rep;
	}

	/**
	 * Runs the edit on the real selection with events and activity logging turned on.
	 */
	private static boolean addRemoveSelections(UIRequestEventMessage message, Store store, Terminal eTerm, Item mainItem, Section section, Menu menu,
	                                           CustomerOrder order, MainSelection sourceSelection,
	                                           Status status) throws Exception {
		return addRemoveSelections(message, store, eTerm, mainItem, section, menu, order, sourceSelection, status, false);
	}

	/**
	 * Core edit: first removes what the request no longer lists, then adds or resizes what it does
	 * list. Returns true only when a reason prompt was written into status. doNotFireEvents is
	 * set for the clone run.
	 */
	private static boolean addRemoveSelections(UIRequestEventMessage message, Store store, Terminal eTerm, Item item, Section section, Menu menu,
	                                           CustomerOrder order, MainSelection sourceSelection,
	                                           Status status, boolean doNotFireEvents) throws Exception {
		// Set only where a reason prompt is written, and then returned to the caller.
		boolean promptForReason = false;

		User user = Manager.getUser();
		User forceUser = message.getForcedByUser(store);
		MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
		// The request's "selections" entry holds the desired final list of children, one map per
		// child.
		Map map = ((MappableMap) message.getMappable()).getMap();

		String reason = getReason(message);

		ArrayList<com.valvaza.touchscreen.ui.Selection> uiSelections = new ArrayList<>();
		ArrayList<Long> items = new ArrayList<>();

		// Groups requested item ids by their refId (a combo group id). For example, {item 10, ref
		// 3}, {item 11, ref 3} and {item 12} give items [10, 11, 12] and refItemsMap {3: [10,
		// 11]}.
		HashMap<Long, ArrayList<Long>> refItemsMap = new HashMap<>();

		ArrayList<Map> selectionMaps = (ArrayList<Map>) map.get("selections");
		for (Map i : selectionMaps) {
			com.valvaza.touchscreen.ui.Selection uiSelection = adapter.create(com.valvaza.touchscreen.ui.Selection.class, i);
			uiSelections.add(uiSelection);
			items.add(uiSelection.getItem());

			if (uiSelection.getRefId() != null) {
				ArrayList<Long> refItems = refItemsMap.get(uiSelection.getRefId());
				if (refItems == null) {
					refItems = new ArrayList<>();
					refItemsMap.put(uiSelection.getRefId(), refItems);
				}
				refItems.add(uiSelection.getItem());
			}
		}

		// Shared by both passes. After one REMOVE_ITEM grant, later removals and reductions in
		// this call skip the permission check.
		boolean auth = false;
		{
			if (sourceSelection instanceof ComboSelection) {
				ComboSelection comboSelection = (ComboSelection) sourceSelection;

				ArrayList<MainSelection> mainSelections = new ArrayList<>();
				boolean commentOnSelectionRemoval = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));
				for (MainSelection mainSelection : comboSelection.getActiveSelections()) {
					Item aMainItem = mainSelection.getItem(store, false, false);
					// Children with refId -1 are never removed here. A child whose group is absent
					// from the request is removed, because refItems is then null.
					if (mainSelection.getRefId() != -1) {
						ArrayList<Long> refItems = refItemsMap.get(mainSelection.getRefId());
						if (refItems != null && refItems.contains(aMainItem.getId()))
							continue;

						mainSelections.add(mainSelection);
					}
				}
				// A denied grant skips that child and leaves the denial in status, so the add
				// phase after it does not run.
				authLoop:
				for (MainSelection mainSelection : mainSelections) {

					boolean addedAfterCheckOut = true;
					MainSelection msSelection = (MainSelection) (Manager.getOrderBackupManager()).getBackupOrderSelection(mainSelection);

					// A selection counts as present at checkout if a backup copy exists. Only
					// those need authorization and a log entry.
					if (msSelection != null)
						addedAfterCheckOut = false;

					if (!addedAfterCheckOut) {
						if (!auth) {
							if (!message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, mainSelection), status)) {
								continue authLoop;
							}
							auth = true;
						}
					}

					if (!addedAfterCheckOut) {
						// Only children that carry a charge can need a reason or a log entry.
						if (mainSelection.getCharge() != 0) {

							if (commentOnSelectionRemoval && reason == null) {
								//prompt for reason!!
								Application.generatePromptForReason(status);
								promptForReason = true;
								// Stopping here leaves the remaining children in place. The caller
								// gets true and sends the prompt.
								break;
							}

							// Type 5 log entry: quantity goes from the child's quantity to 0, and
							// the amount goes from combo quantity × charge to 0. For example, 2 ×
							// 150 = 300 becomes 0.
							if (!doNotFireEvents)
								order.add(new OrderActivityLog(StoreManager.generateRemoteId(eTerm),
										store, order.getId(), eTerm.getId(), user.getId(), forceUser == null ? -1 : forceUser.getId(), 5,
										mainSelection.getAbsoluteQuantity(), 0, comboSelection.getAbsoluteQuantity() * mainSelection.getCharge(), 0, mainSelection.getNameIncludingMultiplierAndPrefix(), reason));

						}
					}

					comboSelection.remove(mainSelection);
					if (!doNotFireEvents) {
						// Quantities go to order() in hundredths, scaled by the multiplier and
						// negated. A quantity of 1 with multiplier 0.5 gives -round(100 × 0.5) =
						// -50.
						double quantity = mainSelection.getAbsoluteQuantity() * 100;
						double multiplier = mainSelection.getMultiplierForCalculation();
						order(mainSelection, (-(int) Math.round(quantity * multiplier)));
					}
				}

			} else {
				// Non-combo branch: every active side whose item id is not in the request is
				// removed.
				boolean commentOnSelectionRemoval = Boolean.parseBoolean(store.getParam("REMOVE_SIDE_SELECTION_COMMENTS"));
				{
					ArrayList<MainSelection.Side> sidesToRemove = new ArrayList<>();
					for (MainSelection.Side side : sourceSelection.getActiveSides()) {
						Item aSideItem = side.getSelection().getItem(store, false, false);
						// A side whose item cannot be resolved is never removed.
						if (aSideItem == null)
							continue;
						if (!items.contains(aSideItem.getId())) {
							sidesToRemove.add(side);
						}
					}
					sideLoop:
					for (MainSelection.Side side : sidesToRemove) {
						Selection s = side.getSelection();

						boolean addedAfterCheckOut = true;
						SideSelection sideSelection = (SideSelection) (Manager.getOrderBackupManager()).getBackupOrderSelection(s);

						if (sideSelection != null)
							addedAfterCheckOut = false;

						if (!addedAfterCheckOut) {

							if (!auth) {
								if (!message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, s), status)) {
									continue sideLoop;
								}
								auth = true;
							}
						}

						if (!addedAfterCheckOut) {
							// A side counts as charged when it has extras, or when it is not a
							// default side and has an addition price.
							if (side.getExtraCount() != 0 || (side.getDefaultCount() == 0 && s.getAdditionPrice() != 0)) {

								if (commentOnSelectionRemoval && reason == null) {
									//prompt for reason!!
									Application.generatePromptForReason(status);
									promptForReason = true;
									break;
								}

								long toCharge = side.getCharge();
								// Type 2 log entry: the amount logged is the side's charge
								// multiplied by the main selection's quantity.
								if (!doNotFireEvents)
									order.add(new OrderActivityLog(StoreManager.generateRemoteId(eTerm),
											store, order.getId(), eTerm.getId(), user.getId(), forceUser == null ? -1 : forceUser.getId(), 2,
											s.getAbsoluteQuantity(), 0, toCharge * sourceSelection.getAbsoluteQuantity(), 0, s.getNameIncludingMultiplierAndPrefix(), reason));
							}
						}

						// The activity event gets the quantity before removal. After that, remove
						// is called once for each of the q units.
						int q = s.getQuantity();
						if (!doNotFireEvents)
							Manager.fireActivity(new ActivityEvent(33, s, q));

						for (int i = 0; i < q; i++) {
							sourceSelection.remove(s);
						}
					}
				}
			}
		}

		// The add-or-resize pass runs only if no removal failed authorization.
		if (status.isSuccess()) {
			for (com.valvaza.touchscreen.ui.Selection uiSelection : uiSelections) {
				if (sourceSelection instanceof ComboSelection) {

					// In a combo, request entries without a refId are ignored.
					if (uiSelection.getRefId() != null) {
						boolean selectionAdded = false;

						ComboSelection comboSelection = (ComboSelection) sourceSelection;
						ComboGroup comboGroup = (ComboGroup) store.getComboGroup(uiSelection.getRefId());
						MainItem mainItem = (MainItem) store.getItem(uiSelection.getItem());
						Menu itemMenu = (Menu) store.getMenu(mainItem);

						MainSelection mSelection = itemMenu == null ? null : comboSelection.getMainSelection(itemMenu, comboGroup, mainItem);
						com.valvaza.touchscreen.MainSelection aSelection = null;
						Integer quantity = uiSelection.getQuantity();

						// When the combo no longer holds this item, the checkout backup of the
						// combo is searched, so an item removed earlier can be restored from its
						// original copy.
						if (mSelection == null) {
							ComboSelection csSelection = (ComboSelection) (Manager.getOrderBackupManager()).getBackupOrderSelection(comboSelection);
							if (csSelection != null) {
								aSelection = (com.valvaza.touchscreen.MainSelection) csSelection.getMainSelection(itemMenu, comboGroup, mainItem);
							}
						}

						if (mSelection == null) {
							if (aSelection != null) {
								// A restored copy is stripped of its sides, preparations and
								// changes so that it is rebuilt entirely from the request. Its
								// side selections are released before they are dropped.
								mSelection = Manager.getOrderManager().cloneSelection(order, aSelection, true);
								for (MainSelection.Side side :mSelection.getSides()){
									side.getSelection().release();
								}
								mSelection.removeAllSides();
								mSelection.removeAllPreparations();
								mSelection.removeAllChanges();
							} else {
								// Only a brand-new selection sets selectionAdded, so the add
								// activity below fires for new items but not for restored ones.
								mSelection = order.newSelection(mainItem, store, itemMenu, user, comboSelection.getSeat(), comboSelection.getCourse(), 1);
								selectionAdded = true;
							}

							// The price and taxes come from the combo group. An amount is added
							// where the group defines one and removed where it returns null. Taxes
							// the order does not have are skipped.
							mSelection.setPrice(comboGroup.getAdditionPrice(mainItem));
							ArrayList<Tax> taxes = comboGroup.getAdditionTaxAmounts(mainItem);
							for (Tax tax : taxes) {
								CustomerOrderTax cTax = (CustomerOrderTax) order.getTax(tax.getName());
								if (cTax != null) {
									Long amt = comboGroup.getAdditionTaxAmount(mainItem, tax);
									if (amt != null) {
										mSelection.addAdditionTaxAmount(cTax, amt);
									} else {
										mSelection.removeAdditionTaxAmount(cTax);
									}
								}
							}
							mSelection.setRefId(comboGroup.getId());
							mSelection.setQuantity(quantity);

							// The dry run attaches the selection directly; the real run goes
							// through addSelection with events.
							if (doNotFireEvents)
								comboSelection.add(mSelection);
							else
								addSelection(comboSelection, mSelection, true);
							ArrayList<Preparation> preps = uiSelection.getPreparations();
							if (preps != null) {
								for (Preparation prep : preps) {
									com.valvaza.touchscreen.Preparation preparation = (com.valvaza.touchscreen.Preparation) store.getPreparation(prep.getId());
									// Preparations on the combo item are priced with that item's
									// own section in its menu. Its sides' preparations below use
									// the outer section instead.
									mSelection.add(preparation, preparation.getCharge(mainItem, itemMenu.getSection(mainItem), itemMenu));
									ArrayList<Tax> taxAmounts = preparation.getTaxAmounts();
									for (Tax tax : taxAmounts) {
										Long amt = preparation.getTaxAmount(mainItem, itemMenu.getSection(mainItem), itemMenu, tax);
										if (amt != null) {
											mSelection.addTaxAmount(preparation, order.getTax(tax.getName()), amt);
										} else {
											mSelection.removeTaxAmount(preparation, order.getTax(tax.getName()));
										}
									}
								}
							}

							ArrayList<com.valvaza.touchscreen.ui.Selection> selections = uiSelection.getSelections();
							boolean ret = false;
							if (selections != null) {
								for (com.valvaza.touchscreen.ui.Selection aUISelection : selections) {
									SideItem sideItem = (SideItem) store.getItem(aUISelection.getItem());
									SideSelection sSelection = order.newSideSelection(mSelection, sideItem, itemMenu, user);
									mSelection.add(sSelection);
									sSelection.setQuantity(aUISelection.getQuantity());
									ArrayList<Preparation> prepaers = aUISelection.getPreparations();
									if (prepaers != null) {
										for (Preparation prep : prepaers) {
											com.valvaza.touchscreen.Preparation preparation = (com.valvaza.touchscreen.Preparation) store.getPreparation(prep.getId());
											sSelection.add(preparation, preparation.getCharge(sideItem, section, itemMenu));
											ArrayList<Tax> taxAmounts = preparation.getTaxAmounts();
											for (Tax tax : taxAmounts) {
												Long amt = preparation.getTaxAmount(sideItem, section, itemMenu, tax);
												if (amt != null) {
													sSelection.addTaxAmount(preparation, order.getTax(tax.getName()), amt);
												} else {
													sSelection.removeTaxAmount(preparation, order.getTax(tax.getName()));
												}
											}
										}
									}
								}
							}

							if (status.isSuccess()) {
								// Runs only while status is successful. Its result decides whether
								// the add activity fires.
								ret = checkRequired(store, mainItem, itemMenu.getSection(mainItem), itemMenu, comboSelection, mSelection, null, uiSelection, status);
								if (ret && selectionAdded && !doNotFireEvents) {
									Manager.fireAddItemActivity(mSelection, quantity, store, eTerm, user, false);
								}
							}

						} else {
							if (mSelection.getQuantity() > quantity) {

								boolean addedAfterCheckOut = true;
								MainSelection msSelection = (MainSelection) (Manager.getOrderBackupManager()).getBackupOrderSelection(mSelection);

								// A reduction counts as a removal of checked-out quantity only
								// when the backup quantity also exceeds the new quantity.
								if (msSelection != null && msSelection.getQuantity() > quantity)
									addedAfterCheckOut = false;

								boolean commentOnSelectionRemoval = Boolean.parseBoolean(store.getParam("REMOVE_MAIN_SELECTION_COMMENTS"));

								if (!addedAfterCheckOut && !auth) {
									// A denial sets auth false and stays in status, which ends the
									// loop at the error check.
									auth = message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, mSelection), status);
								}

								if (!addedAfterCheckOut && auth) {
									if (mSelection.getCharge() != 0) {

										if (commentOnSelectionRemoval && reason == null) {
											//prompt for reason!!
											Application.generatePromptForReason(status);
											promptForReason = true;
											break;
										}

										// Integer arithmetic: going from quantity 3 to 1 with a
										// charge of 300 gives (3 − 1) × 300 / 3 = 200. With a
										// combo quantity of 2, the log records 600 → 600 − 400 =
										// 200.
										long toCharge = (mSelection.getQuantity() - quantity) * mSelection.getCharge() / mSelection.getQuantity();
										long chargedTillNow = mSelection.getCharge() * comboSelection.getAbsoluteQuantity();
										order.add(new OrderActivityLog(StoreManager.generateRemoteId(eTerm),
												store, order.getId(), eTerm.getId(), user.getId(), forceUser == null ? -1 : forceUser.getId(), 5,
												mSelection.getAbsoluteQuantity(), comboSelection.getAbsoluteQuantity() * quantity, chargedTillNow, chargedTillNow - toCharge * comboSelection.getAbsoluteQuantity(), mSelection.getNameIncludingMultiplierAndPrefix(), reason));
									}
								}
							}

							if (mSelection.getQuantity() != quantity) {
								if (!doNotFireEvents) {
									// The change is in hundredths of the combo's quantity. For a
									// combo quantity of 2 going from 1 to 3: 2 × 100 × 2 = 400,
									// then scaled by the multiplier.
									double quant = comboSelection.getQuantity() * 100 * (quantity - mSelection.getQuantity());
									double multiplier = mSelection.getMultiplierForCalculation();
									order(mSelection, (int) Math.round(quant * multiplier));
								}
								mSelection.setQuantity(quantity);
								Display.displaySelection(order, mSelection, false);
							}
						}
					}
				} else {
					SideItem sideItem = (SideItem) store.getItem(uiSelection.getItem());

					// With grouped side buttons an existing side is resized in place. Otherwise
					// every request entry adds a new side selection, even for an item already
					// present.
					if (menu.isGroupSideButtons() && sourceSelection.contains(sideItem)) {
						boolean addedAfterCheckOut = true;
						MainSelection.Side side = sourceSelection.getSide(sideItem);
						if (side != null) {
							Selection sSelection = side.getSelection();
							if (sSelection.getQuantity() > uiSelection.getQuantity()) {

								SideSelection ssSelection = (SideSelection) (Manager.getOrderBackupManager()).getBackupOrderSelection(sSelection);
								if (ssSelection != null && ssSelection.getQuantity() > uiSelection.getQuantity())
									addedAfterCheckOut = false;

								boolean commentOnSelectionRemoval = Boolean.parseBoolean(store.getParam("REMOVE_SIDE_SELECTION_COMMENTS"));

								if (!addedAfterCheckOut && !auth) {
									auth = message.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, sSelection), status);
								}

								// A reduction is applied only when the quantity was added after
								// checkout or authorization was granted. An increase (below) needs
								// no authorization.
								if (addedAfterCheckOut || auth) {
									if (!addedAfterCheckOut) {
										if (side.getExtraCount() != 0 || (side.getDefaultCount() == 0 && sSelection.getAdditionPrice() != 0)) {

											if (commentOnSelectionRemoval && reason == null) {
												//prompt for reason!!
												Application.generatePromptForReason(status);
												promptForReason = true;
												break;
											}

											// For example, going from 4 to 1 with a side charge of
											// 200 gives toCharge = 3 × 200 / 4 = 150. With a main
											// quantity of 2, the log records 400 → 100.
											long toCharge = (sSelection.getQuantity() - uiSelection.getQuantity()) * side.getCharge() / sSelection.getQuantity();
											long chargedTillNow = side.getCharge() * sourceSelection.getAbsoluteQuantity();
											order.add(new OrderActivityLog(StoreManager.generateRemoteId(eTerm),
													store, order.getId(), eTerm.getId(), user.getId(), forceUser == null ? -1 : forceUser.getId(), 2,
													sSelection.getAbsoluteQuantity(), sourceSelection.getAbsoluteQuantity() * uiSelection.getQuantity(), chargedTillNow, chargedTillNow - toCharge * sourceSelection.getAbsoluteQuantity(), sSelection.getNameIncludingMultiplierAndPrefix(), reason));
										}
									}
									// The quantity difference is negative for a reduction.
									if (!doNotFireEvents)
										Manager.fireAddItemActivity(sSelection, uiSelection.getQuantity() - sSelection.getQuantity(), store, eTerm, user, false);
									sSelection.setQuantity(uiSelection.getQuantity());
								}
							} else if (sSelection.getQuantity() != uiSelection.getQuantity()) {
								if (!doNotFireEvents)
									Manager.fireAddItemActivity(sSelection, uiSelection.getQuantity() - sSelection.getQuantity(), store, eTerm, user, false);
								sSelection.setQuantity(uiSelection.getQuantity());
							}
						}

						// Redraws the whole main selection after any resize of its sides.
						Display.displaySelection(order, sourceSelection, false);
					} else {
						SideSelection sideSelection = order.newSideSelection(sourceSelection, sideItem, menu, user);
						sourceSelection.add(sideSelection);
						sideSelection.setQuantity(uiSelection.getQuantity());
						ArrayList<Preparation> prepaers = uiSelection.getPreparations();
						if (prepaers != null) {
							for (Preparation prep : prepaers) {
								com.valvaza.touchscreen.Preparation preparation = (com.valvaza.touchscreen.Preparation) store.getPreparation(prep.getId());
								sideSelection.add(preparation, preparation.getCharge(sideItem, section, menu));
								ArrayList<Tax> taxAmounts = preparation.getTaxAmounts();
								for (Tax tax : taxAmounts) {
									Long amt = preparation.getTaxAmount(sideItem, section, menu, tax);
									if (amt != null) {
										sideSelection.addTaxAmount(preparation, order.getTax(tax.getName()), amt);
									} else {
										sideSelection.removeTaxAmount(preparation, order.getTax(tax.getName()));
									}
								}
							}
						}
						{
							// Checks the new side against its required-choice rules. Only a
							// passing result fires the add activity.
							boolean ret = checkRequired(store, sideItem, section, menu, sourceSelection, sideSelection, null, uiSelection, status);
							if (ret && !doNotFireEvents)
								Manager.fireAddItemActivity(sideSelection, uiSelection.getQuantity(), store, eTerm, user, false);
						}
					}
				}

				// Stops at the first error, so later request entries are left unprocessed.
				if (status.isError())
					break;
			}
		}

		// Errors and denials travel back through status; the returned flag only says whether a
		// reason prompt was written.
		return promptForReason;

	}

}
