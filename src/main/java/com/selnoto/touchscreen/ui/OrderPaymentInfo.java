/*
 * Builds a per-order list of payment entries for display. Each entry is copied from the payment's
 * own mapped form, then given a localized label and flags that turn actions on or off. read and
 * write round-trip that list as a list of maps under "payments". When the order has no payments
 * the list stays null, and write then leaves the key out.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.Payment;
import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Store;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Map;

public class OrderPaymentInfo extends MappableAdapter {

    protected String remoteId;
    protected String name;
    protected boolean allowClose;
    /**
     * Null, not empty, when the order has no payments or the map had no "payments" entry.
     */
    protected ArrayList<PaymentInfo> payments;
    
    public OrderPaymentInfo() {
        
    }

    public OrderPaymentInfo(Store store, CustomerOrder order) throws Exception {
        ResourceBundle resourceBundle = ResourceBundle.getInstance();
        this.remoteId = order.getRemoteId();
        this.name = order.getName();
        this.allowClose = order.allowClose(store);

        // Store settings and order-level gratuity values are read once, before the loop, and
        // shared by every payment.
        if (order.getPaymentCount() > 0) {
            // The store fills all three roles of this factory, which is used only to copy each
            // payment into a PaymentInfo.
            MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
            // Boolean.parseBoolean gives false for a missing parameter or anything other than
            // "true" in any case, so both options default to off.
            boolean allowCashTip = Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"));
            boolean allowPrintCreditAuthOnly = Boolean.parseBoolean(store.getParam("ALLOW_PRINT_CREDIT_AUTH_ONLY"));
            boolean taxGratuity = order.isTaxGratuity();
            long gratuitySuggested = order.getGratuitySuggested();
            for (Payment p : order.getPayments()) {
                if (payments == null) {
                    payments = new ArrayList<>();
                }
                PaymentInfo paymentInfo = new PaymentInfo();
                // Writing the payment to a map (not full) and reading it back copies the shared
                // fields before the flags below overwrite theirs.
                paymentInfo.read(factory, p.write(factory, false));
                // The label starts with the localized payment name, and up to three optional
                // suffixes follow in fixed order. These are the foreign currency tendered for
                // cash, then cash back when change is nonzero and shown for that type, then the
                // reference number when it is non-empty.
                StringBuilder labelBuilder = new StringBuilder().append(((com.selnoto.touchscreen.Payment) p).getPaymentName(ResourceBundle.getCurrentLocale()));
                labelBuilder.append(p.getType() == Payment.PAYMENT_CASH && p.getForeignCurrencyCode() != null ? " - " + resourceBundle.getString("TENDERED") + " (" + p.getForeignCurrencyCode() + "): " + Formatter.formatAmount(p.getForeignCurrencyTendered()) : "");
                labelBuilder.append(p.getChange() != 0 && com.selnoto.touchscreen.Payment.showCashBack(store, p.getType()) ? " - " + resourceBundle.getString("CASH_BACK") + ": " + Formatter.formatAmount(p.getChange()) : "");
                labelBuilder.append(p.getReferenceNumber() == null || p.getReferenceNumber().length() <= 0 ? "" : " (" + resourceBundle.getString("REF_NUM") + ": " + p.getReferenceNumber() + ")");
                paymentInfo.setLabel(labelBuilder.toString());
                paymentInfo.setVoided(p.isVoid());
                // Subtotal editing is allowed only for non-void auth-only payments on non-refund
                // orders.
                paymentInfo.setSubTotalEnabled(!p.isVoid() && order.getType() != CustomerOrder.TYPE_REFUND && p.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY);
                // Gratuity needs a non-void payment on a non-refund order that is neither online
                // credit nor PAYMENT_NOSHER, with tax gratuity off and a nonzero suggested
                // gratuity. The terminal check just below can still clear it.
                paymentInfo.setGratuityEnabled(!p.isVoid() && order.getType() != CustomerOrder.TYPE_REFUND && p.getType() != Payment.PAYMENT_ONLINE_CREDIT && p.getType() != Payment.PAYMENT_NOSHER && !taxGratuity && gratuitySuggested != 0);

                // Tips follow the same void, refund and type exclusions, and cash payments qualify
                // only when ALLOW_CASH_TIP is true.
                paymentInfo.setTipEnabled(!p.isVoid() && order.getType() != CustomerOrder.TYPE_REFUND && p.getType() != Payment.PAYMENT_ONLINE_CREDIT && p.getType() != Payment.PAYMENT_NOSHER && (p.getType() != Payment.PAYMENT_CASH || allowCashTip));
                if (p.getPaymentTerminal() != null && !p.getPaymentTerminal().supportsGratuityAdjust()) {
                    paymentInfo.setGratuityEnabled(false);
                }
                // Auth-only payments print only with a terminal and the store option on. Other
                // payments print when there is no terminal, the terminal does not print, or it can
                // reprint.
                if(p.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) {
                    paymentInfo.setPrintEnabled(p.getPaymentTerminal() != null && allowPrintCreditAuthOnly);
                } else {
                    paymentInfo.setPrintEnabled(p.getPaymentTerminal() == null || !p.getPaymentTerminal().supportsPrint() || p.getPaymentTerminal().supportsReprint());
                }
                // Incremental auth shows for non-void auth-only payments when either the Manager's
                // credit handler supports it or the payment's terminal has INCREMENTAL_AUTH set.
                paymentInfo.setShowIncrementalAuth(!p.isVoid() && p.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY && ((Manager.getCreditPaymentHandler() != null && Manager.getCreditPaymentHandler().supportsIncrementalAuth()) || (p.getPaymentTerminal() != null && p.getPaymentTerminal().getBooleanParam("INCREMENTAL_AUTH"))));
                paymentInfo.setUnfinalized(p.isUnfinalized());
                payments.add(paymentInfo);
            }
        }
    }

    public void read(MappingFactory factory, Map map) throws Exception {
        super.read(factory, map);
        setRemoteId(factory.getString(map, "remoteId"));
        setName(factory.getString(map, "name"));
        setAllowClose(factory.getBoolean(map, "allowClose"));
        // The "payments" entry is cast to a list of maps, and each one is turned into a
        // PaymentInfo through the factory. A missing key leaves payments null.
        if (map.get("payments") != null) {
            payments = new ArrayList<PaymentInfo>();
            for (Map paymentMap : (ArrayList<Map>) map.get("payments")) {
                payments.add(factory.create(PaymentInfo.class, paymentMap));
            }
        }
    }

    public Map write(MappingFactory factory, boolean full) {
        Map map = super.write(factory, full);
        factory.put(map, "remoteId", getRemoteId());
        factory.put(map, "name", getName());
        factory.put(map, "allowClose", isAllowClose());
        // Each entry is written with the same full flag, and the list is put into the map before
        // it is filled.
        if (payments != null) {
            ArrayList<Map> paymentsList = new ArrayList<Map>();
            map.put("payments", paymentsList);
            for (PaymentInfo info : payments) {
                paymentsList.add(info.write(factory, full));
            }
        }
        return map;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<PaymentInfo> getPayments() {
        return payments;
    }

    public void setPayments(ArrayList<PaymentInfo> payments) {
        this.payments = payments;
    }
    
    public boolean isAllowClose() {
        return allowClose;
    }

    public void setAllowClose(boolean allowClose) {
        this.allowClose = allowClose;
    }

}
