/*
 * Hands out one shared ObjectMapper, created when the class loads.
 */
package com.selnoto.event;

public class ObjectMapperProvider {
    private static ObjectMapper defaultObjectMapper = new ObjectMapper();

    public static synchronized ObjectMapper getDefaultMapper() {
        return defaultObjectMapper;
    }
}
