/*
 * Handles touchscreen UI requests that change the currently checked-out customer order: adding
 * extra ingredients, building a menu of ingredient-change buttons, applying an ingredient change,
 * printing a selection label, and removing or voiding selections. Each handler takes the order
 * manager's order lock, checks that an order is checked out and that its remote id equals the
 * session id, then does its work. Each handler answers with an Order view, a selections menu, a
 * button list or a Status, and releases the lock in a finally block. Exceptions become a Status
 * carrying the exception message. The ingredient menu's buttons call back into the ingredient
 * endpoint with action codes 0, 1 and 4, which addIngredient interprets.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.torberix.db.Mappable;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.Ingredient;
import com.valvaza.MainSelection;
import com.valvaza.OrderActivityLog;
import com.valvaza.Selection;
import com.valvaza.Tax;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.AdditionalIngredient;
import com.valvaza.touchscreen.AuthRequest;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.CustomerOrderTax;
import com.valvaza.touchscreen.DeliveryChargeSelection;
import com.valvaza.touchscreen.DepositSelection;
import com.valvaza.touchscreen.DonationSelection;
import com.valvaza.touchscreen.GiftCardSelection;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.OverageSelection;
import com.valvaza.touchscreen.PercentageSelection;
import com.valvaza.touchscreen.Printer;
import com.valvaza.touchscreen.Receipt;
import com.valvaza.touchscreen.RoundingSelection;
import com.valvaza.touchscreen.SacoaSelection;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreManager;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.ui.Button;
import com.valvaza.touchscreen.ui.Order;

import java.util.ArrayList;

/**
 * Static request handlers, all of which serialize on the same order lock so that two requests
 * cannot edit the checked-out order at once.
 */
public class OrderRest extends CustomerOrderRest {

	/**
	 * Adds an additional-ingredient item to a selection. It adds the item's recipe and price, then
	 * copies the item's tax amounts onto the selection. If no selection matches, the order is
	 * returned unchanged.
	 */
	private static UIResponseEventMessage addAdditionalIngredient(UIRequestEventMessage request, Store store, String sessionId, String id, String ingredientNumber) throws Exception {
		// The lock is taken before the order is read so the checked-out order cannot change
		// between the session check and the edit, and the finally block releases it on every
		// return and exception path.
		Manager.getOrderManager().getOrderLock().lock();
		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				if (order.getRemoteId().equals(sessionId)) {
					Selection selection = order.getSelection(id, true);
					if (selection != null) {
						// A non-numeric ingredient number throws NumberFormatException, and an
						// item of another type throws ClassCastException; the catch below turns
						// either into a Status holding the exception message.
						AdditionalIngredient ingredient = (AdditionalIngredient)store.getItem(Long.parseLong(ingredientNumber));
						selection.add(ingredient.getRecipe(), ingredient.getPrice());
						// An empty recipe makes next() throw NoSuchElementException, which also
						// ends up in the catch below.
						Ingredient autoTaxIngredient = ingredient.getRecipe().getIngredients().iterator().next();
						// The item's taxes are attached to the first ingredient of its recipe
						for(Tax tax : ingredient.getTaxAmounts()) {
							CustomerOrderTax orderTax = (CustomerOrderTax)order.getTax(tax.getName());
							// Taxes that the order does not carry are skipped, so only taxes
							// already on the order receive an amount.
							if(orderTax == null) {
								continue;
							}
							selection.addTaxAmount(autoTaxIngredient, orderTax, ingredient.getTaxAmount(tax));
						}
					}
					return Application.generateResponseMessage(request, new Order(store, order, Manager.getOrderBackupManager()));
				}
				return Application.generateResponseMessage(request, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
			}
			return Application.generateResponseMessage(request, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations."));
		} catch (Exception x) {
			return Application.generateResponseMessage(request, new Status(true, 0, x.getMessage()));
		} finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
	}

