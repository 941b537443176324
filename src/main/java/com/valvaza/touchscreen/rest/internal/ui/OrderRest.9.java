/*
 * Edits selections of the single checked-out customer order for UI requests: changing a multiplier
 * or quantity, setting seat or course, and toggling fire/hold. Every handler takes the order
 * manager's order lock, checks that an order is checked out and that its remote id matches the
 * requested one, applies the change, and then rebuilds an Order view from the store, order and
 * backup manager to return the selections menu through getSelectionsMenu. Refusals and thrown
 * exceptions become a Status message response instead. The lock is released in a finally block on
 * every path.
 */
package com.valvaza.touchscreen.rest.internal.ui;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.MainSelection;
import com.valvaza.OrderActivityLog;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.AuthRequest;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.OrderBackupManager;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreManager;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.alert.AlertManager;
import com.valvaza.touchscreen.ui.Order;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.locks.Lock;

public class OrderRest extends CustomerOrderRest
{
	/**
	 * Applies one multiplier to the chosen selection or, when it belongs to a selection group, to
	 * every member of that group. changeMultiplierSelections does the work, and its Status decides
	 * between the refreshed menu and an error response.
	 */
	private static UIResponseEventMessage multiplySelection(UIRequestEventMessage rEMsg, Store store, Terminal terminal, String orderId, String selectionId, String multiplierText) throws Exception
	{
		UIResponseEventMessage uirem = null;
		// The lock is taken before the try so that the finally block only unlocks a lock this
		// thread actually holds.
		Lock lock = Manager.getOrderManager().getOrderLock();
		lock.lock();
		try
		{
			// A null order means nothing is checked out, so the handler answers with an error
			// message instead of editing.
			CustomerOrder co = Manager.getOrderManager().getOrder();
			if (co == null)
 			{
				Status status = new Status(true, 0, "Use checkout endpoint to check out order before calling multiplySelection.");
				uirem = Application.generateResponseMessage(rEMsg, status);
			}
			else if (co.getRemoteId().equals(orderId) == false)
			{
				// The request must name the order that is checked out now, or it would edit the
				// wrong order.
				Status status = new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.");
				uirem = Application.generateResponseMessage(rEMsg, status);
			}
			else
			{
				MainSelection mainSelection = (MainSelection) co.getSelection(selectionId);
				Vector<MainSelection> selections = new Vector<MainSelection>();
				
				// A grouped selection is multiplied together with its group, so the vector from
				// getSelectionGroup replaces the one-element vector.
				if (mainSelection.hasSelectionGroupRemoteId())
					selections = co.getSelectionGroup(mainSelection.getSelectionGroupRemoteId());
				else
					selections.addElement(mainSelection);
				
				// Text that is not an integer throws NumberFormatException here, and the catch
				// below turns it into an error response.
				int multiplier = Integer.parseInt(multiplierText);
				
				Status status = changeMultiplierSelections(rEMsg, store, selections, multiplier);
				if (status.isSuccess())
				{
					OrderBackupManager obm = Manager.getOrderBackupManager();
					Order order = new Order(store, co, obm);
					uirem = getSelectionsMenu(rEMsg, store, orderId, order, null);
				}
				else
					uirem = Application.generateResponseMessage(rEMsg, status);
			}
		}
		catch (Exception e)
		{
			// Every exception, including parse failures, is returned as its message while the
			// finally block still unlocks.
			Status status = new Status(true, 0, e.getMessage());
			uirem = Application.generateResponseMessage(rEMsg, status);
		}
		finally
		{
			lock.unlock();
		}
		
		return uirem;
	}
	
