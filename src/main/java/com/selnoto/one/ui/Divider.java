/*
 * Draws a thin rule as a blank label, with its padding filled by an opaque blue-grey background.
 * The vertical padding sets the line's thickness, and the margin sets the space above and below.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Label;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.plaf.Style;

public class Divider extends Label {
    private final int margin = Utilities.getMargin();
    private Integer width;
    
    public Divider() { 
        Style s = getStyle();
        s.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        s.setMarginUnit(Style.UNIT_TYPE_PIXELS);
        s.setBgColor(0xcad4dd);
        s.setBgTransparency(255);
        // Thickness defaults to one eighth of the margin, with a minimum of 1 px. For example, a
        // margin of 20 gives 2 px top and bottom.
        s.setPadding(margin/8 == 0 ? 1 : margin/8, margin/8 == 0 ? 1 : margin/8, 0, 0);
        s.setMargin(margin, margin, 0, 0);
        setShowEvenIfBlank(true);
    }
    
    public Divider(float height) { 
        this();
        setHeight(height);
    }
    
    public Divider(int width, float height) { 
        this();
        this.width = width;
        setHeight(height);
    }    
    
    public Divider(boolean removeMargins) {
        this();
        if (removeMargins) {
            Style s = getStyle();
            s.setPaddingUnit(Style.UNIT_TYPE_PIXELS);
            s.setMarginUnit(Style.UNIT_TYPE_PIXELS);
            // Removes the vertical thickness and spacing, keeping only 1 px padding on the left
            // and right.
            s.setPadding(0, 0, 1, 1);
            s.setMargin(0, 0, 0, 0);
        }
    }
    
    public void setHeight(float height) {
        Style s = getStyle();
        // Splits the height between top and bottom padding: 5 gives 3 and 2, which keeps odd
        // totals exact.
        s.setPadding((float)Math.ceil(height / 2f), (float)Math.floor(height / 2f), 0f, 0f);
    }
    
    @Override
    protected Dimension calcPreferredSize() {
        Dimension dim = super.calcPreferredSize();
        if (width != null) {
            dim.setWidth(width);
        }
        return dim;
    }
}
