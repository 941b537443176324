/*
 * Builds the UI responses for the order screens. These cover the order list with its paid and due
 * totals, the hold and indefinite-hold buttons for a set of selections, tax exemptions on
 * selections, modifiability and transfer checks, parsing of request payloads, payment info lookups
 * and the home-pay message send. All of it goes through Manager's order manager. The working order
 * is guarded by the manager's order lock, and every other order is guarded by a per-remote-id read
 * lock from the ObjectSafe. Each helper that takes a lock releases it in a finally block.
 */
package com.valvaza.touchscreen.rest.internal.ui;

import com.codename1.charts.util.ColorUtil;
import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.torberix.db.MappableMap;
import com.torberix.event.RequestEventMessage;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ObjectSafe;
import com.torberix.util.Status;
import com.valvaza.Ingredient;
import com.valvaza.MainSelection;
import com.valvaza.PreparationGroup;
import com.valvaza.Selection;
import com.valvaza.rest.internal.CustomerOrderRest;
import com.valvaza.touchscreen.AdditionalIngredient;
import com.valvaza.touchscreen.Area;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.CustomerOrder;
import com.valvaza.touchscreen.CustomerOrderTax;
import com.valvaza.touchscreen.Display;
import com.valvaza.touchscreen.FetchResult;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.Menu;
import com.valvaza.touchscreen.Recipe;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.ui.Button;
import com.valvaza.touchscreen.ui.OrderInfo;
import com.valvaza.touchscreen.ui.OrderPaymentInfo;
import com.valvaza.touchscreen.ui.SelectionMenu;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Every member is static, so the class keeps no per-request state and each call works only on its
 * arguments and the Manager singletons.
 */
public class OrderRest extends CustomerOrderRest {
	
