/*
 * Kiosk screen that lists the checked-out order's selections for review and lets the customer
 * change quantities, edit or remove lines, then pay, return to the menu or cancel the order. The
 * constructor builds a fixed footer and defers building the table to a later EDT pass, and
 * fillTable rebuilds one row per selection from FormManager's checked-out order. Each row button
 * sends a request through FormManager.WSSERVICE. When the reply is a SelectionMenu carrying an
 * order, that order replaces the stored one and update() refreshes the total, the pay button and
 * the table. The static scrollY keeps the table position across instances so a returning screen
 * can restore it.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanLabel;
import com.codename1.io.Log;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.one.ui.FormManager;
import com.selnoto.one.ui.Options;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.touchscreen.ui.SelectionMenu;

import java.util.ArrayList;
import java.util.HashMap;

public class ReviewScreen extends Container {
    
    /**
     * Base spacing unit; most paddings and gaps below use twice this value.
     */
    private final int margin = Utilities.getMargin();
    
    private final SelnotoScrollable table = new SelnotoScrollable();
    /**
     * Shows the subtotal at construction time; update() rewrites it after every order change.
     */
    private final Label totalLabel = new Label(Utilities.formatCurrency(Long.valueOf(FormManager.getCheckedOutOrder().getSubTotal())));
    /**
     * Icon cache keyed by the selection's item id, kept across fillTable rebuilds so each icon is
     * fetched once per screen instance; items whose reply has no icon URL are not stored and are
     * requested again on every rebuild.
     */
    private final HashMap<Long, Image> imageMap = new HashMap<>();
    
    private boolean orderChange = false;

    /**
     * Kept as a field because update() enables or disables it according to the balance due.
     */
    private final SelnotoButton pay;
    
    /**
     * Static so it survives between instances; it stays null until the first deinitialize and is
     * only read when the constructor is not told to scroll to the bottom.
     */
    public static Integer scrollY;
    
    /**
     * When scrollToBottom is true the table jumps to its last row, otherwise it returns to the
     * position saved by the previous instance, if any.
     */
    public ReviewScreen(boolean scrollToBottom) {
        super(new BorderLayout());
        Container tableContainer = new Container(new BorderLayout());
        Container footer = new Container(new BorderLayout());
        Container totalPanel = new Container(BoxLayout.yCenter());
        Label totalPaymentLabel = new Label(Selnoto.getResourceBundle().getString("TOTAL_PAYMENT"));
        Label taxLabel = new Label(" + " + Selnoto.getResourceBundle().getString("TAX").toLowerCase());
        
        Font mainFont = Utilities.font(Configuration.getSystemButtonFontSize(), "MainBold");
        SelnotoButton returnButton = new SelnotoButton.Builder()
                .setBgColor(Utilities.WHITE)
                .setFontColor(Utilities.KIOSK_DARK_BLUE)
                .setText(Selnoto.getResourceBundle().getString("RETURN_TO_MENU").toUpperCase())
                .setMargin(0, 0, 0, margin)
                .setFont(mainFont)
                .addActionListener(e-> FormManager.show(new MenuScreen()))
                .build();
        
        SelnotoButton startOverButton = new SelnotoButton.Builder()
                .setBgColor(Utilities.WHITE)
                .setFontColor(Utilities.KIOSK_DARK_BLUE)
                .setText(Selnoto.getResourceBundle().getString("START_OVER").toUpperCase())
                .setIcon("refresh")
                .setMargin(0, 0, 0, 0)
                .setFont(Utilities.font(Configuration.getKioskStartOverFontSize(), "MainBold"))
                .addActionListener(e-> startOver())
                .build();
        pay = new SelnotoButton.Builder()
                .setBgColor(Utilities.KIOSK_LIGHT_BLUE)
                .setText(Selnoto.getResourceBundle().getString("PAY").toUpperCase())
                .setMargin(0, 0, margin, 0)
                .setFont(mainFont)
                .addActionListener(e-> pay())
                .setMinWidth(Math.round(Utilities.getMinSide()*0.25f))
                .setMinHeight(Math.round(Utilities.getMinSide()*0.10f))
                .build();

        totalPaymentLabel.getAllStyles().setMarginBottom(margin);
        totalPaymentLabel.getAllStyles().setFgColor(Utilities.WHITE);
        totalPaymentLabel.getAllStyles().setFont(Utilities.font(Configuration.getKioskTotalPaymentLabelFontSize(), "MainBold"));
        totalLabel.getAllStyles().setFgColor(Utilities.KIOSK_LIGHT_BLUE);
        totalLabel.getAllStyles().setFont(Utilities.font(Configuration.getKioskTotalFontSize(), "MainBold"));
        taxLabel.getAllStyles().setFgColor(Utilities.KIOSK_GREY_FONT);
        taxLabel.getAllStyles().setFont(Utilities.font(Configuration.getKioskTaxLabelFontSize(), "MainBold"));
        totalPanel.getAllStyles().setMarginRight(margin*2);
        footer.getAllStyles().setBgColor(Utilities.KIOSK_DARK_BLUE);
        footer.getAllStyles().setBgTransparency(255);
        footer.getAllStyles().setPadding(margin*2, margin*2, margin*2, margin*2);
        table.getAllStyles().setPadding(margin*2, margin*2, margin*2, margin*2);

        // Gives the return and pay buttons identical dimensions so the pair lines up in the
        // footer.
        setSameSize(returnButton, pay);
        totalPanel.addAll(totalPaymentLabel, BoxLayout.encloseX(totalLabel, FlowLayout.encloseMiddle(taxLabel)));
        tableContainer.add(BorderLayout.CENTER, table);
        footer.add(BorderLayout.WEST, startOverButton);
        footer.add(BorderLayout.CENTER, BoxLayout.encloseXCenter(totalPanel));
        footer.add(BorderLayout.EAST, BoxLayout.encloseXCenter(returnButton, pay));
        
        add(BorderLayout.CENTER, tableContainer);
        add(BorderLayout.SOUTH, footer);  
        
        // Opening this screen counts as kiosk activity and restarts the inactivity timer.
        FormManager.getForm().resetKioskTimeout();
        
        Display.getInstance().invokeWithoutBlocking(()->{
            // The body runs on the EDT after the constructor has returned, so rows are built and
            // scrolled once this container exists in the form rather than during construction.
            Display.getInstance().callSerially(()->{
                fillTable();
                revalidate();
                if (scrollToBottom) {
                    // Smooth scrolling is turned off so the jump lands at once instead of
                    // animating, then turned back on for user drags.
                    table.setSmoothScrolling(false);
                    table.scrollToBottom();
                    table.setSmoothScrolling(true);
                } else if (scrollY != null){
                    table.setSmoothScrolling(false);
                    table.setScrollY(scrollY);
                    table.setSmoothScrolling(true);
                }
            });
        });
    }
    
    /**
     * Rebuilds every row of the table from the current checked-out order; update() calls it after
     * each change, so it must stay repeatable.
     */
    private void fillTable() {
        Font font = Utilities.font(Configuration.getKioskReviewScreenNameFontSize(), "MainBold");
        Font descriptionFont = Utilities.font(Configuration.getKioskReviewScreenDescriptionFontSize(), "MainBold");
        Font buttonFont =  Utilities.font(Configuration.getKioskReviewScreenButtonFontSize(), "MainBold");
        // Image column width is a quarter of the width left after table padding, two
        // description-height button columns and a double margin; with a 1080 display, margin 10
        // (padding 40) and description height 20 this gives (1080 - 40 - 136 - 20) * 0.25 = 221.
        int maxImageWidth = Math.round((Display.getInstance().getDisplayWidth() - table.getStyle().getHorizontalPadding() - Math.round(descriptionFont.getHeight()*3.4f*2) - (margin*2))*0.25f);
        
        // Clears old rows first so repeated calls do not duplicate them.
        table.removeAll();
        for (Selection selection : FormManager.getCheckedOutOrder().getSelections()) {
            Container container = new Container(new BorderLayout());
            Container layers = new Container(new LayeredLayout());
            Container line = new Container(new BorderLayout());
            Container textLayout = new Container(new BorderLayout());
            Container editLayout = new Container(BoxLayout.yCenter());            
            Container quantityLayout = new Container(BoxLayout.yCenter());
            SpanLabel nameLabel = new SpanLabel(selection.getName());
            Label price = new Label(Utilities.formatCurrency(Long.valueOf(selection.getCharge())));
            TextArea descriptionArea = new TextArea();
            Label quantity = new Label("x"+selection.getQuantity());
            // Null on a first build or for items without an icon; filled below when possible.
            Image image = imageMap.get(selection.getItem());
            
            descriptionArea.setEditable(false);
            descriptionArea.setFocusable(false);
            descriptionArea.setUIID("Label");
            
            SelnotoButton plus = new SelnotoButton.Builder()
                    .setBgColor(Utilities.KIOSK_LIGHT_BLUE)
                    .setFontColor(Utilities.WHITE)
                    .setIcon("plus")
                    .setFont(buttonFont)
                    .setMargin(0, margin,0,0)
                    .addActionListener(e-> this.incrementSelection(selection.getRemoteId()))
                    .build();
            SelnotoButton minus = new SelnotoButton.Builder()
                    .setBgColor(Utilities.KIOSK_LIGHT_BLUE)
                    .setFontColor(Utilities.WHITE)
                    .setIcon("minus")
                    .setFont(buttonFont)
                    .setMargin(margin,0,0,0)
                    .addActionListener(e-> this.decrementSelection(selection.getRemoteId()))
                    .build();
            SelnotoButton edit = new SelnotoButton.Builder()
                    .setBgColor(Utilities.KIOSK_GREY_BLUE)
                    .setFontColor(Utilities.WHITE)
                    .setIcon("edit")
                    .setFont(buttonFont)
                    .setMargin(0,margin,0,0)
                    .addActionListener(e-> this.editSelection(selection))
                    .build();
            SelnotoButton cancel = new SelnotoButton.Builder()
                    .setBgColor(Utilities.KIOSK_GREY_BLUE)
                    .setFontColor(Utilities.WHITE)
                    .setIcon("cancel")
                    .setFont(buttonFont)
                    .setMargin(margin,0,0,0)
                    .addActionListener(e-> this.removeSelection(selection.getRemoteId()))
                    .build();

            // Plus is disabled when the quantity equals the limit from Utilities.getMaxQuantity.
            if (selection.getQuantity() == Utilities.getMaxQuantity()) {
                plus.setEnabled(false);
            }
            
            // Only lines that refer to an item look up an icon; this is a blocking request per
            // uncached row, and a failure is logged and the row is drawn without an image.
            if (image == null && selection.getItem() != null) {
                try {
                    // The same item path is used by editSelection, so both see the item as the
                    // server returns it for this path.
                    Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/item/" + selection.getItem() + "/force").getMappable();
                    if (mappable instanceof Item) {
                        Item item = (Item) mappable;
                        if (item.getIconUrl() != null) {
                            image = Utilities.getImage(item.getIconUrl());
                            imageMap.put(selection.getItem(), image);
                        }
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }
            
            if (image != null) {
                // Copies into effectively final locals because image is reassigned above and the
                // anonymous class below needs fixed values.
                Image fimage = image;
                final int imageWidth = maxImageWidth;
                // Forces the preferred width to the computed image width so every image column is
                // the same size regardless of the image's own dimensions.
                Container imageHolder = new Container() {
                    @Override
                    protected Dimension calcPreferredSize() {
                        Dimension d = super.calcPreferredSize();
                        d.setWidth(imageWidth);
                        return d;
                    }
                };
                imageHolder.getAllStyles().setBgImage(fimage);
                imageHolder.getAllStyles().setBackgroundType(Style.BACKGROUND_IMAGE_SCALED_FILL);
                // The image rounds only its right corners and the text panel only its left ones,
                // so together they read as one rounded card; without an image the text panel
                // rounds all four.
                imageHolder.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()).bottomLeftMode(false).topLeftMode(false));
                textLayout.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()).bottomRightMode(false).topRightMode(false));
                line.add(BorderLayout.EAST, imageHolder);
            } else {                
                textLayout.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
            }

            nameLabel.getTextAllStyles().setFont(font);
            price.getAllStyles().setFont(Utilities.font(Configuration.getKioskReviewScreenPriceFontSize(), "MainBold"));
            descriptionArea.getAllStyles().setFont(descriptionFont);
            quantity.getAllStyles().setFont(font);
            nameLabel.getTextAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);
            price.getAllStyles().setFgColor(Utilities.KIOSK_LIGHT_BLUE);
            descriptionArea.getAllStyles().setFgColor(Utilities.KIOSK_GREY_FONT);
            quantity.getAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);
            price.getAllStyles().setMarginRight(margin*2);
            // The edit and cancel column is layered over the card's left edge; the half-width
            // margin lets the buttons overhang the card while the full-width left padding keeps
            // the text clear of them.
            textLayout.getAllStyles().setMarginLeft(edit.getPreferredW()/2);            
            textLayout.getAllStyles().setPadding(margin*2, margin*2, edit.getPreferredW(), 0);
            textLayout.getAllStyles().setBgColor(Utilities.KIOSK_LIGHT_GREY);
            textLayout.getAllStyles().setBgTransparency(255);
            quantity.getAllStyles().setAlignment(Component.CENTER);
            // Left margin separates the plus, quantity and minus column from the card.
            quantityLayout.getAllStyles().setMargin(0, 0, margin*2, 0);
            container.getAllStyles().setMarginBottom(margin*2);
            descriptionArea.setEndsWith3Points(true);
            descriptionArea.setText(Utilities.getSelectionDescriptionMultiline(selection));
            descriptionArea.setRowsGap(0);

            editLayout.addAll(edit, cancel);
            
            Container namePriceContainer = new Container(new BorderLayout());
            namePriceContainer.add(BorderLayout.WEST, nameLabel);
            namePriceContainer.add(BorderLayout.EAST, price);
            
            textLayout.add(BorderLayout.NORTH, namePriceContainer);
            // The visible description comes from SelectionDescription, drawn in the grey
            // description font.
            textLayout.add(BorderLayout.CENTER, BoxLayout.encloseX(new SelectionDescription(selection, descriptionFont, Utilities.KIOSK_GREY_FONT)));
            line.add(BorderLayout.CENTER, textLayout);
            // LayeredLayout draws the edit and cancel buttons on top of the card rather than
            // beside it.
            layers.addAll(line, FlowLayout.encloseMiddle(editLayout));
            quantityLayout.addAll(plus, quantity, minus);
            container.add(BorderLayout.CENTER, layers);
            container.add(BorderLayout.EAST, quantityLayout);
            // Lines with no item id cannot be edited or re-quantified, so both control columns are
            // hidden.
            if (selection.getItem() == null) {
                editLayout.setVisible(false);
                quantityLayout.setVisible(false);
            }
            table.add(container);
        }
    }

    /**
     * Builds the body shared by remove, increment and decrement: a map whose "selections" key
     * holds a one-element list with the line's remote id.
     */
    private Mappable getPayload(String commandKey) {
        HashMap<String, Object> map = new HashMap<>();
        MappableMap mappable = new MappableMap(map);
        ArrayList<String> selections = new ArrayList<>();
        selections.add(commandKey);
        map.put("selections", selections);
        return mappable;
    }
    
    /**
     * Sends a DELETE for the line through the message channel and waits for the reply. Only a
     * SelectionMenu reply with a non-null order changes the screen; any other reply leaves it
     * untouched, and exceptions are logged.
     */
    private void removeSelection(String commandKey) {
        String url = "/internal/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId();
        UIRequestEventMessage event = new UIRequestEventMessage("DELETE", url);
        event.setMappable(this.getPayload(commandKey));
        
        try {
            Mappable mappable = FormManager.WSSERVICE.sendMessageAndWait(event, true).getMappable();
            if (mappable instanceof SelectionMenu) {
                SelectionMenu selectionMenu = (SelectionMenu)mappable;
                if (selectionMenu.getOrder() != null) {
                    FormManager.setOrder(selectionMenu.getOrder());
                    update();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Unlike remove and decrement, increment goes through putRequest on the path without the
     * internal prefix, but handles the reply the same way.
     */
    private void incrementSelection(String commandKey) {
        Mappable event = this.getPayload(commandKey);
        
        try {
            Mappable mappable = FormManager.WSSERVICE.putRequest("/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/increment", event).getMappable();
            if (mappable instanceof SelectionMenu) {
                SelectionMenu selectionMenu = (SelectionMenu)mappable;
                if (selectionMenu.getOrder() != null) {
                    FormManager.setOrder(selectionMenu.getOrder());
                    update();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * Decrement uses a DELETE message on the order's decrement path; the reply handling matches
     * removeSelection.
     */
    private void decrementSelection(String commandKey) {
        String url = "/internal/ui/order/" + FormManager.getCheckedOutOrder().getRemoteId() + "/decrement";
        UIRequestEventMessage event = new UIRequestEventMessage("DELETE", url);
        event.setMappable(this.getPayload(commandKey));
        
        try {
            Mappable mappable = FormManager.WSSERVICE.sendMessageAndWait(event, true).getMappable();        
            if (mappable instanceof SelectionMenu) {
                SelectionMenu selectionMenu = (SelectionMenu)mappable;
                if (selectionMenu.getOrder() != null) {
                    FormManager.setOrder(selectionMenu.getOrder());
                    update();
                }
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }

    /**
     * Fetches the item again and opens SelectionScreen for this line only when the reply is an
     * Item; otherwise nothing changes and errors are logged.
     */
    private void editSelection(Selection selection) {
        try {
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/item/" + selection.getItem() + "/force").getMappable();
            if (mappable instanceof Item) {
                Item item = (Item)mappable;
                FormManager.show(new SelectionScreen(selection, item, false));
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }    
    
    private void pay() {
        FormManager.show(new PayScreen());
    }

    /**
     * The confirmation dialog appears only when the store parameter CANCEL_ORDER_CONFIRM parses as
     * true; a missing or other value skips it. The start screen is shown only if cancelling
     * succeeds.
     */
    private void startOver() {
        if (!Boolean.parseBoolean(Manager.getStore().getParam("CANCEL_ORDER_CONFIRM")) || 
                Options.yesNo(Selnoto.getResourceBundle().getString("CANCEL_ORDER"), Selnoto.getResourceBundle().getString("CANCEL_ORDER_CHANGES_CONFIRM"))) {
            if (FormManager.cancelOrder()) {
                FormManager.show(new StartScreen());
            }
        }
    }
    
    /**
     * Refreshes everything that depends on the stored order; callers must have set the new order
     * on FormManager first, as the request methods do.
     */
    public void update() {
        totalLabel.setText(Utilities.formatCurrency(FormManager.getCheckedOutOrder().getSubTotal()));
        // A balance due of exactly zero disables pay, and any other value enables it.
        if (FormManager.getCheckedOutOrder().getBalanceDue() == 0) {
            pay.setEnabled(false);
        } else {
            pay.setEnabled(true);
        }
        fillTable();
        revalidate();
    }

    /**
     * Saves the scroll position whenever this screen leaves the form, for example when editing a
     * line, so the next instance built with scrollToBottom false can restore it.
     */
    @Override
    protected void deinitialize() {
        scrollY = table.getScrollY();
    }
}
