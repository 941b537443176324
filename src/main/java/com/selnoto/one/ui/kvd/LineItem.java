/*
 * Shows a kitchen display of line items fetched from a web-service path that depends on the
 * all-day summary flag, with a header of queue statistics and a bar of summary buttons under the
 * table. fillTable rebuilds every row and summary button from one request and keeps the selected
 * index and scroll position; bump, recall, cell touches, on-screen buttons and bump-bar keys send
 * requests and then rebuild. Order-change events only set a refresh flag under lock, and a
 * one-second timer started in initComponent consumes that flag to rebuild on the UI thread, or
 * otherwise toggles blink, tints rush rows and rewrites elapsed-time labels. A one-minute task on
 * the same timer refreshes only the header, and deinitialize removes the listeners and cancels the
 * timer.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.KitchenDisplay;
import com.selnoto.db.Mappable;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.one.ui.ButtonBar;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.one.ui.Table;
import com.selnoto.one.ui.Utilities;
import com.selnoto.ordyximpl.KeyEventListener;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.KVDLineItem;
import com.selnoto.touchscreen.ui.KVDLineItems;
import com.selnoto.touchscreen.ui.KVDOrderChange;
import com.selnoto.touchscreen.ui.KVDSummaryItem;
import com.selnoto.util.ColorUtils;
import com.selnoto.util.DateUtils;
import com.selnoto.util.KeyEventDispatcher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own table select listener, bump-bar key listener and web-service event listener; the
 * key and event listeners are registered only while the component is initialized.
 */
public class LineItem extends Container implements Table.SelectListener, KeyEventListener, EventMessageListener {

    /**
     * Passed to Utilities.manipulateColor for rush rows whose isAlternate() is true, so the
     * blended rush color still follows the table's alternate-row striping.
     */
    private static final float ALTERNATE_FACTOR = .95F;
    /**
     * Values of the TS_KVD_BUMP_BAR_TYPE parameter; keyCodePressed picks its key mapping by
     * comparing against these three.
     */
    private static int BUMP_BAR_TYPE_LOGIC_CONTROLS = 0;
    private static int BUMP_BAR_TYPE_TG3_20 = 1;
    private static int BUMP_BAR_TYPE_QSR = 2;

    /**
     * Recreated in initComponent and cancelled and nulled in deinitialize; both periodic tasks
     * share it, so cancelling it stops both.
     */
    private Timer timer;

    /**
     * Guards refresh, which fireEvent and the timer thread touch off the UI thread while fillTable
     * reads it on the UI thread.
     */
    final Object lock = new Object();
    /**
     * One entry per column, in the same order as the six header labels and the six cells of each
     * row; the widths add up to 18+8+38+18+10+8 = 100.
     */
    private final int[] widthPercentages = {18, 8, 38, 18, 10, 8};
    private final int[] alignments = {Component.LEFT, Component.CENTER, Component.LEFT, Component.LEFT, Component.LEFT, Component.CENTER};
    /**
     * rushColor is blended into an unselected rush row's own background; rushSelectColor is used
     * as is for a selected rush row on non-blink ticks.
     */
    private final int rushColor = 0xFFFF;
    private final int rushSelectColor = 0x7F80;
    private final Container container = new Container(new BorderLayout());
    private final Container header = new Container(new BorderLayout(), "StatusBarBackground");
    private final Label headerLabel = new Label();
    private final int margin = Utilities.getMargin();
    /**
     * Maps each elapsed-time label to the date it counts from; fillTable clears and refills it,
     * and the one-second task rewrites every label's text from it.
     */
    final HashMap<Label,Date> refreshTimeMap = new HashMap<>();
    /**
     * Appended to the request path, so the server is asked for "/ui/kvd/lineItem/true" or
     * "/ui/kvd/lineItem/false"; any summary button flips it.
     */
    private boolean allDaySummary = false;
    private int bumpBarType = BUMP_BAR_TYPE_LOGIC_CONTROLS;

