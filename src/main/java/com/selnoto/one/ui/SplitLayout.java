/*
 * Lays out the first two children of a container side by side or stacked, with a gap between them.
 * The first child gets a percentage of the padded area and the second gets the rest. FlowLayout is
 * reused only for the preferred width. layoutContainer places the children directly, using the
 * container padding, each child's margins, and the percentage, orientation and margin fields set
 * through the constructors or setters. Children after the second are not positioned, and a lone
 * child fills the whole area.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.plaf.Style;

/**
 * Layout for creating horizontal/vertical splits in the UI
 *
 */
public class SplitLayout extends FlowLayout {
    /**
     * Defaults to a horizontal split with no gap, because margin keeps its zero default.
     */
    public SplitLayout(int percentage) {
        this.percentage = percentage;
        this.orientation = HORIZONTAL;
    }
    
    public SplitLayout(int percentage, double margin) {
        this(percentage);
        this.margin = margin;
    }

    public SplitLayout(int percentage, double margin, int orientation) {
        this(percentage, margin);
        this.orientation = orientation;
    }

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    
    /**
     * Share of the available width or height, in percent, given to the first child; the second
     * child gets the remainder.
     */
    double percentage;
    int orientation;
    /**
     * Gap in pixels between the two children; each side gives up half of it.
     */
    double margin;
    
    /**
     * Wrapper method for binding the two components in a container using 
     * a horizontal split layout
     * 
     * @param percentage share of the space given to the first component
     * @param c1 the first component
     * @param c2 the second component
     */
    public static Container encloseIn(int percentage, Component c1, Component c2) {
        return Container.encloseIn(new SplitLayout(percentage), c1, c2);
    }
    
    /**
     * Wrapper method for binding the two components in a container using 
     * a split layout with a margin of 1
     * 
     * @param percentage share of the space given to the first component
     * @param c1 the first component
     * @param c2 the second component
     */
    public static Container encloseVertical(int percentage, Component c1, Component c2) {
        return Container.encloseIn(new SplitLayout(percentage, 1d, VERTICAL), c1, c2);
    }

    /**
     * The getters truncate the stored doubles to int.
     */
    public int getPercentage() {
        return (int)percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public int getMargin() {
        return (int)margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
    
    /**
     * @inheritDoc
     */
    @Override
    public void layoutContainer(Container parent) {
        Style style = parent.getStyle();
        int l = style.getPaddingLeftNoRTL();
        int r = style.getPaddingRightNoRTL();
        int side = parent.getSideGap();
        int topPadding = style.getPaddingTop();
        if(parent.getComponentCount() >= 2) {
            Component top = parent.getComponentAt(0);
            Component bottom = parent.getComponentAt(1);
            int width = parent.getLayoutWidth();
            int height = parent.getLayoutHeight();
            double topFlowWidth = width - side - r - l;
            double topFlowHeight = height - style.getPaddingTop() - style.getPaddingBottom();
            top.setX(top.getStyle().getMarginLeftNoRTL() + l);
            top.setY(top.getStyle().getMarginTop() + topPadding);
            if(orientation == HORIZONTAL) {
                // With zero padding and zero child margins, a layout width of 1000, percentage 40
                // and margin 0 give the first child width 400 at x 0, and the second child starts
                // at x 400 with width 600.
                top.setWidth((int)Math.round(percentage * topFlowWidth/100 - top.getStyle().getMarginRightNoRTL() - top.getStyle().getMarginLeftNoRTL() - margin/2));
                top.setHeight((int)topFlowHeight - top.getStyle().getMarginTop() - top.getStyle().getMarginBottom());
                // The second child's x is measured from the full layout width, while the widths
                // are measured from the padded width.
                bottom.setX((int)Math.round(width * percentage/100 + bottom.getStyle().getMarginLeftNoRTL() + margin/2));
                bottom.setY(topPadding + bottom.getStyle().getMarginTop());
                bottom.setWidth((int)Math.round(topFlowWidth * (100d - percentage)/100 - bottom.getStyle().getMarginLeftNoRTL() - bottom.getStyle().getMarginRightNoRTL() - margin/2));
                bottom.setHeight((int)topFlowHeight - bottom.getStyle().getMarginTop() - bottom.getStyle().getMarginBottom());
            } else {
                top.setWidth((int)topFlowWidth - top.getStyle().getMarginLeftNoRTL() - top.getStyle().getMarginRightNoRTL());
                // Vertical example with zero padding and margins: height 600, percentage 25 and
                // margin 1 give the first child height round(149.5) = 150, and the second child y
                // round(150.5) = 151 and height round(449.5) = 450.
                top.setHeight((int)Math.round(percentage * topFlowHeight/100 - top.getStyle().getMarginBottom() - top.getStyle().getMarginTop() - margin/2));
                bottom.setX(l + bottom.getStyle().getMarginLeftNoRTL());
                bottom.setY((int)Math.round(height * percentage/100 + bottom.getStyle().getMarginTop() + margin/2));
                bottom.setWidth((int)topFlowWidth - bottom.getStyle().getMarginLeftNoRTL() - bottom.getStyle().getMarginRightNoRTL());
                bottom.setHeight((int)Math.round(topFlowHeight * (100d - percentage)/100 - bottom.getStyle().getMarginTop() - bottom.getStyle().getMarginBottom() - margin/2));
            }
        } else {
            // With exactly one child, that child takes the whole padded area less its own margins
            // and half the gap; with no children nothing is done.
            if(parent.getComponentCount() == 1) {
                Component top = parent.getComponentAt(0);
                int width = parent.getLayoutWidth();
                int height = parent.getLayoutHeight();
                double topFlowWidth = width - side - r - l;
                double topFlowHeight = height - style.getPaddingTop() - style.getPaddingBottom();
                top.setX(l + top.getStyle().getMarginLeftNoRTL());
                top.setY(topPadding + top.getStyle().getMarginTop());
                if(orientation == HORIZONTAL) {
                    top.setWidth((int)Math.round(topFlowWidth - top.getStyle().getMarginRightNoRTL() - top.getStyle().getMarginLeftNoRTL() - margin/2));
                    top.setHeight((int)topFlowHeight - top.getStyle().getMarginTop() - top.getStyle().getMarginBottom());
                } else {
                    top.setWidth((int)topFlowWidth - top.getStyle().getMarginLeftNoRTL() - top.getStyle().getMarginRightNoRTL());
                    top.setHeight((int)Math.round(topFlowHeight - top.getStyle().getMarginBottom() - top.getStyle().getMarginTop() - margin/2));
                }
            }
        }
    }
        
    @Override
    public Dimension getPreferredSize(Container parent) {
        // The width comes from FlowLayout. With two or more children, the height is replaced by
        // the taller preferred height of the first two children.
        Dimension d = super.getPreferredSize(parent);
        if(parent.getComponentCount() >= 2) {
            Component top = parent.getComponentAt(0);
            Component bottom = parent.getComponentAt(1);
            d.setHeight(Math.max(top.getPreferredH(), bottom.getPreferredH()));
        }
        return d;
    }
}
