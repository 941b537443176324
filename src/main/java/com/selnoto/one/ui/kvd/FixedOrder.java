/*
 * Builds one order card: a header with the order name, notes, dependency circles, an optional icon
 * and the elapsed time, placed above a FixedTable that lists selections, their child rows,
 * discounts and a payment banner. The constructor computes the column widths once from the width
 * it is given, and every row reuses them. refreshForm reads the bound Order, rewrites the header
 * text and rebuilds the whole table through fillTable and the recursive addSubSelections. When the
 * Order-taking constructor is used, the first refresh waits for initComponent. Selection changes
 * the colour scheme and can swap the name line for a scrolling ticker, and getSelections maps
 * selected rows back to their top-level Selection objects.
 */
package com.selnoto.one.ui.kvd;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.table.TableLayout;
import com.codename1.ui.util.Resources;
import com.selnoto.KitchenDisplay;
import com.selnoto.one.ui.Utilities;
import com.selnoto.one.ui.kvd.FixedTable.Row;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.ChangedIngredient;
import com.selnoto.touchscreen.ui.Discount;
import com.selnoto.touchscreen.ui.Order;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FixedOrder extends Container implements OrderComponent {
    /**
     * Static, so one value is shared by every instance. When it is 1, fillTable adds group header
     * rows and parents each selection row to its group. When it is 3, it does the same with course
     * header rows. For any other value no header rows are added and selection rows get no parent.
     */
    private static int view;

    private final float orderDetailSize = Configuration.getKVDOrderFontSize();
    private final Resources RES = Resources.getGlobalResources();
    private final int decimalPoints = Configuration.getIntegerParam(Manager.getTerminal(), Manager.getStore(), "TS_SCALE_DECIMAL_POINTS", 2);
    private final int margin = Utilities.getMargin();
    /**
     * Per-column horizontal alignment in the same order as columnSizes and every Row's components:
     * quantity centred, name left, charge right, seat centred.
     */
    private final TableLayout.Constraint[] CONSTRAINTS = { new TableLayout.Constraint().ha(Component.CENTER), new TableLayout.Constraint().ha(Component.LEFT), new TableLayout.Constraint().ha(Component.RIGHT), new TableLayout.Constraint().ha(Component.CENTER) };

    private final Label nameLabel = new Label();
    private final Label infoLabel = new Label();
    private final Label tickerLabel = new Label();
    private final Label dependencyLabel = new Label();
    private final Label timeElapsed = new Label();
    private final Label icon = new Label();
    private final boolean hideAmount = Configuration.getBooleanParam("TS_KVD_HIDE_AMOUNT");
    private final boolean seatView = Configuration.getBooleanParam("SEAT_VIEW");

    private boolean selected;
    
    /**
     * Fractions of the usable width. The constructor zeroes chargePercent and seatPercent before
     * the sizes are computed, so a hidden amount or seat column takes no space and its share goes
     * to the name column.
     */
    private float quantityPercent = .1f;
    private float chargePercent = .25f;
    private float seatPercent = .1f;

    private final int ICON_SIZE = Utilities.ptToPixel(1.4f * orderDetailSize);
    private final Font font;
    private final int quantitySize, chargeSize, nameSize, seatSize;
    /**
     * Shared by the header row and every row fillTable creates, so all rows line up. The order is
     * quantity, name, charge, seat.
     */
    private final int columnSizes[];
    private FixedTable fixedTable;
    private final int width;

    private Order orderObj;
    /**
     * Set only by the Order-taking constructor. initComponent then runs the first refreshForm once
     * the component is initialised, and the flag stops it from running again on later
     * initialisations.
     */
    private boolean refreshPending;

    public FixedOrder(int width) {
        super(new BorderLayout());
        font = Utilities.font(orderDetailSize, "MainRegular");
        // These zeroing steps must run before the size arithmetic below, because the sizes are
        // computed only once into final fields.
        if(hideAmount) {
            chargePercent = 0;
        }
        if(!seatView) {
            seatPercent = 0;
        }

        Container namePane = new Container(new BorderLayout());
        Container dependencyPane = new Container(new BorderLayout());

        Container centerSouthPane = new Container(new LayeredLayout());
        Container northPane = new Container(new LayeredLayout());
        Container centerNorthPane = new Container(new BorderLayout(BorderLayout.CENTER_BEHAVIOR_CENTER_ABSOLUTE));

        Label quantityLabel = new Label("#");
        // This local shadows the nameLabel field and is the "NAME" header cell. The field is
        // reached through this. in the code below.
        Label nameLabel = new Label(Selnoto.getResourceBundle().getString("NAME"));
        Label chargeLabel = new Label(Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL"));
        Label seatLabel = new Label();
        Font boldFont = Utilities.font(orderDetailSize, "MainBold");
        // This local font shadows the field. It uses the header font size and styles the order
        // title, info, ticker, dependency and elapsed labels. The field font, built from
        // orderDetailSize, is the one getLabel applies to table cells.
        Font font = Utilities.font(Configuration.getKVDOrderHeaderFontSize());

        quantityLabel.getAllStyles().setFont(boldFont);
        nameLabel.getAllStyles().setFont(boldFont);
        chargeLabel.getAllStyles().setFont(boldFont);
        seatLabel.setIcon(Utilities.getIcon("seat", Utilities.FONT_COLOR, boldFont.getHeight()));
        
        quantityLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        chargeLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        // The same light background that setSelected(false) restores.
        this.getAllStyles().setBgColor(0xf7f8fa);
        this.getAllStyles().setBgTransparency(255);
        this.getAllStyles().setPadding(margin, margin, margin, margin);
        this.getAllStyles().setMargin(0, 0, 0, 0);

        // The name column width is the usable width minus the quantity, charge and seat columns
        int elementsWidth = width - (this.getStyle().getHorizontalPadding() - this.getStyle().getHorizontalMargins());
        this.width = elementsWidth;
        quantitySize = (int) (quantityPercent * (float) elementsWidth);
        chargeSize = (int) (chargePercent * (float) elementsWidth);
        seatSize = (int) (seatPercent * (float) elementsWidth);
        nameSize = elementsWidth - quantitySize - chargeSize - seatSize;

        columnSizes = new int[] {quantitySize, nameSize, chargeSize, seatSize};
        // The header row uses the same constraints and column sizes as the data rows, so the
        // titles sit above their columns.
        Row header = new Row(CONSTRAINTS, new Component[]{quantityLabel, nameLabel, chargeLabel, seatLabel}, "HEADER", columnSizes);

        fixedTable = new FixedTable(header);
        fixedTable.setAlternateColors();

        centerSouthPane.getAllStyles().setMargin(0, margin, 0, 0);
        
        // this.nameLabel
        this.nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        this.nameLabel.getAllStyles().setAlignment(Component.LEFT);
        this.nameLabel.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        this.nameLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        this.nameLabel.getAllStyles().setPadding(0, 0, 0, 0);
        this.nameLabel.getAllStyles().setFont(font);
        this.nameLabel.setEndsWith3Points(true);

        // this.infoLabel
        this.infoLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        this.infoLabel.getAllStyles().setFont(font);
        this.infoLabel.getAllStyles().setAlignment(Component.RIGHT);
        this.infoLabel.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        this.infoLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        // The right padding keeps the notes text away from the card edge.
        this.infoLabel.getAllStyles().setPadding(0, 0, margin * 2, 0);

        // this.tickerLabel
        this.tickerLabel.getAllStyles().setFgColor(0xf7f8fa);
        this.tickerLabel.getAllStyles().setFont(font);
        this.tickerLabel.getAllStyles().setAlignment(Component.LEFT);
        this.tickerLabel.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        this.tickerLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        this.tickerLabel.getAllStyles().setPadding(0, 0, 0, 0);
        // Hidden at first. setSelected turns the ticker on and shows this label only when the
        // title does not fit.
        this.tickerLabel.setTickerEnabled(true);
        this.tickerLabel.setVisible(false);

        // this.dependencyLabel
        this.dependencyLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        this.dependencyLabel.getAllStyles().setFont(font);
        this.dependencyLabel.getAllStyles().setAlignment(Component.LEFT);
        this.dependencyLabel.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        this.dependencyLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        this.dependencyLabel.getAllStyles().setPadding(0, 0, 0, margin);
        this.dependencyLabel.setEndsWith3Points(true);

        // this.timeElapsed
        this.timeElapsed.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        this.timeElapsed.getAllStyles().setFont(font);
        this.timeElapsed.getAllStyles().setAlignment(Component.RIGHT);
        this.timeElapsed.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        this.timeElapsed.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        this.timeElapsed.getAllStyles().setPadding(0, 0, margin, 0);
        // Elapsed time sits at the right of the dependency line, and long text is cut with an
        // ellipsis.
        this.timeElapsed.setEndsWith3Points(true);

        // this.icon
        this.icon.getAllStyles().setPaddingLeft(margin/2);

        namePane.add(BorderLayout.CENTER, this.nameLabel);
        namePane.add(BorderLayout.EAST, this.infoLabel);

        dependencyPane.add(BorderLayout.WEST, this.icon);
        dependencyPane.add(BorderLayout.CENTER, this.dependencyLabel);
        dependencyPane.add(BorderLayout.EAST, this.timeElapsed);

        // LayeredLayout stacks the ticker label and the name/info pane in the same space, so
        // setSelected can swap between them in place by toggling visibility.
        centerSouthPane.addAll(this.tickerLabel, namePane);
        
        centerNorthPane.add(BorderLayout.NORTH, centerSouthPane);
        centerNorthPane.add(BorderLayout.SOUTH, dependencyPane);
        
        northPane.add(centerNorthPane);

        // The header stack goes in NORTH and the table fills CENTER, so the table takes whatever
        // height is left.
        add(BorderLayout.NORTH, northPane);

        add(BorderLayout.CENTER, fixedTable);
    }

    /**
     * Does not refresh right away. It marks a refresh as pending, so the table is filled on the
     * first initComponent call.
     */
    public FixedOrder(Order order, int width) {
        this(width);
        this.orderObj = order;
        refreshPending = true;
    }

    @Override
    public Order getOrderObj() {
        return orderObj;
    }

    /**
     * Rebuilds the header and table right away and then revalidates, because the number of rows
     * can change the card's layout.
     */
    public void setOrderObj(Order orderObj) {
        this.orderObj = orderObj;
        refreshForm();
        this.revalidate();
    }

    public void setPadding(int pt, int pr, int pb, int pl) {
        getAllStyles().setPadding(pt, pr, pb, pl);
    }

    /**
     * The ticker text is the title plus two spaces plus whatever the info label currently shows,
     * the same shape refreshForm uses.
     */
    public void setTitle(String title) {
        this.nameLabel.setText(title);
        this.tickerLabel.setText(title + "  " + infoLabel.getText());
        this.nameLabel.repaint();
        this.tickerLabel.repaint();
    }
    @Override
    public Long updateElapsed() {
        if(orderObj != null && orderObj.getDateCreated() != null) {
            long elapsed = System.currentTimeMillis() - orderObj.getDateCreated().getTime();
            timeElapsed.setText(DateUtils.formatElapsed(elapsed, true, false));
            timeElapsed.getParent().revalidate();
            return elapsed;
        }
        return null;
    }
    public void refreshForm() {
        // Does nothing when no order is bound. Otherwise it rewrites the header labels and then
        // rebuilds the table from the order's selections and discounts.
        if (orderObj != null){
            ArrayList<Selection> selections = orderObj.getSelections();
            // Adding discounts to the bottom of the selections
            ArrayList<Discount> discounts = orderObj.getDiscounts();

            updateElapsed();
            // The notes start with the abbreviated order type, and each non-empty server and
            // terminal is appended after an em dash. For example, "DI" with server "S1" and
            // terminal "T2" gives "DI—S1—T2", and a missing server gives "DI—T2".
            String notes  = CustomerOrder.getAbbreviatedLabel(orderObj.getType());
            if(orderObj.getServer() != null && !orderObj.getServer().isEmpty()) {
                notes += "—" + orderObj.getServer();
            }
            if(orderObj.getTerminal() != null && !orderObj.getTerminal().isEmpty()) {
                notes += "—" + orderObj.getTerminal();
            }

            // Builds one circle per other enabled kitchen display, skipping this station's own
            // display. A display the order depends on gets FILLED_CIRCLE and any other gets
            // CIRCLE. When the condition fails, the label keeps its previous text.
            if (Manager.getStore().getKitchenDisplaysCount() > 1 && Configuration.getBooleanParam("TS_KVD_SHOW_DEPENDENCIES") && orderObj.getDependencies() != null){
                StringBuilder sb = new StringBuilder();
                for (KitchenDisplay kitchenDisplay: Manager.getStore().getKitchenDisplays()) {
                    // Ids are compared with != and ==, so this depends on getId returning a
                    // primitive numeric type.
                    if (!kitchenDisplay.isDisabled() && kitchenDisplay.getId() != Manager.getKVDManager().getKitchenDisplay().getId()) {
                        boolean isInDependencies = false;
                        for (KitchenDisplay orderKitchenDisplay : orderObj.getDependencies()) {
                            if (kitchenDisplay.getId() ==  orderKitchenDisplay.getId()) {
                                isInDependencies = true;
                                break;
                            }
                        }
                        sb.append(Selnoto.getResourceBundle().getString(isInDependencies ? "FILLED_CIRCLE" : "CIRCLE"));
                    }
                }
                this.dependencyLabel.setText(sb.toString());
            }

            // The icon is scaled to the table font's height. Right padding is added only here, so
            // an order without an icon takes no extra space.
            if (orderObj.getIconUrl() != null && !orderObj.getIconUrl().isEmpty()){
                this.icon.setIcon(Utilities.getIcon(orderObj.getIconUrl(),  this.font.getHeight()));
                icon.getAllStyles().setPaddingRight(margin/2);
            }

            this.nameLabel.setText(orderObj.getName());
            this.infoLabel.setText(notes);
            this.tickerLabel.setText(orderObj.getName() + "  " + notes);

            // The header is repainted before fillTable, which ends with its own table refresh.
            this.repaint();

            fillTable(selections, discounts);
        }
    }


    @Override
    public void setColor(int color) {
        getAllStyles().setBgColor(color);
        repaint();
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected){
            getAllStyles().setBgColor(0x53657f);
            nameLabel.getAllStyles().setFgColor(0xf7f8fa);
            infoLabel.getAllStyles().setFgColor(0xf7f8fa);
            timeElapsed.getAllStyles().setFgColor(0xf7f8fa);
            dependencyLabel.getAllStyles().setFgColor(0xf7f8fa);

            if (this.tickerLabel.shouldTickerStart() || (this.tickerLabel.getComponentForm() == null && this.tickerLabel.getPreferredW() > width)) {
                this.tickerLabel.startTicker();
                this.nameLabel.setVisible(false);
                this.infoLabel.setVisible(false);
                this.tickerLabel.setVisible(true);
            }
        } else {
            getAllStyles().setBgColor(0xf7f8fa);
            nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            infoLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            timeElapsed.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            dependencyLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);

            this.tickerLabel.stopTicker();
            this.nameLabel.setVisible(true);
            this.infoLabel.setVisible(true);
            this.tickerLabel.setVisible(false);
        }
        this.selected = selected;
        repaint();
    }
    
    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Every table cell made here uses the field font, clips long text with an ellipsis and has
     * ticker support enabled. Comment rows in addSubSelections use plain Labels and skip this
     * styling.
     */
    private com.codename1.ui.Label getLabel(String text){
        Label label = new Label(text);
        label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getAllStyles().setFont(font);
        label.setEndsWith3Points(true);
        label.setTickerEnabled(true);
        return label;
    }

    /**
     * Clears the table and rebuilds it. For each selection it adds, in order: its row, then its
     * rule, complimentary, tax-exemption and loyalty rows, then its comments, preparations,
     * changed ingredients and nested selections. After all selections come the discount rows and
     * finally a payment banner when something has been paid. Colour strings are parsed as
     * hexadecimal, so a non-hex value throws NumberFormatException.
     */
    private void fillTable(ArrayList<Selection> selections, ArrayList<Discount> discounts){
        fixedTable.clearAllRows();
        // These maps keep exactly one header row per distinct group or course key. The rows are
        // still created when view does not match, but they are then never added to the table.
        HashMap<String, Row> groups = new HashMap<>();
        HashMap<Object, Row> courses = new HashMap<>();

        if (selections != null){
            // This local font is built here and not used by the code below. Cells take the field
            // font through getLabel.
            Font font = Utilities.font(orderDetailSize);
            for (Selection selection : selections) {
                if (!groups.containsKey(selection.getGroup())){
                    Row row = new Row(CONSTRAINTS, new Component[]{new Label(""), getLabel(selection.getGroup()), new Label(""), new Label("")}, selection.getGroup(), columnSizes);
                    row.setBgColor(Integer.parseInt(com.selnoto.touchscreen.Configuration.getGroupBackgroundColor(), 16));
                    row.setType("RECIPEGROUP");
                    groups.put(selection.getGroup(), row);
                    if(view == 1) {
                        fixedTable.addRow(false, row);
                    }
                }
                if (!courses.containsKey(selection.getCourse())) {
                    Row row = new Row(CONSTRAINTS, new Component[]{new Label(""), getLabel(Selnoto.getResourceBundle().getString("COURSE") + " " + selection.getCourse()), new Label(""), new Label("")}, Selnoto.getResourceBundle().getString("COURSE") + " " + selection.getCourse(), columnSizes);
                    row.setBgColor(Integer.parseInt(com.selnoto.touchscreen.Configuration.getGroupBackgroundColor(), 16));
                    row.setType("COURSE");
                    courses.put(selection.getCourse(), row);
                    if(view == 3) {
                        fixedTable.addRow(false, row);
                    }
                }

                // Weighed selections show an empty quantity cell.
                String quantityString = selection.isWeighed() ? "" : String.valueOf(selection.getQuantity());
                com.codename1.ui.Label name = getLabel(quantityString);
                com.codename1.ui.Label desc = getLabel(selection.getName());
                com.codename1.ui.Label amount = getLabel(hideAmount? "" : Formatter.formatCurrency(selection.getCharge()));
                com.codename1.ui.Label seat = getLabel(selection.getSeat() != null ? String.valueOf(selection.getSeat()) : "");
                String complimentary = selection.getComplimentary();
                String tax = selection.getRule();
                ArrayList<String> taxExempt = selection.getTaxExempt();
                // When the multiplier maps to a string, it prefixes the item name with a space.
                // For example, "HALF" and "Pizza" give "HALF Pizza". A null multiplier string
                // leaves the name alone.
                String multiplier = com.selnoto.Selection.getMultiplierToString(selection.getMultiplier().intValue());
                
                amount.getAllStyles().setAlignment(Component.RIGHT);
                desc.setText((multiplier == null ? "" : multiplier + " " ) + selection.getName());
                
                // The row id is built from the selection's remote id and the table's current row
                // count at this point.
                Row row = new Row(CONSTRAINTS, new Component[]{name, desc, amount, seat}, selection.getRemoteId() + fixedTable.getRows().size(), columnSizes, selection);
                // The parent lookup cannot miss, because the header for this group or course was
                // put in the map earlier in this same iteration.
                if(view == 1) {
                    row.setParent(groups.get(selection.getGroup()));
                } else if(view == 3) {
                    row.setParent(courses.get(selection.getCourse()));
                }
                if (selection.getFontColor() != null){
                    row.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }
                if (selection.getBackgroundColor() != null){
                    row.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }
                row.setSingleSelect(selection.isSingleSelect());
                fixedTable.addRow(false, row);
                // Rule, complimentary, tax-exemption and loyalty rows are indented with five
                // spaces and take the selection's colours. Each is parented to the selection row
                // so it stays linked to that item.
                if (tax != null && !tax.isEmpty()){
                    com.codename1.ui.Label taxObj =  getLabel("     " + tax);
                    Row taxRow = new Row(CONSTRAINTS, new Component[]{new Label(""), taxObj, new Label(""), new Label("")}, selection.getRemoteId() + "-RULE", columnSizes);
                    taxRow.setParent(row);
                    taxRow.setType("RULE");
                    if (selection.getFontColor() != null){
                        taxRow.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                    }
                    if (selection.getBackgroundColor() != null){
                        taxRow.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                    }
                    fixedTable.addRow(false, taxRow);
                }
                if (complimentary != null && !complimentary.isEmpty()){
                    com.codename1.ui.Label complimentaryObj =  getLabel("     " + complimentary);
                    Row complimentaryRow = new Row(CONSTRAINTS, new Component[]{new Label(""), complimentaryObj, new Label(""), new Label("")}, selection.getRemoteId() + "-COMP", columnSizes);
                    complimentaryRow.setParent(row);
                    complimentaryRow.setType("COMPLIMENTARY");
                    if (selection.getFontColor() != null){
                        complimentaryRow.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                    }
                    if (selection.getBackgroundColor() != null){
                        complimentaryRow.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                    }
                    fixedTable.addRow(false, complimentaryRow);
                }
                
                // Gift card and deposit selections never list tax-exemption codes. Both the
                // com.valvaza and com.selnoto type names are checked.
                if (taxExempt != null && !selection.getType().equals("com.valvaza.touchscreen.GiftCardSelection") && !selection.getType().equals("com.valvaza.touchscreen.DepositSelection") && !selection.getType().equals("com.selnoto.touchscreen.GiftCardSelection") && !selection.getType().equals("com.selnoto.touchscreen.DepositSelection")){
                    for (String code: taxExempt) {
                        com.codename1.ui.Label taxExemptObj =  getLabel("     " + code);
                        // Each tax-exemption id includes the code itself, so several codes on one
                        // selection give distinct ids.
                        Row taxExemptRow = new Row(CONSTRAINTS, new Component[]{new Label(""), taxExemptObj, new Label(""), new Label("")}, selection.getRemoteId() + code + "-TAX", columnSizes);
                        taxExemptRow.setParent(row);
                        taxExemptRow.setType("TAX_EXEMPTION");
                        if (selection.getFontColor() != null){
                            taxExemptRow.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                        }
                        if (selection.getBackgroundColor() != null){
                            taxExemptRow.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                        }
                        fixedTable.addRow(false, taxExemptRow);
                    }
                }

                if(selection.isLoyaltyRedemption()) {
                    com.codename1.ui.Label loyaltyRedemption = getLabel("     " + Selnoto.getResourceBundle().getString("LOYALTY_REDEMPTION"));
                    Row loyaltyRedemptionRow = new Row(CONSTRAINTS, new Component[]{new Label(""), loyaltyRedemption, new Label(""), new Label("")}, selection.getRemoteId() + "-" + Selnoto.getResourceBundle().getString("LOYALTY_REDEMPTION"), columnSizes);
                    loyaltyRedemptionRow.setParent(row);
                    loyaltyRedemptionRow.setType("LOYALTY_REDEMPTION");
                    if (selection.getFontColor() != null){
                        loyaltyRedemptionRow.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                    }
                    if (selection.getBackgroundColor() != null){
                        loyaltyRedemptionRow.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                    }
                    fixedTable.addRow(false, loyaltyRedemptionRow);
                }

                // The top-level selection is passed as both the row's owner and the root, with one
                // indent step. Deeper levels add five spaces per nesting level.
                addSubSelections(row, selection, selection, "     ");
            }
        }

        // Discounts come after every selection and are single-select. The charge cell is blank
        // when amounts are hidden.
        if (discounts != null){
            for (Discount disc : discounts) {
                com.codename1.ui.Label description = getLabel(disc.getName());
                com.codename1.ui.Label amount = getLabel(hideAmount? "" : Formatter.formatCurrency(disc.getCharge()));
                Row row = new Row(CONSTRAINTS, new Component[]{new Label(""), description, amount, new Label("")}, disc.getRemoteId() + "-DISCOUNT", columnSizes, disc);
                row.setType("DISCOUNT");
                row.setSingleSelect(true);
                if (disc.getFontColor() != null){
                    row.setFgColor(Integer.parseInt(disc.getFontColor(), 16));
                }
                if (disc.getBackgroundColor() != null){
                    row.setBgColor(Integer.parseInt(disc.getBackgroundColor(), 16));
                }
                fixedTable.addRow(false, row);
            }
        }

        // A payment banner is added only when something has been paid. A zero balance gives the
        // green PAID_IN_FULL row, and any other balance gives the lighter PARTIALLY_PAID row. It
        // is added last, so it ends the list of rows.
        if (orderObj.getPaid() > 0) {
            if (orderObj.getBalanceDue() == 0) {
                com.codename1.ui.Label paidInFull = getLabel(Selnoto.getResourceBundle().getString("PAID_IN_FULL"));
                paidInFull.getAllStyles().setFont(Utilities.font(Configuration.getKVDOrderFontSize(), "MainBold"));
                Row row = new Row(CONSTRAINTS, new Component[]{new Label(""), paidInFull, new Label(""), new Label("")}, "PAID_IN_FULL", columnSizes);
                row.setBgColor(0x00ff00);
                fixedTable.addRow(false, row);
            } else {
                com.codename1.ui.Label paid = getLabel(Selnoto.getResourceBundle().getString("PARTIALLY_PAID"));
                paid.getAllStyles().setFont(Utilities.font(Configuration.getKVDOrderFontSize(), "MainBold"));
                Row row = new Row(CONSTRAINTS, new Component[]{new Label(""), paid, new Label(""), new Label("")}, "PARTIALLY_PAID", columnSizes);
                row.setBgColor(0xc8ffc8);
                fixedTable.addRow(false, row);
            }
        }

        // Rows were added with false throughout, and this single refresh brings the table up to
        // date once they are all in.
        fixedTable.refresh();
    }

    /**
     * Adds the child rows of one selection under the given row, recursing into nested selections.
     * The space string holds the current indent, and parent is passed through unchanged at every
     * depth.
     */
    private void addSubSelections(Row row, Selection parent, Selection selection, String space){
        Row parentRow = row;

        // The check is on the single comment, but the rows come from getComments. Each comment
        // line becomes its own row, with an index suffix in its id.
        if (selection.getComment() != null && !selection.getComment().isEmpty()){
            List comments = selection.getComments();
            for (int i = 0; i < comments.size(); i++) {
                com.codename1.ui.Label comment = new com.codename1.ui.Label(space + (String) comments.get(i));
                Row commentRow = new Row(CONSTRAINTS, new Component[]{new Label(""), comment, new Label(""), new Label("")}, selection.getRemoteId() + "-COMMENT-" + i, columnSizes);
                commentRow.setParent(row);
                commentRow.setType("COMMENT");
                if (selection.getFontColor() != null){
                    commentRow.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }
                if (selection.getBackgroundColor() != null){
                    commentRow.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }
                fixedTable.addRow(false, commentRow);
            }
        }

        if (selection.getPreparations() != null){
            for (Preparation prep: selection.getPreparations()) {
                String name = space + prep.getName();
                // A preparation's charge is appended in parentheses only when it is positive and
                // amounts are shown. For example, "Extra cheese" with a charge becomes "Extra
                // cheese (<formatted charge>)".
                if (prep.getCharge() > 0L  && !hideAmount){
                    name += " (" + Formatter.formatCurrency(prep.getCharge().longValue()) + ")";
                }
                com.codename1.ui.Label preparation = getLabel(name);

                // The id concatenates the ids of this row and each of its ancestors, from nearest
                // to farthest, then adds "-" and the preparation id. For example, a row with id
                // "A" whose parent has id "B" gives "AB-7" for preparation 7.
                String rowId = "";
                Row r = row;
                while (r != null){
                    rowId += r.getId();
                    r = r.getParentRow();
                }
                Row preparationRow = new Row(CONSTRAINTS, new Component[]{new Label(""),preparation, new Label(""), new Label("")}, rowId+ "-" + Long.toString(prep.getId()), columnSizes, prep);
                preparationRow.setParent(parentRow);
                if (selection.getFontColor() != null){
                    preparationRow.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }
                if (selection.getBackgroundColor() != null){
                    preparationRow.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }
                fixedTable.addRow(false, preparationRow);
            }
        }

        if (selection.getChangedIngredients() != null){
            for (ChangedIngredient ing: selection.getChangedIngredients()) {
                String name = space + ing.getName();
                com.codename1.ui.Label ingredient = getLabel(name);

                // Changed-ingredient ids use the same ancestor chain, with the ingredient id at
                // the end.
                String rowId = "";
                Row r = row;
                while (r != null){
                    rowId += r.getId();
                    r = r.getParentRow();
                }
                Row ingredientRow = new Row(CONSTRAINTS, new Component[]{new Label(""),ingredient, new Label(""), new Label("")}, rowId+ "-" + Long.toString(ing.getId()), columnSizes, ing);
                ingredientRow.setParent(parentRow);
                if (selection.getFontColor() != null){
                    ingredientRow.setFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }
                if (selection.getBackgroundColor() != null){
                    ingredientRow.setBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }
                fixedTable.addRow(false, ingredientRow);
            }
        }

        if (selection.getSelections() != null){
            for (Selection selected : selection.getSelections()) {
                String name = selected.getName();
                String rowId = "";
                Row r = row;
                com.codename1.ui.Label quantity = new Label();
                com.codename1.ui.Label price = new Label();
                // A quantity above one is shown as a prefix, such as "2 - Fries". Then any
                // positive charge is appended, unless amounts are hidden. The quantity and price
                // cells are left empty, so nested items only fill the name column.
                if (selected.getQuantity() > 1){
                    name = selected.getQuantity() + " - " + name;
                }
                if (selected.getCharge() > 0 && !hideAmount){
                    name += " (" + Formatter.formatCurrency(selected.getCharge()) + ")";
                }
                while (r != null){
                    rowId += r.getId();
                    r = r.getParentRow();
                }
                Row selectionRow = new Row(CONSTRAINTS, new Component[]{quantity, getLabel(space + name), price, new Label("")}, rowId+ "-" + selected.getRemoteId(), columnSizes, selected);
                selectionRow.setParent(parentRow);
                if (selected.getFontColor() != null){
                    selectionRow.setFgColor(Integer.parseInt(selected.getFontColor(), 16));
                }
                if (selected.getBackgroundColor() != null){
                    selectionRow.setBgColor(Integer.parseInt(selected.getBackgroundColor(), 16));
                }

                fixedTable.addRow(false, selectionRow);
                // Recursion goes one level deeper with five more spaces of indent, using the new
                // row as the parent for the nested item's own children.
                addSubSelections(selectionRow, parent, selected, space + "     ");
            }
        }
    }

    /**
     * Returns five spaces per level. A level of 0 or less returns an empty string, and level 2
     * gives ten spaces.
     */
    public String indent(int level){
        StringBuilder indent = new StringBuilder();
        for(int i = 0; i < level; i++){
            indent.append("     ");
        }
        return indent.toString();
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        if(refreshPending) {
            refreshPending = false;
            refreshForm();
        }
    }

    public FixedTable getTable() {
        return fixedTable;
    }

    @Override
    public ArrayList<FixedTable> getTables() {
        // A new one-element list is built on each call, so changes made to it do not touch this
        // card.
        return new ArrayList(Arrays.asList(new FixedTable[]{fixedTable}));
    }

    /**
     * For each selected row, walks up through ancestors as long as they carry a Selection. A
     * preparation, comment or nested-selection row therefore resolves to its top-level Selection,
     * and the walk stops below group or course headers, which carry no object. Discount and banner
     * rows are skipped, and duplicates are removed with contains. No selected rows gives an empty
     * list.
     */
    public ArrayList<Selection> getSelections() {
        ArrayList<Selection> selections = new ArrayList();

        ArrayList<Row> rows = fixedTable.getSelectedRows();
        for (Row row : rows) {
            Row r = row.getParentRow();
            while (r != null && r.getObject() != null && r.getObject() instanceof Selection){
                row = r;
                r = row.getParentRow();
            }

            Object obj = row.getObject();
            if (obj != null && obj instanceof Selection){
                Selection selection = (Selection) obj;
                if (!selections.contains(selection)){
                    selections.add(selection);
                }
            }
        }

        return selections;
    }

    /**
     * Applies the same upward walk as getSelections to every row, not just selected ones. It
     * returns each top-level Selection row once, in the order those rows are first reached.
     */
    public ArrayList<Row> getSelectionRows() {
        ArrayList<Row> selections = new ArrayList();
        ArrayList<Row> rows = fixedTable.getRows();
        for (Row row : rows) {
            Row r = row.getParentRow();
            Row pr = row;
            while (r != null && r.getObject() != null && r.getObject() instanceof Selection){
                pr = r;
                r = r.getParentRow();
            }
            row = pr;
            Object obj = row.getObject();
            if (obj != null && obj instanceof Selection){
                if (!selections.contains(row)){
                    selections.add(row);
                }
            }
        }

        return selections;
    }

    /**
     * The header height plus twice the margin. With a header font height of 30 and a margin of 10,
     * that is 70 + 20 = 90.
     */
    public static int getNonTableHeight() {
        return getHeaderHeight() + Utilities.getMargin() * 2;
    }

    /**
     * Five lines of the totals font. With a font height of 24, that gives 120.
     */
    public static int getBottomContainerHeight() {
        return Utilities.font(Configuration.getTotalsFontSize()).getHeight() * 5;
    }

    /**
     * Measures a one-character label in the system button font and adds one more font height of
     * space on top of that label's preferred height.
     */
    public static int getScrollButtonHeight() {
        Font font = Utilities.font(Configuration.getSystemButtonFontSize());
        Label rightLabel = new Label("A");
        rightLabel.getAllStyles().setFont(font);

        return rightLabel.getPreferredH() + font.getHeight();
    }

    /**
     * Two lines of the header font plus one margin. A font height of 30 with a margin of 10 gives
     * 70.
     */
    public static int getHeaderHeight() {
        return Utilities.font(Configuration.getKVDOrderHeaderFontSize()).getHeight() * 2 + Utilities.getMargin();
    }
}
