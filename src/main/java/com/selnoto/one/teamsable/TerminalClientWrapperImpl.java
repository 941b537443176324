/*
 * Builds TerminalClient instances for the inherited wrapper plumbing by turning a terminal's JSON
 * into a payment terminal looked up in the store. The factory and parser are created once per
 * wrapper and reused across calls.
 */
package com.selnoto.one.teamsable;

import com.codename1.io.JSONParser;
import com.codename1.util.regex.StringReader;
import com.selnoto.terminal.TerminalClientAdapter;
import com.selnoto.touchscreen.Manager;
import com.selnoto.touchscreen.MappingFactoryAdapter;
import com.selnoto.touchscreen.ObjectMapper;
import com.selnoto.touchscreen.ObjectMapperProvider;

import java.util.Map;

public class TerminalClientWrapperImpl extends com.selnoto.one.TerminalClientWrapper implements TerminalClientWrapper {
    private MappingFactoryAdapter factory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
    private ObjectMapper mapper = ObjectMapperProvider.getDefaultMapper();
    private JSONParser jsonParser = ObjectMapperProvider.getJSONParser();

    @Override
    protected TerminalClientAdapter getTerminalClient(String jsonPaymentTerminal) throws Exception {
        Map<String, Object> json = jsonParser.parseJSON(new StringReader(jsonPaymentTerminal));
        return new TerminalClient(Manager.getStore(), Manager.getStore().getPaymentTerminal(factory.getLong(json, "id")));
    }
}
