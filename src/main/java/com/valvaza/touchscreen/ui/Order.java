/*
 * Builds a display snapshot of a customer order for the touchscreen and the kitchen display, and
 * converts it to and from a plain map. The constructors copy totals and flags from a CustomerOrder
 * and fold the suggested gratuity into the paid, total and balance figures. They turn the order's
 * selections into UI Selection entries through populateSelections, which filters each one by
 * announcer, remote-id filter, hold state, selection group and status 4, and splits a partly
 * bumped item into two entries. When built from a KVD managed order, the work runs under the KVD
 * manager's lock object and also records the other kitchen displays the order belongs to. read and
 * write carry the same fields through a MappingFactory, and they send list fields only when those
 * lists are non-empty.
 */
package com.valvaza.touchscreen.ui;

import com.torberix.db.MappableAdapter;
import com.torberix.db.MappingFactory;
import com.torberix.util.DateUtils;
import com.torberix.util.Formatter;
import com.torberix.util.ResourceBundle;
import com.torberix.util.StringUtils;
import com.valvaza.Announcer;
import com.valvaza.CustomerOrderDiscount;
import com.valvaza.MainSelection;
import com.valvaza.SideSelection;
import com.valvaza.touchscreen.ComboSelection;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.Customer;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.DeliveryChargeSelection;
import com.valvaza.touchscreen.KVDManager;
import com.valvaza.touchscreen.KitchenDisplay;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.OrderBackupManager;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.TaxAdjustmentSelection;
import com.valvaza.touchscreen.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

public class Order extends MappableAdapter {
	protected String remoteId, name, typeLabel, server, iconUrl, closeMessage;
	/**
	 * Money amounts are held as long values that are copied or derived in the constructor.
	 * gratuity, gratuityPaid, paid, total and balanceDue include the suggested-gratuity
	 * adjustment, so they do not match the source order's own figures.
	 */
	protected long subTotal, discount, tip, gratuity, gratuityPaid, tax, paid, total, balanceDue;
	protected int type, paymentCount;
	protected boolean promptForName, promptForSeats, seatView, courseView, fireHold, showTotalButton, quickSale, updated, newOrder, isBumped, wasBumped,
			promptForDonation, allowClose, directions;
	protected ArrayList<User> promptForServer;
	protected Customer customer;
	protected ArrayList<Selection> selections;
	protected ArrayList<Discount> discounts;
	/**
	 * The other enabled kitchen displays the order also belongs to. It stays null when there are
	 * none, so callers must check for null as well as for empty.
	 */
	protected ArrayList<KitchenDisplay> dependencies;
	protected Date dateCreated, requested;
	/**
	 * These are nullable wrappers, so a missing KVD id or driver is null rather than zero, and
	 * write passes that null through to the map.
	 */
	protected Long kvdId, driver;

	/**
	 * Leaves every field at its Java default, and the lists stay null. read is what fills an
	 * instance built this way from a map.
	 */
	public Order() {
	}

	public Order(Store store, CustomerOrder order, OrderBackupManager orderBackupManager) {
		// Delegates with no managed order. The build therefore locks only on this instance,
		// applies no remote-id filter and no deleted list, and leaves all set to false.
		this(store, order, orderBackupManager, null);
	}

	public Order(Store store, KVDManager.ManagedOrder managedOrder) {
		this(store, managedOrder.getOrder(), managedOrder.getOrderBackupManager(), managedOrder);
		// Overrides the order's creation date, which the delegated constructor set, with the time
		// the managed order was displayed. Placing this after the this() call is what lets the
		// override win.
		this.dateCreated = managedOrder.getDisplayed();
		this.isBumped = managedOrder.isBumped();
		this.wasBumped = managedOrder.wasBumped();
		this.kvdId = managedOrder.getId();
		// A store display is kept as a dependency only if it is enabled, is not this terminal's
		// own KVD display, and belongs to the order's announcer. For example, with three enabled
		// displays, one of which is this terminal's, at most two are recorded.
		for (com.valvaza.KitchenDisplay kitchenDisplay : store.getKitchenDisplays()) {
			if (kitchenDisplay.isDisabled()) {
				continue;
			}
			if (kitchenDisplay.equals(Manager.getKVDManager().getKitchenDisplay())) {
				continue;
			}
			if (!kitchenDisplay.belongsToAnnouncer(store, managedOrder.getOrder())) {
				continue;
			}
			if (dependencies == null) {
				dependencies = new ArrayList<KitchenDisplay>();
			}
			this.dependencies.add((KitchenDisplay) kitchenDisplay);
		}

	}

