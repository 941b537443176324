/*
 * A horizontal scrolling row with helpers that jump to a position, the end or the middle, with
 * scrollX capped at its maximum.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;

public class SelnotoScrollableX extends Container {

    public SelnotoScrollableX() {
        super(BoxLayout.x());
        setScrollableX(true);
    }

    public void scrollTo(int x) {
        // Scrolls just far enough to make x visible, not necessarily to place it at the left edge.
        scrollRectToVisible(x, 0, 0, 0, null);
    }

    public void scrollToEnd() {
        // With content 900 wide in a 300 viewport this sets scrollX to 600.
        setScrollX(Math.max(0, getLayoutWidth() - getWidth()));
    }

    public void scrollHalfway() {
        setScrollX(Math.max(0, (getLayoutWidth() - getWidth()) / 2));
    }

    /**
     * Clamped the same way as SelnotoScrollable.setScrollY: the upper bound only.
     */
    @Override
    public void setScrollX(int scrollX) {
        int width = getLayoutWidth();
        super.setScrollX(scrollX > width - getWidth() ? width - getWidth() : scrollX);
    }    
}
