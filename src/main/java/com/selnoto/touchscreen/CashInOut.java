package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.CashInOutPettyCash;
import com.selnoto.db.MappingFactory;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Terminal-side cash in/out record that merges incoming rows with local state and builds the
 * plain-text cash drawer reports.
 */
public class CashInOut extends com.selnoto.CashInOut implements SettableId {
    protected Date preCashOutDate = null;
    protected Boolean newPaymentsExist = null;
    protected String newPaymentRemoteId = null;
    protected Boolean hasUnadjustedTips = null;
    protected int unadjustedTipsCount = 0;
    
    protected CashInOut() {
    }

    public CashInOut(Store store, User user, long cashInDate) {
        super(store, user, cashInDate);
    }

    public CashInOut(Store store, User user, long cashInDate, long id) {
        this(store, user, cashInDate);
        this.id = id;
    }

    @Override
    public void read(MappingFactory mappingFactory, final Map row) throws Exception  {
        // Rows from another batch are ignored entirely: no fields change, the record is not added
        // to the store and its updated flag is left as it is.
        if (store.getBatchId() == mappingFactory.getLong(row, "batchId")) {
            Date cashOutDate = mappingFactory.getDate(row, "cashOutDate");
            Integer tipPoolWeight = mappingFactory.getInteger(row, "tipPoolWeight");
            boolean wasUpdated = mappingFactory.getBoolean(row, "updated");
            // Local state is captured before super.read overwrites it. The reset decision below
            // compares local and incoming values, so it must be computed first.
            boolean updatedLocally = this.isUpdated();
            // Never reset when this terminal did the cash in/out. Otherwise there are two cases.
            // If the local record is cashed out and the incoming row is either not cashed out or
            // not settled (tip pool inactive, weight null or 0, or cash-out postponed), reset only
            // when the incoming row is not flagged updated, we hold local changes, both sides are
            // cashed out, and any time-based tip pool weight is non-zero and equal on both sides.
            // In every other case, reset only when the incoming row is not flagged updated.
            boolean resetOurUpdated = !isCashedInOutOn(Manager.getTerminal()) &&
                    (
                            (this.getCashOutDate() != null) && (cashOutDate == null || !isActiveTipPool() || tipPoolWeight == null || tipPoolWeight == 0)
                                    && (cashOutDate == null || !isCashDrawerCashOutPostponed())
                            ?
                                !wasUpdated && updatedLocally && (this.getCashOutDate() != null) && (cashOutDate != null) //both online and local in cashed-out states
                                        && (!hasTipPool() || !isTipPoolTimeBased() || (getTipPoolWeight() != 0 && getTipPoolWeight() == tipPoolWeight))
                            :
                                !wasUpdated //do not reset if incoming is flagged as updated
                    );
            super.read(mappingFactory, row);
            store.add(this);
            // A record cashed in/out on this terminal keeps its local updated flag after the
            // merge, so pending changes made here still count as unsent.
            if(isCashedInOutOn(Manager.getTerminal()) && updatedLocally) {
                this.setUpdated(true);
            } else{
                if(resetOurUpdated) {
                    this.resetUpdated();
                }
            }
        }
    }

    /***
     * Determines whether this cash in/out was performed on the specified terminal
     *
     * @return boolean True if this cash in/out was performed on the specified terminal
     */
    public boolean isCashedInOutOn(final Terminal terminal) {
        // The cash-out terminal takes precedence. The cash-in terminal counts only while no
        // cash-out terminal is set. A null terminal always yields false.
        return (getCashOutTerminal() == null && getCashInTerminal() != null && terminal != null && getCashInTerminal().getId() == terminal.getId()) ||
            (getCashOutTerminal() != null && terminal != null && getCashOutTerminal().getId() == terminal.getId());
    }

    @Override
    public void setId(long id) {
        // -1 is ignored, so an unassigned id can never overwrite an existing one.
        if (id != -1L) {
            this.id = id;
        }
    }
    
