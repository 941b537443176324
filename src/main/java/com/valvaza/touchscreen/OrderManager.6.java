/*
 * Keeps a touchscreen terminal's customer orders in step with queued remote changes and with
 * on-device storage. Pending deleted selections, updated discounts and deleted discounts are each
 * copied under collectionsLock. Each order is then re-fetched under its own orderSafe write lock,
 * modified, cleaned and announced, and the manager is saved once if anything changed. Queued
 * payments are replayed through addPayment, and queued remote order ids are either merged per
 * master into one processLater or fetched or created one at a time. Manager state lives in
 * "orderManager.dat", backed up before each save, while each order has its own "order_" file under
 * ordersPathPrefix.
 */
package com.valvaza.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.torberix.event.EventMessageListener;
import com.torberix.util.ObjectSafe;
import com.valvaza.StoreNotOpenException;
import com.valvaza.ordyximpl.MalformedURLException;
import com.valvaza.ordyximpl.locks.ReentrantLock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

@SuppressWarnings("serial")
public class OrderManager extends com.valvaza.OrderManager implements EventMessageListener {
    
    /**
     * The fully qualified class name is taken from a throwaway instance so
     * getPosStoreNotOpenException can find it inside an exception message.
     */
    private static String storeNotOpenExceptionClassName = new StoreNotOpenException().getClass().getName();
    private static String orderInUseExceptionClassName = new OrderInUseException().getClass().getName();
    /**
     * Timeout passed to every tryLockWriteLock; an order whose lock is not obtained within it is
     * skipped for the current pass and left pending.
     */
    private static int WRITE_LOCK_TIMEOUT = 500;
    
    /**
     * Ends with the platform separator so a file name such as an "order_" entry can be appended
     * directly.
     */
    public static final String
    ordersPathPrefix = "orders" + FileSystemStorage.getInstance().getFileSystemSeparator();
    
    /**
     * Coarse lock held while the manager file is restored and while order files are listed or
     * restored, so these storage reads do not overlap.
     */
    protected final ReentrantLock lock = NativeLookup.create(ReentrantLock.class);
    /**
     * Per-remote-id write locks, so only one pass at a time mutates a given order.
     */
    protected ObjectSafe orderSafe = new ObjectSafe();
    protected CustomerOrder order = null;
    /**
     * In the process passes, a master order whose remote id equals this value is skipped unless
     * bRetry is true.
     */
    protected String orderRemoteId = "";
    protected Store store = null;
    /**
     * While non-null, the three process passes leave master orders untouched and handle only
     * non-master orders.
     */
    protected Exception masterOrderException = null;
    protected boolean retrievedOrdersFromStorage = false;
    
