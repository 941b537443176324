/*
 * Serves the internal REST routes for customer orders on a store terminal: handleRequest reads the
 * remaining path tokens and sends each request to one of several handlers. These handlers list
 * orders by offset, list new or changed orders against the remote ids a client already holds,
 * return one order's details, write a payment, report pending-update flags, or, when no token is
 * left, merge and write a whole order. The four listing routes share one class-wide ReentrantLock
 * taken with tryLock, and read each order under a per-remote-id read lock from the order manager's
 * ObjectSafe. Order and payment writes instead take that order's write lock with a bounded wait.
 * writeCustomerOrder merges incoming data into a clone of the stored order through getSelection,
 * setMainSelection, retainSides, removeSelection and getDiscount, adjusting recipe counts as the
 * merge goes. getOrdersInput and getNewOrdersInput build the request bodies a client sends to the
 * byRemoteId routes.
 */
package com.selnoto.touchscreen.rest.internal;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.system.NativeLookup;
import com.selnoto.CustomerOrderDiscount;
import com.selnoto.MainSelection;
import com.selnoto.OrderActivityLog;
import com.selnoto.Selection;
import com.selnoto.StoreNotOpenException;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.db.Serializable;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.rest.internal.DataResponse;
import com.selnoto.touchscreen.ComboSelection;
import com.selnoto.touchscreen.Customer;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.CustomerOrderTax;
import com.selnoto.touchscreen.DeliveryChargeSelection;
import com.selnoto.touchscreen.DepositSelection;
import com.selnoto.touchscreen.DonationSelection;
import com.selnoto.touchscreen.EBeerSelection;
import com.selnoto.touchscreen.GiftCardSelection;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.OrderBackupManager;
import com.selnoto.touchscreen.OrderInUseException;
import com.selnoto.touchscreen.OrderManager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.OverageSelection;
import com.selnoto.touchscreen.Payment;
import com.selnoto.touchscreen.PercentageSelection;
import com.selnoto.touchscreen.RoundingSelection;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.SideSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.TaxAdjustmentSelection;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.TimeBasedSelection;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.touchscreen.WrongMasterException;
import com.selnoto.util.ObjectSafe;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds the static request handlers plus two instance builders for client request bodies; types
 * such as OrderData, PaymentData, GetOrdersInput, RetSelection and RetDiscount, and helpers such
 * as setOrder, setSelection, setPayment and setCustomer, are used here without qualification.
 */
