package com.valvaza.touchscreen.rest.internal.ui;
import com.torberix.db.MappableMap;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.layout.AreaLocation;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.Area;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.ui.Order;
import com.valvaza.touchscreen.ui.OrderPrint;
import com.valvaza.touchscreen.ui.SplitOrderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Utility methods to assist with REST endpoints dealing with orders
 */
public class OrderRest extends CustomerOrderRest {
	
	private static UIResponseEventMessage mergeOrder(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String mergeRemoteId) throws Exception{
		UIResponseEventMessage responseEvent;
		Manager.getOrderManager().getOrderLock().lock();
		try {
			CustomerOrder order = Manager.getOrderManager().getOrder();
			if (order != null) {
				if (order.getRemoteId().equals(orderRemoteId)) {
					// write order changes
					Status status = new Status();
					CustomerOrder checkoutOrder;
					// Pending changes are written first so the merge starts from the saved state
					// of the checked-out order. If writing fails, nothing is merged.
					checkoutOrder = writeOrder(message, store, terminal, orderRemoteId, status);
					if (status.isSuccess()) {
						Manager.fireActivity(new ActivityEvent(35, checkoutOrder));
						// The merged result replaces the checked-out order and its backup, and the
						// response is built from it.
						checkoutOrder = Manager.getOrderManager().setOrder(Manager.getOrderManager().mergeOrders(Manager.getUser(), terminal, message.getForcedByUser(store), checkoutOrder.getRemoteId(), mergeRemoteId));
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
	
	private static UIResponseEventMessage moveOrder(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, String areaId, String locationId) throws Exception{
		UIResponseEventMessage responseEvent;
		Manager.getOrderManager().getOrderLock().lock();
		try {
			ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
			// Lock order is always the global order lock first, then the per-order write lock.
			// They are released in reverse order by the nested finally blocks.
			orderSafe.lockWriteLock(orderRemoteId);
			try {
				CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
				Status status = new Status();
				// The order is made the checked-out order for the duration of the move and cleared
				// again after writing, so the move leaves nothing checked out.
				order = Manager.getOrderManager().setOrder(order);
				// When the user may not handle the order, canHandleOrder fills status with the
				// reason, and that status is returned.
				if (Manager.getOrderManager().canHandleOrder(message, Manager.getUser(), (Area) terminal.getArea(), order, status)) {
					// A non-numeric area or location id throws NumberFormatException, which is
					// caught below and returned as an error status.
					Area area = (Area) store.getArea(Long.parseLong(areaId));
					AreaLocation areaLocation = store.getAreaLocation(Long.parseLong(locationId));
					Manager.getOrderBackupManager().setOrder(order);
					if (areaLocation != null) {
						// The name follows the new location only while it still equals the old
						// location's name, so a custom order name is kept.
						if (order.getAreaLocation() != null && order.getName().equals(order.getAreaLocation().getName())) {
							order.setName(areaLocation.getName());
						}
						order.setAreaLocation(areaLocation);
						// A fixed location and floating coordinates are never set together; the
						// floating-position overload clears the location instead.
						order.setFloatingLocationX(null);
						order.setFloatingLocationY(null);
					}
					// The area is set even when the location id matches nothing, in which case the
					// previous location is left in place.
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
					// Moving to a floating position drops any fixed location. Non-numeric
					// coordinates throw NumberFormatException and are returned as an error status.
					order.setAreaLocation(null);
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
	
	private static UIResponseEventMessage printOrder(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, boolean directions) throws Exception {
		UIResponseEventMessage responseEvent = null;
		boolean doOnOrderLocked = false;
		String checkedOutRemoteId = Manager.getOrderManager().getOrderRemoteId();
		Status status = new Status();
		
		// An OrderPrint body overrides the directions argument, so the caller's value only applies
		// to other body types.
		if (message.getMappable() instanceof OrderPrint) {
			directions = ((OrderPrint)message.getMappable()).isDirections();
		}
		
		// The checked-out id is read before the order lock is taken, so the check is repeated
		// under the lock at the next step. If another request checked the order in or out in
		// between, the per-order path below is used instead.
		if (checkedOutRemoteId != null && checkedOutRemoteId.equals(orderRemoteId)) {
			Manager.getOrderManager().getOrderLock().lock();
		
			try {
				CustomerOrder order = Manager.getOrderManager().getOrder();
				if (order != null && order.getRemoteId().equals(orderRemoteId)) {
					// A null remote id makes the helper print the checked-out order, including any
					// unsaved changes held by the order manager.
					status = printOrderHelper(message, store, terminal, null, directions);
					
					if (status.isSuccess()) {
						// A successful status that still carries a message, such as a prompt, is
						// returned on its own at the end rather than with the order.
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
		
		// An order that is not checked out is guarded only by its own write lock in the order
		// safe, not by the global order lock.
		if (doOnOrderLocked) {
			ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
			orderSafe.lockWriteLock(orderRemoteId);
			try {
				CustomerOrder order = (CustomerOrder) Manager.getOrderManager().getOrder(orderRemoteId);
				if (order != null) {
					status = printOrderHelper(message, store, terminal, orderRemoteId, directions);
					
					if (status.isSuccess()) {
						if (status.getMessage() == null || status.getMessage().isEmpty()) {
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
		
		// A null response means either a failure or a success with a message; in both cases only
		// the status is sent back.
		return (responseEvent != null? responseEvent : Application.generateResponseMessage(message, status));
	}
	
	private static Status printOrderHelper(UIRequestEventMessage message, Store store, Terminal terminal, String orderRemoteId, boolean directions) throws Exception {
		Status status = new Status();
		boolean payments = false;
		
		// The payments flag is read as a string, so only a value such as "true" (in any case)
		// turns it on.
		if (message.getMappable() instanceof MappableMap && Boolean.parseBoolean((String)(((MappableMap)message.getMappable()).getMap().get("payments")))) {
			payments = true;
		}	
		
		// Printer Settings
	    String printerConnectionType = null;
	    String printerUrl = null;
		// OrderPrint supplies directions, payments and printer settings. SplitOrderInfo supplies
		// printer settings only and keeps the defaults for the rest.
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
			// Without a remote id the checked-out order is printed; with one, the order is looked
			// up by id.
			if (orderRemoteId == null) {
				status = CustomerOrder.print(message, store, terminal, Manager.getUser(), directions, payments, null, getOrderDetailView(message, store), printerConnectionType, printerUrl);
			}
			else {
				status = CustomerOrder.print(message, store, terminal, Manager.getUser(), orderRemoteId, payments, true, true, directions, null, getOrderDetailView(message, store), printerConnectionType, printerUrl);
			}
		}
		
		return status;
	}
	
	private static UIResponseEventMessage printArchivedOrder(UIRequestEventMessage message, Store store, Terminal terminal, String archivedOrderId) throws Exception {
		CustomerOrder archivedOrder = null;
		UIResponseEventMessage responseEventMessage = null;
		Status status = new Status();
		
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
				// The archived order is released in a finally block, so it is released even when
				// printing throws.
				archivedOrder.release();
			}		
		}
		// When the archived order cannot be loaded, the status filled in by getArchivedOrder is
		// returned.
		return (responseEventMessage != null? responseEventMessage : Application.generateResponseMessage(message, status));
	}
	
	private static TreeSet<Integer> getSplitGuide(UIRequestEventMessage message, Store store, Status status) throws Exception {
		TreeSet<Integer> splitGuide = null;
		// A split guide is parsed when the PRINT_SPLIT_GUIDE parameter is off or the request
		// already carries one. Otherwise a prompt is put into status and null is returned.
		if (!Boolean.parseBoolean(store.getParam("PRINT_SPLIT_GUIDE")) || (message.getMappable() instanceof MappableMap && ((MappableMap)message.getMappable()).getMap().get("splitGuide") != null)) {
			if (message.getMappable() instanceof MappableMap) {
				MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(store, store, store);
				Map<String, Object> map = ((MappableMap)message.getMappable()).getMap();
				if (map.get("splitGuide") != null) {
					splitGuide = new TreeSet<Integer>();
					// TreeSet sorts and removes duplicates, so ["3","1","3"] becomes {1, 3}. A
					// non-numeric entry throws NumberFormatException.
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
	
	public static int getOrderDetailView(UIRequestEventMessage message, Store store) throws Exception { 
			int orderDetailView = 0;
			// GET requests, bodies that are not maps, and a missing "orderDetailView" key all give
			// the default view 0.
			if (message.isGet() || !(message.getMappable() instanceof MappableMap)) {
				return orderDetailView;
			}
			
			Map<String, Object> map = ((MappableMap)message.getMappable()).getMap();
			MappingFactoryAdapter mappingFactoryAdapter = new MappingFactoryAdapter(store, store, store);
			Integer orderDetailViewInteger = mappingFactoryAdapter.getInteger(map, "orderDetailView");
			if (orderDetailViewInteger != null) orderDetailView = orderDetailViewInteger;
			
			return orderDetailView;
	}
	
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
								// With no seats given, an empty list is passed on. Each seat goes
								// through toString, so both numbers and numeric strings are
								// accepted.
								if (mappable.getSeats() != null) {
									for(Object seatNumber : mappable.getSeats()) {
										seats.add(Integer.parseInt(seatNumber.toString()));
									}
								}
								Status printStatus = CustomerOrder.printBySeats(message, store, Manager.getTerminal(), Manager.getUser(), Manager.getOrderBackupManager(), getOrderDetailView(message, store), seats, mappable.getPrinterConnType(), mappable.getPrinterUrl());
								// The order is fetched again after printing because printing by
								// seats may change the checked-out order.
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
}
