/*
 * Shows a modal table of items ordered within a chosen time window: the last hour, the last 30
 * minutes, or a custom number of minutes. The rows come from a web-service request, are sorted
 * newest first and are capped by a configured limit. show() builds the container on the UI thread
 * behind a processing indicator, and the constructor lays out the table, filters and buttons
 * before loading the first rows. Choosing a window, entering minutes on the numpad or receiving an
 * OrderChange event rebuilds every row through getItemsOrdered. Tapping a row checks out that
 * item's order and opens the order screen only if the checkout succeeds.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.ButtonGroup;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.RadioButton;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.selnoto.event.EventMessage;
import com.selnoto.event.EventMessageListener;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.OrderChange;
import com.selnoto.touchscreen.ui.SelectionInfo;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * fireEvent reloads the rows when an OrderChange message arrives, and onCellClicked handles row
 * taps passed on by the table.
 */
public class ItemsOrdered extends Container implements EventMessageListener, Table.CellListener {
    
    /**
     * Holds one width per column in the order #, name, order, time, server, total, and the values
     * sum to 100; alignments below follows the same column order.
     */
    private final int[] widths = new int[] {4, 42, 22, 7, 18, 7};
    private final int[] alignments = new int[] {Component.LEFT, Component.LEFT, Component.LEFT, Component.CENTER, Component.CENTER, Component.RIGHT};
    /**
     * Shared by the header labels and every data label so that all table text matches.
     */
    private final Font tableFont = Utilities.font(Configuration.getOrderDetailFontSize());
    private final SelnotoInput input = new SelnotoInput();
    private final RadioButton lastHour = new RadioButton(Selnoto.getResourceBundle().getString("LAST_HOUR"));
    private final RadioButton lastMinutes = new RadioButton(Selnoto.getResourceBundle().getString("LAST_30_MIN"));
    /**
     * The trailing spaces leave a gap between this button's text and the minutes field placed
     * beside it.
     */
    private final RadioButton lastCustom = new RadioButton(Selnoto.getResourceBundle().getString("LAST") + "   ");
    /**
     * Keeps the three windows mutually exclusive; getItemsOrdered reads the selected button to
     * decide how many minutes to request.
     */
    private final ButtonGroup group = new ButtonGroup(lastHour, lastMinutes, lastCustom);
    /**
     * The clock header icon is 1.4 times the detail font size, so a 10 pt font gives a 14 pt icon
     * converted to pixels.
     */
    private final int iconSize = Utilities.ptToPixel(1.4f * Configuration.getOrderDetailFontSize());
    private final Table table;
    /**
     * A null value means no cap; otherwise only the first itemLimit rows are kept after sorting,
     * so they are the newest ones.
     */
    private final Integer itemLimit = Configuration.getModalOrderLimit();
    
