/*
 * Synchronizes this terminal's locally held customer orders with a remote order service. Each run
 * drains the queues and then writes, in a fixed order, new orders, payments, order updates,
 * selection and discount changes and deletions. It then rethrows the first failure seen while
 * writing a master order. Each per-order step shown here snapshots a shared collection under
 * collectionsLock, takes the order's write lock in orderSafe with a timeout and re-fetches the
 * live order by remote id, so an order whose lock is busy is left for a later run. Orders whose
 * master terminal is gone, unreachable or disabled can be taken over by this terminal before being
 * written, and successful writes clear the order's change collections, fire events and save the
 * order and the manager.
 */
package com.valvaza.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.torberix.event.EventMessageListener;
import com.torberix.util.ObjectSafe;
import com.valvaza.ordyximpl.MalformedURLException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class OrderManager extends com.valvaza.OrderManager implements EventMessageListener {
    /**
     * Wait passed to every tryLockWriteLock here; an order whose lock is not obtained within it is
     * skipped for this run and tried again on a later one.
     */
    private static int WRITE_LOCK_TIMEOUT = 500;
    /**
     * doTask counts its calls up to this value and then resets the counter, so checkGatewayCounter
     * cycles 1, 2, ..., 9, 0.
     */
    private static int CHECK_GATEWAY_EVERY_N_TH_TIME = 10;

    /**
     * Storage path prefix for saved orders; removeOrder deletes this prefix plus the order's
     * filename, e.g. "orders/" followed by the filename where the separator is a slash.
     */
    public static final String ordersPathPrefix = "orders" + FileSystemStorage.getInstance().getFileSystemSeparator();
    /**
     * Static, so it is shared by all instances; doTask clears it only after
     * fireSynchronizeAllEvent returns without throwing, so a failed firing is tried again on the
     * next task run.
     */
    private static boolean fireSynchronizeAllEventPending = false;

    /**
     * Per-order write locks keyed by remote id; the order and change-collection updates in this
     * class happen while holding the lock of that order's key.
     */
    protected ObjectSafe orderSafe = new ObjectSafe();

    protected CustomerOrder order = null;
    /**
     * Remote id of one order that unforced runs leave alone: processOrders only serializes its new
     * payments, and the later steps skip it while it is master.
     */
    protected String orderRemoteId = "";
    protected Store store = null;
    /**
     * Set after each run: false on success and, on a generic exception, true only when
     * getPosStoreNotOpenException returns something other than -1.
     */
    protected boolean forceCallProcess = true;
    /**
     * First write failure of a master order in the current run; it halts the processOrders loop,
     * makes the later steps skip master orders, and is rethrown and cleared when the run ends.
     */
    protected Exception masterOrderException = null;
    protected int checkGatewayCounter = 0;
    
    protected final Hashtable<String, String> orderQueue = new Hashtable<String, String>();
    /**
     * Keyed by remote id; an entry is removed whenever a write for that order succeeds and when
     * the order is removed.
     */
    protected final Hashtable<String, Integer> failureQueue = new Hashtable<String, Integer>();

    /**
     * Remote ids listed here are skipped by the payment, updated-order and selection steps; the
     * list is emptied at the start of every run.
     */
    protected final Vector<String> tried = new Vector<String>();

	/**
	 * Drops the order from the superclass, both queues and its stored file while holding its write
	 * lock, so a process step can't take the order halfway through.
	 */
	protected void removeOrder(CustomerOrder o) {
        orderSafe.lockWriteLock(o.getRemoteId());
        try {
            super.removeOrder(o);
            orderQueue.remove(o.getRemoteId());
            failureQueue.remove(o.getRemoteId());
            Storage.deleteObject(ordersPathPrefix + o.getFilename());
        } finally {
            orderSafe.unlockWriteLock(o.getRemoteId());
        }
    }
    
    @Override
    public void doTask() throws Exception {
    	if (++checkGatewayCounter == CHECK_GATEWAY_EVERY_N_TH_TIME) {
    		checkGatewayCounter = 0;
    	}

    	// If synchronization throws, the executor check and the pending event are skipped for this
    	// call.
    	synchronizeOrders();

        checkExecutorStatus();
        // Takes the same monitor as the synchronized process steps while reading and clearing the
        // pending flag.
        synchronized (this) {
            if (fireSynchronizeAllEventPending) {
            	try {
                	fireSynchronizeAllEvent();
            		fireSynchronizeAllEventPending = false;
            	} catch (Exception ex) {
            		Log.e(ex);
            	}
            }
		}
    }

    /**
     * Background variant of process: never forced, yields the thread between steps and does not
     * record last-run success; nothing runs in demo mode.
     */
    public void synchronizeOrders() throws Exception {
		if (!ValvaZa.isDemoMode()) {
			tried.clear();
			boolean exceptionThrown = false;
			try {
				processOrderQueue();
				Thread.yield();
				processPaymentQueue();
				Thread.yield();
				processOrders(false);
				Thread.yield();
				processPayments(false);
				Thread.yield();
				processUpdatedOrders(false);
				Thread.yield();
				processUpdatedSelections(false);
				Thread.yield();
				processDeletedSelections(false);
				Thread.yield();
				processUpdatedDiscounts(false);
				Thread.yield();
				processDeletedDiscounts(false);
				Thread.yield();
				processDeletedOrders(false);
			} catch (Exception x) {
	    		forceCallProcess = (getPosStoreNotOpenException(x) != -1);
				exceptionThrown = true;
				throw x;
			} finally {
	    		// Success clears the flag; on failure the catch above has already set it.
	    		if (!exceptionThrown) {
		    		forceCallProcess = false;
		    	}
			}
			// The stored master failure is rethrown only after every step ran, and the finally
			// clears it even when it is thrown, so the next run starts without it.
			try {
	    		if (masterOrderException != null) {
	    			throw masterOrderException;
	    		}
			} finally {
				masterOrderException = null;
			}
		}
    }
    
    public void process() throws Exception, MalformedURLException, IOException {
    	process(1, false);
    }

    public void process(int loops) throws Exception, MalformedURLException, IOException {
    	process(loops, false);
    }
    
    /**
     * Runs every step once with the given force flag and records the outcome with
     * setLastRunSuccessful; nothing runs in demo mode.
     */
    public void process(boolean forceProcess) throws Exception, MalformedURLException, IOException {
		if (!ValvaZa.isDemoMode()) {
			tried.clear();
			boolean exceptionThrown = false;
			try {
				processOrderQueue();
				processPaymentQueue();
				processOrders(forceProcess);
				processPayments(forceProcess);
				processUpdatedOrders(forceProcess);
				processUpdatedSelections(forceProcess);
				processDeletedSelections(forceProcess);
				processUpdatedDiscounts(forceProcess);
				processDeletedDiscounts(forceProcess);
				processDeletedOrders(forceProcess);
	    		// Marked successful before the stored master failure is checked below, so a run
	    		// that ends by rethrowing it still counts as successful.
	    		setLastRunSuccessful(true);
			} catch (MalformedURLException x) {
				exceptionThrown = true;
	    		setLastRunSuccessful(false);
				throw x;
			} catch (IOException x) {
				exceptionThrown = true;
	    		setLastRunSuccessful(false);
				throw x;
			} catch (Exception x) {
	    		forceCallProcess = (getPosStoreNotOpenException(x) != -1);
				exceptionThrown = true;
	    		setLastRunSuccessful(false);
				throw x;
			} finally {
	    		if (!exceptionThrown) {
		    		forceCallProcess = false;
		    	}
			}
    		// Unlike synchronizeOrders, the field is cleared before the throw.
    		if (masterOrderException != null) {
    			Exception x = masterOrderException;
    			masterOrderException = null;
    			throw x;
    		}
		}
    }

    /**
     * Runs process loops times; zero or a negative count does nothing, and the first exception
     * ends the loop.
     */
    public void process(int loops, boolean forceProcess) throws Exception, MalformedURLException, IOException {
    	for (int i = 0; i < loops; i++) {
    		process(forceProcess);
    	}
    }
    
	@SuppressWarnings("unchecked")
	private boolean modifyOrder(CustomerOrder o, TreeSet<String> masterOrderRemoved) {
		boolean processed = false;
		boolean hasPayments = hasPaymentsPending(o);
		if (!hasPayments) {
	    	boolean isMaster = o.isMaster();
			boolean changeToMaster = !isMaster && setMaster(o, masterOrderRemoved);
	    	if (changeToMaster) {
	        	o.setMaster();
	    	}
	    	// isMaster holds the value from before a takeover, so an order just taken over is
	    	// written even if it is new; a master order is skipped once a master failure was
	    	// recorded.
	    	if ((!o.isNew() && masterOrderException == null) || !isMaster) {
				try {
					OrderClient orderClient = new OrderClient();
					// Each change collection is passed as a new Vector copy, or as null when the
					// order has none.
					processed = orderClient.writeOrder(OrderClient.getUrl(store, o),
	                	this,
	                	store,
	                	o,
	                	(deletedSelections.get(o) == null ? null : new Vector(deletedSelections.get(o))),
	                	(updatedSelections.get(o) == null ? null : new Vector(updatedSelections.get(o))),
	                	(deletedDiscounts.get(o) == null ? null : new Vector(deletedDiscounts.get(o))),
	                	(updatedDiscounts.get(o) == null ? null : new Vector(updatedDiscounts.get(o)))
	                	);
					failureQueue.remove(o.getRemoteId());
					// Saved after every call that did not throw, whether or not writeOrder
					// reported the order as processed.
					saveOrder(o);
				} catch (Exception x) {
		    		// Only an order that was master on entry records the exception; others just go
		    		// through processFailure.
		    		processFailure(o);
	    		    isHttpsHostnameWrong(x);
		    		if (isMaster) {
		    			masterOrderException = x;
		    		}
				}
			}
		}
    	return processed;
    }
    
    /**
     * Removes the order from updatedOrders and all four change maps and then calls
     * releaseIfNeeded, holding both its write lock and collectionsLock.
     */
    protected void cleanOrder(CustomerOrder o) {
    	orderSafe.lockWriteLock(o.getRemoteId());
        try {
	        synchronized(collectionsLock) {
	            updatedOrders.remove(o);
				deletedSelections.remove(o);
				updatedSelections.remove(o);
				deletedDiscounts.remove(o);
				updatedDiscounts.remove(o);
	            releaseIfNeeded(o);
		    }
        } finally {
            orderSafe.unlockWriteLock(o.getRemoteId());
        }
    }

    /**
     * Removes one written payment from the order's payment vector and drops the order's key once
     * the vector is empty, so payments holds no empty entries.
     */
    protected void cleanPayment(CustomerOrder o, Payment p) {
    	orderSafe.lockWriteLock(o.getRemoteId());
        try {
	        synchronized(collectionsLock) {
	            Vector<com.valvaza.Payment> pm = payments.get(o);
	            if (pm != null) {
	            	pm.remove(p);
	            	if (pm.isEmpty()) {
			            payments.remove(o);
			        }
	            }
			}
        } finally {
            orderSafe.unlockWriteLock(o.getRemoteId());
        }
    }
    
    /*
     * Takes over an order of this terminal whose old master is no longer reachable,
     * or whose old master was already found unreachable in this run.
     */
    private boolean setMaster(CustomerOrder o, TreeSet<String> masterOrderRemoved) {
    	// Only an order that is not master and whose version id equals this terminal's id
    	// qualifies; any other order gets false.
    	boolean changeToMaster = !o.isMaster() && o.getVersionId() == Manager.getTerminal().getId();
    	if (changeToMaster) {
    		// A master already listed in masterOrderRemoved skips the reachability check, so
    		// several orders of one unreachable master cost a single check with timeout 5000.
    		if (o.getMaster() == null || !masterOrderRemoved.contains(o.getMaster())) {
    	    	try {
    	    			changeToMaster = o.getMaster() == null || !Manager.isReachable(o.getMaster(), 5000);
    	    			if (changeToMaster){
    	    				try {
        	    				Log.p("setMaster (oldMaster: " + o.getMaster() + "): " + o.getName() + " (Remote ID: " + o.getRemoteId() + ", ID: " + o.getId() + ")");
        		    			// With a null master, TreeSet.add throws NullPointerException,
        		    			// which the empty catch absorbs, so the takeover still stands.
        		    			masterOrderRemoved.add(o.getMaster());
    	    				} catch (Exception e) {
    						}
    	    			}
    	    	} catch (Exception ex) {
    	    			// Any failure of the reachability check keeps the old master.
    	    			changeToMaster = false;
    	    	}
    		} else {
    	    	Log.p("setMaster (oldMaster: " + o.getMaster() + "): " + o.getName() + " (Remote ID: " + o.getRemoteId() + ", ID: " + o.getId() + ")");
    		}
    	}
    	return changeToMaster;
    }
    
    /**
     * Writes new orders that this terminal is master of, taking orders over where needed; for
     * other orders it only serializes new payments of master orders. It walks a snapshot from last
     * to first and stops as soon as a master write fails.
     */
    private synchronized void processOrders(boolean force) throws Exception {
		OrderClient orderClient = new OrderClient();
		Vector orderCopy;
		synchronized(collectionsLock) {
			orderCopy = new Vector(orders);
		}
		int orderSize = orderCopy.size();
		boolean refresh = false;
        TreeSet<String> masterOrderRemoved = new TreeSet<String>();
		for (int i = orderSize -1; i >= 0 && masterOrderException == null; i--) {
			CustomerOrder o = (CustomerOrder) orderCopy.elementAt(i);
	    	boolean changeToMaster = o.isNew() && setMaster(o, masterOrderRemoved);
			boolean versionOrderDisabled = false;
			// As dynamic master, this terminal also takes over existing orders whose version
			// terminal is missing or disabled by an administrator, unless this terminal is itself
			// disabled.
			if (Manager.getDynamicMasterSlave().isMaster() && !changeToMaster && 
					(!o.isNew() || !o.isMaster()) && !Manager.getTerminal().isDisabled()) {
				Terminal v = (Terminal) store.getTerminal(o.getVersionId());
				versionOrderDisabled = (v == null || v.isDisabledByAdministrator());
				// orders of a missing or disabled terminal are taken over by this terminal
				if (versionOrderDisabled) {
					changeToMaster = true;
				}
			}
			// Reads the field; inside the branches below a local orderRemoteId shadows it. The
			// field's own order is only written when forced.
			boolean mustProcess = force || !orderRemoteId.equals(o.getRemoteId());
        	// Orders needing no write of their own land here, e.g. an existing master order with a
        	// new payment, which only has that payment serialized.
        	if ((!changeToMaster && (!o.isNew() || !o.isMaster())) || !mustProcess) {
    	    	if (o.containsNewPayments() && o.isMaster()) {
	    	    		String orderRemoteId = o.getRemoteId();
						if (orderSafe.tryLockWriteLock(orderRemoteId, WRITE_LOCK_TIMEOUT)) {
							try {
		    		    		// Re-fetched by remote id under the lock because the snapshot
		    		    		// entry may be stale or already removed.
		    		    		o = (CustomerOrder) getOrder(orderRemoteId);
		    		    		if (o != null && o.containsNewPayments() && o.isMaster()) {
									for (com.valvaza.Payment payment : o.getPayments()) {
										if (payment.isNew()) {
											payment.getSerializer(Factory.getInstance()).write();
										}
									}
								}
							} catch(Exception x) {
								Log.e(x);
							} finally {
								orderSafe.unlockWriteLock(orderRemoteId);
							}
    				}
    	    	}
        	} else {
        		String orderRemoteId = o.getRemoteId();
        		if (orderSafe.tryLockWriteLock(orderRemoteId, WRITE_LOCK_TIMEOUT)) {
        			try {
    						o = (CustomerOrder) getOrder(orderRemoteId);
    						if (o != null && changeToMaster) {
    							o.setMaster();
        						if (versionOrderDisabled) {
                					try {
                						// The order moves to this terminal's version and is
                						// touched; refresh makes the manager save after the loop.
                						o.setVersion(Manager.getTerminal());
     							   		touchOrder(o, false);
										refresh = true;
                			    	} catch(Exception x) {
                			        	Log.e(x);
                			    	}
         						}
        					}
    					if (o != null && o.isNew() && o.isMaster()) {
							try {
    							// closed is read before writeOrder, so a closed order can be
    							// closed again and queued as updated after cleanOrder.
    							boolean closed = o.isClosed();
    							boolean processed = orderClient.writeOrder(OrderClient.getUrl(store, o),
				                	this,
				                	store,
				                	o,
				                	null,
				                	null,
				                	null,
				                	null
				                	);
								if (!processed) {
					        		Log.p("************ ORDER COULD NOT BE WRITTEN, EVEN THOUGH XMLRPC CALL WORKED. RETRYING WON'T CHANGE THAT, THEREFORE GOT RID OF THE ORDER ************");
									removeOrder(o);
					        	} else {
		    	        			cleanOrder(o);
									synchronized(collectionsLock) {
					    				// The close is applied again after cleaning and the order
					    				// is queued in updatedOrders for processUpdatedOrders; an
					    				// open order instead has its updated flag reset.
					    				if (closed) {
											try {
												o.close();
												if (!updatedOrders.contains(o)) updatedOrders.addElement(o);
			    	    					} catch(Exception x) {
			    	    						Log.e(x);
			    	    					}
				        				}
									}
									if (!closed) o.resetUpdated();
				        	    	fireEvent(o);
				    		    	fireChange(o, false);
					        	}
		    					failureQueue.remove(o.getRemoteId());
		    					if (processed) saveOrder(o);
            					refresh = true;
					        } catch (Exception x) {
	    		    			processFailure(o);
			    		    	isHttpsHostnameWrong(x);
    			    			// Recording the failure ends the loop at its next check, and the
    			    			// run rethrows it.
    			    			masterOrderException = x;
						}
    		    	}
    			} finally {
		    		orderSafe.unlockWriteLock(orderRemoteId);
		    	}
        		}
        	}
		}
		// The manager is saved once after the loop if anything changed.
		if (refresh) saveOrderManager();
    }
    
    @SuppressWarnings("unchecked")
	private synchronized void processPayments(boolean force) throws Exception {
		OrderClient orderClient = new OrderClient();
		Hashtable paymentsCopy;
		synchronized(collectionsLock) {
			// The Hashtable copy shares its vectors with payments, so the loop below walks its own
			// copy while cleanPayment removes entries from the shared vector.
			paymentsCopy = new Hashtable(payments);
		}
		TreeSet<String> masterOrderRemoved = new TreeSet<String>();
		boolean refresh = false;
		for (CustomerOrder o : (Set<CustomerOrder>) paymentsCopy.keySet()) {
			String orderRemoteId = o.getRemoteId();
			if (!tried.contains(orderRemoteId) && (force || !this.orderRemoteId.equals(orderRemoteId) || !o.isMaster())) {
				if (orderSafe.tryLockWriteLock(orderRemoteId, WRITE_LOCK_TIMEOUT)) {
					try {
					o = (CustomerOrder) getOrder(orderRemoteId);
					// continue still passes through the finally, so the lock is released.
					if (o == null) continue;
					boolean isMaster = o.isMaster();
			    	boolean changeToMaster = !isMaster && setMaster(o, masterOrderRemoved);
			    	if (changeToMaster) {
			        	o.setMaster();
			    	}
			    	if ((!o.isNew() && masterOrderException == null) || !isMaster) {
	    						Vector pv = (Vector) paymentsCopy.get(o);
	    						if (pv != null) {
		    						Vector<Payment> removePayments = new Vector<Payment>();
	            					Vector<Payment> pvClone = new Vector<Payment>(pv);
	            					for (Enumeration<Payment> e = pvClone.elements(); e.hasMoreElements();) {
	            						Payment pay = e.nextElement();
			    	    				try {
												orderClient.writePayment(OrderClient.getUrl(store, o),
		    		    	            		this,
		    		    	            		store,
		    		    	            		pay
		    		    	                	);
	    	        	            		removePayments.addElement(pay);
												fireEvent(o);
												fireChange(o, false);
												failureQueue.remove(o.getRemoteId());
				            				saveOrder(o);
					            				refresh = true;
	    	        	            	} catch (Exception x) {
	    	        	            		processFailure(o);
	            	        	            // A failed payment is not added to removePayments and
	            	        	            // stays queued for the next run.
	            	        	            if (isMaster) {
	            	        	            	masterOrderException = x;
	            	        	            }
	    	        	            	}
	    	    	            	}
	            					for (Enumeration<Payment> e = removePayments.elements(); e.hasMoreElements();) {
	            						Payment removed = e.nextElement();
		    		            		cleanPayment(o, removed);
		    		            		pvClone.remove(removed);
	            					}
	            					// When every payment in the snapshot was written,
	            					// releaseIfNeeded is called for the order.
	            					if (pvClone.isEmpty()) {
		            					releaseIfNeeded(o);
	            					}
	    						}
			    	}
					} finally {
						orderSafe.unlockWriteLock(orderRemoteId);
					}
				}
			}
		}
		if (refresh) saveOrderManager();
    }

    /**
     * Sends changes of queued orders through modifyOrder, walking a snapshot from last to first.
     * An order that is still queued but not flagged as updated is logged and dropped. An entry
     * whose order is gone or no longer queued is dropped only if it is a new master order with a
     * total of 0.
     */
    private synchronized void processUpdatedOrders(boolean force) throws InterruptedException {
		Vector orderCopy;
		synchronized(collectionsLock) {
			orderCopy = new Vector(updatedOrders);
		}
		int orderSize = orderCopy.size();
		boolean refresh = false;
        TreeSet<String> masterOrderRemoved = new TreeSet<String>();
        for (int i = orderSize - 1; i >= 0; i--) {
        	CustomerOrder copyOrder = (CustomerOrder) orderCopy.elementAt(i);
        	String orderRemoteId = copyOrder.getRemoteId();
        	if (!tried.contains(orderRemoteId) && (force || !this.orderRemoteId.equals(orderRemoteId) || !copyOrder.isMaster())) {
            	if (orderSafe.tryLockWriteLock(orderRemoteId, WRITE_LOCK_TIMEOUT)) {
	            	try {
	            		CustomerOrder o = (CustomerOrder) getOrder(orderRemoteId);
						if (o != null && updatedOrders.contains(o)) {
		                	// After a master failure, only non-master orders are still sent.
		                	if (masterOrderException == null || !o.isMaster()) {
		                    	if (o.isUpdated()) {
		            	            		// modifyOrder returns false when payments are pending
		            	            		// or the write is skipped or fails, and the order then
		            	            		// stays queued.
		            	            		if (modifyOrder(o, masterOrderRemoved)) {
		            	            			cleanOrder(o);
		            			        	    	fireEvent(o);
		            			    		    	fireChange(o, false);
		            			    		    	refresh = true;
		            			    	}
		                    	} else {
		                    		try {
			            				Log.p("***** OrderManager.processUpdatedOrders o.isUpdated == false (" + o.getName() + ", " + o.getRemoteId() + ") *****");
		            	    			o.log(ValvaZa.getResourceBundle(), store, this, "US", false, true);
		            			    } catch (Exception ex) {
		            			        Log.e(ex);
		            			    }
		        					synchronized(collectionsLock) {
		        						updatedOrders.remove(o);
		        					}
		                    		releaseIfNeeded(o);
		                    		refresh = true;
	            	            }
		                    }
			            	} else {
									// an empty new master order that is gone from the manager is dropped
									CustomerOrder oTmp = (CustomerOrder) orderCopy.elementAt(i);
									if (oTmp.isNew() && oTmp.isMaster()) {
										if (oTmp.getTotal() == 0) {
				            				synchronized(collectionsLock) {
		    					           		updatedOrders.remove(oTmp);
		    					        	}
				            				releaseIfNeeded(oTmp);
											refresh = true;
										}	
									}
							}
            	    	} finally {
							orderSafe.unlockWriteLock(orderRemoteId);
	            	    }
            	}
            }
		}
        if (refresh) saveOrderManager();
    }
    
    /**
     * Sends orders with changed selections through modifyOrder in the snapshot's key order, with
     * the same filters as processUpdatedOrders; an order that is gone or no longer has selection
     * changes is skipped.
     */
    private synchronized void processUpdatedSelections(boolean force) throws InterruptedException {
		Hashtable orderCopy;
		synchronized(collectionsLock) {
			orderCopy = new Hashtable(updatedSelections);
		}
    	CustomerOrder o = null;
        Enumeration keys = orderCopy.keys();
		boolean refresh = false;
        TreeSet<String> masterOrderRemoved = new TreeSet<String>();
        try {
	        while (keys.hasMoreElements()) {
	        	CustomerOrder copyOrder = (CustomerOrder) keys.nextElement(); 
	        	String orderRemoteId = copyOrder.getRemoteId();
	        	if (!tried.contains(orderRemoteId) && (force || !this.orderRemoteId.equals(orderRemoteId) || !copyOrder.isMaster())) {
	            	if (orderSafe.tryLockWriteLock(orderRemoteId, WRITE_LOCK_TIMEOUT)) {
	            		try {
		            		o = (CustomerOrder) getOrder(orderRemoteId);
		            		if (o != null && updatedSelections.containsKey(o) && (masterOrderException == null || !o.isMaster())) {
		    	        			if (modifyOrder(o, masterOrderRemoved)) {
		    	        				cleanOrder(o);
		    	        			    fireEvent(o);
		    	    		    		fireChange(o, false);
		    	            			refresh = true;
				        			}
		            		}
	            		} finally {
		            			orderSafe.unlockWriteLock(orderRemoteId);
	        			}
	            	}
	            }
	        }
        } finally {
        	// already written orders are saved even if a later one fails
        	if (refresh) saveOrderManager();
        }
    }
}
