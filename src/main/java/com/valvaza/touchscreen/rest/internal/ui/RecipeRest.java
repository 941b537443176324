/*
 * Relays recipe changes from the touchscreen UI to the store's server over REST and mirrors
 * successful changes into the local store. handleRequest maps the tokens onto four routes:
 * "shrink/reasons", POST "shrink", "{id}/availability[/{value}]" and "{id}/barCode/{code}". It
 * returns null when none match. Each handler builds a request with the configured connect and read
 * timeouts and basic authentication made of the store id and the device id, then fetches it as a
 * string. Handlers touch the local recipe and fire a menu change only when the server reports
 * success, so a failed call leaves local state as it was.
 */
package com.valvaza.touchscreen.rest.internal.ui;

import com.codename1.io.rest.RequestBuilder;
import com.codename1.io.rest.Rest;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.selnoto.one.SelnotoOne;
import com.valvaza.Menu;
import com.valvaza.touchscreen.ActivityEvent;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.FetchResult;
import com.valvaza.touchscreen.MainItem;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.ObjectMapper;
import com.valvaza.touchscreen.ObjectMapperProvider;
import com.valvaza.touchscreen.Recipe;
import com.valvaza.touchscreen.RestClient;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.alert.AlertManager;

import java.util.StringTokenizer;

public class RecipeRest {
    
    /**
     * The availability and barCode routes don't check the method, and any token after "shrink"
     * other than "reasons" falls through to null. For example, "12/availability/5" calls
     * setAvailability with "12" and "5", while "12/availability" passes an empty string, which
     * clears the availability.
     */
    public static UIResponseEventMessage handleRequest(final UIRequestEventMessage msg, final Store store, final Terminal terminal, final StringTokenizer tokens) throws Exception {
        if ( tokens.hasMoreElements() ) {
            String token  = tokens.nextToken();
            if ( token.equals("shrink") ) {
                if ( tokens.hasMoreTokens() ) {
                    if ( tokens.nextToken().equals("reasons") ) {
                        return getShrinkReasons(msg, store);
                    }
                } else if ( msg.isPost() ) {
                    return shrink(msg, store);
                }
            } else if ( tokens.hasMoreElements() ) {
                final String id = token;
                token = tokens.nextToken();
                if ( token.equals("availability") ) {
                    if ( tokens.hasMoreTokens() ) {
                        return setAvailability(msg, store, id, tokens.nextToken());
                    }    
                    return setAvailability(msg, store, id, "");
                }    
                if ( token.equals("barCode") && tokens.hasMoreTokens() ) {
                    return setBarCode(msg, store, id, tokens.nextToken());
                }
            }
        } 
        return null; 
    }
    
    private static UIResponseEventMessage setAvailability(final UIRequestEventMessage msg, final Store store, final String id, final String availability) throws Exception {
        final int connectTimeout = Configuration.getSocketConnectTimeout();
        final int readTimeout = Configuration.getSocketReadTimeout();
        // The value sent is scaled by 100, so "5" goes out as 500, and an empty value goes out as
        // -1; a non-numeric value throws NumberFormatException before any request is made.
        final String url = RestClient.getServerUrl(store) + "/recipe/" + id + "/availability/" + (availability.isEmpty() ? -1 : (Integer.parseInt(availability) * 100));
        RequestBuilder request = Rest
            .get(url)
            .timeout(connectTimeout)
            .readTimeout(readTimeout)
            .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
            .jsonContent();                    
        final FetchResult response = FetchResult.fetchAsString(request, connectTimeout, readTimeout);
        boolean error = false;
        UIResponseEventMessage result = null;
        if ( response.getStatus().isSuccess() ) {
            Recipe recipe = (Recipe)store.getRecipe(Long.parseLong(id));
            final Menu menu = store.getMenuByRecipe(recipe);
            final MainItem mainItem = menu == null ? null : (MainItem)menu.getMainItem(recipe);
            Integer oldAvailability = recipe.getAvailability();
            // The local recipe gets the same scaled value the server received, with null standing
            // for the empty case.
            recipe.setAvailability(!availability.isEmpty() ? Integer.parseInt(availability) * 100: null);
            Manager.getUIManager().fireMenuChange();
            
            if (mainItem != null) {
                // The alert fires only when the recipe's menu and main item are both found, and a
                // null previous availability is reported as -1, the same value the URL uses for an
                // empty one.
                AlertManager.sendMainItemAvailabilityChange(store, mainItem, Manager.getUser(), oldAvailability != null ? oldAvailability : -1);
            }
            
            Manager.fireActivity(new ActivityEvent(47, recipe, Manager.getUser()));
 
            result = Application.generateResponseMessage(msg, response.getResponseData());
            // The reply built from the server data then has its mappable set to a new Status, so
            // the UI receives a status rather than the server's body.
            result.setMappable(new Status());
        } else {
            error = true;
        }
        // Any non-success status is reported as a localized server communication error instead of
        // the server's own status.
        return error ? Application.generateResponseMessage(msg, Application.generateErrorStatus(ResourceBundle.getInstance().getString("SERVER_COMM_ERROR"))) : result;
    }    
    
