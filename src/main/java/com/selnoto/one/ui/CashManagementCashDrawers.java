/*
 * Shows a modal screen that lists cash drawers and postponed cash-in/out records fetched from the
 * opening button's URL, and runs cash actions on the selected row. show builds the screen on the
 * UI thread, and initComponent then loads the rows through refresh and getCashDrawers. Each
 * selection change stores the chosen drawer in the cashDrawer field and asks the server whether
 * that drawer is cashed in; the answer decides which buttons are enabled. The static cashIn and
 * cashOut methods lock the drawer on the server, post the request and send an unlock from a
 * finally block. When the server answers with an error status carrying a map, they prompt the user
 * and resubmit the same request recursively.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.CashDrawer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.touchscreen.ui.CashInCashDrawer;
import com.selnoto.touchscreen.ui.CashOutCashDrawer;
import com.selnoto.touchscreen.ui.CurrencyDenominations;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * As the table's select listener, this container reacts to every row selection by updating the
 * button states and the cashDrawer field.
 */
public class CashManagementCashDrawers extends Container implements Table.SelectListener {
    private final ButtonBar<SelnotoButton> buttonBar = new ButtonBar();
    private final SelnotoButton cashIn;
    /**
     * Cancel is the one button never disabled, so the screen can always be closed.
     */
    private final SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(e -> {
        Utilities.close(CashManagementCashDrawers.this);
    }).build();
    /**
     * Four column widths that add up to 100, one for each header label and each row column built
     * in getCashDrawers.
     */
    private final int[] widths;
    private final int[] alignments;
    private final int margin = Utilities.getMargin();
    private final Table table;
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    /**
     * Server path taken from the opening button's request message and read again on every refresh.
     */
    private final String url;
    private final SelnotoButton cashiers;
    private final SelnotoButton pettyCash;
    private final SelnotoButton interimDeposit;
    private final SelnotoButton view;
    private final SelnotoButton cashOut;
    /**
     * Drawer for the selected row; set to null when a postponed record is selected and reassigned
     * by cashOut when it handles a postponed record.
     */
    private CashDrawer cashDrawer;

