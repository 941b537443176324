/*
 * Holds one shared ObjectMapper and hands out new JSON parsers set up for this host's payloads.
 */
package com.selnoto.host.agora;

import com.codename1.io.JSONParser;

public class ObjectMapperProvider extends com.selnoto.event.ObjectMapperProvider {
    
    private static ObjectMapper defaultObjectMapperLocal = new ObjectMapper();
    
    public synchronized static ObjectMapper getDefaultMapper() {
        return defaultObjectMapperLocal;
    }
    
    public static JSONParser getJSONParser(){
        JSONParser jp = new JSONParser();
        // These setters are called on the class and are static, so they change parsing for every
        // JSONParser in the process, not just the one returned.
        JSONParser.setUseBoolean(false);
        JSONParser.setUseLongs(false);
        return jp;
    }
    
}
