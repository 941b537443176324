/*
 * Routes one UI request to a system handler, choosing it by the first token of the tokenizer and
 * the request verb; any later tokens select a subresource, a storage key or an object id. The
 * handlers report load and lock state, lock or unlock the system, read and write the shared
 * Profile (associating the terminal with the server when an association code is supplied), return
 * the resource bundle, read and write stored maps and build text lines that describe store
 * objects. Each handler wraps its result with Application.generateResponseMessage. A request
 * matching no branch leaves the response null.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.Item;
import com.selnoto.Reports;
import com.selnoto.Tax;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableList;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Profile;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.SideItem;
import com.selnoto.touchscreen.Storage;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.util.Formatter;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class SystemRest {
    
    /**
     * Expects the tokenizer to be positioned at the system command. It returns null when no token
     * is left, when the verb does not match, or when a command has too many or too few tokens, so
     * callers must handle a null response.
     */
    public static UIResponseEventMessage handleRequest(final UIRequestEventMessage message, final Store store, final Terminal terminal, final StringTokenizer tok) throws Exception {
        
        UIResponseEventMessage response = null;
        if(tok.hasMoreElements()) {
            String command = tok.nextToken();
            switch(command) {
                case "isLoaded":
                    // Most commands must be the last token; a trailing token makes the request
                    // unmatched and the response stays null.
                    if(!tok.hasMoreTokens()) {
                        if(message.isGet()) {
                            response = isLoaded(message, store);
                        }
                    }
                    break;
                
                case "isLocked":
                    if(!tok.hasMoreTokens()) {
                        if(message.isGet()) {
                            response = Application.generateResponseMessage(message, new MappableBoolean(Manager.getRemoteLockEventManager().isSystemLocked()));
                        }
                    }
                    break;

                case "lock":
                    if(!tok.hasMoreTokens()) {
                        if(message.isGet()) {
                            // The boolean passed here becomes the kds argument of lockSystem, so
                            // this route always locks with that flag set.
                            response = lock(message, true);
                        }
                    }
                    break;

                case "unlock":
                    if(!tok.hasMoreTokens()) {
                        if(message.isGet()) {
                            response = unlock(message);
                        }
                    }
                    break;

                case "profile":
                    // "profile/current" answers with a map holding the current profile under the
                    // key "profile", or an empty map when there is none; any token other than
                    // "current" produces no response.
                    if(tok.hasMoreElements()) {
                        if(tok.nextToken().equals("current")) {
                            if(!tok.hasMoreTokens()) {
                                if(message.isGet()) {
                                    HashMap<String, String> profileMap = new HashMap<>();
                                    String profile = Profile.getInstance().getCurrentProfile();
                                    if(profile != null) {
                                        profileMap.put("profile", profile);
                                    } else {
                                        Log.p("No profile");
                                    }
                                    response = Application.generateResponseMessage(message, new MappableMap(profileMap));
                                }
                            }
                        }
                    } else {
                        if(!tok.hasMoreTokens()) {
                            if(message.isGet()) {
                                // The system is reloaded before the Profile is returned, so a GET
                                // reflects freshly loaded data; load failures are only logged, so
                                // the profile is still returned.
                                load();
                                response = Application.generateResponseMessage(message, Profile.getInstance());
                            } else if(message.isPut()) {
                                response = writeProfile(message);
                            }
                        }
                    }
                    break;

                case "resourceBundle":
                    if(!tok.hasMoreTokens()) {
                        if(message.isGet()) {
                            response = Application.generateResponseMessage(message, ResourceBundle.getInstance());
                        }
                    }
                    break;

                case "storage":
                    // The token after "storage" is the key; only GET and PUT consume it, and any
                    // tokens after the key are ignored.
                    if(tok.hasMoreTokens()) {
                        if(message.isGet()) {
                            response = getStorageObject(message, tok.nextToken());
                        } else if(message.isPut()) {
                            response = writeStorageObject(message, tok.nextToken());
                        }
                    }
                    break;

                case "load":
                    if(!tok.hasMoreTokens()) {
                        if(message.isGet()) {
                            load();
                            response = Application.generateResponseMessage(message);
                        }
                    }
                    break;
                    
                default:
                    // An unknown command is taken as a class name, with the next token as the id,
                    // so "com.selnoto.Item" followed by "42" describes item 42; only GET is
                    // answered.
                    if(tok.hasMoreTokens()) {
                        if(message.isGet()) {
                            response = getObjectInfo(message, store, terminal, command, tok.nextToken());
                        }
                    }
                    break;
                    
            }
        }
        return response;
    }
        
    /**
     * When the system is not loaded, the answer carries a Status built with true, 0 and an
     * explanatory text instead of an empty response; callers tell the two cases apart by this
     * payload.
     */
    private static UIResponseEventMessage isLoaded(final UIRequestEventMessage message, final Store store) throws Exception {
        UIResponseEventMessage response;
        if(Selnoto.isLoaded()) {
            response = Application.generateResponseMessage(message);
        } else {
            response = Application.generateResponseMessage(message, new Status(true, 0, "Selnoto is not loaded yet."));
        }
        return response;
    }    
        
    /**
     * Exceptions from loading are logged and swallowed, so callers always go on to build a
     * response. A null network name is replaced with an empty string, so later reads do not meet
     * null.
     */
    private static void load() {
        try {
            Selnoto.getInstance().load();
            if(Manager.getTerminal().getNetworkName() == null || Manager.getTerminal().getNetworkName().isEmpty()) {
                Manager.getTerminal().setNetworkName("");
            }
        } catch(Exception e) {
            Log.e(e);
        }
    }
    
    /**
     * lockSystem fills the Status object passed to it, and that status is returned to the caller
     * as the response payload.
     */
    private static UIResponseEventMessage lock(final UIRequestEventMessage message, final boolean kds) {
        Status status = new Status();
        Manager.getRemoteLockEventManager().lockSystem(true, kds, status);
        return Application.generateResponseMessage(message, status);
    }
    
    private static UIResponseEventMessage unlock(final UIRequestEventMessage message) {
        Manager.getRemoteLockEventManager().unLockSystem();
        return Application.generateResponseMessage(message);        
    }
        
    /**
     * The payload must be a MappableMap, or an error status is returned. The map is read into the
     * shared Profile instance before anything is sent. With an association code, the server must
     * accept the association before the profile is saved; on failure the server status is returned
     * unsaved, although the in-memory Profile already holds the payload.
     */
    public static UIResponseEventMessage writeProfile(final UIRequestEventMessage message) throws Exception {
        UIResponseEventMessage response;
        if(message.getMappable() == null || !(message.getMappable() instanceof MappableMap)) {
            response = Application.generateResponseMessage(message, Application.generateErrorStatus("Invalid request."));
        } else {
            // The same adapter serializes the request payload for Profile.read and later reads the
            // "terminal" field from the parsed server reply.
            MappingFactoryAdapter mf = new MappingFactoryAdapter(null, null, null);
            final Profile prf = Profile.getInstance();
            prf.read(mf, message.getMappable().write(mf, false));
            if(prf.get("ASSOCIATION_CODE") != null) {
                // The association body carries this device's udid and the code, and the same code
                // is used as the basic-auth password with STORE_ID as the user name.
                final Map<String, String> params = new HashMap<>();
                params.put("udid", SelnotoOne.getUdid());
                params.put("code", prf.get("ASSOCIATION_CODE"));
                ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
                int connectionTimeout = Configuration.getSocketConnectTimeout();
                int readTimeout = Configuration.getSocketReadTimeout();
                // The configured connect and read timeouts go both to the Rest request and to
                // FetchResult, so both layers give up at the same limits.
                FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl() + "/terminal/associate").timeout(connectionTimeout).readTimeout(readTimeout).body(mapper.writeValueAsString(params)).basicAuth(prf.get("STORE_ID"), prf.get("ASSOCIATION_CODE")).jsonContent(), connectionTimeout, readTimeout);
                if(result.getStatus().isSuccess()) {
                    // After a successful association the one-time code is dropped and the returned
                    // terminal id is kept, so the saved profile holds TERMINAL_ID but no
                    // ASSOCIATION_CODE.
                    prf.remove("ASSOCIATION_CODE");
                    prf.put("TERMINAL_ID", mf.getString(ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData())), "terminal"));
                    prf.save();
                    response = Application.generateResponseMessage(message, prf);
                } else {
                    response = Application.generateResponseMessage(message, result.getStatus());
                }
            } else {
                prf.save();
                response = Application.generateResponseMessage(message, prf);
            }
        }
        return response;
    }
    
    /**
     * Builds a list of display lines for the object named by classex and id. Most types accept two
     * spellings of the class name. An unmatched class gives an empty list, and a non-numeric id
     * makes Long.parseLong throw NumberFormatException out of this method.
     */
    private static UIResponseEventMessage getObjectInfo(final UIRequestEventMessage message, final Store store, final Terminal terminal, final String classex, final String id) throws Exception {
        
        ArrayList<String> lines = new ArrayList<>();
        // Printer line widths come from configuration, falling back to 42 and 56 characters, and
        // are passed to every Reports.addLine call below.
        int receiptChars = com.selnoto.Configuration.getIntegerParam(terminal, store, "TS_RECEIPT_PRINTER_CHARS_PER_LINE", 42);
        int receiptCharsSmall = com.selnoto.Configuration.getIntegerParam(terminal, store, "TS_RECEIPT_PRINTER_CHARS_PER_LINE_SMALL", 56);
        switch(classex) {
            case "com.selnoto.touchscreen.menu":
            case "com.selnoto.Menu":
                lines.add(store.getMenu(Long.parseLong(id)).getDescription());
                break;
            case "com.selnoto.Item":
                Item item = store.getItem(Long.parseLong(id));
                // A missing item yields an empty list rather than an error.
                if(item != null) {
                    if(item.getDescription() != null) {
                        Vector<String> printLines = new Vector<>();
                        // The description is wrapped at a fixed 42 characters, whatever width is
                        // configured.
                        for(String line : (Vector<String>)Formatter.wrap(item.getDescription(), 42)) {
                            lines.add(line);
                        }
                    }
                    if(item.isAvailable()) {
                        Integer available = item.getAvailable();
                        if(available != null) {
                            lines.add("");
                            // The stored availability is divided by 100 and floored, so 250 shows
                            // as 2, 99 as 0 and -50 as -1.
                            int adjustedAvailabilities = (int)Math.floor((available / 100.0));
                            Reports.addLine(lines, "Available: ", String.valueOf(adjustedAvailabilities), 0, receiptChars, receiptCharsSmall);
                        }
                    } else {
                        lines.add("");
                        Reports.addLine(lines, "Out of Stock ", "", 0, receiptChars, receiptCharsSmall);
                    }
                    boolean isSide = item instanceof SideItem;
                    // Side items add a line with their addition price, and their own price is
                    // labelled "on its own" after an extra blank line.
                    if(isSide) {
                        Reports.addLine(lines, "Price as a side: ", Formatter.formatAmount(item.getAdditionPrice()), 0, receiptChars, receiptCharsSmall);
                    }
                    // The price and tax breakdown appears only for items with a fixed price;
                    // prompted-price items stop after the availability lines.
                    if(!item.promptForPrice()) {
                        lines.add("");
                        if(isSide) {
                            lines.add("");
                            Reports.addLine(lines, "Price on its own: ", Formatter.formatAmount(item.getPrice()), 0, receiptChars, receiptCharsSmall);
                        } else {
                            Reports.addLine(lines, "Price: ", Formatter.formatAmount(item.getPrice()), 0, receiptChars, receiptCharsSmall);
                        }
                        // Each store tax gets its own line and is added to the running tax sum;
                        // with price 1000 and taxes 50 and 80, the total line shows the formatted
                        // 1130.
                        long total = 0;
                        Tax tax;
                        for(Enumeration e = store.getTaxes(); e.hasMoreElements();) {
                            tax = (Tax)e.nextElement();
                            Reports.addLine(lines, tax.getName() + ": ", Formatter.formatAmount(item.getTax(tax)), 0, receiptChars, receiptCharsSmall);
                            total += item.getTax(tax);
                        }
                        Reports.addTotalLine(lines, receiptChars, receiptCharsSmall);
                        Reports.addLine(lines, "Total: ", Formatter.formatAmount(total + item.getPrice()), 0, receiptChars, receiptCharsSmall);
                    }
                }
                break;
            case "com.selnoto.touchscreen.Recipe":
            case "com.selnoto.Recipe":
                lines.add(store.getRecipe(Long.parseLong(id)).getDescription());
                break;
            case "com.selnoto.Ingredient":
            case "com.selnoto.touchscreen.ingredient":
                lines.add(store.getIngredient(Long.parseLong(id)).getDescription());
                break;
            case "com.selnoto.RecipeGroup":
            case "com.selnoto.touchscreen.RecipeGroup":
                lines.add(store.getRecipeGroup(Long.parseLong(id)).getDescription());
                break;
            case "com.selnoto.Preparation":
            case "com.selnoto.touchscreen.preparation":
                lines.add(store.getPreparation(Long.parseLong(id)).getDescription());
                break;
            case "com.selnoto.touchscreen.preparationGroup":
            case "com.selnoto.PreparationGroup":
                lines.add(store.getPreparationGroup(Long.parseLong(id)).getDescription());
                break;
            case "com.selnoto.Printer":
            case "com.selnoto.touchscreen.printer":
                lines.add(store.getPrinter(Long.parseLong(id)).getDescription());
                break;
            case "com.selnoto.touchscreen.Section":
            case "com.selnoto.Section":
                lines.add(store.getSection(Long.parseLong(id)).getDescription());
                break;
            case "com.selnoto.touchscreen.KitchenDisplay":
            case "com.selnoto.KitchenDisplay":
                lines.add(store.getKitchenDisplay(Long.parseLong(id)).getDescription());
                break;
        }
        return Application.generateResponseMessage(message, new MappableList(lines));
    }     
    
    /**
     * The value stored under the key is restored as a MappableMap and returned as the payload
     * unchanged.
     */
    private static UIResponseEventMessage getStorageObject(final UIRequestEventMessage message, String key) throws Exception {
        return Application.generateResponseMessage(message, Storage.restoreObject(MappableMap.class, key));
    }    

    /**
     * The whole request message is saved under the key, and an empty response confirms the write.
     */
    private static UIResponseEventMessage writeStorageObject(final UIRequestEventMessage message, String key) throws Exception {
        Storage.saveObject(message, key);
        return Application.generateResponseMessage(message);
    }    
    
}