    private CashManagementCashDrawers(int contentWidth, Button button) {
        super(new BorderLayout());
        // Each action button calls its private method of the same name; all of them start disabled
        // until a selection enables them.
        cashIn  = new SelnotoButton.Builder().setMargin(margin, margin, 0, 0).setBgColor(0x48c0b9)
                .setFontColor(0xffffff).setText(Selnoto.getResourceBundle()
                        .getString("CASH_IN").toUpperCase()).setIcon("cash-mxn")
                        .addActionListener(e -> cashIn()).build();
        cashiers  = new SelnotoButton.Builder().setMargin(margin, margin, 0, 0).setBgColor(0x0890c7)
                .setFontColor(0xffffff).setText(Selnoto.getResourceBundle()
                        .getString("CASHIERS").toUpperCase()).setIcon("cashiers")
                        .addActionListener(e -> cashiers()).build();
        pettyCash = new SelnotoButton.Builder().setMargin(margin, margin, 0, 0).setBgColor(0x0890c7)
                .setFontColor(0xffffff).setText(Selnoto.getResourceBundle()
                        .getString("PETTY_CASH").toUpperCase()).setIcon("petty-cash")
                        .addActionListener(e -> pettyCash()).build();
        interimDeposit  = new SelnotoButton.Builder().setMargin(margin, margin, 0, 0).setBgColor(0x0890c7)
                .setFontColor(0xffffff).setText(Selnoto.getResourceBundle()
                        .getString("INTERIM_DEPOSIT").toUpperCase()).addActionListener(e -> interimDeposit()).build();
        view  = new SelnotoButton.Builder().setMargin(margin, margin, 0, 0).setBgColor(0x0890c7)
                .setFontColor(0xffffff).setText(Selnoto.getResourceBundle()
                        .getString("VIEW").toUpperCase()).setIcon("view")
                        .addActionListener(e -> view()).build();
        cashOut = new SelnotoButton.Builder().setMargin(margin, margin, 0, 0).setBgColor(0x48c0b9)
                .setFontColor(0xffffff).setText(Selnoto.getResourceBundle()
                        .getString("CASH_OUT").toUpperCase()).setIcon("cash-mxn")
                        .addActionListener(e -> cashOut()).build();
        widths = new int[] {55, 15, 15, 15};
        alignments = new int[] {LEFT, RIGHT, RIGHT, RIGHT};
        // Header order is drawer name, cash-in, cash-out and server; the postponed rows fill their
        // columns in this same order.
        Component[] header = {
            new Label(Selnoto.getResourceBundle().getString("CASH_DRAWERS")), 
            new Label(Selnoto.getResourceBundle().getString("CASH_IN")), 
            new Label(Selnoto.getResourceBundle().getString("CASH_OUT")), 
            new Label(Selnoto.getResourceBundle().getString("SERVER")), 
        };
        for(int i = 0;i < header.length;i++) {
            header[i].getAllStyles().setFgColor(Utilities.FONT_COLOR);
            header[i].getAllStyles().setFont(font);
        }
        // Stored for getCashDrawers, which runs after construction, when initComponent calls
        // refresh.
        url = button.getRequestEventMessage().getUrl();
        buttonBar.setButtons(cancel, cashiers, pettyCash, interimDeposit, view, cashOut, cashIn);
        // Buttons stay disabled until selectChanged has asked the server about the selected
        // drawer, so no action can run without a selection.
        cashIn.setEnabled(false);
        cashiers.setEnabled(false);
        pettyCash.setEnabled(false);
        interimDeposit.setEnabled(false);
        view.setEnabled(false);
        cashOut.setEnabled(false);
        table = new Table(header, widths, alignments, contentWidth, 0);
        // After this call, every change of row selection reaches selectChanged.
        table.setSelectListener(this);
        buttonBar.getAllStyles().setMarginTop(margin);
        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, buttonBar);
        buttonBar.layoutContainer();
    }

    /**
     * GETs the list at url and builds one row for each CashDrawer or postponed CashInOut, skipping
     * any other element type. If the response is not a MappableList, the table is left untouched.
     * Any exception is logged and also leaves the table as it was.
     */
    private void getCashDrawers() {
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        try {
            ResponseEventMessage message = FormManager.WSSERVICE.getRequest(url);
            Mappable mappable = message.getMappable();
            if (mappable instanceof MappableList) {
                MappableList mappableList = (MappableList) mappable;
                List<Mappable> list = mappableList.getList();
                for (Mappable mappable1 : list) {
                    if (mappable1 instanceof CashDrawer) {
                        CashDrawer cashDrawer = (CashDrawer) mappable1;
                        // Plain drawer rows fill only the name column; the three other labels stay
                        // empty, so only the first one gets a font and color.
                        Component[] columns = {
                            new Label(cashDrawer.getName()), new Label(), new Label(), new Label()
                        };
                        columns[0].getAllStyles().setFont(font);
                        columns[0].getAllStyles().setFgColor(Utilities.FONT_COLOR);
                        // The row id is the drawer id as text, and the drawer object travels with
                        // the row so selection handlers can read it back.
                        rows.add(new Table.RowInfo(columns, String.valueOf(cashDrawer.getId()), cashDrawer));                    
                    } else if (mappable1 instanceof com.selnoto.touchscreen.CashInOut) {
                        com.selnoto.touchscreen.CashInOut cashInOut = (com.selnoto.touchscreen.CashInOut)mappable1;
                        // Both the cash-in and cash-out dates of a postponed record are shown with
                        // this month-day-year and 24-hour time pattern.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");
                        Component[] columns = {
                            new Label(cashInOut.getCashDrawer().getName() + " (" + Selnoto.getResourceBundle().getString("POSTPONED") + ")"), 
                            new Label(dateFormat.format(cashInOut.getCashInDate())), 
                            new Label(dateFormat.format(cashInOut.getCashOutDate())),
                            new Label(cashInOut.getUser().getName()),
                        };
                        columns[0].getAllStyles().setFgColor(Utilities.FONT_COLOR);
                        columns[1].getAllStyles().setFgColor(Utilities.FONT_COLOR);
                        columns[2].getAllStyles().setFgColor(Utilities.FONT_COLOR);
                        columns[3].getAllStyles().setFgColor(Utilities.FONT_COLOR);
                        columns[0].getAllStyles().setFont(font);
                        columns[1].getAllStyles().setFont(font);
                        columns[2].getAllStyles().setFont(font);
                        columns[3].getAllStyles().setFont(font);
                        // The id joins the drawer id and the cash-in date, so a postponed record
                        // stays distinct from its drawer's plain row; drawer 3 gives "3" for the
                        // drawer and "3 - " plus the date text for the record.
                        rows.add(new Table.RowInfo(columns, String.valueOf(cashInOut.getCashDrawer().getId() + " - " + cashInOut.getCashInDate().toString()), cashInOut));                    
                    }  
                }
                // Rows reach the table only after the whole list has been read, so one failing
                // element drops the whole update.
                table.fillTable(rows);
                table.revalidate();
            }
        } catch (Exception e) {
            Log.e(e);
        } 
    }
    
    /**
     * Asks the server whether cashDrawer is cashed in and sets the buttons from the answer. It
     * needs cashDrawer to be non-null; any failure is logged and leaves the buttons as they were.
     */
    private void selectCashDrawer() {
        try {
            ResponseEventMessage message = FormManager.WSSERVICE.getRequest("/ui/cashInOut/cashDrawer/" + cashDrawer.getId() + "/isCashedIn");
            // A missing or non-boolean answer returns early, so no button changes.
            if (message == null || !(message.getMappable() instanceof MappableBoolean)) {
                return;
            }
            boolean isCashedIn = ((MappableBoolean)message.getMappable()).getValue();
            // Cash in requires both a drawer that is not cashed in and a user without the
            // OPEN_ALL_DRAWERS grant. For example, with isCashedIn false and no such grant, cash
            // in is enabled and the other five actions are disabled.
            cashIn.setEnabled(!isCashedIn && !Manager.getUser().isGranted("OPEN_ALL_DRAWERS"));
            cashiers.setEnabled(isCashedIn);
            pettyCash.setEnabled(isCashedIn);
            interimDeposit.setEnabled(isCashedIn);
            view.setEnabled(isCashedIn);
            cashOut.setEnabled(isCashedIn);
        } catch (Exception e) {
            Log.e(e);
        }
    }    
    
    /**
     * Builds a request describing each selected row and posts it to the cashOutView endpoint, then
     * shows the returned lines as a report titled with the row's name. A row whose response is not
     * a list is skipped. The processing overlay is removed in finally, even after an exception.
     */
    private void view() {
        AsyncModal.showProcessing();
        try {
            ArrayList<Table.RowInfo> rows = table.getSelectedRows();
            for (Table.RowInfo row : rows) {
                Object object = row.getObject();
                String name = null;
                CashOutCashDrawer cashOutCashDrawer = new CashOutCashDrawer();
                if (object instanceof CashDrawer) {
                    CashDrawer cashDrawer = (CashDrawer)object;
                    name = cashDrawer.getName();
                    cashOutCashDrawer.setCashDrawer(cashDrawer.getId());
                } else if (object instanceof com.selnoto.touchscreen.CashInOut) {
                    com.selnoto.touchscreen.CashInOut cashInWith = (com.selnoto.touchscreen.CashInOut)object;
                    name = cashInWith.getCashDrawer().getName() + " (" + Selnoto.getResourceBundle().getString("POSTPONED") + ")";
                    cashOutCashDrawer.setCashDrawer(cashInWith.getCashDrawer().getId());
                    cashOutCashDrawer.setPostponedCashInOutUser(cashInWith.getUser().getId());
                    cashOutCashDrawer.setPostponedCashInOutCashOutDate(cashInWith.getCashOutDate());
                    cashOutCashDrawer.setPostponedCashInOutCashInDate(cashInWith.getCashInDate());
                }
                ResponseEventMessage message = FormManager.WSSERVICE.postRequest("/ui/cashInOut/cashDrawer/cashOutView", Configuration.getSocketReadTimeout(), new Mappable[] {cashOutCashDrawer});
                if (message == null || !(message.getMappable() instanceof MappableList)) {
                    continue;
                }
                // The list is treated as strings without a check and wrapped as the single entry
                // of the outer list that showReport takes.
                @SuppressWarnings("unchecked")
                ArrayList<String> details = (ArrayList<String>)((MappableList)message.getMappable()).getList();
                ArrayList<ArrayList<String>> headersData = new ArrayList<>();
                headersData.add(details);
                Report.showReport(name, headersData);
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * Runs only after the user confirms. It uses the drawer stored by the last selection, then
     * calls selectCashDrawer so the buttons reflect the new cashed-in state.
     */
    private void cashIn() {
        if (Options.yesNo(Selnoto.getResourceBundle().getString("CASH_IN"), 
                Selnoto.getResourceBundle().getString("CASH_IN_CONFIRM"))) {
            CashInCashDrawer cashInCashDrawer = new CashInCashDrawer();
            cashInCashDrawer.setCashDrawer(cashDrawer.getId());
            cashIn(cashInCashDrawer);
            selectCashDrawer();
        }        
    }    
    
    /**
     * The cash-in post is sent only when the lock request returns a success Status; the unlock is
     * sent from finally whether the lock succeeded or not. An error Status with a map lets
     * processCashInPrompts add a breakdown, and then the same request is resubmitted through a
     * nested lock, post and unlock, all before this call's own unlock. An error without a map, or
     * a success Status, ends the call. Exceptions are only logged.
     */
    public static void cashIn(CashInCashDrawer cashInCashDrawer) {
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage message = FormManager.WSSERVICE.getRequest("/ui/cashDrawer/" + cashInCashDrawer.getCashDrawer() + "/lock");            
            try {
                if (message != null && message.getMappable() instanceof Status) {
                    Status status = (Status)message.getMappable();
                    if (status.isSuccess()) {
                        message = FormManager.WSSERVICE.postRequest("/ui/cashInOut/cashDrawer/cashIn", new Mappable[] {cashInCashDrawer});
                        if (message != null && message.getMappable() instanceof Status) {
                            status = (Status)message.getMappable();
                            if (status.isError()) {
                                if (status.getStatus() instanceof MappableMap) {
                                    if (processCashInPrompts(cashInCashDrawer, status)) {
                                        cashIn(cashInCashDrawer);
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                FormManager.WSSERVICE.getRequest("/ui/cashDrawer/" + cashInCashDrawer.getCashDrawer() + "/unlock");
            }
        } catch (Exception e) {
            Log.e(e);            
        } finally {
            AsyncModal.disposeProcessing();
        }
    }  
    
    /**
     * Expects status.getStatus() to be a MappableMap, which the caller checks first. It reads a
     * single currency code under promptForBreakDown and returns false when none is present or when
     * the user closes the dialog without a result.
     */
    public static boolean processCashInPrompts(CashInCashDrawer cashInCashDrawer, Status status) {
        @SuppressWarnings("unchecked")
        String finalCode = (String)((MappableMap)status.getStatus()).getMap().get("promptForBreakDown");
        if (finalCode != null) {
            CurrencyDenominations currencyDenominations = Utilities.getCurrencyDenominations(finalCode);
            // The title uses the denominations' own name before setName replaces it with the
            // currency code.
            String title = Selnoto.getResourceBundle().getString("CASH_IN") + " (" + currencyDenominations.getName() + ")";
            currencyDenominations.setName(finalCode);
            CashInOut.CashInOutInfo cashInOutInfo = CashInOut.show(title, currencyDenominations, null, true);
            if (cashInOutInfo != null) {
                // Returning true makes cashIn resubmit the request, which now carries the
                // breakdown.
                cashInCashDrawer.setCashInBreakDown(cashInOutInfo.getBreakdown());
                return true;
            }
        }
        return false;
    }
    
    /**
     * Acts only on the first selected row and only after the user confirms. A drawer row uses the
     * stored cashDrawer. A postponed row sends its user and dates and sets cashDrawer to the
     * record's drawer, so the name and the later selectCashDrawer have a drawer to use.
     */
    private void cashOut() {
        if (table.getSelectedRows().get(0) != null && Options.yesNo(Selnoto.getResourceBundle().getString("CASH_OUT"), 
                Selnoto.getResourceBundle().getString("CASH_OUT_CONFIRM"))) {
            CashOutCashDrawer cashOutCashDrawer = new CashOutCashDrawer();
            Object obj = table.getSelectedRows().get(0).getObject();
            if (cashDrawer != null && obj instanceof CashDrawer) {
                cashOutCashDrawer.setCashDrawer(cashDrawer.getId());
            } else  if (obj instanceof com.selnoto.touchscreen.CashInOut) {
                com.selnoto.touchscreen.CashInOut cashInWith = (com.selnoto.touchscreen.CashInOut)table.getSelectedRows().get(0).getObject();
                cashOutCashDrawer.setCashDrawer(cashInWith.getCashDrawer().getId());
                cashOutCashDrawer.setPostponedCashInOutUser(cashInWith.getUser().getId());
                cashOutCashDrawer.setPostponedCashInOutCashOutDate(cashInWith.getCashOutDate());
                cashOutCashDrawer.setPostponedCashInOutCashInDate(cashInWith.getCashInDate());
                cashDrawer = (CashDrawer)cashInWith.getCashDrawer();
            }
            // After the attempt, refresh reloads the rows because a postponed record may be gone,
            // and selectCashDrawer updates the buttons.
            cashOut(cashOutCashDrawer, cashDrawer.getName());
            refresh();
            selectCashDrawer();
        }
    }
    
    /**
     * Follows the same lock, post and unlock sequence as cashIn. It returns true only when a
     * cash-out post answers with a success Status, either directly or through the recursive
     * resubmission after prompts. A failed lock, a non-map error, declined prompts and exceptions
     * all give false.
     */
    public static boolean cashOut(CashOutCashDrawer cashOutCashDrawer, String cashDrawerName) {
        AsyncModal.showProcessing();
        boolean success = false;
        try {
            ResponseEventMessage message = FormManager.WSSERVICE.getRequest("/ui/cashDrawer/" + cashOutCashDrawer.getCashDrawer() + "/lock");            
            try {
                if (message != null && message.getMappable() instanceof Status) {
                    Status status = (Status)message.getMappable();
                    if (status.isSuccess()) {
                        message = FormManager.WSSERVICE.postRequest("/ui/cashInOut/cashDrawer/cashOut", new Mappable[] {cashOutCashDrawer});
                        if (message != null && message.getMappable() instanceof Status) {
                            status = (Status)message.getMappable();
                            if (status.isSuccess()) {
                                success = true;
                            } else if (status.isError()) {
                                if (status.getStatus() instanceof MappableMap) {
                                    if (processCashOutPrompts(cashOutCashDrawer, status, cashDrawerName)) {
                                        success = cashOut(cashOutCashDrawer, cashDrawerName);
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                FormManager.WSSERVICE.getRequest("/ui/cashDrawer/" + cashOutCashDrawer.getCashDrawer() + "/unlock");
            }
        } catch (Exception e) {
            Log.e(e);            
        } finally {
            AsyncModal.disposeProcessing();
        }
        return success;
    }    
    
    /**
     * Handles two kinds of server prompt, and promptYesNo takes precedence over
     * promptForBreakDown. Only the ignoreCashOutLastCashDrawer question is acted on. A yes sets
     * that flag on the request and returns true so cashOut resubmits it; any other answer returns
     * false.
     */
    public static boolean processCashOutPrompts(CashOutCashDrawer cashOutCashDrawer, Status status, String cashDrawerName) {
        @SuppressWarnings("unchecked")
        Map<String,Object> map = ((MappableMap)status.getStatus()).getMap();
        String promptYesNo = (String)map.get("promptYesNo");
        ArrayList<String> breakdowns = (ArrayList<String>)map.get("promptForBreakDown");
        if (promptYesNo != null) {
            if (promptYesNo.equals("ignoreCashOutLastCashDrawer")) {
                boolean ignoreCashOutLastCashDrawer = Options.yesNo(Selnoto.getResourceBundle().getString("CASH_OUT")+ ": " + cashDrawerName, status.getMessage());
                if (ignoreCashOutLastCashDrawer) {
                    cashOutCashDrawer.setIgnoreCashOutLastCashDrawer(ignoreCashOutLastCashDrawer);
                    return true;
                }
            }
        } else if (breakdowns != null) {
            TreeMap<String, TreeMap<Long, Integer>> cashOutBreakDownByCurrencyCode = new TreeMap<>();
            TreeMap<String, Long> cashOutAmountByCurrencyCode = new TreeMap<>();
            TreeMap<String, Integer> cashOutCountByCurrencyCode = new TreeMap<>();
            boolean stop = false;
            for (String finalCode : breakdowns) {
                CurrencyDenominations currencyDenominations = Utilities.getCurrencyDenominations(finalCode);
                String title = Selnoto.getResourceBundle().getString("CASH_OUT") + " (" + finalCode + ")";
                currencyDenominations.setName(finalCode);
                // When this is a resubmission, the count from the previous round for this currency
                // is passed to the dialog.
                Integer previousCount = cashOutCashDrawer.getCashOutCountByCurrencyCode() == null ? null : cashOutCashDrawer.getCashOutCountByCurrencyCode().get(finalCode);
                // The last argument is true when the request targets a postponed record.
                CashInOut cashInOut = new CashInOut(currencyDenominations, previousCount, false, cashOutCashDrawer.getPostponedCashInOutUser() != null);
                boolean ok = false;
                // Shows the dialog again until the count is accepted or the user leaves without
                // submitting, which sets stop and ends the loop for every currency.
                while (!ok && !stop) {
                    cashInOut.reset();
                    new Modal(title, cashInOut).show(50, true);
                    if (cashInOut.isSubmitted()) {
                        CashInOut.CashInOutInfo cashInOutInfo = cashInOut.getCashInOutInfo();
                        // The server gives calculated amounts as strings keyed by currency code; a
                        // missing entry counts as zero.
                        String calculatedCashOutAmount = (String)((HashMap<String, Object>)map.get("calculatedCashOutAmount")).get(finalCode);
                        Long calculated = calculatedCashOutAmount != null ? Long.parseLong(calculatedCashOutAmount) : 0L;
                        Boolean verifyAmount = (Boolean)map.get("verifyAmount");
                        Boolean mismatchAllowed = (Boolean)map.get("mismatchAllowed");
                        long amount = cashInOutInfo.getTotal();
                        // Verification runs only when the server sets verifyAmount and the user
                        // did not postpone. For example, with calculated 5000 and counted 4800,
                        // mismatchAllowed asks the user to confirm, and a no fires a recount
                        // activity and repeats the dialog. Without mismatchAllowed a notification
                        // is shown, ok stays false and the dialog repeats. Equal amounts show the
                        // match notification and accept the count.
                        if (!cashInOut.isPostponed() && verifyAmount != null && verifyAmount) {
                            // The counted long is boxed to Long, so equals compares the two
                            // values.
                            if (!calculated.equals(amount)) {
                                if (mismatchAllowed != null && mismatchAllowed) {
                                    String[] args = {Formatter.formatAmount(amount), Formatter.formatAmount(calculated)};
                                    ok = Options.yesNo(Selnoto.getResourceBundle().getString("CASH_OUT"), 
                                            Selnoto.getResourceBundle().getString("TOTAL_MISMATCH_CONFIRM", args));
                                    if (!ok) {
                                        Manager.fireActivity(new ActivityEvent(ActivityEvent.CASH_DRAWER_RECOUNT, cashInOut, calculated));                                        
                                    }
                                } else {
                                    String[] args = {Formatter.formatAmount(amount), Formatter.formatAmount(calculated)};
                                    Notification notification = new Notification(Selnoto.getResourceBundle().getString("CASH_OUT"), 
                                            Selnoto.getResourceBundle().getString("TOTAL_MISMATCH", args));
                                    notification.show();                                
                                }
                            } else {
                                String[] args = {Formatter.formatAmount(calculated)};
                                Notification notification = new Notification(Selnoto.getResourceBundle().getString("CASH_OUT"), 
                                        Selnoto.getResourceBundle().getString("TOTAL_MATCH", args));
                                notification.show();                                
                                ok = true;
                            }
                        } else {
                            ok = true;
                        } 
                        // Only accepted counts are recorded, so a rejected attempt leaves no
                        // partial data behind.
                        if (ok) {
                            cashOutBreakDownByCurrencyCode.put(finalCode, cashInOutInfo.getBreakdown());
                            cashOutAmountByCurrencyCode.put(finalCode, amount);
                            cashOutCountByCurrencyCode.put(finalCode, cashInOutInfo.getCount());                    
                        }
                    } else {
                        stop = true;
                    }
                }
                // Postponing discards every count gathered so far and skips the remaining
                // currencies. What remains is a count of -1 under the first listed currency code.
                if (cashInOut.isPostponed()) {
                    cashOutBreakDownByCurrencyCode.clear();
                    cashOutAmountByCurrencyCode.clear();
                    cashOutCountByCurrencyCode.clear();
                    cashOutCountByCurrencyCode.put(breakdowns.get(0), -1);
                    break;
                }
            }
            // If any dialog was cancelled, false is returned and the request keeps its earlier
            // values, so cashOut does not resubmit.
            if (!stop) {
                cashOutCashDrawer.setCashOutAmountByCurrencyCode(cashOutAmountByCurrencyCode);
                cashOutCashDrawer.setCashOutBreakDownByCurrencyCode(cashOutBreakDownByCurrencyCode);
                cashOutCashDrawer.setCashOutCountByCurrencyCode(cashOutCountByCurrencyCode);
                return true;
            }
        }
        return false;
    }    
    
    /**
     * The processing overlay is removed in finally, even if Cashiers.show throws.
     */
    private void cashiers() {
        AsyncModal.showProcessing();
        try {
            Cashiers.show(cashDrawer);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * Both this method and pettyCash pass the drawer kept in the cashDrawer field, which the last
     * selection set.
     */
    private void interimDeposit() {
        InterimDeposit.show(cashDrawer);
    }
    
    private void pettyCash() {
        new Modal(Selnoto.getResourceBundle().getString("PETTY_CASH"), new PettyCash(cashDrawer)).show();
    }

    /**
     * With an empty selection, the first row is selected again, which expects the table to have at
     * least one row. A drawer row triggers a server check of its state. A postponed row enables
     * only view and cash out and clears cashDrawer, so the drawer-only actions stay off.
     */
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> selectedRows) {
        if (selectedRows.isEmpty()) {
            table.selectRow(table.getRows().get(0), true);
        } else {
            Object object = selectedRows.get(0).getObject();
            if (object instanceof CashDrawer) {
                cashDrawer = (CashDrawer)object;
                selectCashDrawer();
            } else if (object instanceof com.selnoto.touchscreen.CashInOut) {
                cashIn.setEnabled(false);
                cashiers.setEnabled(false);
                pettyCash.setEnabled(false);
                interimDeposit.setEnabled(false);
                view.setEnabled(true);
                cashOut.setEnabled(true);
                cashDrawer = null;
            }
        }
    }
    
    /**
     * Reloads the rows, and if none is selected afterwards, selects the first row so the buttons
     * follow a real selection.
     */
    private void refresh() {
        getCashDrawers();
        if (!table.getRows().isEmpty() && table.getSelectedRowIds().isEmpty()) {
            table.setRowSelected(table.getRows().get(0), true, true);
        }
    }

    /**
     * Runs when the container becomes part of a shown form, which is when the first load of rows
     * happens.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        refresh();
    }

    /**
     * The processing overlay appears first. Building the screen is queued on the UI thread through
     * callSerially, and the overlay is removed after the modal's show call returns.
     */
    public static void show(Button button) {
        AsyncModal.showProcessing();
        Display.getInstance().callSerially(() -> {
            // The table's content width is taken as 95 percent of the modal width, matching the
            // size passed to show.
            Modal modal = new Modal(button.getLabel(), new CashManagementCashDrawers(Modal.getContentWidthFromPercentage(.95f), button));
            modal.show(95, 95);
            AsyncModal.disposeProcessing();
        });
    }    
}
