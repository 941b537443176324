/*
 * Opens a cash drawer for a terminal and checks drawer funds against configured limits and
 * payouts. openDrawer picks a route from the drawer URL configured for this drawer on the
 * terminal: "-1" goes to the payment terminal client or a native drawer device, and a
 * one-character URL is sent as a drawer command through a printer connection; demo mode skips all
 * of it. isCashLimitReached and isLimitReached compare the store's calculated cash-out amount with
 * configured limits, while isAvailable compares it with a payout. handleUserCashOut ties these
 * together: it checks funds, records petty cash entries and then opens the drawer. Problems are
 * reported mainly as messages on the Status object passed in.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.codename1.system.NativeLookup;
import com.selnoto.device.EpsonT88;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.io.OutputStream;

public class CashDrawer extends com.selnoto.CashDrawer {
    protected CashDrawer() {
    }
    
    protected CashDrawer(long id) {
        this.id = id;
    }

    /**
     * Convenience overload that opens the drawer with a fresh Status, so any message set while
     * opening does not reach the caller; handleUserCashOut uses this form.
     */
    public void openDrawer(Terminal terminal) {
        openDrawer(terminal, new Status());
    }
   
    /**
     * Nothing happens when the terminal has no drawer entry, the URL is null, or the URL is
     * neither "-1" nor exactly one character long. Errors are logged and turned into the
     * OPEN_DRAWER_ERROR message on status.
     */
    public void openDrawer(Terminal terminal, Status status) {
        if (!Selnoto.isDemoMode()) {
            com.selnoto.Terminal.TerminalCashDrawer terminalCashDrawer = terminal.getTerminalCashDrawer(this);
            if(terminalCashDrawer != null && terminalCashDrawer.getUrl() != null && terminalCashDrawer.getUrl().equals("-1")) {
                // The payment terminal client is used only when the terminal has a payment
                // terminal, a client exists for it in the current store and that client reports
                // supportsOpenDrawer; otherwise the native drawer below is tried.
                if (terminal.getPaymentTerminal() != null && Manager.getTerminalClient(Manager.getStore(), terminal.getPaymentTerminal()) != null && Manager.getTerminalClient(Manager.getStore(), terminal.getPaymentTerminal()).supportsOpenDrawer()) {
                    try {
                        // The Status returned by the client replaces the local reference, and its
                        // error flag is cleared once the call completes without throwing.
                        status = Manager.getTerminalClient(Manager.getStore(), terminal.getPaymentTerminal()).openDrawer();
                        status.setError(false);
                    } catch (Exception e) {
                        Log.e(e);
                        status.setMessage(Selnoto.getResourceBundle().getString("OPEN_DRAWER_ERROR"));
                    }
                } else {
                    // Native drawer access is looked up at run time; when the device reports
                    // itself unsupported, nothing happens and no message is set.
                    com.selnoto.one.pax.CashDrawer drawer = NativeLookup.create(com.selnoto.one.pax.CashDrawer.class);
                    if(drawer.isSupported()) {
                        if(drawer.openDrawer() == false) {
                            status.setMessage(Selnoto.getResourceBundle().getString("OPEN_DRAWER_ERROR"));
                        }
                    }
                }
            }else if(terminalCashDrawer != null && terminalCashDrawer.getUrl() != null && terminalCashDrawer.getUrl().length() == 1) {
                
                // This is a specific networked printer with cash drawer
                String printConnectionType;
                
                // The current terminal uses its own local printer configuration; any other
                // terminal is always reached over TCP/IP.
                if(Manager.getTerminal().getId() == terminal.getId()) {
                    printConnectionType = Configuration.getPrinterConnectionType();
                }else {
                    printConnectionType = "TCP/IP";
                }
                
                PrinterConnection printerConnection = new PrinterConnection();
                ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                String printerUrl;
                
                if(Manager.getTerminal().getId() == terminal.getId()) {
                    printerUrl = Configuration.getPrinterUrl();
                }else {
                    // For another terminal, its stored TS_PRINTER_URL is used only if that
                    // terminal's connection type is TCP/IP; otherwise port 9100 on its network
                    // name is used, e.g. a network name "till2" gives "till2:9100".
                    String printerUrlTmp = Configuration.getParam(terminal, Manager.getStore(), "TS_PRINTER_CONNECTION_TYPE");
                    if(printerUrlTmp != null && printerUrlTmp.equals("TCP/IP")) {
                        printerUrl = Configuration.getParam(terminal, Manager.getStore(), "TS_PRINTER_URL");
                    }else {
                        printerUrl = terminal.getNetworkName() + ":9100";
                    }
                }
                
               try {
                    printerConnection.connect(printConnectionType, printerUrl);
                    OutputStream outputStream = printerConnection.getOutputStream();
                    
                    com.selnoto.device.Printer printer = printerConnection.getPrinter();
                    // The drawer command is sent only when the connected printer is the class
                    // checked here; for any other printer the connection is opened and closed with
                    // no output and no message.
                    if (printer instanceof EpsonT88) {
                        // The '@' escape is sent twice before the drawer command, which receives
                        // the URL's single character, e.g. URL "2" passes '2'.
                        printer.escape(outputStream, '@');
                        printer.escape(outputStream, '@');
                        ((EpsonT88)printer).openDrawer(outputStream, terminalCashDrawer.getUrl().charAt(0));
                    }
                } catch (Exception e) {
                    Log.e(e);
                    status.setMessage(resourceBundle.getString("OPEN_DRAWER_ERROR"));
                } finally {
                    // The connection is closed on every path, and a failure while closing is only
                    // logged, so it cannot replace the message already set.
                    try {
                        printerConnection.close();
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }
            }
        }
    }    
    
    /**
     * Returns false when the payment has no drawer; otherwise delegates to that drawer's
     * isLimitReached, which requires the payment's drawer to be this touchscreen CashDrawer type
     * for the cast.
     */
    public static boolean isCashLimitReached(Store store, Payment payment, boolean warning, Status status) {
        boolean result = false;
        if(payment.getCashDrawer() != null) {
            CashDrawer cashDrawer = (CashDrawer)payment.getCashDrawer();
            result = cashDrawer.isLimitReached(store, warning, status);
        }
        return result;
    }
    
    /**
     * A value of -1 means a limit is not configured, and the warning limit is read only when
     * warning is true. Reaching the hard limit sets CASH_DRAWER_LIMIT_REACHED and returns true;
     * reaching only the warning sets a message but still returns false. Example: limit 50000,
     * warning 40000 and an amount of 45000 gives the warning message and false, while 50000 gives
     * true. A null amount passes.
     */
    public boolean isLimitReached(Store store, boolean warning, Status status) {
        long limitWarning = -1;
        if(warning) {
            limitWarning = Configuration.getLongParam("TS_CASH_DRAWER_LIMIT_WARNING", -1);
        }
        long limit = Configuration.getLongParam("TS_CASH_DRAWER_LIMIT", -1);
        if(limitWarning != -1 || limit != -1) {
            ResourceBundle resourceBundle = Selnoto.getResourceBundle();
            Long amount = store.getCalculatedCashOutAmount(this, Manager.getOrderManager());
            if(amount != null) {
                if(limit != -1 && amount >= limit) {
                    status.setMessage(resourceBundle.getString("CASH_DRAWER_LIMIT_REACHED"));
                    return true;
                }else if(limitWarning != -1 && amount >= limitWarning) {
                    status.setMessage(resourceBundle.getString("CASH_DRAWER_LIMIT_WARNING_REACHED"));
                }
            }
        }
        return false;
    }

    /**
     * Fails when the calculated cash-out amount is null or below changeAmount, marking status as
     * an error. The shortfall is shown only when the amount is known and CASH_OUT_CASH_DRAWER_VIEW
     * is granted: 3000 in the drawer against 5000 needed shows 2000 formatted; otherwise the
     * generic not-enough-funds text is used.
     */
    public boolean isAvailable(UIRequestEventMessage message, Store store, User user, long changeAmount, Status status) throws Exception {
        boolean result = true;
        Long cashOutAmount = store.getCalculatedCashOutAmount(this, Manager.getOrderManager());
        if(cashOutAmount == null || cashOutAmount < changeAmount) {
            String messageText;
            ResourceBundle resourceBundle = Selnoto.getResourceBundle();
            if(cashOutAmount != null && message.isGranted(store, "CASH_OUT_CASH_DRAWER_VIEW", status)) {
                messageText = resourceBundle.getString("CASH_DRAWER_NOT_ENOUGH_FUNDS_SHORT_X", new String[]{Formatter.formatAmount(changeAmount-cashOutAmount)});
            }else {
                messageText = resourceBundle.getString("CASH_DRAWER_NOT_ENOUGH_FUNDS");
            }
            status.setError(true);
            status.setMessage(messageText);
            result = false;
        }
        return result;
    }
    
    /**
     * A negative cash due means money leaves the drawer, so its absolute value is checked with
     * isAvailable unless CASH_OUT_USER_IGNORE_NOT_ENOUGH_FUNDS is true; e.g. a cash due of -2500
     * checks that 2500 is available. Returns false only when that check fails.
     */
    public boolean handleUserCashOut(UIRequestEventMessage message, Store store, Terminal terminal, User user, CashInOut cashInOut, Status status) throws Exception {
        boolean result;
        ResourceBundle resourceBundle = Selnoto.getResourceBundle();
        // Whether non-cash tips and delivery charges count toward the amount due comes from store
        // parameters; a missing value or anything other than "true" parses as false.
        long changeAmount = cashInOut.getCashDue(Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS")), Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES")));
        boolean ignoreNotEnoughFunds = Boolean.parseBoolean(store.getParam("CASH_OUT_USER_IGNORE_NOT_ENOUGH_FUNDS"));
        if(changeAmount < 0 && !ignoreNotEnoughFunds && !isAvailable(message, store, user, -changeAmount, status)) {
            // Not enough funds in Petty Cash
            result = false;
        }else {
            // Record the cash out on Petty Cash
            store.addPettyCash(this, user, terminal, changeAmount, cashInOut.getUser().getName(), resourceBundle.getString("USER_CASH_OUT_PETTY_CASH_TYPE"), false, cashInOut.getCurrencyCode());
            // The main currency amount above keeps its sign, while each foreign currency's
            // tendered cash is recorded negated; codes with no totals are skipped.
            for(String foreignCode : cashInOut.getForeignCurrencyCodes()) {
                com.selnoto.CashInOut.ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals = cashInOut.getForeignCurrencyTotals(foreignCode);
                if(foreignCurrencyCashOutTotals != null) {
                    store.addPettyCash(this, user, terminal, -foreignCurrencyCashOutTotals.getCashTendered(), cashInOut.getUser().getName(), resourceBundle.getString("USER_CASH_OUT_PETTY_CASH_TYPE"), false, foreignCode);
                }
            }
            openDrawer(terminal);
            result = true;
        }
        return result;
    }    
    
    /**
     * Identity equality: two drawer objects with the same id still differ, which affects
     * collection lookups such as contains or remove.
     */
    @Override
    public boolean equals(Object obj) {
        return (this == obj);
    } 	
}
