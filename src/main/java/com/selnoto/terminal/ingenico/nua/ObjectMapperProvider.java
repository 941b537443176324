/*
 * Hands out one shared ObjectMapper, plus a new JSON parser on each call.
 */
package com.selnoto.terminal.ingenico.nua;

import com.codename1.io.JSONParser;

public class ObjectMapperProvider extends com.selnoto.event.ObjectMapperProvider {
   
    private static ObjectMapper defaultObjectMapperLocal = new ObjectMapper();

    public static synchronized ObjectMapper getDefaultMapper() {
        return defaultObjectMapperLocal;
    }
    
    public static JSONParser getJSONParser() {
        JSONParser myJSONParser = new JSONParser();
        // Both settings are static on JSONParser, so they apply to every parser in the process,
        // not just the one returned here.
        JSONParser.setUseBoolean(false);
        JSONParser.setUseLongs(false);
        return myJSONParser;
    }

}
