/*
 * Wraps a natively resolved manager whose lifecycle and sleep-interval calls are forwarded only
 * where the platform supports it. It also offers static helpers that ask the store's server for a
 * customer by owner id. Other helpers scan the order manager's orders for card, taste or owner
 * orders tied to a card id or owner id. Most lookups can throw ExistingTransactionException when
 * an order they inspect already holds a WineEmotionSelection with the given transaction id.
 * getRestaurantOrder instead reads each order under its remote id's read lock and hands back a
 * clone.
 */
package com.selnoto.touchscreen.wineemotion;

import com.codename1.io.Log;
import com.codename1.io.rest.RequestBuilder;
import com.codename1.io.rest.Rest;
import com.codename1.system.NativeLookup;
import com.codename1.util.regex.StringReader;
import com.selnoto.Selection;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.WineEmotionSelection;
import com.selnoto.util.ObjectSafe;

import java.util.Enumeration;

public class WineEmotionManager {
        
    /**
     * Resolved once when the class loads and shared by every instance. Each instance method checks
     * isSupported first, so without a native implementation the calls do nothing.
     */
    private static final com.selnoto.touchscreen.wineemotion.manager.WineEmotionManager manager = NativeLookup.create(com.selnoto.touchscreen.wineemotion.manager.WineEmotionManager.class);
    

    public void start(final String setupLog) {
        if (manager.isSupported()) {
            manager.start(setupLog);
        }
    }

    public void shutdown() {
        if (manager.isSupported()) {
            manager.shutdown();
        }
    }

    public void suspend() {
        if (manager.isSupported()) {
            manager.suspend();
        }
    }    
    
    public void resume() {
        if (manager.isSupported()) {
            manager.resume();
        }
    }    
    
    /**
     * Without native support this and the other state queries report false, and getSleepInterval
     * reports 0.
     */
    public boolean isSleeping() {
        if (manager.isSupported()) {
            return manager.isSleeping();
        }
        return false;
    }    
    
    public boolean isRunning() {
        if (manager.isSupported()) {
            return manager.isRunning();
        }
        return false;
    }    
    
    public boolean isSuspended() {
        if (manager.isSupported()) {
            return manager.isSuspended();
        }
        return false;
    }    

    public void setSleepInterval(long value) {
        if (manager.isSupported()) {
            manager.setSleepInterval(value);
        }
    }
    
    public long getSleepInterval() {
        if (manager.isSupported()) {
            return manager.getSleepInterval();
        }
        return 0;
    } 

    /**
     * Values stored under TAG_TRANSACTION_TYPE in an order's description. The lookups compare
     * against them to tell card orders from taste orders.
     */
    public static final String CARD_TRANSACTION = "Card";
    public static final String TASTE_TRANSACTION = "Taste";


