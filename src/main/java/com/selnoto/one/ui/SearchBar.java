/*
 * Shows a one-line text input with a search button in a modal and returns the entered text, or
 * null if the modal was closed without pressing search.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Container;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.touchscreen.Selnoto;

public class SearchBar extends Container {
    
    private boolean submitted;
    private final int margin = Utilities.getMargin();

    private SelnotoInput input = new SelnotoInput(0, "", Selnoto.getResourceBundle().getString("BAR_CODE"), null, null);
    private SelnotoButton search = new SelnotoButton.Builder().setIcon("search").setSquare().setMargin(0, 0, margin, 0).addActionListener(event->{
        submit();
    }).build();
        
    public SearchBar() {
        super(BoxLayout.xCenter());
        input.getAllStyles().setMargin(0, 0, 0, 0);
        addAll(input, search);
    }
        
    public void submit() {
        submitted = true;
        Utilities.close(this);
    }
    
    public boolean isSubmitted() {
        return submitted;
    }
    
    public String getText() {
        return input.getText();
    }
    
    /**
     * The text is read after modal.show returns, and only submit() sets submitted, so closing
     * another way yields null.
     */
    public static String show(String title) {
        SearchBar searchBar = new SearchBar();
        Modal modal = new Modal(title, searchBar);
        modal.show();
        return searchBar.isSubmitted() ? searchBar.getText() : null;
    }
}
