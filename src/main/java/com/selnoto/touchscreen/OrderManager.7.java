package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.db.MappingFactory;
import com.selnoto.event.ConnectEvent;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.util.ObjectSafe;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {
    /**
     * The separator comes from FileSystemStorage, so paths built from this prefix match the
     * platform.
     */
    public static final String ordersPathPrefix = "orders" + FileSystemStorage.getInstance().getFileSystemSeparator();
    private static boolean fireSynchronizeAllEventPending = false;
        
    /**
     * The lock comes from NativeLookup, so its implementation is platform-specific. It guards
     * restoring orders from storage.
     */
    protected final ReentrantLock lock = (ReentrantLock)NativeLookup.create(ReentrantLock.class);
    
    protected ObjectSafe orderSafe = new ObjectSafe();
    protected CustomerOrder order = null;   
    protected Store store = null;
    protected StoreManager storeManager = null;
    /**
     * Guarded by its own monitor, separate from collectionsLock.
     */
    protected final Vector<Payment> paymentQueue = new Vector<>();

    protected static void deleteOrdersFromStorage() {
    	FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
    	try {
        	String[] fileNames = fileSystemStorage.listFiles(Storage.getPath(ordersPathPrefix));
        	if(fileNames != null) {
        		for(String fileName : fileNames) {
        			// This matches every name containing "order_", which includes future orders
        			// ("order_F").
        			if(!(fileName.indexOf("order_") == -1)) {
        				try {
        					// listFiles yields bare names, so the orders prefix is put back before
        					// deleting through Storage.
        					fileName = ordersPathPrefix + fileName;
        					Storage.deleteObject(fileName);
        				} catch (Exception e) {
        					Log.e(e);
        				}
        			}
        		}
        	}
    	} catch(Exception e) {
    	}
        
    	// The saved manager state and its backup are deleted in separate try blocks, so a failure
    	// on one does not skip the other.
    	try {
			Storage.deleteObject("orderManager.dat");
		} catch (Exception e) {
			Log.e(e);
		}
    	try {
			Storage.deleteBackup("orderManager.dat");
		} catch (Exception e) {
			Log.e(e);
		}
    }
    
    protected static boolean deleteFutureOrdersFromStorage() {
    	FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
    	boolean orderDeleted = false;
    	try {
        	String[] fileNames = fileSystemStorage.listFiles(Storage.getPath(ordersPathPrefix));
        	if(fileNames != null) {
        		for(String fileName : fileNames) {
        			// Only future orders are removed; other order files stay.
        			if(!(fileName.indexOf("order_F") == -1)) {
        				try {
        					fileName = ordersPathPrefix + fileName;
        					Storage.deleteObject(fileName);
        					orderDeleted = true;
        				} catch (Exception e) {
        					Log.e(e);
        				}
        			}
        		}
        	}
    	} catch(Exception e) {
    	}
    	// True if at least one future order file was deleted. It is false when none matched or
    	// when the listing failed.
    	return orderDeleted;
    }
    
    private CustomerOrder restoreOrder(String objectName) {
        CustomerOrder order = null;
        
        lock.lock();
        
        try {
            // The parameter is reassigned to the full path so that the catch block deletes the
            // same file that was read.
            objectName = ordersPathPrefix + objectName;
            order = (CustomerOrder)Storage.restoreObject(CustomerOrder.class, objectName);
            // Restored objects come back without listeners, so the order and each selection,
            // discount and payment are registered again. The order also listens for deletes of its
            // own children.
            order.getSerializer(Factory.getInstance()).addDeleteListener(this);
            order.getSerializer(Factory.getInstance()).addWriteListener(this);
            
            for(com.selnoto.MainSelection selection : order.getSelections()) {
                selection.getSerializer(Factory.getInstance()).addDeleteListener(order);
                selection.getSerializer(Factory.getInstance()).addDeleteListener(this);
                selection.getSerializer(Factory.getInstance()).addWriteListener(this);
            }
            
            for(com.selnoto.CustomerOrderDiscount discount : order.getDiscounts()) {
                discount.getSerializer(Factory.getInstance()).addDeleteListener(order);
                discount.getSerializer(Factory.getInstance()).addDeleteListener(this);
                discount.getSerializer(Factory.getInstance()).addWriteListener(this);
            }
            
            for(com.selnoto.Payment payment : order.getPayments()) {
                payment.getSerializer(Factory.getInstance()).addDeleteListener(order);
                payment.getSerializer(Factory.getInstance()).addDeleteListener(this);
                payment.getSerializer(Factory.getInstance()).addWriteListener(this);
            }
        } catch(Exception e) {
            Log.e(e);
            // A file that cannot be restored or wired up is deleted and null is returned, so the
            // same file is not restored again on the next pass.
            Storage.deleteObject(objectName);
            order = null;
        } finally {
            lock.unlock();
        }
        
        return order;
    }
    
    protected Payment getPayment(String paymentRemoteId) {
        CustomerOrder tmpOrder = null;
        Payment payment = null;

        // Lookup order: the live order found through the payment index, then deleted orders,
        // updated orders, and the orders with deleted or updated selections or discounts. The
        // first match wins.
        synchronized(collectionsLock) {
            String orderRemoteId = orderRemoteIdsByPaymentRemoteId.get(paymentRemoteId);
            if(orderRemoteId != null) {
                tmpOrder = (CustomerOrder)getOrder(orderRemoteId);
                payment = (Payment)tmpOrder.getPayment(paymentRemoteId);
            }
            
            if(payment == null) {
                payment = getPayment(deletedOrders.elements(), paymentRemoteId);
            }

            if(payment == null) {
                payment = getPayment(updatedOrders.elements(), paymentRemoteId);
            }

            if(payment == null) {
                payment = getPayment(deletedSelections.keys(), paymentRemoteId);
            }

            if(payment == null) {
                payment = getPayment(updatedSelections.keys(), paymentRemoteId);
            }

            if(payment == null) {
                payment = getPayment(deletedDiscounts.keys(), paymentRemoteId);
            }

            if(payment == null) {
                payment = getPayment(updatedDiscounts.keys(), paymentRemoteId);
            }
        }
        return payment;
    }

    public String getOrderRemoteIdByPaymentRemoteId(String paymentRemoteId) {
        String orderRemoteId;
        
        synchronized(collectionsLock) {
            orderRemoteId = orderRemoteIdsByPaymentRemoteId.get(paymentRemoteId);
        }
        
        return orderRemoteId;
    }

    /**
     * Stops at the first order holding the payment. Every element must be a CustomerOrder.
     */
    private Payment getPayment(Enumeration enumeration, String paymentRemoteId) {
        Payment payment = null;
        
        while(payment == null && enumeration.hasMoreElements()) {
            for(com.selnoto.Payment pmt : ((CustomerOrder)enumeration.nextElement()).getPayments()){
                if(pmt.getRemoteId().equals(paymentRemoteId)) {
                    payment = (Payment)pmt;
                    break;
                }
            }
        }
        
        return payment;
    }

    /**
     * Orders are compared by remote id, not identity. The payments map and the queue are checked
     * one after the other, each under its own lock, so the two locks are never held together.
     */
    private boolean hasPaymentsPending(CustomerOrder paymentsOrder){
        boolean hasPaymentPending = false;
        
        synchronized(collectionsLock) {
            Enumeration<com.selnoto.CustomerOrder> enumeration = payments.keys();
            while (!hasPaymentPending && enumeration.hasMoreElements()) {
                com.selnoto.CustomerOrder order = enumeration.nextElement();
                if(order.getRemoteId().equals(paymentsOrder.getRemoteId())){
                    hasPaymentPending = true;
                }
            }
        }
        if(!hasPaymentPending){
            synchronized(paymentQueue){
                Enumeration<Payment> enumerationQueue = paymentQueue.elements();
                while(!hasPaymentPending && enumerationQueue.hasMoreElements()){
                    Payment payment = enumerationQueue.nextElement();
                    if(payment.getOrder().getRemoteId().equals(paymentsOrder.getRemoteId())){
                        hasPaymentPending = true;
                    }
                }
            }
        }
        return hasPaymentPending;
    }
    
    /**
     * Keyed by payment id, so the map is sorted by ascending id. Payments without a terminal are
     * skipped, and payments on a terminal sharing the batch are included. paymentTerminal must not
     * be null.
     */
    public TreeMap<Long, com.selnoto.Payment> getPayments(PaymentTerminal paymentTerminal) {
        TreeMap<Long, com.selnoto.Payment> paymentMap = null;
        
        synchronized(collectionsLock) {
            paymentMap = new TreeMap<>();
            
            for(com.selnoto.CustomerOrder customerOrder : orders) {
                for(com.selnoto.Payment payment : customerOrder.getPayments()) {
                    if(payment.getPaymentTerminal() != null && (paymentTerminal.equals(payment.getPaymentTerminal()) || paymentTerminal.hasSharedBatch(payment.getPaymentTerminal()))) {
                        paymentMap.put(payment.getId(), payment);
                    }
                }
            }
        }
        
        return paymentMap;
    }

    public void log() {
        // The whole dump is built in memory first so it reaches the log as a single entry.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(outputStream);
        print(printStream);
        Log.p(outputStream.toString());
    }

    public void print(PrintStream printStream) {
        // The whole dump runs under collectionsLock so the collections cannot change midway. A
        // failure printing one order is logged and the rest still print.
        synchronized(collectionsLock) {
            printStream.println("************ DELETED ORDERS ************");
            Enumeration<com.selnoto.CustomerOrder> enumeration = deletedOrders.elements();
            while(enumeration.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)enumeration.nextElement();
                try {
                    order.print(Selnoto.getResourceBundle(), store, this, printStream, "US", false, true);            
                } catch(Exception e) {
                    Log.e(e);
                }            
                printStream.println();
            }

            printStream.println("************ UPDATED ORDERS ************");
            enumeration = updatedOrders.elements();
            while(enumeration.hasMoreElements()) {
                CustomerOrder  order = (CustomerOrder)enumeration.nextElement();
                try {
                    order.print(Selnoto.getResourceBundle(), store, this, printStream, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }            
                printStream.println();
            }

            printStream.println("************ DELETED SELECTIONS ************");
            enumeration = deletedSelections.keys();
            while(enumeration.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)enumeration.nextElement();
                try {
                    order.print(Selnoto.getResourceBundle(), store, this, printStream, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }            
                printStream.println();
            }

            printStream.println("************ UPDATED SELECTIONS ************");
            enumeration = updatedSelections.keys();
            while(enumeration.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)enumeration.nextElement();
                try {
                    order.print(Selnoto.getResourceBundle(), store, this, printStream, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }            
                printStream.println();
            }

            printStream.println("************ DELETED DISCOUNTS ************");
            enumeration = deletedDiscounts.keys();
            while(enumeration.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)enumeration.nextElement();
                try {
                    order.print(Selnoto.getResourceBundle(), store, this, printStream, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }            
                printStream.println();
            }

            printStream.println("************ UPDATED DISCOUNTS ************");
            enumeration = updatedDiscounts.keys();
            while(enumeration.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)enumeration.nextElement();
                try {
                    order.print(Selnoto.getResourceBundle(), store, this, printStream, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }            
                printStream.println();
            }

            printStream.println("************ PAYMENTS ************");
            enumeration = payments.keys();
            while(enumeration.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)enumeration.nextElement();
                try {
                    order.print(Selnoto.getResourceBundle(), store, this, printStream, "US", false, true);
                } catch(Exception e) {
                    Log.e(e);
                }            
                printStream.println();
            }
        }
    }
    
    public boolean isMaster(String orderRemoteId) {
        CustomerOrder order  = (CustomerOrder)getOrder(orderRemoteId);
        // An unknown remote id counts as not master.
        return order != null ? order.isMaster() : false;
    }
        
    public static class OrderChangeEvent extends EventMessage {
        protected long latestElapsed;

        /**
         * read and write must use the same "latestElapsed" key, or the value is lost between
         * terminals.
         */
        public void read(MappingFactory mappingFactory, Map map) throws Exception {
            super.read(mappingFactory, map);
            setLatestElapsed(mappingFactory.getLong(map, "latestElapsed"));
        }

        public Map write(MappingFactory mappingFactory, boolean isDeep) {
            Map map = super.write(mappingFactory, isDeep);
            mappingFactory.put(map, "latestElapsed", getLatestElapsed());
            return map;
        }
        
        public long getLatestElapsed() {
            return latestElapsed;
        }
        
        public void setLatestElapsed(long currentElapsed) {
            this.latestElapsed = currentElapsed;
        }
    }
    
    @Override
    public void fireEvent(EventMessage eventMessage) {
        // A connect event from this terminal itself is ignored. For other terminals, the network
        // name is set from the source address before the resync so the resync targets that host.
        if(eventMessage instanceof ConnectEvent) {
            ConnectEvent connectEvent = (ConnectEvent)eventMessage;
            Terminal terminal = (Terminal)store.getTerminal(eventMessage.getSourceId().longValue());
            if(terminal != null && terminal.getId() != Manager.getTerminal().getId()) {
                terminal.setNetworkName(connectEvent.getSourceHostAddress());
                if(isDebug()) {
                    Log.p("***** OrderManager.fireEvent ConnectEvent: processLater (" + terminal.getNetworkName() + ") *****");
                }
                processLater(terminal.getNetworkName());
            }
        } else if(eventMessage instanceof OrderManager.OrderChangeEvent) {
            // An order change with no payload means a full resync from the sending host; a
            // CustomerOrder payload is merged on its own. Other payloads and response messages are
            // ignored.
            if(eventMessage.getMappable() == null) {
                if(isDebug()) {
                    Log.p("***** OrderManager.fireEvent OrderChangeEvent: processLater (" + eventMessage.getHostAddress() + ") *****");
                }
                processLater(eventMessage.getHostAddress());
            } else if(eventMessage.getMappable() instanceof com.selnoto.CustomerOrder) {
                processCustomerOrderDetailChangeLater((OrderChangeEvent)eventMessage);
            }            
        } else if(eventMessage instanceof StoreManager.StoreChangeEvent) {
            if(eventMessage.getMappable() instanceof StoreManager.StoreStatusChange) {
                processStoreStatusChangeLater((StoreManager.StoreStatusChange)eventMessage.getMappable());
            }
        } else if(eventMessage instanceof ResponseEventMessage) {
        }        
    }

    /**
     * Copies server-assigned ids onto local objects that are still new. Returns true if any id was
     * copied, which tells the caller the order must be saved. An order id of -1 is never copied.
     */
    public static boolean populateIds(CustomerOrder order, CustomerOrder updatedOrder) {
        boolean isPopulated = false;
        long updatedId = updatedOrder.getId();
        if(order.isNew() && updatedId != -1) {
            order.setId(updatedId);
            isPopulated = true;
        }
        
        // Only active selections are matched by remote id, and a selection gets an id only if the
        // local object implements SettableId.
        for(com.selnoto.MainSelection selection : updatedOrder.getActiveSelections()) {
            if(!selection.isNew()) {
                com.selnoto.MainSelection tmpSelection = (com.selnoto.MainSelection)order.getSelection(selection.getRemoteId());
                if(tmpSelection != null && tmpSelection.isNew() && tmpSelection instanceof SettableId) {
                    ((SettableId)tmpSelection).setId(selection.getId());
                    isPopulated = true;
                }
            }
        }
        
        for(com.selnoto.Payment payment : updatedOrder.getPayments()) {
            if(!payment.isNew()) {
                Payment tmpPayment = (Payment)order.getPayment(payment.getRemoteId());
                if(tmpPayment != null && tmpPayment.isNew()) {
                    tmpPayment.setId(payment.getId());
                    isPopulated = true;
                }
            }
        }
        return isPopulated;
    }

    private void processCustomerOrderDetailChangeLater(final OrderChangeEvent orderChangeEvent) {
        execute(
            new Runnable() {
                public void run() {                    
                    final CustomerOrder customerOrder = (CustomerOrder)orderChangeEvent.getMappable();
                    try {
                        String orderRemoteId = customerOrder.getRemoteId();
                        String sourceHostAddress = orderChangeEvent.getHostAddress();
                        Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + sourceHostAddress + ") RemoteId: " + orderRemoteId);
                        if(isDebug()) {
                            Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + sourceHostAddress + "): " + ObjectMapperProvider.getDefaultMapper().writeValueAsString(orderChangeEvent));
                        }
                        // The per-order write lock serializes all changes to one remote id, so two
                        // events for the same order never merge at the same time.
                        orderSafe.lockWriteLock(orderRemoteId);
                        try {
                            boolean newOrder = false;
                            boolean saveOrder = false;
                            CustomerOrder order = (CustomerOrder)getOrder(orderRemoteId);
                            String sourceMaster = customerOrder.getMaster();
                            String sourceVersion = customerOrder.getVersion();
                            long sourceLatestElapsed = orderChangeEvent.getLatestElapsed();
                            Date sourceDateUpdated = customerOrder.getDateUpdated();
                            // When master and version do not pass the check, the incoming copy is
                            // used only to fill in ids the local order still lacks; everything
                            // else stays as it is locally.
                            if(order != null && !checkMasterAndVersion(order, sourceMaster, sourceVersion, sourceLatestElapsed, sourceDateUpdated)) {
                                if(order != null) {
                                    if(populateIds(order, customerOrder)) {
                                        Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + sourceHostAddress + ") PopulatedIds RemoteId: " + orderRemoteId);
                                        saveOrder(order);
                                        fireEvent(order);
                                        fireChange(order, false);
                                    }
                                }                           
                            } else {
                                if(order == null) {
                                    order = newOrderFromServer();
                                    order.setMaster(sourceMaster);
                                    order.setRemoteId(orderRemoteId);
                                    newOrder = true;
                                    Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + sourceHostAddress + ") NewOrder RemoteId: " + orderRemoteId);
                                }
                                // Remote details are taken over only if the local copy is not a
                                // new order mastered here, holds no new payments while mastered
                                // here, and has no pending update, so local changes not yet sent
                                // are never overwritten by the incoming copy.
                                if((!order.isNew() || !order.isMaster()) &&
                                   (!order.containsNewPayments() || !order.isMaster()) &&
                                   !(isUpdated(order))) {
                                    MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);
                                    OrderClient orderClient = new OrderClient();
                                    if(!checkPayments(store, order, customerOrder) || !orderClient.getOrderDetails(adapter, OrderManager.this, store, order, customerOrder, null)) {
                                        // details could not be taken over, so only the ids are copied
                                        saveOrder = populateIds(order, customerOrder);
                                    } else {
                                        saveOrder = true;
                                    }
                                }
                                if(saveOrder) {
                                    Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + sourceHostAddress + ") StoreOrder RemoteId: " + orderRemoteId);
                                    saveOrder(order);
                                    fireEvent(order);
                                    fireChange(order, false);
                                }
                                // A newly created order is added to the manager only after it has
                                // been saved; an existing order just gets a change notification.
                                if(newOrder) {
                                    Log.p("OrderManager Handle CustomerOrderDetailChangeEvent (" + sourceHostAddress + ") AddOrder RemoteId: " + orderRemoteId);
                                    addOrder(order, false, false);
                                } else {
                                    fireChange(order, false);
                                }
                            }
                        } catch(Exception e) {
                            Log.e(e);
                            // Any failure while merging falls back to a full resynchronization
                            // with the sending host, so a single bad event cannot leave this order
                            // stale.
                            processLater(sourceHostAddress);
                        } finally {
                            orderSafe.unlockWriteLock(orderRemoteId);
                        }
                    } finally {
                        // The incoming order is released in the outer finally, so it is let go
                        // even when locking, merging or saving throws.
                        customerOrder.release();
                    }
                }
            }, "processCustomerOrderDetailChangeLater"
        );
    }

    private void processStoreStatusChangeLater(StoreManager.StoreStatusChange change){
        execute(
            new Runnable() {
                @Override
                public void run() {
                    // Applied off the event thread through execute, like the other change
                    // handlers.
                    batchIdChange(change.getBatchId());
                }
            }, "processStoreStatusChangeLater (OrderManager)"
        );
    }
    
    public void fireSynchronizeAllEvent() {
        try {
            final OrderChangeEvent event = generateOrderChangeEvent(Manager.getTerminal().getNetworkName());
            Manager.sendMessage(event);
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    public void fireEvent(CustomerOrder order) {
        fireEvent(order, false);
    }
    
    public void fireEvent(CustomerOrder order, boolean forceAdd) {
        try {
            // An order with no master is claimed by this terminal before the broadcast check.
            if(order.getMaster().length() == 0) {
                order.setMaster(Manager.getTerminal().getNetworkName());
            }
            
            // Only the master terminal broadcasts an order change unless forceAdd is set, so other
            // copies do not echo the change back.
            if(forceAdd || order.getMaster().equals(Manager.getTerminal().getNetworkName())) {
                if(isDebug()) {
                    Log.p("***** CustomerOrderChangeEvent (" + order.getName() + ", " + order.getRemoteId() + ", " + order.getMaster() + ", " + order.getLatestElapsed()+ ", " + order.getDateUpdated() + ", force: " + forceAdd + ") *****");
                }
                final OrderChangeEvent event = generateOrderChangeEvent(order);
                Manager.sendMessage(event);
            }
            
            if(store.hasStoreChangesPending() && storeManager != null) {
                if(isDebug()) {
                    Log.p("***** StoreChangeEvent (STORE_CHANGE_NOTIFY_PENDING) *****");
                }
                // Pending store changes are announced with the order's update time.
                storeManager.notifyPendingChange(order.getDateUpdated());
            }
        } catch(Exception e) {
            Log.e(e);
            // If a single-order broadcast fails, the fallback asks every terminal to
            // resynchronize. If even that throws, the pending flag is set instead.
            try {
                fireSynchronizeAllEvent();
            } catch(Exception ex) {
                Log.e(ex);
                synchronized(this) {
                    fireSynchronizeAllEventPending = true;
                }
            }
        }
    }
}
