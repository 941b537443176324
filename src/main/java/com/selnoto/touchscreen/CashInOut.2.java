package com.selnoto.touchscreen;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeMap;

public class CashInOut extends com.selnoto.CashInOut implements SettableId{
    /**
     * Date used for the tip pool report while cashOutDate is still null.
     */
    protected Date preCashOutDate = null;

    /**
     * Builds the cash out report as text lines width columns wide; pageWidth only chooses between
     * the narrow and wide banners. The store's cash-in-out lock is held for the whole build, so no
     * other holder of that lock can change cash in/outs while totals are recalculated and printed.
     */
    public ArrayList<String> getReport(OrderManager oMgr, boolean showSales, int width, int pageWidth) {
        ArrayList<String> ret;
        synchronized (store.getCashInOutLock()) {
            ResourceBundle resourceBundle = Selnoto.getResourceBundle();
            ret = new ArrayList<String>();
            Hashtable<String, String> paymentsHashtable = getPaymentsHashtable();
            CalculatedCashInOutTotals calculatedTotals;
            // With selection creator attribution nothing is counted before cash out. After it,
            // totals are recalculated up to cashOutDate.
            if (gratuityAndTipBySelectionCreator) {
                if (cashOutDate == null) {
                    calculatedTotals = ZERO_CALCULATED_TOTALS;
                } else {
                    calculatedTotals = calculateSelectionCreatorTotals(oMgr, cashOutDate);
                }
            } else {
                calculatedTotals = calculateTotals(oMgr);
            }
            
            CashInOutTotals totals = calculatedTotals.cashInOutTotals;
            TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = calculatedTotals.foreignCurrencyTotals;
            // Difference between the recalculated totals and the totals stored at cash out
            CashInOutTotals diff = totals.minus(gratuityAndTipBySelectionCreator ? selectionCreatorTotals : this.totals);

            // Recalculated totals can only differ from the stored ones after a cash out. Foreign
            // currency totals that differ from the stored ones set the flag even before cash out.
            boolean hasModifiedPayments = ((cashOutDate != null && (gratuityAndTipBySelectionCreator ? (!selectionCreatorTotals.equals(totals)) : (!this.totals.equals(totals)))) || !foreignCurrencyTotals.equals(this.foreignCurrencyTotals));
            // Boolean.parseBoolean gives false for a missing parameter or any value other than
            // "true", ignoring case.
            boolean payOutNonCashTips = Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS"));
            boolean payOutDeliveryCharges = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));
            if (tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {
                // Before cash out the pool contributes zero.
                CalculatedCashInOutTotals calculatedTipPoolTotals = (cashOutDate == null) ? ZERO_CALCULATED_TOTALS : calculateTipPoolTotals(oMgr, cashOutDate);
                CashInOutTotals tipPoolTotals = calculatedTipPoolTotals.cashInOutTotals;
                // Sales come from the user's own totals and tips and gratuities come from the
                // pool. Tips are zeroed here and sub totals and surcharges are zeroed in the pool
                // totals, then the two are added. Both resets must happen before the sum, or those
                // amounts would be counted twice.
                CashInOutTotals.resetTipAndGratuity(totals);
                CashInOutTotals.resetSubTotalsAndSurcharges(tipPoolTotals);
                totals = totals.plus(tipPoolTotals);
                // The merged totals changed, so the diff from above is stale and is taken again
                // against the same stored totals.
                diff = totals.minus(gratuityAndTipBySelectionCreator ? selectionCreatorTotals : this.totals);
                // This replaces the earlier flag without the foreign currency comparison. With a
                // tip pool, a foreign currency change alone does not mark payments as modified.
                hasModifiedPayments = (cashOutDate != null && (gratuityAndTipBySelectionCreator ? (!selectionCreatorTotals.equals(totals)) : (!this.totals.equals(totals))));
            }
            
            ret.add("--- CASH OUT REPORT ---");
            ret.add("");
            if (cashOutDate != null) {
                ret.add(Formatter.formatDate(cashOutDate));
            }
            ret.add("");
            ret.add(user.getName());
            if (cashDrawer != null) {
                ret.add(resourceBundle.getString("CASH_DRAWER") + ": " + cashDrawer.getName());
            }
            if (cashOutTerminal != null) {
                ret.add(resourceBundle.getString("TERMINAL") + ": " + cashOutTerminal.getName());
            }
            if (tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {
                ret.add(resourceBundle.getString("TIP_POOL") + ": " + getTipPoolName());
            }
            ret.add("");
            
            if (hasModifiedPayments) {
                // Pages narrower than 45 get the 30-column banner. Wider pages get the 45-column
                // one.
                if (pageWidth < 45) {
                    ret.add("******************************");
                    ret.add("*** PAYMENTS WERE MODIFIED ***");
                    ret.add("***     AFTER CASH OUT     ***");
                    ret.add("******************************");
                } else {
                    ret.add("*********************************************");
                    ret.add("*** PAYMENTS WERE MODIFIED AFTER CASH OUT ***");
                    ret.add("*********************************************");                    
                }
                ret.add("");
            }
            if (hasAdjustments()) {
                if (pageWidth < 45) {
                    ret.add("******************************");
                    ret.add("**** CASH OUT CONTAINS    ****");
                    ret.add("**** ADJUSTMENT(S) OF     ****");
                    ret.add("**** PAYMENTS FROM        ****");
                    ret.add("**** PREVIOUS CASH OUT(S) ****");
                    ret.add("******************************");
                } else {
                    ret.add("*********************************************");
                    ret.add("**** CASH OUT CONTAINS ADJUSTMENT(S) OF *****");
                    ret.add("**** PAYMENTS FROM PREVIOUS CASH OUT(S) *****");
                    ret.add("*********************************************");                    
                }
                ret.add("");
            }
            if (paymentsHashtable.size() > 0 || gratuityAndTipBySelectionCreator) {
                ret.add(Formatter.rpad("", '=', width));
                ret.add("");
                getReport(oMgr, paymentsHashtable, ret, showSales, Boolean.parseBoolean(store.getParam("CASH_OUT_USER_SHOW_SALES")), width, pageWidth);
            }
            // Because && binds tighter than ||, this section prints whenever
            // gratuityAndTipBySelectionCreator is set, whatever
            // CASH_OUT_USER_SHOW_NON_CASH_PAYMENT_SUMMARY says. The parameter only decides it when
            // there are payments.
            if (Boolean.parseBoolean(store.getParam("CASH_OUT_USER_SHOW_NON_CASH_PAYMENT_SUMMARY")) &&
                    paymentsHashtable.size() > 0 || gratuityAndTipBySelectionCreator) {
                ret.add(Formatter.rpad("", '=', width));
                ret.add("");
                getPaymentTotalsReport(oMgr, paymentsHashtable, ret, width, pageWidth);
            }
            // Before cash out the tip pool report is cut at preCashOutDate instead.
            getTipPoolReport(oMgr, cashOutDate == null ? preCashOutDate : cashOutDate, ret, width, pageWidth);
            
            ret.add(Formatter.rpad("", '=', width));
            ret.add("");
            ret.add("CASH OUT TOTALS:");
            ret.add("");
            ret.add(Formatter.rpad("", '-', width));
            ret.add("CASH:");

            // Row layout is a 16-character label, then an optional change since cash out padded to
            // 12, then the stored amount right-aligned in the rest of width. With width 40 the
            // amount gets 24 columns, or 12 when a change is shown. The bracket holds recalculated
            // minus stored, with "+" added for increases.
            String subTotal = "Sub Total:      ";
            if (hasModifiedPayments && diff.getCashSubTotal() != 0) {
                subTotal += Formatter.lpad((diff.getCashSubTotal() > 0 ? "(+" : "(")
                        + Formatter.formatAmount(diff.getCashSubTotal()) + ")", ' ', 12);
            }
            ret.add(subTotal + Formatter.lpad(Formatter.formatAmount(getCashSubTotal()), ' ', width - subTotal.length()));

            String gratuity = "Gratuity:       ";
            if (hasModifiedPayments && diff.getCashGratuity() != 0) {
                gratuity += Formatter.lpad((diff.getCashGratuity() > 0 ? "(+" : "(")
                        + Formatter.formatAmount(diff.getCashGratuity()) + ")", ' ', 12);
            }
            ret.add(gratuity + Formatter.lpad(Formatter.formatAmount(getCashGratuity()), ' ', width - gratuity.length()));
            // The drawer rows appear only when they hold an amount or changed since cash out.
            if (getCashGratuityInCashDrawer() != 0 || hasModifiedPayments && diff.getCashGratuityInCashDrawer() != 0) {
                ret.add(Formatter.rpad("Gratuity In     ", ' ', width));
                String CashDrawerGratuity = "Cash Drawer:    ";
                if (hasModifiedPayments && diff.getCashGratuityInCashDrawer() != 0) {
                    CashDrawerGratuity += Formatter.lpad((diff.getCashGratuityInCashDrawer() > 0 ? "(+" : "(")
                            + Formatter.formatAmount(diff.getCashGratuityInCashDrawer()) + ")", ' ', 12);
                }
                ret.add(CashDrawerGratuity + Formatter.lpad(Formatter.formatAmount(getCashGratuityInCashDrawer()), ' ', width - CashDrawerGratuity.length()));
            }
                
            String tip = "Tip:            ";
            if (hasModifiedPayments && diff.getCashTip() != 0) {
                tip += Formatter.lpad((diff.getCashTip() > 0 ? "(+" : "(")
                        + Formatter.formatAmount(diff.getCashTip()) + ")", ' ', 12);
            }
            ret.add(tip + Formatter.lpad(Formatter.formatAmount(getCashTip()), ' ', width - tip.length()));
            if (getCashTipInCashDrawer() != 0 || hasModifiedPayments && diff.getCashTipInCashDrawer() != 0) {
                ret.add(Formatter.rpad("Tip In          ", ' ', width));
                String CashDrawerTip = "Cash Drawer:    ";
                if (hasModifiedPayments && diff.getCashTipInCashDrawer() != 0) {
                    CashDrawerTip += Formatter.lpad((diff.getCashTipInCashDrawer() > 0 ? "(+" : "(")
                            + Formatter.formatAmount(diff.getCashTipInCashDrawer()) + ")", ' ', 12);
                }
                ret.add(CashDrawerTip + Formatter.lpad(Formatter.formatAmount(getCashTipInCashDrawer()), ' ', width - CashDrawerTip.length()));
            }
                
            String total = "Total:          ";
            if (hasModifiedPayments) {
                long totalDiff = diff.getCashSubTotal()
                    + diff.getCashGratuity()
                    + diff.getCashGratuityInCashDrawer()
                    + diff.getCashTip()
                    + diff.getCashTipInCashDrawer();
                if (totalDiff != 0) {
                    total += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                }
            }
            ret.add(total + Formatter.lpad(Formatter.formatAmount(getCashTotal()), ' ', width - total.length()));
            
            ret.add("");
            String gratuityAndTip = "Gratuity + Tip: ";
            if (hasModifiedPayments) {
                // The leading + is unary. This sum leaves out the sub total and covers only
                // gratuity and tip, in and out of the cash drawer.
                long totalDiff =
                    + diff.getCashGratuity()
                    + diff.getCashGratuityInCashDrawer()
                    + diff.getCashTip()
                    + diff.getCashTipInCashDrawer();
                if (totalDiff != 0) {
                    gratuityAndTip += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                }
            }
            ret.add(gratuityAndTip + Formatter.lpad(Formatter.formatAmount(getCashGratuity() + getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer()), ' ', width - gratuityAndTip.length()));
            ret.add("");
            ret.add(Formatter.rpad("", '-', width));
            ret.add("NON CASH:");

            String nonCashSubTotal = "Sub Total:      ";
            if (hasModifiedPayments && diff.getNonCashSubTotal() != 0) {
                nonCashSubTotal += Formatter.lpad((diff.getNonCashSubTotal() > 0 ? "(+" : "(")
                        + Formatter.formatAmount(diff.getNonCashSubTotal()) + ")", ' ', 12);
            }
            ret.add(nonCashSubTotal + Formatter.lpad(Formatter.formatAmount(getNonCashSubTotal()), ' ', width - nonCashSubTotal.length()));

            String surcharge = "Surcharge:      ";
            if (hasModifiedPayments && diff.getNonCashSurcharge() != 0) {
                surcharge += Formatter.lpad((diff.getNonCashSurcharge() > 0 ? "(+" : "(")
                        + Formatter.formatAmount(diff.getNonCashSurcharge()) + ")", ' ', 12);
            }
            ret.add(surcharge + Formatter.lpad(Formatter.formatAmount(getNonCashSurcharge()), ' ', width - surcharge.length()));

            String nonCashGratuity = "Gratuity:       ";
            if (hasModifiedPayments && diff.getNonCashGratuity() != 0) {
                nonCashGratuity += Formatter.lpad((diff.getNonCashGratuity() > 0 ? "(+" : "(")
                        + Formatter.formatAmount(diff.getNonCashGratuity()) + ")", ' ', 12);
            }
            ret.add(nonCashGratuity + Formatter.lpad(Formatter.formatAmount(getNonCashGratuity()), ' ', width - nonCashGratuity.length()));

            String nonCashTip = "Tip:            ";
            if (hasModifiedPayments && diff.getNonCashTip() != 0) {
                nonCashTip += Formatter.lpad((diff.getNonCashTip() > 0 ? "(+" : "(")
                        + Formatter.formatAmount(diff.getNonCashTip()) + ")", ' ', 12);
            }
            ret.add(nonCashTip + Formatter.lpad(Formatter.formatAmount(getNonCashTip()), ' ', width - nonCashTip.length()));

            String nonCashTotal = "Total:          ";
            if (hasModifiedPayments) {
                long totalDiff = diff.getNonCashSubTotal()
                    + diff.getNonCashSurcharge()
                    + diff.getNonCashGratuity()
                    + diff.getNonCashTip();
                if (totalDiff != 0) {
                    nonCashTotal += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                }
            }
            ret.add(nonCashTotal + Formatter.lpad(Formatter.formatAmount(getNonCashTotal()), ' ', width - nonCashTotal.length()));

            ret.add("");
            String nonCashGratuityAndTip = "Gratuity + Tip: ";
            if (hasModifiedPayments) {
                long totalDiff =
                    + diff.getNonCashGratuity()
                    + diff.getNonCashTip();
                if (totalDiff != 0) {
                    nonCashGratuityAndTip += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                }
            }
            ret.add(nonCashGratuityAndTip + Formatter.lpad(Formatter.formatAmount(getNonCashGratuity() + getNonCashTip()), ' ', width - nonCashGratuityAndTip.length()));
            ret.add("");
            
            ret.add(Formatter.rpad("", '-', width));
            ret.add(Formatter.rpad("Total", ' ', width));
            String totalGratuityAndTip = "Gratuity + Tip: ";
            if (hasModifiedPayments) {
                long totalDiff =
                    + diff.getNonCashGratuity()
                    + diff.getNonCashTip()
                    + diff.getCashGratuity()
                    + diff.getCashGratuityInCashDrawer()
                    + diff.getCashTip()
                    + diff.getCashTipInCashDrawer();
                if (totalDiff != 0) {
                    totalGratuityAndTip += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                }
            }
            ret.add(totalGratuityAndTip + Formatter.lpad(Formatter.formatAmount(getNonCashGratuity() + getNonCashTip() + getCashGratuity() + getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer()), ' ', width - totalGratuityAndTip.length()));

            

            // Discount rows appear only for a nonzero rate. The label is longer here, so the diff
            // pads to 10.
            if (getCreditCardDiscountRate() != 0) {            
                String creditCardDiscount = "CC Disc. (" + Formatter.formatPercentage(getCreditCardDiscountRate()) + "%): ";
                if (hasModifiedPayments) {
                    long totalDiff = diff.getCreditDiscountAmount() + diff.getExtCreditDiscountAmount();
                    if (totalDiff != 0) {
                        creditCardDiscount += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 10);
                    }
                }
                ret.add(creditCardDiscount + Formatter.lpad(Formatter.formatAmount(getCreditDiscountAmount() + getExtCreditDiscountAmount()), ' ', width - creditCardDiscount.length()));
            }
            if (getOnlineCreditCardDiscountRate() != 0) {            
                ret.add(Formatter.rpad("Online", ' ', width));
                String creditCardDiscount = "CC Disc. (" + Formatter.formatPercentage(getOnlineCreditCardDiscountRate()) + "%): ";
                if (hasModifiedPayments) {
                    long totalDiff = diff.getOnlineCreditDiscountAmount();
                    if (totalDiff != 0) {
                        creditCardDiscount += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 10);
                    }
                }
                ret.add(creditCardDiscount + Formatter.lpad(Formatter.formatAmount(getOnlineCreditDiscountAmount()), ' ', width - creditCardDiscount.length()));
            }
            if (getDebitCardDiscountRate() != 0) {
                String debitCardDiscount = "DC Disc. (" + Formatter.formatPercentage(getDebitCardDiscountRate()) + "%): ";
                if (hasModifiedPayments) {
                    long totalDiff = diff.getDebitDiscountAmount() + diff.getExtDebitDiscountAmount();
                    if (totalDiff != 0) {
                        debitCardDiscount += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 10);
                    }
                }
                ret.add(debitCardDiscount + Formatter.lpad(Formatter.formatAmount(getDebitDiscountAmount() + getExtDebitDiscountAmount()), ' ', width - debitCardDiscount.length()));
            }

            // Net is all gratuity and tip less every card discount amount: regular, external and
            // online.
            if (getCreditCardDiscountRate() != 0 ||
                getOnlineCreditCardDiscountRate() != 0 ||
                getDebitCardDiscountRate() != 0) {

                ret.add("");
                ret.add(Formatter.rpad("Net", ' ', width));
                String netGratuityAndTip = "Gratuity + Tip: ";
                if (hasModifiedPayments) {
                    long totalDiff =
                        + diff.getNonCashGratuity()
                        + diff.getNonCashTip()
                        + diff.getCashGratuity()
                        + diff.getCashGratuityInCashDrawer()
                        + diff.getCashTip()
                        + diff.getCashTipInCashDrawer()
                        - (diff.getCreditDiscountAmount() + diff.getExtCreditDiscountAmount() + 
                            diff.getOnlineCreditDiscountAmount() +
                            diff.getDebitDiscountAmount() + diff.getExtDebitDiscountAmount());

                    if (totalDiff != 0) {
                        netGratuityAndTip += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                                + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                    }
                }
                ret.add(netGratuityAndTip + Formatter.lpad(Formatter.formatAmount(getNonCashGratuity() + getNonCashTip() + getCashGratuity() + getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer()
                                - (getCreditDiscountAmount() + getExtCreditDiscountAmount() + getOnlineCreditDiscountAmount() + getDebitDiscountAmount() + getExtDebitDiscountAmount())),
                        ' ', width - netGratuityAndTip.length()));

            }

            // Shown when either the stored amount or the diff is nonzero, so a change from zero
            // still appears.
            if (getDeliveryCharges() != 0 || diff.getDeliveryCharges() != 0) {
                String deliveryCharges = "Delivery Charges: ";
                if (hasModifiedPayments) {
                    long totalDiff = diff.getDeliveryCharges();
                    if (totalDiff != 0) {
                        deliveryCharges += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                                + Formatter.formatAmount(totalDiff) + ")", ' ', 10);
                    }
                }
                ret.add(deliveryCharges + Formatter.lpad(Formatter.formatAmount(getDeliveryCharges()), ' ', width - deliveryCharges.length()));
            }

            ret.add(Formatter.rpad("", '=', width));
            ret.add("");
            ret.add("DUES:");
            ret.add("");
            // The same condition guards the employee balance adjustment and its diff below. Change
            // all three together, or the Tip Pool Cash row and the due amounts will disagree.
            if (((tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) || (store.getTipPoolCashInOut(user).size() > 0 &&
                ((diff.getCashGratuity() + diff.getCashTip() != 0) || (getCashGratuity() + getCashTip() != 0)))) &&
                !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                
                String tipPoolCash = "Tip Pool Cash:  ";
                if (hasModifiedPayments) {
                    long totalDiff = diff.getCashGratuity() + diff.getCashTip();
                    if (totalDiff != 0) {
                        tipPoolCash += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                    }
                }
                ret.add(tipPoolCash + Formatter.lpad(Formatter.formatAmount(getCashGratuity() + getCashTip()), ' ', width - tipPoolCash.length()));
            }
            String netCashDue = "Net Cash Due:   ";
            if (hasModifiedPayments) {
                // Diff counterpart of the printed getCashDue amount. It is the cash sub total,
                // less non cash tips net of all card discounts when PAY_OUT_NON_CASH_TIPS is on,
                // less delivery charges when PAY_OUT_DELIVERY_CHARGES is on.
                long totalDiff = diff.getCashSubTotal()
                        - (payOutNonCashTips ? diff.getNonCashGratuity() + diff.getNonCashTip()
                            - (diff.getCreditDiscountAmount() + diff.getExtCreditDiscountAmount()
                            + diff.getOnlineCreditDiscountAmount()
                            + diff.getDebitDiscountAmount() + diff.getExtDebitDiscountAmount()) : 0)
                        - (payOutDeliveryCharges ? diff.getDeliveryCharges() : 0);
                if (totalDiff != 0) {
                    netCashDue += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                }
            }
            
            ret.add(netCashDue + Formatter.lpad(Formatter.formatAmount(getCashDue(payOutNonCashTips, payOutDeliveryCharges)), ' ', width - netCashDue.length()));
            
            ret.add("");
            
            long employeeTip = getCashDue(payOutNonCashTips, payOutDeliveryCharges);

            if (((tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) || (store.getTipPoolCashInOut(user).size() > 0 &&
                ((diff.getCashGratuity() + diff.getCashTip() != 0) || (getCashGratuity() + getCashTip() != 0)))) &&
                !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                // Cash gratuity and tip shown as Tip Pool Cash are taken off the balance before
                // the label is chosen.
                employeeTip -= getCashGratuity() + getCashTip();
            }
                
            // A positive balance means the employee owes the store; zero or negative reads as due
            // to the employee. Both labels are 17 characters, so the diff is padded to 11 to keep
            // the row layout.
            String toEmployee = employeeTip > 0 ? "Due to STORE:    " : "Due to EMPLOYEE: ";
            if (hasModifiedPayments) {
                // Card discount diffs enter this diff only in the tip pool branch. Outside it,
                // only the cash sub total and, when paid out, the non cash tips count.
                long totalDiff = diff.getCashSubTotal()
                        - (payOutNonCashTips ? diff.getNonCashGratuity() + diff.getNonCashTip() : 0);
                if (((tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) || (store.getTipPoolCashInOut(user).size() > 0 &&
                    ((diff.getCashGratuity() + diff.getCashTip() != 0) || (getCashGratuity() + getCashTip() != 0)))) &&
                    !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                    totalDiff -= diff.getCashGratuity() + diff.getCashTip()
                            - (diff.getCreditDiscountAmount() + diff.getExtCreditDiscountAmount()
                            + diff.getOnlineCreditDiscountAmount()
                            + diff.getDebitDiscountAmount() + diff.getExtDebitDiscountAmount());
                }
                if (totalDiff != 0) {
                    toEmployee += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 11);
                }
            }
            
            // The label carries the direction, so the amount prints unsigned. A balance of -12.50
            // prints as 12.50 under "Due to EMPLOYEE".
            employeeTip = Math.abs(employeeTip);
            
            ret.add(toEmployee + Formatter.lpad(Formatter.formatAmount(employeeTip), ' ', width - toEmployee.length()));
            // A currency with no recalculated totals counts as zero, and the diff is recalculated
            // minus stored. For a given code both labels have the same length, so amounts stay in
            // one column. Zero or negative tendered reads as due to the employee, and here the
            // amount is not made absolute.
            for(String currency : getForeignCurrencyCodes()) {                            
                com.selnoto.CashInOut.ForeignCurrencyCashOutTotals paymentTotals = getForeignCurrencyTotals(currency);
                com.selnoto.CashInOut.ForeignCurrencyCashOutTotals paymentdiff = foreignCurrencyTotals.get(currency);
                if (paymentdiff == null) {
                    paymentdiff = ZERO_FOREIGN_CURRENCY_TOTALS;
                }
                paymentdiff = paymentdiff.minus(paymentTotals);
                long cashTendered = paymentTotals == null ? 0 : paymentTotals.getCashTendered();
                String foreignCash;
                if (cashTendered <= 0) {
                    foreignCash = "Due to EMPL (" + currency + "):  ";
                } else {
                    foreignCash = "Due to STORE (" + currency + "): ";
                }
                if (hasModifiedPayments) {
                    long totalDiff = paymentdiff == null ? 0 : paymentdiff.getCashTendered();
                    if (totalDiff != 0) {
                        foreignCash += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 8);
                    }
                }
                
                ret.add(foreignCash + Formatter.lpad(Formatter.formatAmount(cashTendered), ' ', width - foreignCash.length()));
            }
            ret.add(Formatter.rpad("", '=', width));
            
            // The signature line is printed only together with a non-empty footer, which is
            // wrapped to width.
            String footer = store.getParam("CASH_OUT_USER_FOOTER");        
            if (footer != null && footer.length() > 0) {
                ret.add("");
                ret.add("");
                ret.addAll(Formatter.wrap(footer, width));
                ret.add("");
                ret.add("");
                ret.add(Formatter.rpad(resourceBundle.getString("SIGNATURE") + ": ", '_', width));
            }

            ret.add("");
            ret.add("");
            ret.add("------ END OF REPORT ------");
        }
        return ret;
    }

}