	private Order(Store store, CustomerOrder order, OrderBackupManager orderBackupManager, KVDManager.ManagedOrder managedOrder) {
		// With a managed order, the build holds the KVD manager's lock object, so its filter, its
		// deleted list and its statuses are read together as one consistent set while the
		// selections are walked. Without one, it simply locks on the new instance.
		synchronized (managedOrder == null ? this : Manager.getKVDManager().getLockObject()) {
			TreeSet<String> remoteIdsFilter = (managedOrder == null ? null : managedOrder.getRemoteIdsFilter());
			Vector<com.valvaza.Selection> deleted = (managedOrder == null ? null : managedOrder.getDeleted());
			// all is true only when the managed order has status 5. In that case
			// populateSelections neither hides status-4 items nor splits partly bumped ones.
			boolean all = managedOrder != null && managedOrder.hasStatus(new Integer[]{5});
			// Balance example: with a suggested gratuity of 500 and 200 already paid, the balance
			// adds 300. For type -9 the sign flips to -300, and the clamp further down then adds 0
			// instead.
			long uberEatsTotal = order.getGratuitySuggested(),
					uberEatsPaid = order.getGratuity(),
					uberEatsBalance = (order.getType() == -9 ? -(uberEatsTotal - uberEatsPaid) : uberEatsTotal - uberEatsPaid);
			// activeSelections and remoteIdGroups are shared by both populateSelections calls
			// below. A selection group already shown among the active selections is therefore not
			// shown again among the deleted ones.
			ArrayList<com.valvaza.Selection> activeSelections = new ArrayList<com.valvaza.Selection>();
			ArrayList<String> remoteIdGroups = new ArrayList<String>();
			Announcer announcer = Manager.getTerminal().getKitchenDisplay(store);
			// All three display flags are false when this terminal has no kitchen display for the
			// store, whatever the store or configuration parameters say.
			boolean showCombo = announcer != null && Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_COMBO_ALL_ITEMS"));
			boolean hideBumped = announcer != null && Configuration.getBooleanParam("TS_KVD_HIDE_BUMPED_ITEMS");
			boolean ignoreHold = announcer != null && announcer.isIgnoreHold();
			this.remoteId = order.getRemoteId();
			this.name = order.getName();
			// The type label is localized with the logged-in user's locale, or with the store's
			// locale when no user is logged in.
			this.typeLabel = CustomerOrder.getLabel(order.getType(), (Manager.getUser() == null ? Manager.getStore().getLocale() : Manager.getUser().getLocale()));
			this.type = order.getType();
			this.subTotal = order.getSubTotal();
			this.discount = order.getDiscountTotal() + order.getCompTotal();
			this.tip = order.getTip();
			this.gratuity = uberEatsTotal;
			this.gratuityPaid = uberEatsPaid;
			this.tax = order.getTax();
			this.paid = order.getAmountPaid() + uberEatsPaid;
			this.total = order.getTotal() + uberEatsTotal;
			// Only a positive gratuity balance is added, so an overpaid or type -9 gratuity never
			// lowers the order's own balance due.
			this.balanceDue = order.getBalanceDue() + (uberEatsBalance <= 0 ? 0 : uberEatsBalance);
			this.paymentCount = order.getPaymentCount();
			this.seatView = Boolean.parseBoolean(store.getParam("SEAT_VIEW"));
			this.courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));
			this.fireHold = Boolean.parseBoolean(store.getParam("MODULE_FIRE_HOLD"));
			this.quickSale = order.isQuickSale();
			// updated is true for a non-empty order that the order manager does not hold yet. It
			// is also true when the backup manager reports changed content, deleted main
			// selections, deleted discounts or updated payments. A null backup manager limits the
			// result to the first test.
			this.updated = (!Manager.getOrderManager().contains(order.getRemoteId()) && !order.isEmpty()) || (orderBackupManager != null && (orderBackupManager.isUpdated(order, true, true, true, true, true) || orderBackupManager.getDeletedMainSelections(
					order).hasMoreElements() || orderBackupManager.getDeletedDiscounts(order).hasMoreElements() || orderBackupManager.hasUpdatedPayments(order)));
			this.dateCreated = order.getDateCreated();
			// Future orders use their close date as the requested time, and all others use the
			// requested date. isFutureOrder later compares this value with today.
			this.requested = (order.isFutureOrder() ? order.getCloseDate() : order.getRequestedDate());
			this.server = order.getServer().getFirstName();
			// newOrder needs both the order's own new flag and the order manager not already
			// holding it under this remote id.
			this.newOrder = order.isNew() && !Manager.getOrderManager().containsOrder(order.getRemoteId());
			this.promptForDonation = Manager.getStore().getCharityCount(true) > 0 && !order.hasDonationSelection();
			this.allowClose = order.allowClose(store);
			// directions is set only for type -2 orders whose customer has non-empty driving
			// directions for this store.
			this.directions = (order.getCustomer() != null && order.getType() == -2 && !StringUtils
					.getNonNullValue(order.getCustomer().getDrivingDirections(store)).isEmpty());
			this.driver = (order.getDriver() == null ? null : Long.valueOf(order.getDriver().getId()));
			// The olo description value is compared case-insensitively against three recognized
			// sources, each of which maps to a bundled icon resource. Any other value, or no
			// value, leaves iconUrl null.
			String olo = order.getDescriptionValue("olo");
			if (olo != null) {
				if (olo.equalsIgnoreCase("doordash")) {
					iconUrl = "resource://doordash-32x32.png";
				} else if (olo.equalsIgnoreCase("grubhub")) {
					iconUrl = "resource://grubhub-32x32.png";
				} else if (olo.equalsIgnoreCase("ubereats")) {
					iconUrl = "resource://ubereats-32x32.png";
				}
			}
			// A close message is built only when closing is refused and the adjusted balance is
			// negative. getBalanceDue here already returns the field set above. An empty order
			// gets a plain message, and any other order gets one showing its formatted total and
			// paid amounts.
			if (!this.allowClose && getBalanceDue() < 0) {
				if (order.isEmpty()) {
					this.closeMessage = ResourceBundle.getInstance().getString("ORDER_OVERPAID_EMPTY");
				} else {
					String[] params = new String[]{Formatter.formatAmount(this.total), Formatter.formatAmount(this.paid)};
					this.closeMessage = ResourceBundle.getInstance().getString("ORDER_OVERPAID_X_Y", params);
				}
			}
			if (order.getCustomer() == null) {
				this.customer = null;
			} else {
				// The customer is a new object with the same id, and the order manager copies its
				// properties. This snapshot therefore holds its own Customer rather than the
				// order's instance.
				this.customer = new Customer(order.getCustomer().getId());
				Manager.getOrderManager().copyCustomerProperties(this.customer, (Customer) order.getCustomer());
			}
			if (this.selections == null) {
				this.selections = new ArrayList<Selection>();
			}
			// Active selections go first, then the managed order's deleted selections. Passing the
			// deleted list lets split entries and Selection construction recognize removed items.
			populateSelections(store, this, this.selections, order.getActiveSelections(), announcer, activeSelections, remoteIdGroups, orderBackupManager, remoteIdsFilter,
					null, all, showCombo, hideBumped, ignoreHold);
			if (deleted != null) {
				populateSelections(store, this, this.selections, deleted, announcer, activeSelections, remoteIdGroups, orderBackupManager, remoteIdsFilter, deleted,
						all, showCombo, hideBumped, ignoreHold);
			}
			// discounts is created only when the order has at least one discount. For an order
			// without discounts it stays null.
			for (CustomerOrderDiscount orderDiscount : order.getDiscounts()) {
				if (this.discounts == null) {
					this.discounts = new ArrayList<Discount>();
				}
				this.discounts.add(new Discount(store, orderBackupManager, (com.valvaza.touchscreen.CustomerOrderDiscount) orderDiscount));
			}
			// The total button needs either the store setting or, for a quick sale, the quick-sale
			// setting. It also needs the backup manager to report the same kinds of change used
			// for updated, so a null backup manager always hides it.
			this.showTotalButton = ((Boolean.parseBoolean(store.getParam("SHOW_TOTAL_BUTTON")) || (order.isQuickSale() && Boolean.parseBoolean(
					store.getParam("QS_SHOW_TOTAL_BUTTON")))) && (orderBackupManager != null && (orderBackupManager.isUpdated(order, true, true, true, true, true) ||
					orderBackupManager.getDeletedMainSelections(order).hasMoreElements() || orderBackupManager.getDeletedDiscounts(order).hasMoreElements() ||
					orderBackupManager.hasUpdatedPayments(order))));
		}
	}

	/**
	 * Wraps a single selection in a one-element list so that sides and combo items go through the
	 * same filtering as top-level selections.
	 */
	public static boolean populateSelection(Store store, Order kvdOrder, ArrayList<Selection> selections, com.valvaza.Selection selection, Announcer announcer,
											ArrayList<com.valvaza.Selection> activeSelections, ArrayList<String> remoteIdGroups, OrderBackupManager orderBackupManager,
											TreeSet<String> remoteIdsFilter, Vector<com.valvaza.Selection> deleted, boolean all, boolean showCombo, boolean hideBumped,
											boolean ignoreHold) {
		ArrayList<com.valvaza.Selection> l = new ArrayList<com.valvaza.Selection>();
		l.add(selection);
		return populateSelections(store, kvdOrder, selections, l, announcer, activeSelections, remoteIdGroups, orderBackupManager, remoteIdsFilter, deleted, all,
				showCombo, hideBumped, ignoreHold);
	}

	/**
	 * Appends UI entries for the given selections to selections. It returns true if at least one
	 * of them passed all filters at this level; the results of recursive calls into sides and
	 * combo items are ignored. remoteIdGroups is updated as groups are shown, so only the first
	 * main selection of each group appears.
	 */
	public static boolean populateSelections(Store store, Order kvdOrder, ArrayList<Selection> selections, Iterable<? extends com.valvaza.Selection> orderSelections,
											 Announcer announcer, ArrayList<com.valvaza.Selection> activeSelections, ArrayList<String> remoteIdGroups,
											 OrderBackupManager orderBackupManager, TreeSet<String> remoteIdsFilter, Vector<com.valvaza.Selection> deleted,
											 boolean all, boolean showCombo, boolean hideBumped, boolean ignoreHold) {
		boolean shown = false;
		for (com.valvaza.Selection selection : orderSelections) {
			if (addSelection(store, selection, announcer, remoteIdsFilter, showCombo)) {
				boolean proceed;
				// The selection is dropped at this first gate only when a kitchen display is
				// hiding bumped items, all is false, and the selection's status for this announcer
				// is 4.
				if (announcer == null || !(announcer instanceof KitchenDisplay) || all || !hideBumped || selection.getAnnouncerStatus(store, announcer) != 4) {
					if (selection instanceof MainSelection) {
						MainSelection mainSelection = (MainSelection) selection;
						// A main selection is also hidden when it is a zero-priced delivery
						// charge, when it is on hold on a kitchen display that does not ignore
						// hold, or when its group id was already shown.
						if ((mainSelection instanceof DeliveryChargeSelection && mainSelection.getPrice() == 0) || (announcer != null && announcer instanceof KitchenDisplay &&
								!ignoreHold && selection.isHold()) ||
								(mainSelection.hasSelectionGroupRemoteId() && remoteIdGroups.contains(mainSelection.getSelectionGroupRemoteId()))) {
							proceed = false;
						} else {
							if (mainSelection.hasSelectionGroupRemoteId()) {
								remoteIdGroups.add(mainSelection.getSelectionGroupRemoteId());
							}
							proceed = true;
						}
					} else {
						proceed = true;
					}
				} else {
					proceed = false;
				}
				if (proceed) {
					Selection uiSelection = null;
					// partly bumped: the bumped and the remaining quantity are shown as separate entries
					boolean split = (announcer != null && !all && selection.hasPartialAnnouncerStatus(store, announcer, 4));
					if (split) {
						// No bumped-part entry is made for an item whose selection or parent is in
						// the deleted list, or when bumped items are hidden.
						if (!deletedContains(deleted, selection) && !hideBumped) {
							// nql is the quantity with status 4 and ql is the announcer quantity.
							// For example, with ql 5 and nql 2 this entry is set to 2. When the
							// two are equal, the entry keeps the quantity the constructor gave it.
							int nql = selection.getAnnouncerQuantity(announcer, 4), ql = selection.getAnnouncerQuantity(announcer);
							uiSelection = new Selection(store, orderBackupManager, selection, activeSelections, remoteIdGroups, kvdOrder.isSeatView(),
									kvdOrder.isCourseView(), announcer, remoteIdsFilter, deleted);
							if (ql != nql) {
								uiSelection.setQuantity(nql);
							}
						}
					} else {
						uiSelection = new Selection(store, orderBackupManager, selection, activeSelections, remoteIdGroups, kvdOrder.isSeatView(),
								kvdOrder.isCourseView(), announcer, remoteIdsFilter, deleted);
					}
					if (uiSelection != null) {
						selections.add(uiSelection);
					}
					if (split) {
						// entry for the quantity that is not bumped yet
						int nql = selection.getAnnouncerQuantity(announcer, 4), ql = selection.getAnnouncerQuantity(announcer);
						Selection uiSelection2 = new Selection(store, orderBackupManager, selection, activeSelections, remoteIdGroups, kvdOrder.isSeatView(),
								kvdOrder.isCourseView(), announcer, remoteIdsFilter, deleted);
						// Continuing the example, 5 - 2 gives a second entry of 3. When everything
						// counted is bumped, the quantity becomes 0 and the entry is dropped, and
						// the code instead looks at the combo items or sides whose status is not
						// 4.
						if (ql != nql) {
							uiSelection2.setQuantity(ql - nql);
						} else {
							uiSelection2.setQuantity(0);
						}
						if (uiSelection2.getQuantity() != 0) {
							selections.add(uiSelection2);
						} else if (selection instanceof ComboSelection) {
							ComboSelection combo = (ComboSelection) selection;
							for (MainSelection selection2 : combo.getActiveSelections()) {
								if (selection2.getAnnouncerStatus(store, announcer) != 4) {
									populateSelection(store, kvdOrder, selections, selection2, announcer, activeSelections, remoteIdGroups, orderBackupManager,
											remoteIdsFilter, deleted, all, showCombo, hideBumped, ignoreHold);
								}
							}
						} else if (selection instanceof MainSelection) {
							MainSelection main = (MainSelection) selection;
							for (MainSelection.Side side : main.getSides()) {
								if (addSideSelection(store, (SideSelection) side.getSelection(), announcer) &&
										side.getSelection().getAnnouncerStatus(store, announcer) != 4) {
									populateSelection(store, kvdOrder, selections, side.getSelection(), announcer, activeSelections, remoteIdGroups, orderBackupManager,
											remoteIdsFilter, deleted, all, showCombo, hideBumped, ignoreHold);
								}
							}
						}
					}
					// shown is set even when a split produced no entry of its own, because the
					// selection passed the filters.
					shown = true;
				} else if (announcer != null && announcer instanceof KitchenDisplay) {
					// the selection itself is hidden, but its sides or combo items may still belong to this display
					if (selection instanceof MainSelection) {
						MainSelection main = (MainSelection) selection;
						for (MainSelection.Side side : main.getSides()) {
							if (addSideSelection(store, (SideSelection) side.getSelection(), announcer)) {
								populateSelection(store, kvdOrder, selections, side.getSelection(), announcer, activeSelections, remoteIdGroups, orderBackupManager, remoteIdsFilter, deleted,
										all, showCombo, hideBumped, ignoreHold);
							}
						}
						if (selection instanceof ComboSelection) {
							populateSelections(store, kvdOrder, selections, ((ComboSelection) selection).getActiveSelections(), announcer, activeSelections, remoteIdGroups,
									orderBackupManager, remoteIdsFilter, deleted, all, showCombo, hideBumped, ignoreHold);
						}
					}
				}
			}
		}
		return shown;
	}

	public static boolean addSelection(Store store, com.valvaza.Selection selection, Announcer announcer, TreeSet<String> remoteIdsFilter, boolean showCombo) {
		// A null or empty filter admits every remote id. Tax adjustments are always excluded. With
		// no announcer every selection fits; otherwise it must belong to the announcer, or be a
		// combo item when showCombo is set.
		return (remoteIdsFilter == null || remoteIdsFilter.isEmpty() || remoteIdsFilter.contains(selection.getRemoteId())) && !(selection instanceof TaxAdjustmentSelection) &&
				(announcer == null || announcer.belongsToAnnouncer(store, selection) || (showCombo && selection.getParent() instanceof ComboSelection));
	}

	public static boolean addSideSelection(Store store, SideSelection selection, Announcer announcer) {
		// With no announcer every side is accepted. A kitchen display additionally rejects sides
		// on hold.
		return (announcer == null || (announcer.belongsToAnnouncer(store, selection, false) && (!(announcer instanceof KitchenDisplay) || !selection.isHold())));
	}

	public static boolean deletedContains(Vector<com.valvaza.Selection> deleted, com.valvaza.Selection selection) {
		// Also matches through the parent, so a side or combo item counts as deleted when its
		// parent was deleted. A null list means nothing is deleted.
		return deleted != null && (deleted.contains(selection) || deleted.contains(selection.getParent()));
	}

	/**
	 * Returns the selection's own index when it is present, otherwise its parent's index, and -1
	 * when the list is null or neither is found.
	 */
	public static int deletedIndexOf(Vector<com.valvaza.Selection> deleted, com.valvaza.Selection selection) {
		int i = -1;
		if (deleted != null) {
			i = deleted.indexOf(selection);
			if (i == -1) {
				i = deleted.indexOf(selection.getParent());
			}
		}
		return i;
	}

	/**
	 * True when any deleted main selection carries the given selection group id. A null list gives
	 * false.
	 */
	public static boolean deletedContains(Vector<com.valvaza.Selection> deleted, String remoteIdGroup) {
		if (deleted != null) {
			for (com.valvaza.Selection selection : deleted) {
				if (selection instanceof MainSelection) {
					MainSelection mainSelection = (MainSelection) selection;
					if (mainSelection.hasSelectionGroupRemoteId() && mainSelection.getSelectionGroupRemoteId().equals(remoteIdGroup)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void read(MappingFactory mapper, Map map) throws Exception {
		super.read(mapper, map);
		setRemoteId(mapper.getString(map, "remoteId"));
		setName(mapper.getString(map, "name"));
		setIconUrl(mapper.getString(map, "iconUrl"));
		setType(mapper.getInteger(map, "type"));
		setTypeLabel(mapper.getString(map, "typeLabel"));
		setSubTotal(mapper.getLong(map, "subTotal"));
		setDiscount(mapper.getLong(map, "discount"));
		setTip(mapper.getLong(map, "tip"));
		setGratuity(mapper.getLong(map, "gratuity"));
		setGratuityPaid(mapper.getLong(map, "gratuityPaid"));
		setTax(mapper.getLong(map, "tax"));
		setPaid(mapper.getLong(map, "paid"));
		setTotal(mapper.getLong(map, "total"));
		setBalanceDue(mapper.getLong(map, "balanceDue"));
		setPaymentCount(mapper.getInteger(map, "paymentCount"));
		setSeatView(mapper.getBoolean(map, "seatView"));
		setCourseView(mapper.getBoolean(map, "courseView"));
		setFireHold(mapper.getBoolean(map, "fireHold"));
		setDateCreated(mapper.getDate(map, "dateCreated"));
		setRequested(mapper.getDate(map, "requested"));
		setServer(mapper.getString(map, "server"));
		setPromptForName(mapper.getBoolean(map, "promptForName"));
		setPromptForSeats(mapper.getBoolean(map, "promptForSeats"));
		setShowTotalButton(mapper.getBoolean(map, "showTotalButton"));
		setQuickSale(mapper.getBoolean(map, "quickSale"));
		setUpdated(mapper.getBoolean(map, "updated"));
		setNewOrder(mapper.getBoolean(map, "newOrder"));
		setIsBumped(mapper.getBoolean(map, "isBumped"));
		setWasBumped(mapper.getBoolean(map, "wasBumped"));
		setPromptForDonation(mapper.getBoolean(map, "promptForDonation"));
		setAllowClose(mapper.getBoolean(map, "allowClose"));
		setCloseMessage(mapper.getString(map, "closeMessage"));
		setKvdId(mapper.getLong(map, "kvdId"));
		setDriver(mapper.getLong(map, "driver"));
		if (map.get("selections") != null) {
			ArrayList<Selection> selections = new ArrayList<Selection>();
			for (Object o : ((ArrayList<Object>) map.get("selections"))) {
				Selection selection = mapper.create(Selection.class, (Map) o);
				selections.add(selection);
			}
			setSelections(selections);
		}
		if (map.get("discounts") != null) {
			ArrayList<Discount> discounts = new ArrayList<Discount>();
			for (Object o : ((ArrayList<Object>) map.get("discounts"))) {
				Discount discount = mapper.create(Discount.class, (Map) o);
				discounts.add(discount);
			}
			setDiscounts(discounts);
		}
		if (map.get("customer") != null) {
			setCustomer(mapper.create(Customer.class, (Map) map.get("customer")));
		}
		if (map.get("dependencies") != null) {
			// Dependencies arrive as id strings and are resolved through the mapper. New displays
			// are appended to any list that is already set rather than replacing it.
			for (String id : (ArrayList<String>) map.get("dependencies")) {
				if (getDependencies() == null) {
					setDependencies(new ArrayList<KitchenDisplay>());
				}
				getDependencies().add((KitchenDisplay) mapper.get(KitchenDisplay.class, id));
			}
		}
	}

	@Override
	public Map write(MappingFactory mapper, boolean full) {
		Map map = super.write(mapper, full);
		mapper.put(map, "remoteId", getRemoteId());
		mapper.put(map, "name", getName());
		mapper.put(map, "iconUrl", getIconUrl());
		mapper.put(map, "type", getType());
		mapper.put(map, "typeLabel", getTypeLabel());
		mapper.put(map, "subTotal", getSubTotal());
		mapper.put(map, "discount", getDiscount());
		mapper.put(map, "tip", getTip());
		mapper.put(map, "gratuity", getGratuity());
		mapper.put(map, "gratuityPaid", getGratuityPaid());
		mapper.put(map, "tax", getTax());
		mapper.put(map, "paid", getPaid());
		mapper.put(map, "total", getTotal());
		mapper.put(map, "balanceDue", getBalanceDue());
		mapper.put(map, "paymentCount", getPaymentCount());
		mapper.put(map, "dateCreated", getDateCreated());
		mapper.put(map, "requested", getRequested());
		mapper.put(map, "server", getServer());
		mapper.put(map, "seatView", isSeatView());
		mapper.put(map, "courseView", isCourseView());
		mapper.put(map, "fireHold", isFireHold());
		mapper.put(map, "promptForName", isPromptForName());
		mapper.put(map, "promptForSeats", isPromptForSeats());
		mapper.put(map, "showTotalButton", isShowTotalButton());
		mapper.put(map, "quickSale", isQuickSale());
		mapper.put(map, "updated", isUpdated());
		mapper.put(map, "newOrder", isNewOrder());
		mapper.put(map, "isBumped", isBumped());
		mapper.put(map, "wasBumped", wasBumped());
		mapper.put(map, "promptForDonation", isPromptForDonation());
		mapper.put(map, "allowClose", isAllowClose());
		mapper.put(map, "closeMessage", getCloseMessage());
		mapper.put(map, "kvdId", getKvdId());
		mapper.put(map, "driver", getDriver());
		if (selections != null && !selections.isEmpty()) {
			ArrayList<Object> l = new ArrayList<Object>();
			map.put("selections", l);
			for (Selection selection : selections) {
				l.add(selection.write(mapper, full));
			}
		}
		if (discounts != null && !discounts.isEmpty()) {
			ArrayList<Object> l = new ArrayList<Object>();
			map.put("discounts", l);
			for (Discount discount : this.discounts) {
				l.add(discount.write(mapper, full));
			}
		}
		if (this.customer != null) {
			map.put("customer", this.customer.write(mapper, full));
		}
		if (getDependencies() != null && !getDependencies().isEmpty()) {
			ArrayList<String> l = new ArrayList<String>();
			map.put("dependencies", l);
			for (KitchenDisplay dependency : getDependencies()) {
				l.add(Long.toString(dependency.getId()));
			}
		}
		return map;
	}

	public boolean isFutureOrder() {
		// True only for a new order whose requested time falls on a different day from now, judged
		// in the store's time zone. An order with no requested time is never a future order.
		return getRequested() != null && isNewOrder() && !DateUtils.isSameDay(Manager.getStore().getTimeZone(), getRequested(), new Date());
	}

	public String getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTypeLabel() {
		return typeLabel;
	}

	public void setTypeLabel(String typeLabel) {
		this.typeLabel = typeLabel;
	}

	public long getSubTotal() {
		return subTotal;
	}

	public void setSubTotal(long subTotal) {
		this.subTotal = subTotal;
	}

	public long getDiscount() {
		return discount;
	}

	public void setDiscount(long discount) {
		this.discount = discount;
	}

	public long getTip() {
		return tip;
	}

	public void setTip(long tip) {
		this.tip = tip;
	}

	public long getGratuity() {
		return gratuity;
	}

	public void setGratuity(long gratuity) {
		this.gratuity = gratuity;
	}

	public long getGratuityPaid() {
		return gratuityPaid;
	}

	public void setGratuityPaid(long gratuityPaid) {
		this.gratuityPaid = gratuityPaid;
	}

	public long getTax() {
		return tax;
	}

	public void setTax(long tax) {
		this.tax = tax;
	}

	public long getPaid() {
		return paid;
	}

	public void setPaid(long paid) {
		this.paid = paid;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getBalanceDue() {
		return balanceDue;
	}

	public void setBalanceDue(long balanceDue) {
		this.balanceDue = balanceDue;
	}

	public int getPaymentCount() {
		return paymentCount;
	}

	public void setPaymentCount(int paymentCount) {
		this.paymentCount = paymentCount;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public Date getRequested() {
		return requested;
	}

	public void setRequested(Date requested) {
		this.requested = requested;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public boolean isSeatView() {
		return seatView;
	}

	public void setSeatView(boolean seatView) {
		this.seatView = seatView;
	}

	public boolean isCourseView() {
		return courseView;
	}

	public void setCourseView(boolean courseView) {
		this.courseView = courseView;
	}

	public boolean isFireHold() {
		return fireHold;
	}

	public void setFireHold(boolean fireHold) {
		this.fireHold = fireHold;
	}

	public ArrayList<Selection> getSelections() {
		return selections;
	}

	public void setSelections(ArrayList<Selection> selections) {
		this.selections = selections;
	}

	public ArrayList<Discount> getDiscounts() {
		return discounts;
	}

	public void setDiscounts(ArrayList<Discount> discounts) {
		this.discounts = discounts;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public boolean isPromptForName() {
		return promptForName;
	}

	public void setPromptForName(boolean promptForName) {
		this.promptForName = promptForName;
	}

	public boolean isPromptForSeats() {
		return promptForSeats;
	}

	public void setPromptForSeats(boolean promptForSeats) {
		this.promptForSeats = promptForSeats;
	}

	public ArrayList<User> getPromptForServer() {
		return promptForServer;
	}

	public void setPromptForServer(ArrayList<User> promptForServer) {
		this.promptForServer = promptForServer;
	}

	public boolean isShowTotalButton() {
		return showTotalButton;
	}

	public void setShowTotalButton(boolean showTotalButton) {
		this.showTotalButton = showTotalButton;
	}

	public boolean isQuickSale() {
		return quickSale;
	}

	public void setQuickSale(boolean quickSale) {
		this.quickSale = quickSale;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public boolean isNewOrder() {
		return newOrder;
	}

	public void setNewOrder(boolean newOrder) {
		this.newOrder = newOrder;
	}

	public boolean isBumped() {
		return isBumped;
	}

	public void setIsBumped(boolean isBumped) {
		this.isBumped = isBumped;
	}

	public boolean wasBumped() {
		return wasBumped;
	}

	public void setWasBumped(boolean wasBumped) {
		this.wasBumped = wasBumped;
	}

	public boolean isPromptForDonation() {
		return promptForDonation;
	}

	public void setPromptForDonation(boolean promptForDonation) {
		this.promptForDonation = promptForDonation;
	}

	public boolean isAllowClose() {
		return allowClose;
	}

	public void setAllowClose(boolean allowClose) {
		this.allowClose = allowClose;
	}

	public String getCloseMessage() {
		return closeMessage;
	}

	public void setCloseMessage(String closeMessage) {
		this.closeMessage = closeMessage;
	}

	public boolean isDirections() {
		return directions;
	}

	public void setDirections(boolean directions) {
		this.directions = directions;
	}

	public Long getKvdId() {
		return kvdId;
	}

	public void setKvdId(Long kvdId) {
		this.kvdId = kvdId;
	}

	public ArrayList<KitchenDisplay> getDependencies() {
		return dependencies;
	}

	public void setDependencies(ArrayList<KitchenDisplay> dependencies) {
		this.dependencies = dependencies;
	}

	public Long getDriver() {
		return driver;
	}

	public void setDriver(Long driver) {
		this.driver = driver;
	}
}