    private ItemsOrdered(int contentWidth) {
        super(new BorderLayout());
        Container custom = new Container(new BorderLayout());
        Container filters = new Container(new GridLayout(1, 3));
        Container bottom = new Container(BoxLayout.y());
        SelnotoButton up = SelnotoButton.Builder.scrollButton(true).build();
        SelnotoButton down = SelnotoButton.Builder.scrollButton(false).build();
        Font font = Utilities.font(Configuration.getFontSize());
        Label min = new Label(Selnoto.getResourceBundle().getString("MIN"));
        Label last = new Label(Selnoto.getResourceBundle().getString("SINCE"));
        Label n = new Label("#"); 
        Label name = new Label(Selnoto.getResourceBundle().getString("NAME"));
        Label order = new Label(Selnoto.getResourceBundle().getString("ORDER")); 
        Label clock = new Label(Utilities.getIcon("clock", Utilities.FONT_COLOR, iconSize));
        Label server = new Label(Selnoto.getResourceBundle().getString("SERVER"));
        Label total = new Label(Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL"));
        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(e -> Utilities.close(this)).build();
        
        // The header labels must stay in the same column order as the row labels built in
        // getItemsOrdered.
        this.table = new Table(new Component[] {n, name, order, clock, server, total}, 
                widths, alignments, contentWidth, 1);
        this.table.setCellListener(this);
        this.table.setAlternateColors();
        this.table.setSortingEnabled(true);
        // Index 3 is the clock column: it gets a time comparator and is used for the default sort.
        this.table.setColumnSort(3, Table.timeSort());
        this.table.setDefaultSort(3, false);
        this.table.getSelnotoScrollable().setScrollUp(up);
        this.table.getSelnotoScrollable().setScrollDown(down);
        min.getAllStyles().setFont(font);
        last.getAllStyles().setFont(font);
        n.getAllStyles().setFont(tableFont);
        name.getAllStyles().setFont(tableFont);
        order.getAllStyles().setFont(tableFont);
        clock.getAllStyles().setFont(tableFont);
        server.getAllStyles().setFont(tableFont);
        total.getAllStyles().setFont(tableFont);
        min.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        last.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        n.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        order.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        clock.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        total.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        // Text too wide for its column is cut off with an ellipsis instead of wrapping.
        n.setEndsWith3Points(true);
        name.setEndsWith3Points(true);
        order.setEndsWith3Points(true);
        clock.setEndsWith3Points(true);
        server.setEndsWith3Points(true);
        total.setEndsWith3Points(true);
        lastHour.setOppositeSide(false);
        lastMinutes.setOppositeSide(false);
        lastCustom.setOppositeSide(false);
        lastHour.getAllStyles().setFont(font);
        lastMinutes.getAllStyles().setFont(font);
        lastCustom.getAllStyles().setFont(font);
        lastHour.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        lastMinutes.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        lastCustom.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        // Choosing any window fetches the rows again for that window.
        lastHour.addActionListener(e -> getItemsOrdered());
        lastMinutes.addActionListener(e -> getItemsOrdered());        
        lastCustom.addActionListener(e -> getItemsOrdered());        
        // Starting on the last hour means the first load in the constructor asks for 60 minutes.
        lastHour.setSelected(true);
        group.setSelected(lastHour);
        // The field cannot be typed into; minutes come only from the numpad on pointer release,
        // and "10" is used until something else is entered.
        input.setEditable(false);
        input.setText("10");
        input.addPointerReleasedListener(e -> enterMinutes());
        
        filters.addAll(lastHour, lastMinutes, custom);
        bottom.addAll(last, filters, BoxLayout.encloseXCenter(up, ok, down));
        custom.add(BorderLayout.WEST, lastCustom);
        custom.add(BorderLayout.CENTER, input);
        custom.add(BorderLayout.EAST, min);
        
        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, bottom);
        // Loads synchronously during construction, so the processing indicator from show() covers
        // the first request.
        getItemsOrdered();
    }
    
    /**
     * Asks for minutes on the numpad; a null result changes neither the selection nor the field.
     * Otherwise it selects the custom window, stores the number and reloads.
     */
    private void enterMinutes() {
        Long minutes = Numpad.getNumber(Selnoto.getResourceBundle().getString("MINUTES"));
        if (minutes != null) {
            group.setSelected(lastCustom);
            input.setText(Long.toString(minutes));
            if (group.getRadioButton(group.getSelectedIndex()) == lastCustom) {
                getItemsOrdered();
            }
        }
    }
    
