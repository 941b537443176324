/*
 * A BrowserComponent with native scrolling, no pinch-to-zoom, and zero margin and padding in both
 * styles; the one-argument setPage passes null as its second argument.
 */
package com.selnoto.one.ui;

import com.codename1.ui.BrowserComponent;

public class Browser extends BrowserComponent {
    
    public Browser() {
        setNativeScrollingEnabled(true);
        setPinchToZoomEnabled(false);

        getUnselectedStyle().setMargin(0, 0, 0, 0);
        getSelectedStyle().setMargin(0, 0, 0, 0);
        getUnselectedStyle().setPadding(0, 0, 0, 0);
        getSelectedStyle().setPadding(0, 0, 0, 0);
        
    }
    
    public void setPage(String url) {
        setPage(url, null);
    }
}
