/*
 * Serves the UI's terminal requests: enabling or disabling this terminal across the store,
 * reporting status, passing card-swipe data to a keyboard-wedge reader, exit and reset, card
 * reader mode, and adding or removing terminal parameters. handleRequest takes the first path
 * token as the action and calls a helper. Enable and disable first check permission and payment
 * settlement, then notify every reachable peer terminal before changing local state and telling
 * the server. When a peer cannot be reached, the peers are sent the opposite state. Parameter
 * changes are sent to the server first and applied locally only after it succeeds.
 */
package com.valvaza.touchscreen.rest.internal.ui;

import com.codename1.io.rest.Rest;
import com.torberix.device.KeyboardWedgeReader;
import com.torberix.event.UIResponseEventMessage;
import com.torberix.util.ResourceBundle;
import com.torberix.util.Status;
import com.selnoto.one.SelnotoOne;
import com.valvaza.touchscreen.Configuration;
import com.valvaza.touchscreen.FetchResult;
import com.valvaza.touchscreen.Manager;
import com.valvaza.touchscreen.PaymentTerminal;
import com.valvaza.touchscreen.RestClient;
import com.valvaza.touchscreen.ValvaZa;
import com.valvaza.touchscreen.Store;
import com.valvaza.touchscreen.StoreClient;
import com.valvaza.touchscreen.Terminal;
import com.valvaza.touchscreen.UIRequestEventMessage;
import com.valvaza.touchscreen.User;
import com.valvaza.touchscreen.ui.TerminalStatus;
import com.valvaza.touchscreen.ui.TrackData;

