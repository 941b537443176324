/*
 * Prints kitchen tickets for customer orders on ESC/POS printers and tracks which orders still
 * have held items waiting to go out. Order-change events and the periodic doTask pass remote ids
 * to checkOnHoldOrders. It asks the static isHold checks whether any enabled printer or kitchen
 * display still owes output, and records the answer in onHoldOrders; doTask then reruns the
 * printer manager for each held order. The inner AnnouncerWorker writes the actual output: it
 * opens one connection per announcer and keeps it in its fields for the item, selection and
 * property writers to use. When a print fails it falls back to backup printers and then to the
 * configured default printer.
 */
package com.valvaza.touchscreen;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.torberix.device.EpsonT88;
import com.torberix.util.DateUtils;
import com.torberix.util.EventObject;
import com.torberix.util.Formatter;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.StringUtils;
import com.valvaza.Announcer;
import com.valvaza.AnnouncerStatus;
import com.valvaza.Item;
import com.valvaza.Selection;
import com.valvaza.touchscreen.AnnouncerManager.ManagedOrder.AnnouncerOrder;
import com.valvaza.touchscreen.AnnouncerManager.ManagedOrder.AnnouncerOrder.AnnouncerItem;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

public class PrinterManager extends AnnouncerManager implements OrderManager.OrderManagerChangeListener {

	public static final String FILENAME = "printerManager.dat";
	public static final String PENDING_ORDERS_FILENAME = "printerManagerPendingOrders.dat";

	/**
	 * Remote ids of orders found on hold. Every change goes through checkOnHoldOrders under a lock
	 * on the set itself, and doTask iterates a copy taken under the same lock.
	 */
	protected final TreeSet<String> onHoldOrders = new TreeSet<String>();

	public PrinterManager(Store store, Terminal terminal) {
		super(store, terminal);

		// Turns off the inherited bumpSupport flag for this manager.
		bumpSupport = false;
	}

	/**
	 * Rechecks the hold state of the order named in an order-manager event. An event without a
	 * remote id is treated as a change to any order, so every order the order manager holds is
	 * rechecked. Other event types are ignored.
	 */
	@Override
	public void fireChange(EventObject event) {
		if (event instanceof OrderManager.OrderManagerChangeEvent) {
			String id = ((OrderManager.OrderManagerChangeEvent)event).getRemoteId();

			if (id != null)
				checkOnHoldOrders(id);
			else {
				Enumeration e = Manager.getOrderManager().getOrders();

				while (e.hasMoreElements())
					checkOnHoldOrders(((CustomerOrder)e.nextElement()).getRemoteId());
			}
		}
	}

	/**
	 * Re-evaluates one order, adds it to or drops it from onHoldOrders, and returns the new state.
	 * Whether the id is already tracked is passed as ignoreFireCourse, so a tracked order stays
	 * under evaluation after containsHold turns false. It leaves the set only when no announcer
	 * still owes output.
	 */
	public boolean checkOnHoldOrders(String remoteId) {
		boolean onHold = isHold(store, terminal, remoteId, false, onHoldOrders.contains(remoteId));

		synchronized (onHoldOrders) {
			if (onHold)
				onHoldOrders.add(remoteId);
			else
				onHoldOrders.remove(remoteId);
		}

		return onHold;
	}

	/**
	 * Decides, under the order's read lock, whether any enabled announcer still has output pending
	 * for the order. An order is skipped when it is missing, of type -9 or -8, or a future order.
	 * It is also skipped when it has no holds (unless ignoreFireCourse) or is not master (unless
	 * statusHasChanged). Printers are tried first, and kitchen displays only if no printer reports
	 * a hold; a display also needs an enabled terminal. The COURSE_VIEW param is passed on as
	 * checkHoldTimes.
	 */
	public static boolean isHold(Store store, Terminal terminal, String remoteId, boolean statusHasChanged, boolean ignoreFireCourse) {
		boolean retVal = false;
		ObjectSafe safe = Manager.getOrderManager().getOrderSafe();
		safe.lockReadLock(remoteId);

		try {
			CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);

			if (order != null && order.getType() != -9 && order.getType() != -8 && !order.isFutureOrder() && (ignoreFireCourse || order.containsHold()) && (statusHasChanged || order.isMaster())) {
				boolean courseView = Boolean.parseBoolean(store.getParam("COURSE_VIEW"));

				// try printers first
				for (com.valvaza.Printer printer : store.getPrinters()) {
					if (!printer.isDisabled() && isHold(store, terminal, printer, order, courseView)) {
						retVal = true;
						break;
					}
				}

				// if no hold status was found, try kitchen displays
				if (!retVal) {
					for (com.valvaza.KitchenDisplay display : store.getKitchenDisplays()) {
						if (!display.isDisabled() && display.getTerminal(store) != null && !display.getTerminal(store).isDisabled() && isHold(store, terminal, display, order, courseView)) {
							retVal = true;
							break;
						}
					}
				}
			}
		} finally {
			// Released in finally so that an exception from the order manager or an announcer
			// check cannot leave the read lock held.
			safe.unlockReadLock(remoteId);
		}