    @Override
    public void setDisabled(Date disabled) {
        // The record is marked updated only when it switches between enabled and disabled.
        // Replacing one disable date with another is ignored.
        if((disabled != null && this.disabled == null) || (disabled == null && this.disabled != null)) {
            this.disabled = disabled;
            this.updated = true;
        }
    }

    @Override
    public void setDateUpdated(Date dateUpdated) {
        // Null and unchanged values are ignored. Unlike setDisabled, this never marks the record
        // updated.
        if (dateUpdated != null && (this.dateUpdated == null || !this.dateUpdated.equals(dateUpdated))) {
            this.dateUpdated = dateUpdated;
        }
    }

    public void resetUpdated() {
        updated = false;
    }

    /**
     * Builds the full report as a list of text lines, holding the store's cash-in/out lock so the
     * totals and the listed entries come from the same state. The FROM date prefers the original
     * cash-in date when one exists.
     */
    public ArrayList<String> getCashDrawerReport(final OrderManager manager, final boolean detail, final int cols, final int produtNameWidth) {
        synchronized (store.getCashInOutLock()) {
            ResourceBundle r = Selnoto.getResourceBundle();
            ArrayList<String> lines = new ArrayList<String>();

            Hashtable<String, String> payments = getPaymentsHashtable();
            long pettyCashAmount = getPettyCashTotal(currencyCode);
            long interimDepositsAmount = getInterimDepositTotal(currencyCode);
            ArrayList<String> breakDown = getCashBreakDownString(true, cols, produtNameWidth);
            ArrayList<String> cashOutBreakDown = getCashBreakDownString(false, cols, produtNameWidth);
            Date uncashedInOutDate = getOriginalCashInDate(store);

            lines.add("--- CASH IN/OUT REPORT ---");
            lines.add("");
            if (cashInDate != null && cashOutDate != null) {
                lines.add("FROM: " + Formatter.formatDate(uncashedInOutDate == null ? cashInDate : uncashedInOutDate));
                lines.add("  TO: " + Formatter.formatDate(cashOutDate));
            } else if (cashInDate != null) {
                lines.add(Formatter.formatDate(uncashedInOutDate == null ? cashInDate : uncashedInOutDate));
            }
            lines.add("");
            lines.add(user.getName());
            if (cashDrawer != null) {
                lines.add(r.getString("CASH_DRAWER") + ": " + cashDrawer.getName());
            }
            if (cashOutTerminal != null) {
                lines.add(r.getString("TERMINAL") + ": " + cashOutTerminal.getName());
            }

            if (breakDown.size() > 0) {
                lines.add(Formatter.rpad("", '=', cols));
                lines.add("");
                lines.addAll(breakDown);
                lines.add("");
            }
            
            boolean addTitle = true;
            if (payments.size() > 0) {
                if(detail) {
                    lines.add(Formatter.rpad("", '=', cols));
                    lines.add("");
                }
                getReport(manager, payments, lines, detail, false, cols, produtNameWidth);
                if(detail) {
                    lines.add("");
                }
            }

            if (pettyCash.get(currencyCode) != null && pettyCash.get(currencyCode).size() > 0) {

                boolean addInterimLine = true;
                boolean pettyCashInterimDeposits = false;

                try {

                    // This pass and the next one only write to the log, not to the report lines.
                    // Each is wrapped in its own try block, so a failure while logging cannot stop
                    // the printed report.
                    Enumeration<CashInOutPettyCash> e = pettyCash.get(currencyCode).elements();
                    while (e.hasMoreElements()) {
                        CashInOutPettyCash pc = e.nextElement();
                        if(pc.isInterimDeposit()) {
                            pettyCashInterimDeposits = true;
                            if(addInterimLine){
                                Log.p("***************** INTERIM DEPOSITS: ********************");        
                                Log.p("");
                                Log.p("SERVER                                   DATE     AMOUNT");
                                Log.p("  TYPE: NOTE                                            ");
                                Log.p("--------------------------------------------------------");
                                addInterimLine = false;
                            }
                            Log.p(Formatter.rpad(pc.getUser() == null ? "null" : pc.getUser().getName(), ' ', 22)
                                + " " + Formatter.lpad(Formatter.formatDate(pc.getDate()), ' ', 22) + " " 
                                + Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                            Log.p(Formatter.rpad(Formatter.trunc("  " + pc.getType() + (pc.getType().length() == 0 ? "" : ": ") + pc.getNote(), produtNameWidth), ' ', produtNameWidth));
                            Log.p("Terminal: " + (pc.getTerminal() == null ? "null" : pc.getTerminal().getName()) + " Batch ID: " + pc.getBatchId());
                        }
                    }

                    if (pettyCashInterimDeposits) {
                        Log.p("");
                        Log.p(Formatter.lpad("Total: " + Formatter.lpad(Formatter.formatAmount(interimDepositsAmount), ' ', 12), ' ', produtNameWidth));
                        Log.p("");
                        Log.p("********************************************************");
                    }
                    
                } catch (Exception e) {
                    Log.e(e);
                }

                addInterimLine = true;
                pettyCashInterimDeposits = false;

                try {

                    Enumeration<CashInOutPettyCash> e = pettyCash.get(currencyCode).elements();
                    while (e.hasMoreElements()) {
                        CashInOutPettyCash pc = e.nextElement();
                        if(!pc.isInterimDeposit()) {
                            // The flag is reused here to mean that at least one petty cash entry
                            // was seen, so that the log total is written only then.
                            pettyCashInterimDeposits = true;
                            if(addInterimLine){
                                Log.p("********************* PETTY CASH: **********************");        
                                Log.p("");
                                Log.p("SERVER                                   DATE     AMOUNT");
                                Log.p("  TYPE: NOTE                                            ");
                                Log.p("--------------------------------------------------------");
                                addInterimLine = false;
                            }
                            Log.p(Formatter.rpad(pc.getUser() == null ? "null" : pc.getUser().getName(), ' ', 22)
                                + " " + Formatter.lpad(Formatter.formatDate(pc.getDate()), ' ', 22) + " " 
                                + Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                            Log.p(Formatter.rpad(Formatter.trunc("  " + pc.getType() + (pc.getType().length() == 0 ? "" : ": ") + pc.getNote(), produtNameWidth), ' ', produtNameWidth));
                            Log.p("Terminal: " + (pc.getTerminal() == null ? "null" : pc.getTerminal().getName()) + " Batch ID: " + pc.getBatchId());
                        }
                    }

                    if (pettyCashInterimDeposits) {
                        Log.p("");
                        Log.p(Formatter.lpad("Total: " + Formatter.lpad(Formatter.formatAmount(pettyCashAmount), ' ', 12), ' ', produtNameWidth));
                        Log.p("");
                        Log.p("********************************************************");
                    }
                    
                } catch (Exception e) {
                    Log.e(e);
                }

                addTitle = true;

                // The TreeSet lists entries in their natural order. Entries that compare as equal
                // are listed only once, although the totals come from getInterimDepositTotal and
                // getPettyCashTotal rather than from this set.
                TreeSet<CashInOutPettyCash> ts = new TreeSet<CashInOutPettyCash>(pettyCash.get(currencyCode));
                Iterator itr = ts.iterator();
                while(itr.hasNext()) {
                    CashInOutPettyCash pc = (CashInOutPettyCash)itr.next();
                    if(pc.isInterimDeposit()) {
                        if(addTitle){
                            lines.add(Formatter.rpad("", '=', cols));
                            lines.add("");
                            lines.add("INTERIM DEPOSITS:");
                            lines.add("");
                            // Widths under 56 use a stacked layout: the name and amount on one
                            // line, with the date and note indented below. For example, a width of
                            // 40 gives a 30-column name and a 10-column amount.
                            if (produtNameWidth < 56) {
                                lines.add("SERVER" + Formatter.lpad("AMOUNT", ' ', produtNameWidth - 6));
                                lines.add(Formatter.rpad("  DATE", ' ', produtNameWidth));
                                lines.add(Formatter.rpad("  NOTE", ' ', produtNameWidth));
                                lines.add(Formatter.rpad("", '-', produtNameWidth));
                            } else {
                                // The wide layout is fixed at 56 columns: a 22-column name, a
                                // space, a 22-column date, a space and a 10-column amount.
                                lines.add("SERVER                                   DATE     AMOUNT");
                                lines.add("  NOTE                                                  ");
                                lines.add("--------------------------------------------------------");
                            }
                            addTitle = false;
                        }
                        if (produtNameWidth < 56) {
                            lines.add(Formatter.rpad(pc.getUser().getName(), ' ', produtNameWidth - 10) + Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                            lines.add(Formatter.rpad("  " + Formatter.formatDate(pc.getDate()), ' ', produtNameWidth));
                        } else {
                            lines.add(Formatter.rpad(pc.getUser().getName(), ' ', 22) + " "
                                + Formatter.lpad(Formatter.formatDate(pc.getDate()), ' ', 22) + " " + Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                        }
                        lines.add(Formatter.rpad(Formatter.trunc("  " + pc.getType() + (pc.getType().length() == 0 ? "" : ": ") + pc.getNote(), produtNameWidth), ' ', produtNameWidth));
                    }
                }
                // addTitle is false only if at least one entry was printed. A total is printed
                // only under a section that has a header.
                if(!addTitle) {
                    lines.add(Formatter.lpad("__________", ' ', produtNameWidth));
                    lines.add(Formatter.lpad("Total: " + Formatter.lpad(Formatter.formatAmount(interimDepositsAmount), ' ', 12), ' ', produtNameWidth));
                    lines.add("");
                }


                // The same sorted set is walked a second time for petty cash, so both sections
                // share one ordering.
                addTitle = true;

                itr = ts.iterator();
                while(itr.hasNext()) {
                    CashInOutPettyCash pc = (CashInOutPettyCash)itr.next();
                    if(!pc.isInterimDeposit()) {
                        if(addTitle){
                            lines.add(Formatter.rpad("", '=', cols));
                            lines.add("");
                            lines.add("PETTY CASH:");
                            lines.add("");
                            if (produtNameWidth < 56) {
                                lines.add("SERVER" + Formatter.lpad("AMOUNT", ' ', produtNameWidth - 6));
                                lines.add(Formatter.rpad("  DATE", ' ', produtNameWidth));
                                lines.add(Formatter.rpad("  TYPE: NOTE", ' ', produtNameWidth));
                                lines.add(Formatter.rpad("", '-', produtNameWidth));
                            } else {
                                lines.add("SERVER                                   DATE     AMOUNT");
                                lines.add("  TYPE: NOTE                                            ");
                                lines.add("--------------------------------------------------------");
                            }
                            addTitle = false;
                        }
                        if (produtNameWidth < 56) {
                            lines.add(Formatter.rpad(pc.getUser().getName(), ' ', produtNameWidth - 10) + Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                            lines.add(Formatter.rpad("  " + Formatter.formatDate(pc.getDate()), ' ', produtNameWidth));
                        } else {
                            lines.add(Formatter.rpad(pc.getUser().getName(), ' ', 22) + " "
                                + Formatter.lpad(Formatter.formatDate(pc.getDate()), ' ', 22) + " " + Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                        }
                        lines.add(Formatter.rpad(Formatter.trunc("  " + pc.getType() + (pc.getType().length() == 0 ? "" : ": ") + pc.getNote(), produtNameWidth), ' ', produtNameWidth));
                    }
                }
                if(!addTitle) {
                    lines.add(Formatter.lpad("__________", ' ', produtNameWidth));
                    lines.add(Formatter.lpad("Total: " + Formatter.lpad(Formatter.formatAmount(pettyCashAmount), ' ', 12), ' ', produtNameWidth));
                    lines.add("");
                }
            }

            if (payments.size() > 0 || cashOutCount != 0) {

                // On receipts narrower than 42 columns, the separator uses the product width
                // instead.
                lines.add(Formatter.rpad("", '=', cols < 42 ? produtNameWidth: cols));
                lines.add("");
                // Order payments are what is left after removing cash in, interim deposits and
                // petty cash from the calculated cash out. For example, 50000 - 10000 - 5000 -
                // 2000 = 33000. The three lines then sum to Total Activity.
                com.selnoto.Reports.addLine(lines, "Total Order Payments:", getCalculatedCashOutAmount() - getCashInAmount() - interimDepositsAmount - pettyCashAmount, 0, 35, cols, produtNameWidth);
                com.selnoto.Reports.addLine(lines, "Total Interim Deposits:", interimDepositsAmount, 0, 35, cols, produtNameWidth);
                com.selnoto.Reports.addLine(lines, "Total Petty Cash:", pettyCashAmount, 0, 35, cols, produtNameWidth);
                com.selnoto.Reports.addTotalLine(lines, 35, cols, produtNameWidth);
                com.selnoto.Reports.addLine(lines, "Total Activity:", getCalculatedCashOutAmount() - getCashInAmount(), 0, 35, cols, produtNameWidth);
                lines.add("");
            }
            
            if (cashOutBreakDown != null && cashOutBreakDown.size() > 0) {
                lines.add(Formatter.rpad("", '=', cols));
                lines.add("");
                lines.addAll(cashOutBreakDown);
                lines.add("");
            } else if (payments.size() > 0) {
                lines.add(Formatter.rpad("", '=', cols));
                lines.add("");
                lines.add(Formatter.rpad(r.getString("CASH_OUT").toUpperCase() + " BREAK DOWN" + 
                        (isCashDrawerCashOutPostponed() ? " (" + r.getString("POSTPONED").toUpperCase() + ")" : "") + ":", ' ', cols));
                lines.add("");
                com.selnoto.Reports.addLine(lines, "Calculated Total:", getCalculatedCashOutAmount(), 0, 35, cols, produtNameWidth);
                lines.add("");
            }

            if(getForeignCurrencyCodes().size() > 0) {
                // This loop variable shadows the currencyCode field, so every call inside the loop
                // uses the foreign code. The payments check below still refers to the
                // primary-currency payments.
                for(String currencyCode : getForeignCurrencyCodes()) {
                    com.selnoto.CashInOut.ForeignCurrencyCashOutTotals totals = getForeignCurrencyTotals(currencyCode);
                    long foreignInterimDepositsAmount = getInterimDepositTotal(currencyCode);
                    long foreignPettyCashAmount = getPettyCashTotal(currencyCode);

                    lines.add(Formatter.rpad("", '=', cols));
                    lines.add("");
                    lines.add(Formatter.rpad("FOREIGN CURRENCY (" + currencyCode + "):", ' ', cols));
                    lines.add("");
                    com.selnoto.Reports.addLine(lines, "Tendered:", totals.getCashTendered(), 0, 35, cols, produtNameWidth);
                    com.selnoto.Reports.addLine(lines, "Total Interim Deposits:", foreignInterimDepositsAmount, 0, 35, cols, produtNameWidth);
                    com.selnoto.Reports.addLine(lines, "Total Petty Cash:", foreignPettyCashAmount, 0, 35, cols, produtNameWidth);
                    com.selnoto.Reports.addTotalLine(lines, 35, cols, produtNameWidth);
                    com.selnoto.Reports.addLine(lines, "Total Activity:", totals.getCalculatedCashOutAmount(), 0, 35, cols, produtNameWidth);
                    lines.add("");

                    ArrayList<String> currencyCashOutBreakDown = getCashOutBreakDownString(currencyCode, cols, produtNameWidth);

                    if (currencyCashOutBreakDown != null && currencyCashOutBreakDown.size() > 0) {

                        lines.add(Formatter.rpad("", '=', cols));
                        lines.add("");
                        lines.addAll(currencyCashOutBreakDown);
                        lines.add("");

                    } else if (payments.size() > 0) {

                        lines.add(Formatter.rpad("", '=', cols));
                        lines.add("");
                        lines.add(Formatter.rpad(r.getString("CASH_OUT").toUpperCase() + " BREAK DOWN" + 
                                (totals.isCashDrawerCashOutPostponed() ? " (" + r.getString("POSTPONED").toUpperCase() + ")" : "") + ":", ' ', cols));
                        lines.add("");
                        com.selnoto.Reports.addLine(lines, "Calculated Total:", totals.getCalculatedCashOutAmount(), 0, 35, cols, produtNameWidth);
                        lines.add("");
                    }
                }
            }
            
            lines.add("");
            lines.add("");
            lines.add("------ END OF REPORT ------");

            return lines;
        }
    }
    
    /**
     * Returns an empty list when no currency has a recover-shortage breakdown, so callers can test
     * isEmpty to skip printing.
     */
    public ArrayList<String> getCashDrawerRecoverShortageReport(int cols, int produtNameWidth) {
        synchronized (store.getCashInOutLock()) {
            ResourceBundle r = Selnoto.getResourceBundle();
            ArrayList<String> lines = new ArrayList<String>();

            Date uncashedInOutDate = getOriginalCashInDate(store);

            lines.add("-- CASH IN/OUT REPORT --");
            lines.add("--- RECOVER SHORTAGE ---");
            lines.add("");
            if (cashInDate != null && cashOutDate != null) {
                lines.add("FROM: " + Formatter.formatDate(uncashedInOutDate == null ? cashInDate : uncashedInOutDate));
                lines.add("  TO: " + Formatter.formatDate(cashOutDate));
            } else if (cashInDate != null) {
                lines.add(Formatter.formatDate(uncashedInOutDate == null ? cashInDate : uncashedInOutDate));
            }
            lines.add("");
            lines.add(user.getName());
            if (cashDrawer != null) {
                lines.add(r.getString("CASH_DRAWER") + ": " + cashDrawer.getName());
            }
            if (cashOutTerminal != null) {
                lines.add(r.getString("TERMINAL") + ": " + cashOutTerminal.getName());
            }
            
            boolean found = false;
            
            TreeMap recoverShortageBreakDown = getCashOutRecoverShortageBreakDown(currencyCode);


            lines.add("");
            if (recoverShortageBreakDown != null && !recoverShortageBreakDown.isEmpty()) {
                
                found = true;
                
                lines.add(Formatter.lpad("Recover Shortage: " + Formatter.lpad(Formatter.formatAmount(getBreakDownTotal(recoverShortageBreakDown)), ' ', 12), ' ', cols));
            
            }
            
            // Each foreign currency with a non-empty breakdown adds its own line, tagged with its
            // code.
            for(String currencyCode : getForeignCurrencyCodes()) {
                    
                TreeMap foreignCurrencyRecoverShortageBreakDown = getCashOutRecoverShortageBreakDown(currencyCode);
                
                if(foreignCurrencyRecoverShortageBreakDown != null && !foreignCurrencyRecoverShortageBreakDown.isEmpty()) {
                
                    found = true;
                    
                    lines.add(Formatter.lpad("Recover Shortage (" + currencyCode + "): " + Formatter.lpad(Formatter.formatAmount(getBreakDownTotal(foreignCurrencyRecoverShortageBreakDown)), ' ', 12), ' ', cols));
                    
                }
                
            } 
            
            lines.add("");
            lines.add("");
            lines.add("------ END OF REPORT ------");
            
            // nothing to recover: no report
            if(!found) {
                // The header is built before knowing whether anything qualifies, and it is
                // discarded here when nothing does.
                lines.clear();
            }

            return lines;
        }
    }

}
