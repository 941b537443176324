/*
 * Builds one entry of a kiosk side menu bar: a round icon made of three stacked circles plus the
 * icon, with the menu's name below it. Taps anywhere on the entry go through clicked(), which
 * tells the listener given at construction unless the entry is already selected. setSelected swaps
 * the background, every circle, the icon and the label to the opposite colour scheme. The selected
 * images are built once, on the first selection, and then reused.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Font;
import com.codename1.ui.FontImage;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.LayeredLayout;
import com.selnoto.one.ui.PlainButton;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Menu;

public class MenuSideBarButton extends Container {

    private final Button label;
    private final int margin;
    /**
     * Current highlight state. setSelected only acts when the requested value differs from it, and
     * clicked reads it to suppress events.
     */
    private boolean selected;
    private String menuIconStr;
    private int iconSize;
    private Button icon;
    private Image iconUnselected;
    /**
     * Stays null until the first setSelected(true) and is then kept for every later selection; the
     * three selected circle images below work the same way.
     */
    private Image iconSelected;

    private int innerSize;
    private Button innerCircle;
    private Image innerUnselected;
    private Image innerSelected;

    private int middleSize;
    private Button middleCircle;
    private Image middleUnselected;
    private Image middleSelected;

    private int outerSize;
    private Button outerCircle;
    private Image outerUnselected;
    private Image outerSelected;

    private Font mdFont;
    private final ActionListener listener;
    private final Menu menu;

    public Menu getMenu() {
        return menu;
    }

    public MenuSideBarButton(Menu menu, ActionListener listener) {
        super(BoxLayout.y());

        margin = Utilities.getMargin();

        label = new PlainButton();
        label.setText(menu.getName());
        label.getAllStyles().setFgColor(0xffffff);

        label.getAllStyles().setFont(Utilities.font(Configuration.getKioskMenuBarLabelFontSize(), "MainBold"));

        label.getAllStyles().setAlignment(Component.CENTER);

        mdFont = FontImage.getMaterialDesignFont();

        // The ring sizes scale from the configured icon size, so the rings grow outward from the
        // icon. With an icon size of 20pt, the inner, middle and outer circles come to 31.2, 36.8
        // and 39.4pt before conversion to pixels.
        iconSize = Utilities.ptToPixel(Configuration.getKioskMenuBarIconSize());
        innerSize = Utilities.ptToPixel(Configuration.getKioskMenuBarIconSize() * 1.56f);
        middleSize = Utilities.ptToPixel(Configuration.getKioskMenuBarIconSize() * 1.84f);
        outerSize = Utilities.ptToPixel(Configuration.getKioskMenuBarIconSize() * 1.97f);

        icon = new PlainButton();
        innerCircle = new PlainButton();
        middleCircle = new PlainButton();
        outerCircle = new PlainButton();

        menuIconStr = Configuration.getKioskMenuIcon(menu.getId());

        // The unselected images alternate the dark and white colours from the icon outward, so
        // each ring stands out against the dark bar background set below.
        iconUnselected  = Utilities.getIcon(menuIconStr, 0x0c0d34, iconSize);
        innerUnselected = FontImage.createFixed(String.valueOf(FontImage.MATERIAL_CIRCLE), mdFont, 0xffffff, innerSize, innerSize);
        middleUnselected = FontImage.createFixed(String.valueOf(FontImage.MATERIAL_CIRCLE), mdFont, 0x0c0d34, middleSize, middleSize);
        outerUnselected = FontImage.createFixed(String.valueOf(FontImage.MATERIAL_CIRCLE), mdFont, 0xffffff, outerSize, outerSize);

        icon.setIcon(iconUnselected);
        innerCircle.setIcon(innerUnselected);
        middleCircle.setIcon(middleUnselected);
        outerCircle.setIcon(outerUnselected);

        icon.getAllStyles().setAlignment(Component.CENTER);
        innerCircle.getAllStyles().setAlignment(Component.CENTER);
        middleCircle.getAllStyles().setAlignment(Component.CENTER);
        outerCircle.getAllStyles().setAlignment(Component.CENTER);

        Container container = new Container(new LayeredLayout());

        // LayeredLayout paints later children on top, so the largest circle goes first and the
        // icon last. In any other order a larger circle would cover the smaller ones.
        container.addAll( outerCircle, middleCircle, innerCircle, icon);

        addAll( container, label);

        // Style.setPadding takes top, bottom, left and right, so the entry gets twice the margin
        // above and below and one margin at the sides.
        getAllStyles().setPadding(margin * 2, margin * 2, margin, margin);
        getAllStyles().setBgColor(0x0c0d34);
        getAllStyles().setBgTransparency(255);

        // Taps on the background and on each of the child buttons all go through clicked, so the
        // whole entry acts as one target.
        addPointerReleasedListener(e -> clicked());
        icon.addActionListener(e -> clicked());
        innerCircle.addActionListener(e -> clicked());
        middleCircle.addActionListener(e -> clicked());
        outerCircle.addActionListener(e -> clicked());
        label.addActionListener(e -> clicked());
        this.listener = listener;
        this.menu = menu;
    }
    
    /**
     * Fires the listener with this entry as the event source, which lets the listener reach the
     * entry's menu through getMenu. While the entry is selected, taps fire nothing.
     */
    public void clicked() {
        if (!this.selected) {
            listener.actionPerformed( new ActionEvent(MenuSideBarButton.this));
        }
    }
    
    /**
     * Only a change of state does anything. Selecting sets a white background and shows the
     * inverted images; deselecting restores the dark background and the images made in the
     * constructor.
     */
    public void setSelected(boolean selected) {
        if (selected && !this.selected) {
            this.selected = true;
            getAllStyles().setBgColor(0xffffff);

            if (icon != null) {
                if (iconSelected == null) {
                    this.iconSelected = Utilities.getIcon(menuIconStr, 0xffffff, iconSize);
                }
                if (innerSelected == null) {
                    this.innerSelected = FontImage.createFixed(String.valueOf(FontImage.MATERIAL_CIRCLE), mdFont, 0x0c0d34, innerSize, innerSize);
                }

                if (middleSelected == null) {
                    this.middleSelected = FontImage.createFixed(String.valueOf(FontImage.MATERIAL_CIRCLE), mdFont, 0xffffff, middleSize, middleSize);
                }

                if (outerSelected == null) {
                    this.outerSelected = FontImage.createFixed(String.valueOf(FontImage.MATERIAL_CIRCLE), mdFont, 0x0c0d34, outerSize, outerSize);
                }

                icon.setIcon(iconSelected);
                innerCircle.setIcon(innerSelected);
                middleCircle.setIcon(middleSelected);
                outerCircle.setIcon(outerSelected );
            }
            // The label turns dark so it stays readable on the white selected background; the else
            // branch turns it back to white.
            label.getAllStyles().setFgColor(0x0c0d34);
        } else if (!selected && this.selected) {
            this.selected = false;
            getAllStyles().setBgColor(0x0c0d34);
            if (icon != null) {
                icon.setIcon(iconUnselected);
                innerCircle.setIcon(innerUnselected);
                middleCircle.setIcon(middleUnselected);
                outerCircle.setIcon(outerUnselected);
            }
            label.getAllStyles().setFgColor(0xffffff);
        }
    }
}