	/**
	 * Builds the list of change buttons for one ingredient of a selection, in the store's
	 * configured font and button colors. It returns null when the selection id matches nothing.
	 */
	private static UIResponseEventMessage modifyIngredientMenu(UIRequestEventMessage request, Store store, String sessionId, String id, String num) {
		Manager.getOrderManager().getOrderLock().lock();
		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				if (order.getRemoteId().equals(sessionId)) {
					Selection selection = order.getSelection(id, true);
					if (selection != null) {
						ResourceBundle rb = ResourceBundle.getInstance(Manager.getUser().getLocale());
						ArrayList<Mappable> list = new ArrayList<Mappable>();
						com.valvaza.touchscreen.Ingredient ingredient = (com.valvaza.touchscreen.Ingredient)store.getIngredient(Long.parseLong(num));
						// The change type is compared with the same codes the buttons send, so a
						// button is offered only when it would move the ingredient to a different
						// state.
						int type = selection.getChangeType(ingredient);
						String fontColor = store.getParam("CHANGE_INGREDIENT_FONT_COLOR");
						String backgroundColor = store.getParam("CHANGE_INGREDIENT_BUTTON_COLOR");
						// An ingredient outside the recipe, or any ingredient when the selection
						// has no recipe, gets only a remove button with action 1.
						if (selection.getRecipe() == null || !selection.getRecipe().contains(ingredient)){	
								Button btnRemove = new Button("REMOVE", rb.getString("REMOVE").toUpperCase(), "cancel", "GET", "http://localhost/rest/internal/ui/order/" + sessionId + "/selection/" + id + "/ingredient/" + num + "/" + 1);
							btnRemove.setFontColor(fontColor);
							btnRemove.setBackgroundColor(backgroundColor);
							list.add(btnRemove);				
						}
						else{
							// Worked case: a recipe ingredient currently on the side (type 4) gets
							// NO_CHANGE (/0) and, unless required, CHANGE_NONE (/1), but no
							// on-the-side button.
							if (type != 0) {
								Button btnChangeNormal = new Button("NO_CHANGE", rb.getString("NO_CHANGE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + sessionId + "/selection/" + id + "/ingredient/" + num + "/0");
								btnChangeNormal.setFontColor(fontColor);
								btnChangeNormal.setBackgroundColor(backgroundColor);
								list.add(btnChangeNormal);				
							}
							// Required recipe ingredients never get the remove-completely option.
							if (type != 1 && !selection.getRecipe().isRequired(ingredient)) {
								Button btnChangeNone = new Button("CHANGE_NONE", rb.getString("CHANGE_NONE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + sessionId + "/selection/" + id + "/ingredient/" + num + "/1");
								btnChangeNone.setFontColor(fontColor);
								btnChangeNone.setBackgroundColor(backgroundColor);
								list.add(btnChangeNone);				
							}
							if (type != 4) {
								Button btnChangeOts = new Button("CHANGE_ON_THE_SIDE", rb.getString("CHANGE_ON_THE_SIDE").toUpperCase(), "", "GET", "http://localhost/rest/internal/ui/order/" + sessionId + "/selection/" + id + "/ingredient/" + num + "/4");
								btnChangeOts.setFontColor(fontColor);
								btnChangeOts.setBackgroundColor(backgroundColor);
								list.add(btnChangeOts);				
							}	
						}
						return Application.generateResponseMessage(request, list);
					}
					return null;
				}
				return Application.generateResponseMessage(request, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
			}
			return Application.generateResponseMessage(request, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations."));
		} catch (Exception x) {
			return Application.generateResponseMessage(request, new Status(true, 0, x.getMessage()));
		} finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
	}

	
	// /rest/internal/ui/order/{order}/selection/{selection}/ingredient/{ingredient}/{action}
	private static UIResponseEventMessage addIngredient(UIRequestEventMessage request, Store store, String sessionId, String id, String num, String type)
			throws Exception {
		// Applies an ingredient change, where type is the action code from the URL. Recipe
		// ingredients accept codes 0 to 4. Ingredients outside the recipe only react to code 1,
		// and removing a charged one may need authorization.
		Manager.getOrderManager().getOrderLock().lock();
		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				if (order.getRemoteId().equals(sessionId)){
					Selection selection = order.getSelection(id, true);
					if (selection != null) {
						com.valvaza.touchscreen.Ingredient ingredient = (com.valvaza.touchscreen.Ingredient)store.getIngredient(Long.parseLong(num));
						// A non-integer action throws NumberFormatException and is reported
						// through the catch as a Status.
						int mode = Integer.parseInt(type);
						Status status = new Status();
						if (selection.getRecipe() != null && selection.getRecipe().contains(ingredient)) {
							// Codes: 0 reset, 1 remove, 2 reset then remove on the side, 3 add, 4
							// add on the side; any other value matches no case and leaves the
							// selection as it is.
							switch (mode) {
								case 0: 
									selection.reset(ingredient);
									break;
								case 1: 
									selection.remove(ingredient, false);
									break;
								case 2: 
									// reset first, then remove on the side
									selection.reset(ingredient);
									selection.remove(ingredient, true);
									break;
								case 3: 
									selection.add(ingredient, false);
									break;
								case 4: 
									selection.add(ingredient, true);
									break;
							}
						}	
						else if (mode == 1) {
							// Ingredient outside the recipe: free ones are removed directly, charged ones may need authorization
							if(selection.getCharge(ingredient) == 0)
							{
								// An extra ingredient with no charge is removed without
								// authorization or logging.
								selection.remove(ingredient, false);
								Application.generateResponseMessage(request, new Order(store, order, Manager.getOrderBackupManager()));
							}
							else
							{
							Selection.Change change = selection.getChange(ingredient);
							// With no backup change, the removal goes ahead without asking for
							// permission. Otherwise the REMOVE_ITEM permission is checked, and
							// isGranted may record its outcome in status.
							Selection.Change backupChange = Manager.getOrderBackupManager().getBackupOrderSelectionChange(change);
								if(backupChange == null || request.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(order, selection, ingredient), status)) {
									if(backupChange != null)
									{
										// parseBoolean yields false for a missing parameter or any
										// value other than "true", so prompting is off unless the
										// parameter is set to true.
										boolean isPromptForReason = Boolean.parseBoolean(store.getParam("REMOVE_ADDL_INGRED_COMMENTS"));
										String comment = getComment(request);
										// When a reason is required but none was sent, status is
										// handed to generatePromptForReason; the log entry and
										// removal below run only if status still reports success
										// afterwards.
										if(isPromptForReason && comment == null)
										{
											Application.generatePromptForReason(status);
										}
										if(status.isSuccess())
										{	
											long ingredientCharge = change.getCharge();
											
											User forcedByUser = request.getForcedByUser(store);
										    // Add Remove ingredient activity to order log
											OrderActivityLog activity = new OrderActivityLog(StoreManager.generateRemoteId(Manager.getTerminal()), store, order.getId(), Manager.getTerminal().getId(), Manager.getUser().getId(), forcedByUser==null?-1L:forcedByUser.getId(), 4, selection.getAbsoluteQuantity()*backupChange.getQuantity(), selection.getAbsoluteQuantity()*(backupChange.getQuantity() - 1),  ingredientCharge * selection.getAbsoluteQuantity(), 0L, ingredient.getName(), comment);
											order.add(activity);
										}
									}
									if(status.isSuccess())
									{								
										selection.remove(ingredient, false);
										Application.generateResponseMessage(request, new Order(store, order, Manager.getOrderBackupManager()));
									}
								}
							}
						}
						// The final answer is the updated order on success, or the status that
						// carries the denial or reason prompt.
						if(status.isSuccess()) {
							return Application.generateResponseMessage(request, new Order(store, order, Manager.getOrderBackupManager()));	
							}
						else {
							return Application.generateResponseMessage(request, status);
						}
					}
				}
				else {
					return Application.generateResponseMessage(request, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
				}
			}
			else {
				return Application.generateResponseMessage(request, new Status(true, 0, "Use checkout endpoint to check out order before calling addRemovePreparations."));
			}
		}
		catch (Exception x) {
			return Application.generateResponseMessage(request, new Status(true, 0, x.getMessage()));
		}
		finally {
			Manager.getOrderManager().getOrderLock().unlock();
	}	
		// Reached only when the selection id matched nothing, after the finally block has released
		// the lock.
		return null;
	}


	/**
	 * Prints a label for one selection on the given printer unless the selection is weigh-only,
	 * then returns the selections menu with that selection passed along.
	 */
	private static UIResponseEventMessage printSelection(UIRequestEventMessage request, Store store, Terminal terminal, String sessionId, String id, String printer) throws Exception {
		Manager.getOrderManager().getOrderLock().lock();
		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				if (order.getRemoteId().equals(sessionId)) {
					// An unknown id leaves selection null, so isWeighOnly throws
					// NullPointerException, which the catch turns into a Status.
					MainSelection selection = (MainSelection)order.getSelection(id);
					if(!selection.isWeighOnly(store))
					{
						Printer currentPrinter = (Printer)store.getPrinter(Long.parseLong(printer));
						Receipt.printLabel(store, currentPrinter, selection);
					}
					return getSelectionsMenu(request, store, sessionId, new Order(store, order, Manager.getOrderBackupManager()), selection, null);
				} else {
					return Application.generateResponseMessage(request, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
				}
			} else {
				return Application.generateResponseMessage(request, new Status(true, 0, "Use checkout endpoint to check out order before calling printSelection."));
			}
		} catch (Exception x) {
			return Application.generateResponseMessage(request, new Status(true, 0, x.getMessage()));
		} finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
	}

	/**
	 * Removes the selections named in the request. Several selections are decremented together
	 * with the request's reason. A single selection of one of the listed special kinds is voided
	 * through the matching voidSelection overload, and any other single selection is decremented.
	 * An empty list changes nothing.
	 */
	private static UIResponseEventMessage removeSelections(UIRequestEventMessage request, Store store, Terminal terminal, String sessionId) {
		Manager.getOrderManager().getOrderLock().lock();
		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				if (order.getRemoteId().equals(sessionId)) {
					ArrayList<MainSelection> selections = getSelections(order, request);
					String reason = getReason(request);
					Status status = new Status();

					if (selections.size() > 1) {
						decrementSelections(request, order, selections, true, reason, status);
					} else if (selections.size() == 1) {
						MainSelection selection = selections.get(0);
						// The casts choose the voidSelection overload at compile time, so each
						// kind needs its own branch; a kind not listed here falls through to
						// decrementing.
						if (selection instanceof GiftCardSelection) {
							voidSelection(request, store, terminal, order, (GiftCardSelection)selection, status);
						} else if (selection instanceof DepositSelection) {
							voidSelection(request, store, terminal, order, (DepositSelection)selection, status);
						}else if (selection instanceof DeliveryChargeSelection) {
							voidSelection(request, store, terminal, order, (DeliveryChargeSelection)selection, status);
						}else if (selection instanceof RoundingSelection) {
							voidSelection(request, store, terminal, order, (RoundingSelection)selection, status);
						}else if (selection instanceof SacoaSelection) {
							voidSelection(request, store, terminal, order, (SacoaSelection)selection, status);
						}else if (selection instanceof PercentageSelection) {
							voidSelection(request, store, terminal, order, (PercentageSelection)selection, status);
						}else if (selection instanceof DonationSelection) {
							voidSelection(request, store, terminal, order, (DonationSelection)selection, status);
						}
						else if (selection instanceof OverageSelection) {
							voidSelection(request, store, terminal, order, (OverageSelection)selection, status);
						} else {
							decrementSelections(request, order, selections, true, reason, status);
						}
					}
					
					// On success the client gets a fresh selections menu with no selection
					// highlighted; otherwise it gets the status describing the failure.
					if(status.isSuccess()) {
						return getSelectionsMenu(request, store, sessionId, new Order(store, order, Manager.getOrderBackupManager()), null);
					} else {
						return Application.generateResponseMessage(request, status);
					}
				} else {
					return Application.generateResponseMessage(request, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
				}
			} else {
				return Application.generateResponseMessage(request, new Status(true, 0, "Use checkout endpoint to check out order before calling removeSelections."));
			}
		} catch (Exception x) {
			return Application.generateResponseMessage(request, new Status(true, 0, x.getMessage()));
		} finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
	}

	/**
	 * Convenience overload that passes null as the selection, so the menu is built without a
	 * specific selection.
	 */
	private static UIResponseEventMessage getSelectionsMenu(UIRequestEventMessage request, Store store, String sessionId, Order order, String message) {
		return getSelectionsMenu(request, store, sessionId, order, null, message);
	}
	
}
