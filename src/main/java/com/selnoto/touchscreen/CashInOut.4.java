package com.selnoto.touchscreen;
import com.selnoto.util.Formatter;
import com.selnoto.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Touchscreen cash-in/out record that builds the user's cash-out report text.
 */
public class CashInOut extends com.selnoto.CashInOut implements SettableId {

    /**
     * Cut-off used when cashOutDate is still null, both for selecting orders and as the end of the
     * per-server charge window.
     */
    protected Date preCashOutDate = null;
    
    // Builds the cash-out report lines for the user's orders and payments, including the
    // sales summary and the indirect tip guide.
    protected void getReport(OrderManager orderManager, 
                             Hashtable<String, String> paymentIds, 
                             ArrayList<String> report, 
                             boolean displayDetails, 
                             boolean displaySummary,
                             int scaleSize,
                             int scaleSizeSmall) {
        
        String countryCode = Selnoto.getResourceBundleLocale();
        // Records where this report starts, so the payment headers can later be inserted at this
        // index, above the detail lines appended after it.
        int initAppointmentHeaderSize = report.size();
        TreeMap<String, TreeSet<Payment>> paymentsByOrder = new TreeMap<>(); 
        TreeMap<com.selnoto.User, TreeMap<String, TreeSet<Payment>>> paymentsByOwner = new TreeMap<>(); 
        TreeMap<com.selnoto.User, TreeMap<String, TreeSet<Payment>>> paymentsByCreator = new TreeMap<>(); 
        Hashtable<String, Long> orderTipPercent = new Hashtable<>();
        TreeMap<String, Integer> orderTypeCount = new TreeMap<>();
        TreeMap<String, Long> orderTypeTotal = new TreeMap<>();
        TreeMap<String, Long> groupSales = new TreeMap<>();
        TreeMap<String, Long> parentGroupSales = new TreeMap<>();
        long orderTaxTotal = 0, gross = 0, compsTotal = 0, discountsTotal = 0, ordersTotal = 0;
        int totalSeats = 0, numberOfOrders = 0;
        boolean change = false;
        boolean surcharge = false;
        boolean gratuityInProportionToSales = false;
        boolean gratuityAfterTax = false;
        boolean gratuityAfterCompAndDisc = false;
        // Proportional mode splits each order by the user's share of its charges. The other mode
        // attributes whole orders through their payments.
        gratuityInProportionToSales = gratuityAndTipBySelectionCreator;
        if (gratuityInProportionToSales) {
            gross = compsTotal = discountsTotal = orderTaxTotal = 0;
            Enumeration c = orderManager.getOrders();
            while(c.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)c.nextElement();
                // In proportional mode the window has no lower bound. The cash-out date excludes
                // future orders, but the pre-cash-out date does not.
                if ((!order.isFutureOrder() && cashOutDate != null && order.getLocalCreated() < cashOutDate.getTime()) ||
                        (preCashOutDate != null && order.getLocalCreated() < preCashOutDate.getTime())) {
                    // The window ends at the cash-out date, or at the pre-cash-out date before the
                    // user has cashed out.
                    TreeMap<com.selnoto.User, Long> charges = order.getChargesByServer(cashInDate, cashOutDate == null ? preCashOutDate : cashOutDate);
                    String orderId = order.getRemoteId();
                    // Only orders on which this user has a charge in the window contribute to the
                    // proportional totals.
                    if (charges.containsKey(user)) {
                        long charge = charges.get(user);
                        // total is unboxed without a null check, so the per-server totals must
                        // contain the user whenever charges does. Comps, discounts and tax fall
                        // back to zero.
                        Long total = (Long) order.getTotalByServer(charges).get(user);
                        Long comps = (Long) order.getCompsByServer(cashInDate, cashOutDate == null ? preCashOutDate : cashOutDate).get(user);
                        Long discounts = (Long) order.getDiscountByServer(charges).get(user);
                        Long tax = (Long) order.getTaxByServer(charges).get(user);
                        // Stored in hundredths of a percent. For example, a charge of 2500 on a
                        // subtotal of 10000 gives round(10000.0 * 2500 / 10000) = 2500, shown as
                        // 25.00%.
                        orderTipPercent.put(orderId, Math.round((10000.0 * charge) / order.getSubTotal()));
                        gross += total;
                        compsTotal += comps == null ? 0 : comps;
                        discountsTotal += discounts == null ? 0 : discounts;
                        orderTaxTotal += tax == null ? 0 : tax;
                        
                        getGroupTotals(groupSales, parentGroupSales, order);
                        // Either flag turns on if any single included order has it.
                        // gratuityAfterCompAndDisc follows isTipAndGratuityBeforeCompAndDisc, and
                        // when true it prints "BEFORE" in the group headings.
                        gratuityAfterTax =  gratuityAfterTax || order.isTipAndGratuityAfterTax();
                        gratuityAfterCompAndDisc =  gratuityAfterCompAndDisc || order.isTipAndGratuityBeforeCompAndDisc();
                        // In proportional mode all non-void payments of the order are listed,
                        // whoever created them.
                        for(com.selnoto.Payment payment : order.getPayments()) {
                            if(!payment.isVoid()) {
                                // Non-zero change on a payment whose type is not 1, or any foreign
                                // currency payment, adds the TENDERED/CHANGE columns to the
                                // header.
                                if((payment.getChange() != 0l && payment.getType() != 1) || payment.getForeignCurrencyCode() != null) {
                                    change = true;
                                }
                                if(payment.getSurcharge() != 0) {
                                    surcharge = true;
                                }
                                TreeSet<Payment> orderPayments = paymentsByOrder.get(orderId);
                                if(orderPayments == null) {
                                    orderPayments = new TreeSet<>();
                                    paymentsByOrder.put(orderId, orderPayments);
                                }
                                // A TreeSet keeps one entry per comparison-equal payment, and
                                // orders them by the Payment ordering.
                                orderPayments.add((Payment)payment);
                            }
                        }
                    }
                }
            }
        } else {
            // The previous cash-out of this user sets the lower bound. When it is null, every
            // order before the cut-off is included.
            Date prevCashOut = store.getPreviousUserCashOutDate(user, cashOutDate == null ? preCashOutDate : cashOutDate);
            // orderTaxTotal is not reset here. It stays at its initial zero until eligible
            // payments add tax.
            gross = compsTotal = discountsTotal = 0;
            Enumeration c = orderManager.getOrders();
            while(c.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)c.nextElement();
                if((prevCashOut == null || order.getLocalCreated() >= prevCashOut.getTime()) && (
                        (cashOutDate != null && order.getLocalCreated() < cashOutDate.getTime()) ||
                        (preCashOutDate != null && order.getLocalCreated() < preCashOutDate.getTime()))) {
                    // Closed, non-empty orders owned by the user that have no payments never reach
                    // the payment loop, so they are counted here. They add to order counts, comps
                    // and discounts, but not to gross, tax or group sales.
                    if (order.getOwner() != null && order.getOwner().equals(user) && !order.isEmpty() && order.isClosed() && !order.hasPayments()) {
                        String type = CustomerOrder.getLabel(order.getType(), countryCode);
                        Integer count = orderTypeCount.get(type);
                        Long total = orderTypeTotal.get(type);
                        // Subtotal excludes tax. For example, a total of 1080 with tax 80 counts
                        // as 1000.
                        long subTotal = order.getTotal() - order.getTax();
                        orderTypeCount.put(type, count == null ? 1 : count + 1);
                        orderTypeTotal.put(type, total == null ? subTotal : total + subTotal);
                        numberOfOrders++;
                        ordersTotal += subTotal;
                        totalSeats += order.getSeats();
                        compsTotal += order.getCompTotal();
                        discountsTotal += order.getDiscountTotal();
                    }
                }
            }
            // Only the keys of paymentIds are used. Each key must resolve to a payment, because
            // the result is dereferenced right away.
            Enumeration<String> p = paymentIds.keys();
            while(p.hasMoreElements()) {
                Payment payment = orderManager.getPayment(p.nextElement());
                // These flags are updated before the void check, so a voided payment can still
                // switch the group-sales headings.
                gratuityAfterTax =  gratuityAfterTax || payment.getOrder().isTipAndGratuityAfterTax();
                gratuityAfterCompAndDisc =  gratuityAfterCompAndDisc || payment.getOrder().isTipAndGratuityBeforeCompAndDisc();
                if(!payment.isVoid()) {
                    String orderId = payment.getOrder().getRemoteId();
                    if((payment.getChange() != 0l && payment.getType() != 1) || payment.getForeignCurrencyCode() != null) {
                        change = true;
                    }
                    if(payment.getSurcharge() != 0) {
                        surcharge = true;
                    }
                    // Each payment lands in one of three buckets. If the user owns the order and
                    // created the payment, it goes to paymentsByOrder and always counts. If the
                    // user owns the order but someone else created the payment, it goes to
                    // paymentsByCreator and counts only when paymentsByOrderCreator is set. If
                    // another user owns the order, it goes to paymentsByOwner and counts only when
                    // the user created it and paymentsByOrderCreator is clear. So one flag decides
                    // whether sales follow the order owner or the payment creator.
                    if(payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user)) {
                        if(payment.getCreatedBy().equals(user)) {
                            TreeSet<Payment> orderPayments = paymentsByOrder.get(orderId);
                            if(orderPayments == null) {
                                orderPayments = new TreeSet<>();
                                paymentsByOrder.put(orderId, orderPayments);
                            }
                            orderPayments.add(payment);
                            // orders of type -9 are subtracted from gross sales
                            if (payment.getOrder().getType() == -9) {
                                gross -= payment.getSubTotal();
                            } else {
                                gross += payment.getSubTotal();
                            }
                            // Each eligible payment adds its whole order's subtotal, seats, comps,
                            // discounts and tax. An order with several payments is therefore
                            // counted once for every payment that passes this check.
                            if (isEligibleForOrderAndSeatCount(payment)) {
                                String type = CustomerOrder.getLabel(payment.getOrder().getType(), countryCode);
                                Integer count = orderTypeCount.get(type);
                                Long total = orderTypeTotal.get(type);
                                long subTotal = payment.getOrder().getTotal() - payment.getOrder().getTax();
                                orderTypeCount.put(type, count == null ? 1 : count + 1);
                                orderTypeTotal.put(type, total == null ? subTotal : total + subTotal);
                                numberOfOrders++;
                                getGroupTotals(groupSales, parentGroupSales, (CustomerOrder)payment.getOrder());
                                ordersTotal += subTotal;
                                totalSeats += payment.getOrder().getSeats();
                                compsTotal += payment.getOrder().getCompTotal();
                                discountsTotal += payment.getOrder().getDiscountTotal();
                                orderTaxTotal += payment.getOrder().getTax();
                            }
                        } else {
                            TreeMap<String, TreeSet<Payment>> paymentsByOrderId = paymentsByCreator.get(payment.getCreatedBy());
                            if(paymentsByOrderId == null) {
                                paymentsByOrderId = new TreeMap<>();
                                paymentsByCreator.put(payment.getCreatedBy(), paymentsByOrderId);
                            }
                            TreeSet<Payment> orderPayments = paymentsByOrderId.get(orderId);
                            if(orderPayments == null) {
                                orderPayments = new TreeSet<>();
                                paymentsByOrderId.put(orderId, orderPayments);
                            }
                            orderPayments.add(payment);
                            if(paymentsByOrderCreator) {
                                if (payment.getOrder().getType() == -9) {
                                    gross -= payment.getSubTotal();
                                } else {
                                    gross += payment.getSubTotal();
                                }
                                if (isEligibleForOrderAndSeatCount(payment)) {
                                    String type = CustomerOrder.getLabel(payment.getOrder().getType(), countryCode);
                                    Integer count = orderTypeCount.get(type);
                                    Long total = orderTypeTotal.get(type);
                                    long subTotal = payment.getOrder().getTotal() - payment.getOrder().getTax();
                                    orderTypeCount.put(type, count == null ? 1 : count + 1);
                                    orderTypeTotal.put(type, total == null ? subTotal : total + subTotal);
                                    numberOfOrders++;
                                    getGroupTotals(groupSales, parentGroupSales, (CustomerOrder)payment.getOrder());
                                    ordersTotal += subTotal;
                                    totalSeats += payment.getOrder().getSeats();
                                    compsTotal += payment.getOrder().getCompTotal();
                                    discountsTotal += payment.getOrder().getDiscountTotal();
                                    orderTaxTotal += payment.getOrder().getTax();
                                }
                            }
                        }
                    } else {
                        User owner = (User) payment.getOrder().getOwner();
                        TreeMap<String, TreeSet<Payment>> paymentsByOrderId = paymentsByOwner.get(owner);
                        if(paymentsByOrderId == null) {
                            paymentsByOrderId = new TreeMap<>();
                            paymentsByOwner.put(owner, paymentsByOrderId);
                        }
                        TreeSet<Payment> orderPayments = paymentsByOrderId.get(orderId);
                        if(orderPayments == null) {
                            orderPayments = new TreeSet<>();
                            paymentsByOrderId.put(orderId, orderPayments);
                        }
                        orderPayments.add(payment);
                        if(!paymentsByOrderCreator && payment.getCreatedBy().equals(user)) {
                            if (payment.getOrder().getType() == -9) {
                                gross -= payment.getSubTotal();
                            } else {
                                gross += payment.getSubTotal();
                            }
                            if (isEligibleForOrderAndSeatCount(payment)) {
                                String type = CustomerOrder.getLabel(payment.getOrder().getType(), countryCode);
                                Integer count = orderTypeCount.get(type);
                                Long total = orderTypeTotal.get(type);
                                long subTotal = payment.getOrder().getTotal() - payment.getOrder().getTax();
                                orderTypeCount.put(type, count == null ? 1 : count + 1);
                                orderTypeTotal.put(type, total == null ? subTotal : total + subTotal);
                                numberOfOrders++;
                                getGroupTotals(groupSales, parentGroupSales, (CustomerOrder)payment.getOrder());
                                ordersTotal += subTotal;
                                totalSeats += payment.getOrder().getSeats();
                                compsTotal += payment.getOrder().getCompTotal();
                                discountsTotal += payment.getOrder().getDiscountTotal();
                                orderTaxTotal += payment.getOrder().getTax();
                            }
                        }
                    }
                }
            }
        }
                
        // Own payments come first, then one block per other owner ("For"), then one per other
        // creator ("By"). The TreeMap keys set the user order.
        if(displayDetails) {
            addPaymentDetails(paymentsByOrder, orderTipPercent, report, change, surcharge, scaleSize, scaleSizeSmall);
            for(com.selnoto.User owner : paymentsByOwner.keySet()) {
                TreeMap<String, TreeSet<Payment>> paymentsByOrderId = paymentsByOwner.get(owner);
                report.add(Formatter.center("For " + owner.getName() , ' ', scaleSizeSmall));
                addPaymentDetails(paymentsByOrderId, orderTipPercent, report, change, surcharge, scaleSize, scaleSizeSmall);
            }
            for(com.selnoto.User creator : paymentsByCreator.keySet()) {
                TreeMap<String, TreeSet<Payment>> paymentsByOrderId = paymentsByCreator.get(creator);
                report.add(Formatter.center("By " + creator.getName() , ' ', scaleSizeSmall));
                addPaymentDetails(paymentsByOrderId, orderTipPercent, report, change, surcharge, scaleSize, scaleSizeSmall);
            }
            // the header lines are inserted above the payment details
            int line = initAppointmentHeaderSize;
            // Inserting at the remembered index pushes the details down, and the post-increment
            // keeps these header lines in their written order.
            report.add(line++, "PAYMENTS:");
            report.add(line++, "");
            // Below 56 columns the headers are padded to the small width and split over more
            // lines. Otherwise fixed 56-character headers are used.
            if (scaleSizeSmall < 56) {
                if (gratuityInProportionToSales) {
                    report.add(line++, "ORDER ID   TYPE     " + Formatter.lpad("%", ' ', scaleSizeSmall - ("ORDER ID   TYPE     ").length()));
                } else {
                    report.add(line++, Formatter.rpad("ORDER ID   TYPE     ", ' ', scaleSizeSmall));
                }
                report.add(line++, Formatter.lpad("SUB TOTAL  GRATUITY       TIP ", ' ', scaleSizeSmall));
                if(change) {
                    if(surcharge) {
                        report.add(line++, Formatter.lpad("TENDERED  CHANGE SURCHARGE ", ' ', scaleSizeSmall));
                    } else {
                        report.add(line++, Formatter.lpad("TENDERED     CHANGE    ", ' ', scaleSizeSmall));
                    }
                } else if(surcharge) {
                    report.add(line++, Formatter.lpad("SURCHARGE               ", ' ', scaleSizeSmall));
                }
                report.add(line++, Formatter.rpad("", '-', scaleSizeSmall));
            } else {
                if (gratuityInProportionToSales) {
                    report.add(line++, "ORDER ID   TYPE           " + "% SUB TOTAL GRATUITY      TIP ");
                } else {
                    report.add(line++, "ORDER ID   TYPE           SUB TOTAL  GRATUITY       TIP ");
                }
                if(change) {
                    if(surcharge) {
                        report.add(line++, "                     TENDERED     CHANGE   SURCHARGE    ");
                    } else {
                        report.add(line++, "                                 TENDERED     CHANGE    ");
                    }
                } else if(surcharge) {
                    report.add(line++, "                               SURCHARGE                ");
                }
                report.add(line++, "--------------------------------------------------------");
            }
        }
        if(displaySummary) {
            if(displayDetails) {
                // Wide separators fall back to the small width when scaleSize is under 42. The
                // same rule is used for every full-width line below.
                report.add(Formatter.rpad("", '=', scaleSize < 42 ? scaleSizeSmall : scaleSize));
                report.add("");
            }
            report.add("SALES" + (gratuityInProportionToSales ? " (proportional)" : "") + ":");
            report.add("");
            // Seats and order-type counts are only filled in the non-proportional branch, so they
            // are printed only there.
            if (!gratuityInProportionToSales) {
                report.add("Seats:" + Formatter.lpad(Integer.toString(totalSeats), ' ', scaleSize - ("Seats:").length()));
                for(String orderType : orderTypeCount.keySet()) {
                    String labelText = orderType + ":";
                    String label = labelText + Formatter.lpad(orderTypeCount.get(orderType).toString(), ' ', scaleSize / 2 - labelText.length());
                    report.add(label + Formatter.lpad(Formatter.formatAmount(orderTypeTotal.get(orderType)), ' ', scaleSize - label.length()));
                }
                String total = "Total Orders:" + Formatter.lpad(Integer.toString(numberOfOrders), ' ', scaleSize / 2 - ("Total Orders:").length());
                report.add(total + Formatter.lpad(Formatter.formatAmount(ordersTotal), ' ', scaleSize - total.length()));
                report.add("");
            }
            String compsTotalSummary = Formatter.formatAmount(compsTotal);
            report.add("Total Comps:" + Formatter.lpad(compsTotalSummary, ' ', scaleSize - ("Total Comps:").length()));
            report.add("Total Discounts:" + Formatter.lpad(Formatter.formatAmount(discountsTotal), ' ', scaleSize - ("Total Discounts:").length()));
            report.add("Gross Sales:" + Formatter.lpad(Formatter.formatAmount(gross), ' ', scaleSize - ("Gross Sales:").length()));
            report.add("Tax:" + Formatter.lpad(Formatter.formatAmount(orderTaxTotal), ' ', scaleSize - ("Tax:").length())); 
            // Net sales are gross minus tax. For example, gross 10800 and tax 800 give 10000.
            report.add("Net Sales:" + Formatter.lpad(Formatter.formatAmount(gross - orderTaxTotal), ' ', scaleSize - ("Net Sales:").length())); 
            if(groupSales.size() > 0) {
                report.add(Formatter.rpad("", '=', scaleSize < 42 ? scaleSizeSmall : scaleSize));
                report.add("");
                report.add((gratuityAfterTax ? "GROSS" : "NET") + " GROUP SALES" + (!gratuityInProportionToSales ? "" : " (proportional)"));
                report.add((gratuityAfterCompAndDisc ? "BEFORE" : "AFTER") + " COMPS AND DISCOUNTS:");
                report.add("");
                report.add("GROUP" + Formatter.lpad("TOTAL", ' ', (scaleSize < 42 ? scaleSizeSmall : scaleSize) - ("GROUP").length()));
                report.add(Formatter.rpad("", '-', scaleSize < 42 ? scaleSizeSmall : scaleSize));
                for(String group : groupSales.keySet()) {
                    Long total = groupSales.get(group);
                    report.add((group) + Formatter.lpad(Formatter.formatAmount(total), ' ', (scaleSize < 42 ? scaleSizeSmall : scaleSize) - group.length()) );
                }        
            }
            // Parent groups are listed only when there are at least two. A single group table is
            // shown as soon as one exists.
            if(parentGroupSales.size() > 1) {
                report.add(Formatter.rpad("", '=', scaleSize < 42 ? scaleSizeSmall : scaleSize));
                report.add("");
                report.add((gratuityAfterTax ? "GROSS" : "NET") + " PARENT GROUP SALES" + (!gratuityInProportionToSales ? "" : " (proportional)"));
                report.add((gratuityAfterCompAndDisc ? "BEFORE" : "AFTER") + " COMPS AND DISCOUNTS:");
                report.add("");
                report.add("PARENT GROUP" + Formatter.lpad("TOTAL", ' ', (scaleSize < 42 ? scaleSizeSmall : scaleSize) - ("PARENT GROUP").length()));
                report.add(Formatter.rpad("", '-', scaleSize < 42 ? scaleSizeSmall : scaleSize));
                for(String parentGroup : parentGroupSales.keySet()) {
                    long total = parentGroupSales.get(parentGroup);
                    report.add(parentGroup + Formatter.lpad(Formatter.formatAmount(total), ' ', (scaleSize < 42 ? scaleSizeSmall : scaleSize) - (parentGroup).length()) );
                }        
            }
        }
        // A missing parameter parses as false and hides the guide. The guide also needs the
        // summary or the details to be shown.
        if (Boolean.parseBoolean(store.getParam("CASH_OUT_USER_SHOW_INDIRECT_TIP_GUIDE")) && (displaySummary || displayDetails)) {
            // An absent percentage means zero. A non-numeric value makes Long.parseLong throw
            // NumberFormatException.
            long indirectPercent1 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_1") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_1"));
            long indirectPercent2 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_2") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_2"));
            long indirectPercent3 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_3") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_3"));
            long indirectPercent4 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_4") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_4"));
            long indirectPercent5 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_5") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_5"));
            long indirectPercent6 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_6") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_6"));
            ArrayList<String> group1 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_1"), ",");
            ArrayList<String> group2 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_2"), ",");
            ArrayList<String> group3 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_3"), ",");
            ArrayList<String> group4 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_4"), ",");
            ArrayList<String> group5 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_5"), ",");
            ArrayList<String> group6 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_6"), ",");
            // Each guide column is 14 characters wide, or 10 on narrow layouts, so three columns
            // fit in one row.
            int header2PaddedLength = 14;
            if (scaleSize < 42) {
                header2PaddedLength = 10;
            }
            // Percentages are in hundredths of a percent. For example, a group total of 20000 at
            // 250 gives round(20000 * 250 / 10000.0) = 500. All six are computed, but zero-percent
            // columns are blanked when printed.
            String tip1 = Formatter.formatAmount(Math.round(getTotal(parentGroupSales, group1, gross, orderTaxTotal) * indirectPercent1 / 10000.0));
            String tip2 = Formatter.formatAmount(Math.round(getTotal(parentGroupSales, group2, gross, orderTaxTotal) * indirectPercent2 / 10000.0));
            String tip3 = Formatter.formatAmount(Math.round(getTotal(parentGroupSales, group3, gross, orderTaxTotal) * indirectPercent3 / 10000.0));
            String tip4 = Formatter.formatAmount(Math.round(getTotal(parentGroupSales, group4, gross, orderTaxTotal) * indirectPercent4 / 10000.0));
            String tip5 = Formatter.formatAmount(Math.round(getTotal(parentGroupSales, group5, gross, orderTaxTotal) * indirectPercent5 / 10000.0));
            String tip6 = Formatter.formatAmount(Math.round(getTotal(parentGroupSales, group6, gross, orderTaxTotal) * indirectPercent6 / 10000.0));
            // The guide section is printed only when at least one of the six percentages is
            // non-zero.
            if (indirectPercent1 != 0 || indirectPercent2 != 0 || indirectPercent3 != 0 || indirectPercent4 != 0 || indirectPercent5 != 0 || indirectPercent6 != 0) {
                report.add(Formatter.rpad("",'=', scaleSize < 42 ? scaleSizeSmall : scaleSize));
                report.add("");
                report.add("INDIRECT TIP GUIDE:");
                report.add("");
                // The guide prints as two rows of three columns. Each row appears only if one of
                // its percentages is non-zero, and a zero-percent group gets a null header so its
                // column stays empty.
                if (indirectPercent1 != 0 || indirectPercent2 != 0 || indirectPercent3 != 0) {
                    addParentGroupsPercentages(report, indirectPercent1, indirectPercent2, indirectPercent3, header2PaddedLength, (scaleSize < 42 ? scaleSizeSmall : scaleSize));
                    addParentGroupsHeader(report, indirectPercent1 == 0 ? null : group1, indirectPercent2 == 0 ? null : group2, indirectPercent3 == 0 ? null : group3, header2PaddedLength, (scaleSize < 42 ? scaleSizeSmall : scaleSize)); 
                    report.add(Formatter.rpad("", '-', scaleSize < 42 ? scaleSizeSmall : scaleSize));
                    report.add(Formatter.rpad(Formatter.rpad(indirectPercent1 == 0 ? "" : tip1, ' ', header2PaddedLength) + Formatter.rpad(indirectPercent2 == 0 ? "" : tip2, ' ', header2PaddedLength) + Formatter.rpad(indirectPercent3 == 0 ? "" : tip3, ' ', header2PaddedLength), ' ', scaleSize < 42 ? scaleSizeSmall : scaleSize));
                    report.add("");
                }
                if (indirectPercent4 != 0 || indirectPercent5 != 0 || indirectPercent6 != 0) {
                    addParentGroupsPercentages(report, indirectPercent4, indirectPercent5, indirectPercent6, header2PaddedLength, (scaleSize < 42 ? scaleSizeSmall : scaleSize));
                    addParentGroupsHeader(report, indirectPercent4 == 0 ? null : group4, indirectPercent5 == 0 ? null : group5, indirectPercent6 == 0 ? null : group6, header2PaddedLength, (scaleSize < 42 ? scaleSizeSmall: scaleSize)); 
                    report.add(Formatter.rpad("", '-', scaleSize < 42 ? scaleSizeSmall : scaleSize));
                    report.add(Formatter.rpad(Formatter.rpad(indirectPercent4 == 0 ? "" : tip4, ' ', header2PaddedLength) + Formatter.rpad(indirectPercent5 == 0 ? "" : tip5, ' ', header2PaddedLength) + Formatter.rpad(indirectPercent6 == 0 ? "" : tip6, ' ', header2PaddedLength), ' ', scaleSize < 42 ? scaleSizeSmall : scaleSize));
                    report.add("");
                }
            }
        }
    }    

}
