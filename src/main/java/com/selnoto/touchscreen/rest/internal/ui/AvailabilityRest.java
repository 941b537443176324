/*
 * Answers a bare GET by collecting, across every enabled menu valid today, each item whose stock
 * level is known, sorted into available and not-available lists. availability walks the store's
 * menus and hands each top-level section to getAvailability. getAvailability recurses through
 * nested sections, appending to one shared Availability object.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.Item;
import com.selnoto.Section;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.Availability;
import com.selnoto.touchscreen.ui.AvailabilityItem;

import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class AvailabilityRest {

    public static UIResponseEventMessage handleRequest(UIRequestEventMessage uiRequestEventMessage, Store store, Terminal terminal, StringTokenizer st) {
        UIResponseEventMessage result = null;
        // Only the bare path with GET is served; any extra token or another method returns null.
        if (!st.hasMoreElements() && uiRequestEventMessage.isGet()) {
            result = availability(uiRequestEventMessage, store);
        }
        return result;
    }

    private static UIResponseEventMessage availability(UIRequestEventMessage uiRequestEventMessage, Store store) {
        Date today = new Date();
        Availability response = new Availability();
        Enumeration menus = store.getMenus();
        while (menus.hasMoreElements()) {
            Menu menu = (Menu) menus.nextElement();
            // Disabled menus and menus not valid for the current date are skipped entirely, so
            // their items appear in neither list.
            if (!menu.isDisabled() && menu.isValid(today)) {
                for (Section section : menu.getSections()) {
                    getAvailability((com.selnoto.touchscreen.Section)section, response, store);
                }
            }
        }
        return Application.generateResponseMessage(uiRequestEventMessage, response);
    }

    /**
     * Walks the section's own items first and then recurses into its subsections, so items are
     * appended in depth-first order. An item reached through more than one section is added once
     * per path.
     */
    private static void getAvailability(com.selnoto.touchscreen.Section section, Availability response, Store store) {
        for (Enumeration e = section.getItems(); e.hasMoreElements();) {
            Item item = (Item) e.nextElement();
            Integer available = item.getAvailable();
            Integer realAvailable = null;
            // The raw count is divided by 100 and floored, and negatives clamp to 0. For example,
            // 250 gives 2 (available), 99 gives 0 (not available), and -5 gives 0. A null count
            // leaves the item out of both lists.
            if (available != null) {
                realAvailable = new Integer(available < 0 ? 0 : (int) Math.floor(((double) available) / 100));
            }
            if (realAvailable != null) {
                if (realAvailable == 0) {
                    response.notAvailable.add(new AvailabilityItem(item));
                } else {
                    response.availability.add(new AvailabilityItem(item));
                }
            }
        }
        for (Section subSection : section.getSections()) {
            getAvailability((com.selnoto.touchscreen.Section)subSection, response, store);
        }
    }
}