import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class TerminalRest extends com.valvaza.rest.internal.TerminalRest {

    /**
     * Returns null for any request that matches no branch, and also for actions that build no
     * response, such as reset or an exit that goes ahead.
     */
    public static UIResponseEventMessage handleRequest(UIRequestEventMessage req, Store store, Terminal terminal, StringTokenizer tokenizer) throws Exception {
        UIResponseEventMessage response = null;

        if (tokenizer.hasMoreElements()) {
            String action = tokenizer.nextToken();
            switch (action) {
                case "enable":
                    if (tokenizer.hasMoreElements() && req.isGet()) {
                        // Boolean.parseBoolean gives false for any token other than a
                        // case-insensitive "true", so an unrecognised value is read as a disable
                        // request.
                        response = setEnabled(req, store, terminal, Boolean.parseBoolean(tokenizer.nextToken()));
                    }
                    break;
                case "status":
                    if (req.isGet()) {
                        response = Application.generateResponseMessage(req, new TerminalStatus(ValvaZa.getInstance()));
                    }
                    break;
                case "trackData":
                    if (req.isPost()) {
                        trackData(req);
                    }
                    break;
                case "reset":
                    if (req.isGet()) {
                        ValvaZa.getInstance().exitApplication(true);
                    }
                    break;
                case "exit":
                    if (req.isGet()) {
                        Status status = new Status();
                        // Exit needs no permission on a disabled or KVD terminal. Otherwise
                        // req.isGranted decides and records any denial in status.
                        if (Manager.getTerminal().isDisabled() || Manager.getTerminal().isKVD(store) || req.isGranted(store, "EXIT_APPLICATION", status)) {
                            ValvaZa.getInstance().exitApplication(false);
                        }
                        // A response is built only when the permission check wrote an error into
                        // status.
                        if(status.isError()) {
                            response = Application.generateResponseMessage(req, status);
                        }
                    } 
                    break;
                case "cardReader":
                    if (tokenizer.hasMoreElements() && req.isGet()) {
                        // Integer.parseInt throws on a non-numeric mode, and that exception
                        // propagates to the caller.
                        Manager.setCardReaderMode(Integer.parseInt(tokenizer.nextToken()));
                    }
                    break;
                default:
                    // Any other first token is read as a terminal id. For example, GET
                    // "12/COLOR/red" adds the parameter COLOR=red to terminal 12, and DELETE
                    // "12/COLOR" removes it.
                    if (tokenizer.hasMoreTokens()) {
                        String name = tokenizer.nextToken();
                        if (req.isGet() && tokenizer.hasMoreTokens()) {
                            response = addParam(req, store, action, name, tokenizer.nextToken());
                        } else if (req.isDelete()) {
                            response = removeParam(req, store, action, name);
                        }
                    }
                    break;
            }
        }

        return response;
    }

    /**
     * Enables or disables this terminal across the store and returns the resulting Status. The
     * acting user is the forced-by user when one is given, otherwise Manager.getUser().
     */
    private static UIResponseEventMessage setEnabled(UIRequestEventMessage req, Store store, Terminal terminal, boolean enabled) throws Exception {
        Status status = new Status();
        User user = req.getForcedByUser(store);
        // The body runs only when the request changes the state. Example: enabled is true while
        // isDisabledByUser() is true. A request for the state already in effect returns an empty
        // Status.
        if (enabled == terminal.isDisabledByUser()) {
            boolean authorized = false;
            // A forced-by user with ENABLE_DISABLE_TERMINAL is accepted first. Otherwise the
            // logged-in user's grant is checked, and a failure writes permission-denied into
            // status.
            if (req.getForcedBy() != null && req.getForcedByUser(store).isGranted("ENABLE_DISABLE_TERMINAL")) {
                authorized = true;
            } else if (Manager.getUser() != null && req.isGranted(store, "ENABLE_DISABLE_TERMINAL", status)) {
                authorized = true;
            } else {
                Application.generatePermissionDenied(status);
            }

            if (authorized) {
                com.torberix.util.ResourceBundle rb = ValvaZa.getResourceBundle();
                // The steps below run only when isUpdated() returns false. When it returns true,
                // the request ends with the TERMINAL_DISABLE_UPDATES_PENDING message.
                if (!Manager.getOrderManager().isUpdated()) {
                    // A local payment terminal must have all its payments settled first
                    if (terminal.getPaymentTerminal() != null && (terminal.getPaymentTerminal().getIp().equals("127.0.0.1") || terminal.getPaymentTerminal().getIp().equals("USB"))) {
                        // Both the full and the settled payment reference lists are fetched from
                        // the store server. One reference missing from the settled list cancels
                        // the request.
                        StoreClient client = new StoreClient();
                        com.valvaza.rest.internal.StoreRest.PaymentRefs refs = client.getPaymentRefs(StoreClient.getServerUrl(store), store, (PaymentTerminal) terminal.getPaymentTerminal());
                        com.valvaza.rest.internal.StoreRest.PaymentRefs settled = client.getSettledPaymentRefs(StoreClient.getServerUrl(store), store, (PaymentTerminal) terminal.getPaymentTerminal());
                        for (com.valvaza.rest.internal.StoreRest.PaymentRef ref : refs.getPaymentRefs()) {
                            if (!settled.containsRef(ref.getRef())) {
                                status.setError(true);
                                status.setMessage("Please close Payment Terminal " + terminal.getPaymentTerminal().getName());
                                authorized = false;
                                break;
                            }
                        }
                    } 
                    if (authorized) {
                        Date now = new Date();
                        if (!enabled) {
                            // Disabling requires every terminal to be reachable first. Enabling
                            // skips that check.
                            if (Manager.getStoreManager().terminalsReachable(status, true, true)) {
                                StoreClient client = new StoreClient();
                                status = setEnabled(client, store, terminal, user == null ? Manager.getUser() : user, now, enabled);
                                // Local state changes and the disable event are sent only after
                                // every peer accepted the change.
                                if (status.isSuccess()) {
                                    terminal.setDisabledByUser(user == null ? Manager.getUser() : user);
                                    terminal.setDisabledByUserOn(now);
                                    terminal.sendDisableTerminalEvent(user == null ? Manager.getUser() : user, now);
                                    try {
                                        client.setTerminalEnabledOnServer(store, terminal, user == null ? Manager.getUser() : user, now, enabled);
                                    } catch (Exception ex) {
                                        // A failed server update does not undo the change. The
                                        // terminal id is handed to the store manager instead.
                                        Manager.getStoreManager().addEnableDisableTerminal(terminal.getId());
                                    }
                                } else {
                                    // When a peer failed, the opposite state is sent to the peers.
                                    // The status of that call is discarded, so the response keeps
                                    // the original error.
                                    setEnabled(client, store, terminal, user == null ? Manager.getUser() : user, now, !enabled);
                                }
                            }
                        } else {
                            StoreClient client = new StoreClient();
                            status = setEnabled(client, store, terminal, user == null ? Manager.getUser() : user, now, enabled);
                            if (status.isSuccess()) {
                                terminal.setDisabledByUser(null);
                                terminal.setDisabledByUserOn(null);
                                try {
                                    client.setTerminalEnabledOnServer(store, terminal, user == null ? Manager.getUser() : user, now, enabled);
                                } catch (Exception ex) {
                                    Manager.getStoreManager().addEnableDisableTerminal(terminal.getId());
                                }
                            } else {
                                setEnabled(client, store, terminal, user == null ? Manager.getUser() : user, now, !enabled);
                            }
                        }
                    }
                } else {
                    status.setError(true);
                    status.setMessage(rb.getString("TERMINAL_DISABLE_UPDATES_PENDING"));
                }
            }
        }
        return Application.generateResponseMessage(req, status);
    }

    /**
     * Sends the new state to every peer terminal in the store and stops at the first failure.
     * Peers notified before that failure keep the new state until the caller reverses it.
     */
    private static Status setEnabled(StoreClient client, Store store, Terminal terminal, User user, Date now, boolean enabled) {
        Status status = new Status();
        Enumeration<com.valvaza.Terminal> termEnumeration = store.getTerminals();
        boolean success = true;
        while (termEnumeration.hasMoreElements() && success) {
            Terminal otherTerm = (Terminal) termEnumeration.nextElement();
            String saTerminalHost = otherTerm.getNetworkName();
            // Peers are skipped when they are this terminal, have no network name, are disabled,
            // are handhelds, or are KVD terminals.
            if (!otherTerm.equals(terminal) && saTerminalHost != null && saTerminalHost.length() > 0 && !otherTerm.isDisabled() && !otherTerm.isHandheld() && !otherTerm.isKVD(store)) {
                try {
                    client.setTerminalEnabled(otherTerm, store, terminal, user, now, enabled);
                } catch (Exception ex) {
                    com.torberix.util.ResourceBundle rb = ValvaZa.getResourceBundle();
                    status.setError(true);
                    // The error message names the first peer that could not be reached.
                    status.setMessage(rb.getString("TERMINAL_COMM_ERROR", new String[]{otherTerm.getNameAndArea()}));
                    success = false;
                }
            }
        }
        return status;
    }

    private static UIResponseEventMessage trackData(UIRequestEventMessage req) throws Exception {
        // Track data is used only when the body is a TrackData and the current card reader is a
        // KeyboardWedgeReader. Otherwise it is dropped, and the reply is still an empty success.
        if (req.getMappable() instanceof TrackData) {
            TrackData data = (TrackData) req.getMappable();
            if (Manager.getCardReader() instanceof KeyboardWedgeReader) {
                ((KeyboardWedgeReader) Manager.getCardReader()).processTrackData(data.getTrackData());
            }
        }
        return Application.generateResponseMessage(req);
    }

    /**
     * Sends the parameter to the server with a GET whose path holds id, key and value, using the
     * store id and device udid as basic-auth credentials. The local terminal is updated only after
     * the server succeeds, so local state follows the server's.
     */
    public static UIResponseEventMessage addParam(UIRequestEventMessage req, Store store, String id, String key, String value) throws Exception {
        int connectionTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest
                .get(RestClient.getServerUrl(store) + "/terminal/" + id + "/" + key + "/" + value)
                .timeout(connectionTimeout)
                .readTimeout(readTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                .jsonContent(), connectionTimeout, readTimeout);
        if (fetchResult.getStatus().isSuccess()) {
            Terminal t = store.getTerminal(Long.parseLong(id));
            t.addParam(key, value);
        }
        return Application.generateResponseMessage(req, fetchResult.getStatus());
    }

    /**
     * Works like addParam but sends an HTTP DELETE without a value, and removes the key locally
     * only after the server reports success.
     */
    public static UIResponseEventMessage removeParam(UIRequestEventMessage req, Store store, String id, String key) throws Exception {
        int connectionTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult fetchResult = FetchResult.fetchAsString(Rest
                .delete(RestClient.getServerUrl(store) + "/terminal/" + id + "/" + key)
                .timeout(connectionTimeout)
                .readTimeout(readTimeout)
                .basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid())
                .jsonContent(), connectionTimeout, readTimeout);
        if (fetchResult.getStatus().isSuccess()) {
            Terminal t = store.getTerminal(Long.parseLong(id));
            t.removeParam(key);
        }
        return Application.generateResponseMessage(req, fetchResult.getStatus());
    }
}
