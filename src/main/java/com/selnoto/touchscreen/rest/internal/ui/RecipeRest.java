/*
 * Handles recipe changes from the touchscreen UI by relaying them to the central server and, on
 * success, applying them locally. handleRequest maps shrink, shrink/reasons, {id}/availability[/n]
 * and {id}/barCode/{code} to handlers. Each handler calls the server with Codename One's Rest
 * builder, authenticating with the store id and the device UDID. It then waits in
 * FetchResult.fetchAsString with the configured connect and read timeouts. Local Recipe changes
 * and menu-change notifications happen only after the server reports success, so a failed call
 * leaves the terminal as it was.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.rest.Rest;
import com.selnoto.Menu;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.ActivityEvent;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.MainItem;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Recipe;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.alert.AlertManager;
import com.selnoto.util.Status;

import java.util.StringTokenizer;

public class RecipeRest {
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage request, Store store, Terminal terminal,
                                                       StringTokenizer stringTokenizer) throws Exception {
        UIResponseEventMessage result = null;
        if (stringTokenizer.hasMoreElements()){
            String token = stringTokenizer.nextToken();
            String id = token;
            // shrink/reasons is served for any HTTP method, while a bare shrink runs only on POST.
            if (token.equals("shrink")){
                if (stringTokenizer.hasMoreTokens()) {
                    token = stringTokenizer.nextToken();
                    if (token.equals("reasons")){
                        result = getShrinkReasons(request, store);
                    }
                } else if (request.isPost()){
                    result = shrink(request, store);
                }
            } else if (stringTokenizer.hasMoreElements()){
                token = stringTokenizer.nextToken();
                if (token.equals("availability")){
                    if (stringTokenizer.hasMoreTokens()) {
                        result = setAvailability(request, store, id, stringTokenizer.nextToken());
                    } else {
                        // With no value after availability the empty string is passed, which
                        // clears the availability.
                        result = setAvailability(request, store, id, "");
                    }
                } else if (token.equals("barCode")){
                    if (stringTokenizer.hasMoreTokens()) {
                        result = setBarCode(request, store, id, stringTokenizer.nextToken());
                    }
                }
            }
        }
        return result;
    }

    private static UIResponseEventMessage setAvailability(UIRequestEventMessage request, Store store, String id, String stringAvailability) throws Exception {
        FetchResult fetchResult = null;
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        // The value is sent in hundredths: 7/availability/3 requests /recipe/7/availability/300,
        // and an empty value sends -1.
        fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/recipe/" + id + "/availability/" + (stringAvailability.isEmpty() ? -1 : Integer.parseInt(stringAvailability)*100)).timeout(connectTimeout).
                readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
            UIResponseEventMessage result = null;
        boolean error = false;
        if (fetchResult.getStatus().isSuccess()){
            Recipe recipe = (Recipe)store.getRecipe(Long.parseLong(id));

            Menu menu = store.getMenuByRecipe(recipe);
            MainItem mainItem = menu == null ? null : (MainItem)menu.getMainItem(recipe);
            // The old availability is read before it is overwritten so the alert can report it,
            // with -1 when there was none.
            Integer current = recipe.getAvailability();
            // Stored locally as null for the empty case, or as 300 for an input of 3, matching
            // what was sent.
            recipe.setAvailability(stringAvailability.isEmpty() ? null : Integer.parseInt(stringAvailability)*100);
            // Menu-change listeners are told first, then the alert and the AVAILABILITY activity
            // event are fired.
            Manager.getUIManager().fireMenuChange();
            // The alert goes out only when the recipe is the main item of a menu.
            if (mainItem != null){
                AlertManager.sendMainItemAvailabilityChange(store, mainItem, Manager.getUser(), current == null ?
                        -1 : current);
            }
            Manager.fireActivity(new ActivityEvent(ActivityEvent.AVAILABILITY, recipe, Manager.getUser()));
            result = Application.generateResponseMessage(request, fetchResult.getResponseData());
            // The server's response data is replaced by a fresh Status before returning.
            result.setMappable(new Status());
        } else {
            error = true;
        }
        // Any failed status is reported as a generic error carrying the localized
        // SERVER_COMM_ERROR text rather than the server's own status.
        return error ? Application.generateResponseMessage(request, Application.generateErrorStatus(Selnoto.getResourceBundle().
                getString("SERVER_COMM_ERROR"))) : result;
    }

    private static UIResponseEventMessage shrink(UIRequestEventMessage request, Store store) throws Exception {
        ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        // The request body is the UI's mappable, serialized to JSON with the default ObjectMapper
        // and forwarded unchanged.
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/recipe/shrink").timeout(connectTimeout).
                readTimeout(readTimeout).body(mapper.writeValueAsString(request.getMappable())).
                basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        boolean error = false;
        UIResponseEventMessage result = null;
        if (fetchResult.getStatus().isSuccess()){
            Manager.getUIManager().fireMenuChange();
            result = Application.generateResponseMessage(request, fetchResult.getResponseData());
        } else {
            error = true;
        }
        return error ? Application.generateResponseMessage(request, Application.generateErrorStatus(Selnoto.getResourceBundle().
                getString("SERVER_COMM_ERROR"))) : result;
    }

    private static UIResponseEventMessage getShrinkReasons(UIRequestEventMessage request, Store store) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/recipe/shrink/reasons").timeout(connectTimeout).
                readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        // Unlike the other handlers, a failure here returns the server's own status instead of the
        // generic error text.
        return fetchResult.getStatus().isSuccess() ? Application.generateResponseMessage(request, fetchResult.getResponseData()) :
                Application.generateResponseMessage(request, fetchResult.getStatus());
    }

    private static UIResponseEventMessage setBarCode(UIRequestEventMessage request, Store store, String id, String barCode) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        // The bar code token is appended to the path as given, and the same string is stored on
        // the recipe after success.
        FetchResult fetchResult = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/recipe/" + id + "/barCode/" + barCode).timeout(connectTimeout).
                readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectTimeout, readTimeout);
        boolean error = false;
        UIResponseEventMessage result = null;
        if (fetchResult.getStatus().isSuccess()){
            Recipe recipe = (Recipe)store.getRecipe(Long.parseLong(id));
            recipe.setBarCode(barCode);
            Manager.getUIManager().fireMenuChange();
            result = Application.generateResponseMessage(request, fetchResult.getResponseData());
        } else {
            error = true;
        }
        return error ? Application.generateResponseMessage(request, Application.generateErrorStatus(Selnoto.getResourceBundle().
                getString("SERVER_COMM_ERROR"))) : result;
    }
}
