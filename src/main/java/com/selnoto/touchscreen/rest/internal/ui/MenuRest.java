/*
 * Builds the list of menus the current terminal may show, as UI Menu mappables, filtered by
 * disabled state, validity at the current time, the terminal's area and the current order's type.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.Menu;
import com.selnoto.db.Mappable;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class MenuRest {
    
    /**
     * With no token, a GET request returns all eligible menus. "olo" limits the list to menus
     * enabled for online ordering. "olo" then "includeItems" also includes their items, while any
     * other token after "olo" or first leaves the result null.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage request, Store store, Terminal terminal, 
            StringTokenizer tk) throws Exception {
        
        UIResponseEventMessage message = null;
        if(tk.hasMoreTokens()) {
            String s = tk.nextToken();
            if(s.equals("olo")) {
                if(tk.hasMoreTokens()) {
                    s = tk.nextToken();
                    if(s.equals("includeItems")) {
                        message = getMenus(request, store, true, true);
                    }
                } else {
                    message = getMenus(request, store, true, false);
                }
            }
        } else {
            if(request.isGet()) {
                message = getMenus(request, store, false, false);
            }
        }
        return message;
    }
    
    /**
     * A menu is kept when it is not disabled and is valid now. The terminal must have no area, or
     * the menu must list no areas or contain that area. There must be no current order, or the
     * menu must support its type. The order-type check runs only when a current order exists.
     */
    private static UIResponseEventMessage getMenus(UIRequestEventMessage request, Store store, boolean enabledForOnlineOrderingOnly, boolean includeItems) throws Exception {
        Vector<Menu> menus = store.getMenusVector();
        ArrayList<Mappable> mappables = new ArrayList<>();
        Date now = new Date();
        for(Menu menu : menus) {
            if(!menu.isDisabled() && menu.isValid(now) && (Manager.getTerminal().getArea() == null || menu.getAreaCount() == 0 || menu.contains(Manager.getTerminal().getArea())) && (Manager.getOrderManager().getOrder() == null || ((com.selnoto.touchscreen.Menu) menu).isOrderTypeSupported(store, Manager.getOrderManager().getOrder().getType()))) {
                if(!enabledForOnlineOrderingOnly || menu.isEnabledForOnlineOrdering()) {
                    mappables.add(new com.selnoto.touchscreen.ui.Menu(store, menu, includeItems));
                }
            }
        }
        return Application.generateResponseMessage(request, mappables); 
    }

}
