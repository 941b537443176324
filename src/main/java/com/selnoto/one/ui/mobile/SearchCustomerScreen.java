/*
 * Places a SearchCustomer component under a centred, bold, large uppercase title on a light opaque
 * background with the standard margin. The result is passed to Utilities.showBlocking through the
 * static show method, the only way to build it.
 */
package com.selnoto.one.ui.mobile;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.selnoto.one.ui.SearchCustomer;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.Selnoto;

public class SearchCustomerScreen extends Container {
    private final int margin = Utilities.getMargin();

    private SearchCustomerScreen(SearchCustomer searchCustomer) {
        super(new BorderLayout());
        Label lblTitle = new Label(Selnoto.getResourceBundle().getString("SEARCH_CUSTOMER").toUpperCase());
        Font font = Utilities.font(Configuration.getLargeFontSize(), "MainBold");

        // Full opacity is needed for the background colour to be painted.
        getAllStyles().setBgTransparency(255);
        getAllStyles().setBgColor(0xf7f8fa);
        getAllStyles().setMargin(margin, margin, margin, margin);
        lblTitle.getAllStyles().setFont(font);
        lblTitle.getAllStyles().setFgColor(Utilities.FONT_COLOR);
        lblTitle.getAllStyles().setAlignment(Component.CENTER);
        // Codename One's order is top, bottom, left, right, so the title gets half a font height
        // on each side and no vertical margin.
        lblTitle.getAllStyles().setMargin(0,0,font.getHeight()/2, font.getHeight()/2);

        add(BorderLayout.NORTH, lblTitle);
        add(BorderLayout.CENTER, searchCustomer);
    }

    public static void show(SearchCustomer searchCustomer) {
        Utilities.showBlocking(new SearchCustomerScreen(searchCustomer));
    }

}
