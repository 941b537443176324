/*
 * Coordinates the touchscreen's cached customer orders. It merges one open order into another,
 * splits an order by seat, rewrites orders through their serializers, drops processed orders when
 * the batch id advances, replays local edits onto the server copy, and fetches orders from the
 * server. Access to each cached order is serialized by a per-remote-id write lock in orderSafe.
 * The current working order in the order field is guarded by orderLock. Methods that change two
 * orders take both id locks, main first, and release them in reverse through nested finally
 * blocks.
 */
package com.valvaza.touchscreen;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.torberix.event.EventMessageListener;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.Announcer;
import com.valvaza.AnnouncerStatus;
import com.valvaza.OrderActivityLog;
import com.valvaza.Selection;
import com.valvaza.ordyximpl.MalformedURLException;
import com.valvaza.ordyximpl.locks.ReentrantLock;
import com.valvaza.rule.Rule;
import com.valvaza.touchscreen.alert.AlertManager;
import com.valvaza.touchscreen.rest.internal.ui.OrderRest;
import com.valvaza.touchscreen.rule.Donation;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class OrderManager extends com.valvaza.OrderManager implements EventMessageListener {
	/**
	 * Guards the current working order: batchIdChange and mergeOrderChange hold it while reading
	 * or replacing that order, separately from the per-order locks in orderSafe.
	 */
	protected final ReentrantLock orderLock = NativeLookup.create(ReentrantLock.class);

	/**
	 * The ObjectSafe synchronization of the orders in the cache.
	 */
	protected ObjectSafe orderSafe = new ObjectSafe();
	/**
	 * Current working order; mergeOrderChange checks it for null before and again after taking
	 * orderLock, because it can change in between.
	 */
	protected CustomerOrder order = null;
	protected Store store = null;
	protected StoreManager storeManager = null;

	/**
	 * Moves every selection, rule, discount, seat count and matching auth request from the other
	 * order into the main order, then closes the other order. All edits are made on clones held by
	 * two backup managers, and both clones are persisted by writeOrder. The main order's write
	 * result is returned.
	 */
	public CustomerOrder mergeOrders(User customer, Terminal terminal, User user, String mainOrderId, String otherOrderId) throws Exception {
		CustomerOrder mergedOrder;
		orderSafe.lockWriteLock(mainOrderId);
		try {
			orderSafe.lockWriteLock(otherOrderId);
			try {
				OrderBackupManager mainOrderBackupManager = new OrderBackupManager();
				OrderBackupManager otherOrderBackupManager = new OrderBackupManager();
				try {
					CustomerOrder mainOrder = (CustomerOrder) getOrder(mainOrderId);
					CustomerOrder otherOrder = (CustomerOrder) getOrder(otherOrderId);

					// Preconditions: both orders exist, both are open and not future orders, and
					// the other order has no payments. A failure throws before anything is cloned
					// or written.
					if (mainOrder == null
							|| otherOrder == null
							|| mainOrder.isClosed()
							|| mainOrder.isFutureOrder()
							|| otherOrder.isClosed()
							|| otherOrder.isFutureOrder()
							|| otherOrder.hasPayments())
					{
						throw new Exception();
					}
					Vector selections = new Vector();
					Vector discounts = new Vector();
					Hashtable authRequestMap = new Hashtable();
					TreeSet<AnnouncerStatus> announcerStatuses = new TreeSet<>();
					// Captured before the loop, so the other order's tax adjustment selections are
					// skipped only when the main order already had one; otherwise all of them are
					// moved.
					boolean mainOrderHasTaxAdjustmentSelection = mainOrder.hasTaxAdjustmentSelection();
					// Edits happen on clones, so the cached originals stay untouched until
					// writeOrder runs.
					CustomerOrder mainOrderClone = (CustomerOrder)cloneOrder(mainOrder);
					CustomerOrder otherOrderClone = (CustomerOrder)cloneOrder(otherOrder);
					mainOrderBackupManager.setOrder(mainOrderClone);
					otherOrderBackupManager.setOrder(otherOrderClone);

					// Add seats
					mainOrderClone.setSeats(mainOrderClone.getSeats() + otherOrderClone.getSeats());

					// Prepare auth requests map
					Enumeration authRequests = store.getAuthRequests("ORDER_REMOTE_ID", otherOrderClone.getRemoteId());
					// Maps selection remote id to auth request. Requests without
					// SELECTION_REMOTE_ID are ignored, and when two share an id the later one
					// wins.
					while (authRequests.hasMoreElements()) {
						AuthRequest mr = (AuthRequest) authRequests.nextElement();
						String selectionRemoteId = mr.getParam("SELECTION_REMOTE_ID");
						if (selectionRemoteId != null) {
							authRequestMap.put(selectionRemoteId,mr);
						}
					}

					// Selections are first copied into a separate Vector so the loop below can
					// remove them from otherOrderClone without walking the collection it is
					// changing.
					for (com.valvaza.MainSelection selection : otherOrderClone.getSelections()) {
						selections.addElement(selection);
					}
					Enumeration selectionEnum = selections.elements();
					while (selectionEnum.hasMoreElements()) {
						com.valvaza.MainSelection selection = (com.valvaza.MainSelection) selectionEnum.nextElement();
						if (!(selection instanceof TaxAdjustmentSelection && mainOrderHasTaxAdjustmentSelection)) {
							com.valvaza.MainSelection selectionClone = cloneSelection(mainOrderClone, selection, false, true);

							// Move the auth request to the cloned selection
							AuthRequest mr = (AuthRequest) authRequestMap.get(selection.getRemoteId());
							// The auth request is re-pointed to the main order and to the cloned
							// selection's new remote id, then fired and queued for a later store
							// save.
							if (mr != null) {
								mr.addParam("ORDER_REMOTE_ID", mainOrderClone.getRemoteId());
								mr.addParam("SELECTION_REMOTE_ID", selectionClone.getRemoteId());
								storeManager.fireEvent(mr);
								Manager.getStoreManager().saveStoreLater(mr);
							}

							// copy the printer announcer statuses referenced by the selection from the other order
							for (Announcer announcer : store.getAnnouncers()) {
								if (announcer instanceof Printer && !announcer.isDisabled()) {
									announcerStatuses.addAll(selectionClone.copyReferencedAnnouncerStatus(store, announcer));
								}
							}

							// Each rule attached to the moved selection is cloned onto the new
							// selection in the main order and removed from the other order.
							Vector rules = otherOrderClone.getRules(selection);
							Enumeration ruleEnum = rules.elements();
							while (ruleEnum.hasMoreElements()) {
								Rule r = (Rule) ruleEnum.nextElement();
								mainOrderClone.add(r.cloneRule(), selectionClone);
								otherOrderClone.remove(r, selection);
							}

							/************* Start of activity logs *************/
							long unknownUserId = -1;
							// The move-out log records the quantity and charge in its first slot
							// of each pair; the move-in log below uses the second slot. A null
							// user is logged as -1 in both.
							OrderActivityLog moveOut = new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, otherOrderClone.getId(), terminal.getId(), customer.getId(), (user == null) ? -1L : user.getId(), 10, selection.getQuantity(), 0, selection.getCharge(), 0L, selection.getNameIncludingMultiplierAndPrefix(), mainOrderClone.getName());
							otherOrderClone.add(moveOut);

							// delete selection
							otherOrderClone.remove(selection);

							// Released only after it has been removed from the other order and its
							// log has been written.
							selection.release();

							mainOrderClone.add(selectionClone);
							OrderActivityLog moveIn = new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, mainOrderClone.getId(), terminal.getId(), customer.getId(), (user != null) ? user.getId() : unknownUserId, 9, 0, selectionClone.getQuantity(),0L,selectionClone.getCharge(), selectionClone.getNameIncludingMultiplierAndPrefix(), otherOrderClone.getName());
							mainOrderClone.add(moveIn);
							/************* End of activity logs *************/
						}
					}

					// Registers the collected statuses and publishes them as one event.
					addAnnouncerStatus(announcerStatuses, true);

					// Same copy-then-iterate pattern as the selections, because each discount is
					// removed from the other order inside the loop.
					for (com.valvaza.CustomerOrderDiscount discount : otherOrderClone.getDiscounts()) {
						discounts.addElement(discount);
					}
					Enumeration discountEnum = discounts.elements();
					while (discountEnum.hasMoreElements()) {
						com.valvaza.CustomerOrderDiscount discount = (com.valvaza.CustomerOrderDiscount) discountEnum.nextElement();
						CustomerOrderDiscount discountClone = cloneDiscount(mainOrderClone, (CustomerOrderDiscount) discount, false);
						otherOrderClone.remove(discount);
						mainOrderClone.add(discountClone);
					}

					// Example: merging "Table 5" into "Table 2" renames the closed order "Table 5
					// -> Table 2".
					otherOrderClone.setName(otherOrderClone.getName() + " -> " + mainOrderClone.getName());
					otherOrderClone.close();
					AlertManager.sendOrderClosed(store, otherOrderClone);
					Manager.fireActivity(new ActivityEvent(12,otherOrderClone));

					// The main order is written first, and its write result is returned to the
					// caller.
					mergedOrder = writeOrder(mainOrderClone, mainOrderBackupManager, customer, true, false);
					writeOrder(otherOrderClone, otherOrderBackupManager, customer, true, false);
				} finally {
					// Backup managers are released even when a check or a write throws.
					mainOrderBackupManager.release();
					otherOrderBackupManager.release();
				}
			} finally {
				orderSafe.unlockWriteLock(otherOrderId);
			}
		} finally {
			orderSafe.unlockWriteLock(mainOrderId);
		}
		return mergedOrder;
	}

	/**
	 * Adds each status to its printer or kitchen display, passing false so no per-item notice is
	 * sent; statuses for other announcer types are skipped. When asked, it then fires one event
	 * carrying the whole set, but only if the set is not empty.
	 */
	public void addAnnouncerStatus(TreeSet<AnnouncerStatus> announcerStatusTree, boolean publishAnnouncerStatus) {
		for (AnnouncerStatus announcerStatus : announcerStatusTree) {
			if (announcerStatus.getAnnouncer() instanceof Printer) {
				Printer printer = (Printer)announcerStatus.getAnnouncer();
				printer.add(announcerStatus, false);
			} else if (announcerStatus.getAnnouncer() instanceof KitchenDisplay) {
				KitchenDisplay display = (KitchenDisplay)announcerStatus.getAnnouncer();
				display.add(announcerStatus, false, false);
			}
		}
		if (publishAnnouncerStatus && !announcerStatusTree.isEmpty())
			Manager.getStoreManager().fireEvent(announcerStatusTree);
	}

	/**
	 * Looks up the order under its write lock; an unknown id does nothing.
	 */
	public void touchOrder(String orderId) throws Exception {
		orderSafe.lockWriteLock(orderId);
		try {
			CustomerOrder order = (CustomerOrder) getOrder(orderId);
			if (order != null) {
				touchOrder(order);
			}
		} finally {
			orderSafe.unlockWriteLock(orderId);
		}
	}

	public void touchOrder(CustomerOrder order) throws Exception {
		touchOrder(order, true);
	}

	/**
	 * Rewrites the serialized form of the order and of each of its selections, discounts and
	 * payments, then saves the order. The order manager is saved too unless saveManager is false.
	 */
	public void touchOrder(CustomerOrder order, boolean saveManager) throws Exception {
		order.getSerializer(Factory.getInstance()).write();
		for (com.valvaza.MainSelection selection : order.getSelections()) {
			selection.getSerializer(Factory.getInstance()).write();
		}
		for (com.valvaza.CustomerOrderDiscount discount : order.getDiscounts()) {
			discount.getSerializer(Factory.getInstance()).write();
		}
		for (com.valvaza.Payment payment : order.getPayments()) {
			payment.getSerializer(Factory.getInstance()).write();
		}

		saveOrder(order);
		if (saveManager)
			saveOrderManager();
	}

	/**
	 * Marks every cached order as master and rewrites it. Each order is fetched again under its
	 * own lock, since the enumerated instance may have been replaced or removed. An exception is
	 * logged and ends the loop, so later orders are not touched.
	 */
	public void touchOrders() {
		try {
			for (Enumeration e = getOrders(); e.hasMoreElements();) {
				CustomerOrder order = (CustomerOrder) e.nextElement();
				String remoteId = order.getRemoteId();
				orderSafe.lockWriteLock(remoteId);
				try {
					order = (CustomerOrder) getOrder(remoteId);
					if (order != null) {
						order.setMaster();
						order.setWasMaster(true);
						touchOrder(order);
					}
				} finally {
					orderSafe.unlockWriteLock(remoteId);
				}
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Same pass as touchOrders but limited to new orders, followed by process(). Returns true when
	 * no new orders remain; otherwise it sets an error on status that names this terminal.
	 */
	public boolean forceProcessNewOrders(Status status) throws Exception, MalformedURLException, IOException {
		for (Enumeration e = getOrders(); e.hasMoreElements();) {
			CustomerOrder order = (CustomerOrder) e.nextElement();
			String remoteId = order.getRemoteId();
			orderSafe.lockWriteLock(remoteId);
			try {
				order = (CustomerOrder) getOrder(remoteId);
				if (order != null && order.isNew()) {
					order.setMaster();
					order.setWasMaster(true);
					touchOrder(order);
				}
			} finally {
				orderSafe.unlockWriteLock(remoteId);
			}
		}
		process();
		boolean containsNewOrders = containsNewOrders();
		if(containsNewOrders) {
			ResourceBundle res = ValvaZa.getResourceBundle();
			String statusErrorDescription = res.getString("TERMINAL_HAS_UPDATES_PENDING",new String[] {Manager.getTerminal().getNameAndArea()});
			status.setError(true);
			status.setMessage(statusErrorDescription);
		}
		return !containsNewOrders;
	}

	/**
	 * Under the lock over all orders, removes each order that is not a future order, not new, and
	 * has a batch id below processedBatchId. For example, with processedBatchId 42, a processed
	 * order from batch 40 is removed and one from batch 42 is kept.
	 */
	public void batchIdChange(long processedBatchId) {
		Log.p("batchIdChange");
		int removedOrPurged = 0;
		boolean newOrdersFound = false;

		orderSafe.lock();
		Log.p("writeLocked all orders");
		try {
			Vector orderRemoteList = new Vector(orders);
			// Walks a snapshot backwards, so removeOrder can change orders without disturbing the
			// iteration.
			for (int i = orderRemoteList.size()-1; i>=0; i--) {
				CustomerOrder serverOrder = (CustomerOrder)orderRemoteList.elementAt(i);
				String orderRemoteId = serverOrder.getRemoteId();
				if (!serverOrder.isFutureOrder()) {
					if (!serverOrder.isNew() && serverOrder.getBatchId() < processedBatchId) {
						//order can be removed
						try {
							Log.p("remove order: "+serverOrder.getRemoteId());
							removeOrder(serverOrder);
						} finally {
							Log.p("remove writeLock");
							// Drops the order's lock entry from orderSafe and unlocks the entry
							// that remove returns, even if removeOrder threw.
							orderSafe.remove(orderRemoteId).unlockWriteLock();
							Log.p("removed writeLock");
						}
						removedOrPurged = 1;
					} else {
						// Records whether any kept order's remote id ends with this terminal's
						// number; checking stops at the first match.
						if (!newOrdersFound) { // remaining order created on this terminal
							newOrdersFound = serverOrder.getRemoteId().endsWith(Manager.getTerminal().getNumberString());
						}
					}
				}
			}
		} finally {
			Log.p("unlock all orders");
			orderSafe.unlock();
			Log.p("unlocked all orders");
		}
		Log.p("lock order");
		orderLock.lock();
		try {
			Log.p("locked order");
			// The order remote id is reset only when there is no current working order and the
			// cache is empty or holds no kept order from this terminal.
			if ((orders.isEmpty() || !newOrdersFound) && getOrder() == null) {
				Log.p("before resetOrderRemoteId");
				resetOrderRemoteId();
				Log.p("after resetOrderRemoteId");
			}
		} finally {
			Log.p("unlock order");
			orderLock.unlock();
			Log.p("unlocked order");
		}
		// notify listeners
		if (removedOrPurged != 0) {
			// Listeners are notified once, with a null order, and only if at least one order was
			// removed.
			fireChange((CustomerOrder)null, false);
		}
	}

	/**
	 * Sends negative quantity deltas in hundredths for changed selections, and positive ones for
	 * deleted selections, to OrderRest.order. Example: quantity 2 with backup 1 and multiplier 1
	 * gives 200 - 100 = 100, sent as -100. A selection with no backup at quantity 1.5 sends -150.
	 * Changed Sacoa selections are also cancelled for the current user.
	 */
	private static void undoOrderedSelections(Store store, CustomerOrder order) {
		for (com.valvaza.MainSelection selection : order.getSelections()) {
			if (Manager.getOrderBackupManager().isUpdated(selection, false, false, false, true, false, false, false, false, false)) {
				com.valvaza.MainSelection backupSelection = (com.valvaza.MainSelection) Manager.getOrderBackupManager().getBackupOrderSelection(selection);
				int quantity;
				if (backupSelection == null) {
					quantity = -(int) Math.round(selection.getQuantity() * 100 * selection.getMultiplierForCalculation());
				} else {
					quantity = (int) Math.round(selection.getQuantity() * selection.getMultiplierForCalculation() * 100) - (int) Math.round(backupSelection.getQuantity() * backupSelection.getMultiplierForCalculation() * 100);
					quantity = -quantity;
				}
				if (quantity != 0) {
					OrderRest.order(selection, quantity);
				}
				if (selection instanceof SacoaSelection) {
					SacoaSelection sacoa = (SacoaSelection) selection;
					sacoa.cancel(store, Manager.getUser());
				}
			}
		}
		Enumeration e = Manager.getOrderBackupManager().getDeletedMainSelections(order);
		while (e.hasMoreElements()) {
			Selection deletedSelection = (Selection) e.nextElement();
			Selection backupSelection = (Selection) Manager.getOrderBackupManager().getBackupOrderSelection(deletedSelection);
			if (backupSelection != null) {
				// A deleted selection sends its full backup quantity; for example, 3 at multiplier
				// 1 sends 300.
				int quantity = (int) Math.round(backupSelection.getQuantity() * 100 * backupSelection.getMultiplierForCalculation());
				OrderRest.order(backupSelection, quantity);
			}
			if (backupSelection instanceof SacoaSelection) {
				SacoaSelection sacoa = (SacoaSelection) backupSelection;
			}
		}
	}

	/**
	 * Rebases local edits onto the server copy. It undoes the ordered quantities, makes the server
	 * order current, and replays each locally changed selection or discount unless the server
	 * changed that item too. Rules are merged by name. Returns a backup manager for the resulting
	 * order, or an empty one when there is no current order.
	 */
	public OrderBackupManager mergeOrderChange(OrderBackupManager orderBackupManager, User customer, Status status) {
		OrderBackupManager updatedBackupManager = new OrderBackupManager();
		if (this.order != null) {
			orderLock.lock();
			try {
				if (this.order != null) {
					String orderRemoteId = this.order.getRemoteId();
					orderSafe.lockWriteLock(orderRemoteId);
					try {
						undoOrderedSelections(store, this.order);
						CustomerOrder serverOrder = (CustomerOrder)getOrder(this.order.getRemoteId());
						CustomerOrder workingOrder = (CustomerOrder) this.order;
						// From here on, this.order refers to whatever setOrder installs, and the
						// local edits are read from workingOrder.
						setOrder(serverOrder);
						updatedBackupManager.setOrder(this.order);
						for (com.valvaza.MainSelection ms : workingOrder.getSelections()) {
							com.valvaza.MainSelection serverSelection = (serverOrder == null) ? null : (com.valvaza.MainSelection) serverOrder.getSelection(ms.getRemoteId());
							// A local change is applied only when the server has no copy of the
							// selection, or its copy is not marked updated. Any existing copy is
							// removed before the clone is added.
							if (orderBackupManager.isUpdated(ms, true, true, true, true, true, true, true, true, true) && (serverSelection == null || !orderBackupManager.isUpdated(serverSelection, true, true, true, true, true, true,  true, true, true))) {
								com.valvaza.MainSelection selection = (com.valvaza.MainSelection) this.order.getSelection(ms.getRemoteId());
								com.valvaza.MainSelection clone = cloneSelection(this.order, ms, true);
								if (selection != null) {
									OrderRest.removeSelection(this.order, selection, customer, "");
								}
								OrderRest.addSelection(store, this.order, clone, status);
							}
						}
						for (com.valvaza.CustomerOrderDiscount orderDiscountEntry : workingOrder.getDiscounts()) {
							CustomerOrderDiscount discount = (CustomerOrderDiscount) orderDiscountEntry;
							CustomerOrderDiscount serverDiscount = (serverOrder == null) ? null : (CustomerOrderDiscount) serverOrder.getDiscount(discount.getRemoteId());
							// The same rule as for selections: a local discount wins unless the
							// server's discount was also updated.
							if (orderBackupManager.isUpdated(discount) && (serverDiscount == null || !orderBackupManager.isUpdated(serverDiscount))) {
								CustomerOrderDiscount orderDiscount = (CustomerOrderDiscount) this.order.getDiscount(discount.getRemoteId());
								CustomerOrderDiscount clone = cloneDiscount(this.order, discount, true);
								if (orderDiscount != null) {
									ValvaZa.removeDiscount(this.order, orderDiscount);
								}
								ValvaZa.addDiscount(this.order, clone);
							}
						}
						for (Rule rule : workingOrder.getRules()) {
							Rule workingRule = (Rule) this.order.getRule(rule.getName());
							if (workingRule == null) {
								workingRule = (Rule) rule.cloneRule();
							} else {
								// An existing rule keeps its object; the local rule's parameters
								// are copied onto it, overwriting any with the same key.
								for (String key : rule.getParamKeys()) {
									workingRule.addParam(key, rule.getParam(key));
								}
							}
							this.order.add(workingRule);
						}
						// The working order is released only after all of its items have been
						// cloned across.
						workingOrder.release();
					} finally {
						orderSafe.unlockWriteLock(orderRemoteId);
					}
				}
			} finally {
				orderLock.unlock();
			}
		}
		return updatedBackupManager;
	}

	public TreeMap<Integer, CustomerOrder> splitOrderBySeats(CustomerOrder order) {
		return splitOrderBySeats(null, order);
	}

	/**
	 * Groups the original's selections by seat into a TreeMap ordered by seat number, creating one
	 * cloned order per seat. A selection is cloned for void when oldOrder already contains it. Its
	 * rules are cloned alongside it. A null originalOrder yields an empty map.
	 */
	public TreeMap<Integer, CustomerOrder> splitOrderBySeats(CustomerOrder oldOrder, CustomerOrder originalOrder) {
		Log.p("********** START splitOrderBySeats **********");
		TreeMap<Integer, CustomerOrder> orders = new TreeMap<>();
		if (originalOrder != null){
			ResourceBundle res = ValvaZa.getResourceBundle();
			// Any nonzero suggested gratuity sets the minimum gratuity seats of each split order
			// to 0.
			boolean gratuitySuggested = (originalOrder.getGratuitySuggested()!=0)?true:false;

			for (com.valvaza.MainSelection mainSelection : originalOrder.getSelections()) {
				Integer key = mainSelection.getSeat();

				CustomerOrder o = orders.get(key);
				if (o == null) {
					o = (CustomerOrder) cloneOrder(originalOrder, false, false, false, false, true);
					// Example: order "Table 7", seat 3 becomes "Table 7-" plus the localized SEAT
					// label plus ": 3".
					o.setName(originalOrder.getName() + "-" + res.getString("SEAT") + ": " + key);
					Log.p("Order: "+o.getName()+" (RemoteID: "+o.getRemoteId()+")");
					o.setTerminal(Manager.getTerminal());
					// Type -3 orders start with one seat; all others start with zero.
					int seats = (o.getType() == -3) ? 1 : 0;
					o.setSeats(seats);
					// Activity logs are cleared so the split orders do not carry the original's
					// history.
					o.activityLogs.clear();
					if (gratuitySuggested) {
						o.setGratuityMinSeats(0);
					}
					o.setMaster(); //new order is always master
					orders.put(key, o);
				}
				boolean cloneForVoid = (oldOrder != null && oldOrder.getSelection(mainSelection.getRemoteId()) != null);

				com.valvaza.MainSelection selection = cloneSelection(originalOrder, mainSelection,false,cloneForVoid);

				Vector rules = originalOrder.getRules(mainSelection);
				for (Enumeration e = rules.elements(); e.hasMoreElements();) {
					Rule r = (Rule) e.nextElement();
					o.add(r.cloneRule(), selection);
				}

				o.add(selection);
			}

			// Re-evaluate the donation rules of every split order
			for (CustomerOrder currentOrder : orders.values()) {
				// Donation rules are re-evaluated per split order, with a throwaway Status,
				// because each order now holds only part of the selections.
				for (Rule rule : currentOrder.getRules(Donation.class.getName())) {
					Donation donationRule = (Donation) rule;
					donationRule.isSendable(store, currentOrder, new Status());
				}
			}
		}
		Log.p("********** END splitOrderBySeats **********");
		return orders;
	}

	/**
	 * Get the orders with the provided remote id, detecting new orders
	 *
	 * @param remoteId The order's remote id to search for
	 */
	public void getOrdersByRemoteId(String remoteId) throws Exception {
		getOrdersByRemoteId(remoteId, true);
	}

	/**
	 * Get an order with the provided remote id
	 *
	 * @param remoteId The order's remote id to search for
	 * @param detectNewOrder Whether or not to detect the new order
	 */
	public void getOrdersByRemoteId(String remoteId, boolean detectNewOrder) throws Exception {
		// In demo mode no server request is made.
		if (!ValvaZa.isDemoMode()) {
            OrderClient orderCln = new OrderClient();
            orderCln.getOrdersByRemoteId(remoteId,store,1, detectNewOrder);
        }
    }

	public void getNewOrdersByRemoteId(String remoteId, boolean detectNewOrder) throws Exception {
		if (!ValvaZa.isDemoMode()) {
            OrderClient orderCln = new OrderClient();
            orderCln.getNewOrdersByRemoteId(remoteId,store,1, detectNewOrder);
        }
    }

	/**
	 * Get an order from connected server by offset
	 *
	 * @param excludes The order's remote id to exclude
	 * @param detectNewOrder Whether or not to detect the new order
	 */
	public void getOrdersByOffset(String excludes, boolean detectNewOrder) throws Exception {
		if (!ValvaZa.isDemoMode()) {
            OrderClient orderCln = new OrderClient();
            // Passes the current cache size as the offset and 250 as the page size.
            orderCln.getOrdersByOffset(excludes,store,size(),250,detectNewOrder);
        }
    }

	public void getOnlineOrdersByRemoteId() throws Exception {
		getOnlineOrdersByRemoteId(OrderClient.getServerUrl(store));
	}

	/**
	 * Same as the remote-id lookup, but against the given server URL and with mode 2.
	 */
	public void getOnlineOrdersByRemoteId(String serverUrl) throws Exception {
		if(!ValvaZa.isDemoMode()) {
            OrderClient orderCln = new OrderClient();
            orderCln.getOrdersByRemoteId(serverUrl,store,2);
        }
    }

	/**
	 * Returns all orders for ALL_ORDERS, the area's orders for ALL_AREA_ORDERS when an area is
	 * given, and otherwise the user's own orders. A null result is replaced by an empty
	 * enumeration, so callers never get null.
	 */
	public Enumeration getOrdersByPermission(User user, Area area) {
        Enumeration orders = null;
        if (user.isGranted("ALL_ORDERS")) {
            orders = getOrders();
        } else {
            if (area != null && user.isGranted("ALL_AREA_ORDERS")) orders = getOrders(user, area);
            // user have no permission to see all orders, so use the normal one.
            else orders = getOrders(user);
        }
       if (orders == null) orders = new Vector().elements(); // dummy Enumeration

        return orders;
    }
}
