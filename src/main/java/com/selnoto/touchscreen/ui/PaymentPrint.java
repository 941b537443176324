/*
 * Describes a payment receipt print job on top of Print. It records whether customer and merchant
 * copies are wanted and carries an openDrawerIfNeeded flag. The main constructor derives the copy
 * flags from the store's receipt settings for the payment's type. read and write carry the three
 * flags after the base fields.
 */
package com.selnoto.touchscreen.ui;

import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;

import java.util.Map;

public class PaymentPrint extends Print {
    protected boolean customerCopy;
    protected boolean merchantCopy;
    protected boolean openDrawerIfNeeded;
    
    public PaymentPrint() {
    }
    
    /**
     * The domain Payment class is named in full because this package has its own Payment type.
     * With a null payment only openDrawerIfNeeded is set, and both copy flags stay false.
     */
    public PaymentPrint(Store store, Terminal terminal, com.selnoto.touchscreen.Payment payment, boolean openDrawerIfNeeded) {
        super(store, terminal);
        if (payment != null) {
            remoteId = payment.getRemoteId();
            // When the store wants a receipt prompt for this payment type, the inherited
            // promptYesNo gets the localized PRINT_PAYMENT_CONFIRM text; otherwise it is left as
            // Print set it.
            if (store.promptForReceipt(payment.getType())) { 
                promptYesNo = Selnoto.getResourceBundle().getString("PRINT_PAYMENT_CONFIRM");
            }
            // A merchant copy needs both the payment and the store to ask for one: true and false
            // gives false. The customer copy depends on the store alone.
            merchantCopy = payment.printMerchantCopy(store) && store.merchantReceipt(payment.getType());
            customerCopy = store.customerReceipt(payment.getType());
        }
        this.openDrawerIfNeeded = openDrawerIfNeeded;
    }
    
    public PaymentPrint(Store store, Terminal terminal, boolean openDrawerIfNeeded) {
        this(store, terminal, null, openDrawerIfNeeded);
    }    
    
    @Override
    public void read(MappingFactory factory, Map in) throws Exception {
        super.read(factory, in);     
        setMerchantCopy(factory.getBoolean(in, "merchantCopy"));
        setCustomerCopy(factory.getBoolean(in, "customerCopy"));
        setOpenDrawerIfNeeded(factory.getBoolean(in, "openDrawerIfNeeded"));
    }

    @Override
    public Map write(MappingFactory factory, boolean small) {
        Map out = super.write(factory, small);
        factory.put(out, "merchantCopy", isMerchantCopy());                                        
        factory.put(out, "customerCopy", isCustomerCopy());                                        
        factory.put(out, "openDrawerIfNeeded", isOpenDrawerIfNeeded());
        return out;
    }

    public boolean isMerchantCopy() {
        return merchantCopy;
    }

    public void setMerchantCopy(boolean merchantCopy) {
        this.merchantCopy = merchantCopy;
    }

    public boolean isCustomerCopy() {
        return customerCopy;
    }

    public void setCustomerCopy(boolean customerCopy) {
        this.customerCopy = customerCopy;
    }

    public boolean isOpenDrawerIfNeeded() {
        return openDrawerIfNeeded;
    }

    public void setOpenDrawerIfNeeded(boolean openDrawerIfNeeded) {
        this.openDrawerIfNeeded = openDrawerIfNeeded;
    }

}
