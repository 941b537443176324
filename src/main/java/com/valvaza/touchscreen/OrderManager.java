/*
 * Extends the shared order manager for a touchscreen terminal. It tracks one working order under
 * orderLock together with per-order read and write locks in orderSafe. It saves and restores the
 * pending-change collections through a MappingFactory map: deleted and updated orders, selections,
 * discounts, payments and the payment queue. It also runs background synchronization through two
 * task executors. read rebuilds exactly what write produced, keyed mostly by order remote IDs, so
 * the key names and shapes in the two methods must stay in step.
 */
package com.valvaza.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.torberix.db.MappingFactory;
import com.torberix.event.EventMessageListener;
import com.torberix.util.EventObject;
import com.torberix.util.ObjectSafe;
import com.torberix.util.Status;
import com.valvaza.StoreNotOpenException;
import com.valvaza.ordyximpl.locks.ReentrantLock;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class OrderManager extends com.valvaza.OrderManager implements EventMessageListener {

	public interface OrderManagerChangeListener {
		void fireChange(EventObject event);
	}

//// Static variables
	public static final int MAX_TRIES_BEFORE_MASTER_CHANGE = 5;
	private static final String filename = "orderManager.dat";
	private static final String orderRemoteIdSeqFilename = "orderId.dat";

	/**
	 * Holds each exception's fully qualified runtime class name, obtained by building one instance
	 * at class load, for comparison against class name strings.
	 */
	private static String storeNotOpenExceptionClassName = (new StoreNotOpenException()).getClass().getName();	
	private static String orderInUseExceptionClassName = (new OrderInUseException()).getClass().getName();
	
	private static int WRITE_LOCK_TIMEOUT = 500;

	//Check the gateways every 10th retry;
	private static int CHECK_GATEWAY_EVERY_N_TH_TIME = 10;

    /**
     * Long.MAX_VALUE is 9223372036854775807, so this is 19.
     */
    public final static int LONG_MAX_DIGITS = Long.toString(Long.MAX_VALUE).length();
    /**
     * Monitor object paired with lastOrderRemoteIdSeq, which starts at -1 before any sequence
     * value is assigned.
     */
    private static final Object generateOrderRemoteIdLock = new Object();
    private static int lastOrderRemoteIdSeq = -1;

	/**
	 * Relative directory prefix such as "orders/" on a slash-separated file system; the separator
	 * comes from the platform's FileSystemStorage.
	 */
	public final static String ordersPathPrefix = "orders"+FileSystemStorage.getInstance().getFileSystemSeparator();
    
	//A synchronize all event was recently added to the task executor so don't fire
	//another event
	private static boolean fireSynchronizeAllEventPending = false;

//// Instance variables
	protected final ReentrantLock lock = (ReentrantLock)NativeLookup.create(ReentrantLock.class);
	/**
	 * orderLock guards order, orderRemoteId and the working-order getters below, while lock guards
	 * lastRunSuccessful in setLastRunSuccessful.
	 */
	protected final ReentrantLock orderLock = (ReentrantLock)NativeLookup.create(ReentrantLock.class);
	//orderSafe is used for all locking around individual orders
	protected ObjectSafe orderSafe = new ObjectSafe();
	
	/**
	 * The working order; getOrder() returns this live reference, which after a cloning setOrder is
	 * a copy rather than the managed instance.
	 */
	protected CustomerOrder order = null;
	/**
	 * Kept as "" rather than null when there is no working order, so isWorkingOrder can call
	 * equals on it directly.
	 */
	protected String orderRemoteId = "";
	/**
	 * Remote ID of a previously working order; stays null until setOrder first records one.
	 */
	protected String lastOrderRemoteId = null;
	
	/**
	 * Dereferenced without null checks by read, setOrder and the executors, so it must be set
	 * through the Store constructor before those run.
	 */
	protected Store store = null; //The parent
	
    protected CustomerOrder currentOrder = null;
    protected StoreManager storeManager = null;
    protected boolean forceCallProcess = true;
    protected Exception masterOrderException = null;

    protected int checkGatewayCounter = 0;
    
    protected boolean debug = false;

    protected long lastHttpsHostnameWrong = 0;
    
	protected boolean retrievedOrdersFromStorage = false;
	
	// Payments waiting to be sent.
	protected final Vector<Payment> paymentQueue = new Vector<Payment>();
	/**
	 * Must be empty, along with the task executor's queue, for isOrdersSynchronized to report
	 * true.
	 */
	protected final Hashtable<String, String> orderQueue = new Hashtable<String, String>();
	// Orders that have failed to transmit during synchronization processes.
	protected final Hashtable<String, Integer> failureQueue = new Hashtable<String, Integer>();
	//IDs of the orders we have tried recently
	protected final Vector<String> tried = new Vector<String>();
	
	protected final Vector<OrderManagerChangeListener> changeListeners = new Vector<OrderManagerChangeListener>();
	
	//The task run by the task executor
	protected TaskExecutor taskExecutor = new TaskExecutor(){
		// data is a terminal network name; null or "" falls back to the store's own URL. Nothing
		// happens in demo mode. An unknown terminal (null) is still synchronized and only a
		// disabled one is skipped. Exceptions are logged and then rethrown so the executor sees
		// the failure.
		public void workerRun(String data) throws Exception {
			if(!ValvaZa.isDemoMode()){
	            Terminal t = Manager.getStore().getTerminal(data);
	            if(OrderManager.this.isDebug()) Log.p("***** Orders SYNCHRONIZE ALL: "+data+" *****");
				if (t == null || !t.isDisabled()){
	    			try{
		            	new OrderClient().getOrdersByRemoteId(
			                	data != null && !data.equals("") ? 
					                	RestClient.getUrl(data) :
					                	RestClient.getUrl(OrderManager.this.store),
					                OrderManager.this.store,  
					                1);		      
		            }catch(Exception e){
		            	Log.e(e);
		                throw e;
		            }
				}else{
		            Log.p("***** OrderManager taskExecutor Terminal disabled: "+data+" *****");
				}
			}
	    }
	};
	
	//The task run by the task executor for verifyOrders
	protected TaskExecutor verifyOrderTaskExecutor = new TaskExecutor(){
		// Verifies orders across every terminal network name the store manager reports;
		// storeManager must be non-null when this runs, and demo mode skips it.
		public void workerRun(String data) throws Exception {
			if(!ValvaZa.isDemoMode()) OrderManager.this.verifyOrders(OrderManager.this.storeManager.getTerminalNetworkNames());
	    }
	};

    public OrderManager(){
    	super();
    	// Names only the synchronize-all executor; verifyOrderTaskExecutor keeps its default name.
    	taskExecutor.setName("OrderManagerTaskExecutor");
    }
	    
    public OrderManager(Store store){
    	this();
    	this.store = store;
    }

	public void read(MappingFactory f, Map map) throws Exception {
		// super.read runs first because every section below resolves orders through super.getOrder
		// against the orders it restores.
		super.read(f, map);
		// Each entry sits in its own try, so one unrestorable entry is dropped while the rest of
		// its section still loads.
		synchronized(collectionsLock){
			for(Map m : (ArrayList<Map>)map.get("deletedOrders")){
				try{
					CustomerOrder clo = (CustomerOrder)super.getOrder(f.getLong(m, "id").longValue());
					// A deleted order no longer in the manager is rebuilt as a stub that carries
					// only its id and server user, the two fields write stores.
					if(clo == null){
						clo = new CustomerOrder(store, f.getLong(m, "id").longValue());
						clo.setServer(store.getUser(f.getLong(m, "serverId").longValue()));
					}
					deletedOrders.addElement(clo);
				}catch(Exception e){
					//Skip entries that cannot be restored
				}
			}
			for(String s : (ArrayList<String>)map.get("updatedOrders")){
				try{
					CustomerOrder clo = (CustomerOrder)super.getOrder(s);
					if(clo != null) updatedOrders.addElement(clo);
				}catch(Exception e){
					//Skip entries that cannot be restored
				}
			}
			for(Map m : (ArrayList<Map>)map.get("deletedSelections")){
				try{
					CustomerOrder clo = (CustomerOrder)super.getOrder(f.getString(m, "remoteId"));
					if(clo != null){
						Vector<com.valvaza.MainSelection> v = deletedSelections.get(clo);
						// The vector is created only when the entry lists selections; with an
						// empty list and no vector the loop below never runs, so v is not
						// dereferenced while null.
						if(!((ArrayList)m.get("selections")).isEmpty() && v == null){
							v = new Vector<com.valvaza.MainSelection>();
							deletedSelections.put(clo, v);
						}
						for(Map mms : (ArrayList<Map>)m.get("selections")){
							// Deleted selections no longer exist in the order, so they are rebuilt
							// from id, remoteId and optional changedBy. Updated ones, further
							// down, are looked up in the order by remote ID instead.
							MainSelection ms = new MainSelection(clo);
							ms.setId(f.getLong(mms, "id"));
							ms.setRemoteId(f.getString(mms, "remoteId"));
							ms.setChangedBy(f.getLong(mms, "changedBy") == null ? null : store.getUser(f.getLong(mms, "changedBy").longValue()));
							ms.setParent(clo);
							v.addElement(ms);
						}
					}
				}catch(Exception e){
					//Skip entries that cannot be restored
				}
			}
			for(Map m : (ArrayList<Map>)map.get("updatedSelections")){
				try{
					CustomerOrder clo = (CustomerOrder)super.getOrder(f.getString(m, "remoteId"));
					if(clo != null){
						Vector<com.valvaza.MainSelection> v = updatedSelections.get(clo);
						if(!((ArrayList)m.get("selections")).isEmpty() && v == null){
							v = new Vector<com.valvaza.MainSelection>();
							updatedSelections.put(clo, v);
						}
						// Selections the order no longer holds resolve to null and are silently
						// left out.
						for(String ms : (ArrayList<String>)m.get("selections")){
							com.valvaza.MainSelection mms = (com.valvaza.MainSelection)clo.getSelection(ms);
							if(mms != null) v.addElement(mms);
						}
					}
				}catch(Exception e){
					//Skip entries that cannot be restored
				}
			}
			for(Map m : (ArrayList<Map>)map.get("deletedDiscounts")){
				try{
					CustomerOrder clo = (CustomerOrder)super.getOrder(f.getString(m, "remoteId"));
					if(clo != null){
						Vector<com.valvaza.CustomerOrderDiscount> v = deletedDiscounts.get(clo);
						if(!((ArrayList)m.get("discounts")).isEmpty() && v == null){
							v = new Vector<com.valvaza.CustomerOrderDiscount>();
							deletedDiscounts.put(clo, v);
						}
						for(Map md : (ArrayList<Map>)m.get("discounts")){
							CustomerOrderDiscount cod = new CustomerOrderDiscount(clo);
							cod.setId(f.getLong(md, "id"));
							cod.setRemoteId(f.getString(md, "remoteId"));
							v.addElement(cod);
						}
					}
				}catch(Exception e){
					//Skip entries that cannot be restored
				}
			}
			for(Map m : (ArrayList<Map>)map.get("updatedDiscounts")){
				try{
					CustomerOrder clo = (CustomerOrder)super.getOrder(f.getString(m, "remoteId"));
					if(clo != null){
						Vector<com.valvaza.CustomerOrderDiscount> v = updatedDiscounts.get(clo);
						if(!((ArrayList)m.get("discounts")).isEmpty() && v == null){
							v = new Vector<com.valvaza.CustomerOrderDiscount>();
							updatedDiscounts.put(clo, v);
						}
						for(String s : (ArrayList<String>)m.get("discounts")){
							CustomerOrderDiscount cod = (CustomerOrderDiscount)clo.getDiscount(s);
							if(cod != null) v.addElement(cod);
						}
					}
				}catch(Exception e){
					//Skip entries that cannot be restored
				}
			}
			for(Map m : (ArrayList<Map>)map.get("payments")){
				try{
					CustomerOrder clo = (CustomerOrder)super.getOrder(f.getString(m, "remoteId"));
					if(clo != null){
						// The vector is created lazily on the first resolvable payment, duplicates
						// are skipped, and each added payment is indexed from its remote ID to its
						// order's remote ID.
						Vector<com.valvaza.Payment> v = payments.get(clo);
						for(String s : (ArrayList<String>)m.get("payments")){
							Payment mp = (Payment)clo.getPayment(s);
							if(mp != null){
								if(v == null || !v.contains(mp)){
									if(v == null){
										v = new Vector<com.valvaza.Payment>();
										payments.put(clo, v);
									}
									v.addElement(mp);
									orderRemoteIdsByPaymentRemoteId.put(mp.getRemoteId(), clo.getRemoteId());
								}
							}
						}
					}
				}catch(Exception e){
					//Skip entries that cannot be restored
				}
			}
			// Unlike the other sections, a missing paymentQueue key is tolerated. Each queued
			// payment is attached to a dummy order holding only id, remote ID and type, the three
			// fields write saves for it.
			ArrayList<Map> queued = (ArrayList<Map>)map.get("paymentQueue");
			if(queued != null){
				for(Map m : queued){
					CustomerOrder c = new CustomerOrder();
					c.setId(f.getLong(m, "orderId"));
					c.setRemoteId(f.getString(m, "orderRemoteId"));
					c.setType(f.getInteger(m, "orderType"));
					c.setDummy(true);
					Payment p = new Payment(c);
					p.read(f, (Map)m.get("payment"));
					paymentQueue.addElement(p);
				}
			}
		}
	}

	public Map write(MappingFactory f, boolean full){
		// Mirrors read. Deleted orders and deleted selections or discounts store ids and remote
		// IDs so they can be rebuilt. Updated items store only remote IDs, which read resolves
		// against orders restored by super.read.
		Map map = super.write(f, full);
		synchronized(collectionsLock){
			java.util.ArrayList list = new java.util.ArrayList();
			map.put("deletedOrders", list);
			for(com.valvaza.CustomerOrder clo : deletedOrders){
				java.util.Map m = new java.util.HashMap();
				list.add(m);
				f.put(m, "id", clo.getId());
				f.put(m, "serverId", clo.getServer().getId());
			}
			java.util.ArrayList list1 = new java.util.ArrayList();
			map.put("updatedOrders", list1);
			for(com.valvaza.CustomerOrder clo : updatedOrders){
				list1.add((clo.getRemoteId()));
			}
			java.util.ArrayList list2 = new java.util.ArrayList();
			map.put("deletedSelections", list2);
			for(java.util.Map.Entry<com.valvaza.CustomerOrder, java.util.Vector<com.valvaza.MainSelection>> m : deletedSelections.entrySet()){
				java.util.Map m1 = new java.util.HashMap();
				list2.add(m1);
				f.put(m1, "remoteId", m.getKey().getRemoteId());
				java.util.ArrayList list3 = new java.util.ArrayList();
				m1.put("selections", list3);
				for(com.valvaza.MainSelection ms : m.getValue()){
					java.util.Map m2 = new java.util.HashMap();
					list3.add(m2);
					f.put(m2, "id", ms.getId());
					f.put(m2, "remoteId", ms.getRemoteId());
					// changedBy is omitted when null, and read turns a missing value back into
					// null.
					if(ms.getChangedBy() != null){
						f.put(m2, "changedBy", ms.getChangedBy().getId());
					}
				}
			}
			java.util.ArrayList list3 = new java.util.ArrayList();
			map.put("updatedSelections", list3);
			for(java.util.Map.Entry<com.valvaza.CustomerOrder, java.util.Vector<com.valvaza.MainSelection>> m : updatedSelections.entrySet()){
				java.util.Map m1 = new java.util.HashMap();
				list3.add(m1);
				f.put(m1, "remoteId", m.getKey().getRemoteId());
				java.util.ArrayList list4 = new java.util.ArrayList();
				m1.put("selections", list4);
				for(com.valvaza.MainSelection ms : m.getValue()){
					list4.add(ms.getRemoteId());
				}
			}
			java.util.ArrayList list4 = new java.util.ArrayList();
			map.put("deletedDiscounts", list4);
			for(java.util.Map.Entry<com.valvaza.CustomerOrder, java.util.Vector<com.valvaza.CustomerOrderDiscount>> m : deletedDiscounts.entrySet()){
				java.util.Map m1 = new java.util.HashMap();
				list4.add(m1);
				f.put(m1, "remoteId", m.getKey().getRemoteId());
				java.util.ArrayList list5 = new java.util.ArrayList();
				m1.put("discounts", list5);
				for(com.valvaza.CustomerOrderDiscount cod : m.getValue()){
					java.util.Map m2 = new java.util.HashMap();
					list5.add(m2);
					f.put(m2, "id", cod.getId());
					f.put(m2, "remoteId", cod.getRemoteId());
				}
			}
			java.util.ArrayList list5 = new java.util.ArrayList();
			map.put("updatedDiscounts", list5);
			for(java.util.Map.Entry<com.valvaza.CustomerOrder, java.util.Vector<com.valvaza.CustomerOrderDiscount>> m : updatedDiscounts.entrySet()){
				java.util.Map m1 = new java.util.HashMap();
				list5.add(m1);
				f.put(m1, "remoteId", m.getKey().getRemoteId());
				java.util.ArrayList list6 = new java.util.ArrayList();
				m1.put("discounts", list6);
				for(com.valvaza.CustomerOrderDiscount cod : m.getValue()){
					list6.add(cod.getRemoteId());
				}
			}
			java.util.ArrayList list6 = new java.util.ArrayList();
			map.put("payments", list6);
			for(java.util.Map.Entry<com.valvaza.CustomerOrder, java.util.Vector<com.valvaza.Payment>> m : payments.entrySet()){
				java.util.Map m1 = new java.util.HashMap();
				list6.add(m1);
				f.put(m1, "remoteId", m.getKey().getRemoteId());
				java.util.ArrayList list7 = new java.util.ArrayList();
				m1.put("payments", list7);
				for(com.valvaza.Payment ms : m.getValue()){
					list7.add(ms.getRemoteId());
				}
			}
			java.util.ArrayList list7 = new java.util.ArrayList();
			map.put("paymentQueue", list7);
			for(com.valvaza.Payment p : paymentQueue){
				java.util.Map m1 = new java.util.HashMap();
				list7.add(m1);
				f.put(m1, "orderId", p.getOrder().getId());
				f.put(m1, "orderRemoteId", p.getOrder().getRemoteId());
				f.put(m1, "orderType", p.getOrder().getType());
				// The payment itself is nested as its own map, written with the same full flag.
				m1.put("payment", p.write(f, full));
			}
		}
		return map;
	}
	    
	public void initOrderManager(){
		// Orders are pulled from storage before the manager's own state is loaded.
		getOrdersFromStorage();
		loadOrderManager();
	}
	
	/**
	 * Only orderQueue and the synchronize-all executor are consulted; paymentQueue and
	 * failureQueue do not affect the result.
	 */
	public boolean isOrdersSynchronized(){
		return(orderQueue.isEmpty() 
				&& !taskExecutor.hasQueue()
				);	
	}
	
	/**
	 * When the store parameter USE_SYNCHRONIZE_ALL_ORDERS parses as true (a null or other value
	 * parses as false), the store manager's full synchronization decides. Otherwise the local
	 * check is used, and on failure status is marked as an error with a localized pending-tasks
	 * message.
	 */
	public boolean confirmIsOrdersSynchronized(Status status){
		boolean g = true;
		if(Boolean.parseBoolean(store.getParam("USE_SYNCHRONIZE_ALL_ORDERS"))){
			g = Manager.getStoreManager().synchronizeAllOrders(status, false);
		}else{
			g = isOrdersSynchronized();
			if(!g){
				String m = ValvaZa.getResourceBundle().getString("ORDER_MANAGER_TASK_EXECUTOR_PENDING");
				status.setError(true);
				status.setMessage(m);
			}
		}
		return(g);
	}
	    
    public int size() {
        return orders.size();
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public ReentrantLock getLock() {
        return lock;
    }
    
    public ReentrantLock getOrderLock(){
    	return(orderLock);
    }
    
    public ObjectSafe getOrderSafe(){
    	return(orderSafe);
    }
    
    public CustomerOrder setOrder(CustomerOrder order){
    	// Defaults: clone the order and allow processing after the working order is cleared.
    	return(setOrder(order, true));
    }
    
    public CustomerOrder setOrder(CustomerOrder order, boolean clone){
    	return(setOrder(order, clone, true));
    }
    
    /**
     * Takes orderLock, then the incoming order's read lock, and releases them in reverse order.
     * lastOrderRemoteId tracking: with A working and none recorded, setOrder(B) records nothing,
     * and setOrder(null) then records B. Once set, it changes whenever a different order, or null,
     * replaces a working order. For example, with C working, setOrder(A) records C.
     */
    public CustomerOrder setOrder(CustomerOrder order, boolean clone, boolean checkProcess){
    	boolean wasNull = (this.order == null);
    	String orderRemoteId = null;
    	if(order == null && Boolean.parseBoolean(store.getParam("DEBUG_SET_ORDER_NULL"))){
			Log.e(new Exception("setOrder(null, "+clone+")"));
    	}
    	CustomerOrder result;
    	orderLock.lock();
        try {
        	if(order != null){
    	    	orderRemoteId = order.getRemoteId();
        		orderSafe.lockReadLock(orderRemoteId);
        	}
            try{
        		//Use the managed instance when a copy of a known order is passed in
        		if(order != null && !contains(order) && contains(order.getRemoteId())){
        			CustomerOrder oldClo = (CustomerOrder)getOrder(order.getRemoteId());
        			if(oldClo == null){
        				Log.p("***** OrderManager.setOrder FAILED: CustomerOrder passed into setOrder was not found in the orderManager and is also not completely new *****");
        				throw new RuntimeException("CustomerOrder passed into setOrder was not found in the orderManager and is also not completely new");
        			}else{
        				order = oldClo;
        			}
        		}
		        if(lastOrderRemoteId != null){
                    if(this.order != null && (order == null || !this.order.getRemoteId().equals(order.getRemoteId()))) lastOrderRemoteId = this.order.getRemoteId();            
		        }else{
	                if(order == null && this.order != null) lastOrderRemoteId = this.order.getRemoteId();
		        }
                //Update lock fields
                this.orderRemoteId = order == null ? "" : order.getRemoteId();
               // When cloning, the working order and the returned result are a copy with its
               // activity logs removed, so edits to it do not touch the managed instance until
               // stored back.
               this.order = clone && order != null ? cloneOrder(order) : order;
               if(clone  && order != null) this.order.removeAllActivityLogs();
               result = this.order;
        	}finally{
                if(orderRemoteId != null) orderSafe.unlockReadLock(orderRemoteId);
        	}
        } finally {
            orderLock.unlock();
        }
        // Runs outside orderLock and fires only when null replaces a previously set working order.
        // iOS processes immediately and logs any failure; other platforms defer through
        // processLater.
        if(checkProcess && order == null && !wasNull){
			if(Configuration.isIOS()){
				try{
					process();
				}catch(Exception e){
					Log.e(e);
				}
			}else{
                processLater();
            }
        }
        return(result);
    }

    public CustomerOrder getOrder(){
        orderLock.lock();
        try{
      		// Clears the order's cache on every read, so each caller gets freshly derived values
      		// from the same live object.
      		if(order != null) order.clearCache();
            return(this.order);
        } finally {
            orderLock.unlock();
        }
    }
    
    public String getOrderRemoteId(){
        orderLock.lock();
        try{
            return(orderRemoteId);
        } finally {
			orderLock.unlock();
        }
    }
    
    public String getLastOrderRemoteId(){
    	return(lastOrderRemoteId);
    }
    
    public boolean hasWorkingOrder(){
    	orderLock.lock();
        try{
            return(order != null);
        } finally {
			orderLock.unlock();
        }
    }
    
	public boolean isWorkingOrder(String orderRemoteId){
        orderLock.lock();
        try{
            // Passing null returns false; passing "" returns true when there is no working order.
            return(this.orderRemoteId.equals(orderRemoteId));
        } finally {
			orderLock.unlock();
        }
	}
	
	/**
	 * Gets the latest edit of the order from the server unless the local
	 * version has priority.
	 */
	public int getOrder(CustomerOrder order) throws Exception {
		
		// The write lock on this order's remote ID is held for the whole check and server fetch
		// and is released in finally even if the request throws.
		orderSafe.lockWriteLock(order.getRemoteId());
		
		try{
			
			OrderClient oc = new OrderClient();
			
		    //If either the current version is new or contains a master that
			//still has new payments or has been recently updated then it has
		    //priority.
			int result = 3;
		    // The local copy wins when it is a new master, a master with unsent payments, or
		    // tracked as updated; the method then returns 3 without contacting the server.
		    if(
		    		(order.isNew() && order.isMaster()) || 
		    		(order.containsNewPayments()  && order.isMaster()) || 
		    		isUpdated(order)
		    ){
		    	//Keep the local version
	    	}else{
		    	result =
		    		oc.getOrderByRemoteId(
		    			OrderClient.getUrl(store, order),
		    			this, store, order, order.getDateUpdated());
				// A server result of 1 removes the order from this manager; any other result
				// leaves it in place.
				if(result == 1){
		    		removeOrder(order);
				}
			}
		    
	    	return(result);
		
		}finally{
			orderSafe.unlockWriteLock(order.getRemoteId());
		}

	}
	
	public boolean forceCallProcess(){
		return(forceCallProcess);
	}
	
    public void setLastRunSuccessful(boolean b){
    	// Taken under lock so the write is ordered against other users of that lock.
    	lock.lock();
    	try{
	        lastRunSuccessful = b;
    	}finally{
    		lock.unlock();
    	}
    }
	
    public boolean isUpdated(){
    	// Queued payments count as pending updates even when the base class reports nothing
    	// changed.
    	return(super.isUpdated() || paymentQueue.size() > 0);
    }

    public boolean isUpdated(boolean includeReplaceAsUpdated){
    	// Passes null as the order argument to the two-argument overload.
    	return(isUpdated(null, includeReplaceAsUpdated));
    }
    
    
}
