/*
 * Routes user-related UI requests by reading the remaining URI path segments from a tokenizer and
 * choosing a handler from them and from the request method. User lookups and lock state are served
 * locally through the Store and the remote lock event manager. Track1, fmd and named-parameter
 * changes are forwarded as REST calls to the store's server, each with the configured connect and
 * read timeouts. Parameter changes update the locally held user only after the server reports
 * success. A path or method that matches no case produces a null response.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.rest.Rest;
import com.selnoto.db.MappableBoolean;
import com.selnoto.db.MappableMap;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;

import java.util.StringTokenizer;

public class UserRest {
    /**
     * Consumes tokens left to right: the first is either the literal employeeNumber or a user id,
     * the second a command, and any further tokens are arguments. For example, with tokens 42 and
     * lock, a GET calls lock for user 42. The single token 42 returns that user. With 42, shift
     * and day, a GET adds parameter shift=day. With 42 and shift, a DELETE removes it. A POST to
     * lock, or an empty tokenizer, leaves the response null.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage message, Store store, Terminal terminal, 
            StringTokenizer uriTokens) throws Exception {
        UIResponseEventMessage response = null;
        if (uriTokens.hasMoreElements()) {
            String userId = uriTokens.nextToken();
            switch (userId) {
                // employeeNumber with no following token returns null rather than being treated as
                // a user id.
                case "employeeNumber": 
                    if (uriTokens.hasMoreTokens()) {
                        response = getUserByEmployeeNumber(message, store, uriTokens.nextToken());
                    }
                    break;
                default:
                    if (uriTokens.hasMoreTokens()) {
                        String command = uriTokens.nextToken();
                        switch (command) {
                            case "unlock": if (message.isGet()) {
                                    response = unlock(message, store, userId);
                                }
                                break;
                            case "lock": if (message.isGet()) {
                                    response = lock(message, store, false, userId);
                                }
                                break;
                            case "isLocked": if (message.isGet()) {
                                    // Long.parseLong throws NumberFormatException for a
                                    // non-numeric id, and that exception propagates out of
                                    // handleRequest. The boolean is wrapped in MappableBoolean so
                                    // it can be sent as a response payload.
                                    response = Application.generateResponseMessage(message, new MappableBoolean(Manager.getRemoteLockEventManager().isUserLocked(store.getUser(Long.parseLong(userId)))));
                                }
                                break;
                            case "track1": if (message.isPost()) {
                                    response = writeTrack1(message, store, userId);
                                } else if (message.isDelete()) {
                                    response = clearTrack1(message, store, userId);
                                }
                                break;
                            case "fmd": if (message.isPost()) {
                                    response = writeFmd(message, store, userId);
                                } else if (message.isDelete()) {
                                    response = clearFmd(message, store, userId);
                                }
                                break;
                            // Any other command token is taken as a parameter name. A GET also
                            // needs a value token, otherwise the response stays null. A DELETE
                            // ignores any tokens after the name.
                            default:
                                if (uriTokens.hasMoreTokens()) {
                                    String name = uriTokens.nextToken();
                                    if (message.isGet() && uriTokens.hasMoreTokens()) {
                                        response = addParam(message, store, userId, name, uriTokens.nextToken());
                                    } else if (message.isDelete()) {
                                        response = removeParam(message, store, userId, name);
                                    }
                                }
                        }
                    } else {
                        response = getUser(message, store, userId);
                    }
            }
        }
        return response;
    }
    
    private static UIResponseEventMessage getUserByEmployeeNumber(UIRequestEventMessage message, Store store, String employeeNumber) throws Exception {
        return Application.generateResponseMessage(message, store.getUserByEmployeeNumber(employeeNumber));
    }
    
    /**
     * The only call site passes force as false. The Status created here is handed to lockUser, and
     * that same object becomes the response payload.
     */
    private static UIResponseEventMessage lock(UIRequestEventMessage message, Store store, boolean force, String userId) throws Exception {
        com.selnoto.util.Status status = new com.selnoto.util.Status();
        Manager.getRemoteLockEventManager().lockUser(store.getUser(Long.parseLong(userId)), true, force, status);
        return Application.generateResponseMessage(message, status);
    }

    /**
     * The response carries no payload, only the reply to the original message.
     */
    private static UIResponseEventMessage unlock(UIRequestEventMessage message, Store store, String userId) throws Exception {
        Manager.getRemoteLockEventManager().unLockUser(store.getUser(Long.parseLong(userId)));
        return Application.generateResponseMessage(message);
    }

    private static UIResponseEventMessage getUser(UIRequestEventMessage message, Store store, String userId) throws Exception {
        return Application.generateResponseMessage(message, store.getUser(Long.parseLong(userId)));
    }

    /**
     * The request body must be a MappableMap. Its map is serialized to JSON and POSTed to
     * /user/{id}/track1 on the store's server. Any other body type returns an Invalid request.
     * error status without contacting the server.
     */
    private static UIResponseEventMessage writeTrack1(UIRequestEventMessage message, Store store, String userId) throws Exception {
        UIResponseEventMessage response;
        if (message.getMappable() instanceof MappableMap) {
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            // Basic auth uses the store id as a decimal string for the user name and the device
            // udid as the password. The timeouts are applied both to the request and to
            // fetchAsString.
            FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/user/" + userId + "/track1")
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .body(mapper.writeValueAsString(((MappableMap)message.getMappable()).getMap()))
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);
            
            // On success the UI receives a newly constructed Status instead of the fetch status.
            // On failure the fetch status is passed through unchanged.
            if (result.getStatus().isSuccess()) {
                response = Application.generateResponseMessage(message, new com.selnoto.util.Status());
            } else {
                response = Application.generateResponseMessage(message, result.getStatus());
            }
        } else {
            response = Application.generateResponseMessage(message, Application.generateErrorStatus("Invalid request."));
        }
        return response;
    }

    /**
     * Sends a DELETE with no body to /user/{id}/track1 and maps success and failure the same way
     * writeTrack1 does.
     */
    private static UIResponseEventMessage clearTrack1(UIRequestEventMessage message, Store store, String userId) throws Exception {
        ObjectMapperProvider.getDefaultMapper();
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(Rest.delete(RestClient.getServerUrl(store) + "/user/" + userId + "/track1")
            .timeout(connectTimeout)
            .readTimeout(readTimeout)
            .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
            .jsonContent(), connectTimeout, readTimeout);

        UIResponseEventMessage response;
        if (result.getStatus().isSuccess()) {
            response = Application.generateResponseMessage(message, new com.selnoto.util.Status());
        } else {
            response = Application.generateResponseMessage(message, result.getStatus());
        }
        return response;
    }

    /**
     * Mirrors writeTrack1, but targets /user/{id}/fmd and has the same MappableMap requirement for
     * the body.
     */
    private static UIResponseEventMessage writeFmd(UIRequestEventMessage message, Store store, String userId) throws Exception {
        UIResponseEventMessage response;
        if (message.getMappable() instanceof MappableMap) {
            ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
            int connectTimeout = Configuration.getSocketConnectTimeout();
            int readTimeout = Configuration.getSocketReadTimeout();
            FetchResult result = FetchResult.fetchAsString(Rest.post(RestClient.getServerUrl(store) + "/user/" + userId + "/fmd")
                    .timeout(connectTimeout)
                    .readTimeout(readTimeout)
                    .body(mapper.writeValueAsString(((MappableMap)message.getMappable()).getMap()))
                    .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                    .jsonContent(), connectTimeout, readTimeout);
            if (result.getStatus().isSuccess()) {
                response = Application.generateResponseMessage(message, new com.selnoto.util.Status());
            } else {
                response = Application.generateResponseMessage(message, result.getStatus());
            }
        } else {
            response = Application.generateResponseMessage(message, Application.generateErrorStatus("Invalid request."));
        }
        return response;
    }

    /**
     * Unlike clearTrack1, this returns the fetch status itself whether or not the call succeeded.
     */
    private static UIResponseEventMessage clearFmd(UIRequestEventMessage message, Store store, String userId) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(Rest.delete(RestClient.getServerUrl(store) + "/user/" + userId + "/fmd")
                .timeout(connectTimeout)
                .readTimeout(readTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                .jsonContent(), connectTimeout, readTimeout);
        return Application.generateResponseMessage(message, result.getStatus());
    }

    /**
     * The name and value are concatenated into the path as given. For example, user 42, name shift
     * and value day gives a GET to {server}/user/42/shift/day.
     */
    public static UIResponseEventMessage addParam(UIRequestEventMessage message, Store store, String userId, String name, String value) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/user/" + userId + "/" + name + "/" + value)
                .timeout(connectTimeout)
                .readTimeout(readTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                .jsonContent(), connectTimeout, readTimeout);       
        // The locally held user changes only when the server call succeeds, so a failed call
        // leaves local state as it was.
        if (result.getStatus().isSuccess()) {
            // The id is parsed only here, after the request has already been sent. A non-numeric
            // id therefore reaches the server and throws only if the call succeeded.
            store.getUser(Long.parseLong(userId)).addParam(name, value);
        }
        return Application.generateResponseMessage(message, result.getStatus());
    }
    
    /**
     * Sends a DELETE to /user/{id}/{name}. It follows the same rule as addParam: the local user is
     * changed only after the server reports success.
     */
    public static UIResponseEventMessage removeParam(UIRequestEventMessage message, Store store, String userId, String name) throws Exception {
        int connectTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(Rest.delete(RestClient.getServerUrl(store) + "/user/" + userId + "/" + name)
                .timeout(connectTimeout)
                .readTimeout(readTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                .jsonContent(), connectTimeout, readTimeout);
        if (result.getStatus().isSuccess()) {
            // The parameter is removed by name alone, so no value is needed for deletion.
            store.getUser(Long.parseLong(userId)).removeParam(name);
        }
        return Application.generateResponseMessage(message, result.getStatus());
    }

}
