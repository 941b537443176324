/*
 * Applies touchscreen requests to the current customer order: repricing or reweighing a selection
 * and the rest of its selection group, duplicating a selection within menu and comp limits,
 * changing multipliers, and copying the fields of an UpdateOrder onto an order. Shared state lives
 * in the order manager (current order and order lock) and the backup manager, and each mutation
 * goes through them. The updateOrder entry point holds the order lock for the whole request. It
 * either works on the checked-out order whose remote id matches, or loads the order under the
 * order safe's write lock, applies the update, writes it and clears the current order again. The
 * private updateOrder overload applies fields in a fixed order and keeps going after a failed
 * permission check.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.DateUtils;
import com.torberix.util.Formatter;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.MainSelection;
import com.valvaza.OrderActivityLog;
import com.valvaza.layout.AreaLocation;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.rule.Rule;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.AuthRequest;
import com.valvaza.touchscreen.Comp;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.Customer;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.EBeerSelection;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.Menu;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreManager;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.WineEmotionSelection;
import com.valvaza.touchscreen.alert.AlertManager;
import com.valvaza.touchscreen.rule.RuleManager;
import com.valvaza.touchscreen.ui.Order;
import com.valvaza.touchscreen.ui.UpdateOrder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Every method shown here is private and static, so they serve only as helpers inside this class.
 */
public class OrderRest extends CustomerOrderRest {

