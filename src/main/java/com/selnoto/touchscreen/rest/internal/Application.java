/*
 * Receives internal requests, checks that the store is loaded and the terminal enabled, and then
 * answers on a new thread. The URL is split on slashes, the segment after the first "internal"
 * picks a handler, and the rest of the tokenizer goes to that handler to read ids and sub-paths.
 * Each handler returns a reply or null; null becomes a status reply and an exception becomes a
 * status carrying its message, so a failing handler still produces an answer through
 * Manager.sendMessage. The generateResponseMessage overloads stamp every reply built with them
 * with this terminal's id and the current time.
 */
package com.selnoto.touchscreen.rest.internal;

import com.codename1.io.Log;
import com.selnoto.db.Mappable;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreManager;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.WrongMasterException;
import com.selnoto.touchscreen.ui.NewPaymentInfo;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class Application {
    
    /**
     * Returns as soon as the work thread starts; the reply is sent later from that thread.
     * Readiness is checked on Manager.getStore(), while the handlers receive the store argument.
     */
    public static void handleRequest(Store store, RequestEventMessage message) throws Exception {
        if (Manager.getStore().isLoaded()) {
            if (!Manager.getTerminal().isDisabled()) {
                new Thread(()->{
                    try {
                        // The terminal is read again inside the thread and handed to every
                        // handler.
                        Terminal terminal = Manager.getTerminal();
                        ResponseEventMessage response = null;
                        StringTokenizer st = new StringTokenizer(message.getUrl(), "/");
                        // Payment and order query inputs are logged by class name only
                        if (message.getMappable() == null || !(message.getMappable() instanceof NewPaymentInfo || message.getMappable() instanceof com.selnoto.rest.internal.CustomerOrderRest.GetOrdersInput)) {
                            // Other payloads, and messages with no payload, are written to the log
                            // in full as JSON.
                            Log.p("************ com.selnoto.touchscreen.rest.internal.Application.handleRequest: " + ObjectMapperProvider.getDefaultMapper().writeValueAsString(message));
                        } else {
                            Log.p("************ com.selnoto.touchscreen.rest.internal.Application.handleRequest: " +  ((message.getMappable() == null) ? "null" :  message.getMappable().getClass().getName()));
                        }
                        // Scans tokens up to the first "internal" and takes the token after it as
                        // the handler name; for example "/api/internal/order/12" gives method
                        // "order" and leaves "12" in st. If "internal" is absent or is the last
                        // token, foundInternal stays false and no handler runs.
                        String method = null;
                        boolean foundInternal = false;
                        while (st.hasMoreTokens() && !foundInternal) {
                            method = st.nextToken();
                            if (method.equals("internal")) {
                                if (st.hasMoreElements()) {
                                    method = st.nextToken();
                                    foundInternal = true;
                                }
                            }
                        }
                        if (foundInternal && method != null) {
                            // Names match case-sensitively; an unknown name matches no case and
                            // leaves response null. Each handler consumes the remaining tokens
                            // itself, and st is not read again here after the switch.
                            switch (method) {
                                case "order":
                                    response = CustomerOrderRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "preparation":
                                    response = PreparationRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "user":
                                    response = UserRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "attendance":
                                    response = AttendanceRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "printer":
                                    response = PrinterRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "store":
                                    response = StoreRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "terminal":
                                    response = TerminalRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "discount":
                                    response = DiscountRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "tax":
                                    response = TaxRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "message":
                                    response = MessageRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "paymentTerminal":
                                    response = PaymentTerminalRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "cashDrawer":
                                    response = CashDrawerRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "cashInOut":
                                    response = CashInOutRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "safe":
                                    response = SafeRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "file":
                                    response = FileRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "preparationGroup":
                                    response = PreparationGroupRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "section":
                                    response = SectionRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "area":
                                    response = AreaRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "permission":
                                    response = PermissionRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "role":
                                    response = RoleRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "recipe":
                                    response = RecipeRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "recipeGroup":
                                    response = RecipeGroupRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "menu":
                                    response = MenuRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "item":
                                    response = ItemRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "customMeasurementUnit":
                                    response = CustomMeasurementUnitRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "charity":
                                    response = CharityRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "customPaymentType":
                                    response = CustomPaymentTypeRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "ingredient":
                                    response = IngredientRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "authRequest":
                                    response = AuthRequestRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "payment":
                                    response = PaymentRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "schedule":
                                    response = ScheduleRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "callerId":
                                    response = CallerIdRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "comboGroup":
                                    response = ComboGroupRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "comp":
                                    response = CompRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "broadcastMessage":
                                    response = BroadcastMessageRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "kitchenDisplay":
                                    response = KitchenDisplayRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "announcerStatus":
                                    response = AnnouncerStatusRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "areaLocation":
                                    response = AreaLocationRest.handleRequest(store, terminal, message, st);
                                    break;
                                case "areaShape":
                                    response = AreaShapeRest.handleRequest(store, terminal, message, st);
                                    break;
                            }
                        }
                        // A null response means no route matched or the handler rejected the path
                        // or method, and it is answered with a status whose message is "Internal
                        // Server Error" rather than left unanswered.
                        if (response != null) {
                            // With DEBUG_JSON_RESPONSE set to true the whole reply is logged as
                            // JSON; otherwise only the class of its single mappable is logged, and
                            // nothing when there is none.
                            if (Manager.getStore() != null && Boolean.parseBoolean(Manager.getStore().getParam("DEBUG_JSON_RESPONSE"))) {
                                Log.p("************ com.selnoto.touchscreen.rest.internal.Application.handleRequest (Response): " + ObjectMapperProvider.getDefaultMapper().writeValueAsString(response));
                            } else if(response.getMappable() != null){
                                Log.p("************ com.selnoto.touchscreen.rest.internal.Application.handleRequest (Response): " + response.getMappable().getClass().getName());
                            }
                            Manager.sendMessage(response);
                        } else {
                            Manager.sendMessage(generateResponseMessage(message, new Status(true, 0, "Internal Server Error")));
                        }
                    } catch (Exception ex) {
                        Log.e(ex);
                        try {
                            // The reply text is the exception message, which reads "null" when the
                            // message is null. A WrongMasterException is prefixed with its class
                            // name, as in "com.selnoto.touchscreen.WrongMasterException: "
                            // followed by the message, which keeps its type visible to the
                            // requester. The inner try only logs a failed send, so it cannot
                            // escape the thread.
                            Manager.sendMessage(generateResponseMessage(message, new Status(true, 0, (ex instanceof WrongMasterException ? ex.getClass().getName() + ": " : "") + ex.getMessage())));
                        } catch (Exception e) {
                            Log.e(e);
                        }
                    }
                }, "Application handleRequest").start();
            } else {
                // Rejected requests are answered on the calling thread through
                // populateAndSendMessage, with the localized TERMINAL_DISABLED text and a
                // TerminalDisabled object in the status.
                ResourceBundle resourceBundle = ResourceBundle.getInstance();
                Manager.populateAndSendMessage(generateResponseMessage(message, new Status(true, 0, resourceBundle.getString("TERMINAL_DISABLED"), new StoreManager.TerminalDisabled())));
            }
        } else {
            // Until the store has loaded, every request gets this fixed English text instead.
            Manager.populateAndSendMessage(generateResponseMessage(message, new Status(true, 0, "Store not loaded yet")));
        }
    }

    /**
     * Builds a reply with no payload. The cast selects the Mappable overload, because a bare null
     * would fit both that and the List overload and would not compile.
     */
    public static ResponseEventMessage generateResponseMessage(RequestEventMessage requestEvent) {
        return generateResponseMessage(requestEvent, (Mappable)null);
    }

    /**
     * Stamps the reply with this terminal's id and the current time, so Manager.getTerminal() must
     * already be set.
     */
    public static ResponseEventMessage generateResponseMessage(RequestEventMessage requestEvent, Mappable mappable) {
        ResponseEventMessage response = new ResponseEventMessage(requestEvent, mappable);
        response.setSourceId(Manager.getTerminal().getId());
        response.setDate(new Date());
        return response;
    }

    /**
     * Applies the same stamping to a list payload, which handlers use when they return many
     * records.
     */
    public static ResponseEventMessage generateResponseMessage(RequestEventMessage requestEvent, List<Mappable> list) {
        ResponseEventMessage response = new ResponseEventMessage(requestEvent, list);
        response.setSourceId(Manager.getTerminal().getId());
        response.setDate(new Date());
        return response;
    }

    /**
     * Builds a Status with only the error flag and the message set; every other field keeps
     * whatever the no-argument Status constructor gives it.
     */
    public static Status generateErrorStatus(String message) {
        Status status = new Status();
        status.setError(true);
        status.setMessage(message);
        return status;
    }
}
