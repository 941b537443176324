package com.selnoto.touchscreen;

import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class CashInOut extends com.selnoto.CashInOut implements SettableId {

    /* Builds the non-cash payment summary, grouped by payment type and card type, for the payments of the current user. */
    protected void getPaymentTotalsReport(OrderManager orderManager, Hashtable<String, String> allOrders, ArrayList<String> out,
        int indent, int lineLength) {

        String language = Selnoto.getResourceBundleLocale();

        // TreeMaps print payment types, then card types, in sorted label order.
        TreeMap<String, TreeMap<String, Vector<Payment>>> totals = new TreeMap<String, TreeMap<String, Vector<Payment>>>();
        // Payment types listed with a count header and one line per card type
        String giftCertificates = Payment.getLabel(store, 2, language);
        String refunds          = Payment.getLabel(store, 8, language);
        String unspportedRefunds = Payment.getLabel(store, 14, language);
        String exchanges        = Payment.getLabel(store, 3, language);
        String treatments        = Payment.getLabel(store, 9, language);
        out.add("NON CASH PAYMENT SUMMARY:");
        out.add("");
        boolean hasSurcharge = false;
        int lineCount;
        // The wide row needs 17+1+5+1+10+1+10+1+10 = 56 characters. Narrower lines split each
        // entry into a label/count line and an amounts line.
        if (lineLength < 56) {
            out.add("TYPE" + Formatter.lpad("#", ' ', lineLength - 4));
            out.add(Formatter.rpad("", '-', lineLength));
            out.add(Formatter.lpad("  SUB TOTAL   GRATUITY        TIP", ' ', lineLength));
            // Index just after the header, where the dashed rule goes; the SURCHARGE header is
            // inserted here later, once a surcharge is known.
            lineCount = out.size();
            out.add(Formatter.rpad("", '-', lineLength));
        } else {
            out.add("TYPE                  #  SUB TOTAL   GRATUITY        TIP");
            // Same index rule as the narrow layout: the SURCHARGE header is inserted before the
            // dashed rule.
            lineCount = out.size();
            out.add("--------------------------------------------------------");
        }
        for(Enumeration<String> e = allOrders.keys();e.hasMoreElements();) {
            Payment payment = orderManager.getPayment(e.nextElement());
            // Voided payments and type 1 payments never appear in this summary.
            boolean add = !payment.isVoid() && payment.getType() != 1;
            if (add) {
                // If the user owns the order, the payment counts when paymentsByOrderCreator is
                // set or the user created it. Otherwise it counts only when that flag is off and
                // the user created it.
                if (payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user)) {
                    add = (paymentsByOrderCreator || payment.getCreatedBy().equals(user));
                } else {
                    add = (!paymentsByOrderCreator && payment.getCreatedBy().equals(user));
                }
                if (add) {
                    String type = Payment.getLabel(store, payment.getType(), language);
                    String cardType = Payment.getCardTypeLabel(payment.getCardType());
                    TreeMap<String, Vector<Payment>> t = totals.get(type);
                    if (t == null) {
                        t = new TreeMap<String, Vector<Payment>>();
                        totals.put(type, t);
                    }
                    Vector<Payment> payments = t.get(cardType);
                    if (payments == null) {
                        payments = new Vector<Payment>();
                        t.put(cardType, payments);
                    }
                    payments.addElement(payment);
                }
            }
        }
        
        for (String key : totals.keySet()) {
            TreeMap<String, Vector<Payment>> t = totals.get(key);
            // These types get a count header with indented card-type lines. Other types repeat the
            // type label on each card-type line.
            boolean gc = key.equals(giftCertificates) || key.equals(refunds) || key.equals(unspportedRefunds) || key.equals(exchanges)
                            || key.equals(treatments);
            if (gc) {
                int count = 0;
                for(Vector d : t.values()) {
                    count += d.size();
                }
                out.add(Formatter.rpad(key + " (Count: " + count + ")", ' ', lineLength));
            }
            for(String cardType : t.keySet()) {
                String ct = key;
                if (gc) {
                    ct = " " + cardType;
                }
                int count = 0;
                long subTotal = 0;
                long gratuity = 0;
                long tip = 0;
                long surcharge = 0;
                for(Payment p : (Vector<Payment>)t.get(cardType)) {
                    count++;
                    // Amounts from orders of type -9 are summed with their sign flipped, so they
                    // reduce the totals.
                    if (p.getOrder().getType() == -9) {
                        subTotal                += -p.getSubTotal();
                        surcharge               += -p.getSurcharge();
                        gratuity                += -p.getGratuity();
                        tip                     += -p.getTip();
                    } else {
                        subTotal                += p.getSubTotal();
                        surcharge               += p.getSurcharge();
                        gratuity                += p.getGratuity();
                        tip                     += p.getTip();
                    }
                }
                if (lineLength < 56) {
                    out.add(ct + " " + Formatter.lpad(Integer.toString(count), ' ', lineLength - ct.length() - 1));
                    out.add(Formatter.lpad(Formatter.lpad(Formatter.formatAmount(subTotal), ' ', 10) + " " + 
                            Formatter.lpad(Formatter.formatAmount(gratuity), ' ', 10) + " " +
                            Formatter.lpad(Formatter.formatAmount(tip), ' ', 10), ' ', lineLength));
                } else {
                    out.add(Formatter.rpad(ct, ' ', 17) + " " +
                            Formatter.lpad(Integer.toString(count), ' ', 5) + " " + 
                            Formatter.lpad(Formatter.formatAmount(subTotal), ' ', 10) + " " + 
                            Formatter.lpad(Formatter.formatAmount(gratuity), ' ', 10) + " " +
                            Formatter.lpad(Formatter.formatAmount(tip), ' ', 10));
                }
                if (surcharge != 0) {
                    // The trailing four spaces line the amount up under the "SURCHARGE    "
                    // header.
                    out.add(Formatter.lpad(Formatter.formatAmount(surcharge) + "    ", ' ', lineLength));
                    hasSurcharge = true;
                }
            }
        }
        if (hasSurcharge) {
            // Inserting at lineCount pushes the dashed rule and all rows down one line, so it must
            // run after every row is added.
            out.add(lineCount, Formatter.lpad("SURCHARGE    ", ' ', lineLength));
        }
        
    }
}