    /**
     * Payments waiting to be replayed; processPaymentQueue drains it while holding its monitor.
     */
    protected final Vector<Payment> paymentQueue = new Vector<Payment>();
    /**
     * Maps an order's remote id to the remote id of its master device; filled elsewhere and
     * drained by processOrderQueue.
     */
    protected final Hashtable<String, String> orderQueue = new Hashtable<String, String>();
    /**
     * Remote ids excluded from all three process passes; unrelated to the local TreeSet of the
     * same name that each pass hands to modifyOrder.
     */
    protected final Vector<String> tried = new Vector<String>();
    
    
    /**
     * Applies pending selection deletions: iterates a snapshot of deletedSelections, locks each
     * order by remote id, re-fetches it and, if it is still pending and eligible, runs
     * modifyOrder, cleanOrder and both events.
     */
    @SuppressWarnings("unchecked")
	private synchronized void processDeletedSelections(boolean bRetry) throws InterruptedException {
    	Hashtable<CustomerOrder, Vector<MainSelection>> deletedSelections; // order, selections
    	
    	// Iterating a copy keeps other threads' changes to the shared table from disturbing the
    	// enumeration; the live table is checked again under the order lock.
    	synchronized (collectionsLock) {
    		// Make a safe copy of the Hashtable
    		deletedSelections = new Hashtable<CustomerOrder, Vector<MainSelection>>(this.deletedSelections);
    	}
    	
    	TreeSet<String> tried = new TreeSet<String>();
    	boolean wasChanged = false;
        try {
        	for (Enumeration<CustomerOrder> e = deletedSelections.keys(); e.hasMoreElements();){
            	final CustomerOrder copy = e.nextElement();
            	final String remoteID = copy.getRemoteId();
            	// Example: orderRemoteId "A", key A is master, bRetry false gives a skip; with
            	// bRetry true, or if A is not master, it is processed. Ids in this.tried are
            	// always skipped.
            	if (!this.tried.contains(remoteID) && (bRetry || !orderRemoteId.equals(remoteID) || !copy.isMaster())) {
            		if (orderSafe.tryLockWriteLock(remoteID, WRITE_LOCK_TIMEOUT)) {
            			try {
                    		// The key from the snapshot may be stale, so the current order is
                    		// fetched while its lock is held.
                    		CustomerOrder order = (CustomerOrder) getOrder(remoteID);
    	                    if (order != null) {
    	                    	// Another pass may have handled this order since the snapshot, so
    	                    	// membership is checked against the live table.
    	                    	if (this.deletedSelections.containsKey(order)) {
    	                    		if (masterOrderException == null || !order.isMaster()) {
    	                    			// The same local tried set is passed for every order in
    	                    			// this pass, so modifyOrder can carry what it recorded
    	                    			// from one order to the next.
    	                    			if (modifyOrder(order, tried)) {
    	                    				cleanOrder(order);
    	                    				fireEvent(order);
    	                    				fireChange(order, false);
    	                    				wasChanged = true;
    	                    			}
    	                    		}
    	                    	}
    	                    }
                    	}
                    	finally {
                    		// Unlocking in finally releases the order even if modifyOrder or an
                    		// event listener throws.
                    		orderSafe.unlockWriteLock(remoteID);
                    	}
                    }
                }
            }
        } 
        finally {
	    	// Runs in finally so changes already applied are saved once, even if a later order
	    	// throws out of the loop.
	    	if (wasChanged) {
	        	saveOrderManager();
	        }
		}
    }

    /**
     * Same flow as processDeletedSelections, driven by the updatedDiscounts table.
     */
    @SuppressWarnings("unchecked")
	private synchronized void processUpdatedDiscounts(boolean bRetry) throws InterruptedException {
    	Hashtable<CustomerOrder, Vector<CustomerOrderDiscount>> updatedDiscounts; // order, discounts
    	synchronized (collectionsLock) {
    		// Make a safe copy of the Hashtable
    		updatedDiscounts = new Hashtable<CustomerOrder, Vector<CustomerOrderDiscount>>(this.updatedDiscounts);
    	}
    	
    	TreeSet<String> tried = new TreeSet<String>();
    	boolean wasChanged = false;
    	try {
	        for (Enumeration<CustomerOrder> e = updatedDiscounts.keys(); e.hasMoreElements();){
	        	final CustomerOrder copy = e.nextElement();
	        	final String remoteID = copy.getRemoteId();
	        	if (!this.tried.contains(remoteID) && (bRetry || !orderRemoteId.equals(remoteID) || !copy.isMaster())) {
	        		if (orderSafe.tryLockWriteLock(remoteID, WRITE_LOCK_TIMEOUT)) {
	                    try {
	                    	CustomerOrder order = (CustomerOrder) getOrder(remoteID);
	                    	if (order != null) {
	                    		// Re-checks the live table, not the snapshot, because the entry
	                    		// may have been handled after the copy was taken.
	                    		if (this.updatedDiscounts.containsKey(order)) {
	                    			if (masterOrderException == null || !order.isMaster()) {
	                    				if (modifyOrder(order, tried)) {
	                    					cleanOrder(order);
				                    		fireEvent(order);
				                    		fireChange(order, false);
				                    		wasChanged = true;
	                    				}
	                    			}
	                    		}
	                    	}
	                    }
	                    finally {
	                    	orderSafe.unlockWriteLock(remoteID);
	                    } 
	        		}
	            }
	        }
        }
    	finally {
	    	if (wasChanged) {
	        	saveOrderManager();
	        }
    	}
    }
    