	//"if" sections of this method are indented one less space from usual
	private static UIResponseEventMessage orderList(UIRequestEventMessage uiMessage, Store store, Boolean closed, Boolean checked, boolean checkPayment, boolean archivedFilter, boolean currentFilter, boolean futureFilter) throws Exception {
	 // Returns null when no user is logged in. Otherwise it returns a map holding "orders",
	 // "areas", "orderTypes", "amountPaid" and "balanceDue".
	 User user = Manager.getUser();
	 UIResponseEventMessage response = null;
	 
	 
	if (user != null) {
	  // Read locks from this safe are keyed by order remote id and protect each order while it is
	  // re-fetched and summed.
	  ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
	  MappingFactoryAdapter mfa = new MappingFactoryAdapter(store, store, store);
	  
	  long total = 0;
	  long amountToPay = 0;

	  Map<String, Object> map = new HashMap<String, Object>();
	  List<OrderInfo> orders = new ArrayList<OrderInfo>();
	  // Records every remote id already listed, so the second pass over all orders cannot list or
	  // total the same order twice.
	  TreeSet<String> remoteIds = new TreeSet<String>();
	  Map<String, String> areas = new HashMap<String, String>();
	  Map<String, String> types = new HashMap<String, String>();
	  
	  // With currentFilter set, the terminal's currently open order is left out of the list. A
	  // null value switches that exclusion off inside addToOrderListCheck.
	  final String orderRemoteId = (currentFilter ? Manager.getOrderManager().getOrderRemoteId() : null);
	  
	  // The lists and maps are placed in the response map while still empty. They are filled in
	  // place later, so the response sees their final contents.
	  map.put("orders", orders);
	  map.put("areas", areas);
	  map.put("orderTypes", types);

	  // First pass covers only the orders the user may see in this terminal's area.
	  Enumeration<CustomerOrder> ordersEnum = Manager.getOrderManager().getOrdersByPermission(user, (Area) Manager.getTerminal().getArea());
	  while (ordersEnum.hasMoreElements()) {
	   
	   CustomerOrder order = ordersEnum.nextElement();
	   
	   // A cheap check on the enumerated object before any lock is taken. addToOrderList repeats
	   // it on the freshly fetched order, because the order can change in between.
	   if (addToOrderListCheck(store, order, orders, remoteIds, closed, checked, checkPayment, orderRemoteId, currentFilter, futureFilter)) {
	    String remoteId = order.getRemoteId();
	     
	    // hasLock records whether the timed lock was obtained, so the finally block releases only
	    // a lock this thread holds.
	    boolean hasLock = orderSafe.tryLockReadLock(remoteId, 100);
	    try {
	     try {
	      // Re-fetches by remote id so that the filter and the sums use the order manager's
	      // current object.
	      order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
	    
	      if (addToOrderList(store, order, orders, remoteIds, closed, checked, checkPayment, orderRemoteId, currentFilter, futureFilter) != null) {
	       
	       long suggested = order.getGratuitySuggested();
	       long actual = order.getGratuity();
	       
	       int type = order.getType();
	       
	       // Unpaid suggested gratuity is added to the balance. For example, suggested 500 and
	       // actual 300 give a diff of 200 added to amountToPay, while actual 600 gives -100 and
	       // adds 0. For type -9 the sign flips, so 500 and 300 give -200 and add nothing.
	       long diff = suggested - actual;
	       
	       if (type == -9) {
	        diff = -diff;
	       }
	       
	       // total counts payments plus the gratuity actually given. For example, paid 2000 with a
	       // gratuity of 300 adds 2300.
	       total += order.getAmountPaid() + actual;
	       amountToPay += order.getBalanceDue() + (diff > 0 ? diff : 0);
	      }
	     } catch(Exception e) { Log.e(e); }
	      
	    } finally {
	     if (hasLock) orderSafe.unlockReadLock(remoteId);
	    }
	   }
	  }
	  
	  //Orders placed on the area layout are added too, unless viewing archived orders
	  if (!archivedFilter) {
	   // Both conditions must hold: the store parameter must parse as true (a missing parameter
	   // parses as false), and the request URL must contain "areaLayout".
	   boolean showUncleared = Boolean.parseBoolean(store.getParam("SHOW_UNCLEARED_ORDERS")) && uiMessage.getUrl().indexOf("areaLayout") != -1;
	   
	   // Holds the area locations already taken by orders listed in this pass. Only locations
	   // added earlier in the loop are present, so the uncleared-order check below depends on
	   // enumeration order.
	   TreeSet<Long> areaLocs = new TreeSet<Long>();
	   
	   // Second pass walks all orders, not just those allowed by the user's permission. It only
	   // picks up orders that are placed somewhere on the layout.
	   ordersEnum = Manager.getOrderManager().getOrders();
	   while (ordersEnum.hasMoreElements()) {
	    CustomerOrder order = ordersEnum.nextElement();
	    
	    String remoteId = order.getRemoteId();
	    
	    // An order qualifies when it has an area location or either floating coordinate, is not
	    // already listed, and passes the same filter as the first pass.
	    if ((order.getAreaLocation() != null || order.getFloatingLocationX() != null || order.getFloatingLocationY() != null) && !remoteIds.contains(remoteId) && addToOrderListCheck(store, order, orders, remoteIds, closed, checked, checkPayment, orderRemoteId, currentFilter, futureFilter)) {
	     boolean hasLock = orderSafe.tryLockReadLock(remoteId, 100);
	     try {

	      try { 
	       order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId); 
	       
	       // The placement and duplicate tests are repeated on the fetched order because it may
	       // differ from the enumerated one.
	       if ((order.getAreaLocation() != null || order.getFloatingLocationX() != null || order.getFloatingLocationY() != null) && !remoteIds.contains(remoteId)) {
	        boolean addedOrder = false;
	        
	        OrderInfo info = addToOrderList(store, order, orders, remoteIds, closed, checked, checkPayment, orderRemoteId, currentFilter, futureFilter);
	        
	        if (info != null) {
	         long suggested = order.getGratuitySuggested();
	         long actual = order.getGratuity();
	       
	         int type = order.getType();
	       
	         long diff = suggested - actual;
	       
	         if (type == -9) {
	          diff = -diff;
	         }
	         
	         // Orders added in this pass are shown but flagged as not accessible, although
	         // addToOrderList created them as accessible.
	         info.setAccessible(false);
	         
	         // A closed order that is not cleared is flagged uncleared and filled blue.
	         if (!order.isCleared() && order.isClosed()) {
	          info.setUncleared(true);
	          info.setRGBFillColor(ColorUtil.rgb(0, 0, 255));
	         }
	         
	         if (order.getAreaLocation() != null) {
	          areaLocs.add(order.getAreaLocation());
	         }
	       
	         total += order.getAmountPaid() + actual;
	         amountToPay += order.getBalanceDue() + (diff > 0 ? diff : 0);
	       
	         addedOrder = true;
	        }
	        
	        // Reached when the fresh order fails the filter. It may still appear as an
	        // inaccessible blue entry, but only if it is closed, not cleared and on a free area
	        // location. Such entries are not recorded in remoteIds and are not counted in the
	        // totals.
	        if (!addedOrder) {
	         if ((showUncleared && order.isClosed() && order.getAreaLocation() != null && !areaLocs.contains(order.getAreaLocation()))) {
	          info = new OrderInfo(store, order, false);

	          if (!order.isCleared()) { 
	           info.setUncleared(true);
	           info.setRGBFillColor(ColorUtil.rgb(0, 0, 255));

	           orders.add(info);
	          }
	         }
	        }
	       }
	      
	      } catch(Exception e) { Log.e(e); }
	     
	     } finally {
	      if (hasLock) orderSafe.unlockReadLock(remoteId);
	     }
	    }
	   }
	  }
	  
	  Enumeration<com.valvaza.touchscreen.Area> areasEnum = store.getAreas();
	  while (areasEnum.hasMoreElements()) {
	   com.valvaza.touchscreen.Area area = areasEnum.nextElement();
	   // Disabled areas are omitted. Keys are the area ids as decimal strings and names are
	   // upper-cased.
	   if (!area.isDisabled()) areas.put(Long.toString(area.getId()), area.getName().toUpperCase());
	  }
	  
	  //Future orders get their own type entry when the module is enabled
	  if (Boolean.parseBoolean(store.getParam("MODULE_FUTURE_ORDERS"))) {
	   // Future orders use the key "1". Store order types are put afterwards, so a store type of 1
	   // would overwrite this label.
	   types.put("1", ValvaZa.getResourceBundle().getString("FUTURE_ORDERS").toUpperCase());
	  }
	  
	  Enumeration<Integer> typesEnum = store.getOrderTypes();
	  while (typesEnum.hasMoreElements()) {
	   Integer type = typesEnum.nextElement();
	   // Labels are localized with the user's locale and upper-cased, keyed by the type number as
	   // a string.
	   types.put(type.toString(), CustomerOrder.getLabel(type, user.getLocale()).toUpperCase());
	  }
	  
	  mfa.put(map, "amountPaid", total);
	  mfa.put(map, "balanceDue", amountToPay);
	  
	  // The filled map is wrapped in a MappableMap to form the response body.
	  response = Application.generateResponseMessage(uiMessage, new MappableMap(map));
	 }
	 
