/*
 * Records the touchscreen's cash flows in the safe: user and tip pool cash-outs and drawer
 * cash-ins and cash-outs each become deposit/withdrawal entries, one per currency. Amounts travel
 * in TreeMaps keyed by currency code, holding either a total or a map from denomination to count.
 * Entries are fired as events through the store manager, and the safe is queued for saving after
 * each batch. getReport prints the current breakdown per currency.
 */
package com.selnoto.touchscreen;

import com.selnoto.touchscreen.rest.internal.ui.Application;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

public class Safe extends com.selnoto.Safe implements SettableId {

    public Safe(long id) {
        this.id = id;
    }

    /**
     * An id of -1 is ignored, so the current id is kept.
     */
    @Override
    public void setId(long id) {
        if (id != -1) {
            this.id = id;
        }
    }

    public void resetUpdated() {
        updated = false;
    }
    
    /**
     * Adds the cash-out's due amount to the running per-currency totals and treats a missing key
     * as 0, e.g. USD 500 plus 250 due gives USD 750. A zero due leaves the map untouched, and each
     * foreign currency adds its cash tendered.
     */
    public static void plus(Store store, CashInOut cio, TreeMap<String, Long> breakout) {
        long total = cio.getCashDue(Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS")), Boolean .parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES")));
        if (total != 0) {
            Long amount = breakout.get(cio.getCurrencyCode());
            breakout.put(cio.getCurrencyCode(), (amount == null ? 0 : amount) + total);           
        }
        for (String ct : cio.getForeignCurrencyCodes()) {
            CashInOut.ForeignCurrencyCashOutTotals tip = cio.getForeignCurrencyTotals(ct);
            if (tip != null) {
                Long amount = breakout.get(ct);
                breakout.put(ct, (amount == null ? 0 : amount) + tip.getCashTendered());
            }
        }
    }

    /**
     * Makes one entry per currency in the totals map. In breakdown mode without breakdowns, the
     * prompt for the store's own currency is generated and that currency records nothing, yet the
     * save is still queued.
     */
    public void addDepositWithdrawal(Store store, Terminal terminal, User user, User supervisor, TreeMap<String, Long> breakoutByCurrencyCode, TreeMap<String, TreeMap<Long, Integer>> breakdowns, Status status) {
        Iterator<String> it = breakoutByCurrencyCode.keySet().iterator();
        while(it.hasNext()) {
            String currencyCode = it.next();
        
            com.selnoto.Safe.DepositWithdrawal dw;
            if (useBreakDown()) {
                if (breakdowns == null) {
                    Application.generatePromptFor("promptForBreakDown", store.getCurrencyCode(), status);
                    dw = null;
                } else {
                    // Breakdown mode records the counts per denomination for this currency instead
                    // of its total amount.
                    dw = addDepositWithdrawal(currencyCode, terminal, user, supervisor, false, breakdowns.get(currencyCode));
                }
            } else {
                dw = addDepositWithdrawal(currencyCode, terminal, user, supervisor, false, breakoutByCurrencyCode.get(currencyCode).longValue());
            }
            
            if (dw != null) {
                Manager.getStoreManager().fireEvent(dw);
            }
        
        }
        Manager.getStoreManager().saveStoreLater(this);
    }
    
    /**
     * Every currency in the map gets an entry and an event, with no check for breakdown mode.
     */
    public void addDepositWithdrawal(TreeMap<String, TreeMap<Long, Integer>> breakdownByCurrencyCode, Store store, Terminal terminal, User user, User supervisor) {
        Iterator<String> it = breakdownByCurrencyCode.keySet().iterator();
        while(it.hasNext()) {
            String currencyCode = it.next();
        
            DepositWithdrawal dw = addDepositWithdrawal(currencyCode, terminal, user, supervisor, false, breakdownByCurrencyCode.get(currencyCode));
            Manager.getStoreManager().fireEvent(dw);
        }
        Manager.getStoreManager().saveStoreLater(this);
    }

    /**
     * The home-currency total is added only if it is non-zero, while each foreign currency that
     * has totals is included even at zero tendered. A supplied breakdown is filed under the
     * store's currency code.
     */
    public void handleUserCashOut(Store store, Terminal selectedTerminal, User user, CashInOut cio, TreeMap<Long, Integer> breakdown, Status status) {
        long cashDue = cio.getCashDue(Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS")), Boolean .parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES")));
        
        TreeMap<String, Long> breakout = new TreeMap<>();
        if (cashDue != 0) {
            breakout.put(cio.getCurrencyCode(), cashDue);
        }
        for (String ct : cio.getForeignCurrencyCodes()) {
            CashInOut.ForeignCurrencyCashOutTotals tip = cio.getForeignCurrencyTotals(ct);
            if (tip != null) {
                breakout.put(ct, tip.getCashTendered());
            }
        }
        TreeMap<String, TreeMap<Long, Integer>> breakdownByCurrencyCode = null;
        if (breakdown != null) {
            breakdownByCurrencyCode = new TreeMap<>();
            breakdownByCurrencyCode.put(store.getCurrencyCode(), breakdown);
        }
        
        addDepositWithdrawal(store, selectedTerminal, user, null, breakout, breakdownByCurrencyCode, status);
    }

    /**
     * Per-currency totals come from the store's tip pool figures, using the same two payout
     * settings as a user cash-out.
     */
    public void handleTipPoolCashOut(Store store, Terminal selectedTerminal, User user, String tipPoolName, TreeMap<Long, Integer> breakdown, Status status) {
        
        TreeMap<String, Long> breakout = store.getTipPoolCashDueTotal(tipPoolName, Boolean.parseBoolean(store.getParam("PAY_OUT_NON_CASH_TIPS")), Boolean .parseBoolean(store.getParam("PAY_OUT_DELIVERY_CHARGES")));

        TreeMap<String, TreeMap<Long, Integer>> breakdownByCurrencyCode = null;
        if (breakdown != null) {
            breakdownByCurrencyCode = new TreeMap<>();
            breakdownByCurrencyCode.put(store.getCurrencyCode(), breakdown);
        }
        
        addDepositWithdrawal(store, selectedTerminal, user, null, breakout, breakdownByCurrencyCode, status);
    }

    /**
     * Drawer counts are negated before recording, e.g. 3 bills of 2000 become -3.
     */
    public void handleCashDrawerCashIn(Store store, Terminal selectedTerminal, User user, CashInOut cio) {
        
        TreeMap<Long, Integer> breakdown = new TreeMap<>();
        for (Long bill : cio.getCashInBreakDown().keySet()) {
            breakdown.put(bill, -cio.getCashInBreakDown().get(bill).intValue());
        }
        
        com.selnoto.Safe.DepositWithdrawal dw = addDepositWithdrawal(cio.getCurrencyCode(), selectedTerminal, user, null, false, breakdown);
        // Unlike the batch adders, this method queues the save before it fires the event.
        Manager.getStoreManager().saveStoreLater(this);
        Manager.getStoreManager().fireEvent(dw);
    }
    
    /**
     * Cash leaving the drawer is recorded per currency through the batch adder, with its counts
     * unchanged.
     */
    public void handleCashDrawerCashOut(Store store, Terminal selectedTerminal, User user, CashInOut cio) {
        addDepositWithdrawal(cio.getCashOutBreakDownByCurrencyCode(), store, selectedTerminal, user, null);
    }
    
    /**
     * Builds the lines of a fixed-width printout: a header and the date, then for each currency a
     * rule, one line per denomination and a right-aligned total.
     */
    public ArrayList<String> getReport(int pageWidth) {
        ArrayList<String> report = new ArrayList<>();
        report.add("--- SAFE REPORT ---");
        report.add("");
        report.add(Formatter.formatDate(new Date()));
        report.add("");
        report.add("Safe: " + getName());

        Iterator<String> it = breakDown.keySet().iterator();
        while(it.hasNext()) {
            String currencyCode = it.next();
            TreeMap<Long, Integer> map = breakDown.get(currencyCode);
            
            report.add("");
            report.add(Formatter.rpad("", '=', pageWidth));
            report.add("");
            report.add(currencyCode + " BREAK DOWN:");
            report.add("");

            Iterator<Long> it1 = map.keySet().iterator();
            while(it1.hasNext()) {
                Long denom = it1.next();
                int amount = map.get(denom);
                // The count is padded to width 5 and followed by "x", the denomination fills 10
                // columns and " = " follows, and the product is padded into what remains of
                // pageWidth; with pageWidth 40 and no overflow that leaves 21 columns.
                String data = Formatter.rpad(Integer.toString(amount), ' ', 5) + "x";
                data += Formatter.lpad(Formatter.formatAmount(denom), ' ', 10) + " = ";
                // amount * denom unboxes to long, so a large count times a denomination is
                // computed in long arithmetic.
                data += Formatter.lpad(Formatter.formatAmount(amount * denom), ' ', pageWidth - data.length());
                report.add(data);            
            }
            report.add("");
            String data = "Total: " + Formatter.lpad(Formatter.formatAmount(getTotal(currencyCode)), ' ', 12);
            report.add(Formatter.lpad(data, ' ', pageWidth));        
        }
        return report;
    }
}
