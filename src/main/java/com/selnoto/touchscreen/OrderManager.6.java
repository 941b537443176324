package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.StoreNotOpenException;
import com.selnoto.event.EventMessageListener;
import com.selnoto.ordyximpl.MalformedURLException;
import com.selnoto.ordyximpl.locks.ReentrantLock;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Touchscreen order manager that also listens for event messages. Changes to a single order are
 * serialized through orderSafe write locks keyed by the order's remote id.
 */
public class OrderManager extends com.selnoto.OrderManager implements EventMessageListener{

    
    /**
     * Ends with the platform separator so file names can be appended directly.
     */
    public static final String ordersPathPrefix = "orders" + FileSystemStorage.getInstance().getFileSystemSeparator();

    /**
     * Class names are taken from live instances so they match the names written into exception
     * messages that are searched by the getPos methods.
     */
    private static String storeNotOpenExceptionClassName = new StoreNotOpenException().getClass().getName();
    private static String orderInUseExceptionClassName   = new OrderInUseException().getClass().getName();

    /**
     * Timeout passed to tryLockWriteLock. Orders whose lock is not obtained within it are skipped
     * for this pass and stay pending.
     */
    private static int WRITE_LOCK_TIMEOUT = 500;

    protected final ReentrantLock lock = NativeLookup.create(ReentrantLock.class);

    protected boolean retrievedOrdersFromStorage = false;

    protected ObjectSafe  orderSafe = new ObjectSafe();

    protected CustomerOrder order = null;

    protected String orderRemoteId = "";

    protected Store store = null;

    protected Exception masterOrderException = null;

    protected final Vector<Payment> paymentQueue = new Vector<>();

    /**
     * Maps an order's remote id to its master id.
     */
    protected final Hashtable<String, String> orderQueue = new Hashtable<>();

    /**
     * Remote ids in this list are skipped by the selection and discount passes.
     */
    protected final Vector<String> tried = new Vector<>();
    
    private synchronized void processDeletedOrders(boolean ready) throws MalformedURLException, IOException, InterruptedException{
        
     
    }
    
