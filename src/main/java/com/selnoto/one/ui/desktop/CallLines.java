/*
 * Shows the current caller id calls as a table in a modal and returns the call whose row is
 * clicked. When the container is initialized it registers for caller id change events and fetches
 * the call list from the web service. Each fetch clears the table, replaces the timer and rebuilds
 * one row per call, each row with a once-per-second task that advances its elapsed-time label.
 * Change events are handed to the EDT and trigger the same fetch; deinitializing unregisters the
 * listener and cancels the timer.
 */
package com.selnoto.one.ui.desktop;

import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.device.CallData;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Modal;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.Table;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.util.CallerIDHandler;
import com.selnoto.util.CallerIDHandlerAdapter;
import com.selnoto.util.DateUtils;
import com.selnoto.util.EventObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CallLines extends Container implements Table.CellListener, CallerIDHandler.CallerIdChangeListener {
    private Table table;
    /**
     * One width per column, in the same order as the header and row components; the five values
     * sum to 100.
     */
    private final int[] widths = {7, 14, 14, 55, 10};
    private final int[] alignments = {Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT};
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    private final int iconSize = Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 1.4f);
    private Timer timer;
    private CallData callData;
    private List<CallData> lineData;

    public CallLines(int visibleRows) {
        super(new BorderLayout());

        SelnotoButton ok = SelnotoButton.Builder.ok()
                                            .addActionListener(l -> Utilities.close(this))
                                            .build();

        SelnotoButton up = SelnotoButton.Builder.scrollButton(true)
                                            .build();

        SelnotoButton down = SelnotoButton.Builder.scrollButton(false)
                                              .build();

        Label lblCheck = new Label();
        Label lblNumber = new Label("Line Number");
        Label lblPhone = new Label(Selnoto.getResourceBundle().getString("PHONE_NUMBER"));
        Label lblName = new Label(Selnoto.getResourceBundle().getString("NAME"));
        Label lblTime = new Label("Elapsed");
        Component[] components = {lblCheck, lblNumber, lblPhone, lblName, lblTime};

        lblNumber.getAllStyles().setFont(font);
        lblPhone.getAllStyles().setFont(font);
        lblName.getAllStyles().setFont(font);
        lblTime.getAllStyles().setFont(font);
        lblNumber.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        lblPhone.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        lblName.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        lblTime.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        lblNumber.setEndsWith3Points(true);
        lblPhone.setEndsWith3Points(true);
        lblName.setEndsWith3Points(true);
        lblTime.setEndsWith3Points(true);

        table = new Table(components, widths, alignments, visibleRows, 3);
        table.setAlternateColors();
        table.getAllStyles().setMarginBottom(8);
        // Row clicks arrive at onCellClicked, which records the call and closes this view.
        table.setCellListener(this);

        table.getSelnotoScrollable().setScrollUp(up);
        table.getSelnotoScrollable().setScrollDown(down);

        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(up, ok, down));
    }

    private void refreshTable() {
        try {
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/callerId").getMappable();
            // Only a MappableList reply changes anything; any other reply leaves the table and
            // timer as they were, and a failing request is logged and ignored.
            if(mappable instanceof MappableList) {
                lineData = ((MappableList) mappable).getList();
                table.clearAllRows();
                // A cancelled Timer cannot schedule again, so the old one is cancelled to stop the
                // tasks of the rows being cleared, and a fresh one takes the new rows' tasks. This
                // needs timer to be non-null, which initComponent ensures by creating it before
                // the first refresh.
                timer.cancel();
                timer = new Timer();
                fillTable();
            }
        } catch(Exception e) {
            Log.e(e);
        }
    }

    private void fillTable() {
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        // An empty list yields an empty table and no scheduled tasks.
        for(CallData data : lineData) {

            Label lblCheck = new Label();
            Label lblNumber = new Label(String.valueOf(data.getLineNum()));
            Label lblPhone = new Label(data.getPhone());
            Label lblName = new Label(data.getName());
            // The initial text comes from the server's elapsed value; the task scheduled below
            // takes over one second later.
            Label lblTime = new Label(DateUtils.formatElapsedInWords(data.getElapsed(), true));
            Component[] components = {lblCheck, lblNumber, lblPhone, lblName, lblTime};

            if(data.isProcessed()) {
                lblCheck.setIcon(Utilities.getIcon("ok", Utilities.FONT_COLOR, iconSize));
            }

            lblNumber.getAllStyles().setFont(font);
            lblPhone.getAllStyles().setFont(font);
            lblName.getAllStyles().setFont(font);
            lblTime.getAllStyles().setFont(font);
            lblNumber.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            lblPhone.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            lblName.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            lblTime.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            lblNumber.setEndsWith3Points(true);
            lblPhone.setEndsWith3Points(true);
            lblName.setEndsWith3Points(true);
            lblTime.setEndsWith3Points(true);

            // The row is keyed on the call id and carries the CallData itself, which onCellClicked
            // reads back.
            rows.add(new Table.RowInfo(components, data.getId(), data));
            try {
                // First run after 1000 ms, then every 1000 ms, all on the one shared timer.
                timer.schedule(new CountdownTask(lblTime, data.getElapsed()),  1000, 1000);
            } catch(Exception e) {
                Log.e(e);
            }
        }
        table.fillTable(rows);
        table.revalidate();
    }

    /**
     * Null until a row is clicked.
     */
    public CallData getCallData() {
        return callData;
    }

    @Override
    public void onCellClicked(Table.RowInfo row, int column, ArrayList<Table.RowInfo> rows) {
        callData = ((CallData)row.getObject());
        Utilities.close(this);
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // The timer has to exist before refreshTable, which cancels and replaces it.
        timer = new Timer();
        Selnoto.getManager().getCallerIDHandler().addEventListener(this);
        refreshTable();
    }

    @Override
    protected void deinitialize() {
        Selnoto.getManager().getCallerIDHandler().removeEventListener(this);
        // Stops every countdown task of the current rows.
        timer.cancel();
        timer = null;
        super.deinitialize();
    }

    @Override
    public void fireChange(EventObject event) {
        if(event instanceof CallerIDHandlerAdapter.CalledIdChangeEvent) {
            // The refetch and table rebuild touch components, so they are deferred to the EDT with
            // callSerially.
            Display.getInstance().callSerially(() -> {
                refreshTable();
            });
        }
    }

    public static CallData show() {

        CallLines callLines = new CallLines(Modal.getContentWidthFromPercentage(0.6f));

        Modal dlg = new Modal("", callLines);
        dlg.show(60, true);

        // Holds the call from the clicked row, or null if the view was closed with OK.
        return callLines.getCallData();
    }


    /**
     * Non-static inner class, so the revalidate in run refers to the enclosing CallLines.
     */
    class CountdownTask extends TimerTask {

        private Label label;
        private long start;

        /**
         * Constructor
         * 
         * @param label the label showing the elapsed time
         * @param elapsed the elapsed time at creation
         */
        public CountdownTask(Label label, long elapsed) {
            this.label = label;
            // Converts the elapsed value into the moment the call began, so each tick recomputes
            // elapsed from the clock rather than adding up ticks.
            start = DateUtils.getDateFromElapsed(elapsed).getTime();
        }

        @Override
        public void run() {
            // Computed on the timer thread; only the label update runs on the EDT. For example, a
            // call 65 s old when the task was created shows about 68 s after three ticks.
            long elapsed = System.currentTimeMillis() - start;
            Display.getInstance().callSerially(() -> {
                label.setText(DateUtils.formatElapsedInWords(elapsed, true));
                revalidate();
            });
        }
    }


}
