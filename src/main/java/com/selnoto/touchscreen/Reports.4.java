package com.selnoto.touchscreen;

import com.codename1.l10n.SimpleDateFormat;
import com.selnoto.util.Formatter;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeMap;

/**
 * Handles the generation of reports.
 *
 */
public abstract class Reports extends com.selnoto.Reports {
    /**
     * Running totals for one payment type and card type pair in the payment list report. The
     * report method writes the fields directly. The getters are read when the grand totals are
     * printed.
     */
    public static class PaymentTotal {
        protected String type;
        protected int count;
        protected long subTotal;
        protected long surcharge;
        protected long gratuity;
        protected long tip;
        protected long cashBack;
        protected long total;

        public int getCount() {
            return count;
        }

        public long getSubTotal() {
            return subTotal;
        }

        public long getSurcharge() {
            return surcharge;
        }

        public long getGratuity() {
            return gratuity;
        }

        public long getTip() {
            return tip;
        }

        public long getCashBack() {
            return cashBack;
        }

        public long getTotal() {
            return total;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Builds the payment list report as printable text lines, one string per line. A null date
     * leaves out the FROM line, and the TO line is always the current time. The width picks one of
     * three column layouts: below 47, 47 to 55, and 56 or more. The same thresholds are repeated
     * in the header and totals blocks, so they must be changed together.
     */
    public static ArrayList<String> getPaymentListReport(Store store, OrderManager manager, Date date, int headerStyle, int width) {
        String locale = Selnoto.getResourceBundleLocale();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
        ArrayList<String> a = new ArrayList<>();
        TreeMap<Integer, TreeMap<Integer, PaymentTotal>> types = new TreeMap<>();
        addTitle(a, " PAYMENT LIST REPORT ", '-', 23, headerStyle, width);
        a.add("");
        if (date != null) {
            a.add("FROM: " + sdf.format(date));
        }
        a.add("  TO: " + sdf.format(new Date()));
        a.add("");
        a.add("OPEN (*) AND CLOSED ORDERS");
        a.add("");
        // Remembers where the column headers belong. The headers depend on whether any cash back
        // or surcharge was seen, which is only known after all payments are read, so they are
        // inserted here later. Each insert at p shifts the payment lines down.
        int p = a.size();
        // Starts at 1 and is raised once per payment with nonzero change. It is only tested as a
        // flag (greater than 1) to choose the CASH BACK header.
        int cashBackSeq = 1;
        // Set by any listed payment with a nonzero surcharge, voided ones included, because it is
        // set before the void check. It also turns on the surcharge rows of every group in the
        // grand totals.
        boolean surcharge = false;
        for (Enumeration e = manager.getOrders(); e.hasMoreElements(); ) {
            CustomerOrder order = (CustomerOrder) e.nextElement();
            // Future orders are left out of both the listing and the totals.
            if (!order.isFutureOrder()) {
                for (com.selnoto.Payment payment : order.getPayments()) {
                    if (payment.getType() == 2 || payment.getType() == 8 || payment.getType() == 3 || payment.getType() == 9 || payment.getType() == 7) {
                        // Open orders get 11 characters plus "(*)", so both cases fill the
                        // 14-character name column.
                        String orderName = order.isClosed() ? Formatter.trunc(order.getName(), 14) : Formatter.trunc(order.getName(), 11) + "(*)";
                        // amounts of refund orders are shown negated
                        boolean negate = order.getType() == -9;
                        long subTotal = negate ? -payment.getSubTotal() : payment.getSubTotal();
                        long surchargeAmount = negate ? -payment.getSurcharge() : payment.getSurcharge();
                        long gratuity = negate ? -payment.getGratuity() : payment.getGratuity();
                        long tip = negate ? -payment.getTip() : payment.getTip();
                        long cashBackAmount = negate ?  -payment.getChange() : payment.getChange();
                        // The change is added onto the payment total. For example, a total of 2000
                        // with 500 change gives 2500, or -2500 for a refund order.
                        long total = (negate ? -payment.getTotal(): payment.getTotal()) + cashBackAmount;
                        String type;
                        // && binds tighter than ||, so the card type label is appended only for
                        // types 2 and 8 with a nonzero card type.
                        if (payment.getType() != 2 && payment.getType() != 8 || payment.getCardType() == 0) {
                            type = Payment.getLabel(store, payment.getType(), locale);
                        } else {
                            type = Payment.getLabel(store, payment.getType(), locale) + ": " + Payment.getCardTypeLabel(payment.getCardType());
                        }
                        String subTotalStr = Formatter.formatAmount(subTotal);
                        String surchargeStr = Formatter.formatAmount(surchargeAmount);
                        String tipStr = Formatter.formatAmount(tip);
                        String gratuityStr = Formatter.formatAmount(gratuity);
                        // Holds the formatted change amount, which is printed in the CASH BACK
                        // column.
                        String totalStr = Formatter.formatAmount(cashBackAmount);
                        // Voided payments are still listed, with this marker in place of the
                        // total.
                        String balanceStr = payment.isVoid() ? "**VOIDED**" : Formatter.formatAmount(total);
                        // Narrow layout: each payment takes several short lines instead of two
                        // wide rows.
                        if (width < 47) {
                            a.add(Formatter.rpad(Formatter.rpad(orderName, ' ', 14) + " " + Formatter.rpad(Long.toString(order.getId()), ' ', 13), ' ', width));
                            if (cashBackAmount != 0) {
                                // The cash back amount shares a line with the reference number.
                                // Without cash back, the reference line is printed only when it is
                                // non-empty.
                                a.add(Formatter.rpad(Formatter.rpad(payment.getReferenceNumber(), ' ', 13) + " " + Formatter.lpad(totalStr, ' ', 10), ' ', width));
                                cashBackSeq++;
                            } else if (payment.getReferenceNumber() != null && !payment.getReferenceNumber().isEmpty()){
                                a.add(Formatter.rpad(payment.getReferenceNumber(), ' ', width));
                            }
                            a.add(Formatter.rpad(Formatter.rpad(type, ' ', 12) + " " + Formatter.lpad(subTotalStr, ' ', 10), ' ', width));
                            if (surchargeAmount != 0) {
                                a.add(Formatter.rpad(Formatter.lpad(surchargeStr, ' ', 14), ' ', width));
                                surcharge = true;
                            }
                            // Gratuity, tip and total widths (9, 9, 11) line up under the "
                            // GRATUITY       TIP       TOTAL" header.
                            a.add(Formatter.rpad(Formatter.lpad(gratuityStr, ' ', 9) + " " + Formatter.lpad(tipStr, ' ', 9) + " " + Formatter.lpad(balanceStr, ' ', 11), ' ', width));
                        } else if (width < 56) {
                            if (cashBackAmount != 0) {
                                // The reference column shrinks to 7 characters here to make room
                                // for the cash back amount. The header row uses the same split.
                                a.add(Formatter.rpad(orderName, ' ', 14) + " " +
                                        Formatter.rpad(Long.toString(order.getId()), ' ', 10) + " " +
                                        Formatter.rpad(StringUtils.getNonNullValue(payment.getReferenceNumber()), ' ', 7) + " " +
                                        Formatter.lpad(totalStr, ' ', 10) + "   ");
                                cashBackSeq++;
                            } else {
                                a.add(Formatter.rpad(orderName, ' ', 14) + " " +
                                        Formatter.rpad(Long.toString(order.getId()), ' ', 13) + " " +
                                        Formatter.rpad(StringUtils.getNonNullValue(payment.getReferenceNumber()), ' ', 18));
                            }
                            a.add(Formatter.rpad(type, ' ', 12) + " " +
                                    Formatter.lpad(subTotalStr, ' ', 8) + " " +
                                    Formatter.lpad(gratuityStr, ' ', 7) + " " +
                                    Formatter.lpad(tipStr, ' ', 7) + " " +
                                    Formatter.lpad(balanceStr, ' ', 8) + " ");
                            if (surchargeAmount != 0) {
                                a.add(Formatter.rpad(Formatter.lpad(surchargeStr, ' ', 14), ' ', width));
                                surcharge = true;
                            }
                        } else {
                            if (cashBackAmount != 0) {
                                a.add(Formatter.rpad(orderName, ' ', 14) + " " +
                                        Formatter.rpad(Long.toString(order.getId()), ' ', 13) + " " +
                                        Formatter.rpad(StringUtils.getNonNullValue(payment.getReferenceNumber()), ' ', 13) + " " +
                                        Formatter.lpad(totalStr, ' ', 10) + "   ");
                                cashBackSeq++;
                            } else {
                                a.add(Formatter.rpad(orderName, ' ', 14) + " " +
                                        Formatter.rpad(Long.toString(order.getId()), ' ', 13) + " " +
                                        Formatter.rpad(StringUtils.getNonNullValue(payment.getReferenceNumber()), ' ', 27));
                            }
                            a.add(Formatter.rpad(type, ' ', 12) + " " +
                                    Formatter.lpad(subTotalStr, ' ', 10) + " " +
                                    Formatter.lpad(gratuityStr, ' ', 9) + " " +
                                    Formatter.lpad(tipStr, ' ', 9) + " " +
                                    Formatter.lpad(balanceStr, ' ', 11) + " ");
                            if (surchargeAmount != 0) {
                                a.add(Formatter.rpad(Formatter.lpad(surchargeStr, ' ', 14), ' ', width));
                                surcharge = true;
                            }
                        }

                        // Only non-voided payments are added to the grand totals.
                        if (!payment.isVoid()) {
                            int paymentType = payment.getType();
                            // Grouped first by payment type, then by card type. TreeMap keeps both
                            // levels in ascending key order, which is the order the groups are
                            // printed.
                            TreeMap<Integer, PaymentTotal> cardTypes = types.get(paymentType);
                            if (cardTypes == null) {
                                cardTypes = new TreeMap<>();
                                types.put(paymentType, cardTypes);
                            }
                            int cardType = payment.getCardType();
                            PaymentTotal paymentTotal = cardTypes.get(cardType);
                            if (paymentTotal == null) {
                                // The group label is fixed by the first payment that creates the
                                // group. Later payments in the same group reuse it.
                                if ((paymentType == 2 || paymentType == 8 || paymentType == 14) && cardType != 0) {
                                    type = Payment.getLabel(store, paymentType, locale) + ": " + Payment.getCardTypeLabel(cardType);
                                } else {
                                    type = Payment.getLabel(store, paymentType, locale);
                                }
                                paymentTotal = new PaymentTotal();
                                paymentTotal.type = type;
                                cardTypes.put(cardType, paymentTotal);
                            }

                            paymentTotal.count++;
                            paymentTotal.subTotal += payment.getSubTotal();
                            paymentTotal.surcharge += payment.getSurcharge();
                            paymentTotal.total += payment.getTotal();
                            paymentTotal.gratuity += payment.getGratuity();
                            paymentTotal.tip += payment.getTip();
                        }
                        a.add("");
                    }
                }
            }
        }
        // Goes in above the column headers, which are inserted next at the same index.
        a.add(p++, Formatter.rpad("", '-', width));

        if (width < 47) {
            if (cashBackSeq > 1) {
                a.add(p++, Formatter.rpad("NAME           ORDER ID", ' ', width));
                a.add(p++, Formatter.rpad("REF NUM        CASH BACK", ' ', width));
            } else {
                a.add(p++, Formatter.rpad("NAME           ORDER ID", ' ', width));
                a.add(p++, Formatter.rpad("REF NUM", ' ', width));
            }
            a.add(p++, Formatter.rpad("TYPE          SUB TOTAL", ' ', width));

            if (surcharge) {
                a.add(p++, Formatter.rpad("     SURCHARGE         ", ' ', width));
            }

            a.add(p++, Formatter.rpad(" GRATUITY       TIP       TOTAL", ' ', width));
        } else if (width < 56) {
            if (cashBackSeq > 1) {
                a.add(p++, "NAME           ORDER ID   REF NUM  CASH BACK   ");
            } else {
                a.add(p++, "NAME           ORDER ID      REF NUM           ");
            }
            a.add(p++, "TYPE        SUB TOTAL GRATUITY    TIP    TOTAL ");
            if (surcharge) {
                a.add(p++, "     SURCHARGE                                          ");
            }

        } else {
            if (cashBackSeq > 1) {
                a.add(p++, "NAME           ORDER ID      REF NUM        CASH BACK   ");
            } else {
                a.add(p++, "NAME           ORDER ID      REF NUM                    ");
            }
            a.add(p++, "TYPE          SUB TOTAL  GRATUITY       TIP       TOTAL ");
            if (surcharge) {
                a.add(p++, "     SURCHARGE                                          ");
            }
        }

        a.add(p++, Formatter.rpad("", '-', width));
        // The grand totals section appears only if at least one non-voided payment was counted.
        if (!types.isEmpty()) {
            long totalCount = 0;
            long totalSubTotal = 0;
            long totalGratuity = 0;
            long totalTip = 0;
            long totalPayment = 0;
            long totalSurchargeAmount = 0;
            long creditCardCount = 0;
            long creditCardSubTotal = 0;
            long creditCardGratuity = 0;
            long creditCardTip = 0;
            long creditCardPayment = 0;
            long creditCardSurchargeAmount = 0;

            a.add("");
            addTitle(a, "GRAND TOTALS", '-', 14, headerStyle, width);
            a.add(Formatter.rpad("", '-', width));
            if (width < 47) {
                a.add(Formatter.rpad("TYPE                      COUNT", ' ', width));
                a.add(Formatter.rpad("SUB TOTAL GRAT+TIP        TOTAL", ' ', width));
                if (surcharge) {
                    a.add(Formatter.rpad("     SURCHARGE                 ", ' ', width));
                }
            } else if (width < 56) {
                a.add(Formatter.rpad("TYPE             COUNT               SUB TOTAL ", ' ', width));
                a.add(Formatter.rpad(" GRATUITY              TIP         TOTAL   ", ' ', width));
                if (surcharge) {
                    a.add(Formatter.rpad("     SURCHARGE                  ", ' ', width));
                }
            } else {
                a.add(Formatter.rpad("TYPE                   COUNT                  SUB TOTAL ", ' ', width));
                a.add(Formatter.rpad("    GRATUITY              TIP            TOTAL   ", ' ', width));
                if (surcharge) {
                    a.add(Formatter.rpad("     SURCHARGE                           ", ' ', width));
                }
            }

            a.add(Formatter.rpad("", '-', width));
            for(Integer paymentType : (Set<Integer>) types.keySet()) {
                TreeMap<Integer, PaymentTotal> cardTypes = types.get(paymentType);
                for(Integer cardType : (Set<Integer>) cardTypes.keySet()) {
                    PaymentTotal paymentTotal = cardTypes.get(cardType);

                    // Groups with a positive card type count toward CREDIT TOTAL. Card type 0
                    // counts only toward TOTAL.
                    if(cardType > 0) {
                        creditCardCount += paymentTotal.getCount();
                        creditCardSubTotal += paymentTotal.getSubTotal();
                        creditCardSurchargeAmount += paymentTotal.getSurcharge();
                        creditCardGratuity += paymentTotal.getGratuity();
                        creditCardTip += paymentTotal.getTip();
                        paymentTotal.getCashBack();
                        creditCardPayment +=  paymentTotal.getTotal();
                    }

                    totalCount += paymentTotal.getCount();
                    totalSubTotal += paymentTotal.getSubTotal();
                    totalSurchargeAmount += paymentTotal.getSurcharge();
                    totalGratuity += paymentTotal.getGratuity();
                    totalTip += paymentTotal.getTip();
                    paymentTotal.getCashBack();
                    totalPayment += paymentTotal.getTotal();

                    if (width < 47) {
                        a.add(Formatter.rpad(Formatter.rpad(paymentTotal.getType(), ' ', 20) + " " +
                                Formatter.lpad(Integer.toString(paymentTotal.getCount()), ' ', 10), ' ', width));
                        // The narrow layout prints gratuity and tip as a single sum, under the
                        // GRAT+TIP heading.
                        a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(paymentTotal.getSubTotal()), ' ', 9) + " " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getGratuity() + paymentTotal.getTip()), ' ', 9) + " " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getTotal()), ' ', 11), ' ', width));
                    } else if (width < 56) {
                        a.add(Formatter.rpad(Formatter.rpad(paymentTotal.getType(), ' ', 16) + " " +
                                Formatter.lpad(Integer.toString(paymentTotal.getCount()), ' ', 5) + " " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getSubTotal()), ' ', 23), ' ', width));
                        a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(paymentTotal.getGratuity()), ' ', 12) + "   " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getTip()), ' ', 12) + "   " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getTotal()), ' ', 12) + "   ", ' ', width));
                    } else {
                        a.add(Formatter.rpad(Formatter.rpad(paymentTotal.getType(), ' ', 22) + " " +
                                Formatter.lpad(Integer.toString(paymentTotal.getCount()), ' ', 5) + " " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getSubTotal()), ' ', 26), ' ', width));
                        a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(paymentTotal.getGratuity()), ' ', 12) + "    " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getTip()), ' ', 12) + "    " +
                                Formatter.lpad(Formatter.formatAmount(paymentTotal.getTotal()), ' ', 12) + "   ", ' ', width));
                    }

                    // Once any surcharge was seen, every group prints a surcharge row, even when
                    // its own surcharge is zero.
                    if (surcharge) {
                        a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(paymentTotal.getSurcharge()), ' ', 14), ' ', width));
                    }
                    a.add("");
                }
            }

            a.add(Formatter.rpad("", '-', width));

            if (width < 47) {
                a.add(Formatter.rpad(
                        Formatter.rpad("TOTAL", ' ', 20) + " " +
                                Formatter.lpad(Long.toString(totalCount), ' ', 10),
                        ' ', width));
                // Uses the same columns as each group's narrow row, so the summed gratuity and tip
                // line up with the GRAT+TIP column.
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(totalSubTotal), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(totalGratuity + totalTip), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(totalPayment), ' ', 11), ' ', width));

            } else if (width < 56) {
                a.add(Formatter.rpad(Formatter.rpad("TOTAL", ' ', 16) + " " +
                        Formatter.lpad(Long.toString(totalCount), ' ', 5) + " " +
                        Formatter.lpad(Formatter.formatAmount(totalSubTotal), ' ', 23), ' ', width));
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(totalGratuity), ' ', 12) + "   " +
                        Formatter.lpad(Formatter.formatAmount(totalTip), ' ', 12) + "   " +
                        Formatter.lpad(Formatter.formatAmount(totalPayment), ' ', 12) + "   ", ' ', width));

            } else {
                a.add(Formatter.rpad(Formatter.rpad("TOTAL", ' ', 22) + " " +
                        Formatter.lpad(Long.toString(totalCount), ' ', 5) + " " +
                        Formatter.lpad(Formatter.formatAmount(totalSubTotal), ' ', 26), ' ', width));
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(totalGratuity), ' ', 12) + "     " +
                        Formatter.lpad(Formatter.formatAmount(totalTip), ' ', 12) + "     " +
                        Formatter.lpad(Formatter.formatAmount(totalPayment), ' ', 12) + "   ", ' ', width));
            }

            if (surcharge) {
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(totalSurchargeAmount), ' ', 14), ' ', width));
            }

            // CREDIT TOTAL repeats the TOTAL layout but covers only groups with a positive card
            // type.
            if (width < 47) {
                a.add(Formatter.rpad(
                        Formatter.rpad("CREDIT TOTAL", ' ', 20) + " " +
                                Formatter.lpad(Long.toString(creditCardCount), ' ', 10),
                        ' ', width));
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(creditCardSubTotal), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(creditCardGratuity + creditCardTip), ' ', 9) + " " +
                        Formatter.lpad(Formatter.formatAmount(creditCardPayment), ' ', 11), ' ', width));

            } else if (width < 56) {
                a.add(Formatter.rpad(Formatter.rpad("CREDIT TOTAL", ' ', 16) + " " +
                        Formatter.lpad(Long.toString(creditCardCount), ' ', 5) + " " +
                        Formatter.lpad(Formatter.formatAmount(creditCardSubTotal), ' ', 23), ' ', width));
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(creditCardGratuity), ' ', 12) + "   " +
                        Formatter.lpad(Formatter.formatAmount(creditCardTip), ' ', 12) + "   " +
                        Formatter.lpad(Formatter.formatAmount(creditCardPayment), ' ', 12) + "   ", ' ', width));

            } else {
                a.add(Formatter.rpad(Formatter.rpad("CREDIT TOTAL", ' ', 22) + " " +
                        Formatter.lpad(Long.toString(creditCardCount), ' ', 5) + " " +
                        Formatter.lpad(Formatter.formatAmount(creditCardSubTotal), ' ', 26), ' ', width));
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(creditCardGratuity), ' ', 12) + "     " +
                        Formatter.lpad(Formatter.formatAmount(creditCardTip), ' ', 12) + "     " +
                        Formatter.lpad(Formatter.formatAmount(creditCardPayment), ' ', 12) + "   ", ' ', width));
            }

            if (surcharge) {
                a.add(Formatter.rpad(Formatter.lpad(Formatter.formatAmount(creditCardSurchargeAmount), ' ', 14), ' ', width));
            }

        }
        a.add("");
        a.add("------ END OF REPORT ------");
        return a;
    }

}