public class CustomerOrderRest extends com.selnoto.rest.internal.CustomerOrderRest {
    /**
     * Cap written into every GetOrdersInput and GetNewOrdersInput built here; the server side
     * stops adding orders once its result list holds this many and marks the response partial.
     */
    public static final int MAX_ORDERS_FETCH = 250; 
    /**
     * Wait passed to tryLockWriteLock by writeCustomerOrder and writePayment; if the order's write
     * lock is not obtained within it, OrderInUseException is thrown and nothing is changed.
     */
    private static final int ORDER_LOCK_WAIT_TIMEOUT = 250;
    /**
     * Shared by every thread and instance; the four listing routes take it with tryLock, which
     * does not wait, so a listing that overlaps another gets an "Orders In Use." error instead of
     * blocking. Order and payment writes do not take it.
     */
    private static final ReentrantLock lock = NativeLookup.create(ReentrantLock.class);
    /**
     * The tokenizer is positioned after the orders prefix of the path. For example, a GET of
     * "offset/0/max/50" calls getOrdersByOffset with offset 0 and max 50. Any path or HTTP method
     * that matches no branch leaves response null, and null is what gets returned, for instance
     * "offset/5" with no "max/N" or a GET on "byRemoteId".
     */
    public static ResponseEventMessage handleRequest(Store store, Terminal terminal, RequestEventMessage message, StringTokenizer tokenizer) throws Exception {
        ResponseEventMessage response = null;
        if(tokenizer.hasMoreElements()) {
            switch(tokenizer.nextToken()) {
                case "offset":
                    if(tokenizer.hasMoreElements()) {
                        if(message.isGet()) {
                            // A non-numeric offset or max makes Integer.parseInt throw
                            // NumberFormatException, which propagates out of handleRequest before
                            // the lock is touched.
                            int offset = Integer.parseInt(tokenizer.nextToken());
                            if(tokenizer.hasMoreElements()) {
                                if(tokenizer.nextToken().equals("max")) {
                                    if(tokenizer.hasMoreElements()) {
                                        int max = Integer.parseInt(tokenizer.nextToken());
                                        // The unlock sits in a finally block, so the bulk lock is
                                        // released even when the listing throws.
                                        if(lock.tryLock()) {
                                            try {
                                                response = getOrdersByOffset(message, store, terminal, offset, max);
                                            } finally {
                                                lock.unlock();
                                            }
                                        } else {
                                            response = Application.generateResponseMessage(message, Application.generateErrorStatus("Orders In Use."));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                // A PUT whose body is a GetOrdersInput listing the orders the client holds and
                // their versions; the reply holds orders the client lacks plus those newer than
                // its copies.
                case "byRemoteId":
                    if(message.isPut()) {
                        //Orders updated buffer
                        if(lock.tryLock()) {
                            try {
                                response = getOrdersByRemoteId(message, store, terminal);
                            } finally {
                                lock.unlock();
                            }
                        } else {
                            response = Application.generateResponseMessage(message, Application.generateErrorStatus("Orders In Use."));
                        }
                    }
                    break;
                // Only the path "new/byRemoteId" with PUT is served here; its body lists the
                // remote ids the client holds, and no version comparison is made.
                case "new":
                    if(tokenizer.hasMoreElements()) {
                        if(tokenizer.nextToken().equals("byRemoteId")) {
                            if(message.isPut()) {
                                //New orders without version check
                                if(lock.tryLock()) {
                                    try {
                                        response = getNewOrdersByRemoteId(message, store, terminal);
                                    } finally {
                                        lock.unlock();
                                    }
                                } else {
                                    response = Application.generateResponseMessage(message, Application.generateErrorStatus("Orders In Use."));
                                }
                            }
                        }
                    }
                    break;
                // A GET of "remoteId/<id>" returns that single order, or an empty response when it
                // is missing or petty cash.
                case "remoteId":
                    if(tokenizer.hasMoreTokens()) {
                        if(message.isGet()) {
                            //Order details
                            if(lock.tryLock()) {
                                try {
                                    response = getOrderByRemoteId(message, store, terminal, tokenizer.nextToken());
                                } finally {
                                    lock.unlock();
                                }
                            } else {
                                response = Application.generateResponseMessage(message, Application.generateErrorStatus("Orders In Use."));
                            }
                        }
                    }
                    break;
                case "payment":
                    // The payment route does not take the bulk lock; writePayment relies on the
                    // order's own write lock. The finally block calls release on the payload
                    // whether writePayment succeeds or throws.
                    if(message.isPut() && message.getMappable() instanceof PaymentData) {
                        PaymentData data = (PaymentData)message.getMappable();
                        try {
                            response = Application.generateResponseMessage(message, writePayment(store, data));                        
                        } finally {
                            data.release();
                        }
                    }
                    break;
                case "hasUpdatesPending":
                    if(tokenizer.hasMoreElements()) {
                        String type = tokenizer.nextToken();
                        switch(type) {
                            case "user":
                                if(tokenizer.hasMoreElements()) {
                                    String user = tokenizer.nextToken();
                                    if(tokenizer.hasMoreElements()) {
                                        if(message.isGet()) {
                                            response = hasUserUpdatesPending(message, store, user, Boolean.parseBoolean(tokenizer.nextToken()));
                                        }
                                    }
                                }
                                break;
                            default:
                                if(message.isGet()) {
                                    // Boolean.parseBoolean gives true only for "true" in any
                                    // letter case, so any other token, such as "1", asks with
                                    // brief set to false.
                                    response = hasUpdatesPending(message, Boolean.parseBoolean(type));
                                }
                        }
                    } 
                    break;
            }
        } else {
            // With no path token left, a PUT carrying OrderData writes a full order; the payload
            // is released in the finally block whatever the outcome.
            if(message.isPut() && message.getMappable() instanceof OrderData) {
                OrderData data = (OrderData)message.getMappable();
                try {
                    response = Application.generateResponseMessage(message, writeCustomerOrder(store, data));
                } finally {
                    data.release();
                }
            }
        }
        return response;
    }    

    /**
     * The first lookup, done without a lock, skips missing and petty-cash orders. The read lock is
     * then taken and the order fetched again, so the serialized object is whatever the manager
     * holds while the lock is in force.
     */
    private static ResponseEventMessage getOrderByRemoteId(RequestEventMessage message, Store store, Terminal terminal, String remoteId) throws Exception {
        MappingFactoryAdapter factory = getMappingFactoryAdapter(store);
        CustomerOrder order;
        try {
            ObjectSafe safe = Manager.getOrderManager().getOrderSafe();
            
            order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
            if (order != null && order.getType() != CustomerOrder.TYPE_PETTY_CASH) {
               
            	safe.lockReadLock(remoteId);

                 try {
            		order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
            		
	                return Application.generateResponseMessage(message, new MappableMap(order.write(factory, false)));
                 }finally {

                	 safe.unlockReadLock(remoteId);
                	 
                 }
            }
            // Reached when the order is unknown or is petty cash; the reply carries no order data.
            return Application.generateResponseMessage(message);
            
        }  catch(Exception ex) {
            // The exception is logged and rethrown; handleRequest's finally block still releases
            // the bulk lock.
            Log.e(ex);
            throw ex;
        }

    }
    /**
     * Runs two passes that share one size cap. The first sends every non-petty-cash order the
     * client did not list. The second sends the listed orders that isNewer reports as newer than
     * the client's copy. Example with maxOrders 250: 240 unlisted orders and 20 stale ones give
     * 240 from the first pass and 10 from the second; the 11th stale order sets partial and stops
     * the loop.
     */
    private static ResponseEventMessage getOrdersByRemoteId(RequestEventMessage message, Store store, Terminal terminal) throws Exception {
        GetOrdersInput input = (GetOrdersInput)message.getMappable();
        MappingFactoryAdapter factory = getMappingFactoryAdapter(store);
        DataResponse response = new DataResponse();
        ArrayList<Map>data = new ArrayList();
        try {
            ObjectSafe safe = Manager.getOrderManager().getOrderSafe();

            Enumeration e = Manager.getOrderManager().getOrders();
            while(e.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)e.nextElement();
                String remoteId = order.getRemoteId();
                // contains is checked against the client's list; true means the client already has
                // some version of this order, which leaves it to the second pass.
                boolean found = input.contains(remoteId);
                CustomerOrder fetchedOrder = null;

                if(order.getType() != CustomerOrder.TYPE_PETTY_CASH && !found) {
                    // A null maxOrders means no cap, so every qualifying order is added.
                    if(input.getMaxOrders() == null || data.size() < input.getMaxOrders()) {
                    	
                        safe.lockReadLock(remoteId);

                     		try {
                     			  // The order is fetched again under its read lock; if it was
                     			  // removed after the enumeration yielded it, the result is null
                     			  // and the order is skipped.
                     			  fetchedOrder = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);

             		            if(fetchedOrder != null) {
                                    Log.p("getOrdersByRemoteId new order: " + fetchedOrder.getName() + " (remoteId: " + fetchedOrder.getRemoteId() + " - " + fetchedOrder.getVersion() + " - " + fetchedOrder.getDateUpdated() + ")");
                                    data.add(fetchedOrder.write(factory, false));
             		            }
                         } finally {
                        	 
                        	 safe.unlockReadLock(remoteId);

                         }
                    } else {
                        // partial tells the client more orders remain; break ends the first pass,
                        // and because the list is already full, the second pass is skipped too.
                        response.setPartial(true);
                        
                        break;
                    }                        
                }
            }
           
            // The second pass runs only while room is left under the cap.
            if(input.getMaxOrders() == null || data.size() < input.getMaxOrders()) {
            	
                for(GetOrderInput i : input.getOrders()) {
                    CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(i.getRemoteId());
                    if(order != null) {
                        if(order.getType() != CustomerOrder.TYPE_PETTY_CASH) {
                            // isNewer receives the client's version, latestElapsed and
                            // dateUpdated, the same three fields that getOrdersInput puts into
                            // each GetOrderInput. Orders the client lists that the manager no
                            // longer has are passed over without a word.
                            if(order.isNewer(i.getVersion(), i.getLatestElapsed(), i.getDateUpdated())) {
                                if(input.getMaxOrders() == null || data.size() < input.getMaxOrders()) {
                                	
                                    safe.lockReadLock(i.getRemoteId());
                                    
                                    try {
                                	   CustomerOrder order2 = (CustomerOrder)Manager.getOrderManager().getOrder(i.getRemoteId());
                                	   
                                	   Log.p("getOrdersByRemoteId newer version: " + order2.getName() + " (remoteId: " + order2.getRemoteId() + " - "  + order2.getVersion() + " - " + order2.getDateUpdated() + 
                                       		" (" + order2.getDateUpdated() +")" + " - " + order2.getLatestElapsed() + " - "  + i.getVersion() + " - " + i.getDateUpdated() + " (" + i.getDateUpdated() +")" + " - " + i.getLatestElapsed() +")"); 
                                	   
                                       data.add(order2.write(factory, false));
                                       
                                    } finally {
                                        safe.unlockReadLock(i.getRemoteId());
                                    }                        
                                } else {
                                    response.setPartial(true);
                                    
                                    break;
                                }                        
                            }
                        }                    
                    }                        
                }                
            }
            // Every listing reply carries the store's update date and the server's current time
            // alongside the order maps.
            response.setData(data);
            response.setDateUpdated(store.getStoreDateUpdated());
            response.setCurrentTime(new Date());            
            
            return Application.generateResponseMessage(message, response);
        } catch(Exception ex) {
            Log.e(ex);
            throw ex;
        }
    }
    /**
     * Has the same loop as the first pass of getOrdersByRemoteId: only orders missing from the
     * client's id list are sent. Changed orders the client already holds are never resent here,
     * and the cap and partial flag work the same way.
     */
    private static ResponseEventMessage getNewOrdersByRemoteId(RequestEventMessage message, Store store, Terminal terminal) throws Exception {
        GetNewOrdersInput input = (GetNewOrdersInput)message.getMappable();
        MappingFactoryAdapter factory = getMappingFactoryAdapter(store);
        DataResponse response = new DataResponse();
        ArrayList<Map>data = new ArrayList();
        try {
            ObjectSafe safe = Manager.getOrderManager().getOrderSafe();
            Enumeration e = Manager.getOrderManager().getOrders();
            while(e.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)e.nextElement();    
                String remoteId = order.getRemoteId();
                boolean found = input.contains(remoteId);
                if(order.getType() != CustomerOrder.TYPE_PETTY_CASH && !found) {
                    if(input.getMaxOrders() == null || data.size() < input.getMaxOrders()) {
                        safe.lockReadLock(remoteId);
                        try {
                        	CustomerOrder order1 = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                        	
                        	if(order1 != null) {
                                data.add(order1.write(factory, false));
                        	}
                        } finally {
                            safe.unlockReadLock(remoteId);
                        }                        
                    } else {
                        response.setPartial(true);
                        break;
                    }                        
                }
            }
            response.setData(data);
            response.setDateUpdated(store.getStoreDateUpdated());
            response.setCurrentTime(new Date());            
            
            return Application.generateResponseMessage(message, response);
        } catch(Exception ex) {
            Log.e(ex);
            throw ex;
        }
    }
    /**
     * offset counts every enumerated order, petty cash included, and i is incremented before the
     * test, so offset 0 keeps the first order. Example: orders A B C D E F G with C as petty cash,
     * offset 2 and max 3. A and B are skipped by offset, C is ignored, D E F fill the list, and G
     * sets partial.
     */
    private static ResponseEventMessage getOrdersByOffset(RequestEventMessage message, Store store, Terminal terminal, int offset, int max) throws Exception {
        MappingFactoryAdapter factory = getMappingFactoryAdapter(store);
        DataResponse response = new DataResponse();
        ArrayList<Map>data = new ArrayList();
        try {
            ObjectSafe safe = Manager.getOrderManager().getOrderSafe();
            Enumeration e = Manager.getOrderManager().getOrders();
            int i = 0;
            while(e.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)e.nextElement();    
                i++;
                if(i <= offset) {
                    continue;
                } else {
                    if(order.getType() != CustomerOrder.TYPE_PETTY_CASH) {
                        // partial is set only when another non-petty-cash order exists past a full
                        // list; if exactly max orders remain, the reply is complete and partial
                        // stays false.
                        if(data.size() < max) {
                            String remoteId = order.getRemoteId();
                            safe.lockReadLock(remoteId);
                            try {
                                order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                                if(order != null) {
                                    data.add(order.write(factory, false));
                                }
                            } finally {
                                safe.unlockReadLock(remoteId);
                            }                        
                        } else {
                            response.setPartial(true);
                            break;
                        }                        
                    }                        
                }
            }
            response.setData(data);
            response.setDateUpdated(store.getStoreDateUpdated());
            response.setCurrentTime(new Date());            
            
            return Application.generateResponseMessage(message, response);
        } catch(Exception ex) {
            Log.e(ex);
            throw ex;
        }
    }
    /**
     * Builds the body for the byRemoteId PUT. terminal is this device's terminal id, while type
     * holds the terminalId argument. Each GetOrderInput child records the remoteId, dateUpdated,
     * latestElapsed and version that the server later hands to isNewer.
     */
    public GetOrdersInput getOrdersInput(Store store, int terminalId) {
        GetOrdersInput data = new GetOrdersInput();
        data.setTerminal(Manager.getTerminal().getId());
        data.setType(terminalId);
        data.setMaxOrders(MAX_ORDERS_FETCH);
        Enumeration e = Manager.getOrderManager().getOrders();
        
        while(e.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)e.nextElement();
            // type 2 only collects online orders
            if(terminalId != 2 || order.isOnlineOrder()) {
                // The order is fetched again by remote id and the online-only test for type 2 is
                // applied once more to that fetched object; ids that getOrder no longer resolves
                // are left out.
                order = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId());
                if(order != null) {
                    if(terminalId != 2 || order.isOnlineOrder()) {
                        GetOrderInput child = new GetOrderInput();
                        child.setRemoteId(order.getRemoteId());
                        child.setDateUpdated(order.getDateUpdated());
                        child.setLatestElapsed(order.getLatestElapsed());
                        child.setVersion(order.getVersion());
                        data.add(child);
                    }
                }
            }
        }

        return data;
    }
    /**
     * Builds the body for the new/byRemoteId PUT: it holds only remote ids, filtered to online
     * orders when the type is 2, and the server replies with orders whose ids are absent from this
     * list.
     */
    public GetNewOrdersInput getNewOrdersInput(Store store, int terminalId) {
        GetNewOrdersInput data = new GetNewOrdersInput();
        data.setTerminal(Manager.getTerminal().getId());
        data.setType(terminalId);
        data.setMaxOrders(MAX_ORDERS_FETCH);
        Enumeration e = Manager.getOrderManager().getOrders();
        
        while(e.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)e.nextElement();
            // type 2 only collects online orders
            if(terminalId != 2 || order.isOnlineOrder()) {
                order = (CustomerOrder)Manager.getOrderManager().getOrder(order.getRemoteId());
                if(order != null) {
                    if(terminalId != 2 || order.isOnlineOrder()) {
                        data.add(order.getRemoteId());
                    }
                }
            }
        }