    /**
     * Keys into an order's description values. Only TAG_CARD_ID and TAG_TRANSACTION_TYPE are read
     * by the lookups here.
     */
    public static final String TAG_CARD_ID = "cardId";
    public static final String TAG_TRANSACTION_TYPE = "transType";
    public static final String TAG_CARD_TYPE = "cardType";

    
    /**
     * Requests the customer from the store's server under a path keyed by the owner id,
     * authenticating with the store id and this device's UDID. Returns null when the status is not
     * a success. It also returns null when parsing or mapping the JSON fails, and then the error
     * is only logged.
     */
    public static com.selnoto.touchscreen.Customer retrieveCustomerByWineEmotionOwnerId(com.selnoto.touchscreen.Store store, String ownerId) throws Exception {
        int connect = Configuration.getSocketConnectTimeout();
        int read = Configuration.getSocketReadTimeout();
        RequestBuilder request = Rest.get(RestClient.getServerUrl(store) + "/customer/WINE_EMOTION_OWNER_ID/" + ownerId).
                timeout(connect).
                readTimeout(read).
                basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent();
        // The same connect and read timeouts are given to both the request builder and the fetch.
        FetchResult result = FetchResult.fetchAsString(request, connect, read);
        if (result.getStatus().isSuccess()) {
            try { 
                return new MappingFactoryAdapter(store, store, store).create(com.selnoto.touchscreen.Customer.class, ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())));
            } catch (Exception ex) { 
                Log.e(ex);
            }
        } 
        return null;
    }    
    /**
     * The message names the remote id of the order that already holds the transaction.
     */
    public static class ExistingTransactionException extends Exception {
        public ExistingTransactionException(final String message) {
            super(message);
        }
    }
    
    /**
     * Always runs the existing-transaction check.
     */
    public static CustomerOrder getCardTransactionOrder(final String cardId, long transactionId, boolean ignore) 
            throws ExistingTransactionException {
        return getCardTransactionOrder(cardId, transactionId, ignore, true);
    }
    
    /**
     * Scans every order and returns the last match, not the first. With ignore true only open Card
     * orders of TYPE_REFUND match; with ignore false only open non-refund Card orders match. The
     * duplicate check runs on every order carrying this card id before the type filter, so a
     * closed or taste order holding the transaction still throws.
     */
    public static CustomerOrder getCardTransactionOrder(final String cardId, long transactionId, boolean ignore, boolean checkForExisting) 
            throws ExistingTransactionException {
        Enumeration orders = Manager.getOrderManager().getOrders();
        CustomerOrder ret = null;
        while (orders.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)orders.nextElement();
            String id = order.getDescriptionValue(TAG_CARD_ID);
            if (id != null && id.equals(cardId)) {
                if (checkForExisting) {
                    checkForExistingTransaction(order, transactionId);
                }
                // Example: an open Card order of TYPE_REFUND is skipped when ignore is false and
                // returned when ignore is true.
                if (order.getDescriptionValue(TAG_TRANSACTION_TYPE).equals(CARD_TRANSACTION) && !order.isClosed() &&
                        ((ignore && order.getType() == CustomerOrder.TYPE_REFUND) || (!ignore && order.getType() != CustomerOrder.TYPE_REFUND))) {
                    ret = order;
                }
            }
        }
        return ret;        
    }
    
    /**
     * With allowDuplicates true, the transaction id is checked against every order whatever its
     * card. With false, only orders for this card are checked. The last matching Taste order wins,
     * and closed ones count only when includeClosed is true.
     */
    public static CustomerOrder getTasteTransactionOrder(final String cardId, boolean includeClosed, boolean allowDuplicates, long transactionId)
            throws ExistingTransactionException {
        Enumeration orders = Manager.getOrderManager().getOrders();
        CustomerOrder ret = null;
        while (orders.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)orders.nextElement();
            String id = order.getDescriptionValue(TAG_CARD_ID);
            if (allowDuplicates) {
                checkForExistingTransaction(order, transactionId);
            }
            if (id != null && id.equals(cardId)) {
                if (!allowDuplicates) {
                    checkForExistingTransaction(order, transactionId);
                }
                if (order.getDescriptionValue(TAG_TRANSACTION_TYPE).equals(TASTE_TRANSACTION) && (includeClosed || !order.isClosed())) {
                    ret = order;
                }
            }
        }
        return ret;        
    }
    /**
     * Only open, non-future orders are considered. The owner id comes from the customer's
     * WINE_EMOTION_OWNER_ID param, and orders without a customer never match. The duplicate check
     * splits on allowDuplicates as in the taste lookup. The last matching order is returned
     * whatever its transaction type.
     */
    public static CustomerOrder getTasteTransactionOrderByOwnerId(final String ownerId, boolean allowDuplicates, long transactionId)
            throws ExistingTransactionException {
        Enumeration orders = Manager.getOrderManager().getOrders();
        CustomerOrder ret = null;
        while (orders.hasMoreElements()) {
            CustomerOrder order = (CustomerOrder)orders.nextElement();
            if (!order.isClosed() && !order.isFutureOrder()) {
                String id = order.getCustomer() == null ? null : order.getCustomer().getParam("WINE_EMOTION_OWNER_ID");
                if (allowDuplicates) {
                    checkForExistingTransaction(order, transactionId);
                }
                if (id != null && id.equals(ownerId)) {
                    if (!allowDuplicates) {
                        checkForExistingTransaction(order, transactionId);
                    }
                    ret = order;
                }
            }
        }
        return ret;        
    }
    
    /**
     * Takes each remote id from the enumeration, locks it for reading, and fetches the order again
     * by that id. A null result is skipped through continue, which still runs finally and releases
     * the lock. Returns a clone of the first Taste order for the card, or null if there is none.
     */
    public static CustomerOrder getRestaurantOrder(final String cardId) {
        ObjectSafe safe = Manager.getOrderManager().getOrderSafe();
        Enumeration e = Manager.getOrderManager().getOrders();
        while (e.hasMoreElements()) {
            String remoteId = ((CustomerOrder)e.nextElement()).getRemoteId();
            safe.lockReadLock(remoteId);
            try { 
                CustomerOrder ret = null;
                CustomerOrder order = (CustomerOrder)Manager.getOrderManager().getOrder(remoteId);
                if (order == null) {
                    continue;
                }
                String id = order.getDescriptionValue(TAG_CARD_ID);
                if (id != null && id.equals(cardId) && order.getDescriptionValue(TAG_TRANSACTION_TYPE).equals(TASTE_TRANSACTION)) {
                    // The clone is made while the read lock is held; returning then runs finally,
                    // which releases it.
                    ret = Manager.getOrderManager().cloneOrder(order);
                    return ret;
                }
            } finally { 
                safe.unlockReadLock(remoteId); 
            }
        }
        return null;
    }      
    
    /**
     * Only WineEmotionSelection entries are compared, so other selections with the same ref id
     * never cause a throw.
     */
    private static void checkForExistingTransaction(CustomerOrder order, long transactionId) throws ExistingTransactionException {
        for (Selection selection : order.getSelections()) {
            if (selection instanceof WineEmotionSelection) {
                if (selection.getRefId() == transactionId) {
                    throw new ExistingTransactionException("Order RemoteId: " + order.getRemoteId());
                }
            }
        }
    }
    
}