	 return response;
	}
	
	private static OrderInfo addToOrderList(Store store, CustomerOrder order, List<OrderInfo> orders, TreeSet<String> remoteIds, Boolean closed, Boolean checked, boolean checkPayment, String orderRemoteId, boolean currentFilter, boolean futureFilter) {
	 // Applies the filter and, on success, appends an accessible OrderInfo and records the remote
	 // id. Returning null on failure is what lets callers skip adding the order to the totals.
	 OrderInfo info = null;
	 
	 if (addToOrderListCheck(store, order, orders, remoteIds, closed, checked, checkPayment, orderRemoteId, currentFilter, futureFilter)) {
	  info = new OrderInfo(store, order, true);
	  
	  orders.add(info);
	  remoteIds.add(order.getRemoteId());
	 }
	 
	 return info;
	}
	
	private static boolean addToOrderListCheck(Store store, CustomerOrder order, List<OrderInfo> orders, TreeSet<String> remoteIds, Boolean closed, Boolean checked, boolean checkPayment, String orderRemoteId, boolean currentFilter, boolean futureFilter) {
	 // The order passes when all of these hold: future orders appear only with futureFilter; the
	 // current order is excluded when currentFilter is set and its id is known; closed null allows
	 // any order, true only closed ones and false only open ones; checked null allows any order,
	 // true only orders with payments and false only those without. Any exception makes the result
	 // false.
	 boolean result = false;
	 
	 try {
	  if ((futureFilter || !order.isFutureOrder()) && (!currentFilter || orderRemoteId == null || !orderRemoteId.equals(order.getRemoteId())) && (closed == null || ((closed && order.isClosed()) || (!closed && !order.isClosed()))) && (checked == null || ((!checked && !order.hasPayments()) || (checked && order.hasPayments())))) {
	   boolean passed = true;
	   
	   if (checkPayment) {
	    // With checkPayment, an order with payments passes only if it has exactly one payment and
	    // that payment is unfinalized. Two payments fail, one finalized payment fails, and no
	    // payments pass.
	    if (order.hasPayments() && (order.getPaymentCount() != 1 || !order.hasUnfinalizedPayments())) {
	     passed = false;
	    }
	   }
	   
	   result = passed;
	  }
	 } catch (Exception e) {}
	 
	 return result;
	}
	
	public static void addFireHoldButtons(Store store, SelectionMenu menu, CustomerOrder order, ArrayList<? extends Selection> selections) {
	 // Merges the hold state of the selections that have not been fired. The first such selection
	 // sets the reference values, and each later one clears any value that differs. The merged
	 // state then drives a HOLD button and an INDEFINITE_HOLD button added to the menu.
	 boolean firstRun = true;
	 boolean allHold = true;
	 boolean isEnabled = false;
	 boolean isIndefinite = false;
	 boolean isSame = true;
	 int minutesRemaining = 0;
	 boolean isFutureOrder = false;
	 
	 Date hold = null;

	 for (Selection selection : selections) {
	  boolean isFired = false;

	  // A selection counts as fired when its backup copy exists and is no longer on hold. Fired
	  // selections are skipped entirely and affect neither firstRun nor allHold.
	  Selection backupSelection = Manager.getOrderBackupManager().getBackupOrderSelection(selection); 
	  if (backupSelection != null && !backupSelection.isHold()) {
	   isFired = true;
	  }
      
	  // Depends only on the order, but it is set inside the loop, so it stays false when the
	  // selection list is empty.
	  if (order.isFutureOrder()) {
	   isFutureOrder = true;
	  }

	  //If isFired is true, then we shouldn't let the user modify the timed hold.
	  if (!isFired) {  
	   if (firstRun) {
	    isEnabled = ((backupSelection == null || backupSelection.isHold()) && !selection.isIndefiniteHold());
	    isIndefinite = selection.isIndefiniteHold();
	    // Remaining hold is rounded up to whole minutes: 90000 ms gives 1.5 and then 2. An
	    // indefinite hold gives 0.
	    minutesRemaining = (selection.isIndefiniteHold() ? 0 : (int)Math.ceil(selection.getRemainingHold() / 60000D));
	    hold = selection.getHold();

	    firstRun = false;
	   } else {
	    if (isEnabled != ((backupSelection == null || backupSelection.isHold()) && !selection.isIndefiniteHold())) {
	     isEnabled = false;
	    }
	  
	    if (isIndefinite != selection.isIndefiniteHold()) {
	     isIndefinite = false;
	    }
	 
	    // Selections with differing remaining minutes reset the shared value to 0.
	    if (minutesRemaining != (selection.isIndefiniteHold() ? 0 : (int)Math.ceil(selection.getRemainingHold() / 60000D))) {
	     minutesRemaining = 0;
	    }
	    
	    // isSame turns false when exactly one hold date is null, or when both are set and unequal
	    // without both being indefinite holds.
	    if ((hold != null || selection.getHold() != null) && (hold == null || selection.getHold() == null || (!hold.equals(selection.getHold()) && !(Selection.isIndefiniteHold(hold) && selection.isIndefiniteHold())))){
	     isSame = false;
	    }
	   }
	   
	   // A single unfired selection that is not on hold makes allHold false.
	   if (!selection.isHold()) {
    	allHold = false;
       }
	  }
	 }

	 // The timed HOLD button is added unless the store parameter parses as true. A missing
	 // parameter leaves the button shown.
	 if (!Boolean.parseBoolean(store.getParam("ANNOUNCER_DISABLE_TIMED_HOLD"))) {
	  // The value is the shared hold time in epoch milliseconds, or "0" when there is no common
	  // hold, no unfired selection, or the order is a future order.
	  Button button = new Button("HOLD", (hold != null && !firstRun && isSame && !isFutureOrder ? hold.getTime() : 0) + "", "hold", "PUT", "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/toggleFireHold");
	  // Disabled when no selection is unfired, when the hold dates differ, or for future orders.
	  button.setDisabled(firstRun || !isSame || isFutureOrder);

	  menu.getMain().add(button);
	 }

	 // When all unfired selections share an indefinite hold, the button calls toggleFireHold.
	 // Otherwise it calls indefiniteHold.
	 Button button = new Button("INDEFINITE_HOLD", "\u221e", "hold", "PUT", (isIndefinite ? "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/toggleFireHold" : "http://localhost/rest/internal/ui/order/" + order.getRemoteId() + "/indefiniteHold"));
	 // Disabled when no selection is unfired, for future orders, or when not every selection is
	 // held and their holds differ.
	 button.setDisabled(firstRun || (!allHold && !isSame) || isFutureOrder);

	 button.setSelected(isIndefinite);

	 menu.getMain().add(button);
	}
	
	private static void handleTaxSelections(Store store, CustomerOrderTax tax, Iterable<MainSelection> selections) {
	 // Adds the tax to each selection under the working-order lock and then refreshes the total
	 // due for the working order. The unlock in finally runs even if an add throws.
	 Manager.getOrderManager().getOrderLock().lock();
	 try {
	  for (MainSelection selection : selections) {
	   selection.add(tax);
	  }
	  
	  Display.displayTotalDue(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager());
	 } finally {
	  Manager.getOrderManager().getOrderLock().unlock();
	 }
	}
	
	private static void handleRemoveTaxSelections(Store store, Iterable<MainSelection> selections) {
	 // Mirror of handleTaxSelections: removes every exemption from each selection under the same
	 // lock, then refreshes the total due.
	 Manager.getOrderManager().getOrderLock().lock();
	 try {
	  for (MainSelection selection : selections) {
	   selection.removeAllExemptions();
	  }
	  
	  Display.displayTotalDue(store, Manager.getOrderManager().getOrder(), Manager.getOrderBackupManager());
	 } finally {
	  Manager.getOrderManager().getOrderLock().unlock();
	 }
	}
	
	private static boolean isModifiable(Store store, Menu menu, Selection selection) {
	 // Checks for modifiability in this order: enabled store preparation groups, enabled groups on
	 // the recipe, then enabled menu extras not already in the recipe. Any hit makes the result
	 // true. With no hit and a recipe, the recipe's ingredients decide. With neither a hit nor a
	 // recipe, the result is false.
	 Recipe recipe = (Recipe) selection.getRecipe(); boolean result = true; 
	 
	 Enumeration<com.valvaza.touchscreen.PreparationGroup> groups = store.getPreparationGroups(true);
	 boolean hasGroups = false;
	 while (groups.hasMoreElements()) {
	  if (!groups.nextElement().isDisabled()) {
	   hasGroups = true;
	   break;
	  }
	 }
	 
	 if (!hasGroups && recipe != null) {
	  Enumeration<PreparationGroup> recipeGroups = selection.getRecipe().getPreparationGroups();
	  while (recipeGroups.hasMoreElements()) {
	   if (!((com.valvaza.touchscreen.PreparationGroup) recipeGroups.nextElement()).isDisabled()) {
	    hasGroups = true;
	    break;
	   }
	  }
	 }
	 
	 if (!hasGroups && menu != null) {
	  Enumeration<AdditionalIngredient> addIngr = menu.getAdditionalIngredients();
	  while (addIngr.hasMoreElements()) {
	   AdditionalIngredient additionalIngredient = addIngr.nextElement();
	   
	   com.valvaza.touchscreen.Ingredient ingr = additionalIngredient.getIngredient();
	   if (!additionalIngredient.isDisabled() && (recipe == null || !recipe.contains(ingr))) {
	    //If there are available additional ingredients, then we consider the selection modifiable
	    hasGroups = true; break;
	   }
	  }
	 }
	 
	 if (!hasGroups && recipe != null) {
	  result = false;
	  // Only enabled ingredients count. For example, a recipe whose ingredients are all required
	  // and not modifiable returns false.
	  for (Ingredient ingr : recipe.getIngredients()) {
	   if (!ingr.isDisabled()) {
	    if (recipe.isRequired(ingr)) {
	     if (recipe.isModifiable(ingr)) {
	      //A required ingredient that can still be modified makes the selection modifiable
	      result = true; break;
	     }
	    } else {
	     //If there are any non-required ingredients, then the selection is modifiable
	     result = true; break;
	    }
	   }
	  }
	 } else {
	  result = hasGroups;
	 }
	 
	 return result;
	}
	
	private static boolean allowTransfer(CustomerOrder order) {
	 // Transfer is allowed when the order has no payments or when every payment is of type 10.
	 // Three payments with two of type 10 return false.
	 boolean result = true;
	 
	 if (order.getPaymentCount() != 0) {
	  int paymentCount = 0;
	  
	  for (com.valvaza.Payment payment : order.getPayments()) {
	   if (payment.getType() == 10) paymentCount++;
	  }
	  
	  if (order.getPaymentCount() != paymentCount) result = false;
	 }
	 
	 return result;
	}
	
	
	/////////////////////////**Selections**/////////////////////////
	public static ArrayList<MainSelection> getSelections(CustomerOrder order, RequestEventMessage requestMessage) {
	 // Returns an empty list, never null, unless "selections" is a non-empty list whose first
	 // element is a String. Unknown ids and selections that are not MainSelection are skipped.
	 MappableMap mappableMap = (MappableMap)requestMessage.getMappable();
	 ArrayList<MainSelection> selections = new ArrayList<MainSelection>();

	 if (mappableMap != null && mappableMap.getMap().get("selections") != null && !((ArrayList)mappableMap.getMap().get("selections")).isEmpty() && ((ArrayList)mappableMap.getMap().get("selections")).get(0) instanceof String) {
	  for (String selectionRemoteId : (ArrayList<String>)mappableMap.getMap().get("selections")) {
	   Selection selection = order.getSelection(selectionRemoteId, true);

	   if (selection != null && selection instanceof MainSelection) {
	    selections.add((MainSelection)selection);
	   }
	  }
	 }

	 return selections;
	}
	
	protected static ArrayList<MainSelection> getSelections(Store store, CustomerOrder order, String groupName) {
	 // Keeps the active selections whose group name, as computed by CustomerOrder for this store,
	 // equals groupName.
	 ArrayList<MainSelection> selections = new ArrayList<MainSelection>();

	 for (MainSelection selection : order.getActiveSelections()) {
	  if (CustomerOrder.getGroupName(store, selection).equals(groupName)) {
	   selections.add(selection);
	  }
	 }
	 
	 return selections;
	}
	
	protected static ArrayList<com.valvaza.touchscreen.Preparation> getPreparations(Store store, RequestEventMessage requestMessage) {
	 // Preparation ids arrive as decimal strings, so a non-numeric id throws
	 // NumberFormatException. Ids with no matching preparation are skipped.
	 MappableMap mappableMap = (MappableMap) requestMessage.getMappable();
	 ArrayList<com.valvaza.touchscreen.Preparation> preparations = new ArrayList<com.valvaza.touchscreen.Preparation>();
	 
	 if (mappableMap != null && mappableMap.getMap().get("preparations") != null) {

	  for (String preparationId : (ArrayList<String>)mappableMap.getMap().get("preparations")) {
	   com.valvaza.touchscreen.Preparation preparation = (com.valvaza.touchscreen.Preparation) store.getPreparation(Long.parseLong(preparationId));
	   if (preparation != null) preparations.add(preparation);
	  }
	 }
	 
	 return preparations;
	}
	
	///////////////////////// **Order **//////////////////////////
	protected static String getReason(RequestEventMessage request) {
	 // These three getters return null when the request has no payload and throw
	 // ClassCastException if the value is not a String.
	 return (request.getMappable() == null ? null : (String)((MappableMap)request.getMappable()).getMap().get("reason"));
	}
	
	protected static String getComment(RequestEventMessage request) {
	 return (request.getMappable() == null ? null : (String)((MappableMap)request.getMappable()).getMap().get("comment"));
	}
	
	protected static String getAmount(RequestEventMessage request) {
	 return (request.getMappable() == null ? null : (String)((MappableMap)request.getMappable()).getMap().get("amount"));
	}

	private static UIResponseEventMessage getPaymentInfo(UIRequestEventMessage uiMessage, Store store, Terminal terminal, String orderId) throws Exception {
	 // If orderId names the working order, the info is built from it under the order lock, and
	 // exceptions there are rethrown. Otherwise, or when the working order is null, the order is
	 // read under its read lock. A missing order or a failure is reported as an error Status.
	 ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
	 
	 UIResponseEventMessage responseMessage = null;
	 
	 if (orderId.equals(Manager.getOrderManager().getOrderRemoteId())) {
	  Manager.getOrderManager().getOrderLock().lock();
	  try {
	   if (Manager.getOrderManager().getOrder() != null) {
	    responseMessage = Application.generateResponseMessage(uiMessage, new OrderPaymentInfo(store, Manager.getOrderManager().getOrder()));
	   }
	  } catch(Exception e) { throw e; } finally { Manager.getOrderManager().getOrderLock().unlock(); }
	 }
	 
	 if (responseMessage == null) {
	  // Unlike the timed lock in orderList, this read lock is taken with no time limit argument
	  // and is always released in finally.
	  orderSafe.lockReadLock(orderId);
	  try {
	   CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(orderId);
	   if (order != null) {
	    responseMessage = Application.generateResponseMessage(uiMessage, new OrderPaymentInfo(store, order));
	   } else {
	    responseMessage = Application.generateResponseMessage(uiMessage, new Status(true, 0, "Order not found."));
	   }
	  } catch (Exception e) {
	   responseMessage = Application.generateResponseMessage(uiMessage, new Status(true, 0, e.getMessage()));
	  } finally {
	   orderSafe.unlockReadLock(orderId);
	  }
	 }
	 
	 return responseMessage;
	}
	
	private static UIResponseEventMessage getArchivedPaymentInfo(UIRequestEventMessage uiMessage, Store store, String orderId) throws Exception {
	 // orderId must be a decimal number. getArchivedOrder fills status on failure and that status
	 // becomes the response. A loaded order is released in finally after its info is built.
	 UIResponseEventMessage responseMessage = null;
	 
	 Status status = new Status();
	 CustomerOrder order = getArchivedOrder(store, Long.parseLong(orderId), status);
	 if (order != null) {
	  try {
	   responseMessage = Application.generateResponseMessage(uiMessage, new OrderPaymentInfo(store, order));
	  } catch (Exception e) {
	   responseMessage = Application.generateResponseMessage(uiMessage, new Status(true, 0, e.getMessage()));
	  } finally {
	   order.release();
	  }

	 } else{
	  responseMessage = Application.generateResponseMessage(uiMessage, status);
	 }
	 
	 return responseMessage;
	}
	
	private static UIResponseEventMessage nosherHomePay(UIRequestEventMessage uiMessage, Store store, Terminal terminal, String phone) throws Exception {
	 // Returns null when there is no working order. The phone value is appended unchanged after
	 // "&phone=" to the working order's URL.
	 UIResponseEventMessage responseMessage = null;
	 
	 Manager.getOrderManager().getOrderLock().lock();
	 try {
	  if (Manager.getOrderManager().hasWorkingOrder()) {
	   // The same connect and read timeouts are set on the request and passed to fetchAsString.
	   int timeout = Configuration.getSocketConnectTimeout();
	   int readTimeout = Configuration.getSocketReadTimeout();
	   
	   FetchResult result = FetchResult.fetchAsString(Rest.get(Manager.getOrderManager().getOrder().getNosherHomePayUrl() + "&phone=" + phone).timeout(timeout).readTimeout(readTimeout).jsonContent(), timeout, readTimeout);
      
	   // HTTP 200 gives a success Status with "Message Sent". Any other code becomes an error
	   // Status carrying that code and the server's message.
	   if (result.getResponseCode() == 200) {
	    responseMessage = Application.generateResponseMessage(uiMessage, new Status(false, result.getResponseCode(), "Message Sent"));
	   } else {
	    responseMessage = Application.generateResponseMessage(uiMessage, new Status(true, result.getResponseCode(), result.getResponseMessage()));
	   }
	  }
	 } finally {
      Manager.getOrderManager().getOrderLock().unlock();
	 }
	 
	 return responseMessage;
	}

	private static UIResponseEventMessage addDeposit(UIRequestEventMessage uiMessage, Store store, Terminal terminal) throws Exception {
	 // Delegates to the four-argument addDeposit with null as the last argument.
	 return addDeposit(uiMessage, store, terminal, null);
	}
}
