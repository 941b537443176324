/*
 * Handles touchscreen order requests: merging two orders, moving an order to an area location or a
 * floating position, several kinds of printing, cash payments, auto-processed card payments,
 * closing, reprinting the last order and printing a single payment. Most handlers take the order
 * manager's order lock and then the order safe's per-order write lock keyed by remote id, and
 * release them in finally blocks in reverse order. Several handlers require that the requested
 * order is the one currently checked out in the order manager, and answer with an error Status if
 * it is not. The checked-out order is mirrored into the order backup manager, and responses
 * usually wrap an Order built from both. Many paths turn failures into an error Status carrying
 * the exception message instead of throwing.
 */
package com.valvaza.touchscreen.rest.internal.ui;

import com.torberix.db.Mappable;
import com.torberix.db.MappableBoolean;
import com.torberix.db.MappableMap;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.host.PaymentCardData;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.layout.AreaLocation;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.Area;
import com.valvaza.touchscreen.CashDrawer;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.Payment;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.ui.NewPaymentInfo;
import com.valvaza.touchscreen.ui.Order;
import com.valvaza.touchscreen.ui.OrderPrint;
import com.valvaza.touchscreen.ui.PaymentPrint;
import com.valvaza.touchscreen.ui.SplitOrderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Utility methods to assist with REST endpoints dealing with orders
 */
public class OrderRest extends CustomerOrderRest {

    // View-mode constants for orders.
    public static final int REGULAR_VIEW = 0;
    public static final int GROUP_VIEW = 1;
    public static final int ELAPSED_VIEW = 2;
    public static final int COURSE_VIEW = 3;
	
