/*
 * Prices a selection by elapsed time in fixed intervals. The interval length is kept in refId.
 * Once finalized, the elapsed time is kept in the reference number, which locks the price and is
 * shown in the name.
 */
package com.selnoto;

import com.selnoto.util.DateUtils;

public class TimeBasedSelection extends MainSelection {
    
    public TimeBasedSelection(CustomerOrder order) {
        super(order);
    }

    @Override
    public String getNameIncludingMultiplierAndPrefix() {
        // Once finalized, the stored elapsed value is formatted and shown in brackets. The second
        // flag passed in is true when the interval is not a multiple of 60.
        return super.getNameIncludingMultiplierAndPrefix() +
            (isFinalized() ? " (" + DateUtils.formatElapsed(Long.parseLong(getReferenceNumber()), getInterval() % 60 != 0, false) + ")" : "");
    }

    /**
     * Stores the interval in refId. The parameter name does not change what is stored.
     */
    public void setInterval(long price) {
        setRefId(price);
    }

    public long getInterval() {
        return getRefId();
    }

    public synchronized boolean isFinalized() {
        return referenceNumber != null && referenceNumber.length() > 0;
    }
    
    /**
     * Runs once, because storing the elapsed value makes isFinalized true. getPrice is the price
     * per interval and is replaced by the total. A zero interval makes the division throw
     * ArithmeticException.
     */
    public void finalize(boolean prorate) {
        synchronized(this) {
            if(!isFinalized()) {
                long elapsed = getLocalCreatedElapsed();
                long interval = getInterval() * 1000;
                long fraction = elapsed % interval;
                if(prorate) {
                    // Example: price 300, interval 60 (60000), elapsed 150000 gives 2 full
                    // intervals at 600, plus 30000/60000 × 300 = 150, for a total of 750.
                    long total = (elapsed/interval) * getPrice() + (fraction == 0 ? 0 : Math.round(((double)fraction/(double)interval) * getPrice()));
                    setPrice(total);
                    setPriceCash(total);
                    setPriceCredit(null);
                } else {
                    // Always adds one interval. With the same numbers it charges (2+1) × 300 =
                    // 900, and an exact 120000 also gives 900.
                    setPrice(((elapsed/interval) + 1) * getPrice());
                    setPriceCash(getPrice());
                    setPriceCredit(null);
                }                
                setReferenceNumber(Long.toString(elapsed));
            }
        }
    }
}
