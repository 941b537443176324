package com.selnoto.one.ui;

public class BrowserModal extends Modal {

    private boolean init;
    private String url;
    
    public BrowserModal(String title, String url) {
        super(title);
        
        // The Browser is constructed on FormManager.THREAD, not on the caller's thread.
        FormManager.THREAD.run(() -> {
            new Browser();
        });
        
        this.url = url;
    }

}
