package com.selnoto.touchscreen;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;

public class CashInOut extends com.selnoto.CashInOut implements SettableId {    

    protected Date preCashOutDate = null;
    
    protected Boolean newPaymentsExist = null;
    
    protected String newPaymentRemoteId = null;

    protected Boolean hasUnadjustedTips = null;
    
    protected int unadjustedTipsCount = 0;

    @Override
    public void cashOut(int cashOutSelected, long totalInChange, com.selnoto.Terminal terminal, com.selnoto.User u, TreeMap<Long, Integer> heightDeNominationsOfCash) {
        cashOut(cashOutSelected, totalInChange, terminal, u, heightDeNominationsOfCash, null);
    }
    
    @Override
    public void cashOut(int cashOutSelected, long totalInChange, com.selnoto.Terminal terminal, com.selnoto.User u, TreeMap<Long, Integer> heightDeNominationsOfCash, Date now){
        
        // The drawer can only be cashed out after preCashOut or when its cash-out is postponed.
        // Without a passed date, the date captured by preCashOut is used, and it is cleared
        // afterwards.
        if (preCashOutDate != null || isCashDrawerCashOutPostponed()){
            super.cashOut(cashOutSelected, totalInChange, terminal, u, heightDeNominationsOfCash, now == null ? preCashOutDate : now);      
            preCashOutDate = null;
        } else {
            throw new RuntimeException("cashOut was called without calling preCashOut");
        }
    }
    
    /**
     * Cashes out with the given date as cashOutDate. 
     * Used to mark the cashdrawer for recording TimeBasedTipPool calculations.
     * @param terminal the terminal
     * @param u the user
     * @param postponedCashOut date set as cashOutDate 
     */
    public void markCashOutTimeBasedTipPool(com.selnoto.Terminal terminal, com.selnoto.User u, Date postponedCashOut){
        // This goes straight to the parent cash-out, so it skips the preCashOut check and uses the
        // given date.
        super.cashOut(0, 0L, terminal, u, null, postponedCashOut);
        preCashOutDate = null;
    }

    @Override
    public void cashOutForeignCurrency(String currencyCode, int cashOutSelected, long totalInChange, TreeMap<Long, Integer> heightDeNominationsOfCash) throws Exception {
        // Unlike cashOut, this leaves preCashOutDate set, so the main cashOut can still follow
        // afterwards.
        if (preCashOutDate != null || isCashDrawerCashOutPostponed()){
            super.cashOutForeignCurrency(currencyCode, cashOutSelected, totalInChange, heightDeNominationsOfCash);
        } else {
            throw new Exception("cashOut was called without calling preCashOut");
        }
    }

    public void deassignCashDrawer(Terminal terminal, User u) {
        // This also skips the preCashOut check and stamps the current time.
        super.cashOut(0, 0L, terminal, u, null, new Date()); 
        preCashOutDate = null;
    }
    
    class Sales{
        public long gross = 0;
        public long tax = 0;
    }
    
    protected void checkForNewPayments(OrderManager orderManager){
        Hashtable<String, String> payments = getPaymentsHashtable();
        newPaymentsExist = Boolean.FALSE;
        newPaymentRemoteId = null;
        // Each order is read under its own read lock, and the finally block releases it even on
        // the early return.
        for (Enumeration<String> e=payments.keys() ; e.hasMoreElements() ;) {
            String remoteId = e.nextElement();
            String orderId = payments.get(remoteId);
            orderManager.getOrderSafe().lockReadLock(orderId);
            try {
                CustomerOrder order = (CustomerOrder)orderManager.getOrder(orderId);
                Payment payment = (Payment)order.getPayment(remoteId);
                // This stops at the first new payment, so only one remote id is kept.
                if (payment.isNew()) {
                    newPaymentsExist = Boolean.TRUE;
                    newPaymentRemoteId = remoteId;                    
                    return;
                }                                                 
            } finally {
                orderManager.getOrderSafe().unlockReadLock(orderId);                
            }
        } 
    }
    
    public boolean getNewPaymentsExist(){
        return newPaymentsExist;
    }
    
    public String getNewPaymentRemoteId(){
        return newPaymentRemoteId;
    }
    
    protected void checkForUnadjustedTips(OrderManager orderManager){
        Hashtable<String, String> payments = getPaymentsHashtable();
        hasUnadjustedTips = Boolean.FALSE;
        unadjustedTipsCount = 0;
        for (Enumeration<String> e=payments.keys() ; e.hasMoreElements() ;) {
            String remoteId = e.nextElement();
            String orderId = payments.get(remoteId);
            orderManager.getOrderSafe().lockReadLock(orderId);
            try {
                CustomerOrder order = (CustomerOrder)orderManager.getOrder(orderId);
                Payment payment = (Payment)order.getPayment(remoteId);
                // Orders of type -9 are not counted, and every other untipped payment adds one to
                // the count.
                if (order.getType() != -9 && !payment.isTipAdjusted(store)) {
                    hasUnadjustedTips = Boolean.TRUE;
                    unadjustedTipsCount++;
                }                                                 
            } finally {
                orderManager.getOrderSafe().unlockReadLock(orderId);                
            }
        }
    }    
    
    public boolean isWritable(OrderManager orderManager){
        // The check runs again only while new payments are unknown or known to exist. A FALSE
        // result is cached. When cashOutDate is null, newPaymentsExist is never unboxed below.
        if (cashOutDate != null && (newPaymentsExist == null || newPaymentsExist.booleanValue()) ) {
            checkForNewPayments(orderManager);
        } 
        return preCashOutDate == null && (cashOutDate == null || !newPaymentsExist.booleanValue()); 
    }


    public boolean hasUnadjustedTips(OrderManager orderManager) {
        // The scan runs once, and later calls return the cached flag and count.
        if (hasUnadjustedTips == null) {
            checkForUnadjustedTips(orderManager);
        }
        return hasUnadjustedTips;
    }
    
    public int getUnadjustedTipsCount(OrderManager orderManager){
        if (hasUnadjustedTips == null) {
            checkForUnadjustedTips(orderManager);
        }
        return unadjustedTipsCount;
    }

    @Override
    public boolean equals(Object obj){
        // Equality is by identity only.
        return this == obj;
    }
    
}
