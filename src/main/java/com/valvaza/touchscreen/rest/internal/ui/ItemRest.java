/*
 * Routes item requests, whose path arrives already split into tokens, to handlers that read the
 * store's items, menus and recipes and wrap the results in UI response messages. handleRequest
 * takes the next token to choose among a name search, the shortcut list, a barcode lookup, one
 * item by numeric id (plain, forced, or with a price change), or the full list when no token is
 * left. The list and search handlers share one filter: when the store parameter MENU_ORDER_TYPES
 * is true, an item is kept only if its menu exists, is enabled and valid, and either no order is
 * open or the menu supports the open order's type. A price change is first sent to the server over
 * REST, and the local item changes only after that fetch succeeds.
 */
package com.valvaza.touchscreen.rest.internal.ui;

import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.torberix.db.Mappable;
import com.torberix.device.BarCodeFormatter;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.selnoto.one.SelnotoOne;
import com.valvaza.Item;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.ComboItem;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.FetchResult;
import com.valvaza.touchscreen.MainItem;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.Menu;
import com.valvaza.touchscreen.ObjectMapperProvider;
import com.valvaza.touchscreen.Recipe;
import com.valvaza.touchscreen.RestClient;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.alert.AlertManager;
import com.valvaza.touchscreen.ui.SearchItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;


/**
 * All members are static and hold no state between calls; every request reads the store and the
 * order manager anew.
 */
public class ItemRest {

