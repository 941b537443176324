package com.selnoto.one.ui;

import com.codename1.ui.Display;
import com.codename1.ui.layouts.BorderLayout;

public class BrowserModal extends Modal {

    private boolean init;
    private String url;
    
    public BrowserModal(String title, String url) {
        super(title);
        
        // The Browser is constructed on FormManager.THREAD, not on the caller's thread, and added
        // to the modal on the EDT.
        FormManager.THREAD.run(() -> {
            Browser browser = new Browser();
            browser.setURL(url);
            Display.getInstance().callSerially(() -> {
                add(BorderLayout.CENTER, browser);
                revalidate();
            });
        });
        
        this.url = url;
    }

}
