/*
 * Asks the operator which receipt copies to print, then sends print requests for an order's
 * payments to the web service. The container keeps the choice in two flags that only submit sets,
 * and cancel closes it with both still false. The static show() wraps the container in a Modal and
 * returns it so callers can read the flags. The two show overloads then build a PaymentPrint for
 * the current store and terminal, let the user pick a printer when a prompt list is offered, and
 * post it inside a processing overlay that is removed even on failure.
 */
package com.selnoto.one.ui;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.Printer;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.OrderPaymentInfo;
import com.selnoto.touchscreen.ui.PaymentInfo;
import com.selnoto.touchscreen.ui.PaymentPrint;

public class PrintReceipt extends Container {

    /**
     * Read once per instance from Utilities and used as the label's top and bottom margin.
     */
    private final int margin = Utilities.getMargin();

    /**
     * Both flags stay false unless a print button calls submit, so a cancelled dialog means print
     * nothing.
     */
    private boolean customerCopy;
    
    private boolean merchantCopy;
    
    private SelnotoButton customerCopyButton = new SelnotoButton.Builder()
        .setText(Selnoto.getResourceBundle().getString("CUSTOMER_COPY").toUpperCase())
        .setIcon("print")
        .addActionListener(event->
            submit(true, false))
        .build();

    private SelnotoButton merchantCopyButton = new SelnotoButton.Builder()
        .setText(Selnoto.getResourceBundle().getString("MERCHANT_COPY").toUpperCase())
        .setIcon("print")
        .addActionListener(event->
            submit(false, true))
        .build();

    private SelnotoButton both = new SelnotoButton.Builder()
        .setText(Selnoto.getResourceBundle().getString("BOTH").toUpperCase())
        .setIcon("print")
        .addActionListener(event->
            submit(true, true))
        .build();

    /**
     * Closes without touching the flags, so both remain false and callers print nothing.
     */
    private SelnotoButton cancel = SelnotoButton.Builder.cancel()
        .addActionListener((event) ->
            Utilities.close(this))
        .build();

    private PrintReceipt() {
        super(new BorderLayout());
    
        SpanLabel label = new SpanLabel(Selnoto.getResourceBundle().getString("RECEIPT_TYPE_CONFIRM"));
        ButtonBar bar = new ButtonBar(cancel, customerCopyButton, merchantCopyButton, both);
        
        label.getTextAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getTextAllStyles().setFont(Utilities.font(Configuration.getFontSize()));
        label.setTextBlockAlign(Component.CENTER);
        label.getAllStyles().setMarginTop(margin);
        label.getAllStyles().setMarginBottom(margin);

        // Gives all four buttons a common size so the bar lines up whatever the label lengths.
        setSameSize(customerCopyButton, merchantCopyButton, both, cancel);
        add(BorderLayout.CENTER, label);
        add(BorderLayout.SOUTH, bar);
    }

    /**
     * Stores the choice before closing, so it is already set when the caller reads the getters.
     */
    private void submit(boolean customerCopy, boolean merchantCopy) {
        this.customerCopy = customerCopy;
        this.merchantCopy = merchantCopy;
        Utilities.close(this);
    }

    public boolean isPrintCustomerCopy() {
        return customerCopy;
    }

    public boolean isPrintMerchantCopy() {
        return merchantCopy;
    }

    /**
     * Callers read the flags as soon as this returns. Until a print button runs submit, both flags
     * are false.
     */
    public static PrintReceipt show() {
        PrintReceipt receipt = new PrintReceipt();
        new Modal(Selnoto.getResourceBundle().getString("PRINT_RECEIPT"), receipt).show();
        return receipt;
    }
    
