/*
 * Adds touchscreen-side queries and coordination on top of the inherited orders collection. It
 * filters open, uncleared and permission-scoped orders, decides which host address is master of an
 * order, issues per-terminal order remote ids that survive restarts, and re-sends payments the
 * server did not confirm. Most reads of the shared orders collection run inside
 * synchronized(collectionsLock). Per-order changes take the global order lock and then orderSafe's
 * write lock for the order's remote id, and release them in reverse order in finally blocks. The
 * remote-id counter is static, is guarded by generateOrderRemoteIdLock and is copied to
 * "orderId.dat" after each change.
 */
package com.valvaza.touchscreen;

import com.codename1.io.Log;
import com.torberix.db.Mappable;
import com.torberix.db.MappableAdapter;
import com.torberix.db.MappingFactory;
import com.torberix.event.EventMessage;
import com.torberix.event.EventMessageListener;
import com.torberix.util.EventObject;
import com.torberix.util.ObjectSafe;
import com.torberix.util.Status;
import com.valvaza.OrderActivityLog;
import com.valvaza.layout.AreaLocation;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

public class OrderManager
    extends com.valvaza.OrderManager
    implements EventMessageListener
{
	/**
	 * Guards lastOrderRemoteIdSeq and its stored copy; being static, it is shared by every
	 * instance of this manager.
	 */
	private static final Object generateOrderRemoteIdLock = new Object();
	/**
	 * -1 means the counter has not been loaded yet, so the next generateOrderRemoteId call reads
	 * it from "orderId.dat".
	 */
	private static int lastOrderRemoteIdSeq = -1;
	
	/**
	 * Per-remote-id read/write locks; every lock taken here is released in a finally block with
	 * the same remote id string.
	 */
	protected ObjectSafe	orderSafe	= new ObjectSafe();
	protected CustomerOrder order	= null;
	protected Store store	= null;
	
    /**
     * An owner matching user passes with no permission check. Otherwise, when the order and area
     * share an id, both ALL_ORDERS and ALL_AREA_ORDERS go to the Vector overload of isGranted. A
     * null area, an order with no area, or a different area needs ALL_ORDERS alone.
     */
    public boolean canHandleOrder(UIRequestEventMessage uiRequest, User user, Area area, CustomerOrder order,
    		Status status) throws Exception 
    {    
    	boolean retVal = true;	    	
    
    	com.valvaza.User owner = order.getOwner();
    			
    	if((owner == null) || !order.getOwner().equals(user))
    	{
    		if((area != null) && (order.getArea() != null) && (order.getArea().getId() == area.getId()))
    		{
    			Vector<String> requiredPermissions = new Vector<String>();
    			
    			requiredPermissions.addElement("ALL_ORDERS");
    			requiredPermissions.addElement("ALL_AREA_ORDERS");
    	
    			retVal = uiRequest.isGranted(store, requiredPermissions, status);
    		}
    		else
    		{
    			if(!uiRequest.isGranted(store, "ALL_ORDERS", status))
    			{
    				retVal = false;
    			}
    		}
    	}
    	
    	
    	return(retVal);
    }           
    
    /**
     * Builds a fresh Vector under collectionsLock, so the caller can iterate it without holding
     * the lock; orders with no location never match.
     */
    public Vector<CustomerOrder> getOpenOrders(AreaLocation areaLocation)
    {
    	Vector<CustomerOrder> openOrders = null;
        synchronized(collectionsLock)
        {
        	openOrders = new Vector<CustomerOrder>();
            Enumeration<com.valvaza.CustomerOrder> enumeration = orders.elements();
            while(enumeration.hasMoreElements())
            {
                CustomerOrder order = (CustomerOrder)enumeration.nextElement();
                if(!order.isClosed() && (order.getAreaLocation() != null) && 
                			order.getAreaLocation().equals(areaLocation) && !order.isFutureOrder())
                    openOrders.addElement(order);
            }
        }
        return(openOrders);
    }
    
    /**
     * The name match is an exact, case-sensitive equals; closed and future orders are excluded as
     * in the location overload.
     */
    public Vector<CustomerOrder> getOpenOrders(String name)
    {
        Vector<CustomerOrder> openOrders = null;
        synchronized(collectionsLock)
        {
        	openOrders = new Vector<CustomerOrder>();
            Enumeration<com.valvaza.CustomerOrder> enumeration = orders.elements();
            while(enumeration.hasMoreElements())
            {
                CustomerOrder order = (CustomerOrder)enumeration.nextElement();
                if(!order.isClosed() && !order.isFutureOrder() && order.getName().equals(name))
                {
                    openOrders.addElement(order);
                }
            }
        }
        return(openOrders);
    }
    
    /**
     * Scope comes from the inherited getOrdersByPermission, and the same open/non-future/location
     * filter is then applied; collectionsLock is not taken here.
     */
    public Vector<CustomerOrder> getOpenOrdersByPermission(User owner, Area area, AreaLocation areaLocation)
    {
    	Vector<CustomerOrder> openOrders = new Vector<CustomerOrder>();        
    	
        Enumeration enu = getOrdersByPermission(owner, area);       
        
        while(enu.hasMoreElements())
        {
        	CustomerOrder order = (CustomerOrder) enu.nextElement();
            if(!order.isClosed() && !order.isFutureOrder() && (order.getAreaLocation() != null) &&
                							order.getAreaLocation().equals(areaLocation))
            {                    
            	openOrders.addElement(order);
            }
        }
        
        return(openOrders);
    }

    /**
     * Returns an empty Vector unless the store parameter parses as true; Boolean.parseBoolean
     * gives false for null or any text other than "true" in any case. It selects orders that are
     * closed but not yet cleared.
     */
    public Vector<CustomerOrder> getUnclearedOrders(AreaLocation areaLocation)
    {
        Vector<CustomerOrder> unclearedOrders = new Vector<CustomerOrder>();
        
        if(Boolean.parseBoolean(store.getParam("SHOW_UNCLEARED_ORDERS")))
        {
	        synchronized(collectionsLock)
	        {
	            Enumeration<com.valvaza.CustomerOrder> enumeration = orders.elements();
	            while(enumeration.hasMoreElements())
	            {
	                CustomerOrder order = (CustomerOrder)enumeration.nextElement();
	                if(order.isClosed() && !order.isCleared() && (order.getAreaLocation() != null) && 
	                			order.getAreaLocation().equals(areaLocation))
	                {                    
	                    unclearedOrders.addElement(order);
	                }
	            }
	        }
        }
        return(unclearedOrders);
    }

    public boolean checkMasterAndVersion(CustomerOrder myOrder, String ip, String kernel, long elapsedMillis, Date touch)
    {
    	boolean retVal = true;
    	    
    	boolean diffIP = !(myOrder.getMaster().equals(ip));
    	
    	if(myOrder.isNewer(kernel, elapsedMillis, touch))
    	{    		
    		if(diffIP)
    		{
    			if(isDebug())
    				Log.p("***** HAVE NEWER VERSION (" + myOrder.getName() + ", " + 
    						            myOrder.getRemoteId() + ", " + myOrder.getMaster() + ", " + 
    						            myOrder.getVersion() + ", " + myOrder.getLatestElapsed() + ", " + 
    						            myOrder.getDateUpdated() + ", " + ip + ", " + 
    						            kernel + ", " + elapsedMillis + ", " + 
    						            touch + ") *****");
    		
    			
    			// Only a different host gets the newer local copy re-broadcast; an update echoed
    			// from this order's own master is just refused.
    			fireEvent(myOrder, true);
    		}    		    		
    		
    		retVal = false;
    	}
    	else
    	{
    		// Being older is treated as accepting the sender's version, so master moves only when
    		// the address actually differs.
    		if(myOrder.isOlder(kernel, elapsedMillis, touch))
    		{    		    		
    	    	if(diffIP)
    	    	{
    	    		String oldMaster = myOrder.getMaster();

    	    		if(isDebug())
    	    			Log.p("***** MASTER CHANGED from " + oldMaster + " to " + ip + " (" + myOrder.getName() + ", " + 
    						    			    myOrder.getRemoteId() + ", " + myOrder.getVersion() + ", " + 
    						    			    myOrder.getLatestElapsed() + ", " + myOrder.getDateUpdated() + ", " + 
    						    			    ip + ", " + kernel + ", " + elapsedMillis + ", " + touch + ") *****");
    	    		
		    		myOrder.setMaster(ip);
		    		myOrder.isMaster();
    	    	}
    		}    		
    		else
    		{
    			// last ditch comparison - the lowest master address wins
    			if(ip.compareTo(myOrder.getMaster()) < 0)
		    	{				 
		    		if(isDebug())
		    			Log.p("***** MASTER CHANGED (lowest IP) from " + myOrder.getMaster() + " to " + ip + " (" + myOrder.getName() + ", " + 
						    			    myOrder.getRemoteId() + ", " + myOrder.getVersion() + ", " + 
						    			    myOrder.getLatestElapsed() + ", " + myOrder.getDateUpdated() + ", " + 
						    			    ip + ", " + kernel + ", " + elapsedMillis + ", " + touch + ") *****");
		    		
		    		myOrder.setMaster(ip);
		    	}
    			else
    			{
    				retVal = false;
    			}
    		}
    	}
    	
    	return(retVal);
    }   
    
    /**
     * Stops at the first order that is neither closed nor a future order.
     */
    public boolean hasOpenOrders()
    {
        synchronized(collectionsLock)
        {
        	boolean retVal = false;
            for(com.valvaza.CustomerOrder co: orders)
            {
                if(!co.isClosed() && !co.isFutureOrder())
                {
                    retVal = true;
                    break;
                }
            }
            return(retVal);
        }
    }
    
    /**
     * True as soon as any order, open or closed, reports unfinalized Nosher payments.
     */
    public boolean hasUnfinalizedNosherPayments()
    {
        synchronized(collectionsLock)
        {
        	boolean retVal = false;
            for(com.valvaza.CustomerOrder co: orders)
            {
                if(co.hasUnfinalizedNosherPayments())
                {
                    retVal = true;
                    break;
                }
            }
            return(retVal);
        }
    }
    
    /**
     * Returns true when at least one order had unfinalized Nosher payments, even if its latest
     * copy could no longer be found. Locks nest in a fixed order: collectionsLock, then the global
     * order lock, then the order's orderSafe write lock.
     */
    public boolean reOpenUnfinalizedNosherPaymentOrders(User owner, Terminal terminal)
    {
    	try
    	{
	        boolean retVal = false;
	    	
	        synchronized(collectionsLock)
	        {
	        	// Loops over a copy of orders, so changes to the collection made by the setOrder
	        	// calls inside cannot disturb the iteration.
	        	for(com.valvaza.CustomerOrder order: new Vector<com.valvaza.CustomerOrder>(orders))
	        	{
	                if(order.hasUnfinalizedNosherPayments())
	                {
	                	retVal = true;
	    
		                // Taken before the per-order write lock, and released after it in the
		                // outer finally, keeping one lock order throughout.
		                Manager.getOrderManager().getOrderLock().lock();
		        		try
		        		{
			        		orderSafe.lockWriteLock(order.getRemoteId());
				        	try
				        	{    			        				        		
				        		/*
					        	 * we will always write back the latest version of the order
					        	 */
					        	CustomerOrder latestOrder = (CustomerOrder) Manager.getOrderManager().getOrder(order.getRemoteId());
					        	// The order may have been removed since the snapshot; it is then
					        	// skipped, but retVal stays true.
					        	if(latestOrder != null)
					        	{
					        		// The latest copy is made the current order and backed up
					        		// before it is reopened. The activity log then records its
					        		// total as both amounts, and writeOrder's result replaces it
					        		// as current.
					        		CustomerOrder myOrder = Manager.getOrderManager().setOrder(latestOrder);
					        		
				                	Manager.getOrderBackupManager().setOrder(myOrder);
	
				                	myOrder.reOpen();
		
			            			myOrder.add(new OrderActivityLog(StoreManager.generateRemoteId(terminal), store, myOrder.getId(), terminal.getId(), 
			            											 owner.getId(), -1L, 7, 0, 0, myOrder.getTotal(), 
			            											 myOrder.getTotal(), "", ""));
			            			
			                		myOrder = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, owner, myOrder, 
			                														Manager.getOrderBackupManager(), false, true, true));
			            			
			                        Manager.fireActivity(new ActivityEvent(48, myOrder));
				        			// The written order is released and the current order cleared,
				        			// so later work does not keep using this order.
				        			myOrder.release();
				                	Manager.getOrderManager().setOrder(null);
				        		}
				        	}
				        	finally
				        	{
				        		orderSafe.unlockWriteLock(order.getRemoteId());
				        	}
		        		}
		        		finally
		        		{
		        			Manager.getOrderManager().getOrderLock().unlock();
		        		}
	                }
		        }
	        }
	    	        
	        return(retVal);
    	}
    	catch(Throwable t)
    	{
    		// Checked exceptions from the locks or writes reach the caller unwrapped, without a
    		// throws clause.
    		throw sneakyThrow(t);
    	}
    }
    
    /**
     * Orders with no owner are never counted for any user.
     */
    public boolean hasOpenOrders(User owner)
    {
        synchronized(collectionsLock)
        {
        	boolean retVal = false;
            for(com.valvaza.CustomerOrder co: orders)
            {
            	if(co.getOwner() != null)
            	{
	                if(co.getOwner().equals(owner) && !co.isClosed() && !co.isFutureOrder())
	                {
	                    retVal = true;
	                    break;
	                }
            	}
            }
            return(retVal);
        }
    }
 
    /**
     * Returns the first open, non-future order holding a payment on the given drawer, or null. The
     * break inside only leaves the payment loop, so the check after it also ends the order loop.
     */
    public CustomerOrder hasOpenOrders(CashDrawer cashDrawer)
    {
        synchronized(collectionsLock)
        {
        	CustomerOrder retVal = null;
            for(com.valvaza.CustomerOrder co: orders)
            {
            	if(!co.isClosed() && !co.isFutureOrder())
            	{
                    for(com.valvaza.Payment p: co.getPayments())
                    {
                    	if((p.getCashDrawer() != null) && p.getCashDrawer().equals(cashDrawer))
                    	{
	                        retVal = (CustomerOrder) co;
	                        break;
                    	}
                    }
                
            	}
                if(retVal != null)            	
                {
                	break;
                }
            	
            }
            return(retVal);
        }
    }
   
    /**
     * Orders of type -9 are skipped; any other order whose tips are not adjusted makes the result
     * true.
     */
    public boolean hasUnadjustedTips()
    {
    	boolean retVal = false;
    	
    	for(com.valvaza.CustomerOrder co: orders)
    	{
			if((co.getType() != -9) && !co.isTipAdjusted(store))
			{
				retVal = true;
				break;
			}
    	}
    	return(retVal);    	
    }
    
    /**
     * Counts payments, not orders: one eligible order with three unadjusted payments adds 3.
     */
    public int getUnadjustedTipsCount()
    {
    	int retVal = 0;
    	
    	for(com.valvaza.CustomerOrder co: orders)
    	{
			if(co.getType() != -9)
			{    				
				for(com.valvaza.Payment p: co.getPayments())
            	{
            		if(!p.isTipAdjusted(store))
            		{
            			retVal++;
            		}
            	}
			}
    	}
    	return(retVal);    	
    }
    
    /**
     * Same count, limited to payments on the given terminal; payments with no terminal are never
     * counted.
     */
    public int getUnadjustedTipsCount(PaymentTerminal paymentTerminal)
    {
    	int retVal = 0;
    	
    	for(com.valvaza.CustomerOrder co: orders)
    	{
			if(co.getType() != -9)
			{    				
				for(com.valvaza.Payment p: co.getPayments())
            	{
            		if(p.getPaymentTerminal() != null)
            		{
            			if(p.getPaymentTerminal().equals(paymentTerminal))
            			{
	            			if(!p.isTipAdjusted(store))
		            		{
		            			retVal++;
		            		}
            			}
            		}
            	}
			}
    	}
    	return(retVal);    	
    }

	/**
	 * The id is the sequence number followed by the terminal's number string, so sequence 42 with
	 * number string "7" gives "427". A null terminal yields "" and queues an alert e-mail.
	 */
	public String generateOrderRemoteId(Terminal term)
	{
		synchronized(generateOrderRemoteIdLock)
		{
			String retVal = "";
			
	        if(term != null)
	        {
	        	int localSeq = lastOrderRemoteIdSeq;	 
	        	if(localSeq == -1)
	        	{
	    			try
	                {
	    				Map<String, String> seqObj = (Map<String, String>) Storage.restoreObject(Map.class, "orderId.dat");
	    				
	    				// Any exception here, such as from a missing entry or a non-numeric value
	    				// (Integer.parseInt(null) throws), restarts the sequence at 1.
	    				localSeq = Integer.parseInt(seqObj.get("seq")) + 1;
	    			}
	    			catch(Exception e)
	                {
	    				localSeq = 1;
					}
	        	}
	        	else if(localSeq == Integer.MAX_VALUE)
	        	{
	        		localSeq = 1;
	        	}
	        	else
	        	{
	        		localSeq = localSeq + 1;
	        	}
	        		        	
	        	retVal = Integer.toString(localSeq) + term.getNumberString();
	        	
		       	// Stored before the collision check, so each retry continues from the value just
		       	// tried.
		       	lastOrderRemoteIdSeq = localSeq;
	        
		        /**
		         * Now, we need to see if we already have this order remote id...
		         */
		        while(getOrder(retVal) != null)
		        {
		        	// Each id already held by an existing order moves the shared counter on by
		        	// one, with the same wraparound, until a free id is found.
		        	localSeq = lastOrderRemoteIdSeq;	 
		        	if(localSeq == Integer.MAX_VALUE)
		        	{
		        		localSeq = 1;
		        	}
		        	else
		        	{
		        		localSeq = localSeq + 1;
		        	}
		        		        	
		        	retVal = Integer.toString(localSeq) + term.getNumberString();
		        	
			       	lastOrderRemoteIdSeq = localSeq;
		        }
	        
	        	try
	        	{
	        		// Saved after every generation, so after a restart the first call continues at
	        		// the stored value plus one. A failed save is only logged, and the in-memory
	        		// counter stays advanced.
	        		Map<String, String> seqObj = new HashMap<String, String>();
	        		seqObj.put("seq", Integer.toString(lastOrderRemoteIdSeq));
	        		Storage.saveObject(seqObj, "orderId.dat");
	        	}
	        	catch(Exception e)
	        	{
	        		Log.e(e);
	        	}
	        }
	        
	        // With a terminal present the id starts with the sequence digits and is never empty,
	        // so this alert fires only for a null terminal.
	        if((retVal == null) || (retVal.length() == 0))
	        {
	        	Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), 
	 					  				  "", 
	 					  				  "", 
	 					  				  Manager.getStore().getName() + ": orderRemoteId generation failed" + ((term == null) ? "" : 
	 					  					  ": " + term.getName() + " (ID: " + term.getId() + ")"), 
	 					  	               "");
	        }
	        
	        
	        return(retVal);
		}
	}
	
	/**
	 * Sets the counter to 0, not -1, so the next id uses sequence 1 without reading storage; the 0
	 * is also saved.
	 */
	public void resetOrderRemoteId()
	{
		synchronized(generateOrderRemoteIdLock)
		{
		    lastOrderRemoteIdSeq = 0;
		    
		    try
	        {
				Map<String, String> seqObj = new HashMap<String, String>();
				seqObj.put("seq", Integer.toString(lastOrderRemoteIdSeq));
				Storage.saveObject(seqObj, "orderId.dat");
			}
	        catch(Exception e)
	        {
	        	Log.e(e);
			}
		}			
	}
	
	
	/**
	 * Returns the remote id of the open, non-future order of the given type with the smallest
	 * getLocalCreated among the permitted orders, or null. Because the comparison is strict, the
	 * first one found wins a tie.
	 */
	public String getOldestOpenOrderRemoteId(User user, Area area, int type) 
	{    		
		String timeStamp = null;
		CustomerOrder ord1 = null;
		
        Enumeration enu = getOrdersByPermission(user, area);       
        
        while(enu.hasMoreElements())
        {
        	CustomerOrder order = (CustomerOrder) enu.nextElement();
            if(!(order.isClosed()) && !(order.isFutureOrder()) && (order.getType() == type))
            {           	
            	if((ord1 == null) || (ord1.getLocalCreated() > order.getLocalCreated()))
            	{
            		ord1 = order;
            	}
            }
        }
        
        if(ord1 != null)
        {
        	timeStamp = ord1.getRemoteId();
        }
        
        return(timeStamp);
    }

	/**
	 * Only orders with new payments are checked. Each local payment remote id not listed under
	 * "payments" in map is written again through its serializer, and the result becomes false.
	 * Local P1, P2, P3 against a listed P1, P3 rewrites P2 and returns false. Ids listed in map
	 * but not held locally are ignored.
	 */
	public boolean checkPayments(MappingFactoryAdapter f, Store s, CustomerOrder order, Map map)
    	throws Exception
	{
		boolean retVal = true;
	
		if(order.containsNewPayments())
		{
			/*
			 * build a list of all the payments we expect based on what was just moved up, the client list to match below...
			 */
			Vector<String> paymentRemoteIds = new Vector<String>();
			for(com.valvaza.Payment p: order.getPayments())
			{
				paymentRemoteIds.addElement(p.getRemoteId());
			}							
			
			
			List<Map> paymentServs = (List<Map>) map.get("payments");
			/*
			 * eat everything we are holding on to
			 */
			if((paymentServs != null) && !(paymentServs.isEmpty()))
			{
				for(Iterator<Map> it = paymentServs.iterator(); it.hasNext();)
				{
			            Map paymentServ = it.next();
			            String paymentRemoteId = f.getString(paymentServ, "remoteId");
			            
			            // Vector.remove(Object) drops only the first equal entry, and does nothing
			            // for an id that is not in the list.
			            paymentRemoteIds.remove(paymentRemoteId);
				}
			}

			
			if(paymentRemoteIds.size() > 0)
			{
				Enumeration enu = paymentRemoteIds.elements();
				
				while(enu.hasMoreElements())
				{
					Payment payment = (Payment) order.getPayment((String) enu.nextElement());
					
					Manager.getEmailManager();
					try
		            {
		                // A failed write is logged, but the payment still counts as unconfirmed,
		                // so false is returned.
		                payment.getSerializer(Factory.getInstance()).write();
		            }
		            catch(Exception e)
		            {
		                Log.e(e);
		            }
		            
		            retVal = false;					
				}
			}
		}

		
		return(retVal);
	}
	
	/**
	 * Same check as the map version, but confirmation comes from the payments already held by
	 * mainOrder instead of a server reply.
	 */
	public boolean checkPayments(Store s, CustomerOrder order, com.valvaza.CustomerOrder mainOrder)
	{
		boolean retVal = true;
					
		if(order.containsNewPayments())
		{
			/*
			 * build a list of all the payments we expect based on what was just moved up, the client list to match below...
			 */
			Vector<String> paymentRemoteIds = new Vector<String>();
			for(com.valvaza.Payment p: order.getPayments())
			{
				paymentRemoteIds.addElement(p.getRemoteId());
			}							
			
			
			for(com.valvaza.Payment p: mainOrder.getPayments())
			{
				paymentRemoteIds.remove(p.getRemoteId());
			}							

			
			if(paymentRemoteIds.size() > 0)
			{
				Enumeration enu = paymentRemoteIds.elements();
				
				while(enu.hasMoreElements())
				{
					Payment payment = (Payment) order.getPayment((String) enu.nextElement());
					
					Manager.getEmailManager();
					try
		            {
		                payment.getSerializer(Factory.getInstance()).write();
		            }
		            catch(Exception e)
		            {
		                Log.e(e);
		            }
		            
		            retVal = false;					
				}
			}
		}

		
		return(retVal);
	}
	
	/**
	 * list holds the addresses taken as present. Each order whose master is missing from it, and
	 * for which getOrder(order) does not return 1, gets a new master from setMaster(). Errors are
	 * logged per order, so one failing order does not stop the rest.
	 */
	public void verifyOrders(TreeSet<String> list)
    {
		try
		{
	    	Enumeration enu = getOrders();
	    
	        while(enu.hasMoreElements())
	        {
	            CustomerOrder order = (CustomerOrder) enu.nextElement();
	            // keep the id: the order may have gone away by the time it is looked up again
	            String remoteId = order.getRemoteId();
	            
	        	// The saved id is used for both lock and unlock, so the pair matches even when the
	        	// lookup below returns null.
	        	orderSafe.lockWriteLock(remoteId);
	        	try
	        	{
		        	try
		        	{
		        		// Looked up again under the lock so the check acts on the current copy,
		        		// not on the one from the enumeration.
		        		order = (CustomerOrder) getOrder(remoteId);		        		
			        	if(order != null)
			        	{
			        		/**
			        		 * if the master is not in the list
			        		 */
					        if(!list.contains(order.getMaster()))
					        {		        	
					        	String oldMaster = order.getMaster();
					        	
					            int status = getOrder(order);
					            if(status != 1)
					            {       	
					            		order.setMaster();		        		               
					    
							        	if(isDebug())
							        		Log.p("***** MASTER CHANGED from " + oldMaster + " to " + order.getMaster() + " (" + order.getName() + ", " + order.getRemoteId() + ") *****");
					            }
					        }
			        	}
		        	}
		        	catch(Exception e)
		        	{
		        		Log.e(e);
		        	}
	        	}
	        	finally
	        	{
	        		orderSafe.unlockWriteLock(remoteId);
	        	}
	        }        
		}
		catch(Throwable t)
		{
			throw sneakyThrow(t);
		}
    }
   
	public void shutdown()
	{		
		super.shutdown();
	}

	
    /**
     * Returns a name for a new order at the location. Given "Table 5" and a first match "Table
     * 5-1" among two open orders there, the numeric suffix is stripped and "Table 5-2" results.
     * The suffix is the number of open orders at the location, not the highest suffix in use.
     * Without a location or a match, orderName comes back unchanged.
     */
    public String getNextOrderName(AreaLocation areaLocation, String orderName)
    {
        Enumeration enu;
        CustomerOrder order;
        String myOrderName = orderName;
        
        if(areaLocation != null)
        {
            Vector<CustomerOrder> orderNames = getOpenOrders(areaLocation);
            
            enu = orderNames.elements();
            
            while(enu.hasMoreElements())
            {
                order = (CustomerOrder) enu.nextElement();
                if(order.getName().startsWith(orderName))
                {            
                	orderName = order.getName();
                	int idx = orderName.lastIndexOf("-");
                	// A non-numeric tail such as "Bar-A" throws in parseLong and is kept whole, so
                	// the result would be "Bar-A-2".
                	if((idx != -1) && (idx < orderName.length()))
                	{
                		try
                		{
                			Long.parseLong(orderName.substring(idx + 1));
                			orderName = orderName.substring(0, idx);
                		}
                		catch(NumberFormatException e)
                		{
                			// may not be a number after that dash
                		}
                	}
                	myOrderName = orderName + "-" + orderNames.size(); 
                    break;
                }
            }
        }
        return(myOrderName);
    }
    
    private void checkExecutorStatus()
    {               
    }
    
	/**
	 * Empty body: a thread-failure notice does nothing in this class.
	 */
	public void notifyThreadFailed(String threadName)
	{
	}
	
	public void notifyIntegrationManager(CustomerOrder order)
	{
	}
	
    /**
     * Adds latestElapsed to the mapped form under the key "latestElapsed"; read calls super.read
     * first so the base fields are filled before it.
     */
    public static class OrderChangeEvent extends EventMessage 
    {
    	protected	long	latestElapsed	= 0;
    	
	    // ----------------------------------------------------------------------
	    //	read/write
	    // ----------------------------------------------------------------------
	    
	    public void read(MappingFactory f, Map map) throws Exception
	    {
	    	super.read(f, map);
	        setLatestElapsed(f.getLong(map, "latestElapsed"));
	    }
	    
	    public Map write(MappingFactory f, boolean full)
	    {
	        Map map = super.write(f, full);
	        
	        f.put(map, "latestElapsed", getLatestElapsed());
	
	        return(map);
	    }

	    
	    // ----------------------------------------------------------------------
	    //	getter/setter
	    // ----------------------------------------------------------------------
	
		public long getLatestElapsed() {
			return latestElapsed;
		}
		public void setLatestElapsed(long latestElapsed) {
			this.latestElapsed = latestElapsed;
		}
    }
    
    /**
     * Uses an empty string as the event source when remoteId is null, while getRemoteId still
     * returns the null it was given.
     */
    public static class OrderManagerChangeEvent extends EventObject
	{
		private String	remoteId	= null;
		private	boolean	insideOrder	= false;
    	
		public OrderManagerChangeEvent(String remoteId, boolean insideOrder)
		{
			super(remoteId == null ? "" : remoteId);

			this.remoteId	= remoteId;
			this.insideOrder= insideOrder;
		}
		
		public String getRemoteId()
		{
			return(remoteId);
		}
		
		public boolean isInsideOrder()
		{
			return(insideOrder);
		}
	}
    
    public static interface OrderManagerChangeListener
    {
    	public void fireChange(EventObject ev);
    }
    
	/**
	 * Has no members of its own; it carries only what MappableAdapter provides.
	 */
	public static class UpdatePending extends MappableAdapter
	{
		
	}
	
    /**
     * Stamps the event with this terminal's id and network name and the current time.
     * latestElapsed is copied only for CustomerOrder payloads; otherwise it stays 0.
     */
    public static OrderChangeEvent generateOrderChangeEvent(Mappable obj)
    {
        OrderChangeEvent ev = new OrderChangeEvent();
        ev.setSourceId(Manager.getTerminal().getId());
        ev.setHostAddress(Manager.getTerminal().getNetworkName());
        ev.setDate(new Date());

        if(obj != null)
        {
	        ev.setMappable(obj);
	        
	        // the latest elapsed is present only for orders
	        if(obj instanceof CustomerOrder)
	        	ev.setLatestElapsed(((CustomerOrder)obj).getLatestElapsed());
        }
        
        return(ev);
    }
    
    /**
     * Carries no payload; the host address comes from the caller instead of this terminal's
     * network name.
     */
    public static OrderChangeEvent generateOrderChangeEvent(String hostAddress)
    {
        OrderChangeEvent ev = new OrderChangeEvent();
        ev.setSourceId(Manager.getTerminal().getId());
        ev.setHostAddress(hostAddress);
        ev.setDate(new Date());
        
        return(ev);
    }

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// Generics are erased, so the cast does not check anything and t is thrown unchanged; the
		// declared RuntimeException return lets callers write "throw sneakyThrow(t)" so the
		// compiler sees the method end.
		throw (T) t;
	}
}
