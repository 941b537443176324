/*
 * A panel that lists pending authorization requests fetched from the web service. Requests are
 * shown in a two-column table: creator, date, description and note stacked on the left, and an
 * icon on the right. showAll is the only entry point. It fetches /ui/tools/authRequest and shows
 * the panel in a modal sized to 95% of the content width, but only when the response is a
 * MappableList. Selecting any row, or pressing OK, closes the panel. Failures are only logged.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.l10n.SimpleDateFormat;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableList;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.ui.AuthRequest;

import java.util.ArrayList;
import java.util.Collection;

public class AuthRequests extends Container implements Table.SelectListener {

    /**
     * Relative column widths for the text and icon columns, matched by the left and right
     * alignments below.
     */
    private final int[] widths = new int[] {90, 10};
    private final int[] alignments = new int[] {Component.LEFT, Component.RIGHT};
    private final Font font;
    private final Font largeFont;
    private final Font boldFont;
    private final int iconSize;
    private final int margin;
    private final Table table;
    
    private AuthRequests(int width) {
        super(new BorderLayout());
        this.font = Utilities.font(Configuration.getOrderDetailFontSize());
        // Creator names use 1.4 times the detail font size in bold. Icons are twice the detail
        // font size, converted from points to pixels.
        this.largeFont = Utilities.font(Configuration.getOrderDetailFontSize() * 1.4f, "MainBold");
        this.boldFont = Utilities.font(Configuration.getOrderDetailFontSize(), "MainBold");
        this.iconSize = Utilities.ptToPixel(Configuration.getOrderDetailFontSize() * 2.0f);
        this.margin = Utilities.getMargin();
        SelnotoButton ok = SelnotoButton.Builder.ok().addActionListener(e -> {
            Utilities.close(this);
        }).build();
        
        SelnotoButton up = SelnotoButton.Builder.scrollButton(true).build();
        SelnotoButton down = SelnotoButton.Builder.scrollButton(false).build();

        Label noMoreTracks = new Label(Selnoto.getResourceBundle().getString("AUTH_REQUEST"));
        // The heading has an empty label so it has as many cells as each data row.
        Component[] mainHeading = new Component[] {noMoreTracks, new Label() };
        noMoreTracks.getAllStyles().setFont(font);
        noMoreTracks.getAllStyles().setFgColor(Utilities.FONT_COLOR);

        table = new Table(mainHeading, widths, alignments, width, 0);
        table.setAlternateColors();
        table.getAllStyles().setMarginBottom(margin);
        table.setSelectListener(this);
        // The scroll buttons are wired to the table in every mode, even where they are not added
        // to the layout.
        table.getSelnotoScrollable().setScrollUp(up);
        table.getSelnotoScrollable().setScrollDown(down);
        
        add(BorderLayout.CENTER, table);
        // MOBILE mode shows only OK; other modes add up and down scroll buttons.
        if (FormManager.getMode() == FormManager.MOBILE) {
            add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(ok));
        } else {
            add(BorderLayout.SOUTH, BoxLayout.encloseXCenter(up, ok, down));
        }
    }
    
    
    private AuthRequests(int width, Collection<AuthRequest> authRequests) {
        this(width);
        
        ArrayList<Table.RowInfo> rows = new ArrayList<>();
        // Full month name, day, year, then 12-hour time with AM/PM.
        SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy hh:mm a");
        for (AuthRequest authRequest : authRequests) {
            Label creator = new Label(authRequest.getCreator());
            Label dateCreated = new Label(format.format(authRequest.getDateCreated()));
            Label description = new Label(authRequest.getDescription());
            Label note = new Label(Selnoto.getResourceBundle().getString("NOTE") + ": " + authRequest.getNote());
            Label icon = new Label(authRequest.getIcon(iconSize));
            Container left = BoxLayout.encloseY(creator, dateCreated, description, note);
            Component[] row = new Component[] {left, icon};
            
            creator.getAllStyles().setFont(largeFont);
            dateCreated.getAllStyles().setFont(font);
            description.getAllStyles().setFont(boldFont);
            note.getAllStyles().setFont(boldFont);
            creator.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            dateCreated.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            description.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            note.getAllStyles().setFgColor(Utilities.FONT_COLOR);
            left.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            // Each row is keyed by the request id as a string and carries the AuthRequest itself.
            rows.add(new Table.RowInfo(row, String.valueOf(authRequest.getId()), authRequest));
        }
        table.fillTable(rows);
    }
    
    @Override
    public void selectChanged(ArrayList<Table.RowInfo> selected) {
        // Any change in selection closes the panel, whichever row was picked.
        Utilities.close(this);
    }

    public static void showAll() {
        try {
            Mappable mappable = FormManager.WSSERVICE.getRequest("/ui/tools/authRequest").getMappable();
            if (mappable instanceof MappableList) {
                MappableList list = (MappableList)mappable;
                AuthRequests panel = new AuthRequests(Modal.getContentWidthFromPercentage(0.95f), list.getList());
                Modal dialog = new Modal(Selnoto.getResourceBundle().getString("AUTH_REQUEST"), panel);
                dialog.show(95, true);
            }
        } catch (Exception e) {
            Log.e(e);
        }       
    }
    
}
