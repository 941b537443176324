/*
 * Serves item requests from the touchscreen UI. Each request is answered from the store's items
 * and menus, filtered by menu state, the current order type and the terminal area, and wrapped by
 * Application.generateResponseMessage. handleRequest reads the path tokens and picks one private
 * handler; most handlers build a list of Mappable views, and getItem and itemPrice return a single
 * item or an error status. Only the price route calls the server: it sends a REST GET, and on
 * success it updates the local price, sends an alert and fires an activity event. The handlers
 * share the current user and open order read from Manager, plus string parameters from the store.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.rest.RequestBuilder;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.Item;
import com.selnoto.MainItem;
import com.selnoto.db.Mappable;
import com.selnoto.device.BarCodeFormatter;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.ComboItem;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.Menu;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.touchscreen.ui.SearchItem;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class ItemRest {

    /**
     * Reads the tokens after the item path. With no token it lists all items. "shortcut",
     * "name/<text>" and "barCode/<code>" are keyword routes, and any other first token is treated
     * as an item id. When the method or token count fits no route, the result is null; a POST to
     * "shortcut" or a bare "name" gives null, for example.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage message, Store store, Terminal terminal, StringTokenizer tokenizer) throws Exception {
        UIResponseEventMessage response = null;
        if(tokenizer.hasMoreElements()) {
            String id = tokenizer.nextToken();
            switch(id){
                case "shortcut":
                    // "shortcut" must be the last token, so "shortcut/x" falls through and returns
                    // null.
                    if(!tokenizer.hasMoreElements() && message.isGet()) {
                        response = getShortcuts(message, store, terminal);
                    }
                    break;
                case "name":
                    if(tokenizer.hasMoreElements() && message.isGet()) {
                        String itemName = tokenizer.nextToken();
                        response = getItemsByName(message, store, itemName);
                    }
                    break;
                case "barCode":
                    if(tokenizer.hasMoreElements() && message.isGet()) {
                        String barCode = tokenizer.nextToken();
                        response = getItemsByBarCode(message, store, barCode);
                    }
                    break;
                default:
                    // The id is not parsed here, so a non-numeric id throws NumberFormatException
                    // inside getItem or itemPrice.
                    if(tokenizer.hasMoreElements()) {
                        // <item-id>/price/<value> or <item-id>/force
                        String operation = tokenizer.nextToken();
                        // "price" needs a GET and a value token, while "force" accepts any method;
                        // any other operation leaves the response null.
                        if(operation.equals("price")) { 
                            if(tokenizer.hasMoreTokens() && message.isGet()) {
                                String price = tokenizer.nextToken();
                                response = itemPrice(message, store, id, price);
                            }
                        } else if(operation.equals("force")) {
                            // force makes getItem ignore whether the menu is disabled or invalid,
                            // but the menu must still exist.
                            response = getItem(message, store, id, true);
                        }
                    } else {
                        if(message.isGet()) {
                            response = getItem(message, store, id, false);
                        }
                    }
            }
        } else {
            if(message.isGet()) {
                response = getItems(message, store);
            }
        }

        return response;
    }

    /**
     * Looks the item up locally first, so an unknown id returns ITEM_MENU_INVALID without any
     * server call. If the fetch status is not a success, the result falls through to
     * SERVER_COMM_ERROR. On success, the server's JSON is mapped into a new Item for the response,
     * while the new price is set on the local item.
     */
    private static UIResponseEventMessage itemPrice(UIRequestEventMessage message, Store store, String itemId, String price) throws Exception {
        UIResponseEventMessage response = null;
        Item item = store.getItem(Long.parseLong(itemId));
        if(item == null) {
            return Application.generateResponseMessage(message, Application.generateErrorStatus(Selnoto.getResourceBundle().getString("ITEM_MENU_INVALID")));
        }
        // Captured before the price is changed, so the alert can report the previous price.
        long oldPrice = item.getPrice();
        int connectTimeout = Configuration.getSocketConnectTimeout(), socketTimeout = Configuration.getSocketReadTimeout();
        RequestBuilder connectionRequest = Rest.get(RestClient.getServerUrl(store) + "/item/" + itemId + "/price/" + price)
                .timeout(connectTimeout).
                readTimeout(socketTimeout).
                basicAuth("" + store.getId(), SelnotoOne.getUdid()).
                jsonContent();
        FetchResult fetchResult = FetchResult.fetchAsString(connectionRequest, connectTimeout, socketTimeout);
        if(fetchResult.getStatus().isSuccess()) {
            try {                
                MappingFactoryAdapter adapter = new MappingFactoryAdapter(store, store, store);                
                Map<String, Object> outMap = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(fetchResult.getResponseData()));
                // The price string is parsed only after the server accepted it, so a non-numeric
                // value reaches the server first. The NumberFormatException then lands in the
                // catch below and is returned as a Status carrying its message.
                item.setPrice(Long.parseLong(price));
                
                // The cast requires a MainItem; any other item type throws ClassCastException,
                // which is reported through the catch below.
                AlertManager.sendMainItemPriceChange(store, (MainItem) item, Manager.getUser(), oldPrice);
                Manager.fireActivity(new ActivityEvent(ActivityEvent.MENU_PRICE_CHANGE, item, Manager.getUser()));
                response = Application.generateResponseMessage(message, 
                        new com.selnoto.touchscreen.ui.Item(store, 
                          adapter.create(Item.class, outMap), false)
                );
                
            } catch(Exception err) {
                response = Application.generateResponseMessage(message, new Status(true, 0, err.getMessage()));
            }
        } else {
            response = null;
        }
        
        // A null response here means the fetch failed, because every path inside the success
        // branch assigns one.
        return response != null ? response : Application.generateResponseMessage(message, Application.generateErrorStatus(Selnoto.getResourceBundle().getString("SERVER_COMM_ERROR")));
    }
    
    /**
     * Lists every touchscreen MainItem as a SearchItem and skips all other item types. When
     * MENU_ORDER_TYPES is "true", an item is kept only if its menu exists, is enabled and valid,
     * and either no order is open or the menu supports the open order's type. A missing param
     * parses as false, so all main items are listed without filtering.
     */
    private static UIResponseEventMessage getItems(UIRequestEventMessage message, Store store) throws Exception {
        ArrayList<Mappable> items = new ArrayList<>();        
        boolean menuOrderTypes = Boolean.parseBoolean(store.getParam("MENU_ORDER_TYPES"));
        for (Enumeration enumeration = store.getItems(); enumeration.hasMoreElements();) {
            Item item = (Item) enumeration.nextElement();
            if(item instanceof com.selnoto.touchscreen.MainItem) {
                if(menuOrderTypes) {
                    Menu menu = (Menu) store.getMenu(item);
                    if(menu != null && !menu.isDisabled() && menu.isValid() && 
                            (Manager.getOrderManager().getOrder() == null || menu.isOrderTypeSupported(store, Manager.getOrderManager().getOrder().getType())
                    )) {     
                        SearchItem searchItem = new SearchItem(store, (com.selnoto.touchscreen.MainItem)item);
                        items.add(searchItem);
                    }
                } else {
                    SearchItem searchItem = new SearchItem(store, (com.selnoto.touchscreen.MainItem)item);
                    items.add(searchItem);
                }
            }
        }
        return Application.generateResponseMessage(message, items);
    }

    /**
     * The configured formatter extracts a product id from the scanned code, and each enabled
     * recipe of that product is matched against the recipe of every item. The store is therefore
     * scanned once per recipe: with 2 recipes and 50 items the inner loop runs 100 times. Results
     * follow recipe order first, then store item order.
     */
    private static UIResponseEventMessage getItemsByBarCode(UIRequestEventMessage message, Store store, String barCode) throws Exception {
        ArrayList<Mappable> items = new ArrayList<>();        
        BarCodeFormatter barCodeFormatter = Configuration.getBarCodeFormatter(barCode);
        boolean menuOrderTypes = Boolean.parseBoolean(store.getParam("MENU_ORDER_TYPES"));
        boolean searchDisabledMenuItems = Boolean.parseBoolean(store.getParam("BAR_CODE_READER_SEARCH_DISABLED_MENUS"));
        ArrayList<Recipe> recipes = getRecipes(store, barCodeFormatter.getProductId());
        for (Recipe recipe : recipes) {
            for (Enumeration enumeration = store.getItems(); enumeration.hasMoreElements();) {
                Item item = (Item) enumeration.nextElement();
                if(item instanceof MainItem && item.getRecipe() != null) {
                    if(item.getRecipe().equals(recipe)) {
                        if(menuOrderTypes) {
                            Menu menu = (Menu) store.getMenu(item);
                            // BAR_CODE_READER_SEARCH_DISABLED_MENUS lets items from disabled menus
                            // through, but the menu must still be valid and support the order
                            // type.
                            if(menu != null && (!menu.isDisabled() || searchDisabledMenuItems) && menu.isValid() && 
                                    (Manager.getOrderManager().getOrder() == null || menu.isOrderTypeSupported(store, Manager.getOrderManager().getOrder().getType())
                            )) {     
                                // The scanned code is passed into the SearchItem, unlike the name
                                // and list searches.
                                SearchItem searchItem = new SearchItem(store, (com.selnoto.touchscreen.MainItem)item, barCode);
                                items.add(searchItem);
                            }
                        } else {
                            SearchItem searchItem = new SearchItem(store, (com.selnoto.touchscreen.MainItem)item, barCode);
                            items.add(searchItem);
                        }
                    }
                }
            }
        }
        return Application.generateResponseMessage(message, items);
    }


    /**
     * Matches by case-insensitive substring, so "cola" finds "Diet Cola". Main items without a
     * recipe are skipped even when the name matches, and the same menu and order-type filter as
     * getItems applies when MENU_ORDER_TYPES is true.
     */
    private static UIResponseEventMessage getItemsByName(UIRequestEventMessage message, Store store, String name) throws Exception {
        ArrayList<Mappable> items = new ArrayList<>();        
        boolean menuOrderTypes = Boolean.parseBoolean(store.getParam("MENU_ORDER_TYPES"));
        for (Enumeration enumeration = store.getItems(); enumeration.hasMoreElements();) {
            Item item = (Item) enumeration.nextElement();
            if(item instanceof MainItem && item.getRecipe() != null) {
                if(item.getName().toLowerCase().contains(name.toLowerCase())) {
                    if(menuOrderTypes) {
                        Menu menu = (Menu) store.getMenu(item);
                        if(menu != null && !menu.isDisabled() && menu.isValid() && 
                                (Manager.getOrderManager().getOrder() == null || menu.isOrderTypeSupported(store, Manager.getOrderManager().getOrder().getType()))) {     
                            SearchItem searchItem = new SearchItem(store, (com.selnoto.touchscreen.MainItem)item);
                            items.add(searchItem);
                        }
                    } else {
                        SearchItem searchItem = new SearchItem(store, (com.selnoto.touchscreen.MainItem)item);
                        items.add(searchItem);
                    }
                }
            }
        }
        return Application.generateResponseMessage(message, items);
    }

    /**
     * When MENU_SHORTCUTS_AUTO_SORT is set, shortcuts go into a TreeSet using Item's natural
     * order. "ascending", in any case, sorts upward and any other value sorts in reverse. A
     * TreeSet keeps only one of any items that compare equal. When the param is unset, the store's
     * shortcut order is kept as is.
     */
    private static UIResponseEventMessage getShortcuts(UIRequestEventMessage message, Store store, Terminal terminal) throws Exception {
        ArrayList<Mappable> shortcuts = new ArrayList<>();        
        String sortOrder = store.getParam("MENU_SHORTCUTS_AUTO_SORT");
        Collection<Item> items;
        if(sortOrder != null) {
            if(sortOrder.equalsIgnoreCase("ascending")) {
                items = new TreeSet<>();    
            } else {
                items = new TreeSet<>(Collections.reverseOrder());    
            }
            items.addAll(store.getItemShortcuts());            
        } else {
            items = new ArrayList<>(store.getItemShortcuts());
        }
        for (Item item : items) {
            Menu menu = (Menu) store.getMenu(item);
            // The area test passes when the terminal has no area, the menu lists no areas, or the
            // menu contains the terminal's area. The item itself must also be enabled, unlike in
            // the search handlers.
            if(!item.isDisabled() && menu != null && !menu.isDisabled() && menu.isValid() && 
                    (terminal.getArea() == null || menu.getAreaCount() == 0 || menu.contains(terminal.getArea())) &&
                    (Manager.getOrderManager().getOrder() == null || menu.isOrderTypeSupported(store, Manager.getOrderManager().getOrder().getType()))) {
                
                // a combo is only offered when none of its main items sits on an invalid menu
                boolean valid = true;
                if(item instanceof ComboItem) {
                    ComboItem comboItem = (ComboItem) item;
                    // A main item whose menu is null does not block the combo; only a menu that
                    // exists and is invalid does.
                    for(Enumeration enumeration = comboItem.getMainItems(); enumeration.hasMoreElements();) {
                        com.selnoto.touchscreen.MainItem mainItem = (com.selnoto.touchscreen.MainItem) enumeration.nextElement();
                        Menu comboMenu = (Menu) store.getMenu(mainItem);
                        if(comboMenu != null && !comboMenu.isValid()) {
                            valid = false;
                            break;
                        }
                    }
                }
                if(valid) {
                    com.selnoto.touchscreen.ui.Item shortcut = new com.selnoto.touchscreen.ui.Item(store, item, false);
                    // menu is non-null here because the filter above required it.
                    shortcut.setMenu(menu.getId());
                    shortcuts.add(shortcut);
                }
            }
        }
        return Application.generateResponseMessage(message, shortcuts);
    }

    
    /**
     * Keeps only the enabled recipes, in the order of the store's collection for that product id,
     * cast to the touchscreen Recipe type.
     */
    private static ArrayList<Recipe> getRecipes(Store store, String productId) {
        Enumeration<com.selnoto.Recipe> elements = store.getRecipes(productId).elements();
        ArrayList<Recipe> enabledRecipes = new ArrayList<>();        
        while(elements.hasMoreElements()) {
            Recipe recipe = (Recipe) elements.nextElement();
            if(!recipe.isDisabled()) {
                enabledRecipes.add(recipe);
            }
        }
        return enabledRecipes;
    }

    /**
     * Returns the item when its menu exists and two checks pass: the menu is enabled, force is
     * set, or BAR_CODE_READER_SEARCH_DISABLED_MENUS is true; and the menu is valid or force is
     * set. For example, a disabled but valid menu with the param false gives ITEM_MENU_INVALID
     * when force is false, and the item when force is true. An unknown id or a missing menu always
     * gives the error.
     */
    private static UIResponseEventMessage getItem(UIRequestEventMessage message, Store store, String id, boolean force) {
        Item item = store.getItem(Long.parseLong(id));
        UIResponseEventMessage response = null;
        if(item != null) {
            com.selnoto.Menu menu = store.getMenu(item);
            if(menu != null && (force || !menu.isDisabled() || Boolean.parseBoolean(store.getParam("BAR_CODE_READER_SEARCH_DISABLED_MENUS"))) && (force || menu.isValid())) {
                response = Application.generateResponseMessage(message, new com.selnoto.touchscreen.ui.Item(store, item));
            }
        }
        return response != null ? response : Application.generateResponseMessage(message, Application.generateErrorStatus(Selnoto.getResourceBundle().getString("ITEM_MENU_INVALID")));
    }

    
}