    /**
     * Same flow as processDeletedSelections, driven by the deletedDiscounts table.
     */
    @SuppressWarnings("unchecked")
	private synchronized void processDeletedDiscounts(boolean bRetry) throws InterruptedException {
    	Hashtable<CustomerOrder, Vector<CustomerOrderDiscount>> deletedDiscounts; // order, discounts
    	synchronized (collectionsLock) {
    		// Make a safe copy of the Hashtable
    		deletedDiscounts = new Hashtable<CustomerOrder, Vector<CustomerOrderDiscount>>(this.deletedDiscounts);
    	}
    	
    	TreeSet<String> tried = new TreeSet<String>();
        boolean wasChanged = false;
        try {
        	for (Enumeration<CustomerOrder> e = deletedDiscounts.keys(); e.hasMoreElements();){
            	final CustomerOrder copy = e.nextElement();
            	final String remoteID = copy.getRemoteId();
            	if (!this.tried.contains(remoteID) && (bRetry || !orderRemoteId.equals(remoteID) || !copy.isMaster())) {
            		if (orderSafe.tryLockWriteLock(remoteID, WRITE_LOCK_TIMEOUT)) {
                    	try {
                    		CustomerOrder order = (CustomerOrder) getOrder(remoteID);
    	                    if (order != null) {
    	                    	if (this.deletedDiscounts.containsKey(order)) {
    	                    		if (masterOrderException == null || !order.isMaster()) {
    	                    			if (modifyOrder(order, tried)) {
    	                    				cleanOrder(order);
    	                    				fireEvent(order);
    	                    				fireChange(order, false);
    	                    				wasChanged = true;
    	                    			}
    	                    		}
    	                    	}
    	                    }
                    	}
                    	finally {
                    		orderSafe.unlockWriteLock(remoteID);
                    	}
                    }
                }
            }
        } 
        finally {
	    	if (wasChanged) {
	        	saveOrderManager();
	        }
		}
    }
    
    private synchronized void processDeletedOrders(boolean bRetry) throws MalformedURLException, IOException, InterruptedException {
    }
    
    private synchronized void processPaymentQueue() throws Exception {
    	synchronized (paymentQueue) {
    		// Walks from the end and removes each payment before addPayment runs, so if that call
    		// throws, the failing payment has already left the queue and lower-index payments stay
    		// queued.
    		for (int i=paymentQueue.size()-1; i>=0; i--) {
    			Payment payment = paymentQueue.elementAt(i);
    			paymentQueue.remove(payment);
    			this.addPayment(payment, false);
    		}
    	}
    }
    
	private synchronized void processOrderQueue() throws InterruptedException {
		// Pending changes that share a master are combined into one processLater.
		Hashtable<String, String> oQ = new Hashtable<String, String>(orderQueue);
		// Master remote id mapped to the order ids queued under it; used only to find masters with
		// several pending orders.
		Hashtable<String, Vector<String>> updatedOrders = new Hashtable<String, Vector<String>>();
		
		// Example: {o1→M, o2→M, o3→N} groups to M:[o1,o2], N:[o3]; o1 and o2 are dropped from both
		// queues and processLater(M) runs once, while o3 goes on to the per-order loop. A single
		// entry skips grouping.
		if (oQ.size() > 1) {
			for (Enumeration<String> orders = oQ.keys(); orders.hasMoreElements();) {
				String order = orders.nextElement();
				String master = oQ.get(order);
				Vector<String> deviceOrders = updatedOrders.get(master);
				
				if (deviceOrders == null) {
					deviceOrders = new Vector<String>();
					updatedOrders.put(master, deviceOrders);
				}
				
				deviceOrders.addElement(order);
			}
			
			for (Enumeration<String> masters = updatedOrders.keys(); masters.hasMoreElements();) {
				String master = masters.nextElement();
				Vector<String> orders = updatedOrders.get(master);
				
				if (orders.size() > 1) {
					if (isDebug())
						Log.p("***** Combined " + orders.size() + " pending changes into one processLater (" + master + ") *****");
					
					for (Enumeration<String> contents = orders.elements(); contents.hasMoreElements();) {
						String content = contents.nextElement();
						// Removing from the live queue as well as the copy keeps later calls and
						// the loop below from handling these orders again.
						orderQueue.remove(content);
						oQ.remove(content);
					}
					
					this.processLater(master);
				}
			}
		}
		
		for (Enumeration<String> orders = oQ.keys(); orders.hasMoreElements();) {
			String orderRemoteID = orders.nextElement();
			String deviceRemoteID = oQ.get(orderRemoteID);
			
			// If the lock times out, the entry stays in orderQueue and is retried on the next
			// call.
			if (orderSafe.tryLockWriteLock(orderRemoteID, WRITE_LOCK_TIMEOUT)) {
				try {
					CustomerOrder o = (CustomerOrder) getOrder(orderRemoteID);
					// Dequeued before the fetch; if anything below throws, processLater on the
					// device id schedules the work again.
					orderQueue.remove(orderRemoteID);
					boolean newOrder = false;
					
					// An unknown id gets a fresh order tied to the queued master and remote id, so
					// later lookups by that id find it.
					if (o == null) {
						o = newOrderFromServer();// Create the order from scratch.
						o.setMaster(deviceRemoteID);
						o.setRemoteId(orderRemoteID);
							
						newOrder = true;
					}
					
					// getOrder(o) runs for both new and existing orders before they are added or
					// announced.
					getOrder(o);
					
					// Only a new order is added to the manager; an existing one just fires a
					// change.
					if (newOrder) {
						this.addOrder(o, false, false);
					}
					else {
						this.fireChange(o, false);
					}
					
				}
				catch (Exception e) {
					Log.e(e);
					this.processLater(deviceRemoteID);
				}
				finally {
					orderSafe.unlockWriteLock(orderRemoteID);
				}
			}
		}
	}
    	
