/*
 * Builds a sortable table of customer orders and offers a modal picker built on it. The
 * constructor picks column widths by form mode and installs styled headers, alternating row colors
 * and sort rules. fillTable rebuilds every row from a list of OrderInfo: it makes one 16-cell
 * Component array per order in COLUMN_ order and wraps it in a RowInfo that carries the order. It
 * keeps the scroll position across the rebuild. orderLimit starts from Configuration and caps how
 * many rows fillTable builds. pickOrder builds a table inside a Modal and reads the selected row
 * after show returns.
 */
package com.selnoto.one.ui;

import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.AuthRequest;
import com.selnoto.touchscreen.ui.OrderInfo;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Collections;

public class OrdersTable extends Table {

    /**
     * Column indices; the headers, widths, mobileWidths, alignments and per-row components arrays
     * must all list their 16 entries in this same order.
     */
    public static final int COLUMN_PAID = 0;
    public static final int COLUMN_TIP = 1;
    public static final int COLUMN_ICON = 2;
    public static final int COLUMN_NAME = 3;
    public static final int COLUMN_HOLD = 4;
    public static final int COLUMN_REMOTE = 5;
    public static final int COLUMN_SCALE = 6;
    public static final int COLUMN_DATE = 7;
    public static final int COLUMN_TIME = 8;
    public static final int COLUMN_ELAPSED = 9;
    public static final int COLUMN_SERVER = 10;
    public static final int COLUMN_DRIVER = 11;
    public static final int COLUMN_ZONE = 12;
    public static final int COLUMN_TYPE = 13;
    public static final int COLUMN_AMOUNT = 14;
    public static final int COLUMN_UPDATED = 15;

    /**
     * Values compared against OrderInfo.getTipAdjustStatus(); any other status leaves the tip cell
     * without an icon.
     */
    private static final int PARTIALLY_TIP_ADJUSTED = 2;
    private static final int TIP_ADJUSTED = 3;

    /**
     * Icon pixel size is 1.4 times the order-list font size in points, so icons stay a little
     * taller than the row text.
     */
    private final int iconSize = Utilities.ptToPixel((Configuration.getOrderListFontSize() * 1.4f));
    private final int margin = Utilities.getMargin();

    /**
     * One width per column; the name column holds the only negative entry, and COLUMN_NAME is also
     * passed to init.
     */
    private final int[] widths = {5, 5, 5, -21, 5, 5, 5, 11, 10, 12, 12, 10, 10, 12, 10, 4};
    /**
     * Used instead of widths when FormManager.getMode() is MOBILE.
     */
    private final int[] mobileWidths = {7, 7, 7, 16, 7, 7, 0, 0, 0, 12, 12, 0, 0, 8, 12, 5};
    /**
     * Every column is centered except the name, which is left aligned, and the total, which is
     * right aligned.
     */
    private final int[] alignments = {CENTER, CENTER, CENTER, LEFT, CENTER, CENTER, CENTER, CENTER, CENTER, CENTER, CENTER, CENTER, CENTER, CENTER, RIGHT, CENTER};
    private final Font headerFont = Utilities.font(Configuration.getOrderListFontSize(), "MainBold");

