/*
 * Routes internal UI requests to per-resource handlers and builds the response and status objects
 * those handlers return. handleRequest finds the resource name after "internal/ui" in the URL and
 * passes the remaining tokens to the matching handler; the two wrappers run it on a new thread or
 * block until it finishes. The generateResponseMessage overloads stamp each response with the
 * current terminal id and time. The generate* helpers put prompts, logout and permission flags
 * into a Status payload.
 */
package com.valvaza.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.ui.Display;
import com.torberix.db.Mappable;
import com.torberix.db.MappableMap;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.Status;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.ObjectMapperProvider;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.ui.NewPaymentInfo;
import com.valvaza.touchscreen.ui.PermissionDenied;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class Application {

    /**
     * Returns at once; the request runs on a new named thread with Manager's current terminal, and
     * only a non-null response is sent through Manager.sendMessage. Exceptions are logged and
     * never reach the caller.
     */
    public static void handleRequestLater(final UIRequestEventMessage request, final Store store)throws Exception{
        Thread t = new Thread(() -> {
            try{
                UIResponseEventMessage response = Application.handleRequest(request, store, Manager.getTerminal());
                if(response != null){
                    Manager.sendMessage(response);
                }
            }catch(Exception ex){
                Log.e(ex);
            }
        }, "Application(UI) handleRequest");
        t.start();
    }

    public static UIResponseEventMessage handleRequestAndWait(final UIRequestEventMessage request, final Store store,
															  final Terminal terminal)throws Exception{
        // The response is created before the work starts, so the caller gets this object even when
        // the handler throws or returns null, just with no mappables.
        final UIResponseEventMessage response = new UIResponseEventMessage(request, (Mappable)null);
        // invokeAndBlock runs the lambda on a separate thread and returns when it finishes,
        // keeping the UI event loop alive if called from it; the true argument drops input events
        // while it waits.
        Display.getInstance().invokeAndBlock(() -> {
            try{
                UIResponseEventMessage resp = Application.handleRequest(request, store, terminal);
                if(resp != null){
                    // Only the payloads are copied across, so the returned message keeps the
                    // request link made when it was constructed above.
                    response.setMappables(resp.getMappables());
                    response.setRawMappables(resp.getRawMappables());
                }
            }catch(Exception ex){
                Log.e(ex);
            }
        }, true);
        return response;
    }

    /**
     * Any exception from parsing or a handler becomes an error Status response with code 0 and the
     * exception message, so only the logging after the try can still throw. An unmatched path or
     * resource name yields null.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage request, Store store, Terminal terminal)
            throws Exception{
        UIResponseEventMessage response = null;
        try{
            StringTokenizer urlTokens = new StringTokenizer(request.getUrl(), "/");

            //**** BEGINNING LOG ****
            if(request.getMappable() == null || !(request.getMappable() instanceof NewPaymentInfo)){
                // Requests carrying NewPaymentInfo are left out of the JSON log; every other
                // request is written out in full.
                Log.p("************ com.valvaza.touchscreen.rest.internal.ui.Application.handleRequest: " +
                        ObjectMapperProvider.getDefaultMapper().writeValueAsString(request));
            }
            //**** END LOG ****

            String internal = null;
            // For "/api/internal/ui/order/123", the scan skips "api", consumes "internal" and
            // "ui", and stops with internal set to "order", leaving "123" in urlTokens for the
            // handler. "internal" without a following "ui" and a further token does not stop the
            // scan.
            boolean startTokenFound = false;
            // find the token following "internal/ui"
            while(urlTokens.hasMoreTokens() && !startTokenFound){
                internal = urlTokens.nextToken();
                if(internal.equals("internal") && urlTokens.hasMoreElements()){
                    String ui = urlTokens.nextToken();
                    if(ui.equals("ui") && urlTokens.hasMoreTokens()){
                        internal = urlTokens.nextToken();
                        startTokenFound = true;
                    }
                }
            }

            if(startTokenFound && internal != null){
                // Only the resource token is stripped of a query, so "store?x=1" becomes "store";
                // a query on a later token stays on that token for the handler.
                int queryIndex = internal.indexOf("?");
                if(queryIndex != -1){
                    internal = internal.substring(0, queryIndex);
                }
                // A name with no case here leaves response null, which the wrappers treat as
                // nothing to send.
                switch(internal){
                    case "area":
                        response = AreaRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "attendance":
                        response = AttendanceRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "auth":
                        response = AuthRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "availability":
                        response = AvailabilityRest.handleRequest(request, store, terminal, urlTokens);
                        break;
					case "callerId":
						response = CallerIdRest.handleRequest(store, terminal, request, urlTokens);
						break;
					case "cashDrawer":
						response = CashDrawerRest.handleRequest(request, store, terminal, urlTokens);
						break;
					case "cashInOut":
						response = CashInOutRest.handleRequest(request, store, terminal, urlTokens);
						break;
                    case "customer":
                        response = CustomerRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "item":
						response = ItemRest.handleRequest(request, store, terminal, urlTokens);
						break;
                    case "kvd":
                        response = KVDRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "menu":
                        response = MenuRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "message":
                        response = MessageRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "order":
                        response = OrderRest.handleRequest(request, store, terminal, urlTokens);
						break;
                    case "payment":
                        response = PaymentRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "paymentTerminal":
                        response = PaymentTerminalRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "printer":
                        response = PrinterRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "recipe":
                        response = RecipeRest.handleRequest(request, store, terminal, urlTokens);
                        break;
					case "safe":
						response = SafeRest.handleRequest(request, store, terminal, urlTokens);
						break;
					case "section":
                        response = SectionRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "store":
                        response = StoreRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "tools":
                        response = ToolsRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "system":
                        response = SystemRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "terminal":
                        response = TerminalRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "user":
                        response = UserRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                    case "wineemotion":
                        response = WineemotionRest.handleRequest(request, store, terminal, urlTokens);
                        break;
                }
            }
        }catch(Exception ex){
            Log.e(ex);
            response = generateResponseMessage(request, new Status(true, 0, ex.getMessage()));
        }

        if(response != null){
            // Boolean.parseBoolean is true only for the text "true" in any case. Then the whole
            // response is logged as JSON; otherwise only the class name of its mappable is logged,
            // and nothing is logged when there is no mappable.
            if(Manager.getStore() != null && Boolean.parseBoolean(Manager.getStore().getParam("DEBUG_JSON_RESPONSE"))){
                Log.p("************ com.valvaza.touchscreen.rest.internal.ui.Application.handleRequest (Response): " +
                        ObjectMapperProvider.getDefaultMapper().writeValueAsString(response));
            }else if(response.getMappable() != null){
                Log.p("************ com.valvaza.touchscreen.rest.internal.ui.Application.handleRequest (Response): " +
                        response.getMappable().getClass().getName());
            }
        }

        return response;
    }


    /**
     * Passes a null list, giving a response with no mappables, for example a ping.
     */
    public static UIResponseEventMessage generateResponseMessage(UIRequestEventMessage request){
        return generateResponseMessage(request, (List<Mappable>)null);
    }

    public static UIResponseEventMessage generateResponseMessage(UIRequestEventMessage request,
                                                                 Mappable... mappable){
        // Arrays.asList wraps the varargs array, so the response lists the mappables in the order
        // given.
        UIResponseEventMessage response = new UIResponseEventMessage(request, Arrays.asList(mappable));
        // The source id is left unset when Manager has no terminal, so a response built then does
        // not say which terminal produced it.
        if(Manager.getTerminal() != null){
            response.setSourceId(Manager.getTerminal().getId());
        }
        response.setDate(new Date());
        return response;
    }

    public static UIResponseEventMessage generateResponseMessage(UIRequestEventMessage request,
																 List<Mappable> mappableList){
        UIResponseEventMessage response = new UIResponseEventMessage(request, mappableList);
        if(Manager.getTerminal() != null){
            response.setSourceId(Manager.getTerminal().getId());
        }
        response.setDate(new Date());
        return response;
    }

	/**
	 * Carries an already serialised payload as raw text instead of mappable objects.
	 */
	public static UIResponseEventMessage generateResponseMessage(UIRequestEventMessage request, String rawMappable){
		UIResponseEventMessage response = new UIResponseEventMessage(request, rawMappable);
		if(Manager.getTerminal() != null){
			response.setSourceId(Manager.getTerminal().getId());
		}
		response.setDate(new Date());
		return response;
	}

    /**
     * Sets the error flag and message; the caller still has to wrap the status in a response.
     */
    public static Status generateErrorStatus(String message){
        Status status = new Status();
        status.setError(true);
        status.setMessage(message);
        return status;
    }

    /**
     * Also attaches the exception itself, in addition to its message.
     */
    public static Status generateErrorStatus(Exception ex){
        Status status = new Status();
        status.setError(true);
        status.setMessage(ex.getMessage());
        status.setException(ex);
        return status;
    }

	public static Status generatePromptFor(String promptType, Object mappable){
		Status status = new Status();
		generatePromptFor(promptType, mappable, status);
		return status;
	}

	/**
	 * Replaces whatever payload the status had with a new map holding only this prompt key and
	 * value, and marks the status as an error.
	 */
	public static void generatePromptFor(String promptType, Object mappable, Status status){
		Map map = generateMap(status);
		map.put(promptType, mappable);
		status.setError(true);
	}

	public static void generatePromptYesNo(Object promptYesNo, String title, String message, Status status){
		generatePromptFor("promptYesNo", promptYesNo, status);
		// This reads the map that generatePromptFor just set, so it must come after that call; the
		// title goes into the map and the message onto the status.
		Map map = ((MappableMap)status.getStatus()).getMap();
		map.put("title", title);
		status.setMessage(message);
	}

	public static void generatePromptForMap(Map data, String title, Status status){
		generatePromptFor("promptForMap", data, status);
		Map map = ((MappableMap)status.getStatus()).getMap();
		map.put("title", title);
	}

	/**
	 * Each call replaces the status payload, so calling a second generate helper on the same
	 * status drops the first helper's keys.
	 */
	public static Map generateMap(Status status){
		Map map = new HashMap();
		status.setStatus(new MappableMap(map));
		return map;
	}

    public static Status generatePromptForReason(){
        Status status = new Status();
        generatePromptForReason(status);
        return status;
    }

    public static void generatePromptForReason(Status status){
		// The prompt value is just true, so the map reads promptForReason = true.
		generatePromptFor("promptForReason", true, status);
    }

    public static Status generatePermissionDenied(){
        Status status = new Status();
        generatePermissionDenied(status);
        return status;
    }

    /**
     * Unlike the map helpers, this sets a PermissionDenied object as the payload.
     */
    public static void generatePermissionDenied(Status status){
        status.setError(true);
        status.setStatus(new PermissionDenied());
    }

    public static Status generateLogout(){
        Status status = new Status();
        generateLogout(status);
        return status;
    }

    /**
     * Does not set the error flag, so the flag keeps whatever value the status already had.
     */
    public static void generateLogout(Status status){
        Map map = generateMap(status);
		map.put("logout", true);
    }

    /**
     * The number is stored as text; a nextQs of 3 puts "3" under "nextQS", and the error flag is
     * not touched.
     */
    public static void generateNextQS(Status status, int nextQs){
        Map map = generateMap(status);
		map.put("nextQS", Integer.toString(nextQs));
    }
}
