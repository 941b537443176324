/*
 * Routes terminal-level UI requests: status, exit, enable or disable, reset, card reader mode and
 * track data. Any other first token is taken as a terminal id for adding or removing a server-side
 * parameter. Enable and disable is the longest path. It checks permission and pending order
 * updates, and it refuses to disable while an integrated payment terminal has unsettled
 * references. It then pushes the change to the other networked terminals, records it locally, and
 * sends it to the server, queueing that server call if it fails. exit only returns a response on a
 * permission error, and reset, cardReader and trackData always return null.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.codename1.io.rest.Rest;
import com.selnoto.device.KeyboardWedgeReader;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.one.SelnotoOne;
import com.selnoto.rest.internal.StoreRest.PaymentRef;
import com.selnoto.rest.internal.StoreRest.PaymentRefs;
import com.selnoto.touchscreen.Configuration;
import com.selnoto.touchscreen.FetchResult;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.PaymentTerminal;
import com.selnoto.touchscreen.RestClient;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.StoreClient;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;
import com.selnoto.touchscreen.User;
import com.selnoto.touchscreen.ui.TerminalStatus;
import com.selnoto.touchscreen.ui.TrackData;
import com.selnoto.util.ResourceBundle;
import com.selnoto.util.Status;

import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class TerminalRest extends com.selnoto.rest.internal.TerminalRest {
  
    /**
     * Reads the command first. No case checks for tokens left after its own argument.
     */
    public static UIResponseEventMessage handleRequest(final UIRequestEventMessage message, final Store store, final Terminal terminal, final StringTokenizer tok) throws Exception {
        
        UIResponseEventMessage response = null;
        if(tok.hasMoreElements()) {
            String command = tok.nextToken();
            switch(command) {
            
                case "status":
                    if(message.isGet()) {
                        response = Application.generateResponseMessage(message, new TerminalStatus(Selnoto.getInstance()));
                    }
                    break;

                case "exit":
                    if(message.isGet()) {
                        Status status = new Status();
                        // Exit skips the permission check when the terminal is disabled or isKVD,
                        // because isGranted is only evaluated when both are false. isGranted may
                        // fill status, which is returned only if it reports an error.
                        if(Manager.getTerminal().isDisabled() || Manager.getTerminal().isKVD(store) || message.isGranted(store, "EXIT_APPLICATION", status)) {
                            Selnoto.getInstance().exitApplication(false);
                        }
                        if(status.isError()) {
                            response = Application.generateResponseMessage(message, status);
                        }
                    }
                    break;

                case "enable":
                    if(tok.hasMoreElements()) {
                        if(message.isGet()) {
                            // Boolean.parseBoolean treats anything other than a case-insensitive
                            // 'true' as false, so enable/yes disables the terminal. The reset
                            // argument below is parsed the same way.
                            response = setEnabled(message, store, terminal, Boolean.parseBoolean(tok.nextToken()));
                        }
                    }
                    break;

                case "reset":
                    if(tok.hasMoreElements()) {
                        if(message.isGet()) {
                            Selnoto.getInstance().exitApplication(true, true, Boolean.parseBoolean(tok.nextToken()));
                        }
                    }
                    break;

                case "cardReader":
                    if(tok.hasMoreElements()) {
                        if(message.isGet()) {
                            // A non-numeric mode throws NumberFormatException out of
                            // handleRequest.
                            Manager.setCardReaderMode(Integer.parseInt(tok.nextToken()));
                        }
                    }
                    break;

                
                case "trackData":
                    if(message.isPost()) {
                        // The trackData result is discarded, so this path always returns null.
                        trackData(message);
                    }
                    break;
                
                default:
                    if(tok.hasMoreTokens()) {
                        // A GET to terminalId/key/value adds a parameter, and a DELETE to
                        // terminalId/key removes one. A GET without a value returns null.
                        String terminalId = command;
                        String key = tok.nextToken();
                        if(message.isGet()) {
                            if(tok.hasMoreTokens()) {
                                response = addParam(message, store, terminalId, key, tok.nextToken());
                            }
                        } else if(message.isDelete()) {
                            response = removeParam(message, store, terminalId, key);
                        }                        
                    }
                    break;
            
            }
        }
        return response;

    }
    
    /**
     * Acts only when the request would change state: enable equals isDisabledByUser exactly when a
     * disabled terminal is to be enabled or an enabled one disabled. Otherwise the empty status is
     * returned. The acting user is the forcing user if one exists, else Manager.getUser().
     */
    private static UIResponseEventMessage setEnabled(final UIRequestEventMessage message, final Store store, final Terminal terminal, final boolean enable) throws Exception {

        Status status = new Status();
        User user = message.getForcedByUser(store);
        if(enable == terminal.isDisabledByUser()) {
            boolean allow = false;
            // Permission comes from a forcing user who holds ENABLE_DISABLE_TERMINAL, or else from
            // a logged-in user for whom the message is granted. If neither applies, status becomes
            // permission denied.
            if(!(message.getForcedBy() != null && message.getForcedByUser(store).isGranted("ENABLE_DISABLE_TERMINAL"))
                    && (Manager.getUser() == null || !message.isGranted(store, "ENABLE_DISABLE_TERMINAL", status))) {
                Application.generatePermissionDenied(status);
            } else {
                ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                // Even with permission, the change is refused while the order manager reports
                // isUpdated, and the status carries TERMINAL_DISABLE_UPDATES_PENDING.
                if(!Manager.getOrderManager().isUpdated()) {
                    allow = true;
                } else {
                    status.setError(true);
                    status.setMessage(resourceBundle.getString("TERMINAL_DISABLE_UPDATES_PENDING"));
                }
            }
            // Disabling a terminal that has a non-standalone payment terminal first fetches its
            // payment references and its settled references from the store server. Any reference
            // that is not settled blocks the change. Exceptions from these calls propagate.
            if(allow && !enable && terminal.getPaymentTerminal() != null && !terminal.getPaymentTerminal().isStandalone()) {
                StoreClient storeClient = new StoreClient();
                PaymentRefs paymentRefs = storeClient.getPaymentRefs(StoreClient.getServerUrl(store), store, (PaymentTerminal)terminal.getPaymentTerminal());
                PaymentRefs settled = storeClient.getSettledPaymentRefs(StoreClient.getServerUrl(store), store, (PaymentTerminal)terminal.getPaymentTerminal());
                boolean closed = true;
                for(PaymentRef paymentRef : paymentRefs.getPaymentRefs()) {
                    if(!settled.containsRef(paymentRef.getRef())) {
                        closed = false;
                        status.setError(true);
                        status.setMessage("Please close Payment Terminal " +  terminal.getPaymentTerminal().getName());
                        break;
                    }
                }
                allow = closed;
            }
            
            if(allow) {
                Date on = new Date();
                // Disabling also requires terminalsReachable to pass; enabling skips that check.
                if(enable || Manager.getStoreManager().terminalsReachable(status, true, true)) {
                    StoreClient storeClient = new StoreClient();
                    // status is replaced by the result of notifying the other terminals. On
                    // success, the local disabled-by fields are cleared, or set with the same user
                    // and timestamp that were sent.
                    status = setEnabled(storeClient, store, terminal, user == null ? Manager.getUser() : user, on, enable);
                    if(status.isSuccess()) {
                        if(enable) {
                            terminal.setDisabledByUser(null);
                            terminal.setDisabledByUserOn(null);
                        } else {
                            terminal.setDisabledByUser(user == null ? Manager.getUser() : user);
                            terminal.setDisabledByUserOn(on);
                            terminal.sendDisableTerminalEvent(user == null ? Manager.getUser() : user, on);
                        }
                        try {
                            storeClient.setTerminalEnabledOnServer(store, terminal, user == null ? Manager.getUser() : user, on, enable);
                        } catch (Exception e) { //Queue the server update for a later attempt
                            Manager.getStoreManager().addEnableDisableTerminal(terminal.getId());
                        }
                    } else {
                        // If a terminal could not be reached, the opposite state is sent to the
                        // others to reverse the change. That call's status is ignored, and the
                        // response keeps the original failure.
                        setEnabled(storeClient, store, terminal, user == null ? Manager.getUser() : user, on, !enable);
                    }
                    // The store is scheduled for saving whether the peer update succeeded or not.
                    Manager.getStoreManager().saveStoreLater(terminal);
                }
            }
        }
        return Application.generateResponseMessage(message, status);
    
    }
    
    /**
     * Sends the change to every other terminal that has a non-empty network name and is not
     * disabled. It stops at the first failure, which sets TERMINAL_COMM_ERROR naming that
     * terminal, and terminals after it are not contacted.
     */
    private static Status setEnabled(final StoreClient storeClient, final Store store, final Terminal terminal, final User user, final Date on, final boolean enable) {

        Status status = new Status();
        boolean allow = true; 
        for(Enumeration e = store.getTerminals(); e.hasMoreElements() && allow;) {
            Terminal currentTerminal = (Terminal)e.nextElement();
            String network = currentTerminal.getNetworkName();
            if(!currentTerminal.equals(terminal) && network != null && network.length() > 0 && !currentTerminal.isDisabled()) {
                try {
                    storeClient.setTerminalEnabled(currentTerminal, store, terminal, user, on, enable);
                } catch(Exception err) {
                    ResourceBundle resourceBundle = Selnoto.getResourceBundle();
                    allow = false;
                    status.setError(true);
                    status.setMessage(resourceBundle.getString("TERMINAL_COMM_ERROR", new String[] {currentTerminal.getNameAndArea()}));
                    break;
                }
            }
        } 
        return status;
    }        
         
    private static UIResponseEventMessage trackData(final UIRequestEventMessage message) throws Exception {
        // Track data is forwarded only when the body is TrackData and the card reader is a
        // KeyboardWedgeReader; otherwise it is dropped without an error.
        if(message.getMappable() instanceof TrackData) {
            TrackData trackData = (TrackData)message.getMappable();
            if(Manager.getCardReader() instanceof KeyboardWedgeReader) {
                ((KeyboardWedgeReader)Manager.getCardReader()).processTrackData(trackData.getTrackData());
            }
        }
        return Application.generateResponseMessage(message);
    }
    
    /**
     * Calls the server first, authenticating with the store id and the device udid. The local
     * terminal gets the parameter only on success, and the server Status is returned either way.
     * terminalId must parse as a long.
     */
    public static UIResponseEventMessage addParam(final UIRequestEventMessage message, final Store store, final String terminalId, final String key, final String value) throws Exception {
        int connectionTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(Rest.get(RestClient.getServerUrl(store) + "/terminal/" + terminalId + "/" + key + "/" + value).timeout(connectionTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectionTimeout, readTimeout);
        if(result.getStatus().isSuccess()) {
            store.getTerminal(Long.parseLong(terminalId)).addParam(key, value);
        }
        return Application.generateResponseMessage(message, result.getStatus());
    }    

    /**
     * Mirrors addParam with a DELETE and removes the key locally only after the server call
     * succeeds.
     */
    public static UIResponseEventMessage removeParam(final UIRequestEventMessage message, final Store store, final String terminalId, final String key) throws Exception {
        int connectionTimeout = Configuration.getSocketConnectTimeout();
        int readTimeout = Configuration.getSocketReadTimeout();
        FetchResult result = FetchResult.fetchAsString(Rest.delete(RestClient.getServerUrl(store) + "/terminal/" + terminalId + "/" + key).timeout(connectionTimeout).readTimeout(readTimeout).basicAuth(Long.toString(store.getId()), SelnotoOne.getUdid()).jsonContent(), connectionTimeout, readTimeout);
        if(result.getStatus().isSuccess()) {
            store.getTerminal(Long.parseLong(terminalId)).removeParam(key);
        }
        return Application.generateResponseMessage(message, result.getStatus());
    }    
    
}