	/**
	 * Sets the quantity of a selection to an absolute value and works out the change from the
	 * current quantity. Decreases below the backed-up quantity need the REMOVE_ITEM permission and
	 * are logged and alerted. Increases either duplicate the selection once per unit or raise its
	 * quantity, and decreases trim the selection or its group.
	 */
	private static UIResponseEventMessage quantitySelection(UIRequestEventMessage rEMsg, Store store, Terminal terminal, String orderId, String selectionId, String quantityText) throws Exception
	{
		UIResponseEventMessage uirem = null;
		Lock lock = Manager.getOrderManager().getOrderLock();
		lock.lock();
		try
		{
			CustomerOrder co = Manager.getOrderManager().getOrder();
			if (co == null)
			{
				Status status = new Status(true, 0, "Use checkout endpoint to check out order before calling quantitySelection.");
				uirem = Application.generateResponseMessage(rEMsg, status);
			}
			else if (co.getRemoteId().equals(orderId) == false)
			{
				Status status = new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.");
				uirem = Application.generateResponseMessage(rEMsg, status);
			}
			else
			{
				MainSelection selection = (MainSelection) co.getSelection(selectionId);
				
				ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
				
				// For a grouped selection the current quantity is the group total, so updateTo
				// sets the whole group, not one member.
				int currently = (selection.hasSelectionGroupRemoteId()) ? co.getSelectionGroupQuantity(selection.getSelectionGroupRemoteId()) : selection.getQuantity();
				int updateTo = Integer.parseInt(quantityText);
				// The IllegalArgumentException is caught below and returned as an error message.
				if (updateTo < 0)
					throw new IllegalArgumentException("Quantity must not be negative: " + updateTo);
				// The check below treats available as hundredths of a unit: with available 250 and
				// updateAdd 3, 250 < 300 fails, and the message reports 250/100 = 2.
				Integer available = selection.getAvailable();
				int updateAdd = updateTo - currently;
				
				String quantitySelectionReturnMessage = null;
				// Set whenever the order was changed, so that the selection is redisplayed further
				// down.
				boolean update = false;

				// Filled in by isGranted, duplicateSelection and allowDuplicate, and checked at
				// the end to choose between the menu and an error response.
				Status status = new Status();
				
				// An unchanged quantity skips all edits and still returns the menu.
				if (currently != updateTo)
				{
					// Only increases are checked against availability, and a null available skips
					// the check.
					if ((available != null) && (currently < updateTo) && (available.longValue() < 100L * updateAdd))
					{
						// Status is left alone, so the menu is still returned and shows this
						// message.
						quantitySelectionReturnMessage = resourceBundle.getString("QUANTITY_UNAVAILABLE", new String[] { Integer.toString(available/100)});
					}
					else
					{						
						OrderBackupManager obm = Manager.getOrderBackupManager();
						MainSelection backupSelection = (MainSelection) obm.getBackupOrderSelection(selection);
						// The quantity in the backup order, or 0 when the selection has no backup
						// counterpart, in which case no removal permission is needed.
						int backupQuantity = (backupSelection == null) ? 0 : (backupSelection.hasSelectionGroupRemoteId() ? backupSelection.getOrder().getSelectionGroupQuantity(backupSelection.getSelectionGroupRemoteId()) : backupSelection.getQuantity());
						// Going below the quantity already in the backup order needs the REMOVE_ITEM permission and is logged
						boolean requiresRemoveAuth = (backupSelection != null) && (backupQuantity > updateTo) && (currently >= updateTo);

						String reason = getReason(rEMsg);
						User forcedBy = rEMsg.getForcedByUser(store);

						// isGranted is only asked when permission is required. If it is refused,
						// nothing changes and status carries the refusal.
						if (!requiresRemoveAuth || rEMsg.isGranted(store, store, "REMOVE_ITEM", AuthRequest.getAuthParams(co, selection), status))
						{
							if (requiresRemoveAuth)
							{
								// Derives a per-unit charge from the quantity before the change. A
								// charge of 900 for quantity 3 gives 300, and updateTo 1 gives a
								// totalCharge of 300. When updateTo is 0 there is no division and
								// totalCharge is 0.
								long charge = selection.hasSelectionGroupRemoteId() ? co.getSelectionGroupCharge(selection.getSelectionGroupRemoteId()) : selection.getCharge();
								long price = selection.getCharge();
								if (updateTo != 0)
									if (selection.hasSelectionGroupRemoteId())
										charge /= (long) co.getSelectionGroupQuantity(selection.getSelectionGroupRemoteId());
									else
										charge /= (long) selection.getQuantity();
								long totalCharge = charge * updateTo;
								String info = selection.getNameIncludingMultiplierAndPrefix();
								
								// The log entry and the alert are made before the quantity
								// changes, so they record both currently and updateTo.
								String logRemoteId = StoreManager.generateRemoteId(terminal);
								
								co.add(new OrderActivityLog(logRemoteId, store, co.getId(), terminal.getId(), Manager.getUser().getId(), forcedBy == null ? -1 : forcedBy.getId(), 1, currently, updateTo, price, totalCharge, info, reason));
								AlertManager.sendSelectionRemoved(store, terminal, Manager.getUser(), forcedBy, selection, currently, updateTo, price, totalCharge, reason);
							}
							// Zero removes every member of the group, or the single selection.
							if (updateTo == 0)
							{
								if (selection.hasSelectionGroupRemoteId())
								{
									Enumeration<MainSelection> e = co.getSelectionGroup(selection.getSelectionGroupRemoteId()).elements();
									while (e.hasMoreElements())
										removeSelection(co, e.nextElement(), rEMsg.getForcedByUser(store), reason, true);
								}
								else
									removeSelection(co, selection, rEMsg.getForcedByUser(store), reason, true);
							}
							else if (updateTo > currently)
							{
								// Increases either add one duplicate selection per unit, when a
								// charge rule applies or the configuration asks for it, or else
								// raise this selection's own quantity.
								if (co.hasSelectionChargeRule(selection) || Configuration.getBooleanParam("USE_DUPLICATE_FOR_SELECTION_QUANTITY_INCREASE"))
								{
									int remaining = updateAdd;
									// Each duplicate adds one unit and joins the same selection
									// group. The first failure stops the loop and keeps its status
									// message.
									while (remaining > 0)
									{
										MainSelection nextSelection = duplicateSelection(rEMsg, store, selection, status);
										if (nextSelection == null)
										{
											quantitySelectionReturnMessage = status.getMessage();
											break;
										}
										else
											nextSelection.setSelectionGroupRemoteId(selection.getSelectionGroupRemoteId());
										
										remaining--;
									}
									// With updateAdd 3 and a failure on the third duplicate,
									// remaining is 1 and added is 2, giving "only 2 were added
									// instead of 3".
									int added = updateAdd - remaining;
																		
									Manager.fireAddItemActivity(selection, added, store, terminal, Manager.getUser(), false);
									update = true;
									
									if (remaining > 0)
									{
										if (added == 1)
											quantitySelectionReturnMessage = selection.getName() + ": " + resourceBundle.getString("ONLY_1_WAS_ADDED_INSTEAD_OF_X", new String[] { Integer.toString(updateAdd)});
										else
											quantitySelectionReturnMessage = selection.getName() + ": " + resourceBundle.getString("ONLY_X_WERE_ADDED_INSTEAD_OF_Y", new String[] { Integer.toString(added), Integer.toString(updateAdd)});
										
									}
								}
								else
								{
									// allowDuplicate reports how many of the requested units may
									// be added. A result of 0 or less leaves the order untouched.
									int duplicate = allowDuplicate(rEMsg, store, selection, updateAdd, status);
									if (duplicate > 0)
									{
										if (duplicate < updateAdd)
										{
											if (duplicate == 1)
												quantitySelectionReturnMessage = selection.getName() + ": " + resourceBundle.getString("ONLY_1_WAS_ADDED_INSTEAD_OF_X", new String[] { Integer.toString(updateAdd)});
											else
												quantitySelectionReturnMessage = selection.getName() + ": " + resourceBundle.getString("ONLY_X_WERE_ADDED_INSTEAD_OF_Y", new String[] { Integer.toString(duplicate), Integer.toString(updateAdd)});
											
										}
										// The new quantity builds on this selection's own
										// quantity: currently 2 plus duplicate 3 gives 5 and an
										// adjustedUpdateAdd of 3.
										int newQuantity = selection.getQuantity() + duplicate;
										selection.setQuantity(newQuantity);
										
										int adjustedUpdateAdd = newQuantity - currently;
										
										// The amount is passed in hundredths scaled by the
										// multiplier: 3 units at multiplier 0.5 give round(150.0)
										// = 150.
										order(selection, (int) Math.round(100 * adjustedUpdateAdd * selection.getMultiplierForCalculation()));
										if (newQuantity > currently)
											Manager.fireAddItemActivity(selection, adjustedUpdateAdd, store, terminal, Manager.getUser(), true);
										else
											Manager.fireActivity(new ActivityEvent(10, selection, adjustedUpdateAdd));
										update = true;
									}
								}
							}
							else
							{
								// A grouped decrease trims from the last member backwards. With
								// member quantities [2, 3] and 4 to remove, the last member is
								// removed, leaving 1, and the first member drops to 1.
								if (selection.hasSelectionGroupRemoteId())
								{
									Vector<MainSelection> selections = co.getSelectionGroup(selection.getSelectionGroupRemoteId());
									int remaining = currently - updateTo;
									while (remaining > 0)
									{
										MainSelection s = selections.lastElement();
										if (s.getQuantity() > remaining)
										{
											s.setQuantity(s.getQuantity() - remaining);
											Manager.fireActivity(new ActivityEvent(10, s, new Integer(-remaining)));
											remaining = 0;
										}
										else
										{
											remaining -= s.getQuantity();
											removeSelection(co, s, rEMsg.getForcedByUser(store), reason, true);
											
											// Dropping the removed member from the local vector
											// lets lastElement reach the previous member on the
											// next pass.
											selections.removeElementAt(selections.size() - 1);			
											Manager.fireActivity(new ActivityEvent(10, s, new Integer(-s.getQuantity())));
										}
									}
									// updateAdd is negative on this branch, so the amount passed
									// to order is negative.
									order(selection, (int) Math.round(100 * updateAdd * selection.getMultiplierForCalculation()));
								}
								else
								{
									// An ungrouped selection simply takes the new quantity.
									selection.setQuantity(updateTo);
									order(selection, (int) Math.round(100 * updateAdd * selection.getMultiplierForCalculation()));
									Manager.fireActivity(new ActivityEvent(10, selection, updateAdd));
								}
								update = true;
							}
						}
					}
				}
						
				if (update)
					Display.displaySelection(co, selection, false);
					
				// Partial additions and availability refusals still return the menu, carrying
				// their message.
				if (status.isSuccess())
				{
					OrderBackupManager obm = Manager.getOrderBackupManager();
					Order order = new Order(store, co, obm);
					uirem = getSelectionsMenu(rEMsg, store, orderId, order, quantitySelectionReturnMessage);
				}
				else
					uirem = Application.generateResponseMessage(rEMsg, status);
			}
		}
		catch (Exception e)
		{
			Status status = new Status(true, 0, e.getMessage());
			uirem = Application.generateResponseMessage(rEMsg, status);
		}
		finally
		{
			lock.unlock();
		}
		
		return uirem;
	}
	
