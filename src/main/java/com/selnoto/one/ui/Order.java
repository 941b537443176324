/*
 * Shows one customer order as a receipt-styled panel. The header holds the title, the requested
 * time, an order icon and two corner slots. Below it sit a Table of order rows, a row of buttons
 * and a totals summary. refreshForm reads the bound order model, fills the title and totals, and
 * calls fillTable. fillTable flattens selections, group or course header rows, annotation rows,
 * nested sub-selections and discounts into one parent-linked list of Table.RowInfo and hands it to
 * the table in a single call. The display mode (view) and the last sort column and direction are
 * static, so every instance shares them and a newly built panel reuses the last choice. Binding an
 * order sets flag; initComponent refreshes only while flag is set, and refreshForm does nothing
 * until the panel sits on a form.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.FontImage;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.Style;
import com.codename1.ui.util.Resources;
import com.selnoto.CustomerOrder;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.AuthRequest;
import com.selnoto.touchscreen.ui.ChangedIngredient;
import com.selnoto.touchscreen.ui.Discount;
import com.selnoto.touchscreen.ui.Preparation;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.DateUtils;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Order extends Container implements Table.SortListener {
    
    /**
     * Global resources; the constructor loads the receipt edge image from them.
     */
    private final Resources RES = Resources.getGlobalResources();
    private final int decimalPoints = Configuration.getIntegerParam("TS_SCALE_DECIMAL_POINTS", 2);
    private final int margin = Utilities.getMargin();
    /**
     * Configured tender labels for the dual-price total row. refreshForm falls back to the
     * resource-bundle TOTAL_CASH or TOTAL_CARD text when the label for the total being shown is
     * null or empty.
     */
    private final String dpLabelCash = Configuration.getParam("DP_LABEL_CASH");
    private final String dpLabelCard = Configuration.getParam("DP_LABEL_CARD");
    /**
     * Gates the dual-price total row in createSummary, its text in refreshForm, and whether
     * showSwitchPricingButton can ever enable the switch-pricing button.
     */
    private final boolean dualPrice = Configuration.getBooleanParam("MODULE_DUAL_PRICE");
    /**
     * One width per column, indexed by the COLUMN_ constants. The entries sum to 100, and the
     * length must match the ten-entry component arrays built in the constructor and fillTable.
     */
    private int [] widthPercentages = new int [] {12, 9, 5, 8, 8, 8, 16, 14, 10, 10}; 
    /**
     * Parallel to widthPercentages; only the charge column is right-aligned and only the name
     * column is left-aligned.
     */
    private int [] alignments = new int [] {CENTER, CENTER, LEFT, CENTER, CENTER, CENTER, CENTER, RIGHT, CENTER, CENTER}; 
    /**
     * Left and right header slots, layered over the centred title. setTopRight re-adds viewButton
     * to the right slot after clearing it.
     */
    private final Container topLeft = new Container(new BorderLayout());
    private final Container topRight = new Container(new BorderLayout());
    private final Label requestedLabel = new Label();
    /**
     * Holds the divider and the two-column totals grid built by createSummary. It is hidden while
     * the total button is shown or when only the amount due is displayed.
     */
    private final Container summary = new Container(new LayeredLayout(), "SummaryTableContainer");
    private final Label subtotal = new Label();
    private final Label orderType = new Label();
    private final Label discount = new Label();
    private final Label tax = new Label();
    private final Label tip = new Label();
    private final Label amountPaid = new Label();
    private final Label dualPriceTotal = new Label();
    private final Label gratuity = new Label();
    private final Label total = new Label();
    private final Label gratuityPaid = new Label();
    private final Label amountDue = new Label();
    /**
     * Starts at a zero amount. refreshForm updates it only when ORDER_SHOW_AMOUNT_DUE_ONLY is
     * true, which is also the only case in which createSummary adds it to the layout.
     */
    private final Label amountDueLarge = new Label(Selnoto.getResourceBundle().getString("AMOUNT_DUE_SHORT").toUpperCase() + ": " + Utilities.formatCurrency(0L));
    private final Label orderIcon = new Label();
    /**
     * Defaults to the card-total text; refreshForm relabels it on each refresh when dualPrice is
     * on.
     */
    private final Label dualPriceTotalLabel = new Label(Selnoto.getResourceBundle().getString("TOTAL_CARD"));
    /**
     * Bottom and top receipt edges, both tiled with the same edge image (the top one flipped). The
     * constructor's local variable named top shadows this field, so the constructor reaches it as
     * this.top.
     */
    private final Container bottom = new Container();
    private final Container top = new Container();
    private final Container container = new Container(new BorderLayout());
    
    /**
     * BorderLayout row: WEST and EAST hold the scroll buttons, and CENTER holds whatever
     * setButtons supplies.
     */
    private Container buttonContainer = new Container(new BorderLayout());
    /**
     * Stacks summaryContainer and buttonContainer, in an order the constructor chooses from the
     * form mode.
     */
    private Container bottomContainer = new Container(BoxLayout.y());
    /**
     * Layered so that the total button and the large amount-due label can sit over the summary in
     * the same space.
     */
    private Container summaryContainer = new Container(new LayeredLayout());
    
    /**
     * Title button whose preferred width is capped so the centred title clears both corner slots
     * and the icon.
     */
    private final PlainButton orderTitle = new PlainButton() {
        @Override
        protected Dimension calcPreferredSize() {
            Dimension size = super.calcPreferredSize();
            // The wider corner slot is subtracted twice because the title is centred, so it needs
            // the same clearance on both sides. For example, width 600, margin 5, corners 80 and
            // 100, icon 30 gives 600 - 50 - 200 - 30 = 320 pixels at most. width is read at layout
            // time, so setOrderWidth must mark the title for recalculation.
            int maxWidth = Order.this.width - Order.this.margin * 10 - Math.max(topLeft.getPreferredW(), topRight.getPreferredW()) * 2 - orderIcon.getPreferredW();    
            if(maxWidth < size.getWidth()) {
                size.setWidth(maxWidth);
            }
            return size;
        }        
    };
    
    private final float orderDetailSize = Configuration.getOrderDetailFontSize();
    /**
     * Header text is 1.5 times the order-detail font size.
     */
    private final float headerSize = Configuration.getOrderDetailFontSize() * 1.5f;
    /**
     * Button that cycles the display mode through changeView.
     */
    private final PlainButton viewButton = new PlainButton(Utilities.getIcon("view", Utilities.FONT_COLOR, orderDetailSize * 3.5f)); 

    /**
     * Column indices. They match the positions in every ten-entry component array built in the
     * constructor and fillTable.
     */
    public static final int COLUMN_CHECKBOX = 0;
    public static final int COLUMN_QUANTITY = 1;
    public static final int COLUMN_NAME = 2;
    public static final int COLUMN_HOLD = 3;
    public static final int COLUMN_REMOTE = 4;
    public static final int COLUMN_SCALE = 5;
    public static final int COLUMN_TIME = 6;
    public static final int COLUMN_CHARGE = 7;
    public static final int COLUMN_SEAT = 8;
    public static final int COLUMN_COURSE = 9;
    
    /**
     * Set as the component name of a hold/fire label, next to its stop or fire icon, so each label
     * records which state it shows.
     */
    public static String FIRE = "FIRE";
    public static String HOLD = "HOLD";    

    /**
     * Pixel size of the row status icons: 1.4 times the order-detail font size.
     */
    private final int ICON_SIZE = Utilities.ptToPixel(orderDetailSize * 1.4f);
    /**
     * Regular font shared by getLabel and all annotation and child rows.
     */
    private final Font font = Utilities.font(orderDetailSize, "MainRegular");  
    
    /**
     * Last sort column and direction, written by sortChanged and reapplied by the constructor. A
     * null sortIndex means no sort has been chosen yet, so the table keeps its default order.
     */
    private static Integer sortIndex;
    private static boolean ascending;
    
    /**
     * Header button that calls FormManager.switchPricing. It starts hidden, and refreshForm shows
     * it only when showSwitchPricing is set and the order's state allows it.
     */
    private final PlainButton switchPricing;
    private boolean showSwitchPricing;

    private Table table;
    private int width;
    /**
     * Bound order model. While it is null, refreshForm only revalidates.
     */
    private com.selnoto.touchscreen.ui.Order order;
    private ActionListener titleListener;
    
    /**
     * Set when an order is bound through the constructor or setOrder, and cleared by refreshForm.
     * initComponent uses it to refresh on the first display after binding.
     */
    private boolean flag;
    /**
     * Read only by fillTable, so it takes effect on the next refresh that rebuilds the rows.
     */
    private boolean checkBoxEnabled;
  
    /**
     * The total button while it is shown, and null otherwise. showTotalButton uses the null check
     * to avoid building it twice.
     */
    private SelnotoButton totalButton;

    /**
     * Binds the order and sets flag, so the first initComponent fills the panel without an
     * explicit refreshForm call.
     */
    public Order(int width, com.selnoto.touchscreen.ui.Order order) {
        this(width);
        this.order = order;
        flag = true;
    }
    
    /**
     * Builds the full layout: the header, the table with its column header row, the button row,
     * the summary and the receipt edges. width is stored last, and the title's size cap reads it
     * only at layout time.
     */
    public Order(int width) {
        super(new BorderLayout());
        setName("ORDER");
        // Layered container: the centred title block is the bottom layer, and the two corner slots
        // are laid over it.
        Container center = new Container(new LayeredLayout());
        Container top = new Container(new BorderLayout(BorderLayout.CENTER_BEHAVIOR_CENTER_ABSOLUTE));
        Container titleContainer = new Container(BoxLayout.xCenter());
        Label count = new Label("#");
        Label name = new Label(Selnoto.getResourceBundle().getString("NAME"));
        Label hold = new Label("H");
        Label remote = new Label(Utilities.getIcon("remote", Utilities.FONT_COLOR, ICON_SIZE));
        Label scale = new Label(Utilities.getIcon("scale", Utilities.FONT_COLOR, ICON_SIZE));
        Label time = new Label(Utilities.getIcon("clock", Utilities.FONT_COLOR, ICON_SIZE));
        Label amount = new Label(Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL"));
        Label seat = new Label();
        Label course = new Label();
        // Bold header font; this local variable shadows the regular font field.
        Font font = Utilities.font(orderDetailSize, "MainBold");

        Image image = Utilities.getIcon("move", Utilities.FONT_COLOR, font.getHeight());

        // The move icon is turned 90 degrees for the switch-pricing button. The cast assumes
        // getIcon returned a FontImage whenever it returned anything.
        if (image != null) {
            image = ((FontImage) image).toImage().rotate90Degrees(true);
        }

        switchPricing = new PlainButton(image);
        switchPricing.setName("SWITCH_PRICING");

        // Header cells in column order. The checkbox column has an empty header, and the charge
        // column combines the switch-pricing button with the currency symbol.
        Component [] components = { new Label(), count, name, hold, remote, scale, time, BoxLayout.encloseX(switchPricing, amount), seat, course };
        
        // Widens a narrow button to the minimum touch size with equal side padding. For example,
        // minimum 48 and preferred width 30 give Math.round(18 / 2f) = 9 pixels on each side.
        if(switchPricing.getPreferredW() < Configuration.getMinButtonHeight()){
            int margin = Math.round((float)(Configuration.getMinButtonHeight() - switchPricing.getPreferredW()) / 2);
            switchPricing.getAllStyles().setPaddingLeft(margin);
            switchPricing.getAllStyles().setPaddingRight(margin);
        }
        
        switchPricing.setHidden(true);
        // Consuming the pointer release keeps the event from being handled further once pricing
        // has been switched.
        switchPricing.addPointerReleasedListener(e -> {
            e.consume();
            FormManager.switchPricing();
        });
        
        viewButton.setName("VIEW");
        count.getAllStyles().setFont(font);
        name.getAllStyles().setFont(font);
        hold.getAllStyles().setFont(font);
        amount.getAllStyles().setFont(font);
        seat.setIcon(Utilities.getIcon("seat", Utilities.FONT_COLOR, font.getHeight()));
        course.setIcon(Utilities.getIcon("course-selection", Utilities.FONT_COLOR, font.getHeight()));
        count.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        name.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        hold.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        amount.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        
        // The table is narrower than the panel by six margins; setOrderWidth applies the same
        // formula.
        table = new Table(components, widthPercentages, alignments, width - margin * 6, COLUMN_NAME);
        // Quantity, name and charge headers stay visible even when the order has no rows.
        table.setColumnsToShowWhenEmpty(COLUMN_QUANTITY, COLUMN_NAME, COLUMN_CHARGE);
        center.getAllStyles().setMargin(0, margin, 0, 0);

        orderTitle.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        orderTitle.getAllStyles().setAlignment(CENTER); 
        orderTitle.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        orderTitle.getAllStyles().setPadding(0, 0, 0, 0);
        orderTitle.getAllStyles().setFont(Utilities.font(headerSize));

        // Changing the view only updates the static mode; refreshForm then rebuilds the rows for
        // the new mode.
        viewButton.addActionListener(e -> { changeView(); refreshForm(); });

        orderIcon.getAllStyles().setMarginRight(margin);
        
        // Marks the charge, seat and course columns (indices 7 to 9) as multi-select columns.
        for(int i = 7; i < 10; i++){
            table.addMultiSelectColumn(i);
        }

        // The time column uses a time comparator. fillTable stores each selection's creation time
        // in milliseconds as the name of its time label.
        table.setColumnSort(COLUMN_TIME, Table.timeSort());
        table.setSortingEnabled(true);
        // Sort changes come back through sortChanged, which keeps them in the static fields.
        table.setSortListener(this);
        // The sort depth depends on the static view, so a panel built while a grouped view is
        // active starts with depth 2.
        setMaxSortDepth();

        requestedLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        requestedLabel.getAllStyles().setFont(Utilities.font(headerSize * 0.6f));
        requestedLabel.getAllStyles().setAlignment(CENTER); 
        requestedLabel.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);  
        requestedLabel.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        requestedLabel.getAllStyles().setPadding(0, 0, 0, 0);

        // The icon and the title share one centred row, and the requested time sits beneath them.
        titleContainer.addAll(FlowLayout.encloseMiddle(orderIcon), FlowLayout.encloseMiddle(orderTitle));
        top.add(BorderLayout.CENTER, titleContainer);
        top.add(BorderLayout.SOUTH, requestedLabel);

        // Three layers: the centred title block, the left slot, and the right slot pushed to the
        // right edge.
        center.add(BorderLayout.center(top));
        center.add(FlowLayout.encloseIn(topLeft));
        center.add(FlowLayout.encloseRight(topRight));
        topRight.add(BorderLayout.EAST, viewButton);

        orderTitle.setEndsWith3Points(true);
        // The lead component makes taps anywhere on the title block act on orderTitle, and so
        // reach titleListener.
        top.setLeadComponent(orderTitle);

        // Fills summary and summaryContainer; this must happen before summaryContainer is placed
        // in bottomContainer below.
        createSummary();

        container.getAllStyles().setBgColor(0xF7F8FA);
        container.getAllStyles().setBgTransparency(255);
        container.getAllStyles().setPadding(margin * 3, margin, margin * 3, margin * 3);
        container.getAllStyles().setMargin(0, 0, 0, 0);
        
        Image imgBottom = RES.getImage("receipt-bottom.png");
        // A flipped copy of the edge image is used for the top. Each edge is padded by the image
        // height so the tiled background is not covered by content.
        Image flippedImage = RES.getImage("receipt-bottom.png").flipVertically(true);

        bottom.getAllStyles().setPadding(0, imgBottom.getHeight(), 0, 0);
        bottom.getAllStyles().setMargin(0, 0, 0, 0);
        bottom.getAllStyles().setBgImage(imgBottom);
        bottom.getAllStyles().setBackgroundType(Style.BACKGROUND_IMAGE_TILE_HORIZONTAL_ALIGN_CENTER);
        
        this.top.getAllStyles().setPadding(0, flippedImage.getHeight(), 0, 0);
        this.top.getAllStyles().setMargin(0, 0, 0, 0);
        this.top.getAllStyles().setBgImage(flippedImage);
        this.top.getAllStyles().setBackgroundType(Style.BACKGROUND_IMAGE_TILE_HORIZONTAL_ALIGN_CENTER);

        buttonContainer.getAllStyles().setMarginTop(margin);
        summary.getAllStyles().setMarginTop(margin);

        // Outside MOBILE mode, default scroll buttons are placed on either side of the button row.
        if(FormManager.getMode() != FormManager.MOBILE){
            SelnotoButton scrollUp = SelnotoButton.Builder.scrollButton(true).setMargin(0, 0, 0, margin/2).build();
            SelnotoButton scrollDown = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, margin/2, 0).build();

            // The table's scrollable drives these buttons. removeScrollButtons later finds their
            // FlowLayout wrappers in the WEST and EAST regions.
            table.getSelnotoScrollable().setScrollUp(scrollUp);
            table.getSelnotoScrollable().setScrollDown(scrollDown);

            buttonContainer.add(BorderLayout.WEST, FlowLayout.encloseMiddle(scrollUp));
            buttonContainer.add(BorderLayout.EAST, FlowLayout.encloseMiddle(scrollDown));
        }

        // MOBILE mode puts the totals above the buttons, and every other mode puts them below.
        if(FormManager.getMode() == FormManager.MOBILE){
            bottomContainer.addAll(summaryContainer, buttonContainer);
        } else {
            bottomContainer.addAll(buttonContainer, summaryContainer);
        }

        container.add(BorderLayout.NORTH, center);
        container.add(BorderLayout.CENTER, table);
        container.add(BorderLayout.SOUTH, bottomContainer);

        add(BorderLayout.NORTH, this.top);
        add(BorderLayout.CENTER, container);
        add(BorderLayout.SOUTH, bottom);

        // Reapplies the sort last chosen in any instance.
        if(sortIndex != null){
            table.setSort(sortIndex, ascending);
        }

        // Stored after layout construction. orderTitle reads it only when it calculates its
        // preferred size.
        this.width = width;
    }

    /**
     * Returns the shared display mode: 0 plain, 1 by recipe group, 2 elapsed time, 3 by course.
     */
    public static int getView() {
        return view;
    }

    public com.selnoto.touchscreen.ui.Order getOrder() {
        return order;
    }

    /**
     * Does not redraw by itself. The next initComponent refreshes because flag is set; a panel
     * that is already shown needs an explicit refreshForm.
     */
    public void setOrder(com.selnoto.touchscreen.ui.Order order) {
        this.order = order;
        flag = true;
    }
    
    public void setCheckBoxEnabled(boolean checkBoxEnabled){
        this.checkBoxEnabled = checkBoxEnabled;
    }
    
    /**
     * Applies to the inner container that holds the header, table and bottom section, not to the
     * receipt edges.
     */
    public void setPadding(int top, int right, int bottom, int left) {
        container.getAllStyles().setPadding(top, right, bottom, left);
    }
    
    /**
     * Replaces whatever the left slot held and relays out the panel.
     */
    public void setTopLeft(Component component) {
        topLeft.removeAll();
        topLeft.add(BorderLayout.CENTER, component);
        revalidate();
    }

    public Component getTopLeft() {
        return topLeft.getComponentAt(0);
    }
    
    /**
     * removeAll also detaches viewButton, so it is added back on the east side; this also restores
     * it after removeViewButton.
     */
    public void setTopRight(Component component) {
        topRight.removeAll();
        topRight.add(BorderLayout.CENTER, component);
        topRight.add(BorderLayout.EAST, viewButton);
        revalidate();
    }
    
    public void removeViewButton() {
        viewButton.remove();
    }

    public void hideSummary() {
        summaryContainer.setHidden(true);
    }

    /**
     * The default scroll buttons leave the row. The new buttons are only bound to the table, and
     * are not placed in buttonContainer here.
     */
    public void setScrollButtons(SelnotoButton scrollUp, SelnotoButton scrollDown) {
        removeScrollButtons();
        table.getSelnotoScrollable().setScrollUp(scrollUp);
        table.getSelnotoScrollable().setScrollDown(scrollDown);
    }

    /**
     * Removes whatever components fill the WEST and EAST regions (the wrapped default scroll
     * buttons); a null region is skipped.
     */
    public void removeScrollButtons() {
        BorderLayout layout = (BorderLayout) buttonContainer.getLayout();
        Component scrollUp = layout.getWest();
        Component scrollDown = layout.getEast();

        if(scrollUp != null) {
            scrollUp.remove();
        }
        
        if(scrollDown != null) {
            scrollDown.remove();
        }
    }

    /**
     * Swaps the centre of the button row, so repeated calls never stack button sets.
     */
    public void setButtons(Component component) {
        BorderLayout layout = (BorderLayout) buttonContainer.getLayout();
        Component center = layout.getCenter();

        if(center != null) {
            center.remove();
        }

        buttonContainer.add(BorderLayout.CENTER, component);
        buttonContainer.revalidate();
    }

    /**
     * Keeps at most one title listener: the previous one is removed before the new one is added.
     */
    public void setTitleClickAction(ActionListener listener) {
        if(this.titleListener != null) {
            orderTitle.removeActionListener(this.titleListener);
        }

        this.titleListener = listener;
        orderTitle.addActionListener(listener);
    }

    public void setTitle(String title) {
        orderTitle.setText(title);
    }

    /**
     * Puts the table back in the centre of the inner container if a caller moved it elsewhere, and
     * clears the margin it may have been given there.
     */
    public void setTable() {
        if(table.getParent() != container) {
            table.remove();
            table.getAllStyles().setMargin(0, 0, 0, 0);          
            container.add(BorderLayout.CENTER, table);
        }
    }

    /**
     * Redraws the panel from the bound order: title, requested time, icon, rows, then totals. It
     * clears flag even when the order is null, and does nothing at all while the panel has no
     * form.
     */
    public void refreshForm() {
        if(getComponentForm() != null) {
            flag = false;
            if(order != null) {
                ArrayList<Selection> selections = order.getSelections();
                ArrayList<Discount> discounts = order.getDiscounts();
                if(order.getName() != null) {
                    orderTitle.setText(order.getName());
                    orderTitle.repaint();
                }

                if (order.getRequested() != null) {
                    // Adds a half margin above the requested time only when there is one, so an
                    // absent time leaves no gap.
                    requestedLabel.getAllStyles().setMarginTop(margin / 2);
                    // Uses a fixed pattern with month name, 12-hour clock and AM/PM marker.
                    requestedLabel.setText(new SimpleDateFormat("MMM d yyyy hh:mm:ss aa").format(order.getRequested()));
                } else {
                    requestedLabel.getAllStyles().setMarginTop(0);
                }

                // An explicit icon URL takes priority, then a customer icon at 1.4 times the title
                // font height. If neither applies, the previous icon is left in place.
                if(order.getIconUrl() != null && !order.getIconUrl().isEmpty()) {
                    orderIcon.setIcon(Utilities.getIcon(order.getIconUrl(), orderTitle.getStyle().getFont().getHeight()));
                    orderTitle.repaint();
                } else if(order.getCustomer() != null) {
                    orderIcon.setIcon(Utilities.getIcon("customer", orderTitle.getStyle().getFgColor(), (int)(orderTitle.getStyle().getFont().getHeight() * 1.4f)));
                    orderTitle.repaint();
                }
                
                // Rows are rebuilt before the totals.
                fillTable(selections, discounts);

                // a refund's paid amounts are shown negated
                orderType.setText(order.getTypeLabel().toUpperCase());
                subtotal.setText(Utilities.formatCurrency(order.getSubTotal()));
                discount.setText(Utilities.formatCurrency(order.getDiscount()));
                tax.setText(Utilities.formatCurrency(order.getTax()));
                tip.setText(Utilities.formatCurrency(order.getTip()));
                amountPaid.setText(Utilities.formatCurrency(order.getType() == CustomerOrder.TYPE_REFUND ? -order.getPaid() : order.getPaid()));
                gratuity.setText(Utilities.formatCurrency(order.getGratuity()));
                total.setText(Utilities.formatCurrency(order.getTotal()));
                gratuityPaid.setText(Utilities.formatCurrency(order.getType() == CustomerOrder.TYPE_REFUND ? -order.getGratuityPaid() : order.getGratuityPaid()));
                amountDue.setText(Utilities.formatCurrency(order.getType() == CustomerOrder.TYPE_REFUND ? -order.getBalanceDue() : order.getBalanceDue()));

                // Matches createSummary, which adds amountDueLarge to the layout only under the
                // same parameter.
                if(Boolean.parseBoolean(Manager.getStore().getParam("ORDER_SHOW_AMOUNT_DUE_ONLY"))) {
                    amountDueLarge.setText(Selnoto.getResourceBundle().getString("AMOUNT_DUE_SHORT").toUpperCase() + ": " + Utilities.formatCurrency(order.getType() == CustomerOrder.TYPE_REFUND ? -order.getBalanceDue() : order.getBalanceDue()));
                }
                
                // The dual-price row shows the total for the other tender: the cash total when
                // paid by credit, otherwise the card total. A configured label is used only when
                // it is set for that tender. For example, paid by credit with dpLabelCash set
                // gives TOTAL + " (" + dpLabelCash + ")", while paid by credit with dpLabelCash
                // empty gives the TOTAL_CASH text.
                if(dualPrice){
                    if(((dpLabelCard == null || dpLabelCard.isEmpty()) || order.isPaidCredit()) && ((dpLabelCash == null || dpLabelCash.isEmpty()) || !order.isPaidCredit())){
                        dualPriceTotalLabel.setText(Selnoto.getResourceBundle().getString(order.isPaidCredit() ? "TOTAL_CASH" : "TOTAL_CARD"));
                    } else {
                        String label = order.isPaidCredit() ? dpLabelCash : dpLabelCard;
                        dualPriceTotalLabel.setText(Selnoto.getResourceBundle().getString("TOTAL") + " (" + label + ")");
                    }
                    
                    dualPriceTotal.setText(Utilities.formatCurrency(order.isPaidCredit() ? order.getTotalCash() : order.getTotalCredit()));
                }
                
                // Because && binds tighter than ||, the button is hidden when switching is off,
                // when the order allows close, or when it is paid by credit and not cash-only.
                switchPricing.setHidden(!showSwitchPricing || order == null || order.isAllowClose() || order.isPaidCredit() && !order.isCashOnly());
            }
            // Runs even without an order, so layout changes from the setters still apply.
            revalidate();
        }
    }

    // 0: plain list, 1: grouped by recipe group, 2: elapsed time, 3: grouped by course
    private static int view = 0;

    /**
     * Cycles 0, 1, 2, 3 and back to 0. When COURSE_VIEW is not true, mode 3 is skipped, so 2 wraps
     * to 0. The sort depth is then matched to the new mode.
     */
    private void changeView() {
        ++view;
        if(view > 3){
            view = 0;
        }
        
        if(!Boolean.parseBoolean(Manager.getStore().getParam("COURSE_VIEW")) && view > 2){
            view = 0;
        }
        
        setMaxSortDepth();       
    }

    /**
     * Grouped modes 1 and 3 add a header level above the item rows, so they allow two sort levels;
     * the flat modes allow one.
     */
    private void setMaxSortDepth() {
        if(view == 3 || view == 1) {
            table.setMaxSortDepth(2);
        } else {
            table.setMaxSortDepth(1);
        }
    }

    /**
     * Item-row label with the shared colour and regular font, truncated with an ellipsis when it
     * does not fit its column.
     */
    private Label getLabel(String text){
        Label label = new Label(text);
        label.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        label.getAllStyles().setFont(font);  
        label.setEndsWith3Points(true);
        return label;
    }
        
    /**
     * Builds every row for the current view in parent-before-child order and replaces the table
     * contents. It then scrolls to the bottom if the refresh added a root row.
     */
    private void fillTable(ArrayList<Selection> selections, ArrayList<Discount> discounts) {
        // Root count before the refill; it is compared after fillTable to detect added rows.
        int rootWhenStarted = table.getRoots().size();
        Map<String, Table.RowInfo> groups = new HashMap<>();
        // Aggregate hold state per group. A null value means no state seen yet, a Boolean means
        // all held items so far agree, and a missing key means they disagree.
        HashMap<String, Boolean> groupHolds = new HashMap<>();
        HashMap<String, Label> groupLabels = new HashMap<>();
        // The same three maps keyed by course number, used in view 3.
        HashMap<Integer, Table.RowInfo> courses = new HashMap<>();
        HashMap<Integer, Boolean> courseHolds = new HashMap<>();
        HashMap<Integer, Label> courseLabels = new HashMap<>();
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        
        if(selections != null) {
            for(Selection selection : selections) {
                // In view 1 the header row for a recipe group is created the first time that group
                // appears, so it precedes its items in rows.
                if(!groups.containsKey(selection.getGroup()) && view == 1) {
                    Label fireHold = new Label();
                    
                    Component[] components = {
                        new Label(""),
                        new Label(""),
                        getLabel(selection.getGroup()),
                        fireHold,
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label("")
                    };
                    
                    Table.RowInfo groupRow = new Table.RowInfo(components, selection.getGroup());
                    // The configured group colour is a hex string. The selected colour is derived
                    // from it with factor 0.55.
                    int color = Integer.parseInt(Configuration.getGroupBackgroundColor(), 16);
                    groupRow.setUnselectedBgColor(color);
                    groupRow.setSelectedBgColor(Utilities.manipulateColor(color, 0.55f));
                    groupRow.setType("RECIPEGROUP");
                    groups.put(selection.getGroup(), groupRow);
                    groupLabels.put(selection.getGroup(), fireHold);
                    // Seeds the hold state as unknown for this group.
                    groupHolds.put(selection.getGroup(), null);
                    // With the fire/hold module on, the label gets a fire icon but stays invisible
                    // until the end of fillTable shows it for groups whose held items all agree.
                    if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_FIRE_HOLD"))) {
                        fireHold.setIcon(Utilities.getIcon("fire", 0xFFA500, ICON_SIZE));
                        fireHold.setVisible(false);
                    }
                    rows.add(groupRow);
                }
                // Course headers work like group headers, but only in view 3; their id and label
                // are "COURSE" followed by the course number.
                if(!courses.containsKey(selection.getCourse()) && view == 3) {
                    Label fireHold = new Label();
                    
                    Component[] components = {
                        new Label(""),
                        new Label(""),
                        getLabel(Selnoto.getResourceBundle().getString("COURSE") + " " + selection.getCourse()),
                        fireHold,
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label("")
                    };
                    
                    Table.RowInfo courseRow = new Table.RowInfo(components, Selnoto.getResourceBundle().getString("COURSE") + " " + selection.getCourse());
                    int color = Integer.parseInt(Configuration.getGroupBackgroundColor(), 16);
                    courseRow.setUnselectedBgColor(color);
                    courseRow.setSelectedBgColor(Utilities.manipulateColor(color, 0.55f));
                    courseRow.setType("COURSE");
                    courses.put(selection.getCourse(), courseRow);
                    courseLabels.put(selection.getCourse(), fireHold);
                    courseHolds.put(selection.getCourse(), null);
                    if (Boolean.parseBoolean(Manager.getStore().getParam("MODULE_FIRE_HOLD"))) {
                        fireHold.setIcon(Utilities.getIcon("fire", 0xFFA500, ICON_SIZE));
                        fireHold.setVisible(false);
                    }
                    rows.add(courseRow);
                }
                
                Label holdFire = getLabel("");
                Label holdSelection = getLabel(String.valueOf(selection.getQuantity()));
                Label name = getLabel(selection.getName());
                Label notifyRemote = new Label();
                Label scale = new Label();
                
                // Row checkboxes appear only when enabled before this refresh; otherwise an empty
                // label fills the column.
                Label checkBox = checkBoxEnabled ? new CheckBox() : new Label();
                
                Label time;

                // Only view 2 shows elapsed time in words, measured from the selection's creation
                // time.
                if (view == 2) {
                    long created = selection.getCreated().getTime();
                    time = getLabel(DateUtils.formatElapsedInWords(DateUtils.getElapsed(created), false));
                } else {
                    time = getLabel("");
                }
                
                Label charge = getLabel(Formatter.formatCurrency(selection.getCharge()));
                String used = "";
                if (selection.getSeat()!=null) {
                    used = String.valueOf(selection.getSeat());
                }
                String courseUsed = "";
                if (selection.getCourse()!=null) {
                    courseUsed = String.valueOf(selection.getCourse());
                }
                Label seat = getLabel(used);
                Label course = getLabel(courseUsed);

                Component[] components = {
                    checkBox,
                    holdSelection,
                    name,
                    holdFire,
                    notifyRemote,
                    scale,
                    time,
                    charge,
                    seat,
                    course
                };
                
                String complimentary = selection.getComplimentary();
                String rule = selection.getRule();                
                ArrayList<String> taxExemptions = selection.getTaxExempt();
                
                // Item rows use the selection's remote id and carry the selection itself, which
                // getSelections and getUniqueId rely on.
                Table.RowInfo row = new Table.RowInfo(components, selection.getRemoteId(), selection);
                // The multiplier text, when not null, is prefixed to the name with a space.
                String multiplier = com.selnoto.Selection.getMultiplierToString(selection.getMultiplier().intValue());
                charge.getAllStyles().setAlignment(RIGHT);
                // The creation time in milliseconds is kept as the time label's name whatever the
                // view.
                time.setName(Long.toString((selection.getCreated().getTime())));

                name.setText((multiplier == null ? "" : multiplier + " ") + selection.getName());
                // A hold icon is shown only when the hold state is known and the row is not
                // single-select: stop for held, fire for fired.
                if (selection.getHold() != null && !selection.isSingleSelect()) {
                    if (selection.getHold()) {
                        holdFire.setIcon(Utilities.getIcon("stop", 0xD5305A, ICON_SIZE));
                        holdFire.setName(HOLD);
                    } else  {
                        holdFire.setIcon(Utilities.getIcon("fire", 0xFFA500, ICON_SIZE));
                        holdFire.setName(FIRE);
                    }
                }
                
                if (selection.getAuthRequestStatus() != null) {
                    notifyRemote.setIcon(AuthRequest.getIcon(selection.getAuthRequestStatus().intValue(), ICON_SIZE));
                }
                if (selection.isWeighOnly()) {
                    scale.setIcon(Utilities.getIcon("scale", 0xFFA500, ICON_SIZE));
                }
                
                // In grouped views the item hangs under its header row and feeds the header's hold
                // aggregate. For example, states true, true, false give true, true, then the key
                // is removed; later items are ignored because the key is gone.
                if(view == 1) {
                    row.setParent(groups.get(selection.getGroup()));
                    if (selection.getHold() != null && !selection.isSingleSelect()){
                        if(groupHolds.containsKey(selection.getGroup())){
                            Boolean hold = groupHolds.get(selection.getGroup());
                            if(hold == null) {
                                groupHolds.put(selection.getGroup(), selection.getHold());
                            } else if(!selection.getHold().equals(hold)) {
                                groupHolds.remove(selection.getGroup());
                            }
                        }

                    }
                } else if(view == 3) {
                    row.setParent(courses.get(selection.getCourse()));
                    if (selection.getHold() != null && !selection.isSingleSelect()){
                        if(courseHolds.containsKey(selection.getCourse())){
                            Boolean hold = courseHolds.get(selection.getCourse());
                            if(hold == null) {
                                courseHolds.put(selection.getCourse(), selection.getHold());
                            } else if(!selection.getHold().equals(hold)) {
                                courseHolds.remove(selection.getCourse());
                            }
                        }

                    }                    
                }
                
                // Selection colours are hex strings, and the same ones are copied onto every
                // annotation row below.
                if(selection.getFontColor() != null){
                    row.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }
                
                if(selection.getBackgroundColor() != null){
                    row.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }
                
                // Single-select comes straight from the selection.
                row.setSingleSelect(selection.isSingleSelect());
                
                rows.add(row);

                // The rule text becomes an indented child row with id remoteId + "-RULE".
                if(rule != null && !rule.isEmpty()) {
                    Component[] ruleComponent = {
                        new Label(""),
                        new Label(""),
                        new Label("     " + rule),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label("")
                    };

                    Table.RowInfo ruleRow = new Table.RowInfo(ruleComponent, selection.getRemoteId() + "-RULE");
                    ruleRow.setParent(row);
                    ruleRow.setType("RULE");
                    ruleComponent[2].getAllStyles().setFont(font);
                    
                    if(selection.getFontColor() != null){
                        ruleRow.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                    }

                    if(selection.getBackgroundColor() != null){
                        ruleRow.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                    }                    
                    
                    rows.add(ruleRow);
                }
                
                // The complimentary text becomes an indented child row with id remoteId + "-COMP".
                if(complimentary != null && !complimentary.isEmpty()) {
                    Component[] complimentaryComponent = {
                        new Label(""),
                        new Label(""),
                        new Label("     " + complimentary),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label("")
                    };
                    
                    Table.RowInfo complimentaryRow = new Table.RowInfo(complimentaryComponent, selection.getRemoteId() + "-COMP");
                    complimentaryRow.setParent(row);
                    complimentaryRow.setType("COMPLIMENTARY");
                    complimentaryComponent[2].getAllStyles().setFont(font);
                    
                    if(selection.getFontColor() != null){
                        complimentaryRow.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                    }

                    if(selection.getBackgroundColor() != null){
                        complimentaryRow.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                    }                    
                    
                    rows.add(complimentaryRow);            
                }
                
                // Gift card and deposit selections, matched by class name under both package
                // prefixes, get no tax-exemption rows. Every other selection gets one child row
                // per exemption code, with id remoteId + code + "-TAX".
                if(taxExemptions != null && !selection.getType().equals("com.valvaza.touchscreen.GiftCardSelection") && !selection.getType().equals("com.valvaza.touchscreen.DepositSelection") && !selection.getType().equals("com.selnoto.touchscreen.GiftCardSelection") && !selection.getType().equals("com.selnoto.touchscreen.DepositSelection")) {
                    for(String code: taxExemptions) {
                        Component[] exemptComponent = {
                            new Label(""),
                            new Label(""),
                            new Label("     " + code),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label(""),
                            new Label("")
                        };

                        Table.RowInfo taxExemptionRow = new Table.RowInfo(exemptComponent, selection.getRemoteId() + code + "-TAX");
                        taxExemptionRow.setParent(row);
                        taxExemptionRow.setType("TAX_EXEMPTION");
                        exemptComponent[2].getAllStyles().setFont(font);
                        
                        if(selection.getFontColor() != null){
                            taxExemptionRow.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                        }

                        if(selection.getBackgroundColor() != null){
                            taxExemptionRow.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                        }                    

                        rows.add(taxExemptionRow);
                    }
                }
                
                // A loyalty redemption adds a child row whose text and id suffix both come from
                // the LOYALTY_REDEMPTION resource string.
                if (selection.isLoyaltyRedemption()) {
                    Component[] loyaltyRedemptionComponent = {
                        new Label(""),
                        new Label(""),
                        new Label("     " + Selnoto.getResourceBundle().getString("LOYALTY_REDEMPTION")),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label(""),
                        new Label("")
                    };

                    Table.RowInfo loyaltyRedemptionRow = new Table.RowInfo(loyaltyRedemptionComponent, selection.getRemoteId() + "-" + Selnoto.getResourceBundle().getString("LOYALTY_REDEMPTION"));
                    loyaltyRedemptionRow.setParent(row);
                    loyaltyRedemptionRow.setType("LOYALTY_REDEMPTION");
                    loyaltyRedemptionComponent[2].getAllStyles().setFont(font);

                    if(selection.getFontColor() != null){
                        loyaltyRedemptionRow.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                    }

                    if(selection.getBackgroundColor() != null){
                        loyaltyRedemptionRow.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                    }                    

                    rows.add(loyaltyRedemptionRow);
                }
                
                // Adds comments, preparations, changed ingredients and nested sub-selections below
                // the item, indented five spaces per level.
                addSubSelections(row, selection, selection, "     ", rows);
            }
        }
        
        // Discounts come after all selections, as single-select root rows with no parent and id
        // remoteId + "-DISCOUNT".
        if(discounts != null){
            for(Discount discount : discounts) {
                Label name = new Label(discount.getName());
                Label charge = new Label(Formatter.formatCurrency(discount.getCharge()));
                
                Label [] components = {
                    new Label(""),
                    new Label(""),
                    name,
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    charge,
                    new Label(""),
                    new Label("")
                };
                
                Table.RowInfo row = new Table.RowInfo(components, discount.getRemoteId() + "-DISCOUNT", discount);
                name.getAllStyles().setFont(font);
                charge.getAllStyles().setFont(font); 
                row.setType("DISCOUNT");
                row.setSingleSelect(true);
                
                if(discount.getFontColor() != null){
                    row.setUnselectedFgColor(Integer.parseInt(discount.getFontColor(), 16));
                }

                if(discount.getBackgroundColor() != null){
                    row.setUnselectedBgColor(Integer.parseInt(discount.getBackgroundColor(), 16));
                }                    
                
                rows.add(row);
            }
        }
        
        // Shows the stop or fire icon on group headers whose held items all agree. A group with no
        // held items keeps null and its label stays hidden.
        for (Map.Entry<String, Boolean> entry : groupHolds.entrySet()) {
            if(entry.getValue() != null) {
                Label label = groupLabels.get(entry.getKey());
                if (entry.getValue()) {
                    label.setIcon(Utilities.getIcon("stop", 0xD5305A, ICON_SIZE));
                    label.setName(HOLD);
                } else {
                    label.setIcon(Utilities.getIcon("fire", 0xFFA500, ICON_SIZE));
                    label.setName(FIRE);
                }
                label.setVisible(true);
            }
        }
        
        // The same step for course headers in view 3.
        for (Map.Entry<Integer, Boolean> entry : courseHolds.entrySet()) {
            if(entry.getValue() != null) {
                Label label = courseLabels.get(entry.getKey());
                if (entry.getValue()) {
                    label.setIcon(Utilities.getIcon("stop", 0xD5305A, ICON_SIZE));
                    label.setName(HOLD);
                } else {
                    label.setIcon(Utilities.getIcon("fire", 0xFFA500, ICON_SIZE));
                    label.setName(FIRE);
                }
                label.setVisible(true);
            }
        }
        
        // All rows go to the table in one call, after every parent row and hold label is final.
        table.fillTable(rows);
        table.getSelnotoScrollable().setSmoothScrolling(false);
        // Jumps to the end only when the table already had rows and now has at least one more
        // root. For example, 3 roots before and 4 after scrolls, while a first fill from 0 never
        // does. Smooth scrolling is off around the jump so it happens at once.
        if(rootWhenStarted != 0 && rootWhenStarted + 1 <= table.getRoots().size()){
            table.getSelnotoScrollable().scrollToBottom();
        }
        table.getSelnotoScrollable().setSmoothScrolling(true);
    }
    
    /**
     * Concatenates row ids from this row up through its ancestors while each row holds a
     * Selection; it stops at a header row or a discount. For example, a row with id "B" under one
     * with id "A" gives "BA".
     */
    private String getUniqueId(Table.RowInfo row){
        String id = "";
        while (row != null && row.getObject() instanceof Selection) {
            id = id + row.getId();
            row = row.getParentRow();
        }
        
        return id;
    }
    
    /**
     * Appends the child rows of one selection in a fixed order: comments, preparations, changed
     * ingredients, then sub-selections. It recurses into each sub-selection with a
     * five-space-deeper tab, so nesting depth shows as indentation.
     */
    private void addSubSelections(Table.RowInfo row, Selection root, Selection selection, String tab, ArrayList<Table.RowInfo> rows) {
        // The single comment gates the block, but one row is made per entry of getComments, with
        // ids remoteId + "-COMMENT-" + index.
        if (selection.getComment() != null && !selection.getComment().isEmpty()) {
            List<String> comments = selection.getComments();
            for(int i = 0; i < comments.size(); i++) {
                Component[] commentComponent = {
                    new Label(""),
                    new Label(""),
                    new Label(tab + comments.get(i)),
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    new Label("")
                };

                Table.RowInfo comRow = new Table.RowInfo(commentComponent, selection.getRemoteId() + "-COMMENT-" + i);
                commentComponent[2].getAllStyles().setFont(font);
                comRow.setParent(row);
                comRow.setType("COMMENT");
                
                if(selection.getFontColor() != null){
                    comRow.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }

                if(selection.getBackgroundColor() != null){
                    comRow.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }                    
                
                rows.add(comRow);
            }
        }
        
        if (selection.getPreparations() != null) {
            for(Preparation preparation : selection.getPreparations()) {
                // The charge is appended in parentheses only when greater than zero.
                Label preparationName = new Label(tab + preparation.getName() + (preparation.getCharge().longValue() > 0 ? " (" + Formatter.formatCurrency(preparation.getCharge().longValue()) + ")" : ""));
                
                String uniqueId = getUniqueId(row);
                
                Component [] components = { 
                    new Label(""),
                    new Label(""),
                    preparationName,
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    new Label("")
                };

                preparationName.getAllStyles().setFont(font);
                preparationName.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                // The id is prefixed with the Selection ancestor chain, so the same preparation
                // under different parents gets distinct row ids.
                Table.RowInfo prepRow = new Table.RowInfo(components, uniqueId + "-" + Long.toString(preparation.getId()), preparation);
                prepRow.setParent(row);
                
                if(selection.getFontColor() != null){
                    prepRow.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }

                if(selection.getBackgroundColor() != null){
                    prepRow.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }                    
                
                rows.add(prepRow);
            }
        }
        
        if (selection.getChangedIngredients() != null) {
            for(ChangedIngredient changedIngredient : selection.getChangedIngredients()) {
                Label ingredientName = new Label(tab + changedIngredient.getName());
                String uniqueId = getUniqueId(row);
                
                Component [] components = { 
                    new Label(""),
                    new Label(""),
                    ingredientName,
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    new Label("")
                };

                ingredientName.getAllStyles().setFont(font);
                ingredientName.getAllStyles().setFgColor(Utilities.FONT_COLOR);
                Table.RowInfo changeRow = new Table.RowInfo(components, uniqueId + "-" + Long.toString(changedIngredient.getId()), changedIngredient);
                changeRow.setParent(row);
                
                if(selection.getFontColor() != null){
                    changeRow.setUnselectedFgColor(Integer.parseInt(selection.getFontColor(), 16));
                }

                if(selection.getBackgroundColor() != null){
                    changeRow.setUnselectedBgColor(Integer.parseInt(selection.getBackgroundColor(), 16));
                }                    
                
                rows.add(changeRow);
            }
        }        
        
        if (selection.getSelections() != null) {
            for (Selection sub : selection.getSelections()) {
                String name = sub.getName();
                String uniqueId = getUniqueId(row);
                Label fireHold = new Label();
                Label notifyRemote = new Label();
                
                // The quantity prefix appears only above 1; for example, 2 gives "2 - " followed
                // by the name.
                if(sub.getQuantity() > 1) {
                    name = sub.getQuantity() + " - " + name;
                }
                
                // A positive charge is appended in parentheses after the name.
                if (sub.getCharge() > 0) {
                    name = name + " (" + Formatter.formatCurrency(sub.getCharge()) + ")";
                }
                
                if (sub.getHold() != null && !sub.isSingleSelect()) {
                    if (sub.getHold()) {
                        fireHold.setIcon(Utilities.getIcon("stop", 0xD5305A, ICON_SIZE));
                        fireHold.setName(HOLD);
                    } else {
                        fireHold.setIcon(Utilities.getIcon("fire", 0xFFA500, ICON_SIZE));
                        fireHold.setName(FIRE);
                    }
                }
                if (sub.getAuthRequestStatus() != null) {
                    notifyRemote.setIcon(AuthRequest.getIcon(sub.getAuthRequestStatus().intValue(), ICON_SIZE));
                }
                Component[] components = {
                    new Label(""),
                    new Label(""),
                    getLabel(tab + name),
                    fireHold,
                    notifyRemote,
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    new Label(""),
                    new Label("")
                };

                // Ids join the ancestor chain with the sub-selection's remote id, which keeps them
                // distinct under different parents.
                Table.RowInfo subRow = new Table.RowInfo(components, uniqueId + "-" + sub.getRemoteId(), sub);
                
                subRow.setParent(row);     
                
                if(sub.getFontColor() != null){
                    subRow.setUnselectedFgColor(Integer.parseInt(sub.getFontColor(), 16));
                }

                if(sub.getBackgroundColor() != null){
                    subRow.setUnselectedBgColor(Integer.parseInt(sub.getBackgroundColor(), 16));
                }                    
                
                rows.add(subRow);
                // Recurses with this row as parent and one more indent step.
                addSubSelections(subRow, root, sub, tab + "     ", rows);
            }
        }
        
    }

    /**
     * Writes the order behind a processing modal. Only when the write succeeds does it hide the
     * total button and notify the order listeners with the checked-out order. Exceptions are
     * logged, and the modal is always disposed in finally.
     */
    private void showTotals() {
        AsyncModal.showProcessing();
        try {
            if (FormManager.writeOrder()) {
                showTotalButton(false);
                summaryContainer.revalidate();
                FormManager.invokeOrderListeners(FormManager.getCheckedOutOrder());
            }
        } catch (Exception ex) {
            Log.e(ex);
        } finally {
            AsyncModal.disposeProcessing();
        }
    }

    /**
     * true builds the button once and hides the summary beneath it. false removes the button and
     * shows the summary again, unless only the amount due is displayed. Repeating the current
     * state does nothing.
     */
    public void showTotalButton(boolean b) {
        if(b && totalButton == null) {
            totalButton = new SelnotoButton.Builder()
                .setBgColor(0xFFFF80)
                .setFontColor(0)
                .setBorderThickness(1)
                .setBorderColor(0)
                .setFont(Utilities.font(Configuration.getLargeFontSize()))
                .setText(Selnoto.getResourceBundle().getString("TOTAL").toUpperCase())
                .addActionListener(e -> showTotals())
                .build();
            // Added to the layered summaryContainer, so it occupies the summary's space.
            summaryContainer.add(totalButton);
            summary.setVisible(false);
        } else if(!b && totalButton != null) {
            totalButton.remove();
            totalButton = null;
            summary.setVisible(!Boolean.parseBoolean(Manager.getStore().getParam("ORDER_SHOW_AMOUNT_DUE_ONLY")));
        }
    }

    /**
     * Builds the totals grid: the left and right columns of label/value rows, placed according to
     * dualPrice and MODULE_GRATUITY, plus the large amount-due overlay when only the amount due is
     * shown.
     */
    private void createSummary() {
        Divider divider = new Divider(true);       
        Font font = Utilities.font(Configuration.getTotalsFontSize(), "MainLight");
        Font fontBold = Utilities.font(Configuration.getTotalsFontSize(), "MainBold");  
        Font italicFont = Utilities.font(Configuration.getTotalsFontSize(), "ItalicLight", Font.STYLE_ITALIC); 
        Font italicBoldFont = Utilities.font(Configuration.getTotalsFontSize(), "ItalicBold", Font.STYLE_ITALIC); 
        final int color = Utilities.FONT_COLOR;
        // This local margin shadows the field and scales with the totals font; for example, a
        // 32-pixel bold font gives 4 pixels. The column gaps below use the field via this.margin.
        final int margin = fontBold.getHeight()/8;
        
        Label subTotalLabel = new Label(Selnoto.getResourceBundle().getString("SUB_TOTAL"));
        Label discountLabel = new Label(Selnoto.getResourceBundle().getString("DISCOUNT"));
        Label tipLabel = new Label(Selnoto.getResourceBundle().getString("TIP"));
        Label gratuityLabel = new Label(Selnoto.getResourceBundle().getString("GRATUITY"));
        Label gratuityPaidLabel = new Label(Selnoto.getResourceBundle().getString("GRATUITY_PAID"));
        Label typeLabel = new Label(Selnoto.getResourceBundle().getString("TYPE"));
        Label taxLabel = new Label(Selnoto.getResourceBundle().getString("TAX"));
        Label amountPaidLabel = new Label(Selnoto.getResourceBundle().getString("AMOUNT_PAID_SHORT"));
        Label totalLabel = new Label(Selnoto.getResourceBundle().getString("TOTAL").toUpperCase());         
        Label amountDueLabel = new Label(Selnoto.getResourceBundle().getString("AMOUNT_DUE_SHORT").toUpperCase());  

        Container leftColumn = new Container(BoxLayout.y());
        Container rightColumn = new Container(BoxLayout.y());
        Container subTotalContainer = new Container(new BorderLayout());
        Container discountContainer = new Container(new BorderLayout());
        Container tipContainer = new Container(new BorderLayout());
        Container gratuityContainer = new Container(new BorderLayout());
        Container gratuityPaidContainer = new Container(new BorderLayout());
        Container typeContainer = new Container(new BorderLayout());
        Container taxContainer = new Container(new BorderLayout());
        Container amountPaidContainer = new Container(new BorderLayout());
        Container dualPriceTotalContainer = new Container(new BorderLayout());
        Container totalContainer = new Container(new BorderLayout());
        Container amountDueContainer = new Container(new BorderLayout());
        
        subTotalLabel.getAllStyles().setFgColor(color);  
        discountLabel.getAllStyles().setFgColor(color); 
        tipLabel.getAllStyles().setFgColor(color); 
        gratuityLabel.getAllStyles().setFgColor(color);
        gratuityPaidLabel.getAllStyles().setFgColor(color);
        typeLabel.getAllStyles().setFgColor(color);
        taxLabel.getAllStyles().setFgColor(color); 
        amountPaidLabel.getAllStyles().setFgColor(color); 
        dualPriceTotalLabel.getAllStyles().setFgColor(color);       
        // Total is drawn green and amount due red, in both label and value.
        totalLabel.getAllStyles().setFgColor(0x01C056);    
        amountDueLabel.getAllStyles().setFgColor(0xD5305A);      
        subtotal.getAllStyles().setFgColor(color);    
        discount.getAllStyles().setFgColor(color); 
        tip.getAllStyles().setFgColor(color);
        gratuity.getAllStyles().setFgColor(color);
        gratuityPaid.getAllStyles().setFgColor(color);
        orderType.getAllStyles().setFgColor(color);
        tax.getAllStyles().setFgColor(color); 
        amountPaid.getAllStyles().setFgColor(color);
        dualPriceTotal.getAllStyles().setFgColor(color);
        total.getAllStyles().setFgColor(0x01C056); 
        amountDue.getAllStyles().setFgColor(0xD5305A); 
        subtotal.getAllStyles().setFont(fontBold); 
        discount.getAllStyles().setFont(fontBold); 
        tip.getAllStyles().setFont(fontBold); 
        gratuity.getAllStyles().setFont(fontBold);
        gratuityPaid.getAllStyles().setFont(fontBold);
        orderType.getAllStyles().setFont(fontBold);
        tax.getAllStyles().setFont(fontBold); 
        amountPaid.getAllStyles().setFont(fontBold); 
        dualPriceTotal.getAllStyles().setFont(italicBoldFont);
        total.getAllStyles().setFont(fontBold); 
        amountDue.getAllStyles().setFont(fontBold); 
        subTotalLabel.getAllStyles().setFont(font);  
        discountLabel.getAllStyles().setFont(font); 
        tipLabel.getAllStyles().setFont(font); 
        gratuityLabel.getAllStyles().setFont(font);
        gratuityPaidLabel.getAllStyles().setFont(font);
        typeLabel.getAllStyles().setFont(font);
        taxLabel.getAllStyles().setFont(font); 
        amountPaidLabel.getAllStyles().setFont(font); 
        dualPriceTotalLabel.getAllStyles().setFont(italicFont);    
        totalLabel.getAllStyles().setFont(fontBold); 
        amountDueLabel.getAllStyles().setFont(fontBold); 
        
        subtotal.getAllStyles().setMargin(margin, margin, 0, 0);
        discount.getAllStyles().setMargin(margin, margin, 0, 0);
        tip.getAllStyles().setMargin(margin, margin, 0, 0);
        gratuity.getAllStyles().setMargin(margin, margin, 0, 0);
        gratuityPaid.getAllStyles().setMargin(margin, margin, 0, 0);
        orderType.getAllStyles().setMargin(margin, margin, 0, 0);
        tax.getAllStyles().setMargin(margin, margin, 0, 0);
        amountPaid.getAllStyles().setMargin(margin, margin, 0, 0);
        dualPriceTotal.getAllStyles().setMargin(margin, margin, 0, 0);
        total.getAllStyles().setMargin(margin, margin, 0, 0);
        amountDue.getAllStyles().setMargin(margin, margin, 0, 0);  
              
        summary.addAll(BoxLayout.encloseXCenter(divider), GridLayout.encloseIn(2, leftColumn, rightColumn));
        leftColumn.getAllStyles().setMarginRight(this.margin * 2);
        rightColumn.getAllStyles().setMarginLeft(this.margin * 2);
        
        // The order type row goes on the left with dual pricing, leaving room for the dual-price
        // total on the right; otherwise it goes on the right.
        if(dualPrice){
            leftColumn.add(typeContainer);
        } else {
            rightColumn.add(typeContainer);
        }
        
        leftColumn.add(subTotalContainer);
        leftColumn.add(discountContainer);
        leftColumn.add(tipContainer);
        rightColumn.add(taxContainer);
        rightColumn.add(amountPaidContainer);

        if(dualPrice){
            rightColumn.add(dualPriceTotalContainer);      
        }
        
        // With gratuity on, both gratuity rows go left and total and amount due go right; without
        // it, total goes left and amount due right.
        if(Boolean.parseBoolean(Manager.getStore().getParam("MODULE_GRATUITY"))){
            leftColumn.add(gratuityContainer);
            leftColumn.add(gratuityPaidContainer);
            rightColumn.add(totalContainer);
            rightColumn.add(amountDueContainer);
        } else {
            leftColumn.add(totalContainer);
            rightColumn.add(amountDueContainer);
        }

        subTotalContainer.add(BorderLayout.WEST, subTotalLabel);
        subTotalContainer.add(BorderLayout.EAST, subtotal);
        discountContainer.add(BorderLayout.WEST, discountLabel);
        discountContainer.add(BorderLayout.EAST, discount);
        tipContainer.add(BorderLayout.WEST, tipLabel);
        tipContainer.add(BorderLayout.EAST, tip);
        typeContainer.add(BorderLayout.WEST, typeLabel);
        typeContainer.add(BorderLayout.EAST, orderType);
        taxContainer.add(BorderLayout.WEST, taxLabel);
        taxContainer.add(BorderLayout.EAST, tax);
        amountPaidContainer.add(BorderLayout.WEST, amountPaidLabel);
        amountPaidContainer.add(BorderLayout.EAST, amountPaid);
        dualPriceTotalContainer.add(BorderLayout.WEST, dualPriceTotalLabel);
        dualPriceTotalContainer.add(BorderLayout.EAST, dualPriceTotal);
        gratuityContainer.add(BorderLayout.WEST, gratuityLabel);
        gratuityContainer.add(BorderLayout.EAST, gratuity);
        gratuityPaidContainer.add(BorderLayout.WEST, gratuityPaidLabel);
        gratuityPaidContainer.add(BorderLayout.EAST, gratuityPaid);
        totalContainer.add(BorderLayout.WEST, totalLabel);   
        totalContainer.add(BorderLayout.EAST, total);   
        amountDueContainer.add(BorderLayout.WEST, amountDueLabel);   
        amountDueContainer.add(BorderLayout.EAST, amountDue); 
        
        summaryContainer.add(summary);
        
        // In amount-due-only mode the full summary is hidden and a large centred amount-due label
        // is layered in its place.
        if (Boolean.parseBoolean(Manager.getStore().getParam("ORDER_SHOW_AMOUNT_DUE_ONLY"))) {
            Container amountDueLargeContainer = new Container(new BorderLayout(BorderLayout.CENTER_BEHAVIOR_CENTER_ABSOLUTE));
            amountDueLarge.getAllStyles().setFont(Utilities.font(Configuration.getLargeFontSize(), "MainBold"));
            amountDueLarge.getAllStyles().setFgColor(0xD5305A);
            amountDueLargeContainer.add(BorderLayout.CENTER, amountDueLarge);
            
            summary.setVisible(false);
            summaryContainer.add(amountDueLargeContainer);
        }
    }

    /**
     * Returns five spaces per level, the same step fillTable uses; for example, 2 gives ten
     * spaces.
     */
    public String indent(int indent) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < indent; i++) {
            sb.append("     ");
        }
        return sb.toString();
    }

    @Override
    public void sortChanged(Integer sortIndex, boolean ascending) {
        Order.sortIndex = sortIndex;
        Order.ascending = ascending;
    }

    @Override
    protected void initComponent() {
        super.initComponent();
        if(flag) {
            refreshForm();
        }
    }

    /**
     * Hides both receipt edges, here the field top since no local shadows it, and drops the
     * margins above the summary and buttons.
     */
    public void hideReceipt() {
        bottom.setHidden(true);
        summary.getAllStyles().setMargin(0, 0, 0, 0);
        buttonContainer.getAllStyles().setMargin(0, 0, 0, 0);
        top.setHidden(true);        
    }

    public int getOrderWidth() {
        return width;
    }
    
    /**
     * Resizes the table with the constructor's formula and marks the title to recompute its width
     * cap from the new width.
     */
    public void setOrderWidth(int width) {
        table.setTableWidth(width - margin * 6);
        this.width = width;
        orderTitle.setShouldCalcPreferredSize(true);
    }
    
    public Table getTable() {
        return table;
    }
 
    /**
     * Maps each selected row to its top-level selection by climbing while the parent holds a
     * Selection, so picking a comment or sub-item selects the whole item. Duplicates are dropped,
     * and order follows the first selected row.
     */
    public ArrayList<Selection> getSelections() {
        ArrayList<Selection> selections = new ArrayList<>();
        
        for(Table.RowInfo row : table.getSelectedRows()){
            Table.RowInfo parent = row.getParentRow();
            while(parent != null && parent.getObject() != null && parent.getObject() instanceof Selection){
                row = parent;
                parent = row.getParentRow();
            }

            Object object = row.getObject();
            
            if(object != null && object instanceof Selection){
                Selection selection = (Selection)object;
                if(!selections.contains(selection)){
                    selections.add(selection);
                }
            }
        }
    
       return selections;
    }

    /**
     * Same climb over every table row, returning the distinct top-level item rows rather than
     * their selections.
     */
    public ArrayList<Table.RowInfo> getSelectionRows() {
        ArrayList<Table.RowInfo> selections = new ArrayList<>();
        
        for(Table.RowInfo row : table.getRows()) {
            Table.RowInfo parent = row.getParentRow();
            while(parent != null && parent.getObject() != null && parent.getObject() instanceof Selection){               
                row = parent;
                parent = row.getParentRow();
            }

            Object object = row.getObject();

            if(object != null && object instanceof Selection){
                if(!selections.contains(row)){
                    selections.add(row);
                }
            }
            
        }
    
       return selections;
    }
    
    /**
     * Header height plus five margins; it does not depend on any instance.
     */
    public static int getNonTableHeight(){
        final int margin = Utilities.getMargin();
        return getHeaderHeight() + margin * 5;
    }

    /**
     * Five lines of the totals font.
     */
    public static int getBottomContainerHeight(){
        return Utilities.font(Configuration.getTotalsFontSize()).getHeight() * 5;
    }

    /**
     * The measured height of a one-letter label in the system button font, plus one more font
     * height.
     */
    public static int getScrollButtonHeight(){
        Font font = Utilities.font(Configuration.getSystemButtonFontSize());
        Label label = new Label("A");
        label.getAllStyles().setFont(font);    
        return label.getPreferredH() + font.getHeight();
    }
 
    public static int getHeaderHeight(){
        return Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 3.5f);    
    }

    /**
     * Takes effect on the next refreshForm, and never while dualPrice is off.
     */
    public void showSwitchPricingButton(boolean show) {
        showSwitchPricing = dualPrice && show;
    }
    
    /**
     * Maps an order type to an icon name. Every online type shares "online-take-out", curbside
     * maps to "driver", and an unknown type gives an empty string.
     */
    public static String getOrderTypeIconUrl(int type) {
        String icon;

        switch (type) {
        case CustomerOrder.TYPE_TAKE_OUT:
            icon = "take-out";
            break;
        case CustomerOrder.TYPE_DELIVERY:
            icon = "delivery";
            break;
        case CustomerOrder.TYPE_DINE_IN:
            icon = "dine-in";
            break;
        case CustomerOrder.TYPE_BANQUET:
            icon = "banquet";
            break;
        case CustomerOrder.TYPE_ROOM_SERVICE:
            icon = "room-service";
            break;
        case CustomerOrder.TYPE_BEVERAGE_CART:
            icon = "beverage-cart";
            break;
        case CustomerOrder.TYPE_TOURNAMENT:
            icon = "tournament";
            break;
        case CustomerOrder.TYPE_REFUND:
            icon = "refund";
            break;
        case CustomerOrder.TYPE_DRIVE_THRU:
            icon = "drive-thru";
            break;
        case CustomerOrder.TYPE_CATERING:
            icon = "catering";
            break;
        case CustomerOrder.TYPE_PICK_UP:
            icon = "pick-up";
            break;
        case CustomerOrder.TYPE_RETAIL:
            icon = "retail";
            break;
        case CustomerOrder.TYPE_CURBSIDE:
            icon = "driver";
            break;
        case CustomerOrder.TYPE_ONLINE_TAKE_OUT:
        case CustomerOrder.TYPE_ONLINE_DELIVERY:
        case CustomerOrder.TYPE_ONLINE_BANQUET:
        case CustomerOrder.TYPE_ONLINE_CATERING:
        case CustomerOrder.TYPE_ONLINE_PICK_UP:
        case CustomerOrder.TYPE_ONLINE_DINE_IN:
        case CustomerOrder.TYPE_ONLINE_CURBSIDE:
            icon = "online-take-out";
            break;
        default:
            icon = "";
            break;
        }
                    
        return icon;
    }
   
}
