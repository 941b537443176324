/*
 * Lists past cash drawer sessions in a sortable five-column table inside a modal that takes 95% of
 * the screen in each direction, and opens a summary or detailed report for the selected session.
 * The constructor builds the header labels, the table and three buttons, with the two report
 * buttons disabled. Every initComponent reloads the rows from the launching button's URL, ordered
 * by cash-in time. If rows exist and none is selected, it selects the first row and enables the
 * report buttons. Each report action posts the selected CashInOut to a server view and shows the
 * returned list as one report row.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.Table.RowInfo;
import com.selnoto.touchscreen.CashInOut;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CashManagementCashDrawersReports extends Container {
    /**
     * Five equal shares, one per column: server, drawer, cash in, cash out, amount.
     */
    private final int[] widths = new int[]{20, 20, 20, 20, 20};
    /**
     * Only the amount column is right-aligned.
     */
    private final int[] alignments = new int[]{Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT, Component.RIGHT};
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    /**
     * Prints the month abbreviation, the two-digit day and the year, then the time on a 24-hour
     * clock.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
    private final int margin = Utilities.getMargin();
    private final SelnotoButton cancel;
    private final SelnotoButton report;
    private final SelnotoButton detailedReport;
    private final Table table;
    /**
     * Taken from the launching button's request and fetched again on every initComponent.
     */
    private final String url;
        
    private CashManagementCashDrawersReports(int w, Button button) {
        super(new BorderLayout());
        
        cancel = SelnotoButton.Builder.cancel()
                .setMargin(margin, 0, 0, margin / 2)
                .addActionListener(l -> {
                    Utilities.close(this);
                })
                .build();
        
        report = new SelnotoButton.Builder()
                .setMargin(margin, 0, margin / 2, margin / 2)
                .setBgColor(561351)
                .setFontColor(0xFFFFFF)
                .setText(Selnoto.getResourceBundle().getString("REPORT").toUpperCase())
                .addActionListener(l -> report())
                .build();
        
         detailedReport = new SelnotoButton.Builder()
                .setMargin(margin, 0, margin / 2, 0)
                .setBgColor(561351)
                .setFontColor(0xFFFFFF)
                .setText(Selnoto.getResourceBundle().getString("DETAILED_REPORT").toUpperCase())
                .addActionListener(l -> detailedReport())
                .build();
        
        Label server = new Label(Selnoto.getResourceBundle().getString("SERVER"));
        Label cashDrawer = new Label(Selnoto.getResourceBundle().getString("CASH_DRAWER"));
        Label cashIn = new Label(Selnoto.getResourceBundle().getString("CASH_IN"));
        Label cashOut = new Label(Selnoto.getResourceBundle().getString("CASH_OUT"));
        Label amount = new Label(Selnoto.getResourceBundle().getString("AMOUNT"));
        Component[] cmps = new Component[]{                
            server,
            cashDrawer,
            cashIn,
            cashOut,
            amount,
            
        };
        server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        cashDrawer.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        cashIn.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        cashOut.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amount.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        server.getAllStyles().setFont(font);
        cashDrawer.getAllStyles().setFont(font);
        cashIn.getAllStyles().setFont(font);
        cashOut.getAllStyles().setFont(font);
        amount.getAllStyles().setFont(font);
                
        table = new Table(cmps, widths, alignments, w, 0);
        url = button.getRequestEventMessage().getUrl();
        table.setAlternateColors();
        table.setSortingEnabled(true);
        // Columns 2 and 3 are cash in and cash out. Their cells also carry millisecond timestamps
        // as component names, set in getCashDrawers.
        table.setColumnSort(2, Table.timeSort());
        table.setColumnSort(3, Table.timeSort());
        // Both report methods read selected row 0, so they stay disabled until initComponent
        // selects a row.
        detailedReport.setEnabled(false);
        report.setEnabled(false);
        setSameWidth(cancel, report, detailedReport);
        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel, report, detailedReport));
    }
    
    @Override
    protected void initComponent() {
        super.initComponent();
        // Runs on every attach, so the table is refreshed each time the screen is shown.
        getCashDrawers();
        // With no rows the report buttons stay disabled; an existing selection is left as it is.
        if(!table.getRows().isEmpty() && table.getSelectedRows().isEmpty()) {
            table.setRowSelected(table.getRows().get(0), true, true);
            detailedReport.setEnabled(true);
            report.setEnabled(true);
        }
    }
    
    private void getCashDrawers() {
        
        ArrayList<RowInfo> rows = new ArrayList<>();
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage msg = FormManager.WSSERVICE.getRequest(url);
           // Only a MappableList fills rows. An error Status closes the modal, and any other reply
           // leaves the list empty.
           if(msg.getMappable() instanceof MappableList) {
               List<CashInOut> list = ((MappableList)msg.getMappable()).getList();
                // Sorts the returned list in place by ascending cash-in time. For example,
                // sessions starting at 1000 ms and 500 ms end up ordered 500 then 1000.
                Collections.sort(list, (Object t, Object t1) -> {
                    return Long.compare(((CashInOut)t).getCashInDate().getTime(), ((CashInOut)t1).getCashInDate().getTime());
                });
                for (CashInOut cashDrawer : list) {
                    Label cashDrawerUser = new Label(cashDrawer.getUser().getName());
                    Label cashDrawerName = new Label(cashDrawer.getCashDrawer().getName());
                    Label in = new Label(formatter.format(cashDrawer.getCashInDate()));
                    Label out = new Label(formatter.format(cashDrawer.getCashOutDate()));
                    Label amount = new Label(Formatter.formatCurrency(cashDrawer.getCashOutAmount()));
                    Component[] cmps = new Component[]{
                        cashDrawerUser,
                        cashDrawerName,
                        in,
                        out,
                        amount
                    };  
                    cashDrawerUser.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    cashDrawerName.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    in.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    out.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    amount.getAllStyles().setFgColor(Utilities.FONT_COLOR);

                    cashDrawerUser.getAllStyles().setFont(font);
                    cashDrawerName.getAllStyles().setFont(font);
                    in.getAllStyles().setFont(font);
                    out.getAllStyles().setFont(font);
                    amount.getAllStyles().setFont(font);

                    // Stores the raw times beside the formatted text, so the time columns keep the
                    // exact instant.
                    in.setName(Long.toString(cashDrawer.getCashInDate().getTime()));
                    out.setName(Long.toString(cashDrawer.getCashOutDate().getTime()));

                    // The key joins the drawer id and the cash-in millis, so drawer 7 cashed in at
                    // 1000 gives "7 - 1000", which keeps separate sessions of one drawer apart.
                    // The CashInOut rides along as the row object that the report methods read.
                    RowInfo rowInfo = new RowInfo(cmps, String.valueOf(cashDrawer.getCashDrawer().getId() + " - " + cashDrawer.getCashInDate().getTime()), cashDrawer);
                    rows.add(rowInfo);
                }
           } else if(msg.getMappable() instanceof Status && ((Status)msg.getMappable()).isError()) {
               Utilities.close(this);
           }
        } catch(Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
        // Runs after the request whatever the outcome, so a failed load fills the table with an
        // empty list.
        table.fillTable(rows);
        table.revalidate();
    }  
    
    private void report() {
        // Reaches here only after a selection exists, because the button is enabled only then.
        CashInOut cashInOut = (CashInOut)table.getSelectedRows().get(0).getObject();
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage msg = FormManager.WSSERVICE
                    .postRequest("/ui/cashInOut/cashDrawer/cashedOutView", new Mappable[]{cashInOut});          
            if(msg.getMappable() instanceof MappableList) {
                MappableList list = (MappableList)msg.getMappable();
                ArrayList<ArrayList<String>> rows = new ArrayList<>();
                rows.add((ArrayList<String>)list.getList());    
                Report.showReport(Selnoto.getResourceBundle().getString("CASH_DRAWERS"), rows);                
            }                
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    private void detailedReport() {
        CashInOut cashInOut = (CashInOut)table.getSelectedRows().get(0).getObject();
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage msg = FormManager.WSSERVICE
                    .postRequest("/ui/cashInOut/cashDrawer/cashedOutDetailedView", new Mappable[]{cashInOut});          
            if(msg.getMappable() instanceof MappableList) {
                MappableList list = (MappableList)msg.getMappable();
                ArrayList<ArrayList<String>> rows = new ArrayList<>();
                rows.add((ArrayList<String>)list.getList());    
                Report.showReport(Selnoto.getResourceBundle().getString("CASH_DRAWERS"), rows);                
            }                
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    public static void show(Button button) {
        // The content width is computed first because the table's column widths are sized from it.
        new Modal(button.getLabel(), new CashManagementCashDrawersReports(Modal.getContentWidthFromPercentage(.95f), button)).show(95, 95);
    }

}
