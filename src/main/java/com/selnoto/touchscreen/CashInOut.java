/*
 * Keeps the terminal-side cash in/out record of one user or cash drawer. It merges rows loaded
 * from storage, takes a pre-cash-out snapshot of totals, lets the base class complete the cash
 * out, and renders text reports for the receipt printer. preCashOut must run before cashOut or
 * cashOutForeignCurrency unless the drawer cash out is postponed. It fills the totals, adjustment
 * totals and foreign currency totals that the report methods later compare with freshly
 * recalculated values, to flag payments changed after cash out. The report builders hold the
 * store's cash in/out lock, write into plain line lists sized by two widths, and switch to a
 * multi-line layout below 56 columns. Cached flags for new payments and unadjusted tips live in
 * nullable fields that preCashOut and undoPreCashOut reset.
 */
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
import java.util.Collection;
import java.util.Set;
import java.util.Vector;
import com.selnoto.util.StringUtils;
import com.selnoto.ordyximpl.SimpleDateFormat;
import com.selnoto.util.Status;

/**
 * Adds terminal behaviour to the shared cash in/out model. equals is overridden to reference
 * identity, so any collection lookup that relies on equals only matches the very same instance,
 * even when two instances carry the same id.
 */
public class CashInOut extends com.selnoto.CashInOut implements SettableId {
    /**
     * Moment preCashOut took its snapshot. While it is non-null, isWritable returns false and
     * cashOut is allowed to proceed. cashOut, markCashOutTimeBasedTipPool and deassignCashDrawer
     * set it back to null, and so does undoPreCashOut before a cash out.
     */
    protected Date preCashOutDate = null;
    /**
     * Tri-state cache. Null means not yet checked, which makes isWritable run checkForNewPayments
     * once the record is cashed out. preCashOut and undoPreCashOut both set it to false.
     */
    protected Boolean newPaymentsExist = null;
    /**
     * Remote id of the first new payment that checkForNewPayments met. It is null when that scan
     * found none.
     */
    protected String newPaymentRemoteId = null;
    /**
     * Null until first checked. hasUnadjustedTips and getUnadjustedTipsCount compute it on demand
     * through checkForUnadjustedTips, while preCashOut fills it during its own payment scan.
     */
    protected Boolean hasUnadjustedTips = null;
    /**
     * Number of payments on non-refund orders whose tip is not adjusted. It is kept in step with
     * hasUnadjustedTips by both preCashOut and checkForUnadjustedTips.
     */
    protected int unadjustedTipsCount = 0;
    
    /**
     * Creates an instance without calling the three-argument super constructor, so store, user and
     * cash-in date stay as the base class initialises them.
     */
    protected CashInOut() {
    }

    /**
     * Delegates store, user and cash-in time to the base class.
     */
    public CashInOut(Store store, User user, long cashInDate) {
        super(store, user, cashInDate);
    }

    /**
     * Assigns the id field directly, so unlike setId this constructor also accepts -1.
     */
    public CashInOut(Store store, User user, long cashInDate, long id) {
        this(store, user, cashInDate);
        this.id = id;
    }

