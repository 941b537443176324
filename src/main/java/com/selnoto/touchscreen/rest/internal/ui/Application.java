/*
 * Routes internal UI request messages to per-area REST handlers, and gives those handlers helpers
 * for building response messages and Status objects. handleRequest scans the URL path for the
 * "internal" then "ui" segments, takes the next segment (minus any query string) as the area name,
 * and passes the tokenizer, now positioned after it, to the matching handler. handleRequestLater
 * runs that on a new thread and sends any response through Manager. handleRequestAndWait blocks
 * until it finishes and copies the result into a response it created first. The response builders
 * stamp the current terminal id and date, and the Status helpers put a MappableMap or
 * PermissionDenied payload on a status; prompt and permission helpers also mark it as an error.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.ui.Display;
import com.selnoto.db.Mappable;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.touchscreen.ui.PermissionDenied;
import com.selnoto.util.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 *
 * Dispatches internal UI requests to the matching REST handler and builds
 * the response messages and Status objects used by those handlers.
 */

public class Application {

    /**
     * Returns at once and handles the request on a new thread, using Manager's current terminal
     * rather than a passed one. Exceptions are only logged, so the caller never sees a failure,
     * and a null response (no matching handler) sends nothing.
     */
    public static void handleRequestLater (UIRequestEventMessage message, 
            Store store) throws Exception {
        new Thread (() -> {
            try {
                UIResponseEventMessage response = handleRequest (message, store, Manager.getTerminal());
                if (response != null){
                    Manager.sendMessage (response);
                }
            } catch (Exception e){
                Log.e(e);
            } 
        }, "Application(UI) handleRequest").start();
    }    
    
    public static UIResponseEventMessage handleRequestAndWait (final UIRequestEventMessage message, 
            final Store store, final Terminal terminal) throws Exception {        
        // The response is built before handling and starts with no mappable, so the caller always
        // gets a non-null message even when no handler matched or one threw. Only the mappables
        // and raw mappables are copied from the handler's result, not its source id or date.
        final UIResponseEventMessage response = new UIResponseEventMessage(message, (Mappable)null);
        // The caller is blocked here until the handler has run; exceptions inside are logged and
        // leave the empty response in place.
        Display.getInstance().invokeAndBlock(() -> {
            try {
                UIResponseEventMessage result = handleRequest(message, store, terminal);
                if (result != null){
                    response.setMappables(result.getMappables());
                    response.setRawMappables(result.getRawMappables());
                }
            } catch (Exception e){
                Log.e(e);
            }            
        }, true);
         
        return response;
    }    
    
    /**
     * Returns null when the URL has no "internal/ui/<area>" path or the area has no case below. An
     * exception from parsing or from a handler is logged and turned into an error response instead
     * of being rethrown.
     */
    public static UIResponseEventMessage handleRequest (UIRequestEventMessage message, 
            Store store, Terminal terminal) throws Exception {        
        UIResponseEventMessage response = null;
        try {            
            // StringTokenizer skips empty segments, so "/internal/ui/area" and "internal//ui/area"
            // both yield internal, ui, area.
            StringTokenizer tokenizer = new StringTokenizer(message.getUrl(), "/");
            if (message.getMappable() == null || !(message.getMappable() instanceof NewPaymentInfo)) {
                Log.p("************ com.selnoto.touchscreen.rest.internal.ui.Application.handleRequest: " + ObjectMapperProvider.getDefaultMapper().writeValueAsString(message));
            }
            boolean found = false;
            String token = null;
            // Example: "/api/internal/ui/order/5?x=1" gives api (skipped), internal, ui, then
            // "order" with found set, leaving "5?x=1" for OrderRest. If "internal" is not followed
            // by "ui", scanning resumes at the token after the one just read.
            while (tokenizer.hasMoreTokens() && !found){
                token = tokenizer.nextToken();

                if (token.equals("internal") && tokenizer.hasMoreElements()){
                    token = tokenizer.nextToken();
                    if (token.equals("ui") && tokenizer.hasMoreTokens()){
                        token = tokenizer.nextToken();
                        found = true;
                    }
                }
            }
            
            if (found && token != null){
                // Ensure we get rid of the parameters at the end...
                int questionIndex = token.indexOf("?");
                if (questionIndex != -1){
                    token = token.substring(0, questionIndex);
                }
                
                // Matching is exact and case-sensitive. callerId is the one handler that takes
                // store, terminal and message in that order.
                switch (token){
                    case "area":
                        response = AreaRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "attendance":
                        response = AttendanceRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "auth":
                        response = AuthRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "availability":
                        response = AvailabilityRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "callerId":
                        response = CallerIdRest.handleRequest(store, terminal, message, tokenizer);
                        break;
                    case "cashDrawer":
                        response = CashDrawerRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "cashInOut":
                        response = CashInOutRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "customer":
                        response = CustomerRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "item":
                        response = ItemRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "kvd":
                        response = KVDRest.handleRequest (message, store, terminal, tokenizer);
                        break;
                    case "menu":
                        response = MenuRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "message":
                        response = MessageRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "order":
                        response = OrderRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "payment":
                        response = PaymentRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "paymentTerminal":
                        response = PaymentTerminalRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "printer":
                        response = PrinterRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "recipe":
                        response = RecipeRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "safe":
                        response = SafeRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "sacoa":
                        response = SacoaRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "section":
                        response = SectionRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "store":
                        response = StoreRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "system":
                        response = SystemRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "terminal":
                        response = TerminalRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "tools":
                        response = ToolsRest.handleRequest(message, store, terminal, tokenizer);
                        break;
                    case "user":
                        response = UserRest.handleRequest (message, store, terminal, tokenizer);                        
                        break;
                    case "wineemotion":
                        response = WineemotionRest.handleRequest (message, store, terminal, tokenizer);
                        break;                        
                    // An unknown area leaves response null, so the caller gets nothing back.
                    default:
                        break;
                }
            }        

        } catch (Exception exe){
            Log.e(exe);
            // The error response carries a Status built from the exception's message in place of a
            // handler result.
            response = generateResponseMessage(message, new Status(
                    true, 0, exe.getMessage()
            ));
        }

        if (response != null){
            // The whole response is logged as JSON only when the store param DEBUG_JSON_RESPONSE
            // parses as true (case-insensitive). Otherwise only the class name of its mappable is
            // logged, and nothing if it has none.
            if (Manager.getStore() != null && Boolean.parseBoolean(Manager.getStore().getParam("DEBUG_JSON_RESPONSE"))){
                Log.p("************ com.selnoto.touchscreen.rest.internal.ui.Application.handleRequest (Response): " + ObjectMapperProvider.getDefaultMapper().writeValueAsString(response));
            } else 
                if (response.getMappable() != null){
                    Log.p("************ com.selnoto.touchscreen.rest.internal.ui.Application.handleRequest (Response): " + response.getMappable().getClass().getName());
            }
        }

        return response;
    }

