/*
 * Represents a payment on the touchscreen client and carries it from tender through posting,
 * receipt printing and order closing. getPaymentName builds the label shown for a payment from its
 * type, card number, name and approval, and the print overloads turn a copy choice into a printer
 * connection, optional cash drawer opening and merchant and customer receipts. The static
 * postProcessPayment entry point runs after a payment has been taken: it may first route a future
 * order's payment through a new deposit order, then writes the payment under the order manager's
 * write lock, fires activity events, books tips through petty cash, collects the Print jobs the
 * caller must run, and closes the order when allowed. The writePayment overloads all funnel into
 * the order manager and return null on failure, which every poster checks before going on.
 * populateCashPayment and cashBackInfo build a cash payment and the change message shown for it.
 */
package com.valvaza.touchscreen;

import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.torberix.device.EpsonT88;
import com.torberix.util.Formatter;
import com.torberix.util.ObjectSafe;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.valvaza.terminal.ingenico.iconnect.TerminalClient;
import com.valvaza.touchscreen.rest.internal.ui.Application;
import com.valvaza.touchscreen.rest.internal.ui.OrderRest;
import com.valvaza.touchscreen.ui.Order;
import com.valvaza.touchscreen.ui.OrderPrint;
import com.valvaza.touchscreen.ui.PaymentPrint;
import com.valvaza.touchscreen.ui.Print;
import lombok.SneakyThrows;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class Payment extends com.valvaza.Payment implements SettableId {
    /**
     * Creates a payment with no order, for use by subclasses and the framework.
     */
    protected Payment() {}
    
    /**
     * Assigns the order field directly, so unlike setOrder no write listener is registered on the
     * serializer.
     */
    public Payment(CustomerOrder order) {
        this.order = order;
    }
    
    @Override
    public void setId(long id) {
        // An id of -1 is ignored, so the payment keeps whatever id it already has.
        if(id != -1) {
            this.id = id;
        }
    }
    
    @Override
    public void setOrder(com.valvaza.CustomerOrder order) {
        // Moves the serializer's write listener from the previous order to the new one, so only
        // the current order is registered for this payment.
        if(this.order != null) {
            getSerializer(Factory.getInstance()).removeWriteListener(this.order);
        }
        
        getSerializer(Factory.getInstance()).addWriteListener(order);
        this.order = order;
    }
    
    /**
     * Builds the display name from the payment type; any type not handled below, including -1, 0
     * and types above 16, yields an empty string.
     */
    public String getPaymentName(String language) {
        int type = getType();
        String paymentName = "";
        if(type < -1) {
            // Label is used as is for these types
            paymentName = getLabel(Manager.getStore(), type, language);
            // A non-empty name is appended after a colon, for example label plus ": Ann".
            paymentName = paymentName + (getName() == null || getName().length() == 0 ? "" : ": " + getName());
        } else {
            switch(type) {
                case 3:
                case 9: {
                    String prefix = null;
                    if(type == 3) {
                        prefix = "DB: ";
                    } else if(type == 9) {
                        prefix = "X DB: ";
                    }
                    // A number without '*' is shortened through getLast4Digits(), while a number
                    // already holding '*' is shown as stored; with a null number only the prefix
                    // remains.
                    if(number != null && !number.contains("*")) {
                        paymentName = prefix + getLast4Digits();
                    } else if(number != null) {
                        paymentName = prefix + number;
                    } else {
                        paymentName = prefix;
                    }
                    // A name goes in front with a dash, so type 3 with name "Ann" gives "Ann-DB: "
                    // followed by the digits.
                    if(getName() != null && getName().length() != 0) {
                        paymentName = getName() + "-" + paymentName;
                    }
                    break;
                }
                case 2:
                case 8:
                case 10: {
                    String prefix = null;
                    if(type == 2) {
                        prefix = "CC: ";
                    } else if(type == 8) {
                        prefix = "X CC: ";
                    } else if(type == 10) {
                        prefix = "TAB: ";
                    }
                    // Same rule as the debit branch: e.g. type 2, name "Bob" and an unmasked
                    // number give "Bob-CC: " plus getLast4Digits().
                    if(number != null && !number.contains("*")) {
                        paymentName = prefix + getLast4Digits();
                    } else if(number != null) {
                        paymentName = prefix + number;
                    } else {
                        paymentName = prefix;
                    }
                    
                    if(getName() != null && getName().length() != 0) {
                        paymentName = getName() + "-" + paymentName;
                    }
                    break;
                }
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                case 11:
                case 12:
                case 13:
                case 14: 
                case 15: {
                    // These types show the store label in upper case plus ": name" when a name is
                    // set.
                    paymentName = getLabel(Manager.getStore(), type, language).toUpperCase();
                    paymentName = paymentName + (getName() == null || getName().length() == 0 ? "" : ": " + getName());
                    break;
                }
                case 16: {
                    paymentName = getLabel(Manager.getStore(), type, language).toUpperCase();
                    // Type 16 prefers the name; with no name it falls back to ": approval", and
                    // with neither only the upper-cased label is left.
                    paymentName = paymentName + (getName() == null || getName().length() == 0 ? (getApproval() == null || getApproval().length() == 0 ? "" : ": " + getApproval()) : ": " + getName());
                    break;
                }
            }
        }
        return paymentName;
    }    
    
    public boolean printMerchantCopy(Store store) {
        // With no MINIMUM_AMOUNT_MERCHANT_COPY param the minimum is -1, so any non-negative amount
        // qualifies; a non-numeric value makes Long.parseLong throw.
        long minimumAmountMerchantCopy = store.getParam("MINIMUM_AMOUNT_MERCHANT_COPY") == null ? -1 : Long.parseLong(store.getParam("MINIMUM_AMOUNT_MERCHANT_COPY"));
        // Compares subtotal plus surcharge against the minimum, e.g. minimum 500 with subtotal 300
        // and surcharge 250 gives 550 and so true.
        return getSubTotal() + getSurcharge()  >= minimumAmountMerchantCopy;
    }
    
    /**
     * Print TS Payment Receipt
     * 
     * @param store
     * @param terminal
     * @param user
     * @param copy 0=Customer 1=Merchant 2=CustomerAndMerchant 3=Nothing
     * 
     * @return 
     */
    public Status print(Store store, Terminal terminal, User user, int copy) {
        Status status = new Status();
        boolean printMerchantCopy;
        boolean printCustomerCopy;
        
        // Maps the copy code onto the two print flags; codes other than 0 to 3 print no receipt
        // but still reach the overload below.
        switch(copy) {
            case 0: { // CUSTOMER
                printMerchantCopy = false;
                printCustomerCopy = true;
                break;
            }
            case 1: { // MERCHANT
                printMerchantCopy = true;
                printCustomerCopy = false;
                break;
            }
            case 2: { // CUSTOMER AND MERCHANT
                printMerchantCopy = true;
                printCustomerCopy = true;
                break;
            }
            case 3: {
                // Code 3 returns a fresh Status at once, so no printer connection is made and no
                // drawer is opened.
                return status;
            }
            default: {
                printMerchantCopy = false;
                printCustomerCopy = false;
                break;
            }
        }
        
        // The drawer flag is passed as false, yet the drawer can still open when
        // TS_CASH_DRAWER_OPEN_FOR_EACH_PAYMENT is set, and printAuthorized is always true here.
        return print(store, terminal, user, printMerchantCopy, printCustomerCopy, false, true);
    }
    
    public Status print(Store store, Terminal terminal, User user, boolean printMerchantCopy, boolean printCustomerCopy, boolean openCashDrawer, boolean printAuthorized) {
        // Printer settings stored as values on the payment override the configured printer for
        // this call and are removed right after, so they apply to one print only.
        Status status = print(store, terminal, user, printMerchantCopy, printCustomerCopy, openCashDrawer, printAuthorized, getValue("printerConnType"), getValue("printerUrl"));        
        removeValue("printerConnType");
        removeValue("printerUrl");
        return status;
    }
    
    public Status print(Store store, Terminal terminal, User user, boolean printMerchantCopy, boolean printCustomerCopy, boolean openCashDrawer, boolean printAuthorized, String printerConnType, String printerUrl) {   
        Status status = new Status();     
        ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
        boolean moduleCashInOutEnabled = Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT"));
        // The drawer opens when requested, the store opens it for this type and, with the cash
        // in/out module on, the payment has a drawer; the per-payment terminal setting forces it
        // regardless.
        boolean openDrawer = (openCashDrawer && store.openDrawer(getType()) && (!moduleCashInOutEnabled || (getCashDrawer() != null))) || Configuration.getBooleanParam(terminal, store, "TS_CASH_DRAWER_OPEN_FOR_EACH_PAYMENT");
        // With nothing to print and no drawer to open, the call returns an empty Status without
        // touching any device.
        if(printMerchantCopy || printCustomerCopy || openDrawer) {
            String drawerNumber = null;
            // A drawer number is only chosen when cash handling is configured and, if
            // CHECK_NO_SALE_PERMISSION is set, the user holds NO_SALE; otherwise drawerNumber
            // stays null and no drawer is kicked.
            if(openDrawer && (moduleCashInOutEnabled || Configuration.getBooleanParam(terminal, store, "TS_CASH_DRAWER"))) {
                if(!Boolean.parseBoolean(store.getParam("CHECK_NO_SALE_PERMISSION")) || user.isGranted("NO_SALE")) {
                    if(getCashDrawer() != null) {
                        com.valvaza.Terminal.TerminalCashDrawer cashDrawer = terminal.getTerminalCashDrawer(getCashDrawer());
                        // Only a drawer URL of "-1" or of exactly one character is accepted as a
                        // drawer number; any other URL leaves drawerNumber null.
                        if(cashDrawer != null && cashDrawer.getUrl() != null && (cashDrawer.getUrl().equals("-1") || cashDrawer.getUrl().length() == 1)) {
                            drawerNumber = cashDrawer.getUrl();
                        }                                    
                    } else {
                        // A payment without its own drawer uses drawer "0".
                        drawerNumber = "0";
                    }                     
                }     
            }                                 
            // Drawer "-1" is opened by the payment terminal when it supports that, otherwise by
            // the native CashDrawer, and never through the receipt printer.
            if(openDrawer && drawerNumber != null && drawerNumber.equals("-1")) {
                if(terminal.getPaymentTerminal() != null && Manager.getTerminalClient(Manager.getStore(), terminal.getPaymentTerminal()).supportsOpenDrawer()) {
                    try {
                        status = Manager.getTerminalClient(Manager.getStore(), terminal.getPaymentTerminal()).openDrawer();
                        // A successful terminal open clears the error flag on the status the
                        // terminal returned; a thrown exception only sets the message.
                        status.setError(false);
                    } catch(Exception e) {
                        Log.e(e);
                        status.setMessage(resourceBundle.getString("OPEN_DRAWER_ERROR"));
                    }
                } else {
                    com.selnoto.one.pax.CashDrawer cashDrawer = NativeLookup.create(com.selnoto.one.pax.CashDrawer.class);
                    if(cashDrawer.isSupported()) {
                        // A failed native open only sets a message; the status error flag is left
                        // as it was.
                        if(!cashDrawer.openDrawer()) {
                            status.setMessage(ValvaZa.getResourceBundle().getString("OPEN_DRAWER_ERROR"));
                        }
                    }
                }
                // Cleared so the printer path below does not kick a drawer that was already
                // handled.
                openDrawer = false;
            }
            // Rechecked because clearing openDrawer may leave nothing to do, in which case no
            // printer connection is opened.
            if(printMerchantCopy || printCustomerCopy || openDrawer) {
                PrinterConnection printerConnection = new PrinterConnection();
                try {
                    // Explicit connection settings are used only when both are given; otherwise
                    // the configured printer type and URL are used.
                    if(printerConnType != null && printerUrl != null) {
                        printerConnection.connect(printerConnType, printerUrl);
                    } else {
                        printerConnection.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
                    }
                    OutputStream out = printerConnection.getOutputStream();
                    com.torberix.device.Printer printer = printerConnection.getPrinter();         
                    // The '@' escape is sent twice before any drawer kick or receipt output.
                    printer.escape(out, '@');
                    printer.escape(out, '@');
                    // Only an EpsonT88 printer can kick the drawer, using the first character of
                    // drawerNumber, e.g. '0' for the default drawer.
                    if(printer instanceof EpsonT88 && openDrawer && drawerNumber != null) {  // Open First
                        ((EpsonT88) printer).openDrawer(out, drawerNumber.charAt(0));  
                    }
                    // The merchant copy prints before the customer copy; the boolean after the
                    // payment tells Receipt.printPayment which copy it is printing.
                    if(printMerchantCopy) {
                        Receipt.printPayment(printer, out, store, this, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines(), true, printAuthorized);
                    }                
                    if(printCustomerCopy) {
                        Receipt.printPayment(printer, out, store, this, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines(), false, printAuthorized);
                    }
                } catch(Exception ioe) {
                    Log.e(ioe);
                    status.setError(true);
                    status.setMessage(resourceBundle.getString("PRINT_RECEIPT_ERROR"));
                } finally {
                    try {
                        // A failed close is only logged, so it never replaces the status already
                        // built.
                        printerConnection.close();
                    } catch (Exception e) {
                        Log.e(e);
                    }                            
                }
            } 
        }
        return status;
    } 

    @SneakyThrows
    public static List<Print> postProcessPayment(UIRequestEventMessage request, Store store, Terminal terminal, User user, Payment payment, OrderBackupManager orderBackupManager, boolean setOrder, int newOrder, int onlineOrder, int orderDetailView, Status status) {
        Payment processedPayment = payment;
        CustomerOrder order = (CustomerOrder) payment.getOrder();
        List<Print> prints = new ArrayList<>();      
        
        boolean processGiftCard = true;
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();

        String possibleNextApproval = null;
        // For TerminalClient terminals with host data, the follow-up approval is fetched now and
        // the host data cleared, so the next call on this payment does not fetch it again.
        if(payment.getPaymentTerminal() != null &&  payment.getPaymentTerminal().getType().equals(TerminalClient.class.getName()) && payment.getHostData() != null &&  !payment.getHostData().isEmpty() ) {
            TerminalClient client = (TerminalClient) Manager.getTerminalClient(store, (PaymentTerminal) payment.getPaymentTerminal());
            possibleNextApproval = client.getNextApproval(payment.getHostData());
            payment.setHostData(null);
        }

        // A future order paid with any type except 7 is not paid directly: the amount is placed on
        // a new deposit order first.
        if(order.isFutureOrder() && payment.getType() != 7) {
            ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
            // create new deposit order
            CustomerOrder newDepositOrder = Manager.newOrder(terminal, user);
            OrderBackupManager newOrderBackupManager = new OrderBackupManager();

            try {
                newDepositOrder.setName(resourceBundle.getString("DEPOSIT"));
                // The deposit order takes the original order's customer for its name and customer,
                // with seats reset and tax override from the store param.
                newDepositOrder.setName((Customer)order.getCustomer(), order.getCustomer() == null ? null : order.getCustomer().getName());
                newDepositOrder.setCustomer(order.getCustomer());
                newDepositOrder.setSeats(0); // reset seats
                newDepositOrder.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE"))); // check store param            

                newOrderBackupManager.setOrder(newDepositOrder);
                Manager.fireActivity(new ActivityEvent(4, newDepositOrder));

                // The deposit is sized by payment total minus surcharge; a null selection means no
                // deposit can be made, so nothing further is posted for this payment.
                DepositSelection selection = CustomerOrder.addDeposit(store, terminal, user, newDepositOrder, order.getCustomer().getId(), order.getCustomer().getName(), (payment.getTotal() - payment.getSurcharge()), order.getRemoteId(), status);
                if(selection == null) {
                    processGiftCard = false;
                } else if(OrderRest.addSelection(store, newDepositOrder, selection, true, true, status)) {
                    // The new deposit order is write-locked before writeOrder and unlocked in the
                    // finally below.
                    orderSafe.lockWriteLock(newDepositOrder.getRemoteId()); 
                    try {
                        newDepositOrder = CustomerOrder.writeOrder(store, terminal, user, newDepositOrder, newOrderBackupManager, false, true, true);
                        newOrderBackupManager.setOrder(newDepositOrder);

                        long gratuity = payment.getGratuity();
                        long tip = payment.getTip();
                        payment.setGratuity(0);
                        payment.setTip(0);
                        // Tip and gratuity are folded into the subtotal for the deposit, e.g.
                        // subtotal 1000, gratuity 150 and tip 50 become subtotal 1200 with both
                        // extras at zero.
                        payment.setSubTotal(payment.getSubTotal() + gratuity + tip);
                        // Posts the reworked payment on the deposit order with setOrder true, so
                        // the private poster closes that order after writing; its Print jobs are
                        // not added to the returned list.
                        postProcessPayment(request, store, terminal, user, newDepositOrder, payment, orderBackupManager, true, orderDetailView, status);                        

                        String serviceUrl = PaymentClient.getPaymentTypeUrl(store, 7);
                        if(serviceUrl != null && serviceUrl.length() > 0) {                            
                            CustomerClient customerService = new CustomerClient();    
                            Hashtable<String, String> parameterHolder = new Hashtable<>();
                            // The order manager is processed and the original order reloaded from
                            // it when present, so the new payment below attaches to its current
                            // state.
                            Manager.getOrderManager().process(true);
                            if(Manager.getOrderManager().contains(order.getRemoteId())) {
                                order = (CustomerOrder) Manager.getOrderManager().getOrder(order.getRemoteId());
                            }
                            // create payment on original order to enter third party sale of gift card
                            parameterHolder.put("TERMINAL_ID", Long.toString(payment.getTerminal().getId()));
                            try {
                                // The copy gets back the tip and gratuity taken out above, e.g. a
                                // copied subtotal of 1200 returns to 1000 with gratuity 150 and
                                // tip 50, and becomes type 7 with card type 0 and no terminal or
                                // drawer.
                                Payment newPayment = Manager.getOrderManager().newPayment(order);
                                Manager.getOrderManager().copyPaymentProperties(newPayment, payment, false);
                                newPayment.setGratuity(gratuity);
                                newPayment.setTip(tip);
                                newPayment.setSubTotal(newPayment.getSubTotal() - gratuity - tip);
                                newPayment.setType(7);
                                newPayment.setCardType(0);
                                newPayment.paymentTerminal = null;
                                newPayment.cashDrawer = null;
                                newPayment.setName(order.getCustomer().getName());
                                parameterHolder.put("STORE_ID", Long.toString(store.getId()));
                                parameterHolder.put("CUSTOMER_ID", Long.toString(order.getCustomer().getId()));
                                parameterHolder.put("ORDER_ID", Long.toString(order.getId()));
                                parameterHolder.put("PAYMENT_NAME", newPayment.getName());
                                parameterHolder.put("PAYROLL_TIP", Boolean.valueOf(newPayment.isPayrollTip()).toString());
                                parameterHolder.put("GRATUITY", Long.toString(newPayment.getGratuity()));
                                parameterHolder.put("SURCHARGE", Long.toString(newPayment.getSurcharge()));
                                parameterHolder.put("MANAGER_ID", "-1");
                                parameterHolder.put("PAYMENT_ID", "-1");
                                parameterHolder.put("PAYMENT_REMOTE_ID", newPayment.getRemoteId());
                                parameterHolder.put("CREATED_BY", Long.toString(user.getId()));
                                parameterHolder.put("VOID_BY", "-1");

                                // Card holder data is cleared right after the sale whatever its
                                // outcome.
                                Status saleStatus = customerService.sale(serviceUrl, parameterHolder, store, newPayment);
                                newPayment.clearCardHolderData();      
                                if(saleStatus.isSuccess()) {
                                    // Only an approved sale replaces processedPayment, so the
                                    // posting below uses the type 7 copy; a declined one stops
                                    // further posting.
                                    processGiftCard = newPayment.isApproved();
                                    if(processGiftCard) {
                                        processedPayment = newPayment;
                                    }
                                    // The response text, plus the balance when one is returned, is
                                    // shown on decline or whenever DO_NOT_SHOW_APPROVAL is off.
                                    if(!newPayment.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL"))) {
                                        status.setMessage(newPayment.getResponseMsg() + (newPayment.getBalance() == null ? "" : "\n\n" + resourceBundle.getString("BALANCE") + ": " +  Formatter.formatAmount(newPayment.getBalance().longValue())));
                                    }
                                } else {
                                    processGiftCard = false;
                                    status.setError(true);
                                    status.setMessage(saleStatus.getMessage());
                                }
                            } catch (Exception e) {
                                Log.e(e);
                                status.setError(true);
                                status.setMessage(resourceBundle.getString("PAYMENT_ERROR"));
                                processGiftCard = false;
                            }
                        } else {
                            // Without a service URL for type 7 no sale is made and processing
                            // continues with processedPayment as it stands.
                            processGiftCard = true;
                        }
                        orderBackupManager.release();
                    } catch (Exception e) {
                        Log.e(e);
                        status.setError(true);
                        // When the deposit order is still new the bill-payment text is shown,
                        // otherwise the exception's own message.
                        status.setMessage(newDepositOrder != null && newDepositOrder.isNew() ? ValvaZa.getResourceBundle().getString("BILL_PAYMENT_NEW_ORDER") : e.getMessage());
                        processGiftCard = false;
                    } finally {
                        orderSafe.unlockWriteLock(newDepositOrder.getRemoteId());
                    }
                }
            } finally {
                newOrderBackupManager.release();
            }
        }        
        
        // setOrder picks the poster that updates the working order, handles cash back and
        // navigation; otherwise the plain poster writes and may close the order.
        if(processGiftCard) {
            if(setOrder) {
                prints.addAll(postProcessPaymentInsideOrder(request, store, terminal, user, order, processedPayment, orderBackupManager, newOrder, onlineOrder, orderDetailView, status)); 
            } else {
                prints.addAll(postProcessPayment(request, store, terminal, user, order, processedPayment, orderBackupManager, false, orderDetailView, status)); 
            }
        }
                            
        // When the terminal supplied a follow-up approval, a new payment with the processed
        // payment's amounts, type, creator, terminal, drawer and seat is processed through the
        // terminal and posted by calling this method again, so each further approval it yields
        // repeats the step.
        if(processedPayment.getPaymentTerminal() != null &&  processedPayment.getPaymentTerminal().getType().equals(TerminalClient.class.getName()) && possibleNextApproval != null && !possibleNextApproval.isEmpty()) {
            TerminalClient client = (TerminalClient) Manager.getTerminalClient(store, (PaymentTerminal) processedPayment.getPaymentTerminal());
            Payment newPayment = Manager.getOrderManager().newPayment(order);
            String seatNr = processedPayment.getValue("seat");
            newPayment.setSubTotal(processedPayment.getSubTotal());
            newPayment.setSurcharge(processedPayment.getSurcharge());
            newPayment.setGratuity(processedPayment.getGratuity());
            newPayment.setTip(processedPayment.getTip());
            newPayment.setType(processedPayment.getType()) ;
            newPayment.setPayrollTip(processedPayment.isPayrollTip());
            newPayment.setCreatedBy(processedPayment.getCreatedBy());
            newPayment.setTerminal(processedPayment.getTerminal());
            newPayment.setPaymentTerminal(processedPayment.getPaymentTerminal());
            newPayment.setCashDrawer(processedPayment.getCashDrawer());
            if (seatNr != null && !seatNr.isEmpty())
                newPayment.setValue("seat",seatNr);
            client.processPayment(store, possibleNextApproval, newPayment, null);
            prints.addAll(postProcessPayment(request, store, terminal, user, newPayment, orderBackupManager, setOrder, newOrder, onlineOrder, orderDetailView, status));
        }
        return prints;
    }
    
    @SneakyThrows
    private static List<Print> postProcessPaymentInsideOrder(UIRequestEventMessage request, Store store, Terminal terminal, User user, CustomerOrder order, Payment payment, OrderBackupManager orderBackupManager, int newOrder, int onlineOrder, int orderDetailView, Status status) {
        // Only orders already known to the order manager are written through writePayment; others
        // just get the payment added locally.
        boolean writePayment = Manager.getOrderManager().contains(order.getRemoteId());
        List<Print> prints = new ArrayList<>(); 
        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe(); 

        orderSafe.lockWriteLock(order.getRemoteId());
        boolean autoprint = false;

        try {
            boolean tab = payment.getType() == 10;
            if(!writePayment) {
                order.add(payment);
            } else {
                // After writing, the manager's order and the backup are replaced by the written
                // copy and the payment by that copy's entry with the same remote id.
                CustomerOrder writtenOrder = writePayment(payment, true);
                // A payment that could not be written leaves the order as it was and is reported.
                if(writtenOrder == null) {
                    status.setError(true);
                    status.setMessage(ValvaZa.getResourceBundle().getString("PAYMENT_ERROR"));
                    return prints;
                }
                order = Manager.getOrderManager().setOrder(writtenOrder);
                payment = (Payment) order.getPayment(payment.getRemoteId());
                orderBackupManager.setOrder(order);
            }              
            
            // Section for handling tab payments
            if(tab || payment.getType() == 12) {
                if(payment.getName() != null && payment.getName().trim().length() > 0) {
                    if(order.getAreaLocation() == null) {
                        order.setName(payment.getName());
                    } else {
                        order.setName(order.getName() + "-" +  payment.getName());
                    }
                    if(writePayment) {
                        order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, orderBackupManager, false, true, true));
                        orderBackupManager.setOrder(order);
                    }                
                }
            }

            // Event 20 fires for every posted payment, 22 only with a tip and 23 only with a
            // gratuity.
            Manager.fireActivity(new ActivityEvent(20, payment));
            if(payment.getTip() != 0) {
                Manager.fireActivity(new ActivityEvent(22, payment));
            }
            if(payment.getGratuity() != 0) {
                Manager.fireActivity(new ActivityEvent(23, payment));            
            }
        } finally {
            // Unlocks by the current order's remote id, which is assumed to match the id locked
            // above.
            orderSafe.unlockWriteLock(order.getRemoteId()); 
        }

        // Tips and gratuity go through petty cash only when both store params are on, e.g. tip 200
        // and gratuity 100 pass -300 unless the order type is -9, which passes +300.
        long tipAndGratuity = payment.getTip() + payment.getGratuity();
        if(tipAndGratuity > 0 && Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH"))) {
            tipAndGratuity = payment.getOrder().getType() != -9 ? -tipAndGratuity : tipAndGratuity;
            CashDrawer cashDrawer = (CashDrawer) payment.getCashDrawer();
            // Without a drawer on the payment the store chooses one and returns it, which is then
            // the drawer opened when the open-drawer param is set.
            if(cashDrawer == null) {
                cashDrawer = store.handleTipAndGratuityThroughPettyCash(user, terminal, tipAndGratuity);
            } else {
                store.handleTipAndGratuityThroughPettyCash(user, terminal, cashDrawer, tipAndGratuity);
            }
            if(cashDrawer != null && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER"))) {
                cashDrawer.openDrawer(terminal);
            }         
        }
        
        Display.displayPayment(store, payment);
        // An automatic payment print is queued only for types the payment terminal does not print
        // itself and that are not excluded here.
        if(!Configuration.isExtCredit(store, payment.getType()) && !Configuration.isExtDebit(payment.getType()) && payment.getType() != 11 && payment.getType() != 12 && payment.getType() != 10 && (payment.getPaymentTerminal() == null || !payment.getPaymentTerminal().supportsPrint())) { // Print unless ext credit/debit, types 10-12 or printed by the payment terminal
            prints.add(new PaymentPrint(store, terminal, payment, true));
            autoprint = true;
        }
        // Quick-sale orders also get an order print for non-type-1 payments, unless the automatic
        // print already covers order details or the store turns the customer receipt off.
        if(writePayment && order.isQuickSale() && payment.getType() != 1) {
            if(!autoprint || !Boolean.parseBoolean(store.getParam("PRINT_CUSTOMER_COPY_ORDER_DETAILS"))) {
                if(!Boolean.parseBoolean(store.getParam("QS_DO_NOT_PRINT_CUSTOMER_RECEIPT"))) {
                    OrderPrint orderPrint = new OrderPrint(store, terminal, order);
                    orderPrint.setOrderDetailView(orderDetailView);
                    prints.add(orderPrint); 
                }
            }
        }
        
        // Sets the change message on status before the close step below, which may set the next
        // screen.
        cashBackInfo(payment, status);
        if(order.autoClose(store)) {  // Automatically close order
            if(!writePayment) {
                // An order that was never written is sent here first so the close step works on
                // the sent order.
                order = Manager.sendWorkingOrder();
            }

            if(order.isQuickSale()) {
                if(CustomerOrder.processCloseOrder(request, store, terminal, user, orderBackupManager, orderDetailView, status)) {
                    // After a closed quick sale, the kiosk stays on the order view,
                    // LOGOUT_AFTER_SEND logs out, QS_ONE_ORDER_AT_A_TIME returns home, and
                    // otherwise the next quick sale starts.
                    if(Manager.getTerminal().isKiosk()) {
                        status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                    } else if(user.isGranted("LOGOUT_AFTER_SEND")) {
                        Application.generateLogout(status);                        
                    } else if(Boolean.parseBoolean(store.getParam("QS_ONE_ORDER_AT_A_TIME"))) {
                        Application.generateMap(status).put("home", true);
                    } else {
                        // Orders of type -10 start the next quick sale with the same type; others
                        // use the configured quick-sale type.
                        if(order.getType() == -10) {
                            Application.generateNextQS(status, -10);
                        } else {
                            Application.generateNextQS(status, Configuration.getQSOrderType());
                        }
                    }
                } else {
                    // When closing fails, status shows the order view so the user stays on the
                    // order.
                    status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                }
            } else {
                if(CustomerOrder.processCloseOrder(request, store, terminal, user, orderBackupManager, orderDetailView, status)) {
                    if(user.isGranted("LOGOUT_AFTER_SEND")) {
                        Application.generateLogout(status);                        
                    }
                } else {
                    status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                }
            }
        } else {
            status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));            
        } 
        return prints;
    }
    
    @SneakyThrows
    private static List<Print> postProcessPayment(UIRequestEventMessage request, Store store, Terminal terminal, User user, CustomerOrder order, Payment payment, OrderBackupManager orderBackupManager, boolean setOrder, int orderDetailView, Status status) {
        List<Print> prints = new ArrayList<>(); 

        ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe(); 
        orderSafe.lockWriteLock(order.getRemoteId());
        CustomerOrder lockedOrder = order;
        boolean releaseManager = false;

        try {
            boolean tab = payment.getType() == 10;
            boolean writePayment = Manager.getOrderManager().contains(order.getRemoteId());
            if(writePayment) {
                // A backup manager created here is owned by this call and released in the finally
                // below; one passed in is left to the caller.
                if(orderBackupManager == null) {
                    orderBackupManager = new OrderBackupManager();
                    releaseManager = true;
                }
                // A clone of the payment is written, and the payment is then swapped for the
                // written order's entry with the clone's remote id.
                Payment clonedPayment =  Manager.getOrderManager().clonePayment(order, payment);
                order = writePayment(clonedPayment, false);
                // A payment that could not be written is reported and the order is left as it was.
                if(order == null) {
                    status.setError(true);
                    status.setMessage(ValvaZa.getResourceBundle().getString("PAYMENT_ERROR"));
                    return prints;
                }
                payment = (Payment) order.getPayment(clonedPayment.getRemoteId());
                orderBackupManager.setOrder(order);
            }      

            // Section for handling tab payments
            if(tab || payment.getType() == 12) {
                if(payment.getName() != null && payment.getName().trim().length() > 0) {
                    if(order.getAreaLocation() == null) {
                        order.setName(payment.getName());
                    } else {
                        order.setName(order.getName() + "-" +  payment.getName());
                    }
                    if(writePayment) {
                        // Unlike the working-order poster, the rewritten order returned here is
                        // not kept, so later steps use the order from writePayment.
                        CustomerOrder.writeOrder(store, terminal, user, order, orderBackupManager, false, true, true);
                    }
                }
            }

            Manager.fireActivity(new ActivityEvent(20, payment));
            if(payment.getTip() != 0) {
                Manager.fireActivity(new ActivityEvent(22, payment));
            }
            if(payment.getGratuity() != 0) {
                Manager.fireActivity(new ActivityEvent(23, payment));            
            }
            
            long tipAndGratuity = payment.getTip() + payment.getGratuity();
            if(tipAndGratuity > 0 && Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH"))) {
                // Same petty cash rule as the working-order poster: the combined amount is negated
                // unless the order type is -9.
                tipAndGratuity = payment.getOrder().getType() != -9 ? -tipAndGratuity : tipAndGratuity;
                CashDrawer cashDrawer = (CashDrawer) payment.getCashDrawer();
                if(cashDrawer == null) {
                   cashDrawer = store.handleTipAndGratuityThroughPettyCash(user, terminal, tipAndGratuity);
                } else {
                    store.handleTipAndGratuityThroughPettyCash(user, terminal, cashDrawer, tipAndGratuity);
                }
                if(cashDrawer != null && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER"))) {
                    cashDrawer.openDrawer(terminal);
                }         
            }  
            
            boolean extCredit = Configuration.isExtCredit(store, payment.getType());
            boolean autoPrint = false;
            // Automatic print uses the same exclusions as the working-order poster.
            if((!extCredit && !Configuration.isExtDebit(payment.getType()) && payment.getType() != 11 && payment.getType() != 12 && payment.getType() != 10) && (payment.getPaymentTerminal() == null || !payment.getPaymentTerminal().supportsPrint())) { // Print unless ext credit/debit, types 10-12 or printed by the payment terminal
                prints.add(new PaymentPrint(store, terminal, payment, true));
                autoPrint = true;
            }
            // Order prints and closing apply only to orders that were written through the order
            // manager.
            if(writePayment) {
                if(order.isQuickSale() && payment.getType() != 1) {
                    if(!autoPrint || !Boolean.parseBoolean(store.getParam("PRINT_CUSTOMER_COPY_ORDER_DETAILS"))) {
                        if(!Boolean.parseBoolean(store.getParam("QS_DO_NOT_PRINT_CUSTOMER_RECEIPT"))) {
                            OrderPrint orderPrint = new OrderPrint(store, terminal, order);
                            orderPrint.setOrderDetailView(orderDetailView);
                            prints.add(orderPrint); 
                        }
                    }
                }
                // setOrder forces the close even when autoClose would keep the order open.
                if(setOrder || order.autoClose(store)) { 
                    CustomerOrder.processCloseOrder(request, store, terminal, user, order, orderBackupManager, orderDetailView, status);
                } 
            }
        } finally {
            try {
                if(releaseManager) { 
                    orderBackupManager.release();
                }
            } finally {
                // The id locked above is unlocked, even if order was replaced by the written
                // copy.
                orderSafe.unlockWriteLock(lockedOrder.getRemoteId());  
            }
        }
        return prints;
    }
    
    /**
     * Builds the change message shown after a payment from the payment and the manager's current
     * order, not the payment's own order.
     */
    public static void cashBackInfo(Payment payment, Status status) {
        ResourceBundle resourceBundle = ValvaZa.getResourceBundle();
        Configuration.getLargeFontSize();
        Configuration.getSystemButtonFontSize();
        // Amount tendered is total plus change, e.g. total 2000 and change 500 show 2500 tendered
        // and 500 cash back.
        long amount = payment.getTotal() + payment.getChange();
        CustomerOrder order = Manager.getOrderManager().getOrder();
        if(payment.getChange() > 0) { // Cash Back
            // Orders of type -9 get no cash back message even when change is positive.
            if(order.getType() != -9) {
                long previousAmountDue = getPreviousAmountDue(payment);
                long cashBack = payment.getChange();
                // The gratuity variant of the message is used whenever the order has a suggested
                // gratuity.
                if(order.getGratuitySuggested() == 0) {
                    status.setMessage(resourceBundle.getString("CASH_BACK_CONFIRM", new String[]{resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(amount), resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(previousAmountDue), resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(payment.getTotal()), resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(cashBack)}));
                } else {
                    status.setMessage(resourceBundle.getString("CASH_BACK_GRATUITY_CONFIRM", new String[]{resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(amount), resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(previousAmountDue), resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(payment.getTotal()), resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(payment.getGratuity()), resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(cashBack)})); 
                }
            } 
        } else if(order.getType() == -9 && payment.getType() == 1) {
            status.setMessage(resourceBundle.getString("REFUND_CASH_BACK_CONFIRM", new String[]{resourceBundle.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(payment.getTotal())}));
        }
    }    
    
    public static long getPreviousAmountDue(Payment payment) {
        // Adds the payment's subtotal and gratuity back onto the current balance due, e.g. balance
        // 300, subtotal 1000 and gratuity 150 give 1450.
        return Manager.getOrderManager().getOrder().getBalanceDue() + payment.getSubTotal() + payment.getGratuity();
    }
    
    public static CustomerOrder writePayment(Payment payment, boolean useLocal) {
        // pull defaults to true.
        return writePayment(payment, useLocal, true);
    }
    
    public static CustomerOrder writePayment(Payment payment, boolean useLocal, boolean pull) {
        // A single payment is wrapped in a one-element Vector so all overloads share one write
        // path.
        Vector payments = new Vector();
        payments.addElement(payment);
        return writePayment(payments, useLocal, pull);
    }
    
    public static CustomerOrder writePayment(Vector payments, boolean useLocal) {
        return writePayment(payments, useLocal, true);
    }
    
    /**
     * Any exception is logged and swallowed, so a null return is the only sign of failure and
     * callers must check for it.
     */
    public static CustomerOrder writePayment(Vector payments, boolean useLocal, boolean pull) {
        CustomerOrder order = null;
        try {
            order = Manager.getOrderManager().writePayment(payments, useLocal, true, pull);
        } catch(Exception e) {
            Log.e(e);
        }        
        return order;    
    }    
    
    /**
     * Builds a type 1 payment whose change is amount paid minus subtotal and gratuity, e.g. 2000
     * paid for 1500 plus 200 gives change 300; it returns null when the store refuses cash
     * handling.
     */
    public static Payment populateCashPayment(UIRequestEventMessage request, Store store, Terminal terminal, CashDrawer cashDrawer, User user, CustomerOrder order, long subTotal, long gratuity, long amountPaid, Status status) throws Exception {
        Payment payment = Manager.getOrderManager().newPayment(order);
        payment.setSubTotal(subTotal);
        payment.setGratuity(gratuity);
        payment.setChange(amountPaid - (subTotal + gratuity));
        payment.setType(1);
        payment.setCreatedBy(user);
        payment.setTerminal(terminal);
        // A given drawer is used as is; otherwise a drawer is sought only with the cash in/out
        // module on and when the type is kept in a drawer or there is change.
        if(cashDrawer != null) {
            payment.setCashDrawer(cashDrawer);
        } else if(Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && (isStoredInCashDrawer(store, payment.getType()) || payment.getChange() != 0)) {
            Status cashDrawerStatus = store.allowCashHandlingOnTerminal(request, user, terminal);
            // A success whose status is not a CashDrawer leaves the payment without a drawer but
            // still returns it.
            if(cashDrawerStatus.isSuccess() && cashDrawerStatus.getStatus() instanceof CashDrawer) {
                payment.setCashDrawer((CashDrawer) cashDrawerStatus.getStatus());
            } else if(cashDrawerStatus.isError()) {
                status.setError(true);
                status.setCode(cashDrawerStatus.getCode());
                status.setException(cashDrawerStatus.getException());
                status.setMessage(cashDrawerStatus.getMessage());
                status.setStatus(cashDrawerStatus.getStatus());
                payment.release();
                payment = null;
            }
        }                  
        return payment;
    }
    
    public static void postProcessPaymentLater(Store store, Terminal terminal, User user, Payment payment) {
    }

    /**
     * Numbers of four or fewer characters are returned unchanged; longer ones keep only their last
     * four characters, handed to Formatter.lpad with '*' and the original length; a null number
     * throws NullPointerException.
     */
    public static String maskNumber(String number) {
        int len = number.length();
        return len > 4 ? Formatter.lpad(number.substring(len - 4), '*', len) : number;    
    }    

    @Override
    public boolean equals(Object o) {
        // Payments compare equal only when they are the same instance.
        return this == o;
    }

    @Override
    public String toString() {
        // Always returns an empty string.
        return "";
    }
}
