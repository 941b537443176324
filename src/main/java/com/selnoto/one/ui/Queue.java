/*
 * Shows a modal table of per-server queue figures (server, tables, seats, net sales) fetched from
 * the web service for a chosen time window. The constructor builds the header, the four window
 * options and a minutes field, then loads once through getQueue. Later loads happen when an option
 * is selected, and when an OrderChange event arrives while the panel is initialized. getQueue
 * turns the selected option into a request path, converts each returned QueueInfo into a row of
 * labels and refills the table. show() is the entry point, wrapping a new instance in a Modal.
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
import com.selnoto.touchscreen.ui.QueueInfo;

import java.util.ArrayList;

public class Queue extends Container implements EventMessageListener {
    /**
     * Column widths for server, tables, seats and sales, in header order; both width sets sum to
     * 100.
     */
    private final int[] widths = {70, 10, 10, 10};
    /**
     * Used instead of widths when FormManager.getMode() is MOBILE.
     */
    private final int[] portraitWidths = {40, 16, 16, 28};
    /**
     * One alignment per column, in the same order as the widths.
     */
    private final int[] alignments = { Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT };
    /**
     * Used for the header and the data rows; the radio buttons instead get the general font size
     * through the constructor's local font.
     */
    private final Font font = Utilities.font(Configuration.getOrderDetailFontSize());
    /**
     * Holds the custom minute count as text, starting at "0"; getQueue parses it only when the
     * Custom option is selected.
     */
    private final SelnotoInput minutesField = new SelnotoInput();
    private final RadioButton lastHour = new RadioButton(Selnoto.getResourceBundle().getString("LAST_HOUR"));
    private final RadioButton lastMinutes = new RadioButton(Selnoto.getResourceBundle().getString("LAST_30_MIN"));
    private final RadioButton lastClockIn = new RadioButton(Selnoto.getResourceBundle().getString("LAST_CLOCKIN"));
    private final RadioButton custom = new RadioButton(Selnoto.getResourceBundle().getString("MINUTES") + ":");
    /**
     * Keeps the four options mutually exclusive; getQueue identifies the selection by comparing
     * the selected button against these fields.
     */
    private final ButtonGroup group = new ButtonGroup(lastHour, lastMinutes, lastClockIn, custom);
    private final Table table;

    private Queue(int width) {
        super(new BorderLayout());

        // This local shadows the font field and is applied only to the radio buttons.
        Font font = Utilities.font(Configuration.getFontSize());
        Container minutesPanel = new Container(new BorderLayout());
        // On MOBILE the four options form a 2x2 grid, otherwise a single row of four.
        Container optionsPanel = new Container(FormManager.getMode() == FormManager.MOBILE ? new GridLayout(2, 2): new GridLayout(1, 4));
        Container footer = new Container(BoxLayout.y());
        int[] widths = this.widths;
        Label server = new Label(Selnoto.getResourceBundle().getString("SERVER"));
        // This local label shadows the table field, which is why the field is reached as
        // this.table below.
        Label table = new Label(Selnoto.getResourceBundle().getString("TABLE"));
        Label seat = new Label(Selnoto.getResourceBundle().getString("SEAT"));
        int[] alignments = this.alignments;
        Label sales = new Label(Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL"));
        SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).build();
        SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).build();
        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener((evt)-> {
            Utilities.close(this);
        }).build();

        server.getAllStyles().setFont(this.font);
        table.getAllStyles().setFont(this.font);
        seat.getAllStyles().setFont(this.font);
        sales.getAllStyles().setFont(this.font);
        server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        table.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        seat.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        sales.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        server.setEndsWith3Points(true);
        table.setEndsWith3Points(true);
        seat.setEndsWith3Points(true);
        sales.setEndsWith3Points(true);

        // Selection changes reach getQueue both through this group listener and through each
        // button's own listener below.
        group.addActionListener((listener)->{
            getQueue();
        });

        // Selected before the first getQueue call, so the initial load asks for 60 minutes.
        lastHour.setSelected(true);
        lastHour.setOppositeSide(false);
        lastHour.getAllStyles().setFont(font);
        lastHour.addActionListener((evt)->{
            getQueue();
        });

        lastMinutes.setOppositeSide(false);
        lastMinutes.getAllStyles().setFont(font);
        lastMinutes.addActionListener((evt)->{
            getQueue();
        });

        lastClockIn.setOppositeSide(false);
        lastClockIn.getAllStyles().setFont(font);
        lastClockIn.addActionListener((evt)->{
            getQueue();
        });

        custom.setOppositeSide(false);
        custom.getAllStyles().setFont(font);
        custom.addActionListener((evt)->{
            getQueue();
        });

        // Not typed into: the text is only ever "0" or a Long from Numpad, so it stays numeric. A
        // count beyond int range would make Integer.parseInt in getQueue throw, which is logged
        // there.
        minutesField.setEditable(false);
        minutesField.setText("0");
        // Changing the minutes does not reload; the new value is used on the next getQueue call,
        // such as selecting Custom.
        minutesField.addPointerReleasedListener((listener)->{
            setMinutes();
        });

        minutesPanel.add(BorderLayout.WEST, custom);
        minutesPanel.add(BorderLayout.CENTER, minutesField);

        optionsPanel.addAll(lastHour, lastMinutes, lastClockIn, minutesPanel);

        // MOBILE mode swaps in portraitWidths, giving the server name 40 instead of 70.
        this.table = new Table(new Component[] {server, table, seat, sales},
                FormManager.getMode() == FormManager.MOBILE ? portraitWidths : widths, alignments, width, 0);
        this.table.getSelnotoScrollable().setScrollUp(scrollUp);
        this.table.getSelnotoScrollable().setScrollDown(scrollDown);
        this.table.setSortingEnabled(true);

        footer.addAll(optionsPanel, BoxLayout.encloseXCenter(scrollDown, ok, scrollUp));
        this.add(BorderLayout.CENTER, this.table);
        this.add(BorderLayout.SOUTH, footer);
        // First load, with Last Hour selected.
        getQueue();
    }

	/**
	 * Opens Numpad seeded with the current count. A null result leaves the field unchanged.
	 */
	private void setMinutes() {
        if (FormManager.getMode() == FormManager.MOBILE) {
            Long value = Numpad.getNumber(Selnoto.getResourceBundle().getString("MINUTES"), Long.parseLong(minutesField.getText()), 1, 5);
            if (value != null) {
                minutesField.setText(String.valueOf(value));
            }
        } else {
            Long value = Numpad.getNumber(Selnoto.getResourceBundle().getString("MINUTES"), Long.parseLong(minutesField.getText()), 1, 5);
            if (value != null) {
                minutesField.setText(String.valueOf(value));
            }
        }
	}

    /**
     * Builds the path from the selection; for example Last Hour requests "/ui/tools/queue/60" and
     * Custom with "45" requests "/ui/tools/queue/45". Any exception is logged and the table keeps
     * its previous rows.
     */
    private void getQueue() {
        try {
            RequestEventMessage request;

            if (group.getRadioButton(group.getSelectedIndex()) == lastClockIn) {
                request = FormManager.WSSERVICE.getRequest("/ui/tools/queue/lastClockIn");
            } else {
                int minutes;
                if (group.getRadioButton(group.getSelectedIndex()) == lastHour) {
                    minutes = 60;
                } else if (group.getRadioButton(group.getSelectedIndex()) == lastMinutes) {
                    minutes = 30;
                } else {
                    minutes = Integer.parseInt(minutesField.getText());
                }
                request = FormManager.WSSERVICE.getRequest("/ui/tools/queue/" + minutes);
            }

            // When getMappable is not a QueueInfo (null included), the table is not refilled and
            // keeps its old rows.
            if (request.getMappable() instanceof QueueInfo) {
                ArrayList<QueueInfo> queueInfos = new ArrayList(request.getMappables());
                ArrayList<Table.RowInfo> rows = new ArrayList<>();
                for (QueueInfo info : queueInfos) {
                    Label server = new Label(info.getServer());
                    Label table = new Label(Integer.toString(info.getTables()));
                    Label seat = new Label(Integer.toString(info.getSeats()));
                    Label sales = new Label(Utilities.formatCurrency(info.getNetSales()));

                    server.getAllStyles().setFont(font);
                    table.getAllStyles().setFont(font);
                    seat.getAllStyles().setFont(font);
                    sales.getAllStyles().setFont(font);

                    server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    table.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    seat.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                    sales.getAllStyles().setFgColor(Utilities.FONT_COLOR);

                    server.setEndsWith3Points(true);
                    table.setEndsWith3Points(true);
                    seat.setEndsWith3Points(true);
                    sales.setEndsWith3Points(true);

                    // Each row carries its four labels plus the server name as its key string.
                    rows.add(new Table.RowInfo(new Component[]{server, table, seat, sales}, info.getServer()));
                }
                // fillTable gets the complete new row list, and revalidate re-lays out the table
                // after the refill.
                this.table.fillTable(rows);
                this.table.revalidate();
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        // Listens only while shown, and deinitialize removes the listener, so a closed panel
        // no longer reloads.
        FormManager.WSSERVICE.addEventMessageListener(this);
    }

    @Override
    protected void deinitialize() {
        // Unregistered before super.deinitialize so a closed panel stops reloading.
        FormManager.WSSERVICE.removeEventMessageListener(this);
        super.deinitialize();
    }

    /**
     * callSerially queues the reload on the Codename One UI thread instead of running it in the
     * listener's caller. Events whose mappable is not an OrderChange are ignored.
     */
    @Override
    public void fireEvent(EventMessage event) {
        if (event.getMappable() instanceof OrderChange) {
            Display.getInstance().callSerially(()->getQueue());
        }
    }

    /**
     * Content width is 95% of the available modal width.
     */
    public static void show() {
        new Modal(Selnoto.getResourceBundle().getString("QUEUE"), new Queue(Modal.getContentWidthFromPercentage(0.95f))).show(95, 95);
    }
}