    public static UIResponseEventMessage generateResponseMessage(
            UIRequestEventMessage request){
        // The cast selects the list overload; a bare null would be ambiguous with the varargs one.
        return generateResponseMessage(request, (List<Mappable>)null);
    }

    public static UIResponseEventMessage generateResponseMessage(
            UIRequestEventMessage request, Mappable... mappable){

        // The array is copied into a new ArrayList, so the list can grow; a call with no mappables
        // gives an empty list.
        UIResponseEventMessage response = new UIResponseEventMessage(request, new ArrayList<>(Arrays.asList(mappable)));

        // The source id is set only when a terminal is registered with Manager.
        if (Manager.getTerminal() != null){
            response.setSourceId(Manager.getTerminal().getId());
        }
        response.setDate(new Date());

        return response;
    }

    public static UIResponseEventMessage generateResponseMessage(
            UIRequestEventMessage request, List<? extends Mappable> list){

        // The list is passed on through an unchecked cast; no copy is made here.
        UIResponseEventMessage response = new UIResponseEventMessage(request, (List<Mappable>)list);

        if (Manager.getTerminal() != null){
            response.setSourceId(Manager.getTerminal().getId());
        }
        response.setDate(new Date());

        return response;
    }

    public static UIResponseEventMessage generateResponseMessage(
            UIRequestEventMessage request, String rawMappable){

        // Carries the caller's string as the raw mappable instead of Mappable objects.
        UIResponseEventMessage response = new UIResponseEventMessage(request, rawMappable);

        if (Manager.getTerminal() != null){
            response.setSourceId(Manager.getTerminal().getId());
        }
        response.setDate(new Date());

        return response;
    }

    public static Status generateErrorStatus(String message){
        Status status = new Status();
        status.setError(true);
        status.setMessage(message);
        return status;
    }

    public static Status generateErrorStatus(Exception e){
        Status status = new Status();
        status.setError(true);
        status.setMessage(e.getMessage());
        // Keeps the exception itself as well as its message.
        status.setException(e);
        return status;
    }

    public static Status generatePromptFor(String type, Object mappable){
        Status status = new Status();
        generatePromptFor(type, mappable, status);
        return status;
    }

    /**
     * Replaces any payload already on the status with a new map holding one entry, keyed by the
     * prompt type, and flags the status as an error.
     */
    public static void generatePromptFor(String type, Object mappable, Status status){
        Map map = generateMap(status);
        map.put(type, mappable);
        status.setError(true);
    }

    public static void generatePromptYesNo(Object mappable, String title, 
            String message, Status status){
        // This call must come first: it creates the map that the title is then added to through
        // getStatus. Result: {promptYesNo: mappable, title: title}, with the text set as the
        // status message.
        generatePromptFor("promptYesNo", mappable, status);
        ((MappableMap)status.getStatus()).getMap().put("title", title);
        status.setMessage(message);
    }

    public static void generatePromptForMap(Map promptMap, String title, Status status){
        // Same pattern as the yes/no prompt, giving {promptForMap: promptMap, title: title}, but
        // no status message is set.
        generatePromptFor("promptForMap", promptMap, status);
        ((MappableMap)status.getStatus()).getMap().put("title", title);
    }

    public static Map generateMap(Status status){
        HashMap<String, Object> map = new HashMap<>();
        // Callers add entries to the returned map after it has been set on the status.
        status.setStatus(new MappableMap(map));
        return map;
    }

    public static Status generatePromptForReason(){
        Status status = new Status();
        generatePromptForReason(status);
        return status;
    }

    public static void generatePromptForReason(Status status){
        // The prompt value is simply true; the type key alone tells the UI to ask for a reason.
        generatePromptFor("promptForReason", true, status);
    }

    public static Status generatePermissionDenied(){
        Status status = new Status();
        generatePermissionDenied(status);
        return status;
    }    
    
    public static void generatePermissionDenied(Status status){
        status.setError(true);
        // Sets a PermissionDenied payload in place of a map; no message is set.
        status.setStatus(new PermissionDenied());
    }

    public static Status generateLogout(){
        Status status = new Status();
        generateLogout(status);
        return status;
    }

    public static void generateLogout(Status status){
        // Unlike the prompt helpers, this leaves the error flag untouched.
        Map map = generateMap(status);
        map.put("logout", true);
    }

    public static void generateNextQS(Status status, int nextQS){
        Map map = generateMap(status);
        // The number is stored as a decimal string, e.g. 7 becomes "7"; the error flag is not
        // changed.
        map.put("nextQS", Integer.toString(nextQS));
    }    
}
