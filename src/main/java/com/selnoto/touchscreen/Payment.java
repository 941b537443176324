/*
 * Extends the shared payment model with the touchscreen's receipt printing, cash drawer opening
 * and the steps that run once a payment has been taken. The public postProcessPayment entry
 * handles a future order first: it creates a separate deposit order and, when a bill url is set,
 * posts a bill payment back to the original order. It then hands the payment to one of two private
 * paths, which write it into its order under the order safe's write lock, fire activity events,
 * move tip and gratuity through petty cash, queue receipts and may close the order. Receipts are
 * collected as Print objects for the caller, while the print methods write to the printer
 * directly. Payment writes go through the writePayment overloads, which log failures and return
 * null.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.device.EpsonT88;
import com.selnoto.terminal.ingenico.iconnect.TerminalClient;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.touchscreen.rest.internal.ui.OrderRest;
import com.selnoto.touchscreen.rest.internal.ui.PaymentRest;
import com.selnoto.touchscreen.rest.internal.ui.SacoaRest;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.OrderPrint;
import com.selnoto.touchscreen.ui.PaymentPrint;
import com.selnoto.touchscreen.ui.Print;
import com.selnoto.util.Formatter;
import com.selnoto.util.ObjectSafe;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The suppressed warnings cover the if/else that sets noSaleDrawer and the unchecked casts, such
 * as the one in rethrow.
 */
@SuppressWarnings({"SimplifiableIfStatement", "unchecked"})
public class Payment extends com.selnoto.Payment implements SettableId {

    protected Payment() {}
    
    // Stores the order directly, without the serializer write listener that setOrder registers.
    public Payment(CustomerOrder order) {
        this.order = order;
    }
    
    public void setId(long id) {
        // An id of -1 is ignored and the current id is kept; any other value, including 0,
        // replaces it.
        if(id != -1) {
            this.id = id;
        }
    }
    
    public void setOrder(com.selnoto.CustomerOrder order) {
        // The serializer's write listener follows the payment's order. The old order's listener is
        // removed first, so a payment moved between orders is only listened to for the new one.
        if(this.order != null) {
            getSerializer(Factory.getInstance()).removeWriteListener(this.order);
        }
        // The new order is registered before the field is assigned.
        getSerializer(Factory.getInstance()).addWriteListener(order);
        this.order = order;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Identity only: two payment objects with the same id and amounts are not equal, so
        // lookups and removals that use equals match just this instance.
        return this == obj;
    }

    @Override
    public String toString() {
        // Returns an empty string for every payment; getPaymentName builds the text that is shown.
        return "";
    }

    // Builds a screen or receipt label from the type, the number and the name. Types below -1 are
    // store-defined and use the store's label. Listed types use a prefix or a label, and any other
    // type gives an empty string.
    public String getPaymentName(String locale) {

        int type = getType();
        String paymentName = "";

        if(type < -1) {
            // Example: label "Voucher" and name "Lee" give "Voucher: Lee". Unlike the built-in
            // types below, the label is not upper-cased.
            paymentName = getLabel(Manager.getStore(), type, locale) + (getName() == null || getName().length() == 0 ? "" : ": " + getName());
        } else {
            switch (type) {
                case Payment.PAYMENT_CREDIT:
                case Payment.PAYMENT_EXT_CREDIT: 
                case Payment.PAYMENT_CREDIT_AUTH_ONLY:
                    // The null branch is never reached, because the case labels admit only these
                    // three types.
                    paymentName = type == Payment.PAYMENT_CREDIT ? "CC: " : type == Payment.PAYMENT_EXT_CREDIT ? "X CC: " : type == Payment.PAYMENT_CREDIT_AUTH_ONLY ? "TAB: " : null;
                    // A number that already contains '*', as maskNumber produces, is taken as
                    // masked and shown whole. Otherwise getLast4Digits supplies the visible part,
                    // and a null number adds nothing.
                    paymentName += number == null ? "" : number.contains("*") ? number : getLast4Digits();
                    // With name "Bob" a credit payment becomes "Bob-CC: " followed by the number
                    // part. A null or empty name leaves the prefix first.
                    paymentName = getName() == null || getName().length() == 0 ? paymentName : getName() + "-" + paymentName;
                    break;
                case Payment.PAYMENT_DEBIT:
                case Payment.PAYMENT_EXT_DEBIT:
                    // Same number and name rules as the credit case; only the prefix differs.
                    paymentName = type == Payment.PAYMENT_EXT_DEBIT ? "X DB: " : "DB: ";
                    paymentName += number == null ? "" : number.contains("*") ? number : getLast4Digits();
                    paymentName = getName() == null || getName().length() == 0 ? paymentName : getName() + "-" + paymentName;
                    break;
                case Payment.PAYMENT_CASH:
                case Payment.PAYMENT_GIFT:
                case Payment.PAYMENT_COUPON:
                case Payment.PAYMENT_CHECK:
                case Payment.PAYMENT_BILL:
                case Payment.PAYMENT_EXT_GIFT:
                case Payment.PAYMENT_ROOM_CHARGE:
                case Payment.PAYMENT_OTHER:
                case Payment.PAYMENT_ONLINE_CREDIT:
                case Payment.PAYMENT_PLAY_CARD: 
                    // The label is upper-cased, and the name, when present, follows after ": ".
                    paymentName = getLabel(Manager.getStore(), type, locale).toUpperCase() + (getName() == null || getName().length() == 0 ? "" : ": " + getName());
                    break;
                case Payment.PAYMENT_NOSHER:
                    paymentName = getLabel(Manager.getStore(), type, locale).toUpperCase();
                    // The name takes precedence. The approval code is shown only when there is no
                    // name, and nothing is appended when both are empty.
                    if(getName() != null && getName().length() != 0) {
                        paymentName += ": " + getName();
                    } else if(getApproval() != null && getApproval().length() != 0) {
                        paymentName += ": " + getApproval();
                    }
                    break;
            }
        }
        return paymentName;
    }

    public boolean printMerchantCopy(Store store) {
        // A missing MINIMUM_AMOUNT_MERCHANT_COPY gives -1, so any non-negative amount prints the
        // copy, and a non-numeric value throws NumberFormatException. Tip and gratuity are not
        // counted. Example: with "500", subtotal 400 plus surcharge 50 gives 450, so there is no
        // merchant copy.
        long amount = store.getParam("MINIMUM_AMOUNT_MERCHANT_COPY") == null ? -1 : Long.parseLong(store.getParam("MINIMUM_AMOUNT_MERCHANT_COPY"));
        return getSubTotal() + getSurcharge() >= amount;
    }