		return retVal;
	}

	/**
	 * Returns true when this announcer prints the order and some active selection routed to it has
	 * a larger absolute quantity than the quantity already sent to the announcer. Example: a
	 * selection of quantity 3 with 2 already announced returns true at once. With checkHoldTimes
	 * set and an announcer that ignores holds, a selection matching one of the three cases below
	 * also returns true. Everything else yields false.
	 */
	private static boolean isHold(Store store, Terminal terminal, Announcer announcer, CustomerOrder order, boolean checkHoldTimes) {
		boolean onHold = true;

		if (announcer.announce(terminal, order, true) && announcer.belongsToAnnouncer(store, order)) {
			for (com.valvaza.MainSelection selection : order.getActiveSelections()) {
				if (announcer.belongsToAnnouncer(store, selection)) {
					if (selection.getAbsoluteQuantity() > selection.getAnnouncerQuantity(announcer))
						return onHold;

					if (checkHoldTimes && announcer.isIgnoreHold()) {
						boolean allHoldsExpired = false;
						TreeSet<AnnouncerStatus> statii = announcer.getAllAnnouncerStatus(selection);

						// Three cases count: no hold and at most one status recorded; a hold with
						// no status at all; or a hold whose time, with milliseconds stripped, is
						// later than the local creation time of the last status in the set's
						// ordering.
						if (selection.getHold() == null && statii.size() <= 1)
							allHoldsExpired = true;
						else if (selection.getHold() != null && statii.isEmpty())
							allHoldsExpired = true;
						else if (selection.getHold() != null && !statii.isEmpty() && statii.last().getLocalCreated() < DateUtils.stripMillis(selection.getHold().getTime()))
							allHoldsExpired = true;

						if (allHoldsExpired)
							return onHold;
					}
				}
			}
		}

		return false;
	}

	@Override
	public void doTask() throws Exception {
		// Runs only when ANNOUNCER_DISABLE_TIMED_HOLD is not set and the store has loaded; the
		// inherited task runs first.
		if (!Boolean.parseBoolean(store.getParam("ANNOUNCER_DISABLE_TIMED_HOLD")) && store.isLoaded()) {
			super.doTask();

			TreeSet<String> copyOfOnHold = null;

			// Iterating a snapshot lets checkOnHoldOrders add and remove ids during the loop
			// without a ConcurrentModificationException. It also avoids holding the set's lock
			// while printing.
			synchronized (onHoldOrders) {
				copyOfOnHold = new TreeSet<String>(onHoldOrders);
			}

			for (String remoteId : copyOfOnHold) {
				ObjectSafe safe = Manager.getOrderManager().getOrderSafe();
				safe.lockReadLock(remoteId);

				try {
					CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);

					// Only master orders are reprinted; any other tracked order falls through to
					// the hold recheck below.
					if (order != null && order.isMaster()) {
						// The backup manager is given the order and released in finally, whether
						// or not printing succeeds.
						OrderBackupManager obm = new OrderBackupManager();

						try {
							order = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId());
							obm.setOrder(order);

							// When holds are derived from preparation times and
							// checkHoldBasedOnPrepTimes reports a need, the read lock is traded
							// for the write lock so the order can be rewritten. Between the unlock
							// and the lock, another thread may take the order.
							if (Boolean.parseBoolean(store.getParam("ANNOUNCER_SET_HOLD_BASED_ON_PREP_TIMES")) && order.checkHoldBasedOnPrepTimes(store, false)) {
								// release read lock
								safe.unlockReadLock(remoteId);
								safe.lockWriteLock(remoteId);

								try {
									// this will set holds based on prep times if needed
									CustomerOrder.writeOrder(store, terminal, (User)order.getServer(), order, obm, false, true, false);
								} finally {
									// reacquire read lock
									safe.lockReadLock(remoteId);
									// The read lock is taken again before the write lock is
									// released. This way the outer finally's unlockReadLock always
									// has a matching lock, even when writeOrder throws.
									safe.unlockWriteLock(remoteId);
								}
							}

							// this will print any pending holds for the order
							Manager.runPrinterManager(order, terminal, obm, null, false, true, false);
							Log.p("Manager.runPrinterManager finished for order: " + order.getName() + " (RemoteID: " + order.getRemoteId() + ")");
						} finally {
							obm.release();
						}
					}
				} catch (Exception e) {
					// Errors for one order are logged, so the remaining held orders are still
					// processed.
					Log.e(e);
				} finally {
					// The read lock is dropped before the recheck below because isHold takes its
					// own read lock. An order no longer on hold triggers an order-manager change
					// event for its id.
					safe.unlockReadLock(remoteId);
				}

				// this will update the hold status of the order
				if (!checkOnHoldOrders(remoteId))
					Manager.getOrderManager().fireChange(remoteId, false);
			}
		}
	}

	/**
	 * Runs a full order announcement while holding the inherited lock, so two orders are not
	 * announced through this method at once. Each call gets a fresh worker, so the connection
	 * fields are not shared between calls.
	 */
	public Hashtable<Announcer, Integer> processOrder(CustomerOrder order, OrderBackupManager originalOrder, Iterable<? extends Announcer> announcersToCheck, boolean ignoreFireCourse) {
		synchronized (lock) {
			return processOrder(order, originalOrder, announcersToCheck, new AnnouncerWorker(), ignoreFireCourse);
		}
	}

	/**
	 * Prints kitchen instructions with a fresh worker; unlike processOrder, it does not take the
	 * inherited lock.
	 */
	public Hashtable<Announcer, Integer> processKitchenInstructions(CustomerOrder order, Iterable<? extends Announcer> announcersToCheck) {
		return processKitchenInstructions(order, announcersToCheck, new AnnouncerWorker());
	}

	/**
	 * Builds the "[position-total]" label for one item among the items routed to this printer;
	 * position counts those items up to and including the given one. Example: items A, B, C, D,
	 * where B goes to another printer and the item is C. A and C give position 2, and A, C, D give
	 * total 3, so the label is "[2-3]". If the item is absent, position equals total.
	 */
	private String getItemSequence(Printer printer, Vector<AnnouncerItem> items, AnnouncerItem item) {
		boolean found = false;
		int position = 0;
		int total = 0;

		for (AnnouncerItem i : items) {
			if (printer.belongsToAnnouncer(store, i.getSelection())) {
				if (!found) {
					position++;
				}

				if (i.equals(item)) {
					found = true;
				}

				total++;
			}
		}

		return "[" + position + "-" + total + "]";
	}

	/**
	 * Header without item context, used when items are not printed one per ticket.
	 */
	protected void printHeader(com.torberix.device.Printer escPos, OutputStream out, Printer printer, boolean showPrinterName, Date orderDate, CustomerOrder order) throws Exception {
		printHeader(escPos, out, printer, showPrinterName, orderDate, order, null, null);
	}

	/**
	 * Writes the ticket header. Label printers get a single line. Other printers get the kitchen
	 * header: title, optional printer name, order name, type message, server, requested date and
	 * order type. For future orders, the close date is printed as the requested date.
	 */
	protected void printHeader(com.torberix.device.Printer escPos, OutputStream out, Printer printer, boolean showPrinterName, Date orderDate, CustomerOrder order, Vector<AnnouncerItem> items, AnnouncerItem item) throws Exception {
		String announcerLocale = store.getAnnouncerLocale();
		ResourceBundle resource = ResourceBundle.getInstance(announcerLocale);
		String msg = getOrderTypeKitchenMessage(order);
		Date requestedDate = order.getRequestedDate();

		if (order.isFutureOrder())
			requestedDate = order.getCloseDate();

		// ESC @ resets the printer, here sent twice, before the optional character set (ESC R) and
		// the leading blank lines are applied.
		escPos.escape(out, '@');
		escPos.escape(out, '@');

		if (printer.getCharSet() != null)
			escPos.escape(out, 'R', printer.getCharSet().intValue());

		if (printer.getLeadingBlankLines() > 0)
			for (int i = 0; i < printer.getLeadingBlankLines(); i++)
				escPos.writeLine(out);

		if (printer.isLabelPrinter()) {
			// order name on the left, order type and item sequence on the right
			String format = " " + CustomerOrder.getLabel(order.getType(), announcerLocale) + " " + getItemSequence(printer, items, item);

			// The order name is right-padded to fill whatever the line leaves after the type and
			// sequence text, which pushes that text to the right margin. Example: a 42-character
			// line with a 12-character suffix pads the name to 30 characters.
			String header = Formatter.rpad(order.getName(), ' ', printer.getCharsPerLine() - format.length()) + format;

			// Font 0 with print mode 128 (the ESC/POS underline bit) is used for the single label
			// line.
			escPos.escape(out, 'M', 0);
			escPos.escape(out, '!', 128);
			escPos.writeLine(out, header);
		} else {
			SimpleDateFormat sdf;
			try {
				// A date format the platform rejects falls back to the default pattern instead of
				// aborting the ticket.
				sdf = new SimpleDateFormat(Configuration.getDateFormat());
			} catch (Exception e) {
				sdf = new SimpleDateFormat();
			}

			escPos.escape(out, 'a', 1);
			escPos.escape(out, 'M', 0);
			escPos.writeLine(out, "KITCHENPRINT" + (orderDate != null ? " (" + sdf.format(orderDate) + ")" : ""));
			// The large time is printed only when an order date was given.
			if (orderDate != null && Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_PRINT_LARGE_TIME")))
				announceLargeTime(escPos, out, orderDate);
			escPos.writeLine(out);

			if (showPrinterName) {
				escPos.escape(out, '!', 32);
				escPos.writeLine(out, printer.getName());
				escPos.escape(out, '!', 0);
				escPos.writeLine(out);
			}
			
			// The order name and type message print here unless their footer params move them
			// after the items, where announce prints them instead.
			if (!Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_ORDER_NAME_IN_FOOTER"))) {
				announceOrderName(escPos, out, order);
			}

			if (!StringUtils.isEmpty(msg) && !Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_MSG_IN_FOOTER"))) {
				escPos.escape(out, '!', 16);
				escPos.escape(out, 'E', 1);
				escPos.writeLine(out, msg);
				escPos.escape(out, 'E', 0);
				escPos.writeLine(out);
			}

			escPos.escape(out, '!', 0);
			escPos.escape(out, 'E', 0);

			// Demo mode adds a banner in print mode 48, which sets both the double-height (0x10)
			// and double-width (0x20) bits tested elsewhere in this class.
			if (ValvaZa.isDemoMode()) {
				escPos.escape(out, '!', 48);
				escPos.writeLine(out, "**** "+resource.getString("DEMO").toUpperCase()+" ****");
				escPos.escape(out, '!', 0);
				escPos.writeLine(out);
			}

			escPos.escape(out, 'a', 0);
			escPos.escape(out, 'M', 0);
			escPos.escape(out, 'E', 0);
			// KITCHEN_PRINTER_PRINT_LARGE_SERVER enlarges the server and driver lines, and normal
			// mode is restored after them.
			if (Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_PRINT_LARGE_SERVER")))
				escPos.escape(out, '!', 16);
			escPos.writeLine(out, resource.getString("SERVER") + ": " + order.getServer().getFirstName());
			if (order.getDriver() != null)
				escPos.writeLine(out, resource.getString("DRIVER") + ": " + order.getDriver().getFirstName());
			if (Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_PRINT_LARGE_SERVER")))
				escPos.escape(out, '!', 0);
			escPos.escape(out, 'M', 0);
			escPos.escape(out, 'E', 0);

			// Customer info is printed only together with a requested date; both are skipped when
			// KITCHEN_PRINTER_DO_NOT_PRINT_REQUESTED_DATE is set.
			if (requestedDate != null && !Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_DO_NOT_PRINT_REQUESTED_DATE"))) {
				SimpleDateFormat sdf2;

				try {
					sdf2 = new SimpleDateFormat(Configuration.getDateFormat());
				} catch (Exception e) {
					sdf2 = new SimpleDateFormat();
				}

				escPos.writeLine(out);
				escPos.writeLine(out, resource.getString("REQUESTED") + ": " + sdf2.format(requestedDate));
				escPos.writeLine(out);

				Receipt.printCustomerInfo(escPos, out, store, order, false);

				escPos.writeLine(out);
			}

			escPos.escape(out, '!', 16);
			escPos.escape(out, 'E', 1);
			// ESC r selects the color from the order type's color param; 0 is used when none
			// applies.
			escPos.escape(out, 'r', getOrderTypeKitchenColorCode(order));
			escPos.writeLine(out, resource.getString("ORDER_TYPE") + ": " + CustomerOrder.getLabel(order.getType(), announcerLocale));
			escPos.escape(out, 'r', 0);
			escPos.escape(out, '!', 0);
			escPos.escape(out, 'E', 0);
			escPos.writeLine(out);
		}
	}

	/**
	 * Prints the given time centered, bold and in mode 48 using the configured time format,
	 * falling back to the default pattern. Bold and mode are then reset.
	 */
	protected void announceLargeTime(com.torberix.device.Printer escPos, OutputStream out, Date time) throws Exception {
		ResourceBundle.getInstance(store.getAnnouncerLocale());

		escPos.escape(out, 'a', 1);

		SimpleDateFormat sdf;
		try {
			sdf = new SimpleDateFormat(Configuration.getTimeFormat());
		} catch (Exception e) {
			sdf = new SimpleDateFormat();
		}

		escPos.escape(out, 'E', 1);
		escPos.escape(out, '!', 48);

		escPos.writeLine(out, sdf.format(time));

		escPos.escape(out, 'E', 0);
		escPos.escape(out, '!', 0);
	}
	
	/**
	 * Writes the order name block centered, double-height and bold. A pending table move from
	 * nameChangeOrders is printed first.
	 */
	protected void announceOrderName(com.torberix.device.Printer printer, OutputStream out, CustomerOrder order) throws Exception {
		ResourceBundle resource = ResourceBundle.getInstance(store.getAnnouncerLocale());
		NameChange nameChange = nameChangeOrders.get(order.getRemoteId());
		String orderName = getOrderName(resource, order);

		printer.escape(out, 'a', 1);
		printer.escape(out, '!', 16);
		printer.escape(out, 'E', 1);
		printer.writeLine(out);
		
		if (nameChange != null) {
			printer.writeLine(out, resource.getString("TABLE_MOVED_TO", new String[] {nameChange.oldName, nameChange.newName}));
		}
		
		// The area location is added only when both its name and short name are set and neither
		// already appears in the order name, so it is not printed twice.
		if (order.getAreaLocation() != null && order.getAreaLocation().getName() != null && 
				orderName.indexOf(order.getAreaLocation().getName()) == -1 && 
				order.getAreaLocation().getShortName() != null && 
				orderName.indexOf(order.getAreaLocation().getShortName()) == -1) {
			printer.writeLine(out, order.getAreaLocation().getName());
		}

		printer.writeLine(out, orderName);
	}
	
	/**
	 * Returns the order name, with the seat count appended for order type -3 unless
	 * KITCHEN_PRINTER_DO_NOT_PRINT_SEATS is set.
	 */
	private String getOrderName(ResourceBundle resource, CustomerOrder order) {
		return order.getName() + // seat count
				(order.getType() == -3 && !Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_DO_NOT_PRINT_SEATS")) ? " (" + resource.getString("SEATS") + ": " + order.getSeats() + ")" : "");
	}

	/**
	 * Maps the order type to one of the store's per-type kitchen message params; several pairs of
	 * type codes share a param. Any other type yields null, which printHeader treats as no
	 * message.
	 */
	protected String getOrderTypeKitchenMessage(CustomerOrder order) {
		String msg = null;

		switch (order.getType()) {
		case -101:
		case -2:
			msg = store.getParam("DELIVERY_KITCHEN_MSG");
			break;
		case -100:
		case -1:
			msg = store.getParam("TAKE_OUT_KITCHEN_MSG");
			break;
		case -3:
		case -105:
			msg = store.getParam("DINE_IN_KITCHEN_MSG");
			break;
		case -10:
			msg = store.getParam("DRIVE_THRU_KITCHEN_MSG");
			break;
		case -103:
		case -11:
			msg = store.getParam("CATERING_KITCHEN_MSG");
			break;
		case -104:
		case -12:
			msg = store.getParam("PICK_UP_KITCHEN_MSG");
			break;
		case -13:
			msg = store.getParam("RETAIL_KITCHEN_MSG");
			break;
		}

		return msg;
	}

	/**
	 * Uses the same type-to-param mapping as getOrderTypeKitchenMessage, but for color params. An
	 * unset, empty or non-numeric value yields color 0.
	 */
	protected int getOrderTypeKitchenColorCode(CustomerOrder order) {
		int colorCode = 0;
		String paramColorCode = null;

		switch (order.getType()) {
		case -101:
		case -2:
			paramColorCode = store.getParam("DELIVERY_KITCHEN_COLOR");
			break;
		case -100:
		case -1:
			paramColorCode = store.getParam("TAKE_OUT_KITCHEN_COLOR");
			break;
		case -3:
		case -105:
			paramColorCode = store.getParam("DINE_IN_KITCHEN_COLOR");
			break;
		case -10:
			paramColorCode = store.getParam("DRIVE_THRU_KITCHEN_COLOR");
			break;
		case -103:
		case -11:
			paramColorCode = store.getParam("CATERING_KITCHEN_COLOR");
			break;
		case -104:
		case -12:
			paramColorCode = store.getParam("PICK_UP_KITCHEN_COLOR");
			break;
		case -13:
			paramColorCode = store.getParam("RETAIL_KITCHEN_COLOR");
			break;
		}

		try {
			if (!StringUtils.isEmpty(paramColorCode))
				colorCode = Integer.parseInt(paramColorCode);
		} catch (NumberFormatException ex) {
		}

		return colorCode;
	}

	/**
	 * Reasons carried by AnnouncerException: the ticket went to the configured default printer, or
	 * that printer failed too.
	 */
	public static final int EXCEPTION_REASON_PRINTED_LOCAL = 0;
	public static final int EXCEPTION_REASON_PRINTING_FAILED = 1;

	/**
	 * Per-call printing worker. Its printer, printerClient, conn and out fields are set by
	 * announce(Printer, ...) and read by the item, selection and property writers. Those writers
	 * can therefore run only while that call has a connection open. Its public methods synchronize
	 * on the worker.
	 */
	class AnnouncerWorker extends AnnouncerManager.AnnouncerWorker {
		protected ResourceBundle resource;

		protected Printer printer;
		protected com.torberix.device.Printer printerClient;

		protected PrinterConnection conn;
		protected OutputStream out;

		protected boolean mainSelectionColor;
		protected boolean sideSelectionColor;
		protected boolean preparationColor;
		protected boolean changeColor;
		protected boolean descriptionColor;
		protected boolean recipeDescriptionColor;
		protected boolean voidColor;
		protected boolean useVoid;
		protected boolean alphabetizeItems;
		protected boolean showRecipeDescription;

		public AnnouncerWorker() {
			// Store flags are read once per worker, so a param changed during a run applies from
			// the next worker created.
			resource = ResourceBundle.getInstance(store.getAnnouncerLocale());

			printer = null;
			printerClient = null;
			conn = null;
			out = null;

			mainSelectionColor = Boolean.parseBoolean(store.getParam("MAIN_SEL_COLOR"));
			sideSelectionColor = Boolean.parseBoolean(store.getParam("SIDE_COLOR"));
			preparationColor = Boolean.parseBoolean(store.getParam("PREP_COLOR"));
			changeColor = Boolean.parseBoolean(store.getParam("CHANGE_COLOR"));
			descriptionColor = Boolean.parseBoolean(store.getParam("DESC_COLOR"));
			recipeDescriptionColor = Boolean.parseBoolean(store.getParam("RECIPE_DESC_COLOR"));
			voidColor = Boolean.parseBoolean(store.getParam("VOID_COLOR"));
			useVoid = Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_USE_VOID"));
			alphabetizeItems = Boolean.parseBoolean(store.getParam("ANNOUNCER_ALPHABETIZE_ITEMS"));
			showRecipeDescription = Boolean.parseBoolean(store.getParam("ANNOUNCER_SHOW_RECIPE_DESCRIPTION"));
		}

		/**
		 * Checks whether the order has a name change or any item that still needs printing.
		 */
		public boolean needsPrinting(ManagedOrder.AnnouncerOrder order, boolean ignoreVoids) {
			// A pending name change alone forces a ticket. Otherwise the scan stops at the first
			// item or side item that qualifies. It qualifies when its status is nonzero, it is not
			// status 3 while voids are ignored, and needsPrinting(order, item) accepts it.
			boolean needsPrinting = nameChangeOrders.containsKey(order.getOrder().getRemoteId());

			if (!needsPrinting && order.getAnnouncerItems().size() > 0) {
				Enumeration<AnnouncerItem> items = order.getAnnouncerItems().elements();

				while (items.hasMoreElements() && !needsPrinting) {
					AnnouncerItem item = items.nextElement();

					if (item.getStatus() != 0 && (!ignoreVoids || item.getStatus() != 3) && needsPrinting(order, item)) {
						needsPrinting = true;
						continue;
					}

					Enumeration<AnnouncerItem> sideItems = item.getAnnouncerItems().elements();

					while (sideItems.hasMoreElements() && !needsPrinting) {
						AnnouncerItem sideItem = sideItems.nextElement();

						if (sideItem.getStatus() != 0 && (!ignoreVoids || sideItem.getStatus() != 3) && needsPrinting(order, sideItem))
							needsPrinting = true;
					}
				}
			}

			return needsPrinting;
		}

		public boolean needsPrinting(ManagedOrder.AnnouncerOrder order, AnnouncerItem item) {
			// Rejects an item only when the announcer is set to both new-items-only and
			// changes-only and the item's status is 3 or 2.
			return !order.getAnnouncer().isNewItemsOnly() || !order.getAnnouncer().isChangesOnly() || (item.getStatus() != 3 && item.getStatus() != 2);
		}

		@Override
		public synchronized void announce(ManagedOrder order, ManagedOrder.AnnouncerOrder announcerOrder, boolean bySeat, boolean byCourse, boolean removeItems, boolean expandCombos, boolean sortByCombos, boolean sendCompleteItems, boolean showChanges) throws Exception {
			// removeItems doubles as ignoreVoids, so a ticket made only of voided items is not
			// printed when voided items are removed.
			if (needsPrinting(announcerOrder, removeItems)) {
				Printer printer = (Printer)announcerOrder.getAnnouncer();
				// For the failure announcer, the first attempt already takes the failed path and
				// prints to the configured default printer.
				boolean fireOnError = printer.getId() == -1L; // this is a failure announcer

				try {
					announce(printer, null, order, announcerOrder, bySeat, byCourse, removeItems, expandCombos, sortByCombos, sendCompleteItems, showChanges, fireOnError);
					// Statuses are recorded only after a print returns without an exception.
					markAnnounced(announcerOrder);
				} catch (Exception ex) {
					// On failure, each enabled backup is tried in order, with the primary passed
					// in so the ticket explains the redirect; the first success ends the search.
					boolean fire = true;

					Enumeration backupPrinters = printer.getBackupPrinters();

					while (backupPrinters.hasMoreElements()) {
						Printer backup = (Printer)backupPrinters.nextElement();

						if (!backup.isDisabled()) {
							try {
								announce(backup, printer, order, announcerOrder, bySeat, byCourse, removeItems, expandCombos, sortByCombos, sendCompleteItems, showChanges, false);
								markAnnounced(announcerOrder);
								fire = false;
								break;
							} catch (Exception e) {
								Log.e(e);
							}
						}
					}

					// When no backup works, the ticket goes to the configured default printer with
					// a failure notice and the items are marked announced. The caller then gets
					// EXCEPTION_REASON_PRINTED_LOCAL, or EXCEPTION_REASON_PRINTING_FAILED if that
					// printer fails too.
					if (fire) {
						Log.e(ex);

						try {
							announce(printer, null, order, announcerOrder, bySeat, byCourse, removeItems, expandCombos, sortByCombos, sendCompleteItems, showChanges, true);
							markAnnounced(announcerOrder);
						} catch (Exception e) {
							Log.e(e);
							throw new AnnouncerException(EXCEPTION_REASON_PRINTING_FAILED);
						}

						throw new AnnouncerException(EXCEPTION_REASON_PRINTED_LOCAL);
					}
				}
			}
		}

		/**
		 * Collects the statuses created for every item of the announcer order and publishes them
		 * in one store-manager event. Nothing is fired when no new status was made.
		 */
		private TreeSet<AnnouncerStatus> markAnnounced(ManagedOrder.AnnouncerOrder announcerOrder) {
			TreeSet<AnnouncerStatus> statii = new TreeSet<AnnouncerStatus>();

			for (AnnouncerItem item : announcerOrder.getAnnouncerItems())
				statii.addAll(markAnnounced((Printer)announcerOrder.getAnnouncer(), item));

			if (!statii.isEmpty())
				Manager.getStoreManager().fireEvent(statii);

			return statii;
		}

		/**
		 * Marks the item's selection, recursively its child items, and every equivalent selection
		 * still found in the order by remote id.
		 */
		private TreeSet<AnnouncerStatus> markAnnounced(Printer printer, AnnouncerItem item) {
			TreeSet<AnnouncerStatus> statii = new TreeSet<AnnouncerStatus>();

			statii.addAll(markAnnounced(printer, item.getSelection()));

			for (AnnouncerItem i : item.getAnnouncerItems())
				statii.addAll(markAnnounced(printer, i));

			// also mark the equivalent referenced selections
			for (String remoteId : item.getEquivalentRemoteIds()) {
				Selection s = item.getSelection().getOrder().getSelection(remoteId, true);

				if (s != null)
					statii.addAll(markAnnounced(printer, s));
			}

			return statii;
		}

		private TreeSet<AnnouncerStatus> markAnnounced(Printer printer, Selection selection) {
			return markAnnounced(printer, selection, false);
		}

		/**
		 * Adds a status with the full absolute quantity only when forced, when none exists, or
		 * when the latest status's quantity differs, so reprinting an unchanged selection adds
		 * nothing. Example: latest status quantity 2, selection now 3, so a status for 3 is added.
		 * A status is returned only if printer.add accepts it.
		 */
		private TreeSet<AnnouncerStatus> markAnnounced(Printer printer, Selection selection, boolean forcePrint) {
			TreeSet<AnnouncerStatus> statii = new TreeSet<AnnouncerStatus>();
			AnnouncerStatus lastStatus = printer.getLatestAnnouncerStatus(selection, 0);

			if (forcePrint || lastStatus == null || lastStatus.getQuantity() != selection.getAbsoluteQuantity()) {
				AnnouncerStatus status = new AnnouncerStatus(store.getBatchId(), printer, selection.getRemoteId(), 1, 0, selection.getAbsoluteQuantity(), 0);

				if (printer.add(status, false))
					statii.add(status);
			}

			return statii;
		}

		protected synchronized void announce(Printer printer, Printer primaryPrinter, ManagedOrder order, ManagedOrder.AnnouncerOrder announcerOrder, boolean bySeat, boolean byCourse, boolean removeItems, boolean expandCombos, boolean sortByCombos, boolean sendCompleteItems, boolean showChanges, boolean failed) throws Exception {
			CustomerOrder customer = order.getOrder();
			boolean groupByUrl = Boolean.parseBoolean(store.getParam("KITCHEN_PRINTERS_GROUP_BY_URL"));
			// PRINT_ORDER_RECEIPT makes this printer print the full customer receipt instead of a
			// kitchen ticket.
			boolean isReceipt = Boolean.parseBoolean(printer.getParam("PRINT_ORDER_RECEIPT"));

			try {
				this.printer = printer;

				conn = new PrinterConnection();

				// The failed path ignores the announcer's own address and uses the configured
				// default printer. The failure notice is skipped for the failure announcer itself.
				if (failed) {
					conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());

					out = conn.getOutputStream();
					printerClient = conn.getPrinter();

					// first print a message
					if (isReceipt) {
						Receipt.print(printerClient, out, store, customer, false, true, null, true, false, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines(), false);
					} else {
						printerClient.escape(out, '@');
						printerClient.escape(out, '@');

						if (printer.getCharSet() != null)
							printerClient.escape(out, 'R', printer.getCharSet().intValue());

						printerClient.escape(out, 'a', 1);
						printerClient.escape(out, 'M', 0);

						if (printer.getId() != -1L) {
							String[] args = {printer.getName()};
							printerClient.writeLine(out, resource.getString("KITCHEN_PRINTER_FAILURE_LINE_1", args));
							printerClient.writeLine(out, resource.getString("KITCHEN_PRINTER_FAILURE_LINE_2", args));
							printerClient.writeLine(out);
						}
					}
				} else {
					conn.connect(printer.getConnType(), printer.getConnURL());

					out = conn.getOutputStream();
					printerClient = conn.getPrinter();

					if (isReceipt) {
						Receipt.print(printerClient, out, store, customer, false, true, null, true, false, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines(), false);
					} else if (primaryPrinter != null) {
						// Only on a backup printer does a notice naming the backup and the primary
						// precede the ticket.
						printerClient.escape(out, '@');
						printerClient.escape(out, '@');

						if (printer.getCharSet() != null)
							printerClient.escape(out, 'R', printer.getCharSet().intValue());

						printerClient.escape(out, 'a', 1);

						String[] primaryPrinterArgs = {primaryPrinter.getName()};
						String[] errors = {
								resource.getString("BACKUP_PRINTER_LINE_1"),
								resource.getString("BACKUP_PRINTER_LINE_2", new String[] {printer.getName()}),
								resource.getString("BACKUP_PRINTER_LINE_3", primaryPrinterArgs),
								resource.getString("BACKUP_PRINTER_LINE_4", primaryPrinterArgs),
						};

						printerClient.escape(out, 'M', 0);

						for (String error : errors)
							printerClient.writeLine(out, error);
						printerClient.writeLine(out);
					}
				}

				if (!isReceipt) {
					// Individually announced printers print a header per item instead. With
					// grouping by URL, only the order's first announcer prints the header, and
					// each announcer's printer name is written separately below.
					if (!printer.isAnnounceIndividually() && (!groupByUrl || order.isFirstAnnouncer(printer)))
						printHeader(printerClient, out, printer, !groupByUrl, new Date(), customer);

					if (groupByUrl) {
						printerClient.writeLine(out);
						printerClient.escape(out, 'a', 0);
						printerClient.escape(out, '!', 32);
						printerClient.writeLine(out, printer.getName());
						printerClient.escape(out, '!', 0);
						printerClient.writeLine(out);
					}

					// Recipe-group grouping takes precedence. Otherwise the course and seat flags
					// pick the layout, and with neither set the items print in list order.
					if (announcerOrder.getAnnouncer().getGroupBy() == Announcer.GROUP_BY_RECIPE_GROUP || announcerOrder.getAnnouncer().getGroupBy() == Announcer.GROUP_BY_RECIPE_GROUP_GROUP) {
						processAnnouncerItemsByRecipeGroup(order, announcerOrder, announcerOrder.getAnnouncerItems(), (short)0, bySeat, byCourse, removeItems, expandCombos, sortByCombos, sendCompleteItems, showChanges);
					} else {
						if (bySeat && byCourse)
							processAnnouncerItemsByCourseAndSeat(order, announcerOrder, announcerOrder.getAnnouncerItems(), (short)0, bySeat, byCourse, removeItems, expandCombos, sortByCombos, sendCompleteItems, showChanges);
						else if (byCourse)
							processAnnouncerItemsByCourse(order, announcerOrder, announcerOrder.getAnnouncerItems(), (short)0, bySeat, byCourse, removeItems, expandCombos, sortByCombos, sendCompleteItems, showChanges);
						else if (bySeat)
							processAnnouncerItemsBySeat(order, announcerOrder, announcerOrder.getAnnouncerItems(), (short)0, bySeat, byCourse, removeItems, expandCombos, sortByCombos, sendCompleteItems, showChanges);
						else
							announce(order, announcerOrder, announcerOrder.getAnnouncerItems(), (short)0, bySeat, byCourse, removeItems, expandCombos, sortByCombos, sendCompleteItems, showChanges);
					}

					if (order.getOrder().getDiscountCount() > 0 && printer.isShowDiscounts())
						for (com.valvaza.CustomerOrderDiscount discount : order.getOrder().getDiscounts())
							printerClient.writeLine(out, discount.toString());

					// Notes which dependent announcers also received items. On a backup, the
					// primary's dependents are used, so the notes match the original routing.
					for (Announcer announcer : primaryPrinter == null ? printer.getDependentAnnouncers() : primaryPrinter.getDependentAnnouncers()) {
						AnnouncerOrder ao = order.get(announcer);

						if (ao != null && needsPrinting(ao, removeItems)) {
							int printerMode = printer.getChangesPrintMode();
							String[] args = {announcer.getName()};

							printerClient.writeLine(out);
							printerClient.escape(out, 'a', 1);
							printerClient.escape(out, 'M', 0);
							printerClient.escape(out, '!', printerMode);
							printerClient.escape(out, 'E', 1);
							printerClient.escape(out, 'r', 1);
							printerClient.writeLine(out, resource.getString("ITEMS_SENT_TO_X", args));
						}
					}

					if (Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_ORDER_NAME_IN_FOOTER"))) {
						announceOrderName(printerClient, out, customer);
					}

					// With grouping by URL, only the last announcer prints the type-message
					// footer.
					if (!printer.isLabelPrinter() && Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_MSG_IN_FOOTER")) && (!groupByUrl || order.isLastAnnouncer(printer))) {
						String msg = getOrderTypeKitchenMessage(customer);
						if (!StringUtils.isEmpty(msg)) {
							printerClient.escape(out, 'a', 1);
							printerClient.escape(out, 'M', 0);
							printerClient.escape(out, '!', 16);
							printerClient.escape(out, 'E', 1);
							printerClient.writeLine(out);
						    printerClient.writeLine(out, msg);
						}
					}

					if (Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_PRINT_LARGE_TIME_IN_FOOTER"))) {
						printerClient.writeLine(out);
						announceLargeTime(printerClient, out, new Date());
					}
				}
			} finally {
				// conn is set whenever this try was entered, so the ticket is finished and the
				// connection closed on both success and failure. Clearing conn makes the next call
				// start from a new connection.
				if (conn != null) {
					try {
						if (!isReceipt) {
							// Label printers with trailing blank lines of -1 advance to the next
							// label start. Others feed the configured lines with ESC d and then
							// call paperFeed, and with grouping by URL only the last announcer
							// does so.
							if (printer.isLabelPrinter() && printer.getTrailingBlankLines() == -1) {
								if (printerClient instanceof EpsonT88)
									((EpsonT88)printerClient).paperFeedToNextStartingPosition(out);
							} else // with grouping by URL, only the last announcer feeds and cuts the paper
								if (!groupByUrl || order.isLastAnnouncer(printer)) {
									printerClient.writeLine(out);
									printerClient.escape(out, 'd', printer.getTrailingBlankLines());
									printerClient.paperFeed(out);
								}
						}

						// KITCHEN_PRINTER_ANNUNCIATORS triggers the Epson annunciator after each
						// ticket.
						if (Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_ANNUNCIATORS"))) {
							if (printerClient instanceof EpsonT88)
								((EpsonT88)printerClient).activateAnnunciator(out);
						}
					} catch (Exception ex) {
						// errors while finishing the ticket are ignored
					} finally {
						conn.close();
						conn = null;
					}
				}
			}
		}

		/**
		 * Returns the number of lines printed for the given items.
		 */
		@Override
		public synchronized short announce(ManagedOrder order, ManagedOrder.AnnouncerOrder announcerOrder, Vector<AnnouncerItem> items, short lineCount, boolean bySeat, boolean byCourse, boolean removeItems, boolean expandCombos, boolean sortByCombos, boolean sendCompleteItems, boolean showChanges) throws Exception {
			// Delegates without a fired message.
			return announce(order, announcerOrder, null, items, lineCount, bySeat, byCourse, removeItems, expandCombos, sortByCombos, sendCompleteItems, showChanges);
		}

		/**
		 * Returns the number of lines printed for the given items; lineCount is the line number to start from.
		 */
		@Override
		public synchronized short announce(ManagedOrder order, AnnouncerOrder announcerOrder, String firedMessage, Vector<AnnouncerItem> items, short lineCount, boolean bySeat, boolean byCourse, boolean removeItems, boolean expandCombos, boolean sortByCombos, boolean sendCompleteItems, boolean showChanges) throws Exception {
			// print the items one by one, alphabetized if configured
			Enumeration<AnnouncerItem> completeItems = (alphabetizeItems ? AnnouncerManager.alphabetizeItems(items) : items).elements();
			// The count starts at 0 and covers only lines written here: the fired banner, course
			// or seat headers, one line per printed selection, combo children through recursion,
			// and a trailing blank line. lineCount only offsets the numbers passed on. Example: a
			// fired banner, one course header and two plain items give 4, plus 1 for the blank
			// line after the banner, returning 5.
			boolean printedFired = false;
			short referenceLineCount = 0;
			int lastSeat = -1;
			int lastCourse = -1;

			while (completeItems.hasMoreElements()) {
				AnnouncerItem item = completeItems.nextElement();
				AnnouncerItem parent = item.getParent();
				// The parent's quantity lets a combo child show its quantity per combo. Example: a
				// child with quantity 4 under a combo of quantity 2 prints as 2.
				int totalComboQty = parent == null ? 0 : parent.getQuantity();

				// Individually announced printers start each item with its own header, and the
				// seat and course trackers reset so the headers repeat on every ticket.
				if (printer.isAnnounceIndividually()) {
					printHeader(printerClient, out, printer, true, new Date(), announcerOrder.getOrder(), items, item);
					lastSeat = -1;
					lastCourse = -1;
				}

				// Equivalent to needsPrinting(announcerOrder, item). Skipped items still get the
				// individual paper cut below.
				if (!announcerOrder.getAnnouncer().isNewItemsOnly() || !announcerOrder.getAnnouncer().isChangesOnly() || needsPrinting(announcerOrder, item)) {
					if (!printedFired && firedMessage != null && firedMessage.length() > 0) {
						// first print a totally separate line if this is a fire setup
						printerClient.escape(out, '!', 0);
						printerClient.escape(out, 'r', 0);
						printerClient.escape(out, 'E', 0);
						printerClient.escape(out, 'a', 1);
						printerClient.writeLine(out, "****** " + firedMessage + " ******");
						referenceLineCount++;

						printedFired = true;
					}

					// label printers get no course or seat headers
					if (!printer.isLabelPrinter() && item.getParent() == null) {
						// Course and seat headers apply only to top-level items, so combo children
						// are never split from their combo. Course wins when both flags are set,
						// and a header is written each time the value differs from the previous
						// item.
						if (byCourse) {
							if (item.getSelection().getCourse() != lastCourse) {
								// Print the Course First.
								lastCourse = item.getSelection().getCourse();
								printerClient.escape(out, '!', 0);
								printerClient.escape(out, 'r', 0);
								printerClient.escape(out, 'E', 0);
								printerClient.escape(out, 'a', 1);
								// The fire note appears on hold-ignoring printers when the course
								// is not held.
								printerClient.writeLine(out, "****** " + resource.getString("COURSE") + ": " + lastCourse + ((printer.isIgnoreHold() && !announcerOrder.getOrder().isHold(lastCourse)) ? " (" + resource.getString("KITCHEN_INSTR_FIRE") + ")" : "") + " ******");
								referenceLineCount++;
							}
						} else if (bySeat && item.getSelection().getSeat() != lastSeat) {
							// Print the Seat First.
							lastSeat = item.getSelection().getSeat();
							printerClient.escape(out, '!', 0);
							printerClient.escape(out, 'r', 0);
							printerClient.escape(out, 'E', 0);
							printerClient.escape(out, 'a', 1);
							printerClient.writeLine(out, "****** " + resource.getString("SEAT") + ": " + lastSeat + " ******");
							referenceLineCount++;
						}
					}

					// the quantity to be printed for this item, usually the absolute quantity unless it is a combo item
					int itemQuantity = item.getQuantity();

					// now print the item
					if (item.getSelection() instanceof ComboSelection) {
						// An expanded combo prints its own line, then its children and a row of
						// asterisks. A collapsed combo prints only its children, and for a
						// quantity-only change that is not a void, its children get status 1
						// first.
						if (expandCombos) {
							announceSelection(item.getSelection(), announcerOrder, item, itemQuantity, (short)(lineCount + referenceLineCount), bySeat, byCourse, removeItems);
							referenceLineCount++;
						} else if (item.isQuantityChangeOnly() && item.getStatus() != 3) {
							// the combo is not expanded, so update the status of its items
							AnnouncerManager.setStatus(item.getAnnouncerItems(), 1);
						}

						referenceLineCount += announce(order, announcerOrder, item.getAnnouncerItems(), (short)(lineCount + referenceLineCount), bySeat, byCourse, removeItems, expandCombos, sortByCombos, sendCompleteItems, showChanges);

						if (expandCombos) {
							// separator line across the full width
							int charsPerLine = setSelectionFontProperties(item.getSelection(), item);
							printerClient.writeLine(out, Formatter.rpad("", '*', charsPerLine));
						}
					} else {
						// show the quantity per combo rather than the total
						if (parent != null && expandCombos && !sortByCombos)
							itemQuantity = item.getQuantity() / totalComboQty;

						announceSelection(item.getSelection(), announcerOrder, item, itemQuantity, (short)(lineCount + referenceLineCount), bySeat, byCourse, removeItems);
						referenceLineCount++;
					}
				}

				// individual printing? (paper cut and return now, so it's fresh for the next header, if there are additional items)
				if (printer.isAnnounceIndividually() && completeItems.hasMoreElements())
					if (printer.isLabelPrinter() && printer.getTrailingBlankLines() == -1) {
						if (printerClient instanceof EpsonT88)
							((EpsonT88)printerClient).paperFeedToNextStartingPosition(out);
					} else {
						// Between individually printed items each ticket is finished here; the
						// last one is left to the outer finally.
						printerClient.writeLine(out);
						printerClient.escape(out, 'd', printer.getTrailingBlankLines());
						printerClient.paperFeed(out);
					}
			}

			// The fired banner is followed by a blank line unless each item already had its own
			// ticket.
			if (printedFired && !printer.isAnnounceIndividually()) {
				printerClient.writeLine(out);
				referenceLineCount++;
			}

			return referenceLineCount;
		}

		/**
		 * Sets alignment, font, print mode, bold and color for a selection line and returns the
		 * number of characters that fit. Items with status 1, 2 or 3 use the printer's changes
		 * mode and bold; others print plain. Double width halves the width, as does double height
		 * on an Epson printer whose isCharSet936 or isCharSet950 is true. Example: 42 characters
		 * with mode 0x20 give 21. Voided items take the void color, others the main or side color.
		 */
		private int setSelectionFontProperties(Selection selection, AnnouncerItem item) throws Exception {
			int printerMode = printer.getChangesPrintMode();
			int charsPerLine = printer.getCharsPerLine();
			boolean useColor = selection instanceof com.valvaza.MainSelection ? mainSelectionColor : selection instanceof com.valvaza.SideSelection ? sideSelectionColor : false;

			printerClient.escape(out, 'a', 0);
			printerClient.escape(out, 'M', 0);

			if (item.getStatus() == 3 || item.getStatus() == 1 || item.getStatus() == 2) {
				boolean doubleWide = (printerMode & 0x20) > 0;
				boolean doubleHeight = (printerMode & 0x10) > 0;

				printerClient.escape(out, '!', printerMode);
				printerClient.escape(out, 'E', 1);

				if (doubleWide)
					charsPerLine = charsPerLine / 2;
				else if (doubleHeight && printerClient instanceof EpsonT88 && (((EpsonT88)printerClient).isCharSet936() || ((EpsonT88)printerClient).isCharSet950()))
					charsPerLine = charsPerLine / 2;
			} else {
				printerClient.escape(out, '!', 0);
				printerClient.escape(out, 'E', 0);
			}

			if (item.getStatus() == 3)
				printerClient.escape(out, 'r', voidColor ? 1 : 0);
			else
				printerClient.escape(out, 'r', useColor ? 1 : 0);

			return charsPerLine;
		}

		protected boolean announceSelection(Selection selection, AnnouncerOrder announcerOrder, AnnouncerItem item, int qty, short currentLineCount, boolean bySeat, boolean byCourse, boolean removeItems) throws Exception {
			boolean printed = false;

			// voided items are skipped when removeItems is set
			if (item.getStatus() != 3 || !removeItems) {
				boolean changesOnly = announcerOrder.getAnnouncer().isChangesOnly();
				boolean isComboSelection = selection instanceof ComboSelection;
				boolean printSeatPrefix = Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_PRINT_ITEM_SEAT_PREFIX"));
				StringBuilder text = new StringBuilder();
				// Builds the quantity prefix. A status 3 item starts with the VOID label when
				// useVoid is set, with nothing on changes-only announcers, or with "X", followed
				// by "-quantity-". Other items get a leading "+" on non-label changes-only
				// announcers. With the seat prefix param, "S" and the seat replace the quantity,
				// and the quantity is added only when it is not 1. Examples: "X-2-", "+1-",
				// "S4-3-".
				String qtyStr = item.getStatus() == 3 ? (useVoid ? resource.getString("VOID").toUpperCase() : changesOnly ? "" : "X") + "-" + (printSeatPrefix ? "S" + selection.getSeat() + (Math.abs(qty) == 1 ? "" : "-" + Math.abs(qty)) : Integer.valueOf(Math.abs(qty))) + "-" : (changesOnly && !printer.isLabelPrinter() ? "+" : "") + (printSeatPrefix ? "S" + selection.getSeat() + (Math.abs(qty) == 1 ? "" : "-" + Math.abs(qty)) : Integer.valueOf(Math.abs(qty))) + "-";
				int charsPerLine;
				boolean isMainSelection = selection instanceof com.valvaza.MainSelection;
				Item menuItem;

				// Scale items with multiplier 10000 get the multiplier text appended to the
				// prefix.
				if (isMainSelection && ((com.valvaza.MainSelection)selection).usesScale(store) && ((com.valvaza.MainSelection)selection).getMultiplier() == 10000)
					qtyStr += Selection.getMultiplierToString(((com.valvaza.MainSelection)selection).getMultiplier(), true) + " ";

				charsPerLine = setSelectionFontProperties(selection, item);

				StringBuilder temp = new StringBuilder();
				// A combo name is centered between asterisks across the width left after the
				// prefix. Other names print plain, with the seat number appended when grouping by
				// both seat and course without a seat prefix.
				temp.append(isComboSelection ? Formatter.center(" " + selection.getAnnouncerNameIncludingMultiplierAndPrefix() + " ", '*', charsPerLine - qtyStr.length()) : selection.getAnnouncerNameIncludingMultiplierAndPrefix());
				if (!isComboSelection && bySeat && byCourse && !printSeatPrefix)
					temp.append(" (#" + selection.getSeat() + ")");
				text.append(temp);

				printerClient.writeLine(out, qtyStr + text.toString());

				// Items whose menu entry prompts for a price get the charged amount printed,
				// centered, below them.
				if (isMainSelection && selection.getRecipe() != null && selection.getMenuId() != -1L) {
					Menu menu = (Menu)store.getMenu(selection.getMenuId());

					menuItem = menu == null ? null : menu.getMainItem(selection.getRecipe());

					if (menuItem != null && menuItem.promptForPrice())
						printerClient.writeLine(out, Formatter.center("*** " + resource.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(selection.getCharge()) + " ***", ' ', charsPerLine));
				}

				announceSelectionProperties(selection, announcerOrder, currentLineCount, (short)0);

				printed = true;
			}

			return printed;
		}

		/**
		 * Prints the lines under a selection: weigh-only flag, complimentary note, recipe and
		 * selection descriptions, preparations, changed ingredients and, for main selections, each
		 * active side with its own details. Indents are shorter in double-width mode, where fewer
		 * characters fit. Each line sets its own color before printing.
		 */
		protected void announceSelectionProperties(Selection selection, AnnouncerOrder announcerOrder, short currentLineCount, short startIndex) throws Exception {
			int printerMode = printer.getChangesPrintMode();
			boolean doubleWide = (printerMode & 0x20) > 0;

			// Label printers switch to font 1 with bold off for the detail lines.
			if (printer.isLabelPrinter()) {
				printerClient.escape(out, 'M', 1);
				printerClient.escape(out, 'E', 0);
			}

			if (selection instanceof com.valvaza.MainSelection && ((com.valvaza.MainSelection)selection).isWeighOnly(store)) {
				printerClient.escape(out, 'r', 1);

				printerClient.writeLine(out, (doubleWide ? "   " : "     ") + "*** " + resource.getString("WEIGH_ONLY"));
			}

			if (selection.isComplimentary()) {
				if (printer.isShowComps())
					printerClient.writeLine(out, (doubleWide ? "   " : "     ") + selection.getComplimentaryName() + " (-" + Formatter.formatAmount(selection.getComplimentaryAmount()) + ")");
			}

			if (showRecipeDescription && selection.getRecipe() != null) {
				if (selection.getRecipe().getDescription() != null && selection.getRecipe().getDescription().length() > 0) {
					printerClient.escape(out, 'r', recipeDescriptionColor ? 1 : 0);

					printerClient.writeLine(out, (doubleWide ? "   " : "     ") + selection.getRecipe().getDescription());
				}
			}

			if (selection.getDescription() != null && selection.getDescription().length() > 0) {
				printerClient.escape(out, 'r', descriptionColor ? 1 : 0);

				printerClient.writeLine(out, (doubleWide ? "   " : "     ") + "*" + selection.getDescription());
			}

			if (printer.isLabelPrinter()) {
				// Need to flatten this list and split them into multiple lines at the margin, so labels succeed.
				StringBuilder combinedStr = new StringBuilder();
				for (com.valvaza.Preparation p : selection.getPreparations()) {
					// Label does not show prefix notes.
					if (!p.isPrefix()) {
						// names over 57 characters: print the first 57, the rest joins the combined line
						if (p.getAnnouncerName().length() > 57) {
							printerClient.escape(out, 'r', preparationColor ? 1 : 0);
							printerClient.writeLine(out, p.getAnnouncerName().substring(0, 57));
							if (combinedStr.length() > 0) {
								combinedStr.append(", ");
							}
							combinedStr.append(p.getAnnouncerName().substring(57));
						} else {
							// otherwise print the combined line first when it would grow over 57 characters
							if (combinedStr.length() > 0) {
								combinedStr.append(", ");
							}
							// Example: with "Rare" collected, adding ", " makes 6, and a
							// 56-character name would reach 62. "Rare, " is printed with its
							// separator, and the long name starts the next line.
							if (combinedStr.length() + p.getAnnouncerName().length() > 57) {
								printerClient.escape(out, 'r', preparationColor ? 1 : 0);
								printerClient.writeLine(out, combinedStr.toString());
								combinedStr.setLength(0);
							}
							combinedStr.append(p.getAnnouncerName());
						}
					}
				}

				// Prints whatever remains after the last preparation.
				if (combinedStr.length() > 0) {
					printerClient.escape(out, 'r', preparationColor ? 1 : 0);
					printerClient.writeLine(out, combinedStr.toString());
				}
			} else {
				// Non-label printers get one indented line per non-prefix preparation.
				for (com.valvaza.Preparation p : selection.getPreparations()) {
					if (!p.isPrefix()) {
						printerClient.escape(out, 'r', preparationColor ? 1 : 0);
						printerClient.writeLine(out, (doubleWide ? "   " : "     ") + p.getAnnouncerName());
					}
				}
			}

			for (com.valvaza.Ingredient ingredient : selection.getChangedIngredients()) {
				// Change type 0 is skipped, so only changed ingredients print.
				if (selection.getChangeType(ingredient) != 0) {
					printerClient.escape(out, 'r', changeColor ? 1 : 0);
					printerClient.writeLine(out, (doubleWide ? "   " : "     ") + AnnouncerManager.toString(store, selection, (Ingredient)ingredient, (Recipe)selection.getRecipe(ingredient)));
				}
			}

			if (selection instanceof com.valvaza.MainSelection) {
				// KITCHEN_PRINTER_CHECK_SIDE_RECIPE is read at the first side only. When it is
				// set, sides not routed to this announcer are left off.
				Boolean checkSideRecipe = null;

				for (com.valvaza.MainSelection.Side side : ((com.valvaza.MainSelection)selection).getActiveSides()) {
					SideSelection ss = (SideSelection)side.getSelection();

					if (checkSideRecipe == null)
						checkSideRecipe = Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_CHECK_SIDE_RECIPE"));

					if (checkSideRecipe && !announcerOrder.getAnnouncer().belongsToAnnouncer(store, ss))
						continue;

					printerClient.escape(out, 'r', sideSelectionColor ? 1 : 0);

					// Side lines are indented one step deeper than the main item and show the
					// quantity only when it is not 1.
					printerClient.writeLine(out, (doubleWide ? "    " : "      ") + (ss.getQuantity() == 1 ? "" : ss.getQuantity() + "-") + ss.getAnnouncerNameIncludingPrefix());

					if (ss.getDescription() != null && ss.getDescription().length() > 0) {
						printerClient.escape(out, 'r', descriptionColor ? 1 : 0);

						printerClient.writeLine(out, (doubleWide ? "     " : "        ") + "*" + ss.getDescription());
					}

					for (com.valvaza.Preparation p : ss.getPreparations()) {
						if (!p.isPrefix()) {
							printerClient.escape(out, 'r', preparationColor ? 1 : 0);

							printerClient.writeLine(out, (doubleWide ? "     " : "        ") + p.getAnnouncerName());
						}
					}

					for (com.valvaza.Ingredient ingredient : ss.getChangedIngredients()) {
						if (ss.getChangeType(ingredient) != 0) {
							printerClient.escape(out, 'r', changeColor ? 1 : 0);
							printerClient.writeLine(out, (doubleWide ? "     " : "        ") + AnnouncerManager.toString(store, ss, (Ingredient)ingredient, (Recipe)ss.getRecipe(ingredient)));
						}
					}
				}
			}
		}

		/**
		 * Prints kitchen instructions with the same fallback as item tickets: the primary, then
		 * each enabled backup, then the configured default printer, after which the original
		 * exception is rethrown. No statuses are recorded here.
		 */
		@Override
		public synchronized void announce(Announcer announcer, Vector<KitchenInstruction> kitchenInstructions, CustomerOrder order) throws Exception {
			Printer printer = (Printer)announcer;

			try {
				announce(printer, null, kitchenInstructions, order, false);
			} catch (Exception ex) {
				boolean fire = true;

				Enumeration backupPrinters = printer.getBackupPrinters();

				while (backupPrinters.hasMoreElements()) {
					Printer backup = (Printer)backupPrinters.nextElement();

					if (!backup.isDisabled()) {
						try {
							announce(backup, printer, kitchenInstructions, order, false);
							fire = false;
							break;
						} catch (Exception e) {
							// try the next backup printer
						}
					}
				}

				if (fire) {
					// If the default printer also fails, its exception propagates instead of the
					// original one.
					announce(printer, null, kitchenInstructions, order, true);
					throw ex;
				}
			}
		}

		/**
		 * Opens the connection and writes any failure or backup notice, then the header with the
		 * printer name. Next come the instructions listing this printer (or its primary, on a
		 * backup) between two centered banners, then the optional order-name footer. Unlike the
		 * item ticket, the failure notice is printed for every printer.
		 */
		protected void announce(Printer printer, Printer primaryPrinter, Vector<KitchenInstruction> kitchenInstructions, CustomerOrder order, boolean failed) throws Exception {
			int printerMode = printer.getChangesPrintMode();
			boolean doubleWide = (printerMode & 0x20) > 0;
			boolean doubleHeight = (printerMode & 0x10) > 0;

			try {
				this.printer = printer;

				conn = new PrinterConnection();

				if (failed) {
					conn.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());

					out = conn.getOutputStream();
					printerClient = conn.getPrinter();

					// print the failure message
					printerClient.escape(out, '@');
					printerClient.escape(out, '@');

					if (printer.getCharSet() != null)
						printerClient.escape(out, 'R', printer.getCharSet().intValue());

					printerClient.escape(out, 'a', 1);
					printerClient.escape(out, 'M', 0);

					String[] args = {printer.getName()};
					printerClient.writeLine(out, resource.getString("KITCHEN_PRINTER_FAILURE_LINE_1", args));
					printerClient.writeLine(out, resource.getString("KITCHEN_PRINTER_FAILURE_LINE_2", args));
					printerClient.writeLine(out);
				} else {
					conn.connect(printer.getConnType(), printer.getConnURL());

					out = conn.getOutputStream();
					printerClient = conn.getPrinter();

					if (primaryPrinter != null) {
						printerClient.escape(out, '@');
						printerClient.escape(out, '@');

						if (printer.getCharSet() != null)
							printerClient.escape(out, 'R', printer.getCharSet().intValue());

						printerClient.escape(out, 'a', 1);

						String[] primaryPrinterArgs = {primaryPrinter.getName()};
						String[] errors = {
								resource.getString("BACKUP_PRINTER_LINE_1"),
								resource.getString("BACKUP_PRINTER_LINE_2", new String[] {printer.getName()}),
								resource.getString("BACKUP_PRINTER_LINE_3", primaryPrinterArgs),
								resource.getString("BACKUP_PRINTER_LINE_4", primaryPrinterArgs),
						};

						printerClient.escape(out, 'M', 0);

						for (String error : errors)
							printerClient.writeLine(out, error);
						printerClient.writeLine(out);
					}
				}

				printHeader(printerClient, out, printer, true, new Date(), order);

				printerClient.escape(out, '!', printer.getChangesPrintMode());
				printerClient.escape(out, 'a', 1);
				printerClient.escape(out, 'E', 1);

				// The banner width is halved in the same double-width and Epson double-height
				// cases as in setSelectionFontProperties.
				printerClient.writeLine(out, Formatter.center(" " + resource.getString("KITCHEN_INSTRUCTIONS") + " ", '*', doubleWide ? printer.getCharsPerLine() / 2 : doubleHeight && printerClient instanceof EpsonT88 && (((EpsonT88)printerClient).isCharSet936() || ((EpsonT88)printerClient).isCharSet950()) ? printer.getCharsPerLine() / 2 : printer.getCharsPerLine()));

				Enumeration<KitchenInstruction> e = kitchenInstructions.elements();

				while (e.hasMoreElements()) {
					KitchenInstruction instr = e.nextElement();

					// On a backup, the instructions addressed to the primary printer are printed.
					if (instr.contains(primaryPrinter == null ? printer : primaryPrinter)) {
						printerClient.escape(out, 'E', instr.isBold() ? 1 : 0);

						printerClient.writeLine(out, instr.getInstruction());
					}
				}

				printerClient.escape(out, 'E', 1);

				printerClient.writeLine(out, Formatter.center(" " + resource.getString("KITCHEN_INSTRUCTIONS") + " ", '*', doubleWide ? printer.getCharsPerLine() / 2 : doubleHeight && printerClient instanceof EpsonT88 && (((EpsonT88)printerClient).isCharSet936() || ((EpsonT88)printerClient).isCharSet950()) ? printer.getCharsPerLine() / 2 : printer.getCharsPerLine()));

				printerClient.escape(out, 'E', 0);

				// print the order name in big letters at the bottom
				if (Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_ORDER_NAME_IN_FOOTER"))) {
					printerClient.escape(out, 'a', 1);
					printerClient.escape(out, '!', 16);
					printerClient.escape(out, 'E', 1);
					printerClient.writeLine(out);
					printerClient.writeLine(out, getOrderName(resource, order));
				}
			} finally {
				// Only IOException is swallowed while finishing here; other exceptions propagate
				// after the connection is closed.
				if (conn != null) {
					try {
						printerClient.writeLine(out);
						printerClient.escape(out, 'd', printer.getTrailingBlankLines());
						printerClient.paperFeed(out);

						if (Boolean.parseBoolean(store.getParam("KITCHEN_PRINTER_ANNUNCIATORS"))) {
							if (printerClient instanceof EpsonT88)
								((EpsonT88)printerClient).activateAnnunciator(out);
						}
					} catch (IOException e) {
						// write errors while finishing the ticket are ignored
					} finally {
						conn.close();
						conn = null;
					}
				}
			}
		}

		/**
		 * Releases courses on hold-ignoring announcers: every course not held is released, and
		 * those in fireCourses get a fire instruction unless
		 * KITCHEN_INSTRUCTIONS_DO_NOT_FIRE_COURSES excludes them. Example: courses {1,2,3} with 3
		 * held, fireCourses [1,2] and course 1 excluded. Courses 1 and 2 are released, and only
		 * course 2 gets an instruction.
		 */
		@Override
		public void announce(Announcer announcer, TreeSet<Integer> allCourses, ArrayList<Integer> fireCourses, CustomerOrder order) throws Exception {
			// only announcers that ignore holds care about individual courses
			if (announcer.isIgnoreHold()) {
				Vector<Announcer> announcers = new Vector<Announcer>();
				Vector<KitchenInstruction> instructions = new Vector<KitchenInstruction>();
				TreeSet<Integer> coursesToAnnounce = new TreeSet<Integer>();
				String instrParams = store.getParam("KITCHEN_INSTRUCTIONS_DO_NOT_FIRE_COURSES");
				// The param is a comma-separated list of course numbers; an entry Integer.parseInt
				// rejects throws NumberFormatException and stops the announcement.
				final ArrayList<String> params = instrParams == null ? null : StringUtils.split(instrParams, ",");
				final TreeSet<Integer> excludedCourses = new TreeSet<Integer>(); // do not add "fire course" kitchen instructions for these courses

				if (params != null) {
					for (String param : params) {
						excludedCourses.add(Integer.parseInt(param));
					}
				}

				// The single-entry list makes each fire instruction target only this announcer.
				announcers.add(announcer);

				// for each relevant course, add an instruction
				for (Integer course : allCourses) {
					if (!order.isHold(course)) {
						if (fireCourses.contains(course) && !excludedCourses.contains(course)) {
							String[] courseArg = {Integer.toString(course) };

							instructions.add(new KitchenInstruction(resource.getString("KITCHEN_INSTR_FIRE_COURSE_X", courseArg), announcers, false));
						}

						coursesToAnnounce.add(course);
					}
				}

				// Main selections of released courses are marked with forcePrint, so a status is
				// added even when the quantity is unchanged. All the new statuses are published in
				// one event.
				if (!coursesToAnnounce.isEmpty()) {
					// if we have kitchen instruction(s), print them
					if (!instructions.isEmpty())
						announce(announcer, instructions, order);

					// mark the selections of the released courses as sent by this announcer
					TreeSet<AnnouncerStatus> statii = new TreeSet<AnnouncerStatus>();

					for (com.valvaza.MainSelection ms : order.getActiveSelections())
						if (coursesToAnnounce.contains(ms.getCourse()))
							statii.addAll(markAnnounced((Printer)announcer, ms, true));

					if (!statii.isEmpty())
						Manager.getStoreManager().fireEvent(statii);
				}
			}
		}
	}
}
