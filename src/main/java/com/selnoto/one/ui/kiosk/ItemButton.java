/*
 * Draws a kiosk menu tile for one Item: an image or grey panel with the item name, above a rounded
 * price bar. createCenter builds the panel and moves the shared name box into it, and update()
 * calls it again to rebuild the panel when the item's icon changes. Incoming items are compared
 * with the stored item, so only changed names, prices or images are redrawn. setActionListener
 * attaches one listener to the tile's three touch targets. calcPreferredSize fixes the width to
 * the constructor value and keeps the height large enough for the price plus four lines of the
 * name.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.components.SpanButton;
import com.codename1.ui.Button;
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
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Item;

public class ItemButton extends Container {
    
    private Container center;
    private ActionListener listener;
    private final int margin = Utilities.getMargin();
    /**
     * Shared across rebuilds of center; createCenter detaches it and adds it to each new center.
     */
    private final Container box = new Container(BoxLayout.yBottom());
    private final SpanButton name = new SpanButton();
    private final Button price = new PlainButton();
    private final Font nameFont = Utilities.font(Configuration.getKioskMenuFontSize(), "MainBold");
    private Image image;
    private Item item;
    private final int width;
    private final int height;
    
    public ItemButton(Item item, int width, int height) {
        super(new BorderLayout());
        this.image = Utilities.getImage(item.getIconUrl());
        createCenter();
        
        name.getTextAllStyles().setAlignment(Component.CENTER);
        name.getTextAllStyles().setFont(nameFont);
        name.getTextAllStyles().setFgColor(Utilities.KIOSK_DARK_BLUE);
        name.getAllStyles().setPadding(margin, margin, margin, margin);
        name.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        
        // Over an image, the name gets a grey backing at 200 of 255 opacity; without an image, the
        // whole panel is solid grey.
        if (image != null) {
            center.getAllStyles().setBgImage(image);
            name.getAllStyles().setBgColor(Utilities.KIOSK_LIGHT_GREY);
            name.getAllStyles().setBgTransparency(200);
        } else {
            center.getAllStyles().setBgColor(Utilities.KIOSK_LIGHT_GREY);
            center.getAllStyles().setBgTransparency(255);
        }
        
        price.getAllStyles().setFont(Utilities.font(Configuration.getKioskMenuLargeFontSize(), "MainBold"));
        price.getAllStyles().setFgColor(Utilities.WHITE);
        price.getAllStyles().setBgColor(Utilities.KIOSK_LIGHT_BLUE);
        price.getAllStyles().setBgTransparency(255);
        price.getAllStyles().setAlignment(Component.CENTER);
        price.getAllStyles().setPadding(margin, margin, margin, margin);
        price.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        // Only the bottom corners are rounded, matching center's top-only rounding so that
        // together they form one rounded tile.
        price.getAllStyles().setBorder(RoundRectBorder.create().bottomOnlyMode(true).cornerRadius(Utilities.getCornerRadius()));
        
        name.setText(item.getName());
        price.setText(Utilities.formatCurrency(item.getPrice()));
        // Long prices are cut with an ellipsis instead of widening the tile.
        price.setEndsWith3Points(true);
        
        box.add(name);
        add(BorderLayout.SOUTH, price);

        this.item = item;
        this.width = width;
        this.height = height;
    }

    public void setActionListener(ActionListener listener) {
        // The previous listener is removed from all three targets before the new one is added, so
        // one tap never fires it twice; passing null just clears it.
        if (this.listener != null) {
            box.removePointerReleasedListener(this.listener);
            name.removeActionListener(this.listener);
            price.removeActionListener(this.listener);
        }
                
        if (listener != null) {
            box.addPointerReleasedListener(listener);
            name.addActionListener(listener);
            price.addActionListener(listener);
        }
        
        this.listener = listener;
    }
    
    public Item getItem() {
        return item;
    }
    
    public void setLookDisabled() {
        // Dims the panel, the price and the tile itself to 100 of 255 opacity; setLookEnabled
        // restores full opacity.
        center.getAllStyles().setOpacity(100);
        price.getAllStyles().setOpacity(100);
        getAllStyles().setOpacity(100);
    }
    
    public void setLookEnabled() {
        center.getAllStyles().setOpacity(255);
        price.getAllStyles().setOpacity(255);
        getAllStyles().setOpacity(255);
    }
    
    private void createCenter() {
        center = new Container(new LayeredLayout());
        center.getAllStyles().setBorder(RoundRectBorder.create().topOnlyMode(true).cornerRadius(Utilities.getCornerRadius()));
        center.getAllStyles().setBackgroundType(Style.BACKGROUND_IMAGE_SCALED_FILL);
        // A component can have only one parent, so box is detached from any earlier center before
        // it joins the new one.
        box.remove();
        center.add(box);
        add(BorderLayout.CENTER, center);
    }
    
    public void update(Item item) {
        // A tile without an image tries to load the new icon; if that fails, the grey panel stays
        // as it is.
        if (image == null && item.getIconUrl() != null) {
            image = Utilities.getImage(item.getIconUrl());
            if (image != null) {
                center.remove();
                createCenter();
                center.getAllStyles().setBgImage(image);
                center.getAllStyles().setBgTransparency(0);
                
                name.getAllStyles().setBgColor(Utilities.KIOSK_LIGHT_GREY);
                name.getAllStyles().setBgTransparency(200);
                revalidate();
            }
        } else if (image != null){
            if (item.getIconUrl() == null || item.getIconUrl().isEmpty()) {
                image = null;
            } else if (this.item.getIconUrl() != null && !this.item.getIconUrl().equals(item.getIconUrl())) {
                image = Utilities.getImage(item.getIconUrl());
                if (image != null) {
                    center.remove();
                    createCenter();
                    center.getAllStyles().setBgImage(image);
                    revalidate();
                }
            }
            
            // Reached both when the URL was cleared and when a reload failed.
            if (image == null) {
                center.remove();
                createCenter();
                
                center.getAllStyles().setBgColor(Utilities.KIOSK_LIGHT_GREY);
                center.getAllStyles().setBgTransparency(255);
                revalidate();
            }
        }
        
        // Text is reset only on change; these comparisons read the old item, which is why
        // this.item is replaced last.
        if (!this.item.getName().equals(item.getName())) {
            name.setText(item.getName());
        }
        
        if (this.item.getPrice() != item.getPrice()) {
            price.setText(Utilities.formatCurrency(item.getPrice()));
        }
        
        this.item = item;
    }
    
    @Override
    protected Dimension calcPreferredSize() {
        Dimension dim = super.calcPreferredSize();

        // For example, a price bar of 60, name padding of 20 and a font height of 30 give 60 + 20
        // + 120 = 200.
        int h = price.getPreferredH() + name.getStyle().getVerticalPadding() + (nameFont.getHeight() * 4);
        
        dim.setWidth(width);
        // The height is the larger of the requested height and h, so a request of 150 becomes 200
        // while a request of 250 stays 250; the width is always the constructor value.
        if (height < h) {
            dim.setHeight(h);
        } else {
            dim.setHeight(height);
        }

        return dim;
    }
    
    public static int getMinWidth() {
        Font priceFont = Utilities.font(Configuration.getKioskMenuLargeFontSize(), "MainBold");
        // The width of a fixed sample price string in the large price font, plus one margin on
        // each side, matching the price bar's horizontal padding.
        return priceFont.stringWidth("$4444.44") + (Utilities.getMargin() * 2);
    }
}
