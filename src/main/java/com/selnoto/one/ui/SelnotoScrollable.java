/*
 * A vertically scrolling container with its scrollbar hidden. Optional up and down buttons page
 * through it, and their enabled state follows the scroll position. Scrolling, revalidation and
 * height changes each refresh the buttons, and setScrollY caps the offset at the maximum. In
 * MOBILE mode the buttons are hidden but still wired up.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.geom.Dimension;
import com.codename1.ui.layouts.BoxLayout;

public class SelnotoScrollable extends Container {

    private boolean deinit;
    private SelnotoButton scrollUp;
    private SelnotoButton scrollDown;
    
    public SelnotoScrollable() {
        super(BoxLayout.y());
        setScrollableY(true);
        setScrollVisible(false);
    }    
    
    public void setScrollUp(SelnotoButton scrollUp) {
        this.scrollUp = scrollUp;
        this.scrollUp.addActionListener(event -> scrollUp());
        updateScrollUp();
        
        // In MOBILE mode the buttons are hidden, but their listeners are still attached and their
        // enabled state is still updated.
        if (FormManager.getMode() == FormManager.MOBILE) {
            this.scrollUp.setHidden(true);
        }
    }
    
    public void setScrollDown(SelnotoButton scrollDown) {
        this.scrollDown = scrollDown;
        this.scrollDown.addActionListener(event -> scrollDown());
        updateScrollDown();
        
        if (FormManager.getMode() == FormManager.MOBILE) {
            this.scrollDown.setHidden(true);
        }
    }
    
    public void scrollUp() {
        // Moves back one viewport height: scrollY 500 with height 300 targets 200; anything at or
        // below 1 snaps to the top.
        int amount = getScrollY() - getHeight();
        if (amount <= 1) {
            amount = 0;
        }
        scrollTo(amount);
    }
    
    public void scrollDown() {
        // The target point lies one viewport below the visible bottom edge; bringing it into view
        // advances about one page. It is capped at the content height.
        int amount = getScrollY() + getHeight() * 2;
        if (amount > getLayoutHeight()) {
            amount = getLayoutHeight();
        }
        scrollTo(amount);
    }
    
    private void updateScrollUp() {
        // A one-pixel tolerance counts a scrollY of 1 as the top.
        if (getScrollY() <= 1) {
            scrollUp.setEnabled(false);
        } else {
            scrollUp.setEnabled(true);
        }
    }

    private void updateScrollDown() {
        // Disabled once scrollY reaches the maximum offset, content height minus viewport height.
        if (getScrollY() >= getLayoutHeight() - getHeight()) {
            scrollDown.setEnabled(false);
        } else {
            scrollDown.setEnabled(true);
        }
    }

    public void scrollTo(int y) {
        scrollRectToVisible(0, y, 0, 0, null);
    }
    
    public void scrollToExact(int y) {
        int pos;
        // Aims half a viewport past y so y lands near the middle. With height 400, scrollY 0 and y
        // 1000, pos is 1200, giving a scrollY of about 800 and centring y.
        if (getScrollY() < y - getHeight() / 2) {
            pos = y + getHeight() / 2;
        } else {
            pos = y - getHeight() / 2;
        }

        if (pos > getLayoutHeight()) {
            pos = getLayoutHeight();
        } else if (pos < 0) {
            pos = 0;
        }
        scrollTo(pos);
    }

    public void scrollToBottom() {
        setScrollY(Math.max(0, getLayoutHeight() - getHeight()));
    }

    public void scrollHalfway() {
        setScrollY(Math.max(0, (getLayoutHeight() - getHeight()) / 2));
    }
    
    @Override
    public void setHeight(int height) {
        int initialHeight = getHeight();
        super.setHeight(height);
        // Only the down button depends on the viewport height, so only it is refreshed, and only
        // when the height actually changes.
        if (scrollDown != null && height != initialHeight) {
            updateScrollDown();
        }
    }

    @Override
    public void setSize(Dimension d) {
        int initialHeight = getHeight();
        super.setSize(d);
        if (scrollDown != null && d.getHeight() != initialHeight) {
            updateScrollDown();
        }
    }
    
    public void updateScrollButtons() {
        if (scrollUp != null) {
            updateScrollUp();
        }
        if (scrollDown != null) {
            updateScrollDown();
        }
    }
    
    @Override
    public void setScrollY(int scrollY) {        
        int height = getLayoutHeight();
        // Only the upper bound is clamped: content 1000 high in a 400 viewport caps scrollY at
        // 600.
        super.setScrollY(scrollY > height - getHeight() ? height - getHeight() : scrollY);
    }
    
    @Override
    public void onScrollY(int i) {
        super.onScrollY(i);
        // Every scroll change, including user drags, keeps the button states current.
        updateScrollButtons();
    }

    @Override
    public void revalidate() {
        super.revalidate();
        updateScrollButtons();
    }
}