    /**
     * Merges a stored row only when its batchId equals the store's current batch id. Rows from
     * other batches leave the record unchanged and do not add it to the store. Before super.read
     * applies the row, the method captures four values: the row's cash-out date, tip pool weight
     * and updated flag, and the local updated flag. From them it decides whether the local updated
     * flag may be cleared afterwards.
     */
    @Override
    public void read(MappingFactory mappingFactory, final Map row) throws Exception  {
        if (store.getBatchId() == mappingFactory.getLong(row, "batchId")) {
            // Values read from the row, kept apart from this record's fields so the decision below
            // can compare incoming and local state.
            Date cashOutDate = mappingFactory.getDate(row, "cashOutDate");
            Integer tipPoolWeight = mappingFactory.getInteger(row, "tipPoolWeight");
            boolean wasUpdated = mappingFactory.getBoolean(row, "updated");
            // Local updated flag as it was before the row is applied; it is the basis for both
            // branches after super.read.
            boolean updatedLocally = this.isUpdated();
            // The flag is never reset on the terminal that performed the cash in/out. Otherwise
            // there are two cases. The first applies when this record already has a cash-out date,
            // and the row either has none or carries no usable tip pool weight (no active pool, or
            // a null or 0 weight), and is not a postponed drawer cash out. Then a reset happens
            // only if both sides are cashed out, the row is not flagged updated, local changes
            // exist, and, for a time-based tip pool, the local weight is nonzero and equal to the
            // row's. In every other case a reset happens whenever the row is not flagged updated.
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
            // From here on the record holds the row's values. The conditions above were evaluated
            // on the state that preceded this call.
            super.read(mappingFactory, row);
            // Registers the record with the store once the row has been applied.
            store.add(this);
            // On the terminal that performed the cash in or out, local changes captured before
            // super.read are kept by setting the updated flag again.
            if(isCashedInOutOn(Manager.getTerminal()) && updatedLocally) {
                this.setUpdated(true);
            } else{
                // Clears the flag only when the decision made before super.read allows it. In the
                // remaining cases the flag is left as super.read set it.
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
        // Compares terminal ids. Once a cash-out terminal is set, it alone decides; before that,
        // the cash-in terminal does. A null argument, or a record with neither terminal, yields
        // false. Example: cash-in terminal 3 with cash-out terminal 5 matches terminal 5 only,
        // while cash-in terminal 3 with no cash-out terminal matches terminal 3.
        return (getCashOutTerminal() == null && getCashInTerminal() != null && terminal != null && getCashInTerminal().getId() == terminal.getId()) ||
            (getCashOutTerminal() != null && terminal != null && getCashOutTerminal().getId() == terminal.getId());
    }

    @Override
    public void setId(long id) {
        // -1 is ignored, so it never overwrites an existing id.
        if (id != -1L) {
            this.id = id;
        }
    }
    
    @Override
    public void setDisabled(Date disabled) {
        // Only a change between enabled (null) and disabled (non-null) is stored, and only that
        // marks the record updated. Replacing one disabled date with another, or passing the
        // current state again, changes nothing.
        if((disabled != null && this.disabled == null) || (disabled == null && this.disabled != null)) {
            this.disabled = disabled;
            this.updated = true;
        }
    }

    @Override
    public void setDateUpdated(Date dateUpdated) {
        // Null is ignored and an equal date is not reassigned. Unlike setDisabled, this setter
        // does not touch the updated flag.
        if (dateUpdated != null && (this.dateUpdated == null || !this.dateUpdated.equals(dateUpdated))) {
            this.dateUpdated = dateUpdated;
        }
    }

    /**
     * Clears the updated flag unconditionally; read calls it when its reset condition holds.
     */
    public void resetUpdated() {
        updated = false;
    }

    /**
     * Builds the cash drawer report as a list of lines. It has a header, the counted cash-in
     * breakdown, payment details, interim deposits, petty cash, activity totals, the cash-out
     * breakdown, and one block per foreign currency. detail controls whether payment lines are
     * written. cols is the full line width, and produtNameWidth is the width used by the narrow
     * layouts.
     */
    public ArrayList<String> getCashDrawerReport(final OrderManager manager, final boolean detail, final int cols, final int produtNameWidth) {
        // Holding the store's cash in/out lock, which the other two report builders also take,
        // keeps the values read below from being changed by code that uses the same lock.
        synchronized (store.getCashInOutLock()) {
            ResourceBundle r = Selnoto.getResourceBundle();
            ArrayList<String> lines = new ArrayList<String>();

            // Maps payment remote id to order id, the same shape that checkForNewPayments reads.
            Hashtable<String, String> payments = getPaymentsHashtable();
            // Both totals use the record's base currency; foreign currencies get their own block
            // further down.
            long pettyCashAmount = getPettyCashTotal(currencyCode);
            long interimDepositsAmount = getInterimDepositTotal(currencyCode);
            // For cash in, getCashBreakDownString always returns at least its title lines, so the
            // cash-in section below is always printed.
            ArrayList<String> breakDown = getCashBreakDownString(true, cols, produtNameWidth);
            // Empty when no cash-out count was entered (cashOutCount 0), which selects the
            // calculated-total fallback further down.
            ArrayList<String> cashOutBreakDown = getCashBreakDownString(false, cols, produtNameWidth);
            // When getOriginalCashInDate returns a date, the FROM line uses it instead of this
            // record's cash-in date.
            Date uncashedInOutDate = getOriginalCashInDate(store);

            lines.add("--- CASH IN/OUT REPORT ---");
            lines.add("");
            // Prints a FROM/TO range once cashed out, a single date while still open, and no date
            // line when cashInDate is null.
            if (cashInDate != null && cashOutDate != null) {
                lines.add("FROM: " + Formatter.formatDate(uncashedInOutDate == null ? cashInDate : uncashedInOutDate));
                lines.add("  TO: " + Formatter.formatDate(cashOutDate));
            } else if (cashInDate != null) {
                lines.add(Formatter.formatDate(uncashedInOutDate == null ? cashInDate : uncashedInOutDate));
            }
            lines.add("");
            lines.add(user.getName());
            // Drawer and terminal lines appear only when those objects are set.
            if (cashDrawer != null) {
                lines.add(r.getString("CASH_DRAWER") + ": " + cashDrawer.getName());
            }
            if (cashOutTerminal != null) {
                lines.add(r.getString("TERMINAL") + ": " + cashOutTerminal.getName());
            }

            if (breakDown.size() > 0) {
                // Separator rules are filled with '=' to the full width cols.
                lines.add(Formatter.rpad("", '=', cols));
                lines.add("");
                lines.addAll(breakDown);
                lines.add("");
            }
            
            // Reused below to print each petty cash section's title only once.
            boolean addTitle = true;
            // getReport is called with displaySummary false, so it writes only the payment details
            // and, when enabled, the indirect tip guide. Both depend on detail, so the separator
            // lines around the call are only needed when detail is true.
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

            // The section is skipped entirely when the base currency has no petty cash list or the
            // list is empty; the log output below is skipped with it.
            if (pettyCash.get(currencyCode) != null && pettyCash.get(currencyCode).size() > 0) {

                // The first two passes write only to the log, not to the report lines. Each pass
                // prints its header on the first matching entry and its total only if at least one
                // entry matched.
                boolean addInterimLine = true;
                boolean pettyCashInterimDeposits = false;

                // Exceptions while logging are caught and logged, so they cannot stop the report
                // from being built.
                try {

                    // Enumerates the petty cash entries in stored order; the report passes further
                    // down use sorted order instead.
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
                            // Log columns: 22 characters of user name, a space, the date
                            // right-aligned in 22, a space, and the amount right-aligned in 10,
                            // which makes 56 characters. A missing user or terminal prints as the
                            // word null.
                            Log.p(Formatter.rpad(pc.getUser() == null ? "null" : pc.getUser().getName(), ' ', 22)
                                + " " + Formatter.lpad(Formatter.formatDate(pc.getDate()), ' ', 22) + " " 
                                + Formatter.lpad(Formatter.formatAmount(pc.getAmount()), ' ', 10));
                            // Type and note are joined with ': ' only when the type is non-empty,
                            // then cut and padded to produtNameWidth.
                            Log.p(Formatter.rpad(Formatter.trunc("  " + pc.getType() + (pc.getType().length() == 0 ? "" : ": ") + pc.getNote(), produtNameWidth), ' ', produtNameWidth));
                            Log.p("Terminal: " + (pc.getTerminal() == null ? "null" : pc.getTerminal().getName()) + " Batch ID: " + pc.getBatchId());
                        }
                    }

                    // The logged total is interimDepositsAmount from getInterimDepositTotal, not a
                    // sum of the logged lines.
                    if (pettyCashInterimDeposits) {
                        Log.p("");
                        Log.p(Formatter.lpad("Total: " + Formatter.lpad(Formatter.formatAmount(interimDepositsAmount), ' ', 12), ' ', produtNameWidth));
                        Log.p("");
                        Log.p("********************************************************");
                    }
                    
                } catch (Exception e) {
                    Log.e(e);
                }

                // Flags are reset so the second logging pass over the same list starts its own
                // header and total.
                addInterimLine = true;
                pettyCashInterimDeposits = false;

                try {

                    Enumeration<CashInOutPettyCash> e = pettyCash.get(currencyCode).elements();
                    while (e.hasMoreElements()) {
                        CashInOutPettyCash pc = e.nextElement();
                        if(!pc.isInterimDeposit()) {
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

                    // The petty cash total logged here is pettyCashAmount from getPettyCashTotal.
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

                // Report lines use a TreeSet, which orders entries by their own ordering and keeps
                // only one of any entries that compare as equal.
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
                            // Below 56 characters each entry takes several lines: the name padded
                            // to produtNameWidth - 10 with the amount in the last 10 columns, then
                            // the date, then type and note. Example: width 42 gives 32 + 10
                            // characters on the first line. At 56 or more, name, date and amount
                            // share one 56-character line.
                            if (produtNameWidth < 56) {
                                lines.add("SERVER" + Formatter.lpad("AMOUNT", ' ', produtNameWidth - 6));
                                lines.add(Formatter.rpad("  DATE", ' ', produtNameWidth));
                                lines.add(Formatter.rpad("  NOTE", ' ', produtNameWidth));
                                lines.add(Formatter.rpad("", '-', produtNameWidth));
                            } else {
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
                        // The type and note line follows each entry in both layouts, cut to
                        // produtNameWidth.
                        lines.add(Formatter.rpad(Formatter.trunc("  " + pc.getType() + (pc.getType().length() == 0 ? "" : ": ") + pc.getNote(), produtNameWidth), ' ', produtNameWidth));
                    }
                }
                // addTitle is false only if at least one interim deposit was written, so the total
                // lines appear only then.
                if(!addTitle) {
                    // Underline and total are right-aligned to produtNameWidth, and the amount
                    // fills the last 12 characters of the total text.
                    lines.add(Formatter.lpad("__________", ' ', produtNameWidth));
                    lines.add(Formatter.lpad("Total: " + Formatter.lpad(Formatter.formatAmount(interimDepositsAmount), ' ', 12), ' ', produtNameWidth));
                    lines.add("");
                }


                // Second pass over the same sorted set, this time for entries that are not interim
                // deposits.
                addTitle = true;

                itr = ts.iterator();
                while(itr.hasNext()) {
                    CashInOutPettyCash pc = (CashInOutPettyCash)itr.next();
                    // The narrow header for this section adds TYPE to the note line, because petty
                    // cash entries print their type.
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

            // The activity summary appears when there were payments or a cash-out count was
            // entered. When cols is below 42, the rule width falls back to produtNameWidth.
            if (payments.size() > 0 || cashOutCount != 0) {

                lines.add(Formatter.rpad("", '=', cols < 42 ? produtNameWidth: cols));
                lines.add("");
                // Order payments are the calculated cash-out amount minus cash in, interim
                // deposits and petty cash; for a drawer, preCashOut added exactly these three to
                // that amount. Example: calculated 50000, cash in 20000, deposits 5000 and petty
                // cash 1000 give 24000.
                com.selnoto.Reports.addLine(lines, "Total Order Payments:", getCalculatedCashOutAmount() - getCashInAmount() - interimDepositsAmount - pettyCashAmount, 0, 35, cols, produtNameWidth);
                com.selnoto.Reports.addLine(lines, "Total Interim Deposits:", interimDepositsAmount, 0, 35, cols, produtNameWidth);
                com.selnoto.Reports.addLine(lines, "Total Petty Cash:", pettyCashAmount, 0, 35, cols, produtNameWidth);
                // addTotalLine draws the summing line under the three figures above it.
                com.selnoto.Reports.addTotalLine(lines, 35, cols, produtNameWidth);
                // Total Activity is the calculated amount minus cash in, so it equals the three
                // lines above added together: 24000 + 5000 + 1000 = 30000 in the example.
                com.selnoto.Reports.addLine(lines, "Total Activity:", getCalculatedCashOutAmount() - getCashInAmount(), 0, 35, cols, produtNameWidth);
                lines.add("");
            }
            
            // A counted cash-out breakdown takes precedence. Without one, and only if there were
            // payments, a short block shows the calculated total.
            if (cashOutBreakDown != null && cashOutBreakDown.size() > 0) {
                lines.add(Formatter.rpad("", '=', cols));
                lines.add("");
                lines.addAll(cashOutBreakDown);
                lines.add("");
            } else if (payments.size() > 0) {
                lines.add(Formatter.rpad("", '=', cols));
                lines.add("");
                // The title adds the POSTPONED marker when the drawer cash out was postponed.
                lines.add(Formatter.rpad(r.getString("CASH_OUT").toUpperCase() + " BREAK DOWN" + 
                        (isCashDrawerCashOutPostponed() ? " (" + r.getString("POSTPONED").toUpperCase() + ")" : "") + ":", ' ', cols));
                lines.add("");
                com.selnoto.Reports.addLine(lines, "Calculated Total:", getCalculatedCashOutAmount(), 0, 35, cols, produtNameWidth);
                lines.add("");
            }

            // One block per foreign currency. Inside the loop, currencyCode is the loop variable,
            // which shadows the base currency field, so every lookup below is for that foreign
            // currency.
            if(getForeignCurrencyCodes().size() > 0) {
                for(String currencyCode : getForeignCurrencyCodes()) {
                    // Foreign totals carry their own tendered cash, calculated amount and
                    // postponed flag.
                    com.selnoto.CashInOut.ForeignCurrencyCashOutTotals totals = getForeignCurrencyTotals(currencyCode);
                    long foreignInterimDepositsAmount = getInterimDepositTotal(currencyCode);
                    long foreignPettyCashAmount = getPettyCashTotal(currencyCode);

                    lines.add(Formatter.rpad("", '=', cols));
                    lines.add("");
                    lines.add(Formatter.rpad("FOREIGN CURRENCY (" + currencyCode + "):", ' ', cols));
                    lines.add("");
                    // Unlike the base currency block, the activity line uses the foreign
                    // calculated amount directly, with no cash-in amount subtracted.
                    com.selnoto.Reports.addLine(lines, "Tendered:", totals.getCashTendered(), 0, 35, cols, produtNameWidth);
                    com.selnoto.Reports.addLine(lines, "Total Interim Deposits:", foreignInterimDepositsAmount, 0, 35, cols, produtNameWidth);
                    com.selnoto.Reports.addLine(lines, "Total Petty Cash:", foreignPettyCashAmount, 0, 35, cols, produtNameWidth);
                    com.selnoto.Reports.addTotalLine(lines, 35, cols, produtNameWidth);
                    com.selnoto.Reports.addLine(lines, "Total Activity:", totals.getCalculatedCashOutAmount(), 0, 35, cols, produtNameWidth);
                    lines.add("");

                    // getCashOutBreakDownString returns an empty list when cashOutCount is 0,
                    // which leads to the fallback block.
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
            // Closing marker shared with the other reports.
            lines.add("------ END OF REPORT ------");

            return lines;
        }
    }
    
    /**
     * Builds a short report of shortages recovered at cash out. It has one line for the base
     * currency and one for each foreign currency with a recovered-shortage breakdown. Each amount
     * is the total of its breakdown map from getBreakDownTotal, right-aligned to cols.
     * produtNameWidth is accepted but not used in the body.
     */
    public ArrayList<String> getCashDrawerRecoverShortageReport(int cols, int produtNameWidth) {
        synchronized (store.getCashInOutLock()) {
            ResourceBundle r = Selnoto.getResourceBundle();
            ArrayList<String> lines = new ArrayList<String>();

            // Same header logic as the cash drawer report, including the original cash-in date.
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
            
            // Set when any currency has a non-empty recovered-shortage breakdown. Otherwise the
            // list is cleared at the end.
            boolean found = false;
            
            // Base currency breakdown; a null or empty map adds no line.
            TreeMap recoverShortageBreakDown = getCashOutRecoverShortageBreakDown(currencyCode);


            lines.add("");
            if (recoverShortageBreakDown != null && !recoverShortageBreakDown.isEmpty()) {
                
                found = true;
                
                // The label and the 12-character amount are joined, then right-aligned to the full
                // width cols.
                lines.add(Formatter.lpad("Recover Shortage: " + Formatter.lpad(Formatter.formatAmount(getBreakDownTotal(recoverShortageBreakDown)), ' ', 12), ' ', cols));
            
            }
            
            // The loop variable shadows the base currency field inside the loop.
            for(String currencyCode : getForeignCurrencyCodes()) {
                    
                TreeMap foreignCurrencyRecoverShortageBreakDown = getCashOutRecoverShortageBreakDown(currencyCode);
                
                if(foreignCurrencyRecoverShortageBreakDown != null && !foreignCurrencyRecoverShortageBreakDown.isEmpty()) {
                
                    found = true;
                    
                    // Foreign lines name their currency code inside the label.
                    lines.add(Formatter.lpad("Recover Shortage (" + currencyCode + "): " + Formatter.lpad(Formatter.formatAmount(getBreakDownTotal(foreignCurrencyRecoverShortageBreakDown)), ' ', 12), ' ', cols));
                    
                }
                
            } 
            
            lines.add("");
            lines.add("");
            lines.add("------ END OF REPORT ------");
            
            // nothing to recover: no report
            if(!found) {
                // printCashDrawerRecoverShortageReport checks for size 0 and then does not connect
                // to the printer.
                lines.clear();
            }

            return lines;
        }
    }


    /**
     * Builds the user cash-out report. It has a header, warnings, payment details and sales from
     * the protected getReport, an optional non-cash summary, and tip pool details. Then come cash
     * and non-cash totals with per-line deltas, card discount lines, delivery charges, the dues
     * section and an optional footer. Totals are recalculated and compared with those stored at
     * cash out. showSales becomes the details flag, width is the full width and pageWidth the
     * narrow width.
     */
    public ArrayList<String> getReport(OrderManager oMgr, boolean showSales, int width, int pageWidth) {
        ArrayList<String> ret;
        synchronized (store.getCashInOutLock()) {
            ResourceBundle resourceBundle = Selnoto.getResourceBundle();
            ret = new ArrayList<String>();
            // Payment remote id to order id; its size decides whether detail sections are written
            // at all.
            Hashtable<String, String> paymentsHashtable = getPaymentsHashtable();
            CalculatedCashInOutTotals calculatedTotals;
            // In selection creator mode, calculateSelectionCreatorTotals is given cashOutDate as
            // its end, so before cash out ZERO_CALCULATED_TOTALS is used instead.
            if (gratuityAndTipBySelectionCreator) {
                if (cashOutDate == null) {
                    calculatedTotals = ZERO_CALCULATED_TOTALS;
                } else {
                    calculatedTotals = calculateSelectionCreatorTotals(oMgr, cashOutDate);
                }
            } else {
                // Regular mode recalculates from the order manager whether or not the record is
                // cashed out.
                calculatedTotals = calculateTotals(oMgr);
            }
            
            CashInOutTotals totals = calculatedTotals.cashInOutTotals;
            // This local map of recalculated foreign totals shadows the stored field of the same
            // name for the rest of the method.
            TreeMap<String, ForeignCurrencyCashOutTotals> foreignCurrencyTotals = calculatedTotals.foreignCurrencyTotals;
            // Difference between the recalculated totals and the totals stored at cash out
            CashInOutTotals diff = totals.minus(gratuityAndTipBySelectionCreator ? selectionCreatorTotals : this.totals);

            // Modified means one of two things. After cash out, the recalculated totals may differ
            // from the stored totals of the active mode. Or the recalculated foreign currency
            // totals may differ from the stored ones, a comparison made even before cash out.
            boolean hasModifiedPayments = ((cashOutDate != null && (gratuityAndTipBySelectionCreator ? (!selectionCreatorTotals.equals(totals)) : (!this.totals.equals(totals)))) || !foreignCurrencyTotals.equals(this.foreignCurrencyTotals));
            // Store parameters are parsed with Boolean.parseBoolean, so a missing or unrecognised
            // value counts as false.
            boolean payOutNonCashTips = Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS"));
            boolean payOutDeliveryCharges = Boolean.parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES"));
            // With a tip pool, resetTipAndGratuity is applied to the recalculated totals and
            // resetSubTotalsAndSurcharges to the pool totals, and their sum becomes the totals.
            // The delta and the modified flag are then recomputed, this time without the foreign
            // currency comparison.
            if (tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {
                // Before cash out the pool totals are zero, because calculateTipPoolTotals needs
                // the cash-out date as its end.
                CalculatedCashInOutTotals calculatedTipPoolTotals = (cashOutDate == null) ? ZERO_CALCULATED_TOTALS : calculateTipPoolTotals(oMgr, cashOutDate);
                CashInOutTotals tipPoolTotals = calculatedTipPoolTotals.cashInOutTotals;
                CashInOutTotals.resetTipAndGratuity(totals);
                CashInOutTotals.resetSubTotalsAndSurcharges(tipPoolTotals);
                totals = totals.plus(tipPoolTotals);
                diff = totals.minus(gratuityAndTipBySelectionCreator ? selectionCreatorTotals : this.totals);
                hasModifiedPayments = (cashOutDate != null && (gratuityAndTipBySelectionCreator ? (!selectionCreatorTotals.equals(totals)) : (!this.totals.equals(totals))));
            }
            
            ret.add("--- CASH OUT REPORT ---");
            ret.add("");
            // Only the cash-out date is shown; this report has no FROM line.
            if (cashOutDate != null) {
                ret.add(Formatter.formatDate(cashOutDate));
            }
            ret.add("");
            ret.add(user.getName());
            if (cashDrawer != null) {
                ret.add(resourceBundle.getString("CASH_DRAWER") + ": " + cashDrawer.getName());
            }
            if (cashOutTerminal != null) {
                ret.add(resourceBundle.getString("TERMINAL") + ": " + cashOutTerminal.getName());
            }
            // The tip pool name line appears only for records that belong to a pool.
            if (tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {
                ret.add(resourceBundle.getString("TIP_POOL") + ": " + getTipPoolName());
            }
            ret.add("");
            
            // When pageWidth is below 45, the banner is wrapped to 30 characters; otherwise it
            // uses the 45-character version. The adjustments banner below follows the same rule.
            if (hasModifiedPayments) {
                if (pageWidth < 45) {
                    ret.add("******************************");
                    ret.add("*** PAYMENTS WERE MODIFIED ***");
                    ret.add("***     AFTER CASH OUT     ***");
                    ret.add("******************************");
                } else {
                    ret.add("*********************************************");
                    ret.add("*** PAYMENTS WERE MODIFIED AFTER CASH OUT ***");
                    ret.add("*********************************************");                    
                }
                ret.add("");
            }
            // Warns that this cash out carries differences found in the user's earlier cash outs,
            // which preCashOut folds into the adjustment totals.
            if (hasAdjustments()) {
                if (pageWidth < 45) {
                    ret.add("******************************");
                    ret.add("**** CASH OUT CONTAINS    ****");
                    ret.add("**** ADJUSTMENT(S) OF     ****");
                    ret.add("**** PAYMENTS FROM        ****");
                    ret.add("**** PREVIOUS CASH OUT(S) ****");
                    ret.add("******************************");
                } else {
                    ret.add("*********************************************");
                    ret.add("**** CASH OUT CONTAINS ADJUSTMENT(S) OF *****");
                    ret.add("**** PAYMENTS FROM PREVIOUS CASH OUT(S) *****");
                    ret.add("*********************************************");                    
                }
                ret.add("");
            }
            // Details and sales are written when there are payments, or in selection creator mode,
            // where sales are gathered from orders rather than from this payment map.
            if (paymentsHashtable.size() > 0 || gratuityAndTipBySelectionCreator) {
                ret.add(Formatter.rpad("", '=', width));
                ret.add("");
                // CASH_OUT_USER_SHOW_SALES turns on the sales summary inside getReport.
                getReport(oMgr, paymentsHashtable, ret, showSales, Boolean.parseBoolean(store.getParam("CASH_OUT_USER_SHOW_SALES")), width, pageWidth);
            }
            // Operator precedence groups this as (parameter set and payments present) or selection
            // creator mode. So selection creator mode prints the non-cash summary regardless of
            // the parameter.
            if (Boolean.parseBoolean(store.getParam("CASH_OUT_USER_SHOW_NON_CASH_PAYMENT_SUMMARY")) &&
                    paymentsHashtable.size() > 0 || gratuityAndTipBySelectionCreator) {
                ret.add(Formatter.rpad("", '=', width));
                ret.add("");
                getPaymentTotalsReport(oMgr, paymentsHashtable, ret, width, pageWidth);
            }
            // Before cash out, the pre-cash-out date is the end of the tip pool period.
            getTipPoolReport(oMgr, cashOutDate == null ? preCashOutDate : cashOutDate, ret, width, pageWidth);
            
            ret.add(Formatter.rpad("", '=', width));
            ret.add("");
            ret.add("CASH OUT TOTALS:");
            ret.add("");
            ret.add(Formatter.rpad("", '-', width));
            ret.add("CASH:");

            // Each label is 16 characters. An optional 12-character delta follows, and the amount
            // fills the rest of width. Example: width 42 leaves 26 characters for the amount, or
            // 14 when a delta is shown. A delta of 250 is written as "(+", the formatted 250 and
            // ")".
            String subTotal = "Sub Total:      ";
            if (hasModifiedPayments && diff.getCashSubTotal() != 0) {
                subTotal += Formatter.lpad((diff.getCashSubTotal() > 0 ? "(+" : "(")
                        + Formatter.formatAmount(diff.getCashSubTotal()) + ")", ' ', 12);
            }
            ret.add(subTotal + Formatter.lpad(Formatter.formatAmount(getCashSubTotal()), ' ', width - subTotal.length()));

            // Same layout as the subtotal line; the delta appears only when payments were modified
            // and this field changed.
            String gratuity = "Gratuity:       ";
            if (hasModifiedPayments && diff.getCashGratuity() != 0) {
                gratuity += Formatter.lpad((diff.getCashGratuity() > 0 ? "(+" : "(")
                        + Formatter.formatAmount(diff.getCashGratuity()) + ")", ' ', 12);
            }
            ret.add(gratuity + Formatter.lpad(Formatter.formatAmount(getCashGratuity()), ' ', width - gratuity.length()));
            // The in-drawer gratuity lines appear only when that amount, or a shown delta for it,
            // is nonzero. The label is split over two lines.
            if (getCashGratuityInCashDrawer() != 0 || hasModifiedPayments && diff.getCashGratuityInCashDrawer() != 0) {
                ret.add(Formatter.rpad("Gratuity In     ", ' ', width));
                String CashDrawerGratuity = "Cash Drawer:    ";
                if (hasModifiedPayments && diff.getCashGratuityInCashDrawer() != 0) {
                    CashDrawerGratuity += Formatter.lpad((diff.getCashGratuityInCashDrawer() > 0 ? "(+" : "(")
                            + Formatter.formatAmount(diff.getCashGratuityInCashDrawer()) + ")", ' ', 12);
                }
                ret.add(CashDrawerGratuity + Formatter.lpad(Formatter.formatAmount(getCashGratuityInCashDrawer()), ' ', width - CashDrawerGratuity.length()));
            }
                
            // Cash tip line, laid out like gratuity.
            String tip = "Tip:            ";
            if (hasModifiedPayments && diff.getCashTip() != 0) {
                tip += Formatter.lpad((diff.getCashTip() > 0 ? "(+" : "(")
                        + Formatter.formatAmount(diff.getCashTip()) + ")", ' ', 12);
            }
            ret.add(tip + Formatter.lpad(Formatter.formatAmount(getCashTip()), ' ', width - tip.length()));
            // In-drawer tip follows the same rule as in-drawer gratuity.
            if (getCashTipInCashDrawer() != 0 || hasModifiedPayments && diff.getCashTipInCashDrawer() != 0) {
                ret.add(Formatter.rpad("Tip In          ", ' ', width));
                String CashDrawerTip = "Cash Drawer:    ";
                if (hasModifiedPayments && diff.getCashTipInCashDrawer() != 0) {
                    CashDrawerTip += Formatter.lpad((diff.getCashTipInCashDrawer() > 0 ? "(+" : "(")
                            + Formatter.formatAmount(diff.getCashTipInCashDrawer()) + ")", ' ', 12);
                }
                ret.add(CashDrawerTip + Formatter.lpad(Formatter.formatAmount(getCashTipInCashDrawer()), ' ', width - CashDrawerTip.length()));
            }
                
            // The cash total delta adds the five cash deltas above: subtotal, gratuity, gratuity
            // in drawer, tip, and tip in drawer. Example: +250 subtotal and -50 tip give +200.
            String total = "Total:          ";
            if (hasModifiedPayments) {
                long totalDiff = diff.getCashSubTotal()
                    + diff.getCashGratuity()
                    + diff.getCashGratuityInCashDrawer()
                    + diff.getCashTip()
                    + diff.getCashTipInCashDrawer();
                if (totalDiff != 0) {
                    total += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                }
            }
            ret.add(total + Formatter.lpad(Formatter.formatAmount(getCashTotal()), ' ', width - total.length()));
            
            ret.add("");
            // Gratuity + Tip adds gratuity and tip including their in-drawer parts. Its delta is
            // the same sum without the subtotal.
            String gratuityAndTip = "Gratuity + Tip: ";
            if (hasModifiedPayments) {
                long totalDiff =
                    + diff.getCashGratuity()
                    + diff.getCashGratuityInCashDrawer()
                    + diff.getCashTip()
                    + diff.getCashTipInCashDrawer();
                if (totalDiff != 0) {
                    gratuityAndTip += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                }
            }
            // The amount is recomputed from the four getters rather than taken from a stored
            // total.
            ret.add(gratuityAndTip + Formatter.lpad(Formatter.formatAmount(getCashGratuity() + getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer()), ' ', width - gratuityAndTip.length()));
            ret.add("");
            ret.add(Formatter.rpad("", '-', width));
            ret.add("NON CASH:");

            // The non-cash block repeats the cash layout, with surcharge in place of the in-drawer
            // lines.
            String nonCashSubTotal = "Sub Total:      ";
            if (hasModifiedPayments && diff.getNonCashSubTotal() != 0) {
                nonCashSubTotal += Formatter.lpad((diff.getNonCashSubTotal() > 0 ? "(+" : "(")
                        + Formatter.formatAmount(diff.getNonCashSubTotal()) + ")", ' ', 12);
            }
            ret.add(nonCashSubTotal + Formatter.lpad(Formatter.formatAmount(getNonCashSubTotal()), ' ', width - nonCashSubTotal.length()));

            // Surcharge appears only in the non-cash section.
            String surcharge = "Surcharge:      ";
            if (hasModifiedPayments && diff.getNonCashSurcharge() != 0) {
                surcharge += Formatter.lpad((diff.getNonCashSurcharge() > 0 ? "(+" : "(")
                        + Formatter.formatAmount(diff.getNonCashSurcharge()) + ")", ' ', 12);
            }
            ret.add(surcharge + Formatter.lpad(Formatter.formatAmount(getNonCashSurcharge()), ' ', width - surcharge.length()));

            String nonCashGratuity = "Gratuity:       ";
            if (hasModifiedPayments && diff.getNonCashGratuity() != 0) {
                nonCashGratuity += Formatter.lpad((diff.getNonCashGratuity() > 0 ? "(+" : "(")
                        + Formatter.formatAmount(diff.getNonCashGratuity()) + ")", ' ', 12);
            }
            ret.add(nonCashGratuity + Formatter.lpad(Formatter.formatAmount(getNonCashGratuity()), ' ', width - nonCashGratuity.length()));

            String nonCashTip = "Tip:            ";
            if (hasModifiedPayments && diff.getNonCashTip() != 0) {
                nonCashTip += Formatter.lpad((diff.getNonCashTip() > 0 ? "(+" : "(")
                        + Formatter.formatAmount(diff.getNonCashTip()) + ")", ' ', 12);
            }
            ret.add(nonCashTip + Formatter.lpad(Formatter.formatAmount(getNonCashTip()), ' ', width - nonCashTip.length()));

            // The non-cash total delta adds the subtotal, surcharge, gratuity and tip deltas.
            String nonCashTotal = "Total:          ";
            if (hasModifiedPayments) {
                long totalDiff = diff.getNonCashSubTotal()
                    + diff.getNonCashSurcharge()
                    + diff.getNonCashGratuity()
                    + diff.getNonCashTip();
                if (totalDiff != 0) {
                    nonCashTotal += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                }
            }
            ret.add(nonCashTotal + Formatter.lpad(Formatter.formatAmount(getNonCashTotal()), ' ', width - nonCashTotal.length()));

            ret.add("");
            // The non-cash Gratuity + Tip line excludes surcharge and subtotal.
            String nonCashGratuityAndTip = "Gratuity + Tip: ";
            if (hasModifiedPayments) {
                long totalDiff =
                    + diff.getNonCashGratuity()
                    + diff.getNonCashTip();
                if (totalDiff != 0) {
                    nonCashGratuityAndTip += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                }
            }
            ret.add(nonCashGratuityAndTip + Formatter.lpad(Formatter.formatAmount(getNonCashGratuity() + getNonCashTip()), ' ', width - nonCashGratuityAndTip.length()));
            ret.add("");
            
            // Overall gratuity and tip across cash and non-cash payments, including the in-drawer
            // cash parts.
            ret.add(Formatter.rpad("", '-', width));
            ret.add(Formatter.rpad("Total", ' ', width));
            String totalGratuityAndTip = "Gratuity + Tip: ";
            if (hasModifiedPayments) {
                long totalDiff =
                    + diff.getNonCashGratuity()
                    + diff.getNonCashTip()
                    + diff.getCashGratuity()
                    + diff.getCashGratuityInCashDrawer()
                    + diff.getCashTip()
                    + diff.getCashTipInCashDrawer();
                if (totalDiff != 0) {
                    totalGratuityAndTip += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                }
            }
            ret.add(totalGratuityAndTip + Formatter.lpad(Formatter.formatAmount(getNonCashGratuity() + getNonCashTip() + getCashGratuity() + getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer()), ' ', width - totalGratuityAndTip.length()));

            

            // Each discount line appears only when its rate is nonzero, and its delta field is 10
            // characters wide instead of 12. The credit line combines regular and external credit
            // discount amounts.
            if (getCreditCardDiscountRate() != 0) {            
                String creditCardDiscount = "CC Disc. (" + Formatter.formatPercentage(getCreditCardDiscountRate()) + "%): ";
                if (hasModifiedPayments) {
                    long totalDiff = diff.getCreditDiscountAmount() + diff.getExtCreditDiscountAmount();
                    if (totalDiff != 0) {
                        creditCardDiscount += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 10);
                    }
                }
                ret.add(creditCardDiscount + Formatter.lpad(Formatter.formatAmount(getCreditDiscountAmount() + getExtCreditDiscountAmount()), ' ', width - creditCardDiscount.length()));
            }
            // Online card discounts get their own rate and a preceding Online label line.
            if (getOnlineCreditCardDiscountRate() != 0) {            
                ret.add(Formatter.rpad("Online", ' ', width));
                String creditCardDiscount = "CC Disc. (" + Formatter.formatPercentage(getOnlineCreditCardDiscountRate()) + "%): ";
                if (hasModifiedPayments) {
                    long totalDiff = diff.getOnlineCreditDiscountAmount();
                    if (totalDiff != 0) {
                        creditCardDiscount += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 10);
                    }
                }
                ret.add(creditCardDiscount + Formatter.lpad(Formatter.formatAmount(getOnlineCreditDiscountAmount()), ' ', width - creditCardDiscount.length()));
            }
            // The debit line combines regular and external debit discount amounts.
            if (getDebitCardDiscountRate() != 0) {
                String debitCardDiscount = "DC Disc. (" + Formatter.formatPercentage(getDebitCardDiscountRate()) + "%): ";
                if (hasModifiedPayments) {
                    long totalDiff = diff.getDebitDiscountAmount() + diff.getExtDebitDiscountAmount();
                    if (totalDiff != 0) {
                        debitCardDiscount += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 10);
                    }
                }
                ret.add(debitCardDiscount + Formatter.lpad(Formatter.formatAmount(getDebitDiscountAmount() + getExtDebitDiscountAmount()), ' ', width - debitCardDiscount.length()));
            }

            // When any discount rate is set, Net gratuity and tip subtracts all five discount
            // amounts from the overall gratuity and tip. Example: tips 3000 and discounts 90 give
            // 2910.
            if (getCreditCardDiscountRate() != 0 ||
                getOnlineCreditCardDiscountRate() != 0 ||
                getDebitCardDiscountRate() != 0) {

                ret.add("");
                ret.add(Formatter.rpad("Net", ' ', width));
                String netGratuityAndTip = "Gratuity + Tip: ";
                if (hasModifiedPayments) {
                    long totalDiff =
                        + diff.getNonCashGratuity()
                        + diff.getNonCashTip()
                        + diff.getCashGratuity()
                        + diff.getCashGratuityInCashDrawer()
                        + diff.getCashTip()
                        + diff.getCashTipInCashDrawer()
                        - (diff.getCreditDiscountAmount() + diff.getExtCreditDiscountAmount() + 
                            diff.getOnlineCreditDiscountAmount() +
                            diff.getDebitDiscountAmount() + diff.getExtDebitDiscountAmount());

                    if (totalDiff != 0) {
                        netGratuityAndTip += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                                + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                    }
                }
                ret.add(netGratuityAndTip + Formatter.lpad(Formatter.formatAmount(getNonCashGratuity() + getNonCashTip() + getCashGratuity() + getCashGratuityInCashDrawer() + getCashTip() + getCashTipInCashDrawer()
                                - (getCreditDiscountAmount() + getExtCreditDiscountAmount() + getOnlineCreditDiscountAmount() + getDebitDiscountAmount() + getExtDebitDiscountAmount())),
                        ' ', width - netGratuityAndTip.length()));

            }

            // Delivery charges are shown when either the stored amount or its delta is nonzero.
            if (getDeliveryCharges() != 0 || diff.getDeliveryCharges() != 0) {
                String deliveryCharges = "Delivery Charges: ";
                if (hasModifiedPayments) {
                    long totalDiff = diff.getDeliveryCharges();
                    if (totalDiff != 0) {
                        deliveryCharges += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                                + Formatter.formatAmount(totalDiff) + ")", ' ', 10);
                    }
                }
                ret.add(deliveryCharges + Formatter.lpad(Formatter.formatAmount(getDeliveryCharges()), ' ', width - deliveryCharges.length()));
            }

            ret.add(Formatter.rpad("", '=', width));
            ret.add("");
            ret.add("DUES:");
            ret.add("");
            // The tip pool cash line applies in two cases. Either this record has a tip pool, or
            // the user has tip-pool cash in/outs and cash gratuity plus tip is nonzero, currently
            // or as a delta. Both cases require ALLOW_CASH_TIP to be not true. The same condition
            // is repeated twice below.
            if (((tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) || (store.getTipPoolCashInOut(user).size() > 0 &&
                ((diff.getCashGratuity() + diff.getCashTip() != 0) || (getCashGratuity() + getCashTip() != 0)))) &&
                !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                
                String tipPoolCash = "Tip Pool Cash:  ";
                if (hasModifiedPayments) {
                    long totalDiff = diff.getCashGratuity() + diff.getCashTip();
                    if (totalDiff != 0) {
                        tipPoolCash += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                    }
                }
                ret.add(tipPoolCash + Formatter.lpad(Formatter.formatAmount(getCashGratuity() + getCashTip()), ' ', width - tipPoolCash.length()));
            }
            // The delta is built from the same two options passed to getCashDue. It starts from
            // the cash subtotal delta, then subtracts non-cash gratuity and tip net of card
            // discounts when PAY_OUT_NON_CASH_TIPS is set. It subtracts delivery charges when
            // PAY_OUT_DELIVERY_CHARGES is set.
            String netCashDue = "Net Cash Due:   ";
            if (hasModifiedPayments) {
                long totalDiff = diff.getCashSubTotal()
                        - (payOutNonCashTips ? diff.getNonCashGratuity() + diff.getNonCashTip()
                            - (diff.getCreditDiscountAmount() + diff.getExtCreditDiscountAmount()
                            + diff.getOnlineCreditDiscountAmount()
                            + diff.getDebitDiscountAmount() + diff.getExtDebitDiscountAmount()) : 0)
                        - (payOutDeliveryCharges ? diff.getDeliveryCharges() : 0);
                if (totalDiff != 0) {
                    netCashDue += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 12);
                }
            }
            
            // The printed amount comes from getCashDue with the two store options.
            ret.add(netCashDue + Formatter.lpad(Formatter.formatAmount(getCashDue(payOutNonCashTips, payOutDeliveryCharges)), ' ', width - netCashDue.length()));
            
            ret.add("");
            
            // The employee figure starts from the net cash due and, under the tip pool condition,
            // removes cash gratuity and tip. Its sign picks the label below: positive is owed to
            // the store, zero or negative to the employee.
            long employeeTip = getCashDue(payOutNonCashTips, payOutDeliveryCharges);

            if (((tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) || (store.getTipPoolCashInOut(user).size() > 0 &&
                ((diff.getCashGratuity() + diff.getCashTip() != 0) || (getCashGratuity() + getCashTip() != 0)))) &&
                !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                employeeTip -= getCashGratuity() + getCashTip();
            }
                
            // Example: cash due 1500 and cash tips 2000 give -500, which prints as 500 due to the
            // employee.
            String toEmployee = employeeTip > 0 ? "Due to STORE:    " : "Due to EMPLOYEE: ";
            if (hasModifiedPayments) {
                // This delta subtracts non-cash gratuity and tip without card discounts and leaves
                // out delivery charges. Under the tip pool condition it also subtracts cash
                // gratuity and tip net of the discount deltas.
                long totalDiff = diff.getCashSubTotal()
                        - (payOutNonCashTips ? diff.getNonCashGratuity() + diff.getNonCashTip() : 0);
                if (((tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) || (store.getTipPoolCashInOut(user).size() > 0 &&
                    ((diff.getCashGratuity() + diff.getCashTip() != 0) || (getCashGratuity() + getCashTip() != 0)))) &&
                    !Boolean.parseBoolean(store.getParam("ALLOW_CASH_TIP"))) {
                    totalDiff -= diff.getCashGratuity() + diff.getCashTip()
                            - (diff.getCreditDiscountAmount() + diff.getExtCreditDiscountAmount()
                            + diff.getOnlineCreditDiscountAmount()
                            + diff.getDebitDiscountAmount() + diff.getExtDebitDiscountAmount());
                }
                if (totalDiff != 0) {
                    toEmployee += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 11);
                }
            }
            
            // Only the absolute value is printed; the direction is carried by the label.
            employeeTip = Math.abs(employeeTip);
            
            ret.add(toEmployee + Formatter.lpad(Formatter.formatAmount(employeeTip), ' ', width - toEmployee.length()));
            // For each foreign currency, the delta is recalculated minus stored totals, with a
            // missing recalculated entry counted as zero. The label depends on whether stored
            // tendered cash is positive.
            for(String currency : getForeignCurrencyCodes()) {                            
                com.selnoto.CashInOut.ForeignCurrencyCashOutTotals paymentTotals = getForeignCurrencyTotals(currency);
                // foreignCurrencyTotals here is the local recalculated map, not the stored field.
                com.selnoto.CashInOut.ForeignCurrencyCashOutTotals paymentdiff = foreignCurrencyTotals.get(currency);
                if (paymentdiff == null) {
                    paymentdiff = ZERO_FOREIGN_CURRENCY_TOTALS;
                }
                paymentdiff = paymentdiff.minus(paymentTotals);
                long cashTendered = paymentTotals == null ? 0 : paymentTotals.getCashTendered();
                String foreignCash;
                // Zero or negative tendered cash is labelled as due to the employee, but the
                // amount is printed with its sign, unlike the base currency line.
                if (cashTendered <= 0) {
                    foreignCash = "Due to EMPL (" + currency + "):  ";
                } else {
                    foreignCash = "Due to STORE (" + currency + "): ";
                }
                if (hasModifiedPayments) {
                    // The foreign delta field is 8 characters wide.
                    long totalDiff = paymentdiff == null ? 0 : paymentdiff.getCashTendered();
                    if (totalDiff != 0) {
                        foreignCash += Formatter.lpad((totalDiff > 0 ? "(+" : "(")
                            + Formatter.formatAmount(totalDiff) + ")", ' ', 8);
                    }
                }
                
                ret.add(foreignCash + Formatter.lpad(Formatter.formatAmount(cashTendered), ' ', width - foreignCash.length()));
            }
            ret.add(Formatter.rpad("", '=', width));
            
            // A non-empty CASH_OUT_USER_FOOTER is wrapped to width and followed by a signature
            // line filled with underscores to the full width.
            String footer = store.getParam("CASH_OUT_USER_FOOTER");        
            if (footer != null && footer.length() > 0) {
                ret.add("");
                ret.add("");
                ret.addAll(Formatter.wrap(footer, width));
                ret.add("");
                ret.add("");
                ret.add(Formatter.rpad(resourceBundle.getString("SIGNATURE") + ": ", '_', width));
            }

            ret.add("");
            ret.add("");
            ret.add("------ END OF REPORT ------");
        }
        return ret;
    }

    /* Builds the non-cash payment summary, grouped by payment type and card type, for the payments of the current user. */
    protected void getPaymentTotalsReport(OrderManager orderManager, Hashtable<String, String> allOrders, ArrayList<String> out,
        int indent, int lineLength) {

        // Payments are grouped by payment type label, then by card type label, both in sorted
        // order. Only non-void, non-cash payments attributed to this user count. On the user's own
        // orders, all count when paymentsByOrderCreator is set, otherwise only those the user
        // created. On other orders, only those the user created count, and only when
        // paymentsByOrderCreator is not set.
        String language = Selnoto.getResourceBundleLocale();

        // Nested sorted maps: type label, then card type label, then the payments in the order
        // they were met.
        TreeMap<String, TreeMap<String, Vector<Payment>>> totals = new TreeMap<String, TreeMap<String, Vector<Payment>>>();
        // Payment types listed with a count header and one line per card type
        String creditLabel       = Payment.getLabel(store, Payment.PAYMENT_CREDIT, language);
        String extCreditLabel    = Payment.getLabel(store, Payment.PAYMENT_EXT_CREDIT, language);
        String onlineCreditLabel = Payment.getLabel(store, Payment.PAYMENT_ONLINE_CREDIT, language);
        String debitLabel        = Payment.getLabel(store, Payment.PAYMENT_DEBIT, language);
        String extDebitLabel     = Payment.getLabel(store, Payment.PAYMENT_EXT_DEBIT, language);
        out.add("NON CASH PAYMENT SUMMARY:");
        out.add("");
        boolean hasSurcharge = false;
        int lineCount;
        // lineCount records where the surcharge header goes: right after the column header and
        // before the dashed rule. The header is inserted there only once the loop has found a
        // surcharge.
        if (lineLength < 56) {
            out.add("TYPE" + Formatter.lpad("#", ' ', lineLength - 4));
            out.add(Formatter.rpad("", '-', lineLength));
            out.add(Formatter.lpad("  SUB TOTAL   GRATUITY        TIP", ' ', lineLength));
            lineCount = out.size();
            out.add(Formatter.rpad("", '-', lineLength));
        } else {
            out.add("TYPE                  #  SUB TOTAL   GRATUITY        TIP");
            lineCount = out.size();
            out.add("--------------------------------------------------------");
        }
        // The keys of allOrders are looked up as payment ids.
        for(Enumeration<String> e = allOrders.keys();e.hasMoreElements();) {
            Payment payment = orderManager.getPayment(e.nextElement());
            boolean add = !payment.isVoid() && payment.getType() != Payment.PAYMENT_CASH;
            if (add) {
                // An order with a null owner falls into the second branch, like an order of
                // another user.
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
        
        // Card payment types get a title with the count over all their card types, then one
        // indented line per card type. Other types print one line per card type, labelled with the
        // payment type itself.
        for (String key : totals.keySet()) {
            TreeMap<String, Vector<Payment>> t = totals.get(key);
            boolean cardPayment = key.equals(creditLabel) || key.equals(extCreditLabel) || key.equals(onlineCreditLabel) || key.equals(debitLabel)
                            || key.equals(extDebitLabel);
            if (cardPayment) {
                int count = 0;
                for(Vector d : t.values()) {
                    // The card title count adds the sizes of all card-type vectors of this payment
                    // type.
                    count += d.size();
                }
                out.add(Formatter.rpad(key + " (Count: " + count + ")", ' ', lineLength));
            }
            for(String cardType : t.keySet()) {
                String ct = key;
                if (cardPayment) {
                    ct = " " + cardType;
                }
                int count = 0;
                long subTotal = 0;
                long gratuity = 0;
                long tip = 0;
                long surcharge = 0;
                for(Payment p : t.get(cardType)) {
                    count++;
                    // Refund orders add negated amounts. Example: a 1000 sale and a 300 refund of
                    // the same type give a count of 2 and a subtotal of 700.
                    if (p.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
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
                // Narrow layout: type and count share one line, then subtotal, gratuity and tip
                // follow in three 10-character columns right-aligned to lineLength. Wide layout:
                // 17 + 1 + 5 + 1 + 10 + 1 + 10 + 1 + 10 = 56 characters.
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
                // Surcharge is not part of the totals line. A nonzero surcharge gets its own line,
                // ending four spaces before the right edge under the SURCHARGE header.
                if (surcharge != 0) {
                    out.add(Formatter.lpad(Formatter.formatAmount(surcharge) + "    ", ' ', lineLength));
                    hasSurcharge = true;
                }
            }
        }
        if (hasSurcharge) {
            // Inserting at lineCount shifts every later line down by one.
            out.add(lineCount, Formatter.lpad("SURCHARGE    ", ' ', lineLength));
        }
        
    }
    
    // Builds the cash-out report lines for the user's orders and payments, including the
    // sales summary and the indirect tip guide.
    protected void getReport(OrderManager orderManager, 
                             Hashtable<String, String> paymentIds, 
                             ArrayList<String> report, 
                             boolean displayDetails, 
                             boolean displaySummary,
                             int scaleSize,
                             int scaleSizeSmall) {
        
        // Collects the user's payments into three groups and accumulates sales figures. It then
        // writes payment details when displayDetails is set, a sales summary when displaySummary
        // is set, and an optional indirect tip guide. Selection creator mode computes sales
        // proportionally from each order's per-server charges. Otherwise the payments in
        // paymentIds are attributed by order owner and payment creator.
        String countryCode = Selnoto.getResourceBundleLocale();
        // Index where the payment column header lines will be placed.
        int initAppointmentHeaderSize = report.size();
        // Payments on the user's own orders, plus ownerless orders, keyed by order remote id.
        TreeMap<String, TreeSet<Payment>> paymentsByOrder = new TreeMap<>(); 
        // Payments on orders owned by other users, per owner; they are printed under "For" and the
        // owner's name.
        TreeMap<com.selnoto.User, TreeMap<String, TreeSet<Payment>>> paymentsByOwner = new TreeMap<>(); 
        // Payments on the user's orders created by someone else, per creator; they are printed
        // under "By" and the creator's name.
        TreeMap<com.selnoto.User, TreeMap<String, TreeSet<Payment>>> paymentsByCreator = new TreeMap<>(); 
        // The user's share of each order's subtotal in hundredths of a percent, filled only in
        // selection creator mode.
        Hashtable<String, Long> orderTipPercent = new Hashtable<>();
        TreeMap<String, Integer> orderTypeCount = new TreeMap<>();
        TreeMap<String, Long> orderTypeTotal = new TreeMap<>();
        TreeMap<String, Long> groupSales = new TreeMap<>();
        TreeMap<String, Long> parentGroupSales = new TreeMap<>();
        long orderTaxTotal = 0, gross = 0, compsTotal = 0, discountsTotal = 0, ordersTotal = 0;
        int totalSeats = 0, numberOfOrders = 0;
        // change and surcharge decide which extra header rows appear and are passed on to the
        // detail lines. change is set by non-cash payments that gave change and by every foreign
        // currency payment.
        boolean change = false;
        boolean surcharge = false;
        boolean gratuityInProportionToSales = false;
        boolean gratuityAfterTax = false;
        boolean gratuityAfterCompAndDisc = false;
        // Proportional mode is exactly the selection creator setting.
        gratuityInProportionToSales = gratuityAndTipBySelectionCreator;
        if (gratuityInProportionToSales) {
            gross = compsTotal = discountsTotal = orderTaxTotal = 0;
            Enumeration c = orderManager.getOrders();
            while(c.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)c.nextElement();
                // An order counts when it is not a future order and was created before the cash
                // out, or when it was created before the pre-cash-out date.
                if ((!order.isFutureOrder() && cashOutDate != null && order.getLocalCreated() < cashOutDate.getTime()) ||
                        (preCashOutDate != null && order.getLocalCreated() < preCashOutDate.getTime())) {
                    // Per-server charges within the window from cash in to cash out, or to the
                    // pre-cash-out date while not yet cashed out.
                    TreeMap<com.selnoto.User, Long> charges = order.getChargesByServer(cashInDate, cashOutDate == null ? preCashOutDate : cashOutDate);
                    String orderId = order.getRemoteId();
                    // Orders on which this user charged nothing are skipped, payments included.
                    if (charges.containsKey(user)) {
                        long charge = charges.get(user);
                        Long total = order.getTotalByServer(charges).get(user);
                        Long comps = order.getCompsByServer(cashInDate, cashOutDate == null ? preCashOutDate : cashOutDate).get(user);
                        Long discounts = order.getDiscountByServer(charges).get(user);
                        Long tax = order.getTaxByServer(charges).get(user);
                        // Example: a charge of 2500 on an order subtotal of 10000 stores 2500,
                        // which is 25 percent in hundredths.
                        orderTipPercent.put(orderId, Math.round((10000.0 * charge) / order.getSubTotal()));
                        // Gross adds the user's total from getTotalByServer; missing comps,
                        // discounts or tax count as zero.
                        gross += total;
                        compsTotal += comps == null ? 0 : comps;
                        discountsTotal += discounts == null ? 0 : discounts;
                        orderTaxTotal += tax == null ? 0 : tax;
                        
                        getGroupTotals(groupSales, parentGroupSales, order);
                        // Both flags become true once any counted order has them, and they only
                        // change the headings of the group sales tables.
                        gratuityAfterTax =  gratuityAfterTax || order.isTipAndGratuityAfterTax();
                        gratuityAfterCompAndDisc =  gratuityAfterCompAndDisc || order.isTipAndGratuityBeforeCompAndDisc();
                        // All non-void payments of a qualifying order are listed under that order,
                        // whoever created them.
                        for(com.selnoto.Payment payment : order.getPayments()) {
                            if(!payment.isVoid()) {
                                if((payment.getChange() != 0l && payment.getType() != Payment.PAYMENT_CASH) || payment.getForeignCurrencyCode() != null) {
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
                                orderPayments.add((Payment)payment);
                            }
                        }
                    }
                }
            }
        } else {
            // Only orders created at or after the user's previous cash out are considered, and
            // only up to this cash out or the pre-cash-out date. With no previous cash out there
            // is no lower bound.
            Date prevCashOut = store.getPreviousUserCashOutDate(user, cashOutDate == null ? preCashOutDate : cashOutDate);
            gross = compsTotal = discountsTotal = 0;
            Enumeration c = orderManager.getOrders();
            while(c.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder)c.nextElement();
                if((prevCashOut == null || order.getLocalCreated() >= prevCashOut.getTime()) && (
                        (cashOutDate != null && order.getLocalCreated() < cashOutDate.getTime()) ||
                        (preCashOutDate != null && order.getLocalCreated() < preCashOutDate.getTime()))) {
                    // Closed, non-empty orders owned by the user that have no payments add only to
                    // order counts, seats, comps and discounts. No payment in the loop below can
                    // reach them, and they add no gross or tax.
                    if (order.getOwner() != null && order.getOwner().equals(user) && !order.isEmpty() && order.isClosed() && !order.hasPayments()) {
                        String type = CustomerOrder.getLabel(order.getType(), countryCode);
                        Integer count = orderTypeCount.get(type);
                        Long total = orderTypeTotal.get(type);
                        // Order sales are total minus tax. Example: total 1180 with tax 180 adds
                        // 1000.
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
            // Keys are payment remote ids; each one is resolved through the order manager.
            Enumeration<String> p = paymentIds.keys();
            while(p.hasMoreElements()) {
                Payment payment = orderManager.getPayment(p.nextElement());
                // These two flags are read before the void check, so void payments affect the
                // group sales headings as well.
                gratuityAfterTax =  gratuityAfterTax || payment.getOrder().isTipAndGratuityAfterTax();
                gratuityAfterCompAndDisc =  gratuityAfterCompAndDisc || payment.getOrder().isTipAndGratuityBeforeCompAndDisc();
                if(!payment.isVoid()) {
                    String orderId = payment.getOrder().getRemoteId();
                    // Same change rule as in proportional mode.
                    if((payment.getChange() != 0l && payment.getType() != Payment.PAYMENT_CASH) || payment.getForeignCurrencyCode() != null) {
                        change = true;
                    }
                    if(payment.getSurcharge() != 0) {
                        surcharge = true;
                    }
                    // Three cases follow: an own order paid by the user, an own order paid by
                    // someone else, and an order of another owner or of none.
                    if(payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user)) {
                        if(payment.getCreatedBy().equals(user)) {
                            TreeSet<Payment> orderPayments = paymentsByOrder.get(orderId);
                            if(orderPayments == null) {
                                orderPayments = new TreeSet<>();
                                paymentsByOrder.put(orderId, orderPayments);
                            }
                            orderPayments.add(payment);
                            // orders of type -9 are subtracted from gross sales
                            if (payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
                                gross -= payment.getSubTotal();
                            } else {
                                gross += payment.getSubTotal();
                            }
                            // isEligibleForOrderAndSeatCount gates everything except gross. So an
                            // order paid in several payments adds gross for each payment, while
                            // its count, seats, comps, discounts, tax and group totals depend on
                            // that check.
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
                            // Payments by others on the user's orders are always listed under
                            // their creator. They count toward sales only when
                            // paymentsByOrderCreator is set.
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
                                if (payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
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
                        // Ownerless orders reuse paymentsByOrder. For an owner seen for the first
                        // time, a new map is created and registered under that owner.
                        TreeMap<String, TreeSet<Payment>> paymentsByOrderId = owner == null ? paymentsByOrder : paymentsByOwner.get(owner);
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
                        // These payments count toward sales only when paymentsByOrderCreator is
                        // not set and the user created the payment.
                        if(!paymentsByOrderCreator && payment.getCreatedBy().equals(user)) {
                            if (payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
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
                
        // Details are written in this order: own orders, then each owner, then each creator, each
        // group sorted by key.
        if(displayDetails) {
            addPaymentDetails(paymentsByOrder, orderTipPercent, report, change, surcharge, scaleSize, scaleSizeSmall);
            for(com.selnoto.User owner : paymentsByOwner.keySet()) {
                TreeMap<String, TreeSet<Payment>> paymentsByOrderId = paymentsByOwner.get(owner);
                // Owner and creator captions are centred on the narrow width.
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
            report.add(line++, "PAYMENTS:");
            report.add(line++, "");
            // Header rows follow the detail layout. Below 56 characters, order id and type share
            // one row and the amounts another. The % column appears only in proportional mode, and
            // the third row depends on change and surcharge.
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
        // The summary gets a separator only when details precede it.
        if(displaySummary) {
            if(displayDetails) {
                // The rule width falls back to scaleSizeSmall when scaleSize is below 42; the same
                // choice repeats for every full-width line below.
                report.add(Formatter.rpad("", '=', scaleSize < 42 ? scaleSizeSmall : scaleSize));
                report.add("");
            }
            report.add("SALES" + (gratuityInProportionToSales ? " (proportional)" : "") + ":");
            report.add("");
            // Seats and order-type counts are not gathered in proportional mode, so that block is
            // skipped there.
            if (!gratuityInProportionToSales) {
                report.add("Seats:" + Formatter.lpad(Integer.toString(totalSeats), ' ', scaleSize - ("Seats:").length()));
                for(String orderType : orderTypeCount.keySet()) {
                    String labelText = orderType + ":";
                    // Each order-type line puts the count right-aligned at half the width and the
                    // amount at the full width. Example: with scaleSize 42, a label of 8
                    // characters gets its count padded to 13, then the amount padded to 21.
                    String label = labelText + Formatter.lpad(orderTypeCount.get(orderType).toString(), ' ', scaleSize / 2 - labelText.length());
                    report.add(label + Formatter.lpad(Formatter.formatAmount(orderTypeTotal.get(orderType)), ' ', scaleSize - label.length()));
                }
                // Total Orders uses the same half-width count column as the order-type lines.
                String total = "Total Orders:" + Formatter.lpad(Integer.toString(numberOfOrders), ' ', scaleSize / 2 - ("Total Orders:").length());
                report.add(total + Formatter.lpad(Formatter.formatAmount(ordersTotal), ' ', scaleSize - total.length()));
                report.add("");
            }
            String compsTotalSummary = Formatter.formatAmount(compsTotal);
            // Comps, discounts, gross and tax are printed as accumulated; none of them is derived
            // from another.
            report.add("Total Comps:" + Formatter.lpad(compsTotalSummary, ' ', scaleSize - ("Total Comps:").length()));
            report.add("Total Discounts:" + Formatter.lpad(Formatter.formatAmount(discountsTotal), ' ', scaleSize - ("Total Discounts:").length()));
            report.add("Gross Sales:" + Formatter.lpad(Formatter.formatAmount(gross), ' ', scaleSize - ("Gross Sales:").length()));
            report.add("Tax:" + Formatter.lpad(Formatter.formatAmount(orderTaxTotal), ' ', scaleSize - ("Tax:").length())); 
            // Net Sales is gross minus tax. Example: gross 12000 and tax 1000 give 11000.
            report.add("Net Sales:" + Formatter.lpad(Formatter.formatAmount(gross - orderTaxTotal), ' ', scaleSize - ("Net Sales:").length())); 
            if(groupSales.size() > 0) {
                report.add(Formatter.rpad("", '=', scaleSize < 42 ? scaleSizeSmall : scaleSize));
                report.add("");
                // Headings describe how getGroupTotals computed the figures. GROSS is used when at
                // least one order adds tax, and BEFORE when at least one order counts before comps
                // and discounts.
                report.add((gratuityAfterTax ? "GROSS" : "NET") + " GROUP SALES" + (!gratuityInProportionToSales ? "" : " (proportional)"));
                report.add((gratuityAfterCompAndDisc ? "BEFORE" : "AFTER") + " COMPS AND DISCOUNTS:");
                report.add("");
                report.add("GROUP" + Formatter.lpad("TOTAL", ' ', (scaleSize < 42 ? scaleSizeSmall : scaleSize) - ("GROUP").length()));
                report.add(Formatter.rpad("", '-', scaleSize < 42 ? scaleSizeSmall : scaleSize));
                // Group names are listed in sorted order with their totals right-aligned.
                for(String group : groupSales.keySet()) {
                    Long total = groupSales.get(group);
                    report.add((group) + Formatter.lpad(Formatter.formatAmount(total), ' ', (scaleSize < 42 ? scaleSizeSmall : scaleSize) - group.length()) );
                }        
            }
            // The parent group table appears only when there are at least two parent groups.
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
        // The guide appears when CASH_OUT_USER_SHOW_INDIRECT_TIP_GUIDE is true and details or the
        // summary were requested. Six percentages and six parent group lists are read from store
        // parameters. A missing percentage counts as 0, and Long.parseLong throws on a non-numeric
        // one.
        if (Boolean.parseBoolean(store.getParam("CASH_OUT_USER_SHOW_INDIRECT_TIP_GUIDE")) && (displaySummary || displayDetails)) {
            long indirectPercent1 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_1") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_1"));
            long indirectPercent2 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_2") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_2"));
            long indirectPercent3 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_3") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_3"));
            long indirectPercent4 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_4") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_4"));
            long indirectPercent5 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_5") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_5"));
            long indirectPercent6 = store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_6") == null ? 0 : Long.parseLong(store.getParam("INDIRECT_TIP_GUIDE_PERCENTAGE_6"));
            // Each list is split on commas and matched against the parent group names collected
            // above.
            ArrayList<String> group1 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_1"), ",");
            ArrayList<String> group2 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_2"), ",");
            ArrayList<String> group3 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_3"), ",");
            ArrayList<String> group4 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_4"), ",");
            ArrayList<String> group5 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_5"), ",");
            ArrayList<String> group6 = StringUtils.split(store.getParam("INDIRECT_TIP_GUIDE_PARENT_GROUP_6"), ",");
            // Columns are 14 characters wide, or 10 when scaleSize is below 42. Three columns
            // share one row.
            int header2PaddedLength = 14;
            if (scaleSize < 42) {
                header2PaddedLength = 10;
            }
            // Each tip is the group total times the percentage over 10000, rounded. Example: a
            // total of 20000 at 150 gives 300. An empty group list uses gross minus tax instead.
            String tip1 = Formatter.formatAmount(Math.round(getTotal(parentGroupSales, group1, gross, orderTaxTotal) * indirectPercent1 / 10000.0));
            String tip2 = Formatter.formatAmount(Math.round(getTotal(parentGroupSales, group2, gross, orderTaxTotal) * indirectPercent2 / 10000.0));
            String tip3 = Formatter.formatAmount(Math.round(getTotal(parentGroupSales, group3, gross, orderTaxTotal) * indirectPercent3 / 10000.0));
            String tip4 = Formatter.formatAmount(Math.round(getTotal(parentGroupSales, group4, gross, orderTaxTotal) * indirectPercent4 / 10000.0));
            String tip5 = Formatter.formatAmount(Math.round(getTotal(parentGroupSales, group5, gross, orderTaxTotal) * indirectPercent5 / 10000.0));
            String tip6 = Formatter.formatAmount(Math.round(getTotal(parentGroupSales, group6, gross, orderTaxTotal) * indirectPercent6 / 10000.0));
            // The guide is printed only when at least one percentage is nonzero. Slots 1 to 3 and
            // 4 to 6 form two rows of columns, and each row is skipped when its three percentages
            // are zero.
            if (indirectPercent1 != 0 || indirectPercent2 != 0 || indirectPercent3 != 0 || indirectPercent4 != 0 || indirectPercent5 != 0 || indirectPercent6 != 0) {
                report.add(Formatter.rpad("",'=', scaleSize < 42 ? scaleSizeSmall : scaleSize));
                report.add("");
                report.add("INDIRECT TIP GUIDE:");
                report.add("");
                if (indirectPercent1 != 0 || indirectPercent2 != 0 || indirectPercent3 != 0) {
                    addParentGroupsPercentages(report, indirectPercent1, indirectPercent2, indirectPercent3, header2PaddedLength, (scaleSize < 42 ? scaleSizeSmall : scaleSize));
                    // A zero percentage passes null for its group list, which leaves that header
                    // column blank.
                    addParentGroupsHeader(report, indirectPercent1 == 0 ? null : group1, indirectPercent2 == 0 ? null : group2, indirectPercent3 == 0 ? null : group3, header2PaddedLength, (scaleSize < 42 ? scaleSizeSmall : scaleSize)); 
                    report.add(Formatter.rpad("", '-', scaleSize < 42 ? scaleSizeSmall : scaleSize));
                    // The tip row uses the same three column widths as the percentage and header
                    // rows, so the figures line up under them.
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

    /**
     * Holder for the gross sales and tax that getSales accumulates.
     */
    class Sales {
        public long gross = 0;
        public long tax = 0;
    }        

    /**
     * Sums the totals of the listed groups, treating missing groups as 0. With an empty list it
     * returns total minus the fourth argument; the indirect tip guide passes gross and tax there,
     * which gives net sales.
     */
    private long getTotal(TreeMap<String, Long> totalsByGroup, ArrayList<String> groups, long total, long complimentary) {
        long total2 = 0;
        if(groups.isEmpty()) {
            total2 = total - complimentary;
        } else {
            for(String group : groups) {
                total2 += totalsByGroup.get(group) == null ? 0 : totalsByGroup.get(group);
            }
        }
        return total2;
    }
    
    private void addParentGroupsPercentages(ArrayList<String> lines, long food, long alcohol, long nonAlcohol, int columnWidth, int reportWidth) {
        String foodPercentage = Formatter.formatPercentage(food) + "%";
        String alcoholPercentage = Formatter.formatPercentage(alcohol) + "%";
        String nonAlcoholPercentage = Formatter.formatPercentage(nonAlcohol) + "%";
        // Writes one row of three percentage columns, leaving a column blank when its value is
        // zero. Example: values 150, 0 and 500 at width 14 fill the first and third columns.
        lines.add(Formatter.rpad(Formatter.rpad(food == 0 ? "" : foodPercentage, ' ', columnWidth) + Formatter.rpad(alcohol == 0 ? "" : alcoholPercentage, ' ', columnWidth) + Formatter.rpad(nonAlcohol == 0 ? "" : nonAlcoholPercentage, ' ', columnWidth), ' ', reportWidth));
    }
    
    private void addParentGroupsHeader(ArrayList<String> lines, ArrayList<String> food, ArrayList<String> alcohol, ArrayList<String> nonAlcohol, int columnWidth, int reportWidth) {
        // Writes as many rows as the longest list has entries. A null list leaves its column
        // blank. An empty list prints Total in its first row, matching getTotal's use of net sales
        // for an empty list. Otherwise the names appear one per row.
        int max = Math.max(food == null ? 0 : food.size(), Math.max(alcohol == null ? 0 : alcohol.size(), nonAlcohol == null ? 0 : nonAlcohol.size()));
        for(int i = 0; i < max; i++) {
            String line = Formatter.rpad((food != null ? (food.isEmpty() ? (i == 0 ? "Total" : "") : (i < food.size() ? food.get(i) : "")) : ""), ' ', columnWidth) + Formatter.rpad((alcohol != null ? (alcohol.isEmpty() ? (i == 0 ? "Total" : "") : (i < alcohol.size() ? alcohol.get(i) : "")) : ""), ' ', columnWidth) + Formatter.rpad((nonAlcohol != null ? (nonAlcohol.isEmpty() ? (i == 0 ? "Total" : "") : (i < nonAlcohol.size() ? nonAlcohol.get(i) : "")) : ""), ' ', columnWidth);
            lines.add(Formatter.rpad(line, ' ', reportWidth));
        }
    }
    
    protected void getTipPoolReport(OrderManager orderManager, Date toDate, ArrayList<String> lines, int receiptWidth, int reportWidth) {
        // Writes tip pool details only when this record belongs to a tip pool. Time-based pools
        // list each member's cash in/out window and weight. Other pools list the pool's intervals
        // with net sales and the weight of each user.
        if(tipPoolRemoteId != null && tipPoolRemoteId.length() > 0) {
            if(isTipPoolTimeBased()) {
                // The hh:mma pattern gives 12-hour times with a marker, padded to the 7-character
                // columns.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mma");
                lines.add(Formatter.rpad("", '=', receiptWidth));
                lines.add("");
                lines.add("TIP POOL DETAILS:");
                lines.add("");
                // Time-based rows total 7 + 3 + 7 + 1 + 31 + 1 + 6 = 56 characters, matching this
                // header.
                lines.add("START   - END     USER                            WEIGHT");
                lines.add("--------------------------------------------------------");
                for(com.selnoto.CashInOut timeBasedCashInOut : store.getTipPoolCashInOut(tipPoolRemoteId)) {
                    String tipPoolTimeBasedGroup = timeBasedCashInOut.getTipPoolTimeBasedGroup() == null ? "" : timeBasedCashInOut.getTipPoolTimeBasedGroup();
                    // A stored weight of 0 falls back to the tip weight of the role named by the
                    // time-based group, when such a role exists; otherwise 0 is shown.
                    Role role = timeBasedCashInOut.getTipPoolWeight() == 0 ? (Role)store.getRole(tipPoolTimeBasedGroup) : null;
                    int timeBasedWeight = timeBasedCashInOut.getTipPoolWeight() == 0 && role != null ? role.getTipWeight() : timeBasedCashInOut.getTipPoolWeight();
                    lines.add(Formatter.lpad(sdf.format(timeBasedCashInOut.getCashInDate()), ' ', 7) + " - " + Formatter.lpad(sdf.format(timeBasedCashInOut.getCashOutDate()), ' ', 7) + " " + Formatter.rpad(timeBasedCashInOut.getUser().getName(), ' ', 31) + " " + Formatter.lpad(Integer.toString(timeBasedWeight), ' ', 6));
                } 
            } else { 
                // The TipPool is built once with toDate as its end and cached in the tipPool
                // field. Later calls reuse it whatever toDate they pass.
                if(tipPool == null) {
                    tipPool = new com.selnoto.CashInOut.TipPool(orderManager, null, null, null, toDate);        
                }
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mma");
                
                lines.add(Formatter.rpad("", '=', receiptWidth));
                lines.add("");
                lines.add("TIP POOL DETAILS:");
                lines.add("");
                lines.add("START   - END                                  NET SALES");
                lines.add("  USER                                WEIGHT            ");
                lines.add("--------------------------------------------------------");
                for(Date date : tipPool.intervals.keySet()) {            
                    com.selnoto.CashInOut.TipPoolInterval interval = tipPool.intervals.get(date);
                    // Each interval line shows start and end, plus the interval's net sales from
                    // getTotal(totalsByServer) right-aligned in 38 characters, 56 in all.
                    lines.add(Formatter.lpad(sdf.format(interval.start), ' ', 7) + " - " + Formatter.lpad(sdf.format(interval.end), ' ', 7) + " " + Formatter.lpad(Formatter.formatAmount(this.getTotal(interval.totalsByServer)), ' ', 38));
                    for(com.selnoto.User user : interval.userWeights.keySet()) {
                        long reportWeight = interval.userWeights.get(user);
                        String line = "  " + user.getName();
                        // Each user's weight ends twelve columns before the right edge of
                        // reportWidth, under the WEIGHT heading.
                        lines.add(line + Formatter.lpad(Long.toString(reportWeight) + "            ", ' ', reportWidth - line.length()));
                    }
                }
            }        
        }
    } 
        
    protected Sales getSales(OrderManager orderManager) {    
        // Sums the subtotals of non-void payments attributed to this user. When
        // paymentsByOrderCreator is set, attribution is by order owner; otherwise it is by payment
        // creator. Tax comes only from payments that pass isEligibleForOrderAndSeatCount, and it
        // is the whole order's tax.
        Sales sales = new Sales();
        Enumeration<String> ids = getPaymentsHashtable().keys();
        while(ids.hasMoreElements()) {
            String id = ids.nextElement();
            Payment payment = orderManager.getPayment(id);
            if(!payment.isVoid() && ((paymentsByOrderCreator && payment.getOrder().getOwner() != null && payment.getOrder().getOwner().equals(user)) || (!paymentsByOrderCreator && payment.getCreatedBy().equals(user)))) {
                // orders of type -9 count negatively
                if(payment.getOrder().getType() == CustomerOrder.TYPE_REFUND) {
                    sales.gross -= payment.getSubTotal();
                } else {
                    sales.gross += payment.getSubTotal();
                }
                if(isEligibleForOrderAndSeatCount(payment)) {
                    payment.getOrder().getTotal();
                    sales.tax += payment.getOrder().getTax();
                }
            }
        }
        return sales;
    }
    
    protected void getGroupTotals(TreeMap<String, Long> totalsByGroup, TreeMap<String, Long> totalsByParent, CustomerOrder order) {
        // Adds each active selection's amount to its group, and to the parent group when the group
        // maps to a recipe group. In selection creator mode only selections ordered by this user
        // count.
        for(com.selnoto.MainSelection mainSelection : order.getActiveSelections()) {
            if(!gratuityAndTipBySelectionCreator || mainSelection.getOrderedBy().equals(user)) {
                String group = CustomerOrder.getGroupName(store, mainSelection);
                RecipeGroup recipeGroup = (RecipeGroup)store.getRecipeGroup(group);
                String parentGroup = recipeGroup == null ? null : recipeGroup.getGroup();
                Long total = totalsByGroup.get(group);
                // Refund orders negate the charge.
                long charge = (order.getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) * mainSelection.getCharge();
                // Comps and the selection's discount are subtracted unless the order counts before
                // comps and discounts. Tax is then added when the order counts after tax. Example:
                // charge 1000, comp 200, discount 100 and tax 80 give 700, or 780 after tax.
                long total2 = charge -  (order.isTipAndGratuityBeforeCompAndDisc() ? 0 : (mainSelection.getComplimentaryAmount() + order.getSelectionDiscount(mainSelection)));
                long tax2 = order.isTipAndGratuityAfterTax() ? mainSelection.getTax(!order.isTipAndGratuityBeforeCompAndDisc()) : 0;
                long total3 = total2 + tax2;
                totalsByGroup.put(group, total == null ? total3 : total + total3);
                // Selections whose group has no recipe group add only to the group total.
                if(parentGroup != null) {
                    Long parentTotal = totalsByParent.get(parentGroup);
                    if(parentTotal != null) {
                        total3 += parentTotal;
                    }
                    totalsByParent.put(parentGroup, total3);
                } 
            }
        }
    }
    
    protected void addPaymentDetails(TreeMap<String, TreeSet<Payment>> paymentsByGroup, Hashtable<String, Long> subTotalTax, ArrayList<String> lines, boolean showTendered, boolean showForeignCurrencies, int receiptWidth, int reportWidth) {
        // Writes every payment of every group in key order. In proportional mode each group key is
        // an order id, and that order's percentage from subTotalTax is shown beside the payment.
        // showTendered and showForeignCurrencies are passed on as the tendered and surcharge
        // switches.
        for(String group : paymentsByGroup.keySet()) {
            TreeSet<Payment> payments = paymentsByGroup.get(group);
            for(Payment payment : payments) {            
                if(gratuityAndTipBySelectionCreator) {
                    addPaymentDetail(lines, payment, subTotalTax.get(group), reportWidth);
                } else {
                    addPaymentDetail(lines, payment, reportWidth);
                }
                // A second line is added for non-cash payments with change, for foreign currency
                // payments, and for surcharged payments.
                if((payment.getChange() != 0 && payment.getType() != Payment.PAYMENT_CASH) || payment.getForeignCurrencyCode() != null
                    || payment.getSurcharge() != 0) {                
                    lines.add(getPaymentTenderedChangeAndSurchargeDetail(payment, showTendered, showForeignCurrencies, receiptWidth, reportWidth));
                }
            }
        }
    }
    
    protected void addPaymentDetail(ArrayList<String> lines, Payment payment, int reportWidth) {
        // Writes one payment line, or two below 56 characters. A star follows the subtotal of a
        // domestic cash payment this record is responsible for. A star also follows gratuity and
        // tip that this record receives, or that a drawer cash out is responsible for. Zero
        // amounts get no star.
        String language = Selnoto.getResourceBundleLocale();
        String type = Payment.getLabel(store, payment.getType(), language);
        // valid is false exactly for refund orders, whose amounts are then shown negated.
        boolean valid = (payment.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) > 0;
        boolean responsible = payment.getType() == Payment.PAYMENT_CASH && payment.getForeignCurrencyCode() == null && paymentsSubTotalContains(payment) && isResponsibleForSubTotal(payment);
        boolean gt = (paymentsGratuityAndTipContains(payment) && receivesGratuityAndTip(payment)) || (isCashDrawerCashOut() && responsible);
        String star = "*";

        // Narrow: id (10) and type go on the first line. The second line is (reportWidth - 21) + 1
        // + 9 + 1 + 9 + 1 characters, which equals reportWidth. Wide: 10 + 1 + 10 + 1 + 13 + 1 + 9
        // + 1 + 9 + 1 = 56.
        if(reportWidth < 56) {    
            lines.add(Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10) + " " + Formatter.rpad(type, ' ', reportWidth - 11));                    
            lines.add(Formatter.lpad(Formatter.formatAmount(valid ? payment.getSubTotal() : -payment.getSubTotal()),  ' ', reportWidth - 21)  + (payment.getSubTotal() == 0 || !responsible ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getGratuity() : -payment.getGratuity()), ' ', 9) + (payment.getGratuity() == 0 || !gt ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getTip() : -payment.getTip()), ' ', 9) + (payment.getTip() == 0 || !gt ? " " : star)); 
        } else {
            lines.add(Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10) + " " + Formatter.rpad(type, ' ', 10) + " " + Formatter.lpad(Formatter.formatAmount(valid ? payment.getSubTotal() : -payment.getSubTotal()),  ' ', 13) + (payment.getSubTotal() == 0 || !responsible ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getGratuity() : -payment.getGratuity()), ' ', 9) + (payment.getGratuity() == 0 || !gt ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getTip() : -payment.getTip()), ' ', 9) + (payment.getTip() == 0 || !gt ? " " : star)); 
        }                                        
    }
    
    protected void addPaymentDetail(ArrayList<String> lines, Payment payment, long groupTotal, int reportWidth) {
        // Same markers as the other addPaymentDetail, plus the user's share of the order in
        // hundredths of a percent, shown in a 6-character column.
        String language = Selnoto.getResourceBundleLocale();
        String type = Payment.getLabel(store, payment.getType(), language);
        boolean valid = (payment.getOrder().getType() == CustomerOrder.TYPE_REFUND ? -1 : 1) > 0;
        boolean responsible = payment.getType() == Payment.PAYMENT_CASH && payment.getForeignCurrencyCode() == null && paymentsSubTotalContains(payment) && isResponsibleForSubTotal(payment);
        boolean gt = (paymentsGratuityAndTipContains(payment) && receivesGratuityAndTip(payment)) || (isCashDrawerCashOut() && responsible);
        String star = "*";

        // Narrow: 10 + 1 + (reportWidth - 18) + 1 + 6 equals reportWidth. Wide: 10 + 1 + 10 + 1 +
        // 6 + 1, then three 8-character amounts each followed by a marker, 56 in all.
        if(reportWidth < 56) {    
            lines.add(Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10) + " " + Formatter.rpad(type, ' ', reportWidth - 18) + " " + Formatter.lpad(Formatter.formatPercentage(groupTotal), ' ', 6));                    
            lines.add(Formatter.lpad(Formatter.formatAmount(valid ? payment.getSubTotal() : -payment.getSubTotal()),  ' ', reportWidth - 21)  + (payment.getSubTotal() == 0 || !responsible ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getGratuity() : -payment.getGratuity()), ' ', 9) + (payment.getGratuity() == 0 || !gt ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getTip() : -payment.getTip()), ' ', 9) + (payment.getTip() == 0 || !gt ? " " : star)); 
        } else {
            lines.add(Formatter.rpad(Long.toString(payment.getOrder().getId()), ' ', 10) + " " + Formatter.rpad(type, ' ', 10) + " " + Formatter.lpad(Formatter.formatPercentage(groupTotal), ' ', 6) + " " + Formatter.lpad(Formatter.formatAmount(valid ? payment.getSubTotal() : -payment.getSubTotal()),  ' ', 8) + (payment.getSubTotal() == 0 || !responsible ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getGratuity() : -payment.getGratuity()), ' ', 8) + (payment.getGratuity() == 0 || !gt ? " " : star) + Formatter.lpad(Formatter.formatAmount(valid ? payment.getTip() : -payment.getTip()), ' ', 8) + (payment.getTip() == 0 || !gt ? " " : star)); 
        }                                        
    }
    protected String getPaymentTenderedChangeAndSurchargeDetail(Payment payment, boolean tendered, boolean surcharge, int spaces, int charsPerLine) {
        // Formats the extra line under a payment. Tendered is change plus the payment total;
        // example: total 1850 with change 150 shows 2000. tendered selects the tendered and change
        // columns, surcharge selects the surcharge column, and with neither flag the method
        // returns null.
        String ret;
        
        // Unlike addPaymentDetail, responsibility here does not require a domestic cash payment.
        boolean responsible = paymentsSubTotalContains(payment) && isResponsibleForSubTotal(payment);
        // the change marker is only shown for payments that gave change and are responsible for the subtotal
        boolean removeTrailingB = payment.getChange() == 0l || !responsible;
        String a = "*";
        String a1 = a + "   ";
        String a2 = a + " ";
        
        String currencyCode = payment.getForeignCurrencyCode();
        if (currencyCode == null) {
            // Narrow domestic with surcharge: (charsPerLine - 19) + 8 + 1 + 8 + 2 characters,
            // exactly charsPerLine. Without surcharge the text is 12 + 10 + 4 characters,
            // right-aligned.
            if (charsPerLine < 56) {
                if (tendered) {
                    ret = surcharge
                        ? Formatter.lpad(Formatter.lpad(Formatter.formatAmount(payment.getChange() + payment.getTotal()), ' ', charsPerLine - 19) +
                            Formatter.lpad(Formatter.formatAmount(payment.getChange()), ' ', 8) +
                            (removeTrailingB ? " " : a) + 
                            Formatter.lpad(Formatter.formatAmount(payment.getSurcharge()), ' ', 8) + "  ", ' ', charsPerLine)
                        : Formatter.lpad(Formatter.lpad(Formatter.formatAmount(payment.getChange() + payment.getTotal()), ' ', 12) +
                            Formatter.lpad(Formatter.formatAmount(payment.getChange()), ' ', 10) +
                            (removeTrailingB ? "    " : a1), ' ', charsPerLine);
                } else if (surcharge) {
                    // Surcharge alone: 12 characters of amount plus 15 spaces, right-aligned to
                    // charsPerLine.
                    ret = Formatter.lpad(Formatter.lpad(Formatter.formatAmount(payment.getSurcharge()), ' ', 12) + "               ", ' ', charsPerLine);
                } else {
                    ret = null;
                }                
            } else {
                // Wide domestic uses fixed 12 and 10 character amount columns, padded left to
                // charsPerLine.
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
            // Foreign lines lead with the currency code and show the foreign tendered amount,
            // followed by a star when the payment is responsible. Narrow with surcharge:
            // (charsPerLine - 27) + 8 + 1 + 8 + 1 + 8 + 1 equals charsPerLine.
            if (charsPerLine < 56) {
                if (tendered) {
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
                    ret = Formatter.lpad(Formatter.lpad(payment.getForeignCurrencyCode(), ' ', charsPerLine - 27) + Formatter.lpad(Formatter.formatAmount(payment.getSurcharge()), ' ', 12) + "               ", ' ', charsPerLine);
                } else {
                    ret = null;
                }                
            } else {
                // Wide foreign lines put the currency code left-aligned in 10 characters.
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
     * Prints the user cash-out report on the configured printer. reset is passed to getReport as
     * showSales, charsPerLine as the full width and spaces as the narrow width.
     */
    public void print(OrderManager orderManager, boolean reset, Status status, int charsPerLine, int spaces) {
        print(orderManager, reset, Configuration.getPrinterConnectionType(), Configuration.getPrinterUrl(), status, charsPerLine, spaces);
    }
    
    public void print(OrderManager orderManager, boolean reset, String type, String url, Status status, int charsPerLine, int spaces) {
        // Builds the report first and connects only when it has lines. An exception while
        // connecting or printing is logged and recorded on status with the PRINT_REPORT_ERROR
        // message and the exception. The connection is closed in every case, and a failure to
        // close is only logged.
        ResourceBundle b = Selnoto.getResourceBundle();
        PrinterConnection printerConnection = new PrinterConnection();       
        ArrayList<String> report = getReport(orderManager, reset, charsPerLine, spaces);
        if (report.size() > 0) {
            try {
                printerConnection.connect(type, url, status);
                com.selnoto.device.Printer printer = printerConnection.getPrinter();
                // Monospace is set because the report aligns its columns by counting characters.
                printer.setMonospace(true);
                // Receipt.print gets the configured printer line width and trailing blank lines,
                // separate from the widths used to build the report.
                Receipt.print(printer, printerConnection.getOutputStream(), ((Store)store), report, 
                        Configuration.getReceiptPrinterCharsPerLine(),
                        Configuration.getReceiptPrinterTrailingBlankLines());
            } catch (Exception e) {
                Log.e(e);
                status.setError(true);
                status.setMessage(b.getString("PRINT_REPORT_ERROR"));
                status.setException(e);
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
     * Same flow as print, for the cash drawer report. reset is passed as the detail flag, and on
     * failure status gets the error flag and message.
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
     * Sends the recover-shortage report. An empty list, produced when nothing was recovered,
     * prints nothing and leaves status untouched.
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
        // Breakdown in the record's base currency.
        return getCashBreakDownString(currencyCode, cashIn, charsPerLine, spaces);
    }
    
    public ArrayList<String> getCashOutBreakDownString(String currencyCode, int charsPerLine, int spaces) {
        // Cash-out breakdown for the given currency.
        return getCashBreakDownString(currencyCode, false, charsPerLine, spaces);
    }
    
    public ArrayList<String> getCashBreakDownString(String currencyCode, boolean cashIn, int charsPerLine, int spaces) {
        // Formats a denomination breakdown. Cash in is always produced; cash out only after at
        // least one count (cashOutCount above 0), otherwise the list stays empty. Each
        // denomination line shows count, amount and product, and tot sums the products.
        String line;
        long tot = 0, calculatedTotal;
        TreeMap<Long, Integer> breakDown;
        ArrayList<String> report = new ArrayList<>();
        if (cashIn || cashOutCount > 0) {
            ResourceBundle b = Selnoto.getResourceBundle();
            
            // cashOutBreakDown holds one denomination map per currency code. A missing map leaves
            // only the title and the totals.
            breakDown = cashIn ? cashInBreakDown : cashOutBreakDown.get(currencyCode);
            
            report.add((cashIn ? b.getString("CASH_IN") : b.getString("CASH_OUT")).toUpperCase() + " BREAK DOWN:");
            report.add("");
            if (breakDown != null) {
                for(Long amount : breakDown.keySet()) {
                    int count = breakDown.get(amount);
                    tot += amount * count;
                    // Example: amount 2000 with count 4 adds 8000 to tot. The line shows the count
                    // padded to 5, 'x', the amount in 10 characters, ' = ', and 8000 right-aligned
                    // to charsPerLine.
                    line = Formatter.rpad(count + "", ' ', 5) + "x";
                    line += Formatter.lpad(Formatter.formatAmount(amount), ' ', 10) + " = ";
                    line += Formatter.lpad(Formatter.formatAmount(amount * count), ' ', charsPerLine - line.length());
                    report.add(line);
                }
                report.add("");
            }
            if (cashIn) {
                // Cash in ends with its counted total only; there is nothing to compare it with.
                com.selnoto.Reports.addLine(report, "Total:", tot, 0, 35, charsPerLine, spaces);
            } else {
                // this.currencyCode is the base currency field, shadowed here by the parameter.
                // The base currency uses the no-argument calculated amount.
                if (this.currencyCode.equals(currencyCode)) {
                    calculatedTotal = getCalculatedCashOutAmount();
                } else {
                    calculatedTotal = getCalculatedCashOutAmount(currencyCode);                    
                }
                
                // Positive means the count fell short of the calculated amount; negative means an
                // overage. Equal amounts print only the counted total. Example: calculated 10000
                // and counted 9500 give Shortage 500, and counted 10200 gives Overage 200.
                long recoverShortage = calculatedTotal - tot;
                // The counted total line also shows how many counts were taken.
                com.selnoto.Reports.addLine(report, "Total (Counts: " + cashOutCount + "):", tot, 0, 35, charsPerLine, spaces);                                
                if (recoverShortage != 0) {
                    com.selnoto.Reports.addLine(report, "Calculated Total:", calculatedTotal, 0, 35, charsPerLine, spaces);                                
                    com.selnoto.Reports.addTotalLine(report, 35, charsPerLine, spaces);
                    com.selnoto.Reports.addLine(report, recoverShortage > 0 ? "Shortage:" : "Overage:", Math.abs(recoverShortage), 0, 35, charsPerLine, spaces);                                                
                    // A recovered shortage is shown only for shortages, and only when a
                    // recovered-shortage breakdown exists. The final Total line then repeats the
                    // calculated total.
                    if (recoverShortage > 0) {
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
    
    private Date tempPreCashOut(OrderManager om , CashDrawer cd) throws Exception {
        // Pre cash out for other members of the same tip pool. The true flag stops that call from
        // pre-cashing-out the pool members again, so the calls do not recurse. preCashOut reverts
        // these snapshots at its end.
        return preCashOut(om, cd, 0, true);
    }
    
    public Date preCashOut(OrderManager om , CashDrawer cd) throws Exception {
        // Pre cash out with no tip pool cash tip total.
        return preCashOut(om, cd, 0, false);
    }
    
    public Date preCashOut(OrderManager om , CashDrawer cd, long amount) throws Exception {
        // Pre cash out that passes amount as the tip pool cash tip total.
        return preCashOut(om, cd, amount, false);
    }

    /**
     * Calculates and sets up the values for the pre cash out.
     */
    public Date preCashOut(OrderManager orderManager, CashDrawer cashDrawer, long tipPoolCashTipTotal, boolean tipPoolJustCashedOut) throws Exception {
        // Only the first call does any work; later calls return the same date until undoPreCashOut
        // or a cash out clears it. With no pending snapshot, a record already cashed out throws.
        // The steps are: release, stamp the date, collect this record's payments and petty cash,
        // compute totals, apply selection creator and tip pool totals, and fold differences from
        // the user's other cash outs into the adjustment totals.
        if (preCashOutDate == null) {
            if (cashOutDate != null) {
                throw new Exception("preCashOut was called after calling cashOut");
            }
            // release is the base class step; undoPreCashOut calls the same method.
            release();
            preCashOutDate = new Date();
            // The new-payment and unadjusted-tip caches are recomputed by the scan below.
            newPaymentsExist = false;
            hasUnadjustedTips = false;
            unadjustedTipsCount = 0;

            if (cashDrawer != null) {
                Log.p("********************* PRE CASH OUT **********************");
            }

            // Stored first so the totals calculated below can use it.
            setTipPoolCashTipTotal(tipPoolCashTipTotal);

            // keep track of new payments
            Enumeration orders = orderManager.getOrders();
            while (orders.hasMoreElements()) {
                CustomerOrder order = (CustomerOrder) orders.nextElement();
                // Each order is read under its read lock, and the order is fetched again by id
                // inside the lock, so the payments come from the instance the manager returns
                // while the lock is held.
                orderManager.getOrderSafe().lockReadLock(order.getRemoteId());
                try {
                    order = (CustomerOrder) orderManager.getOrder(order.getRemoteId());
                    // Future orders are left out of both subtotal and gratuity collection.
                    if (!order.isFutureOrder()) {
                        for (com.selnoto.Payment payment : order.getPayments()) {
                            // Non-void credit authorizations are skipped; a voided one still
                            // passes this check.
                            if ((payment.getType() == Payment.PAYMENT_CREDIT_AUTH_ONLY) && (!payment.isVoid())) {
                               continue;
                            }
                            // Subtotals belong to the drawer that took the payment. Without a
                            // drawer, only payments with no drawer are collected; with a drawer,
                            // only payments of an equal drawer. Payments already cashed out in the
                            // store are skipped, and addPaymentSubTotal's result decides whether a
                            // new payment sets the flag.
                            if (((cashDrawer == null) && (payment.getCashDrawer() == null)) || (cashDrawer != null) && (payment.getCashDrawer() != null) && (payment.getCashDrawer().equals(cashDrawer))) {
                                if (!store.isCashedOutSubTotal(payment.getRemoteId())) {
                                    if (addPaymentSubTotal(payment)) {
                                        if (payment.isNew()) {
                                            newPaymentsExist = true;
                                        }
                                    }
                                }
                            }
                            // Gratuity and tip are collected only by user cash outs (no drawer),
                            // from any payment not yet cashed out for gratuity and tip. Refunds do
                            // not count as unadjusted tips.
                            if (cashDrawer == null) {
                                if (!store.isCashedOutGratuityAndTip(payment.getRemoteId())) {
                                    if (addPaymentGratuityAndTip(payment)) {
                                        if (payment.isNew()) {
                                            newPaymentsExist = true;
                                        }
                                        if (order.getType() != CustomerOrder.TYPE_REFUND) {
                                            if (!payment.isTipAdjusted(store)) {
                                                hasUnadjustedTips = true;
                                                unadjustedTipsCount++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // The lock is released in finally, so an exception while reading payments
                    // cannot leave the order locked.
                    orderManager.getOrderSafe().unlockReadLock(order.getRemoteId());
                }
            }


            // A drawer also picks up its petty cash entries that the store has not yet cashed out.
            if (cashDrawer != null) {
                for (CashInOutPettyCash pettyCash: cashDrawer.getPettyCash()) {
                    if (!store.isCashedOutPettyCash(pettyCash)) {
                        add(pettyCash);
                    }
                }
            }

            com.selnoto.CashInOut.CalculatedCashInOutTotals calculatatedCashInOutTotals = calculateTotals(orderManager);
            com.selnoto.CashInOut.CashInOutTotals totals = calculatatedCashInOutTotals.cashInOutTotals;

            // For a drawer, the calculated cash-out amount also includes interim deposits, petty
            // cash and the cash-in amount, and the cash drawer report subtracts them again.
            // Example: payments 24000, deposits 5000, petty cash 1000 and cash in 20000 give
            // 50000.
            if (cashDrawer != null) {
                totals.setCalculatedCashOutAmount(totals.getCalculatedCashOutAmount()
                    + getInterimDepositTotal(currencyCode)
                    + getPettyCashTotal(currencyCode)
                    + cashInAmount);
            }

            setCashInOutTotals(totals);
            // Adjustment totals restart from an empty totals object; they are filled from the
            // user's other cash outs below.
            setCashInOutAdjustmentTotals(new com.selnoto.CashInOut.CashInOutTotals());

            setForeignCurrencyCashOutTotals(calculatatedCashInOutTotals.foreignCurrencyTotals);
            // Every foreign currency gets a totals entry, created when missing. Its calculated
            // amount includes that currency's interim deposits and petty cash, but no cash-in
            // amount.
            for (String currencyCode : getForeignCurrencyCodes()) {
                com.selnoto.CashInOut.ForeignCurrencyCashOutTotals foreignCurrencyCashOutTotals = getForeignCurrencyTotals(currencyCode);
                if (foreignCurrencyCashOutTotals == null) {
                    foreignCurrencyCashOutTotals = new com.selnoto.CashInOut.ForeignCurrencyCashOutTotals();
                    foreignCurrencyTotals.put(currencyCode, foreignCurrencyCashOutTotals);
                }
                foreignCurrencyCashOutTotals.setCalculatedCashOutAmount(getCalculatedCashOutAmount(currencyCode)
                        + getInterimDepositTotal(currencyCode)
                        + getPettyCashTotal(currencyCode));
            }

            // Foreign tender adjustments restart empty and are filled in the same loop as the
            // adjustment totals.
            setAdjustmentForeignCurrencyTendered(new TreeMap <String,Long>());


            // Selection creator totals apply only to user cash outs. A missing cash-in date is
            // taken from the user's latest cash-out date, when one exists.
            if (isGratuityAndTipBySelectionCreator() && (cashDrawer == null)) {

                if (cashInDate == null) {
                    Date cashInDate2 = store.getMaxUserCashOutDate(user);
                    if (cashInDate2 != null) {
                        setCashInDate(cashInDate2);
                    }
                }
                // The snapshot date is the end of the selection creator period.
                CalculatedCashInOutTotals calculatedCashInOutTotals2 = calculateSelectionCreatorTotals(orderManager, preCashOutDate);
                totals = calculatedCashInOutTotals2.cashInOutTotals;
                setCashInOutSelectionCreatorTotals(totals);
                setCashInOutSelectionCreatorAdjustmentTotals(new com.selnoto.CashInOut.CashInOutTotals());
            }

            Vector<com.selnoto.CashInOut> otherTipPoolCashInOuts = null;
            // Tip pool members that are currently cashed in are pre-cashed-out temporarily before
            // the pool totals are calculated. This record is excluded, and the step is skipped
            // when tipPoolJustCashedOut is set. The members are reverted after the adjustment
            // step.
            if ((tipPoolRemoteId != null) && (tipPoolRemoteId.length() > 0)) {
                if (!tipPoolJustCashedOut) {
                    otherTipPoolCashInOuts = store.getCashedInTipPoolCashInOut(tipPoolRemoteId);
                    if (otherTipPoolCashInOuts.size() > 0) {
                        Enumeration<com.selnoto.CashInOut> otherTipPoolCashInOutElements = otherTipPoolCashInOuts.elements();
                        while (otherTipPoolCashInOutElements.hasMoreElements()) {
                            CashInOut otherTipPoolCashInOut = (CashInOut) otherTipPoolCashInOutElements.nextElement();
                            if (otherTipPoolCashInOut != this) {
                                otherTipPoolCashInOut.tempPreCashOut(orderManager, cashDrawer);
                            }
                        }
                    }
                }
                // The pool totals go through resetSubTotalsAndSurcharges, while both stored totals
                // go through resetTipAndGratuity; each stored total is then set to its sum with
                // the pool totals.
                totals = calculateTipPoolTotals(orderManager, preCashOutDate).cashInOutTotals;
                com.selnoto.CashInOut.CashInOutTotals.resetTipAndGratuity(this.totals);
                com.selnoto.CashInOut.CashInOutTotals.resetTipAndGratuity(selectionCreatorTotals);
                com.selnoto.CashInOut.CashInOutTotals.resetSubTotalsAndSurcharges(totals);
                setCashInOutTotals(this.totals.plus(totals));
                setCashInOutSelectionCreatorTotals(this.selectionCreatorTotals.plus(totals));
            }


            // For a user cash out, every other drawer-less cash in/out of the same user is
            // recalculated now. For each field, the recalculated value minus what that record
            // stored (totals plus its own adjustments) is added to this record's adjustment
            // totals.
            if (cashDrawer == null) {
                Vector<com.selnoto.CashInOut> cashInOuts = store.getCashInOut(user);
                Enumeration<com.selnoto.CashInOut> cashInOutsElements = cashInOuts.elements();
                while (cashInOutsElements.hasMoreElements()) {
                    CashInOut cashInOut = (CashInOut) cashInOutsElements.nextElement();
                    if ((cashInOut != this) && (cashInOut.getCashDrawer() == null)) {
                        CalculatedCashInOutTotals calculcatedTotals = cashInOut.calculateTotals(orderManager);
                        totals = calculcatedTotals.cashInOutTotals;

                        // A record in a tip pool is recalculated the same way preCashOut combines
                        // pool totals, ending at that record's cash-out date.
                        if ((cashInOut.getTipPoolRemoteId() != null) && (cashInOut.getTipPoolRemoteId().length() > 0)) {
                            com.selnoto.CashInOut.CashInOutTotals otherTipPoolTotals = cashInOut.calculateTipPoolTotals(orderManager, cashInOut.getCashOutDate()).cashInOutTotals;
                            com.selnoto.CashInOut.CashInOutTotals.resetTipAndGratuity(totals);
                            com.selnoto.CashInOut.CashInOutTotals.resetSubTotalsAndSurcharges(otherTipPoolTotals);
                            totals = totals.plus(otherTipPoolTotals);
                        }


                        // Example: stored cash subtotal 4000 with adjustment 100, recalculated as
                        // 4300, adds 200 to this record's adjustment. The same rule is applied
                        // field by field through delivery charges.
                        adjustmentTotals.setCashSubTotal(adjustmentTotals.getCashSubTotal() + totals.getCashSubTotal() - (cashInOut.totals.getCashSubTotal() + cashInOut.adjustmentTotals.getCashSubTotal()));

                        adjustmentTotals.setCashGratuity(adjustmentTotals.getCashGratuity() + totals.getCashGratuity() - (cashInOut.totals.getCashGratuity() + cashInOut.adjustmentTotals.getCashGratuity()));
                        adjustmentTotals.setCashGratuityInCashDrawer(adjustmentTotals.getCashGratuityInCashDrawer() + totals.getCashGratuityInCashDrawer() - (cashInOut.totals.getCashGratuityInCashDrawer() + cashInOut.adjustmentTotals.getCashGratuityInCashDrawer()));
                        adjustmentTotals.setCashTip(adjustmentTotals.getCashTip() + totals.getCashTip() - (cashInOut.totals.getCashTip() + cashInOut.adjustmentTotals.getCashTip()));
                        adjustmentTotals.setCashTipInCashDrawer(adjustmentTotals.getCashTipInCashDrawer() + totals.getCashTipInCashDrawer() - (cashInOut.totals.getCashTipInCashDrawer() + cashInOut.adjustmentTotals.getCashTipInCashDrawer()));
                        adjustmentTotals.setNonCashSubTotal(adjustmentTotals.getNonCashSubTotal() + totals.getNonCashSubTotal() - (cashInOut.totals.getNonCashSubTotal() + cashInOut.adjustmentTotals.getNonCashSubTotal()));
                        adjustmentTotals.setNonCashSurcharge(adjustmentTotals.getNonCashSurcharge() + totals.getNonCashSurcharge() - (cashInOut.totals.getNonCashSurcharge() + cashInOut.adjustmentTotals.getNonCashSurcharge()));
                        adjustmentTotals.setNonCashGratuity(adjustmentTotals.getNonCashGratuity() + totals.getNonCashGratuity() - (cashInOut.totals.getNonCashGratuity() + cashInOut.adjustmentTotals.getNonCashGratuity()));
                        adjustmentTotals.setNonCashTip(adjustmentTotals.getNonCashTip() + totals.getNonCashTip() - (cashInOut.totals.getNonCashTip() + cashInOut.adjustmentTotals.getNonCashTip()));
                        adjustmentTotals.setNonCashDiscountAmount(adjustmentTotals.getNonCashDiscountAmount() + totals.getNonCashDiscountAmount() - (cashInOut.totals.getNonCashDiscountAmount() + cashInOut.adjustmentTotals.getNonCashDiscountAmount()));
                        adjustmentTotals.setCreditSubTotal(adjustmentTotals.getCreditSubTotal() + totals.getCreditSubTotal() - (cashInOut.totals.getCreditSubTotal() + cashInOut.adjustmentTotals.getCreditSubTotal()));
                        adjustmentTotals.setCreditSurcharge(adjustmentTotals.getCreditSurcharge() + totals.getCreditSurcharge() - (cashInOut.totals.getCreditSurcharge() + cashInOut.adjustmentTotals.getCreditSurcharge()));
                        adjustmentTotals.setCreditGratuity(adjustmentTotals.getCreditGratuity() + totals.getCreditGratuity() - (cashInOut.totals.getCreditGratuity() + cashInOut.adjustmentTotals.getCreditGratuity()));
                        adjustmentTotals.setCreditTip(adjustmentTotals.getCreditTip() + totals.getCreditTip() - (cashInOut.totals.getCreditTip() + cashInOut.adjustmentTotals.getCreditTip()));
                        adjustmentTotals.setCreditDiscountAmount(adjustmentTotals.getCreditDiscountAmount() + totals.getCreditDiscountAmount() - (cashInOut.totals.getCreditDiscountAmount() + cashInOut.adjustmentTotals.getCreditDiscountAmount()));
                        adjustmentTotals.setExtCreditSubTotal(adjustmentTotals.getExtCreditSubTotal() + totals.getExtCreditSubTotal() - (cashInOut.totals.getExtCreditSubTotal() + cashInOut.adjustmentTotals.getExtCreditSubTotal()));
                        adjustmentTotals.setExtCreditSurcharge(adjustmentTotals.getExtCreditSurcharge() + totals.getExtCreditSurcharge() - (cashInOut.totals.getExtCreditSurcharge() + cashInOut.adjustmentTotals.getExtCreditSurcharge()));
                        adjustmentTotals.setExtCreditGratuity(adjustmentTotals.getExtCreditGratuity() + totals.getExtCreditGratuity() - (cashInOut.totals.getExtCreditGratuity() + cashInOut.adjustmentTotals.getExtCreditGratuity()));
                        adjustmentTotals.setExtCreditTip(adjustmentTotals.getExtCreditTip() + totals.getExtCreditTip() - (cashInOut.totals.getExtCreditTip() + cashInOut.adjustmentTotals.getExtCreditTip()));
                        adjustmentTotals.setExtCreditDiscountAmount(adjustmentTotals.getExtCreditDiscountAmount() + totals.getExtCreditDiscountAmount() - (cashInOut.totals.getExtCreditDiscountAmount() + cashInOut.adjustmentTotals.getExtCreditDiscountAmount()));
                        adjustmentTotals.setDebitSubTotal(adjustmentTotals.getDebitSubTotal() + totals.getDebitSubTotal() - (cashInOut.totals.getDebitSubTotal() + cashInOut.adjustmentTotals.getDebitSubTotal()));
                        adjustmentTotals.setDebitGratuity(adjustmentTotals.getDebitGratuity() + totals.getDebitGratuity() - (cashInOut.totals.getDebitGratuity() + cashInOut.adjustmentTotals.getDebitGratuity()));
                        adjustmentTotals.setDebitTip(adjustmentTotals.getDebitTip() + totals.getDebitTip() - (cashInOut.totals.getDebitTip() + cashInOut.adjustmentTotals.getDebitTip()));
                        adjustmentTotals.setDebitDiscountAmount(adjustmentTotals.getDebitDiscountAmount() + totals.getDebitDiscountAmount() - (cashInOut.totals.getDebitDiscountAmount() + cashInOut.adjustmentTotals.getDebitDiscountAmount()));
                        adjustmentTotals.setExtDebitSubTotal(adjustmentTotals.getExtDebitSubTotal() + totals.getExtDebitSubTotal() - (cashInOut.totals.getExtDebitSubTotal() + cashInOut.adjustmentTotals.getExtDebitSubTotal()));
                        adjustmentTotals.setExtDebitGratuity(adjustmentTotals.getExtDebitGratuity() + totals.getExtDebitGratuity() - (cashInOut.totals.getExtDebitGratuity() + cashInOut.adjustmentTotals.getExtDebitGratuity()));
                        adjustmentTotals.setExtDebitTip(adjustmentTotals.getExtDebitTip() + totals.getExtDebitTip() - (cashInOut.totals.getExtDebitTip() + cashInOut.adjustmentTotals.getExtDebitTip()));
                        adjustmentTotals.setExtDebitDiscountAmount(adjustmentTotals.getExtDebitDiscountAmount() + totals.getExtDebitDiscountAmount() - (cashInOut.totals.getExtDebitDiscountAmount() + cashInOut.adjustmentTotals.getExtDebitDiscountAmount()));
                        adjustmentTotals.setCouponSubTotal(adjustmentTotals.getCouponSubTotal() + totals.getCouponSubTotal() - (cashInOut.totals.getCouponSubTotal() + cashInOut.adjustmentTotals.getCouponSubTotal()));
                        adjustmentTotals.setCouponGratuity(adjustmentTotals.getCouponGratuity() + totals.getCouponGratuity() - (cashInOut.totals.getCouponGratuity() + cashInOut.adjustmentTotals.getCouponGratuity()));
                        adjustmentTotals.setCouponTip(adjustmentTotals.getCouponTip() + totals.getCouponTip() - (cashInOut.totals.getCouponTip() + cashInOut.adjustmentTotals.getCouponTip()));
                        adjustmentTotals.setCheckSubTotal(adjustmentTotals.getCheckSubTotal() + totals.getCheckSubTotal() - (cashInOut.totals.getCheckSubTotal() + cashInOut.adjustmentTotals.getCheckSubTotal()));
                        adjustmentTotals.setCheckGratuity(adjustmentTotals.getCheckGratuity() + totals.getCheckGratuity() - (cashInOut.totals.getCheckGratuity() + cashInOut.adjustmentTotals.getCheckGratuity()));
                        adjustmentTotals.setCheckTip(adjustmentTotals.getCheckTip() + totals.getCheckTip() - (cashInOut.totals.getCheckTip() + cashInOut.adjustmentTotals.getCheckTip()));
                        adjustmentTotals.setGiftSubTotal(adjustmentTotals.getGiftSubTotal() + totals.getGiftSubTotal() - (cashInOut.totals.getGiftSubTotal() + cashInOut.adjustmentTotals.getGiftSubTotal()));
                        adjustmentTotals.setGiftGratuity(adjustmentTotals.getGiftGratuity() + totals.getGiftGratuity() - (cashInOut.totals.getGiftGratuity() + cashInOut.adjustmentTotals.getGiftGratuity()));
                        adjustmentTotals.setGiftTip(adjustmentTotals.getGiftTip() + totals.getGiftTip() - (cashInOut.totals.getGiftTip() + cashInOut.adjustmentTotals.getGiftTip()));
                        adjustmentTotals.setExtGiftSubTotal(adjustmentTotals.getExtGiftSubTotal() + totals.getExtGiftSubTotal() - (cashInOut.totals.getExtGiftSubTotal() + cashInOut.adjustmentTotals.getExtGiftSubTotal()));
                        adjustmentTotals.setExtGiftGratuity(adjustmentTotals.getExtGiftGratuity() + totals.getExtGiftGratuity() - (cashInOut.totals.getExtGiftGratuity() + cashInOut.adjustmentTotals.getExtGiftGratuity()));
                        adjustmentTotals.setExtGiftTip(adjustmentTotals.getExtGiftTip() + totals.getExtGiftTip() - (cashInOut.totals.getExtGiftTip() + cashInOut.adjustmentTotals.getExtGiftTip()));
                        adjustmentTotals.setBillSubTotal(adjustmentTotals.getBillSubTotal() + totals.getBillSubTotal() - (cashInOut.totals.getBillSubTotal() + cashInOut.adjustmentTotals.getBillSubTotal()));
                        adjustmentTotals.setBillGratuity(adjustmentTotals.getBillGratuity() + totals.getBillGratuity() - (cashInOut.totals.getBillGratuity() + cashInOut.adjustmentTotals.getBillGratuity()));
                        adjustmentTotals.setBillTip(adjustmentTotals.getBillTip() + totals.getBillTip() - (cashInOut.totals.getBillTip() + cashInOut.adjustmentTotals.getBillTip()));
                        adjustmentTotals.setRoomChargeSubTotal(adjustmentTotals.getRoomChargeSubTotal() + totals.getRoomChargeSubTotal() - (cashInOut.totals.getRoomChargeSubTotal() + cashInOut.adjustmentTotals.getRoomChargeSubTotal()));
                        adjustmentTotals.setRoomChargeGratuity(adjustmentTotals.getRoomChargeGratuity() + totals.getRoomChargeGratuity() - (cashInOut.totals.getRoomChargeGratuity() + cashInOut.adjustmentTotals.getRoomChargeGratuity()));
                        adjustmentTotals.setRoomChargeTip(adjustmentTotals.getRoomChargeTip() + totals.getRoomChargeTip() - (cashInOut.totals.getRoomChargeTip() + cashInOut.adjustmentTotals.getRoomChargeTip()));
                        adjustmentTotals.setOnlineCreditSubTotal(adjustmentTotals.getOnlineCreditSubTotal() + totals.getOnlineCreditSubTotal() - (cashInOut.totals.getOnlineCreditSubTotal() + cashInOut.adjustmentTotals.getOnlineCreditSubTotal()));
                        adjustmentTotals.setOnlineCreditSurcharge(adjustmentTotals.getOnlineCreditSurcharge() + totals.getOnlineCreditSurcharge() - (cashInOut.totals.getOnlineCreditSurcharge() + cashInOut.adjustmentTotals.getOnlineCreditSurcharge()));
                        adjustmentTotals.setOnlineCreditGratuity(adjustmentTotals.getOnlineCreditGratuity() + totals.getOnlineCreditGratuity() - (cashInOut.totals.getOnlineCreditGratuity() + cashInOut.adjustmentTotals.getOnlineCreditGratuity()));
                        adjustmentTotals.setOnlineCreditTip(adjustmentTotals.getOnlineCreditTip() + totals.getOnlineCreditTip() - (cashInOut.totals.getOnlineCreditTip() + cashInOut.adjustmentTotals.getOnlineCreditTip()));
                        adjustmentTotals.setOnlineCreditDiscountAmount(adjustmentTotals.getOnlineCreditDiscountAmount() + totals.getOnlineCreditDiscountAmount() - (cashInOut.totals.getOnlineCreditDiscountAmount() + cashInOut.adjustmentTotals.getOnlineCreditDiscountAmount()));
                        adjustmentTotals.setPlayCardSubTotal(adjustmentTotals.getPlayCardSubTotal() + totals.getPlayCardSubTotal() - (cashInOut.totals.getPlayCardSubTotal() + cashInOut.adjustmentTotals.getPlayCardSubTotal()));
                        adjustmentTotals.setPlayCardGratuity(adjustmentTotals.getPlayCardGratuity() + totals.getPlayCardGratuity() - (cashInOut.totals.getPlayCardGratuity() + cashInOut.adjustmentTotals.getPlayCardGratuity()));
                        adjustmentTotals.setPlayCardTip(adjustmentTotals.getPlayCardTip() + totals.getPlayCardTip() - (cashInOut.totals.getPlayCardTip() + cashInOut.adjustmentTotals.getPlayCardTip()));
                        adjustmentTotals.setNosherSubTotal(adjustmentTotals.getNosherSubTotal() + totals.getNosherSubTotal() - (cashInOut.totals.getNosherSubTotal() + cashInOut.adjustmentTotals.getNosherSubTotal()));
                        adjustmentTotals.setNosherGratuity(adjustmentTotals.getNosherGratuity() + totals.getNosherGratuity() - (cashInOut.totals.getNosherGratuity() + cashInOut.adjustmentTotals.getNosherGratuity()));
                        adjustmentTotals.setNosherTip(adjustmentTotals.getNosherTip() + totals.getNosherTip() - (cashInOut.totals.getNosherTip() + cashInOut.adjustmentTotals.getNosherTip()));
                        adjustmentTotals.setOtherSubTotal(adjustmentTotals.getOtherSubTotal() + totals.getOtherSubTotal() - (cashInOut.totals.getOtherSubTotal() + cashInOut.adjustmentTotals.getOtherSubTotal()));
                        adjustmentTotals.setOtherGratuity(adjustmentTotals.getOtherGratuity() + totals.getOtherGratuity() - (cashInOut.totals.getOtherGratuity() + cashInOut.adjustmentTotals.getOtherGratuity()));
                        adjustmentTotals.setOtherTip(adjustmentTotals.getOtherTip() + totals.getOtherTip() - (cashInOut.totals.getOtherTip() + cashInOut.adjustmentTotals.getOtherTip()));
                        adjustmentTotals.setGratuityTaxAmount(adjustmentTotals.getGratuityTaxAmount() + totals.getGratuityTaxAmount() - (cashInOut.totals.getGratuityTaxAmount() + cashInOut.adjustmentTotals.getGratuityTaxAmount()));
                        adjustmentTotals.setDeliveryCharges(adjustmentTotals.getDeliveryCharges() + totals.getDeliveryCharges() - (cashInOut.totals.getDeliveryCharges() + cashInOut.adjustmentTotals.getDeliveryCharges()));

                        // Foreign tender adjustments follow the same rule per currency, but start
                        // from this record's current adjustment for that currency.
                        for (String currencyCode: cashInOut.getForeignCurrencyCodes()) {
                            com.selnoto.CashInOut.ForeignCurrencyCashOutTotals foreignCurrencyTotalsOther = cashInOut.foreignCurrencyTotals.get(currencyCode);
                            Long foreignCurrencyTenderedOther = cashInOut.adjustmentForeignCurrencyTendered.get(currencyCode);
                            Long foreignCurrencyTendered = adjustmentForeignCurrencyTendered.get(currencyCode);
                            com.selnoto.CashInOut.ForeignCurrencyCashOutTotals foreignCurrencyTotals = calculcatedTotals.foreignCurrencyTotals.get(currencyCode);
                            if (foreignCurrencyTotals == null) {
                                foreignCurrencyTotals = new com.selnoto.CashInOut.ForeignCurrencyCashOutTotals();
                            }
                            // Example: current adjustment 0, recalculated tendered 700, and stored
                            // 500 plus adjustment 50 give 0 + 700 - 550 = 150.
                            Long foreignCurrencyTenderAdjustment = new Long(
                                    (foreignCurrencyTendered == null ? 0 : foreignCurrencyTendered) +
                                    (foreignCurrencyTotals == null ? 0 : foreignCurrencyTotals.getCashTendered()) -
                                    ((foreignCurrencyTotalsOther == null ? 0 : foreignCurrencyTotalsOther.getCashTendered()) + (foreignCurrencyTenderedOther == null ? 0 : foreignCurrencyTenderedOther))
                            );
                            // Only nonzero adjustments are stored, so the map holds no entries for
                            // unchanged currencies.
                            if (foreignCurrencyTenderAdjustment != 0) {
                                adjustmentForeignCurrencyTendered.put(currencyCode, foreignCurrencyTenderAdjustment);
                            }
                        }

                        // Selection creator adjustments use the same rule, applied only to other
                        // records that are user cash outs, with their selection creator totals up
                        // to their own cash-out date.
                        if (isGratuityAndTipBySelectionCreator() && cashInOut.isUserCashOut()) {

                            CalculatedCashInOutTotals calculatedCashInOutTotals2 = cashInOut.calculateSelectionCreatorTotals(orderManager, cashInOut.getCashOutDate());
                            totals = calculatedCashInOutTotals2.cashInOutTotals;

                            if ((cashInOut.getTipPoolRemoteId() != null) && (cashInOut.getTipPoolRemoteId().length() > 0)) {
                                com.selnoto.CashInOut.CashInOutTotals otherTipPoolTotals = cashInOut.calculateTipPoolTotals(orderManager, cashInOut.getCashOutDate()).cashInOutTotals;
                                com.selnoto.CashInOut.CashInOutTotals.resetTipAndGratuity(totals);
                                com.selnoto.CashInOut.CashInOutTotals.resetSubTotalsAndSurcharges(otherTipPoolTotals);
                                totals = totals.plus(otherTipPoolTotals);
                            }

                            // Same per-field difference rule as the regular adjustments, using the
                            // other record's selection creator totals and adjustments.
                            selectionCreatorAdjustmentTotals.setCashSubTotal(selectionCreatorAdjustmentTotals.getCashSubTotal() + totals.getCashSubTotal() - (cashInOut.selectionCreatorTotals.getCashSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getCashSubTotal()));
                            selectionCreatorAdjustmentTotals.setCashGratuity(selectionCreatorAdjustmentTotals.getCashGratuity() + totals.getCashGratuity() - (cashInOut.selectionCreatorTotals.getCashGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getCashGratuity()));
                            selectionCreatorAdjustmentTotals.setCashGratuityInCashDrawer(selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer() + totals.getCashGratuityInCashDrawer() - (cashInOut.selectionCreatorTotals.getCashGratuityInCashDrawer() + cashInOut.selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer()));
                            selectionCreatorAdjustmentTotals.setCashTip(selectionCreatorAdjustmentTotals.getCashTip() + totals.getCashTip() - (cashInOut.selectionCreatorTotals.getCashTip() + cashInOut.selectionCreatorAdjustmentTotals.getCashTip()));
                            selectionCreatorAdjustmentTotals.setCashTipInCashDrawer(selectionCreatorAdjustmentTotals.getCashTipInCashDrawer() + totals.getCashTipInCashDrawer() - (cashInOut.selectionCreatorTotals.getCashTipInCashDrawer() + cashInOut.selectionCreatorAdjustmentTotals.getCashTipInCashDrawer()));
                            selectionCreatorAdjustmentTotals.setNonCashSubTotal(selectionCreatorAdjustmentTotals.getNonCashSubTotal() + totals.getNonCashSubTotal() - (cashInOut.selectionCreatorTotals.getNonCashSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getNonCashSubTotal()));
                            selectionCreatorAdjustmentTotals.setNonCashSurcharge(selectionCreatorAdjustmentTotals.getNonCashSurcharge() + totals.getNonCashSurcharge() - (cashInOut.selectionCreatorTotals.getNonCashSurcharge() + cashInOut.selectionCreatorAdjustmentTotals.getNonCashSurcharge()));
                            selectionCreatorAdjustmentTotals.setNonCashGratuity(selectionCreatorAdjustmentTotals.getNonCashGratuity() + totals.getNonCashGratuity() - (cashInOut.selectionCreatorTotals.getNonCashGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getNonCashGratuity()));
                            selectionCreatorAdjustmentTotals.setNonCashTip(selectionCreatorAdjustmentTotals.getNonCashTip() + totals.getNonCashTip() - (cashInOut.selectionCreatorTotals.getNonCashTip() + cashInOut.selectionCreatorAdjustmentTotals.getNonCashTip()));
                            selectionCreatorAdjustmentTotals.setNonCashDiscountAmount(selectionCreatorAdjustmentTotals.getNonCashDiscountAmount() + totals.getNonCashDiscountAmount() - (cashInOut.selectionCreatorTotals.getNonCashDiscountAmount() + cashInOut.selectionCreatorAdjustmentTotals.getNonCashDiscountAmount()));
                            selectionCreatorAdjustmentTotals.setCreditSubTotal(selectionCreatorAdjustmentTotals.getCreditSubTotal() + totals.getCreditSubTotal() - (cashInOut.selectionCreatorTotals.getCreditSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getCreditSubTotal()));
                            selectionCreatorAdjustmentTotals.setCreditSurcharge(selectionCreatorAdjustmentTotals.getCreditSurcharge() + totals.getCreditSurcharge() - (cashInOut.selectionCreatorTotals.getCreditSurcharge() + cashInOut.selectionCreatorAdjustmentTotals.getCreditSurcharge()));
                            selectionCreatorAdjustmentTotals.setCreditGratuity(selectionCreatorAdjustmentTotals.getCreditGratuity() + totals.getCreditGratuity() - (cashInOut.selectionCreatorTotals.getCreditGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getCreditGratuity()));
                            selectionCreatorAdjustmentTotals.setCreditTip(selectionCreatorAdjustmentTotals.getCreditTip() + totals.getCreditTip() - (cashInOut.selectionCreatorTotals.getCreditTip() + cashInOut.selectionCreatorAdjustmentTotals.getCreditTip()));
                            selectionCreatorAdjustmentTotals.setCreditDiscountAmount(selectionCreatorAdjustmentTotals.getCreditDiscountAmount() + totals.getCreditDiscountAmount() - (cashInOut.selectionCreatorTotals.getCreditDiscountAmount() + cashInOut.selectionCreatorAdjustmentTotals.getCreditDiscountAmount()));
                            selectionCreatorAdjustmentTotals.setExtCreditSubTotal(selectionCreatorAdjustmentTotals.getExtCreditSubTotal() + totals.getExtCreditSubTotal() - (cashInOut.selectionCreatorTotals.getExtCreditSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getExtCreditSubTotal()));
                            selectionCreatorAdjustmentTotals.setExtCreditSurcharge(selectionCreatorAdjustmentTotals.getExtCreditSurcharge() + totals.getExtCreditSurcharge() - (cashInOut.selectionCreatorTotals.getExtCreditSurcharge() + cashInOut.selectionCreatorAdjustmentTotals.getExtCreditSurcharge()));
                            selectionCreatorAdjustmentTotals.setExtCreditGratuity(selectionCreatorAdjustmentTotals.getExtCreditGratuity() + totals.getExtCreditGratuity() - (cashInOut.selectionCreatorTotals.getExtCreditGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getExtCreditGratuity()));
                            selectionCreatorAdjustmentTotals.setExtCreditTip(selectionCreatorAdjustmentTotals.getExtCreditTip() + totals.getExtCreditTip() - (cashInOut.selectionCreatorTotals.getExtCreditTip() + cashInOut.selectionCreatorAdjustmentTotals.getExtCreditTip()));
                            selectionCreatorAdjustmentTotals.setExtCreditDiscountAmount(selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount() + totals.getExtCreditDiscountAmount() - (cashInOut.selectionCreatorTotals.getExtCreditDiscountAmount() + cashInOut.selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount()));
                            selectionCreatorAdjustmentTotals.setDebitSubTotal(selectionCreatorAdjustmentTotals.getDebitSubTotal() + totals.getDebitSubTotal() - (cashInOut.selectionCreatorTotals.getDebitSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getDebitSubTotal()));
                            selectionCreatorAdjustmentTotals.setDebitGratuity(selectionCreatorAdjustmentTotals.getDebitGratuity() + totals.getDebitGratuity() - (cashInOut.selectionCreatorTotals.getDebitGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getDebitGratuity()));
                            selectionCreatorAdjustmentTotals.setDebitTip(selectionCreatorAdjustmentTotals.getDebitTip() + totals.getDebitTip() - (cashInOut.selectionCreatorTotals.getDebitTip() + cashInOut.selectionCreatorAdjustmentTotals.getDebitTip()));
                            selectionCreatorAdjustmentTotals.setDebitDiscountAmount(selectionCreatorAdjustmentTotals.getDebitDiscountAmount() + totals.getDebitDiscountAmount() - (cashInOut.selectionCreatorTotals.getDebitDiscountAmount() + cashInOut.selectionCreatorAdjustmentTotals.getDebitDiscountAmount()));
                            selectionCreatorAdjustmentTotals.setExtDebitSubTotal(selectionCreatorAdjustmentTotals.getExtDebitSubTotal() + totals.getExtDebitSubTotal() - (cashInOut.selectionCreatorTotals.getExtDebitSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getExtDebitSubTotal()));
                            selectionCreatorAdjustmentTotals.setExtDebitGratuity(selectionCreatorAdjustmentTotals.getExtDebitGratuity() + totals.getExtDebitGratuity() - (cashInOut.selectionCreatorTotals.getExtDebitGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getExtDebitGratuity()));
                            selectionCreatorAdjustmentTotals.setExtDebitTip(selectionCreatorAdjustmentTotals.getExtDebitTip() + totals.getExtDebitTip() - (cashInOut.selectionCreatorTotals.getExtDebitTip() + cashInOut.selectionCreatorAdjustmentTotals.getExtDebitTip()));
                            selectionCreatorAdjustmentTotals.setExtDebitDiscountAmount(selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount() + totals.getExtDebitDiscountAmount() - (cashInOut.selectionCreatorTotals.getExtDebitDiscountAmount() + cashInOut.selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount()));
                            selectionCreatorAdjustmentTotals.setCouponSubTotal(selectionCreatorAdjustmentTotals.getCouponSubTotal() + totals.getCouponSubTotal() - (cashInOut.selectionCreatorTotals.getCouponSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getCouponSubTotal()));
                            selectionCreatorAdjustmentTotals.setCouponGratuity(selectionCreatorAdjustmentTotals.getCouponGratuity() + totals.getCouponGratuity() - (cashInOut.selectionCreatorTotals.getCouponGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getCouponGratuity()));
                            selectionCreatorAdjustmentTotals.setCouponTip(selectionCreatorAdjustmentTotals.getCouponTip() + totals.getCouponTip() - (cashInOut.selectionCreatorTotals.getCouponTip() + cashInOut.selectionCreatorAdjustmentTotals.getCouponTip()));
                            selectionCreatorAdjustmentTotals.setCheckSubTotal(selectionCreatorAdjustmentTotals.getCheckSubTotal() + totals.getCheckSubTotal() - (cashInOut.selectionCreatorTotals.getCheckSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getCheckSubTotal()));
                            selectionCreatorAdjustmentTotals.setCheckGratuity(selectionCreatorAdjustmentTotals.getCheckGratuity() + totals.getCheckGratuity() - (cashInOut.selectionCreatorTotals.getCheckGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getCheckGratuity()));
                            selectionCreatorAdjustmentTotals.setCheckTip(selectionCreatorAdjustmentTotals.getCheckTip() + totals.getCheckTip() - (cashInOut.selectionCreatorTotals.getCheckTip() + cashInOut.selectionCreatorAdjustmentTotals.getCheckTip()));
                            selectionCreatorAdjustmentTotals.setGiftSubTotal(selectionCreatorAdjustmentTotals.getGiftSubTotal() + totals.getGiftSubTotal() - (cashInOut.selectionCreatorTotals.getGiftSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getGiftSubTotal()));
                            selectionCreatorAdjustmentTotals.setGiftGratuity(selectionCreatorAdjustmentTotals.getGiftGratuity() + totals.getGiftGratuity() - (cashInOut.selectionCreatorTotals.getGiftGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getGiftGratuity()));
                            selectionCreatorAdjustmentTotals.setGiftTip(selectionCreatorAdjustmentTotals.getGiftTip() + totals.getGiftTip() - (cashInOut.selectionCreatorTotals.getGiftTip() + cashInOut.selectionCreatorAdjustmentTotals.getGiftTip()));
                            selectionCreatorAdjustmentTotals.setExtGiftSubTotal(selectionCreatorAdjustmentTotals.getExtGiftSubTotal() + totals.getExtGiftSubTotal() - (cashInOut.selectionCreatorTotals.getExtGiftSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getExtGiftSubTotal()));
                            selectionCreatorAdjustmentTotals.setExtGiftGratuity(selectionCreatorAdjustmentTotals.getExtGiftGratuity() + totals.getExtGiftGratuity() - (cashInOut.selectionCreatorTotals.getExtGiftGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getExtGiftGratuity()));
                            selectionCreatorAdjustmentTotals.setExtGiftTip(selectionCreatorAdjustmentTotals.getExtGiftTip() + totals.getExtGiftTip() - (cashInOut.selectionCreatorTotals.getExtGiftTip() + cashInOut.selectionCreatorAdjustmentTotals.getExtGiftTip()));
                            selectionCreatorAdjustmentTotals.setBillSubTotal(selectionCreatorAdjustmentTotals.getBillSubTotal() + totals.getBillSubTotal() - (cashInOut.selectionCreatorTotals.getBillSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getBillSubTotal()));
                            selectionCreatorAdjustmentTotals.setBillGratuity(selectionCreatorAdjustmentTotals.getBillGratuity() + totals.getBillGratuity() - (cashInOut.selectionCreatorTotals.getBillGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getBillGratuity()));
                            selectionCreatorAdjustmentTotals.setBillTip(selectionCreatorAdjustmentTotals.getBillTip() + totals.getBillTip() - (cashInOut.selectionCreatorTotals.getBillTip() + cashInOut.selectionCreatorAdjustmentTotals.getBillTip()));
                            selectionCreatorAdjustmentTotals.setRoomChargeSubTotal(selectionCreatorAdjustmentTotals.getRoomChargeSubTotal() + totals.getRoomChargeSubTotal() - (cashInOut.selectionCreatorTotals.getRoomChargeSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getRoomChargeSubTotal()));
                            selectionCreatorAdjustmentTotals.setRoomChargeGratuity(selectionCreatorAdjustmentTotals.getRoomChargeGratuity() + totals.getRoomChargeGratuity() - (cashInOut.selectionCreatorTotals.getRoomChargeGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getRoomChargeGratuity()));
                            selectionCreatorAdjustmentTotals.setRoomChargeTip(selectionCreatorAdjustmentTotals.getRoomChargeTip() + totals.getRoomChargeTip() - (cashInOut.selectionCreatorTotals.getRoomChargeTip() + cashInOut.selectionCreatorAdjustmentTotals.getRoomChargeTip()));
                            selectionCreatorAdjustmentTotals.setOnlineCreditSubTotal(selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal() + totals.getOnlineCreditSubTotal() - (cashInOut.selectionCreatorTotals.getOnlineCreditSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal()));
                            selectionCreatorAdjustmentTotals.setOnlineCreditSurcharge(selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge() + totals.getOnlineCreditSurcharge() - (cashInOut.selectionCreatorTotals.getOnlineCreditSurcharge() + cashInOut.selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge()));
                            selectionCreatorAdjustmentTotals.setOnlineCreditGratuity(selectionCreatorAdjustmentTotals.getOnlineCreditGratuity() + totals.getOnlineCreditGratuity() - (cashInOut.selectionCreatorTotals.getOnlineCreditGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getOnlineCreditGratuity()));
                            selectionCreatorAdjustmentTotals.setOnlineCreditTip(selectionCreatorAdjustmentTotals.getOnlineCreditTip() + totals.getOnlineCreditTip() - (cashInOut.selectionCreatorTotals.getOnlineCreditTip() + cashInOut.selectionCreatorAdjustmentTotals.getOnlineCreditTip()));
                            selectionCreatorAdjustmentTotals.setOnlineCreditDiscountAmount(selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount() + totals.getOnlineCreditDiscountAmount() - (cashInOut.selectionCreatorTotals.getOnlineCreditDiscountAmount() + cashInOut.selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount()));
                            selectionCreatorAdjustmentTotals.setPlayCardSubTotal(selectionCreatorAdjustmentTotals.getPlayCardSubTotal() + totals.getPlayCardSubTotal() - (cashInOut.selectionCreatorTotals.getPlayCardSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getPlayCardSubTotal()));
                            selectionCreatorAdjustmentTotals.setPlayCardGratuity(selectionCreatorAdjustmentTotals.getPlayCardGratuity() + totals.getPlayCardGratuity() - (cashInOut.selectionCreatorTotals.getPlayCardGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getPlayCardGratuity()));
                            selectionCreatorAdjustmentTotals.setPlayCardTip(selectionCreatorAdjustmentTotals.getPlayCardTip() + totals.getPlayCardTip() - (cashInOut.selectionCreatorTotals.getPlayCardTip() + cashInOut.selectionCreatorAdjustmentTotals.getPlayCardTip()));
                            selectionCreatorAdjustmentTotals.setNosherSubTotal(selectionCreatorAdjustmentTotals.getNosherSubTotal() + totals.getNosherSubTotal() - (cashInOut.selectionCreatorTotals.getNosherSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getNosherSubTotal()));
                            selectionCreatorAdjustmentTotals.setNosherGratuity(selectionCreatorAdjustmentTotals.getNosherGratuity() + totals.getNosherGratuity() - (cashInOut.selectionCreatorTotals.getNosherGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getNosherGratuity()));
                            selectionCreatorAdjustmentTotals.setNosherTip(selectionCreatorAdjustmentTotals.getNosherTip() + totals.getNosherTip() - (cashInOut.selectionCreatorTotals.getNosherTip() + cashInOut.selectionCreatorAdjustmentTotals.getNosherTip()));
                            selectionCreatorAdjustmentTotals.setOtherSubTotal(selectionCreatorAdjustmentTotals.getOtherSubTotal() + totals.getOtherSubTotal() - (cashInOut.selectionCreatorTotals.getOtherSubTotal() + cashInOut.selectionCreatorAdjustmentTotals.getOtherSubTotal()));
                            selectionCreatorAdjustmentTotals.setOtherGratuity(selectionCreatorAdjustmentTotals.getOtherGratuity() + totals.getOtherGratuity() - (cashInOut.selectionCreatorTotals.getOtherGratuity() + cashInOut.selectionCreatorAdjustmentTotals.getOtherGratuity()));
                            selectionCreatorAdjustmentTotals.setOtherTip(selectionCreatorAdjustmentTotals.getOtherTip() + totals.getOtherTip() - (cashInOut.selectionCreatorTotals.getOtherTip() + cashInOut.selectionCreatorAdjustmentTotals.getOtherTip()));
                            selectionCreatorAdjustmentTotals.setGratuityTaxAmount(selectionCreatorAdjustmentTotals.getGratuityTaxAmount() + totals.getGratuityTaxAmount() - (cashInOut.selectionCreatorTotals.getGratuityTaxAmount() + cashInOut.selectionCreatorAdjustmentTotals.getGratuityTaxAmount()));
                            selectionCreatorAdjustmentTotals.setDeliveryCharges(selectionCreatorAdjustmentTotals.getDeliveryCharges() + totals.getDeliveryCharges() - (cashInOut.selectionCreatorTotals.getDeliveryCharges() + cashInOut.selectionCreatorAdjustmentTotals.getDeliveryCharges()));
                        }

                    }
                }
            }

            // Temporary pre cash outs of other pool members are reverted, so only this record
            // keeps a snapshot.
            if (otherTipPoolCashInOuts != null && otherTipPoolCashInOuts.size() > 0) {
                Enumeration<com.selnoto.CashInOut> otherTipPoolCashInOutElements = otherTipPoolCashInOuts.elements();
                while (otherTipPoolCashInOutElements.hasMoreElements()) {
                    CashInOut otherTipPoolCashInOut = (CashInOut) otherTipPoolCashInOutElements.nextElement();
                    if (otherTipPoolCashInOut != this) {
                        otherTipPoolCashInOut.undoPreCashOut();
                    }
                }
            }


        }
        // Returns the snapshot date, also when an earlier call had already set it.
        return preCashOutDate;
    }

    /**
     * revert the pre cash out values
     */
    public void undoPreCashOut() {
        // Reverts a pending pre cash out, but only while not cashed out. It releases the base
        // state, clears the snapshot date and both flags, and replaces all four totals objects
        // with empty ones. It also clears the foreign totals and tender adjustments and sets the
        // tip pool cash tip total to 0. After a cash out the call does nothing.
        if (cashOutDate == null) {
            super.release();
            preCashOutDate = null;
            newPaymentsExist = false;
            hasUnadjustedTips = false;
            unadjustedTipsCount = 0;
            setCashInOutTotals(new com.selnoto.CashInOut.CashInOutTotals());
            setCashInOutAdjustmentTotals(new com.selnoto.CashInOut.CashInOutTotals());
            setCashInOutSelectionCreatorTotals(new com.selnoto.CashInOut.CashInOutTotals());
            setCashInOutSelectionCreatorAdjustmentTotals(new com.selnoto.CashInOut.CashInOutTotals());
            foreignCurrencyTotals.clear();
            adjustmentForeignCurrencyTendered.clear();
            setTipPoolCashTipTotal(0);
        }
    }
    /**
     * Recomputes a time-based tip pool member after another pool cash out adds
     * tipPoolCashTipTotal. The order of steps is preCashOut's: base totals, selection creator
     * totals, pool totals combined into both, then adjustments. preCashOutDate is used as the end
     * date, and foreign tender adjustments are not redone.
     */
    public void reCashOutTimeBasedTipPool(OrderManager orderManager, long tipPoolCashTipTotal) throws Exception {
        // The amount is added, so repeated calls accumulate. Example: 300 stored and 200 passed
        // give 500.
        setTipPoolCashTipTotal(getTipPoolCashTipTotal() + tipPoolCashTipTotal);
        CalculatedCashInOutTotals ttl = calculateTotals(orderManager);
        setCashInOutTotals(ttl.cashInOutTotals);
        // Adjustment totals restart empty and are rebuilt from earlier records below.
        setCashInOutAdjustmentTotals(new CashInOutTotals());
        setForeignCurrencyCashOutTotals(ttl.foreignCurrencyTotals);
        // A missing cash-in date is filled from the user's latest cash-out date before the
        // selection creator totals are computed.
        if(isGratuityAndTipBySelectionCreator()) {
            if(cashInDate == null) {
                Date lastReleaseDate = store.getMaxUserCashOutDate(user);
                if(lastReleaseDate != null) {
                    setCashInDate(lastReleaseDate);
                }
            }
            setCashInOutSelectionCreatorTotals(calculateSelectionCreatorTotals(orderManager, preCashOutDate).cashInOutTotals);
            setCashInOutSelectionCreatorAdjustmentTotals(new CashInOutTotals());
        }
        // The local name tipPool shadows the cached TipPool field that getTipPoolReport uses.
        CashInOutTotals tipPool = calculateTipPoolTotals(orderManager, preCashOutDate).cashInOutTotals;
        CashInOutTotals.resetTipAndGratuity(totals);
        CashInOutTotals.resetTipAndGratuity(selectionCreatorTotals);
        CashInOutTotals.resetSubTotalsAndSurcharges(tipPool);
        setCashInOutTotals(totals.plus(tipPool));
        setCashInOutSelectionCreatorTotals(selectionCreatorTotals.plus(tipPool));
        // Carry the differences of earlier cash-outs of this user into the adjustment totals
        Enumeration<com.selnoto.CashInOut> cio = store.getCashInOut(user).elements();
        while(cio.hasMoreElements()) {
            CashInOut c = (CashInOut)cio.nextElement();
            // Only the user's other records whose cash-in date is earlier than this one's are
            // folded in. Records without a cash-in date are skipped, and so is everything when
            // this record has none. Unlike preCashOut, records with a cash drawer are not
            // excluded.
            if(c != this && c.getCashInDate() != null && cashInDate != null && c.getCashInDate().getTime() < cashInDate.getTime()) {
                CashInOutTotals ttls = c.calculateTotals(orderManager).cashInOutTotals;
                if(c.getTipPoolRemoteId() != null && c.getTipPoolRemoteId().length() > 0) {
                    CashInOutTotals tip = c.calculateTipPoolTotals(orderManager, c.getCashOutDate()).cashInOutTotals;
                    CashInOutTotals.resetTipAndGratuity(ttls);
                    CashInOutTotals.resetSubTotalsAndSurcharges(tip);
                    ttls = ttls.plus(tip);
                }
                // Per field, the recalculated value minus the stored value and its adjustment is
                // added. Example: stored tip 500 with adjustment 0, recalculated as 650, adds 150.
                adjustmentTotals.setCashSubTotal(adjustmentTotals.getCashSubTotal() + ttls.getCashSubTotal() - (c.totals.getCashSubTotal() + c.adjustmentTotals.getCashSubTotal()));
                adjustmentTotals.setCashGratuity(adjustmentTotals.getCashGratuity() + ttls.getCashGratuity() - (c.totals.getCashGratuity() + c.adjustmentTotals.getCashGratuity()));
                adjustmentTotals.setCashGratuityInCashDrawer(adjustmentTotals.getCashGratuityInCashDrawer() + ttls.getCashGratuityInCashDrawer() - (c.totals.getCashGratuityInCashDrawer() + c.adjustmentTotals.getCashGratuityInCashDrawer()));
                adjustmentTotals.setCashTip(adjustmentTotals.getCashTip() + ttls.getCashTip() - (c.totals.getCashTip() + c.adjustmentTotals.getCashTip()));
                adjustmentTotals.setCashTipInCashDrawer(adjustmentTotals.getCashTipInCashDrawer() + ttls.getCashTipInCashDrawer() - (c.totals.getCashTipInCashDrawer() + c.adjustmentTotals.getCashTipInCashDrawer()));
                adjustmentTotals.setNonCashSubTotal(adjustmentTotals.getNonCashSubTotal() + ttls.getNonCashSubTotal() - (c.totals.getNonCashSubTotal() + c.adjustmentTotals.getNonCashSubTotal()));
                adjustmentTotals.setNonCashSurcharge(adjustmentTotals.getNonCashSurcharge() + ttls.getNonCashSurcharge() - (c.totals.getNonCashSurcharge() + c.adjustmentTotals.getNonCashSurcharge()));
                adjustmentTotals.setNonCashGratuity(adjustmentTotals.getNonCashGratuity() + ttls.getNonCashGratuity() - (c.totals.getNonCashGratuity() + c.adjustmentTotals.getNonCashGratuity()));
                adjustmentTotals.setNonCashTip(adjustmentTotals.getNonCashTip() + ttls.getNonCashTip() - (c.totals.getNonCashTip() + c.adjustmentTotals.getNonCashTip()));
                adjustmentTotals.setNonCashDiscountAmount(adjustmentTotals.getNonCashDiscountAmount() + ttls.getNonCashDiscountAmount() - (c.totals.getNonCashDiscountAmount() + c.adjustmentTotals.getNonCashDiscountAmount()));
                adjustmentTotals.setCreditSubTotal(adjustmentTotals.getCreditSubTotal() + ttls.getCreditSubTotal() - (c.totals.getCreditSubTotal() + c.adjustmentTotals.getCreditSubTotal()));
                adjustmentTotals.setCreditSurcharge(adjustmentTotals.getCreditSurcharge() + ttls.getCreditSurcharge() - (c.totals.getCreditSurcharge() + c.adjustmentTotals.getCreditSurcharge()));
                adjustmentTotals.setCreditGratuity(adjustmentTotals.getCreditGratuity() + ttls.getCreditGratuity() - (c.totals.getCreditGratuity() + c.adjustmentTotals.getCreditGratuity()));
                adjustmentTotals.setCreditTip(adjustmentTotals.getCreditTip() + ttls.getCreditTip() - (c.totals.getCreditTip() + c.adjustmentTotals.getCreditTip()));
                adjustmentTotals.setCreditDiscountAmount(adjustmentTotals.getCreditDiscountAmount() + ttls.getCreditDiscountAmount() - (c.totals.getCreditDiscountAmount() + c.adjustmentTotals.getCreditDiscountAmount()));
                adjustmentTotals.setExtCreditSubTotal(adjustmentTotals.getExtCreditSubTotal() + ttls.getExtCreditSubTotal() - (c.totals.getExtCreditSubTotal() + c.adjustmentTotals.getExtCreditSubTotal()));
                adjustmentTotals.setExtCreditSurcharge(adjustmentTotals.getExtCreditSurcharge() + ttls.getExtCreditSurcharge() - (c.totals.getExtCreditSurcharge() + c.adjustmentTotals.getExtCreditSurcharge()));
                adjustmentTotals.setExtCreditGratuity(adjustmentTotals.getExtCreditGratuity() + ttls.getExtCreditGratuity() - (c.totals.getExtCreditGratuity() + c.adjustmentTotals.getExtCreditGratuity()));
                adjustmentTotals.setExtCreditTip(adjustmentTotals.getExtCreditTip() + ttls.getExtCreditTip() - (c.totals.getExtCreditTip() + c.adjustmentTotals.getExtCreditTip()));
                adjustmentTotals.setExtCreditDiscountAmount(adjustmentTotals.getExtCreditDiscountAmount() + ttls.getExtCreditDiscountAmount() - (c.totals.getExtCreditDiscountAmount() + c.adjustmentTotals.getExtCreditDiscountAmount()));
                adjustmentTotals.setDebitSubTotal(adjustmentTotals.getDebitSubTotal() + ttls.getDebitSubTotal() - (c.totals.getDebitSubTotal() + c.adjustmentTotals.getDebitSubTotal()));
                adjustmentTotals.setDebitGratuity(adjustmentTotals.getDebitGratuity() + ttls.getDebitGratuity() - (c.totals.getDebitGratuity() + c.adjustmentTotals.getDebitGratuity()));
                adjustmentTotals.setDebitTip(adjustmentTotals.getDebitTip() + ttls.getDebitTip() - (c.totals.getDebitTip() + c.adjustmentTotals.getDebitTip()));
                adjustmentTotals.setDebitDiscountAmount(adjustmentTotals.getDebitDiscountAmount() + ttls.getDebitDiscountAmount() - (c.totals.getDebitDiscountAmount() + c.adjustmentTotals.getDebitDiscountAmount()));
                adjustmentTotals.setExtDebitSubTotal(adjustmentTotals.getExtDebitSubTotal() + ttls.getExtDebitSubTotal() - (c.totals.getExtDebitSubTotal() + c.adjustmentTotals.getExtDebitSubTotal()));
                adjustmentTotals.setExtDebitGratuity(adjustmentTotals.getExtDebitGratuity() + ttls.getExtDebitGratuity() - (c.totals.getExtDebitGratuity() + c.adjustmentTotals.getExtDebitGratuity()));
                adjustmentTotals.setExtDebitTip(adjustmentTotals.getExtDebitTip() + ttls.getExtDebitTip() - (c.totals.getExtDebitTip() + c.adjustmentTotals.getExtDebitTip()));
                adjustmentTotals.setExtDebitDiscountAmount(adjustmentTotals.getExtDebitDiscountAmount() + ttls.getExtDebitDiscountAmount() - (c.totals.getExtDebitDiscountAmount() + c.adjustmentTotals.getExtDebitDiscountAmount()));
                adjustmentTotals.setCouponSubTotal(adjustmentTotals.getCouponSubTotal() + ttls.getCouponSubTotal() - (c.totals.getCouponSubTotal() + c.adjustmentTotals.getCouponSubTotal()));
                adjustmentTotals.setCouponGratuity(adjustmentTotals.getCouponGratuity() + ttls.getCouponGratuity() - (c.totals.getCouponGratuity() + c.adjustmentTotals.getCouponGratuity()));
                adjustmentTotals.setCouponTip(adjustmentTotals.getCouponTip() + ttls.getCouponTip() - (c.totals.getCouponTip() + c.adjustmentTotals.getCouponTip()));
                adjustmentTotals.setCheckSubTotal(adjustmentTotals.getCheckSubTotal() + ttls.getCheckSubTotal() - (c.totals.getCheckSubTotal() + c.adjustmentTotals.getCheckSubTotal()));
                adjustmentTotals.setCheckGratuity(adjustmentTotals.getCheckGratuity() + ttls.getCheckGratuity() - (c.totals.getCheckGratuity() + c.adjustmentTotals.getCheckGratuity()));
                adjustmentTotals.setCheckTip(adjustmentTotals.getCheckTip() + ttls.getCheckTip() - (c.totals.getCheckTip() + c.adjustmentTotals.getCheckTip()));
                adjustmentTotals.setGiftSubTotal(adjustmentTotals.getGiftSubTotal() + ttls.getGiftSubTotal() - (c.totals.getGiftSubTotal() + c.adjustmentTotals.getGiftSubTotal()));
                adjustmentTotals.setGiftGratuity(adjustmentTotals.getGiftGratuity() + ttls.getGiftGratuity() - (c.totals.getGiftGratuity() + c.adjustmentTotals.getGiftGratuity()));
                adjustmentTotals.setGiftTip(adjustmentTotals.getGiftTip() + ttls.getGiftTip() - (c.totals.getGiftTip() + c.adjustmentTotals.getGiftTip()));
                adjustmentTotals.setExtGiftSubTotal(adjustmentTotals.getExtGiftSubTotal() + ttls.getExtGiftSubTotal() - (c.totals.getExtGiftSubTotal() + c.adjustmentTotals.getExtGiftSubTotal()));
                adjustmentTotals.setExtGiftGratuity(adjustmentTotals.getExtGiftGratuity() + ttls.getExtGiftGratuity() - (c.totals.getExtGiftGratuity() + c.adjustmentTotals.getExtGiftGratuity()));
                adjustmentTotals.setExtGiftTip(adjustmentTotals.getExtGiftTip() + ttls.getExtGiftTip() - (c.totals.getExtGiftTip() + c.adjustmentTotals.getExtGiftTip()));
                adjustmentTotals.setBillSubTotal(adjustmentTotals.getBillSubTotal() + ttls.getBillSubTotal() - (c.totals.getBillSubTotal() + c.adjustmentTotals.getBillSubTotal()));
                adjustmentTotals.setBillGratuity(adjustmentTotals.getBillGratuity() + ttls.getBillGratuity() - (c.totals.getBillGratuity() + c.adjustmentTotals.getBillGratuity()));
                adjustmentTotals.setBillTip(adjustmentTotals.getBillTip() + ttls.getBillTip() - (c.totals.getBillTip() + c.adjustmentTotals.getBillTip()));
                adjustmentTotals.setRoomChargeSubTotal(adjustmentTotals.getRoomChargeSubTotal() + ttls.getRoomChargeSubTotal() - (c.totals.getRoomChargeSubTotal() + c.adjustmentTotals.getRoomChargeSubTotal()));
                adjustmentTotals.setRoomChargeGratuity(adjustmentTotals.getRoomChargeGratuity() + ttls.getRoomChargeGratuity() - (c.totals.getRoomChargeGratuity() + c.adjustmentTotals.getRoomChargeGratuity()));
                adjustmentTotals.setRoomChargeTip(adjustmentTotals.getRoomChargeTip() + ttls.getRoomChargeTip() - (c.totals.getRoomChargeTip() + c.adjustmentTotals.getRoomChargeTip()));
                adjustmentTotals.setOnlineCreditSubTotal(adjustmentTotals.getOnlineCreditSubTotal() + ttls.getOnlineCreditSubTotal() - (c.totals.getOnlineCreditSubTotal() + c.adjustmentTotals.getOnlineCreditSubTotal()));
                adjustmentTotals.setOnlineCreditSurcharge(adjustmentTotals.getOnlineCreditSurcharge() + ttls.getOnlineCreditSurcharge() - (c.totals.getOnlineCreditSurcharge() + c.adjustmentTotals.getOnlineCreditSurcharge()));
                adjustmentTotals.setOnlineCreditGratuity(adjustmentTotals.getOnlineCreditGratuity() + ttls.getOnlineCreditGratuity() - (c.totals.getOnlineCreditGratuity() + c.adjustmentTotals.getOnlineCreditGratuity()));
                adjustmentTotals.setOnlineCreditTip(adjustmentTotals.getOnlineCreditTip() + ttls.getOnlineCreditTip() - (c.totals.getOnlineCreditTip() + c.adjustmentTotals.getOnlineCreditTip()));
                adjustmentTotals.setOnlineCreditDiscountAmount(adjustmentTotals.getOnlineCreditDiscountAmount() + ttls.getOnlineCreditDiscountAmount() - (c.totals.getOnlineCreditDiscountAmount() + c.adjustmentTotals.getOnlineCreditDiscountAmount()));
                adjustmentTotals.setPlayCardSubTotal(adjustmentTotals.getPlayCardSubTotal() + ttls.getPlayCardSubTotal() - (c.totals.getPlayCardSubTotal() + c.adjustmentTotals.getPlayCardSubTotal()));
                adjustmentTotals.setPlayCardGratuity(adjustmentTotals.getPlayCardGratuity() + ttls.getPlayCardGratuity() - (c.totals.getPlayCardGratuity() + c.adjustmentTotals.getPlayCardGratuity()));
                adjustmentTotals.setPlayCardTip(adjustmentTotals.getPlayCardTip() + ttls.getPlayCardTip() - (c.totals.getPlayCardTip() + c.adjustmentTotals.getPlayCardTip()));
                adjustmentTotals.setNosherSubTotal(adjustmentTotals.getNosherSubTotal() + ttls.getNosherSubTotal() - (c.totals.getNosherSubTotal() + c.adjustmentTotals.getNosherSubTotal()));
                adjustmentTotals.setNosherGratuity(adjustmentTotals.getNosherGratuity() + ttls.getNosherGratuity() - (c.totals.getNosherGratuity() + c.adjustmentTotals.getNosherGratuity()));
                adjustmentTotals.setNosherTip(adjustmentTotals.getNosherTip() + ttls.getNosherTip() - (c.totals.getNosherTip() + c.adjustmentTotals.getNosherTip()));
                adjustmentTotals.setOtherSubTotal(adjustmentTotals.getOtherSubTotal() + ttls.getOtherSubTotal() - (c.totals.getOtherSubTotal() + c.adjustmentTotals.getOtherSubTotal()));
                adjustmentTotals.setOtherGratuity(adjustmentTotals.getOtherGratuity() + ttls.getOtherGratuity() - (c.totals.getOtherGratuity() + c.adjustmentTotals.getOtherGratuity()));
                adjustmentTotals.setOtherTip(adjustmentTotals.getOtherTip() + ttls.getOtherTip() - (c.totals.getOtherTip() + c.adjustmentTotals.getOtherTip()));
                adjustmentTotals.setGratuityTaxAmount(adjustmentTotals.getGratuityTaxAmount() + ttls.getGratuityTaxAmount() - (c.totals.getGratuityTaxAmount() + c.adjustmentTotals.getGratuityTaxAmount()));
                adjustmentTotals.setDeliveryCharges(adjustmentTotals.getDeliveryCharges() + ttls.getDeliveryCharges() - (c.totals.getDeliveryCharges() + c.adjustmentTotals.getDeliveryCharges()));
                
                // Selection creator adjustments come only from earlier records that are user cash
                // outs.
                if(isGratuityAndTipBySelectionCreator() && c.isUserCashOut()) {
                    ttls = c.calculateSelectionCreatorTotals(orderManager, c.getCashOutDate()).cashInOutTotals;
                    if(c.getTipPoolRemoteId() != null && c.getTipPoolRemoteId().length() > 0) {
                        CashInOutTotals tip = c.calculateTipPoolTotals(orderManager, c.getCashOutDate()).cashInOutTotals;
                        CashInOutTotals.resetTipAndGratuity(ttls);
                        CashInOutTotals.resetSubTotalsAndSurcharges(tip);
                        ttls = ttls.plus(tip);
                    }
                    selectionCreatorAdjustmentTotals.setCashSubTotal(selectionCreatorAdjustmentTotals.getCashSubTotal() + ttls.getCashSubTotal() - (c.selectionCreatorTotals.getCashSubTotal() + c.selectionCreatorAdjustmentTotals.getCashSubTotal()));
                    selectionCreatorAdjustmentTotals.setCashGratuity(selectionCreatorAdjustmentTotals.getCashGratuity() + ttls.getCashGratuity() - (c.selectionCreatorTotals.getCashGratuity() + c.selectionCreatorAdjustmentTotals.getCashGratuity()));
                    selectionCreatorAdjustmentTotals.setCashGratuityInCashDrawer(selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer() + ttls.getCashGratuityInCashDrawer() - (c.selectionCreatorTotals.getCashGratuityInCashDrawer() + c.selectionCreatorAdjustmentTotals.getCashGratuityInCashDrawer()));
                    selectionCreatorAdjustmentTotals.setCashTip(selectionCreatorAdjustmentTotals.getCashTip() + ttls.getCashTip() - (c.selectionCreatorTotals.getCashTip() + c.selectionCreatorAdjustmentTotals.getCashTip()));
                    selectionCreatorAdjustmentTotals.setCashTipInCashDrawer(selectionCreatorAdjustmentTotals.getCashTipInCashDrawer() + ttls.getCashTipInCashDrawer() - (c.selectionCreatorTotals.getCashTipInCashDrawer() + c.selectionCreatorAdjustmentTotals.getCashTipInCashDrawer()));
                    selectionCreatorAdjustmentTotals.setNonCashSubTotal(selectionCreatorAdjustmentTotals.getNonCashSubTotal() + ttls.getNonCashSubTotal() - (c.selectionCreatorTotals.getNonCashSubTotal() + c.selectionCreatorAdjustmentTotals.getNonCashSubTotal()));
                    selectionCreatorAdjustmentTotals.setNonCashSurcharge(selectionCreatorAdjustmentTotals.getNonCashSurcharge() + ttls.getNonCashSurcharge() - (c.selectionCreatorTotals.getNonCashSurcharge() + c.selectionCreatorAdjustmentTotals.getNonCashSurcharge()));
                    selectionCreatorAdjustmentTotals.setNonCashGratuity(selectionCreatorAdjustmentTotals.getNonCashGratuity() + ttls.getNonCashGratuity() - (c.selectionCreatorTotals.getNonCashGratuity() + c.selectionCreatorAdjustmentTotals.getNonCashGratuity()));
                    selectionCreatorAdjustmentTotals.setNonCashTip(selectionCreatorAdjustmentTotals.getNonCashTip() + ttls.getNonCashTip() - (c.selectionCreatorTotals.getNonCashTip() + c.selectionCreatorAdjustmentTotals.getNonCashTip()));
                    selectionCreatorAdjustmentTotals.setNonCashDiscountAmount(selectionCreatorAdjustmentTotals.getNonCashDiscountAmount() + ttls.getNonCashDiscountAmount() - (c.selectionCreatorTotals.getNonCashDiscountAmount() + c.selectionCreatorAdjustmentTotals.getNonCashDiscountAmount()));
                    selectionCreatorAdjustmentTotals.setCreditSubTotal(selectionCreatorAdjustmentTotals.getCreditSubTotal() + ttls.getCreditSubTotal() - (c.selectionCreatorTotals.getCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getCreditSubTotal()));
                    selectionCreatorAdjustmentTotals.setCreditSurcharge(selectionCreatorAdjustmentTotals.getCreditSurcharge() + ttls.getCreditSurcharge() - (c.selectionCreatorTotals.getCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getCreditSurcharge()));
                    selectionCreatorAdjustmentTotals.setCreditGratuity(selectionCreatorAdjustmentTotals.getCreditGratuity() + ttls.getCreditGratuity() - (c.selectionCreatorTotals.getCreditGratuity() + c.selectionCreatorAdjustmentTotals.getCreditGratuity()));
                    selectionCreatorAdjustmentTotals.setCreditTip(selectionCreatorAdjustmentTotals.getCreditTip() + ttls.getCreditTip() - (c.selectionCreatorTotals.getCreditTip() + c.selectionCreatorAdjustmentTotals.getCreditTip()));
                    selectionCreatorAdjustmentTotals.setCreditDiscountAmount(selectionCreatorAdjustmentTotals.getCreditDiscountAmount() + ttls.getCreditDiscountAmount() - (c.selectionCreatorTotals.getCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getCreditDiscountAmount()));
                    selectionCreatorAdjustmentTotals.setExtCreditSubTotal(selectionCreatorAdjustmentTotals.getExtCreditSubTotal() + ttls.getExtCreditSubTotal() - (c.selectionCreatorTotals.getExtCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getExtCreditSubTotal()));
                    selectionCreatorAdjustmentTotals.setExtCreditSurcharge(selectionCreatorAdjustmentTotals.getExtCreditSurcharge() + ttls.getExtCreditSurcharge() - (c.selectionCreatorTotals.getExtCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getExtCreditSurcharge()));
                    selectionCreatorAdjustmentTotals.setExtCreditGratuity(selectionCreatorAdjustmentTotals.getExtCreditGratuity() + ttls.getExtCreditGratuity() - (c.selectionCreatorTotals.getExtCreditGratuity() + c.selectionCreatorAdjustmentTotals.getExtCreditGratuity()));
                    selectionCreatorAdjustmentTotals.setExtCreditTip(selectionCreatorAdjustmentTotals.getExtCreditTip() + ttls.getExtCreditTip() - (c.selectionCreatorTotals.getExtCreditTip() + c.selectionCreatorAdjustmentTotals.getExtCreditTip()));
                    selectionCreatorAdjustmentTotals.setExtCreditDiscountAmount(selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount() + ttls.getExtCreditDiscountAmount() - (c.selectionCreatorTotals.getExtCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getExtCreditDiscountAmount()));
                    selectionCreatorAdjustmentTotals.setDebitSubTotal(selectionCreatorAdjustmentTotals.getDebitSubTotal() + ttls.getDebitSubTotal() - (c.selectionCreatorTotals.getDebitSubTotal() + c.selectionCreatorAdjustmentTotals.getDebitSubTotal()));
                    selectionCreatorAdjustmentTotals.setDebitGratuity(selectionCreatorAdjustmentTotals.getDebitGratuity() + ttls.getDebitGratuity() - (c.selectionCreatorTotals.getDebitGratuity() + c.selectionCreatorAdjustmentTotals.getDebitGratuity()));
                    selectionCreatorAdjustmentTotals.setDebitTip(selectionCreatorAdjustmentTotals.getDebitTip() + ttls.getDebitTip() - (c.selectionCreatorTotals.getDebitTip() + c.selectionCreatorAdjustmentTotals.getDebitTip()));
                    selectionCreatorAdjustmentTotals.setDebitDiscountAmount(selectionCreatorAdjustmentTotals.getDebitDiscountAmount() + ttls.getDebitDiscountAmount() - (c.selectionCreatorTotals.getDebitDiscountAmount() + c.selectionCreatorAdjustmentTotals.getDebitDiscountAmount()));
                    selectionCreatorAdjustmentTotals.setExtDebitSubTotal(selectionCreatorAdjustmentTotals.getExtDebitSubTotal() + ttls.getExtDebitSubTotal() - (c.selectionCreatorTotals.getExtDebitSubTotal() + c.selectionCreatorAdjustmentTotals.getExtDebitSubTotal()));
                    selectionCreatorAdjustmentTotals.setExtDebitGratuity(selectionCreatorAdjustmentTotals.getExtDebitGratuity() + ttls.getExtDebitGratuity() - (c.selectionCreatorTotals.getExtDebitGratuity() + c.selectionCreatorAdjustmentTotals.getExtDebitGratuity()));
                    selectionCreatorAdjustmentTotals.setExtDebitTip(selectionCreatorAdjustmentTotals.getExtDebitTip() + ttls.getExtDebitTip() - (c.selectionCreatorTotals.getExtDebitTip() + c.selectionCreatorAdjustmentTotals.getExtDebitTip()));
                    selectionCreatorAdjustmentTotals.setExtDebitDiscountAmount(selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount() + ttls.getExtDebitDiscountAmount() - (c.selectionCreatorTotals.getExtDebitDiscountAmount() + c.selectionCreatorAdjustmentTotals.getExtDebitDiscountAmount()));
                    selectionCreatorAdjustmentTotals.setCouponSubTotal(selectionCreatorAdjustmentTotals.getCouponSubTotal() + ttls.getCouponSubTotal() - (c.selectionCreatorTotals.getCouponSubTotal() + c.selectionCreatorAdjustmentTotals.getCouponSubTotal()));
                    selectionCreatorAdjustmentTotals.setCouponGratuity(selectionCreatorAdjustmentTotals.getCouponGratuity() + ttls.getCouponGratuity() - (c.selectionCreatorTotals.getCouponGratuity() + c.selectionCreatorAdjustmentTotals.getCouponGratuity()));
                    selectionCreatorAdjustmentTotals.setCouponTip(selectionCreatorAdjustmentTotals.getCouponTip() + ttls.getCouponTip() - (c.selectionCreatorTotals.getCouponTip() + c.selectionCreatorAdjustmentTotals.getCouponTip()));
                    selectionCreatorAdjustmentTotals.setCheckSubTotal(selectionCreatorAdjustmentTotals.getCheckSubTotal() + ttls.getCheckSubTotal() - (c.selectionCreatorTotals.getCheckSubTotal() + c.selectionCreatorAdjustmentTotals.getCheckSubTotal()));
                    selectionCreatorAdjustmentTotals.setCheckGratuity(selectionCreatorAdjustmentTotals.getCheckGratuity() + ttls.getCheckGratuity() - (c.selectionCreatorTotals.getCheckGratuity() + c.selectionCreatorAdjustmentTotals.getCheckGratuity()));
                    selectionCreatorAdjustmentTotals.setCheckTip(selectionCreatorAdjustmentTotals.getCheckTip() + ttls.getCheckTip() - (c.selectionCreatorTotals.getCheckTip() + c.selectionCreatorAdjustmentTotals.getCheckTip()));
                    selectionCreatorAdjustmentTotals.setGiftSubTotal(selectionCreatorAdjustmentTotals.getGiftSubTotal() + ttls.getGiftSubTotal() - (c.selectionCreatorTotals.getGiftSubTotal() + c.selectionCreatorAdjustmentTotals.getGiftSubTotal()));
                    selectionCreatorAdjustmentTotals.setGiftGratuity(selectionCreatorAdjustmentTotals.getGiftGratuity() + ttls.getGiftGratuity() - (c.selectionCreatorTotals.getGiftGratuity() + c.selectionCreatorAdjustmentTotals.getGiftGratuity()));
                    selectionCreatorAdjustmentTotals.setGiftTip(selectionCreatorAdjustmentTotals.getGiftTip() + ttls.getGiftTip() - (c.selectionCreatorTotals.getGiftTip() + c.selectionCreatorAdjustmentTotals.getGiftTip()));
                    selectionCreatorAdjustmentTotals.setExtGiftSubTotal(selectionCreatorAdjustmentTotals.getExtGiftSubTotal() + ttls.getExtGiftSubTotal() - (c.selectionCreatorTotals.getExtGiftSubTotal() + c.selectionCreatorAdjustmentTotals.getExtGiftSubTotal()));
                    selectionCreatorAdjustmentTotals.setExtGiftGratuity(selectionCreatorAdjustmentTotals.getExtGiftGratuity() + ttls.getExtGiftGratuity() - (c.selectionCreatorTotals.getExtGiftGratuity() + c.selectionCreatorAdjustmentTotals.getExtGiftGratuity()));
                    selectionCreatorAdjustmentTotals.setExtGiftTip(selectionCreatorAdjustmentTotals.getExtGiftTip() + ttls.getExtGiftTip() - (c.selectionCreatorTotals.getExtGiftTip() + c.selectionCreatorAdjustmentTotals.getExtGiftTip()));
                    selectionCreatorAdjustmentTotals.setBillSubTotal(selectionCreatorAdjustmentTotals.getBillSubTotal() + ttls.getBillSubTotal() - (c.selectionCreatorTotals.getBillSubTotal() + c.selectionCreatorAdjustmentTotals.getBillSubTotal()));
                    selectionCreatorAdjustmentTotals.setBillGratuity(selectionCreatorAdjustmentTotals.getBillGratuity() + ttls.getBillGratuity() - (c.selectionCreatorTotals.getBillGratuity() + c.selectionCreatorAdjustmentTotals.getBillGratuity()));
                    selectionCreatorAdjustmentTotals.setBillTip(selectionCreatorAdjustmentTotals.getBillTip() + ttls.getBillTip() - (c.selectionCreatorTotals.getBillTip() + c.selectionCreatorAdjustmentTotals.getBillTip()));
                    selectionCreatorAdjustmentTotals.setRoomChargeSubTotal(selectionCreatorAdjustmentTotals.getRoomChargeSubTotal() + ttls.getRoomChargeSubTotal() - (c.selectionCreatorTotals.getRoomChargeSubTotal() + c.selectionCreatorAdjustmentTotals.getRoomChargeSubTotal()));
                    selectionCreatorAdjustmentTotals.setRoomChargeGratuity(selectionCreatorAdjustmentTotals.getRoomChargeGratuity() + ttls.getRoomChargeGratuity() - (c.selectionCreatorTotals.getRoomChargeGratuity() + c.selectionCreatorAdjustmentTotals.getRoomChargeGratuity()));
                    selectionCreatorAdjustmentTotals.setRoomChargeTip(selectionCreatorAdjustmentTotals.getRoomChargeTip() + ttls.getRoomChargeTip() - (c.selectionCreatorTotals.getRoomChargeTip() + c.selectionCreatorAdjustmentTotals.getRoomChargeTip()));
                    selectionCreatorAdjustmentTotals.setOnlineCreditSubTotal(selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal() + ttls.getOnlineCreditSubTotal() - (c.selectionCreatorTotals.getOnlineCreditSubTotal() + c.selectionCreatorAdjustmentTotals.getOnlineCreditSubTotal()));
                    selectionCreatorAdjustmentTotals.setOnlineCreditSurcharge(selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge() + ttls.getOnlineCreditSurcharge() - (c.selectionCreatorTotals.getOnlineCreditSurcharge() + c.selectionCreatorAdjustmentTotals.getOnlineCreditSurcharge()));
                    selectionCreatorAdjustmentTotals.setOnlineCreditGratuity(selectionCreatorAdjustmentTotals.getOnlineCreditGratuity() + ttls.getOnlineCreditGratuity() - (c.selectionCreatorTotals.getOnlineCreditGratuity() + c.selectionCreatorAdjustmentTotals.getOnlineCreditGratuity()));
                    selectionCreatorAdjustmentTotals.setOnlineCreditTip(selectionCreatorAdjustmentTotals.getOnlineCreditTip() + ttls.getOnlineCreditTip() - (c.selectionCreatorTotals.getOnlineCreditTip() + c.selectionCreatorAdjustmentTotals.getOnlineCreditTip()));
                    selectionCreatorAdjustmentTotals.setOnlineCreditDiscountAmount(selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount() + ttls.getOnlineCreditDiscountAmount() - (c.selectionCreatorTotals.getOnlineCreditDiscountAmount() + c.selectionCreatorAdjustmentTotals.getOnlineCreditDiscountAmount()));
                    selectionCreatorAdjustmentTotals.setPlayCardSubTotal(selectionCreatorAdjustmentTotals.getPlayCardSubTotal() + ttls.getPlayCardSubTotal() - (c.selectionCreatorTotals.getPlayCardSubTotal() + c.selectionCreatorAdjustmentTotals.getPlayCardSubTotal()));
                    selectionCreatorAdjustmentTotals.setPlayCardGratuity(selectionCreatorAdjustmentTotals.getPlayCardGratuity() + ttls.getPlayCardGratuity() - (c.selectionCreatorTotals.getPlayCardGratuity() + c.selectionCreatorAdjustmentTotals.getPlayCardGratuity()));
                    selectionCreatorAdjustmentTotals.setPlayCardTip(selectionCreatorAdjustmentTotals.getPlayCardTip() + ttls.getPlayCardTip() - (c.selectionCreatorTotals.getPlayCardTip() + c.selectionCreatorAdjustmentTotals.getPlayCardTip()));
                    selectionCreatorAdjustmentTotals.setNosherSubTotal(selectionCreatorAdjustmentTotals.getNosherSubTotal() + ttls.getNosherSubTotal() - (c.selectionCreatorTotals.getNosherSubTotal() + c.selectionCreatorAdjustmentTotals.getNosherSubTotal()));
                    selectionCreatorAdjustmentTotals.setNosherGratuity(selectionCreatorAdjustmentTotals.getNosherGratuity() + ttls.getNosherGratuity() - (c.selectionCreatorTotals.getNosherGratuity() + c.selectionCreatorAdjustmentTotals.getNosherGratuity()));
                    selectionCreatorAdjustmentTotals.setNosherTip(selectionCreatorAdjustmentTotals.getNosherTip() + ttls.getNosherTip() - (c.selectionCreatorTotals.getNosherTip() + c.selectionCreatorAdjustmentTotals.getNosherTip()));
                    selectionCreatorAdjustmentTotals.setOtherSubTotal(selectionCreatorAdjustmentTotals.getOtherSubTotal() + ttls.getOtherSubTotal() - (c.selectionCreatorTotals.getOtherSubTotal() + c.selectionCreatorAdjustmentTotals.getOtherSubTotal()));
                    selectionCreatorAdjustmentTotals.setOtherGratuity(selectionCreatorAdjustmentTotals.getOtherGratuity() + ttls.getOtherGratuity() - (c.selectionCreatorTotals.getOtherGratuity() + c.selectionCreatorAdjustmentTotals.getOtherGratuity()));
                    selectionCreatorAdjustmentTotals.setOtherTip(selectionCreatorAdjustmentTotals.getOtherTip() + ttls.getOtherTip() - (c.selectionCreatorTotals.getOtherTip() + c.selectionCreatorAdjustmentTotals.getOtherTip()));
                    selectionCreatorAdjustmentTotals.setGratuityTaxAmount(selectionCreatorAdjustmentTotals.getGratuityTaxAmount() + ttls.getGratuityTaxAmount() - (c.selectionCreatorTotals.getGratuityTaxAmount() + c.selectionCreatorAdjustmentTotals.getGratuityTaxAmount()));
                    selectionCreatorAdjustmentTotals.setDeliveryCharges(selectionCreatorAdjustmentTotals.getDeliveryCharges() + ttls.getDeliveryCharges() - (c.selectionCreatorTotals.getDeliveryCharges() + c.selectionCreatorAdjustmentTotals.getDeliveryCharges()));
                }
            }
        }
    }

    /**
     * Overload that leaves the cash-out date to the six-argument cashOut.
     */
    @Override
    public void cashOut(int cashOutSelected, long totalInChange, com.selnoto.Terminal terminal, com.selnoto.User u, TreeMap<Long, Integer> heightDeNominationsOfCash) {
        cashOut(cashOutSelected, totalInChange, terminal, u, heightDeNominationsOfCash, null);
    }
    
    @Override
    public void cashOut(int cashOutSelected, long totalInChange, com.selnoto.Terminal terminal, com.selnoto.User u, TreeMap<Long, Integer> heightDeNominationsOfCash, Date now){
        
        // Allowed only with a pending pre cash out or a postponed drawer cash out; otherwise a
        // RuntimeException is thrown. Without an explicit date, the pre-cash-out date becomes the
        // cash-out date, so it matches the snapshot the totals came from. The snapshot date is
        // cleared afterwards.
        if (preCashOutDate != null || isCashDrawerCashOutPostponed()){
            super.cashOut(cashOutSelected, totalInChange, terminal, u, heightDeNominationsOfCash, now == null ? preCashOutDate : now);      
            preCashOutDate = null;
        } else {
            throw new RuntimeException("cashOut was called without calling preCashOut");
        }
    }
    
    /**
     * Cashes out with the given date as cashOutDate. 
     * Used to mark the cashdrawer for recording TimeBasedTipPool calculations.
     * @param terminal the terminal
     * @param u the user
     * @param postponedCashOut date set as cashOutDate 
     */
    public void markCashOutTimeBasedTipPool(com.selnoto.Terminal terminal, com.selnoto.User u, Date postponedCashOut){
        // Cashes out with no counts and no denominations at the given date, and drops any pending
        // snapshot date without reverting its totals.
        super.cashOut(0, 0L, terminal, u, null, postponedCashOut);
        preCashOutDate = null;
    }

    @Override
    public void cashOutForeignCurrency(String currencyCode, int cashOutSelected, long totalInChange, TreeMap<Long, Integer> heightDeNominationsOfCash) throws Exception {
        // Same precondition as cashOut, but a checked Exception is thrown. The snapshot date is
        // not cleared here, so a later cashOut can still use it.
        if (preCashOutDate != null || isCashDrawerCashOutPostponed()){
            super.cashOutForeignCurrency(currencyCode, cashOutSelected, totalInChange, heightDeNominationsOfCash);
        } else {
            throw new Exception("cashOut was called without calling preCashOut");
        }
    }

    public void deassignCashDrawer(Terminal terminal, User u) {
        // Immediate cash out with no counts, stamped with the current time; any pending snapshot
        // date is dropped.
        super.cashOut(0, 0L, terminal, u, null, new Date()); 
        preCashOutDate = null;
    }
    
    protected void checkForNewPayments(OrderManager orderManager){
        // Scans the payments map of payment remote id to order id, reading each order under its
        // read lock. It stops at the first payment flagged new and records its id. The finally
        // block releases the lock on that early return as well.
        Hashtable<String, String> payments = getPaymentsHashtable();
        newPaymentsExist = Boolean.FALSE;
        newPaymentRemoteId = null;
        for (Enumeration<String> e=payments.keys() ; e.hasMoreElements() ;) {
            String remoteId = e.nextElement();
            String orderId = payments.get(remoteId);
            orderManager.getOrderSafe().lockReadLock(orderId);
            try {
                CustomerOrder order = (CustomerOrder)orderManager.getOrder(orderId);
                Payment payment = (Payment)order.getPayment(remoteId);
                if (payment.isNew()) {
                    newPaymentsExist = Boolean.TRUE;
                    newPaymentRemoteId = remoteId;                    
                    return;
                }                                                 
            } finally {
                orderManager.getOrderSafe().unlockReadLock(orderId);                
            }
        } 
    }
    
    public boolean getNewPaymentsExist(){
        // Returns the flag as last set by preCashOut, undoPreCashOut or checkForNewPayments.
        return newPaymentsExist;
    }
    
    public String getNewPaymentRemoteId(){
        // Set only by checkForNewPayments; preCashOut does not record it.
        return newPaymentRemoteId;
    }
    
    protected void checkForUnadjustedTips(OrderManager orderManager){
        // Recounts payments on non-refund orders whose tip is not adjusted, each read under its
        // order's read lock. Unlike checkForNewPayments, it visits every payment.
        Hashtable<String, String> payments = getPaymentsHashtable();
        hasUnadjustedTips = Boolean.FALSE;
        unadjustedTipsCount = 0;
        for (Enumeration<String> e=payments.keys() ; e.hasMoreElements() ;) {
            String remoteId = e.nextElement();
            String orderId = payments.get(remoteId);
            orderManager.getOrderSafe().lockReadLock(orderId);
            try {
                CustomerOrder order = (CustomerOrder)orderManager.getOrder(orderId);
                Payment payment = (Payment)order.getPayment(remoteId);
                if (order.getType() != CustomerOrder.TYPE_REFUND && !payment.isTipAdjusted(store)) {
                    hasUnadjustedTips = Boolean.TRUE;
                    unadjustedTipsCount++;
                }                                                 
            } finally {
                orderManager.getOrderSafe().unlockReadLock(orderId);                
            }
        }
    }    
    
    public boolean isWritable(OrderManager orderManager){
        // After cash out, the check reruns while the flag is unknown or true. Once the check finds
        // no new payment, the cached false is reused without rescanning.
        if (cashOutDate != null && (newPaymentsExist == null || newPaymentsExist.booleanValue()) ) {
            checkForNewPayments(orderManager);
        } 
        // Writable means no pre cash out is pending, and either the record is not cashed out or no
        // new payments arrived since.
        return preCashOutDate == null && (cashOutDate == null || !newPaymentsExist.booleanValue()); 
    }


    public boolean hasUnadjustedTips(OrderManager orderManager) {
        // Computed on first use only. preCashOut fills the cache during its scan, and
        // undoPreCashOut sets it to false rather than back to unknown.
        if (hasUnadjustedTips == null) {
            checkForUnadjustedTips(orderManager);
        }
        return hasUnadjustedTips;
    }
    
    public int getUnadjustedTipsCount(OrderManager orderManager){
        // Same lazy computation as hasUnadjustedTips; the count is only meaningful after that flag
        // has been set.
        if (hasUnadjustedTips == null) {
            checkForUnadjustedTips(orderManager);
        }
        return unadjustedTipsCount;
    }

    /**
     * Identity equality: two instances loaded for the same id count as different records.
     */
    @Override
    public boolean equals(Object obj){
        return this == obj;
    }
}