    /**
     * Restores manager state from "orderManager.dat". If that throws, the file is deleted and,
     * when a backup exists, the backup is restored and loading is retried by a recursive call; if
     * restoring the backup throws, the backup is deleted too.
     */
    private void loadOrderManager() {
    	Log.p("************ OrderManager.loadOrderManager ************");
    	
    	lock.lock();
    	try {
    		Storage.restoreObject(this, "orderManager.dat");
    	}
        catch (Exception e) {
        	Storage.deleteObject("orderManager.dat"); // We don't expect this to fail, but it is possible.
        	if (Storage.hasBackup("orderManager.dat")) {
        		try {
        			Storage.restoreBackup("orderManager.dat");
        			loadOrderManager();
        		}
        		catch (Exception e1) {
        			Storage.deleteBackup("orderManager.dat");
                }
            }
        }
        finally {
        	lock.unlock();
        }
    	
    	Log.p("************ OrderManager.loadOrderManager DONE ************");
    }
    
    /**
     * Does nothing in demo mode. Otherwise it holds collectionsLock so the shared tables stay
     * still while serialising, takes a backup first so a failed write can be rolled back, and on
     * failure restores it, emails the exception and logs the manager state.
     */
    private void saveOrderManager() {
    	Log.p("************ OrderManager.saveOrderManager ************");
    	
    	if (!ValvaZa.isDemoMode()) {
    		synchronized (collectionsLock) {
    			try {
    				Storage.backup("orderManager.dat");
    				Storage.saveObject(this, "orderManager.dat");
    			}
    			catch (Exception e) {
    				try {
                    	Storage.restoreBackup("orderManager.dat");
                    }
                    catch (Exception e1) {
                    	Log.e(e1);
                    }
    				
    				Manager.sendExceptionEmail(
    						store.getExtendedName() + ": OrderManagerSaver FAILED: " + 
    								(Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), "", e);
    				Log.p("");
    				Log.p("************ OrderManagerSaver FAILED ************");
    				Log.p("");
    				log();
    				Log.p("************************************************");
    				Log.p("");
    			}
    		}
    	}
    	
    	Log.p("************ OrderManager.saveOrderManager DONE ************");
    }
    
    /**
     * Returns the index of the first space after the class name in the message, or -1 if the
     * message is null, lacks the name or has no later space. Example: for "…
     * StoreNotOpenException: closed", the result is the index of the space just before "closed".
     */
    private int getPosStoreNotOpenException(Exception e) {
        int pos = -1;

        if(e.getMessage() == null)
            return pos;

        pos = e.getMessage().indexOf(storeNotOpenExceptionClassName);

        if(pos != -1)
            pos = e.getMessage().indexOf(" ", pos + storeNotOpenExceptionClassName.length());

        return pos;
    }
    
    /**
     * Same search as getPosStoreNotOpenException, using the OrderInUseException class name.
     */
    private int getPosOrderInUseException(Exception e) {
        int pos = -1;

        if(e.getMessage() == null)
            return pos;

        pos = e.getMessage().indexOf(orderInUseExceptionClassName);

        if(pos != -1)
            pos = e.getMessage().indexOf(" ", pos + orderInUseExceptionClassName.length()); 

        return pos;
    }