	/**
	 * Works only on the checked-out order. It first saves pending edits through writeOrder, then
	 * fires activity 35 and asks the order manager to merge the two orders by remote id, passing
	 * the forcing user taken from the request. The merged order becomes both the checked-out and
	 * the backup order and is pushed to the customer display. Any exception becomes an error
	 * Status, and the order lock is released in every case.
	 */
	private static UIResponseEventMessage mergeOrder(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String mergeRemoteId) throws Exception{
		UIResponseEventMessage responseEvent;
		// The order lock guards the single checked-out order held by the order manager and must be
		// held before that order is read or replaced.
		Manager.getOrderManager().getOrderLock().lock();
		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				if (order.getRemoteId().equals(orderRemoteId)) {
					// write order changes
					Status status = new Status();
					CustomerOrder checkoutOrder;
					// writeOrder reports failure through status rather than by throwing, so the
					// merge is skipped and that status is returned unchanged when it fails.
					checkoutOrder = writeOrder(message, store, terminal, orderRemoteId, status);
					if (status.isSuccess()) {
						Manager.fireActivity(new ActivityEvent(35, checkoutOrder));
						// The value returned by setOrder, not the merged order passed in, is kept
						// and used from here on.
						checkoutOrder = Manager.getOrderManager().setOrder(Manager.getOrderManager().mergeOrders(Manager.getUser(), terminal, message.getForcedByUser(store), checkoutOrder.getRemoteId(), mergeRemoteId));
						// The backup copy is replaced as well, so the Order built below from the
						// backup manager matches the merged order.
						Manager.getOrderBackupManager().setOrder(checkoutOrder);
						Display.displayLineItems(store, terminal, checkoutOrder);
						responseEvent = Application.generateResponseMessage(message, new Order(store, checkoutOrder, Manager.getOrderBackupManager()));
					} else {
						responseEvent = Application.generateResponseMessage(message, status);
					}
					
				}
				else responseEvent = Application.generateResponseMessage(message, new Status(true, 0,"A different order is currently checked out. Checkin order before moving on to the next."));
			}
			else responseEvent = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling mergeOrder."));
		}
		catch (Exception e) { responseEvent = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage())); }
		finally { Manager.getOrderManager().getOrderLock().unlock(); }
		
		return responseEvent;
	}
	
	/**
	 * Moves an order to a fixed area location without requiring it to be checked out. Under the
	 * order lock and the order's write lock, it loads the order by remote id and installs it as
	 * the checked-out order so canHandleOrder and writeOrder can work on it. It then clears that
	 * state again. On success the reply is the refreshed order list, not the moved order.
	 */
	private static UIResponseEventMessage moveOrder(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String areaId, String locationId) throws Exception{
		UIResponseEventMessage responseEvent;
		Manager.getOrderManager().getOrderLock().lock();
		try {
			ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
			// Lock order is the order lock first and then the per-order write lock. Both finally
			// blocks release them in reverse.
			orderSafe.lockWriteLock(orderRemoteId);
			try {
				CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
				Status status = new Status();
				// Installing the loaded order replaces whatever was checked out. The finally block
				// below resets it to null on every path.
				order = Manager.getOrderManager().setOrder(order);
				if (Manager.getOrderManager().canHandleOrder(message, Manager.getUser(), (Area) terminal.getArea(), order, status)) {
					// Long.parseLong throws NumberFormatException on a null or non-numeric id. The
					// inner catch turns that into an error Status.
					Area area = (Area) store.getArea(Long.parseLong(areaId));
					// If no location matches the id, the order keeps its current location and
					// floating position, and only the area is changed.
					AreaLocation areaLocation = store.getAreaLocation(Long.parseLong(locationId));
					Manager.getOrderBackupManager().setOrder(order);
					if (areaLocation != null) {
						// The name follows the location only while it still equals the old
						// location's name. For example, an order named "Table 4" at location
						// "Table 4" moved to "Table 7" becomes "Table 7", while an order named
						// "Smith" keeps its name.
						if (order.getAreaLocation() != null && order.getName().equals(order.getAreaLocation().getName())) {
							order.setName(areaLocation.getName());
						}
						order.setAreaLocation(areaLocation);
						// A fixed location and a floating position are not kept together, so the
						// coordinates are cleared when a location is set.
						order.setFloatingLocationX(null);
						order.setFloatingLocationY(null);
					}
					order.setArea(area);
					Manager.runPrinterManager(null);
					CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true);
					Manager.getOrderBackupManager().setOrder(null);
					Manager.getOrderManager().setOrder(null);
					// Both managers were just cleared, so the order list is built with no order
					// checked out.
					responseEvent = orderList(message, store, false, null, false, false, false);
				} else {
					responseEvent = Application.generateResponseMessage(message, status);
				}
				
			} catch (Exception e) {
				responseEvent = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
			}
			finally {
				// Repeats the clearing so that a refusal or an exception also leaves no
				// checked-out or backup order before the write lock is released.
				Manager.getOrderBackupManager().setOrder(null);
				Manager.getOrderManager().setOrder(null);
				orderSafe.unlockWriteLock(orderRemoteId);
			}
		}
		finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
		return responseEvent;
	}
	
	/**
	 * Floating-position variant of the move. It follows the same locking, permission check, write
	 * and cleanup as the location variant, but it places the order at explicit coordinates and
	 * never renames it.
	 */
	private static UIResponseEventMessage moveOrder(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String areaId, String floatingX, String floatingY) throws Exception {
		UIResponseEventMessage responseEvent;
		Manager.getOrderManager().getOrderLock().lock();
		try {
			ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
			orderSafe.lockWriteLock(orderRemoteId);
			try {
				CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
				Status status = new Status();
				order = Manager.getOrderManager().setOrder(order);
				if (Manager.getOrderManager().canHandleOrder(message, Manager.getUser(), (Area) terminal.getArea(), order, status)) {
					Area area = (Area) store.getArea(Long.parseLong(areaId));
					Manager.getOrderBackupManager().setOrder(order);
					// Setting a floating position drops any fixed location.
					order.setAreaLocation(null);
					// Integer.valueOf throws NumberFormatException for a null or non-numeric
					// coordinate. The catch below turns that into an error Status.
					order.setFloatingLocationX(Integer.valueOf(floatingX));
					order.setFloatingLocationY(Integer.valueOf(floatingY));
					order.setArea(area);
					Manager.runPrinterManager(null);
					CustomerOrder.writeOrder(store, terminal, Manager.getUser(), order, Manager.getOrderBackupManager(), false, true, true);
					Manager.getOrderBackupManager().setOrder(null);
					Manager.getOrderManager().setOrder(null);
					responseEvent = orderList(message, store, false, null, false, false, false);
				} else {
					responseEvent = Application.generateResponseMessage(message, status);
				}
				
			} catch (Exception e) {
				responseEvent = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
			}
			finally {
				Manager.getOrderBackupManager().setOrder(null);
				Manager.getOrderManager().setOrder(null);
				orderSafe.unlockWriteLock(orderRemoteId);
			}
		}
		finally {
			Manager.getOrderManager().getOrderLock().unlock();
		}
		return responseEvent;
	}
	
	/**
	 * Prints an order in one of two ways. If the requested order is the checked-out one, it prints
	 * that order under the order lock and passes the backup manager. Otherwise it prints by remote
	 * id under the order's write lock. The reply carries an Order only when printing succeeded
	 * with an empty message; otherwise it carries just the status.
	 */
	private static UIResponseEventMessage printOrder(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, boolean directions) throws Exception {
		UIResponseEventMessage responseEvent = null;
		boolean doOnOrderLocked = false;
		// The remote id is read before any lock is taken, so the match is checked again after
		// locking.
		String checkedOutRemoteId = Manager.getOrderManager().getOrderRemoteId();
		Status status = new Status();
		
		if (message.getMappable() instanceof OrderPrint) {
			// An OrderPrint body overrides the directions argument.
			directions = ((OrderPrint)message.getMappable()).isDirections();
		}
		
		if (checkedOutRemoteId != null && checkedOutRemoteId.equals(orderRemoteId)) {
			Manager.getOrderManager().getOrderLock().lock();
		
			try {
				CustomerOrder order = Manager.getOrderManager().getOrder();
				// If the checked-out order changed between reading its id and taking the lock,
				// control falls through to the remote-id path instead. Exceptions in this branch
				// are not caught here and propagate to the caller.
				if (order != null && order.getRemoteId().equals(orderRemoteId)) {
					status = printOrderHelper(message, store, terminal, null, directions);
					
					if (status.isSuccess()) {
						// A successful status that still carries a message is returned on its own,
						// without the order, through the final return.
						if (status.getMessage() == null || status.getMessage().isEmpty()) {
							responseEvent = Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()), status);
						}
					}
				}
				else {
					doOnOrderLocked = true;
				}
			}
			finally {
				Manager.getOrderManager().getOrderLock().unlock();
			}
		}
		else {
			doOnOrderLocked = true;
		}
		
		if (doOnOrderLocked) {
			ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
			orderSafe.lockWriteLock(orderRemoteId);
			try {
				CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
				if (order != null) {
					status = printOrderHelper(message, store, terminal, orderRemoteId, directions);
					
					if (status.isSuccess()) {
						if (status.getMessage() == null || status.getMessage().isEmpty()) {
							// The backup manager is null here because this order is not the
							// checked-out one.
							responseEvent = Application.generateResponseMessage(message, new Order(store, order, null), status);
						}
					}
				}
				else {
					status = new Status(true, 0, "Order not found.");
				}
			}
			catch (Exception e) {
				status = new Status(true, 0, e.getMessage());
			}
			finally {
				orderSafe.unlockWriteLock(orderRemoteId);
			}
		}
		
		return (responseEvent != null? responseEvent : Application.generateResponseMessage(message, status));
	}
	
	/**
	 * Gathers print options from the request body and calls the matching CustomerOrder.print
	 * overload. A null remote id prints the checked-out order; a non-null id prints that order by
	 * id. The returned status is the print result.
	 */
	private static Status printOrderHelper(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, boolean directions) throws Exception {
		Status status = new Status();
		boolean payments = false;
		
		// The "payments" entry must be a String. Boolean.parseBoolean enables payments only for
		// "true" in any letter case, so a missing entry leaves it off.
		if (message.getMappable() instanceof MappableMap && Boolean.parseBoolean((String)(((MappableMap)message.getMappable()).getMap().get("payments")))) {
			payments = true;
		}	
		
		// Printer Settings
	    String printerConnectionType = null;
	    String printerUrl = null;
		// An OrderPrint body overrides both directions and payments and supplies the printer
		// connection type and URL. A SplitOrderInfo body supplies only the printer settings.
		if (message.getMappable() instanceof OrderPrint) {
			OrderPrint mappable = ((OrderPrint)message.getMappable());
			directions = mappable.isDirections();
			payments = mappable.isPayments();
			printerConnectionType = mappable.getPrinterConnType();
			printerUrl = mappable.getPrinterUrl();
		}
		else if(message.getMappable() instanceof SplitOrderInfo) {
			SplitOrderInfo mappable = ((SplitOrderInfo)message.getMappable());
			printerConnectionType = mappable.getPrinterConnType();
			printerUrl = mappable.getPrinterUrl();
		}
		
		if (status.isSuccess()) {
			if (orderRemoteId == null) {
				status = CustomerOrder.print(message, store, terminal, Manager.getUser(), directions, payments, null, getOrderDetailView(message, store), printerConnectionType, printerUrl);
			}
			else {
				status = CustomerOrder.print(message, store, terminal, Manager.getUser(), orderRemoteId, payments, true, true, directions, null, getOrderDetailView(message, store), printerConnectionType, printerUrl);
			}
		}
		
		return status;
	}
	
	/**
	 * Prints an order from the archive by its numeric id. getArchivedOrder reports a failed lookup
	 * through status, which is then returned. Only OrderPrint bodies are printed; any other body
	 * gets an "Invalid request." error.
	 */
	private static UIResponseEventMessage printArchivedOrder(UIRequestEventMessage message, Store store, Terminal terminal, String archivedOrderId) throws Exception {
		CustomerOrder archivedOrder = null;
		UIResponseEventMessage responseEventMessage = null;
		Status status = new Status();
		
		// A non-numeric id throws NumberFormatException, which is not caught in this method.
		archivedOrder = getArchivedOrder(store, Long.parseLong(archivedOrderId), status);
		
		if(archivedOrder != null) {
			try {
				if (message.getMappable() instanceof OrderPrint) {
					OrderPrint mappable = ((OrderPrint)message.getMappable());
					archivedOrder.print(message, store, terminal, Manager.getUser(), mappable.isPayments(), true, true, mappable.isDirections(), null, getOrderDetailView(message, store), mappable.getPrinterConnType(), mappable.getPrinterUrl(), status);
					responseEventMessage = Application.generateResponseMessage(message, status);
				}
				else {
					responseEventMessage = Application.generateResponseMessage(message, Application.generateErrorStatus("Invalid request."));
				}
			}
			finally {
				// The archived order is released after printing and also after an invalid request.
				archivedOrder.release();
			}		
		}
		return (responseEventMessage != null? responseEventMessage : Application.generateResponseMessage(message, status));
	}
	
	/**
	 * Reads a sorted, duplicate-free set of integers from the body's "splitGuide" list. For
	 * example, ["3","1","3"] gives {1,3}. Returns null when the body is not a map or has no such
	 * list.
	 */
	private static TreeSet<Integer> getSplitGuide(UIRequestEventMessage message, Store store, Status status) throws Exception {
		TreeSet<Integer> splitGuide = null;
		// The list is read when PRINT_SPLIT_GUIDE is not "true" or when the request already
		// carries a split guide. Only when the store wants a guide and none was sent does the
		// method set a prompt on status instead.
		if (!Boolean.parseBoolean(store.getParam("PRINT_SPLIT_GUIDE")) || (message.getMappable() instanceof MappableMap && ((MappableMap)message.getMappable()).getMap().get("splitGuide") != null)) {
			if (message.getMappable() instanceof MappableMap) {
				MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(store, store, store);
				Map<String, Object> map = ((MappableMap)message.getMappable()).getMap();
				if (map.get("splitGuide") != null) {
					splitGuide = new TreeSet<Integer>();
					// Each element is cast to String and parsed. A non-numeric entry throws
					// NumberFormatException, and a non-String entry fails the cast.
					for(String splitGuideItem : (List<String>)map.get("splitGuide")) { splitGuide.add(Integer.parseInt(splitGuideItem)); }
				}
			}
		}
		else {
			ResourceBundle resources = ValvaZa.getResourceBundle();
			Map<String, Object> properties = new HashMap<String, Object>();
			Application.generatePromptFor("promptForSplitGuide", "true", status);
			status.setMessage(resources.getString("SPLIT_GUIDE"));
		}
		return splitGuide;
	}
	
	/**
	 * Returns the order detail view sent with the request, or 0 (REGULAR_VIEW) by default. The
	 * print and close calls in this class pass its result through.
	 */
	public static int getOrderDetailView(UIRequestEventMessage message, Store store) throws Exception { 
			int orderDetailView = 0;
			// GET requests and bodies that are not maps always get the default, even if a value
			// was sent.
			if (message.isGet() || !(message.getMappable() instanceof MappableMap)) {
				return orderDetailView;
			}
			
			Map<String, Object> map = ((MappableMap)message.getMappable()).getMap();
			MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(store, store, store);
			Integer orderDetailViewInteger = mappingFactoryAdapter.getInteger(map, "orderDetailView");
			if (orderDetailViewInteger != null) orderDetailView = orderDetailViewInteger;
			
			return orderDetailView;
	}
	
	/**
	 * Prints the checked-out order split by seat numbers. It first saves pending edits through
	 * writeOrder, and a failed write returns that status without printing. Only an OrderPrint body
	 * is accepted. The reply wraps the order re-read from the order manager after printing, along
	 * with the print status.
	 */
	private static UIResponseEventMessage printBySeats(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId) throws Exception{
		UIResponseEventMessage responseEvent;
		Manager.getOrderManager().getOrderLock().lock();
		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				if (order.getRemoteId().equals(orderRemoteId)) {
					// write order changes
					Status status = new Status();
					writeOrder(message, store, terminal, orderRemoteId, status);
					if (status.isSuccess()) {
						try {
							if (message.getMappable() instanceof OrderPrint) {
								OrderPrint mappable = (OrderPrint)message.getMappable();
								ArrayList<Integer> seats = new ArrayList<Integer>();
								if (mappable.getSeats() != null) {
									for(Object seatNumber : mappable.getSeats()) {
										// Each seat entry is converted through toString and
										// parsed, so ["2", 5] gives [2, 5]. A non-numeric entry
										// throws NumberFormatException and becomes an error Status
										// below. With no seats in the body, an empty list is
										// passed.
										seats.add(Integer.parseInt(seatNumber.toString()));
									}
								}
								Status printStatus = CustomerOrder.printBySeats(message, store, Manager.getTerminal(), Manager.getUser(), Manager.getOrderBackupManager(), getOrderDetailView(message, store), seats, mappable.getPrinterConnType(), mappable.getPrinterUrl());
								// The order is fetched again from the order manager rather than
								// reusing the reference from before printing.
								CustomerOrder modifiedOrder = Manager.getOrderManager().getOrder();
								responseEvent = Application.generateResponseMessage(message, new Order(store, modifiedOrder, Manager.getOrderBackupManager()), printStatus);
							}
							else {
								responseEvent = Application.generateResponseMessage(message, Application.generateErrorStatus("Invalid request."));
							}
						} catch (Exception e) {
							responseEvent = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
						}
					} else {
						responseEvent = Application.generateResponseMessage(message, status);
					}
					
				}
				else responseEvent = Application.generateResponseMessage(message, new Status(true, 0,"A different order is currently checked out. Checkin order before moving on to the next."));
			}
			else responseEvent = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling printBySeats."));
		}
		finally { Manager.getOrderManager().getOrderLock().unlock(); }
		
		return responseEvent;
	}

    /**
     * Takes a cash payment for the full amount due on an order. A cash drawer is chosen first: the
     * one named by id, else the only drawer cashed in on this terminal, else one the store returns
     * when it allows cash handling. Everything runs inside the store's cash in/out lock, with the
     * order lock and then the order's write lock taken inside it. If the refusal asks for a
     * drawer, the reply is a prompt listing the cashed-in drawers.
     */
    private static UIResponseEventMessage payCash(final UIRequestEventMessage message, final Store store, final Terminal t, final String orderRemoteId, final String cashDrawerId) throws Exception {
        UIResponseEventMessage response = null;
        final ResourceBundle r = ValvaZa.getResourceBundle();
        final User u = Manager.getUser();
        CashDrawer cd = cashDrawerId == null ? null : (CashDrawer) store.getCashDrawer(Long.parseLong(cashDrawerId));
        final Status status;
        synchronized (store.getCashInOutLock()) {
            if (cd == null) {
                final Vector<com.valvaza.CashDrawer> activeCashDrawers = store.getCashedInCashDrawers(t);
                // With zero or several cashed-in drawers, none is picked here.
                if (activeCashDrawers.size() == 1) {
                    cd = (CashDrawer) activeCashDrawers.firstElement();
                }
            }
            if (cd == null) {
                // no drawer chosen yet: the store may pick one for this terminal
                status = store.allowCashHandlingOnTerminal(message, u, t);
                if (status.isSuccess() && status.getStatus() instanceof CashDrawer) {
                    cd = (CashDrawer) status.getStatus();
                }
            } else {
                status = store.allowCashHandling(message, u, t, cd);
            }
            // A refused cash handling check skips payment entirely and falls to the prompt or
            // error replies further below.
            if (status.isSuccess()) {
                Manager.getOrderManager().getOrderLock().lock();
                Payment p = null;
                CustomerOrder order = null;
                try {
                    final ObjectSafe os = Manager.getOrderManager().getOrderSafe();
                    os.lockWriteLock(orderRemoteId);
                    try {
                        try {
                            order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
                            try {
                                if (order != null) {
                                    final long gratuitySuggested = order == null ? 0 : order.getGratuitySuggested();
                                    final long tip = order == null ? 0 : order.getGratuity();
                                    final long surcharge = order == null ? 0 : order.getBalanceDue();
                                    // Example: balance due 2000, suggested gratuity 300, gratuity
                                    // already 100 gives total 2200. The payment call then gets
                                    // 2000 in the argument named surcharge, 200 as the gratuity
                                    // difference and 2200 as the total.
                                    final long total = order == null ? 0 : order.getBalanceDue() + gratuitySuggested - tip;
                                    order = Manager.getOrderManager().setOrder(order);
                                    Manager.getOrderBackupManager().setOrder(order);
                                    // With a total of zero or less, no payment is created. The
                                    // order is still returned, and the close step below runs if
                                    // nothing is due.
                                    if (total > 0) {
                                        p = Payment.populateCashPayment(message, store, t, cd, u, order, surcharge, gratuitySuggested - tip, total, status);
                                        // A payment that would pass the drawer's cash limit is
                                        // released and dropped, and the limit status is returned
                                        // by the else branch below.
                                        if (p != null && CashDrawer.isCashLimitReached(store, p, false, status)) {
                                            p.release();
                                            p = null;
                                        } else if (p != null && p.getChange() > 0) {
                                            // Activity 24 is fired only when change is due back to
                                            // the customer.
                                            Manager.fireActivity(new ActivityEvent(24, p));
                                        }
                                        if (p != null) {
                                            final CustomerOrder writtenOrder = Payment.writePayment(p, true);
                                            // A payment that could not be written is dropped and
                                            // reported, and the order is left as it was.
                                            if (writtenOrder == null) {
                                                status.setError(true);
                                                status.setMessage(r.getString("PAYMENT_ERROR"));
                                                p = null;
                                                response = Application.generateResponseMessage(message, new Mappable[]{status});
                                            } else {
                                                order = Manager.getOrderManager().setOrder(writtenOrder);
                                                // The payment is re-read from the written order, so
                                                // the display and the receipt use the stored copy.
                                                p = (Payment) order.getPayment(p.getRemoteId());
                                                Manager.getOrderBackupManager().setOrder(order);
                                            }
                                        } else {
                                            response = Application.generateResponseMessage(message, new Mappable[]{status});
                                        }
                                    }
                                    if (response == null) {
                                        response = Application.generateResponseMessage(message, new Order(store, order, Manager.getOrderBackupManager()));
                                    }
                                } else {
                                    response = Application.generateResponseMessage(message, new Status(true, 0, "Order not found."));
                                }
                            } catch (final Exception e) {
                                response = Application.generateResponseMessage(message, new Status(true, 0, e.getMessage()));
                            }
                        } catch (final Exception ex) {
                            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
                        }
                    } finally {
                        os.unlockWriteLock(orderRemoteId);
                    }

                    // This runs after the order's write lock is released but while the order lock
                    // is still held. It uses the order as last set in the managers.
                    if (order != null) {
                        PaymentPrint pp = null;
                        if (p != null) {
                            Display.displayPayment(store, p);
                            pp = new PaymentPrint(store, t, p, true);
                        }
                        // Only a balance of exactly zero triggers closing. If closing fails, its
                        // status replaces the order reply.
                        if (order != null && order.getBalanceDue() == 0) {
                            if (!CustomerOrder.processCloseOrder(message, store, t, u, Manager.getOrderBackupManager(), getOrderDetailView(message, store), status)) {
                                response = Application.generateResponseMessage(message, status);
                            }
                        }
                        // The receipt is appended to whichever reply was built, including an error
                        // reply from a failed close.
                        if (pp != null) {
                            response.getMappables().add(pp);
                        }
                        // The order stays checked out only for the duration of this payment.
                        Manager.getOrderManager().setOrder(null);
                    }
                } finally {
                    Manager.getOrderManager().getOrderLock().unlock();
                }
            } else if (status.getMessage() != null && status.getMessage().equals(r.getString("CASH_PAYMENT_USE_CASH_DRAWER"))) {
                if (store.getCashedInCashDrawersNoLock(t).size() > 0) {
                    final MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);
                    final ArrayList<Mappable> cashDrawers = new ArrayList<>();
                    for (final com.valvaza.CashDrawer cd2 : store.getCashedInCashDrawersNoLock(t)) {
                        cashDrawers.add(cd2.write(mfa, false));
                    }
                    response = Application.generateResponseMessage(message, Application.generatePromptFor("promptForCashDrawer", cashDrawers));
                } else {
                    response = Application.generateResponseMessage(message, status);
                }
            } else {
                response = Application.generateResponseMessage(message, status);
            }
        }
        return response;
    }

    /**
     * Turns swiped or keyed card data into a credit payment for the checked-out order, then hands
     * it to PaymentRest.process. It runs only when the body is PaymentCardData,
     * PAYMENT_CREDIT_AUTO_PROCESS is "true", type 2 or 8 is supported and the terminal does not
     * handle type 2 itself. If any of these guards fails, the untouched status is returned.
     * Pending edits are saved first, and a failed write returns its status.
     */
    private static UIResponseEventMessage payCreditAutoProcess(final UIRequestEventMessage message, final Store store, final Terminal t, final String orderRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        final ResourceBundle r = ValvaZa.getResourceBundle();
        Manager.getUser();
        final Status status = new Status();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            final CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    if (message.getMappable() instanceof PaymentCardData && Boolean.parseBoolean(Configuration.getParam("PAYMENT_CREDIT_AUTO_PROCESS"))) {
                        if (store.isPaymentTypeSupported(2) || store.isPaymentTypeSupported(8)) {
                            if (!t.isSupportedByPaymentTerminal(store, 2)) {
                                // Proceeds when money is due, or when a tab can still be opened on
                                // an order with no payments yet.
                                if (order.getBalanceDue() > 0 || (order.getPaymentCount() == 0 && store.isPaymentTypeSupported(10) && Configuration.getBooleanParam("PAYMENT_CREDIT_AUTO_PROCESS_PROMPT_TAB_CLOSE"))) {
                                    final CustomerOrder postedOrder = writeOrder(message, store, t, orderRemoteId, status);
                                    if (status.isSuccess()) {

                                        long amount = postedOrder.getBalanceDue();
                                        long surcharge = Payment.calculateSurcharge(store, amount);
                                        long tip = postedOrder.getGratuitySuggested();
                                        long gratuity = postedOrder.getGratuity();
                                        // Type 2 is preferred whenever the store supports it.
                                        int paymentType = store.isPaymentTypeSupported(2) ? 2 : 8;

                                        // Tab handling applies only on non-kiosk terminals when
                                        // the order has no payments, type 10 is supported and
                                        // PAYMENT_CREDIT_AUTO_PROCESS_PROMPT_TAB_CLOSE is set.
                                        if (postedOrder.getPaymentCount() == 0 && store.isPaymentTypeSupported(10) && Configuration.getBooleanParam("PAYMENT_CREDIT_AUTO_PROCESS_PROMPT_TAB_CLOSE") && !t.isKiosk()) {
                                            if (postedOrder.getBalanceDue() > 0) {
                                                // The tab-or-close choice is read from a second body
                                                // entry, which must be a map holding "tabClose".
                                                if (message.getMappables() != null && message.getMappables().size() == 2 && message.getMappables().get(1) instanceof MappableMap && ((MappableMap) message.getMappables().get(1)).getMap().get("tabClose") != null) {
                                                    // Only the value "tab" switches to an authorization
                                                    // for CREDIT_AUTH_ONLY_AMOUNT as type 10 with no tip
                                                    // or gratuity. Any other value charges the balance.
                                                    if (((String) ((MappableMap) message.getMappables().get(1)).getMap().get("tabClose")).equals("tab")) {
                                                        amount = Long.parseLong(store.getParam("CREDIT_AUTH_ONLY_AMOUNT"));
                                                        surcharge = Payment.calculateSurcharge(store, amount);
                                                        tip = 0;
                                                        gratuity = 0;
                                                        paymentType = 10;
                                                    }
                                                } else {
                                                    // When no choice was sent, a prompt is placed on
                                                    // status, and the payment below runs only if status
                                                    // still reports success.
                                                    Application.generatePromptFor("promptForTabClose", "tabClose", status);
                                                }
                                            } else {
                                                // With nothing due, the authorization-only path is
                                                // taken without asking.
                                                amount = Long.parseLong(store.getParam("CREDIT_AUTH_ONLY_AMOUNT"));
                                                surcharge = Payment.calculateSurcharge(store, amount);
                                                tip = 0;
                                                gratuity = 0;
                                                paymentType = 10;
                                            }
                                        }
                                        if (status.isSuccess()) {
                                            final PaymentCardData pcd = (PaymentCardData) message.getMappable();
                                            final NewPaymentInfo npi = new NewPaymentInfo();
                                            npi.setSubTotal(amount);
                                            npi.setSurcharge(surcharge);
                                            // Example: suggested 300 and gratuity 100 give g =
                                            // 200, which is charged. Suggested 100 and gratuity
                                            // 300 give g = -200, which is charged as 200 only for
                                            // order type -9 and as 0 otherwise.
                                            long g = tip - gratuity;
                                            if (g > 0) {
                                                npi.setGratuity(g);
                                            } else {
                                                if (postedOrder.getType() == -9 && g < 0) {
                                                    npi.setGratuity(-g);
                                                } else {
                                                    npi.setGratuity(0);
                                                }
                                            }
                                            npi.setTip(0);
                                            // Example: subtotal 2000, surcharge 60 and gratuity
                                            // 200 give tendered 2260, since tip is always 0 here.
                                            npi.setTendered(npi.getSubTotal() + npi.getSurcharge() + npi.getGratuity() + npi.getTip());
                                            npi.setType(paymentType);
                                            npi.setPaymentCardData(pcd);
                                            // The entry counts as manual when no magnetic track
                                            // data was supplied.
                                            npi.setManualEntry(pcd.getTrack1() == null && pcd.getTrack2() == null && pcd.getTrack3() == null);
                                            // The request body is replaced so that
                                            // PaymentRest.process reads this payment. The card
                                            // data travels inside it.
                                            message.setMappable(npi);
                                            response = PaymentRest.process(message, store, t);
                                        }
                                    }
                                } else {
                                    // This branch means the balance is zero or negative: zero
                                    // reports the order as paid in full, and a negative balance
                                    // reports it as overpaid.
                                    if (order.getBalanceDue() == 0) {
                                        status.setError(true);
                                        status.setMessage(r.getString("PAYMENT_ORDER_PAID_IN_FULL"));
                                        response = null;
                                    } else {
                                        status.setError(true);
                                        status.setMessage(r.getString("PAYMENT_ORDER_OVERPAID"));
                                        response = null;
                                    }
                                }
                            }
                        }
                    }
                    // A guard that failed earlier leaves a plain success status with no message in
                    // the reply.
                    if (response == null) {
                        // generate a response of sorts
                        response = Application.generateResponseMessage(message, status);
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, ""));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    /**
     * Closes the checked-out order under the order lock and its write lock. On success, the
     * reply's status carries the next-screen instruction; when the order is not closed, it carries
     * the current order.
     */
    private static UIResponseEventMessage close(final UIRequestEventMessage message, final Store store, final Terminal t, final String orderRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        final Status status = new Status();
        final User u = Manager.getUser();
        Manager.getOrderManager().getOrderLock().lock();
        try {
            final CustomerOrder order = Manager.getOrderManager().getOrder();
            if (order != null) {
                if (order.getRemoteId().equals(orderRemoteId)) {
                    final ObjectSafe os = Manager.getOrderManager().getOrderSafe();
                    os.lockWriteLock(orderRemoteId);
                    try {
                        // When the bill is used as a tab and the order is overpaid with a type 7
                        // amount paid, the overage is recorded as the absolute balance. For
                        // example, a balance of -500 records 500.
                        if (order.getBalanceDue() < 0 && Boolean.parseBoolean(store.getParam("USE_BILL_AS_TAB"))) {
                            final long tabAmount = order.getAmountPaid(7);
                            if (tabAmount > 0) {
                                // A denied CLOSE_WITH_OVERAGE grant is reported through status,
                                // which also stops the close below.
                                if (message.isGranted(store, "CLOSE_WITH_OVERAGE", status)) {
                                    CustomerOrder.addOverage(store, u, Math.abs(order.getBalanceDue()));
                                }
                            }
                        }
                        if (status.isSuccess()) {
                            // The first matching rule picks the next screen: a kiosk gets the
                            // order, users granted LOGOUT_AFTER_SEND get a logout, and a quick
                            // sale with QS_ONE_ORDER_AT_A_TIME returns home. Otherwise type -10
                            // starts another type -10 quick sale, other quick sales start the
                            // configured quick-sale type, and everything else returns home.
                            if (CustomerOrder.processCloseOrder(message, store, t, u, Manager.getOrderBackupManager(), getOrderDetailView(message, store), status)) {
                                Display.removeLineItems(store, t);
                                if (Manager.getTerminal().isKiosk()) {
                                    status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                                } else {
                                    if (u.isGranted("LOGOUT_AFTER_SEND")) {
                                        // the user is to be logged out after every send
                                        Application.generateLogout(status);
                                    } else {
                                        if (order.isQuickSale() && Boolean.parseBoolean(store.getParam("QS_ONE_ORDER_AT_A_TIME"))) {
                                            Application.generateMap(status).put("home", true);
                                        } else if (order.getType() == -10) {
                                            Application.generateNextQS(status, -10);
                                        } else if (order.isQuickSale()) {
                                            Application.generateNextQS(status, Configuration.getQSOrderType());
                                        } else {
                                            Application.generateMap(status).put("home", true);
                                        }
                                    }
                                }
                            } else {
                                // the order was not closed
                                status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                            }
                        }
                        response = Application.generateResponseMessage(message, status);
                    } catch (final Exception ex) {
                        // Generate an exception message and send it back.
                        response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
                    } finally {
                        os.unlockWriteLock(orderRemoteId);
                    }
                } else {
                    response = Application.generateResponseMessage(message, new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out an order before checking in the next order."));
            }
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return response;
    }

    /**
     * Reprints the last order recorded by the order manager, without taking any lock. The reply is
     * true once the print call returns without throwing, false when there is no last order, and an
     * error Status for a body that is not OrderPrint or for an exception.
     */
    private static UIResponseEventMessage reprintLast(final UIRequestEventMessage message, final Store store, final Terminal t) throws Exception {
        UIResponseEventMessage response = null;
        try {
            final String lastOrder = Manager.getOrderManager().getLastOrderRemoteId();
            if (lastOrder != null) {
                if (message.getMappable() instanceof OrderPrint) {

                    final OrderPrint mappable = (OrderPrint) message.getMappable();
                    CustomerOrder.print(message, store, t, Manager.getUser(), lastOrder, mappable.isPayments(), false, true, mappable.isDirections(), null, getOrderDetailView(message, store), mappable.getPrinterConnType(), mappable.getPrinterUrl());
                    response = Application.generateResponseMessage(message, new MappableBoolean(true));
                } else {
                    response = Application.generateResponseMessage(message, Application.generateErrorStatus("Invalid request."));
                }
            } else {
                response = Application.generateResponseMessage(message, new MappableBoolean(false));
            }
        } catch (final Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        }
        return response;

    }

    /**
     * Prints one payment of an order under the order's read lock, not its write lock. The payment
     * is looked up by the remote id in the PaymentPrint body, and the reply holds whatever the
     * payment's print call returns.
     */
    private static UIResponseEventMessage printPayment(final UIRequestEventMessage message, final Store store, final Terminal t, final String orderRemoteId) throws Exception {
        UIResponseEventMessage response = null;
        final ObjectSafe os = Manager.getOrderManager().getOrderSafe();
        os.lockReadLock(orderRemoteId);
        try {
            final CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
            if (order != null) {
                if (message.getMappable() instanceof PaymentPrint) {
                    final PaymentPrint mappable = (PaymentPrint) message.getMappable();
                    final Payment p = (Payment) order.getPayment(mappable.getRemoteId());
                    if (p != null) {
                        response = Application.generateResponseMessage(message, p.print(store, t, Manager.getUser(), mappable.isMerchantCopy(), mappable.isCustomerCopy(), mappable.isOpenDrawerIfNeeded(), false, mappable.getPrinterConnType(), mappable.getPrinterUrl()));
                    } else {
                        response = Application.generateResponseMessage(message, new Status(true, 0, "Payment not found."));
                    }
                } else {
                    response = Application.generateResponseMessage(message, Application.generateErrorStatus("Invalid request."));
                }
            } else {
                response = Application.generateResponseMessage(message, new Status(true, 0, "Order not found."));
            }
        } catch (final Exception ex) {
            response = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            os.unlockReadLock(orderRemoteId);
        }
        return response;
    }

}