    /**
     * Works out the window in minutes, requests the items, sorts them newest first, then builds
     * one row of six labels per item up to the limit. Any exception is logged, and the table is
     * filled with whatever rows were built before it.
     */
    private void getItemsOrdered() {
        ArrayList<Table.RowInfo> rowInfos = new ArrayList<>();
        try {
            int minutes;
            if (group.getRadioButton(group.getSelectedIndex()) == lastHour) {
                minutes = 60;
            } else if (group.getRadioButton(group.getSelectedIndex()) == lastMinutes) {
                minutes = 30;
            } else {
                // With the custom window selected, a field of "10" gives the path
                // /ui/tools/itemsOrdered/10; a number too large for an int throws, so it is logged
                // and the table ends up empty.
                minutes = Integer.valueOf(input.getText());
            }
            RequestEventMessage eventMessage = FormManager.WSSERVICE.getRequest("/ui/tools/itemsOrdered/" + minutes);
            // Rows are built only when the response carries SelectionInfo; any other type leaves
            // rowInfos empty, so the table is cleared.
            if (eventMessage.getMappable() instanceof SelectionInfo) {
                // Sorts a new ArrayList so the response's own list keeps its order.
                ArrayList<SelectionInfo> list = new ArrayList(eventMessage.getMappables());
                // newest first
                Collections.sort(list, (e1,e2) -> Long.compare(e2.getLastUpdated().getTime(), e1.getLastUpdated().getTime()));
                for (int i = 0; i < list.size(); i++) {
                    // With a limit of 50 and 80 results, the loop stops at index 50 and shows the
                    // 50 most recently updated items.
                    if (itemLimit != null && i >= itemLimit) {
                        break;
                    }
                    SelectionInfo selectionInfo = list.get(i);
                    Label n = new Label(Integer.toString(selectionInfo.getQuantity()));
                    Label name = new Label(selectionInfo.getName());
                    Label order = new Label(selectionInfo.getOrderName()); 
                    // The elapsed time shown is measured from the local creation time, while
                    // sorting uses the last-updated time.
                    Label clock = new Label(DateUtils.formatElapsedInWords(DateUtils.getElapsed(selectionInfo.getLocalCreated().getTime()), false));
                    Label server = new Label(selectionInfo.getServer());
                    Label total = new Label(Formatter.formatCurrency(selectionInfo.getCharge()));
                    
                    n.getAllStyles().setFont(tableFont);
                    name.getAllStyles().setFont(tableFont);
                    order.getAllStyles().setFont(tableFont);
                    clock.getAllStyles().setFont(tableFont);
                    server.getAllStyles().setFont(tableFont);
                    total.getAllStyles().setFont(tableFont);
                    n.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    order.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    clock.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    total.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    n.setEndsWith3Points(true);
                    name.setEndsWith3Points(true);
                    order.setEndsWith3Points(true);
                    clock.setEndsWith3Points(true);
                    server.setEndsWith3Points(true);
                    total.setEndsWith3Points(true);
                    // the time column sorts by this value
                    clock.setName(String.valueOf(selectionInfo.getLastUpdated().getTime()));
                    // The row is keyed by the item's remote id and carries the SelectionInfo that
                    // onCellClicked reads back.
                    rowInfos.add(new Table.RowInfo(new Component[] {n, name, order, clock, server, total}, selectionInfo.getRemoteId(), selectionInfo));
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
        // Replaces all existing rows, then revalidates so the new rows are laid out.
        table.fillTable(rowInfos);
        table.revalidate();
    }

    @Override
    public void onCellClicked(Table.RowInfo rowInfo, int row, ArrayList<Table.RowInfo> rowInfos) {
        SelectionInfo selectionInfo = (SelectionInfo)rowInfo.getObject();
        AsyncModal.showProcessing();
        try {
            if (FormManager.checkOutOrder(selectionInfo.getOrderRemoteId())) {
                FormManager.orderScreen();
            }
        } catch (Exception e) {
            Log.e(e);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }
    
    @Override
    public void fireEvent(EventMessage eventMessage) {
        // Ignores every other message type; the reload is queued with callSerially so it runs on
        // the UI thread whichever thread delivered the event.
        if (eventMessage.getMappable() instanceof OrderChange) {
            Display.getInstance().callSerially(() -> {
                getItemsOrdered();
            });
        }
        
    }    
    
    /**
     * Shows the processing indicator first and defers construction with callSerially, so the
     * indicator appears before the request in the constructor. The finally block removes it even
     * if building the modal fails; the content is 55% of the available width.
     */
    public static void show() {
        AsyncModal.showProcessing();
        Display.getInstance().callSerially(() -> {
            try {
                new Modal(Selnoto.getResourceBundle().getString("ITEMS_ORDERED"), 
                        new ItemsOrdered(Modal.getContentWidthFromPercentage(0.55f))).show(55,95);
            } finally {
                AsyncModal.disposeProcessing();
            }
        });
    }
    
}