        return data;
    }
    /**
     * Merges OrderData into the stored order under its write lock. It first checks mastership and
     * store state. It then clones the current order, or creates a new one, and applies header and
     * customer data, batch, selections, removals, discounts, logs, rules and closing to that
     * clone. Finally it persists the clone through writeOrder and returns the written order. When
     * writeParent or newer ends up true, the reply is replaced by a copy whose id is -1, and a
     * notice is added to the message.
     */
    private static DataResponse writeCustomerOrder(Store store, OrderData data) throws Exception {
        DataResponse response = new DataResponse();
        MappingFactoryAdapter factory = getMappingFactoryAdapter(store);
        CustomerOrder temp = null;
        try {
            StringBuilder errors = new StringBuilder();
            CustomerOrder order = (CustomerOrder)data.getOrder();
            String remoteId = order.getRemoteId();
            long lastUpdated = order.getLastUpdated();
            long latestElapsed = order.getLatestElapsed();
            String version = order.getVersion();
            String master = order.getMaster();
            boolean wasMaster = order.wasMaster();
            boolean wasHeldInvalidMaster = false;
            // When the order names a master and this terminal is not master for it, the write
            // still goes ahead in one case only: the order claims mastership, its version id
            // equals this terminal's id, and isMasterOnHoldOrderIOSHanheld accepts it. In every
            // other case WrongMasterException carries the current master, or an empty string when
            // the order is unknown here.
            if(master.length() != 0) {
                if(!Manager.getOrderManager().isMaster(remoteId)) {
                    if(order.isMaster() && 
                            order.getVersionId() == Manager.getTerminal().getId() &&
                            OrderManager.isMasterOnHoldOrderIOSHanheld(store, order)) {
                        wasHeldInvalidMaster = true;                        
                    } else {
                        CustomerOrder cur = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                        throw new WrongMasterException(cur == null ? "" : cur.getMaster());
                    }
                }
            }
            ObjectSafe safe = Manager.getOrderManager().getOrderSafe();
            if(master.length() != 0 && !Manager.getOrderManager().isMaster(remoteId)) {
                if(order.isMaster() && 
                        order.getVersionId() == Manager.getTerminal().getId() &&
                        OrderManager.isMasterOnHoldOrderIOSHanheld(store, order)) {
                    wasHeldInvalidMaster = true;                        
                }
            }
            // set when the order was modified on a different terminal
            boolean writeParent = false;
            boolean newer = false;
            CustomerOrder retorder = null;
            // If the write lock is not obtained within ORDER_LOCK_WAIT_TIMEOUT, the else branch
            // throws OrderInUseException. When it is obtained, the finally block paired with this
            // try is what releases it.
            if(safe.tryLockWriteLock(remoteId, ORDER_LOCK_WAIT_TIMEOUT)) {
                try {
                    // Store state is checked only after the lock is held. Closed and closing
                    // stores are rejected with a localized StoreNotOpenException, which the catch
                    // below logs with Log.p instead of a stack trace.
                    if(!store.isOpen()) {
                        throw new StoreNotOpenException(Selnoto.getResourceBundle().getString("ORDERHANDLER_STORE_IS_CLOSED"));
                    } else if(store.isClosing()) {
                        throw new StoreNotOpenException(Selnoto.getResourceBundle().getString("ORDERHANDLER_STORE_IS_CLOSING"));
                    }
                    Date dateUpdated = order.getDateUpdated();

                    // The backup manager is given the working copy, handed to writeOrder, and
                    // released in the finally block even when the merge throws.
                    OrderBackupManager omanager = new OrderBackupManager();
                    try {
                        CustomerOrder cur = null;
                        // An empty remote id never matches a stored order, so such a write always
                        // creates a new order.
                        if(remoteId.length() > 0) {
                            cur = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                        }
                        boolean newOrder = false;
                        if(cur == null) {
                            // A new order arriving with both a remote id and a master sets
                            // writeParent, so the caller receives the written order back in the
                            // replacement reply.
                            temp = Manager.getOrderManager().newOrderFromServer();
                            if(remoteId.length() > 0 && master.length() != 0) {
                                writeParent = true;
                            }
                            newOrder = true;
                        } else {
                            // Changes go to a clone, and the stored order is replaced only by the
                            // writeOrder call further down.
                            temp = Manager.getOrderManager().cloneOrder(cur);
                        }
                        if(!newOrder) {
                            // For an existing future order whose incoming batch id is not -1,
                            // recipe counts for every active selection are added at quantity times
                            // 100 times multiplier, rounded. For example, quantity 2 at multiplier
                            // 0.5 gives order(100). Combo sub-selections are also multiplied by
                            // the combo quantity. Recipe changes are switched off for future
                            // orders during the merge below, because getSelection and
                            // removeSelection receive !isFutureOrder().
                            if(temp.isFutureOrder()) {
                                if(order.getBatchId() != -1L) {
                                    for(MainSelection selection : temp.getActiveSelections()) {
                                        if(selection.getRecipe() != null) {
                                            selection.getRecipe().order((int)Math.round((selection.getQuantity() * 100) * selection.getMultiplierForCalculation()));
                                        }
                                        if(selection instanceof ComboSelection) {
                                            for(MainSelection combo : ((ComboSelection)selection).getActiveSelections()) {
                                                if(combo.getRecipe() != null) {
                                                    combo.getRecipe().order((int)Math.round(((combo.getQuantity() * 100) * combo.getMultiplierForCalculation()) * selection.getQuantity()));
                                                }                        
                                            }                                
                                        }
                                    }
                                }
                            }
                        }
                        omanager.setOrder(temp);
                        // newer is computed only for orders that name a master, from the clone's
                        // isNewer against the incoming version, latestElapsed and dateUpdated.
                        if(master.length() != 0) {
                            newer = temp.isNewer(version, latestElapsed, dateUpdated);
                        }
                        Customer customer = (Customer)temp.getCustomer();
                        // Header and customer fields are copied only when the incoming lastUpdated
                        // is later than the clone's. A Customer is created when the order has
                        // none, and a closed order is reopened before setOrder applies the fields.
                        if(lastUpdated > temp.getLastUpdated()) {
                            if(order.getCustomer() != null) {        
                                if(customer == null) {
                                    customer = new Customer();
                                }
                                if(lastUpdated > temp.getLastUpdated()) {
                                    setCustomer(factory, customer, store, order.getCustomer(), true);                                         
                                }
                            }                                
                            if(temp.isClosed()) {
                                Log.p("RE-OPEN ORDER: " + temp.getName() + " (Remote ID: " + temp.getRemoteId() + ", ID: " + temp.getId() + ")");
                                temp.reOpen();
                            }
                            setOrder(temp, store, customer, order);                                
                        }
                        // A non-future order left in another batch is moved into the store's
                        // current batch, and newer is forced so that the client receives the
                        // replacement reply.
                        if(temp.getBatchId() != store.getBatchId() && !temp.isFutureOrder()) {
                            temp.setBatchId(store.getBatchId());
                            newer = true;
                        }
                        // Each incoming selection is resolved by getSelection, with recipe changes
                        // enabled unless the order is a future order. A quantity above zero merges
                        // its details through setMainSelection and keeps it on the order. A
                        // quantity of zero or below removes and releases it. When getSelection
                        // yields no selection, writeParent is set.
                        if(data.getSelections() != null) {
							for(MainSelection selectionTo : data.getSelections()) {
								RetSelection child = getSelection(store, temp, selectionTo,
										!temp.isFutureOrder());
								MainSelection selection = (MainSelection) child.selection;
								if (selection != null) {
									if (child.applyChanges) {
										if (temp.isClosed()) {
											Log.p("RE-OPEN ORDER: " + temp.getName() + " (Remote ID: "
													+ temp.getRemoteId() + ", ID: " + temp.getId() + ")");
											temp.reOpen();
										}
										if (selection.getQuantity() > 0) {
											boolean writeOrder = setMainSelection(selection, store, temp,
													selectionTo);
											// Once writeParent is true it stays true; otherwise it
											// takes setMainSelection's result, which is true when
											// a side or combo sub-selection could not be resolved.
											if (writeParent) {
												writeParent = true;
											} else {
												writeParent = writeOrder;
											}
											temp.add(selection);
										} else {
											temp.remove(selection);
											selection.release();
										}
										// Selection messages are collected into errors, joined by
										// newlines; a message already found as a substring of
										// errors is not appended a second time.
										if (selection.getMessage() != null) {
											if (selection.getMessage().length() > 0) {
												if (errors.toString().indexOf(selection.getMessage()) == -1) {
													if (errors.length() > 0) {
														errors.append("\n");
													}
													errors.append(selection.getMessage());
													selection.setMessage(null);
												}
											}
										}
										selection.setChangedBy(selectionTo.getChangedBy());
									}
								} else {
									writeParent = true;
								}
							}
						}
                        // Removed selections are matched by remote id. Their recipe counts are
                        // reversed unless the order is a future order, and selections the clone no
                        // longer holds are ignored.
                        if(data.getRemovedSelections() != null) {
                            for(MainSelection selectionTo : data.getRemovedSelections()) {
                                MainSelection selection = (MainSelection)temp.getSelection(selectionTo.getRemoteId());
                                if(selection != null) {
                                    if(temp.isFutureOrder()) {
                                        removeSelection((User)selectionTo.getChangedBy(), temp, selection, false);
                                    } else {
                                        removeSelection((User)selectionTo.getChangedBy(), temp, selection, true);
                                    }
                                }
                            }
                        }
                        // getDiscount finds the discount or creates it, and applyChanges says
                        // whether the incoming copy replaced its fields; only then is it re-added,
                        // reopening a closed order first. A null discount sets writeParent.
                        if(data.getDiscounts() != null) {
                            for(CustomerOrderDiscount discountTo : data.getDiscounts()) {
                                RetDiscount child = getDiscount(factory, store, temp, discountTo);
                                CustomerOrderDiscount discount = child.discount;
                                if(discount != null) {
                                    if(child.applyChanges) {
                                        if(temp.isClosed()) {
                                            Log.p("RE-OPEN ORDER (STORE: " + store.getExtendedName() + " (ID: " + store.getId() + ") " + new SimpleDateFormat().format(new Date()) + "): " + temp.getName() + " (Remote ID: " + temp.getRemoteId() + ", ID: " + temp.getId() + ")");
                                            temp.reOpen();
                                        }
                                        temp.add(discount);
                                    }
                                } else {
                                    writeParent = true;
                                }
                            }
                        }
                        if(data.getRemovedDiscounts() != null) {
                            for(CustomerOrderDiscount discountTo : data.getRemovedDiscounts()) {
                                // A removed discount is looked up by remote id first and then by
                                // numeric id; if neither matches, nothing is removed.
                                CustomerOrderDiscount discount = temp.getDiscount(discountTo.getRemoteId());
                                if(discount == null) {
                                    discount = temp.getDiscount(discountTo.getId());
                                }
                                if(discount != null) {
                                    temp.remove(discount);
                                }
                            }
                        }
                        if(data.getLogs() != null) {
                            // Each activity log is added on its own, so a log that throws is
                            // recorded with Log.e and skipped while the rest of the write
                            // continues.
                            for(OrderActivityLog log : data.getLogs()) {
                                try {
                                    temp.add(log);
                                } catch(Exception ex) {
                                    Log.e(ex);
                                }
                            }
                        }
                        // Rules are copied from the incoming order only after every selection and
                        // discount change has been applied to the clone.
                        setOrderRules(temp, order);
                        temp.clearCache();
                        // Only existing orders are closed here. An empty order gets zero seats
                        // first, and a failure in close is added to the reply message and sets
                        // writeParent, while the write itself goes on.
                        if(!newOrder) {
                            if(order.isClosed()) {
                                if(temp.isEmpty()) {
                                    temp.setSeats(0);
                                }
                                try {
                                    temp.close();
                                } catch(Exception ex) {
                                    if(errors.length() > 0) {
                                        errors.append("\n");
                                    }
                                    errors.append(ex.getMessage());
                                    writeParent = true;
                                }
                            }
                        }
                        try {
                            // For non-future orders, a close date later than the server clock is
                            // cut back to now. For example, a close date ten minutes ahead is
                            // stored as the current time. Any exception in this block, including a
                            // null close date reaching getTime, is ignored and the close date
                            // stays as it was.
                            if(order.isClosed()) {
                                Date closeDate = order.getCloseDate();
                                Date now = new Date();
                                if(!temp.isFutureOrder() &&
                                    closeDate.getTime() > now.getTime()) {
                                    closeDate = now;                                      
                                }
                                temp.setCloseDate(closeDate);
                            }
                        } catch(Exception ex) {}
                        temp.setUpdated(true);
                        
                        // The clone and its backup manager are written through the order manager.
                        // A write that came from a former master, or from a held order that
                        // claimed mastership, is then touched.
                        retorder = Manager.getOrderManager().writeOrder(temp, omanager, null, true, false);
                        if(wasMaster || wasHeldInvalidMaster) {
                            Manager.getOrderManager().touchOrder(retorder);
                        }                        
                        // The normal reply is the order exactly as written, plus any collected
                        // selection or close messages.
                        ArrayList<Map> mdata = new ArrayList();
                        mdata.add(retorder.write(getMappingFactoryAdapter(store), false));
                        response.setData(mdata);
                        response.setDateUpdated(store.getStoreDateUpdated());
                        response.setCurrentTime(new Date());
                        if(errors.length() > 0) {
                            response.setMessage(errors.toString());
                        }
                        
                    } finally {
                        omanager.release();
                    }
                } catch(Exception ex) {
                    if(ex instanceof StoreNotOpenException) {
                        Log.p("ORDERHANDLER MESSAGE: (" + new Date() + "): " + ex.getMessage());
                    } else {
                        Log.e(ex);
                    }
                    throw ex;
                } finally {
                    safe.unlockWriteLock(remoteId);
                }
                // After the write lock is released, writeParent appends the localized notice for
                // orders modified on another terminal to the collected messages.
                if(writeParent) {
                    if(errors.length() > 0) {
                        errors.append("\n");
                    }
                    errors.append(Selnoto.getResourceBundle().getString("ORDERHANDLER_ORDER_MOD_DIFF_TERM"));
                }
                // In the replacement reply the written order is serialized again, its "id" entry
                // is set to -1 through the factory, and a fresh DataResponse carries it with all
                // messages.
                if(writeParent || newer) {
                    ArrayList<Map> mdata = new ArrayList();
                    Map map = retorder.write(getMappingFactoryAdapter(store), false);
                    factory.put(map, "id", -1);
                    mdata.add(map);
                    response = new DataResponse();
                    response.setData(mdata);
                    response.setDateUpdated(store.getStoreDateUpdated());
                    response.setCurrentTime(new Date());
                    if(errors.length() > 0) {
                        response.setMessage(errors.toString());
                    }
                }
                
            } else {
                throw new OrderInUseException();
            }
        } catch(Exception ex) {
            Log.e(ex);
            throw ex;
        }
        
        return response;
    }
    /**
     * Finds the target selection in the parent: a CustomerOrder or ComboSelection for main
     * selections, or the parent MainSelection for other kinds such as sides. If none is found, it
     * creates one by class name. The existing selection is then reset and updated when the
     * incoming copy is newer, has lastUpdated 0, is not a MainSelection, or sits inside a combo.
     * Recipe counts move by the difference between the old and new amounts.
     */
    protected static RetSelection getSelection(Store store, Serializable parent, Selection fromSelection, boolean recipeEnabled) throws Exception {
        RetSelection retval = new RetSelection();
        String remoteId = fromSelection.getRemoteId();
        long lastUpdated = fromSelection.getLastUpdated();
        
        int prevQuantity = 0;
		double prevMultiplier = 0;
        Selection selection = null;
        if(fromSelection instanceof MainSelection) {
            if(remoteId.length() > 0) {
                if(parent instanceof CustomerOrder) {
                    selection = ((CustomerOrder)parent).getSelection(remoteId);
                } else if(parent instanceof ComboSelection) {
                    selection = ((ComboSelection)parent).getMainSelection(remoteId);
                }
            }
        } else {
            selection = ((MainSelection)parent).getSelection(fromSelection.getRemoteId());
        }
        if(selection == null) {
            // The owning order is the parent itself, the combo's order, or, for non-main
            // selections, the main selection's order; new selections are built against it.
            CustomerOrder cur = (CustomerOrder)(fromSelection instanceof MainSelection ? ((parent instanceof com.selnoto.CustomerOrder) ? (com.selnoto.CustomerOrder)parent : ((com.selnoto.ComboSelection)parent).getOrder()) : ((MainSelection)parent).getOrder());
            // The incoming object's runtime class name picks which concrete selection to build,
            // and each kind is accepted under either package prefix listed.
            switch(fromSelection.getClass().getName()) {
                case "com.valvaza.Selection" :
                case "com.selnoto.Selection"  :
                    selection = new Selection(cur);
                    break;                
                case "com.valvaza.touchscreen.TimeBasedSelection":
                case "com.selnoto.touchscreen.TimeBasedSelection":
                    selection = new TimeBasedSelection(cur);
                    break;
                case "com.valvaza.touchscreen.RoundingSelection":
                case "com.selnoto.touchscreen.RoundingSelection":
                    selection = new RoundingSelection(cur);
                    break;
                case "com.valvaza.touchscreen.ComboSelection":
                case "com.selnoto.touchscreen.ComboSelection":
                    selection = new ComboSelection(cur);
                    break;
                case "com.valvaza.touchscreen.EBeerSelection":
                case "com.selnoto.touchscreen.EBeerSelection":
                    selection = new EBeerSelection(cur);
                    break;
                case "com.valvaza.touchscreen.SideSelection":
                case "com.selnoto.touchscreen.SideSelection":
                    selection = new SideSelection(cur);
                    break;
                case "com.valvaza.touchscreen.PercentageSelection":
                case "com.selnoto.touchscreen.PercentageSelection":
                    selection = new PercentageSelection(cur);
                    break;
                case "com.valvaza.touchscreen.DeliveryChargeSelection":
                case "com.selnoto.touchscreen.DeliveryChargeSelection":
                    selection = new DeliveryChargeSelection(cur);
                    break;                   
                case "com.valvaza.touchscreen.DepositSelection":
                case "com.selnoto.touchscreen.DepositSelection":
                    selection = new DepositSelection(cur);
                    break;        
                case "com.valvaza.touchscreen.TaxAdjustmentSelection":
                case "com.selnoto.touchscreen.TaxAdjustmentSelection":
                    selection = new TaxAdjustmentSelection(cur);
                    break;                   
                case "com.valvaza.touchscreen.SacoaSelection":
                case "com.selnoto.touchscreen.SacoaSelection":
                    selection = new SacoaSelection(cur);
                    break;                         
                case "com.valvaza.touchscreen.GiftCardSelection":
                case "com.selnoto.touchscreen.GiftCardSelection":
                    selection = new GiftCardSelection(cur);
                    break;               
                case "com.valvaza.touchscreen.OverageSelection":
                case "com.selnoto.touchscreen.OverageSelection":
                    selection = new OverageSelection(cur);
                    break;             
                case "com.valvaza.touchscreen.WineEmotionSelection":
                case "com.selnoto.touchscreen.WineEmotionSelection":
                    selection = new WineEmotionSelection(cur);
                    break;             
                case "com.valvaza.touchscreen.DonationSelection":
                case "com.selnoto.touchscreen.DonationSelection":
                    selection = new DonationSelection(cur);
                    break;             
                case "com.valvaza.touchscreen.MainSelection":
                case "com.selnoto.touchscreen.MainSelection":
                    selection = new com.selnoto.touchscreen.MainSelection(cur);
                    break;              
             }
            // A new selection takes the incoming recipe before anything else, and main selections
            // are initialized through the order manager with false as the second argument.
            selection.setRecipe(fromSelection.getRecipe());
            if(selection instanceof MainSelection) {
                Manager.getOrderManager().initSelection((MainSelection)selection, false);
            }
        } else {
            if(!(selection instanceof MainSelection)) {
                selection = ((MainSelection)parent).getSelection(fromSelection.getRemoteId());
            }
            if(selection != null) {
                // This is the reset step for an existing selection. It records the previous
                // quantity and multiplier, reverses the recipe counts of sub-selections of a
                // top-level combo when recipes are on, and clears exemptions, default exemptions,
                // changes and preparations so that setSelection rebuilds them from the incoming
                // copy.
                if(lastUpdated > selection.getLastUpdated() || 
                        !(selection instanceof MainSelection) || 
                        (parent instanceof ComboSelection)) {
                    retval.applyChanges = true;
                    prevQuantity = selection.getQuantity();
                    prevMultiplier = selection.getMultiplierForCalculation();
                    if(selection instanceof MainSelection) {
                        if(recipeEnabled && !(parent instanceof ComboSelection) && selection instanceof ComboSelection) {
                            ComboSelection comboSelection = (ComboSelection)selection;
                            for(MainSelection subSelection : comboSelection.getActiveSelections()) {
                                if(subSelection.getRecipe() != null) {
                                    // Each sub-selection's count is removed at quantity times 100
                                    // times multiplier times combo quantity. The sub-selections
                                    // then add their own counts back with the new combo quantity
                                    // when setMainSelection merges them through getSelection.
                                    subSelection.getRecipe().order(-((int)Math.round((subSelection.getQuantity() * 100) * subSelection.getMultiplierForCalculation() * comboSelection.getQuantity())));
                                }                    
                            }                                        
                        }
                        ((MainSelection)selection).removeAllExemptions();
                        ((MainSelection)selection).removeAllDefaultExemptions();
                    }
                    selection.removeAllChanges();
                    selection.removeAllPreparations();
                }
            }                    
        }
        if(selection != null) {
            // lastUpdated of 0 always forces the update, so clients can send a selection without a
            // timestamp.
            if(lastUpdated > selection.getLastUpdated() || 
                    lastUpdated == 0 || 
                    !(selection instanceof MainSelection) ||
                    (parent instanceof ComboSelection)) {
                retval.applyChanges = true;
                setSelection(selection, store, fromSelection);
                if(recipeEnabled && selection.getRecipe() != null && selection instanceof MainSelection) {
                    int previousSelectionRecipe = 0;
                    if(!(parent instanceof ComboSelection)) {
                        // Inside a combo the previous amount stays 0, since the combo's reset
                        // already reversed it. For a top-level selection it is the old quantity
                        // times 100 times the old multiplier.
                        previousSelectionRecipe += (int)Math.round((prevQuantity * 100) * prevMultiplier);
                    }
                    int comboQuantity = 1;
                    if(parent instanceof ComboSelection) {
                        comboQuantity = ((ComboSelection)parent).getQuantity();
                    }
                    int newSelectionRecipe = (int)Math.round((selection.getQuantity() * 100) * selection.getMultiplierForCalculation() * comboQuantity);
                    // Example: a top-level selection going from quantity 2 to 3 at multiplier 1
                    // gives previous 200 and new 300, so order(-200) then order(300) nets +100. A
                    // sub-selection of quantity 1 in a combo of quantity 2 gives order(200). An
                    // unchanged amount makes no call.
                    int quantityDiff = newSelectionRecipe - previousSelectionRecipe;
                    if(quantityDiff != 0) {
                        selection.getRecipe().order(-previousSelectionRecipe);
                        selection.getRecipe().order(newSelectionRecipe);                                
                    }
                }
            }
        }
        retval.selection = selection;
        return retval;
    }
    /**
     * Copies exemptions, sides, default sides and default exemptions from the incoming selection
     * onto the stored one, and for combos merges each sub-selection recursively through
     * getSelection and itself. Taxes are resolved against the order by name. Returns true when any
     * side or sub-selection could not be resolved, and writeCustomerOrder folds that result into
     * writeParent.
     */
    protected static boolean setMainSelection(MainSelection toSelection, Store store, CustomerOrder order, MainSelection fromSelection) throws Exception {
        boolean retval = false;
        ArrayList<Long> sideList = new ArrayList();
        toSelection.removeAllExemptions();
        for(Enumeration e = fromSelection.getExemptions(); e.hasMoreElements();) {
            CustomerOrderTax tax = (CustomerOrderTax)e.nextElement();
            toSelection.add(order.getTax(tax.getName()));
        }
        // For a selection that already exists, retainSides first drops every side whose selection
        // id is missing from the incoming, non-new sides; new sides are not listed, so they are
        // never kept by id.
        if(!toSelection.isNew()) { 
            for(MainSelection.Side side : fromSelection.getSides()) {
                if(!side.getSelection().isNew()) {
                    sideList.add(side.getSelection().getId());
                }
            }
            retainSides(toSelection, sideList);
        }
        // Each incoming side goes through getSelection with this selection as parent; it is
        // attached only if not already present, and then its default and extra counts are
        // overwritten.
        for(MainSelection.Side side : fromSelection.getSides()) {
            RetSelection child = getSelection(store, toSelection, side.getSelection(), !order.isFutureOrder());
            SideSelection selection = (SideSelection)child.selection;
            if(selection != null) {        
                if(toSelection.getSide(selection) == null) {
                    toSelection.add(selection);
                }
                MainSelection.Side toSide = toSelection.getSide(selection);
                toSide.setDefaultCount(side.getDefaultCount());                    
                toSide.setExtraCount(side.getExtraCount());                    
            } else {
                retval = true;
            }
        }
        for(Enumeration e = fromSelection.getDefaultSides(); e.hasMoreElements();) {
            com.selnoto.touchscreen.Recipe recipe = (com.selnoto.touchscreen.Recipe)e.nextElement();        
            toSelection.addDefaultSide(recipe);
        }
        for(Enumeration e = fromSelection.getDefaultExemptions(); e.hasMoreElements();) {
            CustomerOrderTax tax = (CustomerOrderTax)e.nextElement();
            toSelection.addDefault(order.getTax(tax.getName()));
        }
        // Each incoming sub-selection is merged recursively; those with quantity zero or below are
        // removed and released. Their messages are added to the combo's message, newline-separated
        // and skipped when already contained. Once true, the return value stays true.
        if(toSelection instanceof com.selnoto.ComboSelection) {
            Vector<String> selectionList = new Vector();
            Vector<MainSelection> removeList = new Vector();
            for(MainSelection toSubSelection : ((ComboSelection)fromSelection).getActiveSelections()) {
                RetSelection child = getSelection(store, toSelection, toSubSelection, !order.isFutureOrder());
                com.selnoto.touchscreen.MainSelection subSelection = (com.selnoto.touchscreen.MainSelection)child.selection;
                if(subSelection != null) {  
                    selectionList.addElement(subSelection.getRemoteId());
                    if(subSelection.getQuantity() > 0) {
                        boolean writeOrder = setMainSelection(subSelection, store, order, toSubSelection);
                        if(retval) retval = true;
                        else retval = writeOrder;
                        ((ComboSelection)toSelection).add(subSelection);
                    } else {
                        ((ComboSelection)toSelection).remove(subSelection);
                        subSelection.release();
                    }
                    if(subSelection.getMessage() != null) {
                        if(subSelection.getMessage().length() > 0) {
                            if(toSelection.getMessage() == null || !toSelection.getMessage().contains(subSelection.getMessage())) {
                                if(toSelection.getMessage() != null && toSelection.getMessage().length() > 0) {
                                    toSelection.setMessage(toSelection.getMessage() + "\n");
                                }
                                toSelection.setMessage((toSelection.getMessage() == null ? "" : toSelection.getMessage()) + subSelection.getMessage());
                            }
                        }
                    }
                }
            }
            // Sub-selections held by the combo whose remote ids were not in the incoming list are
            // gathered first and removed after the loop over getSelections has ended.
            for(MainSelection subSelection : ((ComboSelection)toSelection).getSelections()) {
                if(!selectionList.contains(subSelection.getRemoteId())) {
                    removeList.addElement(subSelection);
                }
            }    
            Enumeration remove = removeList.elements();
            while(remove.hasMoreElements()) {
                com.selnoto.touchscreen.MainSelection selection = (com.selnoto.touchscreen.MainSelection)remove.nextElement();
                ((ComboSelection)toSelection).remove(selection);
                selection.release();
            }                     
        }
        return retval;
    }
    /**
     * Copies the sides into a Vector before removing any, so removal never runs during iteration
     * of getSides. A side whose selection id is missing from sideList gets one remove call per
     * unit of its quantity; quantity 3 means three calls, after which its selection is released.
     * An empty sideList removes every side.
     */
    protected static void retainSides(MainSelection selection, ArrayList<Long> sideList) throws Exception {
        Vector<MainSelection.Side> sideRemoveList = new Vector();
        for(MainSelection.Side side : selection.getSides()) {
            sideRemoveList.addElement(side);
        }
        Enumeration sideRemove = sideRemoveList.elements();
        while(sideRemove.hasMoreElements()) {
            MainSelection.Side side = (MainSelection.Side)sideRemove.nextElement();
            if(!sideList.contains(side.getSelection().getId())) {
                int count = side.getSelection().getQuantity();
                for(int i = 0; i < count; i++) {
                    selection.remove(side.getSelection());
                }                                      
                side.getSelection().release();
            }
        }                        
    }
    /**
     * When recipes are on, the count for quantity times 100 times multiplier is reversed. For
     * example, quantity 2 at multiplier 1.5 gives order(-300), and combo sub-selections are also
     * scaled by the combo quantity. The selection is then removed from the order, released, and
     * stamped with who changed it.
     */
    protected static void removeSelection(User changedBy, CustomerOrder order, MainSelection selection, boolean recipeEnabled) throws Exception {
        if(recipeEnabled) {
            if(selection.getRecipe() != null) {
                selection.getRecipe().order(-((int)Math.round((selection.getQuantity() * 100) * selection.getMultiplierForCalculation())));
            }
            if(selection instanceof ComboSelection) {
                ComboSelection comboSelection = (ComboSelection)selection;
                for(MainSelection subSelection : comboSelection.getActiveSelections()) {
                    if(subSelection.getRecipe() != null) {
                        subSelection.getRecipe().order(-((int)Math.round((subSelection.getQuantity() * 100) * subSelection.getMultiplierForCalculation() * comboSelection.getQuantity())));
                    }                    
                }                    
            }
        }
        order.remove(selection);
        selection.release();
        selection.setChangedBy(changedBy);
    }
    /**
     * An id of -1 means the discount is looked up by remote id, and only when that remote id is
     * non-empty; any other id is looked up directly. A missing discount is created from the
     * incoming object's class, which needs a no-argument constructor, and is bound to the order.
     * Fields are copied by writing the incoming discount to a map and reading it back when its
     * lastUpdated is later or is 0.
     */
    protected static RetDiscount getDiscount(MappingFactoryAdapter factory, Store store, CustomerOrder order, CustomerOrderDiscount discountTo) throws Exception {
        RetDiscount retval = new RetDiscount();
        String remoteId = discountTo.getRemoteId();
        long lastUpdated = discountTo.getLastUpdated();
        long id = discountTo.getId();
        
        CustomerOrderDiscount discount = null;
        if(id == -1) {
            if(remoteId.length() > 0) {
                discount = order.getDiscount(remoteId);
            }
        } else {
            discount = order.getDiscount(id);
        }
        if(discount == null) {
            discount = discountTo.getClass().newInstance();
            discount.setOrder(order);
        } else {
            if(discount != null) {
                if(lastUpdated > discount.getLastUpdated() || lastUpdated == 0) {
                    retval.applyChanges = true;                    
                }
            }      
        }  
        if(discount != null) {
            if(lastUpdated > discount.getLastUpdated() || lastUpdated == 0) {
                retval.applyChanges = true;
                discount.read(factory, discountTo.write(factory, false));
            }
        }
        retval.discount = discount;
        return retval;   
    }      
    /**
     * Uses the same mastership check and write-lock rules as writeCustomerOrder, then applies one
     * payment to the stored order. The payment is matched by remote id or created with newPayment,
     * and is updated only when the incoming lastUpdated is later or is 0. The reply always carries
     * the order; if the payment was not applied, that is the stored order unchanged.
     */
    private static DataResponse writePayment(Store store, PaymentData data) throws Exception {
        DataResponse response = new DataResponse();
        MappingFactoryAdapter factory = getMappingFactoryAdapter(store);
        try {
            CustomerOrder order = (CustomerOrder)data.getOrder();
            Payment paymentTo = (Payment)data.getPayment();
            String remoteId = order.getRemoteId();
            String master = order.getMaster();
            boolean isMaster = false;
            if(master.length() != 0) {
                if(!Manager.getOrderManager().isMaster(remoteId)) {
                    if(order.isMaster() && 
                            order.getVersionId() == Manager.getTerminal().getId() &&
                            OrderManager.isMasterOnHoldOrderIOSHanheld(store, order)) {
                        isMaster = true;
                    } else {
                        CustomerOrder cur = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                        throw new WrongMasterException(cur == null ? "" : cur.getMaster());
                    }
                }
            }
            ObjectSafe safe = Manager.getOrderManager().getOrderSafe();            
            if(master.length() != 0 && !Manager.getOrderManager().isMaster(remoteId)) {
                if(order.isMaster() && 
                        order.getVersionId() == Manager.getTerminal().getId() &&
                        OrderManager.isMasterOnHoldOrderIOSHanheld(store, order)) {
                    isMaster = true;
                }
            } 
            if(safe.tryLockWriteLock(remoteId, ORDER_LOCK_WAIT_TIMEOUT)) {
                try {
                    if(!store.isOpen()) {
                        throw new StoreNotOpenException(Selnoto.getResourceBundle().getString("ORDERHANDLER_STORE_IS_CLOSED"));
                    } else if(store.isClosing()) {
                        throw new StoreNotOpenException(Selnoto.getResourceBundle().getString("ORDERHANDLER_STORE_IS_CLOSING"));
                    } else {
                        CustomerOrder cur = null;
                        if(remoteId.length() > 0) {
                            cur = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                        }
                        // Unlike order writes, a payment never creates an order; an unknown remote
                        // id fails with "Order not found."
                        if(cur == null) {
                            throw new Exception("Order not found.");
                        }
                        // Holding the monitor of the stored order as well as its write lock keeps
                        // out any other code that synchronizes on the same order object while the
                        // payment is applied.
                        synchronized(cur) {
                            Payment payment = null;
                            if(paymentTo.getRemoteId() != null && paymentTo.getRemoteId().length() > 0) {
                                payment = (Payment)cur.getPayment(paymentTo.getRemoteId());
                            }
                            if(payment == null) {
                                payment = Manager.getOrderManager().newPayment(cur);
                            }
                            CustomerOrder retorder = cur;
                            if(paymentTo.getLastUpdated() > payment.getLastUpdated() || paymentTo.getLastUpdated() == 0) {
                                // A closed order is reopened and written before the payment
                                // changes if the subtotal differs or the void state flips. The
                                // void state flips when the incoming copy has a voidBy but the
                                // stored payment is not void, or has none while the stored one is
                                // void. For example, un-voiding a payment on a closed order
                                // reopens it.
                                if(cur.isClosed() && (payment.getSubTotal() != paymentTo.getSubTotal() || 
                                        (paymentTo.getVoidBy() != null && !payment.isVoid()) || (paymentTo.getVoidBy() == null && payment.isVoid()))) {
                                    OrderBackupManager omanager = new OrderBackupManager();
                                    try {
                                        omanager.setOrder(cur);
                                        Log.p("RE-OPEN ORDER: " + cur.getName() + " (Remote ID: " + cur.getRemoteId() + ", ID: " + cur.getId() + ")");
                                        cur.reOpen();
                                        Manager.getOrderManager().writeOrder(cur, omanager, (User)cur.getServer(), false, false);
                                    } finally {
                                        omanager.release();
                                    }
                                } 
                                setPayment(factory, payment, store, cur, paymentTo);
                                // A payment with no creator gets the order's owner. The terminal
                                // comes from the incoming payment, or from the order when the
                                // incoming one has none.
                                if(payment.getCreatedBy() == null) {
                                    payment.setCreatedBy(cur.getOwner());
                                }
                                if(paymentTo.getTerminal() != null) {
                                    payment.setTerminal(paymentTo.getTerminal());
                                } else {
                                    payment.setTerminal(cur.getTerminal());
                                }
                                
                                Vector<Payment> payments = new Vector();
                                payments.add(payment);
                                // writePayment takes a Vector, so the single payment is wrapped in
                                // one, and its returned order becomes the order in the reply.
                                retorder = Manager.getOrderManager().writePayment(payments, false);
                                if(order.wasMaster() || isMaster) {
                                    Manager.getOrderManager().touchOrder(retorder);
                                }                                    
                            }
                            ArrayList<Map> data2 = new ArrayList();
                            data2.add(retorder.write(getMappingFactoryAdapter(store), false));
                            response.setData(data2);
                            response.setDateUpdated(store.getStoreDateUpdated());
                            response.setCurrentTime(new Date());
                        }                            
                    }
                } catch(Exception ex) {
                    // The incoming payment's string form is logged before the error, so the
                    // failing input can be seen in the log.
                    Log.p("ORDERHANDLER writePayment: " + paymentTo.toString());
                    Log.e(ex);
                    throw ex;
                } finally {
                    safe.unlockWriteLock(remoteId);
                }
            } else {
                throw new OrderInUseException();
            }
        } catch(Exception ex) {
            Log.e(ex);
            throw ex;
        }
        
        return response;
    }
    private static ResponseEventMessage hasUpdatesPending(RequestEventMessage message, boolean brief) throws Exception {
        // Reports the order manager's isUpdated flag for the requested brief mode as a
        // MappableBoolean.
        return Application.generateResponseMessage(message, new MappableBoolean(Manager.getOrderManager().isUpdated(brief)));
    }
    private static ResponseEventMessage hasUserUpdatesPending(RequestEventMessage message, Store store, String user, boolean brief) throws Exception {
        // Resolves the user name through store.getUser and asks isUpdated about that user; what
        // happens for an unknown name depends on those two calls.
        return Application.generateResponseMessage(message, new MappableBoolean(Manager.getOrderManager().isUpdated(store.getUser(user), brief)));
    }    
    /**
     * Builds a fresh adapter on each call, with the store passed for all three constructor
     * arguments and setLimitToMainMappable switched on; order serialization in this class goes
     * through it.
     */
    public static MappingFactoryAdapter getMappingFactoryAdapter(Store store) {
        MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
        factory.setLimitToMainMappable(true);
        return factory;
    }

}
