/*
 * Implements the pax wrapper interface on top of the shared com.selnoto.one.TerminalClientWrapper
 * base class. Each display and line-item method shown here follows the same path:
 * getTerminalClient parses the JSON and builds a fresh TerminalClient, the method casts it and
 * calls the matching terminal operation, and getStatus turns the result into the returned string.
 * Exceptions are caught and passed to getStatus too, so these methods never throw and report
 * failures through the string they return.
 */
package com.selnoto.one.pax;

import com.codename1.io.JSONParser;
import com.codename1.util.regex.StringReader;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;

import java.util.Map;

public class TerminalClientWrapperImpl extends com.selnoto.one.TerminalClientWrapper implements TerminalClientWrapper {

    /**
     * Built over the shared store; in this class it is used only to read the terminal "id" as a
     * long from the parsed config.
     */
    private MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
    private ObjectMapper objectMapper = ObjectMapperProvider.getDefaultMapper();

    private JSONParser jsonParser = ObjectMapperProvider.getJSONParser();
    @Override
    public String displayLineItem(String json, String sku, boolean subtotal, String description, String price, String quantity, String totalPrice) {
        try {
            // The cast holds because getTerminalClient below always returns a TerminalClient.
            return getStatus(((TerminalClient) getTerminalClient(json)).displayLineItem(sku, subtotal, description, price, quantity, totalPrice));
        } catch (Exception e) {
            // Any exception lands here, including JSON parse errors raised inside
            // getTerminalClient, and it is reported through getStatus instead of being thrown.
            return getStatus(e);
        }
    }

    @Override
    public String displayBitmap(String json, String file, byte[] bytes) {
        try {
            return getStatus(((TerminalClient) getTerminalClient(json)).displayBitmap(file, bytes));
        } catch (Exception e) {
            return getStatus(e);
        }
    }

    @Override
    public String displayReset(String json) {
        try {
            return getStatus(((TerminalClient) getTerminalClient(json)).displayReset());
        } catch (Exception e) {
            return getStatus(e);
        }
    }

    @Override
    public String removeLineItem(String json, String sku, String description, String quantity, String price, String total) {
        try {
            return getStatus(((TerminalClient) getTerminalClient(json)).removeLineItem(sku, description, quantity, price, total));
        } catch (Exception e) {
            return getStatus(e);
        }
    }

    @Override
    public String removeLineItems(String json) {
        try {
            return getStatus(((TerminalClient) getTerminalClient(json)).removeLineItems());
        } catch (Exception e) {
            return getStatus(e);
        }
    }

    // Builds a client for the terminal whose id is in the JSON config; a "params" entry ONLINE=false puts it offline.
    @Override
    protected TerminalClientAdapter getTerminalClient(String json) throws Exception {
        Map<String, Object> config = jsonParser.parseJSON(new StringReader(json));
        // A new client is built on every call, so nothing carries over between calls, including
        // the online flag.
        TerminalClient terminalClient = new TerminalClient(Manager.getStore(), Manager.getStore().getPaymentTerminal(factory.getLong(config, "id")));
        Object object = config.get("params");
        // If "params" is absent or is not a JSON object, setOnline is not called and the client
        // keeps whatever online state it was constructed with.
        if (object instanceof Map) {
            Map<?, ?> params = (Map<?, ?>) object;
            if (params.get("ONLINE") != null) {
                // The ONLINE value is expected to be a string. Boolean.parseBoolean returns true
                // only for "true" in any case, so "false", "no" and "" all put the terminal
                // offline.
                if (!Boolean.parseBoolean((String) params.get("ONLINE"))) {
                    terminalClient.setOnline(false);
                }
            }
        }
        return terminalClient;
    }
}
