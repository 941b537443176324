/*
 * Supplies one shared mapper instance and new JSON parsers whose boolean and long options are
 * switched off.
 */
package com.selnoto.touchscreen;

import com.codename1.io.JSONParser;

/**
 * Provides the shared object mapper and configured JSON parsers.
 *
 */
public class ObjectMapperProvider extends com.selnoto.event.ObjectMapperProvider {     

    /**
     * Created once when the class loads; every getDefaultMapper call returns this same instance.
     */
    private static ObjectMapper defaultObjectMapperLocal = new ObjectMapper();

    public synchronized static ObjectMapper getDefaultMapper() {
        return defaultObjectMapperLocal;
    }
    
    /**
     * Both setters are invoked on the class, so each call resets parser-wide static settings
     * rather than settings of this one parser.
     */
    public static JSONParser getJSONParser() {
        JSONParser jsonParser = new JSONParser();
        JSONParser.setUseBoolean(false);
        JSONParser.setUseLongs(false);
        return jsonParser;
    }
}
