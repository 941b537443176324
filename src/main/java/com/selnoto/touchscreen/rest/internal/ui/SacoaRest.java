/*
 * Sends UI requests, chosen by the remaining path tokens, to a remote POS service whose base
 * address is the store's SACOA_URL parameter, and turns each JSON reply into a UI response. The
 * next token picks the operation: login, card number or balance lookup, card authorization,
 * product listing, or cart commit, either from the current order (GET) or from posted commands
 * (POST). All calls share the static token and empId set by login. The fetching operations call
 * login first, and login does nothing while a token is cached. A reply with statusCode 401 clears
 * the token, logs in again and repeats the call once; the thread-local RETRYING flag stops any
 * further repeat.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.Log;
import com.codename1.io.rest.Rest;
import com.codename1.util.regex.StringReader;
import com.selnoto.MainSelection;
import com.selnoto.db.MappableList;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.CustomerOrder;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.SacoaSelection;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.util.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class SacoaRest {
    /**
     * Session token from the last successful login. Null means not logged in, so the next login
     * call posts credentials. It is static, so every request in the process shares it.
     */
    private static String token;
    /**
     * Employee id from the login reply, stored as a decimal string: a JSON value of 42 or 42.0
     * both become "42" through longValue.
     */
    private static String empId;
    private static Map<String, Object> activationButtonMap;
    /**
     * Set only while a request repeats itself after a 401 and a fresh login; a 401 seen while it
     * is set ends with an error instead of another repeat. Because it is thread-local, it marks
     * only the current thread's call chain.
     */
    private static final ThreadLocal<Boolean> RETRYING = new ThreadLocal<>();

    /**
     * Reads the first remaining token as the operation and later tokens as its arguments. Accepted
     * paths are login, card/number/{n}, card/balance/{n}, authorize/{card}/trustee/{t}, products
     * and commitCart. Any path or HTTP method that fits no case returns null, for example a POST
     * to login or card/balance with no number.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage message, Store store, Terminal terminal, StringTokenizer tokenizer) throws Exception {
        UIResponseEventMessage currentResponseMessage = null;
        if (tokenizer.hasMoreElements()) {
            String s = tokenizer.nextToken();
            switch (s) {
                case "login":
                    if (message.isGet()) {
                        // Clearing the cached token forces this login to post credentials instead
                        // of reusing the current session.
                        token = null;
                        currentResponseMessage = login(message, store, terminal);
                    }
                    break;
                case "card":
                    if (tokenizer.hasMoreTokens()) {
                        String s1 = tokenizer.nextToken();
                        switch (s1) {
                            case "number":
                                if (tokenizer.hasMoreTokens() && message.isGet()) {
                                    currentResponseMessage = getCardNumber(message, store, terminal, tokenizer.nextToken());
                                }
                                break;
                            case "balance":
                                if (tokenizer.hasMoreTokens() && message.isGet()) {
                                    currentResponseMessage = getCardBalance(message, store, terminal, tokenizer.nextToken());
                                }
                                break;
                        }
                    }
                    break;
                case "authorize":
                    if (tokenizer.hasMoreTokens()) {
                        String cardNumber = tokenizer.nextToken();
                        // The nextToken call inside this test consumes the "trustee" keyword, so
                        // the nextToken in the call below yields the trustee value itself.
                        if (tokenizer.hasMoreTokens() && tokenizer.nextToken().equals("trustee") && tokenizer.hasMoreTokens() && message.isGet()) {
                            currentResponseMessage = authorize(message, store, terminal, cardNumber, tokenizer.nextToken());
                        }
                    }
                    break;
                case "products":
                    if (message.isGet()) {
                        currentResponseMessage = getProducts(message, store, terminal);
                    }
                    break;
                case "commitCart":
                    if (message.isGet()) {
                        currentResponseMessage = commitCart(message, store, terminal);
                    } else if (message.isPost()) {
                        // The POST body is cast to a MappableList, and its list of command maps
                        // goes to the commit endpoint unchanged.
                        currentResponseMessage = commitCart(message, store, terminal, ((MappableList) message.getMappable()).getList());
                    }
                    break;
            }
        }
        return currentResponseMessage;
    }

    /**
     * Base address of the remote service; each endpoint path such as /login or /posApi/products is
     * appended to it.
     */
    private static String getUrl(Store store) {
        return store.getParam("SACOA_URL");
    }

    /**
     * On success the raw JSON login reply is the response body; otherwise the Status holding the
     * error is returned.
     */
    private static UIResponseEventMessage login(UIRequestEventMessage message, Store store, Terminal terminal) throws Exception {
        Status status = new Status();
        if (login(store, status)) {
            return Application.generateResponseMessage(message, status.getMessage());
        } else {
            return Application.generateResponseMessage(message, status);
        }
    }

    /**
     * Posts the user and password from store parameters. If the reply body's authorized flag is
     * true, it caches token and empId and puts the raw reply text into status. While a token is
     * cached it sends nothing, so callers can run it before every request. Returns whether a token
     * is held afterwards; failures are written into status.
     */
    public static boolean login(Store store, Status status) throws Exception {
        if (token == null) {
            Map<String, Object> postData = new HashMap<String, Object>();
            postData.put("user", store.getParam("SACOA_USERNAME"));
            postData.put("pass", store.getParam("SACOA_PASSWORD"));
            postData.put("computerId", "1");
            int connectionTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            // Timeouts come from the shared configuration and are passed both to the request and
            // to fetchAsString; the body is postData serialized as JSON.
            FetchResult result = FetchResult.fetchAsString(Rest.post(getUrl(store) + "/login").body(ObjectMapperProvider.getDefaultMapper().writeValueAsString(postData)).timeout(connectionTimeout).readTimeout(readTimeout).jsonContent(), connectionTimeout, readTimeout);
            if (result.getStatus().isSuccess()) {
                try {
                    Map responseMap = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                    Map body = (Map) responseMap.get("body");
                    // The flag may arrive as a JSON boolean or as a string. A string counts only
                    // if it equals "true" ignoring case, so "TRUE" authorizes and "yes" or a
                    // missing value does not.
                    boolean authorized = body.get("authorized") instanceof Boolean ? ((Boolean) body.get("authorized")).booleanValue() : Boolean.parseBoolean((String) body.get("authorized"));
                    if (authorized) {
                        token = (String) body.get("token");
                        empId = Long.toString(((Number) body.get("empId")).longValue());
                        status.setMessage(result.getResponseData());
                    } else {
                        status.setError(true);
                        status.setMessage((String) body.get("error"));
                    }
                } catch (Exception ex) {
                    status.setError(true);
                    status.setCode(0);
                    status.setMessage(ex.getMessage());
                }
            } else {
                status.setError(result.getStatus().isError());
                status.setMessage(result.getStatus().getMessage());
            }
        }
        return token != null;
    }

    /**
     * Always answers with the Status, which carries no error when the trustee was authorized for
     * the card.
     */
    private static UIResponseEventMessage authorize(UIRequestEventMessage message, Store store, Terminal terminal, String cardNumber, String trustee) throws Exception {
        Status status = new Status();
        authorize(store, status, cardNumber, trustee);
        return Application.generateResponseMessage(message, status);
    }

    /**
     * Asks the service whether the trustee may use the card. It does not call login, so it sends
     * whatever token and empId the last login left. The result is true only when the reply body
     * has errorCode 0. Every other outcome sets an error in status and returns false.
     */
    public static boolean authorize(Store store, Status status, String cardNumber, String trustee) throws Exception {
        Boolean authorized = false;
        Map<String, Object> postData = new HashMap<>();
        postData.put("computerId", "1");
        postData.put("empId", empId);
        postData.put("token", token);
        postData.put("cardNumber", cardNumber);
        postData.put("trustee", trustee);
        int connectionTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(Rest.post(getUrl(store) + "/posApi/authorize").body(ObjectMapperProvider.getDefaultMapper().writeValueAsString(postData)).timeout(connectionTimeout).readTimeout(readTimeout).jsonContent(), connectionTimeout, readTimeout);
        if (result.getStatus().isSuccess()) {
            try {
                Map responseMap = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                Map body = (Map) responseMap.get("body");
                Number errorCode = (Number) body.get("errorCode");
                // Example: errorCode 0 authorizes; 5, or no errorCode at all, gives the generic
                // not-authorized message.
                if (errorCode == null || errorCode.intValue() != 0) {
                    status.setError(true);
                    status.setCode(0);
                    status.setMessage("Sacoa User Not Authorized.");
                } else {
                    authorized = true;
                }
            } catch (Exception ex) {
                status.setError(true);
                status.setCode(0);
                status.setMessage(ex.getMessage());
            }
        } else {
            status.setError(result.getStatus().isError());
            status.setMessage(result.getStatus().getMessage());
        }
        return authorized;
    }

    private static UIResponseEventMessage getProducts(UIRequestEventMessage message, Store store, Terminal terminal) throws Exception {
        Status status = new Status();
        login(store, status);
        UIResponseEventMessage currentResponseMessage = null;
        if (token != null) {
            Map<String, Object> postData = new HashMap<String, Object>();
            postData.put("empId", empId);
            postData.put("token", token);
            postData.put("posName", "POS01");
            int connectionTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult result = FetchResult.fetchAsString(Rest.post(getUrl(store) + "/posApi/products").body(ObjectMapperProvider.getDefaultMapper().writeValueAsString(postData)).timeout(connectionTimeout).readTimeout(readTimeout).jsonContent(), connectionTimeout, readTimeout);
            if (result.getStatus().isSuccess()) {
                try {
                    Map responseMap = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                    Object statusCode = responseMap.get("statusCode");
                    // A 401 inside a transport-level success means the session expired. The token
                    // is dropped, login runs again and the whole request is repeated once.
                    if (statusCode != null && statusCode instanceof Number && ((Number) statusCode).intValue() == 401) {
                        token = null;
                        status.reset();
                        if (RETRYING.get() != null) {
                            currentResponseMessage = Application.generateResponseMessage(message, new Status(true, 401, "Sacoa session rejected after login."));
                        } else if (login(store, status)) {
                            RETRYING.set(Boolean.TRUE);
                            try {
                                currentResponseMessage = getProducts(message, store, terminal);
                            } finally {
                                // Removing the flag in finally lets later requests on this thread
                                // retry again, even when the repeated call throws.
                                RETRYING.remove();
                            }
                        } else {
                            currentResponseMessage = Application.generateResponseMessage(message, status);
                        }
                    } else {
                        Map body = (Map) responseMap.get("body");
                        if (body != null && ((Number) body.get("errorCode")).intValue() == 0) {
                            ArrayList payLoadList = (ArrayList) body.get("payLoad");
                            for (Object payload : payLoadList) {
                                Map payloadMap = (Map) payload;
                                ArrayList buttonsList = (ArrayList) payloadMap.get("buttons");
                                // The break ends only this buttons loop, so scanning goes on with
                                // the next payload entry, and a match there overwrites the earlier
                                // one. The stored value is the button map itself.
                                for (Map button : (ArrayList<Map>) buttonsList) {
                                    String command = (String) button.get("command");
                                    if (command != null && command.equals("@CARD_SELL")) {
                                        activationButtonMap = button;
                                        break;
                                    }
                                }
                            }
                        }
                        currentResponseMessage = Application.generateResponseMessage(message, result.getResponseData());
                    }
                } catch (Exception ex) {
                    // Logged here because the UI receives only the exception message.
                    Log.e(ex);
                    currentResponseMessage = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
                }
            } else {
                currentResponseMessage = Application.generateResponseMessage(message, result.getStatus());
            }
        } else {
            currentResponseMessage = Application.generateResponseMessage(message, status);
        }
        return currentResponseMessage;
    }

    /**
     * GET form: commits the order's unfinalized card selections while holding the order lock
     * across all remote calls. If there is no current order, it returns an error telling the UI to
     * check out first. Any exception becomes an error response, and the lock is released in every
     * case.
     */
    private static UIResponseEventMessage commitCart(UIRequestEventMessage message, Store store, Terminal terminal) throws Exception {
        UIResponseEventMessage currentResponseMessage = null;
        Manager.getOrderManager().getOrderLock().lock();
        try {
            CustomerOrder customerOrder = Manager.getOrderManager().getOrder();
            if (customerOrder != null) {
                Status status = new Status();
                commitCart(store, terminal, customerOrder, status);
                currentResponseMessage = Application.generateResponseMessage(message, status);
            } else {
                currentResponseMessage = Application.generateResponseMessage(message, new Status(true, 0, "Use checkout endpoint to check out order before calling commitCart."));
            }
        } catch (Exception ex) {
            currentResponseMessage = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
        } finally {
            Manager.getOrderManager().getOrderLock().unlock();
        }
        return currentResponseMessage;
    }

    /**
     * Commits each active SacoaSelection that is not finalized in its own one-command request, so
     * one failure does not stop the rest. Returns true if at least one selection committed, and
     * then status carries a new UI Order. Failures are joined into status's message, so a true
     * result can still come with an error set.
     */
    public static boolean commitCart(final Store store, final Terminal terminal, final CustomerOrder customerOrder, final Status status) throws Exception {
        boolean saved = false;
        // Either condition allows the commit. With neither, nothing is sent and false is returned
        // with status untouched.
        if (customerOrder.allowClose(store) || Boolean.parseBoolean(store.getParam("SACOA_COMMIT_CART_ON_SEND"))) {
            if (customerOrder.hasUnfinalizedSacoaSelection()) {
                List<Status> errorList = new ArrayList<>();
                for (MainSelection selection : customerOrder.getActiveSelections()) {
                    if (selection instanceof SacoaSelection && !((SacoaSelection) selection).isFinalized()) {
                        List<Map> commands = new ArrayList<>();
                        try {
                            SacoaSelection sacoaSelection = (SacoaSelection) selection;
                            // The selection's stored JSON is the command record itself. Before
                            // sending, every param that has a qty key gets the selection's
                            // quantity, so a param with qty 1 on a selection of quantity 3 is sent
                            // with qty 3. Params without qty stay as they are.
                            Map record = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(sacoaSelection.getJsonData()));
                            ArrayList params = (ArrayList) record.get("params");
                            if (params != null && !params.isEmpty()) {
                                for (Object object : params) {
                                    if (object instanceof Map) {
                                        Map param = (Map) object;
                                        if (param.get("qty") != null) {
                                            param.put("qty", selection.getQuantity());
                                        }
                                    }
                                }
                            }
                            commands.add(record);
                            Status s = new Status();
                            if (SacoaRest.commitCart(store, terminal, commands, s)) {
                                // The inner commit leaves the raw reply text in s's message. A
                                // body errorCode of 0 counts as committed and clears the
                                // selection's JSON data; any other code is recorded with the
                                // body's msg.
                                if (s.getMessage() != null && !s.getMessage().isEmpty()) {
                                    Map responseMap = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(s.getMessage()));
                                    Map body = (Map) responseMap.get("body");
                                    String msg = (String) body.get("msg");
                                    Number errorCode = (Number) body.get("errorCode");
                                    if (errorCode.intValue() == 0) {
                                        saved = true;
                                        sacoaSelection.setJsonData(null);
                                    } else {
                                        errorList.add(new Status(true, errorCode.intValue(), msg, sacoaSelection));
                                    }
                                } else {
                                    // A successful call with no reply text is recorded with code
                                    // -1 and no message.
                                    errorList.add(new Status(true, -1, null, sacoaSelection));
                                }
                            } else {
                                // The failing selection is kept in the Status's status slot so the
                                // summary below can name it.
                                errorList.add(new Status(true, s.getCode().intValue(), s.getMessage(), sacoaSelection));
                            }
                        } catch (IOException ex) {
                            Log.e(ex);
                        }
                    }
                }
                if (!errorList.isEmpty()) {
                    // Builds one line per failure, for example: Unable to finalize SacoaSelection
                    // "Card" (Denied [Error Code 7]). Without a message the bracket is dropped,
                    // giving (Error Code -1). Lines are joined by newlines, with none after the
                    // last.
                    StringBuilder errorStringBuilder = new StringBuilder();
                    status.setError(true);
                    for (int i = 0; i < errorList.size(); i++) {
                        Status errorStatus = errorList.get(i);
                        SacoaSelection sacoaSelection = (SacoaSelection) errorStatus.getStatus();
                        boolean hasMessage = errorStatus.getMessage() != null && !errorStatus.getMessage().isEmpty();
                        errorStringBuilder.append("Unable to finalize SacoaSelection \"").append(sacoaSelection.getName()).append("\" (");
                        if (hasMessage) {
                            errorStringBuilder.append(errorStatus.getMessage()).append(" [");
                        }
                        errorStringBuilder.append("Error Code ").append(errorStatus.getCode());
                        if (hasMessage) {
                            errorStringBuilder.append("]");
                        }
                        errorStringBuilder.append(")");
                        if (i + 1 < errorList.size()) {
                            errorStringBuilder.append("\n");
                        }
                    }
                    status.setMessage(errorStringBuilder.toString());
                }
            }
        }
        // The updated Order is attached for the UI only when at least one selection was committed.
        if (saved) {
            status.setStatus(new com.selnoto.touchscreen.ui.Order(store, customerOrder, Manager.getOrderBackupManager()));
        }
        return saved;
    }

    /**
     * POST form: sends the posted commands unchanged. On success the raw reply text is the
     * response body; otherwise the Status is returned.
     */
    private static UIResponseEventMessage commitCart(UIRequestEventMessage message, Store store, Terminal terminal, List commands) throws Exception {
        Status status = new Status();
        if (commitCart(store, terminal, commands, status)) {
            return Application.generateResponseMessage(message, status.getMessage());
        } else {
            return Application.generateResponseMessage(message, status);
        }
    }

    /**
     * Logs in if needed, then posts the command list with the session fields; when SACOA_DEBUG is
     * true it logs the request and the reply. Returns true when the reply parses and has no 401
     * statusCode, leaving the raw reply in status's message. The body's own errorCode is not
     * checked here; that is left to the caller.
     */
    public static boolean commitCart(Store store, Terminal terminal, List commands, Status status) throws Exception {
        boolean ok = false;
        boolean logResponse = Boolean.parseBoolean(store.getParam("SACOA_DEBUG"));
        // If login fails, it has already written its error into status, token stays null and false
        // is returned.
        login(store, status);
        if (token != null) {
            Map<String, Object> postData = new HashMap<String, Object>();
            postData.put("empId", empId);
            postData.put("token", token);
            postData.put("posName", "POS01");
            postData.put("computerId", "1");
            postData.put("commands", commands);
            if (logResponse) {
                // Keep the session token out of the log
                Map<String, Object> logData = new HashMap<String, Object>(postData);
                logData.put("token", "***");
                Log.p("SACOA Request: ");
                Log.p(ObjectMapperProvider.getDefaultMapper().writeValueAsString(logData));
            }
            int connectionTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult result = FetchResult.fetchAsString(Rest.post(getUrl(store) + "/posApi/commitCart").body(ObjectMapperProvider.getDefaultMapper().writeValueAsString(postData)).timeout(connectionTimeout).readTimeout(readTimeout).jsonContent(), connectionTimeout, readTimeout);
            if (result.getStatus().isSuccess()) {
                try {
                    if (logResponse) {
                        Log.p("SACOA Response: ");
                        Log.p(result.getResponseData());
                    }
                    Map responseMap = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                    Object statusCode = responseMap.get("statusCode");
                    if (statusCode != null && statusCode instanceof Number && ((Number) statusCode).intValue() == 401) {
                        token = null;
                        status.reset();
                        if (RETRYING.get() != null) {
                            status.setError(true);
                            status.setCode(401);
                            status.setMessage("Sacoa session rejected after login.");
                        } else if (login(store, status)) {
                            RETRYING.set(Boolean.TRUE);
                            try {
                                // The fresh login has just put its reply into status; a successful
                                // repeat overwrites that with the commit reply.
                                ok = commitCart(store, terminal, commands, status);
                            } finally {
                                RETRYING.remove();
                            }
                        }
                    } else {
                        ok = true;
                        status.setMessage(result.getResponseData());
                    }
                } catch (Exception ex) {
                    status.setError(true);
                    status.setCode(0);
                    status.setMessage(ex.getMessage());
                }
            } else {
                status.setError(result.getStatus().isError());
                status.setMessage(result.getStatus().getMessage());
            }
        }
        return ok;
    }

    /**
     * Looks up a card through the card number endpoint using the cached session and returns the
     * raw JSON reply; posId and extEmpId are always sent as "1". It uses the same 401 handling as
     * getProducts: re-login, then one repeat.
     */
    private static UIResponseEventMessage getCardNumber(UIRequestEventMessage message, Store store, Terminal terminal, String cardNumber) throws Exception {
        Status status = new Status();
        login(store, status);
        UIResponseEventMessage currentResponseMessage = null;
        if (token != null) {
            Map<String, Object> postData = new HashMap<String, Object>();
            postData.put("empId", empId);
            postData.put("token", token);
            postData.put("cardNumber", cardNumber);
            postData.put("posId", "1");
            postData.put("extEmpId", "1");
            int connectionTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult result = FetchResult.fetchAsString(Rest.post(getUrl(store) + "/card/getCardNumber").body(ObjectMapperProvider.getDefaultMapper().writeValueAsString(postData)).timeout(connectionTimeout).readTimeout(readTimeout).jsonContent(), connectionTimeout, readTimeout);
            if (result.getStatus().isSuccess()) {
                try {
                    Map responseMap = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                    Object statusCode = responseMap.get("statusCode");
                    if (statusCode != null && statusCode instanceof Number && ((Number) statusCode).intValue() == 401) {
                        token = null;
                        status.reset();
                        if (RETRYING.get() != null) {
                            currentResponseMessage = Application.generateResponseMessage(message, new Status(true, 401, "Sacoa session rejected after login."));
                        } else if (login(store, status)) {
                            RETRYING.set(Boolean.TRUE);
                            try {
                                currentResponseMessage = getCardNumber(message, store, terminal, cardNumber);
                            } finally {
                                RETRYING.remove();
                            }
                        } else {
                            currentResponseMessage = Application.generateResponseMessage(message, status);
                        }
                    } else {
                        currentResponseMessage = Application.generateResponseMessage(message, result.getResponseData());
                    }
                } catch (Exception ex) {
                    currentResponseMessage = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
                }
            } else {
                currentResponseMessage = Application.generateResponseMessage(message, result.getStatus());
            }
        } else {
            currentResponseMessage = Application.generateResponseMessage(message, status);
        }
        return currentResponseMessage;
    }

    /**
     * Same flow as getCardNumber, but against the balance endpoint; the reply is passed to the UI
     * without checking its body.
     */
    private static UIResponseEventMessage getCardBalance(UIRequestEventMessage message, Store store, Terminal terminal, String cardNumber) throws Exception {
        Status status = new Status();
        login(store, status);
        UIResponseEventMessage currentResponseMessage = null;
        if (token != null) {
            Map<String, Object> postData = new HashMap<String, Object>();
            postData.put("empId", empId);
            postData.put("token", token);
            postData.put("cardNumber", cardNumber);
            postData.put("posId", "1");
            postData.put("extEmpId", "1");
            int connectionTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult result = FetchResult.fetchAsString(Rest.post(getUrl(store) + "/card/balance").body(ObjectMapperProvider.getDefaultMapper().writeValueAsString(postData)).timeout(connectionTimeout).readTimeout(readTimeout).jsonContent(), connectionTimeout, readTimeout);
            if (result.getStatus().isSuccess()) {
                try {
                    Map responseMap = ObjectMapperProvider.getJSONParser().parseJSON(new StringReader(result.getResponseData()));
                    Object statusCode = responseMap.get("statusCode");
                    if (statusCode != null && statusCode instanceof Number && ((Number) statusCode).intValue() == 401) {
                        token = null;
                        status.reset();
                        if (RETRYING.get() != null) {
                            currentResponseMessage = Application.generateResponseMessage(message, new Status(true, 401, "Sacoa session rejected after login."));
                        } else if (login(store, status)) {
                            RETRYING.set(Boolean.TRUE);
                            try {
                                currentResponseMessage = getCardBalance(message, store, terminal, cardNumber);
                            } finally {
                                RETRYING.remove();
                            }
                        } else {
                            currentResponseMessage = Application.generateResponseMessage(message, status);
                        }
                    } else {
                        currentResponseMessage = Application.generateResponseMessage(message, result.getResponseData());
                    }
                } catch (Exception ex) {
                    currentResponseMessage = Application.generateResponseMessage(message, new Status(true, 0, ex.getMessage()));
                }
            } else {
                currentResponseMessage = Application.generateResponseMessage(message, result.getStatus());
            }
        } else {
            currentResponseMessage = Application.generateResponseMessage(message, status);
        }
        return currentResponseMessage;
    }

    public static Map<String, Object> getActivationButtonMap() {
        return activationButtonMap;
    }
}