    // Maps a print code to copies: 0 is merchant, 1 is customer, 2 is both, and 3 returns a fresh
    // Status without printing. Any other code still calls the full print with no copies, which can
    // open the drawer when store or user settings force it. The drawer request is passed as false
    // and reprint as true.
    public Status print(Store store, Terminal terminal, User user, int printType) {
        Status status = new Status();
        boolean doPrint = true;
        boolean customerCopy = false;
        boolean merchantCopy = false;

        switch(printType) {
            case 0:
                merchantCopy = true;
                break;
            case 1:
                customerCopy = true;
                break;
            case 2:
                customerCopy = true;
                merchantCopy = true;
                break;
            case 3:
                doPrint = false;
                break;
            default:
                break;
        }

        if(doPrint) {
            status = print(store, terminal, user, customerCopy, merchantCopy, false, true);
        }

        return status;
    }

    /**
     * Print receipt.
     *
     * @return a Status object
     */
    public Status print(Store store, Terminal terminal, User user, boolean customerCopy, boolean merchantCopy, boolean openDrawer, boolean reprint) {
        // printerConnType and printerUrl stored on the payment route this one print to a specific
        // printer. They are removed after the call returns, so the next print of this payment uses
        // the configured printer unless they are set again.
        String connectionType = getValue("printerConnType");
        String printerUrl = getValue("printerUrl");
        Status status = print(store, terminal, user, customerCopy, merchantCopy, openDrawer, reprint, connectionType, printerUrl);
        removeValue("printerConnType");
        removeValue("printerUrl");
        return status;
    }
    
    /**
     * Print receipt.
     *
     * @return a Status object
     */
    public Status print(Store store, Terminal terminal, User user, boolean customerCopy, boolean merchantCopy, boolean openDrawer, boolean reprint, String connectionType, String printerUrl) {
        Status status = new Status();
        ResourceBundle resources = Selnoto.getResourceBundle();
        String cashDrawerUrl = null;

        // With the cash in/out module on, a drawer opened for the payment type also needs a cash
        // drawer on the payment; see the openDrawer rule below.
        boolean printDrawer =  Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT"));
        boolean noSaleDrawer;

        // A user allowed to open all drawers who pays with a type the store opens the drawer for
        // forces the drawer open, and this is recorded as a no sale further down.
        if(user.isGranted("OPEN_ALL_DRAWERS") && store.openDrawer(getType())) {
            noSaleDrawer = true;
        } else {
            noSaleDrawer = false;
        }

        // The drawer opens in three cases. First, the caller asked and the store opens for this
        // type, with a cash drawer on the payment when the module is on. Second, the terminal
        // opens for each payment. Third, the no-sale case above applies. Example: caller true,
        // type opens, module on, no drawer on the payment and the other flags false gives false.
        openDrawer = (openDrawer && store.openDrawer(getType())) && (!printDrawer || getCashDrawer() != null) || Configuration.getBooleanParam(terminal, store, "TS_CASH_DRAWER_OPEN_FOR_EACH_PAYMENT") || noSaleDrawer;

        // With no copy to print and no drawer to open, the empty Status is returned without
        // touching the printer.
        if(customerCopy || merchantCopy || openDrawer) {

            // A drawer url is picked only when a drawer module or setting allows it and, if the
            // store checks the no sale permission, the user holds NO_SALE. Otherwise cashDrawerUrl
            // stays null and the printer is sent no kick.
            if(openDrawer && (printDrawer || noSaleDrawer || Configuration.getBooleanParam(terminal, store, "TS_CASH_DRAWER")) && (!Boolean.parseBoolean(store.getParam("CHECK_NO_SALE_PERMISSION")) || user.isGranted("NO_SALE"))) {

                if(getCashDrawer() != null) {
                    // Use this terminal's url for the payment's cash drawer if it is -1 or a single character
                    com.selnoto.Terminal.TerminalCashDrawer terminalCashDrawer = terminal.getTerminalCashDrawer(getCashDrawer());
                    // Any longer url leaves cashDrawerUrl null, so nothing opens that drawer
                    // through the printer or the payment terminal.
                    if(terminalCashDrawer != null && terminalCashDrawer.getUrl() != null && (terminalCashDrawer.getUrl().equals("-1") || terminalCashDrawer.getUrl().length() == 1)) {
                        cashDrawerUrl = terminalCashDrawer.getUrl();
                    }

                } else {
                    // Without a cash drawer on the payment the first cash drawer is opened
                    cashDrawerUrl = "0";
                }
            }

            // Record a no sale on the payment's cash drawer or on the terminal's first cash drawer
            if(openDrawer && noSaleDrawer) {

                // The no-sale record needs a drawer id, taken from the payment or looked up on the
                // terminal.
                CashDrawer cashDrawer = (CashDrawer)getCashDrawer();

                if(cashDrawer == null) {
                    // Scans the terminal's drawers for the one whose url is "0". When none
                    // matches, the last one enumerated stays in cashDrawer. With no drawers it
                    // stays null and nothing is recorded.
                    Enumeration e = terminal.getCashDrawers();
                    while (e.hasMoreElements()) {
                        cashDrawer = (CashDrawer)e.nextElement();
                        com.selnoto.Terminal.TerminalCashDrawer tcd = terminal.getTerminalCashDrawer(cashDrawer);
                        if(tcd != null && tcd.getUrl() != null && tcd.getUrl().equals("0")) {
                            break;
                        }
                    }
                }

                if(cashDrawer != null) {
                    // The no sale is recorded with the user, the current time, the terminal and
                    // the drawer, followed by a NO_SALE activity event.
                    Manager.getNoSaleManager().addNoSale(user.getId(), null, new Date(), terminal.getId(), cashDrawer.getId());
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.NO_SALE, user, cashDrawer));
                }
            }

            // A drawer url of -1 is opened through the payment terminal or the native cash drawer, not the printer
            if(openDrawer && cashDrawerUrl != null && cashDrawerUrl.equals("-1")) {

                // The payment terminal opens the drawer when it is attached and reports support.
                // Its returned Status replaces the one built so far and is marked as not in error.
                if (terminal.getPaymentTerminal() != null && Manager.getTerminalClient(Manager.getStore(), terminal.getPaymentTerminal()).supportsOpenDrawer()) {
                    try {
                        status = Manager.getTerminalClient(Manager.getStore(), terminal.getPaymentTerminal()).openDrawer();
                        status.setError(false);
                    } catch(Exception e) {
                        Log.e(e);
                        // A failure is logged, and only the drawer error message is put on the
                        // Status.
                        status.setMessage(resources.getString("OPEN_DRAWER_ERROR"));
                    }
                } else {
                    // Without a capable payment terminal, the native cash drawer interface from
                    // NativeLookup is tried. Where it is unsupported, nothing happens and no
                    // message is set.
                    com.selnoto.one.pax.CashDrawer cashDrawer = NativeLookup.create(com.selnoto.one.pax.CashDrawer.class);
                    if(cashDrawer.isSupported() && !cashDrawer.openDrawer()) {
                        status.setMessage(Selnoto.getResourceBundle().getString("OPEN_DRAWER_ERROR"));
                    }
                }
                // The drawer has been handled, so it is not kicked again through the printer;
                // printing then happens only if a copy was asked for.
                openDrawer = false;
            }

