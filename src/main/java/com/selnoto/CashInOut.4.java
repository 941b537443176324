package com.selnoto;
import com.selnoto.db.SerializableAdapter;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

public class CashInOut extends SerializableAdapter {
    protected Store store = null;
    protected User user = null;
    protected CashDrawer cashDrawer = null;
    protected TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = new TreeMap<>();
    protected Hashtable<String, String> paymentsSubTotal = new Hashtable<>();
    protected Hashtable<String, String> paymentsGratuityAndTip = new Hashtable<>();
    /**
     * The discount rates are divided by 10000 when applied, so 250 takes 2.5% of gratuity plus
     * tip.
     */
    protected long creditCardDiscountRate = 0L;
    protected long onlineCreditCardDiscountRate = 0L;
    protected long debitCardDiscountRate = 0L;

    /**
     * Recalculate from payments
     */
    protected CalculatedCashInOutTotals calculateTotals(OrderManager om, Hashtable<String, Payment> payments) {
        // Each call builds new totals from the payment maps, so nothing from an earlier call
        // carries over and this object's fields are left unchanged.
        CalculatedCashInOutTotals totals = new CalculatedCashInOutTotals();
        CashInOutTotals cashInOutTotals = totals.cashInOutTotals;

        // Boolean.parseBoolean returns true only for "true" in any case, so a missing or other
        // value leaves delivery charges uncounted.
        boolean auditedStore = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));

        // This loop covers only keys in paymentsSubTotal. Payments that can't be found or are void
        // add nothing.
        for (String key : paymentsSubTotal.keySet()) {
            Payment payment = getPayment(om, payments, paymentsSubTotal, key);
            if (payment == null || payment.isVoid()) {
                continue;
            }
            // order type -9 reverses the sign of the amounts
            int multiplier = 1;
            if (payment.getOrder().getType() == -9) {
                multiplier = -1;
            }
            // payment type 1 is cash
            if (payment.getType() == 1) {
                if (payment.getForeignCurrencyCode() == null) {
                    cashInOutTotals.setCashSubTotal(cashInOutTotals.getCashSubTotal() + multiplier * payment.getSubTotal());
                    // The calculated cash out includes gratuity and tip as well as subtotal, while
                    // the cash subtotal takes only the subtotal.
                    cashInOutTotals.setCalculatedCashOutAmount(cashInOutTotals.getCalculatedCashOutAmount() + multiplier * (payment.getSubTotal() + payment.getGratuity() + payment.getTip()));
                } else {
                    // Foreign cash is kept apart per currency code, and a bucket is made the first
                    // time a code appears. Both tendered and cash out take the foreign amount
                    // tendered, not subtotal, gratuity or tip.
                    ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals = totals.foreignCurrencyTotals.get(payment.getForeignCurrencyCode());
                    if (foreignCurrencyCashOutTotals == null) {
                        foreignCurrencyCashOutTotals = new ForeignCurrencyCashOutTotals();
                        totals.foreignCurrencyTotals.put(payment.getForeignCurrencyCode(), foreignCurrencyCashOutTotals);
                    }
                    foreignCurrencyCashOutTotals.setCashTendered(foreignCurrencyCashOutTotals.getCashTendered() + multiplier * (payment.getForeignCurrencyTendered()));
                    foreignCurrencyCashOutTotals.setCalculatedCashOutAmount(foreignCurrencyCashOutTotals.getCalculatedCashOutAmount() + multiplier * (payment.getForeignCurrencyTendered()));
                    // The change is subtracted from the local cash totals without the multiplier
                    // and is skipped for order type -9. That local cash goes back to the customer
                    // even though the payment itself was foreign cash.
                    if (payment.getChange() != 0 && payment.getOrder().getType() != -9) {
                        cashInOutTotals.setCashSubTotal(cashInOutTotals.getCashSubTotal() - payment.getChange());
                        cashInOutTotals.setCalculatedCashOutAmount(cashInOutTotals.getCalculatedCashOutAmount() - payment.getChange());
                    }
                }
            } else if (payment.getChange() != 0 && payment.getOrder().getType() != -9) {
                cashInOutTotals.setCashSubTotal(cashInOutTotals.getCashSubTotal() - payment.getChange());
                cashInOutTotals.setCalculatedCashOutAmount(cashInOutTotals.getCalculatedCashOutAmount() - payment.getChange());
            }
            // Delivery charges are gathered only when no cash drawer is set and the flag is on.
            // The payment must pass the eligibility check, have a nonzero delivery charge, and
            // belong to an order owned by this user. The charge is added without the multiplier.
            if(cashDrawer == null && auditedStore) {
                if(isEligibleForOrderAndSeatCount(payment) && payment.getOrder().getDeliveryCharge(false) != 0 && payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user)) {
                    cashInOutTotals.setDeliveryCharges(cashInOutTotals.getDeliveryCharges()+payment.getOrder().getDeliveryCharge(false));
                }
            }               
        }
        // This loop covers only keys in paymentsGratuityAndTip. Non-cash subtotals are counted
        // here, not in the first loop.
        for (String key : paymentsGratuityAndTip.keySet()) {
            Payment payment = getPayment(om, payments, paymentsGratuityAndTip, key);
            if (payment == null || payment.isVoid()) {
                continue;
            }
            int multiplier = 1;
            if (payment.getOrder().getType() == -9) {
                multiplier = -1;
            }
            // Gratuity tax is summed for every payment in this map, whether cash or not.
            long grossGratuityTaxAmount = getGratuityTaxAmount(payment);
            cashInOutTotals.setGratuityTaxAmount(cashInOutTotals.getGratuityTaxAmount() + multiplier * grossGratuityTaxAmount);
            if (payment.getType() == 1) {
                // Cash gratuity and tip go to separate totals depending on whether the payment has
                // a cash drawer.
                if (payment.getCashDrawer() == null) {
                    cashInOutTotals.setCashGratuity(cashInOutTotals.getCashGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setCashTip(cashInOutTotals.getCashTip() + multiplier * payment.getTip());
                } else {
                    cashInOutTotals.setCashGratuityInCashDrawer(cashInOutTotals.getCashGratuityInCashDrawer() + multiplier * payment.getGratuity());
                    cashInOutTotals.setCashTipInCashDrawer(cashInOutTotals.getCashTipInCashDrawer() + multiplier * payment.getTip());
                }
            } else {
                // Every non-cash payment adds to the overall non-cash totals before the switch
                // adds it to its own type. So the non-cash totals always equal the sum of the
                // per-type totals, including the default bucket.
                cashInOutTotals.setNonCashSubTotal(cashInOutTotals.getNonCashSubTotal() + multiplier * payment.getSubTotal());
                cashInOutTotals.setNonCashSurcharge(cashInOutTotals.getNonCashSurcharge() + multiplier * payment.getSurcharge());
                cashInOutTotals.setNonCashGratuity(cashInOutTotals.getNonCashGratuity() + multiplier * payment.getGratuity());
                cashInOutTotals.setNonCashTip(cashInOutTotals.getNonCashTip() + multiplier * payment.getTip());
                switch (payment.getType()) {
                // Only credit, external credit and online credit add surcharge and the card
                // discount. Debit and external debit add a discount but no surcharge.
                case 2: // credit
                    cashInOutTotals.setCreditSubTotal(cashInOutTotals.getCreditSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setCreditSurcharge(cashInOutTotals.getCreditSurcharge() + multiplier * payment.getSurcharge());
                    cashInOutTotals.setCreditGratuity(cashInOutTotals.getCreditGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setCreditTip(cashInOutTotals.getCreditTip() + multiplier * payment.getTip());
                    // The discount is worked out per payment on gratuity plus tip, rounded, then
                    // signed. With gratuity 600, tip 400 and rate 250: round(1000 * 250 / 10000d)
                    // = 25. The same rounded amount also goes into the non-cash discount total.
                    // Because each payment is rounded on its own, the total is a sum of rounded
                    // values.
                    cashInOutTotals.setCreditDiscountAmount(cashInOutTotals.getCreditDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * creditCardDiscountRate / 10000d));
                    cashInOutTotals.setNonCashDiscountAmount(cashInOutTotals.getNonCashDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * creditCardDiscountRate / 10000d));
                    break;
                case 3: // debit
                    cashInOutTotals.setDebitSubTotal(cashInOutTotals.getDebitSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setDebitGratuity(cashInOutTotals.getDebitGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setDebitTip(cashInOutTotals.getDebitTip() + multiplier * payment.getTip());
                    cashInOutTotals.setDebitDiscountAmount(cashInOutTotals.getDebitDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000d));
                    cashInOutTotals.setNonCashDiscountAmount(cashInOutTotals.getNonCashDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000d));
                    break;
                case 4: // gift
                    cashInOutTotals.setGiftSubTotal(cashInOutTotals.getGiftSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setGiftGratuity(cashInOutTotals.getGiftGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setGiftTip(cashInOutTotals.getGiftTip() + multiplier * payment.getTip());
                    break;
                case 5: // coupon
                    cashInOutTotals.setCouponSubTotal(cashInOutTotals.getCouponSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setCouponGratuity(cashInOutTotals.getCouponGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setCouponTip(cashInOutTotals.getCouponTip() + multiplier * payment.getTip());
                    break;
                case 6: // check
                    cashInOutTotals.setCheckSubTotal(cashInOutTotals.getCheckSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setCheckGratuity(cashInOutTotals.getCheckGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setCheckTip(cashInOutTotals.getCheckTip() + multiplier * payment.getTip());
                    break;
                case 7: // bill
                    cashInOutTotals.setBillSubTotal(cashInOutTotals.getBillSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setBillGratuity(cashInOutTotals.getBillGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setBillTip(cashInOutTotals.getBillTip() + multiplier * payment.getTip());
                    break;
                case 8: // external credit
                    cashInOutTotals.setExtCreditSubTotal(cashInOutTotals.getExtCreditSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setExtCreditSurcharge(cashInOutTotals.getExtCreditSurcharge() + multiplier * payment.getSurcharge());
                    cashInOutTotals.setExtCreditGratuity(cashInOutTotals.getExtCreditGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setExtCreditTip(cashInOutTotals.getExtCreditTip() + multiplier * payment.getTip());
                    // External credit uses the same rate as in-house credit.
                    cashInOutTotals.setExtCreditDiscountAmount(cashInOutTotals.getExtCreditDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * creditCardDiscountRate / 10000d));
                    cashInOutTotals.setNonCashDiscountAmount(cashInOutTotals.getNonCashDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * creditCardDiscountRate / 10000d));
                    break;
                case 9: // external debit
                    cashInOutTotals.setExtDebitSubTotal(cashInOutTotals.getExtDebitSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setExtDebitGratuity(cashInOutTotals.getExtDebitGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setExtDebitTip(cashInOutTotals.getExtDebitTip() + multiplier * payment.getTip());
                    cashInOutTotals.setExtDebitDiscountAmount(cashInOutTotals.getExtDebitDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000d));
                    cashInOutTotals.setNonCashDiscountAmount(cashInOutTotals.getNonCashDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * debitCardDiscountRate / 10000d));
                    break;
                case 11: // external gift
                    cashInOutTotals.setExtGiftSubTotal(cashInOutTotals.getExtGiftSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setExtGiftGratuity(cashInOutTotals.getExtGiftGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setExtGiftTip(cashInOutTotals.getExtGiftTip() + multiplier * payment.getTip());
                    break;
                case 12: // room charge
                    cashInOutTotals.setRoomChargeSubTotal(cashInOutTotals.getRoomChargeSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setRoomChargeGratuity(cashInOutTotals.getRoomChargeGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setRoomChargeTip(cashInOutTotals.getRoomChargeTip() + multiplier * payment.getTip());
                    break;
                case 15: // play card
                    cashInOutTotals.setPlayCardSubTotal(cashInOutTotals.getPlayCardSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setPlayCardGratuity(cashInOutTotals.getPlayCardGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setPlayCardTip(cashInOutTotals.getPlayCardTip() + multiplier * payment.getTip());
                    break;
                case 16: // nosher
                    cashInOutTotals.setNosherSubTotal(cashInOutTotals.getNosherSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setNosherGratuity(cashInOutTotals.getNosherGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setNosherTip(cashInOutTotals.getNosherTip() + multiplier * payment.getTip());
                    break;
                case 14: // online credit
                    cashInOutTotals.setOnlineCreditSubTotal(cashInOutTotals.getOnlineCreditSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setOnlineCreditSurcharge(cashInOutTotals.getOnlineCreditSurcharge() + multiplier * payment.getSurcharge());
                    cashInOutTotals.setOnlineCreditGratuity(cashInOutTotals.getOnlineCreditGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setOnlineCreditTip(cashInOutTotals.getOnlineCreditTip() + multiplier * payment.getTip());
                    // Online credit has its own rate, separate from the other credit rate.
                    cashInOutTotals.setOnlineCreditDiscountAmount(cashInOutTotals.getOnlineCreditDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * onlineCreditCardDiscountRate / 10000d));
                    cashInOutTotals.setNonCashDiscountAmount(cashInOutTotals.getNonCashDiscountAmount() + multiplier * Math.round((payment.getGratuity() + payment.getTip()) * onlineCreditCardDiscountRate / 10000d));
                    break;
                // Any payment type not listed above, such as 10 or 13, falls into the other
                // totals, which have no surcharge or discount.
                default:
                    cashInOutTotals.setOtherSubTotal(cashInOutTotals.getOtherSubTotal() + multiplier * payment.getSubTotal());
                    cashInOutTotals.setOtherGratuity(cashInOutTotals.getOtherGratuity() + multiplier * payment.getGratuity());
                    cashInOutTotals.setOtherTip(cashInOutTotals.getOtherTip() + multiplier * payment.getTip());
                    break;
                }
            }
            
            // A payment keyed in both maps already had its delivery charge counted in the first
            // loop, so it is added here only for keys absent from paymentsSubTotal. This keeps
            // each order's delivery charge from being counted twice.
            if(!paymentsSubTotal.containsKey(key) && cashDrawer == null && auditedStore) {
                if(isEligibleForOrderAndSeatCount(payment) && payment.getOrder().getDeliveryCharge(false) != 0 && payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user)) {
                    cashInOutTotals.setDeliveryCharges(cashInOutTotals.getDeliveryCharges()+payment.getOrder().getDeliveryCharge(false));
                }
            }                          
        }
        return totals;
    }

    /**
     * The overload passes null for both the order manager and the order list.
     */
    public CalculatedCashInOutTotals calculateSelectionCreatorTotals(Date date) {
        return calculateSelectionCreatorTotals(null, null, date);
    }

    /**
     * The overload passes null for the order list.
     */
    public CalculatedCashInOutTotals calculateSelectionCreatorTotals(OrderManager om, Date date ) {
        return calculateSelectionCreatorTotals(om, null, date);
    }

    /**
     * The overload passes null for the order manager.
     */
    public CalculatedCashInOutTotals calculateSelectionCreatorTotals(Vector<CustomerOrder> orders, Date date) {
        return calculateSelectionCreatorTotals(null, orders, date);
    }
}