    /**
     * Applies pending selection updates. The table is copied under collectionsLock so it can be
     * iterated while new entries are added.
     */
    private synchronized void processUpdatedSelections(boolean ready) throws InterruptedException{
        
        Hashtable   updateableCopy = null;

        synchronized (collectionsLock) {
            
            updateableCopy = new Hashtable(updatedSelections);
        }
            
        boolean save = false;

        TreeSet<String> logEntries = new TreeSet();

        try{

            for (Enumeration e = updateableCopy.keys(); e.hasMoreElements();) {

                CustomerOrder order = (CustomerOrder)e.nextElement();
                
                String remoteId = order.getRemoteId();
                
                // Ids in tried are skipped. The current order (orderRemoteId) is processed only
                // when ready is true or it is not a master, so a master that is still open is not
                // changed underneath it.
                if(!tried.contains(remoteId) && (ready || !orderRemoteId.equals(remoteId) || !order.isMaster())){

                    if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)){

                        try{

                            // The snapshot key may be a stale instance, so the order is fetched
                            // again by remote id while its write lock is held.
                            order = (CustomerOrder)getOrder(order.getRemoteId());

                            if(order != null){

                                // This checks the live table, not the snapshot, because another
                                // pass may already have handled this order since the copy was
                                // taken.
                                if(updatedSelections.containsKey(order)){

                                    // While masterOrderException is set, master orders are left
                                    // pending and only non-master orders are modified.
                                    if(masterOrderException == null || !order.isMaster()){

                                        if(modifyOrder(order, logEntries)){

                                            cleanOrder(order);

                                            fireEvent(order);

                                            fireChange(order, false);

                                            save= true;
                                        }
                                    }
                                }
                            }
                        }
                        finally{

                            orderSafe.unlockWriteLock(remoteId);
                        }
                    }
                }            
            }
        }
        finally{

            // Saving once in finally persists every order changed before a later one threw, and
            // avoids a write per order.
            if(save){

                saveOrderManager();
            }
        }
    }

    private synchronized void processDeletedSelections(boolean ready) throws InterruptedException{

        Hashtable   deleteableCopy = null;

        synchronized (collectionsLock) {

            deleteableCopy = new Hashtable(deletedSelections);
        }

        boolean save = false;

        TreeSet<String> logEntries = new TreeSet();

        try{

            for (Enumeration e = deleteableCopy.keys(); e.hasMoreElements();) {

                CustomerOrder order = (CustomerOrder)e.nextElement();
                
                String remoteId = order.getRemoteId();
                
                if(!tried.contains(remoteId) && (ready || !orderRemoteId.equals(remoteId) || !order.isMaster())){

                    if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)){

                        try{

                            order = (CustomerOrder)getOrder(order.getRemoteId());

                            if(order != null){

                                if(deletedSelections.containsKey(order)){

                                    if(masterOrderException == null || !order.isMaster()){

                                        if(modifyOrder(order, logEntries)){

                                            cleanOrder(order);

                                            fireEvent(order);

                                            fireChange(order, false);

                                            save= true;
                                        }
                                    }
                                }
                            }
                        }
                        finally{

                            orderSafe.unlockWriteLock(remoteId);
                        }
                    }
                }
            }
        }
        finally{

            if(save){

                saveOrderManager();
            }
        }
    }

    private synchronized void processUpdatedDiscounts(boolean ready) throws InterruptedException{

        Hashtable   updateableCopy = null;

        synchronized (collectionsLock) {
            
            updateableCopy = new Hashtable(updatedDiscounts);
        }

        boolean save = false;

        TreeSet<String> logEntries = new TreeSet();

        try{

            for (Enumeration e = updateableCopy.keys(); e.hasMoreElements();) {

                CustomerOrder order = (CustomerOrder)e.nextElement();
                
                String remoteId = order.getRemoteId();
                
                if(!tried.contains(remoteId) && (ready || !orderRemoteId.equals(remoteId) || !order.isMaster())){

                    if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)){

                        try{

                            order = (CustomerOrder)getOrder(order.getRemoteId());

                            if(order != null){

                                if(updatedDiscounts.containsKey(order)){

                                    if(masterOrderException == null || !order.isMaster()){

                                        if(modifyOrder(order, logEntries)){

                                            cleanOrder(order);

                                            fireEvent(order);

                                            fireChange(order, false);

                                            save= true;
                                        }
                                    }
                                }
                            }
                        }
                        finally{

                            orderSafe.unlockWriteLock(remoteId);
                        }
                    }
                }
            }
        }
        finally{

            if(save){

                saveOrderManager();
            }
        }
    }

    private synchronized void processDeletedDiscounts(boolean ready) throws InterruptedException{

        Hashtable   deleteableCopy = null;

        synchronized (collectionsLock) {
            
            deleteableCopy = new Hashtable(deletedDiscounts);
        }

        boolean save = false;

        TreeSet<String> logEntries = new TreeSet();
        
        try{

            for (Enumeration e = deleteableCopy.keys(); e.hasMoreElements();) {

                CustomerOrder order = (CustomerOrder)e.nextElement();
                
                String remoteId = order.getRemoteId();
                
                if(!tried.contains(remoteId) && (ready || !orderRemoteId.equals(remoteId) || !order.isMaster())){

                    if(orderSafe.tryLockWriteLock(remoteId, WRITE_LOCK_TIMEOUT)){

                        try{

                            order = (CustomerOrder)getOrder(order.getRemoteId());

                            if(order != null){

                                if(deletedDiscounts.containsKey(order)){

                                    if(masterOrderException == null || !order.isMaster()){

                                        if(modifyOrder(order, logEntries)){

                                            cleanOrder(order);

                                            fireEvent(order);

                                            fireChange(order, false);

                                            save= true;
                                        }
                                    }
                                }
                            }
                        }
                        finally{

                            orderSafe.unlockWriteLock(remoteId);
                        }
                    }
                }
            }
        }
        finally{

            if(save){

                saveOrderManager();
            }
        }
    }
    
    private synchronized void processPaymentQueue() throws Exception{
        
        synchronized(paymentQueue){

            for(int i = paymentQueue.size() - 1; i >= 0; i--){
                
                Payment payment = (Payment)paymentQueue.elementAt(i);
                
                // Going from the end means removals never shift the entries still to visit. The
                // payment leaves the queue before addPayment, so one that throws is not retried
                // from here.
                paymentQueue.remove(payment);

                addPayment(payment, false);
            }
        }
    }
    
    /**
     * Applies queued remote orders. When more than one entry is queued, entries sharing a master
     * are collapsed into a single processLater for that master.
     */
    private synchronized void processOrderQueue() throws InterruptedException{
        
        Hashtable   orderQueueCopy = new Hashtable(orderQueue);
        
        Hashtable   pendingOrdersTable = new Hashtable();
        
        // several pending orders of the same master are replaced by one processLater for that master
        if(orderQueueCopy.size() > 1){
        
            for (Enumeration e = orderQueueCopy.keys(); e.hasMoreElements();) {

                String remoteID = (String)e.nextElement();        
                
                String masterId  = (String)orderQueueCopy.get(remoteID);
                
                Vector pendingIds = (Vector)pendingOrdersTable.get(masterId);
                
                if(pendingIds == null){
                    
                    pendingIds = new Vector();
                    
                    pendingOrdersTable.put(masterId, pendingIds);
                }
                
                pendingIds.addElement(remoteID);
            }
            
            for (Enumeration e = pendingOrdersTable.keys(); e.hasMoreElements();){

                String masterId  = (String)e.nextElement();
                
                Vector pendingIds = (Vector)pendingOrdersTable.get(masterId);
                
                if(pendingIds.size() > 1){
                    
                    if(isDebug()){
                        
                        Log.p("***** Combined " + pendingIds.size() + " pending changes into one processLater (" + masterId + ") *****");
                    }
                    
                    for(Enumeration eM = pendingIds.elements(); eM.hasMoreElements();){
                        
                        String remoteID = (String)eM.nextElement();        
                                
                        orderQueue.remove(remoteID);
                        
                        orderQueueCopy.remove(remoteID);
                    }
                    
                    processLater(masterId);
                }
            }
        }
        
        for (Enumeration e = orderQueueCopy.keys(); e.hasMoreElements();) {
            
            String remoteID = (String)e.nextElement();        
            
            String masterId  = (String)orderQueueCopy.get(remoteID);
            
            // When the lock is not acquired within the timeout, the entry stays in orderQueue and
            // is retried on a later pass.
            if(orderSafe.tryLockWriteLock(remoteID, WRITE_LOCK_TIMEOUT)){

                try{

                    CustomerOrder order = (CustomerOrder)getOrder(remoteID);

                    // The entry is removed only after the lookup succeeds. If anything later
                    // throws, the catch hands the master to processLater so the change is not
                    // lost.
                    orderQueue.remove(remoteID);

                    boolean newOrder = false;

                    // An id with no local order becomes a new server order. Master and remote id
                    // must be set before getOrder(order) fills it in.
                    if(order == null){

                        order = newOrderFromServer();

                        order.setMaster(masterId);

                        order.setRemoteId(remoteID);

                        newOrder = true;
                    }

                    getOrder(order);

                    if(newOrder){

                        addOrder(order, false, false);
                    }
                    else{

                        fireChange(order, false);
                    }
                }
                catch(Exception ex){
                    
                    Log.e(ex);
                    
                    processLater(masterId);
                }
                finally{

                    orderSafe.unlockWriteLock(remoteID);
                }
            }
        }
    }
                
    /**
     * Restores the OrderManager from storage, falling back to the backup
     */
    private void loadOrderManager(){
		
        Log.p("************ OrderManager.loadOrderManager ************");

        lock.lock();

        try {

            Storage.restoreObject(this, "orderManager.dat");
        }
        catch(Exception ex){

            // The primary file that failed to load is discarded before the backup is tried. A
            // backup that also fails is deleted, leaving nothing to restore.
            Storage.deleteObject("orderManager.dat");

            if(Storage.hasBackup("orderManager.dat")){
                
                try{
                    
                    Storage.restoreBackup("orderManager.dat");
                    
                    // The lock is reentrant, so this recursive load can take it again while the
                    // outer call still holds it.
                    loadOrderManager();
                }
                catch(Exception ex2){
                    
                    Storage.deleteBackup("orderManager.dat");
                }
            }
        }
        finally{

            lock.unlock();
        }
            
        Log.p("************ OrderManager.loadOrderManager DONE ************");		
    }
    
    /**
     * Saves the OrderManager to storage, restoring the backup on failure
     */
    private void saveOrderManager(){
		
        Log.p("************ OrderManager.saveOrderManager ************");
	    
        // Nothing is persisted in demo mode.
        if(!Selnoto.isDemoMode()){

            // Holding collectionsLock keeps the collections from changing while they are
            // serialized.
            synchronized(collectionsLock){
                try{
                    // The backup is taken first so a failed or partial write can be rolled back
                    // below.
                    Storage.backup("orderManager.dat");

                    Storage.saveObject(this, "orderManager.dat");
                }
                catch(Exception ex){

                    try{

                        Storage.restoreBackup("orderManager.dat");
                    }
                    catch(Exception ex2){

                        Log.e(ex2);
                    }

                    // The failure report dereferences store, so store must be set before any save
                    // can fail.
                    Manager.sendExceptionEmail(store.getExtendedName() + ": OrderManagerSaver FAILED: " +
                            (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), "", ex);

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

    private int getPosStoreNotOpenException(Exception exception){

        // Returns the index of the first space after the class name, or -1 when the message is
        // null, lacks the name, or has no space after it. Example: "x:
        // com.selnoto.StoreNotOpenException: closed" gives the index of the space after the colon.
        int posException = exception.getMessage() == null ? -1 : exception.getMessage().indexOf(storeNotOpenExceptionClassName);

        if(posException != -1){

            posException = exception.getMessage().indexOf(" ", posException + storeNotOpenExceptionClassName.length());
        }
        
        return posException;
    }

    private int getPosOrderInUseException(Exception exception){

        // e.g. "internal server error: ...: com.selnoto.OrderInUseException: Order <id> is being offline used by <terminal> (<id>)"
        int posException = exception.getMessage() == null ? -1 : exception.getMessage().indexOf(orderInUseExceptionClassName);

        if(posException != -1){

            posException = exception.getMessage().indexOf(" ", posException + orderInUseExceptionClassName.length());
        }

        return posException;
    }

    private void releaseIfNeeded(CustomerOrder order){
        
        // This blocks until the lock is held, unlike the timed tries in the process methods.
        orderSafe.lockWriteLock(order.getRemoteId());            
        
        try{
            
            boolean delete = false;
        
            synchronized(collectionsLock){
                
                // The order is removed only if it is neither listed in orders nor pending as
                // updated. The check runs under collectionsLock so both lookups see one state.
                delete = !orders.contains(order) && !isUpdated(order);
            }
            
            if(delete){
                
                removeOrder(order);
            }
        }
        finally{
            
            orderSafe.unlockWriteLock(order.getRemoteId());            
        }
    }
    
    private void getOrdersFromStorage(){
        
        Log.p("************ getOrdersFromStorage ************");
        
        FileSystemStorage fs = FileSystemStorage.getInstance();
        
        boolean summaryRequired = false;
        
        lock.lock();
        
        try{
            
            String[] results = fs.listFiles(Storage.getPath(ordersPathPrefix));
            
            if(results != null){
                
                for(String result : results){
                    
                    int pos = result.indexOf("order_");
                    
                    if(pos != -1){
                        
                        CustomerOrder order = null;
                        
                        try{
                            
                            order = (CustomerOrder)Storage.restoreObject(CustomerOrder.class, ordersPathPrefix + result, false);
                            
                            // Only orders of the store's current batch, or new future orders, are
                            // loaded. Any other file is logged and deleted, and its order is
                            // released.
                            if(order.getBatchId() == this.store.getBatchId() || (order.isFutureOrder() && order.isNew())){
                                
                                addListeners(order);
                                
                                addOrder(order, false, false, false, false);
                                
                                // Progress is logged every 100 loaded orders.
                                if(size() % 100 == 0){
                                    
                                    Log.p("************ OrderManager size: " + Manager.getOrderManager().size());
                                }
                            }
                            else{

                                String message = "OrderManager.getOrdersFromStorage() wrong batchID (order batchID: " + order.getBatchId() + ", store batchID: " + this.store.getBatchId() + ")";
                                
                                try{

                                    ByteArrayOutputStream  baos = new ByteArrayOutputStream();

                                    ResourceBundle rb = Selnoto.getResourceBundle();

                                    order.print(rb, this.store, this, new PrintStream(baos), "US", false, true);

                                    Log.p("***** " + message + " *****");

                                    order.log(Selnoto.getResourceBundle(), this.store, this, "US", false, true);

                                    Storage.deleteObject(ordersPathPrefix + result);
                                }
                                catch(Exception e2){

                                    Log.e(e2);
                                }
                                finally{

                                    order.release();
                                }
                            }                            
                        }
                        catch(Exception ex){
                            Log.p("Failed Loading: " + result);
                            
                            // A file that cannot be restored is deleted so it is not retried on
                            // every start.
                            fs.delete(fs.getAppHomePath() + result);
                        }
                        
                        // This is set for every order file seen, including ones that failed to
                        // load, so the synchronize event fires whenever such files existed.
                        summaryRequired = true;
                    }
                }
                
                Log.p("************ OrderManager size: " + Manager.getOrderManager().size());

                fireChange((CustomerOrder)null, false);
                
                if(summaryRequired){
                    
                    fireSynchronizeAllEvent();
                }
            }
        }
        catch(Exception ex){
            
            Log.e(ex);
        }
        finally{
            
            lock.unlock();
        }
        
        // This is set even if listing or loading threw, so it means the attempt finished, not that
        // it succeeded.
        retrievedOrdersFromStorage = true;
        
        Log.p("************ getOrdersFromStorage done ************");
    }
    
    public boolean retrievedOrdersFromStorage(){
        
        return retrievedOrdersFromStorage;
    }
    
    protected void addListeners(CustomerOrder order){

        // The manager hears deletes and writes of the order itself.
        order.getSerializer(Factory.getInstance()).addDeleteListener(this);

        order.getSerializer(Factory.getInstance()).addWriteListener(this);

        // Each selection, discount and payment reports deletes to its order and to the manager,
        // and writes to the manager only.
        for(com.selnoto.MainSelection sel : order.getSelections()){

            sel.getSerializer(Factory.getInstance()).addDeleteListener(order);

            sel.getSerializer(Factory.getInstance()).addDeleteListener(this);

            sel.getSerializer(Factory.getInstance()).addWriteListener(this);
        }

        for(com.selnoto.CustomerOrderDiscount disc : order.getDiscounts()){

            disc.getSerializer(Factory.getInstance()).addDeleteListener(order);

            disc.getSerializer(Factory.getInstance()).addDeleteListener(this);

            disc.getSerializer(Factory.getInstance()).addWriteListener(this);
        }

        for(com.selnoto.Payment payment : order.getPayments()){

            payment.getSerializer(Factory.getInstance()).addDeleteListener(order);

            payment.getSerializer(Factory.getInstance()).addDeleteListener(this);

            payment.getSerializer(Factory.getInstance()).addWriteListener(this);
        }  
    }
}