    private final Label paidHeader = new Label(Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL"));
    private final Label tipHeader = new Label(Selnoto.getResourceBundle().getString("TIP"));
    private final Label iconHeader = new Label();
    private final Label nameHeader = new Label(Selnoto.getResourceBundle().getString("NAME"));
    private final Label holdHeader = new Label("H");
    private final Label remoteHeader = new Label(Utilities.getIcon("remote", Utilities.FONT_COLOR, iconSize));
    private final Label scaleHeader = new Label(Utilities.getIcon("scale", Utilities.FONT_COLOR, iconSize));
    private final Label dateHeader = new Label();
    private final Label timeHeader = new Label();
    private final Label elapsedHeader = new Label();
    private final Label serverHeader = new Label(Selnoto.getResourceBundle().getString("SERVER"));
    private final Label driverHeader = new Label(Selnoto.getResourceBundle().getString("DRIVER"));
    private final Label zoneHeader = new Label(Selnoto.getResourceBundle().getString("ZONE"));
    private final Label typeHeader = new Label(Selnoto.getResourceBundle().getString("TYPE"));
    private final Label totalHeader = new Label(Selnoto.getResourceBundle().getString("TOTAL"));

    /**
     * Header order matches the COLUMN_ constants; the final empty Label heads the COLUMN_UPDATED
     * column.
     */
    private final Component[] headers = {
        paidHeader,
        tipHeader,
        iconHeader,
        nameHeader,
        holdHeader,
        remoteHeader,
        scaleHeader,
        dateHeader,
        timeHeader,
        elapsedHeader,
        serverHeader,
        driverHeader,
        zoneHeader,
        typeHeader,
        totalHeader,
        new Label()
    };

    /**
     * Null means no cap, so fillTable neither sorts nor truncates the list.
     */
    private Integer orderLimit = Configuration.getOrderLimit();

    /**
     * Field initializers have already built the header labels and arrays before this body runs, so
     * init receives filled arrays.
     */
    public OrdersTable(final int percent) {
        // MOBILE mode also switches the type cell to CustomerOrder.getAbbreviatedLabel() in fillTable.
        int[] columnWidths = (FormManager.getMode() == FormManager.MOBILE) ? mobileWidths : widths;
        init(headers, columnWidths, alignments, percent, COLUMN_NAME);

        // Only the text headers get the bold font and color; the icon, remote, scale, date, time
        // and elapsed headers keep their defaults.
        paidHeader.getAllStyles().setFont(headerFont);
        tipHeader.getAllStyles().setFont(headerFont);
        nameHeader.getAllStyles().setFont(headerFont);
        holdHeader.getAllStyles().setFont(headerFont);
        serverHeader.getAllStyles().setFont(headerFont);
        driverHeader.getAllStyles().setFont(headerFont);
        zoneHeader.getAllStyles().setFont(headerFont);
        typeHeader.getAllStyles().setFont(headerFont);
        totalHeader.getAllStyles().setFont(headerFont);

        paidHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        tipHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nameHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        holdHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        serverHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        driverHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        zoneHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        typeHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        totalHeader.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        // The elapsed header shows only a clock icon, with no text.
        elapsedHeader.setIcon(Utilities.getIcon("clock", Utilities.FONT_COLOR, iconSize));

        setAlternateColors();
        setSortingEnabled(true);
        // fillTable gives date and elapsed cells millisecond-timestamp names that differ from
        // their displayed text, and these two columns use the time comparator.
        setColumnSort(COLUMN_DATE, Table.timeSort());
        setColumnSort(COLUMN_ELAPSED, Table.timeSort());
        setDefaultSort(COLUMN_NAME, true);

    }

    /**
     * Discards all current rows and builds new ones. showDriverAndZone blanks the driver and zone
     * cells when false. showRequested blanks the date and time cells when false.
     */
    public void fillTable(final ArrayList<OrderInfo> orders, boolean showDriverAndZone, final boolean showRequested) {
        // Read before clearAllRows, because clearing the rows can reset the scroll; the value is
        // restored after the new rows are in place.
        int scrollY = getSelnotoScrollable().getScrollY();
        final SimpleDateFormat df1 = new SimpleDateFormat("MM/dd/yyyy");
        final SimpleDateFormat df2 = new SimpleDateFormat("hh:mm a");

        Font orderListFont = Utilities.font(Configuration.getOrderListFontSize());

        clearAllRows();

        final ArrayList<RowInfo> rows = new ArrayList<>();

        // Sorts the caller's list in place. For example, with a limit of 20 and 30 orders, the 20
        // newest are kept.
        if (orderLimit != null) {
            // Newest first, so the limit keeps the most recent orders
            Collections.sort(orders, (o1, o2) -> Long.compare(o2.getCreated().getTime(), o1.getCreated().getTime()));
        }

        for (int orderIndex = 0; orderIndex < orders.size(); orderIndex++) {
            // A limit of 0 yields an empty table; a limit at or above orders.size() keeps every
            // order.
            if (orderLimit != null && orderIndex >= orderLimit) {
                break;
            }

            OrderInfo order = orders.get(orderIndex);

            // Elapsed time is measured from the creation time, not the requested time.
            String elapsed = DateUtils.formatElapsedInWords(DateUtils.getElapsed(order.getCreated().getTime()), false);
            int adjustTipStatus = order.getTipAdjustStatus();
            Label paid = new Label();
            Label tip = new Label();
            Label icon = new Label();
            Label name = new Label(order.getName());
            Label hold = new Label();
            Label remote = new Label();
            Label scale = new Label();
            // Date and time cells show the requested moment only when showRequested is set and the
            // order has one; otherwise they are empty strings.
            Label date = new Label(showRequested && order.getRequested() != null ? df1.format(order.getRequested()) : "");
            Label time = new Label(showRequested && order.getRequested() != null ? df2.format(order.getRequested()) : "");
            Label elapsedd = new Label(elapsed);
            Label server = new Label(order.getServerLabel());
            Label driver = new Label(showDriverAndZone ? order.getDriverLabel() : "");
            Label zone = new Label(showDriverAndZone ? order.getZone() : "");
            // In MOBILE mode the narrower type column gets the abbreviated label.
            Label type = new Label(FormManager.getMode() == FormManager.MOBILE ? CustomerOrder.getAbbreviatedLabel(order.getType()) : order.getTypeLabel());
            Label amount = new Label(Formatter.formatCurrency(order.getAmount()));
            Label updated = new Label(Selnoto.getResourceBundle().getString("ORDER_SYNCH_DOT"));

            // The blank icon Label is replaced only for a non-empty URL; the URL is also stored as
            // the image name.
            if (order.getIconUrl() != null && !order.getIconUrl().isEmpty()) {
                Image order_icon = Utilities.getIcon(order.getIconUrl(), iconSize);
                order_icon.setImageName(order.getIconUrl());
                icon = new Label(order_icon);
            }

            // Cell order must match the COLUMN_ constants and the headers array.
            Component components[] = {
                paid,
                tip,
                icon,
                name,
                hold,
                remote,
                scale,
                date,
                time,
                elapsedd,
                server,
                driver,
                zone,
                type,
                amount,
                updated
            };

            // Only the first matching case sets the paid cell. Unfinalized payments give a red
            // cancel icon; otherwise allowClose gives a green ok; otherwise any payments give a
            // black ok. With none of these, the cell stays blank.
            if (order.isUnfinalizedPayments()) {
                paid.getAllStyles().setFgColor(0xd5305a);
                paid.setIcon(Utilities.getIcon("cancel", 0xd5305a, iconSize));
            } else if (order.isAllowClose()) {
                paid.getAllStyles().setFgColor(0x1c056);
                paid.setIcon(Utilities.getIcon("ok", 0x1c056, iconSize));
            } else if (order.hasPayments()) {
                paid.getAllStyles().setFgColor(0);
                paid.setIcon(Utilities.getIcon("ok", 0, iconSize));
            }

            // A full tip adjustment puts a green ok on the tip cell and a partial one a black ok;
            // both branches also set the paid cell's text color.
            if (adjustTipStatus == TIP_ADJUSTED) {
                paid.getAllStyles().setFgColor(0x1c056);
                tip.setIcon(Utilities.getIcon("ok", 0x1c056, iconSize));
            } else if (adjustTipStatus == PARTIALLY_TIP_ADJUSTED) {
                paid.getAllStyles().setFgColor(0);
                tip.setIcon(Utilities.getIcon("ok", 0, iconSize));
            }

            // The sync dot is green only when the order is neither updated nor new; in every other
            // case it is red.
            if (!order.isUpdated() && !order.isNewOrder()) {
                updated.getAllStyles().setFgColor(0x1c056);
            } else {
                updated.getAllStyles().setFgColor(0xd5305a);
            }

            name.getAllStyles().setFont(orderListFont);
            date.getAllStyles().setFont(orderListFont);
            time.getAllStyles().setFont(orderListFont);
            elapsedd.getAllStyles().setFont(orderListFont);
            server.getAllStyles().setFont(orderListFont);
            driver.getAllStyles().setFont(orderListFont);
            zone.getAllStyles().setFont(orderListFont);
            type.getAllStyles().setFont(orderListFont);
            amount.getAllStyles().setFont(orderListFont);
            // The sync dot uses the heavier MainBlack face at the same size so it stands out from
            // the row text.
            updated.getAllStyles().setFont(Utilities.font(Configuration.getOrderListFontSize(), "MainBlack"));

            name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            date.getAllStyles().setFont(orderListFont);

            time.getAllStyles().setFont(orderListFont);
            elapsedd.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            server.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            driver.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            zone.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            type.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            amount.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            // These text cells truncate with an ellipsis inside their fixed widths; the paid, tip,
            // icon, amount and dot cells do not.
            name.setEndsWith3Points(true);
            date.setEndsWith3Points(true);
            time.setEndsWith3Points(true);
            elapsedd.setEndsWith3Points(true);
            server.setEndsWith3Points(true);
            driver.setEndsWith3Points(true);
            zone.setEndsWith3Points(true);
            type.setEndsWith3Points(true);

            // Without a requested time the date cell keeps its default name.
            if (order.getRequested() != null) {
                date.setName(String.valueOf(order.getRequested().getTime()));
            }

            // The name holds the creation timestamp in milliseconds, the same instant the elapsed
            // text is computed from.
            elapsedd.setName(String.valueOf(order.getCreated().getTime()));

            if (order.isHold()) {
                hold.setIcon(Utilities.getIcon("stop", 0xd5305a, iconSize));
            }
            // Each status-icon cell gets an icon only when its condition holds and stays blank
            // otherwise.
            if (order.getAuthRequestStatus() != null) {
                remote.setIcon(AuthRequest.getIcon(order.getAuthRequestStatus(), iconSize));
            }
            if (order.isWeighOnly()) {
                scale.setIcon(Utilities.getIcon("scale", 0xffa500, iconSize));
            }

            // The order's remote id is the row key, and the OrderInfo itself is attached so
            // callers can read it back from the selected row.
            String ordernum = order.getRemoteId();
            RowInfo row = new RowInfo(components, ordernum, order);

            rows.add(row);
        }

        // Hands the built rows to the inherited row-based fillTable, then restores the saved
        // scroll offset and revalidates so the new rows are laid out.
        fillTable(rows);
        getSelnotoScrollable().setScrollY(scrollY);
        revalidate();
    }

    public void setOrderLimit(int orderLimit) {
        this.orderLimit = orderLimit;
    }

    /**
     * Returns null for an empty list and the single order, without any dialog, for a one-element
     * list. With two or more orders it shows a modal table and returns the order in the first
     * selected row, or null if the modal closed with no selection.
     */
    public static OrderInfo pickOrder(final String message, final ArrayList<OrderInfo> orders) {
        OrderInfo selected = null;
        if (!orders.isEmpty()) {
            if (orders.size() > 1) {
                final Container container = new Container(new BorderLayout());
                final OrdersTable ordersTable = new OrdersTable(Modal.getContentWidthFromPercentage(0.95f));

                final SelnotoButton up = SelnotoButton.Builder.scrollButton(true).setMargin(0, 0, 0, Utilities.getMargin()).build();
                final SelnotoButton down = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, Utilities.getMargin(), 0).build();
                final SelnotoButton cancel = SelnotoButton.Builder.cancel().addActionListener(event -> Utilities.close(container)).setMargin(0, 0, 0, 0).build();

                // Driver and zone are shown, while requested date and time are left blank.
                ordersTable.fillTable(orders, true, false);
                // Picking a row closes the container; the cancel button also closes it, but leaves
                // no selection, so null is returned.
                ordersTable.setSelectListener(selectedRows -> Utilities.close(container));
                ordersTable.getSelnotoScrollable().setScrollUp(up);
                ordersTable.getSelnotoScrollable().setScrollDown(down);
                ordersTable.getAllStyles().setMarginBottom(Utilities.getMargin());

                ordersTable.setOrderLimit(Configuration.getModalOrderLimit());

                container.add(BorderLayout.CENTER, ordersTable);
                container.add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(up, cancel, down));
                // The selection is read right after show returns, so the rest of the method runs
                // only once the modal has closed.
                new Modal(message, container).show(95, 95);

                ArrayList<RowInfo> rows = ordersTable.getSelectedRows();
                if (!rows.isEmpty()) {
                    // The row's object is the OrderInfo that fillTable placed in its RowInfo, so
                    // the cast matches what was stored.
                    selected = (OrderInfo) rows.get(0).getObject();
                }
            } else {
                selected = orders.get(0);
            }
        }
        return selected;
    }
}
