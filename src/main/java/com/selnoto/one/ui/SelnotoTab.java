/*
 * A horizontal tab bar: tab buttons sit in a scrollable row above a coloured underline, with a
 * next button on the right. Selecting a tab disables its button and moves the underline beneath
 * it. Clicks and the next button call the tab's Listener before selecting, while setSelected(int)
 * and the automatic selection of the first tab do not. laidOut realigns the underline once real
 * positions are known.
 */
package com.selnoto.one.ui;

import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.Style;
import com.selnoto.touchscreen.Configuration;

import java.util.ArrayList;
import java.util.HashMap;

public class SelnotoTab extends Container {

    private final int margin = Utilities.getMargin();
    private Button selected;
    private SelnotoButton next;
    private Label underline;
    private Container container;
    private ArrayList<Button> tabs;
    private HashMap<Button, Listener> listeners;
    private Container tabsContainer;
    private Font tabFont;
    
    public SelnotoTab() {
        super(new BorderLayout());
        
        underline = new Label();
        // Holds the tab row and, beneath it, the underline; this whole stack scrolls horizontally.
        container = new Container(BoxLayout.yCenter());
        
        tabs = new ArrayList<>();
        listeners = new HashMap<>();
        tabsContainer = new Container(BoxLayout.x());
        tabFont = Utilities.font(Configuration.getSystemButtonFontSize(), "MainBold");
        
        next = new SelnotoButton.Builder().setBgColor(0x48c0b9).setFontColor(0xffffff)
                        .setIcon("arrow-right")
                        .setMargin(0, 0, 0, 0)
                        .addActionListener(e -> nextTab())
                        .setBorderRadius(Utilities.getCornerRadius() / 2.0f)
                        .build();
        next.setPadding(0, 0, next.getPreferredH() / 2, next.getPreferredH() / 2);
        
        underline.getAllStyles().setBgColor(0x00BFFF);
        underline.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        underline.getAllStyles().setMarginUnit(Style.UNIT_TYPE_PIXELS);
        underline.getAllStyles().setBgTransparency(255);
        // Pixel padding of 2 on top and 1 on the bottom makes the underline a thin bar; margins
        // later set its horizontal position.
        underline.getAllStyles().setPadding(2, 1, 10, 10);
        underline.getAllStyles().setMargin(margin / 2, 0, 0, 0);
        underline.setShowEvenIfBlank(true);
        
        container.add(tabsContainer);
        container.setScrollableX(true);
        container.setScrollVisible(false);
        
        add(BorderLayout.CENTER, container);
        add(BorderLayout.EAST, next);        
    }

    public void add(String name, Listener listener) {
        PlainButton tab = new PlainButton(name.toUpperCase());
        tab.getAllStyles().setBgTransparency(0);
        tab.getAllStyles().setFgColor(0xffffff);
        tab.getAllStyles().setFont(tabFont);
        tab.getAllStyles().setBorder(null);
        tab.getAllStyles().setPaddingUnit(Style.UNIT_TYPE_PIXELS);
        tab.getAllStyles().setPadding(0, 0, margin / 2, margin / 2);
        // The listener runs before the visual selection. The selected tab is disabled, so it
        // cannot be clicked again.
        tab.addActionListener(e -> {
            listener.tabSelected();
            setSelected(tab, true);
        });
        tabsContainer.add(tab);
        tabs.add(tab);
        listeners.put(tab, listener);
        
        // The first tab added becomes selected without its listener being called.
        if (selected == null) {
            setSelected(tab, true);
        }
        // Every tab is resized to match, so the tab widths stay equal as tabs are added.
        setSameSize(tabs.toArray(new Button[tabs.size()]));
    }    

    private void setSelected(Button button, boolean animate) {
        if (selected != null) {
            selected.setEnabled(true);
            // The underline is removed and re-added after the tab row, so it always sits below it.
            underline.remove();
        }
        button.setEnabled(false);
        container.scrollComponentToVisible(button);
        
        // The margins place the bar under the button: layout width 600 with the button at x 200
        // and width 100 gives left 200 and right 300.
        underline.getAllStyles().setMarginLeft(button.getX());
        underline.getAllStyles().setMarginRight(container.getLayoutWidth() - button.getX() - button.getWidth());
        selected = button;
        container.add(underline);
        if (animate) {
            container.animateLayout(150);
        } else {
            container.revalidate();
        }
    }
    
    public void setSelected(int index) {
        // Selects without calling the listener and without animation; an out-of-range index throws
        // from ArrayList.get.
        setSelected(tabs.get(index), false);
    }
 
    private void nextTab() {
        // Wraps from the last tab back to the first: with 3 tabs, index 2 becomes 0.
        int index = tabs.indexOf(selected) + 1;
        if (index == tabs.size()) {
            index = 0;
        }
        listeners.get(tabs.get(index)).tabSelected();
        setSelected(tabs.get(index), true);
    }

    public void setFontColor(int color) {
        for (Button tab : tabs) {
            tab.getAllStyles().setFgColor(color);
        }
    }
            
    public ArrayList<Button> getTabs() {
        return tabs;
    }
 
    @Override
    protected void laidOut() {
        // Button positions are final only after layout, so the underline margins and width are
        // recomputed here.
        underline.getAllStyles().setMarginLeft(selected.getX());
        underline.getAllStyles().setMarginRight(container.getLayoutWidth() - selected.getX() - selected.getWidth());
        underline.setWidth(selected.getWidth());
    }
    
    public static interface Listener {

        public void tabSelected();

    }    
}
