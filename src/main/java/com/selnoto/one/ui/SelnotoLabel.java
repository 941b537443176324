/*
 * A Label whose font size is chosen from Configuration according to its UIID, with a setter to
 * override that size later.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Font;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.selnoto.touchscreen.Configuration;

public class SelnotoLabel extends Label {

    /**
     * Field initializers run after the super constructor, so getUIID already returns the uiid
     * argument; the one-argument constructor gets the default size.
     */
    private int fontSize = getConfigurationFontSize();
    private int fontStyle = getFontStyle();
    
    public SelnotoLabel(String text) {
        super(text);
        getAllStyles().setFont(Utilities.font(fontSize));
    }
    
    public SelnotoLabel(String text, String uiid) {
        super(text, uiid);
        getAllStyles().setFont(Utilities.font(fontSize));
     }

    /**
     * The icon is scaled so its height equals the font size.
     */
    public SelnotoLabel(String text, Image icon, String uiid) {
        super(text, icon, uiid);
        getAllStyles().setFont(Utilities.font(fontSize));
        
        setIcon(icon.scaledHeight(fontSize));
    }
    
    private int getConfigurationFontSize() {
        switch (getUIID()) {
            case "OrderList":
                return Configuration.getOrderListFontSize();
            case "StatusBar":
                return Configuration.getStatusBarFontSize();
            case "OrderPreparation":
            case "OrderDetail":
                return Configuration.getOrderDetailFontSize();
            case "Table":
            case "TableIndent":
                return Configuration.getOrderListFontSize();
            case "SummaryTableValue":
            case "AmountDue":
            case "Total":
            case "SummaryTable":
                return Configuration.getTotalsFontSize();
            case "Message":
                return Configuration.getMessageFontSize();
            default:
                return Configuration.getFontSize();
        }
    }
    
    /**
     * Only the OrderPreparation UIID gives italic; every other UIID gives plain.
     */
    private int getFontStyle() {
        switch (getUIID()) {
            case "OrderPreparation":
                return Font.STYLE_ITALIC;
        }
        return Font.STYLE_PLAIN;
    }
    
    public void setColor(int color) {
        getAllStyles().setFgColor(color);
    }

    @Override
    public void setAlignment(int alignment) {
        getAllStyles().setAlignment(alignment);
    }
    
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        // Derives from the current font and always forces plain style, whatever the style was
        // before.
        getAllStyles().setFont(getStyle().getFont().derive(this.fontSize, Font.STYLE_PLAIN));
    }    
    
    public int getFontSize() {
        return fontSize;
    }
}
