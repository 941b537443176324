/*
 * Fetches the current caller ID lines from the terminal configured as the caller ID host. getUrl
 * resolves that terminal's REST base URL from the manager's caller ID parameters. getCurrentLines
 * sends a GET to its callerId path through the manager's blocking request-response call.
 */
package com.selnoto.touchscreen;

import com.codename1.io.Log;
import com.selnoto.device.CallData;
import com.selnoto.event.RequestEventMessage;
import com.selnoto.event.ResponseEventMessage;
import com.selnoto.util.Status;

import java.util.ArrayList;

public class CallerIDClient {

    /**
     * Returns null when no terminal id is configured; a non-numeric id makes parseLong throw
     * NumberFormatException.
     */
    public static String getUrl() {
        Manager.CallerIDParams p = Selnoto.getManager().getCallerIDParams();
        return p.terminalId != null && !p.terminalId.isEmpty() ? RestClient.getUrl(Manager.getStore().getTerminal(Long.parseLong(p.terminalId)).getNetworkName()) : null;
    }
    
    public ArrayList<CallData> getCurrentLines(String url) throws Exception {
        ArrayList<CallData> ret = new ArrayList<CallData>();
        try {
            ObjectMapper med = ObjectMapperProvider.getDefaultMapper();
            ResponseEventMessage rem = Manager.populateAndSendMessageAndWait(new RequestEventMessage("GET", url + "/callerId", null));
            // A null response is treated as a timeout.
            if(rem == null) {
                throw new RuntimeException("CalerIDClient.getCurentLines timeout: " + url);
            }
            // A list reply is returned as it is, and a Status reply becomes an exception carrying
            // its message. Anything else is serialized into the exception text. Every exception is
            // logged and then rethrown.
            Object obj = rem.getMappable();
            if(obj instanceof ArrayList) {
                return (ArrayList<CallData>)obj;
            } else if(obj instanceof Status) {
                throw new RuntimeException(((Status) obj).getMessage());
            } else {
                throw new RuntimeException("CalerIDClient.getCurentLines: " + url + " (" + med.writeValueAsString(obj) + ")");
            }
        } catch(Exception ex) {
            Log.e(ex);
            throw ex;
        }
    }
}