    /**
     * Returns null when the tokens or the method fit no branch. For example, tokens "123",
     * "price", "500" with a GET go to itemPrice for item 123 with price 500, while "123", "foo"
     * returns null.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage request, Store store, Terminal terminal, StringTokenizer tokens) throws Exception { 
        UIResponseEventMessage response = null;
        if (tokens.hasMoreElements()) {
            String sToken = tokens.nextToken();
            switch (sToken) {
                case "name":
                    if (tokens.hasMoreElements() && request.isGet()) {
                        response = getItemsByName(request, store, tokens.nextToken());
                    }
                    break;
                case "shortcut": 
                    // The shortcut list answers only when "shortcut" is the last token.
                    if (!tokens.hasMoreElements() && request.isGet()) {
                        response = getShortcuts(request, store, terminal);
                    }
                    break;
                case "barCode":
                    if (tokens.hasMoreElements() && request.isGet()) {
                        response = getItemsByBarCode(request, store, tokens.nextToken());
                    }
                    break;
                // Any other first token is taken as an item id; the handlers parse it with
                // Long.parseLong, so a non-numeric token throws NumberFormatException to the
                // caller.
                default:
                    if (tokens.hasMoreElements()) {
                        String tToken = tokens.nextToken();
                        if (tToken.equals("price")) {
                            if (tokens.hasMoreTokens() && request.isGet()) {
                                response = itemPrice(request, store, sToken, tokens.nextToken());
                            }
                        } else if (tToken.equals("force")) {
                            response = getItem(request, store, sToken, true);
                        }
                    } else if (request.isGet()) {
                        response = getItem(request, store, sToken, false);
                    }
                    break;
            }
        } else if (request.isGet()) {
            response = getItems(request, store);
        }
        return response;
    }
       
    /**
     * sToken is the item id and tToken the new price, both parsed as longs. A missing item gets
     * ITEM_MENU_INVALID without contacting the server.
     */
    private static UIResponseEventMessage itemPrice(UIRequestEventMessage request, Store store, String sToken, String tToken) throws Exception {
        boolean error = false;
        Item item = store.getItem(Long.parseLong(sToken));
        UIResponseEventMessage response;
        if (item == null) {
            return Application.generateResponseMessage(request, Application.generateErrorStatus(ResourceBundle.getInstance().getString("ITEM_MENU_INVALID")));
        }
        // Read before setPrice so the alert can report the previous price.
        long oldPrice = item.getPrice();
        int connTimeoutInMillis = Configuration.getSocketConnectTimeout();
        int timeoutInMillis = Configuration.getSocketReadTimeout();
        // Sends a GET to /item/{id}/price/{price} on the store's server URL, with the store id as
        // the basic-auth user and the device UDID as the password. The same connect and read
        // timeouts are passed to the request and to fetchAsString.
        FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/item/" + sToken + "/price/" + tToken)
                .timeout(connTimeoutInMillis)
                .readTimeout(timeoutInMillis)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                .jsonContent(), connTimeoutInMillis,  timeoutInMillis);
        if (result.getStatus().isSuccess()) {
            try {
                MappingFactoryAdapter factory = new MappingFactoryAdapter(store, store, store);
                // The server's JSON reply is parsed into a map and used only to build the returned
                // item; the local price comes from tToken, not from the reply.
                Map<String,Object> map = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                item.setPrice(Long.parseLong(tToken));
                // The cast assumes the item is a MainItem; otherwise the ClassCastException is
                // caught below.
                AlertManager.sendMainItemPriceChange(store, (MainItem) item, Manager.getUser(), oldPrice);
                Manager.fireActivity(new ActivityEvent(40, item, Manager.getUser()));
                response = Application.generateResponseMessage(request, new com.valvaza.touchscreen.ui.Item(store, factory.create(Item.class, map), false));
            } catch (Exception e) {
                // Any exception from parsing, the alert, the event or building the result is
                // answered with a Status carrying the exception message.
                response = Application.generateResponseMessage(request, new Status(true, 0, e.getMessage()));
            }
        } else {
            // A failed fetch leaves the local price unchanged and is answered with
            // SERVER_COMM_ERROR below.
            error = true;
            response = null;
        }
        if (error) {
            response = Application.generateResponseMessage(request, Application.generateErrorStatus(ResourceBundle.getInstance().getString("SERVER_COMM_ERROR")));
        }
        return response;
    }    
    
    /**
     * Lists every MainItem in the store as a SearchItem. Other item kinds are always skipped.
     */
    private static UIResponseEventMessage getItems(UIRequestEventMessage request, Store store) throws Exception {
        ArrayList<Mappable> itens = new ArrayList();
        // Boolean.parseBoolean yields false for a missing parameter or any text other than "true"
        // in any case, so the filter is off unless set.
        boolean isOrderTypesMenuEnabled = Boolean.parseBoolean(store.getParam("MENU_ORDER_TYPES"));
        if (isOrderTypesMenuEnabled) {
            for (Enumeration i = store.getItems(); i.hasMoreElements();) {
                Item item = (Item) i.nextElement();
                if (item instanceof MainItem) {
                    Menu menu = (Menu)store.getMenu(item);
                    if (menu != null && !menu.isDisabled()) {
                        if (menu.isValid()) {
                            // When no order is open there is no order type to check, so the menu
                            // check stops at validity.
                            if (Manager.getOrderManager().getOrder() == null || menu.isOrderTypeSupported(store, Manager.getOrderManager().getOrder().getType())) {
                                itens.add(new com.valvaza.touchscreen.ui.SearchItem(store, (MainItem)item));
                            }
                        }
                    }
                }
            }
        } else {
            // With the filter off, items are listed even if they have no menu or their menu is
            // disabled.
            for (Enumeration i = store.getItems(); i.hasMoreElements();) {
                Item item = (Item) i.nextElement();
                if (item instanceof MainItem) {
                    itens.add(new com.valvaza.touchscreen.ui.SearchItem(store, (MainItem)item));
                }
            }             
        } 
        return Application.generateResponseMessage(request, itens);
    }
    
    /**
     * The formatter picked for the scanned code yields a product id, and the enabled recipes for
     * that id are matched against each MainItem's recipe by equals. Every recipe scans all store
     * items, so the work grows with recipes times items.
     */
    private static UIResponseEventMessage getItemsByBarCode(UIRequestEventMessage request, Store store, String barCode) throws Exception {
        ArrayList<Mappable> itens = new ArrayList();
        BarCodeFormatter barCodeFormatter = Configuration.getBarCodeFormatter(barCode);
        boolean isOrderTypesMenuEnabled = Boolean.parseBoolean(store.getParam("MENU_ORDER_TYPES"));
        // When true, items on disabled menus can be found by barcode, but the menu must still
        // exist and be valid.
        boolean isAnyMenuSearchEnabled = Boolean.parseBoolean(store.getParam("BAR_CODE_READER_SEARCH_DISABLED_MENUS"));
        ArrayList<Recipe> recipies = getRecipes(store, barCodeFormatter.getProductId());
        if (isOrderTypesMenuEnabled) {
            for (Recipe r : recipies){
                for (Enumeration i = store.getItems(); i.hasMoreElements();) {
                    Item item = (Item) i.nextElement();
                    if (item instanceof com.valvaza.MainItem) {
                        if (item.getRecipe() != null) {
                            if (item.getRecipe().equals(r)) { // found by barcode.
                                Menu menu = (Menu)store.getMenu(item);// Just to check if is enabled
                                if (menu != null && (!menu.isDisabled() || isAnyMenuSearchEnabled)) {
                                    if (menu.isValid()) {
                                        if (Manager.getOrderManager().getOrder() == null || menu.isOrderTypeSupported(store, Manager.getOrderManager().getOrder().getType())) {
                                            // The scanned code is passed on to the SearchItem,
                                            // unlike the name search.
                                            itens.add(new com.valvaza.touchscreen.ui.SearchItem(store, (MainItem)item, barCode));
                                        }
                                    }
                                } 
                            }
                        }
                    }
                }
            }
        } else {
            // With the order-type filter off, no menu checks are made at all.
            for (Recipe r : recipies){
                for (Enumeration i = store.getItems(); i.hasMoreElements();) {
                    Item item = (Item) i.nextElement();
                    if (item instanceof com.valvaza.MainItem) {
                        if (item.getRecipe() != null) {
                            if (item.getRecipe().equals(r)) { // found by barcode.
                                itens.add(new com.valvaza.touchscreen.ui.SearchItem(store, (MainItem)item, barCode));
                            }
                        }
                    }
                }             
            }  
        } 
        return Application.generateResponseMessage(request, itens);
    }

    /**
     * Matches by case-insensitive substring on the item name, and only MainItems that have a
     * recipe. For example, "bur" matches "Cheeseburger"; an empty name matches every such item,
     * since every string contains the empty string.
     */
    private static UIResponseEventMessage getItemsByName(UIRequestEventMessage request, Store store, String name) throws Exception {
        ArrayList<Mappable> itens = new ArrayList();
        boolean isOrderTypesMenuEnabled = Boolean.parseBoolean(store.getParam("MENU_ORDER_TYPES"));
        if (isOrderTypesMenuEnabled) {
            for (Enumeration i = store.getItems(); i.hasMoreElements();) {
                Item item = (Item) i.nextElement();
                if (item instanceof com.valvaza.MainItem) {
                    if (item.getRecipe() != null) {
                        if (item.getName().toLowerCase().contains(name.toLowerCase())) {
                            Menu menu = (Menu)store.getMenu(item);// Just to check if is enabled
                            if (menu != null && !menu.isDisabled()) {
                                if (menu.isValid()) {
                                    if ((Manager.getOrderManager().getOrder() == null || menu.isOrderTypeSupported(store, Manager.getOrderManager().getOrder().getType()))) {
                                        itens.add(new com.valvaza.touchscreen.ui.SearchItem(store, (MainItem)item));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            for (Enumeration i = store.getItems(); i.hasMoreElements();) {
                Item item = (Item) i.nextElement();
                if (item instanceof com.valvaza.MainItem) {
                    if (item.getRecipe() != null) {
                        if (item.getName().toLowerCase().contains(name.toLowerCase())) {
                            itens.add(new com.valvaza.touchscreen.ui.SearchItem(store, (MainItem)item));
                        }
                    }
                }
            }            
        } 
        return Application.generateResponseMessage(request, itens);
    }

    /**
     * Builds shortcut items for the UI, each tagged with its menu id, and filters them more
     * strictly than the searches: the order-type check applies whatever MENU_ORDER_TYPES says.
     */
    private static UIResponseEventMessage getShortcuts(UIRequestEventMessage request, Store store, Terminal terminal) throws Exception {
        ArrayList<Mappable> itens = new ArrayList();
        Collection<Item> shortCuts;
        String sortAscDesc = store.getParam("MENU_SHORTCUTS_AUTO_SORT");
        // "ascending" in any case sorts in the items' natural order, any other non-null value
        // sorts in reverse, and no value keeps the store's own order. A TreeSet needs Item to be
        // comparable and keeps only one of any items that compare as equal.
        if (sortAscDesc != null) {
             if (sortAscDesc.equalsIgnoreCase("ascending")) {
                shortCuts = new TreeSet<Item>();
            } else {
                shortCuts = new TreeSet<Item>(Collections.reverseOrder());
            }
            shortCuts.addAll(store.getItemShortcuts());
        } else {
            shortCuts = new ArrayList<Item>(store.getItemShortcuts());
        }
        for (Item item : shortCuts) {
            Menu menu = (Menu)store.getMenu(item);
            // The item and its menu must be enabled and the menu valid. The terminal's area passes
            // if the terminal has none, the menu lists no areas, or the menu contains it; then the
            // open order's type, if any, must be supported.
            if (!item.isDisabled() && menu != null && !menu.isDisabled() && menu.isValid() &&
                (terminal.getArea() == null || menu.getAreaCount() == 0 || menu.contains(terminal.getArea())) &&
                (Manager.getOrderManager().getOrder() == null || menu.isOrderTypeSupported(store, Manager.getOrderManager().getOrder().getType()))) {
                boolean enabled = true;
                // A combo is dropped if any of its main items has a menu that is not valid; main
                // items with no menu do not block it.
                if (item instanceof ComboItem) {
                    for (Enumeration f = ((ComboItem) item).getMainItems(); f.hasMoreElements(); ) {
                        Menu menuF = (Menu)store.getMenu((MainItem) f.nextElement());
                        if (menuF != null) {
                            if (!menuF.isValid()) {
                                enabled = false;
                                break;
                            }
                        }
                    }
                } 
                if (enabled) {
                    com.valvaza.touchscreen.ui.Item it = new com.valvaza.touchscreen.ui.Item(store, item, false);
                    // The menu id is set on each item that is kept; menu is non-null here because
                    // of the check above.
                    it.setMenu(menu.getId());
                    itens.add(it);
                } 
            }
        }
        return Application.generateResponseMessage(request, itens);
    }

    /**
     * Keeps only the enabled recipes returned for the product id, in the order the store gives
     * them.
     */
    private static ArrayList<Recipe> getRecipes(Store store, String id) {
        ArrayList<Recipe> recipes = new ArrayList();
        Enumeration i = store.getRecipes(id).elements();
        while (i.hasMoreElements()) {
            Recipe recipe = (Recipe) i.nextElement();
            if (!recipe.isDisabled()) {
                recipes.add(recipe);
            }
        }
        return recipes;
    }

    /**
     * Answers one item by id. The item's menu must exist; force skips both the validity and the
     * disabled checks, and BAR_CODE_READER_SEARCH_DISABLED_MENUS set to true skips only the
     * disabled check.
     */
    private static UIResponseEventMessage getItem(UIRequestEventMessage request, Store store, String sToken, boolean force) {
        Item item = store.getItem(Long.parseLong(sToken));
        UIResponseEventMessage response = null;
        if (item != null) {
            com.valvaza.Menu menu = store.getMenu(item);
            if (menu != null && (menu.isValid() || force) &&
               (!menu.isDisabled() || Boolean.parseBoolean(store.getParam("BAR_CODE_READER_SEARCH_DISABLED_MENUS")) || force)) { // Produto + menu habilitado -> OK!
                response = Application.generateResponseMessage(request, new com.valvaza.touchscreen.ui.Item(store, item));
            }
        }
        // A missing item, a missing menu or a failed check all give the same ITEM_MENU_INVALID
        // error.
        if (response == null) {
            response = Application.generateResponseMessage(request, Application.generateErrorStatus(ResourceBundle.getInstance().getString("ITEM_MENU_INVALID")));
        }
        return response;
    }

}
