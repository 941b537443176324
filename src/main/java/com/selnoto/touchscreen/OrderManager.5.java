package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.MalformedURLException;
import com.selnoto.util.ObjectSafe;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Touchscreen order manager that sends queued orders, payments and changes to the server. Work on
 * one order is serialized by the orderSafe write lock for its remote id. Where both locks are
 * needed, that lock is taken before collectionsLock.
 */
public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener {
    /**
     * Timeout passed to tryLockWriteLock; orders still locked after it are skipped.
     */
    private static int WRITE_LOCK_TIMEOUT = 500;
    private static int CHECK_GATEWAY_EVERY_N_TH_TIME = 10;
    /**
     * Prefix for stored order files, for example "orders/" where the separator is '/'.
     */
    public static final String ordersPathPrefix  = "orders" + FileSystemStorage.getInstance().getFileSystemSeparator();
    private static boolean fireSynchronizeAllEventPending = false;

    protected ObjectSafe orderSafe = new ObjectSafe();
    protected CustomerOrder order = null;
    protected String orderRemoteId = "";
    protected Store store = null;
    protected boolean forceCallProcess = true;
    protected Exception masterOrderException = null;
    protected int checkGatewayCounter = 0;
    
    /**
     * Both keyed by order remote id and cleared when the order is removed.
     */
    protected final Hashtable<String, String> orderQueue = new Hashtable();
    protected final Hashtable<String, Integer> failureQueue = new Hashtable();
    /**
     * Remote ids skipped by processPayments and processUpdatedOrders; cleared at the start of each
     * pass.
     */
    protected final Vector<String> tried = new Vector<>();
    
    @Override
    protected void removeOrder(long id) {
        try {
            CustomerOrder o = (CustomerOrder)super.getOrder(id);
            if (o != null) {
                String remoteId = o.getRemoteId();
                orderSafe.lockWriteLock(remoteId);
                try {
                    // Re-read by remote id under the lock so the order removed is the current one.
                    // Any exception here is ignored.
                    o = (CustomerOrder)getOrder(remoteId);
                    if (o != null) {
                        removeOrder(o);
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
                return;
            }
        } catch(Exception ex) {
            // Ignore this exception
        }
    }

    @Override
    protected void removeOrder(String orderRemoteId) {
        orderSafe.lockWriteLock(orderRemoteId);
        try {
            CustomerOrder o = (CustomerOrder)super.getOrder(orderRemoteId);
            if (o != null) {
                removeOrder(o);
            }
        } finally {
            orderSafe.unlockWriteLock(orderRemoteId);
        }        
    }
    
    protected void removeOrder(CustomerOrder o) {
        // removeOrder(String), removeOrder(long) and processOrders already hold this write lock
        // for the same remote id, so the same thread takes it a second time here.
        orderSafe.lockWriteLock(o.getRemoteId());
        try {
            // Base removal first, then the queue entries, then the stored file under
            // ordersPathPrefix.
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
        // The counter runs 1 to 9 and wraps to 0 on the tenth call, so it is 0 once every 10
        // calls.
        if(++checkGatewayCounter == CHECK_GATEWAY_EVERY_N_TH_TIME) {
            checkGatewayCounter = 0;
        }
        
        synchronizeOrders();
        checkExecutorStatus();
        
        // The pending flag is static but guarded by this instance. It is cleared only after the
        // event fires, so a failed fire is retried on a later task. If synchronizeOrders throws,
        // the event waits as well.
        synchronized(this) {
            if(fireSynchronizeAllEventPending) {
                try {
                    fireSynchronizeAllEvent();
                    fireSynchronizeAllEventPending = false;
                } catch(Exception ex) {
                    Log.e(ex);
                }
            }
        }
    }
    
    public void synchronizeOrders() throws Exception {
        if(Selnoto.isDemoMode()) {
            return;
        }
        
        // tried is reset at the start of each pass, so a skip lasts one pass only.
        tried.clear();
        
        try {
            // The queues are drained first. New orders go before payments and changes because
            // later steps hold back the payments and updates of a new master order. Deletions run
            // last.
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
        } catch(Exception ex) {
            // Only a store-not-open error leaves forceCallProcess set for the next call; any other
            // failure clears it.
            forceCallProcess = getPosStoreNotOpenException(ex) != -1;
            throw ex;
        } catch(Throwable t) {
            forceCallProcess = false;
            throw t;
        }
        
        forceCallProcess = false;
        // Report a failure of a master order once, then clear it
        try {
            // The master failure recorded during the pass is thrown once and cleared either way,
            // so the next pass starts fresh.
            if(masterOrderException != null) {
                throw masterOrderException;
            }
        } finally {
            masterOrderException = null;
        }
    }

    public void process() throws Exception, MalformedURLException, IOException {
        process(1, false);
    }

    public void process(int number) throws Exception, MalformedURLException, IOException {
        process(number, false);
    }

    /**
     * Same steps as synchronizeOrders without yielding, and it also records whether the run
     * succeeded. URL and I/O failures leave forceCallProcess unchanged.
     */
    public void process(boolean force) throws Exception, MalformedURLException, IOException {
        if(Selnoto.isDemoMode()) {
            return;
        }
        
        tried.clear();
        
        try {
            processOrderQueue();
            processPaymentQueue();
            
            processOrders(force);
            processPayments(force);
            processUpdatedOrders(force);
            processUpdatedSelections(force);
            processDeletedSelections(force);
            processUpdatedDiscounts(force);
            processDeletedDiscounts(force);
            processDeletedOrders(force);
            
            setLastRunSuccessful(true);
        } catch(MalformedURLException ex) {
            setLastRunSuccessful(false);
            throw ex;
        } catch(IOException ex) {
            setLastRunSuccessful(false);
            throw ex;
        } catch(Exception ex) {
            forceCallProcess = getPosStoreNotOpenException(ex) != -1;
            setLastRunSuccessful(false);
            throw ex;
        } catch(Throwable t) {
            forceCallProcess = false;
            throw t;
        }
        
        forceCallProcess = false;
        if(masterOrderException != null) {
            throw masterOrderException;
        }
    }
    
    /**
     * Runs the pass number times and stops at the first failure; zero or less does nothing.
     */
    public void process(int number, boolean force) throws Exception, MalformedURLException, IOException {
        for(int i = 0; i < number; i++) {
            process(force);
        }
    }    
    
    private boolean modifyOrder(CustomerOrder o, TreeSet<String> masterSlaveSet) {
        boolean cleanUpOrder = false;
        
        // Skipped while payments are pending; processPayments sends those first and the order
        // stays queued.
        boolean hasPayments = hasPaymentsPending(o);
        if(!hasPayments) {
            boolean oldMaster = o.isMaster();
            boolean slaveSet = !oldMaster && setMaster(o, masterSlaveSet);
            if(slaveSet) {
                o.setMaster();
            }
            
            // An order that was already master is written only when it is no longer new and no
            // master failure has occurred in this pass. Orders that were not master, including
            // ones just taken over, are always written.
            if((!o.isNew() && masterOrderException == null) || !oldMaster) {
                try {
                    // The change lists are copied so writeOrder gets a snapshot. A true result
                    // lets the caller clean the order's queued changes.
                    cleanUpOrder = new OrderClient().writeOrder(
                            OrderClient.getUrl(store, o),
                            this, 
                            store, 
                            o, 
                            deletedSelections.get(o) == null ? null : new Vector(deletedSelections.get(o)), 
                            updatedSelections.get(o) == null ? null :new Vector(updatedSelections.get(o)), 
                            deletedDiscounts.get(o) == null ? null : new Vector(deletedDiscounts.get(o)), 
                            updatedDiscounts.get(o) == null ? null : new Vector(updatedDiscounts.get(o)));            
                    failureQueue.remove(o.getRemoteId());
                    saveOrder(o);
                } catch (Exception ex) {
                    processFailure(o, ex);
                    isHttpsHostnameWrong(ex);
                    // Only a failure of an order that was master before counts as a master
                    // failure. Failures of taken-over orders do not block the rest of the pass.
                    if (oldMaster) {
                        masterOrderException = ex;
                    }
                }
            }
        }
        
        return cleanUpOrder;
    }
    
    /**
     * Drops all queued changes of the order and releases it. cleanPayment takes the locks in the
     * same order.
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
    
    protected void cleanPayment(CustomerOrder o, Payment p) {
        orderSafe.lockWriteLock(o.getRemoteId());
        try {
            synchronized(collectionsLock) {
                Vector vector = (Vector)payments.get(o);

                if(vector != null) {
                    vector.remove(p);
                    // An order stays a key of payments only while it has pending payments.
                    if(vector.isEmpty()) {
                        payments.remove(o);
                    }
                }
            }
        } finally {
            orderSafe.unlockWriteLock(o.getRemoteId());
        }
    }
    
    private boolean setMaster(CustomerOrder o, TreeSet<String> masterSlaveSet) {
        boolean oldMaster = o.isMaster();
        
        // Only an order that is not master and was last versioned by this terminal can be taken
        // over. True means its master is absent or unreachable and this terminal should become
        // master.
        if (!oldMaster && o.getVersionId() == Manager.getTerminal().getId()) {
            if(masterSlaveSet.contains(o.getMaster())) {
                Log.p("setMaster (oldMaster: " + o.getMaster() + "): " + o.getName() + 
                      " (Remote ID: " + o.getRemoteId() + ", ID: " + o.getId() + ")");
                return true;
            } else {
                try {
                    // A master already found missing in this pass is in masterSlaveSet, so each
                    // master is probed at most once per pass, with a 5000 timeout each. A probe
                    // that throws means no takeover.
                    if(o.getMaster() == null || !Manager.isReachable(o.getMaster(), 5000)) {
                        try {
                            Log.p("setMaster (oldMaster: " + o.getMaster() + "): " + o.getName() + 
                                  " (Remote ID: " + o.getRemoteId() + ", ID: " + o.getId() + ")");
                            // TreeSet.add throws NullPointerException for a null master. The catch
                            // keeps the takeover anyway, so a null master is never cached and is
                            // checked again on the next call, where the null test skips the
                            // reachability probe.
                            masterSlaveSet.add(o.getMaster());
                        } catch(Exception ex) {
                            // Ignore this
                        }
                        return true;
                    }
                } catch(Exception ex) {
                    return false;
                }
            }
        }
        
        return false;
    }
    
    /**
     * The orders list is copied under collectionsLock so network calls run without holding it.
     */
    private synchronized void processOrders(boolean force) throws Exception {
        OrderClient oc = new OrderClient();
        Vector oo;
        synchronized(collectionsLock) {
            oo = new Vector(orders);
        }
        
        int s = oo.size();
        boolean save = false;
        TreeSet<String> masterSlaveSet = new TreeSet();
        // Walks the snapshot from the end and stops once a master order has failed, so no further
        // master work runs in this pass.
        for(int i = s - 1; i >= 0 && masterOrderException == null; i--) {
            CustomerOrder o = (CustomerOrder)oo.elementAt(i);
            
            boolean setMaster = o.isNew() && setMaster(o, masterSlaveSet);
            boolean masterSlave = false;
            
            // Takes over orders from a terminal that is unknown to the store or disabled by the
            // administrator. This happens only while this terminal is the dynamic master and is
            // not disabled itself; the order is then re-versioned to this terminal.
            if(Manager.getDynamicMasterSlave().isMaster() && 
               !setMaster && 
                ((!o.isNew() || !o.isMaster())) && !Manager.getTerminal().isDisabled()) {
                Terminal t = (Terminal)store.getTerminal(o.getVersionId());
                if(t == null || t.isDisabledByAdministrator()) {
                    masterSlave = true;
                    setMaster = true;
                }
            }
            
            // The order held in orderRemoteId is left alone unless forced.
            if((setMaster || (o.isNew() && o.isMaster())) && (!orderRemoteId.equals(o.getRemoteId()) || force)) {
                String remoteId = o.getRemoteId();
                // A busy order is skipped rather than waited on past the timeout; it stays in
                // orders for a later pass.
                if(!orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                    continue;
                }

                CustomerOrder oo1 = null;
                try {
                    // Re-read under the lock, since the snapshot entry may have been removed or
                    // replaced meanwhile.
                    oo1 = (CustomerOrder)getOrder(remoteId);
                    if(oo1 != null && setMaster) {
                        oo1.setMaster();
                        if(masterSlave) {
                            try {
                                oo1.setVersion(Manager.getTerminal());
                                touchOrder(oo1, false);
                                save = true;
                            } catch(Exception ex) {
                                Log.e(ex);
                            }
                        }
                    }
                    
                    if(oo1 != null && oo1.isNew() && oo1.isMaster()) {
                        try {
                            boolean paid = oo1.isClosed();
                            // False means the call went through but the order was refused, so the
                            // order is dropped instead of retried.
                            if(!oc.writeOrder(OrderClient.getUrl(store, oo1), this, store, oo1, null, null, null, null)) {
                                // The call went through but the order was refused, so retrying will not help
                                Log.p("************ ORDER COULD NOT BE WRITTEN, EVEN THOUGH XMLRPC CALL WORKED. RETRYING WON'T CHANGE THAT, THEREFORE GOT RID OF THE ORDER ************");
                                removeOrder(oo1);
                            } else {
                                cleanOrder(oo1);

                                synchronized(collectionsLock) {
                                    // A paid order is closed again and queued in updatedOrders so
                                    // the close is sent by processUpdatedOrders. paid was read
                                    // before the write and cleanOrder.
                                    if(paid) {
                                        try {
                                            oo1.close();

                                            if(!updatedOrders.contains(oo1)) {
                                                updatedOrders.addElement(oo1);
                                            }
                                        } catch(Exception ex) {
                                            Log.e(ex);
                                        }
                                    }
                                }

                                if(!paid) {
                                    oo1.resetUpdated();
                                }

                                fireEvent(oo1);
                                fireChange(oo1, false);
                            }

                            failureQueue.remove(oo1.getRemoteId());
                            saveOrder(oo1);
                            save = true;
                        } catch(Exception ex) {
                            processFailure(oo1, ex);
                            isHttpsHostnameWrong(ex);
                            // Any failure of a new master order stops this loop and is rethrown
                            // once the pass ends.
                            masterOrderException = ex;
                        }
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
            } else if(o.containsNewPayments() && o.isMaster()) {
                String remoteId = o.getRemoteId();
                if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                    try {
                        CustomerOrder oo1 = null;
                        oo1 = (CustomerOrder)getOrder(remoteId);
                        if(oo1 != null && oo1.containsNewPayments() && oo1.isMaster()) {
                            for(com.selnoto.Payment p : oo1.getPayments()) {
                                if(p.isNew()) {
                                    p.getSerializer(Factory.getInstance()).write();
                                }
                            }
                        }
                    } catch(Exception ex) {
                        Log.e(ex);
                    } finally {
                        orderSafe.unlockWriteLock(remoteId);
                    }
                }
            }
        }
        
        if(save) {
            saveOrderManager();
        }
    }
    
    private synchronized void processPayments(boolean force) throws Exception {
        OrderClient oc = new OrderClient();
        Hashtable pp;
        synchronized(collectionsLock) {
            // Shallow copy: the payment vectors are still shared with payments.
            pp = new Hashtable(payments);
        }
        
        TreeSet<String> masterSlaveSet = new TreeSet();
        boolean save = false;
        for(CustomerOrder o : (Set<CustomerOrder>)pp.keySet()) {
            String remoteId = o.getRemoteId();
            
            // Remote ids in tried are skipped for the rest of the pass. The open order is skipped
            // unless forced or not master.
            if (!tried.contains(remoteId) &&
                    (force || 
                    !orderRemoteId.equals(remoteId) || 
                    !o.isMaster())) {
                if(!orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                    continue;
                }

                try {
                    CustomerOrder oo =(CustomerOrder)getOrder(remoteId);
                    boolean oldMaster = oo.isMaster();
                    boolean slaveSet = !oldMaster && setMaster(oo, masterSlaveSet);
                    if(slaveSet) {
                        oo.setMaster();
                    }

                    // Same rule as modifyOrder: after a master failure, only orders that were not
                    // master are still sent.
                    if((!oo.isNew() && masterOrderException == null) || !oldMaster) {
                        Vector vector = (Vector)pp.get(oo);

                        if(vector != null) {
                            Vector paymentsToClean = new Vector();
                            // Sent payments are removed only after this loop, through
                            // cleanPayment, which edits the shared vector under collectionsLock.
                            // pcopy tracks what is still unsent.
                            Vector pcopy = new Vector(vector);
                            for(int k = 0; k < pcopy.size(); k++) {
                                Payment p = (Payment)pcopy.elementAt(k);
                                try {
                                    // Each payment is sent on its own; one failure does not stop
                                    // the others, and every success saves the order.
                                    oc.writePayment(OrderClient.getUrl(store, oo), this, store, p);
                                    paymentsToClean.addElement(p);
                                    fireEvent(oo);
                                    fireChange(oo, false);
                                    failureQueue.remove(oo.getRemoteId());
                                    saveOrder(oo);
                                    save = true;
                                } catch(Exception ex) {
                                    processFailure(oo, ex);
                                    if(oldMaster) {
                                        masterOrderException = ex;
                                    }
                                }

                            }    

                            for(int k = 0; k < paymentsToClean.size(); k++) {
                                Payment p = (Payment)paymentsToClean.elementAt(k);
                                cleanPayment(oo, p);
                                pcopy.remove(p);
                            }

                            // Released only once none of the order's payments remain unsent.
                            if(pcopy.isEmpty()) {
                                releaseIfNeeded(oo);
                            }
                        }
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
            }
        }
        
        if(save) {
            saveOrderManager();
        }
    }

    private synchronized void processUpdatedOrders(boolean force) throws InterruptedException {
        Vector oo1;
        synchronized(collectionsLock) {
            oo1 = new Vector(updatedOrders);
        }
        
        int s = oo1.size();
        boolean save = false;
        TreeSet<String> masterSlaveSet = new TreeSet();
        for(int i = s - 1; i >= 0; i--) {
            CustomerOrder o1 = (CustomerOrder)oo1.elementAt(i);
            String remoteId = o1.getRemoteId();
            
            if(!tried.contains(remoteId) &&
                (force || 
                !orderRemoteId.equals(remoteId) || 
                !o1.isMaster())) {
                if(!orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)) {
                    continue;
                }

                try {
                    // Re-read under the lock and check the order is still queued, since another
                    // step may have cleaned it after the snapshot.
                    CustomerOrder o = (CustomerOrder)getOrder(remoteId);
                    if (o != null && updatedOrders.contains(o)) {
                        // After a master failure only orders that are not master are still sent.
                        if(masterOrderException == null || !o.isMaster()) {
                            if (o.isUpdated()) {
                                if (modifyOrder(o, masterSlaveSet)) {
                                    cleanOrder(o);
                                    fireEvent(o);
                                    fireChange(o, false);
                                    save = true;
                                }
                            } else {
                                try {
                                    Log.p("***** OrderManager.processUpdatedOrders o.isUpdated == false (" +
                                        o.getName() + ", " + o.getRemoteId() + ") *****");
                                    o.log(Selnoto.getResourceBundle(), store, this, "US", false, true);
                                } catch(Exception ex) {
                                    Log.e(ex);
                                }

                                synchronized(collectionsLock) {
                                    updatedOrders.remove(o);
                                }
                                releaseIfNeeded(o);
                                save = true;
                            }
                        }
                    } else {
                        o1 = (CustomerOrder)oo1.elementAt(i);
                        // When the order is gone or no longer queued, a new master order with a
                        // zero total is dropped from the queue and released.
                        if (o1.isNew() && o1.isMaster() && o1.getTotal() == 0) {
                            synchronized(collectionsLock) {
                                updatedOrders.remove(o1);
                            }
                            releaseIfNeeded(o1);
                            save = true;
                        }
                    }
                } finally {
                    orderSafe.unlockWriteLock(remoteId);
                }
            }
        }
        
        if(save) {
            saveOrderManager();
        }
    }
}