	/**
	 * Sets one seat number on each selection that getSelections picks from the request. Unparsable
	 * seat text fails on the first element, before any seat changes, and an empty selection list
	 * never parses the text.
	 */
	private static UIResponseEventMessage setSeatSelections(UIRequestEventMessage rEMsg, Store store, Terminal terminal, String orderId, String seatText) throws Exception
	{
		UIResponseEventMessage uirem = null;
		Lock lock = Manager.getOrderManager().getOrderLock();
		lock.lock();
		try
		{
			CustomerOrder co = Manager.getOrderManager().getOrder();
			if (co == null)
			{
				Status status = new Status(true, 0, "Use checkout endpoint to check out order before calling setSeatSelections.");
				uirem = Application.generateResponseMessage(rEMsg, status);
			}
			else if (co.getRemoteId().equals(orderId) == false)
			{
				Status status = new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.");
				uirem = Application.generateResponseMessage(rEMsg, status);
			}
			else
			{
				ArrayList<MainSelection> selections = getSelections(co, rEMsg);

				Iterator<MainSelection> i = selections.iterator();
				while (i.hasNext())
					i.next().setSeat(Integer.parseInt(seatText));
			
				OrderBackupManager obm = Manager.getOrderBackupManager();
				Order order = new Order(store, co, obm);
				uirem = getSelectionsMenu(rEMsg, store, orderId, order, null);
			
			}
		}
		catch (Exception e)
		{
			Status status = new Status(true, 0, e.getMessage());
			uirem = Application.generateResponseMessage(rEMsg, status);
		}
		finally
		{
			lock.unlock();
		}
		
		return uirem;
	}
	