    /**
     * Removes an order only when it is neither in orders nor marked updated; the blocking write
     * lock keeps another writer from changing it between the check and the removal.
     */
    private void releaseIfNeeded(CustomerOrder order) {
        boolean releaseNow = false;

        //Only one call for write lock at the time for order
        orderSafe.lockWriteLock(order.getRemoteId());
        try {
            //Check if order is in list and changed list
            synchronized (collectionsLock) {
                // Both checks are read under collectionsLock so they see one consistent state of
                // the shared tables.
                releaseNow = (!orders.contains(order) && (!isUpdated(order)));
            }

            if(releaseNow)
                removeOrder(order);
        }
        finally{
            orderSafe.unlockWriteLock(order.getRemoteId());
        }
    }
    
    /**
     * Scans the orders directory and restores every file whose name contains "order_". It keeps
     * orders from the store's current batch, or future orders that are still new, with listeners
     * attached; other orders are logged and their files deleted.
     */
    private void getOrdersFromStorage() {
    	Log.p("************ getOrdersFromStorage ************");
    	FileSystemStorage fs = FileSystemStorage.getInstance();
        String[] ss;
        boolean foundOrders = false;
        
        lock.lock();
        try {
        	ss = fs.listFiles(Storage.getPath(ordersPathPrefix));
            if (ss != null) {
            	for (int i=0, j=ss.length; i<j; i++) {
            		String s = ss[i];
            		int indexOf = s.indexOf("order_");
            		if (indexOf != -1) {
            			try {
                            CustomerOrder order = (CustomerOrder) Storage.restoreObject(CustomerOrder.class, ordersPathPrefix + s, false);
                            if (order.getBatchId() == store.getBatchId() || (order.isFutureOrder() && order.isNew())) {
                            	 addListeners(order);
                            	 addOrder(order, false, false, false, false);
                            	 // Logs progress once every 100 loaded orders.
                            	 if (size() % 100 == 0)
                            		 Log.p("************ OrderManager size: " + Manager.getOrderManager().size());
                            }
                            else {
                            	try {
	                            	String message = "OrderManager.getOrdersFromStorage() wrong batchID (order batchID: " + order.getBatchId() + ", store batchID: " + store.getBatchId() + ")";
	                            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                    			PrintStream out = new PrintStream(baos);
	                    			order.print(ValvaZa.getResourceBundle(), store, this, out, "US", false, true);
	                            	Log.p("***** " + message + " *****");
	                            	order.log(ValvaZa.getResourceBundle(), store, this, "US", false, true);
	                            	Storage.deleteObject(ordersPathPrefix + s);
                            	}
                            	catch (Exception e) {
                            		Log.e(e);
                            	}
                            }
	        			}
	        			catch (Exception e) {
	        				Log.p("Failed Loading: " + s);
                    		// A file that cannot be restored is deleted, so later loads do not
                    		// fail on it again.
                    		fs.delete(fs.getAppHomePath() + s);
	        			}
            			// Set for every "order_" file seen, including rejected or unreadable ones,
            			// so the synchronize event can fire even when none was kept.
            			foundOrders = true;
	        		}
            	}
            	Log.p("************ OrderManager size: " + Manager.getOrderManager().size());
            	
            	// A change with no order is fired once after the scan, rather than one per order
            	// loaded.
            	fireChange((CustomerOrder)null, false);
            	if (foundOrders)
            		fireSynchronizeAllEvent();
            }
        }
        catch (Exception e) {
        	Log.e(e);
        }
        finally {
        	lock.unlock();
        }
        
        // Set even when listing or loading threw, so callers learn the attempt finished, not that
        // it succeeded.
        retrievedOrdersFromStorage = true;
        Log.p("************ getOrdersFromStorage done ************");
    }
    
    public boolean retrievedOrdersFromStorage() {
    	return retrievedOrdersFromStorage;
    }

    /**
     * Registers the manager for delete and write events on the order and on each selection,
     * discount and payment; each child also reports deletes to its parent order.
     */
    protected void addListeners(CustomerOrder order) {
    	order.getSerializer(Factory.getInstance()).addDeleteListener(this);
    	order.getSerializer(Factory.getInstance()).addWriteListener(this);
		for (com.valvaza.MainSelection selection : order.getSelections()){
		        selection.getSerializer(Factory.getInstance()).addDeleteListener(order);
		        selection.getSerializer(Factory.getInstance()).addDeleteListener(this); 
		        selection.getSerializer(Factory.getInstance()).addWriteListener(this);
		}
		for (com.valvaza.CustomerOrderDiscount discount : order.getDiscounts()) {
			discount.getSerializer(Factory.getInstance()).addDeleteListener(order);
			discount.getSerializer(Factory.getInstance()).addDeleteListener(this); 
			discount.getSerializer(Factory.getInstance()).addWriteListener(this);
		}
		for (com.valvaza.Payment payment : order.getPayments()){
		        payment.getSerializer(Factory.getInstance()).addDeleteListener(order);
		        payment.getSerializer(Factory.getInstance()).addDeleteListener(this); 
		        payment.getSerializer(Factory.getInstance()).addWriteListener(this);
		}
    }
    