	/**
	 * When the price differs, it is set on every member of the selection's group, or on the
	 * selection alone if it has no group. Each change adds an activity log entry of type 6 with
	 * the old and new value and fires activity 41. Only the passed selection is compared, not each
	 * group member.
	 */
	private static void handleItemPrice(Store store, Terminal terminal, User storedUser, User selectedUser, CustomerOrder order, MainSelection mainSelection, long itemPrice) {
		if(mainSelection instanceof WineEmotionSelection || mainSelection instanceof EBeerSelection) {
			// A missing set charge always counts as a change, so a null set charge with itemPrice
			// 500 sets 500 and logs the old value as 0.
			if(mainSelection.getSetCharge() == null || mainSelection.getSetCharge().longValue() != itemPrice) {
				if(mainSelection.hasSelectionGroupRemoteId()) {
					Vector selectionGroup = order.getSelectionGroup(mainSelection.getSelectionGroupRemoteId());
					Enumeration wineEmotionSelections = selectionGroup.elements();
					while(wineEmotionSelections.hasMoreElements()) {
						MainSelection wineEmotionSelection = (MainSelection)wineEmotionSelections.nextElement();
						// Each group member is logged with its own old set charge, with null shown
						// as 0.
						long oldSetCharge = wineEmotionSelection.getSetCharge() == null ? 0 : wineEmotionSelection.getSetCharge().longValue();
						wineEmotionSelection.setSetCharge(itemPrice);
						order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), storedUser.getId(), selectedUser == null ? -1 : selectedUser.getId(), 6, wineEmotionSelection.getQuantity(), wineEmotionSelection.getQuantity(), oldSetCharge, wineEmotionSelection.getSetCharge().longValue(), wineEmotionSelection.getNameIncludingMultiplierAndPrefix(), ""));
						Manager.fireActivity(new ActivityEvent(41, wineEmotionSelection, storedUser));
					}
				} else {
					long oldSetCharge = mainSelection.getSetCharge() == null ? 0 : mainSelection.getSetCharge().longValue();
					mainSelection.setSetCharge(itemPrice);
					order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), storedUser.getId(), selectedUser == null ? -1 : selectedUser.getId(), 6, mainSelection.getQuantity(), mainSelection.getQuantity(), oldSetCharge, mainSelection.getSetCharge().longValue(), mainSelection.getNameIncludingMultiplierAndPrefix(), ""));
					Manager.fireActivity(new ActivityEvent(41, mainSelection, storedUser));
				}
			}			
		} else {
			// Other selection types compare getPrice but log getCharge before and after setPrice,
			// so the logged amounts are charges rather than prices.
			if(mainSelection.getPrice() != itemPrice) {
				if(mainSelection.hasSelectionGroupRemoteId()) {
					Vector selectionGroup = order.getSelectionGroup(mainSelection.getSelectionGroupRemoteId());
					Enumeration collinsSelections = selectionGroup.elements();
					while(collinsSelections.hasMoreElements()) {
						MainSelection collinsSelection = (MainSelection)collinsSelections.nextElement();
						long oldCharge = collinsSelection.getCharge();
						collinsSelection.setPrice(itemPrice);
						order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), storedUser.getId(), selectedUser == null ? -1 : selectedUser.getId(), 6, collinsSelection.getQuantity(), collinsSelection.getQuantity(), oldCharge, collinsSelection.getCharge(), collinsSelection.getNameIncludingMultiplierAndPrefix(), ""));
						Manager.fireActivity(new ActivityEvent(41, collinsSelection, storedUser));
					}
				} else {
					long oldCharge = mainSelection.getCharge();
					mainSelection.setPrice(itemPrice);
					order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), storedUser.getId(), selectedUser == null ? -1 : selectedUser.getId(), 6, mainSelection.getQuantity(), mainSelection.getQuantity(), oldCharge, mainSelection.getCharge(), mainSelection.getNameIncludingMultiplierAndPrefix(), ""));
					Manager.fireActivity(new ActivityEvent(41, mainSelection, storedUser));
				}
			}
		}
		// Only the passed selection is redisplayed, even when a whole group was changed.
		Display.displaySelection(order, mainSelection, false);
	}

	/**
	 * Sets the weight on the whole selection group when there is one, otherwise on the selection
	 * alone. Each element must be a com.valvaza.touchscreen.MainSelection, as the cast requires.
	 */
	private static void handleWeight(Store store, Terminal terminal, User user, User selectedUser, CustomerOrder order, MainSelection mainSelection, int weight, boolean categoryOverride) {
		if(mainSelection.hasSelectionGroupRemoteId()) {
            Vector selectionGroup = order.getSelectionGroup(mainSelection.getSelectionGroupRemoteId());
            for(Enumeration collinsSelections = selectionGroup.elements(); collinsSelections.hasMoreElements(); ) {
            	((com.valvaza.touchscreen.MainSelection)collinsSelections.nextElement()).setWeight(store, user, weight, categoryOverride);            	
			}
		} else {
			((com.valvaza.touchscreen.MainSelection)mainSelection).setWeight(store, user, weight, categoryOverride);
		}
		Display.displaySelection(order, mainSelection, false);
	}

	/**
	 * Returns the new clone, or null when no order is current, allowDuplicate allows no quantity,
	 * or addSelection fails. The order lock is held for the whole step and released in finally.
	 */
	private static MainSelection duplicateSelection(UIRequestEventMessage requestMessage, Store store, MainSelection selection, Status status) throws Exception {
		CustomerOrder order = null;
		MainSelection mainSelection = null;
		Manager.getOrderManager().getOrderLock().lock();
		try {
			order = Manager.getOrderManager().getOrder();
			// The requested copy count starts as the source's quantity, and allowDuplicate may
			// reduce it, possibly to zero.
			int remainingQuantity = selection.getQuantity();
			if(order != null) {
				remainingQuantity = allowDuplicate(requestMessage, store, selection, remainingQuantity, status);		
				if(remainingQuantity > 0) {
					// The charge rule is read from the source selection so that the clone can be
					// attached to the same rule.
					Rule rule = order.getSelectionChargeRule(selection);
					mainSelection = Manager.getOrderManager().cloneSelection(order, selection, false);
					// The clone gets an empty reference number instead of the source's, and the
					// quantity allowDuplicate permitted.
					mainSelection.setReferenceNumber("");
					mainSelection.setQuantity(remainingQuantity);
					if(rule != null) {
						order.add(rule, mainSelection);
					}
					// A clone that could not be added is released and not returned.
					if(!addSelection(store, order, mainSelection, true, true, status)) {
						mainSelection.release();
						mainSelection = null;
					}
				}
			}
		} finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
		return mainSelection;
	}
	
	/**
	 * The returned Status carries any error that the REMOVE_ITEM permission check records.
	 */
	private static Status changeMultiplierSelections(UIRequestEventMessage requestMessage, Store store, Vector<MainSelection> selections, int multiplier) throws Exception {
		boolean recalculateOrder = true;
		Status status = new Status();
		// Lowering the multiplier of a selection that already has a backup needs permission
		for(Enumeration collinsSelections = selections.elements(); collinsSelections.hasMoreElements(); ) {
			MainSelection mainSelection = (MainSelection)collinsSelections.nextElement();
			// Raising the multiplier, or lowering it on selections without a backup, needs no
			// permission.
			if(mainSelection.getMultiplier() > multiplier && Manager.getOrderBackupManager().getBackupOrderSelection(mainSelection) != null) {
				recalculateOrder = false;
				break;
			}
		}
		// firstElement is reached only when recalculateOrder is false, which needs at least one
		// loop pass, so the vector is never empty here.
		if(recalculateOrder || requestMessage.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(Manager.getOrderManager().getOrder(), selections.firstElement()), status)) {
			for(Enumeration collinsSelections = selections.elements(); collinsSelections.hasMoreElements(); ) {
				MainSelection mainSelection = (MainSelection)collinsSelections.nextElement();
				// The old amount is removed and the new one added, both scaled by 100. For
				// example, quantity 2 with a calculation multiplier of 1.5 removes 300, and a new
				// multiplier of 1.0 then adds 200.
				order(mainSelection, -(int)Math.round(mainSelection.getQuantity() * 100 * mainSelection.getMultiplierForCalculation()));
				mainSelection.setMultiplier(multiplier);
				order(mainSelection, (int)Math.round(mainSelection.getQuantity() * 100 * mainSelection.getMultiplierForCalculation()));
				Display.displaySelectionLock(mainSelection, false);
			}
		}
		return status;
	}

	/**
	 * Returns how many copies may be made: zero when the menu or comp check fails, possibly fewer
	 * than asked when the user's comp limit would be passed, otherwise duplicateQuantity
	 * unchanged.
	 */
	private static int allowDuplicate(UIRequestEventMessage requestMessage, Store store, MainSelection selection, int duplicateQuantity, Status status) throws Exception {
		ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
		Menu menu = (Menu)store.getMenu(selection.getMenuId());
		User user = Manager.getUser();
		boolean allow = true;
		// A missing, disabled or invalid menu stops the duplicate.
		if(menu == null || menu.isDisabled() || !menu.isValid()) {
			status.setError(true);
			status.setMessage(resourceBundle.getString("ITEM_MENU_INVALID"));
			allow = false;
		}
		if(allow && selection.isComplimentary()) {
			// A complimentary id of -1 is treated as no comp, which fails the check.
			Comp comp = selection.getComplimentaryId() == -1 ? null : (Comp)store.getComp(selection.getComplimentaryId());
			if(comp == null || !comp.isValid()) {
				status.setError(true);
				status.setMessage(resourceBundle.getString("COMP_INVALID"));
				allow = false;
			} else if(comp.needsPermission() && !requestMessage.isGranted(store, store, "COMPLIMENTARY", AuthRequest.getAuthParams((CustomerOrder)selection.getOrder(), selection, comp), status)) {
				allow = false;
			}
		}
		if(allow) {
			// This first check writes its result into a fresh Status, not the caller's, so the
			// caller's status is set only by the later checks.
			boolean exceedUserMaxCompGranted = requestMessage.isGranted(store, "EXCEED_USER_MAX_COMP", new Status());
			if(!exceedUserMaxCompGranted) {
				long compReason = -1;
				long maxComp = user.getMaxComp();
				// A maxComp of -1 skips the limit. Otherwise the comp is prorated by quantity: a
				// selection of quantity 4 with a comp amount of 800, duplicated twice, gives 400.
				long compAmount = maxComp == -1 ? -1 : duplicateQuantity * selection.getComplimentaryAmount() / selection.getQuantity();
				if(maxComp != -1 && compAmount > 0) {
					if(maxComp != -1) {
						// compReason holds the user's comp and discount total already on the
						// current order.
						compReason = Manager.getOrderManager().getCompAndDiscountTotal(user, Manager.getOrderManager().getOrder());
					}
					// For example, maxComp 1000, an existing 700 and a new 400 go over the limit.
					// The error is set, and permission is asked again with the caller's status.
					if(compAmount + compReason > maxComp && !exceedUserMaxCompGranted) {
						status.setError(true);
						status.setMessage(resourceBundle.getString("USER_MAX_COMP_OF_X_REACHED", new String[]{Formatter.formatAmount(maxComp)}));
						if(!requestMessage.isGranted(store, "EXCEED_USER_MAX_COMP", status)) {
							duplicateQuantity = 0;
							// Without permission, the count is cut to what still fits. Remaining
							// 300 at 800/4 = 200 per unit allows 1 copy, and a remaining of zero
							// or less allows none. The per-unit amount uses integer division.
							long remaining = maxComp - compReason;
							if(remaining > 0) {
								duplicateQuantity = (int)(remaining / (selection.getComplimentaryAmount() / selection.getQuantity()));
							}
						}
					}
				}
			}
		} else {
			duplicateQuantity = 0;
		}
		return duplicateQuantity;
	}

	private static UIResponseEventMessage updateOrder(UIRequestEventMessage requestMessage, Store store, Terminal terminal, String orderRemoteId) {
		try {
			UIResponseEventMessage responseMessage;
			// Any payload other than UpdateOrder is answered with an invalid-request status.
			if(requestMessage.getMappable() instanceof UpdateOrder) {
				UpdateOrder order = (UpdateOrder)requestMessage.getMappable();
				Manager.getOrderManager().getOrderLock().lock();
				try {
					CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
					if(customerOrder != null) {
						// When an order is already checked out, only that order may be updated,
						// matched by remote id.
						if(customerOrder.getRemoteId().equals(orderRemoteId)) {
							Status status = new Status();
							updateOrder(requestMessage, store, terminal, customerOrder, order, status);
							if(status.isSuccess()) {
								Order orderResponseMessage = new Order(store, customerOrder, Manager.getOrderBackupManager());
								// Seats are prompted only for non-quick-sale orders with no seats.
								// Types -1 and -2 prompt when their store params are true. Type -3
								// prompts when seats are not calculated and FORCE_SET_SEATS or
								// FORCE_SET_SEATS_AUTO_SUBMIT is true.
								boolean needToPromptForSeats = !customerOrder.isQuickSale() && customerOrder.getSeats() <= 0; 
								if(needToPromptForSeats && ((customerOrder.getType() == -1 && Boolean.parseBoolean(store.getParam("TAKE_OUT_SET_SEATS"))) ||
								   (customerOrder.getType() == -2 && Boolean.parseBoolean(store.getParam("DELIVERY_SET_SEATS"))))) {
									orderResponseMessage.setPromptForSeats(true);
								} else if(needToPromptForSeats && customerOrder.getType() == -3 && !Configuration.calculateSeats(store) && (Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS")) || Boolean.parseBoolean(store.getParam("FORCE_SET_SEATS_AUTO_SUBMIT")))) {
									orderResponseMessage.setPromptForSeats(true);
								}
								responseMessage = Application.generateResponseMessage(requestMessage, orderResponseMessage);
							} else {
								// On failure the response carries the status, and the checked-out
								// order keeps whatever fields were applied before the failure.
								responseMessage = Application.generateResponseMessage(requestMessage, status);
							}
						} else {
							responseMessage = Application.generateResponseMessage(requestMessage, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
						}
					} else {
						// No order is checked out here, so the order is loaded under a write lock
						// keyed by its remote id and set as the current order for the update.
						// After a successful write, both the order and the backup are cleared
						// again, and they are also cleared when the update fails. The order lock
						// is taken first and the safe lock inside it.
						ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
						orderSafe.lockWriteLock(orderRemoteId);
						try {
							customerOrder = (CustomerOrder)Manager.getOrderManager().getOrder(orderRemoteId);
							if(customerOrder != null) {
								customerOrder = Manager.getOrderManager().setOrder(customerOrder);
								Manager.getOrderBackupManager().setOrder(customerOrder);
								Status status = new Status();
								updateOrder(requestMessage, store, terminal, customerOrder, order, status);
								if(status.isSuccess()) {
									Manager.runPrinterManager();
									// The written order returned by writeOrder is the one used for
									// the response.
									customerOrder = CustomerOrder.writeOrder(store, terminal, Manager.getUser(), customerOrder, Manager.getOrderBackupManager(), false, true, true);
									Manager.getOrderBackupManager().setOrder(null);
									Manager.getOrderManager().setOrder(null);
									responseMessage = Application.generateResponseMessage(requestMessage, new Order(store, customerOrder, Manager.getOrderBackupManager()));
								} else {
									responseMessage = Application.generateResponseMessage(requestMessage, status);
								}
							} else {
								responseMessage = Application.generateResponseMessage(requestMessage, new Status(true, 0, "Order not found."));
							}
						} catch(Exception e) {
							// Exceptions here become an error response, and the finally below
							// still clears both managers and releases the write lock.
							responseMessage = Application.generateResponseMessage(requestMessage, new Status(true, 0, e.getMessage()));
						} finally {
							Manager.getOrderBackupManager().setOrder(null);
							Manager.getOrderManager().setOrder(null);
							orderSafe.unlockWriteLock(orderRemoteId);
						}					
					}
				} catch(Exception e) {
					// Exceptions from the checked-out path, or from taking the safe lock, become
					// an error response, and the order lock is always released.
					responseMessage = Application.generateResponseMessage(requestMessage, new Status(true, 0, e.getMessage()));
				} finally {
					Manager.getOrderManager().getOrderLock().unlock();
				}
			} else {
				responseMessage = Application.generateResponseMessage(requestMessage, Application.generateErrorStatus("Invalid request."));
			}
			return responseMessage;
		} catch(Throwable thrown) {
			// Any throwable not already turned into a status is passed to rethrow$.
			throw rethrow$(thrown);
		}
	}
	
	/**
	 * Steps run in a fixed order and do not stop on a failed check. A denied rename still lets the
	 * later fields apply, and status errors only report back to the caller.
	 */
	private static void updateOrder(UIRequestEventMessage requestMessage, Store store, Terminal terminal, CustomerOrder order, UpdateOrder updateOrder, Status status) throws Exception {
		if(updateOrder.getName() != null && !updateOrder.getName().equals(order.getName())) {
			// Setting a name on an unnamed order needs no permission, but replacing an existing
			// name needs RENAME_ORDER. If that is denied, the name stays as it was.
			if(order.getName() == null || order.getName().isEmpty() || requestMessage.isGranted(store, store, "RENAME_ORDER", AuthRequest.getAuthParams(order), status)) {
				order.setName(updateOrder.getName());
			}
		}
		// A server change logs activity type 16 with the order total on both sides, the new
		// server's name and the old one ("" if none), then fires activity 6.
		if(updateOrder.getServer() != null && (order.getServer() == null || order.getServer().getId() != updateOrder.getServer().longValue())) {
			User user = Manager.getUser();
			User selectedUser = requestMessage.getForcedByUser(store);
			User newServer = store.getUser(updateOrder.getServer().longValue());
			order.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, order.getId(), terminal.getId(), user.getId(), selectedUser == null ? -1 : selectedUser.getId(), 16, 0, 0, order.getTotal(), order.getTotal(), newServer.getName(), order.getServer() == null ? "" : order.getServer().getName()));
			order.setServer(newServer);
			Manager.fireActivity(new ActivityEvent(6, order, order.getServer()));
		}
		// A driver is assigned only when the driver differs, and the assignment is stamped with
		// the current time.
		if(updateOrder.getDriver() != null && (order.getDriver() == null || order.getDriver().getId() != updateOrder.getDriver().longValue())) {
			order.setDriver(store.getUser(updateOrder.getDriver().longValue()));
			order.setDriverAssignedDate(new Date());
			AlertManager.sendAssignedDriver(store, order);
			Manager.fireActivity(new ActivityEvent(7, order, order.getDriver()));
		}
		// A reset runs after any assignment, so a request carrying both assigns and then clears
		// the driver, sending two driver alerts.
		if(updateOrder.isResetDriver()) {
			order.setDriver(null);
			order.setDriverAssignedDate(null);
			AlertManager.sendAssignedDriver(store, order);
			Manager.fireActivity(new ActivityEvent(8, order, null));			
		}
		// Store default rules are removed before the type change and applied again afterwards, so
		// they match the new type.
		if(updateOrder.getType() != null) {
			RuleManager.removeDefaults(store);
			// A quick sale stops being one only when it moves to type -3 while the table layout
			// module is on and the store has an area layout.
			if(order.isQuickSale() && order.getType() != -3 && updateOrder.getType().intValue() == -3 && Boolean.parseBoolean(Manager.getStore().getParam("MODULE_TABLE_LAYOUT")) && Manager.getStore().hasAreaLayout()) {				
				order.setQuickSale(false);
			}
			order.setType(updateOrder.getType());
			if(order.getType() == -2 || order.getType() == -11) {
				// Types -2 and -11 get an explicit delivery charge or the store's non-zero
				// DELIVERY_CHARGE. With neither, no charge is added, and any existing one is left
				// in place.
				if(updateOrder.getDeliveryCharge() != null || ((store.getParam("DELIVERY_CHARGE") != null && Long.parseLong(store.getParam("DELIVERY_CHARGE")) != 0))) {
					CustomerOrder.addDeliveryCharge(store, Manager.getUser(), updateOrder.getDeliveryCharge() == null ? Long.parseLong(store.getParam("DELIVERY_CHARGE")) : updateOrder.getDeliveryCharge().longValue(), updateOrder.getDeliveryZone());
				}
			} else {
				order.removeDeliveryCharge();
			}
			// Any type other than -3 drops the area location and floating coordinates, even those
			// set earlier in this request.
			if(order.getType() != -3) {
				order.setAreaLocation(null);
				order.setFloatingLocationX(null);
				order.setFloatingLocationY(null);
			}
			RuleManager.applyDefaults(store);
		}
		if(updateOrder.getSeats() != null) {
			order.setSeats(updateOrder.getSeats());
		}
		if(updateOrder.getPhoneNumber() != null) {
			order.setPhoneNumber(updateOrder.getPhoneNumber());
		}
		if(updateOrder.getAddress() != null) {
			order.setAddress(updateOrder.getAddress());
		}
		if(updateOrder.getCity() != null) {
			order.setCity(updateOrder.getCity());
		}
		if(updateOrder.getState() != null) {
			order.setState(updateOrder.getState());
		}
		if(updateOrder.getPostalCode() != null) {
			order.setPostalCode(updateOrder.getPostalCode());
		}
		if(updateOrder.getGratuityPercentage() != null) {
			order.setGratuityPercentage(updateOrder.getGratuityPercentage());
		}
		if(updateOrder.getGratuityMinSeats() != null) {
			order.setGratuityMinSeats(updateOrder.getGratuityMinSeats());
		}
		if(updateOrder.getGratuityAmount() != null) {
			order.setGratuityAmount(updateOrder.getGratuityAmount());
		}
		if(updateOrder.getGratuityMinAmount() != null) {
			order.setGratuityMinAmount(updateOrder.getGratuityMinAmount());
		}
		if(updateOrder.getArea() != null) {
			// An area change is wrapped in removeDefaults and applyDefaults in the same way as a
			// type change.
			RuleManager.removeDefaults(store);
			order.setArea(store.getArea(updateOrder.getArea()));
			RuleManager.applyDefaults(store);
		}
		if(updateOrder.getAreaLocation() != null) {
			AreaLocation areaLocation = store.getAreaLocation(updateOrder.getAreaLocation());
			order.setAreaLocation(areaLocation);
			// If the order was named after the location it now takes, the name switches to the
			// customer's, when there is one.
			if(order.getCustomer() != null && order.getName() != null && order.getName().equals(areaLocation.getName())) {
				order.setName((Customer)order.getCustomer(), order.getCustomer().getName());
			}			
		}
		if(updateOrder.getFloatingLocationX() != null) {
			order.setFloatingLocationX(updateOrder.getFloatingLocationX());
		}
		if(updateOrder.getFloatingLocationY() != null) {
			order.setFloatingLocationY(updateOrder.getFloatingLocationY());
		}
		// The reset runs before a new customer is set, so a request with both ends up with the new
		// customer.
		if(updateOrder.isResetCustomer() && order.getCustomer() != null) {
			order.setName(null, order.getCustomer().getName());
			order.setCustomer(null);
		}
		if(updateOrder.getCustomer() != null) {
			Customer customer = new Customer(updateOrder.getCustomer().getId());
			Manager.getOrderManager().copyCustomerProperties(customer, updateOrder.getCustomer());
			// setName receives the new customer and the previous customer's name, or null when the
			// order had none.
			order.setName(customer, order.getCustomer() == null ? null : order.getCustomer().getName());
			order.setCustomer(customer);
		}
		if(updateOrder.isUpdateRequested()) {
			// Requested-date changes apply only to orders the order manager does not hold, future
			// orders, or orders that already have a requested date.
			if(!Manager.getOrderManager().contains(order) || order.isFutureOrder() || order.getRequestedDate() != null) {
				if(updateOrder.getRequested() != null) {
					Date currentDate = new Date();
					// A requested time that is not after now is ignored without error.
					if(updateOrder.getRequested().getTime() > currentDate.getTime()) {
						if(DateUtils.isSameDay(store.getTimeZone(), currentDate, updateOrder.getRequested())) {
							order.processFutureOrder(store, updateOrder.getRequested(), CustomerOrder.getHoldUntil(store, updateOrder.getRequested()));
						} else if(order.getCustomer() != null) {
							long requestedTime;
							if(!order.isFutureOrder()) {
								requestedTime = updateOrder.getRequested().getTime();
								// A new future order gets the remote id "F" plus the requested
								// time in milliseconds, counting up until the id is free. If F5000
								// is taken, it becomes F5001.
								while(Manager.getOrderManager().contains("F" + requestedTime)) {
									requestedTime++;
								}
								order.setRemoteId("F" + requestedTime);
								Manager.getOrderManager().setOrder(order, false);
							}
							if(order.getRequestedDate() == null) {
								order.makeFutureOrder(store, updateOrder.getRequested());
							}
						} else {
							// A requested time on another day needs a customer on the order,
							// otherwise the status reports an error.
							status.setError(true);
							status.setMessage(ValvaZa.getResourceBundle().getString("FUTURE_ORDER_ASSOCIATE_CUSTOMER"));
						}
					}
				} else {
					// A null requested time calls processFutureOrder with a null requested date
					// and the current time.
					order.processFutureOrder(store, updateOrder.getRequested(), new Date());
				}
			}
		}
	}
	
}