    /**
     * refresh is set by fireEvent and consumed by fillTable or the timer task; blink flips on each
     * one-second tick that does not rebuild.
     */
    boolean refresh = false;
    boolean blink = false;

    final Table table;
    private final ButtonBar summaryButtonBar;

    /**
     * Builds the header, the table and the optional button bar once; the rows themselves come
     * later from fillTable, first called in initComponent.
     */
    public LineItem() {
        super(new BorderLayout());

        container.getAllStyles().setMargin(margin, margin, margin, margin);

        // Table width is the display width minus the container's left and right margins, e.g. a
        // 1280 px display with 10 px margins gives 1260 px.
        int w = Display.getInstance().getDisplayWidth() -
                container.getStyle().getHorizontalMargins();
        Font dFont = Utilities.font(Configuration.getKVDStatusFontSize(),
                Configuration.getKVDStatusFontBold() ? "MainBold" : "MainRegular");
        Font font = Utilities.font(Configuration.getKVDFontSize(), "MainBold");

        // q and d stay without text, so the first column (elapsed times) and last column (voided
        // count) have blank headers.
        Label q = new Label();
        Label h = new Label("#");
        Label n = new Label(Selnoto.getResourceBundle().getString("NAME"));
        Label o = new Label(Selnoto.getResourceBundle().getString("ORDER_NAME"));
        Label dependenciesHeader = new Label();
        Label d = new Label();
        table = new Table(new Component[]{q, h, n, o, dependenciesHeader, d}, widthPercentages, alignments, w, 2);
        summaryButtonBar = new ButtonBar();

        table.setAlternateColors();
        table.setSelectListener(this);
        // When enabled, touching any cell of a row bumps that row directly through bump(RowInfo).
        if (Configuration.getBooleanParam("TS_KVD_BUMP_ON_TOUCH")) {
            table.setCellListener((rowInfo, cell, list) -> bump(rowInfo));
        }

        h.getAllStyles().setFont(font);
        n.getAllStyles().setFont(font);
        o.getAllStyles().setFont(font);
        dependenciesHeader.getAllStyles().setFont(font);

        h.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        n.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        o.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        dependenciesHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        headerLabel.getAllStyles().setFont(dFont);
        headerLabel.getAllStyles().setFgColor(0xFFFFFF);
        headerLabel.getAllStyles().setAlignment(Component.CENTER);
        header.add(BorderLayout.CENTER, headerLabel);

        // The on-screen bar offers the same actions as the bump-bar keys: bump, up, down, the
        // change menu, recall and the dependencies view.
        if(Configuration.getBooleanParam("TS_KVD_SHOW_BUMP_BAR")) {
            SelnotoButton bumpButton = new SelnotoButton.Builder().setText("BUMP")
                    .setMargin(0, 0, 0, margin/2).addActionListener(e -> bump())
                    .setBgColor(0x48C0B9).build();
            SelnotoButton upButton = SelnotoButton.Builder.scrollButton(true)
                    .addActionListener(e -> up()).setMargin(0, 0, margin / 2, margin / 2).build();
            SelnotoButton downButton = SelnotoButton.Builder.scrollButton(false)
                    .setMargin(0,0,margin/2,margin/2).addActionListener(e -> down()).build();
            SelnotoButton changeButton = new SelnotoButton.Builder().setMargin(0, 0, margin / 2, margin / 2)
                    .setText(Selnoto.getResourceBundle().getString("ORDER_MENU_CHANGE_MENU").toUpperCase()).addActionListener(e -> LineItemMenu.show(this)).setIcon("menu").build();
            SelnotoButton recallButton = new SelnotoButton.Builder().setMargin(0,0,margin/2,margin/2)
                    .setText("RECALL").setIcon("refresh").addActionListener(e -> recall()).build();
            SelnotoButton dependenciesButton = new SelnotoButton.Builder().setMargin(0,0,margin/2,0)
                    .addActionListener(e -> showDependencies())
                    .setText(Selnoto.getResourceBundle().getString("FILLED_CIRCLE") + Selnoto.getResourceBundle().getString("CIRCLE")).build();
            ButtonBar buttonsBar = new ButtonBar(bumpButton,upButton,downButton,changeButton,recallButton,dependenciesButton);
            buttonsBar.getAllStyles().setMargin(0,margin,margin,margin);
            add(BorderLayout.SOUTH, buttonsBar);
        }

        // Read only here, so a changed parameter takes effect only for a newly built LineItem.
        bumpBarType = Configuration.getIntegerParam("TS_KVD_BUMP_BAR_TYPE", BUMP_BAR_TYPE_LOGIC_CONTROLS);

        container.add(BorderLayout.CENTER, table);
        container.add(BorderLayout.SOUTH, summaryButtonBar);
        add(BorderLayout.NORTH, header);
        add(BorderLayout.CENTER, container);

    }

