/*
 * Serves the bare caller-ID path by returning the lines currently held by the manager's caller-ID
 * handler, copied into a list and wrapped as a MappableList body.
 */
package com.selnoto.touchscreen.rest.internal.ui;

import com.selnoto.db.MappableList;
import com.selnoto.event.UIResponseEventMessage;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.Selnoto;
import com.selnoto.touchscreen.Store;
import com.selnoto.touchscreen.Terminal;
import com.selnoto.touchscreen.UIRequestEventMessage;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

public class CallerIdRest {
    public static UIResponseEventMessage handleRequest(Store store, Terminal terminal, UIRequestEventMessage uiRequestEventMessage, StringTokenizer st) throws Exception {
        UIResponseEventMessage result = null;
        // Any extra path token yields a null response.
        if (!st.hasMoreElements()) {
            result = getCurrentLines(uiRequestEventMessage);
        }
        return result;
    }

    public static UIResponseEventMessage getCurrentLines(UIRequestEventMessage uiRequestEventMessage) throws Exception {
        Selnoto.getManager();
        Vector currentLines = Manager.getCallerIDHandler().getCurrentLines();
        // The Vector's elements are copied into a new ArrayList, which MappableList wraps as the
        // response body.
        ArrayList list = new ArrayList<>(currentLines);
        return Application.generateResponseMessage(uiRequestEventMessage, new MappableList(list));
    }
}
