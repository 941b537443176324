package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public class CashInOut extends com.selnoto.CashInOut implements SettableId {
    /**
     * Returns one right-aligned line with tendered, change and surcharge columns for a payment, or
     * null when neither tendered nor surcharge is requested. The layout switches below 56 chars
     * per line. A foreign currency shows its code and the foreign tendered amount in place of the
     * local tendered amount.
     */
    protected String getPaymentTenderedChangeAndSurchargeDetail(Payment payment, boolean tendered, boolean surcharge, int spaces, int charsPerLine) {
        String ret;
        
        // True only when the payment is among the subtotal payments and is responsible for the
        // subtotal. Only then do the foreign-currency layouts put "*" after the foreign tendered
        // amount.
        boolean responsible = paymentsSubTotalContains(payment) && isResponsibleForSubTotal(payment);
        // the change marker is only shown for payments that gave change and are responsible for the subtotal
        boolean removeTrailingB = payment.getChange() == 0l || !responsible;
        // Every marker has a blank substitute of the same width (" ", "  " or "    "), so the
        // columns after it stay aligned whether or not the marker is shown.
        String a = "*";
        String a1 = a + "   ";
        String a2 = a + " ";
        
        String currencyCode = payment.getForeignCurrencyCode();
        if (currencyCode == null) {
            if (charsPerLine < 56) {
                if (tendered) {
                    // Tendered is rebuilt as change plus total, so a total of 1000 with change of
                    // 250 shows formatAmount(1250). With a surcharge the widths sum to exactly
                    // charsPerLine: (charsPerLine - 19) + 8 + 1 + 8 + 2. Without one the block is
                    // 12 + 10 + 4 = 26 chars, right-aligned by the outer lpad.
                    ret = surcharge
                        ? Formatter.lpad(Formatter.lpad(Formatter.formatAmount(payment.getChange() + payment.getTotal()), ' ', charsPerLine - 19) +
                            Formatter.lpad(Formatter.formatAmount(payment.getChange()), ' ', 8) +
                            (removeTrailingB ? " " : a) + 
                            Formatter.lpad(Formatter.formatAmount(payment.getSurcharge()), ' ', 8) + "  ", ' ', charsPerLine)
                        : Formatter.lpad(Formatter.lpad(Formatter.formatAmount(payment.getChange() + payment.getTotal()), ' ', 12) +
                            Formatter.lpad(Formatter.formatAmount(payment.getChange()), ' ', 10) +
                            (removeTrailingB ? "    " : a1), ' ', charsPerLine);
                } else if (surcharge) {
                    ret = Formatter.lpad(Formatter.lpad(Formatter.formatAmount(payment.getSurcharge()), ' ', 12) + "               ", ' ', charsPerLine);
                } else {
                    ret = null;
                }                
            } else {
                if (tendered) {
                    ret = surcharge
                        ? Formatter.lpad(Formatter.lpad(Formatter.formatAmount(payment.getChange() + payment.getTotal()), ' ', 12) +
                            Formatter.lpad(Formatter.formatAmount(payment.getChange()), ' ', 10) +
                            (removeTrailingB ? "  " : a2) + 
                            Formatter.lpad(Formatter.formatAmount(payment.getSurcharge()), ' ', 10) + "    ", ' ', charsPerLine)
                        : Formatter.lpad(Formatter.lpad(Formatter.formatAmount(payment.getChange() + payment.getTotal()), ' ', 12) +
                            Formatter.lpad(Formatter.formatAmount(payment.getChange()), ' ', 10) +
                            (removeTrailingB ? "    " : a1), ' ', charsPerLine);
                } else if (surcharge) {
                    ret = Formatter.lpad(Formatter.lpad(Formatter.formatAmount(payment.getSurcharge()), ' ', 12) + "                ", ' ', charsPerLine);
                } else {
                    ret = null;
                }                
            }
        } else {
            if (charsPerLine < 56) {
                if (tendered) {
                    // The widths add up to charsPerLine: (charsPerLine - 27) + 8 + 1 + 8 + 1 + 8 +
                    // 1 with a surcharge, or (charsPerLine - 26) + 10 + 2 + 10 + 4 without. The
                    // currency code takes whatever width is left, so the outer lpad adds nothing.
                    ret = surcharge
                            ? Formatter.lpad(Formatter.lpad(payment.getForeignCurrencyCode(), ' ', charsPerLine - 27) +
                                Formatter.lpad(Formatter.formatAmount(payment.getForeignCurrencyTendered()), ' ', 8) +
                                (responsible ? "*" : " ") +
                                Formatter.lpad(Formatter.formatAmount(payment.getChange()), ' ', 8) +
                                (removeTrailingB ? " " : a) + 
                                Formatter.lpad(Formatter.formatAmount(payment.getSurcharge()), ' ', 8) + " ", ' ', charsPerLine)
                            : Formatter.lpad(Formatter.lpad(payment.getForeignCurrencyCode(), ' ', charsPerLine - 26) +
                                Formatter.lpad(Formatter.formatAmount(payment.getForeignCurrencyTendered()), ' ', 10) +
                                (responsible ? a2 : "  ") +
                                Formatter.lpad(Formatter.formatAmount(payment.getChange()), ' ', 10) +
                                (removeTrailingB ? "    " : a1), ' ', charsPerLine);
                } else if (surcharge) {
                    // (charsPerLine - 27) + 12 + 15 fills exactly charsPerLine.
                    ret = Formatter.lpad(Formatter.lpad(payment.getForeignCurrencyCode(), ' ', charsPerLine - 27) + Formatter.lpad(Formatter.formatAmount(payment.getSurcharge()), ' ', 12) + "               ", ' ', charsPerLine);
                } else {
                    ret = null;
                }                
            } else {
                if (tendered) {
                    ret = surcharge
                        ? Formatter.lpad(Formatter.rpad(payment.getForeignCurrencyCode(), ' ', 10) +
                        Formatter.lpad(Formatter.formatAmount(payment.getForeignCurrencyTendered()), ' ', 10) +
                        (responsible ? "* " : "  ") +
                        Formatter.lpad(Formatter.formatAmount(payment.getChange()), ' ', 10) +
                        (removeTrailingB ? "  " : a2) + 
                        Formatter.lpad(Formatter.formatAmount(payment.getSurcharge()), ' ', 10) + "    ", ' ', charsPerLine)
                        : Formatter.lpad(Formatter.rpad(payment.getForeignCurrencyCode(), ' ', 10) +
                        Formatter.lpad(Formatter.formatAmount(payment.getForeignCurrencyTendered()), ' ', 12) +
                        (responsible ? a2 : "  ") +
                        Formatter.lpad(Formatter.formatAmount(payment.getChange()), ' ', 10) +
                        (removeTrailingB ? "    " : a1), ' ', charsPerLine);
                } else if (surcharge) {
                    ret = Formatter.lpad(Formatter.rpad(payment.getForeignCurrencyCode(), ' ', 10) + 
                            Formatter.lpad(Formatter.formatAmount(payment.getSurcharge()), ' ', 12) + "                ", ' ', charsPerLine);
                } else {
                    ret = null;
                }
            }
        }
        return ret;
    }
    /**
     * Prints to the configured printer connection type and URL.
     */
    public void print(OrderManager orderManager, boolean reset, Status status, int charsPerLine, int spaces) {
        print(orderManager, reset, Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl(), status, charsPerLine, spaces);
    }
    
    /**
     * The report is built first, and an empty report never opens a connection. The lines are built
     * at charsPerLine, while Receipt.print receives the configured receipt width and trailing
     * blank lines.
     */
    public void print(OrderManager orderManager, boolean reset, String type, String url, Status status, int charsPerLine, int spaces) {
        ResourceBundle b = Selnoto.getResourceBundle();
        PrinterConnection printerConnection = new PrinterConnection();       
        ArrayList<String> report = getReport(orderManager, reset, charsPerLine, spaces);
        if (report.size() > 0) {
            try {
                printerConnection.connect(type, url, status);
                com.selnoto.device.Printer printer = printerConnection.getPrinter();
                printer.setMonospace(true);
                Receipt.print(printer, printerConnection.getOutputStream(), ((Store)store), report, 
                        Configuration.getReceiptPrinterCharsPerLine(),
                        Configuration.getReceiptPrinterTrailingBlankLines());
            } catch (Exception e) {
                // Any failure is logged and reported through status, including the exception
                // itself. Nothing is rethrown.
                Log.e(e);
                status.setError(true);
                status.setMessage(b.getString("PRINT_REPORT_ERROR"));
                status.setException(e);
            } finally {
                // close runs even after a failure and has its own catch, so a close error is only
                // logged and cannot overwrite the status set above.
                try {
                    printerConnection.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }   
        }
    }    
    /**
     * Same flow as print, but for the cash drawer report. Here the exception is logged and not
     * stored on status.
     */
    public void printCashDrawerReport(OrderManager orderManager, boolean reset, Status status, int charsPerLine, int spaces) {
        ResourceBundle b = Selnoto.getResourceBundle();
        PrinterConnection printerConnection = new PrinterConnection();       
        ArrayList<String> report = getCashDrawerReport(orderManager, reset, charsPerLine, spaces);
        if (report.size() > 0) {
            try {
                printerConnection.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl(), status);
                com.selnoto.device.Printer printer = printerConnection.getPrinter();
                printer.setMonospace(true);
                Receipt.print(printer, printerConnection.getOutputStream(), ((Store)store), report, 
                        Configuration.getReceiptPrinterCharsPerLine(),
                        Configuration.getReceiptPrinterTrailingBlankLines());
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(b.getString("PRINT_REPORT_ERROR"));
            } finally {
                try {
                    printerConnection.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }   
        }
    }    
    
    /**
     * Same flow for the recover-shortage report, using the configured printer.
     */
    public void printCashDrawerRecoverShortageReport(Status status, int charsPerLine, int spaces) {
        ResourceBundle b = Selnoto.getResourceBundle();
        PrinterConnection printerConnection = new PrinterConnection();       
        ArrayList<String> report = getCashDrawerRecoverShortageReport(charsPerLine, spaces);
        if (report.size() > 0) {
            try {
                printerConnection.connect(Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl(), status);
                com.selnoto.device.Printer printer = printerConnection.getPrinter();
                printer.setMonospace(true);
                Receipt.print(printer, printerConnection.getOutputStream(), ((Store)store), report, 
                        Configuration.getReceiptPrinterCharsPerLine(),
                        Configuration.getReceiptPrinterTrailingBlankLines());
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(b.getString("PRINT_REPORT_ERROR"));
            } finally {
                try {
                    printerConnection.close();
                } catch (Exception e) {
                    Log.e(e);
                }
            }   
        }
    }    
    public ArrayList<String> getCashBreakDownString(boolean cashIn, int charsPerLine, int spaces) {
        return getCashBreakDownString(currencyCode, cashIn, charsPerLine, spaces);
    }
    
    public ArrayList<String> getCashOutBreakDownString(String currencyCode, int charsPerLine, int spaces) {
        return getCashBreakDownString(currencyCode, false, charsPerLine, spaces);
    }
    
    public ArrayList<String> getCashBreakDownString(String currencyCode, boolean cashIn, int charsPerLine, int spaces) {
        String line;
        long tot = 0, calculatedTotal;
        TreeMap<Long, Integer> breakDown;
        ArrayList<String> report = new ArrayList<>();
        // A cash-out with a zero count returns an empty list, so the print methods skip connecting
        // to the printer.
        if (cashIn || cashOutCount > 0) {
            ResourceBundle b = Selnoto.getResourceBundle();
            
            breakDown = cashIn ? cashInBreakDown : cashOutBreakDown.get(currencyCode);
            
            report.add((cashIn ? b.getString("CASH_IN") : b.getString("CASH_OUT")).toUpperCase() + " BREAK DOWN:");
            report.add("");
            // If there is no breakdown for this currency, the header and totals are still printed,
            // with the counted total at 0.
            if (breakDown != null) {
                // Keys are amounts with their counts, and the TreeMap yields them in ascending
                // amount order.
                for(Long amount : breakDown.keySet()) {
                    int count = breakDown.get(amount);
                    tot += amount * count;
                    line = Formatter.rpad(count + "", ' ', 5) + "x";
                    line += Formatter.lpad(Formatter.formatAmount(amount), ' ', 10) + " = ";
                    // The prefix is always 19 chars (5 for the count, "x", 10 for the amount, " =
                    // "), so the product is right-aligned to end at charsPerLine. For example, a
                    // count of 3 at 500 prints formatAmount(1500) at the right edge.
                    line += Formatter.lpad(Formatter.formatAmount(amount * count), ' ', charsPerLine - line.length());
                    report.add(line);
                }
                report.add("");
            }
            if (cashIn) {
                com.selnoto.Reports.addLine(report, "Total:", tot, 0, 35, charsPerLine, spaces);
            } else {
                // this.currencyCode must be non-null here. The default currency uses the plain
                // calculation; any other currency goes through the currency-specific overload.
                if (this.currencyCode.equals(currencyCode)) {
                    calculatedTotal = getCalculatedCashOutAmount();
                } else {
                    calculatedTotal = getCalculatedCashOutAmount(currencyCode);                    
                }
                
                // Positive means the count came in under the calculated amount (shortage) and
                // negative means over it (overage). For example, calculated 10000 and counted 9500
                // gives 500, printed as "Shortage:" 500. Only the absolute value is printed.
                long recoverShortage = calculatedTotal - tot;
                com.selnoto.Reports.addLine(report, "Total (Counts: " + cashOutCount + "):", tot, 0, 35, charsPerLine, spaces);                                
                if (recoverShortage != 0) {
                    com.selnoto.Reports.addLine(report, "Calculated Total:", calculatedTotal, 0, 35, charsPerLine, spaces);                                
                    com.selnoto.Reports.addTotalLine(report, 35, charsPerLine, spaces);
                    com.selnoto.Reports.addLine(report, recoverShortage > 0 ? "Shortage:" : "Overage:", Math.abs(recoverShortage), 0, 35, charsPerLine, spaces);                                                
                    if (recoverShortage > 0) {
                        // The recovered-shortage lines appear only for a shortage with a non-empty
                        // recovery breakdown, and the final total then shows the calculated
                        // amount. For a non-default currency, its code is added to the label.
                        breakDown = getCashOutRecoverShortageBreakDown(currencyCode);
                        if (breakDown != null && !breakDown.isEmpty()) {
                            com.selnoto.Reports.addLine(report, "Recovered Shortage" + (this.currencyCode.equals(currencyCode) ? ":" : " (" + currencyCode + "):"), getBreakDownTotal(breakDown), 0, 35, charsPerLine, spaces);                                                
                            com.selnoto.Reports.addLine(report, "Total:", calculatedTotal, 0, 35, charsPerLine, spaces);                                
                        }
                    }
                }
            }
        }  
        return report;
    }
    
    /**
     * Same as preCashOut(om, cd), except that the last argument is true.
     */
    private Date tempPreCashOut(OrderManager om , CashDrawer cd) throws Exception {
        return preCashOut(om, cd, 0, true);
    }
    
    public Date preCashOut(OrderManager om , CashDrawer cd) throws Exception {
        return preCashOut(om, cd, 0, false);
    }
    
    public Date preCashOut(OrderManager om , CashDrawer cd, long amount) throws Exception {
        return preCashOut(om, cd, amount, false);
    }
}