	/**
	 * Sets one course number on each selection picked from the request. Unparsable text fails
	 * before any course changes, and an empty list leaves the text unparsed.
	 */
	private static UIResponseEventMessage setCourseSelections(UIRequestEventMessage rEMsg, Store store, Terminal terminal, String orderId, String courseText) throws Exception
	{
		UIResponseEventMessage uirem = null;
		Lock lock = Manager.getOrderManager().getOrderLock();
		lock.lock();
		try
		{
			CustomerOrder co = Manager.getOrderManager().getOrder();
			if (co == null)
			{
				Status status = new Status(true, 0, "Use checkout endpoint to check out order before calling setCourseSelections.");
				uirem = Application.generateResponseMessage(rEMsg, status);
			}
			else if (co.getRemoteId().equals(orderId) == false)
			{
				Status status = new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.");
				uirem = Application.generateResponseMessage(rEMsg, status);
			}
			else
			{
				
				ArrayList<MainSelection> selections = getSelections(co, rEMsg);
				   
				Iterator<MainSelection> i = selections.iterator();
				while (i.hasNext())
					i.next().setCourse(Integer.parseInt(courseText));
				
				OrderBackupManager obm = Manager.getOrderBackupManager();
				Order order = new Order(store, co, obm);
				uirem = getSelectionsMenu(rEMsg, store, orderId, order, null);
			}
		}
		catch (Exception e)
		{
			Status status = new Status(true, 0, e.getMessage());
			uirem = Application.generateResponseMessage(rEMsg, status);
		}
		finally
		{
			lock.unlock();
		}
		
		return uirem;
	}
	
