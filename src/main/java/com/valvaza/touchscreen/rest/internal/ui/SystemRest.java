/*
 * Answers system-level UI requests: locking and unlocking the terminal, reading and writing the
 * shared profile, loading data, the resource bundle, keyed storage and text summaries of store
 * objects. handleRequest takes the next token as the action and picks a helper based on the tokens
 * that remain and on whether the request is a GET or a PUT. Each helper builds its reply with
 * Application.generateResponseMessage. State is shared through singletons (Profile, ValvaZa, the
 * remote lock manager reached through Manager, and Storage), so a change made by one request is
 * seen by later ones. When the path or method fits no branch, the result is null.
 */
package com.valvaza.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.torberix.db.MappableBoolean;
import com.torberix.db.MappableList;
import com.torberix.db.MappableMap;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.Formatter;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.selnoto.one.SelnotoOne;
import com.valvaza.Item;
import com.valvaza.Reports;
import com.valvaza.Tax;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.FetchResult;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.MappingFactoryAdapter;
import com.valvaza.touchscreen.ObjectMapper;
import com.valvaza.touchscreen.ObjectMapperProvider;
import com.valvaza.touchscreen.Profile;
import com.valvaza.touchscreen.RestClient;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.SideItem;
import com.valvaza.touchscreen.Storage;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class SystemRest {

    /**
     * Reads from the tokenizer's current position, and its first token is the action. Most actions
     * accept only a GET with no further tokens, so "lock/x" or a PUT to "lock" leaves the response
     * null and returns it as null.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage req, Store store, Terminal terminal, StringTokenizer tokenizer) throws Exception {
        UIResponseEventMessage response = null;
        
        if (tokenizer.hasMoreElements()) {
            String action = tokenizer.nextToken();
            switch (action) {
                case "lock":
                    // The second argument marks the lock as set by the user.
                    if (!tokenizer.hasMoreTokens() && req.isGet()) {
                        response = lock(req, true);
                    }
                    break;
                case "unlock":
                    if (!tokenizer.hasMoreTokens() && req.isGet()) {
                        response = unlock(req);
                    }
                    break;
                case "profile":
                    if (tokenizer.hasMoreElements()) {
                        // The token after "profile" is consumed even when it is not "current", and
                        // in that case no response is built. If there is no current profile, the
                        // reply is an empty map and only a log line records it.
                        if (tokenizer.nextToken().equals("current") && !tokenizer.hasMoreTokens() && req.isGet()) {
                            Map<String, Object> m = new HashMap<String, Object>();

                            String profile = Profile.getInstance().getCurrentProfile();
                            if (profile != null) {
                                m.put("profile", profile);
                            } else {
                                Log.p("No profile");
                            }

                            response = Application.generateResponseMessage(req, new MappableMap(m));
                        }
                    } else {
                        if (!tokenizer.hasMoreTokens() && req.isGet()) {
                            // Loads first so the returned Profile singleton reflects freshly
                            // loaded data.
                            load();
                            response = Application.generateResponseMessage(req, Profile.getInstance());
                        } else if (!tokenizer.hasMoreTokens() && req.isPut()) {
                            response = writeProfile(req);
                        }
                    }
                    break;
                case "load":
                    if (!tokenizer.hasMoreTokens() && req.isGet()) {
                        // load() logs its own exceptions, so this reply succeeds even when loading
                        // failed.
                        load();
                        response = Application.generateResponseMessage(req);
                    }
                    break;
                case "isLocked":
                    if (!tokenizer.hasMoreTokens() && req.isGet()) {
                        response = Application.generateResponseMessage(req, new MappableBoolean(Manager.getRemoteLockEventManager().isSystemLocked()));
                    }
                    break;
                case "isLoaded":
                    if (!tokenizer.hasMoreTokens() && req.isGet()) {
                        response = isLoaded(req, store);
                    }
                    break;
                case "resourceBundle":
                    if (!tokenizer.hasMoreTokens() && req.isGet()) {
                        response = Application.generateResponseMessage(req, ResourceBundle.getInstance());
                    }
                    break;
                case "storage":
                    // Requires a key token. Tokens after the key are never checked, so
                    // "storage/k/extra" behaves like "storage/k".
                    if (tokenizer.hasMoreTokens()) {
                        if (req.isGet()) {
                            response = getStorageObject(req, tokenizer.nextToken());
                        } else if (req.isPut()) {
                            response = writeStorageObject(req, tokenizer.nextToken());
                        }
                    }
                    break;
                default:
                    // Any other action is treated as a class name, and the next token as the
                    // object id. For example, "com.valvaza.Item" followed by "17" asks for item
                    // 17. Later tokens are ignored.
                    if (tokenizer.hasMoreTokens() && req.isGet()) {
                        String clazz = action;
                        String id = tokenizer.nextToken();
                        response = getObjectInfo(req, store, terminal, clazz, id);
                    }
                    break;
            }
        }

        return response;
    }

    /**
     * The store parameter is not read. When loading has not finished, the reply carries a Status
     * with a message instead of an empty response.
     */
    private static UIResponseEventMessage isLoaded(UIRequestEventMessage req, Store store) throws Exception {
        UIResponseEventMessage response = null;
        if (ValvaZa.isLoaded()) {
            response = Application.generateResponseMessage(req);
        } else {
            final Status status = new Status(true, 0, "Selnoto is not loaded yet.");
            response = Application.generateResponseMessage(req, status);
        }
        return response;
    }

    /**
     * Errors are logged and never rethrown to the caller. After a load, a null network name on the
     * terminal is replaced with an empty string.
     */
    private static void load() {
        try {
            ValvaZa.getInstance().load();
            if (Manager.getTerminal().getNetworkName() == null || Manager.getTerminal().getNetworkName().isEmpty()) {
                Manager.getTerminal().setNetworkName("");
            }
        } catch (Exception ex) {
            Log.e(ex);
        }
    }

    /**
     * lockSystem fills in the fresh Status, which is then returned to the client as the outcome of
     * the lock.
     */
    private static UIResponseEventMessage lock(UIRequestEventMessage req, boolean setLockByUser) {
        Status status = new Status();
        Manager.getRemoteLockEventManager().lockSystem(true, setLockByUser, status);
        return Application.generateResponseMessage(req, status);
    }

    private static UIResponseEventMessage unlock(UIRequestEventMessage req) {
        Manager.getRemoteLockEventManager().unLockSystem();
        return Application.generateResponseMessage(req);
    }

    /**
     * Accepts only a MappableMap payload; anything else, including null, gets an "Invalid
     * request." error status. The payload is copied into the shared Profile, and the profile is
     * then either saved directly or, when it holds ASSOCIATION_CODE, first registered with the
     * server.
     */
    public static UIResponseEventMessage writeProfile(UIRequestEventMessage req) throws Exception {
        UIResponseEventMessage response = null;
        if (req.getMappable() != null && req.getMappable() instanceof MappableMap) {
            MappingFactoryAdapter adapter = new MappingFactoryAdapter(null, null, null);
            Profile profile = Profile.getInstance();
            // Serialises the request's mappable through the adapter and reads the result into the
            // Profile singleton. The in-memory profile therefore changes before any network call,
            // whether or not the association later succeeds.
            profile.read(adapter, req.getMappable().write(adapter, false));
            if (profile.get("ASSOCIATION_CODE") != null) {
                // The association body is a JSON object with the device udid and the association
                // code. The same code also serves as the basic-auth password, with STORE_ID as the
                // user name.
                Map<String, String> data = new HashMap<String, String>();
                data.put("udid", SelnotoOne.getUdid());
                data.put("code", profile.get("ASSOCIATION_CODE"));
                ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                // Both timeouts come from configuration and are passed twice: to the Rest builder
                // and to fetchAsString.
                int connectionTimeout = Configuration.getSocketConnectTimeout();
                int readTimeout = Configuration.getSocketReadTimeout();
                FetchResult fetchResult = FetchResult.fetchAsString(Rest
                        .post(RestClient.getServerUrl() + "/terminal/associate")
                        .timeout(connectionTimeout)
                        .readTimeout(readTimeout)
                        .body(mapper.writeValueAsString(data))
                        .basicAuth(profile.get("STORE_ID"), profile.get("ASSOCIATION_CODE"))
                        .jsonContent(), connectionTimeout, readTimeout);

                // On success the one-time code is removed and the "terminal" field of the JSON
                // reply becomes TERMINAL_ID before saving. The reply is then parsed as JSON.
                if (fetchResult.getStatus().isSuccess()) {
                    profile.remove("ASSOCIATION_CODE");
                    profile.put("TERMINAL_ID", adapter.getString(ObjectMapperProvider.getJSONParser()
                            .parseJSON(new StringReader(fetchResult.getResponseData())), "terminal"));
                    profile.save();
                    response = Application.generateResponseMessage(req, profile);
                } else {
                    // On failure the profile is not saved and the fetch status is returned, but
                    // the in-memory profile keeps the fields read above, including the association
                    // code.
                    response = Application.generateResponseMessage(req, fetchResult.getStatus());
                }
            } else {
                profile.save();
                response = Application.generateResponseMessage(req, profile);
            }

        } else {
            response = Application.generateResponseMessage(req, Application.generateErrorStatus("Invalid request."));
        }
        return response;
    }

    /**
     * Builds a list of text lines for one object. Items get a detailed block, the other known
     * classes get a single description line, and an unmatched class name gives an empty list. The
     * id must parse as a long, or Long.parseLong throws NumberFormatException.
     */
    private static UIResponseEventMessage getObjectInfo(UIRequestEventMessage req, Store store, Terminal terminal, String className, String id) throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        // Line widths come from store or terminal configuration, falling back to 42 and 56
        // characters. They are passed to every Reports.addLine call.
        int maxLineLength = com.valvaza.Configuration.getIntegerParam(terminal, store, "TS_RECEIPT_PRINTER_CHARS_PER_LINE", 42);
        int maxLineLengthDouble = com.valvaza.Configuration.getIntegerParam(terminal, store, "TS_RECEIPT_PRINTER_CHARS_PER_LINE_SMALL", 56);

        switch (className) {
            case "com.valvaza.Item":
                Item item = store.getItem(Long.parseLong(id));
                if (item != null) {
                    if (item.getDescription() != null) {
                        Vector<String> desc = new Vector<String>();
                        // The description is wrapped at a fixed 42 characters rather than at
                        // maxLineLength.
                        desc = (Vector<String>) Formatter.wrap(item.getDescription(), 42);
                        for (String row : desc) {
                            list.add(row);
                        }
                    }
                    if (item.isAvailable()) {
                        Integer l = item.getAvailable();
                        if (l != null) {
                            list.add("");
                            // The available count is divided by 100 and floored. For example, 250
                            // becomes 2.5 and then 2.
                            Integer qty = (int) (Math.floor(l / 100.0));
                            Reports.addLine(list, "Available: ", String.valueOf(qty), 0, maxLineLength, maxLineLengthDouble);
                        }
                    } else {
                        list.add("");
                        Reports.addLine(list, "Out of Stock ", "", 0, maxLineLength, maxLineLengthDouble);
                    }
                    boolean isSideItem = item instanceof SideItem;
                    // Side items show their addition price even when the regular price is prompted
                    // for.
                    if (isSideItem) {
                        Reports.addLine(list, "Price as a side: ", Formatter.formatAmount(item.getAdditionPrice()), 0, maxLineLength, maxLineLengthDouble);
                    }
                    // Price, tax and total lines appear only for items with a fixed price. Side
                    // items get an extra blank line and a "Price on its own" label.
                    if (!item.promptForPrice()) {
                        list.add("");
                        if (isSideItem) {
                            list.add("");
                            Reports.addLine(list, "Price on its own: ", Formatter.formatAmount(item.getPrice()), 0, maxLineLength, maxLineLengthDouble);
                        } else {
                            Reports.addLine(list, "Price: ", Formatter.formatAmount(item.getPrice()), 0, maxLineLength, maxLineLengthDouble);
                        }

                        Enumeration taxes = store.getTaxes();
                        long tax = 0;
                        long tmpTax = 0;

                        // Adds one line per store tax and sums the amounts. For example, a price
                        // of 1000 with taxes of 50 and 80 gives a total of 1130.
                        while (taxes.hasMoreElements()) {
                            Tax t = (Tax) taxes.nextElement();
                            tmpTax = item.getTax(t);
                            Reports.addLine(list, t.getName() + ": ", Formatter.formatAmount(tmpTax), 0, maxLineLength, maxLineLengthDouble);
                            tax += tmpTax;
                        }
                        // Places a total separator line between the tax lines and the total.
                        Reports.addTotalLine(list, maxLineLength, maxLineLengthDouble);
                        Reports.addLine(list, "Total: ", Formatter.formatAmount(tax + item.getPrice()), 0, maxLineLength, maxLineLengthDouble);

                    }
                }
                break;
            // Each short lookup calls getDescription on the object returned by the store. Class
            // names are matched exactly and by case, so "com.valvaza.touchscreen.Ingredient"
            // matches nothing, while "com.valvaza.touchscreen.ingredient" does.
            case "com.valvaza.Recipe":
                list.add(store.getRecipe(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.Ingredient":
                list.add(store.getIngredient(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.Preparation":
                list.add(store.getPreparation(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.PreparationGroup":
                list.add(store.getPreparationGroup(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.Section":
                list.add(store.getSection(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.Printer":
                list.add(store.getPrinter(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.KitchenDisplay":
                list.add(store.getKitchenDisplay(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.RecipeGroup":
                list.add(store.getRecipeGroup(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.Menu":
                list.add(store.getMenu(Long.parseLong(id)).getDescription());
                break;
            // The touchscreen-package names map to the same store lookups as the com.valvaza names
            // above.
            case "com.valvaza.touchscreen.Recipe":
                list.add(store.getRecipe(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.touchscreen.ingredient":
                list.add(store.getIngredient(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.touchscreen.preparation":
                list.add(store.getPreparation(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.touchscreen.preparationGroup":
                list.add(store.getPreparationGroup(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.touchscreen.Section":
                list.add(store.getSection(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.touchscreen.printer":
                list.add(store.getPrinter(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.touchscreen.KitchenDisplay":
                list.add(store.getKitchenDisplay(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.touchscreen.RecipeGroup":
                list.add(store.getRecipeGroup(Long.parseLong(id)).getDescription());
                break;
            case "com.valvaza.touchscreen.menu":
                list.add(store.getMenu(Long.parseLong(id)).getDescription());
                break;
        }
        // Whatever lines were gathered, even none, are wrapped in a MappableList for the reply.
        return Application.generateResponseMessage(req, new MappableList(list));
    }

    /**
     * Restores the value stored under the key as a MappableMap.
     */
    private static UIResponseEventMessage getStorageObject(UIRequestEventMessage req, String key) throws Exception {
        return Application.generateResponseMessage(req, Storage.restoreObject(MappableMap.class, key));
    }

    /**
     * The whole request message is handed to Storage.saveObject under the key. The reply carries
     * no data.
     */
    private static UIResponseEventMessage writeStorageObject(UIRequestEventMessage req, String key) throws Exception {
        Storage.saveObject(req, key);
        return Application.generateResponseMessage(req);
    }
}