            if(customerCopy || merchantCopy || openDrawer) {

                // The connection is closed in the finally block whether printing succeeds or
                // throws; errors on close are only logged.
                PrinterConnection connection = new PrinterConnection();

                try {
                    // Use payment-specific connection ONLY if passed.
                    if (connectionType != null && printerUrl != null) {
                        connection.connect(connectionType, printerUrl);
                    } else {
                        // Both values must be non-null to override the printer; otherwise the
                        // configured connection type and url are used.
                        connection.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl());
                    }
                    OutputStream os = connection.getOutputStream();
                    com.selnoto.device.Printer printer = connection.getPrinter();

                    // The '@' escape goes out twice before the drawer kick and any receipt text.
                    printer.escape(os, '@');
                    printer.escape(os, '@');

                    // Only an EpsonT88 gets a drawer kick, with the first character of the url as
                    // the drawer, so the default "0" passes '0'. Other printers print the receipts
                    // without opening a drawer.
                    if(printer instanceof EpsonT88 && openDrawer && cashDrawerUrl != null) {
                        ((EpsonT88)printer).openDrawer(os, cashDrawerUrl.charAt(0));
                    }

                    // The customer copy prints before the merchant copy on the same connection;
                    // the true or false argument tells Receipt.printPayment which of the two it is
                    // printing.
                    if(customerCopy) {
                        Receipt.printPayment(printer, os, store, this, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines(), true, reprint);
                    }
                    if(merchantCopy) {
                        Receipt.printPayment(printer, os, store, this, Configuration.getReceiptPrinterCharsPerLine(), Configuration.getReceiptPrinterTrailingBlankLines(), false, reprint);
                    }

                } catch(Exception ex) {
                    // Any exception while connecting or printing marks the Status as an error with
                    // the print receipt message. A drawer already opened through the payment
                    // terminal stays open.
                    Log.e(ex);
                    status.setError(true);
                    status.setMessage(resources.getString("PRINT_RECEIPT_ERROR"));
                } finally {
                    try { connection.close(); }  catch (Exception e) { Log.e(e); }
                }
            }
        }
        return status;
    }

    // Voids the payment through PaymentRest and, on success, gives the tip and gratuity back
    // through petty cash, fires a VOID_PAYMENT event and sends the voided alert. Returns true only
    // when all these steps finish. Any exception is logged and gives false, including one thrown
    // after the void went through.
    private static boolean cancelCurrentPayment(UIRequestEventMessage request, Store store, Terminal terminal, User user, Payment payment, CustomerOrder order) {
        boolean cancelled = false;
        try {
            Status status = new Status();
            if(PaymentRest.cancel(store, terminal, payment, status, request.getForcedByUser(store), order.getId())) {
                if((payment.getTip() + payment.getGratuity() > 0) && Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH"))) {

                    // Unlike the post processing paths, the amount is not negated here. Example:
                    // tip 200 and gratuity 300 pass 500.
                    long amount = payment.getTip() + payment.getGratuity();
                    CashDrawer cashDrawer = null;

                    // Without a drawer on the payment, the store picks one and returns it. With a
                    // drawer, the store call's result is ignored and the payment's own drawer is
                    // the one that may be opened.
                    if(payment.getCashDrawer() == null) {
                        cashDrawer = store.handleTipAndGratuityThroughPettyCash(user, terminal, amount);
                    } else {
                        cashDrawer = (CashDrawer)payment.getCashDrawer();
                        store.handleTipAndGratuityThroughPettyCash(user, terminal, (CashDrawer)payment.getCashDrawer(), amount);
                    }

                    if(cashDrawer != null && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER"))) {
                        cashDrawer.openDrawer(terminal);
                    }
                }
                Manager.fireActivity(new ActivityEvent(ActivityEvent.VOID_PAYMENT, payment));
                AlertManager.sendPaymentVoided(store, payment);
                cancelled = true;
            }
        } catch(Exception ex) {
            Log.e(ex);
        }
        return cancelled;
    }

    // Runs after a payment is taken and returns the receipts to print. For a future order, the
    // amount goes through a deposit order first. The payment is then finished on its order through
    // one of two paths. Finally, any next approval from the payment terminal becomes another
    // payment, handled by a recursive call. Errors are reported through resultStatus.
    public static List<Print> postProcessPayment(UIRequestEventMessage request, Store store, Terminal terminal, User user, Payment payment, OrderBackupManager orderBackupManager, boolean ignoreAutoLogout, int printLogic, int openDrawer, int status, Status resultStatus) {
        try {
            Payment p = payment;
            // p starts as the given payment and may be replaced by the bill payment posted for a
            // deposit; o may be replaced by the order manager's copy.
            CustomerOrder o = (CustomerOrder)payment.getOrder();
            List<Print> printList = new ArrayList<Print>();
            // The order safe's write lock, keyed by remote id, guards the writing of the deposit
            // order.
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            boolean depositOK = true;

            String approval = null;
            // Applies only to the TerminalClient type with host data. The next approval is read
            // from that host data before any other step, and the host data is then cleared from
            // the payment.
            if(payment.getPaymentTerminal() != null && payment.getPaymentTerminal().getType().equals(TerminalClient.class.getName()) && payment.getHostData() != null && !payment.getHostData().isEmpty()) {
                approval = ((TerminalClient)Manager.getTerminalClient(store, (PaymentTerminal)payment.getPaymentTerminal())).getNextApproval(payment.getHostData());
                payment.setHostData(null);
            }

            // For a future order, create a deposit order, add the deposit to it, write it and process the payment on it
            if(o.isFutureOrder() && payment.getType() != Payment.PAYMENT_BILL) {

                ResourceBundle resources = Selnoto.getResourceBundle();
                // The deposit order gets the same terminal and user. ddm is its own backup manager
                // and is released in the finally block at the end of this branch.
                CustomerOrder deposit = Manager.newOrder(terminal, user);
                OrderBackupManager ddm = new OrderBackupManager();

                DepositSelection sale = null;
                try {
                    deposit.setName(resources.getString("DEPOSIT"));
                    deposit.setName((Customer)o.getCustomer(), o.getCustomer() == null ? null : o.getCustomer().getName());
                    deposit.setCustomer(o.getCustomer());
                    deposit.setSeats(0);
                    deposit.setTaxOverride(Boolean.parseBoolean(store.getParam("TAX_OVERRIDE")));
                    ddm.setOrder(deposit);

                    Manager.fireActivity(new ActivityEvent(ActivityEvent.NEW_ORDER, deposit));

                    // Without a customer no deposit is added and sale stays null, which leads to
                    // cancelling the payment below. The deposit excludes the surcharge: a total of
                    // 10500 with a surcharge of 500 deposits 10000.
                    sale = o.getCustomer() == null ? null : CustomerOrder.addDeposit(store, terminal, user, deposit, o.getCustomer().getId(), o.getCustomer().getName(), payment.getTotal() - payment.getSurcharge(), o.getRemoteId(), resultStatus);
                    // Retry the deposit while it times out
                    int cnt = 0;
                    // Up to three retries follow the first call, each after a one-second pause,
                    // and only while the error carries a SocketTimeoutException, matched by class
                    // name. resultStatus is cleared before each retry, so the last attempt's
                    // outcome is what remains.
                    while(cnt < 3 && resultStatus.isError() && resultStatus.getException() != null && resultStatus.getException().getClass().getName().equals("java.net.SocketTimeoutException")) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            Log.e(e);
                        }
                        resultStatus.setError(false);
                        resultStatus.setMessage(null);
                        resultStatus.setException(null);
                        sale = CustomerOrder.addDeposit(store, terminal, user, deposit, o.getCustomer().getId(), o.getCustomer().getName(), payment.getTotal() - payment.getSurcharge(), o.getRemoteId(), resultStatus);
                        cnt++;
                    }

                    if(sale != null) {
                        // The deposit order is written and the payment processed on it only when
                        // the deposit selection is added.
                        if(OrderRest.addSelection(store, deposit, sale, true, true, resultStatus)) {
                            // Locks by the deposit's remote id; the finally block unlocks through
                            // the same variable after writeOrder has reassigned it.
                            orderSafe.lockWriteLock(deposit.getRemoteId());
                            try {
                                deposit = CustomerOrder.writeOrder(store, terminal, user, deposit, ddm, false, true, true);
                                ddm.setOrder(deposit);
                                // Move tip and gratuity into the deposit amount
                                long gratuity = p.getGratuity();
                                long tip = p.getTip();
                                p.setGratuity(0L);
                                p.setTip(0L);
                                // Example: subtotal 10000, tip 1500 and gratuity 0 become subtotal
                                // 11500 with tip and gratuity at 0.
                                p.setSubTotal(p.getSubTotal() + gratuity + tip);
                                // Resolves to the private overload with forceClose true, so the
                                // deposit order is closed once the payment is written on it. The
                                // caller's backup manager and status are passed along.
                                postProcessPayment(request, store, terminal, user, deposit, payment, orderBackupManager, true, status, resultStatus);
                                // Settle the deposit on the original order if a payment url is set
                                String baseURL = PaymentClient.getPaymentTypeUrl(store, Payment.PAYMENT_BILL);
                                if(baseURL != null && baseURL.length() > 0) {
                                    CustomerClient customerClient = new CustomerClient();
                                    Hashtable params = new Hashtable();
                                    // The order manager is processed and the original order is
                                    // reloaded from it, so the bill payment is built on the
                                    // manager's current copy when it holds one.
                                    Manager.getOrderManager().process(true);
                                    if(Manager.getOrderManager().contains(o.getRemoteId())) {
                                        o = (CustomerOrder)Manager.getOrderManager().getOrder(o.getRemoteId());
                                    }

                                    params.put("TERMINAL_ID", Long.toString(p.getTerminal().getId()));
                                    try {
                                        // dp copies p and takes the tip and gratuity back out of
                                        // its subtotal: subtotal 11500 and tip 1500 give 10000
                                        // with tip 1500. It becomes a bill payment with no payment
                                        // terminal or cash drawer. The customer is non-null here,
                                        // because sale is only set when the order has one.
                                        Payment dp = Manager.getOrderManager().newPayment(o);
                                        Manager.getOrderManager().copyPaymentProperties(dp, p, false);
                                        dp.setGratuity(gratuity);
                                        dp.setTip(tip);
                                        dp.setSubTotal(dp.getSubTotal() - gratuity - tip);
                                        dp.setType(Payment.PAYMENT_BILL);
                                        dp.setCardType(0);
                                        dp.paymentTerminal = null;
                                        dp.cashDrawer = null;
                                        dp.setName(o.getCustomer().getName());
                                        params.put("STORE_ID", Long.toString(store.getId()));
                                        params.put("CUSTOMER_ID", Long.toString(o.getCustomer().getId()));
                                        params.put("ORDER_ID", Long.toString(o.getId()));
                                        params.put("PAYMENT_NAME", dp.getName());
                                        params.put("PAYROLL_TIP", Boolean.valueOf(dp.isPayrollTip()).toString());
                                        params.put("GRATUITY", Long.toString(dp.getGratuity()));
                                        params.put("SURCHARGE", Long.toString(dp.getSurcharge()));
                                        params.put("MANAGER_ID", "-1");
                                        params.put("PAYMENT_ID", "-1");
                                        params.put("PAYMENT_REMOTE_ID", dp.getRemoteId());
                                        params.put("CREATED_BY", Long.toString(user.getId()));
                                        params.put("VOID_BY", "-1");

                                        // Same timeout retry as the deposit, with up to three more
                                        // calls one second apart. Here an interrupted sleep
                                        // reaches the catch below as a payment error.
                                        Status saleStatus = customerClient.sale(baseURL, params, store, dp);
                                        cnt = 0;
                                        while(cnt < 3 && saleStatus.isError() && saleStatus.getException() != null && saleStatus.getException().getClass().getName().equals("java.net.SocketTimeoutException")) {
                                            Thread.sleep(1000L);
                                            saleStatus = customerClient.sale(baseURL, params, store, dp);
                                            cnt++;
                                        }

                                        // Card holder data is cleared after the last attempt,
                                        // whatever the outcome.
                                        dp.clearCardHolderData();

                                        // An approved bill payment replaces p, so the later steps
                                        // and the approval chain work on it. A declined one sets
                                        // depositOK to false, which stops post processing of the
                                        // original order.
                                        if(saleStatus.isSuccess()) {
                                            if(dp.isApproved()) {
                                                p = dp;
                                            } else {
                                                depositOK = false;
                                            }

                                            // The response is shown for every decline, and for an
                                            // approval unless DO_NOT_SHOW_APPROVAL is true. A
                                            // non-null balance adds a formatted line after a blank
                                            // line.
                                            if(!dp.isApproved() || !Boolean.parseBoolean(store.getParam("DO_NOT_SHOW_APPROVAL"))) {
                                                resultStatus.setMessage(dp.getResponseMsg() + (dp.getBalance() == null ? "" : "\n\n" + resources.getString("BALANCE") + ": " + Formatter.formatAmount(dp.getBalance().longValue())));
                                            }
                                        } else {
                                            depositOK = false;
                                            // A timeout that outlasts the retries reports
                                            // BILL_FAILED and keeps the exception; other failures
                                            // pass on the sale's own message.
                                            if(saleStatus.getException().getClass().getName().equals("java.net.SocketTimeoutException")) {
                                                resultStatus.setError(true);
                                                resultStatus.setMessage(Selnoto.getResourceBundle().getString("BILL_FAILED"));
                                                resultStatus.setException(saleStatus.getException());
                                            } else {
                                                resultStatus.setError(true);
                                                resultStatus.setMessage(saleStatus.getMessage());
                                            }
                                        }
                                    } catch(Exception e) {
                                        Log.e(e);
                                        resultStatus.setError(true);
                                        resultStatus.setMessage(resources.getString("PAYMENT_ERROR"));
                                        depositOK = false;
                                    }
                                }
                                // The caller's backup manager is released once the deposit work
                                // finishes; an exception skips this and goes to the catch below.
                                orderBackupManager.release();
                            } catch(Exception ex) {
                                Log.e(ex);
                                resultStatus.setError(true);
                                // A deposit that is still new shows the store's
                                // BILL_PAYMENT_NEW_ORDER text; otherwise the exception's own
                                // message is shown.
                                resultStatus.setMessage(deposit == null || !deposit.isNew() ? ex.getMessage() : Selnoto.getResourceBundle().getString("BILL_PAYMENT_NEW_ORDER"));
                                depositOK = false;
                            } finally {
                                orderSafe.unlockWriteLock(deposit.getRemoteId());
                            }
                        }
                    } else {
                        // The payment is voided when no deposit was created. Either way, the
                        // DEPOSIT_FAILED message and the error flag are set.
                        if(cancelCurrentPayment(request, store, terminal, user, payment, o)) {
                            resultStatus.setMessage(Selnoto.getResourceBundle().getString("DEPOSIT_FAILED"));
                        } else {
                            resultStatus.setMessage(Selnoto.getResourceBundle().getString("DEPOSIT_FAILED"));
                        }
                        resultStatus.setError(true);
                    }
                } finally {
                    // The deposit's own backup manager is released on every exit from this branch.
                    ddm.release();
                }
            }

            // depositOK stays true for orders that are not future orders and for bill payments, so
            // those go straight to post processing. ignoreAutoLogout selects the inside-order
            // path, which can also send, close and choose the next screen. Otherwise the private
            // overload runs with forceClose false.
            if(depositOK) {
                if(ignoreAutoLogout) {
                    printList.addAll(postProcessPaymentInsideOrder(request, store, terminal, user, o, p, orderBackupManager, printLogic, openDrawer, status, resultStatus));
                } else {
                    printList.addAll(postProcessPayment(request, store, terminal, user, o, p, orderBackupManager, false, status, resultStatus));
                }
            }

            // Process the next approval returned by the payment terminal as a further payment
            if(p.getPaymentTerminal() != null && p.getPaymentTerminal().getType().equals(TerminalClient.class.getName()) && (approval != null && !approval.isEmpty())) {

                TerminalClient terminalClient = ((TerminalClient)Manager.getTerminalClient(store, (PaymentTerminal)p.getPaymentTerminal()));
                // payment2 copies the amounts, type, creator, terminal, payment terminal, drawer
                // and seat from p. The terminal client then processes it with the approval, and
                // the recursive call finishes it, along with any further approval in turn.
                Payment payment2 = Manager.getOrderManager().newPayment(o);
                String seat = p.getValue("seat");
                payment2.setSubTotal(p.getSubTotal()); payment2.setSurcharge(p.getSurcharge()); payment2.setGratuity(p.getGratuity()); payment2.setTip(p.getTip());
                payment2.setType(p.getType()); payment2.setPayrollTip(p.isPayrollTip()); payment2.setCreatedBy(p.getCreatedBy());
                payment2.setTerminal(p.getTerminal()); payment2.setPaymentTerminal(p.getPaymentTerminal()); payment2.setCashDrawer(p.getCashDrawer());
                if(seat != null && !seat.isEmpty()) {
                    payment2.setValue("seat", seat);
                }
                terminalClient.processPayment(store, approval, payment2, null);
                printList.addAll(postProcessPayment(request, store, terminal, user, payment2, orderBackupManager, ignoreAutoLogout, printLogic, openDrawer, status, resultStatus));
            }

            return printList;
        } catch(Throwable t) {
            // Any throwable, checked or not, leaves unchanged through rethrow; the throw statement
            // tells the compiler the method ends here.
            throw rethrow(t);
        }
    }

    // Adds or writes the payment on its order under the order's write lock. It then handles petty
    // cash, the customer display, receipts, the cart commit and the cash back message. If the
    // order closes, it also closes it and sets the next screen on status.
    private static List<Print> postProcessPaymentInsideOrder(UIRequestEventMessage request, Store store, Terminal terminal, User user, CustomerOrder order, final Payment payment,
            OrderBackupManager orderBackupManager, int printLogic, int openDrawer, int orderStatus, Status status) {
        try {
            // Whether the order manager holds the order decides between adding the payment locally
            // and writing it through the order manager.
            boolean orderExists = Manager.getOrderManager().contains(order.getRemoteId());
            List<Print> printList = new ArrayList<Print>();
            boolean isTab = payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY;
            Payment gratuityPayment = null;

            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            // lockedOrder keeps the original reference, so the finally block unlocks the same
            // remote id even after order is replaced by the written copy.
            final CustomerOrder lockedOrder = order;
            orderSafe.lockWriteLock(order.getRemoteId());

            try{
                if(!orderExists) {
                    // An order unknown to the manager just receives the payment object, which is
                    // then used as is.
                    order.add(payment);
                    gratuityPayment = payment;
                } else {
                    // Written with the drawer enabled and the drawer override on; the result is
                    // the updated order.
                    CustomerOrder writtenOrder = writePayment(payment, true);
                    // A payment that could not be written leaves the order as it was and is
                    // reported.
                    if(writtenOrder == null) {
                        status.setError(true);
                        status.setMessage(Selnoto.getResourceBundle().getString("PAYMENT_ERROR"));
                        // Returning here still runs the finally block, so the lock is released.
                        return printList;
                    }
                    // The written order becomes the manager's current order, and the payment is
                    // looked up in it by remote id, so later steps act on the written copy rather
                    // than the argument.
                    order = Manager.getOrderManager().setOrder(writtenOrder);
                    gratuityPayment = (Payment)order.getPayment(payment.getRemoteId());
                    orderBackupManager.setOrder(order);
                }

                if(isTab || gratuityPayment.getType() == Payment.PAYMENT_ROOM_CHARGE) {

                    if(gratuityPayment.getName() != null && gratuityPayment.getName().trim().length() > 0) {

                        // Without an area location the payment name replaces the order name; with
                        // one it is appended, so "Table 5" and "Smith" give "Table 5-Smith".
                        if(order.getAreaLocation() == null) {
                            order.setName(gratuityPayment.getName());
                        } else {
                            order.setName(order.getName() + "-" + gratuityPayment.getName());
                        }

                        // Only an order known to the manager is rewritten and set again on the
                        // manager and the backup manager.
                        if(orderExists) {
                            order = Manager.getOrderManager().setOrder(CustomerOrder.writeOrder(store, terminal, user, order, orderBackupManager, false, true, true));
                            orderBackupManager.setOrder(order);
                        }
                    }
                }

                // ADD_PAYMENT fires for every payment. TIP_PAYMENT and GRATUITY_PAYMENT fire only
                // for non-zero amounts, so a negative tip also fires one.
                Manager.fireActivity(new ActivityEvent(ActivityEvent.ADD_PAYMENT, gratuityPayment));
                if(gratuityPayment.getTip() != 0) {
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.TIP_PAYMENT, gratuityPayment));
                }
                if(gratuityPayment.getGratuity() != 0) {
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.GRATUITY_PAYMENT, gratuityPayment));
                }
            } finally {
                orderSafe.unlockWriteLock(lockedOrder.getRemoteId());
            }

            // Move tip and gratuity through petty cash
            if((gratuityPayment.getTip() + gratuityPayment.getGratuity()) > 0 && Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH"))) {

                // Sales move the money out of petty cash as a negative amount and refunds as a
                // positive one: tip 200 and gratuity 300 give -500 on a sale and 500 on a refund.
                long amount = (gratuityPayment.getTip() + gratuityPayment.getGratuity());
                CashDrawer cashDrawer = null;
                if(gratuityPayment.getOrder().getType() != CustomerOrder.TYPE_REFUND) {
                    amount = -amount;
                }

                // The store chooses the drawer when the payment has none. Only that returned
                // drawer, or the payment's own drawer, can be opened afterwards.
                if(gratuityPayment.getCashDrawer() == null) {
                    cashDrawer = store.handleTipAndGratuityThroughPettyCash(user, terminal, amount);
                } else {
                    cashDrawer = (CashDrawer)gratuityPayment.getCashDrawer();
                    store.handleTipAndGratuityThroughPettyCash(user, terminal, (CashDrawer)gratuityPayment.getCashDrawer(), amount);
                }

                if(cashDrawer != null && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER"))) {
                    cashDrawer.openDrawer(terminal);
                }
            }

            // The customer display shows the payment as written on the order.
            Display.displayPayment(store, gratuityPayment);

            boolean payCreditCardInTablet = Configuration.isExtCredit(store, gratuityPayment.getType());
            boolean paymentPrinted = false;

            // A payment receipt is queued unless the payment is external credit, debit or gift, a
            // room charge or a tab, or its payment terminal prints for itself.
            if(!payCreditCardInTablet && !Configuration.isExtDebit(gratuityPayment.getType()) && gratuityPayment.getType() != Payment.PAYMENT_EXT_GIFT && gratuityPayment.getType() != Payment.PAYMENT_ROOM_CHARGE && gratuityPayment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY && !(gratuityPayment.getPaymentTerminal() != null && gratuityPayment.getPaymentTerminal().supportsPrint())) {
                printList.add(new PaymentPrint(store, terminal, gratuityPayment, true));
                paymentPrinted = true;
            }

            // A quick-sale order receipt is added for non-cash payments when no payment receipt
            // was queued or the store does not put order details on the customer copy. It is
            // skipped when quick-sale customer receipts are turned off.
            if(orderExists && order.isQuickSale() && gratuityPayment.getType() != Payment.PAYMENT_CASH && (!paymentPrinted || !Boolean.parseBoolean(store.getParam("PRINT_CUSTOMER_COPY_ORDER_DETAILS"))) && !Boolean.parseBoolean(store.getParam("QS_DO_NOT_PRINT_CUSTOMER_RECEIPT"))) {
                printList.add(new OrderPrint(store, terminal, order));
            }

            try {
                // A committed cart sends the working order and replaces order. Commit failures are
                // only logged, and post processing goes on.
                if(SacoaRest.commitCart(store, terminal, order, status)) {
                    order = Manager.sendWorkingOrder();
                }
            } catch(Exception ex) {
                Log.e(ex);
            }

            // Sets the change or refund message on status before the success check that decides
            // closing.
            cashBackInfo(gratuityPayment, status);

            // Closing needs a status still in success and the order's autoClose rule; an error set
            // by any earlier step prevents it.
            boolean closeOrder = status.isSuccess() && (order.autoClose(store));

            if(closeOrder) {

                if(!orderExists) {
                    // An order not yet known to the manager is sent first, so there is a written
                    // order to close.
                    order = Manager.sendWorkingOrder();
                }

                if(order.isQuickSale()) {
                    // After a quick sale closes, kiosks show the order view again. Other terminals
                    // log out users with LOGOUT_AFTER_SEND, go home under QS_ONE_ORDER_AT_A_TIME,
                    // start another drive-thru order after a drive-thru, or start the configured
                    // quick-sale type.
                    if(CustomerOrder.processCloseOrder(request, store, terminal, user, orderBackupManager, orderStatus, status)) {
                        if(Manager.getTerminal().isKiosk()) {
                            status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                        } else {
                            if(user.isGranted("LOGOUT_AFTER_SEND")) {
                                Application.generateLogout(status);
                            } else if(Boolean.parseBoolean(store.getParam("QS_ONE_ORDER_AT_A_TIME"))) {
                                Application.generateMap(status).put("home", true);
                            } else if(order.getType() == CustomerOrder.TYPE_DRIVE_THRU) {
                                Application.generateNextQS(status, CustomerOrder.TYPE_DRIVE_THRU);
                            } else {
                                Application.generateNextQS(status, Configuration.getQSOrderType());
                            }
                        }
                    } else {
                        // When closing fails, the order view is shown again.
                        status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                    }
                } else {
                    // A closed order that is not a quick sale only changes the screen for users
                    // who log out after sending; otherwise status is left as processCloseOrder set
                    // it.
                    if(CustomerOrder.processCloseOrder(request, store, terminal, user, orderBackupManager, orderStatus, status)) {

                        if(user.isGranted("LOGOUT_AFTER_SEND")) {
                            Application.generateLogout(status);
                        }

                    } else {
                        status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
                    }
                }
            } else {
                // An order that stays open is shown again in its current state.
                status.setStatus(new Order(store, order, Manager.getOrderBackupManager()));
            }

            return printList;
        } catch(Throwable t) {
            throw rethrow(t);
        }
    }

    // Writes the payment on an order the manager holds, under its write lock. It then fires
    // events, moves tip and gratuity through petty cash, queues receipts and closes the order when
    // forced or auto closing. For an order the manager does not hold, the payment is neither added
    // nor written; only the naming, events, petty cash and payment receipt steps run.
    private static List<Print> postProcessPayment(UIRequestEventMessage request, Store store, Terminal terminal, User user, CustomerOrder order, Payment payment, OrderBackupManager orderBackupManager, boolean forceClose, int orderStatus, Status status) {
        try {
            List<Print> printList = new ArrayList<Print>();
            // A backup manager is created only when none is passed, and openOldEM marks it for
            // release in the finally block.
            OrderBackupManager oem = orderBackupManager;
            boolean openOldEM = false;
            ObjectSafe orderSafe = Manager.getOrderManager().getOrderSafe();
            final CustomerOrder lockedOrder = order;
            orderSafe.lockWriteLock(order.getRemoteId());

            try {
                boolean isTab = payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY;
                boolean orderExists = Manager.getOrderManager().contains(order.getRemoteId());
                Payment gratuityPayment = payment;

                if(orderExists) {
                    if(oem == null) {
                        oem = new OrderBackupManager();
                        openOldEM = true;
                    }

                    // The payment returned by clonePayment is written instead of the argument,
                    // with the drawer not enabled.
                    payment = Manager.getOrderManager().clonePayment(order, payment);
                    order = writePayment(payment, false);
                    // A payment that could not be written is reported and the order is left as it
                    // was.
                    if(order == null) {
                        status.setError(true);
                        status.setMessage(Selnoto.getResourceBundle().getString("PAYMENT_ERROR"));
                        return printList;
                    }
                    // Events and receipts use the payment as found in the written order.
                    gratuityPayment = (Payment)order.getPayment(payment.getRemoteId());
                    oem.setOrder(order);
                }

                if(isTab || gratuityPayment.getType() == Payment.PAYMENT_ROOM_CHARGE) {
                    if(gratuityPayment.getName() != null && gratuityPayment.getName().trim().length() > 0) {

                        if(order.getAreaLocation() == null) {
                            order.setName(gratuityPayment.getName());
                        } else {
                            order.setName(order.getName() + "-" + gratuityPayment.getName());
                        }

                        if(orderExists) {
                            // Only an order the manager holds is rewritten with the new name.
                            CustomerOrder.writeOrder(store, terminal, user, order, oem, false, true, true);
                        }
                    }
                }

                Manager.fireActivity(new ActivityEvent(ActivityEvent.ADD_PAYMENT, gratuityPayment));
                if(gratuityPayment.getTip() != 0) {
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.TIP_PAYMENT, gratuityPayment));
                }
                if(gratuityPayment.getGratuity() != 0) {
                    Manager.fireActivity(new ActivityEvent(ActivityEvent.GRATUITY_PAYMENT, gratuityPayment));
                }

                if((gratuityPayment.getTip() + gratuityPayment.getGratuity()) > 0 && Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT")) && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH"))) {

                    long amount = (gratuityPayment.getTip() + gratuityPayment.getGratuity());
                    CashDrawer cashDrawer = null;
                    if(gratuityPayment.getOrder().getType() != CustomerOrder.TYPE_REFUND) {
                        // Same sign rule as the inside-order path: tip 200 and gratuity 300 give
                        // -500 on a sale and 500 on a refund.
                        amount = -amount;
                    }

                    if(gratuityPayment.getCashDrawer() == null) {
                        cashDrawer = store.handleTipAndGratuityThroughPettyCash(user, terminal, amount);
                    } else {
                        cashDrawer = (CashDrawer)gratuityPayment.getCashDrawer();
                        store.handleTipAndGratuityThroughPettyCash(user, terminal, (CashDrawer)gratuityPayment.getCashDrawer(), amount);
                    }

                    if(cashDrawer != null && Boolean.parseBoolean(store.getParam("TIP_AND_GRATUITY_THROUGH_PETTY_CASH_OPEN_DRAWER"))) {
                        cashDrawer.openDrawer(terminal);
                    }
                }

                boolean payCreditCardInTablet = Configuration.isExtCredit(store, gratuityPayment.getType());
                boolean paymentPrinted = false;

                if(!payCreditCardInTablet && !Configuration.isExtDebit(gratuityPayment.getType()) && gratuityPayment.getType() != Payment.PAYMENT_EXT_GIFT && gratuityPayment.getType() != Payment.PAYMENT_ROOM_CHARGE && gratuityPayment.getType() != Payment.PAYMENT_CREDIT_AUTH_ONLY && !(gratuityPayment.getPaymentTerminal() != null && gratuityPayment.getPaymentTerminal().supportsPrint())) {
                    printList.add(new PaymentPrint(store, terminal, gratuityPayment, true));
                    paymentPrinted = true;
                }

                if(orderExists) {
                    if(order.isQuickSale() && gratuityPayment.getType() != Payment.PAYMENT_CASH && (!paymentPrinted || !Boolean.parseBoolean(store.getParam("PRINT_CUSTOMER_COPY_ORDER_DETAILS"))) && !Boolean.parseBoolean(store.getParam("QS_DO_NOT_PRINT_CUSTOMER_RECEIPT"))) {
                        printList.add(new OrderPrint(store, terminal, order));
                    }

                    // forceClose, which is true for a deposit order, closes the order even when
                    // autoClose would not. This overload passes the order to processCloseOrder
                    // explicitly.
                    if(forceClose || order.autoClose(store)) {
                        CustomerOrder.processCloseOrder(request, store, terminal, user, order, oem, orderStatus, status);
                    }
                }

            } finally {
                // Only a backup manager created here is released; one that was passed in stays
                // with the caller.
                if(openOldEM) {
                    oem.release();
                }

                // Unlocks through lockedOrder, because order may have been replaced by the written
                // copy.
                orderSafe.unlockWriteLock(lockedOrder.getRemoteId());
            }

            return printList;
        } catch(Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * @param payment a payment
     * @param status a status
     */
    public static void cashBackInfo(Payment payment, Status status) {
        // Sets the change message on status using the order manager's current order, not the
        // payment's own order.
        ResourceBundle resources = Selnoto.getResourceBundle();
        Configuration.getLargeFontSize();
        Configuration.getSystemButtonFontSize();

        // Tendered is what was handed over: a total of 1850 with change of 150 gives 2000.
        long amountTendered = payment.getTotal() + payment.getChange();
        CustomerOrder order = Manager.getOrderManager().getOrder();

        if(payment.getChange() > 0) {
            // Refunds that have change get no message.
            if(order.getType() != CustomerOrder.TYPE_REFUND ) { // Not Refunding
                long previous = getPreviousAmountDue(payment);
                long change = payment.getChange();

                // With a suggested gratuity, the message also lists the payment's gratuity. Both
                // messages list tendered, previous amount due, payment total and change, each
                // prefixed with the currency symbol.
                if(order.getGratuitySuggested() != 0) {
                    status.setMessage(resources.getString("CASH_BACK_GRATUITY_CONFIRM", new String[]{ resources.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(amountTendered), resources.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(previous), resources.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(payment.getTotal()), resources.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(payment.getGratuity()), resources.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(change)}));
                } else {
                    status.setMessage(resources.getString("CASH_BACK_CONFIRM", new String[]{ resources.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(amountTendered), resources.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(previous), resources.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(payment.getTotal()), resources.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(change)}));
                }
            }

        } else if(order.getType() == CustomerOrder.TYPE_REFUND && payment.getType() == Payment.PAYMENT_CASH) {
            // A cash refund without change shows only the refunded total.
            status.setMessage(resources.getString("REFUND_CASH_BACK_CONFIRM", new String[]{ resources.getString("CURRENCY_SYMBOL") + Formatter.formatAmount(payment.getTotal())}));
        }
    }

    public static long getPreviousAmountDue(Payment payment) {
        CustomerOrder order = Manager.getOrderManager().getOrder();
        // Adds the payment's subtotal and gratuity to the current order's balance due and leaves
        // tip and surcharge out: balance 0, subtotal 1800 and gratuity 200 give 2000.
        return order.getBalanceDue() + payment.getSubTotal() + payment.getGratuity();
    }

    /**
     * Writes a payment.
     *
     * @param payment the payment to write
     */
    public static CustomerOrder writePayment(Payment payment, boolean enableDrawer) {
        // overrideDrawer defaults to true.
        return writePayment(payment, enableDrawer, true);
    }

    /**
     * Writes a payment.
     *
     * @param payment the payment to write
     */
    public static CustomerOrder writePayment(Payment payment, boolean enableDrawer, boolean overrideDrawer) {
        // A single payment is wrapped in a one-element Vector for the list overload.
        Vector payments = new Vector();
        payments.addElement(payment);
        return writePayment(payments, enableDrawer, overrideDrawer);
    }

    /**
     * Writes a payment.
     *
     * @param payments the payment to write
     */
    public static CustomerOrder writePayment(Vector payments, boolean enableDrawer) {
        // overrideDrawer defaults to true for the list form as well.
        return writePayment(payments, enableDrawer, true);
    }

    /**
     * Writes the payment.
     *
     * @return the written order, or null on error
     */
    public static CustomerOrder writePayment(Vector payments, boolean enableDrawer, boolean overrideDrawer) {
        CustomerOrder order = null;
        try {
            // The third argument to the order manager is always true here. Any exception is logged
            // and reported only as null, which both post processing paths turn into PAYMENT_ERROR.
            order = Manager.getOrderManager().writePayment(payments, enableDrawer, true, overrideDrawer);
        } catch(Exception ex) {
            Log.e(ex);
        }
        return order;
    }

    // Builds a cash payment on the order without writing it. Returns null when the store refuses
    // cash handling with an error, after copying that error into status, so callers must check for
    // null.
    public static Payment populateCashPayment(UIRequestEventMessage request, Store store, Terminal terminal, CashDrawer cashDrawer, User user, CustomerOrder order, long subTotal, long gratuity, long tendered, Status status) throws Exception {

        Payment cashPayment = null;

        cashPayment = Manager.getOrderManager().newPayment(order);
        cashPayment.setSubTotal(subTotal);
        cashPayment.setGratuity(gratuity);
        // Change is tendered minus subtotal and gratuity: tendered 2000, subtotal 1700 and
        // gratuity 100 give 200. It is 0 for exact cash.
        cashPayment.setChange(tendered - (subTotal + gratuity));
        cashPayment.setType(Payment.PAYMENT_CASH);
        cashPayment.setCreatedBy(user);
        cashPayment.setTerminal(terminal);

        // A passed drawer is used as is, without the module or permission checks.
        if(cashDrawer != null) {
            cashPayment.setCashDrawer(cashDrawer);
        } else {
            boolean printDrawer = Boolean.parseBoolean(store.getParam("MODULE_CASH_IN_OUT"));
            // A drawer is requested only with the cash in/out module on, and only when this
            // payment type is stored in a drawer or change has to be given.
            if(printDrawer && (isStoredInCashDrawer(store, cashPayment.getType()) || cashPayment.getChange() != 0)) {
                Status cashDrawerStatus = store.allowCashHandlingOnTerminal(request, user, terminal);
                // A successful answer that is not a CashDrawer, or an unsuccessful one without the
                // error flag, leaves the payment without a drawer and still returns it.
                if(cashDrawerStatus.isSuccess() && cashDrawerStatus.getStatus() instanceof CashDrawer) {
                    cashPayment.setCashDrawer((CashDrawer)cashDrawerStatus.getStatus());
                } else {
                    if(cashDrawerStatus.isError()) {
                        status.setError(true);
                        status.setCode(cashDrawerStatus.getCode());
                        status.setException(cashDrawerStatus.getException());
                        status.setMessage(cashDrawerStatus.getMessage());
                        status.setStatus(cashDrawerStatus.getStatus());
                        // The unfinished payment is released before null is returned.
                        cashPayment.release();
                        cashPayment = null;
                    }
                }
            }
        }
        return cashPayment;
    }

    /**
     * Masks all but the last four characters of a credit card or check number, keeping its length.
     *
     * @param number a credit card or check number
     * @return a the masked number
     */
    public static String maskNumber(String number) {
        // Example: "123456789" has 9 characters and becomes "*****6789". Four or fewer characters
        // come back unchanged, and a null number throws NullPointerException at length().
        int len = number.length();
        return len > 4 ? Formatter.lpad(number.substring(len - 4), '*', len) : number;
    }

    public static void postProcessPaymentLater(Store store, Terminal terminal, User user, Payment payment) {
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the original throwable is
        // thrown unwrapped. The RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
