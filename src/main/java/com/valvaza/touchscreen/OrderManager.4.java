/*
 * Extends the base order manager for the touchscreen client. It deep-copies customer orders and
 * their taxes, selections, discounts, payments and rules into new objects. It also registers
 * orders in the shared in-memory indexes, saves them to file storage, and merges incoming payments
 * into the managed instance of an order. addOrder, addPayment and both removeOrder overloads guard
 * their work with orderSafe's write lock for the order's remote id. cloneOrder starts from a fresh
 * order and fills it through the copy and clone helpers, adding each copied part itself.
 */
package com.valvaza.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.torberix.event.EventMessageListener;
import com.torberix.util.ObjectSafe;
import com.valvaza.Selection;
import com.valvaza.ordyximpl.SQLException;
import com.valvaza.rule.Rule;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class OrderManager extends com.valvaza.OrderManager implements EventMessageListener {

	/**
	 * Wait passed to tryLockWriteLock in addPayment; if the order's lock is not obtained within
	 * it, the payment is queued instead of written.
	 */
	private static int WRITE_LOCK_TIMEOUT = 500;

	/** the path prefix on file system for orders **/
	public static final String ordersPathPrefix = "orders" + FileSystemStorage.getInstance().getFileSystemSeparator();

	/**
	 * Per-remote-id write locks. Each method here that locks releases the same remote id in a
	 * finally block, so an exception cannot leave an order locked.
	 */
	protected ObjectSafe orderSafe = new ObjectSafe();

	protected CustomerOrder order = null;

	/**
	 * Starts null. copyCustomerProperties, cloneSelection and addOrder's batch check read it, so
	 * it must be assigned before they run.
	 */
	protected Store store = null;

	/**
	 * Payments addPayment could not write because the order lock stayed busy. Access is
	 * synchronized on the vector itself, and each queued payment gets this manager as a delete
	 * veto listener.
	 */
	protected final Vector<Payment> paymentQueue = new Vector<Payment>();

	public CustomerOrder cloneOrder(CustomerOrder order, boolean copyIds, boolean copySelections, boolean copyDiscounts, boolean copyPayments, boolean copyRules) {

		// The copy is always a new object from newOrderFromServer; only the content below is taken
		// from the source order.
		CustomerOrder clonedOrder = (CustomerOrder) newOrderFromServer();

		// taxes
		for (com.valvaza.CustomerOrderTax tax : order.getTaxes()) {
			// Taxes are copied whatever the flags say.
			clonedOrder.add((CustomerOrderTax) tax.clone());
		}

		// With copyIds the copy takes the source's id, remote id, creation stamp and external id.
		// Otherwise it keeps its own id and gets a new remote id for this terminal and a new
		// creation stamp.
		if (copyIds) {
			clonedOrder.setId(order.getId());
			clonedOrder.setRemoteId(order.getRemoteId());
			clonedOrder.setLocalCreated(order.getLocalCreated());
			clonedOrder.setExtOrderId(order.getExtOrderId());
		} else {
			clonedOrder.setRemoteId(generateOrderRemoteId(Manager.getTerminal()));
			clonedOrder.setLocalCreated();
		}

		// properties
		copyOrderProperties(clonedOrder, order);

		// selections
		if (copySelections) {
			for (com.valvaza.MainSelection selection : order.getSelections()) {
				clonedOrder.add(cloneSelection(clonedOrder, selection, copyIds));
			}
		} else {
			// Even without selections, the tax adjustment selection is carried over, so the copy
			// keeps the source's tax adjustment.
			TaxAdjustmentSelection taxAdjustmentSelection = (TaxAdjustmentSelection) order.getTaxAdjustmentSelection();
			if (taxAdjustmentSelection != null) {
				clonedOrder.add(cloneSelection(clonedOrder, taxAdjustmentSelection, copyIds));
			}
		}

		// discounts
		if (copyDiscounts) {
			for (com.valvaza.CustomerOrderDiscount discount : order.getDiscounts()) {
				// copyIds is passed through, so discounts keep or drop their ids together with the
				// order.
				clonedOrder.add(cloneDiscount(clonedOrder, (CustomerOrderDiscount) discount, copyIds));
			}
		}

		// payments
		if (copyPayments) {
			for (com.valvaza.Payment payment : order.getPayments()) {
				// clonePayment always copies ids, so payments keep their id and remote id even
				// when copyIds is false.
				Payment clonedPayment = clonePayment(clonedOrder, (Payment) payment);
				try {
					// A payment the copy refuses is dropped silently; the remaining payments are
					// still copied.
					clonedOrder.add(clonedPayment);
				} catch (Exception e) {
				}
			}
		}

		// rules
		if (copyRules) {
			for (Rule rule : order.getRules()) {
				// Only the rule's class, name and params are carried over; see cloneRule.
				clonedOrder.add(cloneRule(clonedOrder, rule));
			}
		}

		return clonedOrder;
	}

	/**
	 * Copies the order header onto an existing target. The customer is rebuilt as a new Customer
	 * with the same id rather than shared, and the activity log table is copied into a new
	 * Hashtable.
	 */
	public void copyOrderProperties(CustomerOrder clonedOrder, CustomerOrder order) {
		clonedOrder.setName(order.getName());
		clonedOrder.setDescription(order.getDescription());
		clonedOrder.setMaster(order.getMaster());
		clonedOrder.setWasMaster(order.wasMaster());
		clonedOrder.setBatchId(order.getBatchId());
		clonedOrder.setServer(order.getServer(), true);
		clonedOrder.setDriver(order.getDriver());
		clonedOrder.setDriverAssignedDate(order.getDriverAssignedDate());
		clonedOrder.setType(order.getType());
		clonedOrder.setSeats(order.getSeats());
		clonedOrder.setPhoneNumber(order.getPhoneNumber());
		clonedOrder.setAddress(order.getAddress());
		clonedOrder.setCity(order.getCity());
		clonedOrder.setState(order.getState());
		clonedOrder.setPostalCode(order.getPostalCode());
		clonedOrder.setTerminal(order.getTerminal());
		clonedOrder.setArea(order.getArea());
		clonedOrder.setAreaLocation(order.getAreaLocation());
		clonedOrder.setFloatingLocationX(order.getFloatingLocationX());
		clonedOrder.setFloatingLocationY(order.getFloatingLocationY());
		if (order.getCustomer() != null) {
			// A separate Customer instance means later edits to the copy's customer do not reach
			// the source's customer.
			Customer clonedCustomer = new Customer(order.getCustomer().getId());
			copyCustomerProperties(clonedCustomer, (Customer) order.getCustomer());
			clonedOrder.setCustomer(clonedCustomer);
		} else {
			clonedOrder.setCustomer(null);
		}
		clonedOrder.setGratuityPercentage(order.getGratuityPercentage());
		clonedOrder.setGratuityMinSeats(order.getGratuityMinSeats());
		clonedOrder.setQuickSale(order.isQuickSale());
		clonedOrder.setTaxOverride(order.isTaxOverride());
		clonedOrder.setDateUpdated(order.getDateUpdated());
		clonedOrder.setLastUpdated(order.getLastUpdated());
		clonedOrder.setVersion(order.getVersion());
		clonedOrder.setDummy(order.isDummy());
		// The new table holds the same entries, but later additions to one order's table do not
		// show in the other.
		clonedOrder.activityLogs = new Hashtable<>(order.activityLogs);
		// Close state follows the source in both directions: a closed source copies its close
		// date, and an open source reopens a target that was closed. A failure to set the date is
		// logged and copying continues.
		if (order.getCloseDate() != null) {
			try {
				clonedOrder.setCloseDate(order.getCloseDate());
			} catch (Exception e) {
				Log.e(e);
			}
		} else {
			// order has been re-opened
			if (clonedOrder.getCloseDate() != null) {
				clonedOrder.reOpen();
			}
		}
		clonedOrder.setClearedDate(order.getClearedDate());
		clonedOrder.setLastPrinted(order.getLastPrinted());
		clonedOrder.setTipAndGratuityAfterTax(order.isTipAndGratuityAfterTax());
		clonedOrder.setTipAndGratuityBeforeCompAndDisc(order.isTipAndGratuityBeforeCompAndDisc());
	}

	/**
	 * Copies every customer field onto the target. Fields keyed by store are read and written
	 * through this manager's store. Comps are enumerated and added one by one, and params are
	 * copied key by key.
	 */
	public void copyCustomerProperties(Customer clonedCustomer, Customer customer) {
		// Captured once, so every store-scoped getter and setter below uses the same store.
		Store store = this.store;
		clonedCustomer.setName(customer.getName());
		clonedCustomer.setDescription(customer.getDescription());
		clonedCustomer.setTitle(customer.getTitle());
		clonedCustomer.setFirstName(customer.getFirstName());
		clonedCustomer.setMiddleInitial(customer.getMiddleInitial());
		clonedCustomer.setLastName(customer.getLastName());
		clonedCustomer.setEmailAddress(customer.getEmailAddress());
		clonedCustomer.setHomeNumber(customer.getHomeNumber());
		clonedCustomer.setCellNumber(customer.getCellNumber());
		clonedCustomer.setDateOfBirth(customer.getDateOfBirth());
		clonedCustomer.setAddress(customer.getAddress());
		clonedCustomer.setCity(customer.getCity());
		clonedCustomer.setState(customer.getState());
		clonedCustomer.setPostalCode(customer.getPostalCode());
		clonedCustomer.setLatitude(customer.getLatitude());
		clonedCustomer.setLongitude(customer.getLongitude());
		clonedCustomer.setPassword(customer.getPassword());
		clonedCustomer.setTrack1(store, customer.getTrack1(store));
		clonedCustomer.setTrack2(store, customer.getTrack2(store));
		clonedCustomer.setTrack3(store, customer.getTrack3(store));
		clonedCustomer.setCardNumber(store, customer.getCardNumber(store));
		clonedCustomer.setNetOn(store, customer.getNetOn(store));
		clonedCustomer.setDrivingDirections(store, customer.getDrivingDirections(store));
		clonedCustomer.setCompPercentage(store, customer.getCompPercentage(store));
		clonedCustomer.setOrders(store, customer.getOrders(store));
		clonedCustomer.setDateCreated(customer.getDateCreated());
		clonedCustomer.setMessage(store, customer.getMessage(store));
		clonedCustomer.setLoyaltyPoints(store, customer.getLoyaltyPoints(store));
		clonedCustomer.setFacebookUsername(customer.getFacebookUsername());
		clonedCustomer.setFacebookUid(customer.getFacebookUid());
		clonedCustomer.setSubscribe(store, customer.isSubscribe(store));
		clonedCustomer.setUnsubscribe(store, customer.isUnsubscribe(store));
		clonedCustomer.setAllowance(store, customer.isAllowance(store));
		// comps
		Enumeration e = customer.getComps(this.store);
		while (e.hasMoreElements()) {
			clonedCustomer.add(this.store, (Comp) e.nextElement());
		}
		// params
		for(String key : customer.getParamKeys()) {
			clonedCustomer.addParam(key, customer.getParam(key));
		}
	}

	//
	// this method does not add the selection to the order passed to it
	//
	public com.valvaza.MainSelection cloneSelection(CustomerOrder order, com.valvaza.MainSelection selection, boolean copyIds) {
		return cloneSelection(order, selection, copyIds, false);
	}

	//
	// this method does not add the selection to the order passed to it
	//
	public com.valvaza.MainSelection cloneSelection(CustomerOrder order, com.valvaza.MainSelection selection, boolean copyIds, boolean setReferenceNumber) {
		MainSelection clonedSelection = null;
		try {
			Store store = this.store;
			MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
			Map<String, Object> properties = selection.write(adapter, false);
			// Setting the target order here is what lets resetIds and the side loop check new
			// remote ids against the target order.
			properties.put("customerOrder", order);
			clonedSelection = (MainSelection) adapter.create(MainSelection.class, properties);

			// Records the source selection's remote id as the copy's reference number.
			if (setReferenceNumber)
				clonedSelection.setReferenceNumber(selection.getRemoteId());

			if (!copyIds)
				resetIds(clonedSelection);

			// selection sides
			for (com.valvaza.MainSelection.Side side : clonedSelection.getSides()) {
				SideSelection sideSelection = (SideSelection) side.getSelection();
				sideSelection.getSerializer(Factory.getInstance());
				if (setReferenceNumber)
					sideSelection.setReferenceNumber(side.getSelection().getRemoteId());
				// Sides get the same treatment as resetIds: new remote ids are drawn until none
				// matches a selection already in the target order, then id -1 and a new creation
				// stamp are set.
				if (!copyIds) {
					String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
					while( order.getSelection(remoteId, true) != null) {
						remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
					}

					sideSelection.setId(-1);
					sideSelection.setRemoteId(remoteId);
					sideSelection.setLocalCreated();
				}
			}

			// for combo selection, handle also the sub-selections
			if (clonedSelection instanceof ComboSelection) {
				for (com.valvaza.MainSelection subSelection : ((ComboSelection) clonedSelection).getSelections()) {
					// The reference number is read before resetIds runs, so it records the remote
					// id the copy carried before it was replaced.
					if (setReferenceNumber)
						subSelection.setReferenceNumber(subSelection.getRemoteId());
					if (!copyIds)
						resetIds(subSelection);
					// selection sides
					for (com.valvaza.MainSelection.Side side : subSelection.getSides()) {
						SideSelection sideSelection = (SideSelection) side.getSelection();
						sideSelection.getSerializer(Factory.getInstance());
						if (setReferenceNumber)
							sideSelection.setReferenceNumber(sideSelection.getRemoteId());
						if (!copyIds)
							resetIds(sideSelection);
					}
				}
			}
		} catch (Exception e) {
			Log.e(e);
		}

		return clonedSelection;
	}

	/**
	 * Gives a selection a new identity within its own order. It draws remote ids for this terminal
	 * until order.getSelection(remoteId, true) finds none, then sets a new creation stamp. Id -1
	 * is set only when the selection implements SettableId. The selection's order must be a
	 * non-null CustomerOrder.
	 */
	protected void resetIds(Selection selection) {
		CustomerOrder order = (CustomerOrder) selection.getOrder();

		String remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
		while( order.getSelection(remoteId, true) != null) {
			remoteId = StoreManager.generateRemoteId(Manager.getTerminal());
		}

		selection.setLocalCreated();
		selection.setRemoteId(remoteId);
		if (selection instanceof SettableId) {
			((SettableId) selection).setId(-1);
		}
	}

	//
	// this method does not add the discount to the order passed to it
	//
	public CustomerOrderDiscount cloneDiscount(CustomerOrder order, CustomerOrderDiscount discount, boolean copyIds) {
		// The flag passed to newDiscount is the inverse of copyIds.
		CustomerOrderDiscount clonedDiscount = newDiscount(order, !copyIds);
		copyDiscountProperties(clonedDiscount, discount, copyIds);
		return clonedDiscount;
	}

	public void copyDiscountProperties(CustomerOrderDiscount clonedDiscount, CustomerOrderDiscount discount, boolean copyIds) {
		// Without copyIds the id and remote id are left as newDiscount set them.
		if (copyIds) {
			clonedDiscount.setId(discount.getId());
			clonedDiscount.setRemoteId(discount.getRemoteId());
		}
		clonedDiscount.setName(discount.getName());
		clonedDiscount.setDescription(discount.getDescription());
		clonedDiscount.setAmount(discount.getAmount());
		clonedDiscount.setLoyaltyPointsNeeded(discount.getLoyaltyPointsNeeded());
		clonedDiscount.setDiscBy(discount.getDiscBy());
		clonedDiscount.setAuthBy(discount.getAuthBy());
	}

	/**
	 * Creates a new instance of the rule's runtime class, which needs a no-argument constructor,
	 * and copies only the name and params onto it. A failed instantiation is logged.
	 */
	public Rule cloneRule(CustomerOrder order, Rule rule) {
		Rule clonedRule = null;
		try {
			// we create a new instance of the rule class so we get all business methods from subclasses
			// we copy the generic properties and params of the rule instance only
			clonedRule = (Rule) rule.getClass().newInstance();
		} catch (Exception e) {
			Log.e(e);
		}
		copyRuleProperties(clonedRule, rule);
		return clonedRule;
	}

	public void copyRuleProperties(Rule clonedRule, Rule rule) {
		clonedRule.setName(rule.getName());
		for(String key : rule.getParamKeys()) {
			clonedRule.addParam(key, rule.getParam(key));
		}
	}

	//
	// this method does not add the payment to the order passed to it
	//
	public Payment clonePayment(CustomerOrder order, Payment payment) {
		// Ids are always copied here; the payment is only created for the order, and the caller
		// adds it.
		Payment clonedPayment = newPayment(order, false);
		copyPaymentProperties(clonedPayment, payment, true);
		return clonedPayment;
	}

	public void copyPaymentProperties(Payment clonedPayment, Payment payment, boolean copyIds) {
		// Without copyIds the ids are left as newPayment set them. Every other field, including
		// card, foreign currency and host response data, is copied.
		if (copyIds) {
			clonedPayment.setId(payment.getId());
			clonedPayment.setRemoteId(payment.getRemoteId());
		}
		clonedPayment.setName(payment.getName());
		clonedPayment.setVoidBy(payment.getVoidBy());
		clonedPayment.setCreatedBy(payment.getCreatedBy());
		clonedPayment.setType(payment.getType());
		clonedPayment.setCardType(payment.getCardType());
		clonedPayment.setTrack1(payment.getTrack1());
		clonedPayment.setTrack2(payment.getTrack2());
		clonedPayment.setTrack3(payment.getTrack3());
		clonedPayment.setSubTotal(payment.getSubTotal());
		clonedPayment.setSurcharge(payment.getSurcharge());
		clonedPayment.setGratuity(payment.getGratuity());
		clonedPayment.setTip(payment.getTip());
		clonedPayment.setChange(payment.getChange());
		clonedPayment.setBalance(payment.getBalance());
		clonedPayment.setForeignCurrencyCode(payment.getForeignCurrencyCode());
		clonedPayment.setForeignCurrencySubTotal(payment.getForeignCurrencySubTotal());
		clonedPayment.setForeignCurrencyGratuity(payment.getForeignCurrencyGratuity());
		clonedPayment.setForeignCurrencyTip(payment.getForeignCurrencyTip());
		clonedPayment.setForeignCurrencyTendered(payment.getForeignCurrencyTendered());
		clonedPayment.setApproval(payment.getApproval());
		clonedPayment.setNumber(payment.getNumber());
		clonedPayment.setExpDate(payment.getExpDate());
		clonedPayment.setCardSecurityCode(payment.getCardSecurityCode());
		clonedPayment.setCardSecurityCodeConf(payment.getCardSecurityCodeConf());
		clonedPayment.setZipCode(payment.getZipCode());
		clonedPayment.setReferenceNumber(payment.getReferenceNumber());
		clonedPayment.setHostData(payment.getHostData());
		clonedPayment.setJsonData(payment.getJsonData());
		clonedPayment.setCaptured(payment.getCaptured());
		clonedPayment.setMimeType(payment.getMimeType());
		clonedPayment.setResponseCode(payment.getResponseCode());
		clonedPayment.setResponseMsg(payment.getResponseMsg());
		clonedPayment.setPayrollTip(payment.isPayrollTip());
		clonedPayment.setTerminal(payment.getTerminal());
		clonedPayment.setCashDrawer(payment.getCashDrawer());
		clonedPayment.setPaymentTerminal(payment.getPaymentTerminal());
		clonedPayment.setCardEntryMode(payment.getCardEntryMode());
		clonedPayment.setLastUpdated(payment.getLastUpdated());
	}

	/**
	 * Does nothing in demo mode. The file is written only for a new order or one this manager
	 * holds by id. If the write fails, the error is logged and the order's file is deleted. The
	 * integration manager is notified in either case.
	 */
	public void saveOrder(CustomerOrder order) {
		if (!ValvaZa.isDemoMode()) {
			order.getServer();
			try {
				if (order.isNew() || isManaged(order.getId())) {
					Storage.saveObject(order, ordersPathPrefix + order.getFilename());
				}
			} catch (Exception e) {
				ValvaZa.getResourceBundle();
				Log.e(e);
				Storage.deleteObject(ordersPathPrefix + order.getFilename());
			}
			notifyIntegrationManager(order);
		}
	}

	public void addOrder(CustomerOrder order, boolean fireEvents) {
		// The boolean argument becomes forceFiresChange. The event and the database change always
		// fire, and the order is saved right away.
		addOrder(order, true, true, fireEvents, true);
	}

	public void addOrder(CustomerOrder order, boolean fireEvents, boolean fireDatabaseChange) {
		// The database change always fires; the third argument becomes forceFiresChange.
		addOrder(order, fireEvents, true, fireDatabaseChange, true);
	}

	/**
	 * Holds the order's write lock for the whole call, including saving and firing, so other
	 * writers on the same remote id wait. A non-new order from an earlier batch that is not a
	 * future order is removed instead of added. For example, with store batch 12 and order batch
	 * 11, the order is removed and the method returns.
	 */
	public void addOrder(CustomerOrder order, boolean fireEvents, boolean fireDatabaseChange, boolean forceFiresChange, boolean saveOrderNow) {
		orderSafe.lockWriteLock(order.getRemoteId());
		try {
			// an order of a previous batch is removed, but future orders are still added
			if (!order.isNew() && order.getBatchId() < store.getBatchId() && !order.isFutureOrder()) {
				removeOrder(order);
				return;
			}
			boolean isOrdersContains = false;
			// The order list, the remote-id map and the payment-to-order index change together
			// under collectionsLock, so readers never see one updated without the others.
			synchronized (collectionsLock) {
				if (!orders.contains(order)) {
					orders.addElement(order);
					ordersByRemoteId.put(order.getRemoteId(), order);
					// update the payment/order index
					for(com.valvaza.Payment p : order.getPayments())
						orderRemoteIdsByPaymentRemoteId.put(p.getRemoteId(), order.getRemoteId());
				}
				else {
					isOrdersContains = true;
				}
			}

			// Listener registration happens only when the order is first added, so an order that
			// is added again does not register twice.
			if (!isOrdersContains) {
				// register delete veto listeners on the order; a new master order is written right away
				boolean mandatoryWrite = order.isMaster();
				order.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
				if (order.isNew() && mandatoryWrite) {
					try {
						order.getSerializer(Factory.getInstance()).write();
					} catch (SQLException e) {
						Log.e(e);
					}
				}
				// the same for the dependent objects of the order
				for (com.valvaza.MainSelection selection : order.getSelections()) {
					selection.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
					if (selection.isNew() && mandatoryWrite) {
						try {
							selection.getSerializer(Factory.getInstance()).write();
						} catch (SQLException e) {
							Log.e(e);
						}
					}
				}
				for (com.valvaza.CustomerOrderDiscount discount : order.getDiscounts()) {
					discount.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
					if (discount.isNew() && mandatoryWrite) {
						try {
							discount.getSerializer(Factory.getInstance()).write();
						} catch (SQLException e) {
							Log.e(e);
						}
					}
				}
				for (com.valvaza.Payment payment : order.getPayments()) {
					payment.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
					if (payment.isNew() && mandatoryWrite) {
						try {
							payment.getSerializer(Factory.getInstance()).write();
						} catch (SQLException e) {
							Log.e(e);
						}
					}
				}
			}

			if (saveOrderNow)
				// save the order to storage
				saveOrder(order);

			if (fireEvents)
				// send the order event
				fireEvent(order);

			if (fireDatabaseChange)
				// notify the listeners for data changes
				fireChange(order, forceFiresChange);
		} finally {
			orderSafe.unlockWriteLock(order.getRemoteId());
		}
	}

	/**
	 * Merges a payment into the managed order. A different managed instance with the same remote
	 * id receives the changes, either into its payment with the same remote id or as a cloned
	 * payment; the payment is then released. Otherwise the payment's own order is marked dummy and
	 * written. If the lock is not obtained in time, the payment is queued once and
	 * saveOrderManager is skipped. Write exceptions propagate after unlocking.
	 */
	public void addPayment(Payment payment, boolean forceFiresChange) throws Exception {
		CustomerOrder order = (CustomerOrder) payment.getOrder();
		boolean ordermanagerSaveNeeded = true;

		boolean lockresult = orderSafe.tryLockWriteLock(order.getRemoteId(), WRITE_LOCK_TIMEOUT);
		if (lockresult) {
			try {
				CustomerOrder masterOrder = (CustomerOrder) getOrder(order.getRemoteId());
				// This branch applies only when the managed order exists and is not the payment's
				// own order object.
				if (masterOrder != null && masterOrder != order) {
					Payment masterPayment = (Payment) masterOrder.getPayment(payment.getRemoteId());
					if (masterPayment != null) {
						// Only reference, host, JSON, capture, MIME type, terminal, approval and
						// amount fields are merged; the master payment keeps its other fields.
						masterPayment.setReferenceNumber(payment.getReferenceNumber());
						masterPayment.setHostData(payment.getHostData());
						masterPayment.setJsonData(payment.getJsonData());
						masterPayment.setCaptured(payment.getCaptured());
						masterPayment.setMimeType(payment.getMimeType());
						masterPayment.setPaymentTerminal(payment.getPaymentTerminal());
						masterPayment.setApproval(payment.getApproval());
						masterPayment.setTip(payment.getTip());
						masterPayment.setSurcharge(payment.getSurcharge());
						masterPayment.setGratuity(payment.getGratuity());
						masterPayment.setChange(payment.getChange());
						masterPayment.setBalance(payment.getBalance());
						masterPayment.getSerializer(Factory.getInstance()).write();
					} else {
						// The clone keeps the payment's ids, so a later merge finds it by remote
						// id.
						clonePayment(masterOrder, payment).getSerializer(Factory.getInstance()).write();
					}
					saveOrder(masterOrder);
					// explicit release
					payment.release();
					fireEvent(masterOrder);
					fireChange(masterOrder, forceFiresChange);
				} else {
					((CustomerOrder) payment.getOrder()).setDummy(true);
					payment.getSerializer(Factory.getInstance()).write();
					saveOrder((CustomerOrder) payment.getOrder());
					fireEvent((CustomerOrder) payment.getOrder());
					fireChange((CustomerOrder) payment.getOrder(), forceFiresChange);
				}
			} finally {
				orderSafe.unlockWriteLock(order.getRemoteId());
			}
		} else {
			synchronized (paymentQueue) {
				if (!paymentQueue.contains(payment)) {
					paymentQueue.addElement(payment);
					payment.getSerializer(Factory.getInstance()).addDeleteVetoListener(this);
				}
				ordermanagerSaveNeeded = false;
			}
		}
		if (ordermanagerSaveNeeded) {
			saveOrderManager();
		}
	}

	/**
	 * Looks the order up by id, then locks its remote id and fetches it again by remote id.
	 * Removal acts on what is managed once the lock is held. Any exception is swallowed.
	 */
	@Override
	protected void removeOrder(long orderId) {
		try {
			CustomerOrder order = (CustomerOrder) super.getOrder(orderId);
			if (order != null) {
				String remoteId = order.getRemoteId();
				orderSafe.lockWriteLock(remoteId);
				try {
					order = (CustomerOrder) getOrder(remoteId);
					if (order != null)
						removeOrder(order);
				} finally {
					orderSafe.unlockWriteLock(remoteId);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void removeOrder(String remoteId) {
		// Locks before the lookup, so the order found cannot be replaced by another writer on this
		// remote id before it is removed.
		orderSafe.lockWriteLock(remoteId);
		try {
			CustomerOrder order = (CustomerOrder) super.getOrder(remoteId);
			if (order != null) {
				removeOrder(order);
			}
		} finally {
			orderSafe.unlockWriteLock(remoteId);
		}
	}

}
