/*
 * Lays out a vertical sidebar: the store logo and a scroll button sit above a scrollable column of
 * menu buttons, with another scroll button below. One button at a time is marked selected. A tap,
 * an index or a menu can select one; this clears the previous mark, scrolls the bar to the new
 * button and, when asked, notifies the single MenuSelectListener. menuButtons keeps the order of
 * the menus passed in, which index selection relies on.
 */
package com.selnoto.one.ui.kiosk;

import com.codename1.ui.Container;
import com.codename1.ui.FontImage;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.selnoto.one.ui.SelnotoButton;
import com.selnoto.one.ui.SelnotoScrollable;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.ui.Menu;

import java.util.ArrayList;

public class MenuSideBar extends Container {
	private final int margin = Utilities.getMargin();
    private MenuSelectListener menuSelectListener;
    private final ArrayList<MenuSideBarButton> menuButtons = new ArrayList<>();
    private final SelnotoScrollable menuBar = new SelnotoScrollable();
    /**
     * The currently marked button, null until the first selection.
     */
    private MenuSideBarButton selected;
    private final SelnotoButton scrollUp;
    private final SelnotoButton scrollDown;
    
    public MenuSideBar(ArrayList<Menu> menus) {
        super(new BorderLayout());
        this.scrollUp = new SelnotoButton.Builder()
            .setBgColor(Utilities.KIOSK_GREY_BLUE)
            .setIcon(((FontImage) Utilities.getIcon("arrow-left-single", Utilities.WHITE, (float) Configuration.getKioskMenuBarScrollButtonSize())).toImage().rotate90Degrees(true))
            .setMargin(0, 0, margin * 2, margin * 2)
            .build();
        this.scrollDown = new SelnotoButton.Builder()
            .setBgColor(Utilities.KIOSK_GREY_BLUE)
            .setIcon(((FontImage) Utilities.getIcon("arrow-right-single", Utilities.WHITE, (float) Configuration.getKioskMenuBarScrollButtonSize())).toImage().rotate90Degrees(true))
            .setMargin(0, 0, margin * 2, margin * 2)
            .build();
        Label kioskLabel = new Label();
        Image storeLogo = Utilities.getStoreLogo();
        // The logo is scaled down to the configured height only when it is taller, so a smaller
        // logo keeps its size. With no logo the label stays empty but still takes its margins.
        if (storeLogo != null) {
            int height = Utilities.ptToPixel(Configuration.getKioskStoreLogoHeight());
            kioskLabel.setIcon(storeLogo.getHeight() > height ? storeLogo.scaledHeight(height) : storeLogo);
        }

        kioskLabel.getAllStyles().setMargin(margin * 2, margin * 2, margin * 2,margin * 2);
        
		menuBar.getAllStyles().setPadding(margin, margin, 0, 0);
        getAllStyles().setBgColor(Utilities.KIOSK_DARK_BLUE);
        getAllStyles().setBgTransparency(255);
        menuBar.setScrollUp(scrollUp);
        menuBar.setScrollDown(scrollDown);
        
		add(BorderLayout.NORTH, BoxLayout.encloseY(kioskLabel,scrollUp));
        add(BorderLayout.CENTER, menuBar);
        add(BorderLayout.SOUTH,scrollDown);
		
        refresh(menus);
    }
	
    private void refresh(ArrayList<Menu> menus) {
        // Clears both the visible column and the index list so positions stay aligned with the
        // menus.
        menuBar.removeAll();
        menuButtons.clear();
        for (Menu menu : menus) { 
            // Taps always fire the listener; each lambda captures the menu for its own button.
            MenuSideBarButton button = new MenuSideBarButton(menu, (ActionEvent) -> menuSelected((MenuSideBarButton) ActionEvent.getSource(), menu, true));
            menuBar.add(button);
            menuButtons.add(button);
        }
    }

    public void selectMenu(int pos, boolean fireSelectedEvent) {
		// pos indexes the order of the constructor's list, and an out-of-range pos throws from
		// ArrayList.get.
		MenuSideBarButton button = menuButtons.get(pos);
        menuSelected(button, button.getMenu(), fireSelectedEvent);
    }
    
    public void selectMenu(Menu menu, boolean fireSelectedEvent) {
        // Matches by id and stops at the first hit; an unknown menu changes nothing.
        for (MenuSideBarButton button : menuButtons) {
            if (button.getMenu().getId() == menu.getId()) {
				menuSelected(button, menu, fireSelectedEvent);
				break;
            }
        }
    }
    
    /**
     * The mark and scroll happen even when fireEvent is false, so callers can sync the bar without
     * triggering the listener.
     */
    private void menuSelected(MenuSideBarButton source, Menu menu, boolean fireEvent) {
        if (selected != null) {
            selected.setSelected(false);
        }
        source.setSelected(true);
        scrollTo(source);
        this.selected = source;
        if (fireEvent && menuSelectListener != null) {
			menuSelectListener.menuSelectChanged(menu);
        }
        repaint();
    }

    public void setMenuBarSmoothScrolling(boolean smoothScrolling) {
        menuBar.setSmoothScrolling(smoothScrolling);
    }
	
    private void scrollTo(MenuSideBarButton menuSideBarButton) {
		if (menuBar.contains(menuSideBarButton)) {
			// Targets the button's vertical middle including its margins, then clamps at zero.
			// Example: y 400, height 80 and margins 20 give 400 + 100 / 2 = 450.
			int y = menuSideBarButton.getY()+(menuSideBarButton.getHeight()+menuSideBarButton.getStyle().getVerticalMargins())/2;
			menuBar.scrollToExact(Math.max(0, y));
		}
    }
	
    public void setMenuSelectListener(MenuSelectListener listener) {
        menuSelectListener = listener;
    }
    
    public interface MenuSelectListener {
        void menuSelectChanged(Menu menu);
    }
}
