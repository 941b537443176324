/*
 * Shows a modal table of users who have cashed out, loaded from the URL carried by the launching
 * button's request message and sorted so the earliest cash-out comes first. The constructor builds
 * the table and the button bar with both report buttons disabled. initComponent then loads the
 * rows, selects the first one and enables the report buttons only when a row exists. Each report
 * action reads the CashInOut attached to the first selected row, posts it to a server view and
 * hands the returned strings to Report.showReport; show is the only way to create the panel.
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
import com.selnoto.touchscreen.CashInOut;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Button;
import com.selnoto.util.Formatter;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CashManagementUsersReports extends Container  {

    /**
     * One font is shared by the header labels and every row label, so headers and rows render at
     * the same configured order-detail size.
     */
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());

    /**
     * The pattern prints the abbreviated month, day and year, then 24-hour time with seconds; it
     * fills the second column of each row.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy - HH:mm:ss");
    private final int margin = Utilities.getMargin();

    /**
     * Cancel closes this whole container through Utilities.close rather than just its modal.
     */
    private SelnotoButton cancel = SelnotoButton.Builder.cancel()
                                            .setMargin(margin, 0, 0, margin / 2)
                                            .addActionListener(e -> Utilities.close(CashManagementUsersReports.this))
                                            .build();

    private SelnotoButton report = new SelnotoButton.Builder()
                                            .setMargin(margin, 0, margin / 2, margin / 2)
                                            .setBgColor(561351)
                                            .setFontColor(16777215)
                                            .setText(Selnoto.getResourceBundle().getString("REPORT").toUpperCase())
                                            .addActionListener(e -> report())
                                            .build();
    
    private SelnotoButton detailedReport = new SelnotoButton.Builder()
                                            .setMargin(margin, 0, margin / 2, 0)
                                            .setBgColor(561351)
                                            .setFontColor(16777215)
                                            .setText(Selnoto.getResourceBundle().getString("DETAILED_REPORT").toUpperCase())
                                            .addActionListener(e -> detailedReport())
                                            .build();

    /**
     * Read once at construction and passed to getCashDue for every row; Boolean.parseBoolean
     * yields false for null or for any value other than "true" in any letter case.
     */
    private boolean payOutNonCashTips = Boolean.parseBoolean(Manager.getStore().getParam("PAY_OUT_NON_CASH_TIPS"));

    private boolean payOutDeliveryCharges = Boolean.parseBoolean(Manager.getStore().getParam("PAY_OUT_DELIVERY_CHARGES"));

    /**
     * Relative widths for the server, cash-out time and net cash due columns; together they add up
     * to 100.
     */
    private final int[] widths = new int[]{40, 30, 30};

    /**
     * Only the currency column is right-aligned, so amounts line up by their last digit.
     */
    private final int[] alignments = new int[]{Component.LEFT, Component.LEFT, Component.RIGHT};
    
    private final Table table;
    
    /**
     * Taken from the launching button's request message; getCashedOutUsers sends a GET to it each
     * time the list is loaded.
     */
    private final String url;

    /**
     * Private, so instances come only from show, which always supplies a button whose request
     * message holds the list URL.
     */
    @SuppressWarnings("LeakingThisInConstructor")
    private CashManagementUsersReports(int parentWidth, Button button) {
        super(new BorderLayout());
        
        Label[] cols = new Label[]{new Label(Selnoto.getResourceBundle().getString("SERVER")), 
                                new Label(Selnoto.getResourceBundle().getString("CASH_OUT")),
                                new Label(Selnoto.getResourceBundle().getString("NET_CASH_DUE"))}; 

        for (Label label : cols) {
            label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            label.getAllStyles().setFont(font);
        }

        table = new Table(cols, widths, alignments, parentWidth, 0);
        this.url = button.getRequestEventMessage().getUrl();
        table.setAlternateColors();
        table.setSortingEnabled(true);

        // Both report actions read row 0 of the selection, so they start disabled and are enabled
        // only after initComponent has selected a row.
        detailedReport.setEnabled(false);
        report.setEnabled(false);

        setSameWidth(report, detailedReport, cancel);

        this.add(BorderLayout.CENTER, table); 
        this.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(cancel, report, detailedReport));
    }
    
    /**
     * Loads the data here rather than in the constructor. The check for an existing selection
     * leaves a current selection, and the button states, untouched.
     */
    @Override
    protected void initComponent() {
        super.initComponent();
        
        getCashedOutUsers();
        if(!this.table.getRows().isEmpty() && this.table.getSelectedRows().isEmpty()) {
            // After sorting, row 0 is the earliest cash-out.
            this.table.setRowSelected(this.table.getRows().get(0), true, true);
            detailedReport.setEnabled(true);
            report.setEnabled(true);
        } 
    }
    
    
    /**
     * Builds all rows into a local list and fills the table once. On an error status, or on an
     * exception, the table is filled with whatever rows were built before the failure, possibly
     * none.
     */
    private void getCashedOutUsers() {
        ArrayList<Table.RowInfo> list = new ArrayList<>();
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage rem = FormManager.WSSERVICE.getRequest(url);
            Mappable mappable = rem.getMappable();
            if(mappable instanceof MappableList){
                // The list elements are assumed to be CashInOut; any other element type fails
                // during the sort or the loop and ends up in the catch.
                List<CashInOut> cashedOutUsers = (List<CashInOut>) ((MappableList)rem.getMappable()).getList();
                // Ascending by epoch milliseconds, so a cash-out at 1000 ms is placed before one
                // at 2000 ms.
                Collections.sort(cashedOutUsers, (CashInOut p1, CashInOut p2) -> {
                    return Long.compare(p1.getCashOutDate().getTime(), p2.getCashOutDate().getTime());
                 });
                for(CashInOut cashedOutUser: cashedOutUsers){
                    Label cols[] = new Label[]{new Label(cashedOutUser.getUser().getName()),
                        new Label(formatter.format(cashedOutUser.getCashOutDate())),
                        new Label(Formatter.formatCurrency(cashedOutUser.getCashDue(payOutNonCashTips, payOutDeliveryCharges)))};
                    for(Label label : cols) {
                        label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                        label.getAllStyles().setFont(font);
                    }
                    // The row key joins the user id and the date text, e.g. user 7 gives "7 - "
                    // followed by the date; the CashInOut is attached so both report actions can
                    // retrieve it from the selection.
                    list.add(new Table.RowInfo(cols, String.valueOf(cashedOutUser.getUser().getId() + " - " + cashedOutUser.getCashOutDate().toString()), cashedOutUser));
                }
            } else if(mappable instanceof Status && ((Status) mappable).isError()){
                // A server error status closes the panel instead of showing an empty table.
                Utilities.close(this);
            }
        } catch(Exception err){
            Log.e(err);
        } finally {
            // Runs on success and failure alike, so the processing indicator never stays on
            // screen.
            AsyncModal.disposeProcessing();
        }
        this.table.fillTable(list);
        this.table.revalidate(); 
    }

    /**
     * Posts the selected CashInOut as a one-element array to the summary view. A list reply is
     * wrapped in a one-element outer list, because showReport takes a list of tables. Any other
     * reply shows nothing.
     */
    private void report(){
        CashInOut cashInOut =  (CashInOut)this.table.getSelectedRows().get(0).getObject();
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage rem = FormManager.WSSERVICE.postRequest("/ui/cashInOut/user/cashedOutView",new Mappable[]{cashInOut});
            if(rem.getMappable() instanceof MappableList){
                ArrayList<String> reportTables = (ArrayList<String>)((MappableList) rem.getMappable()).getList();
                ArrayList<ArrayList<String>> reportTablesList = new ArrayList<>();
                reportTablesList.add(reportTables);
                Report.showReport(Selnoto.getResourceBundle().getString("CASH_DRAWERS"), reportTablesList);
            }
        } catch (Exception err) { 
            Log.e(err); 
        } finally{
            AsyncModal.disposeProcessing();
        }
    }
    
    /**
     * Same flow as report, but against the detailed view endpoint.
     */
    private void detailedReport(){
        CashInOut cashInOut =  (CashInOut)this.table.getSelectedRows().get(0).getObject();
        AsyncModal.showProcessing();
        try {
            ResponseEventMessage rem = FormManager.WSSERVICE.postRequest("/ui/cashInOut/user/cashedOutDetailedView",new Mappable[]{cashInOut});
            if(rem.getMappable() instanceof MappableList){
                ArrayList<String> reportTables = (ArrayList<String>)((MappableList) rem.getMappable()).getList();
                ArrayList<ArrayList<String>> reportTablesList = new ArrayList<>();
                reportTablesList.add(reportTables);
                Report.showReport(Selnoto.getResourceBundle().getString("CASH_DRAWERS"), reportTablesList);
            }
        } catch (Exception err) { 
            Log.e(err); 
        } finally{
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * The table is sized to 95% of the modal content width, and the modal itself is opened at 95
     * by 95.
     */
    public static void show(Button but) {
        Modal modal =  new Modal(but.getLabel(), new CashManagementUsersReports(Modal.getContentWidthFromPercentage(0.95f), but));
        modal.show(95, 95);
    }

}