    /**
     * Elapsed time is now minus the date in milliseconds, e.g. a date 90 seconds ago passes 90000
     * to formatElapsed; date must not be null, which every caller checks first.
     */
    final String getElapsedStr(final Date date) {
        return DateUtils.formatElapsed(System.currentTimeMillis()-date.getTime(), true, false);
    }


    /**
     * Requests the same path as fillTable but only rewrites the header; a response of another type
     * is ignored and any exception is logged, leaving the old header text.
     */
    final void updateCenterLabel(){
        try {
            KVDLineItems lineItems;
            Mappable resp = FormManager.WSSERVICE.getRequest("/ui/kvd/lineItem/"+allDaySummary).getMappable();
            if(resp instanceof KVDLineItems){
                lineItems = (KVDLineItems)resp;

                setHeaderLabel(lineItems);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Served count is total minus pending, e.g. total 25 and pending 7 shows "Items in Queue: 7 -
     * Total Items Served: 18".
     */
    private void setHeaderLabel(final KVDLineItems lineItems){
        headerLabel.setText(
                "Items in Queue: " +
                lineItems.getPendingItemCount() +
                " - Total Items Served: " +
                (lineItems.getTotalItemCount()-lineItems.getPendingItemCount()) +
                " - Avg Time Per Item: " +
                DateUtils.formatElapsed(lineItems.getAverageTimePerItem(), true, false)
        );
    }

    /**
     * A pending refresh turns any call into a forced rebuild; clearing the flag under lock keeps
     * the timer task from rebuilding again for the same event.
     */
    final void fillTable(boolean force) {
        synchronized (lock) {
            if (refresh) {
                refresh = false;
                force = true;
            }
        }
        if (force) {
            Log.p("fillTable");
            // The selected index and scroll offset are captured before the rows are cleared so
            // they can be restored once the new rows are in.
            int selected = 0;
            ArrayList<Table.RowInfo> sel = table.getSelectedRows();
            if (!sel.isEmpty()) {
                selected = table.getRows().indexOf(sel.get(0));
            }
            int pos = table.getSelnotoScrollable().getScrollY();

            // Old rows and label timers are dropped before the request, so if it fails or returns
            // another type the table stays empty until the next rebuild.
            refreshTimeMap.clear();
            table.clearAllRows();
            try {
                Mappable resp = FormManager.WSSERVICE.getRequest("/ui/kvd/lineItem/"+allDaySummary).getMappable();
                if(resp instanceof KVDLineItems){

                    KVDLineItems lineItems = (KVDLineItems)resp;

                    List<KVDLineItem> items = lineItems.getLineItems();
                    List<KVDSummaryItem> summaryItems = lineItems.getSummaryItems();
                    ArrayList<Container> buttons = new ArrayList<>();

                    ArrayList<Table.RowInfo> rows = new ArrayList<>();
                    // The row index string becomes the row key, and the row's position is also
                    // what bump sends to the server.
                    for(int row=0; row<items.size(); row++) {
                        KVDLineItem item = items.get(row);

                        BorderLayout layout = new BorderLayout();
                        Container timeCont = new Container(layout);

                        // A missing date shows the literal text "null"; such labels are not put in
                        // refreshTimeMap, so they never tick.
                        String currentStatusText = item.getCurrentStatus()!=null ? getElapsedStr(item.getCurrentStatus()):"null";
                        Label currentStatusLabel = new Label(currentStatusText);

                        Label announcedTitleLabel = new Label("Announced:");
                        String announcedText = item.getAnnounced()!=null ? getElapsedStr(item.getAnnounced()):"null";
                        Label announcedLabel = new Label(announcedText);
                        // Scale items show no quantity; otherwise the shown quantity is ordered
                        // minus voided, e.g. 5 ordered with 2 voided shows 3.
                        String quantityTxt = item.usesScale() ? "" : Integer.toString(item.getQuantity()-item.getVoided());

                        Label qtyLabel = new Label(quantityTxt);

                        String lineItemName = item.getName();
                        SpanLabel name = new SpanLabel(lineItemName);

                        Label orderName = new Label();
                        Label dependencies = new Label();

                        String voidedStr = (item.getVoided() > 0) ? Selnoto.getResourceBundle().getString("VOIDED").toUpperCase() + " - " + Integer.toString(item.getVoided()) : "";
                        Label voidedLabel = new Label(voidedStr);

                        Font f = Utilities.font(Configuration.getKVDFontSize());
                        Font f2 = Utilities.font(Configuration.getKVDFontSize()/2);
                        // Cell order must match the header columns; the item object is attached so
                        // selectChanged and the timer task can read its announced date.
                        Table.RowInfo ri = new Table.RowInfo(new Component[]{timeCont, qtyLabel, name, orderName, dependencies, voidedLabel}, Integer.toString(row), item);
                        int fgColor = Utilities.FONT_COLOR;
                        // Colors arrive as hex strings parsed base 16, e.g. "FF0000" becomes
                        // 0xFF0000; a string that does not parse throws, the outer catch logs it,
                        // and none of the rows reach the table.
                        if (item.getBackgroundColor() != null) {
                            ri.setUnselectedBgColor(Integer.parseInt(item.getBackgroundColor(), 16));
                        }
                        if (item.getFontColor() != null) {
                            fgColor = Integer.parseInt(item.getFontColor(), 16);
                            ri.setUnselectedFgColor(fgColor);
                        }

                        if(Configuration.getBooleanParam("TS_KVD_SELECTION_BUMPING_SHOW_ORDER_NAME")){
                            orderName.setText(item.getOrderName());
                        }

                        // With more than one kitchen display, each enabled display other than this
                        // terminal's own adds one symbol: FILLED_CIRCLE when the item depends on
                        // it, CIRCLE otherwise, e.g. three other displays with a dependency on the
                        // second give CIRCLE, FILLED_CIRCLE, CIRCLE.
                        if(Manager.getStore().getKitchenDisplaysCount() > 1){
                            boolean showDependencies = Configuration.getBooleanParam("TS_KVD_SHOW_DEPENDENCIES") && item.getDependencies() != null;
                            if(showDependencies){
                                for(KitchenDisplay kitchenDisplay : Manager.getStore().getKitchenDisplays()){
                                    if (!kitchenDisplay.isDisabled()) {
                                        if (kitchenDisplay.getId() != Manager.getKVDManager().getKitchenDisplay().getId()) {
                                            String letter = "CIRCLE";
                                            for (KitchenDisplay kdDp : item.getDependencies()) {
                                                if (kitchenDisplay.getId() == kdDp.getId()) {
                                                    letter = "FILLED_CIRCLE";
                                                    break;
                                                }
                                            }
                                            dependencies.setText(dependencies.getText() + Selnoto.getResourceBundle().getString(letter));
                                        }
                                    }
                                }
                            }

                        }

                        // Only labels with a real date are registered, so the one-second task
                        // never calls getElapsedStr with null.
                        if(item.getAnnounced()!=null){
                            refreshTimeMap.put(announcedLabel, item.getAnnounced());
                        }
                        if(item.getCurrentStatus()!=null){
                            refreshTimeMap.put(currentStatusLabel, item.getCurrentStatus());
                        }

                        currentStatusLabel.getAllStyles().setFont(f);
                        qtyLabel.getAllStyles().setFont(f);
                        name.getTextAllStyles().setFont(f);
                        orderName.getAllStyles().setFont(f);
                        voidedLabel.getAllStyles().setFont(f);
                        announcedTitleLabel.getAllStyles().setFont(f2);
                        announcedLabel.getAllStyles().setFont(f2);

                        currentStatusLabel.getAllStyles().setFgColor(fgColor);
                        qtyLabel.getAllStyles().setFgColor(fgColor);
                        name.getTextAllStyles().setFgColor(fgColor);
                        orderName.getAllStyles().setFgColor(fgColor);
                        voidedLabel.getAllStyles().setFgColor(fgColor);
                        announcedTitleLabel.getAllStyles().setFgColor(fgColor);
                        announcedLabel.getAllStyles().setFgColor(fgColor);

                        currentStatusLabel.getAllStyles().setMarginRight(margin/2);

                        // CENTER is added before EAST, which makes the enclosed announced labels
                        // child index 1 of the time cell; selectChanged reaches them through
                        // getComponentAt(1), so changing this order breaks its casts.
                        timeCont.add(BorderLayout.CENTER, currentStatusLabel);
                        timeCont.add(BorderLayout.EAST, BoxLayout.encloseY(announcedTitleLabel, announcedLabel));

                        rows.add(ri);
                    }

                    // Each summary item becomes a tappable block listing its quantity and name and
                    // then one indented line per multiplier and preparation entry; every block
                    // toggles the same allDaySummary flag.
                    for(KVDSummaryItem summaryItem : summaryItems){
                        BoxLayout layout = BoxLayout.yCenter();
                        Container summaryContainer = new Container(layout);

                        String name = summaryItem.getQuantity() + " - " + summaryItem.getName();
                        Label nameLabel = new Label(name);
                        Button chooser = new PlainButton();

                        Style s = summaryContainer.getAllStyles();
                        Font fo = Utilities.font(Configuration.getSystemButtonFontSize());
                        // Padding is half the button font's height on every side, e.g. a 40 px
                        // font gives 20 px padding.
                        int pad = fo.getHeight() / 2;
                        s.setBgTransparency(255);
                        s.setBgColor(0x0890C7);
                        s.setMargin(0, 0, 4, 4);
                        s.setPadding(pad, pad, pad, pad);
                        s.setMarginUnit(Style.UNIT_TYPE_PIXELS);
                        s.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
                        summaryContainer.getPressedStyle().setBgColor(Utilities.manipulateColor(0x0890C7, .7F));

                        nameLabel.getAllStyles().setFont(fo);
                        nameLabel.getAllStyles().setFgColor(0xFFFFFF);

                        // Making the invisible button the lead component lets a press anywhere on
                        // the block fire its listener and use the pressed style.
                        summaryContainer.setLeadComponent(chooser);
                        summaryContainer.add(nameLabel);

                        if(summaryItem.getMultiplierQuantities()!=null){
                            for (Map.Entry<String, Integer> entry: summaryItem.getMultiplierQuantities().entrySet()) {
                                String qtyMod = "    " + entry.getValue() + " - " + entry.getKey();
                                Label qtyModLabel = new Label(qtyMod);
                                qtyModLabel.getAllStyles().setFont(fo);
                                qtyModLabel.getAllStyles().setFgColor(0xFFFFFF);
                                summaryContainer.add(qtyModLabel);
                            }
                        }
                        if(summaryItem.getPreparationQuantities()!=null){
                            for (Map.Entry<String, Integer> entry: summaryItem.getPreparationQuantities().entrySet()) {
                                String qtyMod = "    " + entry.getValue() + " - " + entry.getKey();
                                Label qtyModLabel = new Label(qtyMod);
                                qtyModLabel.getAllStyles().setFont(fo);
                                qtyModLabel.getAllStyles().setFgColor(0xFFFFFF);
                                summaryContainer.add(qtyModLabel);
                            }
                        }
                        // The toggle is followed by a forced rebuild so the table and header
                        // switch between the two views at once.
                        chooser.addActionListener(e -> {
                            allDaySummary = !allDaySummary;
                            fillTable(true);
                        });
                        buttons.add(summaryContainer);
                    }
                    summaryButtonBar.setButtons(buttons);
                    // Top margin is dropped when there are no summary buttons, so the empty bar
                    // adds no gap under the table.
                    if(buttons.isEmpty()){
                        summaryButtonBar.getAllStyles().setMarginTop(0);
                    }else{
                        summaryButtonBar.getAllStyles().setMarginTop(margin);
                    }
                    setHeaderLabel(lineItems);
                    table.fillTable(rows);
                }
            }catch(Exception e){
                Log.e(e);
            }
            // After a rebuild or a failure, selection goes back to the same index clamped to the
            // new size, e.g. index 7 with only 5 rows selects index 4.
            table.revalidate();
            table.clearAllSelectedRows();
            table.getSelnotoScrollable().setSmoothScrolling(false);
            if (!table.getRows().isEmpty()) {
                Table.RowInfo r = table.getRows().get(Math.min(selected, table.getRows().size() - 1));
                table.setRowSelected(r, true, true);
            }
            // Smooth scrolling is turned off around setScrollY so the old offset is restored at
            // once, then turned back on for user scrolling.
            table.getSelnotoScrollable().setScrollY(pos);
            table.getSelnotoScrollable().setSmoothScrolling(true);

        }
    }

    /**
     * Does nothing without a selection; otherwise bumps the first selected row.
     */
    private void bump() {
        if(!table.getSelectedRows().isEmpty())
            bump(table.getSelectedRows().get(0));
    }

    /**
     * Sends the row's current position in the table, not an item id, then rebuilds; a row no
     * longer in the table gives -1 and is ignored, and the request's reply is not read.
     */
    private void bump(Table.RowInfo ri) {
        int row = table.getRows().indexOf(ri);
        if (row >= 0) {
            try {
                FormManager.WSSERVICE.getRequest("/ui/kvd/bumpLineItem/" + row);
                fillTable(true);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    /**
     * Asks the server to recall a line item and rebuilds so the recalled item appears; failures
     * are only logged.
     */
    private void recall() {
        try {
            FormManager.WSSERVICE.getRequest("/ui/kvd/recallLineItem");
            fillTable(true);
        }catch(Exception e){
            Log.e(e);
        }
    }


    /**
     * Moves the selection one row up from the first selected row and scrolls it into view; on the
     * first row nothing changes.
     */
    private void up(){
        ArrayList<Table.RowInfo> rows = table.getRows();
        if (!rows.isEmpty()) {
            int ix = rows.indexOf(table.getSelectedRows().get(0));
            if (ix > 0) {
                Table.RowInfo newRow = rows.get(ix - 1);
                table.selectRow(newRow, true);
                table.getSelnotoScrollable().scrollComponentToVisible(table.getRowComponent(newRow));
            }
        }
    }

    /**
     * Moves the selection one row down and scrolls it into view; an index of -1 or the last row
     * leaves the selection as is.
     */
    private void down(){
        ArrayList<Table.RowInfo> rows = table.getRows();
        if (!rows.isEmpty()) {
            int ix = rows.indexOf(table.getSelectedRows().get(0));
            if (ix >= 0 && ix < rows.size() - 1) {
                Table.RowInfo newRow = rows.get(ix + 1);
                table.selectRow(newRow, true);
                table.getSelnotoScrollable().scrollComponentToVisible(table.getRowComponent(newRow));
            }
        }
    }

    private void showDependencies(){
        Dependencies.show();
    }

    /**
     * Runs when the selection changes: reapplies the rush tint for the current blink phase, since
     * selecting resets row looks, and colors the announced labels of selected rows white and all
     * others FONT_COLOR.
     */
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> selected) {
        for (Table.RowInfo ri : table.getRows()) {
            Table.Row tr = table.getRowComponent(ri);
            Container c = (Container)((Container)tr.getCell(0)).getComponentAt(1);
            Label l = (Label)c.getComponentAt(0);
            Label l2 = (Label)c.getComponentAt(1);
            Object obj = ri.getObject();
            if (obj != null && obj instanceof KVDLineItem) {
                KVDLineItem pi = (KVDLineItem)obj;
                if (pi.getAnnounced() != null) {
                    // A row is in rush when its announced date is older than TS_KVD_RUSH_TIMEOUT,
                    // compared in milliseconds, e.g. "300000" marks rows announced more than five
                    // minutes ago; an empty or absent parameter disables the tint.
                    long d = System.currentTimeMillis() - pi.getAnnounced().getTime();
                    String timeout = Manager.getTerminal().getParam("TS_KVD_RUSH_TIMEOUT");
                    if (timeout != null && !timeout.isEmpty() && d > Long.parseLong(timeout)) {
                        if (!table.isSelected(ri)) {
                            // On blink ticks an unselected rush row gets its normal look back and
                            // otherwise the blended rush color, so it flashes each second;
                            // selected rush rows swap between two fixed colors.
                            if (blink) {
                                table.getRowComponent(ri).setLookUnselected();
                            } else {
                                int color = ColorUtils.blend(rushColor, ri.getUnselectedBgColor());
                                if(table.getRowComponent(ri).isAlternate()) {
                                    color = Utilities.manipulateColor(color, ALTERNATE_FACTOR);
                                }
                                tr.getAllStyles().setBgColor(color);
                            }
                        } else {
                            if (blink) {
                                tr.getAllStyles().setBgColor(0x53657F);
                            } else {
                                tr.getAllStyles().setBgColor(rushSelectColor);
                            }
                        }
                    }
                }
            }

            // Only the two announced labels change color here; the elapsed status label keeps the
            // row's font color.
            if (selected.contains(ri)) {
                l.getAllStyles().setFgColor(0xFFFFFF);
                l2.getAllStyles().setFgColor(0xFFFFFF);
            } else {
                l.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                l2.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            }
        }
        repaint();
    }

    /**
     * Only sets the flag; the table shows the other view at the next fillTable.
     */
    public void setAllDaySummary(boolean allDaySummary){
        this.allDaySummary = allDaySummary;
    }
    /**
     * Any KVDOrderChange marks the table stale; the rebuild happens within about a second on the
     * timer's next tick, or sooner if fillTable runs first.
     */
    @Override
    public void fireEvent(EventMessage eventMessage) {
        if (eventMessage.getMappable() instanceof KVDOrderChange) {
            synchronized (lock) {
                refresh = true;
            }
        }
    }

    /**
     * Listeners are added each time the component is initialized and removed in deinitialize; an
     * existing timer is cancelled first so two timers never run together.
     */
    @Override
    protected void initComponent() {
        super.initComponent();

        KeyEventDispatcher.getInstance().addKeyEventListener(this);
        FormManager.WSSERVICE.addEventMessageListener(this);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Starts one second after init and runs every second on the timer thread; the flag is read
        // under lock and all UI work is posted with callSerially.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                boolean go = false;
                synchronized (lock) {
                    if (refresh) {
                        refresh = false;
                        go = true;
                    }
                }
                if (go) {
                    Display.getInstance().callSerially(() -> fillTable(true));
                } else {
                    Display.getInstance().callSerially(() -> {
                        blink = !blink;

                        // Same rush tint as selectChanged, but each tinted row is repainted here
                        // because no selection event triggers it.
                        for (Table.RowInfo ri : table.getRoots()) {
                            Object obj = ri.getObject();
                            if (obj != null && obj instanceof KVDLineItem) {
                                KVDLineItem pi = (KVDLineItem) obj;
                                if (pi.getAnnounced() != null) {
                                    long d = System.currentTimeMillis() - pi.getAnnounced().getTime();
                                    String timeout = Manager.getTerminal().getParam("TS_KVD_RUSH_TIMEOUT");
                                    if (timeout != null && !timeout.isEmpty() && d > Long.parseLong(timeout)) {
                                        Table.Row tr = table.getRowComponent(ri);
                                        if (!table.isSelected(ri)) {
                                            if (blink) {
                                                table.getRowComponent(ri).setLookUnselected();
                                            } else {
                                                int color = ColorUtils.blend(rushColor, ri.getUnselectedBgColor());
                                                if(table.getRowComponent(ri).isAlternate()) {
                                                    color = Utilities.manipulateColor(color, ALTERNATE_FACTOR);
                                                }
                                                tr.getAllStyles().setBgColor(color);
                                            }
                                        } else {
                                            if (blink) {
                                                tr.getAllStyles().setBgColor(0x53657F);
                                            } else {
                                                tr.getAllStyles().setBgColor(rushSelectColor);
                                            }
                                        }
                                        tr.repaint();
                                    }
                                }
                            }
                        }

                        // Rewrites every elapsed label from its stored date, so the times advance
                        // by one second per tick without a rebuild.
                        for(Map.Entry<Label, Date> mapEntry : refreshTimeMap.entrySet()){
                            Label label = mapEntry.getKey();
                            Date date = mapEntry.getValue();
                            label.setText(getElapsedStr(date));
                        }

                        repaint();
                    });
                }

            }
        }, 1000, 1000);

        // Refreshes the header statistics every 60 seconds, starting 60 seconds after init, even
        // when no order change triggers a rebuild.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Display.getInstance().callSerially(() -> {
                    updateCenterLabel();
                });
            }
        }, 60000, 60000);

        // Initial load, so the table is filled as soon as the component appears rather than after
        // the first event.
        fillTable(true);
    }

    /**
     * Undoes initComponent: removes both listeners and cancels the timer so no task touches the
     * table after removal.
     */
    @Override
    protected void deinitialize() {

        KeyEventDispatcher.getInstance().removeKeyEventListener(this);
        FormManager.WSSERVICE.removeEventMessageListener(this);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.deinitialize();
    }

    /**
     * Key handling is posted with callSerially so navigation, bump and recall run on the UI thread
     * like the timer's rebuilds; an unknown bump bar type leaves every key ignored.
     */
    @Override
    public void keyCodePressed(int keyCode) {
        Display.getInstance().callSerially(() -> {
            // Logic Controls mapping: left or up moves up, right or down moves down, B bumps, R
            // recalls and Escape opens the change menu.
            if(bumpBarType == BUMP_BAR_TYPE_LOGIC_CONTROLS){
                switch (keyCode) {
                    case VK_LEFT:
                    case VK_UP:
                        up();
                        break;
                    case VK_RIGHT:
                    case VK_DOWN:
                        down();
                        break;
                    case VK_B:
                        bump();
                        break;
                    case VK_R:
                        recall();
                        break;
                    case VK_ESCAPE:
                        LineItemMenu.show(this);
                        break;
                    default:
                        break;
                }
            }else if(bumpBarType == BUMP_BAR_TYPE_TG3_20){
                switch(keyCode){
                    case VK_I:
                        recall();
                        break;
                    case VK_1:
                        bump();
                        break;
                    case VK_E:
                        LineItemMenu.show(this);
                        break;
                    case VK_9:
                    case VK_C:
                        up();
                        break;
                    case VK_A:
                    case VK_7:
                        down();
                        break;
                }

            }else if(bumpBarType == BUMP_BAR_TYPE_QSR){
                switch(keyCode){
                    case VK_A:
                        recall();
                        break;
                    case VK_C:
                        LineItemMenu.show(this);
                        break;
                    case VK_D:
                    case VK_F:
                        up();
                        break;
                    case VK_E:
                    case VK_G:
                        down();
                        break;
                    case VK_J:
                        bump();
                        break;
                }
            }
        });
    }

    /**
     * Character events are ignored; only key codes drive the display.
     */
    @Override
    public void keyCharPressed(char keyChar) {
    }

}