    /**
     * Deletes every "order_" file, then the manager file and its backup. Each step catches and
     * logs its own failure so the rest still run.
     */
    protected static void deleteOrdersFromStorage() {
    	FileSystemStorage fs = FileSystemStorage.getInstance();
    	try {
	    	String[] ss = fs.listFiles(Storage.getPath(ordersPathPrefix));
	        if (ss != null) {
	        	for (int i=0, j=ss.length; i<j; i++) {
	        		String s = ss[i];
	        		if (s.indexOf("order_") != -1) {
	        			try {
		        			Storage.deleteObject(ordersPathPrefix + s);
	        			}
	        			catch (Exception e) {
	        				Log.e(e);
	        			}
	        		}
	        	}
	        }
    	}
    	catch (Exception e) {/* No files to delete */}
    	
    	try {
    		Storage.deleteObject("orderManager.dat");
    	}
        catch (Exception e) {
        	Log.e(e);
        }
    	
    	try {
    		Storage.deleteBackup("orderManager.dat");
    	}
        catch (Exception e) {
        	Log.e(e);
        }
    } 
    
    /**
     * Deletes only files whose names contain "order_F" and leaves the manager file alone. Returns
     * true if at least one delete did not throw.
     */
    protected static boolean deleteFutureOrdersFromStorage() {
    	FileSystemStorage fs = FileSystemStorage.getInstance();
        boolean wasDeleted = false;
    	try {
	    	String[] ss = fs.listFiles(Storage.getPath(ordersPathPrefix));
	        if (ss != null) {
	        	for (int i=0, j=ss.length; i<j; i++) {
	        		String s = ss[i];
	        		if (s.indexOf("order_F") != -1) {
	        			try {
		        			Storage.deleteObject(ordersPathPrefix + s);
		        			wasDeleted = true;
	        			}
	        			catch (Exception e) {
	        				Log.e(e);
	        			}
	        		}
	        	}
	        }
    	}
    	catch (Exception e) {/* No files to delete */}
        return wasDeleted;
    } 
    
    /**
     * Restores one order from ordersPathPrefix plus the remote id and attaches the same listeners
     * as addListeners. On any failure the file is deleted and null is returned, so a broken file
     * is not read again.
     */
    private CustomerOrder restoreOrder(String sRemoteID) {
    	CustomerOrder order;
    	
    	lock.lock();
    	try {
            order = Storage.restoreObject(CustomerOrder.class, ordersPathPrefix + sRemoteID);
            order.getSerializer(Factory.getInstance()).addDeleteListener(this);
        	order.getSerializer(Factory.getInstance()).addWriteListener(this);
    		for (com.valvaza.MainSelection selection : order.getSelections()){
    		        selection.getSerializer(Factory.getInstance()).addDeleteListener(order);
    		        selection.getSerializer(Factory.getInstance()).addDeleteListener(this); 
    		        selection.getSerializer(Factory.getInstance()).addWriteListener(this);
    		}
    		for (com.valvaza.CustomerOrderDiscount discount : order.getDiscounts()) {
    			discount.getSerializer(Factory.getInstance()).addDeleteListener(order);
    			discount.getSerializer(Factory.getInstance()).addDeleteListener(this); 
    			discount.getSerializer(Factory.getInstance()).addWriteListener(this);
    		}
    		for (com.valvaza.Payment payment : order.getPayments()){
    		        payment.getSerializer(Factory.getInstance()).addDeleteListener(order);
    		        payment.getSerializer(Factory.getInstance()).addDeleteListener(this); 
    		        payment.getSerializer(Factory.getInstance()).addWriteListener(this);
    		}
        }
        catch (Exception e) {
        	Log.e(e);
        	order = null;
    		Storage.deleteObject(ordersPathPrefix + sRemoteID);
        }
    	finally {
    		lock.unlock();
    	}
    	
		return order;
    }

}
