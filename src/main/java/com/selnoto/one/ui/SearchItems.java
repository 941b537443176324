/*
 * Shows a modal table of search items with name, menu, section and price columns, sortable by
 * header, and returns the item whose row the user taps. Each row carries its SearchItem as the row
 * object, so onCellClicked can read it back, store it and close the modal. Show then returns it,
 * or null if Cancel closed the modal before any row was tapped.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.util.Formatter;

import java.util.ArrayList;
import java.util.Collection;

public class SearchItems extends Container implements Table.CellListener {

    /**
     * Stays null until a row is clicked, which is how show() tells a pick from a cancel.
     */
    private SearchItem item;
    /**
     * One width per column in header order (name, menu, section, price); the values add up to 100.
     */
    private final int[] widths = new int[] { 66, 12, 12, 10 };
    private final int[] alignments = new int[] { Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT, Component.LEFT };
    private final int margin = Utilities.getMargin();
    private final Table table;

    private SearchItems(int width, Collection<SearchItem> items) {
        super(new BorderLayout());

        Font mainBoldFont = Utilities.font(Configuration.getOrderDetailFontSize(), "MainBold");
        Font mainFont = Utilities.font(Configuration.getOrderDetailFontSize());

        Label menuLabel = new Label(Selnoto.getResourceBundle().getString("ORDER_MENU_CHANGE_MENU"));
        Label sectionLabel = new Label("Section");
        Label nameLabel = new Label(Selnoto.getResourceBundle().getString("NAME"));
        Label priceLabel = new Label(Selnoto.getResourceBundle().getString("CURRENCY_SYMBOL"));
        // Header order must match the cell order built for each row below, since both are passed
        // to the same Table.
        Component[] headers = new Component[] {
            nameLabel,
            menuLabel, 
            sectionLabel,
            priceLabel
        };
        
        SelnotoButton closeButton = SelnotoButton.Builder.cancel()
                .addActionListener(event -> Utilities.close(SearchItems.this))
                .setMargin(0, 0, margin / 2, margin / 2)
                .build();
        
        SelnotoButton scrollUpButton = SelnotoButton.Builder.scrollButton(true).setMargin(0, 0, 0, margin / 2).build();
        SelnotoButton scrollDownButton = SelnotoButton.Builder.scrollButton(false).setMargin(0, 0, margin / 2, 0).build();
        
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        menuLabel.getAllStyles().setFont(mainBoldFont);
        sectionLabel.getAllStyles().setFont(mainBoldFont);
        nameLabel.getAllStyles().setFont(mainBoldFont);
        priceLabel.getAllStyles().setFont(mainBoldFont);
        menuLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        sectionLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        nameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        priceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        menuLabel.setEndsWith3Points(true);
        sectionLabel.setEndsWith3Points(true);
        nameLabel.setEndsWith3Points(true);
        priceLabel.setEndsWith3Points(true);
        
        // The table is created before the loop so the scroll buttons can be bound to its
        // scrollable before the rows are filled.
        table = new Table(headers, widths, alignments, width, 0);
        table.setSortingEnabled(true);
        table.setCellListener(this);
        table.getSelnotoScrollable().setScrollUp(scrollUpButton);
        table.getSelnotoScrollable().setScrollDown(scrollDownButton);
        table.getAllStyles().setMarginBottom(margin);

        // Each row gets the same fonts, colour and ellipsis truncation as the headers. The item's
        // id becomes the row key and the item itself the row object.
        for(SearchItem item : items) {
            Label itemMenuLabel = new Label(item.getMenu());
            Label itemSectionLabel = new Label(item.getSection());
            Label itemNameLabel = new Label(item.getName());
            Label itemPriceLabel = new Label(Formatter.formatCurrency(item.getPrice()));
            Component[] cells = new Component[] {
                itemNameLabel,
                itemMenuLabel, 
                itemSectionLabel,
                itemPriceLabel
            };

            itemMenuLabel.getAllStyles().setFont(mainFont);
            itemSectionLabel.getAllStyles().setFont(mainFont);
            itemNameLabel.getAllStyles().setFont(mainFont);
            itemPriceLabel.getAllStyles().setFont(mainFont);
            itemMenuLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            itemSectionLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            itemNameLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            itemPriceLabel.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            itemMenuLabel.setEndsWith3Points(true);
            itemSectionLabel.setEndsWith3Points(true);
            itemNameLabel.setEndsWith3Points(true);
            itemPriceLabel.setEndsWith3Points(true);

            rows.add(new Table.RowInfo(
                cells,
                String.valueOf(item.getId()),
                item
            ));
        }

        table.fillTable(rows);
        
        add(BorderLayout.CENTER, table);
        add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(scrollUpButton, closeButton, scrollDownButton));
    }
    
    public SearchItem getItem(){
        return item;
    }

    /**
     * Any column of a row selects it; the row object is cast back to SearchItem and the modal
     * closes at once.
     */
    @Override
    public void onCellClicked(Table.RowInfo row, int column, ArrayList<Table.RowInfo> rows) {
        item = (SearchItem)row.getObject();
        Utilities.close(this);
    }

    /**
     * The table is sized to 90% of the modal content width, and the result is read from getItem
     * after the modal's show returns.
     */
    public static SearchItem show(Collection<SearchItem> items) {
        SearchItems searchItems = new SearchItems(Modal.getContentWidthFromPercentage(0.90f), items);
        new Modal(Selnoto.getResourceBundle().getString("SEARCH"), searchItems).show(90, true);
        return searchItems.getItem();
    }
}
