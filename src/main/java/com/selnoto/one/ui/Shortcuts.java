/*
 * Builds the shortcut item buttons from the service's shortcut list; the object itself is the list
 * of buttons. Each button gets a one-unit Selection for its item and menu, plus the given font,
 * menu, and course, seat and quantity selectors. Buttons for invalid items stay disabled. exist
 * records that the service returned at least one shortcut.
 */
package com.selnoto.one.ui;

import com.codename1.io.Log;
import com.codename1.ui.Font;
import com.selnoto.db.Mappable;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.one.ui.desktop.Menu;
import com.selnoto.touchscreen.ui.Item;
import com.selnoto.touchscreen.ui.Selection;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class Shortcuts extends ArrayList<ItemButton> {

    protected ArrayList<Item> shortcuts = new ArrayList<Item>();
    protected ResponseEventMessage response;
    protected boolean exist;

    public Shortcuts(CourseSeatSelector courseSelector, CourseSeatSelector seatSelector, CourseSeatSelector quantitySelector, Menu selectedMenu, Font font) {
        try {
            response = FormManager.WSSERVICE.getRequest("/ui/item/shortcut");
            if (response != null) {
                // A Status response and an empty list both leave the list empty and exist false.
                if (response.getMappable() instanceof Status) {
                } else if (!response.getMappables().isEmpty()) {
                    exist = true;
                    for (Mappable mappable : response.getMappables()) {
                        shortcuts.add((Item)mappable);
                    }
                    for (Item item : shortcuts) {
                        Selection selection = new Selection();
                        selection.setItem(item.getId());
                        selection.setMenu(item.getMenu());
                        selection.setQuantity(1);
                        final ItemButton button = new ItemButton(item, selection);
                        if (!item.isValid()) {
                            button.setEnabled(false);
                        }
                        button.setFont(font);
                        button.setMenu(selectedMenu);
                        button.setCourseSelector(courseSelector);
                        button.setSeatSelector(seatSelector);
                        button.setQuantitySelector(quantitySelector);
                        add(button);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }
}