	/**
	 * Passes the request's selections and the fireHold flag to CustomerOrder.toggleFireHold,
	 * copying the list into a Vector because that call takes one, and then returns the refreshed
	 * menu.
	 */
	private static UIResponseEventMessage toggleFireHoldSelections(UIRequestEventMessage rEMsg, Store store, Terminal terminal, String orderId, boolean fireHold) throws Exception
	{
		UIResponseEventMessage uirem = null;
		Lock lock = Manager.getOrderManager().getOrderLock();
		lock.lock();
		try
		{
			CustomerOrder co = Manager.getOrderManager().getOrder();
			if (co == null)
			{
				Status status = new Status(true, 0, "Use checkout endpoint to check out order before calling toggleFireHoldSelections.");
				uirem = Application.generateResponseMessage(rEMsg, status);
			}
			else if (co.getRemoteId().equals(orderId) == false)
			{
				Status status = new Status(true, 0, "A different order is currently checked out. Checkin order before moving on to the next.");
				uirem = Application.generateResponseMessage(rEMsg, status);
			}
			else
			{
				ArrayList<MainSelection> selections = getSelections(co, rEMsg);
				
				CustomerOrder.toggleFireHold(store, new Vector<MainSelection>(selections), fireHold);
			
				OrderBackupManager obm = Manager.getOrderBackupManager();
				Order order = new Order(store, co, obm);
				uirem = getSelectionsMenu(rEMsg, store, orderId, order, null);
			}
		}
		catch (Exception e)
		{
			Status status = new Status(true, 0, e.getMessage());
			uirem = Application.generateResponseMessage(rEMsg, status);
		}
		finally
		{
			lock.unlock();
		}
		
		return uirem;
	}
}