    /**
     * Serializes the request's payload with the default mapper and posts it as the body. Nothing
     * in the local store changes; on success only a menu change is fired and the server's data is
     * passed back.
     */
    private static UIResponseEventMessage shrink(final UIRequestEventMessage msg, final Store store) throws Exception {
        final ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
         final int connectTimeout = Configuration.getSocketConnectTimeout();
        final int readTimeout = Configuration.getSocketReadTimeout();
        final String url = RestClient.getServerUrl(store) + "/recipe/shrink";
         RequestBuilder request = Rest
            .post(url)
            .timeout(connectTimeout)
            .readTimeout(readTimeout)
            .body(mapper.writeValueAsString(msg.getMappable()))
            .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
            .jsonContent();                    
        final FetchResult response = FetchResult.fetchAsString(request, connectTimeout, readTimeout);
        UIResponseEventMessage result = null;
        boolean error = false;
        if ( response.getStatus().isSuccess() ) {
           Manager.getUIManager().fireMenuChange();
           result = Application.generateResponseMessage(msg, response.getResponseData());
        } else {
            error = true;
        }
        return error ? Application.generateResponseMessage(msg, Application.generateErrorStatus(ResourceBundle.getInstance().getString("SERVER_COMM_ERROR"))) : result;
    }
    
    /**
     * Unlike the other handlers, a failed fetch returns the server's own status rather than the
     * localized communication error, and nothing local changes either way.
     */
    private static UIResponseEventMessage getShrinkReasons(final UIRequestEventMessage msg, final Store store) throws Exception {
         final int connectTimeout = Configuration.getSocketConnectTimeout();
        final int readTimeout = Configuration.getSocketReadTimeout();
        final String url = RestClient.getServerUrl(store) + "/recipe/shrink/reasons";
         RequestBuilder request = Rest
            .get(url)
            .timeout(connectTimeout)
            .readTimeout(readTimeout)
            .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
            .jsonContent();                    
        final FetchResult response = FetchResult.fetchAsString(request, connectTimeout, readTimeout);
        return response.getStatus().isSuccess() ? Application.generateResponseMessage(msg, response.getResponseData()) : Application.generateResponseMessage(msg, response.getStatus());
    }    
    
    private static UIResponseEventMessage setBarCode(final UIRequestEventMessage msg, final Store store, final String id, final String barCode) throws Exception {
        final int connectTimeout = Configuration.getSocketConnectTimeout();
        final int readTimeout = Configuration.getSocketReadTimeout();
        final String url = RestClient.getServerUrl(store) + "/recipe/" + id + "/barCode/" + barCode;
        RequestBuilder request = Rest
            .get(url)
            .timeout(connectTimeout)
            .readTimeout(readTimeout)
            .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
            .jsonContent();                    
        final FetchResult response = FetchResult.fetchAsString(request, connectTimeout, readTimeout);
        boolean error = false;
        UIResponseEventMessage result = null;
        if ( response.getStatus().isSuccess() ) {
            Recipe recipe = (Recipe)store.getRecipe(Long.parseLong(id));
            // On success the local recipe takes the same bar code that went into the URL, and a
            // menu change is fired after it.
            recipe.setBarCode(barCode);
            Manager.getUIManager().fireMenuChange();
            result = Application.generateResponseMessage(msg, response.getResponseData());
        } else {
            error = true;
        }
        return error ? Application.generateResponseMessage(msg, Application.generateErrorStatus(ResourceBundle.getInstance().getString("SERVER_COMM_ERROR"))) : result;        
    }
        
}