    /**
     * Prints every payment of an order. The path gains an archived segment when archived is true:
     * id 42 gives /ui/order/42/archived/paymentInfo, otherwise /ui/order/42/paymentInfo. The print
     * path is built the same way.
     */
    public static void show(String id, boolean archived) {
        PrintReceipt receipt = show();
        if (receipt.isPrintCustomerCopy() || receipt.isPrintMerchantCopy()) {
            AsyncModal.showProcessing();
            try {
                ResponseEventMessage eventMessage = FormManager.WSSERVICE.getRequest("/ui/order/" + id + "/" + (archived ? "archived/" : "") + "paymentInfo");
                // A reply that is not an OrderPaymentInfo, or one with a null payment list, ends
                // quietly with nothing printed.
                if (eventMessage.getMappable() instanceof OrderPaymentInfo) {
                    OrderPaymentInfo orderPaymentInfo = (OrderPaymentInfo)eventMessage.getMappable();
                    if (orderPaymentInfo.getPayments() != null) {
                        PaymentPrint paymentPrint = new PaymentPrint(Manager.getStore(), Manager.getTerminal(), false);
                        paymentPrint.setMerchantCopy(receipt.isPrintMerchantCopy());
                        paymentPrint.setCustomerCopy(receipt.isPrintCustomerCopy());
                        boolean print = true;
                        // A non-empty prompt list means the user must choose a printer. Choosing
                        // none cancels all printing, and choosing one copies its connection type
                        // and URL into the request.
                        if (paymentPrint.getPromptForPrinter() != null && !paymentPrint.getPromptForPrinter().isEmpty()) {
                            Printer printer = (Printer) Dropdown.pickOne(Selnoto.getResourceBundle().getString("PRINTER"), paymentPrint.getPromptForPrinter());
                            if (printer == null) {
                                print = false;
                            } else {
                                paymentPrint.setPrinterConnType(printer.getConnType());
                                paymentPrint.setPrinterUrl(printer.getConnURL());
                            }
                        }
                        if (print) {
                            // One PaymentPrint is reused, and only its remote id changes per
                            // payment. Each post has its own catch, so a failure is logged and the
                            // remaining payments are still sent.
                            for (PaymentInfo payment : orderPaymentInfo.getPayments()) {
                                paymentPrint.setRemoteId(payment.getRemoteId());
                                try {
                                    FormManager.WSSERVICE.postRequest("/ui/order/" + id + "/" + (archived ? "archived/" : "") + "printPayment", new Mappable[]{paymentPrint});
                                } catch (Exception err) {
                                    Log.e(err);
                                }
                            }
                        }
                    }
                }
            } catch (Exception err) {
                Log.e(err);
            } finally {
                // Runs on every exit path, including the quiet early ones, so the overlay opened
                // above is always removed.
                AsyncModal.disposeProcessing();
            }
        }
    }

    /**
     * Prints a single payment by remote id. Unlike the order variant, the printer is chosen before
     * the processing overlay opens, and the overlay only covers the post.
     */
    public static void show(String id, String remoteId) {
        PrintReceipt receipt = show();
        if (receipt.isPrintCustomerCopy() || receipt.isPrintMerchantCopy()) {
            PaymentPrint paymentPrint = new PaymentPrint(Manager.getStore(), Manager.getTerminal(), false);
            paymentPrint.setMerchantCopy(receipt.isPrintMerchantCopy());
            paymentPrint.setCustomerCopy(receipt.isPrintCustomerCopy());
            paymentPrint.setRemoteId(remoteId);
            boolean print = true;
            if (paymentPrint.getPromptForPrinter() != null && !paymentPrint.getPromptForPrinter().isEmpty()) {
                Printer printer = (Printer) Dropdown.pickOne(Selnoto.getResourceBundle().getString("PRINTER"), paymentPrint.getPromptForPrinter());
                if (printer == null) {
                    print = false;
                } else {
                    paymentPrint.setPrinterConnType(printer.getConnType());
                    paymentPrint.setPrinterUrl(printer.getConnURL());
                }
            }
            if (print) {
                AsyncModal.showProcessing();
                try {
                    FormManager.WSSERVICE.postRequest("/ui/order/"+id+"/printPayment", new Mappable[]{paymentPrint});
                } catch (Exception err) {
                    Log.e(err);
                } finally {
                    AsyncModal.disposeProcessing();
                }
            } 
        }
    }    
    
}
