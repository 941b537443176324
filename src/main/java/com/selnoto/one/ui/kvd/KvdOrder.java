/*
 * Builds one order card for the kitchen display. The card has a header and, below it, the order's
 * tables. The header shows the order name, an abbreviated type label with server and terminal,
 * markers for other displays, an optional icon and the time since creation. The constructor
 * detaches each FixedOrder's table from its current parent and places it in this card. setSelected
 * swaps colours and, when the header text overflows, replaces the name and info labels with one
 * scrolling ticker label. updateElapsed rewrites the age text each time it is called, and it runs
 * once at the end of construction.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.table.TableLayout;
import com.selnoto.KitchenDisplay;
import com.selnoto.one.ui.Utilities;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.util.DateUtils;

import java.util.ArrayList;

public class KvdOrder extends Container implements OrderComponent {

    private static int view;
    private final int margin = Utilities.getMargin();
    private final TableLayout.Constraint[] CONSTRAINTS = new TableLayout.Constraint[] {
            new TableLayout.Constraint().wp(7).ha(Component.CENTER),
            new TableLayout.Constraint().wp(-1).ha(Component.LEFT),
            new TableLayout.Constraint().wp(8).ha(Component.CENTER),
            new TableLayout.Constraint().wp(8).ha(Component.CENTER),
            new TableLayout.Constraint().wp(8).ha(Component.CENTER),
            new TableLayout.Constraint().wp(8).ha(Component.CENTER),
            new TableLayout.Constraint().wp(14).ha(Component.RIGHT),
            new TableLayout.Constraint().wp(7).ha(Component.CENTER),
            new TableLayout.Constraint().wp(7).ha(Component.CENTER)
    };

    /**
     * Holds the last value passed to setSelected. It starts false, which matches the unselected
     * colours the constructor applies.
     */
    private boolean selected;

    private final Label nameLabel = new Label();
    private final Label infoLabel = new Label();
    /**
     * Shows the name and info text joined on one line. It is stacked over the name/info row in a
     * LayeredLayout and becomes visible only while the card is selected and the ticker starts.
     */
    private final Label tickerLabel = new Label();
    private final Label timeElapsed = new Label();
    private final Label dependencyLabel = new Label();
    private final Label icon = new Label();

    private final Order order;
    private final ArrayList<FixedOrder> orders;
    /**
     * Inner width left for the header. setSelected compares the ticker's preferred width against
     * it when the card is not yet on a form.
     */
    private final int width;

    /**
     * The tables list must not be null. Each FixedOrder's table is moved out of its current parent
     * into this card, and the same list is kept for getTables and getOrderNum.
     */
    public KvdOrder(Order order, ArrayList<FixedOrder> tables, int containerWidth) {
        super(new BorderLayout());

        Container top = new Container(new LayeredLayout());
        Container topInner = new Container(new BorderLayout(2));
        // The grid is sized by the table count, so each table gets its own cell in the bottom
        // area.
        Container bottom = new Container(new GridLayout(tables.size()));

        Font font = Utilities.font(Configuration.getKVDOrderHeaderFontSize());
        String temp = CustomerOrder.getAbbreviatedLabel(order.getType());

        // Style.setMargin takes top, bottom, left, right, so this leaves a gap of one margin
        // between the header and the tables.
        top.getAllStyles().setMargin(0, margin, 0, 0);

        nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nameLabel.getAllStyles().setFont(font);
        nameLabel.getAllStyles().setAlignment(Component.LEFT);
        nameLabel.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        nameLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        nameLabel.getAllStyles().setPadding( 0,  0, 0, 0);
        nameLabel.setEndsWith3Points(true);
        nameLabel.setTickerEnabled(true);

        infoLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        infoLabel.getAllStyles().setFont(font);
        infoLabel.getAllStyles().setAlignment(Component.RIGHT);
        infoLabel.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        infoLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        // The left padding of two margins keeps the type/server/terminal text apart from the name
        // it sits beside.
        infoLabel.getAllStyles().setPadding( 0,  0, margin * 2, 0);

        tickerLabel.getAllStyles().setFgColor(0xF7F8FA);
        tickerLabel.getAllStyles().setFont(font);
        tickerLabel.getAllStyles().setAlignment(Component.LEFT);
        tickerLabel.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        tickerLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        tickerLabel.getAllStyles().setPadding( 0,  0, 0, 0);
        tickerLabel.setTickerEnabled(true);
        tickerLabel.setVisible(false);

        dependencyLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        dependencyLabel.getAllStyles().setFont(font);
        dependencyLabel.getAllStyles().setAlignment(Component.LEFT);
        dependencyLabel.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        dependencyLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        dependencyLabel.getAllStyles().setPadding( 0,  0, 0, margin);
        dependencyLabel.setEndsWith3Points(true);

        timeElapsed.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        timeElapsed.getAllStyles().setFont(font);
        timeElapsed.getAllStyles().setAlignment(Component.RIGHT);
        timeElapsed.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        timeElapsed.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        timeElapsed.getAllStyles().setPadding( 0,  0, margin, 0);
        timeElapsed.setEndsWith3Points(true);

        Container topInner2 = new Container(new LayeredLayout());
        Container westContainer = new Container(new BorderLayout());
        Container southContainer = new Container(new BorderLayout());

        // Check for Dependencies
        if (Manager.getStore().getKitchenDisplaysCount() > 1 && Configuration.getBooleanParam("TS_KVD_SHOW_DEPENDENCIES")) {
            // This only runs when the store has more than one kitchen display and
            // TS_KVD_SHOW_DEPENDENCIES is on. An order with no dependency list leaves the label
            // empty.
            if (order.getDependencies() != null) {
                StringBuilder s = new StringBuilder();
                for (KitchenDisplay display : Manager.getStore().getKitchenDisplays()) {
                    // The loop emits one marker for each enabled display other than this device's
                    // own. For example, with displays A (this one), B and C, and dependencies {C},
                    // the result is the CIRCLE string followed by the FILLED_CIRCLE string.
                    if (!display.isDisabled() && display.getId() != Manager.getKVDManager().getKitchenDisplay().getId()) {
                        // This local variable shadows the field of the same name and only records
                        // a match for the current display.
                        boolean selected = false;
                        for (KitchenDisplay d : order.getDependencies()) {
                            if (display.getId() == d.getId()) {
                                selected = true;
                                break;
                            }
                        }

                        s.append(selected ? Selnoto.getResourceBundle().getString("FILLED_CIRCLE") : Selnoto.getResourceBundle().getString("CIRCLE"));
                    }
                }

                dependencyLabel.setText(s.toString());
            }
        }

        // The icon is added only for a non-empty URL and is scaled to the header font height, so
        // it lines up with the text beside it.
        if(order.getIconUrl() != null && !order.getIconUrl().isEmpty()) {
            icon.setIcon(Utilities.getIcon(order.getIconUrl(), font.getHeight()));
            icon.getAllStyles().setPaddingRight(margin / 2);

            southContainer.add(BorderLayout.WEST, icon);
        }

        westContainer.add(BorderLayout.CENTER, nameLabel);

        westContainer.add(BorderLayout.EAST, infoLabel);
        southContainer.add(BorderLayout.CENTER, dependencyLabel);
        southContainer.add(BorderLayout.EAST, timeElapsed);

        // Both children share one LayeredLayout cell, so the ticker label draws over the name/info
        // row; setSelected toggles which one is visible.
        topInner2.addAll(tickerLabel, westContainer);

        topInner.add(BorderLayout.NORTH, topInner2);
        topInner.add(BorderLayout.SOUTH, southContainer);

        top.add(topInner);

        getAllStyles().setBgColor(0xF7F8FA);
        getAllStyles().setBgTransparency(255);

        // The padding order is top, bottom, left, right, so the bottom padding is half a margin.
        getAllStyles().setPadding(margin, margin / 2, margin, margin);

        for (int i = 0; i < tables.size(); i++) {
            FixedOrder table = tables.get(i);
            // A component can belong to only one container, so the table is detached from any
            // earlier card before it is added here.
            table.getTable().remove();

            // Each table gets half a margin on both sides, and the outer edges are then zeroed.
            // With margin 10 and three tables, the left/right margins are 0/5, 5/5 and 5/0:
            // neighbours sit 10 apart and the row is flush with the card's padding. A single table
            // gets 0 on both sides.
            table.getTable().getAllStyles().setMargin(0, 0, margin / 2, margin / 2);

            if (i == 0) {
                table.getTable().getAllStyles().setMarginLeft(0);
            }

            if (i + 1 == tables.size()) {
                table.getTable().getAllStyles().setMarginRight(0);
            }

            bottom.add(table.getTable());
        }

        add(BorderLayout.NORTH, top);
        add(BorderLayout.CENTER, bottom);

        // The server and terminal are each appended only when non-empty, giving "type",
        // "type—server", "type—terminal" or "type—server—terminal".
        if (order.getServer() != null && !order.getServer().isEmpty()) {
            temp = temp + "—" + order.getServer();
        }

        if (order.getTerminal() != null && !order.getTerminal().isEmpty()) {
            temp = temp + "—" + order.getTerminal();
        }

        nameLabel.setText(order.getName());
        infoLabel.setText(temp);
        // Two spaces separate the name from the info so the combined ticker text still reads as
        // two parts.
        tickerLabel.setText(order.getName() + "  " + temp);

        this.order = order;
        this.orders = tables;
        // This runs after the padding above is set, so the padding is subtracted. With
        // containerWidth 400, margin 10 and no outer margin, the width is 400 - 20 = 380.
        this.width = containerWidth - getStyle().getHorizontalPadding() - getStyle().getHorizontalMargins();

        // This needs timeElapsed to already have a parent, because updateElapsed revalidates it.
        updateElapsed();
    }

    @Override
    public void setColor(int color) {
        // The colour holds only until the next setSelected call, which overwrites the background
        // with its own fixed colours.
        getAllStyles().setBgColor(color);
        repaint();
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            getAllStyles().setBgColor(0x53657F);

            nameLabel.getAllStyles().setFgColor(0xF7F8FA);
            infoLabel.getAllStyles().setFgColor(0xF7F8FA);
            timeElapsed.getAllStyles().setFgColor(0xF7F8FA);
            dependencyLabel.getAllStyles().setFgColor(0xF7F8FA);

            // && binds tighter than ||. The ticker starts either when the label itself says it
            // should, or when the card is not yet on a form and the ticker text is wider than
            // width. The labels are swapped only in those cases.
            if (tickerLabel.shouldTickerStart() || tickerLabel.getComponentForm() == null && tickerLabel.getPreferredW() > width) {
                tickerLabel.startTicker();
                nameLabel.setVisible(false);
                infoLabel.setVisible(false);
                tickerLabel.setVisible(true);
            }
        } else {
            // Deselecting always stops the ticker and restores the normal labels, whether or not
            // the ticker had started.
            getAllStyles().setBgColor(0xF7F8FA);

            nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            infoLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            timeElapsed.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            dependencyLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            tickerLabel.stopTicker();
            nameLabel.setVisible(true);
            infoLabel.setVisible(true);
            tickerLabel.setVisible(false);
        }

        this.selected = selected;
        repaint();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public int getOrderNum(){
        // Counts the FixedOrder entries, which is the number of tables shown in the card.
        return this.orders.size();
    }

    @Override
    public Long updateElapsed() {
        Long time = null;
        if (order.getDateCreated() != null) {
            // The result is the age in milliseconds, measured against the current clock at each
            // call.
            time = System.currentTimeMillis() - order.getDateCreated().getTime();
            timeElapsed.setText(DateUtils.formatElapsed(time, true, false));
            // A new text can change the label's width, so the parent row is laid out again to
            // resize the dependency label beside it.
            timeElapsed.getParent().revalidate();
        }

        return time;
    }

    @Override
    public Order getOrderObj() {
        return this.order;
    }

    @Override
    public ArrayList<FixedTable> getTables() {
        // A new list is built on each call; adding to or removing from it leaves the card's own
        // list unchanged.
        ArrayList<FixedTable> ret = new ArrayList<>();
        for(FixedOrder f : this.orders){
            ret.add(f.getTable());
        }
        return ret;
    }
}
