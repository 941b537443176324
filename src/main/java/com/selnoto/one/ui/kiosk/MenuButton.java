/*
 * Draws one menu tile: the menu's icon fills a rounded background, and its name sits in a span
 * button at the bottom. Taps on either the bottom box or the name go to a single replaceable
 * listener. update swaps in a newer Menu, reloading the image only when the icon URL changes and
 * the text only when the name changes. The preferred size is the constructor's width and height,
 * with the height raised to fit five name lines.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanButton;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.codename1.ui.plaf.RoundRectBorder;
import com.codename1.ui.plaf.Style;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Menu;

public class MenuButton extends Container {
    private final int margin = Utilities.getMargin();
    /**
     * Layered so the name box is drawn over the background image.
     */
    private final Container center = new Container(new LayeredLayout());
    /**
     * Bottom-aligned, so the name rests at the foot of the tile.
     */
    private final Container box = new Container(BoxLayout.yBottom());
    private final SpanButton name = new SpanButton();
    private final Font nameFont = Utilities.font(Configuration.getKioskMenuLargeFontSize(), "MainBold");
    private ActionListener listener;
    private Image image;
    private Menu menu;
    private final int width;
    private final int height;

    public MenuButton(Menu menu, int width, int height) {
        super(new BorderLayout());
        
        this.image = Utilities.getImage(menu.getIconUrl());
        
        center.getAllStyles().setBorder(RoundRectBorder.create().cornerRadius(Utilities.getCornerRadius()));
        
        name.getTextAllStyles().setAlignment(Component.CENTER);
        name.getTextAllStyles().setFont(nameFont);
        name.getTextAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);
        name.getAllStyles().setPadding(margin, margin, margin, margin);
        name.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        name.getAllStyles().setBgColor(Utilities.KIOSK_LIGHT_GREY);
        
        center.getAllStyles().setBackgroundType(Style.BACKGROUND_IMAGE_SCALED_FILL);
        center.getAllStyles().setBgColor(Utilities.KIOSK_LIGHT_GREY);
        
        // With an icon, the tile background is fully transparent and the name strip is partly
        // see-through (200 of 255) over the picture. Without one, the grey tile is opaque.
        if (image != null) {
            center.getAllStyles().setBgImage(image);
            center.getAllStyles().setBgTransparency(0);
            name.getAllStyles().setBgTransparency(200);
        } else {
            center.getAllStyles().setBgTransparency(255);
        }
        
        name.setText(menu.getName());
        
        box.add(name);
        
        center.add(box);
        add(BorderLayout.CENTER, center);
        
        this.menu = menu;
        this.width = width;
        this.height = height;
    }
    
    public void setActionListener(ActionListener listener) {
        // Removes the previous listener from both targets first, so repeated calls never leave two
        // handlers; passing null only detaches.
        if (this.listener != null) {
            box.removePointerReleasedListener(this.listener);
            name.removeActionListener(this.listener);
        }
        if (listener != null) {
            box.addPointerReleasedListener(listener);
            name.addActionListener(listener);
        }
        this.listener = listener;
    }
    
    public Menu getMenu() {
        return menu;
    }
    
    public void update(Menu menu) {
        String oldIconURL = this.menu.getIconUrl();
        String newIconURL = menu.getIconUrl();
        // True for any change of URL, including to or from null; two nulls or equal strings skip
        // the reload.
        if ((oldIconURL != null && newIconURL == null) || (oldIconURL == null && newIconURL != null) || (oldIconURL != null && !oldIconURL.equals(newIconURL))) {
            Image newImage = Utilities.getImage(newIconURL);
            // Transparency flips only when the tile moves between having and lacking an image;
            // replacing one image with another keeps the current settings.
            if (this.image == null && newImage != null) {
                center.getAllStyles().setBgTransparency(0);
                name.getAllStyles().setBgTransparency(200);
            } else if (this.image != null && newImage == null) {
                center.getAllStyles().setBgTransparency(255);
                name.getAllStyles().setBgTransparency(0);
            }
            center.getAllStyles().setBgImage(newImage);
            this.image = newImage;
        }
        if (!this.menu.getName().equals(menu.getName())) {
            name.setText(menu.getName());
        }
        // Stored last so the comparisons above see the previous menu.
        this.menu = menu;
    }
    
    /**
     * Only dims the background; listeners stay attached, so taps still arrive.
     */
    public void setLookDisabled() {
        center.getAllStyles().setOpacity(100);
    }

    /**
     * Ignores the layout's own width and height. The minimum height is the name padding plus five
     * font lines. Example: padding 20 and line height 30 give 170, so a requested height of 150
     * becomes 170.
     */
    @Override
    protected Dimension calcPreferredSize() {
		Dimension dim = super.calcPreferredSize();
        int minHeight = name.getStyle().getVerticalPadding()+(nameFont.getHeight()*5);
        dim.setWidth(width);
        if (height < minHeight) {
            dim.setHeight(minHeight);
        } else {
            dim.setHeight(height);
        }
        return dim;
	}
}
